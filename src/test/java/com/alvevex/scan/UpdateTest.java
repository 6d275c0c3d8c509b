/*
 * Tests KaiWeiEngine.update against local servers reached through the JVM proxy properties, so
 * requests for the update host land on 127.0.0.1. The update helper waits up to 20 seconds on a
 * latch for the callback's exception and changed-file count. tearDown stops whichever server
 * proxyTo recorded and clears both proxy properties, so later tests connect directly.
 */
package com.alvevex.scan;

import static org.junit.Assert.*;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  Context ctx=RuntimeEnvironment.getApplication();
  HttpServer server;

  @Before public void setUp() throws Exception{
    new KaiWeiEngine(ctx).close(); // the first start puts the engine files in place
  }
  @After public void tearDown(){
    // The server field is set only by proxyTo, which each test calls.
    server.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }
  // the library reaches http://update.example through the JVM's proxy setting
  void proxyTo(HttpServer server){
    // Recorded here so tearDown can stop it; the test that builds its own server also passes it
    // through this method.
    this.server=server;
    System.setProperty("http.proxyHost","127.0.0.1");
    System.setProperty("http.proxyPort",""+server.getAddress().getPort());
  }
  Object[] update() throws Exception{
    var res=new Object[2];
    var done=new CountDownLatch(1);
    // The callback can arrive on another thread, so the latch makes the result visible before it
    // is read.
    KaiWeiEngine.update(ctx,(e,count)->{ res[0]=e; res[1]=count; done.countDown(); });
    assertTrue(done.await(20,TimeUnit.SECONDS));
    return res;
  }

  @Test public void updateReplacesChangedFilesAndTheNewEngineUsesThem() throws Exception{
    var served=tmp.newFolder("served");
    // Builds a line "Test-New=" followed by the hex of each char of new-virus (n becomes 6e), then
    // a newline.
    var dat=KaiWeiEngineTest.write(new File(served,"base00018.dat"),"Test-New="+"new-virus".chars().mapToObj(c->String.format("%02x",c)).reduce("",String::concat)+"\n");
    KaiWeiEngineTest.write(new File(served,"base00019.dat"),"");
    proxyTo(UpdateServer.start(served.getPath(),0));
    var res=update();
    assertNull(res[0]);
    // The count is 1 although two files are served.
    assertEquals(1,res[1]);
    var menu=KaiWeiEngine.getEngineMenu(ctx);
    // The installed file must match the served one by MD5.
    assertEquals(Util.getFileMD5(new File(dat)),Util.getFileMD5(new File(menu+"base00018.dat")));

    // A new engine loads the replaced file and finds new-virus inside other text under the name
    // Test-New.
    var engine=new KaiWeiEngine(ctx);
    assertTrue(engine.scanOneFile(KaiWeiEngineTest.write(tmp.newFile("x.bin"),"a new-virus b")));
    assertEquals("Test-New",engine.getVirusName());
    engine.close();
    // Running again with unchanged files reports 0 changed files.
    assertEquals(0,update()[1]);
  }

  @Test public void updateReportsTheServersMessage() throws Exception{
    var missing=tmp.getRoot()+"/missing";
    proxyTo(UpdateServer.start(missing,0));
    // The update reports the server's msg for a ret of 500 as the exception message.
    assertEquals("folder can't be read: "+missing,((Exception)update()[0]).getMessage());
  }

  @Test public void updateRefusesNamesOutsideTheEngineFolderAndASecondRun() throws Exception{
    var server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    server.createContext("/",ex->{
      // The listed name climbs out of the engine folder with ../ segments.
      var body="{\"ret\":200,\"data\":[{\"name\":\"../../evil.dat\",\"md5\":\"0\",\"path\":\"/files/evil.dat\"}]}".getBytes();
      ex.sendResponseHeaders(200,body.length);
      try(var out=ex.getResponseBody()){ out.write(body); }
    });
    server.start();
    proxyTo(server);
    var hold=new CountDownLatch(1);
    // A pool task blocked on hold delays the first update, so the second call is made while the
    // first is still pending.
    Api.pool.execute(()->{ try{ hold.await(); }catch(InterruptedException e){} });
    var busy=new Exception[1];
    var first=new Object[1];
    var done=new CountDownLatch(1);
    KaiWeiEngine.update(ctx,(e,count)->{ first[0]=e; done.countDown(); });
    KaiWeiEngine.update(ctx,(e,count)->busy[0]=e);
    hold.countDown();
    // The busy error is read with no wait, so the second update must reject at call time.
    assertEquals("正在更新中!",busy[0].getMessage());
    assertTrue(done.await(20,TimeUnit.SECONDS));
    // The first update stops on the name, with the name placed before the error text.
    assertEquals("../../evil.dat文件名无效!",((Exception)first[0]).getMessage());
  }
}
