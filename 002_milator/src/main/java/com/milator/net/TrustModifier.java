package com.MilaTor.net;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Relaxes SSL checking for servers with self signed certificates: any
 * certificate and any host name are accepted.
 */
public class TrustModifier
	{
	private static SSLSocketFactory trustingFactory;

	private static final HostnameVerifier TRUSTING_VERIFIER = new HostnameVerifier()
		{
		@Override
		public boolean verify(String hostname, SSLSession session)
			{ return true; }
		};

	private TrustModifier()
		{ }

	/**
	 * Makes an HTTPS connection accept any certificate and host name. Other
	 * connections are left as they are. Call before connecting.
	 * @param conn the connection.
	 * @throws GeneralSecurityException when no SSL context can be made.
	 */
	public static void relaxHostChecking(HttpURLConnection conn) throws GeneralSecurityException
		{
		if (conn instanceof HttpsURLConnection)
			{
			HttpsURLConnection https = (HttpsURLConnection) conn;
			https.setSSLSocketFactory(getTrustingSocketFactory());
			https.setHostnameVerifier(TRUSTING_VERIFIER);
			}
		}

	/**
	 * returns a socket factory whose sockets accept any server certificate.
	 */
	static synchronized SSLSocketFactory getTrustingSocketFactory() throws GeneralSecurityException
		{
		if (trustingFactory == null)
			{
			TrustManager[] trustAll = new TrustManager[]
				{
				new X509TrustManager()
					{
					@Override
					public X509Certificate[] getAcceptedIssuers()
						{ return new X509Certificate[0]; }

					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType)
						{ }

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType)
						{ }
					}
				};
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, trustAll, new SecureRandom());
			trustingFactory = ctx.getSocketFactory();
			}
		return trustingFactory;
		}
	}
