package com.milator.cdaily.servlet;

import com.MilaTor.numeric.MathUtil;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.SelectOption;
import com.MilaTor.servlet.dojo.amd.DijitComboBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitFilteringSelectAMD;
import com.MilaTor.servlet.dojo.amd.DijitTimeTextBoxAMD;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calcalendar;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemcalendar;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.WebApp;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

public class EditItem extends CalServlet
{
    protected static AdaptiveMover getRollupMover(calitem item, HttpServletRequest request, User user, ResourceBundle rb)
    {
        AdaptiveMover am = new AdaptiveMover();
        if (request != null) am.setUserAgent(request.getHeader("User-Agent"));
        am.setName("rollup_list");

        am.setAvailableItemsLabel(rb.getString("AvailableCalendars"));
        am.setSelectedItemsLabel(rb.getString("SelectedCalendars"));
        Vector calendars = calendar.getItems();
        int[] iDsUserHasToPropose = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");
        int[] iDsIncludingEdit = calcalendar.getIDsIncludingThisChild(item.calendar_id);
        if(item.cal_item_id > 0  && request.getAttribute("ChangingCalendar") == null) // editing an existing item without changing calendar
        {
            calendar cal;
            calitemcalendar rollupItem;
            for (Object calendar1 : calendars)
            {
                cal = (calendar) calendar1;
                if (cal.calendar_id == item.calendar_id) continue; // skip the item's own calendar

                rollupItem = item.getRollupItem(cal.calendar_id);
                if (rollupItem == null)
                {
                    if (cal.calendar_id != item.calendar_id &&
                            (Arrays.binarySearch(iDsUserHasToPropose, cal.calendar_id) >= 0
                                    || Arrays.binarySearch(iDsIncludingEdit, cal.calendar_id) >= 0))
                    {
                        am.addAvailableItem(cal);
                    }
                }
                else
                {
                    SelectOption so = am.addSelectedItem(cal);
                    if (rollupItem.approved_state != 1) so.setClass("UnapprovedEvent");
                    if (Arrays.binarySearch(iDsUserHasToPropose, cal.calendar_id) < 0 && Arrays.binarySearch(iDsIncludingEdit, cal.calendar_id) < 0)
                        so.setDisabled(true);
                }
            }
        }
        else // new item, or calendar being changed
        {
            for (Object calendar1 : calendars)
            {
                calendar cal = (calendar) calendar1;
                if (cal.calendar_id == item.calendar_id) continue; // skip the item's own calendar

                if (Arrays.binarySearch(iDsIncludingEdit, cal.calendar_id) >= 0)
                    am.addSelectedItem(cal);
                else if (Arrays.binarySearch(iDsUserHasToPropose, cal.calendar_id) >= 0)
                    am.addAvailableItem(cal);
            }
        }
        return am;
    }

    private static void getRollupsTab(calitem item, HttpServletRequest request, User user, ResourceBundle rb, StringBuffer sb)
    {
        AdaptiveMover am = getRollupMover(item, request, user, rb);
        am.setSize(Math.min(MathUtil.max(new int[]{am.availableItemCount(), am.selectedItemCount(), 5}), 10));
        sb.append("<tr ID=\"RowIncludedCalendars\"><th>").append(rb.getString("IncludedCalendars")).append("</th><td colspan=3>").append(am.toString()).append("</td></tr>");
    }




    private static void getLocationTab(calitem item, User user, ResourceBundle rb, StringBuffer sb)
    {
        location loc = (item.location_id == null) ? null : new location(item.location_id.intValue());

        DijitComboBoxAMD location_entry;

        sb.append("\n<tr><th>").append(rb.getString("Location")).append("</th><td colspan=3>");
        sb.append("\n<table class=WrappedForm>");


        boolean bAllowChange = user.checkSecurity(32784, -1, "tok_Add");
        if (bAllowChange)
        {
            location_entry = new DijitComboBoxAMD();
            location_entry.setName("location_name");
            location_entry.addAll(location.getItems());
            if (loc == null)
            {
                location_entry.setAttribute("value", "");
                location_entry.setAttribute("placeholder", rb.getString("SelectOrEnterLocation"));
            }
            else
            {
                location_entry.setCurrentValue(loc.location_id);
            }
        }
        else
        {
            location_entry = new DijitFilteringSelectAMD();
            location_entry.setName("location_id");
            location_entry.addOption(Integer.MIN_VALUE,"");
            location_entry.setAttribute("placeholder", rb.getString("SelectLocation"));
            location_entry.addAll(location.getItems());
            if (loc != null) location_entry.setCurrentValue(loc.location_id);
        }

        location_entry.setDojoProperty("queryExpr", "*${0}*");
        location_entry.setStyle("width: 54ex;");


        sb.append("<tr><th><label for=\"").append(location_entry.getID())
                .append("\">").append(rb.getString("Name")).append("</label></th><td>");


        sb.append(location_entry.toString());

        sb.append("</td></tr><tr><th><label for=IDLocationAddress>").append(rb.getString("Address")).append("</label></th><td>")
                .append("<input type=text ")
                .append("style=\"width: 60ex;\" name=location_address id=IDLocationAddress value=\"");
        if (loc != null && loc.location_address != null) htmlEncode(loc.location_address, sb);
        sb.append('"');
        if (! bAllowChange || (loc != null && loc.isFlagSet(1))) sb.append(" readonly");


        sb.append("> <A style=\"text-decoration: underline;\" onclick=\"popMap(document.getElementById('IDLocationAddress').value,'").append(WebApp.getProperty("MapURL", "http://maps.google.com/?q=")).append("');\">")
                .append(rb.getString("Map")).append("</A>")
                .append("\n<script type=\"text/javascript\">\n")
                .append("require([\"dojo/ready\",\"dijit/registry\",\"dojo/on\"],function(ready,registry,on){  ")
                .append("ready(function() { on(registry.byId('").append(location_entry.getID())
                .append("'),\"change\",function(newvalue){ locationUpdateHandler(newvalue); }); }); }); ")
                .append("\n</script>");
        sb.append("</td></tr>");
        sb.append("</table>\n</td></tr>");
    }

    private static void updateLocation(calitem item, ParameterParser request, Locale locale, User user, HttpServletRequest http_request) throws SQLException
    {
        if (request.parameterHasValue("location_id"))
        {
            int location_id = request.getIntParameter("location_id");
            if (location_id == Integer.MIN_VALUE)
                item.location_id = null;
            else
                item.location_id = location_id;
        }
        else
        {
            String location_name = request.getStringParameter("location_name");
            if (location_name == null)
            {
                item.location_id = null;
            }
            else  // non-null location name
            {
                location loc = location.getByName(location_name, locale);

                boolean bNewRecord = false;
                if (loc == null)
                {
                    bNewRecord = true;
                    loc = new location();
                    loc.location_name = location_name;
                }

                if (!loc.isFlagSet(1))
                {
                    if (request.parameterPresent("longitude")) loc.longitude = Double.valueOf(request.getStringParameter("longitude"));
                    if (request.parameterPresent("latitude")) loc.latitude = Double.valueOf(request.getStringParameter("latitude"));
                    loc.location_address = request.getStringParameter("location_address");
                    loc.update();
                    if (bNewRecord)
                    {
                        objectsecurity.setCreatorDefaultPermissions(32784, loc.location_id, user);
                        objectsecurity.setGroupDefaultPermissions(32784, loc.location_id, user.user_id);

                        if (WebApp.getBooleanProperty("MinimalSecurityMode"))
                        {
                            int public_id = WebApp.getPublicUserID(http_request);
                            if (public_id > 0 && public_id != user.user_id)
                                objectsecurity.setEntityPermissions(2, WebApp.getPublicUserID(http_request), 32784, loc.location_id, false);
                        }
                    }
                }
                item.location_id = loc.location_id;
            }
        }
    }


    private static void getGeneralTab(calitem item, StringBuffer sb, User user, ResourceBundle rb, Locale clientlocale, TimeZone clienttz)
    {
        calendar cal = new calendar(item.calendar_id);
        int[] iDsUserHasToPropose;
        StringBuilder deferredHiddenFields = new StringBuilder();

        iDsUserHasToPropose = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");
        int sidebyside = 0;


        if (item.cal_item_id > 0 && WebApp.getBooleanProperty("DisplayEventID", false))
        {
            sb.append("<TR><TH SCOPE=\"row\">").append(rb.getString("ID")).append("</TH><TD COLSPAN=3>").append(item.cal_item_id).append("</TD></TR>\n");
        }

        if (iDsUserHasToPropose.length == 1)
        {
            deferredHiddenFields.append("<input type=hidden name=calendar_id value=\"").append(iDsUserHasToPropose[0]).append("\">\n");
        }
        else
        {
           sb.append("<tr><th><label for=idcalendar_id>")
                   .append(rb.getString("Calendar")).append("</label></th><td colspan=3>");

            CalHelper.getCalendarDropdown(
                    (item.calendar_id > 0)
                            ? item.calendar_id
                            : ((user.default_calendar == null)
                            ? item.calendar_id
                            : user.default_calendar.intValue()),
                    user.user_id, "calendar_id", "refreshCalendarDependents(frmEditItem.calendar_id);", "tok_Use", sb);

            sb.append("</td></tr>\n");
         }


        sb.append("<TR ID=\"IDTitleRow\"><TH><LABEL FOR=idDescription ID=IDDescriptionLabel>")
                .append(rb.getString("Title")).append("</LABEL>");

          sb.append("</TH><TD COLSPAN=3><input id=idDescription TYPE=Text autofocus required ")
                  .append("maxlength=\"").append(item.getColumnDisplaySize("description", 80)).append("\" ")
                  .append("style=\"width: 80%;\" ")
                  .append(" name=\"description\" value=\"");
            htmlEncode(item.description, sb).append("\" ").append("placeholder=\"");
            htmlEncode(rb.getString("Title_PlaceHolder"), sb);
            sb.append("\"></TD></TR>\n");

        int filter_flags = cal.getApprovalFlags(user);

        sb.append("<TR>");
        if((filter_flags & 2) == 2)
        {
            sidebyside++;
            sb.append("<TH><LABEL FOR=idApproved>").append(rb.getString("Approved")).append("</LABEL>");
            sb.append("</TH><TD>");

            boolean bAutoApprove = (filter_flags & 1) == 1;

            sb.append("<input id=idApproved type=checkbox ")
                    .append("name=\"approved\" value=\"1\"")
                    .append(((item.approved == 1) || ((filter_flags & 8) == 8 && item.cal_item_id <= 0))
                            ? " checked"
                            : "")
                    .append(bAutoApprove ? "" : " disabled").append('>');
            if (bAutoApprove) sb.append("<input type=hidden name=use_approved_checkbox value=\"1\">");

            sb.append("</TD>");

        }
        else
        {
            deferredHiddenFields.append("<input type=hidden name=approved value=\"1\">");
        }


        if (user.isEnabled())
        {
            sb.append("<TH><LABEL FOR=\"IDprivacy_opts\">").append(rb.getString("Privacy")).append("</LABEL></TH><TD>");
            getPrivacyDropDown("privacy_opts", item.privacy_opts, rb, sb);
            sb.append("</TD>");
            sidebyside++;
        }
        if (sidebyside % 2 == 0)
            sb.append("\n</TR><TR>\n");


        if (! WebApp.getBooleanProperty("TieItemStyleToItemType") && user.checkSecurity(32768, item.calendar_id, "tok_AssignItemStyle"))
        {
            sidebyside++;
            sb.append("<TH><LABEL FOR=\"idstyle_id\">").append(rb.getString("ItemStyle")).append("</LABEL></TH><TD>").
                    append(CalHelper.getStyleDropDown("style_id", item.style_id, rb, false))
                    .append("</TD>");
            if (sidebyside % 2 == 0)
                sb.append("\n</TR><TR>\n");
        }

        iDsUserHasToPropose = objectsecurity.getIDsUserHasTokenFor(user.user_id, 32772, "tok_Use");
        if (iDsUserHasToPropose.length == 1)
        {
            deferredHiddenFields.append("<INPUT TYPE=HIDDEN NAME=item_type_id VALUE=\"").append(iDsUserHasToPropose[0]).append("\">\n");
            if (sidebyside % 2 == 1)
                sb.append("<TD COLSPAN=2>&nbsp;</TD>");
        }
        else
        {
            sidebyside++;
            sb.append("<TH><LABEL FOR=iditem_type_id>").append(rb.getString("ItemType")).append("</LABEL></TH><TD")
                .append((sidebyside % 2 == 1) ? " COLSPAN=3" : "").append('>');
            getCalItemTypeDropDown(item.item_type_id, sb, user.user_id);
            sb.append("</TD>");
        }

        sb.append("</TR>");

        // the date groups are hidden for every item type except type 3
        boolean hideDateFields = item.getType() != 3;

        DijitDateTextBoxAMD startDate = new DijitDateTextBoxAMD(item.starting_date, clientlocale);
        startDate.setName("starting_date");
        if (item.cal_item_id < 1) startDate.addEvent("onblur", "setEndDate();"); // Prevent setEndDate from doing its thing when editing an existing item

        sb.append("<TR ID=\"IDStartRow\"><TH><LABEL FOR=IDstarting_date ID=\"IDStartingDateLabel\">").append(rb.getString("Start")).append("</LABEL>");

        sb.append("</TH><TD COLSPAN=3><SPAN ID=IDchkGroupStartDate Class=CheckboxGrouping");

        sb.append((hideDateFields) ? " STYLE=\"display:none;\"" : "");
        sb.append('>')
                .append(rb.getString("Date")).append(' ').append(startDate.toString()).append("</SPAN>");

        sb.append("<SPAN CLASS=CheckboxGrouping><LABEL STYLE=\"margin-left: 2em;\" FOR=IDstarting_time>")
                .append(rb.getString("Time"))
                .append("</LABEL> ");
        boolean h24 = "24".equals(WebApp.getProperty("TimeFormat"));
        String tid = WebApp.getProperty("TimeInputDevice", "Picker");
        boolean usePicker = "Picker".equals(tid);


        if (usePicker)
        {
            DijitTimeTextBoxAMD starttime = new DijitTimeTextBoxAMD(item.starting_time, clientlocale);
            starttime.set24Hour(h24);
            starttime.setName("starting_time");
            starttime.setDojoProperty("selectOnClick",true);
            starttime.addEvent("onblur", "setDefaultEndTime();");
            sb.append(starttime.toString());
        }
        else
        {
            sb.append("<input type=\"").append(tid.substring(0,4)).append("\" ")
                    .append("size=12 ")
                    .append("maxlength=").append(item.getColumnDisplaySize("starting_time", 12)).append(' ')
                    .append("name=\"starting_time\" ")
                    .append("id=\"IDstarting_time\" ")
                    .append("value=\"").append((item.starting_time == null) ? "" : item.starting_time ).append("\">");
        }
        sb.append("</SPAN></TD></TR>\n");


        sb.append("<TR><TH>").append(rb.getString("End")).append("</TH><TD COLSPAN=3>");
        DijitDateTextBoxAMD enddate = new DijitDateTextBoxAMD(item.ending_date, clientlocale);
        enddate.setName("ending_date");

        sb.append("<SPAN CLASS=CheckboxGrouping ID=IDchkGroupEndDate")
                .append((hideDateFields) ? " STYLE=\"display:none;\"" : "")
                .append("><LABEL FOR=IDending_date>").append(rb.getString("Date")).append("</LABEL> ")
                .append(enddate.toString()).append("</SPAN>");

        sb.append("<SPAN Class=CheckboxGrouping><LABEL STYLE=\"margin-left: 2em;\" FOR=IDending_time>").append(rb.getString("Time")).append("</LABEL> ");
        if (usePicker)
        {
            DijitTimeTextBoxAMD endtime = new DijitTimeTextBoxAMD(item.ending_time, clientlocale);
            endtime.setName("ending_time");
            endtime.set24Hour(h24);
            endtime.setDojoProperty("selectOnClick",true);
            sb.append(endtime.toString());
        }
        else
        {
            sb.append("<input type=\"").append(tid.substring(0,4)).append("\" size=\"12\" ")
                    .append("maxlength=\"").append(item.getColumnDisplaySize("ending_time", 12)).append("\" ")
                    .append("name=ending_time ID=IDending_time ")
                    .append("value=\"").append((item.ending_time == null) ? "" : item.ending_time).append("\">");
        }
        sb.append("</SPAN></TD></TR>\n");

        if (WebApp.getBooleanProperty("EnableTZSupport"))
        {
        	String tzString = ((item.tz_string == null) ? clienttz.getID() : item.tz_string);
        	sb.append("<TR><TH><LABEL FOR=IDtz_string>").append(rb.getString("TimeZone"))
        	  .append("</LABEL></TH><TD COLSPAN=3>")
        	  .append(CalHelper.getTZDropDown("tz_string", tzString))
        	  .append("</TD></TR>\n") ;
       	}


        sb.append("<TR ID=trContactName><TH><LABEL FOR=idContactName>")
                .append(rb.getString("ContactName"))
                .append("</LABEL>");

        sb.append("</TH><TD COLSPAN=3><INPUT STYLE=\"width: 80%;\" ID=idContactName MAXLENGTH=\"")
                .append(item.getColumnDisplaySize("contact_name", 128)).append("\" TYPE=Text ")
                .append("Name=contact_name value=\"");
        htmlEncode(item.contact_name, sb).append("\">");
        if(item.cal_item_id < 1 && user.isEnabled())
        {
            sb.append("<input style=\"margin-left: 1em;\" type=button id=idBtnAddMe onclick=\"addMeScript();\" value=\"")
                    .append(rb.getString("AddMe")).append("\" title=\"");
            htmlEncode(rb.getString("AddMe_PlaceHolder"), sb).append("\">");
        }
        sb.append("</TD></TR>\n");

        sb.append("<TR ID=trContactInfo><TH><LABEL ID=IDlblContactInfo FOR=idContactInfo>").append(rb.getString("ContactInfo")).append("</LABEL>")
          .append("</TH><TD COLSPAN=3>")
          .append("<INPUT STYLE=\"width: 80%;\" ID=idContactInfo TYPE=Text autocapitalize=\"none\" autocorrect=\"off\" ").append("MAXLENGTH=\"").append(item.getColumnDisplaySize("contact_info", 128)).append("\" ")
          .append("Name=contact_info value=\"");
        htmlEncode(item.contact_info, sb).append("\"></TD></TR>\n");

        sb.append("<TR ID=trAddlInfo><TH><LABEL FOR=idAddlInfo>").append(rb.getString("AddlInfo")).append("</LABEL></TH><TD COLSPAN=3>")
          .append("<input autocapitalize=\"none\" autocorrect=\"off\" id=idAddlInfo style=\"width: 80%;\" ")
          .append(" maxlength=\"").append(item.getColumnDisplaySize("add_info_url", 128)).append("\" type=text Name=add_info_url ")
          .append("placeholder=\"")
            .append(rb.getString("AddlInfoURL_PlaceHolder")).append("\" ")
          .append("value=\"");
        htmlEncode(MHUtil.NVL(item.add_info_url), sb).append("\">\n");
        if(deferredHiddenFields.length() > 0) sb.append(deferredHiddenFields);
        sb.append("</TD></TR>\n");
    }



}
