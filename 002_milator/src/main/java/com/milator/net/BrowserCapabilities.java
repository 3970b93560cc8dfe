package com.MilaTor.net;

import java.util.Locale;

/**
 * Browser Capabilities class for identifying special browser features.
 * 
 * provides capabilities api.
 * 
 */
public class BrowserCapabilities
{
private final String agent;
public BrowserCapabilities(String agent)
	{
	super();
	this.agent = agent;
	}
public String getUserAgent()
	{ return agent; }
public boolean supportsOptionGroup()
	{
	// optgroup is treated as unsupported for IE9 user agents
	if (agent != null)
		{
		final String lCaseUA = agent.toLowerCase(Locale.ENGLISH);
		if (lCaseUA.indexOf("msie 9") >= 0)
			{ return false; }
		}
	return true;
	}
public boolean supportsFileUpload()
	{ return supportsMultiRow(); }
/**
 * returns false for mobile, Silk and Android user agents that also identify as Safari.
 * @return false for mobile Safari style browsers, otherwise true
 */
public boolean supportsMultiRow()
	{
	boolean retVal = true;
	if (agent != null)
		{
		final String lCaseUA = agent.toLowerCase(Locale.ENGLISH);
		if (((lCaseUA.indexOf("mobile") >= 0) 
				|| (lCaseUA.indexOf("silk") >= 0) 
				||(lCaseUA.indexOf("android") >= 0))
			&& (lCaseUA.indexOf("safari") >= 0))
			{ retVal = false; }
		}
	return retVal;
	}
}
