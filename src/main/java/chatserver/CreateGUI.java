/*
 * Room creation screen: builds a two-column form in English or Chinese, depending on Main.lang. On
 * create it checks the room name and the numeric fields, stores the settings in Main's statics and
 * starts a ChatServer on the chosen port. After that it hands over either to the captcha screen,
 * when the room is public, or to the server window.
 */
package chatserver;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The create screen: asks for the room's settings, starts listening, then goes to the captcha
 * frame (open to public) or straight to the server window.
 */
public class CreateGUI extends javax.swing.JFrame {

    public CreateGUI() {
        boolean en = Main.lang.equals("en");
        setTitle(en ? "Create room" : "建立房間");
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
        form.add(new JLabel(en ? "Room name" : "房間名稱"));
        form.add(rn_field);
        form.add(new JLabel(en ? "Description" : "房間描述"));
        form.add(desc_field);
        form.add(new JLabel(en ? "Password" : "密碼"));
        form.add(pwd_field);
        form.add(new JLabel(en ? "Port" : "通訊埠 Port"));
        form.add(port_field);
        form.add(new JLabel(en ? "Latency limit (-1: none)" : "連線延遲上限 (-1: 無)"));
        form.add(latency_field);
        public_box.setText(en ? "Open to public" : "公開房間");
        public_box.setSelected(Main.OfficialPublicRoom);
        form.add(public_box);
        create_button.setText(en ? "Create" : "建立");
        form.add(create_button);
        warning_rn = en ? "Please input the room name!" : "請輸入房間名稱!";
        warning_number = en ? "Port and latency limit must be numbers!" : "通訊埠及連線延遲上限必須是數字!";
        warning.setForeground(new java.awt.Color(255, 0, 0));
        warning.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        create_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                create_buttonActionPerformed(evt);
            }
        });
        form.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(warning, BorderLayout.SOUTH);
        pack();
    }

    public void SetWarning(String w) {
        // A single space rather than empty text keeps the label's height, so clearing a warning
        // does not resize the packed window.
        warning.setText(w.equals("") ? " " : w);
    }

    private void create_buttonActionPerformed(java.awt.event.ActionEvent evt) {
        // Only an empty name is rejected; a name of spaces passes.
        if (rn_field.getText().equals("")) {
            SetWarning(warning_rn);
            return;
        }
        try {
            // Both numbers are trimmed before parsing, so " 5000 " is accepted, while "abc" or an
            // empty field ends in the number warning.
            Main.port = Integer.parseInt(port_field.getText().trim());
            Main.latencylimit = Integer.parseInt(latency_field.getText().trim());
        } catch (NumberFormatException e) {
            SetWarning(warning_number);
            return;
        }
        Main.rn = rn_field.getText();
        Main.desc = desc_field.getText();
        Main.pwd = pwd_field.getText();
        Main.openToPublic = public_box.isSelected() || Main.OfficialPublicRoom;
        SetWarning("");
        // A new ChatServer is built and started on each successful press, replacing whatever
        // Main.chatServer held before.
        Main.chatServer = new ChatServer(Main.port);
        Main.chatServer.start();
        if (Main.openToPublic) {
            // The captcha screen takes over from here, and Main.BackToCreateWithWarning brings
            // this frame back.
            setVisible(false);
            Main.captchaGUI.setVisible(true);
            Main.captchaGUI.start();
        } else {
            Main.SwitchToServer();
        }
    }

    private String warning_rn, warning_number;
    private JTextField rn_field = new JTextField(16), desc_field = new JTextField(), pwd_field = new JTextField(),
            port_field = new JTextField("5000"), latency_field = new JTextField("-1");
    private JCheckBox public_box = new JCheckBox();
    private JButton create_button = new JButton();
    private JLabel warning = new JLabel(" ");
}
