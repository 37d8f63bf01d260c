package autoPilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import courseTime.AISBoatChooser;
import graphics.maydayBoatChooser;

/* Mayday: the boat choosers' picks reach init, HF hoists flags on the flag server */
public class MaydayTest {

	@Test
	void chooserPickReachesInit(@TempDir Path dir) throws Exception {
		StandIn.start();
		Initialise init = new Initialise();
		// Settings go to a temporary file, so writeValues touches no real settings file and
		// saved() can read what it wrote.
		init.propertiesFile = dir.resolve("AutoPilot.properties").toString();
		Gui window = new Gui("Mayday", new ArrayList<Race>(), false, init);
		init.username = "tester";
		init.password = "secret";
		init.race_id = "7";
		init.token = new SOLConnection().getSOLToken(init, window);
		Thread mayday = new Thread(new maydayBoatChooser(init, window));
		Thread ais = new Thread(new AISBoatChooser(init, window));
		mayday.start();
		ais.start();
		try {
			window.selectMaydayBoatsPressed = true;
			answer("Mayday respondents", List.of("rival1", "rival2"), JOptionPane.OK_OPTION);
			// Both waits are needed: the field is set before writeValues runs, so the file can lag
			// the field.
			waitFor(() -> init.maydayBoatList.equals("rival1,rival2"));
			waitFor(() -> saved(init).contains("maydayBoatList=rival1,rival2"));

			init.AISBoatList = "rival2";
			window.selectAISBoatsPressed = true;
			answer("AIS boats", List.of("rival1"), JOptionPane.CANCEL_OPTION);
			// A cancel changes nothing, so there is no event to wait for; the pause gives the
			// chooser thread time to act before the check.
			Thread.sleep(1000);
			assertEquals("rival2", init.AISBoatList);
		} finally {
			// maydayBoatChooser returns from its sleep on interrupt, ending its loop so the thread
			// does not outlive the test.
			mayday.interrupt();
			ais.interrupt();
		}
	}

	@Test
	void hoistsReachTheFlagServer() throws Exception {
		assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs -Djdk.net.hosts.file=stubs/hosts in surefire's argLine");
		assumeTrue(InetAddress.getByName("flagpole.example").isLoopbackAddress(), "flagpole.example not mapped to 127.0.0.1");
		// port80 returns null when port 80 is taken, so finally destroys only a process this test
		// started.
		Process server = StandIn.port80();
		try {
			Initialise init = new Initialise();
			init.race_id = "7";
			currentBoatInfo boat = new currentBoatInfo("tester");
			boat.id = "12";
			AutoPilot.hoistMaydayFlag(init, boat, new int[] {29, 27, 28});
			String flags = SOLConnection.httpGet("http://127.0.0.1/flagpole/list");
			for (int f : new int[] {29, 27, 28})
				assertTrue(flags.contains("<flag><boatid>12</boatid><raceid>7</raceid><hoist>" + f + "</hoist></flag>"), flags);

			// A hoist with a wrong nonce must be refused and must not appear in the list
			// afterwards.
			assertTrue(SOLConnection.httpGet("http://127.0.0.1/flagpole/?boatid=12&raceid=7&nonce=bad&hoist=5").contains("bad nonce"));
			assertFalse(SOLConnection.httpGet("http://127.0.0.1/flagpole/list").contains("<hoist>5</hoist>"));
		} finally {
			if (server != null) server.destroy();
		}
	}

	/* waits for the dialog titled title, selects names in its list and answers it with option */
	static void answer(String title, List<String> names, int option) throws Exception {
		JDialog dialog = dialog(title);
		JList<?> list = find(dialog, JList.class);
		JOptionPane pane = find(dialog, JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> {
			list.clearSelection();
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (names.contains(list.getModel().getElementAt(i))) list.addSelectionInterval(i, i);
			// Setting the pane's value closes the dialog and makes showConfirmDialog return
			// option; selection and value are set on the event thread.
			pane.setValue(option);
		});
	}

	/* the showing dialog titled title */
	public static JDialog dialog(String title) throws InterruptedException {
		JDialog dialog = null;
		// Up to 100 polls 100 ms apart, about 10 s, for a showing dialog with exactly this title;
		// the assertion fails the test if none appears.
		for (int i = 0; i < 100 && dialog == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) dialog = (JDialog) w;
			if (dialog == null) Thread.sleep(100);
		}
		assertNotNull(dialog, "no dialog " + title);
		return dialog;
	}

	/**
	 * Depth-first search of the component tree; the first component of the type, or null when
	 * there is none.
	 */
	public static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/* the settings file as written so far: the chooser writes it just after it sets the field */
	static String saved(Initialise init) {
		try {
			return Files.readString(Path.of(init.propertiesFile));
		} catch (java.io.IOException e) {
			// A file not yet written reads as empty, so waitFor keeps polling instead of failing.
			return "";
		}
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 50 tries 100 ms apart, about 5 s, then the condition is asserted once more so a
		// late success still passes.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}
}
