package com.milator.cdaily.servlet;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.xml.XMLInputTab;
import com.milator.security.ReportedSecurityException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Provides the ability to create and edit entries in the calendar.
 */
public class EditItem extends CalServlet
{

    /**
     * Used to render the HTML the user sees for this servlet.
     * 
     * @param thisevent - which event are we showing the user?
     * @param vect_tabs - a list with all of the tabs associated to this item - or likely associated to this item's calendar. 
     * @param tabControls - a map with the HTML input controls 
     * @param requestParams - the request parameters passed into this page. 
     * @param u - the current authenticated user 
     * @param rb - the resource bundle to use to be properly localized
     * @return the HTML of the edit form
     */
    private static String getHTMLForm(calitem thisevent, List<caltabs> vect_tabs, Map<caltabs, XMLInputTab> tabControls, HttpServletRequest requestParams, User u, Locale locale, ResourceBundle rb)
    {
        final HttpSession session = requestParams.getSession();
        final StringBuffer sb = new StringBuffer(8192);
        sb.append("<FORM ID=IDFrmEditItem NAME=\"frmEditItem\" METHOD=\"Post\" Action=\"EditItem.html\"");
        sb.append(" onsubmit=\"return setupFormFieldsForSave();\"");
        final StringBuilder customTabs = new StringBuilder(128);
        if (!vect_tabs.isEmpty())
        {
            for (caltabs thisTab : vect_tabs)
            {
                final XMLInputTab controls = tabControls.get(thisTab);
                final String eventsAsString = controls.getEventsAsString(2);
                if (eventsAsString != null)
                {
                    sb.append(' ').append(eventsAsString);
                }
                customTabs.append(thisTab.xmldoc_id).append(',');
            }
            customTabs.setLength(customTabs.length() - 1);// remove the extra comma afterward
        }
        sb.append(">\n");

        String userSuppliedLabel = null;
        String returnDestination;
        synchronized (session)
        {
            returnDestination = (String)session.getAttribute("ReturnDestination");
        }
        if (returnDestination == null)
        {
            ParameterParser requestData = new ParameterParser(requestParams, "UTF-8");
            requestData.setTimeFormat24("24".equals(WebApp.getProperty("TimeFormat")));
            returnDestination = requestData.getStringParameter("ReturnDestination", u.isEnabled() ? "Welcome.html" : "View.html");
            userSuppliedLabel = requestData.getStringParameter("ReturnLabel", "ReturnHome");
            synchronized (session)
            {
                session.setAttribute("ReturnDestination", returnDestination);
                session.setAttribute("ReturnLabel", userSuppliedLabel);
            }
        }
        else
        {
            synchronized (session)
            {
                userSuppliedLabel = (String)session.getAttribute("ReturnLabel");
            }
        }
        sb.append("<INPUT NAME=\"cal_item_id\" TYPE=\"Hidden\" VALUE=\"").append(thisevent.cal_item_id).append("\">\n");
        sb.append("<INPUT NAME=\"change_comments\" TYPE=\"hidden\" VALUE=\"\">\n");
        sb.append("<INPUT ID=IDrefresh_form NAME=\"refresh_form\" TYPE=HIDDEN VALUE=\"0\">");
        sb.append("<INPUT ID=IDcustom_tabs TYPE=HIDDEN NAME=\"custom_tabs\" VALUE=\"").append(customTabs).append("\">\n");
        sb.append("<INPUT NAME=\"notify_immediately\" TYPE=\"hidden\" VALUE=\"0\">\n"); // may be used to defer email notice until later
        sb.append("<INPUT NAME=\"VDATA\" TYPE=TEXT CLASS=PrintTitle VALUE=\"\">\n");// anti-robot measure.


        sb.append("<BR><TABLE Class=FormWrapper>\n\n");

        sb.append("<TR><TH Class=Title>");
        if (thisevent.cal_item_id > 0)
        {
            sb.append(rb.getString("EditCalendarItem"));
            if (thisevent.link_type == 2)
            {
                sb.append(" - ").append(rb.getString("SetupTeardown"));
            }
        }
        else
        {
            sb.append(rb.getString("AddItem"));
        }

        // Output Icons
        sb.append("<DIV Class=IconContainer>");
        getReturnIcon(userSuppliedLabel, sb, rb);
        if (thisevent.cal_item_id > 0)
        {
            sb.append(CSSIcons.getIcon("list", "if (fChanged) { return mustSave(); } else popItem(" + thisevent.cal_item_id + ");", rb.getString("Preview")).toString());
            if (WebApp.isFeatureAvailable(Feature.USER_REMINDERS) && u.checkSystemSecurity("tok_CreateReminders"))
            {
                sb.append(CSSIcons.getIcon("alarm", "if (fChanged) { return mustSave(); } else popReminder(" + (thisevent.parent_item == 0 ? thisevent.cal_item_id : thisevent.parent_item) + "," + (u.isEnabled() ? "1" : "0") + ");", rb.getString("CreateEditReminders")).toString());
            }
            CSSIcons.CSSIcon ical = CSSIcons.getLinkIcon("ical", "iCal/" + Integer.toString(thisevent.cal_item_id) + ".ics?integral=" + (u.isEnabled() ? "1" : "0"), rb.getString("iCalExport"));
            ical.setAttribute("onclick", "if (fChanged) { return mustSave(); }");
            ical.setId("IDiCalExport");
            sb.append(ical.toString());
            if(thisevent.approved == 1 && WebApp.isFeatureEnabled(Feature.SOCIAL_MEDIA) && !MediaAccount.getAuthenticatedAccountsUserCanUse(u.user_id).isEmpty())
                sb.append(CSSIcons.getIcon("social_media", "if (fChanged) { return mustSave(); } else showMediaPostsWindow(" + thisevent.cal_item_id + ");", rb.getString("CreateSocialMediaPost")).toString());
        }
        sb.append(CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();", rb.getString("Save")).toString());
        if (thisevent.cal_item_id > 0)
        {
            sb.append(CSSIcons.getIcon("new",         "document.getElementById('IDbtnAddNew').click();", rb.getString("AddNewItem")))
              .append(CSSIcons.getIcon("copy",        "document.getElementById('IDbtnCopy').click();", rb.getString("CopyEvent")));
            sb.append(CSSIcons.getIcon("delete_x", "document.getElementById('IDbtnDelete').click();", rb.getString("Delete")));
        }
        sb.append(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADD_EDIT_EVENTS, rb).toString());
        sb.append(getCssHelpLink("EditItem.htm", CSSIcons.ICONSIZE_NORMAL, rb));
        sb.append("</DIV></TH></TR>");

        sb.append("<TR><TD>");
        appendPageTab(requestParams, sb, thisevent, vect_tabs, tabControls, u, locale, rb, TimeZone.getTimeZone(getDisplayTZ(requestParams, u)));
        sb.append("</TD></TR>\n");

        /* 
         * Begin Button Handling 
         */
        sb.append("<TR><TH Class=Controls>");
        sb.append("<INPUT onclick=\"return initiateSave();\" ID=IDbtnSaveChanges TYPE=\"SUBMIT\" AccessKey=\"").append(rb.getString("SaveAccessKey")).append("\" NAME=\"btnSubmit\" Value=\"").append(rb.getString("Save")).append("\">");
        if (thisevent.cal_item_id > 0)
        {
            sb.append(" <INPUT ID=IDbtnAddNew TYPE=\"Button\" NAME=\"btnAdd\" VALUE=\"").append(rb.getString("AddNewItem")).append("\" onClick=\"document.frmAddItem.submit();\"> ");
            sb.append("<INPUT ID=IDbtnCopy TYPE=BUTTON NAME=btnCopy VALUE=\"").append(rb.getString("CopyEvent")).append("\" onClick=\"return copyEvent();\">");
            sb.append(" <INPUT TYPE=\"SUBMIT\" formnovalidate onClick=\"return popDeleteConfirm();\" ID=IDbtnDelete NAME=\"btnSubmit\" VALUE=\"").append(rb.getString("Delete")).append("\"> ");
        }

        sb.append("<INPUT ID=IDbtnReturn onclick=\"return manualWarn();\" TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"").append(rb.getString(userSuppliedLabel)).append("\"> ");
        sb.append("<INPUT TYPE=\"Hidden\" Name=\"ReturnLabel\" VALUE=\"").append(userSuppliedLabel).append("\">");
        sb.append("<INPUT TYPE=\"Hidden\" Name=\"ReturnDestination\" VALUE=\"");
        htmlEncode(returnDestination, sb).append("\">");

        sb.append("</TH></TR>");
        sb.append("</TABLE></FORM>");// finish off the form;
        sb.append(getResourceQuantityForm(requestParams, rb));
        getDeleteCommentsDiv(rb, sb);
        getSaveCommentsDiv(rb, sb);
        sb.append("\n<FORM Name=frmAddItem Method=POST Action=\"EditItem.html\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"ReturnLabel\" VALUE=\"").append(userSuppliedLabel).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"ReturnDestination\" VALUE=\"").append(CalHelper.htmlEncode(returnDestination)).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"cal_item_id\" VALUE=\"-1\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"calendar_id\" VALUE=\"").append(thisevent.calendar_id).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"cboItemType\" VALUE=\"").append(thisevent.getType()).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"tz_string\" VALUE=\"").append(thisevent.tz_string == null ? WebApp.getTimeZone().getID() : thisevent.tz_string).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"style_id\" VALUE=\"").append(thisevent.style_id).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"privacy_opts\" VALUE=\"").append(thisevent.privacy_opts).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"item_type_id\" Value=\"").append(thisevent.item_type_id).append("\">");
        if (thisevent.add_info_url != null)
            sb.append("<INPUT TYPE=\"Hidden\" Name=\"add_info_url\" VALUE=\"").append(CalHelper.htmlEncode(thisevent.add_info_url)).append("\">");
        if (thisevent.contact_name != null)
            sb.append("<INPUT TYPE=\"Hidden\" Name=\"contact_name\" VALUE=\"").append(CalHelper.htmlEncode(thisevent.contact_name)).append("\">");
        if (thisevent.contact_info != null)
            sb.append("<INPUT TYPE=\"Hidden\" Name=\"contact_info\" VALUE=\"").append(CalHelper.htmlEncode(thisevent.contact_info)).append("\">");
        sb.append("<INPUT TYPE=\"Hidden\" NAME=\"btnSubmit\" VALUE=\"").append(rb.getString("AddNewItem")).append("\"></FORM>\n");
        return sb.toString();
    }
    /**
     * Generate HTML to popup the Delete Comments DIV
     * @param rb - lang pack to use
     * @param sb - where to append to.
     */
    private static void getDeleteCommentsDiv(ResourceBundle rb, StringBuffer sb)
    {
        sb.append("<DIV ID=DeleteCommentsDialog data-dojo-type=\"dijit/Dialog\" style=\"display: none; width: 550px; height: 350px;\">").
           append("<FORM NAME=frmDeleteComments>").
           append("<TABLE STYLE=\"margin-top:1em;\" Class=FormWrapper><TR><TH Class=Title>").append(rb.getString("Delete")).append("<DIV Class=IconContainer>").
           append(getCssHelpLink("ItemDelConfirm.htm", "CSSIconMedium", rb)).append("</DIV>").
           append("</TH></TR><TR><TD><BR>").
           append("<TEXTAREA PLACEHOLDER=\"").append(rb.getString("ItemDelConfirm")).append("\" ID=IDtaDeleteComments ROWS=6 COLS=60></TEXTAREA><BR><BR></TD></TR><TR><TH Class=Controls>").
           append("<INPUT onclick=\"acceptDlgResult(2);\" TYPE=BUTTON NAME=btnConfDelete VALUE=\"").append(rb.getString("Delete")).append("\"> ").
           append("<INPUT onclick=\"dijit.registry.byId('DeleteCommentsDialog').hide();\" TYPE=BUTTON NAME=btnCancel VALUE=\"").append(rb.getString("Cancel")).append("\">").
           append("</TH></TR></TABLE></FORM></DIV>\n");

    }
    /**
     * Generate HTML to popup the Save Comments DIV
     * @param rb - lang pack to use
     * @param sb - where to append to.
     */
    private static void getSaveCommentsDiv(ResourceBundle rb, StringBuffer sb)
    {
        sb.append("<DIV ID=SaveCommentsDialog data-dojo-type=\"dijit/Dialog\" style=\"display: none; width: 550px; height: 350px;\">").
           append("<FORM NAME=frmSaveComments>").
           append("<TABLE STYLE=\"margin-top:1em;\" Class=FormWrapper><TR><TH Class=Title>").append(rb.getString("ChangeComments")).append("<DIV Class=IconContainer>").
           append(getCssHelpLink("EditItem_Notification.htm", "CSSIconMedium", rb)).append("</DIV>").
           append("</TH></TR><TR><TD><BR>").
           append("<TEXTAREA PLACEHOLDER=\"").append(rb.getString("ChangeCommentsPlaceholder")).append("\" ID=IDtaSaveComments ROWS=6 COLS=60></TEXTAREA><BR><BR>").
           append("<LABEL><INPUT TYPE=CHECKBOX NAME=chkNotify ID=IDchkNotifyImmediately VALUE=\"1\"> ").append(rb.getString("NotifyImmediately")).append("</LABEL><BR><BR>").
           append("</TD></TR><TR><TH Class=Controls>").
           append("<INPUT onclick=\"acceptDlgResult(3);\" TYPE=BUTTON NAME=btnConfSave VALUE=\"").append(rb.getString("Save")).append("\"> ").
           append("<INPUT onclick=\"dijit.registry.byId('SaveCommentsDialog').hide();\" TYPE=BUTTON NAME=btnCancel VALUE=\"").append(rb.getString("Cancel")).append("\">").
           append("</TH></TR></TABLE></FORM></DIV>\n");
    }
    

    /**
     * Users will often cut off the beginning or ending of an event. If we are very close to the beginning or ending time,
     * assume that this was the intention. If we did not do this, round trips from the server to the browser and back again would
     * cause the possibility of slight differences from the original time and the time input by the user.
     * 
     * @param start_millis - the start time in millis of the event before rounding occurs.
     * @param duration_millis - the total millis this work day represents.
     * @return a calendar object with hours and minutes rounded to the nearest interval, depending on the duration.
     */
    private static Calendar roundTime(long start_millis, long duration_millis, TimeZone tz)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(new Date(start_millis));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);        
        
        int mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        final long duration_minutes = duration_millis / 60000;
        final int [][] control_values = 
           {{        0,  1440,    15},    // Less than one day, round to a quarter of an hour.
            {     1441,  2880,    30},    // Up to two days, round to a half hour.
            {     2881, 10080,    60},    // Up to one week, round to the nearest hour.
            {    10081, 20160,    60 * 4},// Up to two weeks, round to the nearest four hours.
            {    20161,  0x7FFFFFFF, 60 * 24}}; // More than two weeks - round to whole days. 
        int round_to = 5;
        for (int ii = 0; ii < control_values.length; ii++)
        {
            if (duration_minutes >= control_values[ii][0] && duration_minutes <= control_values[ii][1])
            {
                round_to = control_values[ii][2];
                break;//faster than continuing to loop through other control values.
            }
        }
        final int excess_intervals = mins % round_to;
        if (excess_intervals > round_to/2)//closer to the next interval than the previous one
            mins += round_to - excess_intervals;
        else
            mins -= excess_intervals;
        if (mins == 1440)
        {
            mins = 0;
            cal.add(Calendar.DATE, 1);
        }
        
        cal.set(Calendar.HOUR_OF_DAY, mins / 60);
        cal.set(Calendar.MINUTE, mins % 60);
        return cal;
    }

    /**
     * When the end user creates new items by doing dragging in the calendar, the calling page sets the dates and times the user dragged on.
     * Given all those parameters, set the start and stop date and time to the appropriate values.
     */
    private static void setupStartStopTime(calitem thisevent, ParameterParser p, Locale l, TimeZone tz)
    {
        final DateFormat io_format = WebApp.getTimeFormat(DateFormat.SHORT, l);
        io_format.setTimeZone(tz);
        final double start_pct = Double.parseDouble(p.getParameter("start_percent"));
        final double stop_pct = start_pct + Double.parseDouble(p.getParameter("duration_percent"));
        final long divcount = p.getIntParameter("divcount", 1);
        final long day_duration = p.getLongParameter("day_duration");
        final long planner_start_millis = p.getLongParameter("planner_start_millis");
        final double percent_per_day = 1.0 / divcount; 
        
        long start_millis = planner_start_millis;
        double start_percent = start_pct;
        while (start_percent >= percent_per_day)
        {
            start_millis += 86400000L;
            start_percent -= percent_per_day;
        }
        if (start_percent > 0)
        {
            if (Math.abs(start_percent - percent_per_day) < 0.002)
                start_millis += 86400000L;
            else
                start_millis += (start_percent / percent_per_day) * day_duration;
        }            
        final long duration_millis = divcount * 86400000L;
        final Calendar start_date = roundTime(start_millis, duration_millis, tz);
        thisevent.starting_date = new SaneDate(start_date);
        /*
         * Only set the starting time field if not midnight of that particular day.
         */
        if (start_date.get(Calendar.HOUR_OF_DAY) != 0 || start_date.get(Calendar.MINUTE) != 0 )
            thisevent.starting_time = io_format.format(start_date.getTime());

        long stop_millis = planner_start_millis;
        double stop_percent = stop_pct;
        while (stop_percent > percent_per_day)
        {
            stop_millis += 86400000L;
            stop_percent -= percent_per_day;
        }
        if (stop_percent > 0)
        {
            stop_millis += (stop_percent / percent_per_day) * day_duration;
        }            
        final Calendar stop_date = roundTime(stop_millis, duration_millis, tz);
        thisevent.ending_date = new SaneDate(stop_date);
        /*
         * Only set the ending time field if not midnight of that particular day.
         */
        if (stop_date.get(Calendar.HOUR_OF_DAY) != 0 || stop_date.get(Calendar.MINUTE) != 0)
            thisevent.ending_time = io_format.format(stop_date.getTime());
        else
        {    // otherwise if at midnight, set the ending date to one day prior - avoids timeless events becoming multiday.
             thisevent.ending_date.add(-1);
             if (thisevent.ending_date.before(thisevent.starting_date))
                 thisevent.ending_date = thisevent.starting_date;
        }
    }

    /**
     * If the passed parameters include the value "quick_add_resources" and this parameter value is not blank, then assume the 
     * quick add feature was used on the view pages to add a resource and for each index include that resource to the item.
     * 
     * @param thisevent - the event to add resources to
     * @param quick_add_resources - the parsed parameter value of quick_add_resources.
     * @param quick_add_quantity - the quantity the user wants for these new resources.
     */
    private static void quickAddResources(calitem thisevent, final String quick_add_resources, final int quick_add_quantity)
    {
        if(quick_add_resources != null)
        {
            final String [] res_id_list = quick_add_resources.split(",");
            for(int ii = 0; ii < res_id_list.length; ii++)
                thisevent.addResource(Integer.parseInt(res_id_list[ii]), quick_add_quantity);            
        }
    }
    
    /**
     * Checks for a property, RequiredResourceTypes. If set, then this represents a list of resource types to whom resources
     * of this type must be present at least once. If not found, and this property is set, a SQLException will be thrown.
     * 
     * @param thisitem - the item whose resources are checked
     * @throws SQLException
     */
    public static void checkRequiredResourceTypes(calitem thisitem, ResourceBundle rb) throws SQLException
    {
        int [] required_resource_types = null;
        final String req_resource_type_str = WebApp.getProperty("RequiredResourceTypes");
        if (req_resource_type_str != null)
        {
            required_resource_types = StringUtil.crackIntList(req_resource_type_str);
            //next, get the list of resources allocated to this item
            final Vector allocated_resources = thisitem.getResources(false);//don't need HTML, we're just checking ids
            final StringBuilder resources_not_found = new StringBuilder();
            for (int resource_type_id : required_resource_types)
            {
                // for each value in the required resource types, check to see if it's in the allocated resources list.
                boolean found = false;
                for (int ar_loop = 0; ar_loop < allocated_resources.size(); ar_loop++)
                {
                    calitemresource item_resource = (calitemresource)allocated_resources.get(ar_loop);
                    if (item_resource.resource_type_id == resource_type_id)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found) // add this resource name to the list of missing items.
                    resources_not_found.append(new resourcetype(resource_type_id).type_description).append(", ");
            }//end for loop through required resource types 
            if (resources_not_found.length() > 0)
            {
                final MessageFormat mf = new MessageFormat(rb.getString("RequiredResourceTypesErrorMsg"));
                resources_not_found.setLength(resources_not_found.length() - 2);//remove trailing COMMA SPACE
                final String err_msg = mf.format(new Object [] {resources_not_found.toString()}, new StringBuffer(256), null).toString(); 
                throw new SQLException(err_msg);
            }
        }        
    }

    /**
     * Called when a user submits a change to this event.
     * If a robot inserts into VDATA, set error code to Unauthorized and return.
     * If the user asked for a new item, a new event is set up and displayed.
     * If a user has pressed the delete button, then this method deletes the event and no other code is reached.
     * If the user pressed the return button, redirect to the return destination.
     * Otherwise, if the cal_item_id parameter was supplied, a save is done and a call to doGet is done.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        User u = getUser(request, response, true);
        Logger l = null;
        if (u == null)
            return;
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle rb = getResourceBundle(locale);
        l = new Logger(u, rb, request);

        /*
         * If the user submits with anything in VDATA it is most likely a robot attack! 
         */
        String v_check = request.getParameter("VDATA");
        if (v_check != null && v_check.length() > 0)
        {
            WebApp.notifySecurityException(new ReportedSecurityException("Robot Input Detected", new HttpServletRequest[] {request}). 
                addDetail("User Name", u.user_name). 
                setRateLimitKey(request.getServerName() + "-" + request.getRemoteAddr()));
            l.logBoth("Detected Input From Robot. IP:" + request.getRemoteAddr() + " User-Agent:" + request.getHeader("User-Agent"));
            response.sendError(javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED);//Reject the post
            return;
        }
        
        final ParameterParser p = new ParameterParser(request, "UTF-8");
        final String submitText = p.getParameter("btnSubmit");
        final HttpSession session = request.getSession();
        String return_destination = null;
        synchronized (session)
        {
            return_destination = (String)session.getAttribute("ReturnDestination");
        }
        if (rb.getString("AddItem").equals(submitText) || rb.getString("AddNewItem").equals(submitText))//if creating a new event, create it and do a preview
        {
            if (CalDisplayServlet.canUserUseAnyCalendars(u, session))
            {
                doGet(request, response, setupNewEvent(request, locale, u));
            }
            else
            {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }
        else if (rb.getString("Delete").equals(submitText))
        {
            if (deleteEvent(request, response, u, locale, rb, this.getServletContext()))
            {
                if (return_destination != null)
                {
                    response.sendRedirect(return_destination);
                }
            }
            return;
        }
        else if (p.getParameter("ReturnLabel") != null && rb.getString(p.getParameter("ReturnLabel")).equals(submitText))//if user clicked the path back to the return destination, respect it.
        {
            response.sendRedirect(request.getParameter("ReturnDestination"));
            return;
        }
        else if (!p.parameterPresent("cal_item_id"))// if they did not supply an event to edit, redirect to their return destination.
        {
            if (return_destination != null)
            {
                response.sendRedirect(return_destination);
            }
            return;
        }
        else
        {
            calitem thisevent = monolithicSave(request, u, locale, rb, this.getServletContext(), l);//may set the SEND_ERROR attribute.
            Integer send_error = (Integer)request.getAttribute("SEND_ERROR");
            if (send_error != null)
            {
                response.sendError(send_error);
            }
            else
            {
                doGet(request, response, thisevent);// do normal display processing.
            }
        }
    }    
}
