/*
 * Opens and drives the control connection to the recorder. The constructor resolves the host,
 * falling back to the local host, and retries a TCP connect once a second. It then sets
 * rcPanel.connectionEstablished. sendControlCommand waits until setMessageReader has supplied a
 * reader. It then updates local state for the command (recorder state, run-time totals, open
 * message windows) and writes a 15-byte header carrying the command number.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

//-------------------------------------- RecordClient class ----------------------------------
class RecordClient {
	RecordClient(OuterFrame outerFrame, String tlmHostname, int tlmPort, boolean logConnected, RCPanel rcPanel) {
		this.outerFrame = outerFrame;
		this.tlmHostname = tlmHostname;
		this.tlmPort = tlmPort;
		this.rcPanel = rcPanel;
		InetAddress RECAddr = null;
		try {
			RECAddr = InetAddress.getByName(this.tlmHostname);
		}
		catch (UnknownHostException uhe) {
			this.outerFrame.sender.sendLog("MISTC Record Control could not get address for REC at "+this.tlmHostname+
					" - attempting to use localHost address");
			try {
				RECAddr = InetAddress.getLocalHost();
			}
			catch (UnknownHostException e) {
				this.outerFrame.sender.sendLog("MISTC Record Control could not get localHost address - exiting");
				this.outerFrame.sendShutdown();
			}
		}
		controlSocket = null;
		// try to connect, retrying once a second
		int tries = 0;
		// Because ++tries runs before the test, at most 29 attempts are made. The loop also stops
		// once a socket exists or rcPanel.done is set.
		while (controlSocket == null && (++tries) < 30 && !this.rcPanel.done) {
			try {
				controlSocket = new Socket(RECAddr, this.tlmPort);
				inFromREC = new BufferedInputStream(controlSocket.getInputStream());
				outToREC = new BufferedOutputStream(controlSocket.getOutputStream());
			}
			catch (IOException e) {
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException ie) {
				}
			}
		}
		// tries reaches 30 only after all 29 attempts failed; a connect on attempt k leaves tries
		// at k.
		if (tries >= 30) {
			JOptionPane.showMessageDialog(null, "Failed to Connect", "New Record Control", JOptionPane.ERROR_MESSAGE);
			this.outerFrame.sender.sendLog("*** MISTC Record Control failed to connect to Recorder");
			this.outerFrame.sendShutdown();
		}
		if (logConnected)
			this.outerFrame.sender.sendLog("MISTC Record Control connected to recorder");
		this.rcPanel.connectionEstablished = true;
	}

	void setMessageReader(RCMessageReader msgReader) {
		this.msgReader = msgReader;
	}
	
	public void sendControlCommand(int whichCommand) {
		// Header layout: byte 0 is 0x4A, bytes 1 and 2 are zero, byte 3 is the command, and bytes
		// 4 to 14 are the first 11 bytes of bZeros.
		byte[] bHead = new byte[15];
		bHead[0] = 0x4A;
		try {
			// Polls every 100 ms until setMessageReader runs. An interrupt drops the command
			// without sending anything.
			while (msgReader == null)
				Thread.sleep(100);
		}
		catch(InterruptedException ie) {
			return;
		}
		switch(whichCommand) {
		case 0: // stop
			// Run-time accounting: a pause of a running recorder adds the time since the last start,
			// and a stop resets it. Example: start at 1000 ms and pause at 4000 ms adds 3000; a
			// second pause or start adds or restarts nothing.
			elapsedPrevRunsInMs = 0;
			msgReader.recorderState = 0;
			break;
		case 3: // pause
			if (msgReader.recorderState == 2)
				elapsedPrevRunsInMs += System.currentTimeMillis() - startCurrentRunInMs;
			msgReader.recorderState = 1;
			break;
		case 2: // start
			// Starting while already running keeps the first start time, so the next pause adds
			// the whole run.
			if (msgReader.recorderState != 2)
				startCurrentRunInMs = System.currentTimeMillis();
			msgReader.recorderState = 2;
			break;
		case 15:
		case 16:
			// Closes any alert window the reader holds and forgets it; the command is still sent
			// below.
			if (rcPanel.msgReader.rcAlertMessage != null)
				rcPanel.msgReader.rcAlertMessage.disposeWindow();
			rcPanel.msgReader.rcAlertMessage = null;
			break;
		case 17: // OK in the upload message window
		case 18: // CANCEL in the upload message window
			// When this client lacks the floor, its username goes to the TLM through
			// fcPanels.sendToTLM before the upload window is closed.
			if (!FCPanels.thisClientHasTheFloor)
				outerFrame.fcPanels.sendToTLM(5, 8, 
					outerFrame.fcPanels.thisUsername.getBytes(), true);
			if (rcPanel.msgReader.rcUploadMessage != null)
				rcPanel.msgReader.rcUploadMessage.disposeWindow();
			rcPanel.msgReader.rcUploadMessage = null;
			break;
		}
		bHead[1] = 0;
		bHead[2] = 0;
		bHead[3] = (byte) whichCommand;
		System.arraycopy(bZeros, 0, bHead, 4, 11);
		try {
			outToREC.write(bHead);
			// The flush is needed because the stream is buffered; without it the header could sit
			// unsent.
			outToREC.flush();
		}
		catch(IOException ioe) {
			// Write errors are reported and end the program only while the panel is not done, so
			// failures during shutdown stay silent.
			if (!rcPanel.done) {
				JOptionPane.showMessageDialog(null, "Error in Sending Message", "MISTC Record Control"+ioe, JOptionPane.ERROR_MESSAGE);
				outerFrame.sender.sendLog("*** MISTC Record Control had error sending message");
				this.outerFrame.sendShutdown();
			}
		}
	}
	OuterFrame outerFrame;
	String tlmHostname;
	int tlmPort;
	Socket controlSocket;
	public BufferedInputStream inFromREC;
	public BufferedOutputStream outToREC;
	/**
	 * These are bytes of the character '0', not zero bytes; only 11 of them are copied into each
	 * header.
	 */
	byte[] bZeros = "00000000000000".getBytes();
	/**
	 * These are the run-time totals kept by sendControlCommand. startCurrentRunInMs begins at
	 * construction time and is reset by each start from a non-running state.
	 */
	public long startCurrentRunInMs = System.currentTimeMillis(), elapsedPrevRunsInMs = 0;
	RCMessageReader msgReader = null;
	RCPanel rcPanel;
}
