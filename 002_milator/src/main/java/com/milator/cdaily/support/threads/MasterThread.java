package com.milator.cdaily.support.threads;

import com.milator.cdaily.support.WebApp;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the master timer thread
 * It triggers all of the other timed threads we use
 * It also assures that they are not overlapping. 
 * Each worker thread is started in its own thread
 * 
 *
 */
public class MasterThread implements Runnable {

	private static final int THREAD_INTERVAL = 1000 * 60 * 1; //1 minute

	private static final boolean DEBUG = false;
	private static final boolean DEBUG_THREADS = false;

	private Map<String, WorkerThread> mapThreads;

	private Thread th;

	public MasterThread() {
		mapThreads = new Hashtable<String, WorkerThread>();
		th = null;
	}

	public boolean hasThread(String sSubThreadName) {
		return mapThreads.containsKey(sSubThreadName);
	}

	public void addRunnable(String sSubThreadName, WorkerThread subThread) {
		mapThreads.put(sSubThreadName, subThread);
	}

	public void removeRunnable(String sSubThreadName) {
		if (mapThreads.containsKey(sSubThreadName))
			mapThreads.remove(sSubThreadName);
	}

	public void stop() {
		interrupt();

		if (mapThreads != null)
			mapThreads.clear();
	}

	public void interrupt() {
		synchronized (this) {
			if (th != null && th.isAlive()) {
				th.interrupt();
			}
			th = null;
		}
	}

	public void run() {

		Map<String, Boolean> mapLastState = null;
		String sThreadId;
		int nDelay;
		synchronized (this) {
			th = Thread.currentThread();
			sThreadId = th.getName();
			nDelay = 60 * 4; // extra 4 minutes before the first check
		}

		while (true) {
			try {
				synchronized (this) {
					this.wait(THREAD_INTERVAL + nDelay * 1000);
					nDelay = 0;
				}

			} catch (InterruptedException e) {
				// if we get interrupted just get out
				Set<Map.Entry<String, WorkerThread>> s = mapThreads.entrySet();

				Iterator<Map.Entry<String, WorkerThread>> iI = s.iterator();
				while (iI.hasNext()) {
					Map.Entry<String, WorkerThread> me = (Map.Entry<String, WorkerThread>) iI
							.next();
					WorkerThread t = (WorkerThread) me.getValue();
					if (t.isRunning())
						t.interrupt();
				}
				synchronized (this) {
					mapThreads.clear();
					th=null;
				}
				break;
			} //end try & catch

			try {
				// look for threads we should run, start them
				Set<Map.Entry<String, WorkerThread>> s = mapThreads.entrySet();

				boolean bRunning;
				Iterator<Map.Entry<String, WorkerThread>> iI = s.iterator();
				Map.Entry<String, WorkerThread> me;

				List<String> vExpire = new ArrayList<String>();

				while (iI.hasNext()) {
					me = (Map.Entry<String, WorkerThread>) iI.next();
					String sName = (String) me.getKey();
					WorkerThread t = (WorkerThread) me.getValue();

					if (mapLastState != null) {
						bRunning = t.isRunning();
						if (mapLastState.containsKey(sName)
								&& mapLastState.get(sName).booleanValue()) {
							if (bRunning == true) {
								WebApp
										.log("Thread: "
												+ sName
												+ " was running on last thread-check. And it is still running. It looks like this thread is wedged.");
							}
						}
						mapLastState.put(sName, Boolean.valueOf(bRunning));
					}

					if (!t.shouldRun()) {
						continue;
					}

					if (t instanceof OneTimeThread) {
						vExpire.add(sName);
					}
					new Thread((Runnable) t,
							sThreadId +
									"-" + sName
									+ "_" + System.currentTimeMillis()).start();
				}
				// now expire any one-shot threads that we started up
				Iterator<String> iI1 = vExpire.iterator();
				while (iI1.hasNext()) {
					String ss = (String) iI1.next();
					mapThreads.remove(ss);
				}
			} catch (ConcurrentModificationException e) {
				//this will happen if we are reloading the thread list in 
				//the middle of an iteration.
			} catch (Exception e) {
				// it is not an interrupted exception (it would have been
				// caught)
				// just turn around and go back to sleep
				WebApp.log(sThreadId, e);
			}
		}
	}
}
