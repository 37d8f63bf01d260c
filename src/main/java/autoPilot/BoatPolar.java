/*
 * Holds a boat's speed polar read from a race XML document and derives lookups from it: for each
 * wind-speed column, the best upwind VMG angle, the best downwind VMG angle and the fastest angle;
 * an inverse table from boat speed back to the angles that reach it; and, on demand, the VMC peaks
 * toward a course. loadPolar must run first, because it fills twa, tws and sPD and then calls
 * makeMaxVMG and makeInverse. Both of those sample each column through fineColumn at 0.1 degree
 * steps. getMaxVMG, getPolarPeaks and getmaxVCMBearing read the same arrays afterwards, and
 * getmaxVCMBearing writes its result to the window kept by loadPolar.
 */
package autoPilot;

import java.util.ArrayList;

import org.w3c.dom.Document;

/* The boat's polar from the race document, with its max VMG and inverse tables */
public class BoatPolar {
	/**
	 * There is one entry per polar wind speed, parallel to tws_kts, with angles in degrees and
	 * speeds in the polar's units. Downwind VMG is stored as a positive number because value
	 * negates it for mode 0.
	 */
	public static class MaxVMG {
		public double[] tws_kts;
		public double[] twaMaxUp;
		public double[] vmgMaxUp;
		public double[] twaMaxDown;
		public double[] vmgMaxDown;
		public double[] twaMaxSPD;
		public double[] maxSPD;
	}

	/**
	 * A knot is one nautical mile (1852 m) an hour, so m/s times 3600/1852 gives knots; for
	 * example 10 m/s is about 19.44 kts.
	 */
	public final double MS_TO_KTS = 3600.0 / 1852.0;
	public final double KTS_TO_MS = 1852.0 / 3600.0;
	public final double M_TO_NM = 1.0 / 1852.0;
	public int nTWA;
	public int nTWS;
	public double[] twa;
	public double[] tws_kts;
	public double[] tws_ms;
	/**
	 * sPD[i][j] is the boat speed at twa[i] and tws[j]; entry i*nTWS+j of the flat bs_splined list
	 * lands at row i, column j.
	 */
	public double[][] sPD;
	/**
	 * bs is the speed scale of the inverse tables, from 0 in 0.1 kt steps to at least the fastest
	 * polar speed; twa_0/1/2 are indexed [speed step][wind column].
	 */
	public double[] bs;
	public double[][] twa_0;
	public double[][] twa_1;
	public double[][] twa_2;
	public MaxVMG maxVMG = new MaxVMG();

	/**
	 * The window is kept from loadPolar; when it is null, getmaxVCMBearing skips its output line.
	 */
	private Gui window;

	// Reads the polar (tws knots, twa degrees, speeds row-major by twa) from the race document and builds the derived tables
	public void loadPolar(Document raceInfo, int nTWA, int nTWS, Gui window) throws utils.InterpolationException {
		this.window = window;
		this.nTWA = nTWA;
		this.nTWS = nTWS;
		String[] twsText = numbers(raceInfo, "tws_splined");
		String[] twaText = numbers(raceInfo, "twa_splined");
		String[] bsText = numbers(raceInfo, "bs_splined");
		twa = new double[nTWA];
		tws_kts = new double[nTWS];
		tws_ms = new double[nTWS];
		sPD = new double[nTWA][nTWS];
		for (int i = 0; i < nTWA; i++) twa[i] = Double.parseDouble(twaText[i]);
		for (int j = 0; j < nTWS; j++) {
			tws_kts[j] = Double.parseDouble(twsText[j]);
			tws_ms[j] = tws_kts[j] * KTS_TO_MS;
		}
		// top is the fastest polar speed and sets how many 0.1 kt rows makeInverse builds.
		double top = 0;
		for (int i = 0; i < nTWA; i++) {
			for (int j = 0; j < nTWS; j++) {
				sPD[i][j] = Double.parseDouble(bsText[i * nTWS + j]);
				top = Math.max(top, sPD[i][j]);
			}
		}
		// Both builders need twa, tws_ms and sPD already filled, and makeInverse needs top.
		makeMaxVMG();
		makeInverse(top);
	}

	private static String[] numbers(Document doc, String tag) {
		// Trimming before the split keeps leading blanks from giving an empty first token; only
		// the first element with the tag is read.
		return doc.getElementsByTagName(tag).item(0).getTextContent().trim().split("\\s+");
	}

	// Polar speeds at wind tws (m/s) on a fine twa scale, as utils.Interpolate gives them: [0] twa degrees, [1] knots
	private double[][] fineColumn(double tws) {
		// Wind outside the table is clamped to the nearest column instead of being extrapolated.
		double t = Math.max(tws_ms[0], Math.min(tws, tws_ms[nTWS - 1]));
		int j = 0;
		while (j < nTWS - 2 && t > tws_ms[j + 1]) j++;
		int j1 = Math.min(j + 1, nTWS - 1);
		// fs is the linear fraction between the two columns: with columns at 5 and 10 m/s and t 7,
		// fs is 0.4. With a single column, j1 equals j and fs is 0.
		double fs = (j1 == j) ? 0 : (t - tws_ms[j]) / (tws_ms[j1] - tws_ms[j]);
		double[] col = new double[nTWA];
		for (int i = 0; i < nTWA; i++) col[i] = sPD[i][j] + fs * (sPD[i][j1] - sPD[i][j]);
		// The count of samples: angles 30 to 180 give 1501 points, and rounding absorbs floating
		// drift in the division.
		int n = (int) Math.round((twa[nTWA - 1] - twa[0]) / TWA_STEP) + 1;
		double[][] c = new double[2][n];
		int i = 0;
		for (int k = 0; k < n; k++) {
			double a = Math.min(twa[0] + k * TWA_STEP, twa[nTWA - 1]);
			while (i < nTWA - 2 && a > twa[i + 1]) i++;
			int i1 = Math.min(i + 1, nTWA - 1);
			double fa = (i1 == i) ? 0 : (a - twa[i]) / (twa[i1] - twa[i]);
			c[0][k] = a;
			c[1][k] = col[i] + fa * (col[i1] - col[i]);
		}
		return c;
	}

	private static final double TWA_STEP = 0.1;

	// Best twa (degrees) on column c: mode 1 upwind VMG, 0 downwind VMG, 2 max speed
	private static int best(double[][] c, int mode) {
		int n = c[0].length;
		int b = (mode == 0) ? n - 1 : 0;
		for (int k = 0; k < n; k++) {
			int i = (mode == 0) ? n - 1 - k : k;
			if (value(c, i, mode) > value(c, b, mode)) b = i;
		}
		return b;
	}

	private static double value(double[][] c, int k, int mode) {
		if (mode == 2) return c[1][k];
		// cos turns negative past 90 degrees, so downwind is negated to make the best run the
		// maximum: 8 kts at 150 degrees gives vmg -6.93 and value 6.93.
		double vmg = c[1][k] * Math.cos(Math.toRadians(c[0][k]));
		return (mode == 1) ? vmg : -vmg;
	}

	private void makeMaxVMG() {
		maxVMG.tws_kts = tws_kts.clone();
		maxVMG.twaMaxUp = new double[nTWS];
		maxVMG.vmgMaxUp = new double[nTWS];
		maxVMG.twaMaxDown = new double[nTWS];
		maxVMG.vmgMaxDown = new double[nTWS];
		maxVMG.twaMaxSPD = new double[nTWS];
		maxVMG.maxSPD = new double[nTWS];
		for (int j = 0; j < nTWS; j++) {
			double[][] c = fineColumn(tws_ms[j]);
			int k = best(c, 1);
			maxVMG.twaMaxUp[j] = c[0][k];
			maxVMG.vmgMaxUp[j] = value(c, k, 1);
			k = best(c, 0);
			maxVMG.twaMaxDown[j] = c[0][k];
			maxVMG.vmgMaxDown[j] = value(c, k, 0);
			k = best(c, 2);
			maxVMG.twaMaxSPD[j] = c[0][k];
			maxVMG.maxSPD[j] = c[1][k];
		}
	}

	// bs scale every 0.1 knot up to the top speed; twa_0/1/2 = first, second, third twa reaching that speed (0 where none)
	private void makeInverse(double top) {
		// The table covers 0 up to top rounded up: top 12.34 gives ceil(123.4)+1 = 125 rows, 0.0
		// to 12.4.
		int nBS = (int) Math.ceil(top / BS_STEP) + 1;
		bs = new double[nBS];
		twa_0 = new double[nBS][nTWS];
		twa_1 = new double[nBS][nTWS];
		twa_2 = new double[nBS][nTWS];
		for (int b = 0; b < nBS; b++) bs[b] = b * BS_STEP;
		double[][][] out = {twa_0, twa_1, twa_2};
		for (int j = 0; j < nTWS; j++) {
			double[][] c = fineColumn(tws_ms[j]);
			for (int b = 0; b < nBS; b++) {
				int found = 0;
				// The crossing test below looks only at pairs of samples, so an exact hit on the
				// first sample is counted here.
				if (c[1][0] == bs[b]) out[found++][b][j] = c[0][0];
				for (int k = 1; k < c[0].length && found < 3; k++) {
					double s0 = c[1][k - 1], s1 = c[1][k];
					// This catches both rising and falling crossings; because one side is strict,
					// a speed hit exactly on a sample is counted once and not on both neighbouring
					// pairs. Angles with fewer than three crossings keep the array's initial 0.
					if ((s0 < bs[b] && s1 >= bs[b]) || (s0 > bs[b] && s1 <= bs[b])) {
						out[found++][b][j] = c[0][k - 1] + (bs[b] - s0) / (s1 - s0) * (c[0][k] - c[0][k - 1]);
					}
				}
			}
		}
	}

	private static final double BS_STEP = 0.1;

	// Best twa in degrees at wind tws (m/s): mode 1 upwind VMG, 0 downwind VMG, 2 max speed
	public double getMaxVMG(double tws, int mode) {
		// The fine column is rebuilt for any wind, not read from the maxVMG tables.
		double[][] c = fineColumn(tws);
		return c[0][best(c, mode)];
	}

	// Local maxima (positive) of VMC toward course over every twa of both tacks
	public ArrayList<PolarPeaks> getPolarPeaks(double course, double tws, double twd) throws utils.InterpolationException {
		// There are 3600 samples from -179.9 to +180 degrees, covering both tacks; using k+1
		// leaves out -180 so the same heading isn't sampled twice.
		int n = (int) Math.round(360.0 / TWA_STEP);
		double[] vmc = new double[n];
		double[] sog = new double[n];
		double[] twaRad = new double[n];
		for (int k = 0; k < n; k++) {
			twaRad[k] = Math.toRadians(-180.0 + (k + 1) * TWA_STEP);
			// The polar holds one side only, so it is looked up by absolute angle, with tws in m/s
			// to match tws_ms.
			sog[k] = utils.Interpolate(twa, tws_ms, sPD, Math.abs(Math.toDegrees(twaRad[k])), tws);
			vmc[k] = utils.VMC(sog[k], utils.twa2Bearing(twd, twaRad[k]), course);
		}
		ArrayList<PolarPeaks> pplist = new ArrayList<PolarPeaks>();
		for (int k = 0; k < n; k++) {
			// The neighbours wrap around, so a peak at the ±180 seam is still found.
			double before = vmc[(k + n - 1) % n];
			double after = vmc[(k + 1) % n];
			// Only positive VMC counts. Strict against the previous sample and non-strict against
			// the next, so a flat top reports its first sample only.
			if (vmc[k] > 0 && vmc[k] > before && vmc[k] >= after) {
				PolarPeaks pp = new PolarPeaks();
				pp.twa = twaRad[k];
				pp.bearing = utils.twa2Bearing(twd, twaRad[k]);
				pp.reverseBearing = utils.twa2Bearing(pp.bearing, Math.PI);
				pp.bearingDiff = Math.abs(utils.bearingDiffRadians(pp.bearing, course));
				pp.vmc = vmc[k];
				pp.sog = sog[k];
				pplist.add(pp);
			}
		}
		return pplist;
	}

	// Bearing (radians) of the best VMC toward cog; shown in the window
	public double getmaxVCMBearing(double cog, double tws, double twd) throws utils.InterpolationException {
		PolarPeaks best = null;
		for (PolarPeaks pp : getPolarPeaks(cog, tws, twd)) {
			if (best == null || pp.vmc > best.vmc) best = pp;
		}
		// When no heading gains toward cog, cog itself is returned.
		if (best == null) return cog;
		if (window != null) {
			window.addOutputLine(String.format("MAX VMC BRG %.3f", Math.toDegrees(best.bearing)) +
					String.format(" TWA %.3f", Math.toDegrees(best.twa)) +
					String.format(" VMC %.3f", best.vmc) +
					String.format(" SOG %.3f", best.sog));
		}
		return best.bearing;
	}
}
