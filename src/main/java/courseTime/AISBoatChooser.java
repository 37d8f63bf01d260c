/*
 * Polls a flag the window sets, twice a second; when it is set, clears it, opens the boat chooser
 * and, if a choice comes back, stores it in the settings and the window field and saves the
 * settings.
 */
package courseTime;

import autoPilot.Gui;
import autoPilot.Initialise;
import graphics.maydayBoatChooser;

/* Lists the race's boats to pick for the boat data tab */
public class AISBoatChooser implements Runnable {
	private Initialise init;
	private Gui window;

	public AISBoatChooser(Initialise init, Gui window) {
		this.init = init;
		this.window = window;
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			if (window.selectAISBoatsPressed) {
				// Cleared before the chooser opens, so the same press is handled once.
				window.selectAISBoatsPressed = false;
				String pick = maydayBoatChooser.chooseBoats("AIS boats", init.AISBoatList, init, window);
				if (pick != null) {
					init.AISBoatList = pick;
					window.AISBoatList.setText(pick);
					init.writeValues();
					window.addOutputLine("AIS boats: " + pick);
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt during sleep ends the thread.
				return;
			}
		}
	}
}
