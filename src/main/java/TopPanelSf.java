import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

class TopPanelSf extends JPanel implements MouseListener {
 public JButton test, send, stop, about;
 private ImageIcon testImg, sendImg, stopImg, aboutImg;
 private AlertMessage alertMessage;
 private Sender sender;
 private BottomPanelSf bottomPanel; // bottomPanel reference so can get to microphone gain
 private JPanel captionPanel;
 private boolean showAllControls;
 public TopPanelSf(BottomPanelSf b, Sender sender, boolean showAllControls) {
  // constructor
  bottomPanel = b;
  this.sender = sender;
  this.showAllControls = showAllControls;
  // Assumes java.class.path names a single directory that holds the .jpg files.
  String dir = System.getProperty("java.class.path");

  testImg = new ImageIcon(dir + "/soundTest.jpg");
  sendImg = new ImageIcon(dir + "/send.jpg");
  stopImg = new ImageIcon(dir + "/stop.jpg");
  aboutImg = new ImageIcon(dir + "/about.jpg");
  test = new JButton(testImg);
  send = new JButton(sendImg);
  stop = new JButton(stopImg);
  about = new JButton(aboutImg);
  test.setBorder(new LineBorder(Color.BLACK));
  send.setBorder(new LineBorder(Color.BLACK));
  stop.setBorder(new LineBorder(Color.BLACK));
  about.setBorder(new LineBorder(Color.BLACK));
  test.addMouseListener(this);
  send.addMouseListener(this);
  stop.addMouseListener(this);
  about.addMouseListener(this);
  // With all controls, test, send, stop and about are shown. Listen-only shows test and about,
  // plus a caption.
  if (this.showAllControls) {
   setLayout(new GridLayout(1, 4));
   add(test);
   add(send);
   add(stop);
   add(about);
  } else {
   setLayout(new GridLayout(1, 2));
   add(test);
   add(about);
   this.bottomPanel.setCaption(new Color(255, 0, 0), "         Listen-Only", false);
  }

  setBackground(Color.WHITE);

 } // constructor

 // need for MouseListener interface
 public void mouseClicked(MouseEvent e) {
  // if e.getSource matches one of our buttons, call the proper action method
  Object x = e.getSource();
  if (x == test) {
   soundTestButtonClicked();
  } else if (x == send) {
   sendButtonClicked();
  } else if (x == stop) {
   stopButtonClicked();
  } else if (x == about) {
   aboutButtonClicked();
  }
 } // end MouseClicked

 public void mouseEntered(MouseEvent e) {
 }

 public void mouseExited(MouseEvent e) {
 }

 public void mousePressed(MouseEvent e) {
 }

 public void mouseReleased(MouseEvent e) {
 }

 public void aboutButtonClicked() {
  new InfoMessage(sender).showWindow(1, 0, 150, 350, 250);
 }// end aboutButton method

 public void stopButtonClicked() {

  // Sends control code 33 with no payload, which makes a 2-byte datagram.
  sender.sendMessage((33 & 0x000000FF), null);

 }

 public void soundTestButtonClicked() {
	    // The sound test does nothing until newsfInitialized is set, and also in network interface
	    // state SENDING or TESTING_NETWORK.
	    if (!sender.newsfInitialized) {
	    	return;
	    }
	    if (bottomPanel.networkInterfaceState == bottomPanel.SENDING
	      || bottomPanel.networkInterfaceState == bottomPanel.TESTING_NETWORK)
	     return; // nothing to do
	    alertMessage = new AlertMessage(sender);

	    InfoMessage msg = new InfoMessage(sender);
	    // With all controls, the info window is 250 high instead of 150.
	    if (showAllControls) {
	     msg.showWindow(3, 0, 150, 300, 250);
	    } else {
	     msg.showWindow(2, 0, 150, 300, 150);
	    }
	   }

 public void sendButtonClicked() {
  // transmit the speaker and microphone gain

  byte[] gainLevels = new byte[2]; // change this if anything else added to
                   // sendMSg in sendButtonClicked
  // speaker gain is entered first if adding secondaries to the byte array
  gainLevels[0] = bottomPanel.speakerGainLevel;
  gainLevels[1] = bottomPanel.micGainLevel;

  sender.sendMessage((32 & 0x000000FF), gainLevels);

  // doClick runs the pause button's listeners as if the user had clicked it.
  if (bottomPanel.outerFrame.pcPanel != null) {
   if (bottomPanel.outerFrame.pcPanel.playButton.isSelected()) {
    // pause playback by simulating a click on the pause button
    bottomPanel.outerFrame.pcPanel.pauseButton.doClick();
   }
  }
 }

}
