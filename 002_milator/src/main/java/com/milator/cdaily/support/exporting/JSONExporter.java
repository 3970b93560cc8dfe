/*
 * Builds a JSON text, optionally wrapped as a JSONP call, listing the calendar items that occur in
 * a date range. Callers set options through the chained setters and then call processEvents.
 * processEvents gets a sorted, trimmed list of occurrences from setupOccurrences and hands each to
 * processSingleEvent, whose helpers all append to the shared buffer sb. Each section ends with
 * ",\n", and the enclosing code cuts the last two characters so no trailing comma is left. When a
 * list is empty, the space and newline after its opening bracket absorb that cut instead.
 */
package com.milator.cdaily.support.exporting;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.json.JSONUtil;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.RecurrenceInstances;
import com.milator.cdaily.business.RecurrenceInstances.RecurrenceInstance;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.location;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.xml.XMLInputTab;
import com.milator.facebook.FacebookAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Node;

public class JSONExporter extends Exporter
{

	/**
	 * Locale of the item formatter; the date formats and resource bundle below are built from it.
	 */
	private Locale lc;
	/**
	 * Viewer of the export; a null or disabled user gets the restricted field set and restricted
	 * custom fields.
	 */
	private User u;
	private CalendarItemFormatter cif;

	/**
	 * Upper bound on exported occurrences; Integer.MAX_VALUE means no limit.
	 */
	private int maxCount = Integer.MAX_VALUE;
	private boolean reverse = false;

	private boolean duplicates = false;
	/**
	 * When true, trimming to maxCount is widened so that no day's occurrences are split.
	 */
	private boolean integralDays = true;

	private boolean includeFacebookMeta;

	private String wrapperFunc = null;
	private String urlBase = null;
	/**
	 * Time zone handed to RecurrenceInstances when expanding items; independent of the formatter
	 * zone used by the date formats.
	 */
	private TimeZone tzDef = null;

	/**
	 * All four formats share the formatter's locale and time zone, set in the constructor.
	 */
	private DateFormat dfFullDateTime;
	private DateFormat dfFullDate;
	private DateFormat dfDate;
	private DateFormat dfTime;

	private ResourceBundle rb;

	public JSONExporter(User u, CalendarItemFormatter cif)
	{
		lc = cif.getLocale();
		this.rb = CalServlet.getResourceBundle(lc);

		TimeZone tz = cif.getTimeZone();
		dfFullDateTime = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.SHORT, lc);
		dfFullDateTime.setTimeZone(tz);

		dfFullDate = DateFormat.getDateInstance(DateFormat.LONG, lc);
		dfFullDate.setTimeZone(tz);

		dfDate = DateFormat.getDateInstance(DateFormat.MEDIUM, lc);
		dfDate.setTimeZone(tz);

		dfTime = DateFormat.getTimeInstance(DateFormat.SHORT, lc);
		dfTime.setTimeZone(tz);

		this.u = u;
		this.cif = cif;
	}

	/**
	 * Include Facebook meta tags
	 */
	public void setIncludeFacebookMeta(boolean includeFacebookMeta)
	{
		this.includeFacebookMeta = includeFacebookMeta;
	}

	public JSONExporter setMaxCount(int maxCount)
	{
		// Zero or negative values mean no limit, e.g. setMaxCount(0) leaves maxCount at
		// Integer.MAX_VALUE.
		this.maxCount = maxCount > 0 ? maxCount : Integer.MAX_VALUE;
		return this;
	}

	public JSONExporter setReverse(boolean bReverse)
	{
		this.reverse = bReverse;
		return this;
	}

	public JSONExporter setDuplicates(boolean bExpand)
	{
		this.duplicates = bExpand;
		return this;
	}

	public JSONExporter setCallbackFunction(String wrapperFunc)
	{
		// A name that fails isCallbackName turns wrapping off instead of raising an error.
		this.wrapperFunc = isCallbackName(wrapperFunc) ? wrapperFunc : null;
		return this;
	}

	public static boolean isCallbackName(String name)
	{
		// Accepts only ASCII letters, digits, '_', '$' and '.', so "cb.handle" passes while "a(b)"
		// or an empty name fails.
		if(name == null || name.isEmpty())
			return false;
		for(int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if(!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_' || c == '$' || c == '.'))
				return false;
		}
		return true;
	}

	public JSONExporter setURLBase(String urlBase)
	{
		this.urlBase = urlBase;
		return this;
	}

	/**
	 * Sets the default time zone.
	 */
	public JSONExporter setDefaultTimeZone(TimeZone tz)
	{
		this.tzDef = tz;
		return this;
	}

	public JSONExporter setIntegralDays(boolean bIntegralDays)
	{
		this.integralDays = bIntegralDays;
		return this;
	}

	/**
	 * Cache filled on first use by getCalItemFields and reused for every later item.
	 */
	private Field[] aFields = null;

	private Field[] getCalItemFields()
	{
		if(aFields != null)
			return aFields;

		Field[] t = calitem.class.getFields();
		List<Field> l = new ArrayList<Field>(t.length);

		for(Field f : t)
		{
			int mod = f.getModifiers();
			// getFields already returns only public members, so in practice this test drops static
			// ones; reflection gives no fixed order, so the JSON key order is not fixed either.
			if((mod & Modifier.PUBLIC) == Modifier.PUBLIC
					&& (mod & Modifier.STATIC) != Modifier.STATIC)
				l.add(f);
		}

		aFields = new Field[l.size()];
		l.toArray(aFields);
		l.clear();

		return aFields;
	}

	private void processFieldsReflection(calitem e)
	{
		Field[] aFields = getCalItemFields();
		// Fields left out of the output. The list must stay sorted because it is searched with
		// Arrays.binarySearch.
		String[] aInvalidNames = {"description", "exceptions", "location_id",
				"xml_data"};

		if(u == null || !u.isEnabled())
		{
			// Restricted viewers also lose internal_notes; it is put at index 0 and the array is
			// re-sorted to keep the binary search valid.
			String[] aInvalidNames1 = new String[aInvalidNames.length + 1];
			System.arraycopy(aInvalidNames, 0, aInvalidNames1, 1,
					aInvalidNames.length);
			aInvalidNames1[0] = "internal_notes";
			Arrays.sort(aInvalidNames1);
			aInvalidNames = aInvalidNames1;
		}

		try
		{
			for(Field f : aFields)
			{
				if(Arrays.binarySearch(aInvalidNames, f.getName()) < 0)
				{
					Object val = f.get(e);
					sb.append('"').append(f.getName()).append("\" : ");
					// Null becomes null, Boolean and Integer are written unquoted, SaneDate uses
					// its toString(10) form, and every other type, Long or Double included,
					// becomes an escaped string.
					if(val == null)
						sb.append("null");
					else if(val instanceof SaneDate)
						sb.append('"').append(((SaneDate)val).toString(10))
								.append('"');
					else if(val instanceof Boolean)
						sb.append(val.toString());
					else if(val instanceof Integer)
						sb.append(((Integer)val).intValue());
					else
						sb.append('"').append(JSONUtil.escapeJSON(val.toString()))
								.append('"');

					sb.append(",\n");
				}
			}
		} catch (IllegalAccessException e1)
		{
		}
	}

	private void processResources(calitem e)
	{
		sb.append("\"resources\" : [  \n");
		for(calitemresource r : e.getResources())
		{
			// approved and is_location are stored as numbers; only the value 1 is written as true.
			sb.append("\t{ \"resource_id\" : ").append(r.resource_id)
					.append(", \"approved\" : ").append(r.approved == 1)
					.append(", \"qty_used\" : ").append(r.qty_used)
					.append(", \"name\" : \"").append(JSONUtil.escapeJSON(r.resource_name))
					.append("\", \"type_description\" : \"")
					.append(JSONUtil.escapeJSON(r.type_description))
					.append("\",").append(" \"is_location\" : ").append(r.is_location == 1)
					.append(',').append(" \"location\" : ");

			// A resource with a location gets that location's own JSON embedded in place.
			if(r.location_id == null)
				sb.append("null");
			else
				sb.append(getLocation(r.location_id).toJSON());
			sb.append("},\n");
		}

		// Cuts the "},\n" comma of the last resource, or the " \n" after the bracket when there
		// are none.
		int ilen = sb.length();
		sb.setLength(ilen - 2);
		sb.append("\n\t],\n");
	}

	private void processFacebookMeta(calitem e)
	{
		List<String> l = FacebookAPI.getFacebookMeta(e);

		sb.append("\"FacebookMeta\" : [ \n");
		// Each meta string goes through escapeJSON with its second argument true and is followed
		// by ",\n", which the cut below removes for the last entry.
		l.forEach((String s) -> sb.append(JSONUtil.escapeJSON(s, true)).append(",\n"));

		int ilen = sb.length();
		sb.setLength(ilen - 2);
		sb.append("\n\t],\n");
	}

	private void processAttachments(calitem e)
	{
		sb.append("\"attachments\" : [  \n");
		for(calitemattachments cia : e.getAttachments())
		{
			attachments a = cia.getAttachment();

			sb.append("\t{ \"mime_type\" : \"")
					.append(JSONUtil.escapeJSON(a.mime_type))
					.append("\", ").append("\"description\" : ");
			// The per-item description wins; otherwise the attachment's default description is
			// used, and null when both are missing.
			String s = (cia.description == null) ? a.def_description
					: cia.description;
			if(s == null)
				sb.append("null");
			else
				sb.append('"').append(JSONUtil.escapeJSON(s)).append('"');

			// URL form is urlBase + "attachments/<attachment_id>/<cal_item_id>/<encoded file
			// name>", e.g. attachment 7 on item 42 gives "attachments/7/42/report.pdf" after the
			// base.
			sb.append(", ").append("\"url\" : \"").append(urlBase)
					.append("attachments/").append(a.attachment_id)
					.append("/").append(e.cal_item_id)
					.append("/").append(StringUtil.encodeURLComponent(a.file_name))
					.append("\", ").append("\"thumbnail\" : ");

			Properties p = a.getMetaData(false);
			// A stored thumbnail is linked at the fixed name thumbnail.jpg. Its size is written
			// only when the metadata holds a height.
			if(p.containsKey("ThumbnailImage"))
			{
				sb.append('"').append(urlBase).append("attachments/")
						.append(a.attachment_id).append("/")
						.append(e.cal_item_id).append('/')
						.append("thumbnail.jpg").append('"');
				if(p.containsKey("height"))
					sb.append(", \"thumbnail_height\" : ")
							.append(p.getProperty("height"))
							.append(", \"thumbnail_width\" : ")
							.append(p.getProperty("width"));
			}
			else
			{
				// Without a thumbnail, the MIME type icon is used and given a fixed 48 by 48 size;
				// when no icon is found, thumbnail is null.
				String s1 = CalHelper.getMimeTypeIcon(a.mime_type, rb);

				if(s1 == null)
					sb.append("null");
				else
					sb.append('"').append(urlBase).append(s1)
							.append("\", \"thumbnail_height\" : 48, \"thumbnail_width\" : 48");
			}

			sb.append(", \"file_name\" : \"")
					.append(JSONUtil.escapeJSON(a.file_name))
					.append("\", \"size\" : ").append(a.file_size)
					.append("},\n");
		}
		int ilen = sb.length();
		sb.setLength(ilen - 2);
		sb.append("\n\t],\n");
	}

	private boolean getLogical(String astring)
	{
		if(astring == null || astring.length() == 0)
			return false;
		char c0 = astring.charAt(0);
		// Only the first character decides: "yes", "True" or "1" give true, while "no", "0" or an
		// empty value give false.
		return c0 == '1' || c0 == 'Y' || c0 == 'y' || c0 == 'T' || c0 == 't';
	}

	private void processCustomFields(calitem e)
	{
		StringBuilder tempBuf;

		if(e.xml_data == null)
			return;

		// Custom fields are defined per tab of the item's calendar and are read from the item's
		// XML tab properties.
		List<caltabs> l = getCalendarTabs(getCalendar(e.calendar_id));
		boolean bRestricted = u == null || !u.isEnabled();

		Properties p = e.getXMLTabData();

		for(caltabs tab : l)
		{
			// Each tab is assembled in its own buffer so a tab with no fields can be dropped
			// without touching sb.
			tempBuf = new StringBuilder(256);
			XMLInputTab itab = getInputTab(tab);

			tempBuf.append('"').append(itab.getCaption()).append("\" : {  \n");

			@SuppressWarnings("unchecked")
			List<Node> vFields = itab.getFields(bRestricted ? Boolean.TRUE : null);

			for(Node n : vFields)
			{
				String name = XMLInputTab.getElementText(n, "Name");
				String type = XMLInputTab.getAttributeValue(n, "Datatype");

				String val = p.getProperty(name);

				tempBuf.append("\t\"").append(name).append("\" : ");

				// Numeric values are written raw, with 0 when the value is missing; logical values
				// go through getLogical, and all other types are written as escaped strings or
				// null.
				if("integer".equals(type) || "double".equals(type))
					tempBuf.append(val == null ? "0" : val);
				else if("logical".equals(type))
					tempBuf.append(getLogical(val));
				else
				{
					if(val == null)
						tempBuf.append("null");
					else
						tempBuf.append('"').append(JSONUtil.escapeJSON(val))
								.append('"');
				}
				tempBuf.append(",\n");
			}

			// if this tab had values add to output
			if(!vFields.isEmpty())
			{
				int ilen = tempBuf.length();
				tempBuf.setLength(ilen - 2);
				tempBuf.append("\n\t}");
				this.sb.append(tempBuf).append(",\n");
			}

		}
	}

	private boolean processSingleEvent(calitem ce, RecurrenceInstance inst)
	{
		cif.setItem(ce);
		// Display type 0 or 4 hides the item completely, and type 1 exposes only its busy state.
		int it = cif.getDisplayType();

		boolean busyOnly = false;
		SaneDate dummy = null;

		if(it == 0 || it == 4)
			return false;

		if(it == 1) // only the busy status is shown
			busyOnly = true;

		if(inst != null)
		{
			// The occurrence's start date, set to the exporter locale, lets the description
			// reflect this occurrence rather than the series.
			dummy = inst.getStartDate();
			dummy.setLocale(lc);
		}

		sb.append("{\n");

		//
		// event fields
		//
		sb.append("\"description\" : \"")
				.append(JSONUtil.escapeJSON(cif.getEventDescription(dummy, new StringBuilder(80)).toString()))
				.append("\",\n");

		if(!busyOnly)
		{
			sb.append("\"type_name\" : \"").append(JSONUtil.escapeJSON(getTypeName(ce.item_type_id))).append("\",\n");
			processFieldsReflection(ce);
		}
		if(inst != null)
		{
			// Start and end are in seconds. The Date objects need milliseconds, and the JSON
			// numbers get "000" appended as text, so 1700000000 is written as 1700000000000.
			Date occStart = new Date(inst.getStart() * 1000l);
			Date occEnd = new Date(inst.getEnd() * 1000l);

			sb.append("\"occurrenceStartJulian\" : ").append(inst.getStartDateJulian()).append(",\n")
					.append("\"occurrenceStart\" : ").append(inst.getStart()).append("000,\n")
					.append("\"occurrenceEnd\" : ").append(inst.getEnd()).append("000,\n");

			sb.append("\"occurrenceStartDate\" : \"").append(dfDate.format(occStart)).append("\",\n");

			// Items without a starting time use the date-only format and get a null
			// occurrenceStartTime; the end side below follows the same rule with ending_time.
			sb.append("\"occurrenceStartDateTime\" : \"")
					.append((ce.starting_time == null ? dfFullDate : dfFullDateTime).format(occStart))
					.append("\",\n")
					.append("\"occurrenceStartTime\" : ");
			if(ce.starting_time == null)
				sb.append("null");
			else
				sb.append('"').append(dfTime.format(occStart)).append('"');

			sb.append(",\n")
					.append("\"occurrenceEndDate\" : \"").append(dfDate.format(occEnd)).append("\",\n")
					.append("\"occurrenceEndDateTime\" : \"")
					.append((ce.ending_time == null ? dfFullDate : dfFullDateTime).format(occEnd))
					.append("\",\n")
					.append("\"occurrenceEndTime\" : ");

			if(ce.ending_time == null)
				sb.append("null");
			else
				sb.append('"').append(dfTime.format(occEnd)).append('"');
			sb.append(",\n");
		}

		if(busyOnly)
		{
			// The busy object is closed here with no trailing comma, so the final cut below is
			// skipped.
			sb.append("\"busy\" : true }");
			return true; // don't process anything else
		}

		processResources(ce);

		//
		// location of the event
		//
		sb.append("\"location\" : ");
		if(ce.location_id == null)
			sb.append("null");
		else
		{
			location l = getLocation(ce.location_id);
			// A missing location, or one whose id differs from the requested one, is written as
			// null.
			if(l == null || l.location_id != ce.location_id.intValue())
				sb.append("null");
			else
				sb.append(l.toJSON());
		}

		sb.append(",\n");

		processAttachments(ce);
		processCustomFields(ce);

		if(this.includeFacebookMeta)
			processFacebookMeta(ce);

		// finish up the JSON event output
		int ilen = sb.length();
		// Removes the ",\n" left by the last section written above.
		sb.setLength(ilen - 2);
		sb.append("\n}");

		return true;
	}

	private int computeMaxCount(final List<RecurrenceInstance> l)
	{

		if(integralDays)
		{
			// Runs only when the list is longer than maxCount. Example: maxCount 3 and Julian days
			// [10,11,12,12,13] give leastDate 12; index 3 is still day 12 and index 4 differs, so
			// 4 is returned and both day-12 items are kept.
			int leastDate = l.get(maxCount - 1).getStartDateJulian();
			for(int i = maxCount; i < l.size(); i++)
				if(l.get(i).getStartDateJulian() != leastDate)
					return i;

			// if we are here it means all the remaining items are on the same
			// date as the last kept one so just return all of them. This
			// violates the maxCount but avoids returning only part of the
			// items of a single day.
			return l.size();
		}
		// else just return the max count elements
		return this.maxCount;
	}

	/**
	 * Construct a sorted list of occurrences. Only the first occurrence of
	 * each item is kept unless duplicates are enabled, and the list is cut
	 * to the max count.
	 * 
	 * @return sorted list of occurrences
	 */
	private List<RecurrenceInstance> setupOccurrences(final Vector<calitem> items, SaneDate start,
			SaneDate end)
	{
		List<RecurrenceInstance> l = new ArrayList<RecurrenceInstance>(items.size());
		Map<Integer, Locale> m = new HashMap<Integer, Locale>();

		for(calitem ce : items)
		{
			// Owner locales are cached by owner id, so each owner's User is created only once per
			// call.
			Locale lc = m.get(ce.owner);
			if(lc == null)
			{
				User u = new User(ce.owner);
				lc = u.getLocale();
				m.put(ce.owner, lc);
			}

			RecurrenceInstances ri = new RecurrenceInstances(ce, lc, tzDef, start, end);

			List<RecurrenceInstance> l1 = ri.getInstances();

			if(l1.isEmpty())
				continue;

			// Without duplicates, only the first instance of each item is kept.
			if(duplicates)
				l.addAll(l1);
			else
				l.add(l1.get(0));
		}

		// The sort uses RecurrenceInstance's natural ordering.
		Collections.sort(l);

		// The cut keeps the earliest entries; subList is a view over l.
		if(l.size() > maxCount)
			l = l.subList(0, computeMaxCount(l));

		// Reversal happens after the cut, so it gives the earliest maxCount occurrences in
		// descending order, not the latest ones.
		if(reverse)
			Collections.reverse(l);

		return l;
	}

	private StringBuilder sb = null;

	public String processEvents(Vector<calitem> events, SaneDate start, SaneDate end)
	{
		int len = Math.min(events.size(), maxCount);
		// Capacity guess of 512 characters per event, bounded by maxCount. Each call replaces sb,
		// so output from a previous call is discarded.
		sb = new StringBuilder(len * 512);

		if(wrapperFunc != null)
			sb.append("/**/").append(wrapperFunc).append('(');

		sb.append("{ \"items\" : [ \n");

		for(RecurrenceInstance inst : setupOccurrences(events, start, end))
		{
			// Skipped items append nothing, so only written events are followed by ",\n".
			if(processSingleEvent(inst.getEvent(), inst))
				sb.append(",\n");
		}

		int ilen = sb.length();
		// Cuts the comma after the last event, or the " \n" after the bracket when no event was
		// written.
		sb.setLength(ilen - 2);
		sb.append("\n] }");

		if(wrapperFunc != null)
			sb.append(");");

		return sb.toString();
	}

	private static final boolean DEBUG = false;

}
