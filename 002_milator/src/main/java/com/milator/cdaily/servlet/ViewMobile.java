/*
 * Serves the mobile calendar viewer as HTML built from dojo mobile widgets. A request without an
 * "action" parameter gets the full page shell: a script block, a ScrollableView with navigation
 * icons and an empty ContentDiv, an empty event-details view, and the hidden Links and Options
 * views. A request with an "action" parameter gets only an HTML fragment. "render" walks day by
 * day from the chosen date and writes each day's sorted event list; "item" writes the detail list
 * for one calendar item. The "criteria" cookie is shared between requests: doGet and
 * processRenderVerb write it, and getLastModified compares it with the current request's criteria
 * to decide whether a cached copy may be used.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.NumericRangeChecker;
import com.MilaTor.servlet.BaseServlet;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.business.RecurrenceInstances;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.MapHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

/**
 * The mobile event viewer servlet
 */
public class ViewMobile extends MobileServlet {
    private static final boolean DEBUG = false ;
    private static final boolean DEBUG_MODTIME = false ;

    /* This is used to determine the last-modified time. It is midnight of the build date. */
    private long getModTime() {
        // Builds a default-time-zone Calendar at 00:00:00 on the build date; SaneDate months are
        // 1-based, so one is subtracted for Calendar's 0-based month. set(...) does not touch the
        // millisecond field, which keeps the value Calendar.getInstance() gave it.
        SaneDate getTimeBuiltSD = WebApp.getBuildDate() ;
        Calendar cal = Calendar.getInstance() ;
        cal.set(getTimeBuiltSD.getYear(),getTimeBuiltSD.getMonth()-1,getTimeBuiltSD.getDay(),0,0,0) ;
        return cal.getTime().getTime()  ;
    }

    /**
     * HttpServlet calls this to answer conditional GETs. Returning the fixed build-date midnight
     * lets a browser reuse its cached page; returning the current time makes the page always look
     * newer than the cache.
     */
    @Override
    public long getLastModified(HttpServletRequest req) {
        long lLastModified ;
        String criteria = getCriteria(req) ;
        if (criteria == null) {
            lLastModified = getModTime() ;
        } else {
            // With no criteria cookie, or a cookie equal to the request criteria, the page is
            // treated as unchanged since the build date; only a criteria that differs from the
            // cookie forces a fresh copy.
            String cookieCriteria = getCookieValue(req,"criteria") ;
            if (cookieCriteria == null || cookieCriteria.equals(criteria)) {
                lLastModified = getModTime() ;
            } else {
                lLastModified = System.currentTimeMillis() ;
            }
        }
        return lLastModified ;
    }

    /**
     * Bit flags for getFormattedDateTime; they combine with |, so FORMAT_DATE | FORMAT_TIME (3)
     * prints the date, a space, then the time.
     */
    private final static int FORMAT_DATE = 1 ;
    private final static int FORMAT_TIME = 2 ;

    /**
     * Expands each item into its occurrences inside a window built from selectedDate. With
     * monthBeforeAfter true the window runs from the day before to 32 days after; for Julian day
     * 2460000 that is 2459999 to 2460032. Otherwise it runs from selectedDate to the same day one
     * month later through goMonth(1). Items with no occurrence in the window are dropped, so the
     * list can be shorter than v.
     */
    private List <RecurrenceInstances> getInstances(Vector <calitem> v,boolean monthBeforeAfter, TimeZone tz,
            SaneDate selectedDate) {
        List <RecurrenceInstances> vt = new ArrayList <RecurrenceInstances> (v.size()) ;
        SaneDate sdStart ;
        SaneDate sdEnd ;
        if (monthBeforeAfter) {
            sdStart=new SaneDate(selectedDate.getJulianDate() - 1) ;
            sdEnd = new SaneDate(selectedDate.getJulianDate() + 32) ;
        } else {
            sdStart=new SaneDate(selectedDate.getJulianDate()) ;
            sdEnd = new SaneDate(selectedDate.getJulianDate()) ;
            sdEnd.goMonth(1) ;
        }
        // Caches each owner's Locale by owner id, so a User is constructed only once per distinct
        // owner even when that owner has many items.
        Map <Integer,Locale> userLocaleMap = new HashMap <Integer, Locale>() ;
        for (calitem item : v) {
            Locale locUser = userLocaleMap.get(item.owner) ;
            if (locUser == null) {
                User u1 = new User(item.owner) ;
                locUser = u1.getLocale() ;
                userLocaleMap.put(item.owner,locUser) ;
            }
            RecurrenceInstances ri = new RecurrenceInstances(item,locUser,tz,sdStart,sdEnd);
            if (ri.getCount() > 0) {
                vt.add(ri) ;
            }
        }
        return vt ;
    }

    /* This is a class that I use to sort by time of day. */
    private static class RecurrenceInstanceInstance implements Comparable<RecurrenceInstanceInstance> {
        /**
         * Index of this occurrence within ri; renderInstances passes it back to ri.getTimes to
         * fetch the occurrence's start and end.
         */
        private int instance ;
        /**
         * Occurrence start in epoch seconds, copied from getTimes(j)[0]; this is the primary sort
         * key.
         */
        private long lTime ;
        private RecurrenceInstances ri ;

        public RecurrenceInstanceInstance(int instance, long lTime,RecurrenceInstances ri){
            this.instance = instance ;
            this.lTime = lTime ;
            this.ri=ri ;
        }
        /**
         * Orders occurrences by ascending start time. Equal start times fall back to
         * String.compareTo on the item descriptions, which is case-sensitive, so two 09:00 events
         * list alphabetically and "Zoo" sorts before "apple".
         */
        public int compareTo(RecurrenceInstanceInstance ric2) {

            if (ric2.getTime() == this.getTime())
                return this.getRecurrenceInstance().getItem().description.compareTo(ric2.getRecurrenceInstance().getItem().description) ;
            else if (ric2.getTime() < this.getTime())
                return 1 ;
            else
                return -1 ;
        }
        /**
         * The parameter is typed as this class, so this overloads Object.equals instead of
         * overriding it; it is reached only when the argument's static type is
         * RecurrenceInstanceInstance.
         */
        public boolean equals(RecurrenceInstanceInstance ric2) {
            return compareTo(ric2) == 0 ;
        }
        /**
         * Casts the start time to int before the XOR, so only the low 32 bits of the seconds value
         * affect the hash.
         */
        public int hashCode() {
            return (int) lTime ^ ri.hashCode() ;
        }
        public long getTime() { return lTime ; }
        public int getInstanceNumber() { return instance ; }
        public RecurrenceInstances getRecurrenceInstance() { return ri ; }
    }

    /**
     * Produces the HTML for one day (sdSelected in tz), or "" when the day has no events and is
     * not today. It computes day start, day end and planner start as epoch seconds. It then takes
     * at most one occurrence per RecurrenceInstances that overlaps the day, sorts them by time,
     * and writes a date heading plus a DL with times grouped under DT tags. The shared formatter
     * is re-pointed at each item before every use, so it carries no state between items.
     */
    private String renderInstances(User u, CalendarItemFormatter formatter,
                            List<RecurrenceInstances> vRi, String title, TimeZone tz,
                            SaneDate sdSelected,Locale locUser, ResourceBundle rs) {
        // We're mostly working different ways of doing time comparisons.
        // it's easier to work with them as simple long integers.
        int iStartPlanner = u.plannerstart == null ? 800 : TimeUtils.parseTime(u.plannerstart) ;
        Calendar cal = Calendar.getInstance(tz) ;
        cal.set(sdSelected.getYear(),sdSelected.getMonth()-1,sdSelected.getDay(),
            iStartPlanner / 100, iStartPlanner % 100, 0) ;
        // Planner start on the selected date in tz, in epoch seconds; dividing by 1000 drops the
        // milliseconds that set(...) left in place.
        long dtStartPlanner = cal.getTime().getTime() / 1000 ;
        // Seconds were already zeroed by the six-argument set above, so clearing hour and minute
        // leaves local midnight of the selected day.
        cal.set(Calendar.HOUR_OF_DAY,0) ;
        cal.set(Calendar.MINUTE,0) ;
        Date dtStartOfDay = cal.getTime() ; // Truncate the time.
        long dtTheStart = dtStartOfDay.getTime() / 1000 ;
        // Adding a calendar day instead of 86400 seconds keeps dtTheEnd at the next local
        // midnight, so on a daylight-saving change the day spans 23 or 25 hours.
        cal.add(Calendar.DAY_OF_MONTH,1) ;
        Date dtEndOfDay = cal.getTime() ; // One day to the next
        long dtTheEnd = dtEndOfDay.getTime() / 1000 ;
        // Loop through all the items, filter out the list.
        List <RecurrenceInstanceInstance> aListForTheDay = new ArrayList <RecurrenceInstanceInstance> () ;
        for (RecurrenceInstances ri : vRi) {
            for (int j=0; j< ri.getCount()  ;j++) {
                long[] instance = ri.getTimes(j) ;
                // Only an occurrence overlapping [midnight, next midnight) belongs to this day;
                // getTimes returns {start, end} in epoch seconds.
                if (NumericRangeChecker.doesRangeOverlap(instance[0],instance[1],dtTheStart,dtTheEnd)) {
                    // Keeps the occurrence if it starts on this day or runs past planner start. An
                    // event from 22:00 the night before until 07:00 today, with an 08:00 planner
                    // start, fails both tests and is left out.
                    if (instance[1] > dtStartPlanner || instance[0] >= dtTheStart) {
                        // I'm using instance times compared to planner start numbers as local times.
                        formatter.setItem(ri.getItem()) ;
                        // A display type of 0 from the formatter hides the item from the list.
                        if (formatter.getDisplayType() != 0) {
                            aListForTheDay.add(new RecurrenceInstanceInstance(j,instance[0],ri)) ;
                        }
                    }
                    // Stops at the first overlapping occurrence of this item, even when the
                    // filters above rejected it, so an item contributes at most one entry per day.
                    break ; // Break exits out of the j loop here.
                }
            }
        }

        // Today is always rendered, even with no events, so the current day shows the "no events"
        // line instead of disappearing.
        if (! aListForTheDay.isEmpty() || new SaneDate(tz, locUser).getJulianDate() == sdSelected.getJulianDate()) {
            // Sorts with RecurrenceInstanceInstance.compareTo: time first, then description.
            Collections.sort(aListForTheDay) ;
            DateFormat dateTimeFormat = WebApp.getTimeFormat(DateFormat.SHORT,locUser) ;
            dateTimeFormat.setTimeZone(tz) ;
            StringBuilder sb = new StringBuilder (8192) ;
            {
                // Date heading for the day.
                DateFormat myDateFormat = WebApp.getDateFormat(DateFormat.FULL,locUser) ;
                myDateFormat.setTimeZone(tz);
                sb.append("<DIV CLASS=DateHeading>").append(myDateFormat.format(dtStartOfDay)).append("</DIV>\n");
            }
            sb.append("<DL ID=IDEventList CLASS=\"Events\" ");
            // The calendar title travels as an HTML-encoded data-title attribute on the list, not
            // as visible text.
            sb.append((title == null) ? "" : " data-title=\"" + htmlEncode(title) + "\"").
                append(">\n") ;
            if (aListForTheDay.isEmpty()) {
                sb.append("<dt>").append(rs.getString("NoEventLabel")).append("</dt>\n");
            } else {
                String sTime = null ;
                // "~" is a sentinel that never equals a formatted time or "&nbsp;". The first
                // entry therefore always opens a DT, and later entries with the same time string
                // go under that DT without a new heading.
                String sLastTime = "~" ;
                for (RecurrenceInstanceInstance ric : aListForTheDay) {
                    calitem item = ric.getRecurrenceInstance().getItem() ;
                    formatter.setItem(item) ;
                    long dtStart = ric.getRecurrenceInstance().getTimes(ric.getInstanceNumber())[0] ;
                    // getTimes(...)[0] here is the same value as ric.getTime(). A time is printed
                    // only if the occurrence starts within the day, not exactly at midnight, and
                    // the item has a starting time. Items carried over from the previous day,
                    // midnight starts and untimed items all get a blank time cell.
                    if (ric.getTime() >= dtTheStart && dtStart != dtTheStart &&
                            item.starting_time != null) {
                        sTime = dateTimeFormat.format(new Date(ric.getTime()*1000)) ;
                    } else {
                        sTime = "&nbsp;" ;
                    }
                    if (! sLastTime.equals(sTime)) {
                        sb.append("<dt>").append(sTime) ;
                        sLastTime = sTime ;
                    }
                    sb.append("<dd class=\"Event") ;
                    // Any approved value other than 1 adds the UnapprovedEvent class.
                    if (item.approved != 1) {
                        sb.append(" UnapprovedEvent") ;
                    }
                    sb.append("\">") ;
                    final int id_0 = item.cal_item_id ;
                    // Passes the item id and this day's Julian number to the client-side
                    // handleAction('item', ...), so the detail request knows which occurrence date
                    // was tapped.
                    final int id_1 = sdSelected.getJulianDate() ;
                    sb.append("<span data-style_id=\"").append(item.style_id).
                        append("\" class=\"Clickable\"  onclick=\"handleAction('item',").
                        append(id_0).append(',').append(id_1).append(");\">");
                    StringBuffer sbufEventDescr = new StringBuffer(80) ;
                    formatter.getEventDescription(sdSelected,sbufEventDescr) ;
                    sb.append(sbufEventDescr.toString()).append("</span></dd>\n") ;
                }
            }
            sb.append("</dl>\n") ;
            return sb.toString() ;
        } else {
            return "" ;
        }
    }

    /**
     * Writes the hidden "LinksContainer" dojo View: bookmark, iCal subscribe, RSS,
     * standard-browser version, help and about links. It flushes the writer when done.
     */
    private static void renderLinksVerb(User u,HttpServletRequest req,PrintWriter out,ResourceBundle rs){
        String criteriastring ;
        out.println("<div style=\"display: none;\" id=\"LinksContainer\" data-dojo-type=\"dojox/mobile/View\" >") ;
        out.println("<h2 data-dojo-type=\"dojox/mobile/Heading\" data-dojo-props='back:\""+rs.getString("Back")+
            "\",moveTo:\"ViewContainer\",fixed:\"top\"'>"+rs.getString("Links")+"</h2>") ;
        out.println("<UL Class=LinkList>") ;
        String userAgent = req.getHeader("User-Agent") ;
        String criteria = getCriteria(req) ;
        // Without request criteria the links fall back to the user's default calendar, e.g.
        // "calendar_id=12".
        if (criteria == null)
            criteria = "calendar_id="+u.default_calendar ;
        // The bookmark entry is left out when the User-Agent contains "safari", compared in
        // lowercase.
        if (userAgent == null || userAgent.toLowerCase(Locale.ENGLISH).indexOf("safari") < 0)
            out.println("<LI ID=liBookmark><A HREF=\"javascript:bookmarkPage();\">"+rs.getString("BookmarkPage")+
                "</A>") ;
        if (WebApp.getBooleanProperty("EnableICalExport",true) || u.isEnabled()) {
            String URLBase = WebApp.getURLBase() ;
            criteriastring = "webcal"+URLBase.substring(4+(URLBase.startsWith("https") ? 1 : 0))+"iCal/" + criteria.substring(0,criteria.indexOf('=')) + "/" + criteria.substring(criteria.indexOf('=')+1)+".ics" ;
            String rss = URLBase+"rss/" + criteria.substring(0,criteria.indexOf('=')) + "/" + criteria.substring(criteria.indexOf('=')+1)+".xml" ;
           // Enabled users get their user id and export token appended. The ampersand is written
           // as &amp; because the URL is placed inside an HTML attribute.
           if (u.isEnabled()) {
                criteriastring +="?user_id="+u.user_id+"&amp;etoken="+u.getExportToken();
                rss +="?user_id="+u.user_id+"&amp;etoken="+u.getExportToken();
            }
            out.println("<LI ID=liSubscribe ><A HREF=\""+criteriastring+
                "\">"+rs.getString("SubscribeCalendar")+"</A>") ;
            out.println("<LI ID=liRSS><A HREF=\""+rss+"\">"+rs.getString("RSSFeed")+"</A>") ;
        }
        String sViewPage = WebApp.getProperty("CalendarPageURL") ;
        String sURLBase = WebApp.getProperty("URLBase") ;
        // Enabled users link to Welcome.html. Others go to View.html or to the configured
        // CalendarPageURL, with allow_mobile=0 joined by '&' if the page URL already has a '?'
        // after its first character, and by '?' otherwise.
        if (u.isEnabled()) {
            criteriastring = (sURLBase == null ? "" : sURLBase) + "Welcome.html" ;
        } else if (sViewPage == null) {
            criteriastring=(sURLBase == null ? "" : sURLBase)+"View.html?allow_mobile=0" ;
        } else {
            criteriastring= sViewPage + ((sViewPage.indexOf('?') > 0) ? "&" : "?")+"allow_mobile=0" ;
        }
        out.println("<LI ID=liStandard><A HREF=\""+criteriastring+"\">"+
            rs.getString("StandardBrowserVersion")+"</A>") ;
        out.println("<LI ID=liHelp><A HREF=\"manual/en/pageFinder.html?page=MobileOperation.html\" target=_blank>"+rs.getString("Help")+"</A>") ;
        // The about link is suppressed only when the branding property SuppressCopyrightNotice is
        // exactly "1".
        if (! "1".equals(WebApp.getBrandingProperties().getProperty("SuppressCopyrightNotice"))) {
            out.println("<LI ID=liURL><A TARGET=_BLANK ID=IDURL HREF=\"http://www.calendar-vendor.example/\">"+
            rs.getString("About")+" "+ "connectDaily" + "</A>") ;
        }
        out.println("</UL>") ;
        out.println("</div>") ;
        out.flush() ;
    }

    /**
     * Handles the "render" action. It picks a 32-day window around sdSelected: 31 days back to
     * sdSelected for dir=-1, otherwise the day before to 31 days ahead. It loads the items for
     * that window, expands them into occurrences, and renders consecutive days until about 30 days
     * or roughly 7000 characters are written. A trailing hidden div reports the Julian range
     * covered. sdSelected is changed in place by the day loop.
     */
    private void processRenderVerb(User u, HttpServletRequest req, HttpServletResponse resp,PrintWriter out,Locale locUser,
            ResourceBundle rs, SaneDate sdSelected ) {
        boolean sTZSupport = WebApp.getBooleanProperty("EnableTZSupport") ;
        String displayTZ = getDisplayTZ(req,u) ;
        TimeZone displayTimeZone = TimeZone.getTimeZone(displayTZ) ;
        boolean isPrevious = "-1".equals(req.getParameter("dir")) ;
        SaneDate sdStart, sdEnd ;
        if (isPrevious) {
            sdStart = new SaneDate(sdSelected.getJulianDate() - 31) ;
            sdEnd = new SaneDate(sdSelected.getJulianDate()) ;
        } else {
            sdStart = new SaneDate(sdSelected.getJulianDate() - 1) ;
            sdEnd =new SaneDate(sdSelected.getJulianDate() + 31) ;
        }
        // Put on the request before the CalHelper calls below, which receive req.
        req.setAttribute("sdStart",sdStart) ;
        req.setAttribute("sdEnd",sdEnd) ;
        Vector<calitem> aItems = CalHelper.getItemVectorAndOptions(req,locUser) ;
        aItems = CalHelper.doPassOneEliminations(aItems,sdStart,sdEnd) ;
        String sCriteria = getCriteria(req) ;
        // Read from the request only after getItemVectorAndOptions has run; setResourceBundle is
        // called on it below, so this attribute is needed for rendering.
        CalendarItemFormatter formatter = (CalendarItemFormatter) req.getAttribute("Formatter") ;
        // When the request names no criteria but a "Criteria" request attribute is set, that value
        // is stored in the quoted "criteria" cookie. getLastModified and doGet compare later
        // requests against it.
        if (sCriteria == null) {
            if (req.getAttribute("Criteria") != null) {
                resp.addCookie(new Cookie("criteria","\"" + req.getAttribute("Criteria")+"\"")) ;
            }
        }
        formatter.setResourceBundle(rs) ;
        // EnableTZSupport is passed as monthBeforeAfter and sdStart as the base date. With TZ
        // support the occurrence window is sdStart-1 to sdStart+32; without it, sdStart to one
        // month after sdStart.
        List<RecurrenceInstances> vRi = getInstances(aItems, sTZSupport, displayTimeZone, sdStart) ;
        String calTitle = (String) req.getAttribute("Title") ;
        /* Limit the number of days that we will display. */
        int maxDays = 30 ;
        int days = 0 ;
        int firstday = sdSelected.getJulianDate() ;
        int lastday ;
        StringBuilder sb = new StringBuilder(8192) ;
        do {
            // Empty days other than today come back as "", so they use no space and do not count
            // toward the size limit, only toward maxDays.
            String sOut = renderInstances(u, formatter, vRi,calTitle, displayTimeZone, sdSelected,locUser,rs) ;
            // Records the Julian day just rendered before sdSelected is stepped, so lastday ends
            // as the final day written.
            lastday = sdSelected.getJulianDate() ;
            // Walking backward inserts each day at the front, so the output stays in chronological
            // order in both directions.
            if (isPrevious) {
                sb.insert(0,sOut) ;
                sdSelected.subtract(1);
            } else {
                sb.append(sOut) ;
                sdSelected.add(1);
            }
        } while (++days <= maxDays
                && sb.length() <= 7000 /* 8K is max good size, save room for next day*/) ;
        out.println(sb.toString()) ;
        // Always gives the lower Julian day as start and the higher as end. Going forward from
        // 2460000 over five days gives start 2460000 and end 2460004; going back over the same
        // days gives the same pair.
        out.println("<div style=\"display: none; \" class=NextJulianDay data-start-value=\"" +
                ((isPrevious) ? lastday : firstday) + "\" data-end-value=\"" +
                ((isPrevious) ? firstday : lastday) + "\"></div>") ;
    }

    /** This section renders the options container/page(A div actually).
     *
     *@param u The user
     *@param req The servlet request
     *@param out The PrintWriter
     *@param locUser The user's locale
     *@param rs The resource bundle
     */
    private static void renderOptionsVerb(User u,HttpServletRequest req,PrintWriter out,Locale locUser,ResourceBundle rs){
        boolean sTZSupport = WebApp.getBooleanProperty("EnableTZSupport") ;
        // The dropdown list on the Options page...
        String currentvalue ;
        // Without request criteria, CalHelper is called with true and the "Criteria" request
        // attribute it leaves is used as the current value.
        currentvalue = getCriteria(req) ;
        String viewby = null ;
        if (currentvalue == null) {
            CalHelper.getItemVectorAndOptions(req,locUser,true) ;
            currentvalue = (String) req.getAttribute("Criteria") ;
        }
        // Splits "key=value" at the first '='. "calendar_id=12" gives a ViewBy key "calendar_id"
        // and a View value "12". A string without '=' (or starting with it) stays whole as the
        // key, and viewby stays null.
        if (currentvalue.indexOf('=') > 0) {
            viewby = currentvalue.substring(currentvalue.indexOf('=')+1) ;
            currentvalue = currentvalue.substring(0,currentvalue.indexOf('=')) ;
        }
        // The token type id for the chosen key decides which entries getItemsUserCanSee puts in
        // the View dropdown below.
        int candidateTokenID = candidatetokens.getTypeID(currentvalue) ;
        out.println("<div style=\"display: none;\" id=\"OptionsContainer\" data-dojo-type=\"dojox/mobile/View\" >") ;
        out.println("<h2 onclick=\"saveOptionsForm();\" data-dojo-type=\"dojox/mobile/Heading\" data-dojo-props='back:\""+
            rs.getString("Done")+"\",moveTo:\"ViewContainer\",fixed:\"top\"'>"+rs.getString("Options")+"</h2>") ;
        out.println("<FORM NAME=frmOptions>") ;
        DropdownMaker dm = new DropdownMaker() ;
        dm.setName("ViewBy") ;
        dm.addOptions(new String[][]{{"calendar_id",rs.getString("Calendar")},
                {"item_type_id",rs.getString("ItemType")}},0, 1) ;
        if (WebApp.isFeatureEnabled(Feature.LOCATIONS))
            dm.addOption("location_id",rs.getString("Location")) ;
        if (WebApp.isFeatureEnabled(Feature.RESOURCES)) {
            dm.addOptions(new String[][]{{"resource_type_id",rs.getString("ResourceType")},
                    {"resource_id",rs.getString("Resource")}},0, 1) ;
        }
        dm.setCurrentValue(currentvalue) ;
        dm.addEvent("onchange","refreshViewDropdown();") ;
        out.println("<BR><LABEL FOR=IDViewBy>"+rs.getString("ViewBy")+"</LABEL><br>"+dm.toString()+"<BR>") ;
        DropdownMaker dm2 = new DropdownMaker() ;
        dm2.setName("View") ;
        /* Fill the "View" dropdown with the items the user can see */
        dm2.addAll(JSONRequest.getItemsUserCanSee(candidateTokenID,u)) ;
        // The View entry is preselected only when the criteria carried a value after '='.
        if (viewby != null) dm2.setCurrentValue(viewby) ;
        out.println("<LABEL FOR=IDView>"+rs.getString("View")+"</LABEL><BR>"+dm2.toString()+"<BR>") ;
        if (sTZSupport) {
            String currentTZ = getDisplayTZ(req,u) ;
            out.println("<LABEL FOR=IDtimezone>"+rs.getString("TimeZone")+"</LABEL><BR>"+
                CalHelper.getTZDropDown("timezone",currentTZ)+"<BR>") ;
        }
        // The time-input fieldset appears only when the token check passes. The switch reads "on"
        // only when the UseBDT cookie is exactly "1".
        if (vobjectusers.checkTokenForAnyInstance(u.user_id,32768,"tok_Use")) {
            out.println("<br><fieldset><legend>"+rs.getString("TimeInputDevice")+"</legend>") ;
            boolean bUseBDT ;
            javax.servlet.http.Cookie c = getCookie(req,"UseBDT") ;
            bUseBDT = (c != null && "1".equals(c.getValue())) ;
            out.println("<label for=IDUseBDT>"+rs.getString("UseBDT")+"</label><br>") ;
            out.println("<div ID=IDUseBDT data-dojo-props='name:\"chkUseBDT\",leftLabel:\""+rs.getString("On_UC")+
                    "\",rightLabel:\""+rs.getString("Off_UC")+"\",value:\""+(bUseBDT ? "on" : "off")+
                    "\"' data-dojo-type=\"dojox/mobile/Switch\" ></div>") ;
            out.println("</fieldset>") ;
        }
        if (WebApp.isFeatureEnabled(Feature.RESOURCES)) {
            boolean showResources ;
            // A show_resources cookie, when present, overrides the stored preference: only "1"
            // means on. Without the cookie, preference flag 128 decides.
            if (BaseServlet.getCookieValue(req,"show_resources") == null) {
                showResources = u.isPrefSet(128) ;
            } else {
                showResources = "1".equals(getCookieValue(req,"show_resources")) ;
            }
            out.println("<br><label for=IDshowresources>"+rs.getString("ShowResources")+"</label><br>");
            out.println("<div id=IDshowresources data-dojo-props='name:\"show_resources\",leftLabel:\"" +
                rs.getString("On_UC")+ "\",rightLabel:\"" + rs.getString("Off_UC") + "\",value:\"" +
                (showResources ? "on" : "off") + "\"' data-dojo-type=\"dojox/mobile/Switch\" ></div>") ;
        }
        out.println("</form>") ;
        out.println("</div>") ;
    }

    /**
     * Appends a date, a time, or both to sb and returns sb for chaining. It builds the wall-clock
     * moment sd at sTime in the item's zone (or the user's zone when itemTimeZone is null or equal
     * to it), then formats that moment in the user's zone. With item zone America/New_York at
     * 09:00 and a user in America/Chicago, the text shows 08:00. The time part is written only
     * when sTime is non-null. Both DateFormats get their zone reset as a side effect.
     */
    private static StringBuilder getFormattedDateTime(int type, StringBuilder sb, DateFormat dfDate, SaneDate sd,
            DateFormat dfTime, String sTime, Locale locUser, TimeZone usersTimeZone, String itemTimeZone) {
        int iTime = TimeUtils.parseTime(sTime,locUser) ;
        int iHour = iTime / 100 ;
        int iMinute = iTime % 100 ;
        TimeZone tz ;
        if (itemTimeZone == null || usersTimeZone.getID().equals(itemTimeZone)) {
            tz = usersTimeZone ;
        } else {
            tz = TimeZone.getTimeZone(itemTimeZone) ;
        }
        Calendar cal = Calendar.getInstance(tz) ;
        // The five-argument set leaves seconds and milliseconds from getInstance(); the date and
        // time formats used by the callers do not show them.
        cal.set(sd.getYear(),sd.getMonth()-1,sd.getDay(),iHour,iMinute);
        Date dt = cal.getTime() ;
        if ((type & FORMAT_DATE) == FORMAT_DATE) {
            dfDate.setTimeZone(usersTimeZone) ;
            sb.append(dfDate.format(dt)) ;
        }
        if (sTime != null && (type & FORMAT_TIME) == FORMAT_TIME) {
            if ((type & FORMAT_DATE) == FORMAT_DATE) sb.append(' ') ;
            dfTime.setTimeZone(usersTimeZone) ;
            sb.append(dfTime.format(dt)) ;
        }
        return sb ;
    }

    /**
     * Writes DT/DD pairs for custom-field values stored in the item's XML tab data, walking every
     * tab configured for the item's calendar. Each field's Name keys into the Properties; fields
     * with no stored value are skipped. Tabs marked GroupFields="yes" are wrapped in a nested DL
     * under the tab caption. In ungrouped tabs, only the first field with a given Name across tabs
     * is shown.
     */
    private void displayCustomFields(calitem item, boolean fEditable,PrintWriter out) {
        List<caltabs> vTabs = caltabs.getItemsForCalendar(item.calendar_id);
        Set <String> duplicateChecker = new HashSet <String> () ;
        Properties p = item.getXMLTabData() ;
        // A null Properties or a null tab list ends the loop before any output.
        for (int nTab = 0; p != null && vTabs != null && nTab < vTabs.size(); nTab++) {
            caltabs tab = vTabs.get(nTab) ;
            XMLInputTab xiTab = new XMLInputTab(tab.xml_doc) ;
            xiTab.setMobile(true);
            boolean fGroupFields = "yes".equals(XMLBase.getAttributeValue(xiTab.getTabNode(),"GroupFields","no")) ;
            List fields = xiTab.getFields(fEditable ? null : Boolean.TRUE) ;
            if (fGroupFields) out.println("<DT>" + xiTab.getCaption() +
                    "<DD><DL>") ;
            for (int nField = 0; nField < fields.size(); nField++) {
                Node nControl = (Node) fields.get(nField) ;
                String sDatatype = XMLBase.getAttributeValue(nControl,"Datatype") ;
                String sCaption = XMLBase.getNodeText(XMLBase.getElementNode(nControl,"Caption")) ;
                String sName = XMLBase.getNodeText(XMLBase.getElementNode(nControl,"Name")) ;
                String sCSSClass = XMLBase.getNodeText(XMLBase.getElementNode(nControl,"CSSDisplayClass")) ;
                String sValue = p.getProperty(sName) ;
                if (sValue != null) {
                    // The value is HTML-encoded once and then used both as link text and as the
                    // href.
                    sValue = htmlEncode(sValue) ;
                    // A url-type value that isScriptURL flags gets an empty href, while its text
                    // is still shown.
                    String sHref = "url".equals(sDatatype) && isScriptURL(sValue) ? "" : sValue ;
                    if (! fGroupFields) {
                        // Only ungrouped tabs record names here, so grouped tabs always show their
                        // fields and never block later ones.
                        if (duplicateChecker.contains(sName)) continue ;
                        duplicateChecker.add(sName) ;
                    }
                    out.println("<DT>"+sCaption+"<DD>") ;
                    if ("url".equals(sDatatype)) {
                        // The target name gets the current milliseconds appended, so each
                        // generated link opens its own window name.
                        out.println("<A "+(sCSSClass == null ? "" : "CLASS=\"" + sCSSClass + "\"")+
                            " ID=\"IDCustom" + sName+"\" TARGET=\"_C" +
                            sName + System.currentTimeMillis()+"\" HREF=\"" + sHref +
                            "\">" + sValue + "</A>") ;
                    } else if ("smtpaddress".equals(sDatatype)) {
                        out.println("<A "+(sCSSClass == null ? "" : "CLASS=\"" + sCSSClass + "\"")+
                            " ID=\"IDCustom" + sName + "\" TARGET=\"_C"+
                            sName + System.currentTimeMillis()+"\" HREF=\"mailto:"+ sValue +
                            "\">" + sValue + "</A>") ;
                    } else {
                        if (sCSSClass == null) {
                            out.println(sValue) ;
                        } else {
                            out.println("<SPAN CLASS=\"" + sCSSClass + "\">" +
                                sValue + "</SPAN>") ;
                        }
                    }
                }
            }
            // Closes the nested DL opened for a grouped tab; its DT/DD have no closing tags.
            if (fGroupFields) out.println("</DL>") ;
        }
    }

    /**
     * Method renderItem.
     * @param u The user.
     * @param req The servlet request
     * @param out The response PrintWriter
     * @param locUser The user's locale
     * @param rs The ResourceBundle
     * @param p The ParameterParser
     * @param sdSelected The sane date
     */
    private void renderItem(User u,HttpServletRequest req,PrintWriter out,Locale locUser,ResourceBundle rs,
            ParameterParser p,SaneDate sdSelected) {
        calitem item ;
        boolean fEditable = u.isEnabled() ;
        boolean sTZSupport = WebApp.getBooleanProperty("EnableTZSupport") ;
        String sDisplayTZ = getDisplayTZ(req,u) ;
        TimeZone displayTimeZone = TimeZone.getTimeZone(sDisplayTZ) ;
        String sGuid = null ;
        // Looks up by cal_item_id when given. The itemguid parameter is used only when cal_item_id
        // is absent or -1.
        int cal_item_id = p.getIntParameter("cal_item_id",-1) ;
        if (cal_item_id == -1 && p.parameterPresent("itemguid")) {
            sGuid = p.getStringParameter("itemguid") ;
        }
        if (sGuid == null) {
            item = new calitem(cal_item_id) ;
        } else {
            item = calitem.getByGUID(sGuid);
        }
        // Each early return leaves the response body empty for a missing item, a privacy-3 item
        // seen by a non-owner, or an item the user may not see.
        if (item == null)
            return ;
        // Privacy option 3 items are shown only to their owner.
        if (item.privacy_opts == 3 && u.user_id != item.owner)
            return ;
        if (! item.canUserSeeThis(u))
            return ;
        calendar calendarForItem = new calendar(item.calendar_id) ;
        out.println("<div style=\"margin-left: 0.5em; margin-right: 0.5em; float: right;\">") ;
        if (u.isEnabled()) {
            if (item.canUserEditItem(u)) {
                // The edit icon passes 0 as the date for rec_type 3 items and the selected Julian
                // day for all others.
                out.println(CSSIcons.getIcon("edit",
                        "popInstanceOrSeries("+item.cal_item_id + "," +
                        ((item.rec_type == 3) ? "0" :
                        Integer.toString(sdSelected.getJulianDate())) + ");",rs.getString("Edit"),CSSIcons.ICONSIZE_NORMAL).toString()) ;
            }
            if (WebApp.isFeatureAvailable(Feature.USER_REMINDERS))
                out.println(CSSIcons.getIcon("alarm","handleAction('EditReminders',"+item.cal_item_id+");",rs.getString("EditReminder"))) ;
        }
        // Enabled users are compared against the site's public user; a guest is its own public
        // user.
        User publicUser ;
        if (u.isEnabled())
            publicUser = WebApp.getPublicUser(req) ;
        else
            publicUser = u ;
        if (WebApp.getBooleanProperty("EnableICalExport")) {
            String URLBase = WebApp.getURLBase() ;

            String criteria = "webcal"+ URLBase.substring(4+(URLBase.startsWith("https") ? 1 : 0))
                    +"iCal/" + Integer.toString(item.cal_item_id)+".ics" ;
            // When there is no public user or it cannot see the item, the current session id is
            // appended as a ;jsessionid path parameter.
            if (publicUser == null || ! item.canUserSeeThis(publicUser.user_id))
                criteria += ";jsessionid="+req.getSession().getId() ;
            CSSIcons.CSSIcon icon = CSSIcons.getIcon("ical-mobile",null,rs.getString("iCalExport"),CSSIcons.ICONSIZE_NORMAL) ;
            icon.setAction("window.location='"+criteria+"';");
            out.println(icon.toString()) ;
        }
        out.println("</div>");
        out.println("<H3>"+item.description+"</H3>") ;
        out.println("<DL>") ;
        if (fEditable) {
            // The Calendar row is omitted when the license allows exactly one calendar.
            if (WebApp.getLicensingModel().getMaxCalendars() != 1)
                out.println("<DT ID=IDttlCalendar>" + rs.getString("Calendar") + "<DD ID=IDdataCalendar>" + calendarForItem.name) ;
            out.println("<DT ID=IDttlItemType>" + rs.getString("ItemType") + "<DD ID=IDdataItemType>" + item.getItemTypeDescr()) ;
            out.println("<DT ID=IDttlOwner>" + rs.getString("Owner") + "<DD ID=IDdataOwner>" + item.owner_name) ;
            if (item.last_update != null) {
                DateFormat dateTimeFormat = WebApp.getDateTimeFormat(DateFormat.LONG,DateFormat.SHORT,locUser) ;
                dateTimeFormat.setTimeZone(displayTimeZone);
                out.println("<DT ID=IDttlLastUpdated>" + rs.getString("LastUpdated")+
                    "<DD ID=IDdataLastUpdated>" + dateTimeFormat.format(item.last_update));
            }
            // Unapproved (approved == 0) items show a Status row. When ApproverMinimalism is set,
            // users who are not approvers do not see it.
            if (! ( WebApp.getBooleanProperty("ApproverMinimalism") && ! u.isUserApprover())
                    && item.approved == 0)
                out.println("<DT ID=IDttlStatus>"+rs.getString("Status")+"<DD ID=IDdataStatus>"+
                    rs.getString("Unapproved")) ;
        }
        boolean showDate = p.parameterPresent("date") ;
        boolean hideEndingDate = false ;
        if (item.getType() == 3)
            if (item.ending_date.getJulianDate() - item.starting_date.getJulianDate() == 1)
                if (TimeUtils.parseTime(item.ending_time,locUser) == 0)
                    hideEndingDate = true ;
        DateFormat dfDate = WebApp.getDateFormat(DateFormat.FULL,locUser) ;
        DateFormat dfTime = WebApp.getTimeFormat(DateFormat.SHORT,locUser) ;
        // For type-3 items the start date and time are always shown. A one-day event adds " - end
        // time". A multi-day event gets a separate EndDate row with date and time.
        if (item.getType() == 3) {
            boolean isOneDayEvent = item.starting_date.equals(item.ending_date) ;
            StringBuilder s2 = new StringBuilder(256) ;
            s2.append("<DT ID=IDttlDate>").append(rs.getString(isOneDayEvent ? "Date" : "StartingDate")).append("<DD ID=IDdataDate>") ;
            getFormattedDateTime(FORMAT_DATE | FORMAT_TIME,s2,dfDate,item.starting_date,dfTime,item.starting_time,
                locUser,displayTimeZone,item.tz_string) ;
            if (isOneDayEvent) {
                if (item.ending_time != null) {
                    s2.append(" - ") ;
                    getFormattedDateTime(FORMAT_TIME,s2,dfDate,sdSelected,dfTime,item.ending_time,locUser,displayTimeZone,item.tz_string) ;
                }
            } else {
                s2.append("<DT ID=IDttlEndDate>").append(rs.getString("EndDate")).append("<DD ID=IDdataEndDate>") ;
                getFormattedDateTime(FORMAT_DATE | FORMAT_TIME,s2,dfDate,item.ending_date,dfTime,item.ending_time,locUser,displayTimeZone,item.tz_string) ;
            }
            out.println(s2.toString()) ;
        } else {
            // Other types: editable users see the series' starting and ending dates, with the end
            // left out when it equals the start. Guests see only the selected date, and only when
            // a "date" parameter was sent. With duration 3 and selected day 2460000 the range ends
            // at 2460002.
            if (fEditable) {
                if (item.starting_date != null) {
                    out.println("<DT ID=IDttlStartingDate>"+rs.getString("StartingDate")) ;
                    out.println("<DD ID=IDdataStartingDate>"+getFormattedDateTime(FORMAT_DATE,new StringBuilder(),dfDate,item.starting_date,dfTime,null,locUser,displayTimeZone,null).toString()) ;
                }
                if (item.ending_date != null) {
                    if (! item.ending_date.equals(item.starting_date) && !hideEndingDate) {
                        out.println("<DT ID=IDttlEndDate>"+rs.getString("EndDate")+"<DD ID=IDdataEndDate>"+getFormattedDateTime(FORMAT_DATE,new StringBuilder(),dfDate,item.ending_date,dfTime,null,locUser,displayTimeZone,null).toString()) ;
                    }
                }
            } else if (showDate) {
                out.println("<DT ID=IDttlDate>") ;
                out.println(rs.getString("Date")) ;
                out.println("<DD ID=IDdataDate>"+getFormattedDateTime(FORMAT_DATE,new StringBuilder(),dfDate,sdSelected,dfTime,null,locUser,displayTimeZone,null).toString()+
                    (item.duration > 1 ? (" - " +
                    getFormattedDateTime(FORMAT_DATE,new StringBuilder(),dfDate,new SaneDate(sdSelected.getJulianDate()+item.duration-1),
                        dfTime,null,locUser,displayTimeZone,null).toString()) : "")) ;
            }
            // Time rows use sdSelected as the date and pass no item zone, so the times are
            // formatted directly in the display zone.
            if (item.starting_time != null) {
                out.println("<DT ID=IDttlTime>" + rs.getString("Time") + "<DD ID=IDdataTime>" + getFormattedDateTime(FORMAT_TIME,new StringBuilder(),dfDate,sdSelected,dfTime,item.starting_time,locUser,displayTimeZone,null).toString()) ;
                if (item.ending_time != null && ! hideEndingDate)
                    out.println("&nbsp;-&nbsp;"+getFormattedDateTime(FORMAT_TIME,new StringBuilder(),dfDate,sdSelected,dfTime,item.ending_time,locUser,displayTimeZone,null).toString()) ;
            }
            // The item's zone is named only when TZ support is on and the item's zone differs from
            // the display zone.
            if (sTZSupport && item.tz_string != null) {
                if (!displayTimeZone.getID().equals(item.tz_string)) {
                    out.println("<DT ID=IDttlTimeZone>"+rs.getString("TimeZone")+"<DD>"+item.tz_string) ;
                }
            }
            if (fEditable) {
                out.println("<DT ID=IDttlRecurrence>" + rs.getString("Recurrence") +
                        "<DD ID=IDdataRecurrence>" + item.getRecurrenceDescription(locUser,rs)) ;
                // Exception dates are listed one per line; type 4 items label them SpecificDates
                // instead of ExceptionDates.
                if (item.exceptions != null) {
                    Vector vDates = item.getExceptions() ;
                    out.println("<DT>" + rs.getString(item.getType() == 4
                        ? "SpecificDates" : "ExceptionDates") + "<DD>") ;
                    for (SaneDate sd : (Vector <SaneDate>) vDates) {
                        out.println(sd.toString(locUser)+"<BR>") ;
                    }
                }
            }
        }
        if (item.contact_name != null || item.contact_info !=null)
            out.println("<DT ID=IDttlContact>"+rs.getString("Contact")+"<DD ID=IDdataContact>"+
                item.getContactInfoHtml()) ;
        if (item.add_info_url != null) {
            String modifiedURL ;
            boolean isHTML_URL ;
            final String sInfoURL = item.add_info_url ;
            isHTML_URL = sInfoURL.matches("(?i)^(mailto:|[a-z0-9\\.+-]+://).*") || sInfoURL.charAt(0) == '/' ;
            modifiedURL = sInfoURL ;
            if (isHTML_URL) {
                out.println("<DT ID=IDttlURL>" + rs.getString("AddlInfo") +
                   "<DD ID=IDdataURL><A STYLE=\"word-wrap: break-word;\" HREF=\""+
                   htmlEncode(sInfoURL)+"\"  TARGET=_BLANK"+System.currentTimeMillis()+">" +
                   htmlEncode(modifiedURL) + "</A>") ;
            } else {
                if (sInfoURL.indexOf('@') > 0) {
                    String sToEncode = htmlEncode(item.description,new StringBuffer()).toString() ;
                    // '$' is a group reference in replaceAll replacement strings. Each '$' in the
                    // description is therefore written as "\$", so "Cost $5" stays literal in the
                    // subject.
                    if (sToEncode.indexOf('$') >= 0)
                        sToEncode = sToEncode.replaceAll("\\$","\\\\\\$") ;
                    String strAddressPattern = "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}" ;
                    modifiedURL = htmlEncode(item.add_info_url).replaceAll(strAddressPattern,
                            "<A HREF=\"mailto:$0?Subject="+sToEncode+"\">$0</A>") ;
                    out.println("<DT ID=IDttlURL>" + rs.getString("Contact") + "<DD ID=IDdataURL>"+
                            modifiedURL) ;
                } else {
                    out.println("<DT ID=IDttlURL>" + rs.getString("AddlInfo") +
                        "<DD ID=IDdataURL>" + htmlEncode(modifiedURL)) ;
                }
            }
        }
        if (item.location_id != null) {
            location itemLocation = new location(item.location_id) ;
            out.println("<DT ID=IDttlLocation>" + rs.getString("Location")+"<dd id=IDdataLocation>");
            if (MapHelper.isMappable(itemLocation)) {
                out.println(MapHelper.getCompleteLocationAsMapLink(itemLocation)) ;
            } else {
                out.println(itemLocation.getCompleteLocationString()) ;
            }
        }
        if (WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) && item.xml_data != null) {
            displayCustomFields(item,u.isEnabled(),out) ;
        }
        List <calitemattachments> vImages = null ;
        // Image MIME types, and text/url entries whose file name ends in .jpg, .gif or .png (any
        // case), are collected for the Images row. Everything else is listed as a link.
        // fHeaderDone starts true and is cleared once the Attachments heading is written, so the
        // heading appears once, before the first non-image entry.
        if (WebApp.getBooleanProperty("EnableAttachments")) {
            vImages = new ArrayList <calitemattachments> () ;
            Vector<calitemattachments> v = item.getAttachments() ;
            if (! v.isEmpty()) {
                boolean fHeaderDone = true ;
                for (calitemattachments cia : v) {
                    attachments at = cia.getAttachment() ;
                    if (at.mime_type.startsWith("image/")) {
                        vImages.add(cia) ;
                    } else if ("text/url".equals(at.mime_type) &&
                        ( cia.file_name.toLowerCase(Locale.ENGLISH).endsWith(".jpg") ||
                            cia.file_name.toLowerCase(Locale.ENGLISH).endsWith(".gif") ||
                            cia.file_name.toLowerCase(Locale.ENGLISH).endsWith(".png"))) {
                        vImages.add(cia) ;
                    } else {
                        if (fHeaderDone) {
                            out.println("<DT ID=IDttlAttachments>" + rs.getString("Attachments") +
                                "<DD ID=IDdataAttachments>") ;
                            fHeaderDone = false ;
                        }
                        if ("text/url".equals(at.mime_type)) {
                            out.println("<A STYLE=\"word-wrap: break-word;\" HREF=\"" + htmlEncode(at.file_name) +
                                    "\" TARGET=_BLANKATTACH>" + htmlEncode(at.file_name) + "</A><BR>") ;
                        } else {
                            out.println("<A HREF=\"attachments/" + Integer.toString(at.attachment_id) +
                                "/" + Integer.toString(item.cal_item_id) + "/" + htmlEncode(at.file_name) +
                                "\">" + htmlEncode(cia.file_name) + "</A><BR>") ;
                        }
                    }
                }
            }
        }
        // Images come after the attachment links. Uploaded images load from the attachments path,
        // while URL images use the file name as the src.
        if (vImages != null && ! vImages.isEmpty()) {
            out.println("<DT ID=IDttlImages>&nbsp;<DD ID=IDdataImages>") ;
            for (calitemattachments be : vImages) {
                attachments at = be.getAttachment() ;
                StringBuffer sb = new StringBuffer(256) ;
                sb.append("<IMG CLASS=MHVLImg STYLE=\"border:0;\" SRC=\"") ;
                if (! "text/url".equals(at.mime_type))
                    sb.append("attachments/").append(at.attachment_id).append('/').append(item.cal_item_id).append('/') ;
                sb.append(be.file_name).append('"') ;
                if (be.description != null) {
                    sb.append(" ALT=\"") ;
                    htmlEncode(be.description,sb) ;
                    sb.append('"') ;
                }
                at.getHeightWidth(sb, 300) ;
                sb.append("><BR>") ;
                out.println(sb.toString()) ;
            }
        }
        // A new type heading is written whenever the type description differs from the previous
        // resource's, starting with the first because the tracker starts null. A type that appears
        // in two separate runs of the list gets two headings. Within a heading, <BR> separates the
        // resources.
        List <calitemresource> v = item.getResourcesUserCanSee(u.user_id) ;
        if (! v.isEmpty()) {
            String sCurrentResourceTypeDescr = null ;
            int iSequence = 0 ;
            for (calitemresource cir : v) {
                if (! cir.type_description.equals(sCurrentResourceTypeDescr)) {
                    sCurrentResourceTypeDescr = cir.type_description ;
                    out.println("<dt id=IDttlResourceType>"+cir.type_description+"<dd id=IDdataResources>") ;
                    iSequence = 0 ;
                }
                out.println((iSequence++ > 0 ? "<BR>" : "")+cir.toString()) ;
            }
        }
        if (item.long_description != null) {
            // URLs in the long description become links. Newlines become <BR> only when JavaScript
            // and rich text are both disabled and the text has no <br or <BR tag already.
            MHBuffer buf = new MHBuffer(ViewItem.makeUrlsLinks(item.long_description)) ;
            if (!WebApp.getBooleanProperty("Security.AllowJavascript")
                    && ! WebApp.getBooleanProperty("EnableRichText")
                    && buf.indexOf("<br") < 0 && buf.indexOf("<BR") < 0) {
                buf.replace("\n","<BR>\n");
            }
            out.println("<dt id=IDttlLongDescription>" + rs.getString("Description") +
                    "<dd id=IDdataLongDescription>" + buf.toString()) ;
        }
        out.println("</dl>") ;
        out.println("</div>") ;
    }


    private void processActionVerb(User u, HttpServletRequest req, HttpServletResponse resp, PrintWriter out,
            ParameterParser p, Locale locUser, ResourceBundle rs, SaneDate sdSelected ) {
        // A missing action or "render" renders the day list, "item" renders one item's details,
        // and any other verb is only logged, leaving an empty response.
        String sVerb = p.getParameter("action") ;
        if (sVerb == null || "render".equals(sVerb)) {
            processRenderVerb(u, req, resp, out, locUser, rs, sdSelected ) ;
        } else if ("item".equals(sVerb)) {
            renderItem(u,req,out,locUser,rs,p,sdSelected) ;
        } else {
            WebApp.log("ViewMobile.processActionVerb() - Unhandled verb="+sVerb) ;
        }
    }

    /** This is the main entry point for the application. It handles the HTML rendition.
     * @param req The servlet request
     * @param resp The servlet response
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        req.setAttribute("FromMobile","Yes") ;
        // integral=1 marks the page as embedded; any other value, or none, is passed to getUser as
        // standalone.
        boolean fStandalone = ! "1".equals(req.getParameter("integral")) ;
        User u = getUser(req,resp,fStandalone) ;
        // A null user ends the request here with nothing written by this method.
        if (u == null) return ;
        // Any enabled value other than 1 makes this a guests-only view, which swaps the Login and
        // Logout icons and adds site help.
        boolean fGuestsOnly = (u.enabled != 1) ;
        HttpSession sess = req.getSession() ;
        // Session writes are synchronized on the session object, so concurrent requests in the
        // same session do not interleave these two attributes.
        synchronized (sess) {
            sess.setAttribute("ReturnDestination","ViewMobile.html") ;
            sess.setAttribute("ReturnLabel","MobileViewer") ;
        }
        Locale locUser = getNegotiatedLocale(req) ;
        ResourceBundle rs = getResourceBundle(locUser) ;
        ParameterParser p = new ParameterParser(req,"UTF-8") ;
        // Must run before the writer is obtained and anything is written; the servlet API rejects
        // setBufferSize once content has been written.
        resp.setBufferSize(16384) ;
        setContentType(resp) ;
        PrintWriter out = getPrintWriter(req,resp) ;
        // This isn't necessarily the same as the todays date because we might be around midnight.
        SaneDate sdSelected = null ;
        if (p.parameterHasValue("date")) {
            int iDate = p.getIntParameter("date") ;
            if (iDate > 2299529) {  // reject dates that are too early or past the year 3000
                sdSelected = new SaneDate(iDate) ;
                if (sdSelected.getYear() > 3000)
                    sdSelected = null ;
            }
        }
        // Dates that are missing, not above 2299529, or past year 3000 fall back to the current
        // date.
        if (sdSelected == null) {
            sdSelected = new SaneDate() ;
        }
        String sCriteria ;
        sCriteria = getCriteria(req) ;
        String sCookieValue = getCookieValue(req,"criteria") ;
        // The cookie is refreshed only when one already exists and differs. A first visit without
        // a cookie has it set by processRenderVerb from the "Criteria" attribute.
        if (sCriteria != null) {
            if (sCookieValue != null && ! sCookieValue.equals(sCriteria)) {
                resp.addCookie(new Cookie("criteria","\"" + sCriteria+"\"")) ;
            }
        }
        // Action requests are AJAX fragments. They are marked non-cacheable with Expires 0,
        // written, and the writer closed before any page markup.
        if (p.parameterPresent("action")) {
            resp.setDateHeader("Expires", 0);
            setNoCache(resp) ;
            processActionVerb(u, req, resp, out, p, locUser, rs,sdSelected ) ;
            out.close() ;
            return ;
        }
        // Matches getLastModified, so the shell page is cacheable from the build date's midnight.
        resp.setDateHeader ("Last-Modified", getModTime());
        sdSelected.setLocale(locUser) ;
        out.println(MobileServlet.getPageHead("WithGradient",locUser,rs.getString("Calendar"))) ;
        out.println("<SCRIPT TYPE=\"text/javascript\">") ;
        // After the modules load, the callback clears oCache if defined, parses the dojo widgets,
        // runs pageNullOp, and hooks ViewContainer's adjustDestination. Dragging past the bottom
        // of the content triggers 'scroll-down'; dragging past the top triggers 'scroll-up' with
        // the visible height.
        out.println( "require([\"dojox/mobile/parser\",\"dijit/registry\",\"dojox/mobile/compat\",\"dojox/mobile\"," +
            "\"dijit/form/DataList\", \"dojox/mobile/ComboBox\",\"dojox/mobile/View\",\"dojox/mobile/ScrollableView\",\"dojox/mobile/Heading\"," +
            "\"dojox/mobile/Button\",\"dojox/mobile/deviceTheme\",\"dojo/domReady!\"],") ;
        out.println("function(parser,registry) {") ;
        out.println("   if (oCache!=null && typeof(oCache)!='undefined') {") ;
        out.println("       oCache.clear();") ;
        out.println("   }") ;
        out.println("   parser.parse();") ;
        out.println("   pageNullOp();") ;
        out.println("   var sv=registry.byId('ViewContainer')") ;
        out.println("   sv.adjustDestination=function(to,pos,dim) {") ;
        out.println("       if (to.y < (dim.d.h-dim.c.h)) {") ;
        out.println("           handleAction('scroll-down');") ;
        out.println("       } else if (to.y>0) {") ;
        out.println("           handleAction('scroll-up',dim.c.h);") ;
        out.println("       }") ;
        out.println("   };") ;
        out.println("});") ;

        // Globals for the client script; calContentDivName names the empty ContentDiv written
        // below.
        out.println("var iJulianDate=null, criteria=null, integral=0, calContentDivName='ContentDiv';");
        out.println("function pageNullOp(){") ;
        out.println("\tadvanceDisplay(0);") ;
        out.println("\tsetLoginIcons('Login','Logout','NewEvent');");
        out.println("}") ;
        // English pages skip locInfo; other languages get the locale data as JSON.
        if (!"en".equals(locUser.getLanguage())) {
            out.println("var locInfo=" + getLocaleJSON(locUser,rs,false) + ";");
        }
        out.println("</SCRIPT>");

        out.println("<div id=\"ViewContainer\" data-dojo-type=\"dojox/mobile/ScrollableView\">") ;
        out.println("<div data-dojo-type=\"dojox/mobile/Heading\" data-dojo-props='fixed:\"top\"'>") ; // Start Heading Div
        out.println("<form name=frmViewMobile method=get action=\"ViewMobile.html\">") ;
        out.println( "<table class=Controls>" ) ;
        out.println("<tr><td>") ;
        out.println(CSSIcons.getIcon("previous","handleAction('previous');",rs.getString("Previous"),"CSSIconLarge")) ;
        out.println("</td>") ;
        // Render the "Month" and "Day" icons. The "Day" icon starts hidden.
        out.println("<td style=\"text-align: center;\">") ;
        // Month and Day icons share one cell; Day starts hidden and Month visible.
        out.println(CSSIcons.getIcon("monthcal","handleAction('MonthView');",rs.getString("Month"),
                "CSSIconLarge").setId("MonthView").setAttribute("style","display: block;")) ;
        out.println(CSSIcons.getIcon("ical","handleAction('DayView');",rs.getString("Day"),
                "CSSIconLarge").setAttribute("style","display: none;").setId("DayView")) ;
        out.println("</td>") ;
        // The New item icon is always written but hidden unless the token check passes.
        boolean fCanChange = vobjectusers.checkTokenForAnyInstance(u.user_id,32768,"tok_Use") ;
        CSSIcons.CSSIcon newItem ;
        newItem = CSSIcons.getIcon("new","window.location='MobileEditItem.html?cal_item_id=-1';",
                        rs.getString("AddNewItem"),"CSSIconLarge") ;
        newItem.setAttribute("style","display: "+(fCanChange ? "block;" : "none;")) ;
        out.println("<td style=\"text-align: center;\">"+newItem.toString()+
                        "</td>") ;
        out.println("<td style=\"text-align: center;\">") ;
        CSSIcons.CSSIcon iconLogout = CSSIcons.getIcon("exit","initiateLogout();",rs.getString("Logout"),
            "CSSIconLarge").setId("Logout") ;
        // Exactly one of Logout and Login is visible: Logout for enabled users, Login for guests.
        // The Login URL gets the current milliseconds as "random".
        iconLogout.setAttribute("style","display: "+ (fGuestsOnly ? "none" : "block") + ";") ;
        out.println(iconLogout.toString()) ;
        CSSIcons.CSSIcon icLogin =
            CSSIcons.getIcon("login","window.location='MobileLogin.html?random=" +
            System.currentTimeMillis() + "';",
            rs.getString("Login"),"CSSIconLarge").setId("Login");
        icLogin.setAttribute("style","display: "+ (fGuestsOnly ? "block" : "none") + ";") ;
        out.println(icLogin.toString()) ;
        out.println("</td>") ;
        out.println("<td style=\"text-align: right;\">"+
            CSSIcons.getIcon("next","handleAction('next');",rs.getString("Next"),
            "CSSIconLarge")+
            "</td>") ;
        out.println("</tr>") ;
        out.println("</table>") ;
        out.println("</form>") ;
        out.println("</div>") ; // End Heading chunk

        // Starts empty; its content comes from the action requests made by the script above.
        out.println("<div id=ContentDiv class=ContentDiv>") ;
        out.println("</div>") ;

        out.println("<div data-dojo-type=\"dojox/mobile/Heading\" data-dojo-props='fixed:\"bottom\"'>") ;
        out.println("<form name=frmLinks>") ;
        // The button sets the date to today.
        out.println("<input data-dojo-type=\"dojox/mobile/Button\" id=IDbtnToday type=button onclick=\"javascript:handleAction('today');\" value=\""+
            rs.getString("Today")+"\">") ;
        // Options and Links slide ViewContainer over to the hidden views written by
        // renderOptionsVerb and renderLinksVerb.
        out.println("<input data-dojo-type=\"dojox/mobile/Button\" id=IDbtnOptions type=button onclick='require([\"dijit/registry\"],"+
            "function(registry) { registry.byId(\"ViewContainer\").performTransition(\"OptionsContainer\",1,\"slide\"); });' value=\""+
            rs.getString("Options")+"\">") ;
        out.println("<input data-dojo-type=\"dojox/mobile/Button\" id=IDbtnLinks type=button value=\""+rs.getString("Links")+"\" "+
            "onclick='require([\"dijit/registry\"],function(registry) { registry.byId(\"ViewContainer\").performTransition(\"LinksContainer\",1,\"slide\"); });'>") ;
        out.println("</form>") ;
        out.println("</div>") ;

        out.println("</div>") ;
        // Empty container with a Back heading; eventDetailsSection holds item details.
        out.println("<div id=\"eventDetails\" data-dojo-props='keepScrollPos:false' data-dojo-type=\"dojox/mobile/ScrollableView\">") ;
        out.println("<h3 data-dojo-type=\"dojox/mobile/Heading\" data-dojo-props='fixed:\"top\",back:\""+rs.getString("Back")+
            "\",moveTo:\"ViewContainer\"'>"+rs.getString("EventDetails")+"</h3>") ;
        out.println("<div id=eventDetailsSection ></div>") ;

        out.println("</div>") ;
        // The hidden Links and Options views are written after the main view closes, so all three
        // are siblings for dojo transitions.
        renderLinksVerb(u,req,out,rs) ;
        renderOptionsVerb(u,req,out,locUser,rs);
        if (fGuestsOnly) {
            out.println(getSiteHelp(req,locUser)) ;
        }
        out.println( "</body>\n</html>") ;
        out.close() ;
    }

}
