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
		Rectangle bounds = null;
		bounds = statusFrame.getBounds();
		// Swing calls this for every location change; the program's own setLocation calls put the
		// frame where rcPanel says, so only other moves are the user's.
		if (bounds.x != statusFrame.rcPanel.statusFrameXPosition
				|| bounds.y != statusFrame.rcPanel.statusFrameYPosition)
			statusFrame.userHasChangedPosition = true;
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
