/*
 * Serves CSV export of calendar entries. doGet either renders an HTML form for choosing what to
 * export and a date range, or, when the item ID read from the request path is positive, streams
 * that item's entries as CSV. doPost validates the submitted form and redirects to a
 * csv/<prefix>/<id>.csv path that carries the range as Julian day numbers and the text options.
 * Invalid input, or any button other than Export, falls back to doGet, which redraws the form. The
 * three static arrays are parallel, so one index ties a type code to its label and path prefix.
 * processCsvFile loads the items, groups them by day and writes one quoted row per displayed item.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.csv.CSVUtils;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.Exporter;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 *
 * Export to CSV Format
 *
 */

public class CSVProcessor extends ExportProcessor
{
	/**
	 * Header and footer file names, set once in init and only read afterwards by request handlers;
	 * null means none is configured, which makes doGet build its own HTML head and skip the
	 * footer.
	 */
	private String cHeader = null;
	private String cFooter = null;

	/**
	 * Parallel to aLabels and aURLPrefixes: index i gives the option value, its resource-bundle
	 * label key and its URL prefix, and the array order is the order of the drop-down options.
	 */
	private static final int[] aTypes =
		{ 
		32768, 
		32771,
		32770,
		32772
		};	

	private static final String[] aLabels =
		{
		"Calendar",
		"Resource",
		"ResourceType",
		"ItemType"
	};

	private static final String[] aURLPrefixes = 
		{
		"calendar_id",
		"resource_id",
		"resource_type_id",
		"item_type_id",
		};
	
	/** Initialize servlet using parameters defined in web.xml */
	public void init()
		{
		// A servlet init parameter wins; the web-app property is consulted only when the parameter
		// is absent, and both may leave the field null.
		cHeader = getInitParameter("DefaultHeaderFile");
		if (cHeader == null)
			{
			cHeader = WebApp.getProperty("DefaultHeaderFile");
			}

		cFooter = getInitParameter("DefaultFooterFile");
		if (cFooter == null)
			{
			cFooter = WebApp.getProperty("DefaultFooterFile");
			}
		}


    /**
     * Returns the known URL prefix matching type (ignoring case), or null if there is none.
     */

    private static String sanitizeType (String type)
        {
        // Returns the array's own spelling rather than the input, so the redirect path only ever
        // contains one of the four listed prefixes, whatever case the form sent.
        for (String s: aURLPrefixes)
            {
            if (s.equalsIgnoreCase(type))
                return s;
            }

        return null;
        }

	/**
	* Handle Option Form
	*/

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
		boolean ok = true;

		// The submit button's value is its localized label, so the Export check compares against
		// the same bundle entry that doGet used to render the button.
		ResourceBundle rb = getResourceBundle ( getNegotiatedLocale(request) );
		ParameterParser fp = new ParameterParser (request,"UTF-8");
		String cAction = fp.getParameter("btnSubmit");
		if (rb.getString("Export").equals(cAction))
			{
			SaneDate dStart = null;
			SaneDate dEnd = null;
	
			try
				{
				// The parsed range is only checked here; a malformed date or an end before the
				// start sets ok to false and the form is redrawn instead of redirecting.
				dStart = new SaneDate (fp.getParameter("startDate"), 10);
				dEnd = new SaneDate (fp.getParameter("endDate"), 10);

				if (dEnd.before(dStart))
					ok = false;
				}
			catch (InvalidDateException e)
				{
				ok = false;
				}

			if (ok)
                {
                // item_type_text comes from the hidden field doGet writes, which defaults to the
                // first prefix when the parameter is absent.
                String strItemPrefix = sanitizeType(fp.getStringParameter("item_type_text", aURLPrefixes[0]));
				//TODO: This guy should NEVER be hardcoded!
				response.sendRedirect("csv/" + strItemPrefix + "/" + fp.getIntParameter("cboItemID", 0) + ".csv" +
						"?iStart=" + dStart.getJulianDate()
						+ "&iEnd=" + dEnd.getJulianDate()
						+ "&chkIncludeText=" + (fp.parameterEquals("chkIncludeText", "1") ? "1" : "0")
						+ "&strip_html=" + fp.getStringParameter("strip_html", "0"));
				return;
				}
			}

		/** If button pressed doesn't match, or something doesn't validate, fall back to doGet() */
		doGet(request,response);
		}

	/**
	* Handle non-ajax requests.
	*
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
		ParameterParser fp  = new ParameterParser (request, "UTF-8");
		Locale locale = getNegotiatedLocale(request);
		ResourceBundle rb = getResourceBundle(locale);
		// When no effective user is resolved the method writes nothing further here.
		User usr = getEffectiveUser(request, response, fp, rb, locale);

		if (usr == null){
			return;
		}
			
		/* Get URL Info to see if the item has been passed in to skip to the download form */

		String[] parts = convertURItoArray(request.getRequestURI());

		// A positive item ID in the path skips the form entirely and sends the CSV download
		// instead of HTML.
		int iItemID = getItemID(parts);
		int iItemType = getItemType(parts);

		if (iItemID > 0)
			{
			processCsvFile(request, response, iItemType, iItemID, rb, usr);
			return;
			}

		PrintWriter pw;

		/* Preference Info, etc */

		boolean bIntegral = fp.parameterEquals("integral", "1");
		String cTZ = getDisplayTZ(request,usr);
		TimeZone dispTZ = TimeZone.getTimeZone(cTZ);
		SaneDate dStart = null;
		SaneDate dEnd = null;
		// With no cboItemID parameter the user's default calendar is preselected, or -1 when there
		// is none, so no option matches.
		int iItemID2 = fp.getIntParameter("cboItemID",
				usr.default_calendar == null ? -1 : usr.default_calendar);

		// Changing the type drop-down submits the form, doPost falls through to doGet, and this
		// parameter then picks which list of items is offered.
		int iOriginalType = fp.getIntParameter("itemType", 32768);
		int iItemType2 = iOriginalType;
		Vector v = null;

		pw = getPrintWriter ( request, response);

		/* Dynamic Header */

		setContentType(response);
		setNoCache(response);

		// The built-in head, with the form-change warning handler, is used when the page is
		// embedded (integral=1) or no header file is configured; otherwise the site header file is
		// used and the generator meta is written inside an HTML comment.
		if (bIntegral||cHeader==null) {
			pw.println( getHtml5Tag(rb.getLocale().getLanguage()) + getHeadBlock(rb.getString("CsvExportTitle") , getDijitCSS()) + getBodyTag("plain","onload=\"registerChangeHandler(document.frmCSV,'" + rb.getString("FormNavWarning") + "');\"") );
			pw.println(getScriptTags("formchange.js"));
			if (bIntegral)
				{
				pw.println(getInternalHeader (locale, rb));
				}
		}else {
			pw.println(getHeader(request,cHeader, locale, rb));
			pw.println("<!--");
			pw.println(getGeneratorMeta() + " -->");
		}

		pw.println(getDijitDateScriptAMD(locale));

		/* The Form */


		pw.println ("<br><br>");
		pw.println ("<form name=frmCSV method=post action=\"CSVProcessor.html\">");
		/* Display Selection */

		pw.println ("<TABLE Class=FormWrapper><TR><TH Class=Title>");
		pw.println (rb.getString("CsvExportTitle")
				+ "<DIV Class=IconContainer>"
					+ getCssHelpLink("ExportCSV.htm", CSSIcons.ICONSIZE_NORMAL, rb)
				+ "</DIV></TH></TR><TR><TD>");

		/* get and/or build the dates to display */
		if (request.getParameter("startDate") != null)
			{
			try
				{
				// Form dates are parsed with the negotiated locale; an unparsable value is treated
				// as absent rather than reported.
				dStart = new SaneDate (request.getParameter("startDate"), locale);
				}
			catch (InvalidDateException e)
				{
				dStart = null;
				}
			}
		if (dStart == null) {
			// With no usable start date, the form defaults to today in the user's display time
			// zone.
			dStart = new SaneDate(dispTZ, locale);
		}

		if (request.getParameter("endDate") != null)
			{
			try
				{
				dEnd = new SaneDate (request.getParameter("endDate"), locale);
				}
			catch (InvalidDateException e)
				{
				dEnd = null;
				}
			}

		if (dEnd == null)
			{
			// The default end is a copy of the start moved on by goMonth(1), so editing dEnd
			// cannot alter dStart.
			dEnd = new SaneDate(dStart.getJulianDate());
			dEnd.goMonth(1);
			}

		// The default branch covers the calendar code and any unrecognized itemType value, so v is
		// never left null.
		switch(iItemType2)
			{
			case 32770:
				v = resourcetype.getItemsUserCanView(usr.user_id);
				break;

			case 32771:
				v = resource.getItemsUserCanView(usr.user_id);
				break;

			case 32772:
				v = calitemtypes.getItemsUserCanView(usr.user_id);
				break;

			default:
				//TODO: Use Rollup
				v = calendar.getItemsUserCanSee(usr.user_id);
			}

		/* Display Drop-Downs for cal/resource etc */

		pw.println ("<TABLE Class=WrappedForm>");

		pw.println ("<TR><TH><LABEL FOR=idItemType>" + rb.getString("ExportBy") + "</LABEL></TH><TD>");
		pw.println ("<SELECT ID=idItemType NAME=itemType onchange=\"document.frmCSV.submit();\">");

		int iSelectedType=0;

		for (int i=0;i<aTypes.length;i++)
			{
			boolean bAddIt = true;

			switch (aTypes[i])
				{
				// Both resource-related types are hidden from the drop-down unless the RESOURCES
				// feature is enabled.
				case 32771:
				case 32770:
					if (!WebApp.isFeatureEnabled(Feature.RESOURCES))
						bAddIt = false;
					break;
				}

			if (bAddIt)
				{
				// iSelectedType stays 0 when the requested type is not offered, so the label and
				// the hidden prefix then fall back to the first entry.
				if (aTypes[i] == iItemType2)
					iSelectedType = i;

				pw.println ("<OPTION VALUE=\"" + aTypes[i] + "\"" + (aTypes[i] == iItemType2 ? " SELECTED" : "") + ">" + rb.getString(aLabels[i]));
				}
			}

		pw.println ("</SELECT></TD></TR>");


		// The second drop-down's label follows the selected type, using the same index as the
		// hidden item_type_text field.
		pw.println("<TR><TH><LABEL FOR=idCBOItem>" +  rb.getString(aLabels[iSelectedType]) + "</LABEL></TH><TD><SELECT NAME=cboItemID ID=idCBOItem>");


		Enumeration e = v.elements();

		while (e.hasMoreElements())
			{
			IntegerKeyObject h = (IntegerKeyObject)e.nextElement();
			pw.println ("<OPTION VALUE=\"" + h.getKey() + "\"" + (h.getKey() == (iItemID2) ? " SELECTED" : "") + ">" + h.toString());
			}

		pw.println ("</SELECT></TD></TR>");

		/* Date Range Info */
		pw.println ("<TR><TH><LABEL FOR=\"IDstartDate\">" + rb.getString("StartDate") + "</LABEL></TH><TD>");

		DijitDateTextBoxAMD dpStart = new DijitDateTextBoxAMD(dStart, locale);
		dpStart.setName("startDate");
		dpStart.setAttribute("required", "true");

		pw.println (dpStart.toString());
		pw.println ("</TD></TR>");

		DijitDateTextBoxAMD dpEnd = new DijitDateTextBoxAMD(dEnd, locale);
		dpEnd.setName("endDate");
		dpEnd.setAttribute("required", "true");

		pw.println ("<TR><TH><LABEL FOR=\"IDendDate\">" + rb.getString("EndDate") + "</LABEL></TH><TD>");
		pw.println (dpEnd.toString());
		pw.println ("</TD></TR>");

		/* Enable Full Text Export */
		pw.println ("<TR><TH><LABEL FOR=IDchkIncludeText>" + rb.getString("IncludeText") + "</LABEL></TH><TD><INPUT TYPE=CHECKBOX ID=IDchkIncludeText NAME=chkIncludeText VALUE=1></TD></TR>");
		pw.println ("<tr><th><label for=IDchkStripHTML>" + rb.getString("StripHTML") + "</label></th><td><input type=checkbox id=IDchkStripHTML name=\"strip_html\" value=1></td></tr>");

		pw.println ("</TABLE>");

		pw.println ("</TD></TR><TR><TH Class=Controls><INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + rb.getString("Export") + "\"></TH></TR>");

		String page_help = getSiteHelp(request, locale);

		if (!StringUtil.isEmpty(page_help))
			{
			pw.println("<TR><TD>" + page_help + "</TD></TR>");
			}

		pw.println ("</TABLE>");


		// Carries the prefix for the chosen type to doPost, and integral is echoed back so a
		// redraw after a failed submit keeps the same page style.
		pw.println ("<INPUT TYPE=HIDDEN NAME=item_type_text VALUE=\"" + aURLPrefixes[iSelectedType] + "\">");
		pw.println ("<INPUT TYPE=HIDDEN NAME=integral VALUE=\"" + (bIntegral ? "1" : "0") + "\">");

		pw.println ("</FORM>");

		if (bIntegral)
			{
			pw.println(UserMenu.getMenuJS(request.getSession(), rb, usr));
			}
		else
			{
			// A cFooter request attribute overrides the configured footer file for this request
			// only.
			String cTemp = (String)request.getAttribute("cFooter");
			
			if (cTemp == null)
				cTemp = cFooter;
			
			if (cTemp != null)
				pw.println(getFooter(cTemp, locale, rb));
			}

		pw.println ("</BODY></HTML>");
		pw.close();
		}

	
	/**
	 * @param itemVector calendar items to export
	 * @return name/caption value pairs
	 */
	
	protected Map<String, String> getCustomFields (Vector<calitem>itemVector, User usr)
		{
		// Maps custom field Name to Caption; a Name that appears in several tab documents keeps
		// the caption of the last one processed.
		Map<String,String> mapNameCaption = new HashMap<String,String>();
		
		// Collects each distinct calendar among the items, so tabs are looked up once per calendar
		// rather than once per item.
		Set<Integer> calIDs = new HashSet<Integer>();
		for (calitem item : itemVector)
			{
			Integer i = item.calendar_id;
			if (!calIDs.contains(i)) {
				calIDs.add(i);
			}
			}
		
		// Tab documents shared between calendars are parsed only once, keyed by xmldoc_id.
		Set<Object> processedXMLDocs = new HashSet<Object>();
		
		for (Integer calID : calIDs)
			{
			for (caltabs ct : caltabs.getItemsForCalendar(calID))
				{
				//Dup Check

				try {
					if (!processedXMLDocs.contains(ct.xmldoc_id)) {
						processedXMLDocs.add(ct.xmldoc_id);
						XMLInputTab tabXML = new XMLInputTab(ct.xml_doc);
						
						// The filter passed to getFields is Boolean.TRUE when usr.enabled is 0 and
						// null otherwise.
						for (Node n : tabXML.getFields(usr.enabled==0 ? Boolean.TRUE : null))
							mapNameCaption.put(XMLInputTab.getElementText(n, "Name"), XMLInputTab.getElementText(n, "Caption"));
					}
				} catch (Exception e) {
					// This is Best Effort, ignore invalid data
					WebApp.log("Getting custom fields for CSV Export",e);
				}
				}
			}

		return mapNameCaption;
		}
	
	/**
	 * Writes the CSV for one item. If the type is 0, unrecognized or not viewable by the user,
	 * itemsInDay stays empty and only the header row is written.
	 */
	private void processCsvFile(HttpServletRequest request,
			HttpServletResponse response, int itemType, int itemID, ResourceBundle rb, User usr) throws IOException
		{
		Locale locale = getNegotiatedLocale(request);
		ParameterParser fp = new ParameterParser(request,"UTF-8");
		boolean bEnableTZ = WebApp.getBooleanProperty("EnableTZSupport");		
		
		// Requesting HTML stripping also turns on the long-text column, since stripping only
		// applies to that text.
		boolean stripHTML = "1".equals(request.getParameter("strip_html"));
		boolean bIncludeText = stripHTML || "1".equals(request.getParameter("chkIncludeText"));
		TimeZone tzServer = WebApp.getTimeZone();

		Vector<calitem> itemsInDay=new Vector<calitem>();
		
		Exporter xp = new Exporter();

		Boolean bApprovedFlag = getApprovedFlag(request, usr);
		
		boolean bRollupCals = false;

		SaneDate[] dates = getStartEndDates(null, null, fp, locale);
		SaneDate sStart = dates[0];
		SaneDate sEnd = dates[1];
		// sTemp is the date of the day being written; it starts at the range start and advances by
		// one after each day of the outer loop, including days whose items are all skipped.
		SaneDate sTemp = new SaneDate(dates[0].getJulianDate());

		Map<Integer,calitemtypes> mapItemTypes = calitemtypes.getItemsAsMap();
		
		switch(itemType)
			{
			case 0:
				break;

			case 32768:
				calendar c = new calendar(itemID);
				if (c.canUserSeeThis(usr.user_id))
					{
					/*Handle Roll-up */
					if (request.getParameter("rollup") == null)
						{
						bRollupCals = (c.prefs & 32) == 32;
						}
					else
						{
						bRollupCals = "0".equals(request.getParameter("rollup"));
						}

					Vector<calitem> itemsTmp = calitem.getItemsForCalendar(c.calendar_id, bApprovedFlag, bRollupCals);

					itemsInDay = itemsTmp;
					}
								break;

			/* Resource Types */
			case 32770:
			/* Resources */
			case 32771:
			/* Item Types */
			case 32772:
				// The three type codes share one path: a tok_View security check on the item, then
				// a load of its entries by type and ID.
				if (usr.checkSecurity(itemType,itemID,"tok_View"))
					{
					Vector<calitem> itemsTmp = calitem.getItemsForTypeID(itemType, itemID, bApprovedFlag, usr.user_id);
					itemsInDay = itemsTmp;
					}                        
			}

        // datamart
        itemsInDay = doBulkLoadAndFilter(itemsInDay, usr.user_id, request);

		// days is indexed by day offset from sStart, which matches the x counter used below.
		@SuppressWarnings("unchecked")
        Vector<calitem>days[] = CalHelper.getDayVector(sStart, sEnd, itemsInDay, false,
                getDisplayTZ(request,usr), locale);

		setNoCache(response);
		response.setContentType ("text/csv; charset=UTF-8");

		PrintWriter pw = getPrintWriter(response);

		StringBuilder sb = new StringBuilder(256);

		// Every header cell is wrapped in double quotes and joined with "," so it lines up with
		// the quoted data cells written for each row.
		sb.append('\"').append(rb.getString("StartDate")).append("\",\"")
			.append(rb.getString("StartTime")).append("\",\"")
			.append(rb.getString("EndDate")).append("\",\"")
			.append(rb.getString("EndTime")).append("\",\"");
		
		if (bEnableTZ) sb.append(rb.getString("TimeZone")).append("\",\"");
			
		sb.append(rb.getString("Description")).append("\",\"")
			.append(rb.getString("ItemType")).append("\",\"")
			.append(rb.getString("ContactName")).append("\",\"")
			.append(rb.getString("ContactInfo")).append("\",\"")
			.append(rb.getString("Location")).append("\",\"")
			.append(rb.getString("URL")).append("\",\"")
			.append(rb.getString("Resources")).append("\",\"")
			.append(rb.getString("ItemGUID")).append('\"');

		if (bIncludeText)
			{
			sb.append(",\"").append(rb.getString("LongDescr")).append('\"');
			}

		Map<String,String> customFields = null;
		
		if (WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS)) {
			customFields = getCustomFields(itemsInDay, usr);
			// Header and row loops both iterate the same unmodified map's keySet, so custom-field
			// captions and values stay in the same column order.
			for (String s : customFields.keySet()) {
				sb.append(",\"").append(customFields.get(s)).append('\"');
			}
		}
		
		pw.println(sb.toString());

		CalendarItemFormatter cif = getCalendarItemFormatter(itemType, itemID, usr);
		cif.setResourceBundle(rb);
		cif.setLocale(locale);

		// Inclusive day count: a range from Julian day 100 to 102 gives 3 passes of the outer
		// loop.
		int i = sEnd.getJulianDate()-sStart.getJulianDate()+1;

		for (int x=0;x<i;x++)
			{
			Vector<calitem>dayTmp = days[x];

			int k = dayTmp.size();

			for (int z=0;z<k;z++)
				{
				StringBuffer line = new StringBuffer(256);
				calitem ci2 = dayTmp.elementAt(z);

				cif.setItem(ci2);

				if (!cif.isDisplayed())
					continue;

				// Tasks (type 3) are exported only on their starting day or the first day of the range
				if (ci2.getType() == 3
					&& !sTemp.equals(ci2.starting_date)
					&& x > 0)
					continue;

				// Multi-day items with a duration are written once: on any later day of the range
				// they are skipped if they also occurred the day before, so an item already
				// running at the range start appears only on day 0.
				if (ci2.duration > 0 && x > 0 && ci2.occursOn(new SaneDate(sTemp.getJulianDate()-1)))
					continue;

				line.append('\"')
					.append(sTemp.toString(locale)).append("\",\"");

				//Period. For now, use local time zone.

				if (ci2.starting_time != null)
					{
					String cTemp = cif.getTimeLabel(sTemp, 1);
					if (cTemp!=null)
						line.append(cTemp);
					}

				line.append("\",\"");

				if (ci2.ending_date == null)
					{
					if (ci2.duration > 0)
						{
						// With no ending date, the end is the current day plus duration minus one;
						// e.g. sTemp on Julian day 200 with duration 3 gives day 202.
						SaneDate sTemp2 = new SaneDate(sTemp.getJulianDate()+ci2.duration-1);
						line.append(sTemp2.toString(locale));
						}
					else
						{
						line.append(sTemp.toString(locale));
						}
					}
				else
					{
					// Type 3 items use their stored ending date; other items with an ending date
					// use the duration formula or, without a duration, the current day.
					if (ci2.getType() == 3)
						{
						line.append(ci2.ending_date.toString(locale));
						}
					else
					/* Multi-Day */
						{
						if (ci2.duration > 0)				/* Period */
							{
							line.append(new SaneDate(sTemp.getJulianDate()-1+ci2.duration).toString(locale));
							}
						else
							{
							line.append(sTemp.toString(locale));	/* Beginning or middle day */
							}
						}

					}

				line.append("\",\"");

				if (ci2.ending_time != null)
					{
					String cTemp = cif.getTimeLabel(sTemp, 2);
					if (cTemp!=null)
						line.append(cTemp);
					}
				
				TimeZone tz;

				// The time-zone column appears only when EnableTZSupport is on, matching the
				// header; items without their own zone show the server zone's ID.
				if (bEnableTZ)
					{
					line.append("\",\"");
					if (ci2.tz_string==null) {
						tz = tzServer;
					} else {
						tz = TimeZone.getTimeZone(ci2.tz_string);
					}
					line.append(tz.getID());
					}

				line.append("\",\"");

				// For display type 1 the formatter appends the description text and the row is
				// closed right after it, without the item-type, contact, location, URL, resource,
				// GUID, long-text or custom-field columns.
				if (cif.getDisplayType()==1)
					{
					cif.getEventDescription(sTemp, line);
					line.append('"');
					}
				else
					{
					CSVUtils.escapeText(ci2.description,line).append("\",\"")
					.append(mapItemTypes.get(ci2.item_type_id).description)
					.append("\",\"");

					CSVUtils.escapeText(ci2.contact_name, line);
					line.append("\",\"");
					CSVUtils.escapeText(ci2.contact_info, line);
					line.append("\",\"");

					if (ci2.location_id !=null)
						{
						location lctn = xp.getLocation(ci2.location_id);
						if (lctn != null)
							CSVUtils.escapeText(lctn.getCompleteLocationString(), line);
						}

					line.append("\",\"");
					CSVUtils.escapeText(ci2.add_info_url, line);
					line.append("\",\"");

					Vector<calitemresource> r = ci2.getResources();

					if (!r.isEmpty())
						{
						for (int r_idx=0;r_idx<r.size();r_idx++)
							{
							calitemresource cir = r.elementAt(r_idx);
							line.append(cir.toString()).append(", ");
							}
						// Removes the trailing ", " left after the last resource; this is only
						// reached when the list is non-empty, so the length is at least 2.
						line.setLength(line.length()-2);
						}

					line.append("\",\"");

					/* For Tasks, Export item GUID */

					if (ci2.itemguid != null && ci2.getType() == 3)
						{
						line.append(ci2.itemguid);
						}

					line.append('"');

					if (bIncludeText)
						{
						// The separating comma is always written when long text is enabled, but a
						// null long description leaves the cell empty and unquoted.
						line.append(',');

						String cLongText = ci2.long_description;

						if (cLongText != null)
							{
								if(stripHTML)
									cLongText = StringUtil.stripHTML(cLongText);
								line.append('\"');
								// HTML is stripped before trimming, and the text is escaped last,
								// so the escaping applies to the final text.
								CSVUtils.escapeText(cLongText.trim(), line).append('\"');
							}
						}
					
					if (customFields !=null) {
						Properties p = ci2.getXMLTabData();
						for (String name : customFields.keySet()) {
							String header = p.getProperty(name);
							// A field absent from the item's tab data is written as an empty
							// quoted cell, keeping the row aligned with the header.
							if (header == null) {
								line.append(",\"\"");
							} else {
								line.append(",\"");
								CSVUtils.escapeText(header,line);
								line.append('\"');
							}
							
						}
					}
					}
				pw.println(line.toString());
				}

			// Advancing here keeps sTemp matched to days[x] for the next pass, since the inner
			// loop's continue statements never skip this step.
			sTemp.add(1);
			}

		pw.flush();
		pw.close();
		}
	}
