package autoPilot;

/* Shows the boat's state on the boat data tab */
public class boatData implements Runnable {
	public boatData(serverTime st, Initialise init, BoatPolar BP, Gui window) {} // TODO issue 5

	public void run() {} // TODO issue 5
}
