/*
 * Wraps HttpURLConnection for text requests, resumable file downloads, multipart uploads and a
 * download cache keyed by URL. getPost, get and postFile read their response text through
 * getHttpRes, which unwraps gzip bodies and stores the Set-Cookie name=value pair in the static
 * cookie field. get then sends that cookie on later requests, so all callers in the process share
 * one session. downloadFile and postFile report progress through Prog and stop with a MsgException
 * when it returns false.
 */
package com.alvevex.scan;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

public class Http {
  /***
   * 带缓存文件下载
   */
  public static String downWithCache(String url)throws Exception { 
    return downWithCache(url,"file_cache",null); 
  }
  public static String downWithCache(String url,Prog prog)throws Exception { 
    return downWithCache(url,"file_cache",prog);
  }
  /**
   * Returns the cached path at once when the file exists; downloadFile writes to a .temp file and
   * renames it only after the transfer ends, so a half-written download never appears under the
   * cached name.
   */
  public static String downWithCache(String url,String cacheMenu,Prog prog)throws Exception{
    var file=getFileCacheMenu(url,cacheMenu);
    if(new File(file).exists()) return file;
    new File(cacheMenu + "/").mkdirs();
    downloadFile(url,file,prog,true);
    return file;
  }
  public static String getFileCacheMenu(String url,String menu){
    int code=url.hashCode() ,len=url.length()-8;
    if(len<0) len=0;
    return menu + "/" + code+url.substring(len).replaceAll("/", "");
  }
  
  /**
   * Receives bytes done and the expected total; returning false cancels the transfer.
   */
  public interface Prog{
    public boolean run(long infoDone,long infoCount);
  }
  /**
   * Connect timeout in milliseconds for get, postFile and downloadFile; no read timeout is set.
   */
  static final int connectTimeout=8000;
  public static void downloadFile(String url,String oldFile,Prog prog,boolean tempFile)throws Exception{
    InputStream inputStream = null;
    RandomAccessFile fileOutput = null;
    var newFile=oldFile;
    if(tempFile) newFile+=".temp"; //临时文件
    // A partial file left by an earlier attempt is resumed: its length becomes the Range start,
    // and 0 (no file) means a full download.
    var oldSize = new File(newFile).length(); //断点下载

    try {
      var urlCon = (HttpURLConnection) new URL(url).openConnection();
      urlCon.setConnectTimeout(connectTimeout);
      // Overriding Accept-Encoding keeps the body unencoded, so the bytes written to disk are the
      // file itself and Range offsets match it.
      urlCon.setRequestProperty("Accept-Encoding", "");
      urlCon.setRequestProperty("User-Agent", "");
      if (oldSize > 0)
        urlCon.setRequestProperty("Range", "bytes=" + oldSize + "-");
      // Length of this response only, or -1 when the server omits it; for a 206 reply it is the
      // remaining part, so the old size is added below.
      long fileSize = urlCon.getContentLength();

      var contentType = urlCon.getContentType();
      var code = urlCon.getResponseCode();
      if (code == 404)
        throw new MsgException("文件不存在!" + contentType, "code:" + code);
      // An HTML reply means a page came back instead of the file; when resuming, a 200 or 416
      // means the range no longer fits, so the partial file is deleted and the next attempt starts
      // from zero.
      if (contentType != null && contentType.indexOf("html") >= 0) {
        if (oldSize > 0 && (code == 200 || code == 416)) {
          new File(newFile).delete();
          throw new MsgException("文件已存在,或被修改!", "code:" + code);
        }
        if (code == 200)
          throw new MsgException(getHttpRes(urlCon));
        else
          throw new MsgException("错误文件格式:" + contentType, ",code:" + code);
      }
      // A JSON reply holds a server error, whose text goes into the exception.
      if (contentType != null && contentType.indexOf("json") >= 0) {
        var res = getHttpRes(urlCon);
        throw new MsgException("网络异常:" + res);
      }

      inputStream = urlCon.getInputStream();
      var buffer = new byte[4096];
      var len = 0;
      long transferLen = 0;
      try {
        // RandomAccessFile does not truncate an existing file, and "rws" writes content and
        // metadata synchronously to the device on each write.
        fileOutput = new RandomAccessFile(newFile, "rws");
      } catch (Exception e) {
        throw new MsgException("文件打开失败!", e, newFile);
      }
      // Only a 206 reply is appended at the old end; a 200 reply is written from offset 0.
      // Example: 3000 bytes on disk and a 206 of 7000 bytes give progress from 3000 of 10000.
      if (oldSize > 0 && urlCon.getResponseCode() == 206) {
        transferLen = oldSize;
        fileSize += oldSize;
        fileOutput.seek(oldSize);
      }
      while ((len = inputStream.read(buffer)) != -1) {
        fileOutput.write(buffer, 0, len);
        // Without a callback the transferred count is not tracked at all.
        if (prog == null) continue;
        transferLen += len;
        if (!prog.run(transferLen, fileSize)) {
          fileOutput.close();
          throw new MsgException("取消下载!");
        }
      }
    } finally {
      try{if (fileOutput != null) fileOutput.close();  } catch (Exception e) { }
      try{if (inputStream != null) inputStream.close();  } catch (Exception e) { }
    }
    // Reached only when the transfer loop finished without an exception, so the final name appears
    // only for completed downloads.
    if(tempFile)try{new File(newFile).renameTo(new File(oldFile));  } catch (Exception e){
      throw new MsgException("文件重命名失败!", e, oldFile);
    }
  }
  
  /**
   * Sends one file as the multipart field "httpfile" and returns the response text; the file name
   * sent is the part of the path after the last slash.
   */
  public static String postFile(String urlServer,String pathToOurFile,Prog prog)throws Exception{
    if(pathToOurFile==null || pathToOurFile.length()<1) throw new MsgException("文件名不能为空");
    var pos = pathToOurFile.lastIndexOf("/")+1;
    String fileName = pathToOurFile.substring(pos);
    // Each part opens with CRLF and "--" plus the boundary; the footer closes it with the boundary
    // followed by "--".
    String BOUNDARY = "*****";
    String header = "\r\n--" + BOUNDARY + "\r\n" 
          + "Content-Disposition: form-data; name=\"httpfile\"; filename=\"" + fileName+"\"\r\n" + "\r\n";
    String bottom = "\r\n--" + BOUNDARY + "--\r\n";
    int maxBufferSize =  1024*4;
    var fileSize=new File(pathToOurFile).length();
    var connection=(HttpURLConnection)new URL(urlServer).openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setUseCaches(false); //Don't use a cached copy.
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Accept-Encoding", "gzip");
    connection.setRequestProperty("Connection","Keep-Alive");
    connection.setRequestProperty("Charset", "UTF-8");
    connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY);
    FileInputStream fileInputStream=null;
    try{
      fileInputStream=new FileInputStream(new File(pathToOurFile));
    }catch(Exception e){
      throw new MsgException("文件打开失败!",e);
    }
    OutputStream outputStream=connection.getOutputStream();
    try{
      outputStream.write(header.getBytes());
      byte[] buffer = new byte[maxBufferSize];
      int bytesRead=0;
      long completeSize=0;
      // Streams in 4 KB chunks; when prog returns false the upload stops before the footer is
      // written.
      while ((bytesRead = fileInputStream.read(buffer, 0, maxBufferSize)) > 0) {
        outputStream.write(buffer, 0, bytesRead);
        if(prog==null) continue;
        completeSize+=bytesRead;
        if(!prog.run(completeSize,fileSize)){
          fileInputStream.close();
          throw new MsgException("取消上传");
        }
      }
      outputStream.write(bottom.getBytes());//写入结束标志
      // Reading the status code completes the request after the body has been written.
      int serverResponseCode = connection.getResponseCode();
      if(serverResponseCode!=200) throw new MsgException("网络异常:"+serverResponseCode);
      return getHttpRes(connection);
    }finally{
      try{
        fileInputStream.close();
      }catch(Exception e){}
    }
  }

  /**
   * Joins pairs as key=value with only the values URL-encoded as UTF-8, e.g. (a,"x y"),(b,"1")
   * gives "a=x+y&b=1", and sends the string as a POST body.
   */
  public static String getPost(String url,
  		Pair<String, String>... paras) throws Exception{
    var params=new StringBuffer();
  	for(var p:paras) {
  		params.append(p.first+"="
  				+URLEncoder.encode(p.second, "utf-8")+"&");
  	}
  	// Drops the trailing '&'; with no pairs the body stays empty and get writes nothing.
  	if(params.length()>0) params.setLength(params.length()-1);
    return get(url, params.toString(), "POST");
  }
  /**
   * Encodes the string's bytes in the platform default charset without line breaks; null counts as
   * empty.
   */
  public static String Base64(String val){
    if(val==null) val = "";
    return android.util.Base64.encodeToString(val.getBytes(),android.util.Base64.NO_WRAP);
  }
  /**
   * Session cookie for the whole process: getHttpRes sets it and only get sends it.
   */
  static String cookie="";
  public static String get(String url,String paras,String RequestMethod) throws Exception{
    var connection=(HttpURLConnection)new URL(url).openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setDoOutput(true);
    connection.setRequestMethod(RequestMethod);
    connection.setRequestProperty("Accept-Encoding", "gzip");
    if(cookie!=null && cookie.length()>0)
      connection.setRequestProperty("Cookie", cookie);
    // A non-empty paras is written as the raw request body; Api.list passes null, so nothing is
    // written there.
    if(paras!=null && paras.length()>0)
      connection.getOutputStream().write(paras.getBytes());

    var serverResponseCode=connection.getResponseCode();
    // Any status other than 200, including other 2xx codes, ends in a MsgException with the code.
    if(serverResponseCode!=200) throw new MsgException("网络异常:"+serverResponseCode);
    return getHttpRes(connection);
  }
  public static String getHttpRes(HttpURLConnection connection) throws Exception{
    var content_encode = connection.getContentEncoding();
    try{
      // Keeps only the name=value part before the first ';' of the Set-Cookie header value,
      // dropping attributes such as Path; errors while reading it are ignored.
      var cookie=connection.getHeaderField("Set-Cookie");
      if(cookie!=null && cookie.length()>0) 
        Http.cookie=cookie.split(";")[0];
    }catch(Exception e){}
    // Only an exact "gzip" encoding is unwrapped; any other body is read as is.
    if (null != content_encode && content_encode.equals("gzip")) {
      GZIPInputStream gzin = new GZIPInputStream(connection.getInputStream());
      return inputStream2String(gzin);
    }
    return inputStream2String(connection.getInputStream());
  }

  public static String inputStream2String(InputStream in) throws Exception {
    var buf = new byte[1024];
    int i;
    var baos = new ByteArrayOutputStream();
    while ((i = in.read(buf)) != -1) {
      baos.write(buf, 0, i);
    }
    // Decodes the whole body as UTF-8 whatever charset the response declares.
    return baos.toString("UTF-8");
  }
}
