import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Handles direct control via TCP socket connection.
 * One socket is allowed.
 */
class DirectController extends REC implements Runnable {
	public BufferedInputStream inFromRC = null;
	public BufferedOutputStream outToRC = null;
	public Socket workingSocket = null;
	public FileOutputStream recordingFile = null;
	String strRCAddress = null;
	String RCInetAddress = null;	// resolved address of the configured RC host
	byte restartTimeBase;
	Recorder recorder;
	
	/**
	 * Constructor 
	 * Stores the recorder reference and resolves the configured RC address
	 */
	public DirectController(Recorder recordRef) {
		recorder = recordRef;
		// If the name cannot be resolved, the failure is only logged and RCInetAddress stays null:
		// then only a connection from this machine (loopback) is accepted.
		try {
			RCInetAddress = InetAddress.getByName(strTLMRCIPAddress).getHostAddress();
		} catch (Exception e) {
			printToLog("MISTC REC GetHostByName exception in DirectController:" + e.getMessage());
		}
	}
	
	/**
	 * Wait for the connection.
	 * The listening socket listens for a connection on the recordDataPort + 1 port.
	 * The IP address is checked against the one passed into the configuration
	 * file for security.
	 */
	public void WaitForConnection()
	{
		try {
			int listenPort = recordDataPort+1;
			// The backlog is 1, matching the one-connection rule.
			ServerSocket listenForControllerSocket = new ServerSocket(listenPort, 1);
			// Connections from hosts other than the configured RC or loopback, and every connection
			// once indirect control has been established, are closed, and listening resumes. The
			// loop ends only once a connection is accepted.
			while (!directConnectionMade) {
				if (printTrace) printToLog("MISTC REC listening for control connection from RC on " + RCInetAddress + "/" + listenPort);
				workingSocket = listenForControllerSocket.accept();
				if (printTrace) printToLog("MISTC REC received connection from:" + workingSocket.getInetAddress());
				if (indirectConnectionMade) {
					printToLog("MISTC REC indirect control previously established- closing direct connection");
					workingSocket.close();
					continue;
				}
				String incomingInetAddress = workingSocket.getInetAddress().getHostAddress();
				if (!incomingInetAddress.equals(RCInetAddress) && !incomingInetAddress.equals("127.0.0.1")) {
					printToLog("MISTC REC connection host " + incomingInetAddress + " does not match config -- closing direct connection");
					workingSocket.close();
					continue;
				}
				directConnectionMade = true;
				if (printTrace) printToLog("MISTC REC direct connection from RC accepted");
				inFromRC = new BufferedInputStream(workingSocket.getInputStream());
				outToRC = new BufferedOutputStream(workingSocket.getOutputStream());
			}
		} catch (IOException ex) {
			printToLog("MISTC REC IOException in WaitForConnection:" + ex.getMessage());
			// Any I/O error while listening ends the whole process.
			System.exit(-1);
		}
	}

	/**
	 * Listen for incoming packets.
	 * Analyze packets as they are received.
	 * The packets can be of the following type:
	 *  1.  a command buffer, prefixed by the transaction code 'J'
	 *	2.  a length-prefixed message, prefixed by the transaction code 127 (auto upload)
	 *	    or 'y' (auto upload ack)
	 */ 
	public void run()
	{
		int transactionCode;
		byte[] commandBuffer = new byte[15];
		int startTransaction, skippedCount;

		// Wait for socket connection from Controller
		WaitForConnection();
	
		// Control mode is set only after a connection has been accepted.
		controlMode = 1;
		
		// Thread to capture and send out status
		StatusThread sendStatus = new StatusThread(outToRC, recorder);
		// The status thread writes to the same output stream as the command replies.
		new Thread(sendStatus).start();
		
		// Now that RC "direct" connection has been received, carry on with listening to socket
		while (!recorder.done) {
			skippedCount = 0;
			try {
				startTransaction = inFromRC.read();
				transactionCode = startTransaction;   // save transaction code in variable for error message, if any
				// Bytes are skipped until a known transaction code or end of stream.
				// transactionCode keeps the first byte for the log message.
				while (startTransaction != 'J' && startTransaction != 127 && startTransaction != 'y' &&
						startTransaction != -1) { 
					startTransaction = inFromRC.read();   // bypass junk in front of transactions
					skippedCount++;
				}
				if (skippedCount > 0) printToLog("MISTC REC bad transaction code " + transactionCode + 
						" encountered in input stream - skipped " + skippedCount + " bytes");
			} catch (IOException ex) { return; }
	
			switch (startTransaction) {

			case -1:  // end of stream: controller disconnected
				// End of stream stops the recorder and closes any open recording file.
				recorder.done = true;
				if (printTrace) printToLog("MISTC REC controller disconnected - stopping recorder");
				try {
					if (recordingFile != null) recordingFile.close();
				} catch (IOException ex) {
					printToLog("MISTC REC exception closing output file in DirectController:" + ex.getMessage());
					return;
				}
				break;

			case 'J':  // Control command coming in:
				try {
					// Reads the 14 bytes after the 'J', even when they come in parts, and no more, so
					// a command right behind it is left for the next pass. Only bytes 0 to 2 are used here.
					inFromRC.readNBytes(commandBuffer, 0, 14);  // [0],[1]=sync data, [2]=command
				} catch (IOException ex) { return; }
		
				// A true result from processControlCommand ends this thread.
				if (processControlCommand(commandBuffer[2], outToRC)) 
					return;
				break;
				
			case 'y':  // auto upload ack from controller
			case 127:   // autoupload incoming from controller
				
				// Read in autoupload filename
				byte[] byteChar;  
				try {
					// The length comes from the next two bytes. A negative length abandons the
					// upload message and waits for the next transaction.
					int messageLength = bytesToShort((byte)inFromRC.read(), (byte)inFromRC.read());
					if (messageLength < 0) {
						printToLog("bad length " + messageLength + " for upload filename message from RC");
						postSystemMessage("UPLOAD FAILED");
						break;
					}
					byteChar = new byte[messageLength];
					inFromRC.readNBytes(byteChar, 0, messageLength);	// all of it, even when it comes in parts
				} catch (IOException ex) { 
					printToLog("IOException reading upload filename message from RC"); 
					postSystemMessage("UPLOAD FAILED"); 
					return;
				}
				
				if (startTransaction == 127)
					runAutoUpload(new String(byteChar));
				else if (startTransaction == 'y') {
					// An ack needs at least 5 bytes. Bytes 3 and 4 hold the ack number.
					if (byteChar.length > 4)
						lastUploadAckno = bytesToShort(byteChar[3], byteChar[4]);
					else
						printToLog("short auto-upload ack message in REC:" + byteChar.length);
				}
				else
					printToLog("bad TC for auto-upload message in REC:"+startTransaction);
					
			} 	
		}
	}
	
}
