/*
 * Provides an audio control panel with a caption label, a ten-box level meter, and speaker and
 * optional mic gain scroll bars. adjustmentValueChanged stores changed gains and starts at most
 * one pending sender thread per gain. That thread waits 200 ms and then sends the latest speaker
 * and mic levels, so a burst of scroll events becomes a few messages. setScrollBarValues and
 * setCaption take levels, the vox threshold box and the sending state from outside, and
 * setVolumeBar uses them to recolour the meter.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.UIManager;

class BottomPanelSf extends JPanel implements AdjustmentListener {
	public BottomPanelSf(Sender sender, boolean showAllControls, 
			boolean autoGainControl, boolean phonePatch,
			OuterFrame outerFrame) {
		this.showAllControls = showAllControls;
		this.autoGainControl = autoGainControl;
		this.phonePatch = phonePatch;
		this.outerFrame = outerFrame;
		try {
			// Sets the look and feel for the whole application; a failure is only printed and
			// construction continues.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {			
			e.printStackTrace();
		}		
		// Starts at 0 to match the scroll bars' initial value. Without showAllControls the
		// listener uses -1 for mic, so the first adjustment also starts a mic send.
		speakerGainLevel = 0;
		micGainLevel = 0;
		this.sender = sender;
		setLayout(new GridBagLayout());
		this.setBackground(Color.WHITE);
		indicatorLabel = new JLabel(" ");
		add(indicatorLabel, constraints(1,0,0,0,3,1,GridBagConstraints.CENTER));
		indicatorLabel.setFont(new Font("SanSerif", Font.BOLD, 12));
		volumeBar = new JPanel();
		volumeBar.setLayout(new GridBagLayout());
		volumeBar.setSize(this.getSize().width,6);
		// Box 0 is the leftmost; setVolumeBar lights boxes from that end.
		for (int i=0; i<10; i++) {
			volumeBoxes[i] = new JButton();
			volumeBoxes[i].setMinimumSize(buttonSize);
			volumeBoxes[i].setSize(buttonSize);
			volumeBoxes[i].setBackground(gray);
			volumeBar.add(volumeBoxes[i], constraints(1,1,i,1,1,1,GridBagConstraints.CENTER));
		}
		add(volumeBar, constraints(1,1,0,1,3,1,GridBagConstraints.CENTER));

		speakerLabel = new JLabel("Speaker ");
		speakerLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
		add(speakerLabel, constraints(0,0,0,2,1,1,GridBagConstraints.WEST));
		// Value 0, extent 0 and range 0..100 keep the value within a byte for the casts in
		// adjustmentValueChanged.
		speakerScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,0,0,0,100);
		add(speakerScrollBar, constraints(1,1,1,2,1,1,GridBagConstraints.CENTER));
		speakerScrollBar.setBlockIncrement(16);
		speakerScrollBar.addAdjustmentListener(this);
		speakerPosition = new JLabel(" 0%"); // to start with
		speakerPosition.setFont(new Font("SansSerif", Font.BOLD, 10));
		add(speakerPosition, constraints(0,1,2,2,1,1,GridBagConstraints.EAST));
		if (this.showAllControls) {
			micLabel = new JLabel("Mic(AGC)");
			micLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
			add(micLabel, constraints(0,0,0,3,1,1,GridBagConstraints.WEST));
			micScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,0,0,0,100);
			add(micScrollBar, constraints(1,1,1,3,1,1,GridBagConstraints.CENTER));
			micScrollBar.setBlockIncrement(16);
			micScrollBar.addAdjustmentListener(this);
			micPosition = new JLabel(" 0%"); // to start with
			micPosition.setFont(new Font("SansSerif", Font.BOLD, 10));
			add(micPosition, constraints(0,1,2,3,1,1,GridBagConstraints.EAST));
		}
		else {
			// Without a mic row, an empty label at row 3 keeps the grid shape the same.
			JLabel hide = new JLabel("");
			hide.setSize(20,20);
			add(hide, constraints(0,0,1,3,1,1,GridBagConstraints.CENTER));
			// placeholder only - retains the row
		}
		indicatorLabel.setText("                       ");
		// The panel is built hidden and must be made visible from outside.
		setVisible(false);
	}
	
	byte lastVolumeLevel = 0;

	final byte MAX_AGC_THRESHOLD = 100;	// max AGC threshold   gui 
	final byte RED_THRESHOLD = 90;		// will be red
	final byte LOWER_THRESHOLD = 40;
	final byte MIN_VOLUME_LEVEL = 0;
	final byte MAX_VOLUME_LEVEL = 100;

	public void setVolumeBar(byte volumeLevel) {

		int voiceLevel; 

		// Level 0 gives -1, so no box lights. Otherwise boxes 0..level/10 light: 45 lights boxes
		// 0–4 green, 85 lights 0–7 green and box 8 amber, and 100 lights all ten with box 9 red.
		if (volumeLevel == MIN_VOLUME_LEVEL) {
			voiceLevel = -1;
		}else {
			voiceLevel = volumeLevel/10;
		}
		for (int i=0; i<10; i++) {
			if (voiceLevel >= i) {
				if (i<8) { volumeBoxes[i].setBackground(green);}
				else if (i<9) {volumeBoxes[i].setBackground(amber);}
				else {volumeBoxes[i].setBackground(red);}
			}
			else {
				volumeBoxes[i].setBackground(gray);
				}
		}
		// The vox threshold box is painted blue over the meter only while sending and only when
		// its index is 0..9; the default -1 shows none.
		if (sendingState && 
				voxThresholdBox >= 0 && voxThresholdBox < 10) {
			volumeBoxes[voxThresholdBox].setBackground(blue);
		}
	}	
	public void adjustmentValueChanged(AdjustmentEvent ae) {
		byte speakerGain;
		byte micGain;
		speakerGain = (byte)(speakerScrollBar.getValue());
		speakerPosition.setText(" "+speakerGain+"%");
		if (showAllControls) {			
			micGain = (byte)(micScrollBar.getValue());
			micPosition.setText(" "+micGain+"%");
		}
		else {
			// -1 can never equal a scroll value, so it stays constant while the mic bar is absent.
			micGain = -1; // mark that not sending mic gain
		}
		if (micGainLevel != micGain) {
			micGainLevel = micGain;
			// The flag lets only one thread per gain wait at a time. Further changes during its
			// 200 ms only update the stored level, which the thread then sends.
			if (!micGainAdjustmentPending) {
				micGainAdjustmentPending = true;
				sendMicGainLevel = new SendMicGainLevel();
				new Thread(sendMicGainLevel).start();
			}
		}
		if (speakerGainLevel != speakerGain) {
			speakerGainLevel = speakerGain;
			if (!speakerGainAdjustmentPending) {
				speakerGainAdjustmentPending = true;
				sendSpeakerGainLevel = new SendSpeakerGainLevel();
				new Thread(sendSpeakerGainLevel).start();
			}
		}
	}
	
	public void setScrollBarValues(byte speakerGainLevel, byte micGainLevel, 
			byte voxThresholdBox) {
		if (speakerGainLevel > 100) {speakerGainLevel = 100;}// just in case...
		if (speakerGainLevel < 0) {speakerGainLevel = 0;}
		// Stored before setValue, so the adjustment event that setValue fires finds the speaker
		// gain unchanged and sends nothing back.
		this.speakerGainLevel = speakerGainLevel;
		this.speakerScrollBar.setValue(speakerGainLevel);
		// Without the mic controls, the mic level and the vox threshold box are not updated.
		if (!showAllControls) {return;}
		if (micGainLevel > 100) {micGainLevel = 100;}// just in case...
		if (micGainLevel < 0) {micGainLevel = 0;}
		this.micGainLevel = micGainLevel;
		this.micScrollBar.setValue(micGainLevel);
		this.voxThresholdBox = voxThresholdBox;
	}
	
	// below classes limit the flow of messages: each is started once per burst of gui input,
	// waits briefly while the input continues, then sends the latest gain levels
	class SendMicGainLevel extends Thread {
		public void run() {
			try {Thread.sleep(200);} catch (InterruptedException e) {return;} // pacing delay
			// cleared before the levels are read, so a later change starts a new send
			micGainAdjustmentPending = false;
			byte[] data = new byte[2];
			data[0] = speakerGainLevel;
			if (showAllControls) {data[1] = micGainLevel;}
			else {data[1] = 0;} // no mic gain sent
			// Both threads send the same two-byte payload (speaker, then mic or 0) and differ only
			// in the message code, 37 here and 44 below.
			sender.sendMessage(37, data);
		}
	}
	class SendSpeakerGainLevel extends Thread {
		public void run() {
			try {Thread.sleep(200);} catch (InterruptedException e) {return;} // pacing delay
			// cleared before the levels are read, so a later change starts a new send
			speakerGainAdjustmentPending = false;
			byte[] data = new byte[2];
			data[0] = speakerGainLevel;
			if (showAllControls) {data[1] = micGainLevel;}
			else {data[1] = 0;} // no mic gain sent
			sender.sendMessage(44, data);
		}
	}
	
	/**
	 * Builds a new constraints object per call, all with fill BOTH and the shared one-pixel
	 * insets.
	 */
	private GridBagConstraints constraints (int wx, int wy, int gx, int gy, int gw, int gh, int anch) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = wx; gbc.weighty = wy;
		gbc.gridx = gx; gbc.gridy = gy;
		gbc.gridwidth = gw; gbc.gridheight = gh;
		gbc.anchor = anch; gbc.fill = GridBagConstraints.BOTH; 
		gbc.insets = buttonInsets;
		return gbc;
	}
	
	public void setCaption(Color indicatorColor, String caption, 
			boolean sendingState) {
		indicatorLabel.setForeground(indicatorColor);
		// caption must not be null. A blank caption is replaced by one space so the label never
		// holds empty text.
		if (caption.trim().length() > 0 ) {
			indicatorLabel.setText(caption);
		}
		else {	
			indicatorLabel.setText(" ");
		}
		indicatorLabel.setHorizontalTextPosition(JLabel.CENTER);
		// Only stored here; the next setVolumeBar call applies it to the threshold box.
		this.sendingState = sendingState;
	}
	
	/**
	 * Holds whatever setInterfaceState was last given; the byte constants 16 to 20 below name the
	 * values it takes.
	 */
	public byte networkInterfaceState = 0;
	final byte CAPTURING = 16;
	final byte RECEIVING = 17;
	final byte SENDING = 18;
	final byte TESTING_NETWORK = 19;
	final byte PLAYING_CAPTURE = 20;
	private JLabel speakerLabel;
	private JLabel micLabel;
	private JLabel newLabel;

	public void setInterfaceState(byte networkInterfaceState) {
		this.networkInterfaceState = networkInterfaceState;
	}
	
	public byte speakerGainLevel = -1; // just to give it some value
	public byte micGainLevel = -1;	
	private JLabel speakerPosition;
	private JLabel micPosition;
	private JLabel indicatorLabel;
	private JScrollBar speakerScrollBar;
	private JScrollBar micScrollBar;
	private JPanel volumePanel;
	private boolean showAllControls;
	private boolean autoGainControl;
	private boolean phonePatch;
	private Sender sender;
	private boolean sendingState = false;
	private JButton[] volumeBoxes = new JButton[10];
	private int voxThresholdBox = -1;
	public SendMicGainLevel sendMicGainLevel;
	public SendSpeakerGainLevel sendSpeakerGainLevel;
	public OuterFrame outerFrame;
	private JPanel volumeBar;
	private boolean micGainAdjustmentPending = false;
	private boolean speakerGainAdjustmentPending = false;

	Insets buttonInsets = new Insets(1, 1, 2, 1);
	Dimension buttonSize = new Dimension(10, 8);
	Color red = new Color(255, 0, 0);
	Color amber = new Color(255, 255, 0);
	Color green = new Color(0, 200, 0);
	Color gray = new Color(150, 150, 150);
	Color blue = new Color(0, 0, 255);
}
