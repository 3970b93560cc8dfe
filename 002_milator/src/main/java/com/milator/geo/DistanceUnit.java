package com.milator.geo;

/**
 * <h1>DistanceUnit - units for distances between GeoPoints</h1>
 * 
 * <p>Each unit knows its length in meters, so a value can be converted from any unit to any other.</p>
 */
public enum DistanceUnit
{
	METERS(1.0),
	KILOMETERS(1000.0),
	MILES(1609.344);

	private final double meters;

	private DistanceUnit(double meters)
	{
		this.meters= meters;
	}

	/**
	 * convert a distance from one unit to another.
	 * @param value - distance in the unit from
	 * @param from - unit of value
	 * @param to - unit wanted
	 * @return the distance in the unit to
	 */
	public static double convert(double value, DistanceUnit from, DistanceUnit to)
	{
		if(from==to)
			return value;

		return value * from.meters / to.meters;
	}
}
