/*
 * Runs a wizard that creates a calendar: a GET renders a form for the name, optional public
 * viewing, included calendars and, when security management is enabled, three user/group movers;
 * the POST stores the calendar, its inclusions and its permission tokens, then calls the
 * three-argument doGet again to render the outcome. That re-entry depends on state shared through
 * the request: a non-null message re-renders the form under a notice dialog, while a null message
 * on a POST renders the success page from the calendar that doPost placed in the CreatedCalendar
 * request attribute. Both handlers return early when getUser yields null and send 403 when the
 * user fails the tok_Add check.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.util.ListSorter;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calcalendar;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddCalendarWizard extends CalServlet
{
    /**
     * A plain GET passes no message, so the empty form is rendered rather than a notice or the
     * success page.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        doGet(req, resp, null);
    }

    /**
     * HTTPGet handler
     * 
     * @param req
     * @param resp
     * @param sMsg
     * @throws IOException
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp,
            String sMsg) throws IOException
    {
        // doPost uses the same three keys in the same order; each key is both a resource label and
        // the form field name of one mover, and its index decides which permission level it
        // grants.
        String sLabelKeys[] =
        { "UsersWhoCanSee", "UsersWhoCanAdd", "UsersWhoCanApprove" };

        User u2 = getUser(req, resp);
        if (u2 == null) return;
        else if (!u2.checkSecurity(32768, -1, "tok_Add"))
        {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        Locale currentLocale = getNegotiatedLocale(req);
        ResourceBundle rb = getResourceBundle(currentLocale);
        PrintWriter out = this.getPrintWriter(req, resp);

        setContentType(resp);
        setNoCache(resp);
        out.println(
                getHtml5Tag(rb.getLocale().getLanguage())
                + getHeadBlock(rb.getString("AddCalendarWiz"), getDijitCSS())
                + getBodyTag("plain"));

        out.println(getInternalHeader(currentLocale, rb));
        out.println(this.getDijitScriptAMD(currentLocale, "dijit/Dialog"));
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
        out.println("<FORM NAME=frmCalWiz METHOD=POST ACTION=AddCalendarWizard.html>");

        out.println("<BR><BR>");
        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>"+CSSIcons.getIcon("wizard", null, null)+rb.getString("AddCalendarWiz")+"<DIV Class=IconContainer>"+CSSIcons.getIcon("process",
                    "document.getElementById('IDbtnSubmit').click();",rb.getString("CreateCalendar"),"CSSIconMedium")+" "+TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADDING_CALENDARS, rb) + 
                    getCssHelpLink("AddCalendarWizard.html", CSSIcons.ICONSIZE_NORMAL, rb)+"</DIV></TH></TR><TR><TD Class=Wizard>");

        // check for sMsg != null. Take this to mean an error has occurred
        // AND/OR the correction must be made.
        if (sMsg != null)
        {
            // After the dialog the code falls through to the form below, so the user can correct
            // the input and resubmit.
            out.println(getMessageDialog(sMsg, rb.getString("Notice")));
        } // sMsg was null, see if created ok
        else if (req.getMethod().equals("POST"))
        {
            // A POST that arrives with no message is treated as a successful save; the name is
            // HTML-encoded because it is echoed into the page and into the edit link text.
            String calName = htmlEncode(req.getParameter("calendar_name"));

            // successfully added calendar
            MessageFormat mf = new MessageFormat(
                    rb.getString("CalendarCreated"));
            out.println(mf.format(new Object[]
            { calName }, new StringBuffer(), null).toString());
            out.println("<BR><BR>");
            out.println("<DIV style=\"padding-left: 15px;\">");
            out.println(CSSIcons.getLinkIcon("home","Welcome.html", rb.getString("ReturnHome")).setContent(rb.getString("ReturnHome")).toString()+"<br><br>");

            // doPost sets this attribute just before it calls doGet, and the edit link below reads
            // its calendar_id, so this branch relies on the attribute being present.
            calendar ccal = (calendar) req.getAttribute("CreatedCalendar");

            String editString = new MessageFormat(rb.getString("EditCalendar")).format(new Object[] {calName}, new StringBuffer(), null).toString();

            out.println(CSSIcons.getLinkIcon("edit", "EditCal.html?calendar_id=" + ccal.calendar_id, editString).setContent(editString).toString()+"<br><br>");

            // The add-another link shows only while the count is under the licensed maximum; with
            // a maximum of 10 and 10 calendars it is hidden, matching the >= check in doPost.
            if (calendar.getCurrentCalendarCount() < WebApp.getLicensingModel().getMaxCalendars())
            {
                out.println(CSSIcons.getLinkIcon("new","AddCalendarWizard.html", rb.getString("AddAnotherCalendar")).setContent(rb.getString("AddAnotherCalendar")).toString()+"<br><br>");
            }
            out.println("</DIV>");
            out.println("</TABLE>");
            out.println(UserMenu.getMenuJS(req.getSession(), rb, u2));
            out.println("</BODY></HTML>");
            out.close();
            return;
        }

        out.println("<TABLE Class=WrappedForm>");
        out.println("<TR><TH><LABEL FOR=IDcalendar_name>"+rb.getString("CalendarName")+"</LABEL></TH><TD><INPUT MAXLENGTH=64 ID=IDcalendar_name TYPE=TEXT NAME=calendar_name VALUE=\"\" AUTOFOCUS REQUIRED ></TD></TR>");


        // oh, by the way, can ppl see the calendar?
        boolean pubAdded = WebApp.getPublicUser(null) != null;
        // The public-view dropdown appears only when a public user exists; doPost grants tokens
        // only when ddPublicView comes back as "1".
        if (pubAdded)
        {
            DropdownMaker dd = CalHelper.getYNDropdown("ddPublicView", rb, true);
            out.println("<TR><TH><LABEL FOR=IDddPublicView>"+rb.getString("CanPublicViewThis")+"</LABEL></TH><TD>"+dd.toString()+"</TD></TR>");
        }

        // all enabled users except the current one, who is always preselected
        Vector AvailableItems = User.getItems();
        AvailableItems.removeAll(User.getDisabledAccounts());
        // The current user is taken off the available side because each permission mover adds them
        // as a preselected item, so they would otherwise appear twice.
        AvailableItems.remove(u2);

        Vector<groups> AvailableGroups = groups.getItems();

        try
        {
            // Sorts by full_name; if the field lookup fails, the exception is ignored and users
            // keep the order getItems returned.
            Collections.sort(AvailableItems, new ListSorter(User.class,
                    "full_name", true, true));
        } catch (NoSuchFieldException e)
        {
        }

        // which cals do they want to "see"
        Vector SelectedItems = calendar.getCalendarsUserHasTokenFor(u2.user_id,
                "tok_Include");
        // Lists the calendars the user holds tok_Include for, all on the available side; doPost
        // parses each chosen value as a bare calendar id with no prefix.
        AdaptiveMover ammCals = new AdaptiveMover();
        ammCals.setName("included_calendars");
        ammCals.setUserAgent(req.getHeader("User-Agent"));
        out.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
        out.println("<TR><TH COLSPAN=2 STYLE=\"padding-left: 5px; padding-top:8px; padding-bottom:8px;\">" + rb.getString("IncludedCalendars") + "</TH></TR>");
        out.println("<TR><TD COLSPAN=2>");
        ammCals.addAvailableItems(SelectedItems);
        ammCals.setAvailableItemsLabel(rb.getString("AvailableCalendars"));
        ammCals.setSelectedItemsLabel(rb.getString("SelectedCalendars"));

        out.println(ammCals.toString());
        out.println("</TD></TR>");

        out.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
        
        // ok, check to see if we can manage (compare required to principal)
        int icycle = Integer.MIN_VALUE;
        
        // icycle stays at Integer.MIN_VALUE unless the feature is enabled, so the loop below runs
        // zero times; when enabled it runs 3 times, once per sLabelKeys entry.
        if ( WebApp.isFeatureEnabled(Feature.MANAGE_SECURITY, u2))
            icycle = 3;
            
        for (int i = 0; i < icycle; i++)
        {
            out.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
            AdaptiveMover amm = new AdaptiveMover();
            amm.setName(sLabelKeys[i]);
            amm.setUserAgent(req.getHeader("User-Agent"));

            out.println("<TR><TH COLSPAN=2 STYLE=\"padding:5px; padding-top: 8px; padding-bottom: 8px;\">" + rb.getString(sLabelKeys[i]) + "</TH></TR>");
            out.println("<TR><TD COLSPAN=2 >");
            amm.setGroupLabel(rb.getString("Groups"));

            // In MinimalSecurityMode every group starts selected for seeing and adding (i of 0 and
            // 1) but only available for approving (i of 2); otherwise all groups start available.
            if (WebApp.getBooleanProperty("MinimalSecurityMode", false))
            {
                if (i == 0 || i == 1)
                    amm.addSelectedItems("G_",AvailableGroups);
                else
                    amm.addAvailableItems("G_",AvailableGroups);
            }

            else
                amm.addAvailableItems("G_", AvailableGroups);

            amm.setGroupLabel(rb.getString("Users"));
            // Ids carry a G_ or U_ prefix so doPost can tell groups from users; the creator is
            // preselected in every mover.
            amm.addSelectedItem("U_" + u2.user_id, u2.toString(), null);
            amm.addAvailableItems("U_", AvailableItems);
            amm.setAvailableItemsLabel(rb.getString("AvailableUsersOrGroups"));
            amm.setSelectedItemsLabel(rb.getString("SelectedUsersOrGroups"));

            out.println(amm.toString());

            out.println("</TD></TR>");
        }

        out.println("</TABLE></TD></TR><TR><TH Class=Controls>");
        out.println("<INPUT TYPE=SUBMIT ID=IDbtnSubmit NAME=btnSubmit VALUE=\"" + rb.getString("CreateCalendar") + "\"></TH></TR>");
        out.println("</TABLE>");
        out.println("</FORM>");
        out.println(UserMenu.getMenuJS(req.getSession(), rb, u2));
        out.println("</BODY></HTML>");
        out.close();
    }

    /**
     * HTTPPost handler
     * 
     * @param req
     * @param resp
     * @throws IOException
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        User u2 = getUser(req, resp);
        if (u2 == null) return;

        Locale currentLocale = getNegotiatedLocale(req);
        ResourceBundle rb = getResourceBundle(currentLocale);

        if (!u2.checkSecurity(32768, -1, "tok_Add"))
        {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;

        }
        // re-check the license limit, the form may have been shown earlier
        if (calendar.getCurrentCalendarCount() >= WebApp.getLicensingModel().getMaxCalendars())
        {
            // Passing a message re-renders the form with the notice, and nothing is created.
            doGet(req, resp, rb.getString("AddCalDisabled"));
            return;
        }

        // The ordered ids read below come from the mover field names written by doGet.
        ParameterParser pp = new ParameterParser(req,"UTF-8");
        String sLabelKeys[] =
        { "UsersWhoCanSee", "UsersWhoCanAdd", "UsersWhoCanApprove" };

        calendar cal = new calendar();
        cal.name = pp.getParameter("calendar_name");

        // The default item type is the first type the user can use, falling back to the first of
        // all types; with no types at all the form is shown again with an error and nothing is
        // saved.
        Vector v = calitemtypes.getItemsUserCanUse(u2.user_id);
        if (v.isEmpty())
        {
            v = calitemtypes.getItems();
            if (v.isEmpty())
            {
                doGet(req, resp, rb.getString("ciValInvalidItemType"));
                return;
            }
        }

        cal.default_type = ((calitemtypes) v.elementAt(0)).item_type_id;

        String sMsg = null;
        try
        {
            // Runs before every other save, since each later step keys its rows on
            // cal.calendar_id.
            cal.update();

            // assign permissions (creator owns all calendars)
            objectsecurity.setCreatorDefaultPermissions(32768,
                    cal.calendar_id, u2);

            // now add included calendars if any
            String[] incCals = pp.getOrderedStringIds("included_calendars");
            // Each included id becomes a calcalendar row whose calendar_id is the new calendar and
            // whose child_id is the chosen calendar.
            for (int i = 0; i < incCals.length; i++)
            {
                calcalendar ccal = new calcalendar();
                ccal.calendar_id = cal.calendar_id;
                ccal.child_id = Integer.parseInt(incCals[i]);
                ccal.update();
            }

            if (WebApp.isFeatureEnabled(Feature.MANAGE_SECURITY, u2))
            {
                // Tokens accumulate by level: see grants tok_View, add grants View and Use, and
                // approve grants those two plus tok_Approve and tok_EditOthersItems.
                String[] userOrGroups = pp.getOrderedStringIds(sLabelKeys[0]);
                for (int xy = 0; xy < userOrGroups.length; xy++)
                {
                    String sID = userOrGroups[xy];
                    // Ids follow the prefixes written by doGet: "G_14" gives subject type 1 and id
                    // 14, "U_7" gives subject type 2 and id 7, because substring(2) drops the
                    // two-character prefix.
                    int subject_type = (sID.charAt(0) == 'G') ? 1 : 2;
                    int subject_id = Integer.parseInt(sID.substring(2));

                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, subject_type, subject_id,
                            "tok_View");
                }

                userOrGroups = pp.getOrderedStringIds(sLabelKeys[1]);
                for (int xy = 0; xy < userOrGroups.length; xy++)
                {
                    String sID = userOrGroups[xy];
                    int subject_type = (sID.charAt(0) == 'G') ? 1 : 2;
                    int subject_id = Integer.parseInt(sID.substring(2));

                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, subject_type, subject_id,
                            "tok_View");
                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, subject_type, subject_id,
                            "tok_Use");
                }

                userOrGroups = pp.getOrderedStringIds(sLabelKeys[2]);
                for (int xy = 0; xy < userOrGroups.length; xy++)
                {
                    String sID = userOrGroups[xy];
                    int subject_type = (sID.charAt(0) == 'G') ? 1 : 2;
                    int subject_id = Integer.parseInt(sID.substring(2));

                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, subject_type, subject_id,
                            "tok_View");
                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, subject_type, subject_id,
                            "tok_Use");
                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, subject_type, subject_id,
                            "tok_Approve");
                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, subject_type, subject_id,
                            "tok_EditOthersItems");
                }

            } // end if mgr security
            else
            {
                // Without security management no movers were shown, so group default permissions
                // keyed on the creator's user id are applied instead.
                objectsecurity.setGroupDefaultPermissions(
                        32768, cal.calendar_id, u2.user_id);
            }

            // finally, are they OK w/ eavesdroppers?
            if ("1".equals(pp.getParameter("ddPublicView")))
            {
                // Unlike the check in doGet, this lookup is given the request; the public user
                // gets View and Use as subject type 2, the same type the movers use for users.
                User uPub = WebApp.getPublicUser(req);

                // trying to allow or force public view..
                if (uPub != null)
                {
                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, 2, uPub.user_id, "tok_View");

                    objectsecurity.addInstanceToken(32768,
                            cal.calendar_id, 2, uPub.user_id, "tok_Use");

                }
            }

            // items added to this calendar should have permissions at least equal.
            objectsecurity.forceItemTypeSecurityForCalendar(cal);
            
            // The log entry and the request attribute come after all saves, so neither happens
            // once an SQLException is thrown; the attribute is what the success page in doGet
            // reads.
            new Logger(u2, rb).logCreate(cal, rb.getString("AddCalendarWiz"));
            req.setAttribute("CreatedCalendar", cal);

        } catch (SQLException e)
        {
            // The converted error text becomes the message, so doGet shows the form again under a
            // notice instead of the success page.
            sMsg = sqlExceptionToMessage(e, null, rb);
        }

        // One render call serves both outcomes; the three-argument doGet tells them apart by
        // whether sMsg is null.
        doGet(req, resp, sMsg);
    }
}
