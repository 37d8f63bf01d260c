package autoPilot;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;

/* Shared calculations: angles in radians unless named otherwise */
public class utils {

	public static class InterpolationException extends Exception {
		private static final long serialVersionUID = 1L;

		public InterpolationException(String message) {
			super(message);
		}
	}

	public static double twa2Bearing(double twd, double twa) { return 0; } // TODO issue 2
	public static double bearing2twa(double twd, double cog) { return 0; } // TODO issue 2
	public static double Interpolate(double[] twa, double[] tws_ms, double[][] sPD, double twaDeg, double tws) throws InterpolationException { return 0; } // TODO issue 2
	public static double Recovery(double ms, double eff, double targetBS) { return 0; } // TODO issue 2
	public static double VMC(double speed, double bearingSailed, double course) { return 0; } // TODO issue 2
	public static int sign(double x) { return x < 0 ? -1 : 1; }
	public static String millisectoDays(long ms) { return ""; } // TODO issue 2
	public static String padRight(String s, int n) { return String.format("%-" + n + "s", s); }
	public static double bearingDiffRadians(double b1, double b2) { return 0; } // TODO issue 2
	public static GlobalCoordinates getPerpPoint(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p3) { return p3; } // TODO issue 2
	public static boolean isOnSegment(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p) { return false; } // TODO issue 2
	public static double perpDistance(GlobalCoordinates p3, GlobalCoordinates p4, Ellipsoid ellipsoid) { return 0; } // TODO issue 2
	public static void playSound(String name) {} // TODO issue 7
}
