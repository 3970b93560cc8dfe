package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.Icons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**This servlet produces the date picker helper script. The script contains a few globals which the date
 * picker needs to function.
 */


public class DPHelper extends CalServlet
{
	private static final int MILLISECONDS_SECOND=1000;
	
	/**Last modified time stamp is generated using the user signin date in the session, rounded down to whole
	 * seconds.  If we do not have that then a -1 is returned.
	 */
	public long getLastModified(HttpServletRequest request)
	{
		// obtain the session, without creating one
		//
		HttpSession session = request.getSession(false);

		// if there is not a session yet - then there obviously is no user...
		//
		if (session == null)return -1;

		// get the user out of the session
		//
		Object oTemp = null;
		User oUser;

		synchronized (session)
		{
			oUser = (User) session.getAttribute("oUser");
		}
		//if we don't have the user then the time is -1
		//
		if (oUser != null && oUser.last_signin !=null) 
			return (long) (oUser.last_signin.getTime()/MILLISECONDS_SECOND) * MILLISECONDS_SECOND;

		return -1;
		}

	/**Process a GET request */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		StringBuffer sbOut = new StringBuffer(1024);
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(512);

		response.setContentType("text/javascript; charset=UTF-8");

		PrintWriter out = new PrintWriter(new OutputStreamWriter(byteArray,"UTF-8"),false);
		
		Locale loc = getNegotiatedLocale(request);
		ResourceBundle resAdmin = getResourceBundle(loc);
		
		String sPattern = SaneDate.getFormatString(loc);
		DateFormatSymbols dfs = new DateFormatSymbols(loc);		
		
		char cDateSep;
		String sDateOrder;
		if ( sPattern.startsWith("MM") )
		{
			cDateSep = sPattern.charAt(2);
			sDateOrder="MDY";
			}
		else if (sPattern.startsWith("DD"))
		{
			cDateSep = sPattern.charAt(2);
			sDateOrder="DMY";
			} 
		else
		{
			cDateSep = sPattern.charAt(4);
			sDateOrder="YMD";
			}
		
		//main title... next|previous month|year, month labels, day of week labels, day of week start
		//
		sbOut.append("var cTitle=\"")
			.append(resAdmin.getString("Calendar"))
			.append("\";\n");

		sbOut.append("var cAltNextMonth=\"").append(resAdmin.getString("NextMonth")).append("\",")
				.append("cAltNextYear=\"").append(resAdmin.getString("NextYear")).append("\",")
				.append("cAltPrevMonth=\"").append(resAdmin.getString("PreviousMonth")).append("\",")
				.append("cAltPrevYear=\"").append(resAdmin.getString("PreviousYear")).append("\";\n");
		
		sbOut.append("var NextMonth=\"").append(Icons.getIconName("next_picker", 0)).append("\",")
				.append("NextYear=\"").append(Icons.getIconName("next_year", 0)).append("\",")
		.append("PrevMonth=\"").append(Icons.getIconName("previous_picker", 0)).append("\",")
		.append("PrevYear=\"").append(Icons.getIconName("previous_year", 0)).append("\";\n");
		
		sbOut.append("var MonthLabels=[");
		String[] rgMonths = dfs.getMonths();
		for ( int i=0; i<12; i++ )
			{
			sbOut.append('"')
				.append( rgMonths[i] )
				.append("\",");
			}
		sbOut.setLength( sbOut.length()-1 );
		sbOut.append( "];\n");
		
		sbOut.append("var DaysOfWeek=[");
		rgMonths = dfs.getShortWeekdays();
		for ( int i=1; i<=7; i++ )
		{
			sbOut.append('"')
					.append(rgMonths[i])
					.append("\",");
			}
		sbOut.setLength( sbOut.length()-1 );
		sbOut.append( "];\n");

		sbOut.append("var StartDOW=")
			.append( SaneDate.getStartDow(loc) )
			.append(";\n");
		
		// we send down a variable that describes what kind of date separator to use, and the part order
		//
		sbOut.append("var DateSep=\"").append( cDateSep ).append("\";\n");
		sbOut.append("var PartOrder=\"").append( sDateOrder ).append("\";\n");

		out.println(sbOut.toString());
		
		out.close();

		response.setContentLength(byteArray.size());
		ServletOutputStream stream = response.getOutputStream();
		stream.write(byteArray.toByteArray());

		}
}
