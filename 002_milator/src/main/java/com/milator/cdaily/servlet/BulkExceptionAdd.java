package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.milator.cdaily.business.UndoInfo;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.iCalExporter;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkExceptionAdd extends CalServlet
{
   /** 
    * Looks for the HolidayType in a vector.  If it finds it, it gets removed and returned.  
    * If it doesn't find it, null is returned.
    * @param v - vector of users itemtypes
    * @param description - the description of the holiday type.  If this doesn't match
    *    the translated version of this type on the system, it will fail.
    * @return the calitemtypes if found or null if not found. 
    */
   private static calitemtypes getHolidayType(Vector v, String description)
   {
      calitemtypes holidayType = null;
      Iterator i = v.iterator();
      while (i.hasNext())
      {
         calitemtypes ty = (calitemtypes) i.next();
         if (description.equals(ty.description))
         {
            holidayType = ty;
            break;
         }
      }

      if (holidayType != null)
         v.remove(holidayType);
      return holidayType;
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      doGet(request, response, null);
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response, String message) throws IOException
   {
      User user = getUser(request, response);
      ParameterParser parms = new ParameterParser(request, "UTF-8");

      Locale userLocale = getNegotiatedLocale(request);
      ResourceBundle resources = getResourceBundle(userLocale);

      if (user == null) return;

      if (!user.checkSystemSecurity("tok_BulkException"))
      {
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }

      PrintWriter out = getPrintWriter(request, response);
      setContentType(response);
      setNoCache(response);
      out.println(getHtml5Tag(resources.getLocale().getLanguage())
            + getHeadBlock(resources.getString("BulkAdd"), getDijitCSS()) + getBodyTag("plain"));

      out.println(getInternalHeader(userLocale, resources));
      out.println("<BR><BR>");
      out.println(getDijitDateScriptAMD(userLocale, "dijit/Dialog"));
      out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
      out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/EditItem.js\"></SCRIPT>");

      String action = "BulkExceptionAdd.html";
      out.println("<FORM NAME=frmBulkAdd Method=POST ACTION=\"" + action + "\">");

      if (message != null && (message.indexOf(Feature.BASIC_FEATURESET.toString()) > 0))
      {
         out.println(getMessageDialog(message, resources.getString("Notice")));
         message = null;
      }

      out.println("<TABLE CLASS=FormWrapper><TR><TH Class=Title>" + resources.getString("BulkAdd")
            + "<DIV Class=IconContainer>"
            + (getCssHelpLink("BulkExceptionAdd.htm", CSSIcons.ICONSIZE_NORMAL, resources)));

      out.println("</DIV></TH></TR><TR><TD>");
      
      List<String> badDates = new ArrayList<String>();
      SaneDate dates[][] = CalHelper.convertExceptionsToArray(parms.getParameter("txtExceptions"), userLocale, badDates);
      if (!badDates.isEmpty())
      {         
         out.println("<DIV CLASS=\"MessageBox\">");
         out.println(getDateFormatMsg(TimeZone.getTimeZone(getDisplayTZ(request, user)), userLocale, resources));
         out.println("<BR>");
         for (int i=0;i<badDates.size();i++)
            out.println(htmlEncode(badDates.get(i).toString()) + "<BR>");
         out.println("</DIV>");         
      }
      
      // put the dates in a string buffer       
      StringBuffer sb = new StringBuffer(256);

      if (dates != null)
      {
         for (int i = 0; i < dates.length; i++)
         {
            sb.append(dates[i][0].toString(userLocale));
            if (dates[i][1] != null)
               sb.append('-').append(dates[i][1].toString(userLocale));
            sb.append('\n');
         }
      }

      if (message != null)
         ImportServlet.writeResults(out, resources.getString("Results"), message);

      out.println("<TABLE Class=WrappedForm>");
      out.println("<TR>");
      out.println("   <TH><LABEL FOR=\"txtIDExceptions\">" + resources.getString("ExceptionDates") + "</LABEL></TH>");
      out.println("   <TD STYLE=\"width:185px;\"><TEXTAREA ID=txtIDExceptions NAME=txtExceptions ROWS=15 STYLE=\"width: 175px;\">" + sb.toString() + "</TEXTAREA></TD>");
      out.println("   <TD style=\"vertical-align: top;\">");

      out.println("<SPAN Class=Invisible><LABEL FOR=idTxtAdd>" + resources.getString("DateToAdd") + "</LABEL></SPAN>");
      DijitDateTextBoxAMD addDate = new DijitDateTextBoxAMD(null, userLocale);
      addDate.setName("exceptionScratch");
      addDate.setID("idTxtAdd");
      out.println("      " + addDate.toString());
      out.println("      <BR>");

      out.println("      <INPUT TYPE=\"BUTTON\" NAME=\"btnAdd\" Value=\"" + resources.getString("Add")
            + "\" onclick=\"AddDate(document.frmBulkAdd.txtExceptions,document.getElementById('idTxtAdd').value);\">");

      out.println("   </TD>");
      out.println("</TR>");

      // -----------------------------------------------------
      // SELECT THE CALENDARS THAT GET THEIR EXCEPTIONS ADDED.
      // -----------------------------------------------------
      // Get all the calendars the user can use.
      Vector userCals = calendar.getCalendarsUserHasTokenFor(user.user_id, "tok_Use");
      int minHeight = 10;
      AdaptiveMover selCalendars = new AdaptiveMover();
      selCalendars.setName("selCalendars");
      selCalendars.setUserAgent(request.getHeader("User-Agent"));
      selCalendars.setSize(userCals.size() > minHeight ? minHeight : 5);
      selCalendars.setAvailableItemsLabel(resources.getString("AvailableCalendars"));
      selCalendars.setSelectedItemsLabel(resources.getString("SelectedCalendars"));
      if (userCals.size() > 1)
         selCalendars.addAvailableItems(userCals);
      else
         selCalendars.addSelectedItems(userCals);

      out.println("<TR>");
      out.println("   <TH SCOPE=\"row\">" + resources.getString("Calendars") + "</TH>");
      out.println("   <TD COLSPAN=2>");
      out.println(selCalendars.toString());
      out.println("   </TD>");
      out.println("</TR>");

      // -----------------------------------------------------
      // SELECT THE ITEM TYPES THAT GET THEIR EXCEPTIONS ADDED.
      // -----------------------------------------------------
      AdaptiveMover selEventTypes = new AdaptiveMover();
      selEventTypes.setName("selEventTypes");
      selEventTypes.setUserAgent(request.getHeader("User-Agent"));
      selEventTypes.setAvailableItemsLabel(resources.getString("AvailableItemTypes"));
      selEventTypes.setSelectedItemsLabel(resources.getString("SelectedItemTypes"));

      Vector itemTys = calitemtypes.getItemsUserCanView(user.user_id);
      calitemtypes holidayItem = getHolidayType(itemTys, "Holiday");
      // and add them all to selected.
      selEventTypes.addSelectedItems(itemTys);

      // add the holidayType back in as unselected (maybe).
      if (holidayItem != null)
         selEventTypes.addAvailableItem(Integer.toString(holidayItem.item_type_id), holidayItem.description);

      out.println("<TR>");
      out.println("   <TH SCOPE=\"row\">" + resources.getString("ItemTypes") + "</TH>");
      out.println("   <TD COLSPAN=2>");
      out.println(selEventTypes.toString());
      out.println("   </TD>");
      out.println("</TR>");

      out.println("</TABLE>");

      out.println("</TD></TR><TR><TH Class=Controls><INPUT ID=IDbtnAddExceptions TYPE=SUBMIT Name=\"btnSubmit\" Value=\"" + resources.getString("AddExceptions")
            + "\" onClick=\"return confirm('" + resources.getString("AddExConfirmMsg") + "');\""
            + "></TH></TR>");

      String helpName = getSiteHelp(request, userLocale);
      if (helpName != null && helpName.length() > 0)
         out.println("<TR><TD>" + helpName + "</TD></TR>");

      out.println("</TABLE>");
      out.println("</FORM>");

      StringBuilder jsSb = new StringBuilder();
      out.println(ImportServlet.getUndoBlock(user, resources, userLocale, jsSb, 4).toString());
      out.println(UserMenu.getMenuJS(request.getSession(), resources, user));

      out.println("</BODY></HTML>");
      out.close();

   }

   public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      // first some boilerplate stuff.  get user, check filer and permissions then process.
      User user = getUser(request, response);
      if (user == null) return;
      ParameterParser parms = new ParameterParser(request, "UTF-8");
      String s = parms.getParameter("btnSubmit");

      if (!user.checkSystemSecurity("tok_BulkException"))
      {
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }

      Locale userLocale = getNegotiatedLocale(request);
      ResourceBundle resources = getResourceBundle(userLocale);

      if (!WebApp.isFeatureAvailable(Feature.BASIC_FEATURESET))
      {
         doGet(request, response, getFeatureRequiredMessage(resources, Feature.BASIC_FEATURESET, user));
         return;
      }

      Logger logger = new Logger(user, resources);

      if (resources.getString("Undo").equals(s))
      // [[[[ DO UNDO  ]]]]
      {
         // that's that, now get the int ids of the items that should be undone.
         int[] ids = parms.getIds("entry_id");
         String undoMessage = ImportServlet.undoImport(ids, user, resources, userLocale);
         // send them back to the page with a message telling them what happened.
         doGet(request, response, undoMessage);
         return;
      }

      // This method does not take parameter for individual dates.  Instead, it takes
      // a string that is setup as a list of multi-line dates.  I need to convert that
      // multi-line list of dates into individual dates.  At the same time, we should be
      // validating the dates.
      StringBuffer sb = new StringBuffer();
      List<String> badDates = new ArrayList<String>();
      SaneDate dates[][] = CalHelper.convertExceptionsToArray(parms.getParameter("txtExceptions"), userLocale, badDates);
      // do I care about the first/last date?  No, at least not right now.
      String firstDate = null;
      String lastDate = null;

      if (dates == null)
         sb.append(resources.getString("NoDatesFound"));
      else
      {      
         if (!badDates.isEmpty())
         {         
            sb.append(getDateFormatMsg(TimeZone.getTimeZone(getDisplayTZ(request, user)), userLocale, resources)).append( "<BR>");
            for (int i=0;i<badDates.size();i++)
               sb.append(htmlEncode(badDates.get(i).toString())).append("<BR>");
         }
      }

      if (sb.length()>0)
      {
         doGet(request, response, sb.toString());
         return;
      }

      // now I know I've got good dates.  Iterate over each event and put an exception
      // on where it belongs.
      // ---------------------------
      // get a list of the calendars
      Vector userCals = calendar.getCalendarsUserHasTokenFor(user.user_id, "tok_Use");
      Enumeration calEnum = userCals.elements();
      calendar cal;
      Enumeration entries;
      calitem ent;
      SaneDate date;

      iCalExporter ical = new iCalExporter();
      ical.setResourceBundle(resources);
      ical.setOptions(7);
      // we need to tell the exporter what to consider the 'server' timezone in case
      // events are encountered without times zones/floating times.  This will only matter for 
      // the import function so I'm not sure if this is required.
      ical.setDefaultTimeZone(WebApp.getTimeZone().getID());
      ical.setIncludeRecurrence(true);

      int changedEvents = 0;
      int exceptionsAdded = 0;
      
      // log the fact that we used it.
      logger.logLocal("Bulk Exception Add Screen Used.");

      int[] calendarsToChange = parms.getIds("selCalendars");
      int[] typesToChange = parms.getIds("selEventTypes");
      
      
      
      // loop through all of the calendars the user has access to looking for
      // ones that update to see if this is one that is being selected.  If so
      // get all of the items and for each item loop through dates and if we
      // encounter an event that occurs on one of the dates in a way that makes
      // sense to a human, mark the event for the exception add.
      // then loop through & save those marked. 
      while (calEnum.hasMoreElements())
      {
         
         // get the next one and see if it matches the selection criteria
         // if it does not, then move on to the next.  This binary search
         // allows me to check to see if one int falls in an array of ints.
         cal = (calendar) calEnum.nextElement();
         if (Arrays.binarySearch(calendarsToChange, cal.calendar_id) < 0)
            continue;
         
         // we've got one.  Mark that we don't have any changes to this calendar yet.
         int changesMade = 0;
         entries = cal.getCalItemsNoRollup().elements();
         while (entries.hasMoreElements())
         {
            ent = (calitem) entries.nextElement();

            // if the calendar item is a holiday or if duplicate reminders, move on.
            if (ent.rec_type == 3 || ent.rec_type == 4)
               continue;

            if (Arrays.binarySearch(typesToChange, ent.item_type_id) < 0)
               continue;
                       
            // the calendar item needs to know that it needs to get entered into 
            // the export file.
            ical.setCalItem(ent);
                        
            // now we will only update the item if it occurs on the date we're changing
            // to add an exception.
            boolean updateNeeded = false;

            for (int i = 0; i < dates.length; i++)
            {               
               date = dates[i][0];
               SaneDate end = dates[i][1] != null ? dates[i][1] : date;               
               SaneDate itr = (SaneDate) date.clone();
               while (itr.getJulianDate()<=end.getJulianDate())
               {
                  if (ent.occursOn(itr))
                     // if it occurs on a date in our interval, see if we need to add
                     // an exception.
                     if (ent.addException(itr))
                     {
                        exceptionsAdded += 1;
                        updateNeeded = true;
                     }
                  itr.add(1);
               }
            }
            
            // since we tried to add an exception to it, we should update.
            // there could have been multiple dates added but I send back the
            // number of dates which is really the number of days
            if (updateNeeded)
            {
               try
               {
                  ent.update(true);
                  // the main reason I'm capturing this here is so that if I update any
                  // items, I can notify the system to get new reminders noted.
                  notuseritem.updateReminderAlarms(ent);
               }
               catch (SQLException sqle)
               {
                  sb.append(sqle);
                  continue;
               }
               changesMade += 1;
               changedEvents += 1;     
            }
            else  // this is only here for the ical functionality.
               ical.revertLastAddEntry();
            
         } // end of checking against the calitem   
         
         if (changesMade > 0)
         {
            logger.logObjectMessage(cal, "Bulk Exception Add Affected " + changesMade + " events.");
         }
         
      }  // at the end of every calendar.

      if (changedEvents>0)
      {
         // setup the message to tell the user how many exceptions were added
         // and to how many events.
         MessageFormat form = new MessageFormat(resources.getString("NumExceptionsAdded"));
         form.setLocale(userLocale);
         Object[] args =
         {
               Integer.valueOf(exceptionsAdded), Integer.valueOf(changedEvents)
         };
         sb = form.format(args, new StringBuffer(512), (FieldPosition) null);

         // now I need to record what we did to this point and save it.
         UndoInfo undoInfo = new UndoInfo();
         undoInfo.import_type = 4;
         undoInfo.user_id = user.user_id;
         undoInfo.undo_data = ical.toString();
         
         try
         {
            undoInfo.update();
         }
         catch (SQLException e)
         {
            WebApp.log("Adding Undo Info", e);
         }
      }
      else
         sb.append(resources.getString("NoExceptionsAdded"));

      // go back
      doGet(request, response, sb.toString());

   }
}
