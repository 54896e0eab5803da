/*
 * Button listener that asks the playback client for the next slide on each press, always with a
 * zero second argument.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class nextSlideListener implements ActionListener {
	PlaybackClient playClient;
	nextSlideListener(PlaybackClient playClient) {
		this.playClient = playClient;
	}
	/**
	 * Next slide is command 4.
	 */
	public void actionPerformed(ActionEvent e) {
		playClient.sendControlCommand(4, 0L);
	}
}
