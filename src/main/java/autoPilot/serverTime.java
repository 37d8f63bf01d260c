package autoPilot;

import grib.GribFactory;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Date;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

/* Reads the boat from the race server on a period and keeps the server time */
public class serverTime implements Runnable {
	public currentBoatInfo boat;
	public double serverTime;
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

	public serverTime(String boatURL, Initialise init, Document raceInfo, String startTime, GribFactory gf, BoatPolar BP, double precision, Gui window) {
		this.raceInfo = raceInfo;
		boat = new currentBoatInfo(init.username);
	} // TODO issue 3

	public void run() {} // TODO issue 3
}
