/*
 * Provides the shared logic for servlets that export calendar items by URL. It identifies the
 * caller from an export token, from credentials or from the session, reads the item type and
 * numeric ID from the last path segments, works out a date window from request parameters, and
 * loads and filters the items that caller may see. getLastModified and checkIfNoneMatch reuse the
 * same URI parsing and item lookup to answer conditional requests, and checkIfNoneMatch compares
 * against the quoted timestamp that setETag writes. writeURLListing renders an HTML page of
 * subscription links for each exportable category. A POST carrying the localized Change button
 * clears the user's export token, and the request is then handed to doGet.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.HttpServletRequestAdv;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.Exporter;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.cdaily.support.security.LoginResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base class for data export and integration servlets.
 */
public class ExportProcessor extends CalServlet {
    private static final boolean DEBUG = false;
    /**
     * Header file name from the servlet init parameter, else from the DefaultHeaderFile property.
     * It may stay null, and writeURLListing then writes its own HTML head instead of a header
     * file.
     */
    protected String cHeader;
    protected String cFooter;

    /**
     * The init parameter takes precedence over the application-wide property, for the header and
     * the footer alike.
     */
    public void init() {
        cHeader = getInitParameter("DefaultHeaderFile");
        if (cHeader == null)
            cHeader = WebApp.getProperty("DefaultHeaderFile");
        cFooter = getInitParameter("DefaultFooterFile");
        if (cFooter == null)
            cFooter = WebApp.getProperty("DefaultFooterFile");
    }

    /**
     * Implementation of the abstract method defined in {@link
     * javax.servlet.http.HttpServlet#getLastModified(javax.servlet.http.HttpServletRequest)
     * HttpServlet} to allow the system to automatically handle If-Modified-Since
     * requests and simplify programming overhead.<br>
     *
     * @param req The HttpServletRequest object from the service invocation.
     * @return The modification date of the latest item returned or -1 to
     *         suppress the check
     */
    public long getLastModified(HttpServletRequest req) {
        // Stays 0 when the URI has no positive item ID and does not end in .html.
        long lRightNow = 0;
        ParameterParser pp = new ParameterParser(req, "UTF-8");
        Locale l = getNegotiatedLocale(req);
        ResourceBundle rb = getResourceBundle(l);

        User u = null;
        try {
            // A null response is passed, so no redirect or status is written here. A swallowed
            // IOException leaves the user null, and -1 is returned.
            u = getEffectiveUser(req, null, pp, rb, l);
        } catch (IOException e) {
        }

        // -1 tells the servlet container to skip the If-Modified-Since check entirely.
        if (u == null)
            return -1;

        String localRequestURIArray[] = convertURItoArray(req.getRequestURI());
        // A "list..." last segment yields Integer.MIN_VALUE, which fails the iid > 0 test below
        // just like -1.
        int iid = getItemID(localRequestURIArray);
        int itemtypeid = getItemType(localRequestURIArray);

        if (iid > 0) {
            // Positive type IDs other than 32780 use the newest update time across that type and
            // instance. All other type values read the single item's own last_update.
            if (itemtypeid > 0 && itemtypeid != 32780) {
                lRightNow = calitem.getMaxLastUpdated(itemtypeid, iid,
                        getApprovedFlag(req, u), u.user_id);
                // Falling back to the current time makes every such request count as modified.
                if (lRightNow == Long.MIN_VALUE)
                    lRightNow = System.currentTimeMillis(); // not sure why this
                // happens, but this
                // will work.
            } else {
                calitem ci = new calitem(iid);
                // An item without a last_update is also treated as modified now.
                lRightNow = ci.last_update == null ? System.currentTimeMillis()
                        : ci.last_update.getTime();
            }
        } else if (req.getRequestURI().endsWith(".html")) {
            // HTML listing pages without an item ID always report now, so they are regenerated on
            // each request.
            lRightNow = System.currentTimeMillis();
        }
        return lRightNow;
    }

    /**
     * Scans from the last segment backwards, so the nearest "_id" segment to the file name wins.
     * For segments ["iCal","calendar_id","7.ics"], "calendar_id" is mapped by
     * candidatetokens.getTypeID. The result is -1 when no segment ends in "_id".
     */
    protected static int getItemType(String[] uriParts) {
        for (int i = uriParts.length - 1; i >= 0; i--) {
            if (uriParts[i].endsWith("_id"))
                return candidatetokens.getTypeID(uriParts[i]);
        }

        return -1;
    }

    /**
     * The array must be non-empty, because its last element is read unconditionally. A segment of
     * digits, any one character, then ics, js, xml or csv gives the digits, so "42.ics" yields 42.
     * A segment starting with "list" gives Integer.MIN_VALUE as a marker, and anything else gives
     * -1.
     */
    protected static int getItemID(String[] uriParts) {
        int result = -1;

        String piece = uriParts[uriParts.length - 1];
        if (piece.matches("^(\\d+).(ics|js|xml|csv)$")) {
            try {
                String parts[] = piece.split("\\.");
                // Splitting on a literal dot leaves the digits in parts[0]. "99999999999.ics"
                // matches the pattern but overflows int, so the exception is logged and result
                // stays -1.
                result = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                WebApp.log("Malformed Export Request. Last Part=" + piece, e);
            }
        } else if (piece.startsWith("list")) {
            result = Integer.MIN_VALUE;
        }

        return result;
    }

    /**
     * Mutates and returns the caller's SaneDate objects where they are given, and creates new ones
     * only for null arguments. The returned array always holds start then end, with start not
     * after end.
     */
    protected SaneDate[] getStartEndDates(SaneDate sdStart, SaneDate sdEnd, ParameterParser pp, Locale l) {
        if (sdStart == null)
            sdStart = new SaneDate();

        SaneDate sdTemporary = null;

        // Checked in this order; the first name with a value supplies the start.
        String sParmNames[] = {"startdate", "start", "iStart"};
        String sParmToUse = null;

        for (String sString : sParmNames) {
            if (pp.parameterHasValue(sString)) {
                sParmToUse = sString;
                break;
            }
        }

        if (sParmToUse == null)
            sdTemporary = new SaneDate(sdStart.getJulianDate()); // the start
        // date if
        // nothing is
        // set.
        else
            sdTemporary = pp.getDateParameter(sParmToUse, l);

        // A start parameter that could not be parsed falls back to the current start.
        if (sdTemporary == null)
            sdTemporary = new SaneDate(sdStart.getJulianDate()); // the start
        // date.
        // Just to be safe.

        if (pp.parameterHasValue("offset")) {
            // The offset is applied after the start is chosen, so it shifts whichever start was
            // picked.
            sdTemporary.add(pp.getIntParameter("offset", 1));
        }

        // Copies the value into sdStart rather than replacing it, so a caller-supplied object sees
        // the change.
        sdStart.setDate(sdTemporary.getJulianDate());

        // End precedence is dayspan, then enddate, then iEnd. With dayspan, the end is the start's
        // Julian day plus the span, so a start of day J and dayspan=7 give J+7.
        if (pp.parameterHasValue("dayspan")) {
            sdTemporary = new SaneDate(sdStart.getJulianDate() + (pp.getIntParameter("dayspan", 10)));
        } else if (pp.parameterHasValue("enddate")) {
            String sval = pp.getStringParameter("enddate");
            // An ISO yyyy-mm-dd value uses the fixed-format constructor; any other text is parsed
            // with the request locale.
            if (sval.matches("\\d{4}-[0-1]\\d-[0-3]\\d"))
                sdTemporary = new SaneDate(sval, 10);
            else
                sdTemporary = new SaneDate(sval, l);
        } else if (pp.parameterHasValue("iEnd")) {
            sdTemporary = new SaneDate(pp.getIntParameter("iEnd"));
        } else {
            sdTemporary = null;
        }

        // With no end parameter, a caller-supplied end is kept as is. Otherwise the end becomes
        // start plus RSSDefaultDaySpan, which defaults to 10.
        if (sdTemporary == null) {
            if (sdEnd == null) {
                sdEnd = new SaneDate(sdStart.getJulianDate());
                sdEnd.add(WebApp.getIntProperty("RSSDefaultDaySpan", 10));
            }
        } else {
            if (sdEnd == null)
                sdEnd = sdTemporary;
            else
                sdEnd.setDate(sdTemporary.getJulianDate());
        }

        // Swaps reversed bounds, so start J+5 and end J become start J and end J+5.
        if (sdStart.after(sdEnd)) {
            int i = sdStart.getJulianDate();
            sdStart.setDate(sdEnd.getJulianDate());
            sdEnd.setDate(i);
        }

        sdStart.setLocale(l);
        sdEnd.setLocale(l);

        return new SaneDate[]{sdStart, sdEnd};
    }

    /**
     * Resources are bulk-loaded with the tok_View token before the extra request filters run.
     * Attachments are then loaded only for the filtered vector, so dropped items never get
     * attachments loaded.
     */
    protected Vector<calitem> doBulkLoadAndFilter(Vector<calitem> vcal, int iTIDForFilter, HttpServletRequest req) {
        calitemresource.bulkLoadResources(vcal, iTIDForFilter, "tok_View");
        Vector<calitem> vcalData = CalHelper.processAdditionalFilters(
                vcal, req, iTIDForFilter);
        calitemattachments.bulkLoadAttachments(vcalData);
        return vcalData;
    }

    /**
     * An iStart of Integer.MIN_VALUE means no date window, and a negative iDaySpan leaves the end
     * open.
     */
    protected Vector<calitem> getItems(int cal_item_type_id, int iid, Boolean bApproved, User u, HttpServletRequest req, int iStart, int iDaySpan) {
        Vector<calitem> vip = null;
        SaneDate sdStart = null;
        SaneDate sdEnd = null;
        if (iStart != Integer.MIN_VALUE) {
            sdStart = new SaneDate(iStart);
            if (iDaySpan >= 0)
                sdEnd = new SaneDate(iStart + iDaySpan);
        }

        // Type -1 and type 32780 take the single-item path at the bottom; every other type must
        // pass the view check first.
        if (cal_item_type_id != -1 && cal_item_type_id != 32780) {
            // Missing view permission ends the request with an IllegalStateException rather than
            // an empty result.
            if (!u.checkSecurity(cal_item_type_id, iid, "tok_View")) {
                throw new IllegalStateException("User does not have view permission for object type: "
                        + cal_item_type_id + " ID:" + iid);
            }
            // 32768 is the calendar type, matching the type table in writeURLListing.
            if (cal_item_type_id == 32768) {
                calendar cal = new calendar(iid);
                boolean bRollup = false;
                // Without a rollup parameter, bit 0x20 of the calendar's prefs decides. With the
                // parameter present, only the value "0" sets bRollup to true.
                if (req.getParameter("rollup") == null) {
                    bRollup = (cal.prefs & 0x20) == 0x20;
                } else {
                    bRollup = "0".equals(req.getParameter("rollup"));
                }
                vip = calitem.getItemsForCalendar(cal.calendar_id, bApproved,
                        bRollup, sdStart, sdEnd);
            } else {
                vip = calitem.getItemsForTypeID(cal_item_type_id, iid,
                        bApproved, u.user_id, sdStart, sdEnd);
            }

            // A null result becomes an empty vector, so callers never receive null.
            if (vip == null)
                vip = new Vector<calitem>();
            else if (sdStart != null && !vip.isEmpty()) {
                // An open end is replaced by the same month and day 100 years later, because
                // doPassOneEliminations needs both bounds.
                if (sdEnd == null)
                    sdEnd = new SaneDate(sdStart.getYear() + 100, sdStart.getMonth(),
                            sdStart.getDay());

                vip = CalHelper.doPassOneEliminations(vip, sdStart, sdEnd);
            }
        } else {
            // The single-item path returns an empty vector or a vector holding that one item,
            // depending on canUserSeeThis.
            vip = new Vector<calitem>();
            calitem ci = new calitem(iid);
            if (ci.canUserSeeThis(u)) {
                vip.add(ci);
            }
        }

        return vip;
    }

    /**
     * Tries an export token first, then a user name with a password. It returns null when neither
     * pair of parameters is present or when authentication fails.
     */
    protected static User loginUser(HttpServletRequest req,
                                    ParameterParser pp, ResourceBundle rb, Locale l) {
        User uReturn = null;

        String suser_id = pp.getParameter("user_id");
        String susername = pp.getParameter("username");
        String spassword = pp.getParameter("password");
        // etoken takes priority; token is read only when etoken is absent.
        String stoken = pp.getParameter("etoken");
        if (stoken == null)
            stoken = pp.getParameter("token");

        // Only explicit login attempts are affected. The Location attribute set below is what
        // getEffectiveUser turns into a redirect.
        if ((suser_id != null || susername != null)
                && WebApp.getBooleanProperty("RequireSSL", false)
                && !req.isSecure()) {
            HttpServletRequestAdv reqadv = new HttpServletRequestAdv(req);

            req.setAttribute("Error",
                    "ExportProcessor.loginUser() - RequireSSL is set, "
                            + "but request is not secure. User ID: " + suser_id
                            + " User Name: " + susername + " Remote Address: "
                            + req.getRemoteAddr() + " Returning NULL");

            String loc = reqadv.getSecureRedirect();

            req.setAttribute("Location", loc);

            return null;
        } else {

            if (suser_id != null && stoken != null) {
                // A non-numeric user_id throws NumberFormatException out of this method.
                int iuser_id = Integer.parseInt(suser_id);
                uReturn = new User(iuser_id);
                if (uReturn.isEnabled()) {
                    String sexporttoken = uReturn.getExportToken();

                    // Needs an exact string match on an enabled user. On a mismatch, execution
                    // continues to the name and password path.
                    if (sexporttoken.equals(stoken))
                        return uReturn;
                }
                // token did not match, the user is not authenticated
                uReturn = null;
            }

            if (susername != null && spassword != null) {
                AuthenticationProvider ap = WebApp.getAuthenticationProvider();
                User uTemp = null;

                List<User> lUsers = null;

                // An e-mail-shaped name looks up every user with that lowercased address. If that
                // lookup returns null, a user whose name is the literal string is tried instead.
                if (susername.matches("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")) {
                    lUsers = User.getUsersByEMailAddress(susername
                            .toLowerCase(l));
                    if (lUsers == null) {
                        uTemp = User.getUserByName(susername);
                        if (uTemp != null) {
                            lUsers = new ArrayList<User>();
                            lUsers.add(uTemp);
                        }
                    }

                }

                // With require_config=Y, only users holding the tok_EditConfig system right may
                // log in this way.
                boolean bRequireConfig = "Y".equalsIgnoreCase(pp
                        .getParameter("require_config"));
                LoginResult lrResults;
                if (lUsers != null) {
                    // multiple user records for the same e-mail address
                    for (User u : lUsers) {
                        if (bRequireConfig && !u.checkSystemSecurity("tok_EditConfig"))
                            continue;

                        lrResults = ap.authenticateUser(u.user_name,
                                spassword, rb, l);
                        if (lrResults.getResult())
                            return lrResults.getUser();
                    }
                }

                // The raw name is still tried directly when no candidate succeeded or when the
                // name was not e-mail shaped.
                lrResults = ap.authenticateUser(susername, spassword, rb, l);
                if (lrResults.getResult()) {
                    uReturn = lrResults.getUser();
                    // The config right is checked after authentication, so a valid password
                    // without that right still yields null.
                    if (bRequireConfig && !uReturn.checkSystemSecurity("tok_EditConfig"))
                        uReturn = null;
                }
                return uReturn;
            } else
                return null;
        }
    }

    /**
     * Order: explicit login, then the SSL redirect, then a 403 for a failed explicit login, then
     * the session user, then the disabled-user check. With a null response, only the return value
     * signals the outcome.
     */
    protected User getEffectiveUser(HttpServletRequest req,
                                    HttpServletResponse res, ParameterParser pp, ResourceBundle rb,
                                    Locale l) throws IOException {
        User u = null;

        u = loginUser(req, pp, rb, l);
        if (u == null) {
            // The Location attribute is set only by the RequireSSL branch of loginUser.
            String redirect = (String) req.getAttribute("Location");
            if (redirect != null && res != null) {
                res.sendRedirect(redirect);
                return null;
            }
        }

        // A failed explicit login never falls back to the session user.
        if (u == null
                && (pp.parameterHasValue("username") || pp
                .parameterHasValue("user_id"))) {
            if (res != null)
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return null; // user explicitly attempted to login and login failed.
        }

        if (u == null)
            u = getUser(req, res, !"1".equals(pp.getParameter("integral")));

        // a disabled user may only export when anonymous data export is enabled
        if (u != null && !u.isEnabled()
                && !WebApp.isFeatureEnabled(Feature.ANONYMOUS_DATA_EXPORT)) {
            // Sets a 403 status and returns null for the disabled user.
            if (res != null)
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            u = null;
        }

        return u;
    }

    /**
     * Invalidates nothing itself. For a request carrying login parameters, it cuts the inactive
     * timeout of a session created during this request to five minutes.
     */
    protected void conditionallyInvalidateSession(HttpServletRequest req,
                                                  ParameterParser pp) {
        HttpSession session = null;

        if (pp.parameterHasValue("username") || pp.parameterHasValue("user_id")) {
            // Passing false means no session is created here; requests without one are left alone.
            session = req.getSession(false);
            if (session != null) {
                try {
                    if (session.isNew()) {
                        session.setMaxInactiveInterval(5 * 60); // 5 minutes
                    }
                } catch (IllegalStateException e) { // do nothing, session already
                    // invalidated.
                }
            }
        }
    }

    protected static void setETag(HttpServletResponse res,
                                  long lastModifiedDate) {
        // Writes the timestamp in double quotes, so 12345 becomes "12345" with quotes.
        res.setHeader("ETag", "\"" + lastModifiedDate + '"');
    }

    /**
     * Returns null without an If-None-Match header. Otherwise it returns true when the tag differs
     * from the current one, so content should be sent, and false when it matches.
     */
    protected Boolean checkIfNoneMatch(HttpServletRequest req) {
        Boolean result = null;
        String sIfNoneMatch = req.getHeader("If-None-Match");
        if (sIfNoneMatch != null) {
            // Uses the same value as the Last-Modified logic, so -1 or 0 is compared as an
            // ordinary number.
            long lastModified = getLastModified(req);

            if (lastModified == Long.MIN_VALUE)
                return null;

            StringBuilder sb = new StringBuilder();
            sb.append('"').append(lastModified).append('"');

            // A header ending in -gzip is matched by prefix: header "12345"-gzip starts with
            // "12345", so the result is false.
            if (sIfNoneMatch.endsWith("-gzip")) {
                result = !sIfNoneMatch.startsWith(sb.toString());
            } else if (sIfNoneMatch.endsWith("-gz\"")) {
                // Moves the closing quote to build "12345-gz" in quotes, which must match the
                // header exactly.
                sb.setLength(sb.length() - 1);
                sb.append("-gz\"");
                result = !sIfNoneMatch.equals(sb.toString());
            } else {
                result = !sIfNoneMatch.equals(sb.toString());
            }
        }
        return result;
    }

    protected void writeURLListing(Exporter.ExportType et, HttpServletRequest req,
                                   ParameterParser pp, ResourceBundle rb, Locale l, boolean bFullPage,
                                   PrintWriter pw, User uLoggedInUser) {
        String sHeader = cHeader;
        String sFooter = cFooter;

        if (sHeader == null)
            sHeader = WebApp.getProperty("DefaultHeaderFile");

        if (sFooter == null)
            sFooter = WebApp.getProperty("DefaultFooterFile");

        boolean bExportEnabled = WebApp.getBooleanProperty("EnableICalExport",
                true);
        User uPublic = null;
        // A public user is looked up only for enabled users when iCal export is enabled. It
        // decides below whether a link can omit the token.
        if (uLoggedInUser.isEnabled() && bExportEnabled) {
            uPublic = WebApp.getPublicUser(req);
        }

        String sTitleKey = null;
        String sHelpPage = null;
        String sExtension = null;
        String sNounSingular = null;

        // Each export type sets the page title key, help page, URL path segment and file
        // extension. Any other type throws.
        switch (et) {
            case ICAL:
                sTitleKey = "ICalExportTitle";
                sHelpPage = "iCalExporter.htm";
                sNounSingular = "iCal";
                sExtension = ".ics";
                break;
            case RSS:
                sTitleKey = "RSSExportTitle";
                sHelpPage = "RSSExport.htm";
                sNounSingular = "rss";
                sExtension = ".xml";
                break;
            case JSON:
                sTitleKey = "JSONExportTitle";
                sHelpPage = "1076.htm";
                sNounSingular = "jsonp";
                sExtension = ".js";
                break;
            default:
                throw new IllegalStateException("Unhandled Export Type: " + et);
        }

        String sRequestedStyleSheet = pp.getSafeParameter("style_sheet");

        // A full page, or a missing header file, makes this method write its own HTML head. A
        // requested style sheet is honored only when the page is not full.
        if (bFullPage || sHeader == null) {
            pw.println(getHtmlTag(rb.getLocale().getLanguage()));
            pw.println("<HEAD>");
            pw.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
            pw.println(getContentType());

            if (!bFullPage && sRequestedStyleSheet != null)
                pw.println(getCSSBlock(sRequestedStyleSheet, null));
            else
                pw.println(getCSSBlock(WebApp
                        .getProperty("DefaultStyleSheet"), null));

            pw.println(getDijitCSS());
            pw.println(getGeneratorMeta());
            pw.println("<title>" + rb.getString(sTitleKey) + "</title>");

            pw.println("</HEAD>");
            pw.println(getBodyTag("plain"));

            if (bFullPage) {
                pw.println(getInternalHeader(l, rb));
                pw.println("<DIV ID=CDContent>");
            }

            pw.println("<DIV Class=PrintInvisible><BR><BR><BR></DIV>");
        } else {
            pw.println(getHeader(req, sHeader, l, rb));
        }

        pw.println(getDijitScriptAMD(l));
        pw.println(getSaveMsg(req));

        pw.println("<table class=FormWrapper><tr><th Class=Title>");
        // Enabled users get a key icon that opens the token dialog, and others get a link to
        // View.html. iCal pages also get a tutorial link.
        pw.println(rb.getString(sTitleKey)
                + "<div class=IconContainer>"
                + (uLoggedInUser.isEnabled() ? CSSIcons.getIcon("key",
                "dijit.registry.byId('PWInvalidateTokenDialog').show();", rb
                .getString("ChangeToken"))
                : CSSIcons.getLinkIcon("monthcal", "View.html",
                rb.getString("ViewCalendarPlain")))
                + " "
                + (et == Exporter.ExportType.ICAL ? TutorialHelper.getTutorialLink(
                TutorialHelper.Tutorial.CALENDAR_SUBSCRIPTIONS, rb)
                : "")
                + getCssHelpLink(sHelpPage, CSSIcons.ICONSIZE_NORMAL, rb, req)
                + "</div></th></tr><tr><td>");

        String sBase = WebApp.getURLBase(req);
        String protocol;
        if (sBase.startsWith("http:")) {
            sBase = sBase.substring(5, sBase.length());
            protocol = "http:";
        } else if (sBase.startsWith("https:")) {
            sBase = sBase.substring(6, sBase.length());
            protocol = "https:";
        } else {
            protocol = "http:";
        }

        String sFetchToken = "";
        // Only enabled users get token credentials in their links, written with an HTML-escaped
        // ampersand for use inside href. RequireSSL then forces https links.
        if (uLoggedInUser.isEnabled()) {
            sFetchToken = "?user_id=" + uLoggedInUser.user_id + "&amp;etoken="
                    + uLoggedInUser.getExportToken();
            if (WebApp.getBooleanProperty("RequireSSL"))
                protocol = "https:";
        }

        // These arrays are parallel: index i gives the label key, the URL parameter name and the
        // type ID of one category.
        String sTheseCanBeExported[] = {"Calendar", "Location",
                "ResourceType", "ItemType"};
        String sTheseCanBeExportedParameters[] = {"calendar_id",
                "location_id", "resource_type_id", "item_type_id"};
        // calendar, location, resource type and item type
        int iTheseCanBeExportedType[] = {32768,
                32784, 32770,
                32772};
        StringBuilder sb = new StringBuilder(8192);

        for (int i = 0; i < sTheseCanBeExported.length; i++) {
            Vector vko;
            Vector vkoSubs = null;
            String sstoken = null;
            int iSecLimit = Integer.MAX_VALUE;
            switch (iTheseCanBeExportedType[i]) {
                case 32768:
                    vko = calendar.getItemsUserCanSee(uLoggedInUser.user_id);
                    vko = CalHelper.userSortCalendars(vko, uLoggedInUser);
                    iSecLimit = WebApp.getLicensingModel().getMaxCalendars();
                    break;
                case 32784:
                    vko = location.getItemsUserCanViewCalendarFor(uLoggedInUser.user_id);
                    break;
                case 32772:
                    vko = calitemtypes.getItemsUserCanView(uLoggedInUser.user_id);
                    iSecLimit = WebApp.getLicensingModel().getMaxEventTypes();
                    break;
                case 32770:
                    // Resource types are skipped entirely unless the RESOURCES feature is enabled.
                    if (!WebApp.isFeatureEnabled(Feature.RESOURCES))
                        continue;
                    vko = resourcetype.getItemsUserCanView(uLoggedInUser.user_id);
                    break;
                default:
                    throw new IllegalStateException("Unhandled Item Type: "
                            + iTheseCanBeExportedType[i]);
            }

            if (vko.size() > iSecLimit)
                vko.setSize(iSecLimit);
            if (!vko.isEmpty()) {
                int iReses = 0;
                // Counts resources across all resource types against the license's resource cap.
                int iResLimit = WebApp.getLicensingModel().getMaxResources();
                sb.append("<table Class=WrappedForm>\n");
                sb.append("<tr><th class=Title colspan=2>")
                        .append(rb.getString(sTheseCanBeExported[i]))
                        .append("</th></tr>");
                for (IntegerKeyObject iko : (Vector<IntegerKeyObject>) vko) {
                    // A resource type is skipped once the cap is reached, or when it has no
                    // resources the user can see.
                    if (iTheseCanBeExportedType[i] == 32770) {
                        resourcetype rt = (resourcetype) iko;
                        vkoSubs = rt.getResourcesUserCanSee(uLoggedInUser.user_id);
                        if (iReses >= iResLimit)
                            continue;
                        if (vkoSubs.isEmpty())
                            continue;
                    }

                    // The token is left off when the public user can already view the object, so
                    // the link works without credentials.
                    if (uPublic == null) {
                        sstoken = sFetchToken;
                    } else {
                        if (uPublic.checkSecurity(
                                iTheseCanBeExportedType[i], iko.getKey(),
                                "tok_View"))
                            sstoken = "";
                        else
                            sstoken = sFetchToken;
                    }

                    // For example, base //host/app/, noun iCal and key 7 give
                    // //host/app/iCal/calendar_id/7.ics followed by the token query.
                    String sLink = sBase + sNounSingular + "/"
                            + sTheseCanBeExportedParameters[i] + "/" + iko.getKey() + sExtension + sstoken;
                    sb.append("\n<tr><th align=left valign=top>")
                            .append(iko.toString()).append("</th><td>");
                    if (et == Exporter.ExportType.ICAL)
                        sb.append("<a href=\"webcal:").append(sLink).append("\">webcal:").append(sLink).append("</a><br>");
                    sb.append("<a href=\"").append(protocol).append(sLink).append("\">")
                            .append(protocol).append(sLink).append("</a>");
                    switch (iTheseCanBeExportedType[i]) {
                        case 32768:
                            calendar cal = (calendar) iko;
                            if (cal.long_description != null) {
                                sb.append("<br>").append(cal.long_description);
                            }
                            break;
                        case 32770:
                            sb.append("\n<br><br>\n<table cellpadding=4>");
                            // The counter rises before the cap check, so the resource that reaches
                            // the cap is still written before the loop stops.
                            for (Object oRes : vkoSubs) {
                                IntegerKeyObject ikoRes = (IntegerKeyObject) oRes;
                                iReses++;
                                String sSubLink = sBase + sNounSingular
                                        + "/resource_id/" + ikoRes.getKey()
                                        + sExtension + sstoken;
                                sb.append("<tr><th align=left valign=top>")
                                        .append(ikoRes.toString())
                                        .append("</th><td>");
                                if (et == Exporter.ExportType.ICAL)
                                    sb.append("<a href=\"webcal:")
                                            .append(sSubLink).append("\">")
                                            .append("webcal:").append(sSubLink)
                                            .append("</a><br>");
                                sb.append("<a href=\"").append(protocol)
                                        .append(sSubLink).append("\">")
                                        .append(protocol).append(sSubLink)
                                        .append("</a></td></tr>");
                                if (iReses >= iResLimit)
                                    break;
                            }
                            sb.append("</table>\n");
                            break;
                    }
                    sb.append("</td></tr>");
                }
                sb.append("</table>");
            }
        }

        pw.println(sb.toString());
        pw.println("</td></tr></table>");

        pw.println(getSiteHelp(req, l));

        // A full page adds the token-change dialog, posting back to this URI with integral=1, plus
        // the user menu script. Otherwise the footer file is used when one is set.
        if (bFullPage) {
            pw.println(
                    "<DIV ID=PWInvalidateTokenDialog data-dojo-type=\"dijit/Dialog\" style=\"display: none; width: 500px; height: 250px;\">");
            pw.println("<FORM NAME=\"frmInvalidatePwd\" METHOD=\"Post\" "
                    + "Action=\"" + req.getRequestURI() + "\">");
            pw.println("<input type=hidden value=\"1\" name=\"integral\">");
            pw.println(
                    "<TABLE CLASS=FormWrapper STYLE=\"margin-top: 0.5em;\" >"
                            + "<TR><TH Class=TITLE>"
                            + rb.getString("ChangeToken")
                            + "</TH></TR><TR><TD style=\"padding: 1em;\">"
                            + rb.getString("ChangeTokenInst") + "</TD></TR>");

            pw.println("<TR><TH Class=Controls>");
            pw.println("<INPUT NAME=\"btnSubmit\" TYPE=\"Submit\" VALUE=\""
                    + rb.getString("Change") + "\">");
            pw.println("<INPUT TYPE=BUTTON onclick=\""
                    + "dijit.registry.byId('PWInvalidateTokenDialog').hide();"
                    + "\" VALUE=\"" + rb.getString("Cancel") + "\">");
            pw.println("   </TH></TR>");
            pw.println("</TABLE>");
            pw.println("</FORM>");
            pw.println("</DIV>");

            pw.println(UserMenu.getMenuJS(req.getSession(), rb, uLoggedInUser));

        } else if (sFooter != null) {
            pw.println(getFooter(sFooter, l, rb));
        }

        // Closes the CDContent div opened for full pages near the top.
        if (bFullPage)
            pw.println("</DIV>");

        pw.println("</BODY></HTML>");
        pw.flush();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        // Returns silently when no user is found.
        User u = getUser(req, res);
        if (u == null)
            return;

        Locale l = getNegotiatedLocale(req);
        ResourceBundle rb = getResourceBundle(l);

        // The trigger is the localized label of the submit button, so the value sent must equal
        // the Change string in the request's negotiated locale.
        if (rb.getString("Change").equals(req.getParameter("btnSubmit"))) {

            // Clears the ExportToken preference, saves the preferences and logs the change against
            // the user.
            u.setUserPreference("ExportToken", null, true);
            u.saveUserPreferences();
            new Logger(u, rb).logObjectMessage(u, rb
                    .getString("ChangeToken"));
            req.setAttribute("SAVE_STATUS", "OK");
        }
        // Runs for every POST, whether or not the token was changed, so the page is always
        // redrawn.
        doGet(req, res);
    }

    public static CalendarItemFormatter getCalendarItemFormatter(
            int iCalItemTypeID, int iItemID, User uLoggedInUser) {
        // Sets the type, instance and user on the formatter from WebApp before returning it.
        CalendarItemFormatter cif = WebApp.getCalItemFormatter();
        cif.setTypeAndInstance(iCalItemTypeID, iItemID);
        cif.setUser(uLoggedInUser);
        return cif;
    }
}
