package chatserver;

public class Client{
	public String name="";//nickname
	public String[] p;//names of players
	public String cc="";//country code
    public String location="";//location
	public boolean online=false;//whether the client is on/off
	public boolean hasplayer=false;//whether the client has at least one player
	public boolean pausegame=false;//whether the client has paused his game
	public ChatServerConnection connection=null;//the connection serving this client
	public String page="WAITROOM";
	public boolean inFighting=false;
	public int latency=0;
	public int latency0=0;
    public int latency_min=0;
    public int roundTrip=0;
    public boolean startedgame=false;
    public int lag=0;
    public int f_pack_recv=-1;
    public int f_pack_recv_when_leaving=-1;
    /**
     * f and f_time are parallel arrays, each with 500 slots.
     */
    public String[] f=new String[500];
    public long[] f_time=new long[500];
    /**
     * This is a per-client lock object, created in the constructor.
     */
    public Object flock;
    
    public long lastread=0;
    
    public Client(){
    	// Three player name slots start empty, so readers never see null.
    	p=new String[3];
    	p[0]=p[1]=p[2]="";
    	page="WAITROOM";
    	latency=0;
    	latency0=0;
    	latency_min=0;
    	roundTrip=0;
    	lag=0;
    	f_pack_recv=-1;
    	flock=new Object();
    }
}
