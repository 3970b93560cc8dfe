/*
 * Runs a forgot-password page. GET shows a localized form asking for an email address. POST finds
 * every user with that address and mails each one either their stored password or a one-time reset
 * link, then redraws the same page through the four-argument doGet with a status message. That
 * doGet shows its error string as a heading, and its showMsg flag swaps the email form for a
 * single return-to-login button. A user record is saved before mailing whenever a lockout is
 * cleared or a reset nonce is created.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.security.AuthenticationProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to mail the password for the specified address.
 */
public class MailPassword extends CalServlet {
    public MailPassword() {
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A plain GET shows the empty entry form, with no heading and showMsg false.
        doGet(req, resp, null, false);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp, String error, boolean showMsg)
        throws IOException {
        PrintWriter out = getPrintWriter(req, resp);
        setContentType(resp);
        setNoCache(resp);
        ResourceBundle res = getResourceBundle(getNegotiatedLocale(req));
        ParameterParser pp = new ParameterParser(req, "UTF-8");

        out.println(getHtml5Tag(res.getLocale().getLanguage()) + getHeadBlock(res
            .getString("MailPassTitle"), "<meta name=\"robots\" content=\"noindex, nofollow\">\n") + getBodyTag());

        out.println("<SCRIPT TYPE=\"text/javascript\">");
        out.println("function returnLogin() {");
        // Both return buttons call returnLogin, which goes to the SessionStartURI context init
        // parameter.
        out.println("\twindow.location='" + getServletContext().getInitParameter("SessionStartURI") + "';");
        out.println("}");
        out.println("</SCRIPT>");

        out.println("<FORM Method=\"Post\" Name=\"frmMailPassword\" Action=\"MailPassword.html\">");
        out.println("<TABLE Class=FormWrapper>");
        out.println("<TR><TH Class=Title>" + res.getString("MailPassTitle") +
            "<DIV Class=IconContainer>" +
            CSSIcons.getIcon("login",  "document.getElementById('IDbtnReturnLogin').click();", res.getString("ReturnLogin")) +
            getCssHelpLink("ResetPassword.htm", CSSIcons.ICONSIZE_NORMAL, res) +
            "</DIV></TH></TR>");
        // A null error means no heading row is written.
        if (error != null) {
            out.println("<TR><TD><H2>" + error + "</H2></TD></TR>");
        }
        out.println("<TR><TD>");
        // showMsg is true only after at least one mail was sent, so the form is replaced by the
        // return button alone.
        if (showMsg) {
            out.println("<TR><TH Class=Controls><INPUT TYPE=button onclick=\"returnLogin();\" VALUE=\"" +
                res.getString("ReturnLogin") + "\"></TH></TR>");
        } else {
            out.println("<TABLE Class=WrappedForm>");
            out.println("<TR><TD COLSPAN=2><BR><BR>" + res.getString("MailPassDesc") + "<BR><BR></TD></TR>");

            out.println("<TR><TH>");
            // The field is named txtEMail, which doPost reads, but its starting value comes from a
            // txtEMailAddress request parameter. That value is escaped because it is echoed inside
            // the quoted attribute.
            out.println("<LABEL for=\"txtIDEmail\">" + res.getString("EmailAddress") + "</LABEL></TH>" +
                "<TD><INPUT REQUIRED AUTOFOCUS TYPE=\"EMAIL\" ID=txtIDEmail Name=\"txtEMail\" Value=\"" +
                escapeAttribute(pp.getStringParameter("txtEMailAddress", "")) + "\" Size=\"60\">");
            out.println("</TD></TR>");
            out.println("</TABLE>");
            out.println("</TD></TR>");
            out.println("<TR><TH Class=Controls><INPUT TYPE=\"SUBMIT\" VALUE=\"" + res.getString("Submit") +
                "\"><INPUT ID=IDbtnReturnLogin TYPE=button onclick=\"returnLogin();\" VALUE=\"" + res
                .getString("ReturnLogin") + "\"></TH></TR>");
        }
        out.println("<TR><TD style=\"font-size: x-small\"><BR><BR>");
        // The notice is printed unless the branding property SuppressCopyrightNotice is exactly
        // "1".
        if (!"1".equals(WebApp.getBrandingProperties().getProperty("SuppressCopyrightNotice"))) {
            out.println("<A HREF=\"http://www.vendor.example/\">" + WebApp.getName() +
                "</A><BR>Copyright 2002-2018, Sample Vendor Co. All Rights Reserved");
        }
        out.println("</TD></TR>");
        out.println("</TABLE>");
        out.println("</FORM>");

        out.println("</BODY></HTML>");

        out.close();
    }

    // Escapes text for use inside a double-quoted HTML attribute.
    private static String escapeAttribute(String value) {
        // Null yields an empty string, so the attribute is never filled with the text "null".
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each of the five characters that can close or confuse a quoted attribute is replaced
            // by its entity. For example, a"b<c becomes a&quot;b&lt;c, and every other character
            // is copied unchanged.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ParameterParser pp = new ParameterParser(req, "UTF-8");
        boolean showMsg = false;
        AuthenticationProvider ap = WebApp.getAuthenticationProvider();
        String emailError = null;
        // With no txtEMail parameter, email is null, so the whole lookup is skipped and the form
        // is redrawn without a message.
        String email = pp.getParameter("txtEMail");
        Locale locale = getNegotiatedLocale(req);
        ResourceBundle res = getResourceBundle(locale);
        if (email != null) {
            // The address is lowercased with the request locale before lookup. Several users may
            // share it, and each one gets a separate mail.
            List<User> sendTo = User.getUsersByEMailAddress(email.toLowerCase(locale));
            if (sendTo.isEmpty()) {
                emailError = res.getString("NoUserForEmail");
            } else {
                // When DisablePasswordChange is on, only the provider-flag-1 path may continue;
                // otherwise no mail is sent and the error is shown.
                if (WebApp.getBooleanProperty("DisablePasswordChange") && !ap.isProviderFlagSet(1)) {
                    emailError = res.getString("PWChangeDisabled");
                }
            }
            if (emailError == null) {
                for (User cur : sendTo) {
                    MessageFormat mf;
                    //not a normal login and the account was disabled by failed logins.

                    boolean updatePWObj = false;
                    // An account that is disabled with a nonzero blogincount is re-enabled and the
                    // count cleared. grlogrem is raised to at least 1, and the record is marked
                    // for saving.
                    if (cur.blogincount > 0 && !cur.isEnabled()) {
                        cur.blogincount = 0;
                        cur.enabled = 1;
                        updatePWObj = true;
                        if (cur.grlogrem == 0) {
                            cur.grlogrem = 1;
                        }
                    }
                    String pass = null;
                    MHMail m = WebApp.getMailer();
                    String pwresetURL = "";

                    // The flag-1 path puts the stored password into template argument {1} and
                    // leaves {2} empty. The other path leaves the password empty and builds a
                    // reset URL.
                    if (ap.isProviderFlagSet(1)) {
                        pass = cur.password;
                        mf = new MessageFormat(CalHelper.getMailTemplate("Password", locale, getServletContext(), res));
                    } else {
                        mf = new MessageFormat(CalHelper.getMailTemplate("PasswordReset", locale, getServletContext(), res));
                        pass = "";
                        String nonce = cur.createPWNonce();
                        // The new nonce lives only on the in-memory user until cur.update() below
                        // saves it.
                        updatePWObj = true;
                        pwresetURL = WebApp
                            .getURLBase(req) + "login.html?user_id=" + cur.user_id + "&amp;pwnonce=" + nonce;
                        if (WebApp.getBooleanProperty("RequireSSL") && !pwresetURL.startsWith("https")) {
                            pwresetURL = "https" + pwresetURL.substring(pwresetURL.indexOf(':'));
                        }
                    }
                    if (updatePWObj) {
                        // A failed save is only logged, and the mail is still sent afterwards.
                        try {
                            cur.update();
                        } catch (SQLException e) {
                            new Logger(cur, res, req).logSystem("Expiring Password", e);
                        }
                    }
                    mf.setLocale(locale);
                    // Template arguments are {0} user name, {1} password or empty, {2} reset URL
                    // or empty.
                    m.setBody(mf.format(new Object[]{cur.user_name,
                        pass, pwresetURL}
                        , new StringBuffer(), null).toString());

                    // The subject pattern gets a fixed product name as {0} and the CustomerName
                    // property as {1}.
                    m.setSubject(new MessageFormat(res.getString("PasswordFor"))
                        .format(new Object[]{
                            "connectDaily",
                            WebApp.getProperty("CustomerName")}
                            , new StringBuffer()
                            , null).toString());
                    m.addRecipient(cur.email_address);

                    Logger log = new Logger(cur, res, req);
                    log.logLocal("Sending Password Change EMail to " + cur.email_address +
                        " for account: " + cur.user_name + " ID: " + cur.user_id);
                    // On success, showMsg becomes true and the message is rebuilt from
                    // SendingPasswordTo with the submitted address. With several users, the last
                    // success sets the message, but its text is the same each time.
                    try {
                        m.sendSMTP();
                        showMsg |= true;
                        emailError = new MessageFormat(res.getString("SendingPasswordTo"))
                            .format(new Object[]{email}
                                , new StringBuffer(), null).toString();
                        log.logObjectMessage(cur, emailError);
                    } catch (MessagingException e) {
                        WebApp.log(res.getString("ErrorSendingMail"), e);
                        emailError = res.getString("ErrorNotifyAdmin") + e;
                        // One send failure stops mailing any remaining users and shows the error
                        // text with the exception appended. Users mailed before the failure still
                        // received their mail.
                        break;
                    }
                }
            }
        }
        // The result is shown by redrawing this page rather than redirecting, so the message and
        // showMsg travel as arguments.
        doGet(req, resp, emailError, showMsg);
    }
}
