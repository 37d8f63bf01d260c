package geometry;

import autoPilot.Gui;
import autoPilot.serverTime;
import autoPilot.waypoints;

import java.util.ArrayList;

/* Watches the DCs and the track they will sail against the land */
public class DCMonitor implements Runnable {
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();

	public DCMonitor(serverTime st, PolygonManager polyMgr, Gui window) {} // TODO issue 6

	public void run() {} // TODO issue 6
}
