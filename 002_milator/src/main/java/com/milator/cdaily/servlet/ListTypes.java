/*
 * Renders an HTML page listing the item types the signed-in user may view. Each row has an edit
 * icon where permitted, a calendar link and the escaped description. doGet first gathers the user,
 * the locale's labels and the licensing model, then writes the whole page in document order into
 * one PrintWriter: head, header, title bar, scrolling table, optional add form, site help, tour
 * and menu script. A security check decides whether any add control appears. The type count
 * against the license limit decides whether that control leads to the type editor or to a
 * licensed-feature page.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.Feature;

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

/**
 * This class creates a list of the types the user can view.  The list will also allow permitted users to
 * add a new type.
 */
public class ListTypes extends CalServlet
{

    public void doGet (HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException
    {
        // get the objects needed from the factory
        User login = getUser(req, res);
        // Without a user nothing else can be checked or rendered, so the method returns before
        // writing any page.
        if (login==null)
            return;
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle labels = getResourceBundle(locale);
        AbstractLicensingModel license = WebApp.getLicensingModel();

        // The -1 instance id checks the add token without tying it to one type, unlike the
        // per-type edit check in the loop; canAdd guards both the title icon and the form below.
        boolean canAdd = login.checkSecurity(32772,-1,"tok_Add");
        // Counts all types, not only the viewable ones, against the license maximum; for example 5
        // existing types with a maximum of 5 gives false, so the add form is pointed at the
        // licensed-feature page instead of the editor.
        boolean allowAdd = calitemtypes.getItems().size() < license.getMaxEventTypes();


        PrintWriter out = getPrintWriter(req, res);
        setContentType(res);
        setNoCache(res);

        // print the headers
        out.println(getHtml5Tag(labels.getLocale().getLanguage()) +
                getHeadBlock(labels.getString("ListTypes"), getDijitCSS(), "css/scrolltable.css") +
                getBodyTag("plain"));
        out.println(getDijitScriptAMD(locale));
        out.println(getInternalHeader(locale,labels));

        out.println("<BR><BR><BR>");
        out.println( "<TABLE Class=FormWrapper><TR><TH Class=Title>" + labels.getString("ListTypes") + "<DIV Class=IconContainer>");
        if (canAdd)
        {
            // The icon's script submits frmListTypes, which is only written further down; both are
            // guarded by canAdd so the icon never refers to a missing form.
            out.println(CSSIcons.getIcon("new", "document.frmListTypes.submit();", labels.getString("AddType")));
        }
        out.println(getCssHelpLink("ItemList.htm", CSSIcons.ICONSIZE_NORMAL, labels));
        out.println("</TH></TR><TR><TD>");


        //create the list of types and descriptions.
        // get the list of all event types this user can view
        Vector temp = calitemtypes.getItemsUserCanView(login.user_id);
        // With more than 15 types the container gets a fixed 390px height so the table scrolls;
        // with 15 or fewer the style is empty and the table takes its natural height.
        boolean bigList = temp.size() > 15;

        out.println("<DIV CLASS=ScrollContainer STYLE=\""+(bigList ? "height: 390px; ":"")+"\">");

        out.println("<TABLE Class=WrappedForm><THEAD><TR><TH COLSPAN=\"3\">" + labels.getString("ItemTypeDescr") + "</TH></TR></THEAD>");
        out.println("<TBODY>");

        // iterate the items to add new entries.
        for (Iterator i = temp.iterator(); i.hasNext();)
        {
            // get the item and its info.
            calitemtypes typ = (calitemtypes)i.next();
            out.println("<TR>");

            // Edit rights are checked per type, so a user may see types they cannot edit; those
            // rows get an empty cell so every row keeps three columns.
            if (login.checkSecurity(32772, typ.item_type_id, "tok_Edit"))
            {
                // The EditType label is a MessageFormat pattern that receives the type description
                // as argument {0}; the result becomes the icon's tooltip text.
                MessageFormat mf = new MessageFormat(labels.getString("EditType"));
                String description = mf.format(new Object[] { typ.description }, new StringBuffer(), null).toString();

                out.println("<TD>" + CSSIcons.getLinkIcon("edit", "EditType.html?item_type_id=" + typ.item_type_id, description, "CSSIconSmall") + "</TD>");
            }
            else
            {
                out.println("<TD>&nbsp;</TD>");
            }
            MessageFormat mf = new MessageFormat(labels.getString("ViewCalendar"));
            String description = mf.format(new Object[] { typ.description }, new StringBuffer(), null).toString();
            // The "&amp;" is the HTML-encoded ampersand separating the two query parameters inside
            // the href attribute.
            out.println("<TD>" + CSSIcons.getLinkIcon("monthcal", "View.html?integral=1&amp;item_type_id=" + typ.item_type_id, description, "CSSIconSmall") +
                    "</TD><TD>" + escapeHtml(typ.description) + "</TD></TR>");
        }

        out.println("</TBODY></TABLE></DIV></TD></TR>");
        if (canAdd)
        {
            out.println("<TR><TH Class=Controls>");
            // Both form actions post the same hidden item_type_id and button, so only the target
            // differs between the under-limit and at-limit cases.
            if (allowAdd)
            {
                out.println("<FORM Name=frmListTypes Method=Post Action=\"EditType.html\">");
            }
            else
            {
                out.println("<FORM Name=frmListTypes Method=Post Action=\"ComponentLicensedFeature.html?feature="+Feature.UNLIMITED_EVENTTYPES+"\">");
            }
            out.println("<INPUT TYPE=\"Hidden\" VALUE=\"-1\" NAME=\"item_type_id\">");
            out.println("<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"" + labels.getString("AddType") + "\">");
            out.println("</FORM>");
            out.println("</TH></TR>");
        }
        String siteHelp = getSiteHelp(req, locale);
        // Site help is only added when it is present and non-empty, and it is written as markup
        // without escaping.
        if (siteHelp != null && siteHelp.length() > 0)
        {
            out.println("<TR><TD>" + siteHelp + "</TD></TR>");
        }
        out.println("</TABLE>");

        // The tour text is rendered with the labels extended by ListTypeName and
        // ListTypeNamePlural, filled here with the item-type labels.
        Tour t = getTour(req.getSession(), login, null);
        if (t!=null)
            out.println(t.toString(new ExtensibleResourceBundle(labels).setString("ListTypeName", labels.getString("ItemType")).setString("ListTypeNamePlural", labels.getString("ItemTypes"))));

        out.println(UserMenu.getMenuJS(req.getSession(), labels, login));
        out.println("</BODY></HTML>");

        // Closing the writer after the menu script ends the response, so nothing may be written
        // after this point.
        out.close();

    }

    /**
     * Replaces the five characters < > & " ' with entities, so a value like A&B <x> is written as
     * A&amp;B &lt;x&gt; and shows as text. A null input returns null rather than an empty string.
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
