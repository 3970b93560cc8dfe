/*
 * Serves a GET request with an HTML page listing the resources the user may view, filterable by
 * resource type and active status and sortable by name or type description. Filter choices arrive
 * as the FilterID and Active parameters and are kept in the session, so a later request without
 * them reuses the last choice. The filter form appears only when a filter is set or the list is
 * long. doGet parses the sort parameter, and printSortableHeaders turns it into header links that
 * keep the rest of the query string. Each row has an edit link when permitted, calendar and Gantt
 * links, and the escaped name and type.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.RadioGroupMaker;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.MilaTor.util.ListSorter;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ListResources extends CalServlet {
	// sorting by 
	public static final int SORTING_NONE = 0;
	public static final int SORTING_NAME = 1;
	public static final int SORTING_DESC = 2;
	
	/**
	 * A sort value is one of these prefixes followed by _a for ascending or _d for descending,
	 * such as n_a or d_d.
	 */
	public static final String SORT_PREFIX_NAME ="n";
	public static final String SORT_PREFIX_DESC ="d";
	
	public void doGet(HttpServletRequest req, HttpServletResponse res)
	        throws ServletException, IOException {
		// get the user object
		User u = getUser(req, res);
		if (u == null)
			return;
		HttpSession sess = req.getSession();
		final Locale locale;
		final ResourceBundle bundle;
		locale = getNegotiatedLocale(req);
		bundle = getResourceBundle(locale);
		
		// -1 and null mean no type filter and no active filter; only a positive filterID counts as
		// a type filter.
		int filterID=-1;
		Boolean filterActive = null;
		
		PrintWriter out = getPrintWriter(req, res);
        setContentType(res);
		setNoCache(res);
        boolean canAdd = u.checkSecurity(
                32771, -1, "tok_Add");

        final String		htmlLanguage = bundle.getLocale().getLanguage();

        out.println(getHtml5Tag(htmlLanguage)
                + getHeadBlock(bundle.getString("ListResources"),
                		getDijitCSS(), "css/scrolltable.css")
                + getBodyTag("plain") );
		out.println(getDijitScriptAMD(locale));
        out.println(getInternalHeader(locale, bundle));
        out.println("<BR><BR><BR>");
        
        
     // start of page
		out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" 
		        + bundle.getString("ListResources") 
		        + "<DIV Class=IconContainer>");
		if (canAdd){
			out.println(CSSIcons.getIcon("new", "document.frmListResources.submit()", 
			        bundle.getString("AddResource")));
		}
		out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RESOURCE_MANAGEMENT, bundle));
		out.println(getCssHelpLink("ItemList.htm", CSSIcons.ICONSIZE_NORMAL, bundle));
		
		out.println("</DIV></TH></TR><TR><TD>");

        // FILTER resources. 
		
		if(req.getParameter("FilterID")==null){
		    // Without a FilterID parameter both filters come from the session, and the defaults
		    // stay when nothing is stored. The two attributes are read together here, and written
		    // together below, while holding the session's monitor.
		    synchronized(sess) {
    				// first, let's see if we are storing the current value of 
    				// filtered resourcetype in the session
					Integer val = (Integer)sess.getAttribute("ResourceTypeFilter");
					filterActive = 
						(Boolean)sess.getAttribute("ResourceActiveFilter");
    				if(val != null)
    					filterID = val.intValue();
    			}
		}else{
		    // Get the data, and store it in the session. 
			filterID = Integer.parseInt(req.getParameter("FilterID"));
			// A present FilterID must be an integer or Integer.parseInt throws. A non-empty Active
			// value becomes true only for "true" in any case and false otherwise. An empty or
			// missing value clears the active filter, and its session attribute is removed so that
			// showing all is remembered too.
			String filterActS = req.getParameter("Active");
			if(filterActS!= null && filterActS.length()>0)
				filterActive = new Boolean(filterActS);
			synchronized(sess) {
				sess.setAttribute("ResourceTypeFilter", Integer.valueOf(filterID));
				if(filterActive == null)
					sess.removeAttribute("ResourceActiveFilter");
				else
					sess.setAttribute("ResourceActiveFilter", filterActive);
			}
		}
	
		boolean filtered = false;
		if(filterID>0)
		   filtered = true;
		
		Vector dbResources = null;
			
		// A positive type filter uses getItemsByResourceType; otherwise every item the user holds
		// tok_View for is fetched. The row loop checks the type again either way.
		if(filtered)
			dbResources = resource.getItemsByResourceType(filterID, u.user_id, false, null);
		else
			dbResources = resource.getItemsUserHasTokenFor(u.user_id, "tok_View", null);
		
        // From here filtered is also true when only the active filter is set. 16 items keep the
        // list compact; 17 or more show the filter form and fix the scroll height at 380px.
        filtered = filterActive != null || filtered;
		final boolean manyItems = dbResources.size() > 16;
			
		// Showing the form whenever a filter is set lets the user clear it even when the filtered
		// list is short.
		if(filtered  || manyItems ){               
            Vector vResType = resourcetype.getItemsUserCanView(u.user_id);
			out.println("<FORM Method=GET Name=frmFilterItems Action=\"ListResources.html\">");
			out.println("<TABLE Class=WrappedForm>");
			// filter data
			out.println("<TR>");
			out.println("   <TH><LABEL FOR=cboFilterID>"
                    + bundle.getString("ShowResourceTypes") 
                    + "</LABEL></TH>");
		   	
			out.println("   <TD>");
            DropdownMaker dd = new DropdownMaker();
            dd.setName("FilterID");
            dd.setID("cboFilterID");
			// The -1 option equals the no-filter value, so choosing it stores -1 and turns type
			// filtering off.
			dd.addOption(-1, bundle.getString("AllResourceTypes"));
			dd.addAll(vResType);
			dd.setCurrentValue(filterID);
			dd.addEvent("onchange", "frmFilterItems.submit();");
			out.println(dd.toString());
			out.println("   </TD>");
            out.println("</TR>");
			
            out.println("<tr><th>" + bundle.getString("Active") + "</th>");
            RadioGroupMaker rgm = new RadioGroupMaker();
            rgm.setName("Active");
            rgm.addOptions(
            		new String[][] {
            				{"", bundle.getString("ShowAll")},
            				{"true", bundle.getString("ShowActive")},
            				{"false", bundle.getString("ShowInactive")}
            		});
            rgm.addEvent("onchange", "frmFilterItems.submit();");
            rgm.setCurrentValue(filterActive==null?"":filterActive.toString());
            out.println("<td>" + rgm.toString() + "</td></tr>");
            
			out.println("</TABLE>");
			out.println("</FORM>"); 
		}
		// the list always scrolls; a fixed height is set only for many items
		out.println("<DIV CLASS=ScrollContainer " +
				"STYLE=\" "
				+ (manyItems ? "height: 380px; " : "") 
				+ "\">");
		out.println("<TABLE Class=WrappedForm>");
		String sortPar;
		boolean ascending = false;
		int sortBy = SORTING_NONE;

		sortPar = req.getParameter("sort");
		// the sort field is in the format of "n_a"  n is the field and a=ascending, d= descending
		if(sortPar!=null){
			// Only the prefix and suffix are checked. "n_a" sorts by name ascending and "d_d" by
			// type description descending, while "x_a" and "n_z" fall back to no sorting. A value
			// such as "nx_d" still passes and sorts by name descending.
			if(sortPar.startsWith(SORT_PREFIX_NAME) || sortPar.startsWith(SORT_PREFIX_DESC)){
				if(sortPar.endsWith("_a") || sortPar.endsWith("_d")){
					ascending = sortPar.endsWith("_a");
				}else{
					sortPar = "";
				}
			}else{
				sortPar = "";
			}
		}else{
			sortPar = "";
		}
		// A value that passed the checks starts with n or d, so anything not starting with n is
		// the description sort.
		if(sortPar.length()>0){
			if(sortPar.startsWith(SORT_PREFIX_NAME)){
				sortBy = SORTING_NAME;
			}else{
				sortBy = SORTING_DESC;
			}
		}
		printSortableHeaders(sortBy, ascending, out, req, bundle);
		
		if(sortBy != SORTING_NONE){
			Exception toThrow = null;
			try{
				// ListSorter orders resources by the named field in the chosen direction. If any
				// of the three caught exceptions occurs, the error is logged and shown in a row
				// spanning all five columns. The rows then follow in whatever order the list
				// holds.
				Collections.sort(dbResources, 
						new ListSorter(
								resource.class, 
								sortBy==SORTING_NAME?
										"resource_name":"type_description", 
								ascending, 
								true));
			}catch(NoSuchFieldException nsfe){
				toThrow = nsfe;
			}catch(SecurityException se){
				toThrow = se;
			}catch(IllegalArgumentException iae){
				toThrow = iae;
			}
			
			if(toThrow!=null){
				getServletContext().log("Sort Error", toThrow);
				out.println("<TR><TD COLSPAN=\"5\">Internal Error Sorting List:<BR><BR>");
				toThrow.printStackTrace(out);
				out.println("</TD></TR>");
			}
		}
	    out.println("<TBODY>");
		Enumeration e = dbResources.elements();
		
		while (e.hasMoreElements()){
            resource r = (resource) e.nextElement();
            // Skips rows whose type differs from a positive type filter or whose active value does
            // not equal the active filter; with FilterID 3 and Active=false, only inactive
            // resources of type 3 remain.
            if(filterID>0 && filterID != r.resource_type_id){
				continue;
            }
            if(filterActive != null && !filterActive.equals(r.active)){
            	continue;
            }
			out.println("<TR><TD>");

			// first see if this is an editable resource.
			
			boolean canEdit = u.checkSecurity(32771, 
						r.resource_id, "tok_Edit");
			// Without edit rights the cell holds a non-breaking space, so the five cells stay
			// aligned with the headers.
			if(canEdit){
			   
				MessageFormat mf = new MessageFormat(
                        bundle.getString("EditResource"));
				Object[] args = { r.resource_name };
				StringBuffer sb = new StringBuffer();
				FieldPosition fp  = null;  
				String str;
				
				str = mf.format(args, sb, fp).toString();

				out.println(CSSIcons.getLinkIcon(
						"edit", "EditResource.html?resource_id=" + r.resource_id, 
						str, "CSSIconSmall"));
			}else{
				out.println("&nbsp;");
			}
			
			out.println("</TD>");
			
			// Link to view Calendar for this resource.  Integral.
			MessageFormat mf = new MessageFormat(
			        bundle.getString("ViewCalendar"));
			Object[] args = { r.resource_name };
			StringBuffer sb = new StringBuffer();
			FieldPosition fp  = null;  
			String formattedText = mf.format(args, sb, fp).toString();

			out.println(
			        "<TD>" + CSSIcons.getLinkIcon(
			                "monthcal", "View.html?integral=1&amp;resource_id=" 
			                + r.resource_id, formattedText, "CSSIconSmall")
                    + "</TD>");			
						

			mf = new MessageFormat(bundle.getString("ViewGantt"));
			args = new Object[] { r.resource_name };
			sb = new StringBuffer();
			fp  = null;  
			formattedText = mf.format(args, sb, fp).toString();

			out.println(
			        "<TD>" + CSSIcons.getLinkIcon(
			                "gantt", "ViewGantt.html?resource_id=" 
			                + r.resource_id, formattedText, "CSSIconSmall") 
			                + "</TD>");			
			
            out.println("<TD>" + escapeHtml(r.resource_name) + "</TD>");
            out.println("<TD>" + escapeHtml(r.type_description) + "</TD>");
			out.println("</TR>");
		}
        out.println("</TBODY></TABLE></DIV>");
		out.println("</TD></TR>");

		if (canAdd){
			out.println("<TR><TH Class=Controls>");
			out.println("<FORM Name=frmListResources Method=Post Action=\"EditResource.html\">");
			// A set type filter goes to the edit page as resource_type_id along with resource_id
			// -1, so the add request carries the current filter.
			if(filterID>0)
				out.println("<INPUT TYPE=\"Hidden\" NAME=\"resource_type_id\" VALUE=\"" 
				        + filterID + "\">");
			out.println("<INPUT TYPE=\"Hidden\" VALUE=\"-1\" NAME=\"resource_id\">");
			out.println("<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"" 
			        + bundle.getString("AddResource") + "\">");
			out.println("</FORM></TH></TR>");
		}
		
		String helpHTML = getSiteHelp(req, locale);
		if(helpHTML != null && helpHTML.length()>0){
			out.println("<TR><TD>"
					+ helpHTML
					+ "</TD></TR>");
			
		}

		out.println("</TABLE>");
		Tour tour = getTour(req.getSession(), u, null);
		if(tour != null){
		    ExtensibleResourceBundle xBundle = new ExtensibleResourceBundle(bundle);
		    xBundle.setString("ListTypeName", bundle.getString("Resource"))
		      .setString("ListTypeNamePlural", bundle.getString("Resources"));
			out.println(tour.toString(xBundle));
		}
 		
		out.println(UserMenu.getMenuJS(req.getSession(), bundle, u));
		out.println("</BODY></HTML>");
        out.close();        
     }

	/**
	 * Replaces &, <, >, " and ' with HTML entities and copies everything else, so R&D <lab>
	 * becomes R&amp;D &lt;lab&gt;; null returns null.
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

	/**
	 * Writes the table head: a blank cell over the three icon columns, then Name and Type
	 * description headers whose links repeat the current query string with a new sort value.
	 */
	private static void printSortableHeaders(int sortBy, boolean ascending, PrintWriter out,
			HttpServletRequest req, ResourceBundle bundle) {
		
		String sWant = req.getQueryString();
		String queryString;
		
		// The old sort parameter is cut out on the assumption that its value has three characters,
		// as these links produce. "sort=n_a&FilterID=3" gives pos 0, and substring(9) leaves
		// "FilterID=3". In "FilterID=3&sort=n_a&Active=true", pos is 11: the text before the '&'
		// at index 10 is kept and the text from index 19 is appended, giving
		// "FilterID=3&Active=true". A query holding only sort becomes empty.
		if (sWant == null) {
			queryString = "";
		}else{
			int pos = sWant.indexOf("sort=");
			if(pos >=0){
				if(sWant.indexOf('&') >=0){
					if(pos==0){
						queryString = sWant.substring(9);
					}else{
						queryString = sWant.substring(0, pos-1);
						if(pos+8 < sWant.length()){
							queryString += sWant.substring(pos + 8);
						}
					}
				}else{
					queryString = "";
				}
			}else{
				queryString = sWant;
			}
		}
		// keep the raw query string from breaking out of the HREF attribute
		queryString = queryString.replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");
		// A non-empty remainder gets an escaped ampersand so the sort parameter can follow it
		// inside the attribute.
		if(queryString.length()>0)
			queryString += "&amp;";
		out.println("<THEAD><TR>");
		out.println("<TH COLSPAN=3>&nbsp;</TH>");
		String desc; 
		// The column being sorted gets a sortedAsc or sortedDesc class and links to the opposite
		// direction, while the other column always links to ascending; under n_a the Name link
		// asks for n_d and the type link for d_a.
		if(sortBy==SORTING_NAME){
			out.print("   <TH SCOPE=col CLASS=\"sorted" 
							+ (ascending?"Asc":"Desc") + "\">");
			desc = ascending?"_d":"_a"; 
		}else{
			out.print("   <TH SCOPE=col>");
			desc = "_a"; 
		}
		out.println("<A TITLE=\"" + bundle.getString("SortByName") 
                + "\" HREF=\"ListResources.html?" 
				+ queryString + "sort="+SORT_PREFIX_NAME + desc 
				+	"\">" + bundle.getString("Name") + "</A></TH>");
		
		if(sortBy==SORTING_DESC){
			out.print("   <TH SCOPE=COL CLASS=\"sorted" + (ascending?"Asc":"Desc") + "\">");
			desc = ascending?"_d":"_a"; 
		}else{
			out.print("   <TH SCOPE=col>");
			desc = "_a"; 
		}
		out.println("<A TITLE=\"" + bundle.getString("SortByTypeDescr")
		        + "\" HREF=\"ListResources.html?"
				+ queryString + "sort="+SORT_PREFIX_DESC + desc 
				+	"\">" + bundle.getString("TypeDescr") + "</A></TH>");
		
		out.println("</TR></THEAD>");
		
		
	}

}
