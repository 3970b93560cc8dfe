/*
 * Wraps a Runnable so it counts as running from its first run call on; the flag is never cleared,
 * so shouldRun stays false after one start, even once r returns.
 */
package com.milator.cdaily.support.threads;

public class OneTimeRunnableWrapper
    implements WorkerThread, OneTimeThread, Runnable
{

  Runnable r;

  public OneTimeRunnableWrapper (Runnable r)
  {
    this.r = r;
  }

  private boolean running;

  private boolean interrupted;   //has no function, just making it not give warnings below

  public boolean isRunning  ()
  {
    return (running);
  }

  public boolean shouldRun ()
  {
    return (!isRunning());
  }

  public void interrupt ()
  {
    interrupted = true;
  }

  public void run ()
  {
    running = true;
    r.run();
  }
}
