package com.MilaTor.servlet.filter;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Description: Filter to prevent access to specific files and folders 
 * on the url.
 *
 * Compare a request.getRequestURI() to a list of Regular Expressions.
 * If the URI matches one of the patterns, the  "403 Forbidden" error 
 * is returned, otherwise the chain.doFilter() method is called.
 */
public class AccessFilter implements Filter 
{
	private Pattern[] expressions;
	private static final boolean DEBUG = false;

	public void  destroy() {}

	public void doFilter(final ServletRequest  request, 
                        final ServletResponse response, 
                        final FilterChain     chain) throws IOException, ServletException 
   {
		if (request instanceof HttpServletRequest) 
      {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String pathInfo = httpRequest.getPathInfo();
			String uri = httpRequest.getContextPath() + httpRequest.getServletPath()
			           + (pathInfo == null ? "" : pathInfo);
			for (Pattern accessExpression : expressions) 
         {
				if (accessExpression.matcher(uri).matches()) 
            {
				    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
				    return;
				}
		   }
		}
		
		chain.doFilter(request, response);
	}  //AccessFilter.doFilter()

	public void init(FilterConfig filterConfig) 
   {
		String[] expr = filterConfig.getInitParameter("Expressions").split(",");
		expressions = new Pattern[expr.length];
		
		for (int i = 0; i < expr.length; i++)
			expressions[i] = Pattern.compile(expr[i], Pattern.CASE_INSENSITIVE);
	}  //AccessFilter.init()

}  //class AccessFilter
