/*
 * Builds a timed list of sailing waypoints from the user's target waypoints by simulating the boat
 * step by step on weather from GribFactory and speeds from BoatPolar. makeRouteFromWaypoints first
 * fixes a start point, taken from the server DC list converted to waypoints, from the race start,
 * from GUI coordinates, or from the server boat. It then routes each unpassed target with
 * makeVMGpoints (tacking or gybing at max VMG with a lay point), genWPListHopping (two legs set by
 * polar peaks, kept only if quicker than direct) or genDirectWPList, and puts a setPerformanceLoss
 * turn between legs. Afterwards it thins out points that are too close in time, fills
 * APWaypointList and the shared APDCSet with DC entries built by setDCValue, and can append later
 * server DC entries. makeVMGpoints reports a failed convergence through the VMGError field, which
 * the caller reads to retry that target as a direct leg.
 */
package courseTime;

import autoPilot.BoatPolar;
import autoPilot.DCFactory;
import autoPilot.DCSet;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.PLCommands;
import autoPilot.PolarPeaks;
import autoPilot.brP;
import autoPilot.convertDC2WP;
import autoPilot.currentBoatInfo;
import autoPilot.distance;
import autoPilot.performanceLoss;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;

import geometry.Geometry;

import grib.GribFactory;
import grib.GribValues;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

/**
 * Holds the collaborators used by every routing method plus the AP outputs APWaypointList and
 * APDCSet, which makeRouteFromWaypoints fills.
 */
public class makeVMGWaypoints {
	Initialise 				init;
	serverTime				st;
	GribFactory 			gf;
	Document				raceInfo;
	public BoatPolar 		BP;
	Gui						window;
	
	/**
	 * Created only when the static writeData flag is true, and passed on to getWPCoords and
	 * setPerformanceLoss.
	 */
	BufferedWriter      	bw;
	
	currentBoatInfo		boat;

	int 					wpid;
	
	/**
	 * When true, the constructor and genDirectWPList each open "wpcheck.csv" for writing.
	 */
	static boolean			writeData = false;
	/**
	 * Static, so one value is shared by all instances and by the static genDirectWPList;
	 * makeRouteFromWaypoints overwrites it with each target's steerCC, so the most recently
	 * processed target decides the steering mode.
	 */
	static boolean			steerCC = true;
	
	/**
	 * df parses init.startTime and formats DC entry times; dfs gives the time part of waypoint
	 * names.
	 */
	SimpleDateFormat		df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat		dfwp = new SimpleDateFormat("MM/dd HH:mm:ss");
	SimpleDateFormat		dfs = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Input targets. makeRouteFromWaypoints writes each reached target's arrival time and, after a
	 * VMG leg, its TWA back into this list.
	 */
	public ArrayList<waypoints>				wpListIn;
	/**
	 * Rebuilt at the end of every makeRouteFromWaypoints call and holds only points marked for the
	 * autopilot.
	 */
	public ArrayList<waypoints>				APWaypointList;
	/**
	 * Created once in the constructor and only appended to afterwards, so DC entries from
	 * successive makeRouteFromWaypoints calls accumulate here.
	 */
	public  DCSet							APDCSet;
	
	/**
	 * Maps a target name to its index in wpListIn and is rebuilt per call; with duplicate names
	 * the later index wins.
	 */
	public HashMap<String, Integer> 		wpMap;
    	
	/**
	 * Set by makeVMGpoints when the offset leg cannot be fitted. makeRouteFromWaypoints reads it
	 * after the call and clears it before it tries again.
	 */
	private boolean VMGError;
    private boolean    wpFromAdded = false;
    /**
     * Copied from the window once at construction and read only by checkDateLine; the other
     * methods read window.dateLine directly.
     */
    private boolean	dateLine;
    
    makeVMGWaypoints MVp;
	
	/**
	 * Source of the turn commands used by setPerformanceLoss.
	 */
	performanceLoss	performanceLoss;
	
	/**
	 * Stores the shared collaborators and creates the DC set and the performance loss helper.
	 * Nothing is routed until makeRouteFromWaypoints is called.
	 */
	public makeVMGWaypoints (	Initialise init,
			    			    ArrayList<waypoints> wpListIn,
			    			    GribFactory gf,
			    			    BoatPolar bP,
			    			    serverTime	st,
			    			    Gui window) {
		
		this.init = init;
		this.BP = bP;
		this.window = window;
		this.gf = gf;
		this.st = st;
		// Taken once here, so checkDateLine does not see a later change to the window setting.
		this.dateLine = window.dateLine;
		this.wpListIn = wpListIn;
		  
		if (writeData) {
			FileWriter fw = null;
			try {
				fw = new FileWriter("wpcheck.csv"); 
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.bw = new BufferedWriter(fw);
		}
	    
    	// The only place APDCSet is created, which is why entries persist across route builds.
    	this.APDCSet = new DCSet();
    	
    	this.performanceLoss = new performanceLoss (this.init, this.st, this.gf, this.BP, this.window);
		
	}
	
	/**
	 * Returns the full route list. When addDC is false the start comes from the server boat with
	 * no DC handling. Early error returns hand back the list built so far, which can be empty.
	 * Side effects are that init.useGuiData and init.useRaceStart may be switched off, and
	 * wpListIn entries are updated.
	 */
	public ArrayList<waypoints> makeRouteFromWaypoints (boolean 					useVMG,
														boolean						addDC
														) throws utils.InterpolationException {

		// Both start at the wall clock time; now is later replaced by the parsed start time or the
		// time of a DC waypoint.
		Date				current = Calendar.getInstance().getTime();
		Date				now = Calendar.getInstance().getTime();
		DCSet				FullDCSet = new DCSet();
		
		wpMap = new HashMap <String, Integer>();
		
		DCSet				DCSet1 = new DCSet();
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		waypoints 			wpfrom = new waypoints ();
		// Used only to aim the initial heading; the loop below reassigns wpto from wpListIn.
		waypoints 			wpto = waypoints.getCurrentWaypoint (wpListIn, false, window);
		GribValues			gv = new GribValues();
		currentBoatInfo 	boat = st.boat.clone(st.boat);
		// Marks where the new route begins inside wplist, so thinning and AP list filling skip the
		// earlier DC-derived points.
		int					wpStartIndex = 0;
		
		if (addDC) {
			// get start time
			try {
				// A start time that cannot be parsed or that lies in the past falls back to the
				// current time.
				now = df.parse(init.startTime);
				if (now.getTime() < current.getTime()) {
					window.addOutputLine("Start time "+init.startTime+" is earlier than now. Using "+df.format(current));
					now = Calendar.getInstance().getTime();
				}
			} catch (ParseException e) {
				now = Calendar.getInstance().getTime();
			}
			//
			// Read DC positions from server
			//
			FullDCSet = DCFactory.getDCListFromServer(init.token, window);
			//
			// get last DC entry in list
			//
			if (!init.useGuiData) {
				// Counterpart of the true call near the end of the method, which takes entries
				// after a given time.
				DCSet1 = DCFactory.subsetDCList(FullDCSet, now.getTime(), false, window);
				DCFactory	dc2 = new DCFactory (0D, "", 0D, "", "", 0D, "", 0D, "", 0D, 0D, true);
				if (DCSet1.DClist.size()  > 0) {
					//
					// copy all DC list to AP
					// 
					for (int i = 0; i < DCSet1.DClist.size(); i++) {
						// Server entries enter APDCSet before any route entry, so the AP DC list
						// stays in time order.
						APDCSet.DClist.add(DCSet1.DClist.get(i));
					}
					// The last command is copied and stamped with the start time. Simulating the
					// DC list then carries that command right up to the start instead of stopping
					// at its own time.
					DCFactory	dc = DCSet1.DClist.get(DCSet1.DClist.size()-1);
					dc2 = new DCFactory (0D, "", 0D, "", "", 0D, "", 0D, "", 0D, 0D, true);
					dc2 = DCFactory.DCclone(dc);
					dc2.timeStamp = now.getTime();
					// Skipped when the last DC entry already has the start time, so no duplicate
					// entry is added.
					if (dc.timeStamp != dc2.timeStamp) {
						//
						// add current DC item to end of list
						//
						DCSet1.DClist.add(dc2);
					}
				} else {
					// With no server DC entries the parsed start time is discarded.
					now = Calendar.getInstance().getTime();
				}
				//
				// Convert DC List to Waypoints at their arrival time
				//
				if (DCSet1.DClist.size() > 0) {
					wplist = convertDC2WP.convert(										    								
		    			    								init, 				// Initialise factory
		    			    								raceInfo, 			// Race info XML doc
		    			    								st, 				// Current server time
		    			    								gf, 				// Grib factory
		    			    								BP, 				// BoatPolar factory
		    			    								DCSet1, 			// List of DC positions from server
		    			    								true, 				// use this DC list, not the one in the window
		    			    								false, 				// whether to drop duplicate DC lines
		    			    								window);			// Reference to GUI
				}
			}
			
			//
			// check whether start waypoint needs to be calculated
			//
			
			if (wplist.size() > 0) {
				// add starting values from wplist
				wpfrom = wplist.get(wplist.size()-1);
				// A converted point that arrives after the start time is dropped, so the route
				// starts from the last point reached by then. This needs at least two points in
				// the list.
				if (wpfrom.arrivalTime > now.getTime()) {
					wplist.remove(wplist.size()-1);
					wpfrom = wplist.get(wplist.size()-1);
				}
				boat.lat = wpfrom.lat;
				boat.lon = wpfrom.lon;
				// With the date line flag a longitude of -170 becomes 190, keeping positions on
				// one continuous scale.
				if (gf.dateLine & boat.lon < 0) {
					boat.lon = 360D + boat.lon;
				}
				boat.twa = wpfrom.twa;
				wpfrom.writeWP = false;
				boat.eff = wpfrom.performanceLoss;
				// Changes the shared Initialise settings, so the GUI start position is also
				// ignored in later uses.
				init.useGuiData = false;
				now.setTime(wpfrom.arrivalTime);
				double 	bearing = Math.toRadians(distance.rhumBearing (boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
				//
				//	new calculation
				// 
				setMaxVMG (bearing, boat, wpto);				// sets the VMG flags of wpto
			}
		
			// No DC-derived start was found, so the start comes from the race start, from the GUI
			// position or from the server boat.
			if (wplist.size() == 0) {
				
				// Undoes any changes made to boat above by taking a fresh clone of the server
				// boat.
				boat =  boat.clone(st.boat);
				if (init.useRaceStart) {
					//
					// check whether race has started
					//
					if (st.raceStarted) {
						// Switches the option off in both the settings and the GUI and saves it,
						// then returns the empty list.
						window.addOutputLine("ERROR: Race already started. Cannot use race start time for WP Check");
						init.useRaceStart = false;
						window.useRaceStart.setSelected(false);
						init.writeValues();
						return wplist;
					}
					//
					// Start has not yet started. Use first waypoint and race start time
					//
				    wpfrom = st.courseWPlist.get(0);
				    boat.lat = wpfrom.lat;
				    boat.lon = wpfrom.lon;
				    wpfrom.writeWP = false;
				    if (gf.dateLine & boat.lon < 0) {
						boat.lon = 360D + boat.lon;
					}
				    // A TWA of zero is the signal for the block below to compute the initial
				    // heading and TWA.
				    boat.twa = 0D;
				    boat.eff = 1D;
				    // Stops the GUI position from overriding the race start position set just
				    // above.
				    init.useGuiData = false;
				    now.setTime(st.raceStart.getTime());
				    boat.serverTimeStamp = now.getTime();
				    wpfrom.arrivalTime = now.getTime();
				}
				
				if (init.useGuiData) {
					//
					// Process GUI DC Start position
					//
					String[] coords = init.DCstartPos.split(",");
	                if (coords.length < 2) {
	                    window.addOutputLine("CONV : Invalid coordinates "+init.DCstartPos+". Not processed");
	                    return wplist;
	                }
	                try {
		                boat.lat = Double.parseDouble(coords[0]);
		                boat.lon = Double.parseDouble(coords[1]);
		                if (window.dateLine & boat.lon < 0) {
	    					boat.lon = 360D + boat.lon;
	    				}
		                // Positions outside the race area abort the route.
		                if (!st.raceArea.contains(boat.lat, boat.lon)) {
		                	window.addOutputLine("Start position "+init.DCstartPos+" is outside the race area "+st.raceOrigin+" ; "+st.raceExtent+". Not processed");
		                    return wplist;
		                }
		                boat.twa = 0D;
		                boat.eff = 1D;
	                } catch (NumberFormatException e) {
	                	window.addOutputLine("CONV Catch: Invalid coordinates "+init.DCstartPos+". Not processed");
	                    return wplist;
	                }
				}
				//
				//	Calculate initial TWA for boat
				//
				if (boat.twa == 0D) {
					try {
						gv = gf.getGribValues(now, boat.lon, boat.lat);
					} catch (GribFactory.GribDateException e) {
						e.printStackTrace();
						window.addOutputLine("No weather data for the start time "+df.format(now)+". Not processed");
						return wplist;
					}
					boat = setBoatData (BP, gv, boat);
					double 	bearing = Math.toRadians(distance.rhumBearing (boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
					//
					//	new calculation
					// 
					boat.cog =  setMaxVMG (bearing, boat, wpto);				// sets the VMG flags of wpto and returns the bearing to steer
	                boat.eff = 1D;
	                boat = setBoatData (BP, gv, boat);
				}
			}	    			
		}
		
		// Whichever path set up the start, wpfrom now receives the final boat state and becomes
		// the first route point.
		wpfrom.passed = false;
		wpfrom.maxVMG = false;
		wpfrom.usePL = init.usePerformanceLoss;
		wpfrom.steerCC = init.steerCC;
		wpfrom.twa = boat.twa;
		wpfrom.previousTWA = boat.twa;
		wpfrom.bearing = boat.cog;
		wpfrom.arrivalTime = now.getTime();
		wpfrom.lat = boat.lat;
		wpfrom.lon = boat.lon;
		wpfrom.performanceLoss = boat.eff;
		// For example performanceLoss 0.95 and twa 0.7854 rad give a name ending "PL 95.000 TWA
		// 45.000".
		wpfrom.name = dfs.format(now)+" PL "+String.format ("%.3f", (wpfrom.performanceLoss * 100D))+String.format (" TWA %.3f", Math.toDegrees(wpfrom.twa));
		// setDCValue picks a "cc" command with the bearing or a "twa" command with the TWA,
		// depending on the waypoint's steerCC.
		wpfrom = setDCValue(wpfrom);
		//
		// FIll AP DC List with start
		//
		Date APTime = new Date();
		APTime.setTime(wpfrom.arrivalTime);
		// The start becomes the first AP DC entry produced by this route.
		DCFactory APDC = new DCFactory(0D, "", wpfrom.arrivalTime, df.format(APTime), wpfrom.DCCommand, wpfrom.DCValue, String.format("%.3f", wpfrom.DCValue), 0D, "", 0D, 0D, false);
		APDCSet.DClist.add(APDC);
		wpfrom.writeWP = true;
		//
		// At this point the start conditions are now established. Proceed to wpList from wpto to end
		//
		VMGError = false;
		// Stays true until the first leg is generated; while it is true no turn with performance
		// loss is inserted before a leg.
		boolean		firstTime = true;

		// Points to the start point, which is the last DC-derived point or index 0. With five
		// DC-derived points it is 4.
		wpStartIndex = Math.max(0, wplist.size()-1);
		// Without DC-derived points the start itself becomes the first element.
		if (wplist.isEmpty()) wplist.add(wpfrom);
		//
		// Now convert wplistIn waypoints to full settings
		//
		for (int i = 0; i < wpListIn.size(); i++) {
			// After a failed VMG attempt i was decremented, so wpto keeps the same target and its
			// maxVMG flag is cleared. That flag lives on the object held in wpListIn, so the
			// change persists.
			if (!VMGError) {
				wpto = wpListIn.get(i);
	            steerCC = wpto.steerCC;
	            wpMap.put(wpto.name, i);
			}
			else {
				VMGError = false;
				wpto.maxVMG = false;
			}
			// List sizes are saved before the leg so that a failed VMG attempt can be rolled back
			// to them.
			int	wpIndex = wplist.size();
			int	dcIndex = APDCSet.DClist.size();
			
			if (!wpto.passed) {
				window.addOutputLine("makeVMGWaypoint : Going to "+wpto.name);
				//
				// create list of WP between previous wp and next wp
				//
				if (wpto.maxVMG & useVMG) {
					VMGError = false;
					try {
						// May set VMGError instead of throwing; the check below handles that case.
						wplist = makeVMGpoints (wpfrom, wpto, wplist, firstTime);
					} catch (GribFactory.GribDateException e) {
						e.printStackTrace();
						return wplist;
					}
					if (VMGError) {
						//
						// VMG Failed to converge so remove all settings in wplist from wpIndex onwards and process as normal waypoint
						//
						int wpEndIndex = wplist.size();
						for (int j = wpIndex; j < wpEndIndex; j++) {
							wplist.remove(wplist.size()-1);
						}
						i--;
						// Also drops an AP DC entry the attempt added.
						if (APDCSet.DClist.size() > dcIndex) APDCSet.DClist.remove(APDCSet.DClist.size()-1);
					}
					else {
						firstTime = false;
						// The last VMG point becomes the start of the next leg and records which
						// target it served.
						wpfrom = wplist.get(wplist.size()-1);
						wpfrom.targetName = wpto.name;
						wpto.arrivalTime = wpfrom.arrivalTime;
						wpto.twa = wpfrom.twa;
						System.out.println(wpto.name+" WPTO TWA : "+String.format("%.3f", Math.toDegrees(wpto.twa)));
						wpListIn.set(i, wpto);
						wplist.set(wplist.size()-1, wpfrom);
					}
				}
				else {
					//
					//	generate new waypoints
					//
					if (!firstTime) {
						boat.cog = wpfrom.bearing;
						boat.lat = wpfrom.lat;
						boat.lon = wpfrom.lon;
						now.setTime(wpfrom.arrivalTime);
						try {
							gv = gf.getGribValues(now, boat.lon, boat.lat);
						} catch (GribFactory.GribDateException e) {
							e.printStackTrace();
							return wplist;
						}
						boat = setBoatData (BP, gv, boat);
						double 	newBearing = Math.toRadians(distance.rhumBearing (boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
						try {
							wplist = setPerformanceLoss (boat, newBearing, wplist, bw);
						} catch (GribFactory.GribDateException e) {
							e.printStackTrace();
							return wplist;
						}
						wpfrom = wplist.get(wplist.size()-1);
					}
					if (wpto.hopping) {
						//
						// test hopping algorithm
						//
						try {
							// Falls back to a direct route inside genWPListHopping when fewer than
							// two polar peaks exist or no leg intersection is found.
							wplist = genWPListHopping (wpfrom, wpto, wplist, false, false, useVMG);
						} catch (GribFactory.GribDateException e) {
							e.printStackTrace();
							return wplist;
						}
					} else {
						try {
							wplist = genDirectWPList (init, gf, BP, wpfrom, wpto, wplist, false, false, useVMG, window);
						} catch (GribFactory.GribDateException e) {
							e.printStackTrace();
							return wplist;
						}
					}
					wpfrom = wplist.get(wplist.size()-1);
					// The leg's last point is marked as the target point of type 3; the thinning
					// pass below relies on targetWP.
					wpfrom.wpType = 3;
					wpfrom.targetName = wpto.name;
					wpfrom.targetWP = true;
					wpfrom.passed = false;
					wplist.set(wplist.size()-1, wpfrom);
					wpto.arrivalTime = wpfrom.arrivalTime;
					wpListIn.set(i, wpto);
					// The efficiency reached at the target carries over to the next leg's turn.
					boat.eff = wpfrom.performanceLoss;
					firstTime = false;
				}
				
			}
			else {
				window.addOutputLine("makeVMGWaypoint : "+wpto.name+" has been passed");
			}
			
		}
        APWaypointList = new ArrayList<waypoints>();		
		int	cntr = 0;
		//
		// mark waypoints that follow too closely on a previous one (except after a target) as passed
		//
		double calcStep = init.checkDCUpdateTime*1000D - 2000D;
		boolean targetWP = false;
		long previousArrivalTime = 0;
		for (int i = wpStartIndex; i < wplist.size(); i++) {
			waypoints wpCheck = wplist.get(i);
			// A point that follows less than calcStep after its predecessor makes that predecessor
			// passed, unless the predecessor is a target. At wpStartIndex previousArrivalTime is
			// still 0, so the gap is huge and no earlier point is touched. For example, arrivals
			// 30 s apart with calcStep 58000 drop the first of the two.
			if (((wpCheck.arrivalTime - previousArrivalTime) < calcStep) & !(targetWP)) {
				waypoints prevWP = wplist.get(i-1);
				prevWP.passed = true;
				wplist.set(i-1, prevWP);
			}
			
			targetWP = wpCheck.targetWP;
			previousArrivalTime = wpCheck.arrivalTime;
		}
		
		ArrayList<waypoints> wplist2 = new ArrayList<waypoints>();
		// Also removes the intermediate direct points, because genDirectWPList marks every point
		// except its end point as passed. Only leg ends, turn points and max-VMG points survive.
		for (int i = 0; i < wplist.size(); i++) {
			waypoints wpCheck = wplist.get(i);
			if (!wpCheck.passed) {
				wplist2.add(wpCheck);
			}
		}
		wplist.clear();
		wplist.addAll(wplist2);
		wplist2.clear();
		
		
		// Every remaining point from wpStartIndex gets a DC entry. Only max-VMG points or points
		// with writeWP enter APWaypointList, where they are numbered from 0 by cntr.
		for (int i = wpStartIndex; i < wplist.size(); i++) {
			//
			// Populate APWaypointList
			//
			waypoints wpCheck = wplist.get(i);
			if ((wpCheck.useMaxVMG | wpCheck.writeWP) & !wpCheck.passed) {
				wpCheck.id = cntr;
				cntr++;
				APWaypointList.add(wpCheck);
				targetWP = wpCheck.targetWP;
			}
			//
			// add to DC List 
			//
			APTime = new Date();
			APTime.setTime(wpCheck.arrivalTime);
			APDC = new DCFactory(0D, "", wpCheck.arrivalTime, df.format(APTime), wpCheck.DCCommand, wpCheck.DCValue, String.format("%.3f", wpCheck.DCValue), 0D, "", 0D, 0D, false);
			APDCSet.DClist.add(APDC);
			
			previousArrivalTime = wpCheck.arrivalTime;
			
		}
		// Server DC entries timed after the route's last arrival are simulated from the route end
		// and appended, so the full plan continues past the AP route.
		if (addDC) {
			//
			// Now add any positions from the server DC list which are after AP
			// Reset boat position as necessary
			//
			wpfrom = wplist.get(wplist.size()-1);
			now.setTime(wpfrom.arrivalTime);
			DCSet1 = DCFactory.subsetDCList(FullDCSet, now.getTime(), true, window);
			if (DCSet1.DClist.size() > 0) {
				//
				// add this to the full DC List
				//
				for (int i = 0; i < DCSet1.DClist.size(); i++) {
					APDCSet.DClist.add(DCSet1.DClist.get(i));
				}
				//
				// setup boat with current settings
				//
		        boat.cog = wpfrom.bearing;
		        boat.lat = wpfrom.lat;
		        boat.lon = wpfrom.lon;
		        now.setTime(wpfrom.arrivalTime);
				boat.serverTimeStamp = wpfrom.arrivalTime;
				try {
					gv = gf.getGribValues(now, boat.lon, boat.lat);
				} catch (GribFactory.GribDateException e) {
					e.printStackTrace();
					return wplist;
				}
				boat = setBoatData (BP, gv, boat);
		        // Uses the steering mode of the last target processed in the loop above.
		        if (wpto.steerCC) {
		        	boat.last_cmd_type = "cc";
		        }
		        else {
		        	boat.last_cmd_type = "twa";
		        }
		        //
				// Turn off GUI start data and race start for convertDC2WP
				//
		        boolean	useGuiData = init.useGuiData;
		        boolean useRaceStart = init.useRaceStart;
		        init.useGuiData = false;
		        init.useRaceStart = false;
				ArrayList<waypoints> endwplist = convertDC2WP.convert(
						init, 				// Initialise factory
						raceInfo, 			// Race info XML doc
						st, 				// Current server time
						boat, 				// Boat info
						gf, 				// Grib factory
						BP, 				// BoatPolar factory
						DCSet1, 			// List of DC positions from server
						true, 				// use this DC list, not the one in the window
						false, 				// whether to drop duplicate DC lines
						window);			// Reference to GUI
				//
				// Restore settings
				//
				init.useGuiData = useGuiData;
				init.useRaceStart = useRaceStart;
				//
				// merge this list into wplist
				//
				for (int i = 0; i < endwplist.size(); i++) {
					wplist.add(endwplist.get(i));
				}
			}
		}
		// APWaypointList holds the same objects, so the ids given there from cntr are replaced
		// here by each point's position in wplist.
		wplist = setWaypointID (wplist);
		return wplist;
	}
	
	/**
	 * Routes wpfrom to wpto either directly or in two legs along the two polar peaks with the best
	 * velocity toward the course, and appends whichever route arrives sooner. Falls back to the
	 * direct route when fewer than two peaks exist or when no leg intersection can be found.
	 */
	private ArrayList<waypoints> genWPListHopping(waypoints wpfrom,
														 waypoints wpto,
														 ArrayList<waypoints> wplist,
														 boolean checktwa,
														 boolean writeWP,
														 boolean useVMG
														 ) throws GribFactory.GribDateException, utils.InterpolationException {
		GribValues gv = new GribValues();
		Date now = new Date();
		now.setTime(wpfrom.arrivalTime);
		gv = gf.getGribValues(now, wpfrom.lon, wpfrom.lat);
		window.addOutputLine("WEATHER : "+String.format (" TWD %.3f", Math.toDegrees(gv.twd))+String.format (" TWS %.3f", gv.tws));
		double courseBearing = Math.toRadians(distance.rhumBearing(wpfrom.lat, wpfrom.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
		// Peaks are evaluated for the rhumb bearing to the target at the wind found at the start
		// point and start time.
		ArrayList<PolarPeaks> pplist = BP.getPolarPeaks(courseBearing, gv.tws, gv.twd);
		PolarPeaks pp;
		int ppListSize;
		ppListSize = pplist.size();
		if (ppListSize < 2) {
			window.addOutputLine("No Polar Peaks found");
			return genDirectWPList (init, gf, BP, wpfrom, wpto, wplist, checktwa, writeWP, useVMG, window);
		}
		for (int i = 0; i < ppListSize; i++) {
			pp = pplist.get(i);
			window.addOutputLine("Peak : "+i+String.format (" TWA %.3f", Math.toDegrees(pp.twa))+
					String.format (" BRG %.3f", Math.toDegrees(pp.bearing))+
					String.format (" VMC %.3f", pp.vmc)+
					String.format (" SOG %.3f", pp.sog));
		}
		// Index 0 holds the best VMC and index 1 the second best. A later peak is taken only when
		// it beats the current best, which then moves to second; for VMC values 5, 4, 6 the best
		// is index 2 and the second is index 0.
		double maxVMC[] = new double[2];
		int maxVMCIndex[] = new int[2];
		
		PolarPeaks	pp1 = pplist.get(0);
    	PolarPeaks	pp2 = pplist.get(1);

    	if (pp1.vmc > pp2.vmc) {
    		maxVMCIndex[0] = 0;
    		maxVMCIndex[1] = 1;
    		maxVMC[0] = pp1.vmc;
    		maxVMC[1] = pp2.vmc;
    	} else {
    		maxVMCIndex[0] = 1;
    		maxVMCIndex[1] = 0;
    		maxVMC[0] = pp2.vmc;
    		maxVMC[1] = pp1.vmc;
    	}
		// check for any other peaks with greater vmc
		if (ppListSize > 2) {
		
			for (int i = 2; i < ppListSize; i++) {
				pp = pplist.get(i);
				if (pp.vmc > maxVMC[0]) {
					maxVMC[1] = maxVMC[0];
		    		maxVMC[0] = pp.vmc;
		    		maxVMCIndex[1] = maxVMCIndex[0];
		    		maxVMCIndex[0] = i;
				}
			}
		}
		// decide whether peak found is major or minor.
		// peak type 3 is the peak with the larger bearing difference, type 2 the other one
		pp1 = pplist.get(maxVMCIndex[0]);
		pp2 = pplist.get(maxVMCIndex[1]);
		if (pp1.bearingDiff > pp2.bearingDiff) {
    			pp1.peakType = 3;
    	    	pp2.peakType = 2;
    	} else {
			pp1.peakType = 2;
	    	pp2.peakType = 3;
    	}
		window.addOutputLine("Major Peak : 0"+String.format (" TWA %.3f", Math.toDegrees(pp1.twa))+
				String.format (" BRG %.3f", Math.toDegrees(pp1.bearing))+
				String.format (" REV BRG %.3f", Math.toDegrees(pp1.reverseBearing))+
				String.format (" VMC %.3f", pp1.vmc)+
				String.format (" SOG %.3f", pp1.sog));
		window.addOutputLine("Minor Peak : 0"+String.format (" TWA %.3f", Math.toDegrees(pp2.twa))+
				String.format (" BRG %.3f", Math.toDegrees(pp2.bearing))+
				String.format (" REV BRG %.3f", Math.toDegrees(pp2.reverseBearing))+
				String.format (" VMC %.3f", pp2.vmc)+
				String.format (" SOG %.3f", pp2.sog));
		
		ArrayList<waypoints> hoppingMajor = new ArrayList<waypoints>();
		ArrayList<waypoints> hoppingMinor = new ArrayList<waypoints>();
		ArrayList<waypoints> hopping = new ArrayList<waypoints>();
		ArrayList<waypoints> direct = new ArrayList<waypoints>();
		//
		// calculate direct route so it can be compared with hopping
		//
		direct = genDirectWPList (init, gf, BP, wpfrom, wpto, direct, checktwa, writeWP, useVMG, window);
		waypoints	wpEnd = direct.get(direct.size()-1);
		long directTime = (wpEnd.arrivalTime - wpfrom.arrivalTime);
		System.out.println("DIRECT TIME : "+directTime);
		
		PolarPeaks P1 = pp1;
    	PolarPeaks P2 = pp2;
    	
    	// hopType 1 tries both leg orders and keeps the faster one. When one order has no
    	// intersection its list is a direct route and the other order is used.
    	if (wpto.hopType == 1) {
		
    		boolean exceptionMajor = false, exceptionMinor = false;
    	
	    	try {
				hoppingMajor = getHoppingCourse (wpfrom, wpto, P1, P2, checktwa, writeWP, useVMG, " using Major peak");
			} catch (NoIntersectionException e) {
				hoppingMajor = genDirectWPList (init, gf, BP, wpfrom, wpto, new ArrayList<waypoints>(), checktwa, writeWP, useVMG, window);
				exceptionMajor = true;
			}
	    	try {
	        	hoppingMinor = getHoppingCourse (wpfrom, wpto, P2, P1, checktwa, writeWP, useVMG, " using Minor peak");
			} catch (NoIntersectionException e) {
				hoppingMinor = genDirectWPList (init, gf, BP, wpfrom, wpto, new ArrayList<waypoints>(), checktwa, writeWP, useVMG, window);
				exceptionMinor = true;
			}
	    	// Neither order intersects, and hoppingMajor then holds a direct route, which is
	    	// appended directly.
	    	if (exceptionMajor & exceptionMinor) { wplist.addAll(hoppingMajor); return wplist; }
	    	if (exceptionMajor) {
	    		hopping = hoppingMinor;
	    	} else {
	    		if (exceptionMinor) {
	    			hopping = hoppingMajor;
	    		} else {
	    			
		    		//test which is shortest time and use this one
		    		waypoints wpStart = hoppingMajor.get(0);
		    		wpEnd = hoppingMajor.get(hoppingMajor.size()-1);
		    		long	majorTime = (wpEnd.arrivalTime - wpStart.arrivalTime);
		    		wpStart = hoppingMinor.get(0);
		    		wpEnd = hoppingMinor.get(hoppingMinor.size()-1);
		    		long	minorTime = (wpEnd.arrivalTime - wpStart.arrivalTime);
		    		
		    		if (majorTime < minorTime) {
		    			System.out.println("Return Major hop first with elapsed time "+(majorTime/1000)+" compared to "+(minorTime/1000));
		    			hopping = hoppingMajor;
		    		} else {
		    			System.out.println("Return Minor hop first with elapsed time "+(minorTime/1000)+" compared to "+(majorTime/1000));
		    			hopping = hoppingMinor;
		    		}
	    		}
	    	}
    	} else {
    		String legType = " Wide peak";
    		// hopType 3 sails the type-3 peak first, and any other value sails the type-2 peak
    		// first.
    		if (wpto.hopType == 3) {
    			P1 = (pp1.peakType == 3) ? pp1: pp2;
    			P2 = (pp1.peakType == 3) ? pp2: pp1;
    		} else {
    			legType = "Tight peak";
    			P2 = (pp1.peakType == 3) ? pp1: pp2;
    			P1 = (pp1.peakType == 3) ? pp2: pp1;
    		}
    		try {
    			hopping = getHoppingCourse (wpfrom, wpto, P1, P2, checktwa, writeWP, useVMG, legType);
				}
    		catch (NoIntersectionException e) {
    			return genDirectWPList (init, gf, BP, wpfrom, wpto, wplist, checktwa, writeWP, useVMG, window);
    		}
    	}
		//
		// compare hopping elapsed time to direct elapsed time and use the shortest
		//
		wpEnd = hopping.get(hopping.size()-1);
		long hopTime =  (wpEnd.arrivalTime - wpfrom.arrivalTime);
		System.out.println("HOP TIME : "+hopTime);
		
		// On equal times the direct route is kept.
		if (hopTime < directTime) {
			wplist.addAll (hopping);
		} else {
			wplist.addAll (direct);
		}

    	return  wplist;
    }
    
    /**
     * Turns the hop into coordinates. A line from the start along pp1.bearing and a line from the
     * goal along pp2.reverseBearing, each as long as the direct distance, are intersected to find
     * the turn point. The course sails directly to that point, applies the turn with
     * setPerformanceLoss and then sails directly to wpto. Throws NoIntersectionException when the
     * two segments do not cross.
     */
    public ArrayList<waypoints> getHoppingCourse(waypoints wpfrom,
    												   waypoints wpto,
    												   PolarPeaks pp1,
    												   PolarPeaks pp2,
    												   boolean checktwa,
    												   boolean writeWP,
    												   boolean useVMG,
    												   String legType
    												   ) throws NoIntersectionException, GribFactory.GribDateException, utils.InterpolationException {
    	double directDistance = distance.distFromGeo(wpfrom.lat, wpfrom.lon, wpto.lat, wpto.lon, Ellipsoid.Sphere);
		ArrayList<waypoints> hopping = new ArrayList<waypoints>();

		// Bearings are held in radians, while geoFromDist is given degrees.
		GlobalCoordinates StartToP = distance.geoFromDist(wpfrom.lat, wpfrom.lon, Math.toDegrees(pp1.bearing), directDistance, Ellipsoid.Sphere);
		GlobalCoordinates GoalToP = distance.geoFromDist(wpto.lat, wpto.lon, Math.toDegrees(pp2.reverseBearing), directDistance, Ellipsoid.Sphere);
		double points[] = new double[2];
		// Latitude is passed as the first coordinate and longitude as the second, so points[0] is
		// a latitude and points[1] a longitude. Longitudes pass through checkDateLine so that both
		// segments use the same 0 to 360 scale when the date line flag is set.
		int result = Geometry.findLineSegmentIntersection(wpfrom.lat, checkDateLine(wpfrom.lon), StartToP.getLatitude(), checkDateLine(StartToP.getLongitude()), 
					                                      wpto.lat, checkDateLine(wpto.lon), GoalToP.getLatitude(), checkDateLine(GoalToP.getLongitude()), points);
		if (result < 0) {
		   	window.addOutputLine("No intersection of legs found with "+legType);
		   	throw new NoIntersectionException();
		}
		//
		// Generate first leg
		//
		waypoints	wpTemp = wpto.clone(wpto);
		wpTemp.lat = points[0];
		wpTemp.lon = points[1];
		hopping = genDirectWPList(init, gf, BP, wpfrom, wpTemp, hopping, checktwa, writeWP, useVMG, window);
		waypoints wpTemp2 = hopping.get(hopping.size()-1);
		currentBoatInfo boat = new currentBoatInfo(init.username);
		Date now;
		GribValues gv = new GribValues();
		//
		// generate second leg
		//
		boat.cog = wpTemp2.bearing;
		boat.lat = wpTemp2.lat;
		boat.lon = wpTemp2.lon;
		boat.serverTimeStamp = wpTemp2.arrivalTime;
		boat.eff = wpTemp2.performanceLoss;
		now = new Date();
		now.setTime(wpTemp2.arrivalTime);
		gv = gf.getGribValues(now, boat.lon, boat.lat);
		boat = setBoatData (BP, gv, boat);
		double newBearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
		// Adjusts the turn point and may append a point after the turn; the second leg then starts
		// from the last element.
		hopping = setPerformanceLoss (boat, newBearing, hopping, bw);
		
		waypoints wpTemp3 = hopping.get(hopping.size()-1);
		hopping = genDirectWPList(init, gf, BP, wpTemp3, wpto, hopping, checktwa, writeWP, useVMG, window);
		
		return hopping;
    }
    
	/**
	 * Sails from wpfrom to wpto at max-VMG angles. If the current TWA lies outside the band
	 * between the up and down max-VMG angles, the boat sails that angle until getMaxVMGDist shows
	 * the lay line is reached. Otherwise it steers directly until a step reports an impossible
	 * TWA, then takes the nearer max-VMG angle. After that a gybe mark is set and the opposite
	 * max-VMG leg is sailed until wpto lies abeam. If the miss distance is larger than
	 * init.offSetDistance, the leg is removed, the lay point is moved along the previous leg and
	 * the leg is tried again. VMGError is set and the list returned early when this cannot be
	 * fitted.
	 */
	public ArrayList<waypoints> makeVMGpoints (	waypoints 					wpfrom,
												waypoints 					wpto,
												ArrayList<waypoints> 		wplist,
												boolean						firstTime
			    								) throws GribFactory.GribDateException, utils.InterpolationException {
		
		boolean						useVMG = true;
		
		// Longitudes are shifted in place on the caller's waypoint objects, not on copies.
		if (window.dateLine & wpfrom.lon < 0) {
			wpfrom.lon = 360D + wpfrom.lon;
		}
		if (window.dateLine & wpto.lon < 0) {
			wpto.lon = 360D + wpto.lon;
		}
		
		double	offsetDistance = 100D;
		
		//
		// Set up Boat Info from WP
		//
		Date				now = Calendar.getInstance().getTime();
		currentBoatInfo	boat = new currentBoatInfo(init.username);
		boat.lat = wpfrom.lat;
		boat.lon = wpfrom.lon;
		boat.eff = wpfrom.performanceLoss;
		boat.serverTimeStamp = wpfrom.arrivalTime;
		now.setTime((long) boat.serverTimeStamp);
		GribValues		gv = new GribValues();

		gv = gf.getGribValues(now, boat.lon, boat.lat);
		double	bearing = Math.toRadians(distance.rhumBearing (boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
		boat.cog = bearing;
		boat = setBoatData (BP, gv, boat);
		
		// getMaxVMG returns degrees; direction 1 gives the upwind angle and 0 the downwind angle.
		double	twaUp = Math.toRadians(BP.getMaxVMG (boat.tws, 1));
		double	twaDown = Math.toRadians(BP.getMaxVMG (boat.tws, 0));
		
		double 	currentTwa;
		double	newTWA;
		
		boolean	finished = false;
		int 	wpindex = 0;
		int		direction = 1;
			
		double	timeStep = init.checkDCTime * 1000D;
		double	calcStep = init.checkDCUpdateTime * 1000D;
		boolean	twaCommand = true;
		waypoints	wp = new waypoints();
	    GlobalCoordinates p1, p2, p3, p4;				// used for calculating perpendicular to possible offset
		
		//
		// Get initial bearing to Wp
		//
		if (!Geometry.isBetween(twaUp, twaDown, Math.abs(boat.twa))) {
			//
			// Get initial TWA (only once)
			//
			
			currentTwa = Math.abs(boat.twa);
			//
			// Check which TWA is closest to current one
			//
			newTWA = twaUp;
			boolean up = true;
			wpto.up = up;
			direction = 1;
			// Takes the max-VMG angle nearer the current TWA; with TWA 60°, up 42° and down 150°,
			// 18 is less than 90, so the boat goes upwind.
			if (Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
				up = false;
				wpto.up = up;
				direction = 0;
				newTWA = twaDown;
			}
				
			double	finalTWA;
			double	newBearing;
			//
			// initial TWA is outside max VMG values
			//
			boat.cog = wpfrom.bearing;
			boat = setBoatData (BP, gv, boat);
			// The target's twaSign chooses which side of the wind the first leg is sailed on.
			finalTWA = wpto.twaSign * newTWA;
			newBearing = utils.twa2Bearing(boat.twd, finalTWA);
			if (!firstTime) {
				wplist = setPerformanceLoss (boat, newBearing, wplist, bw);
				wpfrom = wplist.get(wplist.size()-1);
			}
			boat.twa = finalTWA;
			boat.cog = newBearing;
			boat.lat = wpfrom.lat;
			boat.lon = wpfrom.lon;
			boat.eff = wpfrom.performanceLoss;

			bearing = Math.toRadians(distance.rhumBearing (boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
			double dist = distance.distFromGeo(boat.lat, boat.lon, wpto.lat, wpto.lon, Ellipsoid.Sphere);
			
			int	counter = 0;
			
			// Each step gets the distance left to the lay line along the current heading and
			// converts it to milliseconds at the current speed. When that is less than one step
			// plus a minute, the final step is shortened to exactly that time. For example 9000 m
			// at a speed giving 5 m/s needs 1,800,000 ms, more than a 600,000 ms step plus 60,000,
			// so another full step follows.
			while (!finished) {
				counter++;
				dist = distance.distFrom(boat.lat, boat.lon, wpto.lat, wpto.lon);
				double vmgDist = getMaxVMGDist (dist, bearing, boat, wpto);
				double timeLeft = ((vmgDist / (boat.sog * distance.getKTS_TO_MS())) * 1000D);
				if (timeLeft < (timeStep + 1000D * 60D)) {
					timeStep = timeLeft;
					//
					// set finish flag
					//
					finished = true;
				} else {
					timeStep = init.checkDCTime * 1000D;
				}
				// A non-positive time means the lay line is already behind the boat, so the leg
				// ends without adding a point.
				if (timeLeft > 0) {
					//
					// not yet at the lay line, continue at max VMG
					//
					twaCommand = true;
						wp = new waypoints();
						wp = convertDC2WP.getWPCoords (gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, boat.twa, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
						wp.writeWP = false;
						wp.wpType = 2;
						wp.useMaxVMG = true;
						wp.usePL = wpto.usePL;
						wp.steerCC = false;
						wp.passed = false;
						// Points whose previous TWA is negative get type 1 and all others type 2.
						if (wp.previousTWA < 0) {
							wp.wpType = 1;
						}
						boat.serverTimeStamp = wp.arrivalTime;
						now.setTime((long) boat.serverTimeStamp);
						gv = gf.getGribValues(now, boat.lon, boat.lat);
						boat = setBoatData (BP, gv, boat);
						// Keeps the tack while the angle follows the max-VMG value for the wind
						// speed at the new point.
						newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));
						currentTwa = utils.sign(boat.twa)*newTWA;
						boat.twa = currentTwa;
						wp.twa = boat.twa;
						wp.twaSign = utils.sign(wp.twa);
						
						wp = setDCValue (wp);
						
						wplist.add(wp);
						boat.lat = wp.lat;
						boat.lon = wp.lon;
						boat.eff = wp.performanceLoss;
						//
						// update Max VMG settings as windspeed may have changed
						//
						twaUp = Math.toRadians(BP.getMaxVMG (boat.tws, 1));
						twaDown = Math.toRadians(BP.getMaxVMG (boat.tws, 0));
						bearing = Math.toRadians(distance.rhumBearing (boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
					
				} else {
					finished = true;
				}
			}
				
		}
		else {
			//
			// Steer to given WP
			//
			if (!firstTime) {
				boat.cog = wpfrom.bearing;
				boat = setBoatData (BP, gv, boat);
				double 	newBearing = Math.toRadians(distance.rhumBearing (boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
				wplist = setPerformanceLoss (boat, newBearing, wplist, bw);
				wpfrom = wplist.get(wplist.size()-1);
			}
			//
			// generate course from wpfrom to wpto
			//
			
			wplist = genDirectWPList (init, gf, BP, wpfrom, wpto, wplist, true, false, useVMG, window);
			wpindex = wplist.size()-1;
			// Needs at least two points in the list; the last segment's bearing becomes the
			// heading for the TWA check.
			waypoints wp1 = wplist.get(wpindex-1);
			wp = wplist.get(wpindex);
			boat.serverTimeStamp = wp.arrivalTime;
			now.setTime((long) boat.serverTimeStamp);
			boat.lat = wp.lat;
			boat.lon = wp.lon;
			boat.eff = wp.performanceLoss;
			gv = gf.getGribValues(now, boat.lon, boat.lat);
			boat.cog = Math.toRadians(distance.rhumBearing (wp1.lat, wp1.lon, wp.lat, wp.lon, false, Ellipsoid.Sphere));
			boat = setBoatData (BP, gv, boat);
			twaUp = Math.toRadians(BP.getMaxVMG (boat.tws, 1));
			twaDown = Math.toRadians(BP.getMaxVMG (boat.tws, 0));

			wp.writeWP = false;
			currentTwa = Math.abs(boat.twa);
			wp.twa = boat.twa;
			wplist.set(wpindex, wp);
			// The direct leg reached the target, so no max-VMG legs are needed and VMGError stays
			// false.
			if (wp.endWaypoint) {
				finished = true;
				wp.passed = false;
				wplist.set(wpindex, wp);
				return wplist;
			}
			newTWA = twaUp;
			boolean up = true;
			wpto.up = up;
			direction = 1;
			if (Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
				up = false;
				wpto.up = up;
				direction = 0;
				newTWA = twaDown;
			}
			currentTwa = utils.sign(boat.twa) * newTWA;
			boat.twa = currentTwa;
			
		}
		//
		//  Now at required course leg 
		//
		int			wpOffsetIndex = wplist.size(); 
		int			offsetCounter;
		boolean 	onSegment;
		boolean		offsetMatch = false;
		boolean		firstTimeThrough;
		boolean		returnNow = false;

		double 		WPdist, prevDist = 0D;
		
		//
		// Create offset leg and test that the TWA can be maintained
		//
		timeStep = init.checkDCTime * 1000D;
		// Efficiency to restore on the lay point if it is moved back past earlier points.
		double 	layPointPerformanceLoss = boat.eff;
		long[] 	DCsleepTime = new long[2];
		DCsleepTime[0] = (long) (init.recoveryTime * 1000D);
		DCsleepTime[1] = 0;
		twaCommand = true;
		newTWA = Math.toRadians(BP.getMaxVMG (boat.tws, direction));
		currentTwa = -utils.sign(boat.twa)*newTWA;
		wpfrom = new waypoints();
		wpfrom = wplist.get(wplist.size()-1);
		boat.cog = wpfrom.bearing;
		boat = setBoatData (BP, gv, boat);
		//
		// get maxTWA corrected for windspeed
		//
		double	finalTWA = -wpto.twaSign * newTWA;
		double	newBearing = utils.twa2Bearing(boat.twd, finalTWA);

		//
		// create gybe mark
		//
		wpfrom.wpType = 2;
		wpfrom.useMaxVMG = true;
		wpfrom.steerCC = steerCC;
		wpfrom.gybeMark = true;
		wpfrom.gybeTWA = -wpfrom.previousTWA;
		if (wpfrom.previousTWA < 0) {
			wpfrom.wpType = 1;
		}
		wplist.set(wplist.size()-1, wpfrom);
		
		int	counter = 0;
		// Each pass tries one lay point, and a pass that misses by too much moves the lay point
		// before the next.
		while (!offsetMatch) {
			offsetCounter = 0;
			counter++;
			// The lay point is the element just before the offset leg; its arrival time and
			// position drive this attempt.
			wpfrom = wplist.get(wpOffsetIndex - 1);
			boat.lat = wpfrom.lat;
			boat.lon = wpfrom.lon;
			now.setTime(wpfrom.arrivalTime);
			gv = gf.getGribValues(now, boat.lon, boat.lat);
			boat.twa = wpfrom.previousTWA;
			boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
			boat = setBoatData (BP, gv, boat);
			
			// Applies the turn onto the offset bearing. Any point it appends lands at
			// wpOffsetIndex and is removed along with the leg when the pass is retried.
			wplist = setPerformanceLoss (boat, newBearing, wplist, bw);
			//
			// 	now sail the offset leg at maxVMG
			//
			boat.twa = finalTWA;
			boat.cog = newBearing;
			boat.eff = wpfrom.performanceLoss;

			finished = false;
			
				double	latold = boat.lat;
				double	lonold = boat.lon;
				p1 = new GlobalCoordinates(latold, lonold);
				p2 = new GlobalCoordinates(latold, lonold);
				p3 = new GlobalCoordinates(latold, lonold);
				p4 = new GlobalCoordinates(latold, lonold);
				firstTimeThrough = true;
				prevDist = 0D;
				offsetCounter = 0;
				twaCommand = true;
				// Steps along the offset leg. Each step projects wpto onto the step's segment p1
				// to p2; when the foot p4 falls inside the segment, the target is abeam during
				// this step.
				while (!finished) {
					//
					// create WP for maxVMG value in convertDC2WP
					//
					finished = false;
					newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));
					currentTwa = utils.sign(boat.twa) * newTWA;
					boat.twa = currentTwa;
					wp = convertDC2WP.getWPCoords (gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, boat.twa, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
					wp.wpType = 2;
					wp.useMaxVMG = true;
					wp.steerCC = false;
					wp.passed = false;
					wp.usePL = wpto.usePL;
					if (wp.previousTWA < 0) {
						wp.wpType = 1;
					}
					wp.twaSign = utils.sign(boat.twa);
					//
					// check that offset WP is perpendicular to target WP
					//
					p1 = new GlobalCoordinates(latold, lonold);
					latold = wp.lat;
					lonold = wp.lon;
					p2 = new GlobalCoordinates(wp.lat, wp.lon);
					p3 = new GlobalCoordinates(wpto.lat, wpto.lon);
					p4 = utils.getPerpPoint (p1, p2, p3);
					onSegment = utils.isOnSegment(p1, p2, p4);
					WPdist = distance.distFrom(wpto.lat, wpto.lon, wp.lat, wp.lon);
					if (firstTimeThrough) {
						prevDist = WPdist;
						firstTimeThrough = false;
					}
					if (onSegment) {
						//
						// Part of current leg so recalculate arrival time to give exact position of P4
						//
						double dist = distance.distFrom(p4.getLatitude(), p4.getLongitude(), wp.lat, wp.lon);
						// The step is cut back to p4 by taking off the time needed to sail from p4
						// to the step end at the current speed.
						wp.arrivalTime -= (long) ((dist / (boat.sog * distance.getKTS_TO_MS())) * 1000D);
						wp.lat = p4.getLatitude();
						wp.lon = p4.getLongitude();
						finished = true;
					}
					else {
						// Abandons VMG when the distance to the target grows once more than five
						// steps have been taken, that is from the seventh step on.
						if ((WPdist - prevDist > 0) & (offsetCounter > 5)) {
							window.addOutputLine("makeVMGWaypoints : Unable to drive maxVMG to "+wpto.name+". Trying direct.");
							VMGError = true;
							return wplist;
						}
					}
					offsetCounter += 1;
					// Distance from the target to the foot point; after the loop it is the miss
					// distance at the closest approach.
					offsetDistance = utils.perpDistance(p3, p4, Ellipsoid.Sphere);
					prevDist = WPdist;
					wp = setDCValue (wp);
					
					wplist.add(wp);				
					boat.lat = wp.lat;
					boat.lon = wp.lon;
					boat.serverTimeStamp = wp.arrivalTime;
					boat.eff = wp.performanceLoss;
				}
				// returnNow is never set in this method, so this check does not return.
				if (returnNow) return wplist;
				//
				// check that final offset is within the allowed offset distance
				//
				if (offsetDistance > init.offSetDistance) {
					// With this second increment, counter counts both passes and retries.
					counter++;
					if (returnNow) return wplist;
					//
					// remove the offset leg
					//
					int wplistSize = wplist.size();
					for (int j = wpOffsetIndex; j < wplistSize; j++) {
						wplist.remove(wpOffsetIndex);
					}
					// Two points before the leg are needed to get the previous leg's bearing.
					if (wplist.size() < 2) {
						window.addOutputLine("makeVMGWaypoints : Unable to drive maxVMG to "+wpto.name+". Trying direct.");
						VMGError = true;
						brP.BP("OK");
						return wplist;
					}
					double perpBearingReverse = Math.toRadians(distance.rhumBearing (p3.getLatitude(), p3.getLongitude(), p4.getLatitude(), p4.getLongitude(), false, Ellipsoid.Sphere));
					double perpBearingForward = Math.toRadians(distance.rhumBearing (p4.getLatitude(), p4.getLongitude(), p3.getLatitude(), p3.getLongitude(), false, Ellipsoid.Sphere));
					waypoints wp2 = wplist.get(wpOffsetIndex - 1);
					waypoints wp1 = wplist.get(wpOffsetIndex - 2);
					double wpBearingForward = Math.toRadians(distance.rhumBearing (wp1.lat, wp1.lon, wp2.lat, wp2.lon, false, Ellipsoid.Sphere));
					double wpBearingReverse = Math.toRadians(distance.rhumBearing (wp2.lat, wp2.lon, wp1.lat, wp1.lon, false, Ellipsoid.Sphere));
					//
					// decide whether the lay point moves forward or back along the previous leg
					//
					boolean forward = true;
					// If the previous leg's heading is closer to the direction from p4 toward the
					// target, the lay point moves forward along it, otherwise back. For example a
					// heading of 90° against a p4-to-target bearing of 60° gives 30 against 150,
					// so the point moves forward.
					if (Math.abs(utils.bearingDiffRadians(wpBearingForward, perpBearingForward)) > Math.abs(utils.bearingDiffRadians(wpBearingForward, perpBearingReverse))) {
						forward = false;
					}
					boolean wpFound = false;
					// Moving back by more than the last segment's length drops the lay point and
					// continues on the segment before. For example an offset of 1500 m over a 1000
					// m segment leaves 500 m to move on the preceding segment.
					if (!forward) {
						while (!wpFound) {
							double dist = distance.distFrom(wp1.lat, wp1.lon, wp2.lat, wp2.lon);
							if (dist < offsetDistance) {
								//
								// offset is longer than this leg so step back one waypoint
								//
								wplist.remove(wpOffsetIndex - 1);
								wpOffsetIndex--;
								wp2 = wplist.get(wpOffsetIndex - 1);
								layPointPerformanceLoss = wp2.performanceLoss;
								wp1 = wplist.get(wpOffsetIndex - 2);
								offsetDistance -= dist;
								wpBearingForward = Math.toRadians(distance.rhumBearing (wp1.lat, wp1.lon, wp2.lat, wp2.lon, false, Ellipsoid.Sphere));
								wpBearingReverse = Math.toRadians(distance.rhumBearing (wp2.lat, wp2.lon, wp1.lat, wp1.lon, false, Ellipsoid.Sphere));
							} else {
								wpFound = true;
							}
						}
					}
					//
					// move the lay point by the offset distance
					//
					boat.lat = wp2.lat;
					boat.lon = wp2.lon;
					wp2.performanceLoss = layPointPerformanceLoss;
					boat.eff = layPointPerformanceLoss;
					boat.serverTimeStamp = wp2.arrivalTime;
					now.setTime((long) boat.serverTimeStamp);
					gv = gf.getGribValues(now, boat.lon, boat.lat);
					boat.cog = wpBearingForward;
					boat = setBoatData (BP, gv, boat);
					double offsetBearing = wpBearingReverse;
					// The time shift is negative when moving back and positive when moving
					// forward, at the boat speed along the previous leg.
					double timeLeft = -offsetDistance / (boat.sog * distance.getKTS_TO_MS()) * 1000D;
					if (forward) {
						offsetBearing = wpBearingForward;
						timeLeft = -timeLeft;
					}
					GlobalCoordinates newPt = distance.geoFromDist(wp2.lat, wp2.lon, Math.toDegrees(offsetBearing), offsetDistance, Ellipsoid.Sphere);
					wp2.arrivalTime += (long) timeLeft;
					wp2.lat = newPt.getLatitude();
					wp2.lon = newPt.getLongitude();
					wp2 = setDCValue (wp2);
					wp2.gybeMark = true;
					wp2.gybeTWA = -wp2.previousTWA;
					// After the removals above, the last element is the lay point wp2.
					wplist.set(wplist.size()-1, wp2);
					latold = wp2.lat;
					lonold = wp2.lon;
					boat.lat = wp2.lat;
					boat.lon = wp2.lon;
					boat.eff = wp2.performanceLoss;
					boat.serverTimeStamp = wp2.arrivalTime;
					now.setTime((long) boat.serverTimeStamp);
					gv = gf.getGribValues(now, boat.lon, boat.lat);
					boat.cog = wpBearingForward;
					boat = setBoatData (BP, gv, boat);
					// The offset TWA and bearing are recomputed from the wind at the moved lay
					// point for the next pass.
					newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));
					finalTWA = -wpto.twaSign * newTWA;
					newBearing = utils.twa2Bearing(boat.twd, finalTWA);
				} else {
					offsetMatch = true;
				}
			}
		
		window.addOutputLine("makeVMGWaypoint : Converged after "+counter+" iterations");
		
		// 
		//  Put final WP on the target and set the TWA of the leg leading to it
		//
		waypoints	finalWP = wplist.get(wplist.size()-1);
		waypoints	prevWP = wplist.get(wplist.size()-2);
		Date gribTime = new Date(prevWP.arrivalTime);
		
		finalWP.lat = wpto.lat;
		finalWP.lon = wpto.lon;
		bearing = Math.toRadians(distance.rhumBearing (prevWP.lat, prevWP.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
		gv = gf.getGribValues(gribTime, prevWP.lon, prevWP.lat);
		
		prevWP.twa = utils.bearing2twa(gv.twd, bearing);
		finalWP.previousTWA = prevWP.twa;
		prevWP.name = dfs.format(gribTime)+" PL "+String.format ("%.3f", (prevWP.performanceLoss * 100D))+String.format (" TWA %.3f", Math.toDegrees(prevWP.twa));
		
		prevWP = setDCValue (prevWP);
		wplist.set(wplist.size()-2, prevWP);
		
		finalWP = setDCValue (finalWP);
		wplist.set(wplist.size()-1, finalWP);
		
		return wplist;
	}
	
	/**
	 * Steps from wpfrom toward wpto on the rhumb bearing with course commands, one checkDCTime
	 * step at a time. The last point is snapped onto wpto with writeWP set and passed cleared,
	 * while every earlier point is marked passed. With checktwa on, a step reporting twaNotOK
	 * switches to max-VMG sailing until the bearing to wpto is sailable again, or until wpto is
	 * abeam, which ends the leg at that abeam point. Static, so it uses the static steerCC and
	 * writeData.
	 */
	public static ArrayList<waypoints> genDirectWPList(	Initialise 					init,
														GribFactory gf, 
														BoatPolar BP, 
														waypoints wpfrom,
														waypoints wpto,
														ArrayList<waypoints> wplist,
														boolean checktwa,
														boolean writeWP,
														boolean useVMG,
														Gui window
														) throws GribFactory.GribDateException, utils.InterpolationException {
		
		double	timeLeft = 0D;
		double	timeStep = init.checkDCTime * 1000D;
		double	calcStep = init.checkDCUpdateTime * 1000D;
		
		boolean		twaCommand = false;
		
		currentBoatInfo	boat = new currentBoatInfo(init.username);
		
		FileWriter 			fw = null;
		BufferedWriter      bw = null;
		if (writeData) {
			try {
				fw = new FileWriter("wpcheck.csv"); 
			} catch (IOException e) {
				e.printStackTrace();
			}
			bw = new BufferedWriter(fw);
		}
   	
		boat.lat = wpfrom.lat;
		boat.lon = wpfrom.lon;
		boat.eff = wpfrom.performanceLoss;
		boat.serverTimeStamp = wpfrom.arrivalTime;
		GribValues		gv = new GribValues();
		Date	now = new Date();
		now.setTime((long) boat.serverTimeStamp);
		boat.cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
		gv = gf.getGribValues(now, boat.lon, boat.lat);
		boat = setBoatData (BP, gv, boat);
		
		double 	currentTwa;
		
		double	twaUp = 0D;
		double	twaDown = 0D;
		
		twaUp = Math.toRadians(BP.getMaxVMG (boat.tws, 1));
		twaDown = Math.toRadians(BP.getMaxVMG (boat.tws, 0));
		
		waypoints		wp = new waypoints();
	    
	    GlobalCoordinates p1, p2, p3, p4;				// used for calculating perpendicular to possible offset

		boolean	finished = false;
		boolean	endWaypoint = false;
		boolean	onSegment;
		boolean	twaOK = true;
		
		do {
			finished = false;
			endWaypoint = false;
			do {
				//
				// steer to WP
				//
				twaCommand = false;
					
				boat.cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
				
				double dist = distance.distFrom(boat.lat, boat.lon, wpto.lat, wpto.lon);
				// A speed of -1 stops generation and returns the points made so far.
				if (boat.sog == -1D) return wplist;
				//
				// Now need to check whether timeLeft is lest than checkDCtime
				// If not, calculate new position based on checkDCTime, otherwise calc based on timeLeft
				//
				double latold = boat.lat;
				double lonold = boat.lon;
	
				// Time to the target at current speed in milliseconds. Below one step plus a
				// minute the final step is shortened to it and the leg ends.
				timeLeft = ((dist / (boat.sog * distance.getKTS_TO_MS())) * 1000D);
				if (timeLeft < (timeStep + 1000D * 60D)) {
					timeStep = timeLeft;
					endWaypoint = true;
				} else {
					timeStep = init.checkDCTime * 1000D;
				}			
				wp = new waypoints();
				wp = convertDC2WP.getWPCoords (gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, boat.cog, twaCommand, window.dateLine, init.usePerformanceLoss,useVMG, bw);
				p1 = new GlobalCoordinates(latold, lonold);
				latold = wp.lat;
				lonold = wp.lon;
				p2 = new GlobalCoordinates(wp.lat, wp.lon);
				p3 = new GlobalCoordinates(wpto.lat, wpto.lon);
				p4 = utils.getPerpPoint (p1, p2, p3);
				onSegment = utils.isOnSegment(p1, p2, p4);
				// The target lies abeam within this step, so the leg ends here even if time
				// remained.
				if (onSegment) {
					endWaypoint = true;
				} 
				wp.writeWP = writeWP;
				wp.useMaxVMG = true;
				wp.steerCC = steerCC;
				wp.passed = true;
				wp.usePL = wpto.usePL;

				boat.eff = wp.performanceLoss;
				wp.wpType = 3;
				wp.twa = boat.twa;
				wp = setDCValue (wp);
				
				wp.endWaypoint = endWaypoint;
				// Only the position is snapped to the target; the arrival time stays that of the
				// computed step.
				if (endWaypoint) {
					wp.lon = wpto.lon;
					wp.lat = wpto.lat;
					wp.writeWP = true;
					wp.passed = false;
				}
				wplist.add(wp);
				boat.lat = wp.lat;
				boat.lon = wp.lon;
				boat.serverTimeStamp = wp.arrivalTime;
				now.setTime((long) boat.serverTimeStamp);
				gv = gf.getGribValues(now, boat.lon, boat.lat);
				boat = setBoatData (BP, gv, boat);
	
				twaUp = Math.toRadians(BP.getMaxVMG (boat.tws, 1));
				twaDown = Math.toRadians(BP.getMaxVMG (boat.tws, 0));
				
				// With checktwa off twaOK stays true, so the inner loop ends only at the target.
				if (checktwa) {
					if (!wp.twaNotOK) {
						twaOK = true;
					} else {
						twaOK = false;
					}
				}
				
			} while (twaOK & !endWaypoint);
			if (endWaypoint) return wplist;
			//
			// TWA not possible, sail at max VMG until back on a direct course to wpto
			//
			double	latold = boat.lat;
			double	lonold = boat.lon;
			currentTwa = Math.abs(boat.twa);
			p1 = new GlobalCoordinates(latold, lonold);
			p2 = new GlobalCoordinates(latold, lonold);
			p3 = new GlobalCoordinates(latold, lonold);
			p4 = new GlobalCoordinates(latold, lonold);
			
			boolean up = true;
			int	direction = 1;
			double 	newTWA;
			newTWA = twaUp;
			wpto.up = up;
			// Uses the nearer max-VMG angle, as in makeVMGpoints.
			if (Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
				up = false;
				wpto.up = up;
				direction = 0;
				newTWA = twaDown;
			}
			
			timeStep = init.checkDCTime * 1000D;
			calcStep = init.checkDCUpdateTime * 1000D;

			onSegment = false;
			twaCommand = true;
			do {	
				//
				// steer to get back to wpto
				//
				newTWA = Math.toRadians(BP.getMaxVMG (boat.tws, direction));
				currentTwa = utils.sign(boat.twa) * newTWA;
				boat.twa = currentTwa;
				wp = new waypoints();
				wp = convertDC2WP.getWPCoords (gf, BP, boat, boat.serverTimeStamp, timeStep, calcStep, boat.twa, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
				wp.wpType = 2;
				wp.useMaxVMG = true;
				wp.steerCC = steerCC;
				wp.passed = true;
				wp.usePL = wpto.usePL;
				if (wp.previousTWA < 0) {
					wp.wpType = 1;
				}
				wp.twaSign = utils.sign(boat.twa);
				//
				// check that offset WP is perpendicular to target WP
				//
				p1 = new GlobalCoordinates(latold, lonold);
				latold = wp.lat;
				lonold = wp.lon;
				p2 = new GlobalCoordinates(wp.lat, wp.lon);
				p3 = new GlobalCoordinates(wpto.lat, wpto.lon);
				p4 = utils.getPerpPoint (p1, p2, p3);
				onSegment = utils.isOnSegment(p1, p2, p4);
				// Reaching the foot point ends both loops, so the list then ends at p4 instead of
				// at wpto.
				if (onSegment) {
					//
					// Part of current leg so recalculate arrival time to give exact position of P4
					//
					double dist = distance.distFrom(p4.getLatitude(), p4.getLongitude(), wp.lat, wp.lon);
					wp.arrivalTime -= (long) ((dist / (boat.sog * distance.getKTS_TO_MS())) * 1000D);
					wp.lat = p4.getLatitude();
					wp.lon = p4.getLongitude();
					wp = setDCValue (wp);
					wplist.add(wp);
					finished = true;
				} else {
					//
					// steer direct again once the bearing to wpto lies within the max VMG angles
					//
					twaUp = Math.toRadians(BP.getMaxVMG (boat.tws, 1));
					twaDown = Math.toRadians(BP.getMaxVMG (boat.tws, 0));
					
					double cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere));
					double twa = utils.bearing2twa(boat.twd, cog);
					// Once the bearing to the target lies between the max-VMG angles, the inner
					// loop ends and the outer loop goes back to steering directly.
					if (Geometry.isBetween(twaUp, twaDown, Math.abs(twa))) {
						onSegment = true;
						boat.cog = cog;
						boat.twa = twa;
					}
					wp.bearing = boat.cog;
					wp = setDCValue (wp);
					
					wplist.add(wp);
	
					boat.lat = wp.lat;
					boat.lon = wp.lon;
					boat.serverTimeStamp = wp.arrivalTime;
					boat.eff = wp.performanceLoss;
				}
				
			} while (!onSegment);
			
		} while (!finished);
		if (writeData) {
			try {
				bw.flush();
				bw.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return wplist;
	}	
	
	/**
	 * Loads wind direction and speed from the weather, derives TWA from the boat's existing cog
	 * and interpolates speed from the polar at |TWA| in degrees. cog must therefore be set before
	 * the call. The same object is changed and returned.
	 */
	public static currentBoatInfo setBoatData (BoatPolar BP, GribValues gv, currentBoatInfo boat) throws utils.InterpolationException {
		
		boat.twd = gv.twd;
		boat.tws = gv.tws;
		boat.twa = utils.bearing2twa(boat.twd, boat.cog);
		boat.sog = utils.Interpolate (	BP.twa, 
				BP.tws_ms, 
				BP.sPD, 
				Math.toDegrees(Math.abs(boat.twa)), 
				gv.tws);
		
		return boat;
	}
	
    /**
     * Solves the triangle of the boat, the target and the lay point with the law of sines. B is
     * the angle between the heading and the bearing to the target, A the angle at the lay point
     * from the two TWAs and C the remaining angle. c = dist·sin C / sin A is the distance to sail
     * on this heading before turning. With the max-VMG TWA and the current TWA both 45°, A = 90°,
     * and B = 45° gives c ≈ 0.707·dist.
     */
    private double getMaxVMGDist(double dist, double bearing, currentBoatInfo boat, waypoints wp) throws utils.InterpolationException {
		
		int up;
    	if (wp.up) {
    		up = 1;
    	} else {
    		up = 0;
    	}
		double maxTWA = Math.toRadians(BP.getMaxVMG(boat.tws, up));
		
		double B = Math.abs(utils.bearingDiffRadians(boat.cog, bearing));
		
		double A;
		// For downwind angles summing past π the supplements are used instead; 150° and 150° give
		// A = 120°.
		if (maxTWA+Math.abs(boat.twa) > Math.PI) {
			A = Math.PI - ((Math.PI - maxTWA)+(Math.PI - Math.abs(boat.twa)));
		} else {
			A = Math.PI - (maxTWA+Math.abs(boat.twa));
		}

		double C = Math.PI - (B+A);
		
		double c = (dist * Math.sin(C))/Math.sin(A);
		
		return c;    	
    	
    }
	
	/**
	 * On the same tack the change in degrees is divided by 25 and converted with toRadians, so 10°
	 * gives 0.4 and then about 0.00698. Across tacks the loss is the polar target speed divided by
	 * 200, so 10 gives 0.05.
	 */
	private double getPerformanceLoss (double boatTWA, double newTWA, double tws) throws utils.InterpolationException {

		double	performanceLoss;
		if (utils.sign(boatTWA) == utils.sign(newTWA)) {
			performanceLoss = Math.toRadians((Math.toDegrees(Math.abs(boatTWA-newTWA))/25));
		}
		else {
			double targetBoatSpeed = utils.Interpolate (	BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(newTWA)), tws);
			performanceLoss = targetBoatSpeed / 200D;
		}
		return performanceLoss;
	}
		
	/**
	 * Sets wp.up to the nearer max-VMG angle. useMaxVMG is cleared only when the TWA of the given
	 * bearing lies strictly between the two angles. It returns that angle's bearing when wp.maxVMG
	 * is set and the given bearing otherwise. With TWA 50°, up 40° and down 150°, 10 is less than
	 * 100, so the upwind bearing is returned.
	 */
	private double setMaxVMG (double bearing, currentBoatInfo boat, waypoints wp) throws utils.InterpolationException {

		double twaMaxUp = wp.twaSign * Math.toRadians(BP.getMaxVMG (boat.tws, 1));
		double twaMaxDown = wp.twaSign * Math.toRadians(BP.getMaxVMG (boat.tws, 0));
		double bearingUp = utils.twa2Bearing (boat.twd, twaMaxUp);
		double bearingDown = utils.twa2Bearing (boat.twd, twaMaxDown);
		double currentTWA = utils.bearing2twa(boat.twd, bearing);
		
		wp.useMaxVMG = true;
		wp.steerCC = false;
		//
		// check whether bearing is in acceptable range. If so, steer in direction of bearing rather than max VMG
		//
		if (Math.abs(currentTWA) > Math.abs(twaMaxUp) & Math.abs(currentTWA) < Math.abs(twaMaxDown)) {
			//
			// No need to steer maxVMG
			//
			wp.useMaxVMG = false;
			wp.steerCC = steerCC;
		}
		if (Math.abs(Math.abs(currentTWA) - Math.abs(twaMaxUp)) > Math.abs(Math.abs(currentTWA) - Math.abs(twaMaxDown))) {
			if (wp.maxVMG) bearing = bearingDown;
			wp.up = false;
		} else {
			if (wp.maxVMG) bearing = bearingUp;
			wp.up = true;
		}
		return bearing;
		
	}
	
	/**
	 * Inserts the turn from the boat's current heading onto newBearing at the last list point, and
	 * does nothing unless init.usePerformanceLoss is set. With two PL commands the first command
	 * is applied at the last point and a point is added after recoveryTime seconds, after which
	 * the final turn's loss is taken. Otherwise only the last point's TWA, bearing and efficiency
	 * are updated.
	 */
	private ArrayList<waypoints> setPerformanceLoss (	currentBoatInfo 			boat, 
														double 						newBearing, 
														ArrayList<waypoints> 		wplist,
														BufferedWriter				bw
														) throws GribFactory.GribDateException, utils.InterpolationException {

		double[] 				value = new double[10];
		double[] 				delay = new double[10];
		
		String[] 				command = new String[10];
		
		long[] 		DCsleepTime = new long[10];
		DCsleepTime[0] = (long) (init.recoveryTime * 1000D);			
		DCsleepTime[1] = 0;
		
		PLCommands	PL;

		int		numCommands = 1;
		
		boolean	twaCommand = true;

		int wpindex = wplist.size();
		waypoints wp2 = new waypoints();
		waypoints 			wp = new waypoints();
		wp2 = wplist.get(wplist.size()-1);
		wp.wpType = 3;
		
		Date				now = new Date();

		double 	newTWA = utils.bearing2twa (boat.twd, newBearing);
		double timeStep = init.checkDCTime * 1000D;
		double	calcStep = init.checkDCUpdateTime * 1000D;
		
		if (init.usePerformanceLoss) {
			
			PL = new PLCommands (10);
			PL.numCommands = 0;

			// Without usePL on the last point numCommands stays 0, which takes the single-command
			// branch.
			if (wp2.usePL) PL = performanceLoss.getPL (boat, newBearing, false, false, false);
			numCommands = PL.numCommands;
			
			for (int i = 0; i < numCommands; i++) {
				command[i] = PL.command[i];
				value[i] = PL.value[i];
				delay[i] = PL.delay[i];
			}
			double oldTWA = boat.twa;
			if (numCommands == 2) {
				//
				// check whether CC or TWA command
				//
				
				if (command[0].matches("cc")) {
					twaCommand = false;
					wp2.twa = utils.bearing2twa(boat.twd, value[0]);
					boat.twa = wp2.twa;
					boat.cog = value[0];
				} else {
					wp2.twa = value[0];
					boat.twa = value[0];
					boat.cog = utils.twa2Bearing(boat.twd, boat.twa);
				}
				wp2.bearing = boat.cog;

				double	performanceLoss = getPerformanceLoss (oldTWA, boat.twa, boat.tws);
				double	targetBoatSpeed = utils.Interpolate (	BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(boat.twa)), boat.tws);

				double 	recovery = 1D;
				// With a target speed of 0.1 or less recovery stays at 1, and efficiency is then
				// capped at 1 below.
				if (targetBoatSpeed > 0.1) recovery = utils.Recovery (calcStep, boat.eff, targetBoatSpeed);
				
				boat.eff = Math.min(1.0, boat.eff + recovery);
				// Loss is applied only at efficiency 0.93 or above; 0.95 with a loss of 0.05
				// becomes 0.9025.
				if (boat.eff >= 0.93) boat.eff = boat.eff * (1.0 - performanceLoss);

				//
				// update previous wp with speed value and turns
				//
				
				wp2.performanceLoss = boat.eff;
				now.setTime(wp2.arrivalTime);
				
				wp2.useMaxVMG = true;
				wp2.steerCC = false;
				wp2.name = " "+dfs.format(now)+" PL "+String.format ("%.3f", boat.eff * 100D)+String.format (" TWA %.3f", Math.toDegrees(wp2.twa));
				wp2 = setDCValue (wp2);
				
				wplist.set(wpindex-1, wp2);
				
				//
				// 	carry out turn then set new speed
				//
				
				wp = convertDC2WP.getWPCoords (gf, BP, boat, wp2.arrivalTime, DCsleepTime[0], calcStep, value[0], twaCommand, window.dateLine, init.usePerformanceLoss, true, bw);
				wp.useMaxVMG = false;
				wp.steerCC = steerCC;
				wp.usePL = wp2.usePL;
				
				boat.eff = wp.performanceLoss;
				performanceLoss = getPerformanceLoss (boat.twa, newTWA, boat.tws);
				if (boat.eff >= 0.93) boat.eff = boat.eff * (1.0 - performanceLoss);
				wp.performanceLoss = boat.eff;
				wp.writeWP = false;
				wp.twa = newTWA;
				now.setTime(wp.arrivalTime);
				wp.name = dfs.format(now)+" PL "+String.format ("%.3f", boat.eff * 100D)+String.format (" TWA %.3f", Math.toDegrees(wp.twa));
				wp = setDCValue (wp);

				wplist.add(wp);
			}
			else {
			//
			// Update single command and exit routine. speed is applied to next turn
			//
			
				double performanceLoss = getPerformanceLoss (boat.twa, newTWA, boat.tws);
				if (boat.eff >= 0.93) boat.eff = boat.eff * (1.0 - performanceLoss);
				wp2.performanceLoss = boat.eff;
				wp2.useMaxVMG = true;
				wp2.steerCC = steerCC;
				now.setTime(wp2.arrivalTime);
				wp2.twa = newTWA;
				wp2.bearing = newBearing;
				wp2 = setDCValue (wp2);
				wp2.name = " "+dfs.format(now)+" PL "+String.format ("%.3f", boat.eff * 100D)+String.format (" TWA %.3f", Math.toDegrees(wp2.twa));
				
				wplist.set(wpindex-1, wp2);
			}
		}
		return wplist;
	}
	
	/**
	 * Renumbers every point with its position, from 0 to size minus 1.
	 */
	public ArrayList<waypoints> setWaypointID(ArrayList<waypoints> wplist) {
		waypoints 			wp;
		
		for (int i = 0; i < wplist.size(); i++) {
			wp = wplist.get(i);
			wp.id = i;
			wplist.set(i, wp);
		}
		return wplist;
	}
	
	/**
	 * Reads the waypoint's own steerCC, not the static flag, to choose between a "cc" command
	 * holding the bearing and a "twa" command holding the TWA.
	 */
	private static waypoints setDCValue (waypoints prevWP) {
		prevWP.DCCommand = "twa";
		prevWP.DCValue = prevWP.twa;
		if (prevWP.steerCC) {
			prevWP.DCCommand = "cc";
			prevWP.DCValue = prevWP.bearing;
		}
		return prevWP;
	}

    /**
     * With the date line flag a longitude of -170 becomes 190; positive longitudes and a cleared
     * flag pass through unchanged.
     */
    private double checkDateLine(double lon) {
    	
    	double lonD = lon;
    	
		if (lon < 0 & dateLine) lonD = lon + 360D;
		
		return lonD;
	}
    
    /**
     * Thrown by getHoppingCourse when the two hop lines do not cross; genWPListHopping catches it
     * and falls back to a direct route.
     */
    public class NoIntersectionException extends Exception {
    };
	
}
