package autoPilot;

/* A local maximum of VMC toward a course */
public class PolarPeaks {
	public double twa;
	public double bearing;
	public double reverseBearing;
	public double bearingDiff;
	public double vmc;
	public double sog;
	public int peakType;
}
