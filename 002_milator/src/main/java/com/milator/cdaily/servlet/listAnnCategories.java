/*
 * Renders an HTML page listing every announcement category, each with an edit link to
 * editAnnCategory.html keyed by its category_id. Below the list is a form that posts category_id
 * -1 to that page to add a new category. POST renders the same page as GET.
 */
package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.ann_category;
import com.milator.cdaily.support.Icons;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class listAnnCategories extends CalServlet {
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        doGet(req, res);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
					throws IOException {
        PrintWriter out;
        User u = getUser(req, res);
        if (u == null) return;
        Locale locale = getNegotiatedLocale(req);
		ResourceBundle msg = getResourceBundle(locale);


        out = getPrintWriter(req, res);
        setContentType(res);
        setNoCache(res);

        out.println(getHtmlTag(Locale.getDefault().getLanguage()) +
                    getHeadBlock("List Announcement Categories", getDijitCSS()) + 
			    	getBodyTag("plain") + getDijitScriptAMD(locale) +
			    	"<BR><BR>");

		
        Enumeration e;
        // Categories appear in the order getItems returns them. An empty list still shows the
        // header row and the add button.
        e = ann_category.getItems().elements();
		out.println("<H2>List Announcement Categories</H2>");
        out.println("<TABLE>");
        out.println("<TR><TH COLSPAN=2>Category Name</TH></TR>");
        while (e.hasMoreElements()) {
            ann_category c = (ann_category)e.nextElement();
            // Each link carries the category's ID in the query string, and the name is
            // HTML-encoded before output.
            out.println("<TR><TD><A Class=IconLink HREF=\"editAnnCategory.html?category_id=" +
						    c.category_id + "\">" +
                                Icons.getImageTag("edit", 1,"Edit Category") + "</A>");
                out.println("</TD><TD>" + htmlEncode(c.category_name) + "</TD></TR>");
        }
        // The hidden -1 ID names no existing category and is posted together with the Add New
        // Category button value.
        out.println("<TR><TD Align=Center COLSPAN=2><FORM Name=frmAddCategory Method=POST Action=\"editAnnCategory.html\">" +
                    "<INPUT TYPE=HIDDEN Name=\"category_id\" value=\"-1\">" +
                    "<INPUT TYPE=SUBMIT Name=btnSubmit Value=\"Add New Category\">" +
                    "</FORM></TD></TR>");
        out.println("</TABLE>");
        out.println("<BR><BR><HR><H2>Instructions</H2>");
        out.println(getInstructions("listAnnCategories", locale, msg));
        out.println(UserMenu.getMenuJS(req.getSession(), msg, u));
		out.println("</BODY></HTML>");
        out.close();
    }
}
