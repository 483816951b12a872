package chatserver;

/**
 * The countdown before a fight: count goes from 3 to 0, one step a second, sent to every client.
 * A cancel sets running to null, which ends the count.
 */
public class CountThread extends Thread {
	public static String action = "";
	public static int count = 0;
	public static CountThread running = null;//the count that runs, null when none

	public void run() {
		for (int c = 3; c >= 0; c--) {
			synchronized (Main.countlock) {
				if (running != this) return;
				count = c;
				Main.chatServer.WriteCountToAll();
				if (c == 0) running = null;
			}
			if (c > 0) Main.chatServer.sleep(1000);
		}
		if (!action.equals(ChatServerConnection.FIGHT)) return;
		synchronized (Main.modelock) {
			Main.chatServer.ResetForNewGame();
			for (int i = 0; i < 4; i++) {
				Client c = Main.client[i];
				if (c.online && c.hasplayer) {
					c.inFighting = true;
					c.startedgame = true;
					c.page = ChatServerConnection.FIGHT;
				}
			}
			Main.page = ChatServerConnection.FIGHT;
			Main.chatServer.WriteRandomPointAll();
			Main.chatServer.WriteStatusToAll();
		}
	}
}
