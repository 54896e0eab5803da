/*
 * Runs the server side of one playback control connection: it authenticates the client, finds the
 * recordings directory, then reads and answers control commands for a shared Player until that
 * Player is terminated. In server mode, run reads a fixed 58-byte login message and checks it
 * against a database (by session id or by password) or a per-course .auth file, allowing up to
 * three attempts. It then links this thread to the Player through the shared host-table arrays.
 * Single-byte codes go back through sendToPC, and processDirectControlCommand applies each command
 * and writes a 15-byte status reply. disconnectPC and dropDataConnection end the session from any
 * step.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

class PlaybackControlThread extends PLAY implements Runnable
{
String pcIPAddress;
BufferedInputStream inFromPlayControl = null;
BufferedOutputStream outToPlayControl = null;
Player thisPlayer;
/**
 * Fifteen-byte reply sent after a file is selected with code 79; it is rebuilt for each selection.
 */
byte[] responseHeader = new byte[5];
byte[] ackMessage = new byte[15];
byte[] responseMessage = new byte[20];
Socket directControlWorkingSocket = null;
InetAddress connectedInetAddress;
String connectedAddress;
File[] checkFiles;
File[] playFiles;
int checkListNumber;
int playListNumber;
int playFileIndex = 0;
String controlDirectory;
/**
 * Five zero bytes copied into reply buffers to clear their unused fields.
 */
byte[] bZeros = new byte[5];
/**
 * Set by disconnectPC and by failed database steps; run checks it to end the session instead of
 * going on to play.
 */
boolean dropDataConnection = false;
/**
 * Opened afresh for each database authentication attempt and closed before that attempt ends.
 */
Connection databaseConnection = null;


/**
 * Keeps the accepted socket and its peer address; the streams are opened later, in run.
 */
public PlaybackControlThread (Socket workingSocket)
	{
	pcIPAddress = workingSocket.getInetAddress().getHostAddress();
	directControlWorkingSocket = workingSocket;
	}

public void run()
	{
	int i;
	int tcpTransactionCode = 0;
	int subCommand,handShaking,intArgument;
	byte[] tcpPacket = new byte[14];
	byte[] argumentBytes = new byte[4];
	int hostEntry = -1;
	byte[] usernameString = new byte[8];
	byte[] passwordString = new byte[8];
	byte[] courseString = new byte[11];
	byte[] semesterString = new byte[3];
	byte[] filenameArray = new byte[24];
	byte[] slideNumberBytes = new byte[3];
	String usernameChar = "";
	String passwordChar = "";
	String courseIDChar = "";
	String semesterChar = "";
	String filenameChar = "";
	String slideNumberChar = "";
	String fileUserId = "";
	String filePassword = "";
	String sessionQuery = "";
	String checkFile = null;
	// The client address is the key into the shared host table, so it is read before any protocol
	// traffic.
	connectedInetAddress = directControlWorkingSocket.getInetAddress();
	connectedAddress = connectedInetAddress.getHostAddress();

	try
		{
		inFromPlayControl = new BufferedInputStream ( directControlWorkingSocket.getInputStream());
		outToPlayControl = new BufferedOutputStream ( directControlWorkingSocket.getOutputStream());
		}
	catch (IOException ioex)
		{
		printToLog("*** IOException setting up streams in PlaybackControlThread");
		disconnectPC();
		}
	// sendToPC returns true only when the byte could not be written, so a delivered rejection goes
	// on to disconnectPC, which sets dropDataConnection and ends run just below.
	if (serverMode && numberOfConnectedSessions >= MAX_SESSIONS)	// rejected
		{
		printToLog("MISTC PLAY server full to capacity - connection from "+connectedInetAddress+" rejected");
		if (sendToPC((byte)4)) // rejected
			return;
		disconnectPC();
		}

	if (dropDataConnection)
		{
		if (thisPlayer != null)
			thisPlayer.setPlayerStatus(terminatePlayer);
		return;
		}

	if (serverMode)
		{
		int attempt;
		// Each pass reads one login message; a break leaves with success or after a disconnect,
		// continue asks again, and only three failed passes leave attempt at 3.
		for (attempt=0; attempt<3; attempt++)
			{
			try
				{
				// Without SSL, waits up to 60 seconds, polling once a second, for the whole
				// 58-byte login message: one handshake byte plus 8+8+11+3+24+3 bytes of fields.
				// With SSL the reads below block instead.
				if (!useSSL)
					{
					i=0;
					while (i < 60 && inFromPlayControl.available() < 58)
						{
						try { Thread.sleep(1000); } catch (InterruptedException ie) { return; }
						i++;
						}
					if (i>=60)
						{
						printToLog("MISTC PLAY host:"+connectedInetAddress+" session setup timed out waiting for authentication");
						if (sendToPC((byte)8)) // rejected
							return;
						disconnectPC();
						break;
						}
					}
				if ((handShaking = inFromPlayControl.read()) == -1)
					{
					printToLog("MISTC PLAY host:"+connectedInetAddress+" control connection broken");
					disconnectPC();
					break;
					}
				// The first byte must be zero; any other value ends the connection without a reply
				// code.
				if (handShaking != 0)
					{
					printToLog("MISTC PLAY host:"+connectedInetAddress+" sent invalid authentication message");
					disconnectPC();
					break;
					}

				inFromPlayControl.read(usernameString, 0, 8);
				inFromPlayControl.read(passwordString, 0, 8);
				inFromPlayControl.read(courseString, 0, 11);
				inFromPlayControl.read(semesterString, 0, 3);
				inFromPlayControl.read(filenameArray,0,24);
				inFromPlayControl.read(slideNumberBytes,0,3);
				// Fields are space-padded fixed-width ASCII, so trim gives the value; the course
				// id is upper-cased so lookups ignore the client's case.
				usernameChar = (new String(usernameString)).trim();
				passwordChar = (new String(passwordString)).trim();
				courseIDChar = (new String(courseString)).trim().toUpperCase();
				semesterChar = (new String(semesterString)).trim();
				filenameChar = (new String(filenameArray)).trim();
				slideNumberChar = (new String(slideNumberBytes)).trim();
				}
			catch (IOException ioex)
				{
				printToLog("IOException reading stream from PC in PlaybackControlThread");
				disconnectPC();
				return; 
				}
			hostEntry = -1;
			// Polls once a second for up to 30 seconds until lookupHostTableEntry finds an entry
			// for this client address; the Player and this thread are matched through that index.
			for (int untilConnectionThreadArrived =0; untilConnectionThreadArrived<30; untilConnectionThreadArrived++)
				{
				try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
				hostEntry = lookupHostTableEntry(connectedInetAddress.getHostAddress());
				if (hostEntry >= 0)
					break; // exit for
				}
				
			if (hostEntry < 0)
				{
				if (sendToPC((byte)2))
					return;
				else
					{
					disconnectPC();
					printToLog("MISTC PLAY unable to find a matching control connection for host "+connectedInetAddress);
					return;
					}
				}

			// Registers this object and its thread at the matched index so other code can reach
			// the control connection of that Player.
			currentControls[hostEntry] = this;
			currentControlThreads[hostEntry] = Thread.currentThread();
			thisPlayer = currentPlayers[hostEntry];
			// With authentication off, break leaves the attempt loop as a success with the fields
			// as sent.
			if (noAuthentication)
				break;
			// create a database connection object for this control thread
			if (!noDatabase)
				{
					try
					{
					// The key file's first line is split at its first "/": the part before is the
					// database user, the part after is the password.
					BufferedReader bufferedkeyt = new BufferedReader( new FileReader("MISTCPLAY.dbkey"));
					String databaseKeyString = bufferedkeyt.readLine();
					bufferedkeyt.close();
					int seperator = databaseKeyString.indexOf("/");
					String databasePasswordString = databaseKeyString.substring(seperator+1);
					String databasePSString = databaseKeyString.substring(0,seperator);
					String dbURL = "jdbc:mysql://localhost/"+authDirectory+"?user="+databasePSString;
					Class.forName("com.mysql.jdbc.Driver");
					databaseConnection = DriverManager.getConnection(dbURL,databasePSString,databasePasswordString);
					printToLog("MISTC PLAY connected to MySQL database "+authDirectory);
					}
				catch ( java.lang.ClassNotFoundException ntfe2 )
					{
					printToLog("MISTC PLAY unable to load MySQL driver due to class not found - cannot authenticate");
					// A missing driver or key file marks the session dropped, so after the loop it
					// gets reply 0 and is closed.
					dropDataConnection=true;
					break;
					}
				catch (SQLException SQLex )
					{
					printToLog("exception:"+SQLex);
					printToLog("MISTC PLAY unable to open MySQL database due to SQL exception - cannot authenticate");
					disconnectPC();
					break;
					}				
				catch (IOException ioex )
					{
					printToLog("exception:"+ioex);
					printToLog("*** MISTC PLAY unable to open MySQL database due to IO exception - cannot authenticate");
					dropDataConnection=true;
					break;
					}
				PreparedStatement stmt,stmt2;
				stmt = stmt2 = null;
				ResultSet rs,rs2;
				// Blank username and password select session-id login; the id comes from the
				// Player, not from this message.
				if (usernameChar.length() == 0 && passwordChar.length() == 0)
					{
					// no username or password sent: authenticate by session id
					i=0;
					// Waits up to 120 × 250 ms = 30 seconds for the Player's session value; if it
					// is still unset, the query is run with a string of blanks.
					while (i++ < 30 * 4 && thisPlayer.sessionVariableValue == null)   // wait for the session value to be set
						{
						try { Thread.sleep (250);}	catch(InterruptedException ie) {return;}
						}
					if (thisPlayer.sessionVariableValue == null)
						thisPlayer.sessionVariableValue = new String("                ");
					sessionQuery = "SELECT semester,courseID,username,lastLogon from userinfo where NEWSessID =? and userDeleted='0';";
					String courseID = null;
					String semester = null;

					boolean reservationValid = false;
					try
						{
						stmt = databaseConnection.prepareStatement(sessionQuery);
						stmt.setString(1, thisPlayer.sessionVariableValue);
						rs = stmt.executeQuery();
						String dateTime1,dateTime2;
						dateTime1=dateTime2=null;
						// Rows are checked until one shows a logon on today's date within the last
						// minute; only such a row marks the reservation valid.
						while (rs.next())
							{
							if (done)
								break;
							semester  = rs.getString(1);
							courseID = rs.getString(2);
							fileUserId	= rs.getString(3);
							dateTime1 = rs.getString(4);
							dateTime2 = dateTime();
							// Both timestamps are read by position: characters 0–3 year, 5–6
							// month, 8–9 day, 11–12 hours, 14–15 minutes, 17–18 seconds.
							String year1 = dateTime1.substring(0,4);
							String month1 = dateTime1.substring(5,7);
							String day1 = dateTime1.substring(8,10);
							String year2 = dateTime2.substring(0,4);
							String month2 = dateTime2.substring(5,7);
							String day2 = dateTime2.substring(8,10);
							if (year1.equals(year2) && month1.equals(month2) && day1.equals(day2))
								{
								try
									{
									// Times become seconds since midnight. Example: a logon at
									// 10:00:30 gives 36030 and a current time of 10:01:00 gives
									// 36060; since 36030 > 36060−60, the logon is recent enough.
									int start = new Integer (dateTime1.substring( 11,13)).intValue()*3600+ new Integer (dateTime1.substring( 14,16)).intValue()*60+new Integer (dateTime1.substring( 17,19)).intValue();
									int end = new Integer (dateTime2.substring(11,13)).intValue() * 3600+ new Integer (dateTime2.substring(14,16)).intValue()*60+ new Integer (dateTime2.substring(17,19)).intValue();
									if (start > end-60) // within one minute of logging on
										{
										reservationValid = true;
										break;
										}
									}
								catch (NumberFormatException nfe) { printToLog("MISTC PLAY internal error comparing dates "+ dateTime1 +" "+dateTime2); }
								} // match on dates not times
							}
						stmt.close();		
						}
					catch (SQLException SQLex)
						{
						try { stmt.close();databaseConnection.close(); } catch(Exception e){}
						dropDataConnection = true;
						}
					try { if (databaseConnection != null) databaseConnection.close(); } catch (SQLException se){System.out.print("*** MISTC PLAY had MySQL Exception: "+ se.getMessage());dropDataConnection = true;}
					if (!reservationValid)
						dropDataConnection = true;
					// The username from the database is padded to 8 characters, the same width as
					// the login field.
					while (fileUserId.length() < 8)
						fileUserId = fileUserId + " ";
					usernameChar = fileUserId;
					courseIDChar = courseID;
					semesterChar = semester;
					filenameChar = new String(filenameArray).trim();
					slideNumberChar = new String(slideNumberBytes).trim();
					// Only a valid session leaves the attempt loop; otherwise the code falls
					// through to reply 0 and another attempt.
					if (reservationValid) 
						break;
					}
				else    // normal cred,pass reservation
					{
					String passwordQuery="";
					// The semester takes part in the query only when it is not blank; the bound
					// parameters follow the same choice.
					if (semesterChar != null)
						if (!semesterChar.trim().equals(""))
							passwordQuery = "SELECT password,IPaddress from userinfo where username =? and courseID = ? and semester = ? and UserDeleted='0';";
						else
							passwordQuery = "SELECT password,IPaddress from userinfo where username =? and courseID = ? and UserDeleted='0';";
					String storedPassword;
					try
					{
					stmt2 = databaseConnection.prepareStatement(passwordQuery);
					stmt2.setString(1, usernameChar);
					stmt2.setString(2, courseIDChar);
					if (semesterChar != null && !semesterChar.trim().equals(""))
						stmt2.setString(3, semesterChar);
					rs2 = stmt2.executeQuery();
					// Only the first matching row is used; if there is none, the SQLException path
					// leaves storedPassword null and the login fails.
					rs2.next();
					storedPassword = rs2.getString(1);
					String ipaddress = rs2.getString(2);
					stmt2.close();		
					}
					catch (SQLException SQLex2)
						{	
						storedPassword = null; rs2 = null;
						}
					// With password checking off, any matching user row is enough; otherwise the
					// sent password must equal the stored one exactly.
					if ((!checkPassword && storedPassword != null) || passwordChar.equals(storedPassword)) 
						{
						try { databaseConnection.close(); } catch (SQLException se) { System.out.print("MISTC PLAY had MySQL exception: "+ se.getMessage()); }
						break;
						}
					}
				try { if (databaseConnection != null) databaseConnection.close(); }
				catch (SQLException se) { System.out.print("MISTC PLAY had MySQL exception: "+ se.getMessage()); }
				if (sendToPC((byte)0)) // refused, as with .auth files
					return;
				dropDataConnection = false; // the next try is judged afresh
				continue;
				}
			String authenticateDirectory;
			// Without a database, credentials come from authDirectory/<courseID>.auth, and the
			// course id must not lead outside that directory.
			authenticateDirectory = new String (authDirectory+"/"+courseIDChar.trim()+".auth");
			System.out.print("MISTC PLAY checking authentication in file "+authenticateDirectory +"\n");
			BufferedReader authenticationReader;
			try
				{
				if (!isInsideDirectory(authDirectory, courseIDChar.trim()+".auth"))
					throw new FileNotFoundException(authenticateDirectory);
				authenticationReader = new BufferedReader (new FileReader(authenticateDirectory));
				}
			catch (FileNotFoundException fnfe)
				{
				printToLog("MISTC PLAY cannot open authentication file "+authDirectory+"/"+courseIDChar.trim()+".auth"+" for course "+courseIDChar+" entered by username "+ usernameChar);
				// Reply 5 means the course file could not be opened; after it is sent, the code
				// disconnects and leaves the loop.
				if (sendToPC((byte)5)) // rejected
					return;
				else
					{
					disconnectPC();
					break;
					}
				}
			try {
			 fileUserId = new String("");
			 // The dashes make the check after the loop fail when no line sets a user name.
			 fileUserId = "--------";
			 // Lines starting with "#" are skipped and "end;" stops the scan; other lines are
			 // "/"-separated, with the user name first and the password second.
			 while (!done)
				{
				checkFile = authenticationReader.readLine();
				if (checkFile == null)
					break;
				if (checkFile.startsWith("#"))
					continue;
				if (checkFile.equals("end;"))
					break;
				StringTokenizer test = new StringTokenizer (checkFile,"/");
				if (test.hasMoreTokens())
					fileUserId = test.nextToken();
				if (fileUserId.length() > 8)
					fileUserId = fileUserId.substring (0,7);
				if (fileUserId.equals(usernameChar))
					{
					if (checkPassword)
						{
						if (test.hasMoreTokens())
							{
							filePassword = test.nextToken();
							if (filePassword.length() > 8)
								filePassword = filePassword.substring(0,7);
							}
						else
							filePassword = "        ";
						String pwdn;
						if (test.hasMoreTokens())
							{
							pwdn = test.nextToken();
							if (pwdn.equals(" "))
								pwdn = null;
							}
						else
							pwdn = null;
						}
					if (usernameChar.equals(fileUserId))
						break;
					}
				}
			authenticationReader.close();
			// The last user name read must equal the sent one, and with checking on, the password
			// from that line must match as well.
			if (usernameChar.equals(fileUserId) && (!checkPassword || passwordChar.equals(filePassword)))
				break;  // username password match good so break loop
			else
				{
				try
					{
					// A failed match sends byte 0 and the loop reads a fresh login message.
					byte[] returnByte = new byte[1];
					returnByte[0] = 0;
					outToPlayControl.write(returnByte);
					outToPlayControl.flush();
					}
				catch (IOException ioe)
					{ 
					disconnectPC();
					break;
					}
				}
		  }
		catch (IOException ioe)
			{
			printToLog("MISTC PLAY error reading authentication file "+authenticateDirectory+" "+ioe);
			disconnectPC();
		 	break;
			} 
		}
		// Reached only when all three attempts ended without a break, that is, three wrong
		// credentials or refused sessions.
		if (attempt>=3)
			{
			printToLog("MISTC PLAY host:"+directControlWorkingSocket.getInetAddress()+" failed three times to authenticate at:"+dateTime());
			printToLog("last entered username:"+usernameChar+" courseID:"+courseIDChar);
			disconnectPC();
			return;
			}
		// Set by a disconnect or an invalid session inside the loop; the client gets reply 0 if it
		// is still connected.
		if (dropDataConnection)
			{
			if (sendToPC((byte)0)) 
				return; // reject
			disconnectPC();
			return;
			}
		// all set - have valid user
		
		thisPlayer.directConnectionMade = true;
		thisPlayer.thisControlIPAddress = connectedAddress;
		thisPlayer.thisUsername = usernameChar;
		thisPlayer.thisCourseID = courseIDChar;
		Player.thisSemester = semesterChar;
		thisPlayer.thisFilename = filenameChar;
		thisPlayer.thisSlideNumber = slideNumberChar;
		if (sendToPC((byte)1)) // accepted
			return;
	
		InetAddress ia= directControlWorkingSocket.getInetAddress();
		printToLog("MISTC PLAY Host:"+ia+" authenticated user:"+thisPlayer.thisUsername+" courseID:"+courseIDChar+" at:"+dateTime());
		thisPlayer.addToDatabase("3",0);
		} // server Mode
	else
		{
	  	// Without server mode no login is read: the code waits up to about 30 seconds for a host
	  	// table entry, then up to 40 × 250 ms for its Player, and ends if either never appears.
	  	i=0;
		   while (!done)
			{
			if ((hostEntry = lookupHostTableEntry(connectedInetAddress.getHostAddress())) >= 0)
				break; // exit while
			try { Thread.sleep(1000); }  catch (InterruptedException e) { return; }
			if (++i > 30)
				done = true;
			}
		if (done)
			return;
		currentControls[hostEntry] = this;
		i = 0;
		while (currentPlayers[hostEntry] == null)
			{	
			i++;
			if (i < 40)
				try { Thread.sleep(250); }  catch (InterruptedException e) { return; }
			else
				break;
			}
		if (i >= 40)
			{
			done = true;
			return; // somethings not happening so exit
			}
		thisPlayer = currentPlayers[hostEntry];
		thisPlayer.directConnectionMade = true;
		}
	thisPlayer.thisFilename = filenameChar;
	thisPlayer.thisSlideNumber = slideNumberChar;
	controlDirectory = thisPlayer.thisDirectoryName;
	if (serverMode)
		{
		// The playback directory is narrowed step by step: semester subdirectory if present, then
		// course subdirectory, then any entry named RECORDINGS in any letter case.
		semesterChar = semesterChar.trim();
		if (!semesterChar.equals("") && isInsideDirectory(controlDirectory, semesterChar) && (new File (controlDirectory+"/"+semesterChar)).isDirectory()) // check for semester
			{
			controlDirectory = controlDirectory + "/" + semesterChar;
			}	
		courseIDChar = courseIDChar.trim();
		if (isInsideDirectory(controlDirectory, courseIDChar) && (new File (controlDirectory+"/"+courseIDChar)).isDirectory())
			controlDirectory = controlDirectory + "/" + courseIDChar;
		}
	File pDir = new File (controlDirectory);
	if (pDir != null)
		{
		checkFiles = pDir.listFiles();
		if (serverMode && checkFiles != null)
			{
			String check = "";
			checkListNumber = 0;
			while (checkListNumber < checkFiles.length)
				{
				check = checkFiles[checkListNumber].getName();
				if (check.toUpperCase().equals("RECORDINGS"))
					break;
				checkListNumber++;
				}
			if (checkListNumber < checkFiles.length)
				{
				controlDirectory= controlDirectory+"/"+check;
				pDir = new File (controlDirectory);
				checkFiles = pDir.listFiles();
				}
			}
		}
	// Reply 91 reports a missing or empty directory; the loop below still runs when that byte is
	// delivered.
	if (pDir == null || checkFiles == null)
		{
		printError("*** MISTC PLAY unable to locate playback directory\n"+controlDirectory);
		if (sendToPC(91)) return;
		}
	else
		if (checkFiles.length == 0)
			{
			printError("*** MISTC PLAY unable to locate any playback files in\n"+controlDirectory);
			if (sendToPC(91)) return;
			}
	// The PauseTimer runs on its own thread, kept in the Player, for the rest of the session.
	PauseTimer ptim = new PauseTimer(thisPlayer,this);
	thisPlayer.pauseTimer = new Thread (ptim);
	thisPlayer.pauseTimer.start();
	// One loop pass reads one transaction code byte; -1 means the client closed the connection.
	while (thisPlayer.getPlayerStatus() != terminatePlayer)	{
		try	{
			if (!useSSL)
				{
				while (!done && inFromPlayControl.available() < 1) 
					try { Thread.sleep (250); }	catch(InterruptedException ie) {return;} // not so quick but still responsive
				}
	 		tcpTransactionCode = inFromPlayControl.read();
			}
		catch (IOException ioe){
			if (!done) printToLog("PlaybackControlThread had IOException reading TC:"+ioe);
			if (!serverMode) PLAY.close();
			if (thisPlayer != null) thisPlayer.setPlayerStatus(terminatePlayer);
			}
		// A read failure or another thread may set the terminate status, and the loop condition
		// then ends the session.
		if (thisPlayer.getPlayerStatus() == terminatePlayer)
			continue;
		switch (tcpTransactionCode)
			{
			case -1:	// TCP Disconnect
				printToLog ("MISTC PLAY host "+thisPlayer.thisDataIPAddress+" TCP control connection lost");
				if (!serverMode)
					done = true;
				if (thisPlayer != null)
					thisPlayer.setPlayerStatus (terminatePlayer);
				break;
			// Selecting a file: 14 bytes follow, one file index and 13 ignored bytes. The index is
			// clamped to the list from the last LIST; for example, index 9 with 5 files becomes 4.
			case 79:
				try 	{
					
					if (!useSSL)
						{
						while (!done && inFromPlayControl.available() < 14)  /// wait for 14 
							try { Thread.sleep (250); }	catch(InterruptedException ie) {return;} // not so quick but still responsive
						}

					playFileIndex = inFromPlayControl.read();
					playFileIndex = playFileIndex >= 0 ? playFileIndex : 0;
					playFileIndex = playFileIndex >= playListNumber? playListNumber - 1 : playFileIndex;
					byte[] byteFiller = new byte[13];
					inFromPlayControl.read(byteFiller);
					}
				catch (IOException ioe)
					{
					if (!serverMode)
						PLAY.close();
					if (thisPlayer != null)
						thisPlayer.setPlayerStatus (terminatePlayer);
					break;
					}
				thisPlayer.setPlayerStatus(stoppedPlayer);
				if (!thisPlayer.newFile(controlDirectory,playFiles[playFileIndex].getName()))
					{
					thisPlayer.setPlayerStatus(terminatePlayer);
					break;
					}
				// Ack layout: 77, 10, four-byte message number 0, four-byte message count, then
				// zeros, with bytes 13–14 set to the file's end time.
				ackMessage[0] = 77;
				ackMessage[1] = 10;
				// the new file is stopped at its start: its message count and length
				System.arraycopy(intToBytes(0),0,ackMessage,2,4);
				System.arraycopy(intToBytes(thisPlayer.getDisplayMessageCount()),0,ackMessage,6,4);
				System.arraycopy(bZeros,0,ackMessage,10,5);
				ackMessage[13] = shortToByte1(thisPlayer.getEndTime());
				ackMessage[14] = shortToByte2(thisPlayer.getEndTime());
 				try
					{
					outToPlayControl.write(ackMessage);
					outToPlayControl.flush();
					}
				catch (Exception e)
					{
					if (thisPlayer != null)
						thisPlayer.setPlayerStatus (terminatePlayer);
					}
				break;
			// The 14-byte packet carries the subcommand in byte 2 and a four-byte argument in
			// bytes 3–6.
			case 76: //DATA_TC:	

				try 	{
					
					if (!useSSL)
						{
						while (!done && inFromPlayControl.available() < tcpPacket.length)  /// wait for end of currentMessage structure
							try { Thread.sleep (250); }	catch(InterruptedException ie) {return;} // not so quick but still responsive
						}
					inFromPlayControl.read(tcpPacket);
					}
				catch (IOException ioe)
					{
					printToLog("MISTC PLAY inFromPlayControl had read exception in PlaybackControlThread.run:"+ioe.getMessage());
					if (!serverMode)
						PLAY.close();
					if (thisPlayer != null)
						thisPlayer.setPlayerStatus (terminatePlayer);
					break;
					}
				subCommand = tcpPacket[2];
				System.arraycopy (tcpPacket,3, argumentBytes, 0, 4); // map 4 byte array to integer
				intArgument = (int) bytesToInt(argumentBytes);
 				if (!processDirectControlCommand(subCommand,intArgument,thisPlayer) && thisPlayer != null)
					thisPlayer.setPlayerStatus(terminatePlayer);
				// When the login named a file, the reply to LIST is followed by playing index 0,
				// which the LIST placed first; if a slide number was also given, after 10 seconds
				// that many next-slide commands are run.
				if (!filenameChar.equals("") && subCommand == 11) // LIST
					{
					thisPlayer.setPlayerStatus(stoppedPlayer);
					playFileIndex = 0; // start with default file
					if (!processDirectControlCommand(1,0,thisPlayer) && thisPlayer != null)
						thisPlayer.setPlayerStatus(terminatePlayer);
					if (!slideNumberChar.equals(""))
						{
						try { Thread.sleep(10000); } catch (InterruptedException e) { return; }
						int targetSlideNumber =0;
						try { targetSlideNumber = new Integer(slideNumberChar);	}
						catch (NumberFormatException nfe) { printToLog ("MISTC PLAY invalid numeric value in URL slide number:"+slideNumberChar); return;}
						i=0;
						while (i++ < targetSlideNumber && !done)
							if (!processDirectControlCommand(4,0,thisPlayer) && thisPlayer != null)
								thisPlayer.setPlayerStatus(terminatePlayer);
						}
					}
				break;
			default:
				printToLog("MISTC PLAY invalid transaction code in PlaybackControlThread.run:"+tcpTransactionCode);
				break;
			}
		if (done)
			break;
		}		/// end of while loop through requests on control connection
	// On leaving the loop, the socket is closed, elapsed play time is reported if a session was
	// set up, and the Player is terminated.
	try	{
		directControlWorkingSocket.close();
		}	
	catch (NullPointerException npe) { } catch (IOException ioe) 	{	}
	if (thisPlayer.directConnectionMade && thisPlayer.getPlayerStatus() >= 0)
		thisPlayer.elapsedPlayTimeMessage();
	if (thisPlayer != null)
		thisPlayer.setPlayerStatus(terminatePlayer);
	} // end of PlaybackControlThread run method

/**
 * Returns true when the byte was not sent, because the stream is null or the write failed (which
 * also disconnects); false means it was delivered.
 */
boolean sendToPC (int requestCode)
	{
	if (outToPlayControl == null)
		{
		printToLog("*** internal error in PlaybackControlThread: outToPlayControl is null");
		return true;
		}
	try
		{
		outToPlayControl.write((byte) requestCode);
		outToPlayControl.flush();
		return false;
		}
	catch (IOException ioex)
		{
		printToLog("*** IOException in PlaybackControlThread:"+ioex.getMessage());
		disconnectPC();
		return true;
		}
	}

/**
 * Closes and nulls each stream and the socket, then sets dropDataConnection; a close failure is
 * logged and the flag is still set. Always returns false.
 */
boolean disconnectPC ()
	{
	try
		{
		if (inFromPlayControl != null)
			{
			inFromPlayControl.close();
			inFromPlayControl = null;
			}
		if (outToPlayControl != null)
			{
			outToPlayControl.close();
			outToPlayControl = null;
			}
		if (directControlWorkingSocket != null)
			{
			directControlWorkingSocket.close();
			directControlWorkingSocket = null;
			}
		}
	catch (IOException ioex)
		{
		printToLog("*** IOException is PlaybackControlThread:"+ioex.getMessage());
		}
	dropDataConnection = true;
	return false;
	}


/**
 * Applies one control code to Player p and then sends a 15-byte status reply. Returns false to
 * make the caller terminate, including after shutdown codes, which get no reply. Code 10 returns
 * true and sends nothing. While the Player is stopped, only codes 1, 8, 9 and 11 run; any other
 * code is skipped and just gets the status reply.
 */
public boolean processDirectControlCommand (int controlCode, int intArgument, Player p)
	{
	int i;
	byte[] heartbeatMessage = new byte[15];
	
	if (controlCode == 10)
		{
		return true;
		}
	if ( p.getPlayerStatus() != stoppedPlayer || 	(controlCode == 1) || (controlCode == 8) || (controlCode == 9) || (controlCode == 11))
		{
	switch (controlCode)
		{
		case 0:   // pause
			p.elapsedPlayTimeMessage();
		 	p.setMessageNumber(0);
		 	break;
		case 1:  // unpause
			// At end of file, restarting reloads the file at playFileIndex and starts a new
			// PlayThread one priority step higher; otherwise only the running status is set.
			if (p.getPlayerStatus() == stoppedPlayer)  // endfile achieved
				{
				if (playFileIndex < 0 || playFileIndex >= playFiles.length)
					return false; 
				if (playFiles[playFileIndex] == null)
					return false;
				if (!p.newFile(controlDirectory,playFiles[playFileIndex].getName()))
					return false;	
				p.setMessageNumber(0);
				p.setPlayerStatus(runningPlayer);  // unpause	
				p.playThread = new Thread(new PlayThread(p,outToPlayControl,true));
				int priority = p.playThread.getPriority(); if (priority<10) p.playThread.setPriority(++priority);  // raise the play thread priority
				p.playThread.start();
				p.startedLatestPlayThisUser = System.currentTimeMillis();
				// The shared heartbeat template gets the message count and end time of the newly
				// loaded file.
				System.arraycopy(intToBytes(p.getDisplayMessageCount()),0,Player.directHeartbeatMessage,6,4);
				int elapsedSeconds = p.getEndTime();
				Player.directHeartbeatMessage[13] = shortToByte1(elapsedSeconds);
				Player.directHeartbeatMessage[14] = shortToByte2(elapsedSeconds);
			 	p.reachedEndfile = false; 
				}
			else
				p.setPlayerStatus(runningPlayer);  // unpause	
		 	break;
		case 3:  // restart - handled as a pause
			// Play time since the last start is added to the user's total before pausing, for
			// restart and for both slide steps.
			p.elapsedPlayTimeThisUser += System.currentTimeMillis()-p.startedLatestPlayThisUser;
		 	p.setPlayerStatus(pausedPlayer);  // server-side pause	
			break;
		case 4:   // next slide
			p.elapsedPlayTimeThisUser += System.currentTimeMillis()-p.startedLatestPlayThisUser;
		 	p.setPlayerStatus(pausedPlayer);  // pause with no new play thread just update the status	
			p.findNextSlide();
			// The 500 ms pause gives the play thread time to see the paused status before the
			// slide changes and play resumes.
			try { Thread.sleep(500); } catch (InterruptedException e) {return false;}
			p.setPlayerStatus(runningPlayer);  // unpause
			break;
		case 5:   // previous slide
			p.elapsedPlayTimeThisUser += System.currentTimeMillis()-p.startedLatestPlayThisUser;
		 	p.setPlayerStatus(pausedPlayer);  // pause with no new play thread just update the status	
			p.findPreviousSlide();
			try { Thread.sleep(500); } catch (InterruptedException e) {return false;}
			p.setPlayerStatus(runningPlayer);  // unpause
			break;
		case 6:  // this is a play from command
			if (p.getPlayerStatus() == stoppedPlayer)  // endFileReached
				break;// paused at end file
			if (p.getPlayerStatus() == runningPlayer)  // a seek pauses: the play time so far is counted as at a pause
				p.elapsedPlayTimeThisUser += System.currentTimeMillis()-p.startedLatestPlayThisUser;
		 	p.setPlayerStatus(pausedPlayer);  // pause
			try {Thread.sleep (200); }   // allow time for playthread to exit
			catch (InterruptedException e)  { return false; }
		  	p.setDisplayMessageNumber(intArgument);
			break;
		case 7:   // this is a play to command	
			if (p.getPlayerStatus() == stoppedPlayer)  // endFileReached
				break;// paused at end file
			if (p.getPlayerStatus() == runningPlayer)  // as for 6
				p.elapsedPlayTimeThisUser += System.currentTimeMillis()-p.startedLatestPlayThisUser;
			p.setPlayerStatus (pausedPlayer);  // pause
			// The time argument is cut to a short and mapped to the first message at or after that
			// time; past the end, the last message is used.
			i = p.currentMessage.findIndexWithEqualOrNextGreaterTime(((short) intArgument));
			if (i >= p.numberOfMessages)
				{
				p.setPlayerStatus (pausedPlayer);  // pause
				i = p.numberOfMessages-1;
				}
			try {Thread.sleep (200); }   // allow time for playthread to exit
			catch (InterruptedException e)  { return false; }
			p.setMessageNumber (i);
			break;
		 case 8: case 9:
		 	printToLog ("MISTC PLAY received shutdown code");
			receivedShutdownCommand = true;
			p.elapsedPlayTimeMessage();
			// A single-user player already at end of file is no longer playing, so the process
			// exits here directly.
			if (p.getPlayerStatus() == stoppedPlayer && !serverMode)  // a single-user PLAY at endfile must force exiting here.
				System.exit (0);
		 	p.setPlayerStatus(terminatePlayer);
			return false; // do no send a reply to shutdown
		 case 11:  // LIST
			String filenames =  new String("");
			// A LIST rebuilds playFiles: the named file from the login goes first when it stays
			// inside the directory, then up to 60 .twr or .nwr files whose names are at most 30
			// characters.
			if (!inputIsFileNotDirectory)
				{
				File pDir = new File(controlDirectory);
				checkFiles = pDir.listFiles();
				playListNumber = 0;
				boolean namedFile = !p.thisFilename.equals("") && isInsideDirectory(controlDirectory, p.thisFilename);
				if (!namedFile)
					playFiles = new File[checkFiles.length];
				else
					{
					playFiles = new File[checkFiles.length+1];
					playFiles[playListNumber++] = new File(controlDirectory+"/"+p.thisFilename);  // use on URL call for file
					}
				checkListNumber = 0;
				while (checkListNumber < checkFiles.length)
					{
					String check = checkFiles[checkListNumber].getName();
					if (check.length() > 30)
						{
						checkListNumber++;
						continue;
						}
					if (check.endsWith(".twr") || check.endsWith(".nwr"))
						{
						playFiles[playListNumber] = checkFiles[checkListNumber];
						if (++playListNumber >= 60)
							break;
						}
					checkListNumber++;
					}  
				// The bubble sort orders names from index 0, or from index 1 when a named file
				// holds index 0, so that file stays first.
				i = 1;
				if (namedFile)
					i++;
				for (int jj = playListNumber; jj > i; jj--)
					for (int j = i; j< jj; j++)
						{
						if (playFiles[j-1].getName().compareTo(playFiles[j].getName()) > 0)
							{
							File x = playFiles[j-1];
							playFiles[j-1] = playFiles[j];
							playFiles[j] = x;
							}
						}
				}
			else
				{
				playFiles = new File[1];
				playFiles[0] = new File (inputFileName); // this is URL passed
				playListNumber = 1;
				}
			checkListNumber = 0;
			while (checkListNumber < playListNumber) 
				{
				String check = playFiles[checkListNumber].getName();
				if (check.length() > 30)
					check = check.substring(0,30);
				if (filenames.length() == 0)
					filenames = check;
				else
					filenames = filenames + "/" + check;
				checkListNumber++;
				}
			// Reply layout: 88, two-byte length, two zero bytes, then the names joined by "/". For
			// example, "a.twr/b.nwr" gives length 11 and a 16-byte message.
			int nameLength = filenames.length();
			byte[] byteList = new byte[5+nameLength];
			byteList[0] = 88;
			byteList[1] = shortToByte1(nameLength);
			byteList[2] = shortToByte2(nameLength);
			byteList[3] = 0; byteList[4] = 0;
			System.arraycopy(filenames.getBytes(), 0, byteList, 5, nameLength);
			try {
				outToPlayControl.write(byteList);
				outToPlayControl.flush();
				}
			catch (IOException e)
				{
				if (!serverMode) PLAY.close();
				return false;
				}
			return true;
		 default:
		 	printToLog ("MISTC PLAY internal error in PlaybackControlThread.processDirectControlCommand\ncontrolCode = "+controlCode);
			return false;
		}
		}
	// Status reply: byte 10 holds the Player status, bytes 2–5 the next display message number,
	// 6–9 the message count, 11–12 elapsed seconds and 13–14 end seconds. When the status byte is
	// 0, the counters are sent as zero.
	heartbeatMessage[0] = 77;
 	heartbeatMessage[9] = (byte) controlCode;
	heartbeatMessage[10] = (byte) p.getPlayerStatus ();
	long nextDisplayMessageNumber = 0;
	long numberOfDisplayMessages = 0;
	int elapsedSeconds=0, endSeconds=0;
	if (heartbeatMessage[10] != 0)
		{
		nextDisplayMessageNumber = p.getNextDisplayMessageNumber();
		numberOfDisplayMessages = p.getDisplayMessageCount();
		elapsedSeconds = p.getElapsedTime();
		endSeconds = p.getEndTime(); 
		}
	System.arraycopy(intToBytes(nextDisplayMessageNumber),0,heartbeatMessage,2,4);
	System.arraycopy(intToBytes(numberOfDisplayMessages),0,heartbeatMessage,6,4);
	heartbeatMessage[11] = shortToByte1(elapsedSeconds);
	heartbeatMessage[12] = shortToByte2(elapsedSeconds);
	heartbeatMessage[13] = shortToByte1(endSeconds);
	heartbeatMessage[14] = shortToByte2(endSeconds);
	try
		{
		outToPlayControl.write(heartbeatMessage);
		outToPlayControl.flush();
		}
	catch (Exception e)  { return false; }
	return true;
	} // end processDirectControlCommand

/**
 * Resolves both paths to canonical form, so ".." parts and links are followed, and accepts the
 * name only if the result lies under the base directory; any IOException counts as outside.
 */
private static boolean isInsideDirectory (String baseDirectory, String name)
	{
	try
		{
		File base = new File(baseDirectory).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
		}
	catch (IOException e) { return false; }
	}

/**
 * Sends a three-byte message, 92 then two zeros, when a control socket is still held; a write
 * failure is only logged.
 */
void sendShuttingDownStatus ()
	{
	byte[] b;
	if (directControlWorkingSocket != null)
	{
	b = new byte[3];
	b[0] = (byte) 92;
	b[1] = b[2] = 0;
	try
		{
		outToPlayControl.write(b);
		outToPlayControl.flush();
		}
	catch (IOException e) { printToLog("IOException sending shuttingDownMessage in PlaybackControlThread"+e.getMessage());}
	}
	}

} // end of PlaybackControlThread
