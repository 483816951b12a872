package chatserver;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * About once a second: takes each lock in turn (Main.ifdeadlock names the one it waits for),
 * pings the online clients and stamps Main.lastDeadLockCheck; every few seconds relaxes the
 * latencies; keeps a public room's entry on the main server up to date.
 */
public class UpdateServerThread extends Thread {
	public volatile boolean updateNow = false;

	public void run() {
		for (int n = 1;; n++) {
			Main.chatServer.sleep(1000);
			Main.ifdeadlock = 0;
			synchronized (Main.clientlock) {
			}
			Main.ifdeadlock = 1;
			synchronized (Main.countlock) {
			}
			Main.ifdeadlock = 2;
			synchronized (Main.modelock) {
			}
			for (int i = 0; i < 4; i++) {
				Main.ifdeadlock = 3 + i;
				synchronized (Main.client[i].flock) {
				}
			}
			Main.ifdeadlock = 7;
			long now = new Date().getTime();
			for (int i = 0; i < 4; i++) {
				if (!Main.client[i].online) continue;
				if (now - Main.client[i].lastread > 60000) Main.client[i].connection.finalize_content();//silent for a minute
				else Main.client[i].connection.write("<ping><t>" + now + "</t></ping>");
			}
			Main.lastDeadLockCheck = now;
			if (n % 5 == 0) {
				Main.chatServer.AllClientLatencyRelax();
				for (int i = 0; i < 4; i++) {
					if (Main.latencylimit != -1 && Main.client[i].online && Main.client[i].latency - 1 > Main.latencylimit) {
						Main.WriteLog(Main.client[i].name + ": latency above the limit");
						Main.chatServer.KickOut(i);
					}
				}
			}
			if (updateNow || now - Main.lastUpdate > 180000) {
				updateNow = false;
				if (Main.openToPublic) {
					int online = 0;
					for (int i = 0; i < 4; i++) if (Main.client[i].online) online++;
					try {
						InputStream s = new URL(Main.prefix + "ur.php?ckey=" + Main.ckey + "&n=" + online + "&page="
								+ URLEncoder.encode(Main.page, "UTF-8")).openStream();
						s.readAllBytes();
						s.close();
					} catch (Exception e) {
						Main.debug("UpdateServerThread", e.toString());
					}
				}
				Main.lastUpdate = now;
			}
		}
	}
}
