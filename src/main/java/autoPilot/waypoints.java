/*
 * Holds one route point as a set of public fields and offers static readers and writers for route
 * files. Load parses a .gpx, .wpt or .csv file into four-field string entries, turns each into a
 * waypoint, drops malformed or repeated ones and sets the steering flags through checkWPType;
 * getCourseWaypoints builds the same kind of list from the race document. Dump and WriteWPGpx
 * write lists back out, and getCurrentWaypoint returns the first point whose passed flag is still
 * false, so marking points passed advances the route. Read and write failures become output
 * messages rather than exceptions.
 */
package autoPilot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/* A waypoint of a route, with its control flags; reads and writes waypoint files */
public class waypoints {
	public int id;
	public String name = "";
	public double lat;
	public double lon;
	/**
	 * Control letters as written, in any case; read by checkWPType and written back unchanged by
	 * Dump and WriteWPGpx.
	 */
	public String control = "";
	public long arrivalTime;
	public double bearing;
	public double twa;
	public double previousTWA;
	public double sog;
	public double performanceLoss = 1;
	/**
	 * +1 for starboard or -1 for port, set by checkWPType from the control letters.
	 */
	public int twaSign = 1;
	public int wpType;
	/**
	 * 0 when not hopping, otherwise 1 to 3 from an H, H1, H2 or H3 control.
	 */
	public int hopType;
	public boolean hopping;
	public boolean passed;
	public boolean maxVMG;
	public boolean useMaxVMG;
	public boolean steerCC;
	public boolean usePL;
	public boolean up;
	public boolean twaNotOK;
	public boolean writeWP;
	public boolean endWaypoint;
	public boolean targetWP;
	public boolean gybeMark;
	public double gybeTWA;
	public String targetName = "";
	public String DCCommand = "";
	public double DCValue;

	/* a copy of w, all fields */
	public waypoints clone(waypoints w) {
		// Only w is read, never the receiver's own fields; strings are shared, which is harmless
		// because Java strings are immutable. A field added to the class must also be copied here,
		// or clones lose it.
		waypoints c = new waypoints();
		c.id = w.id;
		c.name = w.name;
		c.lat = w.lat;
		c.lon = w.lon;
		c.control = w.control;
		c.arrivalTime = w.arrivalTime;
		c.bearing = w.bearing;
		c.twa = w.twa;
		c.previousTWA = w.previousTWA;
		c.sog = w.sog;
		c.performanceLoss = w.performanceLoss;
		c.twaSign = w.twaSign;
		c.wpType = w.wpType;
		c.hopType = w.hopType;
		c.hopping = w.hopping;
		c.passed = w.passed;
		c.maxVMG = w.maxVMG;
		c.useMaxVMG = w.useMaxVMG;
		c.steerCC = w.steerCC;
		c.usePL = w.usePL;
		c.up = w.up;
		c.twaNotOK = w.twaNotOK;
		c.writeWP = w.writeWP;
		c.endWaypoint = w.endWaypoint;
		c.targetWP = w.targetWP;
		c.gybeMark = w.gybeMark;
		c.gybeTWA = w.gybeTWA;
		c.targetName = w.targetName;
		c.DCCommand = w.DCCommand;
		c.DCValue = w.DCValue;
		return c;
	}

	/* sets the flags from the control letters: P or - port, S or + starboard, V max VMG, C course, T twa,
	 * H1/H2/H3 hopping, L performance loss; steerCC is the default steering, usePL the global performance loss switch */
	public static void checkWPType(waypoints wp, boolean steerCC, boolean usePL, boolean b) {
		// Upper-casing first lets lower-case controls such as "p" or "h2" work.
		String control = wp.control.toUpperCase();
		// Every flag the letters can set is reset first, so a second call after control changes
		// reflects only the new letters; an empty control leaves starboard, no max VMG, no
		// performance loss, no hopping and steerCC from the argument.
		wp.twaSign = 1;
		wp.maxVMG = false;
		wp.steerCC = steerCC;
		wp.usePL = false;
		wp.hopping = false;
		wp.hopType = 0;
		// Letters are read left to right and later ones win: "PS" ends on starboard and "CT" on
		// TWA steering. Characters not listed, such as a digit not following H, are ignored.
		for (int i = 0; i < control.length(); i++) {
			switch (control.charAt(i)) {
			case 'P':
			case '-':
				wp.twaSign = -1;
				break;
			case 'S':
			case '+':
				wp.twaSign = 1;
				break;
			case 'V':
				wp.maxVMG = true;
				break;
			case 'C':
				wp.steerCC = true;
				break;
			case 'T':
				wp.steerCC = false;
				break;
			case 'L':
				// L turns performance loss on only when the global switch is also on.
				wp.usePL = usePL;
				break;
			case 'H':
				wp.hopping = true;
				wp.hopType = 1;
				// A digit 1 to 3 right after H is consumed with ++i so it is not read again as a
				// letter: "H2" gives hopType 2, while a lone "H" or "H4" gives 1 and the 4 is then
				// ignored.
				if (i + 1 < control.length() && "123".indexOf(control.charAt(i + 1)) >= 0) {
					wp.hopType = control.charAt(++i) - '0';
				}
				break;
			}
		}
	}

	/* the first waypoint not passed, null if none */
	public static waypoints getCurrentWaypoint(ArrayList<waypoints> wplist, boolean b, Gui window) {
		// Only list order counts: the first unpassed waypoint is returned even when later ones are
		// already marked passed.
		for (waypoints wp : wplist) {
			if (!wp.passed) return wp;
		}
		return null;
	}

	/* reads a .wpt (name,lat,lon,control), .gpx (rtept, or wpt when there is no route) or .csv (lat,lon or name,lat,lon) file */
	public static ArrayList<waypoints> Load(String fileName, Initialise init, boolean useVMG, boolean checkDuplicate, Gui window) {
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		// Extensions are matched case-insensitively, so ".GPX" and ".Wpt" are accepted.
		String lower = fileName.toLowerCase();
		ArrayList<String[]> entries = new ArrayList<String[]>();
		// Parallel to entries, holding where each entry came from (element name and index, or file
		// line) for error messages.
		ArrayList<String> where = new ArrayList<String>();
		try {
			if (lower.endsWith(".gpx")) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
				NodeList points = doc.getElementsByTagName("rtept");
				// Route points win; wpt elements are read only when the file has no rtept at all,
				// so a file written by WriteWPGpx, which holds both, yields each point once.
				if (points.getLength() == 0) points = doc.getElementsByTagName("wpt");
				for (int i = 0; i < points.getLength(); i++) {
					Element e = (Element) points.item(i);
					// Each GPX point gets the same name, lat, lon, control shape as a text line,
					// with its type element as the control; a missing lat or lon attribute gives
					// an empty string that later fails to parse.
					entries.add(new String[]{childText(e, "name"), e.getAttribute("lat"), e.getAttribute("lon"), childText(e, "type")});
					where.add(points.item(i).getNodeName()+" "+(i+1));
				}
			} else if (lower.endsWith(".wpt") | lower.endsWith(".csv")) {
				List<String> lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
				for (int i = 0; i < lines.size(); i++) {
					// Blank lines are skipped, but where still records the real line number i+1.
					if (lines.get(i).trim().isEmpty()) continue;
					// The -1 limit keeps trailing empty fields, so "A,1,2," splits into four
					// fields with an empty control rather than three.
					String[] f = lines.get(i).split(",", -1);
					// A two-field CSV line is lat,lon and is named from the entry count: if two
					// entries are already kept it becomes WP3. A two-field .wpt line stays two
					// fields and is rejected below.
					if (lower.endsWith(".csv") & f.length == 2) f = new String[]{"WP" + (entries.size() + 1), f[0], f[1]};
					entries.add(f);
					where.add("line "+(i+1));
				}
			} else {
				window.addOutputLine("Unknown waypoint file type "+fileName);
				return wplist;
			}
		} catch (Exception e) {
			window.addOutputLine("Could not read waypoint file "+fileName+" : "+e.getMessage());
			return wplist;
		}

		for (int i = 0; i < entries.size(); i++) {
			String[] f = entries.get(i);
			waypoints wp = new waypoints();
			try {
				// A wrong field count goes down the same malformed-entry path as a number that
				// fails to parse.
				if (f.length < 3 | f.length > 4) throw new NumberFormatException();
				wp.name = f[0].trim();
				wp.lat = Double.parseDouble(f[1].trim());
				wp.lon = Double.parseDouble(f[2].trim());
				// With three fields the control stays empty.
				if (f.length == 4) wp.control = f[3].trim();
			} catch (NumberFormatException e) {
				window.addOutputLine("Waypoint file "+fileName+", "+where.get(i)+" is malformed: "+String.join(",", f)+". Not processed");
				continue;
			}
			// Only consecutive duplicates are dropped, by exact double equality with the last kept
			// point; the same position later in the route is kept.
			if (checkDuplicate & !wplist.isEmpty()) {
				waypoints prev = wplist.get(wplist.size()-1);
				if (prev.lat == wp.lat & prev.lon == wp.lon) {
					window.addOutputLine("Waypoint "+wp.name+" repeats "+prev.name+". Dropped");
					continue;
				}
			}
			checkWPType(wp, init.steerCC, init.usePerformanceLoss, true);
			// The useVMG argument overrides any V letter after the flags are set.
			if (!useVMG) wp.maxVMG = false;
			wplist.add(wp);
		}
		return wplist;
	}

	private static String childText(Element e, String tag) {
		// getElementsByTagName searches all descendants, so the first matching element at any
		// depth is used; none gives an empty string.
		NodeList n = e.getElementsByTagName(tag);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent();
	}

	/* writes a .wpt file, one waypoint a line: name,lat,lon,control (b1 and b2 have no use here) */
	public static void Dump(Initialise init, ArrayList<waypoints> wplist, String fileName, boolean b1, boolean b2) {
		StringBuilder sb = new StringBuilder();
		for (waypoints wp : wplist) {
			// Fields are written unquoted in the order Load reads a .wpt line, with doubles in
			// Java's default text form.
			sb.append(wp.name+","+wp.lat+","+wp.lon+","+wp.control+"\n");
		}
		try {
			// With no options the file is created or its content replaced.
			Files.write(Paths.get(fileName), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.out.println("Could not write waypoint file "+fileName+" : "+e.getMessage());
		}
	}

	/* writes a gpx file: each waypoint as wpt and as rtept of the route called name, type = control */
	public static void WriteWPGpx(String name, String fileName, ArrayList<waypoints> wplist, Gui window) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element gpx = doc.createElement("gpx");
			gpx.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
			gpx.setAttribute("version", "1.1");
			gpx.setAttribute("creator", "AutoPilot");
			doc.appendChild(gpx);
			// The route element is filled inside the loop but appended after it, so every wpt
			// precedes the rte in the file.
			Element rte = doc.createElement("rte");
			addText(doc, rte, "name", name);
			for (waypoints wp : wplist) {
				// Each waypoint is written twice, as wpt and as rtept; Load reads back only the
				// rtept copies.
				gpx.appendChild(gpxPoint(doc, "wpt", wp));
				rte.appendChild(gpxPoint(doc, "rtept", wp));
			}
			gpx.appendChild(rte);
			// An identity transformer serialises the DOM to the file; INDENT only changes the
			// layout.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
		} catch (Exception e) {
			window.addOutputLine("Could not write gpx file "+fileName+" : "+e.getMessage());
		}
	}

	private static Element gpxPoint(Document doc, String tag, waypoints wp) {
		Element p = doc.createElement(tag);
		p.setAttribute("lat", String.valueOf(wp.lat));
		p.setAttribute("lon", String.valueOf(wp.lon));
		addText(doc, p, "name", wp.name);
		addText(doc, p, "type", wp.control);
		return p;
	}

	private static void addText(Document doc, Element parent, String tag, String text) {
		Element e = doc.createElement(tag);
		e.setTextContent(text);
		parent.appendChild(e);
	}

	/* the race course from the race document: course/waypoint/{name,lat,lon}, start first (b1, d1-d4, b2 have no use here) */
	public static ArrayList<waypoints> getCourseWaypoints(Initialise init, Document raceInfo, boolean b1, double d1, double d2, double d3, double d4, boolean b2, Gui window) {
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		NodeList course = raceInfo.getElementsByTagName("course");
		// Without a course element the list is empty; only the first course element is read.
		if (course.getLength() == 0) return wplist;
		NodeList marks = ((Element) course.item(0)).getElementsByTagName("waypoint");
		for (int i = 0; i < marks.getLength(); i++) {
			Element e = (Element) marks.item(i);
			waypoints wp = new waypoints();
			// A missing name gives an empty name; a missing lat or lon gives an empty string that
			// fails to parse and skips the mark.
			wp.name = childText(e, "name").trim();
			try {
				wp.lat = Double.parseDouble(childText(e, "lat").trim());
				wp.lon = Double.parseDouble(childText(e, "lon").trim());
			} catch (NumberFormatException ex) {
				window.addOutputLine("Course waypoint "+wp.name+" has bad coordinates. Not processed");
				continue;
			}
			// Course marks carry no control text, so they get default flags, with steerCC taken
			// from init.
			checkWPType(wp, init.steerCC, init.usePerformanceLoss, true);
			wplist.add(wp);
		}
		return wplist;
	}

	/* copies the file to fileName.bak beside it */
	public static void makeBackupFile(String fileName, Gui window) {
		try {
			// An existing .bak is overwritten; a missing source file only produces a message.
			Files.copy(Paths.get(fileName), Paths.get(fileName + ".bak"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			window.addOutputLine("Could not back up "+fileName+" : "+e.getMessage());
		}
	}
}
