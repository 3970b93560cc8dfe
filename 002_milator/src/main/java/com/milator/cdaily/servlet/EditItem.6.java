package com.milator.cdaily.servlet;
import com.MilaTor.net.URI;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;
import com.milator.cdaily.business.calitemcalendar;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.threads.MailProcessingThread;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;

public class EditItem extends CalServlet
{
	private static void getAttachmentsTab (calitem p_calitem, ResourceBundle LANG, StringBuffer p_out, Locale LOCALE)
	{		Vector<calitemattachments> vAttachments = p_calitem.getAttachments();

		if (!WebApp.getBooleanProperty("EnableAttachments") && vAttachments.isEmpty()) return;

		boolean hasAPendingDelete = false;
		p_out.append("<TR><TH>").append(LANG.getString("Attachments")).append("</TH><TD COLSPAN=3>");
		if (!vAttachments.isEmpty())
		{	//Set up format utility Objects
			Collections.sort(vAttachments);
			DateFormat df = WebApp.getDateTimeFormat(DateFormat.MEDIUM, DateFormat.MEDIUM,LOCALE);
			df.setTimeZone(WebApp.getTimeZone());
			NumberFormat nf = NumberFormat.getInstance(LOCALE);

			int intAttachmentCount = vAttachments.size();
			p_out.append("\n<INPUT TYPE=HIDDEN NAME=\"attachment_count\" VALUE=\"").append(intAttachmentCount).append("\">\n")
			.append( "<TABLE Class=\"Padded\"><TR><TH SCOPE=COL>").append(LANG.getString("Delete")).append("</TH><TH SCOPE=COL>").append(LANG.getString("Name"))
			.append("</TH><TH SCOPE=COL>").append(LANG.getString("FileSize")).append("</TH><TH SCOPE=COL>").append(LANG.getString("DateUploaded"))
			.append("</TH><TH SCOPE=COL>").append(LANG.getString("FileType"));

			p_out.append("</TH></TR>");

			//Loop through the attachments and view links
			for (int i=0;i < intAttachmentCount;i++)
			{	calitemattachments ia = (calitemattachments) vAttachments.elementAt(i);
				hasAPendingDelete |= ia.getDeletedFlag();
				attachments a = ia.getAttachment();

				String strAttachmentType = CalHelper.getMimeTypeLabel(a.mime_type,LANG);
				p_out.append( "<TR><TD STYLE=\"vertical-align:top;\">" )
				.append("<SPAN CLASS=Invisible>")
						.append("<INPUT TYPE=HIDDEN NAME=\"attachment_id_").append(i).append("\" VALUE=\"").append(a.attachment_id).append("\">\n")
						.append("<LABEL FOR=idRmChk").append(i).append('>');
				new MessageFormat(LANG.getString("RemoveAttachment")).format(new Object[] {ia.file_name}, p_out, null);
				p_out.append("</LABEL>")
						.append("<LABEL FOR=idFileName").append(i).append('>').append(LANG.getString("Name")).append("</LABEL></SPAN>")
						.append("<INPUT ID=idRmChk").append(i).append(" TYPE=CHECKBOX NAME=RM_ATT_").append(i).append(" VALUE=\"1\"").append(ia.getDeletedFlag() ? " CHECKED" : "")
						.append(" onchange=\"document.getElementById('IDDelAttachments').disabled=false;\">")
						.append("</TD><TD>")
						.append("<INPUT autocorrect=\"off\" ID=idFileName").append(i).append(" TYPE=TEXT SIZE=40 NAME=file_name_").append(i).append(" VALUE=\"");
				htmlEncode(ia.file_name, p_out).append("\">");
				if ("text/url".equals(a.mime_type))
				{	p_out.append("<BR><a style=\"font-size: x-small;\" HREF=\"")
						.append(ia.file_name).append("\" TARGET=_BLANKATTACH>").append(ia.file_name).append("</A>");
				}else
				{	if (a.getThumbnailName () == null)
					{	//if we have an icon for this mime type, insert it
						String icon = CalHelper.getMimeTypeIcon(a.mime_type, LANG);
						if (icon != null)
						{	//generic icon for this file type
							p_out.append("<br><img class=\"AttachmentIcon\" src=\"").append(icon).append("\" style=\"height: 48px; width: 48px; margin-right: 16px;\" >");
						}
					}else {	//thumbnail
						p_out.append("<BR><IMG SRC=\"attachments/") .append(a.attachment_id).append('/')
							.append(p_calitem.cal_item_id).append('/').append("thumbnail.jpg").append("\"><br>");
					}

					//open file link
					p_out.append("<A STYLE=\"font-size: x-small;\" HREF=\"attachments/") .append(a.attachment_id).append('/')
						.append(p_calitem.cal_item_id>0?Integer.toString(p_calitem.cal_item_id)+"/":"").append(URI.strictEncodeURI(ia.file_name)).append("\">")
						.append(LANG.getString("OpenFile")).append("</A>");
				}
				p_out.append( "</TD>")
                    .append("<TD STYLE=\"vertical-align: top; text-align: right;\">").append(nf.format(a.file_size)).append("</TD>")
                    .append("<TD style=\"vertical-align: top; \">")
                    .append(a.date_uploaded == null?"&nbsp;":df.format(a.date_uploaded))
                    .append("</TD>")
                    .append("<TD style=\"vertical-align: top; \">")
					.append(strAttachmentType)
                    .append("</TD>")
                    .append("</TR>")
                    .append("<TR><TD>&nbsp;</TD><TD COLSPAN=4 STYLE=\"font-size: small;\" >")
                    .append("<LABEL FOR=idTADescription").append(i).append('>').append(LANG.getString("Description")).append("</LABEL>")
                    .append("<BR>")
                    .append("<TEXTAREA ID=idTADescription").append(i).append(" ROWS=3 COLS=50 NAME=\"description_").append(i).append("\">");
				if (ia.description != null) htmlEncode(ia.description,p_out);
				p_out.append("</TEXTAREA><BR><BR>")
					.append("</TD></TR>");
			}
			p_out.append("</TABLE>");
		}
		if (WebApp.getBooleanProperty("EnableAttachments")) p_out.append("<INPUT VALUE=\"").append(LANG.getString("AddAttachment"))
			.append("\" TYPE=BUTTON NAME=btnAddNewFile onclick=\"addNewFile();\">");
		if (!vAttachments.isEmpty()) p_out.append(" <INPUT onclick=\"document.getElementById('IDbtnSaveChanges').click();\" ")
			.append("ID=IDDelAttachments TYPE=BUTTON VALUE=\"")
			.append(LANG.getString("DeleteAttachments")).append('"').append(hasAPendingDelete ? "":" DISABLED").append('>');

		p_out.append("</TD></TR>");
	}

	private static void getRecTypeDropDown(calitem p_item, ResourceBundle LANG, StringBuffer p_sb)
	{	boolean blStrICal = WebApp.getBooleanProperty("StrictICalCompatibility",false);

		//with strict iCal compatibility, recurrence type 4 is only offered (disabled) for existing items
		for (int i=0;i<calitem.TYPE_STRINGS.length;i++)
			if (!blStrICal || calitem.TYPE_VALUES[i] != 4 || p_item.cal_item_id > 0)
				p_sb.append("<span style=\"margin-left: 0; margin-right: 1em;\" class=CheckboxGrouping><input name=rec_type type=radio id=idRecurType").append(calitem.TYPE_VALUES[i])
				.append(" onclick=\"setRecurrenceOptions('").append(calitem.TYPE_STRINGS[i]).append("');\"")
				.append(" value=\"").append(calitem.TYPE_VALUES[i]).append("\" ")
				.append((blStrICal && calitem.TYPE_VALUES[i] == 4 ? " disabled" : ""))
				.append((p_item.rec_type==calitem.TYPE_VALUES[i]?" checked":""))
				.append("> ")
                .append("<label for=idRecurType").append(calitem.TYPE_VALUES[i]).append('>')
				.append(LANG.getString(calitem.TYPE_STRINGS[i]))
				.append("</label></span>");
    }


    public static String notifyApproversAboutEditedItem(calitem p_item, String p_strChanges, String p_strOpNotes, Locale LOCALE, ResourceBundle LANG, ServletContext CONTEXT, User u)
	{	StringBuffer sb = new StringBuffer();
		StringBuffer sbOut = new StringBuffer();

		//Perform the notification
		MessageFormat msgfmt = new MessageFormat(LANG.getString("CalItemEdited"));
		//set the MessageFormat locale to match the desired locale
		msgfmt.setLocale(LOCALE);
		msgfmt.format(new Object[] {p_item.description.replaceAll("<[^>]+>","")}, sb,null );
		sbOut.append(performApproverNotification(p_item, null,p_strChanges, LOCALE, "ItemEdited", sb.toString(), p_strOpNotes,CONTEXT,u,LANG,2));

		if (p_item.approved == 1 && WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
			for (calitemcalendar ici : p_item.getRollups())
			{	if (ici.approved_state == 1)
				{	if (u.checkSecurity(32768,ici.calendar_id,"tok_MailOnEdit"))
						sbOut.append(performApproverNotification(p_item, new calendar(ici.calendar_id),p_strChanges, LOCALE, "ItemEdited", sb.toString(), p_strOpNotes,CONTEXT,u,LANG,2));
				}else
				{	//rollup calendars that haven't approved the item get the ItemAdd template rather than the ItemEdited template
					StringBuffer sbAdded = new StringBuffer();
					calendar calRollup = new calendar(ici.calendar_id);

					MessageFormat msgfmt2 = new MessageFormat(LANG.getString("CalItemAdded"));
					//set the MessageFormat locale to match the desired locale
					msgfmt2.setLocale(LOCALE);
					//replace 0 with the description and 1 with the calendar name
					msgfmt2.format(new Object[] {p_item.description, calRollup.name}, sbAdded,null );
					sbOut.append(performApproverNotification(p_item, calRollup, p_strChanges, LOCALE, "ItemAdd", sbAdded.toString(), p_strOpNotes,CONTEXT,u,LANG,2));
				}
			}

		return sbOut.toString();
	}

	public static String notifyApproversAboutDeletedItem(calitem p_calitem, String p_strOpNotes, Locale LOCALE, ResourceBundle LANG, ServletContext CONTEXT, User u)
	{
		StringBuffer sb = new StringBuffer();
		//Perform the notification
		MessageFormat msgfmt = new MessageFormat(LANG.getString("CalItemDeleted"));

		//set the MessageFormat locale to match the desired locale
		msgfmt.setLocale(LOCALE);

		//use the description from before the change, if it was modified
		String strDesc = p_calitem.description;
		try
		{	if (p_calitem.isFieldModified("description")) strDesc = (String) p_calitem.getPreviousValue("description");
		}catch (Exception e) {}
		msgfmt.format(new Object[] {(strDesc==null?"":strDesc.replaceAll("<[^>]+>",""))}, sb,null );
		StringBuffer sbOut = new StringBuffer(512);
		sbOut.append(performApproverNotification(p_calitem, null,null, LOCALE, "ItemDeleted", sb.toString(), null,CONTEXT,u,LANG,3));
		sbOut.append(giveCreatorCC(3,p_calitem,sb.toString(),"ItemDeleted",p_strOpNotes,u,LOCALE,LANG,CONTEXT));

		if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
			for (calitemcalendar ici : p_calitem.getRollups())
			{	if (ici.approved_state == 1)
					sbOut.append(performApproverNotification(p_calitem, new calendar(ici.calendar_id),null, LOCALE, "ItemDeleted", sb.toString(), p_strOpNotes,CONTEXT,u,LANG,3));
			}

		return sbOut.toString();
	}

	public static String notifyApproversAboutAddedItem(calitem p_item, String p_strChanges, Locale LOCALE, ResourceBundle LANG, ServletContext CONTEXT, User u)
	{	StringBuffer sb = new StringBuffer();
		StringBuffer sbOut = new StringBuffer();
		//Perform the notification
		MessageFormat msgfmt = new MessageFormat(LANG.getString("CalItemAdded"));
		//set the MessageFormat locale to match the desired locale
		msgfmt.setLocale(LOCALE);
		//replace 0 with the description and 1 with the calendar name
		calendar cal = new calendar(p_item.calendar_id);
		msgfmt.format(new Object[] {p_item.description.replaceAll("<[^>]+>",""), cal.name}, sb,null );
		sbOut.append(performApproverNotification(p_item, cal, p_strChanges, LOCALE, p_item.approved == 0?"ItemAdd":"ItemAddApproved", sb.toString(), null,CONTEXT,u,LANG,4));
		sbOut.append(giveCreatorCC(4,p_item, sb.toString(), "ItemAddUser",null,u,LOCALE,LANG,CONTEXT));

		if (p_item.approved == 1 && WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
		{	for (calitemcalendar ici : p_item.getRollups())
			{	sb.setLength(0);
				//Perform the notification
				MessageFormat msgfmt2 = new MessageFormat(LANG.getString("CalItemAdded"));
				//set the MessageFormat locale to match the desired locale
				msgfmt2.setLocale(LOCALE);
				//replace 0 with the description and 1 with the calendar name
				calendar calRollup = new calendar(ici.calendar_id);
				msgfmt2.format(new Object[] {p_item.description.replaceAll("<[^>]+>",""), calRollup.name}, sb,null );
				sbOut.append(performApproverNotification(p_item, calRollup, p_strChanges, LOCALE, "ItemAdd", sb.toString(), null,CONTEXT,u,LANG,4));
			}
		}

		return sbOut.toString();
	}

	/** notifies the addresses in the item's contact_info, unless turned off by mail.notifyContactsOnAdd (add, 4) or mail.notifyContactsOnEdit (delete, 3) **/
	private static String giveCreatorCC(int p_nTransID, calitem p_item, String p_strSubject, String p_strTemplateKey, String p_strOpNotes, User u, Locale LOCALE, ResourceBundle LANG, ServletContext CONTEXT)
	{	if ((p_nTransID == 4 && !WebApp.getBooleanProperty("mail.notifyContactsOnAdd",false)) ||
		(p_nTransID == 3 && !WebApp.getBooleanProperty("mail.notifyContactsOnEdit",true) ) ) return "";
		String strOut = "";
		MHMail mailer = WebApp.getMailer();
		//figure out the item owner info
		User ownerInfo = p_item.owner==u.user_id?u:new User(p_item.owner);

		//skip the owner, the acting user and addresses whose users turned mail off (pref 32)
		for (String strA : (List<String>) (List) MHMail.extractAddresses(p_item.contact_info))
		{	if (MHMail.validateSMTPAddress(strA, false) && !strA.equalsIgnoreCase(ownerInfo.email_address) && !strA.equalsIgnoreCase(u.email_address) &&
			(getUserMailOptionsMask(strA) & 32) != 32 ) mailer.addRecipient(strA);
		}

		//Anything to CC to anyone?
		if (mailer.getRecipients().size() > 0 )
		{
			//Perform the notification
			calendar calItem = new calendar(p_item.calendar_id);
			MessageFormat msgfmt = new MessageFormat(CalHelper.getMailTemplate(p_strTemplateKey,LOCALE,CONTEXT,LANG));
			//set the MessageFormat locale to match the desired locale
			msgfmt.setLocale(LOCALE);

			//replace objects with values
			String strBody = msgfmt.format(new Object[] {ownerInfo.user_name, ownerInfo.full_name,  p_item.description.replaceAll("<[^>]+>",""), calItem.name, null, //4
										p_item.starting_date, p_item.ending_date, (p_strOpNotes==null?LANG.getString("NoneStated"):p_strOpNotes), u.full_name, u.user_name},
										new StringBuffer(), null ).toString();
			//Add additional info, if we have any
			strBody = MailProcessingThread.setAdditionalInfo(strBody,p_item.getNQEntry(true),null,null,LANG);

			mailer.setSubject(p_strSubject);
			mailer.setBody(strBody);

			try
			{	mailer.sendSMTP();
			} catch (MessagingException e)
			{	new Logger(u,LANG).logBoth(LANG.getString("MessagingExceptionLeadin"), e);
				strOut = LANG.getString("MessagingExceptionLeadin") + " " + e;
			}
		}
		return strOut;
	}

	/** returns the combined user mail options bitmask for the provided e-mail address, or Integer.MIN_VALUE if no user has it.  Note that if there are multiple users, this can be misleading on some settings **/
	private static int getUserMailOptionsMask(String strA)
	{	List<User> luMailAlias = User.getUsersByEMailAddress(strA);

		if (luMailAlias.isEmpty()) return Integer.MIN_VALUE;
		else
		{	int nAliasMask = 0;
			for (User u1 : luMailAlias)
				nAliasMask |= u1.prefs_flag;
			return nAliasMask;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Generic notification method
	/////////////////////////////////////////////////////////////////////////
	protected static String performApproverNotification(calitem p_calitem, calendar p_calendar, String p_strChanges, Locale LOCALE, String p_strTemplateKey, String p_strSubject, String p_strOpNotes,ServletContext CONTEXT, User u, ResourceBundle LANG, int p_nTransactionID)
	{	//Send e-mail notification that the item has been changed.  This is used
		//when a user edits (2), adds (4), or deletes (3) an item.
		//User pref 32 turns mail off; pref 16 skips mail without op notes.
		MHMail mailer = WebApp.getMailer();
		String strOut = "";
		Logger logger = new Logger(u,LANG);
		User ownerInfo = new User(p_calitem.owner);

		String
		strStartDate = "",
		strEndDate = "",
		strST = "",
		strET = "";
		String strRecurrence = LANG.getString("NA");

		if (p_calendar== null) p_calendar = new calendar(p_calitem.calendar_id);

		//dated items (type 3) show their dates, others a recurrence description
		if (p_calitem.getType() == 3)
		{	if (p_calitem.starting_date != null) strStartDate = p_calitem.starting_date.toString(LOCALE) + " ";
			if (p_calitem.ending_date != null) strEndDate = p_calitem.ending_date.toString(LOCALE) + " ";
		}else
			strRecurrence = p_calitem.getRecurrenceDescription(LOCALE, LANG);
		strST = strStartDate + ((p_calitem.starting_time == null) ? (""): (p_calitem.starting_time));
		strET = strEndDate + ((p_calitem.ending_time == null) ? ("") : (p_calitem.ending_time));

		//If there is already an entry in the notification queue, use its Op Notes when none were given
		notificationqueue nqEntry = p_calitem.getNQEntry();
		String strOpNotes = StringUtil.isEmpty(p_strOpNotes) && nqEntry != null && nqEntry.op_notes != null ? nqEntry.op_notes : p_strOpNotes;

		//a null op_notes element will cause the message format issues.  handle it the same as an empty string
		boolean blOpNotesEmpty = StringUtil.isEmpty(strOpNotes);
		if (blOpNotesEmpty) strOpNotes = LANG.getString("NoneStated");

		//Send notice to all who need it
		//Send to all the calendar approvers
		if (p_nTransactionID == 1 ||
		((p_nTransactionID == 2 || p_nTransactionID == 3) && u.checkSecurity(32768,p_calitem.calendar_id,"tok_MailOnEdit")) ||
		(p_nTransactionID == 4 && (p_calitem.approved == 0 || u.checkSecurity(32768,p_calitem.calendar_id,"tok_MailOnAdd") )) )

			for (Enumeration en = p_calendar.getApprovers().elements() ; en.hasMoreElements() ; )
			{	User uMailInfo = (User) en.nextElement();
				if (uMailInfo.email_address != null && (!uMailInfo.equals(u)) && !uMailInfo.isPrefSet(32) &&
				(p_nTransactionID != 1 || !blOpNotesEmpty || !uMailInfo.isPrefSet(16)))
				{	if (p_nTransactionID == 1) mailer.addCCRecipient( uMailInfo.getFormattedEmailAddress() );
					else mailer.addRecipient (uMailInfo.getFormattedEmailAddress() );
				}
			}

		if (p_nTransactionID == 2 && p_calitem.approved == 1) p_strTemplateKey = "ItemEditedNoApproval";

		// Send to the owner, if it's not the person making the change,
		//unless it's a delete from a calendar other than the item's own, or owner notification on edit/delete has been turned off
		if (ownerInfo.email_address != null && (!ownerInfo.equals(u)) && (p_nTransactionID != 1 || !blOpNotesEmpty || !ownerInfo.isPrefSet(16)) &&
		(p_nTransactionID != 3 || p_calitem.calendar_id == p_calendar.calendar_id ) &&
		(true==WebApp.getBooleanProperty("mail.notifyOwnerOnEdit",true) || (!(p_nTransactionID == 2) && ! (p_nTransactionID == 3 ))))
		{	 mailer.addRecipient( ownerInfo.getFormattedEmailAddress() );
		}

		//Unless adding or deleting, send to anyone listed in the Contact_Info line
		if (!(p_nTransactionID == 3 || p_nTransactionID == 4) && p_calitem.contact_info != null && WebApp.getBooleanProperty("mail.notifyContactsOnEdit",true) )
		{	for (String strA : (List<String>) (List) MHMail.extractAddresses(p_calitem.contact_info))
			{	strA = strA.toLowerCase(LOCALE);
				if (MHMail.validateSMTPAddress(strA, false ) && !strA.equals(ownerInfo.email_address) && !strA.equals(u.email_address))
				{	int nMask = getUserMailOptionsMask(strA);
					if (nMask == Integer.MIN_VALUE) mailer.addRecipient(strA);
					else if (!(p_nTransactionID == 1 && blOpNotesEmpty && (nMask & 16) == 16)) mailer.addRecipient(strA);
				}
			}
		}

		//Add the user, if necessary
		if (mailer.getRecipients().isEmpty() && mailer.getCCRecipients().isEmpty()) return "";
		else	if (u.email_address != null)
		{	String strUserName = u.getFormattedEmailAddress();
			mailer.setReplyTo(strUserName);
			if (! (u.equals(ownerInfo) || (blOpNotesEmpty && u.isPrefSet(16)) || u.isPrefSet(32))) mailer.addCCRecipient(strUserName);
		}

		if (mailer.getRecipients().isEmpty())
			mailer.addRecipient((String)mailer.getCCRecipients().elementAt(0));

		//Perform the notification
		MessageFormat msgfmt = new MessageFormat(CalHelper.getMailTemplate(p_strTemplateKey,LOCALE,CONTEXT,LANG));
		//set the MessageFormat locale to match the desired locale
		msgfmt.setLocale(LOCALE);

		String strLinkURL = getEventDetailsLink(p_calitem,false);
		String strICALURL = WebApp.getURLBase() + "iCal/" + p_calitem.cal_item_id + ".ics";
		calitemtypes calit = new calitemtypes(p_calitem.item_type_id);

		String strContactName = p_calitem.contact_name;
		String strContactInfo = p_calitem.contact_info;

		//if the event owner is disabled and there are alternative contact details, replace the owner with the alternative contact details
		if (!ownerInfo.isEnabled() && (strContactName!=null || strContactInfo!= null))
		{
			strContactName = MHUtil.NVL(strContactName, ownerInfo.user_name);
			strContactInfo = MHUtil.NVL(strContactInfo,ownerInfo.toString());
		}else
		{	strContactName = ownerInfo.user_name;
			strContactInfo = ownerInfo.toString();
		}

		//replace objects with values
		String strBody = msgfmt.format(new Object[] {strContactName,  strContactInfo, p_calitem.description.replaceAll("<[^>]+>",""), p_calendar.name, //3
													 p_strChanges, strST, strET, //6
													 strOpNotes, u.user_name, u.full_name, //9
													 MHUtil.NVL(p_calitem.add_info_url,""),MHUtil.NVL(p_calitem.contact_name,""),MHUtil.NVL(p_calitem.contact_info,""),calit.description, //13
													 strLinkURL,strICALURL, WebApp.getProperty("CustomerName"), p_calitem.long_description, strRecurrence}, //18
													 new StringBuffer(), null ).toString();

		//Add additional info, if we have any
		if (nqEntry == null)
		{	nqEntry = new notificationqueue();
			nqEntry.cal_item_id = p_calitem.cal_item_id;
			nqEntry.op_notes = p_strOpNotes;
		}
		strBody = MailProcessingThread.setAdditionalInfo(strBody,nqEntry,null,null,LANG);

		mailer.setSubject(p_strSubject);
		mailer.setBody(strBody);

		try
		{	mailer.sendSMTP();
		} catch (MessagingException e)
		{	logger.logBoth(LANG.getString("MessagingExceptionLeadin") + " " + e);
			strOut = LANG.getString("MessagingExceptionLeadin") + " " + e;
		}
		return strOut;
	}

}
