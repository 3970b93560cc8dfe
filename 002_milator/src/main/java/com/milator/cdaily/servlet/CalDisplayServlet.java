package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DropDownMenuButtonAMD;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.CalItemAttributes;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/** base class for servlets that display calendars.
 *
 */
public class CalDisplayServlet extends CalServlet
{

  private static final String COOKIE_NAME = "ItemTypeIDs";

  static void getStyle(String[] styles, int styleID, StringBuffer buf)
  {
    if ((styleID > 0) && (styles != null) && (styleID < styles.length))
      buf.append(styles[styleID]);
  }// getStyle()

  /** escape text for use inside a double quoted HTML attribute. */
  private static String escapeAttribute(String value)
  {
    return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }// escapeAttribute()

  /** escape text for use inside a quoted JavaScript string literal. */
  static String escapeJavaScriptString(String value)
  {
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '\\': case '\'': case '"': case '<': case '>': case '&':
        case '\n': case '\r': case '\u2028': case '\u2029':
          sb.append(String.format("\\u%04x", (int) c));
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }// escapeJavaScriptString()

  /** decide if the user may use any calendar to add items.  For users that
   aren't enabled the answer is kept in the session after the first call.
   */
  public static boolean canUserUseAnyCalendars(User theUser, HttpSession s)
  {
    boolean retval = false;
    if (theUser.isEnabled())
    {
      // if the user is enabled, he can use a sufficiently configured add form.
      retval = objectsecurity.doesUserHaveTokenForAnyInstance(theUser.user_id,
          32768, "tok_Use");
      // remove any add form url in case things got reconfigured
      synchronized (s)
      {
        s.removeAttribute("AddForm");
      }
    }
    else
    {
      Boolean response;
      synchronized (s)
      {
        response = (Boolean) s.getAttribute("UseAnyCalendar");
      }
      if (response == null)
      {
        if (WebApp.isFeatureAvailable(Feature.PUBLIC_ADD))
        {
          response = objectsecurity.doesUserHaveTokenForAnyInstance(theUser.user_id, 32768,
              "tok_Use");
        }
        else
        {
          response = Boolean.FALSE;
        }
        ServletContext sc = WebApp.getServletContext();
        File f = new File(sc.getRealPath("/publicAdd.jsp"));
        synchronized (s)
        {
          s.setAttribute("UseAnyCalendar", response);
          if (f.exists())
          {
            s.setAttribute("AddForm", "publicAdd.jsp");
          }// if the add page exists
        }// synchronized(s)
      }
      retval = response.booleanValue();
    }
    return retval;
  }

  /** create the javascript routine addNewItem() and the FORM it submits
   to add a new calendar item.
   @param out PrintWriter the writer on which to generate the FORM etc.
   @param s HttpSession the session to use to determine some decisions.
   @param dt SaneDate if not null, then this is the suggested starting date.
   If the suggested date is in the past, it's ignored.
   @param selectionCriteria String often a calendar will call this routine
   with the current selection criteria in the form type=id
   this way the created event will be in the right cal and such.
   May be null.
   @param bundle ResourceBundle, the label for the submit caption button
   is obtained for the resource bundle to allow localization.
   */
  public static void printAddItemForm(PrintWriter out, HttpSession s, SaneDate dt,
      String selectionCriteria, ResourceBundle bundle)
  {
    out.println("<SCRIPT TYPE=\"text/javascript\">");
    out.println("function addNewItem(sStart,sEnd,tStart,tEnd) {");
    out.println("\tif (sStart!=null) {");
    out.println("\t\tdocument.frmAddItem.starting_date.value=sStart;");
    out.println("\t\tdocument.frmAddItem.ending_date.value=sEnd;");
    out.println("\t}");
    out.println("\tif (tStart!=null) {");
    out.println("\t\tdocument.frmAddItem.starting_time.value=tStart;");
    out.println("\t\tdocument.frmAddItem.ending_time.value=tEnd;");
    out.println("\t}");
    out.println("\tdocument.frmAddItem.submit();");
    out.println("}");
    out.println("</SCRIPT>");
    String sForm = null;
    try // can fail if the session times out
    {
      // this will be set if the user can add items without login.
      sForm = (String) s.getAttribute("AddForm");
    }
    catch (IllegalStateException e)
    { }// try/catch
    if (sForm == null)
      out.println("<FORM NAME=\"frmAddItem\" METHOD=\"POST\" ACTION=\"EditItem.html\">");
    else
      out.println("<FORM NAME=\"frmAddItem\" METHOD=\"GET\" ACTION=\"" + sForm + "\">");

    out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cal_item_id\" VALUE=\"-1\">");
    if ((selectionCriteria != null) && (selectionCriteria.startsWith("calendar_id")))
      out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"calendar_id\" VALUE=\"" +
          escapeAttribute(selectionCriteria.substring("calendar_id=".length())) + "\">");
    else
      out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"calendar_id\" VALUE=\"0\">");
    out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"rec_type\" VALUE=\"3\">");
    SaneDate now = new SaneDate();
    // we don't allow addition of items in the past!
    if ((dt != null) && (dt.getJulianDate() < now.getJulianDate()))
      dt = null;
    out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"starting_date\" VALUE=\"" + (dt == null ? "" :
      dt.toString()) + "\">");
    out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"starting_time\" VALUE=\"\">");
    out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"ending_date\" VALUE=\"" + (dt == null ? "" :
      dt.toString()) + "\">");
    out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"ending_time\" VALUE=\"\">");
    out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"btnSubmit\" VALUE=\"" + bundle.getString("AddItem") +
        "\">");
    out.println("</FORM>");
  }// printAddItemForm()

  /**
   we extend doPost() to process the "SelectView" parameter that just
   switches to another view type perhaps.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
  {
    String sNextView = req.getParameter("SelectView");
    if (sNextView != null && !("SelectView").equals(sNextView))
    {
      // a view was selected, so redirect to it.
      res.sendRedirect(getViewTypeRedirectURL(req, req.getParameter("SelectView"),
          getNegotiatedLocale(req)));
      return;
    }// if
    doGet(req, res);
  }// doPost()

  /** toggle one of preferred day view options from one state to another.
   */
  static String toggleOption(String querystring, String option, boolean set)
  { // the 0 and 1 imply booleans
    MHBuffer sb = new MHBuffer(querystring);
    sb.replace(option + "=" + (set ? "0" : "1"),
        option + "=" + (set ? "1" : "0"));
    return sb.toString();
  }// toggleOption()

  /** the day view selection criteria parameter can appear in various places
   such as the request parameters or a cookie.
   */
  protected static String getCriteria(HttpServletRequest request)
  {
    // first check for stripped down request parameters.
    String[] listParams = {"calendar_id", "resource_id", "item_type_id", "resource_type_id",
      "location_id"};
    int i;
    for (i = 0; i < listParams.length; i++)
      if (request.getParameter(listParams[i]) != null)
        return listParams[i] + "=" + request.getParameter(listParams[i]);

    String retval = null;
    if ((retval = request.getParameter("criteria")) == null)
      if ((retval = request.getParameter("xCriteria")) == null)
        retval = getCookieValue(request, "criteria");
    if (StringUtil.isEmpty(retval))
      retval = null;
    else if (retval.indexOf('=') < 0)
    {
      // when it's set up properly, the value should always have a '='.
      WebApp.log("CalDisplayServlet.getCriteria() criteria with no equal sign: [" + retval + "] forcing null for return.");
      WebApp.log(dumpRequest(request));
      retval = null;
    }
    return retval;
  }// getCriteria()

  /** append the items for one day to the cell.  In inline mode every item
   gets its start and end time, otherwise the time is shown once for items
   that start at the same time and the link title carries the details.
   */
  static void buildDayCell(CalendarItemFormatter itemFormatter, boolean inlineMode, SaneDate dt,
      Vector events, String[] sStyles, StringBuffer buf)
  {
    // lastAM is used to help decide if we print the current items time or not.
    int lastAM = -1;
    StringBuffer linkTitle = new StringBuffer(256);
    Locale ml = itemFormatter.getUser().getLocale();
    int elc = events.size();
    for (int f = 0; f < elc; f++)
    { // Reuse the same string buffer instead of creating a new one each time.
      linkTitle.setLength(0);
      calitem it = (calitem) events.elementAt(f);
      itemFormatter.setItem(it);
      // skip the items the formatter doesn't want displayed.
      if (!itemFormatter.isDisplayed())
        continue;
      String sTimeLabel = itemFormatter.getTimeLabel(dt, 1);
      int iTime = TimeUtils.parseTime(sTimeLabel, ml);
      // if this is a timed event that starts at a different time than the last one,
      // then print the time.
      // also, if we have multiple items at the same time and are using inline
      // display then we need to put the time on each item.
      if ((iTime != lastAM) && sTimeLabel != null)
      { // display the hour divider
        buf.append("<Span Class=MHVCTimeLabel>").append(sTimeLabel);
        // in inline mode, we want the endtime displayed as well
        // if the item has a start time and an end time.
        sTimeLabel = itemFormatter.getTimeLabel(dt, 2);
        if (inlineMode && (sTimeLabel != null))
          buf.append(" - ").append(sTimeLabel);
        buf.append("</Span>");
        if (inlineMode)
          buf.append(' ');
        else
          buf.append("<BR>");
      } // if

      if (inlineMode)
        lastAM = -1;
      else
        lastAM = iTime;

      if (itemFormatter.showLink())
      {
        itemFormatter.getLinkTitle(dt, linkTitle);
        buf.append("<A Class=\"MHVCItemLink");
        if (it.approved != 1)
          buf.append(" UnapprovedEvent");
        buf.append("\" ").append(
            CalItemAttributes.getAttributesAsHtml(it, CalItemAttributes.Attribute.ItemTypeID, CalItemAttributes.Attribute.CalendarID));
        // style definitions.
        getStyle(sStyles, it.style_id, buf);
        buf.append(" HREF=\"JavaScript:popItem(").append(it.cal_item_id).append(
            ',').append(dt.getJulianDate()).append(");\" ");
        if (!inlineMode && (linkTitle.length() > 0))
          buf.append("TITLE=\"").append(linkTitle).append('"');
      }
      else // show with NO link.
      {
        buf.append("<SPAN CLASS=\"MHVCItemNoLink\"").append(
            CalItemAttributes.getAttributesAsHtml(it, CalItemAttributes.Attribute.ItemTypeID, CalItemAttributes.Attribute.CalendarID));
        getStyle(sStyles, it.style_id, buf);
      }
      buf.append('>');
      // Now the link content.
      itemFormatter.getEventDescription(dt, buf);

      if (itemFormatter.showLink())
        buf.append("</A>");
      else
        buf.append("</SPAN>");

      buf.append("<BR>");
    } // for(day items

  }// buildDayCell()

  /**
   * Find out which event types the user has selected to be visible.
   * @param request HttpServletRequest
   * @return Set<Integer> (always returns a non-null set).
   */
  public static Set<Integer> getEventTypeCookieSet(HttpServletRequest request)
  {
    Set<Integer> retval;
    String sFilter = getCookieValue(request, COOKIE_NAME);
    if (sFilter == null)
      retval = new HashSet<Integer>();
    else // copy the set as selected.
      retval = CollectionsUtil.arrayToSet(StringUtil.crackIntList(sFilter));
    return retval;
  }// getEventTypeCookieSet()

  /**
   * We want to be able to get the user's item filter selections whether or
   * not those selections were even sent to the server, so we can filter items.
   *
   * This first finds out the event types that the user has in the past
   * elected to be visible (the cookie).  Candidate types that were offered
   * but not requested this time are removed, and the requested types are added.
   * Because the cookie may need to be updated, we need the response object
   * to add a cookie.
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param userRequestedItemTypes the parameter sent in from the user,
   * may be null or empty, then the cookie selection is returned unchanged.
   * @return Set<Integer> (always returns a non-null set) the selected item type IDs.
   */
  private static Set<Integer> reconcileEventFilterSelections(HttpServletRequest request,
      HttpServletResponse response, int[] userRequestedItemTypes)
  {
    Set<Integer> retval = getEventTypeCookieSet(request);
    // if there's no explicit filter array, there's no input to add to the
    // existing cookie set.
    if (userRequestedItemTypes == null || userRequestedItemTypes.length == 0)
      return retval;
    // the request is asking to display no filter, so we remove the cookie if
    // present.
    if (userRequestedItemTypes[0] == Integer.MIN_VALUE)
    {
      if (!retval.isEmpty())
      {
        retval.clear();
        deleteCookie(request, response, COOKIE_NAME);
      }// if not empty
      return retval;
    }// if user cleared the filter

    int ud[] = null;
    String candItTypes = request.getParameter("candidate_item_type_ids");
    // the candidate item types come from the parameters or, failing that,
    // from the session.
    if (candItTypes == null)
    {
      HttpSession s = request.getSession(false);
      if (s != null)
      {
        synchronized (s)
        {
          ud = (int[]) s.getAttribute("candidate_item_type_ids");
        }// synchronized(s)
      }// if there's a valid session
    }
    else
    {
      ud = StringUtil.crackIntList(candItTypes);
    }
    if (ud != null)
    {
      for (int tid : ud)
      {
        // a candidate that wasn't requested is no longer selected.
        if (Arrays.binarySearch(userRequestedItemTypes, tid) < 0)
          retval.remove(tid);
      }// for each candidate item type
    }// if there were candidate types

    // add the requested types to the set.
    for (int t : userRequestedItemTypes)
    {
      Integer nt = t;
      if (!retval.contains(nt))
        retval.add(nt);
    }// for any user requested item types

    // now renew the cookie if we have items.
    // an empty set means nuke the cookie or don't set it.
    if (retval.isEmpty())
    {
      deleteCookie(request, response, COOKIE_NAME);
    }
    else
    {
      StringBuilder csb = new StringBuilder(retval.size() * 6);
      for (Integer it : retval)
        csb.append(it.toString()).append(',');
      csb.setLength(csb.length() - 1);
      Cookie itemTypes = new Cookie(COOKIE_NAME, csb.toString());
      itemTypes.setMaxAge(60 * 60 * 24 * 180);
      response.addCookie(itemTypes);
    }// else store the selection
    return retval;
  }// reconcileEventFilterSelections()

  /**
   * Build the block of checkboxes that lets the user filter the displayed
   * events by event type.
   *
   * @param events Collection
   * @param beginningDate SaneDate of beginning date.
   * @param endingDate SaneDate
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param bundle ResourceBundle
   * @return String HTML display code, never null, may be the empty string "";
   */
  public static String getItemTypesFilterBlock(Collection<calitem> events,
      SaneDate beginningDate, SaneDate endingDate,
      HttpServletRequest request, HttpServletResponse response,
      ResourceBundle bundle)
  {
    // unpack user ided overrides to the preferences cookie if any
    ParameterParser pp = new ParameterParser(request, "UTF-8");
    int[] userRequestedItemTypes = null;
    if (pp.parameterPresent("item_type_ids"))
      userRequestedItemTypes = pp.getIds("item_type_ids");
    // the cookie may also contain values, we simply want to show all if the cookie is empty
    // and he user has not requested a specific selection.
    Set<Integer> cookieEventTypes = reconcileEventFilterSelections(request, response, userRequestedItemTypes);
    boolean showAll = ((userRequestedItemTypes == null && cookieEventTypes.isEmpty())
        || (userRequestedItemTypes != null && Arrays.binarySearch(userRequestedItemTypes, Integer.MIN_VALUE) == 0));

    // Now find out if there is something we can actually do.  At the least, do nothing unless
    // there's at least two types.
    Set<Integer> types = CalHelper.getUsedItemTypes(events, beginningDate, endingDate);
    // remove any "candidates" we had from some earlier computation, so they
    // don't make it to the session any longer than necessary.
    HttpSession usr = request.getSession(false);
    if (usr != null)
    {
      synchronized (usr)
      {
        usr.removeAttribute("candidate_item_type_ids");
      }
    }// if

    // does the filtering make any sense?
    if (types.size() <= 1)
    {
      return "";
    }// if

    // So append a block of checkboxes as is appropriate here.
    // and there is significance to the starting checkbox in addition
    // to the value.
    StringBuilder retval = new StringBuilder(2048);
    if (usr != null)
    {
      // the "candidate" item types are kept in the session so they can be
      // compared against the items submitted.
      int a[] = new int[types.size()];
      int ix = 0;
      for (Integer t : types)
        a[ix++] = t.intValue();
      usr.setAttribute("candidate_item_type_ids", a);
    }// if there's a session

    StringBuilder itemTypes = new StringBuilder(128);
    itemTypes.append("\n<input type=hidden name=\"candidate_item_type_ids\" value=\"");
    retval.append("<fieldset id=\"ItemTypesFilterBlock\">").append(
        "<legend>").append(bundle.getString("FilterEventTypes")).append("</legend>");
    List ils = calitemtypes.getItemsInSet(types);
    // every row has a toggler for "All" item types.
    retval.append("\n<span class=\"CheckboxGrouping\">").append(
        "<input name=item_type_ids class=EventTypeFilter type=checkbox value=\"").append(Integer.MIN_VALUE).append(
        "\" ID=\"idChk").append(0).append("\" data-action-id=\"").append(Integer.MIN_VALUE).
        append('"').append(showAll ? " checked" : "").append("> <label for=\"idChk").append(0).append("\">").
        append(bundle.getString("All")).
        append("</label></span> ");
    for (Iterator it = ils.iterator(); it.hasNext();)
    {
      calitemtypes ilt = (calitemtypes) it.next();
      itemTypes.append(ilt.item_type_id).append(',');
      retval.append("\n<span class=\"CheckboxGrouping\"><input name=item_type_ids class=EventTypeFilter type=checkbox").
          append(" value=\"").append(ilt.item_type_id).append("\" ID=\"idChk").append(ilt.item_type_id).append(
          "\" data-action-id=\"").append(ilt.item_type_id).append(
          '"').append(cookieEventTypes.contains(ilt.item_type_id) || showAll ? " checked" : "").append(">").
          append("<label for=\"idChk").append(ilt.item_type_id).
          append("\">").append(ilt.description).append("</label></span> ");
    }// for each found in the set.
    itemTypes.setLength(itemTypes.length() - 1);
    itemTypes.append("\">");
    retval.append(itemTypes); // this won't be null ever.
    retval.append("\n<input ID=IDFilterGo disabled type=submit name=btnSubmit ").append(" value=\"").
        append(bundle.getString("Go")).append("\"").append(">\n").append("</fieldset>\n");
    retval.append("<script type=\"text/javascript\">\nrequire([\"dojo/ready\",\"dojo/on\"], function(ready){\n").
        append("ready(function(){\n").
        append("\t// this function runs when the dom is loaded and other modules that have registered run.\n").
        // handle the change
        append("\tdojo.query('.EventTypeFilter').on('click',eventFilterCallback);\n").
        append("\tdojo.query('A#IDLnkNavPrev').on('click',addEventFilter);\n").
        append("\tdojo.query('A#IDLnkNavNext').on('click',addEventFilter);\n").
        append("\t});\n").append("});\n</script>");
    return retval.toString();
  }// getItemTypesFilterBlock

  /**
   * Obtain the simplified "more" button
   *
   * @param theUser User current user.
   * @param canAddItems boolean true if the add item option should be offered.
   * @param isAuthenticated Boolean true if logged in, gates some of the options.
   * @param labelPrefix String query string text placed before the search criteria
   * in the search link.
   * @param SearchCriteria String usually something like calendar_id=nnn
   * @param EditPrefsTitle String hover text for the edit prefs item.
   * @param bundle ResourceBundle, the strings for all of this display
   * are obtained for the resource bundle to allow localization.
   * @return DropDownMenuButtonAMD the thing that displays and pops up the options.
   */
  public DropDownMenuButtonAMD getMoreButton(User theUser, boolean canAddItems, Boolean isAuthenticated,
      String labelPrefix, String SearchCriteria, String EditPrefsTitle,
      ResourceBundle bundle)
  {
    // compute the length of the caption; we want an approximate width.
    String moreLabelCaption = bundle.getString("MoreButtonCaption");
    StringBuilder moreButtonLabel = new StringBuilder();
    moreButtonLabel.append("<table class=MoreTable><tr><td Class=Label>").append(moreLabelCaption).
        append("</td><td Class=DownArrow>").append(CSSIcons.getIcon("down", null, null).setSize("CSSIconSmall")).
        append("</td></tr></table>");
    DropDownMenuButtonAMD moreButton = new DropDownMenuButtonAMD(moreButtonLabel.toString(), "IDddOptions");
    moreButton.setAttribute("class", "MoreButton PrintInvisible");
    moreButton.setAttribute("style", "width: " + (moreLabelCaption.length() + 3) + "ex;");

    // if the user can add items, offer that first.
    if (canAddItems)
    {
      moreButton.addOption(CSSIcons.getIcon("new", null, bundle.getString("AddNewItem")).setAccelerator(
          bundle.getString("AddAccelerator")).setContent(bundle.getString("AddNewItem")).toString(),
          null, "addNewItem(null);").addSeparator("IDAddEventSeparator");
    } // if can write items
    if (WebApp.getBooleanProperty("EnableICalExport"))
    {
      moreButton.addOption(CSSIcons.getIcon("ical", null,
          bundle.getString("ICalExportTitle")).setContent(bundle.getString("ICalExportTitle")).
          toString(), null,
          "window.location='iCal.html?integral=" + (isAuthenticated ? "1" : "0") + "';");
    } // if export is enabled
    moreButton.addOption(CSSIcons.getIcon("search", null, bundle.getString("Search")).
        setContent(bundle.getString("Search")).toString(), null,
        "window.location='" + WebApp.getSearchPage() + "?" +
        escapeJavaScriptString(labelPrefix + SearchCriteria) + "';");
    moreButton.addOption(CSSIcons.getIcon("print", null, bundle.getString("Print")).
        setContent(bundle.getString("Print") + bundle.getString("Elipsis")).toString(), null,
        "window.print();");

    if (WebApp.isFeatureAvailable(Feature.USER_REMINDERS) && theUser.checkSystemSecurity("tok_CreateReminders"))
    {
      moreButton.addOption(CSSIcons.getIcon("alarm", null, bundle.getString("CreateEditReminders")).setContent(bundle.getString("CreateEditReminders")).toString(), null,
          "window.location='ListReminders.html" + (isAuthenticated ? "?integral=1" : "") + "';");
    }// if the user has reminders enabled.
    JSONObject loginButton = null;
    if (!isAuthenticated)
    {
      JSONObject linksObject = WebApp.getLinksObject();
      if (linksObject != null)
      {
        // add the caption etc to the options as well as a URL.
        String lang = bundle.getLocale().getLanguage();
        moreButton.addSeparator();
        JSONArray links = linksObject.getJSONArray("links");
        int itemCount = links.length();
        for (int i = 0; i < itemCount; i++)
        {
          JSONObject linkDesc = links.getJSONObject(i);
          String icon = linkDesc.optString("icon", null);
          JSONObject option = linkDesc.optJSONObject(lang);
          if (option == null)
          {
            String caption = linkDesc.getString("linkCaption");
            String title;
            if (caption.indexOf(',') > 0)
            {
              // has parameters so use the format
              String[] parts = caption.split(",");
              MessageFormat fmt = new MessageFormat(bundle.getString(parts[0]));
              // get the parameter strings
              String[] parms = new String[parts.length - 1];
              System.arraycopy(parts, 1, parms, 0, parts.length-1);
              for (int pix=0; pix<parms.length; pix++)
                parms[pix] = bundle.getString(parms[pix]);
              title = fmt.format(parms,new StringBuffer(),null).toString();
            }// if formatted string
            else
              title = bundle.getString(caption);
            String h, a;
            if (linkDesc.optBoolean("newWindow", false))
            {
              h = CSSIcons.getIcon(linkDesc.getString("icon"), null, title).
                  setContent(title).toString();
              a = "window.open('" + linkDesc.getString("href") + "');";
            }// if it's a pop window
            else
            {
              h = CSSIcons.getLinkIcon(linkDesc.getString("icon"), null, title).
                  setContent(title).toString();
              a = "window.location='" + linkDesc.getString("href") + "';";
            }// else normal replacement.
            option = new JSONObject();
            option.put("html", h);
            option.put("action", a);
            linkDesc.put(lang, option);
          }// if missing localed data
          if ("login".equals(icon))
          {
            loginButton = option;
          }
          else
            moreButton.addOption(option.getString("html"), null, option.getString("action"));
        }// for each link which becomes a dropdown
      }// if there's a links object
    }// if not authenticated

    if (theUser.checkSystemSecurity("tok_EditPrefs"))
    {
      moreButton.addSeparator().addOption(CSSIcons.getIcon("options", null, EditPrefsTitle).setContent(
          bundle.getString("UserPreferences")).toString(), null,
          "window.location='" + (isAuthenticated ? "ChangePwd.html" : "ChangeAnonPrefs.html") + "';");
    }// if user can edit prefs
    if (loginButton != null)
    {
      // Add a preliminary option inert separator.
      moreButton.addOption("<!--~-->", "IDLoginOptionSeparator").addOption(loginButton.getString("html"), 
          null,loginButton.getString("action"));
    }// if the anon group can log in.
    return moreButton;
  }// getMoreButton()

}// class CalDisplayServlet
