/*
 * Stand-in for the vendor's licence key server (SysInfo sends its key request to
 * http://keyserver.example/caldemo/KeyRequest.jsp, an address written in the code), for tests and manual runs.
 * It ALWAYS REFUSES: every request is answered 403 and no key is made. It keeps the fields of the requests it was
 * sent. The program reaches it as the JVM's HTTP proxy: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port> (requests
 * to localhost do not go through a proxy).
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyServer
{
	private final HttpServer server;
	/** each request: the address asked for (_url) and the posted fields */
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	/** starts the server; port 0 picks a free port. */
	public KeyServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** the requests received so far */
	public synchronized List<Map<String, String>> getRequests()
	{
		return new ArrayList<Map<String, String>>(requests);
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody())
		{
			in.transferTo(buf);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("_url", ex.getRequestURI().toString());
		String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
		for (String pair : body.isEmpty() ? new String[0] : body.split("&"))
		{
			int eq = pair.indexOf('=');
			fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		requests.add(fields);

		byte[] answer = "Key requests are not accepted here.".getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(403, answer.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(answer);
		}
	}

	/** usage: KeyServer port */
	public static void main(String[] args) throws IOException
	{
		KeyServer s = new KeyServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Key server stand-in (refuses every request): -Dhttp.proxyHost=localhost -Dhttp.proxyPort="
				+ s.getPort());
	}
}
