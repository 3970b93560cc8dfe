/*
 * Serves the planner page. It reads a date range and display options from the request, falling
 * back to the user's saved planner preferences, then writes the HTML head, scripts, navigation
 * links, an options dialog, the rendered planner and, when the user may use calendars, a hidden
 * add-item form. doGet drives the whole flow. saveParameters stores submitted options when
 * txtStart is present, getUserPlannerPreferences layers request parameters over saved ones for
 * PlannerRenderer, and resetRange shifts the range to contain a requested date. Preference keys
 * are "Planner" plus the criteria type plus the option name, so each criteria type keeps its own
 * settings.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.URI;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.servlet.dojo.amd.DropDownMenuButtonAMD;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.Planner;
import com.milator.cdaily.business.PlannerRenderer;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/***
 *<h2>ViewPlanner</h2>
 *<p>The planner displays calendar items next to one another from left to right, using
 *horizontal space as time is sequential.  So you can see at a glance who is working when,
 *when events occur, and how events affect one another via time relationships.</p>
 */
public class ViewPlanner extends CalDisplayServlet {

/**Default header.*/
	private String cHeader=null;
/**Default Footer.*/
	private String cFooter=null;

  /***
   *Constant for FORM_OPTIONS.
   */
  private static final String[] FORM_OPTIONS={"txtStart","txtEnd","PaperSize",
		  "Orientation","SeparateIncludedCalendars","SkipBlankIncludedCalendars",
		  "SkipBlankResources","ResourcesStacked","SkipBlankLocations",
		  "SkipDisplayingParents"};

/***
 *Initializes default header/footer.
 */
  public void init() {
    // These init parameters are fallbacks, used by doGet only when the request has no cHeader or
    // cFooter attribute. Either may stay null; a null header makes doGet write its own HTML head,
    // and a null footer means no footer is printed.
    cHeader=getInitParameter("DefaultHeaderFile");
    cFooter=getInitParameter("DefaultFooterFile");
  }

/***
 *SearchIKO is an object placeholder for Planners that are constructed from
 *search results. It's only purpose is to provide a reasonable toString function.*/
  private static class SearchIKO implements IntegerKeyObject
    {
    /**
     * This text is what toString returns, so a planner built from search results is labelled with
     * it.
     */
    private String sTitle=null;
    public SearchIKO(String sText)
      {
      sTitle=sText;
      }
    /**
     * Always -1, because a search-result planner is not tied to a single keyed object.
     */
    public int getKey()
      {
      return -1;
      }
    public String toString()
      {
      return sTitle;
      }
    }

/***
 *Returns the criteria type, which is the course of action to take depending
 *on whether we re viewing by calendars, resources, or locations.
 *@param sCriteria the value of the criteria variable.
 *@return a string representing a criteria type.*/
  private static String getCriteriaType(String sCriteria)
    {
    String sType=null;
    // Only the prefix is tested. For example, "resource_id=4" gives "Resource", "item_type_id=2"
    // falls through to "EventType", and null counts as a calendar view, matching doGet's
    // calendar_id default.
    if (sCriteria==null || sCriteria.startsWith("calendar_id"))
      {
      sType="Calendar";
      } else if (sCriteria.startsWith("resource_"))
           {
           sType="Resource";
      } else if (sCriteria.startsWith("location_id"))
           {
           sType="Location";
           } else {
           sType="EventType";
           }
    return sType;
    }

/***
 *Saves the parameters passed into the request so that users don't have to retype options.
 *@param req the request object.
 *@param parser the parameter object used to parse the request.
 *@param caluser the user to save things to.
 *@param FORM_OPTIONS the set of options that should be saved.*/
  private static void saveParameters(HttpServletRequest req,ParameterParser parser,User caluser,String[] FORM_OPTIONS)
    {
    int ic=0;
    if (!caluser.isEnabled()) return;  //can't do anything unless user is enabled.
    String sCriteria=getCriteria(req);
    String criteriatype=getCriteriaType(sCriteria);
    // Every option is written even when it is absent from the request: an unchecked checkbox sends
    // nothing, so its saved preference is set to null rather than keeping the old value.
    for (ic=0;ic<FORM_OPTIONS.length;ic++)
      {
      String s=FORM_OPTIONS[ic];
      if (parser.parameterPresent(s)) caluser.setUserPreference("Planner"+criteriatype+s,parser.getStringParameter(s));
      else caluser.setUserPreference("Planner"+criteriatype+s,null);
      }
    // plannerend is copied together with plannerstart, because both come from the time dropdowns
    // in the same options dialog.
    if (parser.parameterPresent("plannerstart"))
      {
      caluser.plannerstart=parser.getParameter("plannerstart");
      caluser.plannerend=parser.getParameter("plannerend");
      }
    // criteria holds a name=value pair such as "calendar_id=5". The text before the first '='
    // becomes the key Default_calendar_id, and the rest becomes its value.
    String scriteria=parser.getParameter("criteria");
    if (scriteria!=null)
      {
      int i=scriteria.indexOf('=');
      String prefname=scriteria.substring(0,i);
      String prefvalue=scriteria.substring(i+1);
      caluser.setUserPreference("Default_"+prefname,prefvalue);
      }
    // The preferences above are only set in memory; this single call persists all of them.
    caluser.saveUserPreferences();
    }
/*****
 *Converts the saved user preferences for the planner into request parameters
 *so that the request parameters can be used exclusively instead of having
 *to constantly search for preferences.<br>
 *Note that the planner actually defines a different meaning for preferences if we're
 *viewing by calendar versus if we're viewing by event type.<br>
 *Parameters in the request <b>always</b> take precedence over preferences.
 *@param caluser the user
 *@param sCriteria the criteria - i.e. calendar id, item type id, or location id
 *@param req the request object, which will be used as the base that conversions go into.
 *@return a map of preferences converted to request objects,
 *which can be passed to the PlannerRenderer. */
  public static Map getUserPlannerPreferences(User caluser,String sCriteria,HttpServletRequest req)
    {
    Map MyParameterMap=null;
    String criteriatype=getCriteriaType(sCriteria);
    MyParameterMap=new HashMap();
    // Saved values go in first so that putAll lets request parameters overwrite them. Preference
    // values are Strings, while getParameterMap supplies String arrays, so the renderer receives
    // both forms.
    for (int i=0;i<FORM_OPTIONS.length;i++)
      {
      String s=caluser.getUserPreference("Planner"+criteriatype+FORM_OPTIONS[i],null);
      if (s!=null) MyParameterMap.put(FORM_OPTIONS[i],s);
      }
    MyParameterMap.putAll(req.getParameterMap());   //combine changes
    return MyParameterMap;
    }
/**
 *Updates the start/end of a range so that it includes a given date, keeping the range length.
 *@param min start of the range, adjusted in place.
 *@param max end of the range, adjusted in place.
 *@param newrange the date the range has to include.
 **/
  private static void resetRange(SaneDate min,SaneDate max,SaneDate newrange)
    {
    // days counts both ends, so a range from Julian day 100 to 106 gives days=7. When newrange
    // already lies inside the range, no branch below matches and nothing changes.
    int days=max.getJulianDate()-min.getJulianDate()+1;
    int nrjd=newrange.getJulianDate();
    if (days==1)
      {
      min.setDate(nrjd);
      max.setDate(nrjd);
      } else {
      // A range running from the 1st to the last day of a month counts as a month view. It becomes
      // the whole month containing newrange, so any date in March gives March 1 to March 31.
      boolean bFullMonth=(min.getDay()==1 && max.getDay()==max.daysPerMonth());
      if (bFullMonth)
        {
        min.setDate(nrjd-newrange.getDay()+1);
        max.setDate(min.getJulianDate()+min.daysPerMonth()-1);
        } else if (nrjd<min.getJulianDate())
          {
          // The target is before the range, so the window steps back by whole range lengths. With
          // min=100, days=7 and nrjd=90: diff=10%7=3, min=90-7+3=86 and max=92, which is two steps
          // before 100 and contains 90. For nrjd=93, diff is 0, giving 93 to 99.
          int diff=(min.getJulianDate()-nrjd)%days;
          if (diff==0)
            {
            min.setDate(nrjd);
            max.setDate(nrjd+days-1);
            } else {
            min.setDate(nrjd-days+diff);
            max.setDate(nrjd+diff-1);
            }
         } else if (nrjd>max.getJulianDate())
            {
            // The target is after the range, so the window steps forward in range-length steps
            // aligned to the old start. With min=100, days=7 and nrjd=110: diff=10 and
            // remainder=3, so min=107 and max=113, which contains 110.
            int smjd=min.getJulianDate();
            int diff=(nrjd-smjd);
            int remainder=diff%days;
            if (remainder==0)
              {
              min.setDate(nrjd);
              max.setDate(nrjd+days-1);
              } else {
              min.setDate(smjd+diff-remainder);
              max.setDate(smjd+diff+days-remainder-1);
              }
            }
      }
    }

  /**
   * The order of steps matters: the license check and preference saving come before the dates are
   * read, the request attributes are read before any HTML, and the controls are flushed before the
   * planner is built and rendered.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res)
       throws IOException {
    boolean bIntegrated;
    // optionfilter holds a bit mask for the entry of options at the same index. The switch in the
    // options dialog tests these bits against the criteria type.
    String[] options={"SeparateIncludedCalendars","SkipBlankIncludedCalendars","SkipBlankResources","ResourcesStacked","SkipDisplayingParents","SkipBlankLocations"};
    int[] optionfilter={1,1,6,2,2,4};
    boolean bDropdown=false;
    Integer approvedID=null;

// Set header information
    Locale locOriginal=getNegotiatedLocale(req);
    ResourceBundle rb=getResourceBundle(locOriginal);
    // The buffer size is set before anything is written, as the servlet API requires.
    res.setBufferSize(16384);
    setContentType(res);
    setNoCache(res);

// Parse parameters and initialize vars
    ParameterParser parser=new ParameterParser(req,"UTF-8");
    // The third argument is true unless integral=1 is passed. A null user ends the request here
    // with no output.
    User caluser=getUser(req,res,!"1".equals(req.getParameter("integral")));
    if (caluser==null) return;
    //Check for licensed modules
    if (WebApp.isFeatureAvailable(Feature.PLANNER_VIEW)==false
    	&& WebApp.isComponentLicensing())
      {
       // When the planner feature is unavailable under component licensing, enabled users are
       // forwarded to the ComponentLicensedFeature servlet with the feature as an attribute, and
       // everyone else gets a 403. Both paths return without rendering.
       try {
         if (caluser.isEnabled()==true)
           {
           RequestDispatcher RBD=getServletContext().getNamedDispatcher("ComponentLicensedFeature");
           req.setAttribute("feature",Feature.PLANNER_VIEW);
           RBD.forward(req,res);
           } else res.sendError(403);
         } catch (ServletException e)
           {
           WebApp.log("ViewPlanner",e);
           }
      return;
      }
    String sCriteria=getCriteria(req);
    if (sCriteria==null) sCriteria="calendar_id="+caluser.default_calendar;
    // txtStart is present only when the planner form is submitted. Saving here, before the dates
    // and options are read, means the preference fallbacks below already reflect this submission.
    if (parser.parameterPresent("txtStart")) saveParameters(req,parser,caluser,FORM_OPTIONS);
    boolean bTzSupport=WebApp.getBooleanProperty("EnableTZSupport");
    String sTZInfo=null;
    String sTZ=getDisplayTZ(req,caluser);
    TimeZone tzdisplay=TimeZone.getTimeZone(sTZ);
    // sTZInfo is formatted only when TZ support is on. Otherwise it stays null, and the time-zone
    // line at the end of the page is not printed.
    if (bTzSupport) sTZInfo=new MessageFormat(rb.getString("TZRelativeString")).format(new Object[]{sTZ},new StringBuffer(),null).toString();
    PrintWriter pw=getPrintWriter(req,res);

// Get parameters
    if (parser.parameterPresent("approved"))
      {
      approvedID=parser.getIntParameter("approved",0);
      }
    boolean FromSearch="1".equals(req.getParameter("from_search"));  //returning from an user search
// Set up date range
    String criteriatype=getCriteriaType(sCriteria);
    // IDCriteria selects which option checkboxes the options dialog offers.
    int IDCriteria=candidatetokens.getTypeID(sCriteria);
    SaneDate sdStart=null,sdEnd=null;
    try
      {
      // Each date comes from the request, else from the saved preference for this criteria type,
      // else today in the display time zone. A value that cannot be parsed also falls back to
      // today.
      sdStart=new SaneDate(parser.getStringParameter("txtStart",caluser.getUserPreference("Planner"+criteriatype+"txtStart",(new SaneDate(tzdisplay,locOriginal)).toString())),10);
      } catch (InvalidDateException idex)
        {
        sdStart=new SaneDate(tzdisplay,locOriginal);
        }
    try
      {
      sdEnd=new SaneDate(parser.getStringParameter("txtEnd",caluser.getUserPreference("Planner"+criteriatype+"txtEnd",(new SaneDate(tzdisplay,locOriginal)).toString())),10);
      } catch (InvalidDateException idex)
        {
        sdEnd=new SaneDate(tzdisplay,locOriginal);
        }
    // The dates are swapped if needed, so the later code can rely on start being on or before end.
    if (sdStart.after(sdEnd))
      {
      SaneDate sdTemp=sdStart;
      sdStart=sdEnd;
      sdEnd=sdTemp;
      }
    // numDays is a difference, so a single-day range gives 0. Spans over 3650 days throw before
    // any HTML is printed.
    int numDays=sdEnd.getJulianDate()-sdStart.getJulianDate();
    if (numDays>3650)
      {
      throw new IllegalStateException("Invalid Date Range: "+sdStart.toString(10)+" - "+sdEnd.toString(10));
      }
    // resetRange shifts both dates in place and keeps their length. The span check above applies
    // to the range before this shift.
    if (parser.parameterPresent("includeInRange"))
      {
      SaneDate sdRange=new SaneDate(parser.getStringParameter("includeInRange"),10);
      resetRange(sdStart,sdEnd,sdRange);
      }
    req.setAttribute("sdStart",sdStart);
    req.setAttribute("sdEnd",sdEnd);
// Retrieve Passed Vars
    Vector vCals=CalHelper.getItemVectorAndOptions(req,locOriginal,!FromSearch);

    CalendarItemFormatter icf=null;
    String sTitle=null;
    // A Criteria attribute replaces the criteria derived from the request. The attributes cast
    // below are read right after getItemVectorAndOptions runs.
    if (req.getAttribute("Criteria")!=null) sCriteria=(String)req.getAttribute("Criteria");
    bDropdown=((Boolean)req.getAttribute("Dropdown")).booleanValue();
    bIntegrated=((Boolean)req.getAttribute("bIntegrated")).booleanValue();
    icf=(CalendarItemFormatter)req.getAttribute("Formatter");
    icf.setResourceBundle(rb);
    int ObjectID=((Integer)req.getAttribute("ObjectID")).intValue();
    int objtype=icf.getObjectType();
    if (FromSearch) sTitle=rb.getString("SearchResults");
    else sTitle=(String)req.getAttribute("Title");

    HttpSession session=req.getSession();
    boolean bUseCal=CalDisplayServlet.canUserUseAnyCalendars(caluser,session);
    if (bUseCal)
      {
      // This return URL lets other pages bring the user back to this planner with the same
      // criteria and integral mode.
      String sReturn="ViewPlanner.html?integral="+(caluser.isEnabled()?"1":"0")+"&"+sCriteria;
      // The destination and its label are set together while holding the session lock.
      synchronized(session)
        {
        session.setAttribute("ReturnDestination",sReturn);
        session.setAttribute("ReturnLabel","ReturnPlanner");
        }
      }

// Print header html
    String sHeader=(String)req.getAttribute("cHeader");
    String sStyleSheet=(String)req.getAttribute("StyleSheet");
    // The built-in head is written when no header file comes from the request attribute or the
    // init parameter, or when the page is integrated. Otherwise the header file gets robots and
    // RSS tags inserted, and the generator meta is wrapped in an HTML comment.
    if (sHeader==null) sHeader=cHeader;
    if (sHeader==null || bIntegrated)
      {
      pw.println(getHtml5Tag(rb.getLocale().getLanguage()));
      pw.println("<HEAD>");
      pw.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n" );
      // Whether robots may index the page depends on the start date being shown.
      if (!shouldRobotsIndex(sdStart)) pw.print("<meta name=\"robots\" content=\"noindex, nofollow\">\n");
      pw.println(getContentType());
      pw.println(getGeneratorMeta());
      pw.println(getCSSBlock(sStyleSheet,null));
      if (sTitle!=null) pw.println("<TITLE>"+sTitle+"</TITLE>");
      if (bIntegrated || WebApp.isFeatureAvailable(Feature.ANONYMOUS_DATA_EXPORT)) pw.println(getRSSLinkTag(req,rb));
      pw.println(getDijitCSS());
      pw.println("</HEAD>");
      pw.println(getBodyTag("MHVP plain"));
      if (bIntegrated)
        {
        pw.println(getInternalHeader(locOriginal,rb));
        // This div is closed near the end of doGet, again only when bIntegrated is true.
        pw.println("<DIV ID=CDContent>");
        pw.println("<BR>");
        }
      } else {
      pw.println(addRSSLinkToHeader(addRobotsMetaForView(getHeader(req,sHeader,locOriginal,rb),sdStart),req,rb));
      pw.println("<!--");
      pw.println(getGeneratorMeta());
      pw.println("-->");
      }
    pw.println(getDijitDateScriptAMD(locOriginal,"dijit/Dialog","dijit/registry"));
    pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
    pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/rubber.js\"></SCRIPT>");
    pw.println("<SCRIPT TYPE=\"text/javascript\">");
    if (bUseCal)
      {
      // setupRubber stores the row's object ID, pixel width and start for addEventRubber.
      // addEventRubber turns the dragged box into fractions of the row, so a 150px offset and
      // 300px width on a 600px row give start_percent 0.25 and duration_percent 0.5. It then posts
      // frmAddItem, which is written only when bUseCal is true.
      pw.println("var divWidth, startTime, objectID, duration;");      //convenience vars for initial display and first callback
      pw.println("function setupRubber(objID,width,divStart,divTime){");
      pw.println("objectID=objID, divWidth=width; startTime=divStart; duration=divTime;");   //convenience vars
      pw.println("document.frmAddItem.planner_start_millis.value=divStart;");
      pw.println("return true;");
      pw.println("}");
      pw.println("function addEventRubber(rubberInfo) {");
      // The criteria prefix decides which add-item field receives the object ID. Other prefixes
      // leave all three fields at their defaults.
      if (sCriteria.startsWith("calendar_id")) pw.println("document.frmAddItem.calendar_id.value=objectID;");
      else if (sCriteria.startsWith("item_type_id")) pw.println("document.frmAddItem.item_type_id.value=objectID;");
      else if (sCriteria.startsWith("resource")) pw.println("document.frmAddItem.resources.value=objectID;");
      pw.println("var dStart=(rubberInfo.xOffset-rubberInfo.parentX)/divWidth;");
      pw.println("var dEnd=rubberInfo.width/divWidth;");
      pw.println("document.frmAddItem.start_percent.value=dStart;");
      pw.println("document.frmAddItem.duration_percent.value=dEnd;");
      pw.println("document.frmAddItem.submit();");
      pw.println("}");
    // addNewItem ignores its argument and always requests the whole row: start 0, duration 1.
    pw.println("function addNewItem(iMillis) {");
    pw.println("document.frmAddItem.start_percent.value=0;");
    pw.println("document.frmAddItem.duration_percent.value=1");
    pw.println("document.frmAddItem.submit();");
    pw.println("}");
      }
    pw.println("</SCRIPT>");
    // The paper-size default is 0 for the US locale and 1 otherwise. A numeric saved preference
    // replaces it, and a request parameter replaces both.
    int iDefaultPaperSize=Locale.US.equals(locOriginal)?0:1; // 0 if US letter, 1 if metric A4.
    try
      {
      iDefaultPaperSize=Integer.parseInt(caluser.getUserPreference("Planner"+criteriatype+"PaperSize",Integer.toString(iDefaultPaperSize)));
      } catch (NumberFormatException nfex) {};
    int iPaperSize=parser.getIntParameter("PaperSize",iDefaultPaperSize);
    // Orientation 0 matches the Landscape radio button in the options dialog.
    int iDefaultOrientation=Integer.parseInt(caluser.getUserPreference("Planner"+criteriatype+"Orientation",Integer.toString(0)));
    int iOrientation=parser.getIntParameter("Orientation",iDefaultOrientation);
    // This query fragment carries the current display settings, so the next and previous links and
    // the More menu keep them. style_sheet is included only when the stylesheet arrived as an
    // argument.
    String sOptionURIs="&dropdown="+(bDropdown?"1":"0")+"&integral="+(bIntegrated?"1":"0")+(approvedID==null?"":"&approved="+approvedID.toString())+"&show_resources="+(((Boolean)req.getAttribute("ShowResources")).booleanValue()?"1":"0")+"&PaperSize="+iPaperSize+"&Orientation="+iOrientation+(req.getAttribute("StyleSheetWasArg")==null?"":"&style_sheet="+URI.strictEncodeURI(sStyleSheet));
    if (FromSearch) sOptionURIs+="&from_search=1";
    for (int iOption=0;iOption<options.length;iOption++) //add each option added and it's value to the options part of the string.
      {
      // Each option comes from the request, else from the saved preference, else "0". The
      // checkboxes in the options dialog use the same lookup, so they match the links.
      String val=parser.getStringParameter(options[iOption],caluser.getUserPreference("Planner"+criteriatype+options[iOption],"0"));
      sOptionURIs+="&"+options[iOption]+"="+val;
      }
    pw.println("<FORM Name=frmPlanner Action=\"ViewPlanner.html\" Method=Post>");
    pw.println("<INPUT TYPE=HIDDEN NAME=\"tzID\" VALUE=\""+htmlEncode(sTZ)+"\">");
    pw.println("<INPUT TYPE=HIDDEN Name=\"xCriteria\" Value=\""+htmlEncode(sCriteria)+"\">");           //calendar id or item object id.
    if (approvedID!=null) pw.println("<INPUT TYPE=HIDDEN NAME=\"approved\" VALUE=\""+approvedID.toString()+"\">");
    pw.println("<INPUT TYPE=HIDDEN Name=\"offset\" Value=\"0\">");
    pw.println("<INPUT TYPE=HIDDEN NAME=dropdown value=\""+(bDropdown?"1":"0")+"\">");
    pw.println("<INPUT TYPE=HIDDEN NAME=\"show_stop\" Value=\""+(((Boolean)req.getAttribute("ShowStop")).booleanValue()?"1":"0")+"\">");
    pw.println("<INPUT TYPE=HIDDEN NAME=\"show_resources\" Value=\""+(((Boolean)req.getAttribute("ShowResources")).booleanValue()?"1":"0")+"\">");
    if (FromSearch) pw.println("<INPUT TYPE=HIDDEN NAME=from_search VALUE=\"1\">");
    pw.println("<INPUT TYPE=HIDDEN Name=integral value=\""+(bIntegrated?"1":"0")+"\">");
    if (req.getAttribute("StyleSheetWasArg")!=null) pw.println("<INPUT TYPE=HIDDEN Name=style_sheet value=\""+htmlEncode(sStyleSheet)+"\">");
    pw.println("<div Class=ControlOuter><div class=ControlCell>");
    // The fragment is HTML-encoded because it is placed inside href attributes, where & becomes
    // &amp;.
    String sToHTML=htmlEncode("&"+sCriteria+sOptionURIs);    //global versions, without options for "More..." etc.

    //next previous begin here
    int iDaysAhead=sdEnd.getJulianDate()-sdStart.getJulianDate();                      //days apart.
    // The previous range ends the day before sdStart and keeps the span. For days 10 to 16
    // (iDaysAhead 6), it is days 3 to 9.
    SaneDate sdPreviousEnd= new SaneDate(sdStart.getJulianDate()-1);
    SaneDate sdPreviousStart= new SaneDate(sdPreviousEnd.getJulianDate()-iDaysAhead);
    if (sdStart.getDay()==1 && sdEnd.getDay()==sdEnd.daysPerMonth())    //cover whole month? then go the whole month
      {
      // A full-month view steps by calendar months instead. The previous end is the last day of
      // the prior month, and setDay(1) moves the start to the first day of that month, so April
      // 1–30 gives March 1–31.
      sdPreviousEnd=new SaneDate(sdStart.getJulianDate()-1);
      sdPreviousStart=new SaneDate(sdPreviousEnd.getJulianDate());
      sdPreviousStart.setDay(1);
      }
    sdPreviousStart.setLocale(locOriginal);
    String URLString="ViewPlanner.html?txtStart="+sdPreviousStart.toString(10)+"&amp;txtEnd="+sdPreviousEnd.toString(10)+sToHTML;
    pw.println("<div style=\"margin-top: 6px; margin-bottom: 6px;\"><div class=NextPrevious>");
    pw.println(CSSIcons.getLinkIcon("previous",URLString,rb.getString("Previous"),"CSSIconMedium").setAccelerator(rb.getString("PreviousAccessKey")));
    //next is up.
    SaneDate sdNextStart= new SaneDate(sdEnd.getJulianDate()+1);
    // The next range starts the day after sdEnd. For a full month it runs to the end of that next
    // month, so March 1–31 gives April 1–30; otherwise it keeps the span, so days 10–16 give
    // 17–23.
    SaneDate sdNextEnd;
    if (sdStart.getDay()==1 && sdEnd.getDay()==sdEnd.daysPerMonth()) //cover month from 1st to last?
      {
      sdNextEnd= new SaneDate(sdNextStart.getJulianDate());
      sdNextEnd.setDay(sdNextStart.daysPerMonth()); //set to last day.
      } else sdNextEnd=new SaneDate(sdNextStart.getJulianDate()+iDaysAhead);
    sdNextEnd.setLocale(locOriginal);
    URLString="ViewPlanner.html?txtEnd="+sdNextEnd.toString(10)+"&amp;txtStart="+sdNextStart.toString(10)+sToHTML;
    pw.println(CSSIcons.getLinkIcon("next",URLString,rb.getString("Next"),"CSSIconMedium").setAccelerator(rb.getString("NextAccessKey")));
    pw.println("</div>");
    pw.println("<TABLE style=\"position: relative; top: -6px; margin-right: 1em; float: left;\" Class=ControlCell><TR><TH><LABEL FOR=IDtxtStart>"+rb.getString("StartingDate")+"</LABEL><TD>");
    // The date boxes are named txtStart and txtEnd, so submitting them makes the next request save
    // preferences.
    DijitDateTextBoxAMD ddtbStart=new DijitDateTextBoxAMD(sdStart,locOriginal);
    ddtbStart.setName("txtStart");
    pw.println(ddtbStart.toString());
    pw.println("</td><th><label for=IDtxtEnd>"+rb.getString("EndDate")+"</label></th><td>");
    DijitDateTextBoxAMD ddtbEnd=new DijitDateTextBoxAMD(sdEnd,locOriginal);
    ddtbEnd.setName("txtEnd");
    pw.println(ddtbEnd.toString());
    pw.println(" <INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""+rb.getString("Go")+"\">");
    pw.println("</TD></TR>");
    pw.println("</TABLE>");

    //the login/options
    DropDownMenuButtonAMD dmbMore=this.getMoreButton(caluser,bUseCal,bIntegrated,
      sCriteria,sToHTML,sTZInfo,rb);
    // This menu entry only toggles the OptionsDiv dialog between shown and hidden on the client.
    dmbMore.insertOption("IDLoginOptionSeparator",
      CSSIcons.getIcon("settings",null,rb.getString("Options"))
        .setContent(rb.getString("Options")+rb.getString("Elipsis")).toString(),
        null,"new function() {  var mydiv=document.getElementById('OptionsDiv');"
          +" mydiv.style.display=(mydiv.style.display=='none' ? 'block' : 'none');}");
    pw.println(dmbMore.toString());

    // The view-type selector is shown unless EnableSVDD is explicitly turned off.
    if (WebApp.getBooleanProperty("EnableSVDD",true))
      {
      pw.println(getViewTypeButton("SelectView","PlannerView","frmPlanner.submit()",rb));
      }
    if (bDropdown)  //do filter
      {
      pw.println("<label class=Invisible for=\"IDcriteria\">"+rb.getString("CalendarCriteria")+"</label>");
      pw.println(CalHelper.getCriteriaDropDown(sCriteria,"frmPlanner.submit();",(caluser==null?-1:caluser.user_id)));
      } else {
      // Without the dropdown, a hidden criteria field carries the current criteria into the next
      // submit, where saveParameters stores it as a Default_ preference.
      pw.println("<input type=\"hidden\" name=\"criteria\" value=\""+htmlEncode(sCriteria)+"\"><br>");    //just to keep the calendar name
      }
    pw.println("</div>");

    pw.println("</div></div>");
    pw.println("<DIV Class=\"dijitDialog\" ID=OptionsDiv style=\"padding: 15px; display: none;\"><table class=FormWrapper><tr><th Class=Title>"+rb.getString("Options")+" <div class=IconContainer>"+getCssHelpLink("PlannerView.htm",CSSIcons.ICONSIZE_NORMAL,rb)+"</div></th></tr><tr><td><table class=WrappedForm><tr><td>");
    boolean b24Format="24".equals(WebApp.getProperty("TimeFormat"));
    // The start and end dropdowns use a 60-step interval. Flag 1 is added only when TimeFormat is
    // "24".
    DropdownMaker dm=TimeUtils.getTimeDropdown("plannerstart","idPlannerStart",caluser.plannerstart,60,4|(b24Format?1:0),locOriginal);
    pw.println("<BR><LABEL FOR=idPlannerStart>"+rb.getString("PlannerStart")+"</LABEL> "+dm.toString());
    dm=TimeUtils.getTimeDropdown("plannerend","idPlannerEnd",caluser.plannerend,60,4|(b24Format?1:0),locOriginal);
    pw.println("<LABEL STYLE=\"padding-left: 20px;\" FOR=idPlannerEnd>"+rb.getString("PlannerEnd")+"</LABEL> "+dm.toString()+"<BR><BR>");
    DropdownMaker dm2=new DropdownMaker();
    dm2.setName("PaperSize");
    // Each PAPER_SIZES entry is both the option value and the index into PAPER_SIZE_NAMES for its
    // label key.
    for (int iPS=0;iPS<PlannerRenderer.PAPER_SIZES.length;iPS++)
      {
      dm2.addOption(PlannerRenderer.PAPER_SIZES[iPS],rb.getString(PlannerRenderer.PAPER_SIZE_NAMES[PlannerRenderer.PAPER_SIZES[iPS]]));
      }
    dm2.setCurrentValue(iPaperSize);
    pw.println("<LABEL FOR=IDPaperSize>"+rb.getString("PaperSize")+"</LABEL> "+dm2.toString()+"<BR><BR>");
    pw.println("<FIELDSET>");
    pw.println("<LEGEND>"+rb.getString("PageOrientation")+"</LEGEND>");
    pw.println("<INPUT TYPE=RADIO ID=IDPortrait NAME=Orientation VALUE=\"1\"" +(iOrientation==1?" CHECKED":"")+"> <LABEL FOR=IDPortrait>"+rb.getString("Portrait")+"</LABEL> <INPUT TYPE=RADIO ID=IDLandscape NAME=Orientation VALUE=\""+0+"\""+(iOrientation==0?" CHECKED":"")+"> <LABEL FOR=IDLandscape>"+rb.getString("Landscape")+"</LABEL> ");
    pw.println("</FIELDSET>");
    for (int iOption=0;iOption<options.length;iOption++)
      {
      //skip options that don't apply to the kind of criteria being viewed
      switch (IDCriteria)
        {
        // Here continue skips to the next option, not just out of the switch. For 32768 an option
        // needs bit 1 and is dropped when only one calendar is licensed. 32770 and 32771 need bit
        // 2, 32784 needs bit 4, and 32772 shows none. Under 32784, only SkipBlankResources (6) and
        // SkipBlankLocations (4) remain.
        case 32768:
          if ((optionfilter[iOption]&1)!=1 || WebApp.getLicensingModel().getMaxCalendars()==1) continue;
          break;
        case 32770:
        case 32771:
          if ((optionfilter[iOption]&2)!=2) continue;
          break;
        case 32772:
          continue;
        case 32784:
          if ((optionfilter[iOption]&4)!=4) continue;
          break;
        default:
          break;
        }
      String val=parser.getStringParameter(options[iOption],caluser.getUserPreference("Planner"+criteriatype+options[iOption],"0"));
      pw.println("<BR><INPUT ID=ID"+options[iOption]+" NAME="+options[iOption]+" TYPE=CHECKBOX VALUE=\"1\""+(("1".equals(val))?" CHECKED":"")+"><LABEL FOR=ID"+options[iOption]+">"+rb.getString(options[iOption])+"</LABEL>");
      }
    // Cancel only hides the dialog. Save submits frmPlanner, which includes txtStart and so
    // triggers saveParameters on the next request.
    pw.println("<br><br><input style='float: right; ' type=button onclick=\"new function() { document.getElementById('OptionsDiv').style.display='none';}\" value=\""+rb.getString("Cancel")+"\">"
                +"<input style='float: right;' type=submit name=btnSubmit value=\""+rb.getString("SaveChanges")+"\"> ");
    pw.println("</td></tr></table></td></tr></table></DIV>");
    // The controls are sent before the planner is built and rendered.
    pw.flush();
    //build the planner
    Planner Myplanner=new Planner();
    // All settings are applied to the planner before PlannerRenderer is constructed and
    // renderPlanner is called.
    Myplanner.setTimeZone(tzdisplay);
    Myplanner.setLocale(locOriginal);
    Myplanner.setFormatter(icf);
    Myplanner.setDateRange(sdStart,sdEnd);
    Myplanner.setPlannerStartEndTime(TimeUtils.parseTime(caluser.plannerstart,locOriginal),TimeUtils.parseTime(caluser.plannerend,locOriginal));
    Myplanner.setUser(caluser);
    if (FromSearch)
      {
      // A search planner uses the item vector with a SearchIKO titled by the search-results label.
      // Otherwise the planner is bound to the object type and ID taken from the request
      // attributes.
      Myplanner.setIKO(new SearchIKO(sTitle),vCals);
      } else {
      Myplanner.setTypeAndObject(objtype,ObjectID);
      }
    //now build its render-er
    PlannerRenderer pr=new PlannerRenderer(Myplanner,getUserPlannerPreferences(caluser,sCriteria,req)); //before this, combine the map of prefs
    pr.addParameter("WeekViewDayLabel",rb.getString("WeekViewDayLabel"));
    String sStyles[]=WebApp.getStylesArray(true);
    // Display elements are removed from the styles array before it is handed to the renderer.
    StyleHelper.stripDisplayElements(sStyles);
    pr.setStyles(sStyles);
    // The rendered planner is followed by the end tag of frmPlanner, so the planner markup sits
    // inside that form.
    pw.println(pr.renderPlanner()+"</FORM>");
    //output the Autolegend, if needed.
    if (WebApp.getBooleanProperty("AutoLegend",false))
      {
      // The legend is built after renderPlanner and uses the renderer's candidate events and
      // width.
      pw.println(StyleHelper.generateAutoLegend(pr.getCandidateEvents(),rb,"width: "+pr.getWidth()+"px;",sdStart,sdEnd).toString());
      }

    if (bTzSupport)
      {
      // Users allowed to edit preferences get the time-zone line as a link to the preferences page
      // that fits the integrated or anonymous mode.
      if (caluser.checkSystemSecurity("tok_EditPrefs"))
        {
        pw.println("<A HREF=\""+(bIntegrated?"ChangePwd.html":"ChangeAnonPrefs.html")+"\" TITLE=\""+rb.getString("Change")+"\">");
        pw.println(sTZInfo);
        pw.println("</A><BR>");
        } else pw.println(sTZInfo+"<BR>");
      }
    if (bUseCal)  //if using cals then print hidden field for non-js powered clicks
      {
      // The hidden fields give EditItem the row start, day span and division count. The scripts
      // above fill calendar_id, resources, the percentages and planner_start_millis.
      pw.println("<FORM NAME=\"frmAddItem\" METHOD=\"Post\" ACTION=\"EditItem.html\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cal_item_id\" VALUE=\"-1\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"calendar_id\" VALUE=\"0\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"rec_type\" VALUE=\"3\">");
      // item_type_id is filled from ObjectID only for object type 32772, and resources only for
      // 32771.
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"item_type_id\" VALUE=\""+(objtype==32772?ObjectID:0)+"\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"planner_start_millis\" VALUE=\""+Myplanner.getRowStart()+"\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"start_percent\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"duration_percent\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"day_duration\" VALUE=\""+Myplanner.getDaySpanMillis()+"\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"divcount\" VALUE=\""+Myplanner.getDivisionCount()+"\">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"resources\""+(objtype==32771?"VALUE=\""+ObjectID+"\"":"")+">");
      pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"btnSubmit\" VALUE=\""+rb.getString("AddItem")+"\">");
      pw.println("</FORM>");
      }
    if (bIntegrated) //insert integrated JS
      {
      // Integrated pages get the user menu script instead of a footer file. A non-integrated page
      // with no footer configured simply ends.
      pw.println(UserMenu.getMenuJS(req.getSession(),rb,caluser));
      } else {//insert footer
      sHeader=(String)req.getAttribute("cFooter");
      if (sHeader==null) sHeader=cFooter;
      if (sHeader!=null) pw.println(getFooter(sHeader,locOriginal,rb));
      }
    if (bIntegrated) pw.println("</DIV>");
    pw.println("</BODY></HTML>");
    // The writer is closed after the closing tags, which ends the response.
    pw.close();
    }
  }
