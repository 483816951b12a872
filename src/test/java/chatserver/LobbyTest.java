/*
 * Drives the public-room path end to end against a local Lobby standing in for the main server:
 * the create screen, the captcha screen and the server window, all through Swing events. Tests
 * share one program start and Main's statics, so they run in name order, job1 to job6. Each test
 * either finishes on the server window or goes back to the create screen, and it restores any
 * static it changes.
 */
package chatserver;

import static chatserver.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Registering a room "open to public" with the main server stand-in, through the create and captcha screens **/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
	static Lobby lobby;
	static CaptchaGUI cap;

	@BeforeClass
	public static void start() throws Exception {
		lobby = new Lobby();
		Main.main(new String[] { "lang=en", "prefix=" + lobby.url });
		waitFor("create screen", () -> Main.createGUI != null && Main.createGUI.isVisible());
		cap = Main.captchaGUI;
	}

	/** Fills the create screen with a free port, "open to public" on, and presses create **/
	static int create() throws Exception {
		// A free port for every room keeps the tests' servers from clashing.
		int port = freePort();
		edt(() -> {
			((JTextField) field(Main.createGUI, "rn_field")).setText("Public room");
			((JTextField) field(Main.createGUI, "port_field")).setText("" + port);
			((JCheckBox) field(Main.createGUI, "public_box")).setSelected(true);
			((JButton) field(Main.createGUI, "create_button")).doClick();
		});
		return port;
	}

	static Icon image() {
		return ((JLabel) field(cap, "captcha")).getIcon();
	}

	static Icon captcha() throws Exception {
		// The image counts as shown only once the captcha panel is visible and holds an icon.
		waitFor("captcha image", () -> ((Component) field(cap, "cap_panel")).isVisible() && image() != null);
		return image();
	}

	/** The code the stand-in printed for the key the room holds **/
	static String code() throws Exception {
		return lobby.line("key " + Main.ckey + " code ").split(" ")[3];
	}

	static void type(String text) throws Exception {
		JTextField code = field(cap, "code");
		edt(() -> {
			code.setText(text);
			// Pressing Enter in the code field submits it, with no click on the submit button.
			code.dispatchEvent(new KeyEvent(code, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
	}

	static void press(String label) {
		Component c = field(cap, label);
		// The press is posted to the event thread without waiting for it to be handled.
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
	}

	static String warning() {
		return ((JLabel) field(cap, "warning")).getText();
	}

	@Test
	public void job1_theTypedCodeListsTheRoom() throws Exception {
		create();
		captcha();
		// Typing the code in lower case also tests that the code is accepted regardless of case.
		type(code().toLowerCase());
		waitFor("server window", () -> Main.chatServerGUI != null && Main.chatServerGUI.isVisible());
		assertFalse(cap.isVisible());
		assertTrue(lobby.line("room listed: ").contains("rn=Public room"));
	}

	@Test
	public void job2_refreshGivesANewImageAndBackReturns() throws Exception {
		create();
		Icon first = captcha();
		String key = Main.ckey;
		press("refresh_label");
		// Refresh must bring a new image object and a new key.
		waitFor("new image", () -> image() != first && image() != null);
		assertNotEquals(key, Main.ckey);
		press("back_label");
		waitFor("create screen", () -> Main.createGUI.isVisible() && !cap.isVisible());
	}

	@Test
	public void job3_emptyOrWrongCodeWarns() throws Exception {
		create();
		captcha();
		type("");
		// An empty code is caught on the spot and leaves the submit button enabled.
		assertEquals("Please input the verification code!", warning());
		assertTrue(((JButton) field(cap, "submit_button")).isEnabled());
		type("wrong");
		waitFor("retry warning", () -> warning().startsWith("Verification code is not correct."));
		assertTrue(((JButton) field(cap, "submit_button")).isEnabled() && ((JTextField) field(cap, "code")).isEditable());
		press("back_label");
	}

	@Test
	public void job4_aPortNobodyAnswersShowsThePortError() throws Exception {
		int port = create();
		captcha();
		// The room stops listening before the right code is sent, so the check that reaches the
		// room server through its ports fails.
		Main.chatServer.finalize();
		type(code());
		JDialog[] dialog = new JDialog[1];
		waitFor("port error", () -> (dialog[0] = MainTest.dialog("Error")) != null);
		String message = (String) ((JOptionPane) dialog[0].getContentPane().getComponent(0)).getMessage();
		// The error names both ports, port and port+1, and the local IP.
		assertTrue(message, message.startsWith("Failed to connect to your room server.") && message.contains(port + ", " + (port + 1))
				&& message.contains("local IP: " + Main.localIP));
		edt(dialog[0]::dispose);
		waitFor("controls open", () -> ((JButton) field(cap, "submit_button")).isEnabled());
		press("back_label");
	}

	@Test
	public void job5_outdatedOrMissingMainServer() throws Exception {
		Main.prefix = new Lobby("1000").url;
		create();
		waitFor("outdated text", () -> ((javax.swing.JTextPane) field(cap, "caption")).getText().startsWith("This room server is outdated"));
		Main.BackToCreateWithWarning("");
		// Nothing listens on a fresh free port, so the create screen comes back with the
		// connection warning.
		Main.prefix = "http://127.0.0.1:" + freePort() + "/";
		create();
		waitFor("connection warning", () -> Main.createGUI.isVisible() && !cap.isVisible()
				&& ((JLabel) field(Main.createGUI, "warning")).getText().startsWith("Failed to connect to our main server."));
		Main.prefix = lobby.url;
	}

	@Test
	public void job6_anOfficialRoomsFixedKeyIsRefused() throws Exception {
		Main.OfficialPublicRoom = true;
		create();
		waitFor("retry warning", () -> warning().startsWith("Verification code is not correct."));
		// The key is refused without the captcha panel ever being shown.
		assertFalse(((Component) field(cap, "cap_panel")).isVisible());
		Main.OfficialPublicRoom = false;
	}
}
