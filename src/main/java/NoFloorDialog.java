import java.awt.Frame;

/**
 * Notice for an action that needs the floor. Not modal.
 */
class NoFloorDialog extends FCUserDialog {
	NoFloorDialog(Frame owner, String title) {
		super(owner, title, "You do not have the floor");
		setModal(false);
	}
}
