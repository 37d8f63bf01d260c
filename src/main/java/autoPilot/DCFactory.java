/*
 * Represents one decision command (a timed cc or twa change held by the race server) or a named
 * position. Its static calls move DCs between the server, the window's DC text area and DCSet
 * objects. Server lists come from dcs.xml, are sorted by time and are indexed by
 * time+command+values, so a DC typed in the text area can be matched with the same DC on the
 * server. Values travel as radians and are shown as degrees with three decimals. Times are epoch
 * milliseconds shown in GMT as yyyy/MM/dd HH:mm:ss, and delays are hours from now.
 */
package autoPilot;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/* A decision command (DC) and the DC calls to the race server */
public class DCFactory {
	/**
	 * id is the server id as a number and ids the same id as text; the text form is what deletion
	 * posts and what DCHashMap stores.
	 */
	public double id;
	public String ids;
	public double timeStamp;
	public String time;
	public String command;
	public double value;
	public String values;
	/**
	 * delay is in hours from when the object was made, negative once the DC is past.
	 */
	public double delay;
	public String name;
	public double lat;
	public double lon;
	/**
	 * false for "name lat lon" entries, which leave command empty.
	 */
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

	/**
	 * Copies field by field; the String fields are shared, which is harmless because Strings are
	 * immutable.
	 */
	public static DCFactory DCclone(DCFactory d) {
		return new DCFactory(d.id, d.ids, d.timeStamp, d.time, d.command, d.value, d.values, d.delay, d.name, d.lat, d.lon, d.isDC);
	}

	/* the boat's DCs on the server, in time order; DCHashMap: time+command+values -> ids */
	public static DCSet getDCListFromServer(String token, Gui window) {
		DCSet set = new DCSet();
		try {
			Document doc = SOLConnection.getXML(AutoPilot.solURL + "/webclient/dcs.xml?token=" + token);
			NodeList nl = doc.getElementsByTagName("dc");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String id = SOLConnection.childText(e, "id");
				double timeStamp = Double.parseDouble(SOLConnection.childText(e, "time"));
				double value = Double.parseDouble(SOLConnection.childText(e, "value"));
				set.DClist.add(new DCFactory(Double.parseDouble(id), id, timeStamp, format(timeStamp), SOLConnection.childText(e, "command"),
						value, degrees(value), (timeStamp - System.currentTimeMillis()) / 3600000D, "", 0D, 0D, true));
			}
			set.DClist.sort((a, b) -> Double.compare(a.timeStamp, b.timeStamp));
			for (DCFactory dc : set.DClist) {
				// DCs with the same second, command and value share one key, and their ids are
				// joined with commas so that one key deletes them all.
				String key = dc.time + dc.command + dc.values;
				String ids = set.DCHashMap.get(key);
				set.DCHashMap.put(key, ids == null ? dc.ids : ids + "," + dc.ids);
			}
		} catch (Exception e) {
			window.addOutputLine("Could not read the DC list from the server: " + e);
		}
		return set;
	}

	/* get the DCs and show them in DCArea */
	public static DCSet loadDCArray(String token, Gui window) {
		DCSet set = getDCListFromServer(token, window);
		writeDCArrayToWindow(set, window);
		return set;
	}

	/* one line an entry: "yyyy/MM/dd HH:mm:ss cc|twa degrees" or "name lat lon" */
	public static void writeDCArrayToWindow(DCSet DCset, Gui window) {
		StringBuilder sb = new StringBuilder();
		for (DCFactory dc : DCset.DClist) {
			// Entries with no command are positions and are written back as "name lat lon".
			if (dc.command != null && !dc.command.isEmpty()) {
				sb.append(format(dc.timeStamp) + " " + dc.command + " " + degrees(dc.value) + "\n");
			} else {
				sb.append(dc.name + " " + dc.lat + " " + dc.lon + "\n");
			}
		}
		window.DCArea.setText(sb.toString());
	}

	public static DCSet loadDCTextArea(boolean checkDuplicate, boolean checkNow, Gui window) {
		return loadDCTextArea(checkDuplicate, checkNow, window.DCArea.getText(), window);
	}

	/* parse DC lines (isDC true) and "name lat lon" lines; checkNow false drops DCs already past */
	public static DCSet loadDCTextArea(boolean checkDuplicate, boolean checkNow, String text, Gui window) {
		DCSet set = new DCSet();
		HashSet<String> seen = new HashSet<String>();
		SimpleDateFormat df = dateFormat();
		double now = System.currentTimeMillis();
		for (String line : text.split("\\r?\\n")) {
			line = line.trim();
			if (line.isEmpty()) continue;
			// Only repeats of exactly the same trimmed line are dropped.
			if (checkDuplicate && !seen.add(line)) continue;
			String[] t = line.split("\\s+");
			try {
				if (t.length == 4 && (t[2].equals("cc") || t[2].equals("twa"))) {
					// Non-lenient GMT parsing, so an impossible date such as month 13 raises
					// ParseException and the line is reported as invalid.
					double timeStamp = df.parse(t[0] + " " + t[1]).getTime();
					double deg = Double.parseDouble(t[3]);
					if (!checkNow && timeStamp < now) {
						window.addOutputLine("DC already past, ignored: " + line);
						continue;
					}
					// The value is stored in radians, and values is formatted from the typed
					// degrees in the same %.3f form that degrees() gives server DCs, which is what
					// lets the keys match.
					DCFactory dc = new DCFactory(0D, "", timeStamp, format(timeStamp), t[2], Math.toRadians(deg),
							String.format(Locale.ROOT, "%.3f", deg), (timeStamp - now) / 3600000D, "", 0D, 0D, true);
					set.DClist.add(dc);
					// Empty ids mark a DC that is not on the server yet.
					set.DCHashMap.put(dc.time + dc.command + dc.values, "");
				} else if (t.length >= 3) {
					double lat = Double.parseDouble(t[t.length - 2]);
					double lon = Double.parseDouble(t[t.length - 1]);
					String name = String.join(" ", Arrays.copyOf(t, t.length - 2));
					set.DClist.add(new DCFactory(0D, "", 0D, "", "", 0D, "", 0D, name, lat, lon, false));
				} else {
					throw new IllegalArgumentException();
				}
			} catch (ParseException | IllegalArgumentException e) {
				window.addOutputLine("Invalid DC line, ignored: " + line);
			}
		}
		return set;
	}

	/* delete the DCs of the set (their server ids); reload: return the server's list afterwards */
	public static DCSet deleteDClist(String token, DCSet DCset, boolean reload, Gui window) throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		for (DCFactory dc : DCset.DClist) {
			// Only DCs read from the server carry ids; parsed text lines have empty ids and are
			// skipped.
			if (dc.ids != null && !dc.ids.isEmpty()) ids.add(dc.ids);
		}
		if (!ids.isEmpty()) {
			// All ids go in one post; an entry may itself be a comma list from DCHashMap-style
			// merging.
			String answer = SOLConnection.httpPost(AutoPilot.solURL + "/webclient/delete_dc?token=" + token, "ids=" + SOLConnection.encode(String.join(",", ids)));
			if (answer.contains("<error")) window.addOutputLine("DC delete failed: " + answer);
		}
		if (reload) return getDCListFromServer(token, window);
		return DCset;
	}

	/* the DCs after (or at and before) time */
	public static DCSet subsetDCList(DCSet DCset, long time, boolean after, Gui window) {
		DCSet set = new DCSet();
		for (DCFactory dc : DCset.DClist) {
			// after keeps DCs strictly later than time; otherwise it keeps those at or before
			// time.
			if (after ? dc.timeStamp > time : dc.timeStamp <= time) {
				set.DClist.add(dc);
				String key = dc.time + dc.command + dc.values;
				// Carries the server ids over for the kept keys.
				if (DCset.DCHashMap.containsKey(key)) set.DCHashMap.put(key, DCset.DCHashMap.get(key));
			}
		}
		return set;
	}

	/* send each command: delay 0 now, else as a DC at now + delay hours; sleep DCsleepTime[i] ms after each */
	public static void setDCList(Initialise init, String[] command, double[] value, double[] delay, int numCommands, long[] DCsleepTime, Gui window) throws Exception {
		for (int i = 0; i < numCommands; i++) {
			String answer = SOLConnection.httpPost(AutoPilot.solURL + "/webclient/command?token=" + init.token,
					"command=" + SOLConnection.encode(command[i]) + "&value=" + value[i] + "&delay=" + delay[i]);
			if (answer.contains("<error")) {
				window.addOutputLine("Command " + command[i] + " " + degrees(value[i]) + " failed: " + answer);
			} else if (delay[i] == 0) {
				window.addOutputLine("Command " + command[i] + " " + degrees(value[i]) + " sent");
			} else {
				// The shown DC time is worked out from the local clock, not read back from the
				// server.
				window.addOutputLine("DC " + command[i] + " " + degrees(value[i]) + " set for " + format(System.currentTimeMillis() + delay[i] * 3600000D));
			}
			if (DCsleepTime[i] > 0) Thread.sleep(DCsleepTime[i]);
		}
	}

	public static void sendMessage(String token, String text, int type) throws IOException {
		SOLConnection.httpPost(AutoPilot.solURL + "/webclient/message?token=" + token, "text=" + SOLConnection.encode(text) + "&type=" + type);
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Strict parsing rejects out-of-range fields instead of rolling them over.
		df.setLenient(false);
		return df;
	}

	/* to the nearest second: a DC sent with a delay comes back a few ms off */
	private static String format(double timeStamp) {
		// Rounding to whole seconds lets a DC sent at 12:00:00.004 print as 12:00:00 and match the
		// key of its typed line.
		return dateFormat().format(new Date(Math.round(timeStamp / 1000D) * 1000L));
	}

	/* radians as the DC line writes them: degrees, 3 decimals */
	private static String degrees(double value) {
		return String.format(Locale.ROOT, "%.3f", Math.toDegrees(value));
	}
}
