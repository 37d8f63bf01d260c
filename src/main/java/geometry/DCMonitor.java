/*
 * Every minute fetches the boat's DCs from the server and, only when their time, command and
 * values differ from the previous fetch, turns them into a waypoint track starting at the boat.
 * Each leg of that track is tested against the land polygons of the track's bounding box, and a
 * message is written for each leg that crosses land. The latest track is kept in the public
 * wplist; an empty DC list clears it, while a failed conversion leaves the previous one.
 */
package geometry;

import autoPilot.DCFactory;
import autoPilot.DCSet;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.convertDC2WP;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/* Watches the DCs and the track they will sail against the land */
public class DCMonitor implements Runnable {
	/**
	 * Replaced by a new list on each change rather than edited in place.
	 */
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();
	/* DC poll period (ms) */
	private static final long PERIOD = 60000;

	private serverTime st;
	private PolygonManager polyMgr;
	private Gui window;
	/**
	 * Null at first, so the first fetch is always checked, even when it returns no DCs.
	 */
	private String lastDCs;

	public DCMonitor(serverTime st, PolygonManager polyMgr, Gui window) {
		this.st = st;
		this.polyMgr = polyMgr;
		this.window = window;
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			DCSet DCset = DCFactory.getDCListFromServer(polyMgr.init.token, window);
			String key = "";
			// The concatenated time, command and values of every DC serve as the change signature.
			for (DCFactory dc : DCset.DClist) key += dc.time + dc.command + dc.values + ";";
			if (!key.equals(lastDCs)) {
				lastDCs = key;
				checkTrack(DCset);
			}
			try {
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/* rebuilds wplist from the boat through the DCs and warns of each leg crossing land */
	private void checkTrack(DCSet DCset) {
		if (DCset.DClist.isEmpty()) {
			wplist = new ArrayList<waypoints>();
			return;
		}
		/* the track from the boat itself, whatever start the DC checker settings give */
		Initialise init = new Initialise();
		// Only account, DC-check and performance-loss settings are copied, so every other setting
		// keeps its default for the conversion.
		init.username = polyMgr.init.username;
		init.token = polyMgr.init.token;
		init.checkDCTime = polyMgr.init.checkDCTime;
		init.checkDCUpdateTime = polyMgr.init.checkDCUpdateTime;
		init.usePerformanceLoss = polyMgr.init.usePerformanceLoss;
		// When st.gf is null the check stops and wplist keeps its old value.
		if (st.gf == null) return;
		ArrayList<waypoints> list;
		try {
			list = convertDC2WP.convert(init, st.raceInfo, st, st.gf, st.BP, DCset, true, false, window);
		} catch (utils.InterpolationException e) {
			window.addOutputLine("DC monitor: could not build the DC track: " + e.getMessage());
			return;
		}
		/* the legs from the boat through the track */
		double[] lat = new double[list.size() + 1], lon = new double[list.size() + 1];
		lat[0] = st.boat.lat;
		lon[0] = st.boat.lon;
		for (int i = 0; i < list.size(); i++) {
			lat[i + 1] = list.get(i).lat;
			lon[i + 1] = list.get(i).lon;
		}
		// Sorted copies give the minimum and maximum latitude and longitude, the box whose
		// polygons are loaded, while lat and lon keep leg order.
		double[] la = lat.clone(), lo = lon.clone();
		Arrays.sort(la);
		Arrays.sort(lo);
		Collection<MapPolygon> land = polyMgr.getPolygons(la[0], lo[0], la[la.length - 1], lo[lo.length - 1]).values();
		for (int i = 1; i < lat.length; i++) {
			// Only the crossing nearest the start of each leg is reported.
			double[] c = PolygonManager.crossing(land, lat[i - 1], lon[i - 1], lat[i], lon[i]);
			if (c != null) {
				window.addOutputLine(String.format("DC track crosses land at %.4f %.4f (polygon %d)", c[0], c[1], (int) c[2]));
			}
		}
		wplist = list;
	}
}
