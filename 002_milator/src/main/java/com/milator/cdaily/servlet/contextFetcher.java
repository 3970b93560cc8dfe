package com.milator.cdaily.servlet;

import com.milator.cdaily.support.WebApp;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * The purpose of this servlet is to be loaded at startup to initialize the
 * web application
 */
public class contextFetcher extends HttpServlet
{
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    WebApp.initWebApp(getServletContext());
  }
}
