/*
 * Shows an always-on-top alert frame that splits a message over three text labels above an OK
 * button. The constructor builds the text panel, and makeWindow fills the labels, adds the button
 * row, and shows the frame. responseReceived links the pieces: makeWindow clears it, a click on OK
 * sets it, and reshowWindow re-raises the frame only while it is still false. Clicking OK also
 * runs the static PLAY.close shutdown before the frame is disposed.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PLAYAlertMessage extends Frame implements MouseListener
{

	/**
	 * Only the text panel is added here; the OK row is added by makeWindow. Closing the window
	 * from its title bar disposes it without setting responseReceived or calling close.
	 */
	public PLAYAlertMessage(PopupStart parent)
	{
		playServer = parent;
		layout = new GridBagLayout ();
		constraints = new GridBagConstraints ();
		setBackground(Color.WHITE);		
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				dispose(); } });

		// *********************************************************** define grid for top part

		topPart = new JPanel();
		textLine1 = new JLabel();
		textLine2 = new JLabel();
		textLine3 = new JLabel();
		textLine1.setBackground(Color.WHITE);
		textLine2.setBackground(Color.WHITE);
		textLine3.setBackground(Color.WHITE);
		textLine1.setFont(labelFont);
		textLine2.setFont(labelFont);
		textLine3.setFont(labelFont);
		topPart.setLayout( new GridLayout(3, 1) );
		topPart.add(textLine1);
		topPart.add(textLine2);
		topPart.add(textLine3);
		topPart.setBackground(Color.WHITE);

		// *********************************************************** for bottom part, define one OK button:

		bottomPart1 = new JPanel();
		bottomPart1.setBackground(Color.WHITE);
		bottomPart1.setLayout( new GridLayout(1, 3) );
		okButton1 = new JButton("OK");
		bottomPart1.add(new JLabel("     "));
		bottomPart1.add(okButton1);
		bottomPart1.add(new JLabel("     "));

		// *********************************************************** set layout for all sections:
		setLayout (layout);
		// Row 0 gets vertical weight 1, so the text panel takes any spare height.
		setConstraints (0, 1, 0, 0, 1, 1);
		add(topPart, constraints);
		setResizable(false);
	} // end PLAYAlertMessage constructor

	public void makeWindow(int x, int y, int width, int height, String title, String message)
	{
		setTitle(title);
		int lineLength = 55;
		// set text of 'error message (explanatory message)'
	
		// first, write three lines to display the message
		int startIndex = 0;
		int endIndex = message.indexOf('\n', startIndex);
		if (endIndex < 0) {endIndex = message.length();}
		if (endIndex > startIndex + lineLength) {endIndex = startIndex + lineLength;} // truncate long line
		textLine1.setText(message.substring(startIndex, endIndex));
		// Clamping startIndex to the message length keeps the next substring call in range when
		// the text runs out early, which leaves the label empty.
		startIndex = endIndex + 1; if (startIndex >= message.length()) {startIndex = message.length();}
		endIndex = message.indexOf('\n', startIndex);
		if (endIndex < 0) {endIndex = message.length();}
		if (endIndex > startIndex + lineLength) {endIndex = startIndex + lineLength;} // truncate long line
		textLine2.setText(message.substring(startIndex, endIndex));
		startIndex = endIndex + 1; if (startIndex >= message.length()) {startIndex = message.length();}
		endIndex = message.length();
		if (endIndex > startIndex + lineLength) {endIndex = startIndex + lineLength;} // truncate long line
		textLine3.setText(message.substring(startIndex, endIndex));
		
		setBounds (x, y, width, height);

		// queries the default button state (no effect):
		if (okButton1.isDefaultButton()) {
		}
    // next statement sets the mouse listener (this window):
    okButton1.addMouseListener (this);
	
		// OK button section 1  
		setConstraints (1, 0, 0, 1, 1, 1);
		// The button row sits at grid row 1 with vertical weight 0, below the text panel.
		add (bottomPart1, constraints);

		setVisible(true);
		toFront();
		// keep the alert above other windows:
		setAlwaysOnTop(true);
    // Cleared after the window is shown, so a later reshowWindow call keeps raising it until OK is
    // clicked.
    responseReceived = false;
	}  // end makeWindow
	
	/**
	 * The caller can poll this method. It raises the frame again until a click arrives, then
	 * returns true.
	 */
	public boolean reshowWindow()
	{
		if(!responseReceived)
		{
			setVisible(true);
			toFront();
		}
		return responseReceived;
	}

	public void disposeWindow()
	{
		dispose();
	}

	// private methods:
	private void setConstraints (int wx, int wy, int gridX, int gridY, int gridwidth, int gridheight)
	{
		// One shared constraints object is changed before each add. This works because
		// GridBagLayout stores its own copy when a component is added.
		constraints.weightx = wx;
		constraints.weighty = wy;
		constraints.gridx = gridX;
		constraints.gridy = gridY;
		constraints.gridwidth = gridwidth;
		constraints.gridheight = gridheight;
	} // private method setConstraints
  
	@Override
  public void mouseClicked (MouseEvent event) {
    // The call goes through the declared type PLAY, so it runs the static PLAY.close, which shuts
    // the server down before this frame is disposed.
    responseReceived = true;
	playServer.close();
    dispose ();
    return;
   	} // mouseClicked
  
  @Override
  public void mouseEntered(MouseEvent e) {
   	} // mouseEntered
    
  @Override
  public void mouseExited(MouseEvent e) {
   	} // mouseExited

  @Override
  public void mousePressed(MouseEvent e) {
   	} // mousePressed

  @Override
  public void mouseReleased(MouseEvent e) {
   	} // mouseReleased



  // private attributes:
  private PLAY playServer;

  private JPanel topPart, bottomPart1;
	private JLabel okLabel, textLine1, textLine2, textLine3, label1, label2;
	private JButton okButton1, okButton2, cancelButton;
	private GridBagLayout layout;
	private GridBagConstraints constraints;
	private Font buttonFont = new Font ("SansSerif", Font.BOLD, 10);
	private Font labelFont = new Font ("SansSerif", Font.BOLD, 12);
	private byte sendBuffer[] = new byte[1];

	/**
	 * Public, so code outside this class can read whether OK was clicked.
	 */
	public boolean responseReceived = false;

}  // end class PLAYAlertMessage
