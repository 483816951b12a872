/*
 * Drives the room-registration window: it gets a captcha key from the main server, shows the
 * captcha image, then submits the typed code along with the room details. Each network step runs
 * on a CaptchaThread, which reports back through LoadCaptcha, SetCaptcha, SetCaption,
 * SkeyNotMatched and RoomSetupError, so this frame mostly builds URLs and switches widgets on and
 * off. The room data comes from static fields on Main. Main.ckey is the state shared between the
 * steps: start sends it as rep when it is non-empty, LoadCaptcha replaces it, and the captcha and
 * cr requests reuse it.
 */
package chatserver;

import java.net.URLEncoder;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The localized strings live in instance fields filled by SetLang, so SetLang must run before
 * start copies connecting_text into the caption.
 */
public class CaptchaGUI extends javax.swing.JFrame {

    /**
     * Creates new form CaptchaGUI
     */
    public CaptchaGUI() {
        // Must run first, because SetLang writes into refresh_label and submit_button, and those
        // stay null until initComponents creates them.
        initComponents();
        SetLang();
        // The captcha area stays hidden until SetCaptcha has an image to show.
        cap_panel.setVisible(false);
        
        // Replaces the paragraph attributes at offset 0 with centre alignment, so the
        // one-paragraph status text in caption is centred.
        StyledDocument doc=caption.getStyledDocument();
        MutableAttributeSet standard = new SimpleAttributeSet();
        StyleConstants.setAlignment(standard, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, 0, standard, true);
    }

    /**
     * Each holds a single space until SetLang fills it with text in the chosen language.
     */
    public String warning_code_empty=" ",connecting_text=" ",connected_text=" ",
    submitting_text=" ",warning_skey=" ";
    
    /**
     * Only a Main.lang of exactly "en" selects English; any other value gets the Chinese strings.
     * start calls this again, so a change to Main.lang takes effect on the next refresh.
     */
    public void SetLang() {
        if(Main.lang.equals("en")) {
            connecting_text="Connecting. Please wait...";
            // caption is a JTextPane, so the \n in these texts shows as a real line break.
            connected_text="Connected.\nLoading..";
            refresh_label.setText("refresh image");
            submit_button.setText("Submit");
            warning_code_empty="Please input the verification code!";
            submitting_text="Submitting room info and\nTesting your IP, Port connection...";
            warning_skey="Verification code is not correct.  You may retry or refresh the image.";
        } else {
            connecting_text="連線中, 請稍等...";
            connected_text="連線成功.\n讀取中..";
            refresh_label.setText("換新圖");
            submit_button.setText("送出");
            warning_code_empty="請輸入認證碼!";
            submitting_text="房間資料登記以及\nIP地址 與 Port(通訊埠) 連線測試中...";
            warning_skey="認證碼不正確. 你可換新圖或再次輸入.";
        }
    }
    
    /**
     * Resets the form and starts the first request. The refresh link also calls this, so a refresh
     * repeats the whole key-and-image sequence rather than only reloading the picture.
     */
    public void start() {
        warning.setText(" ");
        back_label.setVisible(false);
        cap_panel.setVisible(false);
        SetLang();
        caption.setText(connecting_text);
        try {
            // Appends rep only when an earlier attempt left a key; for example ckey "abc" gives
            // cap.php?ver=<thisVer>&rep=abc. The thread's reply leads to LoadCaptcha, SetCaption
            // or Main.BackToCreateWithWarning.
            CaptchaThread thd=new CaptchaThread(this, "post", Main.prefix+"cap.php?ver="+Main.thisVer+(Main.ckey.equals("")?"":"&rep="+Main.ckey));
            thd.start();
        }catch(Exception e) {
            System.out.println(e.toString());
        }
    }
    
    /**
     * CaptchaThread uses this for the outdated-version text and for server error descriptions.
     */
    public void SetCaption(String text) {
        caption.setText(text);
    }
    
    /**
     * Each call adds two dots. The captcha thread calls it six times, so connected_text gains
     * twelve dots while the image is loading.
     */
    public void CaptionAddDotDot() {
        caption.setText(caption.getText()+"..");
    }
    
    /**
     * Stores the new key first, because the captcha URL, the submit URL and the next start all
     * read Main.ckey.
     */
    public void LoadCaptcha(String captchaKey) {
        Main.ckey=captchaKey;
        if(!Main.OfficialPublicRoom) {
            caption.setText(connected_text);
            try {
                // s is a random integer from 0 to 999998, which makes each image request for the
                // same ckey a different URL.
                CaptchaThread thd=new CaptchaThread(this, "captcha", Main.prefix+"cap.php?ckey="+Main.ckey+"&s="+(int)Math.floor(Math.random()*999999));
                thd.start();
            }catch(Exception e) {
                System.out.println(e.toString());
            }
        } else {
        //Official public rooms register directly with a fixed skey instead of a captcha code
            try {
                // Public rooms skip the image and register at once with a fixed skey. desc gets a
                // latency suffix: a latencylimit of -1 gives "desc (∞)", and 150 gives "desc
                // (150)". The port is appended without encoding.
                String url=Main.prefix+"cr.php?"+"ckey="+Main.ckey+"&skey="+
                "YOUR_PUBLIC_ROOM_SKEY"+"&rn="+URLEncoder.encode(Main.rn, "UTF-8")+"&desc="+
                URLEncoder.encode(Main.desc+" "+(Main.latencylimit==-1?"(∞)":"("+Main.latencylimit+")"), "UTF-8")+
                "&nl="+URLEncoder.encode(Main.nl, "UTF-8")+"&pwd="+
                URLEncoder.encode(Main.pwd, "UTF-8")+"&cc="+URLEncoder.encode(Main.cc,"UTF-8")+"&port="+Main.port;
                CaptchaThread thd=new CaptchaThread(this, "cr", url);
                thd.start();
            }catch(Exception e) {
                System.out.println(e.toString());
            }
        }
    }
    
    /**
     * Turns every control back on because a submit turns them off, and clears any earlier code.
     * caption2 receives the prompt text that the thread picked for the language.
     */
    public void SetCaptcha(ImageIcon icon, String cap_enter) {
        code.setEditable(true);
        submit_button.setEnabled(true);
        back_label.setEnabled(true);
        refresh_label.setEnabled(true);
        code.setText("");
        caption.setText(" ");
        captcha.setIcon(icon);
        cap_panel.setVisible(true);
        caption2.setText(cap_enter);
        back_label.setVisible(true);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        caption = new javax.swing.JTextPane();
        cap_panel = new javax.swing.JPanel();
        code = new javax.swing.JTextField();
        submit_button = new javax.swing.JButton();
        refresh_label = new javax.swing.JLabel();
        image_panel = new javax.swing.JPanel();
        captcha = new javax.swing.JLabel();
        caption2 = new javax.swing.JLabel();
        back_label = new javax.swing.JLabel();
        warning = new javax.swing.JLabel();

        // Closing this window ends the whole application, not just this form.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        caption.setBackground(new java.awt.Color(240, 240, 240));
        caption.setBorder(null);
        caption.setEditable(false);
        caption.setText("Connecting. Please wait...");

        // Enter in the code field goes through the same path as clicking Submit.
        code.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });

        submit_button.setText("Submit");
        submit_button.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                submit_buttonMouseClicked(evt);
            }
        });
        // Enter on the focused button also submits.
        submit_button.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });

        // refresh_label and back_label are blue labels with press listeners and serve as links,
        // not buttons.
        refresh_label.setForeground(new java.awt.Color(0, 51, 255));
        refresh_label.setText("refresh");
        refresh_label.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                refresh_labelMousePressed(evt);
            }
        });

        image_panel.setBackground(new java.awt.Color(255, 255, 255));
        // Sets a white box of 140 by 29 for the captcha image.
        image_panel.setPreferredSize(new java.awt.Dimension(140, 29));

        captcha.setBackground(new java.awt.Color(255, 255, 255));

        javax.swing.GroupLayout image_panelLayout = new javax.swing.GroupLayout(image_panel);
        image_panel.setLayout(image_panelLayout);
        image_panelLayout.setHorizontalGroup(
            image_panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(captcha, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
        );
        image_panelLayout.setVerticalGroup(
            image_panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(captcha, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 29, Short.MAX_VALUE)
        );

        caption2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        caption2.setText("caption2");

        javax.swing.GroupLayout cap_panelLayout = new javax.swing.GroupLayout(cap_panel);
        cap_panel.setLayout(cap_panelLayout);
        cap_panelLayout.setHorizontalGroup(
            cap_panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(cap_panelLayout.createSequentialGroup()
                .addGap(228, 228, 228)
                .addGroup(cap_panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(cap_panelLayout.createSequentialGroup()
                        .addComponent(code, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(submit_button, javax.swing.GroupLayout.PREFERRED_SIZE, 95, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(cap_panelLayout.createSequentialGroup()
                        .addComponent(image_panel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(refresh_label)))
                .addContainerGap(145, Short.MAX_VALUE))
            .addComponent(caption2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 599, Short.MAX_VALUE)
        );
        cap_panelLayout.setVerticalGroup(
            cap_panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(cap_panelLayout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addGroup(cap_panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(image_panel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(refresh_label))
                .addGap(18, 18, 18)
                .addComponent(caption2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(cap_panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(code, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(submit_button))
                .addContainerGap())
        );

        back_label.setForeground(new java.awt.Color(0, 51, 255));
        back_label.setText("back");
        back_label.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                back_labelMousePressed(evt);
            }
        });

        warning.setForeground(new java.awt.Color(255, 0, 0));
        warning.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        warning.setText(" ");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(back_label)
                    .addComponent(cap_panel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(caption, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 599, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(warning, javax.swing.GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE)
                    .addGap(13, 13, 13)))
        );
        // caption sits 95 pixels below the top and is 58 high, with the captcha panel under it.
        // warning is in a separate parallel group, so it overlays the same area, held 113 pixels
        // above the bottom edge.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(95, 95, 95)
                .addComponent(caption, javax.swing.GroupLayout.PREFERRED_SIZE, 58, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cap_panel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 137, Short.MAX_VALUE)
                .addComponent(back_label)
                .addContainerGap())
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap(293, Short.MAX_VALUE)
                    .addComponent(warning, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(113, 113, 113)))
        );

        // Sizes the frame to the preferred sizes set by the layouts above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Swing still delivers mouse events to a disabled label, so this check is what blocks a
     * refresh while a submit is pending.
     */
    private void refresh_labelMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_refresh_labelMousePressed
        if(!refresh_label.isEnabled()) return;
        start();
    }//GEN-LAST:event_refresh_labelMousePressed

    /**
     * Hands control back to Main with no warning, then clears this form so the next start begins
     * from a blank state.
     */
    private void back_labelMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_back_labelMousePressed
        if(!back_label.isEnabled()) return;
        Main.BackToCreateWithWarning("");
        caption.setText(" ");
        warning.setText(" ");
        back_label.setVisible(false);
        cap_panel.setVisible(false);
    }//GEN-LAST:event_back_labelMousePressed

    /**
     * This handler is also called with a null event from formKeyPressed, which is fine because evt
     * is never read. The enabled check drops clicks and Enter presses while a submit is still
     * pending.
     */
    private void submit_buttonMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_submit_buttonMouseClicked
        if(!submit_button.isEnabled()) return;
        warning.setText(" ");
        // An empty code only shows the warning and returns; the controls stay enabled.
        if(code.getText().equals("") || code.getText()==null) {
            warning.setText(warning_code_empty);
            return;
        }
        // Locks every control until the cr thread answers through SkeyNotMatched, RoomSetupError
        // or a switch in Main.
        code.setEditable(false);
        submit_button.setEnabled(false);
        back_label.setEnabled(false);
        refresh_label.setEnabled(false);
        caption.setText(submitting_text);
        try {
            // The typed code is upper-cased, so "ab12" is sent as skey=AB12. The other parameters
            // match the public-room request in LoadCaptcha.
            String url=Main.prefix+"cr.php?"+"ckey="+Main.ckey+"&skey="+URLEncoder
            .encode(code.getText().toUpperCase(), "UTF-8")+"&rn="+URLEncoder
            .encode(Main.rn, "UTF-8")+"&desc="+
            URLEncoder.encode(Main.desc+" "+(Main.latencylimit==-1?"(∞)":"("+Main.latencylimit+")"), "UTF-8")+
            "&nl="+URLEncoder.encode(Main.nl, "UTF-8")+"&pwd="+
            URLEncoder.encode(Main.pwd, "UTF-8")+"&cc="+URLEncoder.encode(Main.cc,"UTF-8")+"&port="+Main.port;
            CaptchaThread thd=new CaptchaThread(this, "cr", url);
            thd.start();
        }catch(Exception e) {
            System.out.println(e.toString());
        }
    }//GEN-LAST:event_submit_buttonMouseClicked
    
    /**
     * Keeps the same image and key, so the user can retype the code or press refresh for a new
     * one.
     */
    public void SkeyNotMatched() {
        warning.setText(warning_skey);
        code.setEditable(true);
        submit_button.setEnabled(true);
        back_label.setEnabled(true);
        refresh_label.setEnabled(true);
        caption.setText(" ");
    }
    
    /**
     * The dialog is modal, so the form resets only after the user dismisses it. The reset matches
     * SkeyNotMatched, but the warning line is cleared instead of filled.
     */
    public void RoomSetupError(String message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
        warning.setText(" ");
        code.setEditable(true);
        submit_button.setEnabled(true);
        back_label.setEnabled(true);
        refresh_label.setEnabled(true);
        caption.setText(" ");
    }
    
    /**
     * Enter reaches the submit handler directly, so its enabled check also stops Enter from
     * starting a second submit.
     */
    private void formKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_formKeyPressed
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            submit_buttonMouseClicked(null);
        }     
    }//GEN-LAST:event_formKeyPressed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Only shows the frame; nothing calls start here, so it stays on the initial
                // caption.
                new CaptchaGUI().setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel back_label;
    /**
     * Holds the code field, the Submit button, the image and the refresh link; it is hidden until
     * an image arrives.
     */
    private javax.swing.JPanel cap_panel;
    private javax.swing.JLabel captcha;
    /**
     * The centred status text at the top, used for progress and server messages.
     */
    private javax.swing.JTextPane caption;
    /**
     * The prompt shown under the captcha image.
     */
    private javax.swing.JLabel caption2;
    private javax.swing.JTextField code;
    private javax.swing.JPanel image_panel;
    private javax.swing.JLabel refresh_label;
    private javax.swing.JButton submit_button;
    /**
     * The red line for input errors and a wrong captcha; it is cleared to a single space.
     */
    private javax.swing.JLabel warning;
    // End of variables declaration//GEN-END:variables
}
