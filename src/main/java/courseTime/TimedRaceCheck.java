package courseTime;

import autoPilot.BoatPolar;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;

import grib.GribFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;

/**
 * Routes the course repeatedly, moving the start on by TRIncrement minutes each run, and reports
 * the run with the shortest elapsed time.
 */
public class TimedRaceCheck {

	Initialise init;
	serverTime st;
	GribFactory gf;
	Document raceInfo;
	BoatPolar BP;
	Gui window;
	ArrayList<waypoints> wplistIn;
	makeVMGWaypoints MVg;
	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat dfwp = new SimpleDateFormat("MM/dd HH:mm:ss");
	SimpleDateFormat dfs = new SimpleDateFormat("HH:mm:ss");
	public ArrayList<waypoints>  wpListIn; 
	public ArrayList<waypoints> APWaypointList;
 


	// constructor
	public TimedRaceCheck(Initialise init2, GribFactory gf2, BoatPolar bP, serverTime st2,
			ArrayList<waypoints> wpListIn2, Gui window2) {
		init=init2;
		BP=bP;
		window=window2;
		gf=gf2;
		wpListIn=wpListIn2;
		st=st2;
		raceInfo=st.raceInfo;
	}
	
	
	public Results runTimedRace(boolean useVMG) {


		// Holds the init settings that are overridden for the runs, so they can be restored and
		// written back at the end.
		Initialise savedInit=new Initialise();  
		// Now we set up the tries
 		 init.startTime=window.startTime1.getText();
		savedInit.startTime=init.startTime;
 		 savedInit.DCstartPos=init.DCstartPos;
		 savedInit.useGuiData=init.useGuiData; 
		window.startTime.setText(init.startTime);
		init.TRIncrement=Integer.parseInt(window.TRIncrement.getText());
		init.numTRIncrements=Integer.parseInt(window.numTRIncrements.getText());
		init.useGuiData=true; //ensures we always use the start time in GUI
 		savedInit.useRaceStart=init.useRaceStart; 
 		init.useRaceStart=false;
		// set up init.startPos to be Start waypoint
		waypoints startWP=st.courseWPlist.get(0);
		// The start position is taken from the first course waypoint as "lat,lon" with 6 decimals.
		init.DCstartPos=String.format(Locale.ROOT, "%.6f,", startWP.lat) + String.format(Locale.ROOT, "%.6f", startWP.lon);
		Results r=new Results();  r.hasResult=true;// just in case we jump out without creating a results


		Date currentDate = Calendar.getInstance().getTime();
		// fixate the start date here We'd better use the GUI start time now and not the init time
		Date now=new Date();
		try {
			now=df.parse(init.startTime);
		} catch (ParseException e) {

			JOptionPane.showMessageDialog(window, "Could not parse start date "+init.startTime,"Timed Race Error",JOptionPane.ERROR_MESSAGE);
			window.addTRLine("Could not parse start date "+init.startTime, true);
			r.hasResult=false;
			return r;
		}
		long startTime = now.getTime();
		long currentTime=currentDate.getTime();
		if(startTime<currentTime) {
			String message="Start time "+init.startTime+" has passed. Use "+df.format(currentDate)+" instead?";
			int i=JOptionPane.showConfirmDialog(window, message, "Timed Race", JOptionPane.YES_NO_OPTION);
			// Anything but YES (NO or a closed dialog) abandons the run with hasResult false.
			// Otherwise the start, including the value restored later, moves to the current time.
			if(i!=JOptionPane.YES_OPTION) {
				r.hasResult=false;  
				return r;
			}
			savedInit.startTime=df.format(currentDate);
			now.setTime(currentTime);
			startTime=currentTime;
		}
		// create output results
		MVg=new makeVMGWaypoints(init, wpListIn, gf, BP, st, window);
		ArrayList<Results> resList=new ArrayList<Results>();
		int minIndex=0;		long minValue=0;
		window.TRrowCount=0;  //restart line count
		window.addTRLine("| RUN |     START DATE      |   END DATE     |    DURATION     |\n", false);
		window.addTRLine("|=====|=====================|================|=================|", true);
		
		int i=0;
		try {
		for (i=0;i<init.numTRIncrements; i++) {
			r=new Results();
			r.wplist=MVg.makeRouteFromWaypoints(useVMG, true);
			r.hasResult=true;
			// The arrival time of the last waypoint is the finish time; an empty route (no weather
			// for that start) ends the runs.
			if(r.wplist.isEmpty()) break;
			waypoints last=r.wplist.get(r.wplist.size()-1);
			r.startDate=now.getTime();
			r.endDate=last.arrivalTime;
			r.ElapsedTime=r.endDate-r.startDate;
			if(i==0) {
				minIndex=0; // technically this is a bit silly but we leave it
				minValue=r.ElapsedTime;
			}
			else if (r.ElapsedTime<minValue){
				minIndex=i;
				minValue=r.ElapsedTime;
			}
			r.ElapsedTimeS=utils.millisectoDays(r.ElapsedTime);
			now.setTime(r.startDate); r.startDateS=df.format(now);
			now.setTime(r.endDate); r.endDateS=dfwp.format(now);
			resList.add(r);
			// move the start time on by the increment (in minutes)
			now.setTime(startTime + ((long)(i+1) * init.TRIncrement* 60 *1000));
			init.startTime=df.format(now);
			window.addTRLine("| "+String.format("%03d", i)+" | "+r.startDateS+" | "+r.endDateS+" | "+r.ElapsedTimeS+" |", true);
			}
		}
		catch (utils.InterpolationException e) {
			window.addTRLine("Run "+i+" interpolation error. Check waypoint file and start position applicable to this race", true);
		}
		if(resList.size()>0) {
		
			r=resList.get(minIndex);
		window.addTRLine("|                                                              |", true);
		window.addTRLine("|************************ MINIMUM RUN *************************|", true);
			 window.addTRLine("|     |                     |                |                 |", true);
		window.addTRLine("| "+String.format("%3d", minIndex)+" | "+r.startDateS+" | "+r.endDateS+" | "+r.ElapsedTimeS+" |", true);
			 window.addTRLine("|     |                     |                |                 |", true);
		window.addTRLine("|=====|=====================|================|=================|", true);
		}
		else { window.addTRLine("No routes created", true); r.hasResult=false; }
		// return original values to GUI
		
		if(r.hasResult) {
		     init.bestTRStartTime=df.format(r.startDate);
		     init.bestTRElapsedTime=r.ElapsedTimeS;
				window.bestTRStartTime.setText(init.bestTRStartTime);
				window.bestTRElapsedTime.setText(init.bestTRElapsedTime);
		}
		// Restore the overridden settings before persisting, so the runs leave no trace in the
		// saved values.
		init.startTime=savedInit.startTime;
		window.startTime.setText(init.startTime);
		window.startTime1.setText(init.startTime);
		init.useGuiData=savedInit.useGuiData;
		init.useRaceStart=savedInit.useRaceStart;
		init.DCstartPos=savedInit.DCstartPos;

		init.writeValues();
		 //r.wplist now contains optimal list
		return r;
		
	}
	
}
