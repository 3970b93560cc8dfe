package com.MilaTor.net.ConnectionPool;

import com.MilaTor.db.support.DBAdapter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * MHdbConn
 * A JDBC connection handed out by a MHdbQueue (or wrapped around a connection from a
 * container DataSource). The raw connection is the public field cn; give it back with
 * freeConnection() when done. The DBAdapter of the database travels with the connection
 * so code holding only the connection can use the right SQL dialect.
 */
public class MHdbConn
{
	/** the JDBC connection itself */
	public Connection cn;

	private final MHdbQueue queue;
	private DBAdapter dbAdapter;
	private boolean suspect = false;
	private boolean inUse = true;

	/**
	 * Wrap a connection that does not belong to a queue (e.g. from a DataSource).
	 * freeConnection() closes it.
	 * @param cn the JDBC connection
	 */
	public MHdbConn(Connection cn)
	{
		this(cn, null);
	}

	MHdbConn(Connection cn, MHdbQueue queue)
	{
		this.cn = cn;
		this.queue = queue;
	}

	/**
	 * Give the connection back to its queue (or close it when it has none).
	 * Autocommit is switched back on; a connection that can't be reset, is closed
	 * or was marked suspect is closed and dropped instead of being pooled.
	 */
	public void freeConnection()
	{
		synchronized (this)
		{
			if (!inUse)
				return;	// already given back
			inUse = false;
		}
		if (queue == null || suspect)
		{
			close();
			return;
		}
		try
		{
			if (cn.isClosed())
			{
				close();
				return;
			}
			if (!cn.getAutoCommit())
			{
				// anything left uncommitted by the caller is not kept
				cn.rollback();
				cn.setAutoCommit(true);
			}
		}
		catch (SQLException e)
		{
			close();
			return;
		}
		queue.release(this);
	}

	/** Flag the connection as bad: it is closed instead of being pooled when freed. */
	public void markSuspect()
	{
		suspect = true;
	}

	boolean isSuspect()
	{
		return suspect;
	}

	/** called by the queue when the connection is handed out again */
	synchronized void reuse()
	{
		inUse = true;
	}

	public void setDBAdapter(DBAdapter adapter)
	{
		dbAdapter = adapter;
	}

	/** @return the DBAdapter of the database this connection belongs to, or null */
	public DBAdapter getDBAdapter()
	{
		return dbAdapter;
	}

	void close()
	{
		try
		{
			if (cn != null)
				cn.close();
		}
		catch (SQLException e)
		{
			// nothing more to do with a broken connection
		}
	}
}
