/*
 * The constructor reads FCPanels' breakout state (participant count, names, user names, groups,
 * group count and mode) and builds one window from it. After that, actionPerformed tells its
 * buttons apart by event source, itemStateChanged handles the group-count choice, and
 * windowClosing handles both this window and the user list. Participant index i is the same in
 * groupNumberButtons and in newfc's breakoutUserGroup, breakoutFullname and breakoutUsername
 * arrays. A participant's group is changed locally only after sendToTLM returns false.
 */
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The controller's breakout dialog: one row per participant with a button showing the group
 * number, which steps the participant to the next group (0 is none) and sends breakout message 26
 * (group byte, 8-byte user name). The group buttons 1-9, one per current group, list a group's
 * members in userlistFrame. The top label follows the server's breakout mode (message 30).
 * The number of groups is chosen here (reset locally, then sent as message 31); the mode button
 * sends message 30 to start or end breakout. With no breakout data yet, the dialog asks the
 * server for it (31) and waits; if none comes, breakoutPanel stays null and it is not shown.
 */
public class BreakoutDialog extends JFrame implements WindowListener,ActionListener,ItemListener
{
	Label					topLabel;

	Panel					breakoutPanel,
		groupPanel;

	/**
	 * groupNumberButtons has one entry per participant; groupButton always has nine, for groups 1
	 * to 9.
	 */
	JButton[]			groupNumberButtons,
		groupButton=new JButton[9];

	JButton				modeButton;

	Choice				numberOfGroups;

	/**
	 * At most one group list is open at a time; showUserlist disposes the old one first.
	 */
	Frame					userlistFrame=null;

	EmptyBorder		buttonBorder=new EmptyBorder(2,1,2,1);

	FCPanels			newfc;

	Color					skyBlue = new Color(200,200,255);

	public BreakoutDialog(FCPanels newfc)
	{
		try { UIManager.setLookAndFeel(
					UIManager.getCrossPlatformLookAndFeelClassName()); }
		catch (Exception exc)
			{ exc.printStackTrace(); }

		this.newfc = newfc;

		// A true result from sendToTLM ends construction here; the group change in actionPerformed
		// treats true the same way and skips its local update.
		if(!newfc.breakoutDataReceived)
			{
			if(sendNumberOfGroups(newfc.currentNumberOfGroups))
				return;
			// Polls up to 20 times at 250 ms, so about 5 s, for another thread to set
			// breakoutDataReceived.
			for(int i=0; i<20 && !newfc.breakoutDataReceived; i++)
				try { Thread.sleep(250); } catch (InterruptedException e) { }
			if(!newfc.breakoutDataReceived)
				return;
			}

		// Top right edge of the screen: on a screen 1920 pixels wide, x is 1920 - 350 = 1570.
		setBounds((int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()-350,0,350,400);
		setTitle("MIST/C Breakout");
		addWindowListener(this);

		topLabel = new Label(newfc.inBreakoutMode? "BREAKOUT MODE ON":"BREAKOUT MODE OFF",Label.CENTER);
			topLabel.setFont(new Font("SansSerif",Font.BOLD,12));
			topLabel.setBackground(skyBlue);
		modeButton = new JButton(newfc.inBreakoutMode? "END BREAKOUT":"START BREAKOUT");
			modeButton.setBorder(buttonBorder);
			modeButton.addActionListener(this);
		numberOfGroups = new Choice();
		// Entry j reads "j groups", so a choice index equals a group count; both select and
		// getSelectedIndex rely on this.
		for(int j=0; j<=9; j++)
			numberOfGroups.add((new Integer(j)).toString()+" groups");
			numberOfGroups.select(newfc.currentNumberOfGroups);
			numberOfGroups.addItemListener(this);
		Panel controlPanel = new Panel();
			controlPanel.setLayout(new GridLayout(1,2));
			controlPanel.add(numberOfGroups);
			controlPanel.add(modeButton);

		groupPanel = new Panel();
			groupPanel.setBackground(skyBlue);
			groupPanel.setLayout(new GridLayout(1,9));
		for(int j=0; j<9; j++)
			{
			groupButton[j]=new JButton((new Integer(j+1)).toString());
				groupButton[j].setBorder(buttonBorder);
				groupButton[j].setFont(new Font("SansSerif",Font.BOLD,11));
				groupButton[j].addActionListener(this);
				// Only existing groups get a visible button: with 3 groups, buttons 1, 2 and 3
				// show.
				groupButton[j].setVisible(j<newfc.currentNumberOfGroups);
			groupPanel.add(groupButton[j]);
			}

		int participants=newfc.numberOfParticipants;
		groupNumberButtons=new JButton[participants];
		breakoutPanel = new Panel();
			breakoutPanel.setBackground(skyBlue);
			// Three rows for the label, the controls and the group buttons, then one row per
			// participant.
			breakoutPanel.setLayout(new GridLayout(participants+3,1));
		breakoutPanel.add(topLabel);
		breakoutPanel.add(controlPanel);
		breakoutPanel.add(groupPanel);
		for(int i=0; i<participants; i++)
			{
			Panel row=new Panel();
				row.setLayout(new GridLayout(1,2));
			// Shows the participant's current group, 0 meaning none.
			groupNumberButtons[i]=new JButton((new Integer(newfc.breakoutUserGroup[i])).toString());
				groupNumberButtons[i].setBorder(buttonBorder);
				groupNumberButtons[i].setBackground(Color.pink);
				groupNumberButtons[i].addActionListener(this);
			row.add(new Label(newfc.breakoutFullname[i].trim()));
			row.add(groupNumberButtons[i]);
			breakoutPanel.add(row);
			}

		getContentPane().add(breakoutPanel);
	}

	void setBreakoutMode(byte[] modeData)
	{
		// Only 1 means on; any other first byte shows the mode as off.
		topLabel.setText(modeData[0]==1? "BREAKOUT MODE ON":"BREAKOUT MODE OFF");
		modeButton.setText(modeData[0]==1? "END BREAKOUT":"START BREAKOUT");
	}

	boolean sendNumberOfGroups(int groups)
	{
		byte[] groupsMessage=new byte[1];
		groupsMessage[0]=(byte) groups;
		return newfc.sendToTLM(31,groupsMessage.length,groupsMessage,true);
	}

	public void itemStateChanged(ItemEvent e)
	{
		// The local count is set before sending, and the value sent is the one newfc keeps, not
		// the raw index.
		newfc.setNumberOfGroups(numberOfGroups.getSelectedIndex());
		sendNumberOfGroups(newfc.currentNumberOfGroups);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object object = e.getSource();
		if(object.equals(modeButton))
			{
			byte[] modeMessage=new byte[1];
			// Asks for the opposite of the current mode; the label and button text change only
			// when setBreakoutMode is called.
			modeMessage[0]=(byte)(newfc.inBreakoutMode? 0:1);
			newfc.sendToTLM(30,modeMessage.length,modeMessage,true);
			return;
			}
		for(int j=0; j<9; j++)
			if(object.equals(groupButton[j]))
				{
				showUserlist(j+1);
				return;
				}
		for(int i=0; i<groupNumberButtons.length; i++)
			if(object.equals(groupNumberButtons[i]))
				{
				// Steps through 0..currentNumberOfGroups and wraps: with 3 groups a press goes 0
				// to 1 to 2 to 3 to 0; with 0 groups the result is always 0.
				byte group=(byte)((newfc.breakoutUserGroup[i]+1)%(newfc.currentNumberOfGroups+1));
				byte[] changeMessage=new byte[9];
				changeMessage[0]=group;
				// The message is the group byte followed by the first 8 bytes of the user name;
				// arraycopy throws if the name gives fewer than 8 bytes.
				System.arraycopy(newfc.breakoutUsername[i].getBytes(),0,changeMessage,1,8);
				if(newfc.sendToTLM(26,changeMessage.length,changeMessage,true))
					return;
				// Reached only when sendToTLM returned false; then the stored group, this button's
				// text and FCPanels' own label for participant i all follow.
				newfc.breakoutUserGroup[i]=group;
				groupNumberButtons[i].setText((new Integer(group)).toString());
				newfc.relabelUserButton(i);
				return;
				}
	}

	void showUserlist(int group)
	{
		if(userlistFrame!=null)
			userlistFrame.dispose();
		TextArea names=new TextArea("",10,30,TextArea.SCROLLBARS_VERTICAL_ONLY);
			names.setEditable(false);
		for(int i=0; i<groupNumberButtons.length; i++)
			if(newfc.breakoutUserGroup[i]==group)
				names.append(newfc.breakoutFullname[i].trim()+"\n");
		userlistFrame=new Frame("Group "+group);
		userlistFrame.add(names);
		userlistFrame.addWindowListener(this);
		// Placed just left of the dialog, 250 pixels wide.
		userlistFrame.setBounds(getX()-250,getY(),250,200);
		userlistFrame.setVisible(true);
	}

				// stub for unused actions
	public void windowClosed(WindowEvent e){}public void windowIconified(WindowEvent e){}
	public void windowOpened(WindowEvent e){}public void windowDeiconified(WindowEvent e){}

	public void windowActivated(WindowEvent e){}public void windowDeactivated(WindowEvent e){}

	/**
	 * Closing the dialog also closes its user list and lets a new dialog be opened.
	 */
	public void windowClosing(WindowEvent e)
	{
	// Closing the list alone leaves the dialog open.
	if(e.getSource().equals(userlistFrame))
		{
		userlistFrame.dispose();
		userlistFrame=null;
		return;
		}
	if(e.getSource().equals(this))
		{
		if(userlistFrame!=null) userlistFrame.dispose();
		newfc.breakoutPanelActivated=false;
		newfc.breakoutDialog=null;
		dispose();
		}
	}
}
