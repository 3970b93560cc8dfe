import com.MilaTor.db.support.DBBackup;
import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class will backup the database specified in the properties file.
 * this is intended to be run from a shell script. If you wish to call it
 * from and external program, use the DBBackup Class directly.
 *
 * further no care as to what classes or libraries are allocated are taken. if you are currently running the
 * application make sure these are set to disabled through the web site before running this process. there is no
 * shutdown hook built.
 */
public class BackupDB 

{
    /**
     * workhorse method
     * @param args command line arguments: --compress, --path=, --database= and --configuration=
     */
    public static void main (String args[]) throws SQLException, IOException {
        boolean compress = false;
        String path = ".";
        String database = "calendardb";
        String configuration = "../../configuration.properties";
        File f;
        Connection cn;

        String argValue = null;


        // unpack the parameters
        for (int i = 0; i < args.length; i++) {
            if(args[i].indexOf('=') > 0) {
                String p[] = args[i].split("=");
                argValue = p[1];
            } else {
                argValue = null;
            }

            if(args[i].equalsIgnoreCase("--compress")) {
                compress = true;
            } else if(args[i].startsWith("--path=")) {
                path = argValue;
            } else if(args[i].startsWith("--database=")) {
                database = argValue;
            } else if(args[i].startsWith("--configuration=")) {
                configuration = argValue;
            }

        }
        System.out.println(BackupDB.class.getName() + ".main() --compress="+compress+" --path="+path+" --configuration="+configuration+" --database="+database);




        f = new File(configuration);
        if (!f.exists()) {
            throw new FileNotFoundException(configuration);
        }

        WebApp.setPropertiesFile(f);

        cn = WebApp.getConnection().cn;

        f = ((DBBackup) WebApp.getDBObject()).backupDatabase(cn, database, path, compress);

        if(f == null ) {
            System.err.println("Backup failed. Output not created.");
        } else {
            System.out.println("Database Backed Up to :"+f.getAbsolutePath());
        }

     }    // main for BackupDB


} // end of BackupDB Class
