/*
 * Shows an about message built from RCPanel.version in a userDialogR owned by a hidden frame,
 * placed from RCPanel's stored window position and height.
 */
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AboutButtonListenerR implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			
			Frame hiddenOwner = new Frame("");
			hiddenOwner.setVisible(false);
			String message="MISTC Record Control version "+RCPanel.version+" by Sample Group http://sample.example/";
			userDialogR showMessage = new userDialogR(hiddenOwner, 
					"Record Control Dialog", message);
			// Starts the dialog 20 pixels left of the panel window, clamped at 0; the top edge
			// sits halfway down that window.
			int x = RCPanel.windowX - 20; if (x < 0) {x = 0;}
			showMessage.setBounds(x, RCPanel.windowY + RCPanel.windowHeight/2, 550, 100);
			showMessage.setVisible(true);
		}
}
