import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 *  this thread accepts Play Control connections on the control socket and
 *  hands each one to a new PlaybackControlThread
 */
class ControlSocketThread extends PLAY implements Runnable {

   public void run() {

      Socket controlWorkingSocket;

      while (!done) {

         try {
            controlWorkingSocket = NEWSocket.controlSocket.accept();
         }
         catch (SocketTimeoutException ste) {
            continue; // look at done again
         }
         catch (IOException ioe) {
            if (!done)
               printToLog("MISTC PLAY control socket closed:" + ioe.getMessage());
            return;
         }

         printToLog("MISTC PLAY control connection from " +
                    controlWorkingSocket.getInetAddress().getHostAddress());
         PlaybackControlThread control = new PlaybackControlThread(controlWorkingSocket);
         newPlayControlThread = new Thread(control);
         newPlayControlThread.start();
      }
   }
}
