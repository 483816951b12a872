/*
 * Entry point and shared state of the room server. main reads key=value arguments into statics and
 * shows the create screen on the Swing event thread. SwitchToServer then starts the per-slot send
 * threads, the server window and the update threads, while Closing tears connections down. The
 * static arrays hold four client slots and 24 man slots, and the three lock objects are the
 * monitors the other classes synchronize on.
 */
package chatserver;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * The start of the room server and the state that all its parts share.
 */
public class Main {
	public static Client[] client = new Client[4];
	public static SendFThread[] sendFThread = new SendFThread[4];
	public static Man[] manlist = new Man[24];
	public static ChatServer chatServer;
	public static ChatServerGUI chatServerGUI;
	public static UpdateServerThread updateServerThread;
	public static CreateGUI createGUI;
	public static CaptchaGUI captchaGUI;
	/**
	 * UpdateServerThread takes each of these in turn and records the one it waits for in
	 * ifdeadlock.
	 */
	public static Object clientlock = new Object(), countlock = new Object(), modelock = new Object();
	public static int port = 5000, latencylimit = -1, ifdeadlock = -1, thisVer = 100;
	/**
	 * f_latest is -1 until a frame arrives, so the first frame always becomes the newest.
	 */
	public static int latencyAllAdjustedWait = 0, time_180_all = 0, f_latest = -1, pauseCounter = 0;
	public static long lastDeadLockCheck = 0, lastUpdate = 0;
	public static String localIP = "", routerIP = "", lang = "en", rn = "", desc = "", nl = "", pwd = "",
			cc = "", prefix = "", ckey = "", page = "WAITROOM", thisVerString = "1.00";
	public static String gamesetting = "", networksetting = "";
	public static boolean OfficialPublicRoom = false, testingRoom = false, openToPublic = false;

	static {
		// Every slot is filled before use, so code reading client[i].online never meets null.
		for (int i = 0; i < 4; i++) client[i] = new Client();
		for (int i = 0; i < 24; i++) manlist[i] = new Man();
	}

	/**
	 * Arguments are key=value: prefix (the main server's URL, ending in /), lang (en, else Chinese),
	 * routerIP, cc, nl, official and testing (1 or true).
	 */
	public static void main(String[] args) {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// An argument without '=' is skipped, and unknown keys are ignored.
			if (eq < 0) continue;
			String key = arg.substring(0, eq), value = arg.substring(eq + 1);
			if (key.equals("prefix")) prefix = value;
			else if (key.equals("lang")) lang = value;
			else if (key.equals("routerIP")) routerIP = value;
			else if (key.equals("cc")) cc = value;
			else if (key.equals("nl")) nl = value;
			else if (key.equals("official")) OfficialPublicRoom = value.equals("1") || value.equals("true");
			else if (key.equals("testing")) testingRoom = value.equals("1") || value.equals("true");
		}
		// The Swing frames are created on the event dispatch thread, as Swing requires.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				createGUI = new CreateGUI();
				captchaGUI = new CaptchaGUI();
				createGUI.setVisible(true);
			}
		});
	}

	/** Leaves the create and captcha screens for the server window and starts the room's threads **/
	public static void SwitchToServer() {
		if (createGUI != null) createGUI.setVisible(false);
		if (captchaGUI != null) captchaGUI.setVisible(false);
		// The send threads start only here, so write2 cannot be used while the create or captcha
		// screen is still open.
		for (int cid = 0; cid < 4; cid++) {
			sendFThread[cid] = new SendFThread(cid);
			sendFThread[cid].start();
		}
		chatServerGUI = new ChatServerGUI(chatServer);
		chatServerGUI.SetTitle(false);
		chatServerGUI.setVisible(true);
		// Both timestamps start at the moment the server window opens, so the first public update
		// waits for updateNow or the three-minute interval.
		lastDeadLockCheck = lastUpdate = new Date().getTime();
		updateServerThread = new UpdateServerThread();
		updateServerThread.start();
		new UpdateServerThreadDelayCheck().start();
	}

	/** Stops listening and shows the create screen again with a warning **/
	public static void BackToCreateWithWarning(String w) {
		// Only the listening server is closed; the create screen is reused with the warning text.
		if (chatServer != null) chatServer.finalize();
		captchaGUI.setVisible(false);
		createGUI.SetWarning(w);
		createGUI.setVisible(true);
	}

	public static void Help() {
		if (lang.equals("en")) {
			JOptionPane.showMessageDialog(chatServerGUI, "Up to 4 game clients join this room at the local IP"
					+ " (or the public IP) and the port shown above.\nPorts port and port+1 must be forwarded"
					+ " to this PC for players outside your intranet.\n'Kick out' removes a player;"
					+ " closing this window closes the room.", "Help", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(chatServerGUI, "最多 4 個遊戲程式可以透過上面的 IP 地址及通訊埠連線到這房間.\n"
					+ "內聯網以外的玩家需要你把通訊埠 port 及 port+1 轉發到這電腦.\n「踢除玩家」可把玩家移出房間;"
					+ " 關閉這視窗便會關閉房間.", "說明", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/** Tears down every online client and closes the server socket **/
	public static void Closing() {
		for (int i = 0; i < 4; i++) {
			// Only online slots are torn down; offline slots may still hold an old connection.
			if (client[i].online) client[i].connection.finalize_content();
		}
		if (chatServer != null) chatServer.finalize();
	}

	public static void debug(String id, String s) {
		System.out.println(id + ": " + s);
	}

	public static void WriteLog(String s) {
		chatServerGUI.write(s);
	}

	/** Appends a dated line to report.txt in the folder the program runs in **/
	public static void ReportLog(String s) {
		try {
			// The true argument opens the file in append mode, so each report adds a line instead
			// of replacing the file.
			FileWriter w = new FileWriter("report.txt", true);
			w.write(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + ": " + s + "\n");
			w.close();
		} catch (Exception e) {
			debug("ReportLog", e.toString());
		}
	}
}
