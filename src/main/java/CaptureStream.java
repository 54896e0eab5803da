import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains one output stream of a child process, so the child never blocks on a full pipe, and
 * logs each line with the stream's label.
 */
public class CaptureStream extends Thread {

	BufferedReader in;
	String name;

	public CaptureStream(InputStream is, String name) {
		in = new BufferedReader(new InputStreamReader(is));
		this.name = name;
	}

	public void run() {
		String line;
		try {
			while ((line = in.readLine()) != null) {
				System.err.println(name + ">" + line);
			}
			in.close();
		} catch (IOException e) {
			System.err.println(name + ": read error " + e);
		}
	}
}
