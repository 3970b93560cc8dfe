package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Template servlet for new pages
public class template extends CalServlet {

    public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {

    	// Get the logged on user
    	User user = getUser(request, response);

    	if (user == null)
    	    return;

        Locale currentLocale = getNegotiatedLocale(request);
        ResourceBundle bundle = getResourceBundle(currentLocale);

    	// Set up the writer
    	PrintWriter out = getPrintWriter (request, response);

    	setContentType (response);      // Set Content Type
    	setNoCache (response);

    	// start writing the page
    	out.println (
    			getHtmlTag(bundle.getLocale().getLanguage()) +
  		  		    getHeadBlock(bundle.getString("PageTitle"), getDijitCSS()) +
  		  		    getBodyTag("plain")
  		  		    );

        // get the header:
        out.println(getDijitScriptAMD(currentLocale));
        out.println(getInternalHeader(currentLocale, bundle));
        out.println("<DIV ID=CDContent>");

        out.println("<BR><BR>");

  		out.println(UserMenu.getMenuJS(request.getSession(), bundle, user));
  		out.println("</DIV>");

  		// add the footer
		out.println("</BODY></HTML>");

		out.close();		// close writer
    }

    public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException {

    	// Get the logged on user
    	User user = getUser(request, response);

    	if (user == null)
    	    return;

    	// add button logic here
    	doGet(request, response);
    }
}
