package grib;

import autoPilot.Gui;
import autoPilot.Initialise;

/* Downloads the NOAA grib file for the weather area */
public class NOAAGrib implements Runnable {
	private Initialise init;
	private Object gh;
	private boolean once;
	private Gui window;

	public NOAAGrib(Initialise init, Object gh, boolean once, Gui window) {
		this.init = init;
		this.gh = gh;
		this.once = once;
		this.window = window;
	}

	public void run() {} // TODO issue 7
}
