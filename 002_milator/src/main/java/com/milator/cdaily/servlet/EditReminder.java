/*
 * Serves a page for creating or editing the signed-in user's reminder on one calendar item, and
 * saves or deletes that reminder when the form is posted. doGet checks login and permissions, then
 * loads the stored notuseritem or fills in defaults for a new one. It writes either a Dojo mobile
 * layout or a desktop table, holding one alarm fieldset per stored alarm plus four blank rows.
 * doPost picks delete or save by comparing the submitted button label with the localized strings.
 * Saving rebuilds the alarm list from the "AlarmN_" fields that doGet wrote, so field names in
 * both methods must stay in step. On success a tiny page closes the window; when a message comes
 * back, the form is drawn again through the three-argument doGet.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.RadioGroupMaker;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>This is the UI to edit user reminders of some sort.</p>
 * 
 */
public class EditReminder extends NUServlet {
    private static final boolean DEBUG = false;
  
    /**
     * Pass to main method with no message
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Passes null as the notice message; doPost calls the three-argument form directly when it
        // has a message to show.
        doGet(request, response, null);

    }
    
    
    /**
     * Query arguments:
     * <ul>
     * <li><b>cal_item_id</b> if this is specified then create a reminder for the given ID</li>
     * </ul>
     * @param request
     * @param response
     * @param strReturnMessage message to show in the notice dialog, or null
     * @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response, String strReturnMessage)
            throws IOException {
        // loginUser fills this holder, and oUser, nu and bIntegral are read from it throughout the
        // page.
        NULoginParam param = new NULoginParam();
        // If login fails or leaves no user object, this method writes nothing more.
        if (!loginUser(request, response, param)) return;
        if (param.oUser == null) return;
        // Both the reminder-creation token and the licensed feature must pass; either failure
        // sends 403 before any page output.
        if (!param.oUser.checkSystemSecurity("tok_CreateReminders")) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
        if (!WebApp.isFeatureAvailable(Feature.USER_REMINDERS)) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }

        final Locale locNegotiated = this.getNegotiatedLocale(request);


        final ResourceBundle rb = this.getResourceBundle(locNegotiated);
        final PrintWriter out = this.getPrintWriter(request, response);

        setContentType(response);
        setNoCache(response);
        
        final ParameterParser pp = new ParameterParser(request, "UTF-8");
        // Defaults to -1 when the parameter is missing or not a number.
        final int cal_item_id = pp.getIntParameter("cal_item_id", -1);
        
        // Further permissions.
        final boolean bIntegral = param.bIntegral;
        // This flag is only ever true in integral mode, so outside it the others-notification
        // section further down is never drawn.
        boolean bCreateOthersRem = bIntegral && param.oUser.checkSecurity(32777, -1, "tok_AddOthersRem");
        final boolean bMobile = isMobile(request);
        DropdownMaker ddJS = null;
        
        // Load the notification for this user if it exists.
        // we do NOT necessarily have cal_item_id already filled in.
        notuseritem nui = new notuseritem(param.nu.n_user_id, cal_item_id);
        // may need to do some setup work here if creating
        boolean bSMSAvailable = ((param.nu.getSMSNumber() != null) && WebApp.isFeatureEnabled(Feature.SMS_REMINDER));
        // A non-positive n_user_id is taken to mean no stored reminder was found, so defaults are
        // set. Flags 7 include bit 1, so the notify-on-change box starts checked.
        if (nui.n_user_id <= 0) {
            nui.n_user_id = param.nu.n_user_id;
            nui.cal_item_id = cal_item_id;
            nui.notificationflags = 7;
            nui.days_offset = 1;
        }
        
        // get the calitem
        final calitem oItem = new calitem(nui.cal_item_id);
        
        // only do CSS stuff in non-miniview mode.
        String style_sheet = null;
        // A calendar style sheet is only looked up outside integral mode; otherwise style_sheet
        // stays null for getCSSBlock.
        if (!param.bIntegral) {
            final calendar cal = new calendar(oItem.calendar_id);
            if (cal.style_sheet != null) { style_sheet = cal.style_sheet; }
        }
        // The mobile head only takes arr[2], while the desktop head prints all three tags in
        // order.
        final String arr[] = { "<script type=\"text/javascript\" src=\"scripts/5.0.1/mover.js\"></script>",
                "<script type=\"text/javascript\" src=\"scripts/5.0.1/popWindows.js\"></script>",
                "<script type=\"text/javascript\" src=\"scripts/5.0.1/EditReminder.js\"></script>" };
        if (bMobile) {
          // The mobile head's require block parses the Dojo widgets before calling
          // initAllDropdowns, so the dropdowns are set up after the widgets exist.
          out.println(MobileServlet.getPageHead("", locNegotiated,
              rb.getString("EditReminder"), arr[2],
              "\n<script type=\"text/javascript\">\nrequire([\"dojox/mobile/parser\",\"dojox/mobile/compat\",\"dojox/mobile\",\"dijit/form/DataList\",\"dojox/mobile/CheckBox\",\"dojox/mobile/RadioButton\",  \"dojox/mobile/ComboBox\",\"dojox/mobile/ScrollableView\",\"dojox/mobile/Heading\",\"dojox/mobile/deviceTheme\",\"dojo/domReady!\"],function(parser) {\n      if (oCache!=null && typeof(oCache)!='undefined') { oCache.clear(); } \n       parser.parse(); \n     initAllDropdowns(); \n });\n</script>\n"));
        } else {
            out.println(this.getHtml5Tag(rb.getLocale().getLanguage()));
            out.println("<head>");
            out.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
            out.println(this.getContentType());
            out.println(this.getGeneratorMeta());
            out.println(this.getCSSBlock(style_sheet, null));
        out.println(getDijitCSS());
            out.println("<title>" + rb.getString("EditReminder") + "</title>");
            out.println("</head>");
            out.println(this.getBodyTag("plain", "onload='sizeWindow();'"));
            for (final String el : arr) {
              out.println(el);
            }
                // The desktop page also waits for DOM ready before initAllDropdowns, because the
                // dropdowns are written later in the body.
                out.println(this.getDijitScriptAMD(locNegotiated, "dijit/Dialog"));
                // inline non-minified scripts
                out.println("<script type=\"text/javascript\">");
                out.println("require(['dojo/domReady!'],function(){ initAllDropdowns(); });");
                out.println("</script>");
        }
        
        // FORM START
        out.println("<form name=frmEditReminder method=post action=\"EditReminder.html\">");
        // These hidden fields post back to doPost, which reads cal_item_id to find the reminder to
        // save or delete.
        out.println("<input type=hidden name=cal_item_id VALUE=\""
                + nui.cal_item_id + "\">");
        out.println("<input type=hidden name=integral VALUE=\""
                + (param.bIntegral ? "1" : "0") + "\">");
        out.println("<input type=hidden name=hash VALUE=\""
                + param.nu.cookie + "\">");
        out.println("<input type=hidden name=n_user_id VALUE=\""
                + param.nu.n_user_id + "\">");

        
        // write the header.
        out.println(this.getMessageDialog(strReturnMessage, rb
                .getString("Notice")));

        // Mobile gets a fixed Dojo heading with a Cancel button, and desktop gets a titled table;
        // both then share the icon container.
        if (bMobile) {
            out.println("<div data-dojo-type=\"dojox/mobile/Heading\" data-dojo-props='fixed:\"top\"'><table><tr><td><div data-dojo-props='arrow:\"left\"' data-dojo-type=\"dojox/mobile/ToolBarButton\" onclick=\"window.close();\">"
                   + rb.getString("Cancel") 
                   + "</div></td><td>");

        } else {
            out.println("<table class=FormWrapper><tr><th class=Title>"
                    + rb.getString("EditReminder"));
        }
        // Add in Icons
        out.println("<div class=IconContainer>");
        out.println(CSSIcons.getIcon("save",
                "document.getElementById('IDbtnSaveChanges').click();", rb
                        .getString("SaveChanges")));
        // date_added is only set on a stored reminder, so Delete is offered only when editing. The
        // same test controls the Delete submit button near the end of the form.
        if (nui.date_added != null) { // this is a modify, can delete.
            out
                    .println(CSSIcons.getIcon("delete_x",
                            "document.getElementById('IDbtnDelete').click();",
                            rb.getString("Delete")));
        }

        if (bMobile) {
            out.println("</div></td></tr></table></div><div data-dojo-type=\"dojox/mobile/ScrollableView\">");
        } else {
            out.println(TutorialHelper
                    .getTutorialLink(
                            TutorialHelper.Tutorial.NOTIFICATION_REMINDER, rb));
            out
                    .println(this.getCssHelpLink("445.htm", CSSIcons.ICONSIZE_NORMAL, rb).toString());
            out.println("</div></th></tr><tr><td>");
        }

        // The item description is shown read-only and escaped with attributeText so quotes or
        // angle brackets cannot break the attribute.
        out.println("<br><label for=IDDescription>" + rb.getString("EditReminder") + "</label><br><input id=IDDescription type=text style=\"width: 90%\" readonly value=\"" + attributeText(oItem.description) + "\">");        
        // notify on change

        out.println("<br><label for=IDNotifyOnChange>"
                + rb.getString("NotifyOnChange") + "</label><br>" + "<input " + (bMobile ? "data-dojo-type=\"dojox/mobile/CheckBox\"" : "")
                + " type=checkbox id=IDNotifyOnChange name=\"chkChange\" value=\""
                + 3 + "\""
                + ((nui.notificationflags & 1) == 1 ? " checked" : "") + ">"
                );
        // Start with the section.
        out.println("<br/><label>" + rb.getString("SendReminder") + "</label><br>");

        // Number of blank alarm rows appended after the stored ones; doPost adds the same 4 when
        // it builds its field prefixes.
        final int iDesiredSteps = 4;
        final RadioGroupMaker rgm = new RadioGroupMaker();
        if (bMobile) {
            rgm.setAttribute("data-dojo-type", "dojox/mobile/RadioButton");
        }
        rgm.setAttribute("OptionPrefix", "<span class=CheckboxGrouping>");
        rgm.setAttribute("OptionSuffix", "</span>");
                    
        // The filler rows below are appended to this list, so it ends up holding the stored alarms
        // plus four blanks.
        final List<notuseritem.NotifyInstance> alarms = nui.getAlarmInstances();
        int iIndex = 0;
        
        // get some objects for the units and the time value.
        //Note these don't actually have id's, but the parent container
        ddJS = new DropdownMaker();
        // The value dropdown gets no options here; each row's number is carried only in its
        // data-value attribute.
        final DropdownMaker ddJSValue = new DropdownMaker();
        // units are expressed in seconds
        ddJS.addOption(60, rb.getString("MinutePlural"));
        // Option values are seconds per unit, and doPost multiplies the chosen unit by the typed
        // value to get the alarm offset.
        ddJS.addOption(3600, rb.getString("HoursPlural"));
        ddJS.addOption(86400, rb.getString("DaysMaybePlural"));

        ddJS.setAttribute("class", "AlarmIncrement");

        // Add the options to the radio button group
        rgm.addOption(1, rb.getString("Email"));
        // With no SMS number on the profile, or with SMS reminders disabled, only the e-mail
        // choice stays selectable.
        rgm.addOption(2, rb.getString("SMSMessage")).setDisabled(!bSMSAvailable);
        rgm.addOption(3, rb.getString("Both")).setDisabled(!bSMSAvailable);
        
        // Fillers have a zero offset and flags 3. A zero offset keeps them hidden, and doPost
        // drops any row whose total is zero.
        for (int k  = 0; k < iDesiredSteps; k++) {
            // fillers. we only send an html form value if this is not 0.
            alarms.add(new notuseritem.NotifyInstance(0, 3, null));
        }
        // Rows are numbered from 0, giving prefixes Alarm0_, Alarm1_ and so on, which match the
        // prefixes doPost builds.
        for (final notuseritem.NotifyInstance ni : alarms) {
          
            final String strFSIndex = "Alarm" + iIndex + "_";
            iIndex++;
            // days, hours, minutes
            final int[] arrI = ni.getTimeComponents();
            // set the radio group.
            rgm.setCurrentValue(ni.alarm_flags & (bSMSAvailable ? 3 : 1));
            
            // create the dropdown, find the proper value for the direction
            // dropdown.
            ddJS.setAttribute("data-linked-element", "ID" + strFSIndex + "timeValue");
            // The unit is chosen as days if there are any days, else minutes if there are any
            // minutes, else hours. For example {1,0,0} shows 1 day, {0,0,45} shows 45 minutes, and
            // a filler's {0,0,0} shows 0 hours.
            if (arrI[0] > 0) {
                ddJS.setCurrentValue(86400);
                ddJSValue.setAttribute("data-value", arrI[0]);
            } else if (arrI[2] > 0) {
                ddJS.setCurrentValue(60);
                ddJSValue.setAttribute("data-value", arrI[2]);
            } else {
                ddJS.setCurrentValue(3600);
                ddJSValue.setAttribute("data-value", arrI[1]);
            }
            
            // iIndex was already incremented, so iIndex == 1 marks the first row, which is always
            // visible even with a zero offset; later zero-offset rows start hidden.
            out.println("<fieldset id=\"ID" + strFSIndex + "\" class=\"AlarmRow\" style=\"display: " + ((ni.seconds_offset == 0 && iIndex != 1) ? "none" : "block") + ";\">");
            out.println("<legend>");
            // The X button only hides the fieldset on the client; hideFieldset in EditReminder.js
            // handles what happens to its values.
            out.println("<input onclick=\"return hideFieldset('ID" + strFSIndex + "');\" id=\"ID" + strFSIndex + "Delete\" type=button value=\"X\" title=\"" + rb.getString("Delete") + "\">");
            
            out.println("</legend>"); 
            // The same maker objects are reused for every row, so the name and id are reset each
            // time before toString renders them.
            rgm.setName(strFSIndex + "alarm_flags");
            
            ddJS.setAttribute("id", null);
            ddJS.setName(strFSIndex + "timeUnits");
            ddJS.addEvent("onchange", "return initLinkedDropdown('"+ddJS.getAttribute("id")+"',true);");
            ddJSValue.setAttribute("id", null);
            ddJSValue.setName(strFSIndex + "timeValue");
            // Each row shows the channel radios, then value, unit and the localized "before event"
            // text.
            out.println(rgm.toString() + " <span style=\"margin-left: 2em;\" class=CheckboxGrouping>"
             + ddJSValue.toString()
             + " " + ddJS.toString() + " " + rb.getString("BeforeEvent")
             + "</span>");
            // The message is limited to 64 characters and escaped; NVL is applied to ni.message
            // first, since fillers carry a null message.
            out.println("<span class=CheckboxGrouping>" + "<label>" + rb.getString("Message")
            + "</label> <input id=\"ID" + strFSIndex
            + "message\" name=\"" + strFSIndex
            + "message\" type=\"text\" maxlength=\"" + 64 + "\" value=\""
            + attributeText(MHUtil.NVL(ni.message)) + "\">"
            + "</span> ");
            out.println("</fieldset>");
        }
        
        // Reveals one of the hidden alarm rows on the client; no more rows than those already
        // written can be shown.
        out.println("<input id=\"IDbtnShowAlarmRow\" onclick=\"showFieldSet();\" style=\"margin-top: 16px;\" type=button value=\"" + rb.getString("Add") + "\" title=\"" + rb.getString("AddReminder_PlaceHolder") + "\">");
        
        // Only users allowed to add reminders for others, and only in integral mode, see the
        // entity picker and the extra-recipients box.
        if (bCreateOthersRem) {
          // format.
          out.println("<br>" + rb.getString("NotifyOthers") + "<br>" 
              + EditFilter.getOtherNotificationEntitySelection(request,
                  bIntegral ? param.nu.user_id.intValue() : -1,
                  param.nu.n_user_id, 32777,
                  oItem.cal_item_id, 
                  locNegotiated, rb));
          
          out.println("<br><label for=IDAddlEMailRecips>" + rb.getString("AddlEMailRecips") + "</label><br/>");
          out.println("<textarea style=\"height: 10em; width: 90%;\" name=AddlEMailRecips id=IDAddlEMailRecips>" 
              + EditFilter.getAdditionalRecipients(param.nu, 32777, nui.cal_item_id, request, locNegotiated)
              + "</textarea>");
        }
        
        // On mobile this row is hidden, but the buttons must still exist because the header icons
        // click them by id. Their values are the localized strings doPost compares against.
        out.println("<div style=\"text-align: right;"+ (bMobile ? " display: none;" : "")+ "\">"
                    + "<input id=IDbtnSaveChanges type=submit name=btnSubmit value=\""
                    + rb.getString("SaveChanges")
                    + "\">"
                    + ((nui.date_added == null) ? "" : "<input id=IDbtnDelete type=submit formnovalidate name=btnSubmit value=\""
                    + rb.getString("Delete")
                    + "\">")
                + "<input type=button onclick=\"window.close();\" name=btnCancel value=\"" + rb.getString("Cancel") 
                + "\""
                + "></div>"
                );

        if (bMobile) {
            out.println("</div>"); //scrollable div
        } else {
            out.println("</td></tr></table>");
        }
        // FORM END.
        out.println("</form>");
        
        // print help if it is there.
        final String strHelp = this.getSiteHelp(request, locNegotiated);
        // Site help is appended only when it is non-null and non-empty.
        if (strHelp != null && strHelp.length() > 0) {
            out.println(strHelp);
        }
        out.println("</body></html>");
        
        out.close();

    }

    
    
    /**
     * Replaces & first so the entities added by the later replacements are not escaped twice;
     * a"b<c becomes a&quot;b&lt;c. Null input returns null.
     */
    private static String attributeText(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Writes a minimal page whose script closes the popup; doPost uses it when the save or delete
     * produced no message.
     */
    private void closeWindow(HttpServletRequest request, HttpServletResponse response, ResourceBundle rb)
    throws IOException {
        this.setContentType(response);
        final PrintWriter out = this.getPrintWriter(request, response);

        out.println(this.getHtml5Tag(rb.getLocale().getLanguage())
                + this.getHeadBlock(rb.getString("EditReminder"))
                + this.getBodyTag());

        // now close the window.
        out.println("<SCRIPT TYPE=\"text/javascript\">");
        out.println("window.close();");
        out.println("</SCRIPT>");
        out.println("</BODY></HTML>");
        out.close();
    }
    
   
    /**
     * Parameters:<br>
     * cal_item_id -- the calitem to modify<br>
     * btnSubmit -- the action to perform (delete or save changes)
     * 
     * Return codes:
     * <ul>
     * <li> HttpServletResponse.SC_OK -- closes window.</li>
     * <li> HttpServletResponse.SC_FORBIDDEN</li>
     * </ul>
     * @param request
     * @param response
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        NUServlet.NULoginParam param = new NULoginParam();
        if (!loginUser(request, response, param)) { return; }
        if (!param.oUser.checkSystemSecurity("tok_CreateReminders")) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }

        
        final Locale lc = getNegotiatedLocale(request);
        
        final ResourceBundle rb = getResourceBundle(lc);
        final ParameterParser pp = new ParameterParser(request, "UTF-8");
            final notificationuser nu = param.nu;
            String strReturnMessage = null;
        
            
            final int cal_item_id = pp.getIntParameter("cal_item_id", -1);
            final String strSubmit = pp.getStringParameter("btnSubmit");
            
            // The action is found by matching the button label against this locale's bundle. If it
            // matches neither Delete nor SaveChanges, nothing changes and the window simply
            // closes.
            if (rb.getString("Delete").equals(strSubmit)) {
                try {
                  // A failed delete is logged and turned into a message, so the form is shown
                  // again instead of closing.
                  notuseritem.delete(nu.n_user_id, cal_item_id);
                } catch (SQLException e) {
                    WebApp.log("Deleting reminder", e);
                    strReturnMessage = sqlExceptionToMessage(e, null, rb);
                
                
                }
            } else if (rb.getString("SaveChanges").equals(strSubmit)) {
              
                // load an existing notification for this.
                  final notuseritem nui = new notuseritem(param.nu.n_user_id, cal_item_id);
                  // may need to do some setup work here if creating
                  if (nui.n_user_id <= 0) {
                      // A new reminder gets its owner, item and creation time here; doGet relies
                      // on date_added to tell an edit from a create.
                      nui.n_user_id = param.nu.n_user_id;
                      nui.cal_item_id = cal_item_id;
                      nui.date_added = new Timestamp(System.currentTimeMillis());
                      
                  }
                  // The checkbox posts 3 when checked and is absent otherwise. OR with 4 then
                  // gives 7 when checked and 4 when unchecked.
                  nui.notificationflags = pp.getIntParameter("chkChange", 0) 
                  | 4;
        
                  List<notuseritem.NotifyInstance> lstAlarms = nui.getAlarmInstances();
                  
                  // Expects as many rows as doGet drew, the stored alarms plus 4 fillers; for 2
                  // stored alarms the prefixes are Alarm0_ to Alarm5_.
                  int iTotal =  lstAlarms.size() + 4;
                  final String[] arrAlarmPrefixes = new String[iTotal];
                  for (int k  = 0; k < iTotal; k++) {
                    arrAlarmPrefixes[k] = "Alarm" + k + "_";
                  }
                  JSONObject jso = new JSONObject();
                  jso = pp.getParametersAsJSON(jso, 
                      new String[] { "Alarms" },
                      new String[][] { arrAlarmPrefixes },
                      new Set[] {}     
                      );
                  // Each entry read here holds timeValue, timeUnits and alarm_flags, plus an
                  // optional message.
                  final JSONArray jsa = jso.getJSONArray("Alarms");
                  
            // now formulate the offset based on timeValue and timeUnits
                  lstAlarms.clear();
                  JSONObject tmpObj;
                  int iAlarmSeconds;
                  // Seconds are value times unit, so 2 with 3600 gives 7200, stored as offset
                  // -7200. Rows totalling zero, such as untouched fillers, are skipped.
                  for (int m = 0; m < jsa.length(); m++ ) {
                    tmpObj = jsa.getJSONObject(m);
                    iAlarmSeconds = Integer.parseInt(tmpObj.getString("timeValue"), 10) 
                    * Integer.parseInt(tmpObj.getString("timeUnits"), 10);
                    if (iAlarmSeconds > 0) {
                      lstAlarms.add(new notuseritem.NotifyInstance( -1 * iAlarmSeconds, Integer.parseInt(tmpObj.getString("alarm_flags"), 10), tmpObj.optString("message")));
                    }
                  }
        
                   try {
                       // The reminder is written first; the others-notification set is saved only
                       // when the same integral-mode permission as in doGet holds, and its return
                       // value becomes the message.
                       nui.update();
                       boolean bCreateOthersRem = param.bIntegral && param.oUser.checkSecurity(32777, -1, "tok_AddOthersRem");
                       if (bCreateOthersRem) {
                         strReturnMessage = EditFilter.saveOtherNotificationSet(request, nu.n_user_id, 32777, nui.cal_item_id, rb);
                       }
                   } catch (SQLException e) {
                    // An SQL failure in either save is logged and turned into a message, which
                    // reopens the form instead of closing it.
                    WebApp.log("Saving other notifications!", e);
                    strReturnMessage = sqlExceptionToMessage(e, null, rb);
                   
                   }
            }

            
            // No message means success, so the window closes; otherwise the form is drawn again
            // with the message shown in the notice dialog.
            if (strReturnMessage == null) {
                closeWindow(request, response, rb);
            } else 
            { doGet(request, response, strReturnMessage); }
            
        
        
    }

}
