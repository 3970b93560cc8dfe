/*
 * Serves the mobile add and edit form for one calendar item: doGet picks or builds the item,
 * checks access, and writes the whole HTML page with Dojo mobile widgets, and doPost deletes or
 * saves the item through EditItem and then calls doGet to draw the form again. doGet can take its
 * item and save result from request attributes ("CurrentItem" and the ItemSaveResult class name),
 * and it removes the item attribute once read. The private draw methods each write one section of
 * the form in a fixed order onto the same PrintWriter. Most of them read fields of the same
 * calitem. getToggleBlock supplies the expand and collapse icons that several collapsible sections
 * share. The form posts back to MobileEditItem.html with the hidden cal_item_id. For a new item
 * that value is -1. After an editseries request it is the id of the item that the series edit
 * produced.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.HTMLSelectElement;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.business.ItemSaveResult;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.ResourceMover;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * The Edit Item form for the mobile calendar.
 * 
 */
public class MobileEditItem extends MobileServlet
{

    /** Enable debug code if true. */
    private static final boolean DEBUG = false;

    /**
     * Handle HTTP POST calls to this servlet.
     * 
     * @param req
     *            the servlet request
     * @param response
     *            the servlet response
     * @throws IOException
     *             if there is a problem communicating with the client.
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse response) throws IOException
    {
        // A null user ends the request at once; this method writes nothing further in that case.
        final User user = getUser(req, response, true);
        if (user == null)
        {
            return;
        }
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle res = getResourceBundle(locale);
        Logger appLog = new Logger(user, res, req);

        // VDATA is the text input written empty with the Hidden class near the top of the form.
        // Any non-empty value is treated as robot input. The user agent is logged, and the form is
        // redrawn through doGet with nothing deleted or saved.
        String robotInputIndicator = req.getParameter("VDATA");
        if (robotInputIndicator != null && robotInputIndicator.length() > 0)
        {
            appLog.logBoth("Detected Input From Robot.  User-Agent:" + req.getHeader("User-Agent"));
            // restart processing so that a GET request is processed.
            doGet(req, response);
            return;
        }
        // The action depends on the submitted btnSubmit value. Only the localized Delete text
        // deletes. Any other value, or none at all, saves. The heading's save icon calls
        // form.submit(), which sends no submit-button value, so it always reaches the save branch.
        ParameterParser pp = new ParameterParser(req, "UTF-8");
        String btnSubmit = pp.getParameter("btnSubmit");
        if (res.getString("Delete").equals(btnSubmit))
        {
            // A successful delete redirects to the calendar view. When deleteEvent returns false,
            // this method returns without drawing the form again.
            if (EditItem.deleteEvent(req, response, user, locale, res, getServletContext()))
            {
                response.sendRedirect("ViewMobile.html");
                return;
            }
            return;
        } else
        {
            // After monolithicSave, control falls through to doGet, so the same response shows the
            // form again. doGet uses any CurrentItem and ItemSaveResult request attributes that
            // are present at that point.
            EditItem.monolithicSave(req, user, locale, res, getServletContext(), appLog);
        }
        doGet(req, response);
    }

    /**
     * Handle HTTP GET calls to this servlet.
     * 
     * @param req
     *            the servlet request
     * @param response
     *            the servlet response
     * @throws IOException
     *             if there is a problem communicating with the client.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException
    {
        // The request is marked as mobile before the user lookup, so anything that reads request
        // attributes from here on can see it.
        req.setAttribute("FromMobile", "Yes");
        final User user = getUser(req, response, true);
        if (user == null)
        {
            return;
        }
        final ParameterParser pp = new ParameterParser(req, "UTF-8");
        // A missing cal_item_id becomes -1, which selects the new-item branch below unless a
        // carried-over item is in the request.
        int cal_item_id = pp.getIntParameter("cal_item_id", -1);
        // An item left in the request is taken and its attribute is removed. It is kept only when
        // it matches the requested id or when no positive id was asked for. Example: an attribute
        // item with id 42 and a cal_item_id parameter of 57 drops the attribute item, and item 57
        // is loaded from its id instead.
        calitem ci = (calitem) req.getAttribute("CurrentItem");
        if (ci != null)
        {
            req.removeAttribute("CurrentItem");
            if (ci.cal_item_id != cal_item_id && cal_item_id > 0)
            {
                ci = null;
            }
        }
        boolean newItem = false;

        // The user needs tok_Use on at least one calendar; otherwise the response is a redirect to
        // the mobile login page. The same count later decides between a calendar dropdown and a
        // hidden field.
        final int[] accessibleIDs = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");
        if (accessibleIDs.length == 0)
        {
            response.sendRedirect("MobileLogin.html");
            return;
        } else
        {
            Locale locale = getNegotiatedLocale(req);
            ResourceBundle res = getResourceBundle(locale);
            PrintWriter out = getPrintWriter(req, response);
            setContentType(response);
            setNoCache(response);
            // Expires 0, together with setNoCache, keeps the browser from reusing a stored copy of
            // a form that changes after each save.
            response.setDateHeader("Expires", 0);

            // Only a UseBDT cookie whose value is exactly "1" switches to the browser's native
            // date and time inputs. A missing cookie or any other value gives text inputs with
            // JavaScript pickers.
            Cookie bdtCookie = getCookie(req, "UseBDT");
            boolean bUseBDT = false;
            if (bdtCookie != null && "1".equals(bdtCookie.getValue()))
            {
                bUseBDT = true;
            }

            // The item comes from one of three sources: the request attribute, a fresh default
            // item when the id is negative, or the stored item with that id.
            if (ci != null)
            {
                // A carried-over item with an id of 0 or less is still unsaved, so the hidden
                // cal_item_id becomes -1 and the next post creates the item again instead of
                // updating one.
                newItem = ci.cal_item_id <= 0;
                cal_item_id = newItem ? -1 : ci.cal_item_id;
            } else if (cal_item_id < 0)
            {
                // Parameters may preset a resource, an item type and a date on the new item. Each
                // is applied only when it is present and allowed; otherwise the default from
                // setupNewEvent stays.
                newItem = true;

                // Set up a new item with its default values.
                ci = EditItem.setupNewEvent(req, locale, user);

                // Add the resource passed in, if the user may use it.

                if (pp.parameterPresent("resource_id"))
                {
                    // A present but unusable resource_id falls back to 0. The resource is added
                    // only when the user's tok_Use check on that id passes.
                    final int resource_id = pp.getIntParameter("resource_id", 0);
                    if (user.checkSecurity(32771, resource_id, "tok_Use"))
                    {
                        ci.addResource(resource_id, user.user_id);
                    }
                }

                // Use the item type passed in, if the user may use it.

                if (pp.parameterPresent("item_type_id"))
                {
                    int item_type_id = pp.getIntParameter("item_type_id", 0);
                    // The requested item type replaces the default only when the user passes the
                    // tok_Use check for it.
                    if (user.checkSecurity(32772, item_type_id, "tok_Use"))
                    {
                        ci.item_type_id = item_type_id;
                    }
                }

                // The integer date parameter is turned into a SaneDate and compared with today by
                // Julian day number. It sets both the start and end date only when it is strictly
                // later. Example: with today at day 2460000, an input of day 2460001 is used,
                // while day 2460000 or earlier keeps the defaults.
                if (pp.parameterPresent("date"))
                {
                    // explicit date was passed so use that if it is after today.
                    SaneDate inputDate = new SaneDate(pp.getIntParameter("date"));
                    SaneDate today = new SaneDate();
                    if (inputDate.getJulianDate() > today.getJulianDate())
                    {
                        // The locale is set on the date so that later toString(locale) calls write
                        // it in the user's date format.
                        inputDate.setLocale(locale);
                        ci.starting_date = inputDate;
                        ci.ending_date = inputDate;
                    }
                }

            } else
            {
                // An existing item is loaded by id, and a user who may not edit it is sent back to
                // the calendar view before anything is written.
                ci = new calitem(cal_item_id);
                // If the user doesn't have edit access for the item, do not allow edit.
                if (!ci.canUserEditItem(user))
                {
                    response.sendRedirect("ViewMobile.html");
                    return;
                }

                // we're working on an existing item. Check for the special case where we're
                // editing a series but changing a single instance. We have to create a
                // special item to do this.
                if (pp.parameterEquals("editseries", "1"))
                {
                    // With editseries=1, a single instance of a series is edited:
                    // getSpecificEditInstance returns an item for the given instance date.
                    // cal_item_id is updated so that the hidden field, and with it the next save,
                    // refers to that item and not the series.
                    SaneDate instanceDate = new SaneDate(pp.getIntParameter("instance"));
                    ci = calitem.getSpecificEditInstance(ci, instanceDate, user.user_id);
                    cal_item_id = ci.cal_item_id;
                } else if (pp.parameterEquals("editseries", "2"))
                {
                    // With editseries=2, getNewSeriesStart returns an item for a series that
                    // starts on the instance date. Its id is carried into the hidden field in the
                    // same way.
                    SaneDate newStart = new SaneDate(pp.getIntParameter("instance"));
                    ci = calitem.getNewSeriesStart(ci, newStart, user, res);
                    cal_item_id = ci.cal_item_id;
                }
            }

            // The approval flags are read for this user on the item's calendar. The form later
            // tests bits 1, 2 and 8 of them.
            calendar cal = new calendar(ci.calendar_id);
            int approval_flags = cal.getApprovalFlags(user);

            final String page_title;
            if (newItem)
            {
                page_title = res.getString("Add");
            } else
            {
                page_title = res.getString("Edit");
            }

            // The page title is the localized Add for new items and Edit otherwise, and the same
            // text heads the fixed top bar.
            out.println(getPageHead("", locale, page_title));

            out.println("<script type=\"text/javascript\">");
            // timeLocaleInfo is the JSON object built by getTimeLocaleInfo. The time pickers and
            // setDefaultEndTime on the page receive it.
            out.println("var timeLocaleInfo=" + getTimeLocaleInfo(locale, res, bUseBDT) + ";");
            // English locales get an undefined dateLocaleInfo; every other language gets the JSON
            // from getLocaleJSON for the date picker.
            if ("en".equals(locale.getLanguage()))
            {
                out.println("var dateLocaleInfo=undefined;");
            } else
            {
                out.println("var dateLocaleInfo=" + getLocaleJSON(locale, res, bUseBDT) + ";");
            }

            // Once the DOM is ready, the script clears oCache if it exists, shows the recurrence
            // controls for the item's current rec_type in IDRecurrenceDiv, and then parses the
            // Dojo widgets. That div is written later by drawRecurrenceBlock, which is why this
            // waits for domReady.
            out.println("require([\"dojox/mobile/parser\",\"dojox/mobile/compat\",\"dojox/mobile\",\"dijit/form/DataList\","
                    + "\"dojox/mobile/CheckBox\",\"dojox/mobile/RadioButton\", \"dojox/mobile/ComboBox\","
                    + "\"dojox/mobile/ScrollableView\",\"dojox/mobile/Heading\",\"dojox/mobile/deviceTheme\",\"dojo/domReady!\"],function(parser) {  \n"
                    + " if (oCache!=null && typeof(oCache)!='undefined') { oCache.clear(); } \n"
                    + "  setRecurrenceOptions('IDRecurrenceDiv'," + ci.rec_type + ");\n"
                    + " parser.parse();  \n }); // require\n");

            out.println("</script>");

            out.println("<div data-dojo-type=\"dojox/mobile/Heading\" data-dojo-props='fixed:\"top\"'>");

            // form.submit() does not fire the form's onsubmit handler, so the save icon calls
            // setupFormFieldsForSave itself and submits only when that returns true.
            out.println("<table><tr><td><h3 style=\"display: inline;\">" + page_title + "</h3></td><td>"
                    + CSSIcons.getIcon("save",
                            "if (setupFormFieldsForSave()) { return document.frmEditItem.submit(); }", res.getString("Save"))
                    + "</td>");

            // The Delete, New and reminder icons appear only for stored items, those with an id
            // greater than 0. The Delete icon runs the onclick of the hidden IDbtnSubmitDelete
            // button, which is written at the end of the form under the same condition. The
            // reminder icon also requires the USER_REMINDERS feature.
            if (ci.cal_item_id > 0)
            {
                out.println("<td>" + CSSIcons.getIcon("delete_x", "document.getElementById('IDbtnSubmitDelete').onclick();",
                        res.getString("Delete")) + "</td><td>"
                        + CSSIcons.getIcon("new", "window.location='MobileEditItem.html?cal_item_id=-1&;calendar_id="
                                + ci.calendar_id + "';", res.getString("AddNewItem"))
                        + "</td>"
                        + (WebApp.isFeatureAvailable(Feature.USER_REMINDERS) ? "<td>"
                                + CSSIcons.getIcon("alarm", "handleAction('EditReminders'," + ci.cal_item_id + ");",
                                        res.getString("EditReminder")) + "</td>"
                                : ""));
            }

            out.println("<td style=\"text-align: right;\">"
                    + CSSIcons.getIcon("ical", "window.location='ViewMobile.html';", res.getString("ReturnCalendar"))
                    + "</td>");

            out.println("</tr></table>");
            out.println("<br>");

            out.println("</div>");

            // Users who are not enabled get the extra PublicAdd class on the form. The form posts
            // to this page with onsubmit running the same field preparation as the save icon.
            out.println("<form id=IDFrmEditItem onsubmit=\"return setupFormFieldsForSave();\" name=frmEditItem Class=\"EditItem"
                    + (user.isEnabled() ? "" : " PublicAdd") + "\" METHOD=POST ACTION=\"MobileEditItem.html\">");

            // Flag to indicate this is a delete confirm operation.
            out.println("<input type=hidden name=\"delete_confirmed\" value='0'>");

            // Hidden input to hold the refresh indicator.
            out.println("<input id=IDrefresh_form NAME=\"refresh_form\" type=hidden value=\"0\">");
            // save the cal_item_id in a hidden field.

            out.println("<input id=IDcal_item_id type=hidden name=\"cal_item_id\" value=\"" + cal_item_id + "\">");

            // This VDATA field is written with an empty value and the Hidden class. doPost treats
            // any text in it as robot input.
            out.println("<input id=IDVDATA type=\"text\" name=\"VDATA\" class=\"Hidden\" value=\"\">");
            out.println("<div data-dojo-type=\"dojox/mobile/ScrollableView\">");

            // Messages from a save result in the request are shown through processISR, except when
            // refresh_form is "1".
            ItemSaveResult result = (ItemSaveResult) req.getAttribute(ItemSaveResult.class.getName());
            if (result != null && !"1".equals(req.getParameter("refresh_form")))
            {
                EditItem.processISR(ci, user, result, false, req, out, res);
            }
            // A calendar dropdown appears only when the user can use more than one calendar.
            // Changing it calls refreshCalendarDependents. With exactly one calendar, the item's
            // calendar_id goes in a hidden field.
            if (accessibleIDs.length > 1)
            {
                DropdownMaker ddm = new DropdownMaker();
                ddm.setName("calendar_id");
                ddm.addAll(calendar.getCalendarsUserHasTokenFor(user.user_id, "tok_Use"));
                ddm.setStyle("width: 95%;");
                ddm.setCurrentValue(ci.calendar_id);
                ddm.setOnChange("refreshCalendarDependents(document.frmEditItem.calendar_id);");
                out.println("<label ID=IDlblIDcalendar_id for=\"IDcalendar_id\">" + res.getString("Calendar") + "</label><br>"
                        + ddm.toString() + "<br>");
            } else
            {
                out.println("<input type=hidden name=\"calendar_id\" value=\"" + ci.calendar_id + "\">");
            }

            // The title is required and gets focus first. A null description shows the localized
            // placeholder instead of a value. maxlength comes from the column's display size, with
            // 128 as the fallback.
            out.println(
                    "<label ID=IDlblIDdescription FOR=IDdescription>" + res.getString("Title") + "</label><br>"
                            + "<input required autofocus type=\"text\" autocapitalize=\"words\" "
                            + "style=\"width: 90%;\" name=\"description\" id=\"IDdescription\""
                            + (ci.description == null ? " PLACEHOLDER=\"" + res.getString("EnterTitle") + "\""
                                    : " VALUE=\"" + htmlEncode(ci.description) + "\"")
                            + " maxlength=\"" + ci.getColumnDisplaySize("description", 128) + "\">");
            out.println("<br><label>" + res.getString("Start") + "</label><br>");

            // The native inputs take the date as toString(10) and the time from formatTime24.
            // Their onblur handlers pass true to setDefaultEndDate and setDefaultEndTime.
            if (bUseBDT)
            {
                out.println("<label ID=IDlblIDstarting_date FOR=IDstarting_date STYLE=\"margin-left: 5%;\">" + res.getString("Date")
                        + "</LABEL> <input onblur='setDefaultEndDate(true);' type=date class=DateTextBoxDevice NAME=starting_date ID=IDstarting_date VALUE=\""
                        + (ci.starting_date == null ? "" : ci.starting_date.toString(10)) + "\">");

                // When starting_time is null, the time input gets no VALUE attribute at all and
                // stays empty.
                out.println("<SPAN STYLE=\"white-space: nowrap; margin-left: 5%;\"><label ID=IDlblIDstarting_time FOR=IDstarting_time>"
                        + res.getString("Time") + "</LABEL> <INPUT TYPE=TIME Class=TimeInputDevice NAME=starting_time ID=IDstarting_time"
                        + (ci.starting_time == null ? ("")
                                : (" VALUE=\"" + formatTime24(ci.starting_time, locale) + "\" "))
                        + " onblur=\"setDefaultEndTime(timeLocaleInfo,true);\"></SPAN>");
                // need to start a new line below.
                out.println("<BR><label ID=IDlblEnd>" + res.getString("End") + "</label><br>");

                // write the date line again below it.
                out.println("<label ID=IDlblIDending_date FOR=IDending_date STYLE=\"margin-left: 5%;\">" + res.getString("Date")
                        + "</LABEL> <INPUT TYPE=DATE Class=DateTextBoxDevice NAME=ending_date ID=IDending_date VALUE=\""
                        + (ci.ending_date == null ? "" : ci.ending_date.toString(10)) + "\">");

                // write the time under the date again.
                out.println("<SPAN STYLE=\"white-space: nowrap; margin-left: 5%;\"><label ID=IDlblIDending_time FOR=IDending_time>"
                        + res.getString("Time") + "</LABEL> <INPUT TYPE=TIME Class=TimeInputDevice "
                        + "NAME=ending_time ID=IDending_time" + (ci.ending_time == null ? ("")
                                : (" VALUE=\"" + formatTime24(ci.ending_time, locale) + "\"")) + "></SPAN>");
            } else
            {
                // We do not have native date/time available so we have to do the date/time picker
                // thing.
                String formatString = SaneDate.getFormatString(locale).toLowerCase(locale);

                // In text mode, the Date label opens startCalendarPicker with the field's current
                // text, dateLocaleInfo and the target input id. The input shows the lowercased
                // locale format string as its placeholder.
                out.println(
                        "<SPAN ID=IDlblIDstarting_date onclick=\"startCalendarPicker(document.frmEditItem.starting_date.value,dateLocaleInfo,'IDstarting_date');\" "
                                + "Class=Active STYLE=\"margin-left: 5%;\">" + res.getString("Date") + "</SPAN> "
                                + "<INPUT onblur='setDefaultEndDate();' "
                                + "TYPE=TEXT PlaceHolder=\"" + formatString + "\" CLASS=DateTextBox NAME=starting_date ID=IDstarting_date "
                                + "VALUE=\"" + (ci.starting_date == null ? "" : ci.starting_date.toString(locale)) + "\">");
                // The time label opens startTimePicker, titled with StartTime, with the current
                // value and timeLocaleInfo. The stored time string is written HTML-encoded, as it
                // is, without the 24-hour conversion used in native mode.
                out.println("<SPAN STYLE=\"white-space: nowrap; margin-left: 5%;\"><SPAN Class=Active " + "onclick=\"startTimePicker('"
                        + res.getString("StartTime") + "',document.frmEditItem.starting_time.value,timeLocaleInfo,'IDstarting_time');\""
                        + " ID=IDlblIDstarting_time>" + res.getString("Time") + "</SPAN> <INPUT TYPE=TEXT Class=TimeInput NAME=starting_time "
                        + "ID=IDstarting_time   VALUE=\"" + (ci.starting_time == null ? "" : htmlEncode(ci.starting_time)) + "\" "
                        + "onblur=\"setDefaultEndTime(timeLocaleInfo);\"></SPAN>");

                // need to start a new line below.
                out.println("<BR><label ID=IDlblEnd>" + res.getString("End") + "</label><br>");

                // write the date line again below it.

                out.println("<SPAN ID=IDlblIDending_date Class=Active STYLE=\"margin-left: 5%;\" "
                        + "onclick=\"startCalendarPicker(document.frmEditItem.ending_date.value,dateLocaleInfo,'IDending_date');\""
                        + ">" + res.getString("Date") + "</SPAN> <INPUT TYPE=TEXT Class=DateTextBox  PlaceHolder=\"" + formatString
                        + "\" NAME=ending_date ID=IDending_date VALUE=\"" + (ci.ending_date == null ? "" : ci.ending_date.toString(locale))
                        + "\">");
                // write the time under the date again.
                out.println("<SPAN STYLE=\"white-space: nowrap; margin-left: 5%;\"><SPAN Class=Active "
                        + "ID=IDlblIDending_time onclick=\"startTimePicker('" + res.getString("EndTime")
                        + "',document.frmEditItem.ending_time.value,timeLocaleInfo,'IDending_time');\" >" + res.getString("Time")
                        + "</SPAN> <INPUT TYPE=TEXT Class=TimeInput NAME=ending_time ID=IDending_time   " + "VALUE=\""
                        + (ci.ending_time == null ? "" : htmlEncode(ci.ending_time)) + "\"></SPAN>");
            }

            // The approval block is shown only when bit 2 of the flags is set and the user is
            // enabled. Example: flags 3 with an enabled user shows it with working radios. Flags 2
            // shows it with both radios disabled. Flags 1 hides it.
            boolean hideApproval = !((approval_flags & 2) == 2
                    && user.isEnabled());
            if (newItem)
            {
                // it's a new item and this calendar defaults new items to approved.
                // do that automatically.
                if ((approval_flags & 8) == 8)
                {
                    // Bit 8 makes a new item approved before the radios are written, so Yes comes
                    // out checked.
                    ci.approved = 1;
                }
            }
            out.println("<DIV ID=IDApprovalDiv STYLE=\"display: " + (hideApproval ? "none" : "block") + ";\">");
            out.println("<label ID=IDlblApproved>" + res.getString("Approved") + "</label><br>");
            // Both approval radios are disabled unless bit 1 is set, and browsers do not submit
            // disabled controls. An approved value other than 0 or 1 leaves both radios unchecked.
            out.println("<INPUT data-dojo-type=\"dojox/mobile/RadioButton\" STYLE=\"margin-left: 5%;\" name=approved "
                    + "ID=IDApprovedYes TYPE=RADIO VALUE=\"1\"" + ((ci.approved == 1) ? " CHECKED" : "")
                    + (((approval_flags & 1) == 1) ? ""
                            : " DISABLED")
                    + "> <label ID=IDlvlIDApprovedYes FOR=IDApprovedYes>" + res.getString("Yes") + "</LABEL>");
            out.println("<INPUT data-dojo-type=\"dojox/mobile/RadioButton\" STYLE=\"margin-left: 5%;\" name=approved "
                    + "ID=IDApprovedNo TYPE=RADIO VALUE=\"0\"" + ((ci.approved == 0) ? " CHECKED" : "")
                    + (((approval_flags & 1) == 1) ? ""
                            : " DISABLED")
                    + "> <label ID=IDlblIDApprovedNo FOR=IDApprovedNo>" + res.getString("No") + "</LABEL>");
            out.println("</DIV>");

            // Generate a drop down on the item types for the current user for those item
            // types
            // on which they have tok_use.

            Vector item_types = calitemtypes.getItemsUserCanUse(user.user_id);
            // When the user can use exactly one item type, its id goes in a hidden field. In every
            // other case a dropdown of the usable types is drawn with the item's current type
            // selected.
            if (item_types.size() == 1)
            {
                // If there's only one, pass it in a hidden field.
                out.println("<INPUT ID=IDitem_type_id TYPE=HIDDEN NAME=item_type_id VALUE=\""
                        + ((calitemtypes) (item_types.elementAt(0))).item_type_id + "\">");
            } else
            {
                DropdownMaker ddm = new DropdownMaker();
                ddm.setName("item_type_id");
                ddm.addAll(item_types);
                ddm.setCurrentValue(ci.item_type_id);
                out.println("<BR><label ID=IDlblIDitem_type_id FOR=\"IDitem_type_id\">" + res.getString("ItemType") + "</label><br>"
                        + ddm.toString() + "<BR>");
            }

            // Allow the item to have a style unless the style is tied to the item type.
            if (!WebApp.getBooleanProperty("TieItemStyleToItemType"))
            {
                // The TieItemStyleToItemType property removes the style control entirely. Without
                // tok_AssignItemStyle on the item's calendar, the style div is hidden and its
                // dropdown disabled; the same check is evaluated twice.
                boolean canChangeColor = user.checkSecurity(32768, ci.calendar_id, "tok_AssignItemStyle");
                out.println("<DIV ID=IDItemStyleDiv STYLE=\"display: " + (canChangeColor ? "block" : "none") + ";\">");
                out.println("<label ID=IDlblidstyle_id FOR=\"idstyle_id\">" + res.getString("ItemStyle") + "</label><br>"
                        + CalHelper.getStyleDropDown("style_id", ci.style_id, res,
                                !user.checkSecurity(32768, ci.calendar_id, "tok_AssignItemStyle"))
                        + "</DIV>");
            }
            // Enabled users choose privacy from a dropdown. Other users post the item's current
            // privacy_opts back unchanged through a hidden field.
            boolean showPrivacySettings = user.isEnabled();
            if (showPrivacySettings)
            {
                out.println("<label ID=IDlblIDprivacy_opts FOR=\"IDprivacy_opts\">" + res.getString("Privacy") + "</label><br>"
                        + EditItem.getPrivacyDropDown("privacy_opts", ci.privacy_opts, res, new StringBuffer(512)).toString() + "<BR>");
            } else
            {
                out.println("<INPUT ID=IDprivacy_opts TYPE=HIDDEN NAME=privacy_opts VALUE=\"" + ci.privacy_opts + "\">");
            }
            // The contact block is always drawn. Locations and calendar rollup appear only when
            // their features are enabled.
            drawContactBlock(ci, user, res, out);
            if (WebApp.isFeatureEnabled(Feature.LOCATIONS))
            {
                drawLocationBlock(ci, user, res, out);
            }
            if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
            {
                // EditItem builds the rollup mover from the item and the request. It is written
                // under the IncludedCalendars label.
                AdaptiveMover mover = EditItem.getRollupMover(ci, req, user, res);
                out.println("<label ID=IDlblAlaCarte>" + res.getString("IncludedCalendars") + "</label><br>" + mover.toString() + "<br>");
            }
            // The URL input uses the add_info_url column size with a 128 fallback. It turns off
            // autocorrect and capitalization so typed addresses stay as entered.
            out.println("<label ID=IDlblIDadd_info_url FOR=\"IDadd_info_url\">" + res.getString("URL") + "</label><br>"
                    + "<INPUT STYLE=\"width: 90%;\" TYPE=URL ID=\"IDadd_info_url\" NAME=\"add_info_url\" MAXLENGTH=\""
                    + ci.getColumnDisplaySize("add_info_url", 128) + "\""
                    + (ci.add_info_url == null ? "" : " VALUE=\"" + htmlEncode(ci.add_info_url) + "\"")
                    + " autocorrect=\"off\" autocapitalize=\"none\">");
            // Place custom fields dialog here
            if (WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS))
            {
                // Enabled users see every custom field; for other users the tab filters its fields
                // with Boolean.TRUE.
                drawCustomFields(ci, user.isEnabled(), locale, res, out);
            }

            // draw long description area.

            String longDesc = ci.long_description;
            // With rich text enabled, a long description that contains an uppercase <BR> has every
            // <BR>, <BR/> or similar tag, in any letter case, replaced by a newline, so the plain
            // textarea shows line breaks.
            if (longDesc != null && WebApp.getBooleanProperty("EnableRichText", false))
            {
                if (longDesc.indexOf("<BR>") >= 0)
                {
                    longDesc = longDesc.replaceAll("(?i)<BR/*>", "\n");

                }
            }

            // The ExpandCollapse pattern takes one argument, the section name. Its result is the
            // tooltip of the toggle icons. The notes, contact, resources and exceptions sections
            // build their titles the same way.
            String descText = new MessageFormat(res.getString("ExpandCollapse"))
                    .format(new Object[]
                    { res.getString("Description") }, new StringBuffer(), null).toString();

            // The description textarea starts hidden. Its label and the icons from getToggleBlock
            // all call toggleElements with the same Expand, Collapse and textarea ids, so either
            // one shows or hides it.
            out.println(
                    "<table><tr><td><label id=IDlblIDlong_description class=Active onclick=\"toggleElements('IDlong_descriptionExpand',"
                            + "'IDlong_descriptionCollapse','IDlong_description');\" FOR=IDlong_description>" + res.getString("Description")
                            + "</label></td><td style=\"width: 32px;\">" + getToggleBlock("IDlong_description", descText) + "</td></tr>"
                            + "</table><textarea autocapitalize=\"sentences\" spellcheck=\"true\" name=\"long_description\" id=IDlong_description "
                            + "style=\"max-width: 100%; display: none; width: 90%; height: 5em;\">" + htmlEncode(longDesc) + "</textarea>");

            // Generate recurrence stuff here.
            out.println("<label ID=IDlblIDrec_type FOR=IDrec_type>" + res.getString("Recurrence") + "</label><br>");
            // The recurrence dropdown is filled from the parallel arrays TYPE_VALUES and
            // TYPE_STRINGS, so an index must mean the same entry in both.
            DropdownMaker ddm = new DropdownMaker();
            ddm.setName("rec_type");
            for (int i = 0; i < calitem.TYPE_VALUES.length; i++)
            {
                ddm.addOption(calitem.TYPE_VALUES[i], res.getString(calitem.TYPE_STRINGS[i]));
            }

            ddm.setCurrentValue(ci.rec_type);
            // A change of recurrence type runs setRecurrenceOptions with the new numeric value, as
            // the page-load script does with the stored rec_type.
            ddm.setOnChange("setRecurrenceOptions('IDRecurrenceDiv',parseInt(document.frmEditItem.rec_type.value));");
            out.println(ddm.toString() + "<BR>");

            // The recurrence, resource and internal-notes sections are written inside the
            // scrollable view before it is closed.
            drawRecurrenceBlock(ci, bUseBDT, locale, res, out);

            drawResourceBlock(req, user, ci, res, out);
            drawInternalNotesBlock(ci, res, out);
            out.println("</div>");
            // The real submit buttons sit in a hidden div, and the heading icons drive them.
            out.println("<div style=\"display: none;\">");
            out.println("<input class=Button id=IDbtnSubmitSave type=submit name=btnSubmit value=\"" + res.getString("Save") + "\">");
            if (ci.cal_item_id > 0)
            {
                // formnovalidate lets the delete button submit even when required fields such as
                // the title are empty.
                out.println("<input class=Button id=IDbtnSubmitDelete type=submit formnovalidate name=btnSubmit "
                        + "onclick=\"return popConfirmDelete();\" " + "VALUE=\"" + res.getString("Delete")
                        + "\" style=\"margin-left: 5px;\">");
            }
            out.println("</div>");
            out.println("</form>");
            // The resource quantity form is written after the edit form is closed, so its fields
            // are not part of the edit post.
            out.println(EditItem.getResourceQuantityForm(req, res));
            out.println("</body></html>");
            out.close();
        }
    }

    /**
     * Generate the "internal notes" section of the form.
     * 
     * @param ci
     *            the current item being processed.
     * @param res
     *            the current resource bundle
     * @param out
     *            the print writer on which to write the display.
     */
    private void drawInternalNotesBlock(calitem ci, ResourceBundle res, PrintWriter out)
    {
        // The internal notes textarea starts collapsed and uses the same label and toggle wiring
        // as the long description, under the IDinternal_notes ids.
        String noteText = new MessageFormat(res.getString("ExpandCollapse"))
                .format(new Object[]
                { res.getString("InternalNotes") }, new StringBuffer(), null).toString();
        out.println("<table><tr><td><label id=IDlblIDinternal_notes class=Active onclick=\"toggleElements('IDinternal_notesExpand',"
                + "'IDinternal_notesCollapse','IDinternal_notes');\" FOR=IDinternal_notes>" + res.getString("InternalNotes")
                + "</label></td><td style=\"width: 32px;\">" + getToggleBlock("IDinternal_notes", noteText)
                + "</td></tr></table><textarea autocapitalize=\"sentences\" spellcheck=\"true\" name=\"internal_notes\" id=IDinternal_notes "
                + "style=\"max-width: 100%; display: none; width: 90%; height: 5em;\">" + htmlEncode(ci.internal_notes) + "</textarea>");
    }

    /**
     * Draw the ability to assign this item to a location.
     * 
     * @param ci
     *            the item we're editing.
     * @param user
     *            the user that is currently logged on.
     * @param res
     *            the resource bundle for this locale.
     * @param out
     *            the PrintWriter on which to render the information.
     */
    private void drawLocationBlock(calitem ci, User user, ResourceBundle res, PrintWriter out)
    {
        // The tok_Add check, made with -1 as the id, chooses between the two modes. With it, the
        // user types or picks a location name. Without it, the user can only pick an existing
        // location by id.
        boolean canAddLocations = user.checkSecurity(32784, -1, "tok_Add");
        HTMLSelectElement select = new HTMLSelectElement();
        location l = null;
        // The current location is loaded only when the item has a location_id. Its name, id and
        // address prefill the controls below.
        if (ci.location_id != null)
        {
            l = new location(ci.location_id.intValue());
        }

        if (canAddLocations)
        {
            out.println("<label for=IDLocationName>" + res.getString("Location") + "</label><br>");
            select.setName("location_list");
            select.addAll(location.getItems());
            select.setAttribute("data-dojo-type", "dijit/form/DataList");
            // The DataList's id, locationList, is the list the ComboBox names. Its queryExpr wraps
            // the typed text in asterisks so it matches anywhere in a name, and autoComplete is
            // off, so new names can be typed freely and are posted as location_name.
            select.setAttribute("data-dojo-props", "id: 'locationList'");
            out.println(select.toString()
                    + "<input onchange=\"locationUpdateHandler(document.frmEditItem.location_name.value);\" "
                    + "name=\"location_name\""
                    + " placeholder=\"" + res.getString("SelectOrEnterLocation") + "\""
                    + " style=\"width: 85%; margin-left: 5%;\" type=\"text\" data-dojo-type=\"dojox/mobile/ComboBox\""
                    + " data-dojo-props='list:\"locationList\", queryExpr: \"*${0}*\",autoComplete: false' "
                    + (l == null ? "" : (" value=\"" + htmlEncode(l.location_name) + "\"")) + ">");

        } else
        {
            select.setName("location_id");
            // The blank first option, valued Integer.MIN_VALUE, is the no-location choice and
            // stays selected unless the item's location is preselected below.
            select.addOption(Integer.MIN_VALUE, "");
            select.addAll(location.getItems());
            select.setStyle("width: 85%; margin-left: 5%;");
            select.setAttribute("placeholder", res.getString("SelectLocation"));
            select.addEvent("onchange", "locationUpdateHandler(document.frmEditItem.location_id.value);");
            if (l != null)
            {
                select.setCurrentValue(l.location_id);
            }

            out.println("<label for=IDlocation_id>" + res.getString("Location") + "</label><br>");
            out.println(select.toString());
        }
        out.println("<br><label style=\"margin-left: 5%; font-size: small;\" for=IDLocationAddress>" + res.getString("Address")
                + "</label><br>");
        // The address is read-only in select mode, and also when the current location has flag 1
        // set. It is prefilled only when the location has an address.
        out.println("<input type=text style=\"margin-left: 5%; width: 85%;\" name=location_address id=\"IDLocationAddress\" "
                + ((!canAddLocations || (l != null && l.isFlagSet(1))) ? " readonly" : "")
                + ((l != null && l.location_address != null) ? (" VALUE=\"" + htmlEncode(l.location_address, new StringBuffer()).toString()
                        + "\"") : "")
                + "><br>");
    }

    /**
     * Generate the recurrence dialog.
     * 
     * @param ci
     *            the item being edited.
     * @param bUseBDT
     *            indicates whether browser date and time is enabled.
     * @param locale
     *            the locale for this user.
     * @param res
     *            the resource bundle for this locale.
     * @param out
     *            the Writer on which to render the block.
     */
    private static void drawRecurrenceBlock(calitem ci, boolean bUseBDT, Locale locale, ResourceBundle res, PrintWriter out)
    {
        // setEveryOn selects the "Every" monthly option. setDayOn, run on a click in the
        // day-of-month box, selects "Every" while the box is empty and "On" once it holds a value.
        // The ordinal and weekday checkboxes call setEveryOn.
        out.println("<script type=\"text/javascript\">");
        out.println("function setEveryOn(){ document.getElementById('IDRecurEvery').checked=true; return true;}");
        out.println("function setDayOn() { ");
        out.println("\tvar txtBox=document.getElementById('IDday');");
        out.println("\tif (txtBox.value==null || txtBox.value.length==0) {");
        out.println("\t\tsetEveryOn();");
        out.println("\t} else { document.getElementById('IDRecurOn').checked=true; }");
        out.println("\treturn true;");
        out.println("}");
        out.println("</script>");
        // The section below here is for recurring events.
        out.println("<div class=\"DividerDiv\" id=\"IDRecurrenceDiv\" " + "style=\"display: " + (ci.getType() == 3 ? "none"
                : "block") + ";\">");
        // The enclosing IDRecurrenceDiv was opened hidden when getType() returns 3. Its date range
        // mirrors the item's start and end dates, in the same two formats that doGet chooses by
        // bUseBDT.
        out.println("<div id=IDDivRecurrenceDateRange>");
        if (bUseBDT)
        {
            out.println("<label ID=IDlblIDRecurrenceStart FOR=IDRecurrenceStart>" + res.getString("RecurrenceStartDate") + "</label><br>");
            out.println("<INPUT STYLE=\"margin-left: 5%;\" Class=DateTextBoxDevice TYPE=DATE NAME=recurrence_start ID=IDRecurrenceStart VALUE=\""
                    + (ci.starting_date == null ? "" : ci.starting_date.toString(10)) + "\">");
            out.println("<BR><label ID=IDlblIDRecurrenceEnd FOR=IDRecurrenceEnd>" + res.getString("RecurrenceEndDate") + "</label><br>");
            out.println("<INPUT STYLE=\"margin-left: 5%;\" Class=DateTextBoxDevice TYPE=DATE NAME=recurrence_end ID=IDRecurrenceEnd VALUE=\""
                    + (ci.ending_date == null ? "" : ci.ending_date.toString(10)) + "\">");
        } else
        {
            out.println("<SPAN Class=Active ID=IDlblIDRecurrenceStart "
                    + "onclick=\"startCalendarPicker(document.frmEditItem.recurrence_start.value,dateLocaleInfo,'IDRecurrenceStart');\""
                    + ">" + res.getString("RecurrenceStartDate") + "</SPAN><BR>");
            out.println("<INPUT STYLE=\"margin-left: 5%;\" PlaceHolder=\"" + SaneDate.getFormatString(locale).toLowerCase(locale)
                    + "\" Class=DateTextBox TYPE=TEXT NAME=recurrence_start ID=IDRecurrenceStart VALUE=\""
                    + (ci.starting_date == null ? "" : ci.starting_date.toString(locale)) + "\">");
            out.println(
                    "<BR><SPAN Class=Active ID=IDlblIDRecurrenceEnd on"
                            + "click=\"startCalendarPicker(document.frmEditItem.recurrence_end.value,dateLocaleInfo,'IDRecurrenceEnd');\""
                            + ">" + res.getString("RecurrenceEndDate") + "</SPAN><BR>");

            out.println("<INPUT STYLE=\"margin-left: 5%;\" PlaceHolder=\"" + SaneDate.getFormatString(locale).toLowerCase(locale)
                    + "\" Class=DateTextBox TYPE=TEXT NAME=recurrence_end ID=IDRecurrenceEnd VALUE=\""
                    + (ci.ending_date == null ? "" : ci.ending_date.toString(locale)) + "\">");
        }
        out.println("</DIV>");
        // draw the day repeat section

        DateFormatSymbols dfs = DateFormatSymbols.getInstance(locale);

        // The hidden rinterval carries the item's interval. The visible daily, weekly and monthly
        // interval inputs below are each prefilled with that same value.
        out.println("<INPUT ID=IDrinterval TYPE=HIDDEN NAME=rinterval VALUE=\"" + ci.rinterval + "\">");

        out.println("<DIV ID=IDDivDayRepeat>");
        out.println("\t<label ID=IDlblIDrgDailyDays FOR=IDrgDailyDays>" + res.getString("RepeatEvery") + "</label><br>");

        // A day-of-week value of 9 marks the weekday-only daily repeat.
        out.println("\t<SPAN STYLE=\"margin-left: 5%;\" CLASS=CheckboxGrouping><INPUT data-dojo-type=\"dojox/mobile/RadioButton\" "
                + "TYPE=RADIO NAME=rgDailyType ID=IDrgDailyDays VALUE=\"1\"" + ((ci.isDOWSet(9)) ? "" : " CHECKED") + ">");
        // The daily interval accepts 0 upward. The first radio is checked unless day value 9 is
        // set, which checks the weekday radio instead.
        out.println("\t<input type=number step=\"1\" min=\"0\" name=rinterval_daily ID=IDrinterval_daily STYLE=\"width: 4em;\" VALUE=\""
                + ci.rinterval + "\"><label ID=IDlblIDrinterval_daily FOR=IDrinterval_daily> " + res.getString("DaysMaybePlural")
                + "</LABEL></SPAN>");
        out.println(
                "<SPAN STYLE=\"margin-left: 5%;\" CLASS=CheckboxGrouping><INPUT data-dojo-type=\"dojox/mobile/RadioButton\" TYPE=RADIO "
                        + "NAME=rgDailyType ID=IDrgDailyWeekDay VALUE=\"2\"" + (ci.isDOWSet(9) ? " CHECKED" : "")
                        + "> <label ID=IDlblIDrgDailyWeekDay FOR=IDrgDailyWeekDay>" + res.getString("weekday") + "</LABEL></SPAN>");
        out.println("</DIV>");

        // Draw the weekly repeat section...
        out.println("<DIV ID=IDDivWeekRepeat>");
        out.println("\t<label ID=IDlblDaysOfWeek>" + res.getString("DaysOfWeek") + "</LABEL>");
        out.println("\t<DIV ID=IDWeekDays STYLE=\"margin-left: 5%;\">");

        // getShortWeekdays is indexed by the Calendar day constants 1 to 7, with index 0 unused,
        // so a day value can index the label directly.
        String[] dayLabels = dfs.getShortWeekdays();
        Calendar cal = Calendar.getInstance(locale);
        int firstDayOfWeek = cal.getFirstDayOfWeek();

        // Days are listed from the locale's first day of the week; each value is the day its label names.
        for (int day = 1; day <= 7; day++)
        {
            // The element ids run 1 to 7 in display order, while each value and label is the
            // actual day. Example: a locale whose week starts on Monday (2) gets ids IDDOW1 to
            // IDDOW7 with values 2, 3, 4, 5, 6, 7 and then 1 after the wrap.
            out.println("<span class=CheckboxGrouping><input data-dojo-type=\"dojox/mobile/CheckBox\" class=CheckBox type=checkbox "
                    + "name=\"day_array_weekly\" id=IDDOW" + day + " value=\"" + firstDayOfWeek + "\"" + (ci.isDOWSet(firstDayOfWeek) ? " checked" : "")
                    + "> <label id=IDlblIDDOW" + day + " for=IDDOW" + day + ">" + dayLabels[firstDayOfWeek] + "</label></span>");
            firstDayOfWeek++;
            if (firstDayOfWeek > 7)
            {
                firstDayOfWeek = 1;
            }
        }
        out.println("\t</DIV>");
        out.println("\t<label ID=IDlblRepeatEvery>" + res.getString("RepeatEvery") + "</label><br>");
        out.println(
                "\t<input style=\"margin-left:5%; width: 4em;\" min=\"1\" step=\"1\" type=number name=rinterval_weekly ID=IDrinterval_weekly "
                        + "VALUE=\"" + ci.rinterval + "\"> <label ID=IDlblIDrinterval_weekly FOR=IDrinterval_weekly>"
                        + res.getString("Week_s") + "</LABEL>");
        out.println("</DIV>");

        // Draw monthly repeat section...
        out.println("<DIV ID=IDDivMonthlyRepeat>");
        out.println("<label ID=IDlblRecurs>" + res.getString("Recurs") + "</label><br>");
        out.println("\t<INPUT STYLE=\"margin-left: 5%;\" data-dojo-type=\"dojox/mobile/RadioButton\" TYPE=RADIO NAME=recur_option "
                + "ID=IDRecurOn VALUE=\"1\"" + ((ci.getRecursOn() == 1) ? " CHECKED" : "") + "> <label ID=IDlblIDRecurOn FOR=IDRecurOn>"
                + res.getString("Day") + "</label><br>");

        // The day-of-month box accepts 0 to 31 and shows the item's getDay() value.
        out.println("\t<input style=\"margin-left: 10%; width: 3em;\" step=\"1\" min=\"0\" max=\"31\" type=number name=day id=IDday "
                + "VALUE=\"" + ci.getDay() + "\" onclick=\"return setDayOn();\" > <label " + "ID=IDlblIDday FOR=IDday>"
                + res.getString("DayOfMonth") + "</label><br>");

        out.println("\t<INPUT STYLE=\"margin-left: 5%;\" data-dojo-type=\"dojox/mobile/RadioButton\" TYPE=RADIO NAME=recur_option "
                + "ID=IDRecurEvery VALUE=\"2\"" + ((ci.getRecursOn() == 2) ? " CHECKED" : "") + "> <label "
                + "ID=IDlblIDRecurEvery FOR=IDRecurEvery>" + res.getString("Every") + "</label><br>");

        out.println("\t<DIV STYLE=\"margin-left: 10%;\" ID=IDDivMonthlyRepeatDays>");

        // generate the ordinal (first, second, ...) checkboxes.
        StringBuilder sb = new StringBuilder(512);
        for (int index = 0; index < calitem.ARECUR_LABELS.length; index++)
        {
            // The ordinal checkboxes post recur_array values 1 to n, one above their array index,
            // and isRecurringOnOrdinalSet is checked with that same value.
            sb.append("<SPAN Class=CheckboxGrouping><INPUT onclick=\"return setEveryOn();\" ID=IDRecurOpts").append(index).append(
                    " data-dojo-type=\"dojox/mobile/CheckBox\" TYPE=CHECKBOX Class=CheckBox Name=\"recur_array\" Value=\"").append(index
                            + 1).append('"');
            if (ci.isRecurringOnOrdinalSet(index + 1))
            {
                sb.append(" CHECKED");
            }
            sb.append("> <label ID=IDlblIDRecurOpts").append(index).append(" for=IDRecurOpts").append(index).append(">").append(
                    res.getString(calitem.ARECUR_LABELS[index])).append("</label></span> ");
        }
        sb.append("<BR><HR>");
        out.println(sb.toString());
        sb.setLength(0);
        // generate days of the week labels.
        firstDayOfWeek = cal.getFirstDayOfWeek();
        // The first day of the week is read again, so the monthly weekday checkboxes follow the
        // same order and values as the weekly ones.
        for (int i = 1; i <= 7; i++)
        {
            out.println("<SPAN Class=CheckboxGrouping><INPUT Class=CheckBox data-dojo-type=\"dojox/mobile/CheckBox\" TYPE=CHECKBOX "
                    + "NAME=\"day_array_monthly\" ID=IDDOWMonthly" + i + " VALUE=\"" + firstDayOfWeek + "\""
                    + (ci.isDOWSet(firstDayOfWeek) ? " CHECKED" : "") + " onclick=\"return setEveryOn();\" > <label id=IDlblIDDOWMonthly" + i
                    + " for=IDDOWMonthly" + i + ">" + dayLabels[firstDayOfWeek] + "</label></span>");
            firstDayOfWeek++;
            if (firstDayOfWeek > 7)
            {
                firstDayOfWeek = 1;
            }
        }
        // add day, weekday, and weekend day into this list of "weekdays"
        String[] statLabel =
        { "Day", "WeekDay", "WeekendDay" };
        for (int index = 0; index < 3; index++)
        {
            // Values 8, 9 and 10 extend the day values past the seven weekdays for Day, WeekDay
            // and WeekendDay. Value 9 is the same value the daily weekday radio tests.
            out.println(
                    "<SPAN Class=CheckboxGrouping><INPUT Class=CheckBox data-dojo-type=\"dojox/mobile/CheckBox\" TYPE=CHECKBOX "
                            + "NAME=\"day_array_monthly\" ID=IDDOWMonthly" + (index + 8) + " VALUE=\"" + (index + 8) + "\""
                            + (ci.isDOWSet(index + 8) ? " CHECKED" : "") + "> <label id=IDlblIDDOWMonthly" + (index + 8) + " for=IDDOWMonthly"
                            + (index + 8) + ">" + res.getString(statLabel[index]) + "</label></span>");
        }

        out.println("\t</DIV>");

        // draw the monthly rinterval section.
        out.println("<DIV ID=IDDivMonthRInterval>");
        out.println("\t<label ID=IDlblRepeatEveryMonth>" + res.getString("RepeatEvery") + "</label><br>");
        out.println(
                "\t<input style=\"margin-left:5%; width: 4em;\" step=\"1\" min=\"1\" type=number name=rinterval_monthly id=IDrinterval_monthly "
                        + "VALUE=\"" + ci.rinterval + "\"> <label ID=IDlblIDrinterval_monthly FOR=IDrinterval_monthly>"
                        + res.getString("Month_s") + "</LABEL>");

        out.println("\t</DIV>");
        out.println("</DIV>");

        out.println("<DIV ID=IDDivMonths>");
        out.println("\t<label ID=IDlblOfMonth>" + res.getString("OfMonth") + "</LABEL>");
        out.println("\t<DIV STYLE=\"margin-left: 5%;\" ID=IDDivMonthsInner>");

        // draw month labels

        int currMonth = 0;
        // The month checkboxes post values 1 to 12, while their ids and labels use the zero-based
        // index into getShortMonths.
        int displayLabel = 0;
        String[] monthLabel = dfs.getShortMonths();

        while (currMonth < 12)
        {
            out.println(
                    "<span class=CheckboxGrouping><input class=CheckBox data-dojo-type=\"dojox/mobile/CheckBox\" TYPE=CHECKBOX "
                            + "NAME=\"month_array\" ID=IDMonth" + currMonth + " VALUE=\"" + (currMonth + 1) + "\""
                            + (ci.isMonthSet(currMonth + 1) ? " CHECKED" : "") + "> <label id=IDlblIDMonth" + currMonth + " for=IDMonth"
                            + currMonth + ">" + monthLabel[displayLabel] + "</label></span>");
            currMonth++;
            displayLabel++;

        }
        out.println("\t</DIV>");
        out.println("</DIV>");

        //
        // draw duration section here.
        //
        out.println("<DIV ID=IDDivDuration>");
        out.println("\t<label ID=IDlblIDduration FOR=IDduration>" + res.getString("Duration") + "</label><br>");
        // Duration is a whole number of days, 0 or more, labelled with the DaysMaybePlural string.
        out.println(
                "\t<INPUT NAME=duration ID=IDduration STYLE=\"margin-left: 5%; width: 4em;\" type=number step=\"1\" min=\"0\" value=\""
                        + ci.duration + "\"> " + res.getString("DaysMaybePlural"));
        out.println("</DIV>");

        // Exceptions and special dates
        StringBuilder sbExceptions = new StringBuilder(256);
        // miscellaneous recurrence stuff...
        out.println("<INPUT ID=IDexceptions_hidden TYPE=HIDDEN NAME=exceptions>");
        // The hidden exceptions field is written empty; the visible exceptions_edit textarea holds
        // the dates.
        out.println("<DIV ID=ExceptionsOuter>");
        String edText = new MessageFormat(res.getString("ExpandCollapse")).format(new Object[]
        { res.getString("Exceptions") }, new StringBuffer(), null).toString();
        out.println(
                "<TABLE><tr><td><label Class=Active onclick=\"toggleElements('IDexceptionsExpand','IDexceptionsCollapse','IDexceptions');\" "
                        + "ID=IDlblIDexceptions FOR=IDexceptions>" + res.getString("Exceptions") + "</LABEL></td>"
                        + "<td STYLE=\"width: 32px;\">" + getToggleBlock("IDexceptions", edText) + "</TD></TR></TABLE>");

        sbExceptions.append("<TEXTAREA STYLE=\"display:none; margin-left: 5%; width: 10em; height: 5em;\" ")
                .append("NAME=exceptions_edit ID=IDexceptions>");

        Vector exceptions = ci.getExceptions();

        // make entries into the textarea for the exceptions.

        for (SaneDate exception : (Vector<SaneDate>) exceptions)
        {
            // Each exception date is written in the locale's date format and followed by a
            // carriage return, giving one date per line.
            sbExceptions.append(exception.toString(locale)).append('\r');
        }
        sbExceptions.append("</TEXTAREA>");

        out.println(sbExceptions.toString() + "<BR>");
        out.println("</DIV>");

        out.println("<DIV ID=IDSpecificDatesDiv>");

        out.println("<label ID=IDlblIDSpecificDates FOR=IDSpecificDates>" + res.getString("SpecificDates") + "</LABEL>");
        // The builder is cleared and reused for the specific-dates textarea. That textarea is
        // shown expanded and is filled from the same exceptions vector.
        sbExceptions.setLength(0);
        sbExceptions.append("<TEXTAREA STYLE=\"display:block; margin-left: 5%; width: 10em; height: 10em;\" ").append(
                "NAME=specificdates_edit ID=IDSpecificDates>");

        // make entries into the textarea from the exceptions.

        for (SaneDate exception : (Vector<SaneDate>) exceptions)
        {
            sbExceptions.append(exception.toString(locale)).append('\r');
        }

        sbExceptions.append("</TEXTAREA>");
        out.println(sbExceptions.toString());
        out.println("<BR></DIV>");

        out.println("</DIV>");

    }

    /**
     * Draw the mover and optionally the users resources.
     * 
     * @param request
     *            the current servlet request so that the mover can be built and prev state can be
     *            obtained.
     * @param user
     *            the user that is currently logged on.
     * @param c
     *            the item we're editing or adding.
     * @param res
     *            the current resource bundle for this locale.
     * @param out
     *            the PrintWriter on which to render the information.
     */
    private static void drawResourceBlock(HttpServletRequest request, User user, calitem c, ResourceBundle res, PrintWriter out)
    {

        // When the RESOURCES feature is off, nothing is written, not even the section heading.
        if (!WebApp.isFeatureEnabled(Feature.RESOURCES))
        {
            return;
        }
        String title = new MessageFormat(res.getString("ExpandCollapse")).format(new Object[]
        { res.getString("Resources") }, new StringBuffer(), null).toString();
        out.println("<table><tr><td><label class=Active onclick=\"toggleElements('IDResourceDivExpand',"
                + "'IDResourceDivCollapse','IDResourceDiv');\">" + res.getString("Resources") + "</label></td>"
                + "<td style=\"width:32px;\">" + getToggleBlock("IDResourceDiv", title) + "</td></tr><tr><td colspan=2>");
        out.println("<div class=\"DividerDiv\" style=\"display: none;\" id=IDResourceDiv>");

        Vector currentResources = c.getResources(false);
        Vector availableResources = resource.getItemsUserCanUseSorted(user.user_id);
        // When there are no resources to pick and none assigned, the section is closed empty,
        // without a mover.
        if (availableResources.isEmpty() && currentResources.isEmpty())
        {
            // nothing to pick from; just close the block.
            out.println("</div>");
            out.println("</td></tr></table>");
            return;
        }

        // The mover is built from the request with an empty extra list and is forced into adaptive
        // mode.
        ResourceMover rm = ResourceMover.getMover(request, availableResources, c, new ArrayList<>(), res, user.user_id);
        rm.setForceAdaptive(true);
        out.println(rm.toString());
        // Whether the mover rendered adaptively is stored in the request as ResourceMoverAdaptive.
        request.setAttribute("ResourceMoverAdaptive", Boolean.valueOf(rm.wasAdaptive()));
        out.println("</div>");
        out.println("</td></tr></table>");
    }

    /**
     * Output any custom fields for this item.
     * 
     * @param ci
     *            the item we're editing or adding.
     * @param showAll
     *            if true then all fields are displayed. false otherwise.
     * @param locale
     *            the current localer.
     * @param res
     *            the current resource bundle for this locale.
     * @param out
     *            the PrintWriter on which to render the information.
     */
    private void drawCustomFields(calitem ci, boolean showAll, Locale locale, ResourceBundle res, PrintWriter out)
    {
        // If there are custom fields on the form, write them in the appropriate order.
        List attachedTabs = caltabs.getItemsForCalendar(ci.calendar_id);
        // Collect the field names so that duplicates are written only once.
        Set fieldNames = new HashSet();
        // Fields come from every tab attached to the item's calendar, and their current values
        // from the item's XML tab data, looked up by field name.
        Properties custProp = ci.getXMLTabData();
        StringBuilder tabIDs = new StringBuilder(32);

        // Every tab's xmldoc id is collected with a trailing comma, even when the tab draws no
        // fields.
        for (caltabs onetab : (List<caltabs>) attachedTabs)
        {
            tabIDs.append(onetab.xmldoc_id).append(',');

            XMLInputTab tab = new XMLInputTab(onetab.xml_doc);
            tab.setLocale(locale);
            tab.setResourceBundle(res);
            // A tab whose GroupFields attribute is "yes" wraps its fields in a fieldset captioned
            // with the tab's caption. A missing attribute counts as "no".
            boolean isGroupedFields = "yes".equals(XMLBase.getAttributeValue(tab.getTabNode(), "GroupFields", "no"));
            List fields = tab.getFields(showAll ? null : Boolean.TRUE);
            if (isGroupedFields)
            {
                out.println("<fieldset><legend>" + tab.getCaption() + "</legend>");
            }
            for (Node n : (List<Node>) fields)
            {
                String fcap = XMLBase.getNodeText(XMLBase.getElementNode(n, "Caption"));
                String fname = XMLBase.getNodeText(XMLBase.getElementNode(n, "Name"));
                // A field name already drawn by an earlier tab is skipped, so the first tab that
                // defines a name supplies its caption and input.
                if (fieldNames.contains(fname))
                {
                    continue;
                }
                fieldNames.add(fname);
                out.println("<BR><label ID=\"IDlblidc" + fname + "\" FOR=\"idc" + fname + "\">" + fcap + "</label><br>");

                // The input is rendered with the stored value for that name, which is null when
                // the item has none.
                String curVal = custProp.getProperty(fname);
                String sFormat = tab.renderHTMLInput(n, curVal, new StringBuffer()).toString();
                out.println(sFormat);
            }
            if (isGroupedFields)
                out.println("</FIELDSET>");
        }
        // The last trailing comma is removed. Example: tabs 4 and 7 give "4,7"; no tabs give an
        // empty value.
        if (tabIDs.length() > 0)
        {
            tabIDs.setLength(tabIDs.length() - 1);
        }
        out.println("<input type=hidden name=custom_tabs id=IDcustom_tabs value=\"" + tabIDs.toString() + "\">");

    }

    /**
     * Get a toggle block that will escapsulate the show hide.
     * 
     * @param id
     *            the ID from which the expand and collapse IDs are generated.
     * @param sTitle
     *            the title to display.
     * @return a string that is the complete toggles.
     */
    private static String getToggleBlock(String id, String sTitle)
    {
        // The expand icon starts visible and the collapse icon hidden. Both get ids built from the
        // given id and call toggleElements with the id, id+"Expand" and id+"Collapse", matching
        // the onclick on each section label.
        StringBuilder out = new StringBuilder(200);
        String toggleFunction = "toggleElements('" + id + "Expand','" + id + "Collapse','" + id + "');";
        out.append(
                CSSIcons.getIcon("expand", toggleFunction, sTitle, "CSSIconSmall").setAttribute("style", "display: block;")
                        .setId(id + "Expand").addClass("toggle"))
                .append(CSSIcons.getIcon("collapse", toggleFunction, sTitle, "CSSIconSmall")
                        .setAttribute("style", "display: none;").setId(id + "Collapse").addClass("toggle"));

        return out.toString();
    }

    /**
     * draw the contact information block on the event.
     * 
     * @param c
     *            the item we're editing or adding.
     * @param u
     *            the user that is currently logged on.
     * @param res
     *            the current resource bundle for this locale.
     * @param out
     *            the PrintWriter on which to render the information.
     */
    private void drawContactBlock(calitem c, User u, ResourceBundle res, PrintWriter out)
    {
        // The contact fields sit in a div that starts collapsed and opens through the toggle icons
        // or the label.
        String ctext = new MessageFormat(res.getString("ExpandCollapse")).format(new Object[]
        { res.getString("Contact") }, new StringBuffer(), null).toString();
        out.println("<table><tr><td><label ID=IDlblContact Class=Active onclick=\"toggleElements('IDContactDivExpand','IDContactDivCollapse',"
                + "'IDContactDiv');\">" + res.getString("Contact") + "</LABEL></td><td STYLE=\"width: 32px;\">"
                + getToggleBlock("IDContactDiv", ctext) + "</td></tr></table>");

        out.println("<div class=\"DividerDiv\" STYLE=\"display: none;\" ID=IDContactDiv>");
        out.println(
                "<label id=IDlblIDcontact_name FOR=\"IDcontact_name\">" + res.getString("Name") + "</label><br>"
                        + "<input name=contact_name id=IDcontact_name type=\"text\" autocapitalize=\"words\" " + "STYLE=\"width: 90%;\" "
                        + "maxlength=\"" + c.getColumnDisplaySize("contact_name", 128) + "\""
                        + (c.contact_name == null ? "" : (" value=\"" + htmlEncode(c.contact_name) + "\"")) + "><br>");
        out.println("<label ID=IDlblIDcontact_info FOR=\"IDcontact_info\">" + res.getString("Info") + "</label><br>"
                + "<INPUT NAME=contact_info ID=IDcontact_info TYPE=\"TEXT\" STYLE=\"width: 90%;\" MAXLENGTH=\""
                + c.getColumnDisplaySize("contact_info", 128) + "\""
                + (c.contact_info == null ? "" : (" value=\"" + htmlEncode(c.contact_info) + "\""))
                + " autocorrect=\"off\" autocapitalize=\"none\"><BR>");

        // The Add Me button appears only for enabled users on unsaved items, those with an id of 0
        // or less. Its script copies the user's full name and email into the contact fields when
        // they are not null, then hides the button.
        if (u.isEnabled() && c.cal_item_id <= 0)
        {
            out.println("<SCRIPT TYPE=\"text/javascript\">");
            out.println("function executeAddMe() {");
            if (u.full_name != null)
            {
                out.println("document.frmEditItem.contact_name.value=\"" + htmlEncode(u.full_name) + "\";");
            }
            if (u.email_address != null)
            {
                out.println("document.frmEditItem.contact_info.value=\"" + htmlEncode(u.email_address) + "\";");
            }
            out.println("\tdocument.frmEditItem.btnAddMe.style.display='none';");
            out.println("}");
            out.println("</SCRIPT>");

            out.println("<P STYLE=\"text-align:right;\">"
                    + "<INPUT NAME=btnAddMe TYPE=BUTTON ID=IDAddMe onclick=\"executeAddMe();\" " + "VALUE=\"" + res.getString("AddMe")
                    + "\"></P>");
        } else
        {
            out.println("<BR>");
        }
        out.println("</DIV>");

    }

    /**
     * Used to format a date into a "Time" value for native date/time input
     * 
     * @param t
     *            the time in cdaily format.
     * @param locale
     *            the user's locale that will be used to do the time translation
     * @return a time in 24 hour time notation in English.
     */
    private static String formatTime24(String t, Locale locale)
    {
        // A null time gives an empty string; callers only call this for non-null times.
        if (t == null)
        {
            return "";
        }
        int time = TimeUtils.parseTime(t, locale);
        StringBuilder sb = new StringBuilder(12);
        // format it as 24 hour time.
        int hour = time / 100;
        // The parsed time is treated as hours times 100 plus minutes, and both parts are
        // zero-padded to two digits. Example: 905 gives "09:05" and 1830 gives "18:30".
        int min = time % 100;
        if (hour < 10)
        {
            sb.append('0');
        }
        sb.append(hour).append(':');
        if (min < 10)
        {
            sb.append('0');
        }
        sb.append(min);
        return sb.toString();
    }

    /**
     * Render the localization and other stuff we pass to time Picker.
     * 
     * @param locale
     *            the current locale
     * @param res
     *            the current resource bundle.
     * @param bUseBDT
     *            if true then the user has chosen to use their browser's date and time controls. If
     *            false, then Dojo date/time controls need to be used.
     * @return a snip of javascript that can be used with the Dojo date picker to display the date
     *         in the correct locale.
     */
    protected static String getTimeLocaleInfo(Locale locale, ResourceBundle res, boolean bUseBDT)
    {
        DateFormat tf = WebApp.getTimeFormat(DateFormat.SHORT, locale);
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(locale);

        // Format 6 PM to find out whether this locale uses am and pm symbols.
        Calendar refTime = Calendar.getInstance();
        // A fixed time of 6 PM is formatted with the locale's short time format to find out
        // whether that format prints a PM marker and which separator it uses.
        refTime.set(1970, 0, 1, 18, 0);
        Date dtTest = refTime.getTime();

        // Unless the formatted time contains the pm symbol and the browser's controls are not
        // used, pass null for the am and pm strings.

        String[] ampmStrings = dfs.getAmPmStrings();
        String testOutput = tf.format(dtTest);

        // The am and pm strings are sent only when the formatted 6 PM contains the PM string and
        // native controls are off. Example: "6:00 PM" in text mode sends them; "18:00", or any
        // time with native controls, gives null for both.
        boolean bDoTW = !(testOutput.indexOf(ampmStrings[Calendar.PM]) >= 0 && !bUseBDT);

        StringBuilder sb = new StringBuilder(256);
        sb.append("{ \"am\":");
        if (bDoTW)
        {
            sb.append("null, \"pm\": null,");
        } else
        {
            sb.append('"').append(ampmStrings[Calendar.AM]).append("\", \"pm\": \"").append(ampmStrings[Calendar.PM]).append("\",");
        }
        sb.append(" \"timeSep\" : \"");

        // get the time separator: the first character that is not a digit, a letter or a space.
        for (int i = 0; i < testOutput.length(); i++)
        {
            // timeSep is the first character that is not an ASCII digit, an ASCII letter or a
            // space. Example: "18:00" gives ':'. If no such character exists, the separator is
            // empty.
            char ch = testOutput.charAt(i);
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == ' ')
            {
                continue;
            } else
            {
                sb.append(ch);
                break;
            }
        }

        // The labels are appended from the resource bundle as they are, without JSON escaping, to
        // complete the object passed to the time picker.
        sb.append("\", \"hourLabel\" : \"").append(res.getString("Hour")).append("\", ");
        sb.append("\"minuteLabel\" : \"").append(res.getString("Minute")).append("\", ");
        sb.append("\"AMPMLabel\" : \"").append(res.getString("AMPM")).append("\", ");
        sb.append("\"submitLabel\" : \"").append(res.getString("OK")).append("\", ");
        sb.append("\"cancelLabel\" : \"").append(res.getString("Cancel")).append("\"}");
        return sb.toString();
    }

}
