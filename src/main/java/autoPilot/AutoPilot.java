/*
 * Runs a client for an online sailing race: it resolves the race server, logs a user on, loads
 * race data and the boat polar, writes polar and course files, then starts background threads for
 * weather (grib), server time sync, boat data, boat choosers, polygons, DC monitoring and NOAA
 * grib downloads. The constructor loops until setRaceData succeeds and then hands control to
 * commandDriver. commandDriver waits on window.gotWeather and window.gotServerTime, which the
 * worker threads set, before it enables the GUI and reads text commands in a loop. Each command
 * starts or stops steering workers, sends timed course commands (DCs) through DCFactory, draws
 * charts with graphicCanvas or writes files. Thread handles, their running flags, token, raceInfo,
 * BP, gf and st are static fields shared by every step, so the startup order matters: logon first,
 * then weather and time sync, then the workers that read st and gf.
 */
package autoPilot;

import courseTime.AISBoatChooser;
import courseTime.Results;
import courseTime.TimedRaceCheck;
import courseTime.makeVMGWaypoints;
import courseTime.whichEnd;

import geometry.DCMonitor;
import geometry.MapPolygon;
import geometry.PolygonManager;

import graphics.graphicCanvas;
import graphics.maydayBoatChooser;

import grib.GribFactory;
import grib.GribFactory.GribDateException;
import grib.GribValues;
import grib.NOAAGrib;

import autoPilot.utils.InterpolationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.gavaghan.geodesy.Ellipsoid;
import org.w3c.dom.Document;

import sun.tools.jar.Main;

/**
 * All run state lives in static fields, so the constructor, commandDriver and the helpers share
 * one session; a second instance would overwrite the first one's threads and data.
 */
public class AutoPilot {
	/**
	 * The plain flags (steerBoat, steerVMG, boatDataThread and the rest) are set when a worker
	 * starts. The *Running flags below decide whether stopBoat is called for that worker, and they
	 * take stopBoat's false return.
	 */
	private static boolean steerBoat = false;
	private static boolean steerVMG = false;
	private static boolean boatDataThread = false;
	private static boolean renderWP = false;
	private static boolean weatherThread = false;
	private static boolean serverJumpThread = false;
	private static boolean serverJumpThreadRunning = false;
	private static boolean weatherThreadRunning = false;
	private static boolean steerBoatRunning = false;
	private static boolean steerVMGRunning = false;
	private static boolean boatDataThreadRunning = false;
	private static boolean boatChooserThreadRunning = false;
	private static boolean AISBoatChooserThreadRunning = false;
	/**
	 * sbtr is shared by the waypoint steering workers (steerBoatThread2, steerWP2) and the
	 * steerVMG worker, so each command that starts one of them first interrupts whatever sbtr
	 * holds, leaving at most one steering thread referenced.
	 */
	private static Thread sbtr;
	private static Thread bdt;
	private static Thread rWP;
	private static Thread wt;
	private static Thread serverJump;
	private static Thread bct;
	private static Thread AISbc;
	private static Thread NGt;
	private static Thread pmt;
	/**
	 * NGTRunning guards against starting a second NOAA grib thread during startup; pmRunning is
	 * true only after the polygon manager is started in AP mode.
	 */
	private static boolean NGTRunning = false;
	private static boolean pmRunning = false;
	/**
	 * Session token from SOL.getSOLToken, copied into init.token on each successful logon; the
	 * command loop reloads it from init.token every iteration.
	 */
	private static String token;
	private static String boatURL;
	private static SOLConnection SOL;
	/**
	 * Polar data is rebuilt by setRaceData on every logon and passed to every steering, routing
	 * and performance-loss object.
	 */
	private static BoatPolar BP;
	private static currentBoatInfo boat;
	private static boatData bd;
	/**
	 * Race description XML from the server; the polar, start_time, tilemap, boat URL and course
	 * waypoints are all read from it.
	 */
	private static Document raceInfo;
	private static GribFactory gf;
	private static Initialise init;
	public static steerVMG svmg;
	public static steerBoatThread2 sbt;
	public static serverTime st;
	public static InetAddress address;
	/**
	 * Default zone of the JVM captured before the constructor replaces the default with GMT.
	 */
	public static TimeZone local;
	private static Collection<Race> races;
	private static maydayBoatChooser boatChooser;
	private static AISBoatChooser AISChooser;
	public static PolygonManager polyMgr;
	/**
	 * startPM is set only in AutoPilot mode and is what starts the PolygonManager and DCMonitor
	 * threads; without it polyMgr and DCMon stay null.
	 */
	private static boolean startPM = false;
	private static boolean startDM = false;
	protected static boolean enableMayday = true;
	/**
	 * When timeBomb is true, AutoGrib mode refuses to run after a fixed cutoff time; beta selects
	 * the beta host by name instead of resolving the main host to an IP address.
	 */
	protected static boolean timeBomb = false;
	protected static boolean beta = false;
	/**
	 * Base URL and host name of the race server, filled in by the constructor before SOLConnection
	 * is created.
	 */
	public static String solURL = new String ();
	public static String solURLText = new String ();

	/**
	 * Waypoint worker started by runVMGAutoPilot. WP sets it to null when it starts
	 * steerBoatThread2 instead, and VPC checks it before drawing the worker's lists.
	 */
	private static steerWP2 sbTV;
	/**
	 * Precision value handed unchanged to serverTime and PolygonManager.
	 */
	private static double precision = 1;
	private static performanceLoss performanceLoss;
	private static makeVMGWaypoints MVp;
	/**
	 * Working waypoint list reused by several commands (WE, VWP, WP, VTR), each of which replaces
	 * it with a new list before use.
	 */
	private static ArrayList<waypoints> wplist = new ArrayList<waypoints>();
	private static DCMonitor DCMon;
	/**
	 * DC monitor thread and its flag are public so code outside this class can see them; NP2 stops
	 * the thread through them.
	 */
	public static Thread DCmt;
	public static boolean DCmrunning;

	/**
	 * Always starts in AutoPilot mode (AP = true); AutoGrib mode needs a caller that passes false.
	 */
	public static void main(String[] args) {
		new AutoPilot(args, true);
	}

	/**
	 * Sets the time zone and cookie handling, picks the server, fetches the race list, builds the
	 * GUI, loops until logon succeeds, runs commandDriver, and exits once the user confirms the
	 * end of the run.
	 */
	public AutoPilot(String[] args, boolean AP) {
		local = TimeZone.getDefault();

		/* Establish Timezone */
		TimeZone tz = TimeZone.getTimeZone("GMT + 0");
		TimeZone.setDefault(tz);

		/* Accept all cookies */
		CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );

		// Name of the jar or class folder this class was loaded from. Running from AutoPilot.jar
		// gives "AutoPilot.jar"; running from a build folder gives the folder name. It appears in
		// the window titles.
		String title = (new File(AutoPilot.class.getProtectionDomain().getCodeSource().getLocation().getPath())).getName();	

		/* See if we are using beta server */
		address = null;
		try {
			// The main host is resolved once and then used by IP address in solURL; the beta host
			// is used by name. If the main host cannot be resolved the process exits with status
			// 0.
			if (!beta) {
				solURLText = "sailonline.org";
				address = InetAddress.getByName(solURLText);
				solURL = "http://" + address.getHostAddress();
			}
			else {
				solURLText = "beta.sailonline.org";
				solURL = "http://" + solURLText;
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			System.exit(0);
		}

		SOL = new SOLConnection();
		// The race list is needed before the GUI exists, because Gui and pauseGUIparam take it to
		// offer a race choice.
		races = SOL.getRaces();

		String GuiTitle;
		// AP mode titles the window "AutoPilot" and enables startPM; otherwise the program runs as
		// "AutoGrib" without polygon or DC monitoring threads.
		if(AP) {
			GuiTitle = "AutoPilot "+title;
			startPM = true;
		} else {
			GuiTitle = "AutoGrib "+title;
		}

		/* Set up GUI*/
		Gui window = new Gui(GuiTitle, races, AP, init);
		// The second tab stays disabled until a logon succeeds, and is enabled again after the
		// loop.
		window.tabs.setEnabledAt(1, false);

		init = new Initialise(args, window, true, AP);
		window.logonSuccess = false;
		
		// Each pass blocks in pauseGUIparam until the user submits logon settings. In AP mode a
		// user rejected by checkBoats ends the process; otherwise the loop repeats until
		// setRaceData returns true.
		while(!window.logonSuccess) {
			brP.pauseGUIparam(init, races, window);

			if(AP) {
				if(!checkBoats(init.username)) {
					/* Exit */
					System.exit(0);
				}
			} else {
				// After the cutoff the window shows a message and the thread sleeps for
				// Integer.MAX_VALUE ms (about 24.8 days), so nothing else runs until the user
				// closes the window. An interrupt or a cutoff that cannot be parsed returns from
				// the constructor.
				if(timeBomb) {
					Date now = Calendar.getInstance().getTime();
					Date dateStart = null;
					DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					try {
						dateStart = df.parse("2016/05/31 00:00:00");
						if(now.getTime() > dateStart.getTime()) {
							window.addOutputLine("This version is no longer valid. Please download a new version.");
							window.addOutputLine("Close window to exit");
							try {
								Thread.sleep(2147483647);	
							} catch (InterruptedException e) {
									return;
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
						return;
					}
				}
			}

			// On success setRaceData has set token, raceInfo, BP and boatURL, which commandDriver
			// needs; on failure the message asks the user to check the log.
			window.logonSuccess = setRaceData(init, window);
			if(!window.logonSuccess) {
				window.addOutputLine("Initialisation of "+init.username+" for race "+init.race_id+" failed. Review errors for reason");
			}
		}
		window.tabs.setEnabledAt(1, true);

		// enter main GUI loop
		commandDriver(init, boatURL, BP, window);

		/* Write current user parameters to properties file */
		init.writeValues();

		Date now = Calendar.getInstance().getTime();
		window.addOutputLine("\n"+now.toString()+" ... End of " + AutoPilot.class.getName());
		window.addCommandLine("Run complete. Press OK to finish.", false);
		// Waits for the user to press OK so the final log stays visible, then exits the JVM, which
		// also ends any worker threads still running.
		brP.pauseGUI(window);
		System.exit(0);
	}	
	/* start the server threads and process commands from the GUI */
	private static void commandDriver(Initialise init, String boatURL, BoatPolar BP, Gui window) {
		String Message;
		Message = " processing stopped";

		// Buttons that need weather or server time stay disabled until the waits below finish.
		steerBoat = false;
		steerVMG = false;
		window.checkDC.setEnabled(false);
		window.writeWP.setEnabled(false);

		/* Autopilot functions */
		if (init.AP) {
			window.writeVWP.setEnabled(false);
			window.checkVWP.setEnabled(false);
			window.loadVWP.setEnabled(false);
			window.checkVWP1.setEnabled(false);
			window.loadVWP1.setEnabled(false);
			window.checkTimedRaceVMC.setEnabled(false);
			window.checkTimedRaceVMG.setEnabled(false);
			window.runTimedRaceVMG.setEnabled(false);
			window.checkCourseTimedRaceVMC.setEnabled(false);
			window.checkWPVMC.setEnabled(false);
			window.convertVMGtoDC.setEnabled(false);
			window.whichEndBoat.setEnabled(false);
			window.whichEndLatLon.setEnabled(false);
		}
		
		/* General functions */
		window.DCDelete.setEnabled(false);
		window.selectTileLibrary.setEnabled(false);
		window.selectcourseWPFile2.setEnabled(false);

		boolean notDone = true;

		// A weather thread still flagged as running is interrupted before a new GribFactory
		// replaces wt.
		if (weatherThreadRunning) {
			weatherThreadRunning = stopBoat(wt, "Waypoint"+Message, window);
		}

		/* interpolate grib file */
		if(init.useWeatherServer) {	
			gf = new GribFactory(init, SOL, raceInfo, window);
			wt = new Thread(gf);
			wt.start();
			window.gotWeather = false;
			weatherThreadRunning = true;
			weatherThread = true;
			while(!window.gotWeather) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		} else {
			window.gotWeather = true;
		}
		
		/* start server time synchronisation */
		if(init.useDataServer) {
			// serverTime gets the race start_time element, the grib factory and the polar; other
			// workers read boat state and server time from st.
			st = new serverTime(AutoPilot.boatURL, init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), gf, BP, precision, window);
			serverJump = new Thread(st);
			serverJump.start();
			window.gotServerTime = false;
			serverJumpThreadRunning = true;
			serverJumpThread = true;
		} else {
			window.gotServerTime = true;
		}
		DCSet DCset = new DCSet();
		// The new DCSet is replaced at once by the list DCFactory.loadDCArray returns.
		DCset = DCFactory.loadDCArray(init.token, window);
		window.addOutputLine("Server syncronisation starting");

		// Uses non-short-circuit operators: & binds tighter than |, so this reads (time not synced
		// AND data server used) OR (weather missing AND weather server used). With the data server
		// off, gotServerTime was set true above, so only the weather term can hold the loop.
		while (!window.gotServerTime & init.useDataServer | !window.gotWeather & init.useWeatherServer) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
		// Flags set true only to get past the wait go back to false, so they again mean "received"
		// rather than "skipped"; the AP wait below also checks useWeatherServer and does not block
		// on them.
		if(!init.useDataServer) window.gotServerTime = false;
		if(!init.useWeatherServer) window.gotWeather = false;

		// Mayday and AIS chooser threads need boat data. The polygon manager and DC monitor also
		// need startPM (AP mode), and DCMon must be created after polyMgr because it is built from
		// it.
		if(init.useDataServer) {
			boatChooser = new maydayBoatChooser(init, window);
			bct = new Thread(boatChooser);
			bct.start();
			boatChooserThreadRunning = true;
			window.selectMaydayBoats.setEnabled(true);

			AISChooser = new AISBoatChooser(init, window);
			AISbc = new Thread(AISChooser);
			AISbc.start();
			AISBoatChooserThreadRunning = true;
			window.selectAISBoats.setEnabled(true);
			window.selectAISBoats2.setEnabled(true);
			if (startPM) {
				polyMgr = new PolygonManager(st, init, raceInfo, precision, window);
				pmt = new Thread(polyMgr);
				pmt.start();
				pmRunning = true;
				DCMon = new DCMonitor(st, polyMgr, window);
				DCmt = new Thread(DCMon);
				DCmt.start();
				DCmrunning = true;
			}
		}
		
		window.addOutputLine("Server syncronisation started and ready");

		// The boat data worker reads from st, so it starts only if the time sync thread was
		// started.
		if (serverJumpThreadRunning) {	
			bd = new boatData(st, init, BP, window);
			bdt = new Thread(bd);	
			bdt.start();
			boatDataThreadRunning = true;
			boatDataThread = true;
			window.tabs.setEnabledAt(2, true);
		}
		
		if(boatDataThreadRunning) window.tabs.setEnabledAt(2, true);
		if(boatChooserThreadRunning) window.selectMaydayBoats.setEnabled(true); else window.selectMaydayBoats.setEnabled(false);

		/* Autopilot functions */
		if (init.AP) {
			window.loadWP.setEnabled(true);
			window.writeWP.setEnabled(true);
			window.button.setEnabled(true);
			window.writeVWP.setEnabled(true);
			window.checkVWP.setEnabled(true);
			window.loadVWP.setEnabled(true);
			window.checkVWP1.setEnabled(true);
			window.checkWP1.setEnabled(true);
			window.checkTimedRaceVMC.setEnabled(true);
			window.checkTimedRaceVMG.setEnabled(true);
			window.runTimedRaceVMG.setEnabled(true);
			window.loadVWP1.setEnabled(true);
			window.checkCourseTimedRaceVMC.setEnabled(true);
			window.checkWPVMC.setEnabled(true);
			window.convertVMGtoDC.setEnabled(true);
			window.whichEndBoat.setEnabled(true);
			window.whichEndLatLon.setEnabled(true);
			window.tabs.setEnabledAt(3, true);

			while (!window.gotWeather & init.useWeatherServer) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	

			if (init.useNOAAServer & init.useWeatherServer & !NGTRunning) {
				NOAAGrib ng = new NOAAGrib(init, gf.gh, false, window);
				NGt = new Thread(ng);
				NGt.start();
				NGTRunning = true;
				window.addOutputLine("NOAA Grib server started and ready");
			}
		}
		
		/* General Functions */
		if (serverJumpThreadRunning & weatherThreadRunning) {
			window.checkDC.setEnabled(true);
			window.writeWP.setEnabled(true);
		}
		window.DCRefresh.setEnabled(true);
		window.DCbutton.setEnabled(true);
		window.checkWP.setEnabled(true);
		window.DCDelete.setEnabled(true);
		window.selectTileLibrary.setEnabled(true);
		window.selectcourseWPFile2.setEnabled(true);

		/* enable performance loss */
		performanceLoss = new performanceLoss(init, st, gf, BP, window);
		
		// Single flag code 29 is hoisted when a mayday call is configured. The announcement names
		// the configured boat list, or "Everyone" when the list is empty, and is sent with message
		// type 7.
		int[] flaglist = new int[1];
		flaglist[0] = 29;
		if(init.makeMaydayCall) {
			String respondents;
			if(init.maydayBoatList.length()> 0) {
				respondents = init.maydayBoatList;
			} else {
				respondents = "Everyone";
			}
			try {
				DCFactory.sendMessage(token,"Mayday monitoring active with respondents "+respondents, 7);
			} catch (IOException e) {
				e.printStackTrace();
			}
			hoistMaydayFlag(init, st.boat, flaglist);
		}
		
		/* enter main loop */
		while (notDone) {
			String commandAreaData;

			commandAreaData  = "WP - Use the waypoint file  MU,<P/S> - Max VMG to windward         MD,<P,S> - Max VMG downwind\n";
			commandAreaData += "TM - Tack now to Max VMG    CC,<brg> - Change to bearing           TT,<twa> - Change to TWA\n";
			commandAreaData += "GM - Gybe now to Max VMG    CP,<brg> - Change to brg with min PL   TP,<twa> - Change to TWA with min PL\n";
			commandAreaData += "MS,<P/S> - Max speed        DD - Delete all DC's                   PS - Stop waypoint/TWA processing\n";
			commandAreaData += "<+->M,<lat>,<lon> - Navigate towards that mark                     X - Exit normally";

			window.addCommandLine(commandAreaData,false);
			String command = brP.pauseGUI(window);
			String[] params = command.split(",");
			window.addOutputLine("Processing : "+command+" with "+params.length+" arguments");
			// Refreshed each pass because NP2 can log on again and replace init.token.
			token = init.token;
			boolean useVMG = true;
			
			switch (params[0].toUpperCase()) {
			// PC expects five values after the name: lat, lon, current TWA in degrees, new TWA in
			// degrees and efficiency in percent.
			case "PC":
				checkPerformanceLoss(params, window);
				break;

			// Ends the loop after interrupting the steering, chart, boat data, time sync, NOAA and
			// weather threads whose flags are set.
			case "X":
				notDone = false;
				
				if (steerBoatRunning) {
					steerBoat = stopBoat(sbtr, "Waypoint"+Message, window);
				}
				
				if (steerVMGRunning){
					steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
				}
				
				if (renderWP) {
					renderWP = stopBoat( rWP,"Checker"+Message, window);
				}

				if (boatDataThreadRunning) {
					boatDataThreadRunning = stopBoat(bdt, "Boat data"+Message, window);
				}

				if (serverJumpThreadRunning) {
					serverJumpThreadRunning = stopBoat(serverJump, "Server Jump "+Message, window);
				}

				if(NGTRunning) {
					NGTRunning = stopBoat(NGt, "NOAA grib download "+Message, window);
				}
				
				if(weatherThreadRunning) {
					weatherThreadRunning = stopBoat(wt, "Weather "+Message, window);
				}

				break;

			// Mode 2 tells steerVMG to hold maximum speed (MU passes 1, MD passes 0). With no
			// second value the current tack is kept through checkTack; otherwise only an exact "P"
			// after upper-casing selects port, so "p" gives port and "PORT" or "S" gives
			// starboard.
			case "MS":
				boolean port = false;
				if(params.length < 2) {
					/* Use current tack */
					port = checkTack(st, token, window);					
				} else {
					if(params[1].toUpperCase().matches("P")) port=true;
				}
				
				// Both steering kinds use sbtr, so a running one is interrupted before the new
				// steerVMG thread takes its place; the VWP sailing check buttons are disabled with
				// it.
				if(steerBoatRunning) {
					steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
					window.checkVWPSailing.setEnabled(false);
					window.checkVWPSailing1.setEnabled(false);
				}

				if(steerVMGRunning) {
					steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
				}

				DCset = DCFactory.loadDCArray(token, window);
				// Only MS stores its worker in the public svmg field; the other max-VMG cases pass
				// a different reference to their threads.
				AutoPilot.svmg = new steerVMG(token, init, st, DCMon, gf, port, 2, BP, window);
				sbtr = new Thread(AutoPilot.svmg);
				sbtr.start();
				steerVMGRunning = true;
				steerVMG = true;
				break;

			// Max VMG upwind, mode 1, with the same tack rules as MS.
			case "MU":
				port = false;
				if(params.length < 2) {
					/* Use current tack */
					port = checkTack(st, token, window);					
				} else {
					if(params[1].toUpperCase().matches("P")) port=true;
				}
				
				if(steerBoatRunning) {
					steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
					window.checkVWPSailing.setEnabled(false);
					window.checkVWPSailing1.setEnabled(false);
				}
				if(steerVMGRunning) {
					steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
				}		
				DCset = DCFactory.loadDCArray(token, window);
				steerVMG svmg = new steerVMG(token, init, st, DCMon, gf, port, 1, BP, window);
				sbtr = new Thread(svmg);
				sbtr.start();
				steerVMGRunning = true;
				steerVMG = true;
				break;

			// Max VMG downwind, mode 0, with the same tack rules as MS.
			case "MD":
				port = false;
				if(params.length < 2) {
					/* Use current tack */
					port = checkTack(st, token, window);					
				} else {
					if(params[1].toUpperCase().matches("P")) port=true;
				}
				
				if(steerBoatRunning) {
					steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
					window.checkVWPSailing.setEnabled(false);
					window.checkVWPSailing1.setEnabled(false);
				}
				if(steerVMGRunning) {
					steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
				}		
				DCset = DCFactory.loadDCArray(token, window);
				svmg = new steerVMG(token, init, st, DCMon, gf, port, 0, BP, window);
				sbtr = new Thread(svmg);
				sbtr.start();
				steerVMGRunning = true;
				steerVMG = true;
				break;

			// Expects "M,<control>,<lat>,<lon>", e.g. "M,+,45.1,-3.2" gives control "+" and the
			// mark at 45.1, -3.2. Fewer than four parts is rejected, and unparseable coordinates
			// leave the switch.
			case "M":
				if (params.length < 4) {
					window.addOutputLine("M command invalid. Missing paramaters");	
				} else {
					waypoints wp = new waypoints();
					wp.name = "Auto Mark";
					wp.control = params[1].toUpperCase();
					try {
					wp.lat = Double.parseDouble(params[2]);
					wp.lon = Double.parseDouble(params[3]);
					} catch (NumberFormatException e) {
						window.addOutputLine("Invalid coordinates "+params[1]+", "+params[2]+". Not processed");
						break;
					}
					
					// The single mark gets its type from the steering flags and is passed with
					// loadFile false, so runVMGAutoPilot routes to it instead of reading a
					// waypoint file.
					waypoints.checkWPType(wp, init.steerCC, init.usePerformanceLoss, true);
					ArrayList<waypoints> aplist = new ArrayList<waypoints> ();
					aplist.add(wp);
					runVMGAutoPilot(init, raceInfo, gf, BP, st, false, false, aplist, window);
				}
				break;
				
			// Reads the current DC list from the server. If text is selected in the DC area, only
			// the selected lines are deleted: each is matched to a server entry by the key
			// time+command+values, which also supplies the server ids. With no selection every
			// downloaded DC is deleted.
			case "DD":
				/* Get current DC list from server */
				DCset = DCFactory.getDCListFromServer(token, window);
				DCSet selectedDCSet = new DCSet();
				if(DCset.DClist.size() > 0) {
					/* check if there is any selected text */
					DCSet finalDCSet = new DCSet();
					String selectedDC = window.DCArea.getSelectedText();
					if(selectedDC != null) {
						/* selected, so build list of selected DC's */
						selectedDCSet = DCFactory.loadDCTextArea(false, false, selectedDC, window);
						/* check which DC's to delete */
						String hmDC;
						DCFactory dc;
						for (int i = 0; i < selectedDCSet.DClist.size(); i++) {
							dc = selectedDCSet.DClist.get(i);
							hmDC = DCset.DCHashMap.get(dc.time + dc.command + dc.values);
							if (hmDC == null) {
							} else {
								dc.ids = hmDC;
								finalDCSet.DClist.add(dc);
							}
						}					
					}else {
						/* none selected, so use all downloaded DC's */
						finalDCSet = DCset;
					}
					// showConfirmDialog returns 0 for Yes, so starting from 1 means nothing is
					// deleted unless Yes is pressed.
					int i = 1;
					if(finalDCSet.DClist.size() > 0) {
						i = JOptionPane.showConfirmDialog(window, "OK to delete "+finalDCSet.DClist.size()+" DC's?", "Delete DC's", JOptionPane.YES_NO_OPTION);
						if(i == 0) {
							try {
								DCset = DCFactory.deleteDClist(token, finalDCSet, true, window);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							window.addOutputLine(Calendar.getInstance().getTime().toString()+" DC delete cancelled.");
						}
						window.addOutputLine(Calendar.getInstance().getTime().toString()+" DC delete complete");
					}
				} else {
					window.addOutputLine(Calendar.getInstance().getTime().toString()+" No DC's to delete.");

				}
				// The DC view is redrawn from DCset, which holds deleteDClist's result if a delete
				// ran and the downloaded list otherwise; DCchange marks the view as changed.
				DCFactory.writeDCArrayToWindow(DCset, window);
				window.DCchange = true;
				break;

			case "DR":
				DCset = DCFactory.loadDCArray(token, window);
				window.addOutputLine(Calendar.getInstance().getTime().toString()+" DC refresh complete.");
				break;

			// Switches tack downwind (mode 0). checkTack reads a negative twa as port, while here
			// a negative twa gives starboard, so the worker is started on the side opposite the
			// current one.
			case "GM":
				if(st.boat.twa < 0) {
					port = false;
				} else {
					port=true;
				}
				if(steerBoatRunning) {
					steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
					window.checkVWPSailing.setEnabled(false);
					window.checkVWPSailing1.setEnabled(false);
				}
				if(steerVMGRunning) {
					steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
				}		
				DCset = DCFactory.loadDCArray(token, window);
				svmg = new steerVMG(token, init, st, DCMon, gf, port, 0, BP, window);
				sbtr = new Thread(svmg);
				sbtr.start();
				steerVMGRunning = true;
				steerVMG = true;
				break;
				
			// Same tack switch as GM but upwind (mode 1).
			case "TM":
				if(st.boat.twa < 0) {
					port = false;
				} else {
					port=true;
				}
				if(steerBoatRunning) {
					steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
					window.checkVWPSailing.setEnabled(false);
					window.checkVWPSailing1.setEnabled(false);
				}
				if(steerVMGRunning) {
					steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
				}		
				DCset = DCFactory.loadDCArray(token, window);
				svmg = new steerVMG(token, init, st, DCMon, gf, port, 1, BP, window);
				sbtr = new Thread(svmg);
				sbtr.start();
				steerVMGRunning = true;
				steerVMG = true;
				break;	
				
			// Draws the DC monitor's waypoint list over the race map with the live boat.
			case "DB":
				String Title = "DC BBQ Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
				ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();				
				graphicCanvas gc = new graphicCanvas(init, DCMon.wplist, plotWPList, st.raceInfo, st.boat, Title, window);
				Thread rWP = new Thread(gc);
				rWP.start();
				
				break;

			case "VC":
				checkVMGWaypoints(init, useVMG, window);
				break;

			// Chooser includes csv files and skips the duplicate check; with no data server the
			// boat drawn is a fresh currentBoatInfo for the user.
			case "WC":
				ArrayList<waypoints> graphicsWPList = new ArrayList<waypoints>(); 
				plotWPList = new ArrayList<waypoints>(); 
				graphicsWPList = getWPList(init, useVMG, true, false, window);
				currentBoatInfo bdata = new currentBoatInfo(init.username);
				if (init.useDataServer) {
					bdata = st.boat;
				}
				if (graphicsWPList.size() == 0) {
					window.addOutputLine("No waypoints loaded from waypoint file "+init.wayPointFile);
				} else {
					Title = "Waypoint Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
					gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, bdata, Title, window);
					AutoPilot.rWP = new Thread(gc);
					AutoPilot.rWP.start();
					renderWP = true;
				}
				break;
				
			// A convert failure leaves the empty list, so the command reports that nothing was
			// generated. A name containing neither ".wpt" nor ".gpx" gets ".wpt" added, e.g.
			// "route" becomes "route.wpt". A name with ".gpx" is written as GPX, and "race.gpx"
			// uses "race" as the route name.
			case "WWP":
				// convert DC's to waypoints and write them to a file
				graphicsWPList = new ArrayList<waypoints>(); 
				try {
					graphicsWPList = convertDC2WP.convert(init, raceInfo, st, gf, BP, false, window);
				} catch (InterpolationException e) {
				}
				if (graphicsWPList.size() == 0) {
					window.addOutputLine("No waypoints generated from DC's");
				} else {
					File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select output waypoint file", "Waypoint Files", new String[]{"wpt", "gpx"}, "");
					if(selectedFile != null) {
						String inFileName = selectedFile.getAbsolutePath();
						boolean writewpt  = true;
						if ((inFileName.indexOf(".wpt",0) == -1) & (inFileName.indexOf(".gpx",0) == -1)) {
							/* No suffix so add */
							inFileName += ".wpt";
						}
						if (inFileName.indexOf(".gpx",0) > -1) {
							writewpt = false;
						}
						if (writewpt) {
							waypoints.Dump(init, graphicsWPList, inFileName, false, init.AP);
						} else {
							waypoints.WriteWPGpx(selectedFile.getName().substring(0, selectedFile.getName().indexOf(".gpx",0)), inFileName, graphicsWPList, window);
						}
						window.addOutputLine("Created waypoint file "+inFileName);
					}
				}

				break;

			// params[1] picks the start: "B" uses the boat's position and server time stamp; "C"
			// uses the GUI start position "lat,lon" and init.startTime. The break inside the catch
			// only leaves the inner switch, so parseError is what leaves the outer one.
			case "WE":
				Date now = null;
				GribValues gv;
				waypoints wpfrom = new waypoints();
				boat = new currentBoatInfo(st.boat.boatName);
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				boolean parseError = false;
				
				switch (params[1]) {
				case "B":
					// The position and time are taken from a clone, so the start point does not
					// move while the route is worked out; boat is then pointed at the live st.boat
					// for drawing.
					boat = boat.clone(st.boat);
					wpfrom.lat = boat.lat;
					wpfrom.lon = boat.lon;
					wpfrom.arrivalTime = (long) boat.serverTimeStamp;
					boat = st.boat;
					break;
				case "C":
					String[] coords = init.DCstartPos.split(",");
					if (coords.length > 1) {
						try {
							wpfrom.lat = Double.parseDouble(coords[0]);
							wpfrom.lon = Double.parseDouble(coords[1]);
						} catch (NumberFormatException e) {
							parseError = true;
							JOptionPane.showMessageDialog(window, "Could not parse start coordinates "+init.DCstartPos, "Which End Checker", JOptionPane.ERROR_MESSAGE);
							break;
						}
						/* get time to start grib for course */
						try {
							Date start = df.parse(init.startTime);
							wpfrom.arrivalTime = start.getTime();
						} catch (ParseException e) {
							parseError = true;
							JOptionPane.showMessageDialog(window, "Could not parse start date "+init.startTime, "Which End Checker", JOptionPane.ERROR_MESSAGE);
						}
					}
					break;
				}
				if (parseError) break;
				
				wplist = new ArrayList<waypoints>();
				// makeVMGWaypoints is built on an empty list; whichEnd.Finish works out the route
				// from wpfrom. Grib date or interpolation errors are only printed.
				MVp = new makeVMGWaypoints(init, wplist, gf, BP, st, window);
				try {
					graphicsWPList = whichEnd.Finish(MVp, wpfrom, window);

					plotWPList = new ArrayList<waypoints>(); 

					if (graphicsWPList.size() == 0) {
						window.addOutputLine("No waypoints loaded from waypoint file "+init.wayPointFile);
					} else {
						Title = "Which End Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
						gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, boat, Title, window);
						AutoPilot.rWP = new Thread(gc);
						AutoPilot.rWP.start();
						renderWP = true;
					}

				} catch (GribDateException | InterpolationException e) {
					e.printStackTrace();
				}
				break;
				
			// Builds a VMG route from the waypoint file and writes MVp.APWaypointList, not the
			// drawn list, using the same ".wpt"/".gpx" naming rules as WWP.
			case "VWP":
				graphicsWPList = new ArrayList<waypoints>(); 
				wplist = new ArrayList<waypoints>();
				wplist = getWPList(init, useVMG, false, true, window);
				MVp = new makeVMGWaypoints(init, wplist, gf, BP, st, window);
				if (wplist.isEmpty()) {
					window.addOutputLine("No waypoints loaded from waypoint file "+init.wayPointFile);
				} else {
					try {
						graphicsWPList = MVp.makeRouteFromWaypoints(useVMG, true);
					} catch (InterpolationException e) {
					}
				}

				if (graphicsWPList.isEmpty()) {
					window.addOutputLine("No waypoints generated from DC's");
				} else {
					File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select output waypoint file", "Waypoint Files", new String[]{"wpt", "gpx"}, "");
					if(selectedFile != null) {
						String inFileName = selectedFile.getAbsolutePath();
						boolean writewpt  = true;
						if ((inFileName.indexOf(".wpt",0) == -1) & (inFileName.indexOf(".gpx",0) == -1)){
							inFileName += ".wpt";
						}
						if (inFileName.indexOf(".gpx",0) > -1) {
							writewpt = false;
						}
						if(writewpt) {
							waypoints.Dump(init, MVp.APWaypointList, inFileName, false, init.AP);
						} else {
							waypoints.WriteWPGpx(selectedFile.getName().substring(0, selectedFile.getName().indexOf(".gpx",0)), inFileName, MVp.APWaypointList, window);
						}
						window.addOutputLine("Created waypoint file "+inFileName);
					}
				}
				break;
				
			// Same check as VC but routes without VMG.
			case "WPCVMC":
				checkVMGWaypoints(init, false, window);
				break;

			// Needs boat data. It draws the file's waypoints, then loads the file again through
			// loadWPFile, which shows the confirmation table, and starts steerBoatThread2 on the
			// confirmed list.
			case "WP":
				if(!init.useDataServer) {
					window.addOutputLine("Boat data server is not enable. Enable first");
				} else {
					graphicsWPList = new ArrayList<waypoints>(); 
					plotWPList = new ArrayList<waypoints>(); 
					graphicsWPList = getWPList(init, useVMG, false, true, window);
					bdata = new currentBoatInfo(init.username);
					if (init.useDataServer) {
						bdata = st.boat;
					}
					if (graphicsWPList.size() == 0) {
						window.addOutputLine("No waypoints loaded from waypoint file "+init.wayPointFile);
					} else {
						Title = "Waypoint Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
						gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, bdata, Title, window);
						AutoPilot.rWP = new Thread(gc);
						AutoPilot.rWP.start();
						renderWP = true;
					}
					
					/* steer boat following waypoints */
					wplist = new ArrayList<waypoints>();
					boolean wpLoaded = false;

					// chooseFile false makes loadWPFile use init.wayPointFile, which getWPList has
					// just set if the user picked a file.
					wplist = loadWPFile(init, false, useVMG, true, window);
					if(wplist.size() > 0) {
						wpLoaded = true;
					}

					if (wpLoaded) {
						if (steerBoatRunning) {
							steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
						}
						if (steerVMGRunning){
							steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
						}
						DCset = DCFactory.loadDCArray(token, window);
						steerBoatThread2 sbt = new steerBoatThread2(init, st, DCMon, wplist, BP, DCset, true, window);
						// Cleared so VPC does not draw the lists of an earlier steerWP2 worker
						// while steerBoatThread2 steers.
						sbTV = null;
						sbtr = new Thread(sbt);
						sbtr.start();
						steerBoatRunning = true;
						steerBoat = true;
					} else {
						window.addOutputLine("No waypoints loaded. Nothing done");
						window.checkVWPSailing.setEnabled(false);
						window.checkVWPSailing1.setEnabled(false);
					}
				}
				break;
				
			case "VP":
				runVMGAutoPilot(init, raceInfo, gf, BP, st, false,  window);
				break;
				
			case "PS":
				if (steerBoatRunning) {
					steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
					window.checkVWPSailing.setEnabled(false);
					window.checkVWPSailing1.setEnabled(false);
				}
				if(steerVMGRunning) {
					steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
				}
				break;

			// Saves the best timed-race start time from the GUI first; runVMGAutoPilot then uses
			// it with the course start position.
			case "VTRR":
				init.bestTRStartTime = window.bestTRStartTime.getText();
				init.writeValues();
				runVMGAutoPilot(init, raceInfo, gf, BP, st, true, window);
				break;
				
			// params[1] is a key: 1 routes the file waypoints with VMG, 2 without VMG, 3 or more
			// uses the race course waypoints without VMG. e.g. "VTR,3". init.chooseFile is turned
			// off for the run so the file named in the timed-race field is used, and it is
			// restored afterwards.
			case "VTR":
				boolean useCourseWaypoints = false;
				
				boolean chooseFile = init.chooseFile;
				window.TRRunning = true;
				init.chooseFile = false;
				init.wayPointFile = window.wayPointFile1.getText();
				int key = Integer.parseInt(params[1]);
				
				if(key > 1) useVMG=false;
				if(key > 2) useCourseWaypoints = true;
				
				wplist = new ArrayList<waypoints>();
				bdata = new currentBoatInfo(init.username);
				// The boat drawn is placed at the first course waypoint from st, not at its live
				// position.
				waypoints start = st.courseWPlist.get(0);
				bdata.lon = start.lon;
				bdata.lat = start.lat;
				
				if(useCourseWaypoints) {
					// The first and the last two course entries are dropped, and each remaining
					// one is given wpType 3 before the timed race runs.
					wplist = waypoints.getCourseWaypoints(init, raceInfo, false, 0.0, 0.0, 0.0, 0.0, false, window);
					wplist.remove(0);
					wplist.remove(wplist.size()-1);
					wplist.remove(wplist.size()-1);
					for (int i = 0; i< wplist.size(); i++) {
						waypoints wp = wplist.get(i);
						wp.wpType = 3;
						wplist.set(i, wp);
					}
				} else {
					wplist = getWPList(init, useVMG, false, true, window);
				}
				if (wplist.isEmpty()) {
					window.addOutputLine("No waypoints loaded from waypoint file "+init.wayPointFile);
				} else {
					TimedRaceCheck trc = new TimedRaceCheck(init, gf, BP, st, wplist, window);
					// hasResult false is reported in the timed-race log; an empty result list gets
					// an error dialog; otherwise the result route is drawn with the input
					// waypoints.
					Results r = trc.runTimedRace(useVMG);
					if(!r.hasResult) {
						window.addTRLine("No waypoints created", true);
					}

					else if (r.wplist.isEmpty()) {
						JOptionPane.showMessageDialog(window, "No waypoints created", "Timed Race Checker", JOptionPane.ERROR_MESSAGE);
						window.addOutputLine("No waypoints created");
					} else {
						Title = "Timed Race Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
						gc = new graphicCanvas(init, r.wplist, wplist, raceInfo, bdata, Title, window);
						AutoPilot.rWP = new Thread(gc);
						AutoPilot.rWP.start();
						renderWP = true;
					}
				}
				init.chooseFile = chooseFile;
				init.writeValues();
				window.TRRunning = false;
				useVMG = true;
				break;

			// Prints distance and bearing between "BC,lat1,lon1,lat2,lon2" by several methods and
			// ellipsoids to standard output; distances are multiplied by BP.M_TO_NM.
			case "BC":
				// testing code to run great circle calculations
				if (params.length < 5) {
					window.addOutputLine("BC command invalid. Missing paramaters");
				} else {
					waypoints wp = new waypoints();
					waypoints wp1 = new waypoints();
					wp.name = "Auto Mark Port";
					wp.lat = Double.parseDouble(params[1]);
					wp.lon = Double.parseDouble(params[2]);
					wp1.lat = Double.parseDouble(params[3]);
					wp1.lon = Double.parseDouble(params[4]);

					double dist = distance.distFrom(wp.lat, wp.lon, wp1.lat, wp1.lon) * BP.M_TO_NM;
					double bearing = distance.azimuthFromGeo1(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.Sphere);
					System.out.println("DIST : "+dist+" BEAR WG :"+bearing);

					bearing = distance.Bearing(wp.lat, wp.lon, wp1.lat, wp1.lon);
					System.out.println("STD:"+bearing);
					/* Test different ellipsoids */
					bearing = distance.azimuthFromGeoSphere(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.ANS);
					System.out.println("ANS: "+bearing);

					bearing = distance.azimuthFromGeoSphere(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.Clarke1858);
					System.out.println("CLARK1858: "+bearing);

					bearing = distance.azimuthFromGeoSphere(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.Clarke1880);
					System.out.println("CLARK1880: "+bearing);

					bearing = distance.azimuthFromGeoSphere(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.GRS67);
					System.out.println("GRS67: "+bearing);

					bearing = distance.azimuthFromGeoSphere(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.GRS80);
					System.out.println("GR80: "+bearing);

					bearing = distance.azimuthFromGeoSphere(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.Sphere);
					System.out.println("Sphere: "+bearing);
					dist = distance.distFromGeo(wp.lat, wp.lon, wp1.lat, wp1.lon, Ellipsoid.Sphere) * BP.M_TO_NM;
					System.out.println("DIST Sphere:"+dist);

					bearing = distance.azimuthFromGeoSphere(wp.lat, wp.lon, wp1.lat, wp1.lon, false, Ellipsoid.WGS72);
					System.out.println("WGS72: "+bearing);

					dist = distance.rhumDistance(wp.lat, wp.lon, wp1.lat, wp1.lon) * BP.M_TO_NM;
					System.out.println("DIST Rhumb:"+dist);
					bearing = distance.rhumBearing(wp.lat, wp.lon, wp1.lat, wp1.lon);
					System.out.println("Rhumb: "+bearing);
				}
				break;
				
			// Only stores the course file name from the GUI field; nothing is loaded here.
			case "SF":
				init.courseWPFile = window.courseWPFile.getText();
				break;

			case "NS":
				brP.guiParamChange(init, window);

				break;

			case "RP":
				brP.guiParamChange(init, window);
				break;
				
			// Starts a NOAA grib download thread on the current grib handler.
			case "NGT":
				NOAAGrib ng = new NOAAGrib(init, gf.gh, false, window);
				NGt = new Thread(ng);
				NGt.start();
				NGTRunning = true;
	
				break;
	
			// Interrupts the NOAA thread if one is flagged and clears the flag.
			case "NGS":
				if (NGTRunning) NGt.interrupt();
				NGTRunning = false;
				break;
				
			// Calls run() directly, so the download runs on this thread and the command loop waits
			// until it finishes.
			case "NG":
				ng = new NOAAGrib(init, gf.gh, true, window);
				ng.run();
				break;

				
			// Applies changed GUI settings, stops every worker, logs on again and repeats the
			// startup steps from the top of commandDriver; a change to one copy of those steps
			// must be made in the other as well.
			case "NP2":
			
				brP.guiParamChange(init, window);
				
				/* stop / restart everything */
				/* reset GUI */
				window.tabs.setEnabledAt(2, false);
				window.addOutputLine("Preparing to stop thread processing");
				
				if (steerBoatRunning) {
					steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
					window.checkVWPSailing.setEnabled(false);
					window.checkVWPSailing1.setEnabled(false);
				}
				if(steerVMGRunning) {
					steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
				}
				window.DCRefresh.setEnabled(false);
				window.DCbutton.setEnabled(false);
				window.checkDC.setEnabled(false);
				window.writeWP.setEnabled(false);
				if(init.AP) {
					window.loadWP.setEnabled(false);
				}
				window.checkWP.setEnabled(false);
				window.button.setEnabled(false);
				window.selectMaydayBoats.setEnabled(false);
				window.addOutputLine("Preparing to stop boat data and weather processing");
				
				/* stop threads - boat data */

				if (boatDataThreadRunning) {
					boatDataThreadRunning = stopBoat(bdt, "Boat data"+Message, window);
				}
				if (boatChooserThreadRunning) {
					boatChooserThreadRunning = stopBoat(bct, "Boat Chooser GUI"+Message, window);
				}
				if (AISBoatChooserThreadRunning) {
					AISBoatChooserThreadRunning = stopBoat(AISbc, "AIS Boat Chooser GUI"+Message, window);
				}
				if (weatherThreadRunning) {
					weatherThreadRunning = stopBoat(wt, "Weather "+Message, window);
				}
				if (serverJumpThreadRunning) {
					// gotServerTime is cleared before the sync thread stops, so the wait below
					// needs a new sync.
					window.gotServerTime = false;
					serverJumpThreadRunning = stopBoat(serverJump, "Server synchronisation "+Message, window);
				}
				if (NGTRunning) {
					NGTRunning = stopBoat(NGt, "NOAA grib download "+Message, window);
				}
				if (pmRunning) {
					pmRunning = stopBoat(pmt, "Polygon Manager "+Message, window);
				}
				if (DCmrunning) {
					DCmrunning = stopBoat(DCmt, "DC Monitor "+Message, window);
				}

				window.logonSuccess = false;
				// The first attempt uses the settings just applied; after a failure the user is
				// asked for new ones before the next try.
				while(!window.logonSuccess) {
					window.logonSuccess = setRaceData(init, window);
					if(!window.logonSuccess) {
						window.addOutputLine("Could not log on as "+init.username+" to race "+init.race_id+". Check race_id, username and password");
						brP.pauseGUIparam(init, races, window);
					}
				}

				steerBoat = false;
				steerVMG = false;
				window.checkDC.setEnabled(false);
				window.writeWP.setEnabled(false);

				/* Autopilot functions */
				if (init.AP) {
					window.writeVWP.setEnabled(false);
					window.checkVWP.setEnabled(false);
					window.loadVWP.setEnabled(false);
					window.checkVWP1.setEnabled(false);
					window.loadVWP1.setEnabled(false);
					window.checkTimedRaceVMC.setEnabled(false);
					window.checkTimedRaceVMG.setEnabled(false);
					window.runTimedRaceVMG.setEnabled(false);
					window.checkCourseTimedRaceVMC.setEnabled(false);
					window.checkWPVMC.setEnabled(false);
					window.convertVMGtoDC.setEnabled(false);
					window.whichEndBoat.setEnabled(false);
					window.whichEndLatLon.setEnabled(false);
				}
				
				/* General functions */
				window.DCDelete.setEnabled(false);
				window.selectTileLibrary.setEnabled(false);
				window.selectcourseWPFile2.setEnabled(false);

				notDone = true;

				/* interpolate grib file */
				if(init.useWeatherServer) {	
					gf = new GribFactory(init, SOL, raceInfo, window);
					wt = new Thread(gf);
					wt.start();
					window.gotWeather = false;
					weatherThreadRunning = true;
					weatherThread = true;
					while(!window.gotWeather) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// An interrupt during the weather wait returns from commandDriver,
							// which ends the session.
							return;
						}
					}
				} else {
					window.gotWeather = true;
				}
				
				/* start server time synchronisation */
				if(init.useDataServer) {
					st = new serverTime(AutoPilot.boatURL, init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), gf, BP, precision, window);
					serverJump = new Thread(st);
					serverJump.start();
					window.gotServerTime = false;
					serverJumpThreadRunning = true;
					serverJumpThread = true;
				} else {
					window.gotServerTime = true;
				}
				DCset = DCFactory.loadDCArray(init.token, window);
				window.addOutputLine("Server syncronisation starting");
				
				while (!window.gotServerTime & init.useDataServer | !window.gotWeather & init.useWeatherServer) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
				if(!init.useDataServer) window.gotServerTime = false;
				if(!init.useWeatherServer) window.gotWeather = false;

				if(init.useDataServer) {
					boatChooser = new maydayBoatChooser(init, window);
					bct = new Thread(boatChooser);
					bct.start();
					boatChooserThreadRunning = true;
					window.selectMaydayBoats.setEnabled(true);

					AISChooser = new AISBoatChooser(init, window);
					AISbc = new Thread(AISChooser);
					AISbc.start();
					AISBoatChooserThreadRunning = true;
					window.selectAISBoats.setEnabled(true);
					window.selectAISBoats2.setEnabled(true);

					if(startPM) {
						polyMgr = new PolygonManager(st, init, raceInfo, precision, window);
						pmt = new Thread(polyMgr);
						pmt.start();
						pmRunning = true;
						DCMon = new DCMonitor(st, polyMgr, window);
						DCmt = new Thread(DCMon);
						DCmt.start();
						DCmrunning = true;
					}
				}
				
				window.addOutputLine("Server syncronisation started and ready");
				if (serverJumpThreadRunning) {	
					bd = new boatData(st, init, BP, window);
					bdt = new Thread(bd);	
					bdt.start();
					boatDataThreadRunning = true;
					boatDataThread = true;
					window.tabs.setEnabledAt(2, true);
				}
								
				if(boatDataThreadRunning) window.tabs.setEnabledAt(2, true);
				if(boatChooserThreadRunning) window.selectMaydayBoats.setEnabled(true); else window.selectMaydayBoats.setEnabled(false);

				/* Autopilot functions */
				if (init.AP) {
					window.loadWP.setEnabled(true);
					window.writeWP.setEnabled(true);
					window.button.setEnabled(true);
					window.writeVWP.setEnabled(true);
					window.checkVWP.setEnabled(true);
					window.loadVWP.setEnabled(true);
					window.checkVWP1.setEnabled(true);
					window.checkWP1.setEnabled(true);
					window.checkTimedRaceVMC.setEnabled(true);
					window.checkTimedRaceVMG.setEnabled(true);
					window.runTimedRaceVMG.setEnabled(true);
					window.loadVWP1.setEnabled(true);
					window.checkCourseTimedRaceVMC.setEnabled(true);
					window.checkWPVMC.setEnabled(true);
					window.convertVMGtoDC.setEnabled(true);
					window.whichEndBoat.setEnabled(true);
					window.whichEndLatLon.setEnabled(true);
					window.tabs.setEnabledAt(3, true);

					while (!window.gotWeather & init.useWeatherServer) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}	

					if (init.useNOAAServer & init.useWeatherServer & !NGTRunning) {
						ng = new NOAAGrib(init, gf.gh, false, window);
						NGt = new Thread(ng);
						NGt.start();
						NGTRunning = true;
						window.addOutputLine("NOAA Grib server started and ready");
					}
				}

				/* General Functions */
				if (serverJumpThreadRunning & weatherThreadRunning) {
					window.checkDC.setEnabled(true);
					window.writeWP.setEnabled(true);
				}
				window.DCRefresh.setEnabled(true);
				window.DCbutton.setEnabled(true);
				window.checkWP.setEnabled(true);
				window.DCDelete.setEnabled(true);
				window.selectTileLibrary.setEnabled(true);
				window.selectcourseWPFile2.setEnabled(true);

				/* enable performance loss */
				performanceLoss = new performanceLoss(init, st, gf, BP, window);

				// Same mayday announcement and flag hoist as at startup, using the refreshed token
				// and boat.
				flaglist[0] = 29;
				if(init.makeMaydayCall) {
					String respondents;
					if(init.maydayBoatList.length()> 0) {
						respondents = init.maydayBoatList;
					} else {
						respondents = "Everyone";
					}
					try {
						DCFactory.sendMessage(token,"Mayday monitoring active with respondents "+respondents, 7);
					} catch (IOException e) {
						e.printStackTrace();
					}
					hoistMaydayFlag(init, st.boat, flaglist);
				}
				
				break;
				
			// Stops any steering worker and sends one immediate DC of type "cc"; setCommand
			// converts the bearing from degrees, so "CC,270" sends about 4.712 radians.
			case "CC":
				if (params.length < 2) {
					window.addOutputLine("CC command invalid. Missing paramater");
				} else {
					if (steerBoatRunning) {
						steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
						window.checkVWPSailing.setEnabled(false);
						window.checkVWPSailing1.setEnabled(false);
					}
					if(steerVMGRunning) {
						steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
					}
					setCommand(params[1], "cc", token, window);
				}
				break;

			// Same as CC but sends a true wind angle ("twa") command.
			case "TT":
				if (params.length < 2) {
					window.addOutputLine("TT command invalid. Missing paramater");
				} else {
					if (steerBoatRunning) {
						steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
						window.checkVWPSailing.setEnabled(false);
						window.checkVWPSailing1.setEnabled(false);
					}
					if(steerVMGRunning) {
						steerVMGRunning = stopBoat(sbtr, "MAxVMG"+Message, window);
					}
					setCommand(params[1], "twa", token, window);
				}
				break;

			// Like CC, but setCommandPL may split the turn into several delayed commands when
			// performance loss is enabled.
			case "CP":
				if (params.length < 2) {
					window.addOutputLine("CP command invalid. Missing paramater");
				} else {
					if (steerBoatRunning) {
						steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
						window.checkVWPSailing.setEnabled(false);
						window.checkVWPSailing1.setEnabled(false);
					}
					if(steerVMGRunning) {
						steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
					}
					try {
						setCommandPL(st, params[1], "cc", token, init, BP, window);
					} catch (InterpolationException | GribDateException e) {
						e.printStackTrace();
					}
				}
				break;

			// A value that cannot be parsed leaves twaTP at 0, and 0 is skipped, so "TP,0" and
			// "TP,x" send nothing while "TP,-120" is passed on; setCommandPL parses the text
			// again.
			case "TP":
				if (params.length < 2) {
					window.addOutputLine("TP command invalid. Missing paramater");
				} else {
					if (steerBoatRunning) {
						steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
						window.checkVWPSailing.setEnabled(false);
						window.checkVWPSailing1.setEnabled(false);
					}
					if(steerVMGRunning) {
						steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
					}
					double twaTP = 0;
					try {
						twaTP = Double.parseDouble(params[1]);
					} catch (NumberFormatException e) {
						window.addOutputLine("twa value "+params[1]+" is not a number. Ignored");
					}
					if (Math.abs(twaTP) > 0) {
						try {
							setCommandPL(st, params[1], "twa", token, init, BP, window);
						} catch (InterpolationException | GribDateException e) {
							e.printStackTrace();
						}
					}
				}
				break;

			// Builds a VMG route from the waypoint file, shows its DCs and draws the waypoints
			// made from them.
			case "WP2DC":
				useVMG = true;
				boolean makeDCs = true;
				checkVMGWaypoints(init, useVMG, makeDCs, window);
				break;

			// Draws polygon data. The intersection and its two edge points are added while
			// st.inPolygonZone. Then come four rectangle corners from st.boat.p1 and p3:
			// (p1.lat,p1.lon), (p1.lat,p3.lon), (p3.lat,p3.lon), (p3.lat,p1.lon). Last come the
			// vertices of each polygon in polyMgr.polyIDs, using map.x as latitude and map.y as
			// longitude.
			case "SC":
				graphicsWPList = new ArrayList<waypoints>(); 
				plotWPList = new ArrayList<waypoints>(); 

				waypoints wp = new waypoints();

				// Show polygon
				if(st.inPolygonZone) {
					wp.lat = st.pInt.getLatitude();
					wp.lon = st.pInt.getLongitude();
					wp.name = "P Int";
					graphicsWPList.add(wp);
					wp = new waypoints();
					wp.lat = st.p1.getLatitude();
					wp.lon = st.p1.getLongitude();
					wp.name = "P1";
					graphicsWPList.add(wp);
					wp = new waypoints();
					wp.lat = st.p2.getLatitude();
					wp.lon = st.p2.getLongitude();
					wp.name = "P2";
					graphicsWPList.add(wp);
				}

				// grab some from boat data to create polygon 
				wp = new waypoints();
				wp.name = "1,1";
				wp.lat = st.boat.p1.getLatitude();
				wp.lon = st.boat.p1.getLongitude();
				plotWPList.add(wp);
				wp = new waypoints();
				wp.name = "1,2";
				wp.lat = st.boat.p1.getLatitude();
				wp.lon = st.boat.p3.getLongitude();
				plotWPList.add(wp);
				wp = new waypoints();
				wp.name = "2,2";
				wp.lat = st.boat.p3.getLatitude();
				wp.lon = st.boat.p3.getLongitude();
				plotWPList.add(wp);
				wp = new waypoints();
				wp.name = "2,1";
				wp.lat = st.boat.p3.getLatitude();
				wp.lon = st.boat.p1.getLongitude();
				plotWPList.add(wp);

				Iterator<Integer> entries = polyMgr.polyIDs.iterator();
				while(entries.hasNext()) {
					int id = entries.next();
					MapPolygon m = polyMgr.pu.mp.get(id);
					for (int i = 0; i < m.map.npoints; i++) {
						wp = new waypoints();
						wp.name = String.format("%d ", m.map.getID())+i;
						wp.lat = m.map.x[i];
						wp.lon = m.map.y[i];
						plotWPList.add(wp);
					}
				}

				bdata = new currentBoatInfo(init.username);
				if (init.useDataServer) {
					bdata = st.boat;
				}
				Title = "Waypoint Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
				gc = new graphicCanvas(init, graphicsWPList, plotWPList, raceInfo, bdata, Title, window);
				AutoPilot.rWP = new Thread(gc);
				AutoPilot.rWP.start();
				renderWP = true;



				break;

			// Plays a sound file by name.
			case "PL":
				// Play notification sound
				utils.playSound("boat_horn.wav");
				break;

			// "GD,lat,lon" compares wind at that point: B values come from the boat clone, G
			// values from the grib at init.startTime, or at the current time if that cannot be
			// parsed. twd is shown in degrees and tws in knots via MS_TO_KTS.
			case "GD":
				df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				now = Calendar.getInstance().getTime();
				try {
					now = df.parse(init.startTime);
				} catch (ParseException e) {
					window.addOutputLine("ERROR : Could not parse date "+init.startTime);
				}
				bdata = new currentBoatInfo(init.username);
				bdata = bdata.clone(st.boat);
				bdata.lon = Double.parseDouble(params[2]);
				bdata.lat = Double.parseDouble(params[1]);
				System.out.println("GL Size : "+gf.gribList.size());
				GribValues gvt = new GribValues();
				try {
					gvt = gf.getGribValues(now, bdata.lon, bdata.lat);
					window.addOutputLine(now.toString());
					window.addOutputLine("LAT,LON : "+String.format("%.3f",bdata.lat)+","+String.format("%.3f",bdata.lon));
					window.addOutputLine("B TWD     : "+String.format("%.3f",Math.toDegrees(bdata.twd)));
					window.addOutputLine("B TWS     : "+String.format("%.3f",BP.MS_TO_KTS*bdata.tws));
					window.addOutputLine("G TWD     : "+String.format("%.3f",Math.toDegrees(gvt.twd)));
					window.addOutputLine("G TWS     : "+String.format("%.3f",BP.MS_TO_KTS*gvt.tws));
					System.out.println("LAT,LON : "+String.format("%.3f",bdata.lat)+","+String.format("%.3f",bdata.lon));
					System.out.println("B TWD     : "+String.format("%.3f",Math.toDegrees(bdata.twd)));
					System.out.println("B TWS     : "+String.format("%.3f",BP.MS_TO_KTS*bdata.tws));
					System.out.println("G TWD     : "+String.format("%.3f",Math.toDegrees(gvt.twd)));
					System.out.println("G TWS     : "+String.format("%.3f",BP.MS_TO_KTS*gvt.tws));
				} catch (GribDateException | InterpolationException e) {
					window.addOutputLine("No grib value found");
				}
				break;

			// Like GD, but at the boat's server time stamp, with optional lat and lon. If a call
			// throws, gv keeps its earlier value, so the second block can show the first call's
			// result.
			case "CG":
				now = Calendar.getInstance().getTime();
				bdata = new currentBoatInfo(init.username);
				bdata = bdata.clone(st.boat);
				if(params.length > 2) {
					bdata.lon = Double.parseDouble(params[2]);
					bdata.lat = Double.parseDouble(params[1]);
				}
				System.out.println("GL Size : "+gf.gribList.size());
				gv = new GribValues();
				now.setTime((long) bdata.serverTimeStamp);
				try {
					gv = gf.getGribValues(now, bdata.lon, bdata.lat);
				} catch (GribDateException | InterpolationException e) {
					e.printStackTrace();
				}
				
				if(!gv.found) {
					window.addOutputLine("No grib value found");
				} else {
					window.addOutputLine(now.toString());
					window.addOutputLine("LAT,LON : "+String.format("%.3f",bdata.lat)+","+String.format("%.3f",bdata.lon));
					window.addOutputLine("B TWD     : "+String.format("%.3f",Math.toDegrees(bdata.twd)));
					window.addOutputLine("B TWS     : "+String.format("%.3f",BP.MS_TO_KTS*bdata.tws));
					window.addOutputLine("G TWD     : "+String.format("%.3f",Math.toDegrees(gv.twd)));
					window.addOutputLine("G TWS     : "+String.format("%.3f",BP.MS_TO_KTS*gv.tws));
					System.out.println("LAT,LON : "+String.format("%.3f",bdata.lat)+","+String.format("%.3f",bdata.lon));
					System.out.println("B TWD     : "+String.format("%.3f",Math.toDegrees(bdata.twd)));
					System.out.println("B TWS     : "+String.format("%.3f",BP.MS_TO_KTS*bdata.tws));
					System.out.println("G TWD     : "+String.format("%.3f",Math.toDegrees(gv.twd)));
					System.out.println("G TWS     : "+String.format("%.3f",BP.MS_TO_KTS*gv.tws));
				}
				
				try {
					gv = gf.getGribValues2(now, bdata.lon, bdata.lat);
				} catch (GribDateException | InterpolationException e) {
					e.printStackTrace();
				}
				
				System.out.println("********* GV2 ***********");
				if (!gv.found) {
					window.addOutputLine("No grib value found");
				} else {
					window.addOutputLine(now.toString());
					window.addOutputLine("LAT,LON : "+String.format("%.3f",bdata.lat)+","+String.format("%.3f",bdata.lon));
					window.addOutputLine("B TWD     : "+String.format("%.3f",Math.toDegrees(bdata.twd)));
					window.addOutputLine("B TWS     : "+String.format("%.3f",BP.MS_TO_KTS*bdata.tws));
					window.addOutputLine("G TWD     : "+String.format("%.3f",Math.toDegrees(gv.twd)));
					window.addOutputLine("G TWS     : "+String.format("%.3f",BP.MS_TO_KTS*gv.tws));
					System.out.println("LAT,LON : "+String.format("%.3f",bdata.lat)+","+String.format("%.3f",bdata.lon));
					System.out.println("B TWD     : "+String.format("%.3f",Math.toDegrees(bdata.twd)));
					System.out.println("B TWS     : "+String.format("%.3f",BP.MS_TO_KTS*bdata.tws));
					System.out.println("G TWD     : "+String.format("%.3f",Math.toDegrees(gv.twd)));
					System.out.println("G TWS     : "+String.format("%.3f",BP.MS_TO_KTS*gv.tws));
				}
				break;
				
				
			// Draws waypoints made from the DCs. With useGuiData the boat starts at the GUI start
			// position "lat,lon" with twa 0 and efficiency 1; a break in the catch leaves the
			// switch without drawing.
			case "CDC":
				ArrayList<waypoints> graphicsDCWPList; 
				graphicsDCWPList = new ArrayList<waypoints>(); 
				plotWPList = new ArrayList<waypoints>(); 
				try {
					graphicsDCWPList = convertDC2WP.convert(init, raceInfo, st, gf, BP, true, window);
				} catch (InterpolationException e) {
				}
				if (graphicsDCWPList.size() == 0) {
					window.addOutputLine("No waypoints generated from DC's");
				} else {
					Title = "DC Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
					bdata = new currentBoatInfo(init.username);
					if (init.useGuiData) {
						String[] coords = init.DCstartPos.split(",");
						if (coords.length > 0) {
							try {
								bdata.lat = Double.parseDouble(coords[0]);
								bdata.lon = Double.parseDouble(coords[1]);
								bdata.twa = 0;
								bdata.eff = 1;
							} catch (NumberFormatException e) {
								window.addOutputLine("MAIN catch: Invalid coordinates "+init.DCstartPos+". Not processed");
								break;
							}
						} else {
							window.addOutputLine("MAIN: Invalid coordinates "+init.DCstartPos+". Not processed");
							break;
						}
					} else {
						bdata = st.boat;
					}
					gc = new graphicCanvas(init, graphicsDCWPList, plotWPList, raceInfo, bdata, Title, window);
					AutoPilot.rWP = new Thread(gc);
					AutoPilot.rWP.start();
					renderWP = true;
				}
				break;
				
			// Hoists three flag codes in the order listed.
			case "HF":
				int[] flags = {29, 27, 28};
				System.out.println("Hoist started with "+flags.length);
				hoistMaydayFlag(init, st.boat, flags);
				break;
				
			// Runs only after the DC button was pressed. It compares the DC text area with the
			// server list by the key time+command+values: server entries missing from the text are
			// deleted, and text entries missing on the server are added. e.g. server {A,B} and
			// text {B,C} delete A and set C.
			case "DL":
				if(window.DCbuttonPressed) {
					DCSet newDCSet = DCFactory.loadDCTextArea(true, false, window);
					DCSet oldDC = DCFactory.getDCListFromServer(token, window);
					DCSet deleteDC = new DCSet();
					DCSet setDC = new DCSet();
					DCFactory dc;
					String hmDC;
					for (int i = 0; i < oldDC.DClist.size(); i++) {
						dc = oldDC.DClist.get(i);
						hmDC = newDCSet.DCHashMap.get(dc.time + dc.command + dc.values);
						if (hmDC == null) {
							deleteDC.DClist.add(dc);
						}
					}
					for (int i = 0; i < newDCSet.DClist.size(); i++) {
						dc = newDCSet.DClist.get(i);
						hmDC = oldDC.DCHashMap.get(dc.time + dc.command + dc.values);
						if (hmDC == null) {
							setDC.DClist.add(dc);
						}
					}

					try {
						DCFactory.deleteDClist(token, deleteDC, false, window);
						window.addOutputLine("DC delete complete");
					} catch (Exception e) {
						e.printStackTrace();
					}

					double[] DCvalue = new double[1];
					double[] DCdelay = new double[1];
					long[] DCsleepTime = new long[1];
					String[] DCcommand = new String[1];
					now = Calendar.getInstance().getTime();

					for (int i = 0; i < setDC.DClist.size(); i++) {
						dc = setDC.DClist.get(i);
						if(dc.isDC) {
							now = Calendar.getInstance().getTime();
							double timeNow = now.getTime();
							// The delay is in hours from now, e.g. a DC 90 minutes ahead gives
							// 5,400,000 ms / 3,600,000 = 1.5. Each new DC is sent separately with
							// no sleep between.
							DCdelay[0] = (dc.timeStamp - timeNow) / (1000 * 60 * 60);
							DCcommand[0] = dc.command;
							DCvalue[0] = dc.value;
							DCsleepTime[0] = 0;
							try {
								DCFactory.setDCList(init, DCcommand, DCvalue, DCdelay, 1, DCsleepTime, window);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// reload DC list
					DCset = DCFactory.loadDCArray(token, window);
					window.DCchange = true;
					now = Calendar.getInstance().getTime();
					window.lastDCUpdate = now.getTime();
					window.addOutputLine(now.toString()+" Setting DC's complete.");
				}
				break;
				
			// Prints the boat's TWA, TWD and bearing in degrees with TWS and SOG as stored, then
			// asks the polar for the max VMC bearing along the current course.
			case "CH":
				currentBoatInfo boat = st.boat.clone(st.boat);

				try {
					window.addOutputLine(String.format("BOAT TWA %.3f", Math.toDegrees(boat.twa)) + 
							String.format(" TWD %.3f", Math.toDegrees(boat.twd)) + 
							String.format(" TWS %.3f", boat.tws) + 
							String.format(" BRG %.3f", Math.toDegrees(boat.cog)) + 
							String.format(" SOG %.3f", boat.sog));

					BP.getmaxVCMBearing(boat.cog, boat.tws, boat.twd);

				} catch (InterpolationException e) {
					e.printStackTrace();
				}
				break;
				
			// Prints the same boat line, then one line per polar peak with its TWA, bearing, VMC
			// and SOG.
			case "CPP":
				boat = st.boat.clone(st.boat);

				try {
					window.addOutputLine(String.format("BOAT TWA %.3f", Math.toDegrees(boat.twa)) + 
							String.format(" TWD %.3f", Math.toDegrees(boat.twd)) + 
							String.format(" TWS %.3f", boat.tws) + 
							String.format(" BRG %.3f", Math.toDegrees(boat.cog)) + 
							String.format(" SOG %.3f", boat.sog));

					ArrayList<PolarPeaks> pplist = BP.getPolarPeaks(boat.cog, boat.tws, boat.twd);
					for (int i = 0; i < pplist.size(); i++) {
						PolarPeaks pp = pplist.get(i);
						window.addOutputLine("Peak : "+i + 
								String.format(" TWA %.3f", Math.toDegrees(pp.twa)) + 
								String.format(" BRG %.3f", Math.toDegrees(pp.bearing)) + 
								String.format(" VMC %.3f", pp.vmc) + 
								String.format(" SOG %.3f", pp.sog));
					}

				} catch (InterpolationException e) {
					e.printStackTrace();
				}
				break;

			// Sends params[1] as a type 1 message; the command is split on commas, so "SM,hello,
			// all" sends only "hello".
			case "SM":
				try {
					DCFactory.sendMessage(token, params[1], 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			// Asks the time worker for a fresh sync and waits in 1 s steps until it sets
			// gotServerTime again; an interrupt returns from commandDriver.
			case "ST":
				window.timeServerUpdateNeeded = true;
				window.gotServerTime = false;
				while (!window.gotServerTime) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
				Date temp = new Date();
				temp.setTime((long) st.serverTime);
				System.out.println("ST : "+temp.toString());
				break;

			case "TS":
				takeSnapShot(init, window);
				break;

			// Draws the active steerWP2 worker's waypoint and update lists; sbTV is null when the
			// WP command is steering.
			case "VPC":
				if (steerBoatRunning && sbTV != null) {
					Title = "AP WP Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
					gc = new graphicCanvas(init, sbTV.wplist, sbTV.updateList, raceInfo, st.boat, Title, window);
					AutoPilot.rWP = new Thread(gc);
					AutoPilot.rWP.start();
					renderWP = true;
				} else {
					window.addOutputLine("AutoPilot not running. Nothing to show.");
				}
				break;
				
			default:
				window.addOutputLine(params[0]+" not recognised. Ignored");
				break;
			}
			brP.resetGUIBoolean(window);
		}
	}
	
	/**
	 * Builds a test boat from the command values, e.g. "PC,45,-5,50,-50,95" gives twa 50°, a new
	 * twa of -50° and efficiency 0.95. Wind comes from the grib at the current time. Speed is the
	 * polar interpolated at |twa| and tws, times efficiency. The performance-loss plan for the
	 * turn is then drawn; on an exception the default PLCommands(1) is drawn.
	 */
	private static void checkPerformanceLoss(String[] params, Gui window) {
		ArrayList<waypoints> graphicsWPList = new ArrayList<waypoints>();
		performanceLoss pL = new performanceLoss(init, st, gf, BP, window);
		double newTWA = Math.toRadians(Double.parseDouble(params[4]));
		PLCommands PL = new PLCommands(1);
		currentBoatInfo boat = new currentBoatInfo(init.username);
		
		try {
				Date now = Calendar.getInstance().getTime();
				boat.serverTimeStamp = now.getTime();
				boat.lat = Double.parseDouble(params[1]);
				boat.lon = Double.parseDouble(params[2]);
				boat.twa = Math.toRadians(Double.parseDouble(params[3]));
				boat.eff = Double.parseDouble(params[5]) / 100;

				GribValues gv = gf.getGribValues(now, boat.lon, boat.lat);
				boat.twd = gv.twd;
				boat.tws = gv.tws;

				// The current and new bearings come from the grib wind direction, so the turn is
				// judged against the grib wind and not the boat's wind.
				boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
					double newBearing = utils.twa2Bearing(gv.twd, newTWA);
					boat.sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(boat.twa)), boat.tws) * boat.eff;
					PL = pL.getPL(boat, newBearing, init.steerCC, false, true);
		} catch (InterpolationException | GribDateException e) {
			e.printStackTrace();
		}
		
		// draw to GUI
		String Title = "PLChecker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
		ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();
		
		graphicCanvas gc = new graphicCanvas(init, PL.wplist, plotWPList, raceInfo, boat, Title, window);
		rWP = new Thread(gc);
		rWP.start();
		renderWP = true;
	}

	private static void checkVMGWaypoints(Initialise init, boolean useVMG, Gui window) {
		checkVMGWaypoints(init, useVMG, false, window);
	}
	
	/**
	 * Routes the waypoint file and draws the result. With makeDCs the route's DC set is written to
	 * the DC view first, and the drawn list is then rebuilt by convertDC2WP.convert; the original
	 * waypoints (MVp.wpListIn) are drawn for comparison.
	 */
	private static void checkVMGWaypoints(Initialise init, boolean useVMG, boolean makeDCs, Gui window) {
		ArrayList<waypoints> graphicsWPList;
		graphicsWPList = new ArrayList<waypoints>(); 
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		wplist = getWPList(init, useVMG, false, true, window);
		currentBoatInfo bdata = new currentBoatInfo(init.username);
		if (init.useDataServer) {
			bdata = st.boat;
		}
		if(wplist.isEmpty()) {
			window.addOutputLine("No waypoints loaded from waypoint file "+init.wayPointFile);
		} else {
			makeVMGWaypoints MVp = new makeVMGWaypoints(init, wplist, gf, BP, st, window);
			try {
				graphicsWPList = MVp.makeRouteFromWaypoints(useVMG, true);
			} catch (InterpolationException e) {
				e.printStackTrace();
			}

			if (graphicsWPList.isEmpty()) {
				window.addOutputLine("No waypoints created");
			} else {
				String Title = "Waypoint Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
				if(makeDCs) {
					Title = "VMG Waypoint to DC Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
					DCFactory.writeDCArrayToWindow(MVp.APDCSet, window);
					try {
						graphicsWPList = convertDC2WP.convert(init, raceInfo, st, gf, BP, false, window);
					} catch (InterpolationException e) {
						e.printStackTrace();
					}
				}
				
				if (graphicsWPList.isEmpty()) {
					window.addOutputLine("No waypoints created");
				} else {
					graphicCanvas gc = new graphicCanvas(init, graphicsWPList, MVp.wpListIn, raceInfo, bdata, Title, window);
					rWP = new Thread(gc);
					rWP.start();
					renderWP = true;
				}
			}
		}
	}

	/**
	 * Reads waypoints from the file (loadFile true) into a fresh list.
	 */
	private static void runVMGAutoPilot (Initialise init, Document raceInfo, GribFactory gf, BoatPolar BP, serverTime st, boolean TimedRace, Gui window) {
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		runVMGAutoPilot(init, raceInfo, gf, BP, st, TimedRace, true, wplist, window);
	}

	/**
	 * For a timed race the GUI start settings are replaced by the course start point and the best
	 * start time. A start time that cannot be parsed aborts a timed race; otherwise the current
	 * time is used. The route is built and drawn, the list confirmed, and a steerWP2 worker
	 * replaces any running steering thread.
	 */
	private static void runVMGAutoPilot (Initialise init, Document raceInfo, GribFactory gf, BoatPolar BP, serverTime st, boolean TimedRace, boolean loadFile, ArrayList<waypoints> wplist, Gui window) {

		String Message = " processing stopped";
		ArrayList<waypoints> graphicsWPList;
		currentBoatInfo bdata;
		String Title;
		boolean useVMG = true;
		Date now;
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		waypoints startWP = st.courseWPlist.get(0);
		if(TimedRace) {
			init.useGuiData = true;
			init.useRaceStart = false;
			init.startTime = init.bestTRStartTime;
			// Locale.ROOT keeps '.' as the decimal mark, giving text such as "45.123456,-3.500000"
			// that the "C" and CDC paths split on the comma.
			init.DCstartPos = String.format(Locale.ROOT, "%.6f,",startWP.lat) + String.format(Locale.ROOT, "%.6f",startWP.lon);
		}
		now = new Date();
		try {
			now = df.parse(init.startTime);
		} catch (ParseException e1) {
			if (TimedRace) {
				window.addTRLine("Could not parse start date "+init.startTime,true);
				return;
			} else {
				now = Calendar.getInstance().getTime();
			}
		}
		
		if(!init.useDataServer) {
			window.addOutputLine("Boat data server is not enable. Enable first");
		} else {
			graphicsWPList = new ArrayList<waypoints>(); 
			bdata = new currentBoatInfo(init.username);
			bdata.lat = startWP.lat;
			bdata.lon = startWP.lon;
			if (init.useDataServer) {
				bdata = st.boat;
			}
			boolean wpLoaded = false;
			if(loadFile) {
				wplist = getWPList(init, useVMG, false, true, window);
			}
			if(wplist.isEmpty()) {
				window.addOutputLine("No waypoints loaded from waypoint file "+init.wayPointFile);
			} else {
				makeVMGWaypoints MVp = new makeVMGWaypoints(init, wplist, gf, BP, st, window);
				try {
					graphicsWPList = MVp.makeRouteFromWaypoints(useVMG, true);
				} catch (InterpolationException e1) {
					System.out.println("Grib error");
					e1.printStackTrace();
				}

				if(graphicsWPList.isEmpty()) {
					window.addOutputLine("No waypoints created");
				} else {
					Title = "Waypoint Checker  Boat: "+init.username+"   Race: "+init.race_name+"   Race ID: "+init.race_id;
					graphicCanvas gc = new graphicCanvas(init, graphicsWPList, wplist, raceInfo, bdata, Title, window);
					rWP = new Thread(gc);
					rWP.start();
					renderWP = true;
					// confirmWPList may return an empty list if the user cancels, and then no
					// worker is started.
					wplist = confirmWPList(init, wplist, window);
					window.tabs.setSelectedIndex(1);
	
					if(wplist.size() > 0) {
						wpLoaded = true;
					}

					if (wpLoaded) {
						if (steerBoatRunning) {
							steerBoatRunning = stopBoat(sbtr, "Waypoint"+Message, window);
							window.checkVWPSailing.setEnabled(false);
							window.checkVWPSailing1.setEnabled(false);
						}
						if (steerVMGRunning){
							steerVMGRunning = stopBoat(sbtr, "MaxVMG"+Message, window);
						}
						DCSet DCset = DCFactory.loadDCArray(token, window);
						// Flag on st set before the new worker starts, so the time worker sees
						// that the autopilot needs updating.
						st.APUpdateRequired = true;
						sbTV = new steerWP2(init.token, init, st, DCMon, gf, MVp, BP, DCset,  window);
						sbtr = new Thread(sbTV);
						sbtr.start();
						steerBoatRunning = true;
						steerBoat = true;
						window.checkVWPSailing.setEnabled(true);
						window.checkVWPSailing1.setEnabled(true);
					} else {
						window.addOutputLine("No waypoints loaded. Nothing done");
					}
				}
			}
		}
	}

	/**
	 * Returns true when any listed name matches the username; String.matches treats username as a
	 * regular expression over the whole name.
	 */
	private boolean checkBoats (String username) {
		String auth[] =  {"sailor_alpha", "sailor_bravo", "sailor_charlie", "sailor_delta", "sailor_echo"};
		boolean authorised = false;
		for (int i = 0; i< auth.length; i++) {
			if(auth[i].matches(username)) authorised = true;
		}
		return authorised;
	}

	/**
	 * addCSV adds csv to the chooser's types. When choosing is on, a cancel returns an empty list
	 * and a pick is stored as an absolute path in init.wayPointFile; otherwise the stored name is
	 * loaded as is.
	 */
	private static ArrayList<waypoints> getWPList (Initialise init, boolean useVMG, boolean addCSV, boolean checkDuplicate, Gui window) {
		String[] pickList;
		if (addCSV) {
			pickList = new String[]{"wpt", "gpx", "csv"};
		} else {
			pickList = new String[]{"wpt", "gpx"};
		}
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		String inFileName;
		
		if(init.chooseFile) {
			//select file name
			File selectedFile = MyFileChooser.chooseFile("AutoPilot - Select a waypoint file", "Waypoint Files", pickList, init.wayPointFile);	
			if(selectedFile == null) return wplist; 
			init.wayPointFile = selectedFile.getAbsolutePath();
			inFileName = init.wayPointFile;
		} else {
			inFileName = init.wayPointFile;
		}

		wplist = waypoints.Load(inFileName, init, useVMG, checkDuplicate, window);
		return wplist;
	}



	/**
	 * Logs on, loads race info and the polar, writes any missing polar and course files to the
	 * "polar" folder, reads the boat URL and sets the window title. It returns false if the token,
	 * the race info or the polar load fails.
	 */
	private static boolean setRaceData (Initialise init, Gui window) {
		String title = (new File(AutoPilot.class.getProtectionDomain().getCodeSource().getLocation().getPath())).getName();	
		token = SOL.getSOLToken(init, window);
		if(token != "error") {
			init.token = token;			
			/* get race information */
			raceInfo = SOL.getRaceInfo(init, window);
			if(raceInfo != null) {
				int nTWA = SOL.getNumElements(raceInfo, "twa_splined");
				int nTWS = SOL.getNumElements(raceInfo, "tws_splined");

				String[] polarNames = SOLConnection.getElementList(raceInfo, "boat", "type");
				// The first boat type in the race names the polar files, with spaces turned to
				// underscores, e.g. "Class A" gives "Class_A_polar.csv".
				String polarName = polarNames[0];
				window.boatPolar.setText(polarNames[0]);
				polarName = polarName.replace(" ", "_");

				BP = new BoatPolar();
				try {
					BP.loadPolar(raceInfo, nTWA, nTWS, window);
				} catch (InterpolationException e) {
					window.addOutputLine("Error interpolating boat polar data.");
					return false;
				}

				File polarDir = new File("polar");
				boolean result = false;

				// result becomes true unless mkdir throws a SecurityException, and only then are
				// files written.
				if(!polarDir.exists()) {
					try{
						polarDir.mkdir();
						result = true;
					} catch (SecurityException se) {
						window.addOutputLine("Unable to create directory "+polarDir.getAbsolutePath());
					}        
					if(result) {    
						window.addOutputLine("Created directory "+polarDir.getAbsolutePath());
					}
				} else {
					result = true;
				}

				if (result) {
					String filename = polarDir.getAbsolutePath() + System.getProperty("file.separator");
					/* Write polar data */
					File f = new File (filename + polarName + "_polar.csv");
					// Each file is written only if it does not exist yet, so files from an earlier
					// run of the same polar or race are kept.
					if(!f.exists()) {
						WritePolar(filename + polarName + "_polar.csv", BP.sPD, BP.twa, BP.tws_kts,  ";");
					}
					f = new File (filename + polarName + "_expd_polar.txt");
					if(!f.exists()) {
						WriteExpdPolar(filename + polarName + "_expd_polar.txt", BP.sPD, BP.twa, BP.tws_kts);
					}
					f = new File (filename + init.race_id + "_course_waypoints.gpx");
					if(!f.exists()) {
						WriteCourseGpx (filename + init.race_id + "_course_waypoints.gpx", raceInfo, window);
					}

					/* Max VMG for racers */
					if(init.AP) {
						f = new File (filename + polarName + "_twa_0.csv");
						if(!f.exists()) {
							WritePolar(filename + polarName + "_twa_0.csv", BP.twa_0, BP.bs, BP.tws_kts,  ",");
						}
						f = new File (filename + polarName + "_twa_1.csv");
						if(!f.exists()) {
							WritePolar(filename + polarName + "_twa_1.csv", BP.twa_1, BP.bs, BP.tws_kts,  ",");
						}
						
						f = new File (filename + polarName + "_twa_2.csv");
						if(!f.exists()) {
							WritePolar(filename + polarName + "_twa_2.csv", BP.twa_2, BP.bs, BP.tws_kts,  ",");
						}
						
							f = new File (filename + polarName + "maxVMG.csv");
							if(!f.exists()) {
								WriteMaxVMG(filename + polarName + "maxVMG.csv", BP);
							}
					}
				}

				/* also need to get the boat url */
				boatURL = SOL.getBoatURL(raceInfo);
				String tilemap = SOLConnection.getElements(raceInfo, "tilemap");
				if(init.AP) {
					window.frame.setTitle("AP " + title + " | " + "Boat: "+init.username + " | " + "Race: "+init.race_name+ " | " + "Race ID: "+init.race_id+" | " + "Tile map : " + tilemap);					
				} else {
					window.frame.setTitle("AG " + title + " | " + "Boat: "+init.username + " | " + "Race: "+init.race_name+ " | " + "Race ID: "+init.race_id+" | " + "Tile map : " + tilemap);
				}
				return true;
			} 
			return false;
		} 
		return false;
	}

	/* simple course gpx */
	private static void WriteCourseGpx (String outFileName,  Document raceInfo, Gui window) {
		FileWriter fileout = null; 
		try {
			fileout =  new FileWriter(outFileName);
		} catch (IOException e) {
			System.out.println("Cannot Open File " + outFileName);
			e.printStackTrace();
			return;
		}

		BufferedWriter bufferedWriter = new BufferedWriter(fileout);
		String lineContent = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"";
		writeLine(bufferedWriter, lineContent);

		lineContent = "\t    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
		writeLine(bufferedWriter, lineContent);

		lineContent = "\t    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"";
		writeLine(bufferedWriter, lineContent);

		lineContent = "\t    version=\"1.1\"";
		writeLine(bufferedWriter, lineContent);

		lineContent = "\t    creator=\"AutoGribLoader\">";
		writeLine(bufferedWriter, lineContent);

		waypoints wp = new waypoints();
		ArrayList<waypoints> courseWPlist = new ArrayList<waypoints>();

		courseWPlist = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window );

		for (int i =0; i < courseWPlist.size(); i++) {
			wp = courseWPlist.get(i);
			lineContent = "  <wpt lat=\"" + wp.lat + "\" lon=\"" + wp.lon + "\">";
			writeLine(bufferedWriter, lineContent);
			lineContent = " \t<name>" + wp.name + "</name>";
			writeLine(bufferedWriter, lineContent);
			lineContent = " \t<type>" + init.race_name + "</type>";
			writeLine(bufferedWriter, lineContent);
			lineContent = "\t</wpt>";
			writeLine(bufferedWriter, lineContent);
		}
		lineContent = "  <rte>";
		writeLine(bufferedWriter, lineContent);

		lineContent = "    <name>" + init.race_name + "</name>";
		writeLine(bufferedWriter, lineContent);

		for (int i =0; i < courseWPlist.size()-2; i++) {
			wp = courseWPlist.get(i);
			lineContent = "    <rtept lat=\"" + wp.lat + "\" lon=\"" + wp.lon + "\">";
			writeLine(bufferedWriter, lineContent);
			lineContent = " \t  <name>" + wp.name + "</name>";
			writeLine(bufferedWriter, lineContent);
			lineContent = "\t  </rtept>";
			writeLine(bufferedWriter, lineContent);
		}
		lineContent = "  </rte>";
		writeLine(bufferedWriter, lineContent);

		lineContent = "</gpx>";
		writeLine(bufferedWriter, lineContent);

		closeFile(bufferedWriter, fileout);
	}
	
	/**
	 * Sends one HTTP GET per flag code, with the boat id, race id and a nonce (SHA-1 hex of boat
	 * id + "race" + race id) and the code added after "hoist=". The reply is read to the end and
	 * not used. An IOException is printed and the next flag is still sent.
	 */
	public static void hoistMaydayFlag (Initialise init, currentBoatInfo boat, int[] flaglist) {
		
		String urlString = "http://flagpole.example/flagpole/?boatid=" + boat.id;
		urlString += "&raceid=" + init.race_id;
		urlString += "&nonce=" + DigestUtils.sha1Hex(boat.id+"race"+init.race_id);
		urlString += "&hoist=";
		
		for (int i = 0; i < flaglist.length; i++) {
			try {
				URLConnection url = new URL(urlString+flaglist[i]).openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(url.getInputStream(),"UTF-8"));
				String result = "";
				for (int c = in.read(); c != -1; c = in.read())
					result += (char) c;
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes one CSV row per TWS from BP.maxVMG: upwind TWA and VMG, downwind TWA and VMG, and the
	 * TWA and speed of maximum speed. "%3f" keeps six decimals, e.g. 12.5 gives "12.500000", and
	 * every row ends with a comma.
	 */
	private static void WriteMaxVMG (String outFileName, BoatPolar BP) {
		FileWriter fileout = null; 
		try {
			fileout =  new FileWriter(outFileName);
		} catch (IOException e) {
			System.out.println("Cannot Open File " + outFileName);
			e.printStackTrace();
			return;
		}
		String lineContent;
		BufferedWriter bufferedWriter = new BufferedWriter(fileout);

		/* write headers */
		lineContent = "TWS_KTS,TWA_UP,VMG_UP,TWA_DOWN,VMG_DOWN,TWA_MAXSP,MAXSPD";
		writeLine(bufferedWriter, lineContent);

		for (int j = 0; j < BP.maxVMG.tws_kts.length; j++) {
			lineContent = String.format("%3f,", BP.maxVMG.tws_kts[j]) + 
					String.format("%3f,", BP.maxVMG.twaMaxUp[j]) + 
					String.format("%3f,", BP.maxVMG.vmgMaxUp[j]) + 
					String.format("%3f,", BP.maxVMG.twaMaxDown[j]) + 
					String.format("%3f,", BP.maxVMG.vmgMaxDown[j]) + 
					String.format("%3f,", BP.maxVMG.twaMaxSPD[j]) + 
					String.format("%3f,", BP.maxVMG.maxSPD[j]);

			writeLine(bufferedWriter, lineContent);
		}
		closeFile(bufferedWriter, fileout);

	}


	/**
	 * A negative twa counts as port, anything else as starboard; the chosen tack is logged because
	 * no P or S was given.
	 */
	private static boolean checkTack(serverTime st, String token, Gui window) {
		boolean port = false;
		currentBoatInfo boat = st.boat;
		String tack = "starboard";
		if(boat.twa < 0) {
			port = true;
			tack = "port";
		}
		window.addOutputLine("No P or S parameter provided. Staying on "+tack);
		return port;
	}






	/**
	 * Parses val from degrees to radians and turns it into a target bearing: directly for "cc",
	 * through the boat's twd for "twa". With performance loss on, the plan's commands, delays and
	 * a recovery sleep of recoveryTime seconds × 1000 (30 gives 30000 ms) are sent. Without it, a
	 * single command of the requested type is sent with delay 0.
	 */
	private static void setCommandPL(serverTime st, String val, String type, String token, Initialise init, BoatPolar bp, Gui window) throws InterpolationException, GribDateException {
		double[] value = new double[2];
		double[] delay = new double[2];
		String[] command = new String[2];
		long[] DCsleepTime = new long[2];
		int numCommands = 0;
		
		currentBoatInfo boat = st.boat;
		double newBearing = 0.0;
		try {
			value[0] = Math.toRadians(Double.parseDouble(val));
		} catch (NumberFormatException e) {
			window.addOutputLine(type+" value "+val+" is not a number. Ignored");
			return;
		}

		boolean steerCC = true;
		if(type.matches("cc")) {
			newBearing = value[0];
			steerCC = true;
		} else {
			newBearing = utils.twa2Bearing(boat.twd, value[0]);
			steerCC = false;
		}
		
		window.addOutputLine("Using performance loss for change of course "+type+" "+val);
			
		int i;
		if(init.usePerformanceLoss) {
			// assess performance
			PLCommands PL = performanceLoss.getPL(boat, newBearing, steerCC, true, true);

			numCommands = PL.numCommands;
			value = new double[PL.numCommands];
			delay = new double[PL.numCommands];
			command = new String[PL.numCommands];
			DCsleepTime = new long[PL.numCommands];
			
			for(i = 0; i < PL.numCommands; i++) {
				command[i] = PL.command[i];
				value[i] = PL.value[i];
				delay[i] = PL.delay[i];
				DCsleepTime[i] = (long) (init.recoveryTime * 1000);
			}
			double valueCC = 0.0;
			double valueTWA = 0.0;
			// Assumes the plan has at least one command. Its last command is recast to the
			// requested type: if "cc" was asked for but the plan ends with a twa, that twa is
			// turned into a bearing through twd, and the reverse for "twa".
			if(command[PL.numCommands-1].matches("cc")) {
				valueCC = value[PL.numCommands-1];
				valueTWA = utils.bearing2twa(boat.twd, valueCC);
			} else {
				valueTWA = value[PL.numCommands-1];
				valueCC = utils.twa2Bearing(boat.twd, valueTWA);
			}
			if(type.matches("cc")) {
				value[PL.numCommands-1] = valueCC;
				command[PL.numCommands-1] = "cc";
			} else {
				value[PL.numCommands-1] = valueTWA;
				command[PL.numCommands-1] = "twa";
			}
		} else {
			numCommands = 1;
			command[0] = type;
		}

		try {
			DCFactory.setDCList(init, command, value, delay, numCommands, DCsleepTime, window);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The chooser is shown only if both init.chooseFile and the argument are true; then the
	 * absolute path is loaded but only the file name is stored in init.wayPointFile. Settings are
	 * saved after loading, and a non-empty list goes through confirmWPList.
	 */
	private static ArrayList<waypoints> loadWPFile(Initialise init, boolean chooseFile, boolean useVMG, boolean checkDuplicate, Gui window) {
		boolean wpLoaded = false;
		String inFileName = null;
		File selectedFile;
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		if(init.chooseFile & chooseFile) {
			//select file name
			selectedFile = MyFileChooser.chooseFile("AutoPilot - Select a waypoint file", "Waypoint Files", new String[]{"wpt"}, init.wayPointFile);	
			if(selectedFile == null) {
				wpLoaded = false;
			} else { 
				inFileName = selectedFile.getAbsolutePath();
				init.wayPointFile = selectedFile.getName();
				wpLoaded = true;
			}
		} else {
			inFileName = init.wayPointFile;
			wpLoaded = true;
		}

		if(wpLoaded) {
			wplist = waypoints.Load(inFileName, init, useVMG, checkDuplicate, window);

			/* Write current user parameters to properties file */
			init.writeValues();

			if(wplist.isEmpty()) {
				window.addOutputLine("No waypoints loaded from waypoint file "+init.wayPointFile);
				wpLoaded = false;
			}

		}
		if (wpLoaded) {
			wplist = confirmWPList(init, wplist, window);
		}
		return wplist;
	}

	/**
	 * Lists the waypoints not yet passed and reports the minutes to start: init.startTime minus
	 * now, set to 0 if negative and divided by 60000. The table header is repeated at indexes 0,
	 * 17, 34 and so on, counting passed waypoints too. When confirmation is on, an empty reply
	 * keeps the list and backs up the file; any other text empties it.
	 */
	private static ArrayList<waypoints> confirmWPList(Initialise init, ArrayList<waypoints> wplist, Gui window) {
		Date dateStart = Calendar.getInstance().getTime();
		Date now = Calendar.getInstance().getTime();
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			dateStart = df.parse(init.startTime);
		} catch (ParseException e) {
		}
		long sleepTime = dateStart.getTime() - now.getTime();
		if(sleepTime < 0) sleepTime = 0;
		for (int i=0; i< wplist.size();i++) {
			String control = "";
			String passed = "FALSE";
			String steerCC = "FALSE";
			String maxVMG = "FALSE";
			String usePL = "FALSE";
			String name = "                  ";
			waypoints wp = new waypoints();
			
			if(i % 17 == 0) {
				window.addOutputLine("  ");
				window.addOutputLine("           Name| Control|       LAT|       LON|  Rounded| TWA Sign| Use Max VMG| Use CC| Use PL|");
				window.addOutputLine("================================================================================================"); 
			}
			wp = wplist.get(i);
			String wpname;
			// Names are cut to 15 characters or right-aligned to 15 with leading spaces, e.g.
			// "Mark1" gets 10 spaces in front.
			if(wp.name.length() > 15) {
				wpname = wp.name.substring(0, 15);
			} else {
				wpname = name.substring(0, 15-wp.name.length()) + wp.name;
			}
			
			if(wp.control.length() > 2) {
				control = wp.control.substring(0, 2);
			} else {
				control = wp.control;
			}

			// Control is shown as two characters: empty becomes two spaces, one character gets a
			// trailing space, and longer ones are cut to two.
			switch (wp.control.length()) {
			case 0:
				control = "  ";
				break;
			case 1:
				control = wp.control + " ";
				break;
			}
			
			if(wp.passed) 	passed = " TRUE";
			if(wp.maxVMG) maxVMG = " TRUE";
			if(wp.usePL) 	usePL = " TRUE";
			if(wp.steerCC) steerCC = " TRUE";
			
			// only list waypoints not yet passed
			if(!wp.passed) {
				window.addOutputLine(
						wpname+"|"
								+"      "+control+"|"
								+String.format("%10.6f",wp.lat)+"|"
								+String.format("%10.6f",wp.lon)+"|"
								+"    "+passed+"|"
								+String.format("%9d",wp.twaSign)+"|"
								+"       "+maxVMG+"|"
								+"  "+steerCC+"|"
								+"  "+usePL+"|"
						);
			}		
		}
		window.addOutputLine("Autopilot will start in "+sleepTime/(1000*60)+" minutes");
		if(init.confirmWPlist) {
			String commandAreaData = "Confirming Waypoint List\nOK to confirm, any key to cancel";
			window.addCommandLine(commandAreaData,false);
			String command = brP.pauseGUI(window);
			if(!command.matches("")) {
				wplist.clear();	
			} else {
				waypoints.makeBackupFile(init.wayPointFile, window);
			}
		}
		return wplist;
	}


	/**
	 * Sends one immediate DC (delay 0, no sleep) with the value converted from degrees to radians;
	 * text that is not a number is logged and nothing is sent.
	 */
	private static void setCommand(String params, String type, String token, Gui window) {
		double[] value = new double[2];
		double[] delay = new double[2];
		String[] commands = new String[2];
		long[] DCsleepTime = new long[1];

		try {
			value[0] = Double.parseDouble(params);
		} catch (NumberFormatException e) {
			window.addOutputLine(type+" value "+params+" is not a number. Ignored");
			return;
		}
		commands[0] = type;
		delay[0] = 0;

		//convert degrees to radians
		value[0] = Math.toRadians(value[0]);
		DCsleepTime[0] = 0;
		try {
			DCFactory.setDCList(init, commands, value, delay, 1, DCsleepTime, window);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only interrupts the thread and does not wait for it to end. It always returns false so
	 * callers can clear the running flag in the same statement.
	 */
	private static boolean stopBoat(Thread sbtr, String Message, Gui window) {
		sbtr.interrupt();
		window.addOutputLine(Message);
		return false;
	}

	/* simple polar table csv */
	public static void WritePolar (String outFileName, double[][] pT, double[] twa, double[] tws_kts,  String separator) {
		File file = new File(outFileName);
		if(file.exists()) return;
		
		FileWriter fileout = null; 
		try {
			fileout =  new FileWriter(outFileName);
		} catch (IOException e) {
			System.out.println("Cannot Open File " + outFileName);
			e.printStackTrace();
			return;
		}

		BufferedWriter bufferedWriter = new BufferedWriter(fileout);
		String lineContent;
		lineContent = "TWA/TWS" + separator;

		for (int j = 0; j < tws_kts.length; j++) {
			lineContent += String.format("%3f", tws_kts[j])+ separator;
		}

		writeLine(bufferedWriter, lineContent);
		for (int i = 0; i < twa.length; i++) {
			lineContent = String.format("%3f", twa[i]) + separator;
			boolean zero = true;			
			for (int j = 0; j < tws_kts.length; j++) {
				lineContent += String.format("%3f", pT[i][j]) + separator;
				if(pT[i][j] != 0 & i>0) zero= false;
			}
			if(i == 0) zero = false;
			if(!zero) writeLine(bufferedWriter, lineContent);
		}
		closeFile(bufferedWriter, fileout);
	}

	/* simple polar table expd */
	public static void WriteExpdPolar (String outFileName, double[][] pT, double[] twa, double[] tws_kts) {	
		File file = new File(outFileName);
		if(file.exists()) return;
		
		FileWriter fileout = null; 
		try {
			fileout =  new FileWriter(outFileName);
		} catch (IOException e) {
			System.out.println("Cannot Open File " + outFileName);
			e.printStackTrace();
			return;
		}
		String lineContent;

		BufferedWriter bufferedWriter = new BufferedWriter(fileout);
		lineContent = "!";
		for (int i = 0; i < twa.length; i++) {
			lineContent += "  Twa" + i + "  Bsp" +i;
		}

		writeLine(bufferedWriter, lineContent);
		for (int j = 0; j < tws_kts.length; j++) {
			lineContent = String.format("%3f", tws_kts[j]);
			for (int i = 0; i < twa.length; i++) {
				lineContent += String.format("  %3f", twa[i])+ String.format("  %3f", pT[i][j]);
			}
			writeLine(bufferedWriter, lineContent);

		}
		closeFile(bufferedWriter, fileout);
	}

	/**
	 * Does nothing if the file exists. Writes one line per TWS and TWA pair: TWS in m/s and TWA
	 * both cut to int (7.9 becomes 7), TWS in knots and speed with six decimals.
	 */
	public static void WriteSOLPolar (String outFileName, double[][] pT, double[] twa, double[] tws_kts, double[] tws_ms) {
		File file = new File(outFileName);
		if(file.exists()) return;
		
		FileWriter fileout = null; 
		try {
			fileout =  new FileWriter(outFileName);
		} catch (IOException e) {
			System.out.println("Cannot Open File " + outFileName);
			e.printStackTrace();
			return;
		}
		BufferedWriter bufferedWriter = new BufferedWriter(fileout);
		String lineContent = "\"TWS[m/s]\",\"TWS[kt]\",\"TWA\",\"SPD[kt]\"";
		writeLine(bufferedWriter, lineContent);
		for (int j = 0; j < tws_kts.length; j++) {
			lineContent = String.format("%3f", tws_kts[j]);
			for (int i = 0; i < twa.length; i++) {
				lineContent = (int) tws_ms[j] + String.format(",%3f,", tws_kts[j]) + (int) twa[i] + String.format(",%3f", pT[i][j]);
				writeLine(bufferedWriter, lineContent);
			}
		}
		closeFile(bufferedWriter, fileout);
	}

	/* open file called FN and return a FileWriter type
	 *
	 */
	private static FileWriter openFile(String FN) {
		try {
			FileWriter FW = new FileWriter(FN);
			return FW;
		} catch (IOException e) {
			System.out.println("Cannot Open File " + FN);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Always ends lines with "\n", whatever the platform; write errors are printed and the next
	 * line is still tried.
	 */
	private static void writeLine(BufferedWriter BW, String LineContent) {
		try {
			BW.write(LineContent+"\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Closing the BufferedWriter flushes its lines and closes the FileWriter it wraps, so the
	 * second close has nothing left to do.
	 */
	private static void closeFile(BufferedWriter BW, FileWriter FW) {
		try {
			BW.close();
			FW.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Writes the text of the output display to
	 * snapshot_<race>_<year>_<month>_<day>_<hour>_<minute>.txt in the working folder. The month is
	 * Calendar.MONTH + 1 because Calendar counts months from 0; the hour is not zero-padded, so
	 * 9:05 ends "_9_05.txt". The time comes from the default zone, which the constructor set to
	 * GMT.
	 */
	public static void takeSnapShot(Initialise init, Gui window) {
		/* Take a snapshot, write the display text to a file*/
		Date now = Calendar.getInstance().getTime();
		Calendar cal = new GregorianCalendar();
		cal.setTime(now);
		String FileName = "snapshot_"+init.race_id+"_";
		FileName += String.format("%d_", cal.get(Calendar.YEAR)) + String.format("%02d_", cal.get(Calendar.MONTH)+1) 
				+  String.format("%02d_", cal.get(Calendar.DAY_OF_MONTH))  +  String.format("%d_", cal.get(Calendar.HOUR_OF_DAY)) +  String.format("%02d.txt", cal.get(Calendar.MINUTE));
		// open the snapshot file
		FileWriter FW = openFile(FileName);
		if(FW != null) {
			String buffer;
			buffer = window.display.getText();
			try {
				FW.write(buffer);
			} catch (IOException e1) {
				e1.printStackTrace();
				window.addOutputLine("Error writing to "+FileName);
			}
		} else {
			window.addOutputLine("Error opening "+FileName);
			return;
		}
		try {
			FW.flush();
			FW.close();
		} catch (IOException e) {
			e.printStackTrace();
			window.addOutputLine("Error closing "+FileName);
			return;
		}
		window.addOutputLine("Snapshot successfully written to "+FileName);
	}

	/**
	 * Looks up the class file resource of sun.tools.jar.Main. A path starting with "/" raises
	 * FileNotFoundException; otherwise the path is resolved again and cut before the last '!', the
	 * mark that separates an archive from its entry in jar URLs.
	 */
	private File getJarFile() throws FileNotFoundException
	{
		String path = Main.class.getResource(
				Main.class.getSimpleName() + ".class").getFile();
		if (path.startsWith("/"))
		{
			throw new FileNotFoundException("This is not a jar file: \n" + path);
		}
		System.out.println(path);
		path = ClassLoader.getSystemClassLoader().getResource(path).getFile();
		return new File(path.substring(0, path.lastIndexOf('!')));
	}


}
