import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
  * Listens to UDP messages, running as a separate thread.
  */
public class Listener implements Runnable {
	public Listener(int receivePort, boolean autoGainControl,
					Sender sender, MasterPanel panel, OuterFrame outerFrame) {
		// Holds one datagram: byte 0 is the message type, byte 1 a code and byte 2 an argument or
		// text length. Popup text starts at byte 3, so the longest text, 255 bytes, ends at byte
		// 258 and fits. Any excess in a longer packet is dropped.
		receiveBuffer = new byte[260];
		inputPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

		this.receivePort = receivePort;
		this.autoGainControl = autoGainControl;

		this.sender = sender;
		this.panel = panel;
		this.outerFrame = outerFrame;
		try {
			// Packets are filtered against this loopback address in run.
			this.localHostAddress = InetAddress.getByName("localhost");
		}
		catch (UnknownHostException ex) {
			// shouldn't be possible
		}
		// try to allocate socket for listener
		try {
			receiveSocket = new DatagramSocket(this.receivePort);
		}
		catch (BindException ex) {
			this.sender.sendLog("TLMCGUI Listener can\'t bind socket on port "+
			                    this.receivePort+":"+ex.getMessage());
			// if already bound, request shutdown
			this.outerFrame.sendShutdown();
		}
		catch (SocketException ex) {
			this.sender.sendLog("Listener had Exception while creating socket for "+
			                    this.receivePort+":"+ex.getMessage());
		}
		// Cleared once construction ends, whatever the outcome of the bind.
		this.listenerUnready = false;
	}

	/**
	  * Listener receives and processes packets.
	  */
	public void run() {
		// indicate tlmcGUI has been constructed
		this.outerFrame.sender.sendMessage(29, null);

		while (true) {
			try {
				// wait for next packet
				this.receiveSocket.receive(this.inputPacket);	
			}
			catch (SocketException ex) {
				this.receiveSocket.close();
				return;
			}
			catch (IOException ex) {
				this.sender.sendLog("IOException while receiving "+ 
				                     ex.getMessage());
				return;
			}
			// have received packet, is shutdown flag set?
			if (shutdown)
				return;
	
			// discard packets not *from* localhost
			if (!this.inputPacket.getAddress().equals(this.localHostAddress)) {
				// log rejection of foreign packets
				this.sender.sendLog("*** Listener rejected packet from "+
				                    this.inputPacket.getAddress()+" doesn\'t match localhost "+
				                    this.localHostAddress) ;
				continue;
			}
		
			// process packet
			this.receiveBuffer = this.inputPacket.getData();
			switch(this.receiveBuffer[0]) {
				case 0:
					// message is acknowledgement of connect/disconnect
					// connection message code(0):[secondary code]:MasterClientGUI sent this
				// secondary codes: 0 - normal, 2 - MasterClientGUI failed connection
					if (this.receiveBuffer[2] == 2) {
			      this.receiveSocket.close();
						return;
          }
					this.processAck();
					break;
					
				case 1:	
					// message is lock
					// Lock message codes(1):Message code(byte):padding(0):padding(0) 
					//  received from MasterClientServer
					//  MasterClientServer sends these
					if (this.receiveBuffer[1]>=15 && this.receiveBuffer[1]<=20
						&& this.bottomPanel!=null) {
						this.bottomPanel.setInterfaceState(this.receiveBuffer[1]);
						this.adjustSliderPositions();
						// the first two heartbeats are consumed here
						if(this.heartbeatCount++<=1)
							continue;
					}
					// allow shutdown messages through
					switch (this.receiveBuffer[1]) {
						// The shutdown flag is set before the socket is closed, so the listener
						// stops before it acts on anything else.
						case 1:
							// time to shutdown listener
							this.shutdown = true;
							this.receiveSocket.close();
							this.outerFrame.masterGui.topPanel.quitButtonClicked();
					    return;
						// Codes 3 and 4 are accepted with no action so they do not reach the
						// default log.
						case 3:
							break;
						case 4:
							break;
						case 11:
							// add other bottom panel message codes here
							if (this.bottomPanel!=null)
									bottomPanel.setVolumeBar(this.receiveBuffer[2]);
							break;
						case 14:
							// request to adjust sliders
							this.adjustSliderPositions();
							break;
						case 15:
							// server is idle
							if (this.bottomPanel!=null)
								this.bottomPanel.setCaption(gray,"",false);
							break;
						case 16:
							// server is capturing sound
							if (this.bottomPanel!=null)
								this.bottomPanel.setCaption(blue,
								    "      CAPTURING SOUND",false);
							break;
						case 17:
							// server is receiving sound
							if (this.bottomPanel!=null)
								this.bottomPanel.setCaption(green,
								    "           RECEIVING",false);
							break;
						case 18:
							// server is sending sound
							if (this.bottomPanel!=null) {
								// The AGC flag comes from the constructor and only changes the
								// sending caption text.
								if (this.autoGainControl)
									this.bottomPanel.setCaption(red,"      SENDING (AGC)",true);
								else
									this.bottomPanel.setCaption(red,"             SENDING",true);
							}
							break;
						case 19:
							// server is testing network
							if (this.bottomPanel!=null)
								this.bottomPanel.setCaption(amber,
								    "      TESTING NETWORK",false);
							break;
						case 20:
							// server is playing sound
							if (this.bottomPanel!=null)
								this.bottomPanel.setCaption(green,
								    "       PLAYING SOUND",false);
							break;
						case 21:
							// request to switch to FC panel
							this.outerFrame.setFCParameters(this.receiveBuffer);
							break;
						case 22:
							// request to switch to PC panel
							this.outerFrame.addPCPanel(this.receiveBuffer);
							break;
						case 23:
							// request to switch to RC panel
							this.outerFrame.addRCPanel(this.receiveBuffer);
							break;
						case 24:
							// we have the floor
							OuterFrame.setWeHaveTheFloor(true);
							break;
						case 25:
							// we no longer have the floor
							OuterFrame.setWeHaveTheFloor(false);
							break;
						case 26:
							//  request ok for video record
							this.panel.bottomPanel.okVideo = true;
  						break;
						case 27:	
							//  request ok for video player .. no players 
							this.panel.bottomPanel.video.setVisible(true);
							this.panel.bottomPanel.video.setBackground(Color.LIGHT_GRAY);
          		this.panel.bottomPanel.unlockButtons();
  						break;	
						case 28:	
							//  request ok for video player .. has player
							this.panel.bottomPanel.video.setVisible(true);
							this.panel.bottomPanel.video.setBackground(Color.PINK);
          		this.panel.bottomPanel.unlockButtons();
  						break;	
						case 29:
							//  request ok for whiteboard record
							this.panel.bottomPanel.okWhitebd = true;
  						break;
						case 30:
							//  whiteboard player .. no players 
							this.panel.bottomPanel.whitebd.setVisible(true);
							this.panel.bottomPanel.whitebd.setBackground(Color.LIGHT_GRAY);
          		this.panel.bottomPanel.unlockButtons();
  						break;
						case 31:
							//  whiteboard player .. has player
							this.panel.bottomPanel.whitebd.setVisible(true);
							this.panel.bottomPanel.whitebd.setBackground(Color.PINK);
          		this.panel.bottomPanel.unlockButtons();
  						break;
						case 32:
							//  request ok for projector
							this.panel.bottomPanel.okProjctr = true;
							this.outerFrame.enableProjector = true;
  						break;
						case 33:	
							//  request ok for projector, no connects
							this.panel.bottomPanel.projctr.setVisible(true);
							this.panel.bottomPanel.projctr.setBackground(Color.LIGHT_GRAY);
          		this.panel.bottomPanel.unlockButtons();
  						break;
						case 34:
							//  request ok for projector, has connect
							this.panel.bottomPanel.projctr.setVisible(true);
							this.panel.bottomPanel.projctr.setBackground(Color.PINK);
          		this.panel.bottomPanel.unlockButtons();
  						break;
						case 35:
							// request ok for new Floor
							this.panel.bottomPanel.okFloor = true;
  						break;
						case 36:
							//  request ok for new Floor .. no computers 
							this.panel.bottomPanel.floor.setVisible(true);
  						// if there are FCPanel(s), use their color indicator
  						if (!this.outerFrame.fcPanelsStarted)
							  this.panel.bottomPanel.floor.setBackground(Color.LIGHT_GRAY);
          		this.panel.bottomPanel.unlockButtons();
  						break;
						case 37:
							//  request ok for new Floor .. has computer connect
							this.panel.bottomPanel.floor.setVisible(true);
  						// if there are FCPanel(s), use their color indicator
  						if (!this.outerFrame.fcPanelsStarted)
							  this.panel.bottomPanel.floor.setBackground(Color.PINK);
							this.outerFrame.addFC(); // create FloorControl panel
          		this.panel.bottomPanel.unlockButtons();
  						break;
						case 38:
							//  request ok for new Audio Recording
							this.panel.bottomPanel.okRecord = true;
  						break;
						case 39:
							//  request ok for audio recording .. no computers 
							this.panel.bottomPanel.record.setVisible(true);
							this.panel.bottomPanel.record.setBackground(Color.LIGHT_GRAY);
  						break;
						case 40:
							//  request ok for audio recording .. has computer connect
							this.panel.bottomPanel.record.setVisible(true);
							this.panel.bottomPanel.record.setBackground(Color.PINK);
  						break;
						case 41:
							//  request ok for new Audio Player
							this.panel.bottomPanel.okPlay = true;
  						break;
						case 42:
							//  request ok for audio player .. no players 
							this.panel.bottomPanel.play.setVisible(true);
							this.panel.bottomPanel.play.setBackground(Color.LIGHT_GRAY);
  						break;
						case 43:
							//  request ok for audio player .. has player
							this.panel.bottomPanel.play.setVisible(true);
							this.panel.bottomPanel.play.setBackground(Color.PINK);
  						break;
						case 44:
							//  request to shutdown audio player
							this.panel.bottomPanel.play.setVisible(true);
							// The done flag is set and the reader interrupted before pcPanel is
							// cleared, so the reader can still be reached through pcPanel.
							PCPanel.done = true;
  						if (this.outerFrame.pcPanel != null && this.outerFrame.pcPanel.messageReader != null)
    						this.outerFrame.pcPanel.messageReader.interrupt();
							this.outerFrame.pcPanelReady = false;
							// the layout takes the panel out of the window while pcPanel names it
							this.outerFrame.layoutGUI();
							this.outerFrame.pcPanel = null;
					    this.panel.bottomPanel.unlockButtons();
  						break;
						case 45:
							//  request to shutdown recorder
							this.panel.bottomPanel.record.setVisible(true);
							this.panel.bottomPanel.unlockButtons();
  						break;
						case 46:
          		//  feedback for selecting new video on disk
							this.panel.bottomPanel.setVisible(true);
  						this.panel.bottomPanel.unlockButtons();
  						break;
						case 47:	
							// request to stop video on disk
							// DC buttons must be locked manually because this message
							// comes automatically from the player when it exits on its own
							this.panel.bottomPanel.lockButtons();
  						if (this.outerFrame.pcPanel != null)
							  this.outerFrame.pcPanel.shutdownPlayer();
							break;
						case 48:
							// request to shutdown recorder
							// DC buttons must be locked manually because this message
							// comes automatically from the rcPanel when it exits on its own
							this.panel.bottomPanel.lockButtons();
  						if (this.outerFrame.rcPanel != null)
							  this.outerFrame.rcPanel.shutdownRecorder();
							this.outerFrame.rcPanelReady = false;
							this.outerFrame.layoutGUI();
							// rcPanel is cleared after the recorder is stopped, so later code-50
							// messages skip repositioning the frame.
							this.outerFrame.rcPanel = null;
							break;
						case 49:
							// request to shutdown MasterClient
							this.outerFrame.sendGuiChangeMessage();
  						this.outerFrame.sender.sendMessage(1, null);
							this.panel.bottomPanel.unlockButtons();
							break;
						case 50:
							// request to position RCPanel status frame
  						String args[] = outerFrame.parseArgs(receiveBuffer);
  						if (outerFrame.rcPanel != null)
							{
							  int xLoc = new Integer(args[0]).intValue();
							  int yLoc = new Integer(args[1]).intValue();
							  int xSize = new Integer(args[2]).intValue();
							  int ySize = new Integer(args[3]).intValue();
							  // Only the x, y and height fields are used, with the screen height
							  // passed along.
							  outerFrame.rcPanel.statusFrame.moveFrame(xLoc,yLoc,ySize,outerFrame.screenHeight);
							}
							break;
						case 51:
							// NEWSF server is ready for requests
							sender.newsfInitialized = true;
							break;
						case 52:
							// request to lock buttons (until exit msg received)
							this.panel.bottomPanel.lockButtons();
							break;
						case 53:	
							//  request ip box to come back
							this.panel.bottomPanel.floor.setVisible(true);
  						// if there are FCPanel(s), use their color indicator
  						if (!this.outerFrame.fcPanelsStarted)
							  this.panel.bottomPanel.floor.setBackground(Color.LIGHT_GRAY);
							break;
						case 54:
							//  request ip box to enter back pink
  						if (!this.outerFrame.fcPanelsStarted)
							  this.panel.bottomPanel.floor.setBackground(Color.PINK);
							this.outerFrame.addFC(); // create FloorControl panel
							this.panel.bottomPanel.floor.setVisible(true);
							break;

						// Unknown lock codes are logged and otherwise ignored.
						default:
							this.sender.sendLog("*** internal error in MISTC.Listener - received "
							                +this.receiveBuffer[1]);
							break;
					}
					break;
	
				case 2:
					// message is warning alert
					// start a new AlertMessage frame and give it focus
					Popup popupmsg = new Popup(this.receiveBuffer, false);
					// Each alert gets its own thread, so the listener keeps receiving while the
					// window waits for the user.
					Thread t2 = new Thread(popupmsg);
					t2.start();
					break;
	
				case 3:
					// message is NEWSF alert
					// start a new AlertMessage frame and give it focus
					Popup newsfmsg = new Popup(this.receiveBuffer, true);
					Thread t3 = new Thread(newsfmsg);
					t3.start();
					break;
			}
		}
	}
	
	/**
	  * Class for creating and cleaning up popup windows in their own threads.
	  */
	class Popup implements Runnable {
	  boolean shutdown;
	  boolean cancel;
		boolean newsfMsgBox;
	  String alertText;
	  Popup(byte[] data, boolean newsfMessage) {
	    this.shutdown = (data[1]==1);
	    this.cancel = (data[1]==2);
			this.newsfMsgBox = newsfMessage;
	    // if text length is negative, add 256
			int i = data[2];
			if (i<0) i+=256;
	    // The text is copied into a String here, in the listener thread, because the shared buffer
	    // is refilled by the next receive.
	    this.alertText = new String(data, 3, i);
	  }
	  public void run() {
	    // Each popup keeps its own window, so a later alert does not take the place of this one.
	    AlertMessage alertMessage = new AlertMessage(sender);
	    alertMessage.showWindow(shutdown, cancel, newsfMsgBox,
	                                           0, 620, 400, 120,
	                               "MISTC Master Client message", alertText);      
	    // Polls every 10 seconds until reshowWindow reports true, then disposes the window.
	    while(!alertMessage.reshowWindow()) {
	      // repeat until the window reports it is done
	      try{
	        Thread.sleep(10000);
				}
				catch (InterruptedException ex) {}
	    }
	    alertMessage.disposeWindow();
	  }
	}

	/**
	  * Updates slider bars.
	  */
	public void adjustSliderPositions() {
		// Does nothing until setBottomPanel has supplied a panel, or for a packet too short to
		// carry bytes 2 to 4, the three scrollbar values.
		if (this.inputPacket.getLength()<5 || this.bottomPanel==null)
			return;
		// use received packet MC parameters to set scrollbars
		this.bottomPanel.setScrollBarValues(this.receiveBuffer[2],
		                                     this.receiveBuffer[3],
		                                     this.receiveBuffer[4]);
		this.bottomPanel.setVisible(true);
	}

	/**
	  * Processes acknowledgements. 
	  */
	public void processAck() {
		// Bytes 1 and 2 of an acknowledgement are passed on to the sender unchanged.
		this.sender.postAck(this.receiveBuffer[1], this.receiveBuffer[2]);
	}

	/**
	  * Sets handle to GUI's bottom panel.
	  */
	public void setBottomPanel(BottomPanelSf bottomPanel) {
		this.bottomPanel = bottomPanel;
	}

	// caption colors
	Color red = new Color(255,0,0);
	Color amber = new Color(200,200,0);
	Color green = new Color(0,220,0);
	Color gray = new Color(150,150,150);
	Color blue = new Color(0,0,255);
	
	private boolean shutdown = false;
	private boolean autoGainControl;
	public DatagramSocket receiveSocket;
	private DatagramPacket inputPacket;
	private int  receivePort;
	private Sender sender;
	private byte[] receiveBuffer;
	private BottomPanelSf bottomPanel = null;
	private int heartbeatCount = 0;
	private OuterFrame outerFrame;
	private InetAddress localHostAddress;
	private MasterPanel panel;
	private ByteArrayInputStream bais;
	private DataInputStream dis;
	public boolean listenerUnready = true;
}
