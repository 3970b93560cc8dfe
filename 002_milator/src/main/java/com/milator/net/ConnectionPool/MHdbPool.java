package com.MilaTor.net.ConnectionPool;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * MHdbPool
 * The one registry of connection queues in the process, one MHdbQueue per
 * driver, connect string and user.
 */
public class MHdbPool
{
	private static final MHdbPool instance = new MHdbPool();

	private final Map<String, MHdbQueue> queues = new HashMap<String, MHdbQueue>();

	private MHdbPool()
	{
	}

	public static MHdbPool getInstance()
	{
		return instance;
	}

	/**
	 * The queue for a database, made on first use.
	 * @param driverClass JDBC driver class name
	 * @param jdbcUrl connect string
	 * @param connProps connection properties (user, password and driver settings)
	 * @return the queue of pooled connections to that database
	 */
	public synchronized MHdbQueue getQueue(String driverClass, String jdbcUrl, Properties connProps)
	{
		String user = connProps == null ? null : connProps.getProperty("user");
		String key = driverClass + '\n' + jdbcUrl + '\n' + user;
		MHdbQueue q = queues.get(key);
		if (q == null)
		{
			q = new MHdbQueue(driverClass, jdbcUrl, connProps);
			queues.put(key, q);
		}
		return q;
	}

	/**
	 * A pooled connection to a database named by driver, connect string and credentials.
	 * @throws SQLException when the database can't be reached
	 */
	public MHdbConn getConnection(String driverClass, String jdbcUrl, String user, String password) throws SQLException
	{
		Properties p = new Properties();
		if (user != null)
			p.put("user", user);
		if (password != null)
			p.put("password", password);
		return getQueue(driverClass, jdbcUrl, p).getConnection();
	}
}
