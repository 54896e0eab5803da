import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

class TopPanelG extends JPanel implements MouseListener {
 String version = "5.2.4";
 private JButton about, restart, quit;
 public AlertMessage alertMessage; // public for external access
 public Sender sender;
 private BottomPanelG bottomPanel;

 public TopPanelG(BottomPanelG b, Sender sender) {
  // constructor
  bottomPanel = b;
  this.sender = sender;
  about = new JButton("About");
  quit = new JButton("Quit All");
  LineBorder lb = new LineBorder(Color.BLACK, 1);
  about.setBorder(lb);
  quit.setBorder(lb);
  about.setFont(new Font("SansSerif", Font.BOLD, 10));
  quit.setFont(new Font("SansSerif", Font.BOLD, 10));
  quit.setForeground(Color.RED);
  about.addMouseListener(this);
  quit.addMouseListener(this);
  setLayout(new GridLayout(1, 2));
  add(quit);
  add(about);
  setBackground(Color.WHITE);
 } // constructor

 // need for MouseListener interface
 public void mouseClicked(MouseEvent e) {
  // if e.getSource matches one of our buttons, call the proper action method
  Object x = e.getSource();
  // Compared by identity against the button fields.
  if (x == quit) {
   quitButtonClicked();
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

 public void quitButtonClicked() {

  // Exits at once when shutdown has started, the client is offline or there is no recorder;
  // otherwise checkUpload takes over.
  if (bottomPanel.outerFrame.startedShutdown || bottomPanel.outerFrame.offline) {
   if (bottomPanel.outerFrame.fcPanels != null) {
    // Ends loops that poll done.
    bottomPanel.outerFrame.fcPanels.done = true;
   }
   if (bottomPanel.outerFrame.pcPanel != null) {
    // The player is shut down before its control socket is closed.
    bottomPanel.outerFrame.pcPanel.shutdownPlayer();
    try {
     if (bottomPanel.outerFrame.pcPanel.playClient != null) {
      if (bottomPanel.outerFrame.pcPanel.playClient.controlSocket != null) {
       bottomPanel.outerFrame.pcPanel.playClient.controlSocket.close();
      }
     }

    } catch (IOException ioe) {
    }
   }
   // Any exception from these steps is ignored, so System.exit is always reached.
   try {
    // sendShutdown writes straight to the socket. The one-second pause comes between that send and
    // closing the receive socket.
    MISTC.sender.sendShutdown();
    Thread.sleep(1000);
    MISTC.listener.receiveSocket.close();
   } catch (Exception e) {
   }
   // Ends the JVM, including SendThread, whatever is still queued.
   System.exit(0);
  } else {
   bottomPanel.outerFrame.checkUpload();
   if (bottomPanel.outerFrame.rcPanel == null) quitButtonClicked();
  }
 } // end defn quitButton method

 public void aboutButtonClicked() {
  // this method will bring up a modeless message box that stays up until an
  // "ok" button is clicked; the AlertMessage is kept in a field rather than
  // a local variable
  alertMessage = new AlertMessage(sender);
  alertMessage.showWindow(
    false,
    false,
    false,
    0,
    150,
    450,
    100,
    "About this software",
    "Moodle Integrated Synchronous Teaching/Conferencing (MISTC)\nMaster Client v"
      + MISTC.thisVersion + "\n see http://info.example/");

 }// end aboutButton method

} // end TopPanelG class
