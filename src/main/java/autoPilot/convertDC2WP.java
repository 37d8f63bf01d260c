package autoPilot;

import grib.GribFactory;
import grib.GribValues;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

public class convertDC2WP {
	/**
	 * This routine converts the Deccisionpoints Set to a set of Waypoints.
	 * If Wind is > 0 the wind and current position is used to determine cog
	 * Process will stop when wind is 0 or null and save the current
	 * position as Last WP
	 * checkDuplicate is included to support GUI. If TRUE a
	 * check is made to remove duplicates from the text area
	 */
	// writeData is used to dump intermediate values
	static boolean writeData = false;

	/**
	 * This routine will return a list of waypoints for the current DCSet
	 * @param init
	 * @param raceInfo
	 * @param st
	 * @param gf
	 * @param BP
	 * @param checkDuplicate
	 * @return ArrayList<Waypoints>
	 * @throws InterpolationException 
	 */
    public static ArrayList<waypoints> convert( Initialise init, Document raceInfo, serverTime st, GribFactory gf, BoatPolar BP, boolean checkDuplicate, Gui window) throws utils.InterpolationException {
    	// Create an empty Decision Point set. convert() will set useDCList=false so this set will not be used
    	DCSet DCSet = new DCSet();
    	// With useDCList false this empty set is replaced by the DCs read from the GUI text area.
    	return convert( init, raceInfo, st, gf, BP, DCSet,false, checkDuplicate, window);
    }
    /**
     * This routine will use the current boatInfo and convert the current decisionset to a list of waypoints
     * @param init
     * @param raceInfo
     * @param st
     * @param gf
     * @param BP
     * @param DCSet
     * @param useDCList - when true will use define Decisionvalues. when false will read them from Gui Window
     * @param checkDuplicate
     * @return ArrayList<waypoints>
     * @throws InterpolationException 
     */
    public static ArrayList<waypoints> convert( Initialise init, Document raceInfo, serverTime st, GribFactory gf, BoatPolar BP,DCSet DCSet, boolean useDCList, boolean checkDuplicate, Gui window) throws utils.InterpolationException {

    	currentBoatInfo boat = new currentBoatInfo(init.username);
    	// A copy of the server boat is simulated, so the state in st.boat is not changed by the
    	// waypoint run.
    	boat = boat.clone(st.boat);
    	return convert( init, raceInfo, st, boat, gf, BP, DCSet, useDCList, checkDuplicate, window);
    }
    		
    	public static ArrayList<waypoints> convert( Initialise init, Document raceInfo, serverTime st, currentBoatInfo boat, GribFactory gf, BoatPolar BP,DCSet DCSet, boolean useDCList, boolean checkDuplicate, Gui window) throws utils.InterpolationException
    		 {
    	ArrayList<waypoints> wplist 		= new ArrayList<waypoints>();
    	SimpleDateFormat df  = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
    	SimpleDateFormat dfwp  = new SimpleDateFormat ("MM/dd HH:mm:ss");
		/**
		 * the idea of this routine is that we 
		 * start at the first dc.
		 * We have boat info on this DC (serverTime)
		 * Starting off is important. Also important is which 
		 * Direction the Boat is turning (twa/cog)
		 */
		
		/**
		 * Check if we are actually at start of the race. If TWA currently is 0 and no startinfo is in Gui Use the first DC (checkDC on GUI)
		 */
		boolean checkNow = false;	//used to determine if we use the current time or the first DC Time.
		Date wpDate = Calendar.getInstance().getTime();

		
		if ( boat.twa == 0 & !init.useGuiData & !init.useRaceStart) {
			//we have no boatspeed, no user given startcoords and start usRaceStart
			//use the first DC timeStamp instead of current time
			checkNow = true;
		}
		/**
		 * If we are processing the internal DCList the Deciosionpoint is already passed
		 */
		if ( !useDCList) {
			// read the DC's from textArea
			DCSet = DCFactory.loadDCTextArea(checkDuplicate,checkNow, window);
			// An empty text area yields an empty waypoint list.
			if ( DCSet.DClist.size() == 0) {
				window.addOutputLine("NO DC's found to Process");
				return wplist;
			}
		}
		
		//If first DC is not a DecisionCommand it is just a start wp
		DCFactory dc1 = DCSet.DClist.get(0);

		// When the first entry is not a decision point, the list is treated as fixed waypoints.
		// They are copied without any simulation, and any DC entries are skipped.
		if ( ! dc1.isDC) {
			//build the wplist from the DCSet. The DCSet is static values here.
			//Mostly a list of waypoints.
			for ( int i = 0 ; i < DCSet.DClist.size() ; i++ ) {
				dc1 = DCSet.DClist.get(i);
				if (! dc1.isDC) {
					waypoints wp = new waypoints();
					
					wp.name = dc1.name;
					wp.lat = dc1.lat;
					wp.lon = dc1.lon;
					wp.passed = false;
					wp.maxVMG = false;
					wp.wpType = 0;
					wplist.add(wp);
				}
			}
			return wplist;
		}
		
		// Make sure time is used consistently through the process
		double timeLeft = 0.0D;
		// Multiplied by 1000, so timeStep is in milliseconds, the same unit as currentTime.
		double timeStep = init.checkDCTime * 1000.0D;		//checkDCtime in Seconds
		// Also multiplied by 1000, so calcStep is in milliseconds as well.
		double calcStep = init.checkDCUpdateTime * 1000.0D;			//checkDCUpdateTime in Seconds
		DCFactory dc, dc0;

		int StartIndex = 0;
		
		Date now = Calendar.getInstance().getTime();			//Milliseconds from epoch
		double currentTime = now.getTime();		//Use the milliseconds from epoch as internal timeStamp
		
		GribValues gv ;
		gv = new GribValues ();

		dc = new DCFactory(0.0D,"",0.0D,"","", 0d, "", 0.0D,"",0.0D,0.0D,true);
		dc0 = new DCFactory(0.0D,"",0.0D,"","", 0d, "", 0.0D,"",0.0D,0.0D,true);
		
		waypoints wp = new waypoints();
		boolean twaCommand = false;		//Default twa command.
		boolean useVMG = true;			//Use getVMC to correct Wp renders
		
		FileWriter fw = null;
		BufferedWriter bw = null;
		if ( writeData) {
			try {
				fw = new FileWriter("wpcheck.csv");
			} catch (IOException e) {
				e.printStackTrace();
			}
			bw = new BufferedWriter(fw);
			
		}
		/***
		 * !init.getwpcommand
		 * Handle Special case where start WP is entered with no heading/twa
		 */
		if ( init.useRaceStart ) {
			//get start-info from racexml
			if ( st.raceStarted) {
				//something went wrong.
				window.addOutputLine ("ERROR: Race already started. Cannot use race start time for DC Check");
				// The race-start option is switched off and saved, so the next run does not fail
				// the same way.
				init.useRaceStart = false;
				window.useRaceStart.setSelected(false);
				init.writeValues();		//disable
				
				return wplist;
			}
			
			//Copy the starthour to the First DC
			DCFactory dc2 = new DCFactory(0.0D,"",0.0D,"","", 0d, "", 0.0D,"",0.0D,0.0D,true);
			
			dc2 = DCFactory.DCclone(dc1);
			
			wp = st.courseWPlist.get(0);
			
			boat.lat = wp.lat;
			boat.lon = wp.lon;
			// With dateLine set, longitudes are kept in 0..360 so positions do not jump at ±180.
			if (window.dateLine & boat.lon < 0D)
				boat.lon += 360D;
			
			boat.twa = 0D;
			boat.eff = 1D;
			init.useGuiData = false;
			now.setTime(st.raceStart.getTime());
			dc2.timeStamp = now.getTime();
			dc2.time = df.format(now); 
			boat.serverTimeStamp = now.getTime();
			// The clone carries the race start time and is put first. The twa = 0 branch below
			// then starts from it at the first course waypoint.
			DCSet.DClist.add(0, dc2);
			init.useGuiData = false;		//Also if usRaceStart
		}
		
		if ( init.useGuiData ) {
			//No serverdata available so get the coordinates from GUI
			// Coordinates are lat,lon
			String coords[] = init.DCstartPos.split(",");
			// DCstartPos must be "lat,lon". Anything with fewer parts yields an empty list.
			if ( coords.length < 2) {
				window.addOutputLine("CONV : Invalid coordinates "+init.DCstartPos+". Not processed");
				return wplist;
				
			}
			try {
				boat.lat = Double.parseDouble(coords[0]);
				boat.lon = Double.parseDouble(coords[1]);
				if (window.dateLine & boat.lon < 0D)
					boat.lon += 360D;
				
				// twa 0 forces the start-from-first-DC branch below.
				boat.twa = 0D;	//Just to bypass code below
				boat.eff = 1D;
			} catch ( NumberFormatException  e) {
				window.addOutputLine("CONV Catch: Invalid coordinates "+init.DCstartPos+". Not processed" );
				return wplist;
			}
		}

		if (boat.twa == 0D) {
			/** this is when we have a serverTime but no BoatServer Info
			 * and no guiInfo so we just take the start coordinates
			 */
			
			StartIndex = 1;

			//build first wp from dcSet and coordinate
			dc0 = DCSet.DClist.get(0);
			now.setTime((long) dc0.timeStamp);
			boat.serverTimeStamp = dc0.timeStamp;
			try {
				gv = gf.getGribValues(now, boat.lon, boat.lat);
			} catch (GribFactory.GribDateException e) {
				e.printStackTrace();
				return wplist;
			}
			// A "cc" value is a course. Any other command is taken as a TWA.
			if (dc0.command.matches("cc")) {
				// 	CC
				boat.cog = dc0.value;
				boat.twa = utils.bearing2twa (gv.twd, boat.cog); 
				boat.twd = gv.twd;
				twaCommand = false;
			} else {
				boat.twa = dc0.value;
				boat.cog = utils.twa2Bearing( gv.twd, boat.twa);
				boat.twd = gv.twd;
				twaCommand = true;
			}
			/**
			 * Create a WP from the current position to get the first Tack/Jibe
			 * We do this by processing as if a wp to wp leg
			 */
			wp = new waypoints ();
			wp.lat = boat.lat;
			wp.lon = boat.lon;
			wp.passed = false;
			wp.maxVMG = false;
			wpDate.setTime((long)dc0.timeStamp);
			wp.arrivalTime = wpDate.getTime();
			wp.name = dfwp.format(wpDate);
			wplist.add(wp);
		}else {
			// == there is a value on boat Info and we have started.
			dc0.command = boat.last_cmd_type;

			//If twa = 0 we still have to get the DC and add to wplist below
			if (dc0.command.matches("twa")) {
				dc0.value = boat.twa;
				twaCommand = true;
			}
			else { 
				dc0.value = boat.cog;
				twaCommand = false;
			}
		}
		// All times from here on are epoch milliseconds held as doubles.
		currentTime = boat.serverTimeStamp;

		double performanceLoss = 0.0D;		
		double newTWA = 0.0D;
		
		boolean calcDangerPoint = false;

	/**
	 * This is the main routine.
	 * for each DC we Check the current TWA and the DCCommand.
	 * when we have a grip on the tacks and jibes we can calculate the waypoints
	 * till the next Command. Last dc is a decisionPoint but is only used for the Tack/Jibe info.
	 * !!Nieuwe commando wordt gebruikt in de volgende timeStep Daarna eventueel bijsturen	 
	 */


	    int size = DCSet.DClist.size();
		for (int i = StartIndex; i < size; i++ ) {
			dc = DCSet.DClist.get(i);
			// this becomes the new command for most of times
			
			/**
			 * Determine if the new DC differs from old to start the 
			 * check for Tack/Jibe. This is an important part of the proces.
			 */
			if ( dc.isDC ) {
				
				double dcTime = dc.timeStamp;
				//First we have to Check if we are not starting from the first DC.
				//get the Tack/Jibe
				timeLeft = dcTime - currentTime;
				// When more than one calcStep remains, the segment ends one calcStep early. The
				// extra waypoint added in the calcDangerPoint block then ends exactly at the DC's
				// own timestamp.
				if ( timeLeft > calcStep) {
					/**
					 * In the last interval we need to recalculate most probably because
					 * there were early changes set... This will occur when the length
					 * of the timestep > AutoPilot UpdateIntervals
					 * Also we have to start at -calcStep because the currentTime was
					 * already us /updated. But we only move the current time for -calcStep
					 * "This would create an updated static wp during the process!
					 * this is important because it creates a new wp where the 
					 * decision was made
					 * The last wp from previous period will be used as starting point
					 */
					calcDangerPoint = true;
					timeLeft		-= calcStep;
					// dcTime is moved back together with timeLeft. Both currentTime = dcTime below
					// and the extra calcStep leg depend on this shifted value.
					dcTime 			-= calcStep;
									
				}
				
				//we have the time period between current time and dc next time.
				int wpcnt = (int) (timeLeft/timeStep);
				if ( timeLeft%timeStep == 0) {
					wpcnt = wpcnt - 1;
					//this dc starts the next batch anyway
				}

				//wpcnt is highest number of waypoints to be added to this section
				int j = 0 ;
				for ( j = 0 ; j < wpcnt ; j++ ) {
					// cover the full step. Returns the next wp
					// Here we use the timeStep to render (wind>,cog (dc.value)
					wp = new waypoints ();
					wp = getWPCoords( gf, BP, boat,currentTime, timeStep, calcStep, dc0.value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
					// arrivalTime 0 is getWPCoords' signal that no wind data exists for that time.
					// The list built so far is returned.
					if ( wp.arrivalTime == 0L) {
						return wplist;
					}
					
					wp.wpType = 0;
					wplist.add(wp);
					boat.lat = wp.lat;
					boat.lon = wp.lon;
					if (window.dateLine & boat.lon < 0D)
						boat.lon += 360D;
					currentTime += timeStep;
					//Time is updatd after creating of wp for next wp
					now.setTime((long)currentTime);
					try {
						gv = gf.getGribValues(now, boat.lon, boat.lat);
					} catch (GribFactory.GribDateException e) {
						e.printStackTrace();
						return wplist;
					}
					// The command is reapplied with the wind at the new position and time.
					if (!twaCommand) {
						//dc = CC
						boat.cog = dc0.value;
						boat.twa = utils.bearing2twa (gv.twd, boat.cog); 
					}else {
						//dc == TWA
						boat.twa = dc0.value;
						boat.cog = utils.twa2Bearing( gv.twd, boat.twa);
					}
					
				}
				//currenttime = last created wp
				// timeLeft can never be > wpcnt * timeStep ?
				timeLeft = dcTime-currentTime;
				
				if ( timeLeft > 0 ) {
				// last wp 
					wp = getWPCoords( gf, BP, boat,currentTime, timeLeft, calcStep, dc0.value, twaCommand,  window.dateLine, init.usePerformanceLoss, useVMG, bw);
					if ( wp.arrivalTime == 0L) {
						return wplist;
					}

					wp.wpType = 0;
					wplist.add(wp);
					boat.lat = wp.lat;
					boat.lon = wp.lon;
					if (window.dateLine & boat.lon < 0D)
						boat.lon += 360D;

				}else if  ( wplist.size() > 0 ){
					// there is a next dc scheduled within the calcstep window and there is no remainingTime left (timeLeft <0 | timeLeft ==0): 
					// there is a previous wp in the list
					wp = wplist.get(wplist.size()-1);
					wp.wpType = 5;
					wp.writeWP = false;
					wp.name = "";
					wplist.set(wplist.size()-1, wp);
				}
				
				//last wp was altered so reset CurrentTime
				currentTime = dcTime;
				
				// The previous waypoint becomes a hidden type 5 point. A new waypoint is simulated
				// over exactly one calcStep from the shifted dcTime, so it ends at dc.timeStamp.
				if ( calcDangerPoint ){
					// Give extra wp on intermediate point
					timeLeft = calcStep;
					//correct the previous wp
					wp = wplist.get(wplist.size()-1);
					wp.wpType = 5;
					wp.writeWP = false;
					wp.name = "";
					wplist.set(wplist.size()-1, wp);
					
					// calculate wp precisely one calcStep remaining
					wp = getWPCoords(gf, BP, boat, currentTime, timeLeft, calcStep, 
									dc0.value, twaCommand, window.dateLine, 
									init.usePerformanceLoss, useVMG, bw);
					if ( wp.arrivalTime == 0L) {
						return wplist;
					}
						
					wp.wpType = 0;
					wplist.add(wp);
					boat.lat = wp.lat;
					boat.lon = wp.lon;
					if (window.dateLine & boat.lon < 0D)
						boat.lon += 360D;
				calcDangerPoint = false;
				}
				// Between new DCs.
				// time is updated for next DC
				currentTime = dc.timeStamp;
				now.setTime((long)currentTime);
				try {
					gv = gf.getGribValues(now, boat.lon, boat.lat);
				} catch (GribFactory.GribDateException e) {
					e.printStackTrace();
					return wplist;
				}
				if (dc.command.matches("twa")) {
					twaCommand = true;
					newTWA = dc.value;
				}
				else { 
					twaCommand = false;
					// A course command is converted to TWA with the wind at the DC. This is needed
					// for the sign comparison.
					newTWA = utils.bearing2twa (gv.twd, dc.value);
				}
				/**
				 * Calculate the Tack/Jibe for the old dc;
				 * Calculate new TWA/COG for Next cycle.
				 */
				
				/**
				 * Determine if TWA has changed sign 
				 * Calculate the Incremental Performance Loss
				 */
				if ( utils.sign(boat.twa) == utils.sign(newTWA)) {
					// A turn without a tack or jibe costs 1/25 of the angle changed. TWA is in
					// radians, so this equals degrees/25 turned back into radians. A 10° change
					// gives 0.4 × 0.01745 ≈ 0.007.
					performanceLoss = (Math.PI / 180) * (Math.toDegrees(Math.abs(boat.twa-newTWA))/25D);
				}
				else {
					// The polar is indexed in degrees, so the radian TWA is converted before
					// interpolation.
					double targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(newTWA)), gv.tws);
				    // tack/jibe penalty relative to the target boat speed
					performanceLoss = targetBoatSpeed / 200D;
				}
				/**
				 * Adjust efficiency factor when No Penalty
				 * NOTE boat.EFF is ranged 0-1
				 */
				if (init.usePerformanceLoss) {
					// Loss is only applied while eff is at least 0.93. A second change before
					// recovery therefore does not push efficiency further down.
					if ( boat.eff >= .93D ) {
						boat.eff = boat.eff * (1D-performanceLoss);
					}
				}else {
					// With performance loss disabled, efficiency is always reset to full.
					boat.eff  = 1D;
				}
				
				// Add the current performanceLoss to The waypoint
				/**
				 * the current dc is already set as name of previous wp. now add 
				 * the tack/jibe loss to it. This gives an indication.
				 */
				int index = wplist.size();
				// wp still refers to the last waypoint in the list. Its name is replaced with the
				// DC time, command, value, efficiency as a percentage, and TWA in degrees.
				if (index > 0 ) {
					wpDate.setTime((long)dc.timeStamp);
					wp.name = dfwp.format(wpDate)+ " " + dc.command+" "+String.format("%.2f", Math.toDegrees(dc.value))+" PL "+String.format("%.2f",boat.eff * 100D)+" TWA "+String.format("%.2f", Math.toDegrees(boat.twa));
					wplist.set(index-1,wp);
				}
				
				// Calculate current cog/twa
				// this will be carried over to next timeperiod
				if (dc.command.matches("cc")) {
					//dc = CC
					boat.cog = dc.value;
					boat.twa = utils.bearing2twa (gv.twd, boat.cog); 
					twaCommand = false;
				}else {
					//dc == TWA
					twaCommand = true;
					boat.twa = dc.value;
					boat.cog = utils.twa2Bearing( gv.twd, boat.twa);			    
				}
				/**
				 * store dc value for further actions 
				 */
				dc0 = DCSet.DClist.get(i);
			}//is DC
		}
		/**
		 * time Has passed last dc with Command still Active. Will get to destination wp
		 * with the latest dc parameters.
		 * Push the last wp to destination Only.
		 * NOTE: No changes at the end of the list anymore 
		 * Its save to use the info from previous waypoint to finish. Thats old dc
		 * no current boat.
		 */
		wp = new waypoints ();
		// The final leg uses the last DC's command and starts at the last DC timestamp, where the
		// boat now is; it ends one full timeStep later.
		currentTime = dc0.timeStamp;		//timestep  is full step
		if (dc0.command.matches("twa"))
 			twaCommand = true;
		else
			twaCommand = false;
		wp = getWPCoords(gf, BP, boat, currentTime, timeStep, calcStep, dc0.value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
		
		if ( wp.arrivalTime == 0) {
			// Not able to calculate all waypoints.
			return wplist;
		}
		//wp = next wp from current boat position.
		wp.name = "END "+wp.name;
		wp.wpType = 0;
		
		wplist.add(wp);		//last wp.

		if ( writeData) {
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
     * 
     * @param gf
     * @param bp
     * @param boat
     * @param currentTime		- Milliseconds from epoch
     * @param timeStep			- Period
     * @param calcStep			- Time for Update
     * @param value				- if TWACommand then TWA else bearing
     * 
     * @param twaCommand
     * 
     * @param dateLine
     * @param usePerformanceLoss
     * @param useVMG	- will use VMG to take performanceLossinto account.
     * @return
     */
    public static waypoints getWPCoords(GribFactory gf, BoatPolar bp, currentBoatInfo boat, double currentTime, double timeStep, double calcStep, double value, boolean twaCommand, boolean dateLine, boolean usePerformanceLoss, boolean useVMG, BufferedWriter bw) throws utils.InterpolationException {

    	// Moves the given boat in calcStep increments for timeStep ms and mutates its position,
    	// twa, cog, sog and eff. A GRIB date failure returns a waypoint with arrivalTime 0.
    	waypoints wp = new waypoints ();
    	wp.twaNotOK=false;
    	// Whole calcSteps in this leg; the fraction is truncated. With timeStep 150000 and
    	// calcStep 60000 this gives 2 steps, and the 30000 ms left over is handled after the loop.
    	int stepCount = (int)(timeStep/calcStep)	;		//calcSteps
		double endTime = currentTime + timeStep;		//endTime after timeStep from the FROM position
		// Holds the previous step's TWA, used for the course-command turning loss.
		double oldTWA = boat.twa;						// Keep the oldTWA removed 			//value when there is just one frame;
		double performanceLoss = 0.0D;				
		double targetBoatSpeed =0.0D;
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		wp.previousTWA = boat.twa;
		
		//Variables used to Dump records during WP creation to CV file
		Date now;
		DateFormat dfm; 
		double dist;
		GlobalCoordinates dest;
		
		double boatSpeed = 0.0;
		
		now = new Date ();
		dfm = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss.000");
		now.setTime((long)currentTime);
		dest = new GlobalCoordinates (0d, 0d);

		if (writeData)
			try {
				bw.write("Date,gv.tws,gv.twd,b.sog,bs,b.tws,b.twa,b.cog,b.lat,b.lon,dist,b.eff,recovery,PL\n\r");
			} catch (IOException e) {
				e.printStackTrace();
			}
		// get polar speed from boatSpeed and effective twa
		now.setTime((long)currentTime);
		GribValues gv ;
		try {
			gv = gf.getGribValues(now, boat.lon, boat.lat);
		} catch (GribFactory.GribDateException e) {
			e.printStackTrace();
			wp.arrivalTime = 0L;
			return wp;
		}

		/**
		 * HANDLE VMC
		 */
		
		double currentTWA = value;	
		
		if (!twaCommand) {
			// twaCommand == false
			currentTWA = utils.bearing2twa(gv.twd, value);
		}				
		
		// The current TWA's sign is copied so the VMG angles stay on the same tack.
		double twaMaxUp   = Math.toRadians(bp.getMaxVMG(gv.tws,1))*utils.sign(currentTWA); 
		double twaMaxDown = Math.toRadians(bp.getMaxVMG(gv.tws,0))*utils.sign(currentTWA); 
		double bearingUp  		= utils.twa2Bearing(gv.twd,twaMaxUp); 
		double bearingDown		= utils.twa2Bearing(gv.twd,twaMaxDown); 
		
		double bearingVMC = 0D; 
		double twaVMC = 0D; 
		
		// Inside the polar means |TWA| lies between the best upwind and best downwind VMG angles,
		// with 0.1° of tolerance on each side. Outside that range the leg is flagged twaNotOK.
		if ( (( Math.abs(currentTWA) + Math.toRadians(.1) ) > (Math.abs(twaMaxUp)) &&
			  ( Math.abs(currentTWA) - Math.toRadians(.1) ) < (Math.abs(twaMaxDown)))) {
			
				//node inside polar
				wp.twaNotOK = false;
								
		}else {
			//trace is not easy because the outcome will be a tack/jibe /turntowards vmc
			//but we can see the trace as an arch so we will calculate the center of the arch
			//between 2 vmc points in the current tws
			
			//If a arch is between 2 vmc nodes than a tack/jibe is the consequence of the trace
			//Therefore when a vmg node is set between these points and the +/- and the current trace
			//than the tack/jibe /turn towards is automatically handled.
			
			wp.twaNotOK = true;
		
			// Chooses whichever VMG angle is closer to the current |TWA|, and records in wp.up
			// which one it was.
			if (  Math.abs(Math.abs(currentTWA) - Math.abs(twaMaxUp)) >
				  Math.abs(Math.abs(currentTWA) - Math.abs(twaMaxDown)) ) {
				bearingVMC = bearingDown;
				twaVMC = twaMaxDown;
				wp.up = false;
			}else {
				bearingVMC = bearingUp;
				twaVMC = twaMaxUp;
				wp.up = true;
			}
		}	
	for (int i = 0 ; i <  stepCount ; i++ ) {     // effectively covering the grib period
			
			/**
			 * Handle the VMC mode. Just use the VMC value and twa belonging to this VMC value
			 * The performanceloss was already applied to the destination VMC value
			 */
		
			targetBoatSpeed =0.0D;
			boatSpeed = 0.0;
			
			if (!useVMG & wp.twaNotOK) {
				//we use VMC and are off course.
				targetBoatSpeed = utils.Interpolate(bp.twa, bp.tws_ms, bp.sPD, Math.toDegrees(Math.abs(twaVMC)), gv.tws); 
				/**
				 * This targetBoatSpeed is closer to the wind than the received twa. the amount fetched from bp depends on the twa
				 * and thereby the performanceloss will be banished.
				 * TODO Is this right or do we need to apply to another total.. Maybe +- perfloss for tack/jibe angle.
				 */
				boatSpeed = utils.VMC(targetBoatSpeed * boat.eff, bearingVMC, value);
			}else {
				// we are on course 
				// no use of VMG so we just reach the TS associated with the BOAT TWA
				targetBoatSpeed = utils.Interpolate(bp.twa, bp.tws_ms, bp.sPD, Math.toDegrees(Math.abs(boat.twa)), gv.tws);
				boatSpeed = targetBoatSpeed * boat.eff;
			}
			/**
			 * Store the boat speed
			 */			
			boat.sog = boatSpeed ;

			// Knots are converted to m/s, then times calcStep in seconds, giving meters. At 5 m/s
			// and a calcStep of 60000 ms this is 300 m.
			dist = boatSpeed * bp.KTS_TO_MS * calcStep / 1000D;//meters in one calcStep

			if (!twaCommand) {
				//twaCommand == false
				boat.cog = value;
				boat.twa = utils.bearing2twa (gv.twd, boat.cog); 
				// Only with a course command does TWA drift as the wind turns. Each step's TWA
				// change is charged at the same 1/25 ratio against the previous step. With a TWA
				// command performanceLoss stays 0 in this method.
				performanceLoss = (Math.PI / 180) * (Math.toDegrees(Math.abs(boat.twa-oldTWA))/25D);
			}
			else { 
				boat.twa = value;
				boat.cog = utils.twa2Bearing( gv.twd, boat.twa);
			}
			
			/**
			 * get current position at the end of this time step
			 */
			dest = distance.geoFromDist ( boat.lat, boat.lon, Math.toDegrees(boat.cog), dist, Ellipsoid.Sphere);
			boat.lat = dest.getLatitude();
			boat.lon = dest.getLongitude();
			if (dateLine & boat.lon < 0D)
				boat.lon += 360D;
			boat.tws = gv.tws; 					// Will be updated later
			boat.twd = gv.twd; 					// Will be updated later
			oldTWA = boat.twa;
			
			/**
			 * Get the performanceLoss and apply to state
			 */
			double recovery = 1D;
			// A target speed near zero would make Recovery return Infinity. recovery then stays at
			// 1, which the cap turns into full efficiency.
			if (targetBoatSpeed > .1) {		//To avoid Infinity
				recovery = utils.Recovery(calcStep,boat.eff, targetBoatSpeed);	
			}
			if (usePerformanceLoss) {
				// Recovery is added first and capped at 1. The step loss is then applied only from
				// 0.93 upward.
				boat.eff = Math.min(1, (boat.eff + recovery)); 	// no more than 1 returns the smallest of both parms
				if ( boat.eff >= .93D ) {
					boat.eff = boat.eff * (1D-performanceLoss);
				}
			}else
				boat.eff = 1D;
			
			// The clock is advanced before the GRIB read, so the next step uses wind at the new
			// time and position.
			currentTime += calcStep;
			now.setTime((long)currentTime);
			
			try {
				gv = gf.getGribValues(now, boat.lon, boat.lat);
			} catch (GribFactory.GribDateException e) {
				e.printStackTrace();
				wp.arrivalTime = 0L;
				return wp;
			}
			
			/**
			 * Dump all info to the csv file. Only for debug.
			 */
			if ( writeData )
				try {
					bw.write(new StringBuilder (dfm.format(now)).append(",").
							append(String.format("%.3f",gv.tws)).append(",").
							append(String.format("%.3f",Math.toDegrees(gv.twd))).append(",").
							append(String.format("%.3f",boat.sog )).append(",").
							append(String.format("%.3f",boat.tws)).append(",").
							append(String.format("%.3f",Math.toDegrees(boat.twa))).append(",").
							append(String.format("%.3f",Math.toDegrees(boat.cog))).append(",").
							append(String.format("%.3f",boat.lat)).append(",").
							append(String.format("%.3f",boat.lon)).append(",").
							append(String.format("%.3f",dist)).append(",").
							append(String.format("%.3f",boat.eff)).append(",").
							append(String.format("%.3f",recovery)).append(",").
							append(String.format("%.3f",performanceLoss)).append("\n\r").
							toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
		}		// step
		
		
		
		// Only reached when timeStep is not a multiple of calcStep, or when fewer than one
		// calcStep was asked for. The remainder is simulated as one shorter step.
		if ( currentTime < endTime ) {
			/* A dc was < endTime of expected time
			 * One Extra calc is to be done
			 * We calc the dist with the target Boat Speed.
			 * this is the remainder of the calcStep
			 */
			targetBoatSpeed =0.0D;
			boatSpeed = 0.0;
			
			// calcStep is reused from here on as the length of the remainder, so Recovery below
			// gets the shorter period.
			calcStep = endTime - currentTime;
			now.setTime((long)currentTime);
			try {
				gv = gf.getGribValues(now, boat.lon, boat.lat);
			} catch (GribFactory.GribDateException e) {
				e.printStackTrace();
				wp.arrivalTime = 0L;
				return wp;
			}
			/**
			 * Handle the valueAngle
			 */
			if (!useVMG & wp.twaNotOK) {
				//we use VMC and are off course.
				targetBoatSpeed = utils.Interpolate(bp.twa, bp.tws_ms, bp.sPD, Math.toDegrees(Math.abs(twaVMC)), gv.tws); 
				/**
				 * This targetBoatSpeed is closer to the wind than the received twa. the amount fetched from bp depends on the twa
				 * and thereby the performanceloss will be banished.
				 * TODO Is this right or do we need to apply to another total.. Maybe +- perfloss for tack/jibe angle.
				 */
				boatSpeed = utils.VMC(targetBoatSpeed * boat.eff, bearingVMC, value);
			}else {
				// we are on course or we want to do normal VMG.
				targetBoatSpeed = utils.Interpolate(bp.twa, bp.tws_ms, bp.sPD, Math.toDegrees(Math.abs(boat.twa)), gv.tws);
				boatSpeed = targetBoatSpeed * boat.eff;
			}
			
			targetBoatSpeed = utils.Interpolate(bp.twa, bp.tws_ms, bp.sPD, Math.toDegrees(Math.abs(boat.twa)), gv.tws);
			boatSpeed = targetBoatSpeed * boat.eff;
			
			// Same meters calculation, written as a division by MS_TO_KTS, over the remaining
			// period only.
			dist = (boatSpeed/bp.MS_TO_KTS)*(calcStep)/1000D;		//meters in the remaining TimePeriod
				
			/**
			 * get current position at the end of this time step
			 * Now if dc is off we get new coords
			 */
			dest = distance.geoFromDist ( boat.lat, boat.lon, Math.toDegrees(boat.cog), dist, Ellipsoid.Sphere);
			double recovery = utils.Recovery(calcStep,boat.eff, targetBoatSpeed);	
			if (usePerformanceLoss) 
				boat.eff = Math.min(1, (boat.eff + recovery)); 	// no more than 1 returns the smallest of both parms
			else
				boat.eff = 1D;
		}
		
		wp.lat = dest.getLatitude();
		wp.lon = dest.getLongitude();
		
		now.setTime((long)endTime);
		wp.name = new StringBuilder (df.format(now)).
				  append(" PL ").
				  append(String.format("%.3f",boat.eff*100)).
				  append(String.format(" TWA %.3f",Math.toDegrees(boat.twa))).
				  toString();
		wp.passed = false;
		wp.maxVMG = false;
		wp.twa=boat.twa;
		wp.arrivalTime = (long)endTime;
		// This field is given the efficiency factor (0..1), not the loss.
		wp.performanceLoss=boat.eff;
		wp.sog = boat.sog;
		wp.bearing = boat.cog;
		return wp;
    }
    
}
