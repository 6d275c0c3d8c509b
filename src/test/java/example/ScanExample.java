package example;

import android.content.Context;
import com.alvevex.scan.Func1;
import com.alvevex.scan.Func2;
import com.alvevex.scan.KaiWeiEngine;
import com.alvevex.scan.ScanTask;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The app's part: mvn test -Dtest=ScanExample -Dscan.dir=FOLDER
   With the update server stand-in running, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT updates the database
   after the first start and scans with a new engine. */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
  @Test public void scan() throws Exception{
    Context cont=RuntimeEnvironment.getApplication();
    var engine=new KaiWeiEngine(cont);
    if(System.getProperty("http.proxyHost")!=null){
      var done=new CountDownLatch(1);
      KaiWeiEngine.update(cont,new Func2<Exception,Integer>(){@Override public void run(Exception e,Integer count) {
        System.out.println(e==null?"updated files: "+count:"update failed: "+e.getMessage());
        done.countDown();
      }});
      done.await();
      engine.close();
      engine=new KaiWeiEngine(cont); // loads the updated files
    }
    engine.setOnVirusHandleRun(new Func1<ScanTask>(){@Override public void run(ScanTask task) {
      System.out.println("virus "+task.VirusName+" in "+task.FileName+" (scanned "+task.FileNameSrc+")");
    }});
    var task=engine.scanMenu(System.getProperty("scan.dir"));
    System.out.println("files: "+task.TotalFiles+", viruses: "+task.VirNum);
    engine.close();
  }
}
