/*
 * Renders an HTML form for adding, editing and deleting resource records, and handles the form
 * when it is posted back. doGet checks add or edit permission and counts the resource's events so
 * it can build the delete-confirmation options, then writes the whole page. doPost checks
 * permission and dispatches on the button label in btnSubmit, which it matches against the same
 * resource-bundle strings doGet used to label the buttons; it deletes (optionally after moving,
 * removing or keeping events), or saves, then renders the page again through the four-argument
 * doGet with a message and the in-memory resource. Custom attribute fields share the cfattr name
 * prefix between rendering and saveAttributes.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitFilteringSelectAMD;
import com.MilaTor.servlet.dojo.amd.DijitNumberSpinnerAMD;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.ValidationCode;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;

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

public class EditResource extends CalServlet {

    /**
     * Plain GET with no message and no preloaded resource, so the resource is loaded from the
     * resource_id request parameter.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        doGet(req, resp, null, null);
    }

    /**
     * When newres is non-null it is rendered as given, which is how doPost shows the submitted or
     * just-saved values instead of reloading them; sMessage feeds the notice dialog.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp,
            String sMessage, resource newres) throws IOException {
        // A null user ends the request here, and this method writes nothing.
        User user = getUser(req, resp);
        if (user == null) {
            return;
        }

        ParameterParser pp = new ParameterParser(req, "UTF-8");
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle res = getResourceBundle(locale);
        setContentType(resp);
        setNoCache(resp);

        // Stays 0 unless delete is allowed; 0 later picks a plain confirm() for the delete button
        // instead of the event-handling dialog.
        int nEventsToResetLocationOnThisResource = 0;
        DropdownMaker eventsDD = null;
        StringBuilder sbStyle = new StringBuilder();

        // A missing resource_id gives -1, which the checks below treat as a new record.
        if (newres == null) {
            newres = new resource(pp.getIntParameter("resource_id", -1));
        }

        String sTitle;

        // Ids of 0 or less mean an add form, which needs tok_Add checked against object id -1;
        // existing ids need tok_Edit on that id.
        if (newres.resource_id <= 0) {
            if (user.checkSecurity(32771,-1,"tok_Add") == false) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            sTitle = res.getString("AddResource");
        } else {
            //existing resource
            if (user.checkSecurity(32771,newres.resource_id,"tok_Edit") == false) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // The resource name is HTML-encoded before it is substituted into the localized title
            // pattern.
            sTitle = new MessageFormat(
                    res.getString("EditResource")).format(
                    new Object[]{htmlEncode(MHUtil.NVL(newres.resource_name))},
                    new StringBuffer(), null).toString();
        }

        //is a cleanup required and is the user allowed to do it?
        boolean tbAllowDelete = (newres.resource_id > 0
                && user.checkSecurity(32771, newres.resource_id, "tok_Delete"));
    
        // Only a deletable resource gets the event count and the reassignment dropdown, which
        // lists every usable resource except this one; for example, if the user can use resources
        // 3 and 5 and is editing 5, only 3 is offered, and if 5 is the only one, the option count
        // is 0 and eventsDD is dropped.
        if (tbAllowDelete) {
            nEventsToResetLocationOnThisResource = resource.countEvents(newres.resource_id);
            if (nEventsToResetLocationOnThisResource > 0) {
                //get a list of the resources the user can use for re-assignment of these events
                List items = resource.getItemsUserCanUse(user.user_id);
                if (items.isEmpty() == false) {
                    eventsDD = new DropdownMaker();
                    eventsDD.setName("destination_resource");
                    Iterator i = items.iterator();
                    while (i.hasNext()) {
                        resource item = (resource) i.next();
                        if (item.resource_id != newres.resource_id) {
                            eventsDD.addOption(item.resource_id, item.resource_name);
                        }
                    }
                    // Picking a destination ticks the element with id rgDeleteWithMove, so
                    // choosing a target also selects that delete option.
                    eventsDD.addEvent("onchange","document.getElementById('rgDeleteWithMove').checked=true;");
                    if (eventsDD.getOptionCount() == 0) {
                        //if there are no options- then don't say there is.
                        eventsDD = null;
                    }
                }
            }

            //adjust the style to hide the elements that re-move events
            //if necessary
            sbStyle.append("\n<style type=\"text/css\">\n");
            // With no reassignment target, elements of class UseOtherResources are hidden; this
            // style block is written only when delete is allowed.
            if (eventsDD == null) {
                sbStyle.append(".UseOtherResources { display: none; }\n");
            }
            sbStyle.append("</style>\n");
        }

        // Manage-security needs a saved resource, the tok_ManageSecurity token and an active
        // resource, so inactive records never show that icon or button.
        boolean tbAllowAdd = user.checkSecurity(32771, -1, "tok_Add");
        boolean tbAllowManageSecurity = (newres.resource_id > 0
                && user.checkSecurity(32771, newres.resource_id, "tok_ManageSecurity")
                && newres.active);
        //-------------- Print Form --------------------------------

        PrintWriter pw = getPrintWriter(req, resp);
        // sbStyle is empty unless delete is allowed, so the extra style rules only appear in that
        // case.
        pw.println(getHtml5Tag(res.getLocale().getLanguage()) + getHeadBlock(sTitle, getDijitCSS() + sbStyle.toString()));
        pw.println(getBodyTag("plain", "onload=\"registerChangeHandler(document.frmEResource,'" + res.getString("FormNavWarning") + "');\"" ));
        pw.println(getInternalHeader(locale,res));

        pw.println("<BR><BR><BR>");

        pw.println(getDijitScriptAMD(locale, "dijit/Dialog"));
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/manage-security-popper.js\"></SCRIPT>");

        // The form posts back to this servlet, where doPost reads btnSubmit, resource_id and the
        // two move fields.
        pw.println("<FORM Name=frmEResource Method=Post ACTION=\"EditResource.html\">");
        // Both move fields are written empty; doPost treats a non-null move_action as the choice
        // of what to do with the resource's events on delete.
        pw.println("<input type=hidden name=\"move_action\" value=\"\">");
        pw.println("<input type=hidden name=\"move_destination_id\" value=\"\">");

        // The hidden id tells doPost which record to act on; an add form carries 0 or -1 here.
        pw.println("<INPUT TYPE=Hidden name=\"resource_id\" Value=\""
                + newres.resource_id + "\">");
        pw.println(getMessageDialog(sMessage, res.getString("Notice")));
        pw.println("<TABLE Class=FormWrapper>"
                + "<TR><TH Class=Title>" + sTitle
                + "<DIV Class=IconContainer>");
 
        // The toolbar icons click the hidden form buttons by id, so each icon submits the same
        // localized btnSubmit value as its button.
        pw.println(CSSIcons.getLinkIcon("folder.up",
                "ListResources.html", res.getString("ReturnResourceList")));

        // The calendar link appears only for a saved resource, because it needs a real
        // resource_id.
        if (newres.resource_id > 0) {
            String sViewCalTitle = new MessageFormat(
                    res.getString("ViewCalendar")).format(
                    new Object[]{htmlEncode(MHUtil.NVL(newres.resource_name))},
                    new StringBuffer(), null).toString();
            pw.println(CSSIcons.getLinkIcon("monthcal",
                    "View.html?integral=1&amp;resource_id=" + newres.resource_id,
                    sViewCalTitle));
        }

        pw.println(CSSIcons.getIcon("save",
                "document.getElementById('IDbtnSaveChanges').click()", res.getString("Save")));

        if(tbAllowManageSecurity) {
            pw.println(CSSIcons.getIcon("lock",
                    "document.getElementById('IDbtnManageSecurity').click();", res.getString("ManageSecurity")));
        }
        // The delete and add icons appear only with permission; the matching buttons are still
        // written below but disabled.
        if (tbAllowDelete) {
            pw.println(CSSIcons.getIcon("delete_x", "document.getElementById('IDbtnDelete').click();", res.getString("Delete")));
        }
        if (tbAllowAdd) {
            pw.println(CSSIcons.getIcon("new", "document.getElementById('IDbtnAddResource').click();", res.getString("AddResource")));
        }
        pw.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RESOURCE_MANAGEMENT, res));

        pw.println(getCssHelpLink("EditResource.htm", CSSIcons.ICONSIZE_NORMAL, res));
        pw.println("</DIV></TH></TR>"
                + "<TR><TD>");
        pw.println("<TABLE CLASS=WrappedForm>");

        //if item is inactive everything should be marked in-active.
        String sINACTIVE = !newres.active? " disabled ": "";

        // The ID row is shown only for saved records.
        if (newres.resource_id > 0) {
            pw.println("<TR><TH SCOPE=row>" + res.getString("ID") + "</TH><TD>" +
                    newres.resource_id + "</TD></TR>");
        }

        //get the list of resource types user can use and select current one
        DropdownMaker dd = new DropdownMaker();
        // The type list holds only types the user can use, with the resource's current type
        // preselected.
        dd.addAll(resourcetype.getItemsUserCanUse(user.user_id));
        dd.setName("resource_type_id");
        dd.setID("idResourceType");
        dd.setCurrentValue(newres.resource_type_id);
        if (newres.active == false) {
            dd.setAttribute("disabled", "");
        }

        pw.println("<TR><TH><LABEL FOR=\"idResourceType\">" + res.getString("ResourceType")
                + "</LABEL></TH><TD>");
        // With resource attributes enabled, changing the type submits the form as a save, so the
        // page re-renders showing the new type's attribute fields.
        if (WebApp.isFeatureEnabled(Feature.RESOURCE_ATTRIBUTES)) {
            dd.addEvent("onchange", "document.getElementById('IDbtnSaveChanges').click();");
        }
        pw.println(dd.toString());
        pw.println("</TD></TR>");

        // MAXLENGTH comes from getColumnDisplaySize for resource_name, with 64 passed as its
        // second argument; sINACTIVE disables the field for inactive resources.
        pw.println("<TR id=IDResourceNameRow><TH><LABEL FOR=txtResource_Name>" + res.getString("Name") + "</LABEL></TH><TD>"
                + "<Input AUTOFOCUS REQUIRED Class=WideInput ID=txtResource_Name Name=resource_name type=Text Size=40 Value=\""
                + htmlEncode(MHUtil.NVL(newres.resource_name)) + "\" " + sINACTIVE + "MAXLENGTH=\""
                + newres.getColumnDisplaySize("resource_name", 64) + "\"></TD></TR>");
        // Quantity on hand is a required whole number of 0 or more, and unlike most fields it is
        // not disabled for inactive resources.
        pw.println("<tr id=IDQtyOHRow><th><label for=txtQtyOH>" + res.getString("QtyOH")
                + "</label></th><td><input name=qty_oh id=txtQtyOH "
                + "type=number min=0 step=1 value=\"" + newres.qty_oh + "\" required></td></tr>");

        // A blank "none" option comes first, followed by the locations the user holds tok_Use on;
        // the current value is set only when location_id is non-null, so a null location leaves
        // the blank option selected.
        DijitFilteringSelectAMD selLocation = new DijitFilteringSelectAMD();
        selLocation.addOption("", res.getString("NoneParen"));
        Vector vLocations = location.getItemsUserHasTokenFor(user.user_id, "tok_Use");
        selLocation.setName("location_id");
        selLocation.setID("IDselLocation");
        selLocation.addAll(vLocations);
        if (newres.active == false) {
            selLocation.setAttribute("disabled", "");
        }
        if (newres.location_id != null) {
            selLocation.setCurrentValue(newres.location_id.intValue());
        }
        pw.println("<TR><TH><LABEL FOR=IDselLocation>" + res.getString("Location") + "</LABEL></TH><TD>" + selLocation.toString() + "</TD></TR>");

        // The box is unchecked only for a saved, inactive resource, so an add form always starts
        // checked.
        pw.println("<TR><TH ALIGN=LEFT><LABEL FOR=chkActive>" + res.getString("Active") + "</LABEL></TH><TD><INPUT TYPE=CHECKBOX NAME=active ID=chkActive VALUE=\"1\""
                + (newres.active == false && newres.resource_id > 0 ? "" : " CHECKED") + "></TD></TR>");
        // Any non-zero resource_shared shows as checked; since browsers do not send unchecked
        // boxes, doPost sets the field to 0 when the parameter is missing.
        pw.println("<TR id=IDResourceSharedRow><TH><LABEL FOR=idresource_shared>" + res.getString("SharedResource") + "</LABEL></TH><TD><INPUT TYPE=CHECKBOX NAME=resource_shared ID=idresource_shared VALUE=\"1\""
                + (newres.resource_shared == 0 ? "" : " CHECKED") + sINACTIVE + "></TD></TR>");
        pw.println("<TR><TH><LABEL FOR=idDescription>" + res.getString("Description")
                + "</LABEL></TH><TD><textarea class=WideInput name=description id=idDescription rows=10 cols=10"
                + sINACTIVE + ">" + htmlEncode(MHUtil.NVL(newres.description)) + "</textarea></td></tr>");

        // Attribute definitions come from the type's properties as Name.<i>, <name>.Caption,
        // <name>.DataType and <name>.Values, and the resource's stored values are keyed by name;
        // for example, Name.0=Color with Color.DataType=dropdown renders a field named
        // cfattrColor.
        if (newres.active && WebApp.isFeatureEnabled(Feature.RESOURCE_ATTRIBUTES)) {
            resourcetype rt = new resourcetype(newres.resource_type_id);
            int attrCount = rt.getAttributeCount();
            if (attrCount > 0) {
                Properties rtProps = rt.getAttributesAsProperties();
                Properties rProps = newres.getAttributesAsProperties();
                for (int i = 0; i < attrCount; i++) {
                    String sName = rtProps.getProperty("Name." + i);
                    // An index without a Name entry is skipped, so gaps in the numbering leave no
                    // empty rows.
                    if (sName != null) {
                        pw.println("<TR><TH><LABEL FOR=\"id" + CUSTOM_ATTRIBUTE_PREFIX + sName + "\">" + rtProps.getProperty(sName + ".Caption") + "</LABEL></TH><TD>");
                        String sDataType = rtProps.getProperty(sName + ".DataType");
                        String sRValue = rProps.getProperty(sName);
                        // A missing stored value becomes an empty string, so each widget gets a
                        // non-null current value.
                        if (sRValue == null) {
                            sRValue = "";
                        }
                        // Integer attributes get a spinner over the full int range.
                        if ("integer".equals(sDataType)) {
                            DijitNumberSpinnerAMD nSpinner = new DijitNumberSpinnerAMD(sRValue, locale);
                            nSpinner.setName(CUSTOM_ATTRIBUTE_PREFIX + sName);
                            nSpinner.setID("id" + CUSTOM_ATTRIBUTE_PREFIX + sName);
                            nSpinner.setMinValue(Integer.MIN_VALUE);
                            nSpinner.setMaxValue(Integer.MAX_VALUE);
                            nSpinner.setStyle("width: 8em; font-size: 14pt; font-weight: normal;");
                            pw.println(nSpinner.toString());
                        } else if ("logical".equals(sDataType)) {
                            DropdownMaker ddb = new DropdownMaker();
                            ddb.setName(CUSTOM_ATTRIBUTE_PREFIX + sName);
                            ddb.setID("id" + CUSTOM_ATTRIBUTE_PREFIX + sName);
                            ddb.addOption(res.getString("No"));
                            ddb.addOption(res.getString("Yes"));
                            ddb.setCurrentValue(sRValue);
                            pw.println(ddb.toString());
                        } else if ("dropdown".equals(sDataType)) {
                            DropdownMaker dda = new DropdownMaker();
                            dda.setName(CUSTOM_ATTRIBUTE_PREFIX + sName);
                            dda.setID("id" + CUSTOM_ATTRIBUTE_PREFIX + sName);
                            // Values are split on commas and trimmed, so "Red, Blue" gives the
                            // options Red and Blue; with no Values property, "" splits into one
                            // empty option.
                            String[] aValues = rtProps.getProperty(sName + ".Values", "").split(",");
                            for (String sValue : aValues) {
                                dda.addOption(sValue.trim());
                            }
                            dda.setCurrentValue(sRValue);
                            pw.println(dda.toString());
                        } else {
                            // Any other data type aborts the page with an exception after part of
                            // the HTML has already been written.
                            throw new IllegalStateException("Unknown Value: " + sDataType + " for attribute " + sName + " type.");
                        }

                        pw.println("</TD></TR>");
                    }
                }
            }
        }

        // The last-updated row uses the log entry at index 0, formatted LONG/LONG in the user's
        // display time zone, and links to the object's audit trail.
        if (newres.resource_id > 0) {
            //if there is a last modified event then put the last updated and who did it
            //information in the table.
            List ale = LogEntry.getEntriesForObject(32771, newres.resource_id);
            if (ale.isEmpty() == false) {
                DateFormat df = WebApp.getDateTimeFormat(DateFormat.LONG,
                        DateFormat.LONG, locale);
                df.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(req, user)));

                LogEntry le = (LogEntry) ale.get(0);
                pw.println("<TR><TH SCOPE=\"row\">"
                        + res.getString("LastUpdated") + "</TH><TD>"
                        + df.format(le.twhen) + " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries("
                        + 32771 + "," + newres.resource_id
                        + ");\">" + res.getString("AuditTrail") + "</A></TD></TR>");
            }
        }
        pw.println("</TABLE>");

        pw.println("</TD></TR>");

        // The button's value is the localized SaveChanges label, and doPost compares btnSubmit
        // against that same string to decide what to do.
        pw.println("<TR><TH Class=Controls><INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\" " 
                + " ACCESSKEY=\"" + res.getString("SaveAccessKey") + "\" VALUE=\"" 
                + res.getString("SaveChanges") + "\">");

        if (tbAllowManageSecurity) {
            pw.println("<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity("+Integer.toString(32771)+","
                    +Integer.toString(newres.resource_id)+");\" VALUE=\""+ res.getString("ManageSecurity") + "\">");
        }

        // formnovalidate lets delete submit even when required fields are empty; with events
        // present, the click opens confirmDialog instead of confirm(), and the button is disabled
        // without tok_Delete.
        pw.println("&nbsp;<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\""
                + res.getString("Delete") + "\" onClick=\"return " +
                (nEventsToResetLocationOnThisResource == 0
                ? "confirm('" + res.getString("DeleteConfirmMsg")
                    + "');" : "displayConfirmationDialog(confirmDialog);") + ";\""
                    + (tbAllowDelete == false ? " DISABLED" : "") + ">");
        // The add button saves the current form first; doPost then shows a blank form that keeps
        // the resource type.
        pw.println("&nbsp;<INPUT ID=IDbtnAddResource TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\""
                + res.getString("AddResource") + "\"" + (tbAllowAdd == false ? " DISABLED" : "")
                + ">");

        pw.println("</TH></TR>");

        // The site help row is written only when there is non-empty help text.
        String sSiteHelpText = getSiteHelp(req, locale);
        if (sSiteHelpText != null && sSiteHelpText.length() > 0) {
            pw.println("<TR><TD>" + sSiteHelpText + "</TD></TR>");
        }
        pw.println("</TABLE>");

        pw.println("</FORM>");

        // The confirmation template fills {0} with a 6-character validation code, {1} with the
        // destination dropdown and {2} with the event count, e.g. "4"; when eventsDD is null, {1}
        // is left unreplaced and the UseOtherResources rule written earlier hides those elements.
        if (tbAllowDelete && (nEventsToResetLocationOnThisResource > 0)) {
            //confirmation dialog for a resource that still has events
            MHBuffer sbInstructions = new MHBuffer(
                    getInstructions("DeleteResourceConfirm.html",
                    locale, res));
            
            sbInstructions.replace("{0}",ValidationCode.generateValidationCode(WebApp.getRandom(), 6));
            if (eventsDD != null) {
                sbInstructions.replace("{1}",eventsDD.toString());
            }
            
            sbInstructions.replace("{2}",Integer.toString(nEventsToResetLocationOnThisResource));

            pw.println(sbInstructions.toString());
        }

        pw.println(UserMenu.getMenuJS(req.getSession(), res, user));
        // SAVE_STATUS is the request attribute that doPost sets to "OK" after a save or a
        // mark-inactive.
        pw.println(getSaveMsg(req,(String) req.getAttribute("SAVE_STATUS")));

        // The current resource is passed to getTour under the key "Object".
        Map vtaginfo = new HashMap();
        vtaginfo.put("Object", newres);

        //get the tour html (if required) and output it
        Tour t = getTour(req.getSession(), user, vtaginfo);
        if (t != null) {
            // The tour text gets an extra ObjectTypeName string on top of the normal bundle.
            ExtensibleResourceBundle erb = new ExtensibleResourceBundle(res);
            erb.setString("ObjectTypeName", res.getString("Resource"));
            pw.println(t.toString(erb));
        }

        pw.println("</BODY></HTML>");
        pw.close();
    }

    /**
     * Attribute inputs are named with this prefix plus the attribute name, and saveAttributes
     * reads them back by the same names.
     */
    private static final String CUSTOM_ATTRIBUTE_PREFIX = "cfattr";

    /**
     * For each attribute name of the resource's current type, this reads the prefixed parameter;
     * integer types are parsed again with 0 as the fallback, other types are kept as text, and
     * absent parameters are left out of the properties handed to setAttributeProperties. doPost
     * calls it after setObjectFieldsFromRequest, so the type used is the one on the object at that
     * point.
     */
    private void saveAttributes(resource res, ParameterParser pp) {
        if (WebApp.isFeatureEnabled(Feature.RESOURCE_ATTRIBUTES) == false) {
            return;
        }

        resourcetype rt = new resourcetype(res.resource_type_id);
        Properties rp = new Properties();
        List<String> names = rt.getAttributeNames();
        for (String sName : names) {
            String sDataType = rt.getAttributeType(sName);
            String sRValue = pp.getParameter(CUSTOM_ATTRIBUTE_PREFIX + sName);
            if (sRValue != null) {
                if ("integer".equals(sDataType)) {
                    rp.setProperty(sName, Integer.toString(pp.getIntParameter(CUSTOM_ATTRIBUTE_PREFIX + sName, 0)));
                } else {
                    rp.setProperty(sName, sRValue);
                }
            }
        }
        res.setAttributeProperties(rp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        User user = getUser(req, resp);
        if (user == null) {
            return;
        }
        ParameterParser pp = new ParameterParser(req, "UTF-8");
        // -1 marks a missing id, which sends the request to the initial-load path at the end
        // unless it fails the add check first.
        int nResourceID = pp.getIntParameter("resource_id", -1);

        // Any id below 1 is an add and needs tok_Add.
        if (nResourceID < 1 && user.checkSecurity(32771,-1,"tok_Add") == false) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String sClicked = pp.getParameter("btnSubmit");

        String sMessage = null;
        // Form actions need both a clicked button and a resource_id; otherwise the method falls
        // through to render a fresh add form.
        if (sClicked != null && nResourceID != -1) {

            // Existing records need tok_Edit for every button action, including delete.
            if (nResourceID > 0 && user.checkSecurity(32771, nResourceID, "tok_Edit") == false) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            Locale l = getNegotiatedLocale(req);
            ResourceBundle res = getResourceBundle(l);
            Logger logger = new Logger(user, res);
 
            // This object receives the mark-inactive change, the request fields on save, and is
            // what doGet renders afterwards.
            resource updateRes = new resource(nResourceID);
            //Note: more will be done here later on in this method. this object will be
            //   the one updated and stored. 
            if (res.getString("Delete").equals(sClicked) && user.checkSecurity(32771, nResourceID, "tok_Delete")) {
                //special code to handle removal of resource with events associated with it.
                String sAction = pp.getParameter("move_action");

                // This runs only for the Delete label with tok_Delete; without that token nothing
                // is deleted, and since the label matches neither save label the form is simply
                // shown again.
                try {
                    boolean tbDoDeleteNow = true;
                    // A null move_action means the delete goes ahead at once, as when the resource
                    // had no events and only confirm() was used.
                    if (sAction != null) {
                        //there is an action attribute on the form indicating how to
                        //handle the events owned by this resource.
                        //need to handle the different possibilities
                        if ("MarkInactive".equals(sAction)) {
                            // Mark-inactive keeps the record: the edit is logged before update(),
                            // no delete happens, and the form re-renders showing the inactive
                            // resource.
                            updateRes.active = false;
                            logger.logEdit(updateRes);
                            updateRes.update();
                            req.setAttribute("SAVE_STATUS","OK");
                            tbDoDeleteNow = false;
                        } else if ("ChangeResource".equals(sAction)) {
                            // The destination must be among the resources the user can use,
                            // checked against the server-side list rather than the dropdown,
                            // otherwise the request gets 403.
                            int nDestinationID = pp.getIntParameter("move_destination_id");
                            boolean tbDestinationAllowed = false;
                            for (Object o : resource.getItemsUserCanUse(user.user_id)) {
                                if (((resource) o).resource_id == nDestinationID) {
                                    tbDestinationAllowed = true;
                                }
                            }
                            if (tbDestinationAllowed == false) {
                                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                                return;
                            }
                            resource.changeResource(nResourceID, nDestinationID);
                            tbDoDeleteNow = true;
                            
                            //log actions for both objects
                            resource destinationRes = new resource(nDestinationID);
                            sMessage = new MessageFormat(
                                            res.getString("MoveEventsToResourceFromResource")).format(
                                            new Object[] {updateRes.resource_name, destinationRes.resource_name},
                                            new StringBuffer(), null).toString();
                            // The move message is logged on both resources; the redirect after the
                            // delete means it is never shown on a page.
                            logger.logObjectMessage(updateRes,sMessage);
                            logger.logObjectMessage(destinationRes, sMessage);
                        } else if ("RemoveResource".equals(sAction)) {
                            // Events are moved with Integer.MIN_VALUE as the destination id, then
                            // the resource is deleted.
                            resource.changeResource(nResourceID, Integer.MIN_VALUE);
                            tbDoDeleteNow = true;
                            sMessage = new MessageFormat(
                                            res.getString("ResourceRemoved")).format(
                                            new Object[] {updateRes.resource_name}, new StringBuffer(), null).toString();
                            logger.logObjectMessage(updateRes,sMessage);
                        } else {
                        // An unknown action is not caught by the SQLException handler, so it
                        // propagates out of doPost.
                        throw new IllegalStateException("Unhandled value for sAction in EditResource. Value=[" + sAction + "]");
                    }
                    }

                    // After a successful delete the browser is redirected to the resource list, so
                    // nothing is rendered here.
                    if (tbDoDeleteNow) {
                        //delete the resource
                        resource.delete(nResourceID);
                        logger.logDelete(updateRes);
                        resp.sendRedirect("ListResources.html");//return to list of resources
                        return;//now finished.
                    }
                } catch (SQLException sqle) {
                    // On a database error the message box is shown on the re-rendered edit form
                    // and the failure is written to the application log.
                    sMessage = "<br><br><div class=MessageBox>"
                            + res.getString("SQLErrRITypes")
                            + "</div><br><br>";
                    WebApp.log("Error Deleting Resource: " + nResourceID +
                                " sAction=" + sAction, sqle);
                }
            }//delete handled.

            // Both labels save the form; AddResource additionally clears the form afterwards.
            if (res.getString("SaveChanges").equals(sClicked) ||
                    res.getString("AddResource").equals(sClicked)) {

                setObjectFieldsFromRequest(req, updateRes, pp);
                // An unchecked shared box sends no parameter, so its absence is stored as 0.
                if (pp.parameterPresent("resource_shared") == false) {
                    updateRes.resource_shared = 0;
                }

                saveAttributes(updateRes, pp);

                try {
                    //update the information
                    if (WebApp.checkSafety(updateRes, user)) {
                        // Whether the record is new is captured before update(), because after
                        // update() the record's resource_id is used to set permissions.
                        boolean tbNew = updateRes.resource_id <= 0;
                        if (!tbNew) {
                            logger.logEdit(updateRes);
                        }
                        updateRes.update();
                        if (tbNew) {
                            // New records get creator and group default permissions; in
                            // MinimalSecurityMode the public user also gets access when its id is
                            // above 0.
                            objectsecurity.setCreatorDefaultPermissions(32771, updateRes.resource_id, user);
                            objectsecurity.setGroupDefaultPermissions(32771, updateRes.resource_id, user.user_id);
                            if (WebApp.getBooleanProperty("MinimalSecurityMode")) {
                                //give the public user access to the new resource
                                if (WebApp.getPublicUserID(req) > 0) {
                                    objectsecurity.setEntityPermissions(2, WebApp.getPublicUserID(req), 32771,
                                            updateRes.resource_id, false);
                                }
                            }
                            logger.logCreate(updateRes, null);
                        }
                        // This message replaces any earlier one, and SAVE_STATUS is set only when
                        // the user has preference 2 set.
                        sMessage = getMaxMessage(32771,res, user);
                        if (user.isPrefSet(2)) {
                            req.setAttribute("SAVE_STATUS","OK");
                        }
                    }
                } catch (SQLException sqle) {
                    sMessage = sqlExceptionToMessage(sqle, null, res);
                }

                if (res.getString("AddResource").equals(sClicked)) {
                    //In case they hit the add button, reload the form as for an add.
                    //keep the resource type
                    resource blankres = new resource();
                    // After Add, the form shows a blank resource with the same type preselected;
                    // e.g. saving a type-7 resource opens a new form with type 7 selected.
                    blankres.resource_type_id = updateRes.resource_type_id;
                    updateRes = blankres;       
                }
            }
            // Re-rendering from the in-memory object keeps the submitted values on screen even
            // when the save failed; doGet checks permissions again.
            doGet(req, resp, sMessage, updateRes);
            return;
        }
        //initial load
        resource res = new resource();
        // Initial load: an optional resource_type_id parameter preselects the type on a blank add
        // form.
        if (req.getParameter("resource_type_id") != null) {
            res.resource_type_id = pp.getIntParameter("resource_type_id");
        }
        doGet(req, resp, null, res);
    }

}
