/*
 * Base for tools that run database-specific SQL scripts and record their progress in a step table,
 * so that scripts which cannot safely run twice are not repeated. Subclasses supply the step table
 * name and the names of the scripts. getStep reads the highest recorded step, and creates the
 * table if the query fails. processSqlFile splits a script into statements and runs each one
 * through execUpdate. setStep records a finished step. Connections come from WebApp, which the
 * config-file constructor points at a properties file first.
 */
package com.milator.cdaily.support.db;

import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Abstract base class to assist tools that update ConnectDaily database schemas.
 * 
 * SchemaUpdater implements basic tracking of progress for non-idempotent scripts.
 */
abstract class SchemaUpdater {

	private static final String PROC_NAME = "ConnectDaily Schema Update";
	
	private static final String ERR_PREFIX = "Non-Fatal Error ...";
	private static final String ERR_PREFIX_FATAL = "Fatal Error!";

	/**
	 * A line holding only this character, with nothing else on it, ends a statement in a script
	 * file.
	 */
	private static final String CMD_TERM_CHAR = "~";
	
	public abstract String getStepTableName();

	public abstract String getPreFileName();
	
	public abstract String getPostFileName();

    public SchemaUpdater()
    {
        // Do Nothing
    }
    
	/**
	 * Failures reading the properties file are logged, not thrown, so the object is still built.
	 */
	public SchemaUpdater(String configFile)
    {
        try {
			WebApp.setPropertiesFile(configFile);
		} catch (FileNotFoundException e) {
			logFatalError("Specified configuration file not found: " + configFile + "!", e);
		} catch (IOException e) {
			logFatalError("IO Error reading specified configuration file: " + configFile + "!", e);
		}
    }
	
	protected static void logNonFatalError(String msg)
	{
		System.out.println(PROC_NAME);
		System.out.println(ERR_PREFIX);
		System.out.println(msg);		
	}
	
	protected static void logFatalError(String msg, Exception ex)
	{
		System.out.println(PROC_NAME);
		System.out.println(ERR_PREFIX_FATAL);
		System.out.println(msg);
		ex.printStackTrace(System.out);	
	}

	protected void execUpdate(String sqlCommand) throws SQLException
	{
		SQLException bubbleUpEx = null;
		MHdbConn cnn = null;
		
		try {
			cnn = WebApp.getConnection();
			
			Statement st = cnn.cn.createStatement();
			st.executeUpdate(sqlCommand);
			st.close();
			
			cnn.freeConnection();
		} catch (SQLException e) {
			try {
				cnn.cn.rollback();
				cnn.freeConnection();
				// Setting cnn to null keeps the finally block from freeing this connection a
				// second time; the original SQLException is rethrown afterwards.
				cnn = null;
			} catch (SQLException e2) {
				// Ignore
			}
			bubbleUpEx = e;
		} finally {
			if(cnn != null)
				cnn.freeConnection();
		}
		
		if(bubbleUpEx != null)
			throw bubbleUpEx;
	}
	
	/**
	 * Returns max(currstep), or 1 when the table is empty, because MAX over no rows is NULL. For
	 * example, rows 1, 2 and 3 give 3. Any SQLException from the query is treated as a missing
	 * table: the table is created and 1 is returned, or -1 if creating it fails.
	 */
	protected int getStep()
	{
		MHdbConn cnn = null;
		
		int step = 1;
		
		try {
			cnn = WebApp.getConnection();
			
			Statement st = cnn.cn.createStatement();
			ResultSet rs = st.executeQuery("SELECT max(currstep) as CurrStep FROM " + getStepTableName());
			
			if(!rs.next())
				logNonFatalError("Getting Current Step Failed.");
			
			try {
				step = rs.getInt("currstep");
				if (rs.wasNull()) step = 1;
				
				while(rs.next()) {}
				
				rs.close();
			} catch (SQLException e) {
				logNonFatalError("Non-fatal SQL Error closing configuration properties file: " + e.toString());
			}
			
			st.close();
			
			cnn.freeConnection();
		} catch (SQLException e) {
			// Table does not exist; create it and start from step 1.
			
			try {
				execUpdate("CREATE TABLE " + getStepTableName() + " (currstep int)");				
			} catch (SQLException e2) {
				logFatalError("SQL Error creating conversion step table!", e2);
				return -1;
			}
		} finally {
			if(cnn != null)
				cnn.freeConnection();
		}
		
		return step;
	}
	
	/**
	 * Returns false only on an I/O error. A failing statement is logged, and the rest of the
	 * script still runs.
	 */
	protected boolean processSqlFile(String fileName)
	{
		boolean success = true;
		BufferedReader in = null;
		String inLine = null;
		StringBuffer statement = new StringBuffer();
	
		fileName = guessScriptLocation(fileName);
		
		System.out.println("processSqlFile(" + fileName + ")");
		
		try
		{
			in = new BufferedReader(new FileReader(fileName));
			
			while((inLine = in.readLine()) != null)
			{
				// Only lines that begin exactly with "--" are skipped as comments; an indented
				// comment is appended to the statement. Kept lines are joined with a leading
				// space, so the lines "CREATE TABLE t", "(id int)" and "~" run " CREATE TABLE t
				// (id int)". Text after the last "~" is never executed.
				if(!(inLine.startsWith("--") || inLine.length() <= 0))
				{
					if(inLine.equals(CMD_TERM_CHAR))
					{
						if(statement.length() > 0)
						{
							try {
								execUpdate(statement.toString());
							} catch (SQLException e) {
								logNonFatalError("Non-fatal: " + e.toString());
								logNonFatalError(statement.toString());
							}
							// The buffer is cleared after every attempt, whether it succeeded or
							// failed, so a bad statement does not carry over into the next one.
							statement.setLength(0);
						}
					}
					else
						statement.append(' ').append(inLine);
				}
			}			
		} catch (IOException e) {
			success = false;
			logFatalError("IO Error reading SQL command file!", e);
		}
		
		if(in != null) {
			try {
				in.close();
			} catch (IOException e) {
				logNonFatalError("Non-fatal IO Error closing configuration properties file: " + e.toString());
			}
		}
		
		return success;
	}
	
	/**
	 * Each call inserts a new row instead of updating one; getStep relies on max() to find the
	 * latest step.
	 */
	protected boolean setStep(int step)
	{
		boolean success = true;
		
		try {
			execUpdate("INSERT INTO " + getStepTableName() + " (currStep) VALUES (" + Integer.toString(step) + ")");
		} catch (SQLException e2) {
			logFatalError("Internal SQL Error setting progress step!", e2);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Maps the suffix of the DBObjectClass property to a script subdirectory. For example,
	 * "...MySQLDB" with "upgrade.sql" gives "MYSQL/upgrade.sql" where "/" is the separator. A
	 * relative result is resolved by FileReader against the working directory. Any unrecognised
	 * class name throws IllegalArgumentException.
	 */
	protected static String guessScriptLocation(String fileName)
	{
		String path = null, className = null;		
		
		className = WebApp.getProperty("DBObjectClass");
		
		if(className.endsWith("IbmDB2DB"))
			path = "IBMDB2";
		else if(className.endsWith("DerbyDB"))
			path =  "DERBY";
		else if(className.endsWith("MSAccessDB"))
			path = "Access";
		else if(className.endsWith("MySQLDB"))
			path = "MYSQL";
		else if(className.endsWith("OracleDB"))
			path = "ORACLE";
		else if(className.endsWith("PostgreSQLDB"))
			path = "PGSQL";
		else if(className.endsWith("SQLServerDB"))
			path = "MSSQL";
		else if(className.endsWith("SybaseSQLDB"))
			path = "SYB_SQLA";
		else
			throw new IllegalArgumentException(className);
		
		return path + File.separator + fileName;
	}
	
	/**
	 * A failure is logged as fatal but not thrown to the caller.
	 */
	public void dropStepTable()
	{
		try {
			execUpdate("DROP TABLE " + getStepTableName());
		} catch (SQLException e2) {
			logFatalError("SQL Error dropping conversion step table!", e2);
		}
	}
}
