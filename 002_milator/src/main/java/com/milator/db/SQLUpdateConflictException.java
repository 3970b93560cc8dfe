package com.MilaTor.db;

import java.sql.SQLException;

/**
* Apps can throw this when an update is attempted and the rows affected is not the expected value (1).
*/
public class SQLUpdateConflictException extends SQLException
{
	public SQLUpdateConflictException( final String msg )
	{
		super( msg );
	}
}
