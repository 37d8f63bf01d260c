/*
 * Builds a race in memory with a synthetic polar, five course marks and a constant 15 kt north
 * wind over an 11×11 grid. It then checks the route maker, the performance-loss turn commands, the
 * conversion of DC lines to waypoints, the timed race run and the choice among finishes. The race
 * server URL is pointed at a closed port for each test and restored afterwards, so nothing comes
 * from the network. Routes start from a start position and time given as GUI data. Displayed text
 * is read only after the Swing event queue has been drained.
 */
package courseTime;

import static org.junit.jupiter.api.Assertions.*;

import autoPilot.AutoPilot;
import autoPilot.BoatPolar;
import autoPilot.DCFactory;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.PLCommands;
import autoPilot.Race;
import autoPilot.SOLConnection;
import autoPilot.convertDC2WP;
import autoPilot.currentBoatInfo;
import autoPilot.distance;
import autoPilot.performanceLoss;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;

import grib.GribFactory;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/* Routes, performance loss, DC conversion and finish choice, in a constant 15 kt north wind */
public class RouteTest {
	/**
	 * Knots to m/s: 1852 m per 3600 s, about 0.5144.
	 */
	static final double KTS = 1852.0 / 3600.0;
	static final long HOUR = 3600 * 1000L;

	Initialise init;
	Gui window;
	Document raceInfo;
	BoatPolar BP;
	GribFactory gf;
	serverTime st;
	long now;
	String solURL;
	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	// polar shape: speed rises to 40 degrees, then slowly falls to 0.65 at 180
	static double g(int twa) {
		// Example: g(20) = 0.5 × (1 − 0.35 × 0.0123) ≈ 0.498, g(40) ≈ 0.983, g(180) = 0.65. The
		// peak is at 40, and 40 also gives the best VMG: 0.983 × cos 40° ≈ 0.753 against ≈ 0.707
		// at 35° and ≈ 0.692 at 45°.
		return Math.min(1, twa / 40.0) * (1 - 0.35 * (twa / 180.0) * (twa / 180.0));
	}

	static String mark(String name, double lat, double lon) {
		return "<waypoint><name>" + name + "</name><lat>" + lat + "</lat><lon>" + lon + "</lon></waypoint>";
	}

	@BeforeEach
	void world() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		solURL = AutoPilot.solURL;
		AutoPilot.solURL = "http://127.0.0.1:1";		// no race server: the DC list read fails and is empty
		now = System.currentTimeMillis();
		StringBuilder twa = new StringBuilder(), bs = new StringBuilder();
		// One row per whole degree from 0 to 180, with speeds for tws 0, 10 and 20: 0, 6·g and
		// 10·g.
		for (int a = 0; a <= 180; a++) {
			twa.append(a).append(' ');
			for (double k : new double[] {0, 6, 10}) bs.append(k * g(a)).append(' ');
		}
		// Started an hour ago, and the area from 40,−10 with extent 10,10 contains every mark;
		// Finish B lies 0.25° south of the start.
		String xml = "<race><id>7</id><name>Test Race</name><start_time>" + df.format(now - HOUR) + "</start_time><tilemap>testmap</tilemap>"
				+ "<boat><type>Test Yacht 40</type><vpp><tws_splined>0 10 20</tws_splined><twa_splined>" + twa + "</twa_splined>"
				+ "<bs_splined>" + bs + "</bs_splined></vpp></boat><course>" + mark("Start", 44.0, -5.0) + mark("Mark", 44.3, -5.0)
				+ mark("Finish M", 44.3, -4.4) + mark("Finish A", 44.0, -4.3) + mark("Finish B", 43.75, -5.0) + "</course>"
				+ "<area><origin>40,-10</origin><extent>10,10</extent></area><url><boat>/webclient/boat.xml</boat>"
				+ "<weather>/webclient/weather.xml</weather><dcs>/webclient/dcs.xml</dcs><boats>/webclient/boats.xml</boats>"
				+ "<tiles>/webclient/tiles/testmap</tiles></url></race>";
		raceInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		window = new Gui("RouteTest", new ArrayList<Race>(), true, null);
		init = new Initialise(new String[0], window, false, true);
		init.username = "tester";
		SOLConnection SOL = new SOLConnection();
		BP = new BoatPolar();
		// The polar's dimensions are taken from the number of elements in twa_splined and
		// tws_splined.
		BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), window);

		// constant wind from the north, 15 kts, from an hour ago to ten days ahead
		gf = new GribFactory(init, SOL, raceInfo, window);
		// A 1° grid of 11×11 points covering 40–50 N and 10 W–0, the race area.
		gf.lat0 = 40;
		gf.lon0 = -10;
		gf.dlat = 1;
		gf.dlon = 1;
		gf.nlat = 11;
		gf.nlon = 11;
		for (long t : new long[] {now - HOUR, now + 240 * HOUR}) {
			GribFactory.Frame f = new GribFactory.Frame();
			f.time = t;
			f.u = new double[11][11];
			f.v = new double[11][11];
			// u stays 0 and v is negative, air moving south: a wind from the north.
			for (double[] row : f.v) java.util.Arrays.fill(row, -15 * KTS);
			gf.gribList.add(f);
		}
		// Points at the closed port, so boat reads fail.
		st = new serverTime("http://127.0.0.1:1/webclient/boat.xml", init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), gf, BP, 1, window);
	}

	// the window's output, once the lines queued on the event thread are in
	String shown() throws Exception {
		// An empty invokeAndWait returns only after every task queued on the event thread before
		// it has run.
		javax.swing.SwingUtilities.invokeAndWait(() -> {});
		return window.display.getText();
	}

	@AfterEach
	void restore() {
		AutoPilot.solURL = solURL;
	}

	static waypoints wp(String name, double lat, double lon, String control, Initialise init) {
		waypoints w = new waypoints();
		w.name = name;
		w.lat = lat;
		w.lon = lon;
		w.control = control;
		// Sets the steering flags from the control using the current settings.
		waypoints.checkWPType(w, init.steerCC, init.usePerformanceLoss, true);
		return w;
	}

	// the route maker over these marks from the start position 44.0,-5.0, an hour from now
	makeVMGWaypoints fromStart(waypoints... marks) {
		// With GUI data on, the route starts at DCstartPos and startTime, not at the race start.
		init.useGuiData = true;
		init.DCstartPos = "44.0,-5.0";
		init.startTime = df.format(now + HOUR);
		return new makeVMGWaypoints(init, new ArrayList<waypoints>(java.util.Arrays.asList(marks)), gf, BP, st, window);
	}

	@Test
	void routeOverMarksWithAMaxVMGLegEndsOnTheLastMark() throws Exception {
		// dead upwind to Mark: beat at max VMG
		makeVMGWaypoints MVp = fromStart(wp("Mark", 44.3, -5.0, "V", init), wp("Reach", 44.3, -4.5, "", init));

		// The two arguments are set true here and in the other routing tests; the route is
		// returned and also kept in MVp.
		ArrayList<waypoints> route = MVp.makeRouteFromWaypoints(true, true);

		waypoints first = route.get(0), last = route.get(route.size() - 1);
		assertEquals(44.0, first.lat, 1e-9);
		assertEquals(-5.0, first.lon, 1e-9);
		assertEquals(44.3, last.lat, 1e-9);
		assertEquals(-4.5, last.lon, 1e-9);
		assertTrue(last.arrivalTime > first.arrivalTime);
		// the beat is sailed at the polar's best upwind angle, on both tacks
		assertTrue(route.stream().anyMatch(w -> w.useMaxVMG && Math.abs(Math.abs(Math.toDegrees(w.twa)) - 40) < 0.5 && w.twa > 0));
		assertTrue(route.stream().anyMatch(w -> w.useMaxVMG && Math.abs(Math.abs(Math.toDegrees(w.twa)) - 40) < 0.5 && w.twa < 0));
	}

	@Test
	void routeDCAtAMarkHoldsTheNextLegsCourse() throws Exception {
		waypoints east = wp("East", 44.0, -4.5, "C", init);
		makeVMGWaypoints MVp = fromStart(east, wp("South", 43.7, -4.5, "C", init));

		MVp.makeRouteFromWaypoints(true, true);

		// the DC at the first mark's time turns the boat south, onto the second leg
		DCFactory atEast = MVp.APDCSet.DClist.stream().filter(dc -> dc.timeStamp == east.arrivalTime).reduce((a, b) -> b).get();
		assertEquals("cc", atEast.command);
		// East and South share longitude −4.5, so the next leg is due south: 180°.
		assertEquals(180, Math.toDegrees(atEast.value), 1);
	}

	currentBoatInfo boatOnStarboard() {
		currentBoatInfo boat = new currentBoatInfo("tester");
		boat.lat = 44.0;
		boat.lon = -5.0;
		boat.twd = 0;
		boat.tws = 15 * KTS;
		boat.twa = Math.toRadians(45);
		// With twd 0 the cog follows from twa 45 through twa2Bearing.
		boat.cog = utils.twa2Bearing(boat.twd, boat.twa);
		boat.eff = 1;
		boat.serverTimeStamp = now;
		return boat;
	}

	@Test
	void performanceLossGivesCommandsForATackAndASameTackTurn() throws Exception {
		performanceLoss pL = new performanceLoss(init, st, gf, BP, window);
		// −45 crosses the wind from the starboard 45 (a tack); 90 keeps the same sign.
		for (double newTWA : new double[] {-45, 90}) {
			currentBoatInfo boat = boatOnStarboard();
			PLCommands PL = pL.getPL(boat, utils.twa2Bearing(0, Math.toRadians(newTWA)), init.steerCC, false, true);
			assertTrue(PL.numCommands >= 1, "commands for " + newTWA);
			for (int i = 0; i < PL.numCommands; i++) assertTrue(PL.command[i].equals("cc") || PL.command[i].equals("twa"));
			// The last command carries no wait after it.
			assertEquals(0, PL.DCsleepTime[PL.numCommands - 1]);
			assertTrue(PL.elapsedTime > 0);
		}
		assertTrue(shown().contains("Tack is : true"));
		assertTrue(shown().contains("Tack is : false"));
	}

	// the candidates getPL shows for a turn from boatTWA to newTWA (degrees), signs dropped
	String solutions(double boatTWA, double newTWA) throws Exception {
		currentBoatInfo boat = boatOnStarboard();
		boat.twa = Math.toRadians(boatTWA);
		boat.cog = utils.twa2Bearing(boat.twd, boat.twa);
		boat.sog = 6;
		// Remembering the length lets only the output of this call be read.
		int from = shown().length();
		new performanceLoss(init, st, gf, BP, window).getPL(boat, utils.twa2Bearing(0, Math.toRadians(newTWA)), init.steerCC, false, true);
		// Minus signs are removed so that a port and a starboard turn can be compared line by
		// line.
		return java.util.Arrays.stream(shown().substring(from).split("\n")).filter(l -> l.startsWith("Solution")).reduce("", (a, l) -> a + l + "\n").replace("-", "");
	}

	@Test
	void performanceLossWigglesPricedAlikeOnEitherTackAndBelow180() throws Exception {
		// a tack from 45 to 150 costs the same from starboard as from port
		String starboard = solutions(45, -150);
		assertTrue(starboard.contains("Wiggle V1"), starboard);
		assertEquals(starboard, solutions(-45, 150));
		// a gybe from 150: the odd-count wiggle stays below 179.9
		String gybe = solutions(150, -150), v2 = "Wiggle V2 to ";
		// The first word after "Wiggle V2 to " is read as the wiggle's twa.
		String twa = gybe.substring(gybe.indexOf(v2) + v2.length()).split(" ")[0];
		assertTrue(Double.parseDouble(twa) < 179.9, gybe);
	}

	@Test
	void convertSailsTheDCsFromTheStartPosition() throws Exception {
		init.useGuiData = true;
		init.DCstartPos = "44.0,-5.0";
		// Whole seconds, since df drops milliseconds; t1 is an hour ahead and t2 two hours after
		// it.
		long t1 = (now / 1000 + 3600) * 1000, t2 = t1 + 2 * HOUR;
		// The last line is repeated on purpose, the same time and command twice.
		window.DCArea.setText(df.format(t1) + " twa 60.000\n" + df.format(t2) + " cc 90.000\n" + df.format(t2) + " cc 90.000\n");

		ArrayList<waypoints> wplist = convertDC2WP.convert(init, raceInfo, st, gf, BP, true, window);

		waypoints start = wplist.get(0), next = wplist.get(1), end = wplist.get(wplist.size() - 1);
		assertEquals(44.0, start.lat, 1e-9);
		assertEquals(-5.0, start.lon, 1e-9);
		assertEquals(t1, start.arrivalTime);
		// twa 60 in a north wind steers 300 degrees, then cc 90 steers east
		assertEquals(300, distance.rhumBearing(start.lat, start.lon, next.lat, next.lon), 1);
		assertTrue(end.name.startsWith("END"));
		assertTrue(end.arrivalTime > t2);
		// the final leg starts at the last DC and lasts one DC check time
		assertEquals(t2 + init.checkDCTime * 1000L, end.arrivalTime);
		assertEquals(90, Math.toDegrees(end.bearing), 1e-6);
	}

	@Test
	void timedRaceFromAPassedStartRunsOnFromNow(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
		// Settings written during the run go to the temp directory.
		init.propertiesFile = dir.resolve("AutoPilot.properties").toString();
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);		// a decimal comma
		try {
			// Start three hours ago, then two runs 60 apart.
			window.startTime1.setText(df.format(now - 3 * HOUR));
			window.TRIncrement.setText("60");
			window.numTRIncrements.setText("2");
			TimedRaceCheck trc = new TimedRaceCheck(init, gf, BP, st, new ArrayList<waypoints>(java.util.List.of(wp("Mark", 44.3, -5.0, "", init))), window);
			Results[] r = new Results[1];
			Thread run = new Thread(() -> r[0] = trc.runTimedRace(true));
			run.start();
			// The run shows a dialog titled Timed Race; YES is set on the event thread so the run
			// goes on.
			javax.swing.JOptionPane pane = autoPilot.MaydayTest.find(autoPilot.MaydayTest.dialog("Timed Race"), javax.swing.JOptionPane.class);
			javax.swing.SwingUtilities.invokeAndWait(() -> pane.setValue(javax.swing.JOptionPane.YES_OPTION));
			// Waits at most 30 s, then drains the event queue so TRArea holds the table.
			run.join(30000);
			javax.swing.SwingUtilities.invokeAndWait(() -> {});

			// the runs start at the course's start, now and an hour later
			assertEquals(44.0, r[0].wplist.get(0).lat, 1e-9);
			assertEquals(-5.0, r[0].wplist.get(0).lon, 1e-9);
			String table = window.TRArea.getText(), first = "| 000 | ";
			// The 19 characters after the first run's marker are read as its start time.
			long start = df.parse(table.substring(table.indexOf(first) + first.length()).substring(0, 19)).getTime();
			// A start already passed is moved up to now, allowing 1 s of slack.
			assertTrue(start >= now - 1000, table);
			// A 60 increment puts the second run one hour after the first.
			assertTrue(table.contains("| 001 | " + df.format(start + HOUR)), table);
		} finally {
			// Restores the locale even if an assertion fails.
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	void whichEndPicksTheEarliestFinish() throws Exception {
		// Only the course in raceInfo is used here; the list of marks is empty.
		makeVMGWaypoints MVp = new makeVMGWaypoints(init, new ArrayList<waypoints>(), gf, BP, st, window);
		waypoints from = new waypoints();
		from.lat = 44.0;
		from.lon = -5.0;
		from.arrivalTime = now + HOUR;

		ArrayList<waypoints> routes = whichEnd.Finish(MVp, from, window);

		// Finish B (15 nm downwind) beats A (30 nm reaching) and M (31 nm close reaching)
		for (waypoints w : routes) {
			// wpType 2 marks the waypoints of the chosen finish.
			if (w.lat == 43.75 && w.lon == -5.0) assertEquals(2, w.wpType, "Finish B chosen");
			if (w.lon == -4.3 || w.lon == -4.4) assertNotEquals(2, w.wpType, "A and M not chosen");
		}
		assertTrue(routes.stream().anyMatch(w -> w.lat == 43.75 && w.lon == -5.0));
		// B's route follows A's and M's (ending on Finish M): its first waypoint is a finish one too
		int m = 0;
		// Finds the last waypoint at Finish M's position; m stays 0 if there is none.
		for (int i = 0; i < routes.size(); i++) if (routes.get(i).lat == 44.3 && routes.get(i).lon == -4.4) m = i;
		// The waypoint after M's end belongs to B's route.
		assertEquals(2, routes.get(m + 1).wpType);
		assertTrue(shown().contains("|  Finish B  |"));
	}
}
