package com.milator.cdaily.support.threads;

import com.milator.cdaily.business.notuserqueue;
import com.milator.cdaily.support.WebApp;

import java.util.Vector;

/**
 * This thread kicks off the mail processing logic. It also manages threads for it all
 */
public class MailThread implements Runnable, WorkerThread {

	private boolean interrupted = false;

	private static long lastQueueEntry = Long.MIN_VALUE;
	private long lastRun; // time when we last ran: the last time an item was
						// placed on the queue.
	private long earliestRun;
	private Thread th;
	private static final long THREAD_INTERVAL = 1000L * 60 * 1; // 1 minute
	private static final boolean DEBUG = false;

	public MailThread() {
		lastRun = Long.MIN_VALUE;
		earliestRun = System.currentTimeMillis() +  1000L * 60 * 3; //start 3 minutes after launch
		if (WebApp.isHosted())
			earliestRun += Math.random() * 1000 * 60 * 9; //wait up to another 9 minutes,
		th = null;
	}
	
	public boolean shouldRun() {
		// run once the startup delay has passed and something was queued since the last run
		long thisLastQueue = 0;
		synchronized(MailThread.class) {
			thisLastQueue=lastQueueEntry;
		}
		if (isRunning())
			return false;
		else if (earliestRun<System.currentTimeMillis() && //wait for initial launch interval
				thisLastQueue>lastRun) {
			return true;
		} else
			return false;

	}

	public boolean isRunning() {
		synchronized (this) {
			return (th != null && th.isAlive());
		}
	}

	public void interrupt() {
		interrupted = true;
		synchronized(this) {
			if (th!= null && th.isAlive())
				th.interrupt();
		}
	}

	
	private void waitForThreads(ThreadGroup tg) {
		// wait for all threads to end; give up after about an hour
		int iSeconds = 0;
		try {
			do {
				synchronized (tg) {
					tg.wait(1000 * 60);
				}
				if (tg.isDestroyed())
					break;
				iSeconds++;
				if (iSeconds > 60) {
					WebApp.log(
							"It looks like the mail processing thread group has gotten stuck.\n"
									+ "Terminating existing mail processing threads and\n"
									+ "re-starting them.\n"
									+ "If you see this alot, contact technical support!");
					tg.interrupt();
					setLastEntryTime(System.currentTimeMillis());
					return;
				}
			} while (true);
		} catch (InterruptedException e) {
			//if we are interrupted, make sure the next check runs again
			setLastEntryTime(System.currentTimeMillis());
			tg.interrupt();
		}

	}

	public void run() {
		
		synchronized(this) {
			th=Thread.currentThread();
		}
		long maxqueue;
		synchronized(MailThread.class) {
			maxqueue=lastQueueEntry;
		}
		lastRun = maxqueue;
		Vector v = notuserqueue.getUnprocessedItems();
		if (v.isEmpty())
		{
			synchronized(this) {
				th=null;
			}
			return;
		}

		// determine threads
		ThreadGroup tg; // used to make sure all threads get done
		int iThreads = WebApp.getIntProperty("mail.processingThreads", 3);
		if (iThreads < 1)
			iThreads = 3;

		//calculate how many entries per thread
		int iPer = v.size() / iThreads + (v.size() % iThreads == 0 ? 0 : 1);

		//make the thread group
		tg = new ThreadGroup("MailThread-" + (String) WebApp.getProperty("CustomerName"));
		tg.setDaemon(true);

		//make the collections
		Vector[] av = new Vector[iThreads];
		int iF;
		for (int i = iF = 0; i < iThreads; i++)
			av[i] = new Vector<notuserqueue>(iPer);

		//fill the collections
		int iP = 0;
		int iS = v.size();
		for (int i = iF = 0; i < iS; i++)
		{
			av[iF].add(v.elementAt(i));
			if (++iP == iPer)
			{
				iP = 0;
				iF++;
			}
		}

		//create and run the threads
		for (int i = 0; i < av.length; i++)
		{
			if (av[i].size() > 0)
			{
				MailProcessingThread pt = new MailProcessingThread();
				pt.setEntries(av[i]);
				new Thread(tg, pt, tg.getName() + "-MailProcessingThread_" + i)
						.start();
			}
		}

		//wait for the threads
		waitForThreads(tg);
		synchronized(this) {
			th=null;
		}

	}
	/**
	 * Records the time of the latest queue entry; synchronized on the class.
	 * @param l
	 */
	static void setLastEntryTime(long l) {
		synchronized(MailThread.class) {
			lastQueueEntry = l;
		}
	}
}
