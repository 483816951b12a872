/*
 * A watchdog thread that waits 10 seconds and then, every 5 seconds, compares the clock against
 * timestamps kept in Main. If Main.lastDeadLockCheck is more than two minutes old, it treats the
 * server as stuck and reports the stage named by Main.ifdeadlock. An official room then either
 * shuts down or, when it is a testing room, also writes the report. Any other room kicks the
 * online clients, replaces their lock objects and tries to take the three global locks to confirm
 * recovery. Separately, a stale Main.lastUpdate raises the updateNow flag on
 * Main.updateServerThread.
 */
package chatserver;

import java.util.Date;

public class UpdateServerThreadDelayCheck extends Thread {

    public void run() {
        long nowt;

        // initial delay before the first check
        try {
            Thread.sleep(10000L);
        } catch (Exception e) {
        }

        while (true) {
            sleep(5000);
            Date now = new Date();
            nowt = now.getTime();
            // For example, a stamp 130000 ms old exceeds 120000 and triggers this branch. Nothing
            // here refreshes the stamp, so the branch fires again on every later 5-second pass
            // until other code updates it.
            if (nowt - Main.lastDeadLockCheck > 120000) //2 minutes without update
            {
                if (Main.OfficialPublicRoom) {

                    // Values 0 to 7 each name a lock or stage, and any other value falls through
                    // to a message giving the measured delay.
                    if (Main.ifdeadlock == 0) {
                        Main.ReportLog("Deadlock: clientlock");
                    } else if (Main.ifdeadlock == 1) {
                        Main.ReportLog("Deadlock: countlock");
                    } else if (Main.ifdeadlock == 2) {
                        Main.ReportLog("Deadlock: modelock");
                    } else if (Main.ifdeadlock == 3) {
                        Main.ReportLog("Deadlock: client[0] lock");
                    } else if (Main.ifdeadlock == 4) {
                        Main.ReportLog("Deadlock: client[1] lock");
                    } else if (Main.ifdeadlock == 5) {
                        Main.ReportLog("Deadlock: client[2] lock");
                    } else if (Main.ifdeadlock == 6) {
                        Main.ReportLog("Deadlock: client[3] lock");
                    } else if (Main.ifdeadlock == 7) {
                        Main.ReportLog("Deadlock: when pinging client");
                    } else {
                        Main.ReportLog("Deadlock: unknown update delay: " + (nowt - Main.lastDeadLockCheck) + "ms");
                    }
                    // Main.Closing followed by System.exit ends the whole process, and this loop
                    // with it.
                    if (!Main.testingRoom) {
                        //Official room: close and exit the server
                        Main.Closing();
                        System.exit(0);
                    } else {
                        // A testing room keeps running and records the same stage with WriteLog as
                        // well as ReportLog.
                        if (Main.ifdeadlock == 0) {
                            Main.WriteLog("Deadlock: clientlock");
                        } else if (Main.ifdeadlock == 1) {
                            Main.WriteLog("Deadlock: countlock");
                        } else if (Main.ifdeadlock == 2) {
                            Main.WriteLog("Deadlock: modelock");
                        } else if (Main.ifdeadlock == 3) {
                            Main.WriteLog("Deadlock: client[0] lock");
                        } else if (Main.ifdeadlock == 4) {
                            Main.WriteLog("Deadlock: client[1] lock");
                        } else if (Main.ifdeadlock == 5) {
                            Main.WriteLog("Deadlock: client[2] lock");
                        } else if (Main.ifdeadlock == 6) {
                            Main.WriteLog("Deadlock: client[3] lock");
                        } else if (Main.ifdeadlock == 7) {
                            Main.WriteLog("Deadlock: when pinging client");
                        } else {
                            Main.WriteLog("Deadlock: unknown update delay: " + (nowt - Main.lastDeadLockCheck) + "ms");
                        }
                    }
                } else {
                    //Other room: attempt to recover
                    Main.chatServerGUI.SetTitle(true);
                    Main.chatServerGUI.write("<<<<<<<<<<<<<<<<<< Server Hanged! Kicking out all users...>>>>>>>>>>>>>>>>>>");
                    // Four client slots, indices 0 to 3, are handled, matching the client[0] to
                    // client[3] lock messages above.
                    for (int i = 0; i < 4; i++) {
                        if (Main.client[i].online) {
                            Main.client[i].connection.finalize_content();
                            Main.client[i].connection.kicked = true;
                            Main.client[i].connection.stop();
                        }
                        // Every slot gets a new flock, online or not, so later synchronization on
                        // it uses a fresh object rather than one a stalled thread may still hold.
                        Main.client[i].flock = new Object();
                    }
                    Main.chatServerGUI.write(
                            "<<<<<<<<<<<<<<<<<< Server! Recovering (if no new message shown after 5 seconds, recovering is failed and you can close this server program) >>>>>>>>>>>>>>>>>>");
                    // If any of these three locks is still held, this thread blocks here and the
                    // success message never appears, which is why the earlier message tells the
                    // operator to wait 5 seconds.
                    synchronized (Main.clientlock) {
                        synchronized (Main.countlock) {
                            synchronized (Main.modelock) {
                                Main.chatServerGUI.write("<<<<<<<<<<<<<<<<<< Server! Recovered successfully!... >>>>>>>>>>>>>>>>>>");
                                Main.chatServerGUI.SetTitle(false);
                            }
                        }
                    }
                    Main.chatServerGUI.UnsetBut(0);
                    Main.chatServerGUI.UnsetBut(1);
                    Main.chatServerGUI.UnsetBut(2);
                    Main.chatServerGUI.UnsetBut(3);
                }
            }

            //Force an update if none has happened for more than 225 seconds
            if (nowt - Main.lastUpdate > 225000) {
                Main.updateServerThread.updateNow = true;
            }
        }
    }

    /**
     * Any exception from Thread.sleep, interruption included, is discarded, so an interrupt
     * shortens one wait without stopping the loop.
     */
    public void sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (Exception e) {
        }
    }

    @Override
    protected void finalize() {

    }
}
