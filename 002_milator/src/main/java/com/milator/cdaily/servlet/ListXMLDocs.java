/*
 * Serves a page that lists every XML document definition, with an edit link on each row and a form
 * for adding a new one. doGet first resolves the user. It then requires both a custom-fields
 * licence and the tok_CustomFieldDef system right; if either is missing it answers 403 and writes
 * no page. The table rows come from xmldocs.getItems, and both the Add icon and the Add button
 * post to EditXMLDoc.html through the same form.
 */
package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.xmldocs;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListXMLDocs extends CalServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException,
        ServletException {
        User u = getUser(req, resp);
        // With no user, nothing more is written and no 403 is sent; the response is whatever
        // getUser left.
        if (u == null) {
            return;
        }
        boolean isLicensed;
        AbstractLicensingModel licensingModel = WebApp.getLicensingModel();
        // Component licensing alone is enough; otherwise the CUSTOM_FIELDS feature must be
        // available in the licensing model.
        if (WebApp.isComponentLicensing() || licensingModel.isFeatureAvailable(Feature.CUSTOM_FIELDS)) {
            isLicensed = true;
        } else {
            isLicensed = false;
        }
        boolean hasRight;
        // The right is checked only when licensed, because && stops at a false isLicensed, so an
        // unlicensed request is refused whatever the user's rights are.
        if (isLicensed && u.checkSystemSecurity("tok_CustomFieldDef")) {
            hasRight = true;
        } else {
            hasRight = false;
        }

        if (isLicensed && hasRight) {
            Locale locale = getNegotiatedLocale(req);
            ResourceBundle res = getResourceBundle(locale);

            PrintWriter out = getPrintWriter(req, resp);
            setContentType(resp);
            setNoCache(resp);
            out.println(getHtml5Tag(res.getLocale().getLanguage()) + getHeadBlock(res.getString("ListXMLDocs"),
                getDijitCSS()) + getBodyTag("plain"));
            out.println(getDijitScriptAMD(locale));
            out.println(getInternalHeader(locale, res));
            out.println("<BR><BR>");

            out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + res
                .getString("ListXMLDocs") + "<DIV Class=IconContainer>");
            // The Add icon submits frmListXMLDocs below, so it sends the same hidden xmldoc_id of
            // -1 as the Add button.
            out.println(CSSIcons.getIcon("new", "document.frmListXMLDocs.submit();", res
                .getString("Add")));
            out.println(getCssHelpLink("CustomFields.htm", CSSIcons.ICONSIZE_NORMAL, res));
            out.println("</DIV></TH></TR><TR><TD>");

            out.println("<TABLE Class=WrappedForm>");

            out.println("<TR><TH>&nbsp;</TH><TH SCOPE=COL>" + res.getString("Name") + "</TH><TH>" + res
                .getString("Type") + "</TH></TR>");

            // Built once and reused for each row; the EditXMLDoc pattern receives the document's
            // toString as argument 0 to form the link's hover text.
            MessageFormat linkMF = new MessageFormat(res.getString("EditXMLDoc"));
            Vector custDefs = xmldocs.getItems();
            // An empty list leaves only the header row in the table.
            for (Object custDef1 : custDefs) {
                xmldocs custDef = (xmldocs)custDef1;
                String mouseOver = linkMF.format(new Object[]{custDef.toString()}, new StringBuffer(),
                    null).toString();
                out.println("<TR><TD>" + CSSIcons.getLinkIcon("edit", "EditXMLDoc.html?xmldoc_id=" + custDef.xmldoc_id,
                    mouseOver));
                out.println("</TD><TD>" + custDef + "</TD>"); // name
                // doc_type is used as an index into DOCTYPE_LABELS, so it must lie within that
                // array, and the entry found there is a key looked up in the resource bundle.
                out.println("<TD>" + res.getString(xmldocs.DOCTYPE_LABELS[custDef.doc_type]) +
                    "</TD>"); // type
                out.println("</TR>");
            }
            out.println("</TABLE>");

            out.println("</TD></TR><TR><TH Class=Controls>");
            out.println("<FORM Name=frmListXMLDocs Method=Post Action=\"EditXMLDoc.html\">");
            // The form posts xmldoc_id -1 instead of an existing id, which sets Add apart from the
            // per-row edit links that pass the real id in the query string.
            out.println("<INPUT TYPE=\"Hidden\" VALUE=\"-1\" NAME=\"xmldoc_id\">");
            out.println("<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"" + res.getString("Add") +
                "\">");
            out.println("</FORM></TH></TR>");

            String appHelp = getSiteHelp(req, locale);
            // Site help is added only when it is non-null and non-empty.
            if (appHelp != null && appHelp.length() > 0) {
                out.println("<TR><TD>" + appHelp + "</TD></TR>");

            }
            out.println("</TABLE>");
            out.println(UserMenu.getMenuJS(req.getSession(), res, u));
            out.println("</BODY></HTML>");

            out.close();
        } else {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
