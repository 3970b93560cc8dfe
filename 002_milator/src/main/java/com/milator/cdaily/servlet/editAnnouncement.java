/*
 * Serves the page for editing one announcement: GET renders an HTML form filled either from the
 * stored announcement or from a passed-in object, and POST acts on the value of the submit button.
 * A delete that succeeds redirects to the announcement list. A save copies the request fields, the
 * approved flag and the category checkboxes onto an announcement object, stores it if the safety
 * check passes, then redisplays the form with that object and any error text. doPost reads back
 * the form's field names, the hidden announcement_id and the category_<id> checkbox names, so the
 * two methods must keep them in step.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.ann_category;
import com.milator.cdaily.business.announcement;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Icons;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class editAnnouncement extends CalServlet {

    /**
     * Dispatches on the btnSubmit value, compared without case. A missing or non-numeric
     * announcement_id makes parseInt throw NumberFormatException before any branch runs.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        User u = getUser(req, res);
        if (u == null) return;
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle msg = getResourceBundle(locale);
        String errMessage = null;
        ParameterParser parser = new ParameterParser(req, "UTF-8");
        announcement a = null;
        int announcement_id = Integer.parseInt(req.getParameter("announcement_id"));
        String buttonClicked = req.getParameter("btnSubmit");

        // A null button or the add button just renders the form through the two-argument doGet,
        // which builds the announcement from the same id.
        if (buttonClicked == null || buttonClicked.equalsIgnoreCase("Add New Announcement")) {
            //just do the normal thing.
            doGet(req, res);
            return;
        }
        if (buttonClicked.equalsIgnoreCase("Delete")) {
            try {
                announcement.delete(announcement_id);
                // if no exceptions, go back to the list of announcements
                res.sendRedirect("listAnnouncements.html");
                return;
            }
            catch (SQLException e) {
                // After a failed delete, a stays null and the Save branch is skipped, so the final
                // doGet rebuilds the announcement from the id and shows this error above the form.
                errMessage = sqlExceptionToMessage(e, "Items are associated with this category.", msg);
            }
        }
        if (buttonClicked.equalsIgnoreCase("Save Changes")) {
            a = new announcement(announcement_id);
            setObjectFieldsFromRequest(req, a, parser);
            // Browsers leave unchecked checkboxes out of the post, so a missing approved parameter
            // means 0 and any present value, even an empty one, means 1.
            if (req.getParameter("approved") == null)
                a.approved = 0;
            else
                a.approved = 1;
            // Every known category is synced: a present category_<id> parameter adds it and an
            // absent one removes it, so unchecking every box clears all categories.
            Vector catList = ann_category.getItems();
            for (int i = 0; i < catList.size(); i++) {
                ann_category c = (ann_category)catList.elementAt(i);
                if (req.getParameter("category_" + c.category_id) == null)
                    a.deleteCategory(c.category_id);
                else
                    a.addCategory(c.category_id);
            }
            try {
                // The update only runs when WebApp.checkSafety accepts the announcement for this
                // user. A refusal skips it with no error message, and the form is still
                // redisplayed.
                if (WebApp.checkSafety(a, u)) {
                    a.update();
                    // SAVE_STATUS is set only after an update that threw no exception, and only
                    // for users whose preference 2 is set.
                    if (u.isPrefSet(2))
                        req.setAttribute("SAVE_STATUS", "OK");
                }
            }
            catch (SQLException e) {
                errMessage = sqlExceptionToMessage(e, null, msg);
            }
        }
        // redisplay
        doGet(req, res, errMessage, a);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // A plain GET carries no error and no preloaded object, so the announcement is built from
        // the request's announcement_id.
        doGet(req, res, null, null);
    }

    /**
     * Renders the whole page. When data is not null it supplies every field value. When errMessage
     * is not null it is printed as-is above the heading.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res,
                      String errMessage, announcement data) throws IOException {
        PrintWriter out;
        User u = getUser(req, res);
        if (u == null) return;
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle msg = getResourceBundle(locale);
        out = getPrintWriter(req, res);
        setContentType(res);
        out.println(getHtmlTag(Locale.getDefault().getLanguage()) +
                    getHeadBlock("Edit Announcement", getDijitCSS()));
        out.println(getBodyTag("plain") + getDijitScriptAMD(locale) + "<BR><BR>");
        if (errMessage != null)
            out.println(errMessage);

        announcement aItem;
        if (data != null)
            aItem = data;
        else
            aItem = new announcement(Integer.parseInt(req.getParameter("announcement_id")));
        // A negative id marks a new announcement and picks the Add heading. An id of 0 shows Edit
        // but, by the check further down, gets no Delete button.
        if (aItem.announcement_id < 0)
            out.println("<H2>Add Announcement</H2>");
        else
            out.println("<H2>Edit Announcement</H2>");
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/DPHelper.js\"></SCRIPT>");
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/date-picker.js\"></SCRIPT>");
        out.println("<HR>");
        out.println("<FORM Name=frmAnnouncement Method=Post Action=editAnnouncement.html>");
        // The hidden id goes back to doPost, which parses it for every button, including Save on a
        // new announcement.
        out.println("<INPUT TYPE=Hidden name=\"announcement_id\" Value=\"" + aItem.announcement_id + "\">");
        out.println("<TABLE BORDER=\"0\" CELLPADDING=\"4\">");
        out.println("<TR><TH Align=Left>Title</TH><TD COLSPAN=3><Input Name=title SIZE=60 type=Text Value=\"" +
                                                                htmlEncode(MHUtil.NVL(aItem.title)) + "\"></TD></TR>");
        out.println("<TR><TH Align=Left>Approved</TH><TD><INPUT name=approved TYPE=checkbox " +
                                                     ((aItem.approved == 0 ? "" : " CHECKED") ) + "></TD>");
        out.println("<TH Align=Left>Created</TH><TD>" + CalHelper.valueOrEmpty(aItem.create_date) + "</TD></TR>");
        out.println("<TR>");
        // Each date-picker link passes the form field path and that field's current value to the
        // JavaScript function show_calendar.
        out.println("<TH Align=Left>Start Date</TH><TD><INPUT TITLE=\"" +
            getDateFormatMsg(TimeZone.getDefault(), locale, msg) +
            "\" TYPE=TEXT Name=starting_date Value=\"" + CalHelper.valueOrEmpty(aItem.starting_date) + "\">&nbsp;" +
                    "<A Class=IconLink TITLE=\"" + msg.getString("DatePicker") + "\" HREF=\"javascript:show_calendar('frmAnnouncement.starting_date',document.frmAnnouncement.starting_date.value);\">" +
                    Icons.getImageTag("datepicker", 1,"Date Picker") + "</A></TD>");
        out.println("<TH Align=Left>End Date</TH><TD><INPUT  TITLE=\"" +
            getDateFormatMsg(TimeZone.getDefault(), locale, msg) +
            "\" TYPE=TEXT Name=ending_date Value=\"" + CalHelper.valueOrEmpty(aItem.ending_date) + "\">&nbsp;" +
                    "<A Class=IconLink TITLE=\"" + msg.getString("DatePicker") + "\" HREF=\"javascript:show_calendar('frmAnnouncement.ending_date',document.frmAnnouncement.ending_date.value);\">" +
                    Icons.getImageTag("datepicker", 1,"Date Picker") + "</A></TD>");
        out.println("</TR>");
        out.println("<TR><TH Align=Left>Contact</TH><TD COLSPAN=3><INPUT TYPE=TEXT SIZE=60 Name=contact_name Value=\"" +
                     htmlEncode(CalHelper.valueOrEmpty(aItem.contact_name)) + "\"></TD></TR>");
        out.println("<TR><TH Align=Left>Contact Info</TH><TD COLSPAN=3><INPUT TYPE=TEXT SIZE=60 Name=contact_info Value=\"" +
                     htmlEncode(CalHelper.valueOrEmpty(aItem.contact_info)) + "\"></TD></TR>");
        out.println("<TR><TH Align=Left>Addl. Info URL</TH><TD COLSPAN=3><INPUT TYPE=TEXT SIZE=60 Name=addl_info_url Value=\"" +
                                htmlEncode(CalHelper.valueOrEmpty(aItem.addl_info_url)) + "\"></TD></TR>");
        out.println("<TR><TH Align=Left>Categories</TH><TD COLSPAN=3>");
        // write out each category
        Vector catList = ann_category.getItems();
        for (int i = 0; i < catList.size(); i++) {
            ann_category c = (ann_category) catList.elementAt(i);
            // Checkbox names are category_ plus the id, the exact name doPost looks up. The
            // checked state comes from isCategoryMarked on the displayed object.
            out.println("<INPUT TYPE=CHECKBOX NAME=\"category_" + c.category_id + "\"" +
                    (aItem.isCategoryMarked(c.category_id) ? " CHECKED" : "") +
                    ">&nbsp;&nbsp;" + htmlEncode(c.category_name) + "<BR>");
        }
        out.println("</TD></TR>");
        out.println("<TR><TH Align=Left>Text</TH><TD COLSPAN=3><TEXTAREA ROWS=12 COLS=60 name=\"announcement_text\">" +
                    htmlEncode(CalHelper.valueOrEmpty(aItem.announcement_text)) + "</TEXTAREA></TD>");

        // Both submit buttons share the name btnSubmit, so only the button's value tells doPost
        // which one was pressed.
        out.println("<TR><TD Colspan=4 Align=Center><BR><INPUT NAME=\"btnSubmit\" TYPE=\"Submit\" VALUE=\"Save Changes\">");
        // do not allow deleting if this is a new announcement
        if (aItem.announcement_id > 0) {
            out.println("&nbsp;<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"Delete\">");
        }
        out.println("</TD></TR>");
        out.println("</TABLE>");
        out.println("</FORM>");
        out.println("<BR><A HREF=listAnnouncements.html>Return to Announcement List</A>");
        out.println("<BR><HR><H2>Instructions</H2>");
        out.println(getInstructions("EditAnnouncement", locale, msg));
        out.println(getSiteHelp(req, locale));
        out.println(UserMenu.getMenuJS(req.getSession(),msg,u));
        out.println(getSaveMsg(req));
        out.println("</BODY></HTML>");
        out.close();
    }
}
