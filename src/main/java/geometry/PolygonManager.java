package geometry;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.serverTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.w3c.dom.Document;

/* Loads the land polygons around the boat and watches its course line */
public class PolygonManager implements Runnable {
	public static class Pu {
		public HashMap<Integer, MapPolygon> mp = new HashMap<Integer, MapPolygon>();
	}

	public Collection<Integer> polyIDs = new ArrayList<Integer>();
	public Pu pu = new Pu();

	public PolygonManager(serverTime st, Initialise init, Document raceInfo, double precision, Gui window) {} // TODO issue 6

	public void run() {} // TODO issue 6
}
