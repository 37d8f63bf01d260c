package autoPilot;

import java.util.ArrayList;

/* A list of commands that make up a manoeuvre with performance loss */
public class PLCommands {
	public int numCommands;
	public String[] command;
	public double[] value;
	public double[] delay;
	public long[] DCsleepTime;
	public long elapsedTime;
	public double performanceLoss;
	public String Strategy = "";
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();

	public PLCommands(int n) {
		numCommands = n;
		command = new String[n];
		value = new double[n];
		delay = new double[n];
		DCsleepTime = new long[n];
	}
}
