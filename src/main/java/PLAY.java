import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

class PLAY {

	// constants

	protected final static String version = "5.2.3";
	protected final static int MAX_SESSIONS = 20;
	static int numberOfConnectedSessions = 0;
	static String[] connectedHosts; // IP address as String; null if empty slot
	static Player[] currentPlayers; // null if empty slot
	static Thread[] currentPlayThreads; // null if empty slot
	static PlaybackControlThread[] currentControls; // null if empty slot
	static Thread[] currentControlThreads; // null if empty slot
	static Object shutdown = new Object(); // used to hold main until all threads are stopped
	static boolean printTrace = false; // false for no output, true for trace output
	static boolean useSSL = true; // true if encryption should be used
	static boolean noAuthentication = false; // true to connect without authentication
	static boolean done = false; // set when PLAY is shutting down
	static long pauseTimeout = 0; // in milliseconds; if zero, never terminate paused playbacks
	static boolean serverMode;

	static NEWSocket acceptSocket = null;
	protected final static int MAX_MESSAGE_LENGTH = 1455;

	public static String authDirectory = ""; // default directory for .auth files - override with arg[6]
	protected final static String endTag = "end;";
	protected final static String commentTag = "#";
	protected final static String loopbackIPAddress = "127.0.0.1";
	protected final static int stoppedPlayer = 0;
	protected final static int runningPlayer = 1;
	protected final static int pausedPlayer = 2;
	protected final static int terminatePlayer = -1;
	protected static boolean checkPassword = true; // if false, check only username
	protected static byte[] directShutdownMessage = new byte[15];
	protected static byte[] indirectShutdownMessage = new byte[20];

	// threads that run outside of any objects
	static Thread runControlSocketThread = null;
	static Thread runDataSocketThread = null;
	static Thread newPlayControlThread = null;
	static Thread runLook = null;

	static boolean receivedShutdownCommand = false;

	static Boolean receivedDownloadAck = false;
	static short ackSN = -1;

	static PLAYAlertMessage playAlertMessage;
	static PopupStart popupStart; // may be unused while PLAY server runs
	static boolean popupActive = false;

	static boolean loopPlayback = false; // default set false

	/*
	 * static inner thread lookForLocalHost;
	 * 
	 * 
	 * This thread obtains the local host address; main waits for it only briefly
	 * and falls back to the loopback address if it has not been found
	 */

	static class lookForLocalHost implements Runnable {
		String testHostIPAddress = null;

		@Override
		public void run() {
			try {
				testHostIPAddress = java.net.InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
			}
			;
			if (testHostIPAddress != null && PLAY.localHostIPAddress == null) {
				PLAY.localHostIPAddress = testHostIPAddress;
			}
		} // run
	} // lookForLocalHost

	// static class variables

	static PrintStream printLog = null; // file that receives System.out messages
	static String strTLMCIPAddress; // IP address of this server
	static String strTLMPCIPAddress;
	static String localHostIPAddress = null;
	static String loopbackHostIPAddress;
	static String playbackDirectory; // root directory for course directories
	static String appDataDirectory; // path to MISTCDATA/APPDATA for appDataZipfiles
	static int dataPort = 0; // control port is dataPort + 1
	public static boolean noDatabase; // == false if MySQL database is available
	static boolean inputIsFileNotDirectory;
	static String inputFileName;

	static String osName = System.getProperty("os.name");
	static boolean platformIsWindows = osName.substring(0, 5).compareToIgnoreCase("Windo") == 0;
	static boolean platformIsLinux = osName.substring(0, 5).compareToIgnoreCase("Linux") == 0;
	static boolean platformIsMacOSX = osName.substring(0, 5).compareToIgnoreCase("Mac O") == 0;
	static char slash = platformIsWindows ? '\\' : '/';

	/**
	 * main method for Application
	 */
	public static void main(String[] args) {
		// Arguments are read by zero-based index, one less than the 1-based numbers in the usage
		// text. Trace and log file are read first so the startup messages below are already gated
		// and redirected.
		if (args.length > 9) {
			printTrace = args[9].equals("1");
		}
		if (args.length > 11) {
			try {
				// Opens in append mode; if the file can't be opened, output stays on the console.
				printLog = new PrintStream(new FileOutputStream(args[11], true));
				System.setOut(printLog);
			} catch (FileNotFoundException e) {
			}
		}
		if (printTrace) {
			printToLog("MISTC PLAY server version " + version + " started at:" + dateTime());
		}
		if (args.length > 10) {
			loopPlayback = args[10].equals("1");
		}
		if (loopPlayback && printTrace) {
			printToLog("MISTC PLAY loop playback option set");
		}
		// Only the first five arguments are required; every later one is tested with args.length
		// before use.
		if (args.length < 5) {
			printToLog("Not enough arguments invoking MISTC PLAY, should be:");
			printToLog("1. MISTC host IP address (1 for server mode,  0 for localhost)");
			printToLog("2. Play Control (PC) host IP address (1 for server mode, 0 for localhost)");
			printToLog("3. TCP data port number (control port is one greater)");
			printToLog("4. Recordings directory (for single play, holds file;");
			printToLog("   for server, holds course directories with files");
			printToLog("5. 5th parameter: 0 or 1 to use/not use privacy tunnel");
			printToLog("6. path to MISTCDATA/APPDATA for appDataZipfiles");
			printToLog("parameters 7, 8, 9 are for server only:");
			printToLog("7. authentication files directory, zero for no authentication");
			printToLog("8. (optional) value of playback pause timeout in seconds (0 for none)");
			printToLog("9. (optional) 1 if no password is required, 0 otherwise");
			printToLog("10. (optional) 1 to print execution trace, 0 otherwise");
			printToLog("11. (optional) 1 to loop playback after starting");
			printToLog("12. (optional) path-name of file for System.out log");
			return;
		}
		// The five tables are parallel, indexed by the slot number from addToHostTable; a null
		// entry marks a free slot.
		connectedHosts = new String[MAX_SESSIONS];
		currentPlayers = new Player[MAX_SESSIONS];
		currentPlayThreads = new Thread[MAX_SESSIONS];
		currentControls = new PlaybackControlThread[MAX_SESSIONS];
		currentControlThreads = new Thread[MAX_SESSIONS];
		for (int i = 0; i < MAX_SESSIONS; i++) {
			connectedHosts[i] = null;
			currentPlayers[i] = null;
			currentPlayThreads[i] = null;
			currentControls[i] = null;
			currentControlThreads[i] = null;
		}
		strTLMCIPAddress = new String(args[0]);
		strTLMPCIPAddress = new String(args[1]);
		// Server mode needs both address arguments to be exactly "1"; any other values mean
		// single-user mode.
		serverMode = args[0].equals("1") && args[1].equals("1");
		if (serverMode) {
			printToLog("MISTC PLAY running in server mode (multiple users)");
		}
		try {
			loopbackHostIPAddress = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }).getHostAddress();
		} catch (UnknownHostException e) {
			printError("MISTC PLAY unable to get Internet loopback address");
			return;
		}
		// The lookup runs on its own thread because getLocalHost can block. Main waits one second,
		// then falls back to loopback. The thread writes only while localHostIPAddress is still
		// null, so a late answer never replaces the fallback.
		lookForLocalHost host = new lookForLocalHost();
		runLook = new Thread(host);
		runLook.start();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			return;
		}
		;
		if (localHostIPAddress == null) {
			localHostIPAddress = loopbackHostIPAddress;
		}

		try {
			// A non-numeric port or timeout ends startup here.
			dataPort = (new Integer(args[2])).intValue();
			if (args.length > 7) {
				// Argument 8 is in seconds. For example, 600 becomes 600000 ms, the same as the
				// server default. Zero means paused playbacks are never ended.
				pauseTimeout = 1000 * (new Integer(args[7])).intValue();
			} else if (serverMode) {
				pauseTimeout = 600000; // default 10 minutes
			}
		} catch (NumberFormatException e) {
			printToLog("invalid numeric value in MISTC PLAY parameter");
			return;
		}
		if (args.length > 3) {
			playbackDirectory = args[3];
			// new file support:
			File file = new File(playbackDirectory);
			// A path that names an existing file selects one-time single-file play, and its parent
			// becomes the playback directory. A bare file name has no parent, so the directory of
			// the class path is used instead.
			inputIsFileNotDirectory = file.exists() && (!file.isDirectory());
			if (inputIsFileNotDirectory) { // single file for one-time use
				inputFileName = new String(playbackDirectory);
				printToLog("MISTC PLAY invoked for file:" + inputFileName);
				playbackDirectory = (new File(inputFileName)).getParent();
				if (playbackDirectory == null) {
					String property = System.getProperty("java.class.path");
					playbackDirectory = (new File(property)).getParent(); // current directory
					if (playbackDirectory == null) {
						printError("*** MISTC PLAY unable to locate playback directory");
						return;
					}
				}
			}
			else if (!file.exists()) { // create a missing playback directory
				new File(playbackDirectory).mkdir();
				printToLog("MISTC PLAY made directory:" + playbackDirectory);
			}
			printToLog("MISTC PLAY using playback directory:" + playbackDirectory);
		} else {
			playbackDirectory = "RECORDINGS";
			printToLog("MISTC PLAY using default playback directory:RECORDINGS " + playbackDirectory);
		}

		if (args.length > 4) {
			useSSL = args[4].equals("1");
		}
		if (printTrace) {
			if (useSSL) {
				printToLog("MISTC PLAY running in privacy mode");
			} else {
				printToLog("MISTC PLAY running in unencrypted mode");
			}
		}

		if (args.length > 5) {
			appDataDirectory = args[5];
		}

		if (args.length > 6) {
			authDirectory = args[6];
		} else { // default
			if (platformIsWindows) {
				authDirectory = "C:/PROGRA~1/MISTC/AUTH";
			} else {
				authDirectory = "/usr/local/MISTC-SERVER/AUTH";
			}
			if (serverMode && printTrace) {
				printToLog("MISTC PLAY using default .auth file directory " + authDirectory);
			}
		}

		// The authentication argument "0" turns off authentication altogether.
		noAuthentication = authDirectory.equals("0");

		directShutdownMessage[0] = 0x4e;
		directShutdownMessage[1] = 1;
		for (int i = 2; i < 15; i++) {
			directShutdownMessage[i] = 0; // don't care for shutdown message
		}

		// The indirect form is a 5-byte header followed by the complete 15-byte direct message.
		// Byte 2 holds that payload length, so 5 + 15 fills all 20 bytes.
		indirectShutdownMessage[0] = 0x53;
		indirectShutdownMessage[1] = 0; // no SN
		indirectShutdownMessage[2] = 15; // length of payload
		indirectShutdownMessage[3] = 0;
		indirectShutdownMessage[4] = 0;
		System.arraycopy(directShutdownMessage, 0, indirectShutdownMessage, 5, 15);

		// require new database format; if we cannot connect, retry three times with 20 second timeout
		noDatabase = !(new File("MISTCPLAY.dbkey")).exists();
		if (serverMode) {
			if (noDatabase) { // required new format
			} else {
				int i;
				// Each of the three attempts sleeps 20 s first, so startup can take up to 60 s
				// before giving up. A successful connection is closed at once; it only proves the
				// database can be reached.
				forloop: for (i = 0; i < 3; i++) { // retry points
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
						return;
					}
					try {
						BufferedReader reader = new BufferedReader(new FileReader("MISTCPLAY.dbkey"));
						String login = reader.readLine(); // returns null if file is empty
						reader.close();
						// The key file's first line is "user/password", split at the first slash,
						// so "ab/c/d" gives user "ab" and password "c/d". In server mode the
						// authentication argument doubles as the database name.
						int indexSLASH = login.indexOf("/");
						String dbPassword = login.substring(indexSLASH + 1);
						String dbUsername = login.substring(0, indexSLASH);
						String connectURL = "jdbc:mysql://localhost/" + authDirectory + "?user=" + dbUsername;
						Class.forName("com.mysql.jdbc.Driver");
						Connection dbConnection = DriverManager.getConnection(connectURL, dbUsername, dbPassword);
						noDatabase = false;
						printToLog("MISTC PLAY using database " + authDirectory);
						dbConnection.close();
						break forloop;
					} catch (ClassNotFoundException e) {
						printError("*** MISTC PLAY database class not found exception:" + e);
					} catch (SQLException e) {
						printError("*** MISTC PLAY SQL exception:" + e);
					} catch (IOException e) {
						printError("*** MISTC PLAY IO exception:" + e);
					}
				} // forloop
				// Only the break leaves i below 3, so i == 3 means every attempt failed.
				if (i >= 3) {
					noDatabase = true; // give up trying, run without database access
				}
			} // optimistic else
			if (noDatabase) {
				if (!noAuthentication) {
					printToLog(dateTime() + " MISTC PLAY unable to open MySQL database " + authDirectory
							+ " - assuming .auth file format");
					// Without the database, .auth files are required, and a missing directory
					// stops startup.
					if (!new File(authDirectory).isDirectory()) {
						printError("*** MISTC PLAY unable to locate authentication directory " + authDirectory);
						return;
					}
				}
			}
		} // if(serverMode)

		if (serverMode && args.length > 8) {
			checkPassword = !args[8].equals("1");
		}
		if (!checkPassword && serverMode) {
			printToLog("MISTC PLAY Authenticating on username (and optional IP address) not on password");
		}

		// shutdown management:
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					receivedShutdownCommand = true;
					printToLog("MISTC PLAY shutdownhook");
					PLAY.close();
				} catch (Exception e) {
				} // PLAY may have already shut down
			} // run shutdownhook thread
		}); // addShutdownHook

		if (!serverMode) {
			popupStart = new PopupStart();
		}

		try {
			if (serverMode) {
				acceptSocket = new NEWSocket(PLAY.dataPort, 10, useSSL);
			} else {
				acceptSocket = new NEWSocket(PLAY.dataPort, 1, useSSL);
			}
			if (!serverMode) {
				NEWSocket.setSoTimeout(15000);
			}
		} catch (Exception e) {
			printError("*** MISTC PLAY unable to open server data socket - exiting");
			return;
		}

		// main thread: at this point, open dataPort and wait for connection attempt PLAYServer
		ControlSocketThread thread = new ControlSocketThread();
		runControlSocketThread = new Thread(thread);
		runControlSocketThread.start();

		DataSocketThread thread1 = new DataSocketThread();
		runDataSocketThread = new Thread(thread1);
		runDataSocketThread.start();

		// Main parks here until close() calls notify on the same monitor.
		synchronized (shutdown) { // PLAY shuts down or throws exception and the shutdownHook is called
			try {
				shutdown.wait(); // thread waits here forever in the normal case
			} catch (InterruptedException e) {
				printToLog("MISTC PLAY shutdown wait interrupted");
			}
		}
	} // main

	/**
	 * static method for error messages; includes logging and printing
	 * 
	 */

	static void printError(String string) {
		printToLog(string);
		System.err.println(string);
	} // printError

	/**
	 * static method for messages that are logged or output to console log:
	 * 
	 * messages are output only if printTrace is set
	 * 
	 */

	static void printToLog(String string) {
		if (printTrace) {
			System.out.println(string);
			if (printLog != null) {
				printLog.flush();
			}
		}
	} // printToLog

	/**
	 * PLAY static shutdown method: close socket and interrupt threads (gently)
	 * 
	 */

	public static void close() {
		// The done flag is set before any sockets are closed or threads joined, so a second caller
		// returns without touching them.
		if (done) { // only one invocation of this method is processed
			return;
		}
		done = true;
		if (acceptSocket != null) {
			try {
				// close both sockets (only one may be open)
				NEWSocket.closeDataSocket();
				NEWSocket.closeControlSocket();
			} catch (IOException e) {
				printToLog("MISTC PLAY IOException closing NewSockets:" + e.getCause());
			}
		}
		done = true;
		// stop playback server activity
		for (int i = 0; i < numberOfConnectedSessions; i++) {
			if (currentPlayers[i] != null)
				currentPlayers[i].setPlayerStatus(terminatePlayer);
			if (currentPlayers[i] != null) { // may have stopped previously
				currentPlayers[i].interruptSubThreads();
				try {
					currentPlayThreads[i].join();
				} catch (InterruptedException e) { /* not surprising in this case */
					if (!receivedShutdownCommand) {
						printToLog("MISTC PLAY had unexpected InterruptedException joining currentPlayThread " + i);
					}
				} ;
			}
			if (currentControlThreads[i] != null) {
				currentControlThreads[i].interrupt(); // we know it is waiting and will exit gracefully
				try {
					currentControlThreads[i].join();
				} catch (InterruptedException e) { /* not surprising in this case */
					if (!receivedShutdownCommand) {
						printToLog("MISTC PLAY had unexpected InterruptedException joining currentControlThread " + i);
					}
				} ;
			}
		}
		// stop outer level threads
		if (newPlayControlThread != null) {
			newPlayControlThread.interrupt();
		}
		if (runControlSocketThread != null) {
			runControlSocketThread.interrupt();
			try {
				runControlSocketThread.join();
			} catch (InterruptedException e) { /* not surprising in this case */
				if (!receivedShutdownCommand) {
					printToLog("MISTC PLAY unexpected InterruptedException joining runControlSocketThread");
				}
			} ;
		}
		if (runDataSocketThread != null) {
			runDataSocketThread.interrupt();
			try {
				runDataSocketThread.join();
			} catch (InterruptedException e) { /* not surprising in this case */
			} ;
		}
		// now PLAY main will return normally after a moment
		synchronized (shutdown) { // force immediate exit from main thread
			printToLog("MISTC PLAY server shutdown at:" + dateTime());
			shutdown.notify();
			printTrace = false;
		}
		if (!receivedShutdownCommand) // not from the shutdown hook or a shutdown code, where the JVM is already exiting
			System.exit(0); // exit in case shutdown thread is hanging
	} // close

	// association management methods

	/**
	 * addToHostTable adds new player host in the first free slot
	 * 
	 * returns the slot index, or -1 if the table is full
	 */

	static int addToHostTable(InetAddress address) {
		// The scan takes the lowest free slot and does not check for duplicates, so one host can
		// hold several slots.
		synchronized (connectedHosts) {
			int i;
			for (i = 0; i < MAX_SESSIONS; i++)
				if (connectedHosts[i] == null)
					break;
			if (i < MAX_SESSIONS) {
				connectedHosts[i] = address.getHostAddress();
			} else {
				return -1;
			}
			return i;
		}
	} // addToHostTable

	/**
	 * lookupHostTableEntry looks up player's host IP address from table, based on
	 * start player command string
	 * 
	 */

	static int lookupHostTableEntry(String host) {
		// The loopback and local addresses are treated as the same host, but only for slot 0; any
		// other address must match its slot text exactly, and the lowest matching slot wins.
		synchronized (connectedHosts) {
			if (connectedHosts[0] == null)
				return -1; // no player 0 in standalone version
			if (host.equals(loopbackHostIPAddress)) {
				if (connectedHosts[0].equals(loopbackHostIPAddress) || connectedHosts[0].equals(localHostIPAddress)) {
					return 0;
				} else {
					return -1;
				}
			}
			if (host.equals(localHostIPAddress)) {
				if (connectedHosts[0].equals(localHostIPAddress) || connectedHosts[0].equals(loopbackHostIPAddress)) {
					return 0;
				} else {
					return -1;
				}
			}

			int i;
			for (i = 0; i < MAX_SESSIONS; i++)
				if (connectedHosts[i] != null && connectedHosts[i].equals(host))
					break;
			if (i < MAX_SESSIONS) {
				return i;
			} else {
				return -1;
			}
		} // synchronized (connectedHosts)
	} // lookupHostTableEntry

	/**
	 * deleteFromHostTable clears the host table slot and its player and control
	 * entries; returns false if the slot was already empty
	 * 
	 */

	static boolean deleteFromHostTable(int index) {
		// Only the host, player and control entries are cleared; the two thread tables keep their
		// references. An index outside 0..MAX_SESSIONS-1 throws.
		synchronized (connectedHosts) {
			if (connectedHosts[index] == null) {
				return false;
			} else {
				connectedHosts[index] = null;
				currentPlayers[index] = null;
				currentControls[index] = null;
				return true;
			}
		} // synchronized (connectedHosts)
	} // deleteFromHostTable

	// utility methods

	// converts the first four bytes of the array, byte 0 first, to an
	// unsigned value
	public long bytesToInt(byte[] bits) {
		return (bits[0] >= 0 ? (int) bits[0] : 256 + bits[0]) * 0x1000000
				+ (bits[1] >= 0 ? (int) bits[1] : 256 + bits[1]) * 0x10000
				+ (bits[2] >= 0 ? (int) bits[2] : 256 + bits[2]) * 0x100
				+ (bits[3] >= 0 ? (int) bits[3] : 256 + bits[3]);
	} // bytesToInt

	public byte[] intToBytes(long intNumber) {
		byte[] byteNumber = new byte[4];
		// unsigned representation:
		byteNumber[0] = (byte) (intNumber / 0x1000000);
		long remainder = intNumber - byteNumber[0] * 0x1000000;
		byteNumber[1] = (byte) (remainder / 0x10000);
		remainder = remainder - byteNumber[1] * 0x10000;
		byteNumber[2] = (byte) (remainder / 0x100);
		byteNumber[3] = (byte) (remainder - byteNumber[2] * 0x100);
		return byteNumber;
	} // intToBytes

	/**
	 * converts signed short in two bytes to positive integer *** the values of the
	 * parameters are not checked ***
	 * 
	 * (significant byte is bits0)
	 */
	public int bytesToShort(byte bits0, byte bits1) {
		int bits0i = bits0;
		if (bits0i < 0)
			bits0i = 127-bits0i;
		int bits1i = bits1;
		if (bits1i < 0)
			bits1i = 127-bits1i;
		return bits0i * 256 + bits1i;
	} // bytesToShort

	// inverse of above: gets high byte
	public byte shortToByte1(int shortNumber) {
		int quotient = shortNumber >> 8;
		byte byte1;
		if (quotient <= 127)
			byte1 = (byte) quotient;
		else
			byte1 = (byte) (127 - quotient);
		return byte1;
	} // shortToByte1

	// inverse of above: gets low byte
	public byte shortToByte2(int shortNumber) {
		int quotient = shortNumber >> 8;
		byte byte1;
		if (quotient <= 127)
			byte1 = (byte) quotient;
		else
			byte1 = (byte) (127 - quotient);
		int remainder = shortNumber - 256 * quotient;
		byte byte2;
		if (remainder <= 127)
			byte2 = (byte) remainder;
		else
			byte2 = (byte) (127 - remainder);
		return byte2;
	} // shortToByte2

	// current date and time from operating system
	public static String dateTime() {
		GregorianCalendar gCalendar = new GregorianCalendar();
		// Calendar.MONTH counts from 0, hence the +1.
		int iYear = gCalendar.get(Calendar.YEAR), iMonth = gCalendar.get(Calendar.MONTH) + 1,
				iDate = gCalendar.get(Calendar.DATE), iHour = gCalendar.get(Calendar.HOUR_OF_DAY),
				iMinute = gCalendar.get(Calendar.MINUTE), iSecond = gCalendar.get(Calendar.SECOND);
		// insert leading zeroes:
		String format_month = (new Integer(iMonth)).toString();
		if (iMonth < 10) {
			format_month = "0" + format_month;
		}
		String format_date = (new Integer(iDate)).toString();
		if (iDate < 10) {
			format_date = "0" + format_date;
		}
		String format_hour = (new Integer(iHour)).toString();
		if (iHour < 10) {
			format_hour = "0" + format_hour;
		}
		String format_minute = (new Integer(iMinute)).toString();
		if (iMinute < 10) {
			format_minute = "0" + format_minute;
		}
		String format_second = (new Integer(iSecond)).toString();
		if (iSecond < 10) {
			format_second = "0" + format_second;
		}
		// Result format is yyyy.MM.dd/HH:mm:ss on a 24-hour clock, each field zero-padded to two
		// digits.
		String psdate = iYear + "." + format_month + "." + format_date + "/" + format_hour + ":" + format_minute + ":"
				+ format_second;
		return psdate;
	} // dateTime

	/* shows an exception message in a popup window (single-user mode only) */
	void popup(String exceptionMessage) {
		if (popupActive)
			return;
		// The flag is set before the server-mode check, so after the first call this method
		// returns at once unless popupActive is cleared elsewhere. In single-user mode the caller
		// is blocked for 10 s while the window is shown.
		popupActive = true;
		if (serverMode) {
			return; // *** ignore popup in server version
		}
		playAlertMessage.makeWindow(400, 400, 400, 100, "Exception:", exceptionMessage);
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
		;
		playAlertMessage.disposeWindow();
	} // popup

} // class PLAY
