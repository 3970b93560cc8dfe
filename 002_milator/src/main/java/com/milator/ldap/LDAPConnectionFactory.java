package com.milator.ldap;

import java.util.Properties;

/**
 * This interface provides definition for a connection factory for objects implementing the BoundConnection
 * interface. This defines the connection pool API to the LDAP connections.
 * 
 */
public interface LDAPConnectionFactory
{
	/**
	 * Get a connection from this factory.
	 */
	BoundConnection getConnection(Credentials... creds) throws Exception;
	
	public Properties getProperties();
	
	/**
	 * Return Connection to pool.
	 */
	public void returnConnection(BoundConnection in_Connection);
}
