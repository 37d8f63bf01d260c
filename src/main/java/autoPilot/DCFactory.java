package autoPilot;

import java.io.IOException;

/* A decision command (DC) and the DC calls to the race server */
public class DCFactory {
	public double id;
	public String ids;
	public double timeStamp;
	public String time;
	public String command;
	public double value;
	public String values;
	public double delay;
	public String name;
	public double lat;
	public double lon;
	public boolean isDC;

	public DCFactory(double id, String ids, double timeStamp, String time, String command, double value, String values, double delay, String name, double lat, double lon, boolean isDC) {
		this.id = id;
		this.ids = ids;
		this.timeStamp = timeStamp;
		this.time = time;
		this.command = command;
		this.value = value;
		this.values = values;
		this.delay = delay;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		this.isDC = isDC;
	}

	public static DCFactory DCclone(DCFactory d) {
		return new DCFactory(d.id, d.ids, d.timeStamp, d.time, d.command, d.value, d.values, d.delay, d.name, d.lat, d.lon, d.isDC);
	}

	public static DCSet getDCListFromServer(String token, Gui window) { return new DCSet(); } // TODO issue 3
	public static DCSet loadDCArray(String token, Gui window) { return new DCSet(); } // TODO issue 3
	public static void writeDCArrayToWindow(DCSet DCset, Gui window) {} // TODO issue 3
	public static DCSet loadDCTextArea(boolean checkDuplicate, boolean checkNow, Gui window) { return new DCSet(); } // TODO issue 3
	public static DCSet loadDCTextArea(boolean checkDuplicate, boolean checkNow, String text, Gui window) { return new DCSet(); } // TODO issue 3
	public static DCSet deleteDClist(String token, DCSet DCset, boolean all, Gui window) { return DCset; } // TODO issue 3
	public static DCSet subsetDCList(DCSet DCset, long time, boolean after, Gui window) { return DCset; } // TODO issue 3
	public static void setDCList(Initialise init, String[] command, double[] value, double[] delay, int numCommands, long[] DCsleepTime, Gui window) throws Exception {} // TODO issue 3
	public static void sendMessage(String token, String text, int type) throws IOException {} // TODO issue 3
}
