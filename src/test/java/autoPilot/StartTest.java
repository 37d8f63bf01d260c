package autoPilot;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Frame;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The AutoGrib start as a user runs it: logon from the settings file, then typed commands */
class StartTest {

	@Test
	void autoGribStartLogsOnAndTakesCommands(@TempDir Path dir) throws Exception {
		assumeTrue(InetAddress.getByName("flagpole.example").isLoopbackAddress(), "needs -Djdk.net.hosts.file=stubs/hosts");
		String url = AutoPilot.solURL;
		Process server = StandIn.port80();
		try {
			Path props = dir.resolve("AutoPilot.properties");
			// No chooser, no performance loss, and a waypoint file that does not exist yet; it is
			// written later for the WP step.
			Files.writeString(props, "username=tester\npassword=secret\nrace_id=7\nchooseFile=false\nusePerformanceLoss=false\nwayPointFile=" + dir.resolve("none.wpt") + "\n");
			Thread start = new Thread(() -> new AutoPilot(new String[] {props.toString()}, false));
			// Daemon, so a program left running does not keep the JVM alive.
			start.setDaemon(true);
			start.start();
			Gui window = null;
			// Polls about 10 s for a showing frame titled AutoGrib and takes the Gui component
			// inside it.
			for (int i = 0; i < 100 && window == null; i++, Thread.sleep(100))
				for (Frame f : Frame.getFrames())
					if (f.isShowing() && f.getTitle().startsWith("AutoGrib")) window = MaydayTest.find(f, Gui.class);
			assertNotNull(window, "no AutoGrib window");
			window.logon.doClick();
			shows(window, "Server syncronisation started and ready");
			// Logon writes the polar and course files into the polar folder of the working
			// directory.
			assertTrue(new File("polar/Test_Yacht_40_polar.csv").exists() && new File("polar/7_course_waypoints.gpx").exists());

			window.commands.offer("CC");
			shows(window, "CC command invalid. Missing paramater");
			window.commands.offer("BOGUS");
			shows(window, "BOGUS not recognised");
			window.commands.offer("WC");
			shows(window, "No waypoints loaded from waypoint file");
			window.commands.offer("CC,90");
			shows(window, "Command cc 90.000 sent");
			String boat = SOLConnection.httpGet("http://127.0.0.1/webclient/boat.xml?token=" + StandIn.token());
			// 90 degrees arrives as pi/2 radians.
			assertTrue(boat.contains("<last_cmd_type>cc</last_cmd_type><last_cmd_value>1.5707963267948966</last_cmd_value>"), boat);
			// typed slips and commands with nothing to act on leave the command loop running
			window.commands.offer("CC,abc");
			shows(window, "cc value abc is not a number");
			window.commands.offer("CP,a1");
			shows(window, "cc value a1 is not a number");
			window.commands.offer("TP,x");
			shows(window, "twa value x is not a number");
			// Nothing is checked for these two; the next expected line shows the loop went past
			// them.
			window.commands.offer("CG,41");
			window.commands.offer("NGS");
			// with performance loss off (settings) CP sends the course as one command
			window.commands.offer("CP,45");
			shows(window, "Command cc 45.000 sent");
			// VPC while WP steers (no VMG route to show)
			Files.writeString(dir.resolve("none.wpt"), "A,41.3,-8.8,C\n");
			window.commands.offer("WP");
			window.commands.offer("");
			window.commands.offer("VPC");
			window.commands.offer("PS");
			shows(window, "Waypoint processing stopped");
			// a restart stops max VMG steering too
			window.commands.offer("MU,P");
			window.commands.offer("NP2");
			shows(window, "MaxVMG processing stopped");
			window.commands.offer("X");
			shows(window, "End of autoPilot.AutoPilot");
		} finally {
			AutoPilot.solURL = url;
			if (server != null) server.destroy();
		}
	}

	static void shows(Gui window, String text) throws InterruptedException {
		// Up to 300 polls 100 ms apart, about 30 s, then a final assertion that prints the display
		// text on failure.
		for (int i = 0; i < 300 && !window.display.getText().contains(text); i++) Thread.sleep(100);
		assertTrue(window.display.getText().contains(text), window.display.getText());
	}
}
