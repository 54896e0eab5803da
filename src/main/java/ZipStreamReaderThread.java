/*
 * Reads an input stream to its end on its own thread into a caller-supplied StringBuffer. If the
 * text then ends with a newline, it prints it to standard error or the PLAY log and trims the
 * buffer.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

public class ZipStreamReaderThread extends Thread
{
	StringBuffer mOut;
	InputStreamReader mIn;
	PLAY play;
	boolean printToErr;

	public ZipStreamReaderThread(InputStream inStream, StringBuffer out,
			PLAY pl, boolean printToErr)
	{
		mOut = out;
		mIn = new InputStreamReader(inStream);
		play = pl;
		this.printToErr = printToErr;
	}

	public void run()
	{
		int ch;
		try
		{
			while ((-1) != (ch = mIn.read()))
			{
				mOut.append((char) ch);
			}

			// An empty stream (loc -1) leaves the buffer as it is.
			int loc = mOut.length() - 1;
			if (loc >= 0 && mOut.charAt(loc) == '\n')
			{
				if(printToErr)
					System.err.print(mOut.toString());
				else PLAY.printToLog(mOut.toString());
				
				// delete(0, loc) keeps only the final newline in the buffer.
				mOut.delete(0, loc);
			}
		} catch (Exception e)
		{
			// Read errors are not rethrown; the message is appended to the shared buffer.
			mOut.append("\nRead error:" + e.getMessage());
		}
	}
}
