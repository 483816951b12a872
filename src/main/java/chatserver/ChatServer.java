package chatserver;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Random;
import java.util.Vector;

/**
 * This class will listen for new client
 * connections and set up a separate thread
 * for each connection.
 */

public class ChatServer extends Thread {
	protected ServerSocket socketServer;

	// the port number this server will listen on
	protected int port;
	protected boolean listening;
	protected Vector<ChatServerConnection> clientConnections;
	
	private Random rand;
	/**
	 * Each entry is drawn from 0 to 9999, and rp is always an index into this table, from 0 to
	 * 4999.
	 */
	public int[] r;//5000 random values
	public int rp;

	/**
	 * ChatServer constructor, takes a port number as its only argument.
	 * 
	 * @param serverPort
	 *            The port number on which the server will listen.
	 */
	public ChatServer(int serverPort) {
		port = serverPort;
		clientConnections = new Vector<ChatServerConnection>();
		listening = false;
		rand = new Random();
		r=new int[5000];
		for(int i=0;i<5000;i++) r[i]=rand.nextInt(10000);
		// rp starts at a random valid index, so r[rp] is in range before any WriteRandomPointAll
		// call.
		rp=rand.nextInt(5000);
	} // ChatServer

	/** Gets the port the server listens on **/
	public int getPort() {
		return port;
	} // getPort
	
	/** Gets the current number of clients subscribed to the server  **/
	public int getClientCount() {
		return clientConnections.size();
	} // getClientCount
	
	/** Simple debug function with identifier. **/
	protected void debug(String s) {
		Main.debug("Room Server Port (" + port + ")", s);
	} // debug
	
	/**
	 * The internal thread used to listen for and handle incoming connections.
	 */
	public void run() {
		try {
			socketServer = new ServerSocket(port);
			listening = true;
			debug("listening");

			while (listening) {
				// accept blocks until a client connects. The loop only ends through an exception,
				// such as the one accept throws once finalize has closed the socket. That
				// exception is logged below and the thread ends.
				Socket socket = socketServer.accept();
				debug("client connection from "	+ socket.getRemoteSocketAddress());
				ChatServerConnection socketConnection = new ChatServerConnection(socket, this);
				socketConnection.start();
				clientConnections.add(socketConnection);
			}
		} catch (Exception e) {
			debug(e.getMessage());
			Main.ReportLog("server exception: " + e.getMessage());
		}
	} // run

	// removes a specific client from the clientList
	public boolean remove(SocketAddress remoteAddress) {
		try {
			for (int i = 0; i < clientConnections.size(); i++) {
				ChatServerConnection client = clientConnections.get(i);
				// Clients are matched by remote address, and only the first match is removed.
				if (client.getRemoteAddress().equals(remoteAddress)) {
					clientConnections.remove(i);
					debug("client " + remoteAddress + " was removed");
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			debug("Exception (remove): " + e.getMessage());
			Main.ReportLog("server remove exception: " + e.getMessage());
			return false;
		}
	} // remove

	/** Closes the server socket and stops listening **/
	protected void finalize() {
		try {
			socketServer.close();
			listening = false;
			debug("stopped");
		} catch (Exception e) {
			debug("Exception (finalize): " + e.getMessage());
			Main.ReportLog("server finalize exception: " + e.getMessage());
		}
	} // finalize


	/**
	 * Resets the per-client and global game state before a new game
	 */
	public void ResetForNewGame() {
		/*flush send-friends' own sending-queue*/
		for(int cid=0;cid<4;cid++){
			// The index runs from 0 to 3, so Main.sendFThread and Main.client must each hold at
			// least four entries.
			Main.sendFThread[cid].pending=0;
			
			Main.client[cid].pausegame=false;
			Main.client[cid].lag=0;
			Main.client[cid].inFighting=false;
			Main.client[cid].f_pack_recv=-1;
			Main.client[cid].f_pack_recv_when_leaving=-1;
			
			if(Main.client[cid].connection!=null) Main.client[cid].connection.ResetAttributes();
		}
		
		Main.latencyAllAdjustedWait=0;
		// This evaluates to 5940.
		Main.time_180_all=20*297;
		Main.f_latest=-1;
		Main.pauseCounter=0;
	}
	/**
	 * Moves each online client's latency towards its minimum and sends the client list to all
	 */
	public void AllClientLatencyRelax() {
		for (int i=0;i<4;i++){
			if(Main.client[i].online){
				// This is a weighted average with one part minimum and three parts current
				// latency, using integer division. For example, latency 100 and minimum 20 give
				// (20 + 300) / 4 = 80, then 65, and so on toward the minimum.
				Main.client[i].latency=(Main.client[i].latency_min*1 + Main.client[i].latency*3)/4;
				Main.chatServerGUI.Setbut(i);
			}
		}
		// The same client list goes to every online client, with -1 passed for both ids.
		Main.chatServer.WriteClientListAll(-1,-1);
	}
	
	public void WriteClientListAll(int join_cid,int quit_cid){
		for (int i=0;i<4;i++){
			if(Main.client[i].online){
				Main.client[i].connection.WriteClientList(join_cid,quit_cid);
			}
		}
	}
	
	/** Removes soldiers whose commander's client is offline **/
	public void RemoveZombieSoldier() {
		for (int i=0;i<24;i++){
			// The checks short-circuit in order. A soldier is removed only if it exists, has a
			// commander, and that commander has a client id whose client is offline. The cid != -1
			// test keeps the Main.client index in range.
			if(Main.manlist[i].exist && Main.manlist[i].commander!=-1 && Main.manlist[Main.manlist[i].commander].cid!=-1 && Main.client[Main.manlist[Main.manlist[i].commander].cid].online==false){
				Main.manlist[i].exist=false;
			}
		}
	}
	
	/** Writes the manlist data to all clients **/
	public void WriteManListAll(int num_changed) {
		// Pruning before sending means no client receives a soldier whose commander's client is
		// offline.
		RemoveZombieSoldier();
		for (int i=0;i<4;i++){
			if(Main.client[i].online){
				Main.client[i].connection.WriteManList(num_changed);
			}
		}
	}
	
		/** Writes the network setting to all clients **/
	public void WriteNetworkSettingAll(int skipcid){
		for(int i=0;i<4;i++) if(Main.client[i].online) Main.client[i].connection.WriteNetworkSetting(skipcid);
	}
	
	/** Writes the game setting to all clients **/
	public void WriteGameSettingAll(int skipcid){
		for(int i=0;i<4;i++) if(Main.client[i].online) Main.client[i].connection.WriteGameSetting(skipcid);
	}
		
	/** Writes a message to all the clients subscribed to the server **/
	public void WriteToAll(String message) {
		for (int i=0;i<4;i++) {
			if(Main.client[i].online)
				Main.client[i].connection.write(message);
		}
		return;
	}// WriteToAll
	
	
	/** Writes a message to all the clients subscribed to the server except for the one who is receiving the fthread **/
	public void WriteToAllFightingClientExcept(String message, int cidreceivingfthread) {
		for(int cid=0;cid<4;cid++){
			// Passing -1 skips no client. Recipients are chosen by inFighting, not online, and
			// receive write2.
			if(cid==cidreceivingfthread) continue;
			if (Main.client[cid].inFighting==true) 
				Main.client[cid].connection.write2(message);
		}
	}// WriteToAllFightingClientExcept
	
	public void WriteCountToAll(){
		WriteToAll("<startcount><action>" + CountThread.action+"</action><count>" + CountThread.count+"</count><page>" + Main.page+"</page></startcount>");
	}
	public void WriteCancelCountToAll(){
		WriteToAll("<cancelcount></cancelcount>");
	}
	
	public void WriteChat2ToAll(int cid,String message){
		WriteToAll("<chat2>" + "<c>"+cid+"</c><m>" + message + "</m></chat2>");
	}
	
	/** Writes the latest status to all clients **/
	public void WriteStatusToAll() {
		for (int i=0;i<4;i++){
			if(Main.client[i].online){
				Main.client[i].connection.WriteStatus();
			}
		}
	}
	
	/**  Writes a random point integer to all the clients **/
	public void WriteRandomPointAll() {
		// Each call picks a new index and replaces rp. Clients receive only the index, not r[rp].
		rp=rand.nextInt(5000);
		WriteToAll("<rp><rp>"+rp+"</rp></rp>");
	}

	/** Kicks out the player **/
	public void KickOut(int cid) {
		// The online check and the teardown happen under the same lock, so the client cannot
		// change state between them.
		synchronized (Main.clientlock) {
			if(Main.client[cid].online){
				Main.client[cid].connection.finalize_content();
				Main.client[cid].connection.kicked=true;
			}
		}
	}

	/** Causes the currently executing thread to sleep **/
	public void sleep(int millis) {
		try {
			// An interrupt is swallowed, so this can return before millis has passed.
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}
}
