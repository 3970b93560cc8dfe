package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.json.JSONUtil;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.util.ArrayUtils;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.objecttypes;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CacheManager;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.Exporter;
import com.milator.cdaily.support.exporting.JSONExporter;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSONPProcessor extends ExportProcessor {
	private boolean DEBUG = false;

	/**
	 * processes as doGet.
	 */
	public void doPost(HttpServletRequest req,HttpServletResponse resp) throws IOException {
		doGet(req, resp);
	}

/**
 * Serves the JSON(P) feeds, lists and day maps.
 * 
   Parameters:
   allow_duplicates => true or false, indicates whether to show different instances of the same event on the same day.
   show_resources => true or false, whether to include resources.
   callback => name of function to use in the callback.
 */
	public void doGet(HttpServletRequest req,HttpServletResponse resp) throws IOException {
		if(DEBUG) System.out.println(dumpRequest(req));

		if(req.getRequestURI().indexOf("ViewMini")>0) {			
			req.setAttribute("json",Boolean.TRUE);
			RequestDispatcher rd = getServletContext().getRequestDispatcher("/ViewMini.html");
			try {
				rd.forward(req, resp);
			} catch (ServletException e) {
				WebApp.log("getting mini calendar.", e);
			}
			return;
		}
		
		ParameterParser pp = new ParameterParser(req,"UTF-8");
		Locale locale = getNegotiatedLocale(req);
		ResourceBundle rb = getResourceBundle(locale);

		User u = getEffectiveUser(req, resp, pp, rb, locale);
		if(u==null) {
			return; // nobody home...
		}
		Boolean approved = checkIfNoneMatch(req);
		if(approved==null || approved.booleanValue()) { // not matched, so produce the output
			// let's figure out what they want...
			String[] aParams = convertURItoArray(req.getRequestURI());
			int iItemType = getItemType(aParams);

			if(req.getRequestURI().endsWith("list.js")) {
				processJSONList(req, resp, pp, iItemType, rb, u);
				conditionallyInvalidateSession(req,pp);
			} else if(req.getRequestURI().matches(".*/jsonp.html.*$")) {
				setContentType(resp);
				setNoCache(resp);
				resp.setDateHeader("Last-Modified", System.currentTimeMillis());
				PrintWriter out = getPrintWriter(req,resp);
				boolean bIntegral = pp.parameterEquals("integral", "1");
				writeURLListing(Exporter.ExportType.JSON, req, pp, rb, locale, bIntegral, out, u);
				out.close();
			} else {	
				// token granting bypass...
				int iID = getItemID(aParams);
				// let's declare this explicitly, only applying a token if it's got an item id.
				if(!(iItemType==32780 || iItemType==-1)) {
					if(!u.checkSecurity(iItemType, iID, "tok_View")) {
						// no permissions.
						resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				} // end of calendar list/unknown
				
				// otherwise let's figure out what they want...
				if(u.isEnabled()) { // only needed if the person can actually do something about it...
					//let's default it to everyone can see it
					approved = Boolean.TRUE;
					if(pp.parameterPresent("approved")) {
						String params = pp.getParameter("approved");
						approved = new Boolean("1".equals(params)); // set to boolean value of the correct param either 1 or something else...
					}
				} else {
					approved = Boolean.TRUE;
				}
				if(approved!=null) { // if approved, pass on the value so it doesn't have to be rechecked.
					req.setAttribute("approved",approved);
				}
				if(ArrayUtils.search(aParams,"daymap")) {
					// the daymap function, sending it to the day map method
					processDayMap(u, req, resp, pp, iItemType, iID, locale);
				} else {
					processJSONFile(req, resp, pp, iItemType, iID, rb, u, locale);			
				}
				conditionallyInvalidateSession(req,pp);
			} // end of jsonp
		} else {
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		} // end of getting an item...
		
		// marks the plugin dirty if the user agent is -Plugin
		String sUserAgent = req.getHeader("User-Agent");
		if(sUserAgent!=null && sUserAgent.matches("(?i).*-Plugin.*")){
			CacheManager.markPluginCacheDirty();
		}
	}

	protected static List<IntegerKeyObject> getAvailableItemTypes() {
		List<IntegerKeyObject> output = new ArrayList<IntegerKeyObject>();
		// calendars
		output.add(new objecttypes(32768));
		// event types
		output.add(new objecttypes(32772));
		// locations.
		output.add(new objecttypes(32784));
		// do resources (resource types and individual resources) if the feature is enabled
		if(WebApp.isFeatureEnabled(Feature.RESOURCES)) {
			output.add(new objecttypes(32770));
			output.add(new objecttypes(32771));
		}
		
		return output;
	}


	/**
	 * builds the JSON entries for the styles, each followed by a ",".
	 */
	private static String generateStyleList() {
		StringBuilder sBuf = new StringBuilder();
		Map mStyles = StyleHelper.getStylePropertiesMap(); //Map<Integer,Properties>
		for(Iterator i = mStyles.values().iterator();i.hasNext(); ) {
			Properties prop = (Properties)i.next();
			sBuf.append("\n\t\t{ \"id\" : ")
			.append(prop.getProperty("ID"))
			.append(", \"name\" : \"")
			.append(JSONUtil.escapeJSON(prop.getProperty("Name")))
			.append("\", \"style\" : \"");
			StringBuilder sBuffer = new StringBuilder(128);
			for(int ii=0; ii<StyleHelper.StyleLiterals.length;ii++) {
				String sStyle = StyleHelper.StyleLiterals[ii];
				String sMarkup = StyleHelper.StyleMarkup[ii];
				String props = prop.getProperty(sStyle);
				if(props!=null && props.length()>0) {
					sBuffer.append(sMarkup)
					.append(": ")
					.append(props)
					.append("; ");
				}
			}
			sBuf.append(JSONUtil.escapeJSON(sBuffer.toString()));
			sBuf.append("\"},"); // close the style
		}
		return sBuf.toString(); // don't forget to pick up the last ","
	}

	/**
	 * builds a JSON list of calendars, locations, event types, resources (and resource types) that the user can view.
	 * does not require an id if the user is granted access. If it is specified, it only returns that id.
	 * 
	 * @param req the servlet request to work with
	 * @param resp the servlet response to produce the output for
	 * @param pp the parameter parser to use
	 * @param iType the type of object to list
	 * @param rb the resource bundle to use
	 * @param u the user to list permissions for
	 * @throws IllegalArgumentException if the type is unknown.
	 * @throws IOException if the output cannot be written.
	 */
	private void processJSONList(HttpServletRequest req, HttpServletResponse resp, ParameterParser pp, int iType, ResourceBundle rb, User u) throws IllegalArgumentException, IOException {
		StringBuilder strBuf = new StringBuilder(2048);
		OutputStream out;
		String callback = pp.getParameter("callback"); // if it does not have a scripted callback.
		if(!JSONExporter.isCallbackName(callback)) callback=null;
		if(callback!=null) { strBuf.append(callback).append('('); }
		String token = pp.getStringParameter("token", "tok_View");
		strBuf.append("{\n"); // open the array
		// put a type in it so folks can confirm what they them from japquery, when doing mixed types.
		int iLimitResults=Integer.MAX_VALUE;
		if(iType!=-1) {
			strBuf.append("\t\"type_id\" : ").append(iType).append(",\n");
			strBuf.append("\t\"type_string\" : \"").append(candidatetokens.getTypeKeyFieldName(iType)).append("\",\n");
			strBuf.append("\t\"type_name\" : \"").append(rb.getString(candidatetokens.getTypeName(iType))).append("\",\n");
		}
		strBuf.append("\t\"items\" : [  "); // open the array for the items.
		List vector = null;
		switch(iType) {
		case -1: // if the itemtype isn't specified, show everything available...
			vector = getAvailableItemTypes(); 
			break;
		case 32768: // calendars
			vector = calendar.getCalendarsUserHasTokenFor(u.user_id,token);
			iLimitResults = WebApp.getLicensingModel().getMaxCalendars();
			break;
		case 32772: // event types
			vector = calitemtypes.getItemsUserHasTokenFor(u.user_id,token);
			iLimitResults = WebApp.getLicensingModel().getMaxEventTypes();
			break;
		case 32771: // resources
			vector = resource.getItemsUserHasTokenFor(u.user_id,token);
			iLimitResults = WebApp.getLicensingModel().getMaxResources();
			break;
		case 32770: // resource types
			vector = resourcetype.getItemsUserHasTokenFor(u.user_id,token);
			break;
		case 32784: // locations
			vector = location.getItemsUserCanViewCalendarFor(u.user_id);
			break;
        case 32786: // styles, written directly
        	strBuf.append(generateStyleList());
        	vector = new ArrayList(); // stub
        	break;
		default:
			throw new IllegalArgumentException("Unknown value for itemType. Value="+iType);
		}
		// deals with request for specific items...
		int iOnlyID = -1;
		String sIdParam = candidatetokens.getTypeKeyFieldName(iType);
		if(pp.parameterHasValue(sIdParam)) {
			iOnlyID = pp.getIntParameter(sIdParam, -1);
		}
		// write the items
		int iCount=0;
		for(Iterator i = vector.iterator(); i.hasNext(); ) {
			Object obj = i.next();
			IntegerKeyObject kobj = (IntegerKeyObject)obj; // all of the objects are of this class.
			// deals with request for specific items...
			if(iOnlyID>0 && kobj.getKey()!=iOnlyID) {
				continue;
			}
			strBuf.append("\n\t\t{ \"id\" : ").append(kobj.getKey());
			strBuf.append(", \"name\" : \"").append(JSONUtil.escapeJSON(kobj.toString())).append('"');
			switch(iType) {
			case 32771:
				// let's put more info for a resource...
				getResourceInformation((resource)kobj,strBuf);
				break;
			case -1: // tells the method id for everything, must be specified.
				strBuf.append(", \"method_name\" : \"")
				.append(candidatetokens.getTypeKeyFieldName(kobj.getKey()))
				.append('"');				
				break; // done with listing all
			} // end of switch(iType)
			 strBuf.append(" },"); // end of item
			if(++iCount>=iLimitResults) {
				break; // hit the count...
			}
		}
		// clean up the last time and close the items.
		strBuf.setLength(strBuf.length()-1); // take off the ","
		strBuf.append("\n\t]\n}"); // close the array for the object.
		// if it has a callback, close the parentheses for the call that surrounds the thing
		if(callback!=null) {
			strBuf.append(");"); // close it up for the script tag.
		}
		String output=strBuf.toString();
		resp.setContentType("text/javascript; charset=utf-8"); // have to use this or it won't load it.
		out=getOutputStream(req,resp);
		out.write(output.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * @param res the resource to get the data from
	 * @param strBuf a JSON string buffer to append the resource to.
	 */
	private void getResourceInformation(resource res, StringBuilder strBuf) {
		strBuf.append(", \"qty_oh\" : ").append(res.qty_oh)
		.append(", \"type_description\" : ")
		.append(JSONUtil.escapeJSON(res.type_description,true))
		.append(", \"description\" : ")
		.append(JSONUtil.escapeJSON(res.description,true))
		.append(", \"is_location\" : ").append(res.is_location==1)
		.append(", \"active\" : ").append(res.active);
		// if there is something in the location...
		if(res.location_id!=null) {
			location l = new location(res.location_id.intValue());
			if(l.location_id==res.location_id.intValue()) {
				strBuf.append(", \"location\" : { \"id\" : ").append(l.location_id)
				.append(", \"name\" : ").append(JSONUtil.escapeJSON(l.location_name,true))
				.append(", \"address\" : ").append(JSONUtil.escapeJSON(l.location_address,true))
				.append("}");
			}
		}
	}//  end of getResourceInformation()

	/**
	 * processes the actual data for a item, single or list as a JSON feed...
	 * @param req the http request object to use.
	 * @param resp the http response object to use.
	 * @param pp the parameterparser to use.
	 * @param iItemType the type of item to list (any allowed there)
	 * @param iID the item id to create a feed for.
	 * @param rb the resource bundle to use
	 * @param u the user to process for
	 * @param locale the locale to use
	 * @throws IOException if it cannot write the output.
	 */
	private void processJSONFile(HttpServletRequest req, HttpServletResponse resp, ParameterParser pp, int iItemType, int iID, ResourceBundle rb, User u, Locale locale) throws IOException {
		// get the dates...
		SaneDate sdStart,sdEnd;
		SaneDate[] aDates = getStartEndDates(null, null, pp, locale);
		sdStart = aDates[0];
		sdEnd = aDates[1];
		// now get the formatter
		CalendarItemFormatter formatter = getCalendarItemFormatter(iItemType,iID,u);
		formatter.setLocale(locale);
		formatter.setResourceBundle(rb);
        formatter.setIncludeResources(pp.getBooleanParameter("show_resources",u.isPrefSet(128)));
        // now let's get a exporter...
		JSONExporter exporter = new JSONExporter(u,formatter);
		exporter.setDuplicates(pp.getBooleanParameter("allow_duplicates",true)); // set the duplicates...
		exporter.setReverse(pp.getBooleanParameter("reverse",false)); // reverse to add most recent first.
		exporter.setMaxCount(pp.getIntParameter("maxcount",WebApp.getIntProperty("RSSDefaultMaxCount",12))); // default is 12.
		exporter.setCallbackFunction(pp.getParameter("callback")); //  pull the callback.
		exporter.setURLBase(WebApp.getURLBase());
		exporter.setIntegralDays(pp.getBooleanParameter("integral_days",true)); // this will set the exporter to extend out to full days.
		exporter.setDefaultTimeZone(WebApp.getTimeZone()); // conversion to display time zone in processEvents.
		exporter.setIncludeFacebookMeta(pp.getBooleanParameter("facebook_meta",false));
		// get the events using the item id...
		if(DEBUG) System.out.println("JSONPPProcessor.processJSONFile()\n"
				+"itemType="+iItemType+"\niID="+iID+"\napproved="+req.getAttribute("approved")
				+"\nUser u="+u.toString()+"\nsdStart="+ sdStart+"\nsdEnd="+ sdEnd);
		String output=null;
		try {
			Vector vItems = getItems(iItemType, iID, 
					(Boolean)req.getAttribute("approved"), u, req,
					sdStart.getJulianDate(), sdEnd.getJulianDate() - sdStart.getJulianDate());
			// filter or search them if they provided a stand alone search item...
			if(pp.parameterHasValue("CDSearchText")) {
				String sSearch = pp.getParameter("CDSearchText");
				vItems = ViewSearch.searchTextFields(sSearch,2,vItems,null,null,locale);
			}
			// this does bulk loading and then filtering...
			vItems = doBulkLoadAndFilter(vItems,u.user_id,req);
			output = exporter.processEvents(vItems, sdStart, sdEnd);
		} catch (InvalidDateException e) {
			// upon an invalid date range, return an error object with a hint
			StringBuilder str = new StringBuilder("{ \"error\" : 1,");
			str.append(" \"error_message\" : \"Invalid date range specified: ");
			str.append(e.toString());
			str.append("\"}"); // close json
			output = str.toString();
			WebApp.log(this.getClass().getName()+".processJSONFile()",e);
			WebApp.log(dumpRequest(req));
		}

		OutputStream out;
		resp.setContentType("text/javascript; charset=utf-8"); // have to use this or it won't load it.
		out=getOutputStream(req,resp);
		out.write(output.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * specifically processes a day map, marking which days of the month have events.
	 * supports callback and the date or start parameter.
	 * 
	 * @param u the user who that this request is for
	 * @param req the httpservlet request to process
	 * @param resp the http servlet response to write the output to
	 * @param pp the parameter parser to use
	 * @param iType the type of object to list
	 * @param id the id of the specific object to get the day map for.
	 * @param locale the locale to use for string parsing of lexical dates...
	 * @throws IOException in the event security is ok, but the data still can't be written.
	 */
	private void processDayMap(User u, HttpServletRequest req, HttpServletResponse resp, ParameterParser pp, int iType, int id, Locale locale) throws IOException {
		// first get the timezone...
		String sTZName = getDisplayTZ(req,u);
		if(DEBUG) System.out.println("JSONPProcessor.processDayMap() using TimeZone:"+sTZName);
		SaneDate sdStart = null;
		// get the start date and allow for either "date" or "start" parameters
		try {
			if(pp.parameterHasValue("date")) {
				sdStart = pp.getDateParameter("date",locale);
			} else if (pp.parameterHasValue("start")) {
				sdStart = pp.getDateParameter("start",locale);
		   } else {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		} catch(NumberFormatException e) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		if(sdStart==null) {
			WebApp.log(dumpRequest(req));
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// need a start and end of the month...
		sdStart.setDay(1);
		// different means for object specific and across the board
		Vector vItems = getItems(iType, id, (Boolean)req.getAttribute("approved"), u, req, sdStart.getJulianDate(), sdStart.daysPerMonth());

		if(DEBUG) System.out.println("Prior to processAdditionalFilters(), vItems contains "+vItems.size()+" events.");
		// filters if they asked for just the ones with an available resource and if there is a search...
		vItems = CalHelper.processAdditionalFilters(vItems, req, u.user_id);
		
		// then let's produce the event list that spans days
		if(DEBUG) {
	         System.out.println("JSONPProcess.getDayMap()\n"
	        		 +"start="+sdStart+"\nvItems.size()="+vItems.size()
	        		 +"\ncriteria="+(String)req.getAttribute("Criteria"));
	         for(int iht=0;iht<vItems.size();iht++) {
	         	calitem ci = (calitem)vItems.get(iht);
	         	System.out.println("Candidate Item: "+ci.cal_item_id+" Description: "+ci.description
	         			+" Start="+ci.starting_date+" "+ci.starting_time+" End="+ci.ending_date+" "+ci.ending_time);
	         }
		}
		Vector[] days = CalHelper.getDayVector(sdStart, new SaneDate(sdStart.getJulianDate()+sdStart.daysPerMonth()), vItems, sTZName, Locale.ENGLISH);
		StringBuilder outBuf = new StringBuilder(255);
		outBuf.append("{ \"dayMap\" : \""); // one character per day
		for(int i=0; i<days.length;i++) {
			Vector vec = days[i];
			// dropping an index that's good to go
			outBuf.append((vec==null || vec.isEmpty())?'0':'1');
			if(DEBUG) {
				System.out.println("********* Day="+(i+1));
				for(int ii=0;vec!=null && ii<vec.size();ii++) {
					calitem ci = (calitem)vec.get(ii);
					System.out.println(" Event :"+ci.cal_item_id+" description: "+ci.description);
				}
			}
		}
		outBuf.append("\" }"); // close json

		if(JSONExporter.isCallbackName(req.getParameter("callback"))) { // put the callback around it...
			outBuf.insert(0, '(').insert(0, req.getParameter("callback")).append(");"); // close it up for the script tag.
		}
		if(DEBUG) System.out.println("JSONPProcess.getDayMap(user="+u.toString()+") returns: "+outBuf.toString());
		
		OutputStream out;
		resp.setContentType("text/javascript; charset=utf-8"); // have to use this or it won't load it.
		out=getOutputStream(req,resp);
		out.write(outBuf.toString().getBytes("UTF-8"));
		out.close();
	}
}
