/*
 * Builds a window that runs one of two voting roles, chosen at construction. The caller's dialog
 * starts a vote with an optional question, cuts it off with the final tallies, or exits. The
 * display dialog shows a received question and lets the user send a yes, no or abstain vote. Both
 * keep yes, no and abstain counts, which receiveVotingMessage updates from incoming message types
 * 21 to 24 and actionPerformed packs into messages sent through newfc.sendToTLM. Clicks are
 * matched by each button's position in guiObjects, so the order buttons are added sets what each
 * one does.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class VotingDialog extends JFrame implements WindowListener,ActionListener
{	
	Label					topLabel, italicLabel, yesCountLabel, noCountLabel, abstainCountLabel;

	String					startTopLine; 
	/**
	 * Ten spaces until the constructor copies the first ten bytes of a non-null dateByte;
	 * refreshTopLabel shows it in the top line.
	 */
	String					date="          ";

	TextArea 			textInputArea;

	Panel 				votingPanel,									// overall grid
		statisticsPanel,
		buttonPanel;

	Label 				statisticsPanelBottomLabel;

	JButton 			yesButton,abstainButton,noButton,	// used on panel if not user-called votes 
		startButton,cutoffButton,exitButton;							// used when user-called

	EmptyBorder		buttonBorder=new EmptyBorder(2,1,2,1);

		// guiObjects used for button activity only
	Object[]		guiObjects=new Object[10]; // added up to 10 below		
	/**
	 * Number of filled slots in guiObjects and the next free index; actionPerformed searches only
	 * this many entries, and a slot's index is the button number it dispatches on.
	 */
	int	numberOfActiveGUIObjects=0;

	FCPanels			newfc;

	/**
	 * Running tallies; countText uses their sum as the percentage base, and in the display dialog
	 * each received vote moves one count between them.
	 */
	short					yesCount=0,noCount=0,abstainCount=0;

	/**
	 * Fixed after construction; it selects which buttons are built, which messages are handled and
	 * what each button number means.
	 */
	boolean					userCalledVote;

	/**
	 * Set by START VOTE and cleared by CUTOFF VOTE in the caller's dialog, so a repeated click on
	 * either is ignored.
	 */
	boolean					voteOngoing=false;

	Color					skyBlue = new Color(200,200,255);

	Label 				topSpaceLabel = new Label(" ");

		/**
		 * Holds 1 for abstain, 2 for yes or 3 for no once a vote is sent; a new SETVOTE message
		 * puts it back to 0.
		 */
		byte	sentVote=0; // used as last vote sent; initialize at lowest value (illegal vote)

	public VotingDialog( FCPanels newfc,
						boolean userCalledVote,	//true: this dialog begun from user calling vote
												// false: this dialog for showing received votes
						byte[] dateByte
						)
	{
		// A failure to set the cross-platform look and feel is only printed, and construction goes
		// on with the current look.
		try { UIManager.setLookAndFeel(
					UIManager.getCrossPlatformLookAndFeelClassName()); }
		catch (Exception exc) 
			{ exc.printStackTrace(); }		

		this.newfc = newfc;
		this.userCalledVote = userCalledVote;
		
		// Places the 350x450 window at the top-right corner of the screen.
		setBounds((int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()-350,0,350,450);
		setTitle("MIST/C Voting");
		addWindowListener(this);

		votingPanel = new Panel();
			votingPanel.setBackground(skyBlue);
			votingPanel.setBounds(getBounds());		// overall grid
		GridBagLayout gbl = new GridBagLayout(); 
			votingPanel.setLayout(gbl); 
		GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.insets=new Insets(2,2,2,2);	// gap around components
		// Only the first ten bytes are read, so a non-null dateByte must hold at least ten; they
		// are decoded with the platform default charset.
		if(dateByte!=null)
			date=new String(dateByte,0,10);

			/*		New initialization	*/
		topSpaceLabel.setBackground(skyBlue);
		topLabel = new Label(" ");
		  	topLabel.setBackground(skyBlue);
			// Must run after date is set above, since the top line shows it.
			refreshTopLabel();
		makeItalicLabel(); 		
		assembletextInputArea();
		assembleStatisticsPanel();
		assembleButtonPanel();

		// Components go in one column at grid rows 0, 1 and 3 to 6; the anchor turns to SOUTH only
		// for the italic hint, and every other setting of the shared gbc stays as set above.
		addComponent(votingPanel,topSpaceLabel,gbl,gbc,0,0,false); 	
		addComponent(votingPanel,topLabel,gbl,gbc,1,0,false); 
		gbc.anchor = GridBagConstraints.SOUTH;
		addComponent(votingPanel,italicLabel,gbl,gbc,3,0,false);
		gbc.anchor = GridBagConstraints.NORTH;
		addComponent(votingPanel,textInputArea,gbl,gbc,4,0,false);
		addComponent(votingPanel,statisticsPanel,gbl,gbc,5,0,false);
		addComponent(votingPanel,buttonPanel,gbl,gbc,6,0,false);
		
		getContentPane().add(votingPanel);

		votingPanel.setVisible(true);
	}

	void refreshTopLabel()
	{
		// Reads the shared static FCPanels.voteSequence, so it is called again after each change
		// to that number, as on a start or a received SETVOTE.
		topLabel.setText(
			"DATE: "+date+"   VOTE NUMBER: "+
			(new Integer(FCPanels.voteSequence)).toString()
			);
	}

	void makeItalicLabel()
	{
		if(userCalledVote)
			italicLabel=new Label("enter optional text question before starting vote");
		else
			italicLabel=new Label(" ");
		italicLabel.setFont(new Font("SansSerif",Font.ITALIC,10));
	}

	void assembletextInputArea()
	{
		textInputArea=new TextArea("",10,30,TextArea.SCROLLBARS_NONE);
		textInputArea.setFont(new Font("SansSerif",Font.BOLD,10));
		textInputArea.setBackground(Color.white);
		// Only the caller's dialog lets the user type the question; the display dialog fills it
		// from received SETVOTE messages.
		textInputArea.setEditable(userCalledVote);	
	}

	/**
	 * Builds a tally line: the title after two spaces, padded with spaces to at least ten
	 * characters, then the count and its share of all three tallies cut to four characters. For
	 * example, 1 of 3 gives 33.333332, shown as 33.3, and 1 of 1 gives 100.0, shown as 100. With
	 * no votes the share is 0.
	 */
	String countText(String title, int count)
	{
		String paddedTitle=new String("  "+title);
		while(paddedTitle.length()<10) paddedTitle +=' ';

		float tot=yesCount+noCount+abstainCount;
		String pc="0";
		if(tot>0)
			pc=((new Float((100f*count)/tot)).toString()+"    ").substring(0,4);

		return paddedTitle+((new Integer(count)).toString())+" ("+pc+"%)"+"   ";
	}

	void assembleStatisticsPanel()	
	{
		Label spaceLabel = new Label(" ");
		Label statisticsLabel=new Label("VOTES RECEIVED",Label.CENTER);
		statisticsLabel.setFont(new Font("Courier",Font.BOLD,14));
		yesCountLabel=new Label(countText("YES  ",yesCount),Label.CENTER);
		yesCountLabel.setFont(new Font("Courier",Font.BOLD,14));
		noCountLabel=new Label(countText("NO  ",noCount),Label.CENTER);
		noCountLabel.setFont(new Font("Courier",Font.BOLD,14));
		abstainCountLabel=new Label(countText("ABSTAIN  ",abstainCount),Label.CENTER);;
		abstainCountLabel.setFont(new Font("Courier",Font.BOLD,14));

		statisticsPanelBottomLabel=new Label(" ",Label.CENTER);	
			statisticsPanelBottomLabel.setForeground(Color.RED);
			statisticsPanelBottomLabel.setFont(new Font("SansSerif",Font.BOLD,9));

		spaceLabel.setBackground(skyBlue);
		statisticsLabel.setBackground(skyBlue);
		yesCountLabel.setBackground(skyBlue);
		noCountLabel.setBackground(skyBlue);
		abstainCountLabel.setBackground(skyBlue);
		statisticsPanelBottomLabel.setBackground(skyBlue);

		statisticsPanel = new Panel();	
			// Six rows, top to bottom: spacer, heading, yes, abstain, no, and the red status line
			// that later messages and clicks rewrite.
			statisticsPanel.setLayout(new GridLayout(6,1));
		statisticsPanel.add(spaceLabel);
		statisticsPanel.add(statisticsLabel);
		statisticsPanel.add(yesCountLabel);
		statisticsPanel.add(abstainCountLabel);
		statisticsPanel.add(noCountLabel);
		statisticsPanel.add(statisticsPanelBottomLabel);
	}

	void assembleButtonPanel()
 	{
 		buttonPanel=new Panel();
 		buttonPanel.setBackground(skyBlue);
 		FlowLayout buttonPanelLayout = new FlowLayout();
 		buttonPanel.setLayout(buttonPanelLayout);

		if(userCalledVote)
			{
			startButton=new JButton("START VOTE");
				startButton.setBorder(buttonBorder);
				startButton.setFont(new Font("SansSerif",Font.BOLD,11));
				startButton.setBackground(Color.pink);

			cutoffButton=new JButton("CUTOFF VOTE");		
				cutoffButton.setBorder(buttonBorder);
				cutoffButton.setFont(new Font("SansSerif",Font.BOLD,11));
				cutoffButton.setBackground(Color.lightGray);

			exitButton=new JButton("EXIT VOTING");
				exitButton.setBorder(buttonBorder);
				exitButton.setFont(new Font("SansSerif",Font.BOLD,11));
				exitButton.setBackground(Color.pink);

			// This add order fixes button numbers 0 start, 1 cutoff and 2 exit, as actionPerformed
			// reads them.
			guiObjects[numberOfActiveGUIObjects++]=buttonPanel.add(startButton);
			guiObjects[numberOfActiveGUIObjects++]=buttonPanel.add(cutoffButton);
			guiObjects[numberOfActiveGUIObjects++]=buttonPanel.add(exitButton);

			startButton.addActionListener(this);
			cutoffButton.addActionListener(this);
			exitButton.addActionListener(this);
			buttonPanel.setVisible(true);
			}
		else
			{ // display mode: buttons for sending own vote
			yesButton=new JButton("VOTE YES");
				yesButton.setBackground(Color.pink);
			noButton=new JButton("VOTE NO");	
				noButton.setBackground(Color.pink);				
			abstainButton=new JButton("ABSTAIN");
				abstainButton.setBackground(Color.pink);

			// The vote buttons stay hidden until a SETVOTE message (22) arrives, and a CUTOFF
			// message (23) hides them again.
			yesButton.setVisible(false);
			abstainButton.setVisible(false);
			noButton.setVisible(false);

			// Button numbers follow this add order: 0 yes, 1 no, 2 abstain.
			guiObjects[numberOfActiveGUIObjects++]=buttonPanel.add(yesButton);
			guiObjects[numberOfActiveGUIObjects++]=buttonPanel.add(noButton);
			guiObjects[numberOfActiveGUIObjects++]=buttonPanel.add(abstainButton);

			yesButton.addActionListener(this);
			abstainButton.addActionListener(this);
			noButton.addActionListener(this);
			buttonPanel.setVisible(true);
			}
	}

		// VOTING MESSAGES
		/*
			SETVOTE (22)	data: 2bytes = vote no; 2 bytes text len; text
			RECEIVED VOTE (24)	data: new vote, previous vote; 1 (abstain), 2(yes), 3(no)

			CUTOFF VOTE (23) data: totalYes, totalNo, totalAbstain, active grid count
					(2 bytes each)
			
			CANCELVOTE (21) -- end of votes:	0 length data
			*/
	void receiveVotingMessage( int messageType, int dataLength, byte[] recData)
	{
		// The caller's dialog acts only on received votes; it sends messages 21, 22 and 23 itself
		// from actionPerformed.
		if(userCalledVote)
			if(messageType!=24) return;
			// user-called dialog only handles received votes

		switch(messageType)
			{
		case 21:
			dispose();
			break;

		case 22:
			// Bytes 0 and 1 carry the vote number and bytes 2 and 3 the question length; a length
			// that is negative or longer than the bytes after the four-byte header drops the
			// message.
			if(recData==null || recData.length<4) break;
			short textLen=bytesToUshort(recData[2],recData[3]);
			if(textLen<0 || textLen>recData.length-4) break;
			FCPanels.voteSequence=bytesToUshort(recData[0],recData[1]); 
			refreshTopLabel();						// show date and sequence
			statisticsPanelBottomLabel.setText(" ");
			textInputArea.setText(new String(recData,4,textLen));
			// Counts and sentVote are reset, so the new vote starts from zero and the first click
			// is not reported as a change.
			yesCount=0; abstainCount=0; noCount=0;
			sentVote=0; // reset; to check if a repeat vote
			yesCountLabel.setText(countText("YES",yesCount));
			noCountLabel.setText(countText("NO",noCount));
			abstainCountLabel.setText(countText("ABSTAIN",abstainCount));
			refreshTopLabel();
			statisticsPanelBottomLabel.setText(" ");	
			yesButton.setVisible(true);
			abstainButton.setVisible(true);
			noButton.setVisible(true);
			break;

		case 23:
			yesButton.setVisible(false);
			abstainButton.setVisible(false);
			noButton.setVisible(false);
			statisticsPanelBottomLabel.setText("    VOTE COMPLETED");
			break;

		case 24:
			if(recData==null || recData.length<2) break;
			// Each message moves one voter's vote: the new choice gains one and the previous
			// choice, if any, loses one, while 0 or values outside 1 to 3 change nothing. For
			// example, new 2 and old 3 turn yes 4, no 5 into yes 5, no 4.
			byte newVote=recData[0];
			byte oldVote=recData[1]; 

			if(newVote==1)
				{abstainCount++;}
			if(newVote==2)
				{yesCount++;}
			if(newVote==3)
				{noCount++;}

			if(oldVote==1)
				{abstainCount--;}
			if(oldVote==2)
				{yesCount--;}
			if(oldVote==3)
				{noCount--;}

			yesCountLabel.setText(countText("YES",yesCount));
			noCountLabel.setText(countText("NO",noCount));
			abstainCountLabel.setText(countText("ABSTAIN",abstainCount));
			refreshTopLabel();
			break;

			}
	}

	public void actionPerformed(ActionEvent e)
	{
		byte[] data=null;
		Object object = e.getSource(); 
		int buttonNum;
		// Finds the source's index in guiObjects; an unlisted source runs the loop up to the count
		// and is ignored.
		for(buttonNum=0; buttonNum<numberOfActiveGUIObjects && !object.equals(guiObjects[buttonNum]); buttonNum++)
			;
		if(buttonNum>=numberOfActiveGUIObjects) return;

			if(userCalledVote)
			{
			// In the caller's dialog only the current floor holder may start, cut off or exit;
			// anyone else gets a notice and nothing is sent.
			if(!newfc.currentFloorholder.equals(newfc.thisUsername))
				{
				newfc.youDontHaveTheFloor();
				return;
				}

			switch(buttonNum)
				{
			case 0:
				if(voteOngoing) break;	// ignore if already running

				voteOngoing=true;
				yesCount=0; noCount=0; abstainCount=0;
				yesCountLabel.setText(countText("YES",yesCount));
				noCountLabel.setText(countText("NO",noCount));
				abstainCountLabel.setText(countText("ABSTAIN",abstainCount));

				String textData=textInputArea.getText();
				// The length is counted in encoded bytes, not characters, because the bytes are
				// what gets copied; a 5-byte question gives a 9-byte message with length bytes 0
				// and 5.
				int textLen=textData.getBytes().length;
				data=new byte[textLen+4]; 
				// The shared sequence is incremented before being sent, so the message and the
				// refreshed top line carry the new number.
				data[0]=intToByte1(++FCPanels.voteSequence);	//sequential votes
				data[1]=intToByte2(FCPanels.voteSequence);
				data[2]=intToByte1(textLen);
				data[3]=intToByte2(textLen);
				System.arraycopy( textData.getBytes(), 0, data, 4, textLen);
				newfc.sendToTLM(22,textLen+4,data,true);
				refreshTopLabel();

				startButton.setBackground(Color.lightGray);
				cutoffButton.setBackground(Color.pink);
				textInputArea.setEditable(false);
				break;

			case 1:
				if(!voteOngoing) break;	// ignore if not running

				int abstainTally,yesTally,noTally;
				data=new byte[8];			
				// Eight bytes go out: the yes, no and abstain tallies, then the active grid count,
				// each as a high byte and a low byte.
				data[0]=intToByte1(yesTally=yesCount);
				data[1]=intToByte2(yesTally);
				data[2]=intToByte1(noTally=noCount);
				data[3]=intToByte2(noTally);
				data[4]=intToByte1(abstainTally=abstainCount);
				data[5]=intToByte2(abstainTally);

				int nodes=FCPanels.processMessages.getActiveGridCount();
				data[6]=intToByte1(nodes);
				data[7]=intToByte2(nodes);

				newfc.sendToTLM(23,8,data,true);

				startButton.setBackground(Color.pink);
				cutoffButton.setBackground(Color.lightGray);
				// Clears the question box and makes it editable again, so the next question can be
				// typed.
				textInputArea.setText("");
				textInputArea.setEditable(true);
				voteOngoing=false;
				break;

			case 2:	
				// Exit is allowed during a vote but warns first; it sends message 21, which a
				// display dialog handles by closing, and it clears newfc.votingDialog.
				if(voteOngoing)
					newfc.errorMessageBox("ongoing vote dropped");
				newfc.sendToTLM(21,0,null,true);
				dispose();
				newfc.votingDialog=null;
				break;
				}
			}
		else // DISPLAY DIALOG: SEND OWN VOTES
		{
		// Each vote message carries the new choice and the last one sent, so receivers move one
		// count rather than adding a second vote; a sentVote of 0 means no earlier vote.
		data=new byte[2];

		switch(buttonNum)
			{
		case 0:
			data[0]=2;		
			data[1]=sentVote;
			newfc.sendToTLM(24,2,data,true); // yes=2, abstain=1, no=3
			if(sentVote>0)
				statisticsPanelBottomLabel.setText("PREVIOUS VOTE CHANGED");
			sentVote=2;
			break;
		
		case 1:
			data[0]=3;		
			data[1]=sentVote;
			newfc.sendToTLM(24,2,data,true); // yes=2, abstain=1, no=3
			if(sentVote>0)
				statisticsPanelBottomLabel.setText("PREVIOUS VOTE CHANGED");
			sentVote=3;
			break;

		case 2:
			data[0]=1;	
			data[1]=sentVote;
			newfc.sendToTLM(24,2,data,true); // yes=2, abstain=1, no=3
			if(sentVote>0)
				statisticsPanelBottomLabel.setText("PREVIOUS VOTE CHANGED");
			sentVote=1;
			break;
			}	
		}
	}

				// stub for unused actions
	public void windowClosed(WindowEvent e){}public void windowIconified(WindowEvent e){}
	public void windowOpened(WindowEvent e){}public void windowDeiconified(WindowEvent e){}

	public void windowActivated(WindowEvent e){}public void windowDeactivated(WindowEvent e){}

	public void windowClosing(WindowEvent e)
	{
// Closing the window in either role sends message 21 and clears newfc.votingDialog, as EXIT VOTING
// does, but without the floor check.
if(e.getSource().equals(this))
{
newfc.sendToTLM(21,0,null,true);		
newfc.votingDialog=null;
dispose();
}}

	/**
	 * Adds the component and sets its grid cell, with row as gridy and column as gridx.
	 * GridBagLayout.setConstraints stores a copy of gbc, so callers may change the shared gbc
	 * between calls. With objectListed set, the component also takes the next guiObjects slot for
	 * button dispatch.
	 */
	void addComponent ( Container container, Component component, 
		GridBagLayout gbl, GridBagConstraints gbc,
		int row, int column, boolean objectListed )	
	{
		if(objectListed)
			guiObjects[numberOfActiveGUIObjects++] = container.add ( component ) ;
		else
			container.add ( component ) ;
		
		gbc.gridx= column; 
		gbc.gridy = row; 
		gbl.setConstraints(component, gbc) ;
	}	

							/*	UTILITY METHODS	*/
		// high byte; values above 127 stored as 127-value
	public byte intToByte1(int value){	return (value>>8)<=127?
										(byte)(value>>8): (byte)(127-(value>>8));}
		// low byte; values above 127 stored as 127-value
	public byte intToByte2(int value){	int low=value-256*(value>>8);
										// With intToByte1, a byte value above 127 is stored as 127
										// minus the value, which gives a negative byte that
										// bytesToUshort reverses. For example, 200 is stored as
										// -73 and read back as 127+73 = 200, and 300 splits into
										// high 1 and low 44.
										return low<=127? (byte)low: (byte)(127-low); }

	/**
	 * Rebuilds a number from the two-byte encoding above, where a negative byte b stands for 127 -
	 * b; msb 1 with lsb -73 gives 256 + 200 = 456. Results above 32767 wrap to negative when cast
	 * to short.
	 */
	public short bytesToUshort(byte msb,byte lsb)
   { int ms=msb;
     if(ms<0)
       { ms= 127-ms; }
     int ls=lsb;
     if(ls<0)
       { ls=127-ls; }
     return (short)(256*ms+ls);  
   }
}
