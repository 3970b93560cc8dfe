package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.dates.TZConverter;
import com.MilaTor.net.URLCoderDecoder;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuserqueue;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.MapHelper;
import com.milator.cdaily.support.SocialNetworkHelper;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.threads.MailProcessingThread;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.support.xml.XMLInputTab;
import com.milator.facebook.FacebookAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

public class ViewItem extends CalServlet {
    private String cHeader=null;
    private String cFooter=null;
    
    /* (non-Javadoc)
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() {
        cHeader=getInitParameter("DefaultHeaderFile");
        cFooter=getInitParameter("DefaultFooterFile");
    }
    
    /**
     * Scale a file size to a short string followed by a space and a suffix label 
     * @param pSize the size in bytes
     * @param pLocale the user's locale
     * @return the scaled result
     */
    public static String scaleFileSize(long pSize,Locale pLocale) {
        String result=null;
        String label="";
        int labelIndex=0;
        String labels[]={"","k","MB","GB","TB","PB"};
        double nSize=pSize;
        do {
            ++labelIndex;
            nSize/=1024.0;
        } while (nSize>1024); //once the size is under 1024 this will end the loop
        label=labels[labelIndex];
        if (nSize<1) result="1"; //don't display something useless like 0MB or 0.3MB
        else if (nSize<=10) { //if we're less than ten then show one decimal place
            NumberFormat nf=NumberFormat.getInstance(pLocale);
            nf.setMaximumFractionDigits(1);
            result=nf.format(nSize);
        }
        else result=Integer.toString((int)nSize); //format as an int
        
        result=result + ' ' + label;
        return result;
    }
    
    /**
     * Handles the view item function
     * 
     * Parameters:
     * 
     * cal_item_id=n -- the item id to display
     * 
     * itemguid=s -- the item's GUID, used when cal_item_id is not given
     * 
     * from_social=1 -- if the call is from social networking, which causes headers and other stuff
     * to be displayed differently
     * 
     * detail=1 -- show as much info about the item as possible
     * 
     * dtwhen=n -- the Julian Date to view for
     * 
     * integral=1 -- when set, will ignore headers and footers and custom style sheets
     * 
     * 
     * @see com.milator.cdaily.servlet.CalServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     * @param pReq the servlet request
     * @param pRes the servlet response 
     * @throws IOException thrown by writing to pRes's output stream
     */
    public void doGet(HttpServletRequest pReq, HttpServletResponse pRes) throws IOException {
    	boolean integral = "1".equals(pReq.getParameter("integral"));
        
        User user=getUser(pReq, pRes, !integral);
        
        if (user==null) return; //no user, nothing to show
        
        ParameterParser parser=new ParameterParser(pReq,"UTF-8");
        Locale locale=getNegotiatedLocale(pReq);
        ResourceBundle res=getResourceBundle(locale);
        
        // The display timezone for this request and user
        String timezone=getDisplayTZ(pReq, user);
        TimeZone tz=TimeZone.getTimeZone(timezone);
        
        // check input parameters 
        boolean detail=parser.parameterEquals("detail", "1");
        int item_id=parser.getIntParameter("cal_item_id",-1);
        
        String itemguid=null;
        if (item_id==-1 && parser.parameterPresent("itemguid")) {
        	itemguid=parser.getStringParameter("itemguid");
        }
        
        calitem theItem=(itemguid==null) ? new calitem(item_id) : calitem.getByGUID(itemguid);
        
        if (theItem==null) return; //a good chance of this, people load items that are no 
        //longer there or change them with items that have moved around
                
        
        // Private items that do not belong to the current user may not be displayed.
        if (theItem.privacy_opts==3) {
            if (user.user_id!=theItem.owner) return;

        } 

        // now we'll check level of privacy
        boolean allowVODisplay=theItem.canUserSeeThis(user, new boolean[0]);
        if (!allowVODisplay) return;
        
        int julianDate=parser.getIntParameter("dtwhen",-1);
        
        calendar cal=new calendar(theItem.calendar_id);
        
        String style_sheet=parser.getSafeParameter("style_sheet");
        if (!checkFileExists(style_sheet,getServletContext())) style_sheet=null; //collapse to default 
        setContentType(pRes);
        setNoCache(pRes);
        PrintWriter out=getPrintWriter(pReq,pRes);
        
        Boolean isCalledFromSocialPlugIn=("1".equals(parser.getParameter("from_social")));
        
        String headerFile=cHeader; //use server wide header and footer
        String footerFile=cFooter;
        
        if (isCalledFromSocialPlugIn) {
	        if (headerFile==null) { //not set server wide
	        	headerFile=cal.header_file; //use calendar's
	        	if (headerFile==null) headerFile=WebApp.getProperty("DefaultHeaderFile");
	        }
	        
	        if (footerFile==null) { //not set server wide
	        	footerFile=cal.footer_file; //use calendar's
	        	if (footerFile==null) footerFile=WebApp.getProperty("DefaultFooterFile");
	        }
        }
              
        if (integral || headerFile==null) {
        	out.println(getHtmlTag(res.getLocale().getLanguage()));
        	out.println("<HEAD>");
        	
        	//Forces the latest rendering mode in IE
        	out.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
        	out.println(getContentType());
        	
        	if (integral) {
        		style_sheet=WebApp.getProperty("DefaultStyleSheet");
        	} else if (style_sheet==null) {
        		//if there is no style sheet from this form is there one in the calendar record?
				style_sheet=cal.style_sheet;
				if (style_sheet==null) style_sheet=WebApp.getProperty("DefaultStyleSheet");
        	}
        	
        	out.println(getCSSBlock(style_sheet, null));
        	out.println(getGeneratorMeta());
        	
        	out.println("<title>"+htmlEncode(theItem.description.replaceAll("<[^>]+>","")) + "</title>");
        	out.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />");
        	        	
        	FacebookAPI.getFacebookMeta(theItem).forEach(s -> out.println(s));
        	
        	out.println("</HEAD>");
        	out.println(getBodyTag("MHVI"));
        } else {        	
			String s=getHeader(pReq, headerFile, locale, res);
			
			//add a viewport for mobile display
			if ("1".equals(pReq.getParameter("mobile"))) s=s.replaceAll("</HEAD>",
					"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></HEAD>");

			if (isCalledFromSocialPlugIn) { //if this is called from social networking, change the title tag
					String itemText=theItem.description.replaceAll("<[^>]+>","");
					if (itemText.indexOf('$')>=0) itemText=itemText.replaceAll("\\$","\\\\\\$");
					s=s.replaceAll("(?i)<TITLE>.*</TITLE>","<title>"+htmlEncode(itemText) + "</title>");
			}
			
		
			out.println(s);
			out.println("<!--");
			out.println(getGeneratorMeta());
			out.println("-->");
			
        }
        
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
        out.println("<SCRIPT TYPE=\"text/javascript\" >");        
        out.println("var iGlobalItemID=0;");
        out.println("var dayParam="+julianDate+";");
        out.println("</SCRIPT>");
        
        pReq.setAttribute("FromSocial",isCalledFromSocialPlugIn); //because of the way this is called we can't pass this info any other way
        
		String url=WebApp.getProperty("CalendarPageURL");
		if (url==null) url=WebApp.getProperty("URLBase");
		
		pReq.setAttribute("DisplayCalendarURL",url);

        writeItemDetail(pReq,getServletContext(),parser, out, theItem, cal, locale, res, tz, detail,integral,user);
        
        // Adds a link back to the calendar
        if (isCalledFromSocialPlugIn) {
        	out.println("<BR><A HREF=\"" + url + "\">"+res.getString("ViewCalendarPlain")+"</A>");
        }
                
        if (integral) {
        	Tour tour=getTour(pReq.getSession(),user,null);
        	if (tour!=null) {
        		out.println(getDijitScriptAMD(locale));
        		out.println(tour.toString(res));
        	}
        }
        
        if (!integral && footerFile!=null) {
        	out.println(getFooter(footerFile, locale, res));
		}
        out.println(getSiteHelp(pReq, locale));

        out.println("</BODY></HTML>");
        out.close();

    }

    /**
     * Write all detail relating to event in HTML using a table 
     * @param pReq the http servlet request
     * @param pContext the servlet context
     * @param pParser the parameter parser which contains the HTTP input data
     * @param pOut the writer where the html shall be delivered
     * @param pTheItem the calendar item class we are displaying     
     * @param pCal the calendar class for the item's calendar
     * @param pLocale the user's locale
     * @param pRes the resource bundle for the window
     * @param pTZ the timezone that will be used for display
     * @param pDetail if the detailed view is set
     * @param pIntegral if the window is being used for inline display
     * @param pUser the user accessing the item
     */
    static void writeItemDetail(HttpServletRequest pReq, ServletContext pContext, ParameterParser pParser, PrintWriter pOut, calitem pTheItem, calendar pCal, Locale pLocale, ResourceBundle pRes,
            TimeZone pTZ, boolean pDetail, boolean pIntegral,User pUser) {
        int jdtShow=0;
        boolean bRecur=false;
        boolean bHasDate=pParser.parameterPresent("dtwhen");
        long checkAfter=pParser.getLongParameter("checkafter",Long.MAX_VALUE);
        boolean bUpdated= (pTheItem.last_update!=null && pTheItem.last_update.getTime()>checkAfter);
        
        Boolean isCalledFromSocialPlugIn=(Boolean) pReq.getAttribute("FromSocial"); 

        if (pTheItem.getType()!=3 && !bHasDate) bRecur=true; 
        if (pTheItem.getType()==3) {
            jdtShow=pTheItem.starting_date.getJulianDate();
        } else {
            jdtShow=pParser.getIntParameter("dtwhen",new SaneDate(pTZ,pLocale).getJulianDate());
        }
        
        if (WebApp.getBooleanProperty("EnableTZSupport")) {
            String tzite=pTheItem.tz_string;
            if (tzite==null) {
                TimeZone sTZ=WebApp.getTimeZone();
                tzite=sTZ.getID();
            }
            TZConverter tz=new TZConverter(pTZ,pLocale);
            tz.setMilitary("24".equals(WebApp.getProperty("TimeFormat","12")));
            SaneDate nowDate=new SaneDate(jdtShow);
            if (pTheItem.starting_time!=null) {
                SaneDate wdate=nowDate;
                if (pTheItem.getType()==3) wdate=pTheItem.starting_date;
                tz.convertTime(wdate, pTheItem.starting_time, tzite);
                if (pTheItem.getType()==3) pTheItem.starting_date=tz.getDate();
                pTheItem.starting_time=tz.getTimeString();
                jdtShow=tz.getDate().getJulianDate();
            } 
            if (pTheItem.ending_time!=null) {
                SaneDate wdate=nowDate;
                if (pTheItem.getType()==3) {
                    wdate=pTheItem.ending_date;
                } else if (pTheItem.duration>1) {
                    wdate.add(pTheItem.duration); //an event may end on a later day than it starts
                }
                tz.convertTime(wdate, pTheItem.ending_time, tzite);
                pTheItem.ending_time=tz.getTimeString();
                if (pTheItem.getType()==3) pTheItem.ending_date=tz.getDate(); 
            }
        }
        
        pOut.println("<DIV Class=PrintInvisible>");
        
        if (isCalledFromSocialPlugIn!=null && isCalledFromSocialPlugIn) {
        	pOut.println(CSSIcons.getLinkIcon("monthcal", (String)pReq.getAttribute("DisplayCalendarURL"), pRes.getString("ViewCalendarPlain")));
        }
        
        if (pUser.isEnabled() && pUser.user_id!=WebApp.getPublicUserID(pReq)) {
            if (pUser.checkSecurity(32768, pTheItem.calendar_id, "tok_Use") && pTheItem.canUserEditItem(pUser)) {
            	if (!bUpdated) {            	
	                MessageFormat mf=new MessageFormat(pRes.getString("EditItem"));
	                String msg=mf.format(new Object[] {htmlEncode(pTheItem.description.replaceAll("<[^>]+>",""),new StringBuffer()).toString()},new StringBuffer(),null).toString();
	                                
	                pOut.println(CSSIcons.getIcon("edit", "popInstanceOrSeries("+pTheItem.cal_item_id+"," + (((pTheItem.rec_type!=3) && bHasDate) ? jdtShow : 0) + ");"  
	                        ,msg));
            	}
            }
        } 
        if (pUser.isEnabled() && vobjectusers.checkTokenForAnyInstance(pUser.user_id, 32768, "tok_Use")) {
            pOut.println(CSSIcons.getIcon("copy", "copyEvent("+pTheItem.cal_item_id+");",pRes.getString("CopyEvent")));
        }
        
        pOut.println(CSSIcons.getIcon("print", "printCalendar();",pRes.getString("Print")));
        
        boolean enableAddThis=WebApp.getBooleanProperty("EnableAddThis", false);
        boolean publicCanSee=true; //whether the public user may see this item
        if (pUser.isEnabled()) {
        	User publicUser=WebApp.getPublicUser(pReq);
        	publicCanSee=(publicUser!=null && pTheItem.canUserSeeThis(publicUser.user_id));
        	enableAddThis&=publicCanSee; //don't make social link if public can't see         
        }
        if (bHasDate) {        	
    		if (WebApp.getBooleanProperty("EnableICalExport")) {
    		    pOut.println(CSSIcons.getLinkIcon("ical", "iCal/"+Integer.toString(pTheItem.cal_item_id)+".ics?dtwhen="+jdtShow+ (pIntegral? "&amp;integral=1" : "") ,pRes.getString("iCalExport")));
    		} 
        }
        
        if (pUser.isEnabled() || publicCanSee) { //public user can even send mail if permitted to see
            pOut.println(getMailToIcon(pUser, pTheItem, new SaneDate(jdtShow),pLocale,pRes));
        }
        if (WebApp.isFeatureAvailable(Feature.USER_REMINDERS) && pUser.checkSystemSecurity("tok_CreateReminders")) {
            pOut.println(CSSIcons.getIcon("alarm", "popReminder(" + 
                    ((pTheItem.parent_item==0) ? pTheItem.cal_item_id : pTheItem.parent_item)
                    +","+(pIntegral ? 1 : 0)+");",
                    pRes.getString("CreateEditReminders")));
        }
               
        
        //link to the item's detail page
        String refererURL = getEventDetailsLink(pTheItem, true, jdtShow) + "&amp;from_social=1";
        
        if (publicCanSee) {
	        pOut.println(CSSIcons.getLinkIcon("insert_hyperlink", 
	                refererURL,
					pRes.getString("LinkToDetails")
	                ).setAttribute("onclick","return false;")
	                );
        }

        //social network link only when the public can see the item
        if (enableAddThis) {            	
        	pOut.println(SocialNetworkHelper.getInstance(pContext,pLocale).getPageLink(refererURL,StringUtil.stripHTML(pTheItem.description)));
            
        }
                    
        pOut.println("</DIV>");
        
        // start of body
        
        pOut.println("<TABLE Class=\"MHVITable\" data-integral=\""+(pIntegral?"1":"0")+"\">");
        
        if (bUpdated) {
        	pOut.println("<TR><TH COLSPAN=2><DIV CLASS=MessageBox><H3 STYLE=\"text-align: left;\">"+pRes.getString("UpdatedRecord")+"</H3></DIV></TH></TR>");
        }        
      
        pOut.println("<TR  ID=Description ><TH SCOPE=\"row\" Class=MHVIDescription ColSpan=2 VAlign=Bottom>" + pTheItem.description + "</TH></TR>");
        if (pTheItem.parent_item>0) {
        	pOut.println("<TR ID=ParentItem><TH ALIGN=LEFT SCOPE=\"row\" Class=MHVILabel>" + pRes.getString("Parent") + "</TH>");
        	pOut.println("<TD Class=MHVIData><A HREF=\"JavaScript:popItem(" + pTheItem.parent_item  + ",-1," + pIntegral + "," + System.currentTimeMillis() +");\">"+pRes.getString("ViewParent"));
        	pOut.println("</A></TD></TR>");
        }       
        if (WebApp.getBooleanProperty("DisplayEventID",false)) { 
            pOut.println("<TR ID=CalItemID><TH ALIGN=LEFT SCOPE=\"row\">" + pRes.getString("ID") + "</TH><TD>"+pTheItem.cal_item_id + "</TD></TR>");
        }
        if (pDetail) {
        	User tUser=new User(pTheItem.owner);
        	
			if (WebApp.getLicensingModel().getMaxCalendars()!=1) {
				pOut.println("<TR ID=CalendarName><TH SCOPE=\"row\" Class=MHVILabel Align=LEFT>" + pRes.getString("Calendar") + "</TH><TD Class=MHVIData>" + pCal.name + "</TD></TR>");
        	}
        	pOut.println("<TR ID=EventType><TH SCOPE=\"row\" Class=MHVILabel Align=LEFT>" + pRes.getString("ItemType") + "</TH><TD Class=MHVIData>" + pTheItem.getItemTypeDescr() + "</TD></TR>");
        	pOut.println("<TR ID=Owner><TH SCOPE=\"row\" Class=MHVILabel Align=LEFT>" + pRes.getString("Owner") + "</TH><TD Class=MHVIData>" + tUser.toString() + "</TD></TR>");
        	
        	if (pTheItem.last_update!=null) {
        	    DateFormat df=WebApp.getDateTimeFormat(DateFormat.LONG, DateFormat.SHORT, pLocale);
        	    df.setTimeZone(pTZ);
        	    pOut.println("<TR ID=LastUpdated><TH SCOPE=\"row\" CLASS=MHVILabel ALIGN=LEFT>" + pRes.getString("LastUpdated")+ "</TH><TD Class=MHVIData>"+
        	            df.format(pTheItem.last_update)
        	            );
        	    if (!LogEntry.getEntriesForObject(32780, pTheItem.cal_item_id).isEmpty()) {        	    
        	        pOut.println(" - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(32780,"+pTheItem.cal_item_id+");\">" +pRes.getString("AuditTrail")+"</A>");
        	    }
        	    pOut.println("</TD></TR>");
        	}
        	if (!(WebApp.getBooleanProperty("ApproverMinimalism")) || isUserApprover(pUser)) { 
        		pOut.println("<TR ID=Approved><TH SCOPE=\"row\" Class=MHVILabel Align=LEFT>" + pRes.getString("Status") + "</TH><TD Class=MHVIData>" + pRes.getString((pTheItem.approved==1) ? "Approved" : "Unapproved") + "</TD></TR>");
        	}
        }
        
        //first, see if we're dealing with a 24-hour event from midnight today to midnight tomorrow. If so, show only the date of the start and confirm it does indeed start at midnight to be careful
        int crossesMidnight=0;
        
        if (pTheItem.getType()==3 && ((pTheItem.ending_date.getJulianDate()-pTheItem.starting_date.getJulianDate())==1) && (TimeUtils.parseTime(pTheItem.ending_time, pLocale)==0)) {
            crossesMidnight=1;
        }
        
        
        String sLongDateFormat = pRes.getString("LongDateFormat");
        
        if (pTheItem.getType()==3) {
            boolean sameDay=pTheItem.starting_date.equals(pTheItem.ending_date);
            StringBuilder xout=new StringBuilder(256);
            xout.append("<TR ID=StartingDate><TH SCOPE=\"ROW\" Class=MHVILabel ALIGN=Left>").append(pRes.getString(sameDay ? "Date" : "StartingDate")).append("</TH><TD Class=MHVIData>");
            xout.append(pTheItem.starting_date.toLongString(sLongDateFormat, pLocale));
            if (pTheItem.starting_time!=null) xout.append(' ').append(pTheItem.starting_time); 
            if (sameDay) {
                if (pTheItem.ending_time!=null) xout.append(" - ").append(pTheItem.ending_time);
            } else {
                xout.append("</TD></TR>\n");
                xout.append("<TR ID=EndingDate><TH SCOPE=\"row\" Class=MHVILabel ALIGN=LEFT>").append(pRes.getString("EndDate")+"</TH><TD Class=MHVIData>");
                xout.append(pTheItem.ending_date.toLongString(sLongDateFormat, pLocale));
                if (pTheItem.ending_time!=null) 
                    xout.append(' ').append(pTheItem.ending_time);
            }
            xout.append("</TD></TR>");
            pOut.println(xout.toString());
            
        } else { //recurring items
            if (pDetail) { //detailed view uses starting and ending dates specifically
                if (pTheItem.starting_date!=null) { //this is usually not null but we're being careful 
                    pOut.println("<TR ID=StartingDate><TH SCOPE=\"row\" Class=MHVILabel ALIGN=LEFT>");
                    pOut.println(pRes.getString("StartingDate"));
                    pOut.println("</TH><TD Class=MHVIData>"+pTheItem.starting_date.toLongString(sLongDateFormat,pLocale) + "</TD></TR>");
                } 
                if (pTheItem.ending_date!=null && !pTheItem.ending_date.equals(pTheItem.starting_date) && crossesMidnight==0) {
                    pOut.println("<TR ID=EndingDate><TH SCOPE=\"row\" Class=MHVILabel ALIGN=LEFT>"+pRes.getString("EndDate")+"</TH><TD Class=MHVIData>"+pTheItem.ending_date.toLongString(sLongDateFormat, pLocale)+"</TD></TR>");
                }
                
            } else { //we're not detailed view, show the appropriate date if we have one
                if (bHasDate) { //show a single date, or maybe more than one if it has a duration
                    SaneDate sd=new SaneDate(jdtShow);
                    pOut.println("<TR><TH SCOPE=\"row\" Class=MHVILabel ALIGN=LEFT>");
                    pOut.println(pRes.getString("Date"));
                    pOut.println("</TH><TD Class=MHVIData>"+sd.toLongString(sLongDateFormat, pLocale) + (pTheItem.duration>1 ? " - " + new SaneDate(sd.getJulianDate()+pTheItem.duration-1).toLongString(sLongDateFormat,pLocale) :"") + "</TD></TR>");

                }
                
            }
            
            if (pTheItem.starting_time!=null) { 
                pOut.println("<TR ID=StartTime><TH SCOPE=\"row\" Class=MHVILabel Align=Left>"+pRes.getString("Time")+"</TH><TD Class=MHVIData>" + pTheItem.starting_time);
                if (pTheItem.ending_time!=null && crossesMidnight==0) pOut.println("&nbsp;-&nbsp;" + pTheItem.ending_time);
                pOut.println("</TD></TR>");
            }
                        
            if (pDetail || bRecur) {            
                pOut.println("<TR ID=RecurrencePattern><TH SCOPE=\"row\" Class=MHVILabel Align=Left VAlign=Top>"+pRes.getString("Recurrence")+"</TH><TD Class=MHVIData>" + pTheItem.getRecurrenceDescription(pLocale,pRes) + "</TD></TR>");            
            }           
        }
        
        if (pTheItem.contact_name!=null || pTheItem.contact_info!=null) {
            pOut.println("<TR ID=Contact><TH ID=IDContact SCOPE=\"row\" Class=MHVILabel Align=Left VAlign=Top>"+pRes.getString("Contact")+"</TH><TD Class=MHVIData>");
            pOut.println(pTheItem.getContactInfoHtml() + "</TD></TR>");
        }
        if (pTheItem.add_info_url!=null) {            
            String url=pTheItem.add_info_url;
            if (url.startsWith("www.")) url="http://" + url; //this shouldn't be made anyway, but we'll deal with existing data
            //scheme http ftp https, etc.
            boolean isURL=true;
            if (!(url.startsWith("http:") || url.startsWith("ftp:") || url.startsWith("https:") || (url.charAt(0)=='/') || url.startsWith("mailto:") ||url.startsWith("ical:") ||
                url.startsWith("webcal:") || url.startsWith("rss:") || url.startsWith("file:") || url.startsWith("news:") || url.startsWith("nntp:") || url.startsWith("telnet:")
                    )) isURL=false;
            pOut.println("<TR ID=AddlInfo><TH SCOPE=\"row\" Class=MHVILabel Align=Left>"+pRes.getString("AddlInfo")+"</TH><TD Class=MHVIData>");
            if (isURL) {
                if (url.startsWith("mailto:")) {
                    String popsub=htmlEncode(pTheItem.description.replaceAll("<[^>]+>",""),new StringBuffer()).toString();                    
                    pOut.println("<A TARGET=_BLANK HREF=\"" + htmlEncode(url,new StringBuffer()).toString() + "?Subject=" + popsub + "\">"+htmlEncode(pTheItem.add_info_url,new StringBuffer()).toString()+"</A>");
                } else {
                    pOut.println("<A TARGET=_BLANK HREF=\"" + htmlEncode(url,new StringBuffer()).toString() + "\">"+htmlEncode(pTheItem.add_info_url,new StringBuffer()).toString()+"</A>");                    
                }
            } else {
                //not a URL, check for an email address
                if (pTheItem.add_info_url.indexOf("@")>0) {
                    //likely an email address, make clickable
                    //use the description without html as the subject
                    String subject=htmlEncode(pTheItem.description.replaceAll("<[^>]+>",""),new StringBuffer()).toString();
                    if (subject.indexOf('$')>=0) subject=subject.replaceAll("\\$","\\\\\\$");
                    String body=htmlEncode(pTheItem.add_info_url,new StringBuffer()).toString().replaceAll("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}","<A HREF=\"mailto:$0?Subject="+ subject+"\">$0</A>");
                    
                    pOut.println(body);
                    
                } else {
                    pOut.println(htmlEncode(pTheItem.add_info_url,new StringBuffer()).toString());
                }
            }
            pOut.println("</TD></TR>");
        }
        
        
        List imagelist=null;
        if (WebApp.getBooleanProperty("EnableAttachments")) {
            //if there are image attachments we'll place them in a separate array and inline them at the end
            
            imagelist=new ArrayList();
            Vector attachments=pTheItem.getAttachments();
            if (attachments.size()>0) {
                boolean bFirstRow=true;
                Enumeration e=attachments.elements();
                while (e.hasMoreElements()) {
                    calitemattachments ca=(calitemattachments) e.nextElement();
                    attachments at=ca.getAttachment();                    
                    if (at.mime_type.startsWith("image/")) {
                        imagelist.add(ca);
                        continue;
                    } else if ("text/url".equals(at.mime_type)) {
                        String url=ca.file_name.toLowerCase();
                        if (url.endsWith(".jpg") || url.endsWith(".gif") || url.endsWith(".png")) {
                            imagelist.add(ca);
                            continue;
                        }
                    }
                    if (bFirstRow) {
                        pOut.println("<TR ID=Attachments><TH VALIGN=TOP ALIGN=LEFT>"+pRes.getString("Attachments")+"</TH><TD>");
                        bFirstRow=false;
                    }
                    
                    if ("text/url".equals(at.mime_type)) {
                        String attHref=at.file_name.matches("(?is)(https?|ftp|mailto|ical|webcal|rss|file|news|nntp|telnet):.*|/.*") ? htmlEncode(at.file_name,new StringBuffer()).toString() : "#";
                        pOut.println("<TR><TH COLSPAN=3>" + pRes.getString("URL") + "</TH></TR><TR><TD COLSPAN=3><A HREF=\""+ attHref + "\" TARGET=_BLANKATTACH>" + htmlEncode(at.file_name,new StringBuffer()).toString()+"</A></TD>");
                    } else {
                        String webIconPath="";
                        String outimg=null;              
                        if (at.getThumbnailName()==null) {
                            //we'll use the appropriate icon
                            webIconPath=CalHelper.getMimeTypeIcon(at.mime_type,pRes);
                            if (webIconPath!=null) {
                                outimg="<img class=\"AttachmentIcon\" src=\"" + webIconPath + "\" style=\"height: 48px; width: 48px; margin-right: 16px;\">";
                            }
                        } else {
                            outimg="<img src=\"attachments/"+Integer.toString(at.attachment_id)+"/" + Integer.toString(pTheItem.cal_item_id)+"/" + "thumbnail.jpg" + "\"><br>";                          
                        }
                        String href = "<a type=\"" + at.mime_type + "\" style=\"text-decoration: underline;\" href=\"attachments/"+Integer.toString(at.attachment_id)+"/" + Integer.toString(pTheItem.cal_item_id) + "/" + StringUtil.encodeURLComponent(at.file_name) + "\"" +
                        " title=\"" + pRes.getString("OpenFile") + "\">" ;
                        
                        href += ((outimg!=null) ? outimg : "") + htmlEncode(ca.file_name,new StringBuffer()).toString() + "</a> ";
                        
                        href+=scaleFileSize(at.file_size, pLocale) + "<br>" + CalHelper.getMimeTypeLabel(at.mime_type,pRes);
                        pOut.println(href);                                             
                    }

                    pOut.println("<br><br>");
                    
                    if (ca.description!=null) pOut.println(ca.description + "<br><br>");
                }
                if (!bFirstRow) pOut.println("</TD></TR>");
            }
        }
        
        if (pTheItem.location_id!=null) {
            location ld=new location(pTheItem.location_id);
            pOut.println("<tr ID=Location><th scope=\"row\" class=\"MHVILabel\" align=\"left\" valign=\"top\">"+pRes.getString("Location")+"</th><td class=MHVIData>"+ld.getCompleteLocationString());
            if (MapHelper.isMappable(ld)) pOut.println(" - "+MapHelper.getMapLink(ld, pRes));
            pOut.println("</td></tr>");
        }
       
        Vector resources=pTheItem.getResourcesUserCanSee(pUser.user_id);        
        if (resources.size()>0) {
            String type=null;
            for (int i=0;i<resources.size();i++) {
                calitemresource r=(calitemresource) resources.elementAt(i);
                if (!(r.type_description.equals(type))) {
                    if (type!=null) pOut.println("</TD></TR>");                                    
                    type=r.type_description;
                    pOut.println("<TR ID=\"Resources"+type+"\"><TH SCOPE=\"row\" Class=MHVILabel Align=Left VAlign=Top>"+type+"</TH><TD Class=MHVIData>");
                }
                if (r.approved==0) pOut.println("<SPAN CLASS=\"UnapprovedResource\">");
                pOut.println(r.toString());                
                if (r.approved==0) pOut.println("</SPAN>");
                
                pOut.println("<BR>");
                
                if (WebApp.getBooleanProperty("ShowResourceDescriptions")) {
                    //add the resource record for it's description
                    resource r2=new resource(r.resource_id);
                    if (r2.description!=null) {
                        pOut.println("<DIV CLASS=MHVIResourceDescription>");
                        MHBuffer x=new MHBuffer(r2.description);
                        if (!WebApp.getBooleanProperty("Security.AllowJavascript")) {
                            x.replace("\n", "<BR>\n");
                        }
                        pOut.println(x.toString());                    
                        pOut.println("</DIV>");
                    }
                }
            }
            pOut.println("</TD></TR>");
        }
        
        if (pDetail || bRecur) {
	        Vector recs=pTheItem.getExceptions();
	        if (recs.size()>0) {
	            pOut.println("<TR ID=SpecificDates><TH SCOPE=\"row\" Class=MHVILabel Align=Left VAlign=TOP>"+pRes.getString((pTheItem.getType()==4) ? "SpecificDates" : "ExceptionDates")+"</TH><TD Class=MHVIData Colspan=2>");
	            Enumeration e=recs.elements();
	            int before=Integer.MIN_VALUE;
	            if (!pDetail) {
	                SaneDate sd=new SaneDate(pTZ,pLocale);
	                before=sd.getJulianDate();
	            }
	            while (e.hasMoreElements()) {
	                SaneDate sd=(SaneDate) e.nextElement();
	                if (sd.getJulianDate()>=before) {
	                    pOut.println(sd.toLongString(pRes.getString("LongDateFormat"), pLocale) + "<BR>");
	                }
	            }
	            pOut.println("</TD></TR>");
	        }
        }
        
        
        if (WebApp.isFeatureEnabled(com.milator.cdaily.support.licensing.Feature.CUSTOM_FIELDS) && (pTheItem.xml_data!=null)) {
            List l=caltabs.getItemsForCalendar(pTheItem.calendar_id);
            Set used=new HashSet();
            Properties xmlData=pTheItem.getXMLTabData();
            for (int i=0;xmlData!=null && l!=null && i<l.size();i++) {
                caltabs ct=(caltabs) l.get(i);
                XMLInputTab tab=new XMLInputTab(ct.xml_doc);
                
                boolean bGroup="yes".equals(XMLBase.getAttributeValue(tab.getTabNode(),"GroupFields","no"));
                List fields;
                if (pIntegral) {
                    fields=tab.getFields(null);
                } else {
                    fields=tab.getFields(Boolean.TRUE);
                }   
                if (bGroup) {
                    pOut.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
                    pOut.println("<TR><TH Class=CustomTabHeading COLSPAN=2>"+tab.getCaption()+"</TH></TR>");
                }
                
                for (int j=0;j<fields.size();j++) {
                    Node n=(Node) fields.get(j);
                    String dataType=XMLBase.getAttributeValue(n,"Datatype");
                    String caption=XMLBase.getNodeText(XMLBase.getElementNode(n, "Caption"));
                    String dbfield=XMLBase.getNodeText(XMLBase.getElementNode(n, "Name"));
                    String cssClass=XMLBase.getNodeText(XMLBase.getElementNode(n, "CSSDisplayClass"));
                    
                    String data=xmlData.getProperty(dbfield);
                    
                    if (data!=null) {
                        data=htmlEncode(data,new StringBuffer()).toString();
                        String href="url".equals(dataType) && isScriptURL(data) ? "" : data;
                        if (!bGroup) {
                            if (used.contains(dbfield)) continue;
                            else used.add(dbfield);
                        }
                        pOut.println("<TR><TH SCOPE=\"ROW\" CLASS=MHVILabel ALIGN=LEFT VALIGN=TOP>"+caption+"</TH><TD>");
                        if ("url".equals(dataType)) {
                            pOut.println("<A " + (cssClass==null ? "" : "CLASS=\"" + cssClass +"\"") + " ID=\"IDCustom"+dbfield+"\" TARGET=\"_C"+dbfield+System.currentTimeMillis()+"\" HREF=\""+href+"\">"+data+"</A>");                           
                        } else if("smtpaddress".equals(dataType)) {
                            pOut.println("<A " + (cssClass==null ? "" : "CLASS=\"" + cssClass +"\"")+ " ID=\"IDCustom"+dbfield+"\" TARGET=\"_C"+dbfield+System.currentTimeMillis()+"\" HREF=\"mailto:"+data+"\">"+data+"</A>");
                        } else {
                            if (cssClass==null) 
                                pOut.println(data);
                            else
                                pOut.println("<SPAN CLASS=\"" + cssClass +"\">"+data+"</SPAN>");
                        }
                        pOut.println("</TD></TR>"); 
                    }
                }
                
                if (bGroup) {
                    pOut.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
                }
            }
        } 
        
        if (imagelist!=null && !imagelist.isEmpty()) {
            pOut.println("<tr><th>&nbsp;</td><td>");
            for (Iterator i=imagelist.iterator();i.hasNext();) {
                calitemattachments ca=(calitemattachments)i.next();
                attachments at=ca.getAttachment();
                StringBuffer sbuff=new StringBuffer(256);
                sbuff.append("<img class=MHVLImg border=0 src=\"");
                if (!"text/url".equals(at.mime_type)) sbuff.append("attachments/").append(at.attachment_id).append('/').append(pTheItem.cal_item_id).append('/');
                sbuff.append(ca.file_name).append("?"+"thumbnail=y\"");
                if (ca.description!=null) htmlEncode(ca.description,sbuff.append(" alt=\"")).append('"');
                at.getThumbHeightWidth(sbuff,450);
                sbuff.append("><br>");
                pOut.println(sbuff.toString());
            }
            pOut.println("</td></tr>");
        }
        
        if (pTheItem.long_description!=null) {
            //turn URLs at the start of a line into links
            MHBuffer sout = new MHBuffer(makeUrlsLinks(pTheItem.long_description));
           
            if (!WebApp.getBooleanProperty("Security.AllowJavascript")) {
                //If rich text support is enabled, don't produce these tags. If it's not enabled, don't erase existing <br> tags.
                if (!WebApp.getBooleanProperty("EnableRichText") && sout.indexOf("<br")<0 && sout.indexOf("<BR")<0 && sout.indexOf("<p")<0 && sout.indexOf("<P")<0) {            
                    sout.replace("\n", "<BR>\n"); //allow for line breaks in text fields 
                }
            }
            pOut.println("<TR><TH SCOPE=\"row\" Class=MHVILabel VAlign=Top Align=Left>"+pRes.getString("Description")+"</TH><TD Class=MHVIData>"+sout.toString()+"</TD></TR>");
        } 
        if (pIntegral && pTheItem.internal_notes!=null) {
            MHBuffer sout=new MHBuffer(pTheItem.internal_notes);
            sout.replace("\n", "<br>\n");
            pOut.println("<tr><th scope=\"row\" class=MHVILabel valign=top align=left>"+pRes.getString("InternalNotes")+"</th><td class=MHVIData ID=IDCDInternalNotes>"+sout.toString()+"</td></tr>");
        }
        pOut.println("</TABLE>");
    }

    /**
     * Handles POST the same way as GET
     * 
     * @param pReq the servlet request
     * @param pRes the servlet response
     * @throws IOException If there is a problem
     */
    public void doPost(HttpServletRequest pReq, HttpServletResponse pRes) throws IOException {
        doGet(pReq,pRes);
    }
    
    
    /** 
     * Return an icon with a mailto link to create a message against an item
     * @param pUser the user that is logged on
     * @param pItem the item
     * @param pEventDate for regular calendar items, which date is this
     * @param pLocale the user's locale
     * @param pRes the resource bundle for text.
     * @return a CSSIcon for the invite others option
     */
    public static CSSIcons.CSSIcon getMailToIcon(User pUser, calitem pItem, SaneDate pEventDate, Locale pLocale,ResourceBundle pRes) {
        //thread is used for functions we want to share            
        MailProcessingThread mailThread=new MailProcessingThread();
        mailThread.setResourceBundle(pRes);
        
        notificationqueue x=new notificationqueue();
        if (pUser.isEnabled())
            x.operator_id=pUser.user_id;
        else
            x.operator_id=pItem.owner; //we need somebody for this -- it might not matter
        x.entry_date=new SaneDate();
        x.cal_item_id=pItem.cal_item_id;
        x.description=pItem.description;
        x.entry_type=3; 
        notuserqueue nuq=new notuserqueue();
        nuq.effective_date=pEventDate;
        nuq.n_user_id=notificationuser.getByUser(pUser.user_id).n_user_id;
        nuq.ref_type=0;
        
        MessageFormat mf=new MessageFormat(CalHelper.getResourceText("/templates", "NotifyInvite", pLocale, WebApp.getServletContext(), pRes));
        String body=mf.format(mailThread.getSubArray(x, pLocale, pEventDate, nuq), new StringBuffer(),null).toString();
        
        CSSIcons.CSSIcon icon=CSSIcons.getLinkIcon("mail", 
                "mailto:?subject="+ URLCoderDecoder.encode(pItem.description.replaceAll("<[^>]+>","")).replaceAll("\\+","%20") +
                "&body="+URLCoderDecoder.encode(body).replaceAll("\\+"," ")
                , pRes.getString("InviteOthers")
                );
        
        return icon;

    }
    
    /**
     * Returns true when the user has permission to approve resources or calendar items
     * @param pUser the user we're checking
     * @return true if the user can approve
     */
    private static boolean isUserApprover(User pUser) {
        return vobjectusers.checkTokenForAnyInstance(pUser.user_id, "Calendar", "tok_Approve") ||
        vobjectusers.checkTokenForAnyInstance(pUser.user_id, "Resources", "tok_Approve") ;
    }
    
    /**
     * Runs through input text and forms links out of any URLs found at the start of a line.
     * The link target and text are HTML encoded
     * @param pInput the text to process
     * @return the transformed text
     */
    protected static String makeUrlsLinks(String pInput) {
        if (pInput==null) return null;
        //leave text that already contains links alone
        if (pInput.indexOf("<A")>=0 || pInput.indexOf("<a")>=0) return pInput;
        //can't use StringUtil here since we need to HTML encode the anchor what it references
        //this is treated like a line input so don't allow any URL that includes a space
        StringBuffer output=new StringBuffer(pInput.length()<<2); //multiply length by 4
        StringReader rin=new StringReader(pInput);
        BufferedReader in=new BufferedReader(rin);
        int linksmade=0;
        long timestamp=System.currentTimeMillis();
        try {
            String line;
            while ((line=in.readLine())!=null) {
                //for now this will only grab the text when it starts on the beginning of a line
                if (line.startsWith("http://") || line.startsWith("https://") || line.startsWith("ftp://")|| line.startsWith("webcal://")) {
                    if (line.indexOf(' ')>0) { //URL can't have a space in them                        
                        output.append(line);
                    } else {
                        boolean needsBR=false;
                        //see if it's been followed by an HTML break
                        String url=line;
                        if (url.endsWith("<BR>") || url.endsWith("<br>")) { 
                            url=url.substring(0, line.length()-4);
                            needsBR=true;
                        } else if (url.endsWith("<br/>")) {
                            url=url.substring(0, line.length()-5);
                            needsBR=true;
                        }
                        output.append("<A HREF=\"");
                        htmlEncode(url,output);
                        output.append("\" TARGET=_").append(timestamp).append('_').append(linksmade++).append('>');
                        if (url.length()>60) {
                            htmlEncode(url.substring(0,59)+"...",output);
                        } else {
                            htmlEncode(url,output);
                        }
                        output.append("</A>");
                        if (needsBR) output.append("<BR>");
                    }
                } else output.append(line);
                output.append('\n');
            }
            in.close();
            rin.close();
        } catch (IOException e) {
            //we're able to just return the original 
            return pInput;
        } 
          
        if (linksmade==0) return pInput;
        return output.toString();
    }


	
}
