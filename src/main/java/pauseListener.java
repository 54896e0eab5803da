/*
 * Pause button listener that, after sending, records pause as the one selected state, so the three
 * flags stay exclusive.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class pauseListener implements ActionListener {
	PCPanel pcPanel;
	PlaybackClient playClient;
	pauseListener(PCPanel pcPanel, PlaybackClient playClient) {
		this.pcPanel = pcPanel;
		this.playClient = playClient;
	}
	/**
	 * Pause sends command 3 unless pause is already the selected state.
	 */
	public void actionPerformed(ActionEvent e) {
		if (pcPanel.pauseButtonWasSelected)
			return;
		playClient.sendControlCommand(3, 0L);
		// MessageReader later resets all three flags from the state PLAY reports.
		pcPanel.stopButtonWasSelected = false;
		pcPanel.pauseButtonWasSelected = true;
		pcPanel.playButtonWasSelected = false;
	}
}
