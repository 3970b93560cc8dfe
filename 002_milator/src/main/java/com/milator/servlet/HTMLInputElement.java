package com.MilaTor.servlet;

/**
 * Base class for all the text and like fields.
 */
public class HTMLInputElement extends HTMLElement
{
    /**
     * Used to ensure that the element is an input object and the
     * tag is assembled accordingly
     * @param type String describing the control type
     */
    public HTMLInputElement(String type)
    { setAttribute("type", type); }

    /**
     * By default the text tag is built from this class.
     */
    public HTMLInputElement()
	{ this("text"); }

    /**
     * Constructs an input of the given type with a value
     * @param type String describing the control type
     * @param value Initial value attribute
     */
    public HTMLInputElement(String type, String value)
	{
		setAttribute("type", type);
		setAttribute("value", value);
	}

    /**
     * Construct the HTML for this field. Basically
     * all the attributes.
     * @return The HTML input field string.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(512);
        
        sb.append("<input ");
        getAttributes(sb);
        getEvents(sb);
        sb.append('>');

        return sb.toString();
    }
}
