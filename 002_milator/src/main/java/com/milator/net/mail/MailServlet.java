package com.MilaTor.net.mail;

import com.MilaTor.string.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple formmail servlet supporting
 *  multiple recipients, plain-text only.
 *  Param details: txtXXX parms are special, all
 *   other parms are added to mail body.
 *  Parms:<br>
 *  txtFieldList: This is a comma delimited list of controls to
 *   include in the message. If NULL, or not present, all controls
 *   are included. Note than any control beginning
 *   with (case insensitive) "email" is used as the
 *   reply-to address.<br>
 *  txtURLSuccess: This is the URL the user is redirected to
 *   upon successful transmission of the mail.<br>
 *  txtURLFail:  This is the URL the user is redirected to upon failure.<br>
 *  txtSubject:  This is the literal mail message subject.<br>
 *  txtMailTo: Array of data.(All to addresses)<br>
 *  txtMailFrom: From mail address.<br>
 *  txtIncludeBrowserInfo:  If this is set to 'Y' then
 *   additional information is included in the mail
 *    message about the browser.
 *     NoValue: If this is set, the actual mail message
 *      is not sent; a success message is logged and the
 *       "txtURLFail" URL is used for the next page.<br>
 *   The SMTP mail server is the SMTPServer init parameter;
 *    mail goes only to addresses in the AllowedToDomain
 *    init parameter.
 *      Note that a Java message will be sent to the log on
 *       errors.<br>
 *       If any exception occurs, the "txtURLFail" URL is used
 *        for the next page.
 *          @see MHMail
 */
public class MailServlet extends HttpServlet
	{
	public void doPost(HttpServletRequest request,HttpServletResponse response)
		throws IOException
		{
		String strMsg="";
		String strEmail=null;

		String strFieldsToSave=request.getParameter("txtFieldList");
		String strIgnoreFields=",TXTURLSUCCESS,TXTURLFAIL,TXTSUBJECT,TXTMAILTO,TXTMAILFROM,TXTSMTPSERVER,BTNSUBMIT,TXTINCLUDEBROWSERINFO,";

		StringBuffer sbdBody=new StringBuffer();
		Enumeration anEnumeration;
		if(strFieldsToSave==null)
			anEnumeration=request.getParameterNames();
		else
			anEnumeration=new StringTokenizer(strFieldsToSave,",");

		while(anEnumeration.hasMoreElements())
			{
			String strParmName=(String)anEnumeration.nextElement();
			strParmName=strParmName.trim();	// Trim space chars
			String strParmString=null;
			if(request.getParameter(strParmName)!=null
				&& strIgnoreFields.indexOf(","+strParmName.toUpperCase()+",")==-1)
				{
				strParmString=(request.getParameter(strParmName)).trim();
				sbdBody.append('\n').append(strParmName.toUpperCase()).append(": ").append(strParmString);
				if(strParmName.toLowerCase().startsWith("email"))
					if(strParmString!=null && strParmString.length()>0)
						strEmail=strParmString;
				}
			}

		// Include some info about the user's system
		String strBrowser=null;
		String strIPAddr=null;
		if(request.getParameter("txtIncludeBrowserInfo")!=null
			&& request.getParameter("txtIncludeBrowserInfo").equalsIgnoreCase("Y"))
			{
			strBrowser=request.getHeader("user-agent");
			strIPAddr=request.getRemoteAddr();
			sbdBody.append("\nBROWSER: ").append(strBrowser);
			sbdBody.append("\nIP ADDRESS: ").append(strIPAddr);
			}

		Properties props=new Properties();
		// Mail body content, typed as text
		props.put(sbdBody.toString(),"text");

		String strRequiredToDomain=getInitParameter("AllowedToDomain");
		String[] strArrayTo=request.getParameterValues("txtMailTo");
		if(strRequiredToDomain==null)
			strMsg=getClass().getName()+": no AllowedToDomain init parameter";
		else if(strArrayTo!=null)
			{
			strRequiredToDomain=strRequiredToDomain.toLowerCase();
			for(int iToAddrLoop=0;iToAddrLoop<strArrayTo.length;++iToAddrLoop)
				if(!isInDomain(strArrayTo[iToAddrLoop].toLowerCase(),strRequiredToDomain))
					{
					strMsg=getClass().getName()+": Recipient " +strArrayTo[iToAddrLoop]
							+" not in allowed To Domain "+strRequiredToDomain;
					break;
					}
			}
		if(StringUtil.isEmpty(strMsg))
			{
			if(!StringUtil.isEmpty(request.getParameter("NoValue")))
				strMsg="Your message has been sent!";
			else
				{
				try
					{
					MHMail mail=new MHMail(getInitParameter("SMTPServer").trim(),
							request.getParameter("txtMailFrom").trim(),
							request.getParameterValues("txtMailTo"),
							request.getParameter("txtSubject").trim(),props);
					if(strEmail!=null)
						mail.setReplyTo(strEmail);
					mail.sendSMTP();
					}
				catch(MessagingException me)
					{strMsg="Error in MailServlet: "+me.toString();}
				catch(NullPointerException npe)
					{
					strMsg="An error occurred sending your message.";
					npe.printStackTrace(System.err);
					}
				catch(Exception x)
					{
					x.printStackTrace(System.err);
					strMsg="An error occurred sending your message.";
					}
				}
			}

		if(strMsg.length()==0)
			redirectLocal(request,response,request.getParameter("txtURLSuccess"));
		else
			{
			getServletContext().log(strMsg);
			redirectLocal(request,response,request.getParameter("txtURLFail"));
			}
		}

	private static boolean isInDomain(String strAddr,String strDomain)
		{
		if(!strAddr.endsWith(strDomain))
			return false;
		if(strDomain.startsWith("@") || strDomain.startsWith("."))
			return true;
		int iPos=strAddr.length()-strDomain.length()-1;
		return iPos>=0 && (strAddr.charAt(iPos)=='@' || strAddr.charAt(iPos)=='.');
		}

	private static void redirectLocal(HttpServletRequest request,HttpServletResponse response,String strURL)
		throws IOException
		{
		boolean bLocal=false;
		if(strURL!=null)
			{
			try
				{
				URI uri=new URI(strURL);
				if(uri.getRawAuthority()==null)
					bLocal=uri.getScheme()==null;
				else
					bLocal=request.getServerName().equalsIgnoreCase(uri.getHost());
				}
			catch(URISyntaxException use)
				{bLocal=false;}
			}
		if(bLocal)
			response.sendRedirect(strURL);
		else
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
}
