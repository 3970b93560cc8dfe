/*
 * Renders the container's error page: when a failed request is forwarded here, it logs a dump of
 * the request and then writes an HTML table built from the standard javax.servlet.error request
 * attributes. Only attributes that are present produce a row, so a missing status code or
 * exception just leaves its row out. POST requests are answered exactly like GET.
 */
package com.MilaTor.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorServlet extends BaseServlet
{
    public ErrorServlet() {    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The request dump goes to the container log before any output is written, so it is
        // recorded even if writing the page fails.
        getServletContext().log(dumpRequest(request));
        PrintWriter out = getPrintWriter(request, response);
        
        setContentType(response);
        setNoCache(response);
        
        out.println(getPageBeginning("Application Error") + "<BR><BR>");
        out.println("<TABLE>");
        out.println("<CAPTION>Application Error</CAPTION>");

        Object oTmp;

        if ( (oTmp = request.getAttribute("javax.servlet.error.status_code")) != null)
            out.println("<TR><TH ALIGN=LEFT>Code</TH><TD>" + oTmp.toString() + "</TD></TR>");
        if ( (oTmp = request.getAttribute("javax.servlet.error.message")) != null)
            out.println("<TR><TH STYLE=\"text-align: left; vertical-align: middle;\">Error</TH><TD>"
                    + HTMLElement.htmlEncode(oTmp.toString(), new StringBuilder()) + "</TD></TR>");
        if ( (oTmp = request.getAttribute("javax.servlet.error.exception_type")) != null)
            out.println("<TR><TH  STYLE=\"text-align: left; vertical-align: middle;\">Exception Type</TH><TD>" + oTmp.toString() + "</TD></TR>");
        if ( (oTmp = request.getAttribute("javax.servlet.error.exception")) != null)
        {
            // The exception attribute is cast to Exception so its stack trace can be printed
            // below.
            Exception e = (Exception) oTmp;
            out.println("<TR><TH  STYLE=\"text-align: left; vertical-align: middle;\">Stack Trace</TH><TD><PRE>");
            // The trace may contain request data, so it is encoded before output
            StringWriter trace = new StringWriter();
            // printStackTrace writes into the StringWriter rather than the console, giving the
            // whole trace, causes included, as one string.
            e.printStackTrace(new PrintWriter(trace));
            out.print(HTMLElement.htmlEncode(trace.toString(), new StringBuilder()));
            out.println("</PRE></TD></TR>");
        }
        
        out.println("</TABLE>");
        out.println("</BODY></HTML>");
        // Closing the writer ends the response, so nothing can be added after the closing tags.
        out.close();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
    { doGet(req, res); }
}
