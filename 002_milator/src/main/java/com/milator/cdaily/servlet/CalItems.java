package com.milator.cdaily.servlet;

import com.MilaTor.string.MHBuffer;
import com.MilaTor.util.ListSorter;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * CalItems servlet
 */
public class CalItems extends CalServlet {

    public static final int SORTING_NONE = 0;
    public static final int SORTING_DESC = 1; //description
    public static final int SORTING_RECUR = 2; //recurrence type
    public static final int SORTING_OWNER = 3; //owner
    public static final int SORTING_START = 4; //start date

    public static final String SORT_PREFIX_DESC = "d";
    public static final String SORT_PREFIX_RECUR = "r";
    public static final String SORT_PREFIX_OWNER = "o";
    public static final String SORT_PREFIX_START = "s";


    /**
     * Returns a list of calitems that match the specified rec_type value
     *
     * @param source    source list of items
     * @param rec_type  rec_type to search for
     * @return filtered list of items
     */
    private static Vector<calitem> filterTypes(Vector<calitem> source, int rec_type) {

        Vector<calitem> vFiltered = new Vector<calitem>(source.size());

        // filter out non-requested items

        for (calitem ci : source) {
            if (ci.getType() == rec_type) {
                vFiltered.add(ci);
            }
        }

        return vFiltered;
    }

    /**
     * Process request from browser (GET).
     *
     * @param request  Request from browser
     * @param response Where send our response.
     * @throws IOException Trouble writing to output stream.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException {

        // get user associated with this request. If null is return an error is already printed.
        User user = getUser(request, response);
        if (user == null) {
            return;
        }

        // determine language to use for this response.
        Locale locale = getNegotiatedLocale(request);

        // Get the resource bundle to use for this response.
        ResourceBundle res = getResourceBundle(locale);

        PrintWriter pw = getPrintWriter(request, response);

        // Find the calendar to read items for
        int calendar_id = Integer.parseInt(request.getParameter("calendar_id"));
        calendar cal = new calendar(calendar_id);

        // can the user edit items owned by others on this calendar?

        boolean allow_edit_others = user.checkSecurity(32768, calendar_id,
                "tok_EditOthersItems");

        // Get all items NOT rolling up recurring...
        Vector<calitem> vItems = cal.getCalItemsNoRollup();

        // figure out the session and save current URL as return URL from event page
        HttpSession session = request.getSession();
        String strReturnURL = "CalItems.html?calendar_id=" + cal.calendar_id;
        synchronized (session) {
            session.removeAttribute("ReturnDestination");
            session.setAttribute("ReturnDestination", strReturnURL);
            session.setAttribute("ReturnLabel", "ReturnItemList");
        }

        setContentType(response);
        setNoCache(response);
        String[] cssFiles = getDijitCSSFiles();

        pw.println(getHtml5Tag(res.getLocale().getLanguage()) + getHeadBlock(res.getString("ListCalendarItems"),
                null, "css/scrolltable.css", cssFiles[0], cssFiles[1]) +
                getBodyTag("plain"));

        // print header
        pw.println(getInternalHeader(locale, res));
        pw.println("<BR><BR>");
        pw.println(getDijitScriptAMD(locale, "dijit/Dialog"));
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");

        // decide if user can add items or not

        boolean allow_user_add = user.checkSecurity(32768, calendar_id,
                "tok_Use");

        pw.println("<TABLE Class=FormWrapper><TR><TH>");

        MessageFormat vcMsg = new MessageFormat(res.getString("ViewCalendar"));

        // show title section with icons to add, search and view.
        String strEncCalName = htmlEncode(cal.name, new StringBuffer()).toString();
        pw.println(strEncCalName + "<DIV Class=IconContainer>" +
                CSSIcons.getLinkIcon("monthcal", "View.html?integral=1&amp;dropdown=0&amp;calendar_id=" + cal.calendar_id,
                        vcMsg.format(new Object[]{strEncCalName}, new StringBuffer(), null).toString()) +
                CSSIcons.getLinkIcon("search", WebApp.getSearchPage() + "?integral=1&amp;dropdown=0&amp;calendar_id=" +
                        cal.calendar_id,
                        res.getString("SearchCalendar")));

        if (allow_user_add) {
            pw.println(CSSIcons.getIcon("new", "document.getElementById('idSubmitButton').click();",
                    res.getString("AddItem")));
        }

        // add help link for item list

        pw.println(getCssHelpLink("ItemList.htm",CSSIcons.ICONSIZE_NORMAL,res));
        pw.println("</DIV></TH></TR><TR><TD>");

        // Do we need to filter out certain types of items?
        int filterType = -1;

        if (request.getParameter("FilterID") == null) {
            Integer iFilter;
            // use the filter saved in the session (if any)
            synchronized (session) {
                iFilter = (Integer) session.getAttribute("CalendarItemTypeFilter");
            }

            if (iFilter != null) {
                filterType = iFilter;

            }
        } else {
            filterType = Integer.parseInt(request.getParameter("FilterID"));

            // save the selected filter for future reference (like after add)
            synchronized (session) {
                session.setAttribute("CalendarItemTypeFilter", filterType);
            }
        }


        // if there are 12 or more items, allow filtering
        boolean allow_filtering = vItems.size() >= 12;
        if (allow_filtering) {

            // check what types of items this calendar has.
            boolean[] types = new boolean[calitem.TYPE_VALUES.length];

            for (int i = 0; i < vItems.size(); i++) {
                calitem ci = (calitem) vItems.elementAt(i);
                types[ci.rec_type] = true;
            }
            if ((filterType > 0) && !types[filterType]) {
                filterType = -1;
            }

            // print filtering box
            pw.println("<FORM Method=GET Name=frmFilterItems Action=\"CalItems.html\">");
            pw.println("<INPUT TYPE=HIDDEN Name=\"calendar_id\" Value=\"" + cal.calendar_id + "\">");
            pw.println("<TABLE Class=WrappedForm>");
            pw.println("\t<TR>");
            pw.println("\t\t<TH><LABEL FOR=\"FilterID\">" + res.getString("ShowRecurrenceTypes") + "</LABEL></TH>");
            pw.println("\t\t<TD>");
            pw.println("\t\t\t<SELECT ID=\"FilterID\" NAME=\"FilterID\" onchange=\"frmFilterItems.submit();\">");
            pw.println("\t\t\t<OPTION Value=\"-1\"" + (filterType == -1 ? " SELECTED" : "") + ">" +
                    res.getString("AllRecurrenceTypes"));


            // add an option for each type present, from lowest to highest
            int i;

            MHBuffer b = new MHBuffer();
            for (i = 0; i < types.length; i++) {
                b.setLength(0);
                if (types[i]) {
                    b.append(calitem.getTypeStringForType(i));
                    b.remove(' ');

                    pw.println("\t<OPTION VALUE=\"" + i + "\"" +
                            (filterType == i ? " SELECTED" : "") + ">" + res.getString("Type" + b.toString()));
                }
            }

            pw.println("\t\t\t</SELECT>");
            pw.println("\t\t</TD>");
            pw.println("\t</TR>");
            pw.println("</TABLE>");
            pw.println("</FORM>");

        } else {
            // if filtering not allowed then reset filter incase one is active.
            filterType = -1;
        }

        // remove filtered items from list before sorting...

        if (filterType >= 0) {
            vItems = filterTypes(vItems, filterType);
        }


        // if the list has 16 or more items then we need to add styling to make it vertically scroll.
        boolean allow_scrolling;

        allow_scrolling = vItems.size() >= 16;
        pw.println("<DIV Class=ScrollContainer STYLE=\"" + (allow_scrolling ? " height:514px;" : "") + "\">");

        pw.println("<TABLE Class=WrappedForm>");

        // check if we have a sort parameter to work with. if so parse the parameter and create
        // a list sorter object.

        String sort_param = request.getParameter("sort");

        int sort_option = SORTING_NONE;
        boolean blnAscending = false;

        if ((sort_param == null) || (!sort_param.startsWith(SORT_PREFIX_DESC) &&
                !sort_param.startsWith(SORT_PREFIX_RECUR) &&
                !sort_param.startsWith(SORT_PREFIX_OWNER) &&
                !sort_param.startsWith(SORT_PREFIX_START))
                ||
                (!sort_param.endsWith("_a") && !sort_param.endsWith("_d"))) {

            sort_param = "";    // set sort param to empty when invalid
        }

        if (sort_param.length() > 0) {

            blnAscending = sort_param.endsWith("_a");

            if (sort_param.startsWith(SORT_PREFIX_DESC)) {
                sort_option = SORTING_DESC;

            } else if (sort_param.startsWith(SORT_PREFIX_RECUR)) {
                sort_option = SORTING_RECUR;

            } else if (sort_param.startsWith(SORT_PREFIX_OWNER)) {
                sort_option = SORTING_OWNER;
            } else {
                // default sort field to start date
                sort_option = SORTING_START;
            }
        }

        // call method to print column headers for table, pass in current sort
        // info as well.
        printSortableHeaders(sort_option, blnAscending, pw, request, res, (filterType >= 0));

        pw.println("<TBODY>");

        // if sorting requested then sort vector.
        if (sort_option != SORTING_NONE) {

            String strField;

            if (sort_option == SORTING_DESC) {
                strField = "description";
            } else if (sort_option == SORTING_RECUR) {
                strField = "rec_type";
            } else if (sort_option == SORTING_OWNER) {
                strField = "owner_name";
            } else {
                strField = "starting_date";
            }

            Exception exReflect = null;

            try {
                Collections.sort(vItems, new ListSorter(calitem.class, strField, blnAscending, true));
            } catch (NoSuchFieldException ex1) {
                exReflect = ex1;
            } catch (SecurityException ex2) {
                exReflect = ex2;
            } catch (IllegalArgumentException ex3) {
                exReflect = ex3;
            }

            if (exReflect != null) {
                pw.println("<TR><TD COLSPAN=\"6\">Internal Error Sorting List:<BR><BR>");
                exReflect.printStackTrace(pw);

                pw.println("</TD></TR>");
            }
        }

        Enumeration enu = vItems.elements();
        while (enu.hasMoreElements()) {
            calitem ci = (calitem) enu.nextElement();

            // only print item if it is not private or we are the owner, and
            // it passes the filter (-1 means no filtering)

            if (((ci.privacy_opts != 3) || (user.user_id == ci.owner)) &&
                    ((filterType == -1) || (ci.rec_type == filterType))) {

                String strEncDesc =
                        htmlEncode(ci.description, new StringBuffer()).toString();

                pw.println("<TR>");
                if ((ci.owner != user.user_id) && (!allow_edit_others)) {
                    pw.println("\t<TD>&nbsp;</TD>");
                } else {

                    MessageFormat msg = new MessageFormat(res.getString("EditItem"));

                    pw.println("\t<TD>" +
                            CSSIcons.getLinkIcon("edit",
                                    "EditItem.html?cal_item_id=" + ci.cal_item_id,
                                    msg.format(new Object[]{strEncDesc}, new StringBuffer(), null).toString(),
                                    "CSSIconSmall") + "</TD>");

                }
                MessageFormat msg = new MessageFormat(res.getString("ViewItem"));

                pw.println("\t<TD>" +
                        CSSIcons.getIcon("list", "popItem(" + ci.cal_item_id + ", " +
                                (ci.getType() == 3 ?
                                        (ci.starting_date==null?-1:ci.starting_date.getJulianDate())
                                        : -1) + ",true);",
                                msg.format(new Object[]{strEncDesc}, new StringBuffer(), null).toString()) + "</TD>");
                pw.println("   <TD>" + strEncDesc + "</TD>");

                // print rec_type (if needed)

                if (filterType < 0) {
                    pw.println("   <TD>" + res.getString(ci.getTypeString()) + "</TD>");
                }
                pw.println("\t<TD>" + htmlEncode(ci.owner_name, new StringBuffer()).toString() + "</TD>");
                // Print starting (or due) date
                if (ci.starting_date==null) {
                    pw.println("<TD>&nbsp;</TD>");
                }
                else {
                    pw.println("\t<TD>" + ci.starting_date.toString(locale) + "</TD>");
                }
                pw.println("</TR>");
            }
        }

        pw.println("</TBODY>");
        pw.println("</TABLE>");
        pw.println("</DIV>"); // end scroll container

        // end of main table cell
        pw.println("</TD></TR>");

        // bottom form with submit buttons
        if (allow_user_add) {
            pw.println("<TR><TH Class=Controls>");
            pw.println("   <FORM style=\"display: inline;\" Name=\"frmAddItem\" Method=\"Post\" Action=\"EditItem.html\">");
            pw.println("   <INPUT TYPE=\"Hidden\" NAME=\"calendar_id\" VALUE=\"" + calendar_id + "\">");
            pw.println("   <INPUT TYPE=\"Hidden\" Name=\"cal_item_id\" VALUE=\"-1\">");
            pw.println("   <INPUT TYPE=\"Hidden\" Name=\"cboItemType\" VALUE=\"3\">");
            pw.println("   <INPUT ID=idSubmitButton TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"" + res.getString("AddItem") + "\">&nbsp;");
            if (user.checkSecurity(32768, calendar_id,
                    "tok_Edit")) {

                pw.println("   <INPUT Type=\"Submit\" Name=\"btnSubmit\" Value=\"" + res.getString("ReturnCalendar") + "\">");
            }
            pw.println("   </FORM>");
            pw.println("</TH></TR>");
        }

        // add any html at bottom
        String strSiteHelp = getSiteHelp(request, locale);
        if ((strSiteHelp != null) && (strSiteHelp.length() > 0)) {
            pw.println("<TR><TD>" + strSiteHelp + "</TD></TR>");
        }

        pw.println("</TABLE>");
        pw.println(UserMenu.getMenuJS(request.getSession(), res, user));
        pw.println("</BODY></HTML>");

        pw.close();
    }

    /**
     * Prints column headings for sortable items list.
     *
     * @param iCurSort    Current sort method, this is highlighted.
     * @param blnCurAsc   This is only valid if iCurSort is not 0, this is the sort direction
     * @param pw          PrintWriter to print HTML on
     * @param request     request (needed to get query string)
     * @param res         current resource bundle
     * @param fFilterApplied TRUE if a Type Filter has been applied the user can not be allowed to sort by Recurrence Type.
     */

    private static void printSortableHeaders(int iCurSort, boolean blnCurAsc,
                                             PrintWriter pw, HttpServletRequest request, ResourceBundle res,
                                             boolean fFilterApplied) {
        // work out if query string has any existing commands we want to preserve
        // basically anything BUT sort...
        // this is not really very robust and assumes a fixed length sort value.

        String strTarget;
        String strPreserve;
        String strQS = request.getQueryString();

        if (strQS == null) {
            strTarget = "";
        } else {
            // escape ampersands, quotes and angle brackets for use in HTML
            strQS = strQS.replace("&", "&amp;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;");

            // find out if there is a "sort=" in the string, if so remove just that from the
            // query string and use the remainder (obviously if sort is rest of string then
            // no parameters need to be preserved.

            int idxSort = strQS.indexOf("sort=");
            if (idxSort < 0) {
                // no changes needed
                strTarget = strQS;
            } else {
                // there is a sort command in the string

                // if there are other parameters, remove just the sort command
                // and keep the rest.
                if (strQS.indexOf('&') >= 0) {
                    if (idxSort == 0) {
                        strTarget = strQS.substring(9);  // drop the leading sort command
                    } else {
                        strPreserve = strQS.substring(0, idxSort - 1); // keep what precedes the sort command
                        if (idxSort + 8 < strQS.length()) {
                            strTarget = strPreserve + strQS.substring(idxSort + 8);   // drop sort=x_a
                        } else {
                            strTarget = strPreserve;
                        }
                    }
                } else {
                    strTarget = "";
                }
            }
        }
        if (strTarget.length() > 0) {
            strTarget += "&amp;";
        }

        // print out sortable columns headings with links.
        // if the current sort column and sort direction are passed into this function
        // then make sure to highlight that column and direction.

        pw.println("<THEAD><TR>");

        String strLinkMe;
        String strTitle;

        if (iCurSort == SORTING_DESC) {
            pw.print("   <TH COLSPAN=\"3\" SCOPE=\"col\" CLASS=\"sorted" + (blnCurAsc ? "Asc" : "Desc") +
                    "\">");
            strLinkMe = "d" + (blnCurAsc ? "_d" : "_a");
        } else {
            pw.print("   <TH COLSPAN=\"3\" SCOPE=\"col\">");
            strLinkMe = "d_a";
        }
        strTitle = res.getString("SortByDescr");
        pw.println("<A TITLE=\"" + strTitle + "\" HREF=\"CalItems.html?" +
                strTarget + "sort=" + strLinkMe + "\">" + res.getString("Description") + "</A></TH>");


        if (!fFilterApplied) {
            if (iCurSort == SORTING_RECUR) {
                pw.print("   <TH SCOPE=\"col\" CLASS=\"sorted" + (blnCurAsc ? "Asc" : "Desc") +
                        "\">");
                strLinkMe = "r" + (blnCurAsc ? "_d" : "_a");
            } else {
                pw.print("   <TH SCOPE=\"col\">");
                strLinkMe = "r_a";
            }
            strTitle = res.getString("SortByRecurrence");
            pw.println("<A TITLE=\"" + strTitle + "\" HREF=\"CalItems.html?" +
                    strTarget + "sort=" + strLinkMe + "\">" + res.getString("RecurrenceType") + "</A></TH>");
        }

        if (iCurSort == SORTING_OWNER) {
            pw.print("   <TH SCOPE=\"col\" CLASS=\"sorted" + (blnCurAsc ? "Asc" : "Desc") +
                    "\">");
            strLinkMe = "o" + (blnCurAsc ? "_d" : "_a");
        } else {
            pw.print("   <TH SCOPE=\"col\">");
            strLinkMe = "o_a";
        }
        strTitle = res.getString("SortByOwner");
        pw.println("<A TITLE=\"" + strTitle + "\" HREF=\"CalItems.html?" +
                strTarget + "sort=" + strLinkMe + "\">" + res.getString("Owner") + "</A></TH>");

        // add start date
        if (iCurSort == SORTING_START) {
            pw.print("   <TH SCOPE=\"col\" CLASS=\"sorted" + (blnCurAsc ? "Asc" : "Desc") +
                    "\">");
            strLinkMe = "s" + (blnCurAsc ? "_d" : "_a");
        } else {
            pw.print("   <TH SCOPE=\"col\">");
            strLinkMe = "s_a";
        }
        strTitle = res.getString("SortByStartDate");
        pw.println("<A TITLE=\"" + strTitle + "\" HREF=\"CalItems.html?" +
                strTarget + "sort=" + strLinkMe + "\">" + res.getString("StartDate") + "</A></TH>");


        pw.println("</TR></THEAD>");
    }

}
