import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Mirrors the slider value in the text field. It sends one command when the mouse is pressed on
 * the slider and one when it is released.
 */
class SliderListener implements ChangeListener, MouseListener {
	JSlider slider;
	JTextField sliderText;
	// PlaybackClient object to register user's slider moves in
	// playClient.sendControlCommand
	PlaybackClient playClient;

	PCPanel pcPanel;

	// public static so other classes can check whether the mouse button is
	// held down on the slider before updating its position
	public static boolean sliderMouseDown = false;

	SliderListener(PCPanel pcP, PlaybackClient playClient, JSlider slider,
			JTextField sliderText) {
		this.pcPanel = pcP;
		this.slider = slider;
		this.sliderText = sliderText;
		this.playClient = playClient;
	}

	public void stateChanged(ChangeEvent evt) {
		int value = slider.getValue();
		sliderText.setText(new Integer(value).toString());
	}

	public void mouseClicked(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	public void mousePressed(MouseEvent evt) {

		sliderMouseDown = true;
		// Pressing sends command 3 with 0 before any drag happens.
		playClient.sendControlCommand(3, 0L);

	}

	public void mouseReleased(MouseEvent evt) {
		// send the new slider location as a control command
		int value = slider.getValue();
		// The value is read on release, so only the final position is sent, not the positions in
		// between.
		playClient.sendControlCommand(6, value);

		// now set sliderMouseDown to false and repaint the slider

		sliderMouseDown = false;
		slider.repaint();
	}
}
