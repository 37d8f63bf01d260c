/*
 * Fetches the race's weather document from the race server on a fixed period, retrying sooner
 * after a failure, parses its frames of u/v wind grids, and answers wind at a time and position by
 * interpolating those frames. loadWeather builds the frame list locally and assigns it to gribList
 * only after every frame parsed, so a failure leaves the previous frames in use. Both
 * getGribValues variants share gribCorners, which picks the two frames around the time and the
 * four grid nodes around the point, returning eight values whose weights sum to one.
 */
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
	/**
	 * Grid origin and spacing in degrees: row i is at lat0 + i*dlat and column j at lon0 + j*dlon.
	 */
	public double lat0, lon0, dlat, dlon;
	public int nlat, nlon;
	/**
	 * Rectangle of the grid's extent with x as latitude and y as longitude; NOAAGrib casts it back
	 * and reads it that way.
	 */
	public Object gh;
	public boolean dateLine;

	/* refresh period and retry after a failed download (ms) */
	public long period = 30 * 60 * 1000;
	public long retry = 60 * 1000;
	private String weatherURL;
	private Gui window;

	public GribFactory(Initialise init, SOLConnection SOL, Document raceInfo, Gui window) {
		this.window = window;
		// The weather path is the first url under weather in the race document, with the server
		// base in front and the token as query.
		weatherURL = autoPilot.AutoPilot.solURL + SOLConnection.getElementList(raceInfo, "url", "weather")[0] + "?token=" + init.token;
	}

	/* download the weather now and on each period until interrupted */
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			boolean ok = loadWeather();
			try {
				// The full period follows a good load and only the retry time a failed one, so an
				// outage is retried each minute.
				Thread.sleep(ok ? period : retry);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/* read the grid and its frames; false with the reason in the window when it fails */
	public boolean loadWeather() {
		try {
			Document doc = SOLConnection.getXML(weatherURL);
			ArrayList<Frame> list = new ArrayList<Frame>();
			// Grid sizes are read first because grid() needs them to size each frame's arrays.
			int nla = Integer.parseInt(SOLConnection.getElements(doc, "nlat"));
			int nlo = Integer.parseInt(SOLConnection.getElements(doc, "nlon"));
			org.w3c.dom.NodeList nl = doc.getElementsByTagName("frame");
			for (int k = 0; k < nl.getLength(); k++) {
				org.w3c.dom.Element e = (org.w3c.dom.Element) nl.item(k);
				Frame f = new Frame();
				f.time = Long.parseLong(SOLConnection.childText(e, "time"));
				f.u = grid(SOLConnection.childText(e, "u"), nla, nlo);
				f.v = grid(SOLConnection.childText(e, "v"), nla, nlo);
				list.add(f);
			}
			lat0 = Double.parseDouble(SOLConnection.getElements(doc, "lat0"));
			lon0 = Double.parseDouble(SOLConnection.getElements(doc, "lon0"));
			dlat = Double.parseDouble(SOLConnection.getElements(doc, "dlat"));
			dlon = Double.parseDouble(SOLConnection.getElements(doc, "dlon"));
			nlat = nla;
			nlon = nlo;
			gh = new java.awt.geom.Rectangle2D.Double(lat0, lon0, (nlat - 1) * dlat, (nlon - 1) * dlon);
			// E.g. lon0 170, dlon 1 and 21 columns reach 190, past 180, so dateLine is true.
			dateLine = lon0 < -180 || lon0 + (nlon - 1) * dlon > 180;
			window.dateLine = dateLine;
			// gribCorners reads this field once into a local, so one call works on a single list
			// throughout.
			gribList = list;
			window.gotWeather = true;
			return true;
		} catch (Exception e) {
			window.addOutputLine("Could not read the weather from the server: " + e);
			return false;
		}
	}

	/* "row;row;…" of space separated numbers → [lat index][lon index] */
	private static double[][] grid(String text, int nla, int nlo) {
		double[][] g = new double[nla][nlo];
		// Rows split on ';' and numbers on whitespace; text with fewer rows or columns than
		// nla/nlo throws, which loadWeather reports as a failed load.
		String[] rows = text.trim().split(";");
		for (int i = 0; i < nla; i++) {
			String[] c = rows[i].trim().split("\\s+");
			for (int j = 0; j < nlo; j++) g[i][j] = Double.parseDouble(c[j]);
		}
		return g;
	}

	// Wind at a time and point: u/v bilinear in space, linear in time
	public GribValues getGribValues(Date date, double lon, double lat) throws GribDateException, utils.InterpolationException {
		double[][] c = gribCorners(date, lon, lat);
		double u = 0, v = 0;
		// Four corners of the earlier frame carry weights scaled by 1-ft and four of the later
		// frame by ft.
		for (int k = 0; k < 8; k++) {
			u += c[2][k] * c[0][k];
			v += c[2][k] * c[1][k];
		}
		GribValues gv = new GribValues();
		gv.tws = Math.hypot(u, v);
		gv.twd = windFrom(u, v);
		gv.found = true;
		return gv;
	}

	// twd (direction the wind comes from) in [0, 2pi)
	private static double windFrom(double u, double v) {
		// atan2(-u, -v) reverses the vector to give where the wind comes from: u 0, v 5 (blowing
		// north) gives pi, from the south.
		double d = Math.atan2(-u, -v);
		return (d < 0) ? d + 2 * Math.PI : d;
	}

	// The 8 grid values around (time, lat, lon): [0] u, [1] v, [2] weights
	private double[][] gribCorners(Date date, double lon, double lat) throws GribDateException, utils.InterpolationException {
		ArrayList<Frame> frames = gribList;
		long t = date.getTime();
		// Times before the first or after the last frame throw rather than extrapolate; an empty
		// list throws too.
		if (frames.isEmpty() || t < frames.get(0).time || t > frames.get(frames.size() - 1).time) {
			throw new GribDateException("No weather for " + date);
		}
		// The scan stops at frames.size()-2, so f+1 is at most the last frame; e.g. frames at 0, 3
		// h, 6 h, 9 h and t 4 h give f 1, bracketing 3 h and 6 h.
		int f = 0;
		while (f < frames.size() - 2 && t > frames.get(f + 1).time) f++;
		Frame f0 = frames.get(f);
		Frame f1 = frames.get(Math.min(f + 1, frames.size() - 1));
		// With one frame, f0 and f1 are the same and ft is 0; else ft is the fraction from f0 to
		// f1, e.g. 4 h between 3 h and 6 h gives 1/3.
		double ft = (f1.time == f0.time) ? 0 : (double) (t - f0.time) / (f1.time - f0.time);
		double fi = (lat - lat0) / dlat;
		double dl = (lon - lon0) % 360;		// either longitude form (-180..180 or 0..360) across the date line
		// Java's % keeps the dividend's sign: lon -175 with lon0 170 gives -345, moved here to 15.
		if (dl < -1e-9) dl += 360;
		double fj = dl / dlon;
		// The 1e-9 slack lets a point exactly on the grid edge through despite rounding.
		if (fi < -1e-9 || fi > nlat - 1 + 1e-9 || fj < -1e-9 || fj > nlon - 1 + 1e-9) {
			throw new utils.InterpolationException(String.format("Position %.4f %.4f outside the weather grid", lat, lon));
		}
		// Clamping to nlat-2/nlon-2 keeps the +1 neighbour inside the grid; a point on the last
		// row gets i0 nlat-2 and fa 1.
		int i0 = Math.max(0, Math.min((int) Math.floor(fi), nlat - 2));
		int j0 = Math.max(0, Math.min((int) Math.floor(fj), nlon - 2));
		int i1 = Math.min(i0 + 1, nlat - 1);
		int j1 = Math.min(j0 + 1, nlon - 1);
		double fa = Math.max(0, Math.min(1, fi - i0));
		double fb = Math.max(0, Math.min(1, fj - j0));
		int[] is = {i0, i0, i1, i1};
		int[] js = {j0, j1, j0, j1};
		// Bilinear weights; e.g. fa 0.25 and fb 0.5 give 0.375, 0.375, 0.125, 0.125, summing to 1.
		double[] ws = {(1 - fa) * (1 - fb), (1 - fa) * fb, fa * (1 - fb), fa * fb};
		double[][] c = new double[3][8];
		for (int k = 0; k < 4; k++) {
			c[0][k] = f0.u[is[k]][js[k]];
			c[1][k] = f0.v[is[k]][js[k]];
			c[2][k] = ws[k] * (1 - ft);
			c[0][k + 4] = f1.u[is[k]][js[k]];
			c[1][k + 4] = f1.v[is[k]][js[k]];
			c[2][k + 4] = ws[k] * ft;
		}
		return c;
	}

	// The same point interpolating wind speed and direction instead of u/v
	public GribValues getGribValues2(Date date, double lon, double lat) throws GribDateException, utils.InterpolationException {
		double[][] c = gribCorners(date, lon, lat);
		// Each corner's direction is added as its bearingDiffRadians from the first corner's
		// direction d0, weighted, and twa2Bearing(twd, 0) turns the sum back into a bearing.
		double d0 = windFrom(c[0][0], c[1][0]);
		double tws = 0, twd = d0;
		for (int k = 0; k < 8; k++) {
			tws += c[2][k] * Math.hypot(c[0][k], c[1][k]);
			twd += c[2][k] * utils.bearingDiffRadians(windFrom(c[0][k], c[1][k]), d0);
		}
		GribValues gv = new GribValues();
		gv.tws = tws;
		gv.twd = utils.twa2Bearing(twd, 0);
		gv.found = true;
		return gv;
	}
}
