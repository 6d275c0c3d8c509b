/* Stand-in for the virus-database update server (Api.host, http://update.example), which can't be had.
   It answers /App/?service=Virus.Select... with {"ret":200,"msg":"","data":[{"name","md5","path"}...]}
   computed from the files of the folder it is given, and serves those files' bytes under /files/NAME.
   The library reaches it through the JVM's http.proxyHost/http.proxyPort set to this machine.
   Run by hand: java stubs/UpdateServer.java FOLDER PORT */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {
  public static HttpServer start(String folder,int port) throws IOException{
    var server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
    server.createContext("/App/",ex->{
      var query=ex.getRequestURI().getRawQuery();
      var files=new File(folder).listFiles(File::isFile);
      String body;
      if(query==null || !query.startsWith("service=Virus.Select")) body="{\"ret\":404,\"msg\":\"unknown service\"}";
      else if(files==null) body="{\"ret\":500,\"msg\":\"folder can't be read: "+json(folder)+"\"}";
      else{
        var data=new StringBuilder();
        for(var f:files){
          if(data.length()>0) data.append(',');
          data.append("{\"name\":\""+json(f.getName())+"\",\"md5\":\""+md5(f)+"\",\"path\":\"/files/"+json(f.getName())+"\"}");
        }
        body="{\"ret\":200,\"msg\":\"\",\"data\":["+data+"]}";
      }
      reply(ex,200,"application/json; charset=utf-8",body.getBytes("UTF-8"));
    });
    server.createContext("/files/",ex->{
      var file=new File(folder,new File(ex.getRequestURI().getPath()).getName());
      if(file.isFile()) reply(ex,200,"application/octet-stream",Files.readAllBytes(file.toPath()));
      else reply(ex,404,"application/octet-stream",new byte[0]);
    });
    server.start();
    return server;
  }

  static void reply(HttpExchange ex,int code,String type,byte[] body) throws IOException{
    ex.getResponseHeaders().set("Content-Type",type);
    ex.sendResponseHeaders(code,body.length==0?-1:body.length);
    try(var out=ex.getResponseBody()){ out.write(body); }
  }
  static String json(String s){
    return s.replace("\\","\\\\").replace("\"","\\\"");
  }
  static String md5(File f) throws IOException{
    try{
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
    }catch(java.security.NoSuchAlgorithmException e){ throw new IOException(e); }
  }

  public static void main(String[] args) throws IOException{
    start(args[0],Integer.parseInt(args[1]));
    System.out.println("update server stand-in: serving "+args[0]+" on 127.0.0.1:"+args[1]);
  }
}
