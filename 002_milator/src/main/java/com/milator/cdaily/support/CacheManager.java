/*
 * Tracks whether cached plugin content is stale and, when it is, sends a request to each
 * configured invalidation URL on one background daemon thread. markPluginCacheDirty sets the dirty
 * flag, and invalidateCache flips it back to cleared before starting the worker. The worker
 * reports each URL that does not answer 200 to setCacheInvalidateURL, which removes it from stored
 * configuration type 9 and updates the URLs-exist flag. Access to the thread field and to the
 * configuration is serialized on the CacheManager class lock.
 */
package com.milator.cdaily.support;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.configuration;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheManager
    {
    public static final String CACHE_URL_PROPERTY = "CacheInvalidateURL";
    
    private static final boolean CACHE_CLEARED = false;
    private static final boolean CACHE_DIRTY = true;
    private static AtomicBoolean abCached = new AtomicBoolean(CACHE_DIRTY);
    /**
     * Starts true so that the first invalidation reads the configuration; it becomes false once no
     * URLs remain.
     */
    private static AtomicBoolean abInvalidateURLExists = new AtomicBoolean(CACHE_DIRTY);
    /**
     * At most one worker runs at a time; the field is non-null only while a worker is alive, and
     * it is read and written under the class lock.
     */
    private static Thread thread;
    
    private static final class CacheInvalidator
            implements Runnable
        {
        private final String[] urls;
        
        /**
         * Stores its own copy of the array, or null when the array is empty; invalidateCache only
         * builds a worker with a non-empty list.
         */
        public CacheInvalidator(String[] urls)
            {
            if (urls == null || urls.length == 0)
                this.urls = null;
            else
                {
                this.urls = new String[urls.length];
                System.arraycopy(urls, 0, this.urls, 0, urls.length);
                }
            }
        
        @Override
        public void run()
            {
            for (String url : urls)
                {
                FormHttpURLConnection conn = null;
                // Begins as a non-200 value, so an IOException before a response also counts as a
                // failure and drops the URL.
                int result = 500;
                try
                    {
                    conn = new FormHttpURLConnection(url);
                    conn.addHeader("User-Agent", "Mozilla/5.0 (compatible; connectDaily 5.0.1; http://www.vendor.example/)");
                    conn.setIgnoreSSLErrors(false);
                    conn.setFollowRedirects(false);
                    result = conn.sendRequest();
                    }
                catch (IOException ex)
                    {
                    WebApp.log("Invalidating Cache URL: " + url);
                    }
                finally
                    {
                    if (result == 200)
                        abCached.set(CACHE_CLEARED);
                    else
                        {
                        WebApp.log("Invalidating Cache at URL: " + url + " Returned Result Code: " + result + ". Disabling Cache invalidation.");
                        if (conn != null)
                            WebApp.log(conn.toString());
                        // Removing the URL here means it is not requested on later invalidations.
                        setCacheInvalidateURL(url,false);
                        }
                    if (conn != null)
                        conn.disconnect();
                    }
                }
            
            // Clearing the field lets the next invalidateCache call start a new worker.
            synchronized (CacheManager.class)
                {
                CacheManager.thread = null;
                }
            }
        } // end of cache invalidator.

    private CacheManager()
        {
        }
    
    public static void invalidateCache()
        {
        // The compare-and-set lets only one caller per dirty period go on, and it marks the cache
        // cleared before any request is sent.
        if (abCached.compareAndSet(CACHE_DIRTY, CACHE_CLEARED))
            {
            if (abInvalidateURLExists.get())
                {
                String[] urls = StringUtil.crackOnWS(new configuration(9).config, new boolean[]{true});
                if (urls.length > 0)
                    {
                    synchronized (CacheManager.class)
                        {
                        // If a worker is already running, this request is skipped instead of
                        // queued.
                        if (thread == null)
                            {
                            thread = new Thread(new CacheInvalidator(urls));
                            thread.setDaemon(true);
                            thread.start();
                            }
                        }
                    }
                else
                    abInvalidateURLExists.set(false);
                }
            }
        }
    
    public static void markPluginCacheDirty()
        {
        abCached.set(CACHE_DIRTY);  
        }

    public static void setCacheInvalidateURL(String url, boolean... add)
        {
        // With no flag given, the call adds. For example, setCacheInvalidateURL(u, false) removes
        // u.
        boolean doAdd = add.length == 0 || add[0];
        Set<String> sUrls = new HashSet<>();
        
        synchronized (CacheManager.class)
            {
            // configuration type 9 holds the cache invalidation URLs
            configuration cfg = new configuration(9);
            for (String s : StringUtil.crackOnWS(cfg.config, new boolean[]{true}))
                {
                // Matching ignores case, so with "A b" stored, removing "a" leaves only "b".
                // Adding a URL that is already present returns without writing.
                if (s.equalsIgnoreCase(url))
                    {
                    if (doAdd)
                        return; // nothing to do.
                    }
                else
                    sUrls.add(s);
                }
            
            if (doAdd)
                sUrls.add(url);
            
            try
                {
                if (sUrls.isEmpty())
                    configuration.delete(9);
                else
                    {
                    StringBuilder sb = new StringBuilder(256);
                    // HashSet order is unspecified, so the stored order of the URLs can change on
                    // each write.
                    sUrls.forEach((s) -> {sb.append(s).append('\n');});
                    cfg.config_type = 9;
                    cfg.config = sb.toString().trim();
                    cfg.last_updt = new Timestamp(System.currentTimeMillis());
                    cfg.update();
                    }
                }
            catch (SQLException e)
                {
                WebApp.log("Updating Plugin Cache URLs", e);
                }
            // Runs even when the SQL update fails, so the flag follows the in-memory set.
            abInvalidateURLExists.set(!sUrls.isEmpty());
            }
        }
    }
