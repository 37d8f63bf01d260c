/*
 * Exercises the steering threads and the boat-data display against one logged-on server session
 * shared by every test. The session, polar and window are created once, and before each test the
 * DC list is reset to a twa command and a fresh serverTime thread is started to keep st.boat
 * current. Each test starts one worker thread, such as steerVMG, steerBoatThread2, steerWP2 or
 * boatData, with a short period. It then polls until the boat or the window shows the expected
 * command. After each test both threads are interrupted, and the serverTime thread is joined
 * before the next test starts a new one on the same st.
 */
package autoPilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import courseTime.makeVMGWaypoints;
import grib.GribFactory;

/* The steering threads and the boat data tab against the stand-in race server */
class SteerTest {
	/**
	 * Static and set once in logOn, so every test works on the same session and boat; the state
	 * left behind by one test is only reset by the DC list written in twa90.
	 */
	static Initialise init;
	static Gui window;
	static BoatPolar BP;
	static serverTime st;
	/**
	 * The thread running st; each test gets a new one, which stop joins so that two readers never
	 * poll the same serverTime.
	 */
	Thread stt;
	/**
	 * The worker under test; stop interrupts it but does not wait for it to end.
	 */
	Thread t;

	@BeforeAll
	static void logOn(@TempDir Path dir) throws Exception {
		// GMT makes the yyyy/MM/dd HH:mm:ss strings formatted by the tests, such as the start time
		// in steerBoatThread2WaitsForTheStartTime, line up with server times.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		init = new Initialise();
		init.propertiesFile = dir.resolve("AutoPilot.properties").toString();
		window = new Gui("Steer", new ArrayList<Race>(), true, init);
		st = StandIn.logOn(init, window, "tester", "secret");
		BP = st.BP;
		st.period = 300;
	}

	/* the boat on twa 90 starboard, read by a fast serverTime */
	@BeforeEach
	void twa90() throws Exception {
		// The arrays are parallel with one entry each: a twa command of π/2 radians with a time of
		// 0.
		DCFactory.setDCList(init, new String[] {"twa"}, new double[] {Math.PI / 2}, new double[] {0}, 1, new long[] {0}, window);
		// Read once here so st.boat is filled before any worker thread looks at it.
		st.readBoat();
		stt = new Thread(st);
		stt.start();
	}

	@AfterEach
	void stop() throws Exception {
		// The worker is interrupted first so it stops sending commands while the reader is shut
		// down.
		if (t != null) t.interrupt();
		stt.interrupt();
		// Joining makes sure the old reader has ended before the next @BeforeEach starts another
		// on st.
		stt.join();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times at 100 ms, about 10 s, and returns without failing; the caller
		// asserts afterwards so the message shows the last value seen.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
	}

	@Test
	void steerVMGUpwindOnPort() throws Exception {
		steerVMG svmg = new steerVMG(init.token, init, st, null, null, true, 1, BP, window);
		// A 200 period makes the steering loop run several times within waitFor's 10 s.
		svmg.period = 200;
		t = new Thread(svmg);
		t.start();
		// The sum is near zero only when twa is the negative of the max VMG angle, that is, on
		// port. For example, a max VMG angle of 40° needs twa within TOLERANCE of −0.698 rad.
		BooleanSupplier atMaxVMG = () -> Math.abs(st.boat.twa + Math.toRadians(BP.getMaxVMG(st.boat.tws, 1))) <= steerVMG.TOLERANCE;
		waitFor(atMaxVMG);
		assertTrue(atMaxVMG.getAsBoolean(), "twa " + Math.toDegrees(st.boat.twa));
		assertEquals("twa", st.boat.last_cmd_type);
	}

	@Test
	void steerBoatThread2SteersToTheFirstWaypoint() throws Exception {
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		for (String[] m : new String[][] {{"A", "41.5", "-8.5"}, {"B", "42", "-8"}}) {
			waypoints wp = new waypoints();
			wp.name = m[0];
			wp.lat = Double.parseDouble(m[1]);
			wp.lon = Double.parseDouble(m[2]);
			wp.control = "C";
			// Sets the waypoint's steering flags from its control "C" before it is handed to the
			// thread.
			waypoints.checkWPType(wp, false, false, true);
			wplist.add(wp);
		}
		steerBoatThread2 sbt = new steerBoatThread2(init, st, null, wplist, BP, new DCSet(), true, window);
		sbt.period = 200;
		t = new Thread(sbt);
		t.start();
		// Holds only once a cc command has been sent and the boat's cog is within TOLERANCE of the
		// rhumb bearing, in degrees converted to radians, from its current position to A.
		BooleanSupplier toA = () -> st.boat.last_cmd_type.equals("cc")
				&& Math.abs(utils.bearingDiffRadians(st.boat.cog, Math.toRadians(distance.rhumBearing(st.boat.lat, st.boat.lon, 41.5, -8.5)))) <= steerVMG.TOLERANCE;
		waitFor(toA);
		assertTrue(toA.getAsBoolean(), "cog " + Math.toDegrees(st.boat.cog));
		// The boat is still sailing toward A, so the first waypoint must not be marked passed.
		assertFalse(wplist.get(0).passed);
	}

	@Test
	void steerBoatThread2WaitsForTheStartTime() throws Exception {
		waypoints wp = new waypoints();
		wp.lat = st.boat.lat - 1;
		wp.lon = st.boat.lon;
		wp.steerCC = true;
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		wplist.add(wp);
		// Start time one hour ahead, so the thread should keep waiting rather than steer.
		init.startTime = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(System.currentTimeMillis() + 3600000);
		steerBoatThread2 sbt = new steerBoatThread2(init, st, null, wplist, BP, new DCSet(), true, window);
		sbt.period = 200;
		t = new Thread(sbt);
		t.start();
		// Gives the thread a second, several 200 periods, to send a cc command if it wrongly did
		// not wait.
		Thread.sleep(1000);
		init.startTime = "";
		// Re-read so last_cmd_type reflects the server; it is still the twa from twa90, so no cc
		// was sent for the steerCC waypoint.
		st.readBoat();
		assertEquals("twa", st.boat.last_cmd_type);
	}

	@Test
	void steerBoatThread2StopsAfterTheLast() throws Exception {
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		for (int i = 0; i < 2; i++) {
			waypoints wp = new waypoints();
			wp.name = "Here " + i;
			// Both waypoints sit on the boat, so each is reached at once and the thread should run
			// out of waypoints and end by itself.
			wp.lat = st.boat.lat;
			wp.lon = st.boat.lon;
			wplist.add(wp);
		}
		steerBoatThread2 sbt = new steerBoatThread2(init, st, null, wplist, BP, new DCSet(), true, window);
		sbt.period = 200;
		t = new Thread(sbt);
		t.start();
		// Waits at most 5 s; a thread still alive after that fails the next assertion.
		t.join(5000);
		assertFalse(t.isAlive());
		assertTrue(wplist.get(0).passed && wplist.get(1).passed);
	}

	@Test
	void steerWP2RoutesAndSendsTheFirstRouteDC() throws Exception {
		GribFactory gf = new GribFactory(init, new SOLConnection(), st.raceInfo, window);
		// The router needs weather, so a failed load stops the test here.
		assertTrue(gf.loadWeather());
		ArrayList<waypoints> marks = new ArrayList<waypoints>();
		waypoints mark = new waypoints();
		mark.name = "M1";
		mark.lat = st.boat.lat + 0.3;
		mark.lon = st.boat.lon + 0.2;
		mark.control = "C";
		waypoints.checkWPType(mark, true, false, true);
		marks.add(mark);
		makeVMGWaypoints MVp = new makeVMGWaypoints(init, marks, gf, BP, st, window);
		// Asks for a new route; the sent condition below waits for steerWP2 to clear this flag.
		st.APUpdateRequired = true;
		steerWP2 sw = new steerWP2(init.token, init, st, null, gf, MVp, BP, new DCSet(), window);
		sw.period = 200;
		t = new Thread(sw);
		t.start();
		/* the start is reached at once; the first leg is sailed on the rhumb course to the route's next waypoint (the mark) */
		BooleanSupplier sent = () -> !st.APUpdateRequired && sw.updateList.size() == 1 && st.boat.last_cmd_type.equals("cc")
				&& Math.abs(utils.bearingDiffRadians(st.boat.cog, Math.toRadians(distance.rhumBearing(st.boat.lat, st.boat.lon, mark.lat, mark.lon)))) < 0.01;
		waitFor(sent);
		assertTrue(sent.getAsBoolean(), "cog " + Math.toDegrees(st.boat.cog));
		// The route's second waypoint is aimed at the mark M1.
		assertEquals("M1", sw.wplist.get(1).targetName);
	}

	@Test
	void steerWP2SailsALegOnTheCommandOfTheWaypointItStartsFrom() throws Exception {
		// No marks and no weather; the route is written straight into APWaypointList below instead
		// of being computed.
		makeVMGWaypoints MVp = new makeVMGWaypoints(init, new ArrayList<waypoints>(), null, BP, st, window);
		MVp.APWaypointList = new ArrayList<waypoints>();
		for (String[] m : new String[][] {{"Start", "cc", "0"}, {"Turn", "twa", "-1"}, {"Far", "cc", "2"}}) {
			waypoints wp = new waypoints();
			wp.name = m[0];
			// Only Far is moved, one degree north; Start and Turn are on the boat's position, and
			// Turn's twa is −1 radian.
			wp.lat = st.boat.lat + (m[0].equals("Far") ? 1 : 0);
			wp.lon = st.boat.lon;
			wp.DCCommand = m[1];
			wp.DCValue = Double.parseDouble(m[2]);
			MVp.APWaypointList.add(wp);
		}
		steerWP2 sw = new steerWP2(init.token, init, st, null, null, MVp, BP, new DCSet(), window);
		sw.period = 200;
		t = new Thread(sw);
		t.start();
		/* Start and Turn are at the boat: the leg from Turn to Far is sailed on Turn's twa */
		BooleanSupplier sent = () -> sw.updateList.size() == 2 && st.boat.last_cmd_type.equals("twa") && Math.abs(st.boat.twa + 1) < 1e-3;
		// Waits for two legs in updateList and a twa command of −1 rad, within 1e-3, sent to the
		// boat.
		waitFor(sent);
		assertTrue(sent.getAsBoolean(), st.boat.last_cmd_type + " " + st.boat.twa);
	}

	@Test
	void boatDataShowsTheBoatAndAISBoats() throws Exception {
		// The name the AIS part of the display must list.
		init.AISBoatList = "rival1";
		boatData bd = new boatData(st, init, BP, window);
		bd.period = 200;
		t = new Thread(bd);
		t.start();
		waitFor(() -> window.boatDataArea.getText().contains("rival1"));
		String text = window.boatDataArea.getText();
		assertTrue(text.contains("TWA") && text.contains("Efficiency"), text);
		// The (?s) flag lets .* cross line breaks; rival1 must be followed by a number with two
		// decimals and then one with one decimal.
		assertTrue(text.matches("(?s).*rival1 +\\d+\\.\\d\\d +\\d+\\.\\d.*"), text);
	}
}
