/*
 * Stop button listener that sends stop and leaves stop as the only selected flag, so a second
 * press sends nothing.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class stopListener implements ActionListener {
	PCPanel pcPanel;
	PlaybackClient playClient;
	stopListener(PCPanel pcPanel, PlaybackClient playClient) {
		this.pcPanel = pcPanel;
		this.playClient = playClient;
	}
	/**
	 * Stop sends command 0 unless stop is already the selected state.
	 */
	public void actionPerformed(ActionEvent e) {
		if (pcPanel.stopButtonWasSelected)
			return;
		playClient.sendControlCommand(0, 0L);
		// The flags also change when PLAY reports its state.
		pcPanel.stopButtonWasSelected = true;
		pcPanel.pauseButtonWasSelected = false;
		pcPanel.playButtonWasSelected = false;
	}
}
