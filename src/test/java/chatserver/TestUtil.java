package chatserver;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/** What the tests share: a room started as the program starts it, and game clients on real sockets **/
class TestUtil {
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A field of one of the program's objects, private ones too **/
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** A room that is not open to public, started as the create button starts it **/
	static void startRoom() throws Exception {
		Main.rn = "Test room";
		Main.port = freePort();
		Main.chatServer = new ChatServer(Main.port);
		Main.chatServer.start();
		waitFor("listening", () -> Main.chatServer.listening);
		Main.SwitchToServer();
	}

	/** A game client **/
	static class Peer {
		Socket socket;
		BufferedReader in;
		PrintWriter out;

		Peer() throws Exception {
			socket = new Socket("127.0.0.1", Main.port);
			socket.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		void send(String msg) {
			out.print(msg + "\n");
			out.flush();
		}

		/** The next line that starts with start, skipping the others **/
		String next(String start) throws Exception {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith(start)) return line;
			}
			fail("closed before " + start);
			return null;
		}

		/** Whether the server closes this socket, reading what comes before **/
		boolean closed() throws Exception {
			try {
				while (in.readLine() != null) {
				}
				return true;
			} catch (java.net.SocketTimeoutException e) {
				return false;
			}
		}
	}

	/** A client that has joined, with its player p0 (none when "") **/
	static Peer join(String name, String p0) throws Exception {
		Peer p = new Peer();
		p.send("<join><n>" + name + "</n><p0>" + p0 + "</p0><p1></p1><p2></p2><cc>HK</cc><l>Here</l><pwd>" + Main.pwd + "</pwd></join>");
		p.next("<status>");
		return p;
	}

	/** The main server stand-in, stubs/MainServer.java, on a free port of this machine **/
	static class Lobby {
		Process process;
		List<String> lines = new ArrayList<String>();
		String url;

		Lobby(String... minver) throws Exception {
			int port = freePort();
			url = "http://127.0.0.1:" + port + "/";
			List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/MainServer.java", "" + port));
			cmd.addAll(List.of(minver));
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null;) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (Exception e) {
				}
			}).start();
			line("main server stand-in");
		}

		/** The last line the stand-in printed that starts with start **/
		String line(String start) throws Exception {
			String[] found = new String[1];
			waitFor(start, () -> {
				synchronized (lines) {
					for (String l : lines) if (l.startsWith(start)) found[0] = l;
				}
				return found[0] != null;
			});
			return found[0];
		}
	}
}
