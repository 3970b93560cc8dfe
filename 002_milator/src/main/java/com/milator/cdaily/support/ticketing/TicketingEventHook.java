/*
 * Serves a servlet page with a localized title, widget styles and scripts, the internal header and
 * the user menu, sent with caching disabled.
 */
package com.milator.cdaily.support.ticketing;

import com.milator.cdaily.business.User;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.servlet.UserMenu;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a plain page with the user menu for a logged in user.
 */
public class TicketingEventHook extends CalServlet {
    
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A null user ends the request before any content type, headers or body are written by
        // this method.
        User user = this.getUser(req, resp);
        if (user == null) return;
        
        Locale locale = this.getNegotiatedLocale(req);
        ResourceBundle rb = getResourceBundle (locale);
        PrintWriter out = getPrintWriter(req,resp);
        setContentType(resp);
        setNoCache(resp);

        
        out.println(getHtmlTag(rb.getLocale().getLanguage()) +
                getHeadBlock(rb.getString("PageTitle"), getDijitCSS()) +
                getBodyTag("plain"));
        out.println(getDijitScriptAMD(locale));
        out.println(getInternalHeader(locale, rb));
        out.println("<DIV ID=CDContent>");
        out.println("<BR><BR>");
        out.println(UserMenu.getMenuJS(req.getSession(), rb, user));
        out.println("</DIV>");
        out.println("</BODY></HTML>");
        // Closing the writer after the end tags means nothing further can be added to this
        // response.
        out.close();        

    } 
    
    /**
     * POST also needs a user and then renders exactly the GET page, checking the user a second
     * time inside doGet.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        User user = this.getUser(req, resp);
        if (user == null) return;

        doGet(req, resp);
    }
}
