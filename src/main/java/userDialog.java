import java.awt.Frame;

/**
 * Play Control's message box. Not modal, so the reader that shows it goes on reading, and
 * disposing its owner frame (PCPanel.popupErrorBox) takes it away.
 */
class userDialog extends FCUserDialog {
	userDialog(Frame owner, String title, String message) {
		super(owner, title, message);
		setModal(false);
	}
}
