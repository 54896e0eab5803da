/*
 * Receives floor-control messages from the server and turns each one into changes to the user
 * interface and the session state held by the FCPanels object. Messages arrive in one of two ways.
 * Without multicast, the run loop reads each message type from newfc. With multicast,
 * acceptFcMessage is handed each datagram, filters it by destination address and loads it into
 * newfc's receive buffer. Both routes end in processFcMessage, which dispatches on the numeric
 * type. Each case reads its payload from newfc, updates the grid buttons, floor state, dialogs or
 * launched application, and may call raiseAlert or start a popup thread.
 */
import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

/**
 * Runs as its own thread in the non-multicast mode; in multicast mode, messages are pushed in
 * through acceptFcMessage, so the thread only idles.
 */
class ProcessMessages extends Thread {

  /**
   * Shared panel object that owns the receive buffer, the grid buttons and most session flags this
   * class reads and writes.
   */
  FCPanels newfc;

  /**
   * Type code of the message now being handled; set by run, or by acceptFcMessage in multicast
   * mode, and read by processFcMessage.
   */
  public int messageType;
  private byte[] fromServer;		// message body from server
  Runtime rt;

  private byte[] urlMessageBytes;
  private byte[] systemMessageBytes;
  private byte[] textMessageBytes;
  private byte[] grantMessage;
  private byte[] newParticipantBytes;
  private byte[] dropParticipantMessage;
  private int alreadyFloorMessageNumber = 0;		// the first 'you already have the floor' message is not shown
  /**
   * Reused for the 8-byte user name carried by several message types; each case allocates a fresh
   * array before reading.
   */
  private byte[] usernameBytes = new byte[8];
  private String selectedZipfile = "";

  /**
   * Handle of the application started by the launch message; killLaunchedApp destroys it and
   * clears it.
   */
  public Process appProcess = null;
  private Process browserProcess = null;

  public ProcessMessages (FCPanels newfc) {
    super();
    this.newfc = newfc;
    rt = Runtime.getRuntime();
  }

  /**
   * Appends a header to the receive text area, then either idles forever (multicast) or pulls
   * message types until the connection read returns -1.
   */
  public void run() {

    newfc.receiveText.append("RECEIVED MESSAGES:\n");

    // Multicast messages are delivered through acceptFcMessage, so this thread sleeps in
    // one-second steps and ignores interrupts.
    if (FCPanels.usingMulticast)
	  while (true) try {
		sleep(1000L);
	  } catch (InterruptedException e) {};

    // Each loop passes one message to processFcMessage; that method reads the message's remaining
    // bytes itself through newfc before the next type is fetched.
    while ((messageType = newfc.receiveFromTLM()) != -1) {
      processFcMessage();
    }
    // The done flag is set on an intentional shutdown, so a -1 read is logged as a broken
    // connection only when it was not expected.
    if (messageType == -1 && !newfc.done) printToLog("*** FC connection to TLMC broken");
  }

  // accept a received FC message and process it

  synchronized void acceptFcMessage(byte [] messageBuffer, int messageLength, InetAddress senderAddress) {
    // Messages under 3 bytes are dropped before any state is touched.
    if (messageLength < 3) {
      return;
    }
    // as in receiveFromTLM: only messages to all (0.0.0.0) or to this host's address
    if (FCPanels.usingMulticast && messageLength >= 7) {
      String addressedTo = (messageBuffer[3] & 255) + "." + (messageBuffer[4] & 255) + "." + (messageBuffer[5] & 255) + "." + (messageBuffer[6] & 255);
      if (!addressedTo.equals("0.0.0.0") && !addressedTo.equals(FCPanels.localHostAddress)) return;
    }

    // In multicast mode, the payload begins after the first 7 bytes; a message under 8 bytes is
    // copied whole. A 20-byte datagram therefore yields a 13-byte receiveBuffer.
    newfc.receiveBuffer = new byte[messageLength];

    if (FCPanels.usingMulticast)
        if (messageLength < 8)
            System.arraycopy(messageBuffer, 0, newfc.receiveBuffer, 0, messageLength);
        else System.arraycopy(messageBuffer, 7, newfc.receiveBuffer, 0, messageLength-7);

    // Resets the read position so that the getBytesFromTLM calls in processFcMessage start at the
    // first payload byte.
    newfc.receiveIndex = 0;
    if (messageLength < 8)
    	newfc.receiveLength = messageLength;
    else newfc.receiveLength = messageLength-7;
    // The first byte is the message code; in multicast mode it also becomes messageType, because
    // run is not reading types in that mode.
    newfc.receiveCode = messageBuffer[0];
    if (FCPanels.usingMulticast) messageType = newfc.receiveCode;

    // Codes below 32 carry no handled message here and return before dispatch.
    if (newfc.receiveCode < 32)
	    return;

    processFcMessage();
  }

  /**
   * Template for the upload acknowledgement sent on to the recording client; bytes 6 and 7 are
   * overwritten with the two-byte value from each 121 message.
   */
  byte [] ackMessage = {(byte) 'y', 0, 5, (byte) 'y', 0, 2, 0, 0};
  byte [] ackValue = new byte[2];

  /**
   * Handles the current messageType. Before authentication, only login responses are handled;
   * every non-success response ends with a disconnect. After authentication, one switch case per
   * type reads its payload and updates state. A case that returns early after a failed read leaves
   * the rest of that message unread.
   */
  void processFcMessage() {

      // Payload length of the current message, fetched once and used by the cases that read
      // variable-length bodies.
      int fcLength = newfc.messageLengthFromTLM();

      if (!FCPanels.authenticated) {
        // Login phase: any response other than 33 shows an error box and then falls through to
        // disconnectMessage(6) below.
        switch (messageType) {
        case 33:
          // Marks the session authenticated and then waits up to ten seconds on this object's
          // monitor. The synchronized block is required for wait. Because acceptFcMessage is
          // synchronized on the same object, waiting releases the lock so that further messages
          // can be accepted meanwhile.
          FCPanels.authenticated = true;
          synchronized (this) {
            try {
              wait(10000L);
            } catch (InterruptedException e) {
              // An interrupt ends the wait silently, without the timeout log line.
              return;
            }
          }
          printToLog("FC timeout waiting code 33");
          return;
        case 59:
          newfc.errorMessageBox("server full - cannot connect");
          break;
        case 60:
          newfc.errorMessageBox("server disconnected");
		  // Setting done before closing makes run treat the coming -1 read as expected rather than
		  // a broken connection.
		  newfc.done = true;
          newfc.closeConnections();
          break;
        case 32:
          newfc.errorMessageBox("authentication failed");
          break;
        case 58:
          newfc.errorMessageBox("that user name is already logged in, or is assigned to a different network address");
          break;
        case 57:
          newfc.errorMessageBox("unable to contact MISTC Master Client on your system - try restarting");
          break;
        case 62:
          newfc.errorMessageBox("internal message sequence error");
          break;
        case 61:
          newfc.errorMessageBox("failed three times to authenticate - disconnected");
          break;
        default:
          printToLog("received unexpected login response:" + messageType);
          newfc.errorMessageBox("authentication process failed");
        }
        newfc.disconnectMessage(6);
        return;
      };

      switch (messageType) {
      // Only one voting dialog exists at a time; a second launch request is ignored and traced.
      case 20:							// launch voting dialog
        if (newfc.votingDialog != null) {
          if (newfc.printTrace) printToLog("received request to launch Voting Dialog when one already exists");
          break;
        }
        newfc.votingDialog = new VotingDialog(newfc, false, newfc.receiveBuffer);
        newfc.votingDialog.setVisible(true);
        break;

      // Forwards the final voting message, then drops the reference so that the next type 20 can
      // open a new dialog.
      case 21:							// last voting message, dialog is released afterwards
        if (newfc.votingDialog != null)
          newfc.votingDialog.receiveVotingMessage(messageType, fcLength, newfc.receiveBuffer);
        newfc.votingDialog = null;
        break;

      case 22:
      case 23:
      case 24:
        if (newfc.votingDialog != null)
          newfc.votingDialog.receiveVotingMessage(messageType, fcLength, newfc.receiveBuffer);
        break;

      case 26:							// breakout group of one user

        // The payload must be exactly 9 bytes: a group number byte followed by an 8-byte user
        // name. Any other length ends processing of this message.
        if (fcLength != 9) return;
        byte[] groupBytes = new byte[9];
        if (newfc.getBytesFromTLM(26, fcLength, groupBytes)) return;
		byte group = groupBytes[0];
		String name = new String (groupBytes, 1, 8);
		newfc.setUserBreakoutGroup(name, group);
		// Re-sorts and reposts the full names so that the grid reflects the new group assignment.
		newfc.sortAndPostFullnames(newfc.numberOfClientsInSession);
		break;

      // A participant leaving the group clears the floor holder if it was them, and turns their
      // grid box white. A participant dropped from the session (type 40) turns gray instead.
      case 27:							// participant leaves the group
        dropParticipantMessage = new byte[8];
        if (newfc.getBytesFromTLM(27, 8, dropParticipantMessage)) return;
        String leavingName = new String(dropParticipantMessage);
        if (newfc.currentFloorholder.equals(leavingName)) newfc.currentFloorholder = newfc.noFloorHolderName;
        if (FCPanels.gridUsernames == null) break;
        newfc.setGridBoxColor(newfc.getGridIndex(leavingName), Color.WHITE);
        break;

      case 43:
        // The post-increment makes the first occurrence compare against 0 and stay silent; the
        // second and later ones show the warning.
        if (alreadyFloorMessageNumber ++ != 0) {		// the first message is not shown
          newfc.systemMessages.setForeground(Color.RED);
          // Each status update first sets a blank and then the text, so two identical messages in
          // a row still pass through a text change.
          newfc.systemMessages.setText(" ");
          newfc.systemMessages.setText("you already have the floor");
        }
        break;

      case 42:
        newfc.youDontHaveTheFloor();
        break;

      case 44:
        usernameBytes = new byte[8];
        if (newfc.getBytesFromTLM(44, 8, usernameBytes)) return;
        newfc.systemMessages.setForeground(Color.RED);
        newfc.systemMessages.setText(" ");
        newfc.systemMessages.setText("floor requests not accepted");
        // raiseAlert returns false on every path, so processing always continues to the break.
        if (raiseAlert(true)) return;
        break;

      case 45:
        newfc.systemMessages.setForeground(Color.RED);
        newfc.systemMessages.setText(" ");
        newfc.systemMessages.setText("no floor request is pending");
        break;

      case 46:
        newfc.systemMessages.setForeground(Color.RED);
        newfc.systemMessages.setText(" ");
        newfc.systemMessages.setText("floor request submitted");
        if (raiseAlert(false)) return;
        break;

      case 37:							// floor request from a user

        usernameBytes = new byte[8];
        if (newfc.getBytesFromTLM(37, 8, usernameBytes)) return;
        String requestingName = new String(usernameBytes);

        // When the echoed request is this user's own, the request button switches to withdraw
        // mode. If an application is running, the remote kill control is prepared.
        if (requestingName.equals(newfc.thisUsername)) {			// request succeeded
          newfc.floorRequestPending = true;
          newfc.requestFloor.setBackground(Color.CYAN);
          newfc.requestFloor.setLabel("Withdraw Request");
          if (newfc.appIsRunning) FCPanels.setAppKill();						// prepare to remotely kill launched process
        }
        // Only controllers (privilege not 0) mark the requester's grid box pink and get an alert.
        if (FCPanels.controlPrivilege == 0) break;									// not controller
        for (int i=0; i<newfc.numberOfClientsInSession; i++)					// post box to require override
          if (FCPanels.gridUsernames[i] != null
              && FCPanels.gridUsernames[i].equals(requestingName)) {
            newfc.setGridBoxColor(i, Color.PINK);
            if (raiseAlert(false)) return;
          }
        break;

      case 51:							// text to professor
        // Text addressed to the professor is shown only when controlPrivilege is exactly 1; an
        // empty body or any other privilege skips it.
        if (fcLength <= 0) break;											// string size
        if (FCPanels.controlPrivilege != 1) break;								// not professor

        textMessageBytes = new byte[fcLength];
        if (newfc.getBytesFromTLM(51, fcLength, textMessageBytes)) return;		// text string
        newfc.receiveText.append("TO PROF:");
        newfc.receiveText.append(new String(textMessageBytes));
        newfc.receiveText.append("\n");
        if (raiseAlert(false)) return;
        break;

      case 35:							// text message
        if (fcLength <= 0) break;
        textMessageBytes = new byte[fcLength];
        if (newfc.getBytesFromTLM(35, fcLength, textMessageBytes)) return;
        newfc.receiveText.append(new String(textMessageBytes));
        newfc.receiveText.append("\n");
        break;

      case 34:							// system message
        if (fcLength <= 0) break;
        systemMessageBytes = new byte[fcLength];
        if (newfc.getBytesFromTLM(34, fcLength, systemMessageBytes)) return;
        postSystemMessage(new String(systemMessageBytes), true);
        break;

      // Handled exactly like a type 34 system message: it is posted with an alert.
      case 49:
        if (fcLength <= 0) break;
        systemMessageBytes = new byte[fcLength];
        if (newfc.getBytesFromTLM(49, fcLength, systemMessageBytes)) return;
        postSystemMessage(new String(systemMessageBytes), true);
        break;

      case 36:							// open URL
        if (fcLength <= 0) break;
        urlMessageBytes = new byte[fcLength];
        if (newfc.getBytesFromTLM(36, fcLength, urlMessageBytes)) return;
        String url = new String(urlMessageBytes);
        newfc.systemMessages.setForeground(Color.BLACK);
        newfc.systemMessages.setText(" ");
        newfc.systemMessages.setText(url);
        // Shows the URL in the status line and then asks the browser helper to open it.
        BareBonesBrowserLaunch.openURL(url);
        break;

      case 33:
    	  break;

      case 60:
        newfc.errorMessageBox("server disconnected");
        newfc.closeConnections();
        break;

      case 48:
        // Closes the connections and returns at once, without touching any other state.
        newfc.closeConnections();
        return;

      case 29:							// grid data
    	// Read but not used by the grid cleanup that follows.
    	byte breakoutFlags = newfc.receiveBuffer[0];

        // clean up gray screens that may have been left by breakout activity in this or other clients

        for (int i=0; i<newfc.numberOfGridButtons; i++) {
          // The grid is filled from the front, so the first button with a blank label ends the
          // scan. Gray boxes (dropped users) keep their color, and every other box is reset to
          // white.
          if (((JButton) newfc.gridButtons[i]).getLabel().trim().length() == 0) break;
          if (((JButton) newfc.gridButtons[i]).getBackground() != Color.GRAY)
              newfc.setGridBoxColor(i, Color.WHITE);
        }

        // install list of group user names, 8 bytes each after the first byte

    	newfc.thisGroup = new String[(fcLength-1)/8];

		for (int j=1, k=0; j<fcLength; j+=8) {
		  String nameFromList = new String(newfc.receiveBuffer, j, 8);
		  newfc.thisGroup[k++] = new String(nameFromList);
		  putNameBackInGridBox(nameFromList, null);
		}
        break;				// end grid data case

	  case 30:							// breakout mode change
	    // The first payload byte equal to 1 means breakout mode is on. The dialog is updated only
	    // when it exists and its breakout data has already arrived.
	    newfc.inBreakoutMode = (newfc.receiveBuffer[0] == 1);

    	if (newfc.breakoutDialog == null ||
    	    !newfc.breakoutDataReceived || newfc.breakoutDialog == null) break;

    	newfc.breakoutDialog.setBreakoutMode(newfc.receiveBuffer);
      break;

      case 31:							// new breakout data
    	newfc.setBreakoutData(newfc.receiveBuffer);
      break;

      case 63:							// launch application with data file

        // The body is read before the zero-length check. An empty body is the signal to stop the
        // running application.
        byte[] appDataBytes = new byte[fcLength];
        newfc.getBytesFromTLM(63, fcLength, appDataBytes);

    	if (fcLength == 0) {
          killLaunchedApp();
          break;
    	}

        String appData = new String(appDataBytes);

        if (!FCPanels.appLauncherIsReady) {
          newfc.errorMessageBox("floorholder tried to launch application with data file " + appData +
            "\nbut needed data file download is not available on this computer");
          break;
        }

        // Extension including the dot, e.g. "notes.txt" gives ".txt". A name without a dot gives
        // "", which is then looked up like any other extension.
        String extension = appData.substring(appData.lastIndexOf('.') < 0 ? appData.length() : appData.lastIndexOf('.'));
        String command = newfc.getAppLocation(extension);

        // A null location means the extension is unknown here; a blank location means it is known
        // but no program is configured. Both cases cancel the launch with different messages.
        if (command == null) {
          newfc.errorMessageBox("floorholder requested application launch for file " + appData +
            "\nthat is not available on this computer");
          break;
        }
        else if (command.trim().length() == 0) {
          newfc.errorMessageBox("floorholder requested application launch for file " + appData +
            "\n but application is not available on this computer");
          break;
        }

        // for a class file build a java command line whose classpath holds the ';'-separated
        // entries of the application location, relative entries placed under the app data directory

        if (extension.equals(".class")) {
          String mainClass = appData.substring(0, appData.lastIndexOf('.'));
          // A class name beginning with '-' would be read by java as an option, so it is rejected.
          if (mainClass.startsWith("-")) {
            newfc.errorMessageBox("floorholder requested application launch for file " + appData +
              "\nthat is not a valid class name");
            break;
          }
          char pathSeparator = FCPanels.platformIsWindows ? ';' : ':';
          // The quotes only appear in the logged command string; the argument list passed to exec
          // holds unquoted values.
          String quote = FCPanels.platformIsWindows ? "\"" : "";
          // The first classpath entry ends at the first ';', or at an earlier space if there is
          // one. With no ';', the whole location string is the first entry.
          int semiPosition = command.indexOf(';');
          int spacePosition = command.indexOf(' ');
          int endPosition = semiPosition;
          if (spacePosition >= 0 && spacePosition < semiPosition) endPosition = spacePosition;
          String firstJar = (endPosition < 0)? new String(command) : new String(command.substring(0, endPosition));

          // The directory part of the first entry becomes the native library path. For example,
          // "/opt/app/a.jar" gives "/opt/app". An entry without a separator keeps its full text.
          int pathsepChar = firstJar.lastIndexOf(FCPanels.slash);
          if (pathsepChar < 0) pathsepChar = firstJar.length();
          String jarfilePath = firstJar.substring(0, pathsepChar);

          boolean linuxPathNotRelative = FCPanels.platformIsLinux && (jarfilePath.charAt(0) == FCPanels.slash);
          String classPath;

          // Absolute entries are used as given; relative ones are placed under appDataDirectory.
          // On Linux with slash '/', location "lib/a.jar;/opt/b.jar" and directory "/data" end as
          // "/data/lib/a.jar:/opt/b.jar:/data".
          if (firstJar.charAt(0) == FCPanels.slash) {
        	classPath = firstJar + pathSeparator;
          }
          else classPath = FCPanels.appDataDirectory + FCPanels.slash + firstJar + pathSeparator;

          // Each pass drops everything up to and including the previous ';', then extracts the
          // next entry the same way as the first. A trailing ';' ends the loop on an empty
          // remainder.
          while (semiPosition >= 0) {
            command = command.substring(semiPosition+1);
            if (command.length() < 1) break;
            semiPosition = command.indexOf(';');
            spacePosition = command.indexOf(' ');
            endPosition = semiPosition;
            if (spacePosition >= 0 && spacePosition < semiPosition) endPosition = spacePosition;
            String nextJar = (endPosition < 0)? new String(command) : new String(command.substring(0, endPosition));
            if (nextJar.charAt(0) == FCPanels.slash)
            	classPath += nextJar + pathSeparator;
            else classPath += FCPanels.appDataDirectory + FCPanels.slash + nextJar + pathSeparator;
          }

          // The data directory itself is always the last classpath entry, so classes stored there
          // are found.
          classPath += FCPanels.appDataDirectory;

          List<String> javaArgs = new ArrayList<String>();
          javaArgs.add("java");
          // The library path is added only on Linux when the first entry's directory is absolute.
          if (linuxPathNotRelative) javaArgs.add("-Djava.library.path=" + jarfilePath);
          javaArgs.add("-cp");
          javaArgs.add(classPath);
          javaArgs.add(mainClass);

          String javaCommand = "java " + (linuxPathNotRelative ? "-Djava.library.path=" + jarfilePath : "") + " -cp " + quote +
            classPath + quote + " " + quote + mainClass + quote;
          printToLog("LAUNCH JAVA COMMAND:" + javaCommand);

          try {
            // The process runs with appDataDirectory as its working directory. Its output and
            // error streams are drained by two reader threads.
            appProcess = rt.exec(javaArgs.toArray(new String[javaArgs.size()]), null, new File(FCPanels.appDataDirectory));
            newfc.appIsRunning = true;
            StringBuffer stdout = new StringBuffer();
            StringBuffer errout = new StringBuffer();
            StreamReaderThread stdStreamThread = new StreamReaderThread(appProcess.getInputStream(),
              stdout, newfc, false);
            StreamReaderThread errStreamThread = new StreamReaderThread(appProcess.getErrorStream(),
              errout, newfc, false);
            stdStreamThread.start();
            errStreamThread.start();

            // if this client is the floor holder, set up application kill to post remote kill button

            if (newfc.currentFloorholder.equals(newfc.thisUsername)) FCPanels.setAppKill();
          }
          catch (IOException e) {
            newfc.errorMessageBox("MISTC Floor Control could not launch application " + javaCommand + "\nexception:" + e.getMessage());
            // When exec fails, the kill control is cleared, because no process exists to kill.
            FCPanels.resetAppKill();
          }
          break;
        }

        // For any other extension, the configured program is run with one argument: the data
        // file's path under appDataDirectory.
        String[] appCommand = new String[2];
        appCommand[0] = command;
        appCommand[1] = FCPanels.appDataDirectory + FCPanels.slash + appData;

        if (newfc.printTrace) {
          printToLog("LAUNCH COMMAND:" + appCommand[0]);
          printToLog("LAUNCH DATAFILE:" + appCommand[1]);
        }

        try {
          appProcess = rt.exec(appCommand, null, new File(FCPanels.appDataDirectory));
          newfc.appIsRunning = true;
          StringBuffer stdout = new StringBuffer();
          StringBuffer errout = new StringBuffer();
          StreamReaderThread stdStreamThread = new StreamReaderThread(appProcess.getInputStream(),
            stdout, newfc, false);
          StreamReaderThread errStreamThread = new StreamReaderThread(appProcess.getErrorStream(),
            errout, newfc, true);
          stdStreamThread.start();
          errStreamThread.start();

          // if this client is the floor holder, set up application kill to post remote kill button

          if (newfc.currentFloorholder.equals(newfc.thisUsername)) FCPanels.setAppKill();
        }
        catch (IOException e) {
          newfc.errorMessageBox("MISTC Floor Control could not launch application " +
            appCommand[0] + " " + appCommand[1] + "\nexception:" + e.getMessage());
          FCPanels.resetAppKill();
        }
        break;

      case 38:							// floor granted

        // The payload is the 8-byte new floor holder name followed by a 40-byte full name. If the
        // full name read fails, it stays empty.
        grantMessage = new byte[8];
        if (newfc.getBytesFromTLM(38, 8, grantMessage)) return;
        String newFloorholder = new String(grantMessage);
        String newFullname = "";
        byte[] newFullnameBytes = new byte[40];
        if (!newfc.getBytesFromTLM(38, 40, newFullnameBytes)) newFullname = new String(newFullnameBytes);
        String previousFloorholder = newfc.currentFloorholder;
        newfc.currentFloorholder = newFloorholder;

        // A grant to the placeholder nobody name while this user is waiting means the pending
        // request was cancelled.
        if (newfc.floorRequestPending && newFloorholder.equals(newfc.nobodyUsername)) {
          newfc.systemMessages.setText(" ");
          newfc.systemMessages.setText("floor request cancelled");
        }

        // In offline mode, the new holder is first placed back into a grid box, with the full name
        // used as its label.
        if (FCPanels.outerFrame.offline) putNameBackInGridBox(newFloorholder, newFullname);

        // This user now holds the floor. The request button becomes a release button, the launcher
        // is enabled, and controllers get their floorholder buttons.
        if (newFloorholder.equals(newfc.thisUsername)) {
          newfc.floorRequestPending = false;
          newfc.requestFloor.setBackground(Color.CYAN);
          newfc.requestFloor.setLabel("Release Floor");
          FCPanels.thisClientHasTheFloor = true;
          if (FCPanels.appLauncher) FCPanels.appLaunch.setEnabled(true);
          if (newfc.appIsRunning) FCPanels.setAppKill();							// prepare to remotely kill launched process
          if (FCPanels.controlPrivilege != 0) newfc.setControllerFloorholderButtonsActive(true);		// controller and floorholder will be on
          if (newfc.noFloorFrame != null) newfc.noFloorFrame.setVisible(false);
        }
        else {
          newfc.requestFloor.setBackground(Color.PINK);
          newfc.requestFloor.setLabel("Request Floor");
          FCPanels.thisClientHasTheFloor = false;
          if (newfc.noFloorFrame != null) newfc.noFloorFrame.setVisible(true);
          if (FCPanels.appLauncher) FCPanels.appLaunch.setEnabled(false);
          if (newfc.appIsRunning) FCPanels.resetAppKill();
          if (FCPanels.controlPrivilege != 0) newfc.setControllerFloorholderButtonsActive(false);

          if (FCPanels.outerFrame.pcPanel != null) {
          	// When another user takes the floor, playback in the playback panel is paused by
          	// clicking its pause button.
          	if (PCPanel.playButton.isSelected())									// pause playback if it is running
                PCPanel.pauseButton.doClick();
          }
        }

        // Grid colors are updated only when drawGrid is 1. The previous holder goes back to green
        // unless it was gray, and the new holder turns red.
        if (FCPanels.drawGrid != 1) break;

        for (int i=0; i<newfc.numberOfGridButtons; i++)
          if (FCPanels.gridUsernames[i] != null) {
            if (FCPanels.gridUsernames[i].equals(previousFloorholder) ) {
				if (((JButton) newfc.gridButtons[i]).getBackground() != Color.GRAY) setGridBoxGreen(i);
			}
                if (FCPanels.gridUsernames[i].equals(newFloorholder)) newfc.setGridBoxColor(i, Color.RED);
          }
        break;

      case 39:							// new participant
        int controllerFlag;
        // The payload is a controller flag byte, an 8-byte name, a 40-byte full name and a
        // download state byte. Any failed read ends processing of this message.
        if ((controllerFlag = newfc.getByteFromTLM(39)) == -1) return;
        newParticipantBytes = new byte[8];
        if (newfc.getBytesFromTLM(39, 8, newParticipantBytes)) return;
        String participant = new String(newParticipantBytes);
        // A non-zero flag records this participant as the session controller.
        if (controllerFlag != 0) newfc.controllerUsername = new String(participant);
        byte[] fullnameBytes = new byte[40];
        if (newfc.getBytesFromTLM(39, 40, fullnameBytes)) return;
        String participantFullname = new String(fullnameBytes);
        int downloadState;
        if ((downloadState = newfc.getByteFromTLM(39)) == -1) return;

        int gridIndex = -1;
        for (int i=0; i<newfc.numberOfGridButtons; i++)
          if (FCPanels.gridUsernames[i] != null && FCPanels.gridUsernames[i].equals(participant)) {
            gridIndex = i;
            break;
          }

        // An unknown participant is appended at index numberOfClientsInSession when there is room.
        // The incremented count is then passed to insertFullnamesInGrid.
        if (gridIndex < 0) {
          if (FCPanels.drawGrid != 1) break;
          if (participant.equals(newfc.thisUsername)) {
            if (!participant.equals(newfc.currentFloorholder)) setGridBoxGreen(gridIndex);
            break;
          }
          if (newfc.numberOfClientsInSession >= newfc.numberOfGridButtons) break;
          FCPanels.gridUsernames[newfc.numberOfClientsInSession] = new String(newParticipantBytes);
          FCPanels.receivedFullnames[newfc.numberOfClientsInSession] = new String(fullnameBytes);
          newfc.insertFullnamesInGrid(++newfc.numberOfClientsInSession);
          break;
        }
        // A download state of 1 means downloading and 2 means unable to download. setGridBoxGreen
        // uses these flags to choose the box text color.
        newfc.isDownloading[gridIndex] = (downloadState == 1);
        newfc.cantDownload[gridIndex] = (downloadState == 2);
        if (!participant.equals(newfc.currentFloorholder)) setGridBoxGreen(gridIndex);
        break;

      case 40:							// participant dropped
        dropParticipantMessage = new byte[8];
        if (newfc.getBytesFromTLM(40, 8, dropParticipantMessage)) return;
        String droppedName = new String(dropParticipantMessage);
        // If the dropped user held the floor, the floor holder is reset to the no-holder name.
        if (newfc.currentFloorholder.equals(droppedName)) newfc.currentFloorholder = newfc.noFloorHolderName;
        if (FCPanels.gridUsernames == null) break;
        int droppedIndex = newfc.getGridIndex(droppedName);
        if (droppedIndex < 0) {
          printToLog("*** internal error drop participant name not found |" + droppedName + "|");
          break;
        }
        // Dropped participants stay on the grid in gray. The gray color is what the grid-data and
        // grant cases check to leave them alone.
        newfc.setGridBoxColor(droppedIndex, Color.GRAY);
        break;

      case 41:							// floor control rule
        // A failed read gives -1, which is stored as the rule and ends processing of this message.
        if ((FCPanels.currentFloorControlRule = newfc.getByteFromTLM(41)) == -1) return;
        break;

      case 47:							// app data directory
        byte[] directoryBytes = new byte[fcLength];
        newfc.getBytesFromTLM(47, fcLength, directoryBytes);
        FCPanels.appDataDirectory = new String(directoryBytes);
        // The application table is re-parsed, because relative launch paths depend on the new
        // directory.
        if (FCPanels.appLauncher) newfc.parseAppTable();
        break;

      case 50:							// recording download file list
        if (fcLength == 0) {
          newfc.errorMessageBox("server can't download - try again later");
          return;
        }
        // A second file list arriving while a download dialog is open is not read or shown.
        if (newfc.downloadRecordingDialog == null) {
          byte[] downloadBytes = new byte[fcLength];
          newfc.getBytesFromTLM(50, fcLength, downloadBytes);
          newfc.setDownloadFilenames(fcLength, downloadBytes);
          newfc.downloadRecordingDialog = new DownloadRecordingDialog(newfc,
            newfc.downloadedRecordingFilenames, newfc.downloadedRecordingSizes);
        }
        return;

      case 52:
        newfc.systemMessages.setForeground(Color.RED);
        newfc.systemMessages.setText(" ");
        newfc.systemMessages.setText("URL not valid");
        if (raiseAlert(true)) return;
        break;

      case 54:							// app data zip file availability
        byte[] zipBytes = new byte[fcLength];
        newfc.getBytesFromTLM(54, fcLength, zipBytes);
        // Ignored when viewing a recording rather than a live session. A non-zero first byte opens
        // the file panel at the current frame position.
        if (newfc.recordedNotLive) break;
        if (zipBytes[0] != 0) {
          FCPanels.filePanel = new FCFilePanel(newfc);
          newfc.updateFrameCoordinates();
          FCPanels.filePanel.showFilenameBox(newfc.windowX, newfc.windowY, zipBytes);
          break;
        }
        newfc.errorMessageBox("selected appDataZipFile " + selectedZipfile + "\nnot available on server");
        break;

      case 55:							// floor request withdrawn
        byte[] withdrawnBytes = new byte[8];
        newfc.getBytesFromTLM(55, 8, withdrawnBytes);
        String withdrawnName = new String(withdrawnBytes);
        // Only a pink (pending request) box of the withdrawing user turns back to green.
        for (int i=0; i<newfc.numberOfGridButtons; i++)
          if (FCPanels.gridUsernames[i] != null && FCPanels.gridUsernames[i].equals(withdrawnName)
              && ((JButton) newfc.gridButtons[i]).getBackground().equals(Color.PINK))
            setGridBoxGreen(i);
        if (withdrawnName.equals(newfc.thisUsername)) {
          newfc.floorRequestPending = false;
          newfc.requestFloor.setBackground(Color.PINK);
          newfc.requestFloor.setLabel("Request Floor");
          newfc.systemMessages.setForeground(Color.RED);
          newfc.systemMessages.setText(" ");
          newfc.systemMessages.setText("floor request withdrawn");
        }
        break;

      case 96:							// alert popup
        // Any earlier alert window is marked answered and closed before the new one is built. A
        // body of one byte or less only closes the old window.
        if (newfc.fcAlert != null) try {
          newfc.fcAlert.setResponseReceived(true);
          newfc.fcAlert.disposeWindow();
        } catch (NullPointerException e) {}
        if (newfc.receiveBuffer.length <= 1) break;
        newfc.fcAlert = new FCAlertMessage(newfc.fcPanels);
        // The first payload byte chooses OK only (0) or OK/Cancel (non-zero); the rest is the
        // text. The popup runs on its own thread so that this dispatcher is not blocked.
        Popup alertPopup = new Popup(newfc.fcAlert, newfc.receiveBuffer);
        new Thread(alertPopup).start();
        break;

      case 99:							// download popup
        if (newfc.fcDownload != null) {
          newfc.fcDownload.responseReceived = true;
          newfc.fcDownload.disposeWindow();
        }
        if (newfc.receiveBuffer.length <= 1) break;
        newfc.fcDownload = new FCDownloadMessage(newfc.fcPanels);
        DownloadPopup downloadPopup = new DownloadPopup(newfc.fcDownload, newfc.receiveBuffer);
        new Thread(downloadPopup).start();
        break;

      case 108:							// upload zip file response
        // Records the server's yes or no answer and sets a flag showing that an answer has
        // arrived.
        FCPanels.uploadZipFile = (newfc.receiveBuffer[0] == 1);
        FCPanels.uploadZipFileResponse = true;
        break;

      case 110:							// disconnect popup
        if (newfc.fcDisconnect != null) {
          newfc.fcDisconnect.responseReceived = true;
          newfc.fcDisconnect.disposeWindow();
        }
        if (newfc.receiveBuffer.length <= 1) break;
        newfc.fcDisconnect = new FCDisconnectMessage(newfc.fcPanels);
        DisconnectPopup disconnectPopup = new DisconnectPopup(newfc.fcDisconnect, newfc.receiveBuffer);
        new Thread(disconnectPopup).start();
        break;

      case 112:							// app zip response
        FCPanels.appZipResponse = newfc.getByteFromTLM(112);
        FCPanels.appZipHasResponded = true;
        break;

      case 114:							// send user name and current floor control rule
        // Replies with the 8-byte user name (code 5) and then the current rule as a single byte
        // (code 7).
        newfc.sendToTLM(5, 8, newfc.thisUsername.getBytes(), true);
        byte[] ruleBytes = new byte[1];
        ruleBytes[0] = (byte) FCPanels.currentFloorControlRule;
        newfc.sendToTLM(7, 1, ruleBytes, true);
        break;

      case 115:							// close breakout dialog
        if (newfc.breakoutDialog != null) {
          if (newfc.breakoutDialog.userlistFrame != null) newfc.breakoutDialog.userlistFrame.dispose();
          newfc.breakoutDialog.dispose();
        }
        // Clears the breakout panel state even when no dialog was open.
        newfc.breakoutPanelActivated = false;
        newfc.breakoutDialog = null;
        break;

      case 116:							// replace last part of app data directory
        // Replaces the last path segment with a 20-byte trimmed name. For example, "/x/data/old"
        // with "new" gives "/x/data/new". If there is no separator, lastSlash is -1 and the whole
        // value is replaced.
        byte[] dirNameBytes = new byte[20];
        newfc.getBytesFromTLM(116, 20, dirNameBytes);
        String dirName = new String(dirNameBytes).trim();
        int lastSlash = FCPanels.appDataDirectory.lastIndexOf(FCPanels.slash);
        FCPanels.appDataDirectory = FCPanels.appDataDirectory.substring(0, lastSlash + 1) + dirName;
        break;

      case 120:							// upload approval to REC
        byte[] approvalMessage = {74, 0, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Both messages go to the recording client's output stream. If that panel or stream is
        // missing, the message is skipped silently.
        if (FCPanels.outerFrame.rcPanel != null && FCPanels.outerFrame.rcPanel.recordClient.outToREC != null) {
          try {
            FCPanels.outerFrame.rcPanel.recordClient.outToREC.write(approvalMessage);
            FCPanels.outerFrame.rcPanel.recordClient.outToREC.flush();
          } catch (IOException e) {
            printToLog("*** error sending upload approval message to REC");
          }
        }
        break;

      case 121:							// upload ACK to REC
        newfc.getBytesFromTLM(121, 2, ackValue);
        if (FCPanels.outerFrame.rcPanel != null && FCPanels.outerFrame.rcPanel.recordClient.outToREC != null) {
          // Copies the two acknowledgement bytes into the template's last two positions before
          // sending.
          ackMessage[6] = ackValue[0];
          ackMessage[7] = ackValue[1];
          try {
            FCPanels.outerFrame.rcPanel.recordClient.outToREC.write(ackMessage);
            FCPanels.outerFrame.rcPanel.recordClient.outToREC.flush();
          } catch (IOException e) {
            printToLog("*** error sending upload ACK message to REC");
          }
        }
        break;

      default:
        printToLog("MISTC Floor Control processMessages found unexpected messageType:" + messageType);
        break;
      }		// end switch
  }

  // post a system message, optionally raise an alert, warn on server shutdown

  void postSystemMessage(String systemString, boolean giveAlert) {
      // Shows the text in black, alerts if asked, logs it, and warns separately when the text
      // begins with "server shutdown".
      newfc.systemMessages.setForeground(Color.BLACK);
      newfc.systemMessages.setText(" ");
      newfc.systemMessages.setText(systemString);
      if (giveAlert && raiseAlert(true)) return;

      printToLog("MISTC system message:" + systemString);

      // The length check keeps substring from throwing on texts shorter than the 15-character
      // prefix.
      if (systemString.length() >= 15 && systemString.substring(0, 15).equals("server shutdown"))
        newfc.warningMessage(systemString);
  }

  /**
   * Byte form of postSystemMessage; it decodes the bytes with the platform charset.
   */
  void postSystemMessage(byte[] systemMessageBytes, boolean giveAlert) {
    String systemString = new String(systemMessageBytes);
    postSystemMessage(systemString, giveAlert);
  }

  /**
   * A negative index is logged and ignored.
   */
  void setGridBoxGreen(int i) {
	if (i < 0) {
	  printToLog("*** internal error in MISTC FC setGridBoxGreen: index=" + i);
	  return;
	}

	// In breakout mode with a known group, the box is white unless its user name appears in
	// thisGroup, in which case it is green. Outside breakout mode, setGridBoxColor paints it
	// green.
	if (newfc.inBreakoutMode && newfc.thisGroup != null) {		// connected users not in this group are WHITE
	  ((JButton) newfc.gridButtons[i]).setBackground(Color.WHITE);
	  String gridName = FCPanels.gridUsernames[i];
	  int j = 0;
	  for (; j<newfc.thisGroup.length; j++) {
		if (newfc.thisGroup[j].equals(gridName)) {
		  ((JButton) newfc.gridButtons[i]).setBackground(Color.GREEN);
		  break;
		}
	  }
	}
	else newfc.setGridBoxColor(i, Color.GREEN);

	// With the application launcher on, the download state overrides the text color: dark gray for
	// cannot download, red for downloading. Red wins when both flags are set.
	if (newfc.cantDownload[i])
	  if (FCPanels.appLauncher) ((JButton) newfc.gridButtons[i]).setForeground(Color.DARK_GRAY);
	if (newfc.isDownloading[i])
	  if (FCPanels.appLauncher) ((JButton) newfc.gridButtons[i]).setForeground(Color.RED);
  }

  /**
   * Counts boxes that are red, pink or green, i.e. the floor holder, pending requesters and
   * connected users. For example, 2 green, 1 red and 1 gray give 3.
   */
  int getActiveGridCount() {
    int redCount = 0;
    int pinkCount = 0;
    int greenCount = 0;
    for (int i=0; i<newfc.numberOfGridButtons; i++) {
      Color currentColor = ((JButton) newfc.gridButtons[i]).getBackground();
      if (currentColor.equals(Color.RED)) ++redCount;
      if (currentColor.equals(Color.PINK)) ++pinkCount;
      if (currentColor.equals(Color.GREEN)) ++greenCount;
    }
    return redCount+pinkCount+greenCount;		// include red, pink and green
  }

  /**
   * Does nothing unless an application is marked running. Otherwise it clears the flag, destroys
   * the process if one is held, and resets the kill control.
   */
  void killLaunchedApp() {
    if (!newfc.appIsRunning) return;

    newfc.appIsRunning = false;

    if (appProcess != null) appProcess.destroy();

    appProcess = null;
    FCPanels.resetAppKill();
  }

  /**
   * Scans the session's grid user names and returns the matching entry, which is the same text as
   * seekThis. Returns "" when there is no match or no grid.
   */
  synchronized String getFullname(String seekThis) {
		for (int k=0; k<newfc.numberOfClientsInSession; k++)
		    if (FCPanels.gridUsernames != null && seekThis.equals(FCPanels.gridUsernames[k]))
		      return FCPanels.gridUsernames[k];
		return "";
  }

  /**
   * Walks the session slots. The first slot holding the nobody name is claimed for foundName, and
   * its label is set when a full name is given. The slot matching foundName is colored red for the
   * floor holder or green otherwise, and the walk stops there.
   */
  void putNameBackInGridBox(String foundName, String fullNameIfProfessor) {
	int k=0;
	for (; k<newfc.numberOfClientsInSession; k++) {
	  if (FCPanels.gridUsernames == null) continue;
	  if (FCPanels.gridUsernames[k].equals(newfc.nobodyUsername)) {
	    FCPanels.gridUsernames[k] = new String(foundName);
	    if (fullNameIfProfessor != null) {
			FCPanels.gridFullnames[k] = new String(fullNameIfProfessor);
			((JButton) newfc.gridButtons[k]).setLabel(fullNameIfProfessor.trim());
	    }
	  }
	  if (FCPanels.gridUsernames[k].equals(foundName)) {
		  if (foundName.equals(newfc.currentFloorholder))
            newfc.setGridBoxColor(k, Color.RED);
		   else setGridBoxGreen(k);
		  break;
	  }
	}
	// Reaching the button count means no slot matched, and this is logged with the final index.
	if (k >= newfc.numberOfGridButtons) printToLog("*** internal error in FCPanels: found stray username |" + foundName + "| index=" + k);
  }

  /**
   * The most recent popup started by OKPopup or OKCancelPopup; each new one closes the previous
   * window first.
   */
  Popup passToPopup = null;
  Thread passToPopupThread;

  // OK button sends termination code binary 00 to Popup class

  void OKPopup(FCAlertMessage fcAlert, String alertMessage) {
	if (passToPopup != null) try {
      passToPopup.fcAlert.responseReceived = true;
	  passToPopup.fcAlert.dispose();
	} catch (NullPointerException e) {}

	byte [] termMessage = new byte[alertMessage.getBytes().length+1];
	termMessage[0] = 0;
	System.arraycopy(alertMessage.getBytes(), 0, termMessage, 1, termMessage.length-1);
	passToPopup = new Popup(fcAlert, termMessage);
	passToPopupThread = new Thread(passToPopup);
	passToPopupThread.start();
  }

  // OK/Cancel button sends termination code binary 01 to Popup class

  void OKCancelPopup(FCAlertMessage fcAlertMessage, String alertMessage) {
	if (passToPopup != null) try {
	  passToPopup.fcAlert.responseReceived = true;
      passToPopup.fcAlert.dispose();
	} catch (NullPointerException e) {}

	byte [] termMessage = new byte[alertMessage.getBytes().length+1];
	termMessage[0] = 1;
	System.arraycopy(alertMessage.getBytes(), 0, termMessage, 1, termMessage.length-1);
	passToPopup = new Popup(fcAlertMessage, termMessage);
	passToPopupThread = new Thread(passToPopup);
	passToPopupThread.start();
  }

  /**
   * Shows an alert window on its own thread and keeps it in front until it is answered. If the
   * text begins with "SHUTTING DOWN", it asks the outer frame to shut down when the user takes too
   * long.
   */
  class Popup implements Runnable {

	boolean shutdownFC = false;
		int shutdownCount, shutdownLimit = 10;

	FCAlertMessage fcAlert;
	String alertText;
	boolean includeCancel;

	/**
	 * termString[0] selects the buttons; the text is everything after it.
	 */
	Popup(FCAlertMessage fcAlert, byte[] termString) {
	  this.fcAlert = fcAlert;
	  alertText = (new String(termString)).substring(1);

	  if (alertText.length() >= 13) shutdownFC = alertText.substring(0, 13).equals("SHUTTING DOWN");
	  includeCancel = termString[0] == 0 ? false : true;
	}

	public void run() {
      printToLog(alertText);
      if (raiseAlert(true)) return;
      newfc.updateFrameCoordinates();
	  // Centers the 400-pixel window horizontally on the main frame, at the frame's top edge.
	  fcAlert.makeWindow(false, includeCancel, true, newfc.windowX + newfc.windowWidth/2 - 200, newfc.windowY, 400, 120,
      "MISTC Master Client message", alertText);

      // Polls once a second until reshowWindow reports completion, and raises the window on each
      // pass.
      while (!fcAlert.reshowWindow()) {
		fcAlert.toFront();
		try {
			sleep(1000L);
		} catch (InterruptedException e) { };

        // The count first exceeds the limit on the eleventh poll, about eleven seconds in. The
        // shutdown request is then repeated on every later poll.
        if (shutdownFC) if (++shutdownCount > shutdownLimit) FCPanels.outerFrame.sendShutdown();
	  }
	  fcAlert.disposeWindow();
	}
  }

  /**
   * Same polling popup as Popup, for download notices, with the window placed 200 pixels lower.
   */
  class DownloadPopup implements Runnable {

	boolean shutdownFC = false;
		int shutdownCount, shutdownLimit = 10;

    FCDownloadMessage fcDownload;
	String alertText;
	boolean includeCancel;

	DownloadPopup(FCDownloadMessage fcDownload, byte[] termString) {
	  this.fcDownload = fcDownload;
	  alertText = (new String(termString)).substring(1);
	  includeCancel = termString[0] == 0 ? false : true;
	}

	public void run() {
      printToLog(alertText);
      if (raiseAlert(true)) return;
      newfc.updateFrameCoordinates();
	  fcDownload.makeWindow(false, includeCancel, true, newfc.windowX + newfc.windowWidth/2 - 200, newfc.windowY + 200, 400, 120,
      "MISTC server record download message", alertText);

      while (!fcDownload.reshowWindow()) {
		fcDownload.toFront();
		try {
			sleep(1000L);
		} catch (InterruptedException e) { };

        if (shutdownFC) if (++shutdownCount > shutdownLimit) FCPanels.outerFrame.sendShutdown();
	  }
	  fcDownload.disposeWindow();
	}
  }

  /**
   * Same polling popup as Popup, for disconnect notices, with the window placed 400 pixels lower.
   */
  class DisconnectPopup implements Runnable {

	boolean shutdownFC = false;
		int shutdownCount, shutdownLimit = 10;

    FCDisconnectMessage fcDisconnect;
	String alertText;
	boolean includeCancel;

	DisconnectPopup(FCDisconnectMessage fcDisconnect, byte[] termString) {
	  this.fcDisconnect = fcDisconnect;
	  alertText = (new String(termString)).substring(1);
	  includeCancel = termString[0] == 0 ? false : true;
	}

	public void run() {
      printToLog(alertText);
      if (raiseAlert(true)) return;
      newfc.updateFrameCoordinates();
	  fcDisconnect.makeWindow(false, includeCancel, true, newfc.windowX + newfc.windowWidth/2 - 200, newfc.windowY + 400, 400, 120,
      "MISTC master client message", alertText);

      while (!fcDisconnect.reshowWindow()) {
		fcDisconnect.toFront();
		try {
			sleep(1000L);
		} catch (InterruptedException e) { };

        if (shutdownFC) if (++shutdownCount > shutdownLimit) FCPanels.outerFrame.sendShutdown();
	  }
	  fcDisconnect.disposeWindow();
	}
  }

  boolean firstAlertDone = false;

  /**
   * Beeps for controllers, or for anyone when alwaysBeep is set. From the second call on,
   * controllers with postAttention get a status frame near the whiteboard. A second frame is added
   * on the second screen when projection is allowed and the whiteboard is not standalone. Returns
   * false on every path.
   */
  boolean raiseAlert(boolean alwaysBeep) {
	OuterFrame outerFrame = FCPanels.outerFrame;
	boolean alertSignal = outerFrame.masterGui.bottomPanel.okProjctr;
	if (FCPanels.controlPrivilege != 0 || alwaysBeep) Toolkit.getDefaultToolkit().beep();		// beep for controller or when requested

	if (newfc.postAttention && firstAlertDone && FCPanels.controlPrivilege != 0) {

	  newfc.fcStatusFrame = new FCStatusFrame(outerFrame.wbdXPosition + 20, outerFrame.wbdYPosition +
        outerFrame.wbdHeight - 50, newfc.alertMessage, newfc);
      new Thread(newfc.fcStatusFrame).start();
	}

    if (newfc.postAttention && firstAlertDone && FCPanels.controlPrivilege != 0 &&
        alertSignal && !outerFrame.standupWhiteboard && outerFrame.secondScreenHeight > 0) {
      newfc.fcStatusFrame2 = new FCStatusFrame(outerFrame.wbd2XPosition + 20, outerFrame.wbd2YPosition +
          outerFrame.wbd2Height - 50, newfc.alertMessage, newfc);
      new Thread(newfc.fcStatusFrame2).start();
    }
    // Set after the checks, so the very first alert never opens status frames.
    firstAlertDone = true;

	return false;
  }

  /**
   * Sends the line to the outer frame's log sender rather than writing it locally.
   */
  void printToLog(String logMessage) {
	FCPanels.outerFrame.sender.sendLog(logMessage);
  }

}
