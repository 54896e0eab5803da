/*
 * Serves one playback session for a peer connected on a data socket: the constructor accepts the
 * socket and its 64-byte session value, and run() reads one-byte transaction codes, passing
 * control commands to processIndirectControlCommand, which answers with a 20-byte status frame.
 * Choosing a file calls newFile, which scans the recording's records, each with a 9-byte header,
 * in two passes. The first pass counts them and forwards or unzips embedded zip data; the second
 * builds a MessageData linked list of record offsets, display numbers, elapsed seconds and slide
 * starts. Buffered messages are handed out by unbufferNextMessage, and seeks go through
 * setMessageNumber, which empties readaheadBuffer and wakes the FileReaderThread that newFile
 * starts. The list has a single shared cursor, currentMessage, which each search moves, and
 * elapsedPlayTimeMessage turns the play-time fields into a log line and a database row.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * run() executes on this object's own thread, while PlayThread and FileReaderThread instances are
 * given a reference to it; coordination with the reader goes through notify calls on the
 * playbackFileReader Thread object, and several fields below are read and written from more than
 * one of these threads.
 */
class Player extends PLAY implements Runnable {

    /**
     * directConnectionMade makes run drop control codes that arrive on the data path;
     * indirectConnectionMade is set by the first R frame run accepts. The status reply takes its
     * count and length fields from the heartbeat that matches whichever flag is set, and the
     * indirect values win when both are set.
     */
    public boolean directConnectionMade = false;
    public boolean indirectConnectionMade = false;

    /**
     * Written into log lines and, trimmed, into the first column of the database row; thisCourseID
     * is trimmed into the fifth column the same way.
     */
    public String thisUsername = "";

    public String thisCourseID = "";
    public String thisFilename = "";
    public String thisSlideNumber = "";
    /**
     * Static, so every Player shares one value; addToDatabase posts three spaces in its place when
     * it is null.
     */
    public static String thisSemester = null;

    // playbackStatus encoded as follows:
    // -1 = shutting down
    // 0 = stopped
    // 1 = playing
    // 2 = paused
    public int playbackStatus = stoppedPlayer;

    // elapsed time, and time latest play/pause started
    public long elapsedPlayTimeThisUser = 0;
    /**
     * Both stamps start at construction time. setPlayerStatus restamps startedLatestPlayThisUser
     * on each change into runningPlayer, and a pause, slide step, seek or end of file adds the
     * time since then to elapsedPlayTimeThisUser, in milliseconds.
     */
    public long startedLatestPauseThisUser = System.currentTimeMillis();
    public long startedLatestPlayThisUser = startedLatestPauseThisUser;

    // playback thread and index of this player
    public Thread playThread = null;
    /**
     * Slot of this session in currentControls, currentPlayThreads and the host table removed by
     * setPlayerStatus.
     */
    public int thisPlayerIndex;

    /**
     * Monitor for findNextSlide and findPreviousSlide, so the two slide searches do not move the
     * shared cursor at the same time.
     */
    public Boolean scanningLock = new Boolean("true");

    /**
     * The 64 bytes read from the data socket after connecting, held as a String, or a fixed
     * 64-character value when none arrives within 20 seconds.
     */
    public String sessionVariableValue = null;

    // pause timer thread
    Thread pauseTimer = null;
    /**
     * In server mode the peer address of the data socket, otherwise the configured address passed
     * to the constructor.
     */
    public String thisDataIPAddress;
    public String thisControlIPAddress;

    public Socket indirectDataWorkingSocket;
    /**
     * Aliases of inFromTLMC and outToTLMC; setPlayerStatus closes them when the player terminates.
     */
    public BufferedInputStream in;
    public BufferedOutputStream out;

    /**
     * Copied from playbackDirectory; newFile joins it with a file name to form thisPathFileName.
     */
    String thisDirectoryName;
    String thisPathFileName;
    /**
     * Length recorded at the last scan; recheckFile compares it with the current length to detect
     * growth.
     */
    long fileSize;
    /**
     * Open handle on the recording. The counting and indexing scans, readCurrentMessage and the
     * opening seek in play all move its file pointer.
     */
    RandomAccessFile playbackFile;
    /**
     * Also the monitor every notify on the reader goes through; newFile waits for this thread to
     * end before opening another file.
     */
    Thread playbackFileReader = null;

    int readaheadCount;	 // number of messages in the buffer
    int nextReadahead; 	 // index of the next message available to play

    // maximum number of messages between audio data messages
    int audioDataSpan = 0;
    /**
     * Records other than types 123 and 124; getDisplayMessageCount reports this value.
     */
    int nonAppDataMessageCount = 0;
    /**
     * Records of type 0,123 or 0,124 indexed so far; MessageData subtracts this value to get
     * sliderIndex.
     */
    int appDataMessageCount = 0;
    /**
     * Total records counted for the current file, copied from messageCount at the end of each
     * counting scan.
     */
    int numberOfMessages = 0;
    /**
     * Length of the indexed recording in whole seconds, reported by getEndTime.
     */
    int numberOfSeconds;

    /**
     * Sized in newFile to 2 * audioDataSpan + 1 rows of MAX_MESSAGE_LENGTH bytes each.
     */
    byte[][] readaheadBuffer;
    /**
     * Used both as a lock and as the clamped index of the message playing; setMessageNumber
     * replaces the Integer object on each seek.
     */
    Integer messageNumberPlaying = new Integer(0);

    // position of the endfile record, where scanning for new messages resumes
    public long endfileRecordPosition = 0;
    /**
     * Index of the next message readCurrentMessage returns; setMessageNumber resets it on each
     * seek.
     */
    int messageNumberReading = 0;

    RandomAccessFile thisFile;
    LinkedList messageList = null;

    /**
     * Frame built from a type 0,126 record with frame code 84; setupIndexList reads the zip name
     * from it and sendAppDataMessage sends it.
     */
    byte[] appDownloadFileBytes = null;
    /**
     * Cleared here and by setMessageNumber; while it is true, unbufferNextMessage stops waiting
     * for more slots and checks whether the file has grown.
     */
    boolean reachedEndfile;
    /**
     * Once true, the counting scan ignores further zip records in this file; only newFile clears
     * it.
     */
    boolean appDataFileCompleted = false;

    /**
     * Offset of the next record header the counting scan reads.
     */
    long currentPosition = 0;

    /**
     * Buffered streams over the data socket; all replies and forwarded zip frames go through
     * outToTLMC.
     */
    BufferedInputStream inFromTLMC = null;
    BufferedOutputStream outToTLMC = null;

    PlaybackControlThread directControl;

    /**
     * Scratch arrays for the status reply: a 5-byte header plus a 15-byte body gives the 20-byte
     * responseMessage.
     */
    byte[] responseHeader= new byte[5];
    byte[] ackMessage = new byte[15];
    byte[] responseMessage = new byte[20];

    /**
     * checkFiles holds the raw directory listing; playFiles holds the filtered and sorted
     * playlist, with playListNumber entries in use, and playFileIndex selects one of them.
     */
    File[] checkFiles;
    File[] playFiles;
    int checkListNumber;
    int playListNumber;
    int playFileIndex = 0;

    /**
     * Static, so every Player writes into the same two heartbeat arrays; the indirect one is 5
     * header bytes followed by a 15-byte copy of the direct one.
     */
    protected static byte[] directHeartbeatMessage = new byte[15];
    protected static byte[] indirectHeartbeatMessage = new byte[20];

// data for message numbers, positions and times

    // linked list version
    MessageData headOfMessageList = null;
    /**
     * Tail and cursor of the message list; newFile sets lastMessageInList to null so the next node
     * becomes the head.
     */
    MessageData lastMessageInList = null;
    MessageData currentMessage;

    /**
     * One node per indexed record in a doubly linked list. The constructor appends the node
     * itself, and the search methods move the outer currentMessage cursor rather than starting
     * from the node they are called on.
     */
    class MessageData {
        /**
         * Called by setupIndexList with the record's offset and the running elapsed time in
         * milliseconds.
         */
        public MessageData(long recordPosition, int elapsedTimeInMs) {
            this.recordPosition = recordPosition;
            elapsedTimeInSec = 0;
            newSlideMessage = false;
            nextMessage = null;

            // this the first message found - set it as head of list
            if (lastMessageInList == null) {
                // The first node becomes the head and the cursor, with index 0.
                messageIndex = 0;
                sliderIndex = 0;
                prevMessage = null;
                headOfMessageList = this;
                currentMessage = this;
            // this is not first message - append it to list
            } else {
                // sliderIndex subtracts the app-data records counted so far. For example, the node
                // at index 10, after 3 records of type 123 or 124, gets sliderIndex 7. An app-data
                // node repeats the sliderIndex of the node before it, because its own record is
                // counted before the node is built.
                messageIndex = lastMessageInList.messageIndex + 1;
                sliderIndex = messageIndex - appDataMessageCount;
                prevMessage = lastMessageInList;
                lastMessageInList.nextMessage = this;
            }
            // At Integer.MAX_VALUE the node is already linked to the tail but does not become the
            // tail, and done is set so the scan loops stop.
            if (messageIndex == Integer.MAX_VALUE) {
                printError("*** too many recorded messages for MISTC PLAY");
                done = true;
                return;
            } else
                lastMessageInList = this;

            // Truncated to whole seconds and stored as a short, e.g. 61500 ms becomes 61.
            lastMessageInList.elapsedTimeInSec = (short) (elapsedTimeInMs / 1000);
        }

        /**
         * File offset of the record's 9-byte header.
         */
        long recordPosition;
        int messageIndex;
        /**
         * Zero-based display number; getNextDisplayMessageNumber reports it plus one.
         */
        int sliderIndex;
        short elapsedTimeInSec;
        /**
         * Set by setupIndexList on slide-start records; the slide searches stop on it.
         */
        boolean newSlideMessage;

        MessageData nextMessage;
        MessageData prevMessage;

        // finds message for a specified index
        MessageData findMessageFromIndex(Integer messageNo) {
            // start from the current message
            // goal - return messageList node matching desired message index
            int findIndex = messageNo.intValue();

            // Walks one node at a time from the cursor towards messageNo and leaves the cursor on
            // the result, so the cost grows with the distance from the cursor, not from the head.
            // A number past either end stops at the head or the tail, e.g. asking for 999 in a
            // 50-node list returns node 49.
            while (findIndex != currentMessage.messageIndex) {
                if (findIndex < currentMessage.messageIndex) {
                    if (currentMessage.prevMessage != null) {
                        currentMessage = currentMessage.prevMessage;
                    } else {
                        return currentMessage;
                    }
                } else {
                    if (currentMessage.nextMessage != null) {
                        currentMessage = currentMessage.nextMessage;
                    } else {
                        return currentMessage;
                    }
                }
            }

            return currentMessage;
        }

        /**
         * Backs up past each node whose time is at or after inputTime, then steps forward to the
         * first node with a time of at least inputTime, or to the tail. With times 0,1,2,2,3 and
         * the cursor on the last node, the first loop stops on 1 and the second on the first 2.
         * The value returned is that node's time, not its index.
         */
        int findIndexWithEqualOrNextGreaterTime(short inputTime) {
            // goal: position on the message with exact or next-greater time

            // move backwards until time is less than desired time
            while (currentMessage.elapsedTimeInSec >= inputTime) {
                if (currentMessage.prevMessage == null)
                    break;
                else
                    currentMessage = currentMessage.prevMessage;
            }

            // move forwards until time is exact or next-greater
            while (currentMessage.elapsedTimeInSec < inputTime) {
                if (currentMessage.nextMessage == null)
                    break;
                else {
                    currentMessage = currentMessage.nextMessage;
                }
            }

            return currentMessage.elapsedTimeInSec;
        }

        /**
         * Takes one step forward first, so a cursor already on a slide start moves on to the next
         * one, then walks to the next node flagged newSlideMessage; if there is no later slide
         * start it stops on the tail.
         */
        MessageData findNextSlideMessage() {
            if (currentMessage.nextMessage != null)
                currentMessage = currentMessage.nextMessage;
            while (!currentMessage.newSlideMessage) {
                if (currentMessage.nextMessage != null)
                    currentMessage = currentMessage.nextMessage;
                else
                    break;
            }
            return currentMessage;
        }

        /**
         * Makes two backward walks. The first, skipped at the tail, returns to the start of the
         * current slide; the second steps one node further back and walks to the start of the
         * slide before. With slide starts at 0, 10 and 20 and the cursor on 25, the first walk
         * stops on 20 and the second on 10. If there is no earlier start, it stops on the head.
         */
        MessageData findPrevSlideMessage() {
            // unless at end of list, first move back to the start of the current slide
            if (currentMessage.nextMessage != null) {
                if (currentMessage.prevMessage != null)
                    currentMessage = currentMessage.prevMessage;

                // move backwards until new slide message found
                while (!currentMessage.newSlideMessage) {
                    if (currentMessage.prevMessage != null)
                        currentMessage = currentMessage.prevMessage;
                    else
                        break;
                }
            }

            // then move back to the start of the previous slide
            if (currentMessage.prevMessage != null)
                currentMessage = currentMessage.prevMessage;

            while (!currentMessage.newSlideMessage) {
                if (currentMessage.prevMessage != null)
                    currentMessage = currentMessage.prevMessage;
                else
                    break;
            }

            return currentMessage;
        }
    }

    /**
     * Outside server mode it checks the peer address first. It then enlarges the send buffer,
     * wraps the socket streams, waits for the 64-byte session value and fills the static heartbeat
     * arrays. After the early returns that follow a socket close, inFromTLMC stays null and the
     * heartbeats are left unfilled.
     */
    public Player(String providedDataIPAddress, Socket dataWorkingSocket, int indx) {

        // in server mode take the address from the socket,
        // otherwise check it against the provided value
        if (serverMode) {
            thisDataIPAddress = dataWorkingSocket.getInetAddress().getHostAddress();
        } else {
            thisDataIPAddress = providedDataIPAddress;
        }

        indirectDataWorkingSocket = dataWorkingSocket;
        thisPlayerIndex = indx;
        thisDirectoryName = playbackDirectory;

        try {
            if (!serverMode &&
                !thisDataIPAddress.equals(indirectDataWorkingSocket.
                                          getInetAddress().getHostAddress())) {
                // Java's && binds tighter than ||, so the connection is refused unless the
                // configured address is "0" and the peer is this host's address or the loopback
                // address. For example, "0" with a loopback peer is accepted, but any other
                // configured value that differs from the peer is refused.
                if (!thisDataIPAddress.equals("0") ||
                    (indirectDataWorkingSocket.
                     getInetAddress().getHostAddress().equals(localHostIPAddress) ==
                     false)
                    &&
                    (indirectDataWorkingSocket.getInetAddress().
                     getHostAddress().equals(loopbackIPAddress) == false)) {
                    printToLog("connecting host " + thisDataIPAddress +
                               " does not match MISTC PLAY config " +
                               indirectDataWorkingSocket.getInetAddress().
                               getHostAddress() + " or loopback address");
                    indirectDataWorkingSocket.close();
                    return;
                }
            }

            try {
                // If the send buffer cannot be set to 65536 bytes, the session ends instead of
                // running with the default size.
                indirectDataWorkingSocket.setSendBufferSize(65536);
            }
            catch (SocketException se) {
                printError("*** MISTC PLAY can't set send buffer size - closing connection");
                indirectDataWorkingSocket.close();
                return;
            }

            inFromTLMC = new BufferedInputStream(indirectDataWorkingSocket.
                getInputStream());
            outToTLMC = new BufferedOutputStream(indirectDataWorkingSocket.
                getOutputStream());
            // PauseTimer sends the indirect heartbeat and shutdown on these
            in = inFromTLMC;
            out = outToTLMC;

            byte[] remoteSessionVariable = new byte[64];

            // terminal has sent a connect request - await 64-byte
            // session variable, waiting for up to 20 seconds
            int waitSeconds = 0;

            // Polls available() once a second for up to 20 tries. With SSL, available() is not
            // consulted, and the read below blocks until data arrives.
            while (waitSeconds < 20) {
                if (useSSL || inFromTLMC.available() >= remoteSessionVariable.length)
                    break;
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie) {
                    return;
                }
                waitSeconds++;
            }
            // A count below 20 means the loop left early, so outside SSL the 64 bytes are already
            // buffered when read.
            if (waitSeconds < 20) {
                inFromTLMC.read(remoteSessionVariable, 0,
                                remoteSessionVariable.length);
                sessionVariableValue = new String(remoteSessionVariable);
            } else {
                // After 20 one-second waits, a fixed 64-character value is stored and the session
                // goes on.
                sessionVariableValue =
                    "0000000000000000000000000000000000000000000000000000000000000000";
                printError("*** MISTC PLAY timed out waiting for session variable");
            }
        }
        catch (InterruptedIOException ioie) {
            // A socket timeout is logged and construction goes on to the heartbeat setup; a plain
            // IOException goes on silently, and any other exception returns before it.
            printToLog("host:" + thisDataIPAddress +
                       " timed out on MISTC PLAY connection");
        }
        catch (IOException ioe) {
        }
        catch (Exception e) {
            printError("*** MISTC PLAY exception in Player :" + e.getMessage());
            return;
        }

        // set up player status message
        directHeartbeatMessage[0] = 77;
        // Bytes 1 to 14 are zeroed before byte 1 is set, because the array is static and may hold
        // values from an earlier Player.
        for (int i = 1; i < 15; i++)
            directHeartbeatMessage[i] = 0;
        directHeartbeatMessage[1] = 10;

        // Because of the 5-byte header, a direct offset n appears at n + 5 in the indirect copy,
        // e.g. elapsed seconds at 11-12 become 16-17.
        indirectHeartbeatMessage[0] = 83;
        indirectHeartbeatMessage[1] = 0;
        indirectHeartbeatMessage[2] = 15;
        indirectHeartbeatMessage[3] = 0;
        indirectHeartbeatMessage[4] = 0;

        System.arraycopy(directHeartbeatMessage, 0,
                         indirectHeartbeatMessage, 5, 15);
    }

    /**
     * Interrupts each helper thread that is set, gives them one second, then calls Thread.stop on
     * each one still referenced. An interrupt arriving during the wait only shortens it.
     */
    void interruptSubThreads() {
        if (runLook != null) runLook.interrupt();
        if (playbackFileReader != null) playbackFileReader.interrupt();
        if (playThread != null) playThread.interrupt();
        if (pauseTimer != null) pauseTimer.interrupt();
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException ie) {
        }
        if (runLook != null) runLook.stop();
        if (playbackFileReader != null) playbackFileReader.stop();
        if (playThread != null) playThread.stop();
        if (pauseTimer != null) pauseTimer.stop();
    }

    /**
     * Reads one transaction code at a time until the status becomes terminatePlayer. Outside SSL,
     * each case polls available() every 250 ms until its whole frame is buffered, so the
     * fixed-size reads that follow get complete fields. When the loop ends it sends the shutdown
     * message, posts any open play time, closes the data socket, lowers the session count and
     * stops the helper threads.
     */
    public void run() {
        int transactionCode = 0;
        int payloadLength;
        int controlCode = 0;

        byte[] timestamp = new byte[4];
        byte[] lengthBytes = new byte[2];
        byte[] sn = new byte[2];
        // Sized to the largest payload; case 80 refuses a declared length that does not fit.
        byte[] pl = new byte[MAX_MESSAGE_LENGTH];    // payload - max payload per datagram size
        byte[] argumentBytes = new byte[4];
        // The 15 control bytes carried by an R frame.
        byte[] controlBytes = new byte[15];

        while (getPlayerStatus() != terminatePlayer) {
            try {
                // a blocking read, so that the master client closing
                // its connection is seen (-1)
                transactionCode = inFromTLMC.read();
            } catch (IOException ex) {
                // Outside server mode, a read failure also calls PLAY.close().
                if (!serverMode)
                    PLAY.close();
                setPlayerStatus(terminatePlayer);
            }
            // The empty branch lets the loop condition end the loop after a read failure.
            if (getPlayerStatus() == terminatePlayer) {
            }

            else {
                switch (transactionCode) {

                case -1:		// connection closed
                    printToLog("MISTC PLAY user:" + thisUsername + " host:" +
                               thisDataIPAddress + " TCP connection to TLMC lost");
                    // Logs and posts the play time before the session ends.
                    elapsedPlayTimeMessage();
                    setPlayerStatus(terminatePlayer);
                    break;

                case 80:		// P - packet from terminal, read and discarded
                    try {
                        if (useSSL == false) {
                            // Waits for the 9 header bytes: 4 timestamp, 2 length, 2 sequence
                            // number and 1 more.
                            while (!done && inFromTLMC.available() < 9) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    interruptSubThreads();
                                    return;
                                }
                            }
                        }
                        inFromTLMC.read(timestamp, 0, 4);
                        inFromTLMC.read(lengthBytes, 0, 2);
                        payloadLength = bytesToShort(lengthBytes[0], lengthBytes[1]);
                        inFromTLMC.read(sn, 0, 2);

                        // skip one header byte
                        inFromTLMC.read();

                        // A negative length, or one larger than pl, ends the session because the
                        // payload cannot be read into pl.
                        if (payloadLength < 0 || payloadLength > pl.length) {
                            printToLog("MISTC PLAY invalid packet length in Player.run:" +
                                       payloadLength);
                            setPlayerStatus(terminatePlayer);
                            break;
                        }

                        if (useSSL == false) {
                            while (!done && inFromTLMC.available() < payloadLength) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    interruptSubThreads();
                                    return;
                                }
                            }
                        }
                        // The payload is read only to keep the stream aligned on the next
                        // transaction code.
                        inFromTLMC.read(pl, 0, payloadLength);
                    } catch (IOException ex) {
                        if (!serverMode)
                            PLAY.close();
                        setPlayerStatus(terminatePlayer);
                    }

                    break;

                case 82:      // R - terminal response
                    try {
                        if (useSSL == false) {
                            // wait for full heartbeat
                            int frameLength =
                                (1 + timestamp.length + lengthBytes.length + sn.length +
                                 controlBytes.length);
                            // frameLength is 1 + 4 + 2 + 2 + 15 = 24 bytes: the header fields, one
                            // skipped byte and the control bytes.
                            while (!done &&
                                   inFromTLMC.available() < frameLength) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    interruptSubThreads();
                                    return;
                                }
                            }
                        }
                        inFromTLMC.read(timestamp);
                        inFromTLMC.read(lengthBytes);
                        inFromTLMC.read(sn);
                        // skip one header byte
                        inFromTLMC.read();
                        inFromTLMC.read(controlBytes);
                        // This break leaves the switch, so the control bytes just read are
                        // dropped.
                        if (directConnectionMade) {
                            printToLog("MISTC PLAY control codes in data path ignored because direct control has connected");
                            break;
                        } else {
                            // From here on, the status reply and the end of run treat the data
                            // path as a controller.
                            indirectConnectionMade = true;
                        }

                    } catch (IOException ex) {
                        if (!serverMode)
                            PLAY.close();
                        // Unlike the other cases, the status is left as it is here; the next read
                        // in the loop meets the stream as it is.
                        break;
                    }

                    transactionCode = controlBytes[0];

                    // Any first byte other than 79 is a control command: byte 3 holds the command
                    // code and bytes 4 to 7 a 4-byte argument decoded by bytesToInt. A false
                    // result from processIndirectControlCommand ends the session.
                    if (transactionCode != 79) {
                        // this is a control command
                        controlCode = controlBytes[3];
                        argumentBytes[0] = controlBytes[4];
                        argumentBytes[1] = controlBytes[5];
                        argumentBytes[2] = controlBytes[6];
                        argumentBytes[3] = controlBytes[7];

                        // process control codes
                        if (processIndirectControlCommand(controlCode,
                                (int) bytesToInt(argumentBytes), this) == false) {
                            printError("*** MISTC PLAY Player for user:" +
                                thisUsername +
                                " terminated due to broken connection or missing directory");
                                setPlayerStatus(terminatePlayer);
                        }
                        break;
                    }

                    //================
                    // file selection command
                    //================
                    playFileIndex = controlBytes[1];

                    // The requested index is clamped into 0 to playListNumber - 1, e.g. 75 with 12
                    // listed files selects 11. playFiles comes from an earlier playlist request
                    // (command 11).
                    if (playFileIndex < 0) {
                        playFileIndex = 0;
                    }
                    if (playFileIndex >= playListNumber) {
                        playFileIndex = playListNumber - 1;
                    }

                    // stop playback before opening the selected file
                    setPlayerStatus(stoppedPlayer);

                    // newFile stops the previous reader, indexes the chosen file and starts a new
                    // reader; a failure ends the session.
                    if (!newFile(thisDirectoryName, playFiles[playFileIndex].
                                 getName())) {
                        setPlayerStatus(terminatePlayer);
                        break;
                    }

                    // send terminal handshake
                    ackMessage = new byte[15];
                    // These arrays and ackMessage above are allocated fresh, so no bytes from an
                    // earlier frame survive.
                    responseHeader = new byte[5];
                    responseMessage = new byte[20];

                    // Body layout: bytes 2-5 next display number, 6-9 display message count, 10
                    // status, 11-12 elapsed seconds, 13-14 length in seconds. The status was just
                    // set to stopped, so the display number and elapsed fields come out as 0.
                    ackMessage[0] = 77;
                    ackMessage[1] = 10;
                    System.arraycopy(intToBytes(getNextDisplayMessageNumber()), 0, ackMessage, 2, 4);
                    System.arraycopy(intToBytes(getDisplayMessageCount()), 0, ackMessage, 6, 4);
                    ackMessage[13] = shortToByte1(getEndTime());
                    ackMessage[14] = shortToByte2(getEndTime());
                    ackMessage[10] = (byte) getPlayerStatus();

                    // get elapsed time
                    int elapsedSeconds = getElapsedTime();

                    // Elapsed seconds also go into the static direct heartbeat, keeping it in step
                    // with this reply.
                    directHeartbeatMessage[11] = ackMessage[11] =
                        shortToByte1(elapsedSeconds);
                    directHeartbeatMessage[12] = ackMessage[12] =
                        shortToByte2(elapsedSeconds);

                    // The same 5-byte header the constructor puts on the indirect heartbeat.
                    responseHeader[0] = 83;
                    responseHeader[1] = 0;
                    responseHeader[2] = 15;
                    responseHeader[3] = 0;
                    responseHeader[4] = 0;

                    System.arraycopy(responseHeader, 0, responseMessage, 0, 5);
                    System.arraycopy(ackMessage, 0, responseMessage, 5, 15);

                    // sendToTLMC returns true on failure, so this branch is the error path.
                    if (sendToTLMC(responseMessage)) {
                        if (!serverMode)
                            PLAY.close();
                        setPlayerStatus(terminatePlayer);
                    }

                    break;

                // Reads the 2 length bytes and the 2-byte sequence number that follow the code.
                case 113:      // q - appDataZipFile acknowledgement
                    try {
                        if (useSSL == false) {
                            // wait for rest of acknowledgement
                            while (!done && inFromTLMC.available() < 4) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    interruptSubThreads();
                                    return;
                                }
                            }
                        }
                        inFromTLMC.read(lengthBytes, 0, 2);
                        inFromTLMC.read(sn, 0, 2);
                    } catch (IOException ex) {
                        if (!serverMode)
                            PLAY.close();
                        setPlayerStatus(terminatePlayer);
                        break;
                    }
                    // These two values are read by the acknowledgement wait in
                    // findNumberOfMessages.
                    ackSN = (short) bytesToShort(sn[0], sn[1]);
                    receivedDownloadAck = true;
                    break;  // terminal acknowledged appDataZipFile packet

                // An unknown code ends the session, since the stream can no longer be split into
                // frames.
                default:
                    printToLog("MISTC PLAY invalid transaction code in Player.run:" +
                               transactionCode);
                    setPlayerStatus(terminatePlayer);
                }
            }
        }

        // notify terminal if we are closing down
        if (done && indirectConnectionMade)
            sendToTLMC(indirectShutdownMessage);

        // if playing, add stop-playback message to database
        if (indirectConnectionMade && getPlayerStatus() != stoppedPlayer)
            elapsedPlayTimeMessage();

        // Runs even when the status is already terminatePlayer, so the teardown in setPlayerStatus
        // runs again here.
        setPlayerStatus(terminatePlayer);
        try {
            indirectDataWorkingSocket.close();
        } catch (IOException ioe) {
        }
        // The lowered count is the value later database rows record in their eleventh column.
        numberOfConnectedSessions--;

        interruptSubThreads();

        // a single-user PLAY ends with its master client connection
        if (!serverMode)
            PLAY.close();
    }

    /**
     * Applies one control command and, unless it returns early, answers with a 20-byte status
     * frame. Returns false when the session should end: a terminate command, an interrupted sleep,
     * a failed send, a missing file or an unlistable playlist directory. pl receives the new play
     * thread; run passes this object.
     */
    boolean processIndirectControlCommand(int comID, int intArgument,
                                          Player pl) {
        // Only the first 15 bytes of this 21-byte body are copied into the frame that is sent.
        byte[] responseMessage = new byte[21];
        PlayThread tc;

        // ignore commands other than play and playlist request while stopped
        if (getPlayerStatus() != stoppedPlayer || comID == 1 || comID == 11)
            switch (comID) {

            // Seek to zero posts the play time and leaves the player stopped, because
            // elapsedPlayTimeMessage sets stoppedPlayer; the cursor returns to the head.
            case 0: // seek run message number zero
                elapsedPlayTimeMessage();
                setMessageNumber(0);
                currentPosition = 0;
                currentMessage = headOfMessageList;
                break;


            case 1: // play

                // user pressed "play" from stop
                if (getPlayerStatus() == stoppedPlayer) {
                    // Play from stop needs a file at the selected playlist index.
                    if (playFiles[playFileIndex] == null)
                        return false;
                    // seek before setMessageNumber wakes the file reader,
                    // which shares playbackFile
                    try {
                        playbackFile.seek(0);
                    } catch (IOException eo) {};
                    setMessageNumber(0);
                    setPlayerStatus(runningPlayer);

                    // The PlayThread is given outToTLMC, the same stream the replies use.
                    tc = new PlayThread(this, outToTLMC, false);
                    pl.playThread = new Thread(tc);

                    // A new Thread inherits its creator's priority; this raises it by one, up to
                    // 10, the highest priority Java allows.
                    int thisPriority = playThread.getPriority();
                    if (thisPriority < 10) playThread.setPriority(++thisPriority);
                    pl.playThread.start();

                    // setPlayerStatus already stamped this when it entered runningPlayer; the
                    // later value is the one the next pause counts from.
                    startedLatestPlayThisUser =	 System.currentTimeMillis();

                    // set message display count for the indirect heartbeat
                    System.arraycopy(intToBytes(getDisplayMessageCount()), 0, indirectHeartbeatMessage, 11, 4);
                    // The indirect heartbeat's count (bytes 11-14) and length in seconds (18-19)
                    // are filled once for each play from stop.
                    int totalElapsedTimeInSec = getEndTime();
                    indirectHeartbeatMessage[18] = shortToByte1(totalElapsedTimeInSec);
                    indirectHeartbeatMessage[19] = shortToByte2(totalElapsedTimeInSec);
                }

                // user pressed "play" from pause
                else
                    setPlayerStatus(runningPlayer);
                break;

            // Adds the stretch since play last started, e.g. started at 1000 ms and paused at 6000
            // ms adds 5000.
            case 3: // pause

                elapsedPlayTimeThisUser += (System.currentTimeMillis() -
                                            startedLatestPlayThisUser);
                setPlayerStatus(pausedPlayer);
                break;

            case 4: // next slide
                elapsedPlayTimeThisUser += (System.currentTimeMillis() -
                                            startedLatestPlayThisUser);

                // pause during slide-change lock
                setPlayerStatus(pausedPlayer);
                // The player stays paused for 200 ms after the move, then resumes, which restamps
                // the start of play; an interrupt ends the session.
                findNextSlide();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    return false;
                }
                setPlayerStatus(runningPlayer);
                break;

            case 5: // previous slide
                elapsedPlayTimeThisUser += (System.currentTimeMillis() -
                                            startedLatestPlayThisUser);

                // pause during slide-change lock
                setPlayerStatus(pausedPlayer);
                findPreviousSlide();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    return false;
                }
                setPlayerStatus(runningPlayer);
                break;

            // setDisplayMessageNumber compares intArgument with the zero-based sliderIndex. An
            // argument of 5 lands on the first node whose sliderIndex is 5 or more, which
            // getNextDisplayMessageNumber then reports as 6.
            case 6: // jump to running message number

                if (getPlayerStatus() == stoppedPlayer)
                    break;

                try {
                    // pause to make sure PlayThread is stopped...
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    return false;
                }

                // a seek pauses: the play time so far is counted as at a pause
                if (getPlayerStatus() == runningPlayer)
                    elapsedPlayTimeThisUser += (System.currentTimeMillis() -
                                                startedLatestPlayThisUser);
                // Unlike the slide steps, a jump leaves the player paused.
                setPlayerStatus(pausedPlayer);
                setDisplayMessageNumber(intArgument);
                break;

            // Both terminate cases post the play time, set terminatePlayer and return false
            // without sending a reply.
            case 8: // control terminated

                printError("*** MISTC PLAY Host:" + thisDataIPAddress +
                           "had exception in play control - exiting");
                elapsedPlayTimeMessage();
                setPlayerStatus(terminatePlayer);
                return false;

            case 9: // player terminated
                printToLog("MISTC PLAY shutdown");
                elapsedPlayTimeMessage();
                setPlayerStatus(terminatePlayer);
                return false;

            case 10: // ensure that other methods are not waiting for this player

                // Returns without a reply.
                return true;

            case 11: // playlist request

                // send playlist - returns error if the playlist directory
                // can't be listed
                String fileNames = "";

                if (inputIsFileNotDirectory == false) {

                    // check that directory is readable and return error if not
                    File directoryListing = new File(thisDirectoryName);
                    checkFiles = directoryListing.listFiles();

                    // In server mode the listing goes into a subdirectory named RECORDINGS, in any
                    // letter case, if one exists; otherwise the directory itself is used.
                    if (serverMode && checkFiles != null) {
                        // look for "recordings" subdirectory
                        checkListNumber = 0;
                        String fileName = "";
                        while (checkListNumber < checkFiles.length) {
                            fileName = checkFiles[checkListNumber].getName();
                            if (fileName.toUpperCase().equals("RECORDINGS"))
                                break;
                            else
                                checkListNumber++;
                        }
                        if (checkListNumber < checkFiles.length)
                            checkFiles = new File(directoryListing,
                                                  fileName).listFiles();
                    }

                    // listFiles returns null for a directory it cannot list, which refuses the
                    // request.
                    if (checkFiles == null)
                        return false;

                    playFiles = new File[checkFiles.length];
                    playListNumber = 0;
                    int q;

                    // Keeps files whose names are at most 30 characters and end in .twr or .nwr,
                    // up to 60 of them; a 31-character .twr name is skipped.
                    for (checkListNumber = 0;
                             checkListNumber < checkFiles.length;
                             checkListNumber++)
                        if (checkFiles[checkListNumber].getName().length() <=
                            30 &&
                            (checkFiles[checkListNumber].getName().endsWith(
                                 ".twr") ||
                             checkFiles[checkListNumber].getName().endsWith(
                                 ".nwr"))) {
                            playFiles[playListNumber] =
                                checkFiles[checkListNumber];
                            playListNumber++;
                            if (playListNumber >= 60)
                                break;
                        }

                    // bubblesort list before transmission
                    File tFile;

                    // Bubble sort by name: each pass q moves the largest remaining name to index q
                    // - 1; 60 entries need at most 1770 comparisons.
                    for (q = playListNumber; q > 1; q--)
                        for (int r = 1; r < q; r++)
                            if (playFiles[r - 1].getName().compareTo(
                                    playFiles[r].getName()) > 0) {
                                tFile = playFiles[r - 1];
                                playFiles[r - 1] = playFiles[r];
                                playFiles[r] = tFile;
                            }
                } else {
                    // In single-file mode the playlist is just inputFileName.
                    playFiles = new File[1];
                    playFiles[0] = new File(inputFileName);
                    playListNumber = 1;
                }

                // Names are cut to 30 characters and joined with '/', e.g. a.twr and b.nwr give
                // a.twr/b.nwr.
                for (checkListNumber = 0; checkListNumber < playListNumber; checkListNumber++) {
                    String fileName = playFiles[checkListNumber].getName();
                    if (fileName.length() > 30)
                        fileName = fileName.substring(0, 30);
                    if (fileNames.length() == 0)
                        fileNames = fileName;
                    else
                        fileNames = fileNames + "/" + fileName;
                }

                // Reply frame: the 'X' code, a 2-byte length of the name list, two zero bytes,
                // then the names.
                byte[] plistHeader =
                    new byte[5 + fileNames.length()];              // terminal handshake
                plistHeader[0] = 88;                  // 'X' response code
                plistHeader[1] =
                    shortToByte1((short) fileNames.length());
                plistHeader[2] =
                    shortToByte2((short) fileNames.length());
                plistHeader[3] = 0;
                plistHeader[4] = 0;

                System.arraycopy(fileNames.getBytes(), 0,
                                 plistHeader, 5, fileNames.length());  // load filenames
                // Returns true on a successful send; no status reply follows a playlist.
                return !sendToTLMC(plistHeader);

            // Unknown codes, and commands ignored while stopped, fall through to the status reply
            // below.
            default:
                break;

        }

        // send handshake
        responseMessage[0] = 77;
        // The body matches the file-selection reply, except that byte 9 echoes the command code.
        responseMessage[9] = (byte) comID;
        System.arraycopy(intToBytes(getNextDisplayMessageNumber()), 0, responseMessage, 2, 4);
        responseMessage[10] = (byte) getPlayerStatus();
        int elapsedSeconds = getElapsedTime();
        if (directConnectionMade) {
            directHeartbeatMessage[11] = responseMessage[11] =
                shortToByte1(elapsedSeconds);
            directHeartbeatMessage[12] = responseMessage[12] =
                shortToByte2(elapsedSeconds);
            // Copies the count (6-9) and the length in seconds (13-14) from the direct heartbeat.
            System.arraycopy(directHeartbeatMessage, 6, responseMessage, 6, 4);
            System.arraycopy(directHeartbeatMessage, 13, responseMessage, 13, 2);
        }
        if (indirectConnectionMade) {
            indirectHeartbeatMessage[16] = responseMessage[11] =
                shortToByte1(elapsedSeconds);
            indirectHeartbeatMessage[17] = responseMessage[12] =
                shortToByte2(elapsedSeconds);
            // Indirect offsets are the direct ones plus 5: 11-14 for the count and 18-19 for the
            // length.
            System.arraycopy(indirectHeartbeatMessage, 11, responseMessage, 6, 4);
            System.arraycopy(indirectHeartbeatMessage, 18, responseMessage, 13, 2);
        }

        responseHeader[0] = 83;
        responseHeader[1] = 0;
        responseHeader[2] = 15;
        responseHeader[3] = 0;
        responseHeader[4] = 0;

        // The 5-byte header and the first 15 body bytes make up the 20-byte frame held in the
        // field of the same name.
        System.arraycopy(responseHeader, 0, this.responseMessage, 0, 5);
        System.arraycopy(responseMessage, 0, this.responseMessage, 5, 15);

        // A true result from sendToTLMC means the send failed, hence the inversion.
        if (sendToTLMC(this.responseMessage))
            return false;
        else
            return true;
    }

    /**
     * Writes and flushes one frame on the data socket. Returns true on failure, after logging,
     * calling PLAY.close() outside server mode, terminating the player and stopping the helper
     * threads, so callers treat true as the end of the session.
     */
    boolean sendToTLMC(byte[] bm) {

        try {
            outToTLMC.write(bm);
            outToTLMC.flush();
        } catch (IOException ioe) {
            printToLog("*** IOException in PLAY:" +
                       ioe.getMessage());
            ioe.printStackTrace(System.out);
            if (!serverMode)
                PLAY.close();
            setPlayerStatus(terminatePlayer);
            interruptSubThreads();
            return true;
        }
        return false;
    }

    /**
     * Switches playback to directoryName/fileName. It stops the previous reader thread, checks the
     * directory and the file, resets the indexing state, counts and indexes the records, sizes the
     * readahead buffer and starts a new FileReaderThread. Returns false when the file is missing,
     * empty or unreadable, has no audio records, or a forwarded zip frame could not be sent.
     */
    boolean newFile(String directoryName, String fileName) {

        // clean up old file and thread if we're just opening a new one
        if (playbackFileReader != null) {
            try {
                // playbackFile is closed and set to null before the reader is woken; the loop
                // below then checks every 100 ms until that thread has ended or done is set.
                playbackFile.close();
            } catch (IOException eio) {}
            playbackFile = null;
            synchronized (playbackFileReader) {
                playbackFileReader.notify();
            }

            // wait for file reader thread to stop
            while (playbackFileReader.isAlive() && !done) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return false;
                }
            }
        }

        File directory = new File(directoryName);

        // if there is no such directory, create it
        if (!directory.exists()) {
            // A missing directory is created; a new empty directory then fails the file check
            // below.
            printToLog("MISTC PLAY made directory:" + directoryName);
            directory.mkdir();
        }

        if (!directory.isDirectory()) {
            return false;
        }
        thisPathFileName = directoryName + "/" + fileName;

        // the file must exist
        if (!new File(thisPathFileName).exists())
            return false;

        // Baseline length that recheckFile compares against.
        fileSize = new File(thisPathFileName).length();

        // search through file for number of messages
        // (file has 9-byte header for each message)
        try {
            playbackFile = new RandomAccessFile(thisPathFileName, "r");
            printToLog("MISTC PLAY opened file to play:" +
                       thisPathFileName);
            currentPosition = 0;
            // a new file is indexed from its start
            endfileRecordPosition = seekPosition = messageIndex = messageCount = 0;
            // The counters and positions that both scans continue from are zeroed so the new file
            // is indexed from its start.
            numberOfMessages = nonAppDataMessageCount = appDataMessageCount = 0;
            elapsedTimeInMs = audioDataSpan = 0;
            previousTimeStamp = 0;
            previousAudioDataPosition = -1;
            lastMessageInList = null;
            appDataFileCompleted = false;

            // A count of 0 covers both an empty file and a failed send of zip data during the
            // count.
            findNumberOfMessages();
            if (numberOfMessages == 0)
                return false;

            if (!setupIndexList())
                return false;
        } catch (IOException er) {
            printError("*** MISTC PLAY for host:" + thisDataIPAddress +
                       " can't open file:" + thisPathFileName +
                       " error:" + er.getMessage());
            return false;
        }

        // prepare readahead buffer
        // sized at 2x + 1 max. number of messages between audio data messages
        // to allow for a full cycle of audio data messages to be queued,
        // plus one extra - this allows the code to always be trying to fill
        // the buffer one entry ahead
        readaheadBuffer = new byte[2 * audioDataSpan + 1][MAX_MESSAGE_LENGTH];
        // With an audioDataSpan of 4 the buffer has 9 slots; both indices restart at 0, so the
        // buffer begins empty.
        readaheadCount = 0;
        nextReadahead = 0;	 // start playing from first message

        // start thread to read file for playback
        FileReaderThread fr = new FileReaderThread(this);
        playbackFileReader = new Thread(fr);
        playbackFileReader.start();

        // Wakes any wait on the reader's Thread object, the monitor that every notify in this
        // class uses.
        synchronized (playbackFileReader) {
            playbackFileReader.notify();
        }

        return true;
    }

    /**
     * Returns true when the file has grown, after the new records are counted and appended to the
     * index, and false when the size is unchanged or reopening fails. Counting resumes at
     * endfileRecordPosition and indexing at seekPosition and messageIndex, so existing nodes are
     * kept and new ones added after them.
     */
    boolean recheckFile() {
        // check whether the file has grown, and if so index the new messages

        long lastFileSize = fileSize;
        fileSize = new File(thisPathFileName).length();

        // if file hasn't changed, return with "no rewind" instruction
        if (fileSize == lastFileSize)
            return false;


        printToLog("MISTC PLAY found size of file " + thisPathFileName +
                   " increased");

        // search through file for number or *new* messages
        try {
            // playbackFile is replaced by a newly opened handle positioned at the endfile record.
            playbackFile = new RandomAccessFile(thisPathFileName, "r");
            playbackFile.seek(endfileRecordPosition);
        } catch (IOException ioe) {
            printToLog("MISTC PLAY had IOException in recheckFile():" +
                       ioe.getMessage());
            return false;
        }

        findNumberOfMessages();
        // The result of setupIndexList is not checked; growth is reported either way.
        setupIndexList();
        return true;
    }

    /**
     * Running total of records counted across scans of the current file; newFile zeroes it, and
     * each scan copies it into numberOfMessages.
     */
    int messageCount = 0;

    // counts the messages from the endfile position on, forwarding
    // appDataZipfile records to the terminal or storing them locally
    void findNumberOfMessages() {
        // Reads the 9-byte headers, and the bodies of zip records only, then seeks by length + 9,
        // so a record of length 100 at offset 0 moves the next read to 109. It stops at a type 125
        // record, a length below 2, end of file or done, and leaves currentPosition on that record
        // for the next scan.
        byte[] timeStamp = new byte[4];
        byte[] length = new byte[2];
        byte[] type = new byte[2];
        byte[] uuid = new byte[1];
        byte[] sn = new byte[2];

        // these constants and variables keep track of the appDataZipFile
        // sequence number - periodically a packet is flagged and the
        // terminal has to acknowledge it before sending continues
        long sleepCycle = 10L;
        int zipDownloadCount = 0;
        // Every 21st continuation sent is flagged by adding 10000 to its sequence number. Sending
        // then waits up to ackCounterMax × sleepCycle = 200 × 10 ms = 2 seconds for the plain
        // number to come back.
        int appDataMessageLimit = 20;
        int ackCounterMax = 200;
        // currentSN stays -1 until a continuation is sent; expectedSN is the next sequence number
        // due, starting at 0.
        short currentSN = -1;
        short expectedSN = 0;
        // Set once a name record has opened a local zip file or announced one to the terminal.
        boolean newZipData = false;
        File appDataZipFile = null;
        FileOutputStream appDownloadFile = null;

        // A usable local appData directory means zip records are written and unzipped here instead
        // of only being forwarded.
        boolean haveAppDataDirectory = appDataDirectory != null && new File(appDataDirectory).exists() && new File(appDataDirectory).isDirectory();
        // Set when the first continuation is written locally; from then on, zip records are no
        // longer forwarded.
        boolean wroteZipData = false;

        try {
            // scanning starts at the previous endfile record
            currentPosition = endfileRecordPosition;

            playbackFile.seek(currentPosition);

            while (!done) {
                if ((playbackFile.read(timeStamp)) == -1) break;   // end of file
                if ((playbackFile.read(length)) == -1) break;      // end of file
                if ((playbackFile.read(type)) == -1) break;        // end of file
                if ((playbackFile.read(uuid)) == -1) break;        // end of file

                // endfile found - exit loop and skip updating messagecount
                if (type[1] == 125) break;

                // Body length, excluding the 9-byte header.
                int ilength = bytesToShort(length[0], length[1]);

                // trap length zero and 1
                if (ilength < 2) {
                    break;
                }

                // if this is a packet with application file content,
                // push application file pieces over the connection
                appDataRecord:
                if ((type[1] == 123 || type[1] == 124) && !appDataFileCompleted) {
                    // if this is a continuation packet, the
                    // first two bytes contain the sequence number
                    if (type[1] == 124) {
                        if ((playbackFile.read(sn) == -1))      // end of file...
                            break appDataRecord;

                        // if sequence number is wrong, stop handling app data
                        if ((expectedSN++) != bytesToShort(sn[0], sn[1])) {
                            // expectedSN was incremented inside the comparison, so --expectedSN
                            // prints the value that was due; expecting 5 and reading 7 logs
                            // expected SN:5.
                            printToLog(
                                "*** SN error in appDataDownload playback read SN:" +
                                bytesToShort(sn[0], sn[1]) +
                                " expected SN:" + (--expectedSN) +
                                " length:" + ilength);
                            // A sequence error stops zip handling for the rest of this file, since
                            // only newFile clears appDataFileCompleted.
                            appDataFileCompleted = true;
                            break appDataRecord;
                        }
                    }

                    int dataLength;
                    // A continuation's data excludes its 2 sequence bytes, so length 502 gives 500
                    // data bytes.
                    if (type[1] == 124)
                        dataLength = ilength - 2;
                    else
                        dataLength = ilength;
                    byte[] dataBytes = new byte[dataLength];

                    if ((playbackFile.read(dataBytes) == -1)) {
                        // end of file...
                        printToLog("*** unexpected endfile in " +
                                   thisPathFileName);
                        break appDataRecord;
                    }

                    // with a local appData directory the zipfile is written here
                    if (haveAppDataDirectory) {
                        // type 123 - zipfile name record
                        if (type[1] == 123) {
                            // The name sits in data bytes 2 to 20, and a 4-byte modification time,
                            // in seconds, in bytes 21 to 24.
                            String newRecordingName =
                                new String(dataBytes, 2, 19).
                                trim();
                            byte[] timestampBytes =
                                new byte[4];
                            // get the time modified value from the zip filename record
                            System.arraycopy(dataBytes, 21,
                                             timestampBytes, 0, 4);
                            long appDataZipTimestamp = bytesToInt(timestampBytes);

                            // a name record after zip data closes out the zipfile and unzips it
                            if (newZipData) {
                                // A name record that follows zip data completes that zip: it is
                                // unzipped into a directory named after this record's name without
                                // its extension.
                                String zipBaseName =
                                    newRecordingName.substring(0,
                                        newRecordingName.lastIndexOf('.'));
                                String dirname = appDataDirectory + slash +
                                    zipBaseName;
                                File unzipDirectory = new File(dirname);
                                unzipDirectory.mkdir();

                                String[] unzipArgs;
                                // On Windows the unzip binary comes from the parent directory of
                                // the class path, with -d naming the target. Elsewhere, unzip from
                                // the search path runs with the target directory as its working
                                // directory.
                                if (platformIsWindows) {
                                    // unzip program is expected in the directory of the class path
                                    String classPath = System.getProperty("java.class.path");
                                    String classPathParent = new File(classPath).getParent();
                                    unzipArgs = new String[6];
                                    unzipArgs[0] = "\"" + classPathParent + slash + "unzip\"";
                                    unzipArgs[1] = "-o";
                                    unzipArgs[2] = "-q";
                                    unzipArgs[3] = appDataDirectory + slash + newRecordingName;
                                    unzipArgs[4] = "-d";
                                    unzipArgs[5] = dirname;
                                } else {
                                    unzipArgs = new String[4];
                                    unzipArgs[0] = "unzip";
                                    unzipArgs[1] = "-o";
                                    unzipArgs[2] = "-q";
                                    unzipArgs[3] = new File(appDataDirectory).getAbsolutePath() + slash +
                                        newRecordingName;
                                }
                                try {
                                    Process unzipProcess =
                                        Runtime.getRuntime().exec(
                                        unzipArgs, null, unzipDirectory);
                                    // The child's output and error streams go to two
                                    // ZipStreamReaderThread instances, which are started before
                                    // waitFor.
                                    StringBuffer sb1 =
                                        new StringBuffer();
                                    StringBuffer sb2 =
                                        new StringBuffer();
                                    ZipStreamReaderThread outputReader =
                                        new
                                        ZipStreamReaderThread(unzipProcess.
                                                              getInputStream(),
                                                              sb1, this,
                                                              false);
                                    ZipStreamReaderThread errorReader =
                                        new
                                        ZipStreamReaderThread(unzipProcess.
                                                              getErrorStream(),
                                                              sb2, this,
                                                              false);
                                    outputReader.start();
                                    errorReader.start();
                                    // A non-zero exit status is only logged.
                                    int unzipStatus =
                                        unzipProcess.waitFor();
                                    if (unzipStatus != 0)
                                        printToLog(
                                            "*** appDataFile unzip failed");
                                } catch (InterruptedException ie) {
                                }

                                // An empty popup text follows the completed zip.
                                showPopupMessage("");
                                // appDownloadFile is the stream opened by the earlier name record.
                                appDownloadFile.close();

                                // set last modification value on
                                // freshly-written appDataZipFile
                                if (appDataZipTimestamp > 0)
                                    appDataZipFile.setLastModified(appDataZipTimestamp *
                                        1000L);
                                // setLastModified takes milliseconds, hence the × 1000 above;
                                // after this, no further zip records in the file are handled.
                                appDataFileCompleted = true;
                                break appDataRecord;
                            }

                            // open new zipfile for writing
                            showPopupMessage("updating appDataZipfile " +
                                newRecordingName);
                            newZipData = true;
                            appDataZipFile = new File(appDataDirectory +
                                slash + newRecordingName);
                            // An existing file of that name is replaced. If it is a directory, or
                            // cannot be deleted, only this record is skipped, with a log line and
                            // a popup.
                            if (appDataZipFile.exists()) {
                                printToLog(
                                    "MISTC PLAY replacing existing appDataZipfile " +
                                    newRecordingName);

                                // trap conflict with dirname
                                if (appDataZipFile.isDirectory()) {
                                    printToLog(
                                        "MISTC PLAY found existing appDataZipfile " +
                                        appDataZipFile.getName() +
                                        " is directory - cannot overwrite");
                                    showPopupMessage(
                                        "MISTC PLAY found existing appDataZipfile\n" +
                                        appDataZipFile.getName() +
                                        " is directory - cannot overwrite");
                                    break appDataRecord;
                                }

                                if (!appDataZipFile.delete()) {
                                    printToLog(
                                        "MISTC PLAY could not delete appDataZipfile " +
                                        appDataZipFile.getName());
                                    showPopupMessage(
                                        "MISTC PLAY could not delete appDataZipfile " +
                                        appDataZipFile.getName());
                                    break appDataRecord;
                                }
                            }
                            appDownloadFile = new FileOutputStream(appDataZipFile);
                        }

                        // continuation record - write new data to appDownloadFile
                        else if (newZipData && ilength > 2) {
                            // Only continuations with data beyond their sequence bytes are
                            // written; the name record's own data is not.
                            appDownloadFile.write(dataBytes, 0, dataLength);
                            wroteZipData = true;
                        }
                    }

                    // otherwise send the record to the terminal
                    if (!haveAppDataDirectory || !wroteZipData) {
                        // Only types 123 and 124 reach this point, so continuation is true for
                        // 124.
                        boolean continuation = type[1] != 123;
                        // A first name record announces the zip name from data bytes 0 to 18; a
                        // later one sends an empty popup text instead.
                        if (!continuation) {
                            if (newZipData)
                                showPopupMessage("");
                            else {
                                String zipName = new String(dataBytes).substring(0, 19).trim();
                                showPopupMessage("loading appDataZipfile " + zipName);
                                newZipData = true;
                            }
                        }

                        byte[] zipFrame;
                        if (continuation) {
                            // continuation packet
                            zipFrame =
                                new byte[ilength + 3];
                            // Continuation frame: code 73, the record length, the 2 sequence
                            // bytes, then dataLength bytes, ilength + 3 in all; length 502 gives a
                            // 505-byte frame.
                            zipFrame[0] = 73;
                            zipFrame[1] =
                                shortToByte1((short) (ilength));
                            zipFrame[2] =
                                shortToByte2((short) (ilength));
                            zipFrame[3] = sn[0];
                            zipFrame[4] = sn[1];

                            System.arraycopy(dataBytes, 0,
                                             zipFrame, 5,
                                             dataLength);
                            currentSN = (short) bytesToShort(sn[0], sn[1]);

                            // periodically flag the packet for acknowledgement
                            if (zipDownloadCount++ >= appDataMessageLimit) {
                                // zipDownloadCount is compared before it is incremented, so the
                                // 21st, 42nd and later continuations are flagged; sequence number
                                // 42 goes out as 10042.
                                currentSN += 10000;
                                zipDownloadCount = 0;
                                zipFrame[3] = shortToByte1(currentSN);
                                zipFrame[4] = shortToByte2(currentSN);
                            }
                        }
                        else {

                            // zipfile name packet
                            zipFrame =
                                new byte[ilength + 3];
                            // Name frame: code 74, a length of ilength - 2, then all ilength data
                            // bytes. When the zip is kept locally, byte 3, the first data byte, is
                            // set to 2.
                            zipFrame[0] = 74;
                            zipFrame[1] =
                                shortToByte1((short) ilength - 2);
                            zipFrame[2] =
                                shortToByte2((short) ilength - 2);
                            System.arraycopy(dataBytes, 0, zipFrame, 3,
                                             ilength);
                            if (haveAppDataDirectory)
                                zipFrame[3] = 2;
                        }

                        // A failed send zeroes the count so that newFile rejects the file.
                        if (sendToTLMC(zipFrame)) {
                            numberOfMessages = 0;
                            return;
                        }

                        // wait for the terminal to acknowledge a flagged packet
                        if (currentSN >= 10000 && continuation) {
                            // The acknowledgement is set by run's case 113, or read here when this
                            // scan runs on the thread stored in currentPlayThreads for this
                            // player.
                            int ackWaitsLeft = ackCounterMax;
                            while (ackWaitsLeft-- > 0) {
                                try {
                                    Thread.sleep(sleepCycle);
                                } catch (InterruptedException ie) {
                                    return;
                                }
                                // a file opened from the data path: this thread is
                                // the one that reads the acknowledgement
                                if (Thread.currentThread() == currentPlayThreads[thisPlayerIndex] &&
                                    (useSSL || inFromTLMC.available() >= 5)) {
                                    // mark(5) and reset put back a byte that is not an
                                    // acknowledgement code, so run still reads it later.
                                    inFromTLMC.mark(5);
                                    if (inFromTLMC.read() == 113) {
                                        byte[] ack = new byte[4];
                                        // The 4 bytes are the 2 length bytes and the 2-byte
                                        // number, laid out as in case 113 of run.
                                        inFromTLMC.read(ack);
                                        ackSN = (short) bytesToShort(ack[2], ack[3]);
                                        receivedDownloadAck = true;
                                    } else
                                        inFromTLMC.reset();
                                }
                                if (receivedDownloadAck)
                                    break;
                            }

                            // The echoed number must equal the flagged one minus 10000, e.g. 42
                            // for 10042. A timeout or a mismatch stops zip handling for this file.
                            if (!receivedDownloadAck) {
                                printToLog(
                                    "MISTC PLAY timed out in appDataZipFile transfer");
                                appDataFileCompleted = true;
                            }
                            else if (ackSN != currentSN % 10000) {
                                printToLog(
                                    "MISTC PLAY got invalid SN or in appDataZipFile copy");
                                appDataFileCompleted = true;
                            }
                            // Cleared for the next flagged packet.
                            receivedDownloadAck = false;
                        }
                    }
                }

                // count whether this is an application data message
                if ((type[1] != 123) && (type[1] != 124))
                    nonAppDataMessageCount++;

                // add 9-byte message header to location offset
                currentPosition += (ilength + 9);

                // positions file pointer for next read
                playbackFile.seek(currentPosition);

                // count all messages
                messageCount++;
            }

            // store position of endfile record for the next scan
            endfileRecordPosition = currentPosition;
        } catch (IOException ie) {
            printError("*** MISTC PLAY had IOException reading file " +
                       thisPathFileName);
        }

        // The empty-file error is reported only when this scan and all earlier scans found
        // nothing.
        if (messageCount == 0 && numberOfMessages == 0)
            printError("*** selected file empty");

        // A cumulative total, so after recheckFile it includes the records from earlier scans.
        numberOfMessages = messageCount;
    }

    /**
     * Sends text over this player's direct control connection, if one is open: byte 's', 14 zero
     * bytes, a 2-byte length, then the text, 17 + length bytes in all, so "abc" gives 20 bytes.
     * With no control socket it does nothing; an I/O error is only logged.
     */
    void showPopupMessage(String s) {
        PlaybackControlThread pc = currentControls[thisPlayerIndex];
        if (pc == null || pc.directControlWorkingSocket == null) return;
        byte[] popupMessage = new byte[s.length() + 17];
        popupMessage[0] = 's';
        for (int i = 1; i < 15; i++)
            popupMessage[i] = 0;
        popupMessage[15] = shortToByte1(s.length());
        popupMessage[16] = shortToByte2(s.length());
        System.arraycopy(s.getBytes(), 0, popupMessage, 17, s.length());

        try {
            pc.outToPlayControl.write(popupMessage);
            pc.outToPlayControl.flush();
        } catch (IOException ioe) {
            printToLog(
                "IOException sending appFileMessage in findNumberOfMessages" +
                ioe.getMessage());
        }
    }

    /**
     * Offset of the next header setupIndexList reads; it persists between calls, so a grown file
     * is indexed from where the last scan stopped.
     */
    int seekPosition = 0;
    /**
     * Starts at -1, so an audio record at index 0 counts as a span of 1.
     */
    int previousAudioDataPosition = -1;
    long currentTimeStamp = 0;
    /**
     * A value of 0 means no timestamp has been seen yet, so the first record adds no time.
     */
    long previousTimeStamp = 0;
    String appDownloadFilename = "";
    /**
     * Running play time of the records indexed so far, in milliseconds; each new node stores it.
     */
    int elapsedTimeInMs = 0;
    /**
     * Records indexed so far; the audio spans are measured in this count.
     */
    int messageIndex = 0;
    FileOutputStream copyFile = null;
    int playCounter = 0;
    boolean foundZero = false;

    // populate index for location offset, callnumber, and elapsed time
    // also remember the number of messages between audio data messages
    // so that a buffer-full of messages to be played can be read in by the
    // play thread at once
    boolean setupIndexList() {
        // Starting at seekPosition, each record gets a MessageData node with its offset and the
        // elapsed time so far. It tracks the widest run of records between audio records (type
        // 0,0) as audioDataSpan, and stops at the first type 0,125 record. Returns false when
        // there are no messages, no audio records or an I/O error.
        if (numberOfMessages == 0)
            return false;

        byte[] timeStamp = new byte[4];
        byte[] lengthBuffer = new byte[2];
        byte[] type = new byte[2];
        byte[] subtype = new byte[1];

        byte[] base = new byte[12];
        byte[] more = new byte[24];

        try {
            playbackFile.seek(seekPosition);

            while (!done) {
                if ((playbackFile.read(timeStamp)) == -1) break;   // end of file
                if ((playbackFile.read(lengthBuffer)) == -1) {
                    // if we hit end of file,
                    // set audioDataSpan if we're beyond the previous one
                    if (messageIndex - previousAudioDataPosition > audioDataSpan)
                        audioDataSpan = messageIndex -
                            previousAudioDataPosition;
                    break;      // end of file
                }
                int recordLength = bytesToShort(lengthBuffer[0], lengthBuffer[1]);

                if ((playbackFile.read(type)) == -1) break;        // end of file

                // set audioDataSpan if we're beyond the previous one
                if (type[0] == 0 && type[1] == 0) {
                    // Audio records at indices 2 and 7 give spans of 3 (from -1) and 5, so
                    // audioDataSpan becomes 5.
                    if (messageIndex - previousAudioDataPosition > audioDataSpan)
                        audioDataSpan = messageIndex -
                            previousAudioDataPosition;
                    previousAudioDataPosition = messageIndex;
                }

                // stop indexing when reached first zip file download message
                // and copy all download messages into the appDataZipfile
                if (type[0] == 0 && type[1] == 125)
                {
                    // The zip name comes from bytes 7 to 25 of the frame kept from an earlier
                    // 0,126 record with frame code 84.
                    if (appDownloadFileBytes != null) {
                        if (messageIndex - previousAudioDataPosition > audioDataSpan)
                            audioDataSpan = messageIndex -
                                previousAudioDataPosition;
                        appDownloadFilename = new String(appDownloadFileBytes, 7, 19);

                        File appDataZipFile = new File(appDataDirectory + slash + appDownloadFilename);

                        if (appDataZipFile.exists()) {
                            printToLog(
                                "MISTC PLAY replacing existing appDataZipfile " +
                                appDownloadFilename);
                              popup("MISTC PLAY replacing existing appDataZipfile " + appDownloadFilename);
                            if (appDataZipFile.isDirectory()) {
                                printToLog(
                                    "MISTC PLAY found existing appDataZipfile " +
                                    appDataZipFile.getName() +
                                    " is directory - cannot overwrite");
                                popup("MISTC PLAY found existing appDataZipfile\n" +
                                    appDataZipFile.getName() +
                                    " is directory - cannot overwrite");
                                // A directory of that name, or a failed delete, stops indexing
                                // without writing anything.
                                break;
                            }
                            if (!appDataZipFile.delete()) {
                                printToLog(
                                    "MISTC PLAY could not delete appDataZipfile " +
                                    appDataZipFile.getName());
                                popup("MISTC PLAY could not delete appDataZipfile " +
                                    appDataZipFile.getName());
                                break;
                            }
                        }

                        // open new zipfile for writing
                        FileOutputStream ffo = new FileOutputStream(appDataZipFile);

                        // scan file through, copying zipfile into local directory
                        byte[] pl = new byte[MAX_MESSAGE_LENGTH];

                        // reset to start of this message
                        playbackFile.seek(seekPosition);

                        // loop until end of file
                        while (true) {
                            // From this record to end of file, each record's body is read, and the
                            // bodies of type 0,125 records are appended to the zip in file order;
                            // this loop does not check done.
                            if ((playbackFile.read(timeStamp)) == -1) break;   // end of file
                            if ((playbackFile.read(lengthBuffer)) == -1) break;   // end of file
                            recordLength = bytesToShort(lengthBuffer[0], lengthBuffer[1]);
                            if ((playbackFile.read(type)) == -1) break;        // end of file
                            if ((playbackFile.read(subtype)) == -1) break;        // end of file
                            if ((playbackFile.read(pl, 0, recordLength)) == -1) break;      // end of file

                            // write zipfile buffer if appropriate
                            if (type[0] == 0 && type[1] == 125) {
                                ffo.write(pl, 0, recordLength);
                            }
                        }
                        ffo.close();

                        // If the frame cannot be sent, appDownloadFileBytes is dropped; indexing
                        // ends either way at the break below.
                        if (sendAppDataMessage() == false)
                            appDownloadFileBytes = null;
                    }
                    else {
                        printToLog(
                            "MISTC PLAY internal error in recordings file: download code  without appDownloadFileBytes");
                    }
                    break;
                }

                // The one-byte subtype completes the 9-byte header.
                if ((playbackFile.read(subtype)) == -1) break;        // end of file

                // accumulate elapsed time from timestamp differences
                if (type[1] != 126) {
                    // Type 126 records leave the clock alone. Other records add the positive gap
                    // from the previous timestamp unless their subtype is 1: 5000 then 5250 adds
                    // 250 ms, while 5250 then 4000 adds nothing but makes 4000 the new base.
                    currentTimeStamp = bytesToInt(timeStamp);
                    if (previousTimeStamp != 0 && subtype[0] != 1) {
                        int intelapsed = (int) (currentTimeStamp -
                                                previousTimeStamp);
                        // negative differences are ignored
                        if (intelapsed > 0)
                            elapsedTimeInMs += intelapsed;
                    }

                    previousTimeStamp = currentTimeStamp;
                }

                if (type[0] == 0 && type[1] == 126) {
                    // One more body byte gives the frame code.
                    int frameCode = playbackFile.read();

                    if (frameCode == -1) break;

                    // put app file message into appDownloadFileBytes
                    if (frameCode == 84) {
                        // Keeps the frame for sending: code 84, a 2-byte length of recordLength -
                        // 3, the two type bytes, then the rest of the body after 2 skipped bytes.
                        // recordLength 40 gives a 42-byte array, with 37 bytes read from the file
                        // into offset 5.
                        appDownloadFileBytes = new byte[recordLength + 2];
                        appDownloadFileBytes[0] = 84;
                        appDownloadFileBytes[1] =
                            shortToByte1((short) ((recordLength + 2) - 5));
                        appDownloadFileBytes[2] =
                            shortToByte2((short) ((recordLength + 2) - 5));
                        System.arraycopy(type, 0, appDownloadFileBytes, 3, 2);
                        byte[] skippedBytes = new byte[2];
                        if ((playbackFile.read(skippedBytes)) == -1) break;        // end of file
                        if (playbackFile.read(appDownloadFileBytes, 5, (recordLength + 2) - 5) == -1)
                            break;
                        appDownloadFileBytes[6] = (byte) 1;
                    }
                }

                if (type[0] == 0 && (type[1] == 123 || type[1] == 124))
                    appDataMessageCount++;

                // Type 0,1 records are read further: 12 bytes and, when bytes 10 and 11 of those
                // are 0 and 1, 24 more, whose bytes 22 and 23 set newSlideMessage on the current
                // tail of the list.
                if (type[0] == 0 && type[1] == 1)
                {
                    // read the 12-byte base header and, if flagged,
                    // the 24-byte extension holding the slide type
                    if ((playbackFile.read(base)) == -1) break;        // end of file
                    if (!(base[10] == 0 && base[11] == 1)) {
                    }
                    else if ((playbackFile.read(more)) == -1) break;        // end of file
                    else if (lastMessageInList != null) {
                        lastMessageInList.newSlideMessage =
                            (more[22] == 0 &&
                             (more[23] == 16 || more[23] == 17));
                    }
                }

                // The node is built after the counts above, so appDataMessageCount already
                // includes this record.
                new MessageData(seekPosition, elapsedTimeInMs);

                // positions file pointer for next read, and adds one to the call counter
                seekPosition += (recordLength + 9);
                // Seeking by recordLength + 9 skips whatever part of the body was not read,
                // whichever branch ran.
                playbackFile.seek(seekPosition);
                messageIndex++;
            }
            // Whole seconds, e.g. 125400 ms gives 125.
            numberOfSeconds = elapsedTimeInMs / 1000;
        } catch (IOException ie) {
            printToLog("MISTC PLAY had IOException " + ie +
                       " reading file " + thisPathFileName +
                       " or writing appDataFile " + appDownloadFilename);
            return false;
        }

        // A file without audio records is refused.
        if (audioDataSpan == 0) {
            printError("*** file " + thisPathFileName +
                       " contains no audio data - cannot play it");
            return false;
        }
        else
            return true;
    }

    /**
     * Returns true when there is nothing to send or the send succeeded.
     */
    boolean sendAppDataMessage() {
        if (appDownloadFileBytes == null)
            return true;

        return !sendToTLMC(appDownloadFileBytes);
    }

    /**
     * Synchronized on the player. Records when play stops or resumes and stores the new status;
     * for terminatePlayer it also tells the control connection, closes NEWSocket's sockets, waits
     * one second, closes the control and data streams and sockets, and removes the host-table
     * entry. The sleep holds this object's lock, so the synchronized getters wait behind it.
     */
    synchronized void setPlayerStatus(int stat) {
        // Only a change out of or into runningPlayer moves a stamp, so setting the same status
        // again leaves them as they are.
        if (stat != runningPlayer && playbackStatus == runningPlayer) {
            startedLatestPauseThisUser = System.currentTimeMillis();
        }
        // a resume starts a new stretch of play time
        if (stat == runningPlayer && playbackStatus != runningPlayer) {
            startedLatestPlayThisUser = System.currentTimeMillis();
        }
        playbackStatus = stat;

        if (stat != terminatePlayer)
            return;

        if (currentControls[thisPlayerIndex] != null) {
            currentControls[thisPlayerIndex].sendShuttingDownStatus();
        }

        try {
            NEWSocket.closeDataSocket();
            NEWSocket.closeControlSocket();
        } catch (IOException ioe) {
            printToLog("MISTC PLAY IOException closing NewSockets:" +
                       ioe.getCause());
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            // An interrupt during the wait returns before the streams and sockets below are
            // closed.
            return;
        }

        if (currentControls[thisPlayerIndex] != null) {
            try {
                currentControls[thisPlayerIndex].inFromPlayControl.close();
            } catch (Exception e) {}

            try {
                currentControls[thisPlayerIndex].outToPlayControl.close();
            } catch (Exception e) {}

            try {
                if (currentControls[thisPlayerIndex].
                    directControlWorkingSocket != null)
                    currentControls[thisPlayerIndex].
                        directControlWorkingSocket.close();
                // With the reference set to null, showPopupMessage finds no control socket and
                // sends nothing.
                currentControls[thisPlayerIndex].directControlWorkingSocket =
                    null;
            } catch (IOException ioe) {}
        }

        try {
            if (in != null)
                in.close();
        } catch (IOException ioe) {}

        try {
            if (out != null)
                out.close();
        } catch (IOException ioe) {}

        try {
            if (indirectDataWorkingSocket != null) {
                indirectDataWorkingSocket.close();
            }
        } catch (Exception e) {}

        deleteFromHostTable(thisPlayerIndex);
    }

    public int getPlayerStatus() {
        return playbackStatus;
    }

    /**
     * Prints the play time in whole seconds (95600 ms prints 95), resets the total, stops the
     * player and posts the milliseconds with action "4".
     */
    public void elapsedPlayTimeMessage() {
        // a pause, a seek or the end of the recording has counted the stretch before it
        if (playbackStatus == runningPlayer)
            elapsedPlayTimeThisUser += (System.currentTimeMillis() -
                                        startedLatestPlayThisUser);
        System.out.print("MISTC PLAY user:" + thisUsername +
                         " stopped playback file:" +
                         thisPathFileName + " elapsed time:" +
                         (elapsedPlayTimeThisUser / 1000) + " seconds");
        if (serverMode)
            System.out.print(" host:" + thisDataIPAddress);
        System.out.print("\n");
        long elapsedTimeToPost = elapsedPlayTimeThisUser;
        // Reset before posting, so a failed insert does not carry the time over into the next
        // stop.
        elapsedPlayTimeThisUser = 0;

        setPlayerStatus(stoppedPlayer);

        addToDatabase("4", elapsedTimeToPost);
    }

    /**
     * Inserts one sessionlog row and returns true when it was written. Returns false without
     * touching the database when noDatabase is set or outside server mode, and false after logging
     * on a connection or insert error; a failed insert also terminates the player.
     */
    boolean addToDatabase(String action, long timeToPost) {
        if (noDatabase)
            return false;

        String tableName = null;
        Connection conn = null;
        PreparedStatement pStmt;
        if (serverMode == false) return false;
        try {

            // key file holds "user/password"
            BufferedReader ddd = new BufferedReader(new FileReader(
                "MISTCPLAY.dbkey"));
            // The first line is split at the first '/', so a/b/c gives user a and password b/c.
            String keyLine = ddd.readLine();
            ddd.close();
            int xx = keyLine.indexOf("/");
            String dbDatabasePassword = keyLine.substring(xx + 1);
            String dbDatabaseUser = keyLine.substring(0, xx);

            // Connects to the database named by authDirectory on the local host.
            String url = "jdbc:mysql://localhost/" + authDirectory +
                "?user=" + dbDatabaseUser;

            Class.forName("com.mysql.jdbc.Driver");
            conn = DriverManager.getConnection(url, dbDatabaseUser,
                                               dbDatabasePassword);
            printToLog("MISTC PLAY connected to MySQL database " +
                       authDirectory);

        } catch (ClassNotFoundException e) {
            printToLog(
                "MISTC PLAY unable to load MySQL driver due to class not found - action not logged");
            return false;
        } catch (SQLException e) {
            printToLog(
                "MISTC PLAY unable to open MySQL database due to SQL exception - action not logged");
            return false;
        } catch (IOException ie) {
            printToLog(
                "MISTC PLAY unable to open MySQL database due to IO exception - action not logged");
            return false;
        }

        String semesterToPost = thisSemester;

        if (thisSemester == null)
            semesterToPost = "   ";

        String statement =
            "insert into sessionlog values(?,?,?,?,?,?,?,?,?,?,?,?)";

        // execute statistics command
        try {
            pStmt = conn.prepareStatement(statement);
            // Twelve columns in order: user, time, host, semester, course, file path,
            // milliseconds, three fixed filler values, session count and action code.
            pStmt.setString(1, thisUsername.trim());
            pStmt.setString(2, String.valueOf(dateTime()));
            pStmt.setString(3, String.valueOf(thisDataIPAddress));
            pStmt.setString(4, semesterToPost);
            pStmt.setString(5, thisCourseID.trim());
            pStmt.setString(6, String.valueOf(thisPathFileName));
            pStmt.setLong(7, timeToPost);
            pStmt.setString(8, " ");
            pStmt.setString(9, "   ");
            pStmt.setInt(10, 0);
            pStmt.setLong(11, numberOfConnectedSessions);
            pStmt.setString(12, action);
            pStmt.executeUpdate();
            pStmt.close();
        }
        catch (SQLException sqe) {
            printToLog(
                "MISTC PLAY had MySQL exception while posting statistics to database:" +
                sqe.getMessage());
            setPlayerStatus(terminatePlayer);
            return false;
        }

        try {
            if (conn != null)
                conn.close();
            return true;
        }
        catch (SQLException SQLe) {
            System.out.print("*** MISTC PLAY MySQL exception: " +
                             SQLe.getMessage());
            return false;
        }
    }

    // returns the next buffered message for playback
    public byte[] unbufferNextMessage() {
        // Hands out the next readahead slot for playback. Returns an empty array once playback is
        // past the last message, or when no slot arrives before done or end of file, and null when
        // interrupted while waiting. The array returned is the buffer slot itself, not a copy.
        byte[] message = new byte[0];
        synchronized (messageNumberPlaying) {
            if (messageNumberPlaying.intValue() >= numberOfMessages)
                return message;     // return 0-length byte array if done playing
        }

        // Polls every 10 ms, notifying the reader each time, until a slot is filled.
        while (nextReadahead >= readaheadCount && !done && !reachedEndfile) {
            synchronized (playbackFileReader) {
                playbackFileReader.notify();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                return null;
            }
        }

        if (nextReadahead >= readaheadCount) {
        }

        else {
            message = readaheadBuffer[nextReadahead++];

            // at end of file, check whether the file has grown;
            // if not, stop and set "nextReadahead" to -1
            if (nextReadahead >= readaheadCount && reachedEndfile) {

                // If the file has not grown, the play time is counted, the status is set to
                // stopped, and nextReadahead is set to -1 to mark the end.
                if (recheckFile() == false) {
                    elapsedPlayTimeThisUser += (System.currentTimeMillis() -
                                                startedLatestPlayThisUser);
                    setPlayerStatus(stoppedPlayer);     // set to stopped
                    nextReadahead = -1;
                    return message;
                } else {
                    // The file grew, so the end-of-file flag is cleared and reading goes on from
                    // the new records.
                    reachedEndfile = false;
                }
            }

            // buffer used up - wake reader to refill it
            if (nextReadahead >= readaheadCount)
                synchronized (playbackFileReader) {
                    playbackFileReader.notify();
                }

        }

        return message;   // length is 0 if there were no messages
    }

    //=================================================
    //== reads the message at messageNumberReading   ==
    //== directly from the file, without using the   ==
    //== readahead buffer                            ==
    //=================================================

    public byte[] readCurrentMessage() {
        // Reads message messageNumberReading straight from playbackFile and returns its 9-byte
        // header and body in one array of length + 9. Returns null past the last message or on a
        // header read error. The lookup moves the shared cursor, and the seek moves playbackFile's
        // file pointer.
        long filePosition;
        synchronized (messageNumberPlaying) {
            filePosition =
                (currentMessage.findMessageFromIndex(messageNumberReading)).
                recordPosition;
        }

        byte[] timeStamp = new byte[4];
        byte[] length = new byte[2];
        byte[] type = new byte[2];
        byte[] uuid = new byte[1];
        int recordLength = 0;
        byte[] messageBuffer = null;

        if (messageNumberReading > lastMessageInList.messageIndex)
            return null;

        try {
            playbackFile.seek(filePosition);
            if ((playbackFile.read(timeStamp)) == -1) return null;
            if ((playbackFile.read(length)) == -1) return null;
            recordLength = bytesToShort(length[0], length[1]);
            if ((playbackFile.read(type)) == -1) return null;
            if ((playbackFile.read(uuid)) == -1) return null;
        } catch (Exception er) {
            printError("*** MISTC PLAY file read error in Player.readCurrentMessage:" +
                       er);
            return null;
        }

        messageBuffer = new byte[recordLength + 9];

        // copy nine header bytes into messageBuffer
        // at positions 0-8
        System.arraycopy(timeStamp, 0, messageBuffer, 0, 4);
        System.arraycopy(length, 0, messageBuffer, 4, 2);
        System.arraycopy(type, 0, messageBuffer, 6, 2);
        messageBuffer[8] = uuid[0];

        // read remaining message bytes after header,
        // starting at buffer offset 9
        try {
            // A body read error is only logged; the array is returned with whatever was read.
            playbackFile.read(messageBuffer, 9, recordLength);
        } catch (IOException ioi) {
            printError("*** MISTC PLAY file IO exception in Player.readCurrentMessage:" +
                       ioi.getMessage());
        }
        // increment so that the next call returns the next message
        messageNumberReading++;
        return messageBuffer;
    }

    /**
     * Counts only records other than the zip types 123 and 124.
     */
    public long getDisplayMessageCount() {
        return nonAppDataMessageCount;
    }

    /**
     * One-based display number of the cursor, or 0 while stopped; sliderIndex 6 reports 7.
     */
    public synchronized int getNextDisplayMessageNumber() {
        if (playbackStatus == stoppedPlayer)
            return 0;
        return currentMessage.sliderIndex + 1;
    }

    /**
     * The cursor's elapsed seconds plus one, or 0 while stopped or past the last message; a node
     * at 61 s reports 62.
     */
    public synchronized int getElapsedTime() {
        if (playbackStatus == stoppedPlayer)
            return 0;
        if (messageNumberPlaying.intValue() >= numberOfMessages)
            return 0;
        return currentMessage.elapsedTimeInSec + 1;
    }

    public synchronized int getEndTime() {
        return numberOfSeconds;
    }

    public boolean playFileHasNoMoreMessages() {
        return messageNumberPlaying.intValue() >= numberOfMessages;
    }

    /** moves playback to the given message number */
    public synchronized void setMessageNumber(int messageNumber) {
        // Clamps the number into 0 to numberOfMessages - 1, so 80 in a 50-message file becomes 49
        // and -3 becomes 0, then updates the direct heartbeat. The second block, under the
        // reader's monitor, moves the cursor, empties the readahead buffer and wakes the reader.
        // Both blocks run while this object's lock is held.
        synchronized (messageNumberPlaying) {
            messageNumberPlaying = new Integer(messageNumber);
            if (messageNumberPlaying.intValue() >= numberOfMessages)
                messageNumberPlaying = new Integer(numberOfMessages - 1);
            if (messageNumberPlaying.intValue() < 0)
                messageNumberPlaying = new Integer(0);

            // Bytes 2-5 take the display number of the cursor as it stands before the move below.
            System.arraycopy(intToBytes(getNextDisplayMessageNumber()), 0, directHeartbeatMessage, 2, 4);

            // total elapsed time of the recording
            int totalSeconds = lastMessageInList.elapsedTimeInSec + 1;
            // Here bytes 11-12 take the recording's length in seconds, the tail node's time plus
            // one.
            directHeartbeatMessage[11] = shortToByte1(totalSeconds);
            directHeartbeatMessage[12] = shortToByte2(totalSeconds);
        }

        // clear out assumed readahead buffer if thread is running
        synchronized (playbackFileReader) {
            // messageNumberReading and the cursor lookup take the argument as given;
            // findMessageFromIndex stops at an end for an out-of-range number.
            messageNumberReading = messageNumber;
            currentPosition = (int) currentMessage.
                findMessageFromIndex(messageNumber).recordPosition;
            readaheadCount = 0;
            nextReadahead = 0;
            reachedEndfile = false;
            playbackFileReader.notify();
        }
    }

    /** moves playback to the first message whose display number is at least the given one */
    public synchronized void setDisplayMessageNumber(int displayNumber) {
        // Walks from the head to the first node whose zero-based sliderIndex is at least
        // displayNumber, or to the tail, and seeks there; 0 selects the head.
        MessageData message = headOfMessageList;
        while (message.nextMessage != null && message.sliderIndex < displayNumber)
            message = message.nextMessage;
        setMessageNumber(message.messageIndex);
    }

    public void findNextSlide() {

        // Does nothing while stopped; otherwise, under scanningLock, moves the cursor to the next
        // slide start and seeks playback there.
        if (getPlayerStatus() == stoppedPlayer)
            return;

        synchronized (scanningLock) {
            currentMessage.findNextSlideMessage();
            currentPosition = currentMessage.recordPosition;

            setMessageNumber(currentMessage.messageIndex);
        }
    }

    public void findPreviousSlide() {
        // Does nothing while stopped; otherwise, under scanningLock, moves the cursor to the
        // previous slide start and seeks playback there.
        if (getPlayerStatus() == stoppedPlayer)
            return;

        synchronized (scanningLock) {
            currentMessage.findPrevSlideMessage();
            currentPosition = currentMessage.recordPosition;

            setMessageNumber(currentMessage.messageIndex);
        }
    }
}
