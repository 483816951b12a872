/*
 * Serves one client socket on its own thread. run reads UTF-8 lines and sends each one, by its
 * leading tag, to the join, frame, pong, chat, setting, man, count, pause and page handlers, then
 * ends in finalize_content. Shared state lives in Main's static arrays, guarded by
 * Main.clientlock, countlock, modelock and each client's flock. cid is -1 until Join gives this
 * connection a free slot, and every tag except join is ignored before that. Replies go out either
 * at once through write or through the slot's SendFThread queue via write2.
 */
package chatserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * One accepted socket: reads the client's messages, one a line, and writes to it.
 */
public class ChatServerConnection extends Thread {
	/** The action that starts a fight when the count reaches 0, and the page the fighters are on **/
	public static final String FIGHT = "FIGHT";

	protected Socket socket;
	protected ChatServer server;
	protected SocketAddress remoteAddress;
	protected BufferedReader in;
	protected PrintWriter out;
	/**
	 * Index into Main.client, Main.sendFThread and the wire's cid fields; any use before a
	 * successful join would index -1.
	 */
	public int cid = -1;//the client slot, -1 until joined
	public boolean kicked = false;
	/**
	 * Set by Join when it refuses a client, so the read loop stops after the error line has been
	 * sent.
	 */
	private boolean left = false;

	public ChatServerConnection(Socket socket, ChatServer server) {
		this.socket = socket;
		this.server = server;
		remoteAddress = socket.getRemoteSocketAddress();
		// If opening either stream fails, the failure is only logged and the stream field stays
		// null.
		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		} catch (Exception e) {
			debug("Exception (stream): " + e.getMessage());
		}
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	protected void debug(String s) {
		Main.debug("Connection (" + remoteAddress + ")", s);
	}

	/** The text between <t> and the next </t> in msg, "" when there is none **/
	public static String tag(String msg, String t) {
		// Worked example: tag("<m>hi</m>", "m") finds "<m>" at 0, moves start past its
		// t.length()+2 = 3 characters, finds "</m>" at 5 and returns "hi".
		int start = msg.indexOf("<" + t + ">");
		if (start < 0) return "";
		start += t.length() + 2;
		// The search for the closing tag begins after the opening one, so the first closing tag
		// after it wins even when tags nest.
		int end = msg.indexOf("</" + t + ">", start);
		return end < 0 ? "" : msg.substring(start, end);
	}

	public void run() {
		try {
			String line;
			// The loop ends on end of stream (readLine gives null), on a refused join, or on
			// <quit>.
			while (!left && (line = in.readLine()) != null) {
				// Any line counts as activity, and UpdateServerThread drops a client whose
				// lastread is more than a minute old.
				if (cid != -1) Main.client[cid].lastread = System.currentTimeMillis();
				// join is checked before the cid gate, so it is the only tag a client can send
				// before it has a slot.
				if (line.startsWith("<join>")) Join(line);
				else if (cid == -1) continue;
				else if (line.startsWith("<f>")) Frame(line);
				else if (line.startsWith("<pong>")) Pong(line);
				else if (line.startsWith("<chat>")) server.WriteChat2ToAll(cid, tag(line, "m"));
				else if (line.startsWith("<gamesetting>")) {
					Main.gamesetting = tag(line, "gamesetting");
					server.WriteGameSettingAll(cid);
				} else if (line.startsWith("<networksetting>")) {
					Main.networksetting = tag(line, "networksetting");
					server.WriteNetworkSettingAll(cid);
				} else if (line.startsWith("<man>")) {
					// Parsing errors here, such as a non-number in <i> or <cm>, or an index
					// outside 0..23, throw out of the loop into the catch below, which ends this
					// connection.
					synchronized (Main.clientlock) {
						Man m = Main.manlist[Integer.parseInt(tag(line, "i"))];
						m.exist = tag(line, "e").equals("1");
						m.commander = Integer.parseInt(tag(line, "cm"));
						m.cid = cid;
						m.data = tag(line, "d");
						server.WriteManListAll(Integer.parseInt(tag(line, "i")));
					}
				} else if (line.startsWith("<startcount>")) {
					synchronized (Main.countlock) {
						// Only one count runs at a time, so a second startcount is dropped while
						// running is set.
						if (CountThread.running == null) {
							CountThread.action = tag(line, "action");
							CountThread.running = new CountThread();
							CountThread.running.start();
						}
					}
				} else if (line.startsWith("<cancelcount>")) {
					synchronized (Main.countlock) {
						if (CountThread.running != null) {
							// Clearing running is the cancel: CountThread compares running with
							// itself on each step and returns once it differs.
							CountThread.running = null;
							server.WriteCancelCountToAll();
						}
					}
				} else if (line.startsWith("<pause>")) {
					synchronized (Main.modelock) {
						Main.client[cid].pausegame = tag(line, "pause").equals("1");
						// pauseCounter is only ever increased here, once for each pause-on
						// message.
						if (Main.client[cid].pausegame) Main.pauseCounter++;
						server.WriteStatusToAll();
					}
				} else if (line.startsWith("<page>")) Page(tag(line, "page"));
				else if (line.startsWith("<quit>")) break;
			}
		} catch (Exception e) {
			debug("Exception (run): " + e.getMessage());
		}
		// closed by a kick: the watchdog's stop() may follow, and must land here, not in the thread's exit
		if (socket.isClosed()) server.sleep(1000);
		// Runs on every exit path, normal or exceptional, so the slot is released.
		finalize_content();
	}

	private void Join(String line) {
		synchronized (Main.clientlock) {
			// A second join on a connection that already has a slot is ignored.
			if (cid != -1) return;
			// A room without a password lets everyone in; otherwise the <pwd> tag must match
			// exactly.
			if (!Main.pwd.equals("") && !Main.pwd.equals(tag(line, "pwd"))) {
				write("<error>pwd</error>");
				left = true;
				return;
			}
			// Takes the lowest free slot, e.g. with slots 0 and 2 online the client gets cid 1.
			for (int i = 0; i < 4; i++) {
				if (!Main.client[i].online) {
					cid = i;
					break;
				}
			}
			if (cid == -1) {
				write("<error>full</error>");
				left = true;
				return;
			}
			// A fresh Client replaces the slot's old object, so nothing is carried over from the
			// slot's previous occupant.
			Client c = new Client();
			c.name = tag(line, "n");
			for (int i = 0; i < 3; i++) {
				c.p[i] = tag(line, "p" + i);
				// hasplayer is set when any of p0..p2 is non-empty, and CountThread only puts such
				// clients into a fight.
				if (!c.p[i].equals("")) c.hasplayer = true;
			}
			c.cc = tag(line, "cc");
			c.location = tag(line, "l");
			c.connection = this;
			c.lastread = System.currentTimeMillis();
			c.online = true;
			Main.client[cid] = c;
			StringBuilder r = new StringBuilder("<r>");
			// Sends server.r as one comma-joined list, e.g. {4,7,1} becomes "<r>4,7,1</r>".
			for (int i = 0; i < server.r.length; i++) r.append(i == 0 ? "" : ",").append(server.r[i]);
			write(r.append("</r>").toString());
			// Passing -1 as skipcid can never match a joined cid, so the newcomer gets every
			// setting.
			WriteGameSetting(-1);
			WriteNetworkSetting(-1);
			WriteManList(-1);
			WriteStatus();
			// The join is announced to every client through the server, with -1 meaning that no
			// one quit.
			server.WriteClientListAll(cid, -1);
			Main.chatServerGUI.Setbut(cid);
			Main.WriteLog(c.name + " joined (" + remoteAddress + ")");
			Main.updateServerThread.updateNow = true;
		}
	}

	private void Frame(String line) {
		int n = Integer.parseInt(tag(line, "n"));
		String d = tag(line, "d");
		Client c = Main.client[cid];
		synchronized (c.flock) {
			// The frame is kept in a ring of 500 entries, so frame 1234 lands in entry 234 and
			// overwrites frame 734.
			c.f[n % 500] = d;
			c.f_time[n % 500] = System.currentTimeMillis();
			c.f_pack_recv = n;
			if (n > Main.f_latest) Main.f_latest = n;
			// lag is how far this client trails the newest frame from any client, e.g. newest 120
			// and n 117 give lag 3.
			c.lag = Main.f_latest - n;
		}
		// The frame goes to every fighting client except its sender, tagged with the sender's cid.
		server.WriteToAllFightingClientExcept("<f><c>" + cid + "</c><n>" + n + "</n><d>" + d + "</d></f>", cid);
	}

	/** The round trip of a ping; latency is kept one above the milliseconds measured **/
	private void Pong(String line) {
		Client c = Main.client[cid];
		// The <t> value is the millisecond stamp the ping carried, so this difference is the full
		// round trip.
		c.roundTrip = (int) (System.currentTimeMillis() - Long.parseLong(tag(line, "t")));
		// Adding one keeps a 0 ms round trip from being taken for the unset latency_min of 0 on
		// the next line.
		int l = c.roundTrip + 1;
		if (c.latency_min == 0 || l < c.latency_min) c.latency_min = l;
		// latency only rises here, as the worst round trip seen so far.
		if (l > c.latency) c.latency = l;
		Main.chatServerGUI.Setbut(cid);
	}

	private void Page(String p) {
		synchronized (Main.modelock) {
			Client c = Main.client[cid];
			c.page = p;
			// On leaving the fight page, the number of the last frame received is kept as the
			// client's position at leaving.
			if (!p.equals(FIGHT) && c.inFighting) {
				c.inFighting = false;
				c.f_pack_recv_when_leaving = c.f_pack_recv;
			}
			boolean fighting = false;
			for (int i = 0; i < 4; i++) fighting |= Main.client[i].online && Main.client[i].inFighting;
			// The room page goes back to WAITROOM only when no online client is still fighting.
			if (!fighting) Main.page = "WAITROOM";
			server.WriteStatusToAll();
		}
	}

	/** Sends one line at once **/
	public void write(String msg) {
		// Locking on out stops lines written at the same moment by this thread, SendFThread and
		// the ping loop from interleaving.
		synchronized (out) {
			out.write(msg + "\n");
			out.flush();
		}
	}

	/** Puts a line on this client's send queue **/
	public void write2(String msg) {
		// This needs a joined cid and a SendFThread already started for the slot, which
		// Main.SwitchToServer sets up.
		Main.sendFThread[cid].add(msg);
	}

	public void WriteGameSetting(int skipcid) {
		if (cid != skipcid) write("<gamesetting>" + Main.gamesetting + "</gamesetting>");
	}

	public void WriteNetworkSetting(int skipcid) {
		if (cid != skipcid) write("<networksetting>" + Main.networksetting + "</networksetting>");
	}

	public void WriteClientList(int join_cid, int quit_cid) {
		// me is the receiver's own slot; j and q carry the slot that joined or quit, or -1 for
		// none.
		StringBuilder s = new StringBuilder("<clientlist><me>" + cid + "</me><j>" + join_cid + "</j><q>" + quit_cid + "</q>");
		for (int i = 0; i < 4; i++) {
			Client c = Main.client[i];
			if (!c.online) continue;
			s.append("<c><cid>" + i + "</cid><n>" + c.name + "</n><p0>" + c.p[0] + "</p0><p1>" + c.p[1] + "</p1><p2>"
					+ c.p[2] + "</p2><cc>" + c.cc + "</cc><l>" + c.location + "</l><lat>" + c.latency + "</lat></c>");
		}
		// Only online slots are listed, so the list may skip cids.
		write(s.append("</clientlist>").toString());
	}

	public void WriteManList(int num_changed) {
		StringBuilder s = new StringBuilder("<manlist><ch>" + num_changed + "</ch>");
		// All 24 man slots are scanned, but only those with exist set are sent.
		for (int i = 0; i < 24; i++) {
			Man m = Main.manlist[i];
			if (m.exist) s.append("<m><i>" + i + "</i><cm>" + m.commander + "</cm><c>" + m.cid + "</c><d>" + m.data + "</d></m>");
		}
		write(s.append("</manlist>").toString());
	}

	public void WriteStatus() {
		StringBuilder s = new StringBuilder("<status><page>" + Main.page + "</page>");
		for (int i = 0; i < 4; i++) {
			Client c = Main.client[i];
			if (!c.online) continue;
			s.append("<c><cid>" + i + "</cid><page>" + c.page + "</page><pause>" + (c.pausegame ? 1 : 0) + "</pause><fight>"
					+ (c.inFighting ? 1 : 0) + "</fight><lag>" + c.lag + "</lag></c>");
		}
		write(s.append("</status>").toString());
	}

	/** Clears the frames kept of the last fight **/
	public void ResetAttributes() {
		// Holds the same flock that Frame uses, so a frame cannot be stored in the middle of the
		// clear.
		synchronized (Main.client[cid].flock) {
			Arrays.fill(Main.client[cid].f, null);
			Arrays.fill(Main.client[cid].f_time, 0);
		}
	}

	/** The client leaves: only once, and Main.client[cid].connection stays for KickOut and the watchdog **/
	public void finalize_content() {
		synchronized (Main.clientlock) {
			// A closed socket marks a connection whose teardown has already begun, so only the
			// first call announces the leave.
			if (socket.isClosed()) return;
			try {
				socket.close();
			} catch (Exception e) {
			}
			server.remove(remoteAddress);
			// A connection that never joined has no slot, so there is nothing to announce.
			if (cid == -1) return;
			Main.client[cid].online = false;
			Main.chatServerGUI.UnsetBut(cid);
			server.WriteClientListAll(-1, cid);
			server.WriteManListAll(-1);
			Main.WriteLog(Main.client[cid].name + " left");
			Main.updateServerThread.updateNow = true;
		}
	}
}
