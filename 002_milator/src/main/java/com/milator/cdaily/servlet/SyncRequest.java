package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.XmlCalDoc;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.cdaily.support.security.LoginResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * This module provides read-only access to ConnectDaily calendar data via the use of ConnectDaily DTD conformal XML
 * documents. The content of the documents returned matches what is returned by the {@link calendar} class
 * getXmlDocument method. If the sync module is not licensed only a limited number of calendar items will be returned.
 * 
 * <p>
 * A request URL should be formed as follows:<br>
 * <tt>[HostURL]/servlet/SyncRequest/[CalendarName]?<br>
 * <blockquote>id=[calendar_id]&<br>
 * dtfrom=[start date as integer]&<br>
 * dtto=[end date as integer]&<br>
 * tz=[desired time zone as string (optional)]&<br>
 * uid=[user_id (not always required)]&<br>
 * pwd=[password (not always required)]</blockquote></tt>
 * A request for <tt>[HostURL]/servlet/SyncRequest/CalList</tt> returns the list of calendars the user can see.
 * 
 * <p>
 * Each of the request parameters is required except:<br>
 * <br>
 * <b>uid and pwd</b> - Username and password need to be supplied if your server is not configured for anonymous
 * access.<br>
 * <b>tz</b> - If not specified uses the user's display time zone. If specified should be a time zone ID such as
 * America/New_York or Pacific/Auckland.
 * 
 * @see SyncInfo
 */

public class SyncRequest extends CalServlet
{
    // Maximum number of items returned when the sync module is not licensed
    private static final int MAX_UNLICENSED = 3;

    // the name part of the public DTD to link to.
    public static final String DTD_NAME = "cdaily-1_0.dtd";

    /** doGet Override */
    public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Locale user_locale = getNegotiatedLocale(request);
        ResourceBundle resources = getResourceBundle(user_locale);

        boolean enabled = WebApp.getBooleanProperty("Sync.EnableSync", true);
        boolean has_licence = WebApp.isFeatureAvailable(Feature.SYNC_MODULE);
        boolean anon_allowed = WebApp.getBooleanProperty("Sync.AllowAnonymousSync", true);

        // create the parser
        ParameterParser parms = new ParameterParser(request, "UTF-8");
        User user = null;

        // get the user name and password...may be null.
        String user_name = parms.getParameter("uid");
        String password = parms.getParameter("pwd");
        int user_id = -1;

        // if service is disabled
        if (!enabled)
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Service Disabled");
        }
        else
        {

            // if username or password are not null then try to login
            if ((user_name != null) && (password != null))
            {
                // get authentication module
                AuthenticationProvider auth = WebApp.getAuthenticationProvider();
                LoginResult result = auth.authenticateUser(user_name, password, resources, user_locale);

                // if login fails then reject the request
                if (result.getResult() == false)
                {
                    // force error and do not get stream if login fails
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, auth.getFailureInformation());
                    return;
                }
                else
                {
                    // Get User
                    user = result.getUser();

                    // Save browser and IP address
                    try
                    {
                        user.setLastBrowserAndIP(request.getHeader("user-agent"), request.getRemoteAddr());
                    }
                    catch (SQLException e1)
                    {
                        this.getServletContext().log("Error setting browser and last login!", e1);
                    }
                }
            }

            /* If anonymous allowed and user not authed then push in guest user */
            if ((user == null) && anon_allowed)
            {
                user = WebApp.getPublicUser(request);
            }

            // if still no user that force error
            if (user == null)
            {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            else
            {
                user_id = user.user_id;

                //
                // All login checking is complete and allowed to proceed with export request.
                //

                // Get last path token to see if it is a listing request
                String requestURI = request.getRequestURI();
                String pathInfo = requestURI.substring(requestURI.lastIndexOf('/') + 1);

                // if no path then send back the instructions
                if (pathInfo.length() == 0)
                {
                    // send back documentation
                    response.getOutputStream().write(
                            getInstructions("SyncOnly", user_locale, getResourceBundle(user_locale)).getBytes("UTF-8"));
                }

                // process the request
                else
                {
                    String errorMsg = null;
                    XmlCalDoc export_doc = null;
                    Document doc = null;

                    // get specific value if given
                    boolean isListing = "CalList".equals(pathInfo);

                    // if we want a listing of the available calendars
                    if (isListing)
                    {

                        try
                        {
                            // get the XML document
                            doc = XmlCalDoc.makeListDoc(calendar.getItemsUserCanSee(user_id));
                        }
                        catch (DOMException e)
                        {
                            this.getServletContext().log("DOM Exception", e);
                            errorMsg = "XML DOM error in available calendar listing (data sync module) request: "
                                    + e.toString();
                        }

                    }

                    else
                    // if export a calendar
                    {
                        // get requested URL
                        String originatingURL = request.getRequestURI();

                        // strip off the "/servlet/[servletname] part of the URL so that it points to the web app.
                        originatingURL = originatingURL.substring(0, originatingURL.lastIndexOf('/'));
                        if (originatingURL.endsWith("/servlet"))
                        {
                            originatingURL = originatingURL.substring(0, originatingURL.lastIndexOf('/'));
                        }

                        // get required parameters; returns null if these do not exist in the http query
                        String strCalendarID = parms.getParameter("id");
                        String strDtStart = parms.getParameter("dtfrom");
                        String strDtEnd = parms.getParameter("dtto");
                        String desiredTimeZone = parms.getParameter("tz");

                        String dtd_name = originatingURL + "/" + SyncRequest.DTD_NAME;

                        // if no display time zone was requested then pull it based on user's pref.
                        if (desiredTimeZone == null)
                        {
                            desiredTimeZone = getDisplayTZ(request, user);
                        }

                        calendar cal;

                        try
                        {
                            int i_calendar_id = Integer.parseInt(strCalendarID);
                            int date_start = Integer.parseInt(strDtStart);
                            int date_end = Integer.parseInt(strDtEnd);
                            cal = new calendar(i_calendar_id);
                            if (cal.calendar_id > 0)
                            {
                                // get the item data formatter (32768 = calendar item type)
                                CalendarItemFormatter calItemFormatter = WebApp.getCalItemFormatter();
                                calItemFormatter.setLocale(getNegotiatedLocale(request));
                                calItemFormatter.setResourceBundle(getResourceBundle(calItemFormatter.getLocale()));
                                calItemFormatter.setTypeAndInstance(32768, i_calendar_id);
                                calItemFormatter.setUser(user);
                                calItemFormatter.setTimeZone(TimeZone.getTimeZone(desiredTimeZone));

                                // set max unlimited
                                int count = has_licence ? Integer.MAX_VALUE : SyncRequest.MAX_UNLICENSED;

                                // get the XML document
                                export_doc = cal.getXmlDocument(date_start, date_end, dtd_name, desiredTimeZone, count,
                                        calItemFormatter);
                            }

                            // get the XML doc
                            if (export_doc != null)
                                doc = export_doc.getDoc();
                        }
                        catch (NumberFormatException nfe)
                        {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        catch (DOMException e)
                        {
                            this.getServletContext().log("DOM Exception", e);
                            errorMsg = "XML DOM error in data sync request: " + e.toString();
                        }
                    }

                    if (doc == null)
                    {
                        if (errorMsg == null)
                        {
                            this.getServletContext().log(
                                    "Request for "
                                            + (isListing ? "available calendar list" : "XML export")
                                            + "failed in the data sync module! Possible Cause: No items in calendar or group.");
                        }
                        else
                        {
                            this.getServletContext().log(errorMsg);
                        }
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                    else
                    {
                        response.setContentType("text/xml; charset=UTF-8");

                        BufferedWriter bw = new BufferedWriter(new PrintWriter(new OutputStreamWriter(
                                response.getOutputStream(), "UTF-8"), false));
                        try
                        {
                            // Serialize the document as XML for output
                            XmlCalDoc.serializeDocument(doc, bw);

                            // terminate the output with a newline
                            bw.newLine();
                        }
                        catch (IOException ie)
                        {
                            this.getServletContext().log("Error serializing XML request to output stream:", ie);
                        }
                        finally
                        {
                            bw.flush();
                            bw.close();
                        }
                    }
                }
            }
        }
    }

    /** doPost Override */
    public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException
    {

        // process like doGet
        doGet(request, response);
    }
}
