/*
 * Posts pending media-account items on a timed schedule for a poller. A caller checks shouldRun,
 * then calls run, which fetches the posts that are due, looks up each post's account and tests
 * that account's authentication once per pass, posting only when the test passed. run always sets
 * the next due time one interval ahead, and interrupt ends the loop before the next post.
 */
package com.milator.cdaily.support.threads;

import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.MediaAccountPost;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class MediaPostThread implements Runnable, WorkerThread {

	private boolean bInterrupted = false;
	private boolean bRunning = false;
	private long lNextRun;
	public static final long CHECK_INTERVAL = 300000L; //check every 5 minutes
	private static final boolean DEBUG = false;

	public MediaPostThread() {
		// The first run falls at a random point within one interval, plus two more intervals when
		// not hosted; with a random 0.5 that is 150000 ms hosted, 750000 ms otherwise.
		lNextRun = System.currentTimeMillis() + (long)(Math.random() * CHECK_INTERVAL) + (WebApp.isHosted() ? 0L : (CHECK_INTERVAL * 2));
	}

	private void processEntries() {

		// Get list of eligible posts from DB.
		List entries = MediaAccountPost.getItemsToPost();
		Iterator i = entries.iterator();
		
		// Enabled media accounts
		Map mediaAccounts = CollectionsUtil.collectionToMap(MediaAccount.getItems());
		// Holds one Boolean per account id, so each account is tested at most once per pass
		// however many posts it has.
		Map authenticatedResults = new HashMap(); //authentication test results per media account
		
		Logger log = new Logger();
		ResourceBundle rb = CalServlet.getResourceBundle(Locale.getDefault());
		
		while (i.hasNext() && !bInterrupted) {
			MediaAccountPost nextItem = (MediaAccountPost) i.next();
			try {
				Integer keyAccountId = nextItem.mediaaccount_id;
				MediaAccount nextAccount = (MediaAccount) mediaAccounts.get(keyAccountId);

				/*
				 * Local cacheAuthenticationTest
				 * If account already tested with $keyAccountId, reuse the result 
				 */
				if(!authenticatedResults.containsKey(keyAccountId)) {
					try {
						authenticatedResults.put(keyAccountId, Boolean.valueOf(nextAccount.testAuthentication()));
				 		
				 	} catch (Exception e) {
						log.logBoth(new StringBuffer().append("Exception Testing Media Account: ").append(nextAccount.toString())
									.append(" skipping the rest of that account's entries. ")
										.append(e.toString()).toString());
				 		
				 		// Stores the account as unauthenticated, and the cached FALSE makes that
				 		// account's remaining posts skip without a retest.
				 		nextAccount.authenticated = false;
				 		nextAccount.update();
				 		authenticatedResults.put(keyAccountId, Boolean.FALSE);
				 	} 
				}
				
				if (((Boolean) authenticatedResults.get(keyAccountId)).booleanValue()) {
					nextAccount.makePost(nextItem, log, rb);
				}
			} catch (Exception x) {
				log.logBoth(new StringBuffer().append("Processing media account post: ").append(nextItem.mediapost_id).toString(), x);
			}
		}
	}

	public void run() {

		try {
			bRunning = true;
			processEntries();

		} catch (Exception e) {
			Logger log = new Logger();
			log.logBoth("MediaPostThread.run()", e);
		} finally {
			// Sits in finally so a failed pass still clears the running flag and schedules the
			// next pass.
			lNextRun = System.currentTimeMillis() + CHECK_INTERVAL;
			bRunning = false;
		}
	}

	public void interrupt() {
		bInterrupted = true;
	}

	public boolean isRunning() {
		return bRunning;
	}

	//only starts if it is not already running and is due
	public boolean shouldRun() {
		return (!bRunning && System.currentTimeMillis() >= lNextRun);
	}
}
