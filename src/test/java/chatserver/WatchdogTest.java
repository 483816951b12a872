package chatserver;

import static chatserver.ChatServerConnection.tag;
import static chatserver.TestUtil.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A running public room: pings, lobby updates and the watchdog **/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@SuppressWarnings("removal")
public class WatchdogTest {
	static Lobby lobby;

	@BeforeClass
	public static void room() throws Exception {
		lobby = new Lobby();
		Main.prefix = lobby.url;
		Main.openToPublic = true;
		Main.ckey = "KEY1";
		startRoom();
	}

	@Test
	public void job7_pingsRelaxTheLatencyAndJoinsUpdateTheLobby() throws Exception {
		Peer a = join("alice", "Deep");
		// n=1 once alice is in the room.
		lobby.line("room updated: ckey=KEY1&n=1&page=WAITROOM");
		a.send("<pong><t>" + (Long.parseLong(tag(a.next("<ping>"), "t")) - 400) + "</t></pong>");
		// A pong stamped 400 ms early pushes her latency over 400.
		waitFor("high latency", () -> Main.client[0].latency > 400);
		a.send("<pong><t>" + tag(a.next("<ping>"), "t") + "</t></pong>");
		// A pong with the current stamp must then bring it under 350.
		waitFor("relaxed latency", () -> Main.client[0].latency < 350);
		// The watchdog stamp is being refreshed while the room runs normally.
		assertTrue(System.currentTimeMillis() - Main.lastDeadLockCheck < 2000);
		a.send("<quit></quit>");
		lobby.line("room updated: ckey=KEY1&n=0&page=WAITROOM");
	}

	@Test
	public void job8_aStaleStampKicksEveryoneThenAnOfficialRoomCloses() throws Exception {
		JTextArea log = field(Main.chatServerGUI, "debugTextArea");
		Peer a = join("alice", "");
		Peer b = join("bob", "");
		// With modelock held and the stamp 200 s old, the watchdog sees a hang, kicks every client
		// and marks the title "Hanged".
		synchronized (Main.modelock) {
			Main.lastDeadLockCheck -= 200000;
			assertTrue(a.closed() && b.closed());
			waitFor("recovering", () -> log.getText().contains("Server! Recovering"));
			assertTrue(Main.chatServerGUI.getTitle().startsWith("Hanged "));
			// Recovery cannot finish while this test still holds the lock.
			assertFalse(log.getText().contains("Recovered successfully"));
		}
		waitFor("recovered", () -> log.getText().contains("Recovered successfully") && !Main.chatServerGUI.getTitle().startsWith("Hanged"));
		Peer c = join("carl", "");

		Main.OfficialPublicRoom = true;
		// An official room ends the program, so exit is turned into an exception to keep the test
		// JVM alive; every other permission is allowed.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			synchronized (Main.modelock) {
				Main.lastDeadLockCheck -= 200000;
				assertTrue(c.closed());
				waitFor("closed", () -> Main.chatServer.socketServer.isClosed());
			}
		} finally {
			System.setSecurityManager(null);
		}
		// The report names the lock that was held.
		assertTrue(Files.readString(Path.of("report.txt")).contains("Deadlock: modelock"));
	}
}
