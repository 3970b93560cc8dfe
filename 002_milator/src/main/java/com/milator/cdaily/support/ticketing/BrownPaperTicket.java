/*
 * Builds an iCalendar feed of Brown Paper Tickets events by sending form requests through the
 * proxy form set up by the base class and turning the XML replies into VEVENT entries. getEvents
 * asks the eventlist function for the account's client id, then processEvents writes the preamble
 * and calls processEvent for each event node. processEvent fetches that event's dates with
 * getDates and formats location, contact and organizer with helpers. Every remote call goes
 * through sendBPTRequest, which disconnects, checks the HTTP status and resultcode, and throws on
 * failure. testAuthentication copies viewaccount fields into the auth data and, on a ticketing
 * error, sets the appearsValid flag that isAuthenticated reads.
 */
package com.milator.cdaily.support.ticketing;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.net.HttpResponseException;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.business.TicketingAccount;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.iCalExporter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * This class handles the event service for Brown Paper Tickets.
 */
public class BrownPaperTicket extends AbstractTicketingService {
    /**
     * iCalendar content lines end in CR LF; this hides the base class constant, which has the same
     * value.
     */
    private static final String CRLF = "\r\n";
    public static final String SERVICE_NAME = "BrownPaperTicket";

    /**
     * A local private exception class that contains some Brown Paper Ticketing
     * specific elements from the XML response.
     *
     */
    private static class BPTicketingException extends TicketingAPIException {
        /**
         * The message is built from the reply's resultcode, result and note elements, so the
         * caller sees the service's own error text; a null node gives a fixed invalid-document
         * message instead.
         */
        public BPTicketingException(Node domDoc) {
            super("BrownPaperTicket - " + ((domDoc == null)
                    ? "Invalid XMLDocument"
                    : "API Error:" + " "
                    + XMLBase.getElementText(domDoc, "resultcode") + " " + "Message: "
                    + XMLBase.getElementText(domDoc, "result") + " " + "Note: "
                    + XMLBase.getElementText(domDoc, "note")));
        }
    }

    public BrownPaperTicket(JSONObject obj) {
        super(obj);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.milator.cdaily.support.ticketing.AbstractTicketingService#
     * isAuthRequired(com.milator.cdaily.support.ticketing.AbstractTicketing
     * Service.TicketingOperation)
     */
    @Override
    public boolean isAuthRequired(TicketingOperation todo) {
        // Reading the event list needs no login, while posting does; the default branch only fires
        // if the enum gains a value this switch does not handle.
        boolean lRV = false;

        switch (todo) {
            case LIST_EVENTS:
                lRV = false;
                break;

            case POST_EVENTS:
                lRV = true;
                break;

            default:
                throw new IllegalStateException("Unhandled Operation: " + todo);
        }

        return lRV;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.milator.cdaily.support.ticketing.AbstractTicketingService#
     * isAuthenticated()
     */
    @Override
    public Boolean isAuthenticated() {
        // Gives three outcomes: TRUE when the account is flagged authenticated, FALSE when it is
        // not but testAuthentication's eventlist fallback stored appearsValid as true, and null in
        // every other case.
        Boolean b = null;

        TicketingAccount acct = getAccountData();

        if (acct.authenticated) {
            b = Boolean.TRUE;
        } else {
            JSONObject authData = acct.getAuthData();
            if (authData.optBoolean("appearsValid", false)) {
                b = Boolean.FALSE;
            }
        }

        return b;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.milator.cdaily.support.ticketing.AbstractTicketingService#
     * testAuthentication()
     */
    @Override
    public Boolean testAuthentication() throws IOException {
        Boolean b = null;
        TicketingAccount ta = getAccountData();

        JSONObject oAuth = ta.getAuthData();

        String clientId = oAuth.optString("account");
        if (clientId == null) {
            return b;
        }

        Node domDoc;
        IOException xc = null;

        try {
            // viewaccount is the call that proves the account; if sendBPTRequest returns without
            // throwing, the account is marked authenticated and the reply's fields are copied into
            // the auth data.
            FormHttpURLConnection con = setupProxyForm("viewaccount", "POST");

            con.addFieldValue("account", clientId);

            domDoc = sendBPTRequest(con);

            b = Boolean.TRUE;
            ta.authenticated = true;

            // These fields will not be included in the authentication
            // token.
            final String[] SKIP_ATTRIBUTES = new String[] { "c_name_for_checks",
                    "c_tax_id", "note", "result", "resultcode" };

            // Easy solution to see if we actually connected.
            oAuth.put("token", "true");

            // Copy each returned field into the auth data.
            for (Node n : XMLBase.getElementNodes(domDoc)) {
                String tagName = n.getNodeName();

                // Arrays.binarySearch only works on a sorted array; SKIP_ATTRIBUTES is in
                // alphabetical order, so any name added to it must keep that order or the lookup
                // can miss it.
                if (Arrays.binarySearch(SKIP_ATTRIBUTES, tagName) < 0) {
                    String v = XMLBase.getNodeText(n);
                    oAuth.put(tagName, v);
                }
            }
        } catch (IOException x) {
            // In order to be re-validated, the account data must be cleared
            // out.
            ta.authenticated = false;

            // Clears everything but account and the type label, so a token or copied fields from
            // an earlier success cannot outlive a failed check; removal goes through the iterator
            // while walking the keys.
            Iterator itr = oAuth.keys();

            while (itr.hasNext()) {
                String key = (String) itr.next();
                if (!"account".equals(key) && !TYPE_LABEL.equals(key)) {
                    itr.remove();
                }
            }

            // Check to see if it is a Ticketing error.
            if (x instanceof BPTicketingException) {
                // Check to see if we can get an event list with this.
                FormHttpURLConnection con = setupProxyForm("eventlist", "POST");
                // A ticketing error may only mean viewaccount is refused; if eventlist still
                // works, the account is marked appearsValid with its event count, but
                // authenticated stays false and the method returns null without throwing.
                con.addFieldValue("client", clientId);

                try {
                    domDoc = sendBPTRequest(con);

                    Node[] nl = XMLBase.getElementNodes(domDoc, "event");

                    // We appear valid - with X number of records.
                    oAuth.put("appearsValid", true);
                    oAuth.put("EventCount", nl.length);
                } catch (IOException x2) {
                    // Still wasn't good. Invalidate this.
                    oAuth.put("appearsValid", false);
                    // Kept and rethrown after the auth data has been updated, so the caller still
                    // sees the failure.
                    xc = x2;
                }
            } else {
                // Not a server error.
                oAuth.put("appearsValid", false);
                // Network or HTTP failures skip the eventlist fallback entirely.
                xc = x;
            }
        }

        // Outcomes: TRUE on a good viewaccount, null when only the fallback succeeded, an
        // exception otherwise.
        if (xc != null) {
            throw xc;
        }

        return b;
    }

    /**
     * Returns one row per date as [date_id, start, end], with start and end in iCalendar basic
     * form.
     */
    private String[][] getDates(String eventId) {
        Node domDoc = null;

        IOException xc = null;

        // On any failure this empty array is returned and the error only logged, so processEvent
        // quietly skips that event.
        String[][] sRV = new String[0][0];

        try {
            FormHttpURLConnection con = setupProxyForm("datelist", "POST");

            con.addFieldValue("event_id", eventId);

            domDoc = sendBPTRequest(con);

            Node[] nl = XMLBase.getElementNodes(domDoc, "date");
            if (nl != null) {
                List<String[]> rows = new ArrayList<String[]>(nl.length);

                for (Node n : nl) {
                    String[] sA = new String[3];

                    sA[0] = XMLBase.getElementText(n, "date_id");
                    // Joins date and time, appends 00 as seconds, then strips dashes and colons;
                    // for example YYYY-MM-DD and HH:MM become YYYYMMDDTHHMM00.
                    sA[1] = (XMLBase.getElementText(n, "datestart") + 'T'
                            + XMLBase.getElementText(n, "timestart") + "00").replaceAll(
                            "[-:]", "");
                    sA[2] = (XMLBase.getElementText(n, "dateend") + 'T'
                            + XMLBase.getElementText(n, "timeend") + "00").replaceAll(
                            "[-:]", "");
                    rows.add(sA);
                }

                sRV = rows.toArray(new String[rows.size()][]);
            }
        } catch (IOException x) {
            xc = x;
        }

        // Currently there is nothing that needs to be done here if we fail
        if (xc != null) {
            WebApp.log("BrownPaperTicket", xc);
        }

        return sRV;
    }

    /**
     * Joins both address lines with commas, then appends the city, state, zip and country group
     * after another comma; for address A, city C, state S and zip Z the result is "A, C, S Z".
     */
    private String getLocation(Node n) {
        StringBuilder sb = new StringBuilder(512);

        String temp;
        temp = XMLBase.getElementText(n, "e_address1");
        if (!StringUtil.isEmpty(temp)) {
            sb.append(temp);
        }

        temp = XMLBase.getElementText(n, "e_address2");
        if (!StringUtil.isEmpty(temp)) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(temp);
        }

        StringBuilder sb2 = new StringBuilder(256);
        temp = XMLBase.getElementText(n, "e_city");
        if (!StringUtil.isEmpty(temp)) {
            sb2.append(temp);
        }

        temp = XMLBase.getElementText(n, "e_state");
        if (!StringUtil.isEmpty(temp)) {
            if (sb2.length() != 0) {
                sb2.append(", ");
            }
            sb2.append(temp);
        }

        temp = XMLBase.getElementText(n, "e_zip");
        if (!StringUtil.isEmpty(temp)) {
            sb2.append(' ').append(temp);
        }

        // Used Internationally - Optional.
        temp = XMLBase.getElementText(n, "e_country");
        if (!StringUtil.isEmpty(temp)) {
            sb2.append(' ').append(temp);
        }

        // The trim drops the leading space that zip or country adds when city and state are both
        // empty.
        if (sb2.length() > 0) {
            // Append City State Combo.
            sb.append(", ").append(sb2.toString().trim());
        }

        return sb.toString();
    }

    /**
     * Returns "name, phone", using e_phone when c_phone is empty, or null when both parts are
     * empty so that processEvent leaves out the CONTACT line.
     */
    private String getContact(Node n) {
        StringBuilder sb = new StringBuilder(256);
        String name = XMLBase.getElementText(n, "c_name");
        String phone = XMLBase.getElementText(n, "c_phone");
        if (StringUtil.isEmpty(phone)) {
            phone = XMLBase.getElementText(n, "e_phone");
        }

        if (!StringUtil.isEmpty(name)) {
            sb.append(name);
        }

        if (!StringUtil.isEmpty(phone)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(phone);
        }

        return (sb.length() == 0) ? null : sb.toString();
    }

    /**
     * Without an email there is no mailto target, so null is returned and no ORGANIZER line is
     * written; the name becomes a quoted CN parameter only when present.
     */
    private String getOrganizer(Node n) {

        String name = XMLBase.getElementText(n, "c_name");
        String email = XMLBase.getElementText(n, "c_email");

        if (StringUtil.isEmpty(email)) {
            return null;
        }

        StringBuilder sb = new StringBuilder(256);
        sb.append("ORGANIZER");
        if (!StringUtil.isEmpty(name)) {
            sb.append(";CN=\"").append(iCalExporter.encodeText(name)).append('"');
        }

        sb.append(":mailto:").append(iCalExporter.encodeText(email));

        return iCalExporter.wrapLong(sb.toString());
    }

    private void processEvent(Node n, StringBuilder sb, String dtStamp) {
        String eventId = XMLBase.getElementText(n, "event_id");

        // Only events whose live element is Y, in any case, are exported; others are skipped
        // before any date request is made.
        if (!"Y".equalsIgnoreCase(XMLBase.getElementText(n, "live"))) {
            return;
        }

        // Costs one extra datelist request for each live event; an event with no dates, or whose
        // date request failed, produces no output.
        String[][] dates = getDates(eventId);
        if (dates.length == 0) {
            return;
        }

        String location = getLocation(n);
        String contact = getContact(n);
        String organizer = getOrganizer(n);

        if (location != null) {
            location = iCalExporter.wrapLong("LOCATION:" + iCalExporter.encodeText(location));
        }

        if (contact != null) {
            contact = iCalExporter.wrapLong("CONTACT:" + iCalExporter.encodeText(contact));
        }

        // Prefers the event's own web address and falls back to its ticket link.
        String url = XMLBase.getElementText(n, "e_web");

        if (StringUtil.isEmpty(url)) {
            url = XMLBase.getElementText(n, "link"); // Should always be there?
        }

        // Output each date
        for (String[] date : dates) {
            sb.append("BEGIN:VEVENT").append(CRLF);
            // The UID joins the event id and date id, so each date of a recurring event becomes a
            // separate calendar entry with a stable identity.
            sb.append("UID:").append(eventId).append('-').append(date[0])
                    .append("@brownpapertickets.com").append(CRLF);
            sb.append(
                    iCalExporter.wrapLong("SUMMARY:" + iCalExporter.encodeText(XMLBase.getElementText(n, "title"))))
                    .append(CRLF);

            sb.append(iCalExporter.wrapLong("URL:" + iCalExporter.encodeText(url))).append(CRLF);
            sb.append("DTSTART:").append(date[1]).append(CRLF);
            sb.append("DTEND:").append(date[2]).append(CRLF);

            if (location != null) {
                sb.append(location).append(CRLF);
            }

            if (contact != null) {
                sb.append(contact).append(CRLF);
            }

            if (organizer != null) {
                sb.append(organizer).append(CRLF);
            }

            // The fallback runs only when e_description is null; an empty string is kept as an
            // empty DESCRIPTION.
            String description = XMLBase.getElementText(n, "e_description");
            // Description is optional.
            if (description == null) {
                description = XMLBase.getElementText(n, "description");
            }

            if (description != null) {
                sb.append(iCalExporter.wrapLong("DESCRIPTION:" + iCalExporter.encodeText(description)))
                        .append(CRLF);
            }

            // One stamp, computed once in processEvents, is shared by every VEVENT in this feed.
            sb.append("DTSTAMP:").append(dtStamp).append(CRLF);

            // Use the additional prop space for info about mods and such.
            sb.append("X-BPT-EVENT-ID:").append(eventId).append(CRLF);
            // These X- properties keep the service's ids and link with each entry so it can be
            // traced back to its source event and date.
            sb.append("X-BPT-DATE-ID:").append(date[0]).append(CRLF);
            sb.append("X-BPT-LINK:").append(iCalExporter.encodeText(XMLBase.getElementText(n, "link")))
                    .append(CRLF);
            sb.append("END:VEVENT").append(CRLF);
        }
    }

    /**
     * Reserves about 512 characters per event; getCalendarPreamble clears the builder before
     * writing the header lines.
     */
    private InputStream processEvents(Node[] eventDoms) throws IOException {
        StringBuilder sb = new StringBuilder(eventDoms.length * 512);

        getCalendarPreamble(sb);

        // Computed once here so that every event in the feed carries the same DTSTAMP.
        String dtStamp = calitem.tsToGMT(null);

        int count = eventDoms.length;
        for (int i = 0; i < count; i++) {
            processEvent(eventDoms[i], sb, dtStamp);
        }

        sb.append("END:VCALENDAR").append(CRLF);

        // Encoded as UTF-8 explicitly, whereas the base class getEvents uses the platform default
        // charset.
        byte[] b = sb.toString().getBytes("UTF-8");

        return new ByteArrayInputStream(b);
    }

    private Node sendBPTRequest(FormHttpURLConnection con) throws IOException {
        IOException xc = null;
        Node domDoc = null;

        StringBuilder sb = new StringBuilder(256);

        try {
            // Each connection is used for exactly one request, because the finally block below
            // always disconnects it.
            int status = con.sendRequest();

            if (status == HttpURLConnection.HTTP_OK) {
                // Create Output Dom for XML Data from Webpage.
                domDoc = XMLBase.parseXMLDocument(con.getResponseBody());

                // Problems with the reply's structure are collected in sb and turned into a plain
                // IOException further down.
                if (domDoc == null) {
                    // Verify the document was parsed.
                    sb.append("BrownPaperTicket - Invalid XML Document");
                } else {
                    String sResultCode = XMLBase.getElementText(domDoc, "resultcode");

                    if (sResultCode == null) {
                        // A reply without a resultcode is not a valid response.
                        sb.append("BrownPaperTicket - Invalid XML Document")
                                .append(" - no resultcode.");
                    } else if (Integer.parseInt(sResultCode) != 0) {
                        // BrownPaper Ticketing Error
                        xc = new BPTicketingException(domDoc);
                    }
                }
            } else {
                // HTTP Error
                String[] sA = new String[0];
                // A non-200 status is raised with the response body attached so the caller can see
                // what the server sent back.
                xc = new HttpResponseException(status, con.getResponseBody(), sA);
            }
        } catch (IOException x) {
            xc = x;
        } finally {
            con.disconnect();
        }

        // A structural problem in the reply replaces any exception recorded earlier in this call.
        if (sb.length() != 0) {
            xc = new IOException(sb.toString());
        }

        if (xc != null) {
            throw xc;
        }

        return domDoc;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.milator.cdaily.support.ticketing.AbstractTicketingService#
     * getEvents()
     */
    @Override
    public InputStream getEvents() {
        // You need a client-ID to get the events!
        TicketingAccount ta = getAccountData();
        JSONObject oAuth = ta.getAuthData();

        // The client id for eventlist comes from the account key in the stored auth data.
        String clientId = oAuth.optString("account");
        if (clientId == null) {
            throw new IllegalStateException("Invalid Account Data");
        }

        InputStream is = null;
        IOException xc = null;
        try {
            FormHttpURLConnection con = setupProxyForm("eventlist", "POST");
            con.addFieldValue("client", clientId);
            Node domDoc = sendBPTRequest(con);

            // Each event element in the reply becomes one input to processEvents.
            Node[] nl = XMLBase.getElementNodes(domDoc, "event");
            is = processEvents(nl);
        } catch (IOException x) {
            xc = x;
        }

        // Failures are only logged, so callers receive null instead of a stream and must handle
        // that case themselves.
        if (xc != null) {
            WebApp.log("getEvents()", xc);
        }

        return is;
    }
}
