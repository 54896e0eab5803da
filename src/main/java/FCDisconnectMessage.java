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
 * This is a message window with one or two buttons. Its reply goes out as code 100 and there is no
 * response field. Unlike FCAlertMessage, it is not kept always on top.
 */
class FCDisconnectMessage extends Frame implements ActionListener {
	
	/**
	 * Both bottom rows are built up front, and makeWindow attaches one according to its mode.
	 */
	public FCDisconnectMessage(FCPanels psFrame){
		
		newfc = psFrame;
		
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
		bottomPart1.setLayout(new GridLayout(1, 3));
		okButton1 = new JButton("OK");
		bottomPart1.add(new JLabel("     "));		//this is for formatting
		bottomPart1.add(okButton1);
		bottomPart1.add(new JLabel("     "));		//this is for formatting

		
		// container for bottom part of the window - OK/CANCEL
		// plus blank spaces to center the buttons
		bottomPart2 = new JPanel();
		bottomPart2.setBackground(Color.WHITE);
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
// Class methods
//
////////////////////////////////////////////////////
	
	public void makeWindow(boolean exitModeIn, boolean twoBtnModeIn, boolean sendMessageIn, int parx, int pary, int parwidth, int parheight, String title, String message) {
    	    
		// Message splitting follows the same rules as FCAlertMessage: up to three lines of at most
		// 55 characters, broken at newlines.
		int endOfLine = 0; 			// end position of the current line
		int startOfLine; 			// start position of the current line
		
		exitMode = exitModeIn;
		sendMessage = sendMessageIn;
		twoButtonsMode = twoBtnModeIn;
		
		setTitle(title);
		
		// set the layout
		setLayout(layout);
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
	// With no newline, the first line runs to the end of the message, cut at 55 characters.
	if (endOfLine < 0)
		endOfLine = message.length();

	if (endOfLine > 55)
		endOfLine = 55;
	textLine1.setText(message.substring(0, endOfLine));

	startOfLine = message.startsWith("\n", endOfLine) ? endOfLine + 1 : endOfLine; // past a line break
	// This clamp keeps substring in range, so an empty or short message leaves the later lines
	// empty.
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

	// The last line takes the remainder, including any newlines, cut to 55 characters.
	endOfLine = message.length();
	if ((endOfLine-startOfLine) > 55)     // if the rest is longer than 55 then truncate
		endOfLine = startOfLine+55;
	
	textLine3.setText(message.substring(startOfLine, endOfLine));

        setBounds(parx,pary,parwidth,parheight);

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
	// The flag is reset after showing, so polling reshows the window until a click.
	responseReceived = false;
    	
	}

////////////////////////////////////////////////////
//
// Support Class Methods
//
////////////////////////////////////////////////////
  
 public boolean reshowWindow(){   
  // This returns true once clicked. Until then each call makes the window visible and brings it to
  // the front.
  if (!responseReceived){
    setVisible(true);     //constantly shows the window until a response is received
    toFront();
  }
  
  return responseReceived;
 }
  
  public void disposeWindow(){
	  dispose();
  }
  

 public void setResponseReceived(boolean b){
   responseReceived = b;
 }

////////////////////////////////////////////////////
//
// Private Methods
//
////////////////////////////////////////////////////
  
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
    	
		// Shutdown is requested first, and processing of the click continues.
		if (exitMode)
			newfc.sendShutdown();
		
		// OK gives 0, CANCEL gives 1
		if (twoButtonsMode) {
			// OK and single-button mode send 0 and CANCEL sends 1. The byte goes out as code 100
			// when sendMessage is set. Otherwise a 0 disposes the file panel.
			if (e.getSource().equals(okButton2)) {
				sendBuffer[0] = (byte)0;
			}
			else {
				sendBuffer[0] = (byte)1;
			}
		}
		else {
			sendBuffer[0] = (byte) 0; 
		}
		
		// send the response to TLM if requested
		if (sendMessage)
			newfc.sendToTLM(100, 1, sendBuffer, true);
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
// Variables
//
////////////////////////////////////////////////////	

	private FCPanels newfc;
	/**
	 * This is set true on a click and polled by other threads through reshowWindow.
	 */
	public boolean responseReceived = false ;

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
	 * This one-byte reply buffer is reused for every click.
	 */
	private byte[] sendBuffer = new byte[1];

} /////////////////////////////////////////  class end

///EOF/////////////////////////////////////////////////////////////EOF//
