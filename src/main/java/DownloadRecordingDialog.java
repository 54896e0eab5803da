import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
   *<p>
	* This class is a window displaying a list of recording files 
	* from the downloaded server recordings directory.
	* <br></br>
	* <br></br>
	* The user can select a single recording to be downloaded from
	* the server, or delete a server recording.
	* <br></br>
	* <br></br>
	* The file panels is the parent for this class   
	* <p></p>
   */
public class DownloadRecordingDialog extends JFrame implements WindowListener, ActionListener {
	
	/**
      *<p>
      *
      *Pointer to the file panels.  The frame is needed for positioning the
      *popup on the screen and the communication interface is needed for sending messages.
      *<p></p>
      */
	FCPanels newfc;
	

	/**
      *<p>
      *
      *Background color in RGB values
      *<p></p>
      */
	Color lightBlue = new Color(200, 200, 255);

	/**
      *<p>
      *
      *Array of downloaded recording names
      *<p></p>
      */
	String[] downloadedFilenames;
	
	/**
      *<p>
      *
      *Array of downloaded recording file sizes
      *<p></p>
      */
	String[] downloadedFilesizes;

	/**
      *<p>
      *
      *Number of downloaded recording file names
      *<p></p>
      */
	int numberOfFilenames;

	/**
      *<p>
      *
      *Number of rows in the dialog pane
      *<p></p>
      */
	int buttonsPerPanel;
	
	JPanel deleteboxesPanel;
	JPanel filenamesPanel;
	JPanel filesizesPanel;
	JPanel combinedPanel;
	JScrollPane combinedScrollPane;
	
	Object guiObjects[];
	Object deleteObjects[];
	
	/**
      *<p>
      *
      *Button rows for filenames, deletes, and  for file sizes
      *<p></p>
      */
	JButton filenameRows[];
	JButton deleteRows[];
	JButton filesizeRows[];
	
	volatile boolean deleteResponseReady = false;
	volatile boolean deleteResponse;

/**
    * objects used to construct the GUI for the delete alert steps
     */
    DeleteAlert deleteAlert = null;
    DeletePopup deletePopup = null;

/** objects for waiting for delete response
  */
    WaitUserResponse waitUserResponse;
    Thread waitUserResponseThread;


	/**
      *<p>
      *
      *Constructor, displays the DownloadRecordingDialog window.
      *<p></p>
      */
	public DownloadRecordingDialog(FCPanels newFc, String[] newDownloadedFilenames, String[] newDownloadedFilesizes) {
		// use this look and feel to get the colors and the fonts
		try {
    		// This sets the look and feel for the whole application, not only this window. A
    		// failure is only printed, and the window is still built with whatever look and feel
    		// is current.
    		UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception ex) {
    		ex.printStackTrace();
		} 
    	
		// set the pointer to files panel and get the file names
		newfc = newFc;
		downloadedFilenames = newDownloadedFilenames;
		downloadedFilesizes = newDownloadedFilesizes;
		// The size array must be at least as long as the name array, because both the sort and the
		// row loop index it by the name count. A null name array throws here.
		numberOfFilenames = downloadedFilenames.length;

		// there is a file name row per file name plus one row of column headers
		buttonsPerPanel = numberOfFilenames + 1;
		// the gui and delete objects arrays identify the rows in the window for delete and download
		deleteObjects =  new Object[buttonsPerPanel];
		// Slot 0 of these arrays belongs to the header row and stays null. Every lookup in
		// actionPerformed starts at index 1.
		guiObjects =  new Object[buttonsPerPanel];
	
		// build the row arrays (used to produce the rows in the gui)
		deleteRows = new JButton[buttonsPerPanel];
		filenameRows = new JButton[buttonsPerPanel];
		filesizeRows = new JButton[buttonsPerPanel];
	
		// sort the file names (keeping their sizes with them) alphabetically
		int jj = numberOfFilenames;
		// This bubble sort reorders the caller's own arrays in place and moves each size with its
		// name. compareTo is case-sensitive, so "Zeta" sorts before "alpha". A null name throws.
		// With fewer than two names the loop does not run.
		for (; jj>1; jj--)
		for (int ii = 1; ii<jj; ii++){
			if (downloadedFilenames[ii-1].compareTo(downloadedFilenames[ii]) > 0){
				// swap
				String tempName = downloadedFilenames[ii-1];
				String tempSize = downloadedFilesizes[ii-1];
	
				downloadedFilenames[ii-1] = downloadedFilenames[ii];
				downloadedFilesizes[ii-1] = downloadedFilesizes[ii];
				
				downloadedFilenames[ii] = tempName;
				downloadedFilesizes[ii] = tempSize;
			}
		}
	
		// put up the window
    	// get the width of the screen to position the window at the right edge
		int windowWidth;
    	// x = screenWidth - 450 puts the window flush with the right edge. For example, a 1920 px
    	// screen gives x = 1470.
    	int screenWidth = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth());
    	windowWidth = 450;

		// size the window vertically to the number of downloaded files
		int windowHeight;
		// Each row gets 30 px, capped at 600 px (20 rows). For example, 4 files make 5 rows and
		// 150 px, while 30 files would need 930 px, so the height stops at 600 and the scroll pane
		// shows the rest. An empty list still leaves a 30 px header row.
		windowHeight =  30 * buttonsPerPanel;
		if (windowHeight>600)
			windowHeight = 600;
    
    	// position the window on top edge now that it is sized to contain file names
    	setBounds(screenWidth-450, 0, windowWidth, windowHeight);

    	setTitle("Select MIST/C Server Recording Download");
    	
		addWindowListener(this);
    	setResizable(false);
    	
    	// Add the listeners for this dialog
    	addWindowListener(this);

		//  there are three panels to the window:  delete, filenames, filesizes
		// the combined panel uses the Box layout to get the 
		// scrollbar feature in the window, the rest use grid layout
		deleteboxesPanel = new JPanel();
		deleteboxesPanel.setSize(30, windowHeight);
		deleteboxesPanel.setBackground(lightBlue);
		deleteboxesPanel.setLayout(new GridLayout(0,1));
		filenamesPanel = new JPanel();
		filenamesPanel.setSize(300, windowHeight);
		filenamesPanel.setBackground(lightBlue);
		filenamesPanel.setLayout(new GridLayout(0,1));
		filesizesPanel = new JPanel();
		filesizesPanel.setSize(80, windowHeight);
		filesizesPanel.setBackground(lightBlue);
		filesizesPanel.setLayout(new GridLayout(0,1));
	
		combinedPanel = new JPanel();  // this is to layout the three column panels
		combinedPanel.setSize(450, windowHeight);
		// The three GridLayout(0,1) columns sit side by side in the box. Their rows line up only
		// while each column gets exactly one component per row.
		combinedPanel.setLayout(new BoxLayout(combinedPanel,BoxLayout.X_AXIS));  // need box layout for the scroll bar
		combinedScrollPane = new JScrollPane(combinedPanel); 

		// create the column headers and add to all the panels
		deleteRows[0] = new JButton("delete");
		// Header buttons get no listener, so clicking them does nothing.
		deleteboxesPanel.add(deleteRows[0]);
		filenameRows[0] = new JButton("click file name to download");
		filenamesPanel.add(filenameRows[0]);
		filesizeRows[0] = new JButton("size");
		filesizesPanel.add(filesizeRows[0]);
	
		int ii;
		for (ii=1; ii<buttonsPerPanel; ii++) {
			deleteRows[ii] = new JButton("X");
			deleteRows[ii].setSize(40, 30);
			filenameRows[ii] = new JButton(downloadedFilenames[ii-1]);
			filesizeRows[ii] = new JButton(downloadedFilesizes[ii-1]);
			
			// Container.add returns the component it was given, so these arrays hold the buttons
			// themselves and getSource() matches them directly. Size buttons get no listener.
			deleteObjects[ii] = deleteboxesPanel.add(deleteRows[ii]);
			guiObjects[ii] = filenamesPanel.add(filenameRows[ii]);
			filesizesPanel.add(filesizeRows[ii]);
			
			deleteRows[ii].addActionListener(this);
			filenameRows[ii].addActionListener(this);
			
		}

		combinedPanel.add(deleteboxesPanel);
		combinedPanel.add(filenamesPanel);
		combinedPanel.add(filesizesPanel);
		
		getContentPane().add(combinedScrollPane);

		deleteboxesPanel.setVisible(true);
		filenamesPanel.setVisible(true);
		filesizesPanel.setVisible(true);
		combinedPanel.setVisible(true);
 
		setVisible(true);
		
	}

	/**
      *<p>
      * This routine handles the user pushing a file name to download and the 
      * user pushing X to delete a server recording.
      * For downloading it sends the file name to TLM for download
      * from the server.  For X (delete) the row index is passed to
      * a thread that waits for the user's answer to the DeleteAlert popup.
      *<p></p>
      * @param ae - the button pushed
      */
	public void actionPerformed(ActionEvent ae) {
		String btnLabel = null;
		
		// find out which value has been pushed
		Object obj = ae.getSource();
		int row;
		// Filename buttons are checked first. A match sends the download and returns, so the
		// delete loop only runs for X buttons.
		for (row=1; row<buttonsPerPanel ; row++){
			// if found it in this pane, then send download 
			if (obj.equals(guiObjects[row]))   {
				// get the file name
				btnLabel = filenameRows[row].getLabel();
	
				// send the file name to TLM
				byte[] message = btnLabel.getBytes();
				// Code 102 carries the file name bytes in the platform default charset. The
				// panels' reference is cleared before dispose so they no longer point at a closed
				// window.
				newfc.fcPanels.sendToTLM(102, message.length, message, true);
				// get rid of this window
				newfc.downloadRecordingDialog = null;
				dispose();
				return;
			}
		} // end for
		
		for (row=1; row<buttonsPerPanel ; row++){
			// if we find a match, it means delete the recording represented on this row
			// as an X was pushed in col 1
			if (obj.equals(deleteObjects[row])) {
				// start a thread that waits for the user's response for this row
				waitUserResponse = new WaitUserResponse(row);
				waitUserResponseThread = new Thread(waitUserResponse);
				waitUserResponseThread.start();
				
				// if a delete alert is already displayed, mark it answered and close it
				if (deleteAlert != null) {
					// Any earlier confirmation is marked answered and closed before a new one is
					// made, so a second X click replaces the first window.
					deleteAlert.responseReceived = true;
					deleteAlert.dispose();
				}

				// create the delete confirmation window
				deleteAlert = new DeleteAlert(newfc.fcPanels);
			
				// message for the confirmation popup
				String str = new String("Please confirm delete - this action is not reversible");

				deletePopup = new DeletePopup(deleteAlert, str);
				// do the work on new thread
				Thread t = new Thread(deletePopup);
				newfc.downloadRecordingDialog.deleteResponseReady = false;
				t.start();
			}
		
		}
	}

		
	class WaitUserResponse extends Thread
	{
		int guiIndex;
			
	
		public WaitUserResponse(int ndx){
			guiIndex = ndx;
		}
		
		public void run()
		{
			try {
				// This polls every 250 ms. deleteResponse is read only after the loop, and an
				// interrupt counts as a refusal.
				while (!deleteResponseReady)
					Thread.sleep(250);  // wait for the response, check every quarter second
				} // end try
			catch(InterruptedException e) {
				// if interrupted, treat as no delete
				deleteResponse = false;
			}
			
			if (deleteResponse && waitUserResponse == this) {
				// notify TLM to delete the recording, with the file name as the data; a wait
				// replaced by a later X click deletes nothing
				byte[] message =  filenameRows[guiIndex].getLabel().getBytes();
				// Code 124 requests deletion of the row's file and is sent only on a positive
				// answer.
				newfc.fcPanels.sendToTLM(124, message.length, message, true);
			}
			// close this dialog
			newfc.downloadRecordingDialog = null;
			dispose();
		}
	} // end WaitUserResponse		
		
    public void windowClosing(WindowEvent event) {
		// Only this frame's own closing event clears the reference and disposes it.
		if (event.getSource().equals(this)) {
			newfc.downloadRecordingDialog = null;
			dispose();
		}
	}

    public void windowOpened(WindowEvent event)     {}
    public void windowClosed(WindowEvent event)     {}
    public void windowIconified(WindowEvent event) {}
    public void windowDeiconified(WindowEvent event)  {}
    public void windowActivated(WindowEvent event) {}
    public void windowDeactivated(WindowEvent event)  {}

    /**
      *<p>
      * User response popup window - Delete Recording
    * This class handles the GUI needed to ask the user to confirm the delete and
    * waits for the user's response
      *<p></p>
      */
     class DeletePopup implements Runnable {

    /**
     * shutdown and limit for the time the program will wait for a response
     */
		 boolean shutdownTheDialog = false;
		// shutdown counter in case user walks away
		int shutdownCount;
		// limit on shutdown time
		int shutdownLimit = 10;

		// alert window
		DeleteAlert deleteAlert;

		// message to be displayed in the popup window
		String alertText;

		/**
		  *<p>
		  *
		  * Constructor
		  *<p></p>
		  * @param dAlt the popup
		  * @param txt initial message to be displayed
		  */
		DeletePopup(DeleteAlert dAlt, String txt)
		{
			// A separate copy of the text is kept for the log and the popup.
			deleteAlert = dAlt;
			alertText = new String(txt);
		}

		/**
		  *<p>
		  *
		  * Put up the window asking the user to confirm the delete and
		  * keep showing it until the window has been answered.
		  * <br></br>
		  * <br></br>
		  * NOTE: This code runs on its own thread until the  user responds or the program exits
		  *<p></p>
		  */
	   public void run() {
			// The message is logged even when the popup is then suppressed.
			newfc.printToLog(alertText);

    		// When shown, the popup is 400x120 and centred on the main frame, 400 px below its
    		// top. For example, windowX 100 and windowWidth 1000 give x = 100 + 500 - 200 = 400.
    		if (FCPanels.processMessages.raiseAlert(true))  // do not show the popup if raiseAlert returns true
    			return;
			
			// get the current frame position for placing the popup
			newfc.updateFrameCoordinates();
			// put the message up
			deleteAlert.makeWindow(false, true, true, newfc.windowX+(newfc.windowWidth/2)-200, newfc.windowY+400, 400, 120, "MISTC master client message", alertText);
			// wait here until the user responds
			while (deleteAlert.reshowWindow() == false){
				try{
					// The window is reshown once a second until it reports an answer. An interrupt
					// only shortens one wait.
					Thread.sleep(1000);  // will reshow the window once a second (1000 msec)
				}
				catch (InterruptedException e){}
							
				// exit after failing to respond for a given number of times
				if (shutdownTheDialog) {
					// Counting happens only while shutdownTheDialog is set. With a limit of 10,
					// shutdown is first sent on the 11th unanswered second and again every second
					// after that.
					if (++shutdownCount > shutdownLimit)
						FCPanels.outerFrame.sendShutdown();  // shut down once the limit is passed
				}
			} 

			// close the popup
			deleteAlert.disposeWindow();

        } //end run

    } // end DeletePopup


}  // end DownloadRecordingDialog
