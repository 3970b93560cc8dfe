package com.milator.cdaily.support.update;

import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WinUpdate
{
   private static final String PROC_NAME = "ConnectDaily Windows Updater";
   private static final String ERR_PREFIX_FATAL = "Fatal Error!";
   
   private static boolean initConfig(String propFile)
   {
      System.out.println("initConfig(\"" + propFile + "\")");
      try {
         WebApp.setPropertiesFile(propFile);
         return true;
      } catch (FileNotFoundException e) {
         logFatalError("Specified configuration file not found: " + propFile + "!", e);
      } catch (IOException e) {
         logFatalError("IO Error reading specified configuration file: " + propFile + "!", e);
      }
      return false;
   }

   /**
    * Writes a fatal error to standard output.
    * @param aMsg a short message describing the problem
    * @param e the exception that caused the problem
    */
   private static void logFatalError(String aMsg, Exception e)
   {
      System.out.println(PROC_NAME);
      System.out.println(ERR_PREFIX_FATAL);
      System.out.println(aMsg);
      e.printStackTrace(System.out);
   }
   
   /**
    * @return the version of the data from the database
    */
   private static String getVersion()
   {
      MHdbConn cn = null;
      Statement st = null;
      String dbVersion = null;
      try {
         cn = WebApp.getConnection();
         st = cn.cn.createStatement();
         ResultSet rs = st.executeQuery("SELECT version_str from cd_dbversion");
         if (rs.next()) {
            try {
               dbVersion = rs.getString("version_str");
               while (rs.next());
               rs.close();
            } catch (SQLException e) {
               logFatalError("Fatal Error reading database version: ", e);
            }
         }
         st.close();
      } catch (SQLException e) {
         // do nothing
      } finally {
         if (cn != null)
            cn.freeConnection();
      } 
      return dbVersion;
   }
   
   private static void copyFile(File sourceFile, File destFile) throws IOException 
   {
      System.out.println("Source File:" +sourceFile.getAbsolutePath());
      System.out.println("Destination File: " +destFile.getAbsolutePath());
      if (destFile.exists()) destFile.delete();
      FileInputStream in = new FileInputStream(sourceFile);
      FileOutputStream out = new FileOutputStream(destFile);
      byte buff[] = new byte[2048];
      int bytes;
      while ((bytes = in.read(buff)) > 0) {
         out.write(buff, 0, bytes);
      }
      out.close();
      in.close();
   }
   
   /**
    * Copy the sample error page to the web root and new web.xml to WEB-INF folder
    * @param webappPath path to webapp, where it should be deployed
    * @throws IOException if unable to copy the file.
    */
   private static void markBadDB(String webappPath) throws IOException
   {
      copyFile(new File(webappPath + "/WEB-INF/misc/BadDB/baddb.xml"), new File(webappPath + "/WEB-INF/web.xml"));
      copyFile(new File(webappPath + "/WEB-INF/misc/BadDB/BadDBPage.jsp"), new File(webappPath + "/BadDBPage.jsp"));
   }

   /**
    * @param args commandline args
    * @throws IOException if unable to copy web files
    */
   public static void main(String[] args) throws IOException
   {
      System.out.println("WinUpdate: [0]=" + args[0] + "\n\n");
      String propFileFullPath = args[1] + "/WEB-INF/configuration.properties";
      if (!initConfig(propFileFullPath)) {
         markBadDB(args[1]);
         System.exit(1);
      }
      String currDBVer = getVersion();
      if (!"5.0.0".equals(currDBVer)) {
         markBadDB(args[1]);
         System.exit(1);
      }
   }

}
