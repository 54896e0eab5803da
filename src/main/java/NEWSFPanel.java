/**
 * The NEWSF audio side of MISTC. It owns the audio strip (GUIPanelSf) and joins it to the
 * Listener, so that the master client's level (11), slider (14) and state (15-20) codes reach the
 * strip. The sound itself is handled by the master client, which NEWSFPanel asks for with its
 * connection message: code 0 carrying the audio receive port as a 2-byte short.
 */
class NEWSFPanel {
	private static GUIPanelSf guiPanelSf = null;
	private static NEWSFPanel newsfPanel = null;
	private Sender sender;
	private byte[] connectionMessage = new byte[2];

	public NEWSFPanel(Sender sender, Listener listener, boolean showAllControls,
			int receivePort, boolean autoGainControl, boolean phonePatch,
			Thread listenerThread, OuterFrame outerFrame) {
		this.sender = sender;
		connectionMessage[0] = outerFrame.shortToByte1(receivePort);
		connectionMessage[1] = outerFrame.shortToByte2(receivePort);
		guiPanelSf = new GUIPanelSf(sender, showAllControls, autoGainControl,
			phonePatch, outerFrame);
		// The listener thread is started later by OuterFrame.
		listener.setBottomPanel(guiPanelSf.getBottomPanelHandle());
		newsfPanel = this;
	}

	/**
	 * Without NEWSF (audio receive port 0) the strip is a listen-only one that nothing drives.
	 */
	static GUIPanelSf getPanel() {
		if (guiPanelSf == null)
			guiPanelSf = new GUIPanelSf(MISTC.sender, false, false, false, null);
		return guiPanelSf;
	}

	/**
	 * Sends nothing when there is no NEWSF.
	 */
	static void sendConnectionMsg() {
		if (newsfPanel != null)
			newsfPanel.sender.sendMessage(0, newsfPanel.connectionMessage);
	}
}
