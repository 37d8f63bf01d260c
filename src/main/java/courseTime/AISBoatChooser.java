package courseTime;

import autoPilot.Gui;
import autoPilot.Initialise;

/* Lists the race's boats to pick for the boat data tab */
public class AISBoatChooser implements Runnable {
	private Initialise init;
	private Gui window;

	public AISBoatChooser(Initialise init, Gui window) {
		this.init = init;
		this.window = window;
	}

	public void run() {} // TODO issue 7
}
