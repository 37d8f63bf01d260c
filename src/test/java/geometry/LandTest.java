/*
 * Logs on, loads weather and reads the boat, with land tiles fetched into a temp library, then
 * runs one thread per test. PolygonManager checks the boat's course line against the land polygons
 * and sets or clears st.inPolygonZone, the crossing point and the crossed edge. DCMonitor builds a
 * track from the DCs posted for the session and warns in the output when it crosses land. After
 * each test the worker is interrupted and every DC the session holds is deleted. Output lines are
 * collected in a list and printed when a wait fails.
 */
package geometry;

import static org.junit.jupiter.api.Assertions.*;

import autoPilot.AutoPilot;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.Race;
import autoPilot.SOLConnection;
import autoPilot.StandIn;
import autoPilot.serverTime;

import grib.GribFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/* land polygons from the stand-in's tiles: the boat's course line (PolygonManager) and the DC track (DCMonitor) */
class LandTest {
	@TempDir
	Path lib;
	/**
	 * Synchronized, since the worker threads add lines while the test reads them.
	 */
	List<String> output = Collections.synchronizedList(new ArrayList<String>());
	Initialise init = new Initialise();
	SOLConnection SOL = new SOLConnection();
	Gui window;
	Document raceInfo;
	serverTime st;
	Thread t;

	@BeforeEach
	void logon() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		window = new Gui("t", new ArrayList<Race>(), false, init) {
			private static final long serialVersionUID = 1L;
			@Override
			public void addOutputLine(String line) {
				output.add(line);
			}
		};
		// Tiles are stored under this directory; courseOverLandSetsZone checks that one was
		// written.
		init.tileLibrary = lib.toString();
		st = StandIn.logOn(init, window, "rival1", "rival1pw");
		raceInfo = st.raceInfo;
		st.gf = new GribFactory(init, SOL, raceInfo, window);
		// Weather is loaded into st.gf.
		st.gf.loadWeather();
		st.readBoat();
	}

	@AfterEach
	void stop() throws Exception {
		if (t != null) t.interrupt();
		// Deletes every DC the session holds, so each test starts with none.
		Document dcs = SOLConnection.getXML(dcURL("dcs.xml"));
		SOLConnection.httpPost(dcURL("delete_dc"), "ids=" + String.join(",", SOLConnection.getElementList(dcs, "dc", "id")));
	}

	@Test
	void courseOverLandSetsZone() throws Exception {
		/* east from 42.45 -7.65 onto polygon 5's edge 42.3 -7.6 .. 42.6 -7.5 */
		st.boat.lat = 42.45;
		st.boat.lon = -7.65;
		st.boat.cog = Math.PI / 2;
		st.boat.sog = 6;
		// p1 and p3 are one degree south-west and north-east of the boat.
		st.boat.p1 = new GlobalCoordinates(41.45, -8.65);
		st.boat.p3 = new GlobalCoordinates(43.45, -6.65);
		PolygonManager pm = new PolygonManager(st, init, raceInfo, 1, window);
		start(pm);
		waitFor(() -> st.inPolygonZone);
		// The edge from 42.3,−7.6 to 42.6,−7.5 is at lon −7.55 at lat 42.45, halfway along it.
		assertEquals(42.45, st.pInt.getLatitude(), 0.005);
		assertEquals(-7.55, st.pInt.getLongitude(), 0.005);
		assertEquals(new GlobalCoordinates(42.3, -7.6), st.p1);
		assertEquals(new GlobalCoordinates(42.6, -7.5), st.p2);
		assertTrue(pm.polyIDs.contains(5));
		// Tile file name: (42 + 90) × 360 + (−8 + 180) = 47520 + 172 = 47692.
		assertTrue(new File(lib.toFile(), "testmap/" + ((42 + 90) * 360 + (-8 + 180))).exists(), "tile fetched into the library");
	}

	@Test
	void courseClearOfLandClearsZone() throws Exception {
		st.boat.lat = 42.45;
		st.boat.lon = -7.65;
		// Heading west (3π/2), away from the land.
		st.boat.cog = 3 * Math.PI / 2;
		st.boat.sog = 6;
		st.boat.p1 = new GlobalCoordinates(41.45, -8.65);
		st.boat.p3 = new GlobalCoordinates(43.45, -6.65);
		// Preset so the test can see the manager clear it.
		st.inPolygonZone = true;
		start(new PolygonManager(st, init, raceInfo, 1, window));
		waitFor(() -> !st.inPolygonZone);
	}

	@Test
	void dcOntoLandIsWarned() throws Exception {
		/* toward polygon 5 (about 42.45 -7.4) */
		DCMonitor dm = track(42.45, -7.4);
		assertTrue(output.stream().anyMatch(l -> l.startsWith("DC track crosses land") && l.endsWith("(polygon 5)")), output.toString());
		// The track holds more than 50 points.
		assertTrue(dm.wplist.size() > 50);
	}

	@Test
	void dcClearOfLandIsNotWarned() throws Exception {
		/* toward 42.45 -7.9, passing polygon 5 (loaded: its tile is in the track's box) to the west */
		track(42.45, -7.9);
		assertFalse(output.stream().anyMatch(l -> l.contains("crosses land")), output.toString());
	}

	/* DCs now and in 14 hours: course toward lat, lon; the monitor's track once built */
	private DCMonitor track(double lat, double lon) throws Exception {
		// A flat-earth bearing in radians: the east offset is scaled by cos(lat), so, for example,
		// a point due east gives π/2.
		double cc = Math.atan2((lon - st.boat.lon) * Math.cos(Math.toRadians(st.boat.lat)), lat - st.boat.lat);
		// Two cc DCs with delays of 0.05 and 14 (hours, as the comment above says), both toward
		// the same point.
		for (double delay : new double[] {0.05, 14}) {
			SOLConnection.httpPost(dcURL("command"), "command=cc&value=" + cc + "&delay=" + delay);
		}
		DCMonitor dm = new DCMonitor(st, new PolygonManager(st, init, raceInfo, 1, window), window);
		start(dm);
		// Waits until the monitor has built its track.
		waitFor(() -> !dm.wplist.isEmpty());
		return dm;
	}

	private String dcURL(String call) {
		return AutoPilot.solURL + "/webclient/" + call + "?token=" + init.token;
	}

	private void start(Runnable r) {
		t = new Thread(r);
		t.start();
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Waits up to 300 × 100 ms, 30 s, longer than SteerTest's, and fails with the collected
		// output if the condition never holds.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean(), output.toString());
	}
}
