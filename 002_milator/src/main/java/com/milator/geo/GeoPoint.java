package com.milator.geo;

/**
 * <h1>GeoPoint - something with a position on the earth</h1>
 * 
 * <p>Latitude and longitude are in decimal degrees (WGS84), north and east positive.</p>
 */
public interface GeoPoint
{
	public double getLatitude();

	public double getLongitude();
}
