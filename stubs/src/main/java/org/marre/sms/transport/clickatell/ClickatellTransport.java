/*
 * Stand-in for smsj's Clickatell transport (smsj is served by no registry), loaded by name by SMSUtil and
 * SecurityExceptionListenerImpl. Written for connectDaily; it speaks Clickatell's HTTP API to the gateway whose
 * address the transport properties give.
 */
package org.marre.sms.transport.clickatell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.marre.sms.SmsException;
import org.marre.sms.transport.SmsTransport;

/**
 * Transport properties:
 * <ul>
 * <li>clickatell.url - the gateway's HTTP API address (default https://api.clickatell.com/http/); the commands
 * auth and sendmsg are appended to it</li>
 * <li>clickatell.user, clickatell.password, clickatell.api_id - the account</li>
 * </ul>
 * connect() logs in (auth, answered "OK: session") and each message is one sendmsg (answered "ID: message id");
 * a gateway error "ERR: nnn, text" becomes an SmsException caused by a ClickatellException with error id nnn.
 */
public class ClickatellTransport implements SmsTransport
{
	public static final String DEFAULT_URL = "https://api.clickatell.com/http/";

	private String baseUrl;
	private String user;
	private String password;
	private String apiId;
	private String sessionId;

	public void init(Properties props) throws SmsException
	{
		baseUrl = props.getProperty("clickatell.url", DEFAULT_URL);
		if (!baseUrl.endsWith("/"))
			baseUrl += "/";
		user = props.getProperty("clickatell.user");
		password = props.getProperty("clickatell.password");
		apiId = props.getProperty("clickatell.api_id");
	}

	public void connect() throws SmsException, IOException
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("user", user);
		params.put("password", password);
		params.put("api_id", apiId);
		sessionId = call("auth", params, "OK:");
	}

	public String send(String text, String dest, String sender) throws SmsException, IOException
	{
		if (sessionId == null)
			connect();

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("session_id", sessionId);
		params.put("to", dest);
		params.put("text", text);
		params.put("from", sender);
		return call("sendmsg", params, "ID:");
	}

	public void disconnect()
	{
		sessionId = null;
	}

	/**
	 * post one command to the gateway; returns what follows the expected answer prefix.
	 */
	private String call(String command, Map<String, String> params, String okPrefix) throws SmsException, IOException
	{
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet())
		{
			if (e.getValue() == null)
				continue;
			if (body.length() > 0)
				body.append('&');
			body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}

		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + command).openConnection();
		try
		{
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();

			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("SMS gateway " + command + " returned HTTP " + status);

			String answer = readAll(con.getInputStream()).trim();
			if (answer.startsWith(okPrefix))
			{
				String value = answer.substring(okPrefix.length()).trim();
				int space = value.indexOf(' ');
				return space > 0 ? value.substring(0, space) : value;
			}
			if (answer.startsWith("ERR:"))
			{
				String err = answer.substring(4).trim();
				int comma = err.indexOf(',');
				String id = comma > 0 ? err.substring(0, comma).trim() : err;
				String text = comma > 0 ? err.substring(comma + 1).trim() : "";
				try
				{
					ClickatellException ce = new ClickatellException(Integer.parseInt(id), text);
					throw new SmsException(command + " failed: " + ce.getMessage(), ce);
				}
				catch (NumberFormatException nfe)
				{
					throw new SmsException(command + " failed: " + answer);
				}
			}
			throw new SmsException("Unexpected answer from the SMS gateway to " + command + ": " + answer);
		}
		finally
		{
			con.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		try
		{
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		return out.toString("UTF-8");
	}
}
