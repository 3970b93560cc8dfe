package com.milator.cdaily.servlet;

import com.MilaTor.dates.SDWeek;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.URI;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DropDownMenuButtonAMD;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.CalItemAttributes;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.MiniMonthCalendar;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A servlet for viewing a day in the calendar. It displays no longer than a day at a time.
 */

public class ViewDay extends CalDisplayServlet
{
    /** Debugging flag. */
    final static private boolean DEBUG =  false; 
    
    /** The header file name */
    private String cHeader=null;
    
    /** The footer file name */
    private String cFooter=null;
    
    /** The width of the time table entry in pixels. */
    private final static int AREA_WIDTH=  585;
    
    /** The height of the time table entry in pixels. */
    private final static int AREA_HEIGHT= 675;
    
    /** The width of the border to be set on each entry, in pixels. */
    private final static int BORDER_PIXELS= 1;
    
    /** The width of padding to be added around each entry, in pixels. */
    private final static int PADDING_PIXELS= 2;
    
    /** Amount needed for the left edge of each entry on the calendar. */
    private final static int LEFT_START= 65;
    
    /**
     * Initializes the servlet, reading in the header and footer file names.
     */
    @Override
    public void init()
    {
        cHeader= getInitParameter("DefaultHeaderFile");
        cFooter= getInitParameter("DefaultFooterFile");
    }
    
    /**
     * Standard doGet method to view the Calendar.
     * It will display header, footer, navigation tools, a day display, a monthly calendar,
     * an add item dialog, and not much else. This is different from the month calendar view.
     * This displays only a day at a time.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException 
    {
        Locale theLocale;
        ResourceBundle theMessages;
        PrintWriter out;
        String sName, sTZLabel, sTitle, pstyle_sheet, pHeader, pFooter, zDetail, zDetailSafe;
        CalendarItemFormatter celf;
        SaneDate sdStart;
        User u= null;
        Vector vectors[], items;
        BitSet bMonths;
        Integer iiApprove= null;
        ParameterParser pp;
        TimeZone dispTZ;
        SDWeek theWeek;
        boolean bTZSupport;
        DropDownMenuButtonAMD theAddTypes;
        
        /*
         * Set up the I18N garbage.
         */
        theLocale= getNegotiatedLocale(req);
        theMessages= getResourceBundle(theLocale);
        pp= new ParameterParser(req, "UTF-8");
        resp.setBufferSize(16384);
        
        setContentType(resp);
        setNoCache(resp);
        
        /*
         * See if the user is logged in (and redirect to login screen if not)
         * unless they have an authentication token.
         */
        u= getUser(req, resp, !"1".equals(req.getParameter("integral")));
        if (u==null)            return;
    
        bTZSupport= WebApp.getBooleanProperty("EnableTZSupport");
        
        /*
         * Time zone overloading for the calendar
         */
        sName= getDisplayTZ(req, u);
        dispTZ= TimeZone.getTimeZone(sName);
        
        if (bTZSupport)
        {
            MessageFormat format= new MessageFormat(theMessages.getString("TZRelativeString"));
            Object objects[]=  new Object[1];
            objects[0]= sName;
            sTZLabel= format.format(objects, new StringBuffer(), null).toString();
        }
        else
        {
            sTZLabel= theMessages.getString("Preferences");
        }
        
        /*
         * Get the approve parameter.
         */
        if (pp.parameterPresent("approved"))
        	iiApprove= pp.getIntParameter("approved");
        
        /*
         * Get the start date on the calendar.
         */
        if (pp.parameterPresent("start"))
        {
            int i=  pp.getIntParameter("start", SaneDate.EPOCH_START);
            
            if (i>=5373484 || i<=2299529)
            {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            
            sdStart= new SaneDate(i);
        }
        else
        {
            sdStart= new SaneDate(dispTZ, theLocale);
        }
        
        /*
         * Sets Locale for this start date.
         */
        sdStart.setLocale(theLocale);
        
        /*
         * Publish the start and end dates of the view for the rest of the request.
         */
        req.setAttribute("sdStart", sdStart); 
        req.setAttribute("sdEnd", new SaneDate(sdStart.getJulianDate() + 1));
    
        out= getPrintWriter(req, resp);
    
        /*
        ** Get the items, resolving the criteria between the 
        ** list of filters a user has, the current filter, and if there is
        ** a filter dropdown.
        */
        items= CalHelper.getItemVectorAndOptions(req, theLocale);
        
        /*
         * Should we show the search results header?
         */
        boolean bFromSearch= "1".equals(req.getAttribute("FromSearch"));
    
        /*
         * Is this a dropdown?
         */
        boolean bDropdown= ((Boolean)req.getAttribute("Dropdown")).booleanValue();
        
        /*
         * Are we displaying inside the integrated (logged in) interface?
         */
        Boolean bIntegrated= (Boolean)req.getAttribute("bIntegrated");
        
        /*
         * Grab the criteria. This helps keep the criteria
         * consistent across the bounds of some of the servlets.
         */
        String sCriteria= (String)req.getAttribute("Criteria"); 
    
        /*
        ** We need to figure out what the title is. If this is not a search
        ** we will use the user's custom title. It if IS a search,
        ** however, we will display the "found" message.
        **
        ** This is also the title that shows up up top in the TITLE tag of the HTML. so we need it regardless.
        */
        sTitle= bFromSearch ? theMessages.getString("SearchResults") : (String)req.getAttribute("Title");
        
        HttpSession session= req.getSession();
        boolean bUserEnabled= CalDisplayServlet.canUserUseAnyCalendars(u, session);
        
        if (bUserEnabled)
        {
            String sReturnString;
            
            sReturnString= "ViewDay.html?integral="+(u.isEnabled() ? "1" : "0") +"&start="+sdStart.getJulianDate()+"&"+sCriteria;
            synchronized (session)
            {
                session.setAttribute("ReturnDestination", sReturnString);
                session.setAttribute("ReturnLabel", "ReturnDay");
            }
        }
        
        /*
         * Get that header!
         */
        pHeader= (String)req.getAttribute("cHeader");
        pstyle_sheet= (String)req.getAttribute("StyleSheet");
        if (pHeader==null)      pHeader= cHeader;
    
        if (pHeader!=null && !bIntegrated.booleanValue())
        {
            /*
             * Use the configured header, adding the RSS link and the robots meta tag.
             */
            out.println( addRSSLinkToHeader(
            				addRobotsMetaForView(getHeader(req, pHeader, theLocale, theMessages), sdStart), 
                            req, theMessages));
            out.println("<!--");
            out.println(getGeneratorMeta());
            out.println("-->");
        }
        else
        {
            /*
             * No header, so emit the HEAD section ourselves.
             */
            out.println(getHtmlTag(theMessages.getLocale().getLanguage()));
            out.println("<HEAD>");
            out.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
            out.println(getContentType());
            out.println(getGeneratorMeta());
            out.println(getCSSBlock(pstyle_sheet, null));
            if (sTitle!=null)
                out.println("<TITLE>"+sTitle+"</TITLE>");
            
            if(bIntegrated || WebApp.isFeatureAvailable(Feature.ANONYMOUS_DATA_EXPORT))
            	out.println(getRSSLinkTag(req, theMessages));
			
            out.println(getDijitCSS());
            
			if (!shouldRobotsIndex(sdStart)) 
			{
				out.print("<meta name=\"robots\" content=\"noindex, nofollow\">\n");
			}
            
            out.println("</HEAD>");
            out.println(getBodyTag("MHVD plain"));
            if (bIntegrated)
            {
                /*
                 *  if we have integrated, emit the user menu up top.
                 */
                out.println(this.getInternalHeader(theLocale, theMessages));
                out.println("<DIV ID=CDContent>");
                
                /*
                 * Set the top of the content area for the print list. This is here so the calendar
                 * can scroll properly and print properly. Ugly yes.
                 */
                out.println("<DIV Class=PrintInvisible><BR><BR><BR></DIV>");
            }
        }
        
        /*
         *  Build the parameters carried along on the navigation links.
         */
        zDetail= "&dropdown="+ (bDropdown ? "1" : "0") +
                 "&integral="+(bIntegrated.booleanValue() ? "1" : "0") +
                 (iiApprove==null ? "" : "&approved="+iiApprove.toString()) +
                 "&show_stop="+(((Boolean)req.getAttribute("ShowStop")).booleanValue() ? "1" : "0") +
                 "&show_resources="+(((Boolean)req.getAttribute("ShowResources")).booleanValue() ? "1" : "0") +
                 (req.getAttribute("StyleSheetWasArg")==null ? 
                     "" : "&style_sheet="+ URI.strictEncodeURI(pstyle_sheet));
        if (bFromSearch)
            zDetail= zDetail +"&from_search=1";
        
        /*
         * import constants into Java script space.
         */
        out.println(getDijitScriptAMD(theLocale, "dijit/Dialog") );
        out.println("<SCRIPT TYPE=\"text/javascript\">");
        out.println("var style_sheet='"+htmlEncode(pstyle_sheet)+"';");
        out.println("</SCRIPT>");
        
        /*
         * Popup window helpers.
         */
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
        
        /*
         * Now emit the form header for the real stuff.
         */
        out.println("<FORM Name=frmViewDay Action=\"ViewDay.html\" Method=Post>");
        
        /*
         * Overloaded TZ support.
         */
        out.println("<INPUT TYPE=HIDDEN NAME=\"tzID\" VALUE=\""+ sName +"\">");
        out.println("<INPUT TYPE=HIDDEN Name=\"xCriteria\" Value=\""+htmlEncode(sCriteria) +"\">");

        /*
         * be certain to pass out an approved parameter if present
         */
        if (iiApprove!=null)
        {
        	out.println("<INPUT TYPE=HIDDEN NAME=\"approved\" VALUE=\""+iiApprove.toString() +"\">");
        }

       	out.println("<INPUT TYPE=HIDDEN Name=\"from\" Value=\"day\">");
        out.println("<INPUT TYPE=HIDDEN Name=\"offset\" Value=\"0\">");
        out.println("<INPUT TYPE=HIDDEN NAME=\"start\" VALUE=\""+sdStart.getJulianDate() +"\">");
        out.println("<INPUT TYPE=HIDDEN NAME=\"dropdown\" value=\""+ (bDropdown ? "1" : "0") +"\">");
        out.println("<INPUT TYPE=HIDDEN NAME=\"show_stop\" Value=\""+
                     (((Boolean)req.getAttribute("ShowStop")).booleanValue() ? "1" : "0") +"\">");
        out.println("<INPUT TYPE=HIDDEN NAME=\"show_resources\" Value=\""+
                    (((Boolean)req.getAttribute("ShowResources")).booleanValue() ? "1" : "0") +"\">");
        out.println("<INPUT TYPE=HIDDEN Name=integral value=\""+(bIntegrated.booleanValue() ? "1" : "0") +"\">");
        if (req.getAttribute("StyleSheetWasArg")!=null)
            out.println("<INPUT TYPE=HIDDEN Name=style_sheet value=\""+htmlEncode(pstyle_sheet)+"\">");
        if (bFromSearch)
            out.println("<INPUT TYPE=HIDDEN NAME=from_search VALUE=\"1\">");
        else
        {
            if (u.isPrefSet(524288))
            {
                out.println(getItemTypesFilterBlock(items, sdStart, sdStart, req, resp, theMessages));
            }
        }
        
        /*
         * start of non-details table
         */
        out.println("<TABLE summary=\""+theMessages.getString("TableLayout") +"\" Class=MHVDOuter>");
    
        /*
         * get the detail spec - the criteria spec plus the other configurations.
         * Escaped, as it has to be rendered in an HTML attribute.
         */
        zDetailSafe= htmlEncode("&"+sCriteria+zDetail);
        
        out.println("<TR><TD ALIGN=\"LEFT\" VALIGN=\"Middle\">");
        out.println("<TABLE summary=\""+theMessages.getString("TableLayout") +"\" WIDTH=\"100%\">");
        out.println("<TR><TD VALIGN=TOP>");
        
        /*
         * Get the week number of this day for the week view link.
         */
        MessageFormat messageFormat1= new MessageFormat(theMessages.getString("WeekNo"));
        MessageFormat messageFormat2= new MessageFormat(theMessages.getString("GoWeekView"));
        theWeek= sdStart.getWeek();
        out.println("<DIV Class=\"MHVDDayHead\">" + sdStart.toLongString(theMessages.getString("MHVD.DayHead"))+
                    "<BR><A TITLE=\""+
                    messageFormat2.format(new Object[] { sdStart.toString() }, new StringBuffer(), null).toString()+
                    "\" CLASS=\"MHVCWeekLink\" HREF=\"ViewWeek.html?week="+theWeek.weekNumber +
                        "&amp;year="+theWeek.year + zDetailSafe +"\">"+
                        messageFormat1.format(new Object[]{Integer.toString(theWeek.weekNumber)}, new StringBuffer(), null).toString() +"</A>"+
                        "<BR><BR></DIV>");
        
        /*
         * First show a title if we have one.
         */
        if (sTitle!=null)
        {
            out.println("<DIV Class=\"MHVDTitle\""+(bDropdown ? "" : " style=\" display: block; \"")+">" + sTitle + "</DIV>");
        }
        out.println("<DIV Class=\"ControlCell\">");
        
        out.println("<div class=NextPrevious>");
        out.println(CSSIcons.getLinkIcon("previous", "ViewDay.html?start=" +
                        (sdStart.getJulianDate() - 1) + zDetailSafe, 
                   theMessages.getString("Previous"), "CSSIconMedium").
                   setAccelerator(theMessages.getString("PreviousAccessKey")));
        out.println(CSSIcons.getLinkIcon("next", "ViewDay.html?start=" +
                        (sdStart.getJulianDate() + 1) + zDetailSafe, 
                        theMessages.getString("Next"), "CSSIconMedium").
                        setAccelerator(theMessages.getString("NextAccessKey")));
        out.println("</div>");

        /*
         * put the more... button
         */
        theAddTypes= getMoreButton(u, bUserEnabled, bIntegrated, sCriteria, zDetailSafe, sTZLabel, theMessages);
        
        // If the view selector is disabled, put the month and year views into the more button.
        if (!WebApp.getBooleanProperty("EnableSVDD", true))
        {
            CSSIcons.CSSIcon theMonth, theYear;
            String sMonth, sYear;
            
        	theMonth= CSSIcons.getIcon("monthcal", null, theMessages.getString("MonthView"),
                    CSSIcons.ICONSIZE_NORMAL).setContent(theMessages.getString("MonthView"));
        	theYear= CSSIcons.getIcon("yearcal", null, theMessages.getString("YearView"), 
                    CSSIcons.ICONSIZE_NORMAL).setContent(theMessages.getString("YearView"));

            // build up associated URLs month view
            sMonth="window.location='ViewCal.html?month="+sdStart.getMonth() +
                                  "&year="+sdStart.getYear() +
                                  zDetail +"';";
            
            // build up associated URLs - year view
            sYear="window.location='ViewYear.html?week=1&year="+sdStart.getYear()+
                                  "&"+sCriteria +zDetail+"';";


            // insert the month and year icons
            if (theAddTypes.hasElement("IDAddEventSeparator"))
            {
                theAddTypes.insertOptionAfter("IDAddEventSeparator", theYear.toString(), null, sYear);
                theAddTypes.insertOptionAfter("IDAddEventSeparator", theMonth.toString(), null, sMonth);
            }
            else
            {
                theAddTypes.insertOption(0, theYear.toString(), null, sYear);
                theAddTypes.insertOption(0, theMonth.toString(), null, sMonth);
            }
        }

        out.println(theAddTypes.toString());
        
        /*
        ** If the view selector is enabled, emit the Select View drop down.
        */
        if (WebApp.getBooleanProperty("EnableSVDD", true)) 
        {
        	String sHandler = "frmViewDay.submit();";
        	DropDownMenuButtonAMD theButton = getViewTypeButton("SelectView", "Day", sHandler, theMessages);

        	out.println(theButton.toString());
        }
        
        /*
         * Drop down the menu of calendars?
         */
        if (bDropdown)
        {
            out.println(CalHelper.getCriteriaDropDown(sCriteria, 
                                                      "frmViewDay.submit();", u==null? -1 : u.user_id));
            out.println("<LABEL CLASS=\"Invisible\" FOR=\"IDcriteria\">"+theMessages.getString("CalendarCriteria") +"</LABEL>");
        }
        else
        {
            out.println("<INPUT TYPE=\"Hidden\" NAME=\"criteria\" VALUE=\""+htmlEncode(sCriteria) +"\">");
        }
    
        out.println("</DIV>");
        out.println("</TD></TR></TABLE>");
    
        out.println("</TD><TD ALIGN=RIGHT>");
    
        SaneDate sdMonthStart= new SaneDate(sdStart.getYear(),sdStart.getMonth(),1);
        SaneDate sdMonthEnd=   new SaneDate(sdMonthStart.getJulianDate());
        sdMonthEnd.goMonth(1); // This gets us one day into next month...
        sdMonthEnd.subtract(1); // This gets us to the last day of this month.
        
        
        celf= (CalendarItemFormatter)req.getAttribute("Formatter");
        celf.setTimeZone(TimeZone.getTimeZone(sName));
        celf.setResourceBundle(theMessages);
        
        if (WebApp.getBooleanProperty("HighlightMiniMonthCalendars", false))
        {
            /*
             * Mark the days of this month that have items.
             */
            bMonths= MiniMonthCalendar.getOccurrenceMap(items, celf, sdMonthStart, sdMonthEnd, Integer.MIN_VALUE);
        }
        else
        {
            // Nothing is highlighted.
            bMonths=  new BitSet(366);
        }
    
        out.println(MiniMonthCalendar.getMonthCalendar(new SaneDate(sdStart.getJulianDate()), sdStart.getJulianDate(), true, bMonths, zDetailSafe, theLocale));

        out.println("</TD></TR>");
        
        /*
         *  Apply any additional filtering on the data that is requested and expand it for this day.
         */
        vectors= CalHelper.getDayVector(sdStart,
                                        sdStart, 
                                        CalHelper.processAdditionalFilters(items, req, u.user_id),
                                        sName,
                                        theLocale);
    
        out.println("<TR><TD COLSPAN=2>");
        
        new SaneDate(sdStart.getJulianDate()).setLocale(theLocale);
        out.println(createDayView(vectors[0], sdStart, celf, bUserEnabled, bIntegrated.booleanValue(), u, req));
        
        out.println("</TD></TR></TABLE></FORM>");
    
        if (WebApp.getBooleanProperty("AutoLegend", false))
        {
            out.println(StyleHelper.generateAutoLegend(items, theMessages, null, sdStart, sdStart).toString());
        }
        
        /*
         * Show the display time zone, linked to the preferences if the user may edit them.
         */
        if (bTZSupport)
        {
            if (u.checkSystemSecurity("tok_EditPrefs"))
            {
                out.println("<A HREF=\""+ (bIntegrated.booleanValue() ? "ChangePwd.html" : "ChangeAnonPrefs.html" ) +
                            "\" TITLE=\"" + theMessages.getString("Change") +"\">");
                out.println(sTZLabel);
                out.println("</A><BR><BR>");
            }
            else
            {
                out.println(sTZLabel +"<BR><BR>");
            }
        }
        
        /*
         * Next we need to do the add item form.
         */
        if (bUserEnabled)
        {
            CalDisplayServlet.printAddItemForm(out, session, sdStart, sCriteria, theMessages);
        }
    
        /*
         * Emit the integral stuff and the footer.
         */
        if (bIntegrated)
        {
            out.println(UserMenu.getMenuJS(req.getSession(), theMessages, u));
        }
        else
        {
            pFooter= (String)req.getAttribute("cFooter");
            if (pFooter==null)      pFooter= cFooter;
            
            if (pFooter!=null)
            {
                out.println(getFooter(pFooter, theLocale, theMessages));
            }
        }
        
        if (bIntegrated)
            out.println("</DIV>");
    
        out.println("</BODY></HTML>");
        out.close();
    }
    
    /**
     * Contains start and end times for each calitem. This helps with storage of events and the
     * displaying of them.
     */
    private static class EventTimes implements Comparable
    {
        protected final int start;
        protected final int end;
        protected final calitem ci;
        protected final boolean timeOverride;
        
        /**
         * Setup this EventTimes object. The times are in 24 hour format.  (e.g. 1300 = 1pm, 800 = 8am, etc.)
         */
        EventTimes(calitem ci, int start, int end, boolean timeOverride)
        {
            this.ci = ci;
            this.start = start;
            this.end = end;
            this.timeOverride = timeOverride;
        }
        
        public boolean equals(Object o)
        {
            if (! (o instanceof EventTimes)) return false;
            return this.ci.equals(((EventTimes)o).ci);
        }

        public int hashCode()
        {
            return ci.hashCode();
        }

        public int compareTo(Object other)
        {
            if(other == null) return 1;

            EventTimes o = (EventTimes) other;
            int startDiff = this.start - o.start;
            if (startDiff == 0) return this.end - o.end;
            return startDiff;
        }

        public boolean overlaps(EventTimes o)
        {
            boolean overlaps;
            int other[] = new int[2];
            int mine[] = new int[2];

            mine[0] = start;
            mine[1] = end;

            other[0] = o.start;
            other[1] = o.end;

            if(mine[0] == other[0])
            {
                overlaps = true;
            } else
            {
                int arrayToSwap[];
                if(mine[0] > other[0])
                {
                    arrayToSwap = other;
                    other = mine;
                    mine = arrayToSwap;
                }
                overlaps = mine[1] > other[0];
            }

            return overlaps;

        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer(128);
            sb.append(" Start=").append(this.start)
              .append(" Starting time=").append(this.ci.starting_time)
              .append(" End=").append(this.end)
              .append(" Ending_Time=").append(this.ci.ending_time)
              .append(" calitem_id=").append(this.ci.cal_item_id)
              .append(" Description=").append(this.ci.description);
            return sb.toString();
        }
    }
    
    /**
     * Transforms each calitem into an EventTimes with start/end times in 24-hour format.
     * For example, 1330 = 1:30pm, 815 = 8:15am. This conversion is done so the resulting times can be directly compared.
     * Items without times span the whole day. Times reaching outside the planner range are clipped to it
     * and marked as overridden.
     */
    List<EventTimes> getTimeList(List list, SaneDate theDate, int day_start, int day_end, CalendarItemFormatter celf)
    {
        String timeString1,timeString2;
        boolean timeOverride;
        int time1, time2;
    
        List<EventTimes> resultList = new ArrayList<EventTimes>(list.size());
        Iterator iter = list.iterator();
        Locale l = celf.getUser().getLocale();
        while (iter.hasNext())
        {
            timeOverride = false;
            calitem ci = (calitem) iter.next();
            celf.setItem(ci);

            // get the start and end time labels. A null label means that time is not given.
            timeString1 = celf.getTimeLabel(theDate, 1);
            timeString2 = celf.getTimeLabel(theDate, 2);

            if (timeString1 == null)
            {
                if (timeString2 == null)
                {
                    time1 = 0;      // No times specified
                    time2 = 2400;
                }
                else
                {
                    time2 = TimeUtils.parseTime(timeString2, l);
                    if (time2 <= day_end)
                    {
                        time1 = day_start;
                        timeOverride = true;
                    }
                    else
                    {
                        time1 = 0;      // No start time specified
                    }
                }
            }
            else
            {
                if (timeString2 == null)
                {
                    time1 = TimeUtils.parseTime(timeString1, l);
                    if (time1 < day_start)
                    {
                        time2 = 2400;   // open ended
                    }
                    else
                    {
                        // starts at or after day start; end it at the day end
                        time2 = day_end;
                        timeOverride = true;
                    }
                }
                else
                {
                    time1 = TimeUtils.parseTime(timeString1,l);
                    time2 = TimeUtils.parseTime(timeString2,l);

                    if ( time1 < day_start && time2 > day_start )
                    {
                        // starts before the start of planner
                        time1 = day_start;
                        timeOverride = true;
                    }

                    if ( time2 > day_end )
                    {
                        // ends after the end of the planner
                        time2 = day_end;
                        timeOverride = true;
                    }
                }
            }

            resultList.add( new EventTimes(ci, time1, time2, timeOverride) );
        }
        return resultList;
    }
        
    /**
     * Given a sorted list of EventTimes, distributes them into columns so that no two items
     * in the same column overlap. Each item goes into the first column that is either empty
     * or whose last item ends no later than the item starts.
     * For example, with A from 1 to 2, B from 2 to 3 and C from 1 to 3, A and B share column 0
     * and C ends up in column 1.
     */
    private List[] columnizeItems(List theList)
    {
        /** The max number of columns we allow.  If we need more than this, there's big problems */
        final int MAX_COLUMN = 64;

        ArrayList[] columns = new ArrayList[MAX_COLUMN];
        for (int x=0; x < columns.length; x++) { 
            columns[x] = new ArrayList(); 
        }
    
        // For each item in the list, iterate through the column list.  Find an empty column,
        // assign the item to that one.  If it wasn't empty, check the last item in the list 
        // see if it doesn't overlap.  If so, add it to that list!
        for (int x=0; x < theList.size(); x++) 
        {
            EventTimes et = (EventTimes) theList.get(x);
            for (int y=0; y < columns.length; y++)  
            {
                if (columns[y].isEmpty())
                {
                    columns[y].add(et);
                    break;
                }
                EventTimes lastElement = (EventTimes) columns[y].get(columns[y].size()-1);
                if (et.start >= lastElement.end)
                {
                   columns[y].add(et);
                   break;
                }
            }
        }
        
        /* Set size to MAX_COLUMN-1 in case every is non-empty (not likely) */
        int size = columns.length - 1;
        
        for (int y=0; y<columns.length; y++)
            if (columns[y].isEmpty())           { size = y; break; }
        
        List[] result = new List[size];
        System.arraycopy(columns,0,result,0,size);
        return result;
    }
    
    
    /**
     * Creates the day view that displays any events. Untimed items and items starting before the
     * planner start are listed in a box at the top, items starting after the planner end in a box
     * at the bottom, and the timed items are laid out in columns over the hourly time slots.
     */
    private String createDayView(Vector items, SaneDate date, CalendarItemFormatter celf, 
    		boolean bCheckUser, 
            boolean bIntegrated, 
            User u, HttpServletRequest req)
    {
        int day_start, day_end, iHeight;
        DateFormat df;
        TimeZone tz;
        long millis;

    	String[] sDayViewStyles = WebApp.getStylesArray(true);
        StyleHelper.stripDisplayElements(sDayViewStyles);
        
        StringBuffer nontimehtml= new StringBuffer(); 
        StringBuffer afterHoursHTML= new StringBuffer(); 
        
        int nontimed = 0, afterHours = 0;
        
        // planner range, rounded out to whole hours
        day_start = TimeUtils.parseTime(u.plannerstart == null ? "0800" : u.plannerstart, u.getLocale());
        if ((day_start%100) > 0)
        	day_start -= (day_start%100);
        
        day_end = TimeUtils.parseTime(u.plannerend == null ? "1700" : u.plannerend, u.getLocale());
        if ((day_end%100) > 0)
        {
        	day_end -= (day_end%100);
        	day_end += 100;
        }
        
        if ( day_start >= day_end || day_start == 2400 )
        {
            day_start = 800;
        }
        
        if ( day_start == 0 && day_end == 0)
        {
        	day_start = 800;
        	day_end = 2200;
        }
        
        if(day_end <= day_start)
        {
            day_end = day_start + 800;
        }
        
        // Get all items    
        List timedList = getTimeList(items, date, day_start, day_end, celf);

        // Skip the items that are NOT displayed (because of filters or other rules),
        // put the untimed and after hours ones into their own HTML and keep the rest.
        List processed = new ArrayList(timedList.size());
        
        String popArguments = "," + date.getJulianDate() + "," + bIntegrated + "," + System.currentTimeMillis();

        for (int x=0; x<timedList.size(); x++)
        {
            EventTimes et = (EventTimes) timedList.get(x);
            calitem ci = et.ci;
            celf.setItem(ci);
            if (!celf.isDisplayed()) { ;}
            else 
            {
            	String zLink;
            	
            	if (celf.getDisplayType()==2)
            	{
            		zLink="onclick=\"popItem(" + ci.cal_item_id + popArguments + ");\"";
            	}
            	else
            	{
            		zLink="";
            	}

                if (et.start >= day_start && (et.ci.starting_time != null || et.ci.ending_time != null))
                {
                    if (et.start >= day_end) 
                    {
                        afterHours++;
                        // event is after the viewing range     
                        afterHoursHTML.append("<span ")
                                      .append(CalItemAttributes.getAttributesAsHtml(ci,
                                       CalItemAttributes.Attribute.ItemTypeID,
                                       CalItemAttributes.Attribute.CalendarID))
                                      .append("><SPAN CLASS=\"TimeLabel\">");
                        celf.getLinkTitle(date, afterHoursHTML);

                        afterHoursHTML.append("</SPAN> <SPAN style=\" cursor: pointer; ");
                                      getStyle(sDayViewStyles, ci.style_id, afterHoursHTML);
                                      afterHoursHTML.append(" \" ")
                                      .append(zLink)
                                      .append('>');
                                      
                        celf.getEventDescription(date, afterHoursHTML);
                        afterHoursHTML.append("</SPAN><BR></span>\n");
                    }
                    else
                    {
                        processed.add(et);
                    }
                }
                else
            	{
                    // event is untimed or starts before the viewing range 
                    nontimed++;
                    nontimehtml.append("<span ")
                               .append(CalItemAttributes.getAttributesAsHtml(ci,
                                CalItemAttributes.Attribute.ItemTypeID,
                                CalItemAttributes.Attribute.CalendarID));
                    nontimehtml.append("><SPAN CLASS=\"TimeLabel\">");
                    celf.getLinkTitle(date, nontimehtml);

                    nontimehtml.append("</SPAN> <SPAN style=\" cursor: pointer; ");
                               getStyle(sDayViewStyles, ci.style_id, nontimehtml);
                               nontimehtml.append(" \" ")
                               .append(zLink)
                               .append('>');
                    celf.getEventDescription(date, nontimehtml);
                    nontimehtml.append("</SPAN><BR></span>\n");
                }
            }
        }
        
        StringBuffer processedHTML= new StringBuffer();
        Collections.sort(processed);

        StringBuffer html= new StringBuffer(4096);
        html.append("<DIV Class=\"Enclosure\">");

        // height of the untimed box at the top, and the height left for the time slots
        int nonTimedHeight = 0;
        int freeHeight = AREA_HEIGHT;
        if (nontimed > 0)
        {
            int boxHeight;
            if (nontimed > 5)
                boxHeight = 100;
            else
                boxHeight = nontimed*18;
            nonTimedHeight = boxHeight;
            freeHeight -= boxHeight;
	        html.append("<DIV Class=\"TimeSlot\" STYLE=\" top: 0px; height: ").append(boxHeight).append("px;");
	
	        if (nontimed > 5) html.append(" overflow:auto; ");
	        html.append("\">");
	
	        html.append(nontimehtml);
	
	        html.append("</DIV>");
        }
        
        // the after hours box goes below the time slots
        if (afterHours > 0)
        {
            int boxHeight;
            if (afterHours > 5)
                boxHeight = 100;
            else
                boxHeight = afterHours*18;
            freeHeight -= boxHeight;
            afterHoursHTML.insert(0, "<DIV CLASS=\"TimeSlot\" STYLE=\" top: "+
                                  (nonTimedHeight+freeHeight)+"px; height: "+boxHeight+"px; " +
                                  (afterHours > 5 ? " overflow: auto; ":"")+"\">");
        }
        
        // Calculate the height of an hour based on number of hours shown
        double rows = militaryToDouble(day_end) - militaryToDouble(day_start);
        int height = (int)(freeHeight / rows);
        int totalHeight = (int)(height * rows);

        // Get ready to create a time formatter
        df= WebApp.getTimeFormat(3, celf.getLocale());
        tz= TimeZone.getTimeZone(getDisplayTZ(req, u));
        df.setTimeZone(tz);
        
        // The time of the first label
        millis= date.getSQLDate().getTime() - 
                 tz.getOffset(1, 
                              date.getYear(), 
                              date.getMonth()-1, 
                              date.getDay(), 
                              date.getDOW(),
                              militaryToSeconds(day_start)*1000) +
                 militaryToSeconds(day_start)*1000;
        
        // If we are showing more than 12 hours, we need to interval by 2 hours, otherwise interval by one hour.
        int iTimeInterval= 1;
        if (rows > 12.0)
            iTimeInterval= 2;
        
        int i= 0;
        int offsets= nonTimedHeight;
        int iHour= day_start;
        while (iHour < day_end)
        {
            String sHour= df.format(new Date(millis));
            millis+= 3600000L*iTimeInterval;
            String sNextHour= df.format(new Date(millis));
 
            // Creates for each time span a TimeSlot DIV to get a border and a time label
            iHeight = height*(iHour < 2300 ? iTimeInterval : 1);

            html.append("<DIV Class=\"TimeSlot TimeSlot" + (i%2==0 ? "Even" : "Odd") + "\" STYLE=\" top: ")
                .append(offsets)
                .append("px; ")
                .append("height: ")
                .append(iHeight)
                .append("px; ");
            if (bCheckUser)
            {
            	html.append("cursor: pointer; \" onclick=\"addNewItem('")
            	    .append(date.toString())
            	    .append("','")
            	    .append(date.toString())
            	    .append("','")
            	    .append(sHour)
            	    .append("','")
            	    .append(sNextHour)
            	    .append("');\"");
            }
            else
            {
            	html.append('"');
            }
            html.append('>');
            
            // dotted line in the middle of the slot, then the time label
            html.append("<DIV CLASS=TimeSlot STYLE=\"height: 8px; border-bottom: none; border-top-style: dotted; left: 60px; width:590px; top:")
                .append(iHeight/2)
                .append("px;\"></DIV>")
                .append("<SPAN CLASS=\"TimeLabel\">")
                .append(sHour)
                .append("</SPAN>")
                .append("</DIV>");
            
            offsets+= height*iTimeInterval;
            iHour+= iTimeInterval*100;
            i++;
        }
        
        // emit a vertical line
        html.append("<DIV CLASS=Divider STYLE=\"height: ").append(totalHeight-1).append("px; top: ")
            .append(nonTimedHeight+2).append("px; \"></DIV>");
        
        // Print out the active elements
        if (processed.size()>0)
        {
        	processCalendarItemListForClass(processed, date, celf, processedHTML, nonTimedHeight, height, day_start, day_end, bIntegrated, sDayViewStyles);
            html.append(processedHTML);
        }

        if( afterHours > 0) {
        	
        	html.append(afterHoursHTML);
        	html.append("</DIV>");
        }
    
        // print out the end
        html.append("</DIV>");
        
        return html.toString();
    }

    /*
     * Turn time in military format to decimal hours.
     */
    private double militaryToDouble(int i)
    {
    	int minutes= i%100;
    	return i/100 + minutes/60.0;
    }

    /*
     * Turn time in military format to seconds into the day.
     */
    private int militaryToSeconds(int i)
    {
    	return (i/100)*3600 + (i%100)*60;
    }

    /*
     *  Do the start and end time both fall on whole multiples of the time interval, counted from the start of the day view?
     */
    private static boolean isEventWholeInterval(int startOfToday, int iTimeInterval, int start_time, int end_time) 
    {
    	return ((start_time- startOfToday)%(iTimeInterval*100) == 0 & (end_time- startOfToday)%(iTimeInterval*100)==0);
    }
    
    /**
     * Processes a set of timed records and puts them in the result StringBuffer.
     * They also inherit a style based on the array of styles passed to this method
     * as simple dynamic styles.
     */
    private void processCalendarItemListForClass(List timedList, SaneDate date, CalendarItemFormatter celf, 
                                          StringBuffer result,
                                          int iTopOffset,
                                          int iHourHeight,
                                          int startTimeTable, int endTimeTable,
                                          boolean bIntegrated,
                                          String afStyles[])
    {
        List allCols[] = columnizeItems(timedList);

        // The width of each column is equal to the available area width divided
        // by the number of columns. The border must be subtracted because a standard HTML
        // DIV will render at the borders off the div, not just the inside.
        int WIDTH = AREA_WIDTH/allCols.length-PADDING_PIXELS-4-BORDER_PIXELS;

        // Time slots are two hours wide when more than 12 hours are shown.
        int iTimeInterval= (endTimeTable-startTimeTable) > 1200 ? 2 : 1;
        
        EventTimes et;
                
        for(int x=0;x<allCols.length;x++) 
        {
            List currentCol = allCols[x];
            
            for (int y=0;y<currentCol.size();y++)
            {
                et = (EventTimes) currentCol.get(y);
                calitem ci = et.ci;

                celf.setItem(et.ci);

                // Calculate the event duration and its offset from the top, in hours
                double duration = militaryToDouble(et.end) - militaryToDouble(et.start);
                if (duration < 0.5)
                    duration = 0.5;
                double offsetHours = militaryToDouble(et.start) - militaryToDouble(startTimeTable);
                int iTopOffsetHere= iTopOffset + (int)(offsetHours*iHourHeight + 2.0);

                result.append("<DIV Class=\"Event\" ");
                
                result.append("style=\" ");
                
                result
                      // subtract four for left and right border which is 2 pixels each 
                      .append("height: ")
                      .append((int)(iHourHeight*(duration+offsetHours))-iTopOffsetHere+iTopOffset-4-1)
                      .append("px; ")

                      // Width and offset of the x coordinate
                      .append("width: ")
                      .append(WIDTH)
                      .append("px; ")
                      .append("top: ")
                      .append(iTopOffsetHere)
                      .append("px; ")
                      .append("left: ")
                      .append((LEFT_START + x*(WIDTH+4+PADDING_PIXELS)))
                      .append("px; ");

              	if (celf.showLink())
              		result.append("cursor: pointer; ");

              	// Get the style CSS and add that
              	getStyle(afStyles, ci.style_id, result);

              	result.append('"')
              	      .append(CalItemAttributes.getAttributesAsHtml(ci,
                            CalItemAttributes.Attribute.ItemTypeID,
                            CalItemAttributes.Attribute.CalendarID));
                                
              	if (celf.showLink())
              	{
              		result.append(" onclick=\"popItem(")
              		      .append(ci.cal_item_id)
              		      .append(',')
              		      .append(date.getJulianDate())
              		      .append(',')
              		      .append(bIntegrated)
              		      .append(',')
              		      .append(System.currentTimeMillis())
              		      .append(");\"");
              	}
              	
                result.append('>');

                // if the times do not fall on the time slots, or were clipped,
                // print them out for the event
                if (!isEventWholeInterval(startTimeTable, iTimeInterval, et.start, et.end) || et.timeOverride )
                {
                	celf.getLinkTitle(date, result);
                	result.append(' ');
                }

                celf.getEventDescription(date, result);

                /*
                ** Put the long description. Unless rich text is enabled, line returns are replaced with <br>
                */
                if (ci.long_description!=null && celf.getDisplayType()==2)
                {
                    MHBuffer mb= new MHBuffer(ci.long_description.length()<<1);
                    
                    mb.append(ci.long_description);
                    
                    if (!WebApp.getBooleanProperty("EnableRichText"))
                    {
                        mb.replace("\n", "<BR>\n");
                    }
                    
                    result.append("<BR><BR>\n");
                    result.append(mb.toString());
                    result.append('\n');
                }
                result.append("</DIV>\n");            
            }
        }
    }
}
