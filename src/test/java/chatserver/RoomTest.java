/*
 * Exercises one chat room end to end: a single room is started for the whole class, and each test
 * connects Peer clients over real sockets, exchanges tag-style lines with the server and checks
 * both the replies and fields of the server window. The room and Main's static fields are shared
 * by every test, so state left by one test would leak into the next unless empty() restores it.
 * Peer.next skips lines that do not match, so a test asserts only on the lines it waits for, in
 * the order the server sends them.
 */
package chatserver;

import static chatserver.ChatServerConnection.tag;
import static chatserver.TestUtil.*;
import static org.junit.Assert.*;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Clients in a room started through Main.SwitchToServer, on real sockets **/
public class RoomTest {

	@BeforeClass
	public static void room() throws Exception {
		// Runs once for the class, so every test talks to the same server and window.
		startRoom();
	}

	/** Each test starts with an empty room **/
	@After
	public void empty() throws Exception {
		// join() sends Main.pwd, so resetting it here lets later tests join without a password.
		Main.pwd = "";
		// -1 is the value the latency test also restores after lowering the limit, so clients in
		// later tests are not dropped for slow pongs.
		Main.latencylimit = -1;
		// Slots 0 to 3 cover the four clients the full-room test seats.
		for (int i = 0; i < 4; i++) Main.chatServer.KickOut(i);
		waitFor("empty room", () -> Main.chatServer.getClientCount() == 0);
	}

	static JLabel slot(int cid) {
		// Labels are named from 1, so cid 1 maps to "client2".
		return field(Main.chatServerGUI, "client" + (cid + 1));
	}

	@Test
	public void joinGetsTheRoomAndShowsInTheWindow() throws Exception {
		Peer a = join("alice", "Deep");
		Peer b = new Peer();
		b.send("<join><n>bob</n><p0>Jan</p0><cc>HK</cc><l>Town</l></join>");
		String r = b.next("<r>");
		// The <r> line holds 5000 comma-separated values, and its last one must match the server's
		// r[4999].
		assertEquals(5000, tag(r, "r").split(",").length);
		assertEquals(Main.chatServer.r[4999] + "", tag(r, "r").split(",")[4999]);
		b.next("<gamesetting>");
		b.next("<networksetting>");
		b.next("<manlist>");
		// Bob joins after alice, so the status sent to him carries cid 1.
		assertTrue(b.next("<status>").contains("<cid>1</cid>"));
		// Alice sees herself as 0 and bob joining as 1.
		String list = a.next("<clientlist><me>0</me><j>1</j>");
		assertTrue(list, list.contains("<cid>1</cid><n>bob</n><p0>Jan</p0>"));
		waitFor("bob in slot 2", () -> slot(1).isEnabled() && slot(1).getText().startsWith("bob (latency: ") && slot(1).getText().contains("Town"));
		waitFor("client count", () -> ((JLabel) field(Main.chatServerGUI, "clientCountLabel")).getText().equals("Clients: 2"));
	}

	@Test
	public void wrongPasswordAndFullRoomAreRefused() throws Exception {
		Main.pwd = "secret";
		Peer wrong = new Peer();
		wrong.send("<join><n>eve</n><pwd>guess</pwd></join>");
		// next("<") takes the very first line, so the error must be the server's first reply.
		assertEquals("<error>pwd</error>", wrong.next("<"));
		assertTrue(wrong.closed());
		// join() now sends "secret" from Main.pwd, so all four are admitted.
		for (int i = 0; i < 4; i++) join("p" + i, "");
		Peer fifth = new Peer();
		fifth.send("<join><n>p5</n><pwd>secret</pwd></join>");
		assertEquals("<error>full</error>", fifth.next("<"));
		assertTrue(fifth.closed());
		for (int i = 0; i < 4; i++) assertTrue(Main.client[i].online);
	}

	@Test
	public void quitOrDroppedSocketFreesTheSlot() throws Exception {
		Peer a = join("alice", "");
		Peer b = join("bob", "");
		Peer c = join("carl", "");
		b.send("<quit></quit>");
		assertTrue(b.closed());
		// Bob had cid 1, so the list sent to alice reports q=1 with no joiner (j=-1).
		assertEquals("1", tag(a.next("<clientlist><me>0</me><j>-1</j><q>1"), "q"));
		// Closing carl's socket without a quit must still free slot 2 and report q=2.
		c.socket.close();
		assertFalse(a.next("<clientlist><me>0</me><j>-1</j><q>2").contains("carl"));
		waitFor("slots 2 and 3 free", () -> !slot(1).isEnabled() && !slot(2).isEnabled() && slot(0).isEnabled());
		waitFor("one client", () -> Main.chatServer.getClientCount() == 1);
	}

	@Test
	public void kickOutClosesTheClient() throws Exception {
		Peer a = join("alice", "");
		Peer b = join("bob", "");
		// The kick2 button belongs to slot index 1, which is bob; invokeAndWait clicks it on the
		// Swing thread.
		edt(((JButton) field(Main.chatServerGUI, "kick2"))::doClick);
		assertTrue(b.closed());
		a.next("<clientlist><me>0</me><j>-1</j><q>1");
		assertFalse(Main.client[1].online);
		assertFalse(slot(1).isEnabled());
	}

	@Test
	public void chatReachesEveryClient() throws Exception {
		Peer a = join("alice", "");
		Peer b = join("bob", "");
		b.send("<chat><m>hi all</m></chat>");
		assertEquals("<chat2><c>1</c><m>hi all</m></chat2>", a.next("<chat2>"));
		// The sender also gets its own chat back, tagged with its cid.
		assertEquals("<chat2><c>1</c><m>hi all</m></chat2>", b.next("<chat2>"));
	}

	@Test
	public void settingsReachTheOthersAndLaterClients() throws Exception {
		Peer a = join("alice", "");
		Peer b = join("bob", "");
		a.send("<gamesetting>G1</gamesetting>");
		a.send("<networksetting>N1</networksetting>");
		a.send("<chat><m>done</m></chat>");
		assertEquals("<gamesetting>G1</gamesetting>", b.next("<gamesetting>"));
		assertEquals("<networksetting>N1</networksetting>", b.next("<networksetting>"));
		// the sender's own settings do not come back before its chat does
		for (String line = a.next("<"); !line.startsWith("<chat2>"); line = a.next("<")) assertFalse(line, line.contains("setting>"));
		Peer c = new Peer();
		c.send("<join><n>carl</n></join>");
		// A client joining later is sent the last settings stored.
		assertEquals("<gamesetting>G1</gamesetting>", c.next("<gamesetting>"));
		assertEquals("<networksetting>N1</networksetting>", c.next("<networksetting>"));
	}

	@Test
	public void manListFollowsTheMenAndDropsSoldiersOfALeaver() throws Exception {
		Peer a = join("alice", "Deep");
		Peer b = join("bob", "Jan");
		a.send("<man><i>0</i><e>1</e><cm>-1</cm><d>hero</d></man>");
		assertTrue(b.next("<manlist><ch>0").contains("<m><i>0</i><cm>-1</cm><c>0</c><d>hero</d></m>"));
		b.send("<man><i>5</i><e>1</e><cm>0</cm><d>soldier</d></man>");
		assertTrue(a.next("<manlist><ch>5").contains("<m><i>5</i><cm>0</cm><c>1</c><d>soldier</d></m>"));
		a.send("<quit></quit>");
		// Bob's soldier 5 had cm 0, alice's man, so once alice quits the list sent to bob no
		// longer holds it.
		assertFalse(b.next("<manlist><ch>-1").contains("<i>5</i>"));
	}

	@Test
	public void pongSetsTheLatencyShown() throws Exception {
		Peer a = join("alice", "");
		String t = tag(a.next("<ping>"), "t");
		// The pong echoes a stamp 300 ms earlier, so the latency shown must be at least 300; 2000
		// leaves room for slow test machines.
		a.send("<pong><t>" + (Long.parseLong(t) - 300) + "</t></pong>");
		waitFor("latency shown", () -> {
			String s = slot(0).getText();
			// Takes the digits between "latency: " (9 characters) and the first comma.
			int ms = Integer.parseInt(s.substring(s.indexOf("latency: ") + 9, s.indexOf(",")));
			return ms >= 300 && ms < 2000;
		});
	}

	@Test
	public void highLatencyOrSilenceDropsTheClient() throws Exception {
		Main.latencylimit = 100;
		Peer a = join("alice", "");
		// A pong 1000 ms old is far over the 100 ms limit.
		a.send("<pong><t>" + (System.currentTimeMillis() - 1000) + "</t></pong>");
		assertTrue(a.closed());
		Main.latencylimit = -1;
		Peer b = join("bob", "");
		// Alice's slot was freed, so bob took index 0; moving his last read back 61 s makes him
		// look silent.
		Main.client[0].lastread -= 61000;
		assertTrue(b.closed());
	}
}
