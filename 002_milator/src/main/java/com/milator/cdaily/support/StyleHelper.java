package com.milator.cdaily.support;

import com.MilaTor.dates.SaneDate;
import com.milator.cdaily.support.sorting.StringSortHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Helper utility routines for helping with the styles.
 * Basically any functions about loading/etc used for helping 
 * with the Style properties file.
 */
public class StyleHelper {
    /**Index of the color*/
    public static final int COMPONENT_BGCOLOR = 0;
    /**the color of the foreground of the items*/
    public static final int COMPONENT_FGCOLOR = 1;
    public static final int COMPONENT_FONTFAMILY = 2;
    public static final int COMPONENT_FONTSIZE = 3;
    public static final int COMPONENT_DECORATION = 4;
    public static final int COMPONENT_BLOCK = 5;
    /**default style*/
    public static final int DECORATION_DEFAULT = 4;
    
    /**
     * used in the CSS style markups
     */
    public static final String StyleMarkup[] = {"background-color", "color", "font-family","font-size", "text-decoration", "display"};
    public static final String StyleLiterals[] = {"BgColor", "FgColor", "FontFamily", "FontSize", "Decoration", "Block"};
    public static final String DecorationLiterals[] = {"underline", "overline", "line-through", "none", "default"};
    public static final String DisplayLiterals[] = {"block", "inline", "inline-block"};
    
    
    /**
     * Constructor
     */
    private StyleHelper() {
    }

    /**
     * Strips away the display: ...; element from each style attribute, in
     * place.
     *
     * @param csattr - the style attributes
     */
    public static void stripDisplayElements(String[] csattr) {
        if (csattr == null) {
            return;
        }
        int ipos = 0;
        int inull = 0;
        for (int i = 0; i < csattr.length; i++) {
            if (csattr[i] != null) {
                //contains a display: thingy
                ipos = csattr[i].indexOf("display:");
                if (ipos >= 0) {
                    inull = csattr[i].indexOf(';', ipos);
                    if (inull > 0) {
                        csattr[i] = csattr[i].substring(0, ipos) + csattr[i].substring(inull + 1);
                    }
                }
            }
        }
    }

    /**
     * returns and Vector of StringSortHelper, collection. The vector is sorted
     * and the
     * <ul>
     * <li>String name
     * <li>Integer the style id.
     * </ul>
     *
     * @param prop
     * @return String/Integer helper
     */
    private static Vector getSortedKeyList(Properties prop) {
        Vector retval = new Vector();
        int iMax = Integer.parseInt(prop.getProperty("MaxItemStyles", "0"));
        //we loop by integer 1...
        String note;
        for (int i = 1; i <= iMax; i++) {
            note = prop.getProperty("Name" + i);
            if (note != null) {
                retval.add(new StringSortHelper(note.toLowerCase(), Integer.valueOf(i)));
            }
        }
        Collections.sort(retval);

        return retval;
    }

    /**
     * Returns the style properties keyed by style name.
     *
     * @return the map of properties.
     */
    public static Map<String, Properties> getStylePropertiesMap() {
        Properties stylePros = WebApp.getStyleProperties();
        int iMax = Integer.parseInt(stylePros.getProperty("MaxItemStyles", "0"));
        Map<String, Properties> retVal = new TreeMap<String, Properties>();
        String note, id, value;
        Properties pEntry;
        for (int i = 1; i <= iMax; i++) {
            id = Integer.toString(i);
            note = stylePros.getProperty("Name" + id);
            if (note != null && !"null".equals(note)) {
                pEntry = new Properties();
                pEntry.setProperty("ID", id);
                for (String element : new String[]{"Name", "BgColor", "Decoration", "FontFamily", "FgColor", "FontSize"}) {
                    value = stylePros.getProperty(element + id);
                    if (value != null && !"null".equals(value)) {
                        pEntry.put(element, value);

                    }
                }
                retVal.put(note, pEntry);
            }
        }

        return retVal;
    }

    /**
     * After eventviewer method.
     * <ul>
     * <li>Gets Identifies List of Styles used on page.
     * <li>Loop over and build output
     * </ul>
     *
     * @param dispLabels is the collection of calitem.
     * @param rStrings
     * @param sStyleOverride is the style to override to the root element if
     * non null
     * @param dateB helps to generate the user custom dates.
     * @param dateE ""
     * @return the legend HTML, empty if no style is shown
     */
    public static StringBuilder generateAutoLegend(List dispLabels, ResourceBundle rStrings, String sStyleOverride, SaneDate dateB, SaneDate dateE) {
        if (dispLabels == null) {
            return new StringBuilder();
        }

        Properties styleProp = WebApp.getStyleProperties();
        Vector vecItemStyles = getSortedKeyList(styleProp);

        Set<Integer> used = CalHelper.getUsedStyleIDs(dispLabels, dateB, dateE);

        StringBuilder sbDisplay = new StringBuilder(1024);
        int initsize = sbDisplay.length();
        //produce the HTML
        sbDisplay.append("<DIV CLASS=AutoLegendDiv");
        if (sStyleOverride != null) {
            sbDisplay.append(" STYLE=\"").append(sStyleOverride).append('\"');
        }
        sbDisplay.append("><SPAN CLASS=LegendLegend>"
                + rStrings.getString("Legend")
                + "</SPAN>");
        Integer iKey;
        boolean bVisible = false;
        for (int k = 0; k < vecItemStyles.size(); k++) {
            //display the legend text.
            iKey = (Integer) ((StringSortHelper) vecItemStyles.elementAt(k)).getValue();
            if (used.contains(iKey)) {
                sbDisplay.append("<SPAN CLASS=AutoLegendItem STYLE=\"");
                String sID = iKey.toString();
                //A) Building the Style" info
                for (int j = 0; j < StyleLiterals.length - 1; j++) {
                    String sDat = styleProp.getProperty(StyleLiterals[j] + sID);
                    if (sDat != null) {
                        sbDisplay.append(StyleMarkup[j]).append(": ").append(sDat).append("; ");
                        bVisible = true;
                    }
                }//for j properties
                sbDisplay.append("\">").append(styleProp.getProperty("Name" + sID)).
                        append("</SPAN> ");
            }//Item is used

        }//for k items
        sbDisplay.append("</DIV>");
        //produce nothing when no style is visible
        if (!bVisible) {
            sbDisplay.setLength(initsize);
        }

        return sbDisplay;
    }
}
