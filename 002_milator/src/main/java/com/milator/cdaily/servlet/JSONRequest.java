/*
 * Serves a JSON and JSONP endpoint for script clients and plugins. doGet, which doPost also uses,
 * reads request_number as an enum name or ordinal, resolves a user, then hands off to one handler
 * per RequestEnum value that writes JSON text to the response. The user comes from a signed or
 * rate-limited login, from the public user on public-add requests, or from getUser for session and
 * integrated logins. VERIFY_PW, CHANGE_PASSWORD and LICENSE_CHANGE may go on without a user, while
 * the fallback path answers 204 when none is found. Signed calls go through verifySiteURLSig and
 * validateSignature, which check an RSA signature over the site URL plus a timestamp. One static
 * RateLimiter is shared by every login path and by password changes, and a static timestamp limits
 * plugin marker-file touches to once a day.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.io.FileUtils;
import com.MilaTor.json.JSONUtil;
import com.MilaTor.net.RateLimiter;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.Exceptions;
import com.milator.cdaily.business.ItemSaveResult;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.WebBizObj;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.configuration;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CacheManager;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.DebugLogger;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.ReverseDNSHelper;
import com.milator.cdaily.support.SMSUtil;
import com.milator.cdaily.support.SocialNetworkHelper;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.TourMetaData;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.JSONExporter;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.ComponentLicensingModel;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.security.AuthenticationProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.marre.sms.SmsException;
import org.marre.sms.transport.clickatell.ClickatellException;

public class JSONRequest extends CalServlet {

    final public static String DEBUG_FILENAME = "/logs/JSONRequest.log";
    final private static boolean DEBUG = false;
    /**
     * Line terminator appended after each comma in processApprovalRequest's hand-built JSON;
     * combined with println it only adds whitespace, which JSON parsers ignore.
     */
    final private static String CRLF = "\r\n";
    // limit marker files touched to only once per 24 hours.
    private static long lastTouch = 0l;

    /**
     * When null, debugLog discards messages and debugEnabled returns false, so every diagnostic
     * dump in this class is skipped.
     */
    private static DebugLogger debugLogger = null;
    
    /**
     * Shared by every request thread. doGet keys it by user name or user id, and doPasswordChange
     * keys it by remote address, so both kinds of key share one table. Callers treat a false
     * return from addLimitEntry as throttled, and they call removeLimitEntry after a good unsigned
     * login to clear the count.
     */
    private static RateLimiter<String> loginRateLimiter =
        new RateLimiter<String>(64, 5, 1000 * 60 * 2); // no more than 64 entries and throttling at 5 per 2 minutes.

    static {
        loginRateLimiter.setSleepMillis(10000); // sleep 10 seconds if rate exceeded
    }

    // requests used by Ajax and JSONP clients
    public static enum RequestEnum {

        /**
         * doGet also accepts a request_number that starts with a digit and indexes values() by
         * ordinal, so 0 is UNUSED, 1 REQUEST_APPROVAL and 3 DAYS_WITH_STUFF. Inserting or
         * reordering constants changes what numeric clients call, so new ones belong at the end.
         */
        UNUSED, REQUEST_APPROVAL, VIEWABLE_OBJECTS, DAYS_WITH_STUFF, LOGIN_STATUS, LOGOUT,
        MANAGESECURITY_REQUEST, LICENSE_INFO, LOCATION_OBJECT, SEND_SMS_VALIDATION,
        LICENSE_CHANGE, VERIFY_PW, VIEWABLE_TYPES, CHANGE_PASSWORD,
        PUBLIC_ADD_DATA, PUBLIC_ADD_EVENT, SHARING_DATA, MARK_TOUR_COMPLETED, MARK_TOUR_SEEN
    };

    /**
     * List of values from RequestEnum that are checked for a site signature
     * before the user is logged in.
     *
     * The other requests are insensitive (in that they reveal no sensitive
     * data.)
     */
    private static EnumSet<RequestEnum> signedRequests = EnumSet.of(
            RequestEnum.CHANGE_PASSWORD,
            RequestEnum.VERIFY_PW);

    @Override
    public void init() {
        synchronized (JSONRequest.class) {
        }
    }

    private static boolean debugEnabled() {
        return debugLogger != null;
    }

    /**
     * The varargs parameter lets callers pass an optional throwable, as verifySiteURLSig does.
     * Messages are built by the caller before the null check, which is why costly dumps are also
     * wrapped in debugEnabled().
     */
    private static void debugLog(String message, Throwable... tx) {
        if (debugLogger != null) {
            debugLogger.log(message, tx);
        }
    }

    /**
     * Answers REQUEST_APPROVAL for the calendar in calendar_id with the defaults an item editor
     * needs: whether the user's items auto-approve, whether the user may approve, and whether
     * anyone holds the approve token at all. The object is printed line by line rather than
     * through JSONObject, so every field but the last must keep its trailing comma.
     */
    private void processApprovalRequest(User oUser, PrintWriter out, ParameterParser pp) {
        int iCal = pp.getIntParameter("calendar_id", Integer.MIN_VALUE);
        calendar oCal = new calendar(iCal);
        boolean b1 = oCal.isAutoApprovedFor(oUser);
        // b2 asks whether any holder of tok_Approve exists for this calendar, unlike b3, which
        // checks only this user, so the output keeps the two facts apart.
        boolean b2 = objectsecurity.doesSomeoneHaveToken(32768, oCal.calendar_id, "tok_Approve");
        boolean b3 = oUser.checkSecurity(32768, oCal.calendar_id, "tok_Approve");

        out.println("{");
        out.println("\t\"default_approved\" : " + (b1 ? "1" : "0") + ',' + CRLF);
        out.println("\t\"approver\" : " + (b3 ? "1" : "0") + ',' + CRLF);
        out.println("\t\"default_privacy\" : " + oCal.def_privacy + ',' + CRLF);
        out.println("\t\"default_type\" : " + oCal.default_type + ',' + CRLF);
        // Reports guest_user true for any account whose isEnabled() is false; LOGIN_STATUS uses
        // the same test for logged_in.
        out.println("\t\"guest_user\" : " + (oUser.isEnabled() ? "false" : "true") + ',' + CRLF);
        // The style fields are sent only when the TieItemStyleToItemType property is false (it
        // defaults to true here), so clients must treat can_change_style and item_style as
        // optional.
        if (!WebApp.getBooleanProperty("TieItemStyleToItemType", true)) {
            out.println("\t\"can_change_style\" : " + oUser.checkSecurity(32768, oCal.calendar_id, "tok_AssignItemStyle") + ',' + CRLF);
            out.println("\t\"item_style\" :" + oCal.default_style + ',' + CRLF);
        }

        StringBuilder sb = new StringBuilder(128);
        // Custom tab ids are collected when custom fields are licensed or component licensing is
        // in use. The result is a comma list such as "12,15" with the trailing comma cut, or an
        // empty string when there are no tabs or the feature is off.
        boolean b5 = WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) || WebApp.isComponentLicensing();
        if (b5) {
            List<caltabs> lTabs = caltabs.getItemsForCalendar(oCal.calendar_id);
            for (caltabs oTab : lTabs) {
                sb.append(oTab.xmldoc_id).append(',');
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
        }
        out.println("\t\"custom_tabs\" : \"" + sb.toString() + "\"," + CRLF);
        // This is the last field, so it is the only one written without a comma; adding a field
        // after it means adding a comma here.
        out.println("\t\"approvers_exist\" : " + b2 + CRLF);
        out.println("}");
    }

    /**
     * Returns a list of objects of the requested type that the user has
     * permission to see (view.)
     */
    protected static List<IntegerKeyObject> getItemsUserCanSee(int iObjectType, User oUser) {
        List<? extends IntegerKeyObject> lItemsT = null;

        // Each case loads a differently typed list, so the result is held as a wildcard list.
        // Callers pass ids from candidatetokens.getTypeID or from
        // JSONPProcessor.getAvailableItemTypes keys.
        switch (iObjectType) {
            case 32768:
                lItemsT = calendar.getItemsUserCanSee(oUser.user_id);
                break;

            case 32772:
                lItemsT = calitemtypes.getItemsUserCanView(oUser.user_id);
                break;

            case 32784:
                lItemsT = location.getItemsUserCanViewCalendarFor(oUser.user_id);
                break;

            case 32771:
                lItemsT = resource.getItemsUserCanView(oUser.user_id);
                break;

            case 32770:
                lItemsT = resourcetype.getItemsUserCanView(oUser.user_id);
                break;

            default:
                // Any other type id throws IllegalStateException. Neither caller catches it, so
                // the request fails instead of returning an empty list.
                throw new IllegalStateException();
        }

        // Copying into a new ArrayList turns the wildcard list into a List<IntegerKeyObject> that
        // callers can use directly.
        List<IntegerKeyObject> lItems = new ArrayList<IntegerKeyObject>(lItemsT.size());
        lItems.addAll(lItemsT);
        return lItems;
    }

    /**
     * Answers VIEWABLE_OBJECTS. The object type comes from the request's selection criteria, and
     * the reply lists each object of that type the user can view as an id and an escaped name.
     */
    private static void processViewableObjectsRequest(User oUser, HttpServletRequest request, PrintWriter pw) {
        // Its return value is unused; it must run before the Criteria attribute is read from the
        // request just below.
        CalHelper.getItemVectorAndOptions(request, Locale.getDefault(), true);

        String sCriteria = (String) request.getAttribute("Criteria");
        // Keeps only the key part of a criterion, so "calendar_id=7" becomes "calendar_id". The
        // test is > 0, so a criterion that starts with '=' is left whole.
        if (sCriteria.indexOf('=') > 0) {
            sCriteria = sCriteria.substring(0, sCriteria.indexOf('='));
        }
        int iType = candidatetokens.getTypeID(sCriteria);

        List<IntegerKeyObject> lItems = getItemsUserCanSee(iType, oUser);

        // validate/sanitize results and return JSON
        StringBuilder body = new StringBuilder(1024);

        body.append("{ \"time_zone\" : \"").append(WebApp.getTimeZone().getID()).append("\",")
                .append(" \"items\" : [");
        for (IntegerKeyObject ikoItem : lItems) {
            // object_id is written here as a quoted string, while viewableTypes writes it as a
            // bare number.
            body.append("\n{ \"object_id\": \"").append(ikoItem.getKey()).append("\", ");
            String sEncodedItem = JSONUtil.escapeJSON(ikoItem.toString(), false);
            body.append("\"name\": ").append("\"").append(sEncodedItem).append("\"},");
        }
        // drop the trailing comma, if any items were written
        if (body.charAt(body.length() - 1) == ',') {
            body.setLength(body.length() - 1);
        }

        // With no items the buffer ends in the '[' just written, so the trailing-comma check above
        // cuts nothing and the reply holds "items" : [].
        body.append("]}");
        if (debugEnabled()) {
            String sTempBody = body.toString();
            debugLog("processViewableObjectsRequest() returns: " + sTempBody);
        }

        pw.println(body.toString());
    }

    /**
     * Answers DAYS_WITH_STUFF with one character per day of the month that contains the date
     * parameter: '1' if any visible item falls on that day in the display time zone, else '0'. For
     * a 30-day month the result is 30 characters such as "0100…". With a valid callback name it is
     * wrapped as callback({ "dayMap" : "…"}); .
     */
    protected static String processDaysWithStuffRequest(User oUser, final HttpServletRequest request) {
        String sTz;

        sTz = getDisplayTZ(request, oUser);
        debugLog("processDaysWithStuff() using TimeZone:" + sTz);

        Vector vItems = null;
        SaneDate sdStart, sdEnd;

        // step 1. Retrieve date and current month start/end
        try {
            // The date parameter is parsed in the same integer form getJulianDate returns. A
            // missing or non-numeric value makes parseInt throw NumberFormatException, and the
            // caller then writes an empty body.
            sdEnd = new SaneDate(Integer.parseInt(request.getParameter("date")));
        } catch (NumberFormatException nfe) {
            // return an empty string if invalid date.
            String s = "";

            return s;
        }

        // sdStart moves to day 1 of that month. sdEnd starts from it, advances one month and steps
        // back one day, landing on the month's last day, so a date of 17 March gives 1 March to 31
        // March.
        sdStart = new SaneDate(sdEnd.getJulianDate());
        sdStart.setDay(1);
        sdEnd = new SaneDate(sdStart.getJulianDate());
        sdEnd.goMonth(1);
        sdEnd.subtract(1);
        // The bounds are stored as request attributes before the item query below, which receives
        // only the request.
        request.setAttribute("sdStart", sdStart);
        request.setAttribute("sdEnd", sdEnd);

        // step 2- retrieve selection critera and return vector of items
        vItems = CalHelper.getItemVectorAndOptions(request, Locale.ENGLISH, false);
        // Loads resources for the whole vector in one pass, restricted by the user's tok_View,
        // before the additional filters run.
        calitemresource.bulkLoadResources(vItems, oUser.user_id, "tok_View");

        // step 3 - filter out items that do not meet the specified additional criteria
        // (e.g. text search by Subject or Description)
        debugLog("Prior to processAdditionalFilters(), vItems contains " + vItems.size() + " events.");
        // SkipFirstFilter is set just before processAdditionalFilters so that call sees it; it
        // stays set for the rest of this request.
        request.setAttribute("SkipFirstFilter", Boolean.TRUE);
        vItems = CalHelper.processAdditionalFilters(vItems, request, oUser.user_id);

        if (debugEnabled()) {
            debugLog("processDaysWithStuff()\n" + "start=" + sdStart +
                    "\n" + "end=" + sdEnd + "\n" + "vItems.size()=" + vItems.size() + "\n" + "criteria=" + (String) request.getAttribute("Criteria"));

            for (int i = 0; i < vItems.size(); i++) {
                calitem g = (calitem) vItems.get(i);

                debugLog("Candidate Item: " + g.cal_item_id +
                        " Description: " + g.description + " Start=" + g.starting_date + " " + g.starting_time + " End=" + g.ending_date + " " + g.ending_time);
            }
        }

        // step 4, format the results and return it.
        Vector[] vDays = CalHelper.getDayVector(sdStart, sdEnd, vItems, sTz, Locale.ENGLISH);

        // getDayVector returns one slot per day from sdStart to sdEnd. A null slot and an empty
        // slot both mean no items that day, and both produce '0'.
        StringBuilder sbReturn = new StringBuilder(64);

        for (int i = 0; i < vDays.length; i++) {
            Vector v = vDays[i];

            if (v != null && !v.isEmpty()) {
                sbReturn.append('1');
            } else {
                sbReturn.append('0');
            }

            if (debugEnabled()) {
                debugLog("********* Day=" + (i + 1));
                for (int j = 0; v != null && j < v.size(); j++) {
                    calitem g = (calitem) v.get(j);

                    debugLog(" Event :" + g.cal_item_id + " description: " + g.description);
                }
            }
        }

        String sResults = null;
        // Without a valid callback name the bare digit string is returned, so plain Ajax callers
        // get text and JSONP callers get a script call. Only a name that passes isCallbackName is
        // echoed into the script.
        if (!JSONExporter.isCallbackName(request.getParameter("callback"))) {
            sResults = sbReturn.toString();
        } else {
            sResults = request.getParameter("callback") + "({ \"dayMap\" : \"" + sbReturn.toString() + "\"}); ";
        }
        debugLog("processDaysWithStuff(user=" + oUser.toString() + ") returns: " + sResults);
        return sResults;
    }

    /**
     * Answers LOGOUT. Ends the current session if there is one, then tells the client whether the
     * configured public user can view a calendar, which one, and whether it may add events, so the
     * page can fall back to public view.
     */
    private static void logoutSession(HttpServletRequest request, PrintWriter pw) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            try {
                // invalidate throws IllegalStateException on a session that is already
                // invalidated; that state already means logged out, so the exception is ignored.
                session.invalidate();
            } catch (IllegalStateException ise) {
                // do nothing.
            }
        }

        // if the public user is setup, then we report back a public view flag
        // and the calendar the public user can view.
        User oPublicUser = WebApp.getPublicUser(request);
        int iCalPublic = Integer.MIN_VALUE;
        if (oPublicUser != null) {
            // Uses the public user's default calendar when that user can view it, otherwise the
            // first calendar it holds tok_View for. iCalPublic stays Integer.MIN_VALUE when there
            // is none.
            if (oPublicUser.default_calendar != null && oPublicUser.checkSecurity(32768, oPublicUser.default_calendar, "tok_View")) {
                iCalPublic = oPublicUser.default_calendar;
            } else {
                Vector vSeeableCals = calendar.getCalendarsUserHasTokenFor(oPublicUser.user_id, "tok_View");
                if (!vSeeableCals.isEmpty()) {
                    calendar cal = (calendar) vSeeableCals.elementAt(0);
                    iCalPublic = cal.calendar_id;
                }
            }

        }
        // In the bPublicAdd test below, iCalPublic > 0 is checked before oPublicUser is used, and
        // iCalPublic only becomes positive when oPublicUser was non-null.
        StringBuilder sb = new StringBuilder(256);
        // if the public user can add to any calendar, then adding is enabled.
        boolean bPublicAdd = iCalPublic > 0 && vobjectusers.checkTokenForAnyInstance(oPublicUser.user_id, 32768, "tok_Use");

        // Example reply: { "error" : 0, "public_view": true, "add_event" : false, "calendar_id":
        // 4, "calendar_title": "Events"}. The calendar fields are left out when no viewable
        // calendar was found.
        sb.append("{ \"error\" : 0,  \"public_view\": ").append((oPublicUser != null && iCalPublic > 0) ? "true" : "false").append(", \"add_event\" : ").append(bPublicAdd);
        if (iCalPublic > 0) {
            calendar cal = new calendar(iCalPublic);
            sb.append(", \"calendar_id\": ").append(iCalPublic).append(", ")
                    .append("\"calendar_title\": \"").append(cal.name).append('\"');
        }
        sb.append('}');

        String sBody = sb.toString();
        debugLog("logoutSession() returns: " + sBody);
        pw.println(sBody);
    }

    /**
     * Answers MANAGESECURITY_REQUEST. Only when the caller holds tok_ManageSecurity on the object,
     * it removes every permission the given group or user holds on that object instance and
     * records the removal in the object's audit log. doGet always answers {}, so a refused or
     * failed change is not reported to the client.
     */
    private void manageSecurity(User oUser, ParameterParser pp) {
        int iObject = pp.getIntParameter("object_type_id");
        int iInstance = pp.getIntParameter("object_id");
        int iGranteeType = pp.getIntParameter("entity_type_id");
        int iGranteeId = pp.getIntParameter("entity_id");

        Logger oLog = new Logger(oUser, null, pp.getRequest());
        boolean bAllowChange = false;

        bAllowChange = oUser.checkSecurity(iObject, iInstance, "tok_ManageSecurity");

        if (bAllowChange) {
            try {
                // Permissions are deleted before the log entry is built. If the delete throws, no
                // log entry is written; if the log update throws, the deletion has already run.
                objectsecurity.deleteEntityReferencesForObject(iGranteeType, iGranteeId, iObject, iInstance);

                // add the entry to the object audit log
                LogEntry lg = new LogEntry();
                lg.object_id = iInstance;
                lg.object_type = iObject;
                lg.setUser(oUser);
                lg.twhen = new java.sql.Timestamp(System.currentTimeMillis());

                // grantee type 1 is a group, otherwise a user
                WebBizObj core;
                if (iGranteeType == 1) {
                    core = new groups(iGranteeId);
                } else {
                    core = new User(iGranteeId);
                }
                // The audit message is localized for the request's locale. It fills
                // PermissionsRemoved with the localized word Group or User and the grantee's
                // display name.
                ResourceBundle bundle = getResourceBundle(getNegotiatedLocale(pp.getRequest()));
                lg.message = new MessageFormat(bundle.getString("PermissionsRemoved"))
                        .format(new Object[]
                {bundle.getString(iGranteeType == 1 ? "Group" : "User"),
                            core.toString()
                        }, new StringBuffer(), null).toString();
                lg.update();
            } catch (SQLException se) {
                // SQL failures are logged on the server only; the client still receives {}.
                oLog.logLocal("Deleting Object Permission", se);
            }
        }
    }

    /**
     * Provides the licensing information for the currently installed product
     *
     * @param out
     */
    private void doLicenseInfo(HttpServletRequest request, PrintWriter out) {
        // Builds the reply by hand, optionally wrapped as callback(…);, and reports license
        // limits, expiry, licensed features and feature flags. As a side effect, a
        // CacheInvalidateURL parameter is stored in CacheManager.
        StringBuilder sb = new StringBuilder(768);
        // must calculate the number of days before license expiration date
        int iDays = Integer.MAX_VALUE;
        String s = WebApp.getProperty("LicenseExpirationDate");
        String sUpdate = WebApp.getProperty("UpdateExpirationDate");
        AbstractLicensingModel licensingModel = WebApp.getLicensingModel();
        // Days left is the expiration date's julian day minus today's, so a license that expires
        // in 30 days gives 30, and an expired one gives a negative number. Without the property
        // the value stays Integer.MAX_VALUE.
        if (s != null) {
            SaneDate sdTrial = new SaneDate();
            SaneDate sdExp = new SaneDate(s, 10);
            iDays = sdExp.getJulianDate() - sdTrial.getJulianDate();
        }

        if (JSONExporter.isCallbackName(request.getParameter("callback"))) {
            sb.append(request.getParameter("callback")).append('(');
        }

        if (request.getParameter("CacheInvalidateURL") != null) {
            CacheManager.setCacheInvalidateURL(request.getParameter("CacheInvalidateURL"));
        }

        // LicenseExpirationDate is quoted when it is set and is the bare literal null otherwise.
        // The segment ends with the LicensedFeatures key, whose value the branch below appends.
        sb.append(" { \"error\" : 0, ").append("\"Version\" : \"").append("5.0.1").append("\", ").append("\"LicensedCalendars\" : ").append(WebApp.getLicensingModel().getMaxCalendars()).append(", ").append("\"LicenseExpirationDate\" : ").append(s == null ? "null" : '\"' + s + '\"').append(", ").append("\"LicenseDaysRemaining\" : ").append(iDays).append(", ").append("\"LicensedFeatures\" : ");

        // the feature list is only reported when licensing by components.
        if (licensingModel instanceof ComponentLicensingModel) {
            Set<Feature> featureSet = ((ComponentLicensingModel) licensingModel).getLicensedFeatures();
            if (featureSet.isEmpty()) {
                sb.append("null, ");
            } else {
                // Each feature is written as "NAME", and the final comma is trimmed before "],".
                // An empty set is sent as null rather than [].
                sb.append('[');
                for (Feature value1 : featureSet) {
                    sb.append('"').append(value1.toString()).append("\",");
                }
                sb.setLength(sb.length() - 1);
                sb.append("],");
            }
        } else {
            sb.append("null, ");
        }

        // time_zone goes through escapeJSON with quoting on, while the date strings above and
        // below are quoted by hand.
        sb.append("\"UpdateExpirationDate\" : ").append(sUpdate == null ? "null" : '\"' + sUpdate + '\"').append(", ").append("\"CustomFields\" : ").append(WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS)).append(", ").append("\"LicenseModel\" : \"").append(WebApp.getLicensingModel().getClass().getName()).append("\", ").append("\"ResourceManagement\" : ").append(WebApp.isFeatureEnabled(Feature.RESOURCES)).append(", ").append("\"AnonymousDataExport\" : ").append(WebApp.isFeatureEnabled(Feature.ANONYMOUS_DATA_EXPORT)).append(", ").append("\"Locations\" : ").append(WebApp.isFeatureEnabled(Feature.LOCATIONS)).append(", ").append("\"TieItemStyleToItemType\" : ").append(WebApp.getBooleanProperty("TieItemStyleToItemType")).append(", ").append("\"Trial\" : ").append(WebApp.getBooleanProperty("InitialSetup", false)).append(", ").append("\"time_zone\" : ").append(JSONUtil.escapeJSON(WebApp.getTimeZone().getID(), true)).append(", ").append("\"Hosted\" : ").append(WebApp.isHosted()).append(" }");

        // The closing ); uses the same test as the opening callback( so the wrapper stays
        // balanced.
        if (JSONExporter.isCallbackName(request.getParameter("callback"))) {
            sb.append(");");
        }

        String body = sb.toString();
        debugLog("doLicenseInfo() returns: " + body);
        out.write(body);
    }

    /**
     * Answers LOCATION_OBJECT. The location parameter is tried first as a numeric id, then as a
     * name in the negotiated locale. When neither matches, an empty location's JSON is returned,
     * so there is always an object to serialize.
     */
    private void doLocationObject(HttpServletRequest request, PrintWriter out) {

        StringBuilder sb = new StringBuilder(512);
        if (JSONExporter.isCallbackName(request.getParameter("callback"))) {
            sb.append(request.getParameter("callback")).append('(');
        }
        String sLocID = request.getParameter("location");
        location myLocation = null;
        try {
            // A null parameter also makes parseInt throw NumberFormatException, so a missing
            // parameter falls through to the lookup by name.
            int iLocID = Integer.parseInt(sLocID);
            myLocation = new location(iLocID);
        } catch (NumberFormatException nfx) {
            myLocation = location.getByName(sLocID, getNegotiatedLocale(request));
            if (myLocation == null) {
                myLocation = new location();
            }
        }

        sb.append(myLocation.toJSON());
        if (JSONExporter.isCallbackName(request.getParameter("callback"))) {
            sb.append(");");
        }

        String sReturnBody = sb.toString();
        debugLog("doLocationObject() returns: " + sReturnBody);
        out.println(sReturnBody);
    }

    /**
     * Sends an SMS validation code to the requested phone number.
     *
     * @param request
     * @param out
     */
    private void doSMSValidation(HttpServletRequest request, PrintWriter out, ResourceBundle bundle, User effectiveUser) {
        // result stays 0 on success, becomes -2 for a general SmsException, and becomes the
        // ClickatellException's own error id when that is the cause. message stays null on
        // success.
        int iResult = 0;
        String sMessage = null;
        Properties p = null;

        JSONObject returnResult = new JSONObject();

        String sPhone = request.getParameter("phone");
        try {
            // A null property set means SMS sending is off; the reply then carries result 0 and no
            // validationCode.
            p = WebApp.getSMSTransportProperties();
            if (p != null) { // if not disabled then send the mesage
                WebApp.log("Sending SMS Validation Code to Number: " + sPhone);
                // SMSUtil generates and sends the code, and the same code is then returned to the
                // caller as validationCode.
                String sValidationCode = SMSUtil.sendValidationMessage(sPhone, bundle.getString("SMSValidationCodeMessage"), p);
                returnResult.put("validationCode", sValidationCode);
            }
        } catch (SmsException sx) {
            iResult = -2;
            sMessage = sx.toString();
            Throwable tx = sx.getCause();
            // there are catchable errors for Clickatell
            if (tx instanceof ClickatellException) {
                ClickatellException ce = (ClickatellException) tx;
                iResult = ce.getErrId();
                if (122 == iResult) { // sender id is not valid for this number (need subscription flag)
                    // must give them a message to enter the SenderID in properties.
                    Object[] arg =
                    {
                        p.getProperty("sender", "null")
                    };
                    sMessage = new MessageFormat(bundle.getString("SMSMustResubscribe")).format(
                            arg, new StringBuffer(), null).toString();

                } else if (114 == iResult) { // routing error.
                    sMessage = bundle.getString("SMSValidationErrorRouting");
                    // A routing failure also marks this phone number disabled through SMSUtil,
                    // recording the effective user and the localized reason.
                    SMSUtil.disableSMSPhoneNumber(sPhone, "SMSValidationErrorRouting", effectiveUser, bundle);
                }
                WebApp.log("Sending Validation Code to: " + sPhone + " - " + ce.toString());
            }
        }

        returnResult.put("result", iResult);
        returnResult.put("message", sMessage);

        String sResult = returnResult.toString();
        // toString(4) is a pretty-printed copy for the debug log; the client gets the compact
        // form.
        debugLog("doSMSValidation() returns: " + returnResult.toString(4));
        out.println(sResult);
        out.flush();
    }

    /**
     * Applies the license key stored in the database if it matches the
     * requested one.
     *
     * @param request
     */
    private void doLicenseChange(HttpServletRequest request) {
        String sKey = request.getParameter("LicenseKey");
        // lets retrieve the property table from the database
        Properties p = configuration.getConfiguration(1, new Properties(), null);
        String sDBKey = p.getProperty("LicenseKey");
        if (sDBKey != null && sDBKey.equalsIgnoreCase(sKey)) { // the demo has no key
            // On a match the stored properties are applied and the menus are refreshed so they
            // reflect the new license. A missing LicenseKey parameter never matches, because
            // equalsIgnoreCase(null) is false.
            WebApp.updateLicenseProperties(p);
            UserMenu.forceMenuRefresh();
        } else {
            WebApp.log("Error in JSONRequest.doLicenseChange(), license key parameter does not match database version.");
        }
    }

    /**
     * Answers VIEWABLE_TYPES with one block per object type from
     * JSONPProcessor.getAvailableItemTypes that has at least one instance the user can view. Each
     * block carries the type id, name, key field name, localized label and the instances.
     */
    private String viewableTypes(ResourceBundle bundle, User oUser) {
        List<IntegerKeyObject> lItems = JSONPProcessor.getAvailableItemTypes();

        // create object type JSON
        StringBuilder sb = new StringBuilder(2048);
        sb.append("{\n \"error\" : 0, \n\"items\" : [ ");
        for (IntegerKeyObject iko : lItems) {
            // for each object type, get list of objects they can see.
            List<IntegerKeyObject> lInstances = getItemsUserCanSee(iko.getKey(), oUser);
            // Skipping empty types guarantees that each written block has at least one instance,
            // so the inner setLength below always removes a comma.
            if (lInstances.isEmpty()) {
                continue; // skip this object type
            }

            sb.append("\n\t{");
            sb.append("\n\t\"type_id\" : ").append(iko.getKey()).append(',');
            sb.append("\n\t\"type_name\" : \"").append(candidatetokens.getTypeName(iko.getKey())).append("\",");
            sb.append("\n\t\"type_string\" : ").append(JSONUtil.escapeJSON(candidatetokens.getTypeKeyFieldName(iko.getKey()), true)).append(',');
            // The type's toString() is used as the bundle key for the label; a missing key makes
            // ResourceBundle.getString throw MissingResourceException.
            sb.append("\n\t\"type_label\" : ").append(JSONUtil.escapeJSON(bundle.getString(iko.toString()), true)).append(',');
            sb.append("\n\t\"items\" : [");
            for (IntegerKeyObject iko1 : lInstances) {
                sb.append("\n\t\t { \"object_id\" : ").append(iko1.getKey())
                        .append(", \"name\" : ").append(JSONUtil.escapeJSON(iko1.toString(), true)).append(" },");
            }
            sb.setLength(sb.length() - 1);
            sb.append("\n\t\t]\n\t},");
        }
        // Removes the comma after the last block. When every type was skipped, it removes the
        // space after the opening bracket instead, which still leaves an empty array.
        sb.setLength(sb.length() - 1);
        sb.append("\n\t]\n}");

        // return results
        String sReturnValue = sb.toString();
        debugLog("viewableTypes() returns: " + sReturnValue);
        return sReturnValue;
    }

    /**
     * Checks a hex-encoded SHA256withRSA signature over the UTF-8 bytes of sSrc followed directly
     * by sTimestamp. The timestamp is in seconds and must be within one minute of the server
     * clock. Each refusal writes error and error_message into jsonRequestReturn so the caller can
     * report it.
     */
    private boolean validateSignature(final PublicKey publicKey, final String sSrc, final String sTimestamp,
            final String sSignature, final JSONObject jsonRequestReturn) {
        debugLog("JSONRequest.validateSignature(\n"
                + "data=\"" + sSrc + "\",\n"
                + "sTimestamp=\"" + sTimestamp + "\",\n"
                + "signature=\"" + sSignature + "\",\n"
                + "publicKey=\"" + publicKey + "\"\n"
                + ")");
        boolean bReturn = false;
        if (StringUtil.isEmpty(sSrc) || StringUtil.isEmpty(sSignature)
                || publicKey == null || StringUtil.isEmpty(sTimestamp)) {
            jsonRequestReturn.put("error", 1);
            jsonRequestReturn.put("error_message", "Signature validation failed because one or more"
                    + " required elements was not present.");
            return false;
        } else {
            // Seconds are scaled to milliseconds. A request 90 seconds behind or ahead gives lAbs
            // 90000, which is over the 60000 limit, and is refused. A non-numeric timestamp throws
            // NumberFormatException out of this method, and verifySiteURLSig's catch-all then
            // yields false.
            final long lRequestTimestamp = Long.parseLong(sTimestamp) * 1000;
            final Long lAbs = Math.abs(System.currentTimeMillis() - lRequestTimestamp);

            if (lAbs > 1000 * 60) { // if the request does not fall within the 1 minute time period then reject
                jsonRequestReturn.put("error", 1);
                jsonRequestReturn.put("error_message", "Signature validation failed because request timestamp "
                        + "differs by " + lAbs + "ms.");

                String s = "JSONRequest.validateSignature() - Returning false because timestamp is out of range. Difference=" + lAbs + "ms";
                debugLog(s);
                WebApp.log(s);
                return false;
            }
            try {
                // parseHexBinary throws IllegalArgumentException on odd-length or non-hex input.
                // That exception is not caught here, so it also ends in verifySiteURLSig's
                // catch-all.
                byte[] signatureBytes = DatatypeConverter.parseHexBinary(sSignature);

                Signature sig = Signature.getInstance("SHA256withRSA");

                sig.initVerify(publicKey);

                // The timestamp is appended directly after the source, so the signer must sign
                // exactly that concatenation; any separator or other order fails verification.
                sig.update((sSrc + sTimestamp).getBytes("UTF-8"));

                bReturn = sig.verify(signatureBytes);

                if (!bReturn) {
                    jsonRequestReturn.put("error", 1);
                    jsonRequestReturn.put("error_message", "Signature validation failed.");
                }
            } catch (NoSuchAlgorithmException e) {
                // These crypto failures are logged but leave bReturn false without setting error
                // fields, so doPasswordChange falls back to its generic signature error for them.
                WebApp.log("Validating Signature", e);
            } catch (InvalidKeyException e) {
                WebApp.log("Invalid Key", e);
            } catch (SignatureException e) {
                WebApp.log("Validating Signature", e);
            } catch (UnsupportedEncodingException e) {
                WebApp.log("Converting bytes to utf-8", e);
            }
        }
        debugLog("JSONRequest.validateSignature() returns: " + bReturn);
        return bReturn;
    }

    /**
     * Answers VERIFY_PW after doGet's login attempt. With no user it replies error 1. Otherwise it
     * returns the user's id, name, email and the time zone, includes an export token only for
     * enabled accounts, and records the login in the background.
     */
    private void doVerifyPassword(PrintWriter out, User oUser, HttpServletRequest request) {
        JSONObject oReturnBody = new JSONObject();

        oReturnBody.put("error", 0);
        if (oUser == null) {
            oReturnBody.put("error", 1);
            oReturnBody.put("error_message", "User not found.");
            WebApp.log(getClass().getName() + ".doVerifyPassword() failed. oUser=null");
        } else {
            // As in doLicenseInfo, a CacheInvalidateURL parameter is stored as a side effect.
            if (request.getParameter("CacheInvalidateURL") != null) {
                CacheManager.setCacheInvalidateURL(request.getParameter("CacheInvalidateURL"));
            }

            oReturnBody.put("time_zone", WebApp.getTimeZone().getID());

            oReturnBody.put("user_id", oUser.user_id);
            oReturnBody.put("etoken", oUser.isEnabled() ? oUser.getExportToken() : null);
            oReturnBody.put("user_name", oUser.user_name);
            oReturnBody.put("email_address", oUser.email_address);

            // update the user's last login date time based on requesting
            // IP address
            ReverseDNSHelper rdnsThread = new ReverseDNSHelper(oUser,
                    request.getHeader("User-Agent"),
                    request.getRemoteAddr());
            // The last-login update runs on a new thread that is never joined, so the reply is
            // written without waiting for it.
            try {
                (new Thread(rdnsThread, "JSONRequest.setLastLogin-Thread")).start();
            } catch (IllegalThreadStateException x) {
                WebApp.log(getClass().getName() + ".doVerifyPassword()", x);
            }
        }

        if (debugEnabled()) {
            debugLog("doVerifyPassword() returns: " + oReturnBody.toString(4));
        }
        out.println(oReturnBody.toString());
        out.flush();
    }

    /**
     * Returns true only when the sig parameter verifies against the site's configured SSO public
     * key. With no sig it returns false at once and writes nothing into the optional error object.
     * Otherwise failures are recorded in that object, which doPasswordChange passes in and reads
     * back.
     */
    private boolean verifySiteURLSig(HttpServletRequest request, JSONObject... vJSONObjectError) {
        String sSiteURL = request.getParameter("site_url");
        String sSig = request.getParameter("sig");

        if (sSig == null) {
            return false;
        }

        JSONObject errObject = vJSONObjectError.length == 0 || vJSONObjectError[0] == null ? new JSONObject() : vJSONObjectError[0];

        debugLog("JSONRequest.verifySiteURLSig()\n" + "site_url=" + sSiteURL + "\nsig=" + request.getParameter("sig"));

        boolean bReturn = false;
        boolean bProvidedKey = false;

        try {
            PublicKey pubKey = configuration.getSSOPubKey(request);
            if (pubKey == null) {
                // Without a configured key, a public_key parameter is still parsed so the
                // signature can be checked, but bProvidedKey then forces a false result below.
                pubKey = configuration.extractPublicKey(request.getParameter("public_key"));
                bProvidedKey = pubKey != null;
            }

            bReturn = validateSignature(pubKey, sSiteURL, request.getParameter("timestamp"), sSig, errObject);
            if (bReturn && bProvidedKey) {
                // a key supplied with the request cannot vouch for its own signature,
                // so it is neither trusted nor stored.
                bReturn = false;
                errObject.put("error", 1);
                errObject.put("error_message", "Signature validation failed because no public key is configured for this site.");
            }

            debugLog("verifySiteURLSig() returns: " + bReturn);
        } catch (Exception e) {
            // Any exception raised while checking, including a bad timestamp or bad hex signature
            // from validateSignature, ends here and leaves bReturn false.
            debugLog("veriftySitURLSig()", e);
            WebApp.log("Validating Signature", e);
        }
        if (!bReturn) {
            WebApp.log("verifySiteURLSig(req) returns false! errObject=" + errObject.toString(4));
        }
        return bReturn;
    }

    /**
     * Touches the /.PLUGIN marker, plus a host-specific marker when the user agent names one of
     * two plugin hosts. This happens at most once per 24 hours (86,400,000 ms) for the whole
     * servlet, and only for user agents that contain -Plugin.
     */
    private void updateUsage(String sUserAgent) {
        if (sUserAgent != null) {
            if ((System.currentTimeMillis() - lastTouch) > (1000 * 60 * 60 * 24) && sUserAgent.matches("(?i).*-Plugin.*")) {
                // lastTouch is updated only for plugin agents and before the files are touched, so
                // other traffic never restarts the 24-hour window.
                lastTouch = System.currentTimeMillis();
                java.io.File fTemp = new java.io.File(getServletContext().getRealPath("/.PLUGIN"));
                FileUtils.touch(fTemp);

                // there are WP and Joomla specific markers
                String sMarker = null;

                // check for WordPress- user agent will indicate if its a WP originated call
                if (sUserAgent.matches("(?i).*WordPress.*")) {
                    sMarker = ".WORDPRESS_PLUGIN";
                } else if (sUserAgent.matches("(?i).*Joomla.*")) {
                    sMarker = ".JOOMLA_PLUGIN";
                }
                if (sMarker != null) {
                    fTemp = new java.io.File(getServletContext().getRealPath("/" + sMarker));
                    FileUtils.touch(fTemp);
                }
            }
        }
    }

    /**
     * Handles both GET and POST. The steps run in a fixed order: parse the request type, choose
     * the locale and bundle, resolve a user through the signed-login, public-add or fallback
     * paths, record plugin usage, set headers, then hand off to a handler. Early returns before
     * getPrintWriter send only a status code and no body.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        if (debugEnabled()) {
            debugLog(dumpRequest(request));
        }

        PrintWriter out;

        // get the default locale for the system then get resource bundle
        User oUser = null;

        ParameterParser pp = new ParameterParser(request, "UTF-8");
        String sType = pp.getStringParameter("request_number", "UNUSED");

        RequestEnum eType;
        // A numeric value indexes RequestEnum.values(), so "3" selects DAYS_WITH_STUFF. Values
        // outside 0 to 18 throw ArrayIndexOutOfBoundsException, and an unknown name makes valueOf
        // throw IllegalArgumentException.
        if (Character.isDigit(sType.charAt(0))) {
            int iNumericType = Integer.parseInt(sType);
            eType = RequestEnum.values()[iNumericType];
        } else {
            eType = RequestEnum.valueOf(sType);
        }

        // NEGOTIATED LOCALE
        Locale locale = getNegotiatedLocale(pp.getRequest());
        ResourceBundle sbResource = getResourceBundle(locale);

        String sUserName = pp.getParameter("username");
        // Falls back to user_id when username is empty, so logins by etoken and user id are
        // throttled by that id.
        if (StringUtil.isEmpty(sUserName)) {
            sUserName = pp.getParameter("user_id");
        }

        HttpSession session = request.getSession(false);
        try {
            // keep new sessions created for these requests short lived.
            if ((session != null) && session.isNew()) {
                // Only a session the client has not yet joined gets the 300-second limit;
                // established sessions keep their timeout.
                session.setMaxInactiveInterval(300);
            }
        } catch (IllegalStateException e) { // session already invalidated
            oUser = null;
        }

        // if its one of the sensitive request types and the user name is not empty and its not a Change Password request
        // then check the site signature and log the user in.
        if (sUserName != null && RequestEnum.CHANGE_PASSWORD != eType && signedRequests.contains(eType)) {
            // The test above excludes CHANGE_PASSWORD, the other member of signedRequests, so this
            // block runs only for VERIFY_PW with a user name. A valid signature skips rate
            // limiting; an unsigned attempt counts against sUserName and gets a bare 403 once the
            // limiter refuses it.
            boolean bVerified = verifySiteURLSig(request);

            // if not verified, then we must look to make sure they are not constantly
            // trying to guess passwords.
            if (!bVerified && !loginRateLimiter.addLimitEntry(sUserName)) {
                WebApp.log("JSONRequest.doGet(" + eType.toString() + ") Bad Login Attempts Exceeded for User: " + sUserName);
                // send back HTTP Error 403.
                response.setStatus(403);
                return;
            }

            // loginUser may leave an Error attribute on the request, which is sent as the 403
            // message when no user results.
            oUser = ExportProcessor.loginUser(request, pp, sbResource, locale);

            // if the login failed then we might have a public user configured
            if (oUser == null) {
                oUser = WebApp.getPublicUser(request);
            }

            if (oUser == null) {
                String sError = (String) request.getAttribute("Error");
                debugLog("JSONRequest.doGet(" + eType.toString() + ") sUser=" + sUserName + " call to " +
                        "ExportProcess.loginUser() returned null. sError=" + sError);

                if (sError == null) {
                    response.setStatus(403);
                } else {
                    response.sendError(403, sError);
                }

                return;
            } else { // the login was verified. Reset rate limiting index
                if (!bVerified) { // only reset rate limits for non-signature validated requests.
                    loginRateLimiter.removeLimitEntry(sUserName);
                }
            }

            // Stores the user as the oUser request attribute so that later code in this request
            // can read it.
            request.setAttribute("oUser", oUser);
        }

        if ((eType == RequestEnum.PUBLIC_ADD_EVENT ||
                eType == RequestEnum.PUBLIC_ADD_DATA) && WebApp.getLicensingModel().isFeatureAvailable(Feature.PUBLIC_ADD)) {

            User oPublicUser = WebApp.getPublicUser(request);

            // For the two public-add requests, when the feature is licensed, the public user
            // replaces any user found so far if it holds tok_Use on at least one instance of
            // object type 32768.
            if (oPublicUser != null && objectsecurity.doesUserHaveTokenForAnyInstance(oPublicUser.user_id, 32768, "tok_Use")) {
                oUser = oPublicUser;
            }
        }

        // VERIFY_PW, CHANGE_PASSWORD and LICENSE_CHANGE go on with a null user. Tour requests try
        // the session user without redirecting. Every other type must log in here or end with 204.
        if (oUser == null) {
            switch (eType) {
                case VERIFY_PW:
                    // a failed login is reported back to the caller by doVerifyPassword().
                    break;
                case CHANGE_PASSWORD:
                    // the password change does its own user lookup and signature check.
                    break;

                case LICENSE_CHANGE:
                    // no user is needed; the key is checked against the database.
                    break;

                case MARK_TOUR_COMPLETED:
                case MARK_TOUR_SEEN:
                    request.setAttribute("NoRedirect", Boolean.TRUE);
                    // getUser is called with false here, and markTourStatus returns result 0
                    // without changes if the user is still null.
                    oUser = getUser(request, response, false);
                    break;

                default:
                    request.setAttribute("NoRedirect", Boolean.TRUE);
                    // some plug-ins authenticate with an etoken and user id, others
                    // with a user name and password.
                    if ((pp.parameterPresent("etoken") && pp.parameterPresent("user_id")) ||
                            (pp.parameterPresent("username") && pp.parameterPresent("password"))) {
                        // A login is tried only when a full pair is present: etoken with user_id,
                        // or username with password. Unsigned tries count against sUserName, which
                        // holds username or else user_id, the same key the signed path uses.
                        boolean bVerified = verifySiteURLSig(request);
                        // unsigned requests are rate limited to throttle password guessing.
                        if (!bVerified && !loginRateLimiter.addLimitEntry(sUserName)) {
                            response.setStatus(403);
                            return;
                        }
                        oUser = ExportProcessor.loginUser(request, pp, sbResource, locale);

                        // reset throttling
                        if (oUser != null && !bVerified) {
                            loginRateLimiter.removeLimitEntry(sUserName);
                        }
                    }

                    // try for integrated mode
                    if (oUser == null) {
                        oUser = getUser(request, response, !"1".equals(request.getParameter("integral")));
                    }

                    if (oUser == null) {
                        String sTemp = "JSONRequest.doGet(" + eType.toString() + ") - getUser() returned null! Returning. UserName=" + request.getParameter("username");
                        if (debugEnabled()) {
                            debugLog(sTemp);
                            debugLog(dumpRequest(request));
                        }
                        // A 204 with no body tells the client there is no user; nothing has been
                        // written yet, because the writer is obtained later.
                        response.setStatus(204);
                        return;
                    }
                    break;
            }
        }
        // Runs only after a user, or an allowed null user, has been settled, so rejected requests
        // never touch the marker files.
        updateUsage(request.getHeader("User-Agent"));

        out = getPrintWriter(request, response);

        // if we change the output from Javascript, we must update the content-type.
        response.setContentType("text/javascript; charset=UTF-8");

        // set headers for caching
        response.setDateHeader("Expires", 0);
        // Expires 0 and setNoCache keep each reply out of caches, since replies are specific to
        // the user and the moment of the request.
        setNoCache(response);

        debugLog("JSONRequest.doGet(" + eType.toString() + ")");

        switch (eType) {
            case CHANGE_PASSWORD:
                doPasswordChange(request, pp, out, sbResource, locale);
                break;
            case VERIFY_PW:
                doVerifyPassword(out, oUser, request);
                break;
            case LICENSE_CHANGE:
                // only a POST request changes the key.
                if ("POST".equalsIgnoreCase(request.getMethod())) {
                    doLicenseChange(request);
                    // An empty object is written whether or not the key matched; failures show
                    // only in the server log. A non-POST LICENSE_CHANGE writes no body.
                    out.println("{}");
                }
                break;

            case MARK_TOUR_COMPLETED:
            case MARK_TOUR_SEEN:
                out.println(markTourStatus(request, oUser, eType));
                break;

            case REQUEST_APPROVAL:
                processApprovalRequest(oUser, out, pp);
                break;

            case VIEWABLE_OBJECTS:
                processViewableObjectsRequest(oUser, request, out);
                break;

            case DAYS_WITH_STUFF:
                out.print(processDaysWithStuffRequest(oUser, request));
                break;

            case LOGIN_STATUS:
                // send information for logged in user.
                // includes : whether logged in, can add, and time Zone
                User publicUser = WebApp.getPublicUser(request);

                // oUser is used directly here; for LOGIN_STATUS the fallback branch above has
                // already ended the request when no user was found.
                boolean bLoggedIn = oUser.isEnabled();
                boolean bPublicAddLicensed = WebApp.getLicensingModel().isFeatureAvailable(Feature.PUBLIC_ADD);
                boolean bPublicUserAdd = vobjectusers.checkTokenForAnyInstance(oUser.user_id, 32768, "tok_Use");
                // public_add needs the PUBLIC_ADD license and either this user's tok_Use on some
                // instance or the public user's. add_event reports the user's own check alone.
                boolean bCheckAddEvent = bPublicAddLicensed &&(
                        // case #1 The Logged in Case
                        bPublicUserAdd ||
                        // case #2 the logged out but public user can add case
                        (publicUser != null && objectsecurity.doesUserHaveTokenForAnyInstance(publicUser.user_id, 32768, "tok_Use")));
                String sTemp = "{" + "\"logged_in\":" + bLoggedIn +
                        ", \"add_event\" : " + bPublicUserAdd +
                        ", \"public_add\" : " + bCheckAddEvent +
                        ", \"time_zone\" : " +
                        JSONUtil.escapeJSON(WebApp.getTimeZone().getID(), true) +
                        ", \"ResourceManagement\" : " +
                        WebApp.isFeatureEnabled(Feature.RESOURCES) +
                        "}";

                out.println(sTemp);
                debugLog(getClass().getName() + ".doGet(" + eType.toString() + ") returns: " + sTemp);
                break;

            case LOGOUT:
                logoutSession(request, out);
                break;

            case MANAGESECURITY_REQUEST:
                // manageSecurity reports nothing, so the reply is {} whether the change was
                // allowed, done or failed.
                manageSecurity(oUser, pp);
                out.println("{}");
                break;

            case LICENSE_INFO:
                doLicenseInfo(request, out);
                break;

            case LOCATION_OBJECT:
                doLocationObject(request, out);
                break;

            case SEND_SMS_VALIDATION:
                doSMSValidation(request, out, sbResource, oUser);
                break;

            case VIEWABLE_TYPES:
                out.print(viewableTypes(sbResource, oUser));
                break;

            case PUBLIC_ADD_DATA:
                JSONObject oReturnData = getPublicAddData(oUser, request, locale);
                debugLog(getClass().getName() + ".doGet(" + eType.toString() + ") returns: " + oReturnData.toString(4));
                out.println(oReturnData.toString());
                break;

            case PUBLIC_ADD_EVENT:
                out.println(doPostEvent(request, oUser).toString());
                break;

            case SHARING_DATA:
                getSharingData(out, locale);
                break;
            default:
                out.println("{}");
                break;
        }
        // Closing the writer ends the response for every type, including handlers that already
        // flushed.
        out.close();
    }

    /**
     * Answers the two tour requests for an enabled user. It marks the tour complete or counts one
     * more view, saves that, and removes the tour from the session's pending list when it should
     * no longer show. A null or disabled user gets result 0 with no change; a failed save returns
     * result 1 with the SQL message.
     */
    private String markTourStatus(HttpServletRequest request, User oLoginUser, RequestEnum eType) {
        JSONObject oResponse = new JSONObject();
        oResponse.put("result", 0);

        if (oLoginUser != null && oLoginUser.isEnabled()) {
            // should be fetched and updated if necessary
            String sTourID = request.getParameter("TourID");
            TourMetaData oTMD = TourMetaData.getTourMetaData(oLoginUser.user_id);

            if (eType.equals(RequestEnum.MARK_TOUR_COMPLETED)) {
                oTMD.markTourComplete(sTourID);
            } else { // the view marker
                oTMD.incrementSeenCount(sTourID);
            }

            try {
                oTMD.update();
            } catch (SQLException ex) {
                oResponse.put("result", 1);
                oResponse.put("message", ex.toString());
                WebApp.log("Updating TourMetaData", ex);
            }

            if (!oTMD.showTour(sTourID)) {
                // getSession() here creates a session if none exists. The list is edited while
                // holding the session's monitor, so concurrent requests in one session do not
                // interleave their edits.
                HttpSession session = request.getSession();
                synchronized (session) {
                    List<Tour> lTours = (List<Tour>) session.getAttribute(Tour.class.getName());
                    if (lTours != null) {
                        Tour foundTour = null;
                        for (Tour oTour : lTours) {
                            // Matching is by id, and only the first tour with that id is removed.
                            if (sTourID.equals(oTour.getId())) {
                                foundTour = oTour;
                                break;
                            }
                        }
                        if (foundTour != null) {
                            lTours.remove(foundTour);
                        }
                    }
                }
            }
        }

        return oResponse.toString();
    }

    /**
     * Answers PUBLIC_ADD_EVENT by saving an item through EditItem.monolithicSave and turning the
     * outcome into an error code. The codes are 1 for a refused request, -1 when the save throws,
     * 2 when the result has errors, 3 for conflicts only, and 0 otherwise, with warnings,
     * conflicts and errors arrays.
     */
    private JSONObject doPostEvent(HttpServletRequest request, User oRequestUser) {
        JSONObject oReturnData = new JSONObject();
        oReturnData.put("error", 0).put("error_message", "");

        Locale locale = this.getNegotiatedLocale(request);

        ResourceBundle bundle = this.getResourceBundle(locale);

        Logger oLogger = new Logger(oRequestUser, bundle, request);
        // error checks and restrictions
        if (oRequestUser == null) {
            // The checks run in order, and only the first failing one sets the message: no user,
            // feature not licensed, no tok_Use on any instance of object type 32768, then a filled
            // VDATA field.
            oReturnData.put("error", 1).put("error_message", "connectDaily: " + bundle.getString("PublicViewingRequired"));
        } else if (!WebApp.getLicensingModel().isFeatureEnabled(Feature.PUBLIC_ADD)) {
            oReturnData.put("error", 1).put("error_message", MessageFormat.format(bundle.getString("FeatureRequiresLicensing"), Feature.PUBLIC_ADD));
        } else if (!objectsecurity.doesUserHaveTokenForAnyInstance(oRequestUser.user_id, 32768, "tok_Use")) {
            oReturnData.put("error", 1).put("error_message", bundle.getString("NoPermsObject"));
        } else if (!StringUtil.isEmpty(request.getParameter("VDATA"))) {
            // A non-empty VDATA parameter is treated as automated input; the request is refused
            // with the bare message Error and the User-Agent is logged.
            oLogger.logBoth("Detected Input From Robot.  User-Agent:" + request.getHeader("User-Agent"));
            oReturnData.put("error", 1);
            oReturnData.put("error_message", "Error");
        }

        if (oReturnData.getInt("error") != 0) {
            oLogger.logSystem("Virtual Host Name: " + request.getServerName() +
                    " " + getClass().getName() + ".doPostEvent(): " + oReturnData.getString("error_message"));
            return oReturnData;
        }
        try {

            User effectiveUser = null;
            // An enabled caller is saved with a new in-memory User named Dummy User as
            // EffectiveUser, while a disabled account is its own effective user. monolithicSave
            // receives the real requesting user separately.
            if (oRequestUser.isEnabled()) {
                effectiveUser = new User();
                effectiveUser.user_name = "Dummy User";
                effectiveUser.full_name = "Dummy User for Spam Testing";
            } else {
                effectiveUser = oRequestUser;
            }
            request.setAttribute("EffectiveUser", effectiveUser);
            EditItem.monolithicSave(request, oRequestUser, locale, bundle, getServletContext(), oLogger);
        } catch (Exception et) {
            // The stack trace is printed trimmed to frames that match .*milator.*. The exception
            // becomes error -1 through the same SEND_ERROR and SEND_MESSAGE attributes that are
            // checked after a normal save.
            System.err.println(Exceptions.getAbbreviatedStackTrace(et, ".*milator.*"));
            request.setAttribute("SEND_ERROR", -1);
            request.setAttribute("SEND_MESSAGE", et.toString());
        }
        if (request.getAttribute("SEND_ERROR") != null) {
            oReturnData.put("error", ((Integer) request.getAttribute("SEND_ERROR")).intValue()).put("error_message", request.getAttribute("SEND_MESSAGE"));
            return oReturnData;
        }

        // The save result is read from a request attribute keyed by the class name. It is only
        // reached when no SEND_ERROR was set, so the save must have stored it.
        ItemSaveResult oResult = (ItemSaveResult) request.getAttribute(ItemSaveResult.class.getName());

        JSONArray lWarnings = new JSONArray();
        if (oResult.hasWarnings()) {
            for (String sErrMsg : oResult.getWarnings()) {
                lWarnings.put(sErrMsg);
            }
        }
        oReturnData.put("warnings", lWarnings);

        JSONArray lConflicts = new JSONArray();
        if (oResult.hasConflicts()) {
            for (ItemSaveResult.ConflictRecord recordX : oResult.getConflicts()) {
                JSONObject oConflict = new JSONObject();
                oConflict.put("Type", recordX.cfType.toString());
                // Conflict entries carry a localized type message and either the conflicting
                // item's description or the conflicting resource's name; any other conflict type
                // gets only Type.
                if (recordX.cfType == ItemSaveResult.ConflictType.EventConflict) {
                    oConflict.put("TypeMessage", bundle.getString("EventConflicts")).put("ConflictMessage", bundle.getString("Title") + ": " + recordX.ciConflict.description);
                } else if (recordX.cfType == ItemSaveResult.ConflictType.ResourceConflict) {
                    oConflict.put("TypeMessage", bundle.getString("ResourceConflictsMsg"))
                            .put("ConflictMessage", bundle.getString("Resource") + ": " + recordX.rcRecord.conflictResource.resource_name);
                }

                lConflicts.put(oConflict);
            }
        }
        oReturnData.put("conflicts", lConflicts);

        JSONArray lErrors = new JSONArray();
        if (oResult.hasErrors()) {
            for (String sErrMsg : oResult.getErrors()) {
                lErrors.put(sErrMsg);
            }

            // Exceptions are added to errors only when hasErrors() is true, each as the exception
            // text, " - " and any extra text.
            for (ItemSaveResult.exRecord erCur : oResult.getExceptions()) {
                String sErrMsg = erCur.ex + " - " + (erCur.addlText == null ? "" : erCur.addlText);
                System.out.println(" Exception Record: sMsg=" + sErrMsg);
                lErrors.put(sErrMsg);
            }
        }

        oReturnData.put("errors", lErrors);

        // Errors take precedence over conflicts, so a result that has both is reported as 2.
        if (oResult.hasErrors()) {
            oLogger.logSystem(getClass().getName() + ".doPostEvent() - Error: " + oReturnData.toString(4));
            oReturnData.put("error", 2);
        } else if (oResult.hasConflicts()) {
            oReturnData.put("error", 3);
        }
        return oReturnData;
    }

    /**
     * Answers CHANGE_PASSWORD. If username names no user and new_username is given, it first tries
     * to log in as new_username with new_password and returns that account's export token on
     * success. Otherwise a verified site signature is required to set the password, enable the
     * account, clear the bad-login count and possibly rename. Codes: 0 success, 1 signature
     * problem, 2 no user, 3 provider cannot change passwords, 4 save failed, 9 public user.
     */
    private void doPasswordChange(HttpServletRequest request, ParameterParser pp, PrintWriter out, ResourceBundle resourceBundle, Locale locale) {
        JSONObject errObject = new JSONObject();
        errObject.put("time_zone", WebApp.getTimeZone().getID());
        AuthenticationProvider ap = WebApp.getAuthenticationProvider();

        User oCurUser = User.getUserByNameCaseInsensitive(pp.getStringParameter("username"));

        // The signature is verified once up front, and errObject collects any signature error for
        // the branches below.
        boolean b = verifySiteURLSig(request, errObject);

        if (oCurUser == null && pp.parameterPresent("new_username")) {
            // the user may already exist under the new name; if the new password
            // authenticates, return the user's export token.
            String sAddress = request.getRemoteAddr();

            // Unsigned attempts are throttled per remote address; when the limiter refuses, the
            // method returns without writing any body.
            if (!b && !loginRateLimiter.addLimitEntry(sAddress)) {
                WebApp.log("Rate limiting password change call for: " + sAddress);
                return;
            }
            oCurUser = User.getUserByNameCaseInsensitive(pp.getStringParameter("new_username"));
            // Passes only when new_password already authenticates the new_username account, so an
            // existing account is returned rather than changed.
            if (oCurUser != null && ap.authenticateUser(oCurUser.user_name, pp.getStringParameter("new_password"), resourceBundle, locale).getResult()) {
                errObject.put("error", 0);
                errObject.put("error_message", "success");
                errObject.put("etoken", oCurUser.getExportToken());
                errObject.put("user_id", oCurUser.user_id);
                out.println(errObject.toString());
                // reset Rate Limit
                if (!b) {
                    loginRateLimiter.removeLimitEntry(sAddress);
                }
                return;
            }
        }

        // only if the site signature was verified
        if (b) {
            // For signed calls, this finds the new_username account when username matched nobody;
            // after a failed attempt above, oCurUser may already hold that account.
            if (oCurUser == null && pp.parameterPresent("new_username")) {
                oCurUser = User.getUserByNameCaseInsensitive(pp.getStringParameter("new_username"));
            }
            if (oCurUser == null) {
                errObject.put("error", 2);
                errObject.put("error_message", "User: " + pp.getStringParameter("username") + " not found.");
            } else if (oCurUser.user_name.equalsIgnoreCase(WebApp.getProperty("PublicUserName"))) {
                errObject.put("error", 9);
                errObject.put("error_message", "User: " + oCurUser.user_name + " is the public GUEST user. A password cannot be set on that account.");
            } else if ((ap.getProviderFlags() & 4) != 4) { // provider flag 4: can change passwords
                errObject.put("error", 3);
                errObject.put("error_message", "Authentication Provider: " + ap.getClass().getName() + " Cannot Change Passwords.");
            } else {
                String sNewUserName = pp.getStringParameter("new_username");
                // If no account has the new name, the current user is renamed; if one does, that
                // record is edited instead and the current one is left as it was.
                if (!sNewUserName.equals(oCurUser.user_name)) {
                    User orphan = User.getUserByName(sNewUserName);
                    if (orphan == null) {
                        oCurUser.user_name = sNewUserName;
                    } else {
                        // take ownership of the existing record with the
                        // new name.
                        oCurUser = orphan;
                    }
                }
                // The account is enabled, and the password is stored in whatever form the
                // provider's transformPassword returns.
                oCurUser.enabled = 1;
                oCurUser.password = ap.transformPassword(pp.getStringParameter("new_password"));
                oCurUser.pwchangedate = new Timestamp(System.currentTimeMillis());
                // reset the bad login count
                oCurUser.blogincount = 0;

                try {
                    // give the logger the request so that it can log the
                    // source IP
                    new Logger().setRequestSource(request).logEdit(oCurUser, "JSONRequest.doPasswordChange()");
                    oCurUser.update();
                    errObject.put("user_id", oCurUser.user_id);
                    errObject.put("etoken", oCurUser.getExportToken());
                    errObject.put("error", 0);
                    errObject.put("error_message", "Success");
                } catch (SQLException ex) {
                    errObject.put("error", 4);
                    errObject.put("error_message", ex.toString());
                }
            }
        } else if (errObject.has("error")) {
            // Signature errors written by validateSignature or verifySiteURLSig keep their code
            // and get the suffix appended.
            String sError = errObject.optString("error_message", "");
            errObject.put("error_message", sError + " Password change failed.");
        } else {
            // Reached when no error was recorded, for instance when sig is missing or
            // validateSignature hit a crypto exception.
            errObject.put("error", 1);
            errObject.put("error_message",
                    "Signature Validation Error. Changing the password from WordPress requires OpenSSL to be available.");
        }
        debugLog(this.getClass().getName() + ".doPasswordChange() returns: " + errObject.toString(4));

        // Only failures go to the server log, including a reply with no error key, which reads as
        // -1.
        if (errObject.optInt("error", -1) != 0) {
            WebApp.log(this.getClass().getName() + ".doPasswordChange() returns: " + errObject.toString());
        }
        out.println(errObject.toString());
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // POST follows every path GET does; only LICENSE_CHANGE looks at the method.
        doGet(request, response);
    }

    /**
     * Gives each calendar, item type, resource and location the same id and name keys, with name
     * taken from toString().
     */
    private JSONObject ikoToJSONObject(IntegerKeyObject iko) {
        JSONObject o = new JSONObject();
        o.put("id", iko.getKey());
        o.put("name", iko.toString());
        return o;
    }

    /**
     * Answers PUBLIC_ADD_DATA with what an add-event form needs for this user: date and time
     * patterns, feature flags, and arrays of usable calendars, item types, resources and
     * locations. Every array key is always present; an array is empty when its feature is off or
     * nothing is usable.
     */
    private JSONObject getPublicAddData(User oUser, HttpServletRequest request, Locale locale) {
        Vector vPerm = null;

        AbstractLicensingModel licensingModel = WebApp.getLicensingModel();

        debugLog(dumpRequest(request));
        debugLog("getPublicAddData() user=" + oUser);
        JSONObject jsonRoot = new JSONObject();

        boolean bUseLocations = licensingModel.isFeatureEnabled(Feature.LOCATIONS);
        boolean bAddLoc = false; // Default

        bAddLoc = bUseLocations && oUser.checkSecurity(32784, -1, "tok_Add");

        // Rich text needs EnableRichText (default true) and either an enabled user or
        // EnableRichTextForGuests (default false).
        boolean bRichText = WebApp.getBooleanProperty("EnableRichText", true) &&
                (oUser.isEnabled() || WebApp.getBooleanProperty("EnableRichTextForGuests", false));

        boolean bAttachments = licensingModel.isFeatureEnabled(Feature.ATTACHMENTS, oUser);

        // map the java.text.SimpleDateFormat symbols to javascript
        // equivalents
        try {
            // The casts expect the locale's short formats to be SimpleDateFormat instances; any
            // exception leaves both format keys out of the reply.
            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
            // Rewrites the Java pattern for the client: M/d/yy becomes mm/d/yyyy and MM/dd/yy
            // becomes mm/dd/yyyy. MM is lowered first, so the later lone-M replacement finds
            // nothing left to double.
            jsonRoot.put("DateFormat", sdf.toPattern().replace("MM", "mm").replace("M", "mm")
                    .replace("yy", "yyyy"));
            sdf = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale);
            jsonRoot.put("TimeFormat", sdf.toPattern());
        } catch (Exception e) {
            // ignored - the formats are left out.
        }

        jsonRoot.put("use_locations", bUseLocations);
        jsonRoot.put("add_locations", bAddLoc);
        jsonRoot.put("rich_text", bRichText);
        jsonRoot.put("add_attachments", bAttachments);

        JSONArray jsonArray = new JSONArray();

        // Calendars are listed only when the PUBLIC_ADD feature is available, each with its
        // default item type.
        if (WebApp.isFeatureAvailable(Feature.PUBLIC_ADD)) { // do they have public add feature
            for (calendar cal : (Vector<calendar>) calendar.getCalendarsUserHasTokenFor(
                    oUser.user_id, "tok_Use")) {
                JSONObject obj = ikoToJSONObject(cal);

                obj.put("default_type", cal.default_type);
                jsonArray.put(obj);
            }
        }
        jsonRoot.put("calendars", jsonArray);

        jsonArray = new JSONArray();
        for (Iterator it = calitemtypes.getItemsUserCanUse(oUser.user_id).iterator(); it.hasNext();) {
            jsonArray.put(ikoToJSONObject((calitemtypes) it.next()));
        }
        jsonRoot.put("calitemtypes", jsonArray);

        jsonArray = new JSONArray();
        // an empty array is sent when resource management is off
        if (WebApp.isFeatureEnabled(Feature.RESOURCES)) {
            // Resources come back sorted, and each entry adds its type description and qty_oh to
            // the id and name.
            vPerm = resource.getItemsUserCanUseSorted(oUser.user_id);

            for (Iterator it = vPerm.iterator(); it.hasNext();) {
                resource res = (resource) it.next();
                JSONObject oTemp = ikoToJSONObject(res);
                oTemp.put("type_description", res.type_description);
                oTemp.put("qty_oh", res.qty_oh);
                jsonArray.put(oTemp);
            }
        }
        jsonRoot.put("resources", jsonArray);

        jsonArray = new JSONArray();
        if (bUseLocations) {
            // location flags: 1 = verified, 4 = comments visible
            for (location loc : location.getItemsUserHasTokenFor(oUser.user_id, "tok_Use")) {
                JSONObject oTemp = ikoToJSONObject(loc);
                oTemp.put("location_address", loc.location_address);
                // A location with flags 5 is verified and its comments are sent; with flags 1 it
                // is verified but comments are null. Coordinates are added only when both latitude
                // and longitude are set.
                oTemp.put("verified", (loc.flags & 1) == 1);
                if (loc.latitude != null && loc.longitude != null) {
                    oTemp.put("latitude", loc.latitude);
                    oTemp.put("longitude", loc.longitude);
                }
                oTemp.put("comments", loc.location_comments == null ? null : (loc.flags & 4) == 4 ? loc.location_comments : null);
                jsonArray.put(oTemp);
            }
        }
        jsonRoot.put("locations", jsonArray);

        return jsonRoot;
    }

    /**
     * Answers SHARING_DATA. With the EnableAddThis property on, it sends SocialNetworkHelper's
     * settings object plus enabled true; otherwise it sends only {"enabled":false}.
     */
    private void getSharingData(PrintWriter pw, Locale loc) {
        // return the social network sharing settings as JSON.
        JSONObject oReturnData;

        boolean bEnabled = WebApp.getBooleanProperty("EnableAddThis", false);
        if (bEnabled) {
            SocialNetworkHelper snh = SocialNetworkHelper.getInstance(getServletContext(), loc);
            oReturnData = snh.getAsJSON();
        } else {
            oReturnData = new JSONObject();
        }
        oReturnData.put("enabled", bEnabled);

        pw.println(oReturnData.toString());
        pw.flush();
    }
}
