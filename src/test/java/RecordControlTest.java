/*
 * Runs MISTC's Record Control panel end to end. FCServer and REC are started as child JVMs, while
 * MISTC runs inside this JVM so the test can reach its panel fields directly. The test acts as the
 * master client in two ways: a UDP peer that acks MISTC's datagrams, and the TCP feed that
 * supplies REC's data. The @BeforeAll method sets up the static fields in order: users file,
 * FCServer, REC, feed, UDP peer, MISTC, then the listener messages that bring up the RC panel.
 * Tests are ordered because later jobs reuse the recording that job1 leaves in recs. Tests 8 and 9
 * bypass REC by feeding bytes into a bare RCPanel's reader and reading back the commands it
 * writes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.*;

import org.junit.jupiter.api.*;

/**
 * Record Control as MISTC joins it (Xvfb), driving REC (its own process) over TCP; the test is
 * the master client (UDP peer and REC's data feed) and runs FCServer for the uploads.
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecordControlTest {
	/**
	 * Fixed loopback ports. Datagrams from a peer socket go to that socket's port + 1, so the
	 * ports just above CONTROL and CONTROL2 are used too.
	 */
	static final int CONTROL = 44400, REC_PORT = 44410, SERVER = 44430, CONTROL2 = 44440, REC2 = 44450;
	static File dir, recs, server;
	static DatagramSocket master;
	static InetAddress lo;
	static Feed feed;
	static Process rec, fcServer;
	static RCPanel rc;

	/** The master client's data side: audio every 100 ms, a slide every 2 s. */
	static class Feed extends Thread {
		/**
		 * Volatile because job2 switches it from the test thread while run reads it on the feed
		 * thread.
		 */
		volatile boolean audio = true;
		OutputStream out;
		Feed(int port) throws Exception {
			// Retries every 200 ms until REC accepts the connection. A failure with i above 50
			// rethrows, so the 52nd failed attempt, after about 10 s, ends the constructor.
			for (int i = 0; out == null; i++, Thread.sleep(200))
				try { out = new Socket(lo, port).getOutputStream(); } catch (IOException e) { if (i > 50) throw e; }
			setDaemon(true);
			start();
		}
		void send(int type, byte[] body) throws IOException {
			// Each record is preceded by the byte 0x50. Its time is the current milliseconds
			// masked to the low 24 bits.
			out.write(0x50);
			out.write(RecTest.record(System.currentTimeMillis() & 0xffffffL, type, 0, body));
		}
		public void run() {
			byte[] slide = new byte[136];
			slide[11] = 1; // a slide's first record
			slide[35] = 16;
			try {
				// t counts 100 ms ticks, so t % 20 == 0 sends a slide at t = 0, 20, 40 and so on,
				// once every 2 s. Slides keep coming while audio is off. Any exception, for
				// example from REC going away, silently ends the thread.
				for (int t = 0;; t++, Thread.sleep(100)) {
					if (audio) send(0, new byte[800]);
					if (t % 20 == 0) send(1, slide);
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * Uses this JVM's java binary and classpath. Output goes to a file named from the first two
	 * arguments, e.g. "REC0.out" or "FCServer44430.out", so at least two arguments are required.
	 */
	static ProcessBuilder java(String... args) {
		ProcessBuilder b = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"));
		b.command().addAll(java.util.Arrays.asList(args));
		return b.redirectErrorStream(true).redirectOutput(new File(dir, args[0] + args[1] + ".out"));
	}

	static Process rec(int port, File folder) throws Exception {
		// REC logs to <port>.log in dir; job7 reads that file through read(String).
		return java("REC", "0", "" + port, folder.getPath(), "1", "C6", "", new File(dir, port + ".log").getPath(), "100", "65536").start();
	}

	/**
	 * The message is two header bytes, 1 and the code, followed by args in the platform charset.
	 * Callers end args with \0 where a terminator is needed.
	 */
	static void listener(DatagramSocket s, int code, String args) throws Exception {
		byte[] m = (".." + args).getBytes();
		m[0] = 1;
		m[1] = (byte) code;
		s.send(new DatagramPacket(m, m.length, lo, s.getLocalPort() + 1));
	}

	/** Acks every datagram as the master client does; keeps log texts (27). */
	static DatagramSocket peer(int port, StringBuffer log) throws Exception {
		// The reply {0, b[0], b[1]} echoes the first two bytes of each datagram to port + 1. The
		// log is a StringBuffer because the daemon appends to it while the test thread reads it.
		DatagramSocket s = new DatagramSocket(port, lo);
		daemon(() -> {
			byte[] b = new byte[1024];
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				s.receive(p);
				s.send(new DatagramPacket(new byte[] {0, b[0], b[1]}, 3, lo, port + 1));
				log.append(b[1] == 27 ? new String(b, 2, p.getLength() - 2) : "<" + b[1] + ">").append('\n');
			}
		});
		return s;
	}

	static void fcAndRc(DatagramSocket s, String user, int recPort) throws Exception {
		// The sleeps give MISTC time to act on each message before the next arrives. User,
		// password "pw" and course C6 match the users file written in start.
		listener(s, 21, "0 " + (s.getLocalPort() + 7) + " 127.0.0.1 " + SERVER + " 0 0 C6 " + user + " pw 0 0\0");
		Thread.sleep(500);
		listener(s, 37, "");
		Thread.sleep(3000);
		listener(s, 23, "0 " + recPort + " 1 1\0");					// mini status, record numbers
	}

	@BeforeAll
	static void start() throws Exception {
		// Order matters: REC must be up before Feed connects, and MISTC's outer frame must exist
		// before listener messages are sent.
		lo = InetAddress.getByName("127.0.0.1");
		dir = Files.createTempDirectory("rc").toFile();
		recs = new File(dir, "recordings");
		(server = new File(dir, "server")).mkdir();
		File users = new File(dir, "users");
		// Same line format FCServer parses: user:password:course:full name:privilege. prof2 exists
		// for job7's second MISTC, because FCServer's login turns away a user who is already
		// logged in.
		Files.write(users.toPath(), "prof:pw:C6:Pat Prof:1\nprof2:pw:C6:Pam Prof:1\n".getBytes());
		fcServer = java("FCServer", "" + SERVER, users.getPath(), server.getPath()).start(); // own stdin
		rec = rec(REC_PORT, recs);
		feed = new Feed(REC_PORT);
		master = peer(CONTROL, new StringBuffer());
		// Runs on a daemon thread so the test thread can go on driving MISTC through its static
		// outerFrame.
		daemon(() -> MISTC.main(new String[] {"5.2.1", "0", "0", "" + CONTROL, "1", "44405", "0", "0", "0", "0", "0", recs.getPath()}));
		until(() -> MISTC.outerFrame != null);
		fcAndRc(master, "prof", REC_PORT);
		until(() -> MISTC.outerFrame.rcPanel != null);
		rc = MISTC.outerFrame.rcPanel;
	}

	@AfterAll
	static void close() {
		MISTC.outerFrame.startedShutdown = true; // no upload check at exit
		rec.destroy();
		fcServer.destroy();
		for (Window w : Window.getWindows())
			w.dispose();
	}

	static void daemon(FloorControlTest.Body b) { FloorControlTest.daemon(b); }

	/**
	 * Polls every 100 ms up to 400 times, about 40 s, which covers REC's 30 s wait. It then
	 * asserts once more, so a condition that turns true on the last poll still passes.
	 */
	static void until(BooleanSupplier b) throws Exception { // REC waits 30 s for answers
		for (int i = 0; i < 400 && !b.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(b.getAsBoolean());
	}

	static void press(AbstractButton b) throws Exception { SwingUtilities.invokeAndWait(b::doClick); }

	/**
	 * Depth-first search for the first component of the given type whose text equals text. The
	 * text is read only after the type check, so type must be JLabel or a button class.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && text.equals(x instanceof JLabel ? ((JLabel) x).getText() : ((AbstractButton) x).getText()))
				return type.cast(x);
			if (x instanceof Container && find((Container) x, type, text) != null) return find((Container) x, type, text);
		}
		return null;
	}

	/** Answers an RC dialog as a click. */
	static void answer(Frame dialog, String button) throws Exception {
		until(() -> dialog.isShowing() && find(dialog, JButton.class, button) != null);
		Component c = find(dialog, JButton.class, button);
		// The click is a MOUSE_CLICKED event at (2, 2) inside the button, dispatched on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false)));
	}

	static File[] recordings() {
		// Only names matching the recording pattern in recs/C6 count; job5's notes.txt does not.
		// listFiles gives null before the folder exists, and that becomes an empty array.
		File[] f = new File(recs, "C6").listFiles((d, n) -> n.matches("C6-\\d\\d\\.\\d\\d\\.\\d\\d-\\d{4}\\.nwr"));
		return f == null ? new File[0] : f;
	}

	static String status() { return rc.statusFrame.holdText; }

	/** The record number, past the empty text between setText's remove and insert (REC's reader sets it). */
	static String number() {
		String t;
		while ((t = rc.currentMessageNumber.getText()).isEmpty()) Thread.onSpinWait();
		return t;
	}

	/** Record; a recording of today is there, so REC offers to append. */
	static void recordAndAnswerAppend(String button) throws Exception {
		// Clearing the field first lets until see this press's dialog, not one left from earlier.
		rc.msgReader.rcAlertMessage = null;
		press(rc.recButton);
		until(() -> rc.msgReader.rcAlertMessage != null);
		if (button != null) answer(rc.msgReader.rcAlertMessage, button);
	}

	static void stopAndAnswerUpload(String button) throws Exception {
		rc.msgReader.rcUploadMessage = null;
		// Both are reset so the waits below see this stop's dialog and this upload's completion.
		rc.uploadCompleted = false;
		press(rc.stopButton);
		until(() -> rc.msgReader.rcUploadMessage != null);
		answer(rc.msgReader.rcUploadMessage, button);
		until(() -> rc.uploadCompleted); // REC's upload status 0
	}

	@Test @Order(1)
	void job1RecordPauseStopWriteTheFileAndTheCounterRunsAndHolds() throws Exception {
		press(rc.recButton);
		// A length over 2000 bytes shows REC has written fed data, not just created the file.
		until(() -> recordings().length == 1 && recordings()[0].length() > 2000);
		until(() -> !number().equals("0"));
		Component field = rc.currentMessageNumber;						// the record number shows inside its row
		// The field's bottom edge must lie within its parent row.
		assertTrue(field.getY() + field.getHeight() <= field.getParent().getHeight());
		press(rc.pauseButton);
		until(() -> status().equals("THE RECORDER IS PAUSED"));
		press(rc.pauseButton); // a second Pause holds as well
		String held = number();
		// 4.5 s spans 45 audio ticks and two slides, so an unchanged number shows the counter
		// holds while paused.
		Thread.sleep(4500);
		assertEquals(held, number());
		press(rc.recButton);
		until(() -> !number().equals(held));
		// CANCEL declines the upload, which is why the server folder is still empty at the end.
		stopAndAnswerUpload("CANCEL");
		until(() -> status().equals("THE RECORDER IS STOPPED"));
		long closed = recordings()[0].length();
		// The length staying the same for 1 s after stop shows REC is no longer writing the file.
		Thread.sleep(1000);
		assertEquals(closed, recordings()[0].length());
		assertEquals(0, server.list().length);
	}

	@Test @Order(2)
	void job2StatusFrameShowsWhatRecReportsAndFollowsMoves() throws Exception {
		feed.audio = false;
		recordAndAnswerAppend("OK");
		until(() -> status().equals("THE RECORDER IS NOT RECEIVING AUDIO"));
		until(() -> rc.statusFrame.isShowing() && rc.statusFrame.miniStatusFrame.isShowing());
		until(() -> status().equals(rc.statusFrame.miniStatusFrame.statusMessage.getText()));	// past setText's empty moment
		// Only the resulting frame location, (300, 290), is checked for this message.
		listener(master, 50, "300 200 400 100\0");
		until(() -> rc.statusFrame.getLocation().equals(new Point(300, 290)));
		feed.audio = true;											// after the move: a status change may put the frame back at REC's place
		SwingUtilities.invokeAndWait(() -> rc.statusFrame.setLocation(600, 650)); // the user's move
		Thread.sleep(500);
		// Neither this message nor the status change on stop may move the frame away from where
		// the user put it, as the final assertion checks.
		listener(master, 50, "100 100 100 100\0");
		stopAndAnswerUpload("CANCEL");
		until(() -> status().equals("THE RECORDER IS STOPPED"));
		Thread.sleep(1500);
		assertEquals(new Point(600, 650), rc.statusFrame.getLocation());
	}

	@Test @Order(3)
	void job3AppendOkAppendsAndUnansweredOfferTimesOut() throws Exception {
		// The single recording job1 made; job2 appended to it.
		File file = recordings()[0];
		long before = file.length();
		recordAndAnswerAppend("OK");
		until(() -> file.length() > before + 5000);
		assertEquals(1, recordings().length);
		stopAndAnswerUpload("CANCEL");
		// null leaves the append offer unanswered, so REC times out after 30 s and replaces the
		// alert with a new one.
		recordAndAnswerAppend(null);
		RCAlertMessage question = rc.msgReader.rcAlertMessage;
		until(() -> rc.msgReader.rcAlertMessage != question); // 30 s
		until(() -> find(rc.msgReader.rcAlertMessage, JLabel.class, "offer to append timed out; making new file") != null);
		until(() -> !rc.statusFrame.holdVisibility); // the reader goes on: recording again
		answer(rc.msgReader.rcAlertMessage, "OK");
		stopAndAnswerUpload("CANCEL");
	}

	@Test @Order(4)
	void job4UploadAfterStopStoresTheRecordingOnTheServer() throws Exception {
		recordAndAnswerAppend("OK");
		Thread.sleep(2000);
		stopAndAnswerUpload("OK");
		// File's natural order compares path names, and all candidates sit in the same folder.
		sameOnServer(java.util.Collections.max(java.util.Arrays.asList(recordings()))); // the one appended to
	}

	static void sameOnServer(File local) throws Exception {
		File stored = new File(server, local.getName());
		// Waits until the lengths match, then compares the bytes.
		until(() -> stored.length() == local.length());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(stored.toPath()));
	}

	void chooseInUploadDialog(File f) throws Exception {
		// invokeLater, not invokeAndWait, because the FileDialog is modal and showing it blocks
		// the call that opens it.
		SwingUtilities.invokeLater(rc.uploadButton::doClick);
		until(() -> showing(FileDialog.class) != null);
		FileDialog d = (FileDialog) showing(FileDialog.class);
		Thread.sleep(1000);	// the native dialog comes up on a thread of its own: hidden before that, it may give no file
		d.setDirectory(f.getParent());
		d.setFile(f.getName());
		// Hiding the dialog ends its modal show, with the directory and file set above as the
		// choice.
		d.setVisible(false);
	}

	static Window showing(Class<?> type) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && type.isInstance(w)) return w;
		return null;
	}

	@Test @Order(5)
	void job5UploadButtonSendsTheChosenRecordingAndRefusesOtherFiles() throws Exception {
		assertTrue(rc.uploadButton.isVisible());
		File notes = new File(recs, "C6/notes.txt");
		Files.write(notes.toPath(), "x".getBytes());
		chooseInUploadDialog(notes);
		// A file not ending in .nwr is refused with this system message and is not uploaded.
		until(() -> MISTC.outerFrame.fcPanels.systemMessages.getText().equals("invalid filename; must end .nwr"));
		File first = recordings()[0];
		// Removing any copy left by job4 ensures sameOnServer waits for this upload, not an old
		// file.
		new File(server, first.getName()).delete();
		uploadChosen(first);
		File other = new File(recs, "C6/K\u00f6/\u00f6-" + first.getName());	// a path of more bytes than characters
		other.getParentFile().mkdir();
		Files.copy(first.toPath(), other.toPath());
		uploadChosen(other);
	}

	void uploadChosen(File f) throws Exception {
		rc.msgReader.rcUploadMessage = null;
		rc.uploadCompleted = false;
		chooseInUploadDialog(f);
		until(() -> rc.msgReader.rcUploadMessage != null);
		answer(rc.msgReader.rcUploadMessage, "OK");
		until(() -> rc.uploadCompleted);
		sameOnServer(f);
	}

	@Test @Order(6)
	void job6AboutOpensTheRecordControlBox() throws Exception {
		// invokeLater because the About box is modal.
		SwingUtilities.invokeLater(find(rc, JButton.class, "About")::doClick); // a modal box
		Window[] about = new Window[1];
		// The one-element array lets the lambda hand the found window back to the test.
		until(() -> (about[0] = showing(Dialog.class)) != null && ((Dialog) about[0]).getTitle().equals("Record Control Dialog"));
		about[0].dispose();
	}

	@Test @Order(7)
	void job7QuitWhileRecordingStopsAndUploadsBeforeMistcEnds() throws Exception {
		// Button positions are taken from this MISTC before its windows are hidden. The child
		// MISTC, laid out the same, is then clicked at those screen points by Robot.
		Point record = rc.recButton.getLocationOnScreen();
		Point quit = find(MISTC.outerFrame, JButton.class, "Quit All").getLocationOnScreen();
		for (Window w : Window.getWindows())
			w.setVisible(false);
		File recs2 = new File(dir, "recordings2");
		Process rec2 = rec(REC2, recs2);
		new Feed(REC2);
		StringBuffer log = new StringBuffer();
		DatagramSocket peer = peer(CONTROL2, log);
		Process mistc = java("MISTC", "5.2.1", "0", "0", "" + CONTROL2, "1", "44445", "0", "0", "1", "0", "0", recs.getPath()).start();
		try {
			Thread.sleep(2000);
			fcAndRc(peer, "prof2", REC2);
			// The peer logs the child's code-27 texts; this waits for the recorder connection.
			until(() -> log.indexOf("connected to recorder") >= 0);
			Thread.sleep(1500);
			click(record);
			until(() -> read(REC2 + ".log").contains("recording filename"));
			// Extracts the token after "recording filename" in REC2's log; that is the file the
			// child must upload.
			String name = read(REC2 + ".log").replaceAll("(?s).*recording filename (\\S+).*", "$1");
			Thread.sleep(3000);
			click(quit);
			// 60 s leaves room for the unanswered 20 s offer and the upload before the child
			// exits.
			assertTrue(mistc.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)); // unanswered offer: 20 s
			// The child sent the peer a datagram with code 2 before exiting.
			assertTrue(log.indexOf("<2>") >= 0);
			sameOnServer(new File(recs2, "C6/" + name));
		} finally {
			mistc.destroy();
			rec2.destroy();
		}
	}

	/** Clicks the child MISTC's button where this MISTC has it. */
	static void click(Point p) throws Exception {
		Robot robot = new Robot();
		// The offset of (10, 8) lands the click inside the button rather than on its corner.
		robot.mouseMove(p.x + 10, p.y + 8);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/** An RC panel without REC: its client talks to the test, its reader reads the test's bytes. */
	static RCPanel bare() throws Exception {
		// The status frame and number field are supplied here because no REC sets them up.
		RCPanel p = new RCPanel(MISTC.outerFrame, new String[0], false);
		p.statusFrame = new StatusFrame("", true, p);
		p.currentMessageNumber = new JTextField();
		// RecordClient connects from a daemon thread while this thread accepts on port 44460. The
		// listening socket closes after the single accept; the accepted stream stays in toRec.
		try (ServerSocket s = new ServerSocket(44460, 1, lo)) {
			daemon(() -> p.recordClient = new RecordClient(MISTC.outerFrame, "127.0.0.1", 44460, false, p));
			toRec = s.accept().getInputStream();
		}
		until(() -> p.recordClient != null);
		return p;
	}

	static InputStream toRec;

	/**
	 * Runs the reader on the test thread over a fixed byte list. The stream gives at most 4 bytes
	 * per read and reports 0 available, so a 15-byte K message arrives as 4, 4, 4 and 3 bytes. The
	 * test continues once run returns.
	 */
	static void read(RCPanel p, int... b) {
		byte[] m = new byte[b.length];
		for (int i = 0; i < m.length; i++) m[i] = (byte) b[i];
		InputStream inParts = new ByteArrayInputStream(m) {	// as the network may: a few bytes at a time
			public synchronized int read(byte[] to, int at, int n) { return super.read(to, at, Math.min(n, 4)); }
			public synchronized int available() { return 0; }
		};
		p.msgReader = new RCMessageReader(MISTC.outerFrame, new BufferedInputStream(inParts), p.currentMessageNumber, p.statusFrame, p);
		p.recordClient.setMessageReader(p.msgReader);
		p.msgReader.run();
	}

	/**
	 * Each command is 15 bytes starting with 'J'; byte 3 is returned as the command code.
	 */
	static int command() throws IOException {
		byte[] c = new byte[15];
		new DataInputStream(toRec).readFully(c);
		assertEquals('J', c[0]);
		return c[3];
	}

	/**
	 * Bytes 4 and 5 are 1 and 144, which gives 1 × 256 + 144 = 400, the number the rule test
	 * expects.
	 */
	static void k(RCPanel p, int code) { read(p, 'K', code, 0, 0, 1, 144, 0, 0, 0, 0, 0, 0, 0, 0, 0); } // record 400

	@Test @Order(8)
	void ruleKMessagesCarryTheRecordNumberAndTheStatus() throws Exception {
		RCPanel p = bare();
		// Makes the field show the record number; it is reset at the end of the test.
		RCPanel.showRecordNotTime = true;
		// Indexed by K code; codes 1 and 2 have no status text here.
		String[] text = {"IS STOPPED", "", "", "IS PAUSED", "IS NOT RECEIVING AUDIO", "HAS NOT RECEIVED A SLIDE"};
		for (int code : new int[] {0, 3, 4, 5}) {
			k(p, code);
			assertEquals("THE RECORDER " + text[code], p.statusFrame.holdText);
		}
		assertEquals("400", p.currentMessageNumber.getText());
		k(p, 2);
		assertFalse(p.statusFrame.holdVisibility);
		// The two bytes 0 and 5 give the length of the five-letter text that follows.
		read(p, 0x7e, 0, 5, 'h', 'e', 'l', 'l', 'o');		// a system message
		assertEquals("hello", MISTC.outerFrame.fcPanels.systemMessages.getText());
		k(p, 14);
		assertTrue(p.done);
		RCPanel.showRecordNotTime = false;
	}

	@Test @Order(9)
	void ruleAppendAndUploadReplies() throws Exception {
		RCPanel p = bare();
		int[] append = {0x4e, 0, 3, 'a', '.', 'n', 'w', 'r'}, upload = {0x7a, 0, 5, 'a', '.', 'n', 'w', 'r'};
		for (String button : new String[] {"OK", "CANCEL"}) {
			read(p, append);
			assertNotNull(find(p.msgReader.rcAlertMessage, JLabel.class, "a.nwr"));
			answer(p.msgReader.rcAlertMessage, button);
			// For append, OK sends command 15 and CANCEL sends 16; for upload, they send 17 and
			// 18.
			assertEquals(button.equals("OK") ? 15 : 16, command());
			read(p, upload);
			assertNotNull(find(p.msgReader.rcUploadMessage, JLabel.class, "a.nwr"));
			answer(p.msgReader.rcUploadMessage, button);
			assertEquals(button.equals("OK") ? 17 : 18, command());
		}
		RCAlertMessage alert = new RCAlertMessage(p);		// each shown twice, each answers once
		RCUploadMessage offer = new RCUploadMessage(p);
		for (int i = 0; i < 2; i++) {
			alert.makeWindow(false, true, true, 0, 0, 400, 120, "", "a.nwr");
			offer.makeWindow(false, true, true, 0, 0, 400, 120, "", "a.nwr");
		}
		// Although each window was shown twice, one answer each gives exactly one command: 15,
		// then 17.
		answer(alert, "OK");
		answer(offer, "OK");
		assertEquals(15, command());
		assertEquals(17, command());
		// While offline, an upload offer gets command 18 straight away and no dialog.
		MISTC.outerFrame.offline = true;
		read(p, upload);
		MISTC.outerFrame.offline = false;
		assertEquals(18, command()); // no question
	}

	static String read(String name) {
		// A log that does not exist yet reads as "", so callers polling with until keep waiting.
		try { return new String(Files.readAllBytes(new File(dir, name).toPath())); } catch (IOException e) { return ""; }
	}
}
