/*
 * Tests KaiWeiEngine on a Robolectric application context: the engine files installed under
 * files/libs/v/, scans of single files and zip entries, recursive folder scans, pausing an async
 * scan, and scanning after close. found collects each ScanTask passed to the virus handler, so its
 * size counts detections across every scan in a test. write stores text as ISO-8859-1, one byte
 * per char, so the test signature reaches disk byte-exact.
 */
package com.alvevex.scan;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KaiWeiEngineTest {
  /**
   * The standard antivirus test string; the doubled backslash in the literal puts a single
   * backslash on disk.
   */
  static final String EICAR="X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  Context ctx=RuntimeEnvironment.getApplication();
  KaiWeiEngine engine;
  List<ScanTask> found=new ArrayList<>();

  @Before public void setUp() throws Exception{
    engine=new KaiWeiEngine(ctx);
    // The handler runs once per detection and records the report.
    engine.setOnVirusHandleRun(t->found.add(t));
  }
  /**
   * closedEngineScansNothing already closes the engine itself, so in that test close runs twice.
   */
  @After public void tearDown(){ engine.close(); }

  static String write(File file,String text) throws Exception{
    // mkdirs lets paths such as sub/deep/b.txt be written before their folders exist.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(),text.getBytes("ISO-8859-1"));
    return file.getPath();
  }

  @Test public void startCopiesTheEngineFiles(){
    var menu=KaiWeiEngine.getEngineMenu(ctx);
    // The folder path ends in a slash, so file names are appended to it directly.
    assertEquals(ctx.getFilesDir().getPath()+"/libs/v/",menu);
    for(var name:new String[]{"base00000.dat","base00049.dat","libFV4.so"}) assertTrue(name,new File(menu+name).isFile());
  }

  @Test public void scanOneFileNamesTheVirusInFilesAndZipEntries() throws Exception{
    // The signature is found even with other bytes before and after it.
    assertTrue(engine.scanOneFile(write(tmp.newFile("bad.bin"),"head"+EICAR+"tail")));
    assertEquals("EICAR-Test-File",engine.getVirusName());
    assertFalse(engine.scanOneFile(write(tmp.newFile("good.txt"),"clean")));
    // A clean scan resets the virus name to an empty string rather than keeping the previous name.
    assertEquals("",engine.getVirusName());
    // Empty and null paths return false instead of throwing.
    assertFalse(engine.scanOneFile(""));
    assertFalse(engine.scanOneFile(null));

    var zip=tmp.getRoot()+"/app.apk";
    try(var out=new ZipOutputStream(new FileOutputStream(zip))){
      out.putNextEntry(new ZipEntry("clean.txt")); out.write("clean".getBytes());
      out.putNextEntry(new ZipEntry("lib/bad.so")); out.write(EICAR.getBytes("ISO-8859-1"));
    }
    // The archive is flagged because of its lib/bad.so entry; found grows to 2 since bad.bin was
    // reported first.
    assertTrue(engine.scanOneFile(zip));
    assertEquals(2,found.size());
    // The report for the entry names the archive itself as FileNameSrc.
    assertEquals(zip,found.get(1).FileNameSrc);
    assertEquals("EICAR-Test-File",found.get(1).VirusName);
    assertEquals(4,found.get(1).TotalFiles);
  }

  @Test public void scanMenuWalksSubfolders() throws Exception{
    write(new File(tmp.getRoot(),"a.txt"),EICAR);
    write(new File(tmp.getRoot(),"sub/deep/b.txt"),EICAR);
    write(new File(tmp.getRoot(),"sub/c.txt"),"clean");
    // A link to a missing target cannot be read, and the total of 3 counts only the three real
    // files.
    Files.createSymbolicLink(new File(tmp.getRoot(),"gone").toPath(),new File(tmp.getRoot(),"missing").toPath()); // can't be listed
    var task=engine.scanMenu(tmp.getRoot().getPath());
    // Both infected files are counted, including the one two folders deep, and each is passed to
    // the handler once.
    assertEquals(3,task.TotalFiles);
    assertEquals(2,task.VirNum);
    assertEquals(2,found.size());
  }

  @Test public void scanMenuAsyncWaitsWhilePaused() throws Exception{
    write(new File(tmp.getRoot(),"a.txt"),EICAR);
    var done=new CountDownLatch(1);
    var result=new ScanTask[1];
    // Pausing before the scan starts holds the worker, so the callback must not run within 300 ms.
    engine.pauseScan();
    engine.scanMenuAsync(tmp.getRoot().getPath(),(t,e)->{ result[0]=t; done.countDown(); });
    assertFalse(done.await(300,TimeUnit.MILLISECONDS));
    // While paused, the progress snapshot still shows no file counted.
    assertEquals(0,engine.getScanTask(new ScanTask()).TotalFiles);
    // Resuming releases the worker, and the callback then delivers the finished task.
    engine.startScan();
    assertTrue(done.await(10,TimeUnit.SECONDS));
    assertEquals(1,result[0].TotalFiles);
    assertEquals(1,result[0].VirNum);
  }

  @Test public void closedEngineScansNothing() throws Exception{
    var bad=write(tmp.newFile("bad.bin"),EICAR);
    // Before close, a folder scan finds the one infected file.
    assertEquals(1,engine.scanMenu(tmp.getRoot().getPath()).VirNum);
    engine.close();
    // After close, single-file and folder scans both find nothing, and found stays at the one
    // earlier report.
    assertFalse(engine.scanOneFile(bad));
    assertEquals(0,engine.scanMenu(tmp.getRoot().getPath()).TotalFiles);
    assertEquals(1,found.size());
  }
}
