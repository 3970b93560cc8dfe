package com.milator.concurrent;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of locks, one per key: a thread that holds the mutex for a key keeps
 * other threads from getting the mutex for the same key until it releases
 * it. The lock is not reentrant.
 * <PRE>
 *   if (mutex.getMutex(key, 5000L)) {
 *      try { ... } finally { mutex.releaseMutex(key); }
 *   }
 * </PRE>
 * @param <K> the key type
 */
public class Mutex<K> {
	private final Set<K> held = new HashSet<K>();

	public Mutex() { }

	/**
	 * Gets the mutex for a key, waiting up to the timeout for another holder
	 * to release it.
	 * @param key the key to lock
	 * @param timeoutMillis the longest time to wait, in milliseconds
	 * @return true if the mutex was acquired, false if the wait timed out
	 * @throws InterruptedException if the thread is interrupted while waiting
	 */
	public synchronized boolean getMutex(K key, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (held.contains(key)) {
			long wait = deadline - System.currentTimeMillis();
			if (wait <= 0) { return false; }
			wait(wait);
		}
		held.add(key);
		return true;
	}//end-getMutex(K, long)

	/**
	 * Releases the mutex for a key so a waiting thread can get it.
	 * @param key the key to unlock
	 */
	public synchronized void releaseMutex(K key) {
		held.remove(key);
		notifyAll();
	}//end-releaseMutex(K)
}//end-Mutex
