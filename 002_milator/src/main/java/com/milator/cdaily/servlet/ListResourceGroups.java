/*
 * Serves a GET request with an HTML page listing the resource groups the current user may edit.
 * Each row has an edit link and the escaped group name. doGet writes the page in one pass: user,
 * locale and bundle first, then the head and title bar, the rows, an add form, optional site help
 * and the menu script. Adding appears only when the user passes the add check, and the title-bar
 * "new" icon submits that same form by script, so the two appear together or not at all.
 */
package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.resourcegroup;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***********************************************************************
 *  ListResourceGroups.java 
 *  
 * <p>This class is used to display a table of Resource Groups the user 
 *  can edit.</p>
 *  
 *  <p>This shows the table, and has a separate edit button to edit the
 *      row.</p>
 *  
 ***********************************************************************/ 

public class ListResourceGroups extends CalServlet {
	//	sorting by 
	public static final int SORTING_NONE = 0;
	public static final int SORTING_NAME = 1;
	public static final int SORTING_DESC = 2;
	
	public static final String SORT_PREFIX_NAME ="n";
	public static final String SORT_PREFIX_DESC ="d";

    // ************************************************************************
    // Constructors
    // ************************************************************************
    public ListResourceGroups(){
        super();
    }
    
    
	/**
	 * Ends without writing anything when getUser yields no user, since every later step uses the
	 * user and its user_id.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException{
		// get the user object
		User u = getUser(req, res);
		if (u == null)
			return;
		final Locale l = getNegotiatedLocale(req);
		final ResourceBundle bundle = getResourceBundle(l);
        
        // Only groups the user can edit are fetched, so each row gets an edit link with no per-row
        // permission check.
        Vector dlResources = resourcegroup.getItemsUserCanEdit(u.user_id);
        PrintWriter out = getPrintWriter(req, res);
        setContentType(res);
        setNoCache(res);

        // Gates both the title-bar icon and the form near the page end; the icon's script submits
        // frmListResources, which is written only when this is true.
        boolean canAdd = u.checkSecurity(
	            32776, -1, "tok_Add");
        String htmlLanguage = bundle.getLocale().getLanguage();
        
        out.println(getHtml5Tag(htmlLanguage)  
                + getHeadBlock(bundle.getString("ListResourceGroups"), 
                        getDijitCSS())
                + getBodyTag("plain"));
		out.println(getDijitScriptAMD(l));
        out.println(getInternalHeader(l, bundle));
        out.println("<BR><BR><BR>");

     // Start of page
		out.println("<TABLE CLASS=FormWrapper>"
		        + "<TR><TH Class=Title>" 
		        + bundle.getString("ListResourceGroups")
		        + "<DIV STYLE=\"margin-left: 3em;\" Class=IconContainer>");
		if(canAdd){
			out.println(CSSIcons.getIcon("new", 
			        "document.frmListResources.submit();", 
			        bundle.getString("AddResourceGroup")));
		}		
		out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RESOURCE_MANAGEMENT, bundle));
		out.println(getCssHelpLink("ItemList.htm", CSSIcons.ICONSIZE_NORMAL, bundle));
		out.println("</DIV></TH></TR>"
		        + "<TR><TD>");
		
		// The inner table has two columns, the edit icon and the name, which the COLSPAN=2 header
		// spans; an empty list leaves only that header row.
		Enumeration e = dlResources.elements();
		out.println("<TABLE STYLE=\"min-height: 100px;\" Class=WrappedForm>");
		out.println("<TR><TH COLSPAN=2>" + bundle.getString("Name") + "</TH></TR>");
		while (e.hasMoreElements()){
            resourcegroup rg = (resourcegroup) e.nextElement();
            
			out.println("<TR><TD>");

			// The EditResourceGroup pattern gets the group name as argument {0}; with a pattern
			// like "Edit {0}" and the name "Lab", the link text is "Edit Lab".
			MessageFormat mf = new MessageFormat(bundle.getString("EditResourceGroup"));
			Object[] args = { rg.group_name };
			StringBuffer sb = new StringBuffer();
			FieldPosition fp  = null;  
			String formattedText = mf.format(args, sb, fp).toString();

			out.println(CSSIcons.getLinkIcon("edit", "EditResourceGroup.html?resourcegroup_id=" 
			        + rg.resourcegroup_id, formattedText, "CSSIconSmall"));
			out.println("</TD>");
			
            out.println("<TD>" + escapeHtml(rg.group_name) + "</TD>");

			out.println("</TR>");
		}
		out.println("</TABLE></TD></TR>");

		if (canAdd){
			out.println("<TR><TH Class=Controls>");
			out.println("<FORM Name=frmListResources Method=Post Action=\"EditResourceGroup.html\">");
			// Sends resourcegroup_id -1 to the same edit page the row links use, in place of a
			// real group id.
			out.println("<INPUT TYPE=\"Hidden\" VALUE=\"-1\" NAME=\"resourcegroup_id\">");
			out.println("<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"" 
			        + bundle.getString("AddResourceGroup") + "\">");
			out.println("</FORM></TH></TR>");
		}
		// Site help gets its own row only when it is non-null and non-empty, so pages without help
		// have no blank row.
		String helpHTML = getSiteHelp(req, l);
		if(helpHTML != null && helpHTML.length()>0){
            out.println("<TR><TD>"
                    + helpHTML
                    + "</TD></TR>");
            
		}

		out.println("</TABLE>");
		out.println(UserMenu.getMenuJS(req.getSession(), bundle, u));
        out.println("</BODY></HTML>");
        out.close();
	}

	/**
	 * Replaces &, <, >, " and ' with HTML entities and copies every other character, so R&D <lab>
	 * becomes R&amp;D &lt;lab&gt;; a null input returns null, not an empty string.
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
