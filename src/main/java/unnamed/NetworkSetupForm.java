/*
 * Form shown before the first connection that offers an automatic network check. The first command
 * starts a worker thread that tries a direct HTTP request, then a request through a fixed proxy
 * gateway. The working mode is recorded in ConnectionThread and RecordStorage, with the direct
 * mode as the fallback when both checks fail. Finishing or cancelling writes an empty record 8 and
 * returns the display to the given screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class NetworkSetupForm extends Form implements Runnable, CommandListener {

   private MIDlet midlet = null;
   private GameContext returnScreen = null;
   private Command okCommand = null;
   private Command cancelCommand = null;
   private StringItem prompt = null;   
   private Thread worker = null;
   /**
    * 0 before the check starts, 1 while the worker runs, and 2 after a mode has been stored.
    */
   private byte state = 0;   
   
   
   public NetworkSetupForm(MIDlet midlet, GameContext returnScreen) {
      super("");
      this.midlet = midlet;
      this.returnScreen = returnScreen;
      // okCommand is created with type CANCEL and cancelCommand with type SCREEN; both labels are
      // empty.
      okCommand = new Command("",Command.CANCEL, 1);
      cancelCommand = new Command("", Command.SCREEN, 2);
      addCommand(okCommand);
      addCommand(cancelCommand);
      setCommandListener(this); 
      prompt = new StringItem("", "\u60a8\u597d,\u60a8\u662f\u7b2c\u4e00\u6b21\u8fdb\u5165\u5251\u4ed9OL\uff0c\u662f\u5426\u9700\u8981\u8fdb\u884c\u81ea\u52a8\u8054\u7f51\u68c0\u6d4b?");
      append(prompt);
   }

   
   public final void commandAction(Command command, Displayable screen) { 
      if (command == okCommand){
         if (state == 0){
            prompt.setText("\u6b63\u5728\u521d\u59cb\u5316\u7f51\u7edc\u914d\u7f6e\n\u9996\u6b21\u8054\u7f51\u65f6\u95f4\u8f83\u957f\n\u8bf7\u8010\u5fc3\u7b49\u5f85...");
            // Removing the command while the worker runs stops a second check from starting; run
            // adds it back when it finishes.
            removeCommand(okCommand);
            state = 1;
            // The HTTP checks block, so they run on their own thread instead of the command
            // callback.
            worker = new Thread(this);  
            worker.start();
         }else if(state == 2){
            RecordStorage.saveSwordRecord(8, new byte[]{});
            Display.getDisplay(midlet).setCurrent(returnScreen); 
         }
      }
      else if (command == cancelCommand){
         // Cancel writes the same empty record 8 as finishing, in any state, including while the
         // worker is still running.
         RecordStorage.saveSwordRecord(8, new byte[]{});
         Display.getDisplay(midlet).setCurrent(returnScreen);
      }
   }
   
   public final void run(){
      // The direct check is tried first, and the proxy check only runs if it fails.
      if(checkDirect()){
         prompt.setText("\u914d\u7f6e\u6210\u529f\uff0c\u60a8\u73b0\u5728\u4f7f\u7528\u7684(\u76f4\u8fde\u6a21\u5f0f)\uff0c\u5982\u9700\u66f4\u6539\u8054\u7f51\u8bbe\u7f6e\uff0c\u8bf7\u8fdb\u5165\"\u8054\u7f51\u8bbe\u5b9a\"\u8fdb\u884c\u4fee\u6539");
         // Mode 2 stands for direct and mode 1 for proxy; both the live connection and storage get
         // the same value.
         ConnectionThread.setNetMode((byte) 2);
         RecordStorage.saveNetMode((byte) 2);
         // TextTable entry 3 is set to an empty string in every outcome.
         TextTable.put(3, "");
         addCommand(okCommand);
         state = 2;
         return;
      }else
      if(checkProxy()){
         prompt.setText("\u914d\u7f6e\u6210\u529f\uff0c\u60a8\u73b0\u5728\u4f7f\u7528\u7684(\u4ee3\u7406\u6a21\u5f0f)\uff0c\u5982\u9700\u66f4\u6539\u8054\u7f51\u8bbe\u7f6e\uff0c\u8bf7\u8fdb\u5165\"\u8054\u7f51\u8bbe\u5b9a\"\u8fdb\u884c\u4fee\u6539");
         ConnectionThread.setNetMode((byte) 1);
         RecordStorage.saveNetMode((byte) 1);
         TextTable.put(3, "");
         addCommand(okCommand);
         state = 2;
         return;
      }
      // 两种方式都失败时默认使用直连模式
      prompt.setText("\u914d\u7f6e\u6210\u529f\uff0c\u60a8\u73b0\u5728\u4f7f\u7528\u7684(\u76f4\u8fde\u6a21\u5f0f)\uff0c\u5982\u9700\u66f4\u6539\u8054\u7f51\u8bbe\u7f6e\uff0c\u8bf7\u8fdb\u5165\"\u8054\u7f51\u8bbe\u5b9a\"\u8fdb\u884c\u4fee\u6539");
      // The fallback stores the same mode as a successful direct check.
      ConnectionThread.setNetMode((byte) 2);
      RecordStorage.saveNetMode((byte) 2);
      TextTable.put(3, "");
      addCommand(okCommand);
      state = 2;
   }
   
   /**
    * Returns true only on an HTTP 200 reply; any IOException is printed and counts as failure. The
    * connection is closed in finally whatever the result.
    */
   private static boolean checkDirect() {
      HttpConnection connection = null;
      try {
         connection = (HttpConnection) Connector.open("http://gamehost.example/1.html");  
         connection.setRequestProperty("If-Modified-Since", "");
         connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
         connection.setRequestProperty("Accept", "*/*");
         connection.setRequestProperty("Accept-Language", "");
         connection.setRequestProperty("Accept-Charset", "UTF-8, *");
         connection.setRequestProperty("Connection", "Keep-Alive");
         int status = connection.getResponseCode();
         if (status == HttpConnection.HTTP_OK) {
            return true;
         }
         return false;
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      } finally {
         if (connection != null) {
            try {
               connection.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }
   
   /**
    * Requests the same page through the gateway address and names the target host in
    * X-Online-Host, taken from ConnectionThread.serverDomain.
    */
   private static boolean checkProxy(){
         HttpConnection connection = null;
         try {
            connection = (HttpConnection) Connector.open("http://10.0.0.172:80/1.html");
            connection.setRequestProperty("If-Modified-Since", "");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "");
            connection.setRequestProperty("Accept-Charset", "UTF-8, *");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("X-Online-Host", ConnectionThread.serverDomain);
               int status = connection.getResponseCode();
               if (status == HttpConnection.HTTP_OK) {
                  return true;
               }
               return false;
            } catch (IOException e) {
               e.printStackTrace();
               return false;
            } finally {
               if (connection != null) {
                 try {
                   connection.close();
                } catch (IOException e) {
                   e.printStackTrace();
                }
              }
         }
   }
}
