import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReaderThread extends Thread {
	StringBuffer mOut;
	InputStreamReader mIn;
	FCPanels newfc;
	boolean printToErr;
	
	public StreamReaderThread(InputStream in, StringBuffer out, FCPanels newfc, boolean printToErr) {
		mOut = out;
		mIn = new InputStreamReader(in);
		this.newfc = newfc;
		this.printToErr = printToErr;
	}

	public void run() {
		try {
			int mChar;
			// read returns -1 only at end of stream, so nothing is forwarded until the source
			// closes.
			while (-1 != (mChar = mIn.read())) { // blocks till something appears
													// in mIn
				mOut.append((char) mChar);
			}
			
			//print the results in one shot so they don't get intermixed with the error returns
			int len=mOut.length()-1;
			// Output happens only if the text ends in a newline. Otherwise, or if the buffer is
			// empty, nothing is printed.
			if (len >= 0 && mOut.charAt(len)=='\n') {
				if (printToErr) {
					System.err.print(mOut.toString());
				} else {
					newfc.outerFrame.sender.sendLog(mOut.toString());
				}
				//reset the string buffer so it's clean for the next time through
				mOut.delete(0, mOut.length());
			}

		} catch (Exception e) {
			// The error text is added to the buffer but not printed by this thread.
			mOut.append("\nRead error:" + e.getMessage());
		}
	}
}
