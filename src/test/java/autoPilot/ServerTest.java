package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import grib.GribFactory;
import grib.GribValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/* the race server client (SOLConnection, serverTime, GribFactory, DCFactory) against the stand-in */
class ServerTest {
	ArrayList<String> output = new ArrayList<String>();
	Initialise init = new Initialise();
	Gui window;
	SOLConnection SOL = new SOLConnection();

	@BeforeEach
	void logon() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		StandIn.start();
		// Overriding addOutputLine collects messages in output instead of the display, so tests
		// can assert on error text by index.
		window = new Gui("t", new ArrayList<Race>(), false, init) {
			private static final long serialVersionUID = 1L;
			@Override
			public void addOutputLine(String line) {
				output.add(line);
			}
		};
		init.username = "tester";
		init.password = "secret";
		init.race_id = "7";
		init.token = SOL.getSOLToken(init, window);
	}

	@Test
	void logonGivesTokenOrError() {
		assertEquals("Test Race", SOL.getRaces().iterator().next().name);
		// Both checks compare references, so they hold only when getSOLToken returns the literal
		// "error" itself.
		assertNotSame("error", init.token);
		init.password = "wrong";
		assertSame("error", SOL.getSOLToken(init, window));
		// Index 0 relies on the successful logon in logon() adding no output line.
		assertTrue(output.get(0).contains("wrong password"), output.toString());
	}

	@Test
	void raceDocument() {
		Document doc = SOL.getRaceInfo(init, window);
		assertEquals(181, SOL.getNumElements(doc, "twa_splined"));
		assertEquals(12, SOL.getNumElements(doc, "tws_splined"));
		assertEquals("Test Yacht 40", SOLConnection.getElementList(doc, "boat", "type")[0]);
		assertEquals(AutoPilot.solURL + "/webclient/boat.xml", SOL.getBoatURL(doc));
		String[] course = SOLConnection.getElementList(doc, "waypoint", "name");
		assertEquals("Start", course[0]);
		assertEquals("Finish B", course[course.length - 1]);
		// An invalid token makes getRaceInfo return null and report the server's error.
		init.token = "bad";
		assertNull(SOL.getRaceInfo(init, window));
		assertTrue(output.get(0).contains("bad token"), output.toString());
	}

	@Test
	void serverTimeReadsBoat() throws Exception {
		Document doc = SOL.getRaceInfo(init, window);
		serverTime st = new serverTime(SOL.getBoatURL(doc), init, doc, SOLConnection.getElements(doc, "start_time"), null, null, 1, window);
		Thread t = new Thread(st);
		t.start();
		// The serverTime thread signals a finished read through window.gotServerTime; polled for
		// up to 5 s.
		for (int i = 0; i < 50 && !window.gotServerTime; i++) Thread.sleep(100);
		assertTrue(window.gotServerTime);
		/* ST: an update asked for is done at once, not after the 10 s period */
		window.gotServerTime = false;
		window.timeServerUpdateNeeded = true;
		for (int i = 0; i < 20 && !window.gotServerTime; i++) Thread.sleep(100);
		// Interrupted only after the second read, which must come well before the 10 s period.
		t.interrupt();
		assertTrue(window.gotServerTime);
		assertFalse(window.timeServerUpdateNeeded);
		assertEquals("12", st.boat.id);
		assertEquals("tester", st.boat.boatName);
		assertEquals(st.serverTime, st.boat.serverTimeStamp);
		assertTrue(Math.abs(st.serverTime - System.currentTimeMillis()) < 5000);
		// p1 is expected one degree of latitude south of the boat.
		assertEquals(st.boat.lat - 1, st.boat.p1.getLatitude(), 1e-9);
		assertFalse(st.raceStarted);
		assertEquals(6, st.courseWPlist.size());
		assertTrue(st.raceArea.contains(45, -5));
		assertFalse(st.raceArea.contains(39, -5));
	}

	@Test
	void weatherAtAPoint() throws Exception {
		GribFactory gf = new GribFactory(init, SOL, SOL.getRaceInfo(init, window), window);
		Thread t = new Thread(gf);
		t.start();
		// loadWeather sets gotWeather only after the frames are in place, so the thread can be
		// interrupted right after.
		for (int i = 0; i < 50 && !window.gotWeather; i++) Thread.sleep(100);
		t.interrupt();
		assertTrue(window.gotWeather);
		assertTrue(gf.gribList.size() > 10);
		assertFalse(gf.dateLine);
		/* second frame, grid point lat 42, lon -7 (row 7, column 8 of the grid from 35, -15) as served */
		String w = StandIn.get("/webclient/weather.xml?token=" + init.token);
		Matcher m = Pattern.compile("<frame><time>(\\d+)</time><u>([^<]*)</u><v>([^<]*)</v>").matcher(w);
		m.find();
		m.find();
		double u = Double.parseDouble(m.group(2).split(";")[7].split(" ")[8]);
		double v = Double.parseDouble(m.group(3).split(";")[7].split(" ")[8]);
		// At the second frame's own time ft is 1, and on a grid node fa and fb are 0, so all
		// weight falls on one value and the result must equal the raw u and v.
		GribValues gv = gf.getGribValues(new Date(Long.parseLong(m.group(1))), -7, 42);
		assertEquals(Math.hypot(u, v), gv.tws, 1e-6);
		assertEquals(Math.atan2(-u, -v) + (Math.atan2(-u, -v) < 0 ? 2 * Math.PI : 0), gv.twd, 1e-6);
	}

	@Test
	void DCsRoundTrip() throws Exception {
		// Clears any DCs left on the server by earlier tests so the count below is exact.
		DCFactory.deleteDClist(init.token, DCFactory.getDCListFromServer(init.token, window), false, window);
		// One cc DC at 123.5 degrees, given in radians; the server lists it back as "123.500".
		DCFactory.setDCList(init, new String[] {"cc"}, new double[] {Math.toRadians(123.5)}, new double[] {2}, 1, new long[] {0}, window);
		DCSet server = DCFactory.getDCListFromServer(init.token, window);
		assertEquals(1, server.DClist.size());
		assertEquals("123.500", server.DClist.get(0).values);

		DCFactory.loadDCArray(init.token, window);
		String line = window.DCArea.getText().trim();
		assertTrue(line.endsWith(" cc 123.500"), line);
		// The text holds the DC twice, a mark line and a bad line: one DC and the mark remain, and
		// the bad line is logged.
		DCSet text = DCFactory.loadDCTextArea(true, false, line + "\nMark 1 43.5 -7.0\nnot a DC\n" + line, window);
		assertEquals(2, text.DClist.size());
		assertTrue(text.DClist.get(0).isDC);
		assertEquals("Mark 1", text.DClist.get(1).name);
		assertFalse(text.DClist.get(1).isDC);
		assertTrue(output.get(output.size() - 1).contains("not a DC"), output.toString());
		DCFactory dc = text.DClist.get(0);
		// DCHashMap is keyed by time + command + values, so the parsed line finds the server's
		// ids.
		assertEquals(server.DClist.get(0).ids, server.DCHashMap.get(dc.time + dc.command + dc.values));

		// With true, deleteDClist removes every listed DC and returns an empty set, and the server
		// then lists none.
		assertEquals(0, DCFactory.deleteDClist(init.token, server, true, window).DClist.size());
		assertEquals(0, DCFactory.getDCListFromServer(init.token, window).DClist.size());
	}

	@Test
	void commandAndMessageReachServer() throws Exception {
		DCFactory.setDCList(init, new String[] {"twa"}, new double[] {Math.toRadians(-60)}, new double[] {0}, 1, new long[] {0}, window);
		String boat = StandIn.get("/webclient/boat.xml?token=" + init.token);
		assertTrue(boat.contains("<last_cmd_type>twa</last_cmd_type>"), boat);
		DCFactory.sendMessage(init.token, "hello & bye", 7);
		assertTrue(StandIn.get("/webclient/message?token=" + init.token).contains("<type>7</type><text>hello &amp; bye</text>"));
	}
}
