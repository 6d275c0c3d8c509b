/*
 * Fetches the server's signature-file list on one background worker thread and hands the callback
 * either the parsed "data" array or the failure. A reply whose "ret" is not 200 becomes a
 * MsgException carrying the server's "msg".
 */
package com.alvevex.scan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api{
  static String host="http://update.example";
  static String url=Api.host+"/App/?service=";
  /**
   * A single thread, so list requests run one at a time in the order they were submitted.
   */
  static ExecutorService pool=Executors.newFixedThreadPool(1);

  static void list(final Func2<JSONArray,Exception> func){
    pool.execute(new Runnable(){@Override public void run() {
      try{
        var res=Http.get(url+"Virus.Select&type=2&up_time=0",null,"GET");
        var js=new JSONObject(res);
        if(js.getInt("ret")!=200) throw new MsgException(js.getString("msg"));
        func.run(js.getJSONArray("data"),null);
      }catch (Exception e){
        func.run(null,e);
      }
    }});
  }
}
