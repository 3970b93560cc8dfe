package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *	Forward to the configured month view.
 */
public class ViewCal extends CalServlet
{
	/**
	 *	Process HTTP GET requests by forwarding the request to the configured
	 *	month view servlet.  In most servlet containers, forwarding is much 
	 *	cheaper than a redirect.  However we avoid redirecting so that the user
	 *	does not end up bookmarking the burried URL (for example 
	 *	<code>ViewMonth.html</code>).  The user should always see this page.  The
	 *	pages we forward to should <i>not</i> appear in the URL bar.
	 *	@param request The request from the server.
	 *	@param response The response to be sent to the client.
	 *	@throws IOException if communication error.
	 */
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		User user = getUser( request, response, !"1".equals(request.getParameter("integral")) );
		if ( user == null ) return;
	
		// try to get existing session if it exists
		HttpSession session = request.getSession(false);
		if ( (session != null) && (session.getAttribute("SetCookies") != null) )
			setCookies(request,response,(String[][]) session.getAttribute("SetCookies"));
		
		String target = WebApp.getProperty(/* key */ "MonthViewType", "ViewNonBannerMonth");
		RequestDispatcher rd = request.getRequestDispatcher(target + ".html");	// the dispatcher
		try
		{
			rd.forward(request,response);
		} catch (ServletException e) { /* ignore these nuisance errors */ }
	}	// doGet
}
