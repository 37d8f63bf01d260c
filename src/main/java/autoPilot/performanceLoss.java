/*
 * Plans how to steer onto a requested bearing while modelling the boat's efficiency ("eff"), which
 * turns lower and elapsed time restores. getPL first restores the boat's efficiency and places a
 * target point ahead on the new bearing. It then builds candidate command sequences: do nothing,
 * twa 0.1 first, single leeward or windward turns, tack or gybe at polar speed crossings, and
 * wiggles. Each candidate is simulated through makeVMGWaypoints.genDirectWPList into waypoints
 * with arrival times, and getMinPerformanceLoss keeps the fastest one. makeCommands and
 * makeSingleCommand build two-leg and one-leg candidates from the shared boat record, whose twa
 * field getPL overwrites while building some candidates.
 */
package autoPilot;

import courseTime.makeVMGWaypoints;

import grib.GribFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

public class performanceLoss {

	/**
	 * Supplies raceInfo, the PLspeedLimit floor for the target boat speed and the minTWA bound for
	 * windward turns.
	 */
	serverTime st;
	Document raceInfo;
    Gui window;
	GribFactory gf;
	BoatPolar BP;
	Initialise init;
	
	/**
	 * Timestamp format used only for the feedback lines written to the window.
	 */
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public performanceLoss(Initialise init, serverTime st, GribFactory gf, BoatPolar BP, Gui window) {
		super();
		this.st = st;
		// raceInfo is read from st once, here, not on each call.
		this.raceInfo = st.raceInfo;
		this.gf = gf;
		this.BP = BP;
		this.init = init;
		this.window = window;
	}

	/**
	 * Performance Loss function.
	 * The boat's efficiency (boat.eff) is first recovered over the time elapsed since the server time stamp
	 * plus the recovery time. A set of candidate strategies (do nothing, TWA 0.1, leeward/windward turns,
	 * tacks/gybes and wiggles) is then built and the one with the shortest elapsed time to the target point
	 * is returned as a list of commands with their sleep times.
	 * 1 represents sog == potential boatspeed.
	 * <p>
	 * @param boat current boat information, its eff field is updated with the recovered value
	 * @param newBearing requested bearing in radians
	 * @return the chosen command list
	 * @throws GribFactory.GribDateException 
	 * @throws utils.InterpolationException 
	 */
	public PLCommands getPL(currentBoatInfo boat, double newBearing, boolean steerCC, boolean useNow, boolean Feedback) throws utils.InterpolationException, GribFactory.GribDateException{
		
		// Keeps the incoming TWA so boat.twa can be put back after candidate builders have
		// overwritten it.
		double boatTWA = boat.twa;

		Date servertime = new Date();
		servertime.setTime((long) boat.serverTimeStamp);
		Date now = Calendar.getInstance().getTime();
		// With useNow false, now equals the server stamp, so the difference below is zero and only
		// init.recoveryTime counts as recovery time.
		if (!useNow){
			now.setTime((long) boat.serverTimeStamp);
		}
		
		long currentTime = now.getTime();
		long timeStamp = (long) boat.serverTimeStamp;
		double newTWA = utils.bearing2twa(boat.twd, newBearing);
		int leeward = 1;
		if (Math.abs(boat.twa)  > Math.abs(newTWA) ){
			leeward = -1;
		}
		// Polar boat speed in knots at the new TWA, interpolated from the BP tables with the TWA
		// given in degrees.
		double turnExitBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(newTWA)), boat.tws);
		// Milliseconds since the server stamp plus the configured recovery seconds; e.g. a stamp
		// 10 s old and recoveryTime 30 give 40000 ms.
		long elapsedTime = (currentTime - timeStamp) + ((long) init.recoveryTime * 1000);
  		double recovery = utils.Recovery(elapsedTime, boat.eff, turnExitBS);
  		if (Feedback){
	  		window.addOutputLine("****************************  NEW PERFORMANCE LOSS RUN *********************");
	  		window.addOutputLine("NOW          : " + df.format(now));
	  		window.addOutputLine("SERVER TIME  : " + df.format(servertime));
	  		window.addOutputLine("Difference  : " + ((currentTime - timeStamp) / 1000));
	  		window.addOutputLine("Boat EFF     : " + String.format("%.3f", boat.eff * 100.0));
	  		window.addOutputLine("Elapsed      : " + (elapsedTime / 1000));
	  		window.addOutputLine("RECOVERY     : " + String.format("%.3f", recovery * 100.0));
	  		window.addOutputLine("Boat COG     : " + String.format("%.3f", Math.toDegrees(boat.cog)));
	  		window.addOutputLine("Boat TWA     : " + String.format("%.3f", Math.toDegrees(boat.twa)));
	  		window.addOutputLine("Boat TWD     : " + String.format("%.3f", Math.toDegrees(boat.twd)));
	  		window.addOutputLine("Turn Exit BS : " + String.format("%.3f", turnExitBS));
	  		window.addOutputLine("Boat         : " + String.format("%.3f", boat.sog));
  		}
  		// Recovered efficiency is capped at 1.0, e.g. eff 0.9 plus recovery 0.15 gives 1.0; it is
  		// written back to boat.eff, so every later step uses the recovered value.
  		double currentPerformanceLoss = Math.min(1.0, boat.eff + recovery);
		boat.eff = currentPerformanceLoss;
		if (Feedback) window.addOutputLine("newTWA       : " + String.format("%.3f", Math.toDegrees(newTWA)));
		if (Feedback) window.addOutputLine("newBearing   : " + String.format("%.3f", Math.toDegrees(newBearing)));
		
		// Loss of turning straight from the current TWA to the new TWA, used by the do-nothing
		// plan when efficiency is at or above the threshold.
		double turnPerformanceLoss = getPerformanceLoss(turnExitBS, boat.twa, newTWA);
		double finalPerformanceLoss = 0.0;
		
		// Efficiency the plan aims to end at, lowered by the recovery already gained.
		double targetPerformanceLoss = init.performanceLossThreshold - recovery;
		// Inverts the tack rule of getPerformanceLoss (loss = speed / 200) to find the speed whose
		// tack loss equals the spare efficiency; e.g. eff 1.0, threshold 0.9 and recovery 0.02
		// give target 0.88 and targetBS 24 kts.
		double targetBS = ( boat.eff - targetPerformanceLoss ) * 200.0;
		
		if (Feedback) window.addOutputLine("targetBS   : " + String.format("%.3f", targetBS));
		// Floors the crossing speed so the tack scan below never searches for speeds under the
		// race limit.
		if (targetBS < st.PLspeedLimit){
			if (Feedback) window.addOutputLine("Target Boat speed below minimum of " + st.PLspeedLimit +"kts. Setting to " + st.PLspeedLimit + " kts.");
			targetBS = st.PLspeedLimit;
		}
		
		// This one-command do-nothing plan, with an empty waypoint list, is what gets returned
		// when the computed recovery time is not positive.
		PLCommands PL = new PLCommands(1);
		PL.wplist = new ArrayList<waypoints>();
		
		////////////////////////////
		//DO NOTHING STRATEGY
		
		PL.Strategy ="Do Nothing";
		PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000.0);
		PL.command[0] = "cc";
		PL.value[0] = newBearing;
		PL.delay[0] = 0.0;
		
		// Below the threshold no turn loss is deducted, otherwise the direct turn's loss is taken
		// off.
		if ( currentPerformanceLoss < init.performanceLossThreshold
				){
			finalPerformanceLoss = currentPerformanceLoss;
		} else {
			finalPerformanceLoss = currentPerformanceLoss - turnPerformanceLoss;
		}
		
		
		//Calculate recovery time required to reach this recovered boatSpeed
		
		double recoveryTime = (1 - finalPerformanceLoss ) * 20 *
							   turnExitBS *
							   currentPerformanceLoss * 100.0 * 1000.0 / 3.0 ;	// in milliseconds
		if (Feedback) window.addOutputLine("RecoveryTime         : " + String.format("%.3f", recoveryTime / 1000.0));
		if (recoveryTime > 0.0) {
			
			// Knots to m/s times seconds gives metres; the target point lies on newBearing over a
			// spherical earth.
			double distanceToTargetPoint = turnExitBS * distance.KTS_TO_MS * recoveryTime / 1000.0;		//in metres
			GlobalCoordinates targetPoint = distance.geoFromDist(boat.lat, boat.lon, Math.toDegrees(newBearing), distanceToTargetPoint, Ellipsoid.Sphere);
			
			ArrayList<waypoints> commands = new ArrayList<waypoints>();
			
			//beware of pass by reference....
			
			waypoints wpfrom = new waypoints();
			waypoints wpto = new waypoints();
			
			wpfrom.lat = boat.lat;
			wpfrom.lon = boat.lon;
			wpfrom.name = "boat";
			wpfrom.performanceLoss = finalPerformanceLoss;
			// Start time for every candidate; getWPTimeDifference measures from this arrivalTime.
			wpfrom.arrivalTime = now.getTime();
			wpto.name = "target";
			wpto.lat = targetPoint.getLatitude();
			wpto.lon = targetPoint.getLongitude();
			
			boolean checkTWA = false;
			boolean writeWP = false;
			boolean useVMG = false;
			////////////////////////////
			//DO NOTHING CANDIDATE
			
			PL = new PLCommands(1);
			PL.performanceLoss = finalPerformanceLoss;
			PL.wplist = new ArrayList<waypoints>();
			PL.wplist.add(wpfrom);
			
			// Simulates the straight run from wpfrom to the target; the returned list is scored
			// from its first to its last arrivalTime.
			PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, wpfrom, wpto, PL.wplist, checkTWA, writeWP, useVMG, window);
			ArrayList<PLCommands> PLList = new ArrayList<PLCommands>();

			
			PL.Strategy ="Do Nothing";
			PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000.0);
			PL.command[0] = "cc";
			PL.value[0] = newBearing;
			PL.delay[0] = 0.0;
			if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PL.elapsedTime = getWPTimeDifference(PL.wplist);
			PLList.add(PL);
			/////////////////////////////////////
			
			
			PL = new PLCommands(2);
			PL.wplist = new ArrayList<waypoints>();
			PL.wplist.add(wpfrom);
			
			PL.Strategy ="TWA 0.1";
			PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000.0);
			PL.command[0] = "twa";
			PL.value[0] = Math.toRadians( 0.1 );
			PL.delay[0] = 0.0;
			PL.command[1] = "cc";
			PL.value[1] = newBearing;
			PL.delay[1] = 0.0;
						
			// The turn is costed from 0.1 degrees on the new TWA's side, so the same-tack rate
			// applies; the start efficiency becomes 1 minus that loss.
			double twa0TurnPL = getPerformanceLoss(turnExitBS, Math.toRadians( 0.1 ) * utils.sign(newTWA), newTWA);
			wpfrom.performanceLoss = 1.0 - twa0TurnPL;
			if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
			PL.performanceLoss = wpfrom.performanceLoss;
			PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, wpfrom, wpto, PL.wplist, checkTWA, writeWP, useVMG, window);
			PL.elapsedTime = getWPTimeDifference(PL.wplist);
			// Adds the recovery sleep spent before the cc command runs.
			PL.elapsedTime += PL.DCsleepTime[0];		//One DC sleep before TWA 0..
			PLList.add(PL);
			
			
			// Puts the start efficiency back before the remaining candidates reuse wpfrom.
			wpfrom.performanceLoss = currentPerformanceLoss;
			
			boolean tack = false;
			
			
			// A tack or gybe means the TWA changes sign, e.g. +40 to -40 degrees; a current TWA of
			// exactly 0 is treated as no tack.
			if ( utils.sign(boat.twa) !=  utils.sign(newTWA) ){
				tack = true;
			}
			//Additional check here that twa == 0...
			if (boat.twa == 0.0) tack = false;
			
			
			
			if (Feedback) window.addOutputLine("Tack is : "+tack);
			
			if (tack == false){
				
				if (Feedback) window.addOutputLine("Into Tack is : "+tack);
				
			//No tack - see if can recover with leeward or windward single turn
			 //	(25 degrees per unit of loss.)
					double availableLoss = Math.abs( Math.abs(boat.twa) - Math.abs(newTWA)) / 25.0;
					double turnOnlyPL = boat.eff - availableLoss;
			
					if (Feedback) window.addOutputLine(String.format("Turn only PL   : %.3f", turnOnlyPL * 100));
					if (Feedback) window.addOutputLine(String.format("Available loss : %.3f", availableLoss * 100));
					if (Feedback) window.addOutputLine(String.format("Target PL      : %.3f", targetPerformanceLoss * 100));
					
					// When the plain turn would drop efficiency below target, try detours that
					// spend the spare efficiency in one turn before heading to the target.
					if ( turnOnlyPL <  targetPerformanceLoss ) {
						
						// Radians a same-tack turn can cost before reaching the target, since loss
						// times 25 gives radians; e.g. eff 1.0 and target 0.88 give 3.0 rad.
						double targetTWA = 25.0 * (boat.eff - targetPerformanceLoss);				//targetTWA can be greater than 179.9 
						// Leeward detour adds the angle to the current TWA and keeps the current
						// tack's sign.
						double totalTWA = Math.abs(boat.twa) + Math.abs(targetTWA);
						totalTWA *= utils.sign(boat.twa);
					
						double targetBearing = utils.twa2Bearing(boat.twd, totalTWA );

						PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format( "Turn leeward through %.3f degrees", Math.toDegrees(targetTWA) ), false );
						if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);
						
						//Windward turn
						totalTWA = Math.abs(boat.twa) - Math.abs(targetTWA);
						totalTWA *= utils.sign(boat.twa);

						
						targetBearing = utils.twa2Bearing(boat.twd, totalTWA);

						PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format( "Turn windward through %.3f degrees", Math.toDegrees(targetTWA) ), false);
						if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);
						
					}
					
					//Run a twa 0 to new cc with available loss strategy
					double twa0 = 0.0;
					availableLoss = Math.abs( Math.abs(twa0) - Math.abs(newTWA)) / 25.0;
					turnOnlyPL = 1.0 - availableLoss;
			
					if (Feedback) window.addOutputLine(String.format("Turn only PL   : %.3f", turnOnlyPL * 100));
					if (Feedback) window.addOutputLine(String.format("Available loss : %.3f", availableLoss * 100));
					if (Feedback) window.addOutputLine(String.format("Target PL      : %.3f", targetPerformanceLoss * 100));
					
					if ( turnOnlyPL <  targetPerformanceLoss ) {
						
						// Turn angle taken on the side of the new TWA, measured from 0.
						double targetTWA = 25.0 * ( 1.0 - targetPerformanceLoss ) * utils.sign(newTWA);
					
						double targetBearing = utils.twa2Bearing(boat.twd, targetTWA );

						// Zero TWA makes makeCommands cost the first turn with the same-tack rule
						// from head to wind; the real value is restored straight after.
						boat.twa = 0.0;
						PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format( "TWA 0 then turn through %.3f degrees", Math.toDegrees(targetTWA) ), false );
						boat.twa = boatTWA;
						if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
						PL.elapsedTime += PL.DCsleepTime[0];		//One DC sleep before TWA 0..
						
						// Prepends a "twa 0" command, shifting the makeCommands commands and
						// sleeps up by one; elapsed time already includes the extra sleep.
						PLCommands PL2 = new PLCommands(PL.numCommands+1);
						
						PL2.command[0] = "twa";
						PL2.value[0] = 0.0;
						PL2.delay[0] = 0.0;
						PL2.DCsleepTime[0] = PL.DCsleepTime[0];

						for (int i = 0; i < PL.numCommands; i++ ){
							
							PL2.command[i+1] = PL.command[i];
							PL2.value[i+1] = PL.value[i];
							PL2.delay[i+1] = 0.0;
							PL2.DCsleepTime[i+1] = PL.DCsleepTime[i];
							
						}
						
						PL2.Strategy = PL.Strategy;
						PL2.elapsedTime = PL.elapsedTime;
						PL2.performanceLoss = PL.performanceLoss;
						PLList.add(PL2);
					}
					
			} else {
				if (Feedback) window.addOutputLine("Into Tack is : "+tack);

				///////////////
				//	Cycle through the twa range on the other tack and add a candidate
				//	wherever the polar speed crosses the target boat speed
				
				double div = 5.0;
				int twacnt = (int) ( (BP.nTWA-1) * div);
				
				double sog = 0.0;
				
				boolean greater = true;
				boolean less = false;
				
				boolean makePLCommands = false;
				
				for(int i = 0; i < twacnt; i++){
					
					// Negating the current sign scans the opposite tack.
					double twaInterp = (i/div) * -utils.sign(boat.twa);
					
					sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(twaInterp), boat.tws);
					
					//Check for speed crossing boat speed...
					if (  greater & !less ) {
						if (sog > targetBS ){
						
							makePLCommands = true;
							
							greater = false;
							less = true;
						
						} 
					}
					
					if ( less & !greater ){
						
						if (sog < targetBS ){

							makePLCommands = true;
							
							greater = true;
							less = false;
						
						}
					}

					if (makePLCommands) {
						// twaInterp is in degrees, so it is converted before making the bearing.
						double targetBearing = utils.twa2Bearing(boat.twd, Math.toRadians(twaInterp) );
						PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format( "Tack/ gybe to %.3f degrees", twaInterp ), false );
						if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);
						makePLCommands = false;
					}
					
				}
				
				
				// Windward turn on the current tack, added only if the resulting TWA stays above
				// st.minTWA.
				double targetTWA = 25.0 * ( boat.eff - targetPerformanceLoss);				//targetTWA can be greater than 179.9 
				double totalTWA = Math.abs(boat.twa) - Math.abs(targetTWA);
				
				if (totalTWA > Math.toRadians(st.minTWA) ){
				
					totalTWA *= utils.sign(boat.twa);
					double targetBearing = utils.twa2Bearing(boat.twd, totalTWA );
					PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format( "Turn to windward of %.3f degrees", Math.toDegrees(targetTWA) ), false );
					if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
					PLList.add(PL);
					
				}
				
				/////////////////////////////////
				//Add Wiggle - turns back to straight line and tacks back
				//Use recovery values available to play at the lee and windward after each turn
				if (Math.abs(newTWA) > Math.toRadians( 90.0 )){
				
					targetTWA = 25.0 * ( boat.eff - targetPerformanceLoss);				//targetTWA can be greater than 179.9 
					totalTWA = Math.abs(boat.twa) + Math.abs(targetTWA);
				
					// A single leeward turn would reach 179.9 degrees or more, so the loss is
					// split over several turns that stay at or below 179.9.
					if ( totalTWA >= Math.toRadians(179.9) ){
						//Turn would go beyond 179.9 so use a series of wiggle turns instead
						
						if (Feedback) window.addOutputLine("****************** STARTING WIGGLE V1 *******************");
						
						// Efficiency to shed; the first turn to 179.9 is costed with the same-tack
						// rule because both TWAs passed are positive.
						double requiredPerformanceLoss = currentPerformanceLoss - targetPerformanceLoss;
						double TWA179 = Math.toRadians(179.9);
						double initialPerformanceLoss = getPerformanceLoss(turnExitBS, Math.abs(boat.twa) ,TWA179);
						double remainingPerformanceLoss = requiredPerformanceLoss - initialPerformanceLoss;
				 		
						boolean finished = false;
						
						double checkTWAValue = 0.0;

						utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(TWA179)), boat.tws);
						// Recovery from full efficiency over the same elapsed time at the current
						// sog, added back to each split turn.
						double wiggleRecovery = utils.Recovery(elapsedTime, 1.0, boat.sog);
						int cnt = 0;
						
						// Each pass adds two turns and spreads the remaining loss over them; the
						// loop ends once the wiggle TWA lies below 179.9.
						do{

							cnt += 2;
							double splitPerformanceLoss = (remainingPerformanceLoss / cnt) + wiggleRecovery;		
							double splitAngle = 25.0 * splitPerformanceLoss;
							
							checkTWAValue = TWA179 - splitAngle;
							
							if ( checkTWAValue < TWA179){
								finished = true;
							}
							
						} while (!finished);

						checkTWAValue *= utils.sign(boat.twa);
						if (Feedback) window.addOutputLine(String.format("Wiggle TWA is %.3f degrees", Math.toDegrees(checkTWAValue)));
						if (Feedback) window.addOutputLine("Wiggle count is "+cnt);
						// Holds the first turn to 179.9, cnt-1 alternating turns, and the two
						// commands of the final leg.
						PL = new PLCommands(cnt+2);
						PL.wplist = new ArrayList<waypoints>();
						PL.wplist.add(wpfrom);

						TWA179 *= utils.sign(boat.twa);
						double targetBearing = utils.twa2Bearing(boat.twd, TWA179 );
						PLCommands single = makeSingleCommand(boat, wpfrom, targetBearing, false);
						PL.wplist.addAll(single.wplist);
						
						PL.command[0] = single.command[0];
						PL.value[0] = single.value[0];
						PL.delay[0] = 0.0;
						PL.DCsleepTime[0] = single.DCsleepTime[0];
						
						// Odd legs turn from 179.9 to the wiggle TWA and even legs turn back;
						// boat.twa is set to each leg's starting TWA so its turn loss is costed
						// from there.
						for (int i=1; i < cnt; i++){

							if (i%2 == 0){
								
								boat.twa = checkTWAValue;
								targetBearing = utils.twa2Bearing(boat.twd, TWA179 );
								
							} else {
								
								boat.twa = TWA179;
								targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue );
								
							}
							
							// Each leg starts from the last waypoint of the previous leg.
							waypoints mid = wpfrom.clone( single.wplist.get( single.wplist.size() - 1 ) );

							single = makeSingleCommand(boat, mid, targetBearing, false);
							PL.wplist.addAll(single.wplist);
							PL.command[i] = single.command[0];
							PL.value[i] = single.value[0];
							PL.delay[i] = 0.0;
							PL.DCsleepTime[i] = single.DCsleepTime[0];
						}
						
						//final command

						boat.twa = checkTWAValue;

						waypoints mid = wpfrom.clone( PL.wplist.get( PL.wplist.size() - 1 ) );
						targetBearing = utils.twa2Bearing(boat.twd, TWA179 );
						PLCommands PL2 = makeCommands(boat, mid, wpto, targetBearing, "", false);
						PL.wplist.addAll(PL2.wplist);

						for (int i=cnt; i < cnt+2; i++){
							
							PL.command[i] = PL2.command[i-cnt];
							PL.value[i] = PL2.value[i-cnt];
							PL.delay[i] = 0.0;
							PL.DCsleepTime[i] = PL2.DCsleepTime[i-cnt];

						}

						PL.performanceLoss = PL2.performanceLoss;
						PL.Strategy = String.format( "Wiggle V1 to %.3f degrees",  Math.toDegrees(checkTWAValue));
						// Scored over the whole joined list, from the boat's start to arrival at
						// the target.
						PL.elapsedTime = getWPTimeDifference(PL.wplist);
						if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);

						boolean getout = false;
						if (getout) return PL;
						
						///////////////////////
						///// V 2 
						/////////////////////
						if (Feedback) window.addOutputLine("****************** STARTING WIGGLE V2 *******************");
						

							// An odd number of turns starting at 3, wiggling between the original
							// TWA and a wider one.
							cnt = 1;		//for odd version
							// V1 left finished set; search again unless no odd count can keep the wiggle under 179.9
							finished = !(Math.abs(boatTWA) + 25.0 * wiggleRecovery < Math.abs(TWA179));
							
							do{
			
								cnt += 2;
								// Unlike V1, the whole required loss is split, since there is no
								// first turn to 179.9.
								double splitPerformanceLoss = (requiredPerformanceLoss / cnt) + wiggleRecovery;		
								double splitAngle = 25.0 * splitPerformanceLoss;
								checkTWAValue = Math.abs(boatTWA) + splitAngle;
								
								if ( checkTWAValue < Math.abs(TWA179)){
								
									finished = true;
									
								}
								
							} while (!finished);
			
							checkTWAValue *= utils.sign(boat.twa);
							if (Feedback) window.addOutputLine(String.format("Wiggle V2 TWA is %.3f degrees", Math.toDegrees(checkTWAValue)));
							if (Feedback) window.addOutputLine("Wiggle V2 count is "+cnt);
							// cnt-1 single legs plus the two commands of the final leg.
							PL = new PLCommands(cnt+1);
							PL.wplist = new ArrayList<waypoints>();
							PL.wplist.add(wpfrom);

							mid = wpfrom;

								for (int i=0; i < cnt-1; i++){
									
									// Even legs turn out to the wider TWA and odd legs back to the
									// original; mid moves to the end of each leg.
									if (i%2 != 0){
										
										boat.twa = checkTWAValue;
										targetBearing = utils.twa2Bearing(boat.twd, boatTWA );
										
									} else {
										
										boat.twa = boatTWA;
										targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue );
										
									}
									
									single = makeSingleCommand(boat, mid, targetBearing, false);
									mid = wpfrom.clone( single.wplist.get( single.wplist.size() - 1 ) );

									
									PL.wplist.addAll(single.wplist);
									PL.command[i] = single.command[0];
									PL.value[i] = single.value[0];
									PL.delay[i] = 0.0;
									PL.DCsleepTime[i] = single.DCsleepTime[0];
									
								}

								///////
								//Singleton
								boat.twa = boatTWA;
								targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue );
								PL2 = makeCommands(boat, mid, wpto, targetBearing, "", false);
								PL.wplist.addAll(PL2.wplist);

								for (int i=cnt-1; i < cnt+1; i++){
									
									PL.command[i] = PL2.command[i-cnt+1];
									PL.value[i] = PL2.value[i-cnt+1];
									PL.delay[i] = 0.0;
									PL.DCsleepTime[i] = PL2.DCsleepTime[i-cnt+1];

								}

								PL.performanceLoss = PL2.performanceLoss;
								PL.Strategy = String.format( "Wiggle V2 to %.3f degrees",  Math.toDegrees(checkTWAValue));
								PL.elapsedTime = getWPTimeDifference(PL.wplist);
								if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
								PLList.add(PL);
			
								boolean getout2 = false;
								if (getout2) return PL;
				
						
					} else {
					
						//Single turn through the target angle

						totalTWA *= utils.sign(boat.twa);
					
						double targetBearing = utils.twa2Bearing(boat.twd, totalTWA );

						PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format( "Turn through %.3f degrees", Math.toDegrees(targetTWA) ), false );
						if (Feedback) window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);
						
					}
				
				}
				
				

			}
					
			//Pick the candidate with the shortest elapsed time
			PL = getMinPerformanceLoss(PLList, Feedback);

			if (Feedback && !tack) window.addOutputLine("No tack : Using PL strategy " + PL.Strategy);

			//Add the first node back on to show the distance travelled between the two points
			if (tack) PL.wplist.add(0, wpfrom);

			//Last command has no sleep time
			PL.DCsleepTime[PL.numCommands - 1] = 0 ;

			
			return PL;
			
		} else {
			
			return PL;
			
		}
		
	}
	
	/**
	 * Builds a two-command candidate: steer targetBearing for one recovery period of polar-speed
	 * sailing, then take the rhumb line to wpto. The first command is cc or twa as useCC says, and
	 * the second follows init.steerCC. Each turn's loss is taken off only while efficiency is
	 * above 0.93.
	 */
	private PLCommands makeCommands(currentBoatInfo boat, waypoints wpfrom, waypoints wpto, double targetBearing,
															String Strategy, boolean useCC) throws utils.InterpolationException, GribFactory.GribDateException {
		
		boolean checkTWA = false;
		boolean writeWP = false;
		boolean useVMG = false;
		
		double targetTWA = utils.bearing2twa(boat.twd, targetBearing);
		double midBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(targetTWA)), boat.tws);
		// recoveryTime is in seconds here, so e.g. 10 kts ≈ 5.14 m/s for 30 s gives about 154 m.
		double distanceToTargetPoint = midBS * distance.KTS_TO_MS * init.recoveryTime;		//in metres

		GlobalCoordinates targetPoint = distance.geoFromDist(wpfrom.lat, wpfrom.lon, Math.toDegrees(targetBearing), distanceToTargetPoint, Ellipsoid.Sphere);
		
		waypoints mid1 = wpfrom.clone(wpfrom);
		
		double midTurnPerformanceLoss = getPerformanceLoss(midBS, boat.twa, targetTWA);
		// Turn loss is deducted only above 0.93 efficiency; at or below it the efficiency is left
		// as it is.
		if (mid1.performanceLoss > 0.93){
			mid1.performanceLoss -= midTurnPerformanceLoss;
		}
		
		waypoints mid2 = new waypoints();
		mid2.name = "target";
		mid2.lat = targetPoint.getLatitude();
		mid2.lon = targetPoint.getLongitude();
		
		PLCommands PL = new PLCommands(2);
		
		PL.wplist = new ArrayList<waypoints>();
		
		PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1 , mid2, PL.wplist, checkTWA, writeWP, useVMG, window);
		
		PL.Strategy = Strategy;
		PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000.0);
		
		if (useCC) {
			PL.command[0] = "cc";
			PL.value[0] = targetBearing;
		} else {
			PL.command[0] = "twa";
			PL.value[0] = targetTWA;
		}
		
		PL.delay[0] = 0.0;
		PL.delay[1] = 0.0;
		PL.numCommands = 2;
		
		// End of the first leg; the second leg's bearing is the rhumb line from here to wpto.
		mid1 = PL.wplist.get(PL.wplist.size() - 1);
		
		targetBearing = Math.toRadians( distance.rhumBearing(mid1.lat, mid1.lon, wpto.lat, wpto.lon, false, Ellipsoid.Sphere ));
		if (init.steerCC){

			PL.command[1] = "cc";
			PL.value[1] = targetBearing;
			
		} else {
			
			PL.command[1] = "twa";
			PL.value[1] = utils.bearing2twa(boat.twd, targetBearing);
			
		}
		
		mid2 = wpto.clone(wpto);
		double TWAtoTarget = utils.bearing2twa(boat.twd, targetBearing);
		
		
		double midTargetBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(TWAtoTarget)), boat.tws);
		// Second turn is costed from the first leg's TWA to the TWA towards the target.
		midTurnPerformanceLoss = getPerformanceLoss(midTargetBS, targetTWA, TWAtoTarget);
		
		// mid1 is the waypoint already held in the list, so this changes the list entry itself.
		if (mid1.performanceLoss > 0.93){
			mid1.performanceLoss -= midTurnPerformanceLoss;
		}
		
		PL.performanceLoss = mid1.performanceLoss;
		
		// Appends the second leg to the same list, so elapsed time covers both legs.
		PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1, mid2, PL.wplist, checkTWA, writeWP, useVMG, window);
		PL.elapsedTime = getWPTimeDifference(PL.wplist);

		return PL;
		
	}

	/**
	 * One-leg variant of makeCommands: a single command held for one recovery period, returning
	 * the leg's waypoints without heading to any target.
	 */
	private PLCommands makeSingleCommand(currentBoatInfo boat, waypoints wpfrom, double targetBearing, boolean useCC) throws utils.InterpolationException, GribFactory.GribDateException {

		boolean checkTWA = false;
		boolean writeWP = false;
		boolean useVMG = false;
		
		double targetTWA = utils.bearing2twa(boat.twd, targetBearing);
		double midBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(targetTWA)), boat.tws);
		double distanceToTargetPoint = midBS * distance.KTS_TO_MS * init.recoveryTime;		//in metres

		GlobalCoordinates targetPoint = distance.geoFromDist(wpfrom.lat, wpfrom.lon, Math.toDegrees(targetBearing), distanceToTargetPoint, Ellipsoid.Sphere);
		waypoints mid1 = wpfrom.clone(wpfrom);
		waypoints mid2 = new waypoints();
		
		mid2.name = "target";
		mid2.lat = targetPoint.getLatitude();
		mid2.lon = targetPoint.getLongitude();
		
		PLCommands PL = new PLCommands(1);
		
		PL.wplist = new ArrayList<waypoints>();
		
		double midTurnPerformanceLoss = getPerformanceLoss(midBS, boat.twa, targetTWA);
		if (mid1.performanceLoss > 0.93){
			mid1.performanceLoss -= midTurnPerformanceLoss;
		}
		
		PL.performanceLoss = mid1.performanceLoss;

		PL.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, mid1, mid2, PL.wplist, checkTWA, writeWP, useVMG, window);

		PL.DCsleepTime[0] = (long)  (init.recoveryTime * 1000.0) ;
		
		if (useCC) {
			PL.command[0] = "cc";
			PL.value[0] = targetBearing;
		} else {
			PL.command[0] = "twa";
			PL.value[0] = targetTWA;
		}
		
		PL.delay[0] = 0.0;
		PL.numCommands = 1;

		return PL;
		
		
	}

	//Time between the first and last waypoint of the list
	private long getWPTimeDifference(
			ArrayList<waypoints> wplist) {

		// Needs a non-empty list (an empty one throws); a single waypoint gives 0.
		waypoints wpStart = wplist.get(0);
		waypoints wpEnd  = wplist.get(wplist.size() - 1);
		return wpEnd.arrivalTime - wpStart.arrivalTime;

	}
	
	
	/**
	 * Performance loss of a turn from boatTWA to newTWA.
	 * A turn on the same tack (or from twa 0) loses 1/25 per radian turned,
	 * a tack or gybe loses targetBoatSpeed / 200.
	 * <p>
	 * @param targetBoatSpeed
	 * @param boatTWA
	 * @param newTWA
	 * @return
	 */
	public double getPerformanceLoss(double targetBoatSpeed, double boatTWA, double newTWA) {
		
		double performanceLoss = 0.0;

		// Same-sign turns, or turns from exactly 0, cost radians turned / 25; the degree round
		// trip leaves radians, so a 0.5 rad turn costs 0.02. Any other turn (a tack or gybe) costs
		// speed / 200, e.g. 12 kts costs 0.06.
		if ( (   (utils.sign(boatTWA) == utils.sign(newTWA)) | (boatTWA == 0.0) ) ){
			
			performanceLoss = (Math.toRadians( Math.toDegrees(Math.abs(boatTWA - newTWA))/ 25.0));
			
		} else {
			
			performanceLoss =  targetBoatSpeed / 200.0;
			
		}
			
		return performanceLoss;
		
	}
	
	/**
	 * Linear scan for the smallest elapsedTime; strict less-than keeps the earliest of equal
	 * times, and an empty list makes get(0) throw.
	 */
	public PLCommands getMinPerformanceLoss(ArrayList<PLCommands> PLList, boolean Feedback) {

		long timeCheck = Long.MAX_VALUE;
		int index = 0;
		
		if (Feedback) window.addOutputLine("Performance Loss Solutions under consideration");
		for (int i=0; i < PLList.size(); i++){
			
			PLCommands PL = PLList.get(i);
			if (Feedback) {
				
				window.addOutputLine("Solution "+i+" Strategy : " + PL.Strategy + " Elapsed Time : " + (PL.elapsedTime / 1000.0 ) + " Final PL : "+ String.format("%.3f", PL.performanceLoss * 100.0));
				writeDCWindow(PL, window);
				
			}
			
			if ( PL.elapsedTime < timeCheck){
				
				index = i;
				
				timeCheck = PL.elapsedTime;
				
			} 
			
		}
		
		PLCommands PL = PLList.get(index);
		if (Feedback) {
			
			window.addOutputLine(df.format(Calendar.getInstance().getTime()) + " Using Solution "+index+" Strategy : " + PL.Strategy + " Elapsed Time : " + (PL.elapsedTime / 1000.0 ) + " Final PL : "+ String.format("%.3f", PL.performanceLoss * 100.0));
					
			
		}
		
		return PL;
		
	}

	
	/**
	 * Logs each command with its value in degrees and its sleep in ms; the English locale keeps
	 * '.' as the decimal separator.
	 */
	public static void writeDCWindow(PLCommands PL, Gui window){

	for (int i=0; i < PL.numCommands; i++){
		
		
		window.addOutputLine(PL.command[i] + String.format(Locale.ENGLISH, " %.3f", Math.toDegrees(PL.value[i]) ) + " " + PL.DCsleepTime[i]);
		
	}
	
	}
	
	
}
