/*
 * Renders the user administration list: each row shows an edit link, user name, full name and last
 * sign-in time shown in that user's own time zone. Clickable headers sort by user name or full
 * name. doGet checks access and compares enabled accounts with the licensed maximum to decide
 * whether adding is possible. It then parses the sort parameter, orders the users and writes the
 * rows. printSortableHeaders builds header links that reverse the direction of the active column.
 * One DateFormat is shared across rows and has its time zone reset for each user.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.util.ExtensibleResourceBundle;
import com.MilaTor.util.ListSorter;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.ComponentLicensingModel;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.sorting.StringSortHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListUsers extends CalServlet
{
    /**
     * The three SORTING values tell apart no sort, sort by user_name and sort by full_name; they
     * are passed between doGet and printSortableHeaders.
     */
    public static final int SORTING_NONE = 0;

    public static final int SORTING_USER = SORTING_NONE + 1;

    public static final int SORTING_FULL = SORTING_USER + 1;

    /**
     * Each prefix is the first character of the sort parameter, followed by _a or _d for the
     * direction, for example "u_a" or "f_d".
     */
    public static final String SORT_PREFIX_USER = "u";

    public static final String SORT_PREFIX_FULL = "f";

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
    {
        // get the objects needed from the factory
        User login = getUser(req, res);
        if (login==null)
            return;
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle labels = getResourceBundle(locale);
        // min holds the viewer's display zone; rows whose user has the same zone get no zone
        // suffix after the date.
        DateFormat usDateUS = WebApp.getDateTimeFormat(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        TimeZone min =TimeZone.getTimeZone(getDisplayTZ(req,login));
        usDateUS.setTimeZone(min);



        boolean canEditUsers = login.getCanEditUsers();
        boolean canAddUsers = login.getCanAddUsers();
        // canAdd starts as the plain add right and is narrowed by the license below, while
        // canAddUsers keeps the unnarrowed right and decides whether the add controls appear at
        // all.
        boolean canAdd = canAddUsers;
        if (!(canEditUsers || vobjectusers.checkTokenForAnyInstance(login.user_id, "Users", "tok_ManageSecurity") || canAdd))
        {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        AbstractLicensingModel license = WebApp.getLicensingModel();
        // Only enabled accounts count toward the limit; for example 10 enabled accounts with a
        // maximum of 10 makes canAdd false even for a user with the add right.
        int loginusers = User.getEnabledAccounts().size();
        int liceusers = license.getMaxUsers();
        // Both operands are booleans, so & gives the same result as && here, only without
        // short-circuiting.
        canAdd = canAdd & (loginusers < liceusers);
        PrintWriter out = getPrintWriter(req, res);
        setContentType(res);
        setNoCache(res);

        // print the headers
        out.println(getHtml5Tag(labels.getLocale().getLanguage()) +
                getHeadBlock(labels.getString("ListUsers"), getDijitCSS(), "css/scrolltable.css") +
                getBodyTag("plain"));
        out.println(getDijitScriptAMD(locale));
        out.println(getInternalHeader(locale,labels));

        // script telling the user that the licensed number of users is reached.
        if (liceusers < Integer.MAX_VALUE)
        {
            out.println("<script type=\"text/javascript\">");
            out.println("function showDisabled(){");
            // The LicenseExceededGeneric pattern receives the plural label, singular label,
            // current count, maximum and branding vendor name as arguments {0} to {4}. The result
            // is placed inside a single-quoted JavaScript string.
            out.println("   alert('" + new MessageFormat(labels.getString("LicenseExceededGeneric")).format( new Object[]{
                    labels.getString("Users"), labels.getString("User"), Integer.toString(loginusers), Integer.toString(liceusers),
                    WebApp.getBrandingProperties().getProperty("VendorName")}, new StringBuffer(), null).toString() + "')");
            out.println("   return false;");
            out.println("}");
            out.println("</script>");
        }

        Tour t = getTour(req.getSession(), login, null);
        if (t!=null)
            out.println(t.toString(new ExtensibleResourceBundle(labels).setString("ListTypeName", labels.getString("User")).setString("ListTypeNamePlural", labels.getString("Users"))));

        out.println("<br><br><br>");

        out.println( "<TABLE Class=FormWrapper><TR><TH Class=Title>" + labels.getString("ListUsers") + "<DIV Class=IconContainer>");
        if (canAddUsers)
        {
            out.println(CSSIcons.getIcon("new", "document.frmAddUser.submit();", labels.getString("AddUser")));
        }
        out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADDING_USERS_GROUPS, labels).toString());
        out.println(getCssHelpLink("ItemList.htm", CSSIcons.ICONSIZE_NORMAL, labels));

        out.println("</DIV></TH></TR><TR><TD>");

        int sortKind = SORTING_NONE;
        boolean sortAscending = false;

        // Reads the requested order; only the first character and the last two characters are
        // inspected.
        String sort = req.getParameter("sort");
        // Accepts values starting with f or u and ending with _a or _d, so "f_d" means full name
        // descending; anything else, such as "x_a" or "u", means no sort and sort is reset to "".
        if (sort != null && (sort.startsWith(SORT_PREFIX_FULL) || sort.startsWith(SORT_PREFIX_USER))
                && (sort.endsWith("_a") || sort.endsWith("_d")))
        {
            // The direction is taken from the suffix only, so "u_d" gives descending by user name.
            sortAscending = sort.endsWith("_a");
            if (sort.startsWith(SORT_PREFIX_USER))
            {
                sortKind = SORTING_USER;
            }
            else
            {
                sortKind = SORTING_FULL;
            }
        }
        else
        {
            sort = "";
        }

        // create the list of users and descriptions.
        // get the list of all users
        Vector alluser = User.getItems();
        // Is the list big enough to need a scroll Container?
        boolean bigList = alluser.size() > 19;
        // sort the items via iSort
        StringSortHelper.iSort(alluser, locale);

        // More than 19 users gives the container a fixed 520px height so the table scrolls;
        // otherwise the style carries no height.
        out.println("<DIV CLASS=ScrollContainer STYLE=\""+(bigList ? "height: 520px;":"")+"\">");
        out.println("<TABLE Class=WrappedForm>");
        printSortableHeaders(sortKind, sortAscending, out, labels);

        out.println("<TBODY>");

        // without a sort parameter the iSort order is kept
        if (sortKind != SORTING_NONE)
        {
            Exception sortException = null;
            try
            {
                // Collections.sort is stable, so users with equal user_name or full_name keep the
                // locale-aware iSort order from above. Without a sort parameter the iSort order is
                // used as is.
                Collections.sort(alluser, new ListSorter(User.class,  (sortKind == SORTING_USER ? "user_name" : "full_name") , sortAscending, true));
            }
            catch (NoSuchFieldException e)
            {
                sortException = e;
            }
            catch (SecurityException e)
            {
                sortException = e;
            }
            catch (IllegalArgumentException e)
            {
                sortException = e;
            }

            // A sort error does not stop the page: it is logged, its stack trace is written into a
            // table row, and the user rows still follow.
            if (sortException != null)
            {
                getServletContext().log("Sort Error", sortException);
                // COLSPAN 4 matches the four header columns: edit icon, user name, full name and
                // last sign-in.
                out.println("<TR><TD COLSPAN=\"4\">Internal Error Sorting List:<BR><BR>");
                sortException.printStackTrace(out);
                out.println("</TD></TR>");
            }
        }

        // iterate the items to add new entries.
        for (Iterator i = alluser.iterator(); i.hasNext();)
        {
            // get the item and its info.
            TimeZone minedit;
            User usr = (User) i.next();
            // Because usDateUS is shared, its zone must be set on every row; otherwise a user
            // without tz_string would be shown in the previous row's zone.
            if (usr.tz_string==null)
            {
                minedit =min;
                usDateUS.setTimeZone(min);
            }
            else
            {
                minedit =TimeZone.getTimeZone(usr.tz_string);
                usDateUS.setTimeZone(minedit);
            }
            // The EditUser label is a MessageFormat pattern that receives usr.toString() as {0},
            // used as the edit icon's tooltip.
            MessageFormat mf = new MessageFormat(labels.getString("EditUser"));
            String description = mf.format( new Object[]{ usr.toString()}, new StringBuffer(),null).toString();

            // This condition guards the whole row, so users the viewer can neither edit nor manage
            // security for are left out of the list entirely, not just shown without an edit link.
            // A null last_signin gives an empty cell.
            if (canEditUsers || login.checkSecurity(32773, usr.user_id, "tok_ManageSecurity"))
                out.println("<TR><TD>" + CSSIcons.getLinkIcon("edit","EditUser.html?user_id="
                + usr.user_id,description,"CSSIconSmall") + "</TD><TD>" + escapeHtml(usr.user_name.trim()) + "</TD>" + "<TD>" + valueOrEmpty(escapeHtml(usr.full_name))  + "</TD><TD>" +
                    (usr.last_signin==null ? "":usDateUS.format(usr.last_signin)+(min.equals(minedit) ? "":" " + minedit.getDisplayName())) + "</TD></TR>");
        }
        out.println("</TBODY></TABLE></DIV></TD></TR>");
        if (canAddUsers)
        {
            out.println("<TR><TH Class=Controls>");
            // Three targets: under the limit the form posts user_id -1 to EditUser.html. Under
            // component licensing it goes to the licensed-feature page. Otherwise its onsubmit
            // calls showDisabled, which alerts and returns false so the form is not submitted.
            if (canAdd)
            {
                out.println("<form name=frmAddUser method=post action=\"EditUser.html\">");
                out.println("<input type=hidden name=user_id value=\"-1\">");
            }
            else if (license instanceof ComponentLicensingModel)
            {
                // This branch is reached only when canAdd is false and the license is a
                // ComponentLicensingModel; it posts no user_id.
                out.println("<form name=frmAddUser method=post action=\"ComponentLicensedFeature.html?feature=" + Feature.BASIC_FEATURESET + "\">");
            }
            else
            {
                // showDisabled is defined only when the limit is finite, which is the only case in
                // which canAdd can be false for a user with the add right.
                out.println("<form name=frmAddUser method=get action=\"ListUsers.html\" onsubmit=\"return showDisabled();\">");
            }
            out.println("<input type=\"Submit\" name=\"btnSubmit\" value=\"" + labels.getString("AddUser") + "\"></form>");

            out.println("</th>");
        }
        String siteHelp = getSiteHelp(req, locale);
        if (siteHelp != null && siteHelp.length() > 0)
        {
            out.println("<TR><TD>" + siteHelp + "</TD></TR>");
        }
        out.println("</TABLE>");
        out.println(UserMenu.getMenuJS(req.getSession(), labels, login));

        out.println("</BODY></HTML>");
        out.close();
    }

    /**
     * Writes the header row. The active sort column gets class sortedAsc or sortedDesc and a link
     * with the opposite direction. The other sortable column always links to ascending; for
     * example, with user-name ascending the user header links to "u_d" and the full-name header to
     * "f_a".
     */
    private static void printSortableHeaders(int sortKind, boolean sortAscending, PrintWriter out, ResourceBundle labels)
    {
        out.println("<TR><TH>&nbsp;</TH>");
        String opp = "";
        if (sortKind == SORTING_USER)
        {
            out.print("   <TH SCOPE=COL CLASS=\"sorted" + (sortAscending ? "Asc" : "Desc") + "\">");
            // opp is reassigned in each branch before every link, so one column's direction never
            // carries over to the next.
            opp = sortAscending ? "_d" : "_a";
        }
        else
        {
            out.print("   <TH SCOPE=COL>");
            // Inactive columns always start at ascending, whatever direction the other column
            // currently has.
            opp = "_a";
        }
        out.println("<A TITLE=\""+labels.getString("SortByUserName") +"\" HREF=\"ListUsers.html?sort=" + SORT_PREFIX_USER + (opp) + "\">"
                + labels.getString("UserName")+"</A></TH>");

        if (sortKind == SORTING_FULL)
        {
            out.print("   <TH SCOPE=COL CLASS=\"sorted" + (sortAscending ? "Asc" : "Desc") + "\">");
            opp = sortAscending ? "_d" : "_a";
        }
        else
        {
            out.print("   <TH SCOPE=COL>");
            opp = "_a";
        }

        out.println("<A TITLE=\""+labels.getString("SortByFullName") +"\" HREF=\"ListUsers.html?sort=" + SORT_PREFIX_FULL + (opp) + "\">" + labels.getString("FullName")+ "</A></TH>");

        out.println("<TH>" + labels.getString("LastSignin") + "</TH>");
        out.println("</TR>");
    }

    /**
     * Entity-encodes < > & " and ', so a full name like A<B> is written as A&lt;B&gt;. A null
     * input returns null, which doGet passes to valueOrEmpty for full_name; user_name is trimmed
     * first and so must not be null.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
