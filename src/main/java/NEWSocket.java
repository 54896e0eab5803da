import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 *  owns PLAY's two listening sockets: the data socket (port) for the master
 *  client and the control socket (port + 1) for Play Control; with ssl set
 *  both are the JDK's SSL server sockets
 */
class NEWSocket {

   static ServerSocket dataSocket = null;
   static ServerSocket controlSocket = null;

   // constructor
   public NEWSocket(int port, int backlog, boolean ssl) throws IOException {

      ServerSocketFactory factory;
      if (ssl)
         factory = SSLServerSocketFactory.getDefault();
      else
         factory = ServerSocketFactory.getDefault();

      dataSocket = factory.createServerSocket(port, backlog);
      controlSocket = factory.createServerSocket(port + 1, backlog);

   } // end NEWSocket constructor

   // accept timeout in milliseconds for both sockets
   static void setSoTimeout(int timeout) throws SocketException {
      dataSocket.setSoTimeout(timeout);
      controlSocket.setSoTimeout(timeout);
   }

   // a PLAY server keeps listening when one of its players ends;
   // otherwise the sockets close with the player or with PLAY
   static void closeDataSocket() throws IOException {
      if (dataSocket != null && (PLAY.done || !PLAY.serverMode))
         dataSocket.close();
   }

   static void closeControlSocket() throws IOException {
      if (controlSocket != null && (PLAY.done || !PLAY.serverMode))
         controlSocket.close();
   }
}
