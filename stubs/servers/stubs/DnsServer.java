/*
 * Stand-in for the DNS resolver that MHMail.validateAddressDomain asks (through DNSQuery, JNDI's com.sun.jndi.dns)
 * when a user's e-mail address is saved, for tests and manual runs. It answers UDP queries for the domains it is
 * given, and no others:
 *   a known domain (or a name under it) - MX "10 mail.<domain>." and A 127.0.0.1; other types: no records
 *   any other name                     - NXDOMAIN
 * Point the program at it with the JDK's JNDI setting -Djava.naming.provider.url=dns://127.0.0.1:<port>
 * (JNDI's DNS does not read /etc/hosts).
 * Manual run: java stubs/servers/stubs/DnsServer.java 5353 company.example example.org
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DnsServer
{
	private static final int TYPE_A = 1, TYPE_MX = 15, CLASS_IN = 1;

	private final DatagramSocket socket;
	private final Set<String> domains = new HashSet<String>();
	private final Thread thread;

	/** starts the server on 127.0.0.1; port 0 picks a free port. */
	public DnsServer(int port, String... knownDomains) throws IOException
	{
		for (String d : knownDomains)
			domains.add(d.toLowerCase(Locale.ROOT));
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		thread = new Thread(this::serve, "DnsServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** the value for java.naming.provider.url */
	public String getURL()
	{
		return "dns://127.0.0.1:" + socket.getLocalPort();
	}

	public void stop()
	{
		socket.close();
	}

	private void serve()
	{
		byte[] buf = new byte[512];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] answer = answer(Arrays.copyOf(p.getData(), p.getLength()));
				if (answer != null)
					socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			}
			catch (SocketException closed)
			{
				return;
			}
			catch (IOException | RuntimeException e)
			{
				e.printStackTrace(System.err);
			}
		}
	}

	/** the response to one query, or null when it is not one */
	private byte[] answer(byte[] q)
	{
		if (q.length < 17 || (q[2] & 0x80) != 0)
			return null;
		// the question: labels, then type and class
		StringBuilder name = new StringBuilder();
		int i = 12;
		while (q[i] != 0)
		{
			int len = q[i] & 0xff;
			if (name.length() > 0)
				name.append('.');
			name.append(new String(q, i + 1, len, StandardCharsets.US_ASCII));
			i += len + 1;
		}
		int qEnd = i + 5;
		int type = ((q[i + 1] & 0xff) << 8) | (q[i + 2] & 0xff);
		String domain = known(name.toString().toLowerCase(Locale.ROOT));

		ByteArrayOutputStream rr = new ByteArrayOutputStream();
		int count = 0;
		if (domain != null && type == TYPE_MX)
		{
			byte[] exchange = encode("mail." + domain);
			record(rr, TYPE_MX, 2 + exchange.length);
			rr.write(0);
			rr.write(10);
			rr.writeBytes(exchange);
			count++;
		}
		else if (domain != null && type == TYPE_A)
		{
			record(rr, TYPE_A, 4);
			rr.writeBytes(new byte[] { 127, 0, 0, 1 });
			count++;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(q[0]);
		out.write(q[1]);
		out.write(0x84 | (q[2] & 0x01)); // response, authoritative, recursion desired as asked
		out.write(0x80 | (domain == null ? 3 : 0)); // recursion available; NXDOMAIN for an unknown name
		out.writeBytes(new byte[] { 0, 1, 0, (byte) count, 0, 0, 0, 0 });
		out.write(q, 12, qEnd - 12);
		out.writeBytes(rr.toByteArray());
		return out.toByteArray();
	}

	/** the known domain that name is or lies under, or null */
	private String known(String name)
	{
		for (String d : domains)
			if (name.equals(d) || name.endsWith("." + d))
				return d;
		return null;
	}

	/** an answer's head: the question's name (by pointer), type, class, a TTL of 60 s and the data length */
	private static void record(ByteArrayOutputStream rr, int type, int length)
	{
		rr.writeBytes(new byte[] { (byte) 0xc0, 12, 0, (byte) type, 0, CLASS_IN, 0, 0, 0, 60,
				(byte) (length >> 8), (byte) length });
	}

	private static byte[] encode(String name)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String label : name.split("\\."))
		{
			out.write(label.length());
			out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
		}
		out.write(0);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception
	{
		DnsServer server = new DnsServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("DNS stand-in at " + server.getURL() + " for " + server.domains);
		server.thread.join();
	}
}
