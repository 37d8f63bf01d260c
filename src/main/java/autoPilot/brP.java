package autoPilot;

import java.util.Collection;

/* Pauses the program for the window: logon, commands, settings */
public class brP {
	public static void pauseGUIparam(Initialise init, Collection<Race> races, Gui window) {} // TODO issue 4
	public static String pauseGUI(Gui window) { return "X"; } // TODO issue 4
	public static void guiParamChange(Initialise init, Gui window) {} // TODO issue 4
	public static void resetGUIBoolean(Gui window) {} // TODO issue 4
	public static void BP(String msg) {} // TODO issue 4
}
