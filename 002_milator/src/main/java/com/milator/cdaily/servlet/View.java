package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;
import com.milator.cdaily.support.TourPrecondition;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *	<p>
 *		Default Servlet for Complete Calendar.
 *		Display a monthly view for one user.  This is the normal
 *		opening page for C20Daily.  However, the actual work is
 *		re-dispatched to the <code>ViewMonth</code>, <code>ViewWeek</code>, or
 *		<code>ViewYear</code> servlet based on the user&rsquo;s preference.
 *	</p>
 *
 */
public class View extends CalServlet
{
	public static final class CheckPreconditions implements TourPrecondition 
	{
		/**
		 * Does this page meet any special preconditions for displaying
		 * a tour directly on this page.
		 * @param pageName the name of the page we are checking for a tour on.
		 * @param session the current session variables
		 * @return true if we're safe to show a tour directly on the page
		 */
		public Boolean meetsPreconditions( String pageName, Map<String,Object>session )
		{
			boolean retval=true;
			switch ( pageName )
			{
				case "ViewCalendar":
					retval=session.containsKey("HasItems");
					break;
			}
			return retval;
		}	// meetsPreconditions(String, Map)
	}	// CheckPreconditions

	/**
	 *	Process HTTP GET requests.  The job here is to determine which type of view
	 *	this user wants (month, week, year, etc.).  Then forward the request to
	 *	the correct servlet.  In most servlet containers, forwarding is much 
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
	
		// this will set new cookies if this is a first-time user
		HttpSession session = request.getSession(true);
		if ( (session != null) && (session.getAttribute("SetCookies") != null) )
			setCookies(request,response,(String[][]) session.getAttribute("SetCookies"));
		
		RequestDispatcher rd = null; // the dispatcher
		String target = null;  // the name of the servlet that gets control
		
		// Find out if the user wants to use mobile apps instead of the fancy web app.
		// if a parameter was passed, we use that and update the cookie.  Otherwise
		// we look for a cookie and use that.
		String allow_mobile = request.getParameter("allow_mobile");
		if ( allow_mobile != null )
		{
			Cookie cookie = new Cookie("allow_mobile", "1".equals(allow_mobile)?"1":"0");
			cookie.setVersion(1);
			cookie.setMaxAge(-1);	// only for this session
			response.addCookie(cookie);
		} else
		{
			Cookie cookie = getCookie(request,"allow_mobile");
			if ( cookie != null )
				allow_mobile = cookie.getValue();
		}
		String explicit_mobile = allow_mobile;	// parameter or cookie value, null if neither
		allow_mobile = ("1".equals(allow_mobile)?"1":"0");
		
		// try to guess based on user agent
		String useragent = request.getHeader("user-agent");
		if ((useragent != null) && ("0".equals(allow_mobile)==false) && 
			(user.isEnabled() == false) )
		{
			useragent = useragent.toLowerCase(Locale.ENGLISH);
			String mobile_al[] = 
				{ "android", "blackberry", "bb10", "googlebot-mobile", "iemobile", "iphone", "ipod", "mobile safari", "opera mobile", "palmos", "webos" }; 
			for ( String agent : mobile_al )
				if ( (useragent.indexOf(agent) >= 0) && (useragent.indexOf("ipad") < 0) )
				{
					target = "ViewMobile";
					break;
				} // if useragent from list
		} // if useragent and allow_mobile
		
		if ( target == null )
		{
			// display preference bits of the user's flags
			int displayFlags = user.prefs_flag & 0x1f00;
			switch (displayFlags)
			{
				case 512:	// week
					target = "ViewWeek";
					break;
				case 1024:	// day
					request.setAttribute("span", "1");
					target = WebApp.getDayViewName();
					break;
				case 4096:	// year
					target = "ViewYear";
					break;
				case 2048:	// list
					target = "ViewList";
					break;
				case 4352:	// mobile, unless explicitly turned off
					target = ("0".equals(explicit_mobile))?
						WebApp.getProperty(/* key */ "MonthViewType", "ViewNonBannerMonth"):"ViewMobile";
					break;
				case 4608:	// planner
					target = WebApp.isFeatureEnabled(Feature.PLANNER_VIEW)?"ViewPlanner":
						WebApp.getProperty(/* key */ "MonthViewType", "ViewNonBannerMonth");
					break;
				default:
					target = WebApp.getProperty(/* key */ "MonthViewType", "ViewNonBannerMonth");
					break;
			} // switch on default view
		} // if didn't find a target based on useragent and mobile flag
		
		if ( target.indexOf(".html") < 0 ) target += ".html";
		rd = request.getRequestDispatcher(target);
		try
		{
			rd.forward(request,response);
		} catch (ServletException e) { /* ignore these nuisance errors */ }
	}	// doGet
}
