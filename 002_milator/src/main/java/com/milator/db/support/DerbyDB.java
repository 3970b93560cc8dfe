/*
 * Derby adapter supplying SQL fragments and an online backup. backupDatabase has the
 * SYSCS_BACKUP_DATABASE system procedure write into a path built from the output path, database
 * name and a timestamp, and can then zip the result.
 */
package com.MilaTor.db.support;

import com.MilaTor.zip.ZipArchive;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DerbyDB extends DBAdapter implements DBBackup
{
    public String getAIFunction(String tableName, String columnName)
    {
        // Returns the last identity value generated on the current connection; tableName and
        // columnName are ignored.
        return "select identity_val_local() as New_Value from SYSIBM.SYSDUMMY1";
    }
	
	public String getSubstringFunction( final String value, final int start, final int length ) {
    StringBuilder sb = new StringBuilder( 32 );
       
		sb.append( "substr(" )
			.append( value )
			.append( "," )
			.append( start );

		// A negative length omits the third argument, e.g. ("name",2,-1) gives "substr(name,2)"
		// and ("name",2,3) gives "substr(name,2,3)".
		if ( length >= 0 ) {
			sb.append( "," ).append( length );		
		}

		sb.append( ')' );
		return sb.toString();
	}
	
	/**
	 * Returns 1 or 0; a null p_xx means no lower bound and a null p_yy no upper bound. If p1 < xx
	 * the result is 1 when xx <= p2, otherwise it is 1 when p1 == xx or p1 <= yy. E.g. p_xx=5,
	 * p_yy=null, xx=7 gives 1; p_xx=9, xx=7, yy=8 gives 0.
	 */
	public static int passOneElimination(int opcode, Integer p_xx, Integer p_yy, int xx, int yy)
    {
    int result = 0;
    int p1 = p_xx == null ? Integer.MIN_VALUE : p_xx.intValue();
    int p2 = p_yy == null ? Integer.MAX_VALUE : p_yy.intValue();
        if (p1 < xx) {
            if (xx <= p2) {
                result = 1;
            }
        } else if (p1 == xx || p1 <= yy) {
            result = 1;
        }
        return result;
	}
	
	public File backupDatabase( final Connection conn, final String dbName, final String outputPath, final boolean compress )
		throws IOException, SQLException
	{
		if ( outputPath == null )
			throw new IllegalArgumentException( "outputPath cannot be null!" );
		
	StringBuilder sb = new StringBuilder( 512 );		
	
		sb.append( outputPath );
		
		// A separator is added only when neither slash kind ends the path.
		if ( ! ( outputPath.endsWith( "\\" ) || outputPath.endsWith( "/" ) ) )
			sb.append( '/' );
		
		sb.append( dbName ).append( "-Backup-" );
		
		// Minute resolution: two backups of one database in the same minute get the same path.
		SimpleDateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd-HHmm" );
		sb.append( fmt.format( Calendar.getInstance().getTime() ) );
		
	final String backupPath = sb.toString();
	final CallableStatement st = conn.prepareCall( "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)" );
	
		st.setString( 1, backupPath );
		st.execute();
		st.close();
			
	File retValue = null;
	
		// With compress the returned File is the zip, named after the backup path plus ".zip";
		// otherwise it is the backup path itself.
		if ( compress ) {
			retValue = new File( backupPath + ".zip" );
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
}
