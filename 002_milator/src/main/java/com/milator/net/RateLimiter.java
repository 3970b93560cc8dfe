package com.MilaTor.net;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-key throttle, for example of login attempts by address. Each limit is a
 * pair {count, millis}: no more than count accepted entries for a key within
 * millis. An entry over any limit is refused and not counted. At most maxKeys
 * keys are tracked; the key used least recently is dropped to make room.
 *
 * @param <K> key type
 */
public class RateLimiter<K>
	{
	private final long[][] limits;
	private final long longestPeriod;
	private final Map<K, Deque<Long>> entries;
	private int sleepMillis = 0;

	/**
	 * @param maxKeys number of keys tracked.
	 * @param maxHits entries allowed per key within the period.
	 * @param periodMillis the period.
	 */
	public RateLimiter(int maxKeys, int maxHits, int periodMillis)
		{ this(maxKeys, new long[][] { { maxHits, periodMillis } }); }

	/**
	 * @param maxKeys number of keys tracked.
	 * @param limits pairs of {count, millis}.
	 */
	public RateLimiter(final int maxKeys, long[][] limits)
		{
		this.limits = limits;
		long longest = 0;
		for (long[] limit : limits)
			{ longest = Math.max(longest, limit[1]); }
		longestPeriod = longest;
		entries = new LinkedHashMap<K, Deque<Long>>(16, 0.75f, true)
			{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Deque<Long>> eldest)
				{ return size() > maxKeys; }
			};
		}

	/**
	 * Sets the time a refused caller is held before addLimitEntry returns, to
	 * slow down guessing.
	 * @param millis milliseconds, 0 for none.
	 */
	public void setSleepMillis(int millis)
		{ sleepMillis = millis; }

	/**
	 * Records an entry for a key.
	 * @param key the key.
	 * @return true if the entry is within the limits, false if it is refused.
	 */
	public boolean addLimitEntry(K key)
		{
		boolean accepted = true;
		long now = System.currentTimeMillis();
		synchronized (entries)
			{
			Deque<Long> times = entries.get(key);
			if (times == null)
				{
				times = new ArrayDeque<Long>();
				entries.put(key, times);
				}
			while (!times.isEmpty() && times.peekFirst().longValue() <= now - longestPeriod)
				{ times.removeFirst(); }
			for (long[] limit : limits)
				{
				int inPeriod = 0;
				for (Long t : times)
					{
					if (t.longValue() > now - limit[1])
						{ inPeriod++; }
					}
				if (inPeriod >= limit[0])
					{ accepted = false; }
				}
			if (accepted)
				{ times.addLast(Long.valueOf(now)); }
			}
		if (!accepted && sleepMillis > 0)
			{
			try
				{ Thread.sleep(sleepMillis); }
			catch (InterruptedException e)
				{ Thread.currentThread().interrupt(); }
			}
		return accepted;
		}

	/**
	 * Forgets the entries of a key.
	 * @param key the key.
	 */
	public void removeLimitEntry(K key)
		{
		synchronized (entries)
			{ entries.remove(key); }
		}
	}
