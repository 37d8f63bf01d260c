package autoPilot;

import java.util.ArrayList;
import java.util.HashMap;

/* A set of decision commands; DCHashMap maps time+command+values to the server's ids */
public class DCSet {
	public ArrayList<DCFactory> DClist = new ArrayList<DCFactory>();
	public HashMap<String, String> DCHashMap = new HashMap<String, String>();
}
