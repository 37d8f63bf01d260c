/*
 * Steers along MVp.APWaypointList. Each pass reroutes when st.APUpdateRequired is set and waits
 * until the first waypoint's arrival time. It then marks the current waypoint passed when near or
 * abeam, or else sends the command for the leg ending at it, once per waypoint. Passed waypoints
 * are collected in updateList and mirrored onto the matching input waypoint of MVp. Commands go
 * out through send, which may put performance loss commands in front.
 */
package autoPilot;

import courseTime.makeVMGWaypoints;
import geometry.DCMonitor;
import grib.GribFactory;

import java.util.ArrayList;

import org.gavaghan.geodesy.Ellipsoid;

/* Sails the max VMG route of makeVMGWaypoints */
public class steerWP2 implements Runnable {
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();
	public ArrayList<waypoints> updateList = new ArrayList<waypoints>();
	/* check period (ms) */
	public long period = 10000;
	private Initialise init;
	private serverTime st;
	private makeVMGWaypoints MVp;
	private BoatPolar BP;
	private Gui window;
	private performanceLoss PLoss;

	public steerWP2(String token, Initialise init, serverTime st, DCMonitor DCMon, GribFactory gf, makeVMGWaypoints MVp, BoatPolar BP, DCSet DCset, Gui window) {
		this.init = init;
		this.st = st;
		this.MVp = MVp;
		this.BP = BP;
		this.window = window;
		// When MVp has no list, wplist stays empty and run stops on its first pass.
		if (MVp.APWaypointList != null) wplist = MVp.APWaypointList;
		PLoss = new performanceLoss(init, st, gf, BP, window);
	}

	public void run() {
		waypoints sent = null;
		waypoints leg = null;
		while (!Thread.currentThread().isInterrupted()) {
			if (st.APUpdateRequired) {
				window.addOutputLine("AutoPilot : rerouting from the boat");
				try {
					MVp.makeRouteFromWaypoints(true, true);
					if (MVp.APWaypointList != null) wplist = MVp.APWaypointList;
				} catch (utils.InterpolationException e) {
					window.addOutputLine("AutoPilot : reroute failed " + e.getMessage());
				}
				st.APUpdateRequired = false;
				// Clearing sent makes the current leg's command go out again on the new route.
				sent = null;
			}
			currentBoatInfo boat = st.boat;
			waypoints wp = waypoints.getCurrentWaypoint(wplist, false, window);
			if (wp == null) {
				window.addOutputLine("AutoPilot : no route waypoints left. AutoPilot stopped");
				return;
			}
			/* the route starts at its first waypoint's time ("Autopilot will start in ... minutes") */
			if (wplist.get(0).arrivalTime > System.currentTimeMillis()) {
				try {
					Thread.sleep(period);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			/* reached: close to it, or abeam once the boat sails its command */
			double dist = distance.distFromGeo(wp.lat, wp.lon, boat.lat, boat.lon, Ellipsoid.WGS84);
			double bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wp.lat, wp.lon));
			// True only once the server reports the leg's command type with a value within 1e-3
			// rad of the one sent. sent is only set together with leg, so leg is non-null whenever
			// wp == sent.
			boolean sailing = wp == sent && boat.last_cmd_type.equals(leg.DCCommand) && Math.abs(utils.bearingDiffRadians(boat.last_cmd_value, leg.DCValue)) < 1e-3;
			// A bearing to the mark more than 90 degrees off the course over ground means the boat
			// has passed it.
			boolean abeam = sailing && Math.abs(utils.bearingDiffRadians(bearing, boat.cog)) > Math.PI / 2;
			if (dist < Math.max(steerBoatThread2.REACH, boat.sog * BP.KTS_TO_MS * period / 1000.0) || abeam) {
				wp.passed = true;
				updateList.add(wp);
				// targetName leads through wpMap to an index in wpListIn, the input waypoint this
				// route point stands for.
				if (!wp.targetName.isEmpty() && MVp.wpMap.get(wp.targetName) != null) {
					MVp.wpListIn.get(MVp.wpMap.get(wp.targetName)).passed = true;
				}
				window.addOutputLine("AutoPilot : " + wp.name + " reached");
				continue;
			}
			/* a leg is sailed on the command of the waypoint it starts from; the first leg, from the boat or the start, on the rhumb course to its end */
			if (wp != sent) {
				int i = wplist.indexOf(wp);
				// For the waypoint at index 3, the command stored on index 2 is sent. At index 0
				// or 1, a clone of wp takes the rhumb bearing, or its twa, with wp's command type.
				leg = i > 1 ? wplist.get(i - 1) : wp.clone(wp);
				if (i <= 1) leg.DCValue = wp.DCCommand.equals("cc") ? bearing : utils.bearing2twa(boat.twd, bearing);
				// Passes a copy so the performance loss calculation works on fixed boat values.
				send(boat.clone(boat), leg, wp);
				sent = wp;
			}
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/* the leg's command on the way to wp, through the performance loss commands when the leg uses them */
	private void send(currentBoatInfo boat, waypoints leg, waypoints wp) {
		String[] command = {leg.DCCommand};
		double[] value = {leg.DCValue};
		double[] delay = {0};
		long[] sleep = {0};
		int n = 1;
		try {
			if (leg.usePL) {
				boolean cc = leg.DCCommand.equals("cc");
				double newBearing = cc ? leg.DCValue : utils.twa2Bearing(boat.twd, leg.DCValue);
				PLCommands PL = PLoss.getPL(boat, newBearing, cc, true, false);
				n = PL.numCommands;
				command = PL.command;
				value = PL.value;
				delay = PL.delay;
				sleep = PL.DCsleepTime;
				// The last command of the sequence is replaced by the leg's own command and value,
				// so the sequence always ends on it.
				command[n - 1] = leg.DCCommand;
				value[n - 1] = leg.DCValue;
			}
			window.addOutputLine(String.format("AutoPilot : to %s %s %.3f", wp.name, leg.DCCommand, Math.toDegrees(leg.DCValue))
					+ (n > 1 ? " after " + (n - 1) + " performance loss commands" : ""));
			DCFactory.setDCList(init, command, value, delay, n, sleep, window);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so run's next sleep throws and the loop ends.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			window.addOutputLine("AutoPilot : command to " + wp.name + " failed " + e);
		}
	}
}
