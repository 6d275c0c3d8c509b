/*
 * Drives the native scanner in Scan: the constructor copies engine files from the app assets into
 * the files directory, loads them and gets engine handles that every later call passes on. Paths
 * ending in .zip or .apk are unpacked entry by entry into one cache file and scanned there, while
 * other files go straight to the native scanner. Findings come back through the onVirusHandle
 * callback, which records the last virus name. Directory scans walk breadth-first and can be
 * paused and resumed from another thread. close zeroes the handles, which the scan loops check so
 * they stop early, and update replaces engine files from the server list after MD5 checks.
 */
package com.alvevex.scan;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class KaiWeiEngine implements Closeable{
  private Context cont;
  
  /**
   * Same folder update writes to; the trailing slash lets callers append a file name directly.
   */
  public static String getEngineMenu(Context cont) {
    return cont.getFilesDir().getPath() + "/libs/v/";
  }
  
  /**
   * Native handles; 0 means not loaded or already closed, and the scan loops stop once loader is
   * 0.
   */
  private long loader;
  private long engine;
  private Scan scan;
  public KaiWeiEngine(Context cont) throws Exception{
    scan=new Scan();
    this.cont=cont;
    String menu=getEngineMenu(cont);
    var lib=new File(menu+"libFV4.so");
    // libFV4.so is copied last and is the only file checked, so its presence means the earlier
    // copies all ran.
    if(!lib.exists()){
      new File(menu).mkdirs();
      Util.copyFile(cont.getAssets().open("v/base00000.dat"),menu+"base00000.dat");
      Util.copyFile(cont.getAssets().open("v/base00018.dat"),menu+"base00018.dat");
      Util.copyFile(cont.getAssets().open("v/base00019.dat"),menu+"base00019.dat");
      Util.copyFile(cont.getAssets().open("v/base00035.dat"),menu+"base00035.dat");
      Util.copyFile(cont.getAssets().open("v/base00040.dat"),menu+"base00040.dat");
      Util.copyFile(cont.getAssets().open("v/base00048.dat"),menu+"base00048.dat");
      Util.copyFile(cont.getAssets().open("v/base00049.dat"),menu+"base00049.dat");
      Util.copyFile(cont.getAssets().open("v/libFV4.so"),menu+"libFV4.so");
    }
    
    // Both handles must be non-zero; creating the engine itself waits until the first scan call.
    loader=scan.init(menu, LoadType.TLOAD_ALL);
    engine=scan.newEngine();
    if(loader==0 || engine==0) throw new Exception("初始化失败!");
    
    // Installs a no-op handler so native reports still update lastVirName before a caller supplies
    // its own.
    setCommand(ScanCommand.cmdUNPACK);
    setOnVirusHandleRun(new Func1<ScanTask>() {
      @Override
      public void run(ScanTask res) {}
    });
  }
  
  /**
   * Each report stores the virus name, fills a fresh ScanTask from the engine, then adds the
   * reported name, the virus and FileNameSrc; for archives FileNameSrc is the path given to
   * scanOneFile, not the temporary file the engine saw.
   */
  public void setOnVirusHandleRun(Func1<ScanTask> onVirusHandle){
    scan.onVirusHandle=new Func3<String,String,String>() {
      @Override
      public void run(String SubName, String ZipName, String Virus) {
        lastVirName=Virus;
        var task=getScanTask(new ScanTask());
            task.FileName=SubName;
            task.VirusName=Virus;
            task.FileNameSrc=currentFile; 
            onVirusHandle.run(task);
      }};
  }

  private void setCommand(long cmd){
    scan.setCommand(engine, cmd);
  }
  private void setMenu(String ScanPath, String LogName, String VirName){
    scan.setMenu(engine, ScanPath, LogName, VirName);
  }
  /**
   * Cleared at the start of each scanOneFile, so a non-empty value afterwards means that file or
   * one of its entries was reported.
   */
  private String lastVirName="";
  private String currentFile="";
  public String getVirusName(){
    return lastVirName;
  }
  public boolean scanOneFile(String file) throws Exception{
    // Returns false without scanning for null or empty input or a closed engine.
    if(file==null || file.isEmpty() ||loader==0)return false;
    lastVirName="";
    currentFile=file;
    createEngine();
    // Takes the last four characters, so a name shorter than four throws
    // StringIndexOutOfBoundsException; the test is case-sensitive, so "A.ZIP" is scanned as a
    // plain file.
    var sub=file.substring(file.length()-4);
    if(sub.equals(".zip") || sub.equals(".apk")){
      unzipScan(file);
    }else scan.scanOneFile(engine,file);

    if(lastVirName.length()>0) return true;
    return false;
  }
  
  /**
   * createEngine runs on the caller's thread, so its failure throws here; the walk and the
   * callback then run on a new thread, and a failure there hands the callback an empty ScanTask
   * with the exception.
   */
  public void scanMenuAsync(final String menu,final Func2<ScanTask,Exception> callback) throws Exception{
    createEngine();
    new Thread(new Runnable(){@Override public void run() {
      try{      callback.run(scanMenu(menu),null);    
      }catch(Exception e){callback.run(new ScanTask(),e);}
    }}).start();
  }
  
  public ScanTask scanMenu(String menu) throws Exception{
    createEngine();
    // Breadth-first walk: directories are queued and files are scanned as they are met;
    // directories whose listFiles returns null are skipped.
    Queue<File> queue = new LinkedList<File>();   
    File fi=new File(menu);
    if(fi.isFile()) scanOneFile(fi.toString());
    else{
      queue.offer(fi);  
      while ((fi=queue.poll())!=null) {
        var files =fi.listFiles();
        if(files==null) continue;
        
        for(File f:files){
          // The volatile flag is read first without the lock, then the thread waits on this object
          // until startScan clears it; the while loop guards against spurious wakeups.
          if(isPause) synchronized(this){ while(isPause) wait(); }
          // close zeroes loader, so closing from another thread ends the walk with an empty
          // ScanTask.
          if(loader==0) return new ScanTask();
          if(f.isFile()) scanOneFile(f.toString());  
          else queue.offer(f);   
        }
      }
    }
    return getScanTask(new ScanTask());
  }

  /**
   * Each non-directory entry is extracted to the single file <cacheDir>/file, scanned and deleted,
   * so one entry at a time is on disk.
   */
  private void unzipScan(String zipFile){
    FileInputStream fis=null;
    FileOutputStream fos=null;
    try{
      fis = new FileInputStream(zipFile);
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
      ZipEntry entry;
      int BUFFER=4096;
      var data=new byte[BUFFER];
      while( (entry=zis.getNextEntry())!=null){
        if(entry.isDirectory())continue;
        if(loader==0) break;

        String unzipFile=cont.getCacheDir()+"/file";
        File entryFile=new File(unzipFile);
        fos = new FileOutputStream(entryFile);
        int count = 0;
        // Copying stops mid-entry once loader is zeroed, and the break below then skips scanning
        // that partial copy.
        while((count=zis.read(data, 0,BUFFER))!=-1 && loader!=0){
          fos.write(data, 0,count);   
        }
        fos.close();
        if(loader==0) break;
        scan.scanOneFile(engine,unzipFile);
        entryFile.delete();
      }      
      zis.close();
    }catch(Exception e){
      // Any exception lands here, including one partway through the entries after some were
      // already scanned; the streams are closed before the whole archive is scanned.
      try{ if(fos!=null) fos.close(); }catch(Exception x){}
      try{ if(fis!=null) fis.close(); }catch(Exception x){}
      // not a readable archive: scan it as a plain file
      scan.scanOneFile(engine,zipFile);
    }
  }
  /**
   * volatile so the scanning thread sees pauseScan and startScan from other threads without
   * locking.
   */
  private volatile boolean isPause=false;
  public void pauseScan(){
    isPause=true;
  }
  /**
   * notifyAll wakes a scanMenu thread blocked in wait inside the pause loop.
   */
  public void startScan(){
    isPause=false;
    /* to unBlock*/
    synchronized(this){ notifyAll(); }
  }
  
  ScanTask getScanTask(ScanTask task){
    return scan.getScanTask(engine,task);
  }
  /**
   * The engine is created once per instance; later calls return at once.
   */
  private boolean isCreate=false;
  private void createEngine()throws Exception{
    if(isCreate) return ;
    // A native result of 0 means failure; isCreate stays false, so the next scan tries again.
    if(scan.createEngine(loader,engine)==0){
      throw new RuntimeException("createEngine failed");
    }
    isCreate=true;
  }
  
  @Override
  public void close() {
    // With both handles at 0, scanOneFile returns false and any running walk or unzip loop stops.
    scan.release(loader,engine);
    loader = 0;engine=0;
  }

  /**
   * Compares canonical paths with a trailing separator, so a name such as "../x" resolving outside
   * the folder, or a sibling folder like "v2", is rejected.
   */
  private static boolean isInMenu(String menu,File file) throws Exception{
    var base=new File(menu).getCanonicalPath()+File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * Only one update runs at a time; a second call gets a MsgException and a count of 0 right away.
   */
  private static boolean isUpdating=false;
  public static void update(final Context cont,final Func2<Exception,Integer> cb){
    if(isUpdating){
      cb.run(new MsgException("正在更新中!"),0);
      return;
    }
    isUpdating=true;  
    // Runs on Api's worker thread, and cb is called from that thread as well.
    Api.list(new Func2<JSONArray,Exception>(){@Override public void run(final JSONArray res,final Exception exc) {
      int updateCount=0;
      try{
        if(exc!=null){
          cb.run(exc,0);
          return;
        }
        // Each entry gives a file name, its expected MD5 and a server path; a local file that
        // already matches is left untouched.
        for(int i=0;i<res.length();i++){
          var obj=res.getJSONObject(i);
          var name=obj.getString("name");
          var md5=obj.getString("md5");
          var path=obj.getString("path");
          
          var toFile=KaiWeiEngine.getEngineMenu(cont)+name;
          if(!isInMenu(KaiWeiEngine.getEngineMenu(cont),new File(toFile)))
            throw new MsgException(name+"文件名无效!");
          var oldMd5=Util.getFileMD5(new File(toFile));
          var backFile=toFile+".back";
          int downCount=0;
          // Downloads to <name>.back until its MD5 matches, with at most five tries; a sixth
          // mismatch throws. Example: a stale file whose first download matches leaves downCount
          // at 1.
          for(;oldMd5==null || !oldMd5.equals(md5)
              ;downCount++){
            if(downCount<5)Http.downloadFile(Api.host+path,backFile, new Http.Prog(){
              @Override public boolean run(long infoDone, long infoCount) {return true;}
            }, true );
            else throw new MsgException(name+"下载失败!文件不匹配");
            oldMd5=Util.getFileMD5(new File(backFile));
          }
          // replace only when a new copy was downloaded
          if(downCount>0){
            // The old file is deleted first so the rename can take its name; updateCount counts
            // only renames that succeeded.
            new File(toFile).delete();
            if(new File(backFile).renameTo(new File(toFile))) updateCount++;
          }
        }
        cb.run(null,updateCount);
      }catch(Exception e){
        // Reports the count of files already replaced together with the exception.
        cb.run(e,updateCount);
      }finally{
        // Cleared in finally, which also runs for the early return on exc, so a failed update does
        // not block later ones.
        isUpdating=false;
      }
    }});
  }
}
