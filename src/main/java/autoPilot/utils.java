package autoPilot;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;

/* Shared calculations: angles in radians unless named otherwise */
public class utils {

	public static class InterpolationException extends Exception {
		private static final long serialVersionUID = 1L;

		public InterpolationException(String message) {
			super(message);
		}
	}

	// cog = twd - twa in [0, 2pi)
	public static double twa2Bearing(double twd, double twa) {
		double b = (twd - twa) % (2 * Math.PI);
		if (b < 0) b += 2 * Math.PI;
		return b;
	}

	// twa = twd - cog in (-pi, pi]; negative is port tack
	public static double bearing2twa(double twd, double cog) {
		return bearingDiffRadians(twd, cog);
	}

	// Bilinear boat speed (knots) from the polar table; wind above the last column is taken at the last column
	public static double Interpolate(double[] twa, double[] tws_ms, double[][] sPD, double twaDeg, double tws) throws InterpolationException {
		int nA = twa.length;
		int nS = tws_ms.length;
		if (!(twaDeg >= twa[0] && twaDeg <= twa[nA - 1]) || !(tws >= tws_ms[0])) {
			throw new InterpolationException(String.format("TWA %.3f / TWS %.3f outside the polar table", twaDeg, tws));
		}
		if (tws > tws_ms[nS - 1]) tws = tws_ms[nS - 1];
		int i = 0;
		while (i < nA - 2 && twaDeg > twa[i + 1]) i++;
		int j = 0;
		while (j < nS - 2 && tws > tws_ms[j + 1]) j++;
		int i1 = Math.min(i + 1, nA - 1);
		int j1 = Math.min(j + 1, nS - 1);
		double fa = (i1 == i) ? 0 : (twaDeg - twa[i]) / (twa[i1] - twa[i]);
		double fs = (j1 == j) ? 0 : (tws - tws_ms[j]) / (tws_ms[j1] - tws_ms[j]);
		double s0 = sPD[i][j] + fs * (sPD[i][j1] - sPD[i][j]);
		double s1 = sPD[i1][j] + fs * (sPD[i1][j1] - sPD[i1][j]);
		return s0 + fa * (s1 - s0);
	}

	// Efficiency regained in ms milliseconds: inverse of performanceLoss.getPL's recoveryTime formula
	public static double Recovery(double ms, double eff, double targetBS) {
		return ms * 3.0 / (20.0 * targetBS * eff * 100.0 * 1000.0);
	}

	// Speed made good toward course when sailing bearingSailed
	public static double VMC(double speed, double bearingSailed, double course) {
		return speed * Math.cos(bearingSailed - course);
	}

	public static int sign(double x) { return x < 0 ? -1 : 1; }

	// Duration as exactly 15 characters, e.g. "  2d 03:04:05  "
	public static String millisectoDays(long ms) {
		long s = ms / 1000;
		return String.format("%3dd %02d:%02d:%02d  ", s / 86400, (s / 3600) % 24, (s / 60) % 60, s % 60);
	}

	public static String padRight(String s, int n) { return String.format("%-" + n + "s", s); }

	// b1 - b2 normalised to (-pi, pi]
	public static double bearingDiffRadians(double b1, double b2) {
		double d = (b1 - b2) % (2 * Math.PI);
		if (d > Math.PI) d -= 2 * Math.PI;
		if (d <= -Math.PI) d += 2 * Math.PI;
		return d;
	}

	// Foot of the perpendicular from p3 on the line p1-p2 (flat lat/lon)
	public static GlobalCoordinates getPerpPoint(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p3) {
		double x1 = p1.getLatitude(), y1 = p1.getLongitude();
		double dx = p2.getLatitude() - x1, dy = p2.getLongitude() - y1;
		double len2 = dx * dx + dy * dy;
		if (len2 == 0) return p1;
		double t = ((p3.getLatitude() - x1) * dx + (p3.getLongitude() - y1) * dy) / len2;
		return new GlobalCoordinates(x1 + t * dx, y1 + t * dy);
	}

	// Whether p (a point of the line p1-p2) lies between p1 and p2
	public static boolean isOnSegment(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p) {
		return Math.min(p1.getLatitude(), p2.getLatitude()) <= p.getLatitude() && p.getLatitude() <= Math.max(p1.getLatitude(), p2.getLatitude())
				&& Math.min(p1.getLongitude(), p2.getLongitude()) <= p.getLongitude() && p.getLongitude() <= Math.max(p1.getLongitude(), p2.getLongitude());
	}

	// Distance p3 to p4 in metres
	public static double perpDistance(GlobalCoordinates p3, GlobalCoordinates p4, Ellipsoid ellipsoid) {
		return new GeodeticCalculator().calculateGeodeticCurve(ellipsoid, p3, p4).getEllipsoidalDistance();
	}

	/* plays the wav resource name from the classpath; no sound device or no resource only says so */
	public static void playSound(String name) {
		try {
			javax.sound.sampled.Clip clip = javax.sound.sampled.AudioSystem.getClip();
			clip.open(javax.sound.sampled.AudioSystem.getAudioInputStream(utils.class.getResource("/" + name)));
			clip.addLineListener(e -> { if (e.getType() == javax.sound.sampled.LineEvent.Type.STOP) clip.close(); });
			clip.start();
		} catch (Exception e) {
			System.out.println("Sound " + name + " not played: " + e);
		}
	}
}
