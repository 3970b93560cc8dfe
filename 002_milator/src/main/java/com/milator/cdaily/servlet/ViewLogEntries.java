/*
 * Renders an audit-trail search page for users holding the tok_EditConfig system permission: a
 * form for entry type, search text, user text and a date range, followed on POST by a table of
 * matching log entries. doPost checks the user and then hands over to doGet, which draws the form
 * on every request and runs the query only when the request method is POST, so the submitted
 * values stay in the form above the results. Dates default to one month ago through today. Before
 * querying, the end date is pushed forward one day and both bounds are shifted by the display time
 * zone's offset.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	This servlet displays the log entries for objects of the selected type
 *	that match the given search text, user and date range.
 */
public class ViewLogEntries extends CalServlet
{
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		// A null user ends the request here. A user without tok_EditConfig gets a 403 before the
		// writer is obtained or any page output is written.
		User user = getUser( request, response );
		if ( user == null ) return;
		if ( user.checkSystemSecurity("tok_EditConfig") == false )
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} // if they don't have permission
		Locale locale = getNegotiatedLocale(request);
		ResourceBundle translations = getResourceBundle(locale);
		PrintWriter out = getPrintWriter(request,response);
		setContentType(response);
		setNoCache(response);
		
        // Parameters are decoded as UTF-8, so the search text echoed back into the form and sent
        // to the query keeps non-ASCII characters.
        ParameterParser pp = new ParameterParser(request, "UTF-8" );
 		SaneDate startdate = null;
 		// A missing StartDate and an unparseable one give the same result, one month before today,
 		// so the date box and the query always have a start.
 		if ( pp.parameterHasValue("StartDate") )
 		{
 			try { startdate = new SaneDate(pp.getStringParameter("StartDate"),10); }
 			catch ( InvalidDateException ide ) 
 			{ 
 				startdate = new SaneDate();
 				startdate.goMonth(-1);
 			} 
 		} else
 		{
 			startdate = new SaneDate();
 			startdate.goMonth(-1);
 		} // setup default startdate
 		SaneDate enddate = null;
 		// A missing or invalid EndDate falls back to today.
 		if ( pp.parameterHasValue("EndDate") )
 		{
 			try { enddate = new SaneDate(pp.getStringParameter("EndDate"),10); }
 			catch ( InvalidDateException ide )
 			{
 				enddate = new SaneDate();
 			}
 		} else
 		{
 			enddate = new SaneDate();
 		} // setup default enddate

		out.println(
			getHtml5Tag(translations.getLocale().getLanguage()) +
			getHeadBlock( 
				translations.getString("AuditTrail"),
				getDijitCSS() +
				"\n<STYLE TYPE=\"text/css\">TABLE.TabularData TD {vertical-align: top; padding-right: 6px;} </STYLE>"
			) +
			getBodyTag("plain")
			);

		// create date manager for start elements
		out.println(getDijitDateScriptAMD(locale));

		out.println(getInternalHeader(locale, translations));
		out.println("<BR><BR>");

		DropdownMaker type_ddl = new DropdownMaker();
		type_ddl.setName("ddObjectType");
		// These are the object type codes offered in the dropdown. Three of them are dropped by
		// the loop below when the resources feature is not enabled.
		int[] object_type_al = { 
						32768,
						32780,
						32772,
						32774,
						32778,
						32771,
						32776,
						32770,
						32783,
						32785,
						32775,
						32773
						};
		boolean disableResources = !(WebApp.isFeatureEnabled(Feature.RESOURCES));
		for ( int i=0; i<object_type_al.length; ++i )
		{
			// resource related types are hidden when resources are not licensed
			if ( (!disableResources) || ((object_type_al[i] != 32771) &&
				 (object_type_al[i] != 32776) &&
				 (object_type_al[i] != 32770)) )
				type_ddl.addOption(object_type_al[i], translations.getString(candidatetokens.getTypeName(object_type_al[i])) );
		} // for
		// On the first GET no ddObjectType is sent, so 32780 is preselected; after a POST the
		// submitted type stays selected.
		type_ddl.setCurrentValue(pp.getIntParameter("ddObjectType", 32780));

		out.println("<FORM METHOD=POST ACTION=\"ViewLogEntries.html\">");
		out.println("<TABLE Class=\"FormWrapper PrintInvisible\"><TR><TH Class=Title>" + translations.getString("AuditTrail") +
		   "<DIV Class=IconContainer>" +
		   CSSIcons.getIcon("process","document.getElementById('IDbtnSubmit').click();",translations.getString("Execute")) + getCssHelpLink("AuditTrail.htm",CSSIcons.ICONSIZE_NORMAL,translations) +
		   "</DIV></TH></TR><TR><TD>");
		out.println("<TABLE CLASS=WrappedForm>");
		out.println("<TR><TH><LABEL FOR=IDddObjectType>" + translations.getString("EntryType") + "</LABEL></TH>" + 
			"<TD COLSPAN=3>" +  type_ddl.toString() + "</TD></TR>");
		// Both text fields echo the previous request's values through htmlEncode, so quotes or
		// tags typed by the user stay inside the VALUE attribute.
		out.println("<TR><TH><LABEL FOR=IDSearchText id=\"IDSearchTextLabel\">" + translations.getString("SearchFor") + "</LABEL></TH>" + 
			"<TD COLSPAN=3><INPUT ID=IDSearchText NAME=SearchText TYPE=TEXT SIZE=50 VALUE=\"" + 
			htmlEncode(pp.getStringParameter("SearchText", "")) + "\"></TD></TR>" );
		out.println("<TR><TH><LABEL FOR=IDUserText>" + translations.getString("User") + "</LABEL></TH>" + 
			"<TD COLSPAN=3><INPUT ID=IDUserText NAME=UserText TYPE=TEXT SIZE=30 VALUE=\"" + 
			htmlEncode(pp.getStringParameter("UserText", "")) + "\"></TD></TR>" );
		DijitDateTextBoxAMD startDateSelector = new DijitDateTextBoxAMD(startdate,locale);
		startDateSelector.setName("StartDate");
		startDateSelector.setAttribute("required", "true");
		out.println("<TR><TH><LABEL FOR=IDStartDate>" + translations.getString("StartDate") + "</LABEL></TH>" +
			"<TD>" + startDateSelector.toString() + "</TD>");
		DijitDateTextBoxAMD endDateSelector = new DijitDateTextBoxAMD(enddate,locale);
		endDateSelector.setName("EndDate");
		endDateSelector.setAttribute("required", "true");
		out.println("<TH><LABEL FOR=IDEndDate>" + translations.getString("EndDate") + "</LABEL></TH>" +
			"<TD>" + endDateSelector.toString() + "</TR>" );
		out.println("</TABLE>");
		out.println("</TD></TR>");
		out.println("<TR><TH Class=Controls><INPUT NAME=btnSubmit ID=IDbtnSubmit TYPE=SUBMIT></TH></TR>");
		out.println("</TABLE>");

		out.println("</FORM>");

		// The form above is drawn for GET and POST alike. Results are only queried and listed when
		// a form was posted; doPost forwards the same request object, so getMethod still reports
		// POST here.
		if ( request.getMethod().equals("POST") )
		{
			DBAdapter dbo = WebApp.getDBObject();
			List<Object> args = new ArrayList<Object>();
			StringBuffer where_clause = new StringBuffer(1024);
			
			// object type
			int object_type = pp.getIntParameter("ddObjectType", 32775);
			// object_type is an int from the parser and is written into the clause directly. The
			// text filters use ? placeholders, so args must be added in the same order the
			// placeholders appear: message, user_name, start, end.
			where_clause.append("object_type=").append(object_type);

			// get search text
			String search_text = pp.getStringParameter("SearchText", null);
			if ( search_text != null )
			{
				where_clause.append(" AND message ").append(dbo.getLikeOperator(true)).append(" ?");
				// The search text is wrapped for a substring match. For example, "budget" becomes
				// "%budget%", which matches any message containing that word.
				args.add("%" + search_text + "%");
			} // if searching text

			// get user text
			String user_text = pp.getStringParameter("UserText", null);
			if ( user_text != null )
			{
				where_clause.append(" AND user_name ").append(dbo.getLikeOperator(true)).append(" ?");
				args.add("%" + user_text + "%");
			} // if searching user

			// include dates
			where_clause.append(" AND twhen BETWEEN ? AND ?");
			
			// connect the end date to the start of the next day
			enddate.add(1);

			// add timezone correction
			TimeZone tz = TimeZone.getTimeZone(getDisplayTZ(request,user));
			// This formatter shows each result's timestamp as a short date and time in the user's
			// display zone, the same zone used for the bound offsets below.
			DateFormat dstfmt = WebApp.getDateTimeFormat(DateFormat.SHORT,DateFormat.SHORT,locale);
			dstfmt.setTimeZone(tz);
			// start date with TZ offset
			long lStart = startdate.getSQLDate().getTime();
			// The bound is moved back by the display zone's offset at that instant. In a zone two
			// hours ahead of UTC, the offset is 7,200,000 ms, so the start moves two hours
			// earlier.
			lStart -= tz.getOffset(lStart);
			args.add(new Timestamp(lStart));
			// end date with TZ offset
			long lEnd = enddate.getSQLDate().getTime();
			// Because enddate was advanced one day before this, the upper bound is the start of
			// the day after the chosen EndDate, so the whole end day falls inside BETWEEN.
			lEnd -= tz.getOffset(lEnd);
			args.add(new Timestamp(lEnd));

			// queryLog receives the clause and the args array. The args are in the order of the
			// placeholders built above.
			List<LogEntry> query_results = LogEntry.queryLog(where_clause.toString(), args.toArray());
			// When nothing matches, no table or caption is written, and the page shows only the
			// form.
			if ( query_results.isEmpty() == false )
			{
				out.println("<table style=\"margin-top:2em;\" class=TabularData>" + 
					"<caption>" + translations.getString("AuditTrail") + "</caption>" +
					"<thead><tr><th scope=col>" + translations.getString("ID") + "</th>" +
					"<th scope=col>" + translations.getString("User") + "</th>" +
					"<th scope=col>" + translations.getString("Date") + "</th>" +
					"<th scope=col>" + translations.getString("ChangeComments") + "</th>" +
					"</tr></thead>" +
					"<tbody>");
					// A null user_name or twhen produces an empty cell. The message is
					// HTML-encoded first, then its newlines are turned into <br> so multi-line
					// comments keep their breaks.
					for ( LogEntry le : query_results )
						out.println("<tr><td>" + le.entry_id + "</td><td>" + ((le.user_name==null)?"":htmlEncode(le.user_name)) + "</td>" +
							"<td>" + ((le.twhen==null)?"":dstfmt.format(le.twhen)) + "</td>" +
							"<td>" + htmlEncode(le.message).replaceAll("\n","\n<br>") + "</td></tr>");
				out.println("</tbody></table>");
			} // if there are results
		} // if a query has been posted

		// A tour is appended only when getTour returns one for this session and user.
		Tour t = getTour(request.getSession(),user,null);
		if ( t != null )
			out.println(t.toString(translations));
		
		// The user menu script goes in last, just before the closing body tag.
		out.println(UserMenu.getMenuJS(request.getSession(),translations,user));
		
		out.println("</body></html>");
		out.close();
	}	// doGet

	/**
	 * The user is fetched again before doGet, so an unauthenticated POST returns early here.
	 */
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		User user = getUser( request, response );
		if ( user == null ) return;
		doGet(request,response);	
	} // doPost
}
