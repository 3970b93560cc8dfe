package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SDWeek;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.URI;
import com.MilaTor.servlet.dojo.amd.DropDownMenuButtonAMD;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.MiniMonthCalendar;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* ViewYear displays a year as twelve mini month calendars.<br>
<strong>Parameters:</strong>
<ul>
	<li>dropdown -- Optional. "1" - Show the criteria dropdown. "0" Hide the criteria dropdown.</li>
	<li>show_resources Optional. "1" - show resources with entities if any.
	<li>show_stop -- Optional. "1" - show stop information, if any.
	<li>year -- Optional. The year to show. If not set, the current year is shown.</li>
</ul>

 */
public class ViewYear extends CalDisplayServlet
{
  //======================================================================
  private String cHeader = null;
  private String cFooter = null;

  //======================================================================
  public void init()
  {
    //nab the default header and footer
    cHeader = getInitParameter("DefaultHeaderFile");
    cFooter = getInitParameter("DefaultFooterFile");
  }

  //======================================================================
  //GET method: it must be fast, and it must be thread safe
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException
  {
    //start and end of the displayed year
    SaneDate sdStart = null;
    SaneDate sdEnd = null;

    Object filterObj = null;
    Object item = null;
    Object criteriaSetter = null;

    Vector filteredCandidateItems = null;

    Integer bApproved = null;
    
    SaneDate firstOfYear = null;
    SaneDate aWeeksDate;

    ResourceBundle rb;
    User SessionUser;

    Locale reqLocale = null;

    reqLocale = getNegotiatedLocale(request);
    rb = getResourceBundle(reqLocale);
    SessionUser = getUser(request, response, !"1".equals(request.getParameter("integral")));
    if (SessionUser == null) return;
    response.setBufferSize(32 * 1024);
    setContentType(response);
    setNoCache(response);

    //Set up the get a spool based on user, vendor/browser, and parameters
    PrintWriter pout = getPrintWriter(request, response);

    if (request.getParameter("approved") != null)
    {
      bApproved = Integer.valueOf(request.getParameter("approved"));
    }

    //Set up the display options in the request attributes
    CalHelper.getItemVectorAndOptions(request, reqLocale, true);

    boolean blMultipleCalDropDown = (Boolean) request.getAttribute("Dropdown");
    Boolean isIntegrated = (Boolean) request.getAttribute("bIntegrated");

    if (request.getParameter("year") != null)
    {
      int aYear = Integer.parseInt(request.getParameter("year"));
      if (aYear > 10000)
      {
        response.sendError(response.SC_BAD_REQUEST);
        return;
      }
      aWeeksDate = new SaneDate(aYear, 1, 1);
      aWeeksDate.setLocale(reqLocale);
    }
    else
    {
      aWeeksDate = null;
    }

    //if date not set by parameters, start with today.
    if (aWeeksDate == null)
    {
      aWeeksDate = new SaneDate(TimeZone.getTimeZone(getDisplayTZ(request, SessionUser)), reqLocale);
    }

    //style sheet requested, if any
    String aStyleSheet = (String) request.getAttribute("StyleSheet");


    //the week containing the date decides the year
    SDWeek oWeek = aWeeksDate.getWeek();
    firstOfYear = null;
    try
    {
      //very unlikely, but it is possible for firstOfYear to actually be in
      //the previous year. Force to the year we ended up with because of this possibiltiy
      firstOfYear = new SaneDate(oWeek.year, 1, 1);
    }
    catch (InvalidDateException e)
    {
      //we should never get an error here, but just in case. 
      //um, go with today.
      WebApp.log("Invalid Date!", e);
      firstOfYear = new SaneDate(TimeZone.getTimeZone(getDisplayTZ(request, SessionUser)), reqLocale);
    }

    String strCriteria = (String) request.getAttribute("Criteria");

    //For page title, look for a Title in the request.
    String strTitle = (String) request.getAttribute("Title");

    //For Header file, first look for a header file set in the request, otherwise look for the
    // default read during initialization
    String aHeader = (String) request.getAttribute("cHeader");

    if (aHeader == null) aHeader = cHeader;
    if ((aHeader != null) && (!isIntegrated))
    {
      pout.println(addRobotsMetaForView(getHeader(request, aHeader, reqLocale, rb), null));
      pout.println("<!--");
      pout.println(getGeneratorMeta());
      pout.println("-->");
    }
    else
    {
      pout.println(getHtml5Tag(rb.getLocale().getLanguage()));
      pout.println("<head>");
      pout.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
      pout.println(getContentType());  //stupid browsers need it
      pout.println(getGeneratorMeta());  //stupid browsers need it
      pout.println(getCSSBlock(aStyleSheet,null));
      pout.println(getDijitCSS());

      if (strTitle != null)
      {
        pout.println("<TITLE>" + strTitle + "</TITLE>");
      }

      pout.print("<meta name=\"robots\" content=\"noindex, nofollow\">\n");

      pout.println("</HEAD>");
      pout.println(getBodyTag("MHVY plain"));

      if (isIntegrated)
      {
        pout.println(getInternalHeader(reqLocale, rb));
        pout.println("<div id=CDContent>");
        pout.println("<div class=PrintInvisible><br><br><br></div>"); //allow room for the fixed header
      }

    }

    pout.println(getDijitScriptAMD(reqLocale, "dijit/MenuItem"));
    pout.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");

    String aParmsToPass = "&dropdown=" + (blMultipleCalDropDown ? "1" : "0")
            + "&show_stop=" + (((Boolean) request.getAttribute("ShowStop")).booleanValue() ? "1" : "0")
            + "&show_resources=" + (((Boolean) request.getAttribute("ShowResources")).booleanValue() ? "1" : "0")
            + "&integral=" + (isIntegrated.booleanValue() ? "1" : "0")
            + (isIntegrated.booleanValue() ? "" : "&approved=" + (bApproved == null ? "1" : bApproved.toString()))
            + "&" + strCriteria;

    if (request.getAttribute("StyleSheetWasArg") != null)
    {
      aParmsToPass += "&style_sheet=" + URI.strictEncodeURI(aStyleSheet);
    }

    String HtmlParmsToPass = htmlEncode(aParmsToPass);

    //Add a reference to this form so it will be accessible from JavaScript
    pout.println("<FORM NAME=frmYearCal METHOD=POST ACTION=\"ViewYear.html\">");

    //add criteria stuff here
    pout.println("<INPUT TYPE=HIDDEN NAME=dropdown VALUE=\"" + (blMultipleCalDropDown ? "1" : "0") + "\">");
    pout.println("<INPUT TYPE=HIDDEN NAME=show_stop VALUE=\"" + (((Boolean) request.getAttribute("ShowStop")).booleanValue() ? "1" : "0") + "\">");
    pout.println("<INPUT TYPE=HIDDEN NAME=show_resources VALUE=\"" + (((Boolean) request.getAttribute("ShowResources")).booleanValue() ? "1" : "0") + "\">");
    pout.println("<INPUT TYPE=HIDDEN NAME=week value=\"1\">");
    pout.println("<INPUT TYPE=HIDDEN NAME=integral VALUE=\"" + (isIntegrated.booleanValue() ? "1" : "0") + "\">");
    pout.println("<INPUT TYPE=HIDDEN NAME=year VALUE=\"" + firstOfYear.getYear() + "\">");

    if (isIntegrated)
    {
      pout.println("<INPUT TYPE=HIDDEN NAME=approved VALUE=\"" + (bApproved == null ? "1" : bApproved.toString()) + "\">");
    }

    sdStart = firstOfYear;
    sdEnd = new SaneDate(firstOfYear.getJulianDate());
    sdEnd.goMonth(12);
    sdEnd.subtract(1);
    
    BitSet WeekHasItem;
    if (WebApp.getBooleanProperty("HighlightMiniMonthCalendars", false))  //for performance, default to false
    {
      CalendarItemFormatter Formatter = (CalendarItemFormatter) request.getAttribute("Formatter");
      request.setAttribute("sdStart", sdStart);
      request.setAttribute("sdEnd", sdEnd);
      filteredCandidateItems = CalHelper.getItemVectorAndOptions(request, reqLocale);  //load up the items - most will not match

      WeekHasItem = MiniMonthCalendar.getOccurrenceMap(CalHelper.processAdditionalFilters(filteredCandidateItems, request, SessionUser.user_id), Formatter,  sdStart, sdEnd, Integer.MIN_VALUE);
    }
    else
    {
      WeekHasItem = new BitSet(366);
    }

    //we are going to get the user from the session.
    User oUser = SessionUser;

    if (oUser.isPrefSet(524288))
    {
      if (filteredCandidateItems != null)
      {
        pout.println(getItemTypesFilterBlock(filteredCandidateItems, sdStart, sdEnd, request, response, rb));
      }
    }

    pout.println("<TABLE summary=\"" + rb.getString("TableLayout") + "\" Class=MHVYOuter>");

    pout.println("<TR><TH style=\"padding-top: 4px;\" Class=ControlCell COLSPAN=3>");

    DropDownMenuButtonAMD oMenuButton = getMoreButton(oUser, false, isIntegrated, strCriteria, HtmlParmsToPass, null, rb);

    pout.println("<div class=NextPrevious>");
    pout.println(CSSIcons.getLinkIcon("previous","ViewYear.html?week=1&amp;year=" + (firstOfYear.getYear() - 1) + HtmlParmsToPass, rb.getString("PreviousYear"))
                .setAccelerator(rb.getString("PreviousAccessKey")).setSize("CSSIconMedium"));
    pout.println(CSSIcons.getLinkIcon("next", "ViewYear.html?week=1&amp;year=" + (firstOfYear.getYear() + 1) + HtmlParmsToPass, rb.getString("NextYear"))
                .setAccelerator(rb.getString("NextAccessKey")).setSize("CSSIconMedium"));
    pout.println("</div>");

    pout.println(oMenuButton.toString());

    if (WebApp.getBooleanProperty("EnableSVDD", true))
    {
      pout.println(getViewTypeButton("SelectView", "Year", "frmYearCal.submit();", rb));
    }
    if (blMultipleCalDropDown)
    {
      pout.println("<label class=\"Invisible\" FOR=\"IDcriteria\">" + rb.getString("CalendarCriteria") + "</label>");
      pout.println(CalHelper.getCriteriaDropDown(strCriteria, "frmYearCal.submit();",oUser.user_id));
    }

    pout.println("</TD></TR>");

    String strHeading;
    if ("1".equals((String) request.getAttribute("FromSearch")))
    {
      strHeading = rb.getString("SearchResults");
    }
    else
    {
      strHeading = (String) request.getAttribute("Title");
    }
    if (strHeading != null)
    {
      pout.println("<TR><TH SCOPE=\"col\" Class=PrintTitle COLSPAN=\"3\" STYLE=\"text-align: center;\">" + strHeading + "</TH></TR>");
    }

    pout.println("<TR><TH CLASS=MHVYTitle COLSPAN=3>" + firstOfYear.getYear() + "</TH></TR>");


    int c;
    for (int r = 0; r < 4; r++)
    {
      pout.println("<TR>");
      for (c = 0; c < 3; c++)
      {
        pout.println("<TD Class=MHVYMonthCell VAlign=Top>");
        pout.println(MiniMonthCalendar.getMonthCalendar(firstOfYear, Integer.MIN_VALUE, true, WeekHasItem, HtmlParmsToPass, reqLocale));
        firstOfYear.goMonth(1);
        pout.println("</TD>");
      }
      pout.println("</TR>");
    }

    pout.println("</TABLE>");
    pout.println("</FORM>");

    if (isIntegrated)
    {
      pout.println(UserMenu.getMenuJS(request.getSession(), rb, SessionUser));
    }
    else
    {
      String aFooter = (String) request.getAttribute("cFooter");
      if (aFooter == null)
      {
        aFooter = cFooter;
      }
      if (aFooter != null)
      {
        pout.println(getFooter(aFooter, reqLocale, rb));
      }
    }

    if (isIntegrated)
    {
      //close the content div
      pout.println("</DIV>");  //end Content div
    }

    pout.println("</BODY></HTML>");
    pout.close();
  }

}
