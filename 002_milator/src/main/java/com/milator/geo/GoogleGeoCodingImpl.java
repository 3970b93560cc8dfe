/*
 * Turns a street address or postal code into a GeoCodingOperationResult by building a GET query,
 * calling the service over HTTP and reading the JSON answer into GeoLocation points along with the
 * service's status word. Both public lookups pass an already URL-encoded query fragment to
 * makeRequest, which adds the key, checks the HTTP code, reads the body through readAll and
 * disconnects in its finally block. Bad JSON is rethrown as IOException, so callers handle a
 * single exception type.
 */
package com.milator.geo;

import com.milator.cdaily.support.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>GoogleGeoCodingImpl - GeoCodingProvider using the Google Geocoding API</h1>
 * 
 * <p>Sends <code>GET &lt;url&gt;?address=...&amp;key=...</code> (postal codes as
 * <code>components=postal_code:...</code>) and reads the JSON answer:
 * <code>{"status":"OK","results":[{"geometry":{"location":{"lat":..,"lng":..}}},...]}</code>.</p>
 * 
 * <p>The service's address is the setting RADIUS_SEARCH.URL (default
 * https://maps.googleapis.com/maps/api/geocode/json).</p>
 */
public class GoogleGeoCodingImpl implements GeoCodingProvider
{
	public static final String SERVICE_URL_PROPERTY= "RADIUS_SEARCH.URL";
	public static final String DEFAULT_SERVICE_URL= "https://maps.googleapis.com/maps/api/geocode/json";

	private final String apiKey;

	public GoogleGeoCodingImpl(String apiKey)
	{
		this.apiKey= apiKey;
	}

	public GeoCodingOperationResult geoCodeAddress(String address) throws IOException
	{
		return makeRequest("address=" + URLEncoder.encode(address, "UTF-8"));
	}

	public GeoCodingOperationResult geoCodePostalCode(String postalCode) throws IOException
	{
		// The whole fragment is encoded, so "12345 " is trimmed and becomes postal_code%3A12345.
		return makeRequest("components=" + URLEncoder.encode("postal_code:" + postalCode.trim(), "UTF-8"));
	}

	private GeoCodingOperationResult makeRequest(String query) throws IOException
	{
		StringBuilder sb= new StringBuilder(256);
		// The setting is read on every request, so changing the URL takes effect without a new
		// instance.
		sb.append(WebApp.getProperty(SERVICE_URL_PROPERTY, DEFAULT_SERVICE_URL)).append('?').append(query);
		if(apiKey != null)
			sb.append("&key=").append(URLEncoder.encode(apiKey, "UTF-8"));

		HttpURLConnection con= (HttpURLConnection) new URL(sb.toString()).openConnection();
		try
		{
			// Both timeouts are 30000 ms; without them a hung service would block the calling
			// thread.
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);

			int code= con.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
				throw new IOException("Geocoding request returned HTTP " + code + " " + con.getResponseMessage());

			JSONObject jo= new JSONObject(readAll(con.getInputStream()));
			List<GeoPoint> points= new ArrayList<GeoPoint>();
			JSONArray results= jo.optJSONArray("results");

			if(results != null)
			{
				for(int i= 0; i < results.length(); i++)
				{
					// Each result must hold geometry.location, or the JSONException is turned into
					// an IOException and the whole lookup fails.
					JSONObject loc= results.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
					points.add(new GeoLocation(loc.getDouble("lat"), loc.getDouble("lng")));
				}
			}

			// A status such as ZERO_RESULTS with no results gives an empty list, and wasSuccess()
			// returns false.
			return new GeoCodingOperationResult(jo.getString("status"), points);
		}
		catch(JSONException je)
		{
			throw new IOException("Unexpected answer from the geocoding service: " + je.getMessage(), je);
		}
		finally
		{
			con.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		byte[] buffer= new byte[4096];
		int n;

		try
		{
			while((n= in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}

		return out.toString("UTF-8");
	}
}
