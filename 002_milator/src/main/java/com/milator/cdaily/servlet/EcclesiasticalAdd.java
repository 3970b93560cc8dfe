/*
 * Renders and processes a form that adds movable holidays (Easter-based days, Advent Sundays and
 * weekend-shifted federal holidays) to a calendar the user may edit. doGet builds the form from
 * the user's editable calendars and usable item types, and shows an optional result message above
 * it. doPost either undoes an earlier batch or validates the year range, calendar and checkboxes.
 * For each ticked holiday it then saves one calitem carrying one exception date per year and
 * records the new ids for undo. Both paths end by calling doGet with a message, so the form is
 * always shown again.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.RangeRecorder;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.UndoInfo;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EcclesiasticalAdd extends CalServlet {

	/**
	 * Indexes into this array line up with aEasterRelatedOffsets, and the form field Easter_i
	 * refers to entry i of both arrays.
	 */
	private static final String aEasterRelatedLabels[] = {"Septuagesima", "Quinquagesima",
			"Ash Wednesday", "Palm Sunday", "Maundy Thursday", "Good Friday", "Easter",
			"Easter Monday", "Rogation Sunday", "Ascension", "Pentecost", "Pentecost Monday",
			"Trinity Sunday", "Corpus Christi"};
	/**
	 * Day offsets from Easter Sunday. For example, Ash Wednesday at -46 is 46 days before Easter,
	 * and Pentecost at 49 is seven weeks after it.
	 */
	private static final int aEasterRelatedOffsets[] = {-63, -49, -46, -7, -3, -2, 0, 1, 35, 39, 49, 50, 56, 60};

	/**
	 * Entry i is placed i weeks after the first Sunday of Advent, so the order of the labels
	 * matters.
	 */
	private static final String aChristmasRelatedLabels[] = {"1st Sunday of Advent",
			"2nd Sunday of Advent", "3rd Sunday of Advent", "4th Sunday of Advent"};

	/**
	 * Positions must match the FEDERAL_ constants below, which the switch in doPost uses to choose
	 * month and day for Federal_i.
	 */
	private static final String aFederal[] = {"New Years Day (Observed)", "Independence Day (Observed)",
			"Veterans Day (Observed)", "Christmas (Observed)"};

	/**
	 * MAX_YEARS caps how many years past the start year one post may cover.
	 */
	private static final int
		FEDERAL_NEWYEARS = 0,
		FEDERAL_JULY4 = 1,
		FEDERAL_VETERANS = 2,
		FEDERAL_CHRISTMAS = 3,

		MAX_YEARS = 20;


	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException
	{ doGet(request, response, null); }

	/**
	 * Draws the form and, when msg is non-null, a results box above it; doPost passes its errors
	 * and success counts here.
	 */
	public void doGet(final HttpServletRequest request, final HttpServletResponse response,
					  final String msg) throws IOException
	{
		final User user;
		final PrintWriter output;
		final Locale locale;
		{
			// When getUser yields null the method returns before writing anything.
			final User u = getUser(request, response);
			if (u == null) return;
			user = u;
		}

		locale = getNegotiatedLocale(request);
		final ResourceBundle rb = getResourceBundle(locale);
		// Uses the same tok_Edit query as userCanEditCalendar, so the dropdown offers exactly the
		// calendars that doPost will accept.
		final Vector calendars = calendar.getCalendarsUserHasTokenFor(user.user_id, "tok_Edit");
		final Vector itemtypes = calitemtypes.getItemsUserCanUse(user.user_id);
		final Enumeration eCalendars = calendars.elements();

		output = getPrintWriter(request, response);
		// set the content type
		setContentType(response);
		setNoCache(response);
		output.println(getHtml5Tag(rb.getLocale().getLanguage()) + getHeadBlock(rb.getString("AddMovable"), getDijitCSS()) + getBodyTag("plain") + "<BR><BR>");
		output.println(this.getDijitScriptAMD(locale));
		output.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" +
				rb.getString("AddMovable") + "<DIV Class=IconContainer>" +
			getCssHelpLink("MovableHolidayAdd.htm", CSSIcons.ICONSIZE_NORMAL, rb) +
			"</div></th></tr><td>");
		output.println("<FORM Name=frmEcDates METHOD=POST Action=\"EcclesiasticalAdd.html\">");
		if (msg != null) {
			ImportServlet.writeResults(output, rb.getString("Results"), msg);
		}
		// The min and max attributes only limit input in the browser; doPost checks its own rules,
		// a start year of at least 1583 and a span of at most MAX_YEARS.
		final int iCurrentYear = new SaneDate().getYear();
		final int iLastYearAllowed = iCurrentYear + 10;
		output.println("<TABLE Class=WrappedForm>");
		output.println("<TR><TH Align=Left VAlign=TOP><LABEL FOR=idTxtStartYear>" + rb.getString("StartYear") + "</LABEL></TH><TD>" +
				"<INPUT ID=idTxtStartYear TYPE=number Name=\"txtStartYear\" min=\"" + iCurrentYear + "\" max=\"" + iLastYearAllowed + "\" required>" +
			"</TD></TR>");
		output.println("<TR><TH Align=Left VAlign=TOP><LABEL FOR=idTxtEndYear>" + rb.getString("EndYear") + "</LABEL></TH><TD>" +
			"<INPUT ID=idTxtEndYear TYPE=number Name=\"txtEndYear\" min=\"" + iCurrentYear + "\" max=\"" + iLastYearAllowed + "\" required>" +
			"</TD></TR>");
		output.println("<TR><TH Align=Left VAlign=TOP><LABEL FOR=idCalendarDD>" + rb.getString("Calendar") + "</LABEL></TH><TD><SELECT ID=idCalendarDD NAME=calendar_id>");
		while (eCalendars.hasMoreElements()) {
			calendar cal = (calendar) eCalendars.nextElement();
			output.println("<OPTION VALUE=\"" + cal.calendar_id + "\">" + htmlEncode(cal.name));
		}
		output.println("</SELECT></TD></TR>");
		output.println("<TR><TH Align=Left VAlign=Top><LABEL FOR=idItemTypeDD>" + rb.getString("ItemType") + "</LABEL></TH><TD><SELECT ID=idItemTypeDD NAME=item_type_id>");
		for (Enumeration e = itemtypes.elements(); e.hasMoreElements();) {
			calitemtypes ct = (calitemtypes) e.nextElement();
			output.println("<OPTION VALUE=\"" + ct.item_type_id + "\">" + htmlEncode(ct.description));
		}
		output.println("</SELECT></TD></TR>");
		output.println("<TR><TH Align=Left VAlign=TOP>" + rb.getString("FHO") + "</TH><TD>");
		for (int iInner = 0; iInner < aFederal.length; iInner++) {
			// The checkbox name carries only the index; doPost maps it back through the FEDERAL_
			// constants.
			output.println("<INPUT TYPE=CHECKBOX ID=idFed" + iInner + " Name=\"Federal_" + iInner + "\" Value=\"1\"><LABEL FOR=idFed" + iInner + "> " + aFederal[iInner] + "</LABEL><BR>");
		}
		output.println("</TD></TR>");
		output.println("<TR><TH Align=Left VAlign=TOP>" + rb.getString("EasterRelated") + "</TH><TD>");
		for (int iInner = 0; iInner < aEasterRelatedLabels.length; iInner++) {
			// The value holds the day offset, but doPost only checks whether the field is present
			// and reads the offset from aEasterRelatedOffsets by index.
			output.println("<label><INPUT TYPE=CHECKBOX ID=idEaster" + iInner + " Name=\"Easter_" + iInner + "\" Value=\"" + aEasterRelatedOffsets[iInner] + "\"> " + aEasterRelatedLabels[iInner] + "</LABEL><BR>");
		}
		output.println("</TD></TR>");
		output.println("<TR><TH Align=Left VAlign=TOP>" + rb.getString("ChristmasRelated") + "</TH><TD>");
		for (int iInner = 0; iInner < aChristmasRelatedLabels.length; iInner++) {
			output.println("<label><INPUT TYPE=CHECKBOX ID=idChristmas" + iInner + " Name=\"Christmas_" + iInner + "\" Value=\"1\"> " + aChristmasRelatedLabels[iInner] + "</label><BR>");
		}
		output.println("</TD></TR>");
		// doPost matches the submitted button value against this same localized AddDates string,
		// so both requests must resolve to the same resource bundle.
		output.println("<TR><TD COLSPAN=2 Align=Center><BR><INPUT TYPE=\"SUBMIT\" NAME=\"btnSubmit\" VALUE=\"" + rb.getString("AddDates") + "\" onClick=\"return confirm('" + rb.getString("AddHolConfMsg") + "');\">");
		output.println("</TD></TR>");
		output.println("</TABLE>");
		output.println("</FORM>");
		output.println("</td></tr></table>");

		// Undo Block
		output.println(ImportServlet.getUndoBlock(user, rb, locale, new StringBuilder(), 6).toString());
		output.println(getSiteHelp(request, locale));
		output.println(UserMenu.getMenuJS(request.getSession(), rb, user));
		output.println("</BODY></HTML>");
		output.close();
	}

	/**
	 * Add requested kinds of pre-calculated items to the calendar.
	 * @param request httpRequest object
	 * @param response http response object
	 * @throws IOException on IO error
	 */
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

		// bSuccess collects validation failures so that every error message is gathered before the
		// form is redrawn.
		boolean bSuccess = true;
		int iRecords = 0;
		final ParameterParser parser = new ParameterParser(request, "UTF-8");
		StringBuffer sbMessage = new StringBuffer(128);
		final String sButtonValue = request.getParameter("btnSubmit");
		int iStartYear = 0;
		int iEndYear = iStartYear + 100;
		int iCalendar_id = 0;

		final User user;
		{
			final User u = getUser(request, response);
			if (u == null) return;
			user = u;
		}

		final ResourceBundle rb = getResourceBundle(request);
		final Logger log = new Logger(user, rb);
		final Locale locale = getNegotiatedLocale(request);
		// The Undo button is identified by its localized label; undoImport receives the checked
		// entry_id values, and its result becomes the message.
		if (rb.getString("Undo").equals(sButtonValue)) {
			doGet(request, response, ImportServlet.undoImport(parser.getIds("entry_id"), user, rb, locale));
			return;
		} else if (sButtonValue != null && sButtonValue.equals(rb.getString("AddDates"))) {
			//1. parse parameters
			try {
				// A missing or non-numeric id and an id outside the user's editable calendars both
				// produce ErrNoCals.
				iCalendar_id = Integer.parseInt(parser.getParameter("calendar_id"));
				if (!userCanEditCalendar(user, iCalendar_id)) {
					bSuccess = false;
					sbMessage.append(rb.getString("ErrNoCals")).append("<BR>");
				}
			} catch (final NumberFormatException ex) {
				bSuccess = false;
				sbMessage.append(rb.getString("ErrNoCals")).append("<BR>");
			}
			// getIntParameter's handling of a missing value is not checked here; the result is
			// copied to each created item as given.
			int tmpint = parser.getIntParameter("item_type_id");
			final int iItemType_id = tmpint;
			String strTmp = parser.getParameter("txtStartYear");
			if (strTmp == null) {
				bSuccess = false;
				sbMessage.append(rb.getString("ErrNoStartYr")).append("<BR>");
			} else {
				try {
					iStartYear = Integer.parseInt(strTmp);
				} catch (NumberFormatException ex) {
					bSuccess = false;
					sbMessage.append(rb.getString("ErrInvalidStartYr")).append("<BR>");
				}
			}
			strTmp = parser.getParameter("txtEndYear");
			// An empty end year means a single year, the start year. If the start year also failed
			// to parse, bSuccess is already false.
			if (StringUtil.isEmpty(strTmp)) {
				iEndYear = iStartYear;
			} else {
				try {
					iEndYear = Integer.parseInt(strTmp);
				} catch (NumberFormatException ex) {
					bSuccess = false;
					sbMessage.append(rb.getString("ErrInvalidEndYr")).append("<BR>");
				}
			}
			if (bSuccess) {
				if (iEndYear < iStartYear) {
					bSuccess = false;
					sbMessage.append(rb.getString("ErrEndYrLessStartYr"));
				} else {
					// The span is trimmed rather than rejected. For example, start 2030 and end
					// 2060 gives a span of 30, so the end becomes 2050, a message is appended, and
					// processing goes on.
					if ((iEndYear - iStartYear) > MAX_YEARS) {
						iEndYear = (iStartYear + MAX_YEARS);
						sbMessage.append(rb.getString("ErrTenYearsOnly"));
					}
					// Years before 1583 stop the whole request, even after the span was trimmed.
					if (iStartYear < 1583) {
						bSuccess = false;
						sbMessage.append(rb.getString("ErrInvalidYear")).append("<BR>");
					}
				}
			}
			if (!bSuccess) {
				doGet(request, response, sbMessage.toString());
				return;
			}
			// Collects the ids of saved items so UndoInfo can store them as insert ranges.
			final RangeRecorder recorder = new RangeRecorder();
			final calendar cal = new calendar(iCalendar_id);
			log.logLocal("Movable Holiday add used for calendar " + cal.toString());
			SaneDate sd2 = null;
			int iMonth, iDay;
			// Items are saved already approved only when the calendar auto-approves this user;
			// otherwise approved is 0.
			boolean bAutoApprove = cal.isAutoApprovedFor(user);
			//2. Parse checkboxes for items to add
			//3. Add to calendar.
			//4. Add all to undo table
			//5. Render page again
			for (int i = 0; i < aEasterRelatedLabels.length; i++) {
				// Only presence is tested, so any submitted value for Easter_i selects entry i.
				if (request.getParameter("Easter_" + i) != null) {
					//make a calitem and set the parameters appropriately
					calitem itm = new calitem(cal);
					itm.approved = bAutoApprove ? 1 : 0;
					itm.setType(4);
					itm.item_type_id = iItemType_id;
					itm.description = aEasterRelatedLabels[i];
					itm.owner = user.user_id;
					for (int iYear = iStartYear; iYear <= iEndYear; iYear++) {
						SaneDate easterDay = SaneDate.getEasterDate(iYear);
						SaneDate exceptionDate;
						// Adds the offset to Easter's Julian day number. For Palm Sunday (offset
						// -7), each year's date is exactly one week before that year's Easter.
						exceptionDate = new SaneDate(easterDay.getJulianDate() + aEasterRelatedOffsets[i]);
						itm.addException(exceptionDate);
					}
					try {
						// The id is read after update(true), so the recorder gets the stored id. A
						// SQL failure adds a message, and that item is not counted.
						itm.update(true);
						recorder.addValue(itm.cal_item_id);
						iRecords++;
					} catch (final SQLException ex) {
						sbMessage.append(sqlExceptionToMessage(ex, null, rb));
					}
				}
			}
			for (int i = 0; i < aChristmasRelatedLabels.length; i++) {
				if (request.getParameter("Christmas_" + i) != null) {
					//make a calitem and set the parameters appropriately
					calitem itm = new calitem(cal);
					itm.setType(4);
					itm.approved = bAutoApprove ? 1 : 0;
					itm.item_type_id = iItemType_id;
					itm.description = aChristmasRelatedLabels[i];
					itm.owner = user.user_id;
					for (int iYear = iStartYear; iYear <= iEndYear; iYear++) {
						try {
							SaneDate exceptionDate;
							// Starts at November 27 and steps forward to the first Sunday, which
							// is the first Sunday of Advent. For example, if the 27th is a
							// Wednesday, four steps reach Sunday December 1, and for i = 2 another
							// 14 days give December 15.
							exceptionDate = new SaneDate(iYear, 11, 27);
							while (exceptionDate.getDOW() != Calendar.SUNDAY) exceptionDate.add(1);
							exceptionDate.add(i * 7);
							itm.addException(exceptionDate);
						} catch (final InvalidDateException ex) {
							ex.printStackTrace();
						}
					}
					try {
						itm.update(true);
						recorder.addValue(itm.cal_item_id);
						iRecords++;
					} catch (final SQLException ex) {
						sbMessage.append(sqlExceptionToMessage(ex, null, rb));
					}
				}
			}
			// Each ticked federal holiday becomes one item, and only this kind of item gets the
			// display time zone.
			for (int iInner = 0; iInner < aFederal.length; iInner++) {
				iMonth = 0;
				iDay = 0;
				if (request.getParameter("Federal_" + iInner) != null) {
					switch (iInner) {
					case FEDERAL_NEWYEARS:
						iMonth = 1;
						iDay = 1;
						break;
					case FEDERAL_JULY4:
						iMonth = 7;
						iDay = 4;
						break;
					case FEDERAL_VETERANS:
						iMonth = 11;
						iDay = 11;
						break;
					case FEDERAL_CHRISTMAS:
						iMonth = 12;
						iDay = 25;
						break;
					default:
						throw new IllegalStateException("Unknown value for iInner!");
					}
					if (iMonth != 0) {
						//make a calitem and set the parameters appropriately
						calitem itm = new calitem(cal);
						itm.setType(4);
						itm.tz_string = getDisplayTZ(request, user);
						itm.approved = bAutoApprove ? 1 : 0;
						itm.item_type_id = iItemType_id;
						itm.description = aFederal[iInner];
						itm.owner = user.user_id;
						for (int iYear = iStartYear; iYear <= iEndYear; iYear++) {
							try {
								SaneDate exceptionDate;
								exceptionDate = new SaneDate(iYear, iMonth, iDay);
								// Only weekend occurrences are stored: Saturday moves back to
								// Friday and Sunday moves forward to Monday. A year in which the
								// holiday falls on a weekday adds no date to the item.
								if (exceptionDate.getDOW() == Calendar.SUNDAY || exceptionDate.getDOW() == Calendar.SATURDAY) {
									//If it is a weekend, move it up a day to monday or back to friday
									if (exceptionDate.getDOW() == Calendar.SUNDAY) exceptionDate.add(1);
									else exceptionDate.add(-1);
									itm.addException(exceptionDate);
								}
							} catch (final InvalidDateException ex) {
								ex.printStackTrace();
							}
						}
						try {
							// The counter goes up before update runs, so a failed insert is still
							// counted in iRecords.
							iRecords++;
							itm.update(true);
							recorder.addValue(itm.cal_item_id);
						} catch (final SQLException ex) {
							sbMessage.append("<BR>").append(sqlExceptionToMessage(ex, null, rb));
						}
					}
				}
			}
			// A success message and an undo record are written only when at least one item was
			// counted. The message is built with MessageFormat using the bundle's locale.
			if (iRecords > 0) {
				final MessageFormat mf = new MessageFormat(rb.getString("NumItemsAdded"));
				mf.setLocale(rb.getLocale());
				final StringBuffer sb = new StringBuffer();
				mf.format(new Object[] {iRecords}, sb, null);
				log.logObjectMessage(cal, "Movable Holiday Add used.\n\n" + sb.toString());
				sbMessage.append(sb.toString());
				//Generate Undo Info
				final UndoInfo ui = new UndoInfo();
				ui.import_type = 6;
				ui.user_id = user.user_id;
				ui.setInsertRanges(recorder);
				// A failure to save undo data is only logged; the items already added stay, and
				// the user still sees the success message.
				try { ui.update(); } catch (final SQLException ex) { WebApp.log("Adding Undo Info", ex); }
			}
			// Warnings such as a trimmed span, or SQL messages, can appear together with the
			// count; with none, the form is redrawn without a results box.
			doGet(request, response, sbMessage.length() > 0 ? sbMessage.toString() : null);
		} else doGet(request, response, null);
	}

	/**
	 * Linear search over the user's tok_Edit calendars; returns false when the id is absent,
	 * including when the list is empty.
	 */
	private static boolean userCanEditCalendar(final User user, final int calendarId) throws IOException {
		final Enumeration e = calendar.getCalendarsUserHasTokenFor(user.user_id, "tok_Edit").elements();
		while (e.hasMoreElements()) {
			if (((calendar) e.nextElement()).calendar_id == calendarId) return true;
		}
		return false;
	}
}
