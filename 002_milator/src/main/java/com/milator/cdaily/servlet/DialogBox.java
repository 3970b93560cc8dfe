package com.milator.cdaily.servlet;

import com.milator.cdaily.support.CSSIcons;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Produces a dialog box; prompting the user to click on one of the buttons.
 */

public class DialogBox extends CalServlet
{
	/**Process a GET request */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		//
		// make sure that we are were given a dialog name.  We will use this to lookup the information to
		// determine what the dialog will actually say.
		//
		String sDialogName = request.getParameter("DialogName");
		if (sDialogName==null)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
			}

		Locale loc = getNegotiatedLocale(request);
		ResourceBundle resAdmin = getResourceBundle(loc);

		PrintWriter out = getPrintWriter(request, response);

		String sTitle = request.getParameter("Title");
		if ( sTitle==null )sTitle = "Notice";

		//get an option to produce HTML 5 buttons... if there use standard button tags... HTML 5
		//
		boolean bHTML5 = "5".equals( request.getParameter("html") );
		
		setContentType(response);
		setNoCache(response);

		//if they specified AsText then we will not send the html head, body and closing tags.
		//
		boolean bListMode = false;
		String sMode = request.getParameter("mode");
		if ("AsText".equalsIgnoreCase(sMode)) bListMode = false;
		else bListMode = true;

		if (bListMode) out.println(getHtmlTag(resAdmin.getLocale().getLanguage()) + getHeadBlock(resAdmin.getString(sTitle)) + getBodyTag("MHDialog") );

		//use the callback function if they sent a valid name... if not put up a default one.
		//
		String sCallback = request.getParameter("callback");
		if (sCallback!=null && !sCallback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) sCallback=null;
		if (sCallback==null)
		{
			sCallback="handleClick";
			out.println("<script type=text/javascript>");
			out.println("function handleClick(buttonNumber) {");
			out.println("window.opener.acceptDlgResult(buttonNumber);");
			out.println("window.close();");
			out.println("}");
			out.println("</script>");
			}

		//output the text of the dialog
		//
		out.println(resAdmin.getString(sDialogName));

		//if a help URL was provided then we should output that... we also need to look to the servlet parameters
		//in case it was provided there.
		//
		String sURL = request.getParameter("HelpPage");

		if (sURL==null)sURL=getInitParameter("HelpPage");
		if (sURL != null)out.println( getCssHelpLink(sURL, CSSIcons.ICONSIZE_NORMAL, resAdmin) );

		out.println( getSiteHelp(request, loc) );

		int iButtonCount = Integer.parseInt(getInitParameter("ButtonCount"));

		out.println("<form name=frmDialog method=get action=YNCDialog.html>");
		out.println("<div style=\"margin-top: 1.5em; width: 100%; text-align: center;\">");

		for(int i=1; i<=iButtonCount; i++)
		{
			String sTitleTag=null;
			try
			{
				sTitleTag = resAdmin.getString(getInitParameter("Button" + i) + "Title");
				}
			catch(MissingResourceException E){};
			
			if (bHTML5)
			{
				out.println("<button type=button onclick=\"" + sCallback + "(" +
						Integer.toString(i) +
						");\" name=btnOption " + 
						(sTitleTag==null ? "" : " title=\"" + sTitleTag + "\"") +
						">" +
						resAdmin.getString(getInitParameter("Button" + i)) + 
						"</button>");
				}
			else
			{
				out.println("<input onclick=\"" + sCallback +"(" +
						Integer.toString(i) + ");\" type=button name=btnOption " + 
						(sTitleTag==null ? "" : " TITLE=\"" + sTitleTag + "\"" ) +
						"value=\"" + resAdmin.getString(getInitParameter("Button" + i)) + "\"> ");
				}
		}
		out.println("</div>");
		out.println("</form>");

		if (bListMode)out.println("</body></html>");

		out.close();
	}
}
