/*
 * Builds the record-control panel from argument strings, then does the setup on a separate RC
 * thread that the constructor joins. RC lays out the transport buttons, the record-number or
 * elapsed-time field and the upload button. It then opens a RecordClient and starts a heartbeat
 * writer, the status frame's thread and an RCMessageReader. The shared done flag stops the
 * heartbeat and the reader, and the heartbeat then closes the connection. The upload listener and
 * the static byte-pair helpers encode outgoing lengths in the same form the reader decodes.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class RCPanel extends JPanel {
  protected static String version = "5.2.1";
  static int windowWidth = 165;
  static int windowHeight = 100;
  static int windowX = 0;
  static int windowY = 320;
  int statusFrameWidth=520;
  int statusFrameHeight=80;
  int statusFrameXPosition = 400;
  int statusFrameYPosition = 600;
  int miniStatusFrameXPosition=0;
  int miniStatusFrameYPosition=190;
  public Label newRCLabel = new Label("MISTC Record Control",Label.CENTER);
  /**
   * Cached local address that lookForLocalHost fills only while it is still null. A host argument
   * of "0" uses it, or sets it to "localhost" if it is null.
   */
  static String localHostIPAddress=null;
  OuterFrame outerFrame;
  boolean printTrace;
  /**
   * Shared stop flag read by the heartbeat and the message reader; it is set by shutdownRecorder
   * or by a state-14 control message.
   */
  boolean done=false;
  boolean connectionEstablished=false;
  boolean includeMiniStatus=false;
  /**
   * Starts true so that the upload listener ignores clicks until RC.run finishes setup. It is set
   * again while an upload is chosen or sent. The listener clears it on an early exit, and the
   * reader clears it when the recorder reports completion.
   */
  boolean uploadActivated=true;
  boolean uploadCompleted=false;
  Thread rcThread=null;
  public JTextField currentMessageNumber;
  protected JToggleButton stopButton=new JToggleButton("");
  protected JToggleButton pauseButton=new JToggleButton("");
  protected JToggleButton recButton=new JToggleButton("");
  protected JButton uploadButton=new JButton();
  static EmptyBorder buttonBorder = new EmptyBorder(2,1,2,1);
  public JPanel spacer;
  protected ButtonGroup buttonGroup;
  /**
   * Because it is static, the choice taken from args[3] is shared by every panel; the reader
   * checks it for each control message.
   */
  public static boolean showRecordNotTime=false;
  public RCPanel rcPanel;
  public RC rc=null;
  public RCMessageReader msgReader;
  public StatusFrame statusFrame = null;
  RecordClient recordClient=null;

  /**
   * With fewer than two arguments this logs and returns before building anything, leaving rc and
   * rcThread null. The port used is args[1] plus one, so "0" and "5000" connect to localhost on
   * port 5001. Joining rcThread means the constructor returns only after RC.run has shown the
   * panel and started its threads.
   */
  public RCPanel(OuterFrame outerFrame, String [] args, boolean printTrace) {
    super();
    this.outerFrame=outerFrame;
    this.rcPanel=this;
    this.printTrace=printTrace; // I can never get this right
    if (args.length < 2) {
      this.outerFrame.sender.sendLog("MISTC Record Control cannot run without arguments (REC IP address and port)");
      return;
    }
    String tlmHostname=new String(args[0]);
    if (tlmHostname.equals("0")) {
      String finalIP;
      if (localHostIPAddress==null) {
        localHostIPAddress="localhost";
        finalIP=localHostIPAddress;
      }
      else {
        finalIP=localHostIPAddress;
      }
      finalIP=finalIP.substring(finalIP.indexOf('/')+1);
      tlmHostname=finalIP;
    }
    int tlmPort;
    try {
      tlmPort = new Integer(args[1]).intValue() + 1;
    }
    catch (NumberFormatException nfe) {
      this.outerFrame.sender.sendLog("invalid numeric value in MISTC Record Control port parameter: |"+args[1]+"|");
      return;
    }
    if (args.length > 2) {
      // Any third argument other than "0" turns on the mini status, and only a fourth argument of
      // exactly "1" selects record numbers over elapsed time.
      this.includeMiniStatus = !args[2].equals("0");
    }
    if (args.length > 3) {
      showRecordNotTime=args[3].equals("1");
    }
    if (this.printTrace) {
      this.outerFrame.sender.sendLog("MISTC Record Control version "+version+
	" connecting to " + tlmHostname + "/" + tlmPort);
    }
    rc=new RC(this,this.outerFrame,tlmHostname,tlmPort);
    rcThread=new Thread(rc);
    rcThread.start();
    try {
      rcThread.join();
    }
    catch (InterruptedException ie) {
    }
  }

  void shutdownRecorder() {
    // Command 9 is only sent while connected. Either way the panel is done, so the heartbeat,
    // the reader and the status frame's thread end and the status frames go away.
    if (rc != null && this.connectionEstablished) { // then still alive
      if (recordClient != null) {
        recordClient.sendControlCommand(9);
      }
    }
    done=true; // make it go away one way or other
    if (rcThread!=null) {
      rcThread.interrupt();
    }
  }

  /**
   * Runs once on rcThread. It builds this panel's Swing contents and then creates recordClient.
   * Heartbeat and RCMessageReader take their streams from recordClient, so they are created after
   * it, and the reader is registered with the client before it starts.
   */
  class RC implements Runnable {

    String tlmHostname;
    int tlmPort;
    OuterFrame outerFrame;
    RCPanel rcPanel;

    public RC(RCPanel rcPanel,OuterFrame outerFrame, String tlmHostname, int tlmPort) {
      this.rcPanel=rcPanel;
      this.outerFrame=outerFrame;
      this.tlmHostname = tlmHostname;
      this.tlmPort = tlmPort;
    } // end creator

    public void run() {

      try {
        UIManager.setLookAndFeel(
            UIManager.getCrossPlatformLookAndFeelClassName());
      }

      catch (Exception e) {
        e.printStackTrace();
      }

      createButtons();
      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      // The label and field contents follow showRecordNotTime, which the reader also uses to
      // choose what it writes into this field.
      if (showRecordNotTime) {
        controlPanel.add(new JLabel("Record Number"));
        currentMessageNumber=new JTextField("0",5);
        controlPanel.setPreferredSize(new Dimension(165,50));
      }
      else {
	controlPanel.add(new JLabel("Elapsed Time"));
        currentMessageNumber=new JTextField("0:00:00",5);
      }
      controlPanel.add(currentMessageNumber);

      JPanel buttonPanel = new JPanel();
      FlowLayout flo=new FlowLayout(FlowLayout.CENTER);
      flo.setVgap(5);
      buttonPanel.setLayout(flo);
      buttonPanel.add(stopButton);
      stopButton.addActionListener(new RstopListener(rcPanel));
      buttonPanel.add(pauseButton);
      pauseButton.addActionListener(new RpauseListener(rcPanel));
      buttonPanel.add(recButton);
      recButton.addActionListener(new RecordListener(rcPanel));
      JButton aboutButton=new JButton("About");
      aboutButton.setBorder(buttonBorder);
      aboutButton.setFont(new Font("SansSerif",Font.BOLD,9));
      buttonPanel.add(aboutButton);
      aboutButton.addActionListener(new AboutButtonListenerR());

      uploadButton.setBorder(buttonBorder);
      uploadButton.setAlignmentX(0.5f);
      uploadButton.addActionListener(new UploadButtonListener());
      // The upload button stays disabled while the connection and threads are set up, and it is
      // hidden unless the user has control privilege. It is enabled at the end of run.
      uploadButton.setEnabled(false);
      uploadButton.setVisible(outerFrame.hasControlPrivilege);

      rcPanel.setLayout(new BoxLayout(rcPanel,BoxLayout.Y_AXIS));
                                                        // vertical BoxLayout

      newRCLabel.setFont(new Font("SansSerif",Font.BOLD,14));
      newRCLabel.setForeground(Color.RED);
      spacer=new JPanel();
      spacer.setPreferredSize(new Dimension(165,2));
      spacer.setBackground(Color.BLACK);
      rcPanel.add(spacer);
      rcPanel.add(newRCLabel);
      rcPanel.add(buttonPanel);
      rcPanel.add(controlPanel);
      rcPanel.add(uploadButton);

      rcPanel.recordClient=new RecordClient(outerFrame,tlmHostname,tlmPort,printTrace,rcPanel);

      Heartbeat heartbeat=new Heartbeat(rcPanel.recordClient.outToREC);
      Thread thread=new Thread(heartbeat);
      thread.start();

      statusFrame=new StatusFrame(
		"THE RECORDER IS WAITING TO BE STARTED",true,rcPanel);
      new Thread(statusFrame).start();

      msgReader=new RCMessageReader(outerFrame,rcPanel.recordClient.inFromREC,
		currentMessageNumber,statusFrame,rcPanel);
      rcPanel.recordClient.setMessageReader(msgReader);
      msgReader.start();

      outerFrame.showRCPanel(rcPanel);
      uploadActivated=false;
      uploadButton.setEnabled(true);
    }

    /**
     * Writes a fixed 16-byte message every second until done is set or a write fails; a failed
     * write shows one disconnect dialog and stops the loop. On exit it hides the status frame and
     * closes both streams and the socket, so the connection is closed from this thread.
     */
    class Heartbeat implements Runnable {
      BufferedOutputStream outToREC;
      byte [] heartbeatMessage={'J',0,0,0x0d,0,0,0,0,0,0,0,0,0,0,0,0};

      Heartbeat(BufferedOutputStream outToREC) {
        this.outToREC=outToREC;
      }

      public void run() {
        while (!rcPanel.done) {
          try {
	    outToREC.write(heartbeatMessage);
	    outToREC.flush();
          }
          catch (IOException ioe) {
            JOptionPane.showMessageDialog(null,
	      "Recorder disconnected","MISTC Record Control",
	       JOptionPane.ERROR_MESSAGE);
            break;
          }
          try {
	    Thread.sleep(1000);
          }
          catch (InterruptedException ie) {
          }
        }
        if (rcPanel.statusFrame!=null) { // for when recorder stops
	  rcPanel.statusFrame.currentVisibility=false;
        }
        try {
          // Close errors are ignored because the panel is already ending.
          recordClient.inFromREC.close();
          recordClient.outToREC.close();
          recordClient.controlSocket.close();
        }
        catch (IOException e) {
        }
      }
    }
  }	// end RC

  /**
   * Icons are loaded by appending file names to the java.class.path value as if it were a
   * directory. The three toggle buttons share a ButtonGroup, so selecting one deselects the
   * others, and stop starts selected. A disabled button shows its up icon.
   */
  private void createButtons() {
    Dimension itemSize = new Dimension(25,25);

    String sysClassPath = System.getProperty("java.class.path",".");
    ImageIcon recordDownIcon = new ImageIcon(sysClassPath+"/record_dn.gif");
    ImageIcon playUpIcon = new ImageIcon(sysClassPath+"/play_up.gif");
    ImageIcon stopDownIcon = new ImageIcon(sysClassPath+"/stop_dn.gif");
    ImageIcon stopUpIcon = new ImageIcon(sysClassPath+"/stop_up.gif");
    ImageIcon pauseDownIcon = new ImageIcon(sysClassPath+"/pause_dn.gif");
    ImageIcon pauseUpIcon = new ImageIcon(sysClassPath+"/pause_up.gif");

    stopButton.setIcon(stopUpIcon);
    stopButton.setSelectedIcon(stopDownIcon);
    stopButton.setDisabledIcon(stopUpIcon);
    stopButton.setSelected(true);
    stopButton.setToolTipText("Stop");
    stopButton.setPreferredSize(itemSize);

    pauseButton.setIcon(pauseUpIcon);
    pauseButton.setSelectedIcon(pauseDownIcon);
    pauseButton.setDisabledIcon(pauseUpIcon);
    pauseButton.setToolTipText("Pause");
    pauseButton.setPreferredSize(itemSize);

    recButton.setIcon(playUpIcon);
    recButton.setSelectedIcon(recordDownIcon);
    recButton.setDisabledIcon(playUpIcon);
    recButton.setToolTipText("Record");
    recButton.setPreferredSize(itemSize);

    uploadButton.setPreferredSize(new Dimension(200,15));
    uploadButton.setFont(new Font("SansSerif",Font.BOLD,9));
    uploadButton.setText("Upload a Recording");
    uploadButton.setToolTipText("sends recording to Moodle for posting");

    buttonGroup=new ButtonGroup();
    buttonGroup.add(stopButton);
    buttonGroup.add(pauseButton);
    buttonGroup.add(recButton);
  }

//
// records the local host address if none has been found yet
//
  class lookForLocalHost implements Runnable {
    String testHostIPAddress=null;

    public void run() {
      try {
	testHostIPAddress=InetAddress.getLocalHost().getHostAddress();
      }
      catch (UnknownHostException e) {
      }
      // Only the first successful lookup is stored; a failed lookup leaves testHostIPAddress null
      // and the cache unchanged.
      if (testHostIPAddress != null && localHostIPAddress==null) {
	localHostIPAddress=testHostIPAddress;
      }
    }
  }

  /**
   * Only the current floor holder may upload, and uploadActivated stops a second dialog while one
   * is open or sending. Cancelling the dialog gives a null name, which is caught as a null
   * pointer. A name not ending in .nwr is also rejected, and both cases reset the flag. After a
   * successful send the flag stays set until the reader sees a 0x7d reply whose first byte is
   * zero.
   */
  class UploadButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (!outerFrame.fcPanels.currentFloorholder.equals(outerFrame.fcPanels.thisUsername)) {
	outerFrame.fcPanels.youDontHaveTheFloor();
	return;
      }
      if (uploadActivated) {
	return;
      }
      uploadActivated=true;
      FileDialog uploadFiledialog = new FileDialog(outerFrame,
      	"choose a recording (.nwr) file to upload (this may interrupt audio streaming)");
        uploadFiledialog.setDirectory(outerFrame.recordingsDirectory);
        // With the default statusFrameYPosition of 600 this is 700, which is over 600, so the
        // dialog goes to y 400.
        int dialogY=statusFrameYPosition+100;
        if (dialogY > 600) dialogY=400;
        uploadFiledialog.setLocation(outerFrame.getX()+400,dialogY);
        uploadFiledialog.setVisible(true);
        String filename=uploadFiledialog.getFile();
	try {
          if (!filename.endsWith(".nwr")) {
            outerFrame.fcPanels.processMessages.postSystemMessage(
	      "invalid filename; must end .nwr",true);
            uploadActivated=false;
            return;
          }
	}
	catch (NullPointerException npe) {
	  uploadActivated=false;
	  return;
	}
        // Joins the directory and name with a single '/', after dropping a trailing '/' or '\'
        // from the directory.
        String fullName=uploadFiledialog.getDirectory();
        if (fullName.endsWith("/") || fullName.endsWith("\\")) {
          fullName=fullName.substring(0,fullName.length()-1);
        }
        fullName += '/';
        fullName += filename;
        byte [] fullNameBytes=fullName.getBytes();	// a character may take several bytes
        int messageLength=fullNameBytes.length;
        // The header is type byte 127 followed by the name's byte count in the pair form that the
        // reader's bytesToShort decodes.
        byte [] message = {127,0,0};
        message[1]=shortToByte1(messageLength);
        message[2]=shortToByte2(messageLength);
        try {
          recordClient.outToREC.write(message);	// now send the filename
          recordClient.outToREC.write(fullNameBytes);
          recordClient.outToREC.flush();
        }
        catch (IOException ioe) {
          outerFrame.sender.sendLog("IOException sending upload filename to REC");
          uploadActivated=false;
          return;
        }
    }
  }

//
// implement FileFilter
//
   public class nwrFilter implements FileFilter {
     /**
      * Matches the .nwr suffix case-sensitively.
      */
     public boolean accept(File f) {
       return f.getName().endsWith(".nwr");
     }
     public String getDescription() {
       return "MIST/C .nwr recording files";
     }
   }

  /**
   * Encodes the high byte of n: values up to 127 stay as they are, and 128 to 255 become 127-v, so
   * 128 gives -1 and 255 gives -128, which bytesToShort reverses. n must be below 65536 for that
   * round trip to hold.
   */
  public static byte shortToByte1(int n) {
    byte return1;
    int temp=n >> 8;
    if (temp <= 127) {
      return1=(byte) temp;
    }
    else {
      return1=(byte) (127-temp);
    }
    return return1;
  }

  /**
   * Returns the low byte of n in the same form. It takes the high part as shortToByte1 does,
   * subtracts 256 times it, and encodes the remainder. For 384 the high part is 1 and the
   * remainder 128, giving -1, and bytesToShort(1,-1) returns 384 again.
   */
  public static byte shortToByte2(int n) {
    byte return1;
    int temp=n >> 8;
    byte return2;
    if (temp <= 127) {
      return2=(byte) temp;
    }
    else {
      return2=(byte) (127-temp);
    }
    temp=n-256*temp;
    if (temp <= 127) {
      return1=(byte) temp;
    }
    else {
      return1=(byte) (127-temp);
    }
    return return1;
  }

}
