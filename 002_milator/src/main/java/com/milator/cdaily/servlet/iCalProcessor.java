/*
 * Serves iCalendar feeds: a request URI that yields a positive item ID gets a text/calendar body,
 * and any other URI gets an HTML listing of the feed URLs for the effective user. For a feed,
 * doGet checks view permission and the If-None-Match result. processICalFile then picks a feed
 * name and description by item type, loads and filters the items, hands the current ones to an
 * iCalExporter, and writes its output as UTF-8, with Last-Modified and ETag taken from the newest
 * item update. The same bytes may also be saved gzip-compressed in a log directory named by a
 * WebApp property. POST is handled exactly as GET.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CacheManager;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.Exporter;
import com.milator.cdaily.support.exporting.iCalExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * iCalendar processor
 */
public class iCalProcessor extends ExportProcessor {

    private final static boolean DEBUG = false;

    @Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		doGet(req, res);
	}

    @Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ParameterParser parser;
        parser = new ParameterParser(req, "UTF-8");

        // integral is true only when the parameter equals "1". It is passed on to the URL listing.
        boolean integral = parser.parameterEquals("integral", "1");
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle msg = getResourceBundle(locale);

        User effectiveUser = getEffectiveUser(req, res, parser, msg, locale);
		if (effectiveUser == null) return;	// We've been redirected; bail.

        // The item ID and type both come from the URI path, not from query parameters.
        String[] itemDescription = convertURItoArray(req.getRequestURI());
        int itemID = getItemID(itemDescription);
        int itemType = getItemType(itemDescription);

        if (itemID > 0){
            // Only an explicit false answers 304 Not Modified; null and true both send the file.
            Boolean shouldReturnFile = checkIfNoneMatch(req);
            // Types 32780 and -1 skip the tok_View check. Every other type needs it, and a refusal
            // sends 403 with no body.
            if (itemType != 32780 && itemType != -1 &&
                !effectiveUser.checkSecurity(itemType, itemID, "tok_View") ) {
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else {
                if (shouldReturnFile != null && !shouldReturnFile) {
                    res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                } else
                    processICalFile(req, res, itemType, itemID, msg, effectiveUser);
            }
            // Runs after every feed outcome, including 403 and 304.
            conditionallyInvalidateSession(req, parser);
            return;
        }
        // if it has shown down here, provide a list of URL's that are available for the current user
        setContentType(res);
        setNoCache(res);
        res.setDateHeader("Last-Modified", System.currentTimeMillis());            // so we don't get 304s
        PrintWriter out = getPrintWriter(req, res);
        writeURLListing(Exporter.ExportType.ICAL, req, parser, msg, locale, integral, out, effectiveUser);
        out.close();


        // a plugin client asked for the listing, so mark the plugin cache dirty
        String userAgent = req.getHeader("User-Agent");
        // The case-insensitive pattern matches any User-Agent containing -Plugin anywhere, for
        // example one containing x-PLUGIN.
        if (userAgent != null && userAgent.matches("(?i).*-Plugin.*")) {
            CacheManager.markPluginCacheDirty();
        }


    }

    /**
     * Builds and writes the calendar body. urlProcType picks the feed name and which items
     * getItems returns, and itemID names the item.
     */
    private void processICalFile(HttpServletRequest req, HttpServletResponse res, int urlProcType,
                                 int itemID, ResourceBundle msg, User effectiveUser) throws IOException {

        String dtwhen = req.getParameter("dtwhen");

        // build the exporter object with any parameters that are set
        iCalExporter iCal = new iCalExporter();
        iCal.setResourceBundle(msg);
        iCal.setDefaultTimeZone(WebApp.getTimeZone().getID()); // fallback in case it doesn't come in on the data
        // Each request flag sets one bit: noresourcesindesc 1, nodefaultcontact 2, htmldescription
        // 4, so all three together give 7.
        int options = 0;
        if ("1".equals(req.getParameter("noresourcesindesc")))
            options |= 1;
        if ("1".equals(req.getParameter("nodefaultcontact")))
            options |= 2;
        if ("1".equals(req.getParameter("htmldescription")))
            options |= 4;

        // by default, start loading one month back
        int startJulian;
        // include_past=1 drops the lower bound by using Integer.MIN_VALUE. Otherwise the start is
        // the Julian date one month before today.
        if ("1".equals(req.getParameter("include_past")))
            startJulian = Integer.MIN_VALUE;
        else {
            SaneDate minusOneMonth = new SaneDate();
            minusOneMonth.goMonth(-1);
            startJulian = minusOneMonth.getJulianDate();
        }
        // always load to the end of time
        int endJulian = Integer.MIN_VALUE;

        iCal.setOptions(options);
        // The user is handed to the exporter only when enabled.
        if (effectiveUser.isEnabled())
            iCal.setEffectiveUser(effectiveUser);

        int managerID = 0;
        Boolean approved = getApprovedFlag(req, effectiveUser);



        switch (urlProcType) {
            // Type -1 takes dtwhen as a Julian instance date. A non-numeric dtwhen is reset to
            // null, which later turns recurrence export back on.
            case -1:
                iCal.setFeedTTL(Integer.MIN_VALUE);
                // Set the instance date.
                if (dtwhen != null) {
                    try {
                        iCal.setInstanceDate(new SaneDate(Integer.parseInt(dtwhen)));
                    } catch (NumberFormatException ex) {
                        dtwhen = null;
                    }
                }
                break;
            case 32768:  // calendar
                calendar cal = new calendar(itemID);
                iCal.setCalendarName(cal.name);
                iCal.setCalendarDescription(cal.long_description);
                break;
            case 32770:  // Resource type
                resourcetype rType = new resourcetype(itemID);
                iCal.setCalendarName(rType.type_description);
                break;
            case 32771:  // resource
                resource r = new resource(itemID);
                iCal.setCalendarName(r.resource_name);
                iCal.setCalendarDescription(r.description);
                break;
            case 32772:  // calitem type
                calitemtypes cITypes = new calitemtypes(itemID);
                iCal.setCalendarName(cITypes.description);
                break;
            case 32784:  // location
                location l = new location(itemID);
                iCal.setCalendarName(l.location_name);
                iCal.setCalendarDescription(l.getCompleteLocationString());
                break;
            default:
                break;
        }
        // Loads the items in the chosen range, then runs them through doBulkLoadAndFilter for this
        // user before any formatting.
        Vector items = doBulkLoadAndFilter(getItems(urlProcType, itemID, approved, effectiveUser, req,
                                            startJulian, endJulian), effectiveUser.user_id, req);
        calitem cal_Item;
        CalendarItemFormatter cFormatter = getCalendarItemFormatter(urlProcType, itemID, effectiveUser);

        // set the include recurring flag in the exporter
        // if this is being run in instance mode, no recurrences will be returned since they
        // aren't appropriate outside of the master file.  Events will have to be
        // individually returned that cover the desired range.
        iCal.setIncludeRecurrence(dtwhen == null);

        if (iCal.getIncludeRecurrence())
        	iCal.setDefaultTimeZone(WebApp.getTimeZone().getID());

        long lastUpdate = Long.MIN_VALUE;
        for (Object item : items) {
            cal_Item = (calitem) item;
            cFormatter.setItem(cal_Item);
            int dt = cFormatter.getDisplayType();

            boolean include = false;
            // Only display types 2 and 3 from the formatter start as included. The end-date test
            // below can only turn an included item off, never on.
            if (dt == 2 || dt == 3) include = true;

            // don't return anything that has already ended (item types 3 and 4 excepted)
            if (cal_Item.ending_date != null && cal_Item.getType() != 3
                    && cal_Item.getType() != 4) {
                // Today is taken in the user's display time zone, so an item ending on today's
                // Julian day is kept and one that ended the day before is dropped.
                SaneDate endCheck = new SaneDate(TimeZone.getTimeZone(getDisplayTZ(req, effectiveUser)), getNegotiatedLocale(req));
                if (include && cal_Item.ending_date.getJulianDate() >= endCheck.getJulianDate())
                    include = true;
                else
                    include = false;
            }
            // if this item's last update was more recent than the previous, use the new one
            if (cal_Item.last_update != null && cal_Item.last_update.getTime() > lastUpdate) {
                lastUpdate = cal_Item.last_update.getTime();
            }

            if (include) {
            	iCal.setCalItem(cal_Item);
            }

        }
        OutputStream out = getOutputStream(req, res);
        res.setContentType("text/calendar; charset=utf-8");
        // set the Last-Modified and ETag headers
        if (lastUpdate != Long.MIN_VALUE) {
            res.setDateHeader("Last-Modified", lastUpdate);
            setETag(res, lastUpdate);
        }

        // The body is encoded once, so the client and the optional log file get identical bytes.
        byte [] bytes = iCal.toString().getBytes("UTF-8");
        out.write(bytes);
        out.close();

        // When iCalendarExportLog names a directory, each response is also saved gzip-compressed
        // under a millisecond-timestamp file name. A write failure is only logged, because the
        // client response is already closed.
        if (WebApp.getProperty("iCalendarExportLog") != null) {
            StringBuilder fileName = new StringBuilder(128);
            SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss-SSS", Locale.ENGLISH);
            fileName.append("iCalendar-Export-").append(dFormat.format(new Date())).append(".ics.z");
            try {
                File logDir = new File(WebApp.getProperty("iCalendarExportLog"));
                File logFile = new File(logDir, fileName.toString());
                OutputStream fout = new GZIPOutputStream(new FileOutputStream(logFile));
                fout.write(bytes);
                fout.close();
            } catch (IOException e) {
                WebApp.log("Creating iCalendar ExportLog", e);
            }
        }

    }

}
