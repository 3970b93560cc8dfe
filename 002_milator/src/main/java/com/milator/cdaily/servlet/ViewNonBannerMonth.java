/*
 * Renders a month of calendar items as an HTML grid page for a GET request. doGet resolves the
 * user, locale and display time zone, and works out the month from the month/year, MonthYear and
 * offset parameters. It widens that month to whole display weeks and fetches and filters the items
 * into one vector per day. It then writes the page head (its own or a header template), a form
 * whose hidden fields carry the view state, previous/next links and menus, a row of weekday names,
 * and the day cells, followed by the legend, preferences link, add-item form and footer. A setting
 * hides weekends to give a five-column Monday-to-Friday grid. getTodayClass and getWeekBanners are
 * hooks that set today's cell class and add rows under each week.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SDWeek;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.URI;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DropDownMenuButtonAMD;
import com.MilaTor.string.MHBuffer;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Displays a month calendar without a banner.
 *
 */
@SuppressWarnings(
{"unchecked"})
public class ViewNonBannerMonth extends CalDisplayServlet
{
    /** header file */
    private String headerFile = null;

    /** footer file */
    private String footerFile = null;

    /** should we print elapsed time in milliseconds on page? */
    private static final boolean statisticsEnabled = false;

    /**The servlet initializer.*/
    public void init()
    {
        // Either init parameter may be absent, which leaves the field null; doGet falls back to
        // these only when the request has no cHeader or cFooter attribute.
        headerFile = getInitParameter("DefaultHeaderFile");
        footerFile = getInitParameter("DefaultFooterFile");

    }

    /**Method for GET
    * @param req servlet request object
    * @param res servlet response object
    * @throws IOException for IO errors
    */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException
    {
        ParameterParser pp = new ParameterParser(req, "UTF-8");
        Vector[] dayVector = null;
        PrintWriter out = null;
        String sDisplayTZ = "";
        // The style names are passed to each day cell and to the week banner hook so items can be
        // drawn in their styles.
        String[] cssStyles = WebApp.getStylesArray();
        // non-zero renders a static month label instead of the navigation form
        int disableForm = 0;
        boolean enableTZRelativeString = WebApp.getBooleanProperty("EnableTZSupport");
        User u = null;
        Integer itemState = null;
        int cols = 7;
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle resources = getResourceBundle(locale);
        MHBuffer mhb = new MHBuffer();
        Map attrs = new HashMap();

        int startDOW;
        int endDOW;

        res.setBufferSize(16384);
        setContentType(res);
        setNoCache(res);
        // Login is required unless integral=1 is passed; when no user comes back the method
        // returns without writing any page.
        boolean needLoginOK = !("1".equals(req.getParameter("integral")));
        u = getUser(req, res, needLoginOK);
        if (u == null)
        {
            return;
        }

        sDisplayTZ = getDisplayTZ(req, u);
        out = getPrintWriter(req, res);

        // Days of the week run 1 to 7, and 1 and 7 are treated as the weekend further down, so the
        // weekday-only branch fixes the grid to days 2 through 6.
        startDOW = SaneDate.getStartDow(locale);
        if (WebApp.getBooleanProperty("IgnoreWeekends"))
        {
            // Monday through Friday only
            cols = 5;
            startDOW = 2;
            endDOW = 6;
        }
        else
        {
            // The row ends on the day before the start day. For example, a start of 2 gives an end
            // of 1, and a start of 1 gives 0, which wraps to 7.
            endDOW = startDOW - 1;
            if (endDOW == 0)
            {
                endDOW = 7;
                cols = 7;
            }
        }

        String strUserPrefs = "";
        if (enableTZRelativeString)
        {
            // When time zone support is on, the TZRelativeString pattern is filled with the
            // display zone as its first argument. Otherwise the plain UserPreferences text is
            // used. The text is printed near the end of the page.
            strUserPrefs = (new MessageFormat(resources.getString("TZRelativeString")))
                    .format(new Object[]
                    {sDisplayTZ}, new StringBuffer(), null).toString();
        }
        else
        {
            strUserPrefs = resources.getString("UserPreferences");
        }

        if (pp.parameterPresent("approved"))
        {
            // The approved value is kept so it can be echoed in the navigation links and as a
            // hidden form field.
            itemState = pp.getIntParameter("approved");
        }

        // This date starts as "now" in the display zone and only supplies the default month and
        // year.
        SaneDate firstDate = new SaneDate(TimeZone.getTimeZone(getDisplayTZ(req,
                u)), locale);

        int month = pp.getIntParameter("month", firstDate.getMonth());
        int year = pp.getIntParameter("year", firstDate.getYear());
        // Years above 10000 are refused with a 400 status before any page output.
        if (year > 10000)
        {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String mon_year = pp.getStringParameter("MonthYear");
        // MonthYear wins over the separate month and year parameters. The year is the first four
        // digits and the month is the text after the dash, so four digits followed by "-12" gives
        // month 12.
        if (mon_year != null && mon_year.matches("\\d{4}-\\d{1,2}"))
        {
            month = Integer.parseInt(mon_year.substring(5));
            year = Integer.parseInt(mon_year.substring(0, 4));
        }

        try
        {
            // A month or year that makes no valid date is ignored. firstDate then stays at the
            // current date in the display zone, while month and year keep the values that were
            // requested.
            firstDate = new SaneDate(year, month, 1);
        }
        catch (InvalidDateException idex)
        {
        }

        int offset = pp.getIntParameter("offset", 0);
        if (offset != 0)
        {
            // The offset moves the date by whole months, and month and year are reread so the
            // links, hidden fields and cell classes all match the shifted month.
            firstDate.goMonth(offset);
            month = firstDate.getMonth();
            year = firstDate.getYear();
        }

        firstDate.setLocale(locale);
        // This copy keeps the first of the displayed month before firstDate is moved back to the
        // start of the grid row. It feeds the month label above the grid.
        SaneDate oldFirstDate = new SaneDate(firstDate.getJulianDate());
        oldFirstDate.setLocale(locale);
        // Adding the month length minus one lands on the last day of the month, for example day 1
        // plus 30 - 1 gives day 30 in a 30-day month.
        SaneDate lastDate = new SaneDate(firstDate.getJulianDate()
                + firstDate.daysPerMonth() - 1);
        // adjust start and end so we stop at the right places.
        int delta = -1;
        // By default the grid start moves backward to the start day. In weekday mode a month that
        // opens on a Saturday (7) instead moves forward, through Sunday (1) to Monday (2). This
        // skips a row that would hold only days of the previous month.
        if (cols == 5
                && (firstDate.getDOW() == 1 || firstDate.getDOW() == 7))
        {
            delta = 1; // break our loop if we hit the other weekend. We are
                       // going backwards.
        }
        while (firstDate.getDOW() != startDOW)
        {
            firstDate.add(delta);
        }
        delta = 1;
        // By default the grid end moves forward to the end day. In weekday mode a month that ends
        // on a Sunday steps back through Saturday to Friday (6), so no row is made only of
        // next-month days.
        if (cols == 5
                && (lastDate.getDOW() == 1 || lastDate.getDOW() == 7))
        {
            delta = -1; // break on the other weekend by going forward.
        }
        while (lastDate.getDOW() != endDOW)
        {
            lastDate.add(delta);
        }

        // The widened range is put on the request before the item lookup. The option attributes
        // below are read only after that lookup.
        req.setAttribute("sdStart", firstDate);
        req.setAttribute("sdEnd", lastDate);
        Vector calItems = CalHelper.getItemVectorAndOptions(req, locale);
        // These attributes are cast and unboxed directly, so each must be present on the request
        // as a Boolean.
        boolean bDropdown = ((Boolean) req.getAttribute("Dropdown"))
                .booleanValue();
        boolean bShowStop = ((Boolean) req.getAttribute("ShowStop"))
                .booleanValue();
        boolean bShowResources = ((Boolean) req.getAttribute("ShowResources"))
                .booleanValue();
        Boolean bIntegrated = (Boolean) req.getAttribute("bIntegrated");
        boolean cameFromSearch = "1".equals((String) req
                .getAttribute("FromSearch"));
        boolean bAllCells = WebApp.getBooleanProperty("UseAllCellsInMonth",false);
        // The clone walks the cells while firstDate stays at the grid start for the item filtering
        // and the legend.
        SaneDate curDate = (SaneDate) firstDate.clone(); // for iterating over
                                                         // the days.
        String criteriaString = (String) req.getAttribute("Criteria");
        CalendarItemFormatter formatter = (CalendarItemFormatter) req
                .getAttribute("Formatter");
        formatter.setTimeZone(TimeZone.getTimeZone(sDisplayTZ));
        formatter.setResourceBundle(resources);
        String title;

        // Search results get a fixed title. Otherwise the title comes from the request and may be
        // null, in which case no title element or heading text is written.
        if (cameFromSearch)
        {
            title = resources.getString("SearchResults");
        }
        else
        {
            title = (String) req.getAttribute("Title");
        }
        HttpSession session = req.getSession();
        boolean calAdmin = CalDisplayServlet.canUserUseAnyCalendars(u, session);
        if (calAdmin)
        {
            synchronized (session)
            {
                // The return link rebuilds this view with the same month, year and criteria, so
                // later pages can come back here. It is written under the session lock, so the
                // destination and its label are set together.
                session.setAttribute("ReturnDestination",
                        getServletName() + ".html?integral="
                                + (u.isEnabled() ? "1" : "0") + "&month="
                                + month + "&year=" + year + "&"
                                + criteriaString);
                session.setAttribute("ReturnLabel", "ReturnCalendar");
            }
        }

        String cHdr = (String) req.getAttribute("cHeader");
        String sStyleSheet = (String) req.getAttribute("StyleSheet");
        if (cHdr == null)
        {
            cHdr = headerFile; // default
        }
        // A full HTML head is written here when there is no header template at all, or when the
        // page is integrated. Otherwise the template is used with robots and RSS additions.
        if (cHdr == null || bIntegrated)
        {
            out.println(getHtml5Tag(resources.getLocale().getLanguage()));
            out.println("<head>");
            out.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
            out.println(getContentType());
            out.println(getGeneratorMeta());
            out.println(getCSSBlock(sStyleSheet, null));
            if (title != null)
            {
                out.println("<TITLE>" + title + "</TITLE>");
            }
            if (bIntegrated || WebApp.getBooleanProperty("EnableICalExport"))
            {
                out.println(getRSSLinkTag(req, resources));
            }
            // Whether robots may index is decided from the grid's first date.
            if (!shouldRobotsIndex(firstDate))
            {
                out.print("<meta name=\"robots\" content=\"noindex, nofollow\">\n");
            }
            out.println(getDijitCSS());
            out.println("</HEAD>");
            out.println(getBodyTag("MHVC plain"));
            if (bIntegrated)
            {
                out.println(getInternalHeader(locale, resources));
                out.println("<DIV ID=CDContent>");
                out.println("<DIV Class=PrintInvisible><BR><BR><BR></DIV>");
            }
        }
        else
        {
            // The template header is passed through the robots step and then the RSS step. The
            // generator meta goes inside an HTML comment because the template already supplies the
            // head.
            out.println(addRSSLinkToHeader(
                    addRobotsMetaForView(getHeader(req, cHdr, locale, resources),
                            firstDate), req, resources));
            out.println("<!--");
            out.println(getGeneratorMeta());
            out.println("-->");
        }

        out.println(getDijitDateScriptAMD(locale, "dijit/Dialog"));

        out.println("<SCRIPT TYPE=\"text/javascript\">");
        if (sStyleSheet != null)
        {
            out.println("var style_sheet='" + htmlEncode(sStyleSheet) + "';");
        }
        out.println("var checkafter=" + System.currentTimeMillis() + ";");
        out.println("var integral=" + (bIntegrated) + ";");
        String iParm = "&integral=" + (bIntegrated ? "1" : "0");
        // extra is the query suffix that carries the view state (integral, approved, style sheet,
        // dropdown, show_stop and show_resources) into every link. The style sheet is added only
        // when it came as a request argument.
        String extra = iParm
                + ((itemState == null) ? "" : "&approved=" + itemState
                        .toString())
                + ((req.getAttribute("StyleSheetWasArg") == null || sStyleSheet == null) ? ""
                        : ("&style_sheet=" + URI
                                .strictEncodeURI(sStyleSheet)))
                + "&dropdown="
                + (bDropdown ? "1" : "0")
                + "&show_stop="
                + ((((Boolean) req.getAttribute("ShowStop")).booleanValue()) ? "1"
                        : "0") + "&show_resources=" + (bShowResources ? "1"
                : "0");
        // Coming from search, the suffix is replaced outright by the search flag, so the other
        // state parameters are not carried.
        if (cameFromSearch)
        {
            extra = "&from_search=1";
        }
        // HTML-encoded form of the extra parameters, for use inside HREF attributes
        String extraEncoded = htmlEncode(extra);
        out.println("</SCRIPT>");
        out.println(
                "<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");

        try
        {
            // pass one. remove items outside our date range.
            calItems = CalHelper.doPassOneEliminations(calItems, firstDate,
                    lastDate);

            if (bShowResources)
            {
                calitemresource.bulkLoadResources(calItems, u.user_id,
                        "tok_View");
            }
            // The extra filters run on the surviving items, and the result is split into one
            // vector per day between firstDate and lastDate.
            dayVector = CalHelper.getDayVector(firstDate, lastDate,
                    CalHelper.processAdditionalFilters(calItems, req,
                            u.user_id),
                    true, sDisplayTZ, locale);
        }
        catch (Exception e)
        {
            // A failure here is logged together with a dump of the request.
            WebApp.log("Error getting day vector!", e);
            WebApp.log(dumpRequest(req));
        }

        // print navigation controls

        // Setup the vars for the month combo
        if (disableForm == 0)
        {

            // The form posts back to this same servlet by its own name, so every control that
            // submits it reloads this view.
            out.println(
                    "<FORM Name=frmMonthCal Action=\"" + getServletName() + ".html\" Method=Post>");
            out.println("<INPUT TYPE=HIDDEN NAME=\"tzID\" VALUE=\"" + sDisplayTZ
                    + "\">");

            // The criteria go in a field named xCriteria. When the dropdown is off, a separate
            // field named criteria also carries them.
            out.println("<INPUT TYPE=HIDDEN Name=\"xCriteria\" Value=\""
                    + htmlEncode(criteriaString) + "\">");
            if (itemState != null)
            {
                out.println(
                        "<INPUT TYPE=HIDDEN NAME=\"approved\" VALUE=\""
                                + itemState.toString() + "\">");
            }
            // These echo the shown month. On submit, the MonthYear dropdown in the same form
            // overrides them, because doGet reads MonthYear after month and year.
            out.println(
                    "<INPUT TYPE=HIDDEN NAME=\"year\" VALUE=\"" + year + "\">");
            out.println(
                    "<INPUT TYPE=HIDDEN NAME=\"month\" VALUE=\"" + month
                            + "\">");
            out.println("<INPUT TYPE=HIDDEN NAME=\"show_resources\" VALUE=\""
                    + (bShowResources ? "1" : "0") + "\">");
            // The offset is reset to 0 so a form submit does not shift the month a second time.
            out.println("<INPUT TYPE=HIDDEN Name=\"offset\" Value=\"0\">");
            out.println("<INPUT TYPE=HIDDEN NAME=\"show_stop\" Value=\"" + // print
                                                                           // the
                                                                           // show_stop
                                                                           // flag.
                    ((((Boolean) req.getAttribute("ShowStop")).booleanValue()) ? "1"
                            : "0")
                    + "\">");
            out.println("<INPUT TYPE=HIDDEN NAME=dropdown value=\"" + // print
                                                                      // the
                                                                      // dropdown
                                                                      // flag.
                    (bDropdown ? "1" : "0") + "\">");
            if (cameFromSearch)
            {
                out.println("<INPUT TYPE=HIDDEN NAME=from_search VALUE=\"1\">");
            }
            else
            {
                // The item type filter block appears only outside search mode, and only when the
                // user has that preference bit set.
                if (u.isPrefSet(524288))
                {
                    out.println(getItemTypesFilterBlock(calItems, firstDate,
                            lastDate, req, res, resources));
                }

            }
            out.println(
                    "<INPUT TYPE=HIDDEN Name=integral value=\"" + (bIntegrated ? "1" : "0")
                            + "\">");
            // The style sheet is passed on only when it was an explicit request argument, matching
            // the rule used for the link suffix.
            if (req.getAttribute("StyleSheetWasArg") != null)
            {
                out.println(
                        "<INPUT TYPE=HIDDEN Name=style_sheet value=\"" + htmlEncode(String.valueOf(sStyleSheet))
                                + "\">");
            }

        }
        out.println("<TABLE summary=\"" + resources.getString("TableLayout")
                + "\" Class=MHVCTable>");
        out.println("<THEAD>");
        out.println(
                "<TR><TH SCOPE=\"col\" Class=\"MHVCTitle Title\" COLSPAN=\""
                        + cols + "\" Align=Center>");
        out.println(
                "<table class=TitleCentering><tr><td class=\"PrintInvisible LeftSide\">");
        out.println("<Div class=NextPrevious>");
        // Both arrows link to the current year and month with offset -1 or 1, so the next request
        // applies goMonth to reach the neighbouring month.
        out.println(CSSIcons.getLinkIcon("previous",
                getServletName() + ".html?year=" + year + "&amp;month=" + month
                        + "&amp;offset=-1&amp;" + criteriaString + extraEncoded,
                resources.getString("PreviousMonth"), "CSSIconMedium")
                .setAccelerator(resources.getString("PreviousAccessKey")));
        out.println(CSSIcons.getLinkIcon("next",
                getServletName() + ".html?year=" + year + "&amp;month=" + month
                        + "&amp;offset=1&amp;" + criteriaString + extraEncoded,
                resources.getString("NextMonth"), "CSSIconMedium")
                .setAccelerator(resources.getString("NextAccessKey")));
        out.println("</div>");
        //more dropdown
        DropDownMenuButtonAMD mButton = getMoreButton(u, calAdmin, bIntegrated, criteriaString, extraEncoded, strUserPrefs, resources);
        // When the view switcher is off, a Year View entry is added to the More menu. It goes
        // after the add-event separator if the menu has one, and first otherwise.
        if (!WebApp.getBooleanProperty("EnableSVDD", true))
        {
            CSSIcons.CSSIcon icon = CSSIcons.getIcon("yearcal", null, resources.getString("YearView"),
                    CSSIcons.ICONSIZE_NORMAL).setContent(resources.getString("YearView"));
            String handler = "window.location='ViewYear.html?week=1&year="+year+"&"+criteriaString+extra+"';";
            if (mButton.hasElement("IDAddEventSeparator"))
            {
                mButton.insertOptionAfter("IDAddEventSeparator", icon.toString(), null, handler);
            }
            else
            {
                mButton.insertOption(0, icon.toString(), null, handler);
            }
        }
        out.println(mButton.toString());
        out.println("</td><th class=\"MHVCTitle Center\">");
        if (title != null)
        {
            out.println(title);
        }
        out.println("</th><td Class=\"PrintInvisible RightSide\">");
        // The view type switcher floats right and submits the navigation form.
        if (WebApp.getBooleanProperty("EnableSVDD", true))
        {
            DropDownMenuButtonAMD svddb = getViewTypeButton("SelectView", "Month", "frmMonthCal.submit();", resources);
            svddb.setStyle(svddb.getStyle() + " float: right;");
            out.println(svddb);
        }
        out.println("</td></tr></table>");
        out.println("</th></tr>");
        out.println("<tr><td colspan=\"" + cols + "\">");
        out.println(
                "<TABLE CLASS=Controls summary=\"" + resources.getString("TableLayout")
                        + "\" BORDER=\"0\"><TR Class=MHVCControlRow>");

        // disableForm is 0 as set above, so the form branch with its dropdowns runs.
        if (disableForm != 0)
        {
            out.println("<TD ALIGN=\"LEFT\" VALIGN=\"Middle\">");
            out.println(oldFirstDate.toLongString("MMM yyyy"));
            out.println("</td>");
        }
        else
        {
            out.println("<TD ALIGN=\"LEFT\" VALIGN=\"Middle\">");
            // The PrintTitle label uses the original first of the month, not the widened grid
            // start, so it names the displayed month.
            out.println(
                    "<DIV CLASS=\"PrintTitle\">" + oldFirstDate.toLongString(resources.getString("TinyMonthDateFormat")) + "</DIV>");
            // start the control block (criteria and month/year)
            out.println("<DIV Class=ControlCell>");
            out.println("<LABEL CLASS=\"Invisible\" FOR=\"IDcriteria\">"
                    + resources.getString("CalendarCriteria") + "</LABEL>");
            out.println("<LABEL CLASS=\"Invisible\" FOR=\"IDMonthYear\">"
                    + resources.getString("Date") + "</LABEL>");
            // With the dropdown on, users pick criteria from a list that resubmits the form.
            // Otherwise the criteria travel in a hidden field.
            if (bDropdown)
            {
                out.println(CalHelper.getCriteriaDropDown(criteriaString,
                        "frmMonthCal.submit();",
                        u == null ? -1 : u.user_id));
            }
            else
            {
                out.println(
                        "<INPUT TYPE=Hidden Name=\"criteria\" value=\""
                                + htmlEncode(criteriaString) + "\">");
            }
            // The combined month/year control submits the form on change, and its value is read
            // back as MonthYear.
            out.println(
                    getCombinedMonthYearDropdown("MonthYear", month, year,
                            "frmMonthCal.submit();", locale));
            out.println("</DIV>"); // end control block
        }
        out.println("</TD>");
        out.println("</TR></TABLE>");
        out.println("</TD></TR>");
        out.println("<TR>");
        // print day headers
        DateFormatSymbols names = new DateFormatSymbols(locale);
        String[] weekdayNames = names.getShortWeekdays();
        SaneDate today = new SaneDate(TimeZone.getTimeZone(sDisplayTZ), locale);
        // Today's day number is taken before the date is rewound, so the grid still marks the real
        // current day.
        int javToday = today.getJulianDate();
        // After rewinding to the start day, cols consecutive names are printed. In weekday mode
        // that is the five names starting with Monday.
        today.resetToStartDow(startDOW);
        for (int i = 1; i < (cols + 1); ++i)
        {
            out.println(
                    "<TH Scope=\"col\" Class=MHVCDayHead>" + weekdayNames[today.getDOW()]
                            + "</TH>");
            today.add(1);
        }
        out.println("</TR>\n</THEAD>\n<TBODY Class=\"MHVC\">\n");
        // All day rows are collected in this buffer and written in one call after the loop.
        StringBuffer b = new StringBuffer(32768);
        String sWeek = resources.getString("WeekNo");
        SDWeek week = curDate.getWeek();

        MessageFormat mf = new MessageFormat(resources.getString("GoDayView"));
        MessageFormat mf2 = new MessageFormat(resources.getString("GoWeekView"));

        int col = 0;
        String banners = "";
        String sDayView = WebApp.getDayViewName();
        // Index i moves in step with curDate, one day per pass, starting at the grid's first date.
        // On skipped weekend days both still advance, so each index matches its date.
        for (int i = 0, e = dayVector.length - 1; i < e; i++)
        {
            Vector dayItems = null;
            int ourMonth = curDate.getMonth();
            int ourDOW = curDate.getDOW();
            // skip Saturday and Sunday when weekends are ignored
            if (cols == 5 && (ourDOW == 7 || ourDOW == 1))
            {
                // Weekend days are skipped before any cell is opened, so in weekday mode each row
                // holds exactly five cells.
                curDate.add(1);
                continue;
            }
            dayItems = dayVector[i];
            // A row starts on the start day. The week number is taken from that day, and the
            // hook's banner rows are fetched now but appended only after the row closes.
            if (ourDOW == startDOW)
            // new row
            {
                col = 1;
                week = curDate.getWeek();
                banners = getWeekBanners(dayVector, i, curDate, month, cols, formatter, bShowStop, cssStyles);

                b.append("<TR Class=MHVCDayRow>\n");
            }
            else
            {
                ++col;
            }

            // The class is built from "MHVC", then the state, then "Cell". This gives
            // MHVCTodayCell, MHVCDayCell, MHVCOffCell, or "MHVCDayCell OffMonthCell" when every
            // cell shows items.
            b.append("<TD VAlign=Top Class=\"MHVC");
            if (ourMonth == month)
            {
                if (curDate.getJulianDate() == javToday)
                {
                    b.append(getTodayClass());
                }
                else
                {
                    b.append("Day");
                }
            }
            else
            {
                if (bAllCells) // show entries for days outside the month too
                {
                    b.append("DayCell OffMonth");
                }
                else
                {
                    b.append("Off"); // we're off month.
                    // Outside the month, items are cleared unless all cells are used. The cell
                    // then draws empty and does not count toward HasItems.
                    dayItems.clear();
                }
            }

            // The MHVCDOW class carries the weekday number, for example MHVCDOW3, so each column
            // can be styled on its own.
            b.append("Cell").append(" MHVCDOW").append(ourDOW).append("\"><A TITLE=\"");
            mf.format(new Object[]
            {curDate.toString()}, b, null);
            // The day number links to a one-day span of the day view. The day's Julian number is
            // the start, and the state suffix and criteria are added.
            b.append("\" Class=")
                    .append(ourMonth == month ? "MHVCDayNumeral" : "MHVCOffDayNumeral")
                    .append(" HREF=\"").append(sDayView).append("?span=1&amp;start=")
                    .append(curDate.getJulianDate()).append(extraEncoded).append("&amp;")
                    .append(criteriaString).append("\">");
            b.append(curDate.getDay()).append("</A>");

            // Only the first cell of a row gets the week link. Its label is the WeekNo text with
            // {0} replaced by the week number, and it opens the week view for that week and year.
            if (ourDOW == startDOW)
            {
                mhb.setLength(0);
                mhb.append(sWeek);
                mhb.replace("{0}", Integer.toString(week.weekNumber));

                b.append("&nbsp;&nbsp;<A Class=MHVCWeekLink Title=\"");
                mf2.format(new Object[]
                {curDate.toString()}, b, null);
                b.append("\" HREF=\"ViewWeek.html?week=").append(week.weekNumber)
                        .append("&amp;year=").append(week.year).append(extraEncoded)
                        .append("&amp;").append(criteriaString).append("\">")
                        .append(mhb.toString()).append("</A>");
            }
            b.append("<BR>");
            // buildDayCell writes the day's items into the same buffer, using the time zone and
            // resources set on the formatter earlier.
            buildDayCell(formatter, bShowStop, curDate, dayItems, cssStyles, b);

            if (!dayItems.isEmpty())
            {
                // HasItems is put into the attributes passed to getTour when any shown cell has
                // items.
                attrs.put("HasItems", Boolean.TRUE);
            }

            b.append("</TD>\n");
            // On the end day the row is closed, col goes back to 0, and the banners fetched at the
            // row start follow it.
            if (ourDOW == endDOW)
            {
                col = 0;
                b.append("</TR>\n").append(banners);
            }

            curDate.add(1);
        }
        out.println(b.toString());
        // col above 0 means the last row never reached the end day and is still open.
        if (col > 0)
            out.println("</TR>"); // close off last row.

        out.println("</TBODY></TABLE>");
        if (disableForm == 0)
        {
            out.println("</FORM>");
        }
        // The legend is built from the filtered items over the same grid range.
        if (WebApp.getBooleanProperty("AutoLegend", false))
        {
            out.println(StyleHelper.generateAutoLegend(calItems, resources, null,
                    firstDate, lastDate)
                    .toString());
        }

        if (enableTZRelativeString)
        {
            // The preferences text becomes a link only for users who may edit preferences.
            // Integrated pages point to ChangePwd and others to ChangeAnonPrefs.
            if (u.checkSystemSecurity("tok_EditPrefs"))
            {
                out.println("<A HREF=\"" + (bIntegrated ? "ChangePwd.html" : "ChangeAnonPrefs.html") + "\" TITLE=\""
                        + resources.getString("Change") + "\">");
                out.println(strUserPrefs);
                out.println("</A><BR><BR>");
            }
            else
            {
                out.println(strUserPrefs + "<BR><BR>");
            }
        }

        if (calAdmin)
        {
            // Users who may use any calendar also get the add-item form, which works with the
            // return destination stored in the session above.
            CalDisplayServlet.printAddItemForm(out, session, null, criteriaString, resources);
        }
        out.println(getSiteHelp(req, locale));

        if (bIntegrated)
        {
            // The tour, if any, is chosen using the HasItems attribute gathered while the cells
            // were built.
            Tour tour = getTour(req.getSession(), u, attrs);
            if (tour != null)
            {
                out.println(tour.toString(resources));
            }
            out.println(UserMenu.getMenuJS(session, resources, u));
        }
        else
        {
            // Non-integrated pages use the request's footer template and fall back to the init
            // parameter. If neither is set, no footer is written.
            String footer = (String) req.getAttribute("cFooter");
            if (footer == null)
            {
                footer = footerFile; // default
            }
            if (footer != null)
            {
                out.println(getFooter(footer, locale, resources));
            }
        }
        if (bIntegrated)
        {
            // This closes the CDContent block opened after the internal header in integrated mode.
            out.println("</DIV>");
        }
        out.println("</BODY></HTML>");
        out.close();
    }

    /** @return the class of today's cell, after "MHVC" and before "Cell" */
    protected String getTodayClass()
    {
        // The return value is placed between "MHVC" and "Cell" in today's class, so the default
        // gives MHVCTodayCell. It applies only to days inside the shown month.
        return "Today";
    }

    /** Called as the week row that starts at dayVector[first] (rowStart) begins, before its day cells.
     * @return the rows drawn under that week row; none in this view */
    protected String getWeekBanners(Vector[] dayVector, int first, SaneDate rowStart, int month, int cols,
            CalendarItemFormatter formatter, boolean bShowStop, String[] cssStyles)
    {
        // doGet calls this once at the start of each row, with the day vectors and the index of
        // the row's first day. It appends the result right after that row's closing tag, so
        // returning an empty string adds nothing.
        return "";
    }
}
