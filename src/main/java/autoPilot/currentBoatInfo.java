/*
 * Mutable holder of one boat's position, motion, wind, efficiency and last command as read from
 * the race server. The clone method copies every field into a new instance.
 */
package autoPilot;

import org.gavaghan.geodesy.GlobalCoordinates;

/* The state of a boat */
public class currentBoatInfo {
	public String id = "";
	public String boatName;
	public double lat;
	public double lon;
	public double cog;
	public double sog;
	public double twa;
	public double twd;
	public double tws;
	public double eff = 1;
	public String last_cmd_type = "cc";
	public double last_cmd_value;
	public double serverTimeStamp;
	/* corners of the box around the boat that PolygonManager looks in */
	public GlobalCoordinates p1 = new GlobalCoordinates(0, 0);
	public GlobalCoordinates p3 = new GlobalCoordinates(0, 0);

	public currentBoatInfo(String boatName) {
		this.boatName = boatName;
	}

	/**
	 * Copies from b, not from this; p1 and p3 are assigned by reference, so the copy shares those
	 * coordinate objects.
	 */
	public currentBoatInfo clone(currentBoatInfo b) {
		currentBoatInfo c = new currentBoatInfo(b.boatName);
		c.id = b.id;
		c.lat = b.lat;
		c.lon = b.lon;
		c.cog = b.cog;
		c.sog = b.sog;
		c.twa = b.twa;
		c.twd = b.twd;
		c.tws = b.tws;
		c.eff = b.eff;
		c.last_cmd_type = b.last_cmd_type;
		c.last_cmd_value = b.last_cmd_value;
		c.serverTimeStamp = b.serverTimeStamp;
		c.p1 = b.p1;
		c.p3 = b.p3;
		return c;
	}
}
