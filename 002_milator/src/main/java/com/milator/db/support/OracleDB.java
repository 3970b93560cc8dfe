/*
 * Supplies Oracle-specific SQL fragments for the shared adapter: inserted keys are read back from
 * a per-table sequence, dates carry the local zone's hour offset, booleans become 1 or 0, and the
 * version is read from v$instance.
 */
package com.MilaTor.db.support;

import com.MilaTor.dates.SaneDate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

/**
* Provides methods to integrate with Oracle.
*/
public class OracleDB extends DBAdapter
{	
    public String getAIFunction(String tableName, String columnName)
    {
        // The sequence must be named after the table plus "_seq" and columnName is ignored; table
        // ORDERS yields "SELECT ORDERS_seq.CURRVAL AS New_Value from dual".
        return  "SELECT " + tableName + "_seq.CURRVAL AS New_Value from dual";
    }
    
    /** 
     * Convert a date object to a string for use in an SQL statement.
     */
    public String getDateString( final SaneDate d )
    {
		final Calendar cal = Calendar.getInstance();
		// The zone offset at local midnight of the date, in milliseconds, is truncated to whole
		// hours; for example -5400000 ms becomes -1 and prints as "-01", so half hours are
		// dropped.
		final int offset = cal.getTimeZone().getOffset(
			1,
			d.getYear(),
			d.getMonth() - 1,
			d.getDay(),
			d.getDOW(),
			0 ) / 1000 / 3600;
		final int sign = ( offset < 0 ? -1 : 1 );
		final int tmpOffset = offset * sign;
		final String sHours = ( ( tmpOffset < 10 ) ? "0" : "" ) + tmpOffset;
		
		return d.toString( 10 ) + " 00:00:00" + ( sign < 0 ? "-" : "+" ) + sHours;
    }
	
	public int getMaximumStatementLength()
	{
		return 32 * 1024;
	}	
	
	public String getVersion( final Connection conn )
	{
	String retVal = this.getClass().getName();
	
		if ( conn != null ) {
			try {
				final Statement st = conn.createStatement();
				final ResultSet rs = st.executeQuery( "SELECT version FROM v$instance" );
				
				if ( rs.next() ) {
					// If the query fails or returns no row, the class name stays as the result.
					retVal = "Oracle " + rs.getString( 1 );
				}
				
				rs.close();
				st.close();
			} catch ( SQLException ex ) {
				// don't care
			}
		}
		
		return retVal;
	}
	
	public String getBooleanLiteral( final boolean value ) {
		return ( value ? "1" : "0" );
	}
}
