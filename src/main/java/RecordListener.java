/*
 * Handles the record button: sends start command 2 when a record client exists. Then, when this
 * frame has the floor or is offline, it also fires the top panel's send button.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

//------------------------------- RecordListener class --------------------------------------
class RecordListener implements ActionListener {
	RecordListener(RCPanel rcPanel) {
		this.rcPanel = rcPanel;
	}

	public void actionPerformed(ActionEvent e) {
		if (rcPanel.recordClient != null)
			rcPanel.recordClient.sendControlCommand(2);
		if (rcPanel.outerFrame.weHaveTheFloor || rcPanel.outerFrame.offline)
			rcPanel.outerFrame.guiPanelSf.topPanel.sendButtonClicked();
	}
	
	RCPanel rcPanel;
	JToggleButton recButtonRef;
	JToggleButton stopButtonRef;

}
