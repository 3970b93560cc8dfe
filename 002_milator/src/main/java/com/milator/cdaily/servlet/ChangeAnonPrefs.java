package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ChangeAnonPrefs servlet
 */
public class ChangeAnonPrefs extends CalServlet {

    private static final int COOKIE_AGE = 60 * 60 * 24 * 365; // 60 sec/min * 60 min/hr * 24 hr/day * 365 days

    private static final int getCookieAge() {
        if (WebApp.getBooleanProperty("AnonCookiesPersistent",true)) {
            return COOKIE_AGE;
        } else {
            // negative age makes a session cookie
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Process request.
     * @param request Request from browser
     * @param response Where send our response.
     * @throws java.io.IOException Trouble writing to output stream.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException {
        String msg = null;

        // get negotiated locale
        Locale l = getNegotiatedLocale(request);

        // get resource bundle to use for this response.
        ResourceBundle res = getResourceBundle(l);

        // we can log in here or not.  It is user preference unless the user is not
        // logged in in which case we can't save anything anyway. Hence FAKELOGIN is set.
        String strFakeLogin = request.getParameter("integral");
        boolean blnFakeLogin = !"1".equals(strFakeLogin);


        // get a handle to currently logged in user.
        User user = getUser(request, response, blnFakeLogin);

        if (user==null) {
            return;
        }

        // create object we will use to draw page
        PrintWriter pw = getPrintWriter(request,response);

        setContentType(response);

        setNoCache(response);

        // get default header.
        String strDefHeaders = WebApp.getProperty(
                "DefaultHeaderFile");

        // get the show resource and show stop values

        boolean show_stop;
        boolean show_resources;

        if      (user.isPrefSet(64)) {
            show_stop = true;
        }
        // use the cookie if present, else the request parameter, else the user preference
        if (getCookieValue(request,"show_stop")==null) {
            if (request.getParameter("show_stop")==null) {
                show_stop = user.isPrefSet(64);
            }
            else {
                show_stop = "1".equals(request.getParameter("show_stop"));
            }
        }
        else {
            show_stop = "1".equals(getCookieValue(request,"show_stop"));
        }


        // see if the submitter set the resources checkbox.
        String strResources = request.getParameter("show_resources");
        String strResourcesSet = request.getParameter("resources_set");
        if      ("1".equals(strResources)) {
            show_resources = true;
        }
        else if ("1".equals(strResourcesSet)) {
            show_resources = false;
        }
        else if (getCookieValue(request,"show_resources")==null) {
            show_resources = user.isPrefSet(128);
        }
        else {
            show_resources = "1".equals(getCookieValue(request,"show_resources"));
        }

        // if the method is POST the user is asking for some form of update to happen.
        if (request.getMethod().equals("POST")) {

            // preferences are stored in cookies only.

            String strTimeZone;
            String strProperty = "timezone";

            // get the cookie age to use for all cookies
            int cookieAge = getCookieAge();

            // save all the cookie settings

            // save the timezone if supported

            if (WebApp.getBooleanProperty("EnableTZSupport")) {
                strTimeZone = request.getParameter(strProperty);
                TimeZone tz = TimeZone.getTimeZone(strTimeZone);
                Cookie tzCookie = new Cookie("timezone", tz.getID());
                tzCookie.setMaxAge(cookieAge);
                response.addCookie(tzCookie);
            }
            Cookie resourcesCookie = new Cookie("show_resources", show_resources ? "1" : "0");
            resourcesCookie.setMaxAge(cookieAge);
            response.addCookie(resourcesCookie);

            show_stop = "1".equals(request.getParameter("show_stop"));

            Cookie stopCookie = new Cookie("show_stop", show_stop ? "1" : "0");
            stopCookie.setMaxAge(cookieAge);
            response.addCookie(stopCookie);

            // now display a message...
            msg = res.getString("SaveOK");

        } // end of if post

        // print the default head, or the configured header file if there is one.
        if (strDefHeaders==null) {
            pw.println(getHtmlTag(res.getLocale().getLanguage()) +
                    getHeadBlock(res.getString("ChangeAddress"),
                            "<meta name=\"robots\" content=\"noindex, nofollow\">\n") +
                    getBodyTag() +
                    "<BR><BR>");
        } else {
            pw.println(addRobotsMetaForView(
                    getHeader(request, strDefHeaders, l, res),
                    null));
        }

        // if there is a message then show it.
        if ((msg != null) && (msg.length() > 0)) {
            pw.println("<BR><DIV CLASS=\"MessageBox\">" + msg + "</DIV><BR><BR>");
        }

        pw.println("<FORM NAME=frmEditTZ METHOD=POST ACTION=\"ChangeAnonPrefs.html\">");
        pw.println("<INPUT TYPE=HIDDEN NAME=\"resources_set\" VALUE=\"1\">");

        pw.println("<TABLE CLASS=FormWrapper><TR><TH Class=Title>" + res.getString("Preferences") +
                "<div class=IconContainer>" + CSSIcons.getLinkIcon("monthcal","View.html",res.getString("ReturnCalendar")) +
                "</div></th></tr><tr><td>");
        pw.println("<TABLE summary=\"" + res.getString("TableLayout") + "\" class=\"WrappedForm\">");
        if (WebApp.getBooleanProperty("EnableTZSupport")) {

            pw.println("<TR><TH ALIGN=LEFT><LABEL FOR=IDtimezone>" + res.getString("TimeZone") + "</LABEL></TH><TD>" +
                    CalHelper.getTZDropDown("timezone", getDisplayTZ(request,user)) + "</TD></TR>");
        }

        if (WebApp.isFeatureEnabled(Feature.RESOURCES)) {
            pw.println("<TR><TH ALIGN=LEFT><LABEL FOR=IDshowresources>" + res.getString("ShowResources") +
                    "</LABEL></TH>" +
                    "<TD><INPUT TYPE=CHECKBOX ID=IDshowresources NAME=show_resources VALUE=1" +
                    (show_resources ? " CHECKED" : "") + "></TD></TR>");
        }
        pw.println("<TR><TH ALIGN=LEFT><LABEL FOR=IDshow_stop>" + res.getString("ShowStop") +
                "</LABEL></TH>"+
                "<TD><INPUT TYPE=CHECKBOX ID=IDshow_stop NAME=show_stop VALUE=1" +
                (show_stop ? " CHECKED" : "") + "></TD></TR>");           

        pw.println("<TR><TD COLSPAN=2 ALIGN=right><BR>");
        pw.println("<INPUT TYPE=SUBMIT NAME=btnSubmit  ACCESSKEY=\"" +
                res.getString("SaveAccessKey") + "\" VALUE=\"" + res.getString("SaveChanges") +
                "\"></TD></TR>");
        pw.println("</TABLE>");
        pw.println("</td><tr><td style=\"padding: 1em;\">");
        pw.println("<BR><HR><H2>" + res.getString("Instructions") + "</H2>");
        pw.println(getInstructions("ChangeAnonPrefs", l, res));
        
        // add any html at bottom
        String strSiteHelp = getSiteHelp(request,l);
        pw.println(strSiteHelp);
        pw.println("</td></table>");
        pw.println("</FORM>");

        // print footer at bottom of form (assuming there is one)
        String strFooter = WebApp.getProperty(
                "DefaultFooterFile");

        if (strFooter!=null) {
            pw.println(getFooter(strFooter, l, res));
        }
        pw.println("</BODY></HTML>");

        pw.close();
    }

    // if a post request comes through then call the standard get method.
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {

        doGet(request,response);
    }

}
