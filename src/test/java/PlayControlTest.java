/*
 * Drives Play Control in an in-process MISTC from this test's UDP socket, acting as master client,
 * while PLAY runs as a child process over recordings that nwr writes; the test also holds PLAY's
 * data connection and counts the bytes sent on it. panel opens the panel with code 22, and popup,
 * text, secs and until wait on what it shows. Tests run in method-name order on one MISTC; end
 * closes the popup, drops the panel with code 44 and kills PLAY after each, so the ports are free
 * for the next. The last tests play PLAY's control side themselves through fakePlay and command.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.sql.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.swing.JTextField;

import org.junit.jupiter.api.*;

/**
 * Play Control (PCPanel, PlaybackClient, MessageReader) in MISTC as its main joins it, driven over
 * UDP by a master-client peer in this test, against PLAY run as its own process (Xvfb). Job 8
 * needs MariaDB on localhost:3306 with database mistcplay (schema src/main/resources/mistcplay.sql)
 * and user play / playpw.
 */
@Timeout(90)
@TestMethodOrder(MethodOrderer.MethodName.class)
class PlayControlTest {
	/**
	 * MISTC sends to UDP and listens on UDP + 1; PLAY takes data connections on DATA and login
	 * connections on DATA + 1.
	 */
	static final int UDP = 45520, DATA = 45500;
	static File dir;
	static DatagramSocket peer;
	static Process play;
	/**
	 * Bytes PLAY has sent on the data connection, reset by each play().
	 */
	static AtomicLong received = new AtomicLong();

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("pc").toFile();
		// Two recordings of 12 and 30 s; their names without .nwr are the list entries later tests
		// select.
		nwr(new File(dir, "rec/A-26.01.01-1000.nwr"), 12, null);
		nwr(new File(dir, "rec/B-26.01.01-1100.nwr"), 30, null);
		peer = new DatagramSocket(UDP, InetAddress.getLoopbackAddress());
		Thread acks = new Thread(() -> { // the master client acks every datagram
			byte[] b = new byte[512];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					peer.receive(p);
					// Each datagram is acked as 0, its sequence byte and its code, sent to MISTC's
					// listening port.
					udp(0, b[0], b[1]);
				}
			} catch (IOException e) { }
		});
		acks.setDaemon(true);
		acks.start();
		Thread main = new Thread(() -> MISTC.main(new String[] { "5.2", "0", "0", "" + UDP, "1", "0" }));
		main.setDaemon(true);
		main.start();
		until(() -> MISTC.outerFrame != null, 10);
	}

	@AfterAll
	static void close() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@AfterEach
	void end() throws Exception {
		if (PCPanel.errorDialog != null)
			PCPanel.errorDialog.dispose();
		if (MISTC.outerFrame.pcPanel != null)
			udp(1, 44); // PC gone
		if (play != null)
			play.destroyForcibly().waitFor();
		// Gives the panel and PLAY time to go before the next test reuses the ports.
		Thread.sleep(500);
	}

	/** Records ts4 len2 type2 flag1 body: a 365-byte header, audio every 100 ms, a slide every 4 s. */
	static void nwr(File f, int seconds, byte[] zip) throws IOException {
		f.getParentFile().mkdirs();
		DataOutputStream o = new DataOutputStream(new FileOutputStream(f));
		if (zip != null) { // as REC writes an app-data zip: name record, segments, end, name record
			byte[] h = new byte[29];
			System.arraycopy("Z.zip              ".getBytes(), 0, h, 2, 19);
			o.write(RecTest.record(1000000, 123, 0, h));
			// Segments carry their number in byte 1 and up to 1250 bytes; the <= bound writes one
			// empty segment more when the length is a multiple of 1250, so 2600 bytes give 1250,
			// 1250 and 100, and 2500 bytes give 1250, 1250 and 0.
			for (int i = 0, sn = 0; i <= zip.length; i += 1250, sn++) {
				byte[] s = new byte[2 + Math.max(0, Math.min(1250, zip.length - i))];
				s[1] = (byte) sn;
				System.arraycopy(zip, i, s, 2, s.length - 2);
				o.write(RecTest.record(1000000, 124, 0, s));
			}
			o.write(RecTest.record(1000000, 123, 0, h));
		}
		// A 365-byte header record at the start time, then audio every 100 ms through the full
		// length: 12 s gives 121 audio records and slides at 0, 4, 8 and 12 s, 126 records with
		// the header.
		o.write(RecTest.record(1000000, 0, 0, new byte[365]));
		for (int ms = 0; ms <= seconds * 1000; ms += 100) {
			o.write(RecTest.record(1000000 + ms, 0, 0, new byte[200]));
			if (ms % 4000 == 0) {
				byte[] b = new byte[60];
				b[11] = 1;
				b[35] = 16;
				o.write(RecTest.record(1000000 + ms, 1, 0, b));
			}
		}
		o.close();
	}

	static void udp(int... v) throws IOException {
		byte[] p = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			p[i] = (byte) v[i];
		peer.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), UDP + 1));
	}

	/** PLAY as its own process, with the master client's data connection from this test. */
	static void play(File cwd, String session, String... args) throws Exception {
		// The same java binary and class path as the test, so PLAY runs the classes under test;
		// its output goes to play.log in its working folder.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "PLAY";
		System.arraycopy(args, 0, cmd, 4, args.length);
		play = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true)
			.redirectOutput(new File(cwd, "play.log")).start();
		Socket s = null;
		// Retries for up to 30 s while PLAY starts listening.
		for (int i = 0; s == null && i < 300; i++)
			try { s = new Socket("127.0.0.1", DATA); } catch (IOException e) { Thread.sleep(100); }
		// The session name, padded with blanks to 64 bytes, is the first thing sent on the data
		// connection.
		byte[] var = String.format("%-64s", session).getBytes();
		s.getOutputStream().write(var);
		InputStream in = s.getInputStream();
		received.set(0);
		// Read on a daemon thread as PLAY writes; only the byte count is kept.
		Thread t = new Thread(() -> {
			try {
				for (int n; (n = in.read(new byte[4096])) > 0;)
					received.addAndGet(n);
			} catch (IOException e) { }
		});
		t.setDaemon(true);
		t.start();
	}

	/** Opens Play Control with message 22 and waits for its file list (or login screen). */
	static PCPanel panel(String args, boolean list) throws Exception {
		byte[] a = args.getBytes();
		// Two header values, the argument text, and one spare 0 that ends it.
		int[] p = new int[a.length + 3];
		p[0] = 1;
		p[1] = 22;
		for (int i = 0; i < a.length; i++)
			p[i + 2] = a[i];
		udp(p);
		until(() -> MISTC.outerFrame.pcPanel != null, 5);
		PCPanel pc = MISTC.outerFrame.pcPanel;
		// Up to 40 s for the file list to arrive.
		if (list)
			until(() -> pc.readyForFileSelection, 40);
		return pc;
	}

	static void until(BooleanSupplier b, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10 && !b.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(b.getAsBoolean());
	}

	static String popup() throws Exception {
		until(() -> PCPanel.errorDialog != null && PCPanel.errorDialog.isShowing(), 10);
		return PCPanel.errorDialog.textLabel.getText();
	}

	static void text(JTextField f, String s) throws Exception {
		for (int i = 0; i < 80 && !f.getText().equals(s); i++)
			Thread.sleep(100);
		assertEquals(s, f.getText());
	}

	static int secs(PCPanel pc) {
		String s;
		while ((s = pc.positionText.getText()).isEmpty()) // read between setText's remove and insert
			Thread.onSpinWait();
		String[] t = s.split(":");
		// For example "1:02:05" gives 3600 + 120 + 5 = 3725.
		return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
	}

	/** A drag of the slider to the value: the panel pauses on press and seeks on release. */
	static void drag(PCPanel pc, int value) {
		pc.fileSlider.setValue(value);
		// The listener added last is taken as the panel's SliderListener; its handlers get null
		// events, so they must not read the event.
		SliderListener sl = (SliderListener) pc.fileSlider.getMouseListeners()[pc.fileSlider.getMouseListeners().length - 1];
		sl.mousePressed(null);
		sl.mouseReleased(null);
	}

	@Test
	void job1to3SessionsTransportSecondSession() throws Exception {
		play(dir, "s", "0", "0", "" + DATA, dir + "/rec", "0", dir + "/app", "0", "0", "0", "1");
		PCPanel pc = panel("0 " + DATA, true);
		// A first prompt entry, then A and B.
		assertEquals(3, pc.fileList.getItemCount());
		assertEquals("A-26.01.01-1000", pc.fileList.getItemAt(1));
		pc.fileList.setSelectedIndex(1);
		PCPanel.playButton.doClick();
		text(pc.total, "0:00:12");
		// More than 4000 bytes shows records are streaming.
		until(() -> received.get() > 4000, 5);
		PCPanel.pauseButton.doClick();
		Thread.sleep(1500);
		long r = received.get();
		Thread.sleep(1500);
		// Allows some data still in flight after the pause, far less than playing sends.
		assertTrue(received.get() - r < 1000, "records while paused");
		pc.nextSlideButton.doClick(); // to the slide at 4 s
		until(() -> secs(pc) >= 4, 5);
		drag(pc, 100); // drag to record 100 of ~130: about 9 s
		// Allows 8 to 11 s around the dragged-to record.
		until(() -> secs(pc) >= 8 && secs(pc) <= 11, 5);
		PCPanel.stopButton.doClick(); // stop while paused
		text(pc.total, "0:00:12");
		// Choosing another session while stopped shows its total, keeps it, and leaves the panel
		// stopped until Play starts it from its start.
		pc.fileList.setSelectedIndex(2); // another session shows its length and plays from its start
		text(pc.total, "0:00:30");
		Thread.sleep(1000);
		text(pc.total, "0:00:30");
		until(() -> pc.stopButtonWasSelected, 5);
		PCPanel.playButton.doClick();
		text(pc.total, "0:00:30");
		assertTrue(secs(pc) < 3);
	}

	@Test
	void job4PauseTimeout() throws Exception {
		play(dir, "s", "0", "0", "" + DATA, dir + "/rec", "0", dir + "/app", "0", "8", "0", "1");
		// The ninth panel argument, 1, makes the position show record numbers; PLAY's arguments
		// differ from job 1 only in the 8.
		PCPanel pc = panel("0 " + DATA + " 0 0 0 0 0 0 1", true);
		PCPanel.playButton.doClick();
		until(() -> !pc.positionText.getText().equals("0"), 5); // record numbers (argument [8])
		PCPanel.pauseButton.doClick();
		assertEquals("PLAY stopped after a long pause", popup());
		// PLAY must end on its own within 15 s after the pause.
		assertTrue(play.waitFor(15, java.util.concurrent.TimeUnit.SECONDS));
	}

	@Test
	void job5AppDataZip() throws Exception {
		File d = new File(dir, "z");
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(z);
		zo.putNextEntry(new java.util.zip.ZipEntry("hello.txt"));
		zo.write(new byte[3000]);
		zo.close();
		nwr(new File(d, "rec/Z-26.01.01-1000.nwr"), 30, z.toByteArray());
		new File(d, "app").mkdirs();
		play(d, "s", "0", "0", "" + DATA, d + "/rec", "0", d + "/app", "0", "0", "0", "1");
		PCPanel pc = panel("0 " + DATA + " 0 0 0 0 0 0 1", true);
		PCPanel.playButton.doClick();
		// PLAY reports the zip, then unpacks it into app/Z, a folder named after the zip without
		// .zip.
		assertEquals("updating appDataZipfile Z.zip", popup());
		until(() -> new File(d, "app/Z/hello.txt").length() == 3000, 10);
		until(() -> pc.fileSlider.getMaximum() > 20, 10);
		drag(pc, 20); // a drag to record 20: the slider counts no zip records
		// Record 20 then shows as position 21.
		text(pc.positionText, "21");
	}

	@Test
	void job6AboutEmptyFolderAndHide() throws Exception {
		new File(dir, "empty").mkdirs();
		play(dir, "s", "0", "0", "" + DATA, dir + "/empty", "0", dir + "/app", "0", "0", "0", "1");
		panel("0 " + DATA, false);
		// With an empty folder PLAY reports it has nothing to play, and the panel opens without a
		// list.
		assertEquals("PLAY has no recordings to play", popup());
		play.destroyForcibly().waitFor();
		udp(1, 44);
		Thread.sleep(500);
		play(dir, "s", "0", "0", "" + DATA, dir + "/rec", "0", dir + "/app", "0", "0", "0", "1");
		panel("0 " + DATA, true);
		PCPanel.aboutButton.doClick();
		assertTrue(popup().startsWith("MISTC Play Control version"));
		MISTC.outerFrame.hidePCPanel(); // the Play button: PLAY's session shuts down
		assertTrue(play.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
	}

	@Test
	void job6bEmptyRecording() throws Exception {
		// One good recording and one empty file; choosing the empty one makes PLAY end the session
		// and exit.
		nwr(new File(dir, "bad/B-26.01.01-1100.nwr"), 3, null);
		new File(dir, "bad/A-26.01.01-1000.nwr").createNewFile();
		play(dir, "s", "0", "0", "" + DATA, dir + "/bad", "0", dir + "/app", "0", "0", "0", "1");
		PCPanel pc = panel("0 " + DATA, true);
		pc.fileList.setSelectedIndex(1); // the empty one: PLAY ends the session, and so ends
		until(() -> pc.playerShuttingDown, 10);
		assertTrue(play.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
	}

	@Test
	void job7ServerModeAuthFiles() throws Exception {
		File s = new File(dir, "srv");
		nwr(new File(s, "rec/C1/C1-26.01.01-1000.nwr"), 3, null);
		new File(s, "auth").mkdirs();
		// A comment line, user/password lines and an end; line.
		Files.write(new File(s, "auth/C1.auth").toPath(), "# users\nalice/secret\nend;\n".getBytes());
		// Server mode with an auth folder; the panel's arguments carry course C1, user alice and a
		// wrong password, so the login is refused.
		play(s, "s", "1", "1", "" + DATA, s + "/rec", "0", s + "/app", s + "/auth", "600", "0", "1");
		panel("0 " + DATA + " 0 2 0 C1 alice wrong", false);
		assertEquals("Playback login refused: wrong username, password or course", popup());
		udp(1, 44);
		Thread.sleep(500);
		PCPanel pc = panel("0 " + DATA + " 0 1", false); // login screen
		PlaybackClient c = pc.playClient;
		until(() -> c.loginPanelBuilt, 10);
		c.name.setText("alice");
		c.password.setText("secret");
		// A lowercase course ID still matches C1.
		c.courseID.setText("c1");
		// Called directly with no event; the login has finished when it returns, since
		// authenticated is checked at once.
		c.actionPerformed(null);
		assertTrue(pc.authenticated);
		until(() -> pc.messageReader != null, 10);
		assertEquals("C1-26.01.01-1000", pc.fileList.getItemAt(0));
	}

	@Test
	void job7bServerModeWithoutAuthentication() throws Exception {
		File s = new File(dir, "srv0");
		nwr(new File(s, "rec/C1/C1-26.01.01-1000.nwr"), 3, null);
		// An auth directory of 0 turns authentication off, so any user and password reach the
		// list.
		play(s, "s", "1", "1", "" + DATA, s + "/rec", "0", s + "/app", "0", "600", "0", "1"); // auth directory 0
		PCPanel pc = panel("0 " + DATA + " 0 2 0 C1 anyone x", true);
		assertEquals("C1-26.01.01-1000", pc.fileList.getItemAt(0));
	}

	@Test
	void job8ServerModeMySQL() throws Exception {
		File s = new File(dir, "db");
		nwr(new File(s, "rec/C2/C2-26.01.01-1000.nwr"), 3, null);
		// Written into PLAY's working folder, from which PLAY is started below.
		Files.write(new File(s, "MISTCPLAY.dbkey").toPath(), "play/playpw\n".getBytes());
		Connection db = DriverManager.getConnection("jdbc:mysql://localhost/mistcplay", "play", "playpw");
		// The tables are emptied and one user row is made whose NEWSessID matches the session name
		// play() sends, so PLAY can accept the panel without a username.
		db.createStatement().execute("DELETE FROM userinfo");
		db.createStatement().execute("DELETE FROM sessionlog");
		db.createStatement().execute("INSERT INTO userinfo (username,password,courseID,NEWSessID,lastLogon)"
			+ " VALUES ('bob','pw','C2','sess42',DATE_FORMAT(NOW(),'%Y-%m-%d %H:%i:%s'))");
		play(s, "sess42", "1", "1", "" + DATA, s + "/rec", "0", s + "/app", "mistcplay", "600", "0", "1");
		PCPanel pc = panel("0 " + DATA + " 0 2", true); // no user: PLAY checks the session id
		assertEquals("C2-26.01.01-1000", pc.fileList.getItemAt(0));
		ResultSet r = db.createStatement().executeQuery("SELECT username, courseID, action FROM sessionlog");
		assertTrue(r.next());
		// One log row, action 3, is written for that login.
		assertEquals("bob C2 3", r.getString(1) + " " + r.getString(2) + " " + r.getString(3));
		// Once the session id no longer matches, a login with no user must be refused.
		db.createStatement().execute("UPDATE userinfo SET NEWSessID='gone'");
		try (Socket c = new Socket("127.0.0.1", DATA + 1)) { // another login: no user (the session id), then bob's password
			// 58 zero bytes: a login with no user, refused with 0; the next login on the same
			// socket, with bob's password, gets 1.
			c.getOutputStream().write(new byte[58]);
			assertEquals(0, c.getInputStream().read());
			// Byte 0, then user, password and course padded to 8, 8 and 11, and 30 blanks: 58
			// bytes.
			c.getOutputStream().write(String.format("%c%-8s%-8s%-11s%-30s", 0, "bob", "pw", "C2", "").getBytes());
			assertEquals(1, c.getInputStream().read(), "the second try");
			int n = 0;
			// Waits up to 5 s until the only database connection left for this user is the test's
			// own, so PLAY must have closed its connections after the checks.
			for (int i = 0; i < 50 && n != 1; i++, Thread.sleep(100)) {
				ResultSet p = db.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER='play'");
				p.next();
				n = p.getInt(1);
			}
			assertEquals(1, n, "database connections but the test's");
		}
		db.close();
	}

	/** PLAY's control side played by the test: the panel's connection to port + 1. */
	static Socket fakePlay(String args) throws Exception {
		// The panel is told port DATA + 100 and connects to one above it; the listening socket
		// closes when this returns, but the accepted one stays open.
		try (ServerSocket ss = new ServerSocket(DATA + 101)) {
			ss.setSoTimeout(10000);
			panel("0 " + (DATA + 100) + " " + args, false);
			return ss.accept();
		}
	}

	/** The next 'L' command other than the heartbeat (10): code and argument. */
	static String command(DataInputStream in) throws IOException {
		// Commands are 15 bytes: a letter, the code in byte 3 and a big-endian int in bytes 4-7,
		// so a seek to 20 reads "L 6 20".
		byte[] b = new byte[15];
		do
			in.readFully(b);
		while (b[3] == 10);
		return (char) b[0] + " " + b[3] + " " + ((b[4] & 255) << 24 | (b[5] & 255) << 16 | (b[6] & 255) << 8 | (b[7] & 255));
	}

	@Test
	void loginMessageAndRefusals() throws Exception {
		Socket s = fakePlay("0 2 S1 C9 usr pwd");
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] login = new byte[58];
		in.readFully(login);
		assertEquals(0, login[0]);
		// The 58-byte login: 0, then user, password, course and session padded to 8, 8, 11 and 3,
		// and 27 blanks.
		assertEquals(String.format("%-8s%-8s%-11s%-3s%-27s", "usr", "pwd", "C9", "S1", ""), new String(login, 1, 57));
		// Reply 5 means no login file for the course, shown with the course name and leaving the
		// panel unauthenticated.
		s.getOutputStream().write(5); // no .auth file for the course
		assertEquals("Playback server has no login file for course C9", popup());
		assertFalse(MISTC.outerFrame.pcPanel.authenticated);
		s.close();
	}

	@Test
	void listStatusMessagesAndSeek() throws Exception {
		Socket s = fakePlay("0");
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		// The panel's first command is the list request.
		assertEquals("L 11 0", command(in));
		String names = "A-26.01.01-1000.nwr/B-26.01.01-1100.nwr";
		// A 15-byte message with 10 in byte 1, then an 'X' header whose third byte, 39, is the
		// length of the names that follow.
		out.write(new byte[] { 'M', 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'X', 0, (byte) names.length(), 0, 0 });
		out.write(names.substring(0, 20).getBytes()); // the names in two packets, past the panel's next look
		Thread.sleep(1500);
		out.write(names.substring(20).getBytes());
		PCPanel pc = MISTC.outerFrame.pcPanel;
		until(() -> pc.readyForFileSelection, 10);
		assertEquals("[CHOOSE SESSION, A-26.01.01-1000, B-26.01.01-1100]", java.util.List.of(pc.fileList.getItemAt(0),
			pc.fileList.getItemAt(1), pc.fileList.getItemAt(2)).toString());
		// message 5 of 50, playing, 1:02:05 of 2:03:04; byte values over 127 sent as 127 - v
		out.write(new byte[] { 'M', 0, 0, 0, 0, 5, 0, 0, 0, 50, 1, 14, REC.shortToByte2(141), 28, REC.shortToByte2(216) });
		text(pc.positionText, "1:02:05");
		text(pc.total, "2:03:04");
		until(() -> pc.fileSlider.getValue() == 5, 5); // the reader sets the value just after the texts and the maximum
		assertEquals(50, pc.fileSlider.getMaximum());
		assertTrue(pc.playButtonWasSelected);
		drag(pc, 20); // a drag: pause on press, seek to the message on release
		// Pause (3) is sent on the press, then seek (6) with message number 20 on the release.
		assertEquals("L 3 0", command(in));
		assertEquals("L 6 20", command(in));
		s.close();
	}
}
