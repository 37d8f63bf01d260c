/*
 * Holds one timed run's start, end and elapsed time as numbers and as text, with the run's
 * waypoints.
 */
package courseTime;

import autoPilot.waypoints;

import java.util.ArrayList;

/* The result of one timed race run */
public class Results {
	public boolean hasResult;
	public long startDate;
	public long endDate;
	public long ElapsedTime;
	public String startDateS;
	public String endDateS;
	public String ElapsedTimeS;
	public ArrayList<waypoints> wplist = new ArrayList<waypoints>();
}
