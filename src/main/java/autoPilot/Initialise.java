package autoPilot;

/* The settings: read from a properties file, copied into the window, written back */
public class Initialise {
	public boolean AP;
	public String username = "";
	public String password = "";
	public String race_id = "";
	public String race_name = "";
	public String token = "";
	public boolean useDataServer = true;
	public boolean useWeatherServer = true;
	public boolean useNOAAServer = false;
	public boolean chooseFile = true;
	public boolean confirmWPlist = true;
	public int checkDCTime = 600;
	public int checkDCUpdateTime = 60;
	public double recoveryTime = 60;
	public double performanceLossThreshold = 0.9;
	public double offSetDistance = 500;
	public int TRIncrement = 60;
	public int numTRIncrements = 5;
	public boolean steerCC = true;
	public boolean usePerformanceLoss = true;
	public boolean useGuiData;
	public boolean useRaceStart;
	public boolean makeMaydayCall;
	public String maydayBoatList = "";
	public String AISBoatList = "";
	public String tileLibrary = "";
	public String wayPointFile = "";
	public String courseWPFile = "";
	public String DCstartPos = "";
	public String startTime = "";
	public String bestTRStartTime = "";
	public String bestTRElapsedTime = "";

	public Initialise() {
	}

	public Initialise(String[] args, Gui window, boolean readFile, boolean AP) {
		this.AP = AP;
	} // TODO issue 2

	public void writeValues() {} // TODO issue 2
}
