package com.MilaTor.db.support;

import com.MilaTor.dates.SaneDate;

import java.util.Calendar;
import java.util.Properties;

/**
* Provides methods to integrate with MySQL.
**/
public class MySQLDB extends DBAdapter
{
    public String getAIFunction(String tableName, String columnName)
    {
        return "LAST_INSERT_ID()";
    }
    
    /** 
     * Convert a date object to a string for use in a SQL statement.
     */
    public String getDateString( final SaneDate d )
    {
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

    public void getDriverProperties( final Properties p )
    {
    	p.put( "sessionVariables", "sql_mode='TRADITIONAL'" );
    }
}
