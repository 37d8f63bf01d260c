/*
 * Drives error paths on a session opened once for the class. An unparsable start time in the
 * window makes runTimedRace show an error dialog, write a message to TRArea and return a result
 * without data. A start position outside the race area makes makeRouteFromWaypoints return an
 * empty route with a message. The tests that block on a dialog run the work on a helper thread
 * while the test thread presses OK on it.
 */
package courseTime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import autoPilot.BoatPolar;
import autoPilot.Gui;
import autoPilot.MaydayTest;
import autoPilot.Initialise;
import autoPilot.Race;
import autoPilot.StandIn;
import autoPilot.serverTime;
import autoPilot.waypoints;

/* Error paths of the timed race and route checks */
class TimedRaceCheckTest {
	/**
	 * Shared by both tests and set up once.
	 */
	static Initialise init;
	static Gui window;
	static BoatPolar BP;
	static serverTime st;

	@BeforeAll
	static void logOn(@TempDir Path dir) throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		init = new Initialise();
		init.propertiesFile = dir.resolve("AutoPilot.properties").toString();
		window = new Gui("Timed race", new ArrayList<Race>(), true, init);
		st = StandIn.logOn(init, window, "tester", "secret");
		BP = st.BP;
		// Read once so st.boat holds a position.
		st.readBoat();
	}

	/**
	 * One mark with a name and a position only, no control.
	 */
	static ArrayList<waypoints> mark() {
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		waypoints wp = new waypoints();
		wp.name = "Mark 1";
		wp.lat = 43.5;
		wp.lon = -7;
		wplist.add(wp);
		return wplist;
	}

	@Test
	void unparsableStartTime() throws Exception {
		// Text no date format can read.
		window.startTime1.setText("tomorrow noon");
		window.TRIncrement.setText("60");
		window.numTRIncrements.setText("2");
		// No weather is passed in.
		TimedRaceCheck trc = new TimedRaceCheck(init, null, BP, st, mark(), window);
		Results[] r = new Results[1];
		// On its own thread, since runTimedRace waits while its error dialog is open.
		Thread run = new Thread(() -> r[0] = trc.runTimedRace(true));
		run.start();
		// Presses OK on the error dialog, which lets the run end.
		close("Timed Race Error");
		run.join(5000);
		SwingUtilities.invokeAndWait(() -> {});
		// The run returns a Results object with no result.
		assertFalse(r[0].hasResult);
		assertTrue(window.TRArea.getText().contains("Could not parse start date tomorrow noon"), window.TRArea.getText());
	}

	@Test
	void startOutsideTheRaceArea() throws Exception {
		// GUI data without the race start, so the route starts at 10,10.
		init.useGuiData = true;
		init.useRaceStart = false;
		init.DCstartPos = "10,10";
		makeVMGWaypoints MVp = new makeVMGWaypoints(init, mark(), null, BP, st, window);
		// No route is built from a start outside the area.
		assertTrue(MVp.makeRouteFromWaypoints(true, true).isEmpty());
		// Drains the event queue before the display text is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(window.display.getText().contains("Start position 10,10 is outside the race area"), window.display.getText());
	}

	/* OK on the dialog with that title */
	static void close(String title) throws Exception {
		// Setting the value on the pane's event thread closes the dialog as a click on OK would.
		JOptionPane pane = MaydayTest.find(MaydayTest.dialog(title), JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
	}
}
