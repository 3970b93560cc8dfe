/*
 * Checks connection settings from the command line. It loads them from a properties file,
 * connects, runs the configured statement and reads every row, then prints a status line. It exits
 * with 0 on success, 2 on any exception, and 1 when no argument is given. The finally block closes
 * resources in the reverse of their opening order and ignores close failures.
 */
package com.MilaTor.db;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
* Use this command line utility to test a DSN or connection string in a batch file.
*
*/
public class SQLTest
{
	private static final int EXIT_OK=0;
	private static final int EXIT_WARN=1;
	private static final int EXIT_CRITICAL=2;
	
	private static void usage()
	{
		System.out.println( "Usage: SQLTest config.properties\n" );
		System.out.println( "config.propertes defines: DriverClass, ConnectionString, UserName, Password, Statement" );
	}
	
	public static void main( String[] argv )
	{
	Exception exception = null;
	String results = null;
	int exitCode = EXIT_OK;
	
		// Without a config path, usage is printed and the program exits with the warning code
		// before any file is read.
		if ( argv.length == 0 ) {
			usage();
			System.exit( EXIT_WARN );
		}
		
	Properties prop = new Properties();
	Connection conn = null;
	ResultSet rs = null;
	Statement st = null;
	
		try {		
			prop.load( new FileInputStream( argv[0] ) );
			Class.forName( prop.getProperty( "DriverClass" ) );
		
			conn = DriverManager.getConnection( prop.getProperty( "ConnectionString" ),
				prop.getProperty( "UserName" ),
				prop.getProperty( "Password" ) );
			st=conn.createStatement();
			
			rs = st.executeQuery( prop.getProperty( "Statement" ) );
			
			// Fetching every row makes errors that surface only during fetching fail the test too.
			while ( rs.next() ) {
				// burn cycles.
			}
			
			results = "Test passed.";
		} catch ( SQLException ex ) {
			exception = ex;
			exitCode = EXIT_CRITICAL;
		} catch ( Exception ex ) {
			exception = ex;
			exitCode = EXIT_CRITICAL;
		} finally {
			// Each null check covers a failure that happened before that object was created.
			if ( rs != null ) {
				try {
					rs.close();
				} catch ( Exception ex ) {
					// don't care
				}
			}
			
			if ( st != null ) {
				try {
					st.close();
				} catch ( Exception ex ) {
					// don't care
				}
			}
			
			if ( conn != null ) {
				try {
					conn.close();
				} catch ( Exception ex ) {
					// again, don't care
				}
			}
		}
		
		// On failure results is still null, so the exception text becomes the status.
		if ( exception != null )
			results = exception.toString();
		
		System.out.println( "Exiting SQLTest - Status = " + results );
		System.exit( exitCode );
	}
}
