package autoPilot;

import geometry.DCMonitor;

import java.util.ArrayList;

/* Sails the waypoints in turn */
public class steerBoatThread2 implements Runnable {
	public steerBoatThread2(Initialise init, serverTime st, DCMonitor DCMon, ArrayList<waypoints> wplist, BoatPolar BP, DCSet DCset, boolean b, Gui window) {} // TODO issue 5

	public void run() {} // TODO issue 5
}
