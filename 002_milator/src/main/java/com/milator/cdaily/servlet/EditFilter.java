/*
 * Renders and saves an HTML form for editing one notification filter and the people it also
 * notifies. doGet picks the filter to show (a passed-in object, one loaded by filter_id, or one
 * found or created for a calendar item given as cal_item_id) and writes the page. That page has a
 * mover of objects for the filter's set and, when allowed, a mover of users and groups plus a text
 * box of extra e-mail recipients. doPost checks rights and then deletes or saves the filter,
 * rewrites its set rows and syncs the "others" rows through saveOtherNotificationSet. It then
 * calls doGet again with a message and the in-memory filter, so the form is redrawn. The two
 * "others" helpers agree on selections through string keys made of a two-character prefix and an
 * id, which getCurrentSelectionSet builds.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.util;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationfilterset;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.sorting.StringSortHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to handle edit instances of the filter class.
 *
 */
public class EditFilter extends NUServlet {

    /**
     * Plain GET with no message and no filter object, so the four-argument doGet resolves the
     * filter from request parameters alone.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        doGet(req,resp,null,null);
    }
    /**
     * Edit an existing set of filter items.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp
                      ,String message,notificationfilter oFilter)
            throws IOException {

        // When loginUser returns false this method stops at once and writes nothing itself.
        NUServlet.NULoginParam oLoginInfo = new NUServlet.NULoginParam();
        if(!this.loginUser(req,resp,oLoginInfo))
            return;

        // Resolution order: an explicit oFilter wins, then cal_item_id, then filter_id.
        notificationfilter oCurrent = null;
        if(oFilter != null)
            oCurrent = oFilter;
        else {
            String filter_id = req.getParameter("cal_item_id");
            if(filter_id == null) {
                // Without cal_item_id, filter_id has to be present and numeric, because
                // Integer.parseInt throws NumberFormatException on null or non-digit text.
                filter_id = req.getParameter("filter_id");
                int filter_iid = Integer.parseInt(filter_id);
                oCurrent = new notificationfilter(filter_iid);
                // A negative id marks a new filter. It is owned by the logged-in user and starts
                // with set type 32768, which the set-type list below labels as calendars.
                if(filter_iid < 0) {
                    //THIS IS A NEW REMINDER!!!
                    oCurrent.n_user_id = oLoginInfo.nu.n_user_id;
                    oCurrent.obj_type_id = 32768;
                }
            }
            else {
                int cal_item_id = Integer.parseInt(filter_id);
                // For a calendar item the user's existing filter for it is reused. If there is
                // none, a new one is built with set type 2, object type 32780, the item's
                // description as its name and searchfields 2.
                oFilter = notificationfilter.getFilterForEvent(oLoginInfo.nu.n_user_id,cal_item_id);
                if(oFilter == null) {
                    oCurrent = new notificationfilter();
                    oCurrent.filtersettype = 2;
                    oCurrent.n_user_id = oLoginInfo.nu.n_user_id;
                    oCurrent.obj_type_id = 32780;
                    oCurrent.includemerge = 0;
                    oCurrent.searchfields = 2;
                    calitem oItem = new calitem(cal_item_id);
                    oCurrent.filtername = oItem.description;
                    try {
                        // The filter is saved before the set row is built, because the row copies
                        // oCurrent.filter_id. The single set row then points at the calendar item.
                        // On SQLException the failure is only logged and the page is still drawn
                        // from oCurrent.
                        oCurrent.update();
                        notificationfilterset oSet = new notificationfilterset();
                        oSet.filter_id = oCurrent.filter_id;
                        oSet.obj_type_id = 32780;
                        oSet.obj_id = cal_item_id;
                        oSet.update();
                    } catch(SQLException e) {
                        WebApp.log("creating item filter",e);
                    }
                }
                else
                    oCurrent = oFilter;
            }
        }
        Locale oLocale = this.getNegotiatedLocale(req);
        ResourceBundle oResources = this.getResourceBundle(oLocale);

        PrintWriter out = this.getPrintWriter(req, resp);
        this.setContentType(resp);
        this.setNoCache(resp);
        String headerFile = WebApp.getProperty("DefaultHeaderFile");
        // Integral mode, or no DefaultHeaderFile property, gives the built-in page head whose body
        // onload registers the form-change warning. Otherwise the configured site header file is
        // used.
        if (oLoginInfo.bIntegral || headerFile == null) {
            out.println(getHtml5Tag(oResources.getLocale().getLanguage())
                    + this.getHeadBlock(oResources.getString("EditFilter"), this.getDijitCSS())
                    + this.getBodyTag("plain", "onload=\"registerChangeHandler(document.frmEditFilter,'"
                        + oResources.getString("FormNavWarning") + "');\""));
            out.println(this.getInternalHeader(oLocale, oResources));
            out.println(this.getDijitScriptAMD(oLocale, "dijit/Dialog"));
            out.println("<BR><BR>");
        }
        else {

            out.println(this.getHeader(req,headerFile,oLocale,oResources));
        }

        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/formchange.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/popWindows.js\"></script>");
        out.println("<script type=\"text/javascript\" src=\"scripts/5.0.1/mover.js\"></script>");
        // changeType() sets the hidden changing_type field to 1 and clicks the save button.
        // Changing a dropdown therefore posts the form, and doPost then redraws it with the new
        // values without storing them.
        out.println("<script type=\"text/javascript\">");
        out.println("function changeType(){");
        out.println("\tdocument.frmEditFilter.changing_type.value='1';");
        out.println("\tvar btn=document.getElementById('IDSaveChanges');");
        out.println("\tbtn.click();");
        out.println("\treturn true;");
        out.println("}");
        out.println("</script>");
        out.println("<form name=frmEditFilter method=post action=\"EditFilter.html\">");
        // These hidden fields carry the filter id, its owner, the user's cookie as hash and the
        // integral flag back to doPost and to the links built below.
        out.println("<input type=hidden name=\"filter_id\" VALUE=\"" + oCurrent.filter_id + "\">");
        out.println("<input type=hidden name=\"n_user_id\" VALUE=\"" + oCurrent.n_user_id + "\">");
        out.println("<input type=hidden name=\"hash\" VALUE=\"" + oLoginInfo.nu.cookie + "\">");
        out.println("<input type=hidden name=\"changing_type\" VALUE=\"0\">");
        out.println("<input type=hidden name=\"integral\" VALUE=\"" + ((oLoginInfo.bIntegral)?"1":"0") + "\">");
        out.println(
                this.getMessageDialog(message,oResources.getString("Notice")));
            MessageFormat oMF = new MessageFormat(oResources.getString("EditFilterFor"));

        // The title shows the user's e-mail through the EditFilterFor pattern. The up icon returns
        // to ListReminders with the same user id, integral flag and hash.
        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>"
                + oMF.format(new Object[] {oLoginInfo.nu.getEMailAddress()},new StringBuffer(),null).toString() + "<DIV Class=IconContainer>"
                + CSSIcons.getLinkIcon("folder.up","ListReminders.html?n_user_id=" + oLoginInfo.nu.n_user_id
                + "&amp;integral=" + ((oLoginInfo.bIntegral) ? "1" : "0")
                + "&amp;hash=" + oLoginInfo.nu.cookie,oResources.getString("ReturnListReminders")));
        out.println(CSSIcons.getIcon("save","document.getElementById('IDSaveChanges').click();",oResources.getString("Save")));
        // The delete icon appears only for a saved filter (filter_id above zero). It clicks the
        // IDbtnDelete submit button, which is written under the same condition.
        if(oCurrent.filter_id > 0)
            out.println(CSSIcons.getIcon("delete_x","document.getElementById('IDbtnDelete').click();",oResources.getString("Delete")));
        if(oLoginInfo.bIntegral) {
            out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.NOTIFICATION_REMINDER,oResources));
            out.println(this.getCssHelpLink("EditFilter.htm",CSSIcons.ICONSIZE_NORMAL,oResources));
        }

        out.println("</DIV></TH></TR><TR><TD>");
        // The section for notifying others is offered only in integral mode and only when the user
        // holds tok_AddOthersFilt on object type 32778.
        boolean bCanSetOthers = ((oLoginInfo.bIntegral)
                && oLoginInfo.oUser.checkSecurity(32778, -1, "tok_AddOthersFilt"));
        out.println("<TABLE Class=WrappedForm>");
        notificationfilterset firstset = null;
        // Filters of type 32780 show no editable fields; everything goes into hidden inputs. The
        // loop overwrites firstset on every pass, so object_set receives obj_id from the last
        // entry the map's values iterator returns.
        if(oCurrent.obj_type_id == 32780) {
            Map oItems = oCurrent.getFilterSetItems();
            for (Iterator oIter = oItems.values().iterator(); oIter.hasNext();)
                firstset = (notificationfilterset)oIter.next();
            out.println("<tr><td colspan=\"4\">\n"
                    + "<input type=hidden name=\"filtername\" value=\"" + htmlEncode(oCurrent.filtername) + "\">\n"
                    + "<input type=hidden name=\"searchfields\" value=\"" + oCurrent.searchfields + "\">\n"
                    + "<input type=hidden name=\"filtersettype\" value=\"" + oCurrent.filtersettype + "\">\n"
                    + "<input type=hidden name=\"obj_type_id\" value=\"" + oCurrent.obj_type_id + "\">\n"
                    + "<input type=hidden name=\"object_set\" value=\"" + firstset.obj_id + "\">\n"
                    + "</td></tr>\n");
        }
        else {
            // Other filter types get visible name, search-field, require-words, word-list and
            // filter-type controls. The name input is marked required, which the browser enforces
            // on save.
            out.println(
                    "<TR><TH SCOPE=ROW><LABEL FOR=\"idfiltername\">"
                    + oResources.getString("Name") + "</LABEL></TH>");
            out.println("<TD COLSPAN=3><INPUT TYPE=TEXT required Class=WideInput NAME=\"filtername\" ID=\"idfiltername\" VALUE=\""
                    + htmlEncode(oCurrent.filtername) + "\"></TD></TR>");
            out.println("<TR><TH SCOPE=ROW><LABEL FOR=\"idsearchfields\">"
                    + oResources.getString("SearchFields")
                    + "</LABEL></TH>");
            out.println("<TD>"
                    + this.getDropDownForArray(notificationfilter.SEARCHFIELDS_LABELS,
                                               1, oCurrent.searchfields,
                                               "searchfields",oResources) + "</TD>");

            out.println("<TH SCOPE=ROW><LABEL FOR=\"idrequirewords\">"
                    + oResources.getString("Require")
                    + "</LABEL></TH>");
            out.println("<TD>"
                    + this.getDropDownForArray(notificationfilter.REQUIREWORDS_LABELS,
                                               1, oCurrent.requirewords,
                                               "requirewords",oResources) + "</TD></TR>");

            out.println("<TR><TH SCOPE=ROW><LABEL FOR=\"idwordlist\">" + oResources.getString("SearchText") + "</LABEL></TH>");
            out.println("<TD COLSPAN=3><TEXTAREA Class=WideInput ROWS=5 COLS=20 NAME=wordlist ID=\"idwordlist\">" + htmlEncode(oCurrent.wordlist) + "</TEXTAREA></TD></TR>");
            out.println("<TR><TH SCOPE=ROW><LABEL FOR=\"idfiltersettype\">" + oResources.getString("FilterType") + "</LABEL></TH>");
            // The filter-type dropdown calls changeType(), so switching type posts the form at
            // once and redraws it with or without the set controls.
            out.println("<TD COLSPAN=3>"
                    + this.getDropDownForArray(notificationfilter.FILTERTYPE_LABELS,
                                               1, oCurrent.filtersettype,
                                               "filtersettype","changeType();",oResources) + "</TD></TR>");

            // The set-type dropdown and the object mover appear only when filtersettype is 2.
            if (oCurrent.filtersettype == 2) {
                boolean bResourcesEnabled = WebApp.isFeatureEnabled(Feature.RESOURCES);
                // Rows of sColLabels line up by index with iObjTypeIdList. Column 0 is the
                // available-list label, column 1 the selected-list label and column 2 the set
                // type's name. currentArrayIndex depends on that alignment.
                final String[][] sColLabels = {
                    {"AvailableCalendars", "SelectedCalendars","Calendars"},
                    {"AvailableItemTypes", "SelectedItemTypes","ItemTypes"},
                    {"AvailableItems", "SelectedItems","ResourceTypes"},
                    {"AvailableResources", "SelectedResources","Resources"},
                    {"AvailableUsers", "SelectedUsers","Users"},
                    {"AvailableGroups", "SelectedGroups","Groups"}
                };

                //ITEMS FOR NOTIFICATION SET
                int iObjTypeIdList[] = new int[] {
                    32768          // calendars
                    ,32772         // item types
                    ,32770         // resource types
                    ,32771         // resources
                    ,32773         // users
                    ,32774         // groups
                };
                DropdownMaker oDM = new DropdownMaker();
                int currentArrayIndex = 0;
                // Users and groups are left out of the options outside integral mode, and resource
                // types and resources are left out when the resources feature is off. Skipping
                // does not shift indexes, because i indexes both arrays. For example, obj_type_id
                // 32771 sets currentArrayIndex to 3, giving the Resources labels. If no option
                // matches, it stays 0 and the calendar labels are used.
                for(int i=0;i<iObjTypeIdList.length;i++) {
                    if(!oLoginInfo.bIntegral && (iObjTypeIdList[i] == 32773
                                                || iObjTypeIdList[i] == 32774) )
                        continue;
                    if(!bResourcesEnabled
                           && (iObjTypeIdList[i] == 32770
                              || iObjTypeIdList[i] == 32771))
                        continue;
                    oDM.addOption(iObjTypeIdList[i],oResources.getString(sColLabels[i][2]));
                    if(iObjTypeIdList[i] == oCurrent.obj_type_id)
                        currentArrayIndex = i;
                }
                // The dropdown preselects the filter's object type, and its onchange posts the
                // form through changeType() so the mover can be rebuilt for the new type.
                oDM.setCurrentValue(oCurrent.obj_type_id);
                oDM.setName("obj_type_id");
                oDM.addEvent("onchange", "return changeType();");

                out.println("<TR><TH><LABEL FOR=IDobj_type_id>" + oResources.getString("SetType") + "</LABEL></TH><TD COLSPAN=3>"
                            + oDM.toString() + "</TD></TR>");

                // The include-merge choice is shown only for calendar sets.
                if (oCurrent.obj_type_id == 32768) {
                    out.println("<TR><TH SCOPE=ROW><LABEL FOR=\"idincludemerge\">"
                            + oResources.getString("IncludeMerge")
                            + "</LABEL></TH>");
                    out.println("<TD COLSPAN=3>"
                            + this.getDropDownForArray(new String[] {"No","Yes"},
                                                       0, oCurrent.includemerge,
                                                       "includemerge",oResources) + "</TD></TR>");
                }

                Vector oItems = null;

                // default sits between the cases: any type not listed, including 32768, loads the
                // calendars the user can see. Groups and users are loaded without a per-user
                // restriction.
                switch (oCurrent.obj_type_id) {
                case 32774:
                    oItems = groups.getItems();
                    break;
                default:
                    oItems = calendar.getItemsUserCanSee(oLoginInfo.oUser.user_id);
                    break;

                case 32772:
                    oItems = calitemtypes.getItemsUserCanView(oLoginInfo.oUser.user_id);
                    break;

                case 32770:
                    oItems = resourcetype.getItemsUserCanView(oLoginInfo.oUser.user_id);
                    break;

                case 32771:
                    oItems = resource.getItemsUserCanView(oLoginInfo.oUser.user_id);
                    break;


                case 32773:
                    oItems = User.getItems();
                    break;
                }

                // With exactly one candidate it always goes to the selected side. Otherwise,
                // candidates whose key is in the saved set are selected and the rest stay
                // available. For example, calendars with keys 1, 2 and 3 and a saved set holding 2
                // give selected [2] and available [1, 3].
                if (oItems != null) {
                    Vector oS = new Vector();
                    out.println("<TR><TH>" + oResources.getString(sColLabels[currentArrayIndex][2]) + "</TH><TD COLSPAN=3>");

                    if (oItems.size() == 1) {
                        oS.addAll(oItems);
                        oItems.clear();
                    } else {
                        Map oItemSet = oCurrent.getFilterSetItems();

                        Iterator oIter = oItems.iterator();
                        while (oIter.hasNext()) {
                            IntegerKeyObject oItem = (IntegerKeyObject)oIter.next();
                            if (oItemSet.containsKey(oItem.getKey()))
                                oS.add(oItem);
                        }

                        oItems.removeAll(oS);
                    }
                    // The mover posts its choices as object_set, which doPost reads with
                    // getOrderedIds.
                    AdaptiveMover mover = new AdaptiveMover();
                    mover.setName("object_set");
                    mover.setUserAgent(req.getHeader("User-Agent"));
                    mover.setAvailableItemsLabel(oResources.getString(sColLabels[currentArrayIndex][0]));
                    mover.addAvailableItems(oItems);

                    mover.setSelectedItemsLabel(oResources.getString(sColLabels[currentArrayIndex][1]));
                    mover.addSelectedItems(oS);
                    out.println(mover.toString()+"</TD></TR>");
                }
            }
        }
        if (bCanSetOthers) {
            out.println("<TR><TH>" + oResources.getString("NotifyOthers") + "</TH><TD COLSPAN=3>");
            // The entity_set mover lists groups and users already chosen to also receive this
            // filter's notifications.
            out.println(getOtherNotificationEntitySelection(req,
                    oLoginInfo.oUser.user_id, oCurrent.n_user_id,
                    32778,oCurrent.filter_id
                    , oLocale, oResources));
            out.println("</TD></TR>");
            out.println("<TR><TH><LABEL FOR=IDAddlEMailRecips>" + oResources.getString("AddlEMailRecips") + "</LABEL></TH><TD COLSPAN=3>");
            // The text box is filled by getAdditionalRecipients. After a failed save it shows the
            // posted addresses, with invalid ones first.
            out.println("<TEXTAREA ROWS=6 COLS=80 NAME=AddlEMailRecips ID=IDAddlEMailRecips>"
                        + getAdditionalRecipients(oLoginInfo.nu,32778
                                                  ,oCurrent.filter_id,req,oLocale) + "</TEXTAREA>");
            out.println("</TD></TR>");
        }
        // Only saved filters can have log entries. The first entry returned for 32778 and this
        // filter id is shown as "last updated", formatted in the user's display time zone, with a
        // link that opens the audit trail popup.
        if(oCurrent.filter_id > 0) {
            List viewEntries = LogEntry.getEntriesForObject(32778,oCurrent.filter_id);
            if(!viewEntries.isEmpty()) {
                DateFormat fmt = WebApp.getDateTimeFormat(DateFormat.MEDIUM,DateFormat.SHORT,oLocale);
                TimeZone obtz = TimeZone.getTimeZone(this.getDisplayTZ(req,oLoginInfo.oUser));
                fmt.setTimeZone(obtz);
                LogEntry oEntry = (LogEntry)viewEntries.get(0);
                out.println("<TR><TH SCOPE=\"row\">" + oResources.getString("LastUpdated") + "</TH><TD COLSPAN=3>"
                            + fmt.format(oEntry.twhen)
                            + " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries("
                           + 32778 + "," + oCurrent.filter_id + ");\">"
                           + oResources.getString("AuditTrail") + "</A></TD></TR>"
                           );
            }
        }


        out.println("</TABLE></TD></TR><TR><TH Class=Controls>");
        // Both submit buttons are named btnSubmit, and doPost tells them apart by their localized
        // values. Delete uses formnovalidate, so the required name field cannot block it, and it
        // asks for confirmation first.
        out.println("<INPUT ID=IDSaveChanges TYPE=SUBMIT NAME=\"btnSubmit\"  ACCESSKEY=\"" + oResources.getString("SaveAccessKey")+ "\" VALUE=\"" + oResources.getString("SaveChanges") + "\">");
        if(oCurrent.filter_id > 0)
            out.println("<INPUT ID=IDbtnDelete TYPE=SUBMIT formnovalidate NAME=btnSubmit VALUE=\""
                        + oResources.getString("Delete") + "\" onClick=\"return confirm('" + oResources.getString("DeleteConfirmMsg") + "');\"></TH></TR>");

        // Site help is printed only when it is non-empty, in both layouts.
        String siteHelp = getSiteHelp(req,oLocale);
        if (oLoginInfo.bIntegral) {
            if (siteHelp != null && siteHelp.length() > 0) {
                out.println("<TR><TD>");
                out.println(getSiteHelp(req, oLocale));
                out.println("</TD></TR>");
            }
            out.println("</TABLE></FORM>");
            // The user menu script is left out for filters of type 32780.
            if(oCurrent.obj_type_id != 32780)
                out.println(UserMenu.getMenuJS(req.getSession(),oResources,oLoginInfo.oUser));
        } else {
            // Outside integral mode the page instead ends with instructions, optional site help
            // and the configured footer, if DefaultFooterFile is set.
            out.println("<TR><TD><H2>" + oResources.getString("Instructions") + "</H2>");
            out.println(this.getInstructions("EditFilter", oLocale, oResources));
            out.println("</TD></TR>");
            if (siteHelp != null && siteHelp.length() > 0) {
                out.println("<TR><TD>");
                out.println(getSiteHelp(req,oLocale));
                out.println("</TD></TR>");
            }
            out.println("</TABLE></FORM>");
            String footerFile = WebApp.getProperty("DefaultFooterFile");
            if(footerFile != null)
                out.println(this.getFooter(footerFile,oLocale,oResources));
        }
        out.println(this.getSaveMsg(req));
        out.println("</BODY></HTML>");
        out.close();
    }

    /**
     * Builds the newline-separated text for the extra-recipients box. When the posted
     * AddlEMailRecips text yields any address, only that posted text is used. Otherwise the stored
     * notification users for obj_type_id and type_id are listed. If there are none, it falls back
     * to the invite filter's users (for 32777) or to the users of the last set item (for a 32780
     * filter).
     */
    protected static String getAdditionalRecipients(notificationuser nu,int obj_type_id,int type_id,HttpServletRequest req,Locale oLocale) {
        List addresses = new ArrayList();
        List invalidAddresses = new ArrayList();
        String test = req.getParameter("AddlEMailRecips");
        // Lowercasing with the given locale lets typed addresses match the lowercased user
        // addresses collected below.
        if(test != null)
            test = test.toLowerCase(oLocale);
        List extracted = MHMail.extractAddresses(test);
        if(extracted.isEmpty()) {
            notificationfilter oFilter = null;
            Vector rval = nu.getFilterNotificationUsers(obj_type_id,type_id);
            if(rval.isEmpty()) {
                // For 32777 the invite filter for this event and user is looked up, and its
                // recipients are read under type 32778 with that filter's id.
                if(obj_type_id == 32777) {
                    oFilter = notificationfilter.getInviteForEvent(type_id,nu.n_user_id);
                    if(oFilter != null)
                        rval = nu.getFilterNotificationUsers(32778,oFilter.filter_id);
                }
                else {
                    notificationfilter oThisFilter = new notificationfilter(type_id);
                    // For a 32780 filter the loop keeps the last set entry iterated. Its obj_id is
                    // then used as an entry under type 32777.
                    if(oThisFilter.obj_type_id == 32780) {
                        Map oThisSet = oThisFilter.getFilterSetItems();
                        notificationfilterset lastset = null;
                        for(Iterator oIter=oThisSet.values().iterator();oIter.hasNext();)
                            lastset = (notificationfilterset)oIter.next();
                        if(lastset != null)
                            rval = nu.getFilterNotificationUsers(32777,lastset.obj_id);
                    }
                }
            }
            for (Iterator oIter = rval.iterator();oIter.hasNext();) {
                notificationuser nu2 = (notificationuser)oIter.next();
                addresses.add(nu2.email_address);
            }
        }
        else {
            // Collects the lowercased addresses of users (entity type 32773) already chosen as
            // others for this entry. Rows of other entity types are ignored here.
            List oNIS = notificationothers.getItemsForEntry(nu.n_user_id,obj_type_id,type_id);
            HashSet oFilterEntries = new HashSet();
            for (Iterator oIter = oNIS.iterator();oIter.hasNext();) {
                notificationothers oNI = (notificationothers)oIter.next();
                if(oNI.entity_type == 32773) {
                    User oUser = new User(oNI.entity_id);
                    if(oUser.email_address != null)
                        oFilterEntries.add(oUser.email_address.toLowerCase(oLocale));
                }
            }
            // Addresses that fail validation are kept aside. Valid ones belonging to an already
            // chosen user are dropped, so they are not listed twice.
            Iterator oIter = extracted.iterator();
            while(oIter.hasNext()) {
                String sAddress = (String)oIter.next();
                if(!MHMail.validateSMTPAddress(sAddress,false))
                    invalidAddresses.add(sAddress);
                else if(!oFilterEntries.contains(sAddress))
                    addresses.add(sAddress);
            }

        }
        StringBuffer rval = new StringBuffer();

        if(!invalidAddresses.isEmpty()) {
            Collections.sort(invalidAddresses);
            ListIterator oLI = invalidAddresses.listIterator();
            while(oLI.hasNext()) {
                String oEntry = (String)oLI.next();
                rval.append(oEntry).append('\n');
            }
            rval.append('\n');
        }

        if(!addresses.isEmpty()) {
            Collections.sort(addresses);
            ListIterator oLI = addresses.listIterator();
            while(oLI.hasNext()) {
                String oEntry = (String)oLI.next();
                rval.append(oEntry).append('\n');
            }
        }

        return rval.toString();
    }

    /**
     * Handle an update or delete call to update the filter.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Posting needs a logged-in user with the system right tok_CreateReminders; otherwise the
        // response is 403.
        NUServlet.NULoginParam oLoginInfo = new NUServlet.NULoginParam();
        if(!this.loginUser(req,resp,oLoginInfo))
            return;

        if(oLoginInfo.oUser == null || !oLoginInfo.oUser.checkSystemSecurity("tok_CreateReminders")) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        ParameterParser oRequest = new ParameterParser(req,"UTF-8");
        Locale oLocale = this.getNegotiatedLocale(req);
        ResourceBundle oResources = this.getResourceBundle(oLocale);

        String button = oRequest.getParameter("btnSubmit");
        // A missing button, or the AddFilter value, only redraws the form from the request
        // parameters.
        if (button == null || button.equals(oResources.getString("AddFilter"))) {
            this.doGet(req,resp,null,null);
            return;
        }

        Logger oLog = null;
        // Public logins log with no user attached.
        if(oLoginInfo.bPublic)
            oLog = new Logger(null,oResources);
        else
            oLog = new Logger(oLoginInfo.oUser,oResources);
        String message = "";
        // A missing or unparsable filter_id gives -1, which is treated as a new filter.
        int filter_id = oRequest.getIntParameter("filter_id", -1);
        notificationfilter oCurrent = new notificationfilter(filter_id);
        // Changing a saved filter owned by another notification user also needs
        // tok_ManageReminders.
        if (filter_id > 0 && oCurrent.n_user_id != oLoginInfo.nu.n_user_id
                && !oLoginInfo.oUser.checkSystemSecurity("tok_ManageReminders")) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // toString is captured before the row is deleted, so the log keeps the old values. On
        // success the user is redirected to the reminder list, with the integral flag or with the
        // user id and hash. On SQLException the error becomes the message. The save branch below
        // does not match the Delete button, so the form is redrawn with that message.
        if (oResources.getString("Delete").equals(button)) {
            try {
                String oldValues = oCurrent.toString();
                notificationfilter.delete(filter_id);
                if(oLog != null)
                    oLog.logObjectMessage(oCurrent,oResources.getString("EntryDeleted")+"\n\n"+oldValues);
                if ("1".equals(oRequest.getParameter("integral"))) {
                    resp.sendRedirect("ListReminders.html?integral=1");
                } else
                    resp.sendRedirect("ListReminders.html?n_user_id=" + oLoginInfo.nu.n_user_id + "&hash="
                                      + oLoginInfo.nu.cookie);
                return;
            } catch (SQLException ex) {
                message = this.sqlExceptionToMessage(ex, oResources
                                                     .getString("SQLErrRITypes"),oResources);

            }
        }

        if (oResources.getString("SaveChanges").equals(button)) {
            // Old values and the old type are taken before the request overwrites oCurrent, for
            // the change log and the set-rewrite test below.
            boolean isNew = oCurrent.filter_id <= 0;
            String oldValues = "";
            if (!isNew)
                oldValues = oCurrent.toString();
            int oldType = oCurrent.obj_type_id;


            this.setObjectFieldsFromRequest(req, oCurrent, oRequest);
            try {
                boolean bTypeChange = oRequest.parameterEquals("changing_type","1");
                // An object type of 0 after the copy is treated as 32768, the calendar set type.
                if(oCurrent.obj_type_id == 0)
                    oCurrent.obj_type_id = 32768;
                int object_ids[] = oRequest.getOrderedIds("object_set");
                // A real save with an empty object_set stores filter type 1 instead of 2.
                if (object_ids.length == 0 && !bTypeChange)
                    oCurrent.filtersettype = 1;
                // On a type change nothing is stored. A new filter then keeps filter_id at or
                // below zero, so the block below is skipped too.
                if(!bTypeChange)
                    oCurrent.update();

               	if (oCurrent.filter_id > 0) {
                    // Saved set rows are always cleared on a real save. They are rewritten only
                    // for set type 2 when the object type did not change (or was 0), because the
                    // posted ids came from the list drawn for the old type.
                    if(!bTypeChange)
                        notificationfilterset.deleteSetForFilter(oCurrent.filter_id);
                    int  currentIndex = Integer.MIN_VALUE;
                    if (!bTypeChange && oCurrent.filtersettype == 2
                            && (oCurrent.obj_type_id == oldType || oldType == 0)) {

                        for (int i = 0; i < object_ids.length; i++) {
                            notificationfilterset oFilterSet = new notificationfilterset();
                            oFilterSet.filter_id = oCurrent.filter_id;
                            oFilterSet.obj_type_id = oCurrent.obj_type_id;
                            oFilterSet.obj_id = object_ids[i];
                            // currentIndex ends up holding the last posted id and stays
                            // Integer.MIN_VALUE when none was written. It is used for the
                            // calendar-item notification below.
                            currentIndex = object_ids[i];
                            oFilterSet.update();
                        }
                    }
                    // The others are synced under the same rights test that showed their controls
                    // in doGet. Any returned warnings are appended to the message.
                    if(oLoginInfo.bIntegral
                      && oLoginInfo.oUser.checkSecurity(32778, -1, "tok_AddOthersFilt")) {
                        String tmpMsg = saveOtherNotificationSet(req,oLoginInfo.nu.n_user_id,
                                       32778,oCurrent.filter_id
                                       ,oResources);
                        if(tmpMsg != null)
                            message += tmpMsg;
                    }

                    // New filters log a create. Edits log old and new text only when they differ
                    // and the post was not a type change.
                    if(oLog != null) {
                        if(isNew)
                            oLog.logCreate(oCurrent,"Edit Filter Screen");
                        else if(!oCurrent.toString().equals(oldValues) && !bTypeChange)
                            oLog.logObjectMessage(oCurrent,oResources.getString("EntryEdited")+"\n\nNew Filter\n********************\n"+oCurrent.toString()+"\n\nOld Filter\n********************\n"+oldValues);
                    }

                    if(!WebApp.isFeatureAvailable(Feature.USER_NOTIFICATIONS) && oLoginInfo.bIntegral) {
                        if(message.length() > 0)
                            message += "<br><br>";
                        message += getFeatureRequiredMessage(oResources,Feature.USER_NOTIFICATIONS,oLoginInfo.oUser);
                    }
                    // When user preference 2 is set, SAVE_STATUS is OK for an error-free real save
                    // and FAIL whenever a message exists.
                    if(oLoginInfo.bIntegral && oLoginInfo.oUser.isPrefSet(2)) {
                        if(StringUtil.isEmpty(message)) {
                            if(!bTypeChange)
                                req.setAttribute("SAVE_STATUS","OK");
                        }
                        else
                            req.setAttribute("SAVE_STATUS", "FAIL");
                    }

                    // For a 32780 filter that just saved at least one id, the item for the last id
                    // is loaded. If its approved flag is 1, a send-now queue entry of type 5 is
                    // written for that item, with this user as operator.
                    if(oCurrent.obj_type_id == 32780
                       && currentIndex != Integer.MIN_VALUE) {
                        calitem oItem = new calitem(currentIndex);
                        if(oItem.approved == 1) {
                            notificationqueue oNQ = new notificationqueue();
                            oNQ.cal_item_id = oItem.cal_item_id;
                            oNQ.description = oItem.description;
                            oNQ.entry_type = 5;
                            oNQ.operator_id = oLoginInfo.oUser.user_id;
                            oNQ.send_now = 1;
                            oNQ.update();
                        }
                    }
                }

            } catch (SQLException ex) {
                WebApp.log("Saving Notifiction Filter", ex);
                // A database error replaces any message gathered so far.
                message = this.sqlExceptionToMessage(ex, null,oResources);
            }

        }
        // Every path that does not redirect or send an error ends by redrawing the form from the
        // in-memory filter, so posted values show even when they were not stored.
        this.doGet(req,resp,message,oCurrent);


    }

    /**
     * Syncs the rows for others on one entry with the posted entity_set keys and the extra-address
     * box. It deletes deselected keys, adds newly selected ones, then rebuilds the address-based
     * rows. It returns HTML warnings about invalid addresses and redundant users, or null when
     * there is nothing to report.
     */
    protected static String saveOtherNotificationSet(HttpServletRequest req
                                              ,int n_user_id,int type_id,int entry_id,ResourceBundle oResources) throws SQLException {
        Set oFilterEntries = getCurrentSelectionSet(n_user_id,type_id,entry_id);
        List invalidAddresses = new ArrayList();
        HashSet oNewSet = new HashSet();
        ParameterParser oPP = new ParameterParser(req,"UTF-8");
        String rval[] = oPP.getStringIds("entity_set");
        for(int iCounter=0;iCounter < rval.length;iCounter++) {
            oNewSet.add(rval[iCounter]);
        }
        Iterator oIter = oFilterEntries.iterator();
        while(oIter.hasNext()) {
            String tmp = (String)oIter.next();
            // A key's prefix picks the entity type: G_ gives 32774, N_ gives 32779 and anything
            // else 32773. The id follows the two-character prefix, so "G_12" gives type 32774, id
            // 12.
            if(!oNewSet.contains(tmp)) {
                int obj_type_id = 32773;
                if(tmp.startsWith("G_"))
                    obj_type_id = 32774;
                else if(tmp.startsWith("N_"))
                    obj_type_id = 32779;
                int obj_id = Integer.parseInt(tmp.substring(2));
                notificationothers.delete(n_user_id,type_id,entry_id,obj_type_id,obj_id);
            }
        }
        oIter = oNewSet.iterator();
        while(oIter.hasNext()) {
            String tmp = (String)oIter.next();
            // The mover built in getOtherNotificationEntitySelection posts only G_ and U_ keys, so
            // additions are groups or users.
            if(!oFilterEntries.contains(tmp)) {
                int obj_type_id = 32773;
                if (tmp.startsWith("G_"))
                    obj_type_id = 32774;
                int obj_id = Integer.parseInt(tmp.substring(2));
                notificationothers oNI = new notificationothers();
                oNI.n_user_id = n_user_id;
                oNI.type_id = type_id;
                oNI.entry_id = entry_id;
                oNI.entity_type = obj_type_id;
                oNI.entity_id = obj_id;
                oNI.update();
            }
        }
        // Every 32779 row for this type and entry is removed, so the address rows below are
        // rebuilt from the text box on each save.
        notificationothers.deleteEntryOthersByType(type_id, entry_id ,
                32779);

        String test = oPP.getParameter("AddlEMailRecips");
        if(test != null)
            test = test.toLowerCase(oResources.getLocale());
        List emailList = MHMail.extractAddresses(test);
        oIter = emailList.iterator();
        while(oIter.hasNext()) {
            String emailAddress = (String)oIter.next();
            if(!MHMail.validateSMTPAddress(emailAddress,false)) {
                invalidAddresses.add(emailAddress);
                continue;
            }
            notificationuser oAU = notificationuser.getByEmail(emailAddress);
            notificationothers oNI = new notificationothers();
            oNI.n_user_id = n_user_id;
            oNI.type_id = type_id;
            oNI.entry_id = entry_id;

            // An unknown address gets a new confirmed notification user with a random hex
            // password, an MD5 digest of 16 SecureRandom bytes as its cookie, and a reconfirm date
            // moved forward by mail.reconfirmPeriod (default 180). It is linked by type 32779.
            if(oAU == null) {
                oAU = new notificationuser();
                oAU.email_address = emailAddress;
                oAU.confirmed = 1;
                oAU.setLocales(req.getLocales());
                oAU.setPassword(Integer.toHexString(WebApp.getRandomInt()));
                oAU.updateLastSuccess();
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] seed = new byte[16];
                    new SecureRandom().nextBytes(seed);
                    oAU.cookie = util.toHexString(md.digest(seed));
                } catch(NoSuchAlgorithmException e) {;}

                oAU.reconfirmby = new SaneDate();
                oAU.reconfirmby.add((WebApp.getIntProperty("mail.reconfirmPeriod",180)));
                oAU.update();
                oNI.entity_type = 32779;
                oNI.entity_id = oAU.n_user_id;
            }
            else if(oAU.user_id == null) {
                oNI.entity_type = 32779;
                oNI.entity_id = oAU.n_user_id;
            }
            else {
                // An address belonging to an account user already chosen as a U_ key is skipped;
                // otherwise it is linked as that user under 32773.
                if(oNewSet.contains("U_" + oAU.user_id.intValue()))
                    continue;
                oNI.entity_type = 32773;
                oNI.entity_id = oAU.user_id.intValue();
            }

              // An SQLException for one address is dropped and the loop goes on with the next.
              try {
                oNI.update();
            } catch(SQLException caught) {;}

        }

        StringBuffer msg = new StringBuffer();
        if(!invalidAddresses.isEmpty()) {
            msg.append("<DIV CLASS=MessageBox><H2>").append(oResources.getString("InvalidEmailAddress")).append("</H2>");
            Iterator eoIter = invalidAddresses.iterator();
            while(eoIter.hasNext()) {
                msg.append((String)eoIter.next()).append("<BR>");
            }
            msg.append("</DIV>");
        }

        // After saving, each chosen user who belongs to any chosen group is removed and listed.
        // The break stops at the first matching group. For example, user 5 and a group containing
        // user 5 leave only the group, and user 5 appears under RedundantUsers.
        boolean bRedundantUsers = false;
        List<notificationothers> oAll = notificationothers.getItemsForEntry(n_user_id,type_id,entry_id);
        List<groups> oGroups = new ArrayList<groups>();
        List<notificationothers> oUsers = new ArrayList<notificationothers>();

        for(notificationothers onext:oAll) {
            if(onext.entity_type == 32774) {
                groups oNext = new groups(onext.entity_id);
                oGroups.add(oNext);
            }
            else if(onext.entity_type == 32773)
                oUsers.add(onext);
        }
        StringBuilder oUserMsg = new StringBuilder(1024);
        for(notificationothers onext:oUsers) {
            for(groups oNext:oGroups) {
                if(oNext.isUserMember(onext.entity_id)) {
                    User oUser = new User(onext.entity_id);
                    oUserMsg.append(oUser.toString()).append("<BR>\n");
                    notificationothers.delete(n_user_id, type_id,
                            entry_id, 32773,oUser.user_id);
                    bRedundantUsers = true;
                    break;
                }
            }
        }
        if(bRedundantUsers) {
            msg.append("<DIV CLASS=MessageBox>").append(oResources.getString("RedundantUsers")).append("<BR><BR>\n")
                    .append(oUserMsg.toString()).append("</DIV>");
        }
        return (msg.length() == 0) ? null : msg.toString();

    }

    /**
     * Turns the stored rows for others on one entry into keys: "G_" for 32774, "N_" for 32779 and
     * "U_" for 32773, each followed by the entity id. Any other entity type throws
     * IllegalStateException. The initial capacity is sixteen times the row count.
     */
    protected static Set<String> getCurrentSelectionSet(int n_user_id,int type_id,int entry_id) {
        List currentSelection = notificationothers.getItemsForEntry(n_user_id,type_id,entry_id);
        Set<String> filterEntries = new HashSet<String>(currentSelection.size() << 4);

        Iterator eoIter = currentSelection.iterator();
        while(eoIter.hasNext()) {
            notificationothers oNI = (notificationothers)eoIter.next();
            switch(oNI.entity_type) {
                case    32774:
                    filterEntries.add("G_" + oNI.entity_id);
                break;
                case    32779:
                    filterEntries.add("N_"+oNI.entity_id);
                break;
                case    32773:
                    filterEntries.add("U_" + oNI.entity_id);
                break;
                default:
                    throw new IllegalStateException("Unknown entity type "
                                                    + oNI.entity_type);
            }
        }
        return filterEntries;
    }

    /**
     * Builds the entity_set mover for the others section. The saved selection comes first. When it
     * is empty it falls back, as getAdditionalRecipients does, to the invite filter (for 32777) or
     * to the last set item of a 32780 filter.
     */
    protected static String getOtherNotificationEntitySelection(HttpServletRequest req,
            int user_id,int n_user_id,int type_id,int entry_id,Locale oLocale,ResourceBundle oResources) {

        Set filterEntries = getCurrentSelectionSet(n_user_id,type_id,entry_id);
        if(filterEntries.isEmpty()) {
            notificationfilter vNotifyTo = null;
            if(type_id == 32777) {
                vNotifyTo = notificationfilter.getInviteForEvent(entry_id,n_user_id);
                if(vNotifyTo != null)
                    filterEntries = getCurrentSelectionSet(n_user_id
                                                           ,32778,vNotifyTo.filter_id
                                                           );
            }
            else {

                notificationfilter oThisFilter = new notificationfilter(entry_id);
                if(oThisFilter.obj_type_id == 32780) {
                    Map oThisSet = oThisFilter.getFilterSetItems();
                    notificationfilterset lastset = null;
                    for(Iterator oIter=oThisSet.values().iterator();oIter.hasNext();)
                        lastset = (notificationfilterset)oIter.next();
                    if(lastset != null)
                        filterEntries = getCurrentSelectionSet(n_user_id
                                                           ,32777,lastset.obj_id
                                                           );

                }

            }

        }

        AdaptiveMover oMover = new AdaptiveMover();
        oMover.setName("entity_set");
        oMover.setUserAgent(req.getHeader("User-Agent"));
        oMover.setAvailableItemsLabel(oResources.getString("AvailableUsersOrGroups"));
        oMover.setSelectedItemsLabel(oResources.getString("SelectedUsersOrGroups"));

        IntegerKeyObject iItemForThisUser = null;

        int iStatus = 0;
        // Pass 0 handles groups with G_ keys and pass 1 handles users with U_ keys. Each list is
        // sorted for the locale and then split into selected and available items.
        for (iStatus = 0; iStatus < 2; iStatus++) {
            String type_tag = "U_";
            String current_tag = "Users";
            Vector oItems = null;
            List oRemove = new ArrayList();

            if (iStatus == 0) {
                current_tag = "Groups";
                type_tag = "G_";
                oItems = groups.getItems();
            } else {
                oItems = User.getItems();
            }
            StringSortHelper.iSort(oItems,oLocale);
            int iMax = oItems.size();
            for (int iIndex = 0; iIndex < iMax; iIndex++) {
                IntegerKeyObject oItem = (IntegerKeyObject) oItems.get(iIndex);
                // In the user pass the account matching user_id is caught before the selection
                // test, so it is removed from the available list and never added to the selected
                // one. The logged-in user is therefore never offered.
                if(iStatus == 1 && oItem.getKey() == user_id)
                    iItemForThisUser = oItem;
                else if (filterEntries.contains(type_tag + oItem.getKey()))
                    oRemove.add(oItem);
            }
            oItems.removeAll(oRemove);
            if(iItemForThisUser != null)
                oItems.remove(iItemForThisUser);
            oMover.setGroupLabel(current_tag);
            oMover.addSelectedItems(type_tag, oRemove);
            oMover.addAvailableItems(type_tag, oItems);
        }
        return oMover.toString();
    }
}
