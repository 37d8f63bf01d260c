package autoPilot;

import java.util.Collection;

import javax.swing.JOptionPane;

/* Pauses the program for the window: logon, commands, settings */
public class brP {
	/* waits for Logon, then takes the logon fields, race and settings into init and writes them */
	public static void pauseGUIparam(Initialise init, Collection<Race> races, Gui window) {
		window.tabs.setSelectedIndex(0);
		while (!window.logonPressed) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
		window.logonPressed = false;
		guiParamChange(init, window);
	}

	/* waits for the next command: typed + OK ("" for an empty field) or a button's */
	public static String pauseGUI(Gui window) {
		if (window.tabs.getSelectedIndex() == 0 && window.tabs.isEnabledAt(1)) window.tabs.setSelectedIndex(1);
		window.commandField.requestFocusInWindow();
		try {
			return window.commands.take();
		} catch (InterruptedException e) {
			return "X";
		}
	}

	/* copies the settings changed in the window into init, writes them and shows them again */
	public static void guiParamChange(Initialise init, Gui window) {
		init.readWindow(window);
		init.writeValues();
		init.toWindow(window);
	}

	/* clears the per-command flags (a Set DCs click still waiting keeps its flag) */
	public static void resetGUIBoolean(Gui window) {
		if (!window.commands.contains("DL")) window.DCbuttonPressed = false;
	}

	/* shows msg and waits for OK */
	public static void BP(String msg) {
		JOptionPane.showMessageDialog(null, msg, "AutoPilot", JOptionPane.INFORMATION_MESSAGE);
	}
}
