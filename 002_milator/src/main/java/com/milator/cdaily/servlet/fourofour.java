/*
 * Renders an uncached, noindex not-found page whose message comes from the FourOFour instructions
 * text. The path it reports is the one the container records when forwarding, so the page expects
 * to be reached by a forward. POST is handled the same as GET.
 */
package com.milator.cdaily.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class fourofour extends CalServlet {
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      doGet(request,response);
    }
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        PrintWriter out;
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle msg = getResourceBundle(locale);
        out = getPrintWriter(req, res);
        setContentType(res);
        setNoCache(res);
        out.println(getHtmlTag(Locale.getDefault().getLanguage()) +
                getHeadBlock(msg.getString("PageNotFound"),
                        "<meta name=\"robots\" content=\"noindex, nofollow\">\n") +
                getBodyTag() + "<BR><BR>");

        // Index 0 fills {0} and index 1 fills {1} in the message pattern. The forwarded URI is
        // HTML-encoded before it is inserted.
        String url[] = {req.getContextPath(),
            htmlEncode((String)req.getAttribute("javax.servlet.forward.request_uri"), new StringBuffer()).toString()};

        // MessageFormat treats single quotes as escapes, so an apostrophe in the instructions text
        // must be doubled to appear in the output.
        out.println(new MessageFormat(getInstructions("FourOFour", locale, msg)).format(
                url, new StringBuffer(), null).toString());

        out.println("</BODY></HTML>");
        out.close();
    }
}
