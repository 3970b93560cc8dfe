/*
 * Serves the page where a user allowed to edit the system configuration maintains the list of
 * host-name expressions, each paired with a guest user ID. The GET side checks the user, that
 * permission and the feature or licensing, then draws one row per stored CalGuestMap and five
 * blank rows for new entries. The POST side reads the same field names back, so the names
 * strexpr_<mapentry_id>, guest_user_<mapentry_id>, addexpr_<i> and addguest_<i> are the contract
 * between the two. After saving, the cached public user is cleared and the form is drawn again
 * through doGet.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.CalGuestMap;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet allows the SysAdmin to maintain the mapping of Virtual Host Names to Calendar
 * Daily guest user IDs so that the appropriate public guest view can be displayed
 * based on the virtual host's name.
 * ParmDoc:
 * none
 */
public class VirtualHostMapping extends CalServlet
{
  //======================================================================
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // Passes a null message so a plain GET and the redisplay after saving share one rendering
    // path.
    doGet(request, response, null);
  }

  //======================================================================
  // shows the mapping form, with an optional message
  public void doGet(HttpServletRequest request, HttpServletResponse response, String ErrorMessage) throws IOException, ServletException
  {
    // A null user ends the request here with nothing written by this method.
    User User = getUser(request, response);
    if (User == null)
    {
      return;
    }

    if (!User.getCanEditSysconfig())
    {
      response.sendError(response.SC_FORBIDDEN);
      return;
    }

    // The page opens when either the feature is available or component licensing is in use.
    if (!(WebApp.isFeatureAvailable(Feature.VIRTUAL_HOST_MAPPING) || WebApp.isComponentLicensing()))
    {
      response.sendError(response.SC_FORBIDDEN);
      return;
    }

    // One DropdownMaker serves every row. Its options are filled once, and each row only changes
    // its current value, ID and name before rendering.
    DropdownMaker Guests = new DropdownMaker();


    // The choices are the disabled accounts, with user_id as the value and the account's toString
    // as the label.
    for (User ThisUser : User.getDisabledAccounts())
    {
      Guests.addOption(ThisUser.user_id, ThisUser.toString());
    }

    //wrap up stuff we need later
    Locale reqLocale = getNegotiatedLocale(request);
    ResourceBundle rb = getResourceBundle(reqLocale);

    //set up to output data
    PrintWriter pout = getPrintWriter(request, response);

    setContentType(response);
    setNoCache(response);

    //print the HTML and the contents of the form
    pout.println(getHtml5Tag(rb.getLocale().getLanguage()) + getHeadBlock(rb.getString("VirtualHostMapping"), getDijitCSS()) + getBodyTag("plain", "onload=\"registerChangeHandler(document.frmVirtualHostMapping,'" + rb.getString("FormNavWarning") + "');\""));
    pout.println(getDijitScriptAMD(reqLocale, "dijit/Dialog"));
    //shows header and title of page
    pout.println(getInternalHeader(reqLocale, rb));
    // ErrorMessage is null on a plain GET, or carries the feature-required message when doPost
    // redraws the form.
    pout.println(getMessageDialog(ErrorMessage, rb.getString("Notice")));
    pout.println("<BR><BR>");

    int i;
    CalGuestMap OneGuestMap;
    Vector vMaps = CalGuestMap.getItems();

    pout.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
    pout.println("<FORM NAME=frmVirtualHostMapping METHOD=\"POST\" ACTION=\"VirtualHostMapping.html\">");

    pout.println("<TABLE Class=FormWrapper><TR><TH Class=Title>"
            + rb.getString("VirtualHostMapping")
            + "<DIV Class=IconContainer>"
            + CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();", rb.getString("Save"))
            + getCssHelpLink("VirtualHostMapping.htm", CSSIcons.ICONSIZE_NORMAL, rb)
            + "</DIV>"
            + "</TH></TR>"
            + "<TR><TD>");


    pout.println("<TABLE Class=WrappedForm>");
    pout.println("<THEAD>");
    pout.println("<TR><TH SCOPE=COL>" + rb.getString("VirtualHostName") + "</TH><TH>" + rb.getString("User") + "</TH></TR>");
    pout.println("</THEAD>");
    pout.println("<TBODY>");

    int iSize = vMaps.size();
    for (i = 0; i < iSize; i++)
    {
      OneGuestMap = (CalGuestMap) vMaps.elementAt(i);

      pout.println("<TR>");
      // The entry's mapentry_id goes into the field name so doPost can match each submitted
      // expression to its stored entry; for entry 7 the field is strexpr_7.
      pout.println("<TD><INPUT TYPE=TEXT NAME=\"strexpr_" + OneGuestMap.mapentry_id + "\" VALUE=\"" + OneGuestMap.strexpr + "\"></TD>"
              + "<TD>");

      // Preselects the entry's current guest in the dropdown named guest_user_<mapentry_id>.
      Guests.setCurrentValue(OneGuestMap.guest_user);
      Guests.setID(null);
      Guests.setName("guest_user_" + OneGuestMap.mapentry_id);


      pout.println(Guests.getDropdown());
      pout.println("</TD>");
      pout.println("</TR>");
    }

    // The blank rows preselect -1, the same value doPost uses when addguest_<i> is missing.
    Guests.setCurrentValue(-1);
    // Five add rows, numbered 0 to 4; doPost reads the same count, so both loops must change
    // together.
    for (i = 0; i < 5; i++)
    {
      pout.println("<TR>");
      pout.println("<TD><INPUT TYPE=TEXT NAME=\"addexpr_" + i + "\" VALUE=\"\"></TD>"
              + "<TD>");

      Guests.setID(null);
      Guests.setName("addguest_" + i);

      pout.println(Guests.getDropdown());
      pout.println("</TD>");
      pout.println("</TR>");
    }
    pout.println("</TBODY>");
    pout.println("</TABLE>");


    pout.println("</TD></TR>");
    // The save icon in the title clicks this button through its ID IDbtnSaveChanges, so the ID
    // must stay as it is.
    pout.println("<TR><TH Class=Controls><INPUT ID=IDbtnSaveChanges TYPE=SUBMIT NAME=\"btnSubmit\"  ACCESSKEY=\"" + rb.getString("SaveAccessKey") + "\" VALUE=\"" + rb.getString("SaveChanges") + "\">"
            + "</TH></TR>");

    String strHelp = getSiteHelp(request, reqLocale);
    if (strHelp != null && strHelp.length() > 0)
    {
      pout.println("<TR><TD>" + strHelp + "</TD></TR>");
    }

    pout.println("</TABLE>");

    pout.println("</FORM>");

    pout.println(UserMenu.getMenuJS(request.getSession(), rb, User));
    pout.println("</BODY></HTML>");
    pout.close();
  }


  //======================================================================
  // saves the edited and added mappings, then shows the form again
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    User User = getUser(request, response);

    ParameterParser oParms;

    Vector vMaps;
    CalGuestMap OneGuestMap;
    int i;
    String strGuestExpr;

    if (User == null)
    {
      return;
    }

    // The logger is tied to the current user, so the access and edit messages below can be traced
    // to that user.
    Logger Log = new Logger(User, null);

    // only users who may edit the system configuration may change the mapping
    if (!User.getCanEditSysconfig())
    {
      Log.logBoth("Unauthorized attempt to access VirtualHostMapping!");
      response.sendError(response.SC_FORBIDDEN);
      return;
    }

    // Without the feature nothing is saved, and the form is redrawn with the feature-required
    // message.
    if (!WebApp.isFeatureAvailable(Feature.VIRTUAL_HOST_MAPPING))
    {
      doGet(request, response, getFeatureRequiredMessage(getResourceBundle(request), Feature.VIRTUAL_HOST_MAPPING, User));
      return;
    }


    oParms = new ParameterParser(request,"UTF-8");

    // Edits are matched against the entries stored now. A submitted strexpr_ field whose entry no
    // longer exists is not read.
    vMaps = CalGuestMap.getItems();

    Log.logLocal("Virtual Host Mapping Edited!");
    for (i = 0; i < vMaps.size(); i++)
    {
      OneGuestMap = (CalGuestMap) vMaps.elementAt(i);
      strGuestExpr = oParms.getStringParameter("strexpr_" + OneGuestMap.mapentry_id, null);
      try
      {
        // Clearing an expression's text deletes that mapping instead of saving an empty
        // expression.
        if (StringUtil.isEmpty(strGuestExpr))
        {
          CalGuestMap.delete(OneGuestMap.mapentry_id);
        }
        else
        {
          OneGuestMap.strexpr = strGuestExpr;
          OneGuestMap.guest_user = oParms.getIntParameter("guest_user_" + OneGuestMap.mapentry_id);
          OneGuestMap.update();
        }
      }
      catch (SQLException ex)
      {
        // A database failure on one entry is logged, and the loop goes on with the remaining
        // entries.
        Log.logBoth("Editing VirtualHostMapping", ex);
      }
    }

    for (i = 0; i < 5; i++)
    {
      strGuestExpr = oParms.getStringParameter("addexpr_" + i, null);
      // Only add rows whose parameter is present are saved. A missing addguest_<i> stores -1 as
      // the guest.
      if (strGuestExpr != null)
      {
        try
        {
          OneGuestMap = new CalGuestMap();
          OneGuestMap.strexpr = strGuestExpr;
          OneGuestMap.guest_user = oParms.getIntParameter("addguest_" + i, -1);
          OneGuestMap.update();
        }
        catch (SQLException ex)
        {
          Log.logBoth("Editing VirtualHostMapping", ex);
        }
      }
    }

    //the mapping changed, so the cached public user needs to be cleared
    WebApp.clearPublicUser();

    // Shows the refreshed list with no message, including the new entries and five fresh blank
    // rows.
    doGet(request, response);
  }
}
