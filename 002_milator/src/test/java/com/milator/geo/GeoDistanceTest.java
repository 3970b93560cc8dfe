/*
 * Checks `GeoLocation.distance` in metres, conversions between `DistanceUnit` values,
 * nearest-first sorting with `GeoPointComparator` around a reference point, and filtering by a
 * radius in miles or kilometres.
 */
package com.milator.geo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Distances and distance ordering used by the radius search (ViewSearch).
 */
public class GeoDistanceTest
{
	/**
	 * Latitude then longitude in decimal degrees, with west longitudes negative.
	 */
	private static final GeoPoint JFK = new GeoLocation(40.6413, -73.7781);
	private static final GeoPoint LAX = new GeoLocation(33.9416, -118.4085);

	private static final GeoPoint PHILADELPHIA = new GeoLocation(39.9526, -75.1652);
	private static final GeoPoint NEW_YORK = new GeoLocation(40.7128, -74.0060);
	private static final GeoPoint BOSTON = new GeoLocation(42.3601, -71.0589);
	private static final GeoPoint CHICAGO = new GeoLocation(41.8781, -87.6298);
	private static final GeoPoint DENVER = new GeoLocation(39.7392, -104.9903);

	@Test
	public void distanceBetweenTwoKnownPointsInEachUnit()
	{
		// JFK - LAX great circle: 3,983 km / 2,475 statute miles (within 1%: the earth is taken as a sphere)
		double meters = GeoLocation.distance(JFK, LAX);

		// The 40 km tolerance is about 1% of 3,983 km.
		assertEquals(3983000, meters, 40000);
		assertEquals(3983, DistanceUnit.convert(meters, DistanceUnit.METERS, DistanceUnit.KILOMETERS), 40);
		assertEquals(2475, DistanceUnit.convert(meters, DistanceUnit.METERS, DistanceUnit.MILES), 25);
		// Distance does not depend on argument order.
		assertEquals(meters, GeoLocation.distance(LAX, JFK), 1e-6);
		// One statute mile is exactly 1.609344 km.
		assertEquals(1.609344, DistanceUnit.convert(1, DistanceUnit.MILES, DistanceUnit.KILOMETERS), 1e-9);
	}

	@Test
	public void locationsOrderedAndFilteredByDistanceFromAPoint()
	{
		List<GeoPoint> places = new ArrayList<GeoPoint>(Arrays.asList(DENVER, BOSTON, CHICAGO, NEW_YORK));

		// The comparator sorts by distance from Philadelphia, nearest first.
		Collections.sort(places, new GeoPointComparator(PHILADELPHIA));
		assertEquals(Arrays.asList(NEW_YORK, BOSTON, CHICAGO, DENVER), places);

		// New York is 81 miles from Philadelphia, Boston 271 miles (436 km)
		assertEquals(Arrays.asList(NEW_YORK, BOSTON),
				GeoPointComparator.filterCollectionByDistance(places, PHILADELPHIA, 300, DistanceUnit.MILES));
		// The same 300 taken as kilometres keeps New York (81 miles, about 130 km) and drops
		// Boston (436 km); the filter keeps the sorted order.
		assertEquals(Arrays.asList(NEW_YORK),
				GeoPointComparator.filterCollectionByDistance(places, PHILADELPHIA, 300, DistanceUnit.KILOMETERS));
	}
}
