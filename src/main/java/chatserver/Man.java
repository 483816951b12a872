package chatserver;

/** One fighter or soldier of Main.manlist **/
public class Man {
	public boolean exist = false;
	public int commander = -1;//index of the man it serves, -1 for none
	public int cid = -1;//owning client slot, -1 for none
	public String data = "";//the client's own description, relayed as is
}
