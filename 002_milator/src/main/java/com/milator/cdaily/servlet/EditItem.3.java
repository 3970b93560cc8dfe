package com.milator.cdaily.servlet;

import com.MilaTor.dates.SDWeek;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.BrowserCapabilities;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitNumberSpinnerAMD;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.util;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.ItemSaveResult;
import com.milator.cdaily.business.ResourceConflict;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calcalendar;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemcalendar;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcegroup;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.AdaptiveEditingHelper;
import com.milator.cdaily.support.misc.ResourceMover;
import com.milator.cdaily.support.misc.TutorialHelper;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditItem extends CalServlet {

   protected static calitem setupNewEvent(HttpServletRequest request, final Locale locale, User user) {
      int calendarId = Integer.MIN_VALUE;
      String cid = request.getParameter("calendar_id");
      if (cid != null) {
         try {
            calendarId = Integer.parseInt(cid);
         } catch (NumberFormatException nfe) {
         }
      }
      if (calendarId <= 0 && user.default_calendar != null) {
         calendarId = user.default_calendar;
      }
      int[] token = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");
      if (Arrays.binarySearch(token, calendarId) < 0 && token.length > 0) {
         calendarId = token[0];
      }
      calendar cal = new calendar(calendarId);
      calitem ci = new calitem(cal);
      ci.owner = user.user_id;
      if ((cal.getApprovalFlags(user) & 8) == 8) {
         // we know we need to approve it
         ci.approved = 1;
      }
      ParameterParser pp = new ParameterParser(request, "UTF-8");
      if (pp.parameterPresent("start_percent")) {
         setupStartStopTime(ci, pp, request.getLocale(), TimeZone.getTimeZone(getDisplayTZ(request, user)));
      } else {
         ci.starting_time = formatTime(pp.getStringParameter("starting_time", null), locale);
         ci.ending_time = formatTime(pp.getStringParameter("ending_time", null), locale);
         ci.starting_date = pp.getDateParameter("starting_date", locale);
         ci.ending_date = pp.getDateParameter("ending_date", locale);
      }
      if (pp.parameterPresent("resources")) {
         quickAddResources(ci, pp.getParameter("resources"), user.user_id);
      }
      AdaptiveEditingHelper helper = EditItem.getEditingHelper(request.getSession());
      helper.setFieldsFromHistory(ci);
      return ci;
   }

   private static void saveRollups(ParameterParser pp, calitem ci, User user) {
      int[] rollups = pp.getIds("rollup_list");
      int[] userTokens = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");

      int[] parents = calcalendar.getIDsIncludingThisChild(ci.calendar_id);
      List<calitemcalendar> currentRollups = ci.getRollups();
      int[] currentRollupIDs = new int[currentRollups.size()];
      for (int i = 0; i < currentRollupIDs.length; i++) {
         currentRollupIDs[i] = currentRollups.get(i).calendar_id;
      }
      Arrays.sort(currentRollupIDs);
      for (calitemcalendar iter : currentRollups) {
         // revoke any approvals when editing
         if (iter.approved_state == 1) {
            if (user.checkSecurity(32768, iter.calendar_id,
                  "tok_RevokeOnEdit") == true) {
               iter.approved_state = 0;
            }
         }
      }

      for (int i = 0; i < rollups.length; i++) {
         int calId = rollups[i];
         calendar c = new calendar(calId);
         if (Arrays.binarySearch(userTokens, calId) >= 0
               || Arrays.binarySearch(parents, calId) >= 0) {
            ci.addRollup(c.calendar_id, c.isAutoApprovedFor(user) ? 1 : 0);
         }
      }

      // find items that were removed and ones that have been revoked
      for (int i = 0; i < currentRollupIDs.length; i++) {
         if (Arrays.binarySearch(rollups, currentRollupIDs[i]) >= 0) {
            continue;
         }
         // removed or revoked
         if (Arrays.binarySearch(userTokens, currentRollupIDs[i]) >= 0
               || Arrays.binarySearch(parents, currentRollupIDs[i]) >= 0) {
            // removed
            ci.removeRollup(currentRollupIDs[i]);
         }
      }
   }

   private static void setSmartReturn(HttpSession session, calitem ci,
         Locale locale) {
      String ret = (String) session.getAttribute("ReturnDestination");
      if (ret == null || ret.indexOf('?') > 0 == false) {
         return;
      }
      boolean onThisWeek = false;
      SaneDate target = null;
      switch (ci.getType()) {
      default:
         // look ahead up to a year for the first date the item occurs on
         target = new SaneDate();
         if (ci.starting_date != null && ci.starting_date.after(target)) {
            target = ci.starting_date;
         }
         for (int i = 0; i < 365; i++) {
            if (ci.occursOn(target) == true) {
               onThisWeek = true;
               break;
            }
            target.add(1);
         }
         break;
      case 4:
         Vector<SaneDate> dates = ci.getExceptions();
         if (dates.isEmpty() != true) {
            onThisWeek = true;
            target = dates.get(0);
         }
         break;
      case 3:
         onThisWeek = true;
         target = ci.starting_date;
         break;
      }
      if (onThisWeek == false) {
         // can't do in this case
         return;
      }
      final String viewServ = ret.substring(0, ret.indexOf('?') + 1);
      ret = ret.substring(ret.indexOf('?') + 1);

      String[] frags = new String[64];
      int ct = util.crackLine(ret, '&', frags);
      ret = "";
      for (int i = 0; i < ct; i++) {
         String r = frags[i];
         if (r.startsWith("year") || r.startsWith("month") || r.startsWith("week") 
               || r.startsWith("start")) {
            // flush these fields
         } else if (r.startsWith("calendar_id")) {
            int cid = Integer.parseInt(r.substring(12));
            if (cid == ci.calendar_id
                  || calendar.isThisAnIncludedCalendar(cid, ci.calendar_id)) {
               ret = ret + r + '&';
            } else {
               ret = ret + "calendar_id=" + ci.calendar_id + '&';
            }
         } else if (r.startsWith("item_type_id")) {
            ret = ret + "item_type_id=" + ci.item_type_id + '&';
         } else {
            ret = ret + r + '&';
         }
      }

      target.setLocale(locale);
      if (viewServ.indexOf("ViewWeek") >= 0) {
         SDWeek w = target.getWeek();
         ret = ret + "year=" + w.year + "&" + "week=" + w.weekNumber;
      } else if (viewServ.indexOf("ViewPlanner") >= 0) {
         ret = ret + "includeInRange=" + target.toString(10);
      } else {
         ret = ret + "year=" + target.getYear() + "&month="
               + target.getMonth() + "&start=" + target.getJulianDate()
               + "&date=" + target.getJulianDate();
      }
      session.setAttribute("ReturnDestination", viewServ + ret);
   }

   private static calitemattachments getCIA(calitem ci, Vector atts, int aid) {
      for (int i = 0; i < atts.size(); i++) {
         calitemattachments cia = (calitemattachments) atts.elementAt(i);
         if (cia.attachment_id == aid) {
            return cia;
         }
      }
      // new entry
      attachments a = new attachments(aid);
      return ci.addAttachment(a);
   }

   private static void saveAttachments(ParameterParser pp, calitem ci) {
      int ct = pp.getIntParameter("attachment_count", 0);
      Vector atts = ci.getAttachments();
      for (int i = 0; i < ct; i++) {
         calitemattachments cia = getCIA(ci, atts, pp
               .getIntParameter("attachment_id_" + i));

         /*
          * look for checkbox on screen that is removed file, in case file is
          * actually being deleted
          */
         cia.setDeletedFlag(pp.parameterHasValue("RM_ATT_" + i));

         cia.file_name = pp.getStringParameter("file_name_" + i, null);
         cia.description = pp.getStringParameter("description_" + i,
               null);
      }
   }

   /**
    * Save exceptions from the request for this item.
    * 
    * @return HTML with any date format error messages
    */
   public static String saveExceptions(HttpServletRequest request,
         final Locale locale, calitem ci, User u, ResourceBundle messageBundle) {
      String rawExceptions = request.getParameter("exceptions");
      ci.clearExceptions();
      StringBuffer errors = new StringBuffer();
      int eventType = ci.getType();
      if (!StringUtil.isEmpty(rawExceptions)) {
         rawExceptions = rawExceptions.trim();

         List<String> formatErrors = new ArrayList<String>();
         // user can specify a date range
         SaneDate[][] exceptions = CalHelper.convertExceptionsToArray(
               rawExceptions, locale, formatErrors);
         if (formatErrors.isEmpty() == false) {
            errors.append("<DIV CLASS=\"MessageBox\">")
                  .append(getDateFormatMsg(TimeZone.getTimeZone(getDisplayTZ(request, u)), 
                        locale, messageBundle));
            for (int a = 0; a < formatErrors.size(); a++) {
               errors.append(formatErrors.get(a).toString()).append("<BR>");
            }
            errors.append("</DIV>");
         }
         for (int i = 0; exceptions != null && i < exceptions.length; i++) {
            SaneDate d = exceptions[i][0];
            if (exceptions[i][1] == null) {
               // single exception
               try {
                  if (eventType == 4
                        || ci.occursOn(d) == true) {
                     ci.addException(d);
                  }
               } catch (NullPointerException e) {
                  ci.addException(d);
               }
            } else {
               // range entered
               for (;;) {
                  if (d.after(exceptions[i][1]) == true) {
                     break;
                  }
                  if (ci.occursOn(d) == true
                        || eventType == 4) {
                     ci.addException(d);
                  }
                  d.add(1);
               }
            }
         }
      }
      return errors.toString();
   }

   /**
    * Get the HTML from the selected resources and info about the requested
    * resource
    * 
    * @return number of selected resources
    */
   public static int getResourcesHTMLTable(calitem ci, StringBuffer b,
         ResourceBundle messageBundle, int userID) {

      AdaptiveMover moverElement = ResourceMover.getMover(null, null, ci, null,
            messageBundle, userID);
      b.append(moverElement.toString());
      return moverElement.selectedItemCount();
   }

   /**
    * Get the HTML to update resources
    * 
    * @param request
    *           servlet request to get prior state
    * @param ci
    *           calendar item
    * @param b
    *           HTML string
    * @param messageBundle
    *           localized message bundle
    * @param u
    *           user 
    */
   private static void getResourcesHTML(HttpServletRequest request,
         calitem ci, StringBuffer b, ResourceBundle messageBundle, User u,
         AdaptiveEditingHelper helper) {
      Vector<resourcetype> rtypes = resourcetype.getItemsUserCanUse(u.user_id);
      if (WebApp.getBooleanProperty("DisableResources") == true
            || rtypes.isEmpty()) {
         return;
      }
      List<resourcetype> validTypes = new ArrayList<resourcetype>();
      Vector<resource> resources = resource.getItemsUserCanUse(u.user_id);
      ResourceMover moverElement = ResourceMover.getMover(request, resources,
            ci, validTypes, messageBundle, u.user_id);
      int selectedResourcesCount = moverElement.selectedItemCount();
      if (selectedResourcesCount == 0 && moverElement.availableItemCount() == 0) {
         return;
      }
      
      BrowserCapabilities bCap = new BrowserCapabilities(request.getHeader("User-Agent"));

      MessageFormat mf = new MessageFormat(messageBundle
            .getString("ExpandCollapse"));
      
      // Show the section if resources are selected or required
      boolean show = selectedResourcesCount > 0 || WebApp.getProperty("RequiredResourceTypes") != null
            // or if the browser doesn't support multiple rows in a list box
            || bCap.supportsMultiRow() == false
            || helper.expandResources();
      
      b.append("\n<TR><TH>")
            .append(
                  EditItem.getToggleTag("ResourcesDiv", 
                        mf.format(new Object[]{messageBundle.getString("Resources")}, new StringBuffer(), null).toString(), 
                        !show, true).setContent(messageBundle.getString("Resources")))
            .append(' ')
            .append(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RESOURCE_MANAGEMENT, messageBundle))
            .append("</TH>" + "<TD COLSPAN=3>"
                  + "<DIV ID=ResourcesDiv>");
      if (show == false) {
         b.insert(b.length() - 1, " STYLE=\"display:none;\"");
      }
      
      EditItem.getResourceFilter(validTypes, resources, b, 
            messageBundle);
      b.append(moverElement.toString());
      
      request.setAttribute("ResourceMoverAdaptive", moverElement.wasAdaptive());

      int setupTeardownCalendarId = WebApp.getIntProperty("SetupTeardownCalendar",
            -1);
      if (ci.cal_item_id > 0 && selectedResourcesCount > 0 && ci.link_type != 2 
            && setupTeardownCalendarId >= 0
            && setupTeardownCalendarId != ci.calendar_id 
            && WebApp.getLicensingModel().getMaxCalendars() != 1
            && u.isEnabled()) {
         boolean hasEditableCalendar = calendar.calendarExists(setupTeardownCalendarId)
               && u.checkSecurity(32768, setupTeardownCalendarId, "tok_Use");

         // need to allow the ability to request a new set up / teardown
         calitem setupTeardown = ci.getLinkedSetupItem();
         b.append("<br><input type=button name=btnSetupTeardown onclick=\"")
         .append("this.disabled=true; window.location.href='EditItem.html?cal_item_id=");
         if (setupTeardown == null) {
            b.append(ci.cal_item_id).append("&amp;new_link=1")
            .append("';\" value=\"")
            .append(messageBundle.getString("CreateSetupTeardown"));
         } else {
            b.append(setupTeardown.cal_item_id).append("")
            .append("';\" value=\"")
            .append(messageBundle.getString("EditSetupTeardown"));
         }
         b.append('"');
         if (hasEditableCalendar == false) {
            b.append(" disabled");
         }
         b.append('>');
         b.append("<br><br>");
      }
      b.append("</DIV>").append("</TD></TR>");
   }

   /**
    * Format event conflicts list as a HTML table.
    * 
    * @param evtitemlist
    *           list with conflicting item entries
    * @param messageBundle
    *           language translation for this locale containing headers for table
    * @param formatter
    *           CalendarItemFormatter instance to use for formatting events
    * @return HTML formatted event conflict listing
    */
   public static String formatEventConflictsHtml(List<calitem> evtitemlist,
         ResourceBundle messageBundle, CalendarItemFormatter formatter) {

      StringBuffer b = new StringBuffer(512);

      b.append("<br><div class=\"MessageBox\">")
            .append("<table style=\"width: 400px;\">")
            // set a caption for the table
            .append("<caption>").append(messageBundle.getString("EventConflicts")).append(
                  "</caption>");
      for (calitem item : evtitemlist) {
         b.append("<tr><td>");
         formatter.setItem(item);
         if (formatter.showLink()) {
            b.append("<a href=\"JavaScript:popItem(").append(
                  Integer.toString(item.cal_item_id)).append(", -1").append(
                  ",").append("true").append(");\">");
         }
         formatter.getEventDescription(null, b);
         if (formatter.showLink()) {
            b.append("</a>");
         }
         b.append("</td></tr>");
      }
      b.append("</table></div>");

      return b.toString();
   }

   /**
    * Format resource conflicts list as a HTML table
    * 
    * @param resourceConflicts
    *           HashTable containing the resource conflicts
    * @param messageBundle
    *           language translation for this locale containing headers for table
    * @param formatter
    *           CalendarItemFormatter instance to use for formatting events
    * @return HTML formatted resource conflict listing
    */
   public static String formatConflictsHtml(
         Hashtable<String, Vector<ResourceConflict>> resourceConflicts,
         ResourceBundle messageBundle, CalendarItemFormatter formatter) {

      // StringBuffer to hold the formatted output
      StringBuffer b = new StringBuffer("<BR><TABLE Class=Padded>").append(
            "<TR><TH>").append(messageBundle.getString("ResourceConflictsMsg"))
            .append(" </TH></TR>");

      Enumeration<String> keys = resourceConflicts.keys(); // list of keys
      while (keys.hasMoreElements()) {
         String resourceDesc = keys.nextElement();
         Vector<ResourceConflict> conflicts = resourceConflicts
               .get(resourceDesc);
         b.append("<TR><TD>").append(resourceDesc).append("</TD><TD><TABLE>");

         for (Enumeration<ResourceConflict> e = conflicts.elements(); e
               .hasMoreElements();) {
            ResourceConflict x = e.nextElement();
            formatter.setItem(x.itemEntry);
            b.append("<TR><TD>").append(x.dateOccurrence.toString()).append(
                  "</TD><TD>");
            if (formatter.showLink()) {
               b.append("<A class=\"ConflictItem\" HREF=\"JavaScript:").append(
                     "popItem(").append(Integer.toString(x.itemEntry.cal_item_id))
                     .append(", ").append(
                           (x.itemEntry.getType() == 3) ? Integer
                                 .toString(x.dateOccurrence.getJulianDate())
                                 : "-1").append(");\">");
            }
            formatter.getEventDescription(x.dateOccurrence, b);
            if (formatter.showLink()) {
               b.append("</A>");
            }
            b.append("</TD></TR>");
         }
         b.append("</TABLE></TD></TR>");
      }

      b.append("</TABLE><BR>");

      return b.toString();

   }
   
   public static void saveResources(HttpServletRequest request,
         calitem ci, User u) {
      
      ItemSaveResult saveResult = new ItemSaveResult(EditItem.getResourceBundle(Locale.US));
      EditItem.saveResources(request, ci, u, saveResult);
      
   }
   
   public static void saveResources(HttpServletRequest request,
         calitem ci, User u, ItemSaveResult returnResult) {
      
      // Map so Resources can be added to one at a time
      Map<Integer, Integer> desiredResourceList = new HashMap<Integer, Integer>(128);
      Map<Integer, calitemresource> ciResources = new HashMap<Integer, calitemresource>();
      ci.getResources().forEach((r) -> {   ciResources.put(r.resource_id, r);
      });

      ParameterParser pp = new ParameterParser(request,
            "UTF-8");

      String raw = pp.getStringParameter("resource_list", "");
      
      String[][] parts;
      if(raw.length() > 0 && raw.charAt(0) == '{') {
         JSONObject theJSON = new JSONObject(raw);
         JSONArray values = theJSON.getJSONArray("values");
         parts = new String[values.length()][];
         for(int i = 0; i < parts.length; i++) {
            JSONArray resourceInfo = values.getJSONArray(i);
            parts[i] = new String[2];
            parts[i][0] = resourceInfo.getString(0);
            parts[i][1] = resourceInfo.getString(1);
         }
      } else {
         final String desiredResources[] = pp.getStringIds("resource_list");
         parts = new String[desiredResources.length][];
         for(int i = 0; i < parts.length; i++) {
            parts[i] = new String[2];
            parts[i][0] = desiredResources[i];
            parts[i][1] = "1";
         }
      }

      if(parts.length > 0 && WebApp.isFeatureAvailable(Feature.RESOURCES) == false) {
         Feature f = (resource.getActiveCount()) <= 10 
               ? Feature.RESOURCES : Feature.RESOURCE_UNLIMITED_RESOURCES;
         returnResult.addError(getFeatureRequiredMessage(returnResult.getResourceBundle(), f, u));
         return;
      }
      for(int i = 0; i < parts.length; i++) {
         String r = parts[i][0];
         if (r.length() > 0) {
            if (r.startsWith("RG_")) {
               // add each resource id from the group
               r = r.substring(3);
               resourcegroup rg = new resourcegroup(Integer.parseInt(r));
               Integer[] keys = (Integer[]) rg.getResources().keySet().toArray(new Integer[rg.getResources().size()]);
               for (int a = 0; keys != null && a < keys.length; a++) {
                  desiredResourceList.put(keys[a], 1);
               }
            } else {
               desiredResourceList.put(Integer.valueOf(r), Integer.valueOf(parts[i][1]));
            }
         }
      }
      final Map<Integer, resource> resources = CollectionsUtil.collectionToMap(
                  resource.getItemsUserCanUse(u.user_id));
      {
         // Add new and update old resources.
         for(final Map.Entry<Integer, Integer> entry: desiredResourceList.entrySet()) {
            Integer resourceID = entry.getKey();
            if(resources.containsKey(resourceID) == true) {
               ci.addResource(resourceID, u.user_id, 
                     Math.min(entry.getValue(), resources.get(resourceID).qty_oh));
            }
         }
         // remove if removed from the list of selected
         for (Integer resourceID : ciResources.keySet()) {
            if (desiredResourceList.containsKey(resourceID) == false) {
               // only remove if the user can use the resource
               if (resources.containsKey(resourceID) == true) {
                  ci.deleteResource(resourceID);
               }
            }
         }
      }
   }

   private static DijitNumberSpinnerAMD getBasicSpinner(int value, Locale locale) {
      DijitNumberSpinnerAMD spinner = new DijitNumberSpinnerAMD(Integer.toString(value), locale);
      spinner.setMaxValue(999);
      spinner.setMinValue(1);
      spinner.setDelta(1);
      return spinner;
   }
   private static DijitNumberSpinnerAMD getIntervalSpinner(calitem ci, Locale locale) {
      DijitNumberSpinnerAMD spinner = getBasicSpinner(ci.rinterval, locale);
      spinner.setName("rinterval");
      return spinner;
   }
   private static DijitNumberSpinnerAMD getDurationSpinner(calitem ci, Locale locale) {
      DijitNumberSpinnerAMD spinner = getBasicSpinner(ci.duration, locale);
      spinner.setMaxValue(365);
      spinner.setMinValue(0);
      spinner.setName("duration");
      return spinner;
   }

}
