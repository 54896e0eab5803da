/*
 * Builds and runs a floor-control panel for a shared session. The panel has a grid of participant
 * buttons, floor and controller buttons, text inputs, and optional URL and application-launch
 * controls, and it exchanges framed byte messages with a server over TCP, or through an IRMP
 * object when the server address is multicast. The constructor parses the command line into mostly
 * static settings and starts NEWFCClient. Its run method builds the widgets, starts
 * ProcessMessages, connects, logs in through setupPanel, hands the panels to the OuterFrame and
 * then prepares application launching. Every outgoing message goes through sendToTLM. Incoming
 * frames are unpacked by receiveFromTLM into receiveCode, receiveBuffer, receiveIndex and
 * receiveLength, which getByteFromTLM and getBytesFromTLM then consume strictly in order.
 */
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Acts as its own listener for the registered buttons and fields, the URL dropdown, mouse events
 * on grid buttons and window closing. Most floor actions check that currentFloorholder equals
 * thisUsername before sending anything.
 */
public class FCPanels extends JPanel
       implements ActionListener, WindowListener, ItemListener, MouseListener {

    static final String version = "5.2.1";

    static String sessionVariable;
    
    /**
     * Bit mask taken from args[5] and tested with twoPower. Bits 0 to 7 drive the layout flags set
     * at the start of NEWFCClient.run, bit 8 shows Breakout, bit 9 shows Download Server Recording
     * and bit 10 sets postAttention.
     */
    static int guiFeatures = 0;

    /**
     * Capacity of the guiObjects and guiActions tables; each button or field registered through
     * addEventObject takes one slot.
     */
    int guiObjectsCount = 20;

    int numberOfUrls;
    /**
     * One-based key into urlTable, whose keys run from 1 to numberOfUrls; 0 means no URL has been
     * chosen yet.
     */
    int urlNumber = 0;
    /**
     * Holds args[9]; when the application launcher is on and the URL file is off, NEWFCClient.run
     * moves this path into appDataDirectory and sets this to null.
     */
    static String urlListFileName = null;
    File urlFile = null;
    BufferedReader urlFileReader = null;
    Hashtable urlTable = new Hashtable();
    boolean done = false;
    /**
     * Index of the grid button the mouse is over, or -1; mouseEntered ignores a repeat entry for
     * the same index.
     */
    int currentMouseButton = -1;
    static boolean mouseButtonPersist = false;
    static boolean mouseButtonRequest = false;
    /**
     * True when the server address is a multicast group; it selects the IRMP path in
     * connectToServer, sendToTLM and receiveFromTLM instead of the TCP socket.
     */
    static boolean usingMulticast = false;
    /**
     * Read when enabling Launch App and by action 12 to choose between releasing and requesting
     * the floor.
     */
    static boolean thisClientHasTheFloor = false;
    boolean noCourseID = false;
    boolean noControllerMessage = false;
    boolean noAllMessage = false;
    boolean noUrlFile = false;
    boolean noUrlField = false;
    boolean noLoginPanel = false;
    boolean recordedNotLive = false;
    FCPanels fcPanels;
    FCAlertMessage fcAlert = null;
    FCDownloadMessage fcDownload = null;
    FCDisconnectMessage fcDisconnect = null;
    boolean printTrace = false;

    boolean postAttention = false;
    FCStatusFrame fcStatusFrame = null;
    FCStatusFrame fcStatusFrame2 = null;
    String alertMessage = "ATTENTION!";

    static boolean appLauncher = false;
    /**
     * Parallel arrays filled by parseAppTable: row k maps extension appExtensions[k] to this
     * platform's program path appLocations[k], or to "" when none is usable; appTableLength counts
     * the filled rows.
     */
    static String[] appExtensions;
    static String[] appLocations;
    static final int appTableSize = 100;
    boolean appTableHasBeenParsed = false;
    static String appLocationsFilename = "APPLOCS.txt";
    static String appDataDirectory = "";
    static int appTableLength = 0;
    /**
     * Flags and codes for the zip and upload handshake in NEWFCClient.run, which clears the
     * response flags around each request and then polls them while another thread supplies the
     * answers.
     */
    static boolean unzipWasRefused = false;
    static String zipPath = "";
    static boolean uploadZipFile = false;
    static boolean uploadZipFileResponse = false;
    static boolean appDataSourceIsThisClient = false;
    static int appZipResponse = 0;
    static boolean appZipHasResponded = false;

    public static OuterFrame outerFrame;

    public JPanel namesGridPanel = null;
    public JPanel textInputsPanel = null;
    public TextArea receiveText;
    public TextField enterUsername;
    public TextField enterPassword;
    public TextField enterCourseID;

    public TextField sendUrl;

    public JPanel fcButtonsPanel = null;
    /**
     * With one button per row, numberOfGridRows equals numberOfGridButtons in loginToServer.
     */
    public int GRID_BUTTONS_PER_ROW = 1;
    Label newFCLabel = new Label("MIST/C Floor Control", Label.CENTER);
    static Insets zeroInsets = new Insets(0,0,0,0);
    static Insets oneInsets = new Insets(1,1,1,1);
    /**
     * A negative top inset pulls the second line of a two-line label up against the first when
     * spacing is not tight.
     */
    static Insets tightInsets = new Insets(-1,0,0,0);
    static Insets overlapInsets = new Insets(0,0,-2,0);

    static Insets buttonInsets = new Insets(1,1,4,1);
    static EmptyBorder buttonBorder = new EmptyBorder(2,1,2,1);
    static LineBorder gridBorder = new LineBorder(Color.BLACK);

    int windowWidth = 275;
    int windowHeight = 700;
    int windowX = 0;
    int windowY = 0;

    /**
     * Parallel tables: guiObjects[k] is a registered component and guiActions[k] the action number
     * that actionPerformed switches on for it.
     */
    Object[] guiObjects = new Object[guiObjectsCount];
    int[] guiActions = new int[guiObjectsCount];
    int numberOfActiveGUIObjects = 0;

    int sendTextWidth = 27;
    int numberOfReceiveRows = 12;
    int receiveTextWidth = 34;

    static int numberOfGridRows = 10;

    int numberOfGridButtons = 20;


    /**
     * gridUsernames, gridFullnames and receivedFullnames share indexes with gridButtons; only the
     * first numberOfClientsInSession entries hold users.
     */
    Object[] gridButtons;
    final int gridButtonHeight = 15;
    static String[] receivedFullnames;
    static String[] gridUsernames;
    static String[] gridFullnames;
    /**
     * Eight characters, matching the 8-byte username fields of the protocol; it stands for nobody
     * in the floorholder and controller fields.
     */
    String nobodyUsername = "********";
    String nobodyFullname = "no controller logged in";
    /**
     * Eight characters; Grant Next sends it with code 6, and loginToServer refuses it as a login
     * name.
     */
    String noFloorHolderName = "--------";

    TextField systemMessages;
    TextField sendToAll;
    TextField sendToController;

    JPanel spacer1;
    JPanel spacer2;
    JPanel filler;

    JButton requestFloor;
    JButton voting;
    JButton breakout;
    JButton grantNext;
    JButton aboutFC;
    JButton downloadRecording;
    static boolean showBreakoutButton = false;
    static boolean showDownloadRecordingButton = false;

    JButton changeFloorRules;
    JButton urlKill;
    JButton urlNext;
    JButton urlPrev;
    static JButton appLaunch;
    static JButton appKill;

    Choice urlDropdownList;
    Color infoPanelColor;
    static Color appLaunchBackgroundColor;
    static Color appLaunchForegroundColor;

    JPanel fourButtonsPanel;
    JPanel urlDropdownPanel;
    JPanel urlButtonsPanel;
    JPanel appLauncherButtonsPanel;
    JPanel floorRequestPanel;

    CardLayout topLevelLayout;

    Frame mouseOverFrame;
    Label userFullname;
    static FCUserDialog mouseOver;
    static FCUserDialog disconnect;
    IRMP irmp;

    FileDialog appFileDialog;
    static FCFilePanel filePanel;

    static String osName = System.getProperty("os.name");

    /**
     * The platform is decided from the first five characters of os.name, ignoring case.
     */
    static boolean platformIsWindows =
        osName.substring(0,5).compareToIgnoreCase("Windo") == 0;

    static boolean platformIsLinux =
        osName.substring(0,5).compareToIgnoreCase("Linux") == 0;
    
    static boolean platformIsMacOSX =
        osName.substring(0,5).compareToIgnoreCase("Mac O") == 0;

    static char slash = platformIsWindows ? '\\' : '/';
    
    static String zipCommand =
        platformIsWindows ? "zip.exe" : "zip";

    /**
     * windowsExtraEOL ends up as the line-feed character 0x0a; parseAppTable ends a line on it as
     * well as on the first character of line.separator, so files with either line ending split
     * into lines.
     */
    static byte[] extraEOL = new byte[1];
    static {
        extraEOL[0] = (byte) 0x0a;
    }
    static char windowsExtraEOL = (new String(extraEOL)).charAt(0);

    static Label topLabel;
    VotingDialog votingDialog = null;
    BreakoutDialog breakoutDialog = null;
    DownloadRecordingDialog downloadRecordingDialog = null;

    boolean breakoutPanelActivated = false;

    static short voteSequence = 0;

    int numberOfParticipants = 0;
    String[] breakoutUsername;
    String[] breakoutFullname;
    byte[] breakoutUserGroup;


    int currentNumberOfGroups = 0;

    boolean userStateBreakout = false;
    boolean breakoutDataReceived = false;

    String[] downloadedRecordingFilenames;
    String[] downloadedRecordingSizes;

    NoFloorFrame noFloorFrame = null;
    int noFloorFrameXPosition = 0;
    int noFloorFrameYPosition = 0;

    /**
     * Each is one byte read from the server's code-33 message in loginToServer, or fixed in the
     * constructor when offline; drawGrid of 1 makes buildNamesGrid create the buttons and
     * loginToServer fill them.
     */
    static int controlPrivilege;
    static int currentFloorControlRule;

    static int drawGrid = 0;

    boolean appIsRunning = false;

    /**
     * Eight spaces until loginToServer reads the 8-byte name from the server; compared with
     * currentFloorholder throughout.
     */
    String thisUsername = "        ";
    String thisUserFullname;
    byte thisUserGroup = 0;

    Label mouseUsername = new Label("");

    String currentFloorholder = nobodyUsername;
    String currentFloorholderFullname = nobodyFullname;
    String controllerUsername = nobodyUsername;

    int numberOfClientsInSession = 0;
    int numberOfUsers = 0;

    static String commandlineCourseID = null;
    static String commandlineUsername = null;
    static String commandlinePassword = null;
    /**
     * Padded by loginToServer to 8, 8 and 11 characters to fill the fixed-width login record.
     */
    String username = "        ";
    String password = "        ";
    String courseID = "           ";

    static boolean authenticated = false;
    public boolean floorRequestPending = false;
    boolean tightSpacing;

    static boolean appLauncherIsReady = false;

    boolean[] cantDownload;
    boolean[] isDownloading;

    String gridNamePad = platformIsMacOSX? "  ":"";

    String[] thisGroup = null;
    boolean inBreakoutMode = false;

    /**
     * Shared by all instances: the TCP socket and its streams, or the multicast socket, plus the
     * server address and port parsed by the constructor.
     */
    static Socket tlmSocket = null;
    static BufferedOutputStream out = null;
    static BufferedInputStream in = null;
    static MulticastSocket mcSocket = null;
    static String serverHostAddress;
    static InetAddress serverIPAddress;
    static int serverPort;

    /**
     * Size of mcBuffer and so the largest multicast datagram receiveFromTLM reads.
     */
    static final int MAX_MESSAGE = 1455;
    static InetAddress localAddress;
    static String localHostAddress;

    static ProcessMessages processMessages;

    static int tlmcTcpDataPort;

    byte[] grantMessage;

    public FCPanels(OuterFrame outerFrame, String[] args, boolean printTrace) {
	FCPanels.outerFrame = outerFrame;
	fcPanels = this;
	this.printTrace = printTrace;

	// At least four arguments are required: session variable, TLMC TCP data port, server address
	// and server port. Later ones are optional, and "0" marks a position as unused.
	int argCount = args.length;
	if (argCount >= 4) {
	    sessionVariable = args[0];
	    try {
		// Any parse failure returns before the client thread starts, so no panel is built.
		tlmcTcpDataPort = new Integer(args[1]).intValue();
	    } catch (NumberFormatException e) {
		printToLog("MISTC: invalid TLMC TCP data port parameter:"+
			   args[1]+"|");
		return;
	    }
	      
	    serverHostAddress = args[2];
	    try {
		serverIPAddress = InetAddress.getByName(serverHostAddress);
		// An address of "0" forces TCP; otherwise multicast is chosen exactly when the address is
		// a multicast group address.
		if (serverHostAddress.equals("0")) {
		    usingMulticast = false;
		} else {
		    usingMulticast = serverIPAddress.isMulticastAddress();
		}
	    } catch (UnknownHostException e) {
		System.err.println("*** Can't use server IP address "+serverIPAddress);
		System.err.println("Maybe system is not connected to Internet?");
		printToLog("*** Can't use server IP address "+serverIPAddress);
		printToLog("Maybe system is not connected to Internet?");
		return;
	    }
	    String port = args[3];

	    try {
		// Integer.decode also accepts hexadecimal and octal forms, so "0x1F90" and "8080" give the
		// same port.
		serverPort = Integer.decode(port).intValue();
	    } catch (NumberFormatException e) {
		printToLog("MISTC Floor Control:invalid server port number parameter:"+port);
		return;
	    }

            if (argCount > 4 &&
                !(args[4].trim().equals("0")) && this.printTrace)
		printToLog("warning:|"+args[4]+"| geometry configuration ignored; no longer accepted in MISTC Floor Control");

	    if (argCount > 5) {
		try {
		    guiFeatures = Integer.decode(args[5]).intValue();
		} catch (NumberFormatException e) {
		  printToLog("MISTC Floor Control:invalid GUI features parameter:"+args[5]);
		    return;
		}
	    }

            // twoPower tests single bits; guiFeatures of 1280 sets bits 8 and 10, so Breakout
            // shows, postAttention is set and Download Server Recording stays hidden.
            postAttention = twoPower(guiFeatures, 10);
            showBreakoutButton = twoPower(guiFeatures, 8);
            showDownloadRecordingButton = twoPower(guiFeatures, 9);

	    // With bit 0 clear, course ID, username and password come from args 6 to 8. A missing or
	    // "0" value becomes eight spaces, which setupPanel copies into the login fields.
	    if (!twoPower(guiFeatures, 0)) {
		if (argCount > 6) {
		    if (!args[6].equals("0")) {
			commandlineCourseID = args[6];
		    } else {
			commandlineCourseID = "        ";
		    }
		} else {
		    commandlineCourseID = "        ";
		}

		if (argCount > 7) {
		    if (!args[7].equals("0")) {
			commandlineUsername = args[7];
		    } else {
			commandlineUsername = "        ";
		    }
		} else {
		    commandlineUsername = "        ";
		}
		if (argCount > 8) {
		    if (!args[8].equals("0")) {
			commandlinePassword = args[8];
		    } else {
			commandlinePassword = "        ";
		    }
		} else {
		    commandlinePassword = "        ";
		}
	    }

	    if (argCount > 9) {
		urlListFileName = args[9];
		if (urlListFileName.equals("0")) urlListFileName = null;
	    }

	    if (argCount > 10) {
		zipPath = args[10];
	    }

            // Offline there is no server message to supply these values, so the grid size comes
            // from args[11] (0 meaning 10) and privilege, rule, grid drawing and authentication
            // are fixed here.
            if (argCount > 11) {
                String gridButtonsText = args[11];
		if (outerFrame.offline) {
		    numberOfGridButtons = Integer.parseInt(gridButtonsText);
		    if (numberOfGridButtons == 0) {
			numberOfGridButtons = 10;
		    }
		    drawGrid = 1;
		    controlPrivilege = 1;
		    currentFloorControlRule = 2;
		    authenticated = true;
		}
            }

	    try {	    	    	    
		localAddress = InetAddress.getLocalHost();
		localHostAddress = localAddress.getHostAddress();
	    } catch (UnknownHostException e) {
		printToLog("unable to get local host IP address");
		localHostAddress = "0.0.0.0";
	    }

	    if (printTrace) {
		printToLog("MISTC Floor Control version " + version +
			   " running on "+localHostAddress+
			   " connecting to "+serverIPAddress+"/"+serverPort);
	    }
	    // The constructor returns at once; all GUI building, connecting and login happen on this
	    // thread.
	    NEWFCClient client = new NEWFCClient();
	    new Thread(client).start();
	} else {
	    printToLog("newFCClient requires session variable, TLMC TCP data port, server address and port as command line arguments");
	}
    }

    /**
     * Returns the launch path for a file extension, found by a case-insensitive linear search of
     * the first appTableLength rows of the table built by parseAppTable.
     */
    String getAppLocation(String extension) {
	int i = 0;
	for (; i < appTableLength &&
		 appExtensions[i].compareToIgnoreCase(extension) != 0; i++);

	if (extension.compareToIgnoreCase(".class") == 0) {
	    if (i > appExtensions.length) return("");
	    return(appLocations[i]);
	} else {
	    if (i > appExtensions.length) return(null);
	    return(appLocations[i]);
	}
    }

    void parseAppTable() {
	// Guarded so the file is read at most once, even though setAppLaunching calls this every time.
	if (appTableHasBeenParsed) return;

	appTableHasBeenParsed = true;
	// Only "1.x" versions are checked, on the digit after the first dot: "1.4.2" gives '4' and is
	// refused, while "1.8.0" and "11.0.2" pass.
	String javaVersion = System.getProperty("java.version");
	// versions from 9 on no longer start with "1."
	if (javaVersion.startsWith("1.") &&
	    javaVersion.charAt(javaVersion.indexOf('.')+1) < '5') {
	    warningMessage("can't configure for application launch - "+
			   "JVM version is less than 1.5");
	    return;
	}
	
	// Fixed at appTableSize rows; a file with more non-blank lines is reported as badly formatted.
	appExtensions = new String[appTableSize];
	appLocations = new String[appTableSize];

	FileInputStream appLocationsFile = null;
	StringBuffer receiveBuffer;

	// Lines end at the first character of the platform line separator or at a line feed, so "\r\n"
	// produces an empty line in between, which is skipped.
	char lineSeparator =
	    System.getProperty("line.separator").charAt(0);
		    
	int code;
	boolean readingFile = true;
	// The table is expected inside the application data directory that NEWFCClient.run prepares,
	// possibly after an unzip, hence the polling below.
	String appLocsFilePath = appDataDirectory + slash + appLocationsFilename;
	File appLocsFile = null;

	long fileLength = 0;

	int appTableLine = -1;
	// wait up to 10 seconds for the table to appear
	for (int i = 0; i < 20; i++) {
	    // Polls every 500 ms, up to 20 times or about 10 seconds, until the file exists with a
	    // nonzero length.
	    appLocsFile = new File(appLocsFilePath);
	    fileLength = appLocsFile.length();
	    if (fileLength > 0)
		break;
	    try {
		Thread.sleep(500);
	    } catch (InterruptedException e) { }
	}

	if (fileLength == 0) {
	    errorMessageBox("can't find "+appLocationsFilename+" - probable unzip failure");
	} else if (fileLength > 0) {
	    try {
		appLocationsFile = new FileInputStream(appLocsFile);
	    } catch (FileNotFoundException e) {
		errorMessageBox("application list file "+appLocationsFilename+" cannot be opened");
		fileLength = 0;
	    }
	}

	if (fileLength <= 0) return;

	// each line: extension, then Windows, Linux and Mac OS X application paths
	while (readingFile) {
	    receiveBuffer = new StringBuffer();
	    try {
		// Reads one byte at a time until end of file or an end-of-line character; code keeps the
		// last byte read so end of file can be detected afterwards.
		while ((code = appLocationsFile.read()) != -1 &&
		       (code != lineSeparator && code != windowsExtraEOL)) {
		    receiveBuffer.append((char)code);
		}

		if (code == -1) {
		    readingFile = false;
		}

		// Blank lines are skipped without using a table row; on the last line, readingFile is
		// already false, so continue ends the loop.
		if (receiveBuffer.length() == 0) continue;

	    } catch (IOException e) {
		printToLog("IOException reading "+appLocsFilePath+":"+e);
		appTableLength = 0;
		return;
	    }

	    // appTableLine counts non-blank lines from 0. It is incremented even past appTableSize so
	    // that the check further down can report the overflow.
	    if (++appTableLine < appTableSize) {
		String line = receiveBuffer.toString();
		int i = scanPastBlanks(line);

		// A line of only blanks and line feeds ends parsing here, keeping the appTableLength set
		// after the previous line.
		if (i < 0) return;
		String remainder = line.substring(i);
		int j = nextTokenEnd(remainder);
		if (j < 0) {
		    errorMessageBox("file "+appLocationsFilename+
				    " does not contain a well-formatted table");
		    fileLength = 0;
		    return;
		}
		// A quoted token keeps its inner text: for "\"my ext\" rest", nextTokenEnd gives 8 and
		// substring(1, 7) yields "my ext".
		if (remainder.charAt(0) == '"') {
		    appExtensions[appTableLine] = remainder.substring(1, j-1);
		} else {
		    appExtensions[appTableLine] = remainder.substring(0, j);
		}

		remainder = remainder.substring(j);
		// Defaults to "" so that a row with fewer columns than this platform needs reads as having
		// no application.
		appLocations[appTableLine] = "";

		i = scanPastBlanks(remainder);

		// Each column after the extension is optional; a line that ends early keeps the ""
		// location and moves on to the next line.
		if (i < 0) continue;
		remainder = remainder.substring(i);

		j = nextTokenEnd(remainder);
		if (j < 0) {
		    errorMessageBox("file "+appLocationsFilename+
				    " does not contain a well-formatted table");
		    fileLength = 0;
		    return;
		}
		String windows =
		    (remainder.charAt(0) == '"')? remainder.substring(1, j-1) :
		    remainder.substring(0, j);

		// Only the column for the running platform is stored and checked; the others are parsed
		// just to reach the later columns.
		if (platformIsWindows) {
		    appLocations[appTableLine] = windows;
		    checkAppLocation(appTableLine);
		}

		remainder = remainder.substring(j);
		i = scanPastBlanks(remainder);

		if (i < 0) continue;
		remainder = remainder.substring(i);

		j = nextTokenEnd(remainder);
		if (j < 0) {
		    errorMessageBox("file "+appLocationsFilename+
				    " does not contain a well-formatted table");
		    fileLength = 0;
		    return;
		}

		String linux =
		    (remainder.charAt(0) == '"')? remainder.substring(1, j-1) :
		    remainder.substring(0, j);

		if (platformIsLinux) {
		    appLocations[appTableLine] = linux;
		    checkAppLocation(appTableLine);
		}

		remainder = remainder.substring(j);
		i = scanPastBlanks(remainder);

		if (i < 0) continue;
		remainder = remainder.substring(i);

		j = nextTokenEnd(remainder) - 1;
		if (j < 0) {
		    errorMessageBox("file "+appLocationsFilename+
				    " does not contain a well-formatted table");
		    fileLength = 0;
		    return;
		}

		String macintosh =
		    (remainder.charAt(0) == '"')? remainder.substring(1, j) :
		    remainder.substring(0, j);

		if (platformIsMacOSX) {
		    appLocations[appTableLine] = macintosh;
		    checkAppLocation(appTableLine);
		}
	    }

	    // Reached once more than appTableSize non-blank lines have been seen; fileLength 0 then
	    // marks the table as empty below.
	    if (appTableLine >= appTableSize) {
		errorMessageBox("file "+appLocationsFilename+
				" does not contain a well-formatted table");
		fileLength = 0;
	    }

	    // Runs after every line, so the launcher becomes ready after the first good row and
	    // appTableLength tracks the rows read so far.
	    if (fileLength == 0) {
		appTableLength = 0;
	    } else {
		appTableLength = appTableLine+1;
		appLauncherIsReady = true;
		appLaunch.setEnabled(outerFrame.offline || thisClientHasTheFloor);
		appLaunch.setForeground(appLaunchForegroundColor);
		resetAppKill();
	    }
	}
    }

    /**
     * A .class entry and a blank path are not checked. A path missing on disk is reported and
     * blanked, so Launch App later refuses that extension as "null on this computer".
     */
    void checkAppLocation(int i) {
	if (!appExtensions[i].equals(".class") &&
	    appLocations[i].trim().length() != 0 &&
	    !(new File(appLocations[i])).exists()) {
	    errorMessageBox("launch application \""+appLocations[i]+
			    "\" for extension \""+appExtensions[i]+
			    "\" does not exist on this computer");
	    appLocations[i] = "";
	}
    }

    /**
     * Log lines go through the outer frame's sender rather than to a local file.
     */
    void printToLog(String message) {
	outerFrame.sender.sendLog(message);
    }

    /**
     * Parses the table if needed, then makes Launch App readable again by restoring the foreground
     * colour that NEWFCClient.run set to the background colour.
     */
    void setAppLaunching() {
	parseAppTable();
	appLaunch.setEnabled(outerFrame.offline || thisClientHasTheFloor);
	appKill.setEnabled(false);
	appLaunch.setForeground(appLaunchForegroundColor);
	appKill.setForeground(appLaunchForegroundColor);
	appLauncherIsReady = true;
    }


    /**
     * Gives the end index of the first token of a non-empty string. A quoted token ends just past
     * its closing quote ("\"a b\" c" gives 5), an unquoted one at the first space ("abc def" gives
     * 3) or at the end of the string; an unclosed quote gives -1.
     */
    static int nextTokenEnd(String s) {
	int length = s.length();

	if (s.charAt(0) == '"') {
	    int i = 1;
	    for (; i < length; i++) {
		if (s.charAt(i) == '"') {
		    break;
		}
	    }
	    if (i >= length) return(-1);
	    return(i+1);
	} else {
	    int i = 0;
	    for (; i < length; i++) {
		if (s.charAt(i) == ' ') {
		    break;
		}
	    }
	    if (i >= length) return(length);
	    return(i);
	}
    }

    /**
     * Gives the index of the first character that is neither a space nor a line feed, or -1 when
     * there is none, including for an empty string.
     */
    static int scanPastBlanks(String s) {
	int length = s.length();
	int i = 0;

	for (; i < length; i++) {
	    if (s.charAt(i) != ' ' &&
		s.charAt(i) != windowsExtraEOL) {
		break;
	    }
	}
	if (i >= length) return(-1);
	return(i);
    }

    // tests bit p of n
    public static boolean twoPower(int n, int p) {
	// Each halving drops one low bit. For n = 1280: p = 10 leaves 1, which is odd, so true; p = 8
	// leaves 5, so true; p = 9 leaves 2, so false.
	while (p-- > 0) {
	    n /= 2;
	}
	return(n % 2 == 1);
    }

    /**
     * These controller buttons are enabled only while this client holds the floor; they start
     * disabled in NEWFCClient.run.
     */
    void setControllerFloorholderButtonsActive(boolean isFloorholder) {
	voting.setEnabled(isFloorholder);
	breakout.setEnabled(isFloorholder);
	grantNext.setEnabled(isFloorholder);
	aboutFC.setEnabled(isFloorholder);
	changeFloorRules.setEnabled(isFloorholder);
    }

    /**
     * Runs the whole client start-up on its own thread, so the constructor does not block while it
     * connects, logs in and prepares application data.
     */
    class NEWFCClient implements Runnable {
	
	public NEWFCClient() {
	}
	
	public void run() {

	    try {
		// The cross-platform look and feel keeps button colours, such as the pink Request Floor
		// and the red Kill App, the same on every platform.
		UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
	    } catch (Exception o) {
		o.printStackTrace();
	    }
	    
	    
	    // Bits 0 to 7 of guiFeatures become layout flags; a clear bit means the feature is hidden
	    // (noCourseID through noUrlFile) or off.
	    noCourseID = !twoPower(guiFeatures, 0);
	    noLoginPanel = !twoPower(guiFeatures, 1);
	    noAllMessage = !twoPower(guiFeatures, 2);
	    noControllerMessage = !twoPower(guiFeatures, 3);
	    noUrlField = !twoPower(guiFeatures, 4);
	    noUrlFile = !twoPower(guiFeatures, 5) || (urlListFileName == null);
	    appLauncher = twoPower(guiFeatures, 6);
	    recordedNotLive = twoPower(guiFeatures, 7);

	    // Both features use the path in args[9], so the URL file wins and the launcher is switched
	    // off.
	    if (appLauncher && !noUrlFile) {
		printToLog("use of URL file and app launcher mutually exclusive");
		appLauncher = false;
	    }

            if (noUrlFile && appLauncher && (urlListFileName != null)) {
		appDataDirectory = new String(urlListFileName);
		urlListFileName = null;
                printToLog("FC appLaunch data directory:"+appDataDirectory);
            }

	    // Counts the rows of the input panel. With every feature on it is 6; with no URL file and
	    // no URL field it drops to 3, and tightSpacing is then false.
	    int numberOfInputRows = 6;
	    if (noAllMessage) numberOfInputRows--;
	    if (noControllerMessage) numberOfInputRows--;
	    if (noUrlField) numberOfInputRows--;
	    if (noUrlFile) numberOfInputRows -= 2;

	    if ((numberOfInputRows > 4) && (windowHeight < 170)) {
		windowHeight = 170;
	    }
	    tightSpacing = (numberOfInputRows > 3);


	    // URLs are read one per line until end of file or the first empty line, and keyed 1, 2, 3
	    // and so on in urlTable.
	    if (urlListFileName != null && !appLauncher) try {
		urlFile = new File(urlListFileName);

		urlFileReader = new BufferedReader(new FileReader(urlFile));
		try {
		    String url = urlFileReader.readLine();
		    String urlStr;
		    numberOfUrls = 0;
		    while (url != null && url.length() != 0) {
			urlStr = url.trim();

			urlTable.put(new Integer(++numberOfUrls), urlStr);
			url = urlFileReader.readLine();
		    }
		    
		} catch (IOException e) {
		    printToLog("Exception reading the URL list file "+e.getMessage());
		    urlFile = null;
		}
	    } catch (FileNotFoundException e) {
		printToLog("URL list file not found : "+urlListFileName);
		urlFile = null;
	    }

	    sendToAll = new TextField(sendTextWidth);
	    sendToController = new TextField(sendTextWidth);
	    sendUrl = new TextField(sendTextWidth);
	    receiveText = new TextArea("", numberOfReceiveRows, receiveTextWidth, TextArea.SCROLLBARS_VERTICAL_ONLY);
	    receiveText.setFont(new Font("SansSerif", Font.BOLD, 10));
	    systemMessages = new TextField( sendTextWidth );
	    // The buttons are created before the server says what privilege this client has.
	    // loginToServer later adds only those its privilege needs.
	    requestFloor = new JButton("Request Floor");
 	    requestFloor.setBorder(new EmptyBorder(3, 2, 3, 2));
	    requestFloor.setFont(new Font("SansSerif", Font.BOLD, 12));

            requestFloor.setMaximumSize(new Dimension(120, 20));
 	    requestFloor.setBackground(Color.PINK);
	    voting = new JButton("Voting");
	    voting.setBorder(buttonBorder);
	    voting.setFont(new Font("SansSerif", Font.BOLD, 9));
	    breakout = new JButton("Breakout");
	    breakout.setBorder(buttonBorder);
	    breakout.setFont(new Font("SansSerif", Font.BOLD, 9));


            // Breakout and Download Server Recording stay hidden unless guiFeatures bits 8 and 9
            // are set.
            breakout.setVisible(showBreakoutButton);
	    downloadRecording = new JButton("Download Server Recording");
	    downloadRecording.setBorder(buttonBorder);
	    downloadRecording.setFont(new Font("SansSerif", Font.BOLD, 9));
            downloadRecording.setVisible(showDownloadRecordingButton);
	    aboutFC = new JButton("About FC");
	    aboutFC.setBorder(buttonBorder);
	    aboutFC.setFont(new Font("SansSerif", Font.BOLD, 9));
	    changeFloorRules = new JButton("Floor Rule");
	    changeFloorRules.setBorder(buttonBorder);
	    changeFloorRules.setFont(new Font("SansSerif", Font.BOLD, 9));
	    grantNext = new JButton("Grant Next");
	    grantNext.setBorder(buttonBorder);
	    grantNext.setFont(new Font("SansSerif", Font.BOLD, 9));

	    fcButtonsPanel = new JPanel();
    	    fcButtonsPanel.setMaximumSize(new Dimension(165, 120));

	    fcButtonsPanel.setLayout(new BoxLayout(fcButtonsPanel, BoxLayout.Y_AXIS));
	    newFCLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
	    newFCLabel.setPreferredSize(new Dimension(160, 40));
	    newFCLabel.setForeground(Color.DARK_GRAY);


	    // The grid gets a third row when the launcher's two extra buttons join the controller
	    // buttons.
	    fourButtonsPanel = new JPanel();
            if (appLauncher)
                fourButtonsPanel.setLayout(new GridLayout(3, 2));
	    else
                fourButtonsPanel.setLayout(new GridLayout(2, 2));

	    spacer1 = new JPanel();
	    spacer1.setPreferredSize(new Dimension(165, 1));
            spacer1.setBackground(Color.BLACK);
	    fcButtonsPanel.add(spacer1);
	    fcButtonsPanel.add(newFCLabel);
	    requestFloor.setAlignmentX(.5f);
	    // addEventObject both adds the button to the panel and records action 12 (and 13 for
	    // About), which actionPerformed looks up by event source.
	    addEventObject(fcButtonsPanel, requestFloor, 12);
	    aboutFC.setAlignmentX(.5f);
	    addEventObject(fcButtonsPanel, aboutFC, 13);

	    // The URL buttons get listeners here, but their action numbers are recorded only when
	    // buildUrlButtonsPanel adds them.
	    if (!noUrlField) {
		urlKill = new JButton("KillURL");
		urlKill.setFont(new Font("SansSerif", Font.BOLD, 9));
		urlNext = new JButton("NextURL");
		urlNext.setBorder(buttonBorder);
		urlNext.setFont(new Font("SansSerif", Font.BOLD, 9));
		urlPrev = new JButton("PrevURL");
		urlPrev.setBorder(buttonBorder);
		urlPrev.setFont(new Font("SansSerif", Font.BOLD, 9));

		urlKill.addActionListener(fcPanels);
		urlNext.addActionListener(fcPanels);
		urlPrev.addActionListener(fcPanels);
	    }
	    if (appLauncher) {
		appLaunch = new JButton("Launch App");
		appLaunch.setBorder(buttonBorder);
		appLaunch.setFont(new Font("SansSerif", Font.BOLD, 9));
		appKill = new JButton("Kill App");
		appKill.setBorder(buttonBorder);
		appKill.setFont(new Font("SansSerif", Font.BOLD, 9));
		appLaunch.addActionListener(fcPanels);
		appLaunch.setEnabled(outerFrame.offline || thisClientHasTheFloor);
		appKill.addActionListener(fcPanels);
	    }

	    voting.addActionListener(fcPanels);
	    breakout.addActionListener(fcPanels);
	    downloadRecording.addActionListener(fcPanels);
	    requestFloor.addActionListener(fcPanels);
	    aboutFC.addActionListener(fcPanels);
	    changeFloorRules.addActionListener(fcPanels);
	    grantNext.addActionListener(fcPanels);
	    sendToAll.addActionListener(fcPanels);
	    sendToController.addActionListener(fcPanels);
	    sendUrl.addActionListener(fcPanels);
	    receiveText.setEditable(false);
	    systemMessages.setEditable(false);

	    urlDropdownList = new Choice();
	    urlDropdownList.setFont(new Font("SansSerif", Font.BOLD, 9));
	    urlDropdownList.addItemListener(fcPanels);
	    // Entries longer than 40 characters are shown as their first 39; selection still maps back
	    // to the full URL by index.
	    if (urlFile != null) {
		String url;
		for (int i = 1; i <= numberOfUrls; i++) {
		    url = (String) urlTable.get(new Integer(i));
		    if (url.length() > 40) {
			url = url.substring(0,39);
		    }
		    urlDropdownList.add(url);
		}
	    }

	    // Setting the foreground to the background colour hides the launcher labels until
	    // setAppLaunching or parseAppTable restores them.
	    if (appLauncher) {
		appLaunch.setEnabled(false);
		appKill.setEnabled(false);
		appLaunchBackgroundColor = appLaunch.getBackground();
		appLaunchForegroundColor = appLaunch.getForeground();
		appLaunch.setForeground(appLaunchBackgroundColor);
		appKill.setForeground(appLaunchBackgroundColor);
	    }
	    
	    // Controller buttons start disabled; they only become usable when this client holds the
	    // floor.
	    setControllerFloorholderButtonsActive(false);
		
	    if (outerFrame.offline) {
		requestFloor.setEnabled(false);
		downloadRecording.setEnabled(false);
	    }

	    if (appLauncher) {
		appFileDialog = new FileDialog(outerFrame, "Select application input file:");
		filePanel = new FCFilePanel(fcPanels);
	    }

 	    // ProcessMessages starts before connectToServer. sendToTLM and receiveFromTLM wait in 250
 	    // ms steps while their stream is still null, so early use waits instead of failing.
 	    fcAlert = new FCAlertMessage(fcPanels);
 	    processMessages = new ProcessMessages(fcPanels);
	    processMessages.start();

	    // done is set by cantConnectMessage, disconnectMessage and internalErrorMessage; each
	    // check stops start-up after such a failure.
	    if (done) return;
	    
	    connectToServer();

	    if (done) return;

	    setupPanel();

	    if (done) return;

	    outerFrame.showFCPanels(fcPanels, fcButtonsPanel,
				    namesGridPanel, textInputsPanel, receiveText, controlPrivilege);


	    // Only clients with control privilege that are online get a NoFloorFrame.
	    if (controlPrivilege > 0 && !outerFrame.offline)
		noFloorFrame = new NoFloorFrame(fcPanels);
    

	    // break appLaunchSetup leaves this block early but still reaches the "ready for
	    // appLaunching" send after it; return skips that send.
	    appLaunchSetup:
	    if (appLauncher) {
		int i;

		// For "/data/appData" the parent is "/data", the name "appData", the zip
		// "/data/appData.zip", the overflow "/data/appData^^^^.zip" and the base name
		// "appData.zip".
		int j = appDataDirectory.lastIndexOf(slash);
		String appDataDirectoryParent = appDataDirectory.substring(0, j);
		String appDataFilename = appDataDirectory.substring(j+1);
		String appZipOverflow = appDataDirectory+"^^^^.zip";
		String appZipFilename = appDataDirectory+".zip";
		String appZipFilenameBase = appDataFilename+".zip";


		// A missing directory is only created; appLauncher stays true, and the server is still
		// told this client is ready.
		File appDataDirectoryFile = new File(appDataDirectory);
		if (!appDataDirectoryFile.exists()) {
		    if (!appDataDirectoryFile.mkdir()) {
			processMessages.OKPopup(fcAlert,
	"MIST/C could not make directory:"+appDataDirectory+
	"\nplease fix permissions");
		    }
		} else {
		    String[] appFileList = (new File(appDataDirectory+slash)).list();
		    i = 0;
		    for (; i < appFileList.length; i++) {
			if (appFileList[i].equals("APPLOCS.txt")) break;
		    }
		    // No APPLOCS.txt: offline, launching is turned off; online, the launcher stays on so
		    // the server can supply the data.
		    if (i >= appFileList.length) {
			if (outerFrame.offline) {
			    processMessages.OKPopup(fcAlert,
	"MIST/C appData does not contain APPLOCS.txt:\n"+appDataDirectory+
	"\ncannot perform application launching");
			    appLauncher = false;
			} else {
			    processMessages.OKPopup(fcAlert,
	"MIST/C appData does not contain APPLOCS.txt:"+appDataDirectory+
	"\nwill try to download appDataZipFile from server");
			}
		    } else if (outerFrame.offline ||
			       controlPrivilege == 0) {
			// Offline clients and clients without control privilege use the local directory as it
			// is, with no zipping or upload.
			setAppLaunching();
		    } else {

			// move any previous zip file aside before zipping the data directory again
			File appZipOverflowFile =
			    new File(appZipOverflow);
			File appZipFilenameFile =
			    new File(appZipFilename);

			// Clears any leftover overflow file so that the current zip can be renamed to that
			// name.
			if (appZipOverflowFile.exists()) {
			    if (!appZipOverflowFile.delete()) {
				processMessages.OKPopup(fcAlert,
    "MIST/C could not delete residual appData zipFile\n"+appZipOverflow+
    "\nplease fix permissions");
				appLauncher = false;
			    }
			}
			if (appLauncher) {
			    // The previous zip is kept under the overflow name, so it can be compared with the
			    // new zip or restored if zipping fails.
			    if (appZipFilenameFile.exists()) {
				if (!appZipFilenameFile.
				    renameTo(new File(appZipOverflow))) {
				    processMessages.OKPopup(fcAlert,
	"MIST/C could not rename residual appData zipFile\n"+appZipFilename+
	"\nplease fix file permissions");
				    appLauncher = false;
				}
			    }
			}

			if (appLauncher) {
			    String zipExecutable;
			    String zipFileArgument;
			    String appZipDirectory;
			    if (platformIsWindows) {
				// On Windows the program, archive and wildcard are quoted so that paths with
				// spaces survive as single arguments.
				zipExecutable = "\""+zipPath+slash+zipCommand+"\"";
				zipFileArgument = "\""+appZipFilename+"\"";
				appZipDirectory = "\""+appDataDirectory+slash+"*\"";
			    } else {
				zipExecutable = zipPath+slash+zipCommand;
				zipFileArgument = appZipFilename;
				appZipDirectory = appDataDirectory+slash+"*";
			    }
			    String zipArguments = zipFileArgument+" "+appZipDirectory;
			    // Code 111 carries the zip command's arguments; zipping itself happens on the
			    // other side of the connection, which answers through appZipHasResponded and
			    // appZipResponse.
			    sendToTLM(111, zipArguments.getBytes().length, zipArguments.getBytes(), true);
			
			    // wait up to 30 seconds for the zip result
			    int zipTimeout = 120;
			    appZipHasResponded = false;
			    while (zipTimeout-- > 0) {
				if (done) return;
				if (appZipHasResponded) break;		
				try {
				    Thread.sleep(250);
				} catch (InterruptedException e) { }
			    }

			    // The post-decrement leaves zipTimeout at -1 only when all 120 waits of 250 ms
			    // passed; a reply seen on the last pass leaves it at 0.
			    if (zipTimeout < 0) {
				processMessages.OKPopup(fcAlert,
				    "MIST/C appData zip timed out");
				appLauncher = false;
			    } else if (appZipResponse > 0) {
				processMessages.OKPopup(fcAlert,
	    "MIST/C appData zip failed with code"+appZipResponse);

				if (!appZipOverflowFile.
				    renameTo(new File(appZipFilename))) {
				    processMessages.OKPopup(fcAlert,
	    "MIST/C failed to restore existing file to original name\n"+
	    appZipFilename);
				}
				appLauncher = false;
			    } else {
				appZipFilenameFile = new File(appZipFilename);
				appZipOverflowFile = new File(appZipOverflow);
				// The old archive is compared with the new one only for the log message; it is
				// deleted in either case.
				if (appZipOverflowFile.exists()) {
				    boolean fileDataSame =
					(appZipOverflowFile.lastModified() ==
					 appZipFilenameFile.lastModified() &&
					 appZipOverflowFile.length() ==
					 appZipFilenameFile.length());
				    if (fileDataSame) {
					printToLog("MISTC found old appZipFile "+
						   appZipFilenameBase+" unchanged");
				    } else {
					printToLog("MISTC updating appZipFile "+
						   appZipFilenameBase+" due to changed length "+appZipFilenameFile.length()+" bytes or changed date");
				    }
				    if (!appZipOverflowFile.delete()) {
					processMessages.OKPopup(fcAlert,
	    "MIST/C could not delete replaced appData zipFile\n"+
	    appZipOverflowFile+
	    "\nplease fix permissions");
					appLauncher = false;
					break appLaunchSetup;
				    }
				}

				long appFileLength =
				    appZipFilenameFile.length();
				long appFileLastModified =
				    appZipFilenameFile.lastModified();

				// length, modification time and 20-character name of the zip file
				byte[] uploadZipFileArg = new byte[36];
				// The name is padded with spaces to 20 characters; "appData.zip" (11 characters)
				// gets nine spaces, and only the first 20 bytes are copied.
				String appZipFilenameBaseString = new String(appZipFilenameBase);
				while (appZipFilenameBaseString.length() < 20) {
				    appZipFilenameBaseString += ' ';
				}

				// longToBytes writes 8 big-endian bytes, so the record is length at 0–7,
				// modification time at 8–15 and name at 16–35.
				System.arraycopy(longToBytes(appFileLength), 0, uploadZipFileArg, 0, 8);
				System.arraycopy(longToBytes(appFileLastModified), 0, uploadZipFileArg, 8, 8);
				System.arraycopy(appZipFilenameBaseString.getBytes(), 0, uploadZipFileArg, 16, 20);

				uploadZipFileResponse = false;
				// Code 107 offers the archive; sendToTLM returns true only after it has already
				// shut the connection down.
				if (sendToTLM(107, uploadZipFileArg.length, uploadZipFileArg, true)) {
				    appLauncher = false;
				    return;
				}

				// Waits at most 40 × 250 ms, about 10 seconds, for the server's answer to the
				// offer.
				int filesUploadOfferTimeout = 40;
				try {
				    while (filesUploadOfferTimeout-- > 0 &&
					   !uploadZipFileResponse) {
					Thread.sleep(250);
				    }
				} catch (InterruptedException e) {
				    processMessages.OKPopup(fcAlert,
		"MIST/C had InterruptedExeption\nduring appZipFile upload offer");
					    
				    processMessages.
					passToPopupThread.interrupt();
				    fcAlert.response = false;
				    appLauncher = false;
				    break appLaunchSetup;
				}

				if (!uploadZipFileResponse) {
				    processMessages.OKPopup(fcAlert,
    "MIST/C timeout waiting server reponse\nto appZipFile upload request");
				    processMessages.
					passToPopupThread.interrupt();
				    fcAlert.response = false;
				    appLauncher = false;
				} else {
				    uploadZipFileResponse = false;
				    // uploadZipFile is the server's answer on whether it wants this archive; false
				    // means it already has it.
				    boolean uploadFile = appLauncher && uploadZipFile;
				    if (uploadFile) {
					final int chunkSize = 1400;
					final int MAX_DATA_RATE = 50000;
					int totalBytesUploaded = 0;
					// 1400 × 1000 / 50000 gives a 28 ms pause after each chunk, keeping the rate
					// near 50,000 bytes per second.
					final int chunkDelay = chunkSize*1000/MAX_DATA_RATE;
					byte[] fileChunk = new byte[chunkSize];
					int chunkLength = chunkSize;
					processMessages.OKCancelPopup(fcAlert,
    "Upload appDataZipFile "+appZipFilenameBase+"?");
					try {
					    while (!fcAlert.responseReceived) {
						Thread.sleep(250);
					    }
					} catch (InterruptedException e) {
					    fcAlert.response = false;
					}
					boolean okCancelPressed =
					    fcAlert.response;
					// The answered alert is replaced with a fresh one, so the next popup starts
					// with no response recorded.
					fcAlert.dispose();
					fcAlert = new FCAlertMessage(fcPanels);

					// A declined upload leads to a second question: OK keeps launching with the
					// copy already on the server, Cancel turns launching off.
					if (!okCancelPressed) {
					    fcAlert.responseReceived = false;
					    processMessages.OKCancelPopup(fcAlert,
		      "Use last version on server instead ?\n(Cancel disables appLaunching)");
					    try {
						while (!fcAlert.responseReceived) {
						    Thread.sleep(250);
						}
					    } catch (InterruptedException e) {
						fcAlert.response = false;
					    }
					    if (!fcAlert.response) {
						appLauncher = false;
						return;
					    }
					    break appLaunchSetup;
					} else if (fcAlert.response) {
					    FileInputStream zipfileStream;
					    try {
						zipfileStream =
						    new FileInputStream(appZipFilenameFile);
					    } catch (FileNotFoundException e) {
						processMessages.OKPopup(fcAlert,
			"MIST/C FileNotFoundExeption\nduring appZipFile upload");
						appLauncher = false;
						break appLaunchSetup;
					    }

					    // send in chunks, throttled to MAX_DATA_RATE bytes per second
					    try {
						// Each chunk of up to 1400 bytes goes out as code 109 with its true
						// length, so the last chunk may be short.
						while ((i = zipfileStream.read(fileChunk, 0, chunkLength)) > 0) {

						    if (sendToTLM(109, i, fileChunk, true)) {
							appLauncher = false;
							return;
						    }
						    totalBytesUploaded += i;
						    Thread.sleep(chunkDelay);
						}
						// A zero-length code-109 message marks the end of the upload.
						if (sendToTLM(109, 0, null, true)) {
						    appLauncher = false;
						    return;
						}
					    } catch (InterruptedException e) {
						processMessages.OKPopup(fcAlert,
			"MIST/C InterruptedExeption\nduring appZipFile upload");
						appLauncher = false;
						break appLaunchSetup;
					    } catch (IOException e) {
						processMessages.OKPopup(fcAlert,
			"MIST/C IOExeption during appZipFile upload\n"+e);
						appLauncher = false;
						break appLaunchSetup;
					    }

					    printToLog("Uploaded "+totalBytesUploaded+" bytes appDataZipFile:"+appZipFilename);
					    // Marks this client as the source of the data, which stops the "ready"
					    // message below from being sent.
					    appDataSourceIsThisClient = true;
					}
				    } else {
					printToLog("server already has this appDataZipFile");
				    }

				    // The archive was made from this directory, so the table should be present
				    // locally before launching is enabled.
				    if (new File(appDataDirectory+slash+"APPLOCS.txt").exists()) {
					setAppLaunching();
				    } else {
					printToLog("*** no APPDATA.txt file found in directory "+appDataDirectory);
				    }
				}
			    }
			}
		    }
		}
	    }

	    // Clients that did not upload the data tell the server they are ready with an empty
	    // code-14 message.
	    if (appLauncher && !appDataSourceIsThisClient && !outerFrame.offline) {
		printToLog("MISTC FC sending 'ready for appLaunching' to server");
		sendToTLM(14, 0, null, true);
	    }
        }

        /**
         * DataOutputStream writes the int big-endian, giving 4 bytes with the most significant
         * first.
         */
        byte[] intToBytes(int i) {
            ByteArrayOutputStream byteStream =
                new ByteArrayOutputStream(4);
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            try {
                dataStream.writeInt(i);
            } catch (IOException e) { }
            return(byteStream.toByteArray());
        }

    }
    
    void connectToServer() {
	int i;

	if (!usingMulticast) {
	    // Tries up to 30 times, one second apart; only an IOException leads to a retry.
	    for (i = 0; i < 30; i++) {
		try {
		    tlmSocket = new Socket(serverIPAddress, serverPort);
		} catch (UnknownHostException e) {
		    cantConnectMessage();
		} catch (IOException e) {
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e1) { }
		    continue;
		}
		break;
	    }

	    if (i < 30) {
		if (printTrace)
		    printToLog("MISTC Floor Control connected to master client");
	    } else {
		cantConnectMessage();
	    }
	    
	    // With no socket there are no streams to open, and cantConnectMessage has already begun
	    // the shutdown.
	    if (tlmSocket == null) return;
	    
	    try {
		in = new BufferedInputStream(tlmSocket.getInputStream());
		out = new BufferedOutputStream(tlmSocket.getOutputStream());
	    } catch (IOException e) { cantConnectMessage(); }

	} else {
	    // With multicast, IRMP runs on its own thread and is given processMessages; no TCP streams
	    // are opened.
	    irmp = new IRMP(serverPort, serverIPAddress, processMessages);
	    (new Thread(irmp)).start();
	}
		
	// Any other length is replaced with a fixed 64-character value, so that the 64-byte copy below
	// always has enough input.
	if (sessionVariable.length() != 64) {
	    sessionVariable = "0000000000000000000000000000000000000000000000000000000000000000";
	}


	// session variable followed by the TLMC TCP data port
	byte[] newClientBuffer = new byte[66];
	int pos = 0;
	System.arraycopy(sessionVariable.getBytes(), pos, newClientBuffer, pos, 64); pos+=64;
	// The TLMC TCP data port follows the 64-byte session variable as two bytes in the encoding of
	// intToByte1 and intToByte2.
	newClientBuffer[pos++] = intToByte1(tlmcTcpDataPort);
	newClientBuffer[pos++] = intToByte2(tlmcTcpDataPort);


	// Sent with closeConnection false, so a write failure shows the can't-connect dialog rather
	// than the lost-connection path.
	if (sendToTLM(11, newClientBuffer.length, newClientBuffer, false))
	    return;
    }
		
    /**
     * Asks the outer frame's sender to shut down with message 2; without a sender the JVM exits
     * directly.
     */
    void sendShutdown() {
	if (outerFrame.sender != null) {
	    outerFrame.sender.sendMessage(2, null);
	} else {
	    System.exit(0);
	}
    }

    /**
     * Decodes the two-byte count written by intToByte1 and intToByte2. Negative bytes stand for
     * 128–255 through 127 minus the value, so (0, -48) gives 175. The cast to short makes results
     * above 32767 negative.
     */
    public short bytesToUshort(byte b1, byte b2) {
        int i1 = b1;
	if (i1 < 0) i1 = 127-i1;
        int i2 = b2;
	if (i2 < 0) i2 = 127-i2;
        return((short)(256*i1+i2));
    }

    /**
     * Writes the long big-endian into 8 bytes; the stream grows past its initial capacity of 4.
     */
    static byte[] longToBytes(long i) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4);
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeLong(i);
        } catch (IOException e) {
        }
        return(byteStream.toByteArray());
    }

    void setBreakoutData(byte[] data) {
	if (data == null || data.length < 3) return;
	// Groups are updated while the old participant arrays are still in place, so users of removed
	// groups are reset in the old data before it is replaced.
	setNumberOfGroups(data[0]);
	numberOfParticipants = bytesToUshort(data[1], data[2]);
	// Each participant needs 49 bytes after the 3-byte header, so a 101-byte message holds (101 -
	// 3) / 49 = 2 participants, and the announced count is clamped to that.
	int participantsInMessage = (data.length - 3) / 49;
	if (numberOfParticipants < 0) numberOfParticipants = 0;
	if (numberOfParticipants > participantsInMessage)
	    numberOfParticipants = participantsInMessage;
	
	breakoutUsername = new String[numberOfParticipants];
	breakoutFullname = new String[numberOfParticipants];
	breakoutUserGroup = new byte[numberOfParticipants];
	    
	// each participant: 8-byte username, 40-byte full name, 1-byte group
	int pos = 3;
	for (int i = 0; i < numberOfParticipants; i++) {
	    breakoutUsername[i] = (new String(data, pos, 8));
	    breakoutFullname[i] = (new String(data, pos+8, 40));
	    breakoutUserGroup[i] = data[pos+48];
	    pos += 49;
	}

	
	topLabel.setFont(new Font("SansSerif", Font.BOLD, 8));
	topLabel.setText("GROUPS-PARTICIPANTS");

	// When this client opened the breakout panel, its own user is put in group 0.
	if (breakoutPanelActivated) setBreakoutGroup(thisUsername, (byte) 0);

	for (int i = 0; i < numberOfParticipants; i++) {
	    relabelUserButton(i);
	}

	breakoutDataReceived = true;

	// The user's own group is copied out once the new data is in, for use elsewhere.
	int breakoutIndex = getBreakoutIndex(thisUsername);
	if (breakoutIndex >= 0) {
	    thisUserGroup = breakoutUserGroup[breakoutIndex];
	}
    }

    void setDownloadFilenames(int recordingParameter, byte[] filenames) {
	// StringTokenizer treats each character of its delimiter string as a separator, so any run of
	// '/' characters splits the list.
	StringTokenizer st = new StringTokenizer(new String(filenames), "//");
	
	int i = 0;
	downloadedRecordingFilenames = new String[st.countTokens()];
	downloadedRecordingSizes = new String[downloadedRecordingFilenames.length];
	
	// each token: 8-character size followed by the filename
	while (st.hasMoreTokens()) {
	    String s = new String(st.nextToken());
	    // A token such as "    1024talk1" gives the size "    1024" and the name "talk1"; a token
	    // shorter than 8 characters makes substring throw.
	    downloadedRecordingSizes[i] = s.substring(0, 8);
	    downloadedRecordingFilenames[i++] = s.substring(8);
	}
    }

    /**
     * Relabels the grid button of breakout participant i; participants not shown in the grid are
     * skipped.
     */
    void relabelUserButton(int i) {
	int j = getGridIndex(breakoutUsername[i]);
	
	if (j < 0) return;

	((JButton)gridButtons[j]).setLabel(insertGroupNumber(j, i));
    }

    /**
     * Builds a grid label from the participant's group and the received full name: group 3 and
     * "Ann Lee" give "3 Ann Lee". Group 0, or no participant (j < 0), gives a blank instead of the
     * digit. The label is also stored in gridFullnames.
     */
    String insertGroupNumber(int index, int j) {
	String groupNumber;
	byte m = j < 0 ? 0 : breakoutUserGroup[j];
	if (m <= 0) {

	    groupNumber = " ";

	} else {
	    groupNumber = (new Integer(m)).toString();
	}
	gridFullnames[index] = groupNumber+" "+receivedFullnames[index];
	return(gridFullnames[index]);
    }

    /**
     * Linear search of the filled grid entries; returns -1 when the user is not shown.
     */
    int getGridIndex(String username) {
	int j = -1;
	int i = 0;
	for (; i < numberOfClientsInSession && !username.equals(gridUsernames[i]); i++);
	if (i < numberOfClientsInSession) j = i;
	return(j);
    }

    /**
     * Colours follow the grid legend: red marks the floorholder, green the other users, and gray
     * is skipped by mouseEntered.
     */
    void setGridBoxColor(int index, Color statusColor) {
	if (index < 0) {
	    printToLog("*** internal error in MISTC FC setGridBoxColor: index="+index);
	    return;
	}

	((JButton)gridButtons[index]).setBackground(statusColor);
	((JButton)gridButtons[index]).setForeground(Color.BLACK);
    }

    /**
     * Returns -1 until setBreakoutData has run, so callers can pass the result straight to
     * insertGroupNumber.
     */
    int getBreakoutIndex(String username) {
	if (!breakoutDataReceived) return(-1);
		
	int j = -1;
	int i = 0;
	for (; i < numberOfParticipants && !username.equals(breakoutUsername[i]); i++);
	if (i < numberOfParticipants) j = i;
	return(j);
    }

    /**
     * Lowering the group count moves every participant in a group above the new count back to
     * group 0 and tells the server with one message per user.
     */
    void setNumberOfGroups(int i) {
	boolean reassignedGroup = false;
	if (i < currentNumberOfGroups) {
	    // users in groups that no longer exist go back to group 0
	    for (int j = 0; j < numberOfParticipants; j++) {
		if (breakoutUserGroup[j] > i) {
		    reassignedGroup = true;
		    breakoutUserGroup[j] = 0;

		    // The change message is 9 bytes: the new group (0) followed by the 8-byte username,
		    // sent as code 26.
		    byte[] changeMessage = new byte[9];
		    changeMessage[0] = (byte) 0;
		    System.arraycopy(breakoutUsername[j].getBytes(), 0, changeMessage, 1, 8);
		    sendToTLM(26, changeMessage.length, changeMessage, true);

		    int k = getGridIndex(breakoutUsername[j]);
		    if (k >= 0) {
			if (breakoutDialog != null) breakoutDialog.groupNumberButtons[j].setText((new Integer(0)).toString());
			((JButton)gridButtons[k]).setLabel(insertGroupNumber(k,j));
		    }
		}
	    }
	}
	
	if (reassignedGroup) errorMessageBox("reducing number of groups caused some user(s) to be reset");
	
	currentNumberOfGroups = i;
	
	if (breakoutDialog != null) {
	    // The breakout dialog has nine group buttons, and only the first currentNumberOfGroups
	    // stay visible.
	    for (int j = 0; j < 9; j++)
		breakoutDialog.groupButton[j].setVisible(j < currentNumberOfGroups);
	}
    }

    /**
     * Sets the group of one participant by username. An unknown username is logged and clears the
     * dialog's panel, except for the nobody name, which is ignored quietly.
     */
    void setBreakoutGroup(String username, byte group) {

	if (breakoutUserGroup == null) {
	    printToLog("*** internal error - breaoutUserGroup is null in setBreakoutGroup");
	    return;
	}

	int participant = 0;
	while (participant < numberOfParticipants &&
	       !breakoutUsername[participant].equals(username))
	    participant++;
	
	if (participant >= numberOfParticipants) {
	    if (username.equals(nobodyUsername)) {
		return;
	    }
	    
	    printToLog("*** username not found in Breakout database:"+username);
	    if (breakoutDialog != null) breakoutDialog.breakoutPanel = null;
	    return;
	}
	breakoutUserGroup[participant] = group;
    }


    /**
     * Sets a user's group and rebuilds that user's grid label text, without calling setLabel on
     * the button.
     */
    void setUserBreakoutGroup(String username, byte group) {

	if (breakoutUserGroup == null) {
	    printToLog("*** internal error - breaoutUserGroup is null in setUserBreakoutGroup");
	    return;
	}

	int i = getGridIndex(username);
	if (i < 0) {
	    return;
	}

	int breakoutIndex = getBreakoutIndex(username);
	breakoutUserGroup[breakoutIndex] = group;

	insertGroupNumber(i, breakoutIndex);
    }

    void setupPanel() {

	// Values from the command line replace the default blank fields before loginToServer pads and
	// sends them.
	if (commandlineCourseID != null)
	    courseID = commandlineCourseID;

	if (commandlineUsername != null)
	    username = commandlineUsername;

	if (commandlinePassword != null)
	    password = commandlinePassword;

	loginToServer();

	// A small frame with a username label, moved and hidden by the mouse handlers.
	mouseOverFrame = new Frame();
	mouseUsername = new Label("                          ");
	
        mouseOverFrame.setLayout(new FlowLayout(FlowLayout.CENTER));
	mouseOverFrame.add(mouseUsername);
	mouseOverFrame.setTitle("username");
    }
    
    /**
     * Dialog placement reads these values, so each dialog refreshes them first to follow the outer
     * frame after a move or resize.
     */
    void updateFrameCoordinates() {
	Rectangle windowBounds = outerFrame.getBounds();
	windowX = (int) windowBounds.getX();
	windowY = (int) windowBounds.getY();
        windowWidth = (int) windowBounds.getWidth();
	windowHeight = (int) windowBounds.getHeight();
    }

    public void mouseEntered(MouseEvent e) {
	Object button = e.getSource();

	
	int index = 0;
	// Finds which grid button raised the event; events from other components end the search at
	// numberOfGridButtons.
	for (; index < numberOfGridButtons &&
		 !button.equals(gridButtons[index]); index++);

	if (index >= numberOfGridButtons) return;
	
	// Gray buttons are skipped.
	if (((JButton)gridButtons[index]).getBackground() == Color.GRAY) return;

	if (currentMouseButton == index) return;
	
	updateFrameCoordinates();
	// Aims near the centre of the outer frame: a window at x = 100 and 275 wide gives 100 + 137 -
	// 125 = 112, and a negative result is moved to 10.
	int x = windowX + windowWidth/2 - 125;
	if (x < 0) x = 10;
        int y = windowY + windowHeight/2 - 30;
	if (y < 0) y = 0;
	mouseOverFrame.setBounds(x, y, 150, 65);
	mouseOverFrame.setVisible(false);

        currentMouseButton = index;
	mouseButtonPersist = false;
	mouseButtonRequest = false;
    }

    public void mouseExited(MouseEvent e) {
	Object button = e.getSource();

	int index = 0;
	for (; index < numberOfGridButtons &&
		 !button.equals(gridButtons[index]); index++);

	if (index >= numberOfGridButtons) return;

	mouseOverFrame.setVisible(false);
        
        // Clearing the index lets the next mouseEntered on any button, including the same one, be
        // handled again.
        currentMouseButton = -1;
	mouseButtonPersist = false;
	mouseButtonRequest = false;
    }

    public void mousePressed(MouseEvent e) { }

    public void mouseReleased(MouseEvent e) { }

    public void mouseClicked(MouseEvent e) {
        Object button = e.getSource();

	int index = 0;
	for (; index < numberOfGridButtons &&
		 !button.equals(gridButtons[index]); index++);

	if (index >= numberOfGridButtons) return;

	// Only users with control privilege 1 can grant by clicking.
	if (controlPrivilege != 1) return;
	

	// the floorholder grants the floor by clicking a user who requested it
	if (currentFloorholder.equals(thisUsername)) {
	    // Pink buttons mark users who requested the floor; clicking one sends code 6 with that
	    // user's 8-byte name to grant it the floor.
	    if (((JButton)gridButtons[index]).getBackground() == Color.PINK) {
		grantMessage = new byte[8];
		System.arraycopy(gridUsernames[index].getBytes(), 0, grantMessage, 0, 8);
		if (sendToTLM(6, 8, grantMessage, true))
		    return;
	    } else {
		systemMessages.setForeground( Color.RED );
		systemMessages.setText(" ");
		systemMessages.setText("user did not request the floor");
	    }
	} else {
	    youDontHaveTheFloor();
	}
    }

    public void itemStateChanged( ItemEvent e ) {	
	if (currentFloorholder.equals(thisUsername)) {
	    // The dropdown index is 0-based and urlTable keys are 1-based, so choosing the third entry
	    // (index 2) sends URL 3 and leaves urlNumber at 3 for Prev and Next.
	    urlNumber = urlDropdownList.getSelectedIndex();
	    String url = (String) urlTable.get(new Integer(++urlNumber));
	    
	    if (sendToTLM(4, url.getBytes().length, url.getBytes(), true))
		return;
	} else {
	    youDontHaveTheFloor();
	}
    }

    public void actionPerformed(ActionEvent ev) {
	
	Object source = ev.getSource();
	
	// Maps the event source to its slot in guiObjects; events from unregistered components are
	// ignored.
	int i = 0;
	for (; i < numberOfActiveGUIObjects &&
		 !source.equals(guiObjects[i]); i++);
	
	if (i >= numberOfActiveGUIObjects) return;


	
	switch (guiActions[i]) {

	case 4: // kill URL
	    if (currentFloorholder.equals(thisUsername)) {
		// A code-4 message with no payload.
		if (sendToTLM(4, 0, null, true))
		    return;
	    } else {
		youDontHaveTheFloor();
	    }
	    break;

	case 5: // previous URL
	    if (currentFloorholder.equals(thisUsername)) {
		// Prev moves back one entry; at the start it stays on URL 1, reports it and sends nothing.
		urlNumber--;
		if (urlNumber < 1) {
		    urlNumber = 1;
		    systemMessages.setForeground( Color.RED );
		    systemMessages.setText(" ");
		    systemMessages.setText("you are at the start of the URL list");
		    break;
		}
		// Keeps urlNumber within the table in case it was left past the end.
		if (urlNumber > urlTable.size()) urlNumber = urlTable.size();
		urlDropdownList.select(urlNumber-1);
		String url = (String) urlTable.get(new Integer(urlNumber));
		int length = url.getBytes().length;
		// Only the first 127 bytes of the URL are sent.
		if (length > 127) length = 127;

		if (sendToTLM(4, length, url.getBytes(), true))
		    return;
	    } else {
		youDontHaveTheFloor();
	    }
	    break;
	    
	case 6: // next URL
	    if (currentFloorholder.equals(thisUsername)) {
		urlNumber++;
		// Next past the end stays on the last URL, reports it and still sends that URL again.
		if (urlNumber > urlTable.size()) {
		    urlNumber = urlTable.size();
		    systemMessages.setForeground( Color.RED );
		    systemMessages.setText(" ");
		    systemMessages.setText("you are at the end of the URL file");
		}
		if (urlNumber < 1) urlNumber = 1;
		urlDropdownList.select(urlNumber-1);
		String url = (String) urlTable.get(new Integer(urlNumber));

		if (sendToTLM(4, url.getBytes().length, url.getBytes(), true))
		    return;
	    } else {
		youDontHaveTheFloor();
	    }
	    break;
	    
	case 7: // launch application
	    if (currentFloorholder.equals(thisUsername)) {
		// Until the table is ready, the error says whether the unzip was refused or the download
		// is still pending.
		if (!appLauncherIsReady) {
		    if (unzipWasRefused) {
			errorMessageBox("application data unzip was rejected");
		    } else {
			errorMessageBox("application data download not yet complete");
		    }
		    break;
		}

                // While the recorder's status frame is visible, launching is refused.
                if ((outerFrame.rcPanel != null) &&
                    (outerFrame.rcPanel.statusFrame != null) &&
                    (outerFrame.rcPanel.statusFrame.currentVisibility)) {
                    if (outerFrame.masterGui.bottomPanel.record.
                          getBackground().equals(Color.PINK)) {
                        ;
                    }
		    errorMessageBox("you must clear recorder message\nbefore launching application");
		    break;
		}

		// A running application is first stopped with an empty code-13 message.
		if (appIsRunning) {
		    if (sendToTLM(13, 0, null, true))
			return;
		}
		
		appFileDialog.setDirectory(appDataDirectory);
				
		String realAppDataDirectory =
		    appFileDialog.getDirectory();
                    
		// A trailing separator is stripped so "/data/appData/" compares equal to "/data/appData".
		if (realAppDataDirectory.charAt(realAppDataDirectory.length()-1) == slash) {
		    realAppDataDirectory = realAppDataDirectory.substring(0, realAppDataDirectory.length()-1);
		}

		appFileDialog.setVisible(true);
                        
		String target = appFileDialog.getFile();

		if (target == null) return;

		// The directory check is skipped on Mac OS X.
		if (!platformIsMacOSX && !(appDataDirectory.equals(realAppDataDirectory))) {
		    errorMessageBox("application file must be in directory "+appDataDirectory);
		    break;
		}
		
		// The extension includes the dot and keeps its case: "notes.PDF" gives ".PDF" and
		// "Makefile" gives "", which then fails the table lookup.
		String extension = target.substring(target.lastIndexOf('.') < 0 ? target.length() : target.lastIndexOf('.'));

		// .class files need no table entry; other extensions must be listed and have a non-blank
		// path on this computer.
		if (!extension.equals(".class")) {
		    int j = 0;
		    for (; j < appTableLength &&
			     appExtensions[j].compareToIgnoreCase(extension) != 0; j++);

		    if (j >= appTableLength) {
			errorMessageBox("application for extension "+extension+
					" not found in file "+appLocationsFilename);
			break;
		    }

		    if (appLocations[j].trim().length() == 0) {
			errorMessageBox("application for extension "+extension+
					" is null on this computer");
			break;
		    }
		}

		// Code 13 with a file name starts the launch; the same code with no data stops it.
		if (sendToTLM(13, target.getBytes().length, target.getBytes(), true))
		    return;

		appIsRunning = true;
		setAppKill();
	    } else {
		youDontHaveTheFloor();
	    }
	    break;

	case 8: // kill application
	    if (currentFloorholder.equals(thisUsername)) {
		// The Kill App button is reset before the stop request is sent.
		resetAppKill();
		if (sendToTLM(13, 0, null, true))
		    return;
		if (outerFrame.offline) {
		    // with no server, process the app-killed message locally
		    receiveLength = 0;
		    receiveBuffer = new byte[receiveLength];
		    receiveCode = 0x3f;
		    receiveIndex = 0;	    
		    authenticated = true;
		    processMessages.messageType = receiveCode;
		    processMessages.processFcMessage();
		}
	    } else {
		youDontHaveTheFloor();
	    }
	    break;
	    
	case 9: // send text to controller
	    // The text is prefixed with "username>" before it is sent as code 2.
	    StringBuffer msg = new StringBuffer(thisUsername+">"+sendToController.getText());
	    sendToController.setText("");
	    
	    
	    int length = msg.toString().getBytes().length;
	    // Only the first 127 bytes of the message are sent; any further bytes are dropped from the
	    // message.
	    if (length > 127) {
		length = 127;
		warningMessage("maximum length of text input is 127 characters");
	    }
	    
	    if (sendToTLM(2, length, msg.toString().getBytes(), true))
		return;
	    break;
	    
	case 10: // send text to all
	    StringBuffer messageinput = new StringBuffer(thisUsername+">"+sendToAll.getText());
	    sendToAll.setText("");
	    
	    
	    int mlength = messageinput.toString().getBytes().length;
	    if (mlength > 127) {
		mlength = 127;
		warningMessage("maximum length of text input is 127 characters");
	    }
	    
	    if (sendToTLM(3, mlength, messageinput.toString().getBytes(), true))
		return;
	    break;

	case 11: // send typed URL
	    // The typed URL goes out as code 4, like the dropdown and URL buttons, but without the
	    // floorholder check or the 127-byte limit.
	    if (sendToTLM(4, sendUrl.getText().getBytes().length, sendUrl.getText().getBytes(), true))
		return;
	    sendUrl.setText("");
	    break;

	case 12: // request or release the floor
	    // The holder releases with code 8 and the login name. Others send code 5, or code 12 while
	    // a request is pending, with their 8-byte name.
	    if (thisClientHasTheFloor) {
		if (sendToTLM(8, 8, username.getBytes(), true))
		    return;
	    } else {
		int fnRequest = 5;
		if (floorRequestPending)
		    fnRequest = 12;
		if (sendToTLM(fnRequest, 8, thisUsername.getBytes(), true))
		    return;
	    }
	    break;

	case 13: // about
	    Frame aboutFrame = new Frame("");
	    FCUserDialog aboutDialog =
		new FCUserDialog(aboutFrame, "MISTC Dialog", "MISTC Floor Control "+version+"\nby Sample Lab http://lab.example/MISTC");
	    updateFrameCoordinates();
	    int ulx = windowX + windowWidth/2 - 200;
	    if (ulx < 0) ulx = 10;
	    int uly = windowY + windowHeight/2 - 60;
	    if (uly < 0) uly = 0;
	    aboutDialog.setBounds(ulx, uly, 450, 120);
	    aboutDialog.setVisible(true);
	    break;

	case 14: // voting
	    if (currentFloorholder.equals(thisUsername)) {

		if (votingDialog != null) {
		    errorMessageBox("only one Voting Dialog can be open");
		    break;
		}
		// The first ten characters of dateTime, in the form YYYY.MM.DD, identify the vote and are
		// sent as the 10-byte code-20 payload.
		byte[] votingDialogArg = (dateTime().substring(0,10)).getBytes();
		votingDialog = new VotingDialog(fcPanels, true, votingDialogArg);
		votingDialog.setVisible(true);	    

		if (sendToTLM(20, 10, votingDialogArg, true))
		    return;
	    } else {
		youDontHaveTheFloor();
	    }
	    break;

	case 15: // grant next
	    if (currentFloorholder.equals(thisUsername)) {
		// Granting "next" sends the 8-dash no-holder name instead of a username.
		if (sendToTLM(6, 8, noFloorHolderName.getBytes(), true))
		    return;
	    } else {
		youDontHaveTheFloor();
	    }
	    break;
	    
	case 16: // change floor release rule
	    Frame frame = new Frame("");
	    frame.setVisible(false);
            if (currentFloorholder.equals(thisUsername)) {
		// The dialog receives the raw output stream and the current rule as a byte.
		FloorDialog optionsDialog = new FloorDialog(out, frame, "Floor Release Rule", (byte)currentFloorControlRule, fcPanels);
		updateFrameCoordinates();
		int x = windowX + windowWidth/2 - 120;
		if (x < 0) x = 10;
		int y = windowY + windowHeight/2 - 30;
		if (y < 0) y = 0;
		optionsDialog.setBounds(x, y, 250, 65);
		optionsDialog.setVisible(true);
	    } else {
		youDontHaveTheFloor();
	    }
	    break;

	case 17: // breakout
	    // Only privilege-1 users who hold the floor can open the breakout dialog, and only one at
	    // a time; it is shown only if it built a panel.
	    if (controlPrivilege == 1) {
		if (currentFloorholder.equals(thisUsername)) {
		    if (breakoutDialog != null) {
			errorMessageBox("only one Breakout Dialog can be open");
			break;
		    }

		    breakoutPanelActivated = true;
		    breakoutDialog = new BreakoutDialog(fcPanels);
		    
		    if (breakoutDialog.breakoutPanel != null) {
			breakoutDialog.setVisible(true);
		    }
		    
		} else {
		    youDontHaveTheFloor();
		}
	    } else if (breakoutDialog != null) {
		errorMessageBox("only controllers can run breakout");
	    }
	    break;

	case 18: // ask the server for the course recordings
	    // Code 101 with a single zero byte.
	    byte[] msgBuf = new byte[1];
	    msgBuf[0] = (byte) 0;
	    if (sendToTLM(101, msgBuf.length, msgBuf, true))
		return;
	    break;

	default:
	    break;
	}
    }

    /**
     * Used after a launch is sent: Kill App turns red and enabled. Does nothing until the launcher
     * is ready, because the buttons may not exist yet.
     */
    static void setAppKill() {
	if (appLauncherIsReady) {
	    appKill.setEnabled(true);
	    appLaunch.setEnabled(outerFrame.offline || thisClientHasTheFloor);
	    appKill.setBackground(Color.RED);
	    appKill.setForeground(appLaunchForegroundColor);
	}
    }

    /**
     * Rebuilds each label from the received full name, adding the group number once breakout data
     * exists, then sorts and posts the labels.
     */
    void insertFullnamesInGrid(int last) {
	for (int i = 0; i < last; i++) {
	    if (breakoutDataReceived) {
		int j = getBreakoutIndex(gridUsernames[i]);
		
		insertGroupNumber(i, j); 
	    } else {
		gridFullnames[i] = receivedFullnames[i];
	    }
	}

	sortAndPostFullnames(last);
    }

    void sortAndPostFullnames(int last) {
	String temp;
	String tempUsername;
	// A bubble sort over entries 1 to last-1 that keeps entry 0, the client's own user, at the
	// top. With last = 4 the passes compare (1,2),(2,3), then (1,2). Usernames and received names
	// are swapped with their labels to keep the arrays aligned.
	for (int i = last-1; i > 1; i--) {
	    for (int j = 2; j <= i; j++) {
		if (gridFullnames[j-1].compareTo(gridFullnames[j]) > 0 ) {
		    temp = gridFullnames[j-1];
		    tempUsername = gridUsernames[j-1];
		    gridFullnames[j-1] = gridFullnames[j];
		    gridUsernames[j-1] = gridUsernames[j];
		    gridFullnames[j] = temp;
		    gridUsernames[j] = tempUsername;

		    temp = receivedFullnames[j-1];
		    receivedFullnames[j-1] = receivedFullnames[j];
		    receivedFullnames[j] = temp;
		}
	    }
	}

	for (int i = 0; i < last; i++) {
	    ((JButton)gridButtons[i]).setLabel(gridFullnames[i].trim());
	    
	    // Colours are reapplied after sorting because rows may have moved.
	    if (gridUsernames[i].equals(currentFloorholder)) {
		setGridBoxColor(i, Color.RED);
	    } else {
		setGridBoxColor(i, Color.GREEN);
	    }
	}
    }

    /**
     * Undoes setAppKill once the launched application is stopped.
     */
    static void resetAppKill() {
	if (appLauncherIsReady) {
	    appKill.setEnabled(false);
	    appLaunch.setEnabled(outerFrame.offline || thisClientHasTheFloor);
	    appKill.setBackground(appLaunchBackgroundColor);
	    appKill.setForeground(appLaunchForegroundColor);
	}
    }

    void loginToServer() {

	if (!outerFrame.offline) {
	    // The 3-character minimum applies only when guiFeatures bit 0 is set; the 8-character
	    // maximum always applies.
	    if (twoPower(guiFeatures, 0) && username.length() < 3) {
		errorMessageBox("username must be at least 3 characters");
		return;
	    }

	    if (username.equals(noFloorHolderName)) {
		errorMessageBox(noFloorHolderName+" is not a valid username");
		return;
	    }

	    if (username.length() > 8 || password.length() > 8) {
		errorMessageBox("username/password maximum 8 characters");
		return;
	    }


	    // Fields are padded with spaces to their fixed widths: 8 for username and password, 11 for
	    // course ID.
	    while (username.length() < 8)
		username = username.concat(" ");

	    while (password.length() < 8)
		password = password.concat(" ");

	    while (courseID.length() < 11)
		courseID = courseID.concat(" ");

	    // The login record is 30 bytes: username at 0, password at 8, course ID at 16 and "000" at
	    // 27.
	    byte[] loginBuffer = new byte[30];
	    System.arraycopy(username.getBytes(), 0, loginBuffer, 0, 8);
	    System.arraycopy(password.getBytes(), 0, loginBuffer, 8, 8);
	    System.arraycopy(courseID.getBytes(), 0, loginBuffer, 16, 11);
            System.arraycopy("000".getBytes(), 0, loginBuffer, 27, 3);

	    if (sendToTLM(0, 30, loginBuffer, true))
		return;

	    // Polls every 250 ms until another part of the program sets authenticated or done.
	    while (!authenticated && !done) {
		try { Thread.sleep(250); } catch (InterruptedException e) { }
	    }
	    
	    if (done) return;

            // Code 18 follows authentication, and then a HeartbeatC thread is started.
            if (sendToTLM(18, 0, null, true))
                return;
            new HeartbeatC(fcPanels).start();
	}

	int i = 4;


	if (!outerFrame.offline) {
	    // These bytes are read in order from the current code-33 message; any read error shuts the
	    // client down and returns -1.
	    currentFloorControlRule = getByteFromTLM(33);
	    if (currentFloorControlRule == -1)
		return;

	    controlPrivilege = getByteFromTLM(33);
	    if (controlPrivilege == -1)
		return;
	    printToLog("control privilege:"+controlPrivilege);

	    drawGrid = getByteFromTLM(33);
	    if (drawGrid == -1)
		return;

	    numberOfGridButtons = getByteFromTLM(33);
	    if (numberOfGridButtons == -1)
		return;
	}

	// The grid is clamped to 0–50 buttons; all grid arrays are sized from this value.
	if (numberOfGridButtons < 0) numberOfGridButtons = 0;
	if (numberOfGridButtons > 50) numberOfGridButtons = 50;
	numberOfGridRows = numberOfGridButtons / GRID_BUTTONS_PER_ROW;

	gridButtons = new Object[numberOfGridButtons];
	gridUsernames = new String[numberOfGridButtons];
	gridFullnames = new String[numberOfGridButtons];
	receivedFullnames = new String[numberOfGridButtons];
	cantDownload = new boolean[numberOfGridButtons];
	isDownloading = new boolean[numberOfGridButtons];

	// Controllers get the extra buttons and URL controls; other users get a blank filler and a
	// separator line.
	if (controlPrivilege > 0) {
	    newFCLabel.setPreferredSize(new Dimension(160, 10));

	    grantNext.setAlignmentX(.5f);
	    addEventObject(fourButtonsPanel, grantNext, 15);
	    changeFloorRules.setAlignmentX(.5f);
	    addEventObject(fourButtonsPanel, changeFloorRules, 16);
	    voting.setAlignmentX(.5f);
	    addEventObject(fourButtonsPanel, voting, 14);
	    if (showBreakoutButton) {
		breakout.setAlignmentX(.5f);
		addEventObject(fourButtonsPanel, breakout, 17);
            }
	    if (appLauncher) {
		fcButtonsPanel.setMaximumSize(new Dimension(165, 140));
		addEventObject(fourButtonsPanel, appLaunch, 7);
		addEventObject(fourButtonsPanel, appKill, 8);
	    }
            fcButtonsPanel.add(fourButtonsPanel);
            if (showDownloadRecordingButton) {
		downloadRecording.setAlignmentX(.5f);
		addEventObject(fcButtonsPanel, downloadRecording, 18);
	    }

	    // URL panels appear only when a URL file was requested and the launcher is off.
	    if (!noUrlFile) {
		fcButtonsPanel.setMaximumSize(new Dimension(165, 150));
		urlDropdownPanel = new JPanel();
		urlButtonsPanel = new JPanel();
		buildUrlDropdownPanel();
		buildUrlButtonsPanel();
		
		fcButtonsPanel.add(urlButtonsPanel);
		fcButtonsPanel.add(urlDropdownPanel);
	    }
	    
	} else {
	    filler = new JPanel();
	    filler.setPreferredSize(new Dimension(165, 40));
	    filler.setBackground(Color.WHITE);
	    fcButtonsPanel.add(filler);
	    spacer2 = new JPanel();
	    spacer2.setPreferredSize(new Dimension(165, 1));
	    spacer2.setBackground(Color.BLACK);
	    fcButtonsPanel.add(spacer2);
	}
	
	// The outer frame is made at least 10 pixels tall per grid row.
	if (outerFrame.frameHeight < 10*numberOfGridRows)
	    outerFrame.frameHeight = 10*numberOfGridRows;

	namesGridPanel = new JPanel();
	textInputsPanel = new JPanel();
    
	sendToAll.setFont(new Font("SansSerif", Font.PLAIN, 12));
	sendToController.setFont(new Font("SansSerif", Font.PLAIN, 12));
	sendUrl.setFont(new Font("SansSerif", Font.PLAIN, 12));
	receiveText.setFont(new Font("SansSerif", Font.PLAIN, 10));
	systemMessages.setFont(new Font("SansSerif", Font.PLAIN, 12));


	// The names grid must exist before the user list below fills its buttons.
	buildFloorControlPanel();

	if (!outerFrame.offline) {

	    int userInputLength = 8;
	    byte[] currentFloorholderArray = new byte[userInputLength];
	    if (getBytesFromTLM(33, userInputLength, currentFloorholderArray))
		return;
	    currentFloorholder = new String(currentFloorholderArray);

	    // The user count is one byte; a read error returns -1, which unsignedByte passes through
	    // unchanged.
	    if ((numberOfUsers = unsignedByte(getByteFromTLM(33))) == -1) return;
	
	    byte[] thisUsernameArray = new byte[userInputLength];
	    if (getBytesFromTLM(33, userInputLength, thisUsernameArray))
		return;
	    thisUsername = new String(thisUsernameArray);
	    
	    int nameInputLength = 40;
	    byte[] thisUserFullnameArray =
		new byte[nameInputLength];
	    if (getBytesFromTLM(33, nameInputLength, thisUserFullnameArray))
		return;
	    thisUserFullname = new String(thisUserFullnameArray);
	    
	    // the first user entry is this client, already read above
	    if (drawGrid == 1) {
		// The first user entry is this client, already read above; further entries are read per
		// user, and those past the grid size are read but not shown.
		for (i = 0; i < numberOfUsers; i++) {
		    if (i > 0) {
			if (getBytesFromTLM(33, userInputLength, thisUsernameArray))
			    return;
			if (getBytesFromTLM(33, nameInputLength, thisUserFullnameArray))
			    return;
		    }
		    if (i < numberOfGridButtons) {
			String thisUserFullname = new String(thisUserFullnameArray).trim();
			// Entries with blank full names are skipped, so numberOfClientsInSession can be
			// smaller than numberOfUsers.
			if (thisUserFullname.length() > 0) {
			    gridUsernames[numberOfClientsInSession] = new String(thisUsernameArray);
			    receivedFullnames[numberOfClientsInSession] = new String(thisUserFullnameArray);
			    numberOfClientsInSession++;
			}
		    }
		}
		
		insertFullnamesInGrid(numberOfClientsInSession);
		
		// The message-processing thread is interrupted once the initial user list has been loaded.
		synchronized (processMessages) {
		    processMessages.interrupt();
		}
	    }
	} else {
	    // Offline there is no user list; the first grid button shows the "no controller logged in"
	    // text.
	    currentFloorholder = nobodyUsername;
	    thisUsername = nobodyUsername;
	    ((JButton)gridButtons[0]).setLabel(nobodyFullname.trim());
	}
	
	sendToAll.requestFocus();
    }

    /**
     * Values below 128 are cast as they are, 128–255 become 256 minus the value (200 gives 56),
     * and anything above 255 gives -1. Values from getByteFromTLM are already in -128..127, so
     * they come back unchanged.
     */
    byte unsignedByte(int i) {
	if (i > 255) return(-1);
	byte b;
	if (i < 128)
	    b = (byte) i;
	else 
	    b = (byte)((256-i));
	return(b);
    }

    void errorMessageBox(String errorMessage) {

	// Once the outer frame is done, errors are dropped silently.
	if (outerFrame.done) return;

	System.err.println(errorMessage);
	printToLog(errorMessage);

	// The dialog is about 7 pixels per character plus 50, so a 40-character message gives a
	// 330-pixel-wide box.
	int dialogWidth = 7*errorMessage.length();
	
	updateFrameCoordinates();
	
	int dialogX = windowX + windowWidth/2 - dialogWidth/2;
	if (dialogX < 0) dialogX = 10;

	int dialogY = windowY + windowHeight/2 + 50;
	if (dialogY < 0) dialogY = 0;

        FCUserDialog messageDialog;
	Frame dialogFrame = new Frame("");
	dialogFrame.setVisible(false);
	messageDialog = new FCUserDialog(dialogFrame, "Error message:", errorMessage);
	messageDialog.setBounds(dialogX, dialogY, 50+dialogWidth, 120);
	messageDialog.setVisible(true);
    }

    void addComponent(Container aContainer, Component c, GridBagLayout gbl, GridBagConstraints gbc, int aRow, int aColumn, boolean addListener, int buttonType) {
	// Components added with a listener get an action slot through addEventObject. setConstraints
	// copies gbc, so callers can keep changing the same constraints object for the next component.
	if (addListener) {
	    addEventObject(aContainer, c, buttonType);
	} else {
	    aContainer.add(c);
	}

	gbc.gridx = aColumn;
	gbc.gridy = aRow;
	gbc.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(c, gbc);
    }
    
    // adds the component and records which action it triggers
    void addEventObject(Container aContainer, Component c, int buttonType) {
	// Container.add returns the component it was given, so the stored object is the one
	// actionPerformed compares with the event source.
	guiObjects[numberOfActiveGUIObjects] = aContainer.add(c);
	guiActions[numberOfActiveGUIObjects++] = buttonType;
    }

    void buildNamesGrid() {
	topLabel = new Label("PARTICIPANTS", Label.CENTER);
	Label bottomLabel = new Label("RED HAS THE FLOOR", Label.LEFT);
	bottomLabel.setForeground(Color.RED);
        bottomLabel.setFont(new Font("SansSerif", Font.BOLD, 9));
	Label downloadingLabel = new Label("RED TEXT:DOWNLOADING", Label.LEFT);
	Label absentLabel = new Label("GRAY:CAN'T DOWNLOAD", Label.LEFT);
	Panel labelPanel = new Panel();
        labelPanel.setLayout(new BoxLayout( labelPanel, BoxLayout.Y_AXIS));
	labelPanel.add(topLabel);
	labelPanel.add(bottomLabel);
        if (appLauncher) {
	    downloadingLabel.setFont(new Font("SansSerif", Font.BOLD, 8));
	    absentLabel.setFont(new Font("SansSerif", Font.BOLD, 8));
	    labelPanel.add(downloadingLabel);
	    labelPanel.add(absentLabel);
	}
        // Room for two more legend lines when the launcher adds the download legends.
        int offset = appLauncher ? 4 : 2;
        namesGridPanel.setLayout(new BoxLayout(namesGridPanel, BoxLayout.Y_AXIS));

	// With 20 rows and no launcher, the panel is 15 × (20 + 2 + 2) = 360 pixels tall.
	outerFrame.setAllSize(namesGridPanel, 106, 15*(numberOfGridRows+offset+2));

        namesGridPanel.add(labelPanel);
	new Font("SansSerif", Font.BOLD, 8);
	if (namesGridPanel.getMinimumSize().getHeight()/numberOfGridRows < 12.0) {
	    new Font("SansSerif", Font.BOLD, 6);
	}

	JPanel gridPanel = new JPanel();
	Dimension d = new Dimension(106, gridButtonHeight);
        String blankName = new String( "                                       " );

	gridPanel.setLayout( new GridLayout( numberOfGridRows, GRID_BUTTONS_PER_ROW));

	// Buttons are created only when drawGrid is 1; otherwise gridButtons stays filled with nulls.
	if (drawGrid == 1) {
	    for (int i = 0; i < numberOfGridButtons; i++) {
		JButton button = new JButton();
		button.setSize(d);
		button.setMinimumSize(d);
		button.setMaximumSize(d);
		button.setPreferredSize(d);
		button.setFont(new Font("SansSerif", Font.BOLD, 9));
		button.setLabel(blankName);
		button.setAlignmentX(.5f);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		
		button.addMouseListener(fcPanels);
                button.setBorder(gridBorder);
		gridButtons[i] = gridPanel.add(button);
		gridUsernames[i] = null;
		gridFullnames[i] = null;
		receivedFullnames[i] = null;
	    }
	}
	outerFrame.setAllSize(gridPanel, 110, 17*numberOfGridRows);
	namesGridPanel.add(gridPanel);
    }
    
    /**
     * The dropdown is registered with action 5 while its selection changes are handled by
     * itemStateChanged.
     */
    void buildUrlDropdownPanel() {
	GridBagLayout gbl = new GridBagLayout();
	urlDropdownPanel.setLayout(gbl);
	Label urlLabel = new Label("URL : ");
    	urlLabel.setFont( new Font("SansSerif", Font.BOLD, 10));
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weighty = 1;
	gbc.weightx = 0;
	addComponent(urlDropdownPanel, urlLabel, gbl, gbc, 0, 0, false, 0);
	gbc.weighty = 1;
	addComponent(urlDropdownPanel, urlDropdownList, gbl, gbc, 0, 1, true, 5);
    }

    void buildUrlButtonsPanel() {
	GridBagLayout gbl = new GridBagLayout();
	urlButtonsPanel.setLayout(gbl);
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1;
	gbc.weighty = 1;
	// URL buttons map to actions 4 (kill), 5 (previous) and 6 (next) in actionPerformed.
	addComponent(urlButtonsPanel, urlKill, gbl, gbc, 0, 1, true, 4);
	addComponent(urlButtonsPanel, urlPrev, gbl, gbc, 0, 2, true, 5);
	addComponent(urlButtonsPanel, urlNext, gbl, gbc, 0, 3, true, 6);
    }
    
    /**
     * Each input takes two grid rows: a two-line label in column 0 and a field spanning columns
     * 1–5. Offline, only the spacer is added, although aRow still advances.
     */
    void buildInputsPanel() {

	GridBagLayout gbl = new GridBagLayout();
	textInputsPanel.setLayout(gbl);
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.weighty = 1;
        gbc.insets = oneInsets;
        int aRow = 0;
        JPanel jp = new JPanel();
        jp.setSize(265, 2);
	gbc.gridwidth = 1;
	gbc.gridheight = 1;
	gbc.weightx = 0;
	gbc.fill = GridBagConstraints.BOTH;
	addComponent(textInputsPanel, jp, gbl, gbc, aRow++, 0, false, 0);

	if (!noControllerMessage) {
	    Label toController = new Label( "SEND" );
	    Label toControllerLower = new Label( "TO PROF:" );
	    toController.setFont( new Font("SansSerif", Font.BOLD, 9));
	    toControllerLower.setFont( new Font("SansSerif", Font.BOLD, 9));
	    toController.setForeground(Color.RED);
	    toControllerLower.setForeground(Color.RED);
	    
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
	    gbc.weightx = 0;
	    
            if (!outerFrame.offline)
                addComponent(textInputsPanel, toController, gbl, gbc, aRow, 0, false, 0);

	    // Without tight spacing, the lower label line is pulled up with a negative inset;
	    // zeroInsets is restored before the field is added.
	    if (!tightSpacing) gbc.insets = tightInsets;

	    
            if (!outerFrame.offline)
                addComponent(textInputsPanel, toControllerLower, gbl, gbc, aRow+1, 0, false, 0);

            gbc.insets = zeroInsets;
            gbc.gridwidth = 5;
            gbc.gridheight = 2;
	    gbc.weightx = 1;
	    sendToController.setBackground(Color.PINK);

            if (!outerFrame.offline)
                addComponent(textInputsPanel, sendToController, gbl, gbc, aRow, 1, true, 9);
	    aRow += 2;
	}
	    
	if (!noAllMessage) {
	    Label toAll = new Label( "SEND" );
	    Label toAllLower = new Label( "TO ALL:" );
	    toAll.setFont(new Font("SansSerif", Font.BOLD, 9));
	    toAllLower.setFont(new Font("SansSerif", Font.BOLD, 9));
	    
            gbc.fill = GridBagConstraints.HORIZONTAL;
	    
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
	    gbc.weightx = 0;

            if (!outerFrame.offline)
                addComponent(textInputsPanel, toAll, gbl, gbc, aRow, 0, false, 0);

	    if (!tightSpacing) gbc.insets = tightInsets;
	    
            if (!outerFrame.offline)
                addComponent(textInputsPanel, toAllLower, gbl, gbc, aRow+1, 0, false, 0);

            gbc.insets = zeroInsets;
            gbc.gridwidth = 5;
            gbc.gridheight = 2;
	    gbc.weightx = 1;
	    
	    if (!outerFrame.offline)
                addComponent(textInputsPanel, sendToAll, gbl, gbc, aRow, 1, true, 10);
	    aRow += 2;
	}
	
	if (!noUrlField) {
	    Label sendURLUpper = new Label( "LAUNCH" );
	    Label sendURLLower = new Label( "URL:" );
	    sendURLUpper.setFont(new Font("SansSerif", Font.BOLD, 9));
	    sendURLLower.setFont(new Font("SansSerif", Font.BOLD, 9));
	        	    
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
	    gbc.weightx = 0;
	    gbc.fill = GridBagConstraints.HORIZONTAL;


	    // The upper URL label gets a negative bottom inset to overlap the lower one when spacing
	    // is not tight.
	    if (!tightSpacing) gbc.insets = overlapInsets;

            if (!outerFrame.offline)
                addComponent(textInputsPanel, sendURLUpper, gbl, gbc, aRow, 0, false, 0);

	    if (!tightSpacing) gbc.insets = tightInsets;

            if (!outerFrame.offline)
                addComponent(textInputsPanel, sendURLLower, gbl, gbc, aRow+1, 0, false, 0);

            gbc.insets = zeroInsets;
            gbc.gridwidth = 5;
            gbc.gridheight = 2;
	    gbc.weightx = 1;
	    
            if (!outerFrame.offline)
                addComponent(textInputsPanel, sendUrl, gbl, gbc, aRow, 1, true, 11);
	    aRow += 2;
	}
	
	
	Label systemMessageUpper = new Label( "SYSTEM" );
	Label systemMessageLower = new Label( "MESSAGES:" );
	systemMessageUpper.setFont( new Font("SansSerif", Font.BOLD, 9));
	systemMessageLower.setFont( new Font("SansSerif", Font.BOLD, 9));

        gbc.fill = GridBagConstraints.HORIZONTAL;
	
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
	gbc.weightx = 0;

	if (!tightSpacing) gbc.insets = overlapInsets;
	
        if (!outerFrame.offline)
            addComponent(textInputsPanel, systemMessageUpper, gbl, gbc, aRow, 0, false, 0);

	if (!tightSpacing) gbc.insets = tightInsets;
	
        if (!outerFrame.offline)
            addComponent(textInputsPanel, systemMessageLower, gbl, gbc, aRow+1, 0, false, 0);
	
        gbc.insets = zeroInsets;
        gbc.gridwidth = 5;
        gbc.gridheight = 2;
	gbc.weightx = 1;

        // The system-message field is read-only and added without a listener, so it has no action
        // slot.
        if (!outerFrame.offline)
            addComponent(textInputsPanel, systemMessages, gbl, gbc, aRow, 1, false, 0);
	
	aRow += 2;
	
    }
    
    void buildFloorControlPanel() {
	buildNamesGrid();
	buildInputsPanel();
    }

    void cantConnectMessage() {
	// done stops NEWFCClient.run and loginToServer's waits before the dialog is shown and shutdown
	// begins.
	done = true;
	printToLog("MISTC floor control unable to make server connection on address:"+serverHostAddress+" port:"+serverPort);
	
	Frame disconnectFrame = new Frame("");
	disconnect = new FCUserDialog(disconnectFrame, "MISTC Dialog", "MISTC floor control unable to make server connection");
	updateFrameCoordinates();
	

	int ulx = windowX + windowWidth/2 - 200;
	if (ulx < 0) ulx = 10;
	int uly = windowY + windowHeight/2 - 60;
	if (uly < 0) uly = 0;

	disconnect.setBounds(ulx, uly, 425, 120);
	disconnect.setVisible(true);
	closeConnections();
	sendShutdown();
    }
	    
    void disconnectMessage(int code) {
	// done is set first; the dialog-free path then closes the connection and requests shutdown.
	done = true;
        if (printTrace && !done)
	    printToLog("MISTC floor control lost server connection code "+code);
	closeConnections();
	sendShutdown();
    }

    /**
     * Returns true so that callers such as getBytesFromTLM can pass the failure straight back
     * after the shutdown has started.
     */
    boolean internalErrorMessage(int code, int code1) {
	done = true;
	printToLog("MISTC Floor Control internal system failure expecting:"+code+" received "+receiveCode);
	printToLog("Internal length code:"+code1+" remaining bytes in buffer:"+receiveLength);
	Frame messageFrame = new Frame("");
	FCUserDialog disconnectDialog =
	    new FCUserDialog(messageFrame,"MISTC Dialog",
			     "MISTC Floor Control internal system failure code:"+
			     code+"\nforced shutdown; expecting "+receiveCode);
	updateFrameCoordinates();

	int ulx = windowX;
	if (ulx < 0) ulx = 10;
	int uly = windowY + windowHeight/2 - 60;
	if (uly < 0) uly = 0;

	disconnectDialog.setBounds(ulx, uly, 375, 120);
	disconnectDialog.setVisible(true);
	closeConnections();
	sendShutdown();
	return(true);
    }

    void warningMessage(String message) {
	System.err.println(message);
	printToLog(message);

	Frame messageFrame = new Frame("");
	FCUserDialog messageDialog =
	    new FCUserDialog(messageFrame,"Warning", message);
	updateFrameCoordinates();
	int ulx = windowX + windowWidth/2 - 150;
	if (ulx < 0) ulx = 10;
	int uly = windowY + windowHeight/2 - 60;
	if (uly < 0) uly = 0;
	messageDialog.setBounds(ulx, uly, 375, 120);
	messageDialog.setVisible(true);
    }

    static boolean neverInvoked = true;
    static NoFloorDialog noFloorDialog = null;
    byte[] receiveBuffer;

    void youDontHaveTheFloor() {
	// the first call is silently ignored
	if (neverInvoked) {
	    // Only a flag is cleared on the first call; every later call shows the dialog.
	    neverInvoked = false;
	    return;
	}

	// Any earlier dialog is disposed so that only one is shown.
	if (noFloorDialog != null) noFloorDialog.dispose();
	Frame noFloorFrame = new Frame("");
	noFloorFrame.setVisible(false);
	noFloorDialog = new NoFloorDialog(noFloorFrame, "No Floor Dialog");
	updateFrameCoordinates();
	int ulx = windowX + windowWidth/2 - 125;
	if (ulx < 0) ulx = 10;
	int uly = windowY + windowHeight/2 - 40;
	if (uly < 0) uly = 0;
	noFloorDialog.setBounds(ulx, uly, 350, 100);
	noFloorDialog.setVisible(true);
	noFloorDialog.toFront();
    }
	    
    public void windowClosed(WindowEvent event) { }

    public void windowIconified(WindowEvent event) { }

    public void windowOpened(WindowEvent event) { }
    
    public void windowDeiconified(WindowEvent event) { }

    public void windowActivated(WindowEvent event) { }

    public void windowDeactivated(WindowEvent event) { }

    public void windowClosing(WindowEvent event) {
	// Sends code 10 with the 8-byte username, then closes and shuts down. An unauthenticated
	// client asks for shutdown straight away.
	if (event.getSource().equals(fcPanels)) {
	    if (!authenticated) sendShutdown();
	    System.err.println("dropping user");
	    printToLog("dropping user");
	    byte[] usernameBytes = thisUsername.getBytes();
	    if (sendToTLM(10, 8, usernameBytes, true))
		sendShutdown();
	    closeConnections();
	    sendShutdown();
	}
    }
        
    // message layout: code byte, two length bytes, then the data
    boolean sendToTLM(int messageCode, int bufLen, byte[] buffer,  boolean closeConnection) {

	// offline, only these messages are sent
	if (outerFrame.offline && messageCode != 98 && messageCode != 11 && messageCode != 13)
	    return(false);

	// Frames the message as code byte, two length bytes and data. For code 3 with 20 data bytes
	// the frame is 23 bytes: 3, 0, 20 and then the data. Returns true only on failure, after
	// shutdown has begun.
	try {
	    if (usingMulticast) {
                byte[] outBuf = new byte[3+bufLen];
		outBuf[0] = (byte) messageCode;
		outBuf[1] = intToByte1(bufLen);
		outBuf[2] = intToByte2(bufLen);
		if (bufLen > 0) System.arraycopy(buffer, 0, outBuf, 3, bufLen);
		irmp.irmp_send(new String(outBuf));
	    } else {

		// Waits in 250 ms steps until connectToServer has opened the output stream.
		while (out == null) {
		    try {
			Thread.sleep(250);
		    } catch (InterruptedException e) { }
		}
		
		byte[] outBuf = new byte[bufLen+3];
		outBuf[0] = (byte) messageCode;
		outBuf[1] = intToByte1(bufLen);
		outBuf[2] = intToByte2(bufLen);
		if (bufLen > 0) System.arraycopy(buffer, 0, outBuf, 3, bufLen);
		out.write(outBuf);
		
		out.flush();
	    }

	} catch (IOException e) {
	    // closeConnection chooses between the lost-connection path and the can't-connect dialog.
	    if (closeConnection) {
		disconnectMessage(1);
	    } else {
		cantConnectMessage();
	    }
	    return(true);
	}
	return(false);
    }

    byte[] mcBuffer = new byte[MAX_MESSAGE];
    /**
     * State of the last received frame: receiveIndex is the read position in receiveBuffer, and -1
     * in any of these means no valid frame.
     */
    int receiveIndex = -1;
    int receiveLength = -1;
    int receiveCode = -1;

    int receiveFromTLM() {
	int lenHU;
	int lenLU;
	try {
	    if (usingMulticast) {
		DatagramPacket mcPacket = new DatagramPacket(mcBuffer, MAX_MESSAGE);
		// skip short packets, low codes and packets from other senders
		boolean isSameSender = true;
		do {
		    mcSocket.receive(mcPacket);
		    if (mcPacket.getLength() < 3) continue;
		    receiveCode = mcBuffer[0];
		    if (receiveCode < 32) continue;
		    receiveIndex = -1;
		    receiveLength = bytesToInt(mcBuffer[1], mcBuffer[2]);
		    byte[] addressWord = new byte[4];
		    System.arraycopy(mcBuffer, 3, addressWord, 0, 4);
		    InetAddress senderAddress = InetAddress.getByAddress(addressWord);

		    String senderHostAddress = senderAddress.getHostAddress();

		    if (senderHostAddress.equals("0.0.0.0")) {
			isSameSender = false;
		    } else {
			isSameSender = !senderHostAddress.equals(localHostAddress);
		    }
		} while (isSameSender);


		receiveIndex = 0;
		if (receiveLength > 0) {
		    receiveBuffer = new byte[receiveLength];
		    // The data starts at offset 7, after the 3-byte header and the 4-byte address.
		    System.arraycopy(mcBuffer, 7, receiveBuffer, 0, receiveLength);
		}

	    } else {

		while (in == null) {
		    try {
			Thread.sleep(250);
		    } catch (InterruptedException e) { }
		}

		// An end of stream at any point of the frame starts the lost-connection shutdown, with
		// code 2, 3 or 4 for where it was hit.
		if ((receiveCode = in.read()) == -1) {
		    receiveIndex = -1;
		    receiveLength = -1;
		    disconnectMessage(2);
		    return(-1);
		}
		lenHU = in.read();
		lenLU = in.read();
		if (lenHU == -1 || lenLU == -1) {
		    receiveIndex = -1;
		    receiveLength = -1;
		    disconnectMessage(3);
		    return(-1);
		}
		// A zero-length frame returns at once with its code and allocates no buffer.
		receiveLength = bytesToInt((byte) lenHU, (byte) lenLU);

		receiveIndex = 0;
		if (receiveLength == 0)
		    return(receiveCode);
			    
		    
		receiveBuffer = new byte[receiveLength];
		int bytesRead = 0;
		// read may return fewer bytes than asked, so the loop repeats until the whole announced
		// length has arrived.
		while (bytesRead < receiveLength) {
		    int count = in.read(receiveBuffer, bytesRead, receiveLength - bytesRead);
		    if (count == -1) {
			receiveIndex = -1;
			receiveLength = -1;
			disconnectMessage(4);
			return(-1);
		    }
		    bytesRead += count;
		}
	    }
	} catch (IOException e) {
	    receiveIndex = -1;
	    receiveLength = -1;
	    receiveCode = -1;
	    disconnectMessage(5);
	    return(-1);
	}

	return(receiveCode);
    }
    
    int messageLengthFromTLM() {
	return(receiveLength);
    }
	
    /**
     * Copies the next buflen bytes of the current frame. Returns true on failure: a wrong frame
     * code or no frame shuts down, while a frame too short just returns true.
     */
    boolean getBytesFromTLM(int expectedCode, int buflen, byte[] buffer) {

	if (expectedCode != receiveCode) {
	    return(internalErrorMessage(expectedCode, -2));
	}

	if (receiveIndex < 0) {
	    return(internalErrorMessage(expectedCode, -1));
	}

	if ((receiveIndex+buflen) > receiveLength)
	    return(true);
	
	System.arraycopy(receiveBuffer, receiveIndex, buffer, 0, buflen);
	receiveIndex += buflen;
	return(false);
    }

    /**
     * Returns the next byte of the current frame as a signed value in -128..127. Any mismatch,
     * missing frame or overrun shuts down and returns -1.
     */
    int getByteFromTLM(int expectedCode) {
	int buflen = 1;

	if (expectedCode != receiveCode) {
	    internalErrorMessage(expectedCode, 0);
	    return(-1);
	}

	if (receiveIndex < 0) {
	    internalErrorMessage(expectedCode, -1);
	    return(-1);
	}

	if ((receiveIndex+buflen) > receiveLength) {
	    internalErrorMessage(expectedCode, receiveIndex+buflen);
	    return(-1);
	}

	return(receiveBuffer[receiveIndex++]);
    }
    
    /**
     * Stops any launched application and the master GUI before closing the streams and socket.
     */
    void closeConnections() {
	processMessages.killLaunchedApp();
        outerFrame.masterGui.topPanel.quitButtonClicked();
	try {
	    if (out != null) out.close();
	    if (in != null) in.close();
	    if (tlmSocket != null) {
		// Linger off makes close return without waiting for unsent data.
		tlmSocket.setSoLinger(false, 0);
		tlmSocket.shutdownInput();
		tlmSocket.shutdownOutput();
		tlmSocket.close();
	    }
	} catch (IOException e) { }
    }

    /**
     * Returns the high byte of a 16-bit count; 128–255 are stored as 127 minus the value. For 1455
     * the high part is 5, stored as 5.
     */
    public byte intToByte1(int i) {
	int high = i>>8;
	byte b1;
	if (high <= 127)
	    b1 = (byte) high;
	else 
	    b1 = (byte)(127-high);
	return(b1);
    }

    /**
     * Returns the low byte in the same encoding: 1455 - 256 × 5 = 175 is stored as 127 - 175 =
     * -48, which bytesToInt turns back into 175.
     */
    public byte intToByte2(int i) {
	int high = i>>8, low;
	byte b1;
	if (high <= 127)
	    b1 = (byte) high;
	else 
	    b1 = (byte)(127-high);
	low = i - 256*high;
	byte b2;
	if (low <= 127)
	    b2 = (byte) low;
	else 
	    b2 = (byte)(127-low);
	return(b2);
    }

    /**
     * Reverses intToByte1 and intToByte2: (5, -48) gives 256 × 5 + (127 + 48) = 1455.
     */
    public int bytesToInt(byte b1, byte b2) {

	int i1, i2;
	i1=b1;
	if (i1<0) {
	    i1 = 127-i1;
	}
	i2=b2;
        if (i2<0) {
	    i2 = 127-i2;
	}
	return(256*i1+i2);
	
    }

    /**
     * Formats local time as YYYY.MM.DD/HH:MM:SS with two-digit fields; the voting action uses its
     * first ten characters.
     */
    static String dateTime() {

	int GregorianYear;           
	int GregorianMonth;
	int GregorianDay;
	int GregorianHour;
	int GregorianMinute;
	int GregorianSecond;

	Calendar localCalendar = new GregorianCalendar();
	GregorianYear = localCalendar.get(Calendar.YEAR);
	GregorianMonth = localCalendar.get(Calendar.MONTH)+1;
	GregorianDay = localCalendar.get(Calendar.DATE);
	GregorianHour = localCalendar.get(Calendar.HOUR_OF_DAY);
	GregorianMinute = localCalendar.get(Calendar.MINUTE);
	GregorianSecond = localCalendar.get(Calendar.SECOND);

	String sMonth = ""+((GregorianMonth<10) ? "0"+GregorianMonth : (""+GregorianMonth));
	String sDay = ""+((GregorianDay<10) ? "0"+GregorianDay : (""+GregorianDay));
	String sHour = ""+((GregorianHour<10) ? "0"+GregorianHour : (""+GregorianHour));
	String sMinute = ""+((GregorianMinute<10) ? "0"+GregorianMinute : (""+GregorianMinute));
	String sSecond = ""+((GregorianSecond<10) ? "0"+GregorianSecond : (""+GregorianSecond));
	
	return(GregorianYear+"."+sMonth+"."+sDay+"/"+sHour+":"+sMinute+":"+sSecond);
    }



}
