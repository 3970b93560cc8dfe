package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.URI;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitNumberSpinnerAMD;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.CustomSearchFieldTester;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

public class ViewAdvSearch extends CalServlet
{
	private String cHeader;
	private String cFooter;

	public void init()
	{
		cHeader = getInitParameter("DefaultHeaderFile");
		cFooter = getInitParameter("DefaultFooterFile");
	}

	// type is 32768 (calendars), 32771 (resources) or 32772 (item types)
	private static String getMovers(HttpServletRequest req, User u, boolean bDisplayed, int type, String sSelections,
		ResourceBundle rb)
	{
		String sAltselectedLabel = null;
		String sAltavailLabel = null;
		Vector v=null;
		AdaptiveMover mover = new AdaptiveMover();
		mover.setUserAgent(req.getHeader("User-Agent"));
		switch (type)
		{
			case 32771:
				sAltselectedLabel= "Selected" + "Resources";
				sAltavailLabel= "Available" + "Resources";
				mover.setName("resource_list");
				v=resourcetype.getItemsUserCanView(u.user_id);
				break;
			case 32772:
				sAltselectedLabel= "Selected" + "ItemTypes";
				sAltavailLabel= "Available" + "ItemTypes";
				mover.setName("type_list");
				v=calitemtypes.getItemsUserCanView(u.user_id);
				break;
			case 32768:
				sAltselectedLabel= "Selected" + "Calendars";
				sAltavailLabel= "Available" + "Calendars";
				v=calendar.getItemsUserCanSee(u.user_id);
				mover.setName("calendar_list");
				mover.addEvent("onchange", "refreshCustomTabs();");
				break;
			default:
				throw new IllegalStateException ("Unhandled type in getMovers()!");
        }
		mover.setSelectedItemsLabel(rb.getString(sAltselectedLabel));		
		mover.setAvailableItemsLabel(rb.getString(sAltavailLabel));

		// encode the currently selected IDs so we can sort and search them...
		int[] ciRows=StringUtil.crackIntList(sSelections);

		int c=v.size();
		IntegerKeyObject iko;

		// outer loop through resource types or, for calendars, all calendars
		for (int t=0;t<c;t++)
		{
			iko=(IntegerKeyObject) v.elementAt(t);
			if (type == 32771)
			{
				// inner loop through each resource given type.
				Vector vResources= resource.getItemsByResourceType(iko.getKey(),u.user_id, false, Boolean.TRUE);
				mover.setGroupLabel(iko.toString());
				if (!vResources.isEmpty())
				{
					int cRes=vResources.size();
					resource res;
					for (int i=0;i<cRes;i++)
					{
						res=(resource) vResources.elementAt(i);
						if (Arrays.binarySearch(ciRows,res.resource_id)>=0)
							mover.addSelectedItem(res);
						else
							mover.addAvailableItem(res);
					}
				}
			}
			else
			{
				if (Arrays.binarySearch(ciRows, iko.getKey())>= 0)
					mover.addSelectedItem(iko);
				else
					mover.addAvailableItem(iko);
			}
		}
		StringBuilder sb = new StringBuilder("<DIV ID=mover");
		sb.append(type);
		if (!bDisplayed)
			sb.append(" style=\" display: none;\"");
		sb.append(">\n");
		sb.append(mover.toString());
		sb.append("\n</DIV>\n");
		return sb.toString();
	}
	// doubleCheckPermissions() replaces the IDs of calendars the user isn't allowed to view with Integer.MIN_VALUE,
	// in case the submitted form contains calendars that were never offered to the user.
	private static int[] doubleCheckPermissions(int[] ai, int iUser_id)
	{
		int[] iViewable=calendar.getIDsUserHasTokenFor(iUser_id,"tok_View");
		int c=ai.length;
		if (c>0)	// not sure we can get here with no rows, but we'll check anyway. DON'T want an exception.
		{
		    // for each row, see if the record is in our table of values, and if not, blank it out.
		    int i;
		    for (i=0;i<c;i++)
			    if (Arrays.binarySearch(iViewable,ai[i])<0) // not viewable, so replace it
				    ai[i]=Integer.MIN_VALUE;
		}
		return ai;
	}
	/*
	This static method seeks to provide a reasonable start date for the search.
	The items are scanned in up to three passes. Items of record type 3 are considered in the first pass if their
	range has not ended before the start date, the exception dates of type 4 items in the second pass. Items of
	any other type are scanned day by day for an occurrence in every pass. Scanning stops as soon as an item
	falls on the start date.

	If no item is found within two years (730 days), we'll just return the current day (or whatever day was passed in).

	arguments:

	Required:

	1) a Vector of calitem objects to scan

	Optional:

	2) a SaneDate object as the starting date;
	*/

	protected static SaneDate findBestStartDate(Vector vItems, SaneDate... useras)
	{
		SaneDate saneStart;

		if (useras==null || useras[0]==null)
			saneStart= new SaneDate();
		else
			saneStart=useras[0];
		int iStart=saneStart.getJulianDate();

		// record types examined in each pass
		int[] ciRecTypes={
			3,
			4,
			-1
			};

		int iBestDate=iStart+(2*365); // the latest date we'll look at
		int iBestNextDate=iBestDate; // remember the initial value so we know whether the date was modified
		SaneDate sd;

		int c=vItems.size();
		int i;
		int t;
		calitem ci;

		for (t=0,c=ciRecTypes.length;t<c;t++)
		{
			for (i=0;i<vItems.size();i++)
			{
				ci=(calitem)vItems.elementAt(i);
				switch (ci.rec_type)
				{
					case 3:
						if (ciRecTypes[t]==3)
						{
							if (ci.starting_date.getJulianDate() < iBestDate)
							{
								if (ci.ending_date.getJulianDate() >= iStart)
								{
									if (ci.starting_date.getJulianDate() <= iStart) // exact match!
									{
										iBestDate=iStart;
									}
									else	// best candidate so far
									{
										iBestDate=ci.starting_date.getJulianDate();
									}
								}
							}
						}
						break;
					case 4:
						if (ciRecTypes[t]==4)
						{
							if (ci.exceptions!=null)	// shouldn't be but could, I guess.
							{
								Vector vException=ci.getExceptions();
								for (int x=0;x<vException.size();x++)
								{
									sd=(SaneDate) vException.elementAt(x);
									if (sd.getJulianDate()>=iStart && sd.getJulianDate()<iBestDate)
									{
										iBestDate=sd.getJulianDate(); // set the best date and exit
										break;
									}
								}
							}
						}
						break;
					default:
						{
							/*
							Scan each day from the start date up to the best date found so far for an occurrence of this item.
							*/
							int iSpan = iBestDate - iStart;
							SaneDate sdDate=new SaneDate(iStart);
							for (int d=0;d<iSpan;d++)
							{
								if (ci.occursOn(sdDate))
								{
									iBestDate=sdDate.getJulianDate();
									break;
								}
								sdDate.add(1);
							}
						}
						break;
				}
				if (iBestDate==iStart)
					break;
			}
			if (iBestDate==iStart)
				break;
		}
		if (iBestDate!=iBestNextDate)	// we found something
		{
			saneStart=new SaneDate(iBestDate);
		}
		return saneStart;
	}

	/*
	For a user, identify the custom input tabs that are relevant.
	*/
	private static List<XMLInputTab> getCustomTabs(User u, int[] iCalendars)
	{
		List<XMLInputTab> l = new ArrayList<XMLInputTab>();
		if (WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) )
		{
			// -- get the calendars SPECIFIED by the user for this request as well as the ones the user has access to currently.
			int[] iCalendarsUserCanSee=calendar.getIDsUserHasTokenFor(u.user_id,"tok_View");
			Set<Integer> hDocsAdded=new HashSet<Integer>(); // avoid duplicates

			int iCalendar;
			for (int i=0;i<iCalendarsUserCanSee.length;i++)
			{
				// don't bother if it's not in the list of calendars
				if (iCalendars==null || iCalendars.length <=0 || Arrays.binarySearch(iCalendars,iCalendarsUserCanSee[i])>=0)
				{
					iCalendar=iCalendarsUserCanSee[i];
					for (caltabs ct : caltabs.getItemsForCalendar(iCalendar))
					{
						Integer iXML=ct.xmldoc_id;
						if (!hDocsAdded.contains(iXML))
						{
							l.add(new XMLInputTab(ct.xml_doc));
							hDocsAdded.add(iXML);
						}
					}
				}
			}
		}
		return l;
	}

	/*
	getFields() returns the fields from a tab that weren't already used on a previous tab.
	*/
	private static List<Node> getFields(XMLInputTab tab, Set<String> sHash, User u)
	{
		List<Node> lFields=tab.getFields((u.enabled==0 ? Boolean.TRUE : null));
		List<Node> lValidFields = new ArrayList<Node>(lFields.size());
		String sTestName;
		Node n;
		Iterator i=lFields.iterator();
		while (i.hasNext())
		{
			n=(Node)i.next();
			sTestName = XMLInputTab.getElementText(n, "Name");
			if (!sHash.contains(sTestName)) // if it's already in the hash it was used on a previous tab.
			{
				sHash.add(sTestName);
				lValidFields.add(n);
			}
		}
		return lValidFields;
	}

	/*
	renderMultiSelectField() adds multi select fields.
	*/
	private static void renderMultiSelectField(HttpServletRequest req, XMLInputTab tab, Node n, StringBuilder sb,
		String sValue, ResourceBundle rb)
	{
		String sName=XMLInputTab.getElementText(n,"Name");
		AdaptiveMover mover = new AdaptiveMover();
		mover.setName("cd" + sName);
		mover.setUserAgent(req.getHeader("User-Agent"));
		String[] sSelected=(String[]) StringUtil.crackString(sValue,",").toArray(new String[0]); // get the currently selected items. The length may be zero, but let's sort it so we can use a binary search
		if (sSelected==null)
			sSelected = new String[0];
		else
			Arrays.sort(sSelected);
		mover.setSelectedItemsLabel(rb.getString("SelectedValues"));
		mover.setAvailableItemsLabel(rb.getString("AvailableValues"));
		Node nChoice;
		String sAVAL;
		String sADISP;
		List<Node> lValues = Arrays.asList(XMLInputTab.getElementNodes(XMLInputTab.getElementNode(n,"Options"),"Option")); // loop through the options
		for (ListIterator li=lValues.listIterator();li.hasNext();)
		{
			nChoice=(Node)li.next();
			sAVAL=XMLInputTab.getElementText(nChoice,"Value");
			sADISP=XMLInputTab.getElementText(nChoice,"Display");
			if (Arrays.binarySearch(sSelected,sAVAL)>=0)
				mover.addSelectedItem(sAVAL, sADISP, null);
			else
				mover.addAvailableItem(sAVAL,sADISP,null);
		}
		sb.append(mover.toString());
	}

	/**
	 * renderCustomInputTab() renders the custom fields of a tab as a fieldset.
	 */
	private static void renderCustomInputTab(XMLInputTab tab, List<Node> lFields, User u, StringBuilder sb, ParameterParser pp,
		ResourceBundle rb, Locale locale)
	{
		sb.append("<FIELDSET>\n").append("<LEGEND>").append(tab.getCaption()).append("</LEGEND>\n").append("<DL>\n");
		Iterator i=lFields.iterator();
		Node n;
		String sName;
		String sType;
		String sDatatype;
		String sValue;
		String sLabel;
		while (i.hasNext())
		{
            n=(Node)i.next();
            sName= XMLInputTab.getElementText(n, "Name");
            sType = XMLInputTab.getAttributeValue(n, "InputType");
            sDatatype = XMLInputTab.getAttributeValue(n, "Datatype");
            sValue= u.getUserPreference("ViewAdvSearch.cd" + sName, "");
            sLabel=XMLInputTab.getElementText(n, "Caption");
            sb.append("<DT STYLE=\"padding-top: 10px;\"><LABEL FOR=\"i")
	            .append("cd")
	            .append(sName)
	            .append("\">")
	            .append(sLabel)
	            .append("</LABEL>\n<DD>\n");
            if (XMLInputTab.isInputTypeMultipleChoice(sType))
            {
	            renderMultiSelectField(pp.getRequest(),tab, n, sb, sValue, rb);
            }
            else if ("checkbox".equals(sType))
            {
	            String sCheckedValue=("logical".equals(sDatatype) ? "Y" : "1");
	            sb.append("<INPUT TYPE=\"CHECKBOX\" ID=\"i")
		            .append("cd")
		            .append(sName)
		            .append("\" NAME=\"")
		            .append("cd")
		            .append(sName)
		            .append("\" VALUE=\"")
		            .append(sCheckedValue)
		            .append('"');
	            if (sCheckedValue.equals(sValue))
	            {
		            sb.append(" CHECKED");
	            }
	            sb.append('>');
            }
            else if ("date".equals(sDatatype))
            {
            	SaneDate sDate = null;
            	if (sValue.length()>0)
            	{
            		try
            		{
            			sDate=new SaneDate(sValue,10);
            		}
            		catch (InvalidDateException ide)
            		{
            			sDate=null;
            		}
            	}
            	DijitDateTextBoxAMD firstDate = new DijitDateTextBoxAMD(sDate, locale);
            	firstDate.setName("cd"+sName);
            	firstDate.setID("icd"+sName);
            	sb.append(firstDate.toString());
			}
			else if ("integer".equals(sDatatype))
			{
				DijitNumberSpinnerAMD spin = new DijitNumberSpinnerAMD(pp.getStringParameter("cd"+sName,""), locale);
				spin.setName("cd"+sName);
				spin.setID("icd"+sName);
				spin.setDecimals(0);
				spin.setMaxValue(1000000);
				if (sValue.length()>0) { spin.setCurrentValue(sValue);}
				sb.append(spin.toString());
			}
			else
			{
	            sb.append("<INPUT TYPE=TEXT ID=\"i")
	                .append("cd").append(sName)
	                .append("\" NAME=\"")
	                .append("cd").append(sName)
	                .append("\" VALUE=\"")
	                .append(htmlEncode(sValue,new StringBuffer()).toString())
	                .append("\">");
            }
            sb.append("\n</DD>\n");
		}
		sb.append("</DL>\n</FIELDSET>\n");
	}

	private static StringBuilder renderCustomInputTabs(User u, String sCalendars, ParameterParser pp, ResourceBundle rb,
		Locale locale)
	{
		List<XMLInputTab> l = getCustomTabs(u, StringUtil.crackIntList(sCalendars));
		if (l.isEmpty()) { return new StringBuilder(); }
		boolean bHaveFields = false;
		Set<String> sHash = new HashSet<String>();
		StringBuilder sb=new StringBuilder(2048);
		Iterator<XMLInputTab> i= l.iterator();
		XMLInputTab x;
		List<Node> lFields;
		while (i.hasNext())
		{
			x = (XMLInputTab) i.next();
			lFields = getFields(x, sHash, u);
			if (!lFields.isEmpty())
			{
				bHaveFields=true;
				renderCustomInputTab(x, lFields, u, sb, pp, rb, locale);
			}
		}
		if (!bHaveFields)
		{
			sb.setLength(0);
		}
		return sb;
	}
	/*
	Parameters are dynamic, but all custom field parameters have the prefix "cd".
	*/

	private static void saveCustomFieldPreferences(HttpServletRequest req, ParameterParser pp, Properties p)
	{
		String param;
		String prefix="cd";
		for (Enumeration enumer = req.getParameterNames();enumer.hasMoreElements();)
		{
			param=(String) enumer.nextElement();
			if (param.startsWith(prefix))
				p.setProperty("ViewAdvSearch." + param, pp.getStringParameter(param,""));
		}
	}
	private static void setTesterFields(List<XMLInputTab> xmldocs, CustomSearchFieldTester cs, String sValue)
	{
		// if the list is still empty, load the tabs of all the xml docs.

		if (xmldocs.isEmpty())
		{
			Vector vDocs=com.milator.cdaily.business.xmldocs.getItems();
			for (int i=0;i<vDocs.size();i++)
				xmldocs.add(((com.milator.cdaily.business.xmldocs) vDocs.get(i)).getTab());
		}
		Iterator<XMLInputTab> i = xmldocs.iterator();
		List l;
		Node n;
		while (i.hasNext())
		{
			Iterator<Node> x=((XMLInputTab) i.next()).getFields(null).iterator();
			while (x.hasNext())
			{
				n=(Node) x.next();
				if (cs.name.equals(XMLInputTab.getElementText(n,"Name")))
				{
					String sType = XMLInputTab.getAttributeValue(n, "InputType");
					if (XMLInputTab.isInputTypeMultipleChoice(sType))
					{
						l = StringUtil.crackString(sValue, ",");
						cs.setMultiSearchValues((String[]) l.toArray(new String[l.size()]));
						cs.setMultiSelect(XMLInputTab.isInputTypeMultiValue(sType));
					}
					else
						cs.setSingleSearchValue(sValue);
					return;
				}
			}
		}
	}
	/**
	 * getTesters() creates a list of CustomSearchFieldTester instances which have field names and values to test.
	 * @param locale the locale to use when grabbing searches with dates and numbers.
	 * @return a List of CustomSearchFieldTester instances for a search.
	 */
	private static List<CustomSearchFieldTester> getTesters(HttpServletRequest req, Locale locale)
	{
		List<XMLInputTab> xmldocs = new ArrayList<XMLInputTab>(); // will be used for multiple selects. It's done this way so the list is only loaded if needed.

		List<CustomSearchFieldTester> alTests = new ArrayList<CustomSearchFieldTester>();
		Set s = req.getParameterMap().entrySet();

		String testPrefix="cd";
		CustomSearchFieldTester cs;

		String sParam;
		for (Iterator i=s.iterator();i.hasNext();)
		{
            Map.Entry me = (Map.Entry) i.next();
            sParam = (String) me.getKey();
            if (sParam.startsWith(testPrefix))
            {
                String[] sValue = (String[]) me.getValue();
                if (sValue[0] != null && sValue[0].trim().length() > 0)
                {
	                cs = new CustomSearchFieldTester(((String) me.getKey()).substring(testPrefix.length()), locale);
	                setTesterFields(xmldocs,cs,sValue[0].trim());
	                alTests.add(cs);
                }
            }
		}
		return alTests;
	}

	private static Vector<calitem> filterCustomFields(Vector<calitem> vItems, HttpServletRequest req, Locale locale)
	{
		List<CustomSearchFieldTester> alTests =getTesters(req,locale);

		if (alTests.isEmpty()) { return vItems; }

		Vector<calitem> vPickedList = new Vector<calitem>(vItems.size());
		Iterator<calitem> i= vItems.iterator();
		calitem ci;

		while (i.hasNext())
		{
           ci = i.next();
           if (ci.xml_data == null) { continue; }
           int c=alTests.size();
           for (int t=0;t<c;t++)
           {
               if (!alTests.get(t).testItem(ci)) // a failed test will shortcut the inner loop and move to the next item.
               {
                   break;
               }
               else if (t==(c-1)) // OK, we got to the end.
              {
                  vPickedList.add(ci);
              }
           }
		}
		return vPickedList;
	}

	/**
	 * isCustomSelected() returns true if any custom field in the request has a value.
	 */
	private static boolean isCustomSelected(HttpServletRequest req, ParameterParser pp)
	{
	// first do a quick scan of all the custom fields to see if any are selected.
		boolean bCustomSelected=false;
		String param;
		String prefix="cd";
		for (Enumeration enumer = req.getParameterNames();enumer.hasMoreElements();)
		{
			param=(String) enumer.nextElement();
			if (param.startsWith(prefix))
			{
				if (pp.parameterHasValue(param))
				{
					bCustomSelected=true;
					break;
				}
			}
		}
		return bCustomSelected;
	}
	/**
	 * isCustomFieldUserPreferenceAvailable() returns true if the user has any custom field user preferences.
	 * By having one, it allows us to decide whether or not to expand the custom tab.
	 *
	 * @return true if there is at least one custom field preference.
	 */
	private static final boolean isCustomFieldUserPreferenceAvailable(User u)
	{
		Enumeration enum1=u.getUserPreferences().propertyNames();
		while (enum1.hasMoreElements())
		{
			if (((String) enum1.nextElement()).startsWith("ViewAdvSearch.cd")) { return true; }
		}
		return false;
	}
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		int iSearchType=WebApp.getSearchType();
		if (iSearchType!=1) { return; }

		ParameterParser pp=new ParameterParser(req, "UTF-8");
		User u=getUser(req,resp,!"1".equals(pp.getParameter("integral")));
		if (u==null) { return; }
		Locale locale=getNegotiatedLocale(req);
		ResourceBundle rb=getResourceBundle(locale);
		resp.setBufferSize(1024*16);
		setContentType(resp);
		setNoCache(resp);
		PrintWriter out= getPrintWriter(req,resp);

		/*
		Deal with the ajax request made by refreshCustomTabs() when the user changes the calendar selection.
		Only the custom tabs are rendered, so no point in rendering the rest of the form.
		*/
		if ("1".equals(req.getParameter("customtab_only")))
		{
		    out.println(renderCustomInputTabs(u,
			    req.getParameter("calendar_list"),
			    pp,
			    rb,
			    locale));
		    out.close();
		    return;
		}

		String sTZRelativeString = null;
		String sDisplayTZ = getDisplayTZ(req,u);
		boolean bTZSupport = WebApp.getBooleanProperty("EnableTZSupport");
		if (bTZSupport) { sTZRelativeString = (new MessageFormat(rb.getString("TZRelativeString"))).format(new Object[] {sDisplayTZ}, new StringBuffer(),null).toString(); }

		// Let's pick up the information from the request.
		Integer iApproved=null;
		int iSearchIn = 1; // search title by default
		SaneDate sdStart=null;
		SaneDate sdStop=null;

		if (req.getParameter("approved")!=null)
			iApproved=pp.getIntParameter("approved");
		CalendarItemFormatter calItemFormatter;
		/*
		getItemVectorAndOptions() handles the rest of the request parameters. The Formatter will be placed in
		the request attributes.
		*/
		CalHelper.getItemVectorAndOptions(req, locale, true);
		calItemFormatter=(CalendarItemFormatter) req.getAttribute("Formatter"); // the formatter isn't set to a specific resource type unless in resource view
		calItemFormatter.setTypeAndInstance (-1,-1);
		Boolean bIntegrated=(Boolean) req.getAttribute("bIntegrated");
		String sStyleSheet=(String) req.getAttribute("StyleSheet");

		// parse the date range.
		try
		{
			if (req.getParameter("txtStart")!=null)
				sdStart=new SaneDate(pp.getParameter("txtStart"),10);
		}
		catch (InvalidDateException ide)	{}
		try
		{
			if (req.getParameter("txtEnd")!=null)
				sdStop=new SaneDate(pp.getParameter("txtEnd"),10);
		}
		catch (InvalidDateException ide)	{}
		if (sdStart==null)
			sdStart=new SaneDate(WebApp.getTimeZone(),locale);
		if (sdStop==null)
		{
			sdStop=new SaneDate(WebApp.getTimeZone(),locale);
			sdStop.goMonth(12);
		}
		if (sdStop.before(sdStart)) // swap the dates if the user didn't provide values that make a range.
		{
			SaneDate sdTemp = sdStart;
			sdStart=sdStop;
			sdStop=sdTemp;
		}
		// if a viewer is named, the results are shown by redirecting to it.
		boolean bViewOnDesktop= pp.parameterPresent("viewer");
		String sViewer=pp.getStringParameter("viewer", "View.html");
		if (!isLocalURL(sViewer)) sViewer="View.html";

		// Use custom tabs only if custom fields are enabled and a linked tab exists.
		boolean bCustomTabs=WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) && caltabs.linkedTabsExist();

		String sSearch;
		if (pp.parameterPresent("txtSearch")) { sSearch=valueOrEmpty(pp.getParameter("txtSearch")); }
		else if (pp.parameterPresent("btnSubmit"))
		{
			u.setUserPreference("ViewAdvSearch.txtSearch",null);
			sSearch = "";
		}
		else { sSearch=u.getUserPreference("ViewAdvSearch.txtSearch",""); }

		int iSearchIn1;
		if (req.getParameter("opgFields")== null)
		{
			iSearchIn1 = Integer.parseInt(u.getUserPreference("ViewAdvSearch.opgFields","1"));
		}
		else
		{
			iSearchIn1= pp.getIntParameter("opgFields",1);
		}

		Vector vFound=null;
		boolean bCustomSelected=bCustomTabs && isCustomSelected(req,pp);

		/*
		Run the search.
		*/
		if (req.getParameter("btnSubmit")!=null)
		{
			HttpSession sess=req.getSession();
			synchronized (sess)
			{
				sess.removeAttribute("SearchResults");
			}
			if (u.isEnabled())
			{
				u.setUserPreference("ViewAdvSearch.opgFields",Integer.toString(iSearchIn1));
				u.setUserPreference("ViewAdvSearch.txtSearch",sSearch);
				u.setUserPreference("ViewAdvSearch.calendar_list",pp.getIdsAsString("calendar_list"));
				u.setUserPreference("ViewAdvSearch.type_list",pp.getIdsAsString("type_list"));
				u.setUserPreference("ViewAdvSearch.resource_list",pp.getIdsAsString("resource_list"));
				if (bCustomTabs)
				{
					PropertiesUtil.removeProperties(u.getUserPreferences(),"ViewAdvSearch.cd");
					if (bCustomSelected)
						saveCustomFieldPreferences(req,pp,u.getUserPreferences());
				}
				u.saveUserPreferences();
			}
			Vector vItems=null;
			int[] iCalendars=pp.getIds("calendar_list");
			if (iCalendars.length>0)
			{
				vItems=calitem.getItemsForSetID(32768, doubleCheckPermissions(iCalendars,u.user_id),
					bIntegrated.booleanValue() ? null : Boolean.TRUE, u.user_id, sdStart, sdStop);
				calItemFormatter.setTypeAndInstance(-1,-1);
			}
			int[] iTypes=pp.getIds("type_list");
			if (iTypes.length>0)
			{
				Vector vTypes=calitem.getItemsForSetID(32772, iTypes,
					bIntegrated.booleanValue() ? null : Boolean.TRUE, u.user_id, sdStart, sdStop);
				if (vItems==null)
					vItems=vTypes;
				else
				{
					vItems.retainAll(vTypes);
					vTypes.clear();
				}
			}
			int[] iResources=pp.getIds("resource_list");
			if (iResources.length>0)
			{
				Vector vResources=calitem.getItemsForSetID(32771, iResources,
					bIntegrated.booleanValue() ? null : Boolean.TRUE, u.user_id, sdStart, sdStop);
				if (vItems==null)
				{
					calItemFormatter.setTypeAndInstance(32771,-1);
					vItems=vResources;
				}
				else
				{
					vItems.retainAll(vResources);
					vResources.clear();
				}
			}
			if (vItems==null && (sSearch.length()>0 || sdStart!=null || sdStop!=null || bCustomSelected))
			{
				vItems=calitem.getItemsForSetID(32768, calendar.getIDsUserHasTokenFor(u.user_id,"tok_View"),
					bIntegrated.booleanValue() ? null : Boolean.TRUE, u.user_id, sdStart, sdStop);
			}
			if (vItems!=null && !vItems.isEmpty() && bCustomSelected)
				vItems=filterCustomFields(vItems,req,locale);
			vFound=ViewSearch.searchTextFields(sSearch,iSearchIn1,vItems,sdStart,sdStop,locale);
			if ((bViewOnDesktop || u.isPrefSet(131072)) && vFound!=null && !vFound.isEmpty())
			{
				String[] sLists={"calendar_list","type_list","resource_list"};
				String[][] sCookies=new String[sLists.length][2];
				for (int t=0;t<sLists.length;t++)
				{
					sCookies[t][0]=sLists[t];
					sCookies[t][1]=pp.getIdsAsString(sLists[t]);
				}
				synchronized (sess)
				{
					sess.setAttribute("SetCookies", sCookies);
					sess.setAttribute("SearchResults", vFound);
				}
				StringBuffer sbRedirect=new StringBuffer(512);
				SaneDate sdFrom;
				SaneDate sdTo;
				if (iSearchIn1==3)
				{
					sdFrom=new SaneDate();
					sdTo=new SaneDate();
					ViewSearch.guessDateRange(vFound,sdFrom,sdTo);
				}
				else
				{
					sdFrom=findBestStartDate(vFound,sdStart);
					sdTo=new SaneDate(sdFrom.getJulianDate());
				}
				int iDaySpan=pp.getIntParameter("dayspan",0);
				if (iDaySpan>0)
					sdTo.add(iDaySpan);
				sbRedirect.append(sViewer)
					.append("?from_search=1&year=").append(sdFrom.getYear())
					.append("&month=").append(sdFrom.getMonth())
					.append("&week=").append(sdFrom.getWeek().weekNumber)
					.append("&start=").append(sdFrom.getJulianDate())
					.append("&txtStart=").append(sdFrom.toString(10))
					.append("&txtEnd=").append(sdTo.toString(10))
					.append("&integral=").append(bIntegrated.booleanValue() ? "1" : "0");
				String sTitleParm=pp.getStringParameter("title");
				if (sTitleParm!=null)
					sbRedirect.append("&title=").append(URI.strictEncodeURI(sTitleParm));
				resp.sendRedirect(sbRedirect.toString());
				return;
			}
		}

		/*
		Render the page.
		*/
		String sTitle=(String) req.getAttribute("Title");
		calItemFormatter.setResourceBundle(rb);
		calItemFormatter.setIncludeResources((Boolean) req.getAttribute("ShowResources"));
		calItemFormatter.setTimeZone(TimeZone.getTimeZone(sDisplayTZ));
		String sHeader=(String) req.getAttribute("cHeader");
		if (sHeader==null)
				sHeader=cHeader;
		if (bIntegrated || sHeader == null)
		{
			if (bIntegrated)
			{
				HttpSession sess=req.getSession();
				String sReturn="ViewAdvSearch.html?btnSubmit=x&amp;integral=" + (u.isEnabled() ? "1":"0");
				synchronized (sess)
				{
					sess.setAttribute("ReturnDestination", sReturn);
					sess.setAttribute("ReturnLabel", "ReturnSearch");
				}
			}
			out.println(getHtmlTag(rb.getLocale().getLanguage()));
			out.println("<HEAD>");
			out.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n"); // in case somebody mangles the meta tags and headers or runs in any emulation/quirks mode.
			out.println(getContentType());
			out.println(getGeneratorMeta());
			out.println(getCSSBlock(sStyleSheet,null));
			if (sTitle!=null)
				out.println("<TITLE>" + sTitle + "</TITLE>");
			out.println(getDijitCSS());
			out.println("</HEAD>");
			out.println(getBodyTag("MHVS plain"));
			if (bIntegrated)
			{
				out.println(getInternalHeader(locale,rb));
				out.println("<DIV ID=CDContent>");
				out.println("<BR>");
			}
		}
		else
		{
			out.println(getHeader(req,sHeader, locale,rb));
			out.println("<!--");
			out.println(getGeneratorMeta());
			out.println("-->");
		}
		out.println(getDijitDateScriptAMD(locale, "dijit/form/NumberSpinner","dijit/Dialog"));
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
		out.println("<SCRIPT TYPE=\"text/javascript\">");
		if (bCustomTabs)
		{
		    out.println("function refreshCustomTabs() {");
		    out.println("var dd=document.getElementById('idcalendar_id');");
		    out.println("var ele=document.getElementById('IDHcalendar_list');");
		    out.println("var sValue;");
		    out.println("if (ele==null) { ele=document.getElementById('IDcalendar_list'); sValue=getSelectedOptionsAsCSVList(ele);} else { sValue=ele.value; }");
		    out.println("var xhrArgs = {");
		    out.println("url: \"ViewAdvSearch.html?customtab_only=1&calendar_list=\"+sValue,");
		    out.println("handleAs: \"text\",");
		    out.println("preventCache : true,");
		    out.println("load: function(data) {");
		    out.println("\tvar div=document.getElementById('mover-1');");
		    out.println("\tif (div.style.display=='none') { document.getElementById('IDImgmover-1').click(); }");
		    out.println("\tdiv.innerHTML=data;");
		    out.println("},");
			out.println("error: function(error) {");
			out.println("\talert('An error occurred getting the custom tabs. Error was:'+error);");
		    out.println("\t}");
		    out.println("}");
		    out.println("//\talert(xhrArgs.url);");
		    out.println("dojo.xhrGet(xhrArgs);");
		    out.println("}");
		}
		else { out.println("function refreshCustomTabs() {}"); }
	
		out.println("</SCRIPT>");
		
		boolean bDropdown;
		String sUrlParms;
		String sStyleParm;
		bDropdown=((Boolean)req.getAttribute("Dropdown")).booleanValue();
		sUrlParms=(bDropdown ? "&amp;dropdown=1&amp;" : "&amp;dropdown=0&amp;") +
			"integral=" + (bIntegrated.booleanValue() ? "1":"0") +
			(bIntegrated.booleanValue() ? "":"&amp;approved=" + (iApproved==null ? "1" : iApproved.toString())) +
			"&amp;show_stop=" + (((Boolean)req.getAttribute("ShowStop")).booleanValue() ? "1":"0") +
			"&amp;show_resources=" + (((Boolean)req.getAttribute("ShowResources")).booleanValue() ? "1":"0");
		out.println("<BR><BR><FORM METHOD=GET ACTION=ViewAdvSearch.html NAME=frmSearch>");
		out.println("<INPUT TYPE=HIDDEN NAME=\"integral\" value=\"" + (bIntegrated.booleanValue() ? "1":"0") +"\">");
		out.println("<INPUT TYPE=HIDDEN NAME=\"show_stop\" Value=\"" + (((Boolean)req.getAttribute("ShowStop")).booleanValue() ? "1":"0")+"\">");
		out.println("<INPUT TYPE=HIDDEN NAME=\"show_resources\" Value=\"" + (((Boolean)req.getAttribute("ShowResources")).booleanValue() ? "1":"0")+"\">");
		if (req.getAttribute("StyleSheetWasArg") != null)
		{
			sStyleParm = "&amp;style_sheet=" + URI.strictEncodeURI(sStyleSheet);
			sUrlParms += sStyleParm;
			out.println("<INPUT TYPE=HIDDEN NAME=\"style_sheet\" value=\"" + htmlEncode(sStyleSheet) + "\">");
		}
		out.println("<table class=FormWrapper><tr><th Class=Title>" +
			CSSIcons.getIcon("search", null, null) +
			rb.getString("CustomCalendarView") +
			"<div class=IconContainer>" +
			CSSIcons.getLinkIcon("monthcal",
				"View.html",
				rb.getString("ViewMyCalendars")));
		if (u.checkSystemSecurity("tok_EditPrefs"))
		{
			out.println(CSSIcons.getLinkIcon("options",
			(bIntegrated.booleanValue() ? "ChangePwd.html" : "ChangeAnonPrefs.html"),
			(sTZRelativeString==null ? rb.getString("UserPreferences") : sTZRelativeString)));
		}
		out.println(getCssHelpLink("ViewAdvSearch.htm", CSSIcons.ICONSIZE_NORMAL, rb) + "</div></th></tr><tr><td>");
		out.println("<TABLE summary=\"" + rb.getString("TableLayout") + "\" class=\"WrappedForm\">");
		/*
		Generate the movers.
		*/

		String calendar_list=null;
		String type_list=null;
		String resource_list=null;
		if (pp.parameterPresent("btnSubmit"))
		{
			calendar_list=pp.getParameter("calendar_list");
			type_list=pp.getParameter("type_list");
			resource_list=pp.getParameter("resource_list");
		}
		else
		{
			// options come from the user preferences, or from cookies for anonymous users.
			if (u.isEnabled())
			{
				calendar_list= u.getUserPreference ("ViewAdvSearch.calendar_list", null);
				type_list = u.getUserPreference("ViewAdvSearch.type_list", null);
				resource_list = u.getUserPreference("ViewAdvSearch.resource_list", null); 
			}
			else
			{
				calendar_list=getCookieValue(req, "calendar_list");
				type_list=getCookieValue(req, "type_list");
				resource_list=getCookieValue(req, "resource_list");
			}
		}
		int tokType=32768;
		MessageFormat mf = new MessageFormat (rb.getString("ExpandCollapse"));
		String sArray[] = {rb.getString("Calendars")};
		String sLabel = mf.format(sArray, new StringBuffer(), null).toString();
		out.println("<TR><TH ALIGN=LEFT COLSPAN=4>" + getToggleTag("mover" + Integer.toString(tokType), sLabel,false, true).setContent(rb.getString("Calendars")) + "</TH></TR>");
		out.println("<TR><TD COLSPAN=4>");
		out.println(getMovers(req,u,true,tokType,calendar_list, rb));
		out.println("</TD></TR>");

		tokType=32772;
		sArray[0] = rb.getString("ItemTypes");
		sLabel = mf.format(sArray, new StringBuffer(), null).toString();
		out.println("<TR><TH ALIGN=LEFT COLSPAN=4>" + getToggleTag("mover" + Integer.toString(tokType), sLabel, type_list==null, true).setContent(rb.getString("ItemTypes")) + "</TH></TR>");
		out.println("<TR><TD COLSPAN=4>");
		out.println(getMovers(req,u,type_list!=null,tokType,type_list, rb));
		out.println("</TD></TR>");
		if (WebApp.isFeatureEnabled(Feature.RESOURCES) )
		{
			tokType=32771;
			sArray[0] = rb.getString("Resources");
			sLabel = mf.format(sArray, new StringBuffer(), null).toString();
			out.println("<TR><TH ALIGN=LEFT COLSPAN=4>" + getToggleTag("mover" + Integer.toString(tokType), sLabel,resource_list==null, true).setContent(rb.getString("Resources")) + "</TH></TR>");
			out.println("<TR><TD COLSPAN=4>");
			out.println(getMovers(req,u,resource_list!=null,tokType,resource_list,rb).toString());
			out.println("</TD></TR>");
		}
		/*
		Generate the custom tabs (if there are any).
		*/
		int iExtraFields=0;
		if (bCustomTabs)
		{
		    StringBuilder sb = renderCustomInputTabs(u, calendar_list, pp, rb, locale);
		    iExtraFields=(sb.length() > 0 ? 1:0);
		    bCustomTabs=iExtraFields > 0 && (bCustomSelected || isCustomFieldUserPreferenceAvailable(u));
		    sArray[0] = rb.getString("OtherFields");
		    sLabel = mf.format(sArray, new StringBuffer(), null).toString();
		    out.println("<TR><TH ALIGN=LEFT COLSPAN=4>" + getToggleTag("mover-1", sLabel,!bCustomTabs, true).setContent(rb.getString("OtherFields")) + "</TH></TR>"); // use -1 for the ID so it won't clash with a regular tab.
		    out.println("<TR><TD COLSPAN=4>");

		    out.println("<DIV ID=\"mover-1\" " + (bCustomTabs ? ">" : "STYLE=\"display:none;\">"));
		    if (iExtraFields>0) { out.println(sb.toString()); }
		    out.println("</DIV></TD></TR>");
		}
		out.println("<TR><TD COLSPAN=4>&nbsp;</TD></TR>");
		out.println("<TR><TH COLSPAN=4 ALIGN=LEFT>" + rb.getString("LimitTo") + "</TH></TR>");
		if (WebApp.isFeatureAvailable(Feature.RADIUS_SEARCH) && WebApp.getGeoCodingProvider()!=null)
		out.println("<tr ID=GeoSearchRow><th align=left scope=\"row\">" + rb.getString("DistanceSearch") + "</th><td colspan=3>" +
			ViewSearch.writeGeoSearchBlock(req,u,locale,rb) + "</td></tr>");
		out.println("<TR><TH ALIGN=LEFT SCOPE=\"row\"><LABEL FOR=\"txtSearch\">" + rb.getString("SearchText") + "</LABEL></TH><TD COLSPAN=3><INPUT TYPE=SEARCH ID=\"txtSearch\" NAME=\"txtSearch\" SIZE=60 VALUE=\"" + htmlEncode(sSearch) + "\" autofocus></TD></TR>");
		out.println("<TR><TH ALIGN=LEFT SCOPE=\"row\">" + rb.getString("SearchFields") + "</TH><TD COLSPAN=3>");
		out.println("<INPUT  STYLE=\"margin-left: 4em;\"  TYPE=RADIO  ID=\"opgFieldsTitle\" NAME=\"opgFields\" VALUE=\"1\"" + ((iSearchIn1 == 1) ? " CHECKED" : "" ) + "><LABEL FOR=\"opgFieldsTitle\">" + rb.getString("TitleField") + "</LABEL>");
		out.println("<INPUT STYLE=\"margin-left: 4em;\"   TYPE=RADIO ID=\"opgFieldsAll\" NAME=\"opgFields\" VALUE=\"2\"" + ((iSearchIn1 == 2) ? " CHECKED" : "" ) + "><LABEL FOR=\"opgFieldsAll\">" + rb.getString("AllFields") + "</LABEL>");
		if (WebApp.getBooleanProperty("DisplayEventID", false))  // if user wants to be able to search by event ID
		out.println("<INPUT STYLE=\"margin-left: 4em;\"  TYPE=RADIO ID=\"opgFieldsAll\" NAME=\"opgFields\" VALUE=\"3\"" + ((iSearchIn1 == 3) ? " CHECKED" : "" ) + "><LABEL FOR=\"opgFieldsAll\">" + rb.getString("EventID") + "</LABEL>");
		out.println("</TD></TR>");

		out.println("<TR><TH ALIGN=LEFT><LABEL FOR=\"IDtxtStart\">" + rb.getString("StartDate") + "</LABEL></TH>");
		DijitDateTextBoxAMD startDate = new DijitDateTextBoxAMD(sdStart, locale);
		startDate.setName("txtStart");
		out.println("\t <TD>" + startDate.toString() + "</TD>");
		out.println("\t <TH ALIGN=LEFT><LABEL FOR=\"IDtxtEnd\">" + rb.getString("EndDate") + "</LABEL></TH>");
		DijitDateTextBoxAMD endDate = new DijitDateTextBoxAMD(sdStop, locale);
		endDate.setName("txtEnd");
		out.println("\t <TD>" + endDate.toString() + "</TD>");
		out.println("</TR>");
		out.println("<TR><TD ALIGN=RIGHT COLSPAN=4><BR><INPUT TYPE=SUBMIT Name=btnSubmit Value=\"" + rb.getString("View") + "\"></TD></TR>");
		out.println("</TABLE>");
		out.println("</DIV> <!-- ASOuter -->");
		out.println("</FORM>");
		if (bTZSupport)
			if (u.checkSystemSecurity("tok_EditPrefs"))
			{
				out.println("<A HREF=\"" + (bIntegrated.booleanValue() ? "ChangePwd.html" : "ChangeAnonPrefs.html") + "\" TITLE=\"" + rb.getString("Change") + "\">");
				out.println(sTZRelativeString);
				out.println("</A><BR><BR>");
			}
			else
				out.println(sTZRelativeString + "<BR><BR>");
		if	(req.getParameter("btnSubmit")!=null)
		{
			String sError=null;
			if (vFound==null)
			{
				sError="<h3>" + rb.getString("NoSearchTermsSupplied") + "</h3>";
			}
			else
			{
				if (ViewSearch.isRadiusSearch(req))
				{
					vFound=ViewSearch.applyRadiusFilter(pp,rb,locale,vFound);
					sError=(String) req.getAttribute("RadiusFilterError");
				}
				if (vFound.isEmpty())
				{
					if (sError==null)
						sError=rb.getString("NoRecordsLabel");
				}
				else
					ViewSearch.processFound(req,out,locale, (Boolean) req.getAttribute("ShowStop"), vFound,sdStart, sdStop,calItemFormatter, bIntegrated);
			}
			if (sError!=null)
				out.println(getMessageDialog(sError,rb.getString("Notice")));
		}

		if (bIntegrated)
			out.println(UserMenu.getMenuJS(req.getSession(), rb, u));
		else
		{
			String sFooter=(String) req.getAttribute("cFooter");
			if (sFooter==null)
				sFooter=cFooter;
			if (sFooter!=null)
				out.println(getFooter(sFooter, locale,rb));
		}
		out.println(getSiteHelp(req,locale));
		if (bIntegrated)
			out.println("</DIV>");
		out.println("</BODY></HTML>");
		out.close();
	}
    
}
