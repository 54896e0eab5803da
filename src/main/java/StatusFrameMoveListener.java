import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Records where the frame is now, so run() keeps it there.
 */
class StatusFrameMoveListener implements ComponentListener {

	StatusFrame statusFrame;

	StatusFrameMoveListener(StatusFrame statusFrame) {
		this.statusFrame = statusFrame;
	}

	public void componentMoved(ComponentEvent ce) {
		// Swing calls this for every location change, including setLocation calls made by this
		// code.
		statusFrame.userHasChangedPosition = true;
		Rectangle bounds = null;
		bounds = statusFrame.getBounds();
		statusFrame.holdXPosition = (int) bounds.getX();
		statusFrame.holdYPosition = (int) bounds.getY();
	};

	public void componentHidden(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
	}

	public void componentResized(ComponentEvent ce) {
	}

}
