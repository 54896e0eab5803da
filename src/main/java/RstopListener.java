/*
 * Stop button handler: sends control command 0 through the record client when one exists.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RstopListener implements ActionListener {
	RCPanel rcPanel;
	RstopListener(RCPanel rcPanel) {
		this.rcPanel = rcPanel;
	}
	public void actionPerformed(ActionEvent e) {
		if (rcPanel.recordClient != null)
			rcPanel.recordClient.sendControlCommand(0);
	}
}
