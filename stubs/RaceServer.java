// A stand-in for the race server, the flag server and the NOAA grib filter, for trying and testing the program here;
// not the real server. Start: java stubs/RaceServer.java [port] (port 80 of 127.0.0.1 by default).
// It reads one made race from race.properties beside this file and keeps its boats, DCs, messages and flags in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;

/**
 * Keeps one race, read from race.properties, in memory and answers HTTP on the loopback address
 * through a single synchronized handler, so requests never overlap. Each token-checked webclient
 * request first sails every boat forward to the current time in steps of at most ten minutes,
 * applying due DCs on the way, and steers by a closed-form wind formula rather than by forecast
 * data. Logon hands out the tokens that these requests need, and the same wind formula also feeds
 * the weather frames and the grib filter path.
 */
public class RaceServer {
	static final double KTS_TO_MS = 0.514444;
	static final long HOUR = 3600000L;

	/* the race, as read from the race file */
	static Properties race = new Properties();
	static String raceId, raceName, tilemap, boatType;
	static double lat0, lon0, dlat, dlon;
	static double[] twsKts, twaDeg;
	static double[][] bs; // boat speed knots [twa][tws]
	static List<String[]> course = new ArrayList<>(); // name, lat, lon
	static Map<Integer, Set<String>> tiles = new HashMap<>(); // tile number -> polygon elements
	static long startTime;

	/* what the server keeps in memory */
	static Map<String, Boat> boats = new TreeMap<>(); // by user name
	static Map<String, Boat> tokens = new HashMap<>();
	static List<String> flags = new ArrayList<>(); // flag elements
	static int nextDC = 1;

	static class Boat {
		String name, password;
		int id;
		double lat, lon, cog, twa, sog, twd, tws, eff = 1;
		String cmd = "cc";
		double cmdValue;
		long time; // of lat, lon
		List<DC> dcs = new ArrayList<>();
		List<String> messages = new ArrayList<>(); // message elements
	}

	static class DC {
		int id;
		long time;
		String command;
		double value;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		load(raceFile());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				reply(ex, 400, "<error>" + esc(String.valueOf(e)) + "</error>");
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Race server stand-in on http://127.0.0.1:" + port + ", race " + raceId + " " + raceName
				+ ", start " + date(startTime));
	}

	/* race.properties beside this source file (found from the command line), else stubs/race.properties */
	static Path raceFile() {
		for (String a : ProcessHandle.current().info().arguments().orElse(new String[0]))
			if (a.endsWith("RaceServer.java"))
				return Paths.get(a).toAbsolutePath().resolveSibling("race.properties");
		return Paths.get("stubs", "race.properties");
	}

	static void load(Path file) throws IOException {
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			race.load(r);
		}
		raceId = race.getProperty("id");
		raceName = race.getProperty("name");
		tilemap = race.getProperty("tilemap");
		boatType = race.getProperty("boat_type");
		String[] o = race.getProperty("origin").split(","), e = race.getProperty("extent").split(",");
		lat0 = Double.parseDouble(o[0].trim());
		lon0 = Double.parseDouble(o[1].trim());
		dlat = Double.parseDouble(e[0].trim());
		dlon = Double.parseDouble(e[1].trim());
		twsKts = nums(race.getProperty("tws"));
		String[] twaText = race.getProperty("twa").trim().split("\\s+");
		twaDeg = nums(race.getProperty("twa"));
		bs = new double[twaDeg.length][];
		for (int i = 0; i < twaDeg.length; i++)
			bs[i] = nums(race.getProperty("bs." + twaText[i]));
		/* the race document serves the polar splined to every degree of twa, as the program's tack search expects */
		double[][] fine = new double[181][];
		for (int d = 0; d <= 180; d++) {
			int i = 0;
			while (i < twaDeg.length - 2 && twaDeg[i + 1] < d)
				i++;
			double f = (d - twaDeg[i]) / (twaDeg[i + 1] - twaDeg[i]);
			fine[d] = new double[twsKts.length];
			for (int j = 0; j < twsKts.length; j++)
				fine[d][j] = bs[i][j] + f * (bs[i + 1][j] - bs[i][j]);
		}
		bs = fine;
		twaDeg = new double[181];
		for (int d = 0; d <= 180; d++)
			twaDeg[d] = d;
		for (int i = 1; race.getProperty("wp." + i) != null; i++)
			course.add(race.getProperty("wp." + i).split("\\s*,\\s*"));
		startTime = (System.currentTimeMillis() / HOUR + 72) * HOUR; // 3 days ahead, on the hour
		long now = System.currentTimeMillis();
		double sLat = Double.parseDouble(course.get(0)[1]), sLon = Double.parseDouble(course.get(0)[2]);
		double mLat = Double.parseDouble(course.get(1)[1]), mLon = Double.parseDouble(course.get(1)[2]);
		for (String key : new TreeSet<>(race.stringPropertyNames())) {
			String[] v = race.getProperty(key).split("\\s*,\\s*");
			if (key.startsWith("user.")) {
				Boat b = new Boat();
				b.name = key.substring(5);
				b.password = v[0];
				b.id = Integer.parseInt(v[1]);
				b.lat = Double.parseDouble(v[2]);
				b.lon = Double.parseDouble(v[3]);
				b.cog = norm(Math.atan2((mLon - sLon) * Math.cos(Math.toRadians(sLat)), mLat - sLat)); // toward the first mark
				b.cmdValue = b.cog;
				b.time = now;
				steer(b);
				boats.put(b.name, b);
			} else if (key.startsWith("land.")) {
				String points = race.getProperty(key).trim();
				String polygon = "<polygon><id>" + key.substring(5) + "</id><points>" + points + "</points></polygon>";
				for (String p : points.split(";")) {
					double[] ll = nums(p);
					tiles.computeIfAbsent(tile(ll[0], ll[1]), k -> new LinkedHashSet<>()).add(polygon);
				}
			}
		}
	}

	static int tile(double lat, double lon) {
		return (int) ((Math.floor(lat) + 90) * 360 + (Math.floor(lon) + 180));
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		Map<String, String> p = params(ex);
		System.out.println(method + " " + ex.getRequestURI());
		if (path.equals("/webclient/races.xml"))
			reply(ex, 200, "<races><race><id>" + raceId + "</id><name>" + esc(raceName) + "</name></race></races>");
		else if (path.equals("/webclient/authenticate.xml"))
			reply(ex, 200, logon(p));
		else if (path.equals("/flagpole/list")) {
			reply(ex, 200, "<flags>" + String.join("", flags) + "</flags>");
		} else if (path.equals("/flagpole/") || path.equals("/flagpole")) {
			if (!sha1Hex(p.get("boatid") + "race" + p.get("raceid")).equals(p.get("nonce"))) {
				reply(ex, 403, "<error>bad nonce</error>");
				return;
			}
			flags.add("<flag><boatid>" + esc(p.get("boatid")) + "</boatid><raceid>" + esc(p.get("raceid")) + "</raceid><hoist>"
					+ esc(p.getOrDefault("hoist", "")) + "</hoist></flag>");
			reply(ex, 200, "<ok/>");
		} else if (path.equals("/cgi-bin/filter_gfs_0p25.pl"))
			send(ex, 200, "application/octet-stream", grib(p));
		else if (path.startsWith("/webclient/")) {
			Boat b = tokens.get(p.get("token"));
			if (b == null) {
				reply(ex, 403, "<error>bad token</error>");
				return;
			}
			if ((path.equals("/webclient/command") || path.equals("/webclient/delete_dc")) && !method.equals("POST")) {
				reply(ex, 405, "<error>POST only</error>");
				return;
			}
			long now = System.currentTimeMillis();
			for (Boat o : boats.values())
				advance(o, now);
			if (path.equals("/webclient/race_" + raceId + ".xml"))
				reply(ex, 200, raceDoc());
			else if (path.equals("/webclient/boat.xml"))
				reply(ex, 200, boatXml(b));
			else if (path.equals("/webclient/weather.xml"))
				reply(ex, 200, weather(now));
			else if (path.equals("/webclient/dcs.xml")) {
				b.dcs.sort((x, y) -> Long.compare(x.time, y.time));
				StringBuilder s = new StringBuilder("<dcs>");
				for (DC d : b.dcs)
					s.append("<dc><id>" + d.id + "</id><time>" + d.time + "</time><command>" + d.command + "</command><value>"
							+ d.value + "</value></dc>");
				reply(ex, 200, s + "</dcs>");
			} else if (path.equals("/webclient/command"))
				reply(ex, 200, command(b, p, now));
			else if (path.equals("/webclient/delete_dc")) {
				List<String> ids = Arrays.asList(p.getOrDefault("ids", "").split("\\s*,\\s*"));
				b.dcs.removeIf(d -> ids.contains(String.valueOf(d.id)));
				reply(ex, 200, "<ok/>");
			} else if (path.equals("/webclient/message") && method.equals("POST")) {
				b.messages.add("<message><type>" + esc(p.get("type")) + "</type><text>" + esc(p.get("text")) + "</text></message>");
				reply(ex, 200, "<ok/>");
			} else if (path.equals("/webclient/message"))
				reply(ex, 200, "<messages>" + String.join("", b.messages) + "</messages>");
			else if (path.equals("/webclient/boats.xml")) {
				StringBuilder s = new StringBuilder("<boats>");
				for (Boat o : boats.values())
					s.append("<boat><id>" + o.id + "</id><name>" + o.name + "</name><lat>" + o.lat + "</lat><lon>" + o.lon + "</lon></boat>");
				reply(ex, 200, s + "</boats>");
			} else if (path.startsWith("/webclient/tiles/" + tilemap + "/")) {
				int n = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
				reply(ex, 200, "<tile>" + String.join("", tiles.getOrDefault(n, Set.of())) + "</tile>");
			} else
				reply(ex, 404, "<error>not found</error>");
		} else
			reply(ex, 404, "<error>not found</error>");
	}

	static String logon(Map<String, String> p) {
		Boat b = boats.get(p.get("username"));
		if (b == null)
			return "<error>unknown user</error>";
		if (!b.password.equals(p.get("password")))
			return "<error>wrong password</error>";
		if (!raceId.equals(p.get("race_id")))
			return "<error>unknown race</error>";
		String token = sha1Hex(b.name + System.nanoTime());
		tokens.put(token, b);
		return "<token>" + token + "</token>";
	}

	static String raceDoc() {
		StringBuilder s = new StringBuilder("<race><id>" + raceId + "</id><name>" + esc(raceName) + "</name><start_time>"
				+ date(startTime) + "</start_time><tilemap>" + tilemap + "</tilemap>");
		s.append("<boat><type>" + esc(boatType) + "</type><vpp><tws_splined>" + join(twsKts) + "</tws_splined><twa_splined>"
				+ join(twaDeg) + "</twa_splined><bs_splined>");
		for (int i = 0; i < bs.length; i++)
			s.append((i > 0 ? " " : "") + join(bs[i]));
		s.append("</bs_splined></vpp></boat><course>");
		for (String[] w : course)
			s.append("<waypoint><name>" + esc(w[0]) + "</name><lat>" + w[1] + "</lat><lon>" + w[2] + "</lon></waypoint>");
		s.append("</course><area><origin>" + lat0 + "," + lon0 + "</origin><extent>" + dlat + "," + dlon + "</extent></area>");
		s.append("<url><boat>/webclient/boat.xml</boat><weather>/webclient/weather.xml</weather><dcs>/webclient/dcs.xml</dcs>"
				+ "<boats>/webclient/boats.xml</boats><tiles>/webclient/tiles/" + tilemap + "</tiles></url></race>");
		return s.toString();
	}

	static String boatXml(Boat b) {
		return "<boat><id>" + b.id + "</id><name>" + b.name + "</name><lat>" + b.lat + "</lat><lon>" + b.lon + "</lon><cog>" + b.cog
				+ "</cog><sog>" + b.sog + "</sog><twa>" + b.twa + "</twa><twd>" + b.twd + "</twd><tws>" + b.tws + "</tws><eff>" + b.eff
				+ "</eff><last_cmd_type>" + b.cmd + "</last_cmd_type><last_cmd_value>" + b.cmdValue + "</last_cmd_value><servertime>"
				+ b.time + "</servertime></boat>";
	}

	/* delay 0: the command now; else a DC at now + delay hours */
	static String command(Boat b, Map<String, String> p, long now) {
		String c = p.get("command");
		if (!"cc".equals(c) && !"twa".equals(c))
			return "<error>unknown command</error>";
		double value = Double.parseDouble(p.get("value")), delay = Double.parseDouble(p.getOrDefault("delay", "0"));
		if (delay == 0) {
			apply(b, c, value);
			return "<ok><id>0</id></ok>";
		}
		DC d = new DC();
		d.id = nextDC++;
		d.time = now + Math.round(delay * HOUR);
		d.command = c;
		d.value = value;
		b.dcs.add(d);
		return "<ok><id>" + d.id + "</id></ok>";
	}

	/* sails the boat from its last time to t, applying each DC when its time comes */
	static void advance(Boat b, long t) {
		while (true) {
			DC next = null;
			for (DC d : b.dcs)
				if (d.time <= t && (next == null || d.time < next.time))
					next = d;
			long end = next == null ? t : Math.max(next.time, b.time);
			while (b.time < end)
				sail(b, Math.min(end, b.time + 600000)); // steps of 10 minutes at most
			if (next == null)
				break;
			apply(b, next.command, next.value);
			b.dcs.remove(next);
		}
		steer(b);
	}

	/* flat-earth step at sog along cog */
	static void sail(Boat b, long end) {
		steer(b);
		double nm = b.sog * (end - b.time) / HOUR;
		b.lat += nm * Math.cos(b.cog) / 60;
		b.lon += nm * Math.sin(b.cog) / (60 * Math.cos(Math.toRadians(b.lat)));
		b.time = end;
	}

	static void apply(Boat b, String command, double value) {
		b.cmd = command;
		if (command.equals("cc"))
			b.cog = b.cmdValue = norm(value);
		else
			b.twa = b.cmdValue = angle(value);
		steer(b);
	}

	/* the wind at the boat; a cc keeps the course (twa follows), a twa keeps the twa (cog = twd - twa) */
	static void steer(Boat b) {
		double[] w = wind(b.lat, b.lon, b.time);
		b.twd = w[0];
		b.tws = w[1];
		if (b.cmd.equals("cc"))
			b.twa = angle(b.twd - b.cog);
		else
			b.cog = norm(b.twd - b.twa);
		b.sog = bs[nearest(twaDeg, Math.toDegrees(Math.abs(b.twa)))][nearest(twsKts, b.tws / KTS_TO_MS)] * b.eff;
	}

	static int nearest(double[] table, double x) {
		int k = 0;
		for (int i = 1; i < table.length; i++)
			if (Math.abs(table[i] - x) < Math.abs(table[k] - x))
				k = i;
		return k;
	}

	/* the weather formula: {twd (radians, where it comes from), tws (m/s, 5..20)} at a place and time */
	static double[] wind(double lat, double lon, long t) {
		double h = t / (double) HOUR;
		lon = ((lon + 180) % 360 + 360) % 360 - 180; // -10 and 350 are one place
		double twd = 4.2 + 0.9 * Math.sin(2 * Math.PI * h / 36 + lon * 0.3) + 0.4 * Math.cos(lat * 0.5);
		double tws = 12.5 + 7.5 * Math.sin(2 * Math.PI * h / 50 + lat * 0.4) * Math.cos(lon * 0.35 - 2 * Math.PI * h / 70);
		return new double[] {norm(twd), tws};
	}

	static double u(double[] w) {
		return -w[1] * Math.sin(w[0]);
	}

	static double v(double[] w) {
		return -w[1] * Math.cos(w[0]);
	}

	/* frames every 3 h from 3 h ago to 5 days ahead, 1 degree grid over the area and 5 degrees around it */
	static String weather(long now) {
		int nlat = (int) Math.ceil(dlat) + 11, nlon = (int) Math.ceil(dlon) + 11;
		double lat0 = RaceServer.lat0 - 5, lon0 = RaceServer.lon0 - 5;
		StringBuilder s = new StringBuilder("<weather><lat0>" + lat0 + "</lat0><lon0>" + lon0 + "</lon0><dlat>1.0</dlat><dlon>1.0</dlon><nlat>"
				+ nlat + "</nlat><nlon>" + nlon + "</nlon>");
		for (long t = (now - 3 * HOUR) / (3 * HOUR) * (3 * HOUR); t < now + 123 * HOUR; t += 3 * HOUR) {
			StringBuilder u = new StringBuilder(), v = new StringBuilder();
			for (int i = 0; i < nlat; i++) {
				for (int j = 0; j < nlon; j++) {
					double[] w = wind(lat0 + i, lon0 + j, t);
					String sep = j > 0 ? " " : i > 0 ? ";" : "";
					u.append(sep + fmt(u(w)));
					v.append(sep + fmt(v(w)));
				}
			}
			s.append("<frame><time>" + t + "</time><u>" + u + "</u><v>" + v + "</v></frame>");
		}
		return s + "</weather>";
	}

	/* NOAA grib filter: "GRIB", the asked area and its u, v (m/s) each degree as text, "7777" */
	static byte[] grib(Map<String, String> p) {
		// Unlike the NOAA GRIB filter, which returns binary GRIB2 records on a 0.25 degree grid,
		// this returns ASCII text between "GRIB" and "7777", one line per whole degree counted
		// from bottomlat and leftlon. It reads only the four bounds and file, and ignores any
		// variable or level parameters.
		double left = Double.parseDouble(p.get("leftlon")), right = Double.parseDouble(p.get("rightlon"));
		double top = Double.parseDouble(p.get("toplat")), bottom = Double.parseDouble(p.get("bottomlat"));
		if (right < left)
			right += 360;
		String file = p.getOrDefault("file", "");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("f(\\d{3})$").matcher(file);
		// The forecast hour from a trailing fNNN in the file name is added to the current time,
		// whereas real GFS files are timed from their model cycle; a name with no such suffix
		// gives the current time.
		long t = System.currentTimeMillis() + (m.find() ? Integer.parseInt(m.group(1)) * HOUR : 0);
		StringBuilder s = new StringBuilder("GRIB\nstand-in file=" + file + " toplat=" + top + " leftlon=" + left + " bottomlat="
				+ bottom + " rightlon=" + right + " time=" + t + "\nlat lon u v\n");
		for (double lat = bottom; lat <= top; lat++)
			for (double lon = left; lon <= right; lon++) {
				double[] w = wind(lat, lon, t);
				s.append(lat + " " + lon + " " + fmt(u(w)) + " " + fmt(v(w)) + "\n");
			}
		return (s + "7777").getBytes(StandardCharsets.US_ASCII);
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String s : ((q == null ? "" : q) + "&" + body).split("&")) {
			int i = s.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(s.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	static void reply(HttpExchange ex, int code, String xml) throws IOException {
		send(ex, code, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static String sha1Hex(String s) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				h.append(String.format("%02x", x));
			return h.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String date(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(t));
	}

	static double[] nums(String s) {
		return Arrays.stream(s.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
	}

	static String join(double[] a) {
		StringBuilder s = new StringBuilder();
		for (double x : a)
			s.append((s.length() > 0 ? " " : "") + (x == Math.rint(x) ? String.valueOf((long) x) : String.valueOf(x)));
		return s.toString();
	}

	static String fmt(double x) {
		return String.format(Locale.ROOT, "%.3f", x);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/* [0, 2pi) */
	static double norm(double a) {
		a %= 2 * Math.PI;
		return a < 0 ? a + 2 * Math.PI : a;
	}

	/* (-pi, pi] */
	static double angle(double a) {
		if (a > -Math.PI && a <= Math.PI)
			return a;
		a = norm(a);
		return a > Math.PI ? a - 2 * Math.PI : a;
	}
}
