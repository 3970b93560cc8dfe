package com.milator.geo;

/**
 * <h1>GeoLocation - a latitude/longitude pair</h1>
 * 
 * <p>Holds a point returned by a geocoding service, and measures the distance
 * between any two GeoPoints.</p>
 */
public class GeoLocation implements GeoPoint
{
	/**
	 * mean radius of the earth in meters (IUGG).
	 */
	private static final double EARTH_RADIUS= 6371008.8;

	private final double latitude;
	private final double longitude;

	public GeoLocation(double latitude, double longitude)
	{
		this.latitude= latitude;
		this.longitude= longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * distance - great circle distance between two points (haversine formula, on a sphere
	 * of the earth's mean radius).
	 * @param a
	 * @param b
	 * @return distance in meters; convert it with DistanceUnit.convert(d, DistanceUnit.METERS, ...)
	 */
	public static double distance(GeoPoint a, GeoPoint b)
	{
		double lat1= Math.toRadians(a.getLatitude());
		double lat2= Math.toRadians(b.getLatitude());
		double dLat= lat2 - lat1;
		double dLon= Math.toRadians(b.getLongitude() - a.getLongitude());

		double h= Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	@Override
	public String toString()
	{
		return latitude + "," + longitude;
	}
}
