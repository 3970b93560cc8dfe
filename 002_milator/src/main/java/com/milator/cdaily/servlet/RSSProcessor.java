package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CacheManager;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.Exporter;
import com.milator.cdaily.support.exporting.RSSExporter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RSS processor: RSS.html lists the feeds the user may read, and
 * rss/&lt;type&gt;_id/&lt;id&gt;.xml is the RSS 2.0 feed of the events of one
 * calendar, location, event type, resource type or resource.
 * <p>
 * Parameters of the feed: the start and end (or dayspan) of the date range, as
 * for the other exports (RSSDefaultDaySpan days from today by default), and
 * maxcount (RSSDefaultMaxCount by default).
 */
public class RSSProcessor extends ExportProcessor {

    @Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ParameterParser parser = new ParameterParser(req, "UTF-8");

        boolean integral = parser.parameterEquals("integral", "1");
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle msg = getResourceBundle(locale);

        User effectiveUser = getEffectiveUser(req, res, parser, msg, locale);
		if (effectiveUser == null) return;	// We've been redirected; bail.

        String[] itemDescription = convertURItoArray(req.getRequestURI());
        int itemID = getItemID(itemDescription);
        int itemType = getItemType(itemDescription);

        if (itemID > 0) {
            Boolean shouldReturnFile = checkIfNoneMatch(req);
            if (itemType != 32780 && itemType != -1 &&
                !effectiveUser.checkSecurity(itemType, itemID, "tok_View")) {
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else {
                if (shouldReturnFile != null && !shouldReturnFile) {
                    res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                } else
                    processRSSFile(req, res, parser, itemType, itemID, msg, locale, effectiveUser);
            }
            conditionallyInvalidateSession(req, parser);
            return;
        }
        // otherwise provide the list of feeds that are available for the current user
        setContentType(res);
        setNoCache(res);
        res.setDateHeader("Last-Modified", System.currentTimeMillis());            // so we don't get 304s
        PrintWriter out = getPrintWriter(req, res);
        writeURLListing(Exporter.ExportType.RSS, req, parser, msg, locale, integral, out, effectiveUser);
        out.close();

        // a plugin client asked for the listing, so mark the plugin cache dirty
        String userAgent = req.getHeader("User-Agent");
        if (userAgent != null && userAgent.matches("(?i).*-Plugin.*")) {
            CacheManager.markPluginCacheDirty();
        }
    }

    private void processRSSFile(HttpServletRequest req, HttpServletResponse res, ParameterParser parser,
                                int urlProcType, int itemID, ResourceBundle msg, Locale locale,
                                User effectiveUser) throws IOException {

        SaneDate[] dates = getStartEndDates(null, null, parser, locale);
        SaneDate start = dates[0];
        SaneDate end = dates[1];

        CalendarItemFormatter cFormatter = getCalendarItemFormatter(urlProcType, itemID, effectiveUser);
        cFormatter.setLocale(locale);
        cFormatter.setResourceBundle(msg);

        RSSExporter rss = new RSSExporter(effectiveUser, cFormatter);
        rss.setMaxCount(parser.getIntParameter("maxcount", WebApp.getIntProperty("RSSDefaultMaxCount", 12)));
        rss.setDefaultTimeZone(WebApp.getTimeZone());
        rss.setURLBase(WebApp.getURLBase(req));

        String name = null;
        String description = null;
        switch (urlProcType) {
            case 32768:  // calendar
                calendar cal = new calendar(itemID);
                name = cal.name;
                description = cal.long_description;
                break;
            case 32770:  // Resource type
                resourcetype rType = new resourcetype(itemID);
                name = rType.type_description;
                break;
            case 32771:  // resource
                resource r = new resource(itemID);
                name = r.resource_name;
                description = r.description;
                break;
            case 32772:  // calitem type
                calitemtypes cITypes = new calitemtypes(itemID);
                name = cITypes.description;
                break;
            case 32784:  // location
                location l = new location(itemID);
                name = l.location_name;
                description = l.getCompleteLocationString();
                break;
            default:     // a single event
                name = new calitem(itemID).description;
                break;
        }
        String link = WebApp.getURLBase(req) + "View.html";
        if (urlProcType != -1 && urlProcType != 32780)
            link += "?" + candidatetokens.getTypeKeyFieldName(urlProcType) + "=" + itemID;
        rss.setChannel(name, link, description);

        Vector<calitem> items = doBulkLoadAndFilter(getItems(urlProcType, itemID, getApprovedFlag(req, effectiveUser),
                effectiveUser, req, start.getJulianDate(), end.getJulianDate() - start.getJulianDate()),
                effectiveUser.user_id, req);

        long lastUpdate = Long.MIN_VALUE;
        for (calitem item : items) {
            // if this item's last update was more recent than the previous, use the new one
            if (item.last_update != null && item.last_update.getTime() > lastUpdate)
                lastUpdate = item.last_update.getTime();
        }

        byte[] bytes = rss.processEvents(items, start, end).getBytes("UTF-8");

        res.setContentType("application/rss+xml; charset=utf-8");
        // set the Last-Modified and ETag headers
        if (lastUpdate != Long.MIN_VALUE) {
            res.setDateHeader("Last-Modified", lastUpdate);
            setETag(res, lastUpdate);
        }
        OutputStream out = getOutputStream(req, res);
        out.write(bytes);
        out.close();
    }

}
