/*
 * Writes a frameset for the English manual: tab and table-of-contents frames on the left, and on
 * the right the page named by the "page" parameter, or about:blank when no such file exists under
 * /manual/en/. doPost requires a logged-in user before reusing doGet, while doGet itself does not
 * call getUser.
 */
package com.milator.cdaily.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpPageFinder extends CalServlet {

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        PrintWriter out = getPrintWriter(req, resp);
        setContentType(resp);
        setNoCache(resp);
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\"  \"http://www.w3.org/TR/html4/frameset.dtd\"><html>");
        out.println("<head><title>connectDaily Version 5.0.1 Manual</title>");
        out.println("<meta name=\"SuperTitle\" content=\"User's Guide\">");
        out.println("</head><frameset cols=\"340,*\">");
        out.println("<frameset rows=\"40,*\">");
        out.println("<frame name=\"TAB\" SRC=\"tab_toc.htm\" TITLE=\"Tab Set for Switching between table of Contents, Search, and Index\">");
        out.println("<frame name=\"TOC\" SRC=\"toc.htm\" TITLE=\"Table of Contents\">");
        out.println("</frameset>");
        // page=intro.htm is checked as /manual/en/intro.htm and then used as a relative frame
        // source, resolved against this request's URL.
        String thispage = req.getParameter("page");
        if (!CalServlet.checkFileExists("/manual/en/" + thispage, getServletContext())) {
            thispage = "about:blank";
        }
        out.println("<frame TITLE=\"Help Body\" name=\"BODY\" SRC=\"" + thispage + "\">");
        out.println("<NOFRAMES>A PDF version of this guide is available on the Example Corp Web Site</NOFRAMES>");
        out.println("</frameset></html>");
        out.close();
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Stops when getUser returns null, leaving the response as getUser left it.
        if (getUser(req, resp) == null) {
            return;
        }
        doGet(req, resp);
    }
}
