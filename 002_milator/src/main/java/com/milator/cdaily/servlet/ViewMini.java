package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.json.JSONUtil;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.MHBuffer;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.MiniMonthCalendar;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewMini extends CalServlet {

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		User thisUser = getUser(req, resp, !("1".equals(req.getParameter("integral"))));
		if (thisUser == null)
			return;

		Locale localeToUse = getNegotiatedLocale(req);
		ResourceBundle rb = getResourceBundle(localeToUse);

		boolean bIsJSON = req.getAttribute("json") != null;
		if (bIsJSON) {
			resp.setContentType("text/javascript; charset=utf-8");
		} else {
			setContentType(resp);
		}

		setNoCache(resp);

		ParameterParser pp = new ParameterParser(req, "UTF-8");

		SaneDate sdStart = new SaneDate();
		sdStart.setDay(1);

		if (pp.parameterPresent("month")) {
			sdStart.setMonth(pp.getIntParameter("month"));
			int iYear = pp.getIntParameter("year", sdStart.getYear());
			if (iYear > 10000) { // one little security test
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			sdStart.setYear(iYear);
		}

		if (pp.parameterPresent("start")) {
			sdStart = pp.getDateParameter("start", localeToUse);
		}

		SaneDate sdEnd = new SaneDate(sdStart.getJulianDate());
		sdEnd.goMonth(1);
		sdEnd.subtract(1);

		req.setAttribute("sdStart", sdStart);
		req.setAttribute("sdEnd", sdEnd);

		// The items are turned into the occurrence map for the mini calendar
		Vector vAll = CalHelper.getItemVectorAndOptions(req, localeToUse);
		vAll = CalHelper.processAdditionalFilters(vAll, req, thisUser.user_id);

		CalendarItemFormatter cif = (CalendarItemFormatter) (req.getAttribute("Formatter"));
		cif.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(req, thisUser)));
		cif.setResourceBundle(rb);

		BitSet bs = MiniMonthCalendar.getOccurrenceMap(vAll, cif, sdStart, sdEnd, Integer.MIN_VALUE);

		// We call SaneDate with no parms to get the default date of NOW
		String s_month_calendar = getMonthCalendar(sdStart, new SaneDate().getJulianDate(), false, bs, localeToUse);

		PrintWriter pw = getPrintWriter(req, resp);
		if (bIsJSON) {
			String sJS = "";
			String sCallBack = req.getParameter("callback");

			if (sCallBack != null) {
				// only allow characters that can form a JavaScript function name
				sCallBack = sCallBack.replaceAll("[^\\w.$]", "");
				sJS = sCallBack + "(";
			}

			sJS += "{ \"data\" : \"" + JSONUtil.escapeJSON(s_month_calendar) + "\"}";

			if (sCallBack != null) {
				sJS += ");";
			}

			pw.println(sJS);
		} else {
			pw.println(s_month_calendar);
		}
		pw.close();
		return;
	}

	/**
	 * Get a mini calendar for this month.
	 * 
	 * @param sdDate          The date (any day in the month we want)
	 * @param iHighlightToday The julian date to highlight with today style
	 * @param bNarrow         If true, don't display the year
	 * @param bs              BitSet that indicates busy (1) or not busy (0) based on
	 *                        income julian date - sdStart
	 * @param locale          The locale used for captions and week layout
	 * @return The HTML for the calendar
	 */
	public static String getMonthCalendar(SaneDate sdDate, int iHighlightToday, boolean bNarrow, BitSet bs,
			Locale locale) {

		int iDaysInRow = 0;
		SaneDate sd_st = new SaneDate();
		SaneDate sdScroll = new SaneDate(sdDate.getJulianDate());
		SaneDate sdNextNav = new SaneDate(sdDate.getJulianDate());

		// sdDate is anywhere in the month -- figure out the previous and next
		// months
		sdScroll.goMonth(-1);
		sdNextNav.goMonth(1);

		sd_st.setDate(sdDate.getJulianDate()); // set sd_st to sdDate, make sure its the same date.
		sd_st.setMonth(1);
		sd_st.setDay(1);

		// Base julian date for the offsets in the BitSet
		int iMonthStartsJulianDate = sd_st.getJulianDate();

		int iCurMonth = sdDate.getMonth(); // what month do we want?

		// What is the starting day of week for this locale?
		int iStartDOW = SaneDate.getStartDow(locale);

		// Load the captions
		ResourceBundle rb = ResourceBundle.getBundle("captions", locale);

		int iEndDOW = iStartDOW - 1;
		if (iEndDOW == 0)
			iEndDOW = 7;

		// create the StringBuffer that holds our final result
		StringBuffer sb = new StringBuffer(1024);

		MHBuffer caption = new MHBuffer(256);

		// The calendar walks from the first day of the month.
		SaneDate sdCalStart = (SaneDate) sdDate.clone();
		sdCalStart.setLocale(locale);
		sdCalStart.subtract(sdCalStart.getDay() - 1);
		SaneDate sdResetMonth = (SaneDate) sdCalStart.clone();
		sdResetMonth.resetToStartDow();

		caption.append(rb.getString("TinyMonthTitle"));
		caption.replace("{0}", sdCalStart.toLongString(rb.getString("TinyMonthDateFormat"), locale));

		sb.append("<TABLE summary=\"").append(caption.toString()).append("\" Class=MHTM>");

		sb.append("<TR><TH COLSPAN=7 Class=MHTMHead>").append(
				"<A Class=MHTMTitle HREF=\"JavaScript:navigateCalendar(" + sdScroll.getJulianDate() + ");\">&lt;</A> "
			).append(sdCalStart.getCMonth(locale));

		if (!bNarrow) {
			sb.append(" - ").append(sdCalStart.getYear());
		}

		sb.append(" <A Class=MHTMTitle HREF=\"JavaScript:navigateCalendar(")
				.append(sdNextNav.getJulianDate()).append(");\">&gt;</A></TH></TR>\n");
		sb.append("<TR>"); // the date header

		// start of the current week, used for the day name header
		SaneDate sd1 = new SaneDate();
		sd1.setLocale(locale);
		sd1.resetToStartDow();

		// use the first letter unless two consecutive day names share it
		boolean bAbbr = false;
		char c1 = sd1.getCDOW().charAt(0);
		sd1.add(1);
		if (c1 != sd1.getCDOW().charAt(0)) {
			bAbbr = true;
		}
		// back to starting day
		sd1.add(-1);

		for (int i = 0; i < 7; ++i) {
			String cdow = sd1.getCDOW();
			if (bAbbr) {
				sb.append("<TD>").append(cdow.charAt(0)).append("</TD>");
			} else {
				sb.append("<TD>").append(cdow.charAt(cdow.length() - 1)).append("</TD>");
			}
			sd1.add(1);
		}
		sb.append("</TR>");

		// There may be days at the beginning of the month that
		// don't align with our Start DOW. Lets add some blank cols.
		if (sdCalStart.getDOW() != iStartDOW) {
			sb.append("<TR>");
			int iCurDOW = iStartDOW;
			while (iCurDOW != sdCalStart.getDOW()) {
				sb.append("<TD>&nbsp;</TD>");
				iCurDOW++;
				if (iCurDOW > 7)
					iCurDOW = 1;
			}
		}
		while (sdCalStart.getMonth() == iCurMonth) { // walk the days of the month we want

			int iCurDay = sdCalStart.getJulianDate();

			if (sdCalStart.getDOW() == iStartDOW) {
				sb.append("<TR>");
			}

			iDaysInRow++;

			sb.append("<TD CLASS=\"MHTM");
			if (bs.get(iCurDay - iMonthStartsJulianDate)) {
				sb.append("SEL");
			}

			if (iCurDay == iHighlightToday) {
				sb.append("Today");
			}

			sb.append("\">");
			if (bs.get(iCurDay - iMonthStartsJulianDate)) {
				sb.append("<A Class=MHTMSEL HREF=\"JavaScript:navigateDay(").append(iCurDay).append(");\">")
						.append(sdCalStart.getDay()).append("</A>");
			} else {
				sb.append(sdCalStart.getDay());
			}
			sb.append("</TD>");

			if (sdCalStart.getDOW() == iEndDOW) {
				iDaysInRow = 0;
				sb.append("</TR>");
			}
			sdCalStart.add(1);
		}
		// now add fillers if needed to finish the month
		if (sdCalStart.getDOW() != iStartDOW) {
			for (int i = iDaysInRow; i < 7; ++i) {
				sb.append("<TD>&nbsp;</TD>");
			}
			sb.append("</TR>");
		}
		sb.append("</TABLE>");

		return sb.toString();
	}

}
