/*
 * Drives the Swing window as a user would: buttons and fields are set from a helper thread.
 * Meanwhile the test thread blocks in brP.pauseGUI or pauseGUIparam until the resulting command or
 * settings come back. Other tests write a properties file through Initialise and read it into a
 * new Initialise and Gui. Two more check that a chart frame opens and that a cancelled file
 * chooser returns null.
 */
package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import graphics.graphicCanvas;

/* The window: chart, commands, buttons, settings file, file dialog (needs a display: xvfb-run) */
class WindowTest {
	@TempDir
	Path dir;

	/**
	 * Two races, ids "7" and "8", so the tests can check which one a setting selects; no
	 * Initialise is passed.
	 */
	private static Gui gui() {
		return new Gui("test window", List.of(new Race("7", "Test Race"), new Race("8", "Other Race")), true, null);
	}

	/* runs r on the Swing thread after a short pause, as a user would */
	private static void later(Runnable r) {
		// A separate thread, because the test thread is about to block in pauseGUI waiting for the
		// user's action.
		new Thread(() -> {
			try {
				// The pause lets pauseGUI start waiting before the click arrives; an interrupt
				// only shortens it.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			SwingUtilities.invokeLater(r);
		}).start();
	}

	@Test
	void chartOpensTitledWindow() throws Exception {
		waypoints a = new waypoints(), b = new waypoints();
		// The two waypoints lie on either side of the 180° meridian.
		a.lat = 10; a.lon = 179.5; a.name = "A";
		b.lat = 11; b.lon = -179.5; b.name = "B";
		ArrayList<waypoints> l = new ArrayList<waypoints>(List.of(a, b));
		new Thread(new graphicCanvas(new Initialise(), l, null, null, null, "Chart test", null)).start();
		Frame found = null;
		// Polls for up to 5 s for a showing frame with the chart's title.
		for (int i = 0; i < 50 && found == null; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) if ("Chart test".equals(f.getTitle()) && f.isShowing()) found = f;
		}
		assertNotNull(found);
		found.dispose();
	}

	@Test
	void pauseGUIReturnsTypedCommandAndEmptyOK() {
		Gui g = gui();
		later(() -> { g.commandField.setText("CC,90"); g.OK.doClick(); });
		// OK hands back the typed text; the second round, with the field left as set, expects an
		// empty string.
		assertEquals("CC,90", brP.pauseGUI(g));
		later(() -> g.OK.doClick());
		assertEquals("", brP.pauseGUI(g));
		g.frame.dispose();
	}

	@Test
	void buttonsHandTheirCommands() {
		Gui g = gui();
		later(() -> g.DCRefresh.doClick());
		// Each button yields its own command string: DR, DL and VTR,2.
		assertEquals("DR", brP.pauseGUI(g));
		later(() -> g.DCbutton.doClick());
		assertEquals("DL", brP.pauseGUI(g));
		// The DC button also sets a flag that stays until resetGUIBoolean clears it.
		assertTrue(g.DCbuttonPressed);
		brP.resetGUIBoolean(g);
		assertFalse(g.DCbuttonPressed);
		later(() -> g.checkTimedRaceVMC.doClick());
		assertEquals("VTR,2", brP.pauseGUI(g));
		g.frame.dispose();
	}

	@Test
	void settingsWrittenAndReadBack() {
		String[] args = {dir.resolve("test.properties").toString()};
		Initialise init = new Initialise(args, null, true, true);
		// 600 is what a fresh properties file gives.
		assertEquals(600, init.checkDCTime);
		init.username = "tester";
		init.token = "abc";
		init.race_id = "8";
		init.checkDCTime = 300;
		init.useNOAAServer = true;
		init.writeValues();

		Gui g = gui();
		Initialise back = new Initialise(args, g, true, true);
		assertEquals("tester", back.username);
		assertEquals(300, back.checkDCTime);
		assertTrue(back.useNOAAServer);
		// The token was set before writeValues but comes back empty.
		assertEquals("", back.token);
		assertEquals("tester", g.username.getText());
		assertTrue(g.useNOAAServer.isSelected());
		// The stored race_id "8" selects the second race in the list.
		assertEquals("Other Race", g.raceList.getSelectedItem().toString());
		g.frame.dispose();
	}

	@Test
	void logonTakesTheWindowIntoSettings() throws Exception {
		String[] args = {dir.resolve("logon.properties").toString()};
		Gui g = gui();
		Initialise init = new Initialise(args, g, true, false);
		// The fields are typed and the first race chosen before logon is clicked; pauseGUIparam
		// blocks until then.
		later(() -> { g.username.setText("rival1"); g.checkDCTime.setText("120"); g.raceList.setSelectedIndex(0); g.logon.doClick(); });
		brP.pauseGUIparam(init, null, g);
		assertEquals("rival1", init.username);
		assertEquals(120, init.checkDCTime);
		assertEquals("7", init.race_id);
		assertEquals("Test Race", init.race_name);
		// Logon also writes the settings to the properties file.
		assertTrue(Files.readString(Path.of(args[0])).contains("username=rival1"));
		g.frame.dispose();
	}

	@Test
	void fileChooserCancelledGivesNull() throws Exception {
		// Watches for up to 5 s for the modal chooser dialog, since chooseFile blocks the test
		// thread until the dialog closes.
		new Thread(() -> {
			for (int i = 0; i < 50; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && "Pick one".equals(((Dialog) w).getTitle())) {
						JFileChooser fc = MaydayTest.find((Container) w, JFileChooser.class);
						// Cancelled on the Swing thread, as Swing components must be.
						SwingUtilities.invokeLater(fc::cancelSelection);
						return;
					}
				}
			}
		}).start();
		assertNull(MyFileChooser.chooseFile("Pick one", "Waypoint Files", new String[]{"wpt"}, new File(".").getAbsolutePath()));
	}
}
