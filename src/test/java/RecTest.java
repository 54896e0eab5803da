import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// REC run from its command line, the test as the master client on REC's data port
@Timeout(60)
class RecTest {
	@TempDir Path dir;
	Process rec;
	Socket socket;
	OutputStream out;
	BlockingQueue<byte[]> fromREC = new LinkedBlockingQueue<>();
	String sign = "";	// written before the port argument

	void startREC(int port, String... more) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "REC", "0", sign + port, dir.resolve("rec").toString(), "1"));
		cmd.addAll(List.of(more));
		rec = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("rec.log").toFile()).start();
		for (int i = 0; socket == null; i++)
			try { socket = new Socket("localhost", port); } catch (IOException e) { if (i > 50) throw e; Thread.sleep(200); }
		out = socket.getOutputStream();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		new Thread(() -> { try { while (true) { byte[] b = new byte[20]; in.readFully(b); fromREC.add(b); } }
			catch (IOException e) { } }).start();
		audio(6, 0);    // the stream runs before any command, as the master client's does
	}

	@AfterEach void end() throws Exception {
		if (socket != null) socket.close();
		if (rec != null) rec.destroyForcibly().waitFor();
	}

	static byte[] record(long ts, int type, int flag, byte[] body) {
		byte[] r = new byte[9 + body.length];
		System.arraycopy(REC.intToBytes(ts & 0xffffffffL), 0, r, 0, 4);
		r[4] = REC.shortToByte1(body.length);
		r[5] = REC.shortToByte2(body.length);
		r[7] = (byte) type;
		r[8] = (byte) flag;
		System.arraycopy(body, 0, r, 9, body.length);
		return r;
	}

	void send(int code, int type, byte[] body) throws IOException {
		byte[] r = record(System.currentTimeMillis(), type, 0, body);
		out.write(code);
		out.write(r);
		out.flush();
	}

	void audio(int n, int mark) throws Exception {
		for (int i = 0; i < n; i++) { byte[] a = new byte[800]; a[0] = (byte) mark; send(0x50, 0, a); Thread.sleep(50); }
	}

	static byte[] slide(int newSlideCode) {
		byte[] b = new byte[100];
		b[11] = 1;
		b[35] = (byte) newSlideCode;
		return b;
	}

	void control(int code) throws IOException {
		byte[] b = new byte[21];
		b[11] = (byte) code;
		send(0x52, 0, b);
	}

	/** The control message in two parts, 300 ms apart, as the network may deliver it. */
	void controlInTwoParts(int code) throws Exception {
		byte[] r = record(System.currentTimeMillis(), 0, 0, new byte[21]);
		r[9 + 11] = (byte) code;
		out.write(0x52);
		out.write(r, 0, 14);
		out.flush();
		Thread.sleep(300);
		out.write(r, 14, r.length - 14);
		out.flush();
	}

	// waits for a 20-byte 'S' frame: a reply (zeros) or a status ('0's) with the code; audio
	// keeps flowing meanwhile when asked
	void expect(boolean status, int code, boolean sendAudio) throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end) {
			if (sendAudio) audio(2, 0);
			byte[] b = fromREC.poll(100, TimeUnit.MILLISECONDS);
			if (b != null && b[0] == 'S' && b[5] == 'K' && b[6] == code && (b[11] == '0') == status) return;
		}
		fail("no " + (status ? "status " : "reply ") + code);
	}

	// records of a .nwr file as {ts, type, flag, offset, length}
	static List<long[]> records(byte[] f) {
		List<long[]> list = new ArrayList<>();
		for (int p = 0; p + 9 <= f.length; ) {
			int len = REC.bytesToShort(f[p + 4], f[p + 5]);
			list.add(new long[] {new REC().bytesToInt(Arrays.copyOfRange(f, p, p + 4)), f[p + 6] * 256 + f[p + 7], f[p + 8], p + 9, len});
			p += 9 + len;
		}
		return list;
	}

	@Test void job1RecordsPauseResumeStopIntoCourseFile() throws Exception {
		Path rec = dir.resolve("rec"), course = rec.resolve("phys101");
		Files.createDirectories(rec.resolve("COVERSLIDES"));
		Files.createDirectories(course);
		Files.createDirectories(dir.resolve("app"));
		Files.write(rec.resolve("COVERSLIDES/phys101.nwt"), record(7, 1, 0, slide(16)));
		Files.write(rec.resolve("COVERSLIDES/Welcome.nwr"), record(90000, 1, 0, slide(17)));
		Files.write(dir.resolve("app/phys101.zip"), new byte[3000]);
		// an earlier recording of today: its append offer needs RC, so a new file is made
		String today = String.format("phys101-%ty.%<tm.%<td-", LocalDate.now());
		Files.write(course.resolve(today + "0001.nwr"), new byte[0]);
		startREC(41410, "phys101", dir.resolve("app").toString());

		control(2);
		expect(false, 2, false);
		audio(10, 1);
		send(0x50, 1, slide(16));
		control(3);
		expect(false, 3, false);
		audio(5, 9);    // paused: not recorded
		Thread.sleep(1500);
		control(2);
		expect(false, 2, false);
		audio(10, 2);
		control(0);
		expect(false, 0, false);
		socket.close();
		assertTrue(this.rec.waitFor(10, TimeUnit.SECONDS), "REC ends with its master client");

		Path file = Files.list(course).filter(p -> !p.toString().endsWith("-0001.nwr")).findFirst().get();
		assertTrue(file.getFileName().toString().matches(today + "\\d{4}\\.nwr"), file.toString());
		byte[] f = Files.readAllBytes(file);
		List<long[]> r = records(f);
		assertArrayEquals(new long[] {1, 1}, new long[] {r.get(0)[1], r.get(0)[2]}, "cover slide first, flag 1");
		assertArrayEquals(new long[] {r.get(0)[0], 1, 0}, Arrays.copyOf(r.get(1), 3), "then Welcome.nwr, retimed");
		assertEquals(123, r.get(2)[1]);
		assertEquals(124, r.get(3)[1]);
		int h = 1;
		while (r.get(h)[1] != 0) h++;
		assertEquals(123, r.get(h - 1)[1]);
		assertEquals(1, f[(int) r.get(h - 1)[3]], "zip end marker");
		assertEquals(356, r.get(h)[4], "365-byte header");
		List<long[]> data = r.subList(h + 1, r.size());
		assertEquals(21, data.size());
		long elapsed = 0;
		String marks = "";
		for (int i = 0; i < data.size(); i++) {
			long[] d = data.get(i);
			if (d[1] == 0) marks += f[(int) d[3]];
			assertEquals(i == 0 || i == 11 ? 1 : 0, d[2], "flag 1 only after a start or resume");
			if (i > 0 && d[2] != 1) elapsed += Math.max(0, d[0] - data.get(i - 1)[0]);
		}
		assertEquals("11111111112222222222", marks, "no audio from the pause");
		assertTrue(elapsed < data.get(20)[0] - data.get(0)[0] - 900, "pause leaves no gap: " + elapsed);
	}

	@Test void job2StatusSaysNoSlideNoAudioAndRecovers() throws Exception {
		startREC(41420);    // no course or app-data arguments
		control(7);         // an unknown code is only logged
		control(2);
		expect(false, 2, false);
		send(0x50, 1, slide(0));    // not a new slide
		expect(true, 5, true);
		send(0x50, 1, slide(17));
		expect(true, 2, true);
		expect(true, 4, false);
		audio(1, 0);
		expect(true, 2, true);
		control(3);
		expect(false, 3, false);
		control(3);         // paused twice: answered 0
		expect(false, 0, false);
		assertTrue(Files.readString(dir.resolve("rec.log")).contains("invalid control code:7"));
		assertEquals(1, Files.list(dir.resolve("rec")).filter(p -> p.toString().endsWith(".nwr")).count());
	}

	@Test void job3IndirectControlGoesOnThroughUploadsSplitMessagesALateRcAndACutEnd() throws Exception {
		startREC(41430, "", "", "", "100", "65536");	// uploads on, but no Record Control to ask
		control(0);							// a stop before any recording
		expect(false, 0, false);
		for (int i = 0; i < 2; i++) {
			controlInTwoParts(2);
			expect(false, 2, false);
			audio(5, 0);
			control(0);						// the upload can't start, and must not block the next one
			expect(false, 0, false);
		}
		try (Socket late = new Socket("localhost", 41431)) {	// indirect control came first
			late.setSoTimeout(5000);
			assertEquals(-1, late.getInputStream().read());
		}
		out.write(new byte[] {0x50, 0, 0});				// the master client ends within a header
		socket.close();
		assertTrue(rec.waitFor(10, TimeUnit.SECONDS), "REC ends with its master client");
	}

	/** Record Control's end of REC: REC's frames as "type:body" (a segment's body as its size), 'K' left out. */
	BlockingQueue<String> toRc = new LinkedBlockingQueue<>();
	Socket rc;
	OutputStream rcOut;

	void rc(int port) throws Exception {
		for (int i = 0; rc == null; i++)
			try { rc = new Socket("localhost", port); } catch (IOException e) { if (i > 50) throw e; Thread.sleep(200); }
		rcOut = rc.getOutputStream();
		DataInputStream in = new DataInputStream(rc.getInputStream());
		new Thread(() -> { try { for (int t; (t = in.read()) >= 0; ) {
			byte[] b = new byte[t == 'K' ? 14 : REC.bytesToShort(in.readByte(), in.readByte())];
			in.readFully(b);
			if (t != 'K') toRc.add(t + ":" + (t == 121 ? "" + b.length : new String(b)));
		} } catch (IOException e) { } }).start();
	}

	/** REC's frames to Record Control up to the first of the type, joined by blanks. */
	String toRcUpTo(int type) throws Exception {
		String all = "";
		for (String m = ""; !m.startsWith(type + ":"); all += " " + m)
			assertNotNull(m = toRc.poll(15, TimeUnit.SECONDS), "no " + type + " after" + all);
		return all.trim();
	}

	void rcCommand(int... codes) throws Exception {
		Thread.sleep(200);	// as a user answers: after REC has begun to wait for it
		ByteArrayOutputStream frames = new ByteArrayOutputStream();	// one write: one packet
		for (int code : codes)
			frames.write(new byte[] {'J', 0, 0, (byte) code, '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'});
		rcOut.write(frames.toByteArray());
		rcOut.flush();
	}

	/** Record Control asks REC to upload the file, the name in two parts, and the user says OK. */
	void rcUpload(Path file) throws Exception {
		byte[] path = file.toString().getBytes();
		rcOut.write(new byte[] {127, REC.shortToByte1(path.length), REC.shortToByte2(path.length)});
		rcOut.write(path, 0, 5);
		rcOut.flush();
		Thread.sleep(300);
		rcOut.write(path, 5, path.length - 5);
		rcOut.flush();
		assertTrue(toRcUpTo(122).endsWith("122:up.nwr"));
		rcCommand(13, 17);							// a heartbeat right before the OK
		assertTrue(toRcUpTo(119).endsWith("119:up.nwr"));
	}

	@Test void job4UploadsAskRcAndTheServerEachTimeAndAFailureIsNoSuccess() throws Exception {
		sign = "+";		// "+41440" is the port; as Record Control's host it names none, so only this machine's may connect
		startREC(41440, "", "", "", "100", "65536");
		Path file = dir.resolve("up.nwr");
		Files.write(file, new byte[4000]);				// four segments
		rc(41441);
		rcUpload(file);
		rcCommand(120);								// the server's approval
		toRcUpTo(125);								// upload on
		String sent = toRcUpTo(125);					// ... upload over
		assertTrue(sent.contains("121:1250 121:250 121:0 126:UPLOAD COMPLETED"), sent);
		Thread.sleep(200);
		rcUpload(file);								// no approval from the server this time
		assertEquals("126:UPLOAD FAILED", toRcUpTo(126));
		toRcUpTo(125);
		Thread.sleep(200);
		Files.write(file, new byte[40000]);				// 32 segments: after 26 REC waits for an ack
		rcUpload(file);
		rcCommand(120);
		for (int i = 0; i < 26; i++)
			toRcUpTo(121);
		rcOut.write(new byte[] {'y', 0, 5, 'y', 0, 2, 0, 100});	// the ack of segment 100
		rc.close();									// and Record Control is gone
		Thread.sleep(3000);
		String log = Files.readString(dir.resolve("rec.log"));
		assertTrue(log.contains("\nuploading file:"), log);		// the write failed
		assertEquals(1, log.split("uploaded to server").length - 1, "no success after the failure");
	}

	@Test void byteEncodingRoundTrips() {
		for (int v = 0; v < 65536; v++)
			assertEquals(v, REC.bytesToShort(REC.shortToByte1(v), REC.shortToByte2(v)), "short " + v);
		assertEquals(-99, REC.shortToByte2(1250));
		for (long t : new long[] {0, 255, 1L << 31, System.currentTimeMillis()})
			assertEquals(t & 0xffffffffL, new REC().bytesToInt(REC.intToBytes(t)) & 0xffffffffL, "int " + t);
	}

}
