package com.MilaTor.av;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Scanner that sends the file to a clamd daemon (INSTREAM command). The
 * scanner URL is <code>clamav://host[:port]</code>; the port defaults to 3310.
 * A reply ending in "OK" means the file is clean; anything else (a "FOUND"
 * signature, an error, or no answer) refuses the file.
 */
public class ClamAVScanner implements VirusScanner
	{
	/** URL scheme of this scanner. */
	public static final String SCHEME = "clamav";
	/** default clamd port. */
	public static final int DEFAULT_PORT = 3310;
	private static final int TIMEOUT_MILLIS = 60000;
	private static final int CHUNK_SIZE = 8192;

	static
		{ ScannerFactory.registerScanner(SCHEME, ClamAVScanner.class); }

	private final String host;
	private final int port;
	private String report = "";

	/**
	 * @param scannerUrl <code>clamav://host[:port]</code>
	 */
	public ClamAVScanner(String scannerUrl)
		{
		java.net.URI uri = java.net.URI.create(scannerUrl);
		if (uri.getHost() == null)
			{ throw new IllegalArgumentException("No clamd host in scanner URL: " + scannerUrl); }
		host = uri.getHost();
		port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
		}

	@Override
	public boolean scan(File file)
		{
		try (Socket socket = new Socket())
			{
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
			byte[] buf = new byte[CHUNK_SIZE];
			try (InputStream in = new FileInputStream(file))
				{
				int read;
				while ((read = in.read(buf)) > 0)
					{
					out.writeInt(read);
					out.write(buf, 0, read);
					}
				}
			out.writeInt(0);
			out.flush();

			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			int c;
			while ((c = in.read()) > 0)
				{ reply.write(c); }
			String answer = reply.toString(StandardCharsets.US_ASCII.name()).trim();
			if (answer.endsWith(" OK"))
				{
				report = "";
				return false;
				}
			report = "ClamAV (" + host + ":" + port + ") " + file.getName() + ": " + answer;
			return true;
			}
		catch (IOException e)
			{
			report = "ClamAV (" + host + ":" + port + ") scanning " + file.getName() + ": " + e;
			return true;
			}
		}

	@Override
	public String getScannerReport()
		{ return report; }
	}
