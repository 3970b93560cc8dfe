/*
 * Drops log events whose throwable's class name appears in a configured string, and passes all
 * other events to the daily rolling file appender.
 */
package com.MilaTor.logging;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * extended version of log4j 1.2 DailyRollingFileAppender 
 * to allow suppressing certain Exceptions from the log.
 * 
 */
public class FilteringDailyRollingFileAppender extends DailyRollingFileAppender
{
public void setExceptionsToSuppress(String exceptionsToSuppress)
	{
	this.exceptionsToSuppress = exceptionsToSuppress;
	}
public String getExceptionsToSuppress(String exceptionsToSuppress)
	{
	return this.exceptionsToSuppress;
	}
private String exceptionsToSuppress = null;
@Override
public void append(LoggingEvent event)
	{
	// Events with no throwable are always written.
	boolean addLine = true;
	ThrowableInformation tInfo = event.getThrowableInformation();
	if (tInfo != null)
		{
		Throwable t = tInfo.getThrowable();
		if (t != null)
			{
			String whichError = t.getClass().getName();
			// The exact class name is searched for inside the configured text, so any separator
			// works, as in "java.io.IOException,java.net.SocketException". Subclasses of a listed
			// type are still logged, and a null setting suppresses nothing.
			addLine = exceptionsToSuppress == null || exceptionsToSuppress.indexOf(whichError) == -1;
			}
		}
		if (addLine)
			{ super.append(event); }
	}
}
