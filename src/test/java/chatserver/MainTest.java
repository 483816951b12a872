/*
 * Tests the program's start: the create screen through Main.main, the server window it opens, the
 * input warnings and the Chinese texts on each screen. start launches the program as java -jar
 * does and waits for a create screen other than the one before it, since each call to main builds
 * a new one. Controls are found by field name and driven on the event thread.
 */
package chatserver;

import static chatserver.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/** The start: the create screen, the server window, and the language of every screen **/
public class MainTest {

	/** Starts the program as java -jar does and waits for its new create screen **/
	static CreateGUI start(String... args) throws Exception {
		CreateGUI before = Main.createGUI;
		Main.main(args);
		// Comparing against the screen from before ensures the wait ends on the screen this call
		// built.
		waitFor("create screen", () -> Main.createGUI != before && Main.createGUI.isVisible());
		return Main.createGUI;
	}

	static void fill(CreateGUI gui, String rn, String port) throws Exception {
		JTextField name = field(gui, "rn_field"), portField = field(gui, "port_field");
		edt(() -> {
			name.setText(rn);
			portField.setText(port);
		});
	}

	@Test
	public void createOpensTheServerWindowAndListens() throws Exception {
		CreateGUI gui = start("lang=en");
		int port = freePort();
		fill(gui, "Room A", "" + port);
		JButton create = field(gui, "create_button");
		edt(create::doClick);
		waitFor("server window", () -> Main.chatServerGUI != null && Main.chatServerGUI.isVisible());
		assertFalse(gui.isVisible());
		ChatServerGUI win = Main.chatServerGUI;
		assertTrue(win.getTitle().startsWith("Room A"));
		String top = ((JLabel) field(win, "ip_label")).getText();
		// The top label shows the room name, the local IP and both ports, e.g. "Port: 5000, 5001".
		assertTrue(top, top.startsWith("Room A") && top.contains(Main.localIP) && top.contains("Port: " + port + ", " + (port + 1)));
		JLabel count = field(win, "clientCountLabel");
		waitFor("client count", () -> count.getText().equals("Clients: 0"));
		// A plain socket connect proves the server accepts on the chosen port.
		waitFor("listening", () -> Main.chatServer.listening);
		new Socket("127.0.0.1", port).close();

		// Clear log empties the log; Help opens its dialog
		JTextArea log = field(win, "debugTextArea");
		Main.WriteLog("something");
		assertTrue(log.getText().contains("something"));
		edt(((JButton) field(win, "clear_but"))::doClick);
		assertEquals("", log.getText());
		JLabel help = field(win, "help_label");
		// The help label reacts to a mouse press, which is posted without waiting because the
		// dialog it opens is modal.
		javax.swing.SwingUtilities.invokeLater(() -> help.dispatchEvent(new MouseEvent(help, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
		waitFor("help dialog", () -> dialog("Help") != null);
		edt(() -> dialog("Help").dispose());
	}

	static JDialog dialog(String title) {
		for (Window w : Window.getWindows()) {
			// Only a visible dialog with exactly this title matches.
			if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getTitle().equals(title)) return (JDialog) w;
		}
		return null;
	}

	@Test
	public void emptyNameOrPortNotANumberWarnsAndStartsNothing() throws Exception {
		CreateGUI gui = start("lang=en");
		ChatServer before = Main.chatServer;
		JButton create = field(gui, "create_button");
		JLabel warning = field(gui, "warning");
		fill(gui, "", "5000");
		edt(create::doClick);
		assertEquals("Please input the room name!", warning.getText());
		fill(gui, "Room B", "abc");
		edt(create::doClick);
		assertEquals("Port and latency limit must be numbers!", warning.getText());
		// The same ChatServer as before shows that neither failed press started a server.
		assertSame(before, Main.chatServer);
		assertTrue(gui.isVisible());
	}

	@Test
	public void langZhShowsTheChineseTextsOnEveryScreen() throws Exception {
		CreateGUI gui = start("lang=zh");
		assertEquals("建立房間", gui.getTitle());
		assertEquals("公開房間", ((JCheckBox) field(gui, "public_box")).getText());
		assertEquals("換新圖", ((JLabel) field(Main.captchaGUI, "refresh_label")).getText());
		// Built only to read its button texts and then disposed of; the server is never started.
		ChatServerGUI win = new ChatServerGUI(new ChatServer(0));
		assertEquals("清除紀錄", ((JButton) field(win, "clear_but")).getText());
		assertEquals("踢除玩家", ((JButton) field(win, "kick1")).getText());
		win.dispose();
	}
}
