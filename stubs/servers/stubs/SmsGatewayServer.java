/*
 * Stand-in for the Clickatell SMS gateway's HTTP API (what org.marre's ClickatellTransport speaks), for tests and
 * manual runs. Point the program at it in the SMS transport properties (SMSTransport.properties):
 * clickatell.url=http://localhost:<port>/http/ plus clickatell.user, clickatell.password, clickatell.api_id.
 *   auth    - user, password, api_id all given: "OK: <session id>", else "ERR: 001, Authentication failed"
 *   sendmsg - a known session_id, a number of 7 to 15 digits in to, and a text: the message is accepted
 *             ("ID: <message id>") and kept; otherwise "ERR: 003/105/101, ..."
 * A manual run (main) prints each accepted message: java stubs/servers/stubs/SmsGatewayServer.java 8093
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SmsGatewayServer
{
	/** one accepted message */
	public static class Message
	{
		public final String id, to, text, from;

		Message(String id, String to, String text, String from)
		{
			this.id = id;
			this.to = to;
			this.text = text;
			this.from = from;
		}
	}

	private final HttpServer server;
	private final Set<String> sessions = new HashSet<String>();
	private final List<Message> messages = new ArrayList<Message>();
	/** print each accepted message (a manual run) */
	private boolean echo;

	/** starts the server; port 0 picks a free port. */
	public SmsGatewayServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/http/", this::handle);
		server.start();
	}

	/** the value for clickatell.url */
	public String getURL()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/http/";
	}

	public synchronized List<Message> getMessages()
	{
		return new ArrayList<Message>(messages);
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String command = ex.getRequestURI().getPath().substring("/http/".length());
		Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody())
		{
			in.transferTo(buf);
		}
		p.putAll(parse(new String(buf.toByteArray(), StandardCharsets.UTF_8).trim()));

		String answer;
		if ("auth".equals(command))
		{
			if (isEmpty(p.get("user")) || isEmpty(p.get("password")) || isEmpty(p.get("api_id")))
				answer = "ERR: 001, Authentication failed";
			else
			{
				String session = UUID.randomUUID().toString().replace("-", "");
				sessions.add(session);
				answer = "OK: " + session;
			}
		}
		else if ("sendmsg".equals(command))
		{
			String to = p.get("to") == null ? "" : p.get("to").replaceAll("[\\s+]", "");
			if (!sessions.contains(p.get("session_id")))
				answer = "ERR: 003, Session ID expired";
			else if (!to.matches("\\d{7,15}"))
				answer = "ERR: 105, Invalid Destination Address";
			else if (isEmpty(p.get("text")))
				answer = "ERR: 101, Invalid or missing parameters";
			else
			{
				Message m = new Message(UUID.randomUUID().toString().replace("-", ""), to, p.get("text"), p.get("from"));
				messages.add(m);
				if (echo)
					System.out.println("SMS " + m.id + " from " + m.from + " to " + m.to + ": " + m.text);
				answer = "ID: " + m.id;
			}
		}
		else
			answer = "ERR: 101, Invalid or missing parameters";

		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	private static Map<String, String> parse(String query)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty())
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

	/** usage: SmsGatewayServer port */
	public static void main(String[] args) throws IOException
	{
		SmsGatewayServer s = new SmsGatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.echo = true;
		System.out.println("SMS gateway stand-in: clickatell.url=" + s.getURL());
	}
}
