package graphics;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.currentBoatInfo;
import autoPilot.waypoints;

import java.util.ArrayList;

import org.w3c.dom.Document;

/* A chart window of waypoints, course marks, the boat and the land */
public class graphicCanvas implements Runnable {
	public graphicCanvas(Initialise init, ArrayList<waypoints> wplist, ArrayList<waypoints> plotWPList, Document raceInfo, currentBoatInfo boat, String title, Gui window) {} // TODO issue 4

	public void run() {} // TODO issue 4
}
