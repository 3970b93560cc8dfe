package com.milator.cdaily.support.exporting;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.times.TimeZoneDB;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.business.xmldocs;
import com.milator.cdaily.support.TimeZoneDBSource;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An exporter for the iCalendar format.
 * <p>
 * The exporter builds VCALENDAR text from cal items, adding a VEVENT for each
 * item that is set. VTIMEZONE sections are added when the result is converted
 * to a string.
 */
public final class iCalExporter extends Exporter {
    public static final String X_RESTYPENAME_PROP = "X-CDAILY-RESTYPENAME";
    public static final String X_RES_QTY_USED = "X-CDAILY-QTY-USED";

    /**
     * This constant is used with the {@link #setOptions(int)} method to prevent
     * dumping any resource data into a descriptive field.
     */
    public static final int DONT_ADD_RESOURCES_TO_DESCR = 1;

    /**
     * This constant is used with the {@link #setOptions(int)} method to prevent
     * including a default contact if no contact has been set.
     */
    public static final int DONT_ADD_DEFAULT_CONTACT = 2;

    /**
     * This constant is used with the {@link #setOptions(int)} method to prevent
     * translation of html text into a plain text format. If translation is
     * done, StringUtil.stripHTML is used for the description and tags are
     * removed from the summary.
     */
    public static final int NO_HTML_TRANSFORM = 4;

    public static final String PROG_ID = "-//Sample Soft Co//EventDesk - 5.0.1//EN";

    public static final String VERSION_ID = "2.0";

    private static final String CRLF = "\r\n";
    /**
     * The calitem this object will export.
     */
    private calitem ci = null;
    /**
     * A resource bundle or doing translations. The {@link #setResourceBundle(java.util.ResourceBundle)} method can be used
     * to set this to something other then the default.
     */
    private java.util.ResourceBundle rb = null;
    /**
     * The date to be used for an instance.
     */
    private SaneDate sdWhen = null;
    /**
     * Set to true if rules for recurrences and exceptions are to be included.
     */
    private boolean includeRecurrence = false;
    /**
     * Set to true if no VTIMEZONE components are to be added.
     */
    private boolean skipTimeZone = false;
    /**
     * String for the time zone used to interpret local times from the calitem.
     */
    private String sTimeZone;
    /**
     * String for the default time zone.
     */
    private String sDefTimeZone;
    /**
     * String for the name of the calendar. This is included as a very iCalendar
     * specific extension.
     */
    private String sCalendarName = null;
    /**
     * String for the calendar description. This is also very iCalendar
     * specific.
     */
    private String sCalendarDescription = null;
    /**
     * Flags for altering the export.
     */
    private int options = 0;
    /**
     * The length of the entry preceding the most recent addition added to the
     * entry.
     */
    private int iRevertLength = 0;

    /**
     * The time zone source/
     */
    private TimeZoneDBSource dbSrc = new TimeZoneDBSource();

    private final java.util.Set<String> setZones = new java.util.HashSet<String>();
    /**
     * the time to live for the file.
     */
    private int feed_ttl = 120;
    /**
     * the string buffer for things assembled one way or another.
     */
    private java.lang.StringBuilder sb = new StringBuilder(2048);
    /**
     * Flag for whether attachments are enabled from the property
     * EnableAttachmentsas a Boolean object. The purpose of this flag is to
     * reduce the number of calls to {@link WebApp#getBooleanProperty(java.lang.String, boolean)} with false.
     */
    private Boolean bAttachments = null;
    /**
     * Flag for if custom fields are in use at this installation.
     */
    private boolean bCustom = false;

    public iCalExporter() {
        super();
        setCustomFields();
        getCalendarPreamble();
    }

    public iCalExporter(calitem o, SaneDate sd, java.util.ResourceBundle rb) {
        super();
        setCustomFields();
        getCalendarPreamble();
        setInstanceDate(sd);
        setResourceBundle(rb);
        setCalItem(o);
    }

    public iCalExporter(calitem o, SaneDate sd) {
        super();
        setCustomFields();
        getCalendarPreamble();
        setInstanceDate(sd);
        setCalItem(o);
    }

    private void setCustomFields() {
        bCustom = com.milator.cdaily.support.WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS)
                && !xmldocs.getItemsByType(1).isEmpty();
    }

    /**
     * Sets the name of the calendar. Defaults to null and is cleared by
     * passing null into this function.
     */
    public void setCalendarName(String v) {
        sCalendarName = v;
        getCalendarPreamble();
    }

    /**
     * Sets a short description of the calendar.
     */
    public void setCalendarDescription(String v) {
        sCalendarDescription = v;
        if (sCalendarDescription != null) {
            int i = sCalendarDescription.length();
            if (i > 255) {
                sCalendarDescription = sCalendarDescription.substring(0, 255);
            }
        }
        getCalendarPreamble();
    }

    public void setOptions(int v) {
        options = v;
    }

    /**
     * Sets a time zone to be used it entries do not already have a time zone
     * set. However, a default time zone likely to be wrong for any GMT
     * conversion is problematic.
     */
    public void setDefaultTimeZone(String v) {
        sDefTimeZone = v;
        setTimeZone(v);
    }

    /**
     * Sets whether the add to the string builder should include VTimeZone
     * sections when sent to a string. Usually best to be false unless
     * something will identify the time zone from somewhere.
     */
    public void setSkipTimeZone(boolean b) {
        skipTimeZone = b;
    }

    /**
     * Sets the time zone to be used to interpret the item. This must be the ID
     * string for the java.util.TimeZone object. This
     * version of the method wile not accept null values.
     */
    public void setTimeZone(String s) {
        if (s == null) {
            throw new java.lang.IllegalArgumentException();
        }
        sTimeZone = s;
        if (!setZones.contains(s)) {
            setZones.add(s);
        }
    }

    /**
     * Sets a resource bundle to be used for this. If set to null or not set
     * then no translation is done and the text is left in english.
     */
    public void setResourceBundle(java.util.ResourceBundle rb) {
        this.rb = rb;
    }

    /**
     * Sets a flag for if recurrence and exception information is to be
     * included.
     */
    public void setIncludeRecurrence(boolean b) {
        includeRecurrence = b;
    }

    /**
     * Returns the value for the flag indicating recurrence and exception in
     * formation is to be included in the export.
     */
    public boolean getIncludeRecurrence() {
        return includeRecurrence;
    }

    /**
     * Sets the cal item to be used.
     */
    public void setCalItem(calitem o) {
        ci = o;
        if (ci.tz_string == null) {
            setTimeZone(sDefTimeZone != null ? sDefTimeZone : WebApp.getTimeZone().getID());
        } else {
            setTimeZone(ci.tz_string);
        }
        addEntryString();
    }

    /**
     * Sets the instance date to be used for multi-day items which need to be
     * modified based on the date for the instance to be exported,
     */
    public void setInstanceDate(SaneDate v) {
        sdWhen = v;
    }

    /**
     * Generates a guid for the calendar item if it has none and adds it and
     * the sequence to the string buffer.
     */
    private void getUID() {
        // create and set the guid (need to update)
        if (ci.itemguid == null) {
            ci.itemguid = com.milator.cdaily.support.GUID.generateGUID();
            try {
                ci.update();
            } catch (java.sql.SQLException e) {
                // the export goes on with the new guid
            }

        }
        sb.append(wrapLong("UID:" + encodeText(ci.itemguid) + CRLF)).append("SEQUENCE:")
                .append(ci.seq_value).append(CRLF);
    }

    private void getCategories() {
        sb.append("CATEGORIES:").append(getTypeName(ci.item_type_id))
                .append(CRLF);
    }

    /**
     * Merges the description data from the info fields and the resource data.
     * If translation of text in HMTL into plain text is needed,
     * StringUtil.stripHTML is used.
     */
    private void getDescription() {
        StringBuilder sb = new StringBuilder(512);
        if (ci.long_description != null) {
            if (ci.long_description.indexOf('<') >= 0
                    && (options & NO_HTML_TRANSFORM) != NO_HTML_TRANSFORM) {
                sb.append(com.MilaTor.string.StringUtil
                        .stripHTML(ci.long_description));
            } else {
                // add the description as is
                sb.append(ci.long_description);
            }
        }
        // add resources if this is wanted and we have some resources
        if ((options & DONT_ADD_RESOURCES_TO_DESCR) != DONT_ADD_RESOURCES_TO_DESCR) {
            java.util.Vector resources = ci.getResources();
            if (!resources.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(CRLF).append(CRLF);
                }
                if (rb != null) {
                    sb.append(" - ").append(rb.getString("Resources")).append(" -");
                }
                calitemresource ciRes;
                for (int i = 0; i < resources.size(); i++) {
                    ciRes = (calitemresource) resources.elementAt(i);
                    sb.append('\n').append(ciRes.toString());
                }
            }
        }
        if (sb.length() > 0) {
            this.sb.append(wrapLong("DESCRIPTION:" + encodeText(sb.toString()))).append(CRLF);
        }
    }

    /**
     * Gets resource information as RESOURCES clauses.
     */
    private void getResources() {
        java.util.Vector resources = ci.getResources();
        if (!resources.isEmpty()) {
            java.util.Enumeration e = resources.elements();
            while (e.hasMoreElements()) {
                addResourceLine((calitemresource) e.nextElement(), sb);
            }
        }
    }

    private void addResourceLine(calitemresource ciRes, StringBuilder sb) {
        // if the resource name has quotes then ignore them
        String sResType = ciRes.type_description;
        if (sResType.indexOf('"') >= 0) {
            sResType = sResType.replaceAll("\"", "");
        }
        StringBuilder b = new StringBuilder(128);
        b.append("RESOURCES;").append(X_RESTYPENAME_PROP).append("=\"")
                .append(sResType).append('"');
        if (ciRes.qty_used > 1) {
            b.append(';').append(X_RES_QTY_USED).append('=')
                    .append(ciRes.qty_used);
        }
        b.append(':').append(ciRes.resource_name);
        sb.append(wrapLong(b.toString())).append(CRLF);
    }

    /**
     * Generates the location data as a location clause and, if appropriate,
     * the geocode. An ALTREP with the map URL is added when available.
     */
    private void getLocationText() {

        String sLocation = null;
        String sMapURL = null;
        Double dLat = null;
        Double dLng = null;

        // Attempt to build data from custom fields if installed.
        if (bCustom) {
            java.util.Properties types = ci.getXMLTabData();
            java.util.Enumeration e = types.propertyNames();
            while (e.hasMoreElements()) {
                String s = (String) e.nextElement();
                if ("LOCATION".equalsIgnoreCase(s)) {
                    sLocation = types.getProperty(s);
                    break;
                }
            }
        }

        // build from location data
        if (sLocation == null) {
            // starting location
            com.milator.cdaily.business.location location_info = null;
            // this is the location stored with the item
            if (ci.location_id == null) {
                java.util.Vector<calitemresource> resList = ci.getResources();
                for (calitemresource ciRes : resList) {
                    if (ciRes.location_id == null) {
                        if (ciRes.is_location != 0) {
                            sLocation = ciRes.resource_name;
                        }
                    } else {
                        location_info = getLocation(ciRes.location_id);
                        break;
                    }
                }
            } else {
                location_info = getLocation(ci.location_id);
            }
            if (location_info != null) {
                dLat = location_info.latitude;
                dLng = location_info.longitude;
                sLocation = location_info.getCompleteLocationString();
                sMapURL = com.milator.cdaily.support.MapHelper.getMapURL(location_info);
            }
        }

        if (sLocation != null) {
            StringBuilder b = new StringBuilder(256);
            b.append("LOCATION");
            if (sMapURL != null) {
                b.append(";ALTREP=\"").append(encodeText(sMapURL)).append('\"');
            }
            b.append(':').append(encodeText(sLocation));
            sb.append(wrapLong(b.toString())).append(CRLF);
            // Add geo if called for
            if (dLat != null && dLng != null) {
                java.text.NumberFormat fmt = java.text.NumberFormat
                        .getNumberInstance(Locale.ENGLISH);
                fmt.setMaximumFractionDigits(6);
                sb.append("GEO:").append(fmt.format(dLat)).append(';')
                        .append(fmt.format(dLng)).append(CRLF);
            }
        }
    }

    /**
     * Encodes a text string for iCalndar usage. Converts CRLF to \n then, in
     * order, escapes to the substitutions:
     * <ul>
     * <li>\ to \\
     * <li>; to \;
     * <li>, to \,
     * <li>line seperators to \n
     * </ul>
     */
    public static String encodeText(String s) {
        MHBuffer b = new MHBuffer(s);
        b.replace("\r\n", "\n");
        b.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\n", "\\n");
        return b.toString();
    }

    /**
     * Folds a long text line after 75 characters, continuing it on a new line
     * that starts with a space.
     */
    public static String wrapLong(String s) {
        StringBuilder b = new StringBuilder(s.length() + 512);
        char[] c = new char[s.length()];
        s.getChars(0, s.length(), c, 0);
        int i = 0;
        char cNext;
        for (int x = 0; x < c.length; x++) {
            cNext = c[x];
            b.append(cNext);
            i++;
            if (cNext == '\n') {
                i = 0;
            } else if (i > 74) {
                i = 1; // account for the space that will be added momentarily
                b.append("\r\n").append(' ');
            }
        }
        return b.toString();
    }

    /**
     * Creates a six digit string from the three or four digit integer which
     * represents an hour and minute in military time.
     */
    private static String militaryTo6Digit(int i) {
        StringBuilder b = new StringBuilder();
        b.append(i);
        if (b.length() == 3) {
            b.insert(0, '0');
        }
        while (b.length() < 6) {
            b.append('0');
        }
        return b.toString();
    }

    /**
     * Gets the name, email contact and contact location. If no contact is
     * found, the name and email of the item's owner are supplied. If there is
     * email associated with a contact in the form of xxx@yy.zz then it, if
     * found, will be placed in the ORGANIZER section if valid. If not valid, it
     * is simply placed in the string.
     */
    private void getOrganizer() {
        // determine the contact to use
        String sUse = null;
        String sEmail = null;
        User u;
        if (ci.contact_name == null) {
            //use the item's owner information
            if ((options & DONT_ADD_DEFAULT_CONTACT) == DONT_ADD_DEFAULT_CONTACT) {
                return;
            }
            u = getUser(ci.owner);
            sUse = u.toString();
            sEmail = u.email_address;
        } else {
            //use the contact information
            sUse = ci.contact_name;
            if (ci.contact_info != null) {
                if (ci.contact_info.indexOf('@') > 0) {
                    java.util.List list = com.MilaTor.net.mail.MHMail.extractAddresses(ci.contact_info);
                    if (list.isEmpty()) {
                        sUse += ", " + ci.contact_info;
                    } else {
                        // extract returns validated and sorted by length
                        sEmail = (String) list.get(0);
                    }
                } else {
                    sUse += ", " + ci.contact_info;
                }
            }
            // always do the name. we'll extract the email a little later
            sb.append(wrapLong("X-CDAILY-CONTACTNAME:" + encodeText(ci.contact_name))).append(CRLF);
        }
        if (ci.contact_info != null) {
            sb.append(wrapLong("X-CDAILY-CONTACTINFO:" + encodeText(ci.contact_info))).append(CRLF);
        }
        if (sEmail == null) {
            sb.append(wrapLong("CONTACT:" + encodeText(sUse))).append(CRLF);
        } else {
            // we have a name and an email address
            StringBuilder b = new StringBuilder(128);
            b.append("ORGANIZER;CN=\"").append(encodeText(sUse)).append('"')
                    .append(":MAILTO:").append(sEmail);
            sb.append(wrapLong(b.toString())).append(CRLF);
        }
    }

    /**
     * Adds a time stamp from the present time. There is no locale setting for
     * this function.
     */
    private void getDateStamp() {
        sb.append("DTSTAMP:").append(calitem.tsToGMT(null)).append(CRLF);
    }

    private void getLastModified() {
        sb.append("LAST-MODIFIED:").append(calitem.tsToGMT(ci.last_update)).append(CRLF);
    }

    /**
     * The recurrence info as an RRULE line, followed by an EXDATE line if the
     * item has exceptions. Not every case is handled.
     */
    private void getRRule() {
        String[] sDow = {"??", "SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        // the variable date type (4) is handled elsewhere and should really never be sent here
        if (ci.getType() == 4) {
            return;
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("RRULE:FREQ=");
        if (ci.getType() == 5) {
            sb.append("DAILY");
            if (ci.isDOWSet(9)) {
                sb.append(";BYDAY=MO,TU,WE,TH,FR");
            }
        } else if (ci.getType() == 0
                || (ci.getType() == 1 && ci
                .isRecurringOnOrdinalSet(6))) {
            sb.append("WEEKLY;BYDAY=");
            for (int i = 1; i <= 7; i++) {
                if (ci.isDOWSet(i)) {
                    sb.append(sDow[i]).append(',');
                }
            }
            sb.setLength(sb.length() - 1);
            if (ci.isRecurringOnOrdinalSet(6)) {
                sb.append(";INTERVAL=2");
            }
        } else {
            if (ci.getType() == 2
                    || ci.getType() == 1) {
                if (ci.getType() == 2) {
                    sb.append("YEARLY;");
                } else {
                    sb.append("MONTHLY;");
                }
                if (ci.getRecursOn() == 1) {
                    sb.append("BYMONTHDAY=").append(ci.day);
                } else {
                    int[] iWanted = {0, 1, 2, 3, 4, -1};
                    if (ci.isDOWSet(8)) {
                        sb.append("BYMONTHDAY=");
                        for (int i = 1; i <= 5; i++) {
                            if (ci.isRecurringOnOrdinalSet(i)) {
                                sb.append(iWanted[i]).append(',');
                            }
                        }
                        sb.setLength(sb.length() - 1);
                    } else if (ci.isDOWSet(9)) {
                        sb.append("BYDAY=MO,TU,WE,TH,FR;BYSETPOS=");
                        for (int i = 1; i <= 5; i++) {
                            if (ci.isRecurringOnOrdinalSet(i)) {
                                sb.append(iWanted[i]).append(',');
                            }
                        }
                        sb.setLength(sb.length() - 1);
                    } else if (ci.isDOWSet(10)) {
                        sb.append("BYDAY=SU,SA;BYSETPOS=");
                        for (int i = 1; i <= 5; i++) {
                            if (ci.isRecurringOnOrdinalSet(i)) {
                                sb.append(iWanted[i]).append(',');
                            }
                        }
                        sb.setLength(sb.length() - 1);
                    } else {
                        sb.append("BYDAY=");
                        for (int i = 1; i <= 5; i++) {
                            if (ci.isRecurringOnOrdinalSet(i)) {
                                for (int j = 1; j <= 7; j++) {
                                    if (ci.isDOWSet(j)) {
                                        sb.append(iWanted[i])
                                                .append(sDow[j])
                                                .append(',');
                                    }
                                }
                            }
                        }
                        sb.setLength(sb.length() - 1);
                    }
                }
                if (ci.getType() == 2) {
                    sb.append(";BYMONTH=");
                    for (int i = 1; i <= 12; i++) {
                        if (ci.isMonthSet(i)) {
                            sb.append(i).append(',');
                        }
                    }
                    sb.setLength(sb.length() - 1);
                }
            } else {
                WebApp.log("Unhandled recurrence in iCalExporter!", new IllegalStateException("Unhandled recurrence in iCalExporter"));
            }
        }
        if (ci.rinterval > 1) {
            sb.append(";INTERVAL=").append(ci.rinterval);
        }
        if (ci.ending_date != null) {
            sb.append(";UNTIL=");
            if (ci.starting_time == null) {
                sb.append(ci.ending_date.toString(34));
            } else {
                // convert the time value to GMT. Move a day up if there is no end time.
                SaneDate sdTemp = new SaneDate(ci.ending_date.getJulianDate());
                String sTestMe = ci.ending_time;
                if (sTestMe == null) {
                    sdTemp.add(1);
                    sTestMe = "0000";
                }
                sb.append(getDatePart(sdTemp, sTestMe, true));
            }
        }
        this.sb.append(wrapLong(sb.toString())).append(CRLF);

        // any exceptions?
        java.util.Vector vect = ci.getExceptions();
        if (!vect.isEmpty()) {
            sb.setLength(0);
            sb.append("EXDATE;TZID=").append(sTimeZone);
            if (ci.starting_time == null) {
                sb.append(";VALUE=DATE");
            }
            sb.append(':');
            java.util.Enumeration e = vect.elements();
            while (e.hasMoreElements()) {
                SaneDate sd = (SaneDate) e.nextElement();
                if (ci.starting_time == null) {
                    sb.append(sd.toString(34));
                } else {
                    sb.append(sd.toString(34)).append('T')
                            .append(militaryTo6Digit(ci.getStartTime24Hour_Int()));
                }
                sb.append(',');
            }
            sb.setLength(sb.length() - 1);
            this.sb.append(wrapLong(sb.toString())).append(CRLF);
        }
    }

    /**
     * Sets up the common header entries for a calendar.
     */
    private void getCalendarPreamble() {
        int iStart = sb.indexOf("BEGIN:VEVENT");
        String sEntries = iStart < 0 ? "" : sb.substring(iStart);
        sb.setLength(0);
        sb.append("BEGIN:VCALENDAR").append(CRLF).append("VERSION:")
                .append(VERSION_ID).append(CRLF).append("PRODID:")
                .append(PROG_ID).append(CRLF);

        if (sCalendarName != null) {
            sb.append("X-WR-CALNAME:").append(encodeText(sCalendarName)).append(CRLF);
        }
        if (sCalendarDescription != null) {
            sb.append(wrapLong("X-WR-CALDESC:" + encodeText(sCalendarDescription))).append(CRLF);
        }
        if (feed_ttl > 0) {
            sb.append("X-PUBLISHED-TTL:PT").append(feed_ttl).append('M').append(CRLF);
        }
        if (iStart >= 0) {
            iRevertLength += sb.length() - iStart;
            sb.append(sEntries);
        }
    }

    /**
     * Sets the time to live for the feed. This is not a standard calendar
     * property. An X-PUBLISHED-TTL duration is generated from this if greater
     * than 0.
     *
     * @param v - the ttl in minutes.
     */
    public void setFeedTTL(int v) {
        feed_ttl = v;
        getCalendarPreamble();
    }

    /**
     * Gets the VTIMEZONE section of a time zone database entry for the time
     * zone specified by sTimeZone.
     *
     * @return the VTimeZone text as a string or null if something bad happens.
     */
    private String getVTimeZone(String sTimeZone) {
        String sTimeZone2 = null;
        String sBuild = WebApp.getBuildDate().toString(10);
        // First attempt with the supplied value
        try (final java.io.InputStream tzDb = dbSrc.getTimeZoneDB()) {

            sTimeZone2 = TimeZoneDB
                    .getZoneAsVTimeZone(sTimeZone, tzDb, new String[]{sBuild});
        } catch (IOException e) {
            // ignored
        }

        // Next attempt to find a backlink and then get it.
        if (sTimeZone2 == null) {
            String sTarget = dbSrc.getIANATimeZoneBackLinkLookup().getLinkZone(sTimeZone);
            if (sTarget != null) {
                try (final java.io.InputStream tzDb = dbSrc.getTimeZoneDB()) {
                    sTimeZone2 = TimeZoneDB.getZoneAsVTimeZone(sTarget, tzDb,
                            new String[]{sBuild});
                } catch (IOException e) {
                    // ignored
                }
                // convert to the back link text if we got to this point
                if (sTimeZone2 != null) {
                    sTimeZone2 = sTimeZone2.replaceAll("TZID:" + sTarget, "TZID:" + sTimeZone);
                }
            }
        }
        // return whatever we have (at least a sort of right time zone)
        return sTimeZone2;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(sb.toString());

        int index = builder.toString().indexOf("BEGIN:VEVENT");
        if (index <= 0) {
            index = builder.length();
        }
        // this generates a VTIMEZONE with no frills...
        if (!skipTimeZone) {
            for (String sTmp : setZones) {
                sTmp = getVTimeZone(sTmp);
                if (!com.MilaTor.string.StringUtil.isEmpty(sTmp)) {
                    builder.insert(index, sTmp);
                }
            }
        }
        return builder.toString() + "END:VCALENDAR" + CRLF;
    }

    /**
     * Gets the Locale object for the user with the specified id.
     */
    private Locale getLocale(int iUserID) {
        User u = getUser(iUserID);
        return u.getLocale();
    }

    /**
     * Converts a date and 24 hour time into the part of a date string for
     * iCalendar after the "[;VALUE=DATE]:". If gmt is true then the sTime is
     * assumed to be in the time zone of the item (or the application's time
     * zone if the item has none) and is converted to GMT time.
     * <p>
     * Except for null times, this returns a date and a time.
     */
    private String getDatePart(SaneDate sd, String sTime, boolean gmt) {
        String s;
        if (sTime == null) {
            s = sd.toString(34);
        } else {
            int i = TimeUtils.parseTime(sTime, getLocale(ci.owner));
            if (gmt) {
                TimeZone tz;
                if (ci.tz_string == null) {
                    tz = WebApp.getTimeZone();
                } else {
                    tz = TimeZone.getTimeZone(ci.tz_string);
                }
                s = calitem.dateTimetoGMT(sd, i, tz);
            } else {
                s = sd.toString(34) + 'T' + militaryTo6Digit(i);
            }
        }
        return s;
    }

    /**
     * Returns a date and time line in the form of strPrefixName +
     * [;VALUE=DATE | ;TZID=zone]: + date part.
     */
    private String getDateValue(String strPrefixName, SaneDate sd,
            String sTime, boolean gmt) {
        StringBuilder builder = new StringBuilder(128);
        builder.append(strPrefixName);
        if (sTime == null) {
            builder.append(";VALUE=DATE:").append(getDatePart(sd, null, gmt));
        } else if (gmt) {
            builder.append(':').append(getDatePart(sd, sTime, gmt));
        } else {
            builder.append(";TZID=").append(sTimeZone).append(':')
                    .append(getDatePart(sd, sTime, gmt));
        }
        builder.append(CRLF);
        return builder.toString();
    }

    /**
     * Returns a DURATION line for the item.
     */
    private String getDuration() {
        StringBuilder b = new StringBuilder(64);
        b.append("DURATION:").append(getDurationValue(ci.getDuration()))
                .append(CRLF);
        return b.toString();
    }

    /**
     * Converts a duration in seconds to a ISO duration string.
     */
    private String getDurationValue(long duration) {
        StringBuilder b = new StringBuilder(16);
        if (duration < 0) {
            b.append('-');
            duration *= -1;
        }
        long seconds = duration;
        long days = seconds / 86400;
        seconds -= (days * 86400);
        long hours = seconds / 3600;
        seconds -= (hours * 3600);
        long minutes = seconds / 60;
        seconds -= (minutes * 60);
        b.append('P');
        if (duration == 0) {
            b.append("T0S");
        }
        // days and time...
        if (days > 0) {
            b.append(days).append('D');
        }
        if (hours > 0 || minutes > 0 || seconds > 0) {
            b.append('T');
            if (hours > 0) {
                b.append(hours).append('H');
            }
            if (minutes > 0) {
                b.append(minutes).append('M');
            }
            if (seconds > 0) {
                b.append(seconds).append('S');
            }
        }
        return b.toString();
    }

    /**
     * Gets a DTSTART and RDATE clause as a single string. The RDATE clause will
     * be omitted if there is only one date in the vector.
     */
    private String getRDateClause(java.util.Vector dates) {
        StringBuilder sb;
        // First date is the start date
        int iApprox = dates.size() * 16 + 32;
        sb = new StringBuilder(iApprox);
        sb.append("DTSTART");
        if (ci.starting_time == null) {
            sb.append(";VALUE=DATE");
        }
        sb.append(':');
        sb.append(getDatePart((SaneDate) dates.elementAt(0),
                ci.starting_time, true));
        int iQty = dates.size();
        if (iQty > 1) {
            sb.append(CRLF).append("RDATE");
            if (ci.starting_time == null) {
                sb.append(";VALUE=DATE");
            }
            sb.append(':');
            for (int x = 1; x < iQty; x++) {
                sb.append(getDatePart((SaneDate) dates.elementAt(x),
                        ci.starting_time, true));
                if ((x + 1) < iQty) {
                    sb.append(',');
                }
            }
        }
        return wrapLong(sb.toString());
    }

    /**
     * Reverts the last addition to the entry.
     */
    public void revertLastAddEntry() {
        sb.setLength(iRevertLength);
    }

    /**
     * Generates alarm definitions on this contingent on a) alarms being
     * available, b) alarms being enabled by the user and c) alarms being
     * enabled for the entry.
     */
    private void getAlarms() {
        // must have a user
        User u = getEffectiveUser();
        if (u == null || !u.isEnabled()) {
            return;
        }

        // served out of user settings
        com.milator.cdaily.business.notificationuser x = com.milator.cdaily.business.notificationuser
                .getByUser(u.user_id);

        notuseritem notitem = new notuseritem(x.n_user_id, ci.cal_item_id);
        // flag 4 enables alarms for the entry
        if ((notitem.notificationflags & 4) != 4) {
            return;
        }

        for (notuseritem.NotifyInstance i : notitem.getAlarmInstances()) {
            sb.append("BEGIN:VALARM").append(CRLF)
                    .append("TRIGGER;VALUE=DURATION:")
                    .append(getDurationValue(i.seconds_offset)).append(CRLF);
            if (i.message == null || i.message.length() == 0) {
                sb.append("ACTION:AUDIO");
            } else {
                sb.append("ACTION:DISPLAY")
                        .append(CRLF)
                        .append(wrapLong("DESCRIPTION:" + i.message));
            }
            sb.append(CRLF).append("END:VALARM").append(CRLF);
        }

    }

    private void getAttachments() {
        if (bAttachments == null) {
            bAttachments = WebApp.getBooleanProperty("EnableAttachments", false);
        }
        if (!bAttachments) {
            return;
        }
        String urlBase = WebApp.getProperty("URLBase");
        Vector v = ci.getAttachments();
        for (int i = 0; i < v.size(); i++) {
            StringBuilder b = new StringBuilder(128);
            b.append("ATTACH");
            calitemattachments ca = (calitemattachments) v.get(i);
            com.milator.cdaily.business.attachments a = ca.getAttachment();
            if ("text/url".equals(a.mime_type)) {
                b.append(':').append(ca.file_name);
            } else {
                b.append(";FMTTYPE=").append(a.mime_type).append(':')
                        .append(urlBase).append("attachments/")
                        .append(ca.attachment_id).append('/')
                        .append(ci.cal_item_id).append('/')
                        .append(com.MilaTor.net.URI.strictEncodeURI(ca.file_name));
            }
            sb.append(wrapLong(b.toString())).append(CRLF);
        }
    }

    /**
     * Generates a vEvent entry for this item and adds it to the existing text.
     */
    private void addEntryString() {
        boolean bSummaryHTMLCleanup = (options & NO_HTML_TRANSFORM) != NO_HTML_TRANSFORM;
        iRevertLength = sb.length();
        sb.append("BEGIN:VEVENT").append(CRLF)
                .append("X-CDAILY-CALENDARID:").append(ci.calendar_id)
                .append(CRLF).append("X-CDAILY-CALITEMID:")
                .append(ci.cal_item_id).append(CRLF)
                .append("X-CDAILY-OWNERID:").append(ci.owner).append(CRLF);
        if (ci.parent_item > 0) {
            sb.append("X-CDAILY-PARENTITEM:").append(ci.parent_item)
                    .append(CRLF);
        }

        getUID(); // the UID followed by the sequence
        if (bSummaryHTMLCleanup) {
            sb.append(wrapLong("SUMMARY:"
                    + encodeText(ci.description.replaceAll("<[^>]+>", ""))))
                    .append(CRLF);
        } else {
            sb.append(wrapLong("SUMMARY:" + encodeText(ci.description)))
                    .append(CRLF);
        }
        sb.append("STATUS:")
                .append(ci.approved == 0 ? "TENTATIVE" : "CONFIRMED")
                .append(CRLF);

        // build the organizer string (ugly)
        getOrganizer();
        // and the category
        getCategories();
        // add a URL if needed (seems we can be a bit loose with this)
        if (ci.add_info_url != null) {
            String sURL = ci.add_info_url;
            if (!sURL.matches("^([a-z]+://|mailto:|news:).*")) {
                // we might have an email address there
                if (sURL.indexOf('@') > 0 && MHMail.validateSMTPAddress(sURL, true)) {
                    sURL = "mailto:" + sURL;
                } else {
                    sURL = "http://" + sURL;
                }
            }
            sb.append(wrapLong("URL:" + encodeText(sURL))).append(CRLF);
        }

        // item type begins ugliness
        switch (ci.getType()) {
            case 3: // multi-day item
                SaneDate sdEndDate = ci.ending_date == null ? null : new SaneDate(ci.ending_date.getJulianDate());
                // end date is null, set to start date
                if (sdEndDate == null) {
                    sdEndDate = new SaneDate(ci.starting_date.getJulianDate());
                }
                String sEndTime = ci.ending_time;
                if (sEndTime == null) {
                    // force the actual end date calulation
                    sdEndDate.add(1);
                    // This could also just be an all day event which doesn't have an end time.
                    if (ci.starting_time != null) {
                        sEndTime = "00:00";
                    }
                }
                sb.append(getDateValue("DTSTART", ci.starting_date,
                        ci.starting_time, true));
                sb.append(getDateValue("DTEND", sdEndDate, sEndTime, true));
                break;
            case 4: // variable date item
                if (ci.getType() == 4
                        && includeRecurrence) {
                    if (ci.getExceptions().isEmpty()) { // a variable date item with no instances is invalid
                        sb.setLength(iRevertLength);
                        return;
                    }
                    sb.append(this.getRDateClause(ci.getExceptions())).append(CRLF);
                    sb.append(getDuration());
                    break;
                } // fall through if not exporting recurrence
            default:
                if (!includeRecurrence) { // we are a single instance
                    sb.append(getDateValue("DTSTART", sdWhen, ci.starting_time, true));
                    SaneDate sdEnd = (SaneDate) sdWhen.clone();
                    if (ci.duration > 1) {
                        sdEnd.add(ci.duration);
                    }
                    String stmpEndTime = ci.ending_time;
                    if (stmpEndTime == null) {
                        // force the actual end date calulation
                        sdEnd.add(1);
                        // This could also just be an all day event which doesn't have an end time.
                        if (ci.starting_time != null) {
                            stmpEndTime = "00:00";
                        }
                    }
                    sb.append(getDateValue("DTEND", sdEnd, stmpEndTime, true));
                } else {
                    SaneDate c = calitem.getPlausibleStartDate(ci, sdWhen, true);
                    if (c != null) {
                        sb.append(getDateValue("DTSTART", c, ci.starting_time,
                                false));
                        sb.append(getDuration());
                    } else {
                        // no plausible start date, so the entry is dropped
                        sb.setLength(iRevertLength);
                        return;
                    }
                    this.getRRule(); // handles all recurrence
                }
        }
        getResources();
        getLocationText();
        getAttachments();
        getDateStamp();
        getDescription();
        getAlarms();
        getLastModified();
        sb.append("END:VEVENT").append(CRLF);
    }
}
