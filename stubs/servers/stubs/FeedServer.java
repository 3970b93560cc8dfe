/*
 * Stand-in for a remote calendar feed host (the addresses the Import page and the periodic import fetch),
 * for tests and manual runs: it serves documents (iCalendar, CSV, RSS) at the paths it is given, with the
 * content type of their extension, an ETag, and 304 Not Modified for If-None-Match / If-Modified-Since.
 * For a manual run it serves the files of a folder: java stubs/servers/stubs/FeedServer.java 8094 <folder>
 * (then an address such as http://localhost:8094/events.ics or webcal://localhost:8094/events.ics).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FeedServer
{
	private final HttpServer server;
	private final Map<String, byte[]> documents = new HashMap<String, byte[]>();
	private final Map<String, Long> modified = new HashMap<String, Long>();
	private int requests;
	private int notModified;

	/** starts the server; port 0 picks a free port. */
	public FeedServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** the address of a path on this server, such as "/events.ics". */
	public String getURL(String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** serves (or replaces) the document at path. */
	public synchronized void put(String path, String content)
	{
		documents.put(path, content.getBytes(StandardCharsets.UTF_8));
		modified.put(path, System.currentTimeMillis() / 1000 * 1000);
	}

	/** the number of requests answered, and of those answered 304. */
	public synchronized int getRequests()
	{
		return requests;
	}

	public synchronized int getNotModified()
	{
		return notModified;
	}

	public void stop()
	{
		server.stop(0);
	}

	private static String contentType(String path)
	{
		String p = path.toLowerCase(Locale.ROOT);
		if (p.endsWith(".ics"))
			return "text/calendar; charset=utf-8";
		if (p.endsWith(".csv"))
			return "text/csv; charset=utf-8";
		if (p.endsWith(".xml") || p.endsWith(".rss"))
			return "application/rss+xml; charset=utf-8";
		return "application/octet-stream";
	}

	private static SimpleDateFormat httpDate()
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		byte[] body;
		long lastModified;
		synchronized (this)
		{
			requests++;
			body = documents.get(path);
			lastModified = body == null ? 0 : modified.get(path);
		}
		if (body == null)
		{
			byte[] msg = ("No document at " + path).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(404, msg.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(msg);
			}
			return;
		}
		String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
		String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
		String ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
		boolean unchanged = false;
		if (ifNoneMatch != null)
			unchanged = ifNoneMatch.equals(etag);
		else if (ifModifiedSince != null)
		{
			try
			{
				unchanged = httpDate().parse(ifModifiedSince).getTime() >= lastModified;
			}
			catch (java.text.ParseException e)
			{
				unchanged = false;
			}
		}
		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(lastModified)));
		if (unchanged)
		{
			synchronized (this)
			{
				notModified++;
			}
			ex.sendResponseHeaders(304, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", contentType(path));
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	/** serves the files of a folder at /<file name>, each read at start. */
	public static void main(String[] args) throws IOException
	{
		FeedServer s = new FeedServer(Integer.parseInt(args[0]));
		File[] files = new File(args.length > 1 ? args[1] : ".").listFiles();
		for (File f : files == null ? new File[0] : files)
		{
			if (f.isFile())
				s.put("/" + f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		System.out.println("Feed server at " + s.getURL("/"));
	}
}
