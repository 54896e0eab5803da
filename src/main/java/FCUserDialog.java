/*
 * Modal dialog that shows one message line and an OK button; pressing OK or closing the dialog's
 * window disposes it.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class FCUserDialog extends Dialog
  implements WindowListener, ActionListener {
   Label textLabel;
   public FCUserDialog(Frame listener, String title, String message)
     {
      // created non-modal, then made modal below
      super(listener, title, false);
      // add a flowlayout manager to this window
      setLayout(new FlowLayout(FlowLayout.CENTER));
      textLabel = new Label(message);
      add(textLabel);
      Button button;
      this.add(button = new Button("OK"));
      button.addActionListener(this);
      this.addWindowListener(this);
      // Made modal before it is shown, so showing it blocks the caller until OK or close disposes
      // it.
      setModal(true);
    }

   public void actionPerformed(ActionEvent e)
     {dispose();}

   public void windowClosing(WindowEvent event) {
      // Only close events from this dialog itself dispose it.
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
