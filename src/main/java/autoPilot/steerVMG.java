package autoPilot;

import geometry.DCMonitor;
import grib.GribFactory;

/* Keeps the boat at max VMG (mode 1 up, 0 down) or max speed (mode 2) */
public class steerVMG implements Runnable {
	/* check period (ms) */
	public long period = 10000;
	/* largest twa difference (radians) left alone */
	public static final double TOLERANCE = Math.toRadians(1);
	private static final String[] MODES = {"max VMG downwind", "max VMG upwind", "max speed"};
	private Initialise init;
	private serverTime st;
	private boolean port;
	private int mode;
	private BoatPolar BP;
	private Gui window;

	public steerVMG(String token, Initialise init, serverTime st, DCMonitor DCMon, GribFactory gf, boolean port, int mode, BoatPolar BP, Gui window) {
		this.init = init;
		this.st = st;
		this.port = port;
		this.mode = mode;
		this.BP = BP;
		this.window = window;
	}

	public void run() {
		double sentTWA = 0;
		double sentStamp = -1;
		while (!Thread.currentThread().isInterrupted()) {
			currentBoatInfo boat = st.boat;
			double twa = Math.toRadians(BP.getMaxVMG(boat.tws, mode));
			if (port) twa = -twa;
			/* send when the boat's twa is off, unless this was sent and no newer boat data came since */
			boolean waiting = Math.abs(twa - sentTWA) <= TOLERANCE && boat.serverTimeStamp <= sentStamp;
			if (Math.abs(twa - boat.twa) > TOLERANCE && !waiting) {
				try {
					DCFactory.setDCList(init, new String[] {"twa"}, new double[] {twa}, new double[] {0}, 1, new long[] {0}, window);
					window.addOutputLine(String.format("%s : twa %.3f sent (tws %.3f kn)", MODES[mode], Math.toDegrees(twa), boat.tws * BP.MS_TO_KTS));
					sentTWA = twa;
					sentStamp = boat.serverTimeStamp;
				} catch (Exception e) {
					window.addOutputLine(MODES[mode] + " : twa command failed " + e);
				}
			}
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
