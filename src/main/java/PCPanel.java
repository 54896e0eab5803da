/*
 * Builds a small Swing play-control panel for a playback server and drives its connection. The
 * constructor reads positional launch arguments: host, base port, login mode, semester, course ID,
 * user, password, display flag, file and slide. It then starts a PC thread that creates the
 * PlaybackClient, optionally logs in, lays out the controls, reads the session list and hands the
 * panel to the outer frame. Setup is ordered: buildPlayerControl must run first because
 * createButtons creates the slider and position field that MessageReader later receives. The
 * static done flag is shared by shutdownPlayer, the setup timeout and popupErrorBox, and stops
 * further error dialogs once set.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class PCPanel extends JPanel
{
  protected static String version = "5.2.1";

  /**
   * popupErrorBox positions its dialog relative to these values, 70 pixels below windowY with the
   * default height of 140.
   */
  static int windowWidth = 165;
  static int windowHeight = 140;
  static int windowX = 0;
  static int windowY = 0;

  public Label newPCLabel = new Label ("MISTC Play Control", Label.CENTER);
  /**
   * Static so the static popupErrorBox can log through it; each new panel replaces the value.
   */
  static OuterFrame outerFrame;
  public PCPanel pcPanel;
  boolean printTrace;

  protected JToggleButton nextSlideButton = new JToggleButton("");
  protected JToggleButton prevSlideButton = new JToggleButton("");
  protected static JToggleButton playButton  = new JToggleButton("");
  protected static JToggleButton stopButton  = new JToggleButton("");
  protected static JToggleButton pauseButton = new JToggleButton("");
  protected static JButton aboutButton = new JButton();
  /**
   * These start with stop selected, matching stopButton.setSelected(true) in createButtons.
   */
  public boolean playButtonWasSelected = false;
  public boolean pauseButtonWasSelected = false;
  public boolean stopButtonWasSelected = true;
  public JPanel filePosition;
  public JPanel spacer;
  public JSlider fileSlider;
  public JLabel totalLabel;
  public  JLabel sliderPad;
  public JTextField next;
  public  JTextField positionText, total;
  protected ButtonGroup buttonGroup;       
  public JComboBox fileList = new JComboBox();

  /**
   * Once true, popupErrorBox returns before logging or showing anything.
   */
  public static  boolean done = false;
  public String commandLineUsername = "";
  public String commandLinePassword = "";
  public String commandLineCourseID = "";
  /**
   * Three spaces is the blank value; a semester argument of "0" is turned back into it.
   */
  public String thisSemester = "   ";
  public String commandLineFilename = "";
  public String commandLineSlideNumber = "";
  /**
   * When this is null the constructor falls back to "localhost"; lookForLocalHost fills it only
   * while it is still null.
   */
  public String localHostIPAddress = null;
  public boolean showLoginScreen = false;
  public boolean passLoginParameters = false;
  public boolean connectionEstablished = false;
  public boolean authenticated = false;
  public boolean readyForFileSelection = false;
  public boolean showRecordNotTime = false;
  public boolean fileHasBeenSelected = false;
  public EmptyBorder skinnyBorder = new EmptyBorder (2, 1, 2, 1);
  static boolean receivedShutdownCommand = false;
  MessageReader messageReader;
  /**
   * shutdownPlayer polls this flag while it waits for the server to acknowledge the shutdown
   * command.
   */
  public boolean playerShuttingDown = false;

  PlaybackClient playClient;

  /**
   * Argument positions: 0 host ("0" means local), 1 base port, 2 ignored geometry, 3 login mode, 4
   * semester, 5 course ID ("0" means none), 6 username, 7 password, 8 record-or-time flag, 9
   * filename, 10 slide number. With fewer than two arguments, or a non-numeric port, it logs and
   * returns without starting the PC thread, so the panel stays empty.
   */
  public PCPanel (OuterFrame tempOuterFrame, String[] args, boolean printTrace)
  {
    outerFrame = tempOuterFrame;
    pcPanel = this;
    done = false; // a panel opened again in the same run
    this.printTrace = printTrace;

    if (args.length < 2)
    {
      outerFrame.sender.sendLog ("Play Control cannot run without two arguments (Play Server IP address and port)");
      return;
    }

    String playHost = new String (args[0]);  // play server host
    // Everything after the last-but-first '/' is kept; for "localhost" indexOf gives -1, so
    // substring(0) keeps the whole name.
    if (playHost.equals("0"))
    {
      if (localHostIPAddress == null)
        localHostIPAddress = "localhost";
      playHost = localHostIPAddress.substring(localHostIPAddress.indexOf('/')+1);
    }

    int playPort; // play server port
    try 
    {
      // The client connects one above the given port, so an argument of "5000" gives 5001.
      playPort = (new Integer (args[1])).intValue() + 1;
    } 
    catch(NumberFormatException e) 
    {
      outerFrame.sender.sendLog ("invalid numeric value in Play Control port parameter");
      return;
    }

    if (printTrace)
      outerFrame.sender.sendLog ("MISTC Play Control version " + version + " connecting to " + playHost + "/" + playPort);
    if (args.length > 2) // ignore  geometry
      if (!args[2].equals("0") && printTrace)
        outerFrame.sender.sendLog ("warning:geometry configuration ignored; no longer accepted in MISTC Play Control");

    if (args.length > 3) // 1 show login screen, 2 pass command line values
    {
      // "2" passes the command-line values and blanks course ID and username to eight spaces, "1"
      // asks for the login screen, and any other value leaves both flags false.
      passLoginParameters = args[3].equals("2");
      showLoginScreen = args[3].equals("1");
      if (args[3].equals("2")) // display blank course id and blank user name
      {
        commandLineUsername = "        ";
        commandLineCourseID = "        ";
      }
    }

    if (args.length > 4) // allow blank semester name
    {
      thisSemester = args[4];
    }
    if (thisSemester.equals("0"))
       thisSemester = "   ";
    if (args.length > 5) // allow blank Course ID
      if (!args[5].equals("0"))
      {
        commandLineCourseID = args[5];
        if (args.length > 6) // allow blank Username if Course ID is present
          commandLineUsername = args[6];
        if (args.length > 7) // allow blank Password if Course ID is present
          commandLinePassword = args[7];
        // A real course ID turns on passing of parameters unless mode "1" already asked for the
        // login screen.
        passLoginParameters = !showLoginScreen;
        if (printTrace)
          outerFrame.sender.sendLog ("Using login parameters Username:" + commandLineUsername + " CourseID:" + commandLineCourseID);
      }
    if (args.length > 8) // flag to display elapsed time or record number
      showRecordNotTime = args[8].equals("1");
    if (args.length > 9) // allow blank filename
      commandLineFilename = args[9];
   if (args.length > 10) // allow blank Slide Number
   {
      commandLineSlideNumber = args[10];
      if (printTrace)
        outerFrame.sender.sendLog ("PLAY FILE:" + commandLineFilename + " SLIDE:" + commandLineSlideNumber);
     }

   try
   {
     // A failure here only prints the stack trace, and setup goes on with the default look and
     // feel.
     UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
   } catch (Exception e) { e.printStackTrace(); }
   // Connecting, logging in and building the GUI all happen on this thread, so the constructor
   // returns at once.
   PC pc = new PC(playHost, playPort);
   (new Thread(pc)).start(); // makes connection and builds GUI
        
  } // end constructor
 
  
  /**
   * Sends command 9 only if connected, then waits in 250 ms steps, 40 at most, about ten seconds,
   * for playerShuttingDown. It sets done either way. If no client exists yet it returns early, and
   * done is left unchanged.
   */
  void shutdownPlayer()
  {
    receivedShutdownCommand = true;
    if ((playClient == null) || (playClient.pc == null))
      return;
    if (playClient.pc.connectionEstablished)
      playClient.sendControlCommand (9, 0L); // tell the server we are shutting down
    int ackTimeout = 40;
    while (!playerShuttingDown && (ackTimeout-- > 0))
      try { Thread.sleep(250); } catch (InterruptedException e) { }
    if (ackTimeout <= 0)
      System.out.println("ACK timeout in PCPanel.shutdownPlayer()");
    done = true;
  } 

  class PC implements Runnable
  {
    String playIPAddress;
    int playPort; 
    
    public PC(String playIPAddress, int playPort)
    {
      this.playIPAddress = playIPAddress;
      this.playPort = playPort;
    } 
  
    /**
     * A failed login returns before any controls are built. If completePlayerControl stops early
     * on a timeout or error, this method still marks the panel ready and shows it.
     */
    public void run()   
    {
      playClient = new PlaybackClient (pcPanel, playIPAddress, playPort);
      if ((showLoginScreen || passLoginParameters) && !playClient.login())
        return;
      buildPlayerControl();
      completePlayerControl();
      readyForFileSelection = true;
      outerFrame.showPCPanel(pcPanel);
      
    } // end run

  } // end PC

  /**
   * createButtons must come first because it creates fileSlider and positionText, which are laid
   * out and wired here. Every listener captures the playClient that run has already set.
   */
  void buildPlayerControl()
  {
    createButtons();    
    fileList.setMaximumRowCount (4);
    fileList.setFont(new Font("SansSerif", Font.BOLD, 10));
    totalLabel = new JLabel ("Length");
    totalLabel.setFont (new Font ("SansSerif", Font.BOLD, 9));
    // Record mode shows plain counts; otherwise the fields use an h:mm:ss form.
    if (showRecordNotTime)
    {
      total = new JTextField("0", 5);
      next = new JTextField("0", 5);
    }
    else
    {
      total = new JTextField("0:00:00", 5);
      next = new JTextField("0:00:00", 5);
    }
    JPanel pTotal = new JPanel();
    pTotal.setLayout(new FlowLayout());
    totalLabel.setBorder (skinnyBorder);
    totalLabel.setPreferredSize (new Dimension (35, 20));
    pTotal.add(totalLabel);
    pTotal.add(total);
    aboutButton.setBorder (skinnyBorder);
    aboutButton.setPreferredSize (new Dimension (45, 20));
    pTotal.add (aboutButton);
    JPanel buttonRow = new JPanel();
    buttonRow.setLayout (new FlowLayout (FlowLayout.CENTER));
    buttonRow.add        (prevSlideButton);       
    buttonRow.add        (stopButton);
    buttonRow.add        (pauseButton);
    buttonRow.add        (playButton);
    buttonRow.add        (nextSlideButton);
    prevSlideButton.addActionListener (new prevSlideListener(playClient));
    stopButton.addActionListener      (new stopListener(pcPanel,playClient));
    pauseButton.addActionListener     (new pauseListener(pcPanel,playClient));
    playButton.addActionListener      (new playListener(pcPanel,playClient));
    nextSlideButton.addActionListener (new nextSlideListener(playClient));
    aboutButton.addActionListener     (new aboutButtonListener(pcPanel, playClient));
    // One SliderListener object serves both change and mouse events and writes into the next
    // field.
    SliderListener sliderListener = new SliderListener (pcPanel, playClient, fileSlider, next); 
    fileSlider.addChangeListener (sliderListener);
    fileSlider.addMouseListener  (sliderListener);
    sliderPad = new JLabel ("");    
    // Matches the 165 by 140 window size kept in windowWidth and windowHeight.
    setMaximumSize (new Dimension (165, 140));
    setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
    newPCLabel.setFont (new Font ("SansSerif", Font.BOLD, 14));
    newPCLabel.setForeground (Color.blue);
    // A 2-pixel black bar across the top of the panel.
    spacer = new JPanel();
    spacer.setPreferredSize (new Dimension(165, 2));
    spacer.setBackground (Color.black);
    add (spacer);
    add (newPCLabel);
    add (buttonRow);
    add (pTotal);
    add (fileList);
    add (fileSlider);
    add (sliderPad);
    positionText.setPreferredSize (new Dimension (100, 15));
    add (positionText);
       
  } // end builPlayerControl

  // wait for the 'starting' message from the server, then create
  // the file list, heartbeat thread, and the message reader
  void  completePlayerControl()
  {
    byte playerState;
    playerState = 0;
    // Sized to the 14 bytes that follow each 'M' message during the wait below.
    byte skippedBytes[] = new byte[14];
    try 
    { 
      // Command 11 with a zero argument asks the server to start; the reply is awaited in the loop
      // below.
      playClient.sendControlCommand (11, 0L);
      ////////////////////
      // wait for the response
      int i;
      // Up to 30 passes, one second apart, roughly 30 seconds in all. Each pass drains the
      // available bytes one at a time until it sees 'X' (ready) or '['. Any other byte except 'M'
      // is dropped.
      for (i = 0; i < 30; i++)
      {
        while (playClient.inFromPlayer.available() > 0 && playerState != 'X' && playerState != '[')
        {
          playerState = (byte)playClient.inFromPlayer.read();
          if (playerState == 'M') // skip the 14 bytes that follow
            playClient.inFromPlayer.read(skippedBytes);
        }
        if (playerState == 'X' || playerState == '[')
          break;
        else 
          try {Thread.sleep(1000);} catch(InterruptedException e) {System.err.println("PCPanel exception:" + e);}
      }
      // i reaches 30 only when the loop never broke; setting done also suppresses later popups.
      if (i >= 30)
      {
        outerFrame.sender.sendLog ("*** playback server setup timed out");
        done = true;
        return;
      }
      // Returning here means no file list, heartbeat or message reader is started.
      if (playerState == '[') // PLAY found no recordings
      {
        popupErrorBox ("PLAY has no recordings to play");
        return;
      }
    }
    catch (IOException e) 
    { 
      // The popup is shown only while not shut down and while the outer frame reports the panel
      // ready.
      if (!done && outerFrame.pcPanelReady)
        popupErrorBox ("Play Control lost connection to PLAY Server");
      return; 
    }
    ////////////////////
    // setup and populate the file list
    try
    {
      // Wire format: a two-byte length, two bytes that are skipped, then that many bytes of
      // session names separated by slashes.
      byte[] fileNameLength = new byte[2];
      DataInputStream listIn = new DataInputStream (playClient.inFromPlayer); // the list may come in several packets
      listIn.readFully (fileNameLength);
      byte[] fileNameBytes = new byte [bytesToShort (fileNameLength[0], fileNameLength[1])];
      playClient.inFromPlayer.read (); // skip 2 bytes
      playClient.inFromPlayer.read ();
      listIn.readFully (fileNameBytes);
      // The delimiter argument is a set of characters, so each single '/' splits, and empty tokens
      // between slashes are dropped.
      StringTokenizer tokenizer = new StringTokenizer (new String(fileNameBytes), "//");
      // This placeholder takes index 0, which is why fileSelectListener subtracts one from the
      // selected index.
      fileList.addItem ("CHOOSE SESSION");
      int length;
      int maxLength = 0;
      while (tokenizer.hasMoreTokens())
      {
        String menuItem = new String (tokenizer.nextToken());
        length = menuItem.length();
        if (length > maxLength)
          maxLength = length;
        // length keeps the untruncated size. For "session1.dat" (12) the item is the first 8
        // characters, "session1"; for a 40-character name it is cut to 30, and min(36, 30) keeps
        // all 30. A token shorter than four characters makes substring throw, which ends setup in
        // the catch below.
        if (length > 30)    // restrict to 30 chars
          menuItem = menuItem.substring(0,30);
        fileList.addItem (menuItem.substring(0,Math.min(length-4, menuItem.length()))); // but hide the extension
      }
      // With exactly one session the placeholder is removed and only that session remains listed.
      if (fileList.getItemCount() == 2)
        fileList.removeItem("CHOOSE SESSION");
      // maxLength is measured before truncation; names of up to 22 characters get the 11-point
      // font.
      if (maxLength <= 22)
        fileList.setFont(new Font("SansSerif", Font.BOLD, 11));        
      else
        fileList.setFont(new Font("SansSerif", Font.BOLD, 9));        
    }
    catch (Exception e) 
    {
      // exceptions are also thrown when player shuts down after an error
      // in this circumstance we just want to produce a log file entry
      if (!done && outerFrame.pcPanelReady)
        outerFrame.sender.sendLog("MISTC Play Control lost connection to PLAY server");
      return;
    }
    // Attached only after the list is filled, so adding items sends nothing to the server.
    fileList.addItemListener (new fileSelectListener(fileList, playClient));
    (new HeartbeatPC(pcPanel, playClient)).start();
    // The reader shares inFromPlayer and starts only after the list bytes have been consumed, so
    // it never sees them.
    messageReader = new MessageReader (pcPanel, playClient.inFromPlayer, next, total, positionText, fileSlider);
    messageReader.start();

  } // end completePlayerControl

  /**
   * Combines two bytes high-first as 256*high+low, so (1, 44) gives 300. A negative byte b is
   * mapped to 127-b, so -1 becomes 128.
   */
  public int bytesToShort (byte byte1, byte byte2) // handle Java signed bytes
  {
    int intValue1 = byte1;
    if (intValue1 < 0)
      intValue1 = Byte.MAX_VALUE - intValue1;
    int intValue2 = byte2;
    if (intValue2 < 0)
      intValue2 = Byte.MAX_VALUE - intValue2;
    return 256 * intValue1 + intValue2;
  }
  
  /**
   * Icons load from the java.class.path value joined with "/" and the file name. Each toggle has
   * an up image, a down image when selected, and the up image again when disabled.
   */
  private void createButtons() 
  {
      Dimension buttonSize = new Dimension(25, 25);
      String classPath = System.getProperty("java.class.path", ".");
      ImageIcon prev_dn = new ImageIcon(classPath + "/prevSlide_dn.gif");
      ImageIcon prev_up = new ImageIcon(classPath + "/prevSlide_up.gif");
      ImageIcon play_dn = new ImageIcon(classPath + "/play_dn.gif");
      ImageIcon play_up = new ImageIcon(classPath + "/play_up.gif");
      ImageIcon next_dn = new ImageIcon(classPath + "/nextSlide_dn.gif");
      ImageIcon next_up = new ImageIcon(classPath + "/nextSlide_up.gif");
      ImageIcon stop_dn = new ImageIcon(classPath + "/stop_dn.gif");
      ImageIcon stop_up = new ImageIcon(classPath + "/stop_up.gif");
      ImageIcon pause_dn = new ImageIcon(classPath + "/pause_dn.gif");
      ImageIcon pause_up = new ImageIcon(classPath + "/pause_up.gif");
      // The slider runs from 0 to 500 and starts at 0.
      fileSlider = new JSlider (JSlider.HORIZONTAL, 0, 500, 0);
      if (showRecordNotTime)
        positionText = new JTextField("0", 4);
      else
        positionText = new JTextField("0:00:00", 7);
      positionText.setHorizontalAlignment (JTextField.CENTER);
      positionText.setEditable (false);
      prevSlideButton.setIcon (prev_up);
      prevSlideButton.setSelectedIcon (prev_dn);
      prevSlideButton.setDisabledIcon (prev_up);
      prevSlideButton.setToolTipText ("Previous Slide");
      prevSlideButton.setPreferredSize(buttonSize);
      playButton.setIcon (play_up);  
      playButton.setSelectedIcon (play_dn);
      playButton.setDisabledIcon (play_up);
      playButton.setToolTipText ("Play");
      playButton.setPreferredSize(buttonSize);
      pauseButton.setIcon (pause_up);
      pauseButton.setSelectedIcon (pause_dn);
      pauseButton.setDisabledIcon (pause_up);
      pauseButton.setToolTipText ("Pause");
      pauseButton.setPreferredSize(buttonSize);
      nextSlideButton.setIcon (next_up);
      nextSlideButton.setSelectedIcon (next_dn);
      nextSlideButton.setDisabledIcon (next_up);
      nextSlideButton.setToolTipText ("Next Slide");
      nextSlideButton.setPreferredSize(buttonSize);
      stopButton.setIcon (stop_up);
      stopButton.setSelectedIcon (stop_dn);
      stopButton.setDisabledIcon (stop_up);
      stopButton.setToolTipText ("Stop");
      stopButton.setSelected(true);
      stopButton.setPreferredSize(buttonSize);
      aboutButton.setFont (new Font ("SansSerif", Font.BOLD, 9));
      aboutButton.setText ("About");

      // The group keeps the five toggles mutually exclusive, with stop selected at the start.
      buttonGroup = new ButtonGroup();
      buttonGroup.add(prevSlideButton);
      buttonGroup.add(stopButton);
      buttonGroup.add(pauseButton);
      buttonGroup.add(playButton);
      buttonGroup.add(nextSlideButton);

  } // end createButtons

  /**
   * On a selection it sends one 15-byte message: 'O', the session index, then 13 ASCII '0' filler
   * bytes. It then resets the position and total fields to zero in the current display mode.
   */
  class fileSelectListener implements ItemListener 
  {
    JComboBox fileListRef; 
    PlaybackClient playClient;
    byte[] buffer = new byte[15];
   
    public fileSelectListener ( JComboBox fileListRef, PlaybackClient playClient ) 
    {
      this.fileListRef = fileListRef;
      this.playClient = playClient;
    } 

    public void itemStateChanged (ItemEvent e) 
    {                
      // Events that arrive before run finishes setup are ignored.
      if (!readyForFileSelection)
         return;
      byte fillerBytes[] = "000000000000000".getBytes();
      int index = 0;                                
      // Only SELECTED events are handled; the DESELECTED event for the previous item is ignored.
      if (e.getStateChange() == ItemEvent.SELECTED)     
      {
        fileHasBeenSelected = true;
        // The placeholder sits at position 0, so the first real session is sent as 0 and the
        // placeholder itself as -1.
        index = fileListRef.getSelectedIndex()-1;
        buffer[0] = 'O';  // file has been selected
        // The cast keeps only the low 8 bits, so indexes above 127 are sent as negative bytes.
        buffer[1] = (byte)index;
        // Only 13 of the 15 filler characters are copied, into buffer positions 2 to 14.
        System.arraycopy (fillerBytes, 0, buffer, 2, 13);
        try
        {
          playClient.outToPlayer.write (buffer);
          playClient.outToPlayer.flush();
        } catch (Exception exception) { return; }
        if (showRecordNotTime)
        {
          total.setText      ("0");
          positionText.setText("0");
        }
        else
        {
          total.setText      ("0:00:00");
          positionText.setText("0:00:00");
        }
      }
    } // end itemStateChanged
  } // end fileSelectListener

  /**
   * At most one error frame and one dialog are kept; each new popup disposes the previous ones
   * first.
   */
  static JFrame popupFrame = null;
  static userDialog errorDialog = null;

  /**
   * Waits one second first; an interrupt or a set done flag returns without logging. An empty text
   * only removes the old frame. The x offset is 30 minus half the length, floored at 0, and the
   * width grows by 6 per character past 50 once the text exceeds 40. For example, 80 characters
   * give offset 0 and width 580, while 45 characters give offset 8 and width 370.
   */
  public static  void popupErrorBox (String errorText)
  {
    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
    if (done)
      return;
    outerFrame.sender.sendLog (errorText);
    if (popupFrame != null)
      popupFrame.dispose();
    if (errorText.length() == 0)
      return;
    popupFrame = new JFrame ("");
    // The hidden frame serves only as the dialog's owner.
    popupFrame.setVisible (false);
    int xOffset = 30 - (errorText.length() / 2);
    if (xOffset < 0)
      xOffset = 0;
    int dialogHeight = 100;
    int dialogWidth = 400;
    if (errorText.length() > 40)
      dialogWidth += (errorText.length() - 50) * 6;
    if (errorDialog != null)
      errorDialog.dispose();
    errorDialog = new userDialog (popupFrame, "Play Control Dialog", errorText);  
    errorDialog.setBounds (windowX + xOffset, windowY + windowHeight / 2, dialogWidth, dialogHeight);        
    errorDialog.setVisible (true);
  }

  /**
   * Resolves the local address and stores it only if none is set yet; an UnknownHostException
   * leaves the field unchanged. getHostAddress returns the bare numeric text, so the constructor's
   * substring after '/' keeps the whole address.
   */
  class lookForLocalHost implements Runnable
  {
    String testHostIPAddress = null;
    public void run()
    {
      try { testHostIPAddress = InetAddress.getLocalHost().getHostAddress(); } 
      catch (UnknownHostException e) { }
      if (testHostIPAddress != null)
        if (localHostIPAddress == null)
          localHostIPAddress = testHostIPAddress;
    }
  }

}
