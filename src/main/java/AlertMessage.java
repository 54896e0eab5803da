/*
 * Shows a frame with up to three text lines and either one OK button or OK and CANCEL, and reports
 * the click through Sender. The constructor builds both button rows but adds only the text panel
 * at grid row 0. showWindow stores the modes, splits the text and adds the matching button row at
 * row 1 before showing the frame. mouseClicked exits the JVM in exit mode; otherwise it sends one
 * of two message codes chosen by newsfMsgBox, sets responseReceived and disposes. reshowWindow
 * lets a caller bring the frame forward again and poll responseReceived.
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

class AlertMessage extends Frame implements MouseListener {
	public AlertMessage(Sender sender) {
		
		this.sender = sender;

		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		this.setBackground(Color.WHITE);
		
		this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					dispose();
				}
		});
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
		topPart.setLayout(new GridLayout(3,1));
		topPart.add(textLine1);
		topPart.add(textLine2);
		topPart.add(textLine3);
		topPart.setBackground(Color.WHITE);
		
		bottomPart1 = new JPanel();
		bottomPart1.setBackground(Color.WHITE);
		bottomPart1.setLayout(new GridLayout(1,3));
		okButton1 = new JButton("OK");
		bottomPart1.add(new JLabel("     "));
		bottomPart1.add(okButton1);
		bottomPart1.add(new JLabel("     "));

		bottomPart2 = new JPanel();
		bottomPart2.setBackground(Color.WHITE);
		bottomPart2.setLayout(new GridLayout(1,5));
		label1 = new JLabel(" "); label1.setSize(65,30);
		bottomPart2.add(label1);
		okButton2 = new JButton("OK"); 
		okButton2.setSize(65,30);
		okButton2.setMargin(new Insets(5,5,5,5));
		okButton2.setFont(buttonFont);
		bottomPart2.add(okButton2);
		label2 = new JLabel(" "); label2.setSize(65,30);
		bottomPart2.add(label2);
		cancelButton = new JButton("CANCEL");
		cancelButton.setSize(70,30);
		cancelButton.setMargin(new Insets(5,5,5,5));
		cancelButton.setFont(buttonFont);
		bottomPart2.add(cancelButton);
		label3 = new JLabel(" "); label3.setSize(65,30);
		bottomPart2.add(label3);

		setLayout(layout);
		setConstraints(0,1,0,0,1,1); // 0-th part	
		this.add(topPart, constraints);		
	}
	
	/**
	 * Modes must be set here before any click, because mouseClicked reads them to pick the exit,
	 * the button layout and the message codes.
	 */
	public void showWindow(boolean exitMode, boolean twoButtonsMode, boolean newsfMsgBox, 
			int x, int y, int width, int height, String title, String text) {
	
		this.exitMode = exitMode;
		this.twoButtonsMode = twoButtonsMode;
		this.newsfMsgBox = newsfMsgBox;
		this.setTitle(title);
		// we have some simplified line feeding
		int ix1 = 0;
		int ix2 = text.indexOf('\n', ix1); // new line check
		if (ix2 < 0) {ix2 = text.length();}
		if (ix2 > 65) {ix2 = 65;}
		textLine1.setText(text.substring(ix1,ix2));
		ix1 = ix2;
		if (ix1 < text.length() && text.charAt(ix1) == '\n') {ix1++;} // skip the line feed
		// Clamps the start to the text end so substring gets an empty range rather than one past
		// the end.
		if (ix1 >= text.length()) {ix1 = text.length();}					
		ix2 = text.indexOf('\n', ix1); // new line check
		if (ix2 < 0) {ix2 = text.length();}
		if ((ix2 - ix1) > 65) {ix2 = ix1 + 65;}
		textLine2.setText(text.substring(ix1,ix2));
		ix1 = ix2;
		if (ix1 < text.length() && text.charAt(ix1) == '\n') {ix1++;} // skip the line feed
		if (ix1 >= text.length()) {ix1 = text.length();}		
		// The third line takes everything left, including any further newlines, up to 65
		// characters; any text beyond that is not shown.
		ix2 = text.length();
		if ((ix2 - ix1) > 65) {ix2 = ix1 + 65;}
		textLine3.setText(text.substring(ix1,ix2));			
		this.setBounds(x, y, width, height);
		if (this.twoButtonsMode) {
			okButton2.isDefaultButton();
			okButton2.addMouseListener(this);
			cancelButton.addMouseListener(this);
			// weighty 0 on row 1 keeps the buttons at their preferred height, while the text panel
			// (weighty 1) takes the spare vertical space.
			setConstraints(1,0,0,1,1,1);
			this.add(bottomPart2, constraints);
		}
		else {
			okButton1.isDefaultButton();
			okButton1.addMouseListener(this);
			setConstraints(1,0,0,1,1,1);
			this.add(bottomPart1, constraints);
		}
		this.setVisible(true);
		toFront();
		setAlwaysOnTop(true);
	}
	
	/**
	 * responseReceived only becomes true in mouseClicked, so a false result means no button has
	 * been clicked yet.
	 */
	public boolean reshowWindow() {
		setVisible(true);
		toFront();
		return responseReceived;
	}
	
	public void disposeWindow() {
		dispose();
	}
	/**
	 * Mutates the one shared constraints object, so it must be set right before each add that uses
	 * it.
	 */
	private void setConstraints(int wx, int wy, int gx, int gy, int gwidth, int gheight) {
		constraints.weightx = wx; constraints.weighty = wy;
		constraints.gridx = gx; constraints.gridy = gy;
		constraints.gridwidth = gwidth; constraints.gridheight = gheight;
	}
	// mouseListener implementation
	public void mouseClicked(MouseEvent me) {
		// In exit mode, a click on any listened button ends the whole JVM and sends no message.
		if (exitMode) {System.exit(0);}
		int okMessage; int cancelMessage;
		// With one button, only the OK code of the chosen pair is ever sent.
		if (newsfMsgBox) {okMessage = 41; cancelMessage = 42;}
		else {okMessage = 3; cancelMessage = 4;}
		if (sender != null) {
			if (twoButtonsMode) {
				// Any other source here can only be cancelButton, the one other button listened to
				// in two-button mode.
				if (me.getSource().equals(okButton2)) {
					sender.sendMessage(okMessage, null);}
				else {sender.sendMessage(cancelMessage, null);}
			}
			else {sender.sendMessage(okMessage, null);}
		}
		// The text is cleared so that a frame shown again by reshowWindow carries no stale
		// message.
		responseReceived = true;
		textLine1.setText("");
		textLine2.setText("");
		textLine3.setText("");
		dispose();
		return;
	}
	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}
	public void mousePressed(MouseEvent me) {}
	public void mouseReleased(MouseEvent me) {}
	private boolean responseReceived = false;
	private JPanel topPart;
	private JPanel bottomPart1; // OK button only
	private JPanel bottomPart2; // OK and CANCEL buttons
	private JLabel okLabel;
	private JLabel label1, label2, label3;
	private JLabel textLine1, textLine2, textLine3;
	private JButton okButton1;
	private JButton okButton2;
	private JButton cancelButton;
	private GridBagLayout layout;
	private GridBagConstraints constraints;
	private Sender sender;
	private boolean exitMode;
	private boolean twoButtonsMode;
	private boolean newsfMsgBox;
	/**
	 * Field initializers run before the constructor body, so both fonts exist when the constructor
	 * applies them to the labels and buttons.
	 */
	private Font buttonFont = new Font("SansSerif", Font.BOLD, 10);
	private Font labelFont = new Font("SansSerif", Font.BOLD, 12);
	
}
