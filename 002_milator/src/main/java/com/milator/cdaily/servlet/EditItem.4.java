package com.milator.cdaily.servlet;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitEditorAMD;
import com.MilaTor.servlet.dojo.amd.DijitNumberSpinnerAMD;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.AdaptiveEditingHelper;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.xml.XMLInputTab;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

public class EditItem extends CalServlet {
	
	private static void getRecurrenceForm( calitem calItem, Locale loc, ResourceBundle rb, StringBuffer sb )
	{
		// recurrence interval
		if (calItem.rinterval==0) calItem.rinterval=1;
		DijitNumberSpinnerAMD spinner = getIntervalSpinner(calItem, loc);
		spinner.addEvent("onFocus", "return setDaysRadio();");
		// recurrence
		sb.append("<tr id=\"IDRecursRow\"><th style=\"vertical-align: top;\" scope=row>");
		sb.append("<span id=\"IDRecursLabel\">").append(rb.getString("Recurs")).append("</span><span style=\"margin-left: 1.1em;\">");
		sb.append(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RECURRENCE_EXCEPTIONS, rb).setAttribute("style", "font-size: 16px;"));
		sb.append(getCssHelpLink("290.htm", CSSIcons.ICONSIZE_NORMAL, rb).setAttribute("style", "font-size: 16px;")).append("</span>");
		sb.append("</TH><TD ").append(" COLSPAN=3 ID=RecurrenceTD CLASS=\"").append(calItem.getTypeString()).append("\">");

		getRecTypeDropDown(calItem, rb, sb);
		sb.append("<BR>");

		// start date of recurrence
		DijitDateTextBoxAMD startDate = new DijitDateTextBoxAMD( calItem.starting_date, loc);
		startDate.setName("recurrence_start");
		sb.append("<DIV STYLE=\"margin-top: 1em;\" ID=RecurrenceStartEndDiv>");
		sb.append("<SPAN style=\"margin-left: 0; \" CLASS=CheckboxGrouping>");
		sb.append("<LABEL FOR=IDrecurrence_start>").append(rb.getString("RecurrenceStartDate")).append("</LABEL> ").append(startDate.toString());
		
		// End date of recurrence
		DijitDateTextBoxAMD endDate =new DijitDateTextBoxAMD( calItem.ending_date, loc);
		endDate.setName("recurrence_end");
		sb.append("</SPAN><SPAN Class=CheckboxGrouping>");
		sb.append("<LABEL FOR=IDrecurrence_end>").append(rb.getString("RecurrenceEndDate")).append("</LABEL> ").append(endDate.toString());
		sb.append("</SPAN></DIV>");

		// interval for days
		if (calItem.rinterval < 1) calItem.rinterval = 1;						// everything must repeat at least once every 1 days

		// Recur on a day of the month
		sb.append("<INPUT ID=idRecurOn STYLE=\"margin-top: 1em;\" TYPE=Radio name=\"recur_option\" Value=\"").append(1).append('"');
		if (calItem.getRecursOn() ==  1) sb.append(" CHECKED");
		sb.append("><LABEL ID=lblDay FOR=idRecurOn>").append(rb.getString("Day")).append("</LABEL>");

		DijitNumberSpinnerAMD basicSpinner = getBasicSpinner(calItem.getDay(), loc);
		basicSpinner.setMinValue(0);
		basicSpinner.setMaxValue(31);
		basicSpinner.setName("day");
		basicSpinner.setID("IDDayOfMonth");
		basicSpinner.addEvent("onChange", "setOnOn();");
		sb.append("<DIV ID=RecurOnDayOptions Class=EveryRecurOptions><LABEL FOR=IDDayOfMonth>").append(rb.getString("DayOfMonth")).append("</LABEL> ").append(basicSpinner.toString());
		sb.append("</DIV>");

		// Repeat every
		sb.append("<INPUT ID=idRecurEvery TYPE=Radio Name=\"recur_option\" Value=\"").append(2).append('"');
		if (calItem.getRecursOn() == 2) sb.append(" CHECKED");
		sb.append("><LABEL ID=lblEvery FOR=idRecurEvery>").append(rb.getString("Every")).append("</LABEL>");
		getRecurRow(calItem, rb, sb);
		getDayRow(calItem, loc, rb, sb);

		sb.append("<DIV STYLE=\"margin-top: 1em;\" ID=RepeatEveryDiv>");
		sb.append(rb.getString("RepeatEvery")).append("\n<SCRIPT TYPE=\"text/javascript\">");
		sb.append("\nfunction setDaysRadio(){ var eleRG=document.getElementById('rgDailyTypeDaily'); eleRG.checked=true; }");
		sb.append("\n</SCRIPT>");
		sb.append("<INPUT TYPE=RADIO NAME=rgDailyType ID=rgDailyTypeDaily VALUE=1").append(calItem.isDOWSet(9) ? "" : " CHECKED").append("> ");
		sb.append(spinner.toString()).append(' ');
		sb.append("<SPAN ID=lblDaysRepeat>").append(rb.getString("DaysMaybePlural")).append("</SPAN>");
		sb.append("<SPAN ID=lblWeeksRepeat>").append(rb.getString("Week_s")).append("</SPAN>");
		sb.append("<SPAN ID=lblMonthsRepeat>").append(rb.getString("Month_s")).append("</SPAN> ");
		sb.append("<SPAN ID=RepeatEveryWeekDay Class=CheckboxGrouping><INPUT TYPE=RADIO NAME=rgDailyType VALUE=2 ID=IDrgDailyType")
			.append(calItem.isDOWSet(9) ? " CHECKED" : "")
			.append('>')
			.append(" <LABEL FOR=IDrgDailyType>").append(rb.getString("weekday")).append("</LABEL>")
			.append("</SPAN></DIV>");
		getMonthRow(calItem, rb, loc, sb);

		// Duration
		DijitNumberSpinnerAMD duration = getDurationSpinner(calItem, loc);
		duration.setMaxValue(30);
		sb.append("<DIV STYLE=\"margin-top: 1em;\" ID=DurationDiv><LABEL FOR=IDduration>").append(rb.getString("Duration")).append("</LABEL>").append(" ").append(duration.toString());
		sb.append(' ').append(rb.getString("DaysMaybePlural")).append("</DIV>");
		
		// Exceptions
		Vector exceptions = calItem.getExceptions();
		boolean hideExceptions = (calItem.getType()!=4 && exceptions.isEmpty());
		MessageFormat mf = new MessageFormat(rb.getString("ExpandCollapse"));
		String label = "<LABEL FOR=taExceptions><SPAN ID=lblExceptionDates>" + rb.getString("ExceptionDates")
				+ "</SPAN><SPAN ID=lblSpecificDates>" + rb.getString("SpecificDates")
				+ "</SPAN></LABEL>";
		sb.append("<DIV STYLE=\"margin-top: 1em;\" ID=ExceptionDatesDiv><TABLE><TR><TH>");
		sb.append(getToggleTag("IDexceptionsTable",
				mf.format(new Object[]{rb.getString("Exceptions")},new StringBuffer(), null).toString ()
				, hideExceptions, true
				).setContent(label).toString())
			.append("</TH></TR>")
			.append("<TR><TD><TABLE ID=IDexceptionsTable");
		if (hideExceptions) sb.append(" STYLE=\"display: none;\"");
		sb.append("><TR><TD><TextArea ID=taExceptions Name=exceptions Rows=10 Cols=24>\n");
		Enumeration e = exceptions.elements();
		while (e.hasMoreElements())
		{
			SaneDate d = (SaneDate)e.nextElement();
			sb.append(d.toString(loc)).append('\n');
		}
		DijitDateTextBoxAMD cal = new DijitDateTextBoxAMD( null, loc);
		cal.setName("exceptionScratch");
		cal.setID("idTxtAdd");
		sb.append("</TEXTAREA></TD>")
			.append("<TD STYLE=\"vertical-align:top;\">")
			.append("<SPAN CLASS=Invisible><LABEL FOR=").append("idTxtAdd>").append(rb.getString("DateToAdd")).append("</LABEL></SPAN> ")
			.append(cal.toString())
			.append("<INPUT TYPE=Button Value=\"").append(rb.getString("Add"))
			.append("\" onclick=\"AddDate(document.frmEditItem.exceptions,document.getElementById('idTxtAdd').value);\">")
			.append("</TD>").append("</TR></TABLE></TD></TR></TABLE></DIV>").append('\n');

		sb.append("</TD></TR>");
	}

	/**
	 * Generates the checkboxes for all the recurrence types.
	 */
	private static void getRecurRow( calitem calItem, ResourceBundle rb, StringBuffer sb)
	{
		sb.append("<fieldset id=IDRecurOrdinal>");
		for (int c = 0; c < calitem.ARECUR_LABELS.length; c++)
		{
			sb.append("<label class=CheckboxGrouping>")
				.append("<input onchange=\"setEveryOn(null);\" id=idRecurOpts").append(c).append(" type=checkbox name=\"recur_array\" Value=\"").append(c + 1).append('"');
			if (calItem.isRecurringOnOrdinalSet(c + 1)) sb.append(" checked");
			sb.append("> ").append(rb.getString(calitem.ARECUR_LABELS[c])).append("</label> ");
		}
		sb.append("</fieldset>");
	}

	/**
	 * generates all the checkboxes for the days of week
	 */
	private static void getDayRow( calitem calItem, Locale loc, ResourceBundle rb, StringBuffer sb)
	{
		int numChkBoxes=calitem.aDayOptions.length;
		SaneDate tmpDay=new SaneDate();
		tmpDay.setLocale(loc);
		tmpDay.resetToStartDow();
		
		sb.append("<fieldset style=\"margin-top: 1em;\" ID=IDDaysOfWeekSet>");
		sb.append("<legend>").append(rb.getString("DaysOfWeek")).append("</legend>");
		for (int idx=0;idx<7; ++idx)
		{	// first seven days are in this first row
			sb.append("<label class=CheckboxGrouping>")
				.append("<input onchange=\"setEveryOn(").append("document.getElementById('idDOW").append(idx).append("')").append(");\" type=checkbox id=").append("idDOW").append(idx).append(" name=day_array Value=\"").append(tmpDay.getDOW()).append('"');
			if (calItem.isDOWSet(tmpDay.getDOW())) sb.append(" checked");
			sb.append( "> ").append(tmpDay.getCDOW()).append("</label> ");
			tmpDay.add(1);
		}
		for (int idx=7; idx<numChkBoxes; ++idx)
		{
			if (idx==7) sb.append("<BR>");
			sb.append("<span id=IDchkGrpAddDayOpts").append(idx).append(" Class=CheckboxGrouping><label><input onchange=\"setEveryOn(").append("document.getElementById('idAddDayOpts").append(idx).append("')").append(");\" id=idAddDayOpts").append(idx).append(" type=checkbox name=day_array Value=\"").append(idx + 1).append('"');
			if (calItem.isDOWSet(idx+1)) sb.append(" checked");
			sb.append(">")
				.append(" ").append(rb.getString(calitem.aDayOptions[idx])).append("</label></span> ");
		}
		sb.append("</fieldset>");
	}

	private static void getMonthRow( calitem calItem, ResourceBundle rb, Locale loc, StringBuffer sb)
	{
		SaneDate tmpMon=new SaneDate();					// tmp date for studying each month of year
		tmpMon.setMonth(1); 							// set to first month of year
		tmpMon.setLocale(loc);
		
		sb.append("<FIELDSET STYLE=\"margin-top: 1em; width: 600px;\" ID=IDMonthSet>").append("<LEGEND>").append(rb.getString("OfMonth")).append("</LEGEND>");
		for (int c = 0; c < 12; c++)
		{
			sb.append("<SPAN Class=CheckboxGrouping><INPUT ID=idMonth").append(c).append(" TYPE=\"CHECKBOX\" NAME=\"month_array\" Value=\"").append(c + 1).append('"');
			if (calItem.isMonthSet(c + 1)) sb.append(" CHECKED");
			sb.append("><LABEL FOR=idMonth").append(c).append('>')
					.append(tmpMon.getCMonth())
					.append("</LABEL></SPAN> ");
			tmpMon.goMonth(1);
		}
		sb.append("</FIELDSET>");
	}

	/**
	*	Generate the drop down box for calendar item types (Appointment, Meeting, etc) based on the item type selected and the user calling.
	*	The list of item types is derived from the given user.
	*/
	public static StringBuffer getCalItemTypeDropDown( int selectedType, StringBuffer sb, int calUserID)
	{
		return getCalItemTypeDropDown(selectedType, "item_type_id", sb, calUserID);
	}
	public static StringBuffer getCalItemTypeDropDown( int selectedType, String altFieldID, StringBuffer sb, int calUserID)
	{
		Enumeration types = calitemtypes.getItemsUserCanUse(calUserID).elements();
		int disabledCount = 0;
		int limit = WebApp.getLicensingModel().getMaxEventTypes();
		sb.append("<select id=id").append(altFieldID).append(" name=").append(altFieldID).append('>');
		while (types.hasMoreElements())
		{
			calitemtypes cit = (calitemtypes) types.nextElement();
			sb.append("<option value=\"").append(cit.item_type_id).append('"');
			if ( selectedType==cit.item_type_id ) sb.append(" selected");
			if (++disabledCount > limit ) sb.append(" disabled");
			sb.append('>');
			htmlEncode(NVL(cit.description, ""), sb);
		}
		sb.append("</select>");
		return sb;
	}
	public static StringBuffer getPrivacyDropDown( String fieldName, int currentValue, ResourceBundle rb, StringBuffer sb)
	{
		String[] labelKeys = {"PrivacyNormal", "PrivacyNoRollup", "PrivacyBusy", "PrivacyPrivate","PrivacyShowBusy"};
		sb.append("<select id=\"ID").append(fieldName).append("\" name=\"").append(fieldName).append("\">");
		for (int index=0; index < labelKeys.length; index++)
		{
			sb.append("<option value=\"").append(index).append('"').append(" title=\"");
			htmlEncode(rb.getString(labelKeys[index] + "_PlaceHolder"), sb).append('"');
			if ( currentValue==index ) sb.append(" selected");
			sb.append('>').append(rb.getString(labelKeys[index]));
		}
		sb.append("</select>");
		return sb;
	}

	private static void appendPageTab(HttpServletRequest request, StringBuffer sb, calitem calItem, List<caltabs> uiElementList, Map<caltabs, XMLInputTab> currentTab, User caluser, Locale loc, ResourceBundle rb, TimeZone tz)
	{
		// uiElementList holds the page tabs in display order; currentTab maps each of them to its XMLInputTab.

		sb.append("<TABLE Class=WrappedForm>\n");			/* table to hold all tabs below in */

		getGeneralTab(calItem, sb, caluser,rb,loc,tz);

		if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
		{
			getRollupsTab(calItem, request, caluser, rb, sb);
		}

		if (WebApp.isFeatureEnabled(Feature.LOCATIONS))
		{
			getLocationTab(calItem, caluser, rb, sb);
		}

		// Description (long_description)
		MessageFormat mf = new MessageFormat(rb.getString("ExpandCollapse"));
		AdaptiveEditingHelper editingHelper = getEditingHelper(request.getSession());
		boolean showLongDescription = (calItem.long_description!=null || calItem.isNullable("long_description")==0 || editingHelper.expandLongDescription());
		sb.append("<TR><TH>")
			.append(
					getToggleTag("LongDescriptionDiv",
							mf.format( new Object[]{ rb.getString("Description") }, new StringBuffer(),null).toString()
							, !showLongDescription, true)
					.setContent("<LABEL FOR=IDlong_description ID=IDLongDescriptionLabel>" + rb.getString("Description") + "</LABEL>")
					)
			.append("</TH><TD COLSPAN=3>")
			.append("\n<DIV STYLE=\"display:").append(showLongDescription ? "block" : "none").append(";\" ID=LongDescriptionDiv>");
		String description=calItem.long_description;
		if (description!=null && thumbnailingEnabled())
		{	// restore the original image sources
			description=restoreOriginalImageSources(description);
		}
		if (WebApp.getBooleanProperty("EnableRichText", true)
				&& (
					caluser.isEnabled() || WebApp.getBooleanProperty("EnableRichTextForGuests", false)
					) )
		{
			boolean allowScript= (caluser.isEnabled() && WebApp.getBooleanProperty("Security.AllowJavascript", false));
			DijitEditorAMD de=new DijitEditorAMD( description, "long_description");
			de.setLocale(loc);
			de.addEvent("onChange", "return changeSet()");
			de.setAttribute("style", "overflow: hidden; width: 690px; height: 350px; background-color: white; ");
			String localImageSpec;
			if (thumbnailingEnabled() )
			{
				localImageSpec="{name: 'LocalImage', uploadable: true, uploadUrl: 'ImageUploader.html', baseImageUrl: '" + WebApp.getURLBase(request) + "', fileMask: '*'}";
			} else
			{
				localImageSpec="'insertImage'";
			}
			de.setDojoProperty("plugins", "['fontName','fontSize','foreColor','hiliteColor','|','unlink','createLink',"
					+ localImageSpec +","
					+ "'formatBlock','autourllink','bold','italic','underline','strikethrough','|','justifyLeft','justifyRight','justifyCenter','justifyFull','|','insertHorizontalRule','insertOrderedList','insertUnorderedList','indent','outdent',{name: 'viewsource', stripIFrames : "+ (allowScript ? "false": "true") + ", stripScripts : "+(allowScript ? "false" : "true")+"},'newpage',{name: 'pastefromword',width: '500px', height: '300px'}]"
					);
			sb.append(de.toString());
		}
		else	// just spit out a text box
		{
			sb.append("<TEXTAREA spellcheck=\"true\" autocapitalize=\"sentences\"")
				.append(" NAME=long_description ID=\"IDlong_description\" STYLE=\"width: 690px; height: 200px;\">");
			if (description!=null) htmlEncode(description, sb);
			sb.append("</TEXTAREA>\n");
		}
		sb.append("</DIV></TD></TR>\n");

		getResourcesHTML(request, calItem, sb, rb, caluser, editingHelper);
		sb.append('\n');

		getRecurrenceForm(calItem, loc, rb, sb);

		// cycle through each tab, but don't display it if it will have no content
		XMLInputTab tab;
		List tabFieldNames;
		List<String> exclusionList=new ArrayList<String>();
		for (caltabs ct : uiElementList)
		{
			tab = currentTab.get(ct);
			tab.setResourceBundle(rb);
			tabFieldNames = tab.getFieldNames(null);
			if (!exclusionList.isEmpty())
			{
				tab.addSkipFields(exclusionList);		// open up the list of excluded fields that have been placed elsewhere to this tab
				Iterator il = exclusionList.iterator(); // and remove them from the field names so we don't output twice
				String f;
				while (il.hasNext())
				{
					f = (String) il.next();
					if (tabFieldNames.contains(f)) tabFieldNames.remove(f);
				}
			}
			if ( !tabFieldNames.isEmpty() )
			{
				tab.setTableClass("WrappedForm");
				sb.append("<TR><TH>").append(tab.getCaption());
				// is there a description for this tab?
				String tabDesc = tab.getTabAttribute("Description");
				if (tabDesc!=null)
				{	// there was a description, see if we should show it
					if ( "yes".equalsIgnoreCase( XMLInputTab.getAttributeValue(XMLInputTab.getElementNode(tab.getTabNode(), "Description"), "Published" ) ) )
					{
						sb.append("<br><span style=\"font-weight: normal; font-size: small;\">").append(tabDesc).append("</span>");
					}
				}	// tabDesc!=null
				sb.append("</TH><TD COLSPAN=3>");
				// suppress the display of TABLE and TR elements
				tab.renderInputFields(calItem, false, sb);
				exclusionList.addAll(tabFieldNames);
				sb.append("</TD></TR>\n")	;
			}	// if tabFieldNames not empty
		}

		if (caluser.isEnabled() || WebApp.getBooleanProperty("AllowAnonymousAttachments", false))
		{
			getAttachmentsTab(calItem, rb, sb, loc);
		}

		// InternalNotes?
		sb.append("<tr id=\"IDInternalNotesRow\"><th><label for=IDInternalNotes>").append(rb.getString("InternalNotes")).append("</label></th>")
			.append("<td colspan=\"3\"><textarea id=\"IDInternalNotes\" name=\"internal_notes\" style=\"width: 690px; height: ");
		if (calItem.internal_notes==null)
		{
			sb.append("1.5em; \" onfocus=\"expandInternalNotes();\"");
		} else {
			sb.append("16em;\"");}
		sb.append('>');
		htmlEncode(NVL(calItem.internal_notes,""), sb);
		sb.append("</textarea>").append("</td></tr>");
		
		if ( calItem.last_update != null)
		{
			DateFormat df = WebApp.getDateTimeFormat(DateFormat.LONG, DateFormat.SHORT, loc);
			df.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, caluser)));
			sb.append("<TR><TH>").append(rb.getString("LastUpdated")).append("</TH><TD COLSPAN=3>").append( df.format( calItem.last_update ));
			// append object audit trail link
			if (!LogEntry.getEntriesForObject(32780, calItem.cal_item_id).isEmpty())
			{
				sb.append(" - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(")
				.append(32780).append(',').append(calItem.cal_item_id)
				.append(");\">").append(rb.getString("AuditTrail")).append("</A>");
			}
			sb.append("</TD></TR>\n");
		}
		sb.append("</TABLE>");
	}
}
