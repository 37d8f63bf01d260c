package autoPilot;

import java.util.ArrayList;

import org.w3c.dom.Document;

/* A waypoint of a route, with its control flags; reads and writes waypoint files */
public class waypoints {
	public int id;
	public String name = "";
	public double lat;
	public double lon;
	public String control = "";
	public long arrivalTime;
	public double bearing;
	public double twa;
	public double previousTWA;
	public double sog;
	public double performanceLoss = 1;
	public int twaSign = 1;
	public int wpType;
	public int hopType;
	public boolean hopping;
	public boolean passed;
	public boolean maxVMG;
	public boolean useMaxVMG;
	public boolean steerCC;
	public boolean usePL;
	public boolean up;
	public boolean twaNotOK;
	public boolean writeWP;
	public boolean endWaypoint;
	public boolean targetWP;
	public boolean gybeMark;
	public double gybeTWA;
	public String targetName = "";
	public String DCCommand = "";
	public double DCValue;

	public waypoints clone(waypoints w) { return w; } // TODO issue 2
	public static void checkWPType(waypoints wp, boolean steerCC, boolean usePL, boolean b) {} // TODO issue 2
	public static waypoints getCurrentWaypoint(ArrayList<waypoints> wplist, boolean b, Gui window) { return null; } // TODO issue 2
	public static ArrayList<waypoints> Load(String fileName, Initialise init, boolean useVMG, boolean checkDuplicate, Gui window) { return new ArrayList<waypoints>(); } // TODO issue 2
	public static void Dump(Initialise init, ArrayList<waypoints> wplist, String fileName, boolean b1, boolean b2) {} // TODO issue 2
	public static void WriteWPGpx(String fileName, String name, ArrayList<waypoints> wplist, Gui window) {} // TODO issue 2
	public static ArrayList<waypoints> getCourseWaypoints(Initialise init, Document raceInfo, boolean b1, double d1, double d2, double d3, double d4, boolean b2, Gui window) { return new ArrayList<waypoints>(); } // TODO issue 2
	public static void makeBackupFile(String fileName, Gui window) {} // TODO issue 2
}
