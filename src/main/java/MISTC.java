/*
 * Starts the GUI client. main reads positional command-line arguments into static settings,
 * building the Sender as soon as the control port is known so that every later step can log
 * through it. It then optionally joins a multicast group, shows the OuterFrame and registers a JVM
 * shutdown hook. After sending the Master Server and NEWSF connection messages, it blocks on
 * listenerThread and exits when that thread ends.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import javax.swing.UIManager;

/**
  * MISTC main class.<br>
  */
public class MISTC {
	// control port defaults to 62020
	public static int tlmcControlPort = 62020;
	/**
	 * Zero means no tunnel port was given, and the multicast socket is then never created.
	 */
	private static int multicastTunnelPort = 0;
	private static MulticastSocket mcSocket;
	private static InetAddress mcAddress;
	public static String thisVersion;
	public static boolean showAllControls = true;
	public static boolean offline = true;
	private static int audioReceivePort = 62004;
	private static boolean autoGainControl = true;
	private static boolean phonePatch = false;
	public static boolean printTrace = false;
	public static boolean standupWhiteboardArg = false;
	public static boolean startSwappedArg = false;
	public static Sender sender = null;
	public static Listener listener;
  public static Thread listenerThread;
	public static NEWSFPanel newsfgui = null;
	public static String recordingsDirectory = null;	
	public static OuterFrame outerFrame = null;


	/**
	  * Main routine for MISTC.
	  *
	  * @param args Commandline parameters for MISTC.
	  */
	public static void main(String[] args) {
		if (args.length<=0) {
			System.err.println("*** no args found for TLMC GUI");
			System.exit(1);
		}
		// Sender needs the control port, so args[3] is parsed before any logging. A non-numeric
		// value makes parseInt throw and ends main.
		if (args.length > 3)
			tlmcControlPort = Integer.parseInt(args[3]);
		sender = new Sender(tlmcControlPort);
		// printTrace is read early so that the version and port lines below are logged only when
		// args[8] is "1".
		if (args.length > 8)
			printTrace = args[8].equals("1");
		// args[0] always exists here because an empty argument list exits above.
		thisVersion = new String(args[0]);
		if (printTrace) {
			sender.sendLog("TLMC version:"+thisVersion);
			if (args.length > 3)
				sender.sendLog("tlmcControlPort:"+tlmcControlPort);
			else
				sender.sendLog("no tlmcControlPort argument received; using default:"+tlmcControlPort);
		}
		if (args.length > 1) {
			multicastTunnelPort = Integer.parseInt(args[1]);
			if (printTrace)
				sender.sendLog("multicastTunnelPort:"+multicastTunnelPort);
		}
		else
			sender.sendLog("no multicastTunnelPort argument received; using default:"+multicastTunnelPort);
		if (args.length > 2) {
			try {
				// If the name does not resolve, mcAddress stays null and no group is joined later.
				mcAddress = InetAddress.getByName(args[2]);
				if (printTrace)
					sender.sendLog("tunnel multicast group:"+mcAddress);
			}
			catch (UnknownHostException ex) {
				sender.sendLog("unable to make multicast group InetAddress from "+args[2]);
			}
		}	
		else {
			sender.sendLog("no multicastTunnelGroup received; using default:225.0.0.1");
			try {
				mcAddress = InetAddress.getByName("225.0.0.1");
			}
			catch (UnknownHostException ex) {
				// shouldn't happen
			}
		}	
		if (args.length > 4) {
			// args[4] is a mode digit: "1" shows all controls, "2" is offline only, and "3" sets
			// both. Any other value, such as "0", clears both flags, overriding their true
			// defaults.
			showAllControls = args[4].equals("1") || args[4].equals("3");
			offline = args[4].equals("2") || args[4].equals("3");
			if (printTrace) {
				sender.sendLog("showAllControls:"+showAllControls);
				sender.sendLog("offline:"+offline);
			}
		}
		if (args.length > 5) {
			audioReceivePort = Integer.parseInt(args[5]);
			if (printTrace)
				sender.sendLog("audioReceivePort:"+audioReceivePort);
		}
		else {
			if (printTrace)
				sender.sendLog("no audioReceivePort argument received; using default:"+audioReceivePort);
		}
		// Automatic gain control stays on unless args[6] is exactly "0".
		if (args.length > 6)
			if (args[6].equals("0"))
				autoGainControl = false;
		if (args.length > 7)
			if (args[7].equals("1")) {
				phonePatch = true;
				sender.sendLog("phone patch not available in MISTC");
			}
		if (args.length > 9)
			if (args[9].equals("1"))
				standupWhiteboardArg = true;
		if (args.length > 10)
			if (args[10].equals("1"))
				startSwappedArg = true;
		if (args.length > 11)
				recordingsDirectory = new String(args[11]);

	  try {
	    UIManager.setLookAndFeel(UIManager.
	        getCrossPlatformLookAndFeelClassName());
	  }
	  catch (Exception e) {
	    e.printStackTrace();
	  }

		// create inbound UDP multicast port
		// a group that did not resolve is logged above and not joined
		if (multicastTunnelPort!=0 && mcAddress!=null) {
			try {
				// The socket is bound to the tunnel port before joining the group. Either step's
				// IOException is reported and startup continues.
				mcSocket = new MulticastSocket(multicastTunnelPort);
				mcSocket.joinGroup(mcAddress);
			}
			catch (IOException ex) {
				System.err.println("*** Unable to create multicast socket for port "+ multicastTunnelPort);
				sender.sendLog("*** Unable to create multicast socket for port "+ multicastTunnelPort);
			}
		}

		outerFrame = new OuterFrame(sender, audioReceivePort,
			showAllControls, autoGainControl, phonePatch, offline, standupWhiteboardArg,
			startSwappedArg, recordingsDirectory);
		outerFrame.setResizable(false);
		outerFrame.setVisible(true);
		outerFrame.toFront();	

		// On JVM exit, a frame that has not begun its own shutdown and is online goes through
		// checkUpload. Otherwise the hook sets the done flag, sends code 2 to the MC Server and
		// waits one second.
		Runtime.getRuntime().addShutdownHook(
			new Thread () {
				public void run() {
					try {
						if (!MISTC.outerFrame.startedShutdown && !MISTC.offline) {
							MISTC.outerFrame.checkUpload();
						}
						else {
							// this flag shuts down the listener
							if (MISTC.outerFrame != null)
								MISTC.outerFrame.done=true;
							// send shutdown message to MC Server
							if (MISTC.sender != null)
								MISTC.sender.sendMessage(2,null);
							Thread.sleep(1000);
						}
					}
					catch(Exception e) {
					}	
				} 
			}
		);

		// send connection message to request connection to Master Server
		sendConnectionMsg();

		// send connection message for NEWSF
		NEWSFPanel.sendConnectionMsg();

		try {
			// main waits here for the listener thread to finish. System.exit then runs the
			// shutdown hook registered above.
			MISTC.listenerThread.join();
		}
		catch (InterruptedException ex) {}
		System.exit(0);
	}

	/**
	  * Sends connection message.  Code is zero [normal mode].
	  */
  public static void sendConnectionMsg() {
  	// Code 0 with no payload requests a normal-mode connection.
  	MISTC.sender.sendMessage(0, null);
	}
}
