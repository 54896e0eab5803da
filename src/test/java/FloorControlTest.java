import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.*;

/**
 * The FC panel as MISTC joins it (a UDP peer in the test is the master client, Xvfb), logged in
 * as the controller to the FCServer stand-in; raw TCP participants in the test are the other clients.
 */
@Timeout(60)
@TestMethodOrder(MethodOrderer.MethodName.class)
class FloorControlTest {
	static final int SERVER = 53500, CONTROL = 53520;
	static File dir;
	static FCPanels fc;
	static Raw alice;

	/** Another client: speaks the FC framing over TCP. */
	static class Raw {
		Socket s;
		DataInputStream in;
		Raw(String user, String password) throws Exception {
			s = new Socket("127.0.0.1", SERVER);
			s.setSoTimeout(8000);
			in = new DataInputStream(s.getInputStream());
			send(11, new byte[66]);
			send(0, (String.format("%-8s%-8s%-11s", user, password, "CS101") + "000").getBytes());
		}
		void send(int code, byte[] b) throws IOException {
			s.getOutputStream().write(new byte[] {(byte) code, fc.intToByte1(b.length), fc.intToByte2(b.length)});
			s.getOutputStream().write(b);
		}
		/** Body of the next message with this code (others skipped). */
		byte[] expect(int code) throws IOException {
			while (true) {
				int c = in.read();
				byte[] b = new byte[fc.bytesToInt(in.readByte(), in.readByte())];
				in.readFully(b);
				if (c == code) return b;
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("fc").toFile();
		File users = new File(dir, "users");
		Files.write(users.toPath(), ("prof:ppw:CS101:Zed Professor:1\nalice:apw:CS101:Alice Walker:0\n"
			+ "bob:bpw:CS101:Bob Brown:0\ncarol:cpw:CS101:Carol Cole:0\nta:tpw:CS101:Tea Assistant:1\n").getBytes());
		File rec = new File(dir, "rec");
		rec.mkdir();
		Files.write(new File(rec, "lecture1.nwr").toPath(), new byte[3000]);
		Files.write(new File(rec, "lecture2.nwr").toPath(), new byte[100]);
		daemon(() -> FCServer.main(new String[] {"" + SERVER, users.getPath(), rec.getPath()}));
		mistc(CONTROL, "1", "0 53522 127.0.0.1 " + SERVER + " 0 1884 CS101 prof ppw " + appData(new File(dir, "lab")) + " 0");
	}

	/** Starts MISTC in this mode as its master client does, and its FC panel with these arguments. */
	static void mistc(int control, String mode, String args) throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		DatagramSocket master = new DatagramSocket(control, lo);
		daemon(() -> {
			byte[] b = new byte[512];
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				master.receive(p);
				master.send(new DatagramPacket(new byte[] {0, b[0], b[1]}, 3, lo, control + 1));
			}
		});
		daemon(() -> MISTC.main(new String[] {"5.2", "0", "0", "" + control, mode, "0"}));
		until(() -> MISTC.outerFrame != null);
		byte[] m = new byte[args.length() + 3];
		m[0] = 1;
		m[1] = 21;
		System.arraycopy(args.getBytes(), 0, m, 2, args.length());
		master.send(new DatagramPacket(m, m.length, lo, control + 1));
		Thread.sleep(500);
		master.send(new DatagramPacket(new byte[] {1, 37}, 2, lo, control + 1));
		until(() -> MISTC.outerFrame.fcPanelsStarted);
		fc = MISTC.outerFrame.fcPanels;
	}

	/** An app-data folder: APPLOCS.txt gives .txt files to a script that notes its start and its end. */
	static File appData(File app) throws IOException {
		app.mkdir();
		File script = new File(app, "show.sh");
		Files.write(script.toPath(), "touch \"$1.launched\"; trap 'touch \"$1.killed\"; kill $!; exit' TERM; sleep 60 & wait\n".getBytes());
		script.setExecutable(true);
		Files.write(new File(app, "notes.txt").toPath(), "notes\n".getBytes());
		Files.write(new File(app, "APPLOCS.txt").toPath(), (".txt \"\" " + script + " \"\"\n").getBytes());
		return app;
	}

	/** Launch App on notes.txt (picked in the file dialog), then Kill App. */
	static void launchAndKill(File app) throws Exception {
		until(() -> FCPanels.appLauncherIsReady && FCPanels.appLaunch.isEnabled());
		SwingUtilities.invokeLater(FCPanels.appLaunch::doClick);
		until(() -> fc.appFileDialog.isShowing());
		SwingUtilities.invokeLater(() -> {	// from the modal loop: a hide before the loop starts never ends it
			fc.appFileDialog.setFile("notes.txt");
			fc.appFileDialog.setVisible(false);
		});
		until(() -> new File(app, "notes.txt.launched").exists());
		FCPanels.appKill.doClick();
		until(() -> new File(app, "notes.txt.killed").exists());
	}

	/** Job 9 in a JVM of its own (MISTC's state is static): MISTC offline, the app-data folder the argument. */
	public static void main(String[] a) {
		try {
			mistc(53540, "2", "0 53542 0 " + SERVER + " 0 64 0 0 0 " + a[0] + " /usr/bin");
			launchAndKill(new File(a[0]));
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	@AfterAll
	static void close() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	interface Body { void run() throws Exception; }

	static void daemon(Body b) {
		Thread t = new Thread(() -> { try { b.run(); } catch (Exception e) { } });
		t.setDaemon(true);
		t.start();
	}

	static void until(BooleanSupplier b) throws Exception {
		for (int i = 0; i < 80 && !b.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(b.getAsBoolean());
	}

	static JButton grid(String user) {
		return (JButton) fc.gridButtons[fc.getGridIndex(String.format("%-8s", user))];
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && (x instanceof Button ? ((Button) x).getLabel() : ((JButton) x).getText()).equals(text))
				return type.cast(x);
			if (x instanceof Container && find((Container) x, type, text) != null) return find((Container) x, type, text);
		}
		return null;
	}

	static void click(Component c) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
			new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false)));
	}

	/** Activates a button as the keyboard does: no mouse event, only its action. */
	static void press(JButton b) throws Exception {
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static void enter(java.awt.TextField field, String text) throws Exception {
		field.setText(text);
		SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text)));
	}

	@Test
	void job1LoginAndRosterSortedHolderRedLeaverGrey() throws Exception {
		assertEquals(1, FCPanels.controlPrivilege);
		Raw bob = new Raw("bob", "bpw");
		bob.expect(33);
		bob.send(18, new byte[0]);
		alice = new Raw("alice", "wrong");
		alice.expect(32);
		alice.send(0, "alice   apw     CS101      000".getBytes());
		byte[] login = alice.expect(33);
		assertEquals("prof    ", new String(login, 4, 8));		// the holder
		assertEquals(3, login[12]);
		alice.send(18, new byte[0]);
		until(() -> fc.numberOfClientsInSession == 3);
		until(() -> ((JButton) fc.gridButtons[2]).getText().equals("Bob Brown"));	// the names go into the grid after the count
		assertEquals("Zed Professor", ((JButton) fc.gridButtons[0]).getText());
		assertEquals("Alice Walker", ((JButton) fc.gridButtons[1]).getText());
		assertEquals("Bob Brown", ((JButton) fc.gridButtons[2]).getText());
		assertEquals(Color.RED, grid("prof").getBackground());
		bob.s.close();
		until(() -> grid("bob").getBackground() == Color.GRAY);
		fc.requestFloor.doClick();								// released: a controller logging in takes it
		until(() -> fc.currentFloorholder.equals("********"));
		Raw ta = new Raw("ta", "tpw");
		ta.expect(33);
		ta.send(18, new byte[0]);
		until(() -> fc.getGridIndex("ta      ") >= 0 && grid("ta").getBackground() == Color.RED);
		ta.s.close();
		fc.requestFloor.doClick();
		until(() -> fc.currentFloorholder.equals("prof    "));
	}

	@Test
	void job2FloorRuleRequestGrantNoFloor() throws Exception {
		fc.changeFloorRules.doClick();
		Button askMe = null;
		for (int i = 0; i < 50 && askMe == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, Button.class, "ASK ME") != null) askMe = find(w, Button.class, "ASK ME");
		Button ask = askMe;
		SwingUtilities.invokeAndWait(() -> ask.dispatchEvent(new ActionEvent(ask, ActionEvent.ACTION_PERFORMED, "ASK ME")));
		until(() -> FCPanels.currentFloorControlRule == 3 && fc.systemMessages.getText().equals("FLOOR CONTROL: MUST BE GRANTED"));
		click(grid("alice"));									// granting with no request
		until(() -> fc.systemMessages.getText().equals("user did not request the floor"));
		alice.send(5, "alice   ".getBytes());
		alice.expect(46);
		until(() -> grid("alice").getBackground() == Color.PINK);
		alice.send(12, "alice   ".getBytes());						// withdraw
		until(() -> grid("alice").getBackground() == Color.GREEN);
		alice.send(5, "alice   ".getBytes());
		until(() -> grid("alice").getBackground() == Color.PINK);
		fc.grantNext.doClick();
		until(() -> fc.currentFloorholder.equals("alice   ") && grid("alice").getBackground() == Color.RED);
		assertEquals("Request Floor", fc.requestFloor.getText());
		assertTrue(fc.noFloorFrame.isVisible());
		fc.requestFloor.doClick();								// the controller takes it back
		until(() -> fc.requestFloor.getText().equals("Release Floor") && !fc.noFloorFrame.isVisible());
		fc.grantNext.doClick();
		until(() -> fc.systemMessages.getText().equals("no floor request is pending"));
	}

	@Test
	void job3ChatAndUrl() throws Exception {
		alice.send(2, "alice   >hi prof".getBytes());
		until(() -> fc.receiveText.getText().contains("TO PROF:alice   >hi prof"));
		enter(fc.sendToAll, "h\u00e9llo");
		assertEquals("prof    >h\u00e9llo", new String(alice.expect(35)));
		enter(fc.sendUrl, "http://example.org/a");
		assertEquals("http://example.org/a", new String(alice.expect(36)));
		alice.send(4, "http://example.org/b".getBytes());
		alice.expect(42);										// not the floor holder
		assertTrue(fc.aboutFC.isShowing());
		daemon(() -> fc.aboutFC.doClick());								// the About box is modal
		until(() -> RecordControlTest.showing(FCUserDialog.class) != null);
		RecordControlTest.showing(FCUserDialog.class).dispose();
	}

	@Test
	void job4Voting() throws Exception {
		fc.voting.doClick();
		assertEquals(10, alice.expect(20).length);
		VotingDialog v = fc.votingDialog;
		assertTrue(v.votingPanel.getHeight() >= v.votingPanel.getPreferredSize().height);	// the button row fits
		v.textInputArea.setText("Caf\u00e9 Friday?");
		v.startButton.doClick();
		byte[] question = alice.expect(22);
		assertEquals("Caf\u00e9 Friday?", new String(question, 4, question.length - 4));
		alice.send(24, new byte[] {2, 0});
		until(() -> v.yesCount == 1);
		v.cutoffButton.doClick();
		assertEquals(1, alice.expect(23)[1]);
		v.exitButton.doClick();
		alice.expect(21);
	}

	@Test
	void job5BreakoutGroupsAssignStartEnd() throws Exception {
		fc.breakout.doClick();									// asks for the breakout data first
		until(() -> fc.breakoutDialog != null && fc.breakoutDialog.isShowing());
		BreakoutDialog d = fc.breakoutDialog;
		alice.expect(31);
		d.numberOfGroups.select(2);
		d.itemStateChanged(null);
		assertEquals(2, alice.expect(31)[0]);
		until(() -> d.groupButton[1].isVisible() && !d.groupButton[2].isVisible() && fc.getBreakoutIndex("alice   ") >= 0);
		d.groupNumberButtons[fc.getBreakoutIndex("alice   ")].doClick();
		assertEquals("\u0001alice   ", new String(alice.expect(26)));
		until(() -> grid("alice").getText().startsWith("1 Alice"));
		d.modeButton.doClick();
		assertEquals(1, alice.expect(30)[0]);
		assertEquals("\u0001alice   ", new String(alice.expect(29)));	// alice sees her group only
		until(() -> d.topLabel.getText().equals("BREAKOUT MODE ON"));
		d.modeButton.doClick();
		assertEquals(0, alice.expect(30)[0]);
		assertEquals(17, alice.expect(29).length);				// everybody again
		d.groupNumberButtons[fc.getBreakoutIndex("prof    ")].doClick();
		assertEquals("\u0001prof    ", new String(alice.expect(26)));
		Raw carol = new Raw("carol", "cpw");					// a newcomer with no group yet
		carol.expect(33);
		carol.send(18, new byte[0]);
		until(() -> fc.getGridIndex("carol   ") >= 0 && grid("carol").getText().contains("Carol Cole"));
		until(() -> fc.breakoutDialog == null);					// the server closed the open dialog
		assertTrue(grid("prof").getText().startsWith("1 Zed"), grid("prof").getText());
		Raw ta = new Raw("ta", "tpw");							// another controller: fewer groups, no dialog open here
		ta.expect(33);
		ta.send(18, new byte[0]);
		ta.send(26, "\u0002alice   ".getBytes());
		until(() -> grid("alice").getText().startsWith("2 Alice"));
		ta.send(31, new byte[] {1});
		until(() -> RecordControlTest.showing(FCUserDialog.class) != null);	// alice was reset
		RecordControlTest.showing(FCUserDialog.class).dispose();
		until(() -> grid("alice").getText().trim().startsWith("Alice"));	// group 0: no number
		ta.s.close();
	}

	@Test
	void job6RecordingsListedAndOnlyTheConfirmedOneDeleted() throws Exception {
		fc.downloadRecording.doClick();
		until(() -> fc.downloadRecordingDialog != null);
		DownloadRecordingDialog d = fc.downloadRecordingDialog;
		assertEquals("lecture1.nwr", d.filenameRows[1].getText());
		assertEquals("     100", d.filesizeRows[2].getText());
		d.deleteRows[2].doClick();
		DeleteAlert first = d.deleteAlert;
		d.deleteRows[1].doClick();								// a second X before answering
		until(() -> d.deleteAlert != first && find(d.deleteAlert, JButton.class, "OK") != null);
		press(find(d.deleteAlert, JButton.class, "OK"));
		until(() -> !new File(dir, "rec/lecture1.nwr").exists());
		Thread.sleep(500);
		assertTrue(new File(dir, "rec/lecture2.nwr").exists());
	}

	@Test
	void job7AppDataUploadedLaunchAndKill() throws Exception {
		until(() -> fc.fcAlert.isShowing() && find(fc.fcAlert, JButton.class, "OK") != null);	// upload lab.zip?
		press(find(fc.fcAlert, JButton.class, "OK"));
		until(() -> new File(dir, "rec/zips/lab.zip").exists());
		launchAndKill(new File(dir, "lab"));
		assertEquals("notes.txt", new String(alice.expect(63)));
		assertEquals(0, alice.expect(63).length);
		Files.write(new File(dir, "lab/README").toPath(), "no extension\n".getBytes());
		SwingUtilities.invokeLater(FCPanels.appLaunch::doClick);
		until(() -> fc.appFileDialog.isShowing());
		fc.appFileDialog.setFile("README");
		fc.appFileDialog.setVisible(false);
		until(() -> RecordControlTest.showing(FCUserDialog.class) != null);	// no application for ""
		RecordControlTest.showing(FCUserDialog.class).dispose();
		alice.send(5, "alice   ".getBytes());					// alice, the floorholder, launches README
		alice.expect(46);
		fc.grantNext.doClick();
		until(() -> fc.currentFloorholder.equals("alice   "));
		alice.send(13, "README".getBytes());
		until(() -> RecordControlTest.showing(FCUserDialog.class) != null);
		RecordControlTest.showing(FCUserDialog.class).dispose();
		fc.requestFloor.doClick();								// the message thread goes on
		until(() -> fc.currentFloorholder.equals("prof    "));
	}

	@Test
	void job7ZipChoiceSendsTheListedName() throws Exception {
		FCFilePanel files = new FCFilePanel(fc);
		files.showFilenameBox(0, 0, "\1\3short/2026.01.01CS101 a.zip/2026.01.01CS102 b.zip/".getBytes());
		javax.swing.JComboBox<?> box = (javax.swing.JComboBox<?>) files.getComponent(0);
		BufferedOutputStream server = FCPanels.out;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		FCPanels.out = new BufferedOutputStream(sent);
		try {
			SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(2));
		} finally { FCPanels.out = server; }
		assertEquals("CS102", box.getItemAt(2));
		assertEquals("2026.01.01CS102 b.zip", new String(sent.toByteArray(), 3, sent.size() - 3));
	}

	@Test
	void job8PopupAndReply() throws Exception {
		FCServer.popup(FCServer.named("prof"), 96, 1, "class ends soon");
		until(() -> fc.fcAlert.isShowing() && find(fc.fcAlert, JButton.class, "CANCEL") != null);
		press(find(fc.fcAlert, JButton.class, "CANCEL"));
		until(() -> fc.fcAlert.responseReceived && !fc.fcAlert.response);
		for (int code : new int[] {99, 110}) {					// download and disconnect popups: reply 100
			FCServer.popup(FCServer.named("prof"), code, 1, "go on?");
			java.util.function.Supplier<Frame> popup = () -> code == 99 ? fc.fcDownload : fc.fcDisconnect;
			until(() -> popup.get() != null && popup.get().isShowing() && find(popup.get(), JButton.class, "CANCEL") != null);
			press(find(popup.get(), JButton.class, "CANCEL"));
			until(() -> FCServer.named("prof").popup.isEmpty());
		}
	}

	@Test
	void job9OfflineLaunchAndKill() throws Exception {
		File off = appData(new File(dir, "off"));
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "FloorControlTest", off.getPath())
			.inheritIO().start();
		try {
			assertTrue(p.waitFor(50, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally { p.destroyForcibly(); }
	}

	@Test
	void rulesRecordingListFormat() {
		fc.setDownloadFilenames(0, "    3000a.nwr/     100b c.nwr/".getBytes());
		assertArrayEquals(new String[] {"a.nwr", "b c.nwr"}, fc.downloadedRecordingFilenames);
		assertArrayEquals(new String[] {"    3000", "     100"}, fc.downloadedRecordingSizes);
	}

	@Test
	void rulesAppLocsLinuxColumnQuotedOrNot() throws Exception {
		File app = new File(dir, "app");
		app.mkdir();
		Files.write(new File(app, "APPLOCS.txt").toPath(),
			(".txt \"C:\\Program Files\\x.exe\" /bin/cat /Applications/x\n.class \"\" lib.jar;more.jar x\n").getBytes());
		FCPanels.appDataDirectory = app.getPath();
		FCPanels.appLaunch = new JButton();
		FCPanels.appKill = new JButton();
		fc.appTableHasBeenParsed = false;
		fc.parseAppTable();
		assertEquals(2, FCPanels.appTableLength);
		assertEquals("/bin/cat", fc.getAppLocation(".TXT"));
		assertEquals("lib.jar;more.jar", fc.getAppLocation(".class"));
	}

	@Test
	void rulesIrmpDropsDuplicatesPassesNewData() throws Exception {
		java.util.List<String> got = new java.util.ArrayList<>();
		ProcessMessages pm = new ProcessMessages(fc) {
			synchronized void acceptFcMessage(byte[] b, int n, InetAddress a) { got.add(new String(b, 0, n)); }
		};
		IRMP irmp = new IRMP(53530, InetAddress.getByName("230.0.0.55"), pm);
		daemon(() -> irmp.run());
		DatagramSocket s = new DatagramSocket();
		for (String p : new String[] {"0000000100" + "0".repeat(19) + "101" + "first",
				"0000000100" + "0".repeat(19) + "101" + "first", "0000000100" + "0".repeat(19) + "110" + "next"})
			s.send(new DatagramPacket(p.getBytes(), p.length(), InetAddress.getByName("127.0.0.1"), 53530));
		until(() -> got.size() == 2);
		Thread.sleep(300);
		assertEquals(java.util.List.of("first", "next"), got);
	}

	@Test
	void rulesIrmpResendsUntilItsOwnAckAndEndsWhenClosed() throws Exception {
		java.util.List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
		IRMP irmp = new IRMP(53532, InetAddress.getByName("230.0.0.55"), fc.processMessages);
		irmp.multicastSocket.close();
		irmp.multicastSocket = new MulticastSocket(53533) {			// receives here, keeps what IRMP sends
			public void send(DatagramPacket p) { sent.add(new String(p.getData(), 0, p.getLength())); }
		};
		Thread t = new Thread(irmp);
		t.setDaemon(true);
		t.start();
		irmp.irmp_send("data");
		String seq = sent.get(0).substring(10, 32);
		java.util.function.LongSupplier data = () -> sent.stream().filter(p -> p.startsWith("0000000100")).count();
		DatagramSocket s = new DatagramSocket();
		String[] acks = {"0000000101" + seq + "10.9.9.9port7777",		// another node's, for its own message
			"0000000101" + seq + InetAddress.getLocalHost().getHostAddress() + "port53532"};	// ours
		s.send(new DatagramPacket(acks[0].getBytes(), acks[0].length(), InetAddress.getByName("127.0.0.1"), 53533));
		until(() -> data.getAsLong() > 1);						// resent
		s.send(new DatagramPacket(acks[1].getBytes(), acks[1].length(), InetAddress.getByName("127.0.0.1"), 53533));
		Thread.sleep(300);
		long count = data.getAsLong();
		Thread.sleep(1500);										// no more resends
		assertEquals(count, data.getAsLong());
		irmp.irmp_close();
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	void rulesIrmpTakesOnlyMessagesToAllOrThisHost() throws Exception {
		String before = fc.systemMessages.getText();
		byte[] m = ("\"\0\005" + "\012\011\011\011" + "other").getBytes();		// 34 to 10.9.9.9
		FCPanels.usingMulticast = true;
		try {
			fc.processMessages.acceptFcMessage(m, m.length, null);
			assertEquals(before, fc.systemMessages.getText());
			System.arraycopy(new byte[4], 0, m, 3, 4);						// to all
			fc.processMessages.acceptFcMessage(m, m.length, null);
			assertEquals("other", fc.systemMessages.getText());
		} finally { FCPanels.usingMulticast = false; }
	}

	/** Job 10: server and client in private network namespaces on a bridge, the server a multicast group. */
	@Test
	@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// ends blocked reads too
	void job10IrmpLoginInNamespaces() throws Exception {
		Assumptions.assumeTrue(new ProcessBuilder("ip", "netns", "add", "fc10x").start().waitFor() == 0);
		String sh = "ip link add br0 netns fc10x type bridge; ip -n fc10x link set br0 up;"
			+ "for n in 1 2; do ip netns add fc10$n; mkdir -p /etc/netns/fc10$n;"
			+ " printf \"10.57.0.$n $(hostname)\\n\" > /etc/netns/fc10$n/hosts;"
			+ " ip link add eth0 netns fc10$n type veth peer name v$n netns fc10x; ip -n fc10x link set v$n master br0 up;"
			+ " ip -n fc10$n link set lo up; ip -n fc10$n addr add 10.57.0.$n/24 dev eth0; ip -n fc10$n link set eth0 up;"
			+ " ip -n fc10$n route add 224.0.0.0/4 dev eth0; done";
		Process server = null, client = null;
		try {
			assertEquals(0, new ProcessBuilder("sh", "-c", sh).inheritIO().start().waitFor());
			String cp = System.getProperty("java.class.path");
			server = new ProcessBuilder("ip", "netns", "exec", "fc101", "java", "-cp", cp, "FCServer", "54100",
				dir + "/users", dir + "/rec", "239.57.0.1").redirectErrorStream(true).start();
			client = new ProcessBuilder("ip", "netns", "exec", "fc102", "java", "-cp", cp, "MasterClient", "mistc",
				"54020", "5.2", "0", "0", "54020", "1", "0").redirectErrorStream(true).start();
			BufferedReader mistc = new BufferedReader(new InputStreamReader(client.getInputStream()));
			for (String line; !(line = mistc.readLine()).contains("GUI built (29)"); ) ;	// MISTC listens
			client.getOutputStream().write(("fc 0 54022 239.57.0.1 54100 0 1852 CS101 prof ppw 0 0\n").getBytes());
			client.getOutputStream().flush();
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			for (String line; !(line = out.readLine()).equals("<- prof 18 0"); ) ;	// 33 taken, 18 sent
			assertEquals("-> prof 38 48", out.readLine());
		} finally {
			if (client != null) client.destroyForcibly();
			if (server != null) server.destroyForcibly();
			new ProcessBuilder("sh", "-c", "for n in x 1 2; do ip netns del fc10$n; done; rm -rf /etc/netns/fc101 /etc/netns/fc102")
				.start().waitFor();
		}
	}
}
