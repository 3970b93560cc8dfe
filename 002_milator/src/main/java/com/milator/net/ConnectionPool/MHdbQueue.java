package com.MilaTor.net.ConnectionPool;

import com.MilaTor.db.support.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * MHdbQueue
 * The pooled connections to one database (one driver, connect string and set of
 * connection properties). Idle connections wait in the queue and are handed out
 * again by getConnection(); new ones are opened when the queue is empty.
 */
public class MHdbQueue
{
	private final String driverClass;
	private final String jdbcUrl;
	private final Properties connProps;
	private final Deque<MHdbConn> idle = new ArrayDeque<MHdbConn>();
	private DBAdapter dbAdapter;

	MHdbQueue(String driverClass, String jdbcUrl, Properties connProps)
	{
		this.driverClass = driverClass;
		this.jdbcUrl = jdbcUrl;
		this.connProps = new Properties();
		if (connProps != null)
			this.connProps.putAll(connProps);
	}

	/**
	 * Get a connection, reusing an idle one when there is one that is still open.
	 * Connections come with autocommit on.
	 * @return the connection; give it back with MHdbConn.freeConnection()
	 * @throws SQLException when the driver can't be loaded or the database can't be reached
	 */
	public MHdbConn getConnection() throws SQLException
	{
		MHdbConn conn;
		while ((conn = poll()) != null)
		{
			boolean usable;
			try
			{
				usable = !conn.cn.isClosed();
			}
			catch (SQLException e)
			{
				usable = false;
			}
			if (usable)
			{
				conn.reuse();
				conn.setDBAdapter(dbAdapter);
				return conn;
			}
			conn.close();
		}

		if (driverClass != null && driverClass.length() > 0)
		{
			try
			{
				Class.forName(driverClass);
			}
			catch (ClassNotFoundException e)
			{
				throw new SQLException("JDBC driver " + driverClass + " not found", e);
			}
		}
		Connection cn = DriverManager.getConnection(jdbcUrl, connProps);
		cn.setAutoCommit(true);
		conn = new MHdbConn(cn, this);
		conn.setDBAdapter(dbAdapter);
		return conn;
	}

	private synchronized MHdbConn poll()
	{
		return idle.pollFirst();
	}

	/** put a freed connection back at the head of the queue */
	void release(MHdbConn conn)
	{
		synchronized (this)
		{
			if (!idle.contains(conn))
			{
				idle.addFirst(conn);
			}
		}
	}

	/** The DBAdapter handed out with every connection of this queue. */
	public void setDBAdapter(DBAdapter adapter)
	{
		dbAdapter = adapter;
	}

	/**
	 * Close every idle connection. Connections in use are closed when they are freed
	 * after this only if they are suspect; the queue itself stays usable.
	 */
	public void dumpPool()
	{
		MHdbConn conn;
		while ((conn = poll()) != null)
		{
			conn.close();
		}
	}
}
