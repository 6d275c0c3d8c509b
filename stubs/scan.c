/* Stand-in for the native scan engine libscan.so (proprietary, can't be had).
   It implements only the native methods of com.alvevex.scan.Scan that run, and does real matching:
   init() reads the signatures of the *.dat files in the engine folder, one Name=HEXBYTES a line,
   scanOneFile() searches a file's bytes for them, counts files and viruses, and calls back
   Scan.onVirusHandleRun(file, "", name) on a match. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *name; unsigned char *bytes; size_t len; } Sig;
typedef struct { Sig *sigs; int count; } Loader;
typedef struct { Loader *loader; jint files, viruses; } Engine;

static int hexval(char c) {
  if (c >= '0' && c <= '9') return c - '0';
  if (c >= 'a' && c <= 'f') return c - 'a' + 10;
  if (c >= 'A' && c <= 'F') return c - 'A' + 10;
  return -1;
}

/* one "Name=HEXBYTES" line; others are passed over */
static void addSig(Loader *l, char *line) {
  line[strcspn(line, "\r\n")] = 0;
  char *eq = strchr(line, '=');
  if (!eq || eq == line) return;
  size_t hex = strlen(eq + 1);
  if (hex == 0 || hex % 2) return;
  unsigned char *bytes = malloc(hex / 2);
  for (size_t i = 0; i < hex / 2; i++) {
    int hi = hexval(eq[1 + 2 * i]), lo = hexval(eq[2 + 2 * i]);
    if (hi < 0 || lo < 0) { free(bytes); return; }
    bytes[i] = (unsigned char)(hi << 4 | lo);
  }
  *eq = 0;
  l->sigs = realloc(l->sigs, sizeof(Sig) * (l->count + 1));
  l->sigs[l->count++] = (Sig){strdup(line), bytes, hex / 2};
}

JNIEXPORT jlong JNICALL Java_com_alvevex_scan_Scan_init(JNIEnv *env, jobject self, jstring path, jlong loadType) {
  const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
  DIR *d = opendir(dir);
  Loader *l = NULL;
  if (d) {
    l = calloc(1, sizeof(Loader));
    struct dirent *e;
    char file[4096], line[8192];
    while ((e = readdir(d))) {
      size_t n = strlen(e->d_name);
      if (n < 4 || strcmp(e->d_name + n - 4, ".dat")) continue;
      snprintf(file, sizeof file, "%s/%s", dir, e->d_name);
      FILE *f = fopen(file, "r");
      if (!f) continue;
      while (fgets(line, sizeof line, f)) addSig(l, line);
      fclose(f);
    }
    closedir(d);
  }
  (*env)->ReleaseStringUTFChars(env, path, dir);
  return (jlong)(intptr_t)l;
}

JNIEXPORT jlong JNICALL Java_com_alvevex_scan_Scan_newEngine(JNIEnv *env, jobject self) {
  return (jlong)(intptr_t)calloc(1, sizeof(Engine));
}

/* the stand-in scans the same whatever the command (KaiWeiEngine unpacks archives itself) */
JNIEXPORT void JNICALL Java_com_alvevex_scan_Scan_setCommand(JNIEnv *env, jobject self, jlong engine, jlong cmd) {}

JNIEXPORT jint JNICALL Java_com_alvevex_scan_Scan_createEngine(JNIEnv *env, jobject self, jlong loader, jlong engine) {
  if (!loader || !engine) return 0;
  ((Engine *)(intptr_t)engine)->loader = (Loader *)(intptr_t)loader;
  return 1;
}

JNIEXPORT void JNICALL Java_com_alvevex_scan_Scan_scanOneFile(JNIEnv *env, jobject self, jlong engine, jstring location) {
  Engine *e = (Engine *)(intptr_t)engine;
  if (!e || !e->loader) return;
  const char *path = (*env)->GetStringUTFChars(env, location, NULL);
  FILE *f = fopen(path, "rb");
  (*env)->ReleaseStringUTFChars(env, location, path);
  if (!f) return;
  size_t len = 0, cap = 65536, n;
  unsigned char *data = malloc(cap);
  while ((n = fread(data + len, 1, cap - len, f)) > 0)
    if ((len += n) == cap) data = realloc(data, cap *= 2);
  fclose(f);
  e->files++;
  for (int i = 0; i < e->loader->count; i++) {
    Sig *s = &e->loader->sigs[i];
    if (!memmem(data, len, s->bytes, s->len)) continue;
    e->viruses++;
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onVirusHandleRun",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, cb, location, (*env)->NewStringUTF(env, ""), (*env)->NewStringUTF(env, s->name));
    break;
  }
  free(data);
}

JNIEXPORT jobject JNICALL Java_com_alvevex_scan_Scan_getScanTask(JNIEnv *env, jobject self, jlong engine, jobject task) {
  Engine *e = (Engine *)(intptr_t)engine;
  if (!e) return task;
  jclass c = (*env)->GetObjectClass(env, task);
  (*env)->SetIntField(env, task, (*env)->GetFieldID(env, c, "TotalFiles", "I"), e->files);
  (*env)->SetIntField(env, task, (*env)->GetFieldID(env, c, "VirNum", "I"), e->viruses);
  return task;
}

JNIEXPORT void JNICALL Java_com_alvevex_scan_Scan_release(JNIEnv *env, jobject self, jlong loader, jlong engine) {
  Loader *l = (Loader *)(intptr_t)loader;
  if (l) {
    for (int i = 0; i < l->count; i++) { free(l->sigs[i].name); free(l->sigs[i].bytes); }
    free(l->sigs);
    free(l);
  }
  free((Engine *)(intptr_t)engine);
}
