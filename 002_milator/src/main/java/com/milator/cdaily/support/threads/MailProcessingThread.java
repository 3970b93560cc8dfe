/*
 * Sends the e-mail and SMS notifications for a batch of per-user notification queue rows, run as a
 * Runnable. The caller sets the rows with setEntries before run; run walks them in order and
 * reloads the notificationqueue and clears the cached substitution array only when queueentry_id
 * changes, so rows of one entry share these values. For each row it manages to mark in process,
 * processItem loads the recipient's locale bundle, sends the mail built from cached per-locale
 * templates filled from the substitution array, sends an SMS when the reminder's alarm asks for
 * one, and then saves the row. iCal files are cached per calendar item as temp files and deleted
 * after the loop unless the thread was interrupted; the SMS sender is created lazily and
 * disconnected once at the end.
 */
package com.milator.cdaily.support.threads;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.dates.TZConverter;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.business.notuserqueue;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.SMSUtil;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.mail.MessagingException;

import org.json.JSONObject;
import org.marre.SmsSender;
import org.marre.sms.SmsException;
import org.marre.sms.transport.clickatell.ClickatellException;

public class MailProcessingThread implements Runnable
   {
   /**
    * Resource bundle keys for subjects, indexed by nq.entry_type (0 modified, 1 deleted, 2
    * approval, 3 reminder, 5 invitation); index 4 is null because run skips entry type 4 before
    * any template lookup.
    */
   private static final String[] MessageSubjects = new String[] { "NotifyChgSubj", "CalItemDeleted",
         "NotifyApprSubj", "NotifyRemSubj", null, "NotifyInviteSubj" };
   /**
    * Body template names, indexed by entry_type exactly like MessageSubjects; getTemplate uses
    * them both as cache keys and as CalHelper template names.
    */
   private static final String[] MessageBodies = new String[] { "NotifyChange", "NotifyDelete",
         "NotifyApprove", "NotifyReminder", null, "NotifyInviteAttached" };

   // Positions of the substitution values in aSubArray.
   private static final int POS_EVENT_NAME = 0, POS_CALENDARNAME = 1, POS_CREATOR = 2,
         POS_CONTACT = 3, POS_CONTACTINFO = 4, POS_ADDL_INFO_URL = 5, POS_ITEMTYPE = 6,
         POS_START = 7, POS_END = 8, POS_OP_NOTES = 9, POS_OP_NAME = 10, POS_URL_ICAL = 11,
         POS_URL_VIEWITEM = 12, POS_URL_EDITFILTER = 13, POS_URL_LISTREM = 14,
         POS_CUSTOMER_NAME = 15, POS_URL_ADDREMINDER = 16, POS_LONG_DESCRIPTION = 17,
         POS_REMINDER_MSG = 18, POS_RECURRENCE = 19, POS_MAX = POS_RECURRENCE,
         MAX_ATTACHMENT_SIZE = 1048576;

   /**
    * Rows are handled in vector order; consecutive rows with the same queueentry_id reuse one
    * notificationqueue load and one substitution array.
    */
   private Vector<notuserqueue> vItems;
   /**
    * Refreshed from Thread.interrupted() after each row; once true it ends the loop and skips the
    * temp file cleanup at the end of run.
    */
   private boolean interrupted = false;
   private ResourceBundle rb = null;
   /**
    * Locale to body-template-key to template text; filled lazily by getTemplate and kept for the
    * life of the object.
    */
   private final Map<Locale, Map<String, String>> hmBodies = new HashMap<>(16);
   /**
    * One .ics temp file per calendar item, shared by every recipient of it; a null value is cached
    * when writing the file failed, so that item is not retried.
    */
   private final Map<calitem, File> miCalAttachments = new HashMap<>(16);
   /**
    * Extra mail headers, loaded once on the first addHeaders call and reused for every later
    * message.
    */
   private Properties pHeaders = null;
   // Substitution values, rebuilt whenever a new queue entry is processed.
   private Object[] aSubArray = null;
   /**
    * Alarm settings of the current row, set by run; null for rows that are not reminders or have
    * no metadata, and null means e-mail only, with no SMS.
    */
   private notuseritem.NotifyInstance alarm;
   /**
    * Created on the first SMS when the SMS feature is enabled, then reused for every later row and
    * disconnected at the end of run.
    */
   private SmsSender smsSender = null;
   private static final boolean DEBUG = false;
   private static final boolean MONITOR_SMS = false;

   public MailProcessingThread()
      {
      super();
      }

   /**
    * Must be called before run, which calls size() on this vector without a null check.
    */
   public void setEntries(Vector<notuserqueue> v)
      {
      vItems = v;
      }

   public void setResourceBundle(ResourceBundle b)
      {
      rb = b;
      }

   /**
    * Returns the shared aSubArray itself rather than a copy. Values that do not depend on the date
    * are filled only when the array is null, that is, once per queue entry. Start, end and the
    * reminder message are rewritten on every call, because they depend on dt, the recipient's time
    * zone and the alarm.
    */
   public Object[] getSubArray(notificationqueue nq, Locale lc, SaneDate dt, notuserqueue uq)
      {
      // Check for a child object and use it if it exists. This
      // will ensure that if an approver changed a single instance,
      // and the instance changed, but the template did not change,
      // we'll see the list of changes from the instance.
      calitem ci = nq.getCalItem();
      calitem citmp = ci.getChildOccurringOn(dt);

      if (citmp != null)
         ci = citmp;

      // It's possible that the event was entered on a computer with a different time zone
      // and that we will need to change the time/timezone. Let's calculate the
      // time zone string first.

      boolean bUseTZ = WebApp.getBooleanProperty("EnableTZSupport");
      TZConverter tz = null;
      String targetTZ = null;
      if (bUseTZ)
         {
         // The item's own zone is used when it has one; otherwise the server's default zone.
         targetTZ = ci.tz_string == null ? WebApp.getTimeZone().getID() : ci.tz_string;
         // OK, we have the target time zone.
         notificationuser notUser = uq.getNUser();
         // The converter is built from the recipient's time zone and locale, and each convertTime
         // call below passes targetTZ.
         tz = new TZConverter(TimeZone.getTimeZone(notUser.getTimeZoneID()), notUser.getLocale());
         // TimeFormat defaults to "12", so 24-hour output needs the property set to exactly "24".
         tz.setMilitary("24".equals(WebApp.getProperty("TimeFormat", "12")));
         }

      // run sets aSubArray to null when a new queue entry starts, so this block runs once per
      // entry and not once per recipient.
      if (aSubArray == null)
         {
         aSubArray = new Object[POS_MAX + 1];
         // by using "aSubArray" here, we get a LOT of substring reuse.
         User op = nq.getOperator();

         aSubArray[POS_OP_NOTES] = nq.op_notes == null ? rb.getString("NoneStated") : nq.op_notes;

         aSubArray[POS_OP_NAME] = op.toString();
         aSubArray[POS_CUSTOMER_NAME] = WebApp.getProperty("CustomerName");

         // A calendar_id of 0 means the item has no calendar, and the calendar name becomes empty.
         calendar cal = ci.calendar_id == 0 ? null : new calendar(ci.calendar_id);

         aSubArray[POS_CALENDARNAME] = cal == null ? "" : cal.name;

         // entry type 1: deleted item
         if (nq.entry_type == 1)
            {
            aSubArray[POS_EVENT_NAME] = nq.description;
            aSubArray[POS_URL_ICAL] = "";
            aSubArray[POS_URL_VIEWITEM] = "";
            aSubArray[POS_URL_EDITFILTER] = "";
            aSubArray[POS_URL_LISTREM] = "";
            aSubArray[POS_URL_ADDREMINDER] = "";
            }
         else
            {
            User pu = WebApp.getPublicUser(null);
            // integral=1 is added to the view link unless a public user exists and passes the
            // checkSecurity check on this item's calendar.
            boolean bSetInteg = !(pu != null && pu.checkSecurity(32768, ci.calendar_id, "tok_View"));

            aSubArray[POS_EVENT_NAME] = ci.description;
            String baseURL = WebApp.getURLBase();
            // The occurrence is passed as its Julian day number in dtwhen.
            aSubArray[POS_URL_ICAL] = baseURL + "iCal/" + ci.cal_item_id + ".ics?dtwhen="
                  + dt.getJulianDate();
            // For example, item 42 of entry type 0 whose calendar the public user can view gives
            // baseURL + "ViewItem.html?cal_item_id=42&detail=1"; a reminder gives "&dtwhen=" plus
            // the Julian day instead of "&detail=1".
            aSubArray[POS_URL_VIEWITEM] = baseURL + "ViewItem.html?cal_item_id=" + ci.cal_item_id
                  + (nq.entry_type == 3 ? "&dtwhen="
                        + Integer.toString(dt.getJulianDate())
                        : "&detail=1") + (bSetInteg ? "&integral=1" : "");
            aSubArray[POS_URL_EDITFILTER] = baseURL + "ListReminders.html";
            aSubArray[POS_URL_LISTREM] = baseURL + "EditReminder.html";
            // Built on the POS_URL_LISTREM value, e.g. baseURL + "EditReminder.html?add_item=42".
            aSubArray[POS_URL_ADDREMINDER] = aSubArray[POS_URL_LISTREM] + "?add_item="
                  + Integer.toString(ci.cal_item_id);
            }

         aSubArray[POS_CREATOR] = ci.owner_name == null ? "" : ci.owner_name;
         aSubArray[POS_CONTACT] = ci.contact_name == null ? "" : ci.contact_name;
         aSubArray[POS_ITEMTYPE] = ci.item_type_id == 0 ? "" : new calitemtypes(
               ci.item_type_id).description;
         aSubArray[POS_CONTACTINFO] = ci.contact_info == null ? "" : ci.contact_info;
         aSubArray[POS_ADDL_INFO_URL] = ci.add_info_url == null ? "" : ci.add_info_url;
         aSubArray[POS_LONG_DESCRIPTION] = ci.long_description == null ? "" : ci.long_description;
         // The default for non-recurring items; the switch below replaces it with the recurrence
         // description for recurring ones.
         aSubArray[POS_RECURRENCE] = rb.getString("NA");
         // Start and end begin empty and are filled by the switch below on each call.
         aSubArray[POS_START] = "";
         aSubArray[POS_END] = "";
         }

      // Entry type 4 has no case here; run skips such entries before this method is reached.
      switch (nq.entry_type)
         {
         case 1: // deleted
            {
            // Deleted items show no start; POS_END keeps the empty value set when the array was
            // built.
            aSubArray[POS_START] = "";
            break;
            }
         case 0: // modified
         case 2: // approval
         case 5: // invitation
            {
            // recurrence type 3: non-recurring item
            if (ci.rec_type == 3)
               {
               if (ci.starting_date != null)
                  {
                  if (bUseTZ && ci.starting_time != null)
                     {
                     // getDate and getTimeString read the result of the latest convertTime call,
                     // so the start must be read out before the end is converted.
                     tz.convertTime(ci.starting_date, ci.starting_time, targetTZ);
                     SaneDate converted = tz.getDate();
                     aSubArray[POS_START] = converted.toString() + " " + tz.getTimeString();
                     }
                  else
                     {
                     // setLocale changes the item's own date object, so its toString prints in the
                     // recipient's locale.
                     ci.starting_date.setLocale(lc);
                     aSubArray[POS_START] = ci.starting_date.toString()
                           + (ci.starting_time == null ? "" : " " + ci.starting_time);
                     }
                  }
               if (ci.ending_date != null)
                  {
                  if (bUseTZ && ci.ending_time != null)
                     {
                     tz.convertTime(ci.ending_date, ci.ending_time, targetTZ);
                     SaneDate converted = tz.getDate();
                     aSubArray[POS_END] = converted.toString() + " " + tz.getTimeString();
                     }
                  else
                     {
                     ci.ending_date.setLocale(lc);
                     aSubArray[POS_END] = ci.ending_date.toString()
                           + (ci.ending_time == null ? "" : " " + ci.ending_time);
                     }
                  }
               }
            else
               {
               // Recurring items show the recurrence text in place of concrete start and end
               // dates.
               aSubArray[POS_RECURRENCE] = ci.getRecurrenceDescription(lc, rb);
               aSubArray[POS_START] = "";
               aSubArray[POS_END] = "";
               }
            break;
            }
         case 3: // reminder
            {
            // Reminders show the occurrence date dt with the item's start time, not the first
            // starting_date of a series.
            dt.setLocale(lc);

            if (bUseTZ && ci.starting_time != null)
               {
               tz.convertTime(dt, ci.starting_time, targetTZ);
               SaneDate converted = tz.getDate();
               aSubArray[POS_START] = converted.toString() + " " + tz.getTimeString();
               }
            else
               aSubArray[POS_START] = dt.toString()
                     + (ci.starting_time == null ? "" : " " + ci.starting_time);

            // A non-recurring item takes its end from ending_date, as in the modified case above.
            if (ci.rec_type == 3)
               {
               if (ci.ending_date != null)
                  {
                  if (bUseTZ && ci.ending_time != null)
                     {
                     tz.convertTime(ci.ending_date, ci.ending_time, targetTZ);
                     SaneDate converted = tz.getDate();
                     aSubArray[POS_END] = converted.toString() + " " + tz.getTimeString();
                     }
                  else
                     {
                     ci.ending_date.setLocale(lc);
                     aSubArray[POS_END] = ci.ending_date.toString()
                           + (ci.ending_time == null ? "" : " " + ci.ending_time);
                     }
                  }
               }
            else
               {
               // A recurring item ends on the occurrence date at ending_time; when ending_time is
               // null, POS_END is not written in this branch.
               if (ci.ending_time != null)
                  {
                  // convert from a time zone to the local time.
                  if (bUseTZ)
                     {
                     tz.convertTime(dt, ci.ending_time, targetTZ);
                     SaneDate converted = tz.getDate();
                     aSubArray[POS_END] = converted.toString() + " " + tz.getTimeString();
                     }
                  else
                     aSubArray[POS_END] = dt.toString() + " " + ci.ending_time;
                  }
               }
            // Only reminder rows set this; sendSMSMessage appends it to the text message when it
            // is not empty.
            aSubArray[POS_REMINDER_MSG] = (alarm == null ? null : alarm.message);

            break;
            }
         }

      return aSubArray;
      }

   private String getTemplateSubject(notificationqueue nq, Locale lc, SaneDate dt, notuserqueue uq)
      {
      String source = rb.getString(MessageSubjects[nq.entry_type]);
      // The capacity is four times the template length, to leave room for the substituted values.
      MHBuffer buff = new MHBuffer(source.length() << 2);

      buff.append(source);
      buff.formatReplace(getSubArray(nq, lc, dt, uq));
      return buff.toString();
      }

   /**
    * Looks up the body template in two levels, first by locale and then by template key, loading
    * it through CalHelper on a miss. The loaded text has its quoted braces unquoted before it is
    * cached, so "'{'0'}'" becomes "{0}".
    */
   private String getTemplate(notificationqueue nq, Locale lc)
      {
      Map<String, String> hmThisBodies = hmBodies.get(lc);

      if (hmThisBodies == null)
         {
         hmThisBodies = new HashMap<>(16);
         hmBodies.put(lc, hmThisBodies);
         }

      String result = hmThisBodies.get(MessageBodies[nq.entry_type]);

      if (result == null)
         {
         result = CalHelper.getMailTemplate(MessageBodies[nq.entry_type], lc, WebApp.getServletContext(), rb).replace(
               "'{'", "{").replace("'}'", "}");
         hmThisBodies.put(MessageBodies[nq.entry_type], result);
         }

      return result;
      }

   private String getTemplateBody(notificationqueue nq, Locale lc, SaneDate dt, notuserqueue uq)
      {
      String sBody = getTemplate(nq, lc);
      // The initial capacity is twice the template length; the buffer grows if the substitutions
      // need more.
      MHBuffer mbBody = new MHBuffer(sBody.length() << 1);

      mbBody.append(sBody);
      mbBody.formatReplace(getSubArray(nq, lc, dt, uq));
      return mbBody.toString();
      }

   private static final String SEARCH_PHRASE = "<!-- [MessageFootAdditionalInformation] -->";

   /**
    * Builds an HTML block and puts it in place of every SEARCH_PHRASE marker in body. With no
    * queue row only the event ID line is added. Otherwise the block also names the source
    * (reminder, notification filter or none) and its owner; ref_type 2 takes the owner from ref_id
    * as a notificationuser, and ref_type 1 takes it from the filter.
    */
   public static String setAdditionalInfo(String body, notificationqueue nq,
         notuserqueue currentNUQ, notificationuser pnu, ResourceBundle r)
      {
      StringBuilder sb = new StringBuilder(128);
      sb.append(r.getString("EventID")).append(": ").append(nq.cal_item_id).append("<br>\n");
      if (currentNUQ == null)
         return body.replace(SEARCH_PHRASE, sb.toString());

      sb.append(r.getString("Type")).append(": ");
      notificationuser nuOwner = pnu;
      // ref type 2: reminder, ref type 1: notification filter
      if (currentNUQ.ref_type == 2)
         {
         sb.append(r.getString("Reminder"));
         nuOwner = new notificationuser(currentNUQ.ref_id.intValue());
         }
      else if (currentNUQ.ref_type == 1)
         {
         notificationfilter nf = new notificationfilter(currentNUQ.ref_id.intValue());
         sb.append(r.getString("NotificationFilter")).append("<br>\n").append(r.getString("Name"))
               .append(": ").append(nf.filtername).append("<br>\n").append("NotificationRequest ID: ")
               .append(nf.filter_id);
         nuOwner = nf.getNUser();
         }
      else
         {
         sb.append(r.getString("NoneParen"));
         }
      sb.append("<br>\n").append(r.getString("Owner")).append(": ");

      if (nuOwner == null)
         sb.append(r.getString("NoneParen"));
      else
         {
         // If the Owner and the Notification User aren't the same, then
         // hide the link to Manage Preferences.
         if (pnu != null && pnu.n_user_id != nuOwner.n_user_id)
            {
            // Adds a CSS rule hiding #idManage inside the existing style block; a body with no
            // "</style>" is left unchanged by this step.
            body = body.replace("</style>", "\n#idManage { display: none; }\n</style>");
            }

         // An owner with no linked user is shown by e-mail address; otherwise as user_name, or as
         // "user_name - full_name" when a full name is set.
         if (nuOwner.user_id == null)
            sb.append(nuOwner.email_address);
         else
            {
            User owner = nuOwner.getUser();
            sb.append(owner.user_name);
            if (owner.full_name != null)
               sb.append(" - ").append(owner.full_name);
            }
         }
      sb.append("<br>\n");
      return body.replace(SEARCH_PHRASE, sb.toString());
      }

   /**
    * Copies the configured headers onto the message, with the Importance value chosen by entry
    * type.
    */
   private void addHeaders(notificationqueue nq, MHMail m)
      {
      if (pHeaders == null)
         {
         pHeaders = new Properties();

         InputStream is = null;
         try
            {
            // The header file is read as a servlet context resource; when it does not exist,
            // pHeaders stays empty and no headers are added.
            String filename = WebApp.getProperty("mail.headerFile", "/WEB-INF/mail-headers");
            is = WebApp.getServletContext().getResourceAsStream(filename);

            if (is != null)
               {
               pHeaders.load(is);
               }
            }
         catch (IOException ex)
            {
            WebApp.log("Error reading mail.headerFile!", ex);
            }
         finally
            {
            if (is != null)
               {
               try
                  {
                  is.close();
                  }
               catch (IOException ex)
                  {
                  //do nothing
                  }
               }
            }
         }

      Set<Map.Entry<Object, Object>> s = pHeaders.entrySet();

      for (Map.Entry<Object, Object> entry : s)
         {
         // Properties.load only produces String keys and values, so these casts hold for a loaded
         // file.
         String key = (String) entry.getKey();
         String value = (String) entry.getValue();

         // high, low, normal
         if ("Importance".equals(key))
            {
            switch (nq.entry_type)
               {
               case 0: // modified
               case 1: // deleted
                  value = "high";
                  break;
               case 2: // approval
               case 5: // invitation
                  value = "low";
                  break;
               default:
                  continue;
               }
            }

         // done. post the header
         m.addHeader(key, value);
         }

      }

   /**
    * Delete the iCal attachments that are no-longer needed. Normally this goes away with the object (garbage collected). But this makes it go away *now*.
    */
   private void dumpCachedFiles()
      {
      for (File f : miCalAttachments.values())
         {
         if (f.exists())
            f.delete();
         }
      // Clearing the map makes a later getICalAttachment call write the file again instead of
      // returning a deleted one.
      miCalAttachments.clear();
      }

   @Override
   protected void finalize() throws Throwable
      {
      // Removes the temp files left behind when run ended without its own cleanup, either after an
      // interrupt or after the early return on SQLException.
      dumpCachedFiles();
      super.finalize();
      }

   /**
    * Writes the item's iCal text as UTF-8 into a temp file in the servlet container's temp
    * directory, e.g. "CDaily_42_<random>.ics" for item 42, and caches the file. On IOException it
    * logs, returns null and caches the null.
    */
   private File getICalAttachment(ResourceBundle rbRem, calitem ci)
      {
      File result = miCalAttachments.get(ci);

      if (result == null)
         {
         File base = (File) WebApp.getServletContext().getAttribute(
               "javax.servlet.context.tempdir");
         OutputStream os = null;
         try
            {
            // Create the file that will hold the bytes.
            Path tmpFile = Files.createTempFile(base.toPath(), "CDaily_" + Integer.toString(ci.cal_item_id) + "_", ".ics");

            os = Files.newOutputStream(tmpFile);
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

            String s = ci.getICalEntry(null, rbRem);
            char[] rgEntry = s.toCharArray();
            osw.write(rgEntry, 0, rgEntry.length);
            // Closing the writer flushes its encoded characters to the file; the close in finally
            // only matters when an exception happens before this line.
            osw.close();

            // done...
            result = tmpFile.toFile();
            }
         catch (IOException ex)
            {
            WebApp.log("Creating iCal Attachment", ex);
            }
         finally
            {
            if (os != null)
               {
               try
                  {
                  os.close();
                  }
               catch (IOException e2)
                  {
                  // nothing to do here.
                  }
               }
            }

         miCalAttachments.put(ci, result);
         }

      return result;
      }

   @Override
   public void run()
      {
      notificationqueue nq = null;
      // The size is read once, so the loop covers exactly the rows present when run starts.
      int iLen = vItems.size();

      for (int pass = 0; !interrupted && pass < iLen; pass++)
         {
         notuserqueue uq = vItems.elementAt(pass);

         //reset the array if new queue item
         //reset array as there may be a different calitem in the queue entry id
         if (nq == null || nq.queueentry_id != uq.queueentry_id)
            {
            nq = new notificationqueue(uq.queueentry_id);
            // Clearing the array makes getSubArray rebuild all values for the new entry.
            aSubArray = null;
            }

         // entry type 4 has no message to send
         if (nq.entry_type == 4)
            continue;

         // ref type 2: reminder with its alarm settings in the metadata
         alarm = uq.ref_type == 2 && uq.metadata != null ?
            new notuseritem.NotifyInstance(new JSONObject(uq.metadata)) : null;

         try
            {
            // Only rows for which setInProcess returns true are processed. An SQLException here
            // ends run at once, which skips the SMS disconnect and the temp file cleanup below.
            if (uq.setInProcess())
               processItem(uq, nq);
            }
         catch (SQLException e)
            {
            WebApp.log("Setting inProcess flag!", e);
            return;
            }

         // Thread.interrupted also clears the thread's interrupt flag, so the flag is kept in this
         // field instead.
         interrupted = Thread.interrupted();
         }

      if (smsSender != null)
         {
         try
            {
            smsSender.disconnect();
            }
         catch (Exception e)
            {
            WebApp.log("Disconnecting", e);
            }
         }

      // After an interrupt the temp files are kept, and finalize deletes them later.
      if (!interrupted)
         dumpCachedFiles();
      }

   /**
    * Replaces rb with the recipient's locale bundle for each row, which the template and
    * substitution code then use. The row is marked processed whatever the sends did;
    * processresult, set by sendEmail, records the e-mail outcome, and SMS failures do not change
    * it.
    */
   private void processItem(notuserqueue uq, notificationqueue nq) throws SQLException
      {
      notificationuser nu = uq.getNUser();
      Locale lc = nu.getLocale();
      rb = ResourceBundle.getBundle("captions", lc);

      // Based on preference, send the e-mail to the destination e-mail address.
      if (alarm == null || alarm.sendEMail())
         sendEmail(uq, nq, nu, lc);

      // now, do the same for text messages.
      if (alarm != null && alarm.sendSMS() && nu.getSMSNumber() != null)
         sendSMSMessage(uq, nq, nu, lc);

      uq.processed = 1;
      // Saves the failure count or last success time that sendEmail updated on the user.
      nu.update();
      uq.update();
      }

   private Properties pSMS = null;

   /**
    * Sends a short text made of the event name, the start and the optional reminder message,
    * followed by the SMSStopMsg text. It returns silently when the SMS feature is disabled, since
    * smsSender then stays null.
    */
   private void sendSMSMessage(notuserqueue uq, notificationqueue nq, notificationuser nu,
         Locale lc)
      {
      String smsTarget = nu.getSMSNumber();
      FileInputStream fis;

      fis = null;
      try
         {
         // set up the engine and properties if null since these won't change, yet may be called repeatedly.
         if (smsSender == null && WebApp.isFeatureEnabled(Feature.SMS_REMINDER))
            {
            // The transport properties are read from the file path in SMSTransportProperties, and
            // only when the sender is first created.
            fis = new FileInputStream(WebApp.getProperty("SMSTransportProperties"));
            pSMS = new Properties();

            pSMS.load(fis);
            smsSender = SMSUtil.getSmsSender(pSMS);
            }

         // SMS need not always be enabled, so check for it.
         if (smsSender == null)
            return;

         // Called only to refresh aSubArray for this row; the fields are then read from the array
         // directly.
         getSubArray(nq, lc, uq.effective_date, uq);

         // The max length of a SMS is 160 chars. So, let's give us a little
         // room, and not make it any bigger than it needs to be.
         StringBuilder sbMsg = new StringBuilder(180);
         // For example, an event "Staff meeting" with a reminder message gives the event name, a
         // newline, the start text, a blank line, the message, then the stop text.
         sbMsg.append(aSubArray[POS_EVENT_NAME]).append('\n').append(aSubArray[POS_START]);
         if (!StringUtil.isEmpty((String) aSubArray[POS_REMINDER_MSG]))
            sbMsg.append("\n\n").append(aSubArray[POS_REMINDER_MSG]);
         sbMsg.append(rb.getString("SMSStopMsg"));

         smsSender.sendTextSms(sbMsg.toString(), StringUtil.stripPhoneNumber(smsTarget),
               pSMS.getProperty("sender"));
         if (MONITOR_SMS)
            WebApp.log("SMS Sent to: '" + StringUtil.stripPhoneNumber(smsTarget) + "'");
         }
      catch (SmsException e)
         {
         // Special processing if access has been denied.
         Throwable t = e.getCause();

         if (t instanceof ClickatellException)
            {
            ClickatellException e1 = (ClickatellException) t;
            // Error 114 disables the recipient's phone number; error 122 also disables it, under
            // the SMSMustResubscribe key; any other Clickatell error is only logged.
            switch (e1.getErrId())
               {
               case 114: // Validation error: Routing error
                  {
                  // This phone number must be disabled.
                  SMSUtil.disableSMSPhoneNumber(nu.getSMSNumber(), "SMSValidationErrorRouting", null, rb);
                  if (MONITOR_SMS)
                     WebApp.log("SMS Disabled for routing error: '" + nu.getSMSNumber() + "'");
                  break;
                  }
               case 122:
                  {
                  SMSUtil.disableSMSPhoneNumber(nu.getSMSNumber(), "SMSMustResubscribe", null, rb);
                  if (MONITOR_SMS)
                     WebApp.log("SMS Disabled for resubscription: '" + nu.getSMSNumber() + "'");
                  break;
                  }
               default:
                  WebApp.log("Sending SMS Reminder", e1);
               }
            }
         else
            WebApp.log("Sending SMS Reminder", e);
         }
      catch (IOException ex)
         {
         WebApp.log("Sending Text Message", ex);
         }
      finally
         {
         if (fis != null)
            try
               {
               fis.close();
               }
            catch (IOException e)
               {
               // nothing to do here.
               }
         }
      }

   /**
    * Sets processresult to 1 on a successful send or when there is no address, and to 0 when the
    * send fails or the item is missing. Subject and body are built before the address check, so
    * getSubArray runs for every row.
    */
   private void sendEmail(notuserqueue uq, notificationqueue nq, notificationuser nu, Locale lc)
      {
      MHMail m = WebApp.getMailer();

      m.setSubject(getTemplateSubject(nq, lc, uq.effective_date, uq));
      String body = getTemplateBody(nq, lc, uq.effective_date, uq);

      // Add additional information to the additional information part of the e-mail.
      body = setAdditionalInfo(body, nq, uq, nu, rb);

      m.setBody(body);

      String to = nu.getEMailAddress();

      // No address, or the placeholder address, counts as success without sending, so SMS-only
      // users are not counted as failures.
      if (to == null || "no.email@address.assigned".equals(to))
         {
         // Nothing to send, but that's OK. User may only receive text messages.
         uq.processresult = 1;
         return;
         }

      m.addRecipient(to);

      // entry type 1: deleted item
      if (nq.entry_type == 1)
         {
         User u = nq.getOperator();
         if (u != null && u.email_address != null)
            m.setReplyTo(u.email_address);
         }
      else
         {
         // let's get the calendar item for this occurrence (or its parent).
         // nq will have the parent.
         calitem ci = nq.getCalItem();
         calitem citmp = ci.getChildOccurringOn(uq.effective_date);

         // An id of 0 or less means the item could not be loaded; the row is failed without any
         // attempt to send.
         if (ci.cal_item_id <= 0)
            {
            // Fail and return.
            WebApp.log("Null calitem in MailProcessingThread.run(). nq.cal_item_id=" + nq.cal_item_id);
            uq.processresult = 0;
            return;
            }

         if (citmp != null)
            ci = citmp;

         // Use the contact info as reply-to if it is a valid e-mail address.
         if (ci.contact_info != null && MHMail.validateSMTPAddress(ci.contact_info))
            m.setReplyTo(ci.contact_info.trim());

         // approval, modified or invitation: attach the iCal entry
         if (nq.entry_type == 2
               || nq.entry_type == 0
               || nq.entry_type == 5)
            m.addAttachment(getICalAttachment(rb, ci));

         // reminder: attach the event's files if they're small enough.
         if (nq.entry_type == 3)
            {
            // Attach the entity only if it's not a text/url and it's smaller than 1M
            for (calitemattachments cia : ci.getAttachments())
               {
               attachments a = cia.getAttachment();
               if (!"text/url".equals(a.mime_type) && a.file_size > 0
                     && a.file_size < MAX_ATTACHMENT_SIZE)
                  m.addAttachment(a.getRepositoryFileName() + "?" + a.file_name);
               }
            }
         }

      // Then, try and send this message.
      try
         {
         // Add the configured headers to the message.
         addHeaders(nq, m);

         m.sendSMTP();
         // A successful send records the last success time; a MessagingException increments the
         // user's failure count instead, and processItem saves either change.
         nu.updateLastSuccess();
         uq.processresult = 1;
         }
      catch (MessagingException ex)
         {
         WebApp.log("Sending message to [" + nu.getEMailAddress() + "] - n_user_id="
               + nu.n_user_id, ex);

         uq.processresult = 0;
         nu.incFailureCount();
         }
      }
   }
