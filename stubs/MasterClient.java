/**
 * Stand-in for the outside master client ("TLMC"), the program that starts MISTC, REC and PLAY and
 * talks to them. The first argument picks what it stands in for:
 *
 *   mistc [control port] [MISTC args...]
 *     the UDP side MISTC talks to: listens on 127.0.0.1:control port (default 62020), acks every
 *     datagram as [0][seq][code] to the Listener port (control port + 1), prints what MISTC
 *     sends, and turns typed commands (one a line, "help" lists them) into Listener messages.
 *     With MISTC args it first starts MISTC with them, with the class path set to the folder
 *     that holds MISTC.class and its art, and ends when MISTC ends.
 *
 *   rec <host> <port> [slides folder]
 *     connects to REC's data port and streams 0x50 data frames with real, rising timestamps:
 *     an audio record (type 0/0) every 100 ms and a slide (type 0/1) every 5 s, each slide being
 *     a file of the folder (in name order, round and round) or, without a folder, bytes it makes.
 *     Typed commands, one a line, send 0x52 control frames: record | pause | stop | <code>
 *     (control code 2, 3, 0 or the number given); audio on|off, slides on|off start or stop a
 *     stream; slide sends the next slide now; quit. REC's 20-byte replies and status messages
 *     are printed decoded.
 *
 *   play <host> <port> [zip folder]
 *     connects to PLAY's data port, sends the 64-byte session variable, sends 'R' control frames
 *     typed one a line: list | open N | play | pause | stop | next | prev | seek N | quit, and
 *     prints what PLAY sends: 'Q' records (type, size, arrival time), 'S' status, 'X' file list,
 *     'J'/'I'/'T' app-data frames ('I' frames flagged for an ack get 'q'); an app-data zip that
 *     arrives in frames is saved in the zip folder when one is given.
 *
 * Shorts are sent high byte first, each byte value v over 127 as (byte)(127 - v).
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MasterClient {

	public static void main(String[] args) throws Exception {
		String mode = args.length > 0 ? args[0] : "";
		if (mode.equals("mistc")) {
			mistc(args);
			return;
		}
		if (args.length >= 3 && mode.equals("rec")) {
			rec(args[1], Integer.parseInt(args[2]), args.length > 3 ? args[3] : null);
			return;
		}
		if (args.length >= 3 && mode.equals("play")) {
			play(args[1], Integer.parseInt(args[2]), args.length > 3 ? args[3] : null);
			return;
		}
		System.err.println("usage: MasterClient mistc [control port] [MISTC args...]\n"
				+ "       MasterClient rec <host> <port> [slides folder]\n"
				+ "       MasterClient play <host> <port> [zip folder]");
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
		} catch (IOException e) {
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
			} catch (IOException e) {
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
			return p.length >= 2 ? "connect (0) NEWSF audio strip, receive port " + short2(p, 0) : "connect (0)";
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
			v[i] = short2(p, 2 * i);
		for (int i = 8; i < 14; i++) // positions may be negative: sent as 65536 + n
			if (v[i] > 32767)
				v[i] -= 65536;
		return "frame " + v[0] + "x" + v[1] + " at " + v[8] + "," + v[9]
			+ "; whiteboard " + v[2] + "x" + v[3] + " at " + v[10] + "," + v[11]
			+ "; screen " + v[4] + "x" + v[5]
			+ "; whiteboard 2 " + v[6] + "x" + v[7] + " at " + v[12] + "," + v[13];
	}

	// ---------------------------------------------------------------- rec: REC's data stream

	static OutputStream toREC;
	static volatile boolean audioOn = true, slidesOn = true, recDone = false;
	static File[] slideFiles;
	static int slideCount = 0;
	static long recStart = System.currentTimeMillis();

	static void rec(String host, int port, String slideFolder) throws Exception {
		if (slideFolder != null) {
			slideFiles = new File(slideFolder).listFiles(File::isFile);
			Arrays.sort(slideFiles);
		}
		Socket socket = null;
		for (int tries = 0; socket == null; tries++) // REC may still be starting
			try {
				socket = new Socket(host, port);
			} catch (IOException e) {
				if (tries == 30)
					throw e;
				Thread.sleep(1000);
			}
		toREC = socket.getOutputStream();
		System.out.println("connected to REC " + host + "/" + port);
		DataInputStream fromREC = new DataInputStream(socket.getInputStream());
		new Thread(() -> recReadReplies(fromREC)).start();
		new Thread(MasterClient::recStream).start();
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (!recDone && (line = commands.readLine()) != null) {
			line = line.trim();
			if (line.equals("record"))
				recControl(2);
			else if (line.equals("pause"))
				recControl(3);
			else if (line.equals("stop"))
				recControl(0);
			else if (line.matches("\\d+"))
				recControl(Integer.parseInt(line));
			else if (line.startsWith("audio "))
				audioOn = line.endsWith("on");
			else if (line.startsWith("slides "))
				slidesOn = line.endsWith("on");
			else if (line.equals("slide"))
				recSlide();
			else if (line.equals("quit"))
				break;
			else if (line.length() > 0)
				System.out.println("commands: record pause stop <code> audio on|off slides on|off slide quit");
		}
		recDone = true;
		socket.close();
	}

	/** A frame to REC: 0x50 data or 0x52 control, the record type as the header's word. */
	static void recSend(int code, int type, byte[] body) {
		try {
			write(toREC, frame(code, type, body));
		} catch (IOException e) {
			if (!recDone)
				System.out.println("lost connection to REC: " + e.getMessage());
			recDone = true;
		}
	}

	/** 0x52 frame: a 21-byte body holding the control code at [11]. */
	static void recControl(int controlCode) {
		byte[] body = new byte[21];
		body[11] = (byte) controlCode;
		System.out.println("sending control code " + controlCode);
		recSend(0x52, 0, body);
	}

	static void recStream() {
		byte[] audio = new byte[800]; // 100 ms of 8 kHz tone
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (100 * Math.sin(i * 2 * Math.PI / 20));
		for (int tick = 0; !recDone; tick++) {
			if (audioOn)
				recSend(0x50, 0, audio);
			if (slidesOn && tick % 50 == 0)
				recSlide();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * A slide: records of a 36-byte header ([10..11] = 0,1 and, on its first record, [34..35] = 0,16)
	 * and up to 1400 bytes of the slide (PLAY plays bodies up to 1450 bytes).
	 */
	static synchronized void recSlide() {
		byte[] slide;
		String name;
		try {
			if (slideFiles != null && slideFiles.length > 0) {
				File f = slideFiles[slideCount % slideFiles.length];
				name = f.getName();
				slide = Files.readAllBytes(f.toPath());
			} else {
				name = "made slide " + (slideCount + 1);
				slide = (name + " ").repeat(200).getBytes();
			}
		} catch (IOException e) {
			System.out.println("can't read slide: " + e.getMessage());
			return;
		}
		slideCount++;
		int records = 0;
		for (int at = 0; at < slide.length || records == 0; at += 1400, records++) {
			int n = Math.min(1400, slide.length - at);
			byte[] body = new byte[36 + n];
			body[11] = 1;
			if (at == 0)
				body[35] = 16;
			System.arraycopy(slide, at, body, 36, n);
			recSend(0x50, 1, body);
		}
		System.out.println("sent slide " + slideCount + " (" + name + ", " + slide.length + " bytes, "
			+ records + " records)");
	}

	/** 'S',0,21,0,0 then 'K', code, message number 4, then nine '0' (status) or zeros (reply). */
	static void recReadReplies(DataInputStream fromREC) {
		String[] names = { "stopped", null, "recording", "paused", "no audio", "no slide", null, null, null, null,
			"no change", null, null, null, "end" };
		byte[] reply = new byte[20];
		try {
			while (true) {
				fromREC.readFully(reply);
				int code = reply[6];
				String name = code >= 0 && code < names.length && names[code] != null ? names[code] : "?";
				System.out.printf("%6.1f s  REC %s: %d %s, %d records%s%n",
					(System.currentTimeMillis() - recStart) / 1000.0, reply[11] == '0' ? "status" : "reply",
					code, name, int4(reply, 7), reply[0] == 'S' && reply[5] == 'K' ? "" : " (bad frame)");
			}
		} catch (IOException e) {
			if (!recDone)
				System.out.println("REC closed the connection");
			recDone = true;
		}
	}

	// ---------------------------------------------------------------- play: PLAY's data stream

	static void play(String host, int port, String zipFolder) throws Exception {
		Socket socket = new Socket(host, port);
		OutputStream out = socket.getOutputStream();
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		String session = Long.toString(System.currentTimeMillis());
		while (session.length() < 64)
			session = session + "0";
		out.write(session.getBytes(), 0, 64);
		out.flush();
		System.out.println("connected to PLAY " + host + ":" + port + ", session variable sent");
		Thread reader = new Thread(() -> playRead(in, out, zipFolder));
		reader.setDaemon(true);
		reader.start();
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
		String line;
		int sn = 0;
		while ((line = typed.readLine()) != null && reader.isAlive()) {
			String[] w = line.trim().split("\\s+");
			byte[] body = playCommand(w);
			if (w[0].equals("quit"))
				break;
			if (body == null) {
				System.out.println("commands: list | open N | play | pause | stop | next | prev | seek N | quit");
				continue;
			}
			write(out, frame('R', sn++, body));
		}
		socket.close();
		reader.join(2000);
	}

	/** The 15-byte control body: 'O' N for a file, else 'L' 0 0 code arg4, ASCII '0' filler. */
	static byte[] playCommand(String[] w) {
		byte[] body = "000000000000000".getBytes();
		int code;
		long arg = 0;
		try {
			switch (w[0]) {
			case "open":
				body[0] = 'O';
				body[1] = (byte) Integer.parseInt(w[1]);
				return body;
			case "stop":
				code = 0;
				break;
			case "play":
				code = 1;
				break;
			case "pause":
				code = 3;
				break;
			case "next":
				code = 4;
				break;
			case "prev":
				code = 5;
				break;
			case "seek":
				code = 6;
				arg = Long.parseLong(w[1]);
				break;
			case "list":
				code = 11;
				break;
			default:
				return null;
			}
		} catch (RuntimeException e) {
			return null;
		}
		body[0] = 'L';
		body[1] = 0;
		body[2] = 0;
		body[3] = (byte) code;
		putInt4(body, 4, arg);
		return body;
	}

	static void playRead(DataInputStream in, OutputStream out, String zipFolder) {
		long start = System.currentTimeMillis(), last = start;
		int records = 0;
		FileOutputStream zip = null;
		try {
			while (true) {
				int code = in.read();
				long now = System.currentTimeMillis();
				if (code < 0)
					break;
				byte[] h = new byte[2];
				in.readFully(h);
				int len = short2(h, 0);
				// after the length: 'Q' its type 2, 'I' nothing, the others 2 bytes, then the body
				byte[] b = new byte[code == 'I' ? len : 2 + len];
				if ("QSXJIT".indexOf(code) >= 0)
					in.readFully(b);
				switch (code) {
				case 'Q':
					System.out.println("Q " + (++records) + " type " + b[0] + "/" + b[1] + " size " + len
						+ " at " + (now - start) + " ms (+" + (now - last) + ")");
					last = now;
					break;
				case 'S':
					byte[] m = new byte[len];
					System.arraycopy(b, 2, m, 0, len);
					if (m[0] == 'N') {
						System.out.println("S shutdown");
						break;
					}
					String[] state = { "stopped", "playing", "paused" };
					System.out.println("S " + (m[10] >= 0 && m[10] < 3 ? state[m[10]] : "status " + m[10])
						+ " message " + int4(m, 2) + " of " + int4(m, 6) + " time " + short2(m, 11) + "/"
						+ short2(m, 13) + " s" + (m[1] == 10 ? " (handshake)" : ""));
					break;
				case 'X':
					System.out.println("X files: " + new String(b, 2, len));
					break;
				case 'J':
					// b[0]: 0 start, 1 end, 2 PLAY unpacks it itself; b[2..20] the zip name
					String name = new String(b, 2, 19).trim();
					System.out.println("J app-data zip " + name + (b[0] == 0 ? " start" : b[0] == 1 ? " end" : " (PLAY unpacks it)"));
					if (zipFolder != null && b[0] == 0)
						zip = new FileOutputStream(new File(zipFolder, name));
					if (zip != null && b[0] == 1) {
						zip.close();
						zip = null;
						System.out.println("saved " + new File(zipFolder, name));
					}
					break;
				case 'I':
					int sn = short2(b, 0);
					System.out.println("I app-data chunk " + sn + " size " + (len - 2));
					if (zip != null)
						zip.write(b, 2, len - 2);
					if (sn >= 10000) {
						byte[] q = { 'q', 0, 0, 0, 0 };
						putShort2(q, 3, sn - 10000);
						write(out, q);
					}
					break;
				case 'T':
					System.out.println("T app file size " + len);
					break;
				default:
					System.out.println("unknown code " + code + " from PLAY");
				}
			}
		} catch (IOException e) {
			System.out.println("read error: " + e.getMessage());
		}
		System.out.println("connection closed after " + records + " records");
	}

	// ---------------------------------------------------------------- the byte encoding, for all three

	/** A byte value 0..255 as it travels: over 127 as (byte)(127 - v). */
	static byte enc(int v) {
		return (byte) (v <= 127 ? v : 127 - v);
	}

	/** The short at p[at], high byte first. */
	static int short2(byte[] p, int at) {
		return 256 * (p[at] >= 0 ? p[at] : 127 - p[at]) + (p[at + 1] >= 0 ? p[at + 1] : 127 - p[at + 1]);
	}

	static void putShort2(byte[] p, int at, int v) {
		p[at] = enc((v >> 8) & 255);
		p[at + 1] = enc(v & 255);
	}

	/** The 4-byte big-endian int at p[at], unsigned. */
	static long int4(byte[] p, int at) {
		return ((p[at] & 0xffL) << 24) | ((p[at + 1] & 0xff) << 16) | ((p[at + 2] & 0xff) << 8) | (p[at + 3] & 0xff);
	}

	/** The low 4 bytes of v, big-endian, at p[at]. */
	static void putInt4(byte[] p, int at, long v) {
		for (int i = 0; i < 4; i++)
			p[at + i] = (byte) (v >> (24 - 8 * i));
	}

	/** REC's and PLAY's frame: [code][time 4][body length 2][word 2][flag 0][body]. */
	static byte[] frame(int code, int word, byte[] body) {
		byte[] f = new byte[10 + body.length];
		f[0] = (byte) code;
		putInt4(f, 1, System.currentTimeMillis());
		putShort2(f, 5, body.length);
		putShort2(f, 7, word);
		System.arraycopy(body, 0, f, 10, body.length);
		return f;
	}

	/** A whole frame at once: the reader thread writes acks on the same stream. */
	static void write(OutputStream out, byte[] frame) throws IOException {
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}
}
