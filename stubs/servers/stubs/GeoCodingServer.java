/*
 * Stand-in for the Google Geocoding API (the service GoogleGeoCodingImpl asks), for tests and manual runs.
 * Point the program at it with the setting RADIUS_SEARCH.URL=http://localhost:<port>/maps/api/geocode/json.
 * It knows only the places it is given (addPlace(), or a tab-separated file: address, latitude, longitude).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeoCodingServer
{
	public static final String PATH = "/maps/api/geocode/json";

	private final HttpServer server;
	private final Map<String, double[]> places = new LinkedHashMap<String, double[]>();

	/** starts the server; port 0 picks a free port. */
	public GeoCodingServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public String getURL()
	{
		return "http://localhost:" + server.getAddress().getPort() + PATH;
	}

	public synchronized void addPlace(String address, double latitude, double longitude)
	{
		places.put(address, new double[] { latitude, longitude });
	}

	public void stop()
	{
		server.stop(0);
	}

	private static String normalize(String s)
	{
		return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	private synchronized List<String> find(String address, String postalCode)
	{
		List<String> found = new ArrayList<String>();
		for (String place : places.keySet())
		{
			String n = normalize(place);
			// Only a whole-address match after normalizing counts, and a postal code is used only
			// when no address is given; Google also matches partial addresses and applies the
			// components filter alongside an address.
			if (address != null && n.equals(normalize(address)))
				found.add(place);
			else if (address == null && postalCode != null && (" " + n + " ").contains(" " + normalize(postalCode) + " "))
				found.add(place);
		}
		return found;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		String address = q.get("address");
		String components = q.get("components");
		String postalCode = components != null && components.startsWith("postal_code:")
				? components.substring("postal_code:".length()) : null;

		StringBuilder sb = new StringBuilder();
		// Any non-empty key is accepted here, while Google answers REQUEST_DENIED for a key it
		// does not recognize.
		if (q.get("key") == null || q.get("key").isEmpty())
			sb.append("{\"status\":\"REQUEST_DENIED\",\"error_message\":\"You must use an API key.\",\"results\":[]}");
		else if ((address == null || address.trim().isEmpty()) && postalCode == null)
			sb.append("{\"status\":\"INVALID_REQUEST\",\"results\":[]}");
		else
		{
			List<String> found = find(address, postalCode);
			sb.append("{\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\",\"results\":[");
			for (int i = 0; i < found.size(); i++)
			{
				double[] p;
				synchronized (this)
				{
					p = places.get(found.get(i));
				}
				if (i > 0)
					sb.append(',');
				// Results hold only formatted_address and geometry.location, unlike Google's,
				// which also carry address_components, place_id and types.
				sb.append("{\"formatted_address\":\"").append(found.get(i).replace("\\", "\\\\").replace("\"", "\\\""))
						.append("\",\"geometry\":{\"location\":{\"lat\":").append(p[0]).append(",\"lng\":").append(p[1])
						.append("}}}");
			}
			sb.append("]}");
		}

		byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query)
	{
		Map<String, String> m = new HashMap<String, String>();
		if (query == null)
			return m;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** usage: GeoCodingServer port [places.tsv] */
	public static void main(String[] args) throws IOException
	{
		GeoCodingServer s = new GeoCodingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 1)
		{
			for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8))
			{
				String[] f = line.split("\t");
				if (f.length == 3 && !line.startsWith("#"))
					s.addPlace(f[0], Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim()));
			}
		}
		System.out.println("Geocoding stand-in: RADIUS_SEARCH.URL=" + s.getURL());
	}
}
