/*
 * Draws a Swing chart of a route, extra plotted points, the race's course marks, the boat and the
 * land. The constructor copies the lists, reads the course and tile map from the race document,
 * fixes the lat/lon bounds of all points and loads the land of that box from the tile library; run
 * then opens the frame on the event thread. Each paint recomputes the scale and offsets from the
 * panel size before drawing, and toScreen depends on them, so positions are valid only during or
 * after a paint.
 */
package graphics;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.currentBoatInfo;
import autoPilot.waypoints;

import geometry.MapPolygon;
import geometry.PolygonManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/* A chart window of waypoints, course marks, the boat and the land */
public class graphicCanvas implements Runnable {
	protected Initialise init;
	protected String title;
	protected Gui window;
	/**
	 * Copies made in the constructor, so later additions to or removals from the caller's lists do
	 * not show.
	 */
	protected ArrayList<waypoints> wplist = new ArrayList<waypoints>();
	protected ArrayList<waypoints> plotWPList = new ArrayList<waypoints>();
	protected ArrayList<waypoints> course = new ArrayList<waypoints>();
	/**
	 * Not copied; its position and cog are read at each paint.
	 */
	protected currentBoatInfo boat;
	protected Collection<MapPolygon> land = new ArrayList<MapPolygon>();
	protected JFrame frame;
	/* chart bounds (longitudes unwrapped around refLon) and the scale of the last paint */
	protected double refLon, minLat, maxLat, minLon, maxLon, scale, cosLat, offX, offY;
	private static final int MARGIN = 40;

	public graphicCanvas(Initialise init, ArrayList<waypoints> wplist, ArrayList<waypoints> plotWPList, Document raceInfo, currentBoatInfo boat, String title, Gui window) {
		this.init = init;
		this.title = title;
		this.window = window;
		this.boat = boat;
		// A null list leaves the chart's list empty.
		if (wplist != null) this.wplist.addAll(wplist);
		if (plotWPList != null) this.plotWPList.addAll(plotWPList);
		String tileMap = "";
		if (raceInfo != null) {
			tileMap = SOLConnection.getElements(raceInfo, "tilemap");
			ArrayList<waypoints> c = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window);
			if (c != null) course.addAll(c);
		}
		bounds();
		// Land is loaded once, only from tiles already in the library folder and only for the box
		// of the points; nothing is fetched from the server.
		land = PolygonManager.loadPolygons(init.tileLibrary, tileMap, minLat, minLon, maxLat, maxLon, window).values();
	}

	public void run() {
		// The frame is built on the Swing event thread, so run returns at once.
		SwingUtilities.invokeLater(() -> {
			frame = new JFrame(title);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			JPanel chart = new JPanel() {
				private static final long serialVersionUID = 1L;

				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					paintChart((Graphics2D) g, getWidth(), getHeight());
				}
			};
			chart.setBackground(new Color(225, 240, 255));
			frame.add(chart);
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
	}

	/* a longitude brought within 180 degrees of the first point */
	protected double unwrap(double lon) {
		// Example: with refLon 179, lon -179 gives d = -358, raised to 2, so 181; points either
		// side of the antimeridian stay next to each other.
		double d = lon - refLon;
		while (d > 180) d -= 360;
		while (d < -180) d += 360;
		return refLon + d;
	}

	/**
	 * Bounds over every route point, plotted point, course mark and the boat; with none at all the
	 * chart centres on 0,0.
	 */
	private void bounds() {
		ArrayList<double[]> pts = new ArrayList<double[]>();
		for (ArrayList<waypoints> l : List.of(wplist, plotWPList, course)) {
			for (waypoints w : l) pts.add(new double[]{w.lat, w.lon});
		}
		if (boat != null) pts.add(new double[]{boat.lat, boat.lon});
		if (pts.isEmpty()) pts.add(new double[]{0, 0});
		// The first point's longitude is the unwrap reference, so every longitude is measured
		// within 180 degrees of it.
		refLon = pts.get(0)[1];
		minLat = maxLat = pts.get(0)[0];
		minLon = maxLon = refLon;
		for (double[] p : pts) {
			double lon = unwrap(p[1]);
			minLat = Math.min(minLat, p[0]);
			maxLat = Math.max(maxLat, p[0]);
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		// Longitude degrees are shrunk by the cosine of the mid latitude to keep shapes roughly
		// true; the 0.05 floor stops the east-west span collapsing near the poles.
		cosLat = Math.max(0.05, Math.cos(Math.toRadians((minLat + maxLat) / 2)));
	}

	/* screen position of a lat/lon on the current chart */
	protected Point2D.Double toScreen(double lat, double lon) {
		// x grows east and y is flipped because screen y grows downward; offY is the bottom edge
		// of the drawn box.
		double x = offX + (unwrap(lon) - minLon) * cosLat * scale;
		double y = offY - (lat - minLat) * scale;
		return new Point2D.Double(x, y);
	}

	/* the land polygons of the tile library */
	protected void drawLand(Graphics2D g) {
		g.setColor(new Color(205, 185, 140));
		for (MapPolygon m : land) {
			// Corners are converted to whole pixels by truncation.
			int[] xs = new int[m.map.npoints], ys = new int[m.map.npoints];
			for (int i = 0; i < m.map.npoints; i++) {
				Point2D.Double s = toScreen(m.map.x[i], m.map.y[i]);
				xs[i] = (int) s.x;
				ys[i] = (int) s.y;
			}
			g.fillPolygon(xs, ys, m.map.npoints);
		}
	}

	protected void paintChart(Graphics2D g, int w, int h) {
		// The 1e-6 floors keep the spans above zero when all points share a latitude or longitude,
		// as with a single point.
		double spanX = Math.max((maxLon - minLon) * cosLat, 1e-6);
		double spanY = Math.max(maxLat - minLat, 1e-6);
		// One scale for both axes, the smaller of the two fits, so the box fits inside the margins
		// with its shape kept: a 900 by 700 panel with spans 2 by 1 gives min(820/2, 620/1) = 410
		// pixels a degree.
		scale = Math.min((w - 2 * MARGIN) / spanX, (h - 2 * MARGIN) / spanY);
		// Offsets centre the drawn box in the panel.
		offX = (w - spanX * scale) / 2;
		offY = (h + spanY * scale) / 2;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Land is drawn first so points and lines appear over it.
		drawLand(g);

		g.setColor(Color.RED);
		for (waypoints p : plotWPList) dot(g, toScreen(p.lat, p.lon), 3);

		g.setColor(new Color(0, 140, 0));
		for (waypoints c : course) {
			Point2D.Double s = toScreen(c.lat, c.lon);
			// A diamond 12 pixels across, centred on the mark.
			g.fillPolygon(new int[]{(int) s.x, (int) s.x + 6, (int) s.x, (int) s.x - 6}, new int[]{(int) s.y - 6, (int) s.y, (int) s.y + 6, (int) s.y}, 4);
			if (c.name != null) g.drawString(c.name, (int) s.x + 8, (int) s.y + 12);
		}

		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(1.5f));
		Point2D.Double last = null;
		// The route is drawn as a polyline joining each waypoint to the one before it.
		for (waypoints p : wplist) {
			Point2D.Double s = toScreen(p.lat, p.lon);
			if (last != null) g.drawLine((int) last.x, (int) last.y, (int) s.x, (int) s.y);
			dot(g, s, 2);
			if (p.name != null) g.drawString(p.name, (int) s.x + 5, (int) s.y - 5);
			last = s;
		}

		if (boat != null) {
			Point2D.Double s = toScreen(boat.lat, boat.lon);
			g.setColor(Color.ORANGE.darker());
			dot(g, s, 5);
			// cog is in radians clockwise from north, so sin gives the east part and -cos the
			// screen-up part of a 20-pixel heading line.
			g.drawLine((int) s.x, (int) s.y, (int) (s.x + 20 * Math.sin(boat.cog)), (int) (s.y - 20 * Math.cos(boat.cog)));
		}

		g.setColor(Color.DARK_GRAY);
		// Longitudes are shown unwrapped, so they can run past 180.
		g.drawString(String.format("lat %.3f .. %.3f   lon %.3f .. %.3f", minLat, maxLat, minLon, maxLon), 5, h - 8);
	}

	private static void dot(Graphics2D g, Point2D.Double s, int r) {
		// A filled circle of radius r centred on s.
		g.fillOval((int) s.x - r, (int) s.y - r, 2 * r, 2 * r);
	}
}
