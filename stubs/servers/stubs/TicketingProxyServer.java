/*
 * Stand-in for the two ticketing services behind the program's own ticketing proxy (TicketingProxy, at
 * /cdaily/ticketing/), for tests and manual runs: EventBrite's log-in page, token exchange and API v3, and Brown Paper
 * Tickets' XML API. It knows one organizer's account, with the events it is given (addEvent(), or a tab-separated
 * file: title, start, end, venue, address; times as yyyy-MM-ddTHH:mm:ss in the organizer's zone), and one
 * application: EventBrite's client CLIENT_ID with CLIENT_SECRET, Brown Paper Tickets' DEVELOPER_ID, the placeholders
 * of WEB-INF/TicketingSecrets.json. That file, which TicketingProxy reads when the program starts, points a run at
 * it: per service proxy_url at the program's own proxy, api_base, auth_redirect and auth_completion at this server.
 *   GET  oauth/authorize?client_id=&redirect_uri=&state= - the page where the organizer allows access: sends the
 *                                      browser back to redirect_uri (the proxy) with a code and the state.
 *   POST oauth/token code, client_id, client_secret - trades the code for a token ({"access_token": ...}).
 *   GET  v3/users/me/, v3/users/me/venues/, v3/users/me/events/, v3/organizers/<id>/, v3/venues/<id>/ and
 *   POST v3/batch/ batch=[{"method": "GET", "relative_url": ...}] - the API v3, with "Authorization: Bearer <token>";
 *                                      a token it did not issue is refused (401).
 *   POST api2/viewaccount (account), api2/eventlist (client), api2/datelist (event_id), each with id=<developer id> -
 *                                      the XML API; another account or developer id gets an error resultcode.
 *   GET  e/<id>                      - an event's ticket page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketingProxyServer
{
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
	/** the application registered with the services */
	public static final String CLIENT_ID = "stand-in-client-id", CLIENT_SECRET = "stand-in-client-secret",
			DEVELOPER_ID = "stand-in-developer-id";

	/** one event of the organizer's */
	private static final class Event
	{
		String id, title, venue, address;
		LocalDateTime start, end;
		String created;
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final String organizer;
	private final ZoneId zone;
	private final List<Event> events = new ArrayList<Event>();
	/** codes EventBrite gave and tokens it issued */
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> tokens = new HashSet<String>();
	private long nextId = 5000;

	/**
	 * starts the server; port 0 picks a free port.
	 * @param organizer the account's name (EventBrite's user, Brown Paper Tickets' client id)
	 * @param timeZone  the organizer's time zone, e.g. America/Chicago
	 */
	public TicketingProxyServer(int port, String organizer, String timeZone) throws IOException
	{
		this.organizer = organizer;
		this.zone = ZoneId.of(timeZone);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** adds an event (times yyyy-MM-ddTHH:mm:ss, local to the organizer) and returns its id */
	public synchronized String addEvent(String title, String start, String end, String venue, String address)
	{
		Event e = new Event();
		e.id = Long.toString(nextId++);
		e.title = title;
		e.start = LocalDateTime.parse(start);
		e.end = LocalDateTime.parse(end);
		e.venue = venue;
		e.address = address;
		e.created = UTC.format(LocalDateTime.now(ZoneOffset.UTC));
		events.add(e);
		return e.id;
	}

	/** an event's ticket page */
	public String getTicketURL(String id)
	{
		return getBase() + "e/" + id;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** the base of its addresses: api_base is getBase() + "v3/" (EventBrite) or + "api2/" (Brown Paper Tickets) */
	public String getBase()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		Map<String, String> fields = parse(ex.getRequestURI().getRawQuery());
		fields.putAll(parse(readBody(ex)));

		if ("GET".equals(method) && path.equals("/oauth/authorize"))
		{
			// the organizer allows the application access: the browser goes back to it with a code
			if (!CLIENT_ID.equals(fields.get("client_id")) || fields.get("redirect_uri") == null)
			{
				send(ex, 400, "text/plain", "unknown application or no redirect_uri");
				return;
			}
			String code = newToken();
			codes.add(code);
			String back = fields.get("redirect_uri");
			redirect(ex, back + (back.contains("?") ? "&" : "?") + "code=" + code + "&state=" + fields.getOrDefault("state", ""));
		}
		else if ("POST".equals(method) && path.equals("/oauth/token"))
		{
			if (!CLIENT_ID.equals(fields.get("client_id")) || !CLIENT_SECRET.equals(fields.get("client_secret")))
				send(ex, 401, "application/json", json(obj("error", "invalid_client")));
			else if (!codes.remove(fields.get("code")))
				send(ex, 400, "application/json", json(obj("error", "invalid_grant")));
			else
			{
				String token = newToken();
				tokens.add(token);
				send(ex, 200, "application/json", json(obj("access_token", token, "token_type", "bearer")));
			}
		}
		else if (path.startsWith("/v3/"))
			eventBrite(ex, method, path.substring(4), fields);
		else if ("POST".equals(method) && path.startsWith("/api2/"))
			brownPaperTickets(ex, path.substring(6), fields);
		else if ("GET".equals(method) && path.startsWith("/e/") && find(path.substring(3)) != null)
			send(ex, 200, "text/html; charset=UTF-8", "<html><body><h1>Tickets: " + find(path.substring(3)).title
					+ "</h1></body></html>");
		else
			send(ex, 404, "text/plain", "not found");
	}

	// ---------------------------------------------------------------- EventBrite

	private void eventBrite(HttpExchange ex, String method, String api, Map<String, String> fields) throws IOException
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
		{
			send(ex, 401, "application/json", json(obj("status_code", 401, "error", "INVALID_AUTH",
					"error_description", "The OAuth token you provided was invalid.")));
			return;
		}
		Object answer = null;
		if ("GET".equals(method))
			answer = get(api);
		else if ("POST".equals(method) && api.equals("batch/") && fields.get("batch") != null)
		{
			// each call of the batch, answered as its own request would be
			List<Object> list = new ArrayList<Object>();
			Matcher m = Pattern.compile("\"relative_url\"\\s*:\\s*\"([^\"]*)\"").matcher(fields.get("batch"));
			while (m.find())
			{
				Object one = get(m.group(1));
				list.add(obj("code", one == null ? 404 : 200, "headers", new ArrayList<Object>(), "body",
						json(one == null ? notFound() : one)));
			}
			answer = list;
		}
		if (answer == null)
			send(ex, 404, "application/json", json(notFound()));
		else
			send(ex, 200, "application/json", json(answer));
	}

	/** the answer to a GET of the API v3 (the part after v3/), null when there is none */
	private Object get(String api)
	{
		Map<String, Map<String, Object>> venues = venues();
		if (api.equals("users/me/"))
			return obj("id", userId(), "name", organizer, "first_name", organizer, "emails", new ArrayList<Object>());
		if (api.equals("organizers/" + userId() + "/"))
			return obj("id", userId(), "name", organizer, "url", getBase() + "o/" + userId(), "resource_uri",
					getBase() + "v3/organizers/" + userId() + "/");
		for (Map<String, Object> v : venues.values())
			if (api.equals("venues/" + v.get("id") + "/"))
				return v;
		List<Object> list = new ArrayList<Object>();
		if (api.equals("users/me/venues/"))
			list.addAll(venues.values());
		else if (api.equals("users/me/events/"))
		{
			for (Event e : events)
			{
				Map<String, Object> o = obj("id", e.id, "name", obj("text", e.title, "html", e.title),
						"description", obj("text", e.title, "html", e.title), "url", getTicketURL(e.id),
						"start", time(e.start), "end", time(e.end), "created", e.created, "changed", e.created,
						"status", "live", "listed", Boolean.TRUE, "organizer_id", userId());
				if (e.venue != null)
					o.put("venue_id", venues.get(e.venue).get("id"));
				list.add(o);
			}
		}
		else
			return null;
		return obj("pagination", obj("page_number", 1, "page_count", 1, "object_count", list.size()),
				api.equals("users/me/venues/") ? "venues" : "events", list);
	}

	private static Map<String, Object> notFound()
	{
		return obj("status_code", 404, "error", "NOT_FOUND", "error_description", "The path you requested does not exist.");
	}

	private Map<String, Map<String, Object>> venues()
	{
		Map<String, Map<String, Object>> venues = new LinkedHashMap<String, Map<String, Object>>();
		for (Event e : events)
			if (e.venue != null && !venues.containsKey(e.venue))
				venues.put(e.venue, obj("id", "v" + (venues.size() + 1), "name", e.venue, "address",
						obj("address_1", e.address), "resource_uri", getBase() + "v3/venues/v"
						+ (venues.size() + 1) + "/"));
		return venues;
	}

	private Map<String, Object> time(LocalDateTime t)
	{
		return obj("timezone", zone.getId(), "local", t.toString().length() == 16 ? t + ":00" : t.toString(),
				"utc", UTC.format(t.atZone(zone).withZoneSameInstant(ZoneOffset.UTC)));
	}

	private String userId()
	{
		return Integer.toString(organizer.hashCode() & 0x7fffffff);
	}

	// ---------------------------------------------------------------- Brown Paper Tickets

	private void brownPaperTickets(HttpExchange ex, String call, Map<String, String> fields) throws IOException
	{
		StringBuilder sb = new StringBuilder();

		if (!DEVELOPER_ID.equals(fields.get("id")))
		{
			send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\"?><document>" + tag("resultcode", "100001")
					+ tag("result", "fail") + tag("note", "Invalid developer id") + "</document>");
			return;
		}
		if ("viewaccount".equals(call) && organizer.equals(fields.get("account")))
			sb.append(tag("c_name", organizer)).append(tag("c_email", organizer.replaceAll("\\W", "") + "@tickets.example"));
		else if ("eventlist".equals(call) && organizer.equals(fields.get("client")))
		{
			for (Event e : events)
				sb.append("<event>").append(tag("event_id", e.id)).append(tag("title", e.title)).append(tag("live", "y"))
						.append(tag("e_address1", e.venue)).append(tag("e_address2", e.address))
						.append(tag("e_description", e.title)).append(tag("link", getTicketURL(e.id))).append("</event>");
		}
		else if ("datelist".equals(call) && find(fields.get("event_id")) != null)
		{
			Event e = find(fields.get("event_id"));
			sb.append("<date>").append(tag("date_id", e.id + "1")).append(tag("datestart", e.start.toLocalDate().toString()))
					.append(tag("timestart", e.start.toLocalTime().toString().substring(0, 5)))
					.append(tag("dateend", e.end.toLocalDate().toString()))
					.append(tag("timeend", e.end.toLocalTime().toString().substring(0, 5))).append("</date>");
		}
		else
		{
			send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\"?><document>" + tag("resultcode", "100003")
					+ tag("result", "fail") + tag("note", "No such account, client or event for " + call) + "</document>");
			return;
		}
		send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\"?><document>" + tag("resultcode", "000000")
				+ tag("result", "success") + tag("note", "") + sb + "</document>");
	}

	private Event find(String id)
	{
		for (Event e : events)
			if (e.id.equals(id))
				return e;
		return null;
	}

	private static String tag(String name, String value)
	{
		String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">";
	}

	// ---------------------------------------------------------------- helpers

	private String newToken()
	{
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static void redirect(HttpExchange ex, String location) throws IOException
	{
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static Map<String, Object> obj(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String json(Object o)
	{
		if (o instanceof Map)
		{
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof List)
		{
			StringBuilder sb = new StringBuilder("[");
			for (Object x : (List<?>) o)
				sb.append(sb.length() > 1 ? "," : "").append(json(x));
			return sb.append(']').toString();
		}
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		if (o == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
		{
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static Map<String, String> parse(String query)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty())
			return m;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String readBody(HttpExchange ex) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody())
		{
			in.transferTo(buf);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	/** usage: TicketingProxyServer port [organizer [time zone [events.tsv]]] */
	public static void main(String[] args) throws IOException
	{
		TicketingProxyServer s = new TicketingProxyServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "Organizer", args.length > 2 ? args[2] : "America/Chicago");
		if (args.length > 3)
		{
			for (String line : Files.readAllLines(Paths.get(args[3]), StandardCharsets.UTF_8))
			{
				String[] f = line.split("\t");
				if (f.length >= 3 && !line.startsWith("#"))
					s.addEvent(f[0], f[1].trim(), f[2].trim(), f.length > 3 ? f[3] : null, f.length > 4 ? f[4] : null);
			}
		}
		System.out.println("EventBrite and Brown Paper Tickets stand-in: api_base " + s.getBase() + "v3/, " + s.getBase()
				+ "api2/");
	}
}
