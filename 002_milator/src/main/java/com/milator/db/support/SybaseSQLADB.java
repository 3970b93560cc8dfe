package com.MilaTor.db.support;

public class SybaseSQLADB extends DBAdapter
{
	/** Get the string representation of a boolean for this database. */
	public String getBooleanLiteral( boolean b ) {
		return ( b ? "1" : "0" );
	}
}
