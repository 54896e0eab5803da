import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 *  this thread accepts master client connections on the data socket and
 *  hands each one to a new Player in the first free slot of the host table
 */
class DataSocketThread extends PLAY implements Runnable {

   public void run() {

      Socket dataWorkingSocket;
      int index;

      while (!done) {

         try {
            dataWorkingSocket = NEWSocket.dataSocket.accept();
         }
         catch (SocketTimeoutException ste) {
            // only single mode sets the 15 s timeout: PLAY ends when no master client came
            if (numberOfConnectedSessions > 0)
               continue; // look at done again
            printToLog("MISTC PLAY no master client connected in 15 s - exiting");
            close();
            return;
         }
         catch (IOException ioe) {
            if (!done)
               printToLog("MISTC PLAY data socket closed:" + ioe.getMessage());
            return;
         }

         printToLog("MISTC PLAY data connection from " +
                    dataWorkingSocket.getInetAddress().getHostAddress());
         index = addToHostTable(dataWorkingSocket.getInetAddress());
         if (index < 0) {
            printToLog("MISTC PLAY server full to capacity - data connection rejected");
            try {
               dataWorkingSocket.close();
            } catch (IOException ioe) {}
            continue;
         }

         currentPlayers[index] = new Player(strTLMCIPAddress, dataWorkingSocket, index);
         currentPlayThreads[index] = new Thread(currentPlayers[index]);
         currentPlayThreads[index].start();
         numberOfConnectedSessions++;
      }
   }
}
