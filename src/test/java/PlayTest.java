/*
 * Runs PLAY, and in one test REC, as separate JVMs with this test's classpath, then plays PLAY's
 * master client over a plain or TLS socket. play() starts PLAY and connects. It sends the 64-byte
 * session variable and starts a reader thread. That thread parses each frame into the queue `in`,
 * answering every numbered 'I' frame with a 'q' ack. Tests steer playback with 'R' frames from
 * r(), then wait on the queue with next(), until() or qs(). They compare the 'Q' frames against
 * expected() for a file built by lecture(). The reader thread and r() both write to `out`, so both
 * hold this object's lock.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;
import javax.net.SocketFactory;
import javax.net.ssl.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

// PLAY run from its command line (single mode), the test as the master client on its data port
@Timeout(90)
class PlayTest {
	/**
	 * Kept when a test fails, so the .log files that java() writes here stay for inspection.
	 */
	@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir;
	static final PLAY P = new PLAY();
	List<Process> procs = new ArrayList<>();
	Socket socket;
	OutputStream out;
	/**
	 * A received frame: its letter, the record type of a 'Q' frame (0 otherwise), its body, and
	 * its arrival time in ms, which the timing assertions use.
	 */
	record F(char c, int type, byte[] b, long t) {}
	BlockingQueue<F> in = new LinkedBlockingQueue<>();
	/**
	 * Read by java() at start time, so it must be set before the process is started, as the
	 * privacy test does with its keystore properties.
	 */
	String[] jvm = {};                      // JVM options of the programs started
	/**
	 * Replaced by a TLS factory in the privacy test, so connect() opens TLS sockets.
	 */
	SocketFactory sockets = SocketFactory.getDefault();
	long sessionDelay = 0;                  // ms before the master client sends its session variable

	@AfterEach void end() throws Exception {
		if (socket != null) socket.close();
		for (Process p : procs) p.destroyForcibly().waitFor();
	}

	/**
	 * Output and errors of each process go to "<class>.log" in the temp dir;
	 * playTimeLoggedWithoutThePause reads PLAY.log back.
	 */
	Process java(String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path")));
		cmd.addAll(List.of(jvm));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve(args[0] + ".log").toFile()).start();
		procs.add(p);
		return p;
	}

	/**
	 * Retries every 200 ms while the new process is still starting to listen, and gives up with
	 * the last IOException after 52 failed tries.
	 */
	Socket connect(int port) throws Exception {
		for (int i = 0; ; i++)
			try { return sockets.createSocket("localhost", port); } catch (IOException e) { if (i > 50) throw e; Thread.sleep(200); }
	}

	// starts PLAY and connects as its master client: 64-byte session variable, then frames are read
	Process play(int port, String... more) throws Exception {
		List<String> a = new ArrayList<>(List.of("PLAY", "0", "0", "" + port));
		a.addAll(List.of(more));
		Process p = java(a.toArray(new String[0]));
		socket = connect(port);
		out = socket.getOutputStream();
		// The delay comes after the connect, so PLAY has accepted the socket but waits for the
		// session variable.
		Thread.sleep(sessionDelay);
		out.write(new byte[64]);
		DataInputStream d = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// The reader ends quietly on the IOException that closing the socket causes.
		new Thread(() -> { try { while (true) read(d); } catch (IOException e) { } }).start();
		return p;
	}

	/**
	 * 'Q' frames carry two more header bytes, of which the second is the record type. 'I' and 'Q'
	 * bodies are exactly len bytes, all other frames len + 2. An 'I' body starts with its chunk
	 * number plus 10000. For example, 10003 is acked as 'q' 0 0 with 3 as two bytes.
	 */
	void read(DataInputStream d) throws IOException {
		char c = (char) d.readUnsignedByte();
		int len = P.bytesToShort(d.readByte(), d.readByte()), type = 0;
		if (c == 'Q') { d.readByte(); type = d.readByte(); }
		byte[] b = new byte[c == 'I' || c == 'Q' ? len : len + 2];
		d.readFully(b);
		int sn = c == 'I' ? P.bytesToShort(b[0], b[1]) - 10000 : -1;
		// Locked because r() writes on the same stream from the test thread.
		if (sn >= 0)
			synchronized (this) { out.write(new byte[] {'q', 0, 0, P.shortToByte1(sn), P.shortToByte2(sn)}); }
		in.add(new F(c, type, b, System.currentTimeMillis()));
	}

	// 'R' ts4 len2 sn2 flag1 and the 15-byte body: 'O' file, or 'L' 0 0 code arg4 with '0' filler
	synchronized void r(int code, int arg) throws IOException {
		byte[] f = new byte[25], body = "O00000000000000".getBytes();
		f[0] = 'R';
		f[6] = 15;
		if (code < 0) body[1] = (byte) arg;
		else {
			body[0] = 'L'; body[1] = body[2] = 0; body[3] = (byte) code;
			System.arraycopy(P.intToBytes(arg), 0, body, 4, 4);
		}
		System.arraycopy(body, 0, f, 10, 15);
		out.write(f);
		out.flush();
	}

	/**
	 * Frames of another letter are dropped. Each wait is at most 8 s, so a test fails only after 8
	 * s without any frame at all.
	 */
	F next(char c) throws Exception {       // c 0: any frame
		for (F f; (f = in.poll(8, TimeUnit.SECONDS)) != null; )
			if (c == 0 || f.c == c) return f;
		return fail("no " + c);
	}

	// the frames up to the first c, and the zip they carried in 'I' frames
	ByteArrayOutputStream until(char c) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		for (F f; (f = next((char) 0)).c != c; )
			if (f.c == 'I') zip.write(f.b, 2, f.b.length - 2);
		return zip;
	}

	/**
	 * Collects n 'Q' frames and drops all others between them.
	 */
	List<F> qs(int n) throws Exception {
		List<F> l = new ArrayList<>();
		while (l.size() < n) l.add(next('Q'));
		return l;
	}

	/**
	 * Tests identify a slide by byte 40, its number; bytes 11 and 35 are set the same for every
	 * slide.
	 */
	static byte[] slide(int no) {
		byte[] b = new byte[60];
		b[11] = 1;
		b[35] = 16;
		b[40] = (byte) no;
		return b;
	}

	// cover slide, the app-data zip (as REC writes it), the 365-byte header, then per slide a
	// slide record and audio records 100 ms apart; audio record k of the data has 300 + k bytes;
	// slide 2 follows a 5 s gap with flag 1 (a resume)
	static byte[] lecture(int slides, int audio, byte[] zip) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(RecTest.record(1000, 1, 1, slide(0)));
		if (zip != null) {
			// The zip's start and end record: the name sits at offset 2, padded to 19 characters.
			// Byte 0 is 0 for the start record and 1 for the end record written after the chunks.
			byte[] h = new byte[29];
			System.arraycopy("lecture.zip        ".getBytes(), 0, h, 2, 19);
			o.write(RecTest.record(1000, 123, 0, h));
			int sn = 0;
			// Chunks are 1250 bytes, each behind a 2-byte number. The loop runs one step past the
			// data, so the last chunk is always empty. For example, 3000 bytes give chunks 0 to 3
			// of 1250, 1250, 500 and 0 bytes. The Math.min keeps the copy's source offset in range
			// for that empty chunk.
			for (int at = 0; at < zip.length + 1250; at += 1250, sn++) {   // the last one empty
				byte[] c = new byte[2 + Math.max(0, Math.min(1250, zip.length - at))];
				c[0] = P.shortToByte1(sn); c[1] = P.shortToByte2(sn);
				System.arraycopy(zip, Math.min(at, zip.length), c, 2, c.length - 2);
				o.write(RecTest.record(1000, 124, 0, c));
			}
			h[0] = 1;
			o.write(RecTest.record(1000, 123, 0, h));
		}
		// A 356-byte body plus the 9-byte record head makes the 365-byte header.
		o.write(RecTest.record(1000, 0, 0, new byte[356]));
		long ts = 100000;
		// k runs across all slides, so every audio size is distinct: with 6 audio per slide, slide
		// 1 has 300 to 305 and slide 2 has 306 to 311. Slide 1 starts at ts 100000. Slide 2 comes
		// 5 s after slide 1's last audio, and both carry flag 1.
		for (int s = 1, k = 0; s <= slides; s++) {
			if (s == 2) ts += 5000;
			o.write(RecTest.record(ts, 1, s <= 2 ? 1 : 0, slide(s)));
			for (int a = 0; a < audio; a++, k++)
				o.write(RecTest.record(ts += 100, 0, 0, new byte[300 + k]));
		}
		return o.toByteArray();
	}

	static byte[] zip(int randomBytes) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("notes.txt"));
			z.write("hello".getBytes());
			z.putNextEntry(new ZipEntry("data.bin"));
			byte[] r = new byte[randomBytes];
			new Random(3).nextBytes(r);
			z.write(r);
		}
		return b.toByteArray();
	}

	// the Q frames PLAY should send for a file: every record but the zip ones, as {type, size}
	static List<String> expected(byte[] f) {
		List<String> l = new ArrayList<>();
		// Records are a 9-byte head with the body length in bytes 4 and 5 and the type in byte 7.
		// The loop stops when fewer than 9 bytes remain.
		for (int p = 0; p + 9 <= f.length; p += 9 + P.bytesToShort(f[p + 4], f[p + 5]))
			if (f[p + 7] != 123 && f[p + 7] != 124) l.add(f[p + 7] + "/" + P.bytesToShort(f[p + 4], f[p + 5]));
		return l;
	}

	static List<String> got(List<F> l) {
		List<String> r = new ArrayList<>();
		for (F f : l) r.add(f.type + "/" + f.b.length);
		return r;
	}

	@Test void job3PlaysUnderRControlWithZipFramesAndEndsWithItsClient() throws Exception {
		byte[] zip = zip(3000), file = lecture(2, 6, zip);
		Files.write(dir.resolve("lecture-24.01.10-0900.nwr"), file);
		// Listed with a folder and never connected to; the last assertion expects it to exit by
		// itself.
		Process alone = java("PLAY", "0", "0", "41524", dir.toString(), "0"); // no master client comes
		Process p = play(41520, dir.resolve("lecture-24.01.10-0900.nwr").toString(), "0");
		r(11, 0);
		// The 'X' body holds the file list from byte 2.
		assertEquals("lecture-24.01.10-0900.nwr", new String(next('X').b, 2, 25));
		r(-1, 0);
		assertEquals(0, next('J').b[0], "zip start");
		assertArrayEquals(zip, until('S').toByteArray());
		r(1, 0);
		List<F> q = qs(expected(file).size());
		assertEquals(expected(file), got(q), "every record in order, the last one too");
		// With lecture(2, 6) the Q frames are: 0 cover, 1 header, 2 slide 1, 3 to 8 its audio, and
		// 9 slide 2. So slide1 spans five 100 ms gaps (about 500 ms), and resume measures the
		// flag-1 slide after the 5 s gap.
		long slide1 = q.get(8).t - q.get(3).t, resume = q.get(9).t - q.get(8).t;
		assertTrue(slide1 > 400 && slide1 < 750, "5 records 100 ms apart took " + slide1);
		assertTrue(resume < 150, "a flag-1 record after a 5 s gap took " + resume);
		socket.close();
		assertTrue(p.waitFor(15, TimeUnit.SECONDS), "PLAY ends with its master client");
		assertTrue(alone.waitFor(20, TimeUnit.SECONDS), "PLAY ends 15 s after no master client came");
	}

	@Test void job3PrivacyModeListsOpensWithZipAndPlays() throws Exception {
		Path ks = dir.resolve("play.p12");
		// One RSA keystore serves both sides: the spawned JVM uses it as its key store, and the
		// test's TLS client trusts the same store.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "play",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", ks.toString(), "-storepass", "playpass").start().waitFor());
		jvm = new String[] {"-Djavax.net.ssl.keyStore=" + ks, "-Djavax.net.ssl.keyStorePassword=playpass"};
		TrustManagerFactory t = TrustManagerFactory.getInstance("PKIX");
		t.init(KeyStore.getInstance(ks.toFile(), "playpass".toCharArray()));
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(null, t.getTrustManagers(), null);
		sockets = c.getSocketFactory();
		byte[] zip = zip(30000), file = lecture(1, 3, zip);     // 25 zip chunks, past the acked 21st
		Files.write(dir.resolve("p.nwr"), file);
		play(41570, dir.resolve("p.nwr").toString(), "1");
		r(11, 0);
		assertEquals("p.nwr", new String(next('X').b, 2, 5));
		r(-1, 0);
		assertArrayEquals(zip, until('S').toByteArray());
		r(1, 0);
		assertEquals(expected(file), got(qs(expected(file).size())));
		Process p = java("PLAY", "0", "0", "41574", dir.resolve("p.nwr").toString(), "1");
		// A non-TLS client against the privacy-mode port ("1" as last argument).
		sockets = SocketFactory.getDefault();   // a plain client: its handshake fails
		connect(41574).getOutputStream().write(new byte[64]);
		assertTrue(p.waitFor(10, TimeUnit.SECONDS), "PLAY ends after a failed handshake");
	}

	@Test void job4PlaysWhatRecRecordedCoverSlideFirst() throws Exception {
		Path rec = dir.resolve("rec");
		Files.createDirectories(rec.resolve("COVERSLIDES"));
		Files.createDirectories(rec.resolve("lecture"));
		Files.write(rec.resolve("COVERSLIDES/lecture.nwt"), RecTest.record(5, 1, 1, slide(9)));
		Process recorder = java("REC", "0", "41530", rec.toString(), "0", "lecture");
		try (Socket s = connect(41530)) {
			new Thread(() -> { try { s.getInputStream().transferTo(OutputStream.nullOutputStream()); } catch (IOException e) { } }).start();
			for (int i = 0; i < 50; i++) {
				// Control frames start with 0x52. Code 2 at step 5 starts recording and code 0 at
				// step 45 stops it. Data goes every 50 ms as 0x50, with slides at steps 10 and 30.
				if (i == 5 || i == 45) { // record, stop
					byte[] c = new byte[21];
					c[11] = (byte) (i == 5 ? 2 : 0);
					s.getOutputStream().write(0x52);
					s.getOutputStream().write(RecTest.record(System.currentTimeMillis(), 0, 0, c));
				}
				s.getOutputStream().write(0x50);
				s.getOutputStream().write(RecTest.record(System.currentTimeMillis(), i % 20 == 10 ? 1 : 0, 0, i % 20 == 10 ? slide(i) : new byte[400 + i]));
				Thread.sleep(50);
			}
		}
		assertTrue(recorder.waitFor(15, TimeUnit.SECONDS));
		Path made = Files.list(rec.resolve("lecture")).findFirst().get();
		byte[] file = Files.readAllBytes(made);
		play(41532, made.toString(), "0");
		r(11, 0);
		r(-1, 0);
		r(1, 0);
		List<F> q = qs(expected(file).size());
		assertEquals(expected(file), got(q));
		assertEquals(9, q.get(0).b[40], "the cover slide first");
	}

	@Test void seekPauseResumeAndSlideSteps() throws Exception {
		// Messages are counted from 0 without the zip records: 0 cover, 1 header, 2 slide 1, 3
		// audio 300, 4 audio 301. qs(8) thus stops after audio 304.
		byte[] file = lecture(3, 8, zip(100));  // seek numbers count no zip records
		Files.write(dir.resolve("a.nwr"), file);
		play(41540, dir.toString(), "0");
		r(11, 0);
		r(-1, 0);
		r(1, 0);
		qs(8);                                  // into slide 1
		r(3, 0);                                // pause: at most the record in flight
		// The record already in flight arrives in these 300 ms and is then cleared, so the next
		// 700 ms must stay silent.
		Thread.sleep(300);
		in.clear();
		Thread.sleep(700);
		assertTrue(in.stream().noneMatch(f -> f.c == 'Q'), "nothing while paused");
		long resumed = System.currentTimeMillis();
		r(1, 0);
		assertTrue(next('Q').t - resumed < 300, "the pause is not replayed");
		r(6, 4);                                // seek to message 4 (audio 301) pauses there
		Thread.sleep(500);
		in.clear();
		r(1, 0);
		assertEquals(301, next('Q').b.length, "seek lands on message 4");
		r(4, 0);                                // next slide: slide 2 after the record in flight and one before it
		List<F> n = qs(3);
		assertTrue(n.stream().anyMatch(x -> x.type == 1 && x.b[40] == 2), got(n).toString());
		qs(3);
		r(5, 0);                                // previous slide: back to slide 1
		n = qs(3);
		assertTrue(n.stream().anyMatch(x -> x.type == 1 && x.b[40] == 1), got(n).toString());
	}

	@Test void playTimeLoggedWithoutThePause() throws Exception {
		// a.nwr holds 60 audio records, 6 s of play; b.nwr holds 25, 2.5 s. Playing 1 s three
		// times gives "3" at the stop, b played through gives "2", and the time after its end
		// gives "0".
		Files.write(dir.resolve("a.nwr"), lecture(1, 60, null));
		Files.write(dir.resolve("b.nwr"), lecture(1, 25, null));
		Process p = play(41590, dir.toString(), "0");
		r(11, 0);
		r(-1, 0);
		next('S');
		r(1, 0);                                // play 1 s, pause 3 s, play 1 s, seek (a pause), play 1 s, pause 2 s, stop
		Thread.sleep(1000);
		r(3, 0);
		Thread.sleep(3000);
		r(1, 0);
		Thread.sleep(1000);
		r(6, 30);
		Thread.sleep(1000);
		r(1, 0);
		Thread.sleep(1000);
		r(3, 0);
		Thread.sleep(2000);
		r(0, 0);
		r(-1, 1);                               // b.nwr (2.5 s) played to its end, and 2 s later the master client goes
		next('S');
		r(1, 0);
		Thread.sleep(4500);
		socket.close();
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("elapsed time:(\\d+) seconds").matcher(Files.readString(dir.resolve("PLAY.log")));
		List<String> seconds = new ArrayList<>();
		while (m.find()) seconds.add(m.group(1));
		assertEquals(List.of("3", "2", "0"), seconds, "seconds played: at the stop, at the end of b.nwr, after it");
	}

	@Test void lateSessionVariableThenAnEmptyRecording() throws Exception {
		Files.write(dir.resolve("a.nwr"), new byte[0]);
		Files.write(dir.resolve("b.nwr"), lecture(1, 2, null));
		// PLAY has accepted the connection but gets the session variable only 10.5 s later.
		sessionDelay = 10500;                   // within PLAY's 20 s wait for it
		Process p = play(41580, dir.toString(), "0");
		r(11, 0);
		byte[] x = next('X').b;
		assertEquals("a.nwr/b.nwr", new String(x, 2, x.length - 2));
		r(-1, 0);                               // the empty one: the session ends, and with it PLAY
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
	}

	@Test void fileListAndLastFilePlaysAgain() throws Exception {
		Files.write(dir.resolve("a-long-recording-name.nwr"), lecture(1, 2, null));
		Files.write(dir.resolve("b.nwr"), lecture(1, 13, null));
		play(41550, dir.toString(), "0");
		r(11, 0);
		byte[] x = next('X').b;
		assertEquals("a-long-recording-name.nwr/b.nwr", new String(x, 2, x.length - 2), "the whole names");
		r(-1, 7);                               // a file number past the list: the last file
		byte[] m = next('S').b;
		// b.nwr holds 16 messages (cover, header, slide and 13 audio) over 1.3 s, reported as 1
		// whole second.
		assertArrayEquals(new byte[] {10, 0, 16, 1}, new byte[] {m[3], m[12], m[11], m[16]}, "opened, stopped, 16 messages, 1 s");
		for (int i = 0; i < 2; i++) {           // played to its end, it plays again
			r(1, 0);
			assertEquals(expected(lecture(1, 13, null)), got(qs(16)));
			Thread.sleep(500);
		}
	}

	@Test void appDataZipUnpackedInFolderAndLongZipAcked() throws Exception {
		Files.write(dir.resolve("z.nwr"), lecture(1, 2, zip(100)));
		Files.createDirectories(dir.resolve("app"));
		// The fourth argument is the app-data folder. The zip is unpacked under "lecture", the
		// name in the zip's start record.
		play(41560, dir.resolve("z.nwr").toString(), "0", dir.resolve("app").toString());
		r(11, 0);
		r(-1, 0);
		next('S');
		assertEquals("hello", Files.readString(dir.resolve("app/lecture/notes.txt")));
		// Ends the first PLAY and its socket. The list is cleared so the teardown does not wait on
		// it again, and the queue is emptied of its leftover frames.
		end();
		procs.clear();
		in.clear();
		byte[] zip = zip(40000);
		Files.write(dir.resolve("big.nwr"), lecture(1, 2, zip));
		play(41562, dir.resolve("big.nwr").toString(), "0");
		r(11, 0);
		r(-1, 0);
		assertArrayEquals(zip, until('S').toByteArray(), "all 33 chunks, past the acked one");
	}
}
