package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.ItemSaveResult;
import com.milator.cdaily.business.ResourceConflict;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemcalendar;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The Linked Event Updater servlet implements the processes for updating 
 * Linked items such as setup and teardown events.
 * <p>Allows you to select fields from a newly updated event and apply those fields to all
 * linked events such as setup and teardown items</p>
 * <p>This servlet REQUIRES that a session be established!<br>
 * The original record (prior to changes) is retrieved from the session parameter
 * LinkedOriginalEvent
 * and the record with the changes applied from the LinkedUpdatedEvent</p>
 *
 */
public class LinkedEventUpdater extends CalServlet {
     /**
     * Key for the Original Calendar Event Item (before changes were made) in the session object
     */
    public static final String ORIGINAL_EVENT_ATTR = "LinkedOriginalEvent";

    /**
     * Key for the updated (new) Calendar Item - Field changes incorporated in the session object
     */
    public static final String UPDATED_EVENT_ATTR = "LinkedUpdatedEvent";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        User user = getUser(request, response);
        if (user == null) {
            return;
        }
        HttpSession session = request.getSession(false);
        if (session == null || session.isNew()) {
            return;
        }
        calitem origEvent = null;
        calitem updatedEvent = null;
        synchronized (session) {
            origEvent = (calitem) session.getAttribute(ORIGINAL_EVENT_ATTR);
            updatedEvent = (calitem) session.getAttribute(UPDATED_EVENT_ATTR);
            if ("POST".equalsIgnoreCase(request.getMethod())) {
                //remove from session immediately if POST
                session.removeAttribute(ORIGINAL_EVENT_ATTR);
                session.removeAttribute(UPDATED_EVENT_ATTR);
            }
        }
        if (origEvent == null || updatedEvent == null) {
            //should NEVER happen
            throw new IllegalStateException();
        }
        //must be able to EDIT the item to have gotten here
        if (!origEvent.canUserEditItem(user)) {
            throw new IllegalStateException();
        }
        if (origEvent.cal_item_id != updatedEvent.cal_item_id) {
            //something went VERY BADLY WRONG
            throw new IllegalStateException();
        }
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle messages = getResourceBundle(locale);
        /**
         * Raw date/time used to check against future child events.
         */
        SaneDate dateNow = new SaneDate(TimeZone.getTimeZone(getDisplayTZ(request, user)), locale);
        /**
         * field differences
         */
        Map<Field, Object> fieldDiffs = updatedEvent.getModifiedFields(origEvent);
        calitemattachments[][] attDiffs = calitemattachments.
                getDifferences(updatedEvent.getAttachments(), origEvent.getAttachments());
        calitemcalendar[][] rollupDiffs = calitemcalendar.
                getDifferences(updatedEvent.getRollups(), origEvent.getRollups());
        calitemresource[][] resourceDiffs = calitemresource.
                getDifferences(updatedEvent.getResources(), origEvent.getResources());
        //cache and reuse the once for this instance of displaying/saving
        List<calitem> futureChild = updatedEvent.getFutureChildItems(null, dateNow);

        PrintWriter out = getPrintWriter(request, response);
        setContentType(response);
        setNoCache(response);
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            out.println("<form method=\"POST\" action=\"LinkedEventUpdater.html\">");
            //display past differences - with field checkboxes
            boolean modifiedData = !fieldDiffs.isEmpty();
            for (calitemattachments[] av : attDiffs) {
                modifiedData |= av.length > 0;
            }
            for (calitemcalendar[] cv : rollupDiffs) {
                modifiedData |= cv.length > 0;
            }
            if (modifiedData) {
                getModifiedFieldChoices(futureChild, messages, out);
            }

            for (calitemresource[] av : resourceDiffs) {
                if(av.length>0){
                    getModifiedResourcesChoices(futureChild,
                            resourceDiffs, messages, out);
                    break;
                }
            }

            out.println("<br><br>");
            out.println("<button id=\"IDsubmitLinkedEvents\" type=button onclick=\"return submitLinkedEventsForm();\">"
                    + messages.getString("SaveChanges")
                    + "</button> <button onclick=\"dijit.byId('linkedEventUpdater').hide();\" type=\"button\">"
                    + messages.getString("Cancel")
                    + "</button>");

            out.println("</form>");
        } else {
            //display the things replaced
            int numUpdated = replicateChanges(updatedEvent, origEvent, fieldDiffs,
                    attDiffs, rollupDiffs, resourceDiffs, futureChild, request,
                    messages, locale, user, out);
            MessageFormat fmt = new MessageFormat(messages.getString("RecordsUpdated"));
            out.println("<br>");
            out.println(fmt.format(new Object[]{numUpdated},
                    new StringBuffer(), null).toString());
            out.println("<br><br>");
            if (user.email_address != null) {
                out.println("<button type=button onclick=\"emailLinkedUpdateResults();\">"
                        + messages.getString("EmailResults")
                        + "</button>&nbsp;");
            }
            out.println("<button type=button onclick=\"dijit.byId('linkedEventUpdater').hide();\" >"
                    + messages.getString("Close")
                    + "</button>");
        }
        out.close();
    }

    /**
     * Builds the table of linked items, each with a checkbox, plus one checkbox to select/deselect all
     */
    private String getUpdateTable(List<calitem> futureChild, String id,
            ResourceBundle messages) {
        //now display all the events with checkboxes to select the fields to replace
        StringBuilder sb = new StringBuilder(2048);
        sb.append("\n<table>").append("<thead><tr><td><input title=\"");
        sb.append(messages.getString("SelectAll"));
        sb.append("\" onclick=\"return updateLinkedFields(this);\" data-linked-field=\"");
        sb.append(id);
        sb.append("\" type=checkbox value=\"1\"><td colspan=\"3\">&nbsp;</td></tr>");
        sb.append("<tr><th>");
        sb.append(messages.getString("Select"));
        sb.append("</th><th>");
        sb.append(messages.getString("Type"));
        sb.append("</th><th>");
        sb.append(messages.getString("Date"));
        sb.append("</th><th>");
        sb.append(messages.getString("Title"));
        sb.append("</tr></thead><tbody>");
        for (calitem citem : futureChild) {
            //link type 2 is a setup/teardown item
            boolean isSet = citem.link_type == 2;
            sb.append("<tr><td><input type=\"checkbox\" value=\"").
                    append(citem.cal_item_id).
                    append("\" name=\"").
                    append(id).
                    append('"').
                    append(" onclick=\"return onLinkedEventCheck(this);\"").
                    append(isSet ? " checked" : "").
                    append("></td><td>");
            sb.append(messages.getString(isSet
                    ? "SetupTeardown" : "Instance")).
                    append("</td><td>");
            if (citem.starting_date != null) {
                sb.append(citem.starting_date.toString(10));
            }
            if (citem.starting_time != null) {
                sb.append(' ').append(citem.starting_time);
            }
            sb.append("</td><td>");
            htmlEncode(citem.description, sb);
            sb.append("</td></tr>");
        }
        sb.append("</tbody></table>\n");
        return sb.toString();
    }

    /**
     * Generate the html for selecting which fields to modify
     */
    private void getModifiedFieldChoices(List<calitem> futureChild,
            ResourceBundle messages, PrintWriter out) {
        String table = getUpdateTable(futureChild, "modify_fields", messages);
        out.println(messages.getString("ModifiedFieldReplicate")
                + "<br><br>"
                + table);
    }

    /**
     * Generate the html for selecting what resources should be modified.
     * This is similar to {@code getModifiedFieldChoices} above
     * except it displays the before and after of the resource usage
     */
    private void getModifiedResourcesChoices(List<calitem> futureChild,
            calitemresource[][] resourceDiffs,
            ResourceBundle messages, PrintWriter out) {
        String table = getUpdateTable(futureChild, "modify_resources", messages);
        out.println("<br><br>");
        out.println(messages.getString("ModifiedResourcesReplicate")
                + "<br><br>");
        String[] labels = new String[]{"Add", "Change", "Delete"};
        out.println("<table><caption>" + messages.getString("ModifiedResources")
                + "</caption><thead><tr><th>" + messages.getString("Resource")
                + "</th><th>" + messages.getString("Type")
                + "</th><th>" + messages.getString("QtyUsed")
                + "</th></tr></thead><tbody>");
        for (int x = 0; x < resourceDiffs.length; x++) {
            for (calitemresource r : resourceDiffs[x]) {
                resource res = new resource(r.resource_id);
                out.println("<tr><td>" + r.resource_name
                        + "</td><td>" + messages.getString(labels[x])
                        + "</td><td>" + (res.qty_oh > 1
                                ? Integer.toString(r.qty_used)
                                + "/" + Integer.toString(res.qty_oh)
                                : "&nbsp;")
                        + "</td></tr>");
            }
        }
        out.println("</tbody></table><br><br>");
        out.println(messages.getString("ModifiedResourcsSelectMessage"));
        out.println(table);
    }

    /**
     * Replicates the user's changes to the selected future linked instances.
     * @param updatedEvent this event is associated with the initial edit and has changes made to it
     * @param origEvent The original state prior to edits.
     * @param fieldDiffs the differences in the fields of the 2 items
     * @param attDiffs differences in attachments
     * @param rollupDiffs differences in rollups
     * @param resourceDiffs differences in resources
     * @param futureChild a List of the future children in the chain
     * @param request The servlet HTTP request object information
     * @param messages the resource bundle for messages
     * @param locale the negotiated locale based on the browser request, also used to parse and format times
     * @param user the user making the change
     * @param out the output writer
     * @return the number of instances modified
     */
    private int replicateChanges(calitem updatedEvent, calitem origEvent, Map<Field, Object> fieldDiffs, calitemattachments[][] attDiffs, calitemcalendar[][] rollupDiffs, calitemresource[][] resourceDiffs, List<calitem> futureChild, HttpServletRequest request, ResourceBundle messages, Locale locale, User user, PrintWriter out) {
        Logger logger = new Logger(user, messages);
        int numUpdated = 0;

        //local caches to speed things uo
        /**
         * key is Calendar ID, value is Calendar
         */
        Map<Integer, calendar> calendarCache = new HashMap<>();
        /**
         * key is is Calendar ID, value is set of Custom Field Names
         */
        Map<Integer, Set<String>> customFieldCache = new HashMap<>();

        ParameterParser parser = new ParameterParser(request);
        /**
         * There may be some problems to list
         */
        List<String> problems = new ArrayList<>();
        int[] modifyFields = parser.getIds("modify_fields");
        int[] modifyResources = parser.getIds("modify_resources");
        StringBuilder results = new StringBuilder(1024);
        results.append("<table><thead><tr><th>").append(messages.getString("Type")).
                append("</th><th>").append(messages.getString("Date")).
                append("</th><th>").append(messages.getString("Title")).
                append("</th><th>").append(messages.getString("Messages")).
                append("</th>").append("</tr></thead><tbody>");
        for (calitem future : futureChild) {
            results.append("<tr><td>").
                    append(messages.getString(future.link_type == 2
                                    ? "SetupTeardown" : "Instance")).
                    append("</td><td>").
                    append(future.starting_date == null ? ""
                                    : future.starting_date
                                    .toString(10) + " ").
                    append(future.starting_time == null ? ""
                                    : future.starting_time).
                    append("</td><td>");
            htmlEncode(future.description, results).
                    append(" - ").
                    append(messages.getString("ID")).
                    append(": ").
                    append(future.cal_item_id).
                    append("</td><td>");
            List<String> thisResults = new ArrayList<>();
            boolean modified = false;
            boolean userosused = false;
            //save if this was approved at time of previous save. If not, we need to notify
            boolean previouslyApproved = future.approved == 1;

            StringBuilder prefix = new StringBuilder(128);
            prefix.append(messages.getString(future.link_type == 2
                    ? "SetupTeardown" : "Instance"));
            prefix.append(": ");
            if (future.starting_date != null) {
                prefix.append(future.starting_date.toString(10));
            }
            if (future.starting_time != null) {
                prefix.append(' ').append(future.starting_time);
            }
            prefix.append(' ').append(future.description).
                    append(" - ").
                    append(messages.getString("ID")).
                    append(": ").
                    append(future.cal_item_id);
            String rowPrefix = prefix.toString();
            if (Arrays.binarySearch(modifyFields, future.cal_item_id) >= 0) {
                userosused = true;
                modified = changeFields(fieldDiffs, origEvent, updatedEvent, future, customFieldCache,
                        thisResults, messages, locale);
                //add/remove/change rollups
                modified |= changeRollups(rollupDiffs, future, user, calendarCache);
                //add/delete/change attachments
                modified |= changeAttachments(attDiffs, future);
            }
            if (Arrays.binarySearch(modifyResources, future.cal_item_id) >= 0) {
                userosused = true;
                //add/delete/change resources
                modified |= changeResources(resourceDiffs, future, user);
            }
            if (modified) {
                modified = !checkResourceConflicts(future, messages, thisResults);
            }
            if (thisResults.isEmpty()) {
                if (userosused) {
                    //no problems and updates were allowed
                    results.append(messages.getString("SaveOK"));
                } else {
                    results.append(messages.getString("NoneSpecified"));
                }
            } else {
                problems.add(rowPrefix);
                results.append("<ul>");
                for (String s : thisResults) {
                    problems.add(s);
                    results.append("<li>");
                    htmlEncode(s, results);
                }
                StringBuilder logLine = new StringBuilder(1024);
                thisResults.forEach(s -> logLine.append(s).append('\n'));
                logger.logObjectMessage(future, logLine.toString());
            }
            results.append("</td></tr>");
            if (modified) {
                numUpdated++;
                logger.logEdit(future, messages.getString("LinkedEventUpdater"));
                try {
                    if (resourceDiffs[0].length + resourceDiffs[1].length > 0) {
                        //new resources so user must approve
                        try {
                            future.sendResourceRequests(user, locale, messages, getServletContext());
                        } catch (MessagingException e) {
                            logger.logBoth("Sending Resource Approval Requests.", e);
                            problems.add(rowPrefix);
                            problems.add(e.toString());
                            thisResults.add(e.toString());
                        }
                    }
                    future.update(true);
                    EditItem.processNotifyLogic(future,
                            messages.getString("LinkedEventUpdater"),
                            getCalendarFromCache(future.calendar_id, calendarCache),
                            parser,
                            false,
                            locale, messages, new ItemSaveResult(messages), getServletContext(),
                            logger, user, false, previouslyApproved);
                } catch (SQLException ex) {
                    problems.add(rowPrefix);
                    problems.add(ex.toString());
                    WebApp.log(messages.getString("LinkedEventUpdater"),
                            ex);
                    out.println("<dt>" + htmlEncode(rowPrefix)
                            + "<dd>" + htmlEncode(ex.toString()) + "</dd>");
                }
            }
        }
        results.append("</tbody></table>");
        out.println("<h3>" + messages.getString("Results") + "</h3>" + results.toString());
        calendarCache.clear();
        customFieldCache.clear();
        if (!problems.isEmpty()) {
            StringBuilder sb = new StringBuilder(2048);
            sb.append(messages.getString("LinkedEventUpdater")).append('\n');
            problems.forEach((s) -> sb.append(s).append('\n'));
            logger.logObjectMessage(updatedEvent, sb.toString());
        }
        return numUpdated;
    }

    /**
     * checks a item for possible resource conflicts
     * @return true if resource conflicts are detected, false otherwise
     */
    private boolean checkResourceConflicts(calitem future, ResourceBundle messages, List<String> thisResults) {
        List<ResourceConflict> rConflicts = new ArrayList<>();
        for (calitemresource r : future.getResources()) {
            rConflicts.addAll(future.getResourceConflicts(r.resource_id, r.qty_used));
        }
        if (!rConflicts.isEmpty()) {
            thisResults.add(messages.getString("ResourceConflictsDetected"));
            for (ResourceConflict conflict : rConflicts) {
                resource res = conflict.conflictResource;
                StringBuilder sb = new StringBuilder(128);
                sb.append(messages.getString("Resource")).append(": ").append(res.resource_name);
                if (res.qty_oh > 1) {
                    sb.append(" (").append(res.qty_oh).
                            append(')');
                }
                sb.append(messages.getString("Date")).append(": ").
                        append(conflict.dateOccurrence.toString(10)).
                        append(' ').append(messages.getString("Title")).
                        append(": ").append(conflict.itemDescr);
                thisResults.add(sb.toString());
            }
        }
        return !rConflicts.isEmpty();
    }

    /**
     * updates the resources
     * @return true if changes were made
     */
    private boolean changeResources(calitemresource[][] resourceDiffs, calitem future, User user) {
        boolean modified = false;

        for (int x = 0; x < 2; x++) {
            for (calitemresource r : resourceDiffs[x]) {
                modified |= future.addResource(r.resource_id, user.user_id, r.qty_used);
            }
        }
        for (calitemresource r : resourceDiffs[2]) {
            modified |= future.deleteResource(r.resource_id);
        }
        return modified;
    }

    /**
     * get the Calendar from cache (or by db retrieval and then stuff into the cache)
     * @param calendar_id the calendar id to get
     * @param calendarCache the cache of previously retrieved Calendars
     * @return the designated Calendar
     */
    private calendar getCalendarFromCache(int calendar_id,
            Map<Integer, calendar> calendarCache) {
        Integer cid = Integer.valueOf(calendar_id);
        calendar c = calendarCache.get(cid);
        if (c == null) {
            c = new calendar(calendar_id);
            calendarCache.put(cid, c);
        }
        return c;
    }

    /**
     * Get the custom field names for the calendar from cache 
     * (or by db retrieval and then stuff into the cache)
     * 
     * @param calendar_id the calendar_id to reference
     * @param customFieldCache the cache
     * @return Set of the names of the custom fields
     */
    private Set<String> getCustomFieldsFromCache(int calendar_id,
            Map<Integer, Set<String>> customFieldCache) {
        Integer cid = Integer.valueOf(calendar_id);
        Set<String> fields = customFieldCache.get(cid);
        if (fields == null) {
            //no entry in cache
            fields = new HashSet<>();
            List<caltabs> ctabs = caltabs.getItemsForCalendar(calendar_id);
            for (caltabs t : ctabs) {
                //push all unique field names into set
                for (String name : new XMLInputTab(t.xml_doc).getFieldNames(null)) {
                    fields.add(name);
                }
            }
            customFieldCache.put(cid, fields);
        }
        return fields;
    }

    /**
     *
     * @param rollupDiffs differences between the originalEvent and currentEvent
     * @param oref the item being modified
     * @param user the user making the update
     * @param calendarCache Used to get calendar that are contained in titem object
     * @return true if changes were made
     */
    private boolean changeRollups(calitemcalendar[][] rollupDiffs, calitem oref,
            User user, Map<Integer, calendar> calendarCache) {
        boolean modified = false;
        if (rollupDiffs[0].length == 0 && rollupDiffs[1].length == 0) {
            //no rollup changes so bail
            return modified;
        }
        List<calitemcalendar> refRollups = oref.getRollups();
        for (calitemcalendar c : rollupDiffs[0]) {
            boolean addNew = true;
            for (calitemcalendar cirollup : refRollups) {
                if (cirollup.calendar_id == c.calendar_id) {
                    addNew = false;
                    break;
                }
            }
            if (addNew) {
                //rollup not found in ref so add it
                modified = true;
                int appRollupFlag = 0;
                //approval flag 8 on the calendar gives the rollup flag 1
                if ((getCalendarFromCache(c.calendar_id, calendarCache).getApprovalFlags(user)
                        & 8) == 8) {
                    appRollupFlag = 1;
                }
                oref.addRollup(c.calendar_id, appRollupFlag);
            }
        }
        for (calitemcalendar c : rollupDiffs[1]) {
            boolean removeExisting = false;
            for (calitemcalendar cirollup : refRollups) {
                if (cirollup.calendar_id == c.calendar_id) {
                    removeExisting = true;
                    break;
                }
            }
            if (removeExisting) {
                modified = true;
                oref.removeRollup(c.calendar_id);
            }
        }
        return modified;
    }

    private boolean changeAttachments(calitemattachments[][] attachDiffs, calitem oref) {
        boolean modified = false;
        for (int docpart = 0; docpart < 2; docpart++) {
            for (calitemattachments cica : attachDiffs[docpart]) {
                calitemattachments ref = oref.getAttachment(cica.attachment_id);
                if (ref == null) {
                    ref = oref.addAttachment(new attachments(cica.attachment_id));
                    modified = true;
                }
                if (cica.file_name == null) {
                    if (ref.file_name != null) {
                        ref.file_name = null;
                        modified = true;
                    }
                } else if (!cica.file_name.equals(ref.file_name)) {
                    ref.file_name = cica.file_name;
                    modified = true;
                }
                if (cica.description == null) {
                    if (ref.description != null) {
                        ref.description = null;
                        modified = true;
                    }
                } else if (!cica.description.equals(ref.description)) {
                    ref.description = cica.description;
                    modified = true;
                }
            } // end for attach/deleted for doc part
        } // end for docpart
        for (calitemattachments cica : attachDiffs[2]) {
            //any attachments now deleted?
            modified |= oref.deleteAttachment(cica.attachment_id);
        }
        return modified;
    }

    /**
     * Replicates the changes to the designated future instance
     *
     * @param fieldDiffs differences between the baseCalRef and the future reference 
     * @param baseCalRef the reference base calendar item to compare the future backref against
     * @param future the instance to receive the differences in the fieldDiffs
     * @param customFieldCache a local cache for the calendar
     * @param problems a list to add any problems encountered
     * @param messages ResourceBundle to get messages
     * @return true if anything was actually modified
     */
    private boolean changeFields(Map<Field, Object> fieldDiffs, calitem updatedEvent,
            calitem baseCalRef, calitem future, Map<Integer, Set<String>> customFieldCache,
            List<String> problems, ResourceBundle messages, Locale locale) {
        boolean replaced = false;
        String[] fieldsToIgnore;
        if (future.link_type == 2) {
            fieldsToIgnore = new String[]{"calendar_id", "ending_date", "ending_time", "itemguid", "link_type", "parent_item", "seq_value", "starting_date", "starting_time"};
            replaced |= processSetupTeardown(updatedEvent, baseCalRef, future, fieldDiffs, problems, messages, locale);

        } else { //Instance
            fieldsToIgnore = new String[]{"ending_date", "exceptions", "itemguid", "link_type", "parent_item", "rec_type", "seq_value", "starting_date"};

        }

        for (Map.Entry<Field, Object> entry : fieldDiffs.entrySet()) {
            Field f = entry.getKey();
            String fieldName = f.getName();
            Object fromVal = entry.getValue();
            if (Arrays.binarySearch(fieldsToIgnore, fieldName) < 0) {
                //OK to process this
                if ("xml_data".equals(fieldName)) {
                    replaced |= processCustomFields(updatedEvent, baseCalRef, future, customFieldCache);
                } else {
                    try {
                        f.set(future, fromVal);
                        replaced = true;
                    } catch (IllegalAccessException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
        }
        return replaced;
    }

    /**
     * Handles setting fields for setup/teardown types
     */
    private boolean processSetupTeardown(calitem updatedRef, calitem baseRef, calitem future,
            Map<Field, Object> fieldDiffs, List<String> problems,
            ResourceBundle messages, Locale locale) {
        Field sdf = getFieldByName("starting_date", fieldDiffs);
        Field stf = getFieldByName("starting_time", fieldDiffs);
        Field edf = getFieldByName("ending_date", fieldDiffs);
        Field etf = getFieldByName("ending_time", fieldDiffs);
        if (sdf != null || stf != null || edf != null || etf != null) {
            //some sort of date/time change
            boolean replaced = true;
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            Calendar c = Calendar.getInstance(locale);
            if (future.getType() == 3) {
                //all day type
                //dates and times are kept in separate fields, so they are combined here
                Date oldref = getDate(updatedRef.starting_date, updatedRef.starting_time, c, locale);
                Date newref = getDate(future.starting_date, future.starting_time, c, locale);
                //positions the calendar on the base value the offset is added to
                getDate(baseRef.starting_date, baseRef.starting_time, c, locale);
                c.add(Calendar.MILLISECOND, (int) (newref.getTime() - oldref.getTime()));
                future.starting_time = df.format(c.getTime());
                future.starting_date = new SaneDate(c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                //now end date
                oldref = getDate(updatedRef.ending_date, updatedRef.ending_time, c, locale);
                newref = getDate(future.ending_date, future.ending_time, c, locale);
                getDate(baseRef.ending_date, baseRef.ending_time, c, locale);
                c.add(Calendar.MILLISECOND, (int) (newref.getTime() - oldref.getTime()));
                future.ending_time = df.format(c.getTime());
                future.ending_date = new SaneDate(c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            } else {
                //not all day type
                if (edf != null) {
                    future.ending_date = baseRef.ending_date;
                }
                if (sdf != null) {
                    future.starting_date = baseRef.starting_date;
                }
                for (int x = 0; x < 2; x++) {
                    Field timef = x == 0 ? stf : etf;
                    if (timef != null) {
                        try {
                            //now handle the times
                            String oldValue = (String) timef.get(future);
                            String changeVal = (String) timef.get(baseRef);
                            String newVal = (String) timef.get(updatedRef);
                            if (changeVal == null) {
                                //setting to change from value to null
                                timef.set(future, null);
                            } else if (oldValue == null || newVal == null) {
                                problems.add("Unable to adjust Setup/Teardown Field: "
                                        + messages.getString(timef.getName())
                                        + " because information is missing. Setting value to :"
                                        + changeVal);
                                timef.set(future, changeVal);
                            } else {
                                Date oldRef = getDate(null, newVal, c, locale);
                                Date oldFuture = getDate(null, oldValue, c, locale);
                                Date modRef = getDate(null, changeVal, c, locale);
                                if (oldRef.getTime() == oldFuture.getTime()) {
                                    //at time of prior change, the values matched so replace
                                    //simply set the string field the same and move on
                                    timef.set(future, changeVal);
                                } else {
                                    //keep the future item's offset from the reference time
                                    long currVal = modRef.getTime();
                                    if (x == 0) {
                                        //setup so do minus
                                        currVal = currVal
                                                - (oldRef.getTime() - oldFuture.getTime());
                                    } else {
                                        //teardown so do plus
                                        currVal = currVal
                                                + (oldFuture.getTime() - oldRef.getTime());
                                    }
                                    timef.set(future, df.format(new Date(currVal)));
                                }
                            }
                        } catch (IllegalAccessException ex) {
                            ex.printStackTrace(System.err);
                        }
                    }
                }
            }
            return replaced;
        }
        return false;
    }

    /**
     * Sets the calendar to the given date (if any) and time, with seconds cleared,
     * and returns it as a Date
     */
    private Date getDate(SaneDate date, String time, Calendar c, Locale locale) {
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (date != null) {
            c.set(Calendar.YEAR, date.getYear());
            c.set(Calendar.MONTH, date.getMonth() - 1);
            c.set(Calendar.DAY_OF_MONTH, date.getDay());
        }
        if (time == null) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
        } else {
            int x = TimeUtils.parseTime(time, locale);
            c.set(Calendar.HOUR_OF_DAY, x / 100);
            c.set(Calendar.MINUTE, x % 100);
        }
        return new Date(c.getTimeInMillis());
    }

    /**
     * get a Field by name from the fieldDiffs set of fields
     * @return the field whose name matches or null if not found
     */
    private Field getFieldByName(String fieldName, Map<Field, Object> fieldDiffs) {
        Field f = null;
        for (Field candidate : fieldDiffs.keySet()) {
            if (fieldName.equals(candidate.getName())) {
                //got a hit
                f = candidate;
                break;
            }
        }
        return f;

    }

    /**
     * Modifies any custom field changes in a future instance to match the before/after of the update
     */
    private boolean processCustomFields(calitem updatedRef, calitem baseRef,
            calitem future, Map<Integer, Set<String>> customFieldCache) {
        boolean replaced = false;
        Set<String> baseCustomFields = getCustomFieldsFromCache(baseRef.calendar_id, customFieldCache);
        Set<String> futureCustomFields = getCustomFieldsFromCache(future.calendar_id, customFieldCache);
        if (baseCustomFields.isEmpty()) {
            return replaced;
        }
        Properties baseProp = baseRef.getXMLTabData();
        Properties updatedProp = updatedRef.getXMLTabData();
        Properties futureProp = future.getXMLTabData();
        for (String key : baseCustomFields) {
            if (futureCustomFields.contains(key)) {
                //there is a key in the future that matches to a key in the base
                //need to check to see if a field MODIFIED by this specific user

                if (!baseProp.containsKey(key)) {
                    //not in the base, but maybe the updated was non-null
                    if (updatedProp.containsKey(key)) {
                        //the field was updated from "not exists" to "exists" so remove the field
                        replaced = true;
                        futureProp.remove(key);
                    }
                    //could be mutually not exists so skip to next field
                    continue;
                }
                //yip, the field name existed in base instance, so check it out
                String basePropVal = baseProp.getProperty(key, "");
                String updPropVal = updatedProp.getProperty(key, "");
                String futPropVal = futureProp.getProperty(key, "");
                if (basePropVal.equals(updPropVal)) {
                    //skip to next property, no change to this user's value
                    continue;
                }
                if (basePropVal.equals(futPropVal)) {
                    //skip to next, because of values is equal then was already changed
                    //if equal, was retrieved/posted/processed
                    continue;
                }
                replaced = true;
                if (basePropVal.length() == 0) {
                    futureProp.remove(key);
                } else {
                    futureProp.put(key, basePropVal);
                }
            }
        }
        if (replaced) {
            future.setXMLFromProperties(futureProp);
        }
        return replaced;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        User user = getUser(request, response);
        if (user == null) {
            return;
        }
        if ("send".equals(request.getParameter("action"))) {
            processMailResults(user, request, response);
        } else {
            doGet(request, response);
        }
    }

    /**
     * Responds to the AJAX call to send results of the updates to the user's email address
     */
    private void processMailResults(User user, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle messages = getResourceBundle(locale);
        MHMail mail = WebApp.getMailer();
        mail.addRecipient(user.email_address);
        mail.setSubject(messages.getString("LinkedEventUpdater"));
        //now get the body and remove the button element
        String htmlBody = request.getParameter("content").
                replaceAll("<button .*</button>", "");
        //table styling is supplied as CSS
        String css = "table { border-collapse: collapse;}\n"
                + "table,th,td {border: 1px solid;}\n"
                + "th,td {padding: 4px;}";
        htmlBody = "<html><head><style type=\"text/css\">"
                + css + "</style><body>"
                + htmlBody + "</body></html>";
        mail.setBody(htmlBody);

        //the reply is JSON
        JSONObject json = new JSONObject();
        try {
            mail.sendSMTP();
            json.put("result", messages.getString("MessageSendSucceeded"));
        } catch (MessagingException ex) {
            json.put("result", ex.toString());
            WebApp.log("Error sending Results!", ex);
        }
        //now reply with the string result
        response.setContentType("application/json");
        PrintWriter out = getPrintWriter(request, response);
        out.println(json.toString(4));
        out.close();
    }
}
