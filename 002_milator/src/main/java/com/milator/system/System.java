/*
 * Helpers for finding files on the Java classpath. getClassPath reads the java.class.path property
 * and splits it with the platform path.separator. findFileOnPath then checks each directory entry
 * for a file with the given relative name. Because the class is itself named System, the JDK class
 * is always referred to by its full name, java.lang.System.
 */
package com.MilaTor.system;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * System provides functions for working with Java Classpaths.
 */
public class System
{
   private System()
   {
   };

   ////////////////////////////////////////////////////////////
   // getClassPath
   ////////////////////////////////////////////////////////////
   public static List<String> getClassPath()
   {
      // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
      return Arrays.asList
      ( 
          java.lang.System.getProperty("java.class.path")
                .split(java.lang.System.getProperty("path.separator"))
      );
   };

   ////////////////////////////////////////////////////////////
   // findFileOnPath
   ////////////////////////////////////////////////////////////
   public static File findFileOnPath(String sFileName)
   {
      for( String s : getClassPath() )
      {
         File f = new File(s);
         // Only entries that exist and are directories are searched; jar entries and missing paths
         // are skipped.
         if( (f.exists()==true) && f.isDirectory() )
         {
            File fTest = new File(f,sFileName);
            // The first directory in classpath order that contains the file wins.
            if( fTest.exists() )
               return( fTest );
         };
      };

      // Null means no directory entry contained the file.
      return( null );
   };

   ////////////////////////////////////////////////////////////
   // main( String[] )
   ////////////////////////////////////////////////////////////
   public static final void main(String []args)
   {
      // Lists every classpath entry, then reports whether args[0] was found.
      for( String s : getClassPath() ) 
         java.lang.System.out.println("\tClassPath Element: " + s);

      File f = findFileOnPath(args[0]);
      if( f == null )
         java.lang.System.out.println(args[0] + " not found on classpath.");
      else
         java.lang.System.out.println("File: " + f.getAbsolutePath() + " found on classpath.");
   };

};
