/*
 * Renders the user-group administration page, listing every group with its name, description and,
 * where permitted, an edit icon. Access is refused with 403 unless the user may add groups, edit
 * groups, or passes the manage-security check for groups. After that check doGet writes the page
 * in document order into one PrintWriter: head, title bar, scrolling table, add form, site help,
 * tour and menu script. Unlike the type list, all groups are listed. Editability is decided per
 * row from the general edit right or manage-security on that group.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListUserGroups extends CalServlet
{
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
    {
        // get the objects needed from the factory
        User login= getUser(req,res);
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle labels = getResourceBundle(locale);
        // No page is written for a missing user; the locale and labels above are fetched first but
        // are not used on this path.
        if (login==null)
            return;


        // may this user add, edit or manage any user group?

        boolean canAddGroups = login.checkSecurity(32774,-1,"tok_Add");
        // The -1 instance id checks the add and edit tokens without naming a particular group; the
        // per-group check happens in the row loop.
        boolean canEditGroups = login.checkSecurity(32774,-1,"tok_Edit");
        // Any one of the three rights admits the user. The third lets in someone with neither add
        // nor edit rights when the vobjectusers manage-security check for the "Groups" object
        // passes.
        if (!(canAddGroups || canEditGroups
                || vobjectusers.checkTokenForAnyInstance(login.user_id,"Groups","tok_ManageSecurity")
            ))
        {
            // The error is sent before the writer is obtained, so a refused request gets no
            // partial page.
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        PrintWriter out = getPrintWriter(req,res);
        setContentType(res);
        setNoCache(res);

        // print the headers
        out.println(getHtml5Tag(labels.getLocale().getLanguage()) +
                getHeadBlock(labels.getString("ListUserGroups"), getDijitCSS(), "css/scrolltable.css") +
                getBodyTag("plain"));
        out.println(getDijitScriptAMD(locale));
        out.println(getInternalHeader(locale,labels));

        out.println("<BR><BR><BR>");
        out.println( "<TABLE Class=FormWrapper><TR><TH Class=Title>" + labels.getString("ListUserGroups") + "<DIV Class=IconContainer>");
        if (canAddGroups)
        {
            // The icon submits frmAddUserGroup, which is written later under the same canAddGroups
            // condition.
            out.println(CSSIcons.getIcon("new", "document.frmAddUserGroup.submit();", labels.getString("AddUserGroup")));
        }
        out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADDING_USERS_GROUPS, labels).toString());
        out.println(getCssHelpLink("ItemList.htm", CSSIcons.ICONSIZE_NORMAL, labels));

        out.println("</DIV></TH></TR><TR><TD>");

        // iterate the items to add new entries.
        Vector allgroups = groups.getItems();
        // More than 10 groups gives the container a fixed 270px height so the list scrolls; 10 or
        // fewer leaves the style empty.
        boolean bigList = allgroups.size() > 10;
        out.println("<DIV CLASS=ScrollContainer STYLE=\""+(bigList ? "height: 270px; ":"")+"\">");

        out.println("<TABLE Class=WrappedForm >");
        out.println("<THEAD>");
        out.println("<TR>");
        out.println("\t<TH>&nbsp;</TH>");
        out.println("   <TH SCOPE=COL>" + labels.getString("GroupName") + "</TH>");
        out.println("   <TH>" + labels.getString("Description") + "</TH>");
        out.println("</TR>");
        out.println("</THEAD>");
        out.println("<TBODY>");


        for (Iterator i = allgroups.iterator(); i.hasNext();)
        {
            // get the item and its info.
            groups grp = (groups)i.next();
            // escapeHtml returns null for a null description, and NVL is given this empty string
            // as the alternative for that case.
            String nullstring="";

            MessageFormat mf = new MessageFormat(labels.getString("EditUserGroup"));
            String description = mf.format(new Object[] { grp.group_name }, new StringBuffer(), null).toString();

            // The edit icon appears when the user may edit all groups or holds manage-security on
            // this group; otherwise a non-breaking space keeps the three columns aligned.
            // group_name is trimmed before escaping, so it must not be null.
            out.println("<TR><TD>" +
                (!(canEditGroups  || login.checkSecurity(32774,grp.group_id,"tok_ManageSecurity")) ? "&nbsp;"
                : CSSIcons.getLinkIcon("edit", "EditUserGroups.html?group_id=" + grp.group_id,
                    description, "CSSIconSmall")) + "</TD>" +
                    "<TD>" + escapeHtml(grp.group_name.trim()) + "</TD>" +
                    "<TD>" + NVL(escapeHtml(grp.descr),nullstring)  + "</TD></TR>");
        }
        out.println("</TBODY></TABLE></DIV></TD></TR>");
        if (canAddGroups)
        {
            out.println("<TR><TH Class=Controls>");
            out.println("<FORM NAME=frmAddUserGroup Method=Post Action=\"EditUserGroups.html\">");
            // The hidden group_id of -1 is posted to EditUserGroups.html, the same page the edit
            // icons link to with a real group id.
            out.println("<INPUT TYPE=Hidden Name=group_id Value=\"-1\">");
            out.println("<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"" + labels.getString("AddUserGroup") + "\"></FORM>");

            out.println("</TH></TR>");
        }
        String siteHelp = getSiteHelp(req, locale);
        if (siteHelp != null && siteHelp.length() > 0)
        {
            out.println("<TR><TD>" + siteHelp + "</TD></TR>");
        }
        out.println("</TABLE>");
        // The generic tour text gets ListTypeName and ListTypeNamePlural filled with the group
        // labels.
        Tour t = getTour(req.getSession(), login, null);
        if (t!=null)
            out.println(t.toString(new ExtensibleResourceBundle(labels).setString("ListTypeName", labels.getString("Group")).setString("ListTypeNamePlural", labels.getString("Groups"))));
        out.println(UserMenu.getMenuJS(req.getSession(), labels, login));
        out.println("</BODY></HTML>");

        out.close();

    }

    /**
     * Entity-encodes < > & " and ', so a name like O'Neil "x" becomes O&#39;Neil &quot;x&quot;. A
     * null input returns null, which the caller covers with NVL.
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
