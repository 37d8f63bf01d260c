package autoPilot;

import java.util.ArrayList;

import org.w3c.dom.Document;

/* The boat's polar from the race document, with its max VMG and inverse tables */
public class BoatPolar {
	public static class MaxVMG {
		public double[] tws_kts;
		public double[] twaMaxUp;
		public double[] vmgMaxUp;
		public double[] twaMaxDown;
		public double[] vmgMaxDown;
		public double[] twaMaxSPD;
		public double[] maxSPD;
	}

	public final double MS_TO_KTS = 3600.0 / 1852.0;
	public final double KTS_TO_MS = 1852.0 / 3600.0;
	public final double M_TO_NM = 1.0 / 1852.0;
	public int nTWA;
	public int nTWS;
	public double[] twa;
	public double[] tws_kts;
	public double[] tws_ms;
	public double[][] sPD;
	public double[] bs;
	public double[][] twa_0;
	public double[][] twa_1;
	public double[][] twa_2;
	public MaxVMG maxVMG = new MaxVMG();

	public void loadPolar(Document raceInfo, int nTWA, int nTWS, Gui window) throws utils.InterpolationException {} // TODO issue 2
	public double getMaxVMG(double tws, int mode) { return 0; } // TODO issue 2
	public ArrayList<PolarPeaks> getPolarPeaks(double course, double tws, double twd) throws utils.InterpolationException { return new ArrayList<PolarPeaks>(); } // TODO issue 2
	public double getmaxVCMBearing(double cog, double tws, double twd) throws utils.InterpolationException { return 0; } // TODO issue 2
}
