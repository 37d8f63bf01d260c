package autoPilot;

import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/* The program's window */
public class Gui extends JPanel {
	private static final long serialVersionUID = 1L;
	public JTextField bestTRElapsedTime = new JTextField(20);
	public JTextField bestTRStartTime = new JTextField(20);
	public JTextField boatPolar = new JTextField(20);
	public JButton button = new JButton("button");
	public JButton checkCourseTimedRaceVMC = new JButton("checkCourseTimedRaceVMC");
	public JButton checkDC = new JButton("checkDC");
	public JButton checkTimedRaceVMC = new JButton("checkTimedRaceVMC");
	public JButton checkTimedRaceVMG = new JButton("checkTimedRaceVMG");
	public JButton checkVWP = new JButton("checkVWP");
	public JButton checkVWP1 = new JButton("checkVWP1");
	public JButton checkVWPSailing = new JButton("checkVWPSailing");
	public JButton checkVWPSailing1 = new JButton("checkVWPSailing1");
	public JButton checkWP = new JButton("checkWP");
	public JButton checkWP1 = new JButton("checkWP1");
	public JButton checkWPVMC = new JButton("checkWPVMC");
	public JButton convertVMGtoDC = new JButton("convertVMGtoDC");
	public JTextField courseWPFile = new JTextField(20);
	public boolean dateLine;
	public JTextArea DCArea = new JTextArea();
	public JButton DCbutton = new JButton("DCbutton");
	public boolean DCbuttonPressed;
	public boolean DCchange;
	public JButton DCDelete = new JButton("DCDelete");
	public JButton DCRefresh = new JButton("DCRefresh");
	public JTextArea display = new JTextArea();
	public JFrame frame = new JFrame();
	public boolean gotServerTime;
	public boolean gotWeather;
	public long lastDCUpdate;
	public JButton loadVWP = new JButton("loadVWP");
	public JButton loadVWP1 = new JButton("loadVWP1");
	public JButton loadWP = new JButton("loadWP");
	public boolean logonSuccess;
	public JTextField numTRIncrements = new JTextField(20);
	public JButton runTimedRaceVMG = new JButton("runTimedRaceVMG");
	public JButton selectAISBoats = new JButton("selectAISBoats");
	public JButton selectAISBoats2 = new JButton("selectAISBoats2");
	public JButton selectcourseWPFile2 = new JButton("selectcourseWPFile2");
	public JButton selectMaydayBoats = new JButton("selectMaydayBoats");
	public JButton selectTileLibrary = new JButton("selectTileLibrary");
	public JTextField startTime = new JTextField(20);
	public JTextField startTime1 = new JTextField(20);
	public JTabbedPane tabs = new JTabbedPane();
	public boolean timeServerUpdateNeeded;
	public JTextField TRIncrement = new JTextField(20);
	public int TRrowCount;
	public boolean TRRunning;
	public JCheckBox useRaceStart = new JCheckBox("useRaceStart");
	public JTextField wayPointFile1 = new JTextField(20);
	public JButton whichEndBoat = new JButton("whichEndBoat");
	public JButton whichEndLatLon = new JButton("whichEndLatLon");
	public JButton writeVWP = new JButton("writeVWP");
	public JButton writeWP = new JButton("writeWP");

	/* settings: named as the Initialise fields they show (Initialise and brP copy between the two) */
	public JTextField username = new JTextField(15);
	public JPasswordField password = new JPasswordField(15);
	public JComboBox<Race> raceList = new JComboBox<Race>();
	public JCheckBox useDataServer = new JCheckBox("useDataServer");
	public JCheckBox useWeatherServer = new JCheckBox("useWeatherServer");
	public JCheckBox useNOAAServer = new JCheckBox("useNOAAServer");
	public JCheckBox chooseFile = new JCheckBox("chooseFile");
	public JCheckBox confirmWPlist = new JCheckBox("confirmWPlist");
	public JCheckBox steerCC = new JCheckBox("steerCC");
	public JCheckBox usePerformanceLoss = new JCheckBox("usePerformanceLoss");
	public JCheckBox useGuiData = new JCheckBox("useGuiData");
	public JCheckBox makeMaydayCall = new JCheckBox("makeMaydayCall");
	public JTextField checkDCTime = new JTextField(6);
	public JTextField checkDCUpdateTime = new JTextField(6);
	public JTextField recoveryTime = new JTextField(6);
	public JTextField performanceLossThreshold = new JTextField(6);
	public JTextField offSetDistance = new JTextField(6);
	public JTextField maydayBoatList = new JTextField(20);
	public JTextField AISBoatList = new JTextField(20);
	public JTextField tileLibrary = new JTextField(20);
	public JTextField wayPointFile = new JTextField(20);
	public JTextField DCstartPos = new JTextField(20);
	/* command tab, boat data tab and timed race tab */
	public JTextArea commandArea = new JTextArea();
	public JTextField commandField = new JTextField(30);
	public JButton OK = new JButton("OK");
	public JButton logon = new JButton("Logon");
	public JTextArea boatDataArea = new JTextArea();
	public JTextArea TRArea = new JTextArea();

	public Gui(String title, Collection<Race> races, boolean AP, Initialise init) {} // TODO issue 4

	public void addOutputLine(String line) {
		System.out.println(line);
	} // TODO issue 4

	public void addCommandLine(String text, boolean append) {} // TODO issue 4

	public void addTRLine(String text, boolean append) {} // TODO issue 4
}
