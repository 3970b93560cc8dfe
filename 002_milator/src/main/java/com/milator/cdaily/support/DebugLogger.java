package com.milator.cdaily.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugLogger
{
  private PrintWriter writer;
  private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

  private static Map<String, DebugLogger> instances = Collections.synchronizedMap(new HashMap<String, DebugLogger>());

  /**
   * Get a previously created instance by name.
   *
   * @param name  name of instance
   * @return  the logger for that name, or null
   */
  public static DebugLogger getInstance(String name)
  {
    return instances.get(name);
  }

  /**
   * Create a named logger instance, or return the existing one for that name.
   *
   * @param name  name of the logger object to create
   * @param file  file where logging data will go
   * @param bCreateNew  true creates file if it doesn't exist, false does not
   * @return debug logger object for that name
   */
  public static DebugLogger createInstance(String name, File file, boolean... bCreateNew)
  {
    // default create is false, create only if set

    boolean bCreate = bCreateNew.length == 1 && bCreateNew[0];

    synchronized (DebugLogger.class)
    {
      DebugLogger logger = null;

      if (instances.containsKey(name)) logger = instances.get(name);

      else if (file.exists() || bCreate)
      {
        logger = new DebugLogger(file);
        instances.put(name, logger);
      }

      return logger;
    }
  }

  /**
   * Create logger
   * @param file
   */
  private DebugLogger(File file)
  {
    try
    {
      FileOutputStream fos = new FileOutputStream(file, true);
      writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"), true);
    }
    catch (IOException e)
    {
      System.err.println(DebugLogger.class.getName() + "() - " + e.toString());
    }
  }

  @Override
  protected void finalize()
  {
    if (writer != null) writer.close();
  }

  /**
   *  Timestamp using format from initialization of logger.
   */
  private String getTimestamp()
  {
    return df.format(new Date(System.currentTimeMillis()));
  }

  /**
   *  Log a message and optional stack trace.  If exception has a
   *  cause, the stack trace written will be the trace of the *cause*
   *  exception.
   *
   * @param message to log
   * @param e  an optional exception to trace with the message
   * @return the DebugLogger so we can do logger.log("foo").log("bar");
   */
  public DebugLogger log(String message, Throwable ... e)
  {
    if (writer == null) return this;  // the log file could not be opened
    synchronized(writer)
    {
      String timestamp = getTimestamp();
      writer.println(timestamp + ' ' + message);
      if(e.length>0 && e[0] != null)
      {
        Throwable cause = e[0].getCause();
        if(cause == null)
        {
          e[0].printStackTrace(writer);
        }
        else
        {
          cause.printStackTrace(writer);
        }
      }
    }
    return this;
  }
}
