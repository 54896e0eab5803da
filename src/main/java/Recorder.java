/*
 * Runs the recorder end. The constructor blocks until the configured TLMC host connects on
 * recordDataPort. It then starts an IndirectController thread over that socket's streams and a
 * DirectController thread, and sets recorderReady. run waits for both threads and logs
 * termination. The synchronized flag accessors and file methods lock this object, so the
 * controller threads can share firstMessage, restartFlag, recordFlag and the output file through
 * them. OpenFile appends to an existing recording, or starts a new one with an optional cover
 * slide and a copy of the app data zip; CloseFile ends it.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

//--------------------------------- Recorder class ------------------------------------------
class Recorder extends REC implements Runnable {

	public ServerSocket	listenSocket;
	public Socket		workingSocket;
	public String		tlmcHostAddress;
	public BufferedInputStream	in;
	public BufferedOutputStream out;

	public byte[]		recordBuffer;
	public boolean		recordFlag = false;
	boolean restartFlag = true;
	boolean firstMessage;
	public FileOutputStream outFile = null;
	public boolean outFileOpen = false;
	public String outFileName = "";
	public boolean bConnectDirect = false;
	public long currentMessageNumber = 0;
	public boolean notConnected = true;
	public boolean done = false;

	Recorder() {

		//listen for connection
		if (printTrace)
			printToLog("MISTC REC version 5.2.1 listening for connection from TLMC");

		if (acceptTLMCConnection()) {
			if (printTrace)
				printToLog("MISTC REC connected to TLMC " + strTLMCIPAddress + 
				                "\nrecording will be placed in " + recordingSubDirectory);
		}
		else {
			// On failure the constructor returns before any controller thread starts, and
			// recorderReady stays unset.
			printToLog("MISTC REC could not connect to TLMC on " + tlmcHostAddress);
			return;
		}

		IDCR = new IndirectController(in, out, this);
		indirectControl = new Thread(IDCR);
		indirectControl.start();

		DCR = new DirectController(this);
		directControl = new Thread(DCR);
		directControl.start();

		recorderReady = true;
	}

	public void run() {
		try {
			// Waits for the indirect controller, when it was started, and then for the direct one.
			if (indirectControl != null)
				indirectControl.join();
			directControl.join();
		}
		catch(InterruptedException  e) {
			printToLog("MISTC REC control join exception:" + e);
			return;
		}
		if (printTrace)
			printToLog("MISTC REC terminating");
	}

	/**
	 * Returns the current number as it is; nothing here advances it.
	 */
	public long getNextMessageNumber() {
		return currentMessageNumber;
	}

	public synchronized boolean getFirstMessage() {
		return firstMessage;
	}

	public synchronized void setFirstMessage() {
		firstMessage = true;
	}

	public synchronized void clearFirstMessage() {
		firstMessage = false;
	}

	public synchronized void setRestartFlag() {
		restartFlag = true;
	}

	public synchronized void clearRestartFlag() {
		restartFlag = false;
	}

	public synchronized boolean getRestartFlag() {
		return restartFlag;
	}

	public synchronized void setRecordingFlag(boolean flag) {
		recordFlag = flag;
	}

	public synchronized boolean getRecordingFlag() {
		return recordFlag;
	}
	
	public boolean acceptTLMCConnection() {
		
		try {
			// Each pass resolves the configured address, listens with a backlog of 1 and accepts
			// one connection.
			while (notConnected) {
				tlmcHostAddress = InetAddress.getByName(strTLMCIPAddress).getHostAddress();
				if(printTrace)
					printToLog("MISTC REC waiting for data connection by "+tlmcHostAddress+" on port "+recordDataPort);
				listenSocket = new ServerSocket(recordDataPort, 1);		
				workingSocket = listenSocket.accept();			
				String connectingHost = workingSocket.getInetAddress().getHostAddress();
				if (printTrace)
					printToLog("MISTC REC accepted connection from "+connectingHost);
				if (!tlmcHostAddress.equals(connectingHost) && !connectingHost.equals("127.0.0.1")) {
					printToLog("*** MISTC REC connecting host "+connectingHost+" does not match config "+tlmcHostAddress+
							" - closing connection");
					workingSocket.close();
					try {
						Thread.sleep(10000);
					} catch(InterruptedException ie) {
					}
					System.exit(-1);
				}
				// Clearing this ends the loop after the first accepted connection, whose streams
				// become in and out.
				notConnected = false;
				in = new BufferedInputStream(workingSocket.getInputStream());
				out = new BufferedOutputStream(workingSocket.getOutputStream());
			}
		}
		catch(IOException e)  {
			// Any IOException from resolving, binding or accepting makes this return false.
			printToLog("MISTC REC IOException in AcceptTLMCConnection:" + e.getMessage());
			return false;
		}
		return true;
	}

	public synchronized boolean isFileOpen() {
		return outFileOpen;
	}

	public synchronized boolean OpenFile(String fName) {
		// Example: fName "a.nwr" opens recordingSubDirectory/a.nwr. An existing file is opened for
		// append and gets no cover slide or app data copy.
		outFileName = recordingSubDirectory + "/" + fName;
		boolean existingTrunk = false;
		try {
			existingTrunk = (new File(outFileName)).exists();
			outFile = new FileOutputStream(outFileName, existingTrunk);
			if (!existingTrunk) {
				//try to use a cover slide template
				String coverSlideTemplateDir = recordingsDirectory + "/COVERSLIDES";
				File coverSlideTemplateDirF = new File(coverSlideTemplateDir);
				if (coverSlideTemplateDirF.exists() && coverSlideTemplateDirF.isDirectory()) {
					String coverSlideTemplate;
					String coverSlideTemplateShort = coverSlideTemplateDir + "/" + moodleShortName + ".nwt";
					String coverSlideTemplateLong = coverSlideTemplateDir + "/" + moodleFileName + ".nwt";
					coverSlideTemplate = "";
					// Both names are checked in turn, so the long-name template wins when both
					// exist.
					if ((new File(coverSlideTemplateShort)).exists()) 
						coverSlideTemplate = coverSlideTemplateShort;
					if ((new File(coverSlideTemplateLong)).exists())
						coverSlideTemplate = coverSlideTemplateLong;
					if (!coverSlideTemplate.equals("")) {
						String welcomeAudio = coverSlideTemplateDir + "/Welcome.nwr";
						if (printTrace)
							printError("MISTC REC using cover slide template "+coverSlideTemplate+
									" and audio welcome "+welcomeAudio);
						byte[] timeStamp = intToBytes(System.currentTimeMillis());
						(new CoverSlide()).writeCoverSlide(outFile, outFileName, coverSlideTemplate, welcomeAudio, timeStamp, (byte) 1);
					}
				}
			}
		}
		catch (IOException e) {
			// On failure, outFileOpen keeps its old value and the caller gets false.
			printError("*** MISTC REC exception opening output file " + outFile + ":" + e.getMessage());
			return false;
		}
		outFileOpen = true;
		// Only a newly created file gets the app data zip copy.
		if (!existingTrunk)
			copyAppDataZipFile();
		return true;
	}

	/**
	 * Returns the name that was open, or "" when none was. The state resets even if close throws.
	 */
	public synchronized String CloseFile() {
		String closedFileName = outFileName;
		if (outFile != null) {
			try {
				outFile.close();
			}
			catch (IOException e) {
				printError("*** MISTC REC exception closing output file " + outFile + e.getMessage());
			}
		}
		outFileOpen = false;
		outFileName = "";
		return closedFileName;
	}
}
