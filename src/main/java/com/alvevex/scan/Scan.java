/*
 * JNI bridge to the native library "scan", loaded when the class initializes. init and newEngine
 * return the handles that the other native methods take, and a result of 0 from them is treated as
 * failure by KaiWeiEngine. onVirusHandleRun and onPreCureRun forward to the assignable callback
 * fields and do nothing while a field is null.
 */
package com.alvevex.scan;

public class Scan {
  public static native void test();
  // 加载扫描引擎
  public native long init(String path, long LoadType);
  public native long newEngine();
  public native void setCommand(long engine, long cmd); // Set ScanCommand
  public native void setMenu(long engine, String ScanPath, String LogName, String VirName);
  public native int createEngine(long loader, long engine); // reCreate Engine
  public native void scanOneFile(long engine, String location); // Scan a file (dont scan fold)
  public native ScanTask getScanTask(long engine, ScanTask task);
  public native void release(long loader, long engine); // Release Loader & Engine

  // 返回OnVirusHandle的SubFileName & ZipFileName & VirusName
  public void onVirusHandleRun(String SubName, String ZipName, String Virus) {
    if (onVirusHandle != null) {
      onVirusHandle.run(SubName, ZipName, Virus);
    }
  }

  public Func3<String, String, String> onVirusHandle = null;
  /**
   * Null by default, in which case onPreCureRun has no effect.
   */
  public Func2<String, String> onPreCure = null;

  public void onPreCureRun(String FileName, String VirName) {
    if (onPreCure != null) {
      onPreCure.run(FileName, VirName);
    }
  }

  static {
    // On Android this loads libscan.so on first use of the class; if it cannot be found, an
    // UnsatisfiedLinkError is thrown at that point.
    System.loadLibrary("scan");
  }

}
