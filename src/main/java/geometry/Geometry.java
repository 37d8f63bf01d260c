package geometry;

/* Plane geometry on lat/lon pairs */
public class Geometry {
	public static int findLineSegmentIntersection(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, double[] intersection) { return -1; } // TODO issue 2
	public static boolean isBetween(double a, double b, double x) { return Math.min(a, b) <= x && x <= Math.max(a, b); }
}
