/*
 * Lets a user decide pending resource requests on calendar items, and mails and logs each
 * decision. doGet builds the page. It shows a form with one radio group and one comment box for
 * each item/resource pair awaiting this user, followed by a read-only table of requests returned
 * by getUserResourceRequestsPendingApproval. doPost fetches the same pending list again and finds
 * each row's fields by names built from the item id and resource id. It applies each decision,
 * then renders the page again through doGet, passing the last error. notifyApprovalStatus picks
 * the recipients, fills a mail template, logs the subject and sends the mail. The field names
 * written in doGet must match the ones doPost builds.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.MHBase;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod"})
public class ApproveResources extends CalServlet {

    // These codes are the radio VALUE strings the form submits, and doPost parses them back. Defer
    // is checked by default, so a row the user leaves alone submits 0.
    private static final int OPTION_DEFER = 0;
    private static final int OPTION_APPROVE = 1;
    private static final int OPTION_DENY = 2;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Renders the page with no message, so getMessageDialog gets a null error.
        doGet(request, response, null);
    }

    // errorMsg reaches getMessageDialog, and doPost uses it to report the last failure from a
    // save. If getUser returns null, the method returns before writing any output.
    public void doGet(HttpServletRequest request, HttpServletResponse response, String errorMsg) throws IOException {
        User user = getUser(request, response);
        if (user == null)
            return;

        Locale locale = getNegotiatedLocale(request);
        ResourceBundle resources = getResourceBundle(locale);
        CalendarItemFormatter formatter = WebApp.getCalItemFormatter();
        formatter.setUser(user);
        formatter.setResourceBundle(resources);
        // notifyApprovalStatus sets the same type and instance values on its own formatter.
        formatter.setTypeAndInstance(32771, -1);
        // Holds page flags for the tour. HasItems is set as soon as one pending row is drawn.
        Map dynamicPages = new HashMap();

        //Remember this page as the place to return to after viewing items.
        HttpSession s = request.getSession();
        // Locking the session keeps these two return attributes together for any other code that
        // also locks on the session.
        synchronized (s) {
            s.setAttribute("ReturnDestination", "ApproveResources.html");
            s.setAttribute("ReturnLabel", "ReturnApprRes");
        }

        //Data stuff loaded, build output.
        PrintWriter out = getPrintWriter(request, response);
        setContentType(response);
        setNoCache(response);

        // The list is fetched before the head is written, because the form change handler is
        // registered on load only when the form will exist.
        Vector vecRes = user.getUserResourcesPendingApproval();

        out.println(getHtml5Tag(resources.getLocale().getLanguage()) +
                    getHeadBlock(resources.getString("ApproveResources"), null, getDijitCSSFiles()[0], getDijitCSSFiles()[1]) +
                    getBodyTag("plain", vecRes.isEmpty() ? null : "onload=\"registerChangeHandler(document.frmApproveResources,'" + resources.getString("FormNavWarning") + "');\""));
        out.println(getDijitScriptAMD(locale, "dijit/Dialog"));
        out.println(getScriptTags("popWindows.js", "formchange.js"));

        out.println(getInternalHeader(locale, resources));

        out.println(getMessageDialog(errorMsg, resources.getString("Notice")));

        out.println("<BR><BR>");

        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + resources.getString("ApproveResources") + "<DIV Class=IconContainer>");
        // The save icon clicks the submit button by its id IDbtnSaveChanges, which is only written
        // when the list is not empty, so the icon is gated on the same test.
        if (! vecRes.isEmpty())
            out.println(CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();", resources.getString("Save")));
        out.println(getCssHelpLink("ApproveResources.htm", CSSIcons.ICONSIZE_NORMAL, resources));
        out.println("</DIV></TH></TR><TR><TD>");
        // Holds the cal_item_id of the previous row. When the next row has the same item, its
        // calendar and description cells are left blank, so only adjacent rows are merged.
        int iCurrent = -1;
        if(vecRes.isEmpty())
            out.println("<TABLE Class=WrappedForm><TR><TH>" + resources.getString("NoResourcesPendingAppr") + "</TH></TR></TABLE><BR><BR>");
        else{
            Enumeration e = vecRes.elements();
            out.println("<FORM Action=\"ApproveResources.html\" Name=frmApproveResources Method=POST>");
            out.println("<TABLE Class=WrappedForm>");
            out.println("<TR><TH COLSPAN=6>" + resources.getString("ResourcesPendingAppr") + "</TH></TR>");
            out.println("<TR><TH>" + resources.getString("Calendar") + "</TH><TH COLSPAN=2>"
                    + resources.getString("Description") + "</TH><TH COLSPAN=2>"
                    + resources.getString("Resource") + "</TH><TH>" + resources.getString("Action")
                    + "</TH></TR>");
            while(e.hasMoreElements()) {
                calitemresource res = (calitemresource)e.nextElement();
                calitem item = res.getCalItem();
                // The encoded description is reused in the tooltips and in the hidden label text
                // for this row.
                String descript = htmlEncode(item.description, new StringBuffer()).toString();
                formatter.setItem(item);
                calendar c = res.getCalendar();
                out.println("<TR>");
                // When the item matches the previous row, one blank cell spanning three columns
                // takes the place of the calendar cell and the two-column description cell.
                if(res.cal_item_id == iCurrent){
                    out.println("<TD COLSPAN=3>&nbsp;</TD>");
                }else{
                    out.println("<TD VALIGN=TOP>" + htmlEncode(c.name) + "</TD>");
                    out.println("<TD VALIGN=TOP COLSPAN=2>");
                    if(formatter.showLink()){
                        String itemTooltip = new MessageFormat(resources.getString("ViewItem")).format(new Object[]{descript}, new StringBuffer(), null).toString();
                        out.println("<A TITLE=\"" + itemTooltip + "\" HREF=\"javascript:popItem(" + item.cal_item_id + ",-1,true)\">" + formatter.getEventDescription(null, new StringBuffer()).toString() + "</A>");
                    }else
                        out.print(formatter.getEventDescription(null, new StringBuffer()).toString());

                    // Start or recurrence text comes from ApproveItems, so the two approval pages
                    // show it the same way.
                    out.println("<BR>" + ApproveItems.getStartOrRecurrenceInfo(item, locale, resources) + "</TD>");
                }
                dynamicPages.put("HasItems", Boolean.TRUE);

                String ganttToolTip = new MessageFormat(resources.getString("ViewGantt")).format(new Object[] {descript}, new StringBuffer(), null).toString();
                String startEnd = null;
                SaneDate date;
                // The Gantt window opens at the item's start. For rec_type 3 it ends at the item's
                // ending_date, if there is one. Otherwise it ends seven days later: a start at
                // Julian day J gives an end of J+7. With no starting_date, the link carries only
                // resource_id.
                if(item.starting_date != null){
                    startEnd = "&amp;txtStart=" + item.starting_date.toString(10);
                    if(item.rec_type == 3){
                        if(item.ending_date != null)
                            startEnd += "&amp;txtEnd=" + item.ending_date.toString(10);
                    }
                    else {
                        date = new SaneDate(item.starting_date.getJulianDate() + 7);
                        startEnd += "&amp;txtEnd=" + date.toString(10);
                    }
                }
                out.println("<TD VALIGN=TOP>" + CSSIcons.getLinkIcon("gantt", "ViewGantt.html?resource_id=" + res.resource_id + (startEnd == null ? "" : startEnd), ganttToolTip, "CSSIconSmall") + "</TD>");

                out.println("<TD VALIGN=TOP>" + res.resource_name + "</TD>");
                out.println("<TD>");
                // The hidden labels give each control a longer description (request, resource and
                // item) next to the short visible labels.
                StringBuffer s2 = new StringBuffer();
                s2.append("<div class=ApproveOptionGrouping>");
                //Visually hidden labels describing each option for assistive technology.
                s2.append("<SPAN CLASS=Invisible>");
                MessageFormat mf = new MessageFormat(resources.getString("ApproveRequestFor"));
                // Control ids have the form opgApprove_<item>_<resource>: item 12 with resource 5
                // gives opgApprove_12_5. The comments id, idComments12_5, has no underscore after
                // its prefix.
                s2.append("<LABEL FOR=opgApprove_").append(item.cal_item_id).append('_').append(res.resource_id).append('>');
                mf.format(new Object[]{descript + "-" + res.resource_name}, s2, null).append("</LABEL>");

                mf = new MessageFormat(resources.getString("DeferRequestFor"));
                s2.append("<LABEL FOR=opgDefer_").append(item.cal_item_id).append('_').append(res.resource_id).append('>');
                mf.format(new Object[] {descript + "-" + res.resource_name}, s2, null).append("</LABEL>");

                mf = new MessageFormat(resources.getString("DenyRequestFor"));
                s2.append("<LABEL FOR=opgDeny_").append(item.cal_item_id).append('_').append(res.resource_id).append('>');
                mf.format(new Object[] {descript + "-" + res.resource_name}, s2, null).append("</LABEL>");

                mf = new MessageFormat(resources.getString("CommentsFor"));
                s2.append("<LABEL FOR=idComments").append(item.cal_item_id).append('_').append(res.resource_id).append('>');
                mf.format(new Object[] {descript + "-" + res.resource_name}, s2, null).append("</LABEL>");
                s2.append("</SPAN>");

                out.println(s2.toString());
                // All three radios share the name opg_<item>_<resource>, so each row submits
                // exactly one value, and doPost reads it under that name.
                out.println("<INPUT TYPE=RADIO ID=opgApprove_" + item.cal_item_id + "_" + res.resource_id + " NAME=\"opg_" + item.cal_item_id + "_" + res.resource_id + "\" VALUE=\"" + OPTION_APPROVE + "\"><LABEL FOR=opgApprove_" + item.cal_item_id + "_" + res.resource_id + ">" + resources.getString("Approve") + "</LABEL>");
                out.println("<INPUT TYPE=RADIO ID=opgDeny_" + item.cal_item_id + "_" + res.resource_id + " NAME=\"opg_" + item.cal_item_id + "_" + res.resource_id + "\" VALUE=\"" + OPTION_DENY + "\"><LABEL FOR=opgDeny_" + item.cal_item_id + "_" + res.resource_id + ">" + resources.getString("DenyReq") + "</LABEL>");
                out.println("<INPUT TYPE=RADIO ID=opgDefer_" + item.cal_item_id + "_" + res.resource_id + " NAME=\"opg_" + item.cal_item_id + "_" + res.resource_id + "\" VALUE=\"" + OPTION_DEFER + "\" CHECKED><LABEL FOR=opgDefer_" + item.cal_item_id + "_" + res.resource_id + ">" + resources.getString("DeferDecision") + "</LABEL></div>");

                // The textarea name reason_<item>_<resource> is the key doPost uses to read the
                // comment for this pair.
                out.println("<TEXTAREA Placeholder=\"" + resources.getString("Comments") + "\" ID=idComments" + item.cal_item_id + "_" + res.resource_id + " ROWS=4 COLS=40 Name=\"reason_" + item.cal_item_id + "_" + res.resource_id + "\"></TEXTAREA>");
                out.println("</TD>");
                out.println("</TR>");

                // Set after the row is written, so the next row is compared with this item.
                iCurrent = res.cal_item_id;
            }
            out.println("<TR><TH COLSPAN=6 Class=Controls><INPUT ID=IDbtnSaveChanges TYPE=\"SUBMIT\" NAME=\"btnSubmit\" VALUE=\"" + resources.getString("SaveChanges") + "\"></TH></TR>");
            out.println("</TABLE>");
            out.println("</FORM>");
        }
        // This second table is read-only and lies outside the form, so nothing in it is submitted.
        Vector vec = user.getUserResourceRequestsPendingApproval();
        out.println("<BR><BR>");
        if(vec.isEmpty())
            out.println("<TABLE Class=WrappedForm><TR><TH>" + resources.getString("NoResourcesPendingOther") + "</TH></TR></TABLE>");
        else{
            out.println("<TABLE Class=WrappedForm>");
            out.println("<TR><TH COLSPAN=4>" + resources.getString("ResourcesPendingOthers") + "</TH></TR>");
            out.println("<TR><TH>" + resources.getString("Calendar") + "</TH><TH COLSPAN=2>"
                    + resources.getString("Description") + "</TH><TH>" + resources.getString("Resource")
                    + "</TH></TR>");
            Enumeration e = vec.elements();
            while(e.hasMoreElements()) {
                calitemresource res = (calitemresource)e.nextElement();
                calitem item = res.getCalItem();
                String descript = htmlEncode(item.description, new StringBuffer()).toString();
                formatter.setItem(item);
                calendar c = res.getCalendar();
                out.println("<TR>");
                out.println("<TD>" + htmlEncode(c.name) + "</TD>");
                out.println("<TD>");
                if (formatter.showLink()){
                    String itemTooltip = new MessageFormat(resources.getString("ViewItem")).format(new Object[]{descript}, new StringBuffer(), null).toString();
                    out.print(CSSIcons.getIcon("list", "popItem(" + item.cal_item_id + ",-1,true);", itemTooltip, "CSSIconSmall"));
                }else
                    out.print("&nbsp;");
                out.print("</TD>");
                out.println("<TD>" + formatter.getEventDescription(null, new StringBuffer()).toString() + "</TD>");
                // The resource cell here uses the toString text of the request, not resource_name
                // as the first table does.
                out.println("<TD>" + res.toString() + "</TD>");
                out.println("</TR>");
            }
            out.println("</TABLE>");
        }

        // The site help row is written before the outer FormWrapper table is closed on the next
        // line.
        String siteHelp = getSiteHelp(request, locale);
        if (siteHelp != null && siteHelp.length() > 0)
            out.println("<TR><TD>" + siteHelp + "</TD></TR>");
        out.println("</TABLE>");
        out.println(UserMenu.getMenuJS(request.getSession(), resources, user));

        // getTour receives dynamicPages, so whether HasItems was set can change the tour.
        Tour tour = getTour(request.getSession(), user, dynamicPages);
        if(tour != null){
            // The bundle is extended with the product name and the resource type names used by the
            // tour text.
            ExtensibleResourceBundle xb = new ExtensibleResourceBundle(resources);
            xb.setString("ProductName", WebApp.getBrandingProperties().getProperty("ProductName"))
              .setString("ObjectTypeName", resources.getString("Resource"))
              .setString("ObjectTypeNames", resources.getString("Resources"));
            out.println(tour.toString(xb));
        }

        out.println("</BODY></HTML>");
        out.close();
    }

    /**
     * POST handler for Approve Resources.
     */    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Parameters are decoded as UTF-8, to match the free-text comments.
        ParameterParser parameterParser = new ParameterParser(request, "UTF-8");
        String error = null;

        //Check for Save
        String btnSubmit = parameterParser.getParameter("btnSubmit");
        // The user is checked first. A post without btnSubmit is not a save, and the page is shown
        // again unchanged.
        User user = getUser(request, response);
        if (user == null)
            return;
        else if(btnSubmit == null){
            doGet(request, response);
            return;
        }

        Locale locale = getNegotiatedLocale(request);
        ResourceBundle resources = getResourceBundle(locale);
        // Only rows still pending for this user when the post arrives are handled. Submitted
        // fields for any other item/resource pair are ignored.
        Vector vecReply = user.getUserResourcesPendingApproval();
        if(!vecReply.isEmpty()){

            Enumeration e = vecReply.elements();
            while(e.hasMoreElements()) {
                calitemresource res = (calitemresource)e.nextElement();
                calitem item = res.getCalItem();
                String sOpgName = "opg_" + item.cal_item_id + "_" + res.resource_id;
                String sReason = "reason_" + item.cal_item_id + "_" + res.resource_id;

                String sOpt = parameterParser.getParameter(sOpgName);
                // A row with no radio value in the request is skipped. A value that is not numeric
                // makes parseInt throw NumberFormatException, which this method does not catch.
                if(sOpt != null){
                    int iOpt = Integer.parseInt(sOpt);
                    String sReply = parameterParser.getParameter(sReason);
                    try {
                        switch (iOpt){
                            case OPTION_APPROVE:
                                // The approval is saved before the mail goes out, so a
                                // MessagingException leaves the request approved.
                                res.approved = 1;
                                res.update();
                                notifyApprovalStatus(res, item, user, sReply, iOpt, locale);
                                break;
                            case OPTION_DENY:
                                //Notify first, then delete entry
                                notifyApprovalStatus(res, item, user, sReply, iOpt, locale);
                                res.delete();
                                break;
                            case OPTION_DEFER:
                                // sReply is null only when the reason field is missing from the
                                // request. In that case a deferral sends no notice at all.
                                if(sReply != null)
                                    notifyApprovalStatus(res, item, user, sReply, iOpt, locale);
                                break;
                            // Values other than 0, 1 and 2 throw an IllegalStateException, which
                            // the catch blocks do not handle.
                            default:
                                throw new IllegalStateException("Unknown value for iOpt!");
                        }
                    } catch (SQLException se) {
                        // Each failure replaces the previous error, and the loop goes on to the
                        // remaining rows, so only the last error is shown.
                        error = sqlExceptionToMessage(se, null, resources);
                    }
                    catch (MessagingException me) {
                        error = MHBase.exceptionToStackTrace(me);
                    }
                }
            }
        }
        // Renders the page again with any error. Rows already decided no longer appear in the
        // pending list.
        doGet(request, response, error);
    }

    /**
     * Notify the item owner of the approval status.
     *
     * @param   res         Calitem resource item.
     * @param   item        Calendar item
     * @param   owner       User making the approval decision.
     * @param   sMsg        Optional comments.
     * @param   iStatus     Approval decision (defer, approve or deny).
     * @param   locale      Client locale.
     * @return              <code>true</code> if successful.
     * @throws MessagingException
     */
    public boolean notifyApprovalStatus(calitemresource res, calitem item, User owner, String sMsg, int iStatus, Locale locale)
            throws MessagingException {

        // Recipients, the body and the subject all build up on this mailer before sendSMTP.
        MHMail msgr = WebApp.getMailer();
        ResourceBundle resources = getResourceBundle(locale);

        CalendarItemFormatter evtF = WebApp.getCalItemFormatter();
        evtF.setTypeAndInstance(32771, -1);
        evtF.setResourceBundle(resources);
        // The formatter works as the item's owner, so the description in the mail is the one that
        // owner would see.
        User u = new User(item.owner);
        evtF.setUser(u);
        evtF.setItem(item);
        MessagingException bad = null;

        // When the comment counts as empty, users with preference 16 set are left off, both as the
        // owner and as the copied approvers.
        boolean bIgnoreMsg = StringUtil.isEmpty(sMsg);
        if(u.isEnabled()){
            if (u.email_address != null)
                if (!(bIgnoreMsg && u.isPrefSet(16)))
                    msgr.addRecipient(u.getFormattedEmailAddress());
        }
        //Owner is disabled, fall back to the item's contact addresses.
        else if(WebApp.getBooleanProperty("mail.notifyContactsOnEdit"))
            for(String ad : (List<String>) (List) MHMail.extractAddresses(item.contact_info))
                msgr.addRecipient(ad);

        //Replies go to the user who made the decision.
        if(owner.email_address != null)
            msgr.setReplyTo(owner.email_address.trim());

        //Copy the other approvers of this resource.
        resource rs = new resource(res.resource_id);

        // Other approvers are copied only when the resource has more than one approver. The
        // deciding user and approvers with no email address are skipped.
        Vector vecRes = rs.getApprovers();
        if(vecRes.size() > 1){
            for(int i = 0; i < vecRes.size(); i++){
                User nu = (User)vecRes.elementAt(i);
                if(bIgnoreMsg && nu.isPrefSet(16))
                    continue;

                if(nu.email_address != null && ! nu.equals(owner)){
                    msgr.addCCRecipient(nu.getFormattedEmailAddress());
                }
            }
        }
        String sMailT = null;
        // The template key also builds the subject key further down: ResourceApproved gives
        // MsgSubResourceApproved.
        switch (iStatus){
            case OPTION_APPROVE:    sMailT = "ResourceApproved";    break;
            case OPTION_DENY:       sMailT = "ResourceDenied";      break;
            case OPTION_DEFER:      sMailT = "ResourceDeferred";    break;
            default:
                throw new IllegalArgumentException("Unknown value for iStatus!");
        }
        MessageFormat mfmt = new MessageFormat(CalHelper.getMailTemplate(sMailT, locale, getServletContext(), resources));
        mfmt.setLocale(locale);
        //res.resource_name, description, sMsg, sStart, sEnd, "", sRec
        Object [] oTArgs;
        String sStart, sEnd;
        String sRec = resources.getString("NA");

        // Type 3 items show dates with time labels and need both starting_date and ending_date.
        // Other items show their start and end times, or NoneSpecified, plus a recurrence
        // description, while type 3 keeps NA.
        if(item.getType() == 3){
            sStart = item.starting_date.toString(locale) + ' ' + evtF.getTimeLabel(item.starting_date, 1);
            sEnd = item.ending_date.toString(locale) + ' ' + evtF.getTimeLabel(item.ending_date, 2);
        }
        else {
            sStart = item.starting_time == null?resources.getString("NoneSpecified"):item.starting_time;
            sEnd = item.ending_time == null?resources.getString("NoneSpecified"):item.ending_time;
            sRec = item.getRecurrenceDescription(locale, resources);
        }
        // The template arguments by position are: 0 resource name, 1 description, 2 comment or
        // NoneStated, 3 start, 4 end, 5 empty, 6 recurrence.
        oTArgs = new Object[] { res.resource_name, evtF.getEventDescription(null, new StringBuffer()).toString(),
                                bIgnoreMsg ? resources.getString("NoneStated") : sMsg,
                                sStart, sEnd, "", sRec};

        msgr.setBody(mfmt.format(oTArgs, new StringBuffer(), null).toString());

        //Add contact info where it appears to be an email.
        if(item.contact_info != null && item.contact_info.indexOf('@') > 0)
            for(String ad : (List<String>) (List) MHMail.extractAddresses(item.contact_info))
                msgr.addRecipient(ad);

        mfmt = new MessageFormat(resources.getString("MsgSub" + sMailT));
        String sSub = mfmt.format(new Object[] {res.resource_name}, new StringBuffer(), null).toString();
        // The log entry is written before the recipient check, so the decision is logged even when
        // no mail goes out. A non-null comment, even an empty one, is added after a blank line.
        Logger l = new Logger(owner, resources);
        l.logObjectMessage(item, sSub + ((sMsg == null) ? "" : "\n\n" + sMsg));
        // With no To and no CC recipients, which includes any contact addresses added above, the
        // method returns true without sending.
        if(msgr.getRecipients().isEmpty() && msgr.getCCRecipients().isEmpty())
            return true;

        msgr.setSubject(sSub);
        // When there are only CC recipients, the first one is also added as a To recipient so the
        // mail has a main recipient.
        if(msgr.getRecipients().isEmpty())
            msgr.addRecipient((String)msgr.getCCRecipients().elementAt(0));
        // A failed send is logged, then thrown again below. Every other path returns true.
        try {
            msgr.sendSMTP();
        } catch (MessagingException me) {
            l.logBoth("Sending Approval Message", me);
            bad = me;
        }
        if(bad != null)
            throw bad;

        return true;
    }
}
