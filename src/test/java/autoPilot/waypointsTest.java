/*
 * Round-trips a three-waypoint route through the .wpt writer Dump and the GPX writer WriteWPGpx,
 * then back through Load. checkRoute checks both the positions and the flags that Load derives
 * from each control string. A window subclass collects output lines, so a clean load must print
 * nothing and a bad file must report each bad or repeated line. Load's two boolean arguments
 * decide which flags are set from the control.
 */
package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* waypoint files: what Dump and WriteWPGpx write, Load reads back with its control flags */
class waypointsTest {
	@TempDir
	Path dir;
	ArrayList<String> output = new ArrayList<String>();
	/**
	 * Collects output lines instead of showing them, so tests can assert on the messages.
	 */
	Gui window = new Gui("t", new ArrayList<Race>(), false, null) {
		private static final long serialVersionUID = 1L;
		@Override
		public void addOutputLine(String line) {
			output.add(line);
		}
	};

	private ArrayList<waypoints> route() {
		ArrayList<waypoints> list = new ArrayList<waypoints>();
		// Control strings: PVL, +C and TH2, each checked for its flags in checkRoute.
		String[][] marks = {{"Alpha", "10.5", "-20.25", "PVL"}, {"Bravo", "11.125", "-21.5", "+C"}, {"Charlie", "12", "-22", "TH2"}};
		for (String[] m : marks) {
			waypoints wp = new waypoints();
			wp.name = m[0];
			wp.lat = Double.parseDouble(m[1]);
			wp.lon = Double.parseDouble(m[2]);
			wp.control = m[3];
			list.add(wp);
		}
		return list;
	}

	private void checkRoute(ArrayList<waypoints> read) {
		assertEquals(3, read.size());
		waypoints a = read.get(0), b = read.get(1), c = read.get(2);
		assertEquals("Alpha", a.name);
		assertEquals(10.5, a.lat);
		assertEquals(-20.25, a.lon);
		assertEquals("PVL", a.control);
		// With Load's flags true, PVL gives twa sign −1 together with max VMG, performance loss
		// and cc steering; +C gives sign +1 with cc only.
		assertEquals(-1, a.twaSign);
		assertTrue(a.maxVMG && a.usePL && a.steerCC && !a.hopping);
		assertEquals(1, b.twaSign);
		assertTrue(b.steerCC && !b.maxVMG && !b.usePL);
		assertFalse(c.steerCC);
		// TH2 makes a hopping waypoint of hop type 2 without cc steering.
		assertTrue(c.hopping);
		assertEquals(2, c.hopType);
		// A clean load prints nothing.
		assertTrue(output.isEmpty(), output.toString());
	}

	@Test
	void dumpThenLoad() {
		String file = dir.resolve("route.wpt").toString();
		waypoints.Dump(new Initialise(), route(), file, false, false);
		checkRoute(waypoints.Load(file, new Initialise(), true, true, window));
	}

	@Test
	void gpxThenLoad() {
		String file = dir.resolve("route.gpx").toString();
		waypoints.WriteWPGpx("route", file, route(), window);
		checkRoute(waypoints.Load(file, new Initialise(), true, true, window));
	}

	@Test
	void malformedLineReportedNotFatal() throws Exception {
		Path file = dir.resolve("bad.wpt");
		Files.writeString(file, "A,1,2,V\nnot a waypoint\nB,3,x,S\nC,5,6,\nC again,5,6,P\n");
		ArrayList<waypoints> read = waypoints.Load(file.toString(), new Initialise(), false, true, window);
		// Only A and C are kept: the two bad lines and the repeat are dropped.
		assertEquals(2, read.size());
		assertEquals("C", read.get(1).name);
		assertFalse(read.get(0).maxVMG);	// useVMG false
		assertEquals(3, output.size());		// two malformed lines, one repeat
		assertTrue(output.get(0).contains("line 2"));
		assertTrue(output.get(1).contains("line 3"));
	}
}
