package com.milator.geo;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>GeoCodingOperationResult - the answer to one geocoding request</h1>
 * 
 * <p>The status is the service's own status word ("OK", "ZERO_RESULTS", "REQUEST_DENIED"...);
 * a lookup succeeded when the status is "OK". The points are the places that matched, best first.</p>
 */
public class GeoCodingOperationResult
{
	public static final String STATUS_OK= "OK";

	private final String status;
	private final List<GeoPoint> results;

	public GeoCodingOperationResult(String status, List<GeoPoint> results)
	{
		this.status= status;
		this.results= results == null ? new ArrayList<GeoPoint>() : results;
	}

	public boolean wasSuccess()
	{
		return STATUS_OK.equals(status);
	}

	public String getStatus()
	{
		return status;
	}

	public int getResultCount()
	{
		return results.size();
	}

	public GeoPoint getResult(int index)
	{
		return results.get(index);
	}
}
