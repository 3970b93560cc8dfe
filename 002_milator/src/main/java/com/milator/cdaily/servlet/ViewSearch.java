/*
 * Runs the event search page: it works out the date range, the search text and which fields to
 * search from request parameters or the user's stored preferences, filters the calendar items with
 * searchTextFields and, when a location is given, with applyRadiusFilter, then writes the search
 * form and the results. Results are written by processFound, which picks day-by-day output or
 * output grouped by location depending on whether applyRadiusFilter left a SortedLocations request
 * attribute. Request attributes (RadiusFilterError, PointLocation, SortedLocations) carry state
 * from the filtering step to the output step, and the session holds the geocoding cache, the
 * result vector for the two pane redirect and the return path for integrated pages. When the user
 * has the two pane preference and the search finds items, the page is not written at all; the
 * browser is redirected to the viewer instead.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.URI;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.RadioGroupMaker;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.RecurrenceInstances;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.location;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.MapHelper;
import com.milator.cdaily.support.SearchToken;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.geo.DistanceUnit;
import com.milator.geo.GeoCodingOperationResult;
import com.milator.geo.GeoCodingProvider;
import com.milator.geo.GeoLocation;
import com.milator.geo.GeoPoint;
import com.milator.geo.GeoPointComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Perform a search over events in the database and print out the results.
 */
public class ViewSearch extends CalServlet {

    /**
     * Header filename.
     */
    private String cHeader;

    /**
     * Footer filename.
     */
    private String cFooter;

    /**
     * Constant to search just the title.
     */
    public static final int FIELDS_TITLE = 1;

    /**
     * Constant to search all fields.
     */
    public static final int FIELDS_ALL = 2;

    /**
     * Constant to search for a specific ID, which must be a number.
     */
    public static final int FIELDS_ID = 3;

    /**
     * Reads the default header and footer file names once from the servlet init parameters; either
     * may be null, and doGet lets the request attributes cHeader and cFooter override them per
     * request.
     */
    public void init() {
        this.cHeader = this.getInitParameter("DefaultHeaderFile");
        this.cFooter = this.getInitParameter("DefaultFooterFile");
    }

    /**
     * The order of steps matters: the user is resolved first, headers and buffer size are set
     * before any output, and the search must finish before anything is printed so the two pane
     * case can still redirect.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void doGet(
            final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        final ParameterParser pp = new ParameterParser(request, "UTF-8");
        // The flag is true unless the integral parameter is exactly "1", so a missing or other
        // value gives true; it is passed to getUser.
        final boolean integral = !"1".equals(pp.getParameter("integral"));

        // A null user ends the request here with no output written by this method.
        final User user = this.getUser(request, response, integral);
        if (user == null) {
            return;
        }

        Integer iApproved       = null;
        int  iShowStop      = 1;
        boolean bTZSupport      = false;

        Boolean   bShowResources;
        SaneDate  sdStart = null;
        SaneDate  sdEnd      = null;
        PrintWriter pw         = null;
        TimeZone display_tz     = null;
        String    TZ              = null;
        String    sTZ             = null;


        final Locale lc = this.getNegotiatedLocale(request);
        final ResourceBundle rb  = this.getResourceBundle(lc);

        // The buffer size has to be set before any content is written to the response, which is
        // why it comes ahead of every print below.
        response.setBufferSize(16 * 1024);

        this.setContentType(response);

        setNoCache(response);

        // Called for its side effects with the extra true argument; its return value is not used
        // here, and the StyleSheet, Title, Criteria and related request attributes are read only
        // after this call.
        CalHelper.getItemVectorAndOptions(request, lc, true);

        // request attributes describing the view.
        final String sStyleSheet = (String)request.getAttribute("StyleSheet");       // Escaped URL
        final String sTitle              = (String)request.getAttribute("Title");

        final String sCriteria       = (String)request.getAttribute("Criteria");
        final Boolean bDropdown          = (Boolean)request.getAttribute("Dropdown");
        final Boolean bIntegrated        = (Boolean)request.getAttribute("bIntegrated");
        CalendarItemFormatter formatter  = (CalendarItemFormatter)request.getAttribute("Formatter");


        bTZSupport = WebApp.getBooleanProperty("EnableTZSupport");
        bShowResources = (Boolean) request.getAttribute("ShowResources");
        // ShowStop must be present as a non-null Boolean, since it is unboxed here; true becomes 1
        // and false becomes 0 for the show_stop fields written later.
        iShowStop        = ((Boolean)request.getAttribute("ShowStop")).booleanValue() ? 1 : 0;


        String sTZLine = null;
        sTZ = this.getDisplayTZ(request, user);
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so display_tz is
        // never null.
        display_tz     = TimeZone.getTimeZone(sTZ);

        // With time zone support on, the TZRelativeString pattern gets the zone id as its only
        // argument; the result labels the preferences icon and is printed again under the form.
        if (bTZSupport) {
            MessageFormat mf = new MessageFormat(rb.getString("TZRelativeString"));
            final Object[] args = {sTZ};
            sTZLine = mf.format(args, new StringBuffer(), null).toString();
        }

        pw = this.getPrintWriter(request, response);

        // get the current approval level to use, only valid if not integrated
        if (request.getParameter("approved") != null) {
            iApproved = pp.getIntParameter("approved");
        }


        try {
            // A missing or unparsable txtStart leaves sdStart null, and the fallback below
            // replaces it with today in the display time zone.
            if (request.getParameter("txtStart") != null) {
                sdStart = new SaneDate(pp.getParameter("txtStart"), 10);
            }
        } catch (InvalidDateException ide) {
            // Note sdStart is still null at this point.
        }
        if (sdStart == null) {
            sdStart = new SaneDate(display_tz, lc); // give me today!
        }
        // The locale is set on the start date whichever path created it, so its later toString(lc)
        // output and the date box use the user's format.
        sdStart.setLocale(lc);     // make sure we get the format right.

        // default end to one month after start
        try {
            if (request.getParameter("txtEnd") != null) {
                sdEnd = new SaneDate(pp.getParameter("txtEnd"), 10);
            }
        } catch (InvalidDateException ide) {
            // nothing.
        }

        // The end date is a clone of the start moved by goMonth(1), so moving it does not change
        // sdStart.
        if (sdEnd == null) {
            sdEnd  = (SaneDate)sdStart.clone();
            sdEnd.goMonth(1);
        }

        // The range is normalised so start is never after end; if txtStart is day 20 and txtEnd is
        // day 10, the two are swapped and the search runs from day 10 to day 20.
        if (sdEnd.before(sdStart)) {
            // swap dates around.
            SaneDate sdTemp = sdStart;
            sdStart = sdEnd;
            sdEnd = sdTemp;
        }

        // The normalised range is published on the request for other code that reads it during
        // this request.
        request.setAttribute("sdStart", sdStart);
        request.setAttribute("sdEnd", sdEnd);

        // The criteria type is the text before the first '=', so "cal=5" gives "cal"; Criteria
        // must be non-null and contain '=', otherwise substring throws. The type scopes the stored
        // preferences, so each kind of criteria remembers its own search text and field choice.
        final String sCriteriaType = sCriteria.substring(0, sCriteria.indexOf('='));



        String sViewer  = pp.getStringParameter(
                "viewer", "View.html");
        // Any viewer value that isLocalURL rejects is replaced by View.html, because sViewer
        // becomes the target of the redirect below.
        if (!isLocalURL(sViewer)) sViewer = "View.html";

        String sSearch  = "";

        // Three cases: a txtSearch parameter wins; a submit without txtSearch clears the stored
        // search text and leaves sSearch empty; otherwise, such as on a first visit, the stored
        // text is used, defaulting to empty.
        if (pp.parameterPresent("txtSearch")) {
            sSearch = pp.getParameter("txtSearch");
            sSearch = this.valueOrEmpty(sSearch);
        } else if (pp.parameterPresent("btnSubmit")) {
            // this was an explicit submit, but no search term.
            // Clear search preference.
            user.setUserPreference("ViewSearch." + sCriteriaType + ".txtSearch", null);

        } else {
            sSearch = user.getUserPreference(
                "ViewSearch." + sCriteriaType + ".txtSearch", "");
        }

        int iFields = 0;

        // The field choice comes from opgFields or from the stored preference, defaulting to
        // FIELDS_TITLE; a non-numeric value in either place makes Integer.parseInt throw
        // NumberFormatException.
        if (request.getParameter("opgFields") == null) {
            iFields = Integer.parseInt(
                    user.getUserPreference("ViewSearch." + sCriteriaType + ".opgFields",
                            String.valueOf(ViewSearch.FIELDS_TITLE)));
        } else {
            iFields = Integer.parseInt(pp.getParameter("opgFields"));
        }

        // check to see if we should search the text fields.

        Vector vSearch = null;

        String radSearchError = null;

        // Searching happens only when btnSubmit equals the localized Search caption, the same
        // caption the submit button is given below; in every other case vSearch stays null and no
        // results are written.
        if (rb.getString("Search").equals(request.getParameter("btnSubmit"))) {
            // Preferences are stored and saved only for enabled users, so other users' choices
            // last only for this request.
            if (user.isEnabled()) {
                user.setUserPreference("ViewSearch." + sCriteriaType + ".opgFields", Integer.toString(iFields));
                user.setUserPreference("ViewSearch." + sCriteriaType + ".txtSearch", sSearch);
                user.saveUserPreferences();
            }


            // The second call, without the extra flag, supplies the item vector that is searched
            // for the chosen date range.
            vSearch = searchTextFields(sSearch, iFields, CalHelper.getItemVectorAndOptions(request, lc), sdStart, sdEnd, lc);

            // The radius filter runs only when the text search left items; any problem comes back
            // through the RadiusFilterError request attribute rather than as an exception.
            if (isRadiusSearch(request) && !vSearch.isEmpty()) {
                vSearch = applyRadiusFilter(pp, rb, lc, vSearch);
                if (null != request.getAttribute("RadiusFilterError")) {
                    radSearchError = (String)request.getAttribute("RadiusFilterError");
                }
            }

            // 131072: user preference for the two pane display.
            if (user.isPrefSet(131072) && vSearch != null && !vSearch.isEmpty()) {
                // need to abort to the redirect string.
                // save the items in the session.
                HttpSession session = request.getSession();

                // Builds the redirect URL for the two pane display; the result vector is put into
                // the session first so the viewer can pick it up.
                StringBuffer sbRet = new StringBuffer(512);
                // Session attributes are set under the session lock, the same lock this class uses
                // for its other session writes.
                synchronized (session) {
                    session.setAttribute("SearchResults", vSearch);
                }


                SaneDate sdBestStart = null;
                // For ID searches sdBestStart is the same object as sdStart, and guessDateRange
                // widens sdStart and sdEnd in place to cover the found items; other searches ask
                // findBestStartDate for the start.
                if (iFields == ViewSearch.FIELDS_ID) {
                    sdBestStart = sdStart;
                    guessDateRange((List)vSearch, sdBestStart, sdEnd);
                } else {
                    sdBestStart = sdStart;
                    sdBestStart = ViewAdvSearch.findBestStartDate(vSearch, sdStart);
                }

                // The redirect carries year, month, week number and Julian start of the chosen
                // date together with the criteria, so the viewer opens at the found items;
                // integral is 1 only for integrated pages.
                sbRet.append(sViewer + "?"
                        + "from_search=1&year=" + sdBestStart.getYear()
                        + "&month=" + sdBestStart.getMonth()
                        + "&week=" + sdBestStart.getWeek().weekNumber
                        + "&start=" + sdBestStart.getJulianDate()
                        + "&criteria=" + sCriteria
                        + "&integral=" + (bIntegrated.booleanValue() ? "1" : "0")
                );
                // all we want is to send this out using a browser redirect.
                response.sendRedirect( sbRet.toString());
                // Nothing else is written after the redirect.
                return;
            }
        }

        // we now have enough to draw the page.  Decide if we should print
        // the page boilerplate, and if so, actually do it.

        formatter.setResourceBundle(rb);
        // The formatter attribute must be non-null; it is set up once here and then shared by
        // every row that processItem and processItemDistance write.
        formatter.setIncludeResources(bShowResources);
        formatter.setTimeZone(display_tz);

        // A cHeader request attribute overrides the init-parameter header for this request.
        String sHeader = (String)request.getAttribute("cHeader");

        if (null == sHeader) {
            sHeader = this.cHeader;
        }

        // No header file is printed for integrated pages or when no header is configured;
        // integrated pages instead store in the session a link back to this search with the
        // current dates, text, field choice and criteria, joined with &amp;.
        if (bIntegrated || sHeader == null) {
	        if (bIntegrated) {
	        	String sNewPath = "ViewSearch.html?btnSubmit=x"
	        		+ "&amp;integral=" + (user.isEnabled() ? "1" : "0")
	        		+ "&amp;txtStart=" + encodeURL(sdStart.toString(lc))
	        		+ "&amp;txtEnd=" + encodeURL(sdEnd.toString(lc))
	        		+ "&amp;txtSearch=" + encodeURL(sSearch)
	        		+ "&amp;opgFields=" + iFields
	        		+ "&amp;" + sCriteria;

	            // Both session attributes are set under one lock, so the return path and its label
	            // are stored together.
	            synchronized (request.getSession()) {
	                request.getSession().setAttribute("ReturnDestination", sNewPath);
	                request.getSession().setAttribute("ReturnLabel", "ReturnSearch");
	            }
	        }
        	// we are specifically going to a simple header, or no header file,
        	// so don't do any headers.
        } else {
            // The header file output is followed by the generator meta text inside an HTML
            // comment.
            pw.println(this.getHeader(request, sHeader, lc, rb));
            pw.println("<!--");
            pw.println(getGeneratorMeta());
            pw.println("-->");
        }

        // This condition is the negation of the one above, so the minimal HTML head is written
        // exactly when no header file was printed.
        if (!bIntegrated && sHeader != null) {
        	// do nothing, we've got the header written.
        } else {
            pw.println(this.getHtmlTag(rb.getLocale().getLanguage()));
            pw.println("<HEAD>");
            pw.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
            pw.println(this.getContentType());
            pw.println(this.getGeneratorMeta());
            pw.println(this.getCSSBlock(sStyleSheet, null));
            pw.println(getDijitCSS());
            if (sTitle != null) {
                pw.println("<TITLE>" + sTitle + "</TITLE>");
            }
            pw.println("</head>");
            pw.println(this.getBodyTag("MHVS plain"));

            // Integrated pages open the CDContent DIV here; it is closed just before the closing
            // BODY tag.
            if (bIntegrated) {
                pw.println(this.getInternalHeader(lc, rb));
                pw.println("<DIV ID=CDContent>");
                pw.println("<BR>");
            }
        }


        // Loads the Dojo date box script with the dijit/Dialog module, followed by the popup and
        // form-change scripts the result links and form rely on.
        pw.println(getDijitDateScriptAMD(lc, "dijit/Dialog"));
        pw.println("<SCRIPT TYPE=\"text/javascript\" "
        + "SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");

        // now we need to print the form that will generate the next basisDate


        String sOther =    "&amp;dropdown=" + (bDropdown?"1":"0")
                    + "&amp;integral=" +  (bIntegrated ? "1" : "0")
                    + (bIntegrated ? "" : "&amp;approved=" + (iApproved==null?"1":iApproved.toString()))
                    + "&amp;show_stop=" + (iShowStop==0?"0":"1")
                    + "&amp;show_resources=" + (bShowResources.booleanValue()?"1":"0")
                    + "&amp;" + sCriteria;

        // The form submits back to this servlet with GET, so the parameters read at the top of
        // doGet come from the fields written below.
        pw.println("<BR><BR><FORM METHOD=GET ACTION=ViewSearch.html NAME=frmSearch>");

        // keep the integral, show_stop and show_resources settings with the form.
        pw.println("<INPUT TYPE=HIDDEN NAME=\"integral\" value=\"" + (bIntegrated?"1":"0") + "\">");
        // Hidden fields carry the show_stop and show_resources settings into the next submit
        // alongside integral.
        pw.println("<INPUT TYPE=HIDDEN NAME=\"show_stop\" Value=\"" + (iShowStop==0?"0":"1") + "\">");
        pw.println("<INPUT TYPE=HIDDEN NAME=\"show_resources\" Value=\"" + (bShowResources.booleanValue()?"1":"0") + "\">");

        // The style sheet is passed on only when it came in as an argument, both in the calendar
        // link settings and as a hidden form field.
        if (null != request.getAttribute("StyleSheetWasArg")) {
            sOther += "&amp;style_sheet=" + URI.strictEncodeURI(sStyleSheet);
            pw.println("<INPUT TYPE=HIDDEN NAME=\"style_sheet\" value=\"" + htmlEncode(sStyleSheet) + "\">");
        }
        String sOptionLabel = null;
        String sCriteriaLabel = null;


        // Labels follow the criteria prefix: "item" and "resource" get their own captions, and
        // anything else is treated as a calendar.
        if (sCriteria.startsWith("item")) {
            sCriteriaLabel = rb.getString("ItemType");
            sOptionLabel = rb.getString("SearchOptionsItem");
        } else if (sCriteria.startsWith("resource")) {
            sCriteriaLabel = rb.getString("Resource");
            sOptionLabel = rb.getString("SearchOptionsRes");
        } else {
            sCriteriaLabel = rb.getString("Calendar");
            sOptionLabel = rb.getString("SearchOptionsCal");
        }
                // The title row's calendar icon links to View.html with sOther, so the calendar
                // view keeps the dropdown, integral, approval, stop, resource and criteria
                // settings of this page.
                pw.println("<table class=FormWrapper><tr><th Class=Title>" + CSSIcons.getIcon("search", null, null) + sOptionLabel +
                		"<div class=IconContainer>"+
                		CSSIcons.getLinkIcon("monthcal", "View.html?n=1" + sOther, rb.getString("ViewMyCalendars")));
                // The preferences icon appears only with the tok_EditPrefs right; when time zone
                // support is on its label is the time zone line instead of the generic caption.
                if (user.checkSystemSecurity("tok_EditPrefs")) {
                	pw.println(CSSIcons.getLinkIcon("options", (bIntegrated ? "ChangePwd.html" : "ChangeAnonPrefs.html"),
                				(sTZLine == null ? rb.getString("UserPreferences"): sTZLine)));
               }
                if (bIntegrated) {
                    pw.println(this.getCssHelpLink("ViewSearch.htm", CSSIcons.ICONSIZE_NORMAL, rb));
                }
                pw.println("</div></th></tr><tr><td>");

        pw.println("<TABLE summary=\"" + rb.getString("TableLayout") + "\" class=\"WrappedForm\">");
        pw.println("<TR><TH ALIGN=LEFT SCOPE=\"row\"><LABEL FOR=\"IDcriteria\">" +
                   sCriteriaLabel + "</LABEL></TH><TD COLSPAN=3>");
        // The criteria dropdown is built for the current criteria and the user's id.
        pw.println(CalHelper.getCriteriaDropDown(sCriteria, null, user.user_id));
        pw.println("</TD></TR>");
// The distance row needs the licensed feature and a geocoding provider; isRadiusSearch also
// requires the RADIUS_SEARCH.Enabled property before a search actually uses the location.
if (WebApp.isFeatureAvailable(Feature.RADIUS_SEARCH) && WebApp.getGeoCodingProvider() != null) {
        pw.println("<tr ID=GeoSearchRow><th align=left scope=\"row\">" + rb.getString("DistanceSearch") + "</th><td colspan=3>" +
        		writeGeoSearchBlock(request, user, lc, rb) +
        		"</td></tr>");
        }
        // The search box is refilled with the current text, HTML-encoded because it goes inside an
        // attribute value.
        pw.println("<TR><TH ALIGN=LEFT SCOPE=\"row\"><LABEL FOR=\"txtSearch\">"
                   + rb.getString("SearchText")
        		+ "</LABEL></TH><TD COLSPAN=3><INPUT TYPE=SEARCH ID=\"txtSearch\" NAME=\"txtSearch\" SIZE=60 VALUE=\"" + htmlEncode(sSearch) + "\"" + " autofocus></TD></TR>");
        // The radio values are the FIELDS_ constants, so a submit sends back one of them in
        // opgFields; the event ID choice is offered only when DisplayEventID is set.
        pw.println("<TR><TH ALIGN=LEFT SCOPE=\"row\">" + rb.getString("SearchFields") + "</TH><TD COLSPAN=3>");
        pw.println("<INPUT STYLE=\"margin-left: 2em;\" TYPE=RADIO  ID=\"opgFieldsTitle\" NAME=\"opgFields\" VALUE=\"" + ViewSearch.FIELDS_TITLE + "\"" + (iFields == ViewSearch.FIELDS_TITLE ? " CHECKED" : "") + "><LABEL FOR=\"opgFieldsTitle\">" + rb.getString("TitleField") + "</LABEL>");
        pw.println("<INPUT  STYLE=\"margin-left: 4em;\"  TYPE=RADIO ID=\"opgFieldsAll\" NAME=\"opgFields\" VALUE=\"" + ViewSearch.FIELDS_ALL + "\"" + (iFields == ViewSearch.FIELDS_ALL ? " CHECKED" : "") + "><LABEL FOR=\"opgFieldsAll\">" +  rb.getString("AllFields") + "</LABEL>");
        if (WebApp.getBooleanProperty("DisplayEventID", false)) {
            pw.println("<INPUT STYLE=\"margin-left: 4em;\"  TYPE=RADIO ID=\"opgFieldsAll\" NAME=\"opgFields\" VALUE=\"" + ViewSearch.FIELDS_ID + "\"" + (iFields == ViewSearch.FIELDS_ID ? " CHECKED" : "") + "><LABEL FOR=\"opgFieldsAll\">" +  rb.getString("EventID") + "</LABEL>");
        }
        pw.println("</TD></TR>");
        pw.println("<TR><TH ALIGN=LEFT><LABEL FOR=\"IDtxtStart\">"
                + rb.getString("StartDate") + "</LABEL></TH>");

        // The date boxes are named txtStart and txtEnd, which are the parameters parsed at the top
        // of doGet.
        DijitDateTextBoxAMD myDateBox = new DijitDateTextBoxAMD(sdStart, lc);
		myDateBox.setName("txtStart");
        pw.println("\t <TD>" + myDateBox.toString() + "</TD>");

        pw.println("\t <TH ALIGN=LEFT><LABEL FOR=\"IDtxtEnd\">"
                + rb.getString("EndDate") + "</LABEL></TH>");

        DijitDateTextBoxAMD myDateBox2 = new DijitDateTextBoxAMD(sdEnd, lc);
		myDateBox2.setName("txtEnd");
        pw.println("\t <TD>" + myDateBox2.toString() + "</TD>");

        pw.println("</TR>");
        // The submit button's value is the localized Search caption, which is what the search
        // check above compares btnSubmit with.
        pw.println("<TR><TD ALIGN=RIGHT COLSPAN=4><BR><INPUT TYPE=SUBMIT Name=btnSubmit Value=\"" + rb.getString("Search") + "\"></TD></TR>");
        pw.println("</TABLE>");

        // A radius error message replaces the result output entirely, even when items were found.
        if (radSearchError != null) {
        	pw.println(getMessageDialog(radSearchError, rb.getString("Notice")));
        } else if (rb.getString("Search").equals(request.getParameter("btnSubmit"))) {


	        // Found items are printed; a null vector and an empty vector get different notices.
	        if ( vSearch != null && !vSearch.isEmpty()) {
	            // ShowStop is unboxed again here to choose whether stop times are shown.
	            processFound(request, pw, lc, (Boolean) request.getAttribute("ShowStop"), vSearch,
	                    sdStart, sdEnd, formatter, bIntegrated);
	
	        } else if  (vSearch == null) {
	            pw.println(getMessageDialog("<H3>" + rb.getString("NoSearchTermsSupplied")
	                    + "</H3>", rb.getString("Notice")));
	        } else {
	            pw.println(getMessageDialog(rb.getString("NoRecordsLabel"), rb.getString("Notice")));
	        }
        }
        // With time zone support on, the time zone line is repeated under the form, as a
        // preferences link for users with tok_EditPrefs and as plain text otherwise.
        if (bTZSupport) {
            if (user.checkSystemSecurity("tok_EditPrefs")) {
                pw.println("<A HREF=\"" + (bIntegrated ? "ChangePwd.html" : "ChangeAnonPrefs.html") + "\""
                        + " TITLE=\""
                        + rb.getString("Change")
                        + "\">");
                pw.println(sTZLine);
                pw.println("</A><BR><BR>");
            } else {
                pw.println(sTZLine + "<BR><BR>");
            }
        }

        pw.println("</td></tr></table>");
        
        // Add an automatic legend.
        if (vSearch != null && !vSearch.isEmpty() && WebApp.getBooleanProperty("AutoLegend", false)) {
        	// The automatic legend is added only for a non-empty result and when the AutoLegend
        	// property is on.
        	pw.println(
        			StyleHelper.generateAutoLegend(vSearch, rb, null, sdStart, sdEnd)
        				.toString()
        			);
        }

        pw.println("</FORM>");

        // Integrated pages end with the user menu script; other pages get a footer file, taken
        // from the cFooter request attribute or the init parameter, when one is set.
        if (bIntegrated) {
            // internal page
            pw.println(UserMenu.getMenuJS(request.getSession(), rb, user));

        } else {
	       	String sFooter = (String)request.getAttribute("cFooter");
            if (null == sFooter) {
                sFooter = this.cFooter;
            }
            if (sFooter != null) {
            	pw.println(getFooter(sFooter, lc, rb));
            }
        }

        pw.println(getSiteHelp(request, lc));

        if (bIntegrated) {
            // Closes the CDContent DIV opened for integrated pages.
            pw.println("</DIV>");
        }

        pw.println("</BODY></HTML>");
        pw.close();
        return;
    }

    /**
     * Widens sdStart and sdEnd in place so they cover every item in the list: an item of type 4 is
     * bounded by the first and last entries of its exceptions vector, any other item by its
     * starting and ending dates. With a range of Julian days 100 to 130 and an item from 95 to
     * 110, the start becomes 95 and the end stays 130.
     */
    protected static void guessDateRange(List<calitem> vItems, SaneDate sdStart, SaneDate sdEnd) {

        for (calitem item: vItems) {
            // Note, we could be dealing with a link instead of an item, or an item instead of link.
            SaneDate sdItemStart = null;
            SaneDate sdItemEnd = null;
            if (item.getType() == 4) {
                Vector<SaneDate> vExceptions = item.getExceptions();
                if (!vExceptions.isEmpty()) {
                    sdItemStart = vExceptions.firstElement();
                    sdItemEnd = vExceptions.lastElement();
                }
            } else {
                sdItemStart = item.starting_date;
                sdItemEnd = item.ending_date;

            }
            // setDate copies the Julian day number, so the caller's range objects change but never
            // become shared with the item's own dates.
            if (sdStart.after(sdItemStart)) {
                sdStart.setDate(sdItemStart.getJulianDate());
            }
            if (sdEnd.before(sdItemEnd)) {
                sdEnd.setDate(sdItemEnd.getJulianDate());
            }
        }
    }

    
    /**
     * Print out events from the vector of calitem objects passed in.  Return
     * the number of instances printed out.
     * @param request The servlet request.
     * @param pw Where to write the events to, normally this would mean
     * PrintWriter.
     * @param lc Remember, the locale is needed for a the short time format.
     * @param bStop Show the stop time in hours & minutes?
     * @param vItems Vector of calitem objects to print out.
     * @param set Start date of the range; today if null.
     * @param sdEnd End date of the range; three months after the start if null.
     * @return Number of instances represented in vector.
     */
    protected static int processFound(
            final HttpServletRequest request,
            final PrintWriter pw,
            final Locale lc,
            final boolean bStop,
            final Vector vItems,
            SaneDate set,
            SaneDate sdEnd,
            final CalendarItemFormatter formatter,
            final boolean bIntegral) {
        // Returns the number of entries printed; a null start becomes a new SaneDate and a null
        // end is placed three months after the start.
        int iTotalInstances = 0;
        if (set == null) {
            set = new SaneDate();
        }

        if (sdEnd == null) {
            sdEnd = new SaneDate(set.getJulianDate());
            sdEnd.goMonth(3);
        }
        final String sField     = request.getParameter("opgFields");
        // The field choice is read again from the opgFields parameter here, defaulting to "1",
        // which is FIELDS_TITLE.
        final int iField  = Integer.parseInt(sField == null ? "1" : sField);

        // wierd case for finding everything matching an ID.
        // If this could be anything, find the real start and end dates
        // for the found objects, and reset the search range to encompass the
        // found object
        if (iField == ViewSearch.FIELDS_ID) {
            // For ID searches the range is widened to cover the found items before the order check
            // below.
            guessDateRange(vItems, set, sdEnd);
        }
        if (sdEnd.before(set)) {
            final SaneDate sdTemp = sdEnd;
            sdEnd = set;
            set = sdTemp;
        }

        // The start is cloned because the by-date output advances it one day at a time; without
        // the copy the caller's date would be moved to the end of the range.
        set = (SaneDate) set.clone();
        set.setLocale(lc);

        // Create parameter object to keep these getting passed around.
        final ProcessParam param = new ProcessParam();
        param.aStyles = WebApp.getStylesArray();
        param.bStop = bStop;
        param.bIntegral = bIntegral;
        param.sd = set;
        param.lc = lc;
        param.sdEnd = sdEnd;
        // Short date-and-time format in the formatter's time zone, used for each instance time in
        // the location-grouped output.
        param.df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, lc);
        // Format times in the formatter's time zone.
        param.df.setTimeZone(formatter.getTimeZone());
        // The captions bundle is loaded here for the locale and used for every label below.
        param.rb = ResourceBundle.getBundle("captions", lc);


        // Grouped output is chosen only when the SortedLocations attribute exists, which
        // applyRadiusFilter sets only for a Distance sort; otherwise items are listed by date.
        if (null == request.getAttribute("SortedLocations")) {
            iTotalInstances = processFoundNormal(pw, param, vItems, formatter);
        } else {
            iTotalInstances = processFoundDistance(request, pw, param, vItems, formatter);
        }

        return iTotalInstances;
    }

    /**
     * Straight through by-date output of events.
     * @param pw Where to write the events to, normally this would mean
     * PrintWriter.
     * @param param Parameter object.
     * @param vItems Vector of calitem objects to print out.
     * @return Number of instances printed out.
     */
    protected static int processFoundNormal(
            final PrintWriter pw,
            final ProcessParam param,
            final Vector vItems,
            final CalendarItemFormatter formatter) {

        int iTotalInstances = 0;
        final ResourceBundle rb  = param.rb;
        SaneDate set = param.sd;

        // getDayVector returns one vector per day from param.sd to param.sdEnd, and entry i
        // belongs to the start date plus i days; set is the same object as param.sd, so advancing
        // it also moves the date that processItem reads for the current day.
        final Vector vDays[] = CalHelper.getDayVector(param.sd, param.sdEnd,
                               vItems, true, formatter.getTimeZone().getID(), param.lc);


        // Initialize table.
        pw.println("<table summary=\"" + rb.getString("SearchResults")
                + "\" class=MHVWData border=0><tbody>");
        StringBuffer sbOut = new StringBuffer(1024);
        int iSize = 0;
        for (int i = 0; i < vDays.length; i++) {
            // Days with no items are skipped, but the date still advances so it stays in step with
            // the index.
            if (vDays[i].isEmpty()) {
                set.add(1);
                continue;
            }

            // Found one or more, start a day.
            pw.println("<tr><td><table summary=\"" + rb.getString("TableLayout")
                    + "\" class=MHVWDay border=0>");
            // Each day with items gets its own table, headed by the date in the WeekViewDayLabel
            // format.
            pw.println("<thead><tr><td class=MHVWDayHead Colspan=2><span class=MHVWDayHeadSpan>"
                    + set.toLongString(param.rb.getString("WeekViewDayLabel"), param.lc)
                    + "</span></td></tr></thead><tbody>");
            // The row buffer is reused across days and cleared before each one.
            sbOut.setLength(0);

            iSize = vDays[i].size();
            for (int j = 0; j < iSize; j++) {
                // Each entry in a day vector counts once, so an event that appears on three days
                // counts three times.
                iTotalInstances++;
                processItem(param, formatter, (calitem)vDays[i].elementAt(j), sbOut);
            }

            pw.print(sbOut.toString());

            pw.println("</tbody>");
            pw.println("</table></td></tr>");   // close day

            set.add(1);
        }

        pw.println("</tbody></table>"); // close output.

        return iTotalInstances;
    }

    /**
     * Bundles the per-request output settings passed between processFound and the row writers; sd
     * is the mutable current day in the by-date output, and df is only used for instance times in
     * the grouped output.
     */
    private static class ProcessParam {
        public String[] aStyles;
        public boolean bStop;
        public boolean bIntegral;
        public SaneDate sd;
        public GeoPoint pointRef;
        public Locale lc;
        public ResourceBundle rb;
        public DateFormat df;
        public SaneDate sdEnd;
    }


    /**
     * Write an event and the times of its instances within the date range,
     * for output grouped by location.
     * @param param Parameter object.
     * @param formatter CalendarFormatter object with the current settings.
     * @param item calitem object to operate on.
     * @param sb StringBuffer to put the results into.
     * @return The number of instances written to the string buffer.
     */
    private static int processItemDistance(final ProcessParam param,
            final CalendarItemFormatter formatter, final calitem item,
            final StringBuffer sb) {
        // Get instances.

        final RecurrenceInstances recur = new RecurrenceInstances(item,
                param.lc, formatter.getTimeZone(), param.sd, param.sdEnd);
        // Collects the item's occurrences between param.sd and param.sdEnd in the formatter's time
        // zone; the count returned is the number of these occurrences.
        final int iCount = recur.getCount();

        // No items means nothing in the date range.  Don't process
        // them any more.
        if (iCount == 0) {
            // With no occurrences nothing is written, so this item adds neither a row nor a count
            // to its location.
            return iCount;
        }

        // The formatter is bound to the item before the description is written inside a span
        // carrying the item's style.
        formatter.setItem(item);
        sb.append("<tr><td class=MHVWLocationEvent valign=Top><span ");
        CalDisplayServlet.getStyle(param.aStyles, item.style_id, sb);
        sb.append('>');

        // Write description.
        formatter.getEventDescription(null, sb);

        sb.append("</span><br>");


        final StringBuffer sbTitle = new StringBuffer(64);
        // Each occurrence gets a popItem link, or a plain span when links are hidden, with its own
        // Julian start date; the trailing ", " after the last one is removed after the loop, and
        // iCount above zero guarantees there is at least one.
        for (RecurrenceInstances.RecurrenceInstance ri: recur.getInstances()) {
            if (formatter.showLink()) {
                sbTitle.setLength(0);
                ri.getStartDate().setLocale(param.lc);
                formatter.getLinkTitle(param.sd, sbTitle);
                sb.append("<a class=\"MHVWItemLink");
                if (item.approved != 1) {
                    sb.append(" UnapprovedEvent");
                }
                // item_id, basisDate, params, timestamp
                sb.append("\" href=\"javascript:popItem(")
                .append(item.cal_item_id).append(", ")
                .append(ri.getStartDateJulian()).append(',')
                .append(param.bIntegral).append(',')
                .append(System.currentTimeMillis())
                .append(");\" ");

                if (sbTitle.length() > 0) {
                    sb.append(" title=\"").append(sbTitle).append('"');
                }
                sb.append('>'); // close the a.
            } else {
                // Without a link the time sits in a plain span; the closing tag after the time is
                // chosen by asking showLink again, and ri.getStart() is in seconds, multiplied by
                // 1000 for Date.
                sb.append("<span class=\"MHVWItemNoLink\">");
            }

            // Write the start date and time of this instance.

            sb.append(param.df.format(new Date(ri.getStart() * 1000L)))
            .append((formatter.showLink() ? "</a>" : "</span>"))
            .append(", ");
        }

        // Okay, kill the last trailing comma.  Then close off the TD and TR.
        sb.setLength(sb.length() - 2);
        // Closes the cell and row that were opened before the description.
        sb.append("</td></tr>");

        return iCount;

    }

    /**
     * Output instances grouped by location.
     * @param request The servlet request holding the reference point and the
     * sorted locations.
     * @param pw Where to write the events to, normally this would mean
     * PrintWriter.
     * @param param Parameter object with useful data.
     * @param vItems Events to print out.
     * @return Number of instances printed out.
     */

    protected static int processFoundDistance(
            final HttpServletRequest request,
            final PrintWriter pw,
            final ProcessParam param,
            Vector<calitem> vItems,
            final CalendarItemFormatter formatter) {

        int iTotalInstances = 0;
        final ResourceBundle rb  = param.rb;


        // The unit depends only on the locale's country: miles for "US", kilometres everywhere
        // else.
        final DistanceUnit distance = "US".equals(param.lc.getCountry()) ? DistanceUnit.MILES : DistanceUnit.KILOMETERS;

        // At most one fraction digit with grouping, so in a US locale 3.14159 prints as "3.1", 5.0
        // as "5" and 1234.56 as "1,234.6".
        final NumberFormat nf = NumberFormat.getInstance(param.lc);
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(1);
        nf.setGroupingUsed(true);

        // Sort the items by description, then by start time.
        Collections.sort(vItems, new Comparator<calitem>() {
            // Orders by description and then by the 24-hour start time text; the caller's vector
            // is sorted in place.
            public int compare(final calitem item1, final calitem item2) {
                int iRet = item1.description.compareTo(item2.description);
                if (iRet == 0) {
                    iRet = item1.getStartTime24Hour().compareTo(item2.getStartTime24Hour());
                }
                return iRet;
            }

        });
        // Both attributes are set by applyRadiusFilter: the geocoded reference point and the
        // locations in order of distance from it.
        final GeoPoint pointRef = (GeoPoint)request.getAttribute("PointLocation");
        final List<location> sortedLocations = (List<location>)request.getAttribute("SortedLocations");

        // Each location gets a heading row followed by a row for each of its
        // events with instances in the date range.
        StringBuffer sb = null;

        // One buffer holds a location's heading row and its event rows, so the whole block can be
        // dropped when none of its events has an occurrence in range.
        sb = new StringBuffer(1024);


        // Initialize table.
        pw.println("<table summary=\"" + rb.getString("SearchResults")
                + "\" class=MHVWData border=0><tbody>");

        // The distance is computed in meters and converted to the display unit before formatting;
        // the loop leaves the location order from applyRadiusFilter unchanged.
        for (final location loc: sortedLocations) {
            // get distance for information label.
            final double meters = DistanceUnit.convert(GeoLocation.distance(pointRef, loc), DistanceUnit.METERS, distance);
            // The heading row shows the location text, the distance, the unit caption and a map
            // link.
            sb.append("<tr><td class=MHVWLocationCell valign=Top>"
            		+ "<span class=MHVWLocation>")
            .append(loc.getCompleteLocationString())
            .append(" - ")
            .append(nf.format(meters))
            .append(' ');

            if (distance.equals(DistanceUnit.MILES)) {
                sb.append(rb.getString("Miles"));
            } else {
                sb.append(rb.getString("Kilometers"));
            }
            sb.append("</span> ")
            .append(MapHelper.getMapLink(loc, rb))
            .append("</td>"
                    + "</tr>");

            int iCount = 0;
            for (final calitem item: vItems) {
                // Items are matched to the location by id; items without a location never match.
                if (item.location_id != null && loc.location_id == item.location_id.intValue()) {
                    iCount += processItemDistance(param, formatter, item, sb);
                }
            }
            // Only locations with at least one printed occurrence are written, and the buffer is
            // cleared every time either way.
            if (iCount > 0) {
                iTotalInstances += iCount;

                pw.println(sb.toString());
            }
            sb.setLength(0);
        }

        pw.println("</tbody></table>"); // close output.

        return iTotalInstances;
    }



    /**
     * Write a table row describing the event.
     * @param param Parameter object.
     * @param formatter CalendarFormatter object with the current settings.
     * @param item Item to operate on.
     * @param sb StringBuffer object to write to.
     */
    private static void processItem(final ProcessParam param,
            final CalendarItemFormatter formatter, final calitem item,
            final StringBuffer sb) {

        // The formatter must be bound to the item before the time labels and link title are asked
        // for.
        formatter.setItem(item);

        sb.append("<tr><td class=MHVWTimeCell valign=Top><span class=MHVWTimeLabel>");

        // Get start time label, add stop, if requested.

        String sLabel = formatter.getTimeLabel(param.sd, 1);
        // A missing start label leaves a non-breaking space so the time cell keeps its shape; the
        // stop time is added only when requested and available.
        if (sLabel == null) {
            sb.append("&nbsp;");
        } else {
            sb.append(sLabel);
            if (param.bStop) {
                sLabel = formatter.getTimeLabel(param.sd, 2);
                // No stop time available?
                if (sLabel != null) {
                    sb.append(" - ").append(sLabel);
                }
            }
        }

        sb.append("</span></td><td class=MHVWDataCell>");
        final StringBuffer sbTitle = new StringBuffer(128);
        // Keep from putting in a link if they can't see it.
        if (formatter.showLink()) {

            // The link passes the item id and the Julian date of param.sd, which in the by-date
            // output is the day currently being written, so the popup opens that occurrence.
            formatter.getLinkTitle(param.sd, sbTitle);

            // item_id, basisDate, params, timestamp
            sb.append("<a class=\"MHVWItemLink");
            if (item.approved != 1) {
                sb.append(" UnapprovedEvent");
            }
            sb.append("\" href=\"javascript:popItem(")
            .append(item.cal_item_id).append(", ")
            .append(param.sd.getJulianDate()).append(',')
            .append(param.bIntegral).append(',')
            .append(System.currentTimeMillis())
            .append(");\" ");

            if (sbTitle.length() > 0) {
                sb.append(" title=\"").append(sbTitle).append('"');
            }
            // The style attribute is added inside the open tag; the closing '>' is appended after
            // either branch.
            CalDisplayServlet.getStyle(param.aStyles, item.style_id, sb);

        } else {
            // No link
            sb.append("<span class=\"MHVWItemNoLink\"");
            CalDisplayServlet.getStyle(param.aStyles, item.style_id, sb);
        }

        sb.append('>');

        // The description sits inside the link or span, and the closing tag is again chosen by
        // showLink so it matches the opening one.
        formatter.getEventDescription(param.sd, sb);

        if (formatter.showLink()) {
            sb.append("</a>");
        } else {
            sb.append("</span>");
        }
        sb.append("<br></td></tr>\n");

        return;
    }

    /**
     * Loads all referenced locations in one call and maps each id to its name, followed by a space
     * and the address when there is one, for the all-fields text match.
     */
    private static Map<Integer, String> getLocationCache(Vector<calitem> vItems) {
        final Map<Integer, String> mapRet = new HashMap<Integer, String> ();
        for (final location loc: location.getItemsInSet(getLocationIDs(vItems), false)) {
            mapRet.put(loc.location_id, loc.location_name +
                    (loc.location_address == null ? "" : " " + loc.location_address));
        }
        return mapRet;
    }

    /**
     * Create Vector of calitem objects for search.  Start by searching
     * regardless of date and then do passOne elimination to downsize the
     * dataset and improve efficiency a bit.
     * @param sSearch Search text.
     * @param iSearchFields Which fields to search, one of the FIELDS_ constants.
     * @param vItems Vector of calitem objects.
     * @param sdStart Start date.
     * @param sdEnd End date for the range.
     * @param lc Locale used for case folding.
     * @return Vector of calitem objects.
     */
    protected static Vector<calitem> searchTextFields(
            final String sSearch,
            final int iSearchFields,
            Vector vItems,
            SaneDate sdStart,
            SaneDate sdEnd,
            Locale lc) {

        // The search text is lowercased with the locale before tokenising, and each item's text is
        // lowercased the same way below, so matching ignores case.
        final SearchToken[] scripts = SearchToken.createTokenList(sSearch.toLowerCase(lc));

        // With no tokens or no items the input vector is returned unchanged, without the date
        // elimination below, so an empty search gives back every item passed in.
        if (scripts.length == 0 || vItems.isEmpty()) {
            return vItems;
        }

        final int tokenCount = scripts.length;
        // When either date is given, a missing start becomes a new SaneDate and a missing end is
        // moved 1200 months on; pass-one elimination then drops items outside the range before the
        // text match.
        if (sdStart != null || sdEnd != null) {
            if (sdStart == null) {
                sdStart = new SaneDate();
            }
            if (sdEnd == null) {
                sdEnd = new SaneDate();
                // bogus end date.  Well, start + 100 years will do
                sdEnd.goMonth(1200);
            }

            vItems = CalHelper.doPassOneEliminations(
                         vItems, sdStart, sdEnd);
        }
        final StringBuilder sb           = new StringBuilder(1024);
        final Vector<calitem> vSearched      = new Vector<calitem>(vItems.size() + 1);
        int[] aSearchIDs  = null;
        // Location text is loaded for the remaining items in one lookup rather than once per item.
        final Map<Integer, String> mapLocations = getLocationCache(vItems);

        // In ID mode each token is parsed as an integer and a non-numeric token becomes
        // Integer.MIN_VALUE; the array is sorted so binarySearch can be used, e.g. tokens "12 abc
        // 7" give [MIN_VALUE, 7, 12].
        if (iSearchFields == ViewSearch.FIELDS_ID) {
            aSearchIDs = new int[scripts.length];
            for (int i = 0; i < aSearchIDs.length; i++) {
                int x = Integer.MIN_VALUE;
                try {
                    x = Integer.parseInt(scripts[i].getToken());
                } catch (NumberFormatException nfe) {
                    x = Integer.MIN_VALUE;
                }
                aSearchIDs[i] = x;
            }

            Arrays.sort(aSearchIDs);

        }

        final int iSize = vItems.size();
        for (int i = 0; i < iSize; i++) {
            final calitem item = (calitem)vItems.elementAt(i);

            // The text to match is the description, plus for FIELDS_ALL the long description,
            // contact name, contact info and location text, each added only when non-null and
            // joined by spaces.
            if (iSearchFields != ViewSearch.FIELDS_ID) {
                sb.setLength(0);
                sb.append(item.description);
                if (iSearchFields == ViewSearch.FIELDS_ALL) {
                    if (item.long_description != null) {
                        sb.append(' ').append(item.long_description);
                    }
                    if (item.contact_name != null) {
                        sb.append(' ').append(item.contact_name);
                    }
                    if (item.contact_info != null) {
                        sb.append(' ').append(item.contact_info);
                    }
                    if (item.location_id != null) {
                        sb.append(' ').append(mapLocations.get(item.location_id));
                    }
                }

                final String sDesc = sb.toString().toLowerCase(lc);

                if (tokenCount > 0) {
                    for (int token = 0; token < tokenCount; token++) {
                        // Tokens are tried in order: a result of 1 adds the item and stops, 2
                        // stops without adding it, and any other result moves to the next token,
                        // so an item is added at most once.
                        final int iRet = scripts[token].containedIn(sDesc);
                        switch (iRet) {
                        case 1:
                            vSearched.add(item);
                            token = tokenCount;
                            break;
                        case 2:
                            token = tokenCount;
                            break;
                        }
                    }
                }

            } else {
                // Search for the ID.  This is a case where they'd like to
                // know what the date was for this particular event.
                if (Arrays.binarySearch(aSearchIDs, item.cal_item_id) >= 0) {
                    // An item is kept when its id is one of the parsed numbers; the date range was
                    // already applied by pass-one elimination.
                    vSearched.add(item);
                }
            }

        }

        return vSearched;
    }

    /**
     * Returns the distinct non-null location ids of the items, sorted ascending, or an empty array
     * when no item has a location.
     */
    private static int[] getLocationIDs(Vector<calitem> vItems) {
        final Set<Integer> setID = new HashSet<Integer>(vItems.size() * 4 + 1);
        for (final calitem item: vItems) {
            if (item.location_id != null && !setID.contains(item.location_id)) {
                setID.add(item.location_id);
            }
        }
        int[] aIDs = null;
        if (setID.isEmpty()) {
            aIDs = new int[0];
        } else {
            aIDs = new int[setID.size()];
            int i = 0;
            for (final int ii: setID) {
                aIDs[i++] = ii;
            }
            Arrays.sort(aIDs);
        }
        return aIDs;

    }

    /**
     * Check to see if this should use the radius search results.
     * @return True if radius search results should be used.
     */
    protected static boolean isRadiusSearch(final HttpServletRequest request) {
        // All four conditions must hold: a non-empty txtSearchLocation, the RADIUS_SEARCH.Enabled
        // property, the licensed feature and a configured geocoding provider.
        return !StringUtil.isEmpty(request.getParameter("txtSearchLocation")) &&
                WebApp.getBooleanProperty("RADIUS_SEARCH.Enabled") &&
                WebApp.isFeatureAvailable(Feature.RADIUS_SEARCH) &&
                    WebApp.getGeoCodingProvider() != null;
    }


    /**
     * Keeps only items whose location is within the requested distance of the geocoded search
     * location, and sets PointLocation and, for a Distance sort, SortedLocations for processFound;
     * problems are reported through RadiusFilterError and give an empty result.
     */
    protected static Vector<calitem> applyRadiusFilter(
            final ParameterParser pp,
            final ResourceBundle rb,
            final Locale lc,
            final Vector<calitem> vItems) {
        if (vItems.isEmpty()) {
            return vItems;
        }

        final String sTxtSearchLocation = pp.getParameter("txtSearchLocation");
        final StringBuilder sbLocationHtml = new StringBuilder();
        // The location text is HTML-encoded once here because it is inserted into every error
        // message below.
        htmlEncode(sTxtSearchLocation, sbLocationHtml);


        final GeoCodingProvider gcProvider = WebApp.getGeoCodingProvider();

        final Vector<calitem> vecReturn = new Vector<calitem>();

        // getSession(true) creates the session if needed, since it holds the geocoding cache.
        final HttpSession session = pp.getRequest().getSession(true);

        GeoPoint locRemote = null;
        GeoCodingOperationResult gcResult = null;

        // SearchType picks the caption key in error messages; the geocoding call below checks the
        // same parameter to choose postal code or address lookup.
        final String sSearchType = pp.getStringParameter(
                "SearchType", "PostalCode");

        // Map of string to GeoPoint.
        Map<String, GeoPoint> mapPoints = null;

        // The session cache maps location text to its point, and a null value records an earlier
        // lookup that did not yield a single result, so repeating that text reports the error at
        // once without calling the provider again.
        synchronized (session) {
            mapPoints = (Map<String, GeoPoint>)session.getAttribute("LocationCache");
            if (null == mapPoints) {
                mapPoints = new HashMap<String, GeoPoint>();
                session.setAttribute("LocationCache", mapPoints);
            } else if (mapPoints.containsKey(sTxtSearchLocation)) {
                // grab the location, if we've done it before!
                locRemote = mapPoints.get(sTxtSearchLocation);
                // a previous lookup of this location failed.
                if (null == locRemote) {
                    final String sTxt = new MessageFormat(rb.getString("GeoLocationSearchFailed")).
                    format(new Object[]{sbLocationHtml.toString(),
                            rb.getString("RADIUS_SEARCH." + sSearchType)},
                            new StringBuffer(), null).toString();
                    pp.getRequest().setAttribute("RadiusFilterError", sTxt);
                    return vecReturn;
                }
            }
        }

        // An unparsable limit counts as no limit, the same as the -1.0 default.
        final String sLimit = pp.getStringParameter("LimitDistance", "-1.0");
        final String sSortBy = pp.getStringParameter("RadiusSortBy", "Date");
        double dLimitDistance = -1.0;
        try {
            dLimitDistance = Double.parseDouble(sLimit);
        } catch (NumberFormatException nfe) {
            dLimitDistance = -1.0;
        }
        // weird case, but, if no limit, and want to sort by date,
        // return vItems unchanged.
        if (dLimitDistance < 0.0 && "Date".equals(sSortBy)) {
            return vItems;
        }


        try {
            // The provider is called only when the cache had no entry for this text.
            if (null == locRemote) {
                if (pp.parameterEquals("SearchType", "PostalCode")) {
                    gcResult = gcProvider.geoCodePostalCode(sTxtSearchLocation);
                } else {
                    gcResult = gcProvider.geoCodeAddress(sTxtSearchLocation);
                }
                if (gcResult.wasSuccess()) {
                    // Only a single match is usable; a successful lookup with several or no
                    // matches sets the failed message and leaves locRemote null.
                    if (gcResult.getResultCount() == 1) {
                        locRemote = gcResult.getResult(0);
                    } else {
                        final String sTxt = new MessageFormat(rb.getString("GeoLocationSearchFailed")).
                        format(new Object[]{sbLocationHtml.toString(),
                                rb.getString("RADIUS_SEARCH." + sSearchType)},
                                new StringBuffer(), null).toString();
                        pp.getRequest().setAttribute("RadiusFilterError", sTxt);
                    }
                    // Every successful lookup is cached, null included; unsuccessful lookups are
                    // not cached and are retried on the next search.
                    mapPoints.put(sTxtSearchLocation, locRemote);
                } else {
                    String sTxt = null;
                    // A ZERO_RESULTS status gets the same message as an ambiguous lookup, while
                    // any other status gets an error message naming the status and the provider
                    // class.
                    if ("ZERO_RESULTS".equals(gcResult.getStatus())) {
                    sTxt = new MessageFormat(rb.getString("GeoLocationSearchFailed")).
                    format(new Object[]{sbLocationHtml.toString(),
                            rb.getString("RADIUS_SEARCH." + sSearchType)},
                            new StringBuffer(), null).toString();
                    } else {
                        sTxt = new MessageFormat(rb.getString("GeoLocationSearchError")).
                        format(new Object[]{gcResult.getStatus(), sbLocationHtml.toString(),
                                gcProvider.getClass().getName()},
                                new StringBuffer(), null).toString();

                    }
                    pp.getRequest().setAttribute("RadiusFilterError", sTxt);
                }

                // no usable location found.
                if (null == locRemote) {
                    // Without a point no distance can be measured, so the result is empty.
                    return vecReturn;
                }

            }
        } catch (IOException ioe) {
            // An I/O failure is logged and gives an empty result without setting
            // RadiusFilterError, so the page shows the no-records notice.
            WebApp.log("Getting Location: ", ioe);
            return vecReturn;
        }
        // The reference point is published for the distance labels in processFoundDistance.
        pp.getRequest().setAttribute("PointLocation", locRemote);

        // Okay, grab the calendar locations.
        List<location> locations = location.getItemsInSet(getLocationIDs(vItems), true);

        // Filter by distance, if requested.
        if (dLimitDistance > 0.0) {
            // The locations are filtered as GeoPoints using the same miles-or-kilometres rule as
            // the output, and the list is rebuilt from the survivors; a limit of exactly zero
            // skips filtering.
            final Collection<GeoPoint> git = new ArrayList<GeoPoint>();
            git.addAll(locations);

            final List<GeoPoint> lstGeo = GeoPointComparator.filterCollectionByDistance(git, locRemote, dLimitDistance, "US".equals(lc.getCountry()) ? DistanceUnit.MILES : DistanceUnit.KILOMETERS);
            git.clear();
            locations.clear();
            for (final GeoPoint gp : lstGeo) {
                locations.add((location) gp);
            }


        }
        // The remaining locations are looked up by item.location_id, so items without a location
        // or with a filtered-out location are dropped below.
        final Map<Integer, location> locationMap = CollectionsUtil.collectionToMap(locations);

        for (final calitem item: vItems) {
            if (item.location_id != null && locationMap.containsKey(item.location_id)) {
                vecReturn.add(item);
            }
        }

        // Only a Distance sort orders the locations by distance and sets SortedLocations, which is
        // what switches processFound to grouped output.
        if ("Distance".equals(sSortBy)) {
            Collections.sort(locations, new GeoPointComparator(locRemote));
            pp.getRequest().setAttribute("SortedLocations", locations);
        }

        return vecReturn;
    }

    /**
     * Returns an empty string for null and the trimmed toString text otherwise.
     */
    private static String sValueOrEmpty(final Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString().trim();
    }

    /**
     * Builds the HTML for the distance search row: location box, distance limit and, for users
     * without the two pane preference, a sort choice; every echoed request value is HTML-encoded.
     */
    protected static String writeGeoSearchBlock(HttpServletRequest request, User user, Locale lc, ResourceBundle rb) {

        // The search type comes from a property, defaulting to PostalCode, and is written into a
        // hidden SearchType field for applyRadiusFilter to read.
        String sSearchType = WebApp.getProperty("RADIUS_SEARCH.SearchType", "PostalCode");

        String sPlaceholder = "";
        StringBuilder sbOutput = new StringBuilder(1024);

        try {
            // A missing placeholder caption leaves the empty string, so the placeholder attribute
            // is still written, only empty.
            sPlaceholder = rb.getString("RADIUS_SEARCH." + sSearchType + ".Placeholder");
        } catch (MissingResourceException mre) {
            // ignore
        }

        sbOutput.append("\n<FieldSet ID=GeoSearchOptions>")
        .append("\n<input type=hidden name=\"SearchType\" value=\"")
        .append(sSearchType).append("\">")
        .append("\n<label>")
        .append(rb.getString("RADIUS_SEARCH." + sSearchType))
        .append(" <input type=text id=\"IDtxtSearchLocation\" name=txtSearchLocation value=\"");
        // The previous location entry is echoed back so the field keeps its value after a search.
        htmlEncode(sValueOrEmpty(request.getParameter("txtSearchLocation")), sbOutput);
        sbOutput.append("\" class=\"")
        .append(sSearchType)
        .append("\" style=\"width: ");

        // Postal code boxes are 12ex wide and every other search type 50ex.
        if ("PostalCode".equals(sSearchType)) {
            sbOutput.append("12");
        } else {
            sbOutput.append("50");
        }
        sbOutput.append("ex;\"");
        if (sPlaceholder != null) {
            sbOutput.append(" placeholder=\"");
            htmlEncode(sPlaceholder, sbOutput);
            sbOutput.append('"');
        }
        sbOutput.append("></label>");

        // A SearchRadii parameter overrides the RADIUS_SEARCH.Radii property and is carried
        // forward in a hidden field, so the next submit offers the same list.
        String sRadiiDropdown = request.getParameter("SearchRadii");
        if (sRadiiDropdown == null) {
            sRadiiDropdown = WebApp.getProperty("RADIUS_SEARCH.Radii");
        } else {
            sbOutput.append("\n<input type=hidden id=\"IDtxtSearchRadii\" name=SearchRadii value=\"");
            htmlEncode(sRadiiDropdown, sbOutput);
            sbOutput.append("\">");
        }
        sbOutput.append("<br>\n<label>").append(rb.getString("LimitToEventsWithin")).append(' ');

        // Put in number.
        if (sRadiiDropdown == null) {
            // Without a radius list a free number box is shown; its maximum is this figure in
            // miles, converted to kilometres outside the US and truncated to an int.
            double dKilometers = 12451.0; // half way around the world, in miles
            if (!"US".equals(lc.getCountry())) {
                dKilometers = DistanceUnit.convert(dKilometers, DistanceUnit.MILES, DistanceUnit.KILOMETERS);
            }
            sbOutput.append("<input style=\"width: 8ex;\" type=number min=\"0\" max=\"")
                .append((int)dKilometers)
                .append("\" name=\"LimitDistance\" value=\"");
            htmlEncode(sValueOrEmpty(request.getParameter("LimitDistance")), sbOutput);
            sbOutput.append("\">");
        } else {
            DropdownMaker drop = new DropdownMaker();

            drop.setName("LimitDistance");
            final String[] aAvailable;
            // The list is split on commas when a comma appears after the first character and on
            // whitespace otherwise; blank entries are skipped and the rest trimmed, so "5, 10, 25"
            // and "5 10 25" both give the options 5, 10 and 25.
            if (sRadiiDropdown.indexOf(',') > 0) {
                aAvailable = sRadiiDropdown.split(",");
            } else {
                aAvailable = sRadiiDropdown.split("\\s");
            }
            for (final String s: aAvailable) {
                if (!StringUtil.isEmpty(s)) {
                    drop.addOption(s.trim());
                }
            }
            // The submitted limit becomes the selected option so the dropdown keeps the user's
            // choice.
            if (null != request.getParameter("LimitDistance")) {
                drop.setCurrentValue(request.getParameter("LimitDistance"));
            }
            sbOutput.append(drop.toString());
        }

        sbOutput.append(' ');

        // The unit caption follows the same US-or-not rule used for filtering and for the distance
        // labels.
        if ("US".equals(lc.getCountry())) {
            sbOutput.append(rb.getString("Miles"));
        } else {
            sbOutput.append(rb.getString("Kilometers"));
        }
        sbOutput.append("</label>");
        // 131072: user preference for the two pane display.
        if (!user.isPrefSet(131072)) {
            // The Date and Distance sort choice is offered only without the two pane preference;
            // Date is checked when no RadiusSortBy was submitted, and the submitted value is kept
            // otherwise.
            RadioGroupMaker sortby = new RadioGroupMaker();
            sortby.setName("RadiusSortBy");
            RadioGroupMaker.RadioOption ro = sortby.addOption("Date", rb.getString("Date"));
            sortby.addOption("Distance", rb.getString("Distance"));
            if (null == request.getParameter(sortby.getName())) {
                ro.setChecked(true);
            } else {
                sortby.setCurrentValue(request.getParameter(sortby.getName()));
            }
            sbOutput.append("<br>\n<label>").append(rb.getString("SortBy")).append(' ').append(sortby.toString()).append("</label>");
        }


        // Closes the fieldset, and the assembled block is returned for the caller to place in the
        // form row.
        sbOutput.append("\n</FieldSet>");
        return sbOutput.toString();
    }
}
