package com.milator.cdaily.servlet;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.ItemSaveResult;
import com.milator.cdaily.business.ResourceConflict;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.support.xml.XMLInputTab;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.w3c.dom.Node;

/**
 * Servlet to edit an item on the calendar. This can also be used for adding a
 * new item
 */
public class EditItem extends CalServlet {

    protected static final int NOTIFICATION_TYPE_APPROVAL = 1;
    protected static final int NOTIFICATION_TYPE_EDIT = 2;
    protected static final int NOTIFICATION_TYPE_DELETE = 3;
    protected static final int NOTIFICATION_TYPE_ADD = 4;
    public static final String CURR_CAL_ITEM = "currCalItem";
    protected static final String ADDED_ATTACHMENTS = "AddedAttachments";
    protected static final String MOVER_ADAPTIVE_ATTRIBUTE = "ResourceMoverAdaptive";

    private String cHeader, cFooter;
    private static final boolean DEBUG_THUMBS = false;

    /**
     * Standard initialization to replace the general init.
     */
    @Override
    public void init() {
        cHeader = getInitParameter("DefaultHeaderFile");
        if (cHeader == null) {
            cHeader = WebApp.getProperty("DefaultHeaderFile");
        }
        cFooter = getInitParameter("DefaultFooterFile");
        if (cFooter == null) {
            cFooter = WebApp.getProperty("DefaultFooterFile");
        }
    }

    private String getHeaderFileName(calendar cal) {
        return (cal.header_file == null ? cHeader : cal.header_file);
    }

    private String getFooterFileName(calendar cal) {
        return (cal.footer_file == null ? cFooter : cal.footer_file);
    }

    /**
     * Check the request to see if the item to edit is specified and if the user
     * has permissions to view that item.
     *
     * @param request the http request
     * @param response the http response
     *
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doGet(request, response, null);
    }

    /**
     * @param request the http request
     * @param response the http response
     * @param newItem an existing calitem to use (a link for example, or copy item)
     * @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response,
            calitem newItem)
            throws IOException {
        Locale locale = getNegotiatedLocale(request);
        boolean customFields = WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) || WebApp.isComponentLicensing();
        ResourceBundle resources = getResourceBundle(locale);
        ParameterParser pp = new ParameterParser(request, "UTF-8");
        pp.setTimeFormat24("24".equals(WebApp.getProperty("TimeFormat")));
        int cal_item_id = pp.getIntParameter("cal_item_id", -1);
        final User user = getUser(request, response, true);
        if (user == null) {
            return;
        }
        //
        // make sure the user is logged in unless public add is enabled.
        //
        if (!user.isEnabled() && !WebApp.isFeatureAvailable(Feature.PUBLIC_ADD)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        calitem citem = newItem;
        //
        // if we haven't been handed a calendar
        //
        if (citem == null) {
            if (cal_item_id > 0) {
                //
                // Make sure the item is loaded
                //
                citem = new calitem(cal_item_id);
                if (citem.cal_item_id != cal_item_id) {
                    citem = null;
                }
            } else {
                //
                // new item - make sure we can add to the calendar
                //
                if (objectsecurity.doesUserHaveTokenForAnyInstance(user.user_id,
                        32768, "tok_Use")) {
                    citem = setupNewEvent(request, locale, user);
                }
            }
            if (citem == null) { // not defined at all or no permissions
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }
        // set up
        //
        PrintWriter out = getPrintWriter(request, response);
        //
        // If the request direction is to do an edit to a recurring series (rather
        // than just the current instance), we have to modify the citem we pulled from
        // the database to be specific to the instance.
        //
        // see that only allowed users add anything
        //
        String statusMessage = null;
        boolean userAbleToSaveItem = user.isEnabled();
        if (pp.parameterEquals("editseries", "1") && userAbleToSaveItem) {
            citem = calitem.getSpecificEditInstance(citem, new SaneDate(pp.getIntParameter("instance")), user.user_id);
        } else if (pp.parameterEquals("editseries", "2")) {
            citem = calitem.getNewSeriesStart(citem, new SaneDate(pp.getIntParameter("instance")), user, resources);
        } else if (pp.parameterEquals("editseries", "3") && userAbleToSaveItem) {
            //
            // being deleted - we may need to set this up so that it gets permission to
            // get into the deletion process...
            //
        } else if (pp.parameterPresent("dupeevent")) {
            //
            // Copying the item to set up for a new addition.
            //
            //
            // check for security first.
            //
            if (!citem.canUserSeeThis(user.user_id)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            citem = citem.copyEvent();
            citem.parent_item = 0;  // make sure we have no parent.
            citem.link_type = 0; // make sure not a link
            statusMessage = resources.getString("EventCopied");
            //
            //
            // set the owner
            //
            citem.owner = user.user_id;  // take ownership
            setCopiedResourceApprovalsToDefault(citem);
            request.setAttribute("SAVE_STATUS", "COPIED");
        } else if (pp.parameterPresent("new_link") && userAbleToSaveItem) {
            //
            // this is a linked item - so we can only set it up for linking.
            //
            citem = calitem.createLinkedSetupItem(citem);
        }
        //
        // make sure the user has permissions to edit this calendar
        // item.
        //
        if (!citem.canUserEditItem(user)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        //
        // for any open fields, we'll need a tab
        //
        setContentType(response);
        setNoCache(response);
        List<caltabs> tabs;
        String tabOnLoadCalls = null;
        Map<caltabs, XMLInputTab> xmlitabs = null;
        if (customFields) {
            calendar cal = new calendar(citem.calendar_id);// checked earlier
            tabs = cal.getTabs();
            if (!tabs.isEmpty()) {
                xmlitabs = new HashMap<>();
                for (caltabs tab : tabs) {
                    XMLInputTab xmlitab = new XMLInputTab(tab.xml_doc);
                    xmlitabs.put(tab, xmlitab);
                    String onLoadCall = xmlitab.getEventsAsString(1);
                    if (onLoadCall != null) {
                        tabOnLoadCalls = tabOnLoadCalls == null ? onLoadCall : tabOnLoadCalls + onLoadCall;
                    }
                }
            }
        } else {
            tabs = new ArrayList<>();
        }
        //
        // set up the page - this is a cut down page with no headers or footers
        // it assumes to be inside a frame.
        //
        String hFileName = getHeaderFileName(new calendar(citem.calendar_id));  // checked earlier
        if (!user.isEnabled() && hFileName != null) {
            out.println(addRobotsMetaForView(getHeader(request, hFileName, locale, resources), null));
            out.println("<!--");
            out.println(getGeneratorMeta());
            out.println("-->");
        } else {
            out.println(getHtml5Tag(resources.getLocale().getLanguage()));
            out.println(getHeadBlock(resources.getString(citem.cal_item_id > 0 ? "EditCalendarItem" : "AddItem"),
                    getDijitCSS("dojox/editor/plugins/resources/css/PasteFromWord.css", "dojox/form/resources/FileUploader.css",
                            "dojox/editor/plugins/resources/css/LocalImage.css")));
            out.println(getBodyTag(
                    (citem.link_type == 2 ? "MHEILinked " : "") + "plain", tabOnLoadCalls));
        }
        //
        // Load the scripts
        //
        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/formchange.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/popWindows.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/mover.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/EditItem.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/CalendarChangeAJAX.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/intro.min.js\"></script>");
        if (user.isEnabled()) {
            //
            // set up the page header
            //
            out.println(getInternalHeader(locale, resources));
            out.println("<BR>");
        } else {
            String hFile = CalHelper.getResourceText("/instructions", "EditItemHeading.html", locale,
                    getServletContext(), resources);
            out.println(hFile);
        }
        //
        // create the calendar item edit form
        //
        out.println(getDijitEditorScriptAMD(locale, "dijit/Dialog", "dijit/form/NumberSpinner", "dijit/Editor",
                "dijit/_editor/plugins/AlwaysShowToolbar", "dijit/_editor/plugins/FontChoice",
                "dijit/_editor/plugins/TextColor", "dijit/_editor/plugins/LinkDialog", "dijit/_editor/plugins/NewPage",
                "dijit/_editor/plugins/ViewSource", "dojox/editor/plugins/AutoUrlLink",
                "dojox/editor/plugins/PasteFromWord", "dojox/editor/plugins/LocalImage"));
        //
        // scripts referenced by the custom form tabs
        //
        if (!tabs.isEmpty()) {
            out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/CustomPicker.js\"></script>");
            for (XMLInputTab xmlitab : xmlitabs.values()) {
                Node scripts[] = XMLBase.getElementNodes(xmlitab.getTabNode(), "ScriptURL");
                for (int scriptIndex = 0; scriptIndex < scripts.length; scriptIndex++) {
                    Node script = scripts[scriptIndex];
                    String mimetype = XMLBase.getAttributeValue(script, "mimetype", "text/javascript");
                    String scriptURL = XMLBase.getNodeText(script);
                    out.println("<script type=\"" + mimetype + "\" src=\"" + scriptURL + "\"></script>");
                }
            }
        }
        //
        // write the custom javascript code
        //
        out.println("<script type=\"text/javascript\">");
        //
        // write out the popup alert routine
        //
        out.println("function alertDialog(sMsg) { return alert(sMsg); }");
        //
        // write out a hide routine to hide elements from the AddMe button
        //
        out.println("function hideElement(sID) { document.getElementById(sID).style.display='none';}");
        //
        // add me script
        //
        if (citem.cal_item_id < 1 && user.isEnabled()) {
            out.println("function addMeScript() {");
            if (user.full_name != null) {
                out.println("document.frmEditItem.contact_name.value=\"" + user.full_name.replace("\\", "\\\\")
                        .replace("\"", "\\\"").replace("<", "\\x3C") + "\";");
            }
            if (user.email_address != null) {
                out.println("document.frmEditItem.contact_info.value=\"" + user.email_address.replace("\\", "\\\\")
                        .replace("\"", "\\\"").replace("<", "\\x3C") + "\";");
            }
            out.println("document.getElementById('idBtnAddMe').style.display='none';");
            out.println("}");
        }
        //
        // Initiate the Save Process
        //
        out.println("function initiateSave(){");

        // call the onsubmit function in common use.
        //
        out.println("   if (typeof userSubmitFunc!=\"undefined\") {\n\tif (!userSubmitFunc()) {\n\t\treturn false; \n\t\t}\n\t}");
        out.println("   var result=false;");
        //
        // write out the setupFormFieldsForSave()
        //
        out.println("\tsetupFormFieldsForSave();");
        //
        // check for an already saved event.  If the user's preference for
        // requiring comments is set, pop the comments window.
        //
        // if we have not forced a copy of the item
        //
        if (citem.cal_item_id > 0 && user.isPrefSet(262144)) {
            out.println("\tif (document.getElementById('IDDupeEvent')==null) {");
            out.println("\t\tdijit.registry.byId('SaveCommentsDialog').show();");
            out.println("\t}");
        } else {
            out.println("\tfChanged=false;");
            out.println("\tresult=true;");
        }
        out.println("   return result;");
        out.println("}");
        //
        // then function to set up the form fields for saving
        //
        out.println("function setupFormFieldsForSave(){");
        out.println("saveDojoEditor('IDlong_description',document.frmEditItem.long_description);");
        out
                .println("var iValue=parseInt(getRadioValue(document.frmEditItem.rec_type));");
        out.println("switch (iValue) {");
        out.println("\tcase 3:\t// Onetime");
        out.println("\t\t// do nothing.");
        out.println("\t\tbreak;");
        out
                .println("\tcase 4:\t//\tSpecific Dates ");
        out.println("\t\tdocument.frmEditItem.starting_date.value='';");
        out.println("\t\tdocument.frmEditItem.ending_date.value='';");
        out.println("\t\tbreak;");
        out.println("\tdefault:");
        out
                .println("\t\tdocument.frmEditItem.starting_date.value=document.frmEditItem.recurrence_start.value;");
        out
                .println("\t\tdocument.frmEditItem.ending_date.value=document.frmEditItem.recurrence_end.value;");
        out.println("\t\tbreak;");
        out.println("\t}");
        out.println("   var destInput=document.getElementById('IDHresource_list');");
        out.println("   if (destInput!=null) {");
        out.println("       saveResourcesWithQuantities(document.getElementById('IDselSelresource_list'), destInput);");
        out.println("   }");
        out.println("}");
        //
        // write out the addNewFile routine to add an attachment.
        //
        out.println("function addNewFile(){");
        out.println("   var fe=window.frameElement;");
        out.println("   var sExtra=(fe==null ? '' : '?frameid='+fe.id);");
        out.println("\twindow.open(\"AttachmentProcessor.html\"+sExtra,\"ADDFILE_DLG_\"+(new Date().getTime()),"
                + "\"status=no,location=no,menubar=no,scrollbars=yes,toolbar=no,width=700,height=450,left=\"+getPopLeft(550)+\",top=\"+getPopTop(375));");
        out.println("}");
        //
        // write out the refreshAttachments routine
        //
        out.println("function refreshAttachments(){");
        out.println("\tsetupFormFieldsForSave();");
        out.println("\tfChanged=false;");
        out.println("\tdocument.frmEditItem.refresh_form.value='1';");
        out.println("\tdocument.frmEditItem.submit();");
        out.println("}");
        //
        // need to write a function to save the data in the dojo editor.
        //
        out.println("function saveDojoEditor(editorID,element){");
        out.println("\tvar widget=dijit.registry.byId(editorID);");
        out.println("\tif (widget!=null) element.value=widget.getValue();");
        out.println("}");
        //
        // write the changeSet routine.
        //
        out.println("function changeSet(){");
        out.println("if (!fChanged) {");
        //
        // To lessen confusion, we're graying out some of the icons if we get
        // a change - those without functions
        //
        out.println("   var aIcons=['IDiCalExport','IDcssIconlist','IDcssIconalarm','IDcssIconsocial_media'],i;");
        out.println("   for (i=0; i < aIcons.length; i++) {");
        out.println("\t    var img=document.getElementById(aIcons[i]);");
        out.println("\t    if (img!=null) {");
        out.println("\t        require(['dojo/dom-class'],function(domClass) { domClass.add(img,'DisabledIcon'); });");
        out.println("\t    }");
        out.println("   }");
        out.println("}");
        out.println("fChanged=true;");
        out.println("return true;");
        out.println("}");
        //
        // write the pageLoad function
        //
        out.println("function pageLoad(){");
        out.println("\tregisterChangeHandler(document.frmEditItem,'" + resources.getString("FormNavWarning") + "');");
        out.println("\tif (typeof stateMessage=='function') {");
        out.println("\t\tstateMessage();");
        out.println("\t}");
        try {
            if (citem.anyChanges()) {
                out.println("\tchangeSet();");
            }
        } catch (IllegalAccessException e) { //NOPMD
            // suppress the changeSet and move on.
        }
        out.println("\treturn true;");
        out.println("}");
        out.println("require(['dojo/domReady!'],pageLoad);");
        //
        // popDeleteConfirm
        //
        out.println("function popDeleteConfirm(){");
        out.println("\tdijit.registry.byId('DeleteCommentsDialog').show();");
        out.println("\treturn false;");
        out.println("}");
        //
        // function accept result to save/delete processing
        //
        out.println("function acceptDlgResult(iChoice){");
        out.println("if (iChoice==2) {");
        out.println("\tdocument.frmEditItem.change_comments.value=document.getElementById('IDtaDeleteComments').value;");
        out.println("\tdojo.attr(dojo.byId('IDbtnDelete'),'onclick',null);");
        out.println("\tdocument.getElementById('IDbtnDelete').click();");
        out.println("\t}");
        out.println("if (iChoice==3) {");
        out.println("\tdocument.frmEditItem.change_comments.value=document.getElementById('IDtaSaveComments').value;");
        out.println("\tif (document.getElementById('IDchkNotifyImmediately').checked) {");
        out.println("\t\tdocument.frmEditItem.notify_immediately.value='1';");
        out.println("\t}");
        out.println("\tfChanged=false;");
        out.println("\tdocument.frmEditItem.submit()");
        out.println("\t}");
        out.println("}");
        //
        // copyEvent
        //
        out.println("function copyEvent(){");
        out.println("\tvar newFld=document.createElement('INPUT');");
        out.println("\tnewFld.type='HIDDEN';");
        out.println("\tnewFld.id='IDDupeEvent';");
        out.println("\tnewFld.name='dupeevent';");
        out.println("\tnewFld.value='1';");
        out.println("\tdocument.frmEditItem.appendChild(newFld);");
        out.println("   var destInput=document.getElementById('IDHresource_list');");
        out.println("   if (destInput!=null) {");
        out.println("       saveResourcesWithQuantities(document.getElementById('IDselSelresource_list'), destInput);");
        out.println("   }");
        out.println("\tfChanged=false;");
        out.println("\tdocument.frmEditItem.submit();");
        out.println("\treturn true;");
        out.println("}");
        out.println("function mustSave(){");
        out.println("\talert('" + resources.getString("MustSaveMessage") + "');");
        out.println("\treturn false;");
        out.println("}");
        //
        // expandInternalNotes
        //
        out.println("function expandInternalNotes(){");
        out.println("   require(['dojo/dom','dojo/dom-style','dojo/on'],function(dom,domStyle,on){");
        out.println("   var node=dom.byId('IDInternalNotes');");
        out.println("   domStyle.set(node,\"height\",\"16em\");");
        out.println("   on(node,'focus').remove();");
        out.println("   });");
        out.println("}");
        //
        // close the javascript
        //
        out.println("</SCRIPT>");
        ItemSaveResult theISR = (ItemSaveResult) request.getAttribute(ItemSaveResult.class.getName());
        if (theISR != null && !"1".equals(request.getParameter("refresh_form"))
                && !"1".equals(request.getParameter("dupeevent"))) {
            processISR(citem, user, theISR, true, request, out, resources);
        }
        //
        // finally we can start the form
        //
        out.println(getHTMLForm(citem, tabs, xmlitabs, request, user, locale, resources));
        //
        // now the footer
        //
        //
        // write out additional help information
        //
        out.println(getSiteHelp(request, locale));
        if (user.isEnabled()) {
            String menuJS = UserMenu.getMenuJS(request.getSession(), resources, user);
            out.println(menuJS);
        } else {
            calendar cal = new calendar(citem.calendar_id);  // this was checked earlier
            String fooFileName = getFooterFileName(cal);
            String hFile = CalHelper.getResourceText("/instructions", "EditItemInstructions.html", locale,
                    getServletContext(), resources);
            out.println(hFile);
            if (fooFileName != null) {
                out.println(getFooter(fooFileName, locale, resources));
            }
        }
        //
        // now determine if a startup scripts should be run.
        //
        out.println(getStateMsgFunction(request, statusMessage));
        //
        // Element items to be rendered for JavaScript.
        //
        Map<String, Object> elements = new HashMap<>();
        Object adding;
        if ((adding = request.getAttribute("Adding")) != null) {
            elements.put("Adding", adding);
        }
        if (theISR != null) {
            //
            // See if we have a resource conflict
            //
            for (ItemSaveResult.ConflictRecord conflict : theISR.getConflicts()) {
                if (conflict.cfType.equals(ItemSaveResult.ConflictType.ResourceConflict)) {
                    elements.put("ResourceConflict", Boolean.TRUE);
                }
            }
        }
        Tour tour = getTour(request.getSession(), user, elements);
        if (theISR == null && tour != null) {
            ExtensibleResourceBundle bundle
                    = new ExtensibleResourceBundle(resources);
            bundle.setString("ProductName", WebApp.getBrandingProperties().getProperty("ProductName"));
            out.println(tour.toString(bundle));
        }
        out.println("</BODY></HTML>");
        out.close();
    }

    /**
     * In a copy, approvals will not carry forward. The copier MUST approve any
     * resources that are "approve only".
     *
     * @param citem the item to change the resource approvals on.
     */
    private static void setCopiedResourceApprovalsToDefault(calitem citem) {
        for (calitemresource calRes : citem.getResources()) {
            resource res = new resource(calRes.resource_id);
            if (res.isPreApproved(citem.owner)) {
                calRes.approved = 1;
            } else {
                calRes.approved = 0;
            }
        }

    }

    /**
     * Method to return a help link to a page (that help link is the form tabs)
     *
     * @param calid the calendar id we are on
     * @param tabid the tab id to use
     * @param iconSize the size of the icon, 1 (small) or 8 (large)
     * @param resourceBundle resource bundle strings
     * @return an icon to link to the help URL for the form tab, or empty string
     * (if no help link specified)
     */
    public static String getCustomHelpLink(int calid, int tabid, int iconSize, ResourceBundle resourceBundle) {
        caltabs currTab = caltabs.getTabForCalendar(calid, tabid);
        XMLInputTab xmlitab = new XMLInputTab(currTab.xml_doc);
        String helpURL = xmlitab.getHelpURL();
        if (helpURL == null) {
            return "";
        }
        String cssIcon = null;
        switch (iconSize) {
            case 1:
                cssIcon = "CSSIconSmall";
                break;
            case 8:
                cssIcon = "CSSIconLarge";
                break;
            default:
                break;
        }

        return CSSIcons.getLinkIcon("help", helpURL, resourceBundle.getString("Help"), cssIcon).setAttribute("target",
                "_blank").toString();
    }

    /**
     * Get an Icon (return) for a given return type.
     *
     * @param returnType the return type which will be one of:
     * <ul>
     * <li>Appr[S/M]</li>
     * <li>Appr[L]</li>
     * <li>List[S/M]</li>
     * <li>List[L]</li>
     * <li>ReturnGantt</li>
     * <li>ReturnHome</li>
     * <li>ReturnItemType</li>
     * <li>ReturnPlanner</li>
     * </ul>
     * @param buffer a StringBuffer object we end up writing to.
     * @param resourceBundle a resource bundle object
     */
    private static void getReturnIcon(final String returnType, StringBuffer buffer,
            ResourceBundle resourceBundle) {
        String icon = null;
        if (returnType == null) {
            icon = "monthcal";
        } else if ("ReturnHome".equals(returnType)) {
            icon = "home";
        } else if ("ReturnPlanner".equals(returnType) || "ReturnGantt".equals(returnType)) {
            icon = "gantt";
        } else if (returnType.indexOf("Appr") >= 0 || returnType.indexOf("List") >= 0) {
            icon = "folder.up";
        } else if ("ReturnItemType".equals(returnType)) {
            icon = "folder.up";
        } else {
            icon = "monthcal";
        }
        buffer.append(CSSIcons.getIcon(icon, "document.getElementById('IDbtnReturn').click();", resourceBundle.getString(returnType)).toString());
    }
}
