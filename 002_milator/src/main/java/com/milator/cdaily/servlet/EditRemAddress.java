/*
 * Shows a form where a logged-in notification user can change their reminder email address and
 * time zone, and handles its submission. A GET logs the user in unless the login parameter says
 * that already happened, then writes the page: a header, any message, the form, instructions, and
 * a user menu or footer. A POST logs in, stores the chosen time zone in a cookie, and acts on a
 * Save press. A valid and acceptable address marks the user unconfirmed, saves it, mails a
 * confirmation link and redirects to WaitConfirm.html. On any failure, doGet redraws the form with
 * a message, using the same login parameter object.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.SpamSafetyChecker;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EditRemAddress - display the form, after they have successfully identified
 * themselves via a cookie String to go into the n_user_id hidden box or the
 * email address if the user is doing a fresh log in.
 */

public class EditRemAddress extends NUServlet {
    public EditRemAddress() {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response, null, null);
    }

    /**
     * This method implements the guts of doGet. It has been factored out so that we
     * can handle all of the different possible ways that we get called with a
     * single method.
     *
     * @param request
     * @param response
     * @param Message
     * @param param
     * @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response, String Message, NULoginParam param)
            throws IOException {
        // A call with no prior login state gets an empty parameter object, so the login step below
        // runs.
        if (param == null)
            param = new NULoginParam();
        // Login is skipped when a caller such as doPost passes a parameter whose bSuccessful flag
        // is already set; when login fails, nothing more is written here.
        if (!param.bSuccessful) {
            if (!loginUser(request, response, param))
                return;
        }
        Locale loc = getNegotiatedLocale(request);
        ResourceBundle res = getResourceBundle(loc);

        PrintWriter out = getPrintWriter(request, response);

        setContentType(response);
        setNoCache(response);

        String sHeaderFile = WebApp.getProperty("DefaultHeaderFile");

        // With no configured header file, the page builds its own HTML head with Dijit CSS and the
        // AMD script loader instead.
        if (sHeaderFile == null) {
            String sHTML = getHtmlTag(res.getLocale().getLanguage()) + getHeadBlock(res.getString("ChangeAddress"),
                    getDijitCSS()) + getBodyTag("plain") + "<BR><BR>";
            out.println(sHTML);
            out.println(getDijitScriptAMD(loc));
        } else
            out.println(getHeader(request, sHeaderFile, loc, res));

        if (Message != null && Message.length() > 0)
            out.println("<BR><DIV CLASS=\"MessageBox\">" + Message + "</DIV><BR><BR>");

        out.println("<FORM NAME=frmEditAddress METHOD=POST ACTION=\"EditRemAddress.html\">");
        // The hidden n_user_id and hash fields carry the user's identity into the POST, so the
        // user does not have to log in again.
        out.println("<INPUT TYPE=HIDDEN NAME=n_user_id VALUE=\"" + param.nu.n_user_id + "\">");
        out.println("<INPUT TYPE=HIDDEN NAME=\"hash\" VALUE=\"" + htmlEncode(param.nu.cookie) + "\">");

        out.println("<TABLE STYLE=\"border-width: 1px; border-style: solid;\">");
        out.println("<CAPTION>" + res.getString("ChangeAddress") + "</CAPTION>");

        out.println("<TR><TH><LABEL FOR=idtxtAddress>" + res.getString("EmailAddress") + "</LABEL></TH><TD>");

        out.println("<INPUT TYPE=TEXT SIZE=60 VALUE=\"" + htmlEncode(param.nu.getEMailAddress())
                + "\" NAME=txtAddress ID=idtxtAddress></TD></TR>");

        out.println("<TR><TH><LABEL FOR=IDtimezone>" + res.getString("TimeZone") + "</LABEL></TH><TD>"
                + CalHelper.getTZDropDown("timezone", param.nu.getTimeZoneID()) + "</TD></TR>");

        out.println("<TR><TD COLSPAN=2 ALIGN=CENTER><BR>");

        out.println("<INPUT TYPE=SUBMIT NAME=btnSubmit  ACCESSKEY=\"" + res.getString("SaveAccessKey") + "\" VALUE=\""
                + res.getString("SaveChanges") + "\"></TD></TR>");

        out.println("</TABLE>");
        out.println("</FORM>");

        out.println("<BR><HR><H2>" + res.getString("Instructions") + "</H2>");
        out.println(getInstructions("EditRemAddress", loc, res));
        out.println(getSiteHelp(request, loc));

        // An integral login ends the page with the user menu script; otherwise the configured
        // footer is used, or nothing if none is set.
        if (param.bIntegral)
            out.println(UserMenu.getMenuJS(request.getSession(), res, param.oUser));
        else {
            String sFooterFile = WebApp.getProperty("DefaultFooterFile");
            if (sFooterFile != null)
                out.println(getFooter(sFooterFile, loc, res));
        }

        out.println("</BODY></HTML>");
        out.close();
    }

    @SuppressWarnings("unused")
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        NULoginParam NULP = new NULoginParam();
        if (!loginUser(request, response, NULP)) { // did not log them in, got to send back
            return;
        }
        ParameterParser parser = new ParameterParser(request, "UTF-8");

        Locale loc = getNegotiatedLocale(request);

        ResourceBundle res = getResourceBundle(loc);

        String mesg = null;

        // A missing timezone field falls back to the application default. An unrecognised ID
        // yields GMT, because TimeZone.getTimeZone returns GMT for IDs it does not know.
        TimeZone tz = request.getParameter("timezone") == null ? WebApp.getTimeZone()
                : TimeZone.getTimeZone(request.getParameter("timezone"));
        Cookie tzCookie = new Cookie("timezone", tz.getID());
        // A persistent setting keeps the cookie for 60*60*24*365 = 31536000 seconds. Otherwise
        // Integer.MIN_VALUE is used, and any negative max age makes it a browser-session cookie.
        tzCookie.setMaxAge(WebApp.getBooleanProperty("AnonCookiesPersistent", true) ? 60 * 60 * 24 * 365 : -2147483648);
        response.addCookie(tzCookie);

        // The button value is matched against the localized SaveChanges label. A post without it
        // still sets the cookie, then simply redisplays the form.
        if (res.getString("SaveChanges").equals(parser.getParameter("btnSubmit"))) {
            String sNewEmailAddress = parser.getParameter("txtAddress");

            if (sNewEmailAddress != null && MHMail.validateSMTPAddress(sNewEmailAddress)) {
                // A new address must be confirmed again, so the confirmed flag is cleared before
                // saving.
                NULP.nu.confirmed = 0;
                NULP.nu.reconfirmby = new SaneDate(
                        tzCookie.getValue() == null ? WebApp.getTimeZone() : TimeZone.getTimeZone(tzCookie.getValue()),
                        loc);
                try {
                    WebApp.getSpamChecker().checkEmailAddressAcceptable(sNewEmailAddress);
                    // A notification user with no linked account stores the address and zone on
                    // itself; otherwise the linked account record is updated instead.
                    if (NULP.nu.user_id == null) {
                        NULP.nu.email_address = sNewEmailAddress;
                        NULP.nu.timezone = request.getParameter("timezone");
                        NULP.nu.update();
                    } else {
                        // this is part of a user account.
                        NULP.nu.getUser().email_address = sNewEmailAddress;
                        NULP.nu.getUser().tz_string = request.getParameter("timezone");
                        NULP.nu.getUser().update();
                    }
                    // The confirmation is sent only after the update succeeds. A mail failure
                    // after saving still leaves the new address stored.
                    sendConfirmMessage(sNewEmailAddress, request, res, NULP.nu);
                    response.sendRedirect("WaitConfirm.html");
                    return;
                } catch (javax.mail.MessagingException me) {
                    // display an error message
                    (new Logger(null, res)).logBoth("Sending Confirmation!", me);
                    mesg = htmlEncode(me.toString());
                } catch (SQLException e) {
                    mesg = sqlExceptionToMessage(e, null, res);
                } catch (SpamSafetyChecker.UnacceptableEmailAddressException e) {
                    mesg = htmlEncode(e.toString());
                }
            } else // else message syntax is bad
                mesg = res.getString("InvalidEmailAddress");
        }

        // Every path that does not redirect ends here, including a failed save, a bad address or a
        // missing Save press. The form is redrawn with mesg, or with no message.
        doGet(request, response, mesg, NULP);
    }

    private void sendConfirmMessage(String sNewEmailAddress, HttpServletRequest request, ResourceBundle res,
            notificationuser nu) throws javax.mail.MessagingException {
        MHMail mta = WebApp.getMailer();
        mta.addRecipient(sNewEmailAddress);
        mta.setSubject(res.getString("ConfirmMsgSub"));
        MessageFormat f = new MessageFormat(getMailTemplate("ConfirmAddress", res.getLocale(), res));
        // The link carries the user id and password so that ConfirmAddress.html can identify the
        // user without a session.
        String sRealURL = WebApp.getURLBase(request) + "ConfirmAddress.html?n_user_id=" + nu.n_user_id + "&password="
                + nu.getPassword();
        // A RequestURI parameter from the posted form is passed on, URL-encoded, so that the
        // confirmation step can return the user there.
        if (request.getParameter("RequestURI") != null)
            sRealURL += "&RequestURI=" + urlEncode(request.getParameter("RequestURI"));
        // The template's placeholder {0} receives the customer name and {1} receives the
        // confirmation URL.
        String mesg = f.format(new Object[] { WebApp.getProperty("CustomerName"), sRealURL }, new StringBuffer(1024),
                null).toString();
        mta.setBody(mesg);
        mta.sendSMTP();
    }

    /**
     * Every Java platform must support UTF-8, so the wrapped exception is not expected in
     * practice.
     */
    private static String urlEncode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
