package grib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.Race;
import autoPilot.StandIn;

/* NG: the NOAA grib file for the weather area lands in the folder */
class NOAAGribTest {

	@Test
	void ngWritesTheAreaFile(@TempDir Path dir) throws Exception {
		// NOAAURL and folder are static, so each test sets both before it builds NOAAGrib.
		NOAAGrib.NOAAURL = "http://127.0.0.1:" + StandIn.start();
		NOAAGrib.folder = dir.toString();
		Initialise init = new Initialise();
		new NOAAGrib(init, new Rectangle2D.Double(40, -10, 10, 10), true, new Gui("NG", new ArrayList<Race>(), false, init)).run();
		File[] files = dir.toFile().listFiles();
		assertEquals(1, files.length);
		byte[] data = Files.readAllBytes(files[0].toPath());
		String text = new String(data, StandardCharsets.US_ASCII);
		assertArrayEquals("GRIB".getBytes(), Arrays.copyOf(data, 4));
		assertTrue(text.endsWith("7777"));
		// The rectangle's x and y act as bottom latitude and left longitude. So x 40 plus width 10
		// gives toplat 50.0, and y -10 plus height 10 gives rightlon 0.0.
		assertTrue(text.contains("toplat=50.0 leftlon=-10.0 bottomlat=40.0 rightlon=0.0"), text);
	}

	@Test
	void noServerWritesNothing(@TempDir Path dir) {
		// Port 1 on the loopback address, where no server is expected to answer.
		NOAAGrib.NOAAURL = "http://127.0.0.1:1";
		NOAAGrib.folder = dir.toString();
		Initialise init = new Initialise();
		new NOAAGrib(init, new Rectangle2D.Double(40, -10, 10, 10), true, new Gui("NG", new ArrayList<Race>(), false, init)).run();
		assertEquals(0, dir.toFile().listFiles().length);
	}
}
