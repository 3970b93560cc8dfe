/*
 * Writes a week of calendar events as an HTML table, one nested table per day. doGet resolves the
 * user, display time zone and locale, takes the event list and start date from request attributes
 * or falls back to CalHelper and the current week, drops out-of-range items, bulk loads resources
 * and attachments, filters, and splits the items into per-day vectors. It then walks the days,
 * advancing one shared SaneDate, and for each displayed item asks the request's
 * CalendarItemFormatter for time labels, link title and description. Output goes to a writer
 * supplied through the "out" attribute when the page is embedded, otherwise to the response
 * writer, which is closed at the end.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.CalItemAttributes;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.SocialNetworkHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Lists calendar events that occur in a given week. The week is seven
 *  days, or only the five weekdays if weekends are ignored in the properties.
 */
public class OutputCurrentWeek extends CalDisplayServlet
    {

    /**
     *  Calling definition
     *
     *@param  request              input
     *@param  response             output
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException
        {
        MHBuffer sbSuffix = new MHBuffer(256);
        String[] styles = WebApp.getStylesArray();
        StringBuffer sbLabel = new StringBuffer(256);
        StringBuffer sbTemp = new StringBuffer(256);
        StringBuffer sbMain = new StringBuffer(512);
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle oCate = getResourceBundle(locale);

        Boolean bIntegrated = (Boolean) request.getAttribute("bIntegrated");
        // A missing bIntegrated attribute counts as false; its negation is passed to getUser, and
        // the value is also written into popup links.
        if (bIntegrated == null) bIntegrated = Boolean.FALSE;

        User usr = getUser(request, response, !bIntegrated);
        // With no user resolved the method returns before writing anything.
        if( usr == null )
            return;
        TimeZone tz = TimeZone.getTimeZone(getDisplayTZ(request, usr));
        // Today's Julian day in the display time zone; each day whose Julian day matches gets the
        // MHVWToday table class instead of MHVWDay.
        int iToday = new SaneDate(tz, locale).getJulianDate();

        PrintWriter out;
        boolean bCleanOut = false;
        // IgnoreWeekends shortens both the day loop and the finish date to five days.
        int totalDays = 7;
        if (WebApp.getBooleanProperty("IgnoreWeekends"))
            totalDays = 5;


        // A caller can hand in its own writer; bCleanOut records that the writer came from the
        // response so only that one is closed at the end.
        out = (PrintWriter) request.getAttribute("out");
        if( out == null )
            {
            out = response.getWriter();
            bCleanOut = true;
            }

        Vector vTemp;
        Vector vItems;
        int i, j;
        calitem ciTemp;
        String sTemp;

        vItems = (Vector) request.getAttribute("ItemVector");
        // A supplied ItemVector is removed from the request once taken; otherwise items are
        // fetched through CalHelper.
        if (vItems == null) vItems = CalHelper.getItemVectorAndOptions(request, locale);
        else request.removeAttribute("ItemVector");
        // ShowStop must be present, since unboxing a missing attribute throws
        // NullPointerException.
        boolean bShowStop = ((Boolean) request.getAttribute("ShowStop")).booleanValue();
        String sDiag = (String) request.getAttribute("Title");
        SaneDate sdDay;
        // Without sdStart the week begins at today reset to the start weekday, and sdDay is a
        // clone; with a supplied sdStart, sdDay is the same object, so the day loop's add(1) also
        // moves the caller's date.
        SaneDate sdStart = (SaneDate) request.getAttribute("sdStart");
        if( sdStart == null )
            {
            sdStart = new SaneDate (tz, locale);
            sdStart.resetToStartDow();
            sdDay = (SaneDate) sdStart.clone();
            }
        else
            sdDay = sdStart;

        // Steps past Saturday (7) and Sunday (1); a week starting on Saturday moves forward two
        // days to Monday.
        if (totalDays == 5)
            {
            // skip Saturday (7) and Sunday (1)
            while (sdDay.getDOW() == 7 || sdDay.getDOW() == 1)
                sdDay.add(1);
            }

        Vector[] vOut;

        // The formatter must already be on the request; it is reused for every item through
        // setItem.
        CalendarItemFormatter formatter = (CalendarItemFormatter) request.getAttribute("Formatter");
        formatter.setResourceBundle(oCate);
        formatter.setTimeZone(tz);
        sdStart.setLocale(locale);
        sdDay.setLocale(locale);

        // Last displayed day: start plus totalDays minus one, so a Monday at Julian day J with
        // five days ends at J+4, a Friday.
        SaneDate sdFinish = new SaneDate(sdDay.getJulianDate() + totalDays - 1);
        // Narrows the items to the date range before the bulk resource and attachment loads.
        vItems = CalHelper.doPassOneEliminations(vItems, sdDay, sdFinish);


        // load resources and attachments, then get rid of things based on any
        // specialty filters while splitting the items into days.
        calitemresource.bulkLoadResources(vItems, usr.user_id, "tok_View");
        calitemattachments.bulkLoadAttachments(vItems);
        // vOut holds one vector per day counted from sdDay, so vOut[i] is the i-th printed day.
        vOut = CalHelper.getDayVector(sdDay, sdFinish, CalHelper.processAdditionalFilters(vItems, request, usr.user_id), true, tz.getID(), locale);


        out.println("<TABLE summary=\"" + oCate.getString("TableLayout") + "\" Class=MHVWData>");
        out.println("<THEAD>");
        MessageFormat mfWeekOf = new MessageFormat(oCate.getString("WeekOf"));
        mfWeekOf.setLocale(locale);
        sbLabel.setLength(0);
        // The week label uses the WeekOf pattern with sdDay's date, but is only printed when a
        // Title attribute is set.
        mfWeekOf.format(new Object[]{sdDay.toLongString(oCate.getString("WeekOfDateFormat"), locale)}, sbLabel, null);

        if (sDiag != null)
            out.println("<TR><TH Class=MHVWWeekLabel>" + sbLabel.toString() + "</TH></TR>");

        sbLabel.setLength(0);
        out.println("</THEAD><TBODY>");
        MHBuffer sbTime = new MHBuffer(16);

        // inline event detail preference
        boolean bInline = usr.isPrefSet(65536);
        String sPreTime;
        // hFullDetail, hCustomObjectCache and selectedItems live across all days and are passed to
        // ViewList.getInlineEventDetail for every inline item.
        HashMap<String, Map<Integer, Boolean>> hFullDetail = new HashMap();

        // cache for custom field data
        HashMap hCustomObjectCache = null;

        // The custom field cache exists only with the custom fields feature; otherwise null is
        // passed on.
        if (WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS))
            hCustomObjectCache = new HashMap();


        Map<Integer, resource> resourceHash;
        // Resources the user can view, turned into a map by CollectionsUtil.collectionToMap; an
        // empty map when the resources feature is off.
        if (WebApp.isFeatureEnabled(Feature.RESOURCES))
            resourceHash = CollectionsUtil.collectionToMap(resource.getItemsUserCanView( usr.user_id ));
        else
            resourceHash = Collections.emptyMap();


        boolean showItemResources = formatter.getIncludeResources();

        // With no viewable resources, resource display is switched off in the formatter for the
        // whole page.
        if( showItemResources && resourceHash.isEmpty() )
            {
            showItemResources= false;
            formatter.setIncludeResources(false);
            }

        // Starts empty; it is consulted per item to choose resource display and an HREF or NAME
        // anchor, and is passed to getInlineEventDetail.
        Set<calitem> selectedItems = new HashSet(vItems.size()<<4);
                        
        MessageFormat mfNew = new MessageFormat(oCate.getString("GoDayView")  );
        SocialNetworkHelper shelper = null;
        // The social helper exists only when EnableAddThis is true; its page-level code is printed
        // after the table.
        if( WebApp.getBooleanProperty( "EnableAddThis", false))
            shelper = SocialNetworkHelper.getInstance(getServletContext(), locale);


        // Loop through each day of the week and print out the results
        for (i = 0; i < totalDays; i++)
            {
            j = 0;
            // Reset per day so the first timed item of each day always shows its time.
            int iLastTime = 0;

            out.println("<TR><TD><TABLE summary=\"" + oCate.getString("TableLayout") + "\" " +
                    "Class=MHVW" + ((iToday == sdDay.getJulianDate()) ? "Today" : "Day") + '>');
            out.print("<THEAD><TR><TD Class=MHVWDayHead Colspan=2>");
            // The day header links to the day view for that single day: span=1, start set to its
            // Julian day, plus any URLOptions.
            out.println("<A TITLE=\"" + mfNew.format(new String[]{sdDay.toString()}, new StringBuffer(), null).toString() +
                    "\" class=\"MHVWDayHeadSpan\" HREF=\"" +
                    WebApp.getDayViewName() + "?span=1&amp;start=" + sdDay.getJulianDate() + valueOrEmpty(request.getAttribute("URLOptions")) + "\">");

            out.println(sdDay.toLongString(oCate.getString("WeekViewDayLabel"), locale));
            out.println("</A>");

            out.println("</TD></TR></THEAD>");

            out.println("<TBODY>");
            // A day with no items prints the NoEventLabel row.
            if (vOut[i].isEmpty())
                {
                sTemp = "<TR><TD Class=MHVWDataCell COLSPAN=2><SPAN Class=NoEvents>" + oCate.getString("NoEventLabel") + "</SPAN></TD></TR>";
                out.println(sTemp);
                }
            else
                {


                // sbMain is cleared per day, collects all item rows, and is printed once after the
                // item loop.
                sbMain.setLength(0);

                vTemp = vOut[i];

                for (j = 0; j < vTemp.size(); j++)
                    {
                    ciTemp = (calitem) vTemp.elementAt(j);

                    formatter.setItem(ciTemp);
                    // Items the formatter reports as not displayed produce no row.
                    if (!formatter.isDisplayed()) continue;

                    // In inline mode with resources on, resources are shown only for items already
                    // in selectedItems.
                    if (bInline && showItemResources)
                        if (selectedItems.contains(ciTemp)) formatter.setIncludeResources(true);
                        else formatter.setIncludeResources(false);


                    // and spit it out!
                    sPreTime = (formatter.getTimeLabel(sdDay, 1));

                    // The start label is parsed to a number so successive items' times can be
                    // compared.
                    int iThisTime = TimeUtils.parseTime(sPreTime, locale);

                    sbTime.setLength(0);
                    // With stop times each row shows start and stop joined by " - ", either one
                    // alone, or a non-breaking space when neither exists.
                    if (bShowStop)
                        {
                        if (sPreTime != null)
                            sbTime.append(sPreTime);

                        sPreTime = formatter.getTimeLabel(sdDay, 2);
                        if (sPreTime != null)
                            sbTime.append(" - ").append(sPreTime);

                        if (sbTime.length() == 0)
                            sbTime.append("&nbsp;");


                        sbMain.append("<TR><TD style=\"padding-top:4px;\" Class=MHVWTimeCell VAlign=Top>" +
                                "<Span Class=MHVWTimeLabel>").append(sbTime).append("</Span></TD><TD Class=MHVWDataCell>");
                        }
                    else
                        {
                        sbMain.append("<TR>");

                        // only show the time when it differs from the previous item
                        if (iThisTime != iLastTime && sPreTime != null)
                            {
                            sbTime.append(sPreTime);
                            sbTime.replace(" ","&nbsp;");

                            sbMain.append("<TD style=\"padding: 4px;\" Class=MHVWTimeCell VAlign=Top>" +
                                    "<Span Class=MHVWTimeLabel>").append(sbTime).append("</Span></TD>");
                            }
                        else
                            sbMain.append("<TD>&nbsp;</TD>");

                        sbMain.append("<TD Class=MHVWDataCell VAlign=Top>");

                        // leave stuff for below
                        iLastTime = iThisTime;
                        }


                    // Wraps the item in a span carrying its item type and calendar id attributes.
                    sbMain.append("<span ").append(CalItemAttributes.getAttributesAsHtml(ciTemp, CalItemAttributes.Attribute.ItemTypeID, CalItemAttributes.Attribute.CalendarID)).append('>');
                    if (formatter.showLink())
                        {
                        sbMain.append("<A Class=\"MHVWItemLink");
                        // Unapproved items get the extra UnapprovedEvent class.
                        if(ciTemp.approved != 1 ) sbMain.append(" UnapprovedEvent");
                        sbMain.append("\" ");

                        getStyle(styles, ciTemp.style_id, sbMain);

                        // inline detail links to the item's anchor, otherwise
                        // the item opens as a popup
                        if( bInline )
                            {
                            if (selectedItems.contains(ciTemp))
                                sbMain.append(" HREF=\"#CI_").append(ciTemp.cal_item_id).append("\" ");
                            else
                                sbMain.append(" NAME=\"CI_").append(ciTemp.cal_item_id).append("\" ");
                            }
                        else
                            sbMain.append(" HREF=\"JavaScript:popItem(").append(ciTemp.cal_item_id).append(',').append(sdDay.getJulianDate()).append(',').append(bIntegrated).append(");\" ");

                        sbTemp.setLength(0);
                        formatter.getLinkTitle(sdDay,sbTemp);
                        // The TITLE attribute is written only when the formatter produced a
                        // non-empty title.
                        if( sbTemp.length()>0)
                            sbMain.append("TITLE=\"").append( sbTemp).append('"');
                        }
                    else
                        {
                        // Items without a link get an inner SPAN with the same attributes and
                        // style, closed after the description.
                        sbMain.append("<SPAN CLASS=\"MHVWItemNoLink\"").append(CalItemAttributes.getAttributesAsHtml(ciTemp, CalItemAttributes.Attribute.ItemTypeID, CalItemAttributes.Attribute.CalendarID));
                        getStyle(styles, ciTemp.style_id, sbMain);
                        }
                    
                    sbMain.append('>');


                    // append the event description

                    formatter.getEventDescription(sdDay, sbMain);

                    if (formatter.showLink())
                        {
                        sbMain.append("</A>");

                        // Inline detail markup is appended right after the closing anchor, inside
                        // the item's span.
                        if (bInline)
                            ViewList.getInlineEventDetail(request, sdDay, sbMain, locale, oCate, bIntegrated, selectedItems, hFullDetail, resourceHash, ciTemp, usr, hCustomObjectCache, shelper);

                        }
                    else
                        sbMain.append("</SPAN>"); // finished with the main part.

                    sbMain.append("</span>");
                    if (sbSuffix.length() > 0)
                        sbMain.append("&nbsp;&nbsp;-").append(sbSuffix);

                    sbMain.append("<BR>");

                    sbMain.append("</TD></TR>");
                    }
                out.print(sbMain.toString());
                }

            out.println("</TBODY>");
            out.println("</TABLE></TD></TR>");
            // Moves the shared date to the next day; this also moves sdStart when it came from the
            // request.
            sdDay.add(1);
            }

        out.println("</TBODY></TABLE>");

        if (shelper != null ) out.println(shelper.getSingleItemPageLevelCode());

        // Only a writer taken from the response is closed; a caller's writer stays open for
        // further output.
        if (bCleanOut) out.close();
        }
    }
