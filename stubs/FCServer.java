// Stands in for the outside floor-control server that the MISTC Floor Control panel (FCPanels)
// talks to: over TCP, or over IRMP when the panel's server address is a multicast group.
//
//   java FCServer <port> <users file> <recordings folder> [multicast group]
//
// users file: one user a line, user:password:course:full name:privilege (1 controller, 0 not).
// The recordings folder holds the .nwr files that are listed, served and deleted; uploads are
// stored there too (recordings as sent, app-data zips under zips/), downloads go to
// downloads/<user>/, app-data zips chosen by a client are unzipped into appdata/<user>/.
// Operator lines on standard input send popups: "96|99|110 <user|*> <0 OK|1 OK/Cancel> <text>".
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a floor-control server that reads frames of a code byte, a two-byte encoded length and a
 * body, either from TCP clients on the loopback port or from IRMP datagrams when a multicast group
 * is given, and passes each to handle, which holds the class lock. Every frame but code 0 (login)
 * is ignored until login succeeds, except code 13, which is echoed back as 63. Peers, the floor
 * holder, pending requests and breakout groups are static state shared by all threads. With a
 * group set, broadcasts go to the multicast group instead, and each unacknowledged packet is
 * resent once a second, at most three times.
 */
public class FCServer {

	static final String NOBODY = "********";
	static List<String[]> users = new ArrayList<String[]>();
	static List<Peer> peers = new ArrayList<Peer>();
	static List<String> requests = new ArrayList<String>();
	static String holder = NOBODY;
	static int rule = 1, groups = -1;		// breakout groups, -1 until a controller sets them
	static boolean breakout;
	static File folder;
	static MulticastSocket mcSocket, mcSend;
	static InetAddress group;
	static int port, mcSequence = 0;
	static Map<Integer, Object[]> unacked = new HashMap<Integer, Object[]>();
	static Set<String> received = new LinkedHashSet<String>();

	static class Peer {
		String user, name, key, popup = "", download;
		int priv, failures, segments;
		long zipDate;
		byte group;
		OutputStream out;			// TCP, else IRMP to address
		byte[] address;
		OutputStream upload;
		File uploadFile, zipFile;
	}

	public static void main(String[] args) throws Exception {
		port = Integer.parseInt(args[0]);
		for (String line : readLines(new File(args[1])))
			if (line.split(":").length == 5 && !line.startsWith("#"))
				users.add(line.split(":"));
		folder = new File(args[2]);
		new Thread() {
			public void run() {
				operator();
			}
		}.start();
		if (args.length > 3) {
			group = InetAddress.getByName(args[3]);
			mcSocket = new MulticastSocket(port);
			mcSocket.joinGroup(group);
			mcSend = new MulticastSocket();
			new Thread() {
				public void run() {
					resend();
				}
			}.start();
			irmpReceive();
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("FCServer listening on port " + port);
		while (true) {
			final Socket s = server.accept();
			new Thread() {
				public void run() {
					tcpPeer(s);
				}
			}.start();
		}
	}

	static void tcpPeer(Socket s) {
		Peer p = new Peer();
		try {
			p.out = new BufferedOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				int code = in.read();
				if (code < 0)
					break;
				byte[] body = new byte[decode(in.readByte(), in.readByte())];
				in.readFully(body);
				handle(p, code, body);
			}
		} catch (IOException e) {
		}
		drop(p);
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	// 2-byte length, high byte first, each byte over 127 sent as 127 - value
	static byte enc(int v) {
		return (byte) (v <= 127 ? v : 127 - v);
	}

	static int decode(byte hi, byte lo) {
		return 256 * (hi >= 0 ? hi : 127 - hi) + (lo >= 0 ? lo : 127 - lo);
	}

	static byte[] pad(String s, int n) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) ' ');
		System.arraycopy(s.getBytes(), 0, b, 0, Math.min(n, s.length()));
		return b;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] part : parts)
			b.write(part, 0, part.length);
		return b.toByteArray();
	}

	static String str(byte[] b, int from, int n) {
		return new String(b, from, Math.min(n, b.length - from)).trim();
	}

	static synchronized void send(Peer p, int code, byte[] body) {
		System.out.println("-> " + p.user + " " + code + " " + body.length);
		try {
			if (p.out != null) {
				p.out.write(cat(new byte[] {(byte) code, enc(body.length >> 8), enc(body.length & 255)}, body));
				p.out.flush();
			} else
				irmpSend(code, p.address, body);
		} catch (IOException e) {
		}
	}

	static synchronized void all(int code, byte[] body, Peer except) {
		if (mcSocket != null) {
			irmpSend(code, new byte[4], body);
			return;
		}
		for (Peer p : new ArrayList<Peer>(peers))
			if (p != except)
				send(p, code, body);
	}

	static Peer named(String user) {
		for (Peer p : peers)
			if (p.user.equals(user))
				return p;
		return null;
	}

	static String[] account(String user) {
		for (String[] u : users)
			if (u[0].equals(user))
				return u;
		return null;
	}

	static synchronized void handle(Peer p, int code, byte[] b) throws IOException {
		System.out.println("<- " + p.user + " " + code + " " + b.length);
		if (code == 0) {
			login(p, b);
			return;
		}
		if (code == 13 && p.user == null) {		// offline panel: launch/kill here
			send(p, 63, b);
			return;
		}
		if (p.user == null)
			return;
		String user8 = new String(pad(p.user, 8));
		boolean holds = holder.equals(user8);
		switch (code) {
		case 18:
			all(39, cat(new byte[] {(byte) p.priv}, pad(p.user, 8), pad(p.name, 40), new byte[1]), p);
			send(p, 38, holderMessage());
			if (holds) all(38, holderMessage(), p);		// a controller who took the free floor at login
			rosterChanged();
			break;
		case 1:
			all(34, b, null);
			break;
		case 2:
			for (Peer c : peers)
				if (c.priv == 1)
					send(c, 51, b);
			break;
		case 3:
			all(35, b, null);
			break;
		case 4:
			if (!holds)
				send(p, 42, new byte[0]);
			else if (b.length > 0 && !new String(b).matches("(https?|ftp|file)://\\S+"))
				send(p, 52, new byte[0]);
			else
				all(36, b, p);
			break;
		case 5:
			if (holds)
				send(p, 43, new byte[0]);
			else if (p.priv == 1 || rule == 1)
				grant(user8);
			else if (rule == 2)
				send(p, 44, pad(p.user, 8));
			else if (requests.contains(user8))
				send(p, 46, new byte[0]);
			else {
				requests.add(user8);
				send(p, 46, new byte[0]);
				all(37, pad(p.user, 8), null);
			}
			break;
		case 6:
			String to = str(b, 0, 8);
			if (!holds)
				send(p, 42, new byte[0]);
			else if (to.equals("--------")) {
				if (requests.isEmpty())
					send(p, 45, new byte[0]);
				else
					grant(requests.get(0));
			}
			else if (!requests.contains(new String(pad(to, 8))))
				send(p, 45, new byte[0]);
			else
				grant(new String(pad(to, 8)));
			break;
		case 7:
			if (!holds) {
				send(p, 42, new byte[0]);
				break;
			}
			rule = b[0];
			all(41, b, null);
			break;
		case 8:
			if (!holds)
				send(p, 42, new byte[0]);
			else
				grant(NOBODY);
			break;
		case 10:
			drop(p);
			break;
		case 12:
			if (requests.remove(user8))
				all(55, pad(p.user, 8), null);
			else
				send(p, 45, new byte[0]);
			break;
		case 13:
			if (holds)
				all(63, b, null);
			else
				send(p, 42, new byte[0]);
			break;
		case 14:
			if (b.length == 0)
				appZipList(p);
			else
				unzip(p, new String(b));
			break;
		case 20:
		case 21:
		case 22:
		case 23:
			all(code, b, p);
			break;
		case 24:
			all(24, b, null);
			break;
		case 26:
			Peer member = named(str(b, 1, 8));
			if (member == null)
				break;
			if (breakout && member.group != 0 && member.group != b[0])
				for (Peer q : peers)
					if (q.group == member.group && q != member)
						send(q, 27, pad(member.user, 8));
			member.group = b[0];
			all(26, b, null);
			if (breakout)
				gridData();
			break;
		case 30:								// breakout on [1] or off [0]
			breakout = b[0] == 1;
			all(30, b, null);
			gridData();
			break;
		case 31:								// number of breakout groups
			groups = b[0];
			for (Peer q : peers)
				if (q.group > groups)
					q.group = 0;
			all(31, breakoutData(), null);
			break;
		case 98:
			System.out.println(p.user + " answered popup 96 with " + b[0]);
			break;
		case 100:
			System.out.println(p.user + " answered popup " + p.popup + " with " + b[0]);
			if (p.popup.equals("110") && b[0] == 0) {
				send(p, 48, new byte[0]);
				drop(p);
			}
			if (p.popup.equals("99") && b[0] == 0)
				download(p, p.download);
			p.popup = "";
			break;
		case 101:
			recordingList(p);
			break;
		case 102:
			File f = new File(folder, new File(new String(b)).getName());
			if (!f.isFile()) {
				send(p, 34, ("no recording " + f.getName()).getBytes());
				break;
			}
			p.download = f.getName();
			popup(p, 99, 1, "download " + f.getName() + " (" + f.length() + " bytes)?");
			break;
		case 124:
			File gone = new File(folder, new File(new String(b)).getName());
			send(p, 34, ((gone.getName().endsWith(".nwr") && gone.delete() ? "deleted " : "could not delete ")
				+ gone.getName()).getBytes());
			break;
		case 107:								// zip offer: length 8, date 8, name 20
			p.zipFile = new File(folder, "zips/" + new File(str(b, 16, 20)).getName());
			long length = new DataInputStream(new ByteArrayInputStream(b)).readLong();
			p.zipDate = new DataInputStream(new ByteArrayInputStream(b, 8, 8)).readLong();
			boolean want = p.zipFile.length() != length || p.zipFile.lastModified() != p.zipDate;
			if (want) {
				p.zipFile.getParentFile().mkdirs();
				p.uploadFile = new File(p.zipFile + ".part");
				p.upload = new FileOutputStream(p.uploadFile);
			}
			send(p, 108, new byte[] {(byte) (want ? 1 : 0)});
			break;
		case 109:
			if (p.upload == null)
				break;
			if (b.length > 0) {
				p.upload.write(b);
				break;
			}
			p.upload.close();
			p.upload = null;
			p.zipFile.delete();
			p.uploadFile.renameTo(p.zipFile);
			p.zipFile.setLastModified(p.zipDate);
			send(p, 34, ("server stored " + p.zipFile.getName() + " " + p.zipFile.length() + " bytes").getBytes());
			break;
		case 111:								// zip arguments: zip file, then files
			Process zip = new ProcessBuilder("sh", "-c", "zip -q -j " + new String(b)).inheritIO().start();
			try {
				send(p, 112, new byte[] {(byte) zip.waitFor()});
			} catch (InterruptedException e) {
			}
			break;
		case 119:								// REC upload: file name
			p.uploadFile = new File(folder, new File(new String(b)).getName());
			p.upload = new FileOutputStream(p.uploadFile);
			p.segments = 0;
			send(p, 120, new byte[0]);
			break;
		case 121:
			if (p.upload == null)
				break;
			if (b.length > 0) {
				p.upload.write(b);
				int n = p.segments++;
				send(p, 121, new byte[] {enc(n >> 8), enc(n & 255)});
				break;
			}
			p.upload.close();
			p.upload = null;
			send(p, 34, ("server stored " + p.uploadFile.getName() + " " + p.uploadFile.length() + " bytes").getBytes());
			break;
		case 125:
			System.out.println(p.user + " upload status " + b[0]);
			break;
		}
	}

	static void login(Peer p, byte[] b) {
		String user = str(b, 0, 8), password = str(b, 8, 8), course = str(b, 16, 11);
		String[] u = account(user);
		if (u == null || !u[1].equals(password) || !u[2].equals(course)) {
			send(p, ++p.failures >= 3 ? 61 : 32, new byte[0]);
			return;
		}
		if (named(user) != null) {
			send(p, 58, new byte[0]);
			return;
		}
		p.user = user;
		p.name = u[3];
		p.priv = Integer.parseInt(u[4].trim());
		peers.add(p);
		if (holder.equals(NOBODY) && p.priv == 1)
			holder = new String(pad(user, 8));
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(rule);
		m.write(p.priv);
		m.write(1);
		m.write(Math.min(50, users.size()));
		m.write(holder.getBytes(), 0, 8);
		m.write(peers.size());
		for (Peer q : peers)
			if (q == p)
				m.write(cat(pad(q.user, 8), pad(q.name, 40)), 0, 48);
		for (Peer q : peers)
			if (q != p)
				m.write(cat(pad(q.user, 8), pad(q.name, 40)), 0, 48);
		send(p, 33, m.toByteArray());
	}

	static void grant(String user8) {
		holder = user8;
		requests.remove(user8);
		if (user8.equals(NOBODY))
			requests.clear();
		all(38, holderMessage(), null);
	}

	static byte[] holderMessage() {
		Peer p = named(holder.trim());
		return cat(holder.getBytes(), pad(p == null ? "nobody" : p.name, 40));
	}

	static synchronized void drop(Peer p) {
		if (!peers.remove(p))
			return;
		String user8 = new String(pad(p.user, 8));
		requests.remove(user8);
		all(40, user8.getBytes(), null);
		if (holder.equals(user8))
			grant(NOBODY);
		rosterChanged();
		try {
			if (p.out != null)
				p.out.close();
		} catch (IOException e) {
		}
	}

	// 31: number of groups, participant count (2 bytes), then user 8, full name 40, group 1 each
	static byte[] breakoutData() {
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(groups);
		m.write(enc(peers.size() >> 8));
		m.write(enc(peers.size() & 255));
		for (Peer q : peers)
			m.write(cat(pad(q.user, 8), pad(q.name, 40), new byte[] {q.group}), 0, 49);
		return m.toByteArray();
	}

	// 29 to each client: breakout flag, then the user names it sees (its group; everybody for group 0)
	static void gridData() {
		for (Peer p : peers) {
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			m.write(breakout ? 1 : 0);
			for (Peer q : peers)
				if (!breakout || p.group == 0 || q.group == p.group)
					m.write(pad(q.user, 8), 0, 8);
			send(p, 29, m.toByteArray());
		}
	}

	// once breakout groups are set, a joining or leaving client closes the controllers' breakout
	// dialogs (their rows are out of date), sends new breakout data to all and redraws the groups
	static void rosterChanged() {
		if (groups < 0)
			return;
		for (Peer c : peers)
			if (c.priv == 1)
				send(c, 115, new byte[0]);
		all(31, breakoutData(), null);
		if (breakout) {
			all(30, new byte[] {1}, null);
			gridData();
		}
	}

	// 50: "/"-separated entries, each an 8-character size and the file name
	static void recordingList(Peer p) {
		StringBuilder list = new StringBuilder();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files)
			if (f.getName().endsWith(".nwr"))
				list.append(String.format("%8d", f.length())).append(f.getName()).append('/');
		send(p, 50, list.toString().getBytes());
	}

	static void download(Peer p, String name) throws IOException {
		File to = new File(folder, "downloads/" + p.user + "/" + name);
		to.getParentFile().mkdirs();
		java.nio.file.Files.copy(new File(folder, name).toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		send(p, 34, ("downloaded " + name + " to " + to).getBytes());
	}

	// 54: availability byte, count, then "/"-separated entries: 10-character date, course, zip name
	static void appZipList(Peer p) {
		File[] zips = new File(folder, "zips").listFiles();
		StringBuilder list = new StringBuilder();
		for (int i = 0; zips != null && i < zips.length; i++)
			list.append(String.format("%tY.%<tm.%<td", zips[i].lastModified()))
				.append(account(p.user)[2]).append(' ').append(zips[i].getName()).append('/');
		send(p, 54, cat(new byte[] {(byte) (list.length() > 0 ? 1 : 0), (byte) (zips == null ? 0 : zips.length)},
			list.toString().getBytes()));
	}

	static void unzip(Peer p, String entry) throws IOException {
		File zip = new File(folder, "zips/" + entry.substring(entry.lastIndexOf(' ') + 1));
		File dir = new File(folder, "appdata/" + p.user).getAbsoluteFile();
		dir.mkdirs();
		Process unzip = new ProcessBuilder("unzip", "-o", "-q", zip.getPath(), "-d", dir.getPath()).inheritIO().start();
		try {
			unzip.waitFor();
		} catch (InterruptedException e) {
		}
		send(p, 47, dir.getPath().getBytes());
	}

	static void popup(Peer p, int code, int cancel, String text) {
		if (code != 96)
			p.popup = "" + code;
		send(p, code, cat(new byte[] {(byte) cancel}, text.getBytes()));
	}

	static void operator() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = in.readLine()) != null; ) {
				String[] w = line.trim().split(" ", 4);
				if (w.length < 4)
					continue;
				synchronized (FCServer.class) {
					for (Peer p : new ArrayList<Peer>(peers))
						if (w[1].equals("*") || w[1].equals(p.user))
							popup(p, Integer.parseInt(w[0]), Integer.parseInt(w[2]), w[3]);
				}
			}
		} catch (IOException e) {
		}
	}

	static List<String> readLines(File f) throws IOException {
		return java.nio.file.Files.readAllLines(f.toPath());
	}

	// IRMP: "00000001", message code ("00" data, "01" ack, "10" nack, "11" unavailable), 22 binary
	// digits of sequence, then the data, or for the others "<source address>port<source port>"
	static String header(String type, int seq) {
		String s = Integer.toBinaryString(seq);
		return "00000001" + type + "0000000000000000000000".substring(s.length()) + s;
	}

	static synchronized void irmpSend(int code, byte[] address, byte[] body) {
		byte[] packet = cat(header("00", mcSequence).getBytes(),
			new byte[] {(byte) code, enc(body.length >> 8), enc(body.length & 255)}, address, body);
		unacked.put(mcSequence++, new Object[] {packet, 3});
		mcPacket(packet);
	}

	static void mcPacket(byte[] packet) {
		try {
			mcSend.send(new DatagramPacket(packet, packet.length, group, port));
		} catch (IOException e) {
			System.out.println("IRMP send failed " + e);
		}
	}

	static void resend() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			synchronized (FCServer.class) {
				for (Iterator<Object[]> i = unacked.values().iterator(); i.hasNext(); ) {
					Object[] u = i.next();
					mcPacket((byte[]) u[0]);
					u[1] = (Integer) u[1] - 1;
					if ((Integer) u[1] <= 0)
						i.remove();
				}
			}
		}
	}

	static void irmpReceive() {
		new Thread() {
			public void run() {
				byte[] buf = new byte[1500];
				while (true) {
					try {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						mcSocket.receive(packet);
						String h = new String(buf, 0, Math.min(32, packet.getLength()), "ISO-8859-1");
						if (packet.getLength() < 32 || !h.startsWith("00000001"))
							continue;
						String type = h.substring(8, 10), seq = h.substring(10, 32);
						String tail = new String(buf, 32, packet.getLength() - 32, "ISO-8859-1").trim();
						String me = "port" + mcSend.getLocalPort();
						synchronized (FCServer.class) {
							if (type.equals("01") && tail.endsWith(me))
								unacked.remove(Integer.parseInt(seq, 2));
							if (type.equals("10") && tail.endsWith(me)) {
								Object[] u = unacked.get(Integer.parseInt(seq, 2));
								if (u != null)
									mcPacket((byte[]) u[0]);
								else
									mcPacket((header("11", Integer.parseInt(seq, 2)) + tail).getBytes());
							}
							if (!type.equals("00") || packet.getPort() == mcSend.getLocalPort())
								continue;
							String source = packet.getAddress().getHostAddress() + "port" + packet.getPort();
							mcPacket((header("01", Integer.parseInt(seq, 2)) + source).getBytes());
							if (!received.add(source + seq))
								continue;
							if (received.size() > 200)
								received.remove(received.iterator().next());
							Peer p = null;
							for (Peer q : peers)
								if (source.equals(q.key))
									p = q;
							if (p == null) {
								p = new Peer();
								p.key = source;
								p.address = packet.getAddress().getAddress();
							}
							byte[] body = new byte[Math.max(0, packet.getLength() - 35)];
							System.arraycopy(buf, 35, body, 0, body.length);
							int length = decode(buf[33], buf[34]);
							handle(p, buf[32] & 255, length < body.length ? Arrays.copyOf(body, length) : body);
						}
					} catch (IOException e) {
						System.out.println("IRMP receive failed " + e);
					}
				}
			}
		}.start();
	}
}
