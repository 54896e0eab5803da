/*
 * Button listener that asks the playback client for the previous slide on each press, with no
 * selected-state check.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class prevSlideListener implements ActionListener {
	PlaybackClient playClient;
	prevSlideListener(PlaybackClient playClient) {
		this.playClient = playClient;
	}
	/**
	 * Previous slide is command 5.
	 */
	public void actionPerformed(ActionEvent e) {
		playClient.sendControlCommand(5, 0L);
	}
}
