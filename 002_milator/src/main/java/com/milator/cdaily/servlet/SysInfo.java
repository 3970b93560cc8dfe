/*
 * Handles a license key request page. GET shows a form asking for an organization name and an
 * e-mail address. POST first saves any configuration held in the session, then checks both fields
 * and builds a Properties set describing this installation. It writes that set under WEB-INF and
 * posts it as form fields to a key request server. Each POST outcome ends in the four-argument
 * doGet, which shows either the form or a ready-made HTML message, and the "ConfigProperties"
 * session attribute is the state shared with other configuration pages.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.StandardLicensingModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * Builds a license key request from the entered organization name and e-mail address, stores it in WEB-INF and sends it
 * to the key request server. If sending fails, the request contents are shown so they can be sent in manually.
 * </p>
 */
public class SysInfo extends CalServlet
{

    /** Displays the key request form. */
    public void doGet (HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        // A null message selects the form branch, where the boolean flag is not read.
        doGet(req, res, null, false);
    }

    /** Displays the key request form, or the given message if one is supplied. */
    public void doGet (HttpServletRequest req, HttpServletResponse res, String err_msg, boolean err_key_request) throws IOException
    {
        // get user - if user not logged in then exit method after redirect
        User user = getUser(req, res);
        // getUser returns null once it has already redirected, so nothing more may be written to
        // the response.
        if (user == null)
            return;

        Locale user_locale = getNegotiatedLocale(req);
        ResourceBundle resources = getResourceBundle(user_locale);

        PrintWriter out = getPrintWriter(req, res);
        // Only the form branch reads these parameters; values on the query string, such as
        // txtCompany, prefill the fields.
        ParameterParser parms = new ParameterParser(req, "UTF-8");

        setContentType(res);
        setNoCache(res);

        // print sys request page title
        out.println(getHtml5Tag(resources.getLocale().getLanguage())
                + getHeadBlock(resources.getString("SendKeyReq"), getDijitCSS())
                + getBodyTag("plain"));
        out.println(getDijitScriptAMD(user_locale));

        out.println(getInternalHeader(user_locale, resources));

        out.println("<BR><BR>");

        // handle output from error
        if (err_msg == null)
        {
            // The form posts back to this servlet, so doPost receives the submission.
            out.println("<FORM METHOD=\"Post\" Name=\"frmSysKeyRequest\" ACTION=\"SysInfo.html\">");
            out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + resources.getString("SendKeyReq")
                    + "<DIV Class=IconContainer>"
                    + getCssHelpLink("LicenseRequest.htm", CSSIcons.ICONSIZE_NORMAL, resources)
                    + "</DIV></TH></TR><TR><TD>");
            out.println("<TABLE Class=WrappedForm>");
            out.println("<TR><TH COLSPAN=\"2\">" + resources.getString("ReqKey") + "</TH></TR>");
            // The default is the configured CustomerName, replaced by an empty string when it
            // equals "Demonstration License"; a txtCompany parameter overrides both. Example:
            // CustomerName "Acme" with no parameter fills in Acme.
            out.println("<TR><TH><LABEL FOR=\"txtCompany\">" + resources.getString("OrgName")
                    + "</LABEL></TH>"
                    + "<TD><INPUT AUTOFOCUS REQUIRED Size=60 TYPE=Text ID=txtCompany Name=txtCompany Value=\""
                    + escapeAttribute(parms.getStringParameter("txtCompany",
                            "Demonstration License".equals(WebApp.getProperty("CustomerName")) ? ""
                            : WebApp.getProperty("CustomerName"))) + "\">"
                            + "</TD></TR>");
            // The field name txtEMail differs in case from its ID; doPost reads txtEMail, so the
            // two must match.
            out.println("<TR><TH><LABEL FOR=\"txtEmail\">" + resources.getString("EmailAddress")
                    + "</LABEL></TH>"
                    + "<TD><Input REQUIRED Size=60 Type=EMAIL ID=txtEmail Name=txtEMail VALUE=\""
                    + escapeAttribute(parms.getStringParameter("txtEMail", "")) + "\">"
                    + "</TD></TR>");

            out.println("</TABLE>");
            out.println("</TD></TR>");
            // The button value is the localized ReqKey text, and doPost compares btnSubmit against
            // that same text to decide whether to send.
            out.println("<TR><TH Class=Controls>"
                    + "<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" Value=\""
                    + resources.getString("ReqKey") + "\">"
                    + "</TH></TR>");
            out.println("</TABLE>");
            out.println("</FORM>");
        }
        else
        {
            out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + resources.getString("SendKeyReq")
                    + "<DIV Class=IconContainer>"
                    + getCssHelpLink("LicenseRequest.htm", CSSIcons.ICONSIZE_NORMAL, resources)
                    + "</DIV></TH></TR><TR><TD>");
            out.println("<TABLE Class=WrappedForm><TR><TH>");
            out.println(err_msg); // already HTML formatted
            out.println("</TH></TR>"
                    + "<TR><TD STYLE=\"text-align: center;\">"
                    + "<BR><BR>");
            // True means the key still has to be sent, so the button reloads this form; false
            // leads to the license import page.
            if (err_key_request)
            {
                out.println("<FORM METHOD=GET ACTION=SysInfo.html>");
                out.println("<INPUT TYPE=SUBMIT"
                        + " NAME="
                        + "btnSubmit"
                        + " VALUE=\""
                        + resources.getString("ReqKey")
                        + "\">");
            }
            else
            {
                out.println("<FORM METHOD=GET ACTION=SetLicense.html>");
                out.println("<INPUT TYPE=SUBMIT"
                        + " NAME="
                        + "btnSubmit"
                        + " VALUE=\""
                        + resources.getString("ImportLicense")
                        + "\">");
            }
            out.println("</FORM>");
            out.println("</TD></TR></TABLE>");
            out.println("</TD></TR></TABLE>");
        }

        // The menu script is written in both branches, just before the body closes.
        out.println(UserMenu.getMenuJS(req.getSession(), resources, user));

        out.println("</BODY></HTML>");

        // Closing the writer ends the response, and doPost returns straight after calling this
        // method.
        out.close();
    }

    /** Escapes a value for use inside a double-quoted HTML attribute. */
    private static String escapeAttribute(String value)
    {
        if (value == null)
            return null;
        // Only &, double quote, < and > are replaced, which covers values placed inside
        // double-quoted attributes. Example: a"b<c becomes a&quot;b&lt;c.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Saves pending configuration changes and sends the key request. */
    public void doPost (HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        // Parameters are decoded as UTF-8, like the form the GET branch renders.
        ParameterParser Parms = new ParameterParser(req, "UTF-8");

        HttpSession session = req.getSession();

        // Validation messages and later the result collect here; an empty buffer after the checks
        // means both fields were supplied.
        StringBuffer strOutput = new StringBuffer(256);
        String strCompanyName = Parms.getParameter("txtCompany");
        String strEMail = Parms.getParameter("txtEMail");
        boolean bKeySent = false;
        ResourceBundle resources = getResourceBundle(getNegotiatedLocale(req));
        Exception key_err = null;

        // retrieve any config changes from session if made
        Properties p;
        // Reading and removing the pending configuration both lock the session object.
        synchronized (session)
        {
            p = (Properties) session.getAttribute("ConfigProperties");
        }

        // if configuration changes made then try to write them to file
        if (p != null)
        {

            // If the save returns false or throws, the error is shown with a retry button and
            // nothing is sent; the configuration stays in the session.
            try
            {
                // save the properties and remove from session if save is successful
                if (!WebApp.saveProperties(p))
                {
                    doGet(req, res, resources.getString("ConfigNotSaved"), true);
                    return;
                }
                else
                {
                    // remove from session
                    synchronized (session)
                    {
                        // The attribute is removed only after a successful save, so a failed save
                        // can be retried.
                        session.removeAttribute("ConfigProperties");
                    }
                }
            }
            catch (IOException e)
            {
                doGet(req, res, e.toString(), true);
                return;
            }
        }
        else
        {
            // get property files from server
            p = WebApp.getProperties();
        }

        // Both checks run, so every missing field is reported at once, and any message stops the
        // request below.
        if (StringUtil.isEmpty(strCompanyName))
        {
            strOutput.append("<H2 Class=PageHead>").append(resources.getString("OrgNameRequired")).append(".</H2>");
        }

        if (StringUtil.isEmpty(strEMail))
        {
            strOutput.append("<H2 Class=PageHead>").append(resources.getString("EmailAddressRequired")).append("</H2>");
        }

        // If validation passed but btnSubmit does not match ReqKey, the empty buffer goes to
        // doGet, which shows an empty message and a retry button because bKeySent is still false.
        if ((strOutput.length() == 0) && (Parms.parameterEquals("btnSubmit", resources.getString("ReqKey"))))
        {
            // grab the host name for the box
            InetAddress addr = InetAddress.getLocalHost();
            // The same Properties object is written to the file and sent as form fields, so both
            // hold identical entries.
            Properties KeyRequest = new Properties();

            // Add the key parms
            KeyRequest.setProperty("CustomerName", strCompanyName);
            KeyRequest.setProperty("EMailAddress", strEMail);
            // These values come from p, either the configuration just saved or the current server
            // properties. The connect string is stored under the name JDBCConnString.
            // Properties.setProperty rejects null values, so each of these must be present.
            KeyRequest.setProperty("LicensedCalendars", p.getProperty("LicensedCalendars"));
            KeyRequest.setProperty("JDBCConnString", p.getProperty("JDBCConnectString"));
            // The cast requires the active licensing model to be a StandardLicensingModel.
            KeyRequest.setProperty("JDBCHash", ((StandardLicensingModel) WebApp.getLicensingModel()).hashJDBCParms());
            KeyRequest.setProperty("HostName", addr.getHostName());
            KeyRequest.setProperty("ServerInfo", getServletContext().getServerInfo());
            KeyRequest.setProperty("ConnectDailyVersion", "5.0.1");

            // Store in WEB-INF for future reference
            String key_file_path = getServletContext().getRealPath("/WEB-INF/key.request");
            try
            {
                // getRealPath returns null when the container cannot map the path to a file, and
                // in that case no file is written.
                if (key_file_path != null)
                {
                    // Store key request file if possible for future reference
                    FileOutputStream BlkWrtStream = new FileOutputStream(key_file_path);
                    // A null comment means store writes only its timestamp header before the
                    // entries.
                    KeyRequest.store(BlkWrtStream, null);
                    BlkWrtStream.close();
                }
            }
            catch (IOException e)
            {
                new Logger(null, resources);
                // A write failure is only logged and the request is still sent.
                WebApp.log("Error writing key request file [" + key_file_path + "].", e);
            }

            // con is declared outside the try so that finally can disconnect it after an
            // exception.
            FormHttpURLConnection con = null;

            try
            {
                // encode parms and send request
                con = new FormHttpURLConnection("http://keyserver.example/caldemo/KeyRequest.jsp");

                // Add all the private properties to the query string to send to the server
                for (Enumeration e = KeyRequest.keys(); e.hasMoreElements();)
                {
                    String key = (String) e.nextElement();
                    // Each property becomes a form field of the same name.
                    con.addFieldValue(key, KeyRequest.getProperty(key));
                }

                // Only status 200 counts as sent. Any other status leaves key_err null, which
                // later shows "Unknown Error!".
                int status = con.sendRequest();
                bKeySent = (status == 200);
                con.disconnect();
                // Clearing con keeps finally from disconnecting a second time.
                con = null;

            }
            catch (MalformedURLException e)
            {
                // MalformedURLException is a subclass of IOException, and both are handled the
                // same way: the failure is kept for logging and display.
                bKeySent = false;
                key_err = e;
            }
            catch (IOException e)
            {
                bKeySent = false;
                key_err = e;
            }
            finally
            {
                if (con != null)
                    con.disconnect();
            }

            // Only an exception is logged; a status other than 200 is not.
            if (key_err != null)
            {
                new Logger(null, resources).logBoth("Error doing Key Request in SysInfo!", key_err);
            }

            // On success the flag passed to doGet is false, so the page offers the license import
            // button.
            if (bKeySent)
            {
                strOutput.append(resources.getString("KeyReqSent"));
            }
            else
            {
                // Since Key request failed format key file contents and tell user to send in manually
                strOutput.append("<H3>").append(key_err == null ? "Unknown Error!" : key_err.toString()).append("</H3><H3>");

                // give instructions
                new MessageFormat(resources.getString("ManualKeyRequest")).format(new Object[]
                { key_file_path }, strOutput, null);

                // The ManualKeyRequest pattern gets the file path as {0}. The request contents,
                // formatted by PropertiesUtil, are shown inside PRE so they can be sent in
                // manually.
                strOutput.append("</H3><H3>").append(
                        resources.getString("ManualKeyRequestEMail")).append(
                                "</H3><DIV style=\"text-align: left; border-width:3px; border-color:white; border-style:solid;\"><PRE>").append(
                                        PropertiesUtil.getAsString(KeyRequest, null)).append("</PRE></DIV>");

            }
        }

        // Every path that did not return earlier ends here. Example: a blank e-mail gives the
        // EmailAddressRequired message, bKeySent stays false, and the retry button is shown.
        doGet(req, res, strOutput.toString(), !bKeySent);

        return;
    }
}
