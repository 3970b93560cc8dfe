package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.cdaily.support.security.LoginResult;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns a XML document that provides information about the service and its capabilities.
 */
public class SyncInfo extends CalServlet
{
    // returns status of service
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_SYNC_DISABLED = 1; // Sync is not allowed
    public static final int SSL_REQUIRED = 2; // Ssl required and not supplied
    public static final int LOGIN_REQUIRED = 4; // Login required for request
    public static final int LOGIN_FAILED = 8; // Login failed
    public static final int NO_GUEST = 16; // user not supplied and guest not enabled
    public static final int STATUS_NO_CALENDARS = 64;
    public static final int STATUS_NO_TYPES = 128;

    /**
     * Authenticates the user, using the transform seed when the provider supports tokens.
     * 
     * @return The user object of the authenticated user or null if not logged in.
     */
    private static User authUser(Locale locale, ResourceBundle resources, String user_name, String password, String transform_seed)
    {
        AuthenticationProvider auth = WebApp.getAuthenticationProvider();

        LoginResult login_result;

        // check authentication and authorization using correct method (flag 8 = token provider)
        if (auth.isProviderFlagSet(8) && (transform_seed != null))
        {
            // most auth providers can't deal with the seed so we will make sure it is relatively recent so we don't
            // reuse the same token multiple times. First create a long from the string.
            long seed = Long.parseLong(transform_seed);
            long seconds_ago = (System.currentTimeMillis() - seed) / 1000;

            // if more than 30 minutes old make max long
            if ((seconds_ago < 0) || (seconds_ago > 1800))
                transform_seed = Long.toString(Long.MAX_VALUE);

            // do authentication using token
            login_result = auth.authenticateUser(user_name, password, transform_seed, resources, locale);
        }
        else
        {
            // do authentication using normal password
            login_result = auth.authenticateUser(user_name, password, resources, locale);
        }

        return (!login_result.getResult()) ? null : login_result.getUser();

    }

    /** Writes the service information document. */
    public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Locale user_locale = getNegotiatedLocale(request);
        ResourceBundle resources = getResourceBundle(user_locale);

        PrintWriter out = new PrintWriter(new OutputStreamWriter(getOutputStream(request, response), "UTF-8"));

        response.setContentType("text/xml; charset=utf-8");

        // check to see if feature and property is enabled
        boolean sync_enabled = WebApp.getBooleanProperty("Sync.EnableSync", false)
                && WebApp.isFeatureAvailable(Feature.SYNC_MODULE);

        // if enabled, check to see if service allows anonymous access
        boolean anon_sync = WebApp.getBooleanProperty("Sync.AllowAnonymousSync", false);

        // check to see if the server requires SSL
        boolean require_ssl = WebApp.getBooleanProperty("RequireSSL", false);

        // returns enabled code based on server config settings
        // (0 = not enabled, 1 = enabled all, 2 = enabled no anons)
        int sync_enabled_code = sync_enabled ? (anon_sync ? 1 : 2) : 0;
        int status = STATUS_SUCCESS;

        setNoCache(response);

        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<ConnectDailyInfo>");
        out.println("	<Version>5.0.1</Version>");
        out.println("	<SyncEnabled>" + sync_enabled_code + "</SyncEnabled>");
        out.println("	<RequireSSL>" + (require_ssl ? 1 : 0) + "</RequireSSL>");

        if (sync_enabled_code == 0)
        {
            // if disabled then only output this tag
            status = STATUS_SYNC_DISABLED;
        }
        else
        {
            // check for SSL requirement
            if (require_ssl && (!request.isSecure()))
                status = SSL_REQUIRED;
        }

        // if getting extended info
        if ((status == STATUS_SUCCESS) && isPostRequest(request))
        {
            // get the name of the authentication provider class
            out.println("	<AuthenticationProvider>" + WebApp.getAuthenticationProvider().getClass().getName()
                    + "</AuthenticationProvider>");

            User user_for_tz = null;

            String user_name = request.getParameter("txtUserID");
            String password = request.getParameter("txtPassword");

            // get the user if sync is not allowed for anonymous users
            if ((sync_enabled_code == 2) && ((user_name == null) || (password == null)))
                status = LOGIN_REQUIRED;

            // if creds passed in
            if ((status == STATUS_SUCCESS) && (user_name != null) && (password != null))
            {
                user_for_tz = authUser(user_locale, resources, user_name, password,
                        request.getParameter("transform_seed"));

                // if login fails then set return code
                if (user_for_tz == null)
                    status = LOGIN_FAILED;
            }

            if (status == STATUS_SUCCESS)
            {
                if (user_for_tz == null)
                {
                    // login not supplied so use guest user
                    user_for_tz = WebApp.getPublicUser(request);

                    // if no guest access then set return code
                    if (user_for_tz == null)
                        status = NO_GUEST;
                }

                if (status == STATUS_SUCCESS)
                {
                    // print out standard stuff for creds tags
                    out.println("	<LicensedCustomer>" + WebApp.getProperty("CustomerName") + "</LicensedCustomer>");
                    out.println("	<TimeZone>" + WebApp.getTimeZone().getID() + "</TimeZone>"); // server tz
                    out.println("	<URLBase>" + WebApp.getProperty("URLBase") + "</URLBase>");

                    // announce licensed calendar count to outside and
                    // announce currently licensed modules
                    out.println("	<LicensedCalendars>" + WebApp.getLicensingModel().getMaxCalendars()
                            + "</LicensedCalendars>");

                    StringBuilder sb = new StringBuilder();

                    sb.append("	<LicensedModules>");

                    sb.append("</LicensedModules>");

                    out.println(sb.toString());

                    int user_id = user_for_tz.user_id;

                    out.println("	<UserInfo>");
                    out.println("		<UserName>" + htmlEncode(user_for_tz.user_name) + "</UserName>");
                    out.println("		<ID>" + user_for_tz.user_id + "</ID>");
                    out.println("		<IsGuest>" + (user_for_tz.isEnabled() ? 0 : 1) + "</IsGuest>");
                    out.println("		<TimeZone>" + getDisplayTZ(request, user_for_tz) + "</TimeZone>");
                    out.println("	</UserInfo>");

                    // print out user's calendars
                    Vector<calendar> avail = calendar.getItemsUserCanSee(user_for_tz.user_id);

                    out.println("	<Calendars>");
                    for (int cal_i = 0; cal_i < avail.size(); ++cal_i)
                    {
                        calendar c = avail.elementAt(cal_i);
                        out.println("		<Calendar>");
                        out.println("			<ID>" + c.calendar_id + "</ID>");
                        out.println("			<Name>" + htmlEncode(c.name) + "</Name>");

                        // if not a guest user
                        if (user_for_tz.isEnabled())
                        {
                            // print out whether writable or not (32768 = calendar item type)
                            out.println("			<IsWritable>"
                                    + (user_for_tz.checkSecurity(32768, c.calendar_id,
                                            "tok_Add") ? 1 : 0) + "</IsWritable>");
                        }

                        if (c.long_description != null)
                            out.println("			<Description><![CDATA[" + c.long_description + "]]></Description>");

                        out.println("		</Calendar>");
                    }

                    if (avail.isEmpty())
                        status |= STATUS_NO_CALENDARS;

                    out.println("	</Calendars>");

                    // print out event types
                    out.println("	<EventTypes>");

                    Vector<calitemtypes> types = calitemtypes.getItemsUserCanView(user_id);

                    for (int type_i = 0; type_i < types.size(); ++type_i)
                    {
                        calitemtypes itemtype = types.elementAt(type_i);
                        out.println("		<EventType>");
                        out.println("			<ID>" + itemtype.item_type_id + "</ID>");
                        out.println("			<Name>" + htmlEncode(itemtype.description) + "</Name>");
                        out.println("		</EventType>");
                    }

                    if (types.isEmpty())
                        status |= STATUS_NO_TYPES;

                    out.println("	</EventTypes>");
                }
            }
        }

        out.println("	<Status>" + status + "</Status>");
        out.flush();
        out.println("	<CurrentTime>" + System.currentTimeMillis() + "</CurrentTime>");

        // close XMl document
        out.println("</ConnectDailyInfo>");

        out.close();
    }

    /** Called when the server has a POST from the web page */
    public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        doGet(request, response);
    }
}
