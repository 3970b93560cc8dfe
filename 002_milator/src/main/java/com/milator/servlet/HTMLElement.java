package com.MilaTor.servlet;

import com.MilaTor.net.BrowserCapabilities;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTMLElement class is the base class for all other HTML object
 * classes and allow a common set of responsibilities in this library.
 */
public class HTMLElement
{
	private Map<String, String> hEvents = null;
	private Map<String, String> hAttributes = new HashMap<String, String>(64);
    private BrowserCapabilities browser = null;
    
    /**
     * Static HTML encoder
     * @param value String to encode
     * @param sb StringBuffer instance to use
     * @return Returns <var>sb</var> for functional purposes
     */
    static StringBuffer htmlEncode(String value, StringBuffer sb)
    {
        if (value == null) return sb;
        
    	char chars[] = value.toCharArray();
    	int count    = value.length();

    	for (int ii = 0; ii < count; ii++)
    	{
    		char achar = chars[ii];

    		switch(achar)
    		{
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			default:  sb.append(achar);
    		}
        }
        
    	return sb;
    }
    
    static StringBuilder htmlEncode(String value, StringBuilder sb)
    {
        if (value == null) return sb;
        
    	char chars[] = value.toCharArray();
    	int count    = value.length();

    	for (int ii = 0; ii < count; ii++)
    	{
    		char achar = chars[ii];

    		switch(achar)
    		{
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			default:  sb.append(achar);
    		}
        }
        
    	return sb;
    }    

    /**
     * Set the user agent of this request.
     * @param sUserAgent Browser identification.
     */
    public void setUserAgent(String sUserAgent)
    {
        browser = new BrowserCapabilities(sUserAgent);
    }

    /**
     * Get the user agent of this request.
     * @return The user agent identification string.
     */
    public String getUserAgent()
    {
        if (browser != null)
            return browser.getUserAgent();
        return null;
    }
    
    /**
     * Get the BrowserCapabilites
     * @return Capabilities for this session.
     */
    public BrowserCapabilities getBrowserCapabilities()
    {
        if (browser == null)
            browser = new BrowserCapabilities("unknown");
        return browser;
    }
    
    /**
     * Set the BrowserCapabilites object that this page will use.
     * @param bc Not Null.
     */
    public void setBrowserCapabilities(BrowserCapabilities bc)
    {
    	if (bc == null)
    		throw new IllegalArgumentException("BrowserCapabilities cannot be null!");
    		
        browser = bc;
    }

    /**
     * Sets the element's name
     * @param sName Name to display to operator and/or reference in javascript.
     */
    public void setName(String sName)
	{
		setAttribute("name", sName);
		
		if (getAttribute("id") == null && sName != null)
			setAttribute("id", "ID" + sName);
    }

    /**
     * Get the name.
     * @return The name of this element.
     */
    public String getName()
	{
		String name = getAttribute("name");
		if (name == null)
			throw new IllegalStateException("Name not set");
		return name;
    }

    /**
     * Set the ID that this element should keep
     * for identification in Javascript clients.
     * @param sID
     */
    public void setID(String sID)
	{
		setAttribute("id", sID);
	}
	
	public String getID()
	{
		return getAttribute("id");
	}
	
    /**
     * Sets the style classsification to use.
     * @param c
     */
    public void setCSSClass(String c)
	{
		setAttribute("class", c);
	}

	/**
     * Gets the style classsification that has been assigned.
     */
    public String getCSSClass()
	{
		return getAttribute("class");
	}

	
    /**
     * Remove an attribute.. used internally but can be used by
     * the applications.
     */
    public void removeAttribute(String attrib)
	{
		hAttributes.remove(attrib);
    }

    /**
     * Set the attribute
     * @param name Name of the attribute.
     * @param attr Value of the attribute. Null removes the attribute.
     */
    public void setAttribute(String name, String attr)
	{
		if (attr == null)
			removeAttribute(name);
		else
			hAttributes.put(name, attr);
	}

    /**
     * Set the integeral attribute
     * @param attrib Name of the attribute.
     * @param i The value of this attribute
     */
    public void setAttribute(String attrib, int i)
	{ setAttribute(attrib, Integer.toString(i)); }

    /**
     * Return the string representing a given attribute or null if it's not defined.
     * @param attrib Name to get
     * @return Null if the value if not defined.
     */
    public String getAttribute(String attrib)
	{ return hAttributes.get(attrib);  }

    public StringBuffer getAttributes(StringBuffer buff)
    {
        String key, value;
        
		if (buff == null)
			buff = new StringBuffer();

		for(Map.Entry<String,String> target : hAttributes.entrySet())
		{
			key   = target.getKey();
			value = target.getValue();

			buff.append(key);
			
			if (value.length()!=0 || "value".equalsIgnoreCase(key))
				htmlEncode(value, buff.append("=\"")).append('"');
			
			buff.append(' ');
		}
		
        return buff;
    }
    /**
     * Gets access to the attributes. Note that any operation here can be destructive.
     * However, this allows non-standard elements to be used.
     * @return Attributes in a MAP structure.
     */
    public Map<String,String> getAttributeMap()
    { return hAttributes; }
    /**
     * Set current "value". This is based off the value
     * attribute.
     * @param StartValue String representing the value.
     */
    public void setCurrentValue(String StartValue)
	{ setAttribute("value", StartValue); }

    /**
     * Set current "value". This is based off the value
     * attribute.
     * @param StartValue Integer representing the value.
     */
    public void setCurrentValue(int StartValue)
	{ setAttribute("value", Integer.toString(StartValue)); }

    /**
     * Get Current Value
     * @return The value attribute, null if not set.
     */
    public String getCurrentValue()
	{ return getAttribute("value"); }

	public void setReadOnly(boolean b)
	{
		setAttribute("readonly", b ? "readonly" : null);
	}
	
	public boolean getReadOnly()
	{
		return getAttribute("readonly") != null;
	}
    
    /**
     * Sets the style to use through this attribute.
     * @param s
     */
    public void setStyle(String s)
	{  setAttribute("style", s); }
	
	/**
     * Gets the style applied to this element.
     * @return The style associated to this element. Null if none.
     */
    public String getStyle()
	{ return getAttribute("style"); }
	
    /**
     * Set the onChange event to trap.
     * @param onChange String containing the javascript function args.
     */
    public void setOnChange(String onChange)
	{ addEvent("onchange", onChange); }

    /**
     * Add an event to this element.
     * @param name Value like onchange.onclick ...
     * @param value Value to enter into the part. Null removes the event.
     */
     public void addEvent(String name, String value)
	{
		if (hEvents == null)
			hEvents = new HashMap<String, String>();

		if (value == null)
			hEvents.remove(name);
        else
            hEvents.put(name, value);
	}

    protected Map<String, String> getEventList()
    {
        if (hEvents == null)
            hEvents = new HashMap<String, String>();
        
        return hEvents;
    }
    
    /**
     * Returns the events in this HTMLElement in the form event="VALUE".
     * @param sb StringBuffer to append to.
     * @return The StringBuffer passed as sb if not null. Otherwise a new StringBuffer with the value.
     */
    public StringBuffer getEvents(StringBuffer sb)
    {
        if (sb == null) sb = new StringBuffer(512);
        
        if (hEvents == null) return sb;
        
        for(String key: hEvents.keySet())
        {
            String value = hEvents.get(key);
            sb.append(' ').append(key).append("=\"").append(value).append("\" ");
        }
            
        return sb;
    }

    /**
     * Returns the events in this HTMLElement in the form event="VALUE".
     * @param sb StringBuilder to append to.
     * @return The StringBuilder passed as sb if not null. Otherwise a new StringBuilder with the value.
     */
    public StringBuilder getEvents(StringBuilder sb)
    {
        if (sb == null) sb = new StringBuilder(512);
        
        if (hEvents == null) return sb;
        
        for(String key: hEvents.keySet())
        {
            String value = hEvents.get(key);
            sb.append(' ').append(key).append("=\"").append(value).append("\" ");
        }
            
        return sb;
    }
}
