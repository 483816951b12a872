/*
 * Builds and drives the room server's Swing window. It shows the local and public IP with both
 * ports, a timestamped log with the newest entry on top, and a label handed to a timer task that
 * runs every second. Below these are four rows, one per client slot 0 to 3, each with a kick
 * button and a status label. The constructor creates the components first, then fills in text for
 * the chosen language, then disables every row with UnsetBut; Setbut and UnsetBut re-enable or
 * reset a row as slots change. Kick buttons log the slot's name while holding Main.clientlock,
 * then pass the slot index to the server's KickOut.
 */
package chatserver;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * 
 * Server GUI
 *
 */
public class ChatServerGUI extends javax.swing.JFrame {
	/**
	 * Server whose client count the timer task reports and whose KickOut the kick buttons call.
	 */
	protected ChatServer server;
	/**
	 * java.util.Timer runs its tasks on its own background thread, not on the Swing event thread.
	 */
	protected Timer timer;
	public Date now;
	
	/**
	 * Row texts chosen by language in the constructor; Setbut and UnsetBut read them, so they must
	 * be set before the first UnsetBut call, as the constructor does.
	 */
	private String kickoutText;
	private String joinedPCText;
	private String latencyText;
	private String locationText;
	
    /** Creates new form ChatServerGUI **/
    public ChatServerGUI(ChatServer server) {
        // Must come first: every label and button used below is created inside initComponents, so
        // calling setText earlier would hit null fields.
        initComponents();
        
        this.server = server;
		timer = new Timer();
		// A delay and a period of 1000 ms give the first update one second after construction,
		// then one every second.
		timer.schedule(new UpdateClientCountTask(this.server, clientCountLabel), 1000, 1000);
		
		// Looks up the host address only when Main.localIP is still empty; if the lookup fails,
		// the exception is swallowed and the value stays empty.
		if (Main.localIP.equals("")) {
			try {
				InetAddress addr = InetAddress.getLocalHost();
				Main.localIP=addr.getHostAddress();
			} catch (Exception e) {
			}
		}
		
		// Any language value other than "en" falls through to the Chinese texts; both branches
		// show Main.port and the next port, for example 5000 and 5001.
		if (Main.lang.equals("en")) {
	        ip_label.setText(Main.rn + "     Local IP: "+Main.localIP+"     Public IP: "+Main.routerIP+"     Port: "+Main.port+", "+(Main.port+1));
	        clear_but.setText("Clear log");
	        kickoutText= "Kick out";
	        joinedPCText = "Joined PC ";
	        latencyText = "latency"; 
	        locationText = "location";
		} else {
	        ip_label.setText(Main.rn + "     內網 IP: "+Main.localIP+"     真實 IP: "+Main.routerIP+"     通訊埠 Port: "+Main.port+", "+(Main.port+1));
	        clear_but.setText("清除紀錄");
	        kickoutText= "踢除玩家";
	        joinedPCText = "連線玩家  ";
	        latencyText = "連線延遲"; 
	        locationText = "地區";
        }
        
        // Replaces the fixed English "Kick out" text set in initComponents with the localized
        // text.
        kick1.setText(kickoutText);
        kick2.setText(kickoutText);
        kick3.setText(kickoutText);
        kick4.setText(kickoutText);
        
        // Resets every row to the localized "joined" text and disables it, replacing the English
        // placeholders from initComponents.
        UnsetBut(0);
        UnsetBut(1);
        UnsetBut(2);
        UnsetBut(3);
	}
	

	/**
	 * Inserts at offset 0, so each new line goes above older ones, prefixed with a day-month-year
	 * 24-hour timestamp; any failure to insert is ignored and nothing is logged.
	 */
	public void write(String str) {
	    try {
	    	debugTextArea.getDocument().insertString(0, new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + ": " + str + "\n", null);
	    } catch (Exception e) {
	    }
	} // write
	
	public void clearLog() {
		debugTextArea.setText("");
	} // clearLog
	
	/**
	 * Slot 0 to 3 maps to client1/kick1 through client4/kick4; any other index changes nothing.
	 * Latency is shown one lower than stored, so a stored 5 displays as 4. In an official public
	 * room the remote socket address is appended, which reads the slot's connection socket, so
	 * that connection must already be set.
	 */
	public void Setbut(int i) {
		if(i==0){
			if(!client1.isEnabled()) client1.setEnabled(true);
			client1.setText(Main.client[i].name+" ("+latencyText+": "+ (Main.client[i].latency-1) +", "+locationText+": "+ Main.client[i].location +")" + (Main.OfficialPublicRoom? " ip: "+Main.client[i].connection.socket.getRemoteSocketAddress() : ""));
			
			if(!kick1.isEnabled()) kick1.setEnabled(true);
		}
		if(i==1){
			if(!client2.isEnabled()) client2.setEnabled(true);
			client2.setText(Main.client[i].name+" ("+latencyText+": "+ (Main.client[i].latency-1) +", "+locationText+": "+ Main.client[i].location +")" + (Main.OfficialPublicRoom? " ip: "+Main.client[i].connection.socket.getRemoteSocketAddress() : ""));
			if(!kick2.isEnabled()) kick2.setEnabled(true);
		}
		if(i==2){
			if(!client3.isEnabled()) client3.setEnabled(true);
			client3.setText(Main.client[i].name+" ("+latencyText+": "+ (Main.client[i].latency-1) +", "+locationText+": "+ Main.client[i].location +")" + (Main.OfficialPublicRoom? " ip: "+Main.client[i].connection.socket.getRemoteSocketAddress() : ""));
			if(!kick3.isEnabled()) kick3.setEnabled(true);
		}
		if(i==3){
			if(!client4.isEnabled()) client4.setEnabled(true);
			client4.setText(Main.client[i].name+" ("+latencyText+": "+ (Main.client[i].latency-1) +", "+locationText+": "+ Main.client[i].location +")" + (Main.OfficialPublicRoom? " ip: "+Main.client[i].connection.socket.getRemoteSocketAddress() : ""));
			if(!kick4.isEnabled()) kick4.setEnabled(true);
		}
	} // Setbut
		
	/**
	 * Shows the localized text plus the 1-based slot number, for example slot 2 becomes "Joined PC
	 * 3" in English, and disables both the label and the kick button so a stale row can't be
	 * kicked; other indexes are ignored.
	 */
	public void UnsetBut(int i) {
		if(i==0){
			client1.setText(joinedPCText+(i+1));
			client1.setEnabled(false);
			kick1.setEnabled(false);
		}
		if(i==1){
			client2.setText(joinedPCText+(i+1));
			client2.setEnabled(false);
			kick2.setEnabled(false);
		}
		if(i==2){
			client3.setText(joinedPCText+(i+1));
			client3.setEnabled(false);
			kick3.setEnabled(false);
		}
		if(i==3){
			client4.setText(joinedPCText+(i+1));
			client4.setEnabled(false);
			kick4.setEnabled(false);
		}
	} // UnsetBut


    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        ip_label = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        debugTextArea = new javax.swing.JTextArea();
        help_label = new javax.swing.JLabel();
        clientCountLabel = new javax.swing.JLabel();
        kick1 = new javax.swing.JButton();
        kick2 = new javax.swing.JButton();
        kick3 = new javax.swing.JButton();
        kick4 = new javax.swing.JButton();
        clear_but = new javax.swing.JButton();
        client1 = new javax.swing.JLabel();
        client2 = new javax.swing.JLabel();
        client3 = new javax.swing.JLabel();
        client4 = new javax.swing.JLabel();

        // Closing this window ends the whole JVM, and with it the server.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        // pack below cannot shrink the window past this minimum size.
        setMinimumSize(new java.awt.Dimension(535, 419));

        ip_label.setText(" ");

        debugTextArea.setColumns(20);
        // The log is read-only; it changes only through write and clearLog.
        debugTextArea.setEditable(false);
        debugTextArea.setRows(5);
        jScrollPane1.setViewportView(debugTextArea);

        help_label.setForeground(new java.awt.Color(0, 51, 255));
        help_label.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        help_label.setText("Help");
        // Reacts on mouse press, not on a full click, even though the handler is named for clicks.
        help_label.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                help_labelMouseClicked(evt);
            }
        });

        clientCountLabel.setText(" ");

        kick1.setText("Kick out");
        kick1.setEnabled(false);
        kick1.setMargin(new java.awt.Insets(0, 0, 0, 0));
        kick1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                kick1ActionPerformed(evt);
            }
        });

        kick2.setText("Kick out");
        kick2.setEnabled(false);
        kick2.setMargin(new java.awt.Insets(0, 0, 0, 0));
        kick2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                kick2ActionPerformed(evt);
            }
        });

        kick3.setText("Kick out");
        kick3.setEnabled(false);
        kick3.setMargin(new java.awt.Insets(0, 0, 0, 0));
        kick3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                kick3ActionPerformed(evt);
            }
        });

        kick4.setText("Kick out");
        kick4.setEnabled(false);
        kick4.setMargin(new java.awt.Insets(0, 0, 0, 0));
        kick4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                kick4ActionPerformed(evt);
            }
        });

        clear_but.setText("Clear log");
        clear_but.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clear_butActionPerformed(evt);
            }
        });

        client1.setText("Joined PC 1");
        client1.setEnabled(false);

        client2.setText("Joined PC 2");
        client2.setEnabled(false);

        client3.setText("Joined PC 3");
        client3.setEnabled(false);

        client4.setText("Joined PC 4");
        client4.setEnabled(false);

        // Horizontally, a column of kick buttons sits beside a stretchable column of client
        // labels, under the full-width log and the two header rows.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 641, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(ip_label, GroupLayout.PREFERRED_SIZE, 519, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 66, Short.MAX_VALUE)
                        .addComponent(help_label, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(clientCountLabel, GroupLayout.PREFERRED_SIZE, 292, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 274, Short.MAX_VALUE)
                        .addComponent(clear_but))
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(kick4, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(kick3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(kick2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(kick1, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(client1, GroupLayout.DEFAULT_SIZE, 565, Short.MAX_VALUE)
                            .addComponent(client2, GroupLayout.DEFAULT_SIZE, 565, Short.MAX_VALUE)
                            .addComponent(client3, GroupLayout.DEFAULT_SIZE, 565, Short.MAX_VALUE)
                            .addComponent(client4, GroupLayout.DEFAULT_SIZE, 565, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Vertically: the IP and help row, the count and clear row, a 274-pixel log, then the four
        // kick and label rows 2 pixels apart.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(help_label)
                    .addComponent(ip_label))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(clientCountLabel)
                    .addComponent(clear_but))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 274, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(kick1)
                    .addComponent(client1))
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(kick2)
                    .addComponent(client2))
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(kick3)
                    .addComponent(client3))
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(kick4)
                    .addComponent(client4))
                .addContainerGap(28, Short.MAX_VALUE))
        );

        // Sizes the frame to its preferred layout size, bounded below by the minimum set earlier.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void help_labelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_help_labelMouseClicked
        Main.Help();
    }//GEN-LAST:event_help_labelMouseClicked

    private void clear_butActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clear_butActionPerformed
        clearLog();
    }//GEN-LAST:event_clear_butActionPerformed

    private void kick1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_kick1ActionPerformed
        // The name is read under Main.clientlock so it matches the client array at that moment;
        // the lock is released before KickOut, which takes the same lock itself to check that the
        // slot is online.
        synchronized(Main.clientlock){
			write("Server is trying to kick out "+Main.client[0].name);
        }
		server.KickOut(0);
    }//GEN-LAST:event_kick1ActionPerformed

    private void kick2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_kick2ActionPerformed
        // Same as the first kick button, for slot 1.
        synchronized(Main.clientlock){
			write("Server is trying to kick out "+Main.client[1].name);
        }
		server.KickOut(1);
    }//GEN-LAST:event_kick2ActionPerformed

    private void kick3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_kick3ActionPerformed
        // Same as the first kick button, for slot 2.
        synchronized(Main.clientlock){
			write("Server is trying to kick out "+Main.client[2].name);
        }
		server.KickOut(2);
    }//GEN-LAST:event_kick3ActionPerformed

    private void kick4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_kick4ActionPerformed
        // Same as the first kick button, for slot 3.
        synchronized(Main.clientlock){
			write("Server is trying to kick out "+Main.client[3].name);
        }
		server.KickOut(3);
    }//GEN-LAST:event_kick4ActionPerformed
    
    /**
     * Builds the window title from the room name and version string, prefixed with "Hanged " when
     * isHang is true.
     */
    public void SetTitle(boolean isHang){
    	this.setTitle( (isHang?"Hanged ":"")+Main.rn+" - Hero Fighter Room Server v"+Main.thisVerString);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel client1;
    private javax.swing.JLabel client2;
    private javax.swing.JLabel client3;
    private javax.swing.JLabel client4;
    /**
     * Passed to the timer task in the constructor; starts as a single space until that task runs.
     */
    private javax.swing.JLabel clientCountLabel;
    private javax.swing.JButton clear_but;
    /**
     * Newest entries are at the top because write inserts at offset 0.
     */
    private javax.swing.JTextArea debugTextArea;
    private javax.swing.JLabel help_label;
    private javax.swing.JLabel ip_label;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton kick1;
    private javax.swing.JButton kick2;
    private javax.swing.JButton kick3;
    private javax.swing.JButton kick4;
    // End of variables declaration//GEN-END:variables
}
