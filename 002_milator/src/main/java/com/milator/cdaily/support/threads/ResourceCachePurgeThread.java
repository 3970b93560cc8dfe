/*
 * Purges entries older than fifteen minutes from a ResourceCache; shouldRun allows a start only
 * when idle, the cache holds elements and ten minutes have passed since the last start.
 */
package com.milator.cdaily.support.threads;

import com.MilaTor.servlet.ResourceCache;

public class ResourceCachePurgeThread
        implements Runnable, WorkerThread
{
	private boolean bRunning = false;
	private long lLastRun = Long.MIN_VALUE;

	private final ResourceCache rc;

	private static final long INTERVAL_MILLIS = 1000 * 60 * 10;    //run no more than every 10 minutes
	private static final long MAX_ELEMENT_AGE = 1000 * 60 * 15;

	public ResourceCachePurgeThread(ResourceCache rc)
	{
		this.rc = rc;

		synchronized (this)
		{
			// The start time is pushed 10 to 20 minutes ahead, so with the interval added the
			// first purge waits 20 to 30 minutes.
			lLastRun = System.currentTimeMillis() + INTERVAL_MILLIS +
					(long) (Math.random() * (INTERVAL_MILLIS));
		}
	}

	public boolean shouldRun()
	{
		synchronized (this)
		{
			return !bRunning &&
					lLastRun + INTERVAL_MILLIS < System.currentTimeMillis()
					&& rc.getElementCount() > 0;
		}
	}

	public boolean isRunning()
	{
		synchronized (this) {return bRunning;}
	}

	public void interrupt()
	{

	}

	public void run()
	{
		synchronized (this)
		{
			bRunning = true;
			lLastRun = System.currentTimeMillis();
		}

		rc.purge(MAX_ELEMENT_AGE);

		synchronized (this)
		{
			bRunning = false;
		}
	}
}
