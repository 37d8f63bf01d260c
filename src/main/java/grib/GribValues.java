package grib;

/* Wind at a point and time: twd radians, tws m/s */
public class GribValues {
	public double twd;
	public double tws;
	public boolean found;
}
