package grib;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.utils;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;

/* Downloads the race weather and interpolates it */
public class GribFactory implements Runnable {
	public static class GribDateException extends Exception {
		private static final long serialVersionUID = 1L;

		public GribDateException(String message) {
			super(message);
		}
	}

	/* one weather frame: u, v (m/s) on the grid [lat index][lon index] */
	public static class Frame {
		public long time;
		public double[][] u;
		public double[][] v;
	}

	public ArrayList<Frame> gribList = new ArrayList<Frame>();
	public double lat0, lon0, dlat, dlon;
	public int nlat, nlon;
	public Object gh;
	public boolean dateLine;

	public GribFactory(Initialise init, SOLConnection SOL, Document raceInfo, Gui window) {} // TODO issue 3

	public void run() {} // TODO issue 3

	public GribValues getGribValues(Date date, double lon, double lat) throws GribDateException, utils.InterpolationException { return new GribValues(); } // TODO issue 2

	public GribValues getGribValues2(Date date, double lon, double lat) throws GribDateException, utils.InterpolationException { return new GribValues(); } // TODO issue 2
}
