/*
 * Serves the page for adding or editing one calendar item and handles that page's form posts.
 * doGet finds the item, or takes one handed in, checks the user's rights, then writes the HTML
 * head, the inline JavaScript, any save-result box and the form that getHTMLForm and its row
 * helpers build. doPost chooses a branch from the localized text of btnSubmit: a new-item setup,
 * deleteEvent, a redirect, or monolithicSave. monolithicSave copies the request onto the item,
 * validates it, checks conflicts, stores it and sends notices, and doGet then renders the result.
 * Steps pass state through request attributes (the ItemSaveResult, SEND_ERROR, Adding,
 * LinkedOriginalEvent, ResourceMoverAdaptive) and session attributes (ReturnDestination,
 * ReturnLabel, the editing helper, AddedAttachments). Static helpers also send approver and
 * contact mail, create reminders from a JSON file, and swap description images for local
 * thumbnails.
 */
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
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.security.ReportedSecurityException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.http.HttpSession;
import com.MilaTor.dates.SDWeek;
import com.MilaTor.net.BrowserCapabilities;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.dojo.amd.DijitNumberSpinnerAMD;
import com.MilaTor.string.util;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calcalendar;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemcalendar;
import com.milator.cdaily.business.resourcegroup;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.misc.AdaptiveEditingHelper;
import com.milator.cdaily.support.misc.ResourceMover;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONObject;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitEditorAMD;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.calitemtypes;
import java.util.Iterator;
import com.MilaTor.numeric.MathUtil;
import com.MilaTor.servlet.SelectOption;
import com.MilaTor.servlet.dojo.amd.DijitComboBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitFilteringSelectAMD;
import com.MilaTor.servlet.dojo.amd.DijitTimeTextBoxAMD;
import com.milator.cdaily.business.location;
import com.milator.cdaily.support.MHUtil;
import com.MilaTor.net.URI;
import com.MilaTor.net.mail.MHMail;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.support.threads.MailProcessingThread;
import java.text.NumberFormat;
import java.util.Collections;
import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.support.xml.CustomFieldValidationException;
import com.MilaTor.servlet.DropdownMaker;
import com.milator.cdaily.support.CSSParser;
import com.milator.graphics.ImageHelper;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.MilaTor.io.CommentRemovingReader;
import com.MilaTor.json.JSONUtil;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.support.TourPrecondition;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ListIterator;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import org.json.JSONException;

/**
 * Servlet to edit an item on the calendar. This can also be used for adding a
 * new item
 */
public class EditItem extends CalServlet {

    /**
     * These values match the transaction ids that performApproverNotification receives as
     * p_nTransactionID: 1 approval, 2 edit, 3 delete, 4 add. The calls in this class pass the
     * plain numbers, so changing a constant here does not change which notices are sent.
     */
    protected static final int NOTIFICATION_TYPE_APPROVAL = 1;
    protected static final int NOTIFICATION_TYPE_EDIT = 2;
    protected static final int NOTIFICATION_TYPE_DELETE = 3;
    protected static final int NOTIFICATION_TYPE_ADD = 4;
    public static final String CURR_CAL_ITEM = "currCalItem";
    /**
     * Holds the same text as the session key that monolithicSave reads, and then removes, when a
     * refresh_form post moves uploaded attachments onto the item being edited.
     */
    protected static final String ADDED_ATTACHMENTS = "AddedAttachments";
    /**
     * Holds the same text as the request attribute that getResourcesHTML sets and
     * getResourceQuantityForm reads. Null means no resource section was rendered; TRUE or FALSE
     * picks which quantity interface is written.
     */
    protected static final String MOVER_ADAPTIVE_ATTRIBUTE = "ResourceMoverAdaptive";

    /**
     * Default header and footer file names, set once by init and shared by all requests.
     * getHeaderFileName and getFooterFileName use them only when the calendar names no file of its
     * own; null turns that output off.
     */
    private String cHeader, cFooter;
    private static final boolean DEBUG_THUMBS = false;

    /**
     * Standard initialization to replace the general init.
     */
    @Override
    public void init() {
        // The servlet init parameter wins. The WebApp property is read only when the parameter is
        // missing, and both may be absent, which leaves the field null.
        cHeader = getInitParameter("DefaultHeaderFile");
        if (cHeader == null) {
            cHeader = WebApp.getProperty("DefaultHeaderFile");
        }
        // The footer follows the same rule as the header.
        cFooter = getInitParameter("DefaultFooterFile");
        if (cFooter == null) {
            cFooter = WebApp.getProperty("DefaultFooterFile");
        }
    }

    private String getHeaderFileName(calendar cal) {
        // A calendar's own header_file overrides the servlet default. doGet writes a custom header
        // only for users who are not enabled, and skips it when this returns null.
        return (cal.header_file == null ? cHeader : cal.header_file);
    }

    private String getFooterFileName(calendar cal) {
        // Same fallback for footers; doGet uses it only on the not-enabled path, after the
        // instruction text.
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
        // A null newItem tells the three-argument form to load the item named by cal_item_id, or
        // to set up a new one from the request.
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
        // customFields is also true under component licensing when the feature itself is off, so
        // the tabs still render. In that case monolithicSave reports the missing feature instead
        // of saving the tab fields.
        Locale locale = getNegotiatedLocale(request);
        boolean customFields = WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) || WebApp.isComponentLicensing();
        ResourceBundle resources = getResourceBundle(locale);
        ParameterParser pp = new ParameterParser(request, "UTF-8");
        // Times are parsed as 24-hour only when the TimeFormat property is exactly "24".
        pp.setTimeFormat24("24".equals(WebApp.getProperty("TimeFormat")));
        // -1 when the parameter is absent; the branch below treats any value that is not positive
        // as a request for a new item.
        int cal_item_id = pp.getIntParameter("cal_item_id", -1);
        // A null user ends the request here without writing a page.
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
        // An item handed in by doPost (a fresh setup or the result of monolithicSave) is used as
        // it is, so cal_item_id is read only when none was passed.
        calitem citem = newItem;
        //
        // if we haven't been handed a calendar
        //
        if (citem == null) {
            // A positive id means an existing item; zero or less means the user wants to add one.
            if (cal_item_id > 0) {
                //
                // Make sure the item is loaded
                //
                citem = new calitem(cal_item_id);
                // The constructor loads by id. When no row matches, the loaded id differs from the
                // requested one, and the null set here becomes a 403 below.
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
            // Covers both an id with no stored item and a user with no usable calendar.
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
        // Only enabled users may take the editseries 1 and 3 branches and the new_link branch;
        // editseries 2 and dupeevent are open to anyone who got this far.
        boolean userAbleToSaveItem = user.isEnabled();
        // editseries=1 replaces the series with an item for the single occurrence named by the
        // integer instance parameter, as getSpecificEditInstance builds it for this user.
        if (pp.parameterEquals("editseries", "1") && userAbleToSaveItem) {
            citem = calitem.getSpecificEditInstance(citem, new SaneDate(pp.getIntParameter("instance")), user.user_id);
        } else if (pp.parameterEquals("editseries", "2")) {
            // editseries=2 uses getNewSeriesStart to build the start of a new series from that
            // occurrence, passing the user and the resource bundle along.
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
                // Copying needs only the right to see the item, not to edit it; a user who cannot
                // see it gets 401.
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // The parent, link type and owner are reset on the result below, so the copy starts as
            // a standalone item owned by the current user; it is stored only when the user saves
            // it later.
            citem = citem.copyEvent();
            citem.parent_item = 0;  // make sure we have no parent.
            citem.link_type = 0; // make sure not a link
            statusMessage = resources.getString("EventCopied");
            //
            //
            // set the owner
            //
            citem.owner = user.user_id;  // take ownership
            // Runs after the owner change because each resource's pre-approval is checked against
            // citem.owner; run earlier, it would test the original owner.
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
            // setStatus, not sendError, is used here, so the client gets a 403 with an empty body.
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
        // Each tab's XML is parsed once into an XMLInputTab and kept in xmlitabs; getHTMLForm and
        // appendPageTab reuse these for the form events and the fields.
        if (customFields) {
            calendar cal = new calendar(citem.calendar_id);// checked earlier
            tabs = cal.getTabs();
            if (!tabs.isEmpty()) {
                xmlitabs = new HashMap<>();
                for (caltabs tab : tabs) {
                    XMLInputTab xmlitab = new XMLInputTab(tab.xml_doc);
                    xmlitabs.put(tab, xmlitab);
                    // Event set 1 collects load-time calls for the BODY tag, while set 2, read in
                    // getHTMLForm, goes onto the FORM tag. With two tabs returning "a();" and
                    // "b();", tabOnLoadCalls becomes "a();b();".
                    String onLoadCall = xmlitab.getEventsAsString(1);
                    if (onLoadCall != null) {
                        tabOnLoadCalls = tabOnLoadCalls == null ? onLoadCall : tabOnLoadCalls + onLoadCall;
                    }
                }
            }
        } else {
            // An empty list keeps all tab code below from running; xmlitabs stays null and is read
            // only when tabs is not empty.
            tabs = new ArrayList<>();
        }
        //
        // set up the page - this is a cut down page with no headers or footers
        // it assumes to be inside a frame.
        //
        String hFileName = getHeaderFileName(new calendar(citem.calendar_id));  // checked earlier
        // A user who is not enabled, on a calendar with a header file, gets that header with a
        // robots meta tag and the generator meta hidden in an HTML comment. Everyone else gets the
        // standard HTML5 head with the editor CSS.
        if (!user.isEnabled() && hFileName != null) {
            out.println(addRobotsMetaForView(getHeader(request, hFileName, locale, resources), null));
            out.println("<!--");
            out.println(getGeneratorMeta());
            out.println("-->");
        } else {
            out.println(getHtml5Tag(resources.getLocale().getLanguage()));
            // The title says add or edit depending on whether the item already has an id; a linked
            // setup item (link_type 2) also gets the MHEILinked body class.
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
        // Enabled users get the internal header; everyone else gets the EditItemHeading.html
        // instruction text resolved for the locale.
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
            // The add-me function is written only for new items by enabled users. getGeneralTab
            // renders the idBtnAddMe button that calls it under the same condition.
            out.println("function addMeScript() {");
            if (user.full_name != null) {
                // Backslashes are doubled first so the escapes added next are not doubled again.
                // Quotes and '<' are then escaped to keep the name inside the JavaScript string
                // and the script block; for example a"b becomes a\"b.
                out.println("document.frmEditItem.contact_name.value=\"" + user.full_name.replace("\\", "\\\\")
                        .replace("\"", "\\\"").replace("<", "\\x3C") + "\";");
            }
            if (user.email_address != null) {
                out.println("document.frmEditItem.contact_info.value=\"" + user.email_address.replace("\\", "\\\\")
                        .replace("\"", "\\\"").replace("<", "\\x3C") + "\";");
            }
            // Hides the button after one use so the contact fields are not filled twice.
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
        // Inside initiateSave, a page-supplied userSubmitFunc may cancel the save before
        // setupFormFieldsForSave prepares the fields.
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
            // fChanged is cleared so the unsaved-changes warning does not fire while the page
            // unloads for the submit.
            out.println("\tfChanged=false;");
            out.println("\tresult=true;");
        }
        out.println("   return result;");
        out.println("}");
        //
        // then function to set up the form fields for saving
        //
        out.println("function setupFormFieldsForSave(){");
        // The dijit editor keeps its content outside the form, so its value is copied into the
        // long_description field before posting.
        out.println("saveDojoEditor('IDlong_description',document.frmEditItem.long_description);");
        out
                .println("var iValue=parseInt(getRadioValue(document.frmEditItem.rec_type));");
        // rec_type 3 (one-time) keeps the date fields as typed. Type 4 (specific dates) clears
        // them because its dates come from the exceptions list. Every other type copies the
        // recurrence_start and recurrence_end boxes from getRecurrenceForm into starting_date and
        // ending_date, the names monolithicSave reads.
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
        // When the resource mover exists, the selected resources and their quantities are packed
        // into IDHresource_list. saveResources parses resource_list as JSON when it starts with a
        // brace.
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
            // An item with unsaved field changes, such as one shown again after a save that failed
            // validation, starts in the changed state so the warning applies at once. If
            // anyChanges throws IllegalAccessException, the page simply loads unmarked.
            if (citem.anyChanges()) {
                out.println("\tchangeSet();");
            }
        } catch (IllegalAccessException e) { //NOPMD
            // suppress the changeSet and move on.
        }
        out.println("\treturn true;");
        out.println("}");
        // pageLoad runs once the DOM is ready.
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
        // Choice 3 confirms a save. The comments and the notify-immediately flag go into hidden
        // fields and the form is submitted directly, since initiateSave has already prepared the
        // fields.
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
        // The resource list is packed here too, because calling form.submit() does not run the
        // form's onsubmit handler.
        out.println("\tdocument.frmEditItem.appendChild(newFld);");
        out.println("   var destInput=document.getElementById('IDHresource_list');");
        out.println("   if (destInput!=null) {");
        out.println("       saveResourcesWithQuantities(document.getElementById('IDselSelresource_list'), destInput);");
        out.println("   }");
        out.println("\tfChanged=false;");
        out.println("\tdocument.frmEditItem.submit();");
        out.println("\treturn true;");
        out.println("}");
        // mustSave is the guard the icons call while fChanged is set; it shows an alert and
        // returns false to cancel the link.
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
        // monolithicSave stores its ItemSaveResult under the class name, so one is present only
        // when this render follows a save post.
        ItemSaveResult theISR = (ItemSaveResult) request.getAttribute(ItemSaveResult.class.getName());
        // The result box is skipped for attachment refreshes (refresh_form=1) and for copies
        // (dupeevent=1), whose page shows the EventCopied message instead.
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
        // Enabled users get the menu script; others get the instruction text and, when the
        // calendar has one, the footer.
        if (user.isEnabled()) {
            String menuJS = UserMenu.getMenuJS(request.getSession(), resources, user);
            out.println(menuJS);
        } else {
            calendar cal = new calendar(citem.calendar_id);  // this was checked earlier
            String footerFileName = getFooterFileName(cal);
            String hFile = CalHelper.getResourceText("/instructions", "EditItemInstructions.html", locale,
                    getServletContext(), resources);
            out.println(hFile);
            if (footerFileName != null) {
                out.println(getFooter(footerFileName, locale, resources));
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
        // These keys feed the tour preconditions in CheckEditPreconditions. Adding comes from
        // monolithicSave's request attribute; ResourceConflict comes from the save result.
        Object adding;
        if ((adding = request.getAttribute("Adding")) != null) {
            elements.put("Adding", adding);
        }
        if (theISR != null) {
            //
            // See if we have a resource conflict
            //
            for (ItemSaveResult.ConflictRecord conflict : theISR.getConflicts()) {
                // One resource conflict is enough; later ones store the same value again.
                if (conflict.cfType.equals(ItemSaveResult.ConflictType.ResourceConflict)) {
                    elements.put("ResourceConflict", Boolean.TRUE);
                }
            }
        }
        Tour tour = getTour(request.getSession(), user, elements);
        // A tour is shown only on a plain render; after a save post the results take its place.
        if (theISR == null && tour != null) {
            ExtensibleResourceBundle bundle
                    = new ExtensibleResourceBundle(resources);
            // The tour text can use ProductName from the branding properties in addition to the
            // normal resource strings.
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
        // Each resource on the copy is set to approved=1 only if it is pre-approved for the new
        // owner, and to 0 otherwise; the resource is loaded once per entry.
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
        // Looks up this calendar's tab and parses its XML only to read the help URL; with no URL
        // the result is an empty string.
        caltabs currTab = caltabs.getTabForCalendar(calid, tabid);
        XMLInputTab xmlitab = new XMLInputTab(currTab.xml_doc);
        String helpURL = xmlitab.getHelpURL();
        if (helpURL == null) {
            return "";
        }
        String cssIcon = null;
        // iconSize 1 maps to CSSIconSmall and 8 to CSSIconLarge; any other value passes a null
        // class and leaves the icon at its default size.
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

        // The help page opens in a new browser window through target _blank.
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
        // Maps the return label to an icon. Null gives monthcal; ReturnHome is tested first;
        // ReturnPlanner and ReturnGantt give gantt; labels such as "ApprS" or "ListL" contain Appr
        // or List and give folder.up, as does ReturnItemType; anything else gives monthcal.
        // Clicking the icon presses IDbtnReturn, whose value is the localized label, so doPost
        // takes its redirect branch.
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


    /**
     * Used to render the HTML the user sees for this servlet.
     * 
     * @param thisevent - which event are we showing the user?
     * @param vect_tabs - a list with all of the tabs associated to this item - or likely associated to this item's calendar. 
     * @param tabControls - a map with the HTML input controls 
     * @param requestParams - the request parameters passed into this page. 
     * @param u - the current authenticated user 
     * @param rb - the resource bundle to use to be properly localized
     * @return the HTML of the edit form
     */
    private static String getHTMLForm(calitem thisevent, List<caltabs> vect_tabs, Map<caltabs, XMLInputTab> tabControls, HttpServletRequest requestParams, User u, Locale locale, ResourceBundle rb)
    {
        // Builds the whole form in one buffer: the title and icons, appendPageTab's rows, the
        // buttons and hidden return fields, then the dialogs and a second small form for adding a
        // new item.
        final HttpSession session = requestParams.getSession();
        final StringBuffer sb = new StringBuffer(8192);
        // The form posts back to this servlet, and onsubmit prepares the fields the same way the
        // JavaScript written in doGet does.
        sb.append("<FORM ID=IDFrmEditItem NAME=\"frmEditItem\" METHOD=\"Post\" Action=\"EditItem.html\"");
        sb.append(" onsubmit=\"return setupFormFieldsForSave();\"");
        // Collects the calendar's tab xmldoc_ids, comma-separated, which post back as custom_tabs;
        // tabs 5 and 9 give "5,9".
        final StringBuilder customTabs = new StringBuilder(128);
        if (!vect_tabs.isEmpty())
        {
            for (caltabs thisTab : vect_tabs)
            {
                final XMLInputTab controls = tabControls.get(thisTab);
                // Event set 2 of each tab becomes attributes on the FORM tag.
                final String eventsAsString = controls.getEventsAsString(2);
                if (eventsAsString != null)
                {
                    sb.append(' ').append(eventsAsString);
                }
                customTabs.append(thisTab.xmldoc_id).append(',');
            }
            // Runs only when there was at least one tab, so there is always a trailing comma to
            // remove.
            customTabs.setLength(customTabs.length() - 1);// remove the extra comma afterward
        }
        sb.append(">\n");

        String userSuppliedLabel = null;
        String returnDestination;
        // The return target lives in the session. The first edit in a session stores the request's
        // ReturnDestination (defaulting to Welcome.html for enabled users and View.html otherwise)
        // and its ReturnLabel (defaulting to ReturnHome). Later renders reuse the stored pair and
        // ignore new parameters; setSmartReturn may rewrite the destination after a save.
        synchronized (session)
        {
            returnDestination = (String)session.getAttribute("ReturnDestination");
        }
        if (returnDestination == null)
        {
            ParameterParser requestData = new ParameterParser(requestParams, "UTF-8");
            requestData.setTimeFormat24("24".equals(WebApp.getProperty("TimeFormat")));
            returnDestination = requestData.getStringParameter("ReturnDestination", u.isEnabled() ? "Welcome.html" : "View.html");
            userSuppliedLabel = requestData.getStringParameter("ReturnLabel", "ReturnHome");
            synchronized (session)
            {
                session.setAttribute("ReturnDestination", returnDestination);
                session.setAttribute("ReturnLabel", userSuppliedLabel);
            }
        }
        else
        {
            synchronized (session)
            {
                userSuppliedLabel = (String)session.getAttribute("ReturnLabel");
            }
        }
        // A cal_item_id of zero or less tells monolithicSave to create a new item.
        sb.append("<INPUT NAME=\"cal_item_id\" TYPE=\"Hidden\" VALUE=\"").append(thisevent.cal_item_id).append("\">\n");
        sb.append("<INPUT NAME=\"change_comments\" TYPE=\"hidden\" VALUE=\"\">\n");
        // refreshAttachments is the only code that sets refresh_form to 1.
        sb.append("<INPUT ID=IDrefresh_form NAME=\"refresh_form\" TYPE=HIDDEN VALUE=\"0\">");
        sb.append("<INPUT ID=IDcustom_tabs TYPE=HIDDEN NAME=\"custom_tabs\" VALUE=\"").append(customTabs).append("\">\n");
        sb.append("<INPUT NAME=\"notify_immediately\" TYPE=\"hidden\" VALUE=\"0\">\n"); // may be used to defer email notice until later
        // A honeypot field styled with the PrintTitle class; doPost rejects any post where it
        // holds text.
        sb.append("<INPUT NAME=\"VDATA\" TYPE=TEXT CLASS=PrintTitle VALUE=\"\">\n");// anti-robot measure.


        sb.append("<BR><TABLE Class=FormWrapper>\n\n");

        sb.append("<TR><TH Class=Title>");
        // The title says add or edit, and linked setup items (link_type 2) get the SetupTeardown
        // suffix.
        if (thisevent.cal_item_id > 0)
        {
            sb.append(rb.getString("EditCalendarItem"));
            if (thisevent.link_type == 2)
            {
                sb.append(" - ").append(rb.getString("SetupTeardown"));
            }
        }
        else
        {
            sb.append(rb.getString("AddItem"));
        }

        // Output Icons
        sb.append("<DIV Class=IconContainer>");
        getReturnIcon(userSuppliedLabel, sb, rb);
        if (thisevent.cal_item_id > 0)
        {
            // Each icon that leaves the page tests fChanged first and calls mustSave, so unsaved
            // edits block preview, reminders, export and social posts.
            sb.append(CSSIcons.getIcon("list", "if (fChanged) { return mustSave(); } else popItem(" + thisevent.cal_item_id + ");", rb.getString("Preview")).toString());
            if (WebApp.isFeatureAvailable(Feature.USER_REMINDERS) && u.checkSystemSecurity("tok_CreateReminders"))
            {
                // Reminders attach to the series parent when parent_item is set. The second
                // argument tells the popup whether the user is enabled.
                sb.append(CSSIcons.getIcon("alarm", "if (fChanged) { return mustSave(); } else popReminder(" + (thisevent.parent_item == 0 ? thisevent.cal_item_id : thisevent.parent_item) + "," + (u.isEnabled() ? "1" : "0") + ");", rb.getString("CreateEditReminders")).toString());
            }
            // The iCal export link carries integral=1 for enabled users and 0 for others.
            CSSIcons.CSSIcon ical = CSSIcons.getLinkIcon("ical", "iCal/" + Integer.toString(thisevent.cal_item_id) + ".ics?integral=" + (u.isEnabled() ? "1" : "0"), rb.getString("iCalExport"));
            ical.setAttribute("onclick", "if (fChanged) { return mustSave(); }");
            ical.setId("IDiCalExport");
            sb.append(ical.toString());
            // The social post icon needs an approved item, the enabled feature, and at least one
            // authenticated media account the user may use.
            if(thisevent.approved == 1 && WebApp.isFeatureEnabled(Feature.SOCIAL_MEDIA) && !MediaAccount.getAuthenticatedAccountsUserCanUse(u.user_id).isEmpty())
                sb.append(CSSIcons.getIcon("social_media", "if (fChanged) { return mustSave(); } else showMediaPostsWindow(" + thisevent.cal_item_id + ");", rb.getString("CreateSocialMediaPost")).toString());
        }
        // Clicks the real submit button so that initiateSave and the comments dialog still run.
        sb.append(CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();", rb.getString("Save")).toString());
        if (thisevent.cal_item_id > 0)
        {
            // New, copy and delete are offered only for an item that is already stored.
            sb.append(CSSIcons.getIcon("new",         "document.getElementById('IDbtnAddNew').click();", rb.getString("AddNewItem")))
              .append(CSSIcons.getIcon("copy",        "document.getElementById('IDbtnCopy').click();", rb.getString("CopyEvent")));
            sb.append(CSSIcons.getIcon("delete_x", "document.getElementById('IDbtnDelete').click();", rb.getString("Delete")));
        }
        sb.append(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADD_EDIT_EVENTS, rb).toString());
        sb.append(getCssHelpLink("EditItem.htm", CSSIcons.ICONSIZE_NORMAL, rb));
        sb.append("</DIV></TH></TR>");

        sb.append("<TR><TD>");
        // Dates and times are shown in the user's display time zone, as returned by getDisplayTZ.
        appendPageTab(requestParams, sb, thisevent, vect_tabs, tabControls, u, locale, rb, TimeZone.getTimeZone(getDisplayTZ(requestParams, u)));
        sb.append("</TD></TR>\n");

        /* 
         * Begin Button Handling 
         */
        sb.append("<TR><TH Class=Controls>");
        // Save is not matched by its text: its post falls through to doPost's save branch because
        // cal_item_id is present. Delete and the return button are matched by their localized
        // values, so those bundle strings must differ from Save and from each other.
        sb.append("<INPUT onclick=\"return initiateSave();\" ID=IDbtnSaveChanges TYPE=\"SUBMIT\" AccessKey=\"").append(rb.getString("SaveAccessKey")).append("\" NAME=\"btnSubmit\" Value=\"").append(rb.getString("Save")).append("\">");
        if (thisevent.cal_item_id > 0)
        {
            // Add New submits the separate frmAddItem form written at the end of this method.
            sb.append(" <INPUT ID=IDbtnAddNew TYPE=\"Button\" NAME=\"btnAdd\" VALUE=\"").append(rb.getString("AddNewItem")).append("\" onClick=\"document.frmAddItem.submit();\"> ");
            sb.append("<INPUT ID=IDbtnCopy TYPE=BUTTON NAME=btnCopy VALUE=\"").append(rb.getString("CopyEvent")).append("\" onClick=\"return copyEvent();\">");
            // formnovalidate lets Delete skip the required Title check. Its onclick returns false
            // until acceptDlgResult clears it.
            sb.append(" <INPUT TYPE=\"SUBMIT\" formnovalidate onClick=\"return popDeleteConfirm();\" ID=IDbtnDelete NAME=\"btnSubmit\" VALUE=\"").append(rb.getString("Delete")).append("\"> ");
        }

        // The button's value is the localized label for userSuppliedLabel. doPost looks up the
        // posted ReturnLabel in the bundle and, when it equals btnSubmit, redirects to the posted
        // ReturnDestination.
        sb.append("<INPUT ID=IDbtnReturn onclick=\"return manualWarn();\" TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"").append(rb.getString(userSuppliedLabel)).append("\"> ");
        sb.append("<INPUT TYPE=\"Hidden\" Name=\"ReturnLabel\" VALUE=\"").append(userSuppliedLabel).append("\">");
        sb.append("<INPUT TYPE=\"Hidden\" Name=\"ReturnDestination\" VALUE=\"");
        // The destination is HTML-encoded for use in the attribute.
        htmlEncode(returnDestination, sb).append("\">");

        sb.append("</TH></TR>");
        sb.append("</TABLE></FORM>");// finish off the form;
        // Must come after appendPageTab: the quantity form depends on the ResourceMoverAdaptive
        // attribute that getResourcesHTML set during it.
        sb.append(getResourceQuantityForm(requestParams, rb));
        getDeleteCommentsDiv(rb, sb);
        getSaveCommentsDiv(rb, sb);
        // A second form for Add New. cal_item_id -1 and btnSubmit=AddNewItem send doPost to
        // setupNewEvent, which reads calendar_id from this form; the current item's other settings
        // are posted along with it.
        sb.append("\n<FORM Name=frmAddItem Method=POST Action=\"EditItem.html\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"ReturnLabel\" VALUE=\"").append(userSuppliedLabel).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"ReturnDestination\" VALUE=\"").append(CalHelper.htmlEncode(returnDestination)).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"cal_item_id\" VALUE=\"-1\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"calendar_id\" VALUE=\"").append(thisevent.calendar_id).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"cboItemType\" VALUE=\"").append(thisevent.getType()).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"tz_string\" VALUE=\"").append(thisevent.tz_string == null ? WebApp.getTimeZone().getID() : thisevent.tz_string).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"style_id\" VALUE=\"").append(thisevent.style_id).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"privacy_opts\" VALUE=\"").append(thisevent.privacy_opts).append("\">").
          append("<INPUT TYPE=\"Hidden\" Name=\"item_type_id\" Value=\"").append(thisevent.item_type_id).append("\">");
        // The URL and contact fields are posted only when the item has them.
        if (thisevent.add_info_url != null)
            sb.append("<INPUT TYPE=\"Hidden\" Name=\"add_info_url\" VALUE=\"").append(CalHelper.htmlEncode(thisevent.add_info_url)).append("\">");
        if (thisevent.contact_name != null)
            sb.append("<INPUT TYPE=\"Hidden\" Name=\"contact_name\" VALUE=\"").append(CalHelper.htmlEncode(thisevent.contact_name)).append("\">");
        if (thisevent.contact_info != null)
            sb.append("<INPUT TYPE=\"Hidden\" Name=\"contact_info\" VALUE=\"").append(CalHelper.htmlEncode(thisevent.contact_info)).append("\">");
        sb.append("<INPUT TYPE=\"Hidden\" NAME=\"btnSubmit\" VALUE=\"").append(rb.getString("AddNewItem")).append("\"></FORM>\n");
        return sb.toString();
    }
    /**
     * Generate HTML to popup the Delete Comments DIV
     * @param rb - lang pack to use
     * @param sb - where to append to.
     */
    private static void getDeleteCommentsDiv(ResourceBundle rb, StringBuffer sb)
    {
        // A hidden dijit dialog. Its Delete button calls acceptDlgResult(2), which copies the
        // IDtaDeleteComments text into change_comments.
        sb.append("<DIV ID=DeleteCommentsDialog data-dojo-type=\"dijit/Dialog\" style=\"display: none; width: 550px; height: 350px;\">").
           append("<FORM NAME=frmDeleteComments>").
           append("<TABLE STYLE=\"margin-top:1em;\" Class=FormWrapper><TR><TH Class=Title>").append(rb.getString("Delete")).append("<DIV Class=IconContainer>").
           append(getCssHelpLink("ItemDelConfirm.htm", "CSSIconMedium", rb)).append("</DIV>").
           append("</TH></TR><TR><TD><BR>").
           append("<TEXTAREA PLACEHOLDER=\"").append(rb.getString("ItemDelConfirm")).append("\" ID=IDtaDeleteComments ROWS=6 COLS=60></TEXTAREA><BR><BR></TD></TR><TR><TH Class=Controls>").
           append("<INPUT onclick=\"acceptDlgResult(2);\" TYPE=BUTTON NAME=btnConfDelete VALUE=\"").append(rb.getString("Delete")).append("\"> ").
           append("<INPUT onclick=\"dijit.registry.byId('DeleteCommentsDialog').hide();\" TYPE=BUTTON NAME=btnCancel VALUE=\"").append(rb.getString("Cancel")).append("\">").
           append("</TH></TR></TABLE></FORM></DIV>\n");

    }
    /**
     * Generate HTML to popup the Save Comments DIV
     * @param rb - lang pack to use
     * @param sb - where to append to.
     */
    private static void getSaveCommentsDiv(ResourceBundle rb, StringBuffer sb)
    {
        // A hidden dijit dialog. acceptDlgResult(3) reads IDtaSaveComments and the
        // IDchkNotifyImmediately box; the box becomes notify_immediately and, in
        // processNotifyLogic, the queue entry's send_now.
        sb.append("<DIV ID=SaveCommentsDialog data-dojo-type=\"dijit/Dialog\" style=\"display: none; width: 550px; height: 350px;\">").
           append("<FORM NAME=frmSaveComments>").
           append("<TABLE STYLE=\"margin-top:1em;\" Class=FormWrapper><TR><TH Class=Title>").append(rb.getString("ChangeComments")).append("<DIV Class=IconContainer>").
           append(getCssHelpLink("EditItem_Notification.htm", "CSSIconMedium", rb)).append("</DIV>").
           append("</TH></TR><TR><TD><BR>").
           append("<TEXTAREA PLACEHOLDER=\"").append(rb.getString("ChangeCommentsPlaceholder")).append("\" ID=IDtaSaveComments ROWS=6 COLS=60></TEXTAREA><BR><BR>").
           append("<LABEL><INPUT TYPE=CHECKBOX NAME=chkNotify ID=IDchkNotifyImmediately VALUE=\"1\"> ").append(rb.getString("NotifyImmediately")).append("</LABEL><BR><BR>").
           append("</TD></TR><TR><TH Class=Controls>").
           append("<INPUT onclick=\"acceptDlgResult(3);\" TYPE=BUTTON NAME=btnConfSave VALUE=\"").append(rb.getString("Save")).append("\"> ").
           append("<INPUT onclick=\"dijit.registry.byId('SaveCommentsDialog').hide();\" TYPE=BUTTON NAME=btnCancel VALUE=\"").append(rb.getString("Cancel")).append("\">").
           append("</TH></TR></TABLE></FORM></DIV>\n");
    }
    

    /**
     * Users will often cut off the beginning or ending of an event. If we are very close to the beginning or ending time,
     * assume that this was the intention. If we did not do this, round trips from the server to the browser and back again would
     * cause the possibility of slight differences from the original time and the time input by the user.
     * 
     * @param start_millis - the start time in millis of the event before rounding occurs.
     * @param duration_millis - the total millis this work day represents.
     * @return a calendar object with hours and minutes rounded to the nearest interval, depending on the duration.
     */
    private static Calendar roundTime(long start_millis, long duration_millis, TimeZone tz)
    {
        // The zone is set before the time, so the hour and minute read below are local to tz.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(new Date(start_millis));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);        
        
        // mins counts minutes since local midnight, from 0 to 1439.
        int mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // The table picks a rounding step from the span in minutes. A 7-day span (10080 minutes)
        // falls in the third row and rounds to the hour. Only a negative span matches no row and
        // keeps the step of 5.
        final long duration_minutes = duration_millis / 60000;
        final int [][] control_values = 
           {{        0,  1440,    15},    // Less than one day, round to a quarter of an hour.
            {     1441,  2880,    30},    // Up to two days, round to a half hour.
            {     2881, 10080,    60},    // Up to one week, round to the nearest hour.
            {    10081, 20160,    60 * 4},// Up to two weeks, round to the nearest four hours.
            {    20161,  0x7FFFFFFF, 60 * 24}}; // More than two weeks - round to whole days. 
        int round_to = 5;
        for (int ii = 0; ii < control_values.length; ii++)
        {
            if (duration_minutes >= control_values[ii][0] && duration_minutes <= control_values[ii][1])
            {
                round_to = control_values[ii][2];
                break;//faster than continuing to loop through other control values.
            }
        }
        // With a 15-minute step, 10:08 is 608 minutes with an excess of 8, which is more than 7,
        // so it becomes 615 (10:15). 10:07 has an excess of 7, not more than half, and drops to
        // 10:00.
        final int excess_intervals = mins % round_to;
        if (excess_intervals > round_to/2)//closer to the next interval than the previous one
            mins += round_to - excess_intervals;
        else
            mins -= excess_intervals;
        // Rounding can reach 1440, for example 23:53 with a 15-minute step; that becomes midnight
        // of the next day. With the whole-day step, any time after noon does the same.
        if (mins == 1440)
        {
            mins = 0;
            cal.add(Calendar.DATE, 1);
        }
        
        // Hour and minute are set last, after the date has already moved forward a day when
        // needed.
        cal.set(Calendar.HOUR_OF_DAY, mins / 60);
        cal.set(Calendar.MINUTE, mins % 60);
        return cal;
    }

    /**
     * When the end user creates new items by doing dragging in the calendar, the calling page sets the dates and times the user dragged on.
     * Given all those parameters, set the start and stop date and time to the appropriate values.
     */
    private static void setupStartStopTime(calitem thisevent, ParameterParser p, Locale l, TimeZone tz)
    {
        // Start and end times are written in the locale's short time format in the given zone, the
        // same text the time boxes show.
        final DateFormat io_format = WebApp.getTimeFormat(DateFormat.SHORT, l);
        io_format.setTimeZone(tz);
        // The planner posts positions as fractions of its width: start_percent and
        // duration_percent, divcount columns of one day each, day_duration milliseconds shown per
        // column, and planner_start_millis at the left edge.
        final double start_pct = Double.parseDouble(p.getParameter("start_percent"));
        final double stop_pct = start_pct + Double.parseDouble(p.getParameter("duration_percent"));
        final long divcount = p.getIntParameter("divcount", 1);
        final long day_duration = p.getLongParameter("day_duration");
        final long planner_start_millis = p.getLongParameter("planner_start_millis");
        final double percent_per_day = 1.0 / divcount; 
        
        long start_millis = planner_start_millis;
        double start_percent = start_pct;
        // Whole columns become whole days. With divcount 7 and a start of 0.30, two columns of
        // 0.142857 are subtracted, leaving 0.0143, so two days are added. 0.0143/0.142857 is 0.1
        // of day_duration, so a 10-hour day (36,000,000 ms) adds one hour.
        while (start_percent >= percent_per_day)
        {
            start_millis += 86400000L;
            start_percent -= percent_per_day;
        }
        if (start_percent > 0)
        {
            // A remainder within 0.002 of a full column counts as the next day, which absorbs the
            // float error of the repeated subtraction.
            if (Math.abs(start_percent - percent_per_day) < 0.002)
                start_millis += 86400000L;
            else
                start_millis += (start_percent / percent_per_day) * day_duration;
        }            
        // The rounding step follows the visible planner span, not the event's length: on a 7-day
        // planner all times round to the hour.
        final long duration_millis = divcount * 86400000L;
        final Calendar start_date = roundTime(start_millis, duration_millis, tz);
        thisevent.starting_date = new SaneDate(start_date);
        /*
         * Only set the starting time field if not midnight of that particular day.
         */
        if (start_date.get(Calendar.HOUR_OF_DAY) != 0 || start_date.get(Calendar.MINUTE) != 0 )
            thisevent.starting_time = io_format.format(start_date.getTime());

        long stop_millis = planner_start_millis;
        double stop_percent = stop_pct;
        // The strict comparison keeps a stop that lands exactly on a column edge in the earlier
        // day, at that day's full day_duration, rather than at the start of the next day.
        while (stop_percent > percent_per_day)
        {
            stop_millis += 86400000L;
            stop_percent -= percent_per_day;
        }
        if (stop_percent > 0)
        {
            stop_millis += (stop_percent / percent_per_day) * day_duration;
        }            
        final Calendar stop_date = roundTime(stop_millis, duration_millis, tz);
        thisevent.ending_date = new SaneDate(stop_date);
        /*
         * Only set the ending time field if not midnight of that particular day.
         */
        if (stop_date.get(Calendar.HOUR_OF_DAY) != 0 || stop_date.get(Calendar.MINUTE) != 0)
            thisevent.ending_time = io_format.format(stop_date.getTime());
        else
        {    // otherwise if at midnight, set the ending date to one day prior - avoids timeless events becoming multiday.
             // After moving back a day, the end is clamped to the start: a range from day D to
             // midnight starting D+1 ends on D, never before the start.
             thisevent.ending_date.add(-1);
             if (thisevent.ending_date.before(thisevent.starting_date))
                 thisevent.ending_date = thisevent.starting_date;
        }
    }

    /**
     * If the passed parameters include the value "quick_add_resources" and this parameter value is not blank, then assume the 
     * quick add feature was used on the view pages to add a resource and for each index include that resource to the item.
     * 
     * @param thisevent - the event to add resources to
     * @param quick_add_resources - the parsed parameter value of quick_add_resources.
     * @param quick_add_quantity - the quantity the user wants for these new resources.
     */
    private static void quickAddResources(calitem thisevent, final String quick_add_resources, final int quick_add_quantity)
    {
        // A null list adds nothing. Each comma-separated entry must be an integer; one that is not
        // throws NumberFormatException, and the entries after it are not added.
        if(quick_add_resources != null)
        {
            final String [] res_id_list = quick_add_resources.split(",");
            for(int ii = 0; ii < res_id_list.length; ii++)
                thisevent.addResource(Integer.parseInt(res_id_list[ii]), quick_add_quantity);            
        }
    }
    
    /**
     * Checks for a property, RequiredResourceTypes. If set, then this represents a list of resource types to whom resources
     * of this type must be present at least once. If not found, and this property is set, a SQLException will be thrown.
     * 
     * @param thisitem - the item whose resources are checked
     * @throws SQLException
     */
    public static void checkRequiredResourceTypes(calitem thisitem, ResourceBundle rb) throws SQLException
    {
        // With no RequiredResourceTypes property, nothing is checked.
        int [] required_resource_types = null;
        final String req_resource_type_str = WebApp.getProperty("RequiredResourceTypes");
        if (req_resource_type_str != null)
        {
            // The property holds a list of resource type ids.
            required_resource_types = StringUtil.crackIntList(req_resource_type_str);
            //next, get the list of resources allocated to this item
            final Vector allocated_resources = thisitem.getResources(false);//don't need HTML, we're just checking ids
            final StringBuilder resources_not_found = new StringBuilder();
            // Each required type needs at least one allocated resource of that type; missing types
            // are collected by description. With "3,7" and only a type-3 resource, type 7's
            // description is listed.
            for (int resource_type_id : required_resource_types)
            {
                // for each value in the required resource types, check to see if it's in the allocated resources list.
                boolean found = false;
                for (int ar_loop = 0; ar_loop < allocated_resources.size(); ar_loop++)
                {
                    calitemresource item_resource = (calitemresource)allocated_resources.get(ar_loop);
                    if (item_resource.resource_type_id == resource_type_id)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found) // add this resource name to the list of missing items.
                    resources_not_found.append(new resourcetype(resource_type_id).type_description).append(", ");
            }//end for loop through required resource types 
            if (resources_not_found.length() > 0)
            {
                final MessageFormat mf = new MessageFormat(rb.getString("RequiredResourceTypesErrorMsg"));
                // Drops the trailing ", " before the names fill {0} of
                // RequiredResourceTypesErrorMsg.
                resources_not_found.setLength(resources_not_found.length() - 2);//remove trailing COMMA SPACE
                final String err_msg = mf.format(new Object [] {resources_not_found.toString()}, new StringBuffer(256), null).toString(); 
                // Thrown as SQLException so that monolithicSave's catch records the message and
                // skips the update, which comes later in the same try.
                throw new SQLException(err_msg);
            }
        }        
    }

    /**
     * Called when a user submits a change to this event.
     * If a robot inserts into VDATA, set error code to Unauthorized and return.
     * If the user asked for a new item, a new event is set up and displayed.
     * If a user has pressed the delete button, then this method deletes the event and no other code is reached.
     * If the user pressed the return button, redirect to the return destination.
     * Otherwise, if the cal_item_id parameter was supplied, a save is done and a call to doGet is done.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // getUser may return null, which ends the post with no further output.
        User u = getUser(request, response, true);
        Logger l = null;
        if (u == null)
            return;
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle rb = getResourceBundle(locale);
        l = new Logger(u, rb, request);

        /*
         * If the user submits with anything in VDATA it is most likely a robot attack! 
         */
        String v_check = request.getParameter("VDATA");
        // VDATA is the honeypot field that getHTMLForm renders. Any text in it is reported as a
        // security exception, rate-limited per server name and remote address, logged, and
        // answered with 401.
        if (v_check != null && v_check.length() > 0)
        {
            WebApp.notifySecurityException(new ReportedSecurityException("Robot Input Detected", new HttpServletRequest[] {request}). 
                addDetail("User Name", u.user_name). 
                setRateLimitKey(request.getServerName() + "-" + request.getRemoteAddr()));
            l.logBoth("Detected Input From Robot. IP:" + request.getRemoteAddr() + " User-Agent:" + request.getHeader("User-Agent"));
            response.sendError(javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED);//Reject the post
            return;
        }
        
        final ParameterParser p = new ParameterParser(request, "UTF-8");
        // The branch is chosen by comparing this text with localized labels, so the bundle strings
        // AddItem, AddNewItem, Delete and the return labels must be distinct.
        final String submitText = p.getParameter("btnSubmit");
        final HttpSession session = request.getSession();
        String return_destination = null;
        // Read once, under the session lock, for the Delete and no-id branches.
        synchronized (session)
        {
            return_destination = (String)session.getAttribute("ReturnDestination");
        }
        // frmAddItem posts AddNewItem. A user who can use any calendar gets a new, unsaved item
        // rendered by doGet; others get 403.
        if (rb.getString("AddItem").equals(submitText) || rb.getString("AddNewItem").equals(submitText))//if creating a new event, create it and do a preview
        {
            if (CalDisplayServlet.canUserUseAnyCalendars(u, session))
            {
                doGet(request, response, setupNewEvent(request, locale, u));
            }
            else
            {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }
        else if (rb.getString("Delete").equals(submitText))
        {
            // The redirect happens only when the delete succeeded and a destination is stored in
            // the session; otherwise nothing more is written.
            if (deleteEvent(request, response, u, locale, rb, this.getServletContext()))
            {
                if (return_destination != null)
                {
                    response.sendRedirect(return_destination);
                }
            }
            return;
        }
        else if (p.getParameter("ReturnLabel") != null && rb.getString(p.getParameter("ReturnLabel")).equals(submitText))//if user clicked the path back to the return destination, respect it.
        {
            response.sendRedirect(request.getParameter("ReturnDestination"));
            return;
        }
        else if (!p.parameterPresent("cal_item_id"))// if they did not supply an event to edit, redirect to their return destination.
        {
            if (return_destination != null)
            {
                response.sendRedirect(return_destination);
            }
            return;
        }
        else
        {
            // monolithicSave reports permission and not-found failures through the SEND_ERROR
            // request attribute rather than by throwing.
            calitem thisevent = monolithicSave(request, u, locale, rb, this.getServletContext(), l);//may set the SEND_ERROR attribute.
            Integer send_error = (Integer)request.getAttribute("SEND_ERROR");
            if (send_error != null)
            {
                response.sendError(send_error);
            }
            else
            {
                // Otherwise the result is shown: the freshly loaded item after a clean save, or
                // the unsaved edit together with the errors or conflicts in the request's
                // ItemSaveResult.
                doGet(request, response, thisevent);// do normal display processing.
            }
        }
    }


   protected static calitem setupNewEvent(HttpServletRequest request, final Locale locale, User user) {
      // MIN_VALUE marks that no calendar was given; a non-numeric calendar_id is ignored and also
      // leaves this value.
      int calendarId = Integer.MIN_VALUE;
      String cid = request.getParameter("calendar_id");
      if (cid != null) {
         try {
            calendarId = Integer.parseInt(cid);
         } catch (NumberFormatException nfe) {
         }
      }
      // A missing or non-positive id falls back to the user's default calendar when one is set.
      if (calendarId <= 0 && user.default_calendar != null) {
         calendarId = user.default_calendar;
      }
      int[] token = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");
      // Arrays.binarySearch expects a sorted array. A calendar the user cannot use is replaced by
      // the first usable id, so a request for 12 with tokens [3,5] gives 3. With no usable
      // calendars the id is left as it is.
      if (Arrays.binarySearch(token, calendarId) < 0 && token.length > 0) {
         calendarId = token[0];
      }
      calendar cal = new calendar(calendarId);
      calitem ci = new calitem(cal);
      ci.owner = user.user_id;
      // Approval bit 8 pre-approves new items, the same rule monolithicSave applies when it
      // creates one.
      if ((cal.getApprovalFlags(user) & 8) == 8) {
         // we know we need to approve it
         ci.approved = 1;
      }
      ParameterParser pp = new ParameterParser(request, "UTF-8");
      // start_percent is present when the item was dragged out on the planner. Otherwise the
      // explicit times, reformatted by formatTime, and the dates are read.
      if (pp.parameterPresent("start_percent")) {
         setupStartStopTime(ci, pp, request.getLocale(), TimeZone.getTimeZone(getDisplayTZ(request, user)));
      } else {
         ci.starting_time = formatTime(pp.getStringParameter("starting_time", null), locale);
         ci.ending_time = formatTime(pp.getStringParameter("ending_time", null), locale);
         ci.starting_date = pp.getDateParameter("starting_date", locale);
         ci.ending_date = pp.getDateParameter("ending_date", locale);
      }
      // A resources list from quick add is attached to the new item.
      if (pp.parameterPresent("resources")) {
         quickAddResources(ci, pp.getParameter("resources"), user.user_id);
      }
      // The session's editing helper fills fields from its history last, after the dates and
      // resources are set.
      AdaptiveEditingHelper helper = EditItem.getEditingHelper(request.getSession());
      helper.setFieldsFromHistory(ci);
      return ci;
   }

   private static void saveRollups(ParameterParser pp, calitem ci, User user) {
      // rollup_list is the mover that getRollupMover renders.
      int[] rollups = pp.getIds("rollup_list");
      int[] userTokens = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");

      // parents lists the calendars that include the item's calendar as a child; the user may
      // manage those rollups even without tok_Use.
      int[] parents = calcalendar.getIDsIncludingThisChild(ci.calendar_id);
      List<calitemcalendar> currentRollups = ci.getRollups();
      // The current ids are sorted so the binary searches below work on them.
      int[] currentRollupIDs = new int[currentRollups.size()];
      for (int i = 0; i < currentRollupIDs.length; i++) {
         currentRollupIDs[i] = currentRollups.get(i).calendar_id;
      }
      Arrays.sort(currentRollupIDs);
      // An approved rollup goes back to unapproved on edit when the user holds tok_RevokeOnEdit
      // for that calendar.
      for (calitemcalendar iter : currentRollups) {
         // revoke any approvals when editing
         if (iter.approved_state == 1) {
            if (user.checkSecurity(32768, iter.calendar_id,
                  "tok_RevokeOnEdit") == true) {
               iter.approved_state = 0;
            }
         }
      }

      // A requested rollup is added only when the user can use that calendar or it is a parent;
      // its approved state comes from isAutoApprovedFor.
      for (int i = 0; i < rollups.length; i++) {
         int calId = rollups[i];
         calendar c = new calendar(calId);
         if (Arrays.binarySearch(userTokens, calId) >= 0
               || Arrays.binarySearch(parents, calId) >= 0) {
            ci.addRollup(c.calendar_id, c.isAutoApprovedFor(user) ? 1 : 0);
         }
      }

      // find items that were removed and ones that have been revoked
      for (int i = 0; i < currentRollupIDs.length; i++) {
         // A rollup missing from the post is removed only when the user uses or controls that
         // calendar. Others stay, which matches getRollupMover rendering them as disabled options
         // that the browser does not post.
         if (Arrays.binarySearch(rollups, currentRollupIDs[i]) >= 0) {
            continue;
         }
         // removed or revoked
         if (Arrays.binarySearch(userTokens, currentRollupIDs[i]) >= 0
               || Arrays.binarySearch(parents, currentRollupIDs[i]) >= 0) {
            // removed
            ci.removeRollup(currentRollupIDs[i]);
         }
      }
   }

   private static void setSmartReturn(HttpSession session, calitem ci,
         Locale locale) {
      // Only destinations with a query string after position 0 are rewritten.
      String ret = (String) session.getAttribute("ReturnDestination");
      if (ret == null || ret.indexOf('?') > 0 == false) {
         return;
      }
      boolean onThisWeek = false;
      SaneDate target = null;
      // Finds a date to show. Recurring types scan up to 365 days from today, or from a later
      // start date, for the first occurrence; type 4 uses the first listed date; type 3 uses its
      // start date.
      switch (ci.getType()) {
      default:
         // look ahead up to a year for the first date the item occurs on
         target = new SaneDate();
         if (ci.starting_date != null && ci.starting_date.after(target)) {
            target = ci.starting_date;
         }
         for (int i = 0; i < 365; i++) {
            if (ci.occursOn(target) == true) {
               onThisWeek = true;
               break;
            }
            target.add(1);
         }
         break;
      case 4:
         Vector<SaneDate> dates = ci.getExceptions();
         if (dates.isEmpty() != true) {
            onThisWeek = true;
            target = dates.get(0);
         }
         break;
      case 3:
         onThisWeek = true;
         target = ci.starting_date;
         break;
      }
      // With no occurrence within that range, the destination stays unchanged.
      if (onThisWeek == false) {
         // can't do in this case
         return;
      }
      // viewServ keeps the page up to and including '?', and ret keeps only the query.
      final String viewServ = ret.substring(0, ret.indexOf('?') + 1);
      ret = ret.substring(ret.indexOf('?') + 1);

      // frags has room for 64 query parameters.
      String[] frags = new String[64];
      int ct = util.crackLine(ret, '&', frags);
      ret = "";
      // Date parameters are dropped and rebuilt below. calendar_id stays when it is the item's
      // calendar or one that includes it, and is otherwise replaced by the item's; item_type_id
      // always becomes the item's.
      for (int i = 0; i < ct; i++) {
         String r = frags[i];
         if (r.startsWith("year") || r.startsWith("month") || r.startsWith("week") 
               || r.startsWith("start")) {
            // flush these fields
         } else if (r.startsWith("calendar_id")) {
            // substring(12) skips "calendar_id=", which is 12 characters long, so "calendar_id=7"
            // gives 7.
            int cid = Integer.parseInt(r.substring(12));
            if (cid == ci.calendar_id
                  || calendar.isThisAnIncludedCalendar(cid, ci.calendar_id)) {
               ret = ret + r + '&';
            } else {
               ret = ret + "calendar_id=" + ci.calendar_id + '&';
            }
         } else if (r.startsWith("item_type_id")) {
            ret = ret + "item_type_id=" + ci.item_type_id + '&';
         } else {
            ret = ret + r + '&';
         }
      }

      target.setLocale(locale);
      // A week view gets year and week, a planner gets an includeInRange date, and other views get
      // year, month, and the julian day as both start and date. For
      // "ViewWeek.html?calendar_id=3&week=5", calendar_id=3 is kept when allowed, week=5 is
      // dropped, and the target's year and week are appended.
      if (viewServ.indexOf("ViewWeek") >= 0) {
         SDWeek w = target.getWeek();
         ret = ret + "year=" + w.year + "&" + "week=" + w.weekNumber;
      } else if (viewServ.indexOf("ViewPlanner") >= 0) {
         ret = ret + "includeInRange=" + target.toString(10);
      } else {
         ret = ret + "year=" + target.getYear() + "&month="
               + target.getMonth() + "&start=" + target.getJulianDate()
               + "&date=" + target.getJulianDate();
      }
      // This stored destination is where doPost later redirects for the return and delete actions.
      session.setAttribute("ReturnDestination", viewServ + ret);
   }

   /**
    * Reuses the item's link to the given attachment when one exists; otherwise a new link is made
    * from the stored attachment.
    */
   private static calitemattachments getCIA(calitem ci, Vector atts, int aid) {
      for (int i = 0; i < atts.size(); i++) {
         calitemattachments cia = (calitemattachments) atts.elementAt(i);
         if (cia.attachment_id == aid) {
            return cia;
         }
      }
      // new entry
      attachments a = new attachments(aid);
      return ci.addAttachment(a);
   }

   private static void saveAttachments(ParameterParser pp, calitem ci) {
      // Fields are indexed from 0 to attachment_count-1, matching the names in getAttachmentsTab.
      // The count defaults to 0, so a form without attachments changes nothing.
      int ct = pp.getIntParameter("attachment_count", 0);
      Vector atts = ci.getAttachments();
      for (int i = 0; i < ct; i++) {
         calitemattachments cia = getCIA(ci, atts, pp
               .getIntParameter("attachment_id_" + i));

         /*
          * look for checkbox on screen that is removed file, in case file is
          * actually being deleted
          */
         cia.setDeletedFlag(pp.parameterHasValue("RM_ATT_" + i));

         // An absent name or description field becomes null.
         cia.file_name = pp.getStringParameter("file_name_" + i, null);
         cia.description = pp.getStringParameter("description_" + i,
               null);
      }
   }

   /**
    * Save exceptions from the request for this item.
    * 
    * @return HTML with any date format error messages
    */
   public static String saveExceptions(HttpServletRequest request,
         final Locale locale, calitem ci, User u, ResourceBundle messageBundle) {
      // Exceptions are always cleared first, so an empty field removes them all.
      String rawExceptions = request.getParameter("exceptions");
      ci.clearExceptions();
      StringBuffer errors = new StringBuffer();
      int eventType = ci.getType();
      if (!StringUtil.isEmpty(rawExceptions)) {
         rawExceptions = rawExceptions.trim();

         List<String> formatErrors = new ArrayList<String>();
         // user can specify a date range
         SaneDate[][] exceptions = CalHelper.convertExceptionsToArray(
               rawExceptions, locale, formatErrors);
         // Lines that fail to parse are listed under a date-format hint in a MessageBox; that HTML
         // is returned to the caller.
         if (formatErrors.isEmpty() == false) {
            errors.append("<DIV CLASS=\"MessageBox\">")
                  .append(getDateFormatMsg(TimeZone.getTimeZone(getDisplayTZ(request, u)), 
                        locale, messageBundle));
            for (int a = 0; a < formatErrors.size(); a++) {
               errors.append(formatErrors.get(a).toString()).append("<BR>");
            }
            errors.append("</DIV>");
         }
         // For type 4 every entered date is kept, since those dates are the item's occurrences;
         // for other types only dates the item falls on are kept. If occursOn throws
         // NullPointerException, the date is added anyway.
         for (int i = 0; exceptions != null && i < exceptions.length; i++) {
            SaneDate d = exceptions[i][0];
            if (exceptions[i][1] == null) {
               // single exception
               try {
                  if (eventType == 4
                        || ci.occursOn(d) == true) {
                     ci.addException(d);
                  }
               } catch (NullPointerException e) {
                  ci.addException(d);
               }
            } else {
               // range entered
               for (;;) {
                  // A range is walked one day at a time up to and including its end; from d to
                  // d+2, each of the three days is tested the same way.
                  if (d.after(exceptions[i][1]) == true) {
                     break;
                  }
                  if (ci.occursOn(d) == true
                        || eventType == 4) {
                     ci.addException(d);
                  }
                  d.add(1);
               }
            }
         }
      }
      return errors.toString();
   }

   /**
    * Get the HTML from the selected resources and info about the requested
    * resource
    * 
    * @return number of selected resources
    */
   public static int getResourcesHTMLTable(calitem ci, StringBuffer b,
         ResourceBundle messageBundle, int userID) {

      // Builds a mover from the item alone and returns how many resources it lists as selected.
      AdaptiveMover moverElement = ResourceMover.getMover(null, null, ci, null,
            messageBundle, userID);
      b.append(moverElement.toString());
      return moverElement.selectedItemCount();
   }

   /**
    * Get the HTML to update resources
    * 
    * @param request
    *           servlet request to get prior state
    * @param ci
    *           calendar item
    * @param b
    *           HTML string
    * @param messageBundle
    *           localized message bundle
    * @param u
    *           user 
    */
   private static void getResourcesHTML(HttpServletRequest request,
         calitem ci, StringBuffer b, ResourceBundle messageBundle, User u,
         AdaptiveEditingHelper helper) {
      // The section is left out when resources are disabled, when the user can use no resource
      // type, or when the mover has nothing selected and nothing available.
      Vector<resourcetype> rtypes = resourcetype.getItemsUserCanUse(u.user_id);
      if (WebApp.getBooleanProperty("DisableResources") == true
            || rtypes.isEmpty()) {
         return;
      }
      List<resourcetype> validTypes = new ArrayList<resourcetype>();
      Vector<resource> resources = resource.getItemsUserCanUse(u.user_id);
      // validTypes starts empty and is passed to both the mover and the filter; resources holds
      // the ones the user can use.
      ResourceMover moverElement = ResourceMover.getMover(request, resources,
            ci, validTypes, messageBundle, u.user_id);
      int selectedResourcesCount = moverElement.selectedItemCount();
      if (selectedResourcesCount == 0 && moverElement.availableItemCount() == 0) {
         return;
      }
      
      BrowserCapabilities bCap = new BrowserCapabilities(request.getHeader("User-Agent"));

      MessageFormat mf = new MessageFormat(messageBundle
            .getString("ExpandCollapse"));
      
      // Show the section if resources are selected or required
      boolean show = selectedResourcesCount > 0 || WebApp.getProperty("RequiredResourceTypes") != null
            // or if the browser doesn't support multiple rows in a list box
            || bCap.supportsMultiRow() == false
            || helper.expandResources();
      
      // The section starts expanded when resources are selected, required types are configured,
      // the browser lacks multi-row list boxes, or the editing helper asks for it; otherwise the
      // toggle starts collapsed.
      b.append("\n<TR><TH>")
            .append(
                  EditItem.getToggleTag("ResourcesDiv", 
                        mf.format(new Object[]{messageBundle.getString("Resources")}, new StringBuffer(), null).toString(), 
                        !show, true).setContent(messageBundle.getString("Resources")))
            .append(' ')
            .append(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RESOURCE_MANAGEMENT, messageBundle))
            .append("</TH>" + "<TD COLSPAN=3>"
                  + "<DIV ID=ResourcesDiv>");
      if (show == false) {
         // b.length()-1 is the '>' of "<DIV ID=ResourcesDiv>", so the style lands inside that tag.
         b.insert(b.length() - 1, " STYLE=\"display:none;\"");
      }
      
      EditItem.getResourceFilter(validTypes, resources, b, 
            messageBundle);
      b.append(moverElement.toString());
      
      // Tells getResourceQuantityForm which quantity interface to write.
      request.setAttribute("ResourceMoverAdaptive", moverElement.wasAdaptive());

      // The setup/teardown button shows for a saved item with resources that is not itself a link,
      // when SetupTeardownCalendar names another calendar, the licence allows more than one
      // calendar, and the user is enabled.
      int setupTeardownCalendarId = WebApp.getIntProperty("SetupTeardownCalendar",
            -1);
      if (ci.cal_item_id > 0 && selectedResourcesCount > 0 && ci.link_type != 2 
            && setupTeardownCalendarId >= 0
            && setupTeardownCalendarId != ci.calendar_id 
            && WebApp.getLicensingModel().getMaxCalendars() != 1
            && u.isEnabled()) {
         // The button is disabled unless that calendar exists and the user holds tok_Use on it.
         boolean hasEditableCalendar = calendar.calendarExists(setupTeardownCalendarId)
               && u.checkSecurity(32768, setupTeardownCalendarId, "tok_Use");

         // need to allow the ability to request a new set up / teardown
         calitem setupTeardown = ci.getLinkedSetupItem();
         b.append("<br><input type=button name=btnSetupTeardown onclick=\"")
         .append("this.disabled=true; window.location.href='EditItem.html?cal_item_id=");
         // Without a linked item, the button reopens this item with new_link=1, which doGet turns
         // into createLinkedSetupItem; otherwise it opens the linked item.
         if (setupTeardown == null) {
            b.append(ci.cal_item_id).append("&amp;new_link=1")
            .append("';\" value=\"")
            .append(messageBundle.getString("CreateSetupTeardown"));
         } else {
            b.append(setupTeardown.cal_item_id).append("")
            .append("';\" value=\"")
            .append(messageBundle.getString("EditSetupTeardown"));
         }
         b.append('"');
         if (hasEditableCalendar == false) {
            b.append(" disabled");
         }
         b.append('>');
         b.append("<br><br>");
      }
      b.append("</DIV>").append("</TD></TR>");
   }

   /**
    * Format event conflicts list as a HTML table.
    * 
    * @param evtitemlist
    *           list with conflicting item entries
    * @param messageBundle
    *           language translation for this locale containing headers for table
    * @param formatter
    *           CalendarItemFormatter instance to use for formatting events
    * @return HTML formatted event conflict listing
    */
   public static String formatEventConflictsHtml(List<calitem> evtitemlist,
         ResourceBundle messageBundle, CalendarItemFormatter formatter) {

      // Lists each conflicting item, linked through popItem(id,-1,true) when the formatter allows
      // a link.
      StringBuffer b = new StringBuffer(512);

      b.append("<br><div class=\"MessageBox\">")
            .append("<table style=\"width: 400px;\">")
            // set a caption for the table
            .append("<caption>").append(messageBundle.getString("EventConflicts")).append(
                  "</caption>");
      for (calitem item : evtitemlist) {
         b.append("<tr><td>");
         formatter.setItem(item);
         if (formatter.showLink()) {
            b.append("<a href=\"JavaScript:popItem(").append(
                  Integer.toString(item.cal_item_id)).append(", -1").append(
                  ",").append("true").append(");\">");
         }
         formatter.getEventDescription(null, b);
         if (formatter.showLink()) {
            b.append("</a>");
         }
         b.append("</td></tr>");
      }
      b.append("</table></div>");

      return b.toString();
   }

   /**
    * Format resource conflicts list as a HTML table
    * 
    * @param resourceConflicts
    *           HashTable containing the resource conflicts
    * @param messageBundle
    *           language translation for this locale containing headers for table
    * @param formatter
    *           CalendarItemFormatter instance to use for formatting events
    * @return HTML formatted resource conflict listing
    */
   public static String formatConflictsHtml(
         Hashtable<String, Vector<ResourceConflict>> resourceConflicts,
         ResourceBundle messageBundle, CalendarItemFormatter formatter) {

      // StringBuffer to hold the formatted output
      StringBuffer b = new StringBuffer("<BR><TABLE Class=Padded>").append(
            "<TR><TH>").append(messageBundle.getString("ResourceConflictsMsg"))
            .append(" </TH></TR>");

      // One row per resource description, each with a nested table of conflicts. A link passes the
      // occurrence's julian date for type 3 items and -1 otherwise.
      Enumeration<String> keys = resourceConflicts.keys(); // list of keys
      while (keys.hasMoreElements()) {
         String resourceDesc = keys.nextElement();
         Vector<ResourceConflict> conflicts = resourceConflicts
               .get(resourceDesc);
         b.append("<TR><TD>").append(resourceDesc).append("</TD><TD><TABLE>");

         for (Enumeration<ResourceConflict> e = conflicts.elements(); e
               .hasMoreElements();) {
            ResourceConflict x = e.nextElement();
            formatter.setItem(x.itemEntry);
            b.append("<TR><TD>").append(x.dateOccurrence.toString()).append(
                  "</TD><TD>");
            if (formatter.showLink()) {
               b.append("<A class=\"ConflictItem\" HREF=\"JavaScript:").append(
                     "popItem(").append(Integer.toString(x.itemEntry.cal_item_id))
                     .append(", ").append(
                           (x.itemEntry.getType() == 3) ? Integer
                                 .toString(x.dateOccurrence.getJulianDate())
                                 : "-1").append(");\">");
            }
            formatter.getEventDescription(x.dateOccurrence, b);
            if (formatter.showLink()) {
               b.append("</A>");
            }
            b.append("</TD></TR>");
         }
         b.append("</TABLE></TD></TR>");
      }

      b.append("</TABLE><BR>");

      return b.toString();

   }
   
   public static void saveResources(HttpServletRequest request,
         calitem ci, User u) {
      
      // The result object is local and uses the US bundle, so any message added to it stays inside
      // this call.
      ItemSaveResult saveResult = new ItemSaveResult(EditItem.getResourceBundle(Locale.US));
      EditItem.saveResources(request, ci, u, saveResult);
      
   }
   
   public static void saveResources(HttpServletRequest request,
         calitem ci, User u, ItemSaveResult returnResult) {
      
      // Map so Resources can be added to one at a time
      Map<Integer, Integer> desiredResourceList = new HashMap<Integer, Integer>(128);
      // ciResources records the item's resources by id before any change, so removed ones can be
      // found afterwards.
      Map<Integer, calitemresource> ciResources = new HashMap<Integer, calitemresource>();
      ci.getResources().forEach((r) -> {   ciResources.put(r.resource_id, r);
      });

      ParameterParser pp = new ParameterParser(request,
            "UTF-8");

      // resource_list is JSON {"values":[[id,qty],...]} when it starts with '{', and otherwise a
      // plain id list with quantity 1. For example, {"values":[["12","3"],["RG_4","1"]]} gives the
      // rows (12,3) and (RG_4,1).
      String raw = pp.getStringParameter("resource_list", "");
      
      String[][] parts;
      if(raw.length() > 0 && raw.charAt(0) == '{') {
         JSONObject theJSON = new JSONObject(raw);
         JSONArray values = theJSON.getJSONArray("values");
         parts = new String[values.length()][];
         for(int i = 0; i < parts.length; i++) {
            JSONArray resourceInfo = values.getJSONArray(i);
            parts[i] = new String[2];
            parts[i][0] = resourceInfo.getString(0);
            parts[i][1] = resourceInfo.getString(1);
         }
      } else {
         final String desiredResources[] = pp.getStringIds("resource_list");
         parts = new String[desiredResources.length][];
         for(int i = 0; i < parts.length; i++) {
            parts[i] = new String[2];
            parts[i][0] = desiredResources[i];
            parts[i][1] = "1";
         }
      }

      // Without the resources feature, any request only adds an error: it names RESOURCES when 10
      // or fewer resources are active, and the unlimited feature otherwise. The item's resources
      // stay unchanged.
      if(parts.length > 0 && WebApp.isFeatureAvailable(Feature.RESOURCES) == false) {
         Feature f = (resource.getActiveCount()) <= 10 
               ? Feature.RESOURCES : Feature.RESOURCE_UNLIMITED_RESOURCES;
         returnResult.addError(getFeatureRequiredMessage(returnResult.getResourceBundle(), f, u));
         return;
      }
      for(int i = 0; i < parts.length; i++) {
         String r = parts[i][0];
         if (r.length() > 0) {
            // An RG_ entry adds every member of that resource group with quantity 1, ignoring the
            // row's quantity. A later row for the same id overwrites an earlier one.
            if (r.startsWith("RG_")) {
               // add each resource id from the group
               r = r.substring(3);
               resourcegroup rg = new resourcegroup(Integer.parseInt(r));
               Integer[] keys = (Integer[]) rg.getResources().keySet().toArray(new Integer[rg.getResources().size()]);
               for (int a = 0; keys != null && a < keys.length; a++) {
                  desiredResourceList.put(keys[a], 1);
               }
            } else {
               desiredResourceList.put(Integer.valueOf(r), Integer.valueOf(parts[i][1]));
            }
         }
      }
      // The resources the user may use, looked up by id below.
      final Map<Integer, resource> resources = CollectionsUtil.collectionToMap(
                  resource.getItemsUserCanUse(u.user_id));
      {
         // Add new and update old resources.
         for(final Map.Entry<Integer, Integer> entry: desiredResourceList.entrySet()) {
            Integer resourceID = entry.getKey();
            // Only usable resources are added, each capped at qty_oh, so asking for 5 of a
            // resource with 3 on hand books 3.
            if(resources.containsKey(resourceID) == true) {
               ci.addResource(resourceID, u.user_id, 
                     Math.min(entry.getValue(), resources.get(resourceID).qty_oh));
            }
         }
         // remove if removed from the list of selected
         for (Integer resourceID : ciResources.keySet()) {
            // A resource left out of the post is removed only if the user may use it; others stay
            // attached.
            if (desiredResourceList.containsKey(resourceID) == false) {
               // only remove if the user can use the resource
               if (resources.containsKey(resourceID) == true) {
                  ci.deleteResource(resourceID);
               }
            }
         }
      }
   }

   private static DijitNumberSpinnerAMD getBasicSpinner(int value, Locale locale) {
      // The shared base: whole numbers from 1 to 999 in steps of 1; callers rename it and change
      // the limits.
      DijitNumberSpinnerAMD spinner = new DijitNumberSpinnerAMD(Integer.toString(value), locale);
      spinner.setMaxValue(999);
      spinner.setMinValue(1);
      spinner.setDelta(1);
      return spinner;
   }
   private static DijitNumberSpinnerAMD getIntervalSpinner(calitem ci, Locale locale) {
      DijitNumberSpinnerAMD spinner = getBasicSpinner(ci.rinterval, locale);
      spinner.setName("rinterval");
      return spinner;
   }
   private static DijitNumberSpinnerAMD getDurationSpinner(calitem ci, Locale locale) {
      // Duration allows 0 to 365 here; getRecurrenceForm lowers the top to 30.
      DijitNumberSpinnerAMD spinner = getBasicSpinner(ci.duration, locale);
      spinner.setMaxValue(365);
      spinner.setMinValue(0);
      spinner.setName("duration");
      return spinner;
   }

	
	private static void getRecurrenceForm( calitem calItem, Locale loc, ResourceBundle rb, StringBuffer sb )
	{
		// recurrence interval
		if (calItem.rinterval==0) calItem.rinterval=1;
		// The interval was raised from 0 to 1 just above, so the spinner never shows 0. Focusing
		// it selects the day-interval radio through setDaysRadio.
		DijitNumberSpinnerAMD spinner = getIntervalSpinner(calItem, loc);
		spinner.addEvent("onFocus", "return setDaysRadio();");
		// recurrence
		sb.append("<tr id=\"IDRecursRow\"><th style=\"vertical-align: top;\" scope=row>");
		sb.append("<span id=\"IDRecursLabel\">").append(rb.getString("Recurs")).append("</span><span style=\"margin-left: 1.1em;\">");
		sb.append(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RECURRENCE_EXCEPTIONS, rb).setAttribute("style", "font-size: 16px;"));
		sb.append(getCssHelpLink("290.htm", CSSIcons.ICONSIZE_NORMAL, rb).setAttribute("style", "font-size: 16px;")).append("</span>");
		// The recurrence type string becomes the cell's CSS class, so the page can show the
		// options for that type.
		sb.append("</TH><TD ").append(" COLSPAN=3 ID=RecurrenceTD CLASS=\"").append(calItem.getTypeString()).append("\">");

		getRecTypeDropDown(calItem, rb, sb);
		sb.append("<BR>");

		// start date of recurrence
		DijitDateTextBoxAMD startDate = new DijitDateTextBoxAMD( calItem.starting_date, loc);
		// These boxes post as recurrence_start and recurrence_end; setupFormFieldsForSave copies
		// them into starting_date and ending_date for recurring types.
		startDate.setName("recurrence_start");
		sb.append("<DIV STYLE=\"margin-top: 1em;\" ID=RecurrenceStartEndDiv>");
		sb.append("<SPAN style=\"margin-left: 0; \" CLASS=CheckboxGrouping>");
		sb.append("<LABEL FOR=IDrecurrence_start>").append(rb.getString("RecurrenceStartDate")).append("</LABEL> ").append(startDate.toString());
		
		// End date of recurrence
		DijitDateTextBoxAMD endDate =new DijitDateTextBoxAMD( calItem.ending_date, loc);
		endDate.setName("recurrence_end");
		sb.append("</SPAN><SPAN Class=CheckboxGrouping>");
		sb.append("<LABEL FOR=IDrecurrence_end>").append(rb.getString("RecurrenceEndDate")).append("</LABEL> ").append(endDate.toString());
		sb.append("</SPAN></DIV>");

		// interval for days
		if (calItem.rinterval < 1) calItem.rinterval = 1;						// everything must repeat at least once every 1 days

		// Recur on a day of the month
		sb.append("<INPUT ID=idRecurOn STYLE=\"margin-top: 1em;\" TYPE=Radio name=\"recur_option\" Value=\"").append(1).append('"');
		// recur_option 1 (day of month) and 2 (every ...) are stored through setRecursOn in
		// monolithicSave's default branch.
		if (calItem.getRecursOn() ==  1) sb.append(" CHECKED");
		sb.append("><LABEL ID=lblDay FOR=idRecurOn>").append(rb.getString("Day")).append("</LABEL>");

		// Day of month from 0 to 31; changing it calls setOnOn.
		DijitNumberSpinnerAMD basicSpinner = getBasicSpinner(calItem.getDay(), loc);
		basicSpinner.setMinValue(0);
		basicSpinner.setMaxValue(31);
		basicSpinner.setName("day");
		basicSpinner.setID("IDDayOfMonth");
		basicSpinner.addEvent("onChange", "setOnOn();");
		sb.append("<DIV ID=RecurOnDayOptions Class=EveryRecurOptions><LABEL FOR=IDDayOfMonth>").append(rb.getString("DayOfMonth")).append("</LABEL> ").append(basicSpinner.toString());
		sb.append("</DIV>");

		// Repeat every
		sb.append("<INPUT ID=idRecurEvery TYPE=Radio Name=\"recur_option\" Value=\"").append(2).append('"');
		if (calItem.getRecursOn() == 2) sb.append(" CHECKED");
		sb.append("><LABEL ID=lblEvery FOR=idRecurEvery>").append(rb.getString("Every")).append("</LABEL>");
		// The ordinal and weekday checkboxes belong to the "every" option.
		getRecurRow(calItem, rb, sb);
		getDayRow(calItem, loc, rb, sb);

		sb.append("<DIV STYLE=\"margin-top: 1em;\" ID=RepeatEveryDiv>");
		sb.append(rb.getString("RepeatEvery")).append("\n<SCRIPT TYPE=\"text/javascript\">");
		sb.append("\nfunction setDaysRadio(){ var eleRG=document.getElementById('rgDailyTypeDaily'); eleRG.checked=true; }");
		sb.append("\n</SCRIPT>");
		// The first radio posts rgDailyType=1 and is checked unless DOW 9 is set. monolithicSave's
		// rec_type 5 branch sets DOW 8 for it, and for the weekday radio forces interval 1 and
		// sets DOW 9.
		sb.append("<INPUT TYPE=RADIO NAME=rgDailyType ID=rgDailyTypeDaily VALUE=1").append(calItem.isDOWSet(9) ? "" : " CHECKED").append("> ");
		sb.append(spinner.toString()).append(' ');
		sb.append("<SPAN ID=lblDaysRepeat>").append(rb.getString("DaysMaybePlural")).append("</SPAN>");
		sb.append("<SPAN ID=lblWeeksRepeat>").append(rb.getString("Week_s")).append("</SPAN>");
		sb.append("<SPAN ID=lblMonthsRepeat>").append(rb.getString("Month_s")).append("</SPAN> ");
		sb.append("<SPAN ID=RepeatEveryWeekDay Class=CheckboxGrouping><INPUT TYPE=RADIO NAME=rgDailyType VALUE=2 ID=IDrgDailyType")
			.append(calItem.isDOWSet(9) ? " CHECKED" : "")
			.append('>')
			.append(" <LABEL FOR=IDrgDailyType>").append(rb.getString("weekday")).append("</LABEL>")
			.append("</SPAN></DIV>");
		// Month checkboxes; monolithicSave keeps them only for rec_type 2.
		getMonthRow(calItem, rb, loc, sb);

		// Duration
		DijitNumberSpinnerAMD duration = getDurationSpinner(calItem, loc);
		// Caps the duration at 30 days on this form.
		duration.setMaxValue(30);
		sb.append("<DIV STYLE=\"margin-top: 1em;\" ID=DurationDiv><LABEL FOR=IDduration>").append(rb.getString("Duration")).append("</LABEL>").append(" ").append(duration.toString());
		sb.append(' ').append(rb.getString("DaysMaybePlural")).append("</DIV>");
		
		// Exceptions
		Vector exceptions = calItem.getExceptions();
		// The exceptions start collapsed unless the type is 4, where the list holds the item's
		// dates, or some exceptions exist.
		boolean hideExceptions = (calItem.getType()!=4 && exceptions.isEmpty());
		MessageFormat mf = new MessageFormat(rb.getString("ExpandCollapse"));
		String label = "<LABEL FOR=taExceptions><SPAN ID=lblExceptionDates>" + rb.getString("ExceptionDates")
				+ "</SPAN><SPAN ID=lblSpecificDates>" + rb.getString("SpecificDates")
				+ "</SPAN></LABEL>";
		sb.append("<DIV STYLE=\"margin-top: 1em;\" ID=ExceptionDatesDiv><TABLE><TR><TH>");
		sb.append(getToggleTag("IDexceptionsTable",
				mf.format(new Object[]{rb.getString("Exceptions")},new StringBuffer(), null).toString ()
				, hideExceptions, true
				).setContent(label).toString())
			.append("</TH></TR>")
			.append("<TR><TD><TABLE ID=IDexceptionsTable");
		if (hideExceptions) sb.append(" STYLE=\"display: none;\"");
		sb.append("><TR><TD><TextArea ID=taExceptions Name=exceptions Rows=10 Cols=24>\n");
		// One date per line in the user's locale, the format saveExceptions parses back.
		Enumeration e = exceptions.elements();
		while (e.hasMoreElements())
		{
			SaneDate d = (SaneDate)e.nextElement();
			sb.append(d.toString(loc)).append('\n');
		}
		// A date picker and an Add button append a date to the textarea through AddDate.
		DijitDateTextBoxAMD cal = new DijitDateTextBoxAMD( null, loc);
		cal.setName("exceptionScratch");
		cal.setID("idTxtAdd");
		sb.append("</TEXTAREA></TD>")
			.append("<TD STYLE=\"vertical-align:top;\">")
			.append("<SPAN CLASS=Invisible><LABEL FOR=").append("idTxtAdd>").append(rb.getString("DateToAdd")).append("</LABEL></SPAN> ")
			.append(cal.toString())
			.append("<INPUT TYPE=Button Value=\"").append(rb.getString("Add"))
			.append("\" onclick=\"AddDate(document.frmEditItem.exceptions,document.getElementById('idTxtAdd').value);\">")
			.append("</TD>").append("</TR></TABLE></TD></TR></TABLE></DIV>").append('\n');

		sb.append("</TD></TR>");
	}

	/**
	 * Generates the checkboxes for all the recurrence types.
	 */
	private static void getRecurRow( calitem calItem, ResourceBundle rb, StringBuffer sb)
	{
		// Checkbox values are c+1 under recur_array and are read back through setRecursOrdinal;
		// the labels come from ARECUR_LABELS.
		sb.append("<fieldset id=IDRecurOrdinal>");
		for (int c = 0; c < calitem.ARECUR_LABELS.length; c++)
		{
			sb.append("<label class=CheckboxGrouping>")
				.append("<input onchange=\"setEveryOn(null);\" id=idRecurOpts").append(c).append(" type=checkbox name=\"recur_array\" Value=\"").append(c + 1).append('"');
			if (calItem.isRecurringOnOrdinalSet(c + 1)) sb.append(" checked");
			sb.append("> ").append(rb.getString(calitem.ARECUR_LABELS[c])).append("</label> ");
		}
		sb.append("</fieldset>");
	}

	/**
	 * generates all the checkboxes for the days of week
	 */
	private static void getDayRow( calitem calItem, Locale loc, ResourceBundle rb, StringBuffer sb)
	{
		// The first seven boxes start at the locale's first weekday. Each value is getDOW, so the
		// order changes with locale while the values stay fixed.
		int numChkBoxes=calitem.aDayOptions.length;
		SaneDate tmpDay=new SaneDate();
		tmpDay.setLocale(loc);
		tmpDay.resetToStartDow();
		
		sb.append("<fieldset style=\"margin-top: 1em;\" ID=IDDaysOfWeekSet>");
		sb.append("<legend>").append(rb.getString("DaysOfWeek")).append("</legend>");
		for (int idx=0;idx<7; ++idx)
		{	// first seven days are in this first row
			sb.append("<label class=CheckboxGrouping>")
				.append("<input onchange=\"setEveryOn(").append("document.getElementById('idDOW").append(idx).append("')").append(");\" type=checkbox id=").append("idDOW").append(idx).append(" name=day_array Value=\"").append(tmpDay.getDOW()).append('"');
			if (calItem.isDOWSet(tmpDay.getDOW())) sb.append(" checked");
			sb.append( "> ").append(tmpDay.getCDOW()).append("</label> ");
			tmpDay.add(1);
		}
		// Options past seven come from aDayOptions with the value idx+1. Weekly saving keeps only
		// values up to 7; the other recurring types keep all.
		for (int idx=7; idx<numChkBoxes; ++idx)
		{
			if (idx==7) sb.append("<BR>");
			sb.append("<span id=IDchkGrpAddDayOpts").append(idx).append(" Class=CheckboxGrouping><label><input onchange=\"setEveryOn(").append("document.getElementById('idAddDayOpts").append(idx).append("')").append(");\" id=idAddDayOpts").append(idx).append(" type=checkbox name=day_array Value=\"").append(idx + 1).append('"');
			if (calItem.isDOWSet(idx+1)) sb.append(" checked");
			sb.append(">")
				.append(" ").append(rb.getString(calitem.aDayOptions[idx])).append("</label></span> ");
		}
		sb.append("</fieldset>");
	}

	private static void getMonthRow( calitem calItem, ResourceBundle rb, Locale loc, StringBuffer sb)
	{
		// Steps one date through twelve months to get localized month names; the values are 1 to
		// 12.
		SaneDate tmpMon=new SaneDate();					// tmp date for studying each month of year
		tmpMon.setMonth(1); 							// set to first month of year
		tmpMon.setLocale(loc);
		
		sb.append("<FIELDSET STYLE=\"margin-top: 1em; width: 600px;\" ID=IDMonthSet>").append("<LEGEND>").append(rb.getString("OfMonth")).append("</LEGEND>");
		for (int c = 0; c < 12; c++)
		{
			sb.append("<SPAN Class=CheckboxGrouping><INPUT ID=idMonth").append(c).append(" TYPE=\"CHECKBOX\" NAME=\"month_array\" Value=\"").append(c + 1).append('"');
			if (calItem.isMonthSet(c + 1)) sb.append(" CHECKED");
			sb.append("><LABEL FOR=idMonth").append(c).append('>')
					.append(tmpMon.getCMonth())
					.append("</LABEL></SPAN> ");
			tmpMon.goMonth(1);
		}
		sb.append("</FIELDSET>");
	}

	/**
	*	Generate the drop down box for calendar item types (Appointment, Meeting, etc) based on the item type selected and the user calling.
	*	The list of item types is derived from the given user.
	*/
	public static StringBuffer getCalItemTypeDropDown( int selectedType, StringBuffer sb, int calUserID)
	{
		return getCalItemTypeDropDown(selectedType, "item_type_id", sb, calUserID);
	}
	public static StringBuffer getCalItemTypeDropDown( int selectedType, String altFieldID, StringBuffer sb, int calUserID)
	{
		// The licence caps how many item types can be used: with a limit of 3 and five types, the
		// fourth and fifth options are written but disabled.
		Enumeration types = calitemtypes.getItemsUserCanUse(calUserID).elements();
		int disabledCount = 0;
		int limit = WebApp.getLicensingModel().getMaxEventTypes();
		sb.append("<select id=id").append(altFieldID).append(" name=").append(altFieldID).append('>');
		while (types.hasMoreElements())
		{
			calitemtypes cit = (calitemtypes) types.nextElement();
			sb.append("<option value=\"").append(cit.item_type_id).append('"');
			if ( selectedType==cit.item_type_id ) sb.append(" selected");
			if (++disabledCount > limit ) sb.append(" disabled");
			sb.append('>');
			htmlEncode(NVL(cit.description, ""), sb);
		}
		sb.append("</select>");
		return sb;
	}
	public static StringBuffer getPrivacyDropDown( String fieldName, int currentValue, ResourceBundle rb, StringBuffer sb)
	{
		// Each option's value is its index, 0 for PrivacyNormal through 4 for PrivacyShowBusy; the
		// tooltip comes from the key plus _PlaceHolder.
		String[] labelKeys = {"PrivacyNormal", "PrivacyNoRollup", "PrivacyBusy", "PrivacyPrivate","PrivacyShowBusy"};
		sb.append("<select id=\"ID").append(fieldName).append("\" name=\"").append(fieldName).append("\">");
		for (int index=0; index < labelKeys.length; index++)
		{
			sb.append("<option value=\"").append(index).append('"').append(" title=\"");
			htmlEncode(rb.getString(labelKeys[index] + "_PlaceHolder"), sb).append('"');
			if ( currentValue==index ) sb.append(" selected");
			sb.append('>').append(rb.getString(labelKeys[index]));
		}
		sb.append("</select>");
		return sb;
	}

	private static void appendPageTab(HttpServletRequest request, StringBuffer sb, calitem calItem, List<caltabs> uiElementList, Map<caltabs, XMLInputTab> currentTab, User caluser, Locale loc, ResourceBundle rb, TimeZone tz)
	{
		// uiElementList holds the page tabs in display order; currentTab maps each of them to its XMLInputTab.

		sb.append("<TABLE Class=WrappedForm>\n");			/* table to hold all tabs below in */

		// Rows in order: general fields, rollups, location, description, resources, recurrence,
		// custom tabs, attachments, internal notes, last update.
		getGeneralTab(calItem, sb, caluser,rb,loc,tz);

		if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
		{
			getRollupsTab(calItem, request, caluser, rb, sb);
		}

		if (WebApp.isFeatureEnabled(Feature.LOCATIONS))
		{
			getLocationTab(calItem, caluser, rb, sb);
		}

		// Description (long_description)
		MessageFormat mf = new MessageFormat(rb.getString("ExpandCollapse"));
		AdaptiveEditingHelper editingHelper = getEditingHelper(request.getSession());
		// The description starts open when it has text, when isNullable returns 0 for the column,
		// or when the editing helper asks for it.
		boolean showLongDescription = (calItem.long_description!=null || calItem.isNullable("long_description")==0 || editingHelper.expandLongDescription());
		sb.append("<TR><TH>")
			.append(
					getToggleTag("LongDescriptionDiv",
							mf.format( new Object[]{ rb.getString("Description") }, new StringBuffer(),null).toString()
							, !showLongDescription, true)
					.setContent("<LABEL FOR=IDlong_description ID=IDLongDescriptionLabel>" + rb.getString("Description") + "</LABEL>")
					)
			.append("</TH><TD COLSPAN=3>")
			.append("\n<DIV STYLE=\"display:").append(showLongDescription ? "block" : "none").append(";\" ID=LongDescriptionDiv>");
		String description=calItem.long_description;
		// A stored description points its images at local thumbnails and keeps each source in
		// data-original-image. Editing shows the originals, and monolithicSave makes the
		// thumbnails again on save.
		if (description!=null && thumbnailingEnabled())
		{	// restore the original image sources
			description=restoreOriginalImageSources(description);
		}
		// The rich editor is used when EnableRichText is on (default true) and the user is enabled
		// or EnableRichTextForGuests is set.
		if (WebApp.getBooleanProperty("EnableRichText", true)
				&& (
					caluser.isEnabled() || WebApp.getBooleanProperty("EnableRichTextForGuests", false)
					) )
		{
			// Scripts and iframes survive the view-source plugin only for enabled users when
			// Security.AllowJavascript is set.
			boolean allowScript= (caluser.isEnabled() && WebApp.getBooleanProperty("Security.AllowJavascript", false));
			DijitEditorAMD de=new DijitEditorAMD( description, "long_description");
			de.setLocale(loc);
			de.addEvent("onChange", "return changeSet()");
			de.setAttribute("style", "overflow: hidden; width: 690px; height: 350px; background-color: white; ");
			String localImageSpec;
			// With thumbnailing, the LocalImage plugin uploads to ImageUploader.html; otherwise
			// the plain insertImage button is offered.
			if (thumbnailingEnabled() )
			{
				localImageSpec="{name: 'LocalImage', uploadable: true, uploadUrl: 'ImageUploader.html', baseImageUrl: '" + WebApp.getURLBase(request) + "', fileMask: '*'}";
			} else
			{
				localImageSpec="'insertImage'";
			}
			de.setDojoProperty("plugins", "['fontName','fontSize','foreColor','hiliteColor','|','unlink','createLink',"
					+ localImageSpec +","
					+ "'formatBlock','autourllink','bold','italic','underline','strikethrough','|','justifyLeft','justifyRight','justifyCenter','justifyFull','|','insertHorizontalRule','insertOrderedList','insertUnorderedList','indent','outdent',{name: 'viewsource', stripIFrames : "+ (allowScript ? "false": "true") + ", stripScripts : "+(allowScript ? "false" : "true")+"},'newpage',{name: 'pastefromword',width: '500px', height: '300px'}]"
					);
			sb.append(de.toString());
		}
		else	// just spit out a text box
		{
			// The fallback is a plain textarea with the text HTML-encoded.
			sb.append("<TEXTAREA spellcheck=\"true\" autocapitalize=\"sentences\"")
				.append(" NAME=long_description ID=\"IDlong_description\" STYLE=\"width: 690px; height: 200px;\">");
			if (description!=null) htmlEncode(description, sb);
			sb.append("</TEXTAREA>\n");
		}
		sb.append("</DIV></TD></TR>\n");

		getResourcesHTML(request, calItem, sb, rb, caluser, editingHelper);
		sb.append('\n');

		getRecurrenceForm(calItem, loc, rb, sb);

		// cycle through each tab, but don't display it if it will have no content
		XMLInputTab tab;
		List tabFieldNames;
		List<String> exclusionList=new ArrayList<String>();
		// exclusionList gathers the fields already rendered by earlier tabs, and later tabs skip
		// them so a shared field appears once. With tab A holding x and y and tab B holding x and
		// z, B renders only z.
		for (caltabs ct : uiElementList)
		{
			tab = currentTab.get(ct);
			tab.setResourceBundle(rb);
			tabFieldNames = tab.getFieldNames(null);
			if (!exclusionList.isEmpty())
			{
				tab.addSkipFields(exclusionList);		// open up the list of excluded fields that have been placed elsewhere to this tab
				Iterator il = exclusionList.iterator(); // and remove them from the field names so we don't output twice
				String f;
				while (il.hasNext())
				{
					f = (String) il.next();
					if (tabFieldNames.contains(f)) tabFieldNames.remove(f);
				}
			}
			// A tab with no remaining fields adds no row.
			if ( !tabFieldNames.isEmpty() )
			{
				tab.setTableClass("WrappedForm");
				sb.append("<TR><TH>").append(tab.getCaption());
				// is there a description for this tab?
				String tabDesc = tab.getTabAttribute("Description");
				if (tabDesc!=null)
				{	// there was a description, see if we should show it
					// The tab description shows only when its Published attribute is "yes", in any
					// letter case.
					if ( "yes".equalsIgnoreCase( XMLInputTab.getAttributeValue(XMLInputTab.getElementNode(tab.getTabNode(), "Description"), "Published" ) ) )
					{
						sb.append("<br><span style=\"font-weight: normal; font-size: small;\">").append(tabDesc).append("</span>");
					}
				}	// tabDesc!=null
				sb.append("</TH><TD COLSPAN=3>");
				// suppress the display of TABLE and TR elements
				tab.renderInputFields(calItem, false, sb);
				exclusionList.addAll(tabFieldNames);
				sb.append("</TD></TR>\n")	;
			}	// if tabFieldNames not empty
		}

		// Attachments show for enabled users, or for anyone when AllowAnonymousAttachments is set.
		if (caluser.isEnabled() || WebApp.getBooleanProperty("AllowAnonymousAttachments", false))
		{
			getAttachmentsTab(calItem, rb, sb, loc);
		}

		// InternalNotes?
		sb.append("<tr id=\"IDInternalNotesRow\"><th><label for=IDInternalNotes>").append(rb.getString("InternalNotes")).append("</label></th>")
			.append("<td colspan=\"3\"><textarea id=\"IDInternalNotes\" name=\"internal_notes\" style=\"width: 690px; height: ");
		// Empty notes start 1.5em tall and grow on focus; notes with text start at 16em.
		if (calItem.internal_notes==null)
		{
			sb.append("1.5em; \" onfocus=\"expandInternalNotes();\"");
		} else {
			sb.append("16em;\"");}
		sb.append('>');
		htmlEncode(NVL(calItem.internal_notes,""), sb);
		sb.append("</textarea>").append("</td></tr>");
		
		// The last update is shown in the user's display zone. The audit link appears when log
		// entries exist for object type 32780 and this item.
		if ( calItem.last_update != null)
		{
			DateFormat df = WebApp.getDateTimeFormat(DateFormat.LONG, DateFormat.SHORT, loc);
			df.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, caluser)));
			sb.append("<TR><TH>").append(rb.getString("LastUpdated")).append("</TH><TD COLSPAN=3>").append( df.format( calItem.last_update ));
			// append object audit trail link
			if (!LogEntry.getEntriesForObject(32780, calItem.cal_item_id).isEmpty())
			{
				sb.append(" - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(")
				.append(32780).append(',').append(calItem.cal_item_id)
				.append(");\">").append(rb.getString("AuditTrail")).append("</A>");
			}
			sb.append("</TD></TR>\n");
		}
		sb.append("</TABLE>");
	}

    protected static AdaptiveMover getRollupMover(calitem item, HttpServletRequest request, User user, ResourceBundle rb)
    {
        // Builds the mover named rollup_list, which saveRollups reads back.
        AdaptiveMover am = new AdaptiveMover();
        if (request != null) am.setUserAgent(request.getHeader("User-Agent"));
        am.setName("rollup_list");

        am.setAvailableItemsLabel(rb.getString("AvailableCalendars"));
        am.setSelectedItemsLabel(rb.getString("SelectedCalendars"));
        Vector calendars = calendar.getItems();
        int[] iDsUserHasToPropose = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");
        int[] iDsIncludingEdit = calcalendar.getIDsIncludingThisChild(item.calendar_id);
        // monolithicSave sets ChangingCalendar when the posted calendar differs from the stored
        // one; the current rollups are then ignored and parent calendars are preselected.
        if(item.cal_item_id > 0  && request.getAttribute("ChangingCalendar") == null) // editing an existing item without changing calendar
        {
            calendar cal;
            calitemcalendar rollupItem;
            for (Object calendar1 : calendars)
            {
                cal = (calendar) calendar1;
                if (cal.calendar_id == item.calendar_id) continue; // skip the item's own calendar

                // Existing rollups are listed as selected, styled UnapprovedEvent unless approved,
                // and disabled when the user neither uses the calendar nor controls it as a
                // parent. Other calendars are offered when the user may use or controls them.
                rollupItem = item.getRollupItem(cal.calendar_id);
                if (rollupItem == null)
                {
                    if (cal.calendar_id != item.calendar_id &&
                            (Arrays.binarySearch(iDsUserHasToPropose, cal.calendar_id) >= 0
                                    || Arrays.binarySearch(iDsIncludingEdit, cal.calendar_id) >= 0))
                    {
                        am.addAvailableItem(cal);
                    }
                }
                else
                {
                    SelectOption so = am.addSelectedItem(cal);
                    if (rollupItem.approved_state != 1) so.setClass("UnapprovedEvent");
                    if (Arrays.binarySearch(iDsUserHasToPropose, cal.calendar_id) < 0 && Arrays.binarySearch(iDsIncludingEdit, cal.calendar_id) < 0)
                        so.setDisabled(true);
                }
            }
        }
        else // new item, or calendar being changed
        {
            for (Object calendar1 : calendars)
            {
                calendar cal = (calendar) calendar1;
                if (cal.calendar_id == item.calendar_id) continue; // skip the item's own calendar

                // For new items or a changed calendar, calendars that include the item's calendar
                // are preselected and usable ones are offered.
                if (Arrays.binarySearch(iDsIncludingEdit, cal.calendar_id) >= 0)
                    am.addSelectedItem(cal);
                else if (Arrays.binarySearch(iDsUserHasToPropose, cal.calendar_id) >= 0)
                    am.addAvailableItem(cal);
            }
        }
        return am;
    }

    private static void getRollupsTab(calitem item, HttpServletRequest request, User user, ResourceBundle rb, StringBuffer sb)
    {
        AdaptiveMover am = getRollupMover(item, request, user, rb);
        // The visible rows are the larger list size, at least 5 and at most 10: 3 available and 1
        // selected give 5, and 14 available give 10.
        am.setSize(Math.min(MathUtil.max(new int[]{am.availableItemCount(), am.selectedItemCount(), 5}), 10));
        sb.append("<tr ID=\"RowIncludedCalendars\"><th>").append(rb.getString("IncludedCalendars")).append("</th><td colspan=3>").append(am.toString()).append("</td></tr>");
    }




    private static void getLocationTab(calitem item, User user, ResourceBundle rb, StringBuffer sb)
    {
        // A null location_id means the item has no location.
        location loc = (item.location_id == null) ? null : new location(item.location_id.intValue());

        DijitComboBoxAMD location_entry;

        sb.append("\n<tr><th>").append(rb.getString("Location")).append("</th><td colspan=3>");
        sb.append("\n<table class=WrappedForm>");


        // Users with tok_Add on object type 32784 get a combo box that accepts a new name, posted
        // as location_name. Others get a select limited to existing locations, posted as
        // location_id, where the Integer.MIN_VALUE option means none.
        boolean bAllowChange = user.checkSecurity(32784, -1, "tok_Add");
        if (bAllowChange)
        {
            location_entry = new DijitComboBoxAMD();
            location_entry.setName("location_name");
            location_entry.addAll(location.getItems());
            if (loc == null)
            {
                location_entry.setAttribute("value", "");
                location_entry.setAttribute("placeholder", rb.getString("SelectOrEnterLocation"));
            }
            else
            {
                location_entry.setCurrentValue(loc.location_id);
            }
        }
        else
        {
            location_entry = new DijitFilteringSelectAMD();
            location_entry.setName("location_id");
            location_entry.addOption(Integer.MIN_VALUE,"");
            location_entry.setAttribute("placeholder", rb.getString("SelectLocation"));
            location_entry.addAll(location.getItems());
            if (loc != null) location_entry.setCurrentValue(loc.location_id);
        }

        // Matches the typed text anywhere in a location name.
        location_entry.setDojoProperty("queryExpr", "*${0}*");
        location_entry.setStyle("width: 54ex;");


        sb.append("<tr><th><label for=\"").append(location_entry.getID())
                .append("\">").append(rb.getString("Name")).append("</label></th><td>");


        sb.append(location_entry.toString());

        sb.append("</td></tr><tr><th><label for=IDLocationAddress>").append(rb.getString("Address")).append("</label></th><td>")
                .append("<input type=text ")
                .append("style=\"width: 60ex;\" name=location_address id=IDLocationAddress value=\"");
        if (loc != null && loc.location_address != null) htmlEncode(loc.location_address, sb);
        sb.append('"');
        // The address is read-only when the user cannot add locations or the location has flag 1;
        // updateLocation also leaves flagged locations unchanged.
        if (! bAllowChange || (loc != null && loc.isFlagSet(1))) sb.append(" readonly");


        // The map link appends the address to the MapURL property. A change in the name box calls
        // locationUpdateHandler.
        sb.append("> <A style=\"text-decoration: underline;\" onclick=\"popMap(document.getElementById('IDLocationAddress').value,'").append(WebApp.getProperty("MapURL", "http://maps.google.com/?q=")).append("');\">")
                .append(rb.getString("Map")).append("</A>")
                .append("\n<script type=\"text/javascript\">\n")
                .append("require([\"dojo/ready\",\"dijit/registry\",\"dojo/on\"],function(ready,registry,on){  ")
                .append("ready(function() { on(registry.byId('").append(location_entry.getID())
                .append("'),\"change\",function(newvalue){ locationUpdateHandler(newvalue); }); }); }); ")
                .append("\n</script>");
        sb.append("</td></tr>");
        sb.append("</table>\n</td></tr>");
    }

    private static void updateLocation(calitem item, ParameterParser request, Locale locale, User user, HttpServletRequest http_request) throws SQLException
    {
        // The select posts location_id; its MIN_VALUE option clears the location.
        if (request.parameterHasValue("location_id"))
        {
            int location_id = request.getIntParameter("location_id");
            if (location_id == Integer.MIN_VALUE)
                item.location_id = null;
            else
                item.location_id = location_id;
        }
        else
        {
            // The combo box posts location_name; when the name is missing, the location is
            // cleared.
            String location_name = request.getStringParameter("location_name");
            if (location_name == null)
            {
                item.location_id = null;
            }
            else  // non-null location name
            {
                // A name that matches no stored location creates a new location with that name.
                location loc = location.getByName(location_name, locale);

                boolean bNewRecord = false;
                if (loc == null)
                {
                    bNewRecord = true;
                    loc = new location();
                    loc.location_name = location_name;
                }

                // Flag 1 protects a location: its coordinates and address are written only when
                // the flag is clear.
                if (!loc.isFlagSet(1))
                {
                    if (request.parameterPresent("longitude")) loc.longitude = Double.valueOf(request.getStringParameter("longitude"));
                    if (request.parameterPresent("latitude")) loc.latitude = Double.valueOf(request.getStringParameter("latitude"));
                    loc.location_address = request.getStringParameter("location_address");
                    loc.update();
                    // A new location gets the creator's and the group's default permissions. In
                    // MinimalSecurityMode the public user also gets entity permissions, unless the
                    // public user is the creator.
                    if (bNewRecord)
                    {
                        objectsecurity.setCreatorDefaultPermissions(32784, loc.location_id, user);
                        objectsecurity.setGroupDefaultPermissions(32784, loc.location_id, user.user_id);

                        if (WebApp.getBooleanProperty("MinimalSecurityMode"))
                        {
                            int public_id = WebApp.getPublicUserID(http_request);
                            if (public_id > 0 && public_id != user.user_id)
                                objectsecurity.setEntityPermissions(2, WebApp.getPublicUserID(http_request), 32784, loc.location_id, false);
                        }
                    }
                }
                // Set even for a protected location, so the item still links to it.
                item.location_id = loc.location_id;
            }
        }
    }


    private static void getGeneralTab(calitem item, StringBuffer sb, User user, ResourceBundle rb, Locale clientlocale, TimeZone clienttz)
    {
        // Fields here are paired two per table row; sidebyside counts the filled cells, and a row
        // is closed at each even count.
        calendar cal = new calendar(item.calendar_id);
        int[] iDsUserHasToPropose;
        StringBuilder deferredHiddenFields = new StringBuilder();

        iDsUserHasToPropose = calendar.getIDsUserHasTokenFor(user.user_id, "tok_Use");
        int sidebyside = 0;


        if (item.cal_item_id > 0 && WebApp.getBooleanProperty("DisplayEventID", false))
        {
            sb.append("<TR><TH SCOPE=\"row\">").append(rb.getString("ID")).append("</TH><TD COLSPAN=3>").append(item.cal_item_id).append("</TD></TR>\n");
        }

        // With exactly one usable calendar, its id goes into a hidden field written at the end of
        // the tab. Otherwise a dropdown preselects the item's calendar, else the user's default,
        // and reloads dependent fields when changed.
        if (iDsUserHasToPropose.length == 1)
        {
            deferredHiddenFields.append("<input type=hidden name=calendar_id value=\"").append(iDsUserHasToPropose[0]).append("\">\n");
        }
        else
        {
           sb.append("<tr><th><label for=idcalendar_id>")
                   .append(rb.getString("Calendar")).append("</label></th><td colspan=3>");

            CalHelper.getCalendarDropdown(
                    (item.calendar_id > 0)
                            ? item.calendar_id
                            : ((user.default_calendar == null)
                            ? item.calendar_id
                            : user.default_calendar.intValue()),
                    user.user_id, "calendar_id", "refreshCalendarDependents(frmEditItem.calendar_id);", "tok_Use", sb);

            sb.append("</td></tr>\n");
         }


        sb.append("<TR ID=\"IDTitleRow\"><TH><LABEL FOR=idDescription ID=IDDescriptionLabel>")
                .append(rb.getString("Title")).append("</LABEL>");

          // The title is required and limited to the column's display size, or 80 when that is
          // unknown.
          sb.append("</TH><TD COLSPAN=3><input id=idDescription TYPE=Text autofocus required ")
                  .append("maxlength=\"").append(item.getColumnDisplaySize("description", 80)).append("\" ")
                  .append("style=\"width: 80%;\" ")
                  .append(" name=\"description\" value=\"");
            htmlEncode(item.description, sb).append("\" ").append("placeholder=\"");
            htmlEncode(rb.getString("Title_PlaceHolder"), sb);
            sb.append("\"></TD></TR>\n");

        // The calendar's approval flags: bit 2 shows the Approved checkbox, bit 1 enables it and
        // adds use_approved_checkbox, and bit 8 pre-checks it for new items. Without bit 2 a
        // hidden approved=1 is sent. monolithicSave reads the same bits.
        int filter_flags = cal.getApprovalFlags(user);

        sb.append("<TR>");
        if((filter_flags & 2) == 2)
        {
            sidebyside++;
            sb.append("<TH><LABEL FOR=idApproved>").append(rb.getString("Approved")).append("</LABEL>");
            sb.append("</TH><TD>");

            boolean bAutoApprove = (filter_flags & 1) == 1;

            sb.append("<input id=idApproved type=checkbox ")
                    .append("name=\"approved\" value=\"1\"")
                    .append(((item.approved == 1) || ((filter_flags & 8) == 8 && item.cal_item_id <= 0))
                            ? " checked"
                            : "")
                    .append(bAutoApprove ? "" : " disabled").append('>');
            if (bAutoApprove) sb.append("<input type=hidden name=use_approved_checkbox value=\"1\">");

            sb.append("</TD>");

        }
        else
        {
            deferredHiddenFields.append("<input type=hidden name=approved value=\"1\">");
        }


        if (user.isEnabled())
        {
            sb.append("<TH><LABEL FOR=\"IDprivacy_opts\">").append(rb.getString("Privacy")).append("</LABEL></TH><TD>");
            getPrivacyDropDown("privacy_opts", item.privacy_opts, rb, sb);
            sb.append("</TD>");
            sidebyside++;
        }
        // With both the approved and privacy cells, sidebyside reaches 2 and the row is closed.
        if (sidebyside % 2 == 0)
            sb.append("\n</TR><TR>\n");


        // The style choice shows unless style is tied to item type, and only for users with
        // tok_AssignItemStyle.
        if (! WebApp.getBooleanProperty("TieItemStyleToItemType") && user.checkSecurity(32768, item.calendar_id, "tok_AssignItemStyle"))
        {
            sidebyside++;
            sb.append("<TH><LABEL FOR=\"idstyle_id\">").append(rb.getString("ItemStyle")).append("</LABEL></TH><TD>").
                    append(CalHelper.getStyleDropDown("style_id", item.style_id, rb, false))
                    .append("</TD>");
            if (sidebyside % 2 == 0)
                sb.append("\n</TR><TR>\n");
        }

        // Item types the user may use (object type 32772). With only one, its id goes into a
        // hidden field and a blank cell completes an odd row; with several, a dropdown spans three
        // columns when it opens a row.
        iDsUserHasToPropose = objectsecurity.getIDsUserHasTokenFor(user.user_id, 32772, "tok_Use");
        if (iDsUserHasToPropose.length == 1)
        {
            deferredHiddenFields.append("<INPUT TYPE=HIDDEN NAME=item_type_id VALUE=\"").append(iDsUserHasToPropose[0]).append("\">\n");
            if (sidebyside % 2 == 1)
                sb.append("<TD COLSPAN=2>&nbsp;</TD>");
        }
        else
        {
            sidebyside++;
            sb.append("<TH><LABEL FOR=iditem_type_id>").append(rb.getString("ItemType")).append("</LABEL></TH><TD")
                .append((sidebyside % 2 == 1) ? " COLSPAN=3" : "").append('>');
            getCalItemTypeDropDown(item.item_type_id, sb, user.user_id);
            sb.append("</TD>");
        }

        sb.append("</TR>");

        // the date groups are hidden for every item type except type 3
        boolean hideDateFields = item.getType() != 3;

        // The start and end date groups are hidden for items that are not type 3, because
        // getRecurrenceForm's boxes supply those dates.
        DijitDateTextBoxAMD startDate = new DijitDateTextBoxAMD(item.starting_date, clientlocale);
        startDate.setName("starting_date");
        if (item.cal_item_id < 1) startDate.addEvent("onblur", "setEndDate();"); // Prevent setEndDate from doing its thing when editing an existing item

        sb.append("<TR ID=\"IDStartRow\"><TH><LABEL FOR=IDstarting_date ID=\"IDStartingDateLabel\">").append(rb.getString("Start")).append("</LABEL>");

        sb.append("</TH><TD COLSPAN=3><SPAN ID=IDchkGroupStartDate Class=CheckboxGrouping");

        sb.append((hideDateFields) ? " STYLE=\"display:none;\"" : "");
        sb.append('>')
                .append(rb.getString("Date")).append(' ').append(startDate.toString()).append("</SPAN>");

        sb.append("<SPAN CLASS=CheckboxGrouping><LABEL STYLE=\"margin-left: 2em;\" FOR=IDstarting_time>")
                .append(rb.getString("Time"))
                .append("</LABEL> ");
        // TimeInputDevice "Picker" (the default) gives dojo time boxes, in 24-hour mode when
        // TimeFormat is "24". Any other value gives a plain input whose type is the value's first
        // four characters, so the value must be at least four characters long.
        boolean h24 = "24".equals(WebApp.getProperty("TimeFormat"));
        String tid = WebApp.getProperty("TimeInputDevice", "Picker");
        boolean usePicker = "Picker".equals(tid);


        if (usePicker)
        {
            DijitTimeTextBoxAMD starttime = new DijitTimeTextBoxAMD(item.starting_time, clientlocale);
            starttime.set24Hour(h24);
            starttime.setName("starting_time");
            starttime.setDojoProperty("selectOnClick",true);
            // Leaving the start time calls setDefaultEndTime.
            starttime.addEvent("onblur", "setDefaultEndTime();");
            sb.append(starttime.toString());
        }
        else
        {
            sb.append("<input type=\"").append(tid.substring(0,4)).append("\" ")
                    .append("size=12 ")
                    .append("maxlength=").append(item.getColumnDisplaySize("starting_time", 12)).append(' ')
                    .append("name=\"starting_time\" ")
                    .append("id=\"IDstarting_time\" ")
                    .append("value=\"").append((item.starting_time == null) ? "" : item.starting_time ).append("\">");
        }
        sb.append("</SPAN></TD></TR>\n");


        sb.append("<TR><TH>").append(rb.getString("End")).append("</TH><TD COLSPAN=3>");
        DijitDateTextBoxAMD enddate = new DijitDateTextBoxAMD(item.ending_date, clientlocale);
        enddate.setName("ending_date");

        sb.append("<SPAN CLASS=CheckboxGrouping ID=IDchkGroupEndDate")
                .append((hideDateFields) ? " STYLE=\"display:none;\"" : "")
                .append("><LABEL FOR=IDending_date>").append(rb.getString("Date")).append("</LABEL> ")
                .append(enddate.toString()).append("</SPAN>");

        sb.append("<SPAN Class=CheckboxGrouping><LABEL STYLE=\"margin-left: 2em;\" FOR=IDending_time>").append(rb.getString("Time")).append("</LABEL> ");
        if (usePicker)
        {
            DijitTimeTextBoxAMD endtime = new DijitTimeTextBoxAMD(item.ending_time, clientlocale);
            endtime.setName("ending_time");
            endtime.set24Hour(h24);
            endtime.setDojoProperty("selectOnClick",true);
            sb.append(endtime.toString());
        }
        else
        {
            sb.append("<input type=\"").append(tid.substring(0,4)).append("\" size=\"12\" ")
                    .append("maxlength=\"").append(item.getColumnDisplaySize("ending_time", 12)).append("\" ")
                    .append("name=ending_time ID=IDending_time ")
                    .append("value=\"").append((item.ending_time == null) ? "" : item.ending_time).append("\">");
        }
        sb.append("</SPAN></TD></TR>\n");

        if (WebApp.getBooleanProperty("EnableTZSupport"))
        {
        	// Shown only with EnableTZSupport; the item's zone is preselected, or the user's
        	// display zone when the item has none.
        	String tzString = ((item.tz_string == null) ? clienttz.getID() : item.tz_string);
        	sb.append("<TR><TH><LABEL FOR=IDtz_string>").append(rb.getString("TimeZone"))
        	  .append("</LABEL></TH><TD COLSPAN=3>")
        	  .append(CalHelper.getTZDropDown("tz_string", tzString))
        	  .append("</TD></TR>\n") ;
       	}


        sb.append("<TR ID=trContactName><TH><LABEL FOR=idContactName>")
                .append(rb.getString("ContactName"))
                .append("</LABEL>");

        sb.append("</TH><TD COLSPAN=3><INPUT STYLE=\"width: 80%;\" ID=idContactName MAXLENGTH=\"")
                .append(item.getColumnDisplaySize("contact_name", 128)).append("\" TYPE=Text ")
                .append("Name=contact_name value=\"");
        htmlEncode(item.contact_name, sb).append("\">");
        // The Add Me button appears under the same condition doGet uses to write addMeScript.
        if(item.cal_item_id < 1 && user.isEnabled())
        {
            sb.append("<input style=\"margin-left: 1em;\" type=button id=idBtnAddMe onclick=\"addMeScript();\" value=\"")
                    .append(rb.getString("AddMe")).append("\" title=\"");
            htmlEncode(rb.getString("AddMe_PlaceHolder"), sb).append("\">");
        }
        sb.append("</TD></TR>\n");

        sb.append("<TR ID=trContactInfo><TH><LABEL ID=IDlblContactInfo FOR=idContactInfo>").append(rb.getString("ContactInfo")).append("</LABEL>")
          .append("</TH><TD COLSPAN=3>")
          .append("<INPUT STYLE=\"width: 80%;\" ID=idContactInfo TYPE=Text autocapitalize=\"none\" autocorrect=\"off\" ").append("MAXLENGTH=\"").append(item.getColumnDisplaySize("contact_info", 128)).append("\" ")
          .append("Name=contact_info value=\"");
        htmlEncode(item.contact_info, sb).append("\"></TD></TR>\n");

        sb.append("<TR ID=trAddlInfo><TH><LABEL FOR=idAddlInfo>").append(rb.getString("AddlInfo")).append("</LABEL></TH><TD COLSPAN=3>")
          .append("<input autocapitalize=\"none\" autocorrect=\"off\" id=idAddlInfo style=\"width: 80%;\" ")
          .append(" maxlength=\"").append(item.getColumnDisplaySize("add_info_url", 128)).append("\" type=text Name=add_info_url ")
          .append("placeholder=\"")
            .append(rb.getString("AddlInfoURL_PlaceHolder")).append("\" ")
          .append("value=\"");
        htmlEncode(MHUtil.NVL(item.add_info_url), sb).append("\">\n");
        // The hidden calendar, approval and item-type fields collected above are written inside
        // the last row, so they stay inside the form table.
        if(deferredHiddenFields.length() > 0) sb.append(deferredHiddenFields);
        sb.append("</TD></TR>\n");
    }

	private static void getAttachmentsTab (calitem p_calitem, ResourceBundle LANG, StringBuffer p_out, Locale LOCALE)
	{		Vector<calitemattachments> vAttachments = p_calitem.getAttachments();

		// Nothing is shown when attachments are disabled and none exist. Existing attachments
		// still show when disabled, just without the Add button.
		if (!WebApp.getBooleanProperty("EnableAttachments") && vAttachments.isEmpty()) return;

		boolean hasAPendingDelete = false;
		p_out.append("<TR><TH>").append(LANG.getString("Attachments")).append("</TH><TD COLSPAN=3>");
		if (!vAttachments.isEmpty())
		{	//Set up format utility Objects
			// Sorted by the natural order of calitemattachments.
			Collections.sort(vAttachments);
			DateFormat df = WebApp.getDateTimeFormat(DateFormat.MEDIUM, DateFormat.MEDIUM,LOCALE);
			df.setTimeZone(WebApp.getTimeZone());
			NumberFormat nf = NumberFormat.getInstance(LOCALE);

			int intAttachmentCount = vAttachments.size();
			// attachment_count and the _i name suffixes are what saveAttachments reads.
			p_out.append("\n<INPUT TYPE=HIDDEN NAME=\"attachment_count\" VALUE=\"").append(intAttachmentCount).append("\">\n")
			.append( "<TABLE Class=\"Padded\"><TR><TH SCOPE=COL>").append(LANG.getString("Delete")).append("</TH><TH SCOPE=COL>").append(LANG.getString("Name"))
			.append("</TH><TH SCOPE=COL>").append(LANG.getString("FileSize")).append("</TH><TH SCOPE=COL>").append(LANG.getString("DateUploaded"))
			.append("</TH><TH SCOPE=COL>").append(LANG.getString("FileType"));

			p_out.append("</TH></TR>");

			//Loop through the attachments and view links
			for (int i=0;i < intAttachmentCount;i++)
			{	calitemattachments ia = (calitemattachments) vAttachments.elementAt(i);
				// Any attachment already marked deleted enables the Delete Attachments button from
				// the start.
				hasAPendingDelete |= ia.getDeletedFlag();
				attachments a = ia.getAttachment();

				String strAttachmentType = CalHelper.getMimeTypeLabel(a.mime_type,LANG);
				p_out.append( "<TR><TD STYLE=\"vertical-align:top;\">" )
				.append("<SPAN CLASS=Invisible>")
						.append("<INPUT TYPE=HIDDEN NAME=\"attachment_id_").append(i).append("\" VALUE=\"").append(a.attachment_id).append("\">\n")
						.append("<LABEL FOR=idRmChk").append(i).append('>');
				// RemoveAttachment is a MessageFormat with the file name as {0}, used as the
				// hidden checkbox label.
				new MessageFormat(LANG.getString("RemoveAttachment")).format(new Object[] {ia.file_name}, p_out, null);
				p_out.append("</LABEL>")
						.append("<LABEL FOR=idFileName").append(i).append('>').append(LANG.getString("Name")).append("</LABEL></SPAN>")
						.append("<INPUT ID=idRmChk").append(i).append(" TYPE=CHECKBOX NAME=RM_ATT_").append(i).append(" VALUE=\"1\"").append(ia.getDeletedFlag() ? " CHECKED" : "")
						.append(" onchange=\"document.getElementById('IDDelAttachments').disabled=false;\">")
						.append("</TD><TD>")
						.append("<INPUT autocorrect=\"off\" ID=idFileName").append(i).append(" TYPE=TEXT SIZE=40 NAME=file_name_").append(i).append(" VALUE=\"");
				htmlEncode(ia.file_name, p_out).append("\">");
				// For text/url attachments the file name is the link itself. Other files show a
				// thumbnail or a type icon, and a link under attachments/ that includes the item
				// id for saved items.
				if ("text/url".equals(a.mime_type))
				{	p_out.append("<BR><a style=\"font-size: x-small;\" HREF=\"");
					htmlEncode(ia.file_name, p_out).append("\" TARGET=_BLANKATTACH>");
					htmlEncode(ia.file_name, p_out).append("</A>");
				}else
				{	if (a.getThumbnailName () == null)
					{	//if we have an icon for this mime type, insert it
						String icon = CalHelper.getMimeTypeIcon(a.mime_type, LANG);
						if (icon != null)
						{	//generic icon for this file type
							p_out.append("<br><img class=\"AttachmentIcon\" src=\"").append(icon).append("\" style=\"height: 48px; width: 48px; margin-right: 16px;\" >");
						}
					}else {	//thumbnail
						p_out.append("<BR><IMG SRC=\"attachments/") .append(a.attachment_id).append('/')
							.append(p_calitem.cal_item_id).append('/').append("thumbnail.jpg").append("\"><br>");
					}

					//open file link
					p_out.append("<A STYLE=\"font-size: x-small;\" HREF=\"attachments/") .append(a.attachment_id).append('/')
						.append(p_calitem.cal_item_id>0?Integer.toString(p_calitem.cal_item_id)+"/":"").append(URI.strictEncodeURI(ia.file_name)).append("\">")
						.append(LANG.getString("OpenFile")).append("</A>");
				}
				p_out.append( "</TD>")
                    .append("<TD STYLE=\"vertical-align: top; text-align: right;\">").append(nf.format(a.file_size)).append("</TD>")
                    .append("<TD style=\"vertical-align: top; \">")
                    .append(a.date_uploaded == null?"&nbsp;":df.format(a.date_uploaded))
                    .append("</TD>")
                    .append("<TD style=\"vertical-align: top; \">")
					.append(strAttachmentType)
                    .append("</TD>")
                    .append("</TR>")
                    .append("<TR><TD>&nbsp;</TD><TD COLSPAN=4 STYLE=\"font-size: small;\" >")
                    .append("<LABEL FOR=idTADescription").append(i).append('>').append(LANG.getString("Description")).append("</LABEL>")
                    .append("<BR>")
                    .append("<TEXTAREA ID=idTADescription").append(i).append(" ROWS=3 COLS=50 NAME=\"description_").append(i).append("\">");
				if (ia.description != null) htmlEncode(ia.description,p_out);
				p_out.append("</TEXTAREA><BR><BR>")
					.append("</TD></TR>");
			}
			p_out.append("</TABLE>");
		}
		if (WebApp.getBooleanProperty("EnableAttachments")) p_out.append("<INPUT VALUE=\"").append(LANG.getString("AddAttachment"))
			.append("\" TYPE=BUTTON NAME=btnAddNewFile onclick=\"addNewFile();\">");
		// Deleting just presses Save; the RM_ATT_ flags are applied in saveAttachments.
		if (!vAttachments.isEmpty()) p_out.append(" <INPUT onclick=\"document.getElementById('IDbtnSaveChanges').click();\" ")
			.append("ID=IDDelAttachments TYPE=BUTTON VALUE=\"")
			.append(LANG.getString("DeleteAttachments")).append('"').append(hasAPendingDelete ? "":" DISABLED").append('>');

		p_out.append("</TD></TR>");
	}

	/**
	 * Writes one radio per recurrence type, checked for the item's rec_type, each calling
	 * setRecurrenceOptions with its type string.
	 */
	private static void getRecTypeDropDown(calitem p_item, ResourceBundle LANG, StringBuffer p_sb)
	{	boolean blStrICal = WebApp.getBooleanProperty("StrictICalCompatibility",false);

		//with strict iCal compatibility, recurrence type 4 is only offered (disabled) for existing items
		for (int i=0;i<calitem.TYPE_STRINGS.length;i++)
			if (!blStrICal || calitem.TYPE_VALUES[i] != 4 || p_item.cal_item_id > 0)
				p_sb.append("<span style=\"margin-left: 0; margin-right: 1em;\" class=CheckboxGrouping><input name=rec_type type=radio id=idRecurType").append(calitem.TYPE_VALUES[i])
				.append(" onclick=\"setRecurrenceOptions('").append(calitem.TYPE_STRINGS[i]).append("');\"")
				.append(" value=\"").append(calitem.TYPE_VALUES[i]).append("\" ")
				.append((blStrICal && calitem.TYPE_VALUES[i] == 4 ? " disabled" : ""))
				.append((p_item.rec_type==calitem.TYPE_VALUES[i]?" checked":""))
				.append("> ")
                .append("<label for=idRecurType").append(calitem.TYPE_VALUES[i]).append('>')
				.append(LANG.getString(calitem.TYPE_STRINGS[i]))
				.append("</label></span>");
    }


    /**
     * Edit notices go first to the item's own calendar, then, for approved items with rollups
     * enabled, to each rollup. The returned text joins any mail error messages and is empty when
     * all sends succeed.
     */
    public static String notifyApproversAboutEditedItem(calitem p_item, String p_strChanges, String p_strOpNotes, Locale LOCALE, ResourceBundle LANG, ServletContext CONTEXT, User u)
	{	StringBuffer sb = new StringBuffer();
		StringBuffer sbOut = new StringBuffer();

		//Perform the notification
		MessageFormat msgfmt = new MessageFormat(LANG.getString("CalItemEdited"));
		//set the MessageFormat locale to match the desired locale
		msgfmt.setLocale(LOCALE);
		// The regex strips tags for the subject, so "<b>Party</b>" becomes "Party".
		msgfmt.format(new Object[] {p_item.description.replaceAll("<[^>]+>","")}, sb,null );
		sbOut.append(performApproverNotification(p_item, null,p_strChanges, LOCALE, "ItemEdited", sb.toString(), p_strOpNotes,CONTEXT,u,LANG,2));

		// A rollup that has approved the item gets ItemEdited only when the user holds
		// tok_MailOnEdit on that calendar.
		if (p_item.approved == 1 && WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
			for (calitemcalendar ici : p_item.getRollups())
			{	if (ici.approved_state == 1)
				{	if (u.checkSecurity(32768,ici.calendar_id,"tok_MailOnEdit"))
						sbOut.append(performApproverNotification(p_item, new calendar(ici.calendar_id),p_strChanges, LOCALE, "ItemEdited", sb.toString(), p_strOpNotes,CONTEXT,u,LANG,2));
				}else
				{	//rollup calendars that haven't approved the item get the ItemAdd template rather than the ItemEdited template
					StringBuffer sbAdded = new StringBuffer();
					calendar calRollup = new calendar(ici.calendar_id);

					MessageFormat msgfmt2 = new MessageFormat(LANG.getString("CalItemAdded"));
					//set the MessageFormat locale to match the desired locale
					msgfmt2.setLocale(LOCALE);
					//replace 0 with the description and 1 with the calendar name
					msgfmt2.format(new Object[] {p_item.description, calRollup.name}, sbAdded,null );
					sbOut.append(performApproverNotification(p_item, calRollup, p_strChanges, LOCALE, "ItemAdd", sbAdded.toString(), p_strOpNotes,CONTEXT,u,LANG,2));
				}
			}

		return sbOut.toString();
	}

	public static String notifyApproversAboutDeletedItem(calitem p_calitem, String p_strOpNotes, Locale LOCALE, ResourceBundle LANG, ServletContext CONTEXT, User u)
	{
		// The subject is CalItemDeleted formatted with the description.
		StringBuffer sb = new StringBuffer();
		//Perform the notification
		MessageFormat msgfmt = new MessageFormat(LANG.getString("CalItemDeleted"));

		//set the MessageFormat locale to match the desired locale
		msgfmt.setLocale(LOCALE);

		//use the description from before the change, if it was modified
		String strDesc = p_calitem.description;
		// The description from before the edit is used when the field was modified; any exception
		// keeps the current one.
		try
		{	if (p_calitem.isFieldModified("description")) strDesc = (String) p_calitem.getPreviousValue("description");
		}catch (Exception e) {}
		msgfmt.format(new Object[] {(strDesc==null?"":strDesc.replaceAll("<[^>]+>",""))}, sb,null );
		StringBuffer sbOut = new StringBuffer(512);
		// Notifies the item's calendar, then the contacts through giveCreatorCC, then every rollup
		// that approved the item.
		sbOut.append(performApproverNotification(p_calitem, null,null, LOCALE, "ItemDeleted", sb.toString(), null,CONTEXT,u,LANG,3));
		sbOut.append(giveCreatorCC(3,p_calitem,sb.toString(),"ItemDeleted",p_strOpNotes,u,LOCALE,LANG,CONTEXT));

		if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
			for (calitemcalendar ici : p_calitem.getRollups())
			{	if (ici.approved_state == 1)
					sbOut.append(performApproverNotification(p_calitem, new calendar(ici.calendar_id),null, LOCALE, "ItemDeleted", sb.toString(), p_strOpNotes,CONTEXT,u,LANG,3));
			}

		return sbOut.toString();
	}

	public static String notifyApproversAboutAddedItem(calitem p_item, String p_strChanges, Locale LOCALE, ResourceBundle LANG, ServletContext CONTEXT, User u)
	{	StringBuffer sb = new StringBuffer();
		StringBuffer sbOut = new StringBuffer();
		//Perform the notification
		MessageFormat msgfmt = new MessageFormat(LANG.getString("CalItemAdded"));
		//set the MessageFormat locale to match the desired locale
		msgfmt.setLocale(LOCALE);
		//replace 0 with the description and 1 with the calendar name
		calendar cal = new calendar(p_item.calendar_id);
		// CalItemAdded takes the description and the calendar name. Unapproved items use the
		// ItemAdd template, approved ones ItemAddApproved.
		msgfmt.format(new Object[] {p_item.description.replaceAll("<[^>]+>",""), cal.name}, sb,null );
		sbOut.append(performApproverNotification(p_item, cal, p_strChanges, LOCALE, p_item.approved == 0?"ItemAdd":"ItemAddApproved", sb.toString(), null,CONTEXT,u,LANG,4));
		sbOut.append(giveCreatorCC(4,p_item, sb.toString(), "ItemAddUser",null,u,LOCALE,LANG,CONTEXT));

		// Rollups are notified only for approved items; sb is cleared and reused for each subject.
		if (p_item.approved == 1 && WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
		{	for (calitemcalendar ici : p_item.getRollups())
			{	sb.setLength(0);
				//Perform the notification
				MessageFormat msgfmt2 = new MessageFormat(LANG.getString("CalItemAdded"));
				//set the MessageFormat locale to match the desired locale
				msgfmt2.setLocale(LOCALE);
				//replace 0 with the description and 1 with the calendar name
				calendar calRollup = new calendar(ici.calendar_id);
				msgfmt2.format(new Object[] {p_item.description.replaceAll("<[^>]+>",""), calRollup.name}, sb,null );
				sbOut.append(performApproverNotification(p_item, calRollup, p_strChanges, LOCALE, "ItemAdd", sb.toString(), null,CONTEXT,u,LANG,4));
			}
		}

		return sbOut.toString();
	}

	/** notifies the addresses in the item's contact_info, unless turned off by mail.notifyContactsOnAdd (add, 4) or mail.notifyContactsOnEdit (delete, 3) **/
	private static String giveCreatorCC(int p_nTransID, calitem p_item, String p_strSubject, String p_strTemplateKey, String p_strOpNotes, User u, Locale LOCALE, ResourceBundle LANG, ServletContext CONTEXT)
	{	if ((p_nTransID == 4 && !WebApp.getBooleanProperty("mail.notifyContactsOnAdd",false)) ||
		(p_nTransID == 3 && !WebApp.getBooleanProperty("mail.notifyContactsOnEdit",true) ) ) return "";
		// Contact mail on add is off unless mail.notifyContactsOnAdd is true; on delete it is on
		// unless mail.notifyContactsOnEdit is false. Other transaction ids always continue.
		String strOut = "";
		MHMail mailer = WebApp.getMailer();
		//figure out the item owner info
		User ownerInfo = p_item.owner==u.user_id?u:new User(p_item.owner);

		//skip the owner, the acting user and addresses whose users turned mail off (pref 32)
		for (String strA : (List<String>) (List) MHMail.extractAddresses(p_item.contact_info))
		{	if (MHMail.validateSMTPAddress(strA, false) && !strA.equalsIgnoreCase(ownerInfo.email_address) && !strA.equalsIgnoreCase(u.email_address) &&
			(getUserMailOptionsMask(strA) & 32) != 32 ) mailer.addRecipient(strA);
		}

		//Anything to CC to anyone?
		if (mailer.getRecipients().size() > 0 )
		{
			//Perform the notification
			calendar calItem = new calendar(p_item.calendar_id);
			// Template arguments: 0 owner user name, 1 owner full name, 2 description without
			// tags, 3 calendar name, 4 null, 5 and 6 the dates, 7 the notes or NoneStated, 8 and 9
			// the acting user's full name and user name.
			MessageFormat msgfmt = new MessageFormat(CalHelper.getMailTemplate(p_strTemplateKey,LOCALE,CONTEXT,LANG));
			//set the MessageFormat locale to match the desired locale
			msgfmt.setLocale(LOCALE);

			//replace objects with values
			String strBody = msgfmt.format(new Object[] {ownerInfo.user_name, ownerInfo.full_name,  p_item.description.replaceAll("<[^>]+>",""), calItem.name, null, //4
										p_item.starting_date, p_item.ending_date, (p_strOpNotes==null?LANG.getString("NoneStated"):p_strOpNotes), u.full_name, u.user_name},
										new StringBuffer(), null ).toString();
			//Add additional info, if we have any
			strBody = MailProcessingThread.setAdditionalInfo(strBody,p_item.getNQEntry(true),null,null,LANG);

			mailer.setSubject(p_strSubject);
			mailer.setBody(strBody);

			// A send failure is logged, and its text is returned instead of thrown.
			try
			{	mailer.sendSMTP();
			} catch (MessagingException e)
			{	new Logger(u,LANG).logBoth(LANG.getString("MessagingExceptionLeadin"), e);
				strOut = LANG.getString("MessagingExceptionLeadin") + " " + e;
			}
		}
		return strOut;
	}

	/** returns the combined user mail options bitmask for the provided e-mail address, or Integer.MIN_VALUE if no user has it.  Note that if there are multiple users, this can be misleading on some settings **/
	private static int getUserMailOptionsMask(String strA)
	{	List<User> luMailAlias = User.getUsersByEMailAddress(strA);

		// ORs the preference flags of every user with that address, so flags 16 and 32 give 48.
		// Integer.MIN_VALUE means no user has the address; it has neither bit 32 nor bit 16 set,
		// so an unknown address passes the callers' preference tests.
		if (luMailAlias.isEmpty()) return Integer.MIN_VALUE;
		else
		{	int nAliasMask = 0;
			for (User u1 : luMailAlias)
				nAliasMask |= u1.prefs_flag;
			return nAliasMask;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Generic notification method
	/////////////////////////////////////////////////////////////////////////
	protected static String performApproverNotification(calitem p_calitem, calendar p_calendar, String p_strChanges, Locale LOCALE, String p_strTemplateKey, String p_strSubject, String p_strOpNotes,ServletContext CONTEXT, User u, ResourceBundle LANG, int p_nTransactionID)
	{	//Send e-mail notification that the item has been changed.  This is used
		//when a user edits (2), adds (4), or deletes (3) an item.
		//User pref 32 turns mail off; pref 16 skips mail without op notes.
		MHMail mailer = WebApp.getMailer();
		// Returns "" when nothing is sent or the send works, and the error text otherwise.
		String strOut = "";
		Logger logger = new Logger(u,LANG);
		User ownerInfo = new User(p_calitem.owner);

		String
		strStartDate = "",
		strEndDate = "",
		strST = "",
		strET = "";
		String strRecurrence = LANG.getString("NA");

		// A null calendar means the item's own calendar.
		if (p_calendar== null) p_calendar = new calendar(p_calitem.calendar_id);

		//dated items (type 3) show their dates, others a recurrence description
		if (p_calitem.getType() == 3)
		{	if (p_calitem.starting_date != null) strStartDate = p_calitem.starting_date.toString(LOCALE) + " ";
			if (p_calitem.ending_date != null) strEndDate = p_calitem.ending_date.toString(LOCALE) + " ";
		}else
			strRecurrence = p_calitem.getRecurrenceDescription(LOCALE, LANG);
		// Start and end text join date and time; recurring items give only the times.
		strST = strStartDate + ((p_calitem.starting_time == null) ? (""): (p_calitem.starting_time));
		strET = strEndDate + ((p_calitem.ending_time == null) ? ("") : (p_calitem.ending_time));

		//If there is already an entry in the notification queue, use its Op Notes when none were given
		notificationqueue nqEntry = p_calitem.getNQEntry();
		// When no notes were given, the notes already on the item's queue entry are used.
		String strOpNotes = StringUtil.isEmpty(p_strOpNotes) && nqEntry != null && nqEntry.op_notes != null ? nqEntry.op_notes : p_strOpNotes;

		//a null op_notes element will cause the message format issues.  handle it the same as an empty string
		boolean blOpNotesEmpty = StringUtil.isEmpty(strOpNotes);
		if (blOpNotesEmpty) strOpNotes = LANG.getString("NoneStated");

		//Send notice to all who need it
		//Send to all the calendar approvers
		if (p_nTransactionID == 1 ||
		((p_nTransactionID == 2 || p_nTransactionID == 3) && u.checkSecurity(32768,p_calitem.calendar_id,"tok_MailOnEdit")) ||
		(p_nTransactionID == 4 && (p_calitem.approved == 0 || u.checkSecurity(32768,p_calitem.calendar_id,"tok_MailOnAdd") )) )

			for (Enumeration en = p_calendar.getApprovers().elements() ; en.hasMoreElements() ; )
			{	User uMailInfo = (User) en.nextElement();
				// Approvers are mailed for approvals always, for edits and deletes when the user
				// holds tok_MailOnEdit, and for adds when the item is unapproved or the user holds
				// tok_MailOnAdd. Approvers without an address, the acting user, and those with
				// pref 32 are skipped, as are those with pref 16 for approvals without notes.
				// Approvals put approvers in CC; other notices put them in To.
				if (uMailInfo.email_address != null && (!uMailInfo.equals(u)) && !uMailInfo.isPrefSet(32) &&
				(p_nTransactionID != 1 || !blOpNotesEmpty || !uMailInfo.isPrefSet(16)))
				{	if (p_nTransactionID == 1) mailer.addCCRecipient( uMailInfo.getFormattedEmailAddress() );
					else mailer.addRecipient (uMailInfo.getFormattedEmailAddress() );
				}
			}

		// Edits of approved items use ItemEditedNoApproval. Next, the owner is mailed unless they
		// are acting, unless this is a delete sent for another calendar, and edits or deletes also
		// need mail.notifyOwnerOnEdit (default true).
		if (p_nTransactionID == 2 && p_calitem.approved == 1) p_strTemplateKey = "ItemEditedNoApproval";

		// Send to the owner, if it's not the person making the change,
		//unless it's a delete from a calendar other than the item's own, or owner notification on edit/delete has been turned off
		if (ownerInfo.email_address != null && (!ownerInfo.equals(u)) && (p_nTransactionID != 1 || !blOpNotesEmpty || !ownerInfo.isPrefSet(16)) &&
		(p_nTransactionID != 3 || p_calitem.calendar_id == p_calendar.calendar_id ) &&
		(true==WebApp.getBooleanProperty("mail.notifyOwnerOnEdit",true) || (!(p_nTransactionID == 2) && ! (p_nTransactionID == 3 ))))
		{	 mailer.addRecipient( ownerInfo.getFormattedEmailAddress() );
		}

		//Unless adding or deleting, send to anyone listed in the Contact_Info line
		if (!(p_nTransactionID == 3 || p_nTransactionID == 4) && p_calitem.contact_info != null && WebApp.getBooleanProperty("mail.notifyContactsOnEdit",true) )
		{	for (String strA : (List<String>) (List) MHMail.extractAddresses(p_calitem.contact_info))
			{	strA = strA.toLowerCase(LOCALE);
				// Contacts are mailed only for edits and approvals: each address is lower-cased
				// and validated, and the owner's and acting user's addresses are skipped.
				if (MHMail.validateSMTPAddress(strA, false ) && !strA.equals(ownerInfo.email_address) && !strA.equals(u.email_address))
				{	int nMask = getUserMailOptionsMask(strA);
					// An address that belongs to no user always gets mail; known users with pref
					// 16 are skipped for approvals without notes.
					if (nMask == Integer.MIN_VALUE) mailer.addRecipient(strA);
					else if (!(p_nTransactionID == 1 && blOpNotesEmpty && (nMask & 16) == 16)) mailer.addRecipient(strA);
				}
			}
		}

		//Add the user, if necessary
		if (mailer.getRecipients().isEmpty() && mailer.getCCRecipients().isEmpty()) return "";
		else	if (u.email_address != null)
		{	String strUserName = u.getFormattedEmailAddress();
			// With no recipient at all, nothing is sent and "" is returned. Otherwise the acting
			// user becomes the reply-to, and is copied unless they are the owner or their prefs
			// 32, or 16 without notes, say not.
			mailer.setReplyTo(strUserName);
			if (! (u.equals(ownerInfo) || (blOpNotesEmpty && u.isPrefSet(16)) || u.isPrefSet(32))) mailer.addCCRecipient(strUserName);
		}

		// When only CC recipients exist, the first is also added as a To recipient.
		if (mailer.getRecipients().isEmpty())
			mailer.addRecipient((String)mailer.getCCRecipients().elementAt(0));

		//Perform the notification
		MessageFormat msgfmt = new MessageFormat(CalHelper.getMailTemplate(p_strTemplateKey,LOCALE,CONTEXT,LANG));
		//set the MessageFormat locale to match the desired locale
		msgfmt.setLocale(LOCALE);

		// Links to the item and to its iCal export are passed to the template as arguments 14 and
		// 15.
		String strLinkURL = getEventDetailsLink(p_calitem,false);
		String strICALURL = WebApp.getURLBase() + "iCal/" + p_calitem.cal_item_id + ".ics";
		calitemtypes calit = new calitemtypes(p_calitem.item_type_id);

		String strContactName = p_calitem.contact_name;
		String strContactInfo = p_calitem.contact_info;

		//if the event owner is disabled and there are alternative contact details, replace the owner with the alternative contact details
		if (!ownerInfo.isEnabled() && (strContactName!=null || strContactInfo!= null))
		{
			// A disabled owner is replaced by the item's own contact name and info where set.
			// Otherwise the owner's name and details are used.
			strContactName = MHUtil.NVL(strContactName, ownerInfo.user_name);
			strContactInfo = MHUtil.NVL(strContactInfo,ownerInfo.toString());
		}else
		{	strContactName = ownerInfo.user_name;
			strContactInfo = ownerInfo.toString();
		}

		//replace objects with values
		String strBody = msgfmt.format(new Object[] {strContactName,  strContactInfo, p_calitem.description.replaceAll("<[^>]+>",""), p_calendar.name, //3
													 p_strChanges, strST, strET, //6
													 strOpNotes, u.user_name, u.full_name, //9
													 MHUtil.NVL(p_calitem.add_info_url,""),MHUtil.NVL(p_calitem.contact_name,""),MHUtil.NVL(p_calitem.contact_info,""),calit.description, //13
													 strLinkURL,strICALURL, WebApp.getProperty("CustomerName"), p_calitem.long_description, strRecurrence}, //18
													 new StringBuffer(), null ).toString();

		//Add additional info, if we have any
		if (nqEntry == null)
		{	nqEntry = new notificationqueue();
			// Without a queue entry, a temporary one carries the item id and the given notes for
			// setAdditionalInfo.
			nqEntry.cal_item_id = p_calitem.cal_item_id;
			nqEntry.op_notes = p_strOpNotes;
		}
		strBody = MailProcessingThread.setAdditionalInfo(strBody,nqEntry,null,null,LANG);

		mailer.setSubject(p_strSubject);
		mailer.setBody(strBody);

		try
		{	mailer.sendSMTP();
		} catch (MessagingException e)
		{	logger.logBoth(LANG.getString("MessagingExceptionLeadin") + " " + e);
			strOut = LANG.getString("MessagingExceptionLeadin") + " " + e;
		}
		return strOut;
	}


    /** Parses a time string and re-formats it in the locale's short time format.
     * Returns null for a null or empty input.
     */
    private static String formatTime( String st, java.util.Locale locale ){
        // Null or empty input gives null, leaving the time unset.
        if ( st != null && st.length() != 0 ) {
            // The parsed value is used as hours*100+minutes, so 1430 sets 14:30. It is formatted
            // in the locale's short time format, with the current date as a carrier.
            int tv = TimeUtils.parseTime( st, locale );
            DateFormat df;
            df = WebApp.getTimeFormat( DateFormat.SHORT, locale );
            java.util.Calendar da = java.util.Calendar.getInstance( locale );
            da.set( java.util.Calendar.HOUR_OF_DAY, tv / 100 );
            da.set( java.util.Calendar.MINUTE, tv % 100 );
            return df.format( da.getTime() );
        }
        return null;
    }

    /**
     * Sends approver notifications and queues the notification entry for a
     * saved calitem.
     *
     * @param itemApprovalChanged True if the item approval changed in the update.
     * @param wasApproved True if the item was approved before the update.
     */
    protected static void processNotifyLogic( calitem calItem, // updated item
            String op_notes,
            calendar cal,
            ParameterParser parser,
            boolean newItem,
            Locale locale,
            ResourceBundle MessageResources,
            ItemSaveResult si,
            ServletContext context,
            Logger rlog,
            User operator,
            boolean itemApprovalChanged, // true if the item approval changed in the update.
            boolean wasApproved // true if the item was approved before the update.
            ){

        // resultsNote collects mail error text; nqr is the queue entry to update, if any.
        String resultsNote = null;
        notificationqueue nqr = null;

        if ( newItem ) {
            // New items are logged as created.
            rlog.logCreate( calItem, null );
            // An approved new item whose adder lacks tok_MailOnAdd, or whose calendar has no
            // approvers, is queued as entry type 2 with no mail now. Otherwise approvers are
            // mailed at once; unapproved new items always take that path.
            if ( calItem.approved != 0 && 
                (!operator.checkSecurity(32768, calItem.calendar_id, "tok_MailOnAdd")
                 || cal.getApprovers().size() == 0) ) {

                nqr = calItem.getNQEntry(true);
                nqr.entry_type = 2;
            } else {
                resultsNote = notifyApproversAboutAddedItem( calItem,
                        WebApp.getURLBase() + "ApproveItems.html", locale, MessageResources, context, operator ) ;
            } // endif (calItem.approved != 0)
        } else {
            // An edit sends mail when the item is approved now or has just lost approval. A fresh
            // approval sends an approval notice (transaction 1) with the MsgSubItemApproved
            // subject; other cases send the edit notice.
            if(calItem.approved == 1 || ( wasApproved && calItem.approved == 0 ) ) {
                String fwdUrl = WebApp.getURLBase() + "EditItem.html?cal_item_id=" + calItem.cal_item_id;
                if ( itemApprovalChanged ) {
                    MessageFormat mf = new MessageFormat( MessageResources.getString("MsgSubItemApproved") );
                    StringBuffer msg = mf.format( new Object [] {cal.name, calItem.description.replaceAll("<[^>]+>","")},
                                                  new StringBuffer(128), null );

                    resultsNote = performApproverNotification( calItem, cal, fwdUrl, locale, "ItemApproved",
                        msg.toString(), op_notes, context, operator, MessageResources, 1) ;
                } else {
                    resultsNote = notifyApproversAboutEditedItem( calItem, fwdUrl, op_notes, locale, MessageResources, context, operator ) ;
                } // endif (itemApprovalChanged)
            } // endif(calItem.approved == 1 || ( wasApproved && calItem.approved == 0 ) )

            // Edited items always update their queue entry, as type 0.
            nqr = calItem.getNQEntry(true);
            nqr.entry_type = 0;
        } // endif (newItem)

        if ( nqr != null ) {
            nqr.cal_item_id = calItem.cal_item_id;
            nqr.description = calItem.description;
            nqr.op_notes = op_notes;
            // send_now comes from notify_immediately, which the save dialog's checkbox sets.
            nqr.send_now = parser.getIntParameter("notify_immediately", 0);
            nqr.operator_id = operator.user_id;
            try {
                nqr.update();
            } catch( SQLException sqe ) {
                // A failure saving the queue entry is logged but not reported to the user.
                WebApp.log("Error saving notificationqueue entry!",sqe);
            } // endtry/catch()
        }

        // Mail failures become warnings and do not block the save.
        if ( resultsNote != null && resultsNote.length() > 0 )
            si.addWarning( resultsNote );

    } // end processNotifyLogic()

    /**
     * If the host part of the item's info URL resolves, prefixes the URL with
     * http:// and turns occurrences of it in the long description into
     * hyperlinks.
     *
     * @param calItem calitem The calitem item being saved.
     */
    private static void processURLs( calitem calItem ) {

        // Called only when add_info_url starts with a host name and has no scheme.
        String url;
        String orig;
        orig = calItem.add_info_url;
        url = orig;

try
{
    // Strip off directories to find the domain for checking
    if (url.indexOf('/') > 0) {
        // The path is cut off so that only the host is resolved.
        url = url.substring(0, url.indexOf('/'));
    }
    // A DNS lookup; an unknown host leaves the URL untouched through the catch below.
    java.net.InetAddress.getByName(url);
    // If we get here, then we found a valid domain name, so prepend
    // http://
    calItem.add_info_url = "http://" + orig;

    // Does long description have the original URL?
    // If so, create hyperlink to the URL.
    // The character in front of the URL must not be a slash, comma, caret or dot.
    if (calItem.long_description != null)
    {
        String tag;
        tag = "\\b[^/,^\\.]("+java.util.regex.Pattern.quote(orig)+")\\b";
        calItem.long_description = calItem.long_description.
            replaceAll("(?i)"+tag, java.util.regex.Matcher.quoteReplacement(" <a href=\"http://" + orig + "/\" target=\"_blank\">http://" + orig + "/</a>"));
    }//endif we have a long description to process
}
catch (java.net.UnknownHostException e) {
    // do nothing
}
catch (SecurityException e) {
    WebApp.log("Doing IP Address Resolution!", e);
}

    } //endproc

    /**
     * Saves a calitem from the request parameters, including validation,
     * conflict checks, reminders and notifications.
     *
     * @param request ServletRequest interface that is used for processing saves.
     * @param operator User performing the edit
     * @param locale Locale to use.
     * @param resources The ResourceBundle used to format errors.
     * @param context The ServletContext object for this application.
     * @param rlog a Logger object that we use for logging purposes.
     * @return calitem The updated item object as saved.
     */
    public static calitem monolithicSave(javax.servlet.http.HttpServletRequest request,
                User operator,
                java.util.Locale locale,
                ResourceBundle resources,
                javax.servlet.ServletContext context,
                Logger rlog )
    {

        // Placed in the request first, so doGet finds it even after the early returns below.
        ItemSaveResult savresults = new ItemSaveResult(resources);

        request.setAttribute(savresults.getClass().getName(), savresults);
        ParameterParser parser = new ParameterParser(request, "UTF-8");
        // Operators who are not enabled count as public, and their log entries record the request
        // source.
        boolean isPublic = operator.enabled != 1;

        if ( isPublic ) rlog.setRequestSource( request );

// A diagnostic dump for callers that omit the id.
if ( !parser.parameterPresent("cal_item_id") ) {
    System.out.println( com.MilaTor.string.StringUtil.padl("", 80, '*')
            + "\n************* EditItem.monolithicSave() - Method Called with no cal_item_id on request! *****************\n"
            + com.MilaTor.string.StringUtil.padl("", 80, '*')
            + "\n"
    );
    System.out.println( dumpRequest( request ) );
}

        int cal_item_id = parser.getIntParameter("cal_item_id");
        // A refresh redraws the form with uploaded attachments and skips the database update.
        boolean refreshForm = 1 == parser.getIntParameter("refresh_form", 0);
        int cal_id = parser.getIntParameter("calendar_id", 0);

        // A missing calendar id falls back to the operator's default calendar.
        if ( cal_id == 0 ) cal_id = operator.default_calendar;
        calendar newcal = new calendar( cal_id );
        boolean newEvent = cal_item_id <= 0;

        // The approval flag bits used below, the same ones getGeneralTab reads.
        int secFlags = newcal.getApprovalFlags( operator );

        // Becomes the tour's Adding precondition.
        request.setAttribute("Adding", newEvent );

        calitem calItem;

        if ( newEvent ) {
            // A new item needs a calendar the operator can use; otherwise SEND_ERROR is set to 403
            // and null is returned.
            if ( !newcal.canUserUse( operator.user_id ) ) {
                String errmsg = "Save record has calendar id " +
                    "user has no permissions to. Calendar ID="+newcal.calendar_id;
                rlog.logLocal( errmsg );
                request.setAttribute("SEND_ERROR", new Integer(HttpServletResponse.SC_FORBIDDEN));
                request.setAttribute("SEND_MESSAGE", errmsg);
                return null;
            } // endif()
            calItem = new calitem( newcal );
            calItem.owner = operator.user_id;

            // initial approval from the calendar's auto-approve flag.
            calItem.approved = (secFlags & 8) == 8 ? 1 : 0;

        } else {
            // Loads the item named in the request.
            calItem = new calitem( cal_item_id );

            if( calItem.calendar_id != newcal.calendar_id ) {
                // Makes getRollupMover preselect the new calendar's parents when the form is
                // redrawn.
                request.setAttribute("ChangingCalendar", Boolean.TRUE);
            }

            // No stored row: 403 and null.
            if ( cal_item_id != calItem.cal_item_id ) {
                String errmsg = "Post request for calitem not found. Cal Item ID="
                                    +cal_item_id;
                rlog.logLocal( errmsg );
                request.setAttribute("SEND_ERROR", new Integer(HttpServletResponse.SC_FORBIDDEN));
                request.setAttribute("SEND_MESSAGE", errmsg);
                return null;
            } // endif()

            // Without edit rights: 403. The loaded item is returned, but doPost only sends the
            // error.
            if ( !calItem.canUserEditItem( operator ) ) {
                String errmsg = "User attempt to edit calendar item fails for "
                                    +"permissions. Cal Item ID="+calItem.cal_item_id;
                rlog.logLocal( errmsg );
                request.setAttribute("SEND_ERROR", new Integer(HttpServletResponse.SC_FORBIDDEN));
                request.setAttribute("SEND_MESSAGE", errmsg);
                return calItem;
            } // endif()

            // Moving the item to another calendar requires use rights on that calendar too.
            if ( calItem.calendar_id != newcal.calendar_id && !newcal.canUserUse( operator.user_id ) ) {
                String errmsg = "Save record has calendar id " +
                    "user has no permissions to. Calendar ID="+newcal.calendar_id;
                rlog.logLocal( errmsg );
                request.setAttribute("SEND_ERROR", new Integer(HttpServletResponse.SC_FORBIDDEN));
                request.setAttribute("SEND_MESSAGE", errmsg);
                return calItem;
            } // endif()

            // Moves the item to the posted calendar.
            calItem.calendar_id = parser.getIntParameter("calendar_id");

        } // endif()

        /** The current stored event, when updating, so the original and
         * updated versions are both available.
         */
        calitem currEvent = newEvent ? null : getCurrentEvent( calItem.cal_item_id );
        // The original is loaded separately, with resources, attachments and rollups fetched, so
        // processISR can compare it with the edited item for linked updates.
        request.setAttribute( "LinkedUpdatedEvent", calItem );
        if( currEvent != null ) request.setAttribute( "LinkedOriginalEvent", currEvent );


        calItem.description = parser.getStringParameter("description");
        calItem.internal_notes = parser.getStringParameter("internal_notes");

        try {
            // A location failure is recorded, and the save goes on.
            updateLocation( calItem, parser, locale, operator, request );
        } catch( SQLException sqe ) {
            savresults.addException( sqe );
        } // endtry/catch()

        // Control characters are removed before any other processing.
        calItem.long_description = StringUtil.cleanControlChars( parser.getStringParameter("long_description") ) ;

        /* Plain text entered from mobile or public forms with rich text
         * enabled: turn line breaks into <BR> and link URLs.
         */
        if ( calItem.long_description != null
            && ( request.getServletPath().indexOf("Mobile") > 0
                || !operator.isEnabled()
               )
           && WebApp.getBooleanProperty("EnableRichText", false)
           && calItem.long_description.indexOf("<BR>") < 0 ) {
            // For mobile pages or public users with EnableRichText on, plain text without <BR>
            // gets its line breaks turned into <BR>, so "line1\nline2" becomes "line1<BR>line2".
            // URLs with a listed scheme then become links.
            calItem.long_description = calItem.long_description.replaceAll("\n", "<BR>" );
            java.util.regex.Pattern p;
            p = java.util.regex.Pattern.compile(
                    "(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)"
                );
            if ( p.matcher(calItem.long_description).find() ) {
            calItem.long_description = calItem.long_description.replaceAll("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)",
                "<a href=\"$0\" target=_blank>$0</a>"
                );
            } // endif
        } // endif()

        // clear descriptions that hold only an editor placeholder.
        if ( calItem.long_description != null
                && ("<br />".equalsIgnoreCase(calItem.long_description)
                    || "<br>".equalsIgnoreCase(calItem.long_description)
                    || calItem.long_description.startsWith("<br _moz_editor_bogus")
                    )
            )
            calItem.long_description = null ;

        /** See if we're being asked to save images as thumbnails.
         */
         if ( calItem.long_description != null && thumbnailingEnabled() ) {
            // Images are copied locally and their tags rewritten; restoreOriginalImageSources
            // undoes this when the item is edited again.
            calItem.long_description = saveImageThumbnails( calItem.long_description );
         } // endif()

        calItem.contact_name = parser.getStringParameter("contact_name");
        calItem.contact_info = parser.getStringParameter("contact_info");
        calItem.add_info_url = parser.getStringParameter("add_info_url");

        // Info URL that starts with a host name but no scheme.
        if ( calItem.add_info_url != null && calItem.add_info_url.matches("(?i)^(([a-z,0-9,\\-]{1,62})\\.)+(([a-z]{2,62})).*") )
        {
            processURLs( calItem );
        }

        /* Recurrence type; defaults to the item's current rec_type.
         */
        int rectype = parser.getIntParameter( "rec_type", calItem.rec_type );

        // Dates and times are read for every type; the switch below adjusts them per type.
        calItem.starting_date = parser.getDateParameter("starting_date", locale);
        calItem.ending_date = parser.getDateParameter("ending_date", locale);
        calItem.starting_time = formatTime( parser.getStringParameter("starting_time"), locale );
        calItem.ending_time = formatTime( parser.getStringParameter("ending_time"), locale );
        // item_type_id keeps its current value when absent.
        calItem.item_type_id = parser.getIntParameter("item_type_id", calItem.item_type_id);

        // Style is tied to the item type when TieItemStyleToItemType is set; otherwise the posted
        // style is used when the operator holds tok_AssignItemStyle; otherwise new items get the
        // calendar's default style.
        if ( WebApp.getBooleanProperty("TieItemStyleToItemType") ) {
            calItem.style_id = calItem.item_type_id;
        } else if ( parser.parameterPresent("style_id")
                && operator.checkSecurity(32768, newcal.calendar_id, "tok_AssignItemStyle") ) {
            calItem.style_id = parser.getIntParameter("style_id");
        } else if ( newEvent )
            calItem.style_id = newcal.default_style;

        // Public adds always use the calendar's default privacy.
        if ( isPublic ) {
            calItem.privacy_opts = newcal.def_privacy;
        } else {
            calItem.privacy_opts = parser.getIntParameter("privacy_opts", 0);
        } // endif()

        if( WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP) )
        {
            // Rollups are saved only with the rollup feature.
            saveRollups( parser, calItem, operator );
        } // endif( rollup feature enabled )

        if ( WebApp.getBooleanProperty( "EnableTZSupport" ) ) {
            // With time-zone support, a missing tz_string gives new items the display zone and
            // leaves existing items as they were.
            if ( request.getParameter("tz_string") == null ) {
                if ( newEvent )
                    calItem.tz_string = CalServlet.getDisplayTZ( request, operator );
            } else
                calItem.tz_string = request.getParameter("tz_string");
        } // endif()

        // Captured before approval is recalculated; processNotifyLogic needs the earlier state.
        boolean wasApproved = calItem.approved == 1;

        if ( newEvent ) {
            // For new items with bit 2, the checkbox counts only when bit 1 is set and the form
            // says use_approved_checkbox; otherwise bit 8 decides. Without bit 2, the item is
            // approved.
            if ( (secFlags & 2) == 2 ) {

                if ( parser.getIntParameter("use_approved_checkbox", 0) == 1
                            && (secFlags & 1) == 1 ) {
                    calItem.approved = parser.getIntParameter("approved", 0);
                } else {
                    calItem.approved = (secFlags & 8) == 8 ? 1 : 0;
                } //endif()

            } else {
                calItem.approved = 1;
            } // endif( (secFlags & 2) == 2 )

        } else {

            // An unchecked checkbox posts nothing, so this branch means the box was checked or the
            // hidden approved=1 was sent.
            if ( parser.parameterHasValue( "approved" ) ) {
                // With bit 1 the posted value stands. Otherwise an approved item loses approval
                // when bit 4 is clear and the operator holds tok_RevokeOnEdit.
                if ((secFlags & 1) == 1) {
                    calItem.approved = parser.getIntParameter("approved");
                } else {
                    if( calItem.approved == 1
                            && ((secFlags & 4) != 4)
                            && operator.checkSecurity(32768, newcal.calendar_id, "tok_RevokeOnEdit")
                    ) {
                        calItem.approved = 0;
                    } // endif()
                } // endif( (secFlags & 1) == 1 )
            } else {

                // With no approved value and bit 2 set, approval is revoked when the item is
                // approved, the operator holds tok_RevokeOnEdit, and bits 1 and 4 are clear
                // ((secFlags & 5)==0), or when bit 1 is set, because the user cleared the box.
                // Without bit 2 the item is approved.
                if( (secFlags & 2) == 2 ) {
                    if ( calItem.approved == 1
                            && operator.checkSecurity(32768, calItem.calendar_id, "tok_RevokeOnEdit")
                            && (secFlags & 5) == 0 ) {
                        calItem.approved = 0;
                    }  else if ( (secFlags & 1) == 1 ) {
                        calItem.approved = 0;
                    } // endif
                } else {
                    calItem.approved = 1; // calendar does not need approving.
                } // endif( (secFlags & 2) == 2 )

            } // endif( parameterHasValue("approved");

        } // endif()

        boolean approvalChanged = false;
        // True only when an existing item is now approved and the field changed; any exception
        // leaves it false.
        try { approvalChanged = calItem.approved == 1 && !newEvent &&  calItem.isFieldModified( "approved" ); } catch ( Exception e ) {}

        // The type is set before the switch because saveExceptions depends on it.
        calItem.setType( rectype );

        switch ( rectype ) {
        case 3:
            // One-time items: a missing start becomes today in the application zone, and a missing
            // end becomes the start.
            if ( calItem.starting_date == null ) {
                calItem.starting_date = new SaneDate( WebApp.getTimeZone(), locale );
            } // endif()
            if ( calItem.ending_date == null ) {
                calItem.ending_date = calItem.starting_date;
            } // endif()
            break;

        case 4:
            // Type 4 clears the dates; saveExceptions then stores the listed dates.
            calItem.starting_date = null;
            calItem.ending_date = null;
            calItem.duration = parser.getIntParameter("duration", 1);

            /* Must do this *after* rec_type is set! */
            saveExceptions( request, locale, calItem, operator, resources ) ;
            break;

        default:

            // Recurring types: rec_type 2 forces an interval of 1, and a negative interval becomes
            // 1.
            calItem.duration = parser.getIntParameter("duration", 1);
            if ( rectype == 2 ) {
                calItem.rinterval = 1;
            } else {
                calItem.rinterval = parser.getIntParameter("rinterval", 1);
            } //endif()

            if ( calItem.rinterval < 0 ) calItem.rinterval = 1;

            switch ( rectype ) {
            case 5:

                // rec_type 5: rgDailyType 1 sets DOW 8 and keeps the interval; the weekday radio
                // sets DOW 9 with an interval of 1, matching getRecurrenceForm.
                if ( "1".equals( request.getParameter("rgDailyType") ) ) {
                    calItem.setDOW( 8 );
                } else {
                    calItem.rinterval = 1;
                    calItem.setDOW( 9 );
                } //endif

                break;

            case 0:
                {
                    // Clear out the days of the week.
                    calItem.clearDOW();

                    // Weekly: days come from day_array or day_array_weekly, and only values 1 to 7
                    // are kept.
                    int[] diw;
                    diw = parser.getIds( parser.parameterPresent("day_array")
                                            ? "day_array"
                                            : "day_array_weekly"
                    );
                    for ( int i : diw ) {
                        if (i <= 7) calItem.setDOW(i);
                    } // end for()

                }
                // end weekly

                break;

            default:

                // Other recurring types store the recurs-on option, day of month, ordinals and all
                // checked day values.
                calItem.setRecursOn( parser.getIntParameter("recur_option", 0) );

                calItem.day = parser.getIntParameter("day", 0);

                calItem.clearRecursOnOrdinal();
                int[] ids1 = parser.getIds("recur_array");

                if ( ids1 != null ) {
                    for ( int i : ids1 ) {
                        calItem.setRecursOrdinal( i );
                    }
                } // endif

                calItem.clearDOW();
                int[] diw;
                diw = parser.getIds( parser.parameterPresent("day_array")
                                            ? "day_array"
                                            : "day_array_monthly"
                );
                if( diw != null ) {
                    for ( int i : diw ) {
                        calItem.setDOW(i);
                    } // end for
                } // endif

                // Months are cleared for each of these types and set again only for rec_type 2.
                calItem.clearMonths();
                int[] monthIds = parser.getIds("month_array");
                if ( monthIds != null && rectype == 2 ) {
                    calItem.clearMonths();
                    for ( int i : monthIds ) {
                        calItem.setMonth(i);
                    }
                } // endif( updating month_array )

                // end monthly

            } // end switch
            // Exceptions are parsed after the recurrence fields are set, since occursOn depends on
            // them.
            saveExceptions( request, locale, calItem, operator, resources );
            break;

        }

        // Resources and attachments are set before validation, so the conflict checks use the new
        // list.
        saveResources( request, calItem, operator, savresults ) ;
        saveAttachments( parser, calItem );

        // now - do custom fields.
        java.util.List tabs = null;
        // Each custom tab saves its own fields from the request.
        if ( WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) ) {
            tabs = caltabs.getItemsForCalendar( calItem.calendar_id );
            for( Iterator icaltabs = tabs.iterator(); icaltabs.hasNext(); ) {
                caltabs ctabs = (caltabs) icaltabs.next();
                XMLInputTab xit = new XMLInputTab(ctabs.xml_doc);
                xit.setLocale( locale );
                xit.setResourceBundle( resources );
                xit.saveCustomFields( request, calItem );
            }
        } else if ( WebApp.isComponentLicensing()
                            && !caltabs.getItemsForCalendar( calItem.calendar_id ).isEmpty() ) {
            // Under component licensing without the feature, a calendar with tabs gets an error
            // instead of a save.
            savresults.addError( getFeatureRequiredMessage(resources, Feature.CUSTOM_FIELDS, operator) );
        } // endif

        /* For refresh_form, put any attachments uploaded in this session
         * on the calItem we're doing the refresh on.
         */
        if ( refreshForm ) {
            // The uploaded list is moved onto the item and removed from the session under the
            // session lock, so each upload is attached once.
            HttpSession session = request.getSession();
            List addedAttachments = null;
            synchronized( session ) {
                addedAttachments = (List) session.getAttribute( "AddedAttachments" );
                if (addedAttachments != null) {
                    session.removeAttribute( "AddedAttachments" );
                    for ( Iterator iflist = addedAttachments.iterator();
                            iflist.hasNext(); ) {
                        attachments att = (attachments) iflist.next();
                        calItem.addAttachment( att );
                    } // end for( iflist );
                } // endif (AddedAttachments != null)
            } // end synchronized( session )
        } // endif (refreshForm)


        try {
            // Validation failures become error mnemonics.
            calItem.validateObject( locale );
        } catch (calitem.calitemValidateException calx ) {
            savresults.addErrorMnemonics( calx.iterator() );
        } // endtry/catch(calitemValidateException)

        try {
            /* Collect custom field validation errors.
             */
            if ( tabs != null ) {
                // Each tab validates its custom fields; errors are collected, not thrown.
                for (Iterator icaltabs = tabs.iterator(); icaltabs.hasNext();) {
                    caltabs ctabs = (caltabs) icaltabs.next();
                    XMLInputTab xit = new XMLInputTab(ctabs.xml_doc);
                    xit.setLocale(locale);
                    xit.setResourceBundle(resources);
                    try {
                        xit.validateCustomFields(calItem);
                    } catch (CustomFieldValidationException cx) {
                        savresults.addErrors(cx);
                    }
                }
            }
        } catch (ClassNotFoundException cx){
            savresults.addException(cx);
        } // end catch ( ClassNotFoundException )

        // Any error returns the edited item unsaved, and doGet redraws it with the messages.
        if ( savresults.hasErrors() ) return calItem;

        // Calendar preference bit 1 turns on event conflict checks, and each overlapping item is
        // recorded.
        if ( (newcal.prefs & 1) == 1 ) {
            List l = calItem.getConflictsForEvent();
            if ( !l.isEmpty() ) {
                Iterator liter = l.iterator();
                while( liter.hasNext() ) {
                    calitem cdte = (calitem)liter.next();
                    savresults.addConflict( cdte, ItemSaveResult.ConflictType.EventConflict );
                } // endwhile()
            } // endif(there are conflicts)
        } // endif(check event conflicts)

        /* Now - check resource booking, to possibly change up
         * the style of the event we're saving.
         */
        if ( !savresults.hasConflicts() ) {
            // Resource conflicts are checked only when there are no event conflicts. Each
            // conflicting resource is marked for deletion, and each of its conflicts is recorded.
            Vector v = calItem.getResources( false );
            int saveCount = 0;
            boolean bConflict = false;
            for ( int i = v.size() - 1; i >= 0; i-- ) {
                calitemresource cdre = (calitemresource)v.elementAt( i );
                List tl = calItem.getResourceConflicts( cdre.resource_id, cdre.qty_used );
                if ( tl.isEmpty() ) {
                    saveCount++;
                } else {
                    cdre.setDeleteMark( true );
                    for ( int ti = 0; ti < tl.size(); ti++ ) {
                        bConflict = true;
                        ResourceConflict rc = (ResourceConflict) tl.get(ti);
                        savresults.addConflict( rc.itemEntry, ItemSaveResult.ConflictType.ResourceConflict, rc );
                    } // end for
                } // end else
            } // end for
            // With no resources and no conflicts, WarnNoResources adds a warning, and a positive
            // NoResourcesStyle replaces the item's style.
            if ( saveCount == 0 && !bConflict ) {
                if ( WebApp.getBooleanProperty("WarnNoResources") )
                    savresults.addWarningMnemonic("NoResourceWarning");
                int i = WebApp.getIntProperty( "NoResourcesStyle", Integer.MIN_VALUE );
                if( i > 0 ) {
                    calItem.style_id = i;
                } // endif
            } // endif
        } // endif (!conflicts)

        try {
            // The required-type check comes first in the try, so a missing type skips the safety
            // check and the update.
            checkRequiredResourceTypes( calItem, resources );

            // An EffectiveUser request attribute replaces the operator for the safety check.
            User oSecUser = (User)request.getAttribute("EffectiveUser");
            WebApp.checkSafety( calItem, (oSecUser==null) ? operator : oSecUser );

            // Nothing is stored when there are conflicts or on a refresh.
            if ( !savresults.hasConflicts() && !refreshForm ) {
                String op_notes = parser.getParameter("change_comments");

                if ( !newEvent ) {
                    // Edits are logged with the comments; the comments then become the
                    // HTML-encoded text of that log entry for the notices.
                    rlog.logEdit( calItem, op_notes );

                    op_notes = htmlEncode( rlog.getLastEntry().message,
                        new StringBuilder() ).toString();

                } // endif(!newEvent)

                // A failure mailing resource requests becomes a warning, and the save goes on.
                try {
                    calItem.sendResourceRequests( operator, locale, resources, context );
                } catch ( MessagingException mex ) {
                    rlog.logBoth("Sending Resource Approval Requests.", mex);
                    savresults.addWarning( mex.toString() );
                } // endtry/catch()

                // The item is stored here, after all checks have passed.
                calItem.update();

                // New items get automatic reminders; existing items have their reminder alarms
                // updated.
                if ( newEvent ) {
                    autoCreateReminders( calItem, operator );
                } else {
                    notuseritem.updateReminderAlarms( calItem );
                } // endif()

                // The editing helper records this item for later new items.
                getEditingHelper( request.getSession() ).addEventInfo( calItem );

                processNotifyLogic( calItem, op_notes, newcal, parser, newEvent, locale, resources, savresults,
                                            context, rlog, operator, approvalChanged, wasApproved ) ;

                // With preference 16384 set, the return destination is moved to the date of the
                // saved item.
                if ( operator.isPrefSet( 16384 ) )
                    EditItem.setSmartReturn( request.getSession(), calItem, locale);

            } // endif (!hasConflicts())

        } catch ( SQLException sqe ) {
            savresults.addException( sqe );
        } // endtry/catch(SQLException)

        // A clean save returns a fresh load of the stored item; otherwise the edited object is
        // returned for redisplay.
        return (!refreshForm && calItem.cal_item_id > 0 && !savresults.hasErrors())
                    ? new calitem( calItem.cal_item_id )
                    : calItem
                    ;

    } // end monolithicSave()

    /** Returns the session's AdaptiveEditingHelper, creating and storing one
     * if the session has none yet.
     */
    private static AdaptiveEditingHelper getEditingHelper( HttpSession session ) {

        // Created for the session's oUser, or for -1 when there is none, and stored under the
        // helper's class name for later requests.
        AdaptiveEditingHelper eh = null;
        User oUser = null;
        synchronized ( session ) {
            eh = (AdaptiveEditingHelper) session.getAttribute( AdaptiveEditingHelper.class.getName() );
            oUser = (User) session.getAttribute( "oUser" );
        } // end synchronized( session )

        if ( eh == null ) {
            eh = AdaptiveEditingHelper.getEditingHelper( (oUser==null) ? -1 : oUser.user_id );
            synchronized ( session ) {
                session.setAttribute( eh.getClass().getName(), eh );
            }
        } // endif

        return eh;
    } // end


    protected static boolean deleteEvent(HttpServletRequest request, HttpServletResponse response, User user2, Locale locale, ResourceBundle strings, ServletContext context) {
        boolean ok = false;
        final int cal_itemID = Integer.parseInt(request.getParameter("cal_item_id"));
        calitem item = null;
        // Ids of zero or less, unknown items, and items the user cannot edit return false without
        // changing anything.
        if (cal_itemID <= 0) {
            return ok;
        }
        item = new calitem(cal_itemID);
        if (item.cal_item_id != cal_itemID) {
            return ok;
        }

        // does user have the right to delete this event?
        if (item.canUserEditItem(user2) == false) {
            return ok;
        }
        final Logger logger = new Logger(user2, strings);
        // delete it
        try {
            // deletePending is true for approved items and for enabled users; it is passed to
            // delete and also gates the queue entry and the notices.
            final boolean deletePending = (item.approved == 1) ? true : user2.isEnabled();
            ok = item.delete(Integer.valueOf(user2.user_id), deletePending);
            // After a successful delete, the item's location id is passed to location.purge.
            if (ok && item.location_id != null) {
                location.purge(item.location_id);
            }
            if (deletePending && ok) {
                final notificationqueue nq = item.getNQEntry(true);
                // A new queue entry (id 0) gets the description from before the edit when that
                // field was modified.
                if (nq.queueentry_id == 0) {
                    try {
                        if (item.isFieldModified("description")) {
                            nq.description = (String) item.getPreviousValue("description");
                        } else {
                            nq.description = item.description;
                        }
                    } catch (Exception e) {
                        nq.description = item.description;
                    }
                }
                // Marked to send at once, as entry type 1.
                nq.send_now = 1;
                nq.entry_type = 1;
                nq.operator_id = user2.user_id;
                nq.op_notes = new ParameterParser(request, "UTF-8").getParameter("change_comments");
                // Blank comments become null; others are trimmed.
                if (StringUtil.isEmpty(nq.op_notes)) {
                    nq.op_notes = null;
                } else {
                    nq.op_notes = nq.op_notes.trim();
                }
                nq.update();
                logger.logDelete(item, nq.op_notes);
                // Notify the approvers about this deletion
                notifyApproversAboutDeletedItem(item, nq.op_notes, locale, strings, context, user2);
            }
        } catch (SQLException e) {
            logger.logBoth("deleting event.", e);
        }
        return ok;
    }

    private static boolean addLinkedEventUpdater(HttpServletRequest request, calitem editedItem, calitem originalItem, ResourceBundle strings, StringBuilder jb, SaneDate endDate) {
        boolean added;
        // The dialog is offered only when the item has future child items up to endDate and
        // differs deeply from the original.
        final boolean hasChildItems = !editedItem.getFutureChildItems(null, endDate).isEmpty();
        added = hasChildItems ? editedItem.isModifiedDeepCompare(originalItem) : false;
        if (added) {
            HttpSession session = request.getSession();
            // LinkedEventUpdater.html reads both items from the session.
            synchronized (session) {
                session.setAttribute("LinkedOriginalEvent", originalItem);
                session.setAttribute("LinkedUpdatedEvent", editedItem);
            }
            jb.append("var myDialog=new dlg( { id: \"linkedEventUpdater\", href: \"LinkedEventUpdater.html\", title: \"")
                    .append(strings.getString("LinkedEventUpdater"))
                    .append("\", style: \"\"});\n").append("myDialog.show();\n").append("onLinkedEventCheck({checked : false});\n");
        }
        return added;
    }

    protected static void processISR(calitem item, User user, ItemSaveResult isr, boolean allowQueryItems,
            HttpServletRequest request, PrintWriter out, ResourceBundle strings) {
        // A clean save may show an alert and the linked-event dialog; warnings, errors and
        // conflicts then go into the results box.
        if (isr.hasConflicts() || isr.hasErrors()) {
            // skip result message.
        } else {
            // print save success msg
            StringBuilder jb = new StringBuilder(256);
            jb.append("\n<script type=\"text/javascript\">\n").append("require(['dijit/Dialog','dojo/ready'],function(dlg,ready) {\n").append("ready(").append(Integer.MAX_VALUE).append(",function(){");
            boolean displayed = false;
            // Users with preference 2, and all users who are not enabled, get the SaveOK alert.
            // Unapproved public adds also get UnapprovedPublicAddMsg after a JavaScript newline.
            if (user.isPrefSet(2) || !user.isEnabled()) {
                String okMessage = strings.getString("SaveOK");
                if (!user.isEnabled() && item.approved != 1) {
                    okMessage += "\\n\\n" + strings.getString("UnapprovedPublicAddMsg");
                }
                displayed = true;
                // normal, display the message.
                jb.append("alertDialog('").append(okMessage).append("','").append(strings.getString("OK")).append("');\n");
            }

            final calitem originalItem = (calitem) request.getAttribute("LinkedOriginalEvent");
            if (originalItem != null) {
                displayed |= addLinkedEventUpdater(request, item, originalItem, strings, jb, new SaneDate(TimeZone.getTimeZone(getDisplayTZ(request, user)), Locale.getDefault()));
            }
            // The script is written only when something was queued in it.
            if (displayed) {
                jb.append("\nreturn true;\n});\n});\n</script>\n");
                out.println(jb.toString());
            }
            // A clean save with no warnings ends here without a results box.
            if (!isr.hasWarnings()) {
                return;
            }
        }

        // print what errors we have to field
        out.println("<DIV ID=IDSaveResults CLASS=\"SaveResults WithGradient\">");

        out.println("<TABLE><TR><TH style=\"padding-left: 1em; padding-top: 4px; text-align: left;\" Class=Title>" 
                + strings.getString("Results")
                + "<div class=IconContainer>"
                + CSSIcons.getIcon("close", "hideElement('IDSaveResults');", strings.getString("Close"), CSSIcons.ICONSIZE_NORMAL).toString()
                + "</div></TH></TR></TABLE>");

        final List<String> warnings = isr.getWarnings();
        if (!warnings.isEmpty()) {
            out.println("<H3>" + strings.getString("Warnings") + "</H3><UL>");
            for (String msg : warnings) {
                out.println("<LI>" + msg);
            }
            out.println("</UL>");
        }
        if (isr.hasErrors()) {
            out.println("<H3>" + strings.getString("Errors") + "</H3><UL>");
            for (String msg : isr.getErrors()) {
                out.println("<LI>" + msg);
            }
            for (ItemSaveResult.exRecord ex : isr.getExceptions()) {
                out.println("<LI>" + ex.ex.toString());
                if (ex.addlText != null) {
                    out.println("<BR><BR><EM>" + ex.addlText + "</EM>");
                }
            }
            out.println("</UL>");
        }

        if (isr.hasConflicts()) {
            out.println("<H3>" + strings.getString("Conflicts") + "</H3><UL>");
            StringBuilder sb = new StringBuilder(1024);
            for (ItemSaveResult.ConflictRecord cr : isr.getConflicts()) {
                // With allowQueryItems, each conflict links to popItem, passing the occurrence's
                // julian date for resource conflicts that have one and -1 otherwise.
                if (allowQueryItems) {
                    sb.append("<a class=\"ConflictItem\" style=\"text-decoration:underline;\" href=\"javascript:popItem(").append(cr.ciConflict.cal_item_id).append(',');
                    if (cr.cfType == ItemSaveResult.ConflictType.ResourceConflict && cr.rcRecord.dateOccurrence != null) {
                        sb.append(cr.rcRecord.dateOccurrence.getJulianDate());
                    } else {
                        sb.append(-1);
                    }
                    sb.append(",true);\" TITLE=\"").append(strings.getString("View")).append("\">");
                }
                if (cr.cfType == ItemSaveResult.ConflictType.EventConflict) {
                    out.println("<LI><H4>" + strings.getString("EventConflicts") + "</H4>");
                    // The closing tag is written only when a link was opened.
                    out.println(strings.getString("Title") + ": " + sb.toString() + htmlEncode(cr.ciConflict.description, new StringBuffer()).toString()
                            + (sb.length() > 0 ? "</A>" : ""));
                } else if (cr.cfType == ItemSaveResult.ConflictType.ResourceConflict) {
                    out.println("<LI><H4>" + strings.getString("ResourceConflictsMsg") + "</H4>");
                    out.println(strings.getString("Title") + ": " + sb.toString() + htmlEncode(cr.ciConflict.description, new StringBuffer()).toString()
                            + (sb.length() > 0 ? "</a>" : "") + "<br>");
                    calitemresource res = cr.ciConflict.getSpecificResource(cr.rcRecord.conflictResource.resource_id);
                    out.println(strings.getString("Resource") + ": " + res.toString() + "<BR>");
                    if (cr.rcRecord.dateOccurrence != null) {
                        out.println(strings.getString("Date") + ": " + cr.rcRecord.dateOccurrence.toString(10) + "<BR>");
                    }
                } else {
                    // A conflict type not handled here stops the render with an exception.
                    throw new IllegalStateException("Unhandled value for cr.cfType. Value=" + cr.cfType);
                }
                // Cleared for the next conflict.
                sb.setLength(0);
            }
            out.println("</UL>");
        }
        out.println("</DIV>");

        // Errors or conflicts add a SaveErr alert when the page loads.
        if (isr.hasErrors() || isr.hasConflicts()) {
            out.println("<script type=\"text/javascript\">require(['dojo/domReady!'],function() {\nalertDialog('" + strings.getString("SaveErr")
                    + "','" + strings.getString("OK") + "'); \n" + "return true;\n});</script>");
        }
    }

    /**
     * Saves external and inline (data:) images of the description to the
     * thumbnail directory and rewrites the IMG tags to point to the local
     * copies. Where the original source differs from the new one, it is kept
     * in a data-original-image attribute of the tag.
     */
    private static String saveImageThumbnails(String description) {
        if (description == null) {
            return null;
        }
        ImageHelper ih = new ImageHelper();
        // ImageHelper sends this User-Agent when it fetches remote images.
        ih.setUserAgent("Mozilla/5.0 (compatible; connectDaily 5.0.1; http://www.vendor.example/)");

        boolean noQuotes;
        String outString = description;
        Matcher m, n;
        String imgTag;
        // <IMG	Finds the first occurrence of the literal string "<IMG".
        //   [\s]		followed by whitespace.
        //   [^>]*		followed by any number of characters except '>'
        //	>			followed by a '>'
        Pattern p2 = Pattern.compile("(?i)<IMG[\\s][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        // p3 takes the SRC value up to whitespace or '>'. A quoted value is matched again between
        // its quotes so spaces inside are kept, and noQuotes is then true.
        Pattern p3 = Pattern.compile("(?i)(SRC=)([^\\s>]*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        m = p2.matcher(outString);
        while (m.find()) {
            imgTag = m.group(0);
            noQuotes = false;
            n = p3.matcher(imgTag);
            if (n.find()) {
                String url = n.group(2);
                if (url.charAt(0) == '\"') {
                    noQuotes = true;
                    n = Pattern.compile("(?i)(SRC=\")([^\"]*)\\\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(imgTag);
                    if (n.find()) {
                        url = n.group(2);
                    }
                }
                // The size comes from the tag's style or its attributes; -1 means unknown.
                Dimension size = getImageScale(imgTag);
                String protocol = "http";
                // A URL with no colon counts as http.
                if (url.indexOf(':') > 0) {
                    protocol = url.substring(0, url.indexOf(':')).toLowerCase(Locale.ENGLISH);
                }
                // file and webkit-fake-url images are left as they are.
                if (protocol.equals("file") || protocol.equals("webkit-fake-url")) {
                    // we don't process these urls.
                    continue;
                }
                if (protocol.equals("data")) {
                    // Inline data is decoded into files in the thumbnail directory. When a second,
                    // distinct file comes back, it becomes the src and the first is kept as
                    // data-original-image.
                    File files[] = ih.saveBase64Image(url, WebApp.getThumbDirectory(), size);
                    String fn, fn2 = null;
                    if (files[1] != null && files[1] != files[0]) {
                        fn = files[1].getName();
                        fn2 = files[0].getName();
                    } else {
                        fn = files[0].getName();
                    }
                    // The local URL is the base without its scheme, plus the thumbnail path
                    // without its first character.
                    String localUrl = CalHelper.removeScheme(WebApp.getURLBase()) + WebApp.getThumbPath().substring(1) + fn;
                    StringBuilder newImgTag;
                    if (noQuotes) {
                        // Either way, the new src ends up quoted: a quoted value is replaced
                        // inside its quotes, and a bare one gets quotes added.
                        // restoreOriginalImageSources matches only quoted src values.
                        newImgTag = new StringBuilder(imgTag.replace(url, localUrl));
                    } else {
                        newImgTag = new StringBuilder(imgTag.replace(url, "\"" + localUrl + "\""));
                    }
                    if (fn2 != null) {
                        // Removes the closing '>' or '/>' so the attribute can go before a new
                        // '>'; <img src="x"> becomes <img src="local" data-original-image="orig">.
                        newImgTag.setLength(newImgTag.length() - (imgTag.endsWith("/>") ? 2 : 1));
                        String originalUrl = CalHelper.removeScheme(WebApp.getURLBase()) + WebApp.getThumbPath().substring(1) + fn2;
                        newImgTag.append(' ').append("data-original-image").append("=\"").append(originalUrl).append("\">");
                    }
                    // Replaces every identical tag in the text.
                    outString = outString.replace(imgTag, newImgTag.toString());
                } else {
                    StringBuilder newImgTag = new StringBuilder(imgTag.length() * 2);
                    // Remote images go to a random file with the URL's extension.
                    File targetImageFile = ih.getRandomImageFile(WebApp.getThumbDirectory(), ih.getExtension(url));
                    File outImageFile;
                    try {
                        if ((outImageFile = ih.saveThumbnailImage(url, targetImageFile, size.height, size.width)) == null) {
                            // A null result stops all processing and returns the original
                            // description, while missing files and I/O errors skip only this
                            // image.
                            return description;
                        }
                    } catch (FileNotFoundException e) {
                        WebApp.log("Getting Thumbnail Image for file: " + url + " " + e + "");
                        continue;
                    } catch (IOException e) {
                        WebApp.log("Getting Thumbnail Image for file: " + url + " :" + e + "");
                        continue;
                    }
                    String localUrl = CalHelper.removeScheme(WebApp.getURLBase()) + WebApp.getThumbPath().substring(1) + outImageFile.getName();
                    if (noQuotes) {
                        newImgTag.append(imgTag.replace(url, localUrl));
                    } else {
                        newImgTag.append(imgTag.replace(url, "\"" + localUrl + "\""));
                    }
                    newImgTag.setLength(newImgTag.length() - (imgTag.endsWith("/>") ? 2 : 1));
                    // The remote URL itself is kept as data-original-image.
                    newImgTag.append(' ').append("data-original-image").append("=\"").append(url).append("\">");
                    outString = outString.replace(imgTag, newImgTag.toString());
                }
            }
        }
        return outString;
    }

    private static int getIntValue(String s) {
        // Collects every digit and skips other characters, so "120px" gives 120; a string with no
        // digits gives 0.
        int x = 0;
        for (int z = 0; z < s.length(); z++) {
            char c = s.charAt(z);
            if (c >= '0' && c <= '9') {
                x = x * 10 + (c - '0');
            }
        }
        return x;
    }

    private static void readCSSHeightWidth(Dimension output, String style) {
        // Wraps the style in an img rule so CSSParser can read width and height. Missing values
        // are -1, and a parse I/O failure leaves output unchanged.
        String test = "img {\n" + style + "\n}";
        CSSParser css = null;
        ByteArrayInputStream in;
        int wd = -1;
        int h = -1;

        try {
            in = new ByteArrayInputStream(test.getBytes("UTF-8"));
            css = CSSParser.parseStream(in, false);
            in.close();
            String val = css.getElementAttributeValue("img", "width");
            if (val != null) {
                wd = getIntValue(val);
            }
            val = css.getElementAttributeValue("img", "height");
            if (val != null) {
                h = getIntValue(val);
            }
            output.setSize(wd, h);
        } catch (IOException e1) {
            WebApp.log("Creating and reading temp file for css=[" + test + "]", e1);
        }
    }

    /**
     * Gets an image's height and width. If the IMG tag has a style attribute,
     * the values are read from it; otherwise the height and width attributes
     * of the tag are used. Missing values are -1.
     */
    private static Dimension getImageScale(String imgTag) {
        String style, sHeightAttr, sWidthAttr; // saved height & width attribute vales
        Dimension out = new Dimension(-1, -1);
        // A style attribute decides on its own: when present, the width and height attributes are
        // ignored even if the style lacks them.
        style = StringUtil.getHTMLAttributeValue(imgTag, "style");
        int height = -1, width = -1;
        if (style != null) {
            readCSSHeightWidth(out, style);
            return out;
        }
        sHeightAttr = StringUtil.getHTMLAttributeValue(imgTag, "height");
        if (sHeightAttr != null) {
            height = getIntValue(sHeightAttr);
        }
        sWidthAttr = StringUtil.getHTMLAttributeValue(imgTag, "width");
        if (sWidthAttr != null) {
            width = getIntValue(sWidthAttr);
        }
        out.height = height;
        out.width = width;
        return out;
    }

    /**
     * Reverses saveImageThumbnails for editing: each tag with data-original-image loses that
     * attribute and gets its quoted src set back to the original.
     */
    private static String restoreOriginalImageSources(String description) {
        if (description == null) {
            return null;
        }
        String outString = description;
        Matcher m, n;
        // <IMG	Finds the first occurrence of the literal string "<IMG".
        //   [\s]		followed by whitespace.
        //   [^>]*		followed by any number of characters except '>'
        //	>			followed by a '>'
        Pattern p2 = Pattern.compile("(?i)<IMG[\\s][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        // finds data-original-image attribute in the image tag.
        final String ODAS = "data-original-image=\\\"[^\\\"]*\\\"";
        Pattern p3 = Pattern.compile(ODAS);
        String imgTag, url;
        m = p2.matcher(description);
        while (m.find()) {
            imgTag = m.group(0);
            n = p3.matcher(imgTag);
            if (n.find()) {
                String s = n.group(0);
                // The URL is the text between the attribute's first quote and its final quote.
                url = s.substring(s.indexOf('\"') + 1, s.length() - 1);
                n = Pattern.compile("(?i)(SRC=\")([^\"]*)\\\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(imgTag);
                n.find();
                String srcAttribute = n.group(0);
                // The rewritten tag replaces every identical tag in the text.
                String newImgTag = imgTag.replace(s, "").replace(srcAttribute, " src=\"" + url + "\" ");
                outString = outString.replace(imgTag, newImgTag);
            }
        }

        return outString;
    }

    private static boolean thumbnailingEnabled() {
        // Thumbnailing is on whenever a thumbnail directory is configured.
        return WebApp.getThumbDirectory() == null ? false : true;
    }

    private static void renderIntAttribute(DropdownMaker dd, resourcetype rt, StringBuilder sb, ResourceBundle strings) {
        // Comparison operators for integer attributes, with ">=" preselected. The value box is
        // tied to the dropdown through data-ref-element, and its id and name end in _value.
        String ops[][] = { { ">", "MoreThan" }, { ">=", "AtLeast" }, { "==", "ExactlyEqual" },
                { "<=", "NoMoreThan" }, { "<", "LessThan" } };

        dd.setAttribute("data-resource_type_id", Integer.toString(rt.resource_type_id));
        for (String[] choices : ops) {
            dd.addOption(choices[0], strings.getString(choices[1]));
        }
        dd.setAttribute("data-ref-element", dd.getID() + "_value");
        dd.setCurrentValue(">=");
        sb.append(dd.toString());
        sb.append("<input oninput=\"applyResourceFilter();\" onchange=\"applyResourceFilter();\" style=\"margin-left: 1.5em;\" type=text size=10 id="
                + dd.getID() + "_value name=" + dd.getName() + "_value>");
    }

    private static void renderLogicalAttribute(DropdownMaker dd, StringBuilder sb, ResourceBundle strings) {

        // The blank option means no filter on this attribute.
        dd.addOption("", strings.getString("SelectValue"));
        dd.addOption("Yes", strings.getString("Yes"));
        dd.addOption("No", strings.getString("No"));
        sb.append(dd.toString());
    }

    private static void renderDropdownAttribute(DropdownMaker dd, resourcetype rt, String aName, StringBuilder sb, ResourceBundle strings) {
        // Choices come from the "<name>.Values" property as a comma-separated list, each trimmed;
        // with no list nothing is appended.
        String values = rt.getAttributesAsProperties().getProperty(aName + ".Values");
        if (StringUtil.isEmpty(values)) {
            return;
        }
        dd.addOption("", strings.getString("SelectValue"));
        String vl[] = values.split(",");
        for (String s : vl) {
            dd.addOption(s.trim());
        }
        sb.append(dd.toString());
    }


	private static final String KEY_ALARMS = "alarms";

	/**
	 * Generate the HTML and JavaScript required to filter resources by type, name and attributes.
	 * The human language translations are embedded and used by the JavaScript.  Nothing is
	 * appended to the sink unless at least one resource type has attributes.
	 */
	private static final void getResourceFilter (final List<resourcetype> aResList,
												 final Vector<resource> aResources,
	                                             final StringBuffer aSink,
												 final ResourceBundle aMessages) {
		// Built in a separate buffer and appended only when some type has attributes, so a page
		// without attribute types gets no filter.
		final StringBuilder b = new StringBuilder(2048);
		if ( ! WebApp.isFeatureEnabled(Feature.RESOURCE_ATTRIBUTES) )
			return;
		boolean anyTypes = false;

		// now the HTML of the resource filter

		b.append("<table style=\"margin-bottom: 1em;\"><Tr><th>");  // Resource Filter begins
		b.append(aMessages.getString("FilterResources")+"</th></tr>");

		final DropdownMaker resTypeDD = new DropdownMaker();
		resTypeDD.setName("ResourceFilterResourceType");
		resTypeDD.addOption("",aMessages.getString("SelectValue"));
		resTypeDD.addAll(new ArrayList<resourcetype>(aResList));
		resTypeDD.addEvent("onchange","setResourceFilterDiv('"+resTypeDD.getID()+"');");

		b.append("<tr><td><span class=CheckboxGrouping>").append(aMessages.getString("ResourceType")).append(' ').append(resTypeDD.toString()
				).append("</span> ")
		.append("<span class=CheckboxGrouping><label for=").append("IDResourceFilterResourceName").append('>').append(aMessages.getString("Name")).append("</label> <input oninput=\"applyResourceFilter();\" onchange=\"applyResourceFilter();\" type=text size=24 ID=\"IDResourceFilterResourceName\" name=\"ResourceFilterResourceName\"></span></td></tr><tr><td>");  // resource name

		/*
		 *	Create a JSON Object for Resources and ResourceTypes, so the data can be bound to the document
		 */

		b.append("\n<script type=\"text/javascript\">\n")
		 .append("var resources={ \"items\" : [ ");

		// Each resource becomes a JSON object with id, name, type and description, plus its
		// attributes as extra keys.
		for(final ListIterator<resource> resIter = aResources.listIterator();resIter.hasNext();) {
			final resource r = resIter.next();
			b.append("\n\t{ \"resource_id\" : ")
					.append(r.resource_id)
					.append(", \"resource_name\" : ");
			b.append(JSONUtil.escapeJSON(r.resource_name,true));
			b.append(", \"resource_type_id\" : ")
					.append(r.resource_type_id);
			b.append(", \"description\" : ")
					.append(JSONUtil.escapeJSON(r.description,true));
			if (r.attributes!=null) {
				Properties p=r.getAttributesAsProperties();
				Set<Entry<Object, Object>> set = p.entrySet();
				for(Entry<Object, Object> entry : set) {
					b.append(", ")
							.append(JSONUtil.escapeJSON((String)entry.getKey(),true))
							.append(" : ")
							.append(JSONUtil.escapeJSON((String)entry.getValue(),true));
				}
			}
			b.append("},");
		}
		// Removes the trailing comma; with no resources it removes the space after '[', which
		// still leaves an empty array.
		b.setLength(b.length()-1);
		b.append("] },\nresourceTypes={ \"items\" : [ ");
		// Each type maps attribute names to captions: Name.<i> gives an attribute's name and
		// <name>.Caption its label.
		for(final ListIterator<resourcetype> resIter = aResList.listIterator();resIter.hasNext();) {
			final resourcetype r = resIter.next();
			b.append("\n{ \"id\" : ").append(r.resource_type_id).append(", \"name\" : ").append(JSONUtil.escapeJSON(r.type_description,true));
			b.append(", \"resourceAttributes\" : { \"resource_name\" : \"").append(aMessages.getString("Name"));
			b.append('\"');
			if (r.attributes!=null) {
				final Properties p=r.getAttributesAsProperties();
				int iNum=r.getAttributeCount();
				for(int iAttr=0;iAttr<iNum;iAttr++) {
					String pn=p.getProperty("Name."+iAttr);
					b.append(", ").append(JSONUtil.escapeJSON(pn,true)).append(" : ").append(JSONUtil.escapeJSON(p.getProperty(pn+".Caption"),true));
				}
			}
			b.append(", \"description\" : \"").append(aMessages.getString("Description")).append("\"}},");
		}
		b.setLength(b.length()-1);
		b.append("\n]};\n");

		/*
		 * some JavaScript to implement the mouseover
		 */
		b.append("dojo.addOnLoad(setupMouseOvers);\n</script>\n");

		/*
		 * The resource filter divs
		 */
		for(final Iterator<resourcetype> resIter = aResList.iterator();resIter.hasNext();) {
			// For each type with attributes, a hidden div of controls that setResourceFilterDiv
			// shows when that type is chosen.
			final resourcetype res = resIter.next();
			if (res.attributes==null)
				continue;
			anyTypes = true;
			final Properties props = res.getAttributesAsProperties();
			final List attrList = res.getAttributeNames();
			b.append("<div data-filterdiv=\"y\" id=\"idResourceTypeFilterOptions").append(res.resource_type_id)
				.append("\" style=\"margin-left: 16px; display: none;\" data-resource_type_id="+res.resource_type_id+">");
			for (final Iterator attrIter = attrList.iterator();
				 attrIter.hasNext(); ) {
				final String attrName = (String) attrIter.next();
				final String type = res.getAttributeType(attrName);
				
				final DropdownMaker ddm = new DropdownMaker();
				ddm.setName("cfAttr" + attrName + res.resource_type_id);
				ddm.setAttribute("data-attribute-name", attrName);
				ddm.setAttribute("data-resource_type_id", Integer.toString(res.resource_type_id));
				ddm.addEvent("onchange", "applyResourceFilter();");

                b.append("<span class=\"CheckboxGrouping\"><label for=\"").append(ddm.getID()).append("\">").append(htmlEncode(String.valueOf(props.getProperty(attrName + ".Caption")), new StringBuilder()).toString()).append("</label> ");
                // integer, logical and dropdown attributes are handled; any other type throws
                // IllegalStateException.
                if ("integer".equals(type)) {
                    renderIntAttribute(ddm, res, b, aMessages);
                } else if ("logical".equals(type)) {
                    renderLogicalAttribute(ddm, b, aMessages);
                } else if ("dropdown".equals(type)) {
					renderDropdownAttribute (ddm, res, attrName, b, aMessages);
                } else
                    throw new IllegalStateException("Unhandled type for attribute: " + attrName + " " + "type=" + type);
                b.append("</span> ");
			}
			b.append("</div>");
		}
		b.append("</td></tr></table>");
		if (anyTypes)
			aSink.append(b.toString());

	}

    /**
	 * The auto-create reminders will add automatic reminders from the definition found in
	 * AutoReminders.json.  Inside the web application it is read from /WEB-INF; otherwise
	 * the path is taken from the system property AutoReminders.json.
	 */
	public static void autoCreateReminders(calitem aItem,User aUser) {
		// Outside a servlet context the file path comes from the AutoReminders.json system
		// property; inside one, from /WEB-INF.
		ServletContext ctx = WebApp.getServletContext();
		InputStream istm = null;
		if (ctx==null) {
			try {
				istm = new FileInputStream(System.getProperty("AutoReminders.json"));
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		} else {
			istm = ctx.getResourceAsStream("/WEB-INF/AutoReminders.json");
		}
		// Without the file, no reminders are created.
		if (istm == null)
			return;

		JSONObject o = null;
		JSONArray alarmArray = null;
		try {
			// Comments are removed before parsing, so the file may contain them.
			final CommentRemovingReader rdr = new CommentRemovingReader(istm);
			final String sJSON = rdr.readAll();
			rdr.close();
			o= new JSONObject(sJSON);
			if (o.has("alarms")) {
				alarmArray=o.getJSONArray("alarms");
			}

		} catch(JSONException ex) {
			WebApp.log("Instantiating Alarms",ex);
		} catch (IOException e) {
			WebApp.log("Reading AutoReminders.json",e);
		} finally {
			if (istm!=null)
				try {
					istm.close();
				} catch (IOException e) {  /* IGNORE */ }
		}

		// A missing or empty alarms array ends the method here.
		if (alarmArray==null||alarmArray.length()==0) {
			return;
		}

		// At this point, create the reminders.
		final notificationuser n = notificationuser.getByUser(aUser.user_id);
		// The user's notification record and the reminder record for this item. When no reminder
		// is stored, its keys are filled in for the update below.
		notuseritem nui = new notuseritem(n.n_user_id ,aItem.cal_item_id);
		if (nui.n_user_id != n.n_user_id) {
			nui.n_user_id = n.n_user_id;
			nui.cal_item_id = aItem.cal_item_id;
		}
		final List<notuseritem.NotifyInstance> newList = new ArrayList<>();
		final List<notuseritem.NotifyInstance> al = nui.getAlarmInstances();

		JSONArray aLarms = o.getJSONArray(KEY_ALARMS);
		// Each alarm whose offset_seconds is not already in use is added, and message is optional.
		// {"alarms":[{"offset_seconds":3600,"alarm_type":"sms"}]} adds one SMS alarm at 3600
		// unless one exists; an unknown alarm_type keeps 1.
		for (int iAlarmIndex=0; iAlarmIndex<aLarms.length();iAlarmIndex++) {
			JSONObject alarm = aLarms.getJSONObject(iAlarmIndex);
			int secondsOffset = alarm.getInt("offset_seconds");
			boolean already = false;
			for(notuseritem.NotifyInstance checkInst : al) {
				if (checkInst.seconds_offset == secondsOffset) {
					already=true;
					break;
				}
			}
			if (!already) {
				// 1 = email, 2 = sms, 3 = both
				int alarmType=1;
				final String sAlarmType = alarm.optString("alarm_type","email");
				switch(sAlarmType) {
					case "email" : alarmType=1; break;
					case "sms"   : alarmType=2; break;
					case "both"  : alarmType=3; break;
				}
				notuseritem.NotifyInstance inst = new notuseritem.NotifyInstance(secondsOffset, alarmType,alarm.optString("message"));
				newList.add(inst);
			}
		}
		if (!newList.isEmpty()) {
			// notify_on_change sets bit 1 of the notification flags.
			if ( o.optBoolean("notify_on_change") ) {
				nui.notificationflags |= 1;
			}

			// New alarms come first, followed by the existing ones.
			newList.addAll(al);
			nui.setAlarmInstances(newList);
			try {
				nui.update();
				// 32777 = item notification; 32773 = users, 32774 = groups, 32779 = e-mail addresses
				List<notificationothers> others = notificationothers.getItemsForEntry(n.n_user_id,32777,aItem.cal_item_id);
				// users, groups and email_addresses are comma lists, used as split without
				// trimming.
				if (o.has("users"))
					addOthers(o.getString("users").split(","),aItem.cal_item_id, 32773,others,n);
				if (o.has("groups"))
					addOthers(o.getString("groups").split(","),aItem.cal_item_id, 32774,others,n);
				if (o.has("email_addresses"))
					addOthers(o.getString("email_addresses").split(","),aItem.cal_item_id, 32779,others,n);

			} catch (SQLException e) {
				WebApp.log("Saving auto-reminder",e);
			}
		}
	}

	private static void addOthers(final String[] aNames,final int aEntry,final int aEntityType,
								  final List<notificationothers> aOthersList, final notificationuser aOwner) {

		for (String name:aNames) {
			int id=Integer.MIN_VALUE;
			// Users are found by name ignoring case, skipping the owner. Addresses reuse or create
			// a confirmed notification user, skipping the owner's own. Groups are found by name.
			switch(aEntityType) {
				case 32773 :
					// get the user
					User u = User.getUserByNameCaseInsensitive(name);
					if (u!=null&&aOwner.user_id.intValue()!=u.user_id)
						id=u.user_id;
					break;
				case 32779 :
					notificationuser lookup = notificationuser.getByEmail(name);
					if (lookup==null) {
						lookup = new notificationuser();
						lookup.email_address=name;
						lookup.confirmed= 1;  // created here as already confirmed
						try {
							lookup.update();
						} catch (SQLException e) {
							/* IGNORE */
						}
					}
					if (lookup.n_user_id != aOwner.n_user_id) {
						id=lookup.n_user_id;
					}
					break;
				case 32774    :   groups g = groups.getGroupByName(name);
					if (g!=null)
						id=g.group_id;
					break;
			}
			// Only positive ids are added, and an entity already on the item's list is skipped.
			if (id>0) {

				boolean skip=false;
				for(notificationothers already:aOthersList) {
					if (already.entity_type==aEntityType&&already.entity_id==id) {
						skip=true;
						break;
					}
				}
				if (!skip) {
					// we don't have this OthersItem yet.  Create it.
					notificationothers no = new notificationothers();
					no.n_user_id = aOwner.n_user_id;
					no.type_id = 32777;
					no.entry_id = aEntry;
					no.entity_id = id;
					no.entity_type = aEntityType;
					try	{
						no.update();
					} catch(SQLException ex) {
						WebApp.log("Adding Other",ex);
					}
				}
			} else {
				// Names that resolve to no id are logged.
				WebApp.log("AutoAdd Reminders. ID for "+name+" not found for type: "+aEntityType);
			}

		}
	}

    public final static class CheckEditPreconditions implements TourPrecondition {
        @Override
        public Boolean meetsPreconditions(String aTourPrecondition, Map<String,Object> aPreconditions) {
            // Unknown preconditions pass. ResourceConflict needs a conflict in the last save,
            // CreateEventHowToEdit a save of a new item (the Adding attribute), and
            // AddResourcesToEvent the resources feature.
            boolean result=true;
            switch(aTourPrecondition) {
                case "ResourceConflict": result = aPreconditions.containsKey("ResourceConflict"); break;    // only if there have been conflicts detected
                case "CreateEventHowToEdit" :
                    result = Boolean.TRUE.equals(aPreconditions.get("Adding"));
                    break;
                case "AddResourcesToEvent" :
                    result = WebApp.getLicensingModel().isFeatureEnabled(Feature.RESOURCES);
                    break;
            }
            return result;
        }
    }

    /**
     * Render the Resource Quantity form.  This can be rendered two different ways: a script that
     * toggles the quantity labels of checked resources, or a dialog component with a context menu
     * for the DataMover.  Nothing is rendered when the request has no ResourceMoverAdaptive attribute.
     * @param aRequest the request holding the ResourceMoverAdaptive attribute
     * @return the constructed HTML in StringBuilder.toString
     */
    protected static String getResourceQuantityForm(HttpServletRequest aRequest, final ResourceBundle bundle) {

        // Null means no resource section was rendered, so no quantity interface is written.
        final Boolean adaptiveBool = (Boolean)aRequest.getAttribute("ResourceMoverAdaptive");
        if (adaptiveBool==null)
            return "";

        final StringBuilder b = new StringBuilder(1024);

        if (adaptiveBool) {
            // Adaptive mover: clicking a ResourceCheckbox toggles the Unselected class on
            // IDlblResourceQuantity plus that checkbox's value.
            b.append("\n<script type=\"text/javascript\">\n")
             .append("require(['dojo/query','dojo/on','dojo/dom-class','dojo/domReady!'],function(query,on,domCl){\n")   //closure
             .append("\tquery('.ResourceCheckbox').forEach(function(node){\n")
             .append("\t\ton(node,'click',function(event){\n")
             .append("\t\t\tvar selector='IDlblResourceQuantity'+node.value;\n")
             .append("\t\t\tif (document.getElementById(selector)!=null){\n")
             .append("\t\t\t\tif (this.checked) { domCl.remove(selector,'Unselected'); } else { domCl.add(selector,'Unselected'); }\n")
             .append("\t\t\t}\n")
             .append("\t\t});  // onclick\n")
             .append("\t}); //  query\n")
             .append("});    //  require\n")
             .append("</script>\n");

        } else {

            // Otherwise this writes a quantity dialog (on-hand shown read-only, needed at least 1,
            // saved by saveQtyUsed), a right-click menu on both mover lists, and a script that
            // wires the lists to saveResourcesWithQuantities, which setupFormFieldsForSave calls.
            b.append("\n<div data-dojo-type=\"dijit/Dialog\" id=resourceQuantityDialog style=\"display: none; width: 60ex;\">");
            b.append("\n<form method=\"get\" onsubmit=\"return false;\">");
            b.append("\n<div id=\"IDcdResourceDescription\" style=\"display: none; padding: 1em;\" data-label=\"")
                    .append("<b>").append(htmlEncode(bundle.getString("Description"), new StringBuilder()).toString()).append("</b>")
                    .append("\"></div>");
            b.append("\n<div id=\"IDcdResourceLocation\" style=\"display: none; padding: 1em;\" data-label=\"")
                    .append("<b>").append(htmlEncode(bundle.getString("Location"), new StringBuilder()).toString()).append("</b>")
                    .append("\"></div>");
            b.append("\n<fieldset>")
                    .append("\n<legend>").append(bundle.getString("QtyUsed")).append("</legend>")
                    .append(
                            "<dl>" +
                                    "<dt><label for=idQtyAvailableEdit>").append(bundle.getString("QtyOH")).append("</label>" +
                                    "<dd><input id=idQtyAvailableEdit type=number value=\"\" readonly disabled>" +
                                    "<dt><label for=idQtyUsedEdit>").append(bundle.getString("Needed")).append("</label>" +
                                    "<dd>").append("\n<input id=idQtyUsedEdit type=number min=\"1\" value=\"\" onchange=\"return saveQtyUsed();\">").append(
                            "</dl>")
                    .append("\n<br><br><button type=\"button\" onclick=\"saveQtyUsed(); dijit.registry.byId('resourceQuantityDialog').hide();\">")
                    .append(bundle.getString("Done")).append("</button>")
                    .append("\n</fieldset></form></div>\n");
            /*
             * right click menu
             */
            b.append("<div data-dojo-type=\"dijit/Menu\" id=\"resourceContextMenu\" style=\"display: none;\"" +
                    " data-dojo-props=\"targetNodeIds: ['IDselSelresource_list','IDselAvailresource_list']," +
                    "selector: 'option'\">\n")
                    .append("<div id=\"rcmAddResource\" data-dojo-type=\"dijit/MenuItem\"" +
                    " data-dojo-props=\"onClick:function(event) { document.getElementById('IDbtnMoverRresource_list').click();}\">").append(bundle.getString("Add")).append("</div>\n")
                    .append("<div id=\"rcmRemoveResource\" data-dojo-type=\"dijit/MenuItem\"" +
                    " data-dojo-props=\"onClick:function(event) { document.getElementById('IDbtnMoverLresource_list').click();}\">").append(bundle.getString("Remove")).append("</div>\n")
                    .append("<div data-dojo-type=\"dijit/MenuSeparator\"></div>\n")
                    .append("<div id=\"rcmChangeQuantity\" data-dojo-type=\"dijit/MenuItem\"" +
                    " data-dojo-props=\"onClick:function(event){ addResourceToMoverHandler(this.getParent().currentTarget,'edit'); }\">").append(bundle.getString("EditQuantity")).append("</div>\n")
                    .append("<div data-dojo-type=\"dijit/MenuSeparator\"></div>\n")
                    .append("<div id=\"rcmAboutResource\" data-dojo-type=\"dijit/MenuItem\"" +
                    " data-dojo-props=\"onClick:function(event){ addResourceToMoverHandler(this.getParent().currentTarget,'about'); }\">").append(bundle.getString("About")).append("</div>\n")
                    .append("</div>\n");

            /*
             * Hook up the Controls
             */
            b.append("\n<script type=\"text/javascript\">\n")
                    .append("require(['dojo/on','dijit/registry','dojo/query','dojo/domReady!'],function(on,registry,query){\n")
                    .append("var oSel=document.getElementById('IDselSelresource_list'), oAvail=document.getElementById('IDselAvailresource_list');\n")
                    .append("if (oSel==null) { return; }\n")
                    .append("oSel['onAdd']=addResourceToMoverHandler;\n")
                    .append("oAvail['onclick']=updateContextMenuOptions;\n")
                    .append("oSel['onclick']=updateContextMenuOptions;\n")
                    .append("oSel['saveMethod']=saveResourcesWithQuantities;\n")
                    .append("oSel['title']=\"").append(bundle.getString("RightClickToEdit")).append("\";\n")
                    .append("oAvail['title']=\"").append(bundle.getString("RightClickToEdit")).append("\";\n")
                    .append("});\n</script>\n");

        }
        return b.toString();
    }

    /**
	 * A helper method to centralize the act of obtaining the calendar item.
	 * <P>
	 * A calendar item is not just a calendar item but has resources, rollups/departments and
	 * attachments that are fetched here when the corresponding feature is enabled.
	 *
	 * @param cal_item_id	The cal_item_id of the calendar item to fetch.
	 * @return calitem		The calendar Item.
	 */

	private static calitem getCurrentEvent(int cal_item_id) {
		// Loaded apart from the edited object. Resources, attachments and rollups are fetched for
		// each enabled feature while the stored state is current, before the edited item is saved.
		calitem item = new calitem(cal_item_id);
		if (WebApp.isFeatureEnabled(Feature.RESOURCES))
			item.getResources();
		if (WebApp.isFeatureEnabled(Feature.ATTACHMENTS))
			item.getAttachments();
		if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
			item.getRollups();
		return item;
	}
} // end EditItem()
