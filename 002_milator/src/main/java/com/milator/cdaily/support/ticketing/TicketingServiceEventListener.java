package com.milator.cdaily.support.ticketing;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TicketingServiceEventListener
{
	/**
	 * Processes a hook event.
	 * @param request the web request being processed.
	 * @param response the web response being sent to the caller.
	 * @return True if the request has been completed.  False if it should be completed by the
	 * web application.
	 */
	public boolean processHookEvent(HttpServletRequest request, HttpServletResponse response);
}
