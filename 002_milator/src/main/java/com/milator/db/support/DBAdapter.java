package com.MilaTor.db.support;

import com.MilaTor.dates.SaneDate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
* This class should be used when writing any code that uses <b>common</b> SQL.  When code
* doesn't use common SQL, DBAdapter should still be used whenever possible to
* manage Statement and connection management for the database type.
*
* @see IbmDB2DB
* @see MSAccessDB
* @see MySQLDB
* @see OracleDB
* @see PostgreSQLDB
* @see SQLServerDB
* @see SybaseSQLADB
* @see DerbyDB
* 
**/
public class DBAdapter
{
	public String getAIFunction( final String tableName, final String columnName ) {
		return "@@IDENTITY";
	}
    
    public boolean doesIdentityRequireManualCommit(){
    	return false;
    }
  
    /** Get the boolean literal for this database vendor. */
    public String getBooleanLiteral( final boolean value ){
		return value ? "true" : "false";
    }
    
    /** Convert a SaneDate to a string for use in an SQL statement. */
    public String getDateString( final SaneDate d ) {
    	return d.toString( 10 );
    }
    
    public String getLowerFunctionName(){
    	return "lower";
    }
    
    /** Set some generic driver properties. */
    public void getDriverProperties( final Properties p )
    {
		// do nothing here ...
    }

    /** Get a substring function from the database specific to the 'value' encoding. */
    public String getSubstringFunction( final String value, final int start, final int length ) {
    StringBuilder sb = new StringBuilder( 32 );
       
		sb.append( "substring(" )
			.append( value )
			.append( " FROM " )
			.append( start )
			.append( " FOR " )
			.append( length )
			.append( ')' );
		return sb.toString();
	}
	
	public int getMaximumStatementLength(){
		return 16 * 1024;
	}
	
	public String getVersion( final Connection conn )
	{
	String retVal = this.getClass().getName();
	
		if ( conn != null ) {
			try {
				final Statement st = conn.createStatement();
				final ResultSet rs = st.executeQuery( "select version() as thevalue" );
				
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

	public String getLikeOperator( boolean ... args ) {
		return "LIKE";
	}
}
