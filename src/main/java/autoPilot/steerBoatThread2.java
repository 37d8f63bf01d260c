/*
 * Waits until init.startTime, then loops over the waypoints. Each pass takes the current unpassed
 * waypoint and marks it passed when close enough. Otherwise it computes a course or twa command
 * toward it and sends it through DCFactory unless the boat already sails it. The constructor
 * ignores the DC monitor, the DC set and the flag. The loop stops when no waypoint remains or on
 * interrupt.
 */
package autoPilot;

import geometry.DCMonitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.gavaghan.geodesy.Ellipsoid;

/* Sails the waypoints in turn */
public class steerBoatThread2 implements Runnable {
	/* check period (ms) */
	public long period = 10000;
	/* a waypoint is passed within this distance (m), or within one period's sailing when that is more */
	public static final double REACH = 500;
	private Initialise init;
	private serverTime st;
	private ArrayList<waypoints> wplist;
	private BoatPolar BP;
	private Gui window;

	public steerBoatThread2(Initialise init, serverTime st, DCMonitor DCMon, ArrayList<waypoints> wplist, BoatPolar BP, DCSet DCset, boolean b, Gui window) {
		this.init = init;
		this.st = st;
		this.wplist = wplist;
		this.BP = BP;
		this.window = window;
	}

	public void run() {
		String sentCommand = "";
		double sentValue = 0;
		// -1 is below any server timestamp, so nothing counts as waiting before the first send.
		double sentStamp = -1;
		/* steering starts at the start time ("Autopilot will start in N minutes"), at once without one */
		try {
			// This format has no time zone, so the start is local time. An unparseable startTime
			// skips the wait.
			long start = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(init.startTime).getTime();
			for (long wait; (wait = start - System.currentTimeMillis()) > 0; ) Thread.sleep(Math.min(period, wait));
		} catch (ParseException e) {
		} catch (InterruptedException e) {
			return;
		}
		while (!Thread.currentThread().isInterrupted()) {
			currentBoatInfo boat = st.boat;
			waypoints wp = waypoints.getCurrentWaypoint(wplist, false, window);
			if (wp == null) {
				window.addOutputLine("All waypoints passed. Waypoint steering stopped");
				return;
			}
			double dist = distance.distFromGeo(wp.lat, wp.lon, boat.lat, boat.lon, Ellipsoid.WGS84);
			// At 10 kn (about 5.14 m/s) over 10 s, one period covers about 51 m, so the 500 m
			// REACH decides. The period's distance only matters at much higher speeds.
			if (dist < Math.max(REACH, boat.sog * BP.KTS_TO_MS * period / 1000.0)) {
				wp.passed = true;
				window.addOutputLine("Waypoint " + wp.name + " passed");
				// continue skips the sleep, so the next waypoint is checked at once.
				continue;
			}

			/* course to the mark, or a max VMG twa on the waypoint's tack when the mark is not sailable */
			double bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wp.lat, wp.lon));
			double twa = utils.bearing2twa(boat.twd, bearing);
			String command = wp.steerCC ? "cc" : "twa";
			double value = wp.steerCC ? bearing : twa;
			if (wp.maxVMG) {
				double twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
				double twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));
				// When the mark lies closer to the wind than the upwind max-VMG angle, or deeper
				// than the downwind one, the boat sails that angle instead. It uses the side given
				// by wp.twaSign.
				if (Math.abs(twa) < twaUp || Math.abs(twa) > twaDown) {
					command = "twa";
					value = wp.twaSign * (Math.abs(twa) < twaUp ? twaUp : twaDown);
				}
			}

			double current = command.equals("cc") ? boat.cog : boat.twa;
			// Suppresses repeats: the same command was already sent and no newer boat data has
			// arrived, so the boat cannot show it yet.
			boolean waiting = command.equals(sentCommand) && Math.abs(utils.bearingDiffRadians(value, sentValue)) <= steerVMG.TOLERANCE
					&& boat.serverTimeStamp <= sentStamp;
			// Sends when the server's last command type differs, or when the boat's cog or twa is
			// more than TOLERANCE (1 degree) off the wanted value.
			if ((!command.equals(boat.last_cmd_type) || Math.abs(utils.bearingDiffRadians(value, current)) > steerVMG.TOLERANCE) && !waiting) {
				try {
					DCFactory.setDCList(init, new String[] {command}, new double[] {value}, new double[] {0}, 1, new long[] {0}, window);
					window.addOutputLine(String.format("Waypoint %s (%.2f nm) : %s %.3f sent", wp.name, dist * BP.M_TO_NM, command, Math.toDegrees(value)));
					sentCommand = command;
					sentValue = value;
					sentStamp = boat.serverTimeStamp;
				} catch (Exception e) {
					window.addOutputLine("Waypoint " + wp.name + " : " + command + " command failed " + e);
				}
			}
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
