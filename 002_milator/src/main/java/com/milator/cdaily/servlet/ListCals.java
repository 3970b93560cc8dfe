/*
 * Renders the calendar list page as HTML for the signed-in user. It first works out from the
 * licensing model whether calendars may still be added, then writes a scrollable table of the
 * calendars the user can see, where per-calendar permissions decide which icon links appear. It
 * ends with an add form when the user may add calendars, any site help, an optional tour and the
 * user menu. Everything goes in one pass to the print writer, which is closed at the end.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the calendars.
 */
public class ListCals extends CalServlet {
    public static final int SORTING_NONE=0,SORTING_NAME=1,SORTING_OWNER=2;
    public static final String SORT_PREFIX_NAME = "n", SORT_PREFIX_OWNER="o";
    
    /**
     * process a get...
     * @param req the servlet request 
     * @param resp the servlet response 
     * @throws IOException if the output cannot be written
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        User u = getUser(req, resp); // checks security
        // A null user ends the request here without writing any page output.
        if(u==null) return;
    	Locale locale = getNegotiatedLocale(req);
        ResourceBundle rb = getResourceBundle(locale);
        PrintWriter out = getPrintWriter(req, resp);
        setContentType(resp);
        setNoCache(resp);
        // check licensing model...
        AbstractLicensingModel licensing = WebApp.getLicensingModel();
        boolean bLicensingByComponent = WebApp.isComponentLicensing();
        // depending upon licensing this controls visibility...
        boolean bNoLimits = !(!bLicensingByComponent && calendar.getCurrentCalendarCount()>=licensing.getMaxCalendars());
		boolean bCanAddCals = u.getCanAddCalendars();
        
        String sDojoTheme = getDijitCSS();
        out.println(getHtml5Tag(rb.getLocale().getLanguage())+getHeadBlock(rb.getString("ListCalendars"),sDojoTheme,"css/scrolltable.css")+getBodyTag("plain"));
        out.println(getDijitScriptAMD(locale));
        
        out.println(getInternalHeader(locale, rb));
        out.println("<br><br><br>");
        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>"+rb.getString("ListCalendars"));
        out.println("<DIV Class=IconContainer>");
        if(bCanAddCals) {
	        // disable the button if you can't licenses and not for licensing by component
	        if(bNoLimits || bLicensingByComponent) {
	        	// The icon's script submits frmListCals by name, and that form is only written
	        	// under the same bCanAddCals check further down.
	        	out.println(CSSIcons.getIcon("new","document.frmListCals.submit();",rb.getString("AddCalendar")));
	        }
	        if(bNoLimits) {
	        	// The wizard link has no component-licensing exception, so it appears only while
	        	// the calendar count is under the limit.
	        	out.println(CSSIcons.getLinkIcon("wizard","AddCalendarWizard.html",rb.getString("AddCalendarWiz")));
	        }
        }
        out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADDING_CALENDARS, rb));
        out.println(getCssHelpLink("ItemList.htm", CSSIcons.ICONSIZE_NORMAL, rb));
        out.println("</DIV>");
        // end iconcontainer
        out.println("</TH></TR><TR><TD>");
        Vector vCalendars = calendar.getItemsUserCanSee(u.user_id);
        // More than 15 calendars fixes the container at 380px so it scrolls; 15 or fewer let it
        // grow to fit.
        boolean bLimit = vCalendars.size()>15; // max height bump is around 15 items
        out.println("<DIV CLASS=ScrollContainer STYLE=\""
        		+(bLimit?"height: 380px; ":"")+" width:100%;"
        		+"\">");
        out.println("<TABLE Class=WrappedForm STYLE=\"width:400px;\">");
        // header...
        out.println("<THEAD><TR><TH COLSPAN=3>&nbsp;</TH><TH>"+rb.getString("Name")+"</TH></TR></THEAD>");
        out.println("<TBODY>");
        Iterator it = vCalendars.iterator();
        while(it.hasNext()) {
            calendar c = (calendar) it.next();
            out.println("<TR>");
            if(u.getCanEditCalendar(c.calendar_id)) {
                // The name is HTML-encoded before it fills the localized pattern, so the finished
                // label can go straight into markup.
                String sLabel = (new MessageFormat(rb.getString("EditCalendar"))).format(new Object[] { htmlEncode(c.name) }, new StringBuffer(), null).toString();
                out.println("\t<TD>"
                		+CSSIcons.getLinkIcon("edit", "EditCal.html?calendar_id="+c.calendar_id,sLabel,"CSSIconSmall")
                		+"</TD>");
            } else {
                // The blank cell keeps each row at three icon cells, matching the header's
                // COLSPAN=3.
                out.println("<TD>"
                		+ "&nbsp;"
                		+"</TD>");
            }
            if(u.getCanUseCalendar(c.calendar_id)) {
                String sLabel =(new MessageFormat(rb.getString("ViewItems"))).format(new Object[] { htmlEncode(c.name) } , new StringBuffer(), null).toString();
                out.println("   <TD>"
                		+CSSIcons.getLinkIcon("list", "CalItems.html?calendar_id="+c.calendar_id,sLabel,"CSSIconSmall")
                		+"</TD>");
             } else {
                 out.println("<TD>"
                 		+"&nbsp;"
                 		+"</TD>");
            }
            // view the calendar...
            String sLabel = (new MessageFormat(rb.getString("ViewCalendar"))).format(new Object[] { htmlEncode(c.name) } , new StringBuffer(), null).toString();
            // The view-calendar link is not permission-checked here, so every listed calendar gets
            // one.
            out.println("<TD>"
            		+CSSIcons.getLinkIcon("monthcal","View.html?integral=1&amp;dropdown=0&amp;calendar_id="+c.calendar_id,sLabel,"CSSIconSmall")
            		+"</TD>"
            		+"<TD STYLE=\"width: 99%;\">"+htmlEncode(c.name) + "</TD>");
            out.println("</TR>");

        } // end of iterator through calendars.
        out.println("</TBODY></TABLE>");
        out.println("</DIV>"); // end of div.container
        out.println("</TD></TR>");
        if(bCanAddCals) {
	        out.println("<TR><TH Class=Controls>");
	        out.println("<FORM Name=frmListCals Method=Post Action=\"EditCal.html\">");
	        // The new-calendar icon and this submit button both post calendar_id -1 to
	        // EditCal.html.
	        out.println("<INPUT TYPE=\"Hidden\" VALUE=\"-1\" NAME=\"calendar_id\">");
	        // The button is written disabled only when the count has reached the limit under
	        // non-component licensing.
	        out.println("<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\""+rb.getString("AddCalendar")+"\"" +(bNoLimits||bLicensingByComponent?"":" disabled")+">");
	        out.println("</FORM>");
	        if(!bNoLimits) {
	            // This notice is shown whenever bNoLimits is false.
	            out.println("<BR><FONT SIZE=-1><B>"+rb.getString("AddCalDisabled")+"</B></FONT>");
	        }
	        out.println("</TH></TR>");
        }
        // show site information if present
		String sInfo = getSiteHelp(req,locale);
		if(sInfo!=null && sInfo.length()>0) {
			out.println("<TR><TD>"+sInfo+"</TD></TR>");
		}
        out.println("</TABLE>");
        // put out the tour if there is one
        Tour t = getTour(req.getSession(), u, null);
        if(t!=null) {
        	// The tour text is rendered with ListTypeName and ListTypeNamePlural overridden, so a
        	// generic list tour names calendars.
        	out.println(t.toString(new ExtensibleResourceBundle(rb)
    			.setString("ListTypeName", rb.getString("Calendar"))
    			.setString("ListTypeNamePlural", rb.getString("Calendars"))));
        }
        out.println(UserMenu.getMenuJS(req.getSession(),rb, u));
        out.println("</BODY></HTML>");
        out.close();
    }
}
