import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * extends REC to create the IndirectController called by Recorder, which reads the message stream coming
 * from TLMC. Message transaction codes 'P' (data) and 'R' (control) are checked. Data messages are written
 * to the recording file; control messages are handed to processControlCommand unless a direct control
 * connection has already been made.
 */

@SuppressWarnings("SpellCheckingInspection")
class IndirectController extends REC implements Runnable {
    public byte[] recordBuffer;
    public BufferedInputStream inFromTLMC;
    public BufferedOutputStream outToTLMC;
    Recorder recorder;

    /**
     * Three argument constructor
     */
    IndirectController(BufferedInputStream tlmcIstream, BufferedOutputStream tlmcOstream, Recorder recorder) {
        inFromTLMC = tlmcIstream;
        outToTLMC = tlmcOstream;
        this.recorder = recorder;
    }

/*                                                                
   run - method required by java.lang.Runnable
   
     IndirectController continually reads a transaction code byte, skipping any bytes that are not a
     valid code.  Data messages are preceded by 0x50 (decimal 80) and a 9 byte header (timestamp,
     length, data type and one further byte), followed by the message body.  While recording, the data
     message is written to the data file, preceded by a 365 byte file header when the file is first
     opened.  Control messages are preceded by 0x52 (decimal 82) and carry a 21 byte body, whose reply
     code is passed to processControlCommand.
   
*/
    public void run() {

        // setup parameters for reading and writing of messages
        byte[] timestampBuffer = new byte[4];
        byte[] recInLenBuffer = new byte[2];
        byte[] dataTypeCode = new byte[2];
        byte[] headerFlagByte = new byte[1];
        byte[] dataMsgBuf = new byte[21];
        // reads that wait for all their bytes; the end of the stream throws EOFException
        DataInputStream fromTLMC = new DataInputStream(inFromTLMC);

        boolean statusThreadCreated = false;
        int dataMsgLen = 0;
        byte replyCode;

        // begin processing data from Sender
        while (!recorder.done) {
            // skippedCount is reset for each message, so the log reports only the bytes dropped in
            // front of the current transaction code.
            int skippedCount = 0;
            int firstByte, transactionCode;

            try {
                transactionCode = inFromTLMC.read();
                // firstByte keeps the first byte read, so the log names the byte that began the bad run,
                // not the code that ended it.
                firstByte = transactionCode;
                // Every byte other than 80 ('P'), 82 ('R') or -1 (end of stream) is dropped, so
                // the reader resynchronises on the next code.
                while(transactionCode != 80 && transactionCode !=82 && transactionCode!=-1){
                    skippedCount++;
                    transactionCode=inFromTLMC.read();
                }
                if(skippedCount>0){
                	printToLog("MISTC REC bad transaction code "+firstByte+" encountered in input stream - skipped "
                			+skippedCount+" bytes");
                }

            } catch (IOException ioe) {
                printToLog("MISTC REC lost connection to TLMC");
                // A read failure ends this thread without setting recorder.done; only end of
                // stream sets it.
                return;
            }

            // Here transactionCode can only be 80, 82 or -1, so the default branch is never taken.
            switch (transactionCode) {

                // Transaction code: -1
                // Getting -1 means we've hit the end of stream, and the source seems to have disconnected.
	            // No more data to process:
                case -1: {

                    if (printTrace) {
                        printToLog("MISTC REC data source disconnected- shutting down recorder");
                    }

                    // signal other threads to quit.
                    recorder.done = true;
                    // without RC, nothing ends DirectController's wait for it
                    if (!directConnectionMade) System.exit(0);

                    break;
                }

                // Transaction code: 0x50
                // Getting the code 0x50 indicates a data message (recorded audio or a slide image).
                case 0x50: {
                    try {
                        // the 9 byte outer header, then the body; a message cut off by the end of the
                        // stream ends in the catch below, and the next read reports the end
                        fromTLMC.readFully(timestampBuffer, 0, 4);
                        // latestTimestamp is updated for every data message, including ones whose
                        // body is later skipped.
                        System.arraycopy(timestampBuffer, 0, latestTimestamp, 0, 4);
                        fromTLMC.readFully(recInLenBuffer, 0, 2);

                        // save length of incoming data message in an int
                        dataMsgLen = bytesToShort(recInLenBuffer[0], recInLenBuffer[1]);
                        fromTLMC.readFully(dataTypeCode, 0, 2);
                        fromTLMC.readFully(headerFlagByte, 0, 1);

                        // Above 1455 the body is left in the stream, and the transaction-code scan
                        // on the next pass consumes it byte by byte.
                        if (dataMsgLen > MAX_MESSAGE) {
                            printToLog("REC.IndirectController found data message (transaction code 80) with header message length "
                                    + dataMsgLen + " - did not read past header");
                            continue;
                        }

                        byte[] dataMsg = new byte[dataMsgLen];
                        fromTLMC.readFully(dataMsg, 0, dataMsgLen);

                        // The body has already been read at this point, so the stream stays
                        // aligned even when nothing is recorded.
                        if (!recordHasBeenClicked) {
                            continue;
                        }

                        // data type 0/123 or 0/124 whose body starts with 'P' is written whenever a file is open
                        if (dataTypeCode[0] == 0 && dataMsg[0] == 80 && (dataTypeCode[1] == 123 || dataTypeCode[1] == 124)) {
                            // These messages do not depend on the recording flag. Byte 8 is forced
                            // to 0, and with no file open the message is counted but not written.
                            R.currentMessageNumber++;
                            // The record is the 9 byte header followed by the body: timestamp 0-3,
                            // length 4-5, type 6-7, flag 8. A 100 byte body gives a 109 byte
                            // record.
                            recordBuffer = new byte[9 + dataMsgLen];
                            System.arraycopy(timestampBuffer, 0, recordBuffer, 0, 4);
                            System.arraycopy(recInLenBuffer, 0, recordBuffer, 4, 2);
                            System.arraycopy(dataTypeCode, 0, recordBuffer, 6, 2);
                            recordBuffer[8] = 0;
                            System.arraycopy(dataMsg, 0, recordBuffer, 9, dataMsgLen);
                            if (R.isFileOpen()) {
                                R.outFile.write(recordBuffer);
                            }
                            continue;
                        }

                        if (R.getRecordingFlag()) {
                            R.currentMessageNumber++;
                            recordBuffer = new byte[9 + dataMsgLen];
                            System.arraycopy(timestampBuffer, 0, recordBuffer, 0, 4);
                            System.arraycopy(recInLenBuffer, 0, recordBuffer, 4, 2);
                            System.arraycopy(dataTypeCode, 0, recordBuffer, 6, 2);
                            if (dataTypeCode[0] == 0 && dataTypeCode[1] == 0) {
                                audioMessageReceivedThisCycle = true;
                            }
                            // A type 0/1 body shorter than 36 bytes throws on these indexes. The
                            // catch below logs it, and the message is skipped.
                            if (dataTypeCode[0] == 0 && dataTypeCode[1] == 1 && dataMsg[10] == 0 && dataMsg[11] == 1
                                    && dataMsg[34] == 0 && (dataMsg[35] == 16 || dataMsg[35] == 17)) {
                                slideMessageReceivedOnce = true;
                            }
                            int firstMsgFlag;
                            if (R.getFirstMessage()) {
                                firstMsgFlag = 1;
                            } else {
                                firstMsgFlag = 0;
                            }
                            // The flag is 1 only while R reports a first message.
                            // clearFirstMessage resets it after this message is handled.
                            recordBuffer[8] = (byte) firstMsgFlag;
                            System.arraycopy(dataMsg, 0, recordBuffer, 9, dataMsgLen);

                            // While the file is closing, the message is counted but not written.
                            if (closingOutFile) {
                                continue;
                            }

                            if (R.isFileOpen()) {
                                R.outFile.write(recordBuffer);
                            } else {
                                // wait until a file name is known
                                while (recordFileName.equals("")) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                // If the file cannot be opened, the whole process exits.
                                if (!R.OpenFile(recordFileName)) {
                                    printError("*** MISTC REC unable to open output file");
                                    System.exit(1);
                                }

                                // write the 365 byte file header: timestamp, length 356, rest zero
                                byte[] fileHeader = new byte[365];
                                // The header's length field is 356, which is 365 minus the 9 byte
                                // header, matching the length field of data records.
                                System.arraycopy(timestampBuffer, 0, fileHeader, 0, 4);
                                fileHeader[4] = shortToByte1(356);
                                fileHeader[5] = shortToByte2(356);
                                for (int x = 6; x < 365; x++) {
                                    fileHeader[x] = 0;
                                }
                                R.outFile.write(fileHeader);
                                // Numbering restarts at 0 for the new file, so the first record
                                // written gets number 0.
                                R.currentMessageNumber = 0;
                                R.outFile.write(recordBuffer);
                            }

                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                            }
                            R.clearFirstMessage();

                            // start the thread that communicates with the Sender control thread
                            if (!statusThreadCreated && controlMode == 0) {
                                // At most one StatusThread is started per run, and only when
                                // controlMode is 0. It writes to the same outToTLMC stream as this
                                // thread.
                                new Thread(new StatusThread(outToTLMC, recorder)).start();
                                statusThreadCreated = true;
                            }
                        }

                    } catch (Exception e) {
                        // write an exception message toLog then continue with the next Sender message
                        printToLog("MISTC REC exception in IndirectController:" + e.getMessage());
                        // dataMsgLen still holds the length from the most recent data header.
                        printToLog("skipping data message of length " + dataMsgLen);
                        e.printStackTrace(System.err);
                    }
                    break;
                }

                // Transaction code: 0x52
                // Getting the code 0x52 indicates Sender is transmitting a control message.
                case 0x52: {
                    try {
                        // Control layout: 4 byte timestamp, 2 byte length, 2 byte type, one
                        // ignored byte, then a 21 byte body.
                        fromTLMC.readFully(timestampBuffer);
                        fromTLMC.readFully(recInLenBuffer);
                        int controlMsgLen = bytesToShort(recInLenBuffer[0], recInLenBuffer[1]);
                        if (controlMsgLen != 21) {
                            printToLog("MISTC REC skipping invalid control message in IndirectController; length " +
                                    "should be 21 but is "+controlMsgLen);
                            // Only the timestamp and length have been consumed at this point. The
                            // transaction-code scan discards the rest of the message.
                            continue;
                        }
                        fromTLMC.readFully(dataTypeCode);
                        inFromTLMC.read();
                        // read 21 bytes of data message.
                        fromTLMC.readFully(dataMsgBuf);

                    } catch (EOFException e) {
                        // cut off by the end of the stream, which the next read reports
                        continue;
                    } catch (IOException e) {
                        // A read failure ends this thread.
                        return;
                    }

                    // don't use sources other than the one that connects first
                    if (directConnectionMade) {
                        printToLog("MISTC REC.IndirectController ignoring control message in data path because " +
                                "direct control has connected");
                        continue;
                    }

                    // This is set only after a valid 21 byte control message arrives and no direct
                    // connection exists.
                    indirectConnectionMade = true;
                    // The reply code is byte 11 of the 21 byte body.
                    replyCode = dataMsgBuf[11];

                    // A true result from processControlCommand ends this thread.
                    if (processControlCommand(replyCode, outToTLMC)) return;

                    break;
                } // end case 82
                default:
                    break;
            } // end switch on data source (receive first byte only)
        } // end receiveMsgLoop
    } // end run()
} //end IndirectController
