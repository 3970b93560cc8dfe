/*
 * Serves the login page for reminder and notification accounts and handles its three form actions:
 * log in, create an account, or mail a new password. doGet renders the form, redirecting to HTTPS
 * first when required, and shows an optional error message; doPost works out which action was
 * chosen from the submitted button label or the SEND_EMAIL flag. Login first tries a regular User
 * through the authentication provider, then a direct notification user checked against a bcrypt
 * hash or an MD5 hex digest. Success sets the n_user_id and hash cookies and redirects, while new
 * or unconfirmed accounts are mailed a confirmation link and sent to WaitConfirm.html. When a post
 * ends without a redirect, the form is drawn again through the three-argument doGet with the error
 * message.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.util;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.SpamSafetyChecker;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.security.AuthProviderBCrypt;
import com.milator.cdaily.support.security.AuthenticationProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.mail.MessagingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Login servlet for reminder and notification users.
 *
 */

public class ReminderLogin extends CalServlet {


    public ReminderLogin() {
        super();


    }

    /**
     * Renders the empty login form by delegating with no error message.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        doGet(req, resp, null);
    }

    /**
     * Shared renderer: doPost calls it to redisplay the form, and a null or empty strErrorMessage
     * simply omits the message box.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp, String strErrorMessage) throws IOException {

        AuthenticationProvider auth = WebApp.getAuthenticationProvider();
        // Only plain-HTTP requests can be redirected, and only when RequireSSL is set or the site
        // is hosted with provider flag 128 set.
        if (!req.isSecure()) {
            if (WebApp.getBooleanProperty("RequireSSL") || (WebApp.isHosted() && auth.isProviderFlagSet(128))) {
                //SSL is required, so redirect to a secure connection.
                String url = getSecureURL(req);
                resp.sendRedirect(url);
                return;


            }
        }
        // The negotiated locale picks the resource bundle and is also passed to the header,
        // instructions and footer, so the whole page uses one language.
        Locale loc = getNegotiatedLocale(req);
        ResourceBundle r = getResourceBundle(loc);

        ParameterParser parm = new ParameterParser(req, "UTF-8");

        PrintWriter out = getPrintWriter(req, resp);

        setContentType(resp);
        setNoCache(resp);

        String HeaderFile = WebApp.getProperty("DefaultHeaderFile");

        // With no configured header file, a minimal HTML head titled with the localized page name
        // is written instead.
        if (StringUtil.isEmpty(HeaderFile)) {

           out.println(getHtmlTag(r.getLocale().getLanguage()) + getHeadBlock(r.getString("RemindersAndNots")) + getBodyTag() + "<BR><BR>");
        } else {
        	out.println( getHeader(req, HeaderFile, loc, r) );
        }

        if (strErrorMessage != null && strErrorMessage.length() > 0) {

            out.println("<BR>");
            out.println("<DIV CLASS=\"MessageBox\">" + strErrorMessage + "</DIV><BR><BR>");
        }

        // The script stores its argument in the hidden SEND_EMAIL field and submits; the
        // mail-password link passes '1' and sends no btnSubmit, so doPost skips both button
        // branches and reaches the reset branch.
        out.println("<SCRIPT TYPE=\"text/javascript\">");
        out.println("function submitForAction(xValue){");
        out.println("document.frmReminderLogin.SEND_EMAIL.value=xValue;");
        out.println("document.frmReminderLogin.submit();");
        out.println("}");
        out.println("</SCRIPT>");

        out.println("<FORM NAME=\"frmReminderLogin\" METHOD=\"POST\" ACTION=\"ReminderLogin.html\">");
        out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"SEND_EMAIL\" VALUE=\"0\">");
        // RequestURI is kept across the round trip: the request parameter wins when present,
        // otherwise a request attribute of the same name is used, and the value is HTML-encoded
        // before output.
        out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"RequestURI\" VALUE=\"" + htmlEncode(parm.parameterPresent("RequestURI") ? parm.getStringParameter("RequestURI") : (String) req.getAttribute("RequestURI")) + "\">");
        out.println("<table class=FormWrapper><tr><th class=Title>" + r.getString("RemindersAndNots") + " " + r.getString("Login") + "<div Class=IconContainer>" + CSSIcons.getLinkIcon("monthcal", "View.html", r.getString("ViewCalendarPlain")) + "</div></th></tr><tr><td>");
        out.println("<table class=\"WrappedForm\">");
        out.println("<TR><TH><LABEL FOR=\"idtxtEMailAddress\">" + r.getString("EmailAddress") + "</LABEL></TH>");

        // The previously typed address is echoed back only if it passes SMTP address validation;
        // anything else is blanked rather than written into the VALUE attribute.
        String strEAddress = parm.getStringParameter("txtEMailAddress", "");
        if (!StringUtil.isEmpty(strEAddress) && !MHMail.validateSMTPAddress(strEAddress))
            strEAddress = "";
        out.println("<TD><INPUT TYPE=\"email\" SIZE=60 ID=idtxtEMailAddress NAME=txtEMailAddress VALUE=\"" + strEAddress + "\" REQUIRED></TD></TR>");
        out.println("<TR><TH><LABEL FOR=\"idtxtPassword\">" + r.getString("Password") + "</LABEL></TH>");
        out.println("<TD><INPUT TYPE=\"PASSWORD\" SIZE=30 ID=idtxtPassword NAME=\"txtPassword\" VALUE=\"" + htmlEncode(parm.getStringParameter("txtPassword", "")) + "\" REQUIRED></TD></TR>");
        // Both buttons are named btnSubmit, and doPost tells them apart by comparing the posted
        // value with the localized Login and CreateNewAcct strings, so those two labels must
        // differ in every locale.
        out.println("<TR><TD COLSPAN=2 ALIGN=CENTER><INPUT TYPE=SUBMIT NAME=\"btnSubmit\" VALUE=\"" + r.getString("Login") + "\">&nbsp;&nbsp;");
        out.println("<INPUT TYPE=SUBMIT NAME=\"btnSubmit\" VALUE=\"" + r.getString("CreateNewAcct") + "\">");
        out.println("</TD></TR>");

        out.println("<TR><TD COLSPAN=2>");
        out.println("<A HREF=\"javascript:submitForAction('1');\">");
        out.println(r.getString("MailPassTitle") + "</A></TD>");
        out.println("</TR>");
        out.println("</TABLE></td></tr><tr><td style=\"padding: 1em;\">");
        out.println("<BR><HR><H2>" + r.getString("Instructions") + "</H2>");
        out.println(getInstructions("ReminderLogin", loc, r));
        out.println(getSiteHelp(req, loc));
        out.println("</td></tr></table>");
        out.println("</FORM>");

        // The footer file is optional, but the body and html tags are always closed and the writer
        // closed.
        String FooterFile = WebApp.getProperty("DefaultFooterFile");
        if (!StringUtil.isEmpty(FooterFile))
            out.println(getFooter(FooterFile, loc, r));
        out.println("</BODY></HTML>");
        out.close();

    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String strErrorMessage = null;
        notificationuser nuser = null;
        Locale loc = getNegotiatedLocale(req);
        ResourceBundle r = getResourceBundle(loc);
        ParameterParser parm = new ParameterParser(req, "UTF-8");

        // A missing address defaults to "~", so toLowerCase never sees null; every lookup, and any
        // account created here, uses the lowercased address.
        String strEAddress = parm.getStringParameter("txtEMailAddress", "~").toLowerCase();
        String strPassword = parm.getStringParameter("txtPassword");
        String strSubmit = req.getParameter("btnSubmit");

        // The login branch needs a password parameter to be present; without one it falls through
        // to the later branches.
        if (r.getString("Login").equals(strSubmit) && strPassword != null && strEAddress != null && strEAddress.length() > 0) {
            User user = null;
            List<User> list = User.getUsersByEMailAddress(strEAddress);
            // Only an exact single match counts as a regular user; zero or several matches set
            // NoUserForEmail, but the direct notification lookup below still runs, and that
            // message is shown only if it also fails.
            if (list.size() == 1) {
                user = list.get(0);
            } else
                strErrorMessage = r.getString("NoUserForEmail");

            if (user != null) {
                AuthenticationProvider auth = WebApp.getAuthenticationProvider();
                // The provider authenticates under the AuthenticationUserID preference when one is
                // stored, otherwise under user_name.
                String strAuthenticationUserID = user.getUserPreference("AuthenticationUserID", null);
                if (auth.isDebugMode())
                    WebApp.log("ReminderLogin Servlet: Authenticating Regular User Account: ID=" + user.user_id + " Name= " + user.user_name + " Using AuthenticationUserID: " + strAuthenticationUserID + " AuthenticationProvider.class=" + auth.getClass().getName());
                if (auth.authenticateUser(strAuthenticationUserID != null ? strAuthenticationUserID : user.user_name, strPassword, r, loc).getResult()) {
                    // A correct password still yields no login unless a notification record is
                    // linked to that user id, in which case the direct lookup below is tried.
                    nuser = notificationuser.getByUser(user.user_id);
                }
            }

            if (nuser == null) {
                //check if this is a direct notification user
                nuser = notificationuser.getByEmail(strEAddress);
                if (nuser != null) {
                    //compare against the stored bcrypt hash, or the md5 digest stored before it
                    try {
                        MessageDigest mdig = MessageDigest.getInstance("MD5");

                        byte[] abyDigest = mdig.digest(strPassword.getBytes());
                        String strDigest = util.toHexString(abyDigest);
                        AuthProviderBCrypt bcrypt = new AuthProviderBCrypt(null);
                        // When the stored value is non-null and recognized as a bcrypt hash it is
                        // verified with bcrypt; otherwise the MD5 hex digest of the typed password
                        // is compared, which a null stored value never equals. A mismatch on
                        // either path clears nuser.
                        if (nuser.password != null && bcrypt.transformedMatchesThisProvider(nuser.password)
                                ? !bcrypt.verifyPassword(strPassword, nuser.password)
                                : !strDigest.equals(nuser.password)) {
                            //if the two don't match then null and off we go
                            nuser = null;
                        }
                    } catch (NoSuchAlgorithmException e) {
                        // Without MD5 support the login fails and the exception text becomes the
                        // message shown.
                        nuser = null;
                        strErrorMessage = e.toString();
                        WebApp.log("Getting Password!", e);
                    }

                }
            }

            // Any earlier message (NoUserForEmail or exception text) is kept; the generic
            // invalid-login text is used only when none was set.
            if (nuser == null) {
                if (strErrorMessage == null)
                    strErrorMessage = r.getString("InvalidUserOrPW");
                doGet(req, resp, strErrorMessage);
                return;
            }


            // An unconfirmed address blocks login even with a correct password, and each such
            // attempt mails a fresh confirmation message.
            if (nuser.confirmed == 0) {
                //email has not been confirmed

                try {
                    sendConfirmMessage(strEAddress, req, r, nuser);

                    resp.sendRedirect("WaitConfirm.html");

                    return;
                } catch (MessagingException e) {
                    WebApp.log("sending confirm message!", e);
                    doGet(req, resp, e.toString());
                    return;
                }
            }
            Cookie c = new Cookie("n_user_id", Integer.toString(nuser.n_user_id));


            // A negative max age makes the cookies last only for the browser session; with
            // AnonCookiesPersistent on (its default is true) they last 60*60*24*365 = 31,536,000
            // seconds, one year.
            int nAge = Integer.MIN_VALUE;

            if (WebApp.getBooleanProperty("AnonCookiesPersistent", true))
                nAge = 60 * 60 * 24 * 365;

            c.setMaxAge(nAge);
            resp.addCookie(c);

            // The hash cookie carries the record's cookie value and is paired with n_user_id to
            // identify the visitor on later requests.
            c = new Cookie("hash", nuser.cookie);
            c.setMaxAge(nAge);
            resp.addCookie(c);


            // Non-local targets fall back to ListReminders.html, and the credentials are appended
            // unless the target already mentions n_user_id. For id 42, "ListReminders.html"
            // becomes "ListReminders.html?n_user_id=42&hash=…" and "View.html?x=1" becomes
            // "View.html?x=1&n_user_id=42&hash=…".
            String rURI = parm.getStringParameter("RequestURI", "ListReminders.html");
            if (!isLocalURL(rURI))
                rURI = "ListReminders.html";
            if (rURI.indexOf("n_user_id") < 0) {
                if (rURI.indexOf('?') < 0)
                    rURI = rURI + '?';
                else
                    rURI = rURI + '&';
                rURI = rURI + "n_user_id=" + Integer.toString(nuser.n_user_id) + "&hash=" + nuser.cookie;
            }
            resp.sendRedirect(rURI);
            return;
        } else if (r.getString("CreateNewAcct").equals(strSubmit)) {
            // Checks run in order and the first failure wins: a valid address, then a password of
            // at least 6 characters, then no existing account with that address either as a User
            // or as a notification user.
            if (!MHMail.validateSMTPAddress(strEAddress)) {
                strErrorMessage = r.getString("InvalidEmailAddress");
            }
            if (strErrorMessage == null && (strPassword == null || strPassword.length() < 6)) {
                strErrorMessage = r.getString("InvalidPassword");
            }

            if (strErrorMessage == null) {
                if (User.getByEMailAddress(strEAddress) != null || notificationuser.getByEmail(strEAddress) != null) {
                    strErrorMessage = r.getString("AcctExists");
                }
            }

            if (strErrorMessage == null) {
                // The new record takes the request's preferred locales and the current time as
                // last access; the spam check runs before update, so a rejected address is never
                // stored.
                nuser = new notificationuser();
                nuser.email_address = strEAddress;
                nuser.setPassword(strPassword);
                nuser.reconfirmby = new SaneDate(WebApp.getTimeZone(), req.getLocale());
                nuser.setLocales(req.getLocales());
                nuser.last_accessdate = new Timestamp(System.currentTimeMillis());
                try {
                    WebApp.getSpamChecker().checkEmailAddressAcceptable(strEAddress);
                    nuser.update();

                } catch (SQLException e) {
                    nuser = null;
                    strErrorMessage = sqlExceptionToMessage(e, null, r);
                    WebApp.log("Creating new user!");
                } catch (SpamSafetyChecker.UnacceptableEmailAddressException e) {
                    nuser = null;
                    strErrorMessage = e.toString();
                }
            }

            // nuser is non-null here only if the record was saved, and the confirmation mail then
            // carries its id and password.
            if (nuser != null) {
                try {
                    sendConfirmMessage(strEAddress, req, r, nuser);

                    resp.sendRedirect("WaitConfirm.html");
                    return;
                } catch (MessagingException e) {
                    WebApp.log("Sending Confirmation!", e);
                    doGet(req, resp, e.toString());
                    return;
                }
            }
        }

        // Reached by failed account creation, by a login post with no password, or by the
        // mail-password link; the reset runs only when no error is pending and SEND_EMAIL is "1".
        if (strErrorMessage == null) {
            if ("1".equals(req.getParameter("SEND_EMAIL"))) {
                User user = User.getByEMailAddress(strEAddress);

                if (user != null) {
                    AuthenticationProvider auth = WebApp.getAuthenticationProvider();

                    // A linked regular account may be reset only when provider flag 4 is set and
                    // DisablePasswordChange is off; otherwise PWChangeDisabled is reported.
                    if (auth.isProviderFlagSet(4) && !WebApp.getBooleanProperty("DisablePasswordChange")) {
                        nuser = notificationuser.getByUser(user.user_id);

                        if (nuser != null) {
                        // Sixteen random bytes give a 32-character hex password, which is set on
                        // both the notification record and the regular account. A failed update is
                        // only logged, and changePassword still runs.
                        byte[] pw = WebApp.getRandomBytes(new byte[16]);
                        String strPW = util.toHexString(pw);
                        nuser.setPassword(strPW);
                        try {
                            nuser.update(); // the mailed link names this password
                        } catch (SQLException e) {
                            WebApp.log("changing nu password!", e);
                        }
                        user.changePassword(strPW, true, r, loc);
                        }
                    } else
                        strErrorMessage = r.getString("PWChangeDisabled");

                }

                // Covers addresses with no regular account, or whose regular account has no linked
                // notification record; this record gets its own random password.
                if (strErrorMessage == null && nuser == null) {
                    nuser = notificationuser.getByEmail(strEAddress);
                    if (nuser != null) {
                        nuser.setPassword(util.toHexString(WebApp.getRandomBytes(new byte[16])));
                        try {
                            nuser.update();

                        } catch (SQLException e) {
                            nuser = null;
                            WebApp.log("changing nu password!", e);
                            strErrorMessage = sqlExceptionToMessage(e, "DatabaseFailure", r);


                        }


                    }
                }
                // A successful mail redirects to ChangeRemPW.html; when no account was found at
                // all, the generic invalid-login message is shown, whatever the address was.
                if (strErrorMessage == null) {
                    if (nuser != null) {
                        try {
                            sendChangeMessage(strEAddress, req, r, nuser);
                            resp.sendRedirect("ChangeRemPW.html");
                            return;
                        } catch (MessagingException e) {
                            strErrorMessage = e.toString();
                        }
                    } else
                        strErrorMessage = r.getString("InvalidUserOrPW");
                }
            }
        }
        // Every path without a redirect ends here, and a null message just redisplays the blank
        // form.
        doGet(req, resp, strErrorMessage);
    }


    /**
     * Mails a confirmation link to ConfirmAddress.html built from the record id and getPassword(),
     * with RequestURI appended exactly as received. The template's {0} is the CustomerName
     * property and {1} is the link.
     */
    private void sendConfirmMessage(String strEAddress, HttpServletRequest req, ResourceBundle r, notificationuser nuser) throws MessagingException {
        MHMail mailer = WebApp.getMailer();
        mailer.addRecipient(strEAddress);
        mailer.setSubject(r.getString("ConfirmMsgSub"));


        MessageFormat format = new MessageFormat(getMailTemplate("ConfirmAddress", r.getLocale(), r));
        String url = WebApp.getURLBase(req) + "ConfirmAddress.html" + '?' + "n_user_id=" + nuser.n_user_id + "&password=" + nuser.getPassword();
        if (req.getParameter("RequestURI") != null)
            url = url + "&RequestURI=" + req.getParameter("RequestURI");

        Object[] objects = {WebApp.getProperty("CustomerName"), url};
        mailer.setBody(format.format(objects, new StringBuffer(1024), null).toString());

        mailer.sendSMTP();
    }


    /**
     * Mails a link to DoChangeReminderPW.html whose oldpw is the record's password field as it
     * stands after the reset just saved, plus any RequestURI; it uses the same {0} customer name
     * and {1} link template arguments as sendConfirmMessage.
     */
    private void sendChangeMessage(String strEAddress, HttpServletRequest req, ResourceBundle r, notificationuser nuser) throws MessagingException {
        MHMail mailer = WebApp.getMailer();
        mailer.addRecipient(strEAddress);
        mailer.setSubject(r.getString("ChangePWSubj"));

        MessageFormat format = new MessageFormat(getMailTemplate("ChangeRemPW", r.getLocale(), r));
        String url = WebApp.getURLBase(req) + "DoChangeReminderPW.html" + '?' + "n_user_id=" + nuser.n_user_id + "&oldpw=" + nuser.password;
        if (req.getParameter("RequestURI") != null)
            url = url + "&RequestURI=" + req.getParameter("RequestURI");
        Object[] objs = {WebApp.getProperty("CustomerName"), url};
        mailer.setBody(format.format(objs, new StringBuffer(1024), null).toString());

        mailer.sendSMTP();
    }


}
