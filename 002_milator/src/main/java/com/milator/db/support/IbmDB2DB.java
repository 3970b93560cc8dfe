/*
 * DB2 adapter: reads the last identity value, writes booleans as 1 and 0, flags identity use as
 * needing a manual commit, and builds SUBSTRING counted in UTF-16 code units.
 */
package com.MilaTor.db.support;

public class IbmDB2DB extends DBAdapter
{
    public String getAIFunction(String tableName, String columnName)
    {
        return "select identity_val_local() as New_Value from SYSIBM.SYSDUMMY1";
    }
	
	public String getBooleanLiteral( final boolean value ) {
		return ( value ? "1" : "0" );
	}
    
    public boolean doesIdentityRequireManualCommit()
    {
    	return true;
    }
	
	public String getSubstringFunction( final String value, final int start, final int length ) {
    StringBuilder sb = new StringBuilder( 32 );
       
		// Length is always emitted, e.g. ("c",1,4) gives "SUBSTRING(c,1,4,CODEUNITS16)".
		sb.append( "SUBSTRING(" )
			.append( value )
			.append( ',' )
			.append( start )
			.append( ',' )
			.append( length )
			.append( ",CODEUNITS16)" );

		return sb.toString();
	}
}
