/*
 * Polls on a fixed period and renders the latest boat held by serverTime into the boat data text
 * area. When init.AISBoatList names boats, it also fetches the race's boat list and adds the
 * geodesic distance and azimuth from our boat to each named one. The text is built on this thread
 * and only setText is posted to the Swing thread. The loop ends on interrupt.
 */
package autoPilot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GeodeticCurve;
import org.gavaghan.geodesy.GlobalCoordinates;

/* Shows the boat's state on the boat data tab */
public class boatData implements Runnable {
	/* refresh period (ms) */
	public long period = 5000;
	private serverTime st;
	private Initialise init;
	private BoatPolar BP;
	private Gui window;
	private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public boatData(serverTime st, Initialise init, BoatPolar BP, Gui window) {
		this.st = st;
		this.init = init;
		this.BP = BP;
		this.window = window;
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			String text = getText();
			// text is a fresh local each pass, so the posted lambda holds a finished string while
			// the next one is built.
			SwingUtilities.invokeLater(() -> window.boatDataArea.setText(text));
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/* the boat's state, then the distance and bearing of each boat of init.AISBoatList */
	private String getText() {
		currentBoatInfo boat = st.boat;
		// serverTimeStamp is used as epoch milliseconds; df has no time zone set, so the time
		// shows in this machine's zone.
		String text = "Server time : " + df.format(new Date((long) boat.serverTimeStamp)) + "\n";
		text += "Boat        : " + boat.boatName + "\n";
		text += String.format("Position    : %.6f, %.6f\n", boat.lat, boat.lon);
		text += String.format("COG         : %.3f deg\n", Math.toDegrees(boat.cog));
		text += String.format("SOG         : %.3f kn\n", boat.sog);
		text += String.format("TWA         : %.3f deg\n", Math.toDegrees(boat.twa));
		text += String.format("TWD         : %.3f deg\n", Math.toDegrees(boat.twd));
		text += String.format("TWS         : %.3f kn\n", boat.tws * BP.MS_TO_KTS);
		text += String.format("Efficiency  : %.1f %%\n", boat.eff * 100);
		// A blank list skips the server request for boats entirely.
		if (init.AISBoatList.trim().isEmpty()) return text;

		text += "\nBoat                 Distance (nm)   Bearing (deg)\n";
		ArrayList<currentBoatInfo> boats = SOLConnection.getBoats(init.token);
		GeodeticCalculator geoCalc = new GeodeticCalculator();
		GlobalCoordinates ours = new GlobalCoordinates(boat.lat, boat.lon);
		for (String name : init.AISBoatList.split(",")) {
			name = name.trim();
			if (name.isEmpty()) continue;
			currentBoatInfo other = null;
			for (currentBoatInfo b : boats) {
				// There is no break, so when two boats share a name the last one in the list is
				// shown.
				if (b.boatName.equals(name)) other = b;
			}
			if (other == null) {
				text += String.format("%-20s not found\n", name);
				continue;
			}
			GeodeticCurve curve = geoCalc.calculateGeodeticCurve(Ellipsoid.WGS84, ours, new GlobalCoordinates(other.lat, other.lon));
			// The ellipsoidal distance comes in metres and is converted to nautical miles; the
			// azimuth is the initial bearing in degrees from our boat to the other.
			text += String.format("%-20s %13.2f %15.1f\n", name, curve.getEllipsoidalDistance() * BP.M_TO_NM, curve.getAzimuth());
		}
		return text;
	}
}
