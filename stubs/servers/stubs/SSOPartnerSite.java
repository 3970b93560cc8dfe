/*
 * Stand-in for a single sign-on partner site (the WordPress or Joomla plug-in site that sends its users to
 * SSOLogin.html?ssourl=...), for tests and manual runs. It has its own RSA key pair and answers at /sso:
 *   cdaction=1&username=..&email_address=.. -> the signed record of that (signed-in) site user, as SSOLogin reads it;
 *   cdaction=2 -> {site_url, public_key} for installing the site key.
 * sign() signs other data (such as site_url + timestamp of a signed JSONRequest) with the same key.
 * Manual run: java stubs/servers/stubs/SSOPartnerSite.java 8095, then open
 * http://localhost:8080/cdaily/login.html?ssourl=<url-encoded http://localhost:8095/sso?cdaction=1&username=NAME>
 * (the first time NAME is an administrator, admin, whose log-in installs the site key).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class SSOPartnerSite
{
	private final HttpServer server;
	private final KeyPair keys;

	/** starts the site with a new key pair; port 0 picks a free port. */
	public SSOPartnerSite(int port) throws IOException, GeneralSecurityException
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keys = gen.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/sso", this::handle);
		server.start();
	}

	/** the site's address, the site_url it names itself by. */
	public String getSiteURL()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** the call-back address SSOLogin is given for a signed-in site user. */
	public String getSSOURL(String username, String email)
	{
		return getSiteURL() + "sso?cdaction=1&username=" + username + "&email_address=" + email;
	}

	/** the public key as PEM text. */
	public String getPublicKeyPEM()
	{
		return "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keys.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n";
	}

	/** SHA256withRSA signature of the UTF-8 data, as hex. */
	public String sign(String data) throws GeneralSecurityException
	{
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(data.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : sig.sign())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	public void stop()
	{
		server.stop(0);
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String json;
		int status = 200;
		try
		{
			if ("2".equals(q.get("cdaction")))
			{
				json = "{\"site_url\":" + quote(getSiteURL()) + ",\"public_key\":" + quote(getPublicKeyPEM()) + "}";
			}
			else if ("1".equals(q.get("cdaction")) && q.get("username") != null)
			{
				String userId = Integer.toString(Math.abs(q.get("username").hashCode() % 1000));
				String email = q.getOrDefault("email_address", "");
				String ip = ex.getRemoteAddress().getAddress().getHostAddress();
				String timestamp = Long.toString(System.currentTimeMillis() / 1000);
				// the fields in the order SSOLogin joins them for the signature
				String signature = sign(userId + q.get("username") + email + ip + timestamp);
				json = "{\"user_id\":" + quote(userId) + ",\"username\":" + quote(q.get("username"))
						+ ",\"email_address\":" + quote(email) + ",\"ip_addr\":" + quote(ip)
						+ ",\"timestamp\":" + timestamp + ",\"signature\":" + quote(signature)
						+ ",\"signature_algorithm\":\"sha256\"}";
			}
			else
			{
				status = 400;
				json = "{}";
			}
		}
		catch (GeneralSecurityException e)
		{
			status = 500;
			json = "{}";
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception
	{
		SSOPartnerSite s = new SSOPartnerSite(Integer.parseInt(args[0]));
		System.out.println("Single sign-on partner site at " + s.getSiteURL() + "sso");
	}
}
