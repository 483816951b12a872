package chatserver;

import java.util.TimerTask;

import javax.swing.JLabel;

/** Shows the server's client count on the server window's label each time it runs **/
public class UpdateClientCountTask extends TimerTask {
	private ChatServer server;
	private JLabel label;

	public UpdateClientCountTask(ChatServer server, JLabel label) {
		this.server = server;
		this.label = label;
	}

	public void run() {
		label.setText((Main.lang.equals("en") ? "Clients: " : "連線數目: ") + server.getClientCount());
	}
}
