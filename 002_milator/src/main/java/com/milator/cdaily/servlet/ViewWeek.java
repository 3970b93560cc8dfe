package com.milator.cdaily.servlet;

import com.MilaTor.dates.SDWeek;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.URI;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DropDownMenuButtonAMD;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.MiniMonthCalendar;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ViewWeek extends CalDisplayServlet
    {
    private String cHeader = null;
    private String cFooter = null;

    private static final boolean bStatistics = false;

    /**
     * Called when servlet is initialized
     */
    public void init()
	{
	cHeader = getInitParameter("DefaultHeaderFile");
	cFooter = getInitParameter("DefaultFooterFile");
	} // end of init method

    @Override
    public void doGet( HttpServletRequest request,
		       HttpServletResponse response )
	throws ServletException, IOException
	{
	Locale	 sl		= null;
	ResourceBundle rb	 = null;
	SaneDate	   sdStart;
	Integer	   iTemp = null;
	boolean    bIntegrated = false;
	ParameterParser cgi	       = null;

	sl = getNegotiatedLocale( request );
	rb = getResourceBundle( sl );
	response.setBufferSize( 16384 );
	setContentType( response );
	setNoCache( response );

	User checkuser = getUser( request, response, !"1".equals(request.getParameter("integral")) );
	if (checkuser == null) return;		/* ensure valid user or get out */
	boolean bUseTZSelect = WebApp.getBooleanProperty("EnableTZSupport");
	String TZ_ID = getDisplayTZ( request, checkuser );
	TimeZone tZone = TimeZone.getTimeZone(TZ_ID);
	String sTZDisplay;
	if (bUseTZSelect)		// if EnableTZSupport use the command string to indicate current TZSelected - otherwise just use a label to indicate
	    {
	    Object TZObjects[] = new Object[1];
	    TZObjects[0] = TZ_ID;
	    StringBuffer buf = new StringBuffer();
	    MessageFormat mform = new MessageFormat(rb.getString("TZRelativeString"));	// CAUTION -- The only correct identifier here is the tzID from the TimeZone.ID
	    mform.format(TZObjects, buf, null);
	    sTZDisplay = buf.toString();
	    } // end of if bUseTZSelect
	else
	    {	  // if not using EnableTZSupport the the command is Preferences
	    sTZDisplay = rb.getString("Preferences");
	    } // end of else for EnableTZSupport

	cgi = new ParameterParser( request,
			    "UTF-8" );
	if ( cgi.parameterPresent( "approved" ) )
	    iTemp = cgi.getIntParameter("approved", 0);
	if ( cgi.parameterPresent( "week" ) )
	    {
	    SDWeek sdWeek = new SDWeek(sl);
	    sdWeek.year = cgi.getIntParameter("year", -1);
	    if (sdWeek.year > 10000)
		{
		response.sendError( 400 );
		return;
		}
	    else if (sdWeek.year < 1583) sdWeek.year = new SaneDate(WebApp.getTimeZone(), sl).getYear();	// get the current year
	    sdWeek.weekNumber = cgi.getIntParameter("week", 1);
	    sdStart = sdWeek.getStartDate();
	    int offset = cgi.getIntParameter("offset", 0);
	    if ( offset != 0 )
		sdStart.add(offset * 7);
	    } /* end of if parameter for week defined */
	else
	    {	 /* no parms for week */
	    sdStart = new SaneDate(tZone, sl);
	    }	 /* end of else for no parms for week */
	SDWeek sdWeek	 = sdStart.getWeek();

	PrintWriter out = getPrintWriter(request, response);
	request.setAttribute("out", out);
	request.setAttribute("sdStart", sdStart);
	request.setAttribute("sdEnd", new SaneDate(sdStart.getJulianDate() + 7));
	Vector VItems = CalHelper.getItemVectorAndOptions(request, sl);
	request.setAttribute("ItemVector", VItems);

	boolean bDropdown = (Boolean)request.getAttribute("Dropdown");
	bIntegrated = (Boolean)request.getAttribute("bIntegrated");
	String sTitle = null;
	boolean bFromSearch		= "1".equals(request.getAttribute("FromSearch"));
	String sCriteria	= (String)request.getAttribute("Criteria");
	if(bFromSearch)
	    sTitle = rb.getString("SearchResults");
	else
	    sTitle = (String)request.getAttribute("Title");
	HttpSession oSess = request.getSession();
	boolean bCanUserUseAnyCalendars = canUserUseAnyCalendars( checkuser, oSess );
	if (bCanUserUseAnyCalendars)
	    {
	    StringBuffer sRB = new StringBuffer("ViewWeek.html?integral=");
	    sRB.append(checkuser.isEnabled() ? "1" : "0");
	    sRB.append("&week=");
	    sRB.append(sdWeek.weekNumber);
	    sRB.append("&year=");
	    sRB.append(sdWeek.year);
	    sRB.append("&");
	    sRB.append(sCriteria);
	    synchronized (oSess)
		{
		oSess.setAttribute("ReturnDestination", sRB.toString());
		oSess.setAttribute("ReturnLabel", "ReturnWeek");
		} // end of synchronized block
	    } // end of if canUserUseAnyCalendars
	String sHeaderFilename = null;
	String sStyleSheet	   = null;
	sHeaderFilename		= (String)request.getAttribute("cHeader");
	sStyleSheet			= (String)request.getAttribute("StyleSheet");
	if ( sHeaderFilename == null )
	    sHeaderFilename = cHeader;
	if (sHeaderFilename != null &&
	    (!bIntegrated))
	    {
	    String sHead = addRSSLinkToHeader( addRobotsMetaForView( getHeader(request, sHeaderFilename, sl, rb), sdStart ),
					       request,
					       rb );
	    out.println( sHead );
	    out.println( "<!--" );
	    out.println( getGeneratorMeta() );
	    out.println( "-->" );
	    } /* end of if there is a header file to include */
	else
	    {  /* default when no cHeader is provided */
	    out.println( getHtmlTag( rb.getLocale().getLanguage() ) );
	    out.println( "<HEAD>" );
	    out.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
	    out.println( getContentType() );
	    out.println( getGeneratorMeta() );
	    out.println( getCSSBlock( sStyleSheet, null ) );
	    out.println( getDijitCSS() );
	    if ( sTitle != null )
		out.println( "<TITLE>" + sTitle + "</TITLE>" );
	    if (bIntegrated || WebApp.isFeatureAvailable( Feature.ANONYMOUS_DATA_EXPORT ) )
		{
		String sRssLink = getRSSLinkTag( request, rb );
		out.println(sRssLink);
		} // end of if bIntegrated || ANONYMOUS_DATA_EXPORT
	    if(!shouldRobotsIndex(sdStart))
		out.print("<meta name=\"robots\" content=\"noindex, nofollow\">\n");
	    out.println("</HEAD>");
	    out.println(getBodyTag("MHVW plain"));

	    if (bIntegrated)
		{
		out.println(getInternalHeader(sl, rb));
		out.println("<DIV ID=CDContent>");
		out.println("<DIV Class=PrintInvisible><BR><BR><BR></DIV>");
		} // end of if bIntegrated
	    } /* end of else for when there is no HeaderFile provided */

	out.println( "<SCRIPT type=\"text/javascript\">" );
	if ( sStyleSheet != null )
	    {
	    out.println( "var style_sheet='" + htmlEncode(sStyleSheet) + "';" );
	    }
	out.println( "var integral=" + Boolean.valueOf( bIntegrated ) + ";" );
	long lCheck = System.currentTimeMillis();
	out.println( "var checkafter=" + String.valueOf( lCheck ) + ";" );
	out.println( "</SCRIPT>" );
	out.println(getDijitDateScriptAMD(sl, "dijit/Dialog") );
	out.println( "<SCRIPT TYPE=\"text/javascript\" " +
		     "SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>" );

	String sURLOptions = "&" +
		"dropdown=" + (bDropdown ? "1" : "0") + "&" +
		"integral=" + (bIntegrated ? "1" : "0") +
		(iTemp == null ? "" : "&approved=" + iTemp.toString() )+

		"&show_stop=" +
		(((Boolean)request.getAttribute("ShowStop")).booleanValue() ? "1" : "0") +

		"&show_resources=" +
		(((Boolean)request.getAttribute("ShowResources")).booleanValue() ? "1" : "0") +

		(request.getAttribute("StyleSheetWasArg") == null ?
		 "" :
		 "&style_sheet=" + URI.strictEncodeURI(sStyleSheet));

	if (bFromSearch)	// if from search
	    sURLOptions += ("&from_search=1");

	out.println("<FORM Name=frmWeekCal Action=\"ViewWeek.html\" Method=Post>");
	out.println("<INPUT TYPE=HIDDEN NAME=\"tzID\" VALUE=\"" + TZ_ID + "\">");
	out.println("<INPUT TYPE=HIDDEN Name=\"xCriteria\" Value=\"" + htmlEncode(String.valueOf(sCriteria)) + "\">");
	if (iTemp != null)
	    out.println("<INPUT TYPE=HIDDEN NAME=\"approved\" VALUE=\"" + iTemp.toString() + "\">");
	out.println("<INPUT TYPE=HIDDEN NAME=\"year\" Value=\"" + sdWeek.year + "\">");
	out.println("<INPUT TYPE=HIDDEN NAME=\"week\" Value=\"" + sdWeek.weekNumber + "\">");
	out.println("<INPUT TYPE=HIDDEN Name=\"offset\" Value=\"0\">");
	out.println( "<INPUT TYPE=HIDDEN NAME=dropdown " +
		     "value=\"" + (bDropdown ? "1" : "0") + "\">" );
	out.println( "<INPUT TYPE=HIDDEN NAME=\"show_stop\" " +
		     "Value=\"" + (((Boolean)request.getAttribute("ShowStop")).booleanValue() ? "1" : "0") + "\">");
	out.println( "<INPUT TYPE=HIDDEN NAME=\"show_resources\" " +
		     "Value=\"" +
		     (((Boolean)request.getAttribute("ShowResources")).booleanValue() ? "1" : "0") +
		     "\">" );
	if ( bFromSearch )
	    out.println( "<INPUT TYPE=HIDDEN NAME=from_search " +
			 "VALUE=\"1\">" );
	out.println( "<INPUT TYPE=HIDDEN Name=integral value=\"" +
		     (bIntegrated ? "1" : "0") + "\">" );
	if ( request.getAttribute( "StyleSheetWasArg" ) != null )
	    {
	    out.println( "<INPUT TYPE=HIDDEN Name=style_sheet value=\"" +
			 htmlEncode(sStyleSheet) + "\">" );
	    } /* end of if for StyleSheetWasArg */

	if (checkuser.isPrefSet(524288))	// item type filter preference
	    {
	    out.println(getItemTypesFilterBlock(VItems, sdStart, new SaneDate(sdStart.getJulianDate() + 6), request, response, rb));
	    } // end of if item type filter is set for the current user
	out.println( "<TABLE summary=\"" + rb.getString("TableLayout") + "\" Class=MHVWOuter>" );
	out.println( "<TR><TD VALIGN=TOP>" );
	out.println( "<TABLE summary=\"" + rb.getString("TableLayout") + "\" Class=MHVWInner>" );
	if ( sTitle != null )
	    out.println( "<TR><TH Class=MHVWTitle>" + sTitle + "</TH></TR>" );
	out.println( "<TR><TD Class=MHVWControlCell>" );
	out.println("<DIV style=\"margin-top: 4px;\" Class=\"ControlCell\">");
	String sURL = htmlEncode("&" + sCriteria + sURLOptions);
	request.setAttribute("URLOptions", sURL );	// used by OutputCurrentWeek
	out.println("<div class=NextPrevious>");
	out.println( CSSIcons.getLinkIcon("previous",
	    "ViewWeek.html?year=" + sdWeek.year +
		  "&amp;week=" + sdWeek.weekNumber + "&amp;offset=-1" + sURL,
	    rb.getString("PreviousWeek"), "CSSIconMedium").setAccelerator(rb.getString("PreviousAccessKey"))  );
	out.println( CSSIcons.getLinkIcon("next",
	    "ViewWeek.html?year=" + sdWeek.year +
		  "&amp;week=" + sdWeek.weekNumber + "&amp;offset=1" + sURL,
	    rb.getString("NextWeek"), "CSSIconMedium").setAccelerator(rb.getString("NextAccessKey"))  );
	out.println("</div>");

	DropDownMenuButtonAMD ddmBtnAMD = getMoreButton(checkuser, bCanUserUseAnyCalendars, bIntegrated, sCriteria, sURL, sTZDisplay, rb);
	if ( WebApp.getBooleanProperty("EnableSVDD", true) == false)
	    {		// if EnableSVDD is false then put the Month and Year page links into the menu
	    CSSIcons.CSSIcon oInn = CSSIcons.getIcon("monthcal", null, rb.getString("MonthView"), CSSIcons.ICONSIZE_NORMAL);
	    oInn.setContent(rb.getString("MonthView"));
	    CSSIcons.CSSIcon oInn2 = CSSIcons.getIcon("yearcal", null, rb.getString("YearView"), CSSIcons.ICONSIZE_NORMAL);
	    oInn2.setContent(rb.getString("YearView"));
	    String sMonthLink = "window.location='ViewCal.html?month=" + sdStart.getMonth() +
				    "&year=" + sdStart.getYear() + sURLOptions + "';";
	    String sYearLink = "window.location='ViewYear.html?week=1&year=" + sdStart.getYear() + "&" +
				    String.valueOf(sCriteria).replace("\\", "%5C").replace("'", "%27").replace("\"", "%22") + sURLOptions + "';";
	    if ( ddmBtnAMD.hasElement("IDAddEventSeparator") )
		{
		ddmBtnAMD.insertOptionAfter("IDAddEventSeparator", oInn2.toString(), null, sYearLink);
		ddmBtnAMD.insertOptionAfter("IDAddEventSeparator", oInn.toString(), null, sMonthLink);
		}
	    else	// fall back to inserting at the beginning
		{
		ddmBtnAMD.insertOption(0, oInn2.toString(), null, sYearLink);
		ddmBtnAMD.insertOption(0, oInn.toString(), null, sMonthLink);
		} // end of else to insert
	    } // end of if EnableSVDD isn't true

	out.println(ddmBtnAMD.toString());
	if (WebApp.getBooleanProperty("EnableSVDD", true))
	    out.println(getViewTypeButton("SelectView", "Week",
					  "frmWeekCal.submit();",
					  rb) );
	if ( bDropdown )
	    {
	    out.println( CalHelper.getCriteriaDropDown(sCriteria,
			 "frmWeekCal.submit();", checkuser == null ? -1 : checkuser.user_id) + "</td></tr>" );
	    out.println("<label class=\"Invisible\" for=\"IDcriteria\">" + rb.getString("CalendarCriteria") + "</label>");
	    } /* end of if for bDropDown */
	else
	    {
	    out.println( "<INPUT TYPE=\"Hidden\" NAME=\"criteria\" " +
			 "VALUE=\"" + htmlEncode(String.valueOf(sCriteria)) + "\">" );
	    } /* end of else on bDropDown */
	out.println("</DIV>");

	out.println( "</TD></TR>" );
	out.println( "<TR><TD Class=MHVWTMCell>" );

	RequestDispatcher rd =
		request.getRequestDispatcher( "OutputCurrentWeek.html" );
	if ( rd == null )
	    {
	    Exception ex = new ServletException();
	    WebApp.log("Error getting RequestDispatcher for Include in ViewCal!", ex );
	    }
	else
	    {
	    rd.include( request, response );
	    }

	out.println( "</TD></TR></TABLE>" );
	out.println( "</TD><TD VAlign=Top>" );
	SaneDate sdNow	  = (SaneDate)sdStart.clone();
	sdNow.goMonth( -1 );
	sdNow.setDay( 1 );
	int iYear = -1;
	BitSet bsActive = null;
	Vector VHighlight = null;
	boolean bHighlight = WebApp.getBooleanProperty("HighlightMiniMonthCalendars", false);
	if (bHighlight)
	    {
	    SaneDate sdEndRange = new SaneDate(sdNow.getJulianDate());
	    sdEndRange.goMonth(3);
	    request.setAttribute("sdStart", sdNow);	// change range in req for the mini calendars
	    request.setAttribute("sdEnd", sdEndRange);
	    VHighlight = CalHelper.getItemVectorAndOptions(request, sl);
	    request.removeAttribute("sdEnd");
	    request.setAttribute("sdStart", sdStart);	// reset original in req
	    } // end of bHighlight

	for ( int i = 0 ; i < 3 ; i++ )	// always produce 3 months
	    {
	    int iThisYear = sdNow.getYear();
	    if (iThisYear != iYear)  /* if starting a new year */
		{ /* update some items for new year */
		SaneDate sdEnd = new SaneDate(sdNow.getJulianDate());
		sdEnd.goMonth( 3 - i );		// end of the remaining months shown
		if (sdEnd.getMonth() < sdNow.getMonth())
		    {
		    sdEnd.setMonth( 1 );	// range wrapped into the next year - stop at the end of December
		    sdEnd.subtract( 1 );
		    } // end of if End of range is Less than the starting range
		else
		    {
		    sdEnd.subtract( 1 );	// move back to last full month to include
		    } // end of else on Less Than
		if (bHighlight)
		    {
		    CalendarItemFormatter cif = (CalendarItemFormatter)request.getAttribute("Formatter");
		    cif.setTimeZone(TimeZone.getTimeZone(TZ_ID));	// need to set display TZ in cif for mini cal too
		    cif.setResourceBundle(rb);
		    bsActive = MiniMonthCalendar.getOccurrenceMap(VHighlight, cif, sdNow, sdEnd, Integer.MIN_VALUE);
		    } // end of bHighlight -- so get the BitSet
		else
		    bsActive = new BitSet(366);
		iYear = iThisYear;
		} /* end of if need to update certain variables */
	    out.println(
		MiniMonthCalendar.getMonthCalendar( sdNow,
		    (new SaneDate(tZone, sl)).getJulianDate(), false, bsActive,
		    sURL, sl ) );
	    sdNow.goMonth( 1 );		// goto the next month
	    } // end of for i

	out.println( "</TR></TABLE>" );

	out.println( "</FORM>" );
	if (WebApp.getBooleanProperty("AutoLegend", false) == true)
	    out.println(StyleHelper.generateAutoLegend(VItems, rb, null, sdWeek.getStartDate(), new SaneDate(sdWeek.getStartDate().getJulianDate() + 6)).toString());
	
	if (bUseTZSelect)	// do this only if tz support is enabled
	    {
	    if (checkuser.checkSystemSecurity("tok_EditPrefs"))	// allow for direct change of TZ to the 'Personalize Calendar' page
		{
		out.println("<A HREF=\"" + (bIntegrated ? "ChangePwd.html" : "ChangeAnonPrefs.html") + "\" TITLE=\"" + rb.getString("Change") + "\">");
		out.println(sTZDisplay);
		out.println("</A><BR><BR>");
		}
	    else
		out.println(sTZDisplay + "<BR><BR>");
	    } // end of if bUseTZSelect
	if ( bCanUserUseAnyCalendars )
	    {
	    printAddItemForm(out, oSess, null, sCriteria, rb);
	    }

	if (bIntegrated)
	    {
	    out.println(UserMenu.getMenuJS(request.getSession(), rb, checkuser) );
	    }
	else
	    {		// if not integral
	    String sFooterFile = null;

	    sFooterFile			= (String)request.getAttribute("cFooter");
	    if ( sFooterFile == null )
		sFooterFile = cFooter;
	    if (sFooterFile != null)
		out.println( getFooter( sFooterFile, sl, rb ) );
	    } /* end of else for footer processing */

	if (bIntegrated)
	    out.println("</DIV>");	// do this before the </BODY></HTML>
	out.println( "</BODY></HTML>" );
	out.close();
	} // end of method doGet
    } // end of class
