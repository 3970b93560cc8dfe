package com.milator.cdaily.business;

/**
 * Centralizes Data attribute building so they are consistent and can be easily changed if needed.
 * Always use do not use hyphens in the names of data elements. Use time_start not time-start else
 * you will have problems with jQueries data attribute handling.
 */

public class CalItemAttributes {
    /**
     * Lists supported attributes in building record elements.
     */
    public enum Attribute {
        CalendarID,
        CalItemID,
        ItemTypeID
    }

    private CalItemAttributes() {
    }

    /**
     * Creates a list of element attributes as part of an HTML element. It
     * can be used with the [@data-xxx='yyy'] tags or other elements if such is needed.
     * If such are not needed, use another method that actually creates the list of tags.
     * @param cal_item The calitem to create the element for.
     * @param attributes List of attributes to include
     * @return A string that can be added to any portion of an html tag representing the calitem. If the list of aributes is empty
     * then the empty string is returned. Guaranteed to not return a null value.
     * @throws NullPointerException if cal_item is null.
     */
    public static String getAttributesAsHtml(calitem cal_item, Attribute... attributes) {
        return getAttributesAsHtml(cal_item, null, attributes).toString();
    }

    /**
     * Creates a list of element attributes as part of an HTML element. Unlike the other call, this one
     * is designed to be used to append a list of attributes to an existing HTML element before the
     * tail is added.
     * @param cal_item The calitem list of attributes to accumulate.
     * @param accOutput Optional parameter to allow you to append attributes to an existing HTML tag. If
     * null is provided, a new object is created. In the latter case the attributes are only available
     * through the returned builder, so you must always capture it.
     * @param attributes List of attributes to include
     * @return A string Builder that can be added to any portion of an html tag representing the calitem. If the list of attributes is empty
     * then nothing is appended. Guaranteed to not return a null value.
     * @throws NullPointerException if cal_item is null.
     */
    public static StringBuilder getAttributesAsHtml(calitem cal_item, StringBuilder accOutput, Attribute... attributes) {
        if (accOutput == null)
            accOutput = new StringBuilder();

        for (Attribute attribute: attributes) {
            accOutput.append(" data-");
            switch(attribute) {
                case CalendarID:
                    accOutput.append("calendar_id=\"").append(cal_item.calendar_id);
                    break;
                case ItemTypeID:
                    accOutput.append("item_type_id=\"").append(cal_item.item_type_id);
                    break;
                case CalItemID:
                    accOutput.append("cal_item_id=\"").append(cal_item.cal_item_id);
                    break;
            }
            accOutput.append('"');
        }
        return accOutput;
    }
}
