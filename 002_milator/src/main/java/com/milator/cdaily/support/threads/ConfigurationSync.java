package com.milator.cdaily.support.threads;

import com.milator.cdaily.business.configuration;
import com.milator.cdaily.support.WebApp;

import java.util.Properties;
import java.util.Vector;

/**
 * This class is a worker thread that is used to sync up the configuration
 * between blades in a clustered setup.
 */
public class ConfigurationSync implements Runnable, WorkerThread
{
    /** last time we checked */
    private long lastCheck;
    /** last version we saw */
    private long lastSync;
    /** is the thread running */
    private boolean running = false;
    /** has the thread been interrupted */
    private boolean interrupted = false;
    /** default poll interval */
    public static final int CHECK_INTERVAL = 59000; // one minute poll
    
    /**
     * Constructor and initializes values for lastCheck and lastSync.
     */
    public ConfigurationSync()
    {
        super();
        lastCheck = lastSync = System.currentTimeMillis();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        running = true;
        try
        {
        Vector items = configuration.getItems();
        // the item with the newest last_updt value will be the value of lastSync.
        // if it's null, it will update when the next item is newer than it.
        long newest = Long.MIN_VALUE; 
        for (int i = 0; !interrupted && i < items.size(); i++)
        {
            configuration config = (configuration) items.elementAt(i);
            if (config.last_updt != null &&
                    config.last_updt.getTime() > lastSync)
            {
                // this one is new!
                if (config.last_updt.getTime() > newest)
                {
                    newest = config.last_updt.getTime();
                }
                WebApp.log("Clustered system re-reading configuration type ["+
                        config.config_type+"] from the database.");
                switch (config.config_type)
                {
                    case 1 :
                        Properties props = WebApp.getProperties();
                        Properties props2 = new Properties();
                        // do a duplicate so if an exception is thrown we don't push out server.properties again. 
                        props2.putAll(props);
                        configuration.reconcileProperties(props2,config.getConfig(new Properties()));
                        WebApp.setProperties(props2);
                        break;
                    case 2 : 
                        WebApp.clearStyleProperties();
                        break;
                    default :
                }
            }
        }
        if (newest > lastSync)
        {
            lastSync = newest;
        }
        
        }
        finally
        {
            lastCheck = System.currentTimeMillis();
            running = false;
        }
    }

    /* (non-Javadoc)
     * @see com.milator.cdaily.support.threads.WorkerThread#interrupt()
     */
    public void interrupt()
    {
        interrupted = true;
    }

    /* (non-Javadoc)
     * @see com.milator.cdaily.support.threads.WorkerThread#isRunning()
     */
    public boolean isRunning()
    {
        return running;
    }

    /* (non-Javadoc)
     * @see com.milator.cdaily.support.threads.WorkerThread#shouldRun()
     */
    public boolean shouldRun()
    {
        return (!running && lastCheck + CHECK_INTERVAL < System.currentTimeMillis());
    }

}
