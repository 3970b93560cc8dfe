/*
 * PostgreSQL adapter: reads a table's sequence currval, writes dates like OracleDB, limits
 * statements to 32 KB, and chooses between LIKE and ILIKE.
 */
package com.MilaTor.db.support;

import com.MilaTor.dates.SaneDate;

import java.util.Calendar;

public class PostgreSQLDB extends DBAdapter
{
    public String getAIFunction(String tableName, String columnName)
    {
        // E.g. "orders" gives "currval('orders_seq')".
        return "currval('" + tableName + "_seq')";
    }
    
    /** Convert a SaneDate to a string for use in a SQL statement. */
    public String getDateString( final SaneDate d ) {
		final Calendar cal = Calendar.getInstance();	    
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
	
	public String getLikeOperator( boolean ... args )
	{
		// Case-insensitive ILIKE only when exactly one flag is passed and it is true; no flags or
		// several give LIKE.
		if ( ( args.length == 1 ) && ( args[0] ) ) {
			return "ILIKE";
		}
		
		return "LIKE";
	}   
}
