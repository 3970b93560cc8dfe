package com.MilaTor.servlet.dojo.amd;

import com.MilaTor.servlet.BaseServlet;

/**
 * This is an extended form of an input elements that manafacturates the enitre WYSYWYG editors for content generation.
 */
public class DijitEditorAMD extends DijitInputElementAMD {
    /**
     * Create a new dojo input element of the correct type to display an editor. The content is also written into a hidden
     * textarea carrying the control name.
     * 
     * @param content
     *            This is the content of the document being displayed.
     * @param name
     *            The name of the control that is managed.
     */
    public DijitEditorAMD(final String content, final String name) {
        setAttribute("type", null);
        setDojoType("dijit/Editor");
        setName(name);
        if (content != null) {
            setCurrentValue(content);
        }
    }

    /**
     * Retrieve the HTML element for an input element. This subclass of the HTML are able to properly display an input element
     * including all linked dojo attributes. In particular, NAME and VALUE need to be different and assessed to build up the
     * objects properly.
     * 
     * @return The complete HTML text the is used to set up the DOJO controlled field. This is not a complete form element, but
     *         can be inserted into the middle of a DOJO form, starting with a newline character.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(512);
        String sValue;
        String sName;

        buf.append("\n<div ");
        sValue = getCurrentValue();
        sName = getName();
        setName(null);
        if (getID() == null) {
            setID("ID" + sName);
        }
        setCurrentValue(null);
        getAttributes(buf);
        getEvents(buf);
        getDojoAttributes(buf);
        getDojoProperties(buf);
        buf.append('>');
        if (sValue != null) {
            buf.append(sValue);
            setAttribute("value", sValue);
        }
        buf.append("</div>");
        setName(sName);
        buf.append("\n<textarea rows=1 cols=10 style=\"display: none;\" name=\"").append(sName).append("\">");
        if (sValue != null) {
            BaseServlet.htmlEncode(sValue, buf);
        }
        buf.append("</textarea>\n");
        return buf.toString();
    }
}
