package graphics;

import autoPilot.Gui;
import autoPilot.Initialise;

/* Lists the race's boats to pick as mayday respondents */
public class maydayBoatChooser implements Runnable {
	private Initialise init;
	private Gui window;

	public maydayBoatChooser(Initialise init, Gui window) {
		this.init = init;
		this.window = window;
	}

	public void run() {} // TODO issue 7
}
