/*
 * Serves the page for adding or editing one calendar and handles what that page submits. A GET
 * checks the logged-on user and their right to add or edit, takes the calendar passed in or builds
 * one from the calendar_id parameter, and writes a full HTML form: options, item defaults, a
 * custom-field tab mover, included-calendar movers and the settings of each recurring import link,
 * plus delete and clear-calendar confirmation dialogs. A POST picks delete, save or a plain
 * redisplay by comparing the pressed button's localized caption with the resource strings. It does
 * the database work and then calls the four-argument doGet with any message and the in-memory
 * calendar, so the page shows what was just submitted. Field names written by the form builders,
 * such as included_calendars, selected_tabs and the import fields ending in a link's callink_id,
 * must match what doPost reads, and processOtherFields and getOtherFields convert import settings
 * to and from the "key: value" text area.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.HTMLSelectElement;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitNumberSpinnerAMD;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.ValidationCode;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.business.CalImportLinks;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calcalendar;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.xmldocs;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.TourPrecondition;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form it writes posts back to EditCal.html, and doPost hands over to doGet for display, so
 * every path that is not refused or redirected after a delete ends in this same page.
 */
public class EditCal extends CalServlet
{
	// ********************************************************************************
	// doGet(HttpServletRequest request, HttpServletResponse response)
	// ********************************************************************************
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// A plain GET passes no message and no calendar, so the calendar is built from the
		// calendar_id request parameter.
		doGet(request, response, null, null);
	}

	// ********************************************************************************
	// doGet(HttpServletRequest request, HttpServletResponse response, String strError, calendar cal)
	// ********************************************************************************
	public void doGet(HttpServletRequest request, HttpServletResponse response, String strError, calendar cal) throws IOException
	{
		// ==========================================================================================
		// make sure they are logged on
		// ==========================================================================================
		User user= getUser(request, response);
		// A null user ends the request here without writing any page content.
		if (user == null) return;

		// ==========================================================================================
		// get parms
		// ==========================================================================================
		ParameterParser parms= new ParameterParser(request, "UTF-8");
		Locale locale= getNegotiatedLocale(request);
		ResourceBundle res= getResourceBundle(locale);
		// The formatter shows date and time in the user's display time zone; it is reused for the
		// last-updated row and for each import link's last-imported time.
		DateFormat format= WebApp.getDateTimeFormat(DateFormat.MEDIUM, DateFormat.SHORT, locale);
		format.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, user)));
		// A missing calendar_id gives -1, which the permission check and the title logic treat as
		// adding a new calendar.
		int calendar_id= parms.getIntParameter("calendar_id", -1);

		// If they do not have security for the calendar then do not allow them any access to the calendar
		// if they have -1 that should be edit or add...if they are adding they have to have
		// tok_ADD
		if (!canUserEditCalendar(user, calendar_id))
		{
			// The 403 is sent before any output is written, so no part of the form reaches a user
			// without tok_Edit on this calendar, or without tok_Add when adding.
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// ==========================================================================================
		// See what they are asking for if an id was not passed just assume they want to add.
		// ==========================================================================================
		if (cal == null)
		{
			// When doPost passes its calendar, the values just posted stay on screen; otherwise
			// the calendar comes from the id, and any id of 0 or less drives the add-mode branches
			// below, which test cal.calendar_id <= 0.
			cal= new calendar(calendar_id);
		}

		// ==========================================================================================
		// See if they have more than one calendar - we use this to build the move-to calendar
		// dropdown for deletes and to decide which rows are hidden.
		// ==========================================================================================
		DropdownMaker dropCalDelete= null;
		// The count comes from a static call that takes no user, so it does not depend on who is
		// logged on.
		boolean blnOneCalendar= calendar.getCurrentCalendarCount() == 1;
		// The move-to dropdown is built only for an existing calendar on a system with more than
		// one calendar; an add has no events to move.
		if (!blnOneCalendar && calendar_id > 0)
		{
			dropCalDelete= new DropdownMaker();
			dropCalDelete.setName("destination_calendar");
			dropCalDelete.addOption(-1, res.getString("SelectValue"));
			// Only calendars the user holds tok_Use on are offered as move targets, the same token
			// doPost checks on the chosen destination.
			Vector<IntegerKeyObject> calendars= calendar.getCalendarsUserHasTokenFor(user.user_id, "tok_Use");
			for (IntegerKeyObject calendar : calendars)
			{
				// The calendar being edited is skipped so events cannot be moved onto itself; for
				// example, with Use on calendars 3, 5 and 7 while editing 5, the options are the
				// prompt, 3 and 7.
				if (calendar.getKey() != calendar_id) dropCalDelete.addOption(calendar.getKey(), calendar.toString());
			}
			// A null dropdown makes the style block below hide UseOtherCalendars elements and
			// leaves the {1} slot of the delete dialog untouched.
			if (dropCalDelete.getOptionCount() == 0) dropCalDelete= null;
		}

		// ==========================================================================================
		// style sheet info
		// ==========================================================================================
		StringBuilder sb= new StringBuilder(512);
		// The style rules hide whole rows by CSS class rather than leaving them out, so the same
		// markup serves single- and multi-calendar systems.
		sb.append(getDijitCSS()).append("\n<style type=\"text/css\">\n");
		// With exactly one calendar, elements marked MultipleCalendarSystem are hidden; otherwise
		// those marked SingleCalendarSystem are hidden.
		if (blnOneCalendar)
		{
			sb.append(".MultipleCalendarSystem { display: none; }\n");
		}
		else
		{
			sb.append(".SingleCalendarSystem { display: none; }\n");
		}
		// No usable move-to dropdown means the delete-with-move controls must not be shown.
		if (dropCalDelete == null)
		{
			sb.append(".UseOtherCalendars { display: none; }\n");
		}
		sb.append("</style>\n");

		// ==========================================================================================
		// Build output HTML form
		// ==========================================================================================
		PrintWriter out= getPrintWriter(request, response);
		setContentType(response);
		setNoCache(response);
		out.println(getHtml5Tag(res.getLocale().getLanguage()));
		MessageFormat form= new MessageFormat(res.getString("EditCalendar"));
		String strHeadTitle= null;
		// The same title text is used for the head block and for the form heading, so add mode
		// shows AddCalendar in both places.
		if (cal.calendar_id <= 0)
		{
			strHeadTitle= res.getString("AddCalendar");
		}
		else
		{
			// The name is HTML-encoded before it is placed in the EditCalendar pattern because the
			// result is written straight into markup; a null name becomes an empty value through
			// NVL.
			strHeadTitle= form.format(new Object[] { htmlEncode(MHUtil.NVL(cal.name)) }, new StringBuffer(), null).toString();
		}

		out.println(getHeadBlock(strHeadTitle, sb.toString()));
		// The onload handler passes the form and the localized FormNavWarning text to
		// registerChangeHandler from formchange.js, which is loaded just below.
		out.println(getBodyTag("plain", "onload=\"registerChangeHandler(document.frmECal,'" + res.getString("FormNavWarning") + "');\""));

		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
		out.println(getDijitScriptAMD(locale, "dijit/form/NumberSpinner", "dijit/Dialog"));
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/manage-security-popper.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
		out.println("<script type=\"text/javascript\">");
		// The script records the clicked checkbox's id in clearCalendarDialog.TargetButton. A
		// checked box returns the confirmation dialog's result, and an unchecked box drops the
		// data-confirmed attribute from that element and allows the click.
		out.println("function onClearCalendarClick(ele){");
		out.println("\tvar chk=ele, retval=true;");
		out.println("\tif (chk!=null) {clearCalendarDialog.TargetButton=chk.id;}");
		out.println("\tif (chk!=null && chk.checked) {");
		out.println("\t\tretval=displayConfirmationDialog(clearCalendarDialog);");
		out.println("\t} else {");
		out.println("\t\trequire(['dojo/dom','dojo/dom-attr'],function(dom,domAttr){");
		out.println("\t\t\tdomAttr.remove(dom.byId(clearCalendarDialog.TargetButton),'data-confirmed'); ");
		out.println("\t\t});");
		out.println("\t}");
		out.println("\treturn retval;");
		out.println("}");
		out.println("</script>");
		out.println(getInternalHeader(locale, res));
		// ------------------------------------------------------------------------------------------
		// custom content in CDContent
		// ------------------------------------------------------------------------------------------
		out.println("<DIV ID=CDContent>");
		out.println("<BR><BR><BR>");

		out.println(getMessageDialog(strError, res.getString("Notice")));
		// Everything up to the closing FORM tag is submitted together, including the import link
		// fields written by getImportLinks.
		out.println("<FORM Name=frmECal ACTION=\"EditCal.html\" Method=Post>");
		// The hidden calendar_id carries the id back to doPost; for an add it is the non-positive
		// id, so doPost takes its add path again.
		out.println("<INPUT TYPE=Hidden name=\"calendar_id\" Value=\"" + cal.calendar_id + "\">");
		// move_destination_id starts at 0 and move_action starts empty; doPost reads move_action
		// to choose DeleteEvents or DeleteWithMove and treats a destination of 0 as no calendar
		// selected.
		out.println("<input type=hidden name=\"move_destination_id\" value=\"0\">");
		out.println("<input type=hidden name=\"move_action\" value=\"\">");
		out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>");
		out.println(strHeadTitle + "<DIV Class=IconContainer>");
		out.println(CSSIcons.getLinkIcon("folder.up", "ListCals.html", res.getString("ReturnCalList")));
		if (cal.calendar_id > 0)
		{
			String strIconTitle= new MessageFormat(res.getString("ViewCalendar")).format(new Object[]
			{ cal.name }, new StringBuffer(), null).toString();
			out.println(CSSIcons.getLinkIcon("monthcal", "View.html?integral=1"
					+ "&amp;calendar_id=" + cal.calendar_id, strIconTitle));

			out.println(CSSIcons.getLinkIcon("search",
					WebApp.getSearchPage() + "?integral=1" + "&amp;calendar_id=" + cal.calendar_id, res.getString("SearchCalendar")));
		}

		// this emulates the submit button click
		out.println(CSSIcons.getIcon("save", "document.getElementById('IDSaveChanges').click();", res.getString("Save")));

		// Managing security needs a saved calendar, tok_ManageSecurity on it and the
		// MANAGE_SECURITY feature; the flag is computed once and gates both the lock icon and the
		// IDBtnManageSecurity button it clicks.
		boolean canManageSecurity= (cal.calendar_id > 0 && user.checkSecurity(32768, cal.calendar_id, "tok_ManageSecurity") && WebApp.isFeatureEnabled(Feature.MANAGE_SECURITY, user));

		if (cal.calendar_id > 0)
		{
			if (canManageSecurity)
			{
				out.println(CSSIcons.getIcon("lock", "document.getElementById('IDBtnManageSecurity').click();", res.getString("ManageSecurity")));
			}
			// The delete icon only clicks IDDeleteCalendar, which is written under the same two
			// conditions further down, so the icon and the button appear together.
			if (user.checkSecurity(32768, cal.calendar_id, "tok_Delete"))
			{
				out.println(CSSIcons.getIcon("delete_x", "document.getElementById('IDDeleteCalendar').click();", res.getString("Delete")));
			}
			out.println(CSSIcons.getLinkIcon("list", "CalItems.html?calendar_id=" + cal.calendar_id, res.getString("Items")));
		}

		out.println(getCssHelpLink("AddingCalendars.htm", CSSIcons.ICONSIZE_NORMAL, res));

		out.println("</DIV>");
		out.println("</TH></TR><TR><TD>");
		out.println("<TABLE Class=WrappedForm>");
		if (cal.calendar_id > 0)
		{
			out.println("<TR><TH SCOPE=\"row\">" + res.getString("ID") + "</TH><TD Colspan=3>" + cal.calendar_id + "</TD></TR>");
		}
		// MaxLength comes from the column's display size, with 64 passed as the fallback; the
		// REQUIRED attribute blocks an empty name on save, while the delete button skips it
		// through formnovalidate.
		out.println(
				"<TR id=\"IDNameRow\"><TH><LABEL FOR=\"name\">" + htmlEncode(res.getString("Name")) + "</LABEL></TH><TD Colspan=3><Input Size=50 MaxLength=\"" + cal.getColumnDisplaySize("name", 64) + "\" ID=\"name\" Name=name type=Text Value=\"" + htmlEncode(MHUtil.NVL(cal.name)) + "\" REQUIRED></TD></TR>");
		out.println(
				"<TR><TH><LABEL FOR=\"short_name\">" + res.getString("ShortName") + "</LABEL></TH><TD COLSPAN=3><Input Size=16 MAXLENGTH=\"" + cal.getColumnDisplaySize("short_name", 12) + "\" ID=\"short_name\" Name=\"short_name\" type=Text Value=\"" + htmlEncode(MHUtil.NVL(cal.short_name)) + "\"></TD></TR>");

		// The licence's calendar limit decides the single-calendar rows here and whether the
		// included-calendars section is written.
		int maxCalendars= WebApp.getLicensingModel().getMaxCalendars();
		// Note: This is separate from the include calendars stuff below
		out.println("<TR><TH>" + res.getString("CalendarOptions") + "</TH><TD COLSPAN=3>");
		// Unlike blnOneCalendar, which counts existing calendars, this flag follows the licence
		// limit.
		boolean blnSingleCalendar= (1 == maxCalendars);
		// PREF_KEYS and PREF_VALUES are read by the same index; when the licence allows one
		// calendar, the last entry is left out, so with five keys only indexes 0 to 3 are shown.
		int maxPref= blnSingleCalendar ? calendar.PREF_KEYS.length - 1 : calendar.PREF_KEYS.length;
		for (int intLoop= 0; intLoop < maxPref; intLoop++)
		{
			// A box is checked only when every bit of its value is set in cal.prefs: with prefs 6,
			// value 4 gives 6 & 4 = 4 and is checked, while value 1 gives 0 and is not. All boxes
			// share the name prefs.
			out.println("<SPAN Class=CheckboxGrouping><INPUT ID=IDOpts" + intLoop + " TYPE=CHECKBOX NAME=\"prefs\" VALUE=\"" + calendar.PREF_VALUES[intLoop] + "\""
					+ ((cal.prefs & calendar.PREF_VALUES[intLoop]) == calendar.PREF_VALUES[intLoop] ? " CHECKED" : "") + ">" + "<LABEL FOR=\"IDOpts" + intLoop + "\">" + res.getString(calendar.PREF_KEYS[intLoop])
					+ "</LABEL></SPAN>");
		}
		out.println("</TD></TR>");
		// The busy dropdown uses each caption's array index as the option value, and doPost reads
		// busyPref with 0 as the default when it is absent.
		if (!blnSingleCalendar)
		{
			DropdownMaker busyDrop= new DropdownMaker();
			busyDrop.setName("busyPref");
			busyDrop.setCurrentValue(cal.getBusyPref());
			for (int i= 0; i < calendar.BUSY_CAPTIONS.length; i++)
			{
				busyDrop.addOption(i, res.getString(calendar.BUSY_CAPTIONS[i]));
			}
			out.println("<TR><TH><LABEL FOR=\"IDbusyPref\">" + res.getString("BusyCaption") + "</LABEL></TH><TD COLSPAN=3>" + busyDrop.getDropdown() + "</TD></TR>");
		}
		StringBuffer sbItemType= new StringBuffer(1024);
		// getCalItemTypeDropDown writes its markup into sbItemType, which is then placed into the
		// row.
		EditItem.getCalItemTypeDropDown(cal.default_type, "default_type", sbItemType, user.user_id);
		out.println("<TR><TH><LABEL FOR=iddefault_type>" + res.getString("DefaultType") + "</LABEL></TH><TD COLSPAN=3>" + sbItemType.toString() + "</TD></TR>");

		out.println(
				"<TR><TH><LABEL FOR=\"IDdef_privacy\">" + res.getString("DefaultPrivacy") + "</LABEL></TH><TD COLSPAN=3>" + EditItem.getPrivacyDropDown("def_privacy", cal.def_privacy, res, new StringBuffer()).toString() + "</TD></TR>");
		// When TieItemStyleToItemType is set, no default style input is written, so no
		// default_style value is submitted from this form.
		boolean isItemStyleTied= WebApp.getBooleanProperty("TieItemStyleToItemType", false);
		if (!isItemStyleTied)
		{
			out.println("<TR><TH><LABEL FOR=\"iddefault_style\">" + res.getString("DefItemStyle") + "</LABEL></TH><TD ColSpan=\"3\">" + CalHelper.getStyleDropDown("default_style", cal.default_style, res)
					+ "</TD></TR>");
		}
		// Header, footer and style sheet inputs exist only on multi-calendar licences; on save,
		// doPost checks that any non-null value names a resource that can be found.
		if (!blnSingleCalendar)
		{
			out.println("<TR><TH><LABEL FOR=\"header_file\">" + res.getString("HeaderFile") + "</LABEL></TH><TD ColSpan=3>"
					+ "<INPUT Size=50 ID=\"header_file\" NAME=\"header_file\" type=TEXT Value=\"" + htmlEncode(MHUtil.NVL(cal.header_file)) + "\" MAXLENGTH=\"" + cal.getColumnDisplaySize("header_file", 128)
					+ "\"></TD></TR>");
			out.println("<TR><TH><LABEL FOR=\"footer_file\">" + res.getString("FooterFile") + "</LABEL></TH><TD Colspan=3>"
					+ "<INPUT Size=50 ID=\"footer_file\" NAME=footer_file type=TEXT Value=\"" + htmlEncode(MHUtil.NVL(cal.footer_file)) + "\" MAXLENGTH=\"" + cal.getColumnDisplaySize("footer_file", 128)
					+ "\"></TD></TR>");
			out.println("<TR><TH><LABEL FOR=\"style_sheet\">" + res.getString("StyleSheet") + "</LABEL></TH><TD COLSPAN=3>" + "<Input ID=\"style_sheet\" Name=\"style_sheet\" type=Text Value=\""
					+ htmlEncode(MHUtil.NVL(cal.style_sheet)) + "\" MAXLENGTH=\"" + cal.getColumnDisplaySize("style_sheet", 128) + "\"></TD>");
		}
		out.println("<TR><TH><LABEL FOR=\"idImageName\">" + res.getString("ImageName") + "</LABEL></TH><TD COLSPAN=3><Input ID=\"idImageName\" Name=\"image_name\" type=Text Value=\""
				+ htmlEncode(MHUtil.NVL(cal.image_name)) + "\"></TD>");
		out.println("<TR><TH><LABEL FOR=\"long_description\">" + res.getString("LongDescr") + "</LABEL></TH><TD " + "Colspan=3><TEXTAREA Rows=4 STYLE=\" width: 95%;\" ID=\"long_description\" Name=long_description>"
				+ htmlEncode(MHUtil.NVL(cal.long_description)) + "</TEXTAREA></TD></TR>");
		// Custom field tabs need either the CUSTOM_FIELDS feature or component licensing, and in
		// both cases the user's system token tok_CustomFieldDef.
		boolean hasCustFields= (WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) || WebApp.isComponentLicensing()) && user.checkSystemSecurity("tok_CustomFieldDef");
		if (hasCustFields)
		{
			// selected starts with every type 1 document and ends holding only those not yet on
			// this calendar, while selectedOrder collects the calendar's documents.
			List selected= xmldocs.getItemsByType(1);
			List selectedOrder= new ArrayList(selected.size());
			// get the current list of items.
			@SuppressWarnings("unchecked")
			List<caltabs> calTabs= caltabs.getItemsForCalendar(cal.calendar_id);
			// selected is sorted by its natural ordering so the available side of the mover starts
			// in a stable order.
			Collections.sort(selected);
			caltabs cur;
			xmldocs tmpDocs;
			// The outer loop walks the calendar's tab rows in the order they were returned and
			// moves each matching document from selected into selectedOrder, so the selected side
			// follows that order.
			for (int passNum= 0; passNum < calTabs.size(); passNum++)
			{
				cur= calTabs.get(passNum);
				for (int subPass= 0; subPass < selected.size(); subPass++)
				{
					tmpDocs= (xmldocs) selected.get(subPass);
					if (tmpDocs.xmldoc_id == cur.xmldoc_id)
					{
						selectedOrder.add(tmpDocs);
						selected.remove(tmpDocs);
					}
				}
			}
			// The mover row is written only when there is at least one document on either side.
			if (!selected.isEmpty() || !selectedOrder.isEmpty())
			{
				AdaptiveMover mover= new AdaptiveMover();
				mover.setName("selected_tabs");
				mover.setUserAgent(request.getHeader("User-Agent"));
				mover.setAvailableItemsLabel(res.getString("AvailableItems"));
				mover.setSelectedItemsLabel(res.getString("SelectedItems"));
				mover.addAvailableItems(selected);
				mover.addSelectedItems(selectedOrder);
				// On submit, doPost reads selected_tabs with getOrderedIds and stores the tabs
				// numbered from 1 in that order.
				mover.setSort(true);
				// expand/collapse label
				String strExpandCollapse= new MessageFormat(res.getString("ExpandCollapse")).format(new Object[]
				{ res.getString("CustomFieldTabs") }, new StringBuffer(), null).toString();
				out.println("<TR><TH SCOPE=ROW>"
						+ getToggleTag("CustomFieldsDiv", strExpandCollapse).setContent(res.getString("CustomFieldTabs"))
						+ "</TH>");
				out.println("<TD COLSPAN=3>");
				// The mover starts hidden inside CustomFieldsDiv, which the toggle tag in the
				// header cell shows or hides.
				out.println("<DIV STYLE=\"display: none;\" ID=CustomFieldsDiv>" + mover.toString() + "</DIV>");
				out.println("</TD></TR>");
			}
		}

		// With a limit of one calendar or none, no included_calendars or source_calendars inputs
		// are written; doPost still clears this calendar's included rows on save and inserts
		// whatever ids it receives.
		if (maxCalendars > 1) getIncludedCalendarsInputs(maxCalendars, cal, user, res, out);

		// getImportLinks writes nothing when the calendar has no import links.
		getImportLinks(cal, user, res, out, format);

		// The audit row appears only when last_edited is set; its link passes the type code 32768
		// and the calendar id to popObjectLogEntries.
		if (cal.last_edited != null)
		{
			out.println("<TR><TH SCOPE=\"row\">" + res.getString("LastUpdated") + "</TH><TD>" + format.format(cal.last_edited)
					+ " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(" + 32768 + "," + cal.calendar_id + ");\">" + res.getString("AuditTrail") + "</A></TD>");

			out.println("<TH SCOPE=\"row\">" + res.getString("LastUpdateBy") + "</TH><TD>" + cal.last_edit_by + "</TD></TR>");
		}
		out.println("</Table></TD></TR>");
		out.println("<TR><TH Class=Controls>");
		// The button caption is the action key: doPost compares btnSubmit with the SaveChanges
		// resource string ignoring case, so the caption and that check must come from the same
		// resource key.
		out.println("<INPUT ID=IDSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  ACCESSKEY=\"" + res.getString("SaveAccessKey") + "\" " + "VALUE=\"" + res.getString("SaveChanges")
				+ "\">");
		if (canManageSecurity)
		{
			out.println("<INPUT ID=IDBtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity("
					+ Integer.toString(32768) + "," + Integer.toString(cal.calendar_id) + ");\" VALUE=\"" + res.getString("ManageSecurity") + "\">");
		}
		// Both Delete controls submit btnSubmit with the Delete caption, which doPost matches
		// exactly; the onclick returns the confirmation dialog's answer so the form is submitted
		// only when it returns true.
		if (cal.calendar_id > 0 && user.checkSecurity(32768, cal.calendar_id, "tok_Delete"))
		{
			// the formnovalidate attribute lets this one button submit without form validation.
			out.println("&nbsp;<INPUT ID=IDDeleteCalendar TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"" + res.getString("Delete")
					+ "\" onclick=\"return displayConfirmationDialog(confirmDialog);\">");
		}
		out.println("</TH></TR>");

		out.println("</TABLE>");
		out.println("</FORM>");
		// add site help if we have any
		out.println(getSiteHelp(request, locale));
		// confirm delete
		MHBuffer buf= new MHBuffer(getInstructions("DeleteCalendarConfirm.html", locale, res));
		// The delete confirmation template gets a new 6-character validation code from the
		// application's random source in its {0} slot on each page render.
		buf.replace("{0}", ValidationCode.generateValidationCode(WebApp.getRandom(), 6));
		// The dropdown fills the {1} slot, and choosing a calendar in it ticks IDDeleteWithMove so
		// the move option is selected.
		if (dropCalDelete != null)
		{
			dropCalDelete.addEvent("onchange", "document.getElementById('IDDeleteWithMove').checked=true;");
			buf.replace("{1}", dropCalDelete.toString());
		}
		out.println(buf.toString());
		// Clear calendar first
		buf= new MHBuffer(getInstructions("ClearCalendarFirstConfirm.html", locale, res));
		// The clear-calendar-first confirmation gets its own separate code rather than reusing the
		// delete one.
		buf.replace("{0}", ValidationCode.generateValidationCode(WebApp.getRandom(), 6));
		out.println(buf.toString());
		// js menu code
		out.println(UserMenu.getMenuJS(request.getSession(), res, user));
		// getSaveMsg receives the same request object that doPost may have marked with SAVE_STATUS
		// before it called this method.
		out.println(getSaveMsg(request));
		// The calendar is stored under the key Object, which CheckPreconditions reads back to
		// decide whether the tour applies.
		Map<String, Object> tourParms= new HashMap<String, Object>();
		tourParms.put("Object", cal);
		Tour tour= getTour(request.getSession(), user, tourParms);
		if (tour != null)
		{
			// The wrapper bundle adds an ObjectTypeName label on top of the normal resources so
			// the tour text can name the object type.
			ExtensibleResourceBundle objectLabelBundle= new ExtensibleResourceBundle(res);
			objectLabelBundle.setString("ObjectTypeName", res.getString("Calendar"));
			out.println(tour.toString(objectLabelBundle));
		}
		out.println("</DIV>");
		out.println("</BODY></HTML>");
		// Closing the writer ends the response.
		out.close();
	}

	// **************************************************************************
	// checkStyleSheetExists
	// **************************************************************************
	private boolean checkStyleSheetExists(String inStyleSheet, ResourceBundle res, Logger inLogger) throws SQLException
	{
		// strError stays null unless the style sheet check fails.
		String strError= null;
		try
		{
			WebApp.checkStyleSheetPresent(inStyleSheet);
		}
		catch(IOException io)
		{
			MessageFormat msg= new MessageFormat(res.getString("ErrorOpeningResource"));
			Object[] args= new Object[1];
			args[0]= inStyleSheet;
			strError= msg.format(args, new StringBuffer(), null).toString();
			inLogger.logLocal(strError, io);
		}

		if (strError != null)
		{
			// The IOException is rethrown as SQLException so doPost's single SQLException handler
			// shows the message, and because this check runs before cal.update() the calendar is
			// not saved.
			throw new SQLException(strError);
		}
		// Reaching this line means the style sheet check passed.
		return true;
	}

	// **************************************************************************
	// checkHeaderFooterFileExists
	// **************************************************************************
	private boolean checkHeaderFooterFileExists(String inFileName, ResourceBundle res, Logger inLogger) throws SQLException
	{
		// retval becomes true only after the resource has been opened and closed.
		boolean retval= false;
		ServletContext context= getServletContext();
		// The path is built from the locale's language and the given name, so "en" and "head.html"
		// give "/custom/en/head.html" inside the web application.
		String calpath= "/custom/" + res.getLocale().getLanguage() + '/' + inFileName;
		try
		{
			// getResourceAsStream returns null when the servlet context has no resource at that
			// path.
			InputStream in= context.getResourceAsStream(calpath);
			if (in == null)
			{
				MessageFormat msg= new MessageFormat(res.getString("ErrorOpeningResource"));
				Object[] args= new Object[1];
				args[0]= calpath;
				String strError= msg.format(args, new StringBuffer(), null).toString();
				inLogger.logLocal(strError);
				// This SQLException is not caught by the IOException handler below, so it reaches
				// doPost and stops the save with the formatted message.
				throw new SQLException(strError);
			}
			// if we get this far then we have it.
			in.close();
			// Getting here means the stream was opened and closed.
			retval= true;
		}
		catch(IOException io)
		{
			// An IOException from closing the stream is only logged, and the method returns false
			// without stopping the save.
			inLogger.logLocal("Checking for file " + calpath, io);
		}
		return retval;
	}

	// ********************************************************************************
	// doPost(HttpServletRequest request, HttpServletResponse response)
	// ********************************************************************************
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// ==========================================================================================
		// see if they are a valid user
		// ==========================================================================================
		User user= getUser(request, response);
		// A null user ends the request here without writing any page content.
		if (user == null) return;

		// ==========================================================================================
		// Get parms
		// ==========================================================================================
		ParameterParser parms= new ParameterParser(request, "UTF-8");
		// Unlike doGet, the id is parsed directly from the raw parameter, with -1 when the
		// parameter is absent.
		int calendar_id= Integer.parseInt(NVL(request.getParameter("calendar_id"), "-1"));
		// see what they actually pushed (i.e. what button)
		String submitType= null;
		String strMessage= null;

		// submitType holds the localized caption of whichever btnSubmit button was pressed, or
		// null when none was.
		submitType= parms.getParameter("btnSubmit");

		// get the resource bundle for messages
		ResourceBundle res= getResourceBundle(getNegotiatedLocale(request));
		// The logger gets the user and bundle and is used for audit entries on the calendar, its
		// events and its import links.
		Logger log= new Logger(user, res);

		// If they do not have security for the calendar then do not allow them any access to the calendar
		// if they have -1 that should be edit or add...if they are adding they have to have
		// tok_ADD
		if (!canUserEditCalendar(user, calendar_id))
		{
			// The same edit or add check as doGet runs before any change, so a refused user
			// changes nothing.
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// see if they pushed the Add button in which case we are going adding/editing
		// if not then we will be deleting or updating.

		if (submitType == null || submitType.equals(res.getString("AddCalendar")))
		{
			// normal display which is an add
			doGet(request, response);
		}
		else
		{
			// ---------------------------------------------------------------------------------------
			// Now see what they want to do
			// ---------------------------------------------------------------------------------------
			calendar cal= new calendar(calendar_id);
			// Delete the calendar
			if (res.getString("Delete").equals(submitType))
			{
				// destCal is set only when a valid move target is chosen.
				calendar destCal;
				// move_action is the hidden field written by doGet; an empty value means a plain
				// delete.
				String strMoveFlag= request.getParameter("move_action");
				// Without a saved calendar and tok_Delete on it, the delete branch does nothing
				// and the page is redisplayed with no message.
				if (cal.calendar_id > 0 && user.checkSecurity(32768, cal.calendar_id, "tok_Delete"))
				{
					// Every failure in the delete steps arrives as an SQLException and becomes the
					// message on the redisplayed page.
					try
					{
						// first make sure this is not a setup calendar
						if (WebApp.getIntProperty("SetupTeardownCalendar", -1) == calendar_id)
						{
							// The calendar whose id matches the SetupTeardownCalendar property can
							// never be deleted or emptied here; the guard runs before any branch.
							throw new SQLException(res.getString("CantDeleteSetupTearDown"));
						}
						// blnDeleteCal starts true, and each branch that keeps the calendar sets
						// it to false.
						boolean blnDeleteCal= true;
						// DeleteEvents removes the calendar's events but keeps the calendar itself
						// and logs the message against it.
						if ("DeleteEvents".equals(strMoveFlag))
						{
							// The events are deleted before the message is built and logged.
							calendar.deleteEvents(calendar_id);
							strMessage= new MessageFormat(res.getString("EventsDeleted")).format(new Object[]
							{ cal.name }, new StringBuffer(), null).toString();
							log.logObjectMessage(cal, strMessage);
							// Keeping the calendar means no redirect, so the page is redisplayed
							// with the EventsDeleted message.
							blnDeleteCal= false;
						}
						else if ("DeleteWithMove".equals(strMoveFlag))
						{
							// The EventsMoved message takes the source and destination names.
							MessageFormat msg= new MessageFormat(res.getString("EventsMoved"));
							// The destination comes from move_destination_id, which the form
							// starts at 0.
							int destID= Integer.parseInt(request.getParameter("move_destination_id"));
							// The target must be a saved calendar the user holds tok_Use on, the
							// same token used to build the move-to dropdown; the default 0 fails
							// this test.
							if (destID > 0 && user.checkSecurity(32768, destID, "tok_Use"))
							{
								destCal= new calendar(destID);
								String bkgTemplateMsg= msg.format(new Object[]
								{ cal.name, destCal.name }, new StringBuffer(), null).toString();
								// Events are moved first and the move is logged on both calendars
								// before the source is deleted below.
								calendar.move(cal.calendar_id, destCal.calendar_id);
								log.logObjectMessage(destCal, bkgTemplateMsg);
								log.logObjectMessage(cal, bkgTemplateMsg);
							}
							else
							{
								// With no valid target, nothing is moved and nothing is deleted,
								// and the user sees NoCalendarSelected.
								blnDeleteCal= false;
								strMessage= res.getString("NoCalendarSelected");
							}
						}
						// Reached for a plain delete or after a successful move.
						if (blnDeleteCal)
						{
							// The delete log records the type name for code 32768, the calendar's
							// text and its key.
							calendar.delete(calendar_id);
							log.logDelete(cal).logLocal(res.getString("ObjectDeleted"), new Object[]
							{ candidatetokens.getTypeName(32768), cal.toString(), Integer.valueOf(cal.getKey()) });
							// A successful delete redirects to the calendar list and returns, so
							// the form for the deleted calendar is never redisplayed.
							response.sendRedirect("ListCals.html");
							return;
						}
					}
					catch(SQLException dberr)
					{
						// A null default message is passed here, unlike the save handler, which
						// passes ReqFldNotSupplied.
						strMessage= sqlExceptionToMessage(dberr, null, res);
					}
				}
			}
			// Save calendar
			if (submitType.equalsIgnoreCase(res.getString("SaveChanges")))
			{
				// The request's fields are copied onto the loaded calendar, then busyPref is set
				// apart from them with 0 as its default.
				setObjectFieldsFromRequest(request, cal, parms);
				// 0 is the value of the first BUSY_CAPTIONS option, so a form without the busy
				// dropdown falls back to it.
				cal.setBusyPref(parms.getIntParameter("busyPref", 0));
				// The editor's user name is stored before the save so it shows as Last Update By
				// afterwards.
				cal.last_edit_by= user.user_name;
				try
				{
					// When checkSafety returns false, nothing is written, strMessage stays null
					// and the page is redisplayed as submitted.
					if (WebApp.checkSafety(cal, user))
					{
						// a calendar without an id is being added.
						boolean blnAdding= cal.calendar_id <= 0;
						// check if they have passed a custom header/footer and that they exist
						if (cal.header_file != null)
						{
							// The header file must be found under the locale's custom folder, or
							// the save stops with a message.
							checkHeaderFooterFileExists(cal.header_file, res, log);
						}
						if (cal.footer_file != null)
						{
							// The footer file is checked the same way as the header.
							checkHeaderFooterFileExists(cal.footer_file, res, log);
						}
						if (cal.style_sheet != null)
						{
							// The style sheet is checked last; all three checks come before
							// update(), so a failure leaves the stored calendar unchanged.
							checkStyleSheetExists(cal.style_sheet, res, log);
						}
						// Edits are logged before update(); an add is logged with logCreate only
						// after its permissions have been set.
						if (!blnAdding) log.logEdit(cal);
						// The steps after update() use cal.calendar_id as this calendar's key for
						// permissions, included calendars and tabs, which matters for an add.
						cal.update();

						// Only a new calendar gets default permissions, so editing never resets
						// the permissions it already has.
						if (blnAdding)
						{
							// The creator's and the group's default permissions are written for
							// the new calendar's id.
							objectsecurity.setCreatorDefaultPermissions(32768, cal.calendar_id, user);
							// Group defaults are given the user's id rather than the user object.
							objectsecurity.setGroupDefaultPermissions(32768, cal.calendar_id, user.user_id);
							// In minimal security mode the public user gets an entry for the new calendar.
							if (WebApp.getBooleanProperty("MinimalSecurityMode"))
							{
								// The public user id comes from the request.
								int publicUser= WebApp.getPublicUserID(request);
								// A public user id of 0 or less means no entry is added.
								if (publicUser > 0)
								{
									// The entity type 2 and the final false are passed through to
									// setEntityPermissions as they stand.
									objectsecurity.setEntityPermissions(2, publicUser, 32768, cal.calendar_id, false);
								}
							}
							// logCreate receives null for its second argument.
							log.logCreate(cal, null);
						}
						// getMaxMessage's result becomes the page message; an SQLException in a
						// later step replaces it.
						strMessage= getMaxMessage(32768, res, user);

						// force item security as necessary for item types on this calendar
						objectsecurity.forceItemTypeSecurityForCalendar(cal);

						// handle included calendars
						calcalendar.deleteForParent(cal.calendar_id);
						// includeType and inputName are read by the same index: ids from
						// included_calendars are stored with display_opts 0 and ids from
						// source_calendars with 1, matching getIncludedCalendars(id, 0) and (id,
						// 1) in the form.
						int[] includeType= { 0, 1 };
						// These names match the hidden inputs written by
						// getIncludedCalendarsInputs, which hold comma-joined ids such as "3,8".
						String[] inputName= { "included_calendars", "source_calendars" };
						// The old rows were deleted above, so the stored set becomes exactly what
						// was submitted; included_calendars of "3,8" gives two rows with
						// display_opts 0.
						for (int loop= 0; loop < includeType.length; loop++)
						{
							// getIds turns the named parameter into an int array, which the inner
							// loop stores one row per id.
							int[] calIDs= parms.getIds(inputName[loop]);
							for (int inner= 0; inner < calIDs.length; inner++)
							{
								calcalendar calCal= new calcalendar();
								calCal.calendar_id= cal.calendar_id;
								calCal.child_id= calIDs[inner];
								// display_opts records which of the two lists the child came from.
								calCal.display_opts= includeType[loop];
								calCal.update();
							}
						}
						// handle custom field tabs
						caltabs.deleteForCalendar(cal.calendar_id);
						// Tab rows were deleted just above and are rebuilt in submitted order, so
						// a tab moved out of the selected list is gone after the save.
						int[] xmldocs= parms.getOrderedIds("selected_tabs");
						caltabs insTabs;
						for (int loop= 0; loop < xmldocs.length; loop++)
						{
							insTabs= new caltabs();
							insTabs.calendar_id= cal.calendar_id;
							// Tab order is 1-based: the first id in selected_tabs gets tab_order
							// 1.
							insTabs.tab_order= loop + 1;
							insTabs.xmldoc_id= xmldocs[loop];
							insTabs.update();
						}

						// see if they will want to save a message
						if (user.isPrefSet(2))
						{
							// The SAVE_STATUS attribute stays on the request that the final doGet
							// call reuses.
							request.setAttribute("SAVE_STATUS", "OK");
						}
						// import
						List<CalImportLinks> cils= CalImportLinks.getItemsForCalendar(cal.calendar_id);
						// Each link's form fields carry its callink_id as a suffix, such as
						// CIL_Enabled_12, so the names read here must match those written in
						// getImportLinks.
						CalImportLinks cil;
						Properties settings;
						String strSetting;

						// Each of the calendar's links is either deleted or updated from its own
						// fields.
						for (int loop= 0; loop < cils.size(); loop++)
						{
							cil= cils.get(loop);

							// CIL_Delete_ is the hidden input that the link's Delete button sets
							// to 1 before it clicks save.
							strSetting= parms.getParameter("CIL_Delete_" + cil.callink_id);
							// Only the exact value "1" deletes; the default "0" or a missing field
							// keeps the link.
							if ("1".equals(strSetting))
							{
								// The deleted link gets none of the updates below.
								CalImportLinks.delete(cil.callink_id);
							}
							else
							{
								// an import without a valid user is tied to this user.
								strSetting= cil.getSetting("UserID", "-1");
								// The stored UserID, or -1 when none is set, is parsed to check
								// whether it names a valid user.
								User impUser= new User(Integer.parseInt(strSetting));
								// settings is changed in place and written back by cil.update() at
								// the end of this branch.
								settings= cil.getSettings();
								// When the stored user has an id of 0 or less, the link is
								// assigned to the user making this edit.
								if (impUser.user_id <= 0)
								{
									// The editor's id is stored as text in the link's settings.
									settings.setProperty("UserID", Integer.toString(user.user_id));
								}
								// A missing interval defaults to 24 * 60 = 1440, the value of the
								// IntervalDaily option; the other options are 60 and 360.
								cil.refresh_interval= parms.getIntParameter("CIL_Interval_" + cil.callink_id, 24 * 60);
								// An unticked checkbox is not submitted, so any value other than
								// "1" disables the link.
								cil.enabled= "1".equals(parms.getParameter("CIL_Enabled_" + cil.callink_id)) ? 1 : 0;
								// defaults
								if ("iCal".equalsIgnoreCase(settings.getProperty("ImportType")))
								{
									// settings
									settings.setProperty("chkClass", parms.getStringParameter("chkClass_" + cil.callink_id, "0"));
									// An unticked chkTimes or chkClass box is absent from the
									// request, so each stores the default "0".
									settings.setProperty("chkTimes", parms.getStringParameter("chkTimes_" + cil.callink_id, "0"));
								}
								else
								{
									// Non-iCal links store DefaultDuration, falling back to "60",
									// the spinner's own default.
									settings.setProperty("DefaultDuration", parms.getStringParameter("DefaultDuration_" + cil.callink_id, "60"));
								}
								// clear calendar first
								strSetting= parms.getParameter("CIL_ClearCalendarFirst_" + cil.callink_id);
								// The clear-first flag is stored only as "1" and removed when not
								// ticked.
								if ("1".equals(strSetting))
								{
									// The checkbox is written by getImportLinks only when this
									// flag is already set or the calendar has a single link.
									settings.setProperty("ClearCalendarFirst", "1");
								}
								else
								{
									// Removing the key rather than storing "0" keeps the later
									// "1".equals test false.
									settings.remove("ClearCalendarFirst");
								}

								// Now remove all props that start with def so we can update them, this
								// allows the user to remove certain fields.
								PropertiesUtil.removeProperties(settings, "^def.*");
								// item_type_id is set after the def clearing because its key does
								// not start with def.
								settings.setProperty("item_type_id", parms.getStringParameter("item_type_id_" + cil.callink_id));

								// These four names form the def-prefixed input and property names;
								// for link 12, defcontact_name_12 becomes the property
								// defcontact_name.
								String[] other=
								{ "contact_name", "contact_info", "add_info_url", "tz_string" };

								// The def properties were all removed above, so the fixed inputs
								// and the other-fields text together rebuild them.
								for (int subLoop= 0; subLoop < other.length; subLoop++)
								{
									// A field that was not submitted, such as deftz_string when
									// time zone support is off, returns null and stays removed.
									strSetting= parms.getStringParameter("def" + other[subLoop] + "_" + cil.callink_id, null);
									// A submitted field, even an empty one, is stored.
									if (strSetting != null)
									{
										settings.setProperty("def" + other[subLoop], strSetting);
									}
								}
								// otherFields is read with no default, and null skips the parsing
								// below.
								strSetting= parms.getStringParameter("otherFields_" + cil.callink_id);
								if (strSetting != null)
								{
									// A null prefix means the keys are written as def followed by
									// the name.
									processOtherFields(strSetting, settings, null);
								}
								// Differences are found with no excluded fields and logged on the
								// calendar with the link's URL before the link is saved.
								List<String> diffs= cil.getObjectDifferences(Collections.EMPTY_SET);
								if (!diffs.isEmpty())
								{
									StringBuilder sb= new StringBuilder(512);
									// The audit text starts with the link id and URL, then one
									// difference per line.
									sb.append("Import Link").append(" - ").append("ID").append(": ").append(cil.callink_id).append(" Edited\n");
									sb.append("URL: ").append(settings.getProperty("URL")).append("\n\n");
									for (String diff : diffs)
									{
										sb.append(diff).append('\n');
									}
									// The entry is logged under type code 32768 and the link's
									// calendar_id.
									log.logObjectMessage(32768, cil.calendar_id, sb.toString());
								}
								// Each link is saved one at a time; an SQLException here skips the
								// links after it, and earlier updates are not rolled back by this
								// code.
								cil.update();
							}
						}
					}
				}
				catch(SQLException dberr)
				{
					// A save failure passes ReqFldNotSupplied as the default text to
					// sqlExceptionToMessage, and the page is then redisplayed with the calendar as
					// submitted.
					strMessage= sqlExceptionToMessage(dberr, res.getString("ReqFldNotSupplied"), res);
				}
			}
			// now do a display.
			doGet(request, response, strMessage, cal);
		}
	} // end doPost

	// ==================================================================================
	/**
	 * Convert anything in the otherFields text area to additional properties with keys that
	 * start with def so essentially they will be def{name of the property} as said property
	 * will be stripped of the leading def and used as part of the items information.
	 * An empty text area removes the def properties.
	 *
	 * @param otherFields the textarea content
	 * @param settings the import settings
	 * @param notUsed prefix placed before def in the property keys, null for none
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static void processOtherFields(String otherFields, Properties settings, String notUsed)
	{
		// Only IOException is caught, and reading from an in-memory buffer gives the loop no other
		// source of one.
		try
		{
			// A null prefix becomes empty, so keys are def followed by the name.
			if (notUsed == null) notUsed= "";
			// Blank text clears the def properties through a pattern instead of parsing lines.
			if (StringUtil.isEmpty(otherFields))
			{
				// The pattern is built as "^" + prefix + "def", so with no prefix it is "^def".
				PropertiesUtil.removeProperties(settings, "^" + notUsed + "def");
			}
			else
			{
				// The text is encoded as UTF-8 and read back as UTF-8 so it can be taken apart
				// line by line with readLine.
				byte[] data= otherFields.getBytes(Charset.forName("UTF-8"));
				ByteArrayInputStream bin= new ByteArrayInputStream(data);
				BufferedReader reader= new BufferedReader(new InputStreamReader(bin, Charset.forName("UTF-8")));
				String line, key, val;
				int sep;
				// Each line is handled on its own; a line without a usable colon is skipped
				// silently.
				while ((line= reader.readLine()) != null)
				{
					// Only the first colon splits, so "a: b:c" gives key "a" and value "b:c".
					sep= line.indexOf(':');
					// sep > 0 skips both lines with no colon and lines that start with one, since
					// those have no key.
					if (sep > 0)
					{
						// Key and value are trimmed, so "room : B12" stores defroom = B12.
						key= line.substring(0, sep).trim();
						val= line.substring(sep + 1).trim();
						// A key that is only spaces is ignored.
						if (key.length() > 0)
						{
							// A non-empty value sets the property.
							if (val.length() > 0)
							{
								// put in properties
								settings.setProperty(notUsed + "def" + key, val);
							}
							else
							{
								// An empty value, as in "room:", removes defroom, so a single line
								// can delete one field.
								settings.remove(notUsed + "def" + key);
							}
						}
					}
				}
				// Both readers are closed after the loop; an IOException is swallowed and the
				// properties set before it are kept.
				reader.close();
				bin.close();
			}
		}
		catch(IOException ignore)
		{}
	}

	// ***************************************************************************************
	// canUserEditCalendar(User user, int calendarID)
	// ***************************************************************************************
	private static boolean canUserEditCalendar(User inUser, int calendarID)
	{
		// The result stays false unless the matching token check succeeds.
		boolean blnSecCheckOK= false;
		// A positive id is an existing calendar, checked for tok_Edit on that calendar; any id of
		// 0 or less, as for an add, is checked for tok_Add.
		if (calendarID > 0)
		{
			// The check is made for type code 32768 and this calendar id.
			blnSecCheckOK= inUser.checkSecurity(32768, calendarID, "tok_Edit");
		}
		else
		{
			// tok_Add is checked with object id -1 rather than with a specific calendar.
			blnSecCheckOK= inUser.checkSecurity(32768, -1, "tok_Add");
		}
		return blnSecCheckOK;
	}

	// ***************************************************************************************
	// getIDList(List<calendar> list)
	// ***************************************************************************************
	private static String getIDList(List<calendar> list)
	{
		// The initial capacity allows about 16 characters per id (size shifted left by 4).
		StringBuffer sb= new StringBuffer(list.size() << 4);
		for (int loop= 0; loop < list.size(); loop++)
		{
			sb.append(list.get(loop).calendar_id).append(',');
		}
		// remove last comma
		if (sb.length() > 0)
		{
			// Dropping the trailing comma turns [3, 8] into "3,8"; an empty list skips this step
			// and gives "".
			sb.setLength(sb.length() - 1);
		}
		// The result fills the hidden inputs that doPost reads with getIds.
		return sb.toString();
	}

	// ***************************************************************************************
	// getIncludedCalendarsInputs
	// ***************************************************************************************
	private static void getIncludedCalendarsInputs(int maxCalendars, calendar inCalendar, User user, ResourceBundle res, PrintWriter out)
	{
		// Three multi-selects: the user's calendars not yet included, the must-include list and
		// the include-title list.
		HTMLSelectElement availCalendars= new HTMLSelectElement();
		HTMLSelectElement mustIncludeCalendars= new HTMLSelectElement();
		HTMLSelectElement includeTitleCalendars= new HTMLSelectElement();

		availCalendars.setName("selInclAvailCal");
		mustIncludeCalendars.setName("selInclInclCal");
		includeTitleCalendars.setName("selInclCalTitleCal");

		availCalendars.setMultiple(true);
		mustIncludeCalendars.setMultiple(true);
		includeTitleCalendars.setMultiple(true);
		// List heights are capped at 18 and 8 rows, so with a limit of 5 calendars every list is 5
		// rows high and with 100 they are 18, 8 and 8.
		availCalendars.setSize(Math.min(maxCalendars, 18));
		mustIncludeCalendars.setSize(Math.min(maxCalendars, 8));
		includeTitleCalendars.setSize(Math.min(maxCalendars, 8));
		availCalendars.setCSSClass("Mover");
		mustIncludeCalendars.setCSSClass("Mover");
		includeTitleCalendars.setCSSClass("Mover");

		// Double-clicking a list clicks the button that moves its selection: available items go
		// right into the included list, and items in either right-hand list go back left.
		availCalendars.addEvent("ondblclick", "btnMoverRIncludedCalendars.click();");
		mustIncludeCalendars.addEvent("ondblclick", "btnMoverLIncludedCalendars.click();");
		includeTitleCalendars.addEvent("ondblclick", "btnMoverLSourceCalendars.click();");

		// Option 0 loads the calendars stored with display_opts 0 and option 1 those stored with
		// 1, the same values doPost writes for included_calendars and source_calendars.
		Vector<calendar> includeCals= calendar.getIncludedCalendars(inCalendar.calendar_id, 0);
		Vector<calendar> titleCals= calendar.getIncludedCalendars(inCalendar.calendar_id, 1);

		// The available list holds the user's calendars that getUserCalendarsNotIncluded returns
		// for this calendar.
		availCalendars.addAll(calendar.getUserCalendarsNotIncluded(user.user_id, inCalendar.calendar_id));
		mustIncludeCalendars.addAll(includeCals);
		includeTitleCalendars.addAll(titleCals);
		String strExpandCollapse= new MessageFormat(res.getString("ExpandCollapse")).format(new Object[]
		{ res.getString("IncludedCalendars") }, new StringBuffer(), null).toString();
		out.println("<TR><TH>"
				+ getToggleTag("IncludedMoverDiv", strExpandCollapse).setContent(res.getString("IncludedCalendarsBR"))
				+ "</TH><TD COLSPAN=3>");
		// The hidden inputs start from the stored lists and are passed to each moverEvent call, so
		// they are what doPost reads.
		out.println("<INPUT TYPE=HIDDEN VALUE=\"" + getIDList(includeCals) + "\" NAME=included_calendars>");
		out.println("<INPUT TYPE=HIDDEN VALUE=\"" + getIDList(titleCals) + "\" NAME=source_calendars>");
		out.println("<DIV STYLE=\"display:none;\" ID=IncludedMoverDiv><TABLE>");
		out.println("<TR><TH>" + res.getString("AvailableCalendars") + "</TH><TD>&nbsp;</TD><TH>" + res.getString(calcalendar.DISPLAY_OPTIONS[0])
				+ "</TH></TR>");
		out.println("<TR><TD ROWSPAN=3>" + availCalendars.toString() + "</TD>");
		out.println("<TD>");
		// moverEvent gets the source list, the target list, a direction of 1 or -1 and the hidden
		// input for that list.
		out.println("<INPUT NAME=\"btnMoverRIncludedCalendars\" TYPE=BUTTON " + "VALUE=\" "
				+ ">" + " \" onclick=\"moverEvent(selInclAvailCal,selInclInclCal,1,included_calendars);\"><BR><BR>");
		out.println("<INPUT NAME=\"btnMoverLIncludedCalendars\" TYPE=BUTTON VALUE=\" " + "<" + " \" onclick=\"moverEvent(selInclAvailCal,"
				+ "selInclInclCal,-1,included_calendars);\">");
		out.println("<TD>" + mustIncludeCalendars.toString() + "</TD></TR>");

		out.println("<TR><TD ROWSPAN=2>");
		// The source-calendar buttons use the same available list as the included buttons but move
		// into the include-title list.
		out.println("<INPUT NAME=\"btnMoverRSourceCalendars\" TYPE=BUTTON VALUE=\" " + ">" + " \" onclick=\"moverEvent(selInclAvailCal,"
				+ "selInclCalTitleCal,1,source_calendars);\"><BR><BR>");
		out.println("<INPUT NAME=\"btnMoverLSourceCalendars\" TYPE=BUTTON VALUE=\" " + "<" + " \" onclick=\"moverEvent(selInclAvailCal,"
				+ "selInclCalTitleCal,-1,source_calendars);\">");
		out.println("</TD><TH>" + res.getString(calcalendar.DISPLAY_OPTIONS[1]) + "</TH></TR>" + "<TR><TD>" + includeTitleCalendars.toString() + "</TD></TR>");
		out.println("</TABLE></DIV>");
		out.println("&nbsp;</TD></TR>");
	}

	// ****************************************************************************************
	// getImportLinks
	// ****************************************************************************************
	private void getImportLinks(calendar cal, User user, ResourceBundle res, PrintWriter out, DateFormat format)
	{
		// Get current import links.
		List<CalImportLinks> cils= CalImportLinks.getItemsForCalendar(cal.calendar_id);
		// cil is reused for each link in the loop below.
		CalImportLinks cil;
		// With no import links, nothing is written, not even the section header.
		if (cils.isEmpty()) return;

		// The section starts collapsed, and its toggle shows the DivRecurringImports block.
		String strExpandCollapse= new MessageFormat(res.getString("ExpandCollapse")).format(new Object[]
		{ res.getString("RecurringImports") }, new StringBuffer(), null).toString();
		out.println("<TR><TH SCOPE=ROW>"
				+ getToggleTag("DivRecurringImports", strExpandCollapse).setContent(res.getString("RecurringImports"))
				+ " " + getCssHelpLink("PeriodicEventImport.htm", "CSSIconSmall", res)
				+ "</TH>");
		out.println("<TD COLSPAN=3><DIV ID=DivRecurringImports STYLE=\"display:none;\">");

		// Links are written in the order getItemsForCalendar returns them.
		Iterator<CalImportLinks> iter= cils.iterator();
		String strSetting;
		// A single dropdown is reused for every link; its name, id and current value are reset on
		// each pass before its markup is taken.
		DropdownMaker importInterval= new DropdownMaker();
		importInterval.addOption(60, res.getString("Interval1Hour"));
		importInterval.addOption(360, res.getString("Interval6Hours"));
		importInterval.addOption(1440, res.getString("IntervalDaily"));
		// A blank calitem is used only for its column display sizes, which set the MaxLength of
		// the default-value inputs.
		calitem calItemColumns= new calitem();
		Properties settings;

		// Every field name below ends with the link's callink_id, which doPost uses to read it
		// back.
		while (iter.hasNext())
		{
			cil= iter.next();
			// strSetting holds the ImportType, which decides between the iCal checkboxes and the
			// duration spinner and fills the Type row.
			strSetting= cil.getSetting("ImportType", null);
			out.println("<TABLE Class=Form STYLE=\"width: 600px;\">");
			// The name and id are set before getDropdown is called, so each link's markup gets its
			// own values.
			importInterval.setName("CIL_Interval_" + cil.callink_id);
			importInterval.setID("IDCIL_Interval_" + cil.callink_id);
			importInterval.setCurrentValue(cil.refresh_interval);
			settings= cil.getSettings();
			out.println("<TR><TH SCOPE=ROW>" + res.getString("URL") + "</TH><TD COLSPAN=3>" + htmlEncode(MHUtil.NVL(cil.getSetting("URL", null))) + "</TD></TR>");
			// The clear-first checkbox is shown when the flag is already set, or when this is the
			// calendar's only link.
			boolean ClearCalendarFirst= "1".equals(settings.getProperty("ClearCalendarFirst"));
			// Its fixed id IDClearCalendarFirst is what onClearCalendarClick records in the
			// dialog's TargetButton.
			if (ClearCalendarFirst || cils.size() == 1)
			{
				out.println(
						"<tr><th scope=row>" + res.getString("Delete") + "</th><td colspan=3><label><input ID=\"IDClearCalendarFirst\" type=\"checkbox\" name=\"CIL_ClearCalendarFirst_" + cil.callink_id
								+ "\" value=\"1\" " + (ClearCalendarFirst ? " checked" : "") + " onclick=\"return onClearCalendarClick(this);\"> " + res.getString("ClearCalendarFirst") + "</label></td></tr>");
			}
			// The hidden CIL_Delete_ field starts at "0" so a plain save keeps the link.
			out.println("<TR><TH SCOPE=ROW><LABEL FOR=IDCIL_Enabled_" + cil.callink_id + ">" + res.getString("Enabled") + "</LABEL></TH>" + "<TD>"
					+ "<INPUT TYPE=CHECKBOX ID=IDCIL_Enabled_" + cil.callink_id + " NAME=CIL_Enabled_" + cil.callink_id + " VALUE=\"1\""
					+ (cil.enabled == 1 ? " CHECKED" : "") + ">"
					+ "<INPUT TYPE=HIDDEN NAME=CIL_Delete_" + cil.callink_id + " VALUE=\"0\">"
					+ "</TD>");
			out.println("<TH SCOPE=ROW><LABEL FOR=IDCIL_Interval_" + cil.callink_id + ">" + res.getString("ImportInterval") + "</LABEL></TH>"
					+ "<TD>" + importInterval.getDropdown() + "</TD></TR>");
			String strDefaults= new MessageFormat(res.getString("ExpandCollapse")).format(new Object[]
			{ res.getString("Defaults") }, new StringBuffer(), null).toString();
			out.println("<TR><TH SCOPE=ROW>"
					+ getToggleTag("defaultsDiv_" + cil.callink_id, strDefaults).setContent(res.getString("Defaults"))
					+ "</TH>");
			out.println("<TD COLSPAN=3><DIV STYLE=\"display: none;\" ID=defaultsDiv_" + cil.callink_id + "><BR><BR>");
			out.println("<TABLE><TR><TH><LABEL FOR=iditem_type_id_" + cil.callink_id + ">" + res.getString("ItemType") + "</LABEL></TH><TD>");
			// A missing item_type_id is read as 0 when the dropdown is built.
			out.println(EditItem.getCalItemTypeDropDown(Integer.parseInt(settings.getProperty("item_type_id", "0")), "item_type_id_" + cil.callink_id, new StringBuffer(256), user.user_id).toString());
			out.println("</TD></TR>\n");
			// ImportType is compared ignoring case with "iCal", the same test doPost uses when
			// choosing which settings to store.
			if ("iCal".equalsIgnoreCase(strSetting))
			{
				out.println("<TR><TH><LABEL FOR=IDImportTimes_" + cil.callink_id + ">" + res.getString("ImportTimes") + "</LABEL></TH><TD>"
						+ "<INPUT TYPE=CHECKBOX ID=IDImportTimes_" + cil.callink_id + " NAME=chkTimes_" + cil.callink_id + " VALUE=\"1\""
						+ ("1".equals(cil.getSetting("chkTimes", null)) ? " CHECKED" : "") + ">" + "</TD></TR>");

				out.println("<TR><TH><LABEL FOR=IDUsePrivacyClass_" + cil.callink_id + ">" + res.getString("UsePrivacy") + "</LABEL></TH><TD>"
						+ "<INPUT TYPE=CHECKBOX ID=IDUsePrivacyClass_" + cil.callink_id + " NAME=chkClass_" + cil.callink_id + " VALUE=\"1\""
						+ ("1".equals(cil.getSetting("chkClass", null)) ? " CHECKED" : "") + ">" + "</TD></TR>");

			}
			else
			{
				// The spinner starts from DefaultDuration or "60" and allows 1 to 999 in steps of
				// 30.
				DijitNumberSpinnerAMD spinDur= new DijitNumberSpinnerAMD(cil.getSetting("DefaultDuration", "60"), res.getLocale());
				spinDur.setMaxValue(999);
				spinDur.setMinValue(1);
				spinDur.setDelta(30);
				spinDur.setName("DefaultDuration_" + cil.callink_id);
				out.println("<TR><TH><LABEL FOR=IDDefaultDuration_" + cil.callink_id + ">" + res.getString("DefaultDuration") + "</LABEL></TH>"
						+ "<TD>" + spinDur.toString() + "</TD></TR>");
			}

			// Each default-value input reads from its def-prefixed property and is HTML-encoded
			// because it is written into an attribute.
			out.println("<TR><TH><LABEL FOR=IDcontact_name_" + cil.callink_id + ">" + res.getString("ContactName") + "</LABEL></TH>"
					+ "<TD>" + "<INPUT SIZE=40 MAXLENGTH=\"" + calItemColumns.getColumnDisplaySize("contact_name") + "\" TYPE=TEXT NAME=defcontact_name_" + cil.callink_id
							+ " ID=IDcontact_name_" + cil.callink_id + " VALUE=\"" + htmlEncode(settings.getProperty("defcontact_name", "")) + "\">" + "</TD></TR>\n");

			out.println("<TR><TH><LABEL FOR=IDcontact_info_" + cil.callink_id + ">" + res.getString("ContactInfo") + "</LABEL></TH>" + "<TD>" + "<INPUT SIZE=40 MAXLENGTH=\""
					+ calItemColumns.getColumnDisplaySize("contact_info") + "\" TYPE=TEXT NAME=defcontact_info_" + cil.callink_id + " ID=IDcontact_info_" + cil.callink_id
					+ " VALUE=\"" + htmlEncode(settings.getProperty("defcontact_info", "")) + "\">" + "</TD></TR>\n");

			out.println("<TR><TH><LABEL FOR=IDadd_info_url_" + cil.callink_id + ">" + res.getString("AddlInfoURL") + "</LABEL></TH>" + "<TD>" + "<INPUT SIZE=60 MAXLENGTH=\""
					+ calItemColumns.getColumnDisplaySize("add_info_url") + "\" TYPE=TEXT NAME=defadd_info_url_" + cil.callink_id + " ID=IDadd_info_url_" + cil.callink_id + " VALUE=\""
					+ htmlEncode(settings.getProperty("defadd_info_url", "")) + "\">" + "</TD></TR>\n");
			if (WebApp.getBooleanProperty("EnableTZSupport"))
			{
				// The time zone default falls back from the link's deftz_string to the user's
				// zone, then to the application's zone when the user has none.
				String timeZone= settings.getProperty("deftz_string", user.tz_string == null ? WebApp.getTimeZone().getID() : user.tz_string);
				out.println("<tr><th><label for=IDdeftz_string_" + cil.callink_id + ">" + res.getString("TimeZone") + "</label></th>" + "<td>"
						+ CalHelper.getTZDropDown("deftz_string_" + cil.callink_id, timeZone) + "</td></tr>\n");
			}
			// The text area holds the def properties that the fixed inputs above do not cover, one
			// "name:value" line each, in the format processOtherFields reads back.
			out.println("<TR><TH><LABEL FOR=IDotherFields_" + cil.callink_id + ">" + res.getString("OtherFields") + "</LABEL><TD>"
					+ "<TEXTAREA ID=IDotherFields_" + cil.callink_id + " NAME=otherFields_" + cil.callink_id + " COLS=60 ROWS=5>" + htmlEncode(getOtherFields(settings)) + "</TEXTAREA>" + "</TD></TR>");

			out.println("</TABLE>");
			out.println("<BR><BR></DIV></TD></TR>");
			// A link that has never run shows an empty Last Imported cell.
			out.println("<TR><TH SCOPE=ROW>" + res.getString("Type") + "</TH><TD>" + strSetting + "</TD>" + "<TH SCOPE=ROW>" + res.getString("LastImported")
					+ "</TH><TD>"
					+ (cil.last_executed == null ? "" : format.format(cil.last_executed)) + "</TD></TR>");

			if (cil.last_messages != null)
			{
				// Stored messages have their <BR> tags turned into newlines and are HTML-encoded
				// for the disabled text area.
				out.println("<TR><TH SCOPE=ROW><LABEL FOR=IDCIL_Messages_" + cil.callink_id + ">" + res.getString("Messages") + "</LABEL></TH>"
						+ "<TD COLSPAN=3>" + "<TEXTAREA DISABLED NAME=CIL_Messages_" + cil.callink_id + " ID=IDCIL_Messages_" + cil.callink_id + " ROWS=7 COLS=60>"
						+ htmlEncode(cil.last_messages.replaceAll("<BR>", "\n")) + "</TEXTAREA></TD></TR>");
			}
			// Delete sets this link's hidden CIL_Delete_ field to '1' and clicks the main save
			// button, so the deletion is done by doPost's save branch along with any other edits.
			out.println("<TR><TD COLSPAN=4><BR><INPUT TYPE=BUTTON onclick=\"frmECal.CIL_Delete_" + cil.callink_id + ".value=\'1\'; "
					+ "document.getElementById('IDSaveChanges').click();\""
					+ " VALUE=\"" + res.getString("Delete") + "\">"
					+ " <INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + res.getString("SaveChanges") + "\"></TD></TR>");
			out.println("</TABLE><BR><BR>");
		} // end while
		out.println("</DIV>");
		out.println("</TD></TR>");
	} // end method

	// ==================================================================================
	/**
	 * Extract all def{name} properties as other fields into a text area.
	 *
	 * @param inSettings the import settings
	 * @return A string containing all of the def properties except for the default
	 * saved by the advanced options.
	 */
	protected static String getOtherFields(Properties inSettings)
	{
		// Other fields are collected as "name:value" lines in the order the properties are listed.
		StringBuilder sb= new StringBuilder(256);
		// kept in sorted order for the binary search
		String[] exclude=
		{ "defadd_info_url", "defcontact_info", "defcontact_name", "deftz_string"
		};
		// propertyNames includes keys from any default Properties, not only those set directly on
		// inSettings.
		Enumeration e= inSettings.propertyNames();
		String key;
		while (e.hasMoreElements())
		{
			key= (String) e.nextElement();
			// Arrays.binarySearch needs exclude sorted, so a new excluded key must go in
			// alphabetical order or the search can miss it.
			if (key.startsWith("def") && Arrays.binarySearch(exclude, key) < 0)
			{
				// substring(3) drops the def prefix, so defroom = B12 becomes "room:B12".
				sb.append(key.substring(3)).append(':').append(inSettings.getProperty(key)).append('\n');
			}
		}
		// With no other def properties, the result is an empty string.
		return sb.toString();
	}

	// ******************************************************************************
	// implements TourPrecondition
	// ******************************************************************************
	public final static class CheckPreconditions implements TourPrecondition
	{
		/**
		 * Called with the parameters doGet built, where the calendar is stored under Object.
		 */
		@Override
		public Boolean meetsPreconditions(String tourName, Map<String, Object> inParameters)
		{
			// The cast requires the Object entry to be an IntegerKeyObject; doGet stores the
			// calendar there.
			IntegerKeyObject keyObject= (IntegerKeyObject) inParameters.get("Object");
			// The tour applies only to a saved calendar: a key of 0 or less, as on the add page,
			// returns false.
			return Boolean.valueOf(keyObject.getKey() > 0);
		}
	} // end inner class CheckPreconditions

}
