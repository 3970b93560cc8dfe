/*
 * Serves a GET request with an HTML page listing the resource types the user may view. Each row
 * has an edit link when allowed, links to a month calendar and a Gantt view of that type, and the
 * escaped description. doGet writes everything top to bottom: head and title bar, the type rows,
 * an add form, optional site help, an optional tour and the menu script. The add check gates both
 * the "new" icon and the form it submits, while edit rights are checked separately for each type.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListResourceTypes extends CalServlet {

	/**
	 * Returns before any output when no user is found.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
	        throws IOException, ServletException{
		// get the user object
		User u = getUser(req, res);
		if (u == null)
			return;
		final Locale l = getNegotiatedLocale(req);
		final ResourceBundle bundle = getResourceBundle(l);
		
        
        PrintWriter out = getPrintWriter(req, res);

        setContentType(res);
		setNoCache(res);
        // The icon's script targets frmListResourceTypes, which is written further down only when
        // this is true.
        boolean canAdd = u.checkSecurity(
                32770, -1, "tok_Add");
        
        String colorScheme="plain";
		
        out.println(
            getHtml5Tag(bundle.getLocale().getLanguage())  
            + getHeadBlock(bundle.getString("ListResourceTypes"), getDijitCSS())
			+ getBodyTag(colorScheme));
		out.println(getDijitScriptAMD(l));
        out.println(getInternalHeader(l, bundle));
        out.println("<BR><BR><BR>");

		// start of page
		out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" 
		        + bundle.getString("ListResourceTypes")
		        + "<DIV Class=IconContainer>");
		if (canAdd){
		    out.println(CSSIcons.getIcon("new", "document.frmListResourceTypes.submit();", 
                        bundle.getString("AddResourceType")));
		}
		out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RESOURCE_MANAGEMENT, bundle));
		out.println(getCssHelpLink("ItemList.htm", CSSIcons.ICONSIZE_NORMAL, bundle));
		
		out.println("</DIV></TH></TR><TR><TD>");

		// The list holds types the user can view, which may include types it cannot edit, hence
		// the per-row edit check below. The header spans the four columns: edit, calendar, Gantt
		// and description.
		Enumeration e = resourcetype.getItemsUserCanView(u.user_id).elements();
		out.println("<TABLE Class=WrappedForm><TR>"
		        + "<TH COLSPAN=4>" + bundle.getString("TypeDescr") + "</TH></TR>");
		while (e.hasMoreElements()){
            resourcetype rt = (resourcetype) e.nextElement();
            
			out.println("<TR><TD>");

			MessageFormat mf = new MessageFormat(bundle.getString("EditResourceType"));
			Object[] args = { rt.type_description };
			StringBuffer sb = new StringBuffer();
			FieldPosition fp  = null;  
			String formattedText = mf.format(args, sb, fp).toString();
			
			// Checked for each type id; when it fails the cell holds a non-breaking space so the
			// row keeps four cells aligned with the header.
			boolean canEdit = u.checkSecurity(32770, 
					rt.resource_type_id, "tok_Edit");
			if(canEdit){
				out.println(CSSIcons.getLinkIcon("edit", "EditResourceType.html?resource_type_id=" + rt.resource_type_id, 
								formattedText, "CSSIconSmall"));
				
			}else{
				out.println("&nbsp;");
			}
			
			out.println("</TD>");
			
			// month cal view of resource type.
			mf = new MessageFormat(bundle.getString("ViewCalendar"));
			// Each link text comes from its own bundle pattern with the type description as
			// argument {0}.
			Object[] args2 = { rt.type_description };
			StringBuffer sb2 = new StringBuffer();
			FieldPosition fp2  = null;  
			String formattedText2 = mf.format(args2, sb2, fp2).toString();

			// The ampersand is written as &amp; because the URL sits inside an HTML attribute; the
			// browser reads it back as & when following the link.
			out.println(
			    "<TD>" + CSSIcons.getLinkIcon("monthcal", 
                "View.html?integral=1&amp;resource_type_id=" 
			        + rt.resource_type_id, formattedText2, "CSSIconSmall") 
			        + "</TD>");			

			MessageFormat mf3 = new MessageFormat(
			        bundle.getString("ViewGantt"));
			Object[] args3 = { rt.type_description };
			StringBuffer sb3 = new StringBuffer();
			FieldPosition fp3  = null;  
			String formattedText3 = mf3.format(args3, sb3, fp3).toString();

			out.println("<TD>" + CSSIcons.getLinkIcon("gantt", "ViewGantt.html?resource_type_id=" 
			        + rt.resource_type_id, formattedText3, "CSSIconSmall") 
				+ "</TD>");			
			
            // Escaping makes markup characters in a description show as text.
            out.println("<TD>" + escapeHtml(rt.type_description) + "</TD>");

			out.println("</TR>");
		}
		out.println("</TABLE></DIV></TD></TR>");

		if (canAdd){
			out.println("<TR><TH Class=Controls>");
			out.println("<FORM Name=frmListResourceTypes Method=Post Action=\"EditResourceType.html\">");
			// Posts resource_type_id -1 to the same page the edit links use, in place of a real
			// type id.
			out.println("<INPUT TYPE=\"Hidden\" VALUE=\"-1\" NAME=\"resource_type_id\">");
			out.println("<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"" 
			        + bundle.getString("AddResourceType") + "\">");
			out.println("</FORM></TH></TR>");
		}
		String helpHTML = getSiteHelp(req, l);
		if(helpHTML != null && helpHTML.length()>0){
            out.println("<TR><TD>"
                    + helpHTML
                    + "</TD></TR>");
            
		}
		
		out.println("</TABLE>");
        
        // When the session has a tour, it is rendered with the bundle wrapped so that ListTypeName
        // and ListTypeNamePlural read as the resource-type wording.
        Tour tour = getTour(req.getSession(), u, null);
        if(tour != null){
            out.println(tour.toString(new ExtensibleResourceBundle(bundle)
                    .setString("ListTypeName", bundle.getString("ResourceType"))
                    .setString("ListTypeNamePlural", bundle.getString("ResourceTypes"))));
        }
 		
		out.println(UserMenu.getMenuJS(req.getSession(), bundle, u));
             
        out.println("</BODY></HTML>");
        out.close();
	}

	/**
	 * Replaces &, <, >, " and ' with HTML entities and copies all other characters, so a<b becomes
	 * a&lt;b; null returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


}
