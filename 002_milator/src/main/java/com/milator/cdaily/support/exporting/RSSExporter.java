package com.milator.cdaily.support.exporting;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.RecurrenceInstances;
import com.milator.cdaily.business.RecurrenceInstances.RecurrenceInstance;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An exporter for the RSS 2.0 format.
 * <p>
 * The exporter builds one channel with an item for each occurrence of the
 * events in the date range, soonest first, cut to the most entries of the feed.
 * Each item links to the event's details.
 */
public final class RSSExporter extends Exporter
{
	private Locale lc;
	private CalendarItemFormatter cif;

	private int maxCount = Integer.MAX_VALUE;
	private TimeZone tzDef = null;

	private String channelTitle = null;
	private String channelLink = null;
	private String channelDescription = null;
	private String urlBase = null;

	private DateFormat dfFullDateTime;
	private DateFormat dfFullDate;
	private DateFormat dfPubDate;

	private StringBuilder sb = null;

	public RSSExporter(User u, CalendarItemFormatter cif)
	{
		lc = cif.getLocale();

		TimeZone tz = cif.getTimeZone();
		dfFullDateTime = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.SHORT, lc);
		dfFullDateTime.setTimeZone(tz);

		dfFullDate = DateFormat.getDateInstance(DateFormat.LONG, lc);
		dfFullDate.setTimeZone(tz);

		dfPubDate = TimeUtils.getRSS2DateFormatter(tz);

		setEffectiveUser(u);
		this.cif = cif;
	}

	public RSSExporter setMaxCount(int maxCount)
	{
		this.maxCount = maxCount > 0 ? maxCount : Integer.MAX_VALUE;
		return this;
	}

	/**
	 * Sets the default time zone, used for events that have none.
	 */
	public RSSExporter setDefaultTimeZone(TimeZone tz)
	{
		this.tzDef = tz;
		return this;
	}

	/**
	 * Sets the URL base that the item links start with, in place of the configured one.
	 */
	public RSSExporter setURLBase(String urlBase)
	{
		this.urlBase = urlBase;
		return this;
	}

	/**
	 * Sets the title, link and description of the channel.
	 */
	public RSSExporter setChannel(String title, String link, String description)
	{
		this.channelTitle = title;
		this.channelLink = link;
		this.channelDescription = description;
		return this;
	}

	private void appendElement(String indent, String name, String value)
	{
		sb.append(indent).append('<').append(name).append('>');
		CalServlet.htmlEncode(value == null ? "" : value, sb);
		sb.append("</").append(name).append(">\n");
	}

	private void processSingleEvent(calitem ce, RecurrenceInstance inst)
	{
		cif.setItem(ce);
		int it = cif.getDisplayType();

		if(it == 0 || it == 4)
			return;

		SaneDate sdWhen = inst.getStartDate();
		sdWhen.setLocale(lc);
		Date occStart = new Date(inst.getStart() * 1000l);
		String link = CalServlet.getEventDetailsLink(ce, false, sdWhen);
		if(urlBase != null && link.startsWith(WebApp.getURLBase()))
			link = urlBase + link.substring(WebApp.getURLBase().length());

		sb.append("\t<item>\n");
		appendElement("\t\t", "title", cif.getEventDescription(sdWhen, new StringBuilder(80)).toString());
		appendElement("\t\t", "link", link);

		// only the busy status is shown for display type 1
		StringBuilder desc = new StringBuilder(256);
		desc.append((ce.starting_time == null ? dfFullDate : dfFullDateTime).format(occStart));
		if(it != 1)
		{
			String typeName = getTypeName(ce.item_type_id);
			if(typeName != null)
				appendElement("\t\t", "category", typeName);
			if(ce.long_description != null)
				desc.append("<br>\n").append(ce.long_description);
		}
		appendElement("\t\t", "description", desc.toString());
		appendElement("\t\t", "pubDate", dfPubDate.format(occStart));
		sb.append("\t\t<guid isPermaLink=\"true\">");
		CalServlet.htmlEncode(link, sb);
		sb.append("</guid>\n");
		sb.append("\t</item>\n");
	}

	/**
	 * Sorted list of the occurrences of the events between start and end, cut
	 * to the max count.
	 */
	private List<RecurrenceInstance> setupOccurrences(final Vector<calitem> items, SaneDate start,
			SaneDate end)
	{
		List<RecurrenceInstance> l = new ArrayList<RecurrenceInstance>(items.size());

		for(calitem ce : items)
		{
			RecurrenceInstances ri = new RecurrenceInstances(ce, getUser(ce.owner).getLocale(), tzDef, start, end);
			l.addAll(ri.getInstances());
		}

		Collections.sort(l);

		if(l.size() > maxCount)
			l = l.subList(0, maxCount);

		return l;
	}

	public String processEvents(Vector<calitem> events, SaneDate start, SaneDate end)
	{
		sb = new StringBuilder(1024 + Math.min(events.size(), maxCount) * 512);

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<rss version=\"2.0\">\n<channel>\n");
		appendElement("\t", "title", channelTitle);
		appendElement("\t", "link", channelLink);
		appendElement("\t", "description", channelDescription == null ? channelTitle : channelDescription);
		appendElement("\t", "language", lc.toLanguageTag());

		for(RecurrenceInstance inst : setupOccurrences(events, start, end))
			processSingleEvent(inst.getEvent(), inst);

		sb.append("</channel>\n</rss>\n");

		return sb.toString();
	}

}
