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
 * A window that asks the user to confirm with OK or cancel with CANCEL. A click stores the answer
 * in newfc.downloadRecordingDialog and marks it ready.
 */
class DeleteAlert extends Frame implements ActionListener {

	private JLabel textLine1, textLine2, textLine3;
	
	private FCPanels newfc;
	
	private boolean exitMode, sendMessage, twoButtonsMode;

	/**
	 * Constructor:  passes new FCPanels context, defines display components
	 */
	public DeleteAlert(FCPanels frameControl) {
		
		super();
		newfc = frameControl;
		
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		
		setBackground(Color.WHITE);
		
		// Closing the window this way records no answer. deleteResponseReady is not set and
		// responseReceived stays false, so reshowWindow will show the window again.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		// The button row is built once here. Blank labels in the five columns act as spacers
		// around OK and CANCEL.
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
	 * Pass TRUE to exitMode to send a shutdown when a button is clicked.
	 * The window always displays OK and Cancel buttons.
	 */
	public void makeWindow(boolean exitModeSet, boolean twoButtonsModeSet, boolean sendMessageSet,
			int x, int y, int winWidth, int winHeight, String title, String message) {

		exitMode = exitModeSet;
		sendMessage = sendMessageSet;
		twoButtonsMode = twoButtonsModeSet;
		
		setTitle(title);
		setLayout(layout);
		// Same order as setConstraints: column 0, row 0, with all vertical weight going to the
		// text area.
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
		// message must not be null. For "abc\ndef" (length 7), line 1 is "abc" and linePos becomes
		// 4. Line 2 is "def" and linePos stays at 7, the end, so line 3 is empty.
		int lineEndPos = message.indexOf('\n', linePos);
		
		if (lineEndPos < 0) 
			lineEndPos = message.length();
		// A line with no newline within 55 characters is cut at 55, and the next line starts there.
		if (lineEndPos > linePos+55) 
			lineEndPos = linePos+55;
		textLine1.setText(message.substring(linePos, lineEndPos));
		linePos = message.startsWith("\n", lineEndPos) ? lineEndPos+1 : lineEndPos;
		
		// The clamp keeps the substring start from passing the end of the message when it ends at
		// or near a newline.
		if (linePos >= message.length()) 
			linePos = message.length();
		lineEndPos = message.indexOf('\n', linePos);
		
		if (lineEndPos < 0) 
			lineEndPos = message.length();
		if (lineEndPos > linePos+55) 
			lineEndPos = linePos+55;
		textLine2.setText(message.substring(linePos, lineEndPos));
		linePos = message.startsWith("\n", lineEndPos) ? lineEndPos+1 : lineEndPos;
		
		if (linePos >= message.length()) 
			linePos = message.length();
		// The third line takes the rest of the message, newlines included, up to 55 characters.
		lineEndPos = message.length();
		if (lineEndPos > linePos+55) 
			lineEndPos = linePos+55;
		textLine3.setText(message.substring(linePos, lineEndPos));
		
		setBounds(x, y, winWidth, winHeight);

		okButton2.isDefaultButton();
		okButton2.addActionListener(this);
		cancelButton.addActionListener(this);
		setConstraints(1, 0, 0, 1, 1, 1);		
		add(bottomPart2, constraints);
	
		topPart.setVisible(true);
		bottomPart2.setVisible(true);
		this.setVisible(true);
		toFront();
		// The flag is cleared so reshowWindow keeps bringing the window back until a button is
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
			
	/**
	 * The third argument sets the column (gridx) and the fourth sets the row (gridy). So (1, 0, 0,
	 * 1, 1, 1) puts the buttons in column 0, row 1, under the text.
	 */
	private void setConstraints(int wx, int wy, int gridx, int gridy, int w, int h) {
		constraints.weightx = wx; constraints.weighty = wy;
		constraints.gridx = gridx; constraints.gridy = gridy;
		constraints.gridwidth = w; constraints.gridheight = h;
	}

	/**
	 * Runs for both buttons. In exit mode the shutdown is sent before the answer is stored. Any
	 * source other than okButton2 counts as cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		if (exitMode)  newfc.sendShutdown();	
		if (e.getSource().equals(okButton2)) {
			newfc.downloadRecordingDialog.deleteResponse = true;
		} else {
			newfc.downloadRecordingDialog.deleteResponse = false;
		}
		// The answer is written before the ready flag, so it is already in place once the flag is
		// set.
		newfc.downloadRecordingDialog.deleteResponseReady = true;
		responseReceived = true;
		dispose();
	}
	
	public boolean responseReceived = false;
	
	private JPanel topPart = null;   // for message text and/or input
	private JPanel bottomPart2;
	
	private JLabel okLabel, label1, label2, label3;
	private JButton okButton2, cancelButton;

	private GridBagLayout layout;
	private GridBagConstraints constraints;
		
	private Font buttonFont = new Font("SansSerif", Font.BOLD, 10);
	private Font labelFont = new Font("SansSerif", Font.BOLD, 12);
	
	private byte[] sendBuffer = new byte[1];
}
