/*
 * Shows a small window with up to three lines of message text and either a lone OK button or an OK
 * and CANCEL pair, then passes the user's answer to the download recording dialog held by the
 * FCPanels object. The constructor builds both button rows; makeWindow must follow to set the
 * modes, fill the text, attach one row and show the window. A button click stores the answer in
 * deleteResponse, raises deleteResponseReady, sets responseReceived and disposes the window, first
 * requesting a shutdown when exitMode is set. reshowWindow brings the window back only while no
 * answer is recorded.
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

class DeleteMessage extends Frame implements MouseListener {

	private JLabel textLine1, textLine2, textLine3;
	
	private FCPanels newfc;
	
	private boolean exitMode, sendMessage, twoButtonsMode;

	/**
	 * Constructor:  passes new FCPanels context, defines display components
	 */
	public DeleteMessage(FCPanels frameControl) {
		
		super();
		newfc = frameControl;
		
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		
		setBackground(Color.WHITE);
		
		// Closing from the title bar only disposes the window: no answer is written and
		// responseReceived keeps its value, so reshowWindow will display it again.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		
		// Row for one-button mode: OK sits between two blank labels, so it takes the middle of
		// three equal cells.
		bottomPart1 = new JPanel();
		bottomPart1.setBackground(Color.WHITE);
		bottomPart1.setLayout(new GridLayout(1,3));
		okButton1 = new JButton("OK");
		bottomPart1.add(new JLabel("     "));
		bottomPart1.add(okButton1);
		bottomPart1.add(new JLabel("     "));
		
		// Row for two-button mode: blank labels alternate with OK and CANCEL across five equal
		// columns.
		bottomPart2 = new JPanel();
		bottomPart2.setBackground(Color.WHITE);
		bottomPart2.setLayout(new GridLayout(1,5));
		label1 = new JLabel(" ");
		label1.setSize(65, 30);
		bottomPart2.add(label1);
		okButton2 = new JButton("OK");
		okButton2.setSize(65, 30);
		okButton2.setMargin(new Insets(5,5,5,5));
		okButton2.setFont(buttonFont);
		bottomPart2.add(okButton2);
		label2 = new JLabel(" ");
		label2.setSize(65, 30);
		bottomPart2.add(label2);
		cancelButton = new JButton("CANCEL");
		cancelButton.setSize(70, 30);
		cancelButton.setMargin(new Insets(5,5,5,5));
		cancelButton.setFont(buttonFont);
		bottomPart2.add(cancelButton);
		label3 = new JLabel(" ");
		label3.setSize(65, 30);
		bottomPart2.add(label3);	
	}
	
	/**
	 * Pass TRUE to exitMode to send a shutdown when a button is clicked
	 * Pass TRUE to twoButtonsMode in order to display alternative OK and Cancel buttons
	 */
	public void makeWindow(boolean exitModeSet, boolean twoButtonsModeSet, boolean sendMessageSet,
			int x, int y, int winWidth, int winHeight, String title, String message) {

		exitMode = exitModeSet;
		sendMessage = sendMessageSet;
		twoButtonsMode = twoButtonsModeSet;
		
		setTitle(title);
		setLayout(layout);
		// The text panel goes in grid row 0 with vertical weight, so it takes any extra height;
		// the button row goes in row 1 later.
		setConstraints(0, 1, 0, 0, 1, 1);

		setResizable(false);
		topPart = new JPanel();
		topPart.setLayout(new GridLayout(3,1));
		topPart.setBackground(Color.WHITE);
		textLine1 = new JLabel();
		textLine2 = new JLabel();
		textLine3 = new JLabel();
		
		textLine1.setBackground(Color.WHITE);
		textLine2.setBackground(Color.WHITE);
		textLine3.setBackground(Color.WHITE);
		
		textLine1.setFont(labelFont);
		textLine2.setFont(labelFont);
		textLine3.setFont(labelFont);
		
		topPart.add(textLine1);
		topPart.add(textLine2);
		topPart.add(textLine3);
			
		add(topPart, constraints);

		// Extract the message from the string.  Display up to 55 characters per line.
		int linePos = 0;
		int lineEndPos = message.indexOf('\n', linePos);
		
		if (lineEndPos < 0) 
			lineEndPos = message.length();
		if (lineEndPos > linePos+55) 
			lineEndPos = linePos+55;
		textLine1.setText(message.substring(linePos, lineEndPos));
		linePos = lineEndPos+1;
		
		if (linePos >= message.length()) 
			linePos = message.length();
		lineEndPos = message.indexOf('\n', linePos);
		
		if (lineEndPos < 0) 
			lineEndPos = message.length();
		if (lineEndPos > linePos+55) 
			lineEndPos = linePos+55;
		textLine2.setText(message.substring(linePos, lineEndPos));
		linePos = lineEndPos+1;
		
		if (linePos >= message.length()) 
			linePos = message.length();
		// The third line takes the rest of the message, up to 55 characters, without stopping at a
		// newline.
		lineEndPos = message.length();
		if (lineEndPos > linePos+55) 
			lineEndPos = linePos+55;
		textLine3.setText(message.substring(linePos, lineEndPos));
		
		setBounds(x, y, winWidth, winHeight);

		// Only the chosen row is added to the window and given this object as its mouse listener.
		if (twoButtonsMode) {
			okButton2.isDefaultButton();
			okButton2.addMouseListener(this);
			cancelButton.addMouseListener(this);
			setConstraints(1, 0, 0, 1, 1, 1);		
			add(bottomPart2, constraints);
		} else {
			okButton1.isDefaultButton();
			okButton1.addMouseListener(this);
			setConstraints(1, 0, 0, 1, 1, 1);		
			add(bottomPart1, constraints);
		}
	
		this.setVisible(true);
		toFront();
		// Cleared after showing, so the new question has no recorded answer until a button is
		// clicked.
		responseReceived = false;
	
	}
	
	/**
	 * Reshow window.  If the user has responded to the window previously, ignore.
	 * @return true if response was received by the user
	 */
	public boolean reshowWindow() {
		if (!responseReceived) { 
			setVisible(true); 
			toFront(); 
		}
		return responseReceived;
	}
	
	/**
	 * Dispose of window
	 */
	public void disposeWindow() {
		this.dispose();
	}
	
	public void setResponseReceived(boolean set) {
		responseReceived = set;
	}
			
	private void setConstraints(int wx, int wy, int gridx, int gridy, int w, int h) {
		constraints.weightx = wx; constraints.weighty = wy;
		constraints.gridx = gridx; constraints.gridy = gridy;
		constraints.gridwidth = w; constraints.gridheight = h;
	}

	/**
	 * In two-button mode only OK gives true; CANCEL, and OK in one-button mode, give false.
	 */
	public void mouseClicked(MouseEvent e) {
		if (exitMode)  newfc.sendShutdown();	
		if (twoButtonsMode) {
			if (e.getSource().equals(okButton2)) {
				newfc.downloadRecordingDialog.deleteResponse = true;
			} else {
				newfc.downloadRecordingDialog.deleteResponse = false;
			}
		} else {
			newfc.downloadRecordingDialog.deleteResponse = false;
		}
		newfc.downloadRecordingDialog.deleteResponseReady = true;
		responseReceived = true;
		dispose();
	}
	
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	/**
	 * Public, so other code may read or reset it; a button click sets it true and the next
	 * makeWindow clears it.
	 */
	public boolean responseReceived = false;
	
	private JPanel topPart = null;   // for message text and/or input
	private JPanel bottomPart1, bottomPart2;
	
	private JLabel okLabel, label1, label2, label3;
	private JButton okButton1, okButton2, cancelButton;

	private GridBagLayout layout;
	private GridBagConstraints constraints;
		
	private Font buttonFont = new Font("SansSerif", Font.BOLD, 10);
	private Font labelFont = new Font("SansSerif", Font.BOLD, 12);
	
	private byte[] sendBuffer = new byte[1];
}
