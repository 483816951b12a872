/*
 * Tests the countdown and the fight over real sockets against one room started once for the class.
 * Before each test, three peers join. alice and bob each give a player, while carl gives an empty
 * one, which leaves him with no player. After each test, all four slots are kicked and the test
 * waits until the server counts no clients, so every test starts from an empty room. fight()
 * starts a fight from alice and reads past the random point and status messages, so each test sees
 * only what follows.
 */
package chatserver;

import static chatserver.TestUtil.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The countdown and the fight, in a running room with three clients: two with a player, one without **/
public class FightTest {
	Peer a, b, c;

	@BeforeClass
	public static void room() throws Exception {
		startRoom();
	}

	@Before
	public void joinThree() throws Exception {
		a = join("alice", "Deep");
		b = join("bob", "Jan");
		// An empty player leaves carl without a player, so the countdown does not put him into the
		// fight.
		c = join("carl", "");
	}

	@After
	public void leave() throws Exception {
		for (int i = 0; i < 4; i++) Main.chatServer.KickOut(i);
		waitFor("empty room", () -> Main.chatServer.getClientCount() == 0);
	}

	/** Starts a fight from a; returns the status every client gets when it starts **/
	String fight() throws Exception {
		a.send("<startcount><action>FIGHT</action></startcount>");
		// Every joined client gets the random point when the count ends, before the status.
		for (Peer p : new Peer[] { a, b, c }) p.next("<rp>");
		// Reading carl's status first returns the start-of-fight status that the tests then check.
		String status = c.next("<status>");
		a.next("<status>");
		b.next("<status>");
		return status;
	}

	@Test
	public void countdownStartsTheFight() throws Exception {
		a.send("<startcount><action>FIGHT</action></startcount>");
		// The count reaches clients as 3, 2, 1, 0, with the page still WAITROOM while it runs.
		for (int n = 3; n >= 0; n--) assertEquals("<startcount><action>FIGHT</action><count>" + n + "</count><page>WAITROOM</page></startcount>", c.next("<startcount>"));
		String rp = b.next("<rp>");
		assertEquals("<rp><rp>" + Main.chatServer.rp + "</rp></rp>", rp);
		String status = c.next("<status>");
		assertTrue(status, status.startsWith("<status><page>FIGHT</page>"));
		assertTrue(status, status.contains("<cid>0</cid><page>FIGHT</page><pause>0</pause><fight>1</fight>"));
		assertTrue(status, status.contains("<cid>1</cid><page>FIGHT</page><pause>0</pause><fight>1</fight>"));
		// The client without a player stays in the wait room and is not fighting.
		assertTrue(status, status.contains("<cid>2</cid><page>WAITROOM</page><pause>0</pause><fight>0</fight>"));
	}

	@Test
	public void cancelStopsTheCountAndASecondStartIsIgnored() throws Exception {
		a.send("<startcount><action>FIGHT</action></startcount>");
		// bob's start comes while alice's count is running, so it is dropped and only one 3, 2
		// sequence arrives.
		b.send("<startcount><action>FIGHT</action></startcount>");
		assertTrue(c.next("<startcount>").contains("<count>3</count>"));
		assertTrue(c.next("<startcount>").contains("<count>2</count>"));
		b.send("<cancelcount></cancelcount>");
		assertEquals("<cancelcount></cancelcount>", a.next("<cancel"));
		assertEquals("<cancelcount></cancelcount>", c.next("<"));
		// Three seconds is more than the rest of the count, so a count still running would have
		// sent its remaining steps or a random point by now.
		Thread.sleep(3000);
		b.send("<chat><m>still waiting</m></chat>");
		// The chat is a marker: every line carl gets before its chat2 must be neither a count step
		// nor a random point.
		for (String line = c.next("<"); !line.startsWith("<chat2>"); line = c.next("<")) assertFalse(line, line.startsWith("<rp>") || line.startsWith("<startcount>"));
		assertFalse(Main.client[0].inFighting);
	}

	@Test
	public void framesReachTheOtherFightersInOrder() throws Exception {
		fight();
		for (int n = 1; n <= 3; n++) a.send("<f><n>" + n + "</n><d>move" + n + "</d></f>");
		// alice's frames reach bob in the order sent, tagged with her cid 0.
		for (int n = 1; n <= 3; n++) assertEquals("<f><c>0</c><n>" + n + "</n><d>move" + n + "</d></f>", b.next("<f>"));
		b.send("<chat><m>end</m></chat>");
		// The sender gets no copy of its own frames, and carl, who is not fighting, gets none at
		// all.
		for (Peer p : new Peer[] { a, c }) {
			for (String line = p.next("<"); !line.startsWith("<chat2>"); line = p.next("<")) assertFalse(line, line.startsWith("<f>"));
		}
		// f_latest is the highest frame number seen, here 3.
		assertEquals(3, Main.f_latest);
	}

	@Test
	public void pauseShowsInTheStatus() throws Exception {
		fight();
		b.send("<pause>1</pause>");
		assertTrue(c.next("<status>").contains("<cid>1</cid><page>FIGHT</page><pause>1</pause>"));
		b.send("<pause>0</pause>");
		assertTrue(c.next("<status>").contains("<cid>1</cid><page>FIGHT</page><pause>0</pause>"));
	}

	@Test
	public void leavingTheFightPageEndsTheFight() throws Exception {
		fight();
		a.send("<page>WAITROOM</page>");
		String status = c.next("<status>");
		// The room page stays FIGHT while bob still fights; only alice's own entry changes.
		assertTrue(status, status.startsWith("<status><page>FIGHT</page><c><cid>0</cid><page>WAITROOM</page><pause>0</pause><fight>0</fight>"));
		b.send("<page>WAITROOM</page>");
		status = c.next("<status>");
		// Once the last fighter leaves, the room page returns to WAITROOM and no client is
		// fighting.
		assertTrue(status, status.startsWith("<status><page>WAITROOM</page>") && !status.contains("<fight>1</fight>"));
	}
}
