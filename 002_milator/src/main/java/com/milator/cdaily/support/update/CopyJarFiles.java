package com.milator.cdaily.support.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copy files that are in a specified folder leaving out ones that exist in a zip file.
 * for use with ConnectDaily updater.
 *
 */
public class CopyJarFiles {

   private static String[] getFileNames(ZipFile zf) 
   {
      Enumeration en = zf.entries();
      List lst = new ArrayList(4096);
      while (en.hasMoreElements()) {
         ZipEntry es = (ZipEntry) (en.nextElement());
         String nm = es.getName().toLowerCase(Locale.ENGLISH);
         if (nm.indexOf('/') > 0) {
            nm = nm.substring(nm.lastIndexOf('/')+1);
         } else if (nm.indexOf('\\') > 0) {
            nm = nm.substring(nm.lastIndexOf('\\')+1);
         }
         lst.add(nm);
      }
      String names[] = new String[lst.size()];
      lst.toArray(names);
      Arrays.sort(names);
      return names;
   }
   
   private static void copyFilePreservingTimeStamp(File srcFile, File dstPath) throws IOException
   {
      File dstFile = new File(dstPath.getAbsolutePath() + File.separator + srcFile.getName());
      System.out.println("Copying " + srcFile.getName() + " to " + dstFile.getAbsolutePath());
      FileInputStream in = new FileInputStream(srcFile);
      FileOutputStream out = new FileOutputStream(dstFile);
      byte buff[] = new byte[16384];
      int bytes;
      while ((bytes = in.read(buff)) > 0) {
         out.write(buff, 0, bytes);
      }
      out.close();
      in.close();
      dstFile.setLastModified(srcFile.lastModified());
   }

   private static void copyFilesNotInZip(File srcPath, File dstPath, String zipFileNames[]) throws IOException
   {
	   for (File fl : srcPath.listFiles()) {
		   String srcFileName = fl.getName().toLowerCase(Locale.ENGLISH);
		   if (!srcFileName.endsWith(".jar")) {
			   // not a jar, skip it
		   } else if (Arrays.binarySearch(zipFileNames, srcFileName) >= 0) {
			   // already in the zip, skip it
		   } else {
			   copyFilePreservingTimeStamp(fl, dstPath);
		   }
	   }
   }
   
   /**
    * @param args file details
    * @throws IOException if problem copying or reading jars
    */
   public static void main(String[] args) throws IOException {
      ZipFile zf = new ZipFile(new File(args[0]));
      String srcPath = args[1];
      String dstPath = args[2];
      String zipFileNames[] = getFileNames(zf);
      copyFilesNotInZip(new File(srcPath), new File(dstPath), zipFileNames);
   }

}
