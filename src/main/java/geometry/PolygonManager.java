package geometry;

import autoPilot.AutoPilot;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.currentBoatInfo;
import autoPilot.distance;
import autoPilot.serverTime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/* Loads the land polygons around the boat and watches its course line */
public class PolygonManager implements Runnable {
	public static class Pu {
		public HashMap<Integer, MapPolygon> mp = new HashMap<Integer, MapPolygon>();
	}

	public Collection<Integer> polyIDs = new ArrayList<Integer>();
	public Pu pu = new Pu();
	public Initialise init;
	/* check period (ms) and the shortest course line looked along (m) */
	private static final long PERIOD = 10000;
	private static final double MIN_AHEAD = 5 * 1852;

	private serverTime st;
	private Gui window;
	private String tileMap;
	private String tilesPath;
	private String loaded = "";

	public PolygonManager(serverTime st, Initialise init, Document raceInfo, double precision, Gui window) {
		this.st = st;
		this.init = init;
		this.window = window;
		tileMap = SOLConnection.getElements(raceInfo, "tilemap");
		tilesPath = SOLConnection.getElements(raceInfo, "tiles");
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			loadBoatBox();
			checkCourse();
			try {
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/* the polygons of the box around the boat, when its tiles or the library changed */
	private void loadBoatBox() {
		currentBoatInfo b = st.boat;
		if (b.p1.equals(b.p3)) return;
		String key = init.tileLibrary + tiles(b.p1.getLatitude(), b.p1.getLongitude(), b.p3.getLatitude(), b.p3.getLongitude());
		if (key.equals(loaded)) return;
		loaded = key;
		Pu p = new Pu();
		p.mp = getPolygons(b.p1.getLatitude(), b.p1.getLongitude(), b.p3.getLatitude(), b.p3.getLongitude());
		pu = p;
		polyIDs = new ArrayList<Integer>(p.mp.keySet());
	}

	/* sets st.inPolygonZone, pInt, p1, p2 from the course line ahead of the boat (sog for an hour) */
	private void checkCourse() {
		currentBoatInfo b = st.boat;
		GlobalCoordinates end = distance.geoFromDist(b.lat, b.lon, Math.toDegrees(b.cog), Math.max(b.sog * 1852, MIN_AHEAD), Ellipsoid.Sphere);
		HashMap<Integer, MapPolygon> mp = pu.mp;
		double[] c = crossing(mp.values(), b.lat, b.lon, end.getLatitude(), end.getLongitude());
		if (c == null) {
			st.inPolygonZone = false;
			return;
		}
		MapPolygon.Map m = mp.get((int) c[2]).map;
		int i = (int) c[3], j = (i + 1) % m.npoints;
		st.pInt = new GlobalCoordinates(c[0], c[1]);
		st.p1 = new GlobalCoordinates(m.x[i], m.y[i]);
		st.p2 = new GlobalCoordinates(m.x[j], m.y[j]);
		if (!st.inPolygonZone) window.addOutputLine(String.format("Land ahead at %.4f %.4f (polygon %d)", c[0], c[1], m.getID()));
		st.inPolygonZone = true;
	}

	/* polygons of the tiles of a box, fetching the tiles missing from the library */
	public HashMap<Integer, MapPolygon> getPolygons(double lat1, double lon1, double lat2, double lon2) {
		File folder = folder(init.tileLibrary, tileMap);
		for (int n : tiles(lat1, lon1, lat2, lon2)) {
			File f = new File(folder, "" + n);
			if (f.exists()) continue;
			try {
				String xml = SOLConnection.httpGet(AutoPilot.solURL + tilesPath + "/" + n + "?token=" + init.token);
				if (!xml.contains("<tile")) {
					window.addOutputLine("Could not fetch map tile " + n + ": " + xml);
					continue;
				}
				folder.mkdirs();
				Files.writeString(f.toPath(), xml, StandardCharsets.UTF_8);
			} catch (IOException e) {
				window.addOutputLine("Could not fetch map tile " + n + ": " + e);
			}
		}
		return loadPolygons(init.tileLibrary, tileMap, lat1, lon1, lat2, lon2, window);
	}

	/* polygons of the tiles of a box found in the library folder (its tileMap subfolder) */
	public static HashMap<Integer, MapPolygon> loadPolygons(String tileLibrary, String tileMap, double lat1, double lon1, double lat2, double lon2, Gui window) {
		HashMap<Integer, MapPolygon> mp = new HashMap<Integer, MapPolygon>();
		File folder = folder(tileLibrary, tileMap);
		for (int n : tiles(lat1, lon1, lat2, lon2)) {
			File f = new File(folder, "" + n);
			if (!f.exists()) continue;
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
				NodeList nl = doc.getElementsByTagName("polygon");
				for (int k = 0; k < nl.getLength(); k++) {
					Element e = (Element) nl.item(k);
					int id = Integer.parseInt(SOLConnection.childText(e, "id"));
					String[] pts = SOLConnection.childText(e, "points").split(";");
					double[] x = new double[pts.length], y = new double[pts.length];
					for (int i = 0; i < pts.length; i++) {
						String[] ll = pts[i].trim().split("\\s+");
						x[i] = Double.parseDouble(ll[0]);
						y[i] = Double.parseDouble(ll[1]);
					}
					mp.put(id, new MapPolygon(id, x, y));
				}
			} catch (Exception e) {
				window.addOutputLine("Could not read map tile " + f + ": " + e);
			}
		}
		return mp;
	}

	/* the crossing nearest (lat0, lon0) of the line to (lat1, lon1) with a polygon edge: {lat, lon, polygon id, edge start index}, null when none */
	public static double[] crossing(Collection<MapPolygon> polygons, double lat0, double lon0, double lat1, double lon1) {
		double[] best = null;
		double[] p = new double[2];
		for (MapPolygon mp : polygons) {
			MapPolygon.Map m = mp.map;
			for (int i = 0; i < m.npoints; i++) {
				int j = (i + 1) % m.npoints;
				if (Geometry.findLineSegmentIntersection(lat0, lon0, lat1, lon1, m.x[i], m.y[i], m.x[j], m.y[j], p) != 1) continue;
				if (best == null || Math.hypot(p[0] - lat0, p[1] - lon0) < Math.hypot(best[0] - lat0, best[1] - lon0)) {
					best = new double[] {p[0], p[1], m.getID(), i};
				}
			}
		}
		return best;
	}

	/* tile numbers of a box: tile N is the 1x1 degree cell of south-west corner (floor(lat), floor(lon)) */
	private static ArrayList<Integer> tiles(double lat1, double lon1, double lat2, double lon2) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int la = (int) Math.floor(Math.min(lat1, lat2)); la <= Math.floor(Math.max(lat1, lat2)); la++) {
			for (int lo = (int) Math.floor(Math.min(lon1, lon2)); lo <= Math.floor(Math.max(lon1, lon2)); lo++) {
				list.add((la + 90) * 360 + Math.floorMod(lo + 180, 360));
			}
		}
		return list;
	}

	/* the library's folder of a tile map; an empty library is "tiles" in the working folder */
	private static File folder(String tileLibrary, String tileMap) {
		return new File(tileLibrary.isEmpty() ? "tiles" : tileLibrary, tileMap);
	}
}
