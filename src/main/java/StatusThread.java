/*
 * Sends a status acknowledgement to the recorder's peer every two seconds until recorder.done.
 * Each ack is 15 bytes: 'K', a status code, the next message number in four bytes and nine zero
 * characters. When controlMode is 0 it is sent behind the 5-byte 'S' header, and otherwise it is
 * sent alone.
 */
import java.io.BufferedOutputStream;
import java.io.IOException;

class StatusThread extends REC implements Runnable {

	BufferedOutputStream outToRC;
	byte[] ackMessage = new byte[15];
	byte[] responseMessage = new byte[20];
	byte[] responseHeader = new byte[5];
	byte checksum = 0;
	byte[] bZeros = new String("00000000000000").getBytes();
	Recorder recorder;

	StatusThread(BufferedOutputStream outToRC, Recorder recorder) {
		this.outToRC = outToRC;
		this.recorder = recorder;
	}

	public void run() {

		while (!recorder.done) {
			// The code starts at 10 each cycle. While recording, it becomes 4 when no audio
			// arrived this cycle, 5 when audio arrived but no slide message ever has, and 2 when a
			// raised audio or slide warning is being cleared.
			ackMessage[0] = 'K';
			ackMessage[1] = 10;
			System.arraycopy(intToBytes(R.getNextMessageNumber()), 0,
					ackMessage, 2, 4);
			// bZeros holds 14 characters, and only the first nine are copied into bytes 6 to 14.
			System.arraycopy(bZeros, 0, ackMessage, 6, 9);
			// now we have to see what various commands have come in during the
			// last cycle and set the acmessage code to the max value
			if (R.getRecordingFlag()) {
				if (audioMessageReceivedThisCycle) {
					audioMessageReceivedThisCycle = false;
					if (audioWarningSignIsUp) {
						ackMessage[1] = 2;
						audioWarningSignIsUp = false;
					} else {
						if (slideMessageReceivedOnce) {
							if (slideWarningSignIsUp) {
								ackMessage[1] = 2;
								slideWarningSignIsUp = false;
							}
						} else {
							ackMessage[1] = 5;
							slideWarningSignIsUp = true;
						}

					}
				} else {
					ackMessage[1] = 4;
					audioWarningSignIsUp = true;
				}
			}

			// form the response header
			responseHeader[0] = 'S'; // 83
			responseHeader[1] = 0;
			responseHeader[2] = 21;
			responseHeader[3] = 0;
			responseHeader[4] = 0;
			// concatenate with the ack message
			System.arraycopy(responseHeader, 0, responseMessage, 0, 5);
			System.arraycopy(ackMessage, 0, responseMessage, 5, 15);
			try {
				if (controlMode == 0) {
					this.outToRC.write(responseMessage);
				} else {
					this.outToRC.write(ackMessage);
				}
				this.outToRC.flush();
			} catch (IOException ioe) {
				printToLog("MISTC REC broken stream connection");
				// A failed write ends this loop and also sets the done flag that the recorder
				// shares.
				recorder.done = true;
				return;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				// An interrupt is only logged, and the loop goes on to the next cycle.
				printToLog(ie.getMessage());
			}
		}
	}

}
