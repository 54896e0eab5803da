import java.awt.Frame;

/**
 * Record Control's message box.
 */
class userDialogR extends FCUserDialog {
	userDialogR(Frame owner, String title, String message) {
		super(owner, title, message);
	}
}
