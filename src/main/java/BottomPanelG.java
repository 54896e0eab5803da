/*
 * Shows a 2×3 grid of six buttons. When unlocked, each button turns a click into a fixed message
 * code (21 to 26) sent through Sender, and on the way updates OuterFrame panels and button
 * colours. Every accepted click first hides all buttons and locks the panel, so later clicks are
 * ignored until unlockButtons runs. The projector button calls unlockButtons itself when it only
 * swaps screens locally. unlockButtons shows buttons by their ok flags, and the projector button
 * also needs a second screen plus control privilege or offline mode. Pink marks a button's on
 * state and light gray its off state.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

class BottomPanelG extends JPanel implements MouseListener {
	public BottomPanelG(Sender sender, OuterFrame outerFrame) {
		this.sender = sender;
		this.outerFrame = outerFrame;
		setVisible(false);
		setLayout(new GridLayout(2,3));
		this.setBackground(Color.LIGHT_GRAY);  // default
		video = new JButton("Video");
		whitebd = new JButton("Whitebd");
		projctr = new JButton("Projctr");
		floor = new JButton("FC");
		record = new JButton("Record");
		play = new JButton("Play");
		LineBorder border = new LineBorder(Color.BLACK, 1);
		video.setBorder(border);
		whitebd.setBorder(border);
		projctr.setBorder(border);
		floor.setBorder(border);
		record.setBorder(border);
		play.setBorder(border);
		video.setFont(new Font("SansSerif", Font.BOLD, 9));
		video.setBackground(Color.LIGHT_GRAY);
		whitebd.setFont(new Font("SansSerif", Font.BOLD, 9));
		whitebd.setBackground(Color.LIGHT_GRAY);
		projctr.setFont(new Font("SansSerif", Font.BOLD, 9));
		projctr.setBackground(Color.LIGHT_GRAY);
		floor.setFont(new Font("SansSerif", Font.BOLD, 9));
		floor.setBackground(Color.LIGHT_GRAY);
		record.setFont(new Font("SansSerif", Font.BOLD, 9));
		record.setBackground(Color.LIGHT_GRAY);
		play.setFont(new Font("SansSerif", Font.BOLD, 9));
		play.setBackground(Color.LIGHT_GRAY);		
		video.addMouseListener(this);
		whitebd.addMouseListener(this);
		projctr.addMouseListener(this);
		floor.addMouseListener(this);
		record.addMouseListener(this);
		play.addMouseListener(this);
		this.add(video);
		this.add(whitebd);
		this.add(projctr);
		this.add(floor);
		this.add(record);
		this.add(play);
		// The panel starts locked, with every button hidden, until unlockButtons is called.
		lockButtons();
	}
	public boolean buttonsLocked = true;
	public JButton video;
	public JButton whitebd;
	public JButton projctr;
	public JButton floor;
	public JButton record;
	public JButton play;
	public Sender sender;
	public OuterFrame outerFrame;
	public boolean okVideo = false;
	public boolean okWhitebd = false;
	public boolean okProjctr = false;
	public boolean okFloor = false;
	public boolean okRecord = false;
	public boolean okPlay = false;
	@Override
	public void mouseClicked(MouseEvent me) {
		// Clicks that arrive while locked are dropped without sending anything.
		if (buttonsLocked) {return;}
		// Locks before dispatch so that a second click cannot send another message before the
		// panel is unlocked again.
		lockButtons();
		Object obj = me.getSource();
		if (obj == video) {videoButtonClicked(); return;}		
		if (obj == whitebd) {whitebdButtonClicked(); return;}	
		if (obj == projctr) {projctrButtonClicked(); return;}				
		if (obj == floor) {floorButtonClicked(); return;}				
		if (obj == record) {recordButtonClicked(); return;}				
		if (obj == play) {playButtonClicked(); return;}	
	}
	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}
	@Override
	public void mousePressed(MouseEvent me) {}
	@Override
	public void mouseReleased(MouseEvent me) {}
	
	public void videoButtonClicked() {
		sender.sendMessage(21, null);
	}
	public void whitebdButtonClicked() {
		// Compares by reference against Color.LIGHT_GRAY, so the GUI change message goes out only
		// while the button still has that exact colour object.
		if (whitebd.getBackground() == Color.LIGHT_GRAY) {
			outerFrame.sendGuiChangeMessage();
			}
		sender.sendMessage(22, null);
	}
	public void projctrButtonClicked() {
		// With a standup whiteboard and a second screen, the click only toggles the frame between
		// (0,0) and the second screen's origin. It unlocks the buttons itself and returns before
		// sending code 23.
		if (outerFrame.standupWhiteboard && (outerFrame.secondScreenHeight > 0)) {
			if (outerFrame.windowsAreSwapped) { // locally restore back to the main screen
				outerFrame.windowsAreSwapped = false;
				outerFrame.setLocation(0,0);
				projctr.setBackground(Color.LIGHT_GRAY);
			}
			else {
				outerFrame.windowsAreSwapped = true;	
				outerFrame.setLocation(outerFrame.secondScreenX, outerFrame.secondScreenY);
				projctr.setBackground(Color.PINK);
			}
			unlockButtons();
			outerFrame.sendGuiChangeMessage();
			return; // no sending to the master
		}
		if (projctr.getBackground() == Color.LIGHT_GRAY) {
			outerFrame.sendGuiChangeMessage();
			}
		sender.sendMessage(23, null);
	}

	public void floorButtonClicked() {
		// If the FC panels are ready they are hidden and the button turns gray, otherwise the
		// button turns pink; code 24 is sent in both cases.
		if (outerFrame.fcPanelsReady) {
			floor.setBackground(Color.LIGHT_GRAY);
			outerFrame.hideFCPanels();
		}
		else {
				floor.setBackground(Color.PINK);
			}
		sender.sendMessage(24, null);
	}
	public void recordButtonClicked() {
		// Same toggle pattern as the FC button, with the RC panel and code 25.
		if (outerFrame.rcPanelReady) {
			record.setBackground(Color.LIGHT_GRAY);
			outerFrame.hideRCPanel();
		}
		else {			
			record.setBackground(Color.PINK);

		}
		sender.sendMessage(25, null);
	}
	public void playButtonClicked() {
		// Same toggle pattern, with the PC panel and code 26.
		if (outerFrame.pcPanelReady) {
			outerFrame.hidePCPanel();
			play.setBackground(Color.LIGHT_GRAY);
		}
		else {
			play.setBackground(Color.PINK);
		}
		sender.sendMessage(26,null);			
	}
	public void lockButtons() {
		buttonsLocked = true;
		video.setVisible(false);
		whitebd.setVisible(false);
		projctr.setVisible(false);
		floor.setVisible(false);
		record.setVisible(false);
		play.setVisible(false);
	}
	public void unlockButtons() {
		// Buttons whose flag is false are left as they are, except the projector button, which is
		// hidden explicitly.
		if (okVideo) {video.setVisible(true);}
		if (okWhitebd) {whitebd.setVisible(true);}
		if (okProjctr) {
			// The projector button shows only with a second screen (height above 0) and either
			// control privilege or offline mode.
			if ((outerFrame.secondScreenHeight > 0) && 
				(outerFrame.hasControlPrivilege || outerFrame.offline)) {
				projctr.setVisible(true);
			}
			else {projctr.setVisible(false);}
		}
		else {projctr.setVisible(false);}
		if (okFloor) {floor.setVisible(true);}
		if (okRecord) {record.setVisible(true);}
		if (okPlay) {play.setVisible(true);}
		buttonsLocked = false;		
	}
}
