import java.awt.Color;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Small borderless copy of the recorder status text, kept at RCPanel's mini status position
 * (under the MISTC window) while the full status frame may be elsewhere.
 */
class MiniStatusFrame extends JFrame {

	JTextField statusMessage;
	int miniStatusFrameWidth = 165;
	int miniStatusFrameHeight = 24;
	StatusFrame statusFrame;

	MiniStatusFrame(String labelText, boolean visible, StatusFrame statusFrame) {
		setVisible(false);
		this.statusFrame = statusFrame;
		statusMessage = new JTextField(labelText);
		statusMessage.setHorizontalAlignment(SwingConstants.CENTER);
		statusMessage.setEditable(false);
		statusMessage.setFont(new Font("SansSerif", Font.BOLD, 9));
		statusMessage.setForeground(Color.red);
		getContentPane().add(statusMessage);
		this.setSize(miniStatusFrameWidth, miniStatusFrameHeight);
		this.setLocation(statusFrame.rcPanel.miniStatusFrameXPosition,
				statusFrame.rcPanel.miniStatusFrameYPosition);
		// Like the status frame, it goes away only through dispose.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.setUndecorated(true);
		this.setAlwaysOnTop(true);
		setVisible(visible);
	}

	/**
	 * Takes the new text; the position stays the mini frame's own, whatever the status frame's
	 * position is.
	 */
	public void changeFrame(String newLabelText, int statusFrameX, int statusFrameY) {
		statusMessage.setText(newLabelText);
	}
}
