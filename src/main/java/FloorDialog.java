/*
 * Lets the user set floor control with three buttons, ALWAYS, NEVER and ASK ME. The button
 * matching the yieldLevel passed in is green and the other two are yellow. A click sends the
 * chosen state as keyword 7 and a matching text as keyword 1 through FCPanels.sendToTLM, then
 * disposes the dialog, so each dialog takes one choice.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;

public class FloorDialog extends Dialog
  implements WindowListener, ActionListener {
   byte[] systemMessageBytes;
   byte[] pTransaction;
   byte[] systemMessageLength;
   byte[] systemMessage;
   /**
    * These values are compared with yieldLevel and sent as the single byte of keyword 7; any
    * yieldLevel other than 1 or 2 lights ASK ME.
    */
   final int AUTOMATIC = 1;
   final int LOCKED = 2;
   final int UNDER_ADMIN = 3;
   int floorYieldStatus = AUTOMATIC;
   BufferedOutputStream out = null;
   FCPanels newfcc;

   public FloorDialog(BufferedOutputStream out, Frame listener, String title, byte yieldLevel, FCPanels fcc)
  {
      // a non-modal Dialog
      super(listener, title, false);
      this.out = out;
      newfcc = fcc;

      // add a flowlayout manager to this window
      setLayout(new FlowLayout(FlowLayout.CENTER));

      // The component indices 0, 1 and 2 used below follow this add order.
      this.add( new Button("ALWAYS") );
      this.add( new Button("NEVER") );
      this.add( new Button("ASK ME") );

      // set the button background to indicate the floor control status
      if (yieldLevel == AUTOMATIC) {

         ( (Button) this.getComponent(0) ).setBackground(Color.green);
         ( (Button) this.getComponent(1) ).setBackground(Color.yellow);
         ( (Button) this.getComponent(2) ).setBackground(Color.yellow);

      }
      
      else if (yieldLevel == LOCKED) {

         ( (Button) this.getComponent(0) ).setBackground(Color.yellow);
         ( (Button) this.getComponent(1) ).setBackground(Color.green);
         ( (Button) this.getComponent(2) ).setBackground(Color.yellow);

      }
      
      else {

         ( (Button) this.getComponent(0) ).setBackground(Color.yellow);
         ( (Button) this.getComponent(1) ).setBackground(Color.yellow);
         ( (Button) this.getComponent(2) ).setBackground(Color.green);

      }
      
      ( (Button) this.getComponent(0) ).addActionListener(this);
      ( (Button) this.getComponent(2) ).addActionListener(this);
      ( (Button) this.getComponent(1) ).addActionListener(this);
      this.addWindowListener(this);

   }

   public void actionPerformed(ActionEvent e) {
      // send the chosen floor state (keyword 7) and a matching
      // text message (keyword 1) to the TLM app
      pTransaction = new byte[1];
      systemMessageLength = new byte[1];
      // Reset on each click, so a command matching no label still sends 1 with an empty text.
      floorYieldStatus = AUTOMATIC;
      String floorMessage = new String("");
      // An AWT Button's action command defaults to its label, so these tests match the button
      // texts.
      if (e.getActionCommand().equals("ALWAYS")) {
         floorYieldStatus = AUTOMATIC;
         floorMessage = new String("FLOOR CONTROL: OPEN TO ALL");
      }
      if (e.getActionCommand().equals("NEVER")) {
         floorYieldStatus = LOCKED;
         floorMessage = new String("FLOOR CONTROL: LOCKED");
      }
      if (e.getActionCommand().equals("ASK ME")) {
         floorYieldStatus = UNDER_ADMIN;
         floorMessage = new String("FLOOR CONTROL: MUST BE GRANTED");
      }
      
      byte[] sendCurrentFlooryieldStatus = new byte[1];
      sendCurrentFlooryieldStatus[0] = (byte) floorYieldStatus;
      newfcc.sendToTLM(7, 1, sendCurrentFlooryieldStatus, true);
      // Length is the char count, which equals the byte count for these ASCII texts; "FLOOR
      // CONTROL: LOCKED" sends 21.
      newfcc.sendToTLM(1, floorMessage.length(), floorMessage.getBytes(),true);
      
      dispose();
   }
   
      public void windowClosing(WindowEvent event) {
      // Only this dialog's own close events dispose it; closing sends nothing.
      if (event.getSource().equals(this))
        dispose();
    }

   public void windowClosed(WindowEvent e){}
   public void windowIconified(WindowEvent e) {}
   public void windowOpened(WindowEvent e) {}
   public void windowDeiconified(WindowEvent e) {}
   public void windowActivated(WindowEvent e) {}
   public void windowDeactivated(WindowEvent e) {}
}
