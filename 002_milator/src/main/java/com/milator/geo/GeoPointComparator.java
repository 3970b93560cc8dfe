package com.milator.geo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * <h1>GeoPointComparator - orders points by their distance from a reference point</h1>
 * 
 * <p>The nearest point comes first.</p>
 */
public class GeoPointComparator implements Comparator<GeoPoint>
{
	private final GeoPoint reference;

	public GeoPointComparator(GeoPoint reference)
	{
		this.reference= reference;
	}

	public int compare(GeoPoint a, GeoPoint b)
	{
		return Double.compare(GeoLocation.distance(reference, a), GeoLocation.distance(reference, b));
	}

	/**
	 * filterCollectionByDistance - keep only the points within a distance of the reference point.
	 * @param points - points to filter; they keep their order.
	 * @param reference - point distances are measured from
	 * @param maxDistance - greatest distance kept (inclusive)
	 * @param unit - unit of maxDistance
	 * @return the points no farther than maxDistance from reference.
	 */
	public static List<GeoPoint> filterCollectionByDistance(Collection<GeoPoint> points, GeoPoint reference,
			double maxDistance, DistanceUnit unit)
	{
		double maxMeters= DistanceUnit.convert(maxDistance, unit, DistanceUnit.METERS);
		List<GeoPoint> retval= new ArrayList<GeoPoint>(points.size());

		for(GeoPoint p : points)
		{
			if(GeoLocation.distance(reference, p) <= maxMeters)
				retval.add(p);
		}

		return retval;
	}
}
