package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.io.StreamUtils;
import com.MilaTor.servlet.BaseServlet;
import com.MilaTor.servlet.HTMLSelectElement;
import com.MilaTor.servlet.SelectOption;
import com.MilaTor.servlet.dojo.DijitForm;
import com.MilaTor.servlet.dojo.amd.DijitFormAMD;
import com.MilaTor.servlet.dojo.amd.DropDownMenuButtonAMD;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Icons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.TourHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.ComponentLicensingModel;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.licensing.FiveOLicensingModel;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.cdaily.support.security.LoginResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Provides generation code for HTML elements that are used by multiple page
 * types, along with user, session and output helpers shared by the servlets
 * that extend it.
 */
public class CalServlet extends BaseServlet {

    /** Whether stack traces are shown in the resulting HTML; off. */
    private static final boolean SHOW_STACKTRACE = false;

    //----------------------
    // Static HTML generators
    //----------------------
    /**
     * The HTML 4.01 Transitional doctype.
     */
    public static final String HTML_DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n   \"http://www.w3.org/TR/html4/loose.dtd\">";

    /**
     * Meta tag to instruct robots not to index the page.
     */
    public static final String NO_ROBOTS_META = "<meta name=\"robots\" content=\"noindex, nofollow\">\n";

    /**
     * Meta tag that keeps Internet Explorer out of compatibility mode.
     */
    public static final String COMPATIBILITY_OVERRIDE_META = "<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n";

    private static String getCodePage() {
        return "UTF-8";
    }

    /**
     * Put content type header in the servlet response.
     *
     * @param response the servlet response object
     */
    public void setContentType(final HttpServletResponse response) {
        response.setContentType("text/html; charset=" + CalServlet.getCodePage());
    }

    /**
     * Sets cookies in the header. This is used before we have a user object or
     * there is no active session.
     *
     * @param request the request for the page
     * @param response the servlet reponse to write cookies into
     * @param cookies an array of cookie objects as name-value pairs; if value
     * is null, then it is deleted
     */
    public void setCookies(final javax.servlet.http.HttpServletRequest request,
            final HttpServletResponse response,
            final String[][] cookies) {
        final int maxAge = WebApp.getBooleanProperty("AnonCookiesPersistent",
                true) ? 7776000/*(90 days)*/ : Integer.MIN_VALUE;
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i][1] == null) {
                deleteCookie(request, response, cookies[i][0]);
            } else {
                final Cookie oCookie = new Cookie(cookies[i][0], "x");
                oCookie.setVersion(1);
                oCookie.setValue(cookies[i][1]);
                oCookie.setMaxAge(maxAge);
                response.addCookie(oCookie);
            }
        }
    }// setCookies()
    //----------------------

    /**
     * Calculate the instructional message for date formatting.
     * <p>
     * This version can not take into account the user's preference regarding
     * date format.</p>
     *
     * @param tz the time zone for this user
     * @param locale the locale we want formatted to
     * @param bundle we will look up the string to be put into the string when
     * it is formatted for locale
     * @return a localized message describing the date format (e.g. "Your entry
     * should be in the format 'Day of Month/Month/Year' e.g. 6/1/2001")
     */
    public static String getDateFormatMsg(final TimeZone tz,
            final Locale locale,
            final ResourceBundle bundle) {
        final MessageFormat msgFmt = new MessageFormat(bundle.getString("DateFmtMsg"));
        SaneDate dToday = new SaneDate(tz, locale);

        final StringBuffer sb = new StringBuffer(128);
        msgFmt.format(new Object[]{SaneDate.getFormatString(locale), dToday.toString()},
                sb,
                null);
        return sb.toString();
    }//getDateFormatMsg(TimeZone, Locale, ResourceBundle)

    /**
     * Calculate the correct instructional message for time formatting.
     *
     * @param bundle we will be looking in here to find the correct message
     * @return a localized message describing the time format (e.g. "Your entry
     * should be in the format 'HH:MM AM/PM' e.g. 1:00 PM")
     */
    public static String getTimeFormatMsg(final ResourceBundle bundle) {
        final MessageFormat msgFmt = new MessageFormat(bundle.getString("TimeFmtMsg"));
        final StringBuffer sb = new StringBuffer(128);
        final String format = WebApp.getProperty("TimeFormatPicture", "[h]h:mm (a|p)m");
        msgFmt.format(new Object[]{format}, sb, null);
        return sb.toString();
    }//getTimeFormatMsg(ResourceBundle)
    //----------------------

    /**
     * Figure out what time zone to display dates in. With this you can override
     * both user and default time zone
     *
     * @param request the user's request
     * @param oUser the user's user (must not be null), this is used for the
     * default TZ
     * @return the tz that the display should be in; if not registered, and not
     * specified in the args, will return the system default tz
     */
    public static String getDisplayTZ(final HttpServletRequest request, final User oUser) {
        return CalServlet.getDisplayTZ(request, oUser, true);
    }//getDisplayTZ(HttpServletRequest, User)

    /**
     * Figure out what time zone to display dates in. With this you can override
     * both user and default time zone
     *
     * @param request the user's request
     * @param oUser the user's user (must not be null), this is used for the
     * default TZ
     * @param fYankCookie if true, we can use a TZ cookie
     * @return the tz that the display should be in; if not registered, and not
     * specified in the args, will return the system default tz
     */
    public static String getDisplayTZ(final HttpServletRequest request, final User oUser, final boolean fYankCookie) {
        String sTZ = null;
        if (oUser == null) {
            throw new IllegalArgumentException("User parameter may not be null for "
                    + "getDisplayTZ()");
        }
        if (WebApp.getBooleanProperty("EnableTZSupport")) {
            sTZ = request.getParameter("timezone"); //Get any parameter TZ override.
            if (sTZ == null && !oUser.isEnabled() && fYankCookie) { //Get any cookie TZ override.
                sTZ = CalServlet.getCookieValue(request, "timezone");
            }
            if (sTZ == null) {
                sTZ = oUser.tz_string; //Set the default TZ of the user.
            }
        }//if EnableTZSupport
        if (sTZ == null) {
            sTZ = WebApp.getTimeZone().getID(); //Set the default TZ of the site.
        }
        return sTZ;
    }//getDisplayTZ(HttpServletRequest, User, boolean)

    /**
     * Write HTML &lt;SCRIPT&gt; tags, each pointing at the supplied array of
     * file names.
     *
     * @param files names of JavaScript files to be referenced via SCRIPT SRC
     * tags
     * @return the script tags
     */
    public String getScriptTags(final String... files) {
        StringBuilder html = new StringBuilder(files.length * 80);
        for (String file : files) {
            html.append("<script type=\"text/javascript\" src=\"scripts/");
            html.append("5.0.1");
            html.append("/").append(file).append("\"></script>\n");
        }
        return html.toString();
    }

    /**
     * Encodes a URL fragment as UTF-8. If the encoding fails, the input is
     * returned unchanged.
     *
     * @param sStuff what we want encoded (the part after the "?")
     * @return the encoded fragment
     */
    public static String encodeURL(final String sStuff) {
        String sRet = sStuff;
        try {
            sRet = URLEncoder.encode(sStuff, "UTF-8");
        } catch (UnsupportedEncodingException ue) {
            WebApp.log("Encoding URL [" + sStuff + "]", ue);
        }
        return sRet;
    }

    /**
     * Decides if a URL stays on this site: no scheme, no host, no control characters.
     *
     * @param url the URL from the request
     * @return true for a relative URL
     */
    static boolean isLocalURL(final String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        for (char c : url.toCharArray()) {
            if (c < ' ' || c == 0x7f) {
                return false;
            }
        }
        final String u = url.trim();
        if (u.startsWith("//") || u.indexOf('\\') >= 0) {
            return false;
        }
        int end = u.length();
        for (char c : "/?#".toCharArray()) {
            final int i = u.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return u.substring(0, end).indexOf(':') < 0;
    }

    /**
     * Decides if a link would run script (javascript:, vbscript: or data:),
     * ignoring case, blanks and control characters.
     *
     * @param url the link
     * @return true for a script link
     */
    static boolean isScriptURL(final String url) {
        final StringBuilder sb = new StringBuilder(url.length());
        for (char c : url.toCharArray()) {
            if (c > ' ') {
                sb.append(Character.toLowerCase(c));
            }
        }
        final String s = sb.toString();
        return s.startsWith("javascript:") || s.startsWith("vbscript:") || s.startsWith("data:");
    }

    /**
     * Works out the locale for the user: the LocaleOverride property, if set
     * (comma separated language, country and variant), otherwise the locale of
     * the request. The result is cached in the request.
     *
     * @param request the main servlet request
     * @return the locale for this user
     */
    public Locale getNegotiatedLocale(final HttpServletRequest request) {
        Locale locale = (Locale) request.getAttribute("Locale");
        if (locale != null) {
            return locale;
        }
        if (WebApp.getProperty("LocaleOverride") == null) {
            locale = request.getLocale();
        } else {
            String[] sExtraFields = WebApp.getProperty("LocaleOverride").split(",");
            switch (sExtraFields.length) {
                case 1:
                    locale = new Locale(sExtraFields[0]);
                    break;

                case 3:
                    locale = new Locale(sExtraFields[0], sExtraFields[1],
                            sExtraFields[2]);
                    break;

                case 2:
                default:
                    locale = new Locale(sExtraFields[0], sExtraFields[1]);
            }
        }
        request.setAttribute("Locale", locale);
        return locale;
    }//getNegotiatedLocale(HttpServletRequest)
    //----------------------

    /**
     * Does a resource bundle lookup for the given locale.
     *
     * @param locale the locale of the bundle
     * @return resource bundle (dictionary)
     * @see #getResourceBundle(HttpServletRequest)
     */
    public static ResourceBundle getResourceBundle(final Locale locale) {
        return ResourceBundle.getBundle("captions", locale);
    }//getResourceBundle(Locale)
    //----------------------

    /**
     * Instance cover that uses the negotiated locale of the request.
     *
     * @param request the servlet request (usually passed into the handling
     * method by the servlet dispatcher)
     * @return resource bundle (dictionary)
     */
    public ResourceBundle getResourceBundle(final HttpServletRequest request) {
        return getResourceBundle(getNegotiatedLocale(request));
    }

    /**
     * Builds a SELECT element whose options are the localized captions of the
     * array entries, starting at startAt, with the entry at index selected.
     *
     * @return HTML for the SELECT element
     */
    static String getDropDownForArray(final String[] sInfo,
            final int startAt,
            final int index,
            final String sName,
            final String sOnChangeCall,
            final ResourceBundle bundle) {
        final StringBuffer sb = new StringBuffer(256);
        sb.append("<SELECT NAME=\"").append(sName).append("\" ID=\"id").append(sName).append('"');
        if (sOnChangeCall != null) {
            sb.append(" onchange=\"").append(sOnChangeCall).append('"');
        }
        sb.append('>');
        for (int idx = startAt; idx < sInfo.length; idx++) {
            sb.append("<OPTION VALUE=\"").append(idx).append('"');
            if (idx == index) {
                sb.append(" SELECTED");
            }
            sb.append('>').append(bundle.getString(sInfo[idx]));
        }
        sb.append("</SELECT>");
        return sb.toString();
    }//getDropDownForArray(String[], int, int, String, String, ResourceBundle)

    /**
     * As the other overload, without an onchange call.
     *
     * @return HTML for the SELECT element
     */
    static String getDropDownForArray(final String[] sInfo,
            final int startAt,
            final int index,
            final String sName,
            final ResourceBundle bundle) {
        return getDropDownForArray(sInfo, startAt, index, sName, null, bundle);
    }//getDropDownForArray(String[], int, int, String, ResourceBundle)
    //-------------------------

    /**
     * Returns HTML markup for the opening HTML tag.
     *
     * @param lang the two-letter language that is put after the <tt>lang</tt>
     * parameter
     * @return valid HTML for an opening HTML tag and DOCType (good practice to
     * have both)
     */
    public static String getHtmlTag(final String lang) {
        return HTML_DOCTYPE + "\n<html lang=\"" + lang + "\""
                + ("iw".equals(lang) || "he".equals(lang) || "ar".equals(lang) ? " dir=\"rtl\"" : "") + ">\n";
    }

    /**
     * Returns HTML markup for the opening HTML5 tag.
     *
     * @param lang the two-letter language that is put after the <tt>lang</tt>
     * parameter
     * @return valid HTML for an opening HTML5 tag
     */
    public static String getHtml5Tag(final String lang) {
        return "<!doctype html>\n<html lang=\"" + lang + "\""
                + ("iw".equals(lang) || "he".equals(lang) || "ar".equals(lang) ? " dir=\"rtl\"" : "") + ">\n";
    }

    /**
     * Returns the generator meta tag naming the product.
     *
     * @return a meta tag specifying who made the product
     */
    public static String getGeneratorMeta() {
        return "<meta name=\"generator\" content=\"connectDaily 5.0.1 http://www.vendor.example/\">\n";
    }

    /**
     * Returns META markup (in an html header) for the content/charset the
     * browser should receive this content in.
     *
     * @return HTTP equiv META tag for how the browser should deal with the page
     */
    public static String getContentType() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset="
                + CalServlet.getCodePage() + "\">";
    }

    /**
     * Generates an HTML head block for an HTML page in java object or printed
     * JSP code.
     * <p>
     * @param sTitle the title to be used (if null no title will be generated)
     * @return valid HTML for the head block
     * @see #getHtmlTag(String)
     */
    public String getHeadBlock(final String sTitle) {
        return getHeadBlock(sTitle, null);
    }//getHeadBlock(String)

    private static Map<String, String> timeStampCache = null; //Avoids a file stat for every page.

    /**
     * Returns a path to a CSS file, with a querystring parameter that
     * identifies the underlying timestamp of the file, so browsers fetch the
     * file again after it changes. Absolute URLs are returned unchanged.
     *
     * @param sCSS relative path to the CSS file
     * @return uri reference to the file, which should have querystring info (if
     * possible) about the last modified date of the underlying file
     */
    public static String getParameterizedStyleSheet(final String sCSS) {
        String sCallingParams = "";
        if (sCSS.indexOf("://") < 0) {
            String timeStamp = null;
            if (timeStampCache == null) {
                timeStampCache = new ConcurrentHashMap<>(32);
            }
            timeStamp = timeStampCache.get(sCSS);
            if (timeStamp == null) {
                final ServletContext context = WebApp.getServletContext();
                final String sPath = context.getRealPath(sCSS.charAt(0) == '/' ? sCSS : ("/" + sCSS));
                long lastModifiedDate = System.currentTimeMillis(); //Default to the current time
                if (sPath != null) {
                    final File file = new File(sPath);
                    if (file.exists()) {
                        lastModifiedDate = file.lastModified();
                    }
                }
                timeStamp = "?timestamp=" + lastModifiedDate;
                timeStampCache.put(sCSS, timeStamp);
            }
            sCallingParams = timeStamp;
        }
        return sCSS + sCallingParams;
    }

    /**
     * Empties the cache of CSS files, as well as the default CSS to help with
     * the issue of editing CSS files.
     */
    public static void dumpCSSCache() {
        defaultCSS = null;
        if (timeStampCache != null) {
            timeStampCache.clear();
        }
    }//dumpCSSCache()

    /**
     * Returns the style sheet link tags for the page.
     *
     * @param sScreenCSS the location of a screen CSS to use (if null the
     * DefaultStyleSheet property will be used)
     * @param sPrintCSS the location of a printer CSS to use (if null the
     * PrintStyleSheet property is used)
     * @param moreCSS additional screen style sheets
     * @return HTML link tags; an empty string if no CSS is set up
     */
    @SuppressWarnings("null")
    public String getCSSBlock(String sScreenCSS, String sPrintCSS, final String... moreCSS) {
        StringBuilder buffer = new StringBuilder(128);
        if (sScreenCSS == null) {
            sScreenCSS = WebApp.getProperty("DefaultStyleSheet");
        }
        if (sScreenCSS != null) {
            buffer.append("<link rel=stylesheet href=\"").append(getParameterizedStyleSheet(sScreenCSS)).append("\" type=\"text/css\">\n");
        }
        if (sPrintCSS == null) {
            sPrintCSS = WebApp.getProperty("PrintStyleSheet");
        }
        if (sPrintCSS != null) {
            buffer.append("<link rel=stylesheet href=\"").append(getParameterizedStyleSheet(sPrintCSS)).append("\" "
                    + "type=\"text/css\" media=\"print\">\n");
        }
        for (String css : moreCSS) {
            buffer.append("<link rel=stylesheet href=\"").append(getParameterizedStyleSheet(css)).append("\" type=\"text/css\">\n");
        }
        return buffer.toString();
    }//getCSSBlock(String, String, String[])

    private static String defaultCSS = null;

    /**
     * Same as {@link #getCSSBlock(String, String, String...)}, but only with
     * the default properties. The result is cached.
     *
     * @return a string with the CSS tags
     * @see #getDefaultCSSBlock(String[])
     */
    public String getDefaultCSSBlock() {
        if (defaultCSS == null) {
            defaultCSS = this.getCSSBlock(WebApp.getProperty("DefaultStyleSheet"),
                    WebApp.getProperty("PrintStyleSheet"));
        }
        return defaultCSS;
    }//getDefaultCSSBlock()

    /**
     * In addition to the default CSS...add some more.
     *
     * @param sExtras the set of additional CSS to load
     * @return a string with the CSS tags
     * @see #getDefaultCSSBlock()
     */
    public String getDefaultCSSBlock(final String... sExtras) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(getDefaultCSSBlock());
        for (String css : sExtras) {
            sb.append("<link rel=stylesheet href=\"").append(getParameterizedStyleSheet(css)).append("\" type=\"text/css\">\n");
        }
        return sb.toString();
    }//getDefaultCSSBlock(String[])

    /**
     * Generates an HTML header/head block for an HTML page in java object or
     * printed JSP code.
     * <p>
     * @param sTitle the title to be used (if null no title will be generated)
     * @param sExtraStuff extra html written verbatim into this block, like in a
     * JSP, this is good for JavaScript
     * @param scStyleSheets additional style sheets to link
     * @return valid HTML for head block
     * @see #getHtmlTag(String)
     */
    public String getHeadBlock(final String sTitle, final String sExtraStuff, final String... scStyleSheets) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("<head>\n");
        sb.append(CalServlet.COMPATIBILITY_OVERRIDE_META);
        sb.append(CalServlet.getContentType()).append('\n');
        sb.append(getDefaultCSSBlock(scStyleSheets));
        sb.append(CalServlet.getGeneratorMeta());
        if (sTitle != null) {
            sb.append("<title>").append(sTitle).append("</title>\n");
        }
        if (sExtraStuff != null) {
            sb.append(sExtraStuff);
        }
        sb.append("\n</head>\n");
        return sb.toString();
    }//getHeadBlock(String, String, String[])
    //----------------------

    /**
     * Get a BODY tag with no attributes
     *
     * @return a body tag to start the body
     */
    public static String getBodyTag() {
        return getBodyTag(null, null);
    }

    /**
     * Get a BODY tag.
     *
     * @param sCSSClass null or the CSS for the body tag
     * @return a body tag to start the body
     */
    public static String getBodyTag(final String sCSSClass) {
        return getBodyTag(sCSSClass, null);
    }

    /**
     * As {@link #getBodyTag(String)}, but passes in additional optional
     * formatting, like 'onload'.
     *
     * @param sCSSClass the CSS class for this body
     * @param sExtraArgs additional commands, most likely things like onload
     * @return a body tag
     */
    public static String getBodyTag(final String sCSSClass, final String sExtraArgs) {
        StringBuffer sb = new StringBuffer(32);
        sb.append("<body");
        if (sCSSClass != null) {
            sb.append(" class=\"").append(sCSSClass).append('"');
        }
        if (sExtraArgs != null) {
            sb.append(' ').append(sExtraArgs);
        }
        sb.append('>');
        return sb.toString();
    }

    /**
     * Returns JavaScript alert code for the request attribute SAVE_STATUS, or
     * an empty string if it is not set.
     *
     * @param request the request that holds the attribute
     * @return JavaScript fragment what reflects the state of writing to the
     * database
     */
    public String getSaveMsg(final javax.servlet.http.HttpServletRequest request) {
        return getSaveMsg(request, null);
    }//getSaveMsg(HttpServletRequest)

    /**
     * Same as {@link #getSaveMsg(javax.servlet.http.HttpServletRequest)}
     * except the supplied default is used when SAVE_STATUS is not set, or is
     * an unrecognized state.
     *
     * @param request the request that the attribute is in
     * @param sDefault if we can't figure out a message, use this
     * @return JavaScript fragment what reflects the state of writing to the DB
     * @see #getSaveMsg(javax.servlet.http.HttpServletRequest)
     */
    public String getSaveMsg(final javax.servlet.http.HttpServletRequest request,
            final String sDefault) {
        final ResourceBundle bundle = getResourceBundle(getNegotiatedLocale(request));
        final String sState = (String) request.getAttribute("SAVE_STATUS");
        String sRet = "";
        if (sState == null) {
            if (sDefault != null) {
                sRet = sDefault;
            }
        } else {
            String sOperation;
            if ("OK".equals(sState)) {
                sOperation = bundle.getString("SaveOK");
            } else if ("RES_WARN".equals(sState)) {
                sOperation = bundle.getString("ResourceConflictsDetected");
            } else if ("DEMO_MODE".equals(sState)) {
                sOperation = bundle.getString("DemoModeNoSave");
            } else if (sDefault == null) {
                sOperation = bundle.getString("SaveErr");
            } else {
                sOperation = sDefault;
            }
            sRet = sOperation;
        }
        return addPageAlert(sRet);
    }//getSaveMsg(HttpServletRequest, String)

    /**
     * Wraps a message in a script that shows it as an alert once the DOM is
     * ready.
     *
     * @param sMsg the message we want in the alert
     * @return "" or an alert templated message that will show the text as a JS
     * dialog box
     */
    public String addPageAlert(final String sMsg) {
        if (StringUtil.isEmpty(sMsg)) {
            return "";
        }
        return "\n<script type=\"text/javascript\">require([\"dojo/domReady!\"],"
                + "function() { alert(\"" + sMsg.replaceAll("\n", "\\\\n").replaceAll("\"", "\\\\\"") + "\"); });"
                + "</script>\n";
    }

    /**
     * Sets an alert message into the request.
     *
     * @param request we will set an attribute into the request, this will
     * normally be written out as an Alert if
     * {@link #getRequestAlert(javax.servlet.http.HttpServletRequest)} is ever
     * called
     * @param alert the alert we want set
     */
    public void setRequestAlert(final HttpServletRequest request, final String alert) {
        request.setAttribute("RequestAlert", alert);
    }

    /**
     * Retrieves a request attribute, which is declared in
     * {@link #setRequestAlert(javax.servlet.http.HttpServletRequest, java.lang.String)
     * }
     *
     * @param request a request that has an attribute for the main alert
     * @return the alert message, which will be "" if it hasn't been set, or an
     * actual alert message (only one per request -- a subsequent call to this
     * method will return ""
     */
    public String getRequestAlert(final HttpServletRequest request) {
        final String alert = (String) request.getAttribute("RequestAlert");
        String retVal = null;
        if (alert == null) {
            retVal = "";
        } else {
            request.removeAttribute("RequestAlert");
            retVal = addPageAlert(alert);
        }
        return retVal;
    }

    /**
     * Gets a state message for the operation; this is a JS function that can be
     * embedded into a page. Call it from your onload() JS function.
     *
     * @param request the request to check for state
     * @param sDefault the default message
     * @return the script, which is blank if no state is set
     */
    public String getStateMsgFunction(final javax.servlet.http.HttpServletRequest request,
            final String sDefault) {
        final ResourceBundle bundle = getResourceBundle(getNegotiatedLocale(request));
        final String sState = (String) request.getAttribute("SAVE_STATUS");
        String sRet = "";
        if (sState != null) {
            String sOperation;
            if ("OK".equals(sState)) {
                sOperation = bundle.getString("SaveOK");
            } else if ("RES_WARN".equals(sState)) {
                sOperation = bundle.getString("ResourceConflictsDetected");
            } else if ("DEMO_MODE".equals(sState)) {
                sOperation = bundle.getString("DemoModeNoSave");
            } else if (sDefault == null) {
                sOperation = bundle.getString("SaveErr");
            } else {
                sOperation = sDefault;
            }
            sRet = "<script type=\"text/javascript\">function stateMessage() {alert('" + sOperation + "');}</script>";
        }
        return sRet;
    }//getStateMsgFunction(HttpServletRequest, String)
    //----------------------

    /**
     * Breaks a URI up into its path parts, as an array. A URI like
     * "/user/_pwdChangeRequired" has components of "user" and
     * "_pwdChangeRequired".
     *
     * @param requestURI the URI (e.g. "/user/_pwdChangeRequired")
     * @return array that breaks out the URI parts
     */
    public static String[] convertURItoArray(final String requestURI) {
        final Vector vc = new Vector(32);
        StringBuffer sbTmp = new StringBuffer();
        char cXchr;
        for (int iCtr = 0, iTop = requestURI.length(); iCtr < iTop; iCtr++) {
            cXchr = requestURI.charAt(iCtr);
            if (cXchr == '/') {
                if (sbTmp.length() > 0) {
                    vc.add(sbTmp.toString());
                    sbTmp.setLength(0); //Clear buffer.
                }
            } else {
                sbTmp.append(cXchr);
            }
        }//for(iCtr)
        if (sbTmp.length() > 0) {
            vc.add(sbTmp.toString());
        }//Get the last element.
        return (String[]) vc.toArray(new String[vc.size()]);
    }//convertURItoArray(String)
    //----------------------

    /**
     * Checks whether a session exists for the request, without creating one.
     *
     * @param request the request that holds the session
     * @return true if there is a valid session, otherwise false
     * @see #getUser(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    public static boolean isSessionActive(final javax.servlet.http.HttpServletRequest request) {
        return (request.getSession(false) != null);
    }//isSessionActive(HttpServletRequest) -----------------

    /**
     * Gets the user object via
     * {@link #getUser(HttpServletRequest, HttpServletResponse, boolean)}; a
     * user whose enabled flag is 0 is returned as null.
     *
     * @param request the servlet request to search for a user object
     * @param response if we need to redirect the user because the current URL is
     * http, that's where the redirect should go; can be null
     * @return the session attribute or a null
     * @see #getUser(HttpServletRequest, HttpServletResponse, boolean)
     */
    public User getUser(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        User utmp = getUser(request, response, false);
        if (utmp != null && utmp.enabled == 0) {
            utmp = null;
        }
        return utmp;
    }//getUser(HttpServletRequest, HttpServletResponse)

    /**
     * Builds the https version of the URL of the request, including the query
     * string, with any explicit port removed.
     *
     * @param request the request to rebuild the URL from
     * @return the secure URL
     */
    protected String getSecureURL(final HttpServletRequest request) {
        StringBuffer sbURL = request.getRequestURL();
        if (request.getQueryString() != null) {
            sbURL.append('?').append(request.getQueryString());
        }
        if (sbURL.toString().startsWith("http:")) {
            sbURL.insert(4, 's');
        }
        if (sbURL.toString().indexOf(':', 6) > 0) {
            //Drop everything from the second colon up to the next slash.
            StringBuffer sbNoPort = new StringBuffer(sbURL.length());
            int colonCount = 0;
            boolean fSkipping = false;
            for (int idx = 0, len = sbURL.length(); idx < len; idx++) {
                char c = sbURL.charAt(idx);
                switch (c) {
                    case '/':
                        fSkipping = false;
                        sbNoPort.append(c);
                        break;
                    case ':':
                        if (++colonCount == 2) {
                            fSkipping = true;
                            break;
                        }
                        sbNoPort.append(c);
                        break;
                    default:
                        if (!fSkipping) {
                            sbNoPort.append(c);
                        }
                        break;
                }
            }
            sbURL = sbNoPort;
        }
        if (WebApp.isHosted()) {
            return getSecureHostedURL(sbURL.toString());
        }
        return sbURL.toString();
    }//getSecureURL(HttpServletRequest)

    /**
     * For hosted sites, tests whether the host answers on SSL; if the handshake
     * fails or the host is unknown, the hosted domain URL is used instead.
     *
     * @param sURL the secure URL
     * @return the URL to redirect to
     */
    private String getSecureHostedURL(String sURL) {
        if (sURL.indexOf("vendor.example") >= 0) {
            return sURL;
        }
        String sTestURL = sURL.substring(0, sURL.indexOf('/', 9) + 1) + "login.html";
        StringBuilder sb = new StringBuilder(sURL.length() + 32);
        sb.append("https://").append(WebApp.getProperty("JDBCUserID")).append('.').append("vendor.example")
                .append(sURL.substring(sURL.indexOf('/', 9)));
        String sHostedURL = sb.toString();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(sTestURL).openConnection();
            conn.connect();
            Thread.sleep(100L);
            conn.disconnect();
        } catch (SSLHandshakeException | UnknownHostException e) {
            sURL = sHostedURL;
        } catch (IOException e) {
            WebApp.log("Testing SSL: " + e.toString());
        } catch (InterruptedException e) {
        }
        return sURL;
    }//getSecureHostedURL(String)

    //----------------------
    /**
     * If we have a session set up, or we have login credentials, get the user
     * object. Otherwise the user is redirected to the login page (if a response
     * is supplied).
     *
     * @param request the servlet request to search for a user object (and
     * possibly credentials)
     * @param response if we need to redirect the user because the current URL is
     * http, that's where the redirect should go; can be null
     * @param publicFlag if true we return a user (or a null) without going
     * through the process of sending a user to a login page, in other words, if
     * this is a request specifically for public information, don't make the
     * user spool up the session/login/stuff.
     * @return the session attribute or a null
     * @see #getUser(HttpServletRequest,
     * HttpServletResponse)
     */
    public User getUser(final HttpServletRequest request,
            final HttpServletResponse response,
            @SuppressWarnings("hiding") final boolean publicFlag)
            throws IOException {
        User currentUser = null;
        AuthenticationProvider authenticateProvider = WebApp.getAuthenticationProvider();
        //Provider flag 128: hosted sites require SSL.
        if (!publicFlag && !request.isSecure()
                && (WebApp.getBooleanProperty("RequireSSL")
                || (WebApp.isHosted() && authenticateProvider.isProviderFlagSet(128)))) {
            if (response != null) {
                if (request.getAttribute("NoRedirect") == null) {
                    response.sendRedirect(getSecureURL(request));
                } else {
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                }
            }
            return null;
        }//if
        final HttpSession session = request.getSession(true);
        final Locale locale = getNegotiatedLocale(request);
        try {
            //Grab any user object as it is in the session
            synchronized (session) {
                currentUser = (User) session.getAttribute("oUser");
            }
        } catch (IllegalStateException e) {
            currentUser = null;
        }
        //If we found one, then use it. Otherwise try to instantiate one...
        if (currentUser == null) {
            if (!publicFlag) {
                LoginResult loginResult = null;
                final ResourceBundle bundle = getResourceBundle(locale);
                //Provider flag 16: container authentication.
                if (authenticateProvider.isProviderFlagSet(16)) {
                    String sLogin = request.getRemoteUser();
                    if (StringUtil.isEmpty(sLogin)) {
                        System.out.println("Using Container authentication, but HttpServletRequest.getRemoteUser() "
                                + "returned invalid value: [" + sLogin + "]");
                    } else {
                        // Ensure lowercase for user login.
                        sLogin = sLogin.toLowerCase(locale);
                        loginResult = authenticateProvider.authenticateUser(sLogin, null, bundle, locale);
                        if (loginResult.getUser() != null) {
                            currentUser = loginResult.getUser();
                        }
                    }
                }
                //Provider flag 64: single sign-on.
                else if (authenticateProvider.isProviderFlagSet(64)) {
                    loginResult = authenticateProvider.authenticateUser(request, bundle, locale);
                    currentUser = loginResult.getUser();
                }
            }//if(!publicFlag)
            if (currentUser != null && !currentUser.isEnabled()) {
                currentUser = null;
            }
            if (currentUser == null) {
                if (publicFlag) {
                    currentUser = WebApp.getPublicUser(request);
                }
                if (currentUser == null) {
                    String redirURL;
                    //Remember where the user was going, so they can be sent there after login.
                    synchronized (session) {
                        redirURL = (String) session.getAttribute("intended_url");
                    }
                    if (request.getMethod().equals("GET") && redirURL == null) {
                        String sQryStr;
                        redirURL = request.getRequestURI();
                        sQryStr = request.getQueryString();
                        if (sQryStr != null) {
                            redirURL += "?" + sQryStr;
                        }
                        synchronized (session) {
                            session.setAttribute("intended_url", redirURL);
                        }//synch
                    }
                    String loginRedir = null;
                    if (request.getParameter("from_login") == null) {
                        ServletContext servletContext = null;
                        try {
                            servletContext = getServletContext();
                        } catch (NullPointerException e) {
                        }
                        if (servletContext != null) {
                            loginRedir = servletContext.getInitParameter("SessionStartURI");
                        }
                        if (loginRedir == null) {
                            loginRedir = "login.html";
                        }
                    } else {
                        if (authenticateProvider.isProviderFlagSet(16)) {
                            loginRedir = "ContainerProviderFailure.html";
                        } else if (authenticateProvider.isProviderFlagSet(64)) {
                            loginRedir = "SingleSignonFailure.html";
                        } else {
                            loginRedir = "cookiesRequired.html";
                        }
                    }//else
                    if (response != null) {
                        if (request.getAttribute("FromMobile") == null) {
                            response.sendRedirect(request.getContextPath() + "/" + loginRedir);
                        } else {
                            response.sendRedirect("MobileLogin.html");
                        }
                        return null;
                    }
                }
            } else {//We have a valid user...update their usage info
                try {
                    String userAgent = request.getHeader("user-agent");
                    currentUser.setLocales(request.getLocales());
                    currentUser.setLastBrowserAndIP(userAgent, request.getRemoteAddr());
                    synchronized (session) {
                        session.setMaxInactiveInterval(WebApp.getIntProperty("SessionTimeoutMinutes", 60) * 60);
                        session.setAttribute("oUser", currentUser);
                    }
                } catch (SQLException e) {
                    WebApp.log("Setting login date/time in getUser()", e);
                }
            }
        }
        return currentUser;
    }//getUser(HttpServletRequest, HttpServletResponse, boolean)
    //----------------------

    /**
     * This method accepts a series of TDs and puts them in columns, filling
     * each column top to bottom.
     *
     * @param items each element in the array list will be a TD-based column
     * @param columnHdr null if no header, otherwise prototype THs that will be
     * duplicated into a new THEAD block.
     * @param columns the number of columns desired
     * @param colspan the number of columns to span (this is per column, so
     * multiply against columns for total)
     * @param sb if null, then we start with a fresh string buffer
     * @return a StringBuffer with the formatted items going into a table
     */
    public static StringBuffer columnizeTableCells(final ArrayList items,
            final String columnHdr,
            final int columns,
            @SuppressWarnings("hiding") final int colspan,
            StringBuffer sb) {
        if (items == null || items.isEmpty()) {
            return sb; //Just punt. No items & we get nothing back.
        }
        //Fewer items than columns: use a single column.
        int effectiveColumns = columns;
        if (items.size() < columns) {
            effectiveColumns = 1;
        }
        if (sb == null) {
            sb = new StringBuffer(1024);
        }
        if (columnHdr != null) {
            sb.append("<THEAD><TR>");
            for (int ctr = 0; ctr < effectiveColumns; ctr++) {
                sb.append(columnHdr);
            }
            sb.append("</TR></THEAD>\n");
        }
        sb.append("<TBODY>");
        int maxRows = items.size() / effectiveColumns
                + (items.size() % effectiveColumns == 0 ? 0 : 1);
        for (int iRow = 0; iRow < maxRows; iRow++) {
            sb.append("<TR>");
            for (int idxCol = 0; idxCol < effectiveColumns; idxCol++) {
                final int iColVal = idxCol * maxRows + iRow;
                if (iColVal < items.size()) {
                    sb.append((String) items.get(iColVal));
                } else {
                    sb.append("<TD COLSPAN=").append(colspan).append(">&nbsp;</TD>");
                }
            }
            sb.append("</TR>\n");
        }
        sb.append("</TBODY>");
        return sb;
    }//columnizeTableCells(ArrayList, String, int, int, StringBuffer)

    /**
     * Write out a preformatted error message for thrown SQL exceptions.
     *
     * @param exc the exception to format
     * @return a formatted error message with help for someone who might
     * actually be looking at this screen
     * @see #sqlExceptionToMessage(SQLException, String, java.util.ResourceBundle)
     */
    public static String sqlExceptionToMessage(final SQLException exc) {
        return sqlExceptionToMessage(exc, null);
    }//sqlExceptionToMessage(SQLException)

    /**
     * Write out a preformatted error message for thrown SQL exceptions.
     *
     * @param exc the exception to format
     * @param sProbCause what we think likely happened
     * @return a formatted error message with help for someone who might
     * actually be looking at this screen
     * @see #sqlExceptionToMessage(SQLException, String, java.util.ResourceBundle)
     */
    public static String sqlExceptionToMessage(final SQLException exc,
            final String sProbCause) {
        final StringBuffer sb = new StringBuffer(512);
        sb.append("<br><br><table width=400 align=center border=\"1\" cellpadding=\"4\"><tr><th>")
                .append("Database Error</th></tr><tr><td>").append("A SQL Exception Ocurred.");
        if (sProbCause != null) {
            sb.append(" The most likely cause is: <B>").append(sProbCause).append("</B>");
        }
        sb.append("</td></tr><tr><td>").append(exc).append("</td></tr>");
        sb.append("</table><br><br>");
        return sb.toString();
    }//sqlExceptionToMessage(SQLException, String)

    /**
     * Write out a preformatted error message for thrown SQL exceptions.
     *
     * @param exc the exception to format
     * @param sProbCause what we think likely happened
     * @param bundle the dictionary for the message captions
     * @return a formatted error message with help for someone who might
     * actually be looking at this screen
     */
    public static String sqlExceptionToMessage(final SQLException exc,
            final String sProbCause,
            final ResourceBundle bundle) {
        StringBuffer sb = new StringBuffer(512);
        sb.append(bundle.getString("DBError")).append("<HR>").append(bundle.getString("SQLErrOccurred"));
        if (sProbCause != null) {
            sb.append(' ').append(bundle.getString("SQLErrProbableCause"));
            MHBuffer buf = new MHBuffer(sb.toString());
            buf.replace("{0}", sProbCause);
            sb = new StringBuffer(buf.toString());
        }
        sb.append("<br><br>");
        /*
         * Format the JDBC error directly, no translation, but convert any entities.
         */
        String sTmp = exc.toString();
        if (sTmp.indexOf("Exception: ") > 0) {
            sTmp = sTmp.substring(sTmp.indexOf(':') + 2);
        }
        htmlEncode(sTmp, sb);
        return sb.toString();
    }//sqlExceptionToMessage(SQLException, String, ResourceBundle)

    /**
     * Generate a combo box for month selection
     *
     * @param sFieldName value of name, and part of id
     * @param month the month of the year; 1-12
     * @param sOnChangeArgs pass in something if you want an "onchange" attribute,
     * like maybe "document.MonthYearForm.submit();" will submit the calendar
     * browse form.
     * @param locale the locale used for the month names
     * @return an formatted SELECT combobox containing the months, with the
     * current one selected
     */
    public static String getMonthDropDown(final String sFieldName,
            final int month,
            final String sOnChangeArgs,
            final Locale locale) {
        final String[] sM = new DateFormatSymbols(locale).getMonths();
        final StringBuffer sb = new StringBuffer(256);
        sb.append("<select id=\"ID").append(sFieldName).append("\" name=\"").append(sFieldName).append('"');
        if (sOnChangeArgs != null) {
            sb.append(" onchange=\"").append(sOnChangeArgs).append('"');
        }
        sb.append('>');
        for (int i = 1; i <= 12; i++) {
            sb.append("<option value=\"").append(i).append('"');
            if (i == month) {
                sb.append(" selected");
            }
            sb.append('>').append(sM[i - 1]);
        }
        sb.append("</select>");
        return sb.toString();
    }//getMonthDropDown(String, int, String, Locale)
    //----------------------

    /**
     * Builds a URL that can be used to switch views, maintaining criteria, such
     * as resources, and as much date info as possible, given the different
     * parameters of what's available from view type to view type.
     *
     * @param request we will parse relevant parameters from here
     * @param sForm the view to switch to; one of Year, Month, Week, Day, List
     * or PlannerView
     * @param locale the locale for the request
     * @return the relative URL of the new view
     */
    public static String getViewTypeRedirectURL(final HttpServletRequest request,
            final String sForm,
            final Locale locale) {
        final StringBuilder out = new StringBuilder(256);
        //Sorted, for the binary search below.
        final String[] sSkipParam = {
            "MonthYear",
            "SelectView",
            "end",
            "offset",
            "start",
            "txtEnd",
            "txtStart",
            "tzID",
            "week",
            "xCriteria",
            "year",};
        SaneDate dEnd = null;
        out.append('?');
        /*
         * Copy over the parameters that are not date related.
         */
        @SuppressWarnings("unchecked")
        Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String sKey = e.nextElement();
            if (Arrays.binarySearch(sSkipParam, sKey) < 0) {
                String sVal = request.getParameter(sKey);
                if ("criteria".equals(sKey)) {
                    out.append(sVal).append('&');
                } else if (sVal != null) {
                    try {
                        sVal = URLEncoder.encode(sVal, "ISO-8859-1");
                    } catch (UnsupportedEncodingException ex) {
                    }
                    out.append(sKey).append('=').append(sVal).append('&');
                }
            }
        }
        /*
         * Work out the start and end dates from whatever date parameters the
         * current view supplied.
         */
        int nYear = -1;
        SaneDate dPivot = new SaneDate();
        dPivot.setLocale(locale == null ? Locale.ENGLISH : locale);
        if (request.getParameter("year") != null) {
            nYear = Integer.parseInt(request.getParameter("year"));
        }
        int iWeek = -1;
        if (request.getParameter("week") != null) {
            iWeek = Integer.parseInt(request.getParameter("week"));
            dPivot = SaneDate.getFirstWeekOfYear(nYear, locale == null ? Locale.ENGLISH : locale);
            if (iWeek > 0) {
                dPivot.add(7 * (iWeek - 1)); //Move to the start of the week.
            }
            dEnd = new SaneDate(dPivot.getJulianDate());
            dEnd.add(6); //Adding 6 days.
        } else if (request.getParameter("MonthYear") != null) {
            /*
             * Calendar browse, in the form yyyy-m.
             */
            String monthYear = request.getParameter("MonthYear");
            if (monthYear.matches("\\d{4}-\\d{1,2}")) {
                int nCalYear = Integer.parseInt(monthYear.substring(0, 4));
                int nCalMonth = Integer.parseInt(monthYear.substring(5));
                dPivot = new SaneDate(nCalYear, nCalMonth, 1);
                dEnd = new SaneDate(dPivot.getJulianDate());
                dEnd.goMonth(1);
                dEnd.add(-1); //Last day of the month
            }
        } else if (request.getParameter("month") != null) {
            int iCalMonth = Integer.parseInt(request.getParameter("month"));
            dPivot = new SaneDate(nYear, iCalMonth, 1);
            dEnd = new SaneDate(dPivot.getJulianDate());
            dEnd.goMonth(1);
            dEnd.add(-1);
        }
        /*
         * Explicit start and end dates override the above.
         */
        if (request.getParameter("start") != null && request.getParameter("start").matches("\\d+")) {
            dPivot = new SaneDate(Integer.parseInt(request.getParameter("start")));
            dEnd = dPivot;
        }
        if (request.getParameter("end") != null) {
            dEnd = new SaneDate(Integer.parseInt(request.getParameter("end")));
        }
        //Anything the user typed in takes precedence.
        try {
            if (request.getParameter("txtStart") != null) {
                dPivot = new SaneDate(request.getParameter("txtStart"), 10);
            }
            if (request.getParameter("txtEnd") != null) {
                dEnd = new SaneDate(request.getParameter("txtEnd"), 10);
            }
        } catch (InvalidDateException ide) {
            //Invalid user input: go with today.
            dPivot = new SaneDate();
            dEnd = new SaneDate();
        }
        if ("Year".equals(sForm)) {
            out.append("year=").append(dPivot.getYear());
            out.insert(0, "ViewYear.html");
        } else if ("Month".equals(sForm)) {
            out.append("year=").append(dPivot.getYear()).append("&month=").append(dPivot.getMonth());
            out.insert(0, WebApp.getProperty("MonthViewType", "ViewNonBannerMonth") + ".html");
        } else if ("Week".equals(sForm)) {
            SaneDate dNow = new SaneDate();
            /*
             * If the range is the whole of the current month, go to the
             * current week instead of the first week of the month.
             */
            if (dPivot.getMonth() == dNow.getMonth()
                    && dPivot.getDay() == 1
                    && dPivot.getYear() == dNow.getYear()
                    && dEnd != null
                    && dEnd.getDay() == dEnd.daysPerMonth()) {
                dPivot = dNow;
                dPivot.resetToStartDow();
            }
            out.append("year=").append(dPivot.getYear()).append("&week=").append(dPivot.getWeek().weekNumber);
            out.insert(0, "ViewWeek.html");
        } else if ("Day".equals(sForm)) {
            out.append("start=").append(dPivot.getJulianDate());
            final String dayView = WebApp.getDayViewName();
            out.insert(0, dayView);
            if (dayView.indexOf("List") > 0) {
                out.append("&span=1");
            }
        } else if ("List".equals(sForm)) {
            /*
             * Coming from the day view, list just that day. Otherwise list the
             * range; within the current month, start today and list 30 days.
             */
            if ("Day".equalsIgnoreCase(request.getParameter("from"))) {
                final String sDay = request.getParameter("start");
                out.append("start=").append(sDay).append("&span=1");
            } else {
                SaneDate dNow = new SaneDate();
                dNow.setLocale(locale);
                if (dPivot.getMonth() == dNow.getMonth() && dPivot.getYear() == dNow.getYear()) {
                    dPivot = dNow;
                    dEnd = new SaneDate(dPivot.getJulianDate() + 30);
                }
                out.append("txtStart=").append(dPivot.toString(10))
                        .append("&start=").append(dPivot.getJulianDate());
                if (dEnd != null) {
                    out.append("&txtEnd=").append(dEnd.toString(10))
                            .append("&end=").append(dEnd.getJulianDate());
                }
            }
            out.insert(0, "ViewList.html");
        } else if ("PlannerView".equals(sForm)) {
            out.append("txtStart=").append(dPivot.toString(10));
            if (dEnd != null) {
                out.append("&txtEnd=").append(dEnd.toString(10));
            }
            out.insert(0, "ViewPlanner.html");
        }
        return out.toString();
    }//getViewTypeRedirectURL(HttpServletRequest, String, Locale)
    //----------------------

    /**
     * Gets a drop down list to set the view type.
     *
     * @param name in the value of the name attribute
     * @param sType the current view type, which is disabled in the list
     * @param sAction if not null, the onchange handler of the list
     * @param bundle the resource bundle holding the user-friendly versions of
     * the names
     * @return a drop-down list for view types
     */
    public static String getViewTypeDropdown(final String name, final String sType, final String sAction, final ResourceBundle bundle) {
        final HTMLSelectElement se = new HTMLSelectElement();
        final String[] sSubView = {"SelectView", "Year", "Month", "Week", "Day", "List", "PlannerView"};
        se.setName(name);
        final String sDayViewName = WebApp.getDayViewName();
        for (int idx = 0; idx < sSubView.length; idx++) {
            if (6 == idx && !WebApp.isFeatureEnabled(Feature.PLANNER_VIEW)) {
                continue;
            }
            //When the day view is a list, List is already covered by Day.
            if (5 == idx && sDayViewName.indexOf("List") > 0) {
                continue;
            }
            String sTVal = bundle.getString(sSubView[idx]);
            if (sTVal.endsWith(":")) {
                sTVal = sTVal.substring(0, sTVal.length() - 1);
            }
            SelectOption so = se.addOption(sSubView[idx], sTVal);
            if (sSubView[idx].equals(sType)
                    || (idx == 4 && "List".equals(sType) && sDayViewName.indexOf("List") > 0)) {
                so.setDisabled(true);
            }
        }
        if (sAction != null) {
            se.addEvent("onchange", sAction);
        }
        return se.toString();
    }//getViewTypeDropdown(String, String, String, ResourceBundle)

    /**
     * Returns a <code>DropDownMenuButton</code>, which will do the same thing
     * as {@link #getViewTypeDropdown(String, String, String, java.util.ResourceBundle)
     * }, but more jazzy.
     *
     * @param name field name we want (will be in the name attribute of the
     * resulting hidden element
     * @param sType the current selected type
     * @param sAction some JavaScript to run when an option is chosen
     * @param bundle the dictionary holding the text for the chosen menu item
     * @return a DropDownButton with link to any view type (except for the
     * current view type, which is greyed out)
     */
    public static DropDownMenuButtonAMD getViewTypeButton(final String name,
            final String sType,
            final String sAction,
            final ResourceBundle bundle) {
        String sToken = "SelectView";
        String sLabel = bundle.getString(sToken).replaceAll(":$","");
        final DropDownMenuButtonAMD ddb = new DropDownMenuButtonAMD(
                "<input ID=\"IDH"
                + name
                + "\" type=hidden name=\""
                + name
                + "\" value=\"" + sToken + "\">"
                + "<table class=MoreTable><tr><td Class=Label>"
                + sLabel
                + "</td><td Class=DownArrow>"
                + CSSIcons.getIcon("down", null, null)
                .setSize("CSSIconSmall")
                .setId("IDddSetViewDown")
                + "</td></tr></table>",
                "IDddSetView");
        ddb.setAttribute("class", "MoreButton PrintInvisible");
        ddb.setAttribute("style", "width: " + (sLabel.length() + 2) + "ex;");
        final String[] sSubView = {"Year", "Month", "Week", "Day", "List", "PlannerView"};
        final String sDayViewName = WebApp.getDayViewName();
        for (int idx = 0; idx < sSubView.length; idx++) {
            if (5 == idx && !WebApp.isFeatureEnabled(Feature.PLANNER_VIEW)) {
                continue;
            }
            if (4 == idx && sDayViewName.indexOf("List") > 0) {
                continue;
            }
            sLabel = bundle.getString(sSubView[idx]);
            if (sLabel.endsWith(":")) {
                sLabel = sLabel.substring(0, sLabel.length() - 1);
            }
            String sAttr = "";
            String sDestClickEvent = "new function() { document.getElementById('IDH" + name + "').value='" + sSubView[idx] + "'; "
                    + (sAction == null ? "" : sAction) + " }";
            if (sSubView[idx].equals(sType)
                    || (idx == 3 && "List".equals(sType) && sDayViewName.indexOf("List") > 0)) {
                sDestClickEvent = null; //i.e., if the current type, remove the action.
                sAttr = "\" style=\" opacity: 0.3;";
            }
            ddb.addOption(sLabel,
                    "ID" + name + "_" + sSubView[idx] + sAttr,
                    sDestClickEvent);
        }//for(idx)
        return ddb;
    }//getViewTypeButton(String, String, String, ResourceBundle)

    /**
     * Returns a combo box of year-month combinations around the given month.
     *
     * @param sFieldName value of name
     * @param month the month of the year; 1-12
     * @param iYr the four-digit year
     * @param sOnChangeArgs pass in something if you want an "onchange"
     * attribute
     * @param locale using this locale for formatting month names
     * @return an formatted SELECT combobox containing the months for the
     * indicated range of years
     * @see #getMonthDropDown(String, int, String, Locale)
     */
    public static String getCombinedMonthYearDropdown(final String sFieldName,
            final int month,
            final int iYr,
            final String sOnChangeArgs,
            final Locale locale) {
        final HTMLSelectElement se = new HTMLSelectElement();
        se.setName(sFieldName);
        if (sOnChangeArgs != null) {
            se.addEvent("onchange", sOnChangeArgs);
        }
        final boolean limitedDropDownRange = WebApp.getBooleanProperty("SelectDateDropdownLimitedRange", false);
        SaneDate dSetStart = new SaneDate(iYr, month, 1);
        final SaneDate dSetEnd = new SaneDate(iYr, month, 1);
        if (limitedDropDownRange) {
            dSetStart.goMonth(-3);
            dSetEnd.goMonth(13);
            final SaneDate dNow = new SaneDate();
            if (dSetStart.after(dNow)) {
                dSetStart = dNow;
            }//If the start is in the future, start from today instead
        } else {
            dSetStart.goMonth(-60);
            dSetEnd.goMonth(120);
        }
        String[] slMName = new DateFormatSymbols(locale).getMonths();
        do {
            se.addOption(dSetStart.getYear() + "-" + dSetStart.getMonth(),
                    slMName[dSetStart.getMonth() - 1] + " "
                    + dSetStart.getYear());
            dSetStart.goMonth(1); //One month at a time
        } while (dSetStart.before(dSetEnd));
        se.setCurrentValue(iYr + "-" + month);
        return se.toString();
    }//getCombinedMonthYearDropdown(String, int, int, String, Locale)

    /**
     * Generate a combo box for year selection.
     * <P>
     * The range starts one year before the earlier of the selected and the
     * current year, and runs ten years past the start, or past the selected
     * year if that is later than the current year.
     *
     * @param sFieldName value of name, and part of id
     * @param iSelYear the default selected year
     * @param sOnChangeArgs if not null, the onchange handler
     * @return an formatted SELECT combobox containing the years
     */
    public static String getYearDropDown(final String sFieldName, final int iSelYear, final String sOnChangeArgs) {
        final StringBuffer sb = new StringBuffer(256);
        final SaneDate dCurrent = new SaneDate();
        sb.append("<SELECT ID=\"ID").append(sFieldName).append("\" NAME=\"").append(sFieldName).append('"');
        if (sOnChangeArgs != null) {
            sb.append(" onchange=\"").append(sOnChangeArgs).append('"');
        }
        sb.append('>');
        int idx = iSelYear < dCurrent.getYear() ? iSelYear - 1 : dCurrent.getYear() - 1, iMax = 10;
        if (iSelYear > dCurrent.getYear()) {
            iMax = iSelYear + 10;
        } else {
            iMax += idx;
        }
        for (iMax += 1; idx < iMax; idx++) {
            sb.append("<OPTION VALUE=\"").append(idx).append('"');
            if (idx == iSelYear) {
                sb.append(" SELECTED");
            }
            sb.append('>').append(idx);
        }
        sb.append("</SELECT>");
        return sb.toString();
    }//getYearDropdown(String, int, String)

    /**
     * Get help button
     *
     * @param sPage the page-id to be linked to
     * @param iFontSize how large the font size
     * @param bundle the bundle used to find localized help captions
     * @return help link
     */
    public static String getHelpLink(final String sPage, final int iFontSize, final ResourceBundle bundle) {
        return getHelpLink(sPage, iFontSize, bundle, null);
    }

    /**
     * Get help button, which is a link.
     *
     * @param sPage the page-id to be linked to
     * @param iFontSize how large the font size
     * @param bundle the bundle used to find localized help captions
     * @param request if non-null syncs up URL reference with context so relative
     * things don't break
     * @return help link
     */
    public static String getHelpLink(final String sPage,
            final int iFontSize,
            final ResourceBundle bundle,
            final HttpServletRequest request) {
        StringBuffer sb = new StringBuffer(256);
        sb.append("<A Class=IconLink HREF=\"");
        if (request != null) {
            sb.append(request.getContextPath()).append('/');
        }
        sb.append("manual/en/pageFinder.html?page=").append(sPage).append("\" TARGET=\"_HELP_")
                .append(System.currentTimeMillis()).append("\" TITLE=\"").append(bundle.getString("Help")).append("\">");
        sb.append(Icons.getImageTag("help", iFontSize, bundle.getString("Help"), request))
                .append("</A>");
        return sb.toString();
    }//getHelpLink(String, int, ResourceBundle, HttpServletRequest)

    /**
     * Same as {@link #getHelpLink(String, int, java.util.ResourceBundle)}, but
     * uses CSS icons instead.
     *
     * @param sPage the page-id to be linked to
     * @param sCSSSize which icon size value to use
     * @param bundle the bundle used to find localized help captions
     * @return help link
     */
    public static CSSIcons.CSSIcon getCssHelpLink(final String sPage,
            final String sCSSSize,
            final ResourceBundle bundle) {
        return getCssHelpLink(sPage, sCSSSize, bundle, null);
    }//getCssHelpLink(String, String, ResourceBundle)

    /**
     * More advanced help renderer.
     *
     * @param sPage the page-id to be linked to
     * @param sCSSSize which icon size value to use
     * @param bundle the bundle used to find localized help captions
     * @param req syncs up URL reference with context so relative things don't
     * break
     * @return help link
     */
    public static CSSIcons.CSSIcon getCssHelpLink(final String sPage,
            final String sCSSSize,
            final ResourceBundle bundle,
            final HttpServletRequest req) {
        final CSSIcons.CSSIcon si = CSSIcons.getLinkIcon(
                "help",
                ((req == null) ? "" : (req.getContextPath() + "/")) + "manual/en/pageFinder.html?page=" + sPage + "\" target=\"_blank",
                bundle.getString("Help"));
        si.setSize(sCSSSize);
        return si;
    }//getCssHelpLink(String, String, ResourceBundle, HttpServletRequest)
    //----------------------

    /**
     * Gets the localized mail template.
     *
     * @param sFile the file name you are looking for
     * @param locale the locale of the template
     * @param bundle the dictionary used for the template
     * @return the mail template
     */
    public String getMailTemplate(String sFile, Locale locale, ResourceBundle bundle) {
        return CalHelper.getMailTemplate(sFile, locale, getServletContext(), bundle);
    }

    // <editor-fold defaultstate="collapsed" desc="HTML content functions">
    /**
     * Reads the site help file matching the requested page from the
     * SiteHelpPath folder, in the language of the locale, falling back to the
     * default locale.
     *
     * @param request the request whose URI names the page
     * @param loc the locale of the user
     * @return the help file content, or "" if none
     */
    public static String getSiteHelp(javax.servlet.http.HttpServletRequest request,
            java.util.Locale loc) {
        String sHelpDirPath = WebApp.getProperty("SiteHelpPath");
        if (sHelpDirPath == null) {
            return "";
        }
        if (!sHelpDirPath.endsWith(File.separator)) {
            sHelpDirPath += File.separator;
        }
        MHBuffer effPath = new MHBuffer(request.getRequestURI());
        if (request.getContextPath().length() > 0) {
            effPath.replace(request.getContextPath(), "");
        }
        if ('/' != File.separatorChar) {
            effPath.replace('/', File.separatorChar);
        }
        String helpPath = sHelpDirPath + loc.getLanguage() + effPath.toString();
        File sTryHelpFile = new File(helpPath);
        //In the event there is no local language help, use the default locale
        if (!sTryHelpFile.exists() && !loc.equals(Locale.getDefault())) {
            helpPath = sHelpDirPath + Locale.getDefault().getLanguage() + effPath.toString();
            sTryHelpFile = new File(helpPath);
        }
        String sRet = "";
        if (sTryHelpFile.exists()) {
            try {
                try (InputStream is = Files.newInputStream(sTryHelpFile.toPath())) {
                    sRet = StreamUtils.streamToString(is);
                }
            } catch (IOException ioe) {
                WebApp.log("Reading file [" + helpPath + "]", ioe);
            }
        }
        return sRet;
    }//getSiteHelp(HttpServletRequest, Locale)

    /**
     * Loads an instructions file from /instructions; ".html" is appended
     * unless the name already contains ".htm".
     *
     * @param sResource name of the resource
     * @param locale locale of consumer
     * @param bundle resource bundle
     * @param ctx servlet context for the web application serving this request
     * @return the instructions HTML, if found, otherwise null
     */
    public static String getInstructions(final String sResource,
            final Locale locale,
            final ResourceBundle bundle,
            final ServletContext ctx) {
        return CalHelper.getResourceText("/instructions", ((sResource.indexOf(".htm") > 0) ? sResource : (sResource + ".html")), locale, ctx, bundle);
    }//getInstructions(String, Locale, ResourceBundle, ServletContext)

    /**
     * Instance cover using this servlet's context.
     *
     * @param sResource name of the resource
     * @param locale locale of consumer
     * @param bundle resource bundle, mostly used to help find the template
     * locale-name
     * @return the instructions HTML, if found, otherwise null
     */
    public String getInstructions(final String sResource,
            final Locale locale,
            final ResourceBundle bundle) {
        return CalHelper.getResourceText("/instructions", ((sResource.indexOf(".htm") > 0) ? sResource : (sResource + ".html")), locale, getServletContext(), bundle);
    }//getInstructions(String, Locale, ResourceBundle)

    /**
     * As {@link #getFooter(String, Locale, ResourceBundle)} for the internal
     * header file.
     *
     * @param locale the locale this content should be used for
     * @param bundle the bundle to be used for replacing color parameters
     * @return the static header HTML file, or "" if none
     */
    public String getInternalHeader(final Locale locale, final ResourceBundle bundle) {
        String sHdr = CalHelper.getResourceText("/custom", "internalHeader.html", locale, getServletContext(), bundle);
        if (sHdr == null) {
            sHdr = "";
        }
        return sHdr;
    }//getInternalHeader(Locale, ResourceBundle)

    /**
     * Intended to get the custom footer HTML, but a cover outside of this class
     * is ok.
     *
     * @param sFileName name of the file, such as footer.html
     * @param locale the locale this content should be used for
     * @param bundle the bundle to be used for replacing color parameters
     * @return the template HTML file (probably what content for a footer, but
     * could be whatever if you asked for it)
     */
    public String getFooter(final String sFileName, final Locale locale, final ResourceBundle bundle) {
        return CalHelper.getResourceText("/custom", sFileName, locale, getServletContext(), bundle);
    }//getFooter(String, Locale, ResourceBundle)

    /**
     * Just a public cover for internal use methods of getHeader()
     *
     * @param sFileName name of the file, such as footer.html
     * @param locale the locale this content should be used for
     * @param bundle the bundle to be used for replacing color parameters
     * @return the template HTML file (probably what content for a header, but
     * could be whatever if you asked for it)
     */
    public String getHeaderFooter(final String sFileName, final Locale locale, final ResourceBundle bundle) {
        return getHeader(null, sFileName, locale, bundle);
    }

    /**
     * Loads a custom header template, adds timestamps to its style sheet
     * links, adds the Dijit CSS before the closing head tag and adds the
     * "plain" class to the BODY tag.
     *
     * @param request (can be null) used for the context path
     * @param sFileName the header filename
     * @param locale the locale this content should be used for
     * @param bundle the bundle to be used for replacing color parameters
     * @return HTML data that is the header page, or null if not found
     */
    public String getHeader(final HttpServletRequest request, final String sFileName, final Locale locale, final ResourceBundle bundle) {
        String sGallWop = CalHelper.getResourceText("/custom", sFileName, locale, getServletContext(), bundle);
        if (sGallWop == null) {
            return null;
        }
        Pattern pCSSction = Pattern.compile("(?i)HREF=\"(.*\\.css)\"");
        String sRep = (request == null) ? "/" : (request.getContextPath() + '/');
        Matcher mCSSction = pCSSction.matcher(sGallWop);
        while (mCSSction.find()) {
            String sCSSRef = mCSSction.group(1);
            //Strip the context path, if present, so the reference is relative.
            int nCSSStart = -1;
            if (sRep.length() > 1) {
                nCSSStart = sCSSRef.lastIndexOf(sRep);
            }
            if (nCSSStart >= 0) {
                sCSSRef = sCSSRef.substring(nCSSStart + sRep.length());
            }
            String sModCSSRef = getParameterizedStyleSheet(sCSSRef);
            if (!sCSSRef.equals(sModCSSRef)) {
                sGallWop = sGallWop.replaceAll(sCSSRef, sModCSSRef);
            }
        }//while pCSSLocator
        sGallWop = sGallWop.replaceAll(
                "(?i)</HEAD>",
                getDijitCSS() + "</head>");
        String sBodyRegex = "(?i)<BODY(.*(\\sCLASS=\"*\\w*+\\\"*))*(.*)>";
        Pattern bodyClassWhole = Pattern.compile(sBodyRegex);
        Matcher bodyClassHunter = bodyClassWhole.matcher(sGallWop);
        if (bodyClassHunter.find()) {
            String sClass = bodyClassHunter.group(2);
            if (sClass != null && sClass.length() > 0) {
                //Append "plain" to the existing class.
                String sClassVal = sClass.substring(sClass.indexOf('=') + 1);
                if (sClassVal.charAt(0) == '"') {
                    sClassVal = sClassVal.substring(1, sClassVal.length() - 1);
                }
                sClassVal = "\"" + sClassVal + " " + "plain" + "\"";
                sGallWop = sGallWop.replaceAll(sClass, " CLASS=" + sClassVal);
            } else {
                //No class: insert one right after "<BODY".
                final String sGWPatch = bodyClassHunter.group(0);
                StringBuilder sbTmp = new StringBuilder(sGWPatch);
                sbTmp.insert(5, " CLASS=\"plain\"");
                sGallWop = sGallWop.replace(sGWPatch, sbTmp.toString());
            }
        }//find()
        return sGallWop;
    }//getHeader(HttpServletRequest, String, Locale, ResourceBundle)
    // </editor-fold>

    /**
     * Returns an RSS LINK tag for the view, built from the request attributes
     * "Title" and "Criteria" (in the form name=value).
     *
     * @see #addRSSLinkToHeader(java.lang.String, javax.servlet.http.HttpServletRequest, java.util.ResourceBundle)
     * @param request the calling request, which has the attributes to help us
     * build up the info included in the LINK tag
     * @param bundle the dictionary used for the link title
     * @return a link tag
     */
    public static String getRSSLinkTag(final HttpServletRequest request,
            final ResourceBundle bundle) {
        MessageFormat msgExportTitle = new MessageFormat(bundle.getString("RSSTitle"));
        StringBuffer sb = new StringBuffer(128);
        sb.append("\t<LINK rel=\"alternate\" title=\"");
        CalServlet.htmlEncode(msgExportTitle.format(new Object[]{request.getAttribute("Title")}, new StringBuffer(),
                null).toString(), sb);
        sb.append("\" href=\"").append(WebApp.getURLBase(request)).append("rss/");
        String sCriteria = (String) request.getAttribute("Criteria");
        int iCriteriaBreak = sCriteria.indexOf('=');
        sb.append(sCriteria.substring(0, iCriteriaBreak)).append('/')
                .append(sCriteria.substring(iCriteriaBreak + 1)).append(".xml");
        sb.append("\" type=\"application/rss+xml\">\n");
        return sb.toString();
    }//getRSSLinkTag(HttpServletRequest, ResourceBundle)

    /**
     * Decides whether robots may index a view of the given date: the date must
     * be on or after the start of the week containing the first of the current
     * month, and less than 183 days after it.
     *
     * @param dPivot the date we are looking at
     * @return true if the consumer is free to index the date
     */
    public static boolean shouldRobotsIndex(final SaneDate dPivot) {
        boolean fRet = false;
        if (dPivot != null) {
            final Calendar cNowish = Calendar.getInstance();
            final int jToday = dPivot.getJulianDate();
            final SaneDate dStartBoundry = new SaneDate(cNowish.get(Calendar.YEAR), cNowish.get(Calendar.MONTH) + 1, 1);
            dStartBoundry.setLocale(Locale.US);
            dStartBoundry.resetToStartDow();
            final int jStartBoundries = dStartBoundry.getJulianDate();
            fRet = (jToday >= jStartBoundries
                    && ((jToday - jStartBoundries) < 183));
        }
        return fRet;
    }//shouldRobotsIndex(SaneDate)

    /**
     * Adds a meta noindex, nofollow tag to the page being processed, unless
     * the date may be indexed.
     *
     * @param sHTMLProd the HTML data that forms the content of the page
     * @param dStart the date of the view; if null the tag is always added
     * @see #shouldRobotsIndex(SaneDate)
     * @return content with the meta header added when appropriate
     */
    public static String addRobotsMetaForView(final String sHTMLProd, final SaneDate dStart) {
        if (sHTMLProd == null) {
            return sHTMLProd;
        }
        int headEndIdx = sHTMLProd.indexOf("</head>");
        if (headEndIdx <= 0) {
            headEndIdx = sHTMLProd.indexOf("</HEAD>");
        }
        boolean shouldIndex = false;
        if (headEndIdx > 0 && dStart != null) {
            shouldIndex = CalServlet.shouldRobotsIndex(dStart);
        }
        if (headEndIdx > 0 && !shouldIndex) {
            final StringBuilder sbRet = new StringBuilder(sHTMLProd.length() + 128);
            sbRet.append(sHTMLProd);
            sbRet.insert(headEndIdx, CalServlet.NO_ROBOTS_META);
            return sbRet.toString();
        }
        return sHTMLProd;
    }//addRobotsMetaForView(String, SaneDate)

    /**
     * Adds an RSS link for the view to the page head, if anonymous data export
     * is available.
     *
     * @param sHTMLProd the HTML data that forms the content of the page
     * @param request the calling request, which has the attributes to help us
     * build up the info included in the LINK tag
     * @param bundle the dictionary used for the link title
     * @return content with the RSS link tag added
     * @see #getRSSLinkTag(javax.servlet.http.HttpServletRequest,
     * java.util.ResourceBundle)
     */
    public static String addRSSLinkToHeader(final String sHTMLProd,
            final HttpServletRequest request,
            final ResourceBundle bundle) {
        if (sHTMLProd == null || !WebApp.isFeatureAvailable(Feature.ANONYMOUS_DATA_EXPORT)) {
            return sHTMLProd;
        }
        int headEndIdx = 0;
        headEndIdx = sHTMLProd.indexOf("</head>");
        if (headEndIdx <= 0) {
            headEndIdx = sHTMLProd.indexOf("</HEAD>");
        }
        if (headEndIdx <= 0) {
            return sHTMLProd;
        }
        StringBuffer sbRet = new StringBuffer(sHTMLProd);
        sbRet.insert(headEndIdx, CalServlet.getRSSLinkTag(request, bundle));
        return sbRet.toString();
    }//addRSSLinkToHeader(String, HttpServletRequest, ResourceBundle)

    /**
     * From the 'Accept-Encoding' HTTP header value, create the output stream;
     * if enabled, the output is compressed.
     *
     * @param request the servlet request
     * @param response the object with the output stream
     * @return the output stream
     */
    @Override
    public OutputStream getOutputStream(final HttpServletRequest request, final HttpServletResponse response)
            throws java.io.IOException {
        String sEncoding = request.getHeader("Accept-Encoding");
        OutputStream out = response.getOutputStream();
        if (sEncoding != null && WebApp.isGZIPEnabled()) {
            if (sEncoding.indexOf("x-gzip") >= 0) {
                response.setHeader("Content-Encoding", "x-gzip");
                out = new GZIPOutputStream(out);
            } else if (sEncoding.indexOf("gzip") >= 0) {
                response.setHeader("Content-Encoding", "gzip");
                out = new GZIPOutputStream(out);
            } else if (sEncoding.indexOf("deflate") >= 0) {
                response.setHeader("Content-Encoding", "deflate");
                out = new DeflaterOutputStream(out);
            }
        }
        return out;
    }//getOutputStream(HttpServletRequest, HttpServletResponse)

    /**
     * Returns a UTF-8 print writer on the response output stream, without
     * compression or autoflush.
     *
     * @param response the servlet response
     * @return a print writer
     * @throws IOException if something odd happens
     * @see #getPrintWriter(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public PrintWriter getPrintWriter(final HttpServletResponse response) throws java.io.IOException {
        final PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(response.getOutputStream(), CalServlet.getCodePage()),
                false);
        return pw;
    }//getPrintWriter(HttpServletResponse)

    /**
     * From the 'Accept-Encoding' HTTP header value, create a UTF-8 print
     * writer; if enabled, the output is compressed.
     *
     * @param request the servlet request
     * @param response the object with the output stream
     * @return the output writer object
     * @throws IOException if something odd happens
     * @see #getPrintWriter(HttpServletResponse)
     */
    public PrintWriter getPrintWriter(final HttpServletRequest request, final HttpServletResponse response)
            throws java.io.IOException {
        final PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(getOutputStream(request, response), CalServlet.getCodePage()));
        return pw;
    }//getPrintWriter(HttpServletRequest, HttpServletResponse)
    //----------------------

    /**
     * A null value handler. Note that this method also treats a zero length
     * string (i.e., "") as missing.
     *
     * @param sInput the possibly null string we would like to set
     * @param sDefault the item to set if sInput is null or empty
     * @return sInput if it is non-empty, otherwise sDefault
     * @see StringUtil#isEmpty(java.lang.String)
     */
    public static String NVL(final String sInput, final String sDefault) {
        if (sInput == null || sInput.length() == 0) {
            return sDefault;
        }
        return sInput;
    }//NVL(String, String)

    /**
     * Checks whether a resource exists. URLs are fetched with a GET request;
     * other paths are looked up in the servlet context.
     *
     * @param sPath the URL or context path of the item to look up
     * @param ctx the servlet context, which is used for looking up resources
     * @return <code>true</code> if a resource exists; <code>false</code>
     * otherwise
     * @throws java.io.IOException
     */
    @SuppressWarnings("unused")
    public static boolean checkFileExists(String sPath, final ServletContext ctx)
            throws java.io.IOException {
        if (sPath == null || sPath.length() == 0) {
            return false;
        }
        boolean fExists = false;
        if (sPath.indexOf("://") > 0) {
            /*
             * This is a remote item...
             */
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) ((new URL(sPath)).openConnection());
                conn.addRequestProperty("User-Agent", "Mozilla/5.0 (compatible; connectDaily 5.0.1; http://www.vendor.example/)");
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpServletResponse.SC_OK) {
                    fExists = true;
                }
            } catch (IOException ioe) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            if (sPath.charAt(0) != '/') {
                sPath = "/" + sPath;
            }
            /*
             * The real path is null when the resource is inside a .war/.jar.
             */
            String sRealPath = ctx.getRealPath(sPath);
            if (sRealPath == null) {
                InputStream ctxStream = null;
                try {
                    ctxStream = ctx.getResourceAsStream(sPath);
                    fExists = (ctxStream != null);
                } catch (IllegalArgumentException iae) {
                } finally {
                    StreamUtils.close(ctxStream);
                }
            } else {
                fExists = new File(sRealPath).exists();
            }
        }
        return fExists;
    }//checkFileExists(String, ServletContext)

    /**
     * Utility method to tell use what Dijit CSS files are required to run our
     * Dijit forms.
     *
     * @return a 2 element string array
     */
    public static String[] getDijitCSSFiles() {
        return new String[]{
            "scripts/5.0.1/dijit/themes/dijit.css",
            "scripts/5.0.1/dijit/themes/plain/plain.css",};
    }//getDijitCSSFiles()

    /**
     * Writes a style block with import directives for the Dijit CSS files,
     * plus any additional files.
     *
     * @param sMoreCSS additional files, relative to the scripts folder, to
     * import
     * @return a style block with CSS import directives
     */
    @SuppressWarnings("null")
    public static String getDijitCSS(final String... sMoreCSS) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("\n<style type=\"text/css\">\n");
        sb.append("@import url(\"scripts/")
                .append("5.0.1")
                .append("/dijit/themes/dijit.css\");\n")
                .append("@import url(\"scripts/")
                .append("5.0.1")
                .append("/dijit/themes/plain/plain.css\");\n");
        for (String s : sMoreCSS) {
            sb.append("@import url(\"scripts/")
                    .append("5.0.1")
                    .append('/').append(s).append("\");\n");
        }
        sb.append("</style>\n");
        return sb.toString();
    }//getDijitCSS()
    //----------------------

    /**
     * Returns a script that sets up the <code>dijit</code> date and time text
     * boxes.
     *
     * @param loc the locale the user is running in
     * @param moreStuff more modules you're requiring via this call...
     * @return the setup script
     */
    public static String getDijitDateScript(final Locale loc,
            final String... moreStuff) {
        DijitForm df = new DijitForm(loc);
        df.setScriptPath("scripts/5.0.1/");
        df.addLayerFile("dijit/MHSdijit.js");
        df.addRequire("dijit.form.DateTextBox");
        df.addRequire("dijit.form.TimeTextBox");
        for (String sMoreStuff : moreStuff) {
            df.addRequire(sMoreStuff);
        }
        return df.getJavaScript();
    }//getDijitDateScript(Locale, String[])

    /**
     * Returns a script that sets up the <code>dijit</code> rich text editor.
     *
     * @param loc the locale the user is running in
     * @param moreStuff more modules you're requiring via this call...
     * @return the setup script
     */
    public static String getDijitEditorScript(final Locale loc,
            final String... moreStuff) {
        DijitForm df = new DijitForm(loc);
        df.setScriptPath("scripts/5.0.1/");
        df.addLayerFile("dijit/MHSdijit.js");
        df.addLayerFile("dijit/MHSdijitEdit.js");
        for (String sMoreStuff : moreStuff) {
            df.addRequire(sMoreStuff);
        }
        return df.getJavaScript();
    }//getDijitEditorScript(Locale, String[])

    private static final String[] DATE_REQUIRES = new String[]{
        "dojo/i18n",
        "dijit/registry",
        "dijit/form/DateTextBox",
        "dijit/form/TimeTextBox",};

    /**
     * AMD version of {@link #getDijitDateScript(java.util.Locale, java.lang.String[])}.
     *
     * @param loc the locale the user is running in
     * @param moreStuff more modules you're requiring via this call...
     * @return the setup script
     */
    public static String getDijitDateScriptAMD(final Locale loc, final String... moreStuff) {
        DijitFormAMD df = new DijitFormAMD(loc);
        df.setScriptPath("scripts/5.0.1/");
        df.addLayerFile("dijit/MHSdijit.js");
        df.addRequires(CalServlet.DATE_REQUIRES);
        df.addRequires(moreStuff);
        return df.getJavaScript();
    }//getDijitDateScriptAMD(Locale, String[])

    /**
     * AMD version of {@link #getDijitEditorScript(java.util.Locale, java.lang.String[])};
     * also requires the date modules.
     *
     * @param loc the locale the user is running in
     * @param moreStuff more modules you're requiring via this call...
     * @return the setup script
     */
    public static String getDijitEditorScriptAMD(final Locale loc,
            final String... moreStuff) {
        DijitFormAMD df = new DijitFormAMD(loc);
        df.setScriptPath("scripts/5.0.1/");
        df.addRequire("dijit/registry");
        df.addLayerFile("dijit/MHSdijit.js");
        df.addLayerFile("dijit/MHSdijitEdit.js");
        df.addRequires(CalServlet.DATE_REQUIRES);
        df.addRequires(moreStuff);
        return df.getJavaScript();
    }//getDijitEditorScriptAMD(Locale, String[])

    /**
     * Returns a script that just sets up the basic <code>dijit</code> layer,
     * plus any requested modules.
     *
     * @param loc the locale the user is running in
     * @param moreStuff more modules you're requiring via this call...
     * @return the setup script
     */
    public static String getDijitScript(final Locale loc,
            final String... moreStuff) {
        DijitForm df = new DijitForm(loc);
        df.setScriptPath("scripts/5.0.1/");
        df.addLayerFile("dijit/MHSdijit.js");
        for (String sMoreStuff : moreStuff) {
            df.addRequire(sMoreStuff);
        }
        return df.getJavaScript();
    }//getDijitScript(Locale, String[])

    /**
     * AMD version of {@link #getDijitScript(java.util.Locale, java.lang.String[])};
     * the arguments must be proper Dojo modules.
     *
     * @param loc the locale the user is running in
     * @param moreStuff more modules you're requiring via this call...
     * @return the setup script
     */
    public static String getDijitScriptAMD(final Locale loc,
            final String... moreStuff) {
        DijitFormAMD df = new DijitFormAMD(loc);
        df.setScriptPath("scripts/5.0.1/");
        df.addLayerFile("dijit/MHSdijit.js");
        df.addRequires(moreStuff);
        return df.getJavaScript();
    }//getDijitScriptAMD(Locale, String[])
    //----------------------

    /**
     * Returns the approved-only filter for event listings.
     * <p>
     * If the "approved" parameter is given, it decides ("1" is true).
     * Otherwise, users who are not logged in see approved events only, and
     * logged in users do when the ShowApprovedOnly property is set.</p>
     *
     * @param request we will check the status of the "approved" parameter
     * @param oUser may be null
     * @return null for no filter, otherwise the approved flag
     */
    public static Boolean getApprovedFlag(final HttpServletRequest request, final User oUser) {
        Boolean fApprovedOnlyFlag = null; //All events
        String sApproved = request.getParameter("approved");
        if (sApproved == null) {
            boolean fSessionLogin = (oUser != null && oUser.enabled == 1);
            if (fSessionLogin) {
                if (WebApp.getBooleanProperty("ShowApprovedOnly")) {
                    fApprovedOnlyFlag = Boolean.TRUE;
                }
            } else {
                fApprovedOnlyFlag = Boolean.TRUE; //Approved only
            }
        } else {
            fApprovedOnlyFlag = "1".equals(sApproved);
        }
        return fApprovedOnlyFlag;
    }//getApprovedFlag(HttpServletRequest, User)

    /**
     * Gets a CSS icon that toggles the display of a block on and off.
     *
     * @param sHideMeID This is the BLOCK that you want to turn off display
     * (CSS "display:none" and "display:block") using a single link. This is
     * also combined with "IDImg" to get the ID of the icon element.
     * @param sHelp (e.g. "Click here to hide/show something") the icon title
     * @param fExpand if true the icon starts as "expand", otherwise as
     * "collapse"
     * @param fActive Enable this toggle, or disable it (ghost it out)
     * @return the toggle icon
     */
    protected static CSSIcons.CSSIcon getToggleTag(final String sHideMeID, final String sHelp,
            final boolean fExpand, final boolean fActive) {
        CSSIcons.CSSIcon si = CSSIcons.getIcon(
                (fExpand ? "expand" : "collapse"),
                (!fActive ? null : ("new function() "
                        + "{\tvar sClass,myDiv=document.getElementById('" + sHideMeID + "');"
                        + "\tif (myDiv.style.display=='none') {"
                        + "\t\t\tmyDiv.style.display='block';"
                        + "\t\t\tsClass='" + CSSIcons.getCssClass("collapse", "CSSIconSmall") + "';"
                        + "\t\t\t\t\t"
                        + "} else {"
                        + "\t\t\tmyDiv.style.display='none';"
                        + "\t\t\tsClass='" + CSSIcons.getCssClass("expand", "CSSIconSmall") + "';"
                        + "\t\t}"
                        + "\trequire(['dojo/dom-class'],function(domClass) { domClass.replace(document.getElementById('IDImg" + sHideMeID + "'),sClass); });"
                        + "}")
                ), sHelp, "CSSIconSmall");
        si.setId("IDImg" + sHideMeID);
        if (!fActive) {
            si.setAttribute("style", "cursor: default;");
            si.setDisabled();
        }
        return si;
    }//getToggleTag(String, String, boolean,boolean)

    /**
     * Convenience setting for an active toggle that starts expanded.
     *
     * @param sHideMeID This is the BLOCK you want to turn off/on
     * @param sHelp (e.g. "Click here to hide/show something")
     */
    protected static CSSIcons.CSSIcon getToggleTag(final String sHideMeID, final String sHelp) {
        return getToggleTag(sHideMeID, sHelp, true, true);
    }//getToggleTag(String, String)

    /**
     * Checks if this is coming from a mobile page.
     *
     * @param request the web page request
     * @return true if this is from a mobile page
     */
    protected static boolean isMobile(final HttpServletRequest request) {
        boolean fMobile = false;
        if ("1".equals(request.getParameter("from_mobile")) || "1".equals(request.getParameter("mobile"))
                || "yes".equalsIgnoreCase((String) request.getAttribute("FromMobile"))) {
            fMobile = true;
        }
        return fMobile;
    }//isMobile(HttpServletRequest)

    /**
     * Method to standardize the messaging of how many items exist as a limitation
     * on how many are allowed.
     *
     * @param iCode 32768 for calendars, 32771 for resources, 32772 for event
     * types
     * @param bundle the dictionary for the returning information
     * @param oUser we need the user to be able to see if they should be pitched
     * that they can go purchase an upgrade
     * @return null if no limitation has been hit
     */
    public static String getMaxMessage(final int iCode, final ResourceBundle bundle, final User oUser) {
        int iTotal = 0, iAllow = 1;
        String sSingular = null, sPlural = null;
        Feature feature = null;
        switch (iCode) {
            case 32768:
                List lCals = calendar.getItems();
                iTotal = lCals.size();
                iAllow = WebApp.getLicensingModel().getMaxCalendars();
                sSingular = "Calendar";
                sPlural = "Calendars";
                feature = Feature.MULTIPLE_CALENDARS;
                break;
            case 32771:
                iTotal = resource.getActiveCount();
                iAllow = WebApp.getLicensingModel().getMaxResources();
                sSingular = "Resource";
                sPlural = "Resources";
                feature = (iTotal > 10) ? Feature.RESOURCE_UNLIMITED_RESOURCES : Feature.RESOURCES;
                break;
            case 32772:
                List lCalTypes = calitemtypes.getItems();
                iTotal = lCalTypes.size();
                iAllow = WebApp.getLicensingModel().getMaxEventTypes();
                sSingular = "ItemType";
                sPlural = "ItemTypes";
                feature = Feature.BASIC_FEATURESET;
                break;
        }//switch
        String sRetVal = null;
        if (iTotal > iAllow) {
            final StringBuffer sbTmp = new StringBuffer(1024);
            new MessageFormat(bundle.getString("NumberLimited"))
                    .format(new Object[]{iTotal, bundle.getString(sPlural), iAllow, bundle.getString(sSingular)},
                            sbTmp,
                            null);
            final AbstractLicensingModel alm = WebApp.getLicensingModel();
            if (oUser.checkSystemSecurity("tok_EditConfig")) {
                if (alm instanceof ComponentLicensingModel) {
                    sbTmp.append(' ');
                    new MessageFormat(bundle.getString("TrialOrPurchaseFeature"))
                            .format(new Object[]{"ComponentLicensedFeature.html?feature=" +
                                feature.toString(),
                                bundle.getString("Feature." + feature.toString())},
                                    sbTmp,
                                    null);
                } else if (alm instanceof FiveOLicensingModel) {
                    sbTmp.append(' ');
                    new MessageFormat(bundle.getString("UpgradeRequired"))
                            .format(new Object[]{WebApp.getBrandingProperties().getProperty("VendorName")},
                                    sbTmp,
                                    null);
                }
            }//if(tok_EditConfig)
            sRetVal = sbTmp.toString();
        }
        return sRetVal;
    }//getMaxMessage(int, ResourceBundle, User)

    /**
     * Creates the markup for a Dijit dialog holding the given content, plus a
     * script that shows it once the page is ready. The dialog name is made
     * from the hash code of the content.
     *
     * @param sContent the HTML content you will have displayed
     * @param sTitle (can be null) the title for the Dijit dialog
     * @return empty string for no content, otherwise the dialog HTML and the
     * script code to show it
     */
    public static String getMessageDialog(final String sContent, final String sTitle) {
        if (StringUtil.isEmpty(sContent)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(sContent.length() + 512);
        int dlgId = sContent.hashCode();
        if (dlgId < 0) {
            dlgId *= -1;
        }
        String sDlgName = "dlg_" + dlgId;
        sb.append("<div data-dojo-id=\"")
                .append(sDlgName)
                .append("\" "
                        + "data-dojo-type=\"dijit/Dialog\" "
                        + "style=\"display: none; width: 500px; height: 250px;\"");
        if (sTitle != null) {
            sb.append(" title=\"").append(sTitle).append('"');
        }
        sb.append(">\n")
                .append(sContent)
                .append("\n</div>\n")
                .append("<script type=\"text/javascript\">\n")
                .append("require(['dojo/ready'],function(ready){\n\t")
                .append("ready(function(){\n\t\t")
                .append(sDlgName)
                .append(".show();\n")
                .append("\t});\n")
                .append("});\n")
                .append("</script>\n");
        return sb.toString();
    }//getMessageDialog(String, String)

    /**
     * Get the standardized feature message that is used in a couple of spots.
     *
     * @param bundle the bundle used for looking up caption info
     * @param f the feature that requires licensing
     * @param oUser we need the user to be able to see if they should be pitched
     * that they can go purchase an upgrade
     * @return html fragment indicating the feature must be licensed
     * @see CalServlet#getMaxMessage(int, ResourceBundle, User)
     */
    public static String getFeatureRequiredMessage(final ResourceBundle bundle,
            final Feature f,
            final User oUser) {
        StringBuffer sbTmp = new StringBuffer(1024);
        new MessageFormat(bundle.getString("FeatureRequiresLicensingInLine"))
                .format(new Object[]{bundle.getString("Feature." + f.toString())},
                        sbTmp,
                        null);
        if (oUser.checkSystemSecurity("tok_EditConfig")) {
            MessageFormat mfmtTmp = new MessageFormat(bundle.getString("TrialOrPurchaseFeature"));
            sbTmp.append(' ');
            mfmtTmp.format(new Object[]{"ComponentLicensedFeature.html?feature=" + f.toString(),
                bundle.getString("Feature." + f.toString())},
                    sbTmp,
                    null);
        }
        return sbTmp.toString();
    }//getFeatureRequiredMessage(ResourceBundle, Feature, User)

    /**
     * Gets the first tour for this servlet class whose preconditions are met.
     * The user's unseen tours are cached in the session; a tour with a non-zero
     * priority is removed from that list once returned.
     *
     * @param session the session the tour list is kept in
     * @param oUser the user in question
     * @param testCaseResolution values passed to the tour preconditions; can
     * be null
     * @return null if no tour for this class is available, or for support and
     * disabled users
     */
    @SuppressWarnings({"fallthrough", "empty-statement"})
    public Tour getTour(final HttpSession session,
            final User oUser,
            final Map<String, Object> testCaseResolution) {
        Tour tour = null;
        List<Tour> mTours = null;
        final String sKey = Tour.class.getName();
        synchronized (session) {
            mTours = (List<Tour>) session.getAttribute(sKey);
            if (mTours == null) {
                if (!WebApp.isSupport(oUser) && oUser.isEnabled()) {
                    mTours = TourHelper.getTours(null);
                    mTours = TourHelper.filterForUnseen(oUser.user_id, mTours);
                    session.setAttribute(sKey, mTours);
                } else {
                    return null;
                }
            }
        }//synch
        List<Tour> cTour = TourHelper.filterForClass(this.getClass().getName(), mTours);
        for (Tour oTour : cTour) {
            if (oTour.checkPreconditions(testCaseResolution)) {
                if (oTour.getPriority() != 0) {
                    mTours.remove(oTour);
                }
                tour = oTour;
                break;
            }
        }//for
        cTour.clear(); //Discard the filtered list
        return tour;
    }//getTour(HttpSession, User, Map)
            //----------------------

    /**
     * Calculates the URL of the details page of an event. The
     * ViewEventDetailsURL property, if set, replaces the default ViewItem.html
     * page.
     *
     * @param item a loaded calitem object -- the cal_item_id value will be used
     * to create the link
     * @param fEncodeParamSeps if true then any ampersands in the resulting link
     * will be HTML encoded
     * @param startWhen optionally one occurrence date, as a SaneDate or a value
     * whose string form is used, added as the dtwhen parameter
     * @return URL that will open a view of a calendar item
     */
    public static String getEventDetailsLink(final calitem item, final boolean fEncodeParamSeps, final Object... startWhen) {
        final StringBuilder sbRet = new StringBuilder(256);
        sbRet.append("integral=0&cal_item_id=").append(item.cal_item_id);
        if (startWhen.length == 1 && startWhen[0] != null) {
            sbRet.append("&dtwhen=");
            if (startWhen[0] instanceof SaneDate) {
                sbRet.append(((SaneDate) startWhen[0]).getJulianDate());
            } else {
                sbRet.append(startWhen[0].toString());
            }
        }
        if (fEncodeParamSeps) {
            sbRet.replace(0, sbRet.length(), sbRet.toString().replaceAll("&", "&amp;"));
        }
        String sHost = WebApp.getProperty("ViewEventDetailsURL");
        if (StringUtil.isEmpty(sHost)) {
            sbRet.insert(0, WebApp.getURLBase() + "ViewItem.html?");
        } else {
            sbRet.insert(0, sHost.indexOf('?') < 0
                    ? "?" : (fEncodeParamSeps ? "&amp;" : "&"));
            sbRet.insert(0, sHost);
        }
        return sbRet.toString();
    }//getEventDetailsLink(calitem, boolean, Object...)
    //----------------------
}//CalServlet
