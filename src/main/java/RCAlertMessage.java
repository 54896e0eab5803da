/*
 * A frame built once and reused to show an alert of up to three text lines, with either one OK
 * button or OK and CANCEL. makeWindow fills the text, picks the button row, shows the window and
 * clears responseReceived. Callers then poll reshowWindow, which re-shows an unanswered window. A
 * click reaches mouseClicked, which may request shutdown of the outer frame. When sendMessage is
 * set, it also sends control command 15 for OK or 16 for CANCEL through rcPanel.recordClient, then
 * disposes the window.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

///////////////////////////////////////////////////////////////////////////////////////
////////////////AlertMessage object used for display errors that result in exit//////////
///////////////////////////////////////////////////////////////////////////////////////

class RCAlertMessage extends Frame implements MouseListener 
{
private JLabel textLine1, textLine2, textLine3;
private RCPanel rcPanel;
/**
 * Set by each makeWindow call and read by mouseClicked. exitMode requests shutdown, sendMessage
 * sends the answer, and twoButtonsMode decides which OK button counts.
 */
private boolean exitMode, sendMessage, twoButtonsMode;
// RCAlertMessage constructor needs the RCPanel that holds this alertObject for service link messages
public RCAlertMessage(RCPanel rcPanel1)
 {
            // labelFont, buttonFont, sendBuffer and responseReceived are declared further down,
            // but their initializers run before this body, so the fonts are ready here.
            this.rcPanel=rcPanel1;

            layout = new GridBagLayout();
            constraints = new GridBagConstraints(); 
            setBackground(Color.white);
           
        // Closing the window this way disposes it without setting responseReceived. A later
        // reshowWindow then shows it again, and no answer command is sent.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                 dispose();
          }
        });

            topPart = new JPanel();
            textLine1 = new JLabel();
            textLine2 = new JLabel();
            textLine3= new JLabel();
            textLine1.setBackground(Color.white); textLine2.setBackground(Color.white);
            textLine3.setBackground(Color.white);
            textLine1.setFont(labelFont); textLine2.setFont(labelFont); 
            textLine3.setFont(labelFont);
            topPart.setLayout(new GridLayout(3,1)); 
            topPart.add(textLine1); topPart.add(textLine2); topPart.add(textLine3);
            topPart.setBackground(Color.white);
            
            // One-button row: OK centred between two spacer labels in a 1x3 grid.
            bottomPart1 = new JPanel();
            bottomPart1.setBackground(Color.white);
            bottomPart1.setLayout(new GridLayout(1,3));
            okButton1 = new JButton("OK");
            bottomPart1.add(new JLabel("     ")); bottomPart1.add(okButton1);
            bottomPart1.add(new JLabel("     "));  
            
            // Two-button row in a 1x5 grid: spacer, OK, spacer, CANCEL, spacer.
            bottomPart2 = new JPanel();
            bottomPart2.setBackground(Color.white);
            bottomPart2.setLayout(new GridLayout(1,5));
            label1 = new JLabel(" "); label1.setSize(65,30);
            bottomPart2.add(label1);
            okButton2 = new JButton("OK");  okButton2.setSize(65, 30);
            okButton2.setMargin(new Insets(5, 5, 5, 5));
            okButton2.setFont(buttonFont);
            bottomPart2.add(okButton2); //label2 spacer
            label2 = new JLabel(" "); label2.setSize(65,30);
            bottomPart2.add(label2);
            cancelButton = new JButton("CANCEL"); cancelButton.setSize(70, 30);
            cancelButton.setMargin(new Insets(5, 5, 5, 5));
            cancelButton.setFont(buttonFont);
            bottomPart2.add(cancelButton);  //label3 spacer
            label3 = new JLabel(" "); label3.setSize(65,30);
            bottomPart2.add(label3);

            setLayout(layout);
            // The text panel goes in cell (0,0) with all the vertical weight; makeWindow later
            // adds a button row at (0,1).
            setConstraints(0, 1, 0, 0, 1, 1);
            add(topPart, constraints); 
            setResizable(false);
            
  } //constructor
    
  /**************************The following method displays the alert message**********/
  public void makeWindow(boolean exitMode1, boolean twoButtonsMode1,boolean sendMessage1, int xLocation, int yLocation, int width, int depth,  String title, String displayText)
  {int tempPos1=0, tempPos2=0; 
   exitMode=exitMode1; sendMessage=sendMessage1;
   twoButtonsMode=twoButtonsMode1;
   setTitle(title);
   // Splits displayText into three lines of at most 55 characters each: up to the first newline,
   // then up to the next, then the rest. For example, "Disk full\nSave failed" gives "Disk full",
   // "Save failed" and an empty third line. After a cut at 55, the character at the cut is skipped
   // like a newline. Text past the third line's 55 characters is not shown.
   tempPos1=displayText.indexOf('\n', 0);
   if (tempPos1<0) tempPos1=displayText.length(); //pointer to first \n
   if (tempPos1>55)
       tempPos1=55;  //limit line length
   textLine1.setText(displayText.substring(0, tempPos1));
   // Start positions are clamped to the text length, so substring stays in range when the text
   // ends early.
   tempPos1=tempPos1+1; if (tempPos1>=displayText.length()) tempPos1=displayText.length();
   tempPos2=displayText.indexOf('\n', tempPos1);
        if (tempPos2<0)
            tempPos2=displayText.length();
        if (tempPos2-tempPos1>55)
            tempPos2=tempPos1+55;
        textLine2.setText(displayText.substring(tempPos1, tempPos2));
   tempPos1=tempPos2+1; if (tempPos1>=displayText.length()) tempPos1=displayText.length();
   tempPos2=displayText.length();
      if (tempPos2-tempPos1>55)
            tempPos2=tempPos1+55;
        textLine3.setText(displayText.substring(tempPos1, tempPos2));
   setBounds(xLocation, yLocation, width, depth);    
   //need different button panel depending on whether 2 buttons (okay and cancel)
   //a window shown again keeps one listener per button, so one click answers once
   if (twoButtonsMode)
   {okButton2.isDefaultButton();
    okButton2.removeMouseListener(this); okButton2.addMouseListener(this);
    cancelButton.removeMouseListener(this); cancelButton.addMouseListener(this); 
    // The button row goes in row 1 with all the horizontal weight. The other row is removed first,
    // so only one row occupies that cell whatever mode the previous call used.
    setConstraints(1, 0, 0, 1, 1, 1);
    remove(bottomPart1); add(bottomPart2, constraints);
   }
   else
   {okButton1.isDefaultButton();
   okButton1.removeMouseListener(this); okButton1.addMouseListener(this);
   setConstraints(1, 0, 0, 1, 1, 1);
   remove(bottomPart2); add(bottomPart1, constraints);
  }
   setVisible(true);
   this.toFront();
   this.setAlwaysOnTop(true);
     // Cleared on every showing, so reshowWindow reports false until a button is clicked.
     responseReceived=false;
  }  
  /**
   * Meant for repeated polling: brings an unanswered window back to the front and returns true
   * once a click has been handled.
   */
  public boolean reshowWindow()
  {if (!responseReceived)
     {setVisible(true); this.toFront();}
      return responseReceived;
  }
  public void disposeWindow()
  { dispose();
  }
  
  private void setConstraints(int weightX, int weightY, int gridX, int gridY, int gridWidth, int gridHeight)
  {
      constraints.weightx=weightX;
      constraints.weighty=weightY;
      constraints.gridx=gridX;
      constraints.gridy=gridY;
      constraints.gridwidth=gridWidth;
      constraints.gridheight=gridHeight;
  }
  
  /***The following method closes this window and sends a shutdown message */
  public void mouseClicked(MouseEvent e) 
   {
      // In exit mode the shutdown request goes out before any answer command.
      if (exitMode) //should have no pending TLMC messages to send
      rcPanel.outerFrame.sendShutdown();
      // In two-button mode only okButton2 counts as OK and any other source is treated as CANCEL;
      // one-button mode always answers OK.
      if (twoButtonsMode)
      {if (e.getSource().equals(okButton2))
          sendBuffer[0]=0;
       else
          sendBuffer[0]=1;
      }
      else
          sendBuffer[0]=0;
      
      if (sendMessage)
      {
          if (sendBuffer[0]==0) //use 0 for OK; 1 for cancel
             rcPanel.recordClient.sendControlCommand(15);
          else
             rcPanel.recordClient.sendControlCommand(16);
      }
      // Set before dispose so that reshowWindow stops re-showing the window.
      responseReceived=true;
      this.dispose();
  }
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {} 
  public boolean responseReceived=false;
  private JPanel topPart, bottomPart1, bottomPart2;
  private JLabel okLabel, label1, label2, label3;
  private JButton okButton1,okButton2, cancelButton;
  private GridBagLayout layout;
  private GridBagConstraints constraints;
  private Font buttonFont=new Font("SansSerif", Font.BOLD, 10);
  private Font labelFont=new Font("SansSerif", Font.BOLD, 12);
  /**
   * Holds the chosen answer that selects command 15 or 16.
   */
  private byte[] sendBuffer=new byte[1];
 
}//AlertMessage
