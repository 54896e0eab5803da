/*
 * Runs MISTC's main in this JVM with Peer standing in for the master client: MISTC sends to Peer's
 * port and listens one port above it, where Peer's acks and the test's messages go. Tests run in
 * method-name order because they share that one MISTC and its windows, and each job starts from
 * the state the earlier ones left. expect reads MISTC's messages by code, listener injects
 * messages, and find, window, click and until reach and wait on Swing components. Job 5 and the
 * Sender rule use their own peers, ports, processes or Sender.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * MISTC as its main joins it, with a UDP peer in the test as the master client (Xvfb).
 */
@Timeout(60)
@TestMethodOrder(MethodOrderer.MethodName.class)
class MistcTest {
	/**
	 * Passed to MISTC in main's arguments; MISTC listens on PORT + 1.
	 */
	static final int PORT = 52600;
	static InetAddress lo;
	static Peer peer;

	/** The master client: acks every datagram as [0][seq][code] and queues it. */
	static class Peer extends Thread {
		DatagramSocket socket;
		/**
		 * Filled by the receive thread and drained by expect on the test thread; the blocking
		 * queue lets both share it without locks.
		 */
		BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
		boolean ack = true;
		Peer(int port) throws Exception {
			socket = new DatagramSocket(port, lo);
			setDaemon(true);
			start();
		}
		public void run() {
			byte[] b = new byte[512];
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				try {
					socket.receive(p);
					// The copy is needed because the 512-byte buffer is reused by the next
					// receive; it also drops the unused tail.
					byte[] m = new byte[p.getLength()];
					System.arraycopy(b, 0, m, 0, m.length);
					if (ack)
						send(socket.getLocalPort() + 1, 0, m[0], m[1]);
					got.add(m);
				} catch (Exception e) {
					// Any failure, closing the socket included, ends the thread.
					return;
				}
			}
		}
		void send(int port, int... v) throws Exception {
			byte[] p = new byte[v.length];
			for (int i = 0; i < v.length; i++)
				p[i] = (byte) v[i];
			socket.send(new DatagramPacket(p, p.length, lo, port));
		}
		void listener(int... v) throws Exception {
			send(socket.getLocalPort() + 1, v);
		}
		/** The next datagram with this code (others are skipped). */
		byte[] expect(int code) throws Exception {
			// One 8-second budget covers all polls, so skipped messages use it up; a poll with a
			// negative wait returns null at once.
			long end = System.currentTimeMillis() + 8000;
			byte[] m;
			String seen = "";
			while ((m = got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (m[1] == code)
					return m;
				seen += " " + m[1];
			}
			fail("no message " + code + ", got" + seen);
			return null;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		lo = InetAddress.getByName("127.0.0.1");
		peer = new Peer(PORT);
		// main runs on a daemon thread so it cannot keep the test JVM alive; nothing touches the
		// GUI until outerFrame is set.
		Thread main = new Thread(() -> MISTC.main(new String[] { "5.2.4", "0", "225.0.0.1", "" + PORT, "1", "62004" }));
		main.setDaemon(true);
		main.start();
		until(() -> MISTC.outerFrame != null);
	}

	@AfterAll
	static void close() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/**
	 * Depth-first in component order: the first match is returned, a matching container's children
	 * are not searched, and null means nothing matched.
	 */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && test.test(type.cast(x)))
				return type.cast(x);
			if (x instanceof Container) {
				T t = find((Container) x, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Polls up to 50 times, 100 ms apart (about 5 s), for a showing Frame with exactly this title.
	 */
	static Window window(String title) throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Frame && ((Frame) w).getTitle().equals(title))
					return w;
		fail("no window " + title);
		return null;
	}

	/**
	 * Dispatched on the event thread, and waited for, as a single MOUSE_CLICKED at (2, 2); no
	 * press or release is sent, so only mouseClicked listeners see it.
	 */
	static void click(Component c) throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
			new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false)));
	}

	/**
	 * Polls for about 5 s, then asserts one more evaluation, so a condition that turns true during
	 * the last sleep still passes.
	 */
	static void until(java.util.function.BooleanSupplier b) throws Exception {
		for (int i = 0; i < 50 && !b.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(b.getAsBoolean());
	}

	@Test
	void job1StartSendsConnectGuiBuiltGeometryAndAudioConnect() throws Exception {
		// The first messages after start-up: a 30-byte code 6 whose bytes 2-5 hold two shorts, 165
		// and 200, then code 29, a 2-byte code 0, and a second code 0 carrying 62004, the last
		// argument given to main.
		byte[] geometry = peer.expect(6);
		assertEquals(30, geometry.length);
		assertEquals(165, REC.bytesToShort(geometry[2], geometry[3]));
		assertEquals(200, REC.bytesToShort(geometry[4], geometry[5]));
		peer.expect(29);
		byte[] connect = peer.expect(0);
		assertEquals(2, connect.length);
		byte[] audio = peer.expect(0);
		assertEquals(62004, REC.bytesToShort(audio[2], audio[3]));
		Window w = window("MISTC");
		assertSame(MISTC.outerFrame, w);
		assertTrue(MISTC.outerFrame.masterGui.isShowing());
		assertTrue(MISTC.outerFrame.guiPanelSf.isShowing());
	}

	@Test
	void job2AudioStripFollowsStatesLevelSlidersAndSendsItsCodes() throws Exception {
		GUIPanelSf strip = MISTC.outerFrame.guiPanelSf;
		window("MISTC");
		// Code 14 carries the slider levels 40 and 70 that code 32 later reports; three code 16
		// messages then bring the strip to CAPTURING in blue.
		peer.listener(1, 14, 40, 70, 3);
		for (int i = 0; i < 3; i++)
			peer.listener(1, 16);
		until(() -> find(strip, JLabel.class, l -> l.getText().contains("CAPTURING")) != null);
		JLabel caption = find(strip, JLabel.class, l -> l.getText().contains("CAPTURING"));
		assertEquals(new Color(0, 0, 255), caption.getForeground());
		// a longer packet, then a short state packet: the sliders keep 40 and 70
		peer.listener(1, 99, 9, 9, 9);
		peer.listener(1, 17);
		until(() -> find(strip, JLabel.class, l -> l.getText().contains("RECEIVING")) != null);
		JScrollBar speaker = find(strip, JScrollBar.class, s -> true);
		assertEquals(40, speaker.getValue());
		// Code 11 with level 55 lights the ten-segment meter up to index 5 in green and leaves
		// index 6 grey.
		peer.listener(1, 11, 55);
		Container bar = find(strip, Container.class, c -> c.getComponentCount() == 10);
		until(() -> bar.getComponent(5).getBackground().equals(new Color(0, 200, 0)));
		assertEquals(new Color(150, 150, 150), bar.getComponent(6).getBackground());

		TopPanelSf top = strip.topPanel;
		click(top.send);
		byte[] send = peer.expect(32);
		// Send reports the two slider levels set by code 14.
		assertArrayEquals(new byte[] { 40, 70 }, new byte[] { send[2], send[3] });
		click(top.stop);
		peer.expect(33);
		// Moving the speaker slider sends code 44 with its new value.
		speaker.setValue(45);
		assertEquals(45, peer.expect(44)[2]);
		peer.listener(1, 51);
		// The sound test is clicked only once code 51 has marked the sender initialised.
		until(() -> MISTC.sender.newsfInitialized);
		click(top.test);
		click(find(window("Full Sound Test"), JButton.class, b -> b.getText().equals("OK")));
		peer.expect(38);
		assertTrue(top.about.isShowing());
		click(top.about);
		window("About NEWSF").dispose();
	}

	@Test
	void job3FunctionButtonsSendTheirCodesAndTakeTheColourSent() throws Exception {
		BottomPanelG row = MISTC.outerFrame.masterGui.bottomPanel;
		// Six status codes set up the row. Each click below sends its code and locks the row until
		// a reply code unlocks it, which also sets the button's colour.
		for (int code : new int[] { 26, 29, 35, 38, 41, 46 })
			peer.listener(1, code);
		until(() -> row.video.isShowing() && !row.buttonsLocked);
		click(row.video);
		peer.expect(21);
		peer.listener(1, 28);
		until(() -> row.video.getBackground() == Color.PINK && !row.buttonsLocked);
		click(row.whitebd);
		peer.expect(22);
		peer.listener(1, 30);
		until(() -> !row.buttonsLocked);
		assertSame(Color.LIGHT_GRAY, row.whitebd.getBackground());
		click(row.floor);
		peer.expect(24);
		peer.listener(1, 36);
		until(() -> !row.buttonsLocked);
		click(row.record);
		peer.expect(25);
		// Record turns pink at once on the click, before any reply; 39 then 46 unlock the row and
		// turn it grey again.
		assertSame(Color.PINK, row.record.getBackground());
		peer.listener(1, 39);
		peer.listener(1, 46);
		until(() -> !row.buttonsLocked && row.record.getBackground() == Color.LIGHT_GRAY);
		click(row.play);
		peer.expect(26);
		peer.listener(1, 43);
		until(() -> row.play.isShowing() && row.play.getBackground() == Color.PINK);
	}

	/**
	 * Type, mode, text length, then the text bytes; the length takes one value, so the text must
	 * fit in a byte's range.
	 */
	static int[] alert(int type, int mode, String message) {
		byte[] text = message.getBytes();
		int[] p = new int[3 + text.length];
		p[0] = type; p[1] = mode; p[2] = text.length;
		for (int i = 0; i < text.length; i++)
			p[3 + i] = text[i];
		return p;
	}

	/** The showing alert window with this text. */
	static Window alertWindow(String text) throws Exception {
		// Waits up to 12 s, longer than window's 5 s, since an alert closed unanswered comes back
		// within 10 s.
		for (int i = 0; i < 120; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JLabel.class, l -> l.getText().equals(text)) != null)
					return w;
		fail("no alert " + text);
		return null;
	}

	@Test
	void job4AlertsShowTheirTextAndAnswer() throws Exception {
		// Type 2, mode 2 offers CANCEL, answered with code 4; type 3, mode 0 answers OK with code
		// 41.
		peer.listener(alert(2, 2, "Save the session?"));
		Window alert = window("MISTC Master Client message");
		assertNotNull(find(alert, JLabel.class, l -> l.getText().equals("Save the session?")));
		click(find(alert, JButton.class, b -> b.getText().equals("CANCEL")));
		peer.expect(4);
		peer.listener(alert(3, 0, "Save the session?"));
		alert = window("MISTC Master Client message");
		click(find(alert, JButton.class, b -> b.getText().equals("OK") && b.isShowing()));
		peer.expect(41);
		// two alerts open at once: the first, closed unanswered, still comes back (within 10 s)
		peer.listener(alert(2, 0, "first"));
		Window first = alertWindow("first");
		peer.listener(alert(2, 0, "second"));
		Window second = alertWindow("second");
		// WINDOW_CLOSING is the event a title-bar close sends; the same window object must show
		// again afterwards.
		javax.swing.SwingUtilities.invokeAndWait(() -> first.dispatchEvent(new java.awt.event.WindowEvent(first,
			java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertSame(first, alertWindow("first"));
		click(find(first, JButton.class, b -> b.getText().equals("OK") && b.isShowing()));
		click(find(second, JButton.class, b -> b.getText().equals("OK") && b.isShowing()));
	}

	@Test
	void job5QuitCodeEndsMistcAfterShutdownAndSoDoesSigterm() throws Exception {
		// A peer on its own port, so the separate MISTC processes never reach the in-process one.
		Peer child = new Peer(52620);
		for (int sigterm = 0; sigterm < 2; sigterm++) {
			Process mistc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath(), "MISTC", "5.2.4", "0", "225.0.0.1", "52620", "1", "62004")
				.inheritIO().start();
			try {
				// The two code-0 messages must total 6 bytes, as the 2-byte connect and 4-byte
				// audio connect do.
				assertEquals(4, child.expect(0).length + child.expect(0).length - 2); // connect, audio connect
				if (sigterm == 1) {
					// On Unix destroy sends SIGTERM, which runs shutdown hooks; MISTC must exit
					// within 10 s.
					mistc.destroy(); // the shutdown hook must not hang without a recorder
					assertTrue(mistc.waitFor(10, TimeUnit.SECONDS));
					continue;
				}
				// Code 1 makes MISTC answer with code 2 and exit with status 0.
				child.listener(1, 1);
				child.expect(2);
				assertTrue(mistc.waitFor(10, TimeUnit.SECONDS));
				assertEquals(0, mistc.exitValue());
			} finally {
				// Kills a process left running by a failed assertion; after a normal exit it has
				// no effect.
				mistc.destroyForcibly();
			}
		}
		child.socket.close();
	}

	@Test
	void ruleParseArgsSplitsOnBlanksKeepsQuotedGroupsAndStopsAtNul() {
		OuterFrame f = MISTC.outerFrame;
		// The first two bytes are skipped, blanks split words, double quotes keep a group together
		// and NUL ends the input; blanks alone give no words.
		assertArrayEquals(new String[] { "a", "b c", "d" }, f.parseArgs("..a \"b c\" d\0junk".getBytes()));
		assertArrayEquals(new String[] { "0", "5000" }, f.parseArgs("..0 5000".getBytes()));
		assertEquals(0, f.parseArgs("..\0".getBytes()).length);
		assertEquals(0, f.parseArgs("..   \0".getBytes()).length);
	}

	@Test
	void ruleCode44TakesThePlayPanelOutOfTheWindow() throws Exception {
		// A fake playback server on 52651, one above the 52650 sent in code 22, answering the list
		// command with one five-byte name.
		java.net.ServerSocket play = new java.net.ServerSocket(52651, 1, lo);
		Thread t = new Thread(() -> {
			try (java.net.Socket s = play.accept()) {
				s.getInputStream().read(new byte[15]); // the list command
				s.getOutputStream().write(new byte[] { 'X', 0, 5, 0, 0, 'a', '.', 'n', 'w', 'r' });
				s.getInputStream().read(new byte[100]);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			byte[] args = "0 52650".getBytes();
			// One slot more than the text needs, so the trailing 0 ends the arguments as a NUL.
			int[] p = new int[args.length + 3];
			p[0] = 1; p[1] = 22;
			for (int i = 0; i < args.length; i++)
				p[2 + i] = args[i];
			// Clearing the queue makes expect(6) below find a layout sent after the panel opened,
			// not an earlier one.
			peer.got.clear();
			peer.listener(p);
			until(() -> MISTC.outerFrame.pcPanelReady && MISTC.outerFrame.pcPanel.isShowing());
			peer.expect(6); // the layout that shows it is done
			PCPanel pc = MISTC.outerFrame.pcPanel;
			peer.listener(1, 44);
			until(() -> MISTC.outerFrame.pcPanel == null);
			assertFalse(pc.isShowing());
			// a second 44, with no panel left, leaves the listener working
			peer.listener(1, 44);
			// Code 24 only sets the floor flag if the listener kept working after the second 44.
			peer.listener(1, 24);
			until(() -> OuterFrame.weHaveTheFloor);
			peer.listener(1, 25);
		} finally {
			play.close();
		}
	}

	@Test
	void ruleSenderResendsUntilAckedAndMatchesSequenceAndCode() throws Exception {
		// A peer that never acks, so the Sender's resends stay visible.
		Peer p = new Peer(52640);
		p.ack = false;
		Sender s = new Sender(52640);
		try {
			s.sendMessage(33, null);
			s.sendMessage(32, new byte[] { 1, 2 });
			byte[] first = p.expect(33);
			// With no ack the same datagram, sequence byte included, comes again within 3 s.
			byte[] again = p.got.poll(3, TimeUnit.SECONDS);
			assertArrayEquals(first, again);
			// Acks with the wrong code or the wrong sequence return false and release nothing.
			assertFalse(s.postAck(first[0], (byte) 32));
			assertFalse(s.postAck((byte) (first[0] + 1), (byte) 33));
			Thread.sleep(1500);
			for (byte[] m : p.got)
				assertEquals(33, m[1]); // resends only: nothing new goes out before the ack
			// The right ack releases the queue: 32 goes next with the following sequence number.
			assertTrue(s.postAck(first[0], (byte) 33));
			byte[] next = p.expect(32);
			assertEquals(first[0] + 1, next[0]);
			// an ack that comes twice, the second time while the queue is empty, acks no later message
			s.postAck(next[0], (byte) 32);
			Thread.sleep(200);
			// This second ack arrives with nothing outstanding and must not carry over: afterwards
			// only 34 is resent while 35 waits.
			s.postAck(next[0], (byte) 32);
			s.sendMessage(34, null);
			s.sendMessage(35, null);
			p.expect(34);
			Thread.sleep(1500);
			for (byte[] m : p.got)
				assertEquals(34, m[1]);
		} finally {
			p.socket.close();
		}
	}
}
