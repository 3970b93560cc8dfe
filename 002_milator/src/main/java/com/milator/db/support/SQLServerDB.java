/*
 * SQL Server adapter: writes dates with SaneDate.toString and booleans as 1 and 0, builds
 * substring calls and limits statements to 32 KB. backupDatabase runs BACKUP DATABASE into a
 * timestamped .bak file named after the connection's current database, and can then zip it.
 * getVersion returns the @@version text.
 */
package com.MilaTor.db.support;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.zip.ZipArchive;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SQLServerDB extends DBAdapter implements DBBackup
{
	/** Convert a SaneDate to a string for use in an SQL statement. */
	public String getDateString( final SaneDate d ) {
		return d.toString();
	}
	
	/** Get the string representation of a boolean for this database. */
	public String getBooleanLiteral( final boolean value ) {
		return ( value ? "1" : "0" );
	}
	
	/** Get the appropriate substring function for this database. */
	public String getSubstringFunction( final String value, final int start, final int length ) {
    StringBuilder sb = new StringBuilder( 32 );
       
		sb.append( "substring(" )
			.append( value )
			.append( ',' )
			.append( start )
			.append( ',' )
			.append( length )
			.append( ')' );
		return sb.toString();
	}
	
	public int getMaximumStatementLength(){
		return 32 * 1024;
	}
	
	public File backupDatabase( final Connection conn, String dbName, final String outputPath, final boolean compress )
		throws IOException, SQLException
	{
		if ( outputPath == null )
			throw new IllegalArgumentException( "outputPath cannot be null!" );
		
	// When db_name() returns a row, its value replaces the dbName argument, which then serves only
	// as a fallback for naming and for the backup call.
	Statement st = conn.createStatement();
	ResultSet rs = st.executeQuery( "select db_name()" );
	
		if ( rs.next() ) {
			dbName = rs.getString( 1 );
		}
		
		rs.close();
		st.close();
		
	StringBuilder sb = new StringBuilder( 512 );		
	
		sb.append( outputPath );
		
		// Only a backslash is checked, so a path ending in "/" still gets a backslash appended.
		if ( ! outputPath.endsWith( "\\" ) )
			sb.append( '\\' );
		
		sb.append( dbName ).append( "-Backup-" );
		
		SimpleDateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd-HHmm" );
		sb.append( fmt.format( Calendar.getInstance().getTime() ) );
		
	// The name is captured before ".bak" is added, so the zip is "<name>.zip" rather than
	// "<name>.bak.zip", e.g. "D:\bk" and database "Sales" give "D:\bk\Sales-Backup-<timestamp>" as
	// the base.
	final String baseOutputName = sb.toString();			
	
		sb.append( ".bak" );
	
	final String backupPath = sb.toString();  
	final CallableStatement cst = conn.prepareCall( "Backup Database ? TO DISK=?" );
	
		cst.setString( 1, dbName );
		cst.setString( 2, backupPath );
		cst.execute();
		cst.close();
			
	File retValue = null;
	
		// With compress the returned File is the zip; otherwise it is the .bak file.
		if ( compress ) {
			retValue = new File( baseOutputName + ".zip" );
			ZipArchive za = new ZipArchive( retValue );
			za.setComment( "Created by " + this.getClass().getName() + ".backupDatabase()" );
			za.setDeleteSourceFiles( true );
			za.addEntry( new File( backupPath ) );
			za.finalize();
		} else {
			retValue = new File( backupPath );
		}
		
		System.out.println( this.getClass().getName() + " backed up database " + dbName + " to " + retValue.getPath() );
		return retValue;
	}
	
	public String getVersion( final Connection conn )
	{
	String retVal = this.getClass().getName();
	
		if ( conn != null ) {
			try {
				final Statement st = conn.createStatement();
				final ResultSet rs = st.executeQuery( "select @@version as thevalue" );
				
				if ( rs.next() ) {
					retVal = rs.getString( 1 );
				}
				
				rs.close();
				st.close();
			} catch ( SQLException ex ) {
				// don't care
			}
		}
		
		return retVal;
	}	
}
