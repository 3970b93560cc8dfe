/*
 * Serves a configured HTML fragment inside the application's page chrome, and can relay a support
 * message by mail. init copies servlet init parameters into fields that doGet and doPost read on
 * each request. doGet picks a language-specific copy of the target file, falls back to English,
 * and hands pages marked "Branded Page" to doPageBranding. doPageBranding fills placeholder tags
 * from the user, the branding properties, getHoursOfOperation and getVersionInformation. doPost
 * only runs when mailing was enabled in init; it builds a support mail from form fields and
 * renders the MessageResult template with the outcome.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.regex.Matcher;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTMLDisplayer extends CalServlet {

    /**
     * Target file name from the TargetFile init parameter; when it is null, doGet prints an error
     * line instead of page content.
     */
    private String cTargetFile = "";
    /**
     * When non-empty, the target is looked up as root/language/target rather than by its bare
     * name.
     */
    private String cRootPath = "";
    /**
     * Keeps its default of "Yes" unless the ShowMenu init parameter is present; only the exact
     * value "No" changes the flag passed to getUser in doGet.
     */
    private String ShowMenu = "Yes";
    /**
     * Gates doPost, which answers 403 while this is false.
     */
    private boolean isMailer;

    @Override
    public void init() {
        cTargetFile = getInitParameter("TargetFile");
        cRootPath = getInitParameter("RootPath");
        if (getInitParameter("ShowMenu") != null) {
            ShowMenu = getInitParameter("ShowMenu");
        }
        // Both conditions must hold: Mailer must equal "true" ignoring case, and the application
        // must be hosted.
        isMailer = "true".equalsIgnoreCase(getInitParameter("Mailer")) && WebApp.isHosted();
    }

    /**
     * Open and close times are HHMM integers, so 830 means hour 8 (830 / 100) and minute 30 (830 %
     * 100), and 1730 means 17:30. They are set in the support time zone on this week's Monday and
     * Friday, then formatted in the viewer's zone ptz, so the hours shown are converted to the
     * viewer's clock. Result shape: "open - close (zone name)<BR>Monday - Friday", with localized
     * names.
     */
    private static String getHoursOfOperation(final Locale nlocale, final TimeZone ptz, final Properties props) {
        final int open = Integer.parseInt(props.getProperty("SupportOpenTime", "830"));
        final int close = Integer.parseInt(props.getProperty("SupportCloseTime", "1730"));
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(props.getProperty("SupportTimeZone", "America/Denver")));
        cal.set(Calendar.MINUTE, open % 100);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, open / 100);
        // Day of week is set after the time, so the Monday instant carries the open time.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, nlocale);
        final DateFormat sdf = new SimpleDateFormat("EEEE", nlocale);
        sdf.setTimeZone(ptz);
        df.setTimeZone(ptz);
        final String o1 = df.format(cal.getTime());
        final String o2 = sdf.format(cal.getTime());
        // The Friday name is taken while the calendar still holds the open time; the close time is
        // applied only afterwards, for o4.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        final String o3 = sdf.format(cal.getTime());
        cal.set(Calendar.MINUTE, close % 100);
        cal.set(Calendar.HOUR_OF_DAY, close / 100);
        final String o4 = df.format(cal.getTime());
        // The daylight-time choice for the zone name is made at Friday's closing instant of the
        // current week.
        final String tzd = ptz.getDisplayName(ptz.inDaylightTime(cal.getTime()), TimeZone.LONG, nlocale);
        return o1 + " - " + o4 + " (" + tzd + ")<BR>" + o2 + " - " + o3;
    }

    /**
     * Hosted pages get a style block hiding .NonHosted, plus .Licensed when no feature is
     * licensed, and keep their <VersionInformation/> tag. Other installs hide .Hosted and
     * substitute the version text. vf is built in both cases because the support mailto body also
     * uses it.
     */
    private String doPageBranding(final String pagetext, final HttpServletRequest req,
            final User u, final Locale locale) {
        final Properties sp = WebApp.getBrandingProperties();
        String s = pagetext;
        final String vf = getVersionInformation(req, u, sp);
        if (WebApp.isHosted()) {
            final boolean lic = WebApp.getLicensingModel().isAnyFeatureLicensed();
            final String style = "<style type=\"text/css\">\n" + (lic ? "" : ".Licensed, ") + ".NonHosted { display: none; }\n</style>\n";
            s = style + s;
        } else {
            final String style = "<style type=\"text/css\">\n.Hosted { display: none;}\n</style>\n";
            s = style + s.replace("<VersionInformation/>", vf);
        }
        s = s.replaceAll("<UserName/>", htmlEncode(u.toString()));
        s = s.replaceAll("<UserEMail/>", u.email_address == null ? "" : htmlEncode(u.email_address));
        s = s.replaceAll("<UserPhone/>", u.sms_number == null ? "" : htmlEncode(u.sms_number));
        // Hours are computed only when the tag is present, in the user's display zone from
        // getDisplayTZ.
        if (s.indexOf("<HoursOfOperation/>") >= 0) {
            s = s.replaceAll("<HoursOfOperation/>", getHoursOfOperation(locale, TimeZone.getTimeZone(getDisplayTZ(req, u)), sp));
        }
        if (s.indexOf("<BillingMEail/>") > 0) {
            s = s.replaceAll("<BillingEMail/>", sp.getProperty("BillingEMail"));
        }
        if (s.indexOf("<SupportEMail/>") > 0) {
            // Expands the support mailto link into one with a subject and a body that carries the
            // version text below a separator line, each encoded by encodePart.
            s = s.replaceAll("mailto:<SupportEMail/>", "mailto:" + sp.getProperty("SupportEMail")
                    + "?Subject=" + encodePart(sp.getProperty("ProductName") + " Support")
                    + "&Body=" + encodePart("\n\n\n----------\n\n" + vf));
        }
        // Any other branding property P fills a matching <P/> tag; for example, a ProductName
        // property fills <ProductName/>. Runs after the specific tags above, so those have already
        // been replaced.
        final Enumeration en = sp.propertyNames();
        while (en.hasMoreElements()) {
            final String propName = (String) en.nextElement();
            final String pm = "<" + propName + "/>";
            if (s.indexOf(pm) >= 0) {
                s = s.replaceAll(pm, sp.getProperty(propName));
            }
        }
        return s;
    }

    /**
     * Builds plain text with user, product and server lines. Non-hosted installs add server, path,
     * OS, database and Java details. Those details borrow a pooled connection to read the database
     * version and release it with freeConnection before returning.
     */
    private String getVersionInformation(final HttpServletRequest req, final User u, final Properties sp) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("User Information: ").append(u.user_name);
        if (u.full_name != null) {
            sb.append(" - ").append(u.full_name);
        }
        sb.append('\n');
        sb.append(sp.getProperty("ProductName"));
        sb.append(" Version: ").append("5.0.1").append('\n');
        sb.append("Server Name: ").append(req.getServerName()).append('\n');
        if (!WebApp.isHosted()) {
            final ServletContext context = getServletContext();
            final DBAdapter dba = WebApp.getDBObject();
            final MHdbConn m = WebApp.getConnection();
            sb.append(sp.getProperty("ProductName"));
            sb.append(" Version: ").append("5.0.1").append('\n');
            sb.append("Server Info: ").append(context.getServerInfo()).append('\n');
            sb.append("Server Name: ").append(req.getServerName()).append('\n');
            sb.append("Context Path: ").append(req.getContextPath()).append('\n');
            sb.append("Application Path: ").append(context.getRealPath("/")).append('\n');
            sb.append("OS: ").append(System.getProperty("os.name")).append(' ');
            sb.append(System.getProperty("os.arch")).append(' ').append(System.getProperty("os.version")).append('\n');
            sb.append("Database: ").append(dba.getVersion(m.cn)).append('\n');
            sb.append("Java Version: ").append(System.getProperty("java.vendor")).append(" ").append(System.getProperty("java.version")).append('\n');
            m.freeConnection();
        }
        return sb.toString();
    }

    /**
     * URL-encodes as UTF-8 and turns "+" back into spaces for use in the mailto query, so "A & B"
     * becomes "A %26 B".
     */
    private static String encodePart(final String in) {
        String out = null;
        try {
            out = URLEncoder.encode(in, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
        }
        return out.replace("+", " ");
    }

    /**
     * Returns "" for null. "&" is replaced first so the entities added by later replacements are
     * not escaped again; for example, <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;.
     */
    private static String escapeHtml(final String in) {
        if (in == null) {
            return "";
        }
        return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String TargetFile = cTargetFile;
        // Passes true only when ShowMenu is "No". A null user means getUser has already dealt with
        // the response.
        final User u = getUser(req, resp, "No".equals(ShowMenu));
        if (u == null) {
            return;
        }
        final Locale locale = getNegotiatedLocale(req);
        final ResourceBundle strings = getResourceBundle(locale);
        PrintWriter out = getPrintWriter(req, resp);
        setContentType(resp);
        setNoCache(resp);
        String title = null;
        final String strRequestURI = req.getRequestURI();
        // The last path segment selects the title key, e.g. "/cal/About.html" gives
        // "TitleAbout.html". A missing key is logged and the title stays null.
        final String strURL = strRequestURI.substring(strRequestURI.lastIndexOf('/') + 1);
        try {
            title = strings.getString("Title" + strURL);
        } catch (final MissingResourceException mre) {
            final Logger lg = new Logger(u, strings);
            lg.logSystem("Missing Resource!", mre);
        }
        final String headerFile = WebApp.getProperty("DefaultHeaderFile");
        // Disabled users get the configured default header when one exists. Otherwise a built-in
        // head is written, and enabled users also get the internal header, dijit scripts and a
        // CDContent div that is closed near the end.
        if (!u.isEnabled() && headerFile != null) {
            out.println(getHeader(req, headerFile, locale, strings));
        } else {
            out.println(getHtml5Tag(strings.getLocale().getLanguage())
                    + getHeadBlock(title, getDijitCSS()) + getBodyTag("plain"));
            if (u.isEnabled()) {
                out.println(getInternalHeader(locale, strings));
                out.println(getDijitScriptAMD(locale));
                out.println("<DIV ID=CDContent>");
            }
            out.println("<BR><BR><BR>");
        }
        if (cTargetFile == null) {
            out.println("cTargetFile is null! Check Web.xml!");
        } else {
            out.println(getSiteHelp(req, locale));
            final ServletContext sc = getServletContext();
            String filename = TargetFile;
            // With root "/help", language "fr" and target "x.html", the first lookup is
            // "/help/fr/x.html" and the fallback is "/help/en/x.html". With no root, the first
            // lookup uses the target name as it stands.
            if (cRootPath != null && cRootPath.length() > 0) {
                filename = cRootPath + "/" + locale.getLanguage() + "/" + TargetFile;
            }
            InputStream is = sc.getResourceAsStream(filename);
            if (is == null) { // fall back to "en"
                filename = cRootPath + "/en/" + TargetFile;
                is = sc.getResourceAsStream(filename);
            }
            if (is == null) {
                out.println("Error opening resource stream! File Name:" + filename);
            } else {
                // Reads the whole resource as UTF-8 so branding can work on the full text.
                final StringBuilder sb = new StringBuilder(2048);
                final InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
                final char[] buffer = new char[1024];
                int length;
                while ((length = isr.read(buffer)) > 0) {
                    sb.append(buffer, 0, length);
                }
                isr.close();
                is.close();
                String pageText = sb.toString();
                //
                // Branded pages get their placeholder tags replaced.
                //
                if (pageText.indexOf("Branded Page") > 0) {
                    pageText = doPageBranding(pageText, req, u, locale);
                }
                out.println(pageText);
                out.flush();
            }
        }
        // Mirrors the opening: enabled users get the menu script and the closing div, while others
        // get the footer file if one is configured.
        if (u.isEnabled()) {
            out.println(UserMenu.getMenuJS(req.getSession(), strings, u));
            out.println("</DIV>");
        } else {
            final String fname = WebApp.getProperty("DefaultFooterFile");
            if (fname != null) {
                out.println(getFooter(fname, locale, strings));
            }
        }
        out.println("</body></html>");
        out.close();
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!isMailer) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Unlike doGet, always passes false to getUser.
        final User u = getUser(req, resp, false);
        if (u == null) {
            return;
        }
        final Locale locale = getNegotiatedLocale(req);
        final ResourceBundle strings = getResourceBundle(locale);
        final Properties sp = WebApp.getBrandingProperties();
        //
        // Send the mail
        //
        final MHMail mail = new MHMail("localhost");
        mail.setCharSet("utf-8");
        final ParameterParser pp = new ParameterParser(req, "UTF-8");
        mail.setSubject(sp.getProperty("ProductName") + " Support");
        mail.addRecipient(sp.getProperty("SupportEMail"));
        mail.setSender(sp.getProperty("SupportEMail"));
        mail.setReplyTo(pp.getParameter("txtEMail"));
        if ("1".equals(pp.getParameter("chkCCUser"))) {
            mail.addCCRecipient(pp.getParameter("txtEMail"));
        }
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("Customer Name: ").append(WebApp.getProperty("CustomerName")).append('\n');
        sb.append("Host Name: ").append(req.getServerName()).append('\n');
        sb.append("Contact Name: ").append(pp.getParameter("txtName")).append('\n');
        sb.append("User Name: ").append(u.user_name).append('\n');
        sb.append("Phone: ").append(pp.getStringParameter("txtPhone", "")).append('\n');
        // Uses the user's own zone string, or the application's default zone ID when the user has
        // none.
        sb.append("Time Zone: ").append(u.tz_string == null ? WebApp.getTimeZone().getID() : u.tz_string).append('\n');
        sb.append("User Agent: ").append(req.getHeader("User-Agent")).append("\n\n");
        sb.append(pp.getParameter("txtMessage"));
        mail.setBody(sb.toString());
        String result = null;
        // A send failure does not stop the page; its exception text is shown in place of the
        // localized success string.
        try {
            mail.sendSMTP();
            result = strings.getString("Success");
        } catch (final MessagingException e) {
            result = e.toString();
        }
        final PrintWriter out = getPrintWriter(req, resp);
        setContentType(resp);
        setNoCache(resp);
        out.println(getHtml5Tag(strings.getLocale().getLanguage())
                + getHeadBlock(strings.getString("Results"), getDijitCSS()) + getBodyTag("plain"));
        out.println(getInternalHeader(locale, strings));
        out.println(getDijitScriptAMD(locale));
        out.println("<div id=CDContent>");
        out.println("<br><br><br>");
        // The address is HTML-escaped and then quoted with quoteReplacement so "$" and "\" appear
        // literally in the template.
        out.println(getInstructions("MessageResult.html", locale, strings)
                .replaceAll("<SendMessageResult/>", result)
                .replaceAll("<EMailAddress/>", Matcher.quoteReplacement(escapeHtml(pp.getParameter("txtMailTo")))));
        out.println(UserMenu.getMenuJS(req.getSession(), strings, u));
        out.println("</div></body></html>");
        out.close();
    }
}
