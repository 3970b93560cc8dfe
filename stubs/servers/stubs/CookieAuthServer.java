/*
 * Stand-in for the authentication server of the cookie single sign-on (AuthProviderCookieSignon), for tests and
 * manual runs. It knows the sessions it is given (session id -> user) and answers the forwarded cookies with
 * plain text lines that the regular expressions of WEB-INF/singlesignon.properties read:
 *   user=<name> / fullname=<full name> / email=<address>, or error=<reason> for an unknown session.
 * Settings, as they stand in the properties file: AuthURL=http://localhost:<port>/auth, cookieRegex=<the session
 * cookie's name>, userRegex=user=(\\S+), fullnameRegex=fullname=(.+), emailRegex=email=(\\S+), errorRegex=error=(.+).
 * Manual run: java stubs/servers/stubs/CookieAuthServer.java 8096 SSOSESSION <session id>:<user>[:<full name>:<email>] ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CookieAuthServer
{
	private final HttpServer server;
	private final String cookieName;
	private final Map<String, String[]> sessions = new HashMap<String, String[]>();

	/** starts the server for the named session cookie; port 0 picks a free port. */
	public CookieAuthServer(int port, String cookieName) throws IOException
	{
		this.cookieName = cookieName;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/auth", this::handle);
		server.start();
	}

	public String getURL()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/auth";
	}

	/** a signed-in session of a user. */
	public synchronized void addSession(String sessionId, String user, String fullName, String email)
	{
		sessions.put(sessionId, new String[] { user, fullName, email });
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized String[] find(String cookieHeader)
	{
		for (String c : cookieHeader == null ? new String[0] : cookieHeader.split(";"))
		{
			int eq = c.indexOf('=');
			if (eq > 0 && c.substring(0, eq).trim().equals(cookieName))
				return sessions.get(c.substring(eq + 1).trim());
		}
		return null;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String[] user = find(ex.getRequestHeaders().getFirst("Cookie"));
		StringBuilder text = new StringBuilder();
		if (user == null)
			text.append("error=not signed in\n");
		else
		{
			text.append("user=").append(user[0]).append('\n');
			if (user[1] != null)
				text.append("fullname=").append(user[1]).append('\n');
			if (user[2] != null)
				text.append("email=").append(user[2]).append('\n');
		}
		byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		CookieAuthServer s = new CookieAuthServer(Integer.parseInt(args[0]), args[1]);
		for (int i = 2; i < args.length; i++)
		{
			String[] p = args[i].split(":");
			s.addSession(p[0], p[1], p.length > 2 ? p[2] : null, p.length > 3 ? p[3] : null);
		}
		System.out.println("Cookie sign-on server at " + s.getURL());
	}
}
