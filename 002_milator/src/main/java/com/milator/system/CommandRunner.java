package com.MilaTor.system;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * CommandRunner captures all output from java.lang.Process
 * and makes it available as String data via standard getters
 * after this has been kicked off as a Thread.
 */
public class CommandRunner implements Runnable
{
   ////////////////////////////////////////////////////////////
   // Set the java.lang.Process to read from.
   ////////////////////////////////////////////////////////////
   public void setProcess(java.lang.Process proc)
   {
      this.proc = proc;
   };

   ////////////////////////////////////////////////////////////
   // getStdOutData()
   ////////////////////////////////////////////////////////////
   public String getStdOutData()
   {
      return( sbOut.toString() );
   };

   ////////////////////////////////////////////////////////////
   // getStdErrData()
   ////////////////////////////////////////////////////////////
   public String getStdErrData()
   {
      return( sbErr.toString() );
   };

   ////////////////////////////////////////////////////////////
   // Attributes
   ////////////////////////////////////////////////////////////
   StringBuffer sbOut = new StringBuffer(512);
   StringBuffer sbErr = new StringBuffer(512);
   Process proc;

   private void readBuffer(Reader reader, StringBuffer sb)
   {
      char [] chars = new char[2048];
      int iCount = 0;

      try {
         while ((iCount = reader.read(chars)) > 0)
            sb.append(chars, 0, iCount);
      } catch (IOException ioe) {};
   };

   ///////////////////////////////////////////////////////////////
   // run()
   // Run collects all data from the Java Process.
   ///////////////////////////////////////////////////////////////
   @Override
   public void run()
   {
      InputStreamReader rin = new InputStreamReader(proc.getInputStream());
      final InputStreamReader ein = new InputStreamReader(proc.getErrorStream());
      // Drain stderr concurrently so neither pipe can fill and stall the child.
      final Thread errThread = new Thread(new Runnable() {
         public void run() { readBuffer(ein, sbErr); }
      });
      errThread.start();

      try
      { 
         while( true )
         {
            readBuffer(rin, sbOut);
            errThread.join();
            Thread.sleep(100);
         }
      }
      catch( InterruptedException ie )
      {
         // Finished
         return;
      }
      finally
      {
         readBuffer(rin, sbOut);
         try { errThread.join(); } catch (InterruptedException e) {}
      }
   }; // run()
};
