package com.MilaTor.db.support;

import com.MilaTor.dates.SaneDate;

import java.util.Calendar;
import java.util.Properties;

/**
* Provides methods to integrate with Microsoft Access.
**/
public class MSAccessDB extends DBAdapter
{
    /** 
     * Convert a SaneDate to a string for use in a SQL statement.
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
    
    /** Set some driver properties. */
    public void getDriverProperties( final Properties p ) {
		p.put( "charSet", "UTF-8" );
    }
    
    public String getLowerFunctionName(){
    	return "lcase";
    }
    
    /** 
    * Gen a substring function from the database specific to the 'value' encoding.
    */
	public String getSubstringFunction( final String value, final int start, final int length ) {
    StringBuilder sb = new StringBuilder( 32 );
       
		sb.append( "Mid(" )
			.append( value )
			.append( ',' )
			.append( start )
			.append( ',' )
			.append( length )
			.append( ')' );
		return sb.toString();
	}
	
	public int getMaximumStatementLength(){
		return 2048;
	}
}
