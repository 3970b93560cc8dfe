/*
 * Lets a user who may edit the system configuration paste license data and import it into the
 * configuration properties. doGet either redirects after a successful import or draws the paste
 * form. doPost requires a session user, normalises the pasted text with cleanLicenseUp and loads
 * it as properties. It merges those entries into the session's ConfigProperties, or into
 * WebApp.getProperties() when there are none, and saves them. It then records SAVE_STATUS as OK or
 * FAILED on the request and hands over to doGet, which reads that attribute to choose between the
 * redirect and the form again.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Lets a user who may edit the system configuration paste license data
 * and import it into the configuration properties.
 */
public class SetLicense extends CalServlet {
    private final static boolean DEBUG = false;

    @Override
    public void doGet(HttpServletRequest req,
                      HttpServletResponse resp) throws IOException {
        // Users who are missing or who lack the sysconfig edit right are sent to the login page
        // before anything is written.
        User oUser = getUser(req, resp);

        if (oUser == null || !oUser.getCanEditSysconfig()) {
            resp.sendRedirect("login.html");

            return;
        }

        // Only doPost sets SAVE_STATUS, so a plain GET always falls through to the form and a
        // successful import always redirects to the bootstrap configuration page in import mode.
        if ("OK".equals(req.getAttribute("SAVE_STATUS")))
            resp.sendRedirect("BootStrapConfig.html?import=y");

        else {
            Locale loc = getNegotiatedLocale(req);
            ResourceBundle rb = getResourceBundle(loc);
            PrintWriter pw = getPrintWriter(req, resp);
            setContentType(resp);
            setNoCache(resp);

            pw.println(getHtml5Tag(rb.getLocale().getLanguage())
                    + getHeadBlock(rb.getString("SetLicense"), getDijitCSS()));

            pw.println(getBodyTag("plain"));

            pw.println(getDijitScriptAMD(loc));
            pw.println(getInternalHeader(loc, rb));
            pw.println("<BR><BR>");

            pw.println("<FORM NAME=\"frmLicUtil\" METHOD=\"POST\" Action=\"SetLicense.html\">");
            pw.println("<TABLE Class=FormWrapper><TR><TH Class=Title>"
                    + rb.getString("SetLicense")
                    + "<DIV Class=IconContainer>" + getCssHelpLink("ImportLicense.htm", CSSIcons.ICONSIZE_NORMAL, rb) + "</DIV></TH></TR>" + "<TR><TD>");
            pw.println("<TABLE Class=WrappedForm>");
            pw.println("<TR><TH><LABEL FOR=txtContents>" + rb.getString("LicenseContents")
                    + "</LABEL><BR></TH></TR>");
            pw.println("<TR><TD><TEXTAREA ID=txtContents NAME=\"txtContents\" ROWS=\"17\" COLS=\"75\"></TEXTAREA></TD></TR>");
            pw.println("</TABLE></TD></TR>");
            pw.println("<TR><TH Class=Controls>"
                    + "<INPUT TYPE=\"Submit\" VALUE=\" " + rb.getString("ImportLicense") + " \">"
                    + "</TH></TR>");

            String sSiteHelp=getSiteHelp(req,loc);

            if (sSiteHelp != null && sSiteHelp.length() > 0)
                pw.println("<TR><TD>" + sSiteHelp + "</TD></TR>");
            pw.println("</TABLE>");
            pw.println("</FORM>");

            // Only a POST that reaches this point can show the save message; that is a failed
            // import, and the ConfigNotSaved text is handed to getSaveMsg.
            if (req.getMethod().equals("POST"))
                pw.println(getSaveMsg(req, rb.getString("ConfigNotSaved")));
            pw.println(UserMenu.getMenuJS(req.getSession(), rb, oUser));
            pw.println("</BODY></HTML>");
            pw.close();
        }
    }

    /**
     * Splits the pasted text into trimmed lines, joins lines without a '='
     * onto the preceding name=value line and returns the result one entry per line.
     */
    private static String cleanLicenseUp(String sToClean) {
        // Both CR and LF end a line, so CR LF, LF and CR line endings all split the text the same
        // way.
        final char CHAR_CR=(char)13;
        final char CHAR_LF=(char)10;
        String s;
        Vector withName = new Vector(16);
        StringBuffer sb = new StringBuffer(512);
        char [] ca = new char [sToClean.length()];

        sToClean.getChars(0, sToClean.length(), ca, 0);

        for (int i = 0; i < ca.length; i++)
        {
            char c = ca[i];

            switch(c)
            {

                case CHAR_CR:
                case CHAR_LF:
                    // The buffer is reset after every break, so the LF of a CR LF pair or a blank
                    // line finds it empty and adds no entry.
                    if (!StringUtil.isEmpty(sb))
                        withName.add(sb.toString().trim());
                    sb.setLength(0);
                    break;
                default:
                    sb.append(c);

            }

        }

        // Text after the last line break has no terminator to flush it, so it is added here.
        s=sb.toString().trim();
        if (s.length()>0)
        {
            withName.add(sb.toString().trim());
            sb.setLength(0);
        }

        String ret[]=new String[withName.size()];
        int iRet = 0;
        int iLastWithName = -1;

        for (int i=0;i<withName.size();i++)
        {

            String sValue = (String)withName.elementAt(i);

            // A line without '=' is glued with no separator onto the most recent name=value line.
            // For example, "A=1", "B=2", "3" becomes "A=1" and "B=23", giving the output
            // "A=1\nB=23\n".
            if (sValue.indexOf('=') < 0)
            {
                // Lines that come before the first line containing '=' have no entry to join and
                // are dropped.
                if (iLastWithName >= 0)
                    ret[iLastWithName] = ret[iLastWithName] + sValue;

            }

            else
            {

                iLastWithName = iRet;
                ret[iRet++] = sValue;

            }

        }

        sb.setLength(0);
        // Only the first iRet slots of ret were filled, so the loop stops there rather than at
        // ret.length.
        for (int i = 0; i < iRet; i++)

            sb.append(ret[i]).append('\n');

        return sb.toString();

    }

    public void doPost(HttpServletRequest req,
                       HttpServletResponse resp) throws IOException {
        User oUser = null;
        // getSession(false) creates no session. A non-null oUser can only come from a session, so
        // sess is non-null in the later synchronized block.
        HttpSession sess = req.getSession(false);

        if (sess != null)
            synchronized(sess) {
                oUser = (User) sess.getAttribute("oUser");
            }

        if (oUser == null) {
            resp.sendRedirect("login.html");

            return;
        }

        if (!oUser.getCanEditSysconfig())
            return;

        ParameterParser pm = new ParameterParser(req, "UTF-8");
        boolean bDidSave = false;
        String sConfig = pm.getParameter("txtContents");

        if (sConfig != null) {
            sConfig=cleanLicenseUp(sConfig);

            Properties props = null;

            synchronized(sess) {
                // Edits that are pending in the session's ConfigProperties take priority over the
                // stored application properties.
                props = (Properties)sess.getAttribute("ConfigProperties");
            }

            if (props == null)

                props = WebApp.getProperties();

            Properties propsToCopy = new Properties();

            // Properties.load(InputStream) decodes bytes as ISO-8859-1, so the text is encoded the
            // same way. Characters outside Latin-1 become '?'.
            propsToCopy.load(new ByteArrayInputStream(sConfig.getBytes("ISO-8859-1")));

            // If the pasted text yields no entries, nothing is saved and bDidSave stays false, so
            // the status becomes FAILED.
            if (propsToCopy.size() > 0) {
                // A new LicenseKey clears the old expiration date and Status, so they remain only
                // if the pasted data supplies them again.
                if (propsToCopy.get("LicenseKey") != null) {
                    props.remove("LicenseExpirationDate");
                    props.remove("Status");

                }

                for (Enumeration e = propsToCopy.propertyNames();
             e.hasMoreElements(); ) {
                    String sName = (String) e.nextElement();
                    String sValue = propsToCopy.getProperty(sName);

                    // An empty value deletes the key. For example, "Status=" removes Status
                    // instead of storing an empty string.
                    if (StringUtil.isEmpty(sValue))
                        props.remove(sName);

                    else
                        props.setProperty(sName, sValue);

                }

                bDidSave = WebApp.saveProperties(props);

                Logger lg = new Logger(oUser, null);
                lg.logLocal("License Data Imported.");

                // This check runs after saveProperties, so the properties are already written.
                // Only the status reported to doGet changes to FAILED.
                if (WebApp.isHosted() &&
                        props.getProperty("LicenseExpirationDate") == null) {
                    lg.logSystem("Hosted calendar license set, with no LicenseExpirationDate Present!");
                    bDidSave = false;
                }

            }
        }

        if (bDidSave) {

            req.setAttribute("SAVE_STATUS", "OK");
            UserMenu.forceMenuRefresh();
        }

        else
            req.setAttribute("SAVE_STATUS", "FAILED");

        doGet(req, resp);
    }
}
