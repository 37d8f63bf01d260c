package courseTime;

import autoPilot.Gui;
import autoPilot.utils;
import autoPilot.waypoints;

import grib.GribFactory;

import java.util.ArrayList;

public class whichEnd {
	/**
	 * The last three course waypoints must be finish M, A and B, in that order, so the list needs
	 * at least three entries. wpfrom is renamed and retyped in place.
	 */
	public static ArrayList<waypoints> Finish(makeVMGWaypoints mvG, waypoints wpfrom,   Gui window) throws GribFactory.GribDateException, utils.InterpolationException{
		// calculates which finish gives earliest arrival
		int wpCnt=mvG.st.courseWPlist.size();
		waypoints finishM=mvG.st.courseWPlist.get(wpCnt-3);
		waypoints finishA=mvG.st.courseWPlist.get(wpCnt-2);
		waypoints finishB=mvG.st.courseWPlist.get(wpCnt-1);
		wpfrom.name="Boat";
		wpfrom.wpType=3; // boat waypoint type
		ArrayList<waypoints> finA=new ArrayList<waypoints>();
		// Only finA is seeded with the boat waypoint; finB and finM start empty.
		finA.add(wpfrom);
		 ArrayList<waypoints> finB=new ArrayList<waypoints>();
		 ArrayList<waypoints> finM=new ArrayList<waypoints>();
		 ArrayList<waypoints> finF=new ArrayList<waypoints>();
		finA=makeVMGWaypoints.genDirectWPList(mvG.init, mvG.gf, mvG.BP, wpfrom, finishA, finA, false, true, true, window);
		finB=makeVMGWaypoints.genDirectWPList(mvG.init, mvG.gf, mvG.BP, wpfrom, finishB, finB, false, true, true, window);
		finM=makeVMGWaypoints.genDirectWPList(mvG.init, mvG.gf, mvG.BP, wpfrom, finishM, finM, false, true, true, window);
		
		waypoints finalA=finA.get(finA.size()-1); // get the last waypoints - i.e. finish a
		waypoints finalB=finB.get(finB.size()-1);
		waypoints finalM=finM.get(finM.size()-1);
		// now to check which has min arrival
		
		String endName="Finish A";
		long minTime=finalA.arrivalTime;
		// Strict < means a tie keeps A, and a B/M tie keeps B.
		if(finalB.arrivalTime<minTime) {endName="Finish B"; minTime=finalB.arrivalTime;} // if a changed to b
		if(finalM.arrivalTime<minTime) {endName="Finish M"; minTime=finalM.arrivalTime;} // if a changed to m
		// change waypoints after the boat to type Finish for the route that will finish
		switch(endName) {
		case ("Finish A"):
		// Index 0 is skipped so that the first entry keeps its type.
		for (int i=1; i<finA.size();i++) {
			waypoints wp=finA.get(i);
			wp.wpType=2; // finish waypoint type
			finA.set(i,wp);
			}
		break;
		case ("Finish B"):
			// finB and finM hold no boat entry, so their first waypoint is marked too.
			for (int i=0; i<finB.size();i++) {
				waypoints wp=finB.get(i);
				wp.wpType=2; // finish waypoint type
				finB.set(i,wp);
				}
		
		break;
		case ("Finish M"):
			for (int i=0; i<finM.size();i++) {
				waypoints wp=finM.get(i);
				wp.wpType=2; // finish waypoint type
				finM.set(i,wp);
				}
			break;
	}
		String finalMName=finishM.name;
		// Truncates to 11 characters, then padRight fills the 12-wide column. A 15-character name
		// keeps its first 11.
		if(finalMName.length()>12) finalMName=finalMName.substring(0,11);
		
		window.addOutputLine("| Waypoint   |    DURATION   |   BEARING  |"); 
		window.addOutputLine("|============|===============|============|") ;
		window.addOutputLine("|  Finish A  |"+utils.millisectoDays(finalA.arrivalTime-wpfrom.arrivalTime)+          "|"+String.format("%12.4f",Math.toDegrees(finalA.bearing))+"|");
		window.addOutputLine("|"+utils.padRight(finalMName, 12)+"|"+utils.millisectoDays(finalM.arrivalTime-wpfrom.arrivalTime)+ "|"+String.format("%12.4f",Math.toDegrees(finalM.bearing))+"|");
		window.addOutputLine("|  Finish B  |"+utils.millisectoDays(finalB.arrivalTime-wpfrom.arrivalTime)+          "|"+String.format("%12.4f",Math.toDegrees(finalB.bearing))+"|");
		window.addOutputLine("|============|===============|============|");
		// All three routes are returned back to back in table order A, M, B. Only the chosen one
		// has its waypoints set to finish type.
		finF.addAll(finA);
		finF.addAll(finM);
		finF.addAll(finB);
		return finF;
	}
}
