/*
 * Polls, every half second on its own thread, a flag the window sets when the user asks to pick
 * mayday respondents, and then shows a multi-select dialog of the race's boats fetched from the
 * server. A confirmed pick is stored in init, shown in the window's field, written to the settings
 * file and logged; a cancel leaves all of these unchanged. chooseBoats is static and takes its
 * title and current list as arguments.
 */
package graphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.currentBoatInfo;

/* Lists the race's boats to pick as mayday respondents */
public class maydayBoatChooser implements Runnable {
	private Initialise init;
	private Gui window;

	public maydayBoatChooser(Initialise init, Gui window) {
		this.init = init;
		this.window = window;
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			if (window.selectMaydayBoatsPressed) {
				// Clearing the flag before the blocking dialog means one press gives one dialog; a
				// press made while the dialog is open is seen on the next pass.
				window.selectMaydayBoatsPressed = false;
				String pick = chooseBoats("Mayday respondents", init.maydayBoatList, init, window);
				if (pick != null) {
					init.maydayBoatList = pick;
					window.maydayBoatList.setText(pick);
					init.writeValues();
					window.addOutputLine("Mayday boats: " + pick);
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// The sleep clears the thread's interrupt status when it throws, so returning here
				// is what stops the loop.
				return;
			}
		}
	}

	/* a multi-select list of the race's boats, current ones selected; the picked names comma-separated, null on cancel */
	public static String chooseBoats(String title, String current, Initialise init, Gui window) {
		ArrayList<currentBoatInfo> boats = SOLConnection.getBoats(init.token);
		String[] names = new String[boats.size()];
		for (int i = 0; i < names.length; i++) names[i] = boats.get(i).boatName;
		JList<String> list = new JList<String>(names);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The current list is split on commas with no trimming, so names must match exactly; e.g.
		// "rival1,rival2" preselects those two rows.
		List<String> picked = Arrays.asList(current.split(","));
		for (int i = 0; i < names.length; i++) {
			if (picked.contains(names[i])) list.addSelectionInterval(i, i);
		}
		// Cancel or closing the dialog returns null, which run treats as no change; OK with
		// nothing selected returns an empty string.
		if (JOptionPane.showConfirmDialog(window, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
		return String.join(",", list.getSelectedValuesList());
	}
}
