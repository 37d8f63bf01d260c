package geometry;

/* Plane geometry on lat/lon pairs */
public class Geometry {
	// Segments (x0,y0)-(x1,y1) and (x2,y2)-(x3,y3): 1 one crossing point (written to intersection), 0 collinear overlap, -1 none or parallel
	public static int findLineSegmentIntersection(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, double[] intersection) {
		double ax = x1 - x0, ay = y1 - y0;
		double bx = x3 - x2, by = y3 - y2;
		double cx = x2 - x0, cy = y2 - y0;
		double d = ax * by - ay * bx;
		if (d == 0) {
			if (cx * ay - cy * ax != 0) return -1;
			// collinear: overlap when the extents meet on both axes
			boolean overlap = Math.max(Math.min(x0, x1), Math.min(x2, x3)) <= Math.min(Math.max(x0, x1), Math.max(x2, x3))
					&& Math.max(Math.min(y0, y1), Math.min(y2, y3)) <= Math.min(Math.max(y0, y1), Math.max(y2, y3));
			return overlap ? 0 : -1;
		}
		double t = (cx * by - cy * bx) / d;
		double u = (cx * ay - cy * ax) / d;
		if (t < 0 || t > 1 || u < 0 || u > 1) return -1;
		intersection[0] = x0 + t * ax;
		intersection[1] = y0 + t * ay;
		return 1;
	}

	public static boolean isBetween(double a, double b, double x) { return Math.min(a, b) <= x && x <= Math.max(a, b); }
}
