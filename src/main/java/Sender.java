import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Sends messages as UDP datagrams to the local host on sendPort. Each datagram is [sequence
 * number, control code, payload...]. Only one message is in flight at a time: the next one is sent
 * only after postAck has matched the current one.
 */
class Sender {
	private int sendPort;
	private DatagramSocket sendSocket;
	private InetAddress sendAddress;

	public Sender(int sendPort) {
		this.sendPort = sendPort;
		alertMessage = new AlertMessage(this);
		try {
			sendSocket = new DatagramSocket();
			sendAddress = InetAddress.getByName("localhost");
		} catch (UnknownHostException uhe) {
		} catch (SocketException se) {
			System.err.println("*** can't open sendSocket");
		}
		sendQueue = null;
		// The thread is started last, so the socket, the address and alertMessage are set before
		// it can read them.
		sendThread = new SendThread();
		sendThread.start();

	}

	/**
	 * The thread is notified only when the new element is the only one in the queue. If there are
	 * more, the thread is still busy and will reach the new one without a wake-up; if the thread
	 * has already taken it, no wake-up is needed either.
	 */
	public synchronized void sendMessage(int code, byte[] message) {
		// The constructor copies the payload and links the new element onto the tail of the queue.
		SendQueue added = new SendQueue((byte) code, message);
		synchronized (sendThreadSynch) {
			if (sendQueue == added) {
				sendThreadSynch.notify();
			}
		}
	}

	// separate send routine for log text; the string is cut to 249 characters
	// and sent null-terminated
	public synchronized void sendLog(String stringIn) {
		byte[] sendBytes;
		// A string longer than 250 characters is cut to 249 plus the '\0': 300 characters become
		// 250 bytes. A string of exactly 250 characters is not cut and becomes 251. getBytes uses
		// the default charset, so multi-byte characters give more bytes than characters.
		if (stringIn.length() > 250) {
			stringIn = stringIn.substring(0, 250 - 1);
		}
		stringIn = stringIn + '\0';
		sendBytes = stringIn.getBytes();
		// The int code is narrowed to a byte in SendQueue, so a code above 127 arrives as a
		// negative byte.
		sendMessage(27 & 0x000000FF, sendBytes);
	}

	public Thread getSenderThread() {
		return this.sendThread;
	}

	/**
	 * Bypasses the queue and the ACK wait and writes straight to the socket. It still advances the
	 * shared sequence number.
	 */
	public synchronized void sendShutdown() {
		byte[] message = { 0, 2 };
		message[0] = ++thisSN;
		DatagramPacket packet = new DatagramPacket(message, 2, sendAddress,
				sendPort);
		try {
			sendSocket.send(packet);
		} catch (IOException ioe) {
			System.err
					.println("*** sender.sendShutdown had IOException:" + ioe);
		}

	}

	/**
	 * A singly linked FIFO. Creating an element appends it, and SendThread removes elements from
	 * the head.
	 */
	class SendQueue {
		byte controlCode;
		byte[] payload;

		public SendQueue(byte code, byte[] message) {
			this.controlCode = code;
			if (message == null) {
				this.payload = null;
			} else {
				// The payload is copied so the caller may reuse its array as soon as sendMessage
				// returns.
				this.payload = new byte[message.length];
				// deep copy
				System.arraycopy(message, 0, payload, 0, message.length);
			}
			synchronized (sendQueueSynch) {
				if (sendQueue == null) {
					sendQueue = this;
				} else {
					// Walks to the tail on every append, so each append costs time in proportion
					// to the queue length.
					SendQueue last = sendQueue;
					while (last.nextQueueElement != null) {
						last = last.nextQueueElement;
					}
					last.nextQueueElement = this;
				}
			}
		}

		SendQueue nextQueueElement = null;
	}

	class SendThread extends Thread {
		private DatagramPacket outPacket;

		public void run() {

			while (true) {
				// wait to be awakened by a new request to be put on the queue; the queue is checked
				// under the lock that sendMessage notifies under, so no notify comes between the
				// check and the wait
				synchronized (sendThreadSynch) {
					if (sendQueue == null) {
						try {
							sendThreadSynch.wait();
						} catch (InterruptedException ie) {
							System.err
									.println("*** internal error:InterruptedException in sendThread)");
							return;
						}
					}
				}
				// now there is a new element on the queue
				synchronized (sendQueueSynch) {
					// Checked again under the lock because wait can return without a notify, or
					// after the element has already been taken.
					if (sendQueue == null) {
						continue;
					} else {
						if (sendQueue.payload != null) {
							// Two header bytes come before the payload. A 2-byte payload gives a
							// 4-byte datagram, and no payload gives 2 bytes.
							sendBuffer = new byte[sendQueue.payload.length + 2];
						} else {
							sendBuffer = new byte[2];
						}
						// Byte arithmetic: the sequence number runs 1 to 127, then wraps to -128.
						sendBuffer[0] = ++thisSN;
						sendBuffer[1] = sendQueue.controlCode;
						// Cleared with the new sequence number, so the next message needs its own
						// ACK: an ACK of the last one that comes later no longer matches.
						ackReceived = false;
						if (sendQueue.payload != null) {
							System.arraycopy(sendQueue.payload, 0, sendBuffer,
									2, sendQueue.payload.length);
						}
						// by this time the sendBuffer contains the entire data
						// part of the message, including header and payload
						sendQueue = sendQueue.nextQueueElement;
					}

				} // end of synchronized sendQueue

				// The send happens outside the queue lock, so sendMessage callers are not blocked
				// during network I/O.
				outPacket = new DatagramPacket(sendBuffer, sendBuffer.length,
						sendAddress, sendPort);
				try {
					sendSocket.send(outPacket);
				} catch (IOException ioe) {
					System.err
							.println("*** internal error:IOException while sending message "
									+ ioe.getMessage());
				}
				// Control code 2 ends the thread right after sending, with no ACK wait. The socket
				// is closed, so later sends fail.
				if (sendBuffer[1] == 2) {
					sendSocket.close();
					return;
				}

				// now we have sent the message; up to 50 times, wait up to a
				// second for an ACK and resend if none came, then give up with
				// an error msg
				int i;
				// In the worst case this takes 50 waits of up to 1000 ms each, so about 50
				// seconds, before giving up.
				for (i = 0; i < 50; i++) {
					try {
						sleep(1);
					} catch (InterruptedException ie) {
						System.err
								.println("*** internal error:InterruptedException in sendThread)");
						return;
					}
					// Checked before waiting because a notify from postAck that comes before wait
					// starts is lost.
					if (ackReceived == true) {
						break; // breaks out of for loop
					}
					synchronized (sendAckSynch) {
						try {
							sendAckSynch.wait(1000);
						} catch (InterruptedException ie) {
							System.err
									.println("*** internal error:InterruptedException in sendThread)");
							return;
						}
					}
					if (ackReceived == true) {
						break;
					}
					try {
						sendSocket.send(outPacket);
					} catch (IOException ioe) {
						System.err
								.println("*** internal error:IOException while resending in sendThread "
										+ ioe.getMessage());
					}
				}
				// After giving up, the thread ends. Queued and later messages are never sent.
				if (ackReceived == false) {

					alertMessage
							.showWindow(true, false, false, 0, 25, 300, 100,
									"Error message",
									"GUI failed to connect with client");
					return;

				}
			} // end of while(true) loop
		} // end of run
	} // end of sendThread class

	/**
	 * An ACK matches only if both the sequence number and the control code equal the last datagram
	 * sent. Any ACK that does not match sets ackReceived back to false.
	 */
	public boolean postAck(byte sn, byte cc) {
		// first see if we have not sent anything so discard
		if (sendBuffer == null) {
			return false;
		}
		// Compared under the queue lock, so the thread cannot move on to the next message between
		// the comparison and the setting of ackReceived.
		synchronized (sendQueueSynch) {
			if ((sn == thisSN) && (cc == sendBuffer[1])) {
				ackReceived = true;
			} else {
				ackReceived = false;
			}
		}
		if (ackReceived == false) {
			return false;
		} else {
			// notify must be called while holding the monitor.
			synchronized (sendAckSynch) { // notify after post is complete
				sendAckSynch.notify();
			}
			return ackReceived;
		}
	}

	public void setSfRunning(boolean sfRunning) {
		this.sfRunning = sfRunning;
	}

	public boolean getSfRunning() {
		return sfRunning;
	}

	public boolean ackReceived = false;
	private AlertMessage alertMessage;
	private byte thisSN = 0;
	private SendThread sendThread;
	private SendQueue sendQueue = null;
	private byte[] sendBuffer = null;
	private Object sendQueueSynch = new Object();
	private Object sendAckSynch = new Object();
	private Object sendThreadSynch = new Object();
	private boolean sfRunning = false;
	public boolean newsfInitialized = false;

}
