package com.MilaTor.db.support;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
* This class allows a driver or database class to offer a database backup service, regardless
* of the destination database.
*/
public interface DBBackup
{
	public File backupDatabase( final Connection conn, final String dbName, final String outputPath, final boolean compress )
		throws IOException, SQLException;
}
