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
}
