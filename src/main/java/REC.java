import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/*	This class carries out all REC functions except for the actual recording, which is performed
	by the Recorder class.
	
	*/

class REC
{ 
	static final String version = "5.2.1";

	static final int MAX_MESSAGE = 1455; 			// 1500 (Ethernet) - 20 (IP) - 8 (UDP) - 17 (REC)
	static final int MAX_DOWNLOAD_FILE = 10485760;	// 10 megabytes max
	static final int DOWNLOAD_MESSAGE_SIZE = 1250; 	// payload bytes per download message
	static final int UPLOAD_MESSAGE_SIZE = 1250; 	// payload bytes per upload message
	static final int UPLOAD_ACK_TIMEOUT = 30 * 1000;
	static final int UPDATE_INTERVAL = 500;	// ms between progress messages
	
	// from command line, in thousands
	public static int uploadBPS = 100000;	// bps (bits per second)
	
	public static Recorder R = null;
	public static Thread runRecorder = null;
	public static Thread autoUploadThread;
	public static boolean recorderReady = false;	// true if infrastructure is ready to record
	public static boolean printTrace = true;		// debugging aid
	public static int controlMode = 0; 				// 0 = indirect control, 1 = direct control
	
	public static String strTLMCIPAddress;			// user requested control
	public static String strTLMRCIPAddress;			//  from command line, can be "0" meaning current
	public static int recordDataPort;
	
	public static String recordingSubDirectory;
	public static String recordingsDirectory;	// .../recordings_dir
	public static String segmentSize = "0";
	
	IndirectController IDCR;
	DirectController DCR = null;
	Thread indirectControl = null;
	Thread directControl = null;
	
	public static boolean directConnectionMade = false;
	public static boolean indirectConnectionMade = false;
	public static boolean audioMessageReceivedThisCycle = false;
	public static boolean audioWarningSignIsUp = false;
	public static boolean slideMessageReceivedOnce = false;
	public static boolean slideWarningSignIsUp = false;
	public static boolean userApprovedUpload = false;	// for file uploads to Moodle
	public static boolean userDeclinedUpload = false;
	public static boolean uploadHasBeenOffered = false;
	public static boolean serverHasApprovedUpload = false;
	public static int lastUploadAckno = -1;
	public static int tlmSendBuffersize = 0;		// 0 means auto-upload can't run

	public static int numberOfOutputFiles = 0;
	public static boolean stop = false;
	public static boolean appDataFileWritten = false;
	public static boolean closingOutFile = false;

	static boolean autoUploading = false;	// true while an upload is running
	static String localHostAddress = null;	// since RC may be launched without IP address/hostname for REC
	static String appDataDirectory = ""; // from command line
	static String moodleShortName = ""; // for making standard filenames
	static String moodleFileName = "";
	static String appendToFileName = "";
	static String thisDate; // expressed as -yy.mm.dd
	static String thisTime; // expressed as -hhmm
	public static String recordFileName = "";	// includes .nwr extension
	static boolean receivedShutdownCommand = false;

	static boolean recordHasBeenClicked = false;

	static GetRecordingFileName getRecordingFileName;	// thread to get unique name for recording
	static PrintStream printLog = null;
	
	static String osName = System.getProperty("os.name");
	static boolean platformIsWindows = osName.substring(0, 5).compareToIgnoreCase("Windo") == 0;
	static char slash = platformIsWindows ? (char)0x5c : (char)0x2f; // "\" or "/"
	
static public void main(String args[])
	{
	// args[6] names a log file opened for appending. Standard output is redirected there, so
	// printToLog writes to it.
	if (args.length > 6) 
		try {
			printLog = new PrintStream(new FileOutputStream(args[6], true));
			System.setOut(printLog);
			
			} 
		catch (FileNotFoundException fnf) { }
	
	strTLMCIPAddress = new String(args[0]);
	strTLMRCIPAddress = new String(args[1]);

	// arrange to shut down record control when REC exits
	Runtime.getRuntime().addShutdownHook(new Thread()
		{public void run() 
			{try 
				{
				try
					{
					// The hook waits in 250 ms steps until any upload ends before it closes the
					// connection.
					while (autoUploading) 
						Thread.sleep(250);
					}
				catch (InterruptedException loser) { }
				
					
				// Case 9 sets this flag, and then the hook sends nothing.
				if(receivedShutdownCommand) return;
				
				if (printTrace) printToLog("MISTC REC shutdownHook");
				
				final int SHUTDOWN_MAX = 30;
				final byte SHUTDOWN_TO_RC[] = 	// only need to send to RC
					{0x4b, 0x0, 0x0, 13, 0x0, 0x0, 0x0, 0x0, // 75
					0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
				final byte SHUTDOWN_TIMEOUT_TO_RC[] = 
					{0x4b, 14, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, // 75
						0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
				
				// it's possible that we haven't even gotten going yet, so
				//	check a limited number of times for the connection to RC
				int wait_count = 0;
				// The connection is checked at most 30 times, with no delay between checks.
				while (wait_count <SHUTDOWN_MAX && (R == null
					|| R.DCR == null || R.DCR.outToRC == null)) wait_count++;
				if (wait_count == SHUTDOWN_MAX) 
					return; // no connection to RC
				R.DCR.outToRC.write(SHUTDOWN_TO_RC);
				R.DCR.outToRC.write(SHUTDOWN_TIMEOUT_TO_RC);
				R.DCR.outToRC.flush();
				R.DCR.outToRC.close();
				R.DCR.inFromRC.close();
				R.DCR.workingSocket.close();
				
				}
				catch(Exception e) {if(!receivedShutdownCommand) printToLog(
					"MISTC REC Exception in ShutdownHook:" + e.getMessage());}
			}});
	
	if ( args.length > 3)
		printTrace = new String(args[3]).equals("1");
		
	if( strTLMCIPAddress.equals("0")) 
		{
		// localHostAddress is still null here because the lookup thread starts only below, so "0"
		// becomes "localhost".
		if( localHostAddress == null) localHostAddress = "localhost";
		strTLMCIPAddress = localHostAddress;
		}
	if( strTLMRCIPAddress.equals("0"))
		{
		// figure out what our IP addr is really
		lookForLocalHost Finder = new lookForLocalHost();
		new Thread(Finder).start();
		try
			{
			// The lookup thread gets one second. After that, the fallback address is used.
			Thread.sleep(1000);
			}
		catch (InterruptedException e) {}
		if( localHostAddress == null) localHostAddress = "/127.0.0.1";
		strTLMRCIPAddress = localHostAddress;
		strTLMRCIPAddress = strTLMRCIPAddress.substring(strTLMRCIPAddress.indexOf('/')+1);
		}
		
	// The port comes from args[1], the same argument read as the RC address, so it must parse as
	// an integer.
	recordDataPort = (new Integer(args[1])).intValue();
	if (args.length > 2)
		recordingsDirectory = new String(args[2]);
	else
		recordingsDirectory = "c:\\PROGRA~1\\MISTC\\RECORDINGS";
		
	// recordingsDirectory is always needed for recording, even during upload only
	recordingSubDirectory = recordingsDirectory;	// without a course name (args[4])
	File dirCheck = new File(recordingsDirectory);
	if (!dirCheck.exists())
		new File(recordingsDirectory).mkdir();
	
	if (!new File(recordingsDirectory).isDirectory())
		{
		printError("*** MISTC REC error can't find recording directory:" + recordingsDirectory);
		return;
		}
	
	if (args.length > 4) 
		{
		moodleShortName = new String(args[4]);
		moodleFileName = makeFileName(args[4]);
		
		if (!moodleShortName.equals(""))
			{
			recordingSubDirectory = (recordingsDirectory + "/" + moodleShortName);
			dirCheck = new File(recordingSubDirectory);
			if (!dirCheck.exists()) new File(recordingSubDirectory).mkdir();
			}
		else
			recordingSubDirectory = recordingsDirectory;
			
		if (!new File(recordingSubDirectory).isDirectory())
			{
			printError("*** MISTC REC can't find recording directory:" + recordingSubDirectory);
			return;
			}
			
		// creation of actual recording file deferred until record clicked
		// so we have access to date and time
		
		if (printTrace)
			{
			printToLog("Moodle ShortName:|" + moodleShortName + "|");
			printToLog("recordings subdirectory:|" + recordingSubDirectory + "|");
			}
		}
		
	if (args.length > 5)
		appDataDirectory = new String(args[5]);
		
	// allow bps to be specified
	if (args.length > 7)
		uploadBPS = 1000 * (new Integer(args[7].trim())).intValue();
		
	// Without args[8], tlmSendBuffersize stays 0 and runAutoUpload refuses to run.
	if (args.length > 8)	// memorize tcp send buffer size
		tlmSendBuffersize = (new Integer(args[8].trim()));
		
	if (printTrace)
		printToLog("MISTC REC version " + version + 
			" accepting connection from " + strTLMRCIPAddress + "/" + recordDataPort);

	// All command line parameters now in place -- initialize machinery and go!
		
	R = new Recorder();
	if (recorderReady)
		{
		runRecorder = new Thread(R);
		runRecorder.start();

		try
			{
			// main blocks here until the recorder thread ends.
			runRecorder.join();

			}
		catch (InterruptedException e)
			{
			printToLog("MISTC REC " + e);
			}
		}
		
		
	} // end main

static void postSystemMessage(String msg)
	{
	byte outBuffer[];
	
	try
		{
		// The 50-character cap keeps the length in the low byte, so byte 1 is always 0.
		if (msg.length() > 50) msg = msg.substring(0, 50);
		int length = msg.length();
		
		outBuffer = new byte[length + 3];
		outBuffer[0] = 126; // msgId 0x7e: system message
		outBuffer[1] = 0; // isMessage;
		outBuffer [2] = shortToByte2(length);
		if (length > 0)
			System.arraycopy(msg.getBytes(), 0, outBuffer, 3, length);
		R.DCR.outToRC.write(outBuffer);
		R.DCR.outToRC.flush();
		}
	catch (IOException e)
		{
		printToLog("*** IOException in autoUpload:" + e);
		}
	} 
	
// can be started to upload a file explicitly selected
// or to upload the current recording by stopping recording
	static String uploadFilePathname = null;
	static boolean currentUploadIsUserRequest = false;
	
	static void runAutoUpload(String filePathname)
		{
			
		if (autoUploading)
			{
			printToLog("rejecting request for simultaneous upload");
			postSystemMessage("ONLY ONE UPLOAD AT A TIME");
			return;
			}
				
		if (tlmSendBuffersize == 0)
			{
			printToLog("*** REC missing tlmSendBuffersize - can't run auto-upload");
			if (filePathname.length() == 0 && R != null)
				{
				R.CloseFile();	// no upload, but the recording still ends here
				recordFileName = "";
				}
			return;
			}
			
		// An empty path means "upload the current recording". Recording is stopped and the file
		// closed first, so the file is complete when sent.
		if (filePathname.length() == 0)
			{
			if (R != null)
				{
				if (R.getRecordingFlag())
					R.setRecordingFlag(false);
				
				if( R.outFile != null)
					R.CloseFile();	// can't upload while recording; complete file now
				}
			// upload current recording instead of any other recording
			uploadFilePathname = (recordingSubDirectory + "/" + recordFileName).replace('\\', '/');
			}
		else
			{
			currentUploadIsUserRequest = true;
			uploadFilePathname = new String(filePathname);
			}
		// spawn continuous send task
		
		AutoUpload uploadTask = new AutoUpload();
		autoUploadThread = new Thread(uploadTask);
		autoUploadThread.start();
		}

	static class AutoUpload implements Runnable
	{
	FileInputStream    uploadFile;
	int  			   segmentSendWindow;
	int			       segmentsSent = 0;
	
	/**
	 * autoUploading is set here on the caller's thread, before the upload thread starts. A second
	 * runAutoUpload call made right after therefore already sees it and is rejected.
	 */
	public AutoUpload()
		{
		autoUploading = true;
		// This is how many 1250-byte segments may be unacknowledged, using half the TCP send
		// buffer. A 65536-byte buffer gives 65536 / 1250 = 52, then / 2 = 26. A buffer under 2500
		// bytes gives 0.
		segmentSendWindow = REC.tlmSendBuffersize / UPLOAD_MESSAGE_SIZE / 2;
		}

	public void run()
	{
	try 
		{
		uploadFile = new FileInputStream(uploadFilePathname);
		}
	catch (FileNotFoundException e)
		{
		printToLog("*** REC could not find upload file:" + uploadFilePathname);
		postUploadFailure();
		return;
		}
	
	boolean send_failed = false;
	if (R == null)
		send_failed = true;
	else if (R.DCR == null)
		send_failed = true;
	else if (R.DCR.outToRC == null)
		send_failed = true;

	if (send_failed)
		{
		printToLog("*** REC could not send to RC due to null class in path");
		if (!currentUploadIsUserRequest) recordFileName = "";
		try {uploadFile.close();} catch (IOException e) {}
		autoUploading = false;	// a later upload may run
		return;
		}
		
// request permission to upload
	String sendFileName = uploadFilePathname.substring(
		uploadFilePathname.lastIndexOf('/')+1, uploadFilePathname.length());
	byte sendFileNameBytes[] = sendFileName.getBytes();	// a character may take several bytes
	int sendDatalength = sendFileNameBytes.length;
	// At most 255 name bytes are sent, and the length field matches what is copied.
	if (sendDatalength > 255) sendDatalength = 255;
	byte outBuffer[] = new byte[sendDatalength + 3];
	outBuffer[0] = 122; // msgId 0x7a: upload request
	outBuffer[1] = shortToByte1(sendDatalength);
	outBuffer [2] = shortToByte2(sendDatalength);
	System.arraycopy(sendFileNameBytes, 0, outBuffer, 3, sendDatalength);
	try
		{
		printToLog("MIST/C REC uploading file:" + uploadFilePathname);
		R.DCR.outToRC.write(outBuffer);
		R.DCR.outToRC.flush();
		}
	catch (IOException e)
			{
			printToLog("*** IOException writing to RC:" + e);
			postUploadFailure();
			return;
			}
	
	// The decision flags are tested after the wait, so a reply that arrives before wait() starts
	// still counts. It only costs the full 20 s timeout. Cases 17, 18 and 120 of
	// processControlCommand notify this same object.
	synchronized(autoUploadThread)
		{
		try	
			{
			autoUploadThread.wait(20 * 1000);
			}
		catch (InterruptedException e) {};
		}
	
// if not completely approved, cancel immediately
	if (!userApprovedUpload && !userDeclinedUpload)
		{
		byte cancelBuffer[] = new byte[3];
		cancelBuffer[0] = 122; // msgId 0x7a: upload request
		cancelBuffer[1] = 0; // data length
		cancelBuffer [2] = 0;
		try
			{
			R.DCR.outToRC.write(cancelBuffer);
			R.DCR.outToRC.flush();
			}
		catch (IOException e)
				{
				printToLog("*** IOException writing to RC:" + e);
				postUploadFailure();
				return;
				}
		}
	if (userDeclinedUpload)
		{
		// back to recording
		userDeclinedUpload = false;
		postSystemMessage("UPLOAD CANCELLED");
		cleanup();
		return;
		}

	// Cleared so that the next upload needs a fresh approval, the user's and the server's.
	userApprovedUpload = false;
	serverHasApprovedUpload = false;
	
// initiate upload and wait again to be sure proceeding is safe
	sendDatalength = sendFileNameBytes.length;
	outBuffer = new byte[sendDatalength + 3];
	outBuffer[0] = 119; // msgId 0x77: start upload
	outBuffer[1] = shortToByte1(sendDatalength);
	outBuffer [2] = shortToByte2(sendDatalength);
	System.arraycopy(sendFileNameBytes, 0, outBuffer, 3, sendDatalength);
	try
		{
		R.DCR.outToRC.write(outBuffer);
		R.DCR.outToRC.flush();
		}
	catch (IOException e)
			{
			printToLog("*** IOException in autoUpload:" + e);
			postUploadFailure();
			return;
			}

	// Waits at most 10 s for case 120 to set serverHasApprovedUpload.
	synchronized(autoUploadThread)
		{
		try	
			{
			autoUploadThread.wait(10 * 1000);
			}
		catch (InterruptedException e) {};
		}
	
	if (!serverHasApprovedUpload)
		{
		printToLog("*** server approval for auto-upload not received for file:" + 
				uploadFilePathname);
		postUploadFailure();
		return;
		}
	
// actual upload preparations
	warnTLMC(1);	// tell TLMC an upload is in progress
	long         lastMessageTime = System.currentTimeMillis();

	// upload file
	// finish with no-length record

	int remainingBytes = (int)new File(uploadFilePathname).length();
	int fileStartingSize = remainingBytes;
	int bytesToUpload = UPLOAD_MESSAGE_SIZE;	// reduced for the last, partial segment
	byte sendBuffer[] = new byte[UPLOAD_MESSAGE_SIZE + 3];
	sendBuffer[0] = 121; // msgId 0x79: upload data segment
	sendBuffer[1] = shortToByte1(UPLOAD_MESSAGE_SIZE);
	sendBuffer [2] = shortToByte2(UPLOAD_MESSAGE_SIZE);

	try {
		while (remainingBytes > 0)
			{
			// Only the last segment is shorter. A 3000-byte file goes out as 1250, 1250 and 500
			// bytes, and the length field is rewritten to 500 for the last one.
			if (remainingBytes < bytesToUpload) 

				{
				sendBuffer[1] = shortToByte1(remainingBytes);
				sendBuffer[2] = shortToByte2(remainingBytes);
				bytesToUpload = remainingBytes;
				}
			
			if (uploadFile.read(sendBuffer, 3, bytesToUpload) != bytesToUpload)
				{
				printToLog("*** file read error uploading " + uploadFilePathname);
				postUploadFailure();
				return;
				}
				
// wait for acks to open the send window; not thread-safe but it doesn't matter here
			int timeout = UPLOAD_ACK_TIMEOUT;
			// With lastUploadAckno at -1 and a window of 26, segments 0..25 go out before the
			// first ack is needed. The 30000 ms budget restarts for every segment and is counted
			// down by 10 ms per sleep.
			while (this.segmentsSent > lastUploadAckno + segmentSendWindow)
				{
				timeout -= 10;
				if (timeout < 0)
					{
					printToLog("*** REC auto-upload timed out");
					postUploadFailure();
					return;
					}
				try
					{
					Thread.sleep(10);
					}
					catch (InterruptedException e) {};
				}
				
			R.DCR.outToRC.write(sendBuffer, 0, bytesToUpload + 3);
			R.DCR.outToRC.flush();

			remainingBytes -= bytesToUpload;
			segmentsSent++;
			
			// update user on progress
			if (lastMessageTime + UPDATE_INTERVAL < System.currentTimeMillis())
				{
				REC.postSystemMessage("REMAINING BYTES:" + (new Integer(remainingBytes)).toString());
				lastMessageTime = System.currentTimeMillis();
				}
			} 

		sendBuffer[1] = 0;	// send terminating null packet
		sendBuffer[2] = 0;
		R.DCR.outToRC.write(sendBuffer, 0, 3);
		}
				
	catch (IOException e)
		{
		printToLog("*** IOException " + e
			+ "\nuploading file:" + uploadFilePathname);
		postUploadFailure();
		return;
		}
		
	// give RC time to recover after the upload
	try {Thread.sleep(1000);} catch (InterruptedException e) {}
	REC.postSystemMessage("UPLOAD COMPLETED");
	printToLog( "uploaded to server " + fileStartingSize + " bytes" +
				" file:" + uploadFilePathname);
	cleanup();
	}

	void cleanup()
		{
		warnTLMC(0);	// tell TLMC the upload is over
		try {uploadFile.close();} catch (Exception e) {}
		if (!currentUploadIsUserRequest) recordFileName = "";
		currentUploadIsUserRequest = false;
		autoUploading = false;
		}
		
	void postUploadFailure()
		{
		postSystemMessage("UPLOAD FAILED");
		cleanup();
		}
	}
	
/**
 * Returns true when the status could not be written (also when no RC has connected, as under
 * indirect control), false on success. Status 1 marks an upload in progress and 0 clears it.
 */
static boolean warnTLMC(int statusFlag)
	{
	final byte SYSTEM_STATUS_TYPE = 0x7d;
	byte outBuffer[] = {SYSTEM_STATUS_TYPE, 0, 1, 0};

	outBuffer [3] = (byte)statusFlag;
	if (R.DCR.outToRC == null) return true;	// no RC to tell

	try
		{
		R.DCR.outToRC.write(outBuffer);
		R.DCR.outToRC.flush();
		}
	catch (IOException e)
		{
		printToLog("*** IOException in autoUpload:" + e);
		return true;
		}
	return false;
	}





//--------------------------------------------------------------------------------------------
static void printError(String msg)
	{
	printToLog(msg);
	System.err.println(msg);
	}

//--------------------------------------------------------------------------------------------
static void printToLog(String msg)
	{
	// When printTrace is off nothing is logged, and printError reaches only stderr.
	if (!printTrace) return;
	System.out.println(msg);
	if (printLog != null) printLog.flush();
	}

//-------------------------------------------------------------------------------------------
static byte latestTimestamp [] = {0, 0, 0, 0};
static boolean appendedToFile = false;
	
static void copyAppDataZipFile()
	{
	int segmentCounter = 0;
	
	// getFileName sets this when the recording reuses an existing file, and then the archive is
	// not copied.
	if (appendedToFile)
		return;
		
	// An empty appDataDirectory means no archive is added.
	if (appDataDirectory.length() == 0) 
		return;	// no archive to add to recording
	
	try
		{
		// The result is discarded. The call only checks that the recordings path resolves.
		new File(recordingsDirectory).getCanonicalPath();
		}
	catch (IOException e)
		{
		printError("*** MISTC REC can't get path to recordings file");
		return;
		}
		
	String appDataZipFile = appDataDirectory + slash + moodleFileName + ".zip";

	File fileToInclude = new File(appDataZipFile);
	if (!fileToInclude.exists())
		{
		printToLog("MISTC REC did not find appDataZipFile to include in recording:" + appDataZipFile + "|");
		return;
		}
	else
		printToLog("MISTC REC adding to recording appDataZipFile:" + appDataZipFile);
		
	long bytesData = fileToInclude.length();
	long totalBytesData = 0;
	FileInputStream appDataFile = null;
	try {appDataFile = new FileInputStream(fileToInclude);} catch (FileNotFoundException e){}
	
	// constants for fastest conversion between ints and 2-byte bytes
	byte dataLength[] = new byte[2];
	// The length field counts every byte after byte 8: the 2-byte segment counter plus the
	// payload. A full segment gives 1250 + 2 = 1252, and the 38-byte header record gives 38 - 9 =
	// 29.
	dataLength[0] = REC.shortToByte1(DOWNLOAD_MESSAGE_SIZE + 2);
	dataLength[1] = REC.shortToByte2(DOWNLOAD_MESSAGE_SIZE + 2);
	byte recordType[] = new byte[2];
	recordType[0] = 0;
	recordType[1] = 124;	// application download message
	
	// prefill header for repeated use
	byte messageBuffer[]  = new byte [DOWNLOAD_MESSAGE_SIZE + 11];	
	System.arraycopy(latestTimestamp, 0, messageBuffer, 0, 4);
	System.arraycopy(dataLength, 0, messageBuffer, 4, 2);
	System.arraycopy(recordType, 0, messageBuffer, 6, 2);
	messageBuffer[8] = 0; // from step
	
	try {
		// recording file header: timestamp, length, type, flags, name, date, size
		byte zipHeaderRecord [] = new byte [38];
		System.arraycopy(latestTimestamp, 0, zipHeaderRecord, 0, 4);
		zipHeaderRecord[4] = REC.shortToByte1(29);
		zipHeaderRecord[5] = REC.shortToByte2(29);
		zipHeaderRecord[6] = 0;
		zipHeaderRecord[7] = 123;	// recording file header
		zipHeaderRecord[8] = 0;
		zipHeaderRecord[9] = 0;	// 0 marks start, 1 marks end
		zipHeaderRecord[10] = 0;
		
		String appZipFileName = moodleFileName + ".zip";
		while (appZipFileName.length() < 19) appZipFileName = appZipFileName + ' ';
		System.arraycopy(appZipFileName.getBytes(), 0, zipHeaderRecord, 11, 19);
		
		// lastModified is in milliseconds, so the value is divided by 1000 to get seconds.
		long unixFileDate = fileToInclude.lastModified() / 1000; // java in milliseconds
		System.arraycopy(REC.intToBytes(unixFileDate), 0, zipHeaderRecord, 30, 4);
		System.arraycopy(REC.intToBytes(bytesData), 0, zipHeaderRecord, 34, 4);
		
		R.outFile.write(zipHeaderRecord, 0, 38);
		printToLog("REC recording file:" + appZipFileName 
			+ " size:" + bytesData
			+ " modTime:" + unixFileDate);

		// A 3000-byte archive gives data messages with counters 0, 1 and 2 and an end marker with
		// counter 3. segmentCounter then reads 4 in the closing log line.
		for (long bytesQueued = 0; bytesQueued < bytesData; bytesQueued += DOWNLOAD_MESSAGE_SIZE)
			{
			// set current message length - number remaining or max permitted
			long bytesToRead = bytesData - totalBytesData;
			if (bytesToRead > DOWNLOAD_MESSAGE_SIZE) 
				bytesToRead = DOWNLOAD_MESSAGE_SIZE;
			else
				{
				messageBuffer[4] = REC.shortToByte1((int)bytesToRead + 2);
				messageBuffer[5] = REC.shortToByte2((int)bytesToRead + 2);
				}
			messageBuffer[9] = REC.shortToByte1((short)segmentCounter);
			messageBuffer [10] = REC.shortToByte2((short)segmentCounter++);
			
			long bytesReadThisSegment = appDataFile.read(messageBuffer, 11, (int)bytesToRead);
			if (bytesReadThisSegment < 0) // file has been modified since opened
				{
				printToLog("MISTC REC encountered endfile reading appDataZipfile:" + appDataZipFile);
				appDataFile.close();
				break; 
				}
				
			totalBytesData += bytesReadThisSegment;
			R.outFile.write(messageBuffer, 0, (int)bytesToRead + 11);	// message header, count, & payload
			}
		
		byte zipExitBuffer [] = new byte[11];	// size of header
		System.arraycopy(latestTimestamp, 0, zipExitBuffer, 0, 4);
		zipExitBuffer[4] = REC.shortToByte1(2);
		zipExitBuffer[5] = REC.shortToByte2(2);
		zipExitBuffer[6] = 0; // from step
		zipExitBuffer[7] = 124; // application download message
		zipExitBuffer[8] = 0;
		zipExitBuffer[9] = REC.shortToByte1((short)segmentCounter);
		zipExitBuffer[10] = REC.shortToByte2((short)segmentCounter++);
		R.outFile.write(zipExitBuffer, 0, 11);	// done -- signal with null payload
		
		// The same header record is written again with the end flag set. The name, date and size
		// stay unchanged.
		zipHeaderRecord[9] = 1; // end of object
		zipHeaderRecord[10] = 0;
		R.outFile.write(zipHeaderRecord, 0, 38); // note file size doesn't change

		appDataFile.close();
		
		printToLog("MISTC REC added appDataFileFile " + moodleFileName
			+ " to recording " + recordFileName
			+ " in " + segmentCounter + " segments total bytes " + totalBytesData);
		return;
		} 
	catch (IOException e)
		{
		printToLog("\nMISTC REC IOException copying application download zipfile " +
			appDataZipFile + " to recording:" + e);
		}
	}
//------------------------------------------------------------------------------------
void getDateTime()
	{
	GregorianCalendar calendar = new GregorianCalendar();
	int thisYear = calendar.get(Calendar.YEAR) % 100;
	int thisMonth = calendar.get(Calendar.MONTH) + 1;
	int thisDay = calendar.get(Calendar.DATE);
	int thisHour = calendar.get(Calendar.HOUR_OF_DAY);
	int thisMinute = calendar.get(Calendar.MINUTE);
	
	// Each field is zero-padded to two digits, so 9:05 gives "-0905".
	String sYear = thisYear + ""; if (thisYear < 10) sYear = "0" + sYear;
	String sMonth = thisMonth + ""; if (thisMonth < 10) sMonth = "0" + sMonth;
	String sDay = thisDay + ""; if (thisDay < 10) sDay = "0" + sDay;
	String sHour = thisHour + ""; if (thisHour < 10) sHour = "0" + sHour;
	String sMinute = thisMinute + ""; if (thisMinute < 10) sMinute = "0" + sMinute;
	
	thisDate = "-" + sYear + "." + sMonth + "." + sDay;
	thisTime = "-" + sHour + sMinute;
	}

//------------------------------------------------------------------------------
// conversion between 4-byte array and integer data types
//------------------------------------------------------------------------------
public long bytesToInt(byte value[])
	{
	long upper = 256 * 256 * 256 * (value [0] >=0 ? value[0] : 0xff - ~value[0]);
	long mid_upper = 256 * 256 * (value [1] >=0 ? value[1] : 0xff - ~value[1]);
	long mid_lower = 256 * (value [2] >=0 ? value[2] : 0xff - ~value[2]);
	long lower = (value [3] >=0 ? value[3] : 0xff - ~value[3]);
	return upper + mid_upper + mid_lower + lower; // *** negative values are possible
	}

//------------------------------------------------------------------------------
public static String makeFileName(String shortName)
	{
	int max_length = 12;
	String reduced = shortName.replace(' ', '_');
	reduced = reduced.replace("/", ".");
	reduced = reduced.replace("\\", ".");
	
	if (reduced.length() > max_length)
		{
		reduced = reduced.substring(0, max_length);
		if (reduced.endsWith("-")) reduced = reduced.substring(0, max_length - 1);
		if (reduced.endsWith("-")) reduced = reduced.substring(0, max_length - 2);
		}
	return reduced;
	}

//------------------------------------------------------------------------------
public static byte[] intToBytes (long i)
	{
	byte newValue [] = new byte[4];
	
	newValue [0] = (byte)(i / (256 * 256 * 256));
	newValue [1] = (byte)((i = (i - newValue[0] * 256 * 256 * 256)) / (256 * 256));
	newValue [2] = (byte)((i = (i - newValue[1] * 256 * 256)) / 256);
	newValue [3] = (byte)((i = (i - newValue[2] * 256)));
	return (newValue);
	}
	
//--------------------------------------------------------------------
// Methods to convert short to two bytes
//--------------------------------------------------------------------
// following two utilities added for more intuitive programming as well as repair
//   to problems with signed byte representations
public static int bytesToShort(byte _byte1, byte _byte2)
{
	int byte1 = _byte1;
	int byte2 = _byte2;

	if (byte1 < 0) byte1 = (127 - byte1);
	if (byte2 < 0) byte2 = (127 - byte2);
	return (byte1 * 256) + byte2;
}

// here for inverse function as clarity
public static byte shortToByte1(int aShortInteger)
{
	byte byte1;
	int intermediate = (aShortInteger >> 8);	// aShortInteger must be positive!

	if (intermediate <= 127) // signed byte
		byte1 = (byte)intermediate;
	else
		byte1 = (byte)(127 - intermediate);

	return byte1;
}

/**
 * Bytes are encoded in a signed scheme that bytesToShort reverses, not in two's complement. For
 * 1250: 1250 >> 8 = 4, remainder 226 > 127 is stored as 127 - 226 = -99, and bytesToShort maps -99
 * back to 127 + 99 = 226, giving 4 * 256 + 226 = 1250. Values must be non-negative.
 */
public static byte shortToByte2(int aShortInteger)
{
	byte byte1, byte2;
	
	int intermediate = (aShortInteger >> 8);
	if (intermediate <= 127) // signed byte
		byte1 = (byte)intermediate;
	else
		byte1 = (byte)(127 - intermediate);

	int intermediate2 = (aShortInteger - (intermediate * 256));	// only want second byte
	if (intermediate2 <= 127) // signed byte
		byte2 = (byte)intermediate2;
	else
		byte2 = (byte)(127 - intermediate2);
	
	return byte2;
}

// for control of recording session
boolean fileNamePending = false;
boolean recorderPaused = false;

public boolean processControlCommand(int controlCode, BufferedOutputStream outToRC)
	{
	byte messageNumberBytes[] = new byte[2];
	byte returnHeader[] = new byte[5]; // hdr (0x53)
	byte returnMessage[] = new byte[15]; // command (0x4b)
	byte returnBuffer[] = new byte[20]; // 15 + 5
	
	int suffixValue = 0;
	int returnCode = controlCode; // return original by default
	
	switch (controlCode)
		{
		case 0: // stop recording and upload
			{
			// Interrupting the lookup thread ends its wait in getFileName without choosing a name.
			if (fileNamePending)
				{
				getRecordingFileName.interrupt();
				}
			// flags reset when Go clicked
			recorderPaused = false;	
				
			if (R.getRecordingFlag())
				R.setRecordingFlag(false);	// don't reset; always close file
				
			if (recordFileName.length() > 0)
				runAutoUpload("");
			else
				warnTLMC(0);	 // upload not started, so manually clear "recording"
			break;
			}

		case 2: // start recording; includes resume after pause at this level
			{
			// Start and pause are ignored while a file name lookup is still running.
			if (fileNamePending)
				break;
				
			uploadHasBeenOffered = false;
			userDeclinedUpload = false; // must be cleared when recording "Go"
			userApprovedUpload = false;
			
			if (R.getRecordingFlag()) // already recording: should not happen
				break;

			// A resume after a pause keeps the current file name. Only a fresh start looks up a
			// new one.
			if (!recorderPaused)
				{
				getRecordingFileName = new GetRecordingFileName();
				getRecordingFileName.start();
				}
				
			recorderPaused = false;
				
			recordHasBeenClicked = true;
			R.setRecordingFlag(true);
			R.setFirstMessage();
			break;
			}
			
		case 3: // pause recording
			{
			if (fileNamePending)
				break;
				
			recorderPaused = true;
			
			if (R.getRecordingFlag())
				R.setRecordingFlag(false);
				
			else
				returnCode = 0; // already paused: disarm upload button
			break;
			}
			
		case 8: // close output file
			{
			
			try
				{
				printToLog("MISTC REC received exception message from record control");
					
					if (R.isFileOpen())
						{
						R.outFile.close();
						}
				}
			catch (Exception e)
				{
				printToLog("MISTC REC exception closing file in process_control_command:" + 
					e.getMessage());
				}
				
			// Returns true when no reply is sent (cases 8 and 9) or when the reply cannot be
			// written. Returns false after a sent reply, for case 13 and for unknown codes.
			return true;	// skip reply
			}
		
		case 9: // shutdown
			{
			receivedShutdownCommand = true;	// suppress shutdown hook
			return true;
			}
			
		case 13: // end recording
			{
			return false;
			}
			
		case 15: // append to existing file
			{
			recordFileName = new String(appendToFileName);
			break;
			}
		case 16: // use automatically generated name
			{
			// new file name = master name + timestamp
			getDateTime();
			recordFileName = moodleFileName + thisDate + thisTime + ".nwr";
			break;
			}
			
		case 17: // user approves upload
			{
			userApprovedUpload = true;
			// break inside synchronized leaves the switch, so a reply is still sent after the
			// notify.
			synchronized (autoUploadThread)
				{
				autoUploadThread.notify();
				break;
				}
			}
		case 18: // user declines upload
			{
			userDeclinedUpload = true;
			synchronized (autoUploadThread)
				{
				autoUploadThread.notify();
				break;
				}
			}
		case 120: 	// server approves upload
			{
			serverHasApprovedUpload = true;
			synchronized (autoUploadThread)
				{
				autoUploadThread.notify();
				break;
				}
			}
			
		default:
			{
			String trace_string = "indirect mode";
			if( REC.controlMode == 1)
				trace_string = "direct mode";
			printToLog("MISTC REC received invalid control code:" + controlCode + " in " + trace_string);
			return false;
			}
		}

	messageNumberBytes = intToBytes(R.getNextMessageNumber()); // increments as a side-effect
	returnMessage [0] = 0x4b;	// TLMC command
	returnMessage [1] = (byte)returnCode;	
	System.arraycopy(messageNumberBytes, 0, returnMessage, 2, 4);

	returnHeader [0] = 0x53;	// TLMC status
	returnHeader [1] = 0;
	returnHeader [2] = 21;
	returnHeader [3] = 0;
	returnHeader [4] = 0;
	System.arraycopy(returnHeader, 0, returnBuffer, 0, 5);
	System.arraycopy(returnMessage, 0, returnBuffer, 5, 15);

	try
		{
		// Indirect mode prefixes the 15-byte message with the 5-byte status header, 20 bytes in
		// all. Direct mode sends the 15 bytes alone.
		if (controlMode == 0)	// indirect
			{
			outToRC.write(returnBuffer);
			outToRC.flush();
			}
		else	// direct
			{
			outToRC.write(returnMessage);
			outToRC.flush();
			}
		}
	catch (Exception e)
		{
		return true;
		}
	
	return false;
	}

void getFileName()		
	{
	// find the latest existing recording of today to offer for appending
	String filteredNames[] = new File(recordingSubDirectory).list();
	getDateTime();	// to define local time/date
	String basename = moodleFileName + thisDate;
	int base_length = basename.length();
	String highName = "0000";
	// find file with moodleName and latest version info
	int i;
	for (i = 0; i < filteredNames.length; i++)
		{
		String thisName = filteredNames[i];
		// A name must be long enough to hold the base name, one separator and the 4-digit time.
		// For "-yy.mm.dd-hhmm" names, the suffix is the hhmm part.
		if (thisName.length() < base_length + 5) continue;	// bad name
		String base = thisName.substring(0, base_length);
		if ( base.equals(basename) )
			{
			String suffix = thisName.substring(base_length + 1, base_length + 5);
			// The suffixes are zero-padded, so comparing them as strings orders them by time. A
			// suffix must be above "0000" to be chosen.
			if (suffix.compareTo(highName) > 0)
				{
				highName = suffix;
				appendToFileName = thisName;
				}
			}
		}
	 
	// request assignment
	if ( !appendToFileName.equals("") && controlMode == 1)	// only RC can answer the offer
		{
		sendAppendMessage(appendToFileName);
	
		// The loop runs 120 times with 250 ms sleeps, which is 30 s, waiting for case 15 or 16 to
		// set recordFileName. An interrupt from case 0 returns with no name chosen.
		i = 120; 	//  wait up to 30 seconds for the answer
		while (recordFileName.equals("") && i-- > 0)
			{
			try
				{
				Thread.sleep(250);
				}
			catch (InterruptedException e) {return;}
			}

		if (recordFileName.equals("")) // last chance exceeded
			{
			sendAppendMessage("");	// cancel request
			getDateTime();
			recordFileName = moodleFileName + thisDate + thisTime + ".nwr";
			}
				
		// This is true only when the control side accepted the offered file through case 15.
		appendedToFile = recordFileName.equals(appendToFileName);
		}
	else // just use original moodle name
		{
		getDateTime();
		recordFileName = moodleFileName + thisDate + thisTime + ".nwr";
		}

	if (printTrace)	
		printToLog("MISTC REC recording filename " + recordFileName);
	}

class GetRecordingFileName extends Thread
{
public void run()
	{
	// The flag is true for the whole lookup so that cases 2 and 3 can ignore commands meanwhile.
	fileNamePending = true;
	getFileName();
	fileNamePending = false;
	}
}

void sendAppendMessage(String file_name)
	{
	byte outBuffer[];
	
	try
		{
		int length = file_name.length();
		outBuffer = new byte[length + 3];
		outBuffer[0] = 0x4e; // 78
		// The length field carries two less than the name's length. An empty name (length field
		// 0) withdraws the request. Any write failure ends the whole process.
		outBuffer [1] = shortToByte1(Math.max(length - 2, 0));
		outBuffer [2] = shortToByte2(Math.max(length - 2, 0));
		if (length > 0)
			System.arraycopy(file_name.getBytes(), 0, outBuffer, 3, length);
		R.DCR.outToRC.write(outBuffer);
		R.DCR.outToRC.flush();
		}
	catch (IOException e)
		{
		printToLog("IOException sending appendname message in MISTC REC:" + e.getMessage()); 
		System.exit(-1);
		}
	}
	
static class lookForLocalHost implements Runnable
{
String testHostAddress = null;

public void run() 
	{
	try {
		testHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {};
	if (testHostAddress != null && REC.localHostAddress == null)
		REC.localHostAddress = testHostAddress;
	}
}
}
