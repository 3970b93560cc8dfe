package com.milator.cdaily.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Serves the style sheet for the rich-text editor, using the background color
 * stored in the session.
 */
public class RTEditorStyleSheet extends CalServlet
{

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
  throws IOException
  {
    HttpSession session = request.getSession();
    String tmp, color = null;
    //get color from session variable
    synchronized (session)
    {
      color = (String)session.getAttribute("EditorBackgroundColor");
    }

    response.setContentType("text/css");
    setNoCache(response);
    
    PrintWriter out = new PrintWriter(response.getOutputStream());
    
    out.println("BODY {");
    if (color != null)
    {
      tmp = color;
    } else
    {
      tmp = "white";
    }
    out.println("\tbackground-color: " + tmp + ";");
    out.println("}");
    out.close();
  }

}
