/*
 * Builds and sizes the main application window: a fixed control column (master and audio panels)
 * with optional record, play and FC panels stacked by one shared GridBagLayout and
 * GridBagConstraints. The show/hide methods flip readiness flags and call layoutGUI, which removes
 * every added panel, re-adds the ready ones in a fixed order, sums their heights into the frame
 * size and clamps it to the current screen height. Each layout ends in sendGuiChangeMessage, which
 * works out whiteboard sizes and positions for one or two screens and sends them as message 6 of
 * 28 two-byte fields. Shutdown goes through message 2 on the sender, with a timed wait before
 * exiting.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

class OuterFrame extends JFrame {
	public GUIPanelSf guiPanelSf = null;
	public FCPanels fcPanels = null;
	public PCPanel pcPanel = null;
	public RCPanel rcPanel = null;
	public MasterPanel masterGui;
	public NEWSFPanel newsfGui;
	private checkUploadMonitor checkMonitor;
	private Thread checkMonitorThread;
	public  Sender sender;
	private JPanel fcNamesPanel = null;
	private JPanel fcTextInputsPanel = null;
	private Component fcChatPanel = null;
	private JPanel fcButtonsPanel = null;

	private byte[] fcArgs;
	public boolean pcPanelReady = false;
	public boolean rcPanelReady = false;
	public boolean fcPanelsReady = false;
	private boolean pcPanelAdded = false;
	private boolean rcPanelAdded = false;
	private boolean fcButtonsAdded = false;
	private boolean fcNamesAdded = false;
	private boolean fcTextAdded = false;
	private boolean fcChatAdded = false;
	public  boolean fcPanelsStarted = false;
	public  boolean fcPanelsAdded = false;
	public  boolean startedShutdown = false;
    private OuterFrame outerFrame;
    private GridBagLayout gbl;
    private GridBagConstraints gbc;
    private Panel topLevelPanel;
    private Container contentPane;
    private int guiYDimWithoutFC = 1;
    public int frameHeight;
    public int frameWidth;
    /**
     * Fixed column widths: the control column is 165 and an FC layout adds 110, so the frame is
     * 275 wide when the FC panels are shown.
     */
    private int column0Width = 165;
    private int column1Width = 110;
    private int masterGuiHeight = 80;
    private int guiPanelSfHeight = 120;
    public int frameX = 0;
    public int frameY = 0;
    public int wbdXPosition = 0;
    public int wbdYPosition = 0;
    public int wbd2XPosition = 0;
    public int wbd2YPosition = 0;
    public int wbdWidth = 720;
    public int wbdHeight = 540;
    public int wbd2Width = 0;
    public int wbd2Height = 0;
	/**
	 * Row count the chat TextArea had when first shown; layoutGUI scales it down from this value
	 * when the chat area must shrink, and restores it on every full layout.
	 */
	private int originalFCChatRows;
	public static boolean weHaveTheFloor = false;
	public  boolean offline = true;
	public  boolean done = false;
	private boolean standupConfig;
	public  boolean standupWhiteboard = false;
	private boolean startSwapped = false;
	public  boolean windowsAreSwapped = false;
	public  boolean hasControlPrivilege;
	public boolean enableProjector = false;
	public String recordingsDirectory;
	static String osName = System.getProperty("os.name");
	static boolean platformIsWindows = (osName.substring(0,5).compareToIgnoreCase("Windo") == 0);
	static boolean platformIsLinux = (osName.substring(0,5).compareToIgnoreCase("Linux") == 0);
	static boolean platformIsMacOSX = (osName.substring(0,5).compareToIgnoreCase("Mac O") == 0);
	static String slash = platformIsWindows?"\\":"/";
 	/**
 	 * Reads the digit after "Windows " in os.name, so "Windows 7" and "Windows 8" match here.
 	 */
 	static boolean isWindows7or8 = platformIsWindows && ((osName.charAt(8)=='7') || (osName.charAt(8)=='8'));

    /**
     * Primary screen size taken at construction; sendGuiChangeMessage re-reads it before each
     * message.
     */
    Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();
	int screenHeight =  (int)screenSize.getHeight();
	int screenWidth =  (int)screenSize.getWidth();
	int maxPanelHeight = screenHeight;
	int secondScreenHeight;
	int secondScreenWidth;
	int secondScreenX;
	int secondScreenY;

	public OuterFrame(final Sender sender, int audioReceivePort, boolean showAllControls, boolean autoGainControl,
			           boolean phonePatch, boolean offline, boolean standupConfig, boolean startSwapped,
                       				    String recordingsDirectory) {
		this.outerFrame = this;
		this.sender = sender;
		this.offline = offline;
		this.standupConfig = standupConfig;
		this.startSwapped = startSwapped;
		this.recordingsDirectory = recordingsDirectory;
		setTitle("MISTC");

		//
		//	Setup window to close MISTC
		//
		addWindowListener(new WindowAdapter() {
			// Asks the sender to shut down with message 2, waits up to 5 seconds for its thread to
			// end, then exits whether or not the join succeeded.
			public void windowClosing(WindowEvent event) {
				try{
					Thread senderThread = sender.getSenderThread();
					sender.sendMessage(2,null); // shutdown
					senderThread.join(5000);
				}catch(Exception e){}

				outerFrame.dispose();
				System.exit(0);
			}
		});

		// Must run before the projector and swap settings below, which test secondScreenHeight.
		getSecondScreenSize();

		outerFrame.setVisible(false);
		contentPane = getContentPane();
		gbl = new GridBagLayout();
		contentPane.setLayout(gbl);
		gbc = new GridBagConstraints();
		gbc.ipadx = gbc.ipady = 0;
		// These constraints are one shared object reused for every component; settings not reset
		// before a later add carry over, including across layoutGUI calls.
		gbc.insets = new Insets(2,-4,2,-4);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;

		masterGui = new MasterPanel(this.sender,outerFrame);

		if(secondScreenHeight>0){
			masterGui.bottomPanel.okProjctr = enableProjector;
			masterGui.bottomPanel.projctr.setVisible(enableProjector);

			if(startSwapped){
				outerFrame.setLocation(secondScreenX, secondScreenY);
			}else{
				outerFrame.setLocation(0, 0);
			}
			windowsAreSwapped = startSwapped;
		}

		masterGui.setVisible(true);
		setAllSize(masterGui,column0Width,masterGuiHeight);
		frameHeight = masterGuiHeight;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(masterGui, gbc);
		contentPane.add(masterGui);

		// The listener uses the port after the control port and runs one priority step above its
		// creator; its thread is started only after the first layout.
		MISTC.listener = new Listener(MISTC.tlmcControlPort+1,
                           autoGainControl,sender,masterGui,outerFrame);
		MISTC.listenerThread = new Thread(MISTC.listener);
		MISTC.listenerThread.setPriority( MISTC.listenerThread.getPriority() + 1 );

		if(audioReceivePort!=0) {
			newsfGui = new NEWSFPanel(this.sender,MISTC.listener,showAllControls,audioReceivePort,
				                           autoGainControl,phonePatch,MISTC.listenerThread,outerFrame);
			}

		masterGui.setNewsfGui(newsfGui);
		guiPanelSf = NEWSFPanel.getPanel();
		guiPanelSf.setVisible(true);
		frameHeight += this.guiPanelSfHeight;
		setAllSize(guiPanelSf,this.column0Width-2,this.guiPanelSfHeight);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.weighty = 0.5;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(guiPanelSf, gbc);
		contentPane.add(guiPanelSf);

		// Lays out whatever panels are already ready and sends the first window-attributes
		// message.
		layoutGUI();
			// actually does a lot of work...

		MISTC.listenerThread.start();
		}

	/**
	 * Callers set or clear a ready flag first; the frame is rebuilt from scratch here, so each
	 * panel appears at most once and always in the order record, play, FC.
	 */
	void layoutGUI() {
		int fcTextHeight = 0;
		int fcChatHeight = 0;

		frameHeight = masterGuiHeight;
		frameHeight += guiPanelSfHeight;
		frameWidth = column0Width;

		// Each panel is removed only if its added flag is set, so a panel that was never added is
		// not passed to remove.
		if(fcChatAdded){
			remove(fcChatPanel);
			fcChatAdded = false;
			}
		if(fcTextAdded){
			remove(fcTextInputsPanel);
			fcTextAdded = false;
			}

		if(fcNamesAdded){
			remove(fcNamesPanel);
			fcNamesAdded = false;
			}
		if(fcButtonsAdded){
			remove(fcButtonsPanel);
			fcButtonsAdded = false;
			}
		if(pcPanelAdded){
			remove(pcPanel);
			pcPanelAdded = false;
			}
		if(rcPanelAdded){
			remove(rcPanel);
			rcPanelAdded = false;
			}

		int guiPcPanelHeight = 160;

		// The height limit follows whichever screen currently holds the frame.
		maxPanelHeight = windowsAreSwapped? secondScreenHeight:screenHeight;

		int guiRcPanelHeight = RCPanel.showRecordNotTime? 150 : 130;
		if(rcPanelReady){
			frameHeight += guiRcPanelHeight;
			rcPanel.setVisible(true);
			setAllSize(rcPanel,column0Width,guiRcPanelHeight);
			gbc.gridx = 0;
			gbc.gridy = GridBagConstraints.RELATIVE;
			gbc.gridheight = 2;
			gbc.gridwidth = 1;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.NONE;
			gbl.setConstraints(rcPanel,gbc);
			contentPane.add(rcPanel);
			rcPanelAdded = true;
			}

		if(!platformIsMacOSX) guiPcPanelHeight += 10;
		if(pcPanelReady){
			frameHeight += guiPcPanelHeight;
			pcPanel.setVisible(true);
			setAllSize(pcPanel,column0Width,guiPcPanelHeight);
			gbc.gridx = 0;
			gbc.gridy = GridBagConstraints.RELATIVE;
			gbc.gridheight = 2;
			gbc.gridwidth = 1;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.NONE;
			gbl.setConstraints(pcPanel,gbc);
			contentPane.add(pcPanel);
			pcPanelAdded = true;
			}

		// Blocks the calling thread, polling every 100 ms for up to about 10 seconds, until
		// fcPanelsStarted is set; on timeout it logs and calls sendShutdown, which exits the
		// process.
		if(fcPanelsReady){
			int triesLeft = 100;
			while(!fcPanelsStarted && (triesLeft-- > 0)) {
				try{Thread.sleep(100);
				}catch(InterruptedException ie){}
				}
			if(triesLeft <=0) {
				sender.sendLog("MISTC internal error FC timeout");
				sendShutdown();
				}

			frameWidth += column1Width;

			gbc.gridx = 3;
			gbc.gridy = 0;
			gbc.gridheight = FCPanels.numberOfGridRows;
			gbc.gridwidth = 2;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.anchor = GridBagConstraints.CENTER;
			gbl.setConstraints(fcNamesPanel,gbc);
			contentPane.add(fcNamesPanel);
			fcNamesAdded = true;

			// The buttons panel decides its own height through its maximum size; it is shown only
			// when online or when the app launcher is enabled.
			int fcButtonsHeight = fcButtonsPanel.getMaximumSize().height;
			if((!MISTC.offline || FCPanels.appLauncher)){
				fcButtonsPanel.setVisible(true);
				setAllSize(fcButtonsPanel,column0Width,fcButtonsHeight);
				frameHeight += fcButtonsHeight;
				gbc.gridx = 0;
				gbc.gridy = GridBagConstraints.RELATIVE;
				gbc.gridheight = 2;
				gbc.gridwidth = 3;
				gbc.weightx = 1.0;
				gbc.weighty = 0.5;
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.NONE;
				gbl.setConstraints(fcButtonsPanel,gbc);
				contentPane.add(fcButtonsPanel);
				fcButtonsAdded = true;
			}

			// The text inputs and chat span all five grid columns at the full frame width; insets
			// are switched to 2 on all sides here and stay that way for later adds.
			fcTextHeight = offline? 30 : 130;
			fcTextInputsPanel.setVisible(true);
			setAllSize(fcTextInputsPanel,frameWidth,fcTextHeight);
			frameHeight += fcTextHeight;
			gbc.gridx = 0;
			gbc.gridy = GridBagConstraints.RELATIVE;
			gbc.gridheight = MISTC.offline? 1:3;
			gbc.gridwidth = 5;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.insets = new Insets(2,2,2,2);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.CENTER;
			gbl.setConstraints(fcTextInputsPanel,gbc);
			contentPane.add(fcTextInputsPanel);
			fcTextAdded = true;

			fcChatHeight = 150;
			((TextArea)fcChatPanel).setRows(originalFCChatRows);
			fcChatPanel.setVisible(true);
			setAllSize(fcChatPanel,frameWidth,fcChatHeight);
			frameHeight += fcChatHeight;
			gbc.gridx = 0;
			gbc.gridy = GridBagConstraints.RELATIVE;
			gbc.gridheight = 3;
			gbc.gridwidth = 5;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = GridBagConstraints.CENTER;
			gbl.setConstraints(fcChatPanel,gbc);
			contentPane.add(fcChatPanel);
			fcChatAdded = true;
			}

		outerFrame.invalidate();

		// Shrinks only the chat area to fit. Example: limit 800, total 950 with chat 150 gives
		// 800-(950-150)=0, clamped to 50, so the total becomes 850 and rows become
		// originalFCChatRows*50/150 (at least 3); the final clamp then cuts the frame to 800.
		if(frameHeight>maxPanelHeight && fcChatAdded){
			remove(fcChatPanel);
			int oldFcChatHeight = fcChatHeight;
			// shrink the chat area to the space left by the other panels
			int newFcChatHeight = maxPanelHeight-(frameHeight-oldFcChatHeight);
			if(newFcChatHeight<50) newFcChatHeight = 50;
			fcChatPanel.setVisible(true);
			setAllSize(fcChatPanel,frameWidth,newFcChatHeight);
			frameHeight = frameHeight-oldFcChatHeight+newFcChatHeight;
			int newRows = originalFCChatRows*newFcChatHeight/oldFcChatHeight;
			if(newRows < 3) newRows = 3;
			((TextArea)fcChatPanel).setRows(newRows);
			gbc.gridx = 0;
			gbc.gridy = GridBagConstraints.RELATIVE;

			// Grid rows scale with height on a base of 3 rows per 150 pixels, so 50 pixels gives 1
			// row.
			gbc.gridheight = 3*newFcChatHeight/150;
			if(gbc.gridheight<1) gbc.gridheight = 0;
			gbc.gridwidth = 5;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.CENTER;
			gbl.setConstraints(fcChatPanel,gbc);
			contentPane.add(fcChatPanel);
			outerFrame.invalidate();
			}

		if(frameHeight>maxPanelHeight) frameHeight = maxPanelHeight;

		// Keeps the frame's current position and changes only its size, so the position sent next
		// matches where the window actually is.
		Rectangle r = outerFrame.getBounds();
		frameX = r.x;
		frameY = r.y;

		outerFrame.setBounds(frameX,frameY,frameWidth,frameHeight);
		outerFrame.validate();

		sendGuiChangeMessage();

		// Moves the FC no-floor window to sit beside the frame at its new width.
		if(fcPanels!=null && fcPanels.noFloorFrame != null)
			fcPanels.noFloorFrame.noFloorFrameMove(frameWidth, frameY);
		}

	/**
	 * Sends shutdown message 2 when a sender exists, sleeps 10 seconds so it can act, then exits.
	 */
	void sendShutdown() {
 		if(sender != null) sender.sendMessage(2,null); // shutdown
		try{ Thread.sleep(10000);
		}catch(InterruptedException ie){}
 		System.exit(0);
    	}


	/**
	 * Pins preferred, minimum, maximum and current size to one value so GridBagLayout keeps the
	 * component at exactly this size.
	 */
	public void setAllSize(Component component, int w, int h) {

		Dimension dim = new Dimension(w,h);
		component.setPreferredSize(dim);
		component.setMaximumSize(dim);
		component.setMinimumSize(dim);
		component.setSize(dim);
		}


	/**
	 * Keeps a private copy of the message bytes so later changes to the caller's array do not
	 * affect addFC.
	 */
	public void setFCParameters(byte[] msgData) {
		fcArgs = new byte[msgData.length];
		System.arraycopy(msgData, 0, fcArgs, 0, msgData.length);
	}

	/**
	 * The first call builds the FC panels; once fcPanelsAdded is set, later calls just mark them
	 * ready and re-layout.
	 */
	public void addFC() {
		if (fcPanelsAdded) {
			fcPanelsReady = true;
			layoutGUI();
            masterGui.bottomPanel.unlockButtons();
			return;
		}

		int count;
		byte[] fcLocalArgs = fcArgs;

		// Offline, the text up to the first zero byte (from index 2) gets " 10" appended. The
		// string starts at index 0, so the two header bytes stay in place for parseArgs to skip.
		// With no zero byte the last byte is dropped.
		if(MISTC.offline){
			for(count=2; count < fcArgs.length; count++){
				if(fcArgs[count]==0) break;
			}
			if(count==fcArgs.length) count--; // drop last byte
			String fcArgsString = new String(fcArgs,0,count);
			fcArgsString +=" 10";
			fcLocalArgs = fcArgsString.getBytes();
		}

		fcPanels = new FCPanels(outerFrame,parseArgs(fcLocalArgs),MISTC.printTrace);
		fcPanelsAdded = true;
	}

	public void showFCPanels(FCPanels fcPanels, JPanel fcButtonsPanel,
	                                   JPanel fcNamesPanel, JPanel fcTextInputsPanel,
	                                   Component fcChatPanel, int clientPrivilege) {
		this.fcPanels = fcPanels;
		this.fcButtonsPanel = fcButtonsPanel;
		this.fcNamesPanel = fcNamesPanel;
		this.fcTextInputsPanel = fcTextInputsPanel;
		this.fcChatPanel = fcChatPanel;
		// Any privilege above zero grants control; a stand-up whiteboard needs the stand-up config
		// plus control or offline mode.
		hasControlPrivilege = clientPrivilege > 0;
		standupWhiteboard = standupConfig && (hasControlPrivilege || offline);
		// The chat component must be a TextArea; this cast and those in layoutGUI depend on it.
		originalFCChatRows = ((TextArea) this.fcChatPanel).getRows();
		fcPanelsReady = true;
		// Setting fcPanelsStarted releases the wait loop in any layoutGUI that is polling for it.
		fcPanelsStarted = true;
		layoutGUI();
        masterGui.bottomPanel.unlockButtons();
	}

	public void hideFCPanels() {
		fcPanelsReady = false;
		layoutGUI();
	}

	/**
	 * If the panel is already ready, this only unlocks the buttons. Otherwise a new PCPanel is
	 * created; the field and ready flag are set later through showPCPanel.
	 */
	public void addPCPanel(byte[] argBytes) {
		if (pcPanelReady) {
            masterGui.bottomPanel.unlockButtons();
			return;
		}

		pcPanel = new PCPanel(outerFrame,parseArgs(argBytes),MISTC.printTrace);
	}

	public void showPCPanel(PCPanel pcPanel) {
		this.pcPanel = pcPanel; // the login screen shows before the constructor's result is assigned
		pcPanelReady = true;
		layoutGUI();
        masterGui.bottomPanel.unlockButtons();
	}

	public void hidePCPanel() {
		pcPanelReady = false;
		// Signals the panel's static done flag, then asks the play client to shut down with
		// command 9. If that throws, the method returns before re-laying out the frame.
		if(pcPanel!=null) PCPanel.done = true;

		try{pcPanel.playClient.sendControlCommand(9,0L); // shutdown
		}catch(Exception e){return;}

		layoutGUI();
	}

	public void addRCPanel(byte[] argBytes) {
		if (rcPanelReady) {
			masterGui.bottomPanel.unlockButtons();
			return;
		}

		// The new panel is not stored here; rcPanel is set only when showRCPanel is called with
		// it.
		new RCPanel(outerFrame,parseArgs(argBytes),MISTC.printTrace);
	}

	public void showRCPanel(RCPanel rcPanel) {
		this.rcPanel = rcPanel;
		rcPanelReady = true;
		layoutGUI();
		masterGui.bottomPanel.unlockButtons();
	}

	public void hideRCPanel() {
		rcPanelReady = false;
		// Marks the panel done and hides its status frame before the record client is told to shut
		// down.
		if(rcPanel!=null){
			rcPanel.done = true;
		    if(rcPanel.statusFrame != null)
								    rcPanel.statusFrame.currentVisibility = false;
		}

		// Command 0 shuts down the record client, then the status frames are disposed. Any
		// exception, including when no panel exists, returns before relayout.
		try{rcPanel.recordClient.sendControlCommand(0); // shutdown
 		    if(rcPanel.includeMiniStatus)
			    	                   rcPanel.statusFrame.miniStatusFrame.dispose();
      		rcPanel.statusFrame.dispose();
		}catch(Exception e){return;}

		layoutGUI();
		}

	/**
	 * Skips a two-byte header, reads up to the first zero byte, and splits on spaces with
	 * double-quoted arguments kept whole. Example: header plus a "b c" gives {"a", "b c"}.
	 */
	String[] parseArgs(byte[] commandArgsIn) {
		int offset;
		for(offset=2;
	             offset<commandArgsIn.length && commandArgsIn[offset]!=0;offset++);
		String commandArgs = new String(commandArgsIn,2,offset-2);
		// First pass only counts arguments so the array can be sized; an unclosed quote or a last
		// unspaced token stops the count after counting that token.
		int argCount=0;
		String argLine = new String(commandArgs).trim();
		while(argLine.length()>0){
			argCount++;
			argLine = argLine.trim();
			int spaceOffset;
			int endOffset;
			if(argLine.charAt(0)=='"'){
				argLine = argLine.substring(1);
				endOffset=argLine.indexOf('"');
				if(endOffset<0) {
					break;
					}
				spaceOffset = endOffset+1;
				if(spaceOffset<argLine.length() && argLine.charAt(spaceOffset)!=' ') break;
			}else{
				spaceOffset=argLine.indexOf(' ');
				if(spaceOffset<0) {
					break;
					}
				}
			argLine = argLine.substring(spaceOffset);
			}
		String[] args = new String[argCount];
		if(args.length==0) return args;
		String argLine2 = commandArgs;

		argCount=0;

		// Second pass repeats the scan on the original text and fills the array; quotes are
		// stripped from quoted arguments.
		while(argCount < args.length){
			argLine2 = argLine2.trim();
			int spaceOffset;
			if(argLine2.charAt(0)=='"'){
				argLine2 = argLine2.substring(1);
				spaceOffset=argLine2.indexOf('"');
				if(spaceOffset<0) {
					break;
					}
				int endOffset=spaceOffset+1;
				if(endOffset<argLine.length() && argLine2.charAt(endOffset)!=' ') break;
				args[argCount++]=argLine2.substring(0,spaceOffset);
				// continue after the closing quote
				spaceOffset = endOffset;
			}else{
				spaceOffset=argLine2.indexOf(' ');
				// A last token with no trailing space runs to the end of the string.
				if(spaceOffset<0) spaceOffset=argLine2.length();
				args[argCount++]=argLine2.substring(0,spaceOffset);
			}
			argLine2 = argLine2.substring(spaceOffset);
			}

		return args;
		}




    /**
     * Recomputes screen geometry each time, so plugging in or removing a monitor is picked up at
     * the next layout. It then sends message 28 when a second screen exists, followed by the
     * window-attributes message.
     */
    public void sendGuiChangeMessage() {
	    if(offline) standupWhiteboard = standupConfig;

	    Dimension dim =  Toolkit.getDefaultToolkit().getScreenSize();
	    screenHeight =  (int)dim.getHeight();
	    screenWidth =  (int)dim.getWidth();
	    getSecondScreenSize();

        if(secondScreenHeight>0)
	    		sender.sendMessage(28,null); // second screen present

	    if(MISTC.printTrace){
			sender.sendLog("PRIMARY SCREEN H:"+screenHeight+" W:"+screenWidth);
			sender.sendLog("SECONDARY SCREEN H:"+secondScreenHeight+" W:"+secondScreenWidth+" X:"+secondScreenX+" Y:"+secondScreenY);
			}

	    // Fourteen values at two bytes each: frame size, whiteboard size, screen size, second
	    // whiteboard size, frame position, whiteboard position and second whiteboard position, in
	    // that order.
	    byte[] paramBytes = new byte[28];

	    paramBytes[0]=shortToByte1(frameWidth);
	    paramBytes[1]=shortToByte2(frameWidth);
	    paramBytes[2]=shortToByte1(frameHeight);
	    paramBytes[3]=shortToByte2(frameHeight);

	    if(secondScreenHeight>0 && standupWhiteboard){
			masterGui.bottomPanel.projctr.setText("Swap");
			masterGui.bottomPanel.projctr.setVisible(true);
			masterGui.bottomPanel.okProjctr = true;
			}

	    wbdWidth = screenWidth;
	    wbdHeight = screenHeight;

	    // A stand-up whiteboard takes a whole screen: the primary one when swapped, otherwise the
	    // second. Without it, the whiteboard sits to the right of the frame on the same screen.
	    if(standupWhiteboard && secondScreenHeight != 0){
			if(windowsAreSwapped){
				wbdWidth = screenWidth;
				wbdHeight = screenHeight;
			}else{
				wbdWidth = secondScreenWidth;
				wbdHeight = secondScreenHeight;
				}
			}else{
			wbdWidth=wbdWidth-frameWidth;
	        wbdXPosition = frameWidth;
			if(platformIsMacOSX && (!windowsAreSwapped || secondScreenHeight == 0)) wbdHeight=wbdHeight-40;
			}

		// With two screens and no stand-up whiteboard, the first whiteboard shares the frame's
		// screen and the second fills the other screen.
		if(!standupWhiteboard && secondScreenHeight>0){
			if(windowsAreSwapped){
				wbdXPosition = secondScreenX+frameWidth;
				wbdYPosition = !platformIsMacOSX? secondScreenY:secondScreenY-40;
				wbdWidth = secondScreenWidth-frameWidth;
				wbdHeight = secondScreenHeight;
				wbd2XPosition = 0;
				wbd2YPosition = 0;
				wbd2Width = screenWidth;
				wbd2Height = screenHeight;
				if(platformIsMacOSX) wbd2Height-=40;
			}else{
				wbdXPosition = frameWidth;
				wbdYPosition = 0;
				wbdWidth = screenWidth-frameWidth;
				wbdHeight = screenHeight;
				wbd2XPosition = secondScreenX;
				wbd2YPosition = secondScreenY;
				wbd2Width = secondScreenWidth;
				wbd2Height = secondScreenHeight;
				if(platformIsMacOSX){
					wbdHeight -= 20;
					wbd2YPosition += 20;
					wbd2Height -= 20;
					}
				}
			}

	    // Fixed margins per platform leave room for window borders and taskbars; which board loses
	    // 80 and which 40 depends on whether it shares the frame's screen.
	    if(platformIsWindows){
			wbdWidth -= 8;
			if((standupWhiteboard && windowsAreSwapped) ||
				(!standupWhiteboard && !windowsAreSwapped)){
				wbdHeight -= 80;
				wbd2Height -= 40;
				}else{
				wbdHeight -= 40;
				wbd2Height -= 80;
				}
			}else{
			// Linux OSX
			if(windowsAreSwapped){
				wbdHeight -= 20;
				if(standupWhiteboard && secondScreenWidth>0){
					wbdYPosition = 20;
					wbdHeight -= 20;
					}else{
					wbdYPosition = 0;
					}
				}else{
				wbdHeight -= 20;
				if(standupWhiteboard && secondScreenWidth>0){
					wbdYPosition = 0;
					}else if(windowsAreSwapped){
						wbdYPosition = 0;
				  		}else{
						wbdYPosition = 20;
						}
				}
			}

		if(isWindows7or8) wbdWidth -= 7;

	    // Fits each board to 4:3 inside its space. Example: 1000x700 has ratio 1.43 > 1.33, so
	    // width becomes 700*4/3 = 933. With no second screen, 0/0 is NaN, the test is false and
	    // the width stays 0.
	    float ar = 4.0f/3.0f;
	    if((float)wbdWidth/wbdHeight < ar){
			wbdHeight = (int)((float)wbdWidth/ar);
		}else{
			wbdWidth = (int)((float)wbdHeight*ar);
		}

	    if((float)wbd2Width/wbd2Height < ar) {
			wbd2Height = (int)((float)wbd2Width/ar);
		} else {
			wbd2Width = (int)((float)wbd2Height*ar);
		}

	    // A stand-up whiteboard is centred horizontally on its own screen after the aspect fit.
	    if(standupWhiteboard && secondScreenHeight > 0 )
		{
			if(windowsAreSwapped)
			{
				wbdXPosition = (screenWidth-wbdWidth)/2;
			}
			else
			{
				wbdXPosition = secondScreenX+((secondScreenWidth-wbdWidth)/2);
			}
		}

		// The second board is centred on the screen the frame is not on, adding to any offset set
		// above.
		if(windowsAreSwapped)
		{
				wbd2XPosition += (screenWidth-wbd2Width)/2;

				wbd2YPosition = platformIsMacOSX?20:0;

		}
		else
		{
				wbd2XPosition += (secondScreenWidth-wbd2Width)/2;

				wbd2YPosition = secondScreenY;

		}

		paramBytes[4]=shortToByte1(wbdWidth);
	    paramBytes[5]=shortToByte2(wbdWidth);
	    paramBytes[6]=shortToByte1(wbdHeight);
	    paramBytes[7]=shortToByte2(wbdHeight);
	    paramBytes[8]=shortToByte1(screenWidth);
	    paramBytes[9]=shortToByte2(screenWidth);
	    paramBytes[10]=shortToByte1(screenHeight);
	    paramBytes[11]=shortToByte2(screenHeight);

	    paramBytes[12]=shortToByte1(wbd2Width);
	    paramBytes[13]=shortToByte2(wbd2Width);
	    paramBytes[14]=shortToByte1(wbd2Height);
	    paramBytes[15]=shortToByte2(wbd2Height);

	    paramBytes[16]=shortToByte1(frameX);
	    paramBytes[17]=shortToByte2(frameX);
	    paramBytes[18]=shortToByte1(frameY);
	    paramBytes[19]=shortToByte2(frameY);
	    paramBytes[20]=shortToByte1(wbdXPosition);
	    paramBytes[21]=shortToByte2(wbdXPosition);
	    paramBytes[22]=shortToByte1(wbdYPosition);
	    paramBytes[23]=shortToByte2(wbdYPosition);
	    paramBytes[24]=shortToByte1(wbd2XPosition);
	    paramBytes[25]=shortToByte2(wbd2XPosition);
	    paramBytes[26]=shortToByte1(wbd2YPosition);
	    paramBytes[27]=shortToByte2(wbd2YPosition);

	    sender.sendMessage(6,paramBytes); // window attributes

		}

	/**
	 * Runs only once: startedShutdown is set before the null check, so a call with no record panel
	 * still blocks later calls. The monitor then quits the application.
	 */
	void checkUpload() {

		if(startedShutdown) return;
		startedShutdown = true;
		if(rcPanel==null) return;

		// Cleared before the command, so an upload that ends before the monitor runs still counts.
		rcPanel.uploadCompleted = false;
		rcPanel.recordClient.sendControlCommand(0); // shutdown

		checkMonitor = new checkUploadMonitor();
		checkMonitorThread = new Thread(checkMonitor);
		checkMonitorThread.start();
		}

/**
 * Polls every 250 ms for up to 1200 tries (about 5 minutes) and then clicks quit whether or not
 * the upload finished.
 */
class checkUploadMonitor extends Thread {
		int timeout = 1200;

		public void run() {
			while(timeout-- > 0){
				if(rcPanel.uploadCompleted) break;
				try{sleep(250);
				}catch(InterruptedException ie){}
				}
			masterGui.topPanel.quitButtonClicked();
			}
		}

	public static void setWeHaveTheFloor(boolean floorAction) {
		OuterFrame.weHaveTheFloor = floorAction;
		}

    /**
     * With two or more screens, takes the first screen whose bounds start at a nonzero X, or the
     * last screen if all start at 0. With one screen, height and width are zeroed and X and Y keep
     * their earlier values.
     */
    void getSecondScreenSize()
    {
		GraphicsEnvironment environment =GraphicsEnvironment.
                                     getLocalGraphicsEnvironment();
		GraphicsDevice[] screens = environment.getScreenDevices();
        if(screens.length >= 2)
		{
       		for (int i = 0; i < screens.length; i++) {
	        	Rectangle rect = screens[i].getConfigurations()[0].getBounds();
				secondScreenHeight = (int)rect.getHeight();
				secondScreenWidth = (int)rect.getWidth();
				secondScreenX = (int)rect.getX();
				secondScreenY = (int)rect.getY();
				if(secondScreenX !=0) break;
		  	}
		}
		else
		{
			secondScreenHeight = 0;
			secondScreenWidth = 0;
		}
	}

    /**
     * Negative values are moved into the 16-bit unsigned range first, e.g. -1 becomes 65535.
     */
    byte shortToByte1(int short2){
		int tempShort = short2;
		if(short2 < 0)
		{
			tempShort = 0x00010000 + short2;
		}

		return ushortToByte1(tempShort);
    }

    byte shortToByte2(int short2){
		int tempShort = short2;
		if(short2 < 0)
		{
			tempShort = 0x00010000 + short2;
		}

		return ushortToByte2(tempShort);
    }

    /**
     * Returns the high byte; values above 0x7f are stored as 0x7f minus the value, e.g. 255 gives
     * -128. Small values pass through unchanged, e.g. 400 gives 1.
     */
    byte ushortToByte1(int ushort) {
		int bp1;
		bp1 = ushort >> 8;
		byte bp1Byte;
	    if(bp1<=0x7f){
			bp1Byte = (byte)bp1;
			}
		else{
			bp1Byte = (byte)(0x7f-bp1);
			}
		return bp1Byte;
		}

	/**
	 * Returns the low byte with the same above-0x7f mapping, e.g. 400 gives 144, stored as
	 * 0x7f-144 = -17.
	 */
	byte ushortToByte2(int ushort) {
		int bp2;
		bp2 = ushort - (256*(ushort>>8));
		byte bp2Byte;
	    if(bp2<=0x7f){
			bp2Byte = (byte)bp2;
			}
		else{
	    	bp2Byte = (byte)(0x7f-bp2);
	    	}
	    return bp2Byte;
	    }

    }
