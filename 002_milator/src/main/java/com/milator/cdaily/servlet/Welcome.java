/*
 * Renders the page a signed-in user lands on. It builds a two-column grid of icon links, a system
 * messages box with licensing notices and the last sign-in time, and a footer. It then adds an
 * optional guided tour, a one-time dialog for login warnings, and the user menu script. doGet
 * fills a fixed 32-by-2 string array through addTableCell, one column at a time from the top down,
 * and renderTable turns only the used rows into HTML. License notices go to one of three helpers,
 * picked by the runtime type of the licensing model. The two date-based helpers can clear the
 * system property bag once the license date, plus any grace period, has passed. Session attributes
 * are read and written inside synchronized (session) blocks.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.json.JSONUtil;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.UndoInfo;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.TourPrecondition;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.ComponentLicensingModel;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.licensing.FiveOLicensingModel;
import com.milator.cdaily.support.licensing.StandardLicensingModel;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * This servlet generates the Welcome page for connect!Daily. The Welcome page is
 * the page that most users land on when they login.
 */
public class Welcome extends CalServlet
{
    /**
     * Relative page link passed as a MessageFormat argument in the component-license notices. It
     * is also the base to which the trial-expired notice appends a features query string.
     */
    private static final String LICENSE_URL = "ComponentLicensedFeature.html";

    /**
     * Add a cell to a table, starting at the top of the selected column
     * 
     * @param table
     *            table to add the cell to
     * @param col
     *            column to add to
     * @param text
     *            text to append
     */
    private static void addTableCell(String[][] table, int col, String text)
    {
        // Scans rows from the top and puts the text in the first null cell of the chosen column,
        // so each column grows on its own. If column 0 gets six entries and column 1 gets three,
        // they fill rows 0-5 and 0-2. When every row of that column already holds text, the loop
        // ends and nothing is stored.
        for (int i = 0; i < table.length; i++)
        {
            if (table[i][col] == null)
            {
                table[i][col] = text;
                // Stops after one cell, so each call adds exactly one entry.
                break;
            }
        }
    }

    /**
     * Return the actual number of rows in a table. This is the number of rows
     * before we encounter a blank row
     * 
     * @param table
     *            table to scan
     * @return number of rows in table
     */
    private static int getMaxRows(String[][] table)
    {
        // Returns the index of the first row whose cells are all null. Because addTableCell fills
        // from the top, every row below that one is also empty. With six entries in column 0 and
        // three in column 1, rows 0-5 hold something, row 6 is all null, and the result is 6. If
        // every row holds text, the loop ends and the result is 0.
        for (int i = 0; i < table.length; i++)
        {
            // Despite its name, this flag turns true when a non-null cell is found, which marks
            // the row as in use.
            boolean foundNull = false;
            for (int j = 0; j < table[i].length; j++)
            {
                if (table[i][j] != null)
                {
                    foundNull = true;
                    break;
                }
            }
            if (!foundNull) return i;
        }
        return 0;
    }

    /**
     * Convert a table (array of strings) into an HTML table. If there is an empty
     * cell, it will get an &nbsp; in it
     * 
     * @param table
     *            table to convert.
     * @return HTML text for the table
     */
    private static String escapeHtml(String text)
    {
        // Null input gives null back. Otherwise the five HTML-special characters are swapped for
        // entities, so "O'Brien & Co" becomes "O&#39;Brien &amp; Co". doGet uses it on the user's
        // full name before putting it into the welcome text.
        if (text == null) return null;
        // The 16 extra characters leave room for a few entity expansions before the builder has to
        // grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes one TR per used row and one TD per column. A null cell becomes &nbsp;, so the shorter
     * column still gets a cell in each row. Cell text is written as is, because the cells already
     * hold icon link markup.
     */
    private static String renderTable(String[][] table)
    {
        StringBuffer htmlTable = new StringBuffer(1024);
        htmlTable.append("<TABLE>");
        // Rows at or after the first all-empty row are left out, so the unused part of the 32-row
        // array produces no markup.
        int rows = getMaxRows(table);
        for (int i = 0; i < rows; i++)
        {
            htmlTable.append("<TR>");
            for (int j = 0; j < table[i].length; j++)
            {
                htmlTable.append("<TD>");
                if (table[i][j] == null)
                {
                    htmlTable.append("&nbsp;");
                } else
                    htmlTable.append(table[i][j]);
                htmlTable.append("</TD>");
            }
            htmlTable.append("</TR>");
        }
        htmlTable.append("</TABLE>");
        return htmlTable.toString();
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        User user = getUser(request, response);
        if (user == null) return; // return because we already redirected to
        // login page

        String[][] iconTable = new String[32][2];
        javax.servlet.http.HttpSession session = request.getSession();
        MHBuffer buf = new MHBuffer(1024);
        java.util.Locale locale = getNegotiatedLocale(request); // get the best
        // Locale
        ResourceBundle L10UI = getResourceBundle(locale); // UI translations

        // build an output stream for this user (does session translations for
        // privacy)
        PrintWriter os = getPrintWriter(request, response);
        setContentType(response);
        setNoCache(response); // these are per-user pages... never cached!
        Enumeration list;
        int cnt;
        synchronized (session)
        {
            // Under the session lock, stores this page and its label as the return target in the
            // session.
            session.setAttribute("ReturnDestination", "Welcome.html");
            session.setAttribute("ReturnLabel", "ReturnHome");
        }
        // The licensing model decides which account or feature link goes into column 1 further
        // down.
        AbstractLicensingModel licenseModel = WebApp.getLicensingModel();
        String title = L10UI.getString("Welcome");
        // The head block carries inline CSS for the ShortList table (centred, padded cells, no
        // link underline or hover colour) plus the dijit CSS that the warning dialog needs.
        os.println(getHtml5Tag(L10UI.getLocale().getLanguage())
                + getHeadBlock(
                        title,
                        "<STYLE type=\"text/css\">\n"
                + "TABLE.ShortList {\n"
                + "padding: 10px; margin-left: auto; margin-right: auto;\n"
                + "}\n"
                + "TABLE.ShortList TD { padding: 10px; }\n"
                + "TABLE.ShortList A {\n"
                + "text-decoration: none;\n"
                + "}\n"
                + "TABLE.ShortList A:hover { background-color: transparent; color: inherit; }\n"
                + "</STYLE>\n"
                + getDijitCSS())
                + getBodyTag("plain"));
        // Loads dijit/Dialog through AMD; the login warnings script near the end of the page
        // requires it again.
        os.println(getDijitScriptAMD(locale, "dijit/Dialog") );
        os.println(getInternalHeader(locale, L10UI));
        os.println("<DIV ID=CDContent>");
        os.println("<br><br>");
        // The outer ShortList table has four rows: the action menu, a spacer, system messages, and
        // a footer with the product name.
        os.println("<TABLE Class=ShortList>");
        os.println("<TR><TD style=\"border: 1px solid;\">");
        os.println("<B>" + L10UI.getString("WhatToDo") + "</B>");

        // Column 0 holds everyday actions. The order of the addTableCell calls sets their
        // top-to-bottom order on screen, and each conditional link leaves no gap when skipped.
        if (CalDisplayServlet.canUserUseAnyCalendars(user, session))
        {
            CSSIcons.CSSIcon icon = CSSIcons.getLinkIcon(
                    "new",
                    "EditItem.html",
                    L10UI.getString("AddEvent"));
            // Adds an accelerator key from the bundle to the add-event icon.
            icon.setAccelerator(L10UI.getString("AddAccelerator"));
            icon.setContent(L10UI.getString("AddEvent"));
            addTableCell(iconTable, 0, icon.toString());
        }

        addTableCell(iconTable, 0,
                CSSIcons.getLinkIcon("monthcal",
                        "View.html",
                        L10UI.getString("ViewMyCalendars"))
                        .setContent(L10UI.getString("ViewMyCalendars")).toString());

        // Shown when items this user submitted are still waiting for approval.
        if (user.getCalItemsPendingApproval().size() > 0)
        {
            addTableCell(iconTable, 0,
                    CSSIcons.getLinkIcon("tick_all",
                            "ApproveItems.html",
                            L10UI.getString("ViewPendingEvents"))
                            .setContent(L10UI.getString("ViewPendingEvents")).toString());
        }

        // Same idea for the user's own resource requests that are still waiting for approval.
        if (user.getUserResourceRequestsPendingApproval().size() > 0)
        {
            addTableCell(iconTable, 0,
                    CSSIcons.getLinkIcon("tick_all",
                            "ApproveResources.html",
                            L10UI.getString("ViewPendingResources"))
                            .setContent(L10UI.getString("ViewPendingResources")).toString());
        }

        // Adds up the pending items across every calendar this user approves for. With two such
        // calendars holding 2 and 0 pending items, cnt is 2 and the approve link is shown; with 0
        // in total it is not.
        list = user.getCalendarsApprovesFor().elements();
        cnt = 0;
        while (list.hasMoreElements())
        {
            cnt += ((calendar) list.nextElement()).getCalItemsPendingApproval().size();
        }

        if (cnt > 0)
        {
            addTableCell(iconTable, 0,
                    CSSIcons.getLinkIcon("tick",
                            "ApproveItems.html",
                            L10UI.getString("ApproveEvents"))
                            .setContent(L10UI.getString("ApproveEvents")).toString());
        }

        // Resource requests waiting for this user to approve them; the approve-resources link
        // appears only when there is at least one.
        int resourcesPendingApproval = user.getUserResourcesPendingApproval().size();
        if (resourcesPendingApproval > 0)
        {
            addTableCell(iconTable, 0,
                    CSSIcons.getLinkIcon("tick",
                            "ApproveResources.html",
                            L10UI.getString("ApproveResourceReq"))
                            .setContent(L10UI.getString("ApproveResourceReq")).toString());
        }

        // The settings link depends on a numeric security check combined with the tok_EditPrefs
        // token.
        if (user.checkSecurity(32775, -1, "tok_EditPrefs"))
        {
            addTableCell(iconTable, 0,
                    CSSIcons.getLinkIcon("options",
                            "ChangePwd.html",
                            L10UI.getString("ChangeSettings"))
                            .setContent(L10UI.getString("ChangeSettings")).toString());
        }

        // The URL string closes the href quote itself and adds a target attribute. The window name
        // includes the current milliseconds, so each page load opens the tutorial in a new browser
        // window instead of reusing an old one.
        addTableCell(iconTable, 0,
                CSSIcons.getLinkIcon("open_video",
                        "manual/en/Tutorials.html\" target=\"TutorialWin_" + System.currentTimeMillis(), // target
                                                             // for
                                                             // new
                                                             // browser
                                                             // window
                        L10UI.getString("WatchTutorial"))
                        .setContent(L10UI.getString("WatchTutorial"))
                        .toString());

        // The logout link is always added, and it is the last entry in column 0.
        addTableCell(iconTable, 0,
                CSSIcons.getLinkIcon("exit",
                        "login.html?action=LOGOUT",
                        L10UI.getString("Logout"))
                        .setContent(L10UI.getString("Logout")).toString());
        
        // Worked out once and reused below to gate the administrator links in column 1.
        boolean isSysAdmin = user.checkSystemSecurity("tok_EditConfig");

        if (isSysAdmin)
        {
            // Column 1 holds administration links. The first one depends on the model type: a
            // component model links to the feature manager page, a FiveO model links to the
            // account manager, and any other model gets no link here.
            if (licenseModel instanceof ComponentLicensingModel)
                addTableCell(iconTable, 1,
                        CSSIcons.getLinkIcon("list",
                                "ComponentLicensedFeature.html",
                                L10UI.getString("FeatureManager"))
                                .setContent(L10UI.getString("FeatureManager")).toString());
            else if (licenseModel instanceof FiveOLicensingModel)
            {
                String prompt;
                // While the InitialSetup flag is true the prompt offers a purchase; otherwise it
                // offers to manage the subscription.
                if (WebApp.getBooleanProperty("InitialSetup"))
                    prompt = L10UI.getString("PurchaseSubscription");
                else
                    prompt = L10UI.getString("ManageSubscription");

                // The account manager URL carries the licensed calendar count as a parameter.
                addTableCell(iconTable, 1,
                        CSSIcons.getLinkIcon("list",
                                ComponentLicensedFeature.getAccountManagerLaunchURL(user, "LicensedCalendars=" + licenseModel.getMaxCalendars()),
                                prompt).setContent(prompt).toString());
            }
            
            // The integration wizard and public view setup links are added for every system
            // administrator, whatever the licensing model.
            addTableCell(iconTable, 1,
                    CSSIcons.getLinkIcon("web",
                            "IntegrationWizard.html",
                            L10UI.getString("IntegrationWizard"))
                            .setContent(L10UI.getString("IntegrationWizard")).toString());
            
            /**
             * The connect!View URL can be customized to conform to company
             * standards.
             */
            addTableCell(iconTable, 1,
                    CSSIcons.getLinkIcon("window_options",
                            "SetupPublicView.html",
                            L10UI.getString("SetupPublicView"))
                            .setContent(L10UI.getString("SetupPublicView")).toString());
        }

        /**
         * Create a calendar wizard
         */
        if (WebApp.getLicensingModel().getMaxCalendars() - calendar.getItems().size() > 0
                && user.checkSecurity(32768, -1, "tok_Add"))
        {
            // The add-calendar wizard appears only while the licensed maximum is greater than the
            // number of existing calendars and the user passes the add check. With a maximum of 10
            // and 10 calendars the difference is 0 and the link is hidden.
            addTableCell(iconTable, 1,
                    CSSIcons.getLinkIcon("wizard",
                            "AddCalendarWizard.html",
                            L10UI.getString("AddCalendarWiz"))
                            .setContent(L10UI.getString("AddCalendarWiz")).toString());
        }

        /**
         * Modify header / footer
         */
        if (WebApp.getPublicUser(null) != null && isSysAdmin)
        {
            // The header and footer editor is offered only when a public user exists and the
            // current user is a system administrator.
            addTableCell(iconTable, 1,
                    CSSIcons.getLinkIcon("edit",
                            "ChangeHeader.html",
                            L10UI.getString("ChangeHeader"))
                            .setContent(L10UI.getString("ChangeHeader")).toString());
        }

        if (isSysAdmin)
        {
            /**
             * Change CSS file information.
             */
            addTableCell(iconTable, 1,
                    CSSIcons.getLinkIcon("palette",
                            "CSSWizard.html",
                            L10UI.getString("ChangeCSS"))
                            .setContent(L10UI.getString("ChangeCSS")).toString());
        }
        
        // Turns the grid into HTML now that both columns are complete; later addTableCell calls
        // would not appear.
        os.println(renderTable(iconTable));
        os.println("</TD></TR>");
        // a nice space between the two menus!
        os.println("<TR><TD style=\"padding: 0px;\">&nbsp;</TD></TR>");

        // The messages box is limited to 600px wide so that long notices wrap.
        os.println("<TR><TD STYLE=\"border: 1px solid;\"><DIV STYLE=\"max-width: 600px;\"><B>"
                + L10UI.getString("SystemMessages")
                + "</B><BR>" + "<BR>");
        // Clears the shared buffer before each new message is built in it.
        buf.setLength(0);
        buf.append(L10UI.getString("WelcomeUser"));
        // Puts the escaped full name in place of the {0} placeholder of the localized greeting.
        buf.replace("{0}", escapeHtml(user.full_name));
        os.println(buf.toString());
        os.println("<UL>");

        AbstractLicensingModel model = WebApp.getLicensingModel();

        // An unlicensed system shows only the demo notice, with the product name as {0}. A
        // licensed system hands off to the helper that matches its model type, and a model that is
        // none of the three types adds no licensing line.
        if (!model.isLicensed())
        {
            buf.setLength(0);
            buf.append(getInstructions("LicenseDemo", locale, L10UI));
            buf.replace("{0}", "connectDaily");
            os.println("<LI>"
                    + buf.toString());

        } else
        {
            if (model instanceof ComponentLicensingModel)
            {
                getComponentLicenseMessages(session, user, os, locale, L10UI);
            } else if (model instanceof FiveOLicensingModel)
            {
                getFiveOLicenseMessages(os, session, user, (FiveOLicensingModel) model, locale, L10UI);
            } else if (model instanceof StandardLicensingModel)
            {
                getStandardLicenseMessages(os, session, (StandardLicensingModel) model, locale, L10UI);
            }
        }

        // The last sign-in line appears only when user preference 4 is set and the previous
        // sign-in data has a non-null first element.
        if (user.isPrefSet(4))
        {
            // if we do not have a last login date, there was never a last login
            Object[] lastLoginData = user.getPreviousSignin();
            if (lastLoginData != null && lastLoginData[0] != null)
            {
                // format the date and time according to locale.
                DateFormat dateAndTime = WebApp.getDateTimeFormat(
                        java.text.DateFormat.MEDIUM,
                        java.text.DateFormat.SHORT,
                        locale);
                // Uses the display time zone resolved for this request and user, so the time
                // matches the rest of the user's pages.
                dateAndTime.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, user)));

                StringBuffer temp = new StringBuffer(256);
                // setFormat(0, ...) replaces the format of the pattern's first format element. {0}
                // is therefore shown as a medium date with a short time in that zone, and the
                // array elements are the format arguments.
                MessageFormat mf = new MessageFormat(L10UI.getString("LastLogin"));
                mf.setLocale(locale);
                mf.setFormat(0, dateAndTime);
                mf.format(lastLoginData, temp, null);
                os.println("<LI>" + temp.toString());
            }
        }

        // Closes the list, the width-limited DIV, and the messages cell and row.
        os.println("</UL></DIV></TD></TR>");
        // Footer row with the application name and the CustomerName property.
        os.println("<TR><TD>" + WebApp.getName() + "<BR>" + WebApp.getProperty("CustomerName"));
        if (!"1".equals(WebApp.getBrandingProperties().getProperty("SuppressCopyrightNotice")))
        {
            if (model instanceof ComponentLicensingModel)
                os.println("<BR><A style=\"font-size: smaller;\" " +
                    "HREF=\"http://www.product.example/\" " +
                    "TARGET=_BLANK Title=\"" +
                        L10UI.getString("VisitUs") + "\">" +
                        "Copyright 2002-2018, Example Vendor, Inc. All Rights Reserved" +
                        "</A>");
            else
                os.println("<BR><A style=\"font-size: smaller;\" " +
                        "HREF=\"http://www.vendor.example/\" " +
                        "TARGET=_BLANK Title=\"" +
                            L10UI.getString("VisitUs") + "\">" +
                            "Copyright 2002-2018, Example Vendor, Inc. All Rights Reserved" +
                            "</A>");
        }
        // Closes the footer row and the outer ShortList table before the script blocks are
        // written.
        os.println("</td></tr>");
        os.println("</table>");
        
        /**
         * Launch a tour if one is needed
         */
        Map<String,Object> context = new HashMap<>();
        // Context for tour preconditions. The tok_EditConfig key is present only for system
        // administrators, because CheckPreconditions tests whether the key exists, not its value.
        if (user.checkSystemSecurity("tok_EditConfig"))
            context.put("tok_EditConfig", Boolean.TRUE);
        context.put("User", user);
        // A null result means no tour applies to this session and user, so no tour markup is
        // written.
        Tour tour = getTour(request.getSession(), user, context);
        if (tour != null)
        {
            // Wraps the UI bundle to add ProductName from the branding properties, so tour text
            // can refer to the product name.
            ExtensibleResourceBundle taggedL10UI = new ExtensibleResourceBundle(L10UI);
            taggedL10UI.setString("ProductName", WebApp.getBrandingProperties().getProperty("ProductName"));
            os.println(tour.toString(taggedL10UI));
        }

        /**
         * Check for warnings... and display a dialog
         */
        List<String> warningList = null;
        // The warnings are read and removed in one locked step, so they appear on only one page
        // view. If the session has been invalidated, the IllegalStateException is logged and the
        // page goes on without a dialog.
        synchronized (session)
        {
            try
            {
                warningList = (List<String>) session.getAttribute("LoginWarningMessages");
                if (warningList != null) session.removeAttribute("LoginWarningMessages");
            } catch (IllegalStateException ex)
            {
                WebApp.log("Welcome.java: " + ex);
            }
        }

        if (warningList != null)
        {
            // Each warning string is added as an li item inside a ul, exactly as it was stored.
            StringBuilder warnings = new StringBuilder(256);
            warnings.append("<ul>");
            for (String warning : warningList)
            {
                warnings.append("<li>");
                warnings.append(warning);
            }
            warnings.append("</ul>");
            // The script waits for DOM ready, then builds and shows a dijit Dialog. escapeJSON is
            // applied to the list so that its HTML can sit inside the double-quoted content
            // string.
            os.println("<script type=\"text/javascript\">"); // begin JS block.
            os.println("require(['dijit/Dialog','dijit/registry','dojo/domReady!'],function(dlg,registry){");
            os.println("var params={ title: \""
                    + L10UI.getString("Warnings") + "\", "
                    + "style: \"max-width: 60ex;\", "
                    + "id: \"LoginWarningsIDialog\", "
                    + "content: \"" + JSONUtil.escapeJSON(warnings.toString(), false) + "\"};");
            os.println("var myDialog=new dlg(params);");
            os.println("myDialog.show();");
            os.println("});"); // end function call and require statement
            os.println("</script>"); // end JS block.
        }
        
        // The user menu script comes last, before the content DIV and the page close. Closing the
        // writer ends the response.
        os.println(UserMenu.getMenuJS(request.getSession(), L10UI, user));
        os.println("</div>");
        os.println("</body></html>");
        os.close();
    }

    /**
     * Licensing messages for a subscription licensed system. The expiration date
     * can be a normal expiration or a termination date: the day their account
     * will be terminated for nonpayment.
     * 
     * @param os
     *            output writer
     * @param session
     *            session for this user
     * @param user
     *            the user
     * @param model
     *            the licensing model
     * @param locale
     *            their locale
     * @param L10UI
     *            L10n bundle
     */
    private void getFiveOLicenseMessages(
            PrintWriter os,
            HttpSession session,
            User user,
            FiveOLicensingModel model,
            java.util.Locale locale,
            ResourceBundle L10UI)
    {

        // Subscription notice. Nothing is written when LicenseExpirationDate is empty. The date is
        // parsed, and if parsing fails the error is logged and today is used instead, so the day
        // count is 0. Hosted systems may show a pending-cancel line, and once 30 or fewer days
        // remain (negative counts included) they show an expiration notice. Non-hosted systems
        // always show the trial notice. For example, with 10 days left, a hosted system and no
        // InitialSetup property, the notice has {0}=10 and {1}=the expiration date plus 14 days.
        SaneDate today;
        SaneDate until;
        SaneDate extendedTill;
        MHBuffer buf = new MHBuffer(1024);
        String tempStr = WebApp.getProperty("LicenseExpirationDate");

        if (!StringUtil.isEmpty(tempStr))
        {
            // Today is taken in the application time zone, using the user's locale.
            today = new SaneDate(WebApp.getTimeZone(), locale);

            try
            {
                until = new SaneDate(tempStr, 10);
            } catch (InvalidDateException ex)
            {
                WebApp.log("Invalid Date! Value=[" + tempStr + "]", ex);
                until = new SaneDate(WebApp.getTimeZone(), Locale.getDefault());
            }
            // A separate object, so adding the grace period below does not change until, which the
            // day counts still use.
            extendedTill = new SaneDate(until.getJulianDate()); // do a copy

            int numCals = model.getMaxCalendars();
            // Integer.MAX_VALUE is turned into -1 to mark an unlimited calendar count.
            if (numCals == Integer.MAX_VALUE) numCals = -1;
            boolean hosted = WebApp.isHosted();
            String licenseURL = ComponentLicensedFeature.getAccountManagerLaunchURL(user, "LicensedCalendars=" + model.getMaxCalendars());

            if (hosted)
            {
                JSONObject accountStatus = ComponentLicensedFeature.getAccountStatus(session);
                JSONObject hostState;

                // A missing HostState becomes an empty object, so the optString call below simply
                // falls back to its default.
                if (accountStatus.has("HostState"))
                    hostState = accountStatus.getJSONObject("HostState");
                else
                    hostState = new JSONObject(); // make it a blank JSON
                                                  // object
                
                if (hostState.optString("PendingCancel", "n").equalsIgnoreCase("Y"))
                {
                    os.println("<li>" + L10UI.getString("CancelPendingNotice"));
                }

                // The difference is in Julian day numbers. An expiration 45 days away gives 45, so
                // no notice; one 3 days past gives -3, which is still at most 30, so the notice
                // shows.
                if (until.getJulianDate() - today.getJulianDate() <= 30)
                {
                    // With no InitialSetup property the account gets the normal expiration text
                    // and a 14-day grace period. Otherwise it gets the trial text with no grace,
                    // so {1} is the plain expiration date.
                    if (WebApp.getProperty("InitialSetup") == null)
                    {
                        buf.append(getInstructions("HostedExpiration", locale, L10UI));
                        extendedTill.add(14);
                    } else buf.append(getInstructions("HostedTrialExpiration", locale, L10UI));
                    buf.replace("{0}", Integer.toString(until.getJulianDate() - today.getJulianDate()));
                    buf.replace("{1}", extendedTill.toString());
                }
            } else
            {
                buf.append(getInstructions("LicenseTimeTrial", locale, L10UI));
                buf.replace("{0}", Integer.toString(until.getJulianDate() - today.getJulianDate()));
            }
            // {2} becomes the account manager URL. If no message was built, the buffer is still
            // empty and nothing is printed.
            buf.replace("{2}", licenseURL);

            // The check uses the extended date. A hosted account without InitialSetup is cleared
            // only after the 14 days of grace, while trial and non-hosted systems are cleared from
            // the day after expiration.
            if (today.after(extendedTill)) WebApp.clearPropertyBag(); // kill off
                                                                      // system
                                                                      // (but
                                                                      // don't
                                                                      // nuke
                                                                      // web.xml!)

            if (buf.length() > 0)
            {
                os.println("<li>" + buf.toString());
            }
        }
    }

    /**
     * For standard licenses. Reports the days left until the license expires.
     * Note that this code will clear the system property bag once today is past
     * the extended expiration date.
     * 
     * @param os
     *            output writer
     * @param session
     *            session for this user
     * @param model
     *            the licensing model
     * @param locale
     *            their locale
     * @param L10UI
     *            L10n bundle
     */
    private void getStandardLicenseMessages(
            PrintWriter os,
            HttpSession session,
            StandardLicensingModel model,
            java.util.Locale locale,
            ResourceBundle L10UI)
    {

        // Same flow as the subscription helper, but with a purchase link. For a non-hosted system
        // the link carries the calendar limit, the skinny flag, the current calendar count and the
        // non-profit flag. A hosted system uses a fixed sign-up address instead and can show the
        // 14-day grace notice.
        SaneDate today;
        SaneDate until;
        SaneDate extendedTill;
        MHBuffer buf = new MHBuffer(1024);
        String tempStr = WebApp.getProperty("LicenseExpirationDate");

        if (!StringUtil.isEmpty(tempStr))
        {
            today = new SaneDate(WebApp.getTimeZone(), locale);

            try
            {
                until = new SaneDate(tempStr, 10);
            } catch (InvalidDateException ex)
            {
                WebApp.log("Invalid Date! Value=[" + tempStr + "]", ex);
                until = new SaneDate(WebApp.getTimeZone(), Locale.getDefault());
            }
            extendedTill = new SaneDate(until.getJulianDate()); // do a copy

            int numCals = model.getMaxCalendars();
            // An unlimited license (Integer.MAX_VALUE) is sent as licenseCount=-1.
            if (numCals == Integer.MAX_VALUE) numCals = -1;

            // The parameters are joined with &amp; because the URL ends up inside HTML. A limit of
            // 25, not skinny, 3 calendars and not non-profit gives
            // licenseCount=25&amp;skinny=0&amp;x=3&amp;nonProfit=0.
            String licenseURL = "http://www.vendor.example/caldemo/PurchaseURL.jsp?licenseCount="
                    + numCals
                    + "&amp;skinny="
                    + (model.isSkinny() ? "1" : "0")
                    + "&amp;x="
                    + calendar.getCurrentCalendarCount()
                    + "&amp;nonProfit="
                    + (WebApp.getBooleanProperty("nonProfit", false) ? "1" : "0");

            buf.setLength(0);
            if (WebApp.isHosted())
            {
                // Hosted systems throw away the purchase query built above and link to the fixed
                // sign-up address.
                licenseURL = "https://www.vendor.example/get-started/";
                JSONObject accountStatus = ComponentLicensedFeature.getAccountStatus(session);
                JSONObject hostState;

                if (accountStatus.has("HostState"))
                    hostState = accountStatus.getJSONObject("HostState");
                else
                    hostState = new JSONObject(); // make it a blank JSON
                                                  // object
                
                if (hostState.optString("PendingCancel", "n").equalsIgnoreCase("Y"))
                {
                    os.println("<li>" + L10UI.getString("CancelPendingNotice"));
                }
                // The 30-day window and the 14-day grace rule are the same as in the subscription
                // helper, including negative day counts after expiration.
                if (until.getJulianDate() - today.getJulianDate() <= 30)
                {
                    if (WebApp.getProperty("InitialSetup") == null)
                    {
                        buf.append(getInstructions("HostedExpiration", locale, L10UI));
                        extendedTill.add(14);
                    } else buf.append(getInstructions("HostedTrialExpiration", locale, L10UI));
                    buf.replace("{0}", Integer.toString(until.getJulianDate() - today.getJulianDate()));
                    buf.replace("{1}", extendedTill.toString());
                }
            } else
            {
                // Non-hosted systems mark the purchase link as a non-hosted trial and always show
                // the trial countdown as {0}.
                licenseURL += "&amp;hosted=0&amp;trial=1";
                buf.append(getInstructions("LicenseTimeTrial", locale, L10UI));
                buf.replace("{0}", Integer.toString(until.getJulianDate() - today.getJulianDate()));
            }
            buf.replace("{2}", licenseURL);
            // Once today is past the expiration date, or past the grace date for hosted accounts
            // without InitialSetup, the system property bag is cleared.
            if (today.after(extendedTill)) WebApp.clearPropertyBag(); // kill off
                                                                      // system
                                                                      // (but
                                                                      // don't
                                                                      // nuke
                                                                      // web.xml!)

            if (buf.length() > 0)
            {
                os.println("<LI>" + buf.toString());
            }
        }

    }

    /**
     * Perform component licensing checks - trial expirations, grace period
     * expirations, etc.
     * 
     * @param session
     *            the servlet session.
     * @param user
     *            current user
     * @param os
     *            print writer where text will go.
     * @param locale
     *            locale we should be messaging in.
     * @param L10UI
     *            l10n messages
     */
    private void getComponentLicenseMessages(HttpSession session, User user, PrintWriter os, java.util.Locale locale,
            ResourceBundle L10UI)
    {
        // Reads the expiration date straight from the property set. If it is missing, only a log
        // warning is written and no licensing line appears.
        String d = WebApp.getProperties().getProperty("LicenseExpirationDate");
        if (d == null)
        {
            WebApp.log("Warning - Component Licensed System Found with No Expiration Date.");
            return;
        }

        // System administrators get wording that lets them act themselves, plus the trial, renewal
        // and payment notices; other users are told to ask an administrator.
        boolean messageAdmin = user.checkSystemSecurity("tok_EditConfig");
        SaneDate date = new SaneDate(d, 10);
        SaneDate today = new SaneDate();
        date.setLocale(locale);

        // A missing HostState becomes an empty object, so the has and optString checks below find
        // nothing, and no hosting notice appears.
        JSONObject accountStatus = ComponentLicensedFeature.getAccountStatus(session);
        JSONObject hostState;

        if (accountStatus.has("HostState"))
            hostState = accountStatus.getJSONObject("HostState");
        else
            hostState = new JSONObject(); // make it a blank JSON object

        // always check for PendingCancel
        if ("y".equalsIgnoreCase(hostState.optString("PendingCancel", "n")))
        {
            // The manager name from the account status is used, or a localized default label when
            // it is absent.
            String adminToAskEMail = accountStatus.optString("ManagerName", L10UI
                    .getString("CancelPendingDefaultAdminValue"));

            // The pending-cancel text is joined with an undo or ask-admin sentence. Its arguments
            // are {0} the expiration date, {1} LICENSE_URL and {2} the manager name.
            MessageFormat mf = new MessageFormat(L10UI.getString("CancelPendingNotice") + " "
                    + L10UI.getString(messageAdmin ? "CancelPendingUndo" : "CancelPendingAskAdmin"));

            os.println("<li>" + mf.format(
                    new Object[] { date.toString(), LICENSE_URL, adminToAskEMail },
                    new StringBuffer(), null)
                    .toString());
            // Returning here leaves out the trial, renewal, payment and expiration messages for a
            // pending cancellation.
            return; // one message is all they deserve.
        }

        if (messageAdmin)
        {
            if (accountStatus.has("TrialExpired"))
            {
                // TrialFeatures is a comma-separated list of numeric feature ids, and "-1" is used
                // when it is missing. Integer.parseInt throws NumberFormatException on any entry
                // that is not an integer.
                String features[] = accountStatus.optString("TrialFeatures", "-1").split(",");
                StringBuilder sb = new StringBuilder(128);
                StringBuilder ids = new StringBuilder(128);
                for (String key : features)
                {
                    Feature id = Feature.getFeatureByID(Integer.parseInt(key));
                    // Ids with no matching Feature are skipped. For "3,9" with both known, ids
                    // becomes "A,B" and sb becomes the two localized names joined by ", ".
                    if (id != null)
                    {
                        ids.append(id.toString()).append(',');
                        String resource = "Feature." + id.toString();
                        sb.append(L10UI.getString(resource)).append(", ");
                    }
                }

                // Both builders receive text together, so when sb has content ids does too. This
                // trims the trailing "," and ", "; if neither was appended, both stay empty.
                if (sb.length() > 0)
                {
                    ids.setLength(ids.length() - 1);
                    sb.setLength(sb.length() - 2);
                }

                MessageFormat mf = new MessageFormat(L10UI.getString("TrialExpired"));
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                // TrialExpired is read as epoch milliseconds and shown as a short date in the
                // user's locale. {1} is the feature name list, and {2} links to the feature page
                // with the ids as a query.
                os.println("<li>"
                        + mf.format(
                                new Object[] {
                                        df.format(new Date(accountStatus.getLong("TrialExpired"))),
                                        sb.toString(), LICENSE_URL + "?features=" + ids.toString() },
                                new StringBuffer(),
                                null)
                                .toString());

            }

            // The renewal and payment checks are independent, so both lines can appear. Each uses
            // the HostState string as {0} and LICENSE_URL as {1}.
            if (hostState.has("RenewalFailure"))
            {
                // they have a renewal code
                MessageFormat mf = new MessageFormat(L10UI.getString("RenewalFailure"));
                os.println("<li>"
                        + mf.format(
                                new Object[] { hostState.getString("RenewalFailure"), LICENSE_URL },
                                new StringBuffer(),
                                null)
                                .toString());
            }

            if (hostState.has("PaymentFailure"))
            {
                // payment failure.
                MessageFormat mf = new MessageFormat(L10UI.getString("PaymentFailure"));
                os.println("<li>"
                        + mf.format(
                                new Object[] { hostState.getString("PaymentFailure"), LICENSE_URL },
                                new StringBuffer(),
                                null)
                                .toString());
            }
        }

        // 3 cases: date is older, date is the same as today, or date is in the
        // future
        int daysTillExpire = date.getJulianDate() - today.getJulianDate(); // negative
                                                                           // means
                                                                           // expired
        if (daysTillExpire < 0)
        {
            // the license has expired.
            MessageFormat mf = new MessageFormat(L10UI.getString("FeatureLicenseExpired")
                    + " "
                    + L10UI
                            .getString(messageAdmin ? "FeatureLicenseRenew" : "FeatureLicenseAskAdmin"));

            // The only argument is LICENSE_URL, used as {0} in the expired text combined with the
            // renew or ask-admin sentence.
            os.println("<li>"
                    + mf.format(
                            new Object[] { LICENSE_URL },
                            new StringBuffer(),
                            null)
                            .toString());
        }
    }
    
    /**
     * Tour preconditions for the Welcome page.
     */
    public static final class CheckPreconditions implements TourPrecondition
    {

        /**
         * Returns true for any feature except RemoveSampleData. That step needs the tok_EditConfig
         * key in the context, which doGet adds only for system administrators, and a non-empty
         * result from UndoInfo.getItemsByType(7, -1).
         */
        @Override
        public Boolean meetsPreconditions(String feature, Map<String, Object> context)
        {
            boolean result = true;
            
            switch(feature)
            {
                case "RemoveSampleData":
                    // && evaluates left to right, so the UndoInfo lookup runs only when the key is
                    // present.
                    result = context.containsKey("tok_EditConfig") && !UndoInfo.getItemsByType(7, -1).isEmpty();
                    break;
                default:
                    break;
            }
            
            return result;
        }
        
    }

}
