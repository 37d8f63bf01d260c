package autoPilot;

import courseTime.makeVMGWaypoints;
import geometry.DCMonitor;
import grib.GribFactory;

import java.util.ArrayList;

/* Sails the max VMG route of makeVMGWaypoints */
public class steerWP2 implements Runnable {
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();
	public ArrayList<waypoints> updateList = new ArrayList<waypoints>();

	public steerWP2(String token, Initialise init, serverTime st, DCMonitor DCMon, GribFactory gf, makeVMGWaypoints MVp, BoatPolar BP, DCSet DCset, Gui window) {} // TODO issue 5

	public void run() {} // TODO issue 5
}
