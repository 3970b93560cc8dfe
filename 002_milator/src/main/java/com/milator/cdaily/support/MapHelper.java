package com.milator.cdaily.support;

import com.milator.cdaily.business.location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Static utilities for working with Google maps. This is all a bit hard coded but that's
 * expected. If someone wants to have another map site linked in they can but we don't do anything
 * fancy with it.
 */
public class MapHelper {
    /**
     * Default map link.
     */
    public static final String DEFAULT_MAP_LINK = "http://maps.google.com/?q=";

    /**
     * Don't allow this class to be instantiated.
     */
    private MapHelper() {
    }

    /**
     * Returns link used to point to a location map. If the location has latitude and longitude
     * values then they are used to point to the location. Otherwise the address is looked up by
     * address (from the address or name).
     * 
     * 
     * @param loc
     *            location to build a map link too.
     * @param rb
     *            Resource bundle used to get caption for map hyperlink ("Map").
     * @return String HTML string containing the hyper link to map.
     */
    public static String getMapLink(location loc, ResourceBundle rb) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(
                "<a style=\"text-decoration: underline;\" target=\"_blank\" class=\"MapLink\" href=\"");
        constructMapLink(sb, loc);
        sb.append("\">").append(rb.getString("Map")).append("</a>");
        return sb.toString();
    }

    /**
     * Constructs a map link whose text is the complete location string.
     * 
     * @param loc
     *            Location to translate
     * @return The complete location displayed as a Map link.
     */
    public static String getCompleteLocationAsMapLink(location loc) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(
                "<a style=\"text-decoration: underline;\" target=\"_blank\" class=\"MapLink\" href=\"");
        constructMapLink(sb, loc);
        sb.append("\">");
        appendHtmlText(sb, loc.getCompleteLocationString());
        sb.append("</a>");
        return sb.toString();
    }

    /**
     * Appends plain text to the buffer with HTML special characters written as entities.
     * 
     * @param sb
     *            Buffer to add the text to.
     * @param text
     *            Plain text to append.
     */
    private static void appendHtmlText(StringBuilder sb, String text) {
        if (text == null) {
            sb.append(text);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
    }

    /**
     * Returns true iff the location is mappable, currently iff the location has an address or
     * latitude and longitude.
     * 
     * @param loc
     *            Location to check
     * @return true iff location is mappable.
     */
    public static boolean isMappable(location loc) {
        return loc.location_address != null || (loc.latitude != null && loc.longitude != null);
    }

    /**
     * Used by methods to construct a map URL by appending address information to the URL.
     * 
     * @param sb
     *            Buffer to add the results to.
     */
    private static void constructMapLink(StringBuilder sb, location loc) {
        sb.append(WebApp.getProperty("MapURL", DEFAULT_MAP_LINK));

        String toMap = null;
        if (loc.latitude != null && loc.longitude != null) {
            // prefer to map using the latitude and longitude, it is most
            // accurate.
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            nf.setMaximumFractionDigits(6);
            nf.setMinimumFractionDigits(3);
            toMap = nf.format(loc.latitude) + " " + nf.format(loc.longitude);
        } else if (loc.location_address != null) {
            // if we don't have the latitude and longitude then use the
            // address (most likely).
            toMap = loc.location_address;
        } else {
            // no address either, so fall back to the location name
            toMap = loc.location_name;
        }
        try {
            sb.append(URLEncoder.encode(toMap, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is always supported so this can't happen
        }
    }

    /**
     * Returns link used to point to a location map. If the location has latitude and longitude
     * values then they are used to point to the location. Otherwise the address is looked up by
     * address (from the address or name).
     * 
     * @param loc
     *            location to build a map link too.
     * @return String URL string containing the link to the location map.
     */
    public static String getMapURL(location loc) {
        StringBuilder sb = new StringBuilder(256);
        constructMapLink(sb, loc);
        return sb.toString();
    }

}
