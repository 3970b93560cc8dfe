package com.milator.cdaily.servlet;

import com.MilaTor.av.VirusScanException;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.MimeTypeDB;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.mimetypes;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.security.EventSeverity;
import com.milator.security.ReportedSecurityException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class AttachmentProcessor extends CalServlet
{

	private static final boolean DEBUG = false;
	
	@Override
    public void doGet( HttpServletRequest req, HttpServletResponse res) throws IOException 
	{
		User user = getUser(req, res, WebApp.getBooleanProperty("AllowAnonymousAttachments", false) );
		if( user == null )
			return;
		
		// set the content type
		setContentType(res);
		setNoCache(res);
		
		// get the locale into a variable
		Locale loc = getNegotiatedLocale(req);
		ResourceBundle rs = getResourceBundle(loc);
	    PrintWriter out = getPrintWriter(req, res);

	    HttpSession session = req.getSession();
	    
	    // determine whether this request was forwarded from the non-multipart post
	    boolean isStandardForm = "TRUE".equals(req.getAttribute("STANDARDFORM"));
	    
	    DropdownMaker calendars = new DropdownMaker(); 
	    DropdownMaker mimetypes = new DropdownMaker();
	    
	    calendars.setName("AttSearchCalendar_ID");
	    calendars.addOption(-1, rs.getString("Any"));
	    calendars.addAll(calendar.getItemsUserCanSee(user.user_id));
	    
	    mimetypes.setName("cbFileType");
	    mimetypes.addOption("", rs.getString("Any"));
	    // add all the mime types.
	    Vector<com.milator.cdaily.business.mimetypes> itemslist = com.milator.cdaily.business.mimetypes.getItems();
	    for( com.milator.cdaily.business.mimetypes mt : itemslist)
	    {
	    	mt.setLongName( CalHelper.getMimeTypeLabel(mt.mime_type, rs) );
	    } // end for( mt )
	    
	    Collections.sort(itemslist);
	    
	    for( com.milator.cdaily.business.mimetypes mt : itemslist)
	    {
	    	mimetypes.addOption(mt.mime_type,  mt.getLongName() );
	    } // end for( mt )
	    
	    out.println( this.getHtml5Tag(rs.getLocale().getLanguage()));
	    out.println( this.getHeadBlock(rs.getString("AddAttachment"), this.getDijitCSS()));
   
	    out.println( this.getBodyTag("plain"));
	    out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
	    
	    out.println( this.getDijitScriptAMD(loc, "dijit/layout/ContentPane",  
	    	"dijit/layout/TabContainer"));
	    out.println("");
		out.println("<div ID=IDTContainer style=\"width: 100%; height: 420px;\" data-dojo-type=\"dijit/layout/TabContainer\" tabStrip=\"true\">\n" );
		
		// the first page
		out.println("\t<div data-dojo-type=\"dijit/layout/ContentPane\" title=\"" + rs.getString("AddNewFile") +"\">\n" );
		out.println("<FORM ENCTYPE=\"multipart/form-data\" NAME=\"frmAttachments\" METHOD=\"Post\" Action=\"AttachmentProcessor.html\">\n" );
	    
		boolean isMultipart = ServletFileUpload.isMultipartContent(req);
		ParameterParser p = null;

		String frameid = null;
	    if( isMultipart )
	    {
	    	// need to get the frameid from the request attributes
	    	frameid = (String) req.getAttribute("frameid");
	    }
	    else 
	    {
		    p = new ParameterParser(req, "UTF-8");
	    	frameid = p.getParameter("frameid");
	    }
	    
	    if( frameid != null)
	    	out.println("   <input type=hidden name=frameid value=\"" + escapeAttribute(frameid) +"\">");
	    
	    //
	    // form for new file
	    //
	    out.println("\t<TABLE CLASS=FormWrapper>");
	    
	    // title
	    out.println("<TR><TH Class=Title>" + rs.getString("AddNewFile") +
	    		"<DIV Class=IconContainer>" +
	    		CSSIcons.getIcon("process", "document.getElementById('IDbtnSubmit').click();", rs.getString("Submit")) +
	    		getCssHelpLink("AddNewFile.htm", CSSIcons.ICONSIZE_NORMAL, rs) + 
	    		"</DIV></TH></TR>");
	    
	    // controls - row 1
	    out.println("<TR><TD><TABLE Class=WrappedForm>\n");
	    out.println("\t<TR><TH><LABEL FOR=IDuplFile>" + rs.getString("FileName") + "</LABEL></TH><TD><INPUT TYPE=FILE multiple NAME=uplFile ID=IDuplFile></TD></TR>");
	    out.println( "\t<TR><TH COLSPAN=2>" + rs.getString("Or") + "</TH></TR>");
	    out.println( "\t<TR><TH><LABEL FOR=IDURL>" + rs.getString("URL") + "</LABEL></TH><TD><INPUT size=70 TYPE=URL NAME=url ID=IDURL></TD></TR>");
	    out.println("\t</TABLE></TD></TR><TR><TH CLASS=Controls><INPUT ID=IDbtnSubmit TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + rs.getString("Submit") + "\"> " + 
	    		"<INPUT onclick=\"window.close();\" TYPE=BUTTON NAME=btnClose VALUE=\"" + rs.getString("Close") +"\"></TH></TR>");
	    out.println("\t</TABLE>\n</FORM>\n");
	    
	    out.println("\t</div>\n");

	    StringBuilder additionalTabs = new StringBuilder(3 * 1024); 
	    if( isStandardForm)
	    {
	    	// see if we have search results
	    	if( p.parameterEquals("btnSubmit", rs.getString("Search"))  )
	    	{
	    		// get formatters.
	    		DateFormat formatter = WebApp.getDateTimeFormat(DateFormat.MEDIUM,  DateFormat.MEDIUM, loc) ;
	    	    formatter.setTimeZone( TimeZone.getTimeZone(getDisplayTZ(req, user)));
	    	    NumberFormat nformat = NumberFormat.getInstance(loc);
	    		
	    		// construct SQL and search if we were asked to
	    		String mimeType = valueOrNull( req.getParameter("cbFileType")); 
	    		// if search including wildcard delimiters.
	    		String filenamePattern = p.getParameter("AttSearchText");
	    		if( filenamePattern != null )
	    			filenamePattern += "%";
	    		
	    		int cal_id = p.getIntParameter("AttSearchCalendar_ID");
	    		
	    		Vector<attachments> items = attachments.searchForFiles(cal_id, mimeType, filenamePattern, user.user_id);
	    		if( items.isEmpty())
	    		{
	    			out.println("<SCRIPT TYPE=text/javascript>");
	    			out.println("function statemsg() {\n\n alert('"+ rs.getString("NoRecordsLabel")+"');\n }");
	    			out.println("attachEventListener(window,'load',statemsg);");
	    			out.println("</SCRIPT>");
	    		}
	    		else
	    		{

	    			additionalTabs.append("<div onClose=\"dijit.registry.byId('IDTContainer').selectChild(dijit.registry.byId('IDSearchTab')); return true; \"" +		    				
	    					" selected=\"true\" closable=\"true\" data-dojo-type=\"dijit/layout/ContentPane\" title=\"" + rs.getString("SearchResults") +"\">\n");
	    		    additionalTabs.append("<FORM METHOD=\"POST\" Action=\"AttachmentProcessor.html\">");
	    		    
	    		    if( frameid != null )
	    		    	additionalTabs.append("\n<input type=hidden name=frameid value=\"" + escapeAttribute(frameid) +"\">\n");
	    	        
	    		    additionalTabs.append("<TABLE Class=FormWrapper>" +
	    		    		"<TR><TD><TABLE CLASS=WrappedForm>" +
	    		    		// table headers
	    		    		"<TR><TH>" + rs.getString("Add") + "</TH><TH>" + 
	    		    			rs.getString("Name") + "</TH><TH>" + 
	    		    			rs.getString("FileSize") + "</TH><TH>" + 
	    		    			rs.getString("DateUploaded") + "</TH><TH>" + 
	    		    			rs.getString("FileType") + 
	    		    			"</TH></TR>" );
	    	        
	    		    // table items.
	    	        com.milator.cdaily.business.attachments att;
	    	        String mimeTypeString;
	    	        for(int ii=0, jj=items.size(); ii < jj; ii++)
	    	        {
	    	            att = items.elementAt(ii); 
	    	            mimeTypeString = CalHelper.getMimeTypeLabel(att.mime_type, rs);
	    	            // present in a row
	    	            additionalTabs.append("<TR><TD STYLE=\"vertical-align: top;\"><INPUT TYPE=CHECKBOX NAME=attachments VALUE=\"" + 
	    	            	Integer.toString(att.attachment_id) + "\"></TD>");
	    	            if( "text/url".equals(att.mime_type))
	    	            {
	    	                additionalTabs.append("<TD><A HREF=\"" + safeLinkTarget(att.file_name) + "\" TARGET=_BLANKATTACH>" + escapeAttribute(att.file_name) + "</A></TD>");
	    	            } // end if URL
	    	            else
	    	            {
	    	                additionalTabs.append("<TD>");
	    	                additionalTabs.append(escapeAttribute(att.file_name));
	    	                additionalTabs.append("<BR><A HREF=\"attachments/" + Integer.toString(att.attachment_id) + "/" + escapeAttribute(att.file_name));
	    	                additionalTabs.append( "\"><FONT SIZE=-2>" + rs.getString("OpenFile") +"</FONT></A>");
	    	                additionalTabs.append( "</TD>");
	    	            } // end else - not URL
	    	            additionalTabs.append("<TD STYLE=\"vertical-align: top; text-align: right;\">" + nformat.format(att.file_size) + "</TD>");
	    	            additionalTabs.append("<TD  STYLE=\"vertical-align: top;\">" + formatter.format(att.date_uploaded) + "</TD>");
	    	            additionalTabs.append("<TD STYLE=\"vertical-align: top;\">" + mimeTypeString + "</TD></TR>");
	    	            // second row, for a description
	    	            if( att.def_description != null )
	    	            {
	    	                additionalTabs.append("<TR><TD>&nbsp;</TD>" +
	    	                		"<TD STYLE=\"vertical-align: top;\"><FONT SIZE=-2>" + rs.getString("Description") + "</FONT><BR>" + 
	    	                		escapeAttribute(att.def_description) + "</TD></TR>");
	    	            } // end if def_description != null

	    	        } // end for 
	    			additionalTabs.append("</TABLE><TD></TR><TR><TH Class=Controls><INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + rs.getString("AddFiles") +"\"></TH></TR>");
	    			additionalTabs.append("</TABLE>");
	    			additionalTabs.append("</FORM>");
	    			additionalTabs.append("</div>");
	    		} // end if there were results.
	    		
	    	} // end if it was search
	    } // enf if standard form
	    
	    //
	    // Now the second tab, 'search for an existing file
	    //
	    out.println("\t<div ID=IDSearchTab " + ((isStandardForm && additionalTabs.length() == 0) ? (" selected=\"true\" ") : "") + 
	    		"data-dojo-type=\"dijit/layout/ContentPane\" title=\"" + rs.getString("AddExistingFile") +"\">\n" );
	    
	    out.println("\t<FORM NAME=\"frmSearchAttachments\" METHOD=\"Post\" Action=\"AttachmentProcessor.html\">\n" );
	    
	    if( frameid != null)
	    	out.println("   <input type=hidden name=frameid value=\"" + escapeAttribute(frameid) +"\">");
		// search form
	    out.println("\t<TABLE CLASS=FormWrapper>");
	    // title & add link.
	    out.println("<TR><TH Class=Title>" + rs.getString("AddExistingFile") + 
	    		"<DIV Class=IconContainer>" + 
	    		CSSIcons.getIcon("search", "document.getElementById('IDbtnSearch').click();", rs.getString("Search")) + getCssHelpLink("AddExistingFile.htm", CSSIcons.ICONSIZE_NORMAL, rs) +
	    		"</DIV></TH></TR>");
	    
	    // controls
		out.println("<TR><TD><TABLE Class=WrappedForm>\n");
	    out.println( "\t<TR><TH><LABEL FOR=IDcbFileType>" + rs.getString("FileType") + "</LABEL></TH><TD>" + mimetypes.toString() + "</TD></TR>" );
	    out.println( "\t<TR><TH><LABEL FOR=IDAttSearchCalendar_ID>" + rs.getString("Calendar") + "</LABEL></TH><TD>" + calendars.toString() + "</TD></TR>" );
	    out.println("\t<TR><TH><LABEL FOR=IDSearchAtt>" + rs.getString("NameStarts") + "</LABEL></TH><TD><INPUT size=16 TYPE=SEARCH NAME=AttSearchText ID=IDSearchAtt></TD></TR>");
	    
	    out.println("\t</TABLE></TD></TR><TR><TH CLASS=Controls><INPUT ID=IDbtnSearch TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + rs.getString("Search") + "\"> " + 
	    		"<INPUT onclick=\"window.close();\" TYPE=BUTTON NAME=btnClose VALUE=\"" + rs.getString("Close") +"\"></TH></TR>");
	    out.println("\t</TABLE>\n</FORM>\n");
	    
	    out.println("\t</div>");
	    
	    // add the additional pages (if given)
	    out.println( additionalTabs.toString());
	    
	    // all done with the tabs.
		out.println("</div>\n");
		
		// check and see if attachments were added by another method.
		// this is stored in the session so we can callopener.refreshAttachments in multiple calls to the servlet
		List<attachments> addedAttachments = null;
		synchronized( session ) 
		{
			addedAttachments = (List<attachments>) session.getAttribute("AddedAttachments");
		} // end session-synch
		
		// if they exist and this was a post request then 
		// we alert the user with the list of attachments added and then
		// call refresh on the opener window.
		if( isPostRequest(req) && addedAttachments != null && !addedAttachments.isEmpty())
		{
		    out.println("<SCRIPT TYPE=text/javascript>");
		    MessageFormat form = new MessageFormat(rs.getString("FilesAdded"));
		    out.println("require(['dojo/ready'],function(ready){");
		    out.println("ready(function(){ ");
		    out.println( "   alert('" +
		    		form.format(new Object[] { Integer.toString(addedAttachments.size()), rs.getString("Event")}, new StringBuffer(), null) +
		    		"'); ");

		    // look to see if the calling page set the document.domain
		    if( frameid != null )
		    {
		    	String fqdomain = req.getServerName();
		    	if( fqdomain.indexOf('.') > 0 )
		    	{
		    		String domain = fqdomain.substring( fqdomain.indexOf('.') + 1);
		    		
		    		if( !"milator.com".equalsIgnoreCase(domain) )
		    			out.println("document.domain='" + domain + "';");
		    	} // end if fqdomain string had a period
		    } // end if FRAMEID was set.
		    
			// on completion call refresh
			out.println("   window.opener.refreshAttachments();");
			out.println("   });");
			out.println("});");
			out.println("</SCRIPT>");
		} // end if Post Request and there were added attachments
		out.println("</BODY></HTML>");
        out.close(); 
        
	}
	
	/**
	 * handle POST requests (the submit actions)
	 * there are two for submit and search.
	 */
    public void doPost( HttpServletRequest req, HttpServletResponse res ) throws IOException 
	{
		User user = getUser(req, res, WebApp.getBooleanProperty("AllowAnonymousAttachments", false) );
		if( user == null )
			return;
		
		if( ServletFileUpload.isMultipartContent(req) )
		{
			processFileUploads(req, user);
		} // end if it was from the uploads part of the form
		else
		{
			// this would be from the search tab
			ParameterParser p = new ParameterParser(req, "UTF-8");
			
			// was it from submit or search
			if( p.parameterEquals("btnSubmit", getResourceBundle(getNegotiatedLocale(req)).getString("AddFiles"))) 
			{
				// get the list of values from this call.
				String[] attachmentIDs = p.getParameterValues("attachments");

				// turn each into an attachments object and put them in a list
				List addedAttachments = new ArrayList(); 
				if( attachmentIDs != null)
				{
					for(int ii=0; ii< attachmentIDs.length; ii++)	
						addedAttachments.add( new attachments( Integer.parseInt(attachmentIDs[ii])));
				
					// if we have some then save them on the session.
					if( !addedAttachments.isEmpty())
					{
					    HttpSession session = req.getSession();
					    synchronized (session)
					    {
					    	session.setAttribute("AddedAttachments", addedAttachments);
					    }
					} // end ifattacments were added with the search.
				} // end if there were any attachment IDs 
				
			} // end if it was AddFiles
			
			// if nothing was added we just call doGet in case it was "search"

			// Set the flag so that we know this is the standard form
			req.setAttribute("STANDARDFORM", "TRUE");
		} // end else - not multipart form
		
		doGet(req, res);
	} // end doPost()

	
	/**
	 * Process a single form field
	 * 
	 * @param value the value from the form
	 * @param logger for logging the information
	 * @param rs for Resource Bundle
	 * @return the new URL attachment, or null if the value is empty
	 */
    private attachments processFormField( String value, Logger logger, ResourceBundle rs)
    {   	
    	if( StringUtil.isEmpty(value) )
    		return null;
    	
    	attachments att = new attachments();
		att.file_name = value;
		att.mime_type = "text/url";
		
		try
		{
			att.update();
		}
		catch(SQLException cause)
		{
			logger.logBoth( sqlExceptionToMessage(cause, null, rs));
		} // end sql exception.
    	
		return att;
    } // end processFormField
    
    /**
     * If some browsers send the path as well as the filename, need to remove that part.
     * 
     * @param name file name
     * @return file name without path
     */
    private static String cleanPath(String name)
    {
    	if( name == null || name.length() <= 1)
    		return name;
    	
    	// on unix environment we can't have a filename with a \ so
    	// if there is anything to handle, we just get the part after the right slash.
    	int slash_p = name.indexOf('\\');
    	if( slash_p >= 0 )
    	{
    		name = name.substring(name.lastIndexOf('\\') + 1);
    	}
    	
    	return name;
    } // end clean
    
    /**
     * Escape a value for use inside a double-quoted HTML attribute.
     * 
     * @param value the raw value
     * @return the escaped value
     */
    private static String escapeAttribute(String value)
    {
    	StringBuilder sb = new StringBuilder(value.length());
    	for( char c : value.toCharArray())
    	{
    		switch( c )
    		{
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    } // end escapeAttribute
    
    /**
     * Escape a link target, replacing it with "#" when it uses a scheme other than http, https, ftp or mailto.
     * 
     * @param url the raw link target
     * @return the escaped link target
     */
    private static String safeLinkTarget(String url)
    {
    	String lower = url.trim().toLowerCase(Locale.ROOT);
    	int colon = lower.indexOf(':');
    	int end = lower.length();
    	for( char c : new char[] { '/', '?', '#' })
    	{
    		int pos = lower.indexOf(c);
    		if( pos >= 0 && pos < end )
    			end = pos;
    	}
    	if( colon >= 0 && colon < end && !lower.startsWith("http:") && !lower.startsWith("https:")
    			&& !lower.startsWith("ftp:") && !lower.startsWith("mailto:"))
    		return "#";
    	return escapeAttribute(url);
    } // end safeLinkTarget
    
    /**
     * Process a single uploaded file, including detecting of file type, saving to the database and writing bytes to disk
     * 
     * @param item item to process.
     * @param logger logger to record messages
     * @param rs resource bundle
     * @param user user doing the uploading
     * @return attachment
     * @throws VirusScanException when the virus scanner rejects the file
     */
    private attachments processUploadedFile( FileItem item, Logger logger, ResourceBundle rs, User user) throws VirusScanException
    {
    	StringBuilder msg = new StringBuilder();
    	
    	attachments att = new attachments();
    	
    	// set the filename
		att.file_name = valueOrNull( item.getName() );
		if( att.file_name == null)
			return null;
		
		// clean it
		att.file_name = cleanPath(att.file_name);
		
		// lookup mime type
		att.mime_type = item.getContentType();
		if( StringUtil.isEmpty(att.mime_type))
			att.mime_type = "application/octet-stream";
		
		// use my map type if they gave us a goofy mime type -or- if it is too long.
		MimeTypeDB db = MimeTypeDB.getInstance();
		if( !db.isTypeKnown(att.mime_type))
		{
			att.mime_type = db.guessMimeType(att.file_name);
		} 
		else if( db.isGenericType(att.mime_type) || 
				att.mime_type.length() > att.getColumnDisplaySize("mime_type") )
			att.mime_type = db.guessMimeType(att.file_name);
		
		if( att.mime_type.length() > att.getColumnDisplaySize("mime_type") )
			att.mime_type = "application/octet-stream";

		try
		{
			// found to be safe?
			if( WebApp.checkSafety(att, user))
			{
				// save the record before writing the file
				att.update();
				
				InputStream in = item.getInputStream();
				att.writeFile(in);
				
				// save again after the file is written
				att.update();
				
				in.close();
			} // end if we decided it was safe   
    	}
		catch( SQLException cause)
		{
			msg.append( sqlExceptionToMessage(cause, null, rs));
			logger.logBoth("Saving file attachment", cause);
		} // end catch ( sql )
		catch( attachments.DuplicateFileException cause)
		{
			try
			{
				// delete this one and point to the current.
				att.delete();
				att = cause.getDuplicate();
			} // end try
			catch (SQLException cause2)
			{
				logger.logBoth("AddNewFile",cause2);
			} // end if sql problem deleting
			catch (IOException dc)
			{
			    // don't care
			}
		} // end duplicate file detection.
		catch( FileNotFoundException cause)
		{
			msg.append("<pre>" + cause +"</pre>");
			logger.logBoth("AddNewFile", cause);
		} // end if file notfound
		catch( IOException cause)
		{
			try
			{
				att.delete();
			} // end try
			catch (SQLException dataCause2)
			{
			    // we are doing our best I'm out of ways to tell the user...logging is enough.
			} catch (IOException dc)
            {
            }
			logger.logBoth("AddNewFile", cause);
			msg.append("<pre>" + cause.toString()+"</pre>");
			
			Throwable cause2 = cause.getCause();
			// for virus scan problems, we want this to go to the admin
			if( cause2 instanceof VirusScanException )
				throw (VirusScanException) cause2;
		} // end catch( io )
		catch( NoSuchAlgorithmException cause)
		{
			msg.append("<PRE>" + cause.toString() +"</PRE>");
			logger.logBoth("AddNewFile", cause);
		} // end catch( nosuchalog)
		
		return att;
    } // end 
    
    /**
     * Process the attachments submitted on this upload request
     * 
     * @param req the request that has all the stuff.
     */
    @SuppressWarnings("unchecked")
	private void processFileUploads(HttpServletRequest req, User user)
    {
		ResourceBundle rs = getResourceBundle(getNegotiatedLocale(req));
 
		Logger logger = new Logger(user, rs, req);		
		
		DiskFileItemFactory factory = new DiskFileItemFactory();
		
		ServletFileUpload upload = new ServletFileUpload(factory);

        attachments att = null;
		List<attachments> addedAttachments = new ArrayList<attachments>();
		try
		{
			List<FileItem> items = upload.parseRequest(req);
			
	        Iterator<FileItem> iter = items.iterator();
	        
	        while(iter.hasNext())
	        {
	        	att = null;
	        	FileItem item = iter.next();

	        	if( item.isFormField())
	        	{
	        		// this could be "url" or "frameid"
	        		String fieldName = item.getFieldName();
	        		if( "url".equals(fieldName))
	        			att = processFormField( item.getString(), logger, rs);
	        		else if( "frameid".equals(fieldName))
	        			req.setAttribute("frameid", item.getString());
	        	} // end if form field
	        	else
	        	{
	        		// process the file
	        		att = processUploadedFile(item, logger, rs, user);
	         	} // end if else - form field
	        	
	        	// if we made the attachment then add it to the list.
	        	if( att != null )
	        		addedAttachments.add(att);
	        } // end while( iter )
		}
        catch (VirusScanException vse)
        {
            ReportedSecurityException e = new ReportedSecurityException(vse.toString(), new HttpServletRequest[] { req });
            e.setEventSeverity(EventSeverity.WARN).setRateLimitKey(req.getServerName() + '-' + vse.toString());
            WebApp.notifySecurityException(e);
        } 
        catch (FileUploadException e)
        {
            logger.logBoth("processFileUploads() - " + e.toString());
        }

		if( ! addedAttachments.isEmpty())
		{
			HttpSession session = req.getSession();
			synchronized (session)
			{
				session.setAttribute("AddedAttachments", addedAttachments);
			} // end synchronized on session
		}
		
    } // end processFileUploads()
    
} // end AttachmentProcessor
