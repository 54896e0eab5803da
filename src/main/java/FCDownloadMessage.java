import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Alert frame with either a STOP button or OK and CANCEL buttons. The choice is handled in
 * actionPerformed, which can shut down the TLM app, send the answer to it, or close
 * FCPanels.filePanel.
 */
class FCDownloadMessage extends Frame implements ActionListener {
   
   private JLabel textLine1;
   private JLabel textLine2;
   private JLabel textLine3;
   
   private FCPanels newfc;
   private boolean exitMode;
   private boolean sendMessage;
   private boolean twoButtonsMode;
   
   public FCDownloadMessage(FCPanels newfcc) {
      newfc = newfcc;
      // makeWindow uses both the layout and the shared constraints, so they must exist before it
      // is called.
      layout = new GridBagLayout();
      constraints = new GridBagConstraints();
      setBackground(Color.WHITE);
      addWindowListener(
         new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               dispose();
            }
         }
      );

      // bottomPart1 holds the single STOP button, centered between two
      // blank labels in a GridLayout of one row and three columns
      bottomPart1 = new JPanel();
      bottomPart1.setBackground(Color.WHITE);
      bottomPart1.setLayout(new GridLayout(1, 3));
      
      // create the stop button ; it is horizontally centered in bottomPart1
      okButton1 = new JButton("STOP");
      bottomPart1.add(new JLabel("     "));
      bottomPart1.add(okButton1);
      bottomPart1.add(new JLabel("     "));
      bottomPart2 = new JPanel();
      bottomPart2.setBackground(Color.WHITE);
      // Five cells in one row (blank, OK, blank, CANCEL, blank) keep the two buttons apart.
      bottomPart2.setLayout(new GridLayout(1, 5));
      //set up the dummy label
      label1 = new JLabel(" ");
      label1.setSize(65,30);
      bottomPart2.add(label1);
      //set up the ok button
      okButton2 = new JButton("OK");
      okButton2.setSize(65,30);
      okButton2.setMargin(new Insets(5,5,5,5));
      // Field initializers run before this constructor body, so buttonFont is already set here.
      okButton2.setFont(buttonFont);
      
      bottomPart2.add(okButton2);
      
      //set up the dummy label
      label2 = new JLabel(" ");
      label2.setSize(65,30);
      bottomPart2.add(label2);
      
      //set up the cancel button
      cancelButton = new JButton("CANCEL");
      cancelButton.setSize(70,30);
      cancelButton.setMargin(new Insets(5,5,5,5));
      cancelButton.setFont(buttonFont);
      bottomPart2.add(cancelButton);
      
      //set up the dummy label
      label3 = new JLabel(" ");
      label3.setSize(65,30);
      bottomPart2.add(label3);
   }

   /** makeWindow sets up and shows the message window; turning on the
   exitMode makes any button click send a shutdown to the TLM app;
   turning on the sendMessage makes the user's result go to the TLM
   app as keyword 100, 1 byte in length, containing either byte 0
   (OK or STOP) or byte 1 (CANCEL); turning on twoButtonsMode shows
   the OK and CANCEL buttons rather than the default of STOP alone;
   the message is shown as at most three lines of up to 55 chars.	  */

   public void makeWindow(boolean exitMode, boolean twoButtonsMode,
         boolean sendMessage, int xWin, int yWin, int xSize, int ySize,
         String name, String message) {
      this.exitMode=exitMode;
      this.sendMessage=sendMessage;
      this.twoButtonsMode=twoButtonsMode;
      setTitle(name);
      setLayout(layout);
      // The top cell (0,0) takes all spare height (weighty 1); the button row below it gets spare
      // width only.
      setConstraints(0,1,0,0,1,1);
      setResizable(false);
      // topPart jpanel instance variable family is set up
      topPart = new JPanel();
      // GridLayout manager with three rows and one column
      topPart.setLayout(new GridLayout(3, 1));
      topPart.setBackground(Color.WHITE);
      
      //create the labels
      textLine1 = new JLabel();
      textLine2 = new JLabel();
      textLine3 = new JLabel();
      
      //set the label backgrounds
      textLine1.setBackground(Color.WHITE);
      textLine2.setBackground(Color.WHITE);
      textLine3.setBackground(Color.WHITE);
      
      //set the label font
      textLine1.setFont(labelFont);
      textLine2.setFont(labelFont);
      textLine3.setFont(labelFont);
      
      //add the labels to the jpanel
      topPart.add(textLine1);
      topPart.add(textLine2);
      topPart.add(textLine3);
      add(topPart, constraints);
      //pick off the first line
      int markpoint = message.indexOf('\n', 0);
      if(markpoint<0) markpoint=message.length();//in case there is no line feed
      if(markpoint>55) markpoint=55; // chars to display per line is 55
      textLine1.setText(message.substring(0, markpoint));
      //pick off the next line
      int markpoint2 = message.startsWith("\n", markpoint) ? markpoint+1 : markpoint; //move past newline char
      // Clamping keeps the substring start within the string, so a message that ends at or before
      // the first break gives empty later lines instead of an exception.
      if(markpoint2 >= message.length()) markpoint2 = message.length();
      markpoint = message.indexOf('\n', markpoint2);
      if(markpoint<0) markpoint = message.length(); //in case there is no further line feed
      if(markpoint-markpoint2>55) markpoint=markpoint2+55; //limit line length to 55
      textLine2.setText(message.substring(markpoint2, markpoint));
      //pick off the next line
      markpoint2 = message.startsWith("\n", markpoint) ? markpoint+1 : markpoint; //move past newline char
      if(markpoint2 >= message.length()) markpoint2 = message.length();
      // The third label takes the rest of the message, including any further line feeds, cut to 55
      // chars.
      int lastpoint = message.length();
      if(lastpoint-markpoint2>55) lastpoint=markpoint2+55; //limit line length
      textLine3.setText(message.substring(markpoint2, lastpoint));
      setBounds(xWin,yWin,xSize,ySize);
      if(twoButtonsMode) {
         okButton2.isDefaultButton();
         okButton2.addActionListener(this);
         cancelButton.addActionListener(this);
         setConstraints(1,0,0,1,1,1);
         add(bottomPart2, constraints);
          }
      else {
         okButton1.isDefaultButton();
         okButton1.addActionListener(this);
         setConstraints(1,0,0,1,1,1);
         add(bottomPart1, constraints);
          }
      setVisible(true);
      this.toFront();
      // Cleared only after the window is shown; a click sets it true again.
      responseReceived=false;
   }

   /** the reshow window simply brings the window on top of all other
   windows if it is still active; this method expects the makeWindow
   method to have previously been called	  */

   public boolean reshowWindow() {
      // Callers can poll this: it re-raises the window while no answer has arrived, and returns
      // true once one has.
      if(!responseReceived) {
         setVisible(true);
         this.toFront();
      }
      return responseReceived;
   }

   /** disposes of this window	  */

   public void disposeWindow() {
      dispose();
   }

   /** sets the boolean to indicate whether the user has responded	  */

   public void setResponseReceived(boolean inValue) {
      responseReceived=inValue;
   }

   /**
    * GridBagLayout copies the constraints at add time, so the one shared object can be changed
    * between add calls. The int weights are widened to double.
    */
   private void setConstraints(int weightx, int weighty, int gridx, int gridy, int gridwidth, int gridheight){
    constraints.weightx = weightx;
    constraints.weighty = weighty;
    constraints.gridx = gridx;
    constraints.gridy= gridy;
    constraints.gridwidth= gridwidth;
    constraints.gridheight= gridheight;
   }

   /**
    * Runs for any listened button. In two-button mode any source other than OK counts as CANCEL
    * (byte 1), and STOP counts as 0. If enabled, the shutdown is sent before the answer.
    */
   public void actionPerformed(ActionEvent e){

      //if we have this set, send shutdown to TLM app

      if(exitMode) newfc.sendShutdown();
      if(twoButtonsMode) {
         if(e.getSource().equals(okButton2)){
            sendBuffer[0]=(byte)0;
             }
         else {
            sendBuffer[0]=(byte)1;
            }
         }
      else sendBuffer[0]=(byte)0;
      // Without sendMessage, OK or STOP closes FCPanels.filePanel, which is how the file panel's
      // exit confirmation takes effect; CANCEL only closes this window.
      if(sendMessage) newfc.sendToTLM(100, 1, sendBuffer, true);
      else if(sendBuffer[0]==0) {
          FCPanels.filePanel.dispose();
          }
      // Set before dispose so reshowWindow stops re-raising the window.
      responseReceived=true;
      dispose();
   }


   /**
    *  to indicate that the ok or cancel is waiting to be pressed by user
    */
   public boolean responseReceived = false;

   /**
    *  contained jpanels, extra jpanel to go around the label and ok
    */
   private JPanel topPart = null;
   /**
    * bottomPart1 holds STOP alone and bottomPart2 holds OK and CANCEL; makeWindow adds just one of
    * them.
    */
   private JPanel bottomPart1, bottomPart2;

   /**
    *  contained labels
    */
   private JLabel okLabel, label1, label2, label3;

   /**
    *  contained buttons
    */
   private JButton okButton1, okButton2, cancelButton;

   /**
    *  contained layouts
    */
   private GridBagLayout layout;
   private GridBagConstraints constraints;

   private Font buttonFont =  new Font("SansSerif", Font.BOLD, 10);
   private Font labelFont = new Font("SansSerif", Font.BOLD, 12);

   /**
    *  byte array to hold the userOption, 
    * i.e. response to ok or cancel decision
    */
   private byte[] sendBuffer = new byte[1];
}
