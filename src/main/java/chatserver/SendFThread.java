package chatserver;

import java.util.LinkedList;

/**
 * One per client slot: writes the fight messages queued for that slot's client, in order.
 * pending is how many wait; setting it to 0 drops them.
 */
public class SendFThread extends Thread {
	public int cid;
	public volatile int pending = 0;
	private LinkedList<String> queue = new LinkedList<String>();

	public SendFThread(int cid) {
		this.cid = cid;
	}

	public synchronized void add(String msg) {
		if (pending == 0) queue.clear();
		queue.add(msg);
		pending = queue.size();
		notify();
	}

	public void run() {
		while (true) {
			String msg;
			synchronized (this) {
				if (pending == 0) {
					queue.clear();
					try {
						wait();
					} catch (InterruptedException e) {
					}
					continue;
				}
				msg = queue.poll();
				pending = queue.size();
			}
			if (Main.client[cid].online) Main.client[cid].connection.write(msg);
		}
	}
}
