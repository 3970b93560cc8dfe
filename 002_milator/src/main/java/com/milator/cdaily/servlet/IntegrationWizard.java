/*
 * Runs a three-page wizard for users holding the tok_EditConfig system token. Across the pages
 * they build links, iframe snippets, widget snippets, instructions or a generated marquee HTML
 * file, for showing public calendar data on another web site. doPost stores each page's form
 * choices in session attributes (rgMethod, ddWhichOne, ddVirtualHost, rgType) and then calls
 * doGet, which checks prerequisites, moves the page number according to the pressed button and
 * renders the page from those session values. Page 1 picks how events are grouped and which item,
 * page 2 picks the output type, and page 3 dispatches to a draw method that builds URLs through
 * getURLBase. Page 3 parses the stored strings as integers, so pages 1 and 2 must have been posted
 * first in the same session.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.RadioGroupMaker;
import com.MilaTor.string.MHBuffer;
import com.milator.cdaily.business.CalGuestMap;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.configuration;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.objecttypes;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet implement's the web site integration wizard
 *
 */
public class IntegrationWizard extends CalServlet {

    /** Maximum # of pages */
    private static final int MAX_PAGES = 3;

     /**
      * Port left out of virtual-host URLs built by getURLBase; any other server port is appended
      * as ":port".
      */
     private static final int DEFAULT_HTTP_PORT = 80;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        // A null user means nothing is rendered here and the method returns at once.
        User user = getUser(request, response);
        if (user == null)
            return;

        Locale locale = this.getNegotiatedLocale(request);
        ResourceBundle bundle = this.getResourceBundle(locale);

        PrintWriter out = getPrintWriter(request, response);
        setContentType(response);
        setNoCache(response);

        /** Do the page header */
        out.println( getHtml5Tag(bundle.getLocale().getLanguage())
                + getHeadBlock(bundle.getString("IntegrationWizard"),
                                getDijitCSS()) + getBodyTag("plain"));

        out.println(getDijitScriptAMD(locale));
        out.println(getInternalHeader(locale, bundle));

        HttpSession session = request.getSession();
        String menu = UserMenu.getMenuJS(session, bundle, user);
        out.println(menu);

        // PageNumber defaults to 1, so a bare GET opens the wizard on its first page; posted forms
        // carry the hidden PageNumber field written below.
        ParameterParser parser = new ParameterParser(request, "UTF-8");
        int page = parser.getIntParameter("PageNumber", 1);
        String btnSubmit = parser.getStringParameter("btnSubmit");
        boolean abort = false;

        MessageFormat StepXofN = new MessageFormat(
                bundle.getString("StepXofN"));

        /** Setup what needs to be setup for the page */
        boolean wantResources = WebApp.isFeatureEnabled(Feature.RESOURCES)
                && objectsecurity.doesUserHaveTokenForAnyInstance(user.user_id,
                        32771, "tok_View");

        // Missing tok_EditConfig only sets abort, so the later checks still run. The public-view
        // message is suppressed once abort is set, but the URLBase message is not, so up to two
        // messages can appear before the early exit.
        if (!user.checkSystemSecurity("tok_EditConfig")) {
            out.println("<DIV STYLE=\"margin-top: 75px;\" "
                    + " CLASS=MessageBox>" + bundle.getString("NoPermsObject")
                    + "</DIV>");
            abort = true;
        }

        User userPublicView = null;

        // Guest mappings decide which user stands in for anonymous viewers, and with it what the
        // wizard may list.
        Vector guest_mapping = CalGuestMap.getItems();

        // With mappings present and the feature licensed, the public user comes from the mapping
        // whose strexpr equals the session's ddVirtualHost, or from the first mapping when none is
        // stored. If the stored host matches no mapping, userPublicView stays null and the
        // public-view message below appears. Otherwise any leftover ddVirtualHost is removed, so
        // getURLBase and generateOutputFile fall back to the configured base.
        if (!guest_mapping.isEmpty()
                && WebApp.getLicensingModel().isFeatureEnabled(
                        Feature.VIRTUAL_HOST_MAPPING)) {
            String strSelectedVirtualHost = (String) session
                    .getAttribute("ddVirtualHost");
            if (strSelectedVirtualHost == null) {
                CalGuestMap map = (CalGuestMap) guest_mapping.firstElement();
                userPublicView = new User(map.guest_user);
            } else {
                // There is no break, so when several mappings share one strexpr the last match
                // wins.
                for (int index = 0; index < guest_mapping.size(); index++) {
                    CalGuestMap map = (CalGuestMap) guest_mapping
                            .elementAt(index);
                    if (strSelectedVirtualHost.equals(map.strexpr)) {
                        userPublicView = new User(map.guest_user);
                    }
                }
            }
        } else {
            if (session.getAttribute("ddVirtualHost") != null)
                session.removeAttribute("ddVirtualHost");
            userPublicView = WebApp.getPublicUser(request);
        }
        // The public user must exist and see at least one calendar, because page 1 lists only
        // items that user can see.
        if (!abort
                && (userPublicView == null || calendar
                        .getItemsUserCanSee(userPublicView.user_id).isEmpty())) {
            out.println("<DIV STYLE=\"margin-top: 75px;\" "
                    + " CLASS=MessageBox><H2>"
                    + bundle.getString("PublicViewingRequired")
                    + "</H3><BR><BR><A STYLE=\"text-decoration: underline;\" "
                    + "HREF=\"SetupPublicView.html\">"
                    + bundle.getString("SetupPublicView") + "</A></DIV>");
            abort = true;
        }

        String URLBase = WebApp.getProperty("URLBase");
        // A missing URLBase, or one containing "localhost", stops the wizard, because the page 3
        // links start with that base unless a virtual host is chosen.
        if (URLBase == null || URLBase.indexOf("localhost") >= 0) {
            out.println("<DIV STYLE=\"margin-top: 75px;\" "
                    + "CLASS=MessageBox><H2>"
                    + bundle.getString("URLBaseRequired")
                    + "</H3><BR><BR><A STYLE=\"text-decoration: underline;\" "
                    + "HREF=\"BootStrapConfig.html?tabNo=" + BootStrapConfig.TAB_SYSTEM + "\">"
                    + bundle.getString("ClickHere") + "</A></DIV>");
            abort = true;
        }

        // After any prerequisite message the writer is closed and no form is drawn.
        if (abort) {
            out.close();
            return;
        }

        // Direction comes from the pressed button's localized label. For example, posting
        // PageNumber=1 with Next renders page 2. A submit without either label, as from the method
        // radio or the host dropdown, keeps the same page.
        if (bundle.getString("Next").equals(btnSubmit))
            page++;
        else if (bundle.getString("Previous").equals(btnSubmit))
            page--;

        out.println("<SCRIPT TYPE=\"text/javascript\">");
        // changeType resubmits the form without a button, so page 1 redraws with a dropdown that
        // matches the newly chosen method.
        out.println("function changeType() {" + " document.frmWizard.submit();"
                + " }");
        out.println("</SCRIPT>");

        out.println("<BR><BR>");
        out.println("<FORM NAME=frmWizard METHOD=POST "
                + "ACTION=\"IntegrationWizard.html\">");
        // The hidden field carries the page after the adjustment above, so doPost stores the
        // fields of the page actually shown.
        out.println("<INPUT TYPE=HIDDEN NAME=PageNumber VALUE=\"" + page
                + "\">");

        out.println("<TABLE Class=FormWrapper>" + "<TR><TH Class=Title>");
        // StepXofN is a localized pattern filled with the current page and MAX_PAGES, giving for
        // example step 2 of 3.
        out.println(CSSIcons.getIcon("wizard", null, null)
                + " "
                + bundle.getString("IntegrationWizard")
                + " - "
                + StepXofN.format( new Object[] {
                        Integer.valueOf(page),
                        Integer.valueOf(MAX_PAGES)
                }
                        , new StringBuffer(), null).toString()
                + "<div class=IconContainer>"
                + getCssHelpLink("WebSiteIntegrationWizard.html",
                        CSSIcons.ICONSIZE_NORMAL, bundle) + "</div>");
        out.println("</TH></TR><TR><TD Class=Wizard>");
        out.println("<TABLE CLASS=\"WrappedForm\" >");

        DropdownMaker ddWhichOne = null;

        // A page outside 1..MAX_PAGES reaches the default case and throws. Previous is disabled on
        // page 1 and Next on the last page, so the buttons alone keep the number in range.
        switch (page) {
        case 1:
            // With a one-calendar license the first option is labelled as all events, and the
            // dropdown is hidden for it further down.
            int maxCalendars = WebApp.getLicensingModel().getMaxCalendars();

            RadioGroupMaker rgMethod = new RadioGroupMaker();
            rgMethod.setName("rgMethod");
            // Option values are the object type codes that getSelectDropdown, drawWidgetLinks and
            // candidatetokens.getTypeKeyFieldName switch on; 32768 is the code getSelectDropdown
            // maps to calendars, and it serves as the default.
            rgMethod.addOption(
                    32768,
                    (maxCalendars == 1 ? bundle.getString("AllEvents") : bundle
                            .getString("ListByCalendar")));
            rgMethod.setSeparator("<BR>");
            rgMethod.addEvent("onclick", "changeType();");
            rgMethod.addOption(32772,
                    bundle.getString("ListByType"));
            // The location option is offered only when the current user can view a calendar for at
            // least one location.
            if (WebApp.isFeatureEnabled(Feature.LOCATIONS)) {
                Vector v = location
                        .getItemsUserCanViewCalendarFor(user.user_id);
                if (!v.isEmpty())
                    rgMethod.addOption(32784,
                            bundle.getString("Location"));
            }
            // wantResources needs the RESOURCES feature and the user's tok_View on some instance
            // of type 32771, the code getSelectDropdown maps to resources.
            if (wantResources) {
                rgMethod.addOption(32770,
                        bundle.getString("ListByResourceType"));
                rgMethod.addOption(32771,
                        bundle.getString("ListByResource"));
            }

            // The method stored by doPost is restored. When none is stored, the calendar code is
            // both shown as selected and used to fill the dropdown.
            String strValue = (String) session.getAttribute("rgMethod");
            rgMethod.setCurrentValue(strValue == null ? Integer
                    .toString(32768) : strValue);

            int intValue = 32768;
            if (strValue != null)
                intValue = Integer.parseInt(strValue);

            // The dropdown is filled with items the public user can see, not the current user, so
            // only publicly visible items can be chosen.
            ddWhichOne = getSelectDropdown(strValue, userPublicView);

            String strWhichOne = (String) session.getAttribute("ddWhichOne");
            if (strWhichOne != null) {
                ddWhichOne.setCurrentValue(strWhichOne);
            }

            out.println("<TR><TD COLSPAN=2>"
                    + bundle.getString("IntegrationWizardPage1Text")
                    + "</TD></TR>");
            out.println("<TR><TD COLSPAN=2><BR>" + rgMethod.toString()
                    + "<BR></TD></TR>");

            // The host dropdown is drawn whenever any mapping exists. Its onchange resubmits page
            // 1, so the public user and the item list are recomputed for the new host.
            if (!guest_mapping.isEmpty()) {
                DropdownMaker ddVirtualHost = new DropdownMaker();
                ddVirtualHost.setName("ddVirtualHost");

                for (int index = 0; index < guest_mapping.size(); index++) {
                    CalGuestMap map = (CalGuestMap) guest_mapping
                            .elementAt(index);
                    ddVirtualHost.addOption(map.strexpr);
                }

                String strVirtualHost = (String) session
                        .getAttribute("ddVirtualHost");
                if (strVirtualHost != null) {
                    ddVirtualHost.setCurrentValue(strVirtualHost);
                }
                ddVirtualHost.addEvent("onchange",
                        "document.frmWizard.submit();");

                out.println("<TR><TD COLSPAN=2><LABEL FOR=IDddVirtualHost>"
                        + bundle.getString("VirtualHostName") + "</LABEL> "
                        + ddVirtualHost.toString() + "</TD></TR>");
            }

            // Only with the calendar method and a one-calendar license is the dropdown replaced by
            // a hidden ddWhichOne holding the first calendar's id, so page 3 still has an id to
            // parse.
            if (intValue != 32768
                    || maxCalendars != 1)
                out.println("<TR><TD COLSPAN=2><LABEL FOR=IDddWhichOne>"
                        + bundle.getString("SelectWhichOne") + "</LABEL>"
                        + ddWhichOne.toString() + "</TD></TR>");
            else {
                // getItems() must not be empty here; the earlier check that the public user sees
                // at least one calendar makes sure of that.
                calendar cal = (calendar) calendar.getItems().firstElement();
                out.println("<TR><TD COLSPAN=2>"
                        + "<INPUT TYPE=HIDDEN NAME=ddWhichOne VALUE=\""
                        + cal.calendar_id + "\"></TD></TR>");
            }
            break;

        case 2:
            // Option values are the codes page 3 switches on; 5 is added before 4, so the display
            // order differs from the numeric order. Option 6, the marquee page, is offered only
            // when WebApp.isWarFile() is false; that page writes a file under the context's real
            // path.
            RadioGroupMaker rgType = new RadioGroupMaker();
            rgType.setName("rgType");
            rgType.addOption(1, bundle.getString("IntegrationWizardPage2TextA"));
            rgType.addOption(2, bundle.getString("IntegrationWizardPage2TextB"));
            rgType.addOption(3, bundle.getString("IntegrationWizardPage2TextC"));
            rgType.addOption(5, bundle.getString("IntegrationWizardPage2TextF"));
            rgType.addOption(4, bundle.getString("IntegrationWizardPage2TextD"));
            if (!WebApp.isWarFile())
                rgType.addOption(6,
                        bundle.getString("IntegrationWizardPage2TextE"));
            rgType.setSeparator("<BR>");

            strValue = (String) session.getAttribute("rgType");
            // Without a stored choice the first type, 1, is preselected.
            rgType.setCurrentValue(strValue == null ? "1" : strValue);
            out.println("<TR><TD COLSPAN=2>"
                    + bundle.getString("IntegrationWizardPage2Text")
                    + "</TD></TR>");
            out.println("<TR><TD COLSPAN=2><BR>" + rgType.toString()
                    + "<BR></TD></TR>");
            break;

        case 3:
            // rgType stored by doPost is required: if it was never stored, parseInt(null) throws
            // NumberFormatException.
            strValue = (String) session.getAttribute("rgType");
            intValue = Integer.parseInt(strValue);
            out.println("<TR><TD COLSPAN=2><BR><BR>");
            // Codes 1 and 2 give links or iframe code for four views, 3 gives widget iframes, 4
            // and 5 print instructions, and 6 gives the marquee form; any other code throws.
            switch (intValue) {
            case 1:
                drawCalendarLinks(request, out, bundle,
                        (String) session.getAttribute("rgMethod"),
                        (String) session.getAttribute("ddWhichOne"),
                        1);
                break;
            case 2:
                drawCalendarLinks(request, out, bundle,
                        (String) session.getAttribute("rgMethod"),
                        (String) session.getAttribute("ddWhichOne"),
                        2);
                break;
            case 3:
                drawWidgetLinks(request, out, bundle,
                        (String) session.getAttribute("rgMethod"),
                        (String) session.getAttribute("ddWhichOne"));
                break;
            case 4:
                out.println(getInstructions("WordPressIntegration", locale,
                        bundle));
                break;
            case 5:
                out.println(getInstructions("JoomlaIntegration", locale,
                        bundle));
                break;
            case 6:
                drawMarqueePage(request, user, out, bundle,
                        (String) session.getAttribute("rgMethod"),
                        (String) session.getAttribute("ddWhichOne"));
                break;
            default:
                throw new IllegalStateException();
            }
            out.println("</TD></TR>");
            break;

        default:
            throw new IllegalStateException("Invalid Page # " + page);
        }

        out.println("</TABLE>"
                + "</TD></TR>");
        out.println("<TR><TH Class=Controls>");
        // Both buttons share the name btnSubmit, so only the pressed one's label reaches doGet,
        // which compares it against the localized Next and Previous.
        out.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""
                + bundle.getString("Previous")
                + "\""
                + (page == 1 ? " DISABLED" : "")
                + ">");
        out.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""
                + bundle.getString("Next")
                + "\""
                + (page == MAX_PAGES ? " DISABLED" : "")
                + ">");
        out.println("</TH></TR>");
        out.println("</TABLE>");
        out.println("</FORM>");
        out.println("</BODY></HTML>");
        out.close();
    }

    /**
     * Saves the current page's posted fields into the session, then renders through doGet with the
     * same request, whose PageNumber and btnSubmit decide the page shown next.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        User user = getUser(request, response);
        if (user == null)
            return;

        HttpSession session = request.getSession();
        ParameterParser parser = new ParameterParser(request, "UTF-8");

        // The default 0 matches no case, so a post without PageNumber stores nothing; doGet then
        // reads PageNumber again with its own default of 1.
        int page = parser.getIntParameter("PageNumber", 0);
        switch (page) {
        // Page 3 stores nothing here; the marquee fields are read directly by drawMarqueePage
        // during rendering.
        case 1: // Selection of method and which one...

            session.setAttribute("rgMethod",
                    parser.getStringParameter("rgMethod"));
            session.setAttribute("ddWhichOne",
                    parser.getStringParameter("ddWhichOne"));
            // ddVirtualHost is overwritten only when posted, so the previous host stays in the
            // session when the field is absent.
            String strVirtualHost = parser.getStringParameter("ddVirtualHost",
                    null);
            if (strVirtualHost != null)
                session.setAttribute("ddVirtualHost", strVirtualHost);

            break;

        case 2: // Type of calendar page... which is it
            // A missing rgType is stored as "1" so page 3 always finds a parseable value after
            // page 2 is posted.
            session.setAttribute("rgType",
                    parser.getStringParameter("rgType", "1"));
            break;
        }

        doGet(request, response);
    }

    /**
     * Build the dropdown of items the public user can see for the selected
     * display method.
     *
     * @param strValue the selected object type, or null for calendars
     * @param userPublicView the public user
     * @return the dropdown
     */
    private static DropdownMaker getSelectDropdown(String strValue,
            User userPublicView) {

        // The dropdown takes the field name ddWhichOne, matching what doPost reads from page 1.
        DropdownMaker ddWhichOne = new DropdownMaker();
        ddWhichOne.setName("ddWhichOne");
        Vector items = null;
        // A null selection means calendars. Any code other than the five listed throws
        // IllegalStateException, and a non-numeric string throws NumberFormatException.
        switch (strValue == null ? 32768 : Integer
                .parseInt(strValue)) {
        case 32768:
            items = calendar.getItemsUserCanSee(userPublicView.user_id);
            break;

        case 32772:
            items = calitemtypes.getItemsUserCanView(userPublicView.user_id);
            break;

        case 32784:
            items = location
                    .getItemsUserCanViewCalendarFor(userPublicView.user_id);
            break;

        case 32770:
            items = resourcetype.getItemsUserCanView(userPublicView.user_id);
            break;

        case 32771:
            items = resource.getItemsUserCanView(userPublicView.user_id);
            break;

        default:
            throw new IllegalStateException();
        }
        ddWhichOne.addAll(items);
        return ddWhichOne;
    }

    /**
     * Get an image tag for a given page
     *
     * @param page a page name
     * @param alt the alternate text
     * @return an image tag for the page
     */
    private String getImageTag(String page, String alt) {
        StringBuilder sb = new StringBuilder(128);
        // The thumbnail name is "images/thumb" plus the page name up to its first dot; for example
        // ViewCal.html gives images/thumbViewCal.jpg. A name without a dot makes substring throw.
        sb.append("<IMG SRC=\"images/thumb")
                .append(page.substring(0, page.indexOf('.'))).append(".jpg")
                .append("\" ALT=\"").append(alt).append("\">");
        return sb.toString();
    }

    /**
     * Get the base URL, using the selected virtual host if there is one.
     *
     * @param request the HTTP Servlet request
     * @return the base URL
     */
    private String getURLBase(HttpServletRequest request) {

        HttpSession session = request.getSession();
        String strGuest = (String) session.getAttribute("ddVirtualHost");

        String URLBase;
        if (strGuest == null) {
            URLBase = WebApp.getProperty("URLBase");
        } else {
            StringBuilder sb = new StringBuilder(256);
            sb.append("http://").append(strGuest);
            int port = request.getServerPort();
            if (port != DEFAULT_HTTP_PORT) {
                sb.append(':').append(port);
            }
            String context = request.getContextPath();
            if (context != null && context.length() > 0) {
                sb.append(context);
            }
            sb.append('/');
            URLBase = sb.toString();
        }
        return URLBase;
    }

    /**
     * @param request the HTTP Servlet request
     * @param out the HTML writer
     * @param bundle the resource bundle
     * @param strRgMethod user group selection
     * @param strWhichOne user selection
     * @param iCut 1 for a link, otherwise an iframe
     */
    private void drawCalendarLinks(HttpServletRequest request,
            PrintWriter out, ResourceBundle bundle, String strRgMethod,
            String strWhichOne, int iCut) {

        // Both session strings must be numeric; null or non-numeric text throws
        // NumberFormatException.
        int iMethod = Integer.parseInt(strRgMethod);
        int iWhichOne = Integer.parseInt(strWhichOne);
        // arrPages and arrPageNames are parallel arrays: index lp picks a view page and the bundle
        // key for its caption.
        String[] arrPages = { "ViewCal.html", "ViewWeek.html", "ViewDay.html",
                "ViewList.html", };
        String[] arrPageNames = { "MonthView", "WeekView", "DayView",
                "ListView" };

        String URLBase = this.getURLBase(request);
        // strType is the query parameter name for the chosen method's type, and the selected item
        // id is passed as its value.
        String strType = candidatetokens.getTypeKeyFieldName(iMethod);

        out.println(bundle.getString("IntegrationWizardPage3Text") + "<BR><BR>");

        if (iCut == 1)
            out.println(bundle.getString("IntegrationWizardPage3TextA"));
        else
            out.println(bundle.getString("IntegrationWizardPage3TextB"));

        out.println("<BR><BR>");
        StringBuilder sb;
        for (int lp = 0; lp < arrPages.length; lp++) {
            sb = new StringBuilder(256);
            // For example, with type key K and item 42 this builds base +
            // "ViewCal.html?dropdown=1&K=42".
            sb.append(URLBase).append(arrPages[lp]).append("?dropdown=1")
                    .append('&').append(strType).append('=')
                    .append(iWhichOne);

            if (lp == 3) { // this is the list view so set the span to two weeks
                sb.append("&span=14");
            }
            String strLink = sb.toString();
            // The raw link goes into the generated href or iframe src; the encoded copy is for
            // showing it as text in the table.
            String strURL = htmlEncode(strLink);

            out.println("<TABLE STYLE=\"border: 1px solid;\">");
            out.println("<CAPTION>" + bundle.getString(arrPageNames[lp])
                    + "</CAPTION>");
            out.println("<TR><TD ROWSPAN=2>"
                    + this.getImageTag(arrPages[lp], bundle.getString(arrPageNames[lp])) + "</TD><TH SCOPE=ROW>"
                    + bundle.getString("URL") + "</TH><TD>" + strURL
                    + "</TD></TR>");

            sb = new StringBuilder(512);
            // iCut 1 gives an anchor targeting a window named _CALENDAR. Any other value gives an
            // 800 by 1024 iframe with a fallback link inside it.
            if (iCut == 1) {
                sb.append("<A HREF=\"").append(strLink)
                        .append("\" TARGET=_CALENDAR>")
                        .append(bundle.getString("Calendar")).append("</A>");
            } else {
                sb.append("<IFRAME FRAMEBORDER=0 ID=\"calendarframe\" SCROLLING=\"AUTO\""
                                + " WIDTH=800 HEIGHT=1024 SRC=\"")
                        .append(strLink)
                        .append("\">\nYour browser doesn't support frames.\n"
                                + "Click <A HREF=\"")
                        .append(strLink)
                        .append("\">here</A> to view the calendar.\n"
                                + "</IFRAME>");
            }
            // Each textarea's id is IDElement plus the loop index, so clicking selects that view's
            // own snippet for copying.
            String strOnClick = "document.getElementById('IDElement"
                    + (lp) + "').select();";
            // The snippet is HTML-encoded so the textarea shows the markup as text instead of
            // rendering it.
            out.println("<TR><TH SCOPE=ROW>"
                    + bundle.getString("HTMLCode")
                    + "</TH>"
                    + "<TD><TEXTAREA READONLY ID=IDElement" + lp +
                    " onclick=\""
                    + strOnClick + "\" COLS=60 ROWS=5>" + htmlEncode(sb.toString())
                    + "</TEXTAREA></TD></TR>");
            out.println("</TABLE><BR><BR>");
        }
    }

    /**
     * draw the widget links for the integration wizard
     *
     * @param request the HTTP Servlet request
     * @param out the HTML writer
     * @param bundle the resource bundle
     * @param strRgMethod user group selection
     * @param strWhichOne user selection
     */
    private void drawWidgetLinks(HttpServletRequest request, PrintWriter out,
            ResourceBundle bundle, String strRgMethod,
            String strWhichOne) throws IOException {

        // As with the calendar links, both session strings must parse as integers or
        // NumberFormatException is thrown.
        int iMethod = Integer.parseInt(strRgMethod);
        int iWhichOne = Integer.parseInt(strWhichOne);
        String[] arrPages = { "MiniCalendar.jsp", "IFrameDetailed.jsp",
                "IFrameList.jsp", };
        String[] arrPageNames = { "IntegrationWizardMiniCalendar",
                "IntegrationWizardDetailedList", "IntegrationWizardSimpleList" };

        // Copy the iframe widgets into place
        SetupPublicView.copyIFrameWidgets(WebApp.getServletContext());
        String URLBase = this.getURLBase(request);
        String strType = candidatetokens.getTypeKeyFieldName(iMethod);

        out.println(bundle.getString("IntegrationWizardPage3Text") + "<BR><BR>");
        out.println(bundle.getString("IntegrationWizardPage3TextB"));

        out.println("<BR><BR>");
        StringBuilder sb;
        // Width and height are reassigned in each case below before the iframe snippet uses them.
        int width = 0;
        int height = 0;
        for (int lp = 0; lp < arrPages.length; lp++) {
            sb = new StringBuilder(256);
            sb.append(URLBase).append(arrPages[lp]).append('?');

            // Each widget has its own size and query string. The mini calendar takes DisplayBy and
            // DisplayID, while the two list widgets use the type key parameter with a seven-day
            // span; the simple list also caps the count at 12 events.
            switch (lp) {
            case 0:
                height = 190;
                width = 200;

                sb.append("DisplayBy=");
                // The method code is turned into a DisplayBy digit: 32768 gives 0, 32771 gives 1,
                // 32770 gives 2, 32772 gives 3 and 32784 gives 4. Any other code throws.
                switch (iMethod) {
                case 32784:
                    sb.append('4');
                    break;
                case 32768:
                    sb.append('0');
                    break;
                case 32771:
                    sb.append('1');
                    break;
                case 32770:
                    sb.append('2');
                    break;
                case 32772:
                    sb.append('3');
                    break;
                default:
                    throw new IllegalStateException();
                }
                sb.append("&DisplayID=").append(iWhichOne);
                break;

            case 1:
                width = 450;
                height = 500;
                sb.append(strType).append('=').append(iWhichOne)
                        .append("&dayspan=7");
                break;

            case 2:
                height = 250;
                width = 210;
                sb.append(strType).append('=').append(iWhichOne)
                        .append("&dayspan=7&max_events=12");
                break;

            default:
                throw new IllegalStateException();
            }

            String strLink = sb.toString();
            String strURL = htmlEncode(strLink);

            out.println("<TABLE STYLE=\"border: 1px solid;\">");
            out.println("<CAPTION>" + bundle.getString(arrPageNames[lp])
                    + "</CAPTION>");
            out.println("<TR><TD ROWSPAN=2>"
                    + this.getImageTag(arrPages[lp], bundle.getString(arrPageNames[lp])) + "</TD><TH SCOPE=ROW>"
                    + bundle.getString("URL") + "</TH><TD>" + strURL
                    + "</TD></TR>");

            sb = new StringBuilder(512);
            // Only the mini calendar iframe leaves out SCROLLING. Its size comes from the case
            // above; for example lp 1 gives WIDTH=450 HEIGHT=500.
            sb.append("<IFRAME FRAMEBORDER=0 ID=\"calendarwidgetframe\"" +
                    (lp == 0 ? ""
                            : " SCROLLING=\"AUTO\"")
                    + " WIDTH=" + width + " HEIGHT=" + height + " SRC=\"")
                    .append(strLink).append("\"></IFRAME>");

            String strOnClick = "document.getElementById('IDElement"
                    + (lp) + "').select();";
            out.println("<TR><TH SCOPE=ROW>"
                    + bundle.getString("HTMLCode")
                    + "</TH>"
                    + "<TD><TEXTAREA READONLY ID=IDElement" + lp +
                    " onclick=\"" + strOnClick + "\" COLS=60 ROWS=4>"
                    + htmlEncode(sb.toString()) + "</TEXTAREA></TD></TR>");
            out.println("</TABLE><BR><BR>");

        }
    }

    /**
     * Validate an image URL to prevent typos
     *
     * @param imageURL the url
     * @return the response code
     */
    private static int validateImageURL(String imageURL)
            throws IOException {

        // Text that is not a URL makes the constructor throw MalformedURLException, which is an
        // IOException.
        URL url = new URL(imageURL);
        HttpURLConnection connection = null;

        byte[] data = new byte[2048];
        IOException ioe = null;
        int responseCode = -1;
        try {
            // The cast needs an HTTP or HTTPS URL; for another scheme, such as file, it throws
            // ClassCastException.
            connection = (HttpURLConnection) url.openConnection();
            // The 20 second limit applies to connecting; no read timeout is set here.
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("GET");
            connection
                    .setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (compatible; connectDaily 5.0.1"
                                    + "; http://www.vendor.example/)");
            // getResponseCode sends the request. For error statuses getInputStream then throws,
            // and that exception is kept and rethrown after disconnect.
            responseCode = connection.getResponseCode();

            InputStream inputStream = connection.getInputStream();
            // The body is read into the 2 KB buffer and discarded until read reports end of
            // stream.
            while (inputStream.read(data) > 0)
                ;
            inputStream.close();
        } catch (IOException e) {
            // The exception is held so that disconnect in finally runs first, and the original
            // error is then thrown to the caller.
            ioe = e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        if (ioe != null) {
            throw ioe;
        }
        // Any status other than 200, including other 2xx codes, counts as failure.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(
                    "Error: " + responseCode + " retrieving URL: " + imageURL);
        }

        return responseCode;
    }

    /**
     * Get color defines from a style
     *
     * @param context the context for locating the userStyle.def file
     * @return a property list of colors
     */
    private static Properties getColorDefines(ServletContext context) {

        // userStyle.def is read from the context root. Each line starting with #define is split on
        // whitespace, and token 2 is stored under token 1; for example "#define clrHeadingBGColor
        // Navy" stores clrHeadingBGColor=Navy. A #define line with fewer than three tokens throws
        // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
        File file = new File(context.getRealPath("/userStyle.def"));
        Properties p = new Properties();
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file)));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#define")) {
                        String args[] = line.split("\\s+");
                        p.setProperty(args[1], args[2]);
                    }
                }
                reader.close();
            } catch (IOException e) {
                // On a read error the failure is logged and the properties gathered so far are
                // returned.
                WebApp.log("Reading userStyle.def", e);
            }
        } else {
            // Without the file, the heading colors default to a black background with white text.
            p.setProperty("clrHeadingBGColor", "Black");
            p.setProperty("clrHeadingTextColor", "White");
        }
        return p;
    }
    /**
     * Generate the output file
     *
     * @param request the HTTP Servlet reuest
     * @param out the HTML writer
     * @param bundle the resource bundle
     * @param objectType the object type
     * @param strWhichOne the object id of the item for display
     * @param p a property list of settings
     */
    private void generateOutputFile(HttpServletRequest request, PrintWriter out,
            ResourceBundle bundle, objecttypes objectType, String strWhichOne,
            Properties p) throws IOException {

        HttpSession session = request.getSession();
        String strGuest = (String) session.getAttribute("ddVirtualHost");
        String URLBase;
        String dataURL;
        User user = null;

        if (strGuest == null) {
            user = WebApp.getPublicUser(request);
            URLBase = WebApp.getURLBase();
        } else {
            user = CalGuestMap.getUserForHost(strGuest);
            URLBase = "http://" + strGuest + "/";
        }
        // For example, item 42 gives base + "jsonp/" + field_name + "/42.js?show_resources=0".
        dataURL = URLBase + "jsonp/" + objectType.field_name + "/"
                + strWhichOne + ".js?show_resources=0";
        // If there is no public user, the public user lacks tok_View on the item, or anonymous
        // export is off, the data URL instead carries the logged-in user's id and export token.
        // That user is read from the oUser session attribute.
        if (user == null
                || !user.checkSecurity(objectType.object_type_id,
                        Integer.parseInt(strWhichOne), "tok_View")
                || !WebApp.isFeatureEnabled(Feature.ANONYMOUS_DATA_EXPORT)) {
            user = (User) session.getAttribute("oUser");
            dataURL += "&user_id=" + user.user_id + "&etoken="
                    + user.getExportToken();
        }

        String s = WebApp.getResourceCache().getResourceAsString(
                "/WEB-INF/misc/Marquee.html");
        MHBuffer b = new MHBuffer(s);

        // The template's {background-color}, {color} and {dataURL} placeholders are filled from
        // the settings and the URL built above.
        b.replace("{background-color}", p.getProperty("BackgroundColor"))
                .replace("{color}", p.getProperty("Color"))
                .replace( "{dataURL}", dataURL);

        // The watermark img is added only when a watermark was posted; otherwise the template's
        // marker comment stays.
        if (p.getProperty("Watermark") != null)
            b.replace("<!-- WatermarkImage -->", "<img class=Watermark src=\""
                    + p.getProperty("Watermark") + "\">");

        // FileName comes straight from the request. Its canonical path must lie strictly under the
        // canonical context root, so a name that climbs out with "..", or an empty name that
        // resolves to the root itself, is rejected with an IOException that drawMarqueePage shows
        // as a message.
        File target = new File(getServletContext()
                .getRealPath("/" + request.getParameter("FileName")))
                .getCanonicalFile();
        String root = new File(getServletContext().getRealPath("/"))
                .getCanonicalPath();
        if (!target.getPath().startsWith(root + File.separator))
            throw new IOException("Invalid file name");
        // An existing file with the same name is overwritten.
        FileOutputStream fos = new FileOutputStream(target);
        fos.write( b.toString().getBytes("UTF-8"));
        fos.close();

        out.println("<form>");
        out.println("<table class=WrappedForm>");
        out.println("<tr><td colspan=2 style=\"padding-bottom: 2em;\">"
                +  bundle.getString("IntegrationWizardPage3TextEE")
                + "</td></tr>");

        out.println("<tr><th><label for=IDURL>" +  bundle.getString("URL")
                + "</label></th><td>");
        // The displayed URL joins the chosen base with the raw FileName parameter.
        String strURL = URLBase + request.getParameter("FileName");
        out.println("<input onfocus=\"document.getElementById('IDURL').select();\" ID=IDURL "
                        + "style=\"width: 60ex;\" type=text readonly value=\""
                        + strURL + "\"> ");
        out.println("<input type=button onclick=\"window.open('"
                + strURL + "');\" value=\""
                + bundle.getString("Open") + "\">");
        out.println("</table>");
        out.println("</form>");
        out.flush();
    }

    /**
     * draw the marquee page
     *
     * @param request the HTTP servlet request
     * @param user the current user
     * @param out the HTML writer
     * @param bundle the resource bundle
     * @param strRgMethod user group selection
     * @param strWhichOne user selection
     */
    private void drawMarqueePage(HttpServletRequest request, User user,
            PrintWriter out, ResourceBundle bundle,
            String strRgMethod, String strWhichOne)
            throws IOException {

        // The default output name is Marquee_, the type name, an underscore and the item id, plus
        // .html; for example type calendar with item 42 gives Marquee_calendar_42.html.
        int iMethod = Integer.parseInt(strRgMethod);
        objecttypes objectType = objecttypes.getByTypeID(iMethod);
        StringBuilder sb = new StringBuilder(128);
        sb.append("Marquee_")
                .append(objectType.type_name)
                .append('_')
                .append(strWhichOne).append(".html");
        String strOutputFileName = sb.toString();

        Properties p;

        // A POST carrying frmPresent means the marquee form was submitted. Its values are used,
        // the watermark is checked, the settings are saved and the file is written; on success the
        // method returns without redrawing the form. Any IOException is shown as a message, and
        // the form below is redrawn with the posted values.
        if (this.isPostRequest(request)
                && request.getParameter("frmPresent") != null) {
            ParameterParser parser = new ParameterParser(request, "UTF-8");
            p = new Properties();

            strOutputFileName = parser.getStringParameter("FileName",
                    strOutputFileName);
            p.setProperty("BackgroundColor",
                    parser.getStringParameter("BackgroundColor", "Black"));
            p.setProperty("Color", parser.getStringParameter("Color", "White"));

            try {
                if (parser.parameterHasValue("Watermark")) {
                    p.setProperty( "Watermark",
                            parser.getStringParameter("Watermark"));

                    // A watermark URL that does not answer with status 200 stops the sequence
                    // before the settings are saved.
                    validateImageURL(p.getProperty("Watermark"));
                }

                // Settings are saved before the file is written, so they stay stored even if
                // writing the file fails.
                configuration.setConfiguration(
                        6, p);

                /* Create the output file */
                generateOutputFile(request, out, bundle, objectType,
                        strWhichOne, p);

                Logger logger = new Logger(user, bundle);
                logger.logObjectMessage(32775, -1,
                        "Integration Wizard - Generated Marquee Page:: "
                                + strOutputFileName);

                return;
            } catch (IOException e) {
                out.println("<div class=MessageBox><h2>" + e.toString()
                        + "</h2>"
                        + "</div>");
            }
        } else {
            // Otherwise the saved settings are loaded. A saved watermark that no longer validates
            // is removed from the settings used for this form, which means one outbound request
            // each time the form is shown.
            p = configuration.getConfiguration(
                    6,
                    new Properties());
            if (p.containsKey("Watermark")) {
                try {
                    validateImageURL(p.getProperty("Watermark"));
                } catch (IOException e) {
                    p.remove("Watermark");
                }
            }
        }

        // Only settings without a background color reach this branch, since a submitted form
        // always sets one. The colors then come from the heading colors in userStyle.def, or black
        // and white when that file is missing.
        if (!p.containsKey("BackgroundColor")) {
            Properties defines = getColorDefines(getServletContext());
            p.setProperty("BackgroundColor",
                    defines.getProperty("clrHeadingBGColor"));
            p.setProperty("Color",
                    defines.getProperty("clrHeadingTextColor"));
        }

        out.println("<form name=frmMarquee method=POST action=IntegrationWizard.html>");
        // The hidden frmPresent field is what tells the next request that the marquee form, not a
        // wizard step, was submitted.
        out.println("<input type=hidden name=\"frmPresent\" value=\"1\">");
        out.println("<table Class=WrappedForm>");
        out.println("<tr><td colspan=2 style=\"padding-bottom: 2em;\">"
                + bundle.getString("IntegrationWizardPage3TextE")
                + "</td></tr>");

        out.println("<tr><th><label for=IDtxtWatermark>"
                + bundle.getString("WatermarkImage")
                + "</label></th><td>");
        out.println("<input style=\"width: 60ex;\" type=url ID=IDtxtWatermark"
                        + " name=Watermark value=\""
                        + p.getProperty("Watermark", "") + "\"></td></tr>");

        out.println("<tr><th><label for=IDtxtBackground>"
                + bundle.getString("BackgroundColor")
                + "</label></th><td>");
        out.println("<input style=\"width: 10ex;\" type=text ID=IDtxtBackground "
                        + "name=BackgroundColor value=\""
                        + p.getProperty("BackgroundColor", "")
                        + "\"></td></tr>");
        out.println("<tr><th><label for=IDtxtColor>"
                + bundle.getString("Color") + "</label></th><td>");
        out.println("<input style=\"width: 10ex;\" type=text ID=IDtxtColor "
                        + "name=Color value=\""
                        + p.getProperty("Color", "") + "\"></td></tr>");

        out.println("<tr><th><label for=IDtxtFileName>"
                + bundle.getString("FileName")
                + "</label></th><td>");
        // The file name field starts with the default or previously posted name and is read back
        // as FileName on submit.
        out.println("<input style=\"width: 30ex;\" type=text "
                        + "ID=IDtxtFileName name=FileName value=\""
                        + strOutputFileName + "\"></td></tr>");

        out.println("<tr><td colspan=2 style=\"padding: 1em; text-align: right;\">"
                        + "<input type=submit name=btnSubmit value=\""
                        + bundle.getString("Create")
                        + "\"></tr>");

        out.println("</table>");
        out.println("</form>");
        out.flush();
    }
}
