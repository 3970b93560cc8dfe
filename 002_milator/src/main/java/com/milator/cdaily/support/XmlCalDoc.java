/*
 * Builds a DOM document of calendar events from an array of per-day item vectors, and offers
 * static helpers to serialize a document and to list calendars. The constructor creates the events
 * root and a timezones element, then passes each day's vector to addItemsToDoc, advancing
 * currentlyOn by one day after each. addItemsToDoc sends an item seen for the first time to
 * addItem, which builds its full event element and records its id in runningList. Later sightings
 * go to addDateToItem, which appends an occurs entry for the day. Occurrence dates come from
 * currentlyOn, so it must hold the day being processed whenever these methods run.
 */
package com.milator.cdaily.support;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.dates.TZConverter;
import com.MilaTor.servlet.BaseServlet;
import com.MilaTor.string.MHBuffer;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;

import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 ***************************************************************************
 * Builds an XML document of calendar events from an array of item vectors,
 * one vector per day, starting at a given date.
 ***************************************************************************
 */
public class XmlCalDoc
{
	/** the only root element in the output file */
	public static final String ROOT_ELEMENT = "events";
	/** the encoding to use when outputting the eXtensible Markup Language */
	public final static String OUTPUT_ENCODING = "UTF-8";
	/**
	 * Passed to OutputFormat as the indenting flag, so serialized output comes out unindented.
	 */
	public final static boolean INDENT_OUTPUT = false;
	
	// ========== instance vars =========
	protected String dtdUri;
	/**
	 * Stays null if parser configuration fails in the constructor, in which case getDoc returns
	 * null.
	 */
	protected Document docInstance;
	/**
	 * Holds each added item's cal_item_id as a decimal string; contains compares strings, so ids
	 * must always be recorded in that same form.
	 */
	protected Vector runningList;
	/**
	 * The day being processed; addItem and addDateToItem both stamp its Julian date into occurs
	 * elements.
	 */
	protected SaneDate currentlyOn;
	protected SimpleDateFormat lastModFormatter;
	protected BaseServlet bservletInst;
	/**
	 * Cap on how many addItem calls may build an event; currentElements counts every call,
	 * rejected ones included.
	 */
	protected int maxElements;
	protected int currentElements = 0;
	
	protected Calendar tempCal;
	protected TimeZone serverTZ;
	protected SimpleDateFormat serverTZDayCheck;
	protected TimeZone userTZ;
	protected SimpleDateFormat userTZDayCheck;
	protected DateFormat userTZTime;
	/**
	 * True only when the server zone's ID equals tzName exactly; when false, addItem converts the
	 * times of rec_type 3 items.
	 */
	protected boolean sameZone;
	/**
	 * Long non-daylight display names with the text "Standard " removed, written into the
	 * timezones element.
	 */
	protected String serverZoneStr;
	protected String userZoneStr;
	// ==================================
	
	public XmlCalDoc (String dtdHref, Vector[] links, SaneDate crntlyOn, 
					  String tzName, int maxElements,
					  CalendarItemFormatter cif)
	{
		this.maxElements = maxElements;
		// Formats item-last-modified as year-month-day hour:minute:second, using the formatter's
		// locale.
		lastModFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
												cif.getLocale());
		dtdUri = dtdHref;
		bservletInst = new BaseServlet();
		tempCal = Calendar.getInstance();
		
		serverTZ = WebApp.getTimeZone();
		tempCal.setTimeZone(serverTZ);
		
		serverTZDayCheck = new SimpleDateFormat("dd", cif.getLocale());
		serverTZDayCheck.setTimeZone(serverTZ);
		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
		userTZ = TimeZone.getTimeZone(tzName);
		userTZDayCheck = new SimpleDateFormat("dd",cif.getLocale());
		userTZDayCheck.setTimeZone(userTZ);
		userTZTime = DateFormat.getTimeInstance(DateFormat.SHORT, cif.getLocale());
		userTZTime.setTimeZone(userTZ);
		sameZone = (serverTZ.getID().equals(tzName))?true:false;
		
		// getDisplayName(false, LONG) always yields the standard-time name, even during daylight
		// saving.
		serverZoneStr = new MHBuffer(serverTZ.getDisplayName(false,TimeZone.LONG)).remove("Standard ").toString();
		userZoneStr = new MHBuffer(userTZ.getDisplayName(false, TimeZone.LONG)).remove("Standard ").toString();
		
		DocumentBuilder dbInst = null;
		DOMImplementation domImp;
		// On a configuration failure the constructor logs and returns early, so docInstance,
		// runningList and currentlyOn stay null and no items are added.
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbInst = dbFactory.newDocumentBuilder();
			domImp = dbInst.getDOMImplementation();
		}
		catch (ParserConfigurationException pce) {
			WebApp.log("Getting domImpl!",pce);
			return;
		}
	    // The doctype names events as its root, has no public id, and uses the given DTD URI as
	    // its system id.
	    DocumentType doctype = domImp.createDocumentType(ROOT_ELEMENT, null,
			dtdUri);
	    // With a null namespace the root element is created as plain events, with the doctype
	    // attached.
	    docInstance  = domImp.createDocument(null, // namespace
			ROOT_ELEMENT, doctype); // doc name
	    
	    // Add the time zones
	    Element timeZones = docInstance.createElement("timezones");
	    timeZones.setAttribute("server", serverZoneStr);
	    timeZones.setAttribute("user", userZoneStr);
	    // Appended first, so timezones always comes before any event element under the root.
	    docInstance.getDocumentElement().appendChild(timeZones);
	    
		runningList = new Vector();
		currentlyOn = crntlyOn;

		// Each array entry is one day's items. Starting at Julian day J, entries 0, 1 and 2 are
		// processed as J, J+1 and J+2, because the date advances after each entry.
		if (links != null) {
			for (int i=0;i<links.length;i++) {
				addItemsToDoc(links[i], cif);
				currentlyOn.add(1);// increment by a single day
			}
		}
	}
	
	public Document getDoc ()
	{
		return docInstance;
	}
	
	/**
	 * **********************************************************************
	 * Adds the items of the current day. Items already in the document get
	 * the current date added as another occurrence, except for rec_type 3 and 4.
	 */
	protected void addItemsToDoc (Vector calentitems, CalendarItemFormatter cif)
	{
		Enumeration items = calentitems.elements();
		calitem item;
		String calitemid;
		while (items.hasMoreElements()) {
			item = (calitem)items.nextElement();
			calitemid = Integer.toString(item.cal_item_id);
			// Set before addItem runs, because addItem reads the event description from the
			// formatter's current item.
			cif.setItem(item);
	
			// only add calitems not yet seen
			if (!runningList.contains(calitemid)) {
				addItem(item,cif);
			}
			else {
				// rec_type 3 keeps an empty occurrence list and rec_type 4 takes its dates from
				// its exceptions, so neither gains dates from later days.
				if (item.rec_type != 3 &&
					item.rec_type != 4) {
					// item already in the document: add this date as an occurrence
					addDateToItem(calitemid);
				}
			}
		}
	}
	
	protected void addItem (calitem item, CalendarItemFormatter cif)
	{
		// Pre-increment: with maxElements 2, the third call sees 3 > 2 and returns before building
		// anything.
		if (++currentElements > maxElements) {
			return;
		}
		Vector exceptions = item.getExceptions();
	
		Element calevent = docInstance.createElement("event");
		calevent.setAttribute("cal-item-id", Integer.toString(item.cal_item_id));
		// Only an approved value of exactly 1 gives "true"; any other value gives "false".
		calevent.setAttribute("approved", (item.approved == 1)?"true":"false");
		Element summary = docInstance.createElement("summary");
		StringBuilder sb = new StringBuilder(128);
		// Text is HTML-decoded before going into the text node, so entities are not escaped a
		// second time when the document is serialized.
		Text eventText = docInstance.createTextNode(bservletInst.htmlDecode(cif.getEventDescription(null,sb).toString()));
		summary.appendChild(eventText);
		calevent.appendChild(summary);
		Element itemtypefield = docInstance.createElement("item-type");
		Text itemtype = docInstance.createTextNode(bservletInst.htmlDecode(item.getItemTypeDescr())); 
		itemtypefield.appendChild(itemtype);
		calevent.appendChild(itemtypefield);
		Vector resources = item.getResources();
		// The description element is added only if there is a long description or at least one
		// resource. The long text ends with CRLF, and each resource's toString is written after
		// its own CRLF, without decoding.
		if (item.long_description != null || resources.size() > 0) {
			Element description = docInstance.createElement("description");
			if (item.long_description != null) {
				Text longdesc = docInstance.createTextNode(bservletInst.htmlDecode(item.long_description + "\r\n"));
				description.appendChild(longdesc);
			}
			if (resources.size() > 0) {
				StringBuffer response = new StringBuffer();
				calitemresource entry;
				for (int i=0;i<resources.size();i++) {
					entry = (calitemresource)resources.elementAt(i);
					response.append("\r\n");
					response.append(entry.toString());
				}
				Text reslist = docInstance.createTextNode(response.toString());
				description.appendChild(reslist);
			}
			calevent.appendChild(description);
		}
		Element schedule = docInstance.createElement("schedule");

		/* timezone adjustment for rec_type 3 items when the zones differ */
		if (!sameZone && item.rec_type == 3) {
			timezoneAdjust (item, cif.getTZConverter());
		}
		
		/* setting the date starts */
		if (item.starting_date != null) {
			Element startdate = docInstance.createElement("start-date");
			// Dates are written as Julian day numbers from getJulianDate, not as formatted text.
			Text stday = docInstance.createTextNode(Integer.toString(item.starting_date.getJulianDate()));
			startdate.appendChild(stday);
			schedule.appendChild(startdate);
		}
		if (item.ending_date != null) {
			Element enddate = docInstance.createElement("end-date");
			Text edday = docInstance.createTextNode(Integer.toString(item.ending_date.getJulianDate()));
			enddate.appendChild(edday);
			schedule.appendChild(enddate);
		}
		if (item.starting_time != null) {
			Element sttime = docInstance.createElement("start-time");
			Text sttimetxt = docInstance.createTextNode(item.starting_time);
			sttime.appendChild(sttimetxt);
			schedule.appendChild(sttime);
		}
		if (item.ending_time != null) {
			Element edtime = docInstance.createElement("end-time");
			Text edtimetxt = docInstance.createTextNode(item.ending_time);
			edtime.appendChild(edtimetxt);
			schedule.appendChild(edtime);
		}
		// Duration and the recurrence attributes are written for every item, even when no date or
		// time fields were present.
		Element durationfield = docInstance.createElement("duration");
		Text durationtext = docInstance.createTextNode(Integer.toString(item.duration));
		durationfield.appendChild(durationtext);
		schedule.appendChild(durationfield);
		Element recurrence = docInstance.createElement("recurrence");
		recurrence.setAttribute("rec-type", Integer.toString(item.rec_type));
		recurrence.setAttribute("recurs", Integer.toString(item.recurs));
		recurrence.setAttribute("month", Integer.toString(item.month));
		recurrence.setAttribute("day", Integer.toString(item.day));
		recurrence.setAttribute("dow", Integer.toString(item.dow));
		schedule.appendChild(recurrence);
		calevent.appendChild(schedule);
		
		/* Occurrence List */
		Element occurrencelist = docInstance.createElement("occurrence-list");
		// rec_type 3 gets no occurrences, rec_type 4 lists its exception dates as occurrences, and
		// every other type starts with the current day, to which addDateToItem appends later days.
		switch (item.rec_type) {
		case 3:
			//Nothing to do
			occurrencelist.setAttribute("count","0");
			break;
		case 4:
			//Use the exceptions as the schedule
			int count = exceptions.size();
			occurrencelist.setAttribute("count",Integer.toString(count));
			Enumeration dates = exceptions.elements();
			while (dates.hasMoreElements()) {
				SaneDate exdate = (SaneDate)dates.nextElement();
				Element otdate = docInstance.createElement("occurs");
				otdate.setAttribute("date", Integer.toString(exdate.getJulianDate()));
				occurrencelist.appendChild(otdate);
			}
			break;
		default:
			// Just add the associated date
			occurrencelist.setAttribute("count","1");
			Element otdate = docInstance.createElement("occurs");
			otdate.setAttribute("date", Integer.toString(currentlyOn.getJulianDate()));
			occurrencelist.appendChild(otdate);
			break;
		}
		calevent.appendChild(occurrencelist);
		
		
		/* Exception List */
		Element exceptionlist = docInstance.createElement("exception-list");
		// For rec_type 4 the exceptions are already the occurrences, so the exception list is left
		// empty with count 0.
		if (item.rec_type == 4) {
			// already using exceptions as a schedule, dont do exceptions
			exceptionlist.setAttribute("count","0");
		}
		else {
			int count = exceptions.size();
			exceptionlist.setAttribute("count",Integer.toString(count));
			Enumeration dates = exceptions.elements();
			while (dates.hasMoreElements()) {
				SaneDate exdate = (SaneDate)dates.nextElement();
				Element excep = docInstance.createElement("exception");
				excep.setAttribute("date", Integer.toString(exdate.getJulianDate()));
				exceptionlist.appendChild(excep);
			}
		}
		calevent.appendChild(exceptionlist);
		
		/* Contacts */
		if (item.contact_name != null || item.contact_info != null) {
			Element contacts = docInstance.createElement("contacts");
			contacts.setAttribute("count","1");
			Element contact = docInstance.createElement("contact");
			if (item.contact_info == null) {
				Element contactinfo = docInstance.createElement("contact-info");
				Text infotxt = docInstance.createTextNode(bservletInst.htmlDecode(item.contact_name));
				contactinfo.appendChild(infotxt);
				contact.appendChild(contactinfo);
			}
			else if (item.contact_name == null) {
				Element contactinfo = docInstance.createElement("contact-info");
				Text infotxt = docInstance.createTextNode(bservletInst.htmlDecode(item.contact_info));
				contactinfo.appendChild(infotxt);
				contact.appendChild(contactinfo);			
			}
			else {
				Element contactname = docInstance.createElement("contact-name");
				Text nametxt = docInstance.createTextNode(bservletInst.htmlDecode(item.contact_name));
				contactname.appendChild(nametxt);
				contact.appendChild(contactname);
				Element contactinfo = docInstance.createElement("contact-info");
				Text infotxt = docInstance.createTextNode(bservletInst.htmlDecode(item.contact_info));
				contactinfo.appendChild(infotxt);
				contact.appendChild(contactinfo);
			}
			contacts.appendChild(contact);
			calevent.appendChild(contacts);
		}
		
		/* Add-Info-URls */
		if (item.add_info_url != null) {
			Element addurls = docInstance.createElement("addl-info-urls");
			addurls.setAttribute("count","1");
			Element addurl = docInstance.createElement("addl-info-url");
			// The URL text is written as stored, without the HTML decoding applied to the other
			// text fields.
			Text urlurl = docInstance.createTextNode(item.add_info_url);
			addurl.appendChild(urlurl);
			addurls.appendChild(addurl);
			calevent.appendChild(addurls);
		}
	
		/* Item Last-modified */
		Timestamp ts;
		// A missing last_update is replaced by the current time, so item-last-modified is always
		// present.
		if ((ts = item.last_update) == null) {
			ts = new java.sql.Timestamp(System.currentTimeMillis());
		}
		Element lastmod = docInstance.createElement("item-last-modified");
		Text tsTxt = docInstance.createTextNode(lastModFormatter.format(ts));
		lastmod.appendChild(tsTxt);
		calevent.appendChild(lastmod);

		docInstance.getDocumentElement().appendChild(calevent);
		// The id is recorded only after the event has been appended, so runningList holds only
		// items that are actually in the document.
		runningList.add(Integer.toString(item.cal_item_id));
	}
	
	/**
	 * **********************************************************************
	 * Finds the event element with the given cal-item-id and adds the
	 * current date to its occurrence list.
	 */
	protected void addDateToItem (String calitemid)
	{
		int i;
		Element calevent = null;
		// A linear search through every event element in the document, so each repeat sighting
		// costs time that grows with the document's size.
		NodeList eventlist = docInstance.getElementsByTagName("event");
		for (i=0;i<eventlist.getLength(); i++) {
			calevent = (Element)eventlist.item(i);
			if (calevent.getAttribute("cal-item-id").equals(calitemid)) {
				break;// continue processing below
			}
			// Reset on each miss, so a search that finds nothing leaves calevent null and the
			// method returns without changes.
			calevent = null;
		}
		if (calevent == null) {
			// no matching event
			return;
		}
		Element occurrencelist = (Element)(calevent.getElementsByTagName("occurrence-list").item(0));
		// The count attribute is parsed, incremented and written back to match the new occurs
		// element: "1" becomes "2" on a second day.
		int count = Integer.parseInt(occurrencelist.getAttribute("count"));
		occurrencelist.setAttribute("count", Integer.toString(++count));
		Element otdate = docInstance.createElement("occurs");
		otdate.setAttribute("date", Integer.toString(currentlyOn.getJulianDate()));
		occurrencelist.appendChild(otdate);
	}

	/**
	 ***************************************************************************
	 * Called only from addItem, for rec_type 3 items when the user's zone
	 * differs from the server's. Converts both the start and the end
	 * date/time from the item's zone (or the server zone if it has none).
	 ***************************************************************************
	 */ 
	private void timezoneAdjust (calitem item, TZConverter tz)
	{
		// When both times are absent the item is left untouched; otherwise both start and end are
		// passed through the converter.
		if (item.starting_time == null && item.ending_time == null) {
			return;// nothing to do.
		}
		String tzstring = item.tz_string;
		if (tzstring == null) {	// fall back to the server zone
		    tzstring = WebApp.getTimeZone().getID();
		}
		// The converter holds the result of its latest convertTime, so getDate and getTimeString
		// must be read before the next conversion replaces them.
		tz.convertTime(item.starting_date,item.starting_time,tzstring);
		item.starting_date = tz.getDate();
		item.starting_time = tz.getTimeString();
		
		tz.convertTime(item.ending_date,item.ending_time,tzstring);
		item.ending_date = tz.getDate();
		item.ending_time = tz.getTimeString();
	}
	
	/**
	 ***************************************************************************
	 * Writes the document's root element to the writer as unindented UTF-8
	 * XML, preserving whitespace.
	 ***************************************************************************
	 */
	public static void serializeDocument (Document idoc, Writer out) throws IOException
	{
		// The format is built from the document with UTF-8 encoding and the indenting flag;
		// preserve-space keeps text nodes, such as the CRLF separators in description, as they
		// are.
		OutputFormat format = new OutputFormat(idoc,OUTPUT_ENCODING,INDENT_OUTPUT);
		format.setPreserveSpace (true);
		XMLSerializer serializer = new XMLSerializer (out, format);
		DOMSerializer domSerializer;
		 domSerializer = serializer.asDOMSerializer();
		 // Only the root element is passed to the serializer, not the Document node itself.
		 domSerializer.serialize(idoc.getDocumentElement());		
	}
	
	/**
	 ***************************************************************************
	 * Builds a document listing the given calendars by id and name.
	 ***************************************************************************
	 */
	public static Document makeListDoc (Vector calendars)
	{
		BaseServlet bServlet = new BaseServlet();
		DocumentBuilder dbInst = null;
		Document llInstance;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbInst = dbFactory.newDocumentBuilder();
			// A plain document with no doctype, unlike the event document built in the
			// constructor.
			llInstance = dbInst.newDocument();
		}
		catch (ParserConfigurationException pce) {
			WebApp.log("Instantiating a document.",pce);
			// Callers get null on a parser configuration failure and must check for it.
			return null;
		}
		Element available = llInstance.createElement("available");
		Element cals = llInstance.createElement("cals");
		Enumeration calList = calendars.elements();
		Element cale;
		Text calname;
		calendar caldata;
		// Each calendar becomes a cal element whose coid attribute is the calendar id and whose
		// text is the HTML-decoded name; an empty vector yields an empty cals element.
		while (calList.hasMoreElements()) {
			caldata = (calendar)calList.nextElement();
			cale = llInstance.createElement("cal");
			cale.setAttribute("coid",Integer.toString(caldata.calendar_id));
			calname = llInstance.createTextNode(bServlet.htmlDecode(caldata.name));
			cale.appendChild(calname);
			cals.appendChild(cale);
		}
		available.appendChild(cals);
		// available becomes the document's root element; it is attached last, after its subtree is
		// complete.
		llInstance.appendChild(available);
		return llInstance;
	}
	
	public static void main (String[] args)
	{
	}
}
