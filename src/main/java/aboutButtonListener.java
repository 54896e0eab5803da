/*
 * Answers an action event with a popup box that shows the play control version taken from
 * PCPanel.version.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class aboutButtonListener implements ActionListener
{
	PlaybackClient playClient;
	PCPanel pc;

	aboutButtonListener(PCPanel pc, PlaybackClient playClient)
	{
		this.playClient = playClient;
	}
	public void actionPerformed(ActionEvent e)
	{
		PCPanel.popupErrorBox("MISTC Play Control version " + PCPanel.version 
			 + " by Example Lab http://lab.example/MISTC");
	}
}
