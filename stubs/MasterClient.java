import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside master client ("TLMC") that starts the MISTC programs and talks to
 * them. The first argument picks what it stands in for:
 *
 *   mistc [control port] [MISTC args...]
 *     the UDP side MISTC talks to: listens on 127.0.0.1:control port (default 62020), acks every
 *     datagram as [0][seq][code] to the Listener port (control port + 1), prints what MISTC
 *     sends, and turns typed commands (one a line, "help" lists them) into Listener messages.
 *     With MISTC args it first starts MISTC with them, with the class path set to the folder
 *     that holds MISTC.class and its art, and ends when MISTC ends.
 */
public class MasterClient {

	public static void main(String[] args) throws Exception {
		String mode = args.length > 0 ? args[0] : "";
		if (mode.equals("mistc")) {
			mistc(args);
			return;
		}
		System.err.println("usage: MasterClient mistc [control port] [MISTC args...]");
		System.exit(1);
	}

	// ---------------------------------------------------------------- mistc: the UDP side

	static DatagramSocket mistcSocket;
	static InetAddress loopback;
	static int listenerPort;

	static void mistc(String[] args) throws Exception {
		int controlPort = args.length > 1 ? Integer.parseInt(args[1]) : 62020;
		loopback = InetAddress.getByName("127.0.0.1");
		listenerPort = controlPort + 1;
		mistcSocket = new DatagramSocket(controlPort, loopback);
		System.out.println("master client: control port " + controlPort + ", MISTC Listener port " + listenerPort);
		Thread receiver = new Thread(MasterClient::mistcReceive);
		receiver.setDaemon(true);
		receiver.start();
		if (args.length > 2) {
			List<String> command = new ArrayList<>();
			command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
			command.add("-cp");
			command.add(mistcClassFolder());
			command.add("MISTC");
			for (int i = 2; i < args.length; i++)
				command.add(args[i]);
			Process mistcProcess = new ProcessBuilder(command).inheritIO().start();
			Thread waiter = new Thread(() -> {
				try {
					System.out.println("master client: MISTC exited with " + mistcProcess.waitFor());
				} catch (InterruptedException e) {
				}
				System.exit(0);
			});
			waiter.start();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			if (line.equals("exit"))
				break;
			try {
				if (!mistcCommand(line))
					System.out.println("master client: unknown command; type help");
			} catch (RuntimeException e) {
				System.out.println("master client: bad command: " + e.getMessage());
			}
		}
		// stdin ended: keep answering while MISTC runs (the waiter ends the program)
		if (args.length > 2 && line == null)
			Thread.currentThread().join();
		System.exit(0);
	}

	/** The class path entry that holds MISTC.class, so that MISTC finds its art beside it. */
	static String mistcClassFolder() {
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (new File(entry, "MISTC.class").isFile())
				return new File(entry).getAbsolutePath();
		return new File("target/classes").getAbsolutePath();
	}

	static final String MISTC_HELP =
		"  state 15..20          audio state: 15 idle 16 capturing 17 receiving 18 sending 19 testing 20 playing\n"
		+ "  level N               level meter 0..100 (code 11)\n"
		+ "  sliders SPK MIC VOX   slider values and vox threshold box (code 14)\n"
		+ "  code N [byte...]      any other Listener code, e.g. 46 button row, 26..43 buttons, 51 NEWSF ready\n"
		+ "  alert 0|1|2 TEXT      type 2 alert: 0 OK, 1 exit, 2 OK/CANCEL (\\n in TEXT breaks the line)\n"
		+ "  newsfalert 0|1|2 TEXT type 3 (audio strip) alert\n"
		+ "  rc ARGS / pc ARGS     open Record / Play Control (codes 23 / 22 with the argument text)\n"
		+ "  fc ARGS / fcrec ARGS  FC arguments (21), then add FC (37, or 54 recorded)\n"
		+ "  quit                  quit code (1)\n"
		+ "  exit                  end this stand-in";

	static boolean mistcCommand(String line) {
		String[] w = line.split("\\s+");
		String rest = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1).trim() : "";
		switch (w[0]) {
		case "help":
			System.out.println(MISTC_HELP);
			return true;
		case "state":
			int state = Integer.parseInt(w[1]);
			if (state < 15 || state > 20)
				throw new IllegalArgumentException("state is 15..20");
			mistcSend(1, state);
			return true;
		case "level":
			mistcSend(1, 11, Integer.parseInt(w[1]));
			return true;
		case "sliders":
			mistcSend(1, 14, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
			return true;
		case "code":
			int[] b = new int[w.length];
			b[0] = 1;
			for (int i = 1; i < w.length; i++)
				b[i] = Integer.parseInt(w[i]);
			mistcSend(b);
			return true;
		case "alert":
		case "newsfalert":
			String text = rest.substring(rest.indexOf(' ') + 1).replace("\\n", "\n");
			mistcAlert(w[0].equals("alert") ? 2 : 3, Integer.parseInt(w[1]), text);
			return true;
		case "rc":
			mistcArgs(23, rest);
			return true;
		case "pc":
			mistcArgs(22, rest);
			return true;
		case "fc":
		case "fcrec":
			mistcArgs(21, rest);
			mistcSend(1, w[0].equals("fc") ? 37 : 54);
			return true;
		case "quit":
			mistcSend(1, 1);
			return true;
		default:
			return false;
		}
	}

	/** [type][mode][length][text], the text cut to 255 bytes. */
	static void mistcAlert(int type, int mode, String text) {
		byte[] t = text.getBytes();
		int n = Math.min(t.length, 255);
		byte[] p = new byte[3 + n];
		p[0] = (byte) type;
		p[1] = (byte) mode;
		p[2] = (byte) n;
		System.arraycopy(t, 0, p, 3, n);
		mistcSendBytes(p);
	}

	/** [1][code][ASCII arguments][0], as OuterFrame.parseArgs reads them. */
	static void mistcArgs(int code, String argText) {
		byte[] t = argText.getBytes();
		byte[] p = new byte[t.length + 3];
		p[0] = 1;
		p[1] = (byte) code;
		System.arraycopy(t, 0, p, 2, t.length);
		mistcSendBytes(p);
	}

	static void mistcSend(int... values) {
		byte[] p = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			p[i] = (byte) values[i];
		mistcSendBytes(p);
	}

	static void mistcSendBytes(byte[] p) {
		try {
			mistcSocket.send(new DatagramPacket(p, p.length, loopback, listenerPort));
		} catch (java.io.IOException e) {
			System.out.println("master client: send failed: " + e);
		}
	}

	// ---------------------------------------------------------------- what MISTC sends

	static void mistcReceive() {
		byte[] buffer = new byte[1024];
		int lastSeq = -1, lastCode = -1;
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				mistcSocket.receive(packet);
			} catch (java.io.IOException e) {
				return;
			}
			int n = packet.getLength();
			if (n < 2)
				continue;
			byte seq = buffer[0], code = buffer[1];
			// every datagram is acknowledged, a resent one too (its ack was lost)
			mistcSendBytes(new byte[] { 0, seq, code });
			boolean resent = seq == lastSeq && code == lastCode;
			lastSeq = seq;
			lastCode = code;
			byte[] payload = new byte[n - 2];
			System.arraycopy(buffer, 2, payload, 0, n - 2);
			System.out.println("MISTC -> " + describe(code, payload) + (resent ? " (resent)" : ""));
		}
	}

	static String describe(int code, byte[] p) {
		switch (code) {
		case 0:
			return p.length >= 2 ? "connect (0) NEWSF audio strip, receive port " + decodeShort(p, 0) : "connect (0)";
		case 1:
			return "ready for master client shutdown (1)";
		case 2:
			return "shutdown (2)";
		case 3:
			return "alert OK (3)";
		case 4:
			return "alert CANCEL (4)";
		case 6:
			return "geometry (6) " + describeGeometry(p);
		case 21:
			return "Video (21)";
		case 22:
			return "Whitebd (22)";
		case 23:
			return "Projctr (23)";
		case 24:
			return "FC (24)";
		case 25:
			return "Record (25)";
		case 26:
			return "Play (26)";
		case 27:
			int end = 0;
			while (end < p.length && p[end] != 0)
				end++;
			return "log (27) " + new String(p, 0, end);
		case 28:
			return "second screen (28)";
		case 29:
			return "GUI built (29)";
		case 32:
			return "Send (32) speaker " + p[0] + " mic " + p[1];
		case 33:
			return "Stop (33)";
		case 34:
			return "listen-only sound test OK (34)";
		case 38:
			return "full sound test OK (38)";
		case 37:
		case 44:
			return (code == 37 ? "mic" : "speaker") + " gain changed (" + code + ") speaker " + p[0] + " mic " + p[1];
		case 41:
			return "NEWSF alert OK (41)";
		case 42:
			return "NEWSF alert CANCEL (42)";
		default:
			return "code " + code + " payload " + p.length + " bytes";
		}
	}

	/** The 14 shorts of code 6, in OuterFrame.sendGuiChangeMessage's order. */
	static String describeGeometry(byte[] p) {
		if (p.length < 28)
			return "(short: " + p.length + " bytes)";
		int[] v = new int[14];
		for (int i = 0; i < 14; i++)
			v[i] = decodeShort(p, 2 * i);
		for (int i = 8; i < 14; i++) // positions may be negative: sent as 65536 + n
			if (v[i] > 32767)
				v[i] -= 65536;
		return "frame " + v[0] + "x" + v[1] + " at " + v[8] + "," + v[9]
			+ "; whiteboard " + v[2] + "x" + v[3] + " at " + v[10] + "," + v[11]
			+ "; screen " + v[4] + "x" + v[5]
			+ "; whiteboard 2 " + v[6] + "x" + v[7] + " at " + v[12] + "," + v[13];
	}

	/** High byte first; a byte value v over 127 travels as (byte)(127 - v). */
	static int decodeShort(byte[] p, int at) {
		int hi = p[at] >= 0 ? p[at] : 127 - p[at];
		int lo = p[at + 1] >= 0 ? p[at + 1] : 127 - p[at + 1];
		return 256 * hi + lo;
	}
}
