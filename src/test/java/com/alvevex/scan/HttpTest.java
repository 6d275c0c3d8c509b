/*
 * Tests Http against a local HttpServer. /file serves 20000 patterned bytes from any Range start,
 * /echo records the method, cookie and body and answers with gzipped text and a session cookie,
 * and /fail answers 500. Each handler appends to seen in arrival order, so tests check requests by
 * index. Http.cookie is static and carries across calls, so setUp clears it before every test.
 */
package com.alvevex.scan;

import static org.junit.Assert.*;

import android.util.Pair;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  HttpServer server;
  String base;
  List<String> seen=new ArrayList<>();
  /**
   * setUp fills each byte with its index cast to byte, which wraps every 256, so a resumed
   * download that is off by any offset fails the comparison.
   */
  byte[] data=new byte[20000];

  @Before public void setUp() throws Exception{
    for(int i=0;i<data.length;i++) data[i]=(byte)i;
    // Port 0 lets the system pick a free port; base reads it back once the server has started.
    server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    server.createContext("/file",ex->{
      var range=ex.getRequestHeaders().getFirst("Range");
      seen.add("range:"+range);
      // Removing every non-digit from "bytes=8192-" leaves 8192, so only an open-ended start
      // offset is read from the header.
      int from=range==null?0:Integer.parseInt(range.replaceAll("\\D",""));
      ex.getResponseHeaders().set("Content-Type","application/octet-stream");
      // A ranged request gets 206 and only the bytes from the offset on, so the client must append
      // them to its partial file.
      ex.sendResponseHeaders(range==null?200:206,data.length-from);
      try(var out=ex.getResponseBody()){ out.write(data,from,data.length-from); }
    });
    server.createContext("/echo",ex->{
      // ISO-8859-1 maps each byte to one char, so the multipart body is recorded byte for byte for
      // the prefix and suffix checks.
      seen.add(ex.getRequestMethod()+" "+ex.getRequestHeaders().getFirst("Cookie")+" "+new String(ex.getRequestBody().readAllBytes(),"ISO-8859-1"));
      var gz=new ByteArrayOutputStream();
      // The reply is UTF-8 text gzipped, so a matching result shows that Http both inflates the
      // body and decodes it as UTF-8.
      try(var out=new GZIPOutputStream(gz)){ out.write("好的".getBytes("UTF-8")); }
      ex.getResponseHeaders().set("Content-Encoding","gzip");
      ex.getResponseHeaders().set("Set-Cookie","sid=s1; Path=/");
      reply(ex,200,gz.toByteArray());
    });
    server.createContext("/fail",ex->reply(ex,500,new byte[]{'x'}));
    server.start();
    base="http://127.0.0.1:"+server.getAddress().getPort();
    Http.cookie="";
  }
  static void reply(HttpExchange ex,int code,byte[] body) throws java.io.IOException{
    ex.sendResponseHeaders(code,body.length);
    try(var out=ex.getResponseBody()){ out.write(body); }
  }
  @After public void tearDown(){ server.stop(0); }

  @Test public void downloadIsCancelledResumedWithRangeAndCached() throws Exception{
    var file=tmp.getRoot()+"/a.bin";
    try{
      // The callback returns false once 4096 or more bytes are done, which cancels the download
      // and leaves the partial bytes in the .temp file.
      Http.downloadFile(base+"/file",file,(done,count)->done<4096,true);
      fail();
    }catch(MsgException e){ assertEquals("取消下载!",e.getMessage()); }
    assertFalse(new File(file).exists());
    var part=new File(file+".temp").length();
    assertTrue(part>0 && part<data.length);

    var progress=new long[2];
    Http.downloadFile(base+"/file",file,(done,count)->{progress[0]=done;progress[1]=count;return true;},true);
    assertArrayEquals(data,Files.readAllBytes(new File(file).toPath()));
    assertFalse(new File(file+".temp").exists());
    // Entry 1 is the resumed request, which must start at exactly the length already held in the
    // .temp file.
    assertEquals("range:bytes="+part+"-",seen.get(1));
    // The last progress call must report both done and count as the full 20000 bytes, even though
    // this request served only the remainder.
    assertArrayEquals(new long[]{20000,20000},progress);

    var cache=tmp.getRoot()+"/cache";
    // Both calls must return the same path, and seen holds 3 requests (cancelled, resumed, first
    // cache fill), so the second call is answered from the cache.
    var path=Http.downWithCache(base+"/file",cache,null);
    assertEquals(path,Http.downWithCache(base+"/file",cache,null));
    assertArrayEquals(data,Files.readAllBytes(new File(path).toPath()));
    assertEquals(3,seen.size());
  }

  @Test public void postFileSendsMultipartAndCancels() throws Exception{
    var file=tmp.newFile("up.txt");
    Files.write(file.toPath(),"file body".getBytes());
    assertEquals("好的",Http.postFile(base+"/echo",file.getPath(),null));
    var body=seen.get(0);
    // The cookie is null because nothing has set one yet; the part uses boundary ***** and field
    // name httpfile.
    assertTrue(body,body.startsWith("POST null \r\n--*****\r\nContent-Disposition: form-data; name=\"httpfile\"; filename="));
    assertTrue(body,body.endsWith("\r\n\r\nfile body\r\n--*****--\r\n"));
    // A progress callback that returns false aborts the upload with the cancel message.
    try{ Http.postFile(base+"/echo",file.getPath(),(done,count)->false); fail(); }
    catch(MsgException e){ assertEquals("取消上传",e.getMessage()); }
    try{ Http.postFile(base+"/echo","",null); fail(); }
    catch(MsgException e){ assertEquals("文件名不能为空",e.getMessage()); }
  }

  @Test public void formPostReadsGzipAndKeepsTheCookie() throws Exception{
    // Pairs are form-encoded: the space becomes + and the Chinese character becomes its UTF-8
    // bytes %E4%B8%AD.
    assertEquals("好的",Http.getPost(base+"/echo",new Pair<>("a","1 2"),new Pair<>("b","中")));
    assertEquals("好的",Http.get(base+"/echo",null,"GET"));
    assertEquals("POST null a=1+2&b=%E4%B8%AD",seen.get(0));
    // The GET sends back sid=s1 from the previous Set-Cookie; its body is empty, which leaves the
    // trailing space.
    assertEquals("GET sid=s1 ",seen.get(1));
    // A non-success status becomes a MsgException whose message ends with the code.
    try{ Http.get(base+"/fail",null,"GET"); fail(); }
    catch(MsgException e){ assertEquals("网络异常:500",e.getMessage()); }
  }

  @Test public void base64OfAString(){
    // The string's 7 UTF-8 bytes encode to 12 characters with two padding signs, and null gives an
    // empty string rather than an exception.
    assertEquals("5Lit5paHYQ==",Http.Base64("中文a"));
    assertEquals("",Http.Base64(null));
  }
}
