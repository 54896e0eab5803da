/*
 * Pause button handler: sends control command 3 through the record client when one exists.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RpauseListener implements ActionListener {
	RCPanel rcPanel;
	RpauseListener(RCPanel rcPanel) {
		this.rcPanel = rcPanel;
	}
	public void actionPerformed(ActionEvent e) {
		if (rcPanel.recordClient != null)
			rcPanel.recordClient.sendControlCommand(3);
	}
}
