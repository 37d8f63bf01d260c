/*
 * Builds the race context once in the constructor (start time, course waypoints, race area), then
 * refreshes the boat from the server in a loop. Each readBoat publishes a new boat object and
 * updates serverTime, timeOffset and raceStarted, which other threads read as public fields. The
 * wait is split into 200 ms steps so that setting window.timeServerUpdateNeeded triggers an early
 * read. A failed read keeps the previous boat.
 */
package autoPilot;

import grib.GribFactory;

import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

/* Reads the boat from the race server on a period and keeps the server time */
public class serverTime implements Runnable {
	public currentBoatInfo boat;
	/**
	 * The last server timestamp in milliseconds, compared directly with raceStart.
	 */
	public double serverTime;
	/* server time - this clock (ms) */
	public double timeOffset;
	public Document raceInfo;
	public ArrayList<waypoints> courseWPlist = new ArrayList<waypoints>();
	public Date raceStart = new Date();
	public boolean raceStarted;
	public Rectangle2D raceArea = new Rectangle2D.Double();
	public String raceOrigin = "";
	public String raceExtent = "";
	public double PLspeedLimit = 2;
	public double minTWA = 30;
	public boolean APUpdateRequired;
	public boolean inPolygonZone;
	public GlobalCoordinates pInt;
	public GlobalCoordinates p1;
	public GlobalCoordinates p2;
	/* the weather and polar the program runs with, for the DC monitor */
	public GribFactory gf;
	public BoatPolar BP;

	/* read period (ms) */
	public long period = 10000;
	private String boatURL;
	private Initialise init;
	private Gui window;

	public serverTime(String boatURL, Initialise init, Document raceInfo, String startTime, GribFactory gf, BoatPolar BP, double precision, Gui window) {
		this.boatURL = boatURL;
		this.init = init;
		this.raceInfo = raceInfo;
		this.window = window;
		this.gf = gf;
		this.BP = BP;
		boat = new currentBoatInfo(init.username);

		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The start time is read as GMT. On a parse failure raceStart keeps its construction-time
		// default, so raceStarted comes out true.
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			raceStart = df.parse(startTime);
		} catch (ParseException e) {
			window.addOutputLine("Invalid race start time " + startTime);
		}
		// Set from the local clock until the first readBoat recomputes it from server time.
		raceStarted = System.currentTimeMillis() >= raceStart.getTime();

		courseWPlist = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window);

		raceOrigin = SOLConnection.getElements(raceInfo, "origin");
		raceExtent = SOLConnection.getElements(raceInfo, "extent");
		try {
			String[] o = raceOrigin.split(",");
			String[] x = raceExtent.split(",");
			// origin and extent are comma pairs taken as x, y and width, height. A missing or
			// non-numeric part leaves the empty default rectangle.
			raceArea = new Rectangle2D.Double(Double.parseDouble(o[0].trim()), Double.parseDouble(o[1].trim()),
					Double.parseDouble(x[0].trim()), Double.parseDouble(x[1].trim()));
		} catch (RuntimeException e) {
			window.addOutputLine("Invalid race area " + raceOrigin + " ; " + raceExtent);
		}
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			readBoat();
			try {
				/* wait the period, or less when an update is asked for */
				for (long t = 0; t < period && !window.timeServerUpdateNeeded; t += 200) {
					Thread.sleep(200);
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/* read the boat and the server time once */
	public void readBoat() {
		// Cleared before the read, so a request arriving during the read causes another early
		// read.
		window.timeServerUpdateNeeded = false;
		try {
			Document doc = SOLConnection.getXML(boatURL + "?token=" + init.token);
			currentBoatInfo b = new currentBoatInfo(SOLConnection.getElements(doc, "name"));
			b.id = SOLConnection.getElements(doc, "id");
			b.lat = number(doc, "lat");
			b.lon = number(doc, "lon");
			b.cog = number(doc, "cog");
			b.sog = number(doc, "sog");
			b.twa = number(doc, "twa");
			b.twd = number(doc, "twd");
			b.tws = number(doc, "tws");
			b.eff = number(doc, "eff");
			b.last_cmd_type = SOLConnection.getElements(doc, "last_cmd_type");
			b.last_cmd_value = number(doc, "last_cmd_value");
			b.serverTimeStamp = number(doc, "servertime");
			// Corners of a box one degree of latitude and longitude each way around the boat.
			b.p1 = new GlobalCoordinates(b.lat - 1, b.lon - 1);
			b.p3 = new GlobalCoordinates(b.lat + 1, b.lon + 1);
			// b is filled completely before it is published, so readers never see a half-built
			// boat. A missing tag throws before this line and leaves the old boat in place.
			boat = b;
			serverTime = b.serverTimeStamp;
			timeOffset = serverTime - System.currentTimeMillis();
			raceStarted = serverTime >= raceStart.getTime();
			window.gotServerTime = true;
		} catch (Exception e) {
			window.addOutputLine("Could not read the boat from the server: " + e);
		}
	}

	private static double number(Document doc, String tag) {
		// A missing tag yields "", and parseDouble then throws NumberFormatException, which
		// readBoat catches.
		return Double.parseDouble(SOLConnection.getElements(doc, tag));
	}
}
