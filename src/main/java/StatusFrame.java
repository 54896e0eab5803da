/*
 * Shows a status message in an always-on-top frame that follows a position kept in rcPanel.
 * changeFrame and moveFrame store the pending text, visibility and position in the hold fields and
 * set newInput. run polls every second until rcPanel.done, copies the held values into rcPanel and
 * onto the frame (and onto the optional mini frame), then disposes both frames.
 * StatusFrameMoveListener sets userHasChangedPosition when the frame lands anywhere other than
 * rcPanel's position. After that, changeFrame keeps the held position and moveFrame returns
 * without moving the frame.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class StatusFrame extends JFrame implements Runnable {

	JTextField statusMessage;
	JPanel drawArea;
	JPanel statusPanel;
	StatusFrame thisStatusFrame;
	boolean newInput = true;
	boolean holdVisibility = true;
	boolean currentVisibility = true;
	String holdText;
	int holdXPosition;
	int holdYPosition;
	RCPanel rcPanel;

	public boolean userHasChangedPosition = false;

	// optional "mini"status frame
	MiniStatusFrame miniStatusFrame = null;

	StatusFrame(String labelText, boolean showAllControls, RCPanel rcPanel) {
		setVisible(false);
		this.rcPanel = rcPanel;
		holdXPosition = this.rcPanel.statusFrameXPosition;
		holdYPosition = this.rcPanel.statusFrameYPosition;
		// The 42-character text only gives the field its preferred width; labelText replaces it
		// before the frame is shown.
		statusMessage = new JTextField(
				"123456789012345678901234567890123456789012", 42);
		statusMessage.setHorizontalAlignment(SwingConstants.CENTER);
		statusMessage.setEditable(false);
		statusMessage.setText(labelText);
		statusMessage.setFont(new Font("Serif", Font.BOLD, 20));
		statusMessage.setForeground(Color.red);
		drawArea = new JPanel();
		drawArea.setLayout(new BorderLayout());
		statusPanel = new JPanel();
		statusPanel.setLayout(new FlowLayout());
		statusPanel.add(statusMessage);
		drawArea.add(statusPanel, "North");
		getContentPane().add(drawArea);
		this.setSize(this.rcPanel.statusFrameWidth, this.rcPanel.statusFrameHeight);
		this.setLocation(this.rcPanel.statusFrameXPosition, this.rcPanel.statusFrameYPosition);
		// Closing the window does nothing, so the frame is only hidden or shown through
		// changeFrame and run.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The listener records where the user drags the frame, so later automatic placement does
		// not override the user's choice.
		addComponentListener(new StatusFrameMoveListener(this));
		this.setAlwaysOnTop(true);
		setVisible(true);
		this.holdText = new String(labelText);
		this.thisStatusFrame = this;
	}

	@Override
	public void run() {

		// The mini frame is created on the run thread, so it is null until run starts; changeFrame
		// checks for null, but the loop below relies only on includeMiniStatus.
		if(rcPanel.includeMiniStatus){
			miniStatusFrame = new MiniStatusFrame(holdText, true, this);
		}
		while (!rcPanel.done) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				return;
			}
			if (newInput) {
				// newInput is cleared before the held values are read, so a changeFrame call made
				// while they are applied sets it again and is picked up one second later.
				newInput = false;
				rcPanel.statusFrameXPosition = this.holdXPosition;
				rcPanel.statusFrameYPosition = this.holdYPosition;
				currentVisibility = this.holdVisibility;
				statusMessage.setText(this.holdText);
				if(rcPanel.includeMiniStatus){
					miniStatusFrame.changeFrame(this.holdText, rcPanel.statusFrameXPosition, rcPanel.statusFrameYPosition);
				}
				statusMessage.setForeground(Color.red);
				// Frames placed below Y 500 are drawn 50 pixels narrower than statusFrameWidth.
				if(rcPanel.statusFrameYPosition > 500){
					thisStatusFrame.setSize(rcPanel.statusFrameWidth-50, rcPanel.statusFrameHeight);
				}else{
					thisStatusFrame.setSize(rcPanel.statusFrameWidth, rcPanel.statusFrameHeight);
				}
				thisStatusFrame.setLocation(rcPanel.statusFrameXPosition, rcPanel.statusFrameYPosition);
				thisStatusFrame.setVisible(this.currentVisibility);
				if(rcPanel.includeMiniStatus){
					miniStatusFrame.setVisible(this.currentVisibility);
				}
		}
		}
		thisStatusFrame.dispose();
		if(rcPanel.includeMiniStatus && miniStatusFrame != null){
			miniStatusFrame.dispose();
		}
	}

	/**
	 * Places the top edge half of this frame's height below the middle of the other frame, then
	 * clamps it to screenHeight. Example: Y 100, height 200 and statusFrameHeight 60 give
	 * 100+100+30=230. With screenHeight 250 this is clamped to 190.
	 */
	public void moveFrame(int rcFrameX, int slowStudentFrameY,
			int slowStudentHeight, int screenHeight) {
		if (userHasChangedPosition) {
			return; // don't move
		}
		rcPanel.statusFrameXPosition = rcFrameX;
		rcPanel.statusFrameYPosition = (slowStudentFrameY
				+ slowStudentHeight/2 + rcPanel.statusFrameHeight/2);
		if (rcPanel.statusFrameYPosition > screenHeight - rcPanel.statusFrameHeight) {
			rcPanel.statusFrameYPosition = screenHeight - rcPanel.statusFrameHeight;
		}
		// held too, as run() copies the held position back into rcPanel on the next change
		holdXPosition = rcPanel.statusFrameXPosition;
		holdYPosition = rcPanel.statusFrameYPosition;
		thisStatusFrame.setLocation(rcPanel.statusFrameXPosition, rcPanel.statusFrameYPosition);
		thisStatusFrame.setVisible(currentVisibility);
		this.userHasChangedPosition = false;
	}

	public void changeFrame(String newLabelText, boolean visible,
			int xPosition, int yPosition) {
				this.holdText = new String(newLabelText);
				holdVisibility = visible;
				if(miniStatusFrame != null){
					miniStatusFrame.changeFrame(holdText, rcPanel.statusFrameXPosition, rcPanel.statusFrameYPosition);
				}
				// Text and visibility still apply after a user move, but the held position is left
				// as the listener recorded it.
				if(userHasChangedPosition){
					newInput = true;
					return;
				}
				holdXPosition = xPosition;
				holdYPosition = yPosition;
				newInput = true;
			}
	/**
	 * Changes only visibility; the text and position already held are applied again on the next
	 * poll.
	 */
	public void changeFrame(boolean visible) {
		holdVisibility = visible;
		newInput = true;
		}

}
