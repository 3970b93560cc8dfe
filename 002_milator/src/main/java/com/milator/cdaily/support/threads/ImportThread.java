package com.milator.cdaily.support.threads;

import com.MilaTor.net.HttpResponseException;
import com.MilaTor.net.mail.MHMail;
import com.milator.cdaily.business.CalImportLinks;
import com.milator.cdaily.business.TicketingAccount;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.importing.CommaSeparatedValueImporter;
import com.milator.cdaily.support.importing.ICalImporter;
import com.milator.cdaily.support.importing.Importer;
import com.milator.cdaily.support.importing.RSSImporter;
import com.milator.cdaily.support.ticketing.AbstractTicketingService;
import com.milator.cdaily.support.ticketing.TicketingServiceFactory;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.mail.MessagingException;

/**
 * This is a background thread that looks for import data every hour.
 */
public class ImportThread implements java.lang.Runnable, WorkerThread
{
    /** The next timestamp to re-run */
    private long nextRun = 
        (System.currentTimeMillis() + (long)(Math.random() * CHECK_INTERVAL))
                         + CHECK_INTERVAL >> 2;
    
    /** boolean if we're running */
    private boolean running = false;
    /** Have we been interrupted */
    private boolean interrupted = false;
    
    /**
     * If we have an error this many consecutive times, don't ever try it again.
     * since it could be a malformed URL.
     */
    private static final int MAX_CONSECUTIVE_EXCEPTIONS = 3;
    
    /** Once an hour */
    public static final long CHECK_INTERVAL = 60 * 60 * 1000; // 1 hour
    
    /** debug? */
    private static final boolean DEBUG = false;
    
    /** etag */
    private static final String ETAG = "ETag";
    
    
    /**
     * This is a static helper method for notifying users when something fails.
     * @param u The User that has an issue.
     * @param links The CalImportLink that has an issue.
     * @param e The Exception that triggered this, null if it is not an exception.
     */
    private static void notifyLinkOwner(User u, CalImportLinks links, Exception e)
    {
        if (u.email_address == null)
        {
            // can't send an email!
            return;
        }
        Locale l = u.getLocale();
        ResourceBundle r = CalServlet.getResourceBundle(l);
        String template = CalHelper.getMailTemplate("DisableImportLink", l, 
                WebApp.getServletContext(), r);
        String subject = r.getString("DisableImportLink");
        MHMail mail = WebApp.getMailer();
        mail.addRecipient(u.getFormattedEmailAddress());
        mail.setSubject(subject);
        MessageFormat f = new MessageFormat(template);
        calendar cal = new calendar(links.calendar_id);
        String body = f.format(new Object[]{WebApp.getProperty("CustomerName"),
                cal.name, Integer.toString(links.callink_id),
                links.getSetting("URL",null),
                links.last_messages == null ? "" : links.last_messages,
                        e == null ? "" : e.toString()}, 
                        new StringBuffer(), null).toString();
        mail.setBody(body);
        try
        {
            mail.sendSMTP();
        }
        catch (javax.mail.MessagingException me)
        {
            WebApp.log("Sending Message", me);
        }
    }
    
    /**
     * Run this
     *
     */
    public void run()
    {
        try
        {
        // this is top level to absolutely make sure we catch it!
        running = true;
        processEntries();
        }
        catch (Exception e)
        {
        	Logger l = new Logger();
            l.logBoth("ImportThread.run()", e);
        }
        finally
        {
            nextRun = System.currentTimeMillis() + CHECK_INTERVAL;
            running = false;
            
        }
    }    
    
	/** Poll once for imports */
	private void processEntries()
	{
		Logger l = new Logger();
		Iterator i = CalImportLinks.getEnabledItems().iterator();
		while (i.hasNext() && !interrupted)
		{
            try
            {
                processSingleEntry((CalImportLinks) i.next(), l);
            }
            catch (Exception e)
            {
                l.logBoth("Processing an import entry!", e);
            }
		}
	}
	
	
	/**
	 * Process a single calimport link
	 * @param links The CalImportLink to process.
	 * @param log The Logger to use.
	 */
	private void processSingleEntry(CalImportLinks links, Logger log)
	{
        //If this link is not due, skip it
        long due = Long.MIN_VALUE;
        if (links.last_executed != null)
        {
        	due = links.last_executed.getTime() + links.refresh_interval * 60000L;
        }
        if (due > System.currentTimeMillis())
        {
        	return;
        }
        
        Properties settings = links.getSettings();
        
        // check if this link failed last time, and how long until we re-try it
        // if it fails too much, it will be disabled below.
        if (links.last_executed != null && !"0".equals(settings.getProperty("FailureCount", "0")))
        {
            // this link had previous failures, skip it if the
            // interval has been too short to retry.
            if (links.refresh_interval < 240 && // don't retry places with > than 4 hours polling
                    links.last_executed.getTime() > 
                    (System.currentTimeMillis() - 60000L * 4 * links.refresh_interval))
            {
                // skip it.
                log.logLocal("Skipping CalImportLink ID = " + links.callink_id + 
                        " for Calendar ID: " + links.calendar_id +
                        " because the last attempt failed and the refresh interval is short." +
                        " The item will be re-tried after 4 refresh interval periods have passed.");
                return;
            }
        }
        
        //Otherwise, process the entry
        String type = settings.getProperty("ImportType");
        String sUserID = settings.getProperty("UserID");
        Importer i = null;
        User u = new User(Integer.parseInt(sUserID));
        AbstractTicketingService ats = null;
        if ("CSV".equals(type))
        {
            i = new CommaSeparatedValueImporter();
        }
        else if ("iCal".equals(type))
        {
            i = new ICalImporter();
            if ("3".equals(settings.getProperty("import_source")))
            {
                // if the ticket system account has been removed, disable!
            	int ta = Integer.parseInt(settings.getProperty("ticketing_account")); 
                TicketingAccount tmp = new TicketingAccount(ta);
                if (ta != tmp.account_id)
                {
                    // the ticketing account has been removed!
                    links.enabled = 0;
                    links.last_messages = "Deleting import link (ID=" + links.callink_id +
                        ") because ticketing account (Ticketing Account ID = " +
                        ta + ") no longer exists.";
                    WebApp.log(links.last_messages);
                    log.logObjectMessage(32768,
                            links.calendar_id,
                            links.last_messages);
                    // if we have a user, notify.
                    if (u.user_id > 0)
                    {
                        notifyLinkOwner(u, links, null);
                    }
                    try
                    {
                        CalImportLinks.delete(links.callink_id);
                    }
                    catch (java.sql.SQLException sqle)
                    {
                        // ignored
                    }
                    return;
                }
                ats = TicketingServiceFactory.getService(tmp);
            }
            // we'll set the option for rich text here
            if (WebApp.getBooleanProperty("EnableRichText", false))
            {
                ((ICalImporter) i).setOptions(8);
            }
        }
        else if ("RSS".equals(type))
        {
            i = new RSSImporter();
        }
        else
        {
            log.logBoth("Unhandled Import Type=" + type, 
                    new IllegalStateException());
        }
        
        links.last_messages = null; // reset this.
        if (u.user_id <= 0)
        {
            links.last_messages = "User for User ID " +sUserID+ " not found. Disabling";
        }
        
        // verify the item_type_id is still valid, if not, disable
        String f = links.getSetting("item_type_id", null);
        if (new calitemtypes(Integer.parseInt(f)).item_type_id <= 0)
        {
        	links.last_messages = "Cal Item Type for ID "+f+" not found. Disabling";
        }
        
        if (links.last_messages != null)
        {
            // we're disabling the item!
            links.enabled = 0;
            links.last_executed = new Timestamp(System.currentTimeMillis());
            try
            {
                String m = "Disabling CalImportLink for Calendar ID " + links.calendar_id + 
                        " Reason: " + links.last_messages;
                log.logLocal(m)
                    .logObjectMessage(32768,
                		links.calendar_id,
                        m);
                links.update();
                notifyLinkOwner(u, links, null);
            }
            catch (java.sql.SQLException sqle)
            {
                log.logBoth("Error disabling Link", sqle);
            }
            return;
        }
        
        i.setUser(u);
        i.setCalendar(links.calendar_id);
        i.setImportSettings(settings);
        i.setETag(settings.getProperty(ETAG));
        if (links.last_executed != null)
        {
            i.setLastModified(links.last_executed.getTime());
        }
        
        links.last_executed = new Timestamp(System.currentTimeMillis());
        boolean reportMessages = true;
        boolean clearFirst = "1".equals(settings.getProperty("ClearCalendarFirst"));
        i.setWipeCalendar(clearFirst);
        
        try
        {
            //Adds the results of this scan to last_messages of the link
        	int amt;
            if (ats == null)
            {
                amt = i.importURL(settings.getProperty("URL"));
                if (amt > 0)
                {	
            		if (i.getETag() == null)  settings.remove(ETAG);
            		else settings.setProperty(ETAG, i.getETag());
                }
            }
            else
            {
                amt = i.importStream(ats.getEvents());
            }
            
            if (i.wasRedirected() && 
                    !settings.getProperty("URL").equals(i.getRequestURL()))
            {
                StringBuilder sb = new StringBuilder(256);
                sb.append("Calendar Import Link - ID: ")
                  .append(links.callink_id)
                  .append(" URL Changed by Permanent Redirect from: ")
                  .append(settings.getProperty("URL"))
                  .append(" to ")
                  .append(i.getRequestURL());
                log.logSystem(sb.toString());
                log.logObjectMessage(32768, links.calendar_id,
                    		sb.toString());
                settings.setProperty("URL", i.getRequestURL());
            }
            
            links.last_messages = new MessageFormat(
                    i.getResourceBundle().getString("ItemsAdded")).
                    format(new Object[]{Integer.valueOf(amt)}, 
                            new StringBuffer(), null).append("\n\n").append(
                    i.getMessages()).toString().trim();
            settings.remove("FailureCount");
            if (!i.streamHadUIDs() && !clearFirst)
            {
                // this calendar didn't have UIDs for one or more
            	// calendar entries.  Since none are now cleared first,
            	// this is a potential large issue.
            	
            	// For now, we'll throw an exception to suspend it.
            	settings.setProperty("FailureCount", 
            			Integer.toString(ImportThread.MAX_CONSECUTIVE_EXCEPTIONS));
            	reportMessages = false;
            	throw new IllegalStateException("Source data did not contain UID for all events.");
            }
        }
        catch(Exception e)
        {
            //Increments exceptionCount and sets last_messages equal to the error message.
            StringBuffer sb = new StringBuffer(512);
        	int exceptionCount = Integer.parseInt(settings.getProperty("FailureCount", "0"));
            exceptionCount++;
            settings.remove(ETAG); // clear the etag
            settings.setProperty("FailureCount", Integer.toString(exceptionCount));

            if (exceptionCount >= MAX_CONSECUTIVE_EXCEPTIONS)
            {
            	sb.append("Disabling import link for excessive exceptions.\n\n");
                links.enabled = 0;
                log.logObjectMessage(32768, links.calendar_id, sb.toString());
                log.logLocal("Disabling Import link "+ links.callink_id + " for calendar " + links.calendar_id);
                links.last_messages = sb.toString() + e.toString();
                notifyLinkOwner(u, links, e);
            }
            // do I need an option for what to log?
            if (e instanceof com.MilaTor.net.HttpResponseException ||
            	e instanceof SocketTimeoutException ||
            	!reportMessages)
            {
            	log.logBoth("Import Thread: Calendar=" + links.calendar_id +
            			" CalLink ID= " + links.callink_id + " Exception: " + e.toString());            	
            }
            else
            {
            	log.logBoth("Import Thread: Calendar="+links.calendar_id + 
            			" CalLink ID=" + links.callink_id, e);
            }
            sb.append(e.toString());
            links.last_messages = sb.toString();
        }
        
        // update last_executed in the db
        try
        {
            links.update();
        }
        catch (java.sql.SQLException sqle)
        {
            log.logSystem("Updating CalLink", sqle);
        }		
	}

    /**
     * @see com.milator.cdaily.support.threads.WorkerThread#interrupt()
     */
    public void interrupt()
    {
        interrupted = true;
    }

    /**
     * @see com.milator.cdaily.support.threads.WorkerThread#isRunning()
     */
    public boolean isRunning()
    {
        return running;
    }
    
    /**
     * @see com.milator.cdaily.support.threads.WorkerThread#shouldRun()
     */
    public boolean shouldRun()
    {
        return (!running && System.currentTimeMillis() >= nextRun);
    }
}
