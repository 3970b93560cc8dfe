package com.milator.cdaily.servlet;

import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.ValidationCode;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EditType extends CalServlet
{

   @Override
   public void doGet(HttpServletRequest req, HttpServletResponse resp)
         throws IOException
   {
      doGet(req, resp, null, null);
   }

   public void doGet(HttpServletRequest req, HttpServletResponse resp,
         String sMsg, calitemtypes type) throws IOException
   {
      User user = getUser(req, resp);
      if (user == null)
         return;
      ParameterParser p = new ParameterParser(req, "UTF-8");
      if (type == null)
      {
         type = new calitemtypes(p.getIntParameter("item_type_id"));
      }
      // Check the user's permissions
      if (type.item_type_id <= 0)
      {
         // Make sure the user can add items
         if (!user.checkSecurity(32772, -1,
               "tok_Add"))
         {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
         }
      }
      else
      {
         if (!user.checkSecurity(32772, type.item_type_id,
               "tok_Edit"))
         {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
         }
      }

      Locale loc = getNegotiatedLocale(req);
      ResourceBundle bundle = getResourceBundle(loc);
      String strTitle;

      if (type.item_type_id > 0)
      {
         // This is an existing type
         MessageFormat fmt = new MessageFormat(bundle.getString("EditType"));
         strTitle = fmt.format(new Object[]
         {htmlEncode(MHUtil.NVL(type.description))},
               new StringBuffer(), null).toString();
      }
      else
      {
         strTitle = bundle.getString("AddType");
      }

      boolean canDelete = (type.item_type_id > 0 && (user.checkSecurity(
            32772, type.item_type_id,
            "tok_Delete")));

      boolean canSecurity = (type.item_type_id > 0 && user.checkSecurity(
            32772, type.item_type_id,
            "tok_ManageSecurity") && WebApp.isFeatureEnabled(
            Feature.MANAGE_SECURITY, user));
      StringBuilder sb = new StringBuilder(512);
      // Add JS libraries and css as needed.
      sb.append(getDijitCSS());
      DropdownMaker typeList = null;
      boolean bSingleTypeSystem = (calitemtypes.getItems().size() == 1);
      boolean bMultiTypeSystem = !(bSingleTypeSystem);
      int iEventCount = 0;
      try
      {
         iEventCount = calitemtypes.countEvents(type.item_type_id);
      }
      catch (SQLException e1)
      {
         // just ignore
      }
      if (canDelete)
      {
         if (iEventCount > 0 && bMultiTypeSystem && type.item_type_id > 0)
         {
            /*
             * There are events of this type so we should offer the user the
             * ability to move them to another type instead of deleting.
             */
            typeList = new DropdownMaker();
            typeList.setName("destination_type");
            Vector<IntegerKeyObject> dest = calitemtypes
                  .getItemsUserCanUse(user.user_id);
            Iterator<IntegerKeyObject> it = dest.iterator();
            IntegerKeyObject item = null;
            while (it.hasNext())
            {
               item = it.next();
               if (item.getKey() != type.item_type_id)
               {
                  typeList.addOption(item.getKey(), item.toString());
               }
            }
            typeList.addEvent("onchange",
                  "document.getElementById('rgDeleteWithMove').checked=true;");
            if (typeList.getOptionCount() == 0)
               typeList = null; // the user has no valid types to use.
         }
         /*
          * Hide the parts of the delete confirm dialog that do not apply.
          */
         sb
               .append("\n<style type=\"text/css\">\n");
         if (bSingleTypeSystem)
            sb.append(".MultipleTypeSystem { display: none; }\n");
         else
            sb.append(".SingleTypeSystem { display: none; }\n");
         if (typeList == null)
            sb.append(".UseOtherTypes { display: none; }\n");
         sb.append("</style>\n");
      }
      PrintWriter out = getPrintWriter(req, resp);
      setContentType(resp);
      // This prevents the form content to be cached and redisplayed when
      // the user clicks the back button
      setNoCache(resp);
      out.println(getHtml5Tag(bundle.getLocale().getLanguage())
            + getHeadBlock(strTitle, sb.toString()));

      out
            .println(getBodyTag(
                  "plain",
                  "onload=\"registerChangeHandler(document.frmEType,'"
                        + bundle.getString("FormNavWarning") + "');\""));

      out.println(getDijitScriptAMD(loc, "dijit/Dialog"));
      
      // The dijit JS needs to load first, so these are written in the body.
      out
            .println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
      out
            .println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
      out
            .println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/manage-security-popper.js\"></SCRIPT>");
      if (WebApp.getBooleanProperty("TieItemStyleToItemType"))
      {
         out
               .println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/stylePreview.js\"></SCRIPT>");
         out
               .println("<SCRIPT SRC=\"scripts/5.0.1/tigraPicker.js\" TYPE=\"text/javascript\"></SCRIPT>");
      }
      out.println(this.getInternalHeader(loc, bundle));

      out.println("<BR><BR><BR>");

      out.println("<FORM Name=frmEType Method=Post Action=\"EditType.html\">");
      out.println("<INPUT TYPE=Hidden name=\"item_type_id\" Value=\""
            + type.item_type_id + "\">"); // hidden form data
      out.println("<input type=hidden name=\"move_destination_id\" value=\"0\">");
      out.println("<input type=hidden name=\"move_action\" value=\"\">");

      out.println(getMessageDialog(sMsg, bundle.getString("Notice")));

      out.println("<table class=FormWrapper><TR><TH Class=Title>" + strTitle
            + "<div class=IconContainer>");
      out.println(CSSIcons.getLinkIcon("folder.up",
            "ListTypes.html", bundle.getString("ReturnListTypes")));
      if (type.item_type_id > 0)
      {
         // Only available for an existing item type.
         MessageFormat fMsg = new MessageFormat(
               bundle.getString("ViewCalendar"));
         String sCalType = fMsg.format(new Object[]
         {type.description},
               new StringBuffer(), null).toString();

         out.println(CSSIcons.getLinkIcon("monthcal",
               "View.html?integral=1&amp;item_type_id=" + type.item_type_id,
               sCalType));
      }
      out.println(CSSIcons.getIcon(
            "save",
            "document.getElementById('IDbtnSaveChanges').click();", bundle
                  .getString("Save")));
      if (canSecurity)
      {
         // this link is different, cannot use the normal link routine
         out.println(CSSIcons.getIcon("lock",
               "document.getElementById('IDbtnManageSecurity').click();",
               bundle.getString("ManageSecurity")));
      }
      if (canDelete)
         out.println(CSSIcons.getIcon("delete_x",
               "document.getElementById('IDbtnDelete').click();",
               bundle.getString("Delete")));
      out.println(getCssHelpLink("EditItemType.htm", CSSIcons.ICONSIZE_NORMAL,
            bundle));

      out.println("</DIV></TH></TR><TR><TD>");
      out.println("<TABLE Class=WrappedForm>");
      // Display the type id.
      out.println("<TR><TH SCOPE=ROW>" + bundle.getString("ID") + "</TH><TD>"
            + type.item_type_id + "</TD></TR>");

      out.println("<TR><TH>"
                 +"<LABEL FOR=txtDescription>"+bundle.getString("ItemTypeDescr")+"</LABEL></TH>"
                 + "<TD><Input ID=txtDescription Name=description type=Text Value=\""
                 + htmlEncode(MHUtil.NVL(type.description))
                 + "\" MAXLENGTH=\""
                 + type.getColumnDisplaySize("description", 64)
                 + "\" AUTOFOCUS REQUIRED></TD></TR>");

      if (WebApp.getBooleanProperty("TieItemStyleToItemType"))
      {
         // Get the existing values if they are around.
         Properties props = WebApp.getStyleProperties();

         out.println("<TR><TH>" + bundle.getString("ItemStyle")
               + "</TH><TD id=\"IDStylingCell\"><table><tr><td class=MHVCDayCell style=\"width: auto; height: 64px;\"><A class=MHVCItemLink id=IDPreviewText>Preview Text</a></td></tr></table><br><br>");
         out.println("<TABLE><TR><TH>"
               + "<LABEL FOR=IDBackgroundColor>" + bundle.getString("BackgroundColor") + "</LABEL></TH><TD>"
               + "<INPUT TYPE=TEXT SIZE=10 ID=IDBackgroundColor NAME=BackgroundColor onchange=\"updatePreview();\" VALUE=\""
               + htmlEncode(props.getProperty(StyleHelper.StyleLiterals[0]
                     + type.item_type_id, "")) + "\"> "
               + CSSIcons.getIcon("palette",
                     "TCP.popup(document.forms['frmEType'].elements['BackgroundColor']);", bundle
                           .getString("ColorPicker")) + "</TD>");
         out.println("<TH>"
               + "<LABEL FOR=IDTextColor>"+bundle.getString("TextColor")+"</LABEL></TH><TD>"
               + "<INPUT TYPE=TEXT SIZE=10 ID=IDTextColor NAME=TextColor onchange=\"updatePreview();\" VALUE=\""
               + htmlEncode(props.getProperty(StyleHelper.StyleLiterals[1]
                     + type.item_type_id, "")) + "\"> "
               + CSSIcons.getIcon("palette",
                     "TCP.popup(document.forms['frmEType'].elements['TextColor']);", bundle.getString("ColorPicker"))
               + "</TD></TR>");
         out.println("<TR><TH>"
               + "<LABEL FOR=IDFontFamily>"+bundle.getString("FontFamily") + "</LABEL></TH><TD>"
               + "<INPUT TYPE=TEXT NAME=FontFamily ID=IDFontFamily SIZE=20 onchange=\"updatePreview();\" VALUE=\""
               + htmlEncode(props.getProperty(StyleHelper.StyleLiterals[2]
                     + type.item_type_id, "")) + "\"></TD>");
         out.println("<TH>"
               + "<LABEL FOR=IDFontSize>"+bundle.getString("FontSize") + "</LABEL></TH><TD>"
               + "<INPUT TYPE=TEXT NAME=FontSize ID=IDFontSize SIZE=6 onchange=\"updatePreview();\" placeholder=\""
               + bundle.getString("FontSize_PlaceHolder") + "\" VALUE=\""
               + htmlEncode(props.getProperty(StyleHelper.StyleLiterals[3]
                     + type.item_type_id, "")) + "\"></TD></TR>");

         DropdownMaker ddDeco = new DropdownMaker();
         DropdownMaker ddDisp = new DropdownMaker();
         ddDeco.setName("Decoration");
         ddDeco.addOptions(StyleHelper.DecorationLiterals);
         ddDeco.addEvent("onchange", "updatePreview();");
         ddDeco.setCurrentValue(props.getProperty(
               StyleHelper.StyleLiterals[4] + type.item_type_id,
               StyleHelper.DecorationLiterals[4]));
         ddDisp.setName("Display");
         ddDisp.addOptions(StyleHelper.DisplayLiterals);
         ddDisp.setCurrentValue(props.getProperty(
               StyleHelper.StyleLiterals[5] + type.item_type_id,
               StyleHelper.DisplayLiterals[1]));

         out.println("<TR><TH>"
               + "<LABEL FOR=IDDecoration>"+bundle.getString("Decoration") + "</LABEL></TH><TD>"
               + ddDeco.getDropdown() + "</TD><TH>"
               + "<LABEL FOR=IDDisplay>"+bundle.getString("Display") + "</LABEL></TH><TD>"
               + ddDisp.getDropdown() + "</TD></TR>");

         out.println("</TABLE>");
         out.println("</TD></TR>");
      }

      if (type.item_type_id > 0)
      {
         // See if we have a log entry to display for the Item Type data
         List log = LogEntry.getEntriesForObject(
               32772,
               type.item_type_id);
         if (!log.isEmpty())
         {
            DateFormat timeFormat = WebApp.getDateTimeFormat(DateFormat.LONG,
                  DateFormat.LONG, loc);
            timeFormat.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(req, user)));
            LogEntry le = (LogEntry) log.get(0);
            out.println("<TR><TH SCOPE=\"row\">"
                  + bundle.getString("LastUpdated") + "</TH><TD>"
                  + timeFormat.format(le.twhen)
                  + " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries("
                  + 32772 + "," + type.item_type_id + ");\">"
                  + bundle.getString("AuditTrail") + "</A></TD></TR>");
         }
      }

      out.println("</TABLE></TD></TR>");
      out
            .println(
            		  "<TR><TH Class=Controls><INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  ACCESSKEY=\"" 
                           + bundle.getString("SaveAccessKey")
                           + "\" VALUE=\"" + bundle.getString("SaveChanges")
                           + "\">");
      if (canSecurity)
      {
         out
               .println("<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity("
                     + Integer.toString(32772)
                     + ","
                     + Integer.toString(type.item_type_id)
                     + ");\" VALUE=\""
                     + bundle.getString("ManageSecurity")
                     + "\">");
      }
      if (canDelete)
      {
         out
               .println("&nbsp;<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\""
                     + bundle.getString("Delete")
                     + "\" onclick=\"return "
                     + ((iEventCount == 0) ? "confirm('"
                           + bundle.getString("DeleteConfirmMsg") + "');"
                           : "displayConfirmationDialog(confirmDialog);") + "\">");

      }
      out.println("</TH></TR>");
      // Insert site specific instructions.
      String sInst = getSiteHelp(req, loc);
      if (sInst != null && sInst.length() > 0)
         out
               .println("<TR><TD>" + sInst + "</TD></TR>");

      out.println("</TABLE>");

      out.println("</FORM>");
      if (canDelete && iEventCount > 0)
      { // we need the confirm dialog
         // only need when the user can delete and there are events assigned
         // to the type.
         // The confirm dialog content is pre-rendered in the page.
         MHBuffer dialog = new MHBuffer(this.getInstructions(
               "DeleteEventTypeConfirm.html", loc, bundle));
         dialog.replace("{0}", ValidationCode.generateValidationCode(WebApp
               .getRandom(), 6));
         if (typeList != null)
         {
            // add the event list
            dialog.replace("{1}", typeList.toString());
         }
         out.println(dialog.toString());
      }

      out.println(UserMenu.getMenuJS(req.getSession(), bundle, user));

      out.println(this.getSaveMsg(req));
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("Object", type);
      Tour tour = getTour(req.getSession(), user, params);
      if (tour != null)
      {
         // Need to wrap bundle with Tour
         ExtensibleResourceBundle myBundle = new ExtensibleResourceBundle(bundle);
         myBundle.setString("ObjectTypeName", bundle.getString("ItemType"));
         out.println(tour.toString(myBundle));
      }
      out.println("</BODY></HTML>");

      out.close();

   }

   @Override
   public void doPost(HttpServletRequest req, HttpServletResponse resp)
         throws IOException
   {
      User user = getUser(req, resp);
      if (user == null)
         return;
      int id = 0;
      // Get the parameters out of the request. Setup the parameter parser.
      ParameterParser p = new ParameterParser(req, "UTF-8");
      // Get the item type id from the request; -1 when there is none (new
      // type).
      id = p.getIntParameter("item_type_id", -1);

      // Check the security for adding a new type.
      boolean bAdd = (id < 1);

      if (bAdd)
      {
         if (!user.checkSecurity(32772, -1,
               "tok_Add"))
         {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
         }
      }
      Locale loc = getNegotiatedLocale(req);
      java.util.ResourceBundle bundle = getResourceBundle(loc);
      String sSubmit = p.getParameter("btnSubmit");
      String sMsg = null;

      if (sSubmit != null && !sSubmit.equals(bundle.getString("AddType")))
      {
         // Setup the current item type object
         calitemtypes type = new calitemtypes(id);
         Logger log = new Logger(user, bundle);
         // Check for delete before the form fields are read from the request.
         if (bundle.getString("Delete").equals(sSubmit)
               && user.checkSecurity(32772, id,
                     "tok_Delete"))
         {
            // The user can delete
            String sAction = p.getParameter("move_action");
            try
            {
               boolean bDelete = true;
               if (sAction != null)
               {
                  if ("DeleteEvents".equals(sAction))
                  {
                     // The user has requested we delete the events only;
                     // the type is kept.
                     calitemtypes.deleteEvents(type.item_type_id);
                     MessageFormat fmt = new MessageFormat(bundle
                           .getString("DeleteEventsForType"));
                     sMsg = fmt.format(new Object[]
                     {type.description},
                           new StringBuffer(), null)
                           .toString();
                     bDelete = false;
                  }
                  else if ("DeleteWithMove".equals(sAction))
                  {
                     // user wants to move the events to another type
                     int iDestination = p.getIntParameter("move_destination_id");
                     if (!user.checkSecurity(32772, iDestination, "tok_Use"))
                     {
                        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                     }
                     calitemtypes type2 = new calitemtypes(iDestination);
                     calitemtypes.moveEvents(type.item_type_id,
                           type2.item_type_id);
                     MessageFormat fmt = new MessageFormat(bundle
                           .getString("MoveEventsByType"));
                     sMsg = fmt.format(new Object[]
                     {type.description, type2.description}, new StringBuffer(),
                           null).toString();
                     // Log this to both types involved.
                     log.logObjectMessage(type, sMsg);
                     log.logObjectMessage(type2, sMsg);
                  }
                  else if ("DeleteType".equals(sAction))
                  {
                     // The user wants to delete the type, so the events
                     // assigned to it are deleted first.
                     calitemtypes.deleteEvents(type.item_type_id);
                     MessageFormat fmt = new MessageFormat(bundle
                           .getString("DeleteEventsForType"));
                     sMsg = fmt.format(new Object[]
                     {type.description},
                           new StringBuffer(), null)
                           .toString();
                     log.logObjectMessage(type, sMsg);
                  }
                  else
                  {
                     // Unexpected action value.
                     throw new IllegalStateException(
                           "Unhandled value for sAction in EditType. Value=["
                                 + sAction + "]");
                  }
               }
               if (bDelete)
               {
                  // User has permissions to delete, so go for it.
                  calitemtypes.delete(id);
                  // Log this.
                  log.logDelete(type);
                  // Send the user back to the list of types.
                  resp.sendRedirect("ListTypes.html");
                  return;

               }
            }
            catch (SQLException e)
            {
               sMsg = "<br><br><div class=MessageBox>"
                     + bundle.getString("SQLErrRITypes")
                     + "</div><br><br>";
               WebApp.log(
                     "Error Deleting Event Type: " + type.item_type_id
                           + " sAction=" + sAction, e);
            }
         } // end Delete handler
         // Check if this is a save changes.
         boolean bNewType = false;
         if (bundle.getString("SaveChanges").equals(sSubmit)
               && (bAdd || user.checkSecurity(32772, id, "tok_Edit")))
         {
            // Go for the save
            // Read the fields from the request

            setObjectFieldsFromRequest(req, type, p);
            try
            {
               bNewType = type.item_type_id <= 0;
               if (!bNewType)
               {
                  // The log entry is processed before saving the data for
                  // edits.
                  log.logEdit(type);
               }
               // save the changes
               type.update();
               if (bNewType)
               {
                  /*
                   * New type: set the default permissions now that the ID is
                   * known.
                   */
                  objectsecurity.setCreatorDefaultPermissions(
                        32772, type.item_type_id, user);
                  objectsecurity.setGroupDefaultPermissions(
                        32772, type.item_type_id, user.user_id);
                  if (WebApp.getBooleanProperty("MinimalSecurityMode")
                        && WebApp.getPublicUserID(req) > 0)
                     objectsecurity.setEntityPermissions(
                           2, WebApp
                                 .getPublicUserID(req),
                           32772, type.item_type_id, false);
                  log.logCreate(type, null); // now we can, the ID is recorded.
               }
               sMsg = getMaxMessage(32772, bundle, user);

               if (WebApp.getBooleanProperty("TieItemStyleToItemType"))
               {
                  Properties props = WebApp.getStyleProperties();
                  boolean bUpdated = false; // track whether any style is set
                  // Request parameter names, in the order of the style literals
                  String[] sParams = {"BackgroundColor", "TextColor",
                        "FontFamily", "FontSize", "Decoration", "Display"};

                  for (int i = 0; i < sParams.length; i++)
                  {
                     String sVal = p.getStringParameter(sParams[i]);
                     // This prevents the property text from including the CSS
                     // term of inline or default (meaning not to add the style,
                     // e.g. inline display, default decoration).
                     if ("inline".equals(sVal) || ("default".equals(sVal) && i == 4))
                     { // not needed.
                        sVal = null;
                     }
                     String sName = StyleHelper.StyleLiterals[i] + type.item_type_id;
                     // Be sure to handle all the nulls properly.
                     if (sVal == null)
                     { // make sure the property is removed so the default
                        // styling is used.
                        props.remove(sName);
                     }
                     else
                     { // No comparison to the default style at this time.
                        bUpdated = true;
                        props.setProperty(sName, sVal);
                     }
                  }
                  if (bUpdated)
                  {
                     // Update the name in the properties and the highest
                     // item type ID number
                     String sVal = props.getProperty("MaxItemStyles", "0");
                     props.setProperty("Name" + type.item_type_id,
                           type.description);
                     if (Integer.parseInt(sVal) < type.item_type_id)
                        props.setProperty("MaxItemStyles", Integer
                              .toString(type.item_type_id));
                  }
                  else
                  {
                     // need to make sure the style is removed
                     props.remove("Name" + type.item_type_id);
                  }
                  // Remember to save the property settings
                  WebApp.saveStyleProperties();
               }
               if (user.isPrefSet(2))
               {
                  req.setAttribute("SAVE_STATUS", "OK");
               }
            }
            catch (SQLException e)
            {
               sMsg = sqlExceptionToMessage(e, null, bundle);
            }
         } // end Save handler
         // Return to the edit page to allow the user to keep working.
         doGet(req, resp, sMsg, type);
         return;
      }
      // This is Add ... which is the same thing as create new. Therefore, just
      // immediately move to the doGet and allow it to reload the page.
      doGet(req, resp, null, null);
   }

}
