package autoPilot;

import geometry.DCMonitor;
import grib.GribFactory;

/* Keeps the boat at max VMG (mode 1 up, 0 down) or max speed (mode 2) */
public class steerVMG implements Runnable {
	public steerVMG(String token, Initialise init, serverTime st, DCMonitor DCMon, GribFactory gf, boolean port, int mode, BoatPolar BP, Gui window) {} // TODO issue 5

	public void run() {} // TODO issue 5
}
