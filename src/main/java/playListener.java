/*
 * Play button listener that sends play and then leaves play as the only selected flag of the
 * three.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class playListener implements ActionListener {
	PCPanel pcPanel;
	PlaybackClient playClient;
	playListener(PCPanel pcPanel, PlaybackClient playClient) {
		this.pcPanel = pcPanel;
		this.playClient = playClient;
	}
	/**
	 * Play sends command 1 unless play is already the selected state.
	 */
	public void actionPerformed(ActionEvent e) {
		if (pcPanel.playButtonWasSelected)
			return;
		playClient.sendControlCommand(1, 0L);
		// MessageReader's showPlayerState may later set these flags again from PLAY's status.
		pcPanel.stopButtonWasSelected = false;
		pcPanel.pauseButtonWasSelected = false;
		pcPanel.playButtonWasSelected = true;
	}
}
