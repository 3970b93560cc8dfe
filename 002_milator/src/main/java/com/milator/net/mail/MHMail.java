/*
 * Collects the parts of one outgoing email (SMTP host and port, session timeouts, charset, an
 * optional authenticator with its protocol, sender, TO/CC/BCC addresses, extra headers and a body
 * map) and sends it with JavaMail through sendSMTP. Most setters just store state, but setSubject
 * and setBody(String) read the charset at call time, so setCharSet must be called before them to
 * have any effect. The add methods keep an address in only one list, with TO ranked above CC and
 * CC above BCC. sendSMTP checks that state, turns it into session properties, optionally opens a
 * POP3 or IMAP store, builds a multipart with inline text ahead of attachments, and hands it to
 * Transport. Static helpers check, normalise or extract addresses and look up an address's domain
 * in DNS.
 */
package com.MilaTor.net.mail;

import com.MilaTor.net.DNSQuery;
import com.MilaTor.util.PropertiesUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.naming.NamingException;

public class MHMail {
	/**
	 * Matches a run of letters, digits and ._%+- then '@', a domain of letters, digits, dots and
	 * hyphens, a final dot and at least two letters; extractAddresses compiles the same pattern.
	 */
	public static final String SMTP_ADDRESS_REGEX="[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}";
	private String SMTPHost;
	private String Sender;
	/**
	 * Set by the five-argument constructor, but sendSMTP replaces it with the contents of
	 * vRecipients whenever that vector is non-empty.
	 */
	private String[] Recipients=null;
	private String[] aCC=null;
	private String Subject=null;
	private String bounceTo;
	/**
	 * Each key is the content itself (message text or an attachment path) and its value is either
	 * a content type starting with "text" or a "fileN" marker; equal keys overwrite each other and
	 * enumeration order is the hash order.
	 */
	private Properties Body;
	private Hashtable htHeaders;
	private Vector vRecipients;
	private Vector vCC;
	private Vector vBCC;
	private boolean debug;
	private String protocol;
	private String charset;
	private Authenticator auth;
	private Properties timeouts;
	/**
	 * Written into the session properties only when it differs from 25, which is the default used
	 * when the property is absent.
	 */
	private int smtpPort = 25;

	@Override
	public String toString() {
		// Produces a CRLF-separated dump of every setting for debugging; it does not produce a
		// sendable message.
		StringBuffer sb=new StringBuffer(2048);
		final String NEW_LINE = "\r\n";
		
		sb.append("SMTP Host: ").append(this.SMTPHost).append(NEW_LINE)
		.append("Protocol: ").append(this.protocol).append(NEW_LINE)
		.append("CharSet: ").append(this.charset).append(NEW_LINE);
		
		if(timeouts!=null){
			for(Iterator it=timeouts.keySet().iterator(); it.hasNext(); ){
				String key=(String)it.next();
				sb.append((String)key).append('=').append(timeouts.getProperty(key)).append(NEW_LINE);
			}
			
		}
		
		if(auth!=null)
			sb.append("Authenticator: ").append(auth.getClass().getName()).append(NEW_LINE)
			.append("toString()=").append(auth.toString()).append(NEW_LINE);
		
		sb.append("FROM: ").append(this.Sender).append(NEW_LINE);
		// Walks the three address vectors alongside their labels, skipping any vector that was
		// never created.
		Vector[] vAddresses={vRecipients,vCC,vBCC};
		String[] AddressType={"TO","CC","BCC"};
		for(int i=0; i<vAddresses.length; i++){
			if(vAddresses[i]!=null)
				for(Iterator it=vAddresses[i].iterator(); it.hasNext(); )
					sb.append(AddressType[i]).append(": ").append(it.next()).append(NEW_LINE);
		}
			
		if (htHeaders!=null) {
			Set<String> keys=htHeaders.keySet();
			Iterator<String> it=keys.iterator();
			
			while(it.hasNext()){
			    String key=it.next();
			    sb.append(key).append(": ").append((String)htHeaders.get(key)).append("\r\n");
			}
		}
		sb.append("SUBJECT: ").append(Subject).append(NEW_LINE);
		sb.append("BODY").append(NEW_LINE);
		if(Body!=null){
			for(Iterator it=Body.keySet().iterator(); it.hasNext(); ){
				String key=(String)it.next();
				// Each body entry prints as two lines: the text or path, then its content type or
				// file marker.
				sb.append(key).append(NEW_LINE)
				.append(Body.get(key)).append(NEW_LINE);
			}
		}
		return sb.toString();
	}
	
	public int getSMTPPort(){
		return smtpPort;
	}
	
	public void setSMTPPort(int port){
		this.smtpPort=port;
	}
	
	/**
	 * Create an instance of MHMail
	 * @param smtpHost the smtp host name. This may contain an alternate port. Example "smtp2go.com:2525"
	 */
	public MHMail(String smtpHost){
		if(smtpHost==null)throw new IllegalArgumentException("SMTP Host Name cannot be null!");
		
		/* Check for alternate port */
		int i = smtpHost.indexOf(':');
		
		// A colon at index 0 does not count as a port separator, so ":25" is kept whole as the
		// host name.
		if(i>0){
			try {
				// For "mail.example:2525" the port becomes 2525 and the host "mail.example"; for
				// "mail.example:abc" the parse fails quietly, the port stays 25 and the host is
				// still cut at the colon.
				this.setSMTPPort(Integer.parseInt(smtpHost.substring(i+1)));
			} catch (NumberFormatException e) {
			}
			this.SMTPHost=smtpHost.substring(0,i);
		}else
			this.SMTPHost=smtpHost;
		// Connect and read timeouts of 60000 ms are preset for smtp, pop3 and imap; sendSMTP
		// merges this whole map into the session properties.
		timeouts=new Properties();
		String[] protocols={"smtp","pop3","imap"};
		for(int j=0; j<protocols.length; j++){
			timeouts.setProperty("mail."+protocols[j]+".connectiontimeout", "60000");
			timeouts.setProperty("mail."+protocols[j]+".timeout", "60000");
		}
	}
	
	public void setTimeout(String protocol, long timeout){
		// The first argument is used verbatim as the property key, so callers must pass a full
		// name such as "mail.smtp.timeout".
		timeouts.put(protocol, Long.toString(timeout));
	}
	
	public void setCharSet(String charset){
		this.charset=charset;
	}
		
	public void setSubject(String subject){
		try {
			// Encodes with the charset current at this moment; if that charset is not supported,
			// the raw subject is stored unencoded.
			if (charset==null)
				Subject=MimeUtility.encodeText(subject);
			else
				Subject=MimeUtility.encodeText(subject, charset, null);	
		} catch (UnsupportedEncodingException e) {
			Subject=subject;
		}
	}
	
	public void setBody(Properties Body){
		this.Body=Body;
	}
	
	/**
	 * Like: new Properties().put("THIS IS THE ACTUAL TEXT WE WANT DELIVERED","text/plain");
	 * @param Body
	 */
	public void setBody(String Body){
		// Created lazily, so repeated calls add further parts instead of replacing earlier ones.
		if (this.Body==null)
			this.Body=new Properties();
		String contentType;
		// HTML is detected only by the exact substrings "<HTML" or "<html"; text containing
		// "<Html" is sent as text/plain.
		if ((Body.indexOf("<HTML")<0) && (Body.indexOf("<html")<0))
			contentType="text/plain";
		else
			contentType="text/html";
		if (charset!=null)
			contentType+="; charset="+charset;
		// The text is the key, so setting the same text twice leaves one part with the most recent
		// content type.
		this.Body.put(Body,contentType);
		
	}
	
	public void addAttachment(String fqFileName){
		if (Body==null)
			Body=new Properties();
		// The marker counts existing entries: with one text part already present, the first
		// attachment gets "file2". Adding the same path again overwrites its entry with a new
		// number.
		Body.put(fqFileName,"file"+(Body.size()+1));
	}
	
	public void addAttachment(File attachmentFile){
		addAttachment(attachmentFile.getAbsolutePath());
	}

	public void setReplyTo(String replyTo){
		// Goes through addHeader, so the value is MIME-encoded and replaces any earlier Reply-To.
		this.addHeader("Reply-To", replyTo);
	}
	
	public void setSender(String Sender){
		this.Sender=Sender;
	}
	
	public void addRecipient(String Recipient){
		Vector V=this.getRecipients();
		// Equality is exact string matching, so addresses that differ only in case are treated as
		// different; adding to TO removes the address from CC and BCC.
		if(!V.contains(Recipient)){
			V.add(Recipient);
			if(this.getCCRecipients().contains(Recipient))
				this.getCCRecipients().remove(Recipient);
			if(vBCC!=null && vBCC.contains(Recipient))
				vBCC.remove(Recipient);
		}
	}
	

	/**
	 * @param addrs A List of String containing email address.
	 */
	public void addRecipients(List<String> addrs){
		for(String addr:addrs)
			addRecipient(addr);
	}
	
	public void addBCCRecipient(String s){
		// An address already in TO or CC is silently ignored, which keeps the BCC list from
		// duplicating visible recipients.
		if(getRecipients().contains(s) || getCCRecipients().contains(s))
			return;
		if(vBCC==null)vBCC=new Vector();
		if(!vBCC.contains(s))
			vBCC.add(s);
	}
	
	public MHMail(String sHost, String sSender,String[] sRecipients,String sSubject,Properties pBody){
		this(sHost);
		Sender=sSender;
		// The array is copied, so later changes to the caller's array do not affect this message;
		// a null array throws NullPointerException.
		Recipients=new String[sRecipients.length];
		System.arraycopy(sRecipients,0,Recipients,0,sRecipients.length);
		// Unlike setSubject, this subject is stored without MIME encoding; null becomes an empty
		// string.
		Subject=sSubject==null?"":sSubject;
		Body=pBody;
	}
	
	public void setDebug(boolean debug){
		this.debug=debug;
	}
	
	/**
	 * Returns the live vector, so changes made through it skip the duplicate and precedence checks
	 * of the add methods.
	 */
	public Vector getRecipients(){
		if(vRecipients==null)
			vRecipients=new Vector();
		return vRecipients;
	}
	
	public Vector getCCRecipients(){
		if (vCC==null)
			vCC=new Vector();
		return vCC;
	}
	
	public void addHeader(String headerName, String headerValue){
		if(htHeaders==null)htHeaders=new Hashtable(32);
		try {
			// Encodes without the configured charset; if encoding fails, the header is silently
			// not stored. A repeated name replaces the earlier value.
			htHeaders.put(headerName,MimeUtility.encodeText(headerValue));
		} catch (UnsupportedEncodingException e) {
		}
		
	}
	
	/**
	 * sendSMTP recognises "smtps" and "smtptls" only in exact lower case, and "pop3" or "imap" in
	 * any case; any other value means plain SMTP.
	 */
	public void setAuthenticator(Authenticator auth, String protocol){
		this.protocol=protocol;
		this.auth=auth;
	}
	
	public String getBounceTo(){
		return bounceTo;
	}
	
	public void setBounceTo(String bounceTo){
		this.bounceTo=bounceTo;
	}
	
	/**
	 * Sends the message through the SMTP host, connecting to the POP3 or IMAP
	 * message store first when that protocol is set.
	 * @throws javax.mail.MessagingException
	 */
	public void sendSMTP()
	throws MessagingException{
		if(SMTPHost==null || SMTPHost.length()==0)
			throw new MessagingException("SMTP host not specified!");
		
		if(Sender==null || Sender.length()==0)
			throw new MessagingException("Invalid sender address!");

		// A missing body is reported as an IllegalStateException, unlike the other checks, which
		// throw MessagingException.
		if(Body==null)
			throw new IllegalStateException("Send with no body specified!");
		
		if (vRecipients!=null && vRecipients.size()>0){
			Recipients=new String[vRecipients.size()];
			for(int i=0; i<Recipients.length; i++)
				Recipients[i]=(String)vRecipients.elementAt(i);
		}
		
		if(Recipients==null||Recipients.length==0)
			throw new MessagingException("No recipient specified!");
		

		if (vCC!=null && vCC.size()>0){
			aCC=new String[vCC.size()];
			for(int i=0; i<aCC.length; i++)
				aCC[i]=(String)vCC.elementAt(i);		}
		
		boolean ErrorFound=false;
		// Only null or empty addresses are caught here; malformed ones fail later when
		// InternetAddress parses them.
		for(int i=0; i<Recipients.length; i++)
			if(Recipients[i]==null || Recipients[i].length()==0){
				ErrorFound=true;
				break;
			}
		
		if(ErrorFound)
			throw new MessagingException("Invalid recipient address!");
		
		Properties props=new Properties();
		// mail.smtp.from sets the envelope sender, which takes bounces, while the From header
		// still shows Sender.
		if(bounceTo!=null)props.put("mail.smtp.from", bounceTo);
		if(timeouts!=null)props.putAll(timeouts);

		// Put after the timeouts are merged, so a timeout entry stored under this key cannot
		// override the host.
		props.put("mail.smtp.host", SMTPHost);

		// A JVM-wide mail.smtp.localhost system property is passed through so the name this client
		// gives the server can be overridden.
		if(System.getProperty("mail.smtp.localhost")!=null)
			props.put("mail.smtp.localhost", System.getProperty("mail.smtp.localhost"));
		if(smtpPort!=25)
			props.put("mail.smtp.port", Integer.toString(smtpPort));
		/* SSL/TLS with authentication; the server certificate and host name are verified */
		if("smtps".equals(this.protocol)){
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.auth","true");
			props.put("mail.smtp.ssl.checkserveridentity", "true");
		}else if("smtptls".equals(protocol)){
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.auth","true");
			props.put("mail.smtp.ssl.checkserveridentity","true");
		}else{
			// Only this branch sets mail.host, which is also the host the POP3 or IMAP store
			// connects to below.
			props.put("mail.host", SMTPHost);
		}
		if(debug){
			System.out.println("Protocol: "+protocol);
			System.out.println("********** Using Session Properties **********");
			System.out.println(PropertiesUtil.toString(props,"\t"));
		}
		/* Mail objects */
		Session session = Session.getInstance(props,auth);
		if(debug)session.setDebug(true);
		Store msgStore=null;
		// For pop3 or imap the store is connected with the session's authenticator before the
		// message is sent, and closed after Transport.send returns.
		if("pop3".equalsIgnoreCase(protocol)||"imap".equalsIgnoreCase(protocol)){
			/* Connect to the message store */
			msgStore=session.getStore(protocol);
			msgStore.connect();
			if(!msgStore.isConnected())
				throw new MessagingException("Error connecting to "+protocol+" message store for host "+SMTPHost);
		}
		
		/*Configure the message object and send*/
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(Sender));
		msg.setSubject(Subject);
		msg.setSentDate(new Date());
		//Setting headers
		if(htHeaders!=null){
			Enumeration<String> it=htHeaders.keys();
			while(it.hasMoreElements()){
				String header=(String)it.nextElement();
				// Custom headers are applied after the subject, so a "Subject" entry in htHeaders
				// replaces it.
				msg.setHeader(header, (String)htHeaders.get(header));
			}
		}
		InternetAddress[] to=new InternetAddress[Recipients.length];
		for(int i=0; i<Recipients.length; i++){
			to[i]=new InternetAddress(Recipients[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, to);
		/*Add CC recipients*/
		if (aCC!=null){
			InternetAddress[] cc=new InternetAddress[aCC.length];
			for(int i=0; i<aCC.length; i++)
				cc[i]=new InternetAddress(aCC[i]);
			msg.setRecipients(Message.RecipientType.CC, cc);
		}
		
		// Add BCC recipients
		if(vBCC!=null&&vBCC.size()>0){
			for(int i=0; i<vBCC.size(); i++)
				msg.addRecipient(Message.RecipientType.BCC, new InternetAddress((String)vBCC.elementAt(i)));
		}
		List<MimeBodyPart> msgParts=new ArrayList<MimeBodyPart>();
		//Enumerator to extract properties. Key = message, Value = content type
		Enumeration e = Body.keys();
		while(e.hasMoreElements()){
			String BodyParam=(String)e.nextElement();
			// Each body entry becomes one MIME part built by getBodyPartObject from its key and
			// value.
			msgParts.add(getBodyPartObject(BodyParam,(String)Body.get(BodyParam)));
		}
		MimeMultipart mmp=new MimeMultipart();
		//Two passes so inline content GETS to the recipient at the head of message!
		for(int pass=0; pass<2; pass++){
			for(MimeBodyPart bp:msgParts){
				switch(pass){
					case 0:
						if("inline".equalsIgnoreCase(bp.getDisposition())){
							if(debug)System.out.println("Adding Body Part. ContentType="+bp.getContentType()+
								" Disposition="+bp.getDisposition()+" Size="+bp.getSize());
							mmp.addBodyPart(bp);
						}
						break;
					case 1:
						if(!"inline".equalsIgnoreCase(bp.getDisposition())){
							if(debug)System.out.println("Adding Body Part. ContentType="+bp.getContentType()+
									" Disposition="+bp.getDisposition()+" Size="+bp.getSize());
							mmp.addBodyPart(bp);
						}
						break;
				}
			}
		}
		msg.setContent(mmp);
		// Transport.send opens its own connection using the session properties and authenticator
		// built above.
		Transport.send(msg);
		if(msgStore!=null)msgStore.close();
	}
	
	private MimeBodyPart getBodyPartObject(String BodyParam,String contentType){
		MimeBodyPart bp=null;
		try{
			bp=new MimeBodyPart();
			// Any content type starting with "text" becomes an inline part with 8bit transfer
			// encoding.
			if(contentType.startsWith("text")){
				bp.addHeader("Content-Transfer-Encoding", "8bit");
				// A full type such as "text/html; charset=UTF-8" is passed to setContent as given;
				// a bare "text" falls back to setText with the configured charset, if one is set.
				if(contentType.indexOf('/')>0)
					bp.setContent(BodyParam, contentType);
				else
					if(charset==null)
						bp.setText(BodyParam);
					else
						bp.setText(BodyParam, charset);
				bp.setDisposition("inline");
			}else if(contentType.startsWith("file")==true){
				String path;
				String filename;
				// A "?" separates the file path from the name shown to the recipient:
				// "/tmp/r1.pdf?Report.pdf" reads /tmp/r1.pdf and names it Report.pdf.
				int pos=BodyParam.indexOf("?");
				if(pos==-1){
					path=BodyParam;
					// Without "?", the name is whatever follows the last '/' or '\\', so
					// "C:\\docs\\a.txt" becomes "a.txt".
					pos=Math.max(BodyParam.lastIndexOf('/'),BodyParam.lastIndexOf('\\'));
					if(pos==-1) filename=BodyParam;
					else filename=BodyParam.substring(pos+1);
				}else{
					path=BodyParam.substring(0,pos);
					filename=BodyParam.substring(pos+1);
				}
				FileDataSource attachment=new FileDataSource(path);				
				// The ".ics" test is case-sensitive and maps that extension to text/calendar for
				// this data source only.
				if(filename.endsWith(".ics")){
					//Content type not detected for this file type
					MimetypesFileTypeMap mime=new MimetypesFileTypeMap();
					mime.addMimeTypes("text/calendar ics");
					attachment.setFileTypeMap(mime);
				}
				bp.setDataHandler(new DataHandler(attachment));
				bp.setFileName(filename);
				bp.setDisposition("attachment");
			}else throw new IllegalArgumentException("Invalid content type encountered: "+contentType);
		}catch(MessagingException me){
			me.printStackTrace();
			bp=null;
			Throwable t=me.getNextException();
			if(t!=null)t.printStackTrace();
		}
		return(bp);
	}

	public void addCCRecipient(String addr){
		// An address already in TO is ignored; adding to CC removes it from BCC.
		if(getRecipients().contains(addr))
			return;
		Vector V=this.getCCRecipients();
		if(!V.contains(addr))V.add(addr);
		if(vBCC!=null&&vBCC.contains(addr))vBCC.remove(addr);

	}
	
	public void setCCRecipients(String[] CCRecipients){
		// Replaces the CC list with the given array as is, without the duplicate or TO/BCC checks
		// of addCCRecipient.
		vCC = new Vector();
		for(int i=0; i<CCRecipients.length; i++){
			vCC.add(CCRecipients[i]);
		}
	}
	
	/**
	 * Open the "Valid@Address" Specification for Internet mail addresses.
	 * See JavaMail's InternetAddress class.
	 * @param inAddress
	 * @return true if address inAddress is a valid address according to the broad Internet specification
	 */
	public static boolean validateSMTPAddress(String inAddress){
		// Same checks with "user@localhost" not accepted.
		return validateSMTPAddress(inAddress, false);
		
	}/* validateSMTPAddress(String) */
	
	/**
	 * Open the "Valid@Address" Specification for Internet mail addresses.
	 * See JavaMail's InternetAddress class.
	 * @param inAddress----------------- the email address to check
	 * @param allowLocal---------------- if true, the "user@localhost" format is allowed.
	 * @return true if address inAddress is a valid address according to the broad Internet specification
	 */
	public static boolean validateSMTPAddress(String inAddress, boolean allowLocal){
		if(inAddress==null)
			return false;
		// The check is case-insensitive because the trimmed address is lowercased first.
		String sAddress=inAddress.trim().toLowerCase();
		if(sAddress.length()==0)return false;
		int nAt=sAddress.indexOf('@');
		boolean bValidAddr=nAt>0 && nAt<sAddress.length();
		if(!bValidAddr)
			return false;
		// The part before the first '@' goes into displayName, and everything after it, including
		// any further '@', goes into mailUser, where a second '@' fails the character check.
		String displayName=sAddress.substring(0,nAt);
		String mailUser=sAddress.substring(nAt+1);
		bValidAddr&=(displayName.length()>0 && mailUser.length()>0);
		/* Check for invalid characters. See InternetAddress.java */
		char c;
		// segmentCount counts characters since the last dot. A dot needs it above zero, then sets
		// it to -1 so the increment makes it 0. In "a..b" the second dot sees 0 and fails.
		int segmentCount=0;
		boolean quoted=false;
		for(int i=0; i<displayName.length(); i++){
			c=displayName.charAt(i);

			switch(c){
				case '(':
				case ')':					
				case '<':
				case '>':
				case ',':
				case ';':
				case ':':
				case '=':
				case ' ':
				case '[':
				case ']':
					// These characters are accepted only inside an open double-quoted section.
					bValidAddr&=quoted;
					break;
				case '"':
					/* First occurrence indicates quoted string */
					if(quoted){
						quoted=false;
           			}else quoted=true;
					break;
				case '.':
					/* Cannot start email address with dot, nor have two dots in succession */
					bValidAddr&=segmentCount>0;
					segmentCount=-1;
					break;
				case '!':
				case '|':
					bValidAddr=false;
					break;
			}
			bValidAddr&=(int)c>=32;// control char
			segmentCount++;
		}/* for(i=0; i<mailAddr.length(); i++) */

		// An unclosed quote or a trailing dot makes the address invalid.
		bValidAddr&=!quoted;// quote left open
		bValidAddr&=(segmentCount>0);// no trailing dot
		if(!bValidAddr)
			return(bValidAddr);
		
		// With allowLocal, "user@localhost" is accepted without the domain checks.
		if(mailUser.equals("localhost") && allowLocal)
			return(bValidAddr);
		/* Check if the user string is valid alphanumeric */
		segmentCount=0;
		for(int i=0; i<mailUser.length(); i++){
			c=mailUser.charAt(i);
			// Domain characters are limited to lowercase letters, digits, hyphens and dots, with
			// the same no-double-dot rule.
			if ((c>='a' && c<='z') || (c>='0' && c<='9') || c=='-') 
				/* All values up to here are valid */
				;
			else if(c=='.'){
				/* two dots in a row */
				bValidAddr&=segmentCount>0;
				segmentCount=-1;
			}else
				bValidAddr=false;
            segmentCount++;
		}/* for(i=0; i<mailUser.length(); i++) */
		int nLastDot=mailUser.lastIndexOf('.');
		String TLD=mailUser.substring(nLastDot+1);
		bValidAddr&=TLD.length()>=2;
		for(int i=0; i<TLD.length(); i++){
			bValidAddr&=TLD.charAt(i)>='a' && TLD.charAt(i)<='z';
		}
		return(bValidAddr);
	}/* validateSMTPAddress(String, boolean)*/
	
	public static String cleanSMTPAddress(String inAddress){
		boolean bQuoted=false;
		if(inAddress==null)
			return("");
		String result;
		// Returns "" for any address it rejects; otherwise it returns the lowercased address,
		// quoting the part before '@' when it is needed.
		String sAddress=inAddress.trim().toLowerCase();
		if(sAddress.length()==0)
			return("");
		int nAt=sAddress.indexOf('@');
		boolean bValidAddr=nAt>0 && nAt<sAddress.length();
		if(!bValidAddr)
			return("");
		String displayName=sAddress.substring(0,nAt);
		String mailUser=sAddress.substring(nAt+1);
		// This also requires a dot in the domain after its first character, a rule that
		// validateSMTPAddress does not apply.
		bValidAddr&=(displayName.length()>0) && (mailUser.length()>0) && (mailUser.indexOf('.')>0);
		/* See if address is already quoted */
		if(displayName.charAt(0)=='"')
			displayName=displayName.substring(1);
		if(displayName.charAt(displayName.length()-1)=='"')
			displayName=displayName.substring(0,displayName.length()-1);
		// '_' sits at index 0 and the test below is "> 0", so an underscore alone never forces
		// quoting; a space or any later character does.
		final String specialChars="_ <>()[],;:";
		/* Check for invalid characters. See InternetAddress.java */
		char c;
		int segmentCount=0;
		for(int i=0; (i<displayName.length()); i++){
			c=displayName.charAt(i);
			switch(c){
				case '\0':
				case '"':
				case '\n':
				case '\r':
				case ',':
					// NUL, embedded quotes, CR, LF and commas cannot be fixed by quoting, so the
					// address is rejected.
					bValidAddr=false;
					break;
				case '.':
					/* Cannot start email address with dot, nor have two dots in succession */
					bValidAddr&=segmentCount>0;
					segmentCount=-1;
					break;
			}
			if ((c>=0 && c<32)||(specialChars.indexOf(c)>0))
				bQuoted=true;
			segmentCount++;
		}/* for(i=0; i<mailAddr.length(); i++) */
		bValidAddr&=(segmentCount>0);// no trailing dot
		if(!mailUser.equals("localhost")){
			/* Check if the user string is valid alphanumeric */
			segmentCount=0;
			for(int i=0; i<mailUser.length(); i++){
				c=mailUser.charAt(i);
				if ((c>='a' && c<='z') || (c>='0' && c<='9') || c=='-') 
					/* All values up to here are valid */
					;
				else if(c=='.'){
					/* two dots in a row */
					bValidAddr&=segmentCount>0;
					segmentCount=-1;
				}else
					bValidAddr=false;
	            segmentCount++;
			}/* for(i=0; i<mailUser.length(); i++) */
		}
		int nLastDot=mailUser.lastIndexOf('.');
		String TLD=mailUser.substring(nLastDot+1);
		bValidAddr&=TLD.length()>=2;
		for(int i=0; i<TLD.length(); i++){
			bValidAddr&=TLD.charAt(i)>='a' && TLD.charAt(i)<='z';
		}
		if(bValidAddr){
			result="";
			if(bQuoted)result="\""+displayName+"\"";
			else result=displayName;
			result+="@"+mailUser;
		}else result="";
		return(result);
	}
	
	public static List<String> extractAddresses(String inText){
		List<String> V=new ArrayList<String>();
			
		// A null text yields an empty list; matches are kept in text order, with original case and
		// duplicates.
		if(inText!=null){
			String theRegex="[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}";
			Pattern P=Pattern.compile(theRegex);
			Matcher M=P.matcher(inText);
			while(M.find()){
		    	V.add(M.group());
		    }
		}
		return(V);
	}
	
	public static boolean validateAddressDomain(final String inAddress){
		boolean bValid=false;
		// A null address throws NullPointerException; only the piece after the first '@' and
		// before any second one is looked up.
		String[] addressParts=inAddress.split("@");
		if(addressParts!=null && addressParts.length>=2 && addressParts[1]!=null)
			try (DNSQuery DNS=new DNSQuery();){
				DNS.setOption(DNSQuery.DNSOption.RETURNFIRST, true);
				String[] sRecords={"MX","A","AAAA","CNAME"};
				/* Check for MX record then test domain */
				java.util.Map<String, List<String>> results=DNS.query(addressParts[1], sRecords);
				// The domain counts as valid when the MX, A, AAAA or CNAME query returns any
				// entry; a NamingException is printed and gives false.
				bValid=!results.isEmpty();
			} catch (NamingException e) {
				e.printStackTrace(System.err);
			}
		return(bValid);
	}
	
	public static void main(String[] args){
		// Each argument is checked directly; without arguments, addresses are pulled from built-in
		// sample text and checked instead.
		if(args.length>0){
			for(String arg:args)
			System.out.println("validateAddressDomain(\""+arg+"\")="+validateAddressDomain(arg));
			return;
		}
		String inText="alice@company.example,555 010 0199 bob@company.example\n"
		+"carol@company.example,frank@nowhere.example,frank@gmail.com,Dave@microsoft.com,someone@yahoo.com";
		List<String> V=extractAddresses(inText);
		System.out.println("Testing extractAddresses!");
		for(String addr:V)
			System.out.println("validateAddressDomain(\""+addr+"\")="+validateAddressDomain(addr));

	}/* main(String[]) */
}
