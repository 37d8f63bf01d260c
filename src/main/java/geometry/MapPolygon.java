package geometry;

/* A land polygon of the race map */
public class MapPolygon {
	public static class Map {
		public int npoints;
		public double[] x;
		public double[] y;
		public int id;

		public int getID() {
			return id;
		}
	}

	public Map map = new Map();

	/* x lat, y lon of the corners */
	public MapPolygon(int id, double[] x, double[] y) {
		map.id = id;
		map.npoints = x.length;
		map.x = x;
		map.y = y;
	}
}
