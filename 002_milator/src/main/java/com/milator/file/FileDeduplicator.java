/*
 * Records files from one or more directory trees in two database tables and finds files with
 * identical size and content hash. The main method reads connection settings from a properties
 * file and then runs the command words that follow, in argument order. CleanDB empties both
 * tables, and ScanDirectory stores each directory as a path row and each file as a row with size,
 * timestamp and SHA-1 hash. PrintDuplicates and DeleteDuplicates keep the lowest file_id of each
 * matching group and report or delete the rest. All methods share one static connection, database
 * adapter and optional log writer.
 */
package com.MilaTor.file;

import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.string.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

public class FileDeduplicator
{
    /**
     * Holds JDBCDriver, JDBCUrl, JDBCUserName, JDBCPassword and DBObjectClass, loaded from the
     * first program argument before connect runs.
     */
    private static Properties   p = new Properties();
    private static Connection   conn = null;
    /**
     * Optional log file set by "-o"; when null, messages go only to standard output.
     */
    private static PrintWriter  out = null;
    private static String       command = null;
    private static DBAdapter    dbadapter = null;

    private static void logMsg(String msg)
    {
        System.out.println(msg);
        if(out != null)
            out.println(msg);
    }
    private static void connect()
    {
        try
        {
            // Any failure to load the driver, connect or instantiate the adapter ends the process
            // with status 1; user name and password default to empty strings.
            Class.forName(p.getProperty("JDBCDriver"));
            conn = DriverManager.getConnection(p.getProperty("JDBCUrl"),p.getProperty("JDBCUserName",""),p.getProperty("JDBCPassword",""));
            dbadapter = (DBAdapter)Class.forName(p.getProperty("DBObjectClass")).newInstance();
        }
        catch(Exception e)
        {
            System.err.println(e.toString());
            System.exit(1);
        }
    }

    private static void cleanDB() throws SQLException
    {
        Statement stmt = conn.createStatement();
        // File rows are deleted before path rows because they refer to path ids.
        stmt.executeUpdate("delete from DeDupeFileList");
        stmt.executeUpdate("delete from DeDupePathList");
    }
    private static int createDirectoryEntry(Statement stmt,File f) throws SQLException
    {
        int pathID = 0;
        PreparedStatement pstmt = conn.prepareStatement("insert into DeDupePathList (path,priority) values (?,0)");
        pstmt.setString(1,f.getAbsolutePath());
        pstmt.executeUpdate();
        // The adapter gives either a bare expression or a full query; a string with no space after
        // its first character is wrapped as "select X as New_Value".
        String identitySelect = dbadapter.getAIFunction("DeDupePathList",null);
        if(identitySelect.indexOf(' ') <= 0)
            identitySelect = "select "+identitySelect+" as New_Value";
        ResultSet rs = stmt.executeQuery(identitySelect);
        if(rs.next())
        {
            pathID = rs.getInt(1);
            rs.close();
            pstmt.close();
            return pathID;
        }
        throw new SQLException("Error retrieving identity value for path!");
    }
    private static String hashFile(File f) throws NoSuchAlgorithmException,IOException
    {
        // Reads the file in 16 KB chunks and hex-encodes the SHA-1 digest.
        MessageDigest hashEncoder = MessageDigest.getInstance("SHA-1");
        byte buf[] = new byte[16384];
        int n=0;
        FileInputStream fis = new FileInputStream(f);
        while((n=fis.read(buf)) > 0)
            hashEncoder.update(buf,0,n);
        fis.close();
        buf = hashEncoder.digest();
        return StringUtil.convertToHex(buf);
    }
    private static void insertFileEntry(int pathID,File f,PreparedStatement pstmt) throws NoSuchAlgorithmException,IOException,SQLException
    {
        pstmt.setInt(1,pathID);
        pstmt.setString(2,f.getName());
        pstmt.setLong(3,f.length());
        pstmt.setTimestamp(4,new Timestamp(f.lastModified()));
        // Zero-length files get an empty hash without being read, so all empty files share size 0
        // and hash "" and group together as duplicates.
        if(f.length() > 0)
            pstmt.setString(5,hashFile(f));
        else
            pstmt.setString(5,"");
        pstmt.executeUpdate();
    }

    public static boolean isSymlink(File file) throws IOException {
        if (file == null)
          throw new NullPointerException("File must not be null");
        File canon;
        // The parent is canonicalized first, so only the final path element is tested. The file
        // counts as a link when resolving that element changes its path.
        if (file.getParent() == null)
          canon = file;
        else {
          File canonDir = file.getParentFile().getCanonicalFile();
          canon = new File(canonDir, file.getName());
        }
        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
      }

    private static void scanDirectory(File dir,Statement stmt,PreparedStatement pstmt) throws NoSuchAlgorithmException,IOException,SQLException
    {
        int pathID = 0;
        // Only the outermost call opens the statements and validates the root; recursive calls
        // reuse them, and the outermost call closes them at the end.
        boolean isFirstCall = pstmt == null;
        if(isFirstCall)
        {
            stmt = conn.createStatement();
            pstmt = conn.prepareStatement("insert into DeDupeFileList (path_id,file_name,file_size,last_modified,hash) values (?,?,?,?,?)");
            if(!dir.isDirectory())
                throw new IllegalStateException(dir.getAbsolutePath()+" is not a directory. Program aborted!");
        }
        File contents[] = dir.listFiles();
        // A path row is created only for a non-empty directory, so pathID stays 0 only when the
        // loop has nothing to insert.
        if(contents.length > 0)
        {
            logMsg("Scanning directory: "+dir.getAbsolutePath());
            pathID = createDirectoryEntry(stmt,dir);
        }
        for(File f : contents)
            if(f.isDirectory())
            {
                // Skipping symlinked directories keeps the walk from following links into cycles
                // or into trees outside the root.
                if(!f.getName().equals(".") && !f.getName().equals("..") && !isSymlink(f))
                    scanDirectory(f,stmt,pstmt);
            }
            else
                insertFileEntry(pathID,f,pstmt);
        if(isFirstCall)
        {
            pstmt.close();
            stmt.close();
        }
    }

    private static void processDuplicates(boolean deleteFiles)
    {
        try
        {
            Statement mainStmt = conn.createStatement();
            // Groups by size and hash. For example, three matching files with ids 5, 9 and 12 give
            // keep_id 5 and dupe_count 3, and the follow-up query then returns ids 9 and 12.
            ResultSet rs = mainStmt.executeQuery("select file_size,hash,min(file_id) as keep_id,count(*) as dupe_count from DeDupeFileList group by file_size,hash having count(*)>1");
            PreparedStatement dupeStmt = conn.prepareStatement("select path,file_size,hash,file_name from DeDupeFileList fl inner join DeDupePathList pl on pl.path_id=fl.path_id "+
                                                      " where file_size=? and hash=? and file_id>?");
            while(rs.next())
            {
                dupeStmt.setLong(1,rs.getLong("file_size"));
                dupeStmt.setString(2,rs.getString("hash"));
                dupeStmt.setInt(3,rs.getInt("keep_id"));
                ResultSet rs2 = dupeStmt.executeQuery();
                while(rs2.next())
                {
                    File dupe = new File(rs2.getString("path"),rs2.getString("file_name"));
                    logMsg((deleteFiles ? "Deleting duplicate: " : "Duplicate: ")+dupe.getAbsolutePath());
                    // A failed delete is logged and the loop continues with the next duplicate; an
                    // SQLException ends the whole pass with only a message on standard error.
                    if(deleteFiles && !dupe.delete())
                        logMsg("Error deleting "+dupe.getAbsolutePath());
                }
                rs2.close();
            }
            rs.close();
            dupeStmt.close();
            mainStmt.close();
        }
        catch(SQLException e)
        {
            System.err.println(e.toString());
        }
    }

    public static void main(String []args) throws ClassNotFoundException,NoSuchAlgorithmException,IOException,SQLException
    {
        FileInputStream fis = new FileInputStream(args[0]);
        p.load(fis);
        fis.close();
        connect();
        // Commands run in the order given, so "CleanDB ScanDirectory /data PrintDuplicates"
        // clears, scans and then reports. "-o" and "ScanDirectory" each take the next argument as
        // a path.
        for(int n=1; n<args.length; n++)
        {
            if("-o".equals(args[n]))
                out = new PrintWriter(new File(args[n+1]));
            if("CleanDB".equals(args[n]))
                cleanDB();
            else if("ScanDirectory".equals(args[n]))
                scanDirectory(new File(args[n+1]),null,null);
            else if("PrintDuplicates".equals(args[n]))
                processDuplicates(false);
            else if("DeleteDuplicates".equals(args[n]))
                processDuplicates(true);
        }
        if(out != null)
            out.close();
    }
}
