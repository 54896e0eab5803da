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
* This class create a window for displaying messages to users.
* It has two modes that can be set in the makeWindow routine:
* <br></br><br></br>
* (1) default: a single button, OK, that just causes the message window to close.
* <br></br>
* (2) two buttons, OK/ CANCEL, where the choice is reported as the response
* <br></br><br></br>
* The parent for this class is FCPanels
*
*/
class FCAlertMessage extends Frame implements ActionListener {
	
   /**
	* Constructor.
	*<p></p>
	*/
	public FCAlertMessage(FCPanels psFrame){
		
		newfc = psFrame;
		
		// One constraints object is shared. setConstraints overwrites it, so each add must come
		// right after its own setConstraints call.
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();

		// set the background color
		setBackground(Color.WHITE);
    	
    	// this is the close method
		addWindowListener(
			new WindowAdapter(){
				public void windowClosing(WindowEvent e){
					dispose(); }
			});

		// there are two panels to the window:  top and bottom
		
		// container for bottom part of the window - OK button, one button mode(is default)
		bottomPart1 = new JPanel();
		bottomPart1.setBackground(Color.WHITE);
		// Both button rows are built here, and makeWindow adds only the one that matches its mode.
		bottomPart1.setLayout(new GridLayout(1, 3));
		okButton1 = new JButton("OK");
		bottomPart1.add(new JLabel("     "));		//this is for formatting
		bottomPart1.add(okButton1);
		bottomPart1.add(new JLabel("     "));		//this is for formatting

		
		// container for bottom part of the window - OK/CANCEL
		// plus blank spaces to center the buttons
		bottomPart2 = new JPanel();
		bottomPart2.setBackground(Color.WHITE);
		// GridLayout gives the five cells (blank, OK, blank, CANCEL, blank) equal width, which
		// keeps the buttons centred.
		bottomPart2.setLayout(new GridLayout(1, 5));

    	// empty space for formatting
		label1 = new JLabel(" "); 	
		label1.setSize(65, 30);
		bottomPart2.add(label1);

		// add button
		okButton2 = new JButton("OK");
		okButton2.setSize(65, 30);
		okButton2.setMargin(new Insets(5,5,5,5));
		okButton2.setFont(buttonFont);
		bottomPart2.add(okButton2);	
    	        
		// add label
		label2 = new JLabel(" "); 	
		label2.setSize(65, 30);
		bottomPart2.add(label2);

		// add button
		cancelButton = new JButton("CANCEL");
		cancelButton.setSize(70, 30);
		cancelButton.setMargin(new Insets(5,5,5,5));
		cancelButton.setFont(buttonFont);
		bottomPart2.add(cancelButton);
    	        
		// add label
		label3 = new JLabel(" "); 	
		label3.setSize(65, 30);
		bottomPart2.add(label3);
	}
    
////////////////////////////////////////////////////
//
// Class Methods
//
////////////////////////////////////////////////////
 /**
   *<p>
   *
   * Create and display an FCAlertMessage window. 
   * 
   *@param exitModeIn shut down the interface when a button is clicked
   *@param twoBtnModeIn show OK and CANCEL instead of OK only
   *@param sendMessageIn send the response to TLM
   *@param parx window x position
   *@param pary window y position
   *@param parwidth window width
   *@param parheight window height
   *@param title title for the message window
   *@param message The text of the message to be displayed
   *<p></p>
   */	
	public void makeWindow(boolean exitModeIn, boolean twoBtnModeIn, boolean sendMessageIn, int parx, int pary, int parwidth, int parheight, String title, String message) {
    	    
		int endOfLine = 0; 			// end position of the current line
		int startOfLine; 			// start position of the current line
		
		exitMode = exitModeIn;
		sendMessage = sendMessageIn;
		twoButtonsMode = twoBtnModeIn;
		
		setTitle(title);
		
		// set the layout
		setLayout(layout);
		// The text goes in row 0 with weighty 1 so it takes any extra height. The button row later
		// uses weighty 0 and keeps its preferred height.
		setConstraints(0,1,0,0,1,1);
		
	    setResizable(false); 
	
	// setup and add the top part of the window containing the text
	topPart = new JPanel();
	topPart.setLayout(new GridLayout(3, 1));
	topPart.setBackground(Color.WHITE);
	
	textLine1 = new JLabel();
	textLine2 = new JLabel();
	textLine3 = new JLabel();
	
	// set background to white
	textLine1.setBackground(Color.WHITE);
	textLine2.setBackground(Color.WHITE);
	textLine3.setBackground(Color.WHITE);
	
	// set the font to bold for the text
	textLine1.setFont(labelFont);
	textLine2.setFont(labelFont);
	textLine3.setFont(labelFont);
	
	topPart.add(textLine1);
	topPart.add(textLine2);
	topPart.add(textLine3);

    add(topPart, constraints);
	
	// break up the text into peices to fit on three lines
	// find the index of the line break
	// 55 characters constrains the size of the window
	endOfLine = message.indexOf('\n', 0);
	// With no newline, the whole message is the first line. At most 55 characters go on any line.
	// For example, "ab\ncd" gives "ab", then "cd", then an empty third line, and a 53-character
	// message with no break fills line 1 alone.
	if (endOfLine < 0)
		endOfLine = message.length();

	if (endOfLine > 55)
		endOfLine = 55;
	textLine1.setText(message.substring(0, endOfLine));

	startOfLine = message.startsWith("\n", endOfLine) ? endOfLine + 1 : endOfLine; // past a line break
	// This clamps to the length so substring stays in range. An empty message gives three empty
	// lines.
	if (startOfLine >= message.length())
		startOfLine = message.length();

	endOfLine = message.indexOf('\n',startOfLine);
	if (endOfLine <0)     // doesn't have a line break so do the rest of the string
		endOfLine = message.length();

	if ((endOfLine-startOfLine) > 55)     // if the line is longer than 55 then truncate
		endOfLine = startOfLine+55;

	textLine2.setText(message.substring(startOfLine, endOfLine));

	startOfLine = message.startsWith("\n", endOfLine) ? endOfLine + 1 : endOfLine;
	
	if (startOfLine >= message.length())
		startOfLine = message.length();

	// The third line takes whatever remains, including further newlines, cut to 55 characters.
	endOfLine = message.length();
	if ((endOfLine-startOfLine) > 55)     // if the rest is longer than 55 then truncate
		endOfLine = startOfLine+55;
	
	textLine3.setText(message.substring(startOfLine, endOfLine));

////////////////////////////////////////////////////	
        setBounds(parx,pary,parwidth,parheight);
////////////////////////////////////////////////////
	if (twoButtonsMode) {    // two button mode: listen to both buttons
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
	toFront();
	// Besides toFront, the window stays above other windows until it is closed.
	setAlwaysOnTop(true);
	// The flag is reset only after the window is shown, so reshowWindow keeps raising it until a
	// click arrives.
	responseReceived = false;
    	
	}

////////////////////////////////////////////////////
//
// Support Class Methods
//
////////////////////////////////////////////////////

  /**
  * 
  * show the window again if it hasn't yet been responded to
  * and return whether a response was received
  */	
 public boolean reshowWindow(){   
  // This returns true once a click has set responseReceived. Callers poll it to end their wait
  // loop.
  if (!responseReceived){
    setVisible(true);     //constantly shows the window until a response is received
    toFront();
  }
  
  return responseReceived;
 }

  /**
  * 
  * Utility method for disposing the window from outside the class.
  *<p></p>
  */	
  public void disposeWindow(){
	  dispose();
  }


	/**
      *<p>
      * Set the response received state for the window
      * for use outside the class
      * @param b state to set response received to
      *<p></p>
      */	   
 public void setResponseReceived(boolean b){
   responseReceived = b;
 }

////////////////////////////////////////////////////
//
// Private Methods
//
////////////////////////////////////////////////////
  /**
   * Utility to set constraints in the form needed for the GridBagLayout
   *<p>
   *
   * @param wtx weight x
   * @param wty weight y
   * @param grdx grid x
   * @param grdy grid y
   * @param wdth grid width
   * @param hgt grid height
   * <p></p>
   */	
	private void setConstraints(int wtx, int wty, int grdx, int grdy, int wdth, int hgt) {
		constraints.weightx = wtx;
		constraints.weighty = wty;
		constraints.gridx = grdx;
		constraints.gridy = grdy;
		constraints.gridwidth = wdth;
		constraints.gridheight = hgt;
	}

	///////////////////////////////////////
	
    public void actionPerformed(ActionEvent e){
    	
		// Shutdown is requested first, but the click is still reported and the window still
		// closed.
		if (exitMode)
			newfc.sendShutdown();
		
		// One of the buttons is pushed
		response = true;

		// check the values as this is a multiple selection panel
		if (twoButtonsMode) {
			// A click or the keyboard reaches this listener. OK and single-button mode give byte 0
			// and CANCEL gives 1. With sendMessage set, the byte goes out as code 98. Otherwise a 0
			// disposes the file panel. responseReceived is set before dispose.
			if (e.getSource().equals(okButton2)) {
				sendBuffer[0] = (byte)0;
			}
			else {
				sendBuffer[0] = (byte)1;
				// cancel gives a negative response
				response = false;
			}
		}
		else {
			sendBuffer[0] = (byte) 0; 
		}
		
		// send the response to TLM if requested
		if (sendMessage)
			newfc.sendToTLM(98, 1, sendBuffer, true);
			else {
				// otherwise OK closes the file panel
				if (sendBuffer[0] == (byte)0)
					newfc.filePanel.dispose();
			}
			
				
			// give the response received
			setResponseReceived(true);

			// close the frame down
			dispose();
		}  
		
    ///////////////////////////////////////
  
   
////////////////////////////////////////////////////
//
// Public Variables
//
////////////////////////////////////////////////////	

	public FCPanels newfc;
	/**
	 * This is written by clicks and by setResponseReceived, and read by polling loops on other
	 * threads.
	 */
	public boolean responseReceived = false ;
	/**
	 * This starts true and is set false only by CANCEL in two-button mode.
	 */
	public boolean response = true ;

////////////////////////////////////////////////////
//
// Private Variables
//
////////////////////////////////////////////////////	
 
	private JLabel textLine1;
	private JLabel textLine2;
	private JLabel textLine3;

  	private boolean exitMode;

	private boolean sendMessage;
	private boolean twoButtonsMode;
 
    private JPanel topPart = null;
    private JPanel bottomPart1;
    private JPanel bottomPart2;
    private JLabel okLabel;
    private JLabel label1;
    private JLabel label2;
    private JLabel label3;
    private JButton okButton1;
    private JButton okButton2;
    private JButton cancelButton;
    private GridBagLayout layout;
    private GridBagConstraints constraints;
	private Font buttonFont = new Font("SansSerif", Font.BOLD, 10);
	private Font labelFont = new Font("SansSerif", Font.BOLD, 12);
	/**
	 * This one-byte buffer is reused for every click's reply.
	 */
	private byte[] sendBuffer = new byte[1];

} /////////////////////////////////////////  class end

///EOF/////////////////////////////////////////////////////////////EOF//
