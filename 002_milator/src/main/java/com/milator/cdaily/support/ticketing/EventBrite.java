/*
 * Links a user's ticketing account to EventBrite and turns EventBrite data into local records.
 * acceptRedirect stores the token from the request, marks the account authenticated, saves it,
 * then calls importLocations, which creates a location for each named venue not already found by
 * name. getEvents fetches draft and live events through setupProxyForm, and processEvents converts
 * the JSON reply into one iCalendar text stream, calling processEvent once per event.
 * processEvents sets the shared ts field before any event is written, so processEvent must only
 * run from inside it. testAuthentication merges the users/me reply into the stored auth data.
 */
package com.milator.cdaily.support.ticketing;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.TicketingAccount;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.iCalExporter;
import com.milator.cdaily.support.security.OauthAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ticketing service for EventBrite. Accepts the redirect token, imports events from EventBrite as iCalendar data,
 * and imports venues as locations.
 */
public class EventBrite extends AbstractTicketingService implements OauthAuthenticator {

    /**
     * The Official Service Name.
     */
    public static final String SERVICE_NAME = "EventBrite";
    /**
     * Set once at the start of each processEvents call and read by processEvent as DTSTAMP, so
     * every event in one export carries the same stamp.
     */
    private Timestamp           ts;

    public EventBrite(JSONObject oAuthParams) {
        super(oAuthParams);
    }

    @Override
    public boolean initiateAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Returns false and uses neither the request nor the response; in this class the account
        // only becomes authenticated in acceptRedirect.
        return false;
    }

    @Override
    public boolean acceptRedirect(HttpServletRequest request, HttpServletResponse response) {

        // A ticketing account must be set before the redirect arrives; otherwise this throws
        // instead of returning false.
        TicketingAccount data = getAccountData();
        if (data == null) {
            throw new IllegalStateException("TicketingAccount Not Set!");
        }

        String token = request.getParameter("token");
        if (token == null) {
            // With no token the account is logged out, but data.authenticated is not changed here,
            // so the return value is whatever the flag already held.
            this.logout();
        }
        else {
            // Yes, we just need to save the token.
            data.getAuthData().put("token", token);
            try {
                // The flag is set before update() so the saved record includes it; importLocations
                // runs only if the save succeeds, because an SQLException skips it.
                data.authenticated = true;
                data.update();
                importLocations();
            }
            catch (SQLException e) {
                WebApp.log("Updating Ticketing Account", e);
            }
        }

        return data.authenticated;
    }

    public String createVenueDropdown(String services_params) {
        return null;
    }

    public String getOrganizersDropdown(String services_params) {

        return null;
    }

    @Override
    public boolean logout() {

        boolean result = false;

        TicketingAccount acc = getAccountData();
        if (acc != null) {
            acc.setType("~").setType(getId());
            try {
                // result becomes true only when the save succeeds; with no account set this
                // returns false rather than throwing, unlike acceptRedirect and
                // testAuthentication.
                acc.update();
                result = true;
            }
            catch (SQLException e) {
                WebApp.log("Updating account for logout.", e);
            }
        }
        
        return result;
    }

    @Override
    public Boolean testAuthentication() throws IOException {
        TicketingAccount data = getAccountData();
        if (data == null) {
            throw new IllegalStateException("No account set for service.");
        }

        // Returns null rather than false, so callers can tell "never authenticated" apart from
        // "test failed".
        if (!data.isAuthenticated()) return null;
        
        FormHttpURLConnection con = setupProxyForm("users/me/", "GET");

        // assume test failed.
        Boolean result = false;
        try {
            int responseCode = con.sendRequest();
            // Only HTTP 200 counts as success; each top-level field of the reply is written into
            // the auth data, overwriting any same-named key. The merge stays in memory, since
            // data.update() is not called here.
            if (responseCode == 200) {
                result = true;
                JSONObject json = new JSONObject(con.getResponseBody());
                JSONObject jsonData = data.getAuthData();
                Iterator<String> keys = json.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    Object val = json.get(key);
                    if (val == null) {
                        if (jsonData.has(key)) {
                            jsonData.remove(key);
                        }
                    }
                    else {
                        jsonData.put(key,val);
                    }
                }
                
            }
            else {
                WebApp.log("EventBrite Request:" + con.getRequestURL() + " Result Code: " + responseCode + " Response Body: " + con.getResponseBody());
            }
        }
        catch (IOException e) {
            WebApp.log("Making Request: " + con.getRequestURL(), e);
        }
        finally {
            // Runs on every path, including after a logged IOException.
            con.disconnect();
        }
        return result;
    }

    private static String convertTime(String time) {
        // Removes every hyphen and colon, turning "YYYY-MM-DDTHH:MM:SS" into iCalendar's basic
        // form "YYYYMMDDTHHMMSS"; any trailing "Z" is kept.
        return time.replaceAll("[-:]", "");
    }

    private void processEvent(JSONObject event, StringBuilder output, JSONObject organizers, JSONObject venues) {

        // An event with no status is treated as live; ended events produce no VEVENT at all.
        String status = event.optString("status", "live");
        
        if ("ended".equals(status)) return;
        
        // must stay sorted for the binary search below.
        final String [] KNOWN_FIELDS = {"changed", "created", "description", "end", "id", "listed", "name", "start", "status", "url"};
        
        // Every iCalendar line ends with CRLF. The name object is required: if it is missing,
        // getJSONObject throws a JSONException, which is unchecked and escapes processEvents and
        // getEvents.
        output.append("BEGIN:VEVENT").append("\r\n");
        output.append(iCalExporter.wrapLong("SUMMARY:" + iCalExporter.encodeText(event.getJSONObject("name").getString("text")))).append("\r\n");

        if (event.has("description")) {
            String descriptionText = event.getJSONObject("description").optString("html");
            if (!StringUtil.isEmpty(descriptionText)) {
                output.append(iCalExporter.wrapLong("DESCRIPTION:" + iCalExporter.encodeText(descriptionText))).append("\r\n");
            }
        }
        // The UID is the EventBrite id plus a fixed domain suffix, so the same event gets the same
        // UID on every export.
        output.append("UID:").append(event.getString("id")).append("@eventbrite.com").append("\r\n");
        output.append(iCalExporter.wrapLong("URL:" + iCalExporter.encodeText(event.getString("url")))).append("\r\n");
        if (event.has("start")) {
            JSONObject start = event.getJSONObject("start");
            // Times are written as local wall-clock time tagged with the event's own TZID, not
            // converted to UTC.
            output.append("DTSTART;TZID=").append(start.getString("timezone")).append(':').append(convertTime(start.getString("local"))).append("\r\n");
        }
        if (event.has("end")) {
            JSONObject end = event.getJSONObject("end");
            output.append("DTEND;TZID=").append(end.getString("timezone")).append(':').append(convertTime(end.getString("local"))).append("\r\n");
        }
        if (event.has("created")) {
            output.append("CREATED:").append(convertTime(event.getString("created"))).append("\r\n");
        }
        if (event.has("changed")) {
            output.append("LAST-MODIFIED:").append(convertTime(event.getString("changed"))).append("\r\n");
        }
        // Uses ts from processEvents; if this ran first, ts would still be null.
        output.append("DTSTAMP:").append(calitem.tsToGMT(ts)).append("\r\n");


        // STATUS        
        switch (status) {
            // Statuses other than these three, such as "started", write no STATUS line.
            case "live":
                output.append("STATUS:CONFIRMED").append("\r\n");
                break;
            case "draft":
                output.append("STATUS:TENTATIVE").append("\r\n");
                break;
            case "cancelled":
                output.append("STATUS:CANCELLED").append("\r\n");
                break;
        }

        // CLASS
        output.append("CLASS:");
        // listed defaults to true when absent, giving CLASS:PUBLIC.
        if (event.optBoolean("listed", true)) {
            output.append("PUBLIC");
        }
        else {
            output.append("PRIVATE");
        }
        output.append("\r\n");
        
        
        // ORGANIZER 
        if (event.has("organizer_id")) {
            addOrganizer(output, event.getString("organizer_id"), organizers);
        }
        
        
        // LOCATION 
        if (event.has("venue_id") && event.get("venue_id") instanceof String) {
            // The instanceof check skips a JSON null venue_id, which is JSONObject.NULL rather
            // than a String.
            addVenue(output, event.getString("venue_id"), venues);
        } 

        
        // process unknown fields.
        Iterator<String> keys = event.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // organizer_id and venue_id are absent from KNOWN_FIELDS, so besides ORGANIZER and
            // LOCATION they also appear as X-ORGANIZER-ID and X-VENUE-ID; a key such as "logo_id"
            // becomes "X-LOGO-ID".
            int idx = Arrays.binarySearch(KNOWN_FIELDS, key);
            if (idx < 0 ) {
                // we found an unknown key
                Object valObj = event.get(key);
                // Skips JSON nulls, whose toString is "null", and also a literal "null" string;
                // nested objects are written as their JSON text.
                if (valObj != null && !"null".equals(valObj.toString())) {
                    String newKey = key.replaceAll("_", "-").toUpperCase(Locale.ENGLISH);
                    output.append(iCalExporter.wrapLong("X-"+newKey+":"+iCalExporter.encodeText(valObj.toString()))).append("\r\n");
                }
            }
        }
        
        
        output.append("END:VEVENT").append("\r\n");
    }

    private void addOrganizer(StringBuilder sb, String organizerID, JSONObject organizers) {

        // An organizer id missing from the _organizers map adds nothing.
        JSONObject org = organizers.optJSONObject(organizerID);
        if (org != null) {
            // get throws a JSONException if the organizer has no "name" key at all.
            Object oName = org.get("name");
            if (oName == null || JSONObject.NULL.equals(oName)) {
                // do nothing              
            }
            else if (oName instanceof String) {
                // The common name is quoted, and the organizer URL falls back to "unknown" when
                // absent.
                sb.append(iCalExporter.wrapLong("ORGANIZER;CN=\"" + iCalExporter.encodeText((String)oName) + "\":" + iCalExporter.encodeText(org.optString("url","unknown")))).append("\r\n");
            }
            else {
                // A name that is not a string goes to standard output only, and no ORGANIZER line
                // is written.
                System.out.println(this.getClass().getName() + ".addOrganizer() Returned Name is not a string. Class="+oName.getClass().getName());
            }
        }
        
    }

    private void addVenue(StringBuilder sb, String venueID, JSONObject venues) {

        JSONObject venue = venues.optJSONObject(venueID);
        if (venue != null) {
            StringBuilder venueText = new StringBuilder(256);
            // The name comes first; without one the location starts with the address.
            if (venue.optString("name",null) != null) {
                venueText.append(venue.getString("name"));
            }

            JSONObject address = venue.optJSONObject("address");
            if (address != null) {
                if (venueText.length() > 0) venueText.append(", ");
                venueText.append(getVenueAddress(address));
            }
            String locStr = venueText.toString().trim();
            // getVenueAddress leaves a trailing separator unless a country is present. Name "Hall"
            // with only address_1 "1 Main St" gives "Hall, 1 Main St, ", then trim yields "Hall, 1
            // Main St," and this line drops the comma.
            if (locStr.endsWith(",")) locStr=locStr.substring(0,locStr.length() - 1);
            // A LOCATION line is written even when both name and address are empty.
            sb.append(iCalExporter.wrapLong("LOCATION:" + iCalExporter.encodeText(locStr))).append("\r\n");

            String lat = venue.optString("latitude",null);
            String longitude = venue.optString("longitude");
            // GEO needs both coordinates and writes them unparsed, latitude first and separated by
            // a semicolon as iCalendar expects.
            if (!StringUtil.isEmpty(lat) && !StringUtil.isEmpty(longitude)) {
                sb.append("GEO:").append(lat).append(';').append(longitude).append("\r\n");
            }
        }
       
    }
    
    
    /** Get the free-form address for the venue.
     * 
     * @param venue the venue to process. (must not be null)
     * @return A complete formated address.
     */
    private String getVenueAddress(JSONObject venue) {
        
        // Each pair is a field name and the separator appended after its value; empty fields are
        // skipped along with their separator. For example, address_1 "1 Main St", city
        // "Springfield" and region "IL" give "1 Main St, Springfield IL ".
        final String[][] getMap = {
            {"address_1",", "},
            {"address_2",", "},
            {"city"," "},
            {"region"," "},
            {"postal_code", " "},
            {"country",""}
          };
        
        StringBuilder sb = new StringBuilder(128);
        
        
        for( String [] vals : getMap) {
            String partVal = venue.optString(vals[0]);
            if (!StringUtil.isEmpty(partVal)) {
                sb.append(partVal).append(vals[1]);
            }
        }
        
        return sb.toString();
    }

    
    private InputStream processEvents(String body) {

        // Must run before the loop below, since every processEvent call reads ts for DTSTAMP.
        ts = new Timestamp(System.currentTimeMillis());
        // Sized at twice the JSON length as a starting guess; the builder still grows as needed.
        StringBuilder sb = new StringBuilder(body.length() * 2);
        getCalendarPreamble(sb);
        JSONObject top = new JSONObject(body);
        JSONArray events = top.getJSONArray("events");
        // Both lookup maps are optional; an empty object makes every organizer and venue lookup
        // find nothing.
        JSONObject organizers = top.has("_organizers") ? top.getJSONObject("_organizers") : new JSONObject();
        JSONObject venues = top.has("_venues") ? top.getJSONObject("_venues") : new JSONObject();

        for (int idx = 0; idx < events.length(); idx++) {
            JSONObject currentEvent = events.getJSONObject(idx);
            processEvent(currentEvent, sb, organizers, venues);
        }
        sb.append("END:VCALENDAR").append("\r\n");

        ByteArrayInputStream is = null;
        try {
            // Java always supports UTF-8, so the catch below does not fire in practice and a null
            // return is only reachable through it.
            byte[] bytes = sb.toString().getBytes("UTF-8");
            is = new ByteArrayInputStream(bytes);
        }
        catch (UnsupportedEncodingException e) {
            /* do nothing */
        }

        return is;

    }

    @Override
    public InputStream getEvents() {

        FormHttpURLConnection con = null;
        InputStream result = null;

        try {
            // Only one request is made, so at most the first page of 100 draft or live events is
            // exported.
            con = setupProxyForm("users/me/events/?page_size=100&status=draft,live", "GET");
            int resultCode = con.sendRequest();
            // A non-200 reply returns null without logging, and an IOException is logged and also
            // returns null.
            if (resultCode == 200) {
                result = processEvents(con.getResponseBody());
            }
        }
        catch (IOException e) {
            WebApp.log("getEvents()", e);
        }
        finally {

            if (con != null) con.disconnect();
        }

        return result;
    }

    @Override
    public void importLocations() {

        FormHttpURLConnection con = null;
        try {
            con = setupProxyForm("users/me/venues/", "GET");
            // prefetch the user because we will likely need it.
            User user = getUser();

            int resultCode = con.sendRequest();
            if (resultCode == 200) {
                JSONObject body = new JSONObject(con.getResponseBody());
                JSONArray venues = body.getJSONArray("venues");
                for (int idx = 0; idx < venues.length(); idx++) {
                    JSONObject venue = venues.getJSONObject(idx);
                    // The venue name is the key used to find an existing location, so venues
                    // without one cannot be matched and are skipped.
                    if (venue.isNull("name")) continue; // skip null names.
                    System.out.println("Venue=" + venue.toString(4));
                    // A venue whose name already matches a location is left untouched; that
                    // location is not updated from EventBrite.
                    if (location.getByName(venue.getString("name"), lc) == null) {
                        location loc = new location();
                        loc.location_name = venue.getString("name");
                        
                        JSONObject address = venue.optJSONObject("address");
                        if (address != null) {
                            loc.location_address = this.getVenueAddress(address);
                        }
                        
                        String lat = venue.optString("latitude");
                        String longitude = venue.optString("longitude");
                        if (!StringUtil.isEmpty(lat) && !StringUtil.isEmpty(longitude)) {
                            // Coordinates are parsed here, and a non-numeric value throws a
                            // NumberFormatException that neither catch clause below handles.
                            loc.latitude = new Double(lat);
                            loc.longitude = new Double(longitude);
                        }
                        
                        loc.flags = 3;
                        // The EventBrite venue id is kept in the comments as "venue_id=<id>".
                        loc.location_comments = "venue_id="+venue.getString("id");
                        // Permissions are set after update(), reading loc.location_id.
                        loc.update();
                        // With no user, the location is saved without any permissions being set.
                        if (user != null) {
                            objectsecurity.setCreatorDefaultPermissions(32784, loc.location_id, user);
                            objectsecurity.setGroupDefaultPermissions(32784, loc.location_id, user.user_id);
                            // The public user gets access only in MinimalSecurityMode and only
                            // when a positive public user id exists.
                            if (WebApp.getBooleanProperty("MinimalSecurityMode") && WebApp.getPublicUserID(null) > 0) {
                                objectsecurity.setEntityPermissions(2, WebApp.getPublicUserID(null), 32784, loc.location_id,false);
                            }
                        }
                    }
                }
            }
            else {
                WebApp.log(this.getClass().getName() + ".importLocations() result=" + resultCode + " Response: " + con.getResponseBody());
            }
        }
        catch (SQLException e) {
            // A failure mid-loop is only logged; venues saved before it stay imported and later
            // ones are not attempted.
            WebApp.log("ImportLocations", e);
        }
        catch (IOException e) {
            WebApp.log("ImportLocations", e);
        }
        finally {
            if (con != null) con.disconnect();
        }

    }
}
