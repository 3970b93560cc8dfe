package com.milator.facebook;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.servlet.BaseServlet;

import javax.servlet.http.HttpServletRequest;

/**
 * <h1>SocialMediaProxyServlet - base of the vendor-side proxies</h1>
 * 
 * <p>
 * A proxy takes a form posted by an installation (the service's URI in _request_uri, the method in
 * _request_method, the rest of the fields for the service), adds what only the vendor holds (application secrets)
 * and forwards it to the social-media or ticketing service.
 * </p>
 */
public class SocialMediaProxyServlet extends BaseServlet
{
	/**
	 * May this request use the proxy?
	 * 
	 * @param req
	 * @return true: any client may; nothing names one that may not.
	 */
	protected boolean verifyRequestAccess(HttpServletRequest req)
	{
		return true;
	}

	/**
	 * Copy one field of the client's form to the request for the service.
	 * 
	 * @param con
	 *            - connection to the service
	 * @param name
	 * @param value
	 */
	protected void processFieldValue(FormHttpURLConnection con, String name, String value)
	{
		if (value != null)
			con.addFieldValue(name, value);
	}
}
