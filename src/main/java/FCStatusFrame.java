/*
 * Shows a short status text in large red bold type in a borderless 200 by 40 frame at the given
 * screen position, and removes it again from a thread. The constructor builds and shows the frame,
 * and run, on its own thread, keeps it up until fcPanels.done turns true or about five seconds
 * pass. It then clears fcPanels.fcStatusFrame and disposes the frame.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

class FCStatusFrame extends JFrame implements Runnable {

    JTextField statusMessage;
    JPanel drawArea;
    JPanel statusPanel;
    int popupCount;
    FCStatusFrame thisFCStatusFrame;
    String holdText;
    int fcStatusFrameWidth = 200;
    int fcStatusFrameHeight = 40;
    FCPanels fcPanels;

    public boolean userHasChangedPosition = false;
  
    FCStatusFrame(int x, int y, String message, FCPanels newFCPanels) {
       super();
       fcPanels = newFCPanels;
       this.setVisible(false);
       // The ten-column width sets the field's preferred size; the placeholder text is replaced at
       // once by the message.
       statusMessage = new JTextField("1234567890",10);
       statusMessage.setHorizontalAlignment(JTextField.CENTER); 
       statusMessage.setEditable(false); 
       statusMessage.setText(message);
       statusMessage.setFont(new Font("Serif", Font.BOLD, 20));
       statusMessage.setForeground(Color.red);
       drawArea = new JPanel();
       drawArea.setLayout(new BorderLayout() );
       statusPanel = new JPanel();
       statusPanel.setLayout(new FlowLayout());
       statusPanel.add(statusMessage);

       drawArea.add(statusPanel, BorderLayout.NORTH);
       getContentPane().add(drawArea);
       this.setSize(fcStatusFrameWidth, fcStatusFrameHeight);
       this.setLocation(x, y);
       
       // Closing from the window does nothing, so only run removes the frame.
       this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
       // Must come before setVisible(true) below, since a Frame rejects this change once it is
       // displayable.
       this.setUndecorated(true); // removes the frame decorations
       this.setVisible(true);
       this.toFront();
       holdText = new String(message);//hold the text
       popupCount = 0;
       thisFCStatusFrame = this;
    }

 public void run() {
       thisFCStatusFrame.setVisible(true);
       //now wait until a signal is received to terminate
       // and then exit the thread
       int timeout = 5; // time to wait in seconds is 1 sec *timeout
       // With timeout starting at 5 the test passes for 5, 4, 3, 2 and 1, so there are at most
       // five one-second sleeps.
       while(!fcPanels.done && timeout-->0) {
          try    {  Thread.sleep(1000); }    catch(InterruptedException e) { return; }
          }
       // The shared reference is cleared before dispose.
       fcPanels.fcStatusFrame = null;
       thisFCStatusFrame.dispose();
    }
}
