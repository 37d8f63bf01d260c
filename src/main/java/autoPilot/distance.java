package autoPilot;

import geometry.Geometry;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.gavaghan.geodesy.GlobalPosition;

/**
 * Static helpers for rhumb-line and great-circle work on a sphere of RADIUS metres, and for
 * geodesics on a given Ellipsoid. Latitude and longitude are in degrees unless a method says
 * otherwise.
 */
public class distance {
    /**
     * Earth radius in metres used by every spherical method, so changing it scales all of their
     * distances.
     */
    static public double RADIUS=6371000.0;
    protected static double MS_TO_KTS=1.943844; // metre/second to knots	
    protected static double KTS_TO_MS=1.0/MS_TO_KTS ; // knots to metre/second 	
    protected static double KM_TO_NM = 0.5399568; // kilometres to nautical miles		
    protected static double NM_TO_KM = 1.0/KM_TO_NM;// nautical miles to kilometres		
    protected static double TO_DEGREE=180/Math.PI; // multiply by this constant to convert from radian to degree	

	/**
	 * With reverse false this is the bearing from point 1 to point 2; with reverse true it is from point 2 to
	 * point 1. The reference ellipsoid is not used, so the result is always spherical.
	 */
	public static double rhumBearing(double lat1, double lon1, double lat2,  double lon2, boolean reverse, Ellipsoid reference ) {
		if (!reverse) return rhumBearing(lat1,lon1,lat2,lon2);
		return rhumBearing(lat2,lon2,lat1,lon1);
	}
	public static double rhumBearing(GlobalCoordinates p1, GlobalCoordinates p2 ) {
		return rhumBearing(p1.getLatitude(),p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
	}

	public static double rhumBearing(GlobalCoordinates p1, GlobalCoordinates p2, boolean reverse, Ellipsoid reference) {
		if (!reverse) return rhumBearing(p1.getLatitude(),p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
		return rhumBearing(p2.getLatitude(), p2.getLongitude(),p1.getLatitude(), p1.getLongitude());
	}
	public static double rhumBearing(double lat1, double lon1, double lat2,  double lon2 ) {
	lat1 = Math.toRadians(lat1);
	lat2 = Math.toRadians(lat2);
	lon1 = Math.toRadians(lon1);
	lon2 = Math.toRadians(lon2);
	// Difference in Mercator (stretched) latitude. A rhumb line is straight in this projection, so
	// atan2 of it against dLon gives the constant course. At a pole tan is infinite.
	double dPhi = Math.log(Math.tan(Math.PI/4+lat2/2)/Math.tan(Math.PI/4+lat1/2));
	double dLon = lon2 - lon1;
	// if dLon over 180° take shorter rhumb line across the anti-meridian:
	if (Math.abs(dLon) > Math.PI) {
		// For example lon1=170 and lon2=-170 give dLon=-340 degrees, which becomes +20 (eastward
		// across 180).
		dLon = dLon > 0 ? -(2*Math.PI - dLon) : (2*Math.PI + dLon);
	}
	// atan2 gives -180..180, so adding 360 and taking %360 maps the result to [0,360).
	return (Math.toDegrees(Math.atan2(dLon, dPhi)) + 360) % 360;
	}


	public static double rhumDistance(double φ1, double λ1, double φ2, double λ2) {
	φ1 = Math.toRadians(φ1);
	φ2 = Math.toRadians(φ2);
	λ1 = Math.toRadians(λ1);
	λ2 = Math.toRadians(λ2);
	
	double Δφ = φ2 - φ1;
	double Δλ = λ2 - λ1;
	double Δψ = Math.log(Math.tan(Math.PI/4+φ2/2)/Math.tan(Math.PI/4+φ1/2));
	// The 1e-11 rad threshold avoids dividing by a projected latitude change that is about zero;
	// cos(φ1) is the limit of Δφ/Δψ there.
	double q = (Math.abs(Δψ) > 1e-11) ? Δφ / Δψ : Math.cos(φ1); // E-W course becomes ill-conditioned with 0/0
	// if dLon over 180° take shorter rhumb line across the anti-meridian:
	if (Math.abs(Δλ) > Math.PI) {
		Δλ = Δλ > 0 ? -(2*Math.PI - Δλ) : (2*Math.PI + Δλ);
	}
	
	// Pythagoras in (Δφ, q·Δλ). On the equator q=1, so 1 degree of longitude gives
	// 0.017453*6371000 ≈ 111195 m.
	double distance= Math.sqrt(Δφ*Δφ + q*q*Δλ*Δλ) * RADIUS;
	return(distance);
	}
	
	public static GlobalCoordinates rhumPoint(double lat, double lon, double dist, double b,  Ellipsoid geoid )
	{
	 return rhumPoint(lat, lon, dist, b);
	}

	/**
	 * d is in metres and θ is in radians, because it goes straight into cos/sin, while the
	 * latitude and longitude are in degrees. The returned longitude is not wrapped into ±180.
	 */
	public static GlobalCoordinates rhumPoint(double φ1, double λ1, double d, double θ) {
	double δ = d/RADIUS; //     angular distance d/R
	φ1 = Math.toRadians(φ1);
	λ1 = Math.toRadians(λ1);

	double Δφ = δ*Math.cos(θ);
	double φ2 = φ1 + Δφ;

	double Δψ = Math.log(Math.tan(φ2/2+Math.PI/4)/Math.tan(φ1/2+Math.PI/4));
	double q = (Math.abs(Δψ) > 1e-11) ? Δφ/Δψ : Math.cos(φ1);

	double Δλ = δ*Math.sin(θ)/q;
	double λ2 = λ1 + Δλ;
	// normalise latitude if the course goes past the pole
	if (Math.abs(φ2) > Math.PI/2) φ2 = φ2>0 ? Math.PI-φ2 : -Math.PI-φ2;

	GlobalCoordinates p=new GlobalCoordinates (Math.toDegrees(φ2), Math.toDegrees(λ2));
	return p;
	
	}
	/**
	 * Haversine great-circle distance in metres. The value is rounded to float before it is
	 * returned, which at 10,000 km means steps of about 1 m.
	 */
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) { // s in metres uses a spherical model
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2.0) * Math.sin(dLat/2.0) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
				Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		float dist = (float) (RADIUS * c);

		return dist;
	}
	
	/**
	 * The destination comes first in the argument list. Degrees are treated as flat x/y, and the
	 * result is in radians in -π..π, measured from north with east positive.
	 */
	public static double simpleBearing(double lat2,double lon2,double lat1,double lon1, boolean dateLine) {// only to be used over short distances
		// an approximation whose output is fit for use in calculating the angle between wind direction and boat direction
		// plain coords are used; with dateLine true negative longitudes are shifted by 360 to cross the international date line
		if (lon2< 0 & dateLine) lon2=lon2+360;
		if (lon1< 0 & dateLine) lon1=lon1+360;
		double dLat=lat2-lat1;
		double dLon=lon2-lon1;
		return Math.atan2(dLon, dLat);
	}

	/**
	 * Initial great-circle bearing in degrees [0,360). Longitudes stay in degrees until their
	 * difference is converted.
	 */
	public static double Bearing(double lat1,double lon1,double lat2, double lon2) { // using spherical model of earth - 0 -> 360
        double latitude1 = Math.toRadians(lat1);
        double latitude2 = Math.toRadians(lat2);
        double longDiff = Math.toRadians(lon2-lon1);
        double y = Math.sin(longDiff)*Math.cos(latitude2);
        double x = Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);
        return (Math.toDegrees(Math.atan2(y, x))+360)%360;
	}
	
	/**
	 * Ellipsoidal distance in metres between the two points at height 0. The curve runs from the
	 * user position to point A.
	 */
	public static double distFromGeo( double latitude, double longitude, double userLat, double userLon, Ellipsoid reference) {

		GeodeticCalculator geoCalc = new GeodeticCalculator();

		GlobalPosition pointA = new GlobalPosition( latitude, longitude, 0.0);		// Point A
		GlobalPosition userPos = new GlobalPosition( userLat, userLon, 0.0);

		double distance = geoCalc.calculateGeodeticCurve(reference, userPos, pointA).getEllipsoidalDistance();		// Distance between Point A and Point B
		return distance;
	}

	
	/**
	 * bearing is an azimuth in degrees and distance is in metres. The final azimuth is written
	 * into endBearing and then dropped.
	 */
	public static GlobalCoordinates geoFromDist( double latitude, double longitude, double bearing, double distance, Ellipsoid reference) {
		// find dest point given azimuth and distance
		GeodeticCalculator geoCalc = new GeodeticCalculator();

		GlobalCoordinates start= new GlobalCoordinates(latitude, longitude);	
		double[] endBearing = new double[1];
		GlobalCoordinates dest=geoCalc.calculateEndingGlobalCoordinates(reference, start, bearing, distance, endBearing);
		return dest;
	}
	/**
	 * This is a haversine distance, so it is never negative and carries no north/south sign.
	 */
	public static double dLat(double lat1,double lat2)
	{
	return	distFrom(lat1, 0, lat2, 0);
	}
	/**
	 * Measured along the equator, not at the points' latitude, and never negative.
	 */
	public static double dLon(double lon1, double lon2) {return distFrom(0,lon1, 0, lon2);}
	public static double bearing(double lat1,double lon1,double lat2, double lon2) {
		// Both inputs to atan2 are non-negative, so it lies in 0..90 degrees and the result always
		// falls in 90..180.
		return (Math.toDegrees (Math.atan2(dLat(lat1, lat2), dLon(lon1, lon2))) + 360) % 360 +90;
			}
	/**
	 * forward takes the start azimuth of the curve from point A to the user. Otherwise it takes
	 * the reverse azimuth of the curve from the user to point A.
	 */
	public static double azimuthFromGeo1(double latitude, double longitude, double userLat, double userLon, boolean forward, Ellipsoid reference) {
		GeodeticCalculator geoCalc = new GeodeticCalculator();
		GlobalPosition pointA = new GlobalPosition( latitude, longitude, 0.0);		// Point A
		GlobalPosition userPos = new GlobalPosition( userLat, userLon, 0.0);
		double azimuth;
		if (forward)
			 azimuth= geoCalc.calculateGeodeticCurve(reference, pointA, userPos).getAzimuth();
		else {
			 azimuth= geoCalc.calculateGeodeticCurve(reference, userPos, pointA).getReverseAzimuth();
		}
		
		return azimuth;
	}
	public static double azimuthFromGeo(GlobalCoordinates pointA, GlobalCoordinates userPos, boolean forward, Ellipsoid reference) {
			
			GeodeticCalculator geoCalc = new GeodeticCalculator();
							//TODO: check pointA to userPos are in right direction
			double azimuth;
			if (forward)
				 azimuth= geoCalc.calculateGeodeticCurve(reference, pointA, userPos).getAzimuth();
			else {
				 azimuth= geoCalc.calculateGeodeticCurve(reference, userPos, pointA).getReverseAzimuth();
			} 
			
			return azimuth;
		}
	public static double azimuthFromGeoSphere(double latitude, double longitude, double userLat, double userLon, boolean forward, Ellipsoid reference) {
		
		GeodeticCalculator geoCalc = new GeodeticCalculator();
		GlobalPosition pointA = new GlobalPosition( latitude, longitude, 0.0);		// Point A
		GlobalPosition userPos = new GlobalPosition( userLat, userLon, 0.0);
		double azimuth;
		if (forward)
			 azimuth= geoCalc.calculateGeodeticCurve(reference, pointA, userPos).getAzimuth();
		else {
			 azimuth= geoCalc.calculateGeodeticCurve(reference, userPos, pointA).getReverseAzimuth();
		} 
		return azimuth;
	}
	public static double getKTS_TO_MS() {
		return KTS_TO_MS;
	}
	public static double getMS_TO_KTS() {
		return MS_TO_KTS;
	}
	public static double getKM_TO_NM() {
		return KM_TO_NM;
	}
	public static double getNM_TO_KM() {
		return NM_TO_KM;
	}
	public static double getTO_DEGREE() {
		return TO_DEGREE;
	}
	public static double distFromGeo(GlobalCoordinates p1, GlobalCoordinates p2, Ellipsoid reference) {
		return distFromGeo(p1.getLatitude(),p1.getLongitude(), p2.getLatitude(), p2.getLongitude(), reference);
	}
	public static boolean lineIntersects(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p3, GlobalCoordinates p4, boolean dateLine ) {
		double[] points=new double[2];
		return lineIntersects(p1,  p2,  p3,  p4, dateLine, points);

	}


	/**
	 * Latitude is passed as x and longitude as y. points receives the intersection found by
	 * Geometry. Only result code 1 counts as an intersection, and every other code returns false.
	 */
	public static boolean lineIntersects(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p3, GlobalCoordinates p4, boolean dateLine, double[] points) {
		int result = 0;
		// uses geometry.java to treat points a simple x - y values 
					result = Geometry.findLineSegmentIntersection(p1.getLatitude(), checkDateLine(p1.getLongitude(), dateLine),
							p2.getLatitude(), checkDateLine(p2.getLongitude(), dateLine),
							p3.getLatitude(), checkDateLine(p3.getLongitude(), dateLine),
							p4.getLatitude(),checkDateLine(p4.getLongitude(), dateLine), points);
		if (result == 1) return true;
		return false;
		}


	/**
	 * With dateLine set, -179 becomes 181 so segments spanning ±180 stay contiguous. Zero and
	 * positive longitudes are unchanged.
	 */
	public static double checkDateLine(double lon, boolean dateLine) {
		double lonD=lon;
		if(lon< 0 & dateLine)
			lonD=lon+360;
		return lonD;
	}

}
