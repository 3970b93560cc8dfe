package com.MilaTor.net;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import com.novell.ldap.LDAPSocketFactory;

/**
 * LDAP (JLDAP) socket factory for LDAPS that accepts any server certificate.
 * Used when the SSL certificate of the directory server is not checked.
 */
public class TrustingLDAPSSLFactory implements LDAPSocketFactory
	{
	private static final TrustingLDAPSSLFactory instance = new TrustingLDAPSSLFactory();

	private TrustingLDAPSSLFactory()
		{ }

	/**
	 * @return the factory.
	 */
	public static LDAPSocketFactory getInstance()
		{ return instance; }

	@Override
	public Socket createSocket(String host, int port) throws IOException
		{
		try
			{ return TrustModifier.getTrustingSocketFactory().createSocket(host, port); }
		catch (GeneralSecurityException e)
			{ throw new IOException("Creating SSL socket to " + host + ":" + port, e); }
		}
	}
