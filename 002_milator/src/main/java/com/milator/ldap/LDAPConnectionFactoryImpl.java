package com.milator.ldap;

import com.MilaTor.util.PropertiesUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

/**
 * This is the connection Factory and pool for LDAP connections.
 */
public class LDAPConnectionFactoryImpl extends BasePooledObjectFactory<BoundConnection> implements LDAPConnectionFactory
{
	private Properties prop;
	private GenericObjectPool<BoundConnection> pool;
	private Credentials credentials;

	/**
	 * Accept All Self/Non CA Signed Certificates without Problems or warnings.
	 */
	private static class AlwaysTrustManager implements X509TrustManager
	{
		public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException
		{
		}

		public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException
		{
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return null;
		}
	}

	/**
	 * The most fully qualified DN of the context from which searches are typically done.
	 */
	public static final String DEFAULT_CONTEXT = "DefaultContext";

	/**
	 * The name of the default LDAP server property.
	 */
	public static final String DEFAULT_SERVER_PREFNAME = "DefaultLDAPServerName";

	/**
	 * The Name of the property for check of SSL certificate.
	 */
	public static final String CHECK_SSL_CERT_PROP = "CheckSSLCertificate";

	/**
	 * The Name of the property used to store LDAP server name.
	 */
	public static final String LDAP_HOST = "ServerName";

	/**
	 * The Name of the property used to store LDAP server port.
	 */
	public static final String LDAP_PORT = "ServerPort";

	/**
	 * The Name of the property for LDAP look-up user DN.
	 */
	public static final String LOOKUP_DN = "lookupDN";

	/**
	 * The Name of the property for the LDAP look-up user password.
	 */
	public static final String LOOKUP_PASSWORD = "lookupPassword";

	/**
	 * The name of the property that must be set in order to allow non-SSL connection.
	 */
	public static final String SSL_DISCLAIMER = "SSL_DISCLAIMER";
	
	/**
	 * The text in the SSL_DISCLAIMER property that must be set in order to allow non-SSL connection.
	 */
	public static final String SSL_DISCLAIMER_TEXT = "I UNDERSTAND THIS IS A MAJOR SECURITY RISK AND ACCEPT FULL RESPONSIBILITY";

	/**
	 * The value name of the property used to test if a returned validation object is still valid.
	 */
	public static final String VALIDATION_OBJECT = "validationObject";

	/**
	 * The value name of the property used to test if a returned validation object is still valid.
	 */
	public static final String VALIDATION_PROPERTY = "validationProperty";

	/**
	 * Public constructor. Copies the properties and sets up the connection pool.
	 */
	public LDAPConnectionFactoryImpl(Properties prop)
	{
		super();

		this.prop = PropertiesUtil.copyProperties(prop);
		final GenericObjectPoolConfig gopc = new GenericObjectPoolConfig();
		gopc.setJmxEnabled(false);
		gopc.setMaxTotal(12);
		gopc.setMaxIdle(3);
		System.out.println("Using GenericObjectPoolConfig()!");

		this.pool = new GenericObjectPool<BoundConnection>(this, gopc);
		pool.setTestOnBorrow(true);
		credentials = new Credentials(this.prop.getProperty(LOOKUP_DN), this.prop.getProperty(LOOKUP_PASSWORD));
	}

	public GenericObjectPool<BoundConnection> getPool()
	{
		return pool;
	}

	/**
	 * Get a connection from this factory. If no Credentials are provided then the pooled connection's credentials will be used.
	 * If you need an authenticated connection then you must provide the credentials in this request.
	 * 
	 * @param credentials
	 *            Single credentials object defining the UserName and Password for authentication.
	 * @return BoundConnection.
	 */
	@Override
	public BoundConnection getConnection(final Credentials... credentials) throws Exception
	{
		if (credentials.length == 0)
		{
			return pool.borrowObject();
		}
		return create(credentials[0]);
	}

	/**
	 * Return a Bound Connection to the pool.
	 */
	@Override
	public void returnConnection(BoundConnection bc)
	{
		if (bc != null)
		{
			try
			{
				pool.returnObject(bc);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
				closeConnection(bc);
			}
		}
	}

	public BoundConnection create(Credentials creds)
	{
		return createBC(creds);
	}

	@Override
	public BoundConnection create()
	{
		if (isDebugMode())
		{
			System.out.println(getClass().getName() + ".create() Called!");
		}
		return createBC(credentials);
	}

	private LdapNetworkConnection getUnboundConnection() throws LdapException
	{
		final String serverHost = prop.getProperty(LDAP_HOST);
		final int ldapPort = getLDAPPort();
		final boolean doSSL = useSSL();
		final boolean checkCert = "yes".equalsIgnoreCase(prop.getProperty(CHECK_SSL_CERT_PROP, "yes"));

		LdapNetworkConnection result;
		if (doSSL && !checkCert)
		{
			TrustManager tm[] =
			{ new AlwaysTrustManager() };
			result = new LdapNetworkConnection(serverHost, ldapPort, tm);
		}
		else
		{
			result = new LdapNetworkConnection(serverHost, ldapPort, doSSL);
		}

		if (!result.connect())
		{
			result = null;
		}

		return result;
	}

	private BoundConnectionImpl createBC(Credentials creds)
	{
		LdapNetworkConnection lc = null;
		try
		{
			lc = getUnboundConnection();
		}
		catch (LdapException ex)
		{
			final String serverHost = prop.getProperty(LDAP_HOST);
			if (isDebugMode())
			{
				System.err.println(getClass().getName() + " - Error connecting to LDAP Host=" + serverHost);
				ex.printStackTrace(System.err);
			}
			else
			{
				System.err.println(getClass().getName() + " - Error connecting to LDAP Host=" + serverHost);
			}
			return null;
		}

		final BoundConnectionImpl result = new BoundConnectionImpl(lc, creds);
		result.setDebugMode(isDebugMode());
		result.setProperties(prop);

		if (isDebugMode())
		{
			System.err.println(getClass().getName() + ".create() " + result.toString());
		}

		try
		{
			result.bind();
		}
		catch (LdapException ex)
		{
			System.err.println(getClass().getName() + " - Error binding to tree: " + result.toString());
			result.disconnect();
		}

		if (result.lastException != null)
		{
			result.lastException.printStackTrace(System.err);
		}

		return result.isBound() ? result : null;
	}

	private boolean useSSL()
	{
		return !SSL_DISCLAIMER_TEXT.equals(prop.getProperty(SSL_DISCLAIMER));
	}

	private int getLDAPPort()
	{
		int result = 389;
		if (prop.containsKey(LDAP_PORT))
		{
			result = Integer.parseInt(prop.getProperty(LDAP_PORT));
		}
		else if (useSSL())
		{
			result = 636;
		}
		return result;
	}

	private boolean isDebugMode()
	{
		String debug = prop.getProperty("Debug", "0");
		return "1".equals(debug) || "true".equalsIgnoreCase(debug) || "yes".equalsIgnoreCase(debug);
	}

	@Override
	public PooledObject<BoundConnection> wrap(BoundConnection obj)
	{
		return new DefaultPooledObject<BoundConnection>(obj);
	}

	@Override
	public void passivateObject(PooledObject<BoundConnection> p)
	{
		p.getObject().passivate();
	}

	@Override
	public void destroyObject(PooledObject<BoundConnection> p)
	{
		closeConnection(p.getObject());
	}

	private void closeConnection(BoundConnection bc)
	{
		if (bc instanceof BoundConnectionImpl && ((BoundConnectionImpl) bc).isBound())
		{
			((BoundConnectionImpl) bc).disconnect();
		}
	}

	@Override
	public boolean validateObject(PooledObject<BoundConnection> object)
	{
		boolean result = false;
		try
		{
			String attr = object.getObject().getAttribute(prop.getProperty(VALIDATION_OBJECT), prop.getProperty(VALIDATION_PROPERTY));
			result = attr != null && attr.length() > 0;
		}
		catch (Exception ignore)
		{
			// ignore
		}
		return result;
	}
	
	/**
	 * Returns a copy of the Properties used by this factory.
	 */
	@Override
	public Properties getProperties()
	{
		return PropertiesUtil.copyProperties(prop);
	}
}
