/*
 * Pops up a white, fixed-size AWT window that shows a message on up to three lines, above either a
 * lone OK button or an OK and CANCEL pair. The constructor builds both button rows but places only
 * the text panel. Each makeWindow call splits the text, swaps the wanted row into the grid, shows
 * the window on top and clears responseReceived. A click reaches mouseClicked, which may ask for
 * shutdown and may send command 17 or 18 through the record client, then sets responseReceived and
 * disposes the window. Callers can poll reshowWindow, which raises the window again until a click
 * has answered it.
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

class RCUploadMessage extends Frame implements MouseListener {
	public RCUploadMessage(RCPanel rcPanel) {
		this.rcPanel = rcPanel;
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		setBackground(Color.WHITE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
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
		topPart.setLayout(new GridLayout(3, 1));
		topPart.add(textLine1);
		topPart.add(textLine2);
		topPart.add(textLine3);
		topPart.setBackground(Color.WHITE);
		bottomPart1 = new JPanel();
		bottomPart1.setBackground(Color.WHITE);
		bottomPart1.setLayout(new GridLayout(1, 3));
		okButton1 = new JButton("OK");
		bottomPart1.add(new JLabel("     "));
		bottomPart1.add(okButton1);
		bottomPart1.add(new JLabel("     "));
		bottomPart2 = new JPanel();
		bottomPart2.setBackground(Color.WHITE);
		bottomPart2.setLayout(new GridLayout(1, 5));
		label1 = new JLabel(" ");
		label1.setSize(65, 30);
		bottomPart2.add(label1);
		okButton2 = new JButton("OK");
		okButton2.setSize(65, 30);
		okButton2.setMargin(new Insets(5, 5, 5, 5));
		okButton2.setFont(buttonFont);
		bottomPart2.add(okButton2);
		label2 = new JLabel(" ");
		label2.setSize(65, 30);
		bottomPart2.add(label2);
		cancelButton = new JButton("CANCEL");
		cancelButton.setSize(70, 30);
		cancelButton.setMargin(new Insets(5, 5, 5, 5));
		cancelButton.setFont(buttonFont);
		bottomPart2.add(cancelButton);
		label3 = new JLabel(" ");
		label3.setSize(65, 30);
		bottomPart2.add(label3);
		setLayout(layout);
		// The text panel sits in grid cell (0,0) with weighty 1, so it takes any spare height
		// while the button row added in makeWindow keeps its own.
		setConstraints(0, 1, 0, 0, 1, 1);
		add(topPart, constraints);
		setResizable(false);

	}

	// shows up to three lines of text with either an OK button or OK and CANCEL buttons
	public void makeWindow(boolean exitMode, boolean twoButtonsMode, boolean sendMessage, 
			               int x, int y, int w, int h, String title, String text1) {
		this.exitMode = exitMode;
		this.sendMessage = sendMessage;
		this.twoButtonsMode = twoButtonsMode;
		setTitle(title);
		int lineEnd1 = text1.indexOf('\n', 0);
		if (lineEnd1 < 0)
			lineEnd1 = text1.length();
		if (lineEnd1 > 55)
			lineEnd1 = 55;
		textLine1.setText(text1.substring(0, lineEnd1));
		int lineStart2 = lineEnd1 + 1;
		// Clamping to the text length keeps substring in range when the text has fewer lines. An
		// empty text leaves all three labels blank.
		if (lineStart2 >= text1.length())
			lineStart2 = text1.length();
		int lineEnd2 = text1.indexOf('\n', lineStart2);
		if (lineEnd2 < 0)
			lineEnd2 = text1.length();
		if ((lineEnd2 - lineStart2) > 55)
			lineEnd2 = lineStart2 + 55;
		textLine2.setText(text1.substring(lineStart2, lineEnd2));
		int lineStart3 = lineEnd2 + 1;
		if (lineStart3 >= text1.length())
			lineStart3 = text1.length();
		// The third line runs to the end of the text, so any later newlines stay inside it, cut to
		// 55 characters.
		int lineEnd3 = text1.length();
		if ((lineEnd3 - lineStart3) > 55)
			lineEnd3 = lineStart3 + 55;
		textLine3.setText(text1.substring(lineStart3, lineEnd3));
		setBounds(x, y, w, h);
		// A window shown again keeps one listener per button, so one click answers once.
		if (this.twoButtonsMode) {
			okButton2.isDefaultButton();
			okButton2.removeMouseListener(this);
			okButton2.addMouseListener(this);
			cancelButton.removeMouseListener(this);
			cancelButton.addMouseListener(this);
			// The button row goes to cell (0,1) with weightx 1 and weighty 0. Removing the other
			// row first means a window reused in the other mode shows only one row.
			setConstraints(1, 0, 0, 1, 1, 1);
			remove(bottomPart1);
			add(bottomPart2, constraints);
		}
		else {
			okButton1.isDefaultButton();
			okButton1.removeMouseListener(this);
			okButton1.addMouseListener(this);
			setConstraints(1, 0, 0, 1, 1, 1);
			remove(bottomPart2);
			add(bottomPart1, constraints);
		}
		setVisible(true);
		toFront();
		setAlwaysOnTop(true);
		// This is cleared after showing, so a poller sees false from here until the next click.
		responseReceived = false;
	}
	
	/**
	 * Returns true once a click has answered. Until then, each call shows and raises the window
	 * again and returns false.
	 */
	public boolean reshowWindow() {
		if (!responseReceived) {
			setVisible(true);
			toFront();
		}
		return responseReceived;
	}

	public void disposeWindow() {
		dispose();
	}

	private void setConstraints(int weightX, int weightY, int gridX, int gridY, int gridWidth, int gridHeight) {
		constraints.weightx = weightX;
		constraints.weighty = weightY;
		constraints.gridx = gridX;
		constraints.gridy = gridY;
		constraints.gridwidth = gridWidth;
		constraints.gridheight = gridHeight;
	}

	public void mouseClicked(MouseEvent e) {
		// In exit mode, a click on either button first asks the outer frame to shut down, then
		// still records and sends the answer.
		if (exitMode)
			rcPanel.outerFrame.sendShutdown();
		if (twoButtonsMode) {
			if (e.getSource().equals(okButton2)) {
				sendBuffer[0] = 0; // OK button
			}
			else {
				sendBuffer[0] = 1; // CANCEL button
			}
		}
		else {
			sendBuffer[0] = 0; // OK
		}
		
		// This happens only when sendMessage was set: OK sends 17 and CANCEL sends 18. For these
		// commands, the record client also disposes the reader's upload window and clears that
		// reference.
		if (sendMessage) {
			if (sendBuffer[0] == 0) {
				rcPanel.recordClient.sendControlCommand(17);
			}
			else {
				rcPanel.recordClient.sendControlCommand(18);
			}
		}
		responseReceived = true;		
		this.dispose();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Public so the owner can poll it; it is set by mouseClicked and cleared by makeWindow.
	 */
	public boolean responseReceived = false;
	private JPanel topPart, bottomPart1, bottomPart2;
	private JLabel textLine1, textLine2, textLine3;
	private JLabel okLabel, label1, label2, label3;
	private JButton okButton1, okButton2, cancelButton;
	private RCPanel rcPanel;
	private boolean exitMode, sendMessage, twoButtonsMode;
	private GridBagLayout layout;
	private GridBagConstraints constraints;
	private Font buttonFont = new Font("SansSerif", Font.BOLD, 10);
	private Font labelFont = new Font("SansSerif", Font.BOLD, 12);
	/**
	 * Holds 0 for OK or 1 for CANCEL, and is read only inside mouseClicked to pick the command.
	 */
	private byte[] sendBuffer = new byte[1];
}
