/*
 * Renders and processes the form that adds a user account or edits an existing one. doGet checks
 * the viewer's rights and writes the HTML form from a User. That User is either loaded from the
 * user_id parameter or handed over by doPost, so a failed save redisplays what was typed. doPost
 * checks rights and handles the Delete and SaveChanges buttons, which it recognises by their
 * localized labels. On save it copies request fields into the User, validates and stores it, syncs
 * group memberships and app-level tokens against the posted form, logs each change, then calls
 * doGet again with any error text.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.CalGuestMap;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.groupusers;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.objecttypes;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.SMSUtil;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.TourHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.security.AuthProviderLDAP;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.cdaily.support.sorting.StringSortHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditUser extends CalServlet
    {
	/**
	 * minimal security mode default permissions.
	 * **MUST BE SORTED**
	 */
	static final String[] aDefaultPermissions = {
		"tok_AddOthersFilt",
		"tok_AddOthersRem",
		"tok_CreateReminders",
		"tok_EditPrefs"
		};
	
    /**
     * Handle the HTTP get method by building a simple web page.
     */
    public void doGet (
        HttpServletRequest  request,
        HttpServletResponse response)
        throws IOException
        {
        doGet( request, response, null, null );
        }

    /**
     * strError, when not null, goes into the message dialog at the top of the form. A non-null
     * thisuser is rendered as it stands, without reloading, which is how doPost shows the values
     * the person submitted alongside an error.
     */
    public void doGet (
            HttpServletRequest  request,
            HttpServletResponse response,
            String              strError,
            User                thisuser)
            throws IOException
        {
        
        User user = getUser(request, response);
        // Writes nothing more when getUser yields no signed-in user.
        if (user == null)
        	return;
        	
        Locale locale = this.getNegotiatedLocale( request );
        ResourceBundle r = getResourceBundle(locale);
        ParameterParser parms = new ParameterParser(request, "UTF-8");
        DateFormat df = WebApp.getDateTimeFormat(DateFormat.MEDIUM,DateFormat.SHORT,locale);
        // Audit timestamps on the page are shown in the viewer's display time zone, not the edited
        // user's.
        df.setTimeZone(TimeZone.getTimeZone( getDisplayTZ(request, user)));
        
        int targetUserID;
        if( thisuser == null )
            {
            targetUserID = parms.getIntParameter( "user_id" );
            // The public user is taken from WebApp instead of being loaded again. The -1 guard
            // keeps an id of -1 from being treated as the public user when getPublicUserID also
            // returns -1.
            if( targetUserID == WebApp.getPublicUserID(request) && targetUserID != -1 )
                {
                thisuser = WebApp.getPublicUser(request);
                }
            else
                {
                thisuser = new User( targetUserID );
                }
            }

        String strPageHeader;
        boolean bMinimalSecurity = false;

        // An id below 1 means a new account is being added. Adding needs app-level tok_Add
        // (instance id -1) on object type 32773, the type paired with user ids throughout this
        // class.
        if( thisuser.user_id < 1 )
            {
            if( !user.checkSecurity( 32773, -1, "tok_Add" ) )
                {
                response.sendError( HttpServletResponse.SC_FORBIDDEN );
                return;
                }
            // Minimal security mode is read only on the add path, so for existing users it stays
            // false and the real groups and tokens are shown.
            bMinimalSecurity = WebApp.getBooleanProperty("MinimalSecurityMode");
            // Starting preference bits for a new user. For example, 16694 & 0x1f00 = 256, so the
            // default view dropdown below opens on the option whose value is 256.
            thisuser.prefs_flag = 16694;
            strPageHeader = r.getString("AddUser");
            }
        else
            {
            // Editing an existing user is allowed with the general edit-users right or with
            // tok_ManageSecurity on this particular user.
            if( !(user.getCanEditUsers() || user.checkSecurity( 32773, thisuser.user_id, "tok_ManageSecurity" )) )
                {
                response.sendError( HttpServletResponse.SC_FORBIDDEN );
                return;
                }
            MessageFormat msgEditForFormat = new MessageFormat(r.getString("EditUser"));
            Object[] oParms = new Object[1];
            oParms[0] = thisuser.toString();

            // The header is the EditUser pattern with the user's toString as its only argument.
            strPageHeader = msgEditForFormat.format(oParms, new StringBuffer(), null).toString();
            }

        PrintWriter pw = getPrintWriter(request, response);

        AuthenticationProvider provider = WebApp.getAuthenticationProvider();
        
        setContentType(response);
        setNoCache(response);
        // The onload handler registers frmEUser for change tracking, using the FormNavWarning
        // text.
        pw.println(getHtml5Tag(r.getLocale().getLanguage())
                + getHeadBlock(strPageHeader,this.getDijitCSS())
                + getBodyTag("plain","onload=\"registerChangeHandler(document.frmEUser,'" + r.getString("FormNavWarning") + "');\""));
        pw.println(getDijitScriptAMD(locale,"dijit/Dialog"));
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\"></SCRIPT>");
        pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/manage-security-popper.js\"></SCRIPT>");
        
        pw.println(this.getInternalHeader(locale,r));

        boolean bCanDelete = user.getCanDeleteUsers();
        // The Manage Security icon and button appear only for saved users. The viewer needs
        // instance-level tok_ManageSecurity on this user or app-level tok_Edit.
        boolean bCanManageSecurity = (thisuser.user_id > 0
        							&& (user.checkSecurity( 32773, thisuser.user_id, "tok_ManageSecurity" )
        								|| user.checkSecurity(32773,-1,"tok_Edit")) ? true
        										: false);

        pw.println( "<BR><BR>" );
        
        // Before posting, xferAllSelValues is run on the calendar sort list so its entries are
        // submitted with the form.
        pw.println( "<form name=\"frmEUser\" method=\"Post\" action=\"EditUser.html\" onsubmit='return xferAllSelValues(document.frmEUser.SelCalSort);'>" );
        // Carries the target id to doPost, which treats a value below 1 as adding.
        pw.println( "<INPUT TYPE=\"Hidden\" NAME=\"user_id\" VALUE=\"" + thisuser.user_id + "\">" );
        pw.println(getMessageDialog(strError,r.getString("Notice")));
        pw.println( "<TABLE Class=FormWrapper><TR><TH Class=Title>" + strPageHeader + "<DIV Class=IconContainer>" );

        // The reminder-list link is offered only for saved users that have an email address. It is
        // built from the notificationuser row's id and cookie.
        if(thisuser.email_address != null && thisuser.user_id > 0)
        	{
            notificationuser rnotificationuser = notificationuser.getByUser(thisuser.user_id);
            
        	MessageFormat listFilters = new MessageFormat(r.getString("ListFiltersFor"));
            Object[] oParms = new Object[1];
            oParms[0] = thisuser.getObjectDescription();
        	pw.println( CSSIcons.getLinkIcon("mail","ListReminders.html?n_user_id=" 
        								+ rnotificationuser.n_user_id 
        								+ "&amp;hash=" + rnotificationuser.cookie
        								+ "&amp;integral=1",
        								listFilters.format(oParms, new StringBuffer(128), null).toString() ));
        	}
        pw.println( CSSIcons.getLinkIcon("folder.up","ListUsers.html",r.getString("ReturnUserList")));
        // The toolbar icons click the hidden-name form buttons by id, so the buttons written near
        // the end must keep the ids IDbtnSaveChanges, IDbtnManageSecurity and IDbtnDelete.
        pw.println( CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click();",r.getString("Save")) );
        if(bCanManageSecurity)
        	pw.println( CSSIcons.getIcon("lock","document.getElementById('IDbtnManageSecurity').click();",r.getString("ManageSecurity")) );
        if(bCanDelete)
        	pw.println( CSSIcons.getIcon("delete_x","document.getElementById('IDbtnDelete').click();",r.getString("Delete")));
        pw.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADDING_USERS_GROUPS,r).toString());
        pw.println(getCssHelpLink("EditUser.htm", CSSIcons.ICONSIZE_NORMAL, r));
        pw.println( "</DIV></TH></TR><TR><TD>" );
        pw.println( "<TABLE Class=WrappedForm>" );
        pw.println( "<TR><TH><LABEL FOR=user_name>" + r.getString("UserName") + "</LABEL></TH><TD><Input style=\"width: 300px;\" ID=user_name Name=user_name autocomplete=\"off\" autocapitalize=\"none\" autocorrect=\"off\" Type=Text Value=\"" + CalHelper.htmlEncode(MHUtil.NVL(thisuser.user_name)) + "\" MAXLENGTH=\"" + thisuser.getColumnDisplaySize("user_name",64) + "\" REQUIRED></TD></TR>" );
        // The password row appears only when provider flag 4 is set. doPost generates a random
        // password for new users exactly when that flag is clear.
        if( provider.isProviderFlagSet( 4 ) )
            {
            pw.println( "<TR id=\"IDPasswordRow\"><TH><LABEL FOR=password>" + r.getString("Password") + "</LABEL></TH><TD><Input style=\"width: 300px;\" ID=password Name=password  autocomplete=\"off\" autocapitalize=\"none\" autocorrect=\"off\" type=password Value=\"" + CalHelper.htmlEncode(MHUtil.NVL(thisuser.password)) + "\"></TD></TR>" );
            }
        pw.println( "<TR><TH><LABEL FOR=full_name>" + r.getString("FullName") + "</LABEL></TH><TD><Input ID=full_name autocapitalize=\"words\" style=\"width: 300px;\" Name=full_name Type=Text Value=\"" + CalHelper.htmlEncode(MHUtil.NVL(thisuser.full_name)) + "\" MAXLENGTH=\"" + thisuser.getColumnDisplaySize("full_name",64) + "\"></TD></TR>" );
        pw.println( "<TR><TH><LABEL FOR=email_address>" + r.getString("EmailAddress") + "</LABEL></TH><TD><Input ID=email_address style=\"width: 300px;\" Name=email_address Type=email Value=\"" + CalHelper.htmlEncode(MHUtil.NVL(thisuser.email_address)) + "\" MAXLENGTH=\"" + thisuser.getColumnDisplaySize("email_address",128) + "\"></TD></TR>" );
        boolean blnSMSLicensed = WebApp.isFeatureEnabled(Feature.SMS_REMINDER);
        // The SMS field and its Test button are disabled when SMS reminders are unlicensed.
        // data-original-value holds the stored number next to the editable copy for the onblur
        // validation script.
        pw.println("<tr><th><label for=IDsms_number>" + r.getString("SMSTextMsgNumber") + "</label></th><td><input size=16 id=IDsms_number name=sms_number"
				+ " type=tel value=\"" + CalHelper.htmlEncode(MHUtil.NVL(thisuser.sms_number)) + "\" data-original-value=\"" + CalHelper.htmlEncode(MHUtil.NVL(thisuser.sms_number)) + "\""
				+ " maxlength=\"" + thisuser.getColumnDisplaySize("sms_number",64) + "\""
				+ " placeholder=\"" + r.getString("SMSTextMsgNumberPrompt") + "\"" + (blnSMSLicensed ? "" : " disabled ")
				+ " onblur=\"isSMSValidationRequired('IDsms_number',true);\">"
				+ " <input type=button " + (blnSMSLicensed ? "" : "disabled ") + "onclick=\"showSMSValidationDialog();\" value=\"" + r.getString("Test") + "\"></td></tr>");
        // Checked for enabled accounts and always for new ones. Disabled for saved guest users and
        // for the account whose name equals the PublicUserName property. A disabled checkbox is
        // not posted, and doPost sets enabled to 0 for an existing user when the parameter is
        // absent.
        pw.println( "<TR><TH><LABEL FOR=enabled>" + r.getString("Enabled") + "</LABEL></TH><TD><INPUT ID=enabled TYPE=CHECKBOX VALUE=\"1\" NAME=\"enabled\"" + ((thisuser.enabled == 1 || thisuser.user_id < 1) ? " CHECKED" : "") + ((thisuser.user_id > 0 && (CalGuestMap.isUserGuest(thisuser.user_id) || (thisuser.user_name != null && thisuser.user_name.equals(WebApp.getProperty("PublicUserName"))))) ? " DISABLED" : "") + "></TD></TR>" );
        if( WebApp.getBooleanProperty( "EnableTZSupport" ) )
            {
            // The time zone picker is written only when EnableTZSupport is on; the user's display
            // zone is preselected.
            pw.println( "<TR><TH><LABEL FOR=IDtz_string>" + r.getString("TimeZone") + "</LABEL></TH><TD>" + CalHelper.getTZDropDown("tz_string",getDisplayTZ(request,thisuser)) + "</TD></TR>" );
            }
        // A null default calendar is passed as 0; the list is built for this user's id with
        // tok_View.
        pw.println( "<TR><TH><LABEL FOR=iddefault_calendar>" + r.getString("DefaultCalendar") + "</LABEL></TH><TD>" + CalHelper.getCalendarDropdown((thisuser.default_calendar == null ? 0 : thisuser.default_calendar.intValue()), thisuser.user_id, "default_calendar","tok_View",null).append("</TD></TR>").toString());
        DropdownMaker popDefCalView = new DropdownMaker();
        // Only bits 0x1f00 of prefs_flag select the default view. This dropdown and the preference
        // checkboxes below share the name prefs_flag, so the post can carry several prefs_flag
        // values.
        popDefCalView.setCurrentValue(thisuser.prefs_flag & 0x1f00);
        for(int x=0; x < User.PREF_SHOWBITS.length; x++)
        	{
        	popDefCalView.addOption(User.PREF_SHOWBITS[x], r.getString(User.SHOW_LABELS[x]));
        	}
        popDefCalView.setName("prefs_flag");
        popDefCalView.setID("idDefCalendarView");
        		
        pw.println( "<TR><TH><LABEL FOR=idDefCalendarView>" + r.getString("DefaultCalendarView") + "</LABEL></TH><TD>"
        			+ popDefCalView.toString() + "</TD></TR>" );

        // The planner dropdowns show 24-hour times only when the TimeFormat property is exactly
        // "24".
        boolean bTime24 = ("24".equals(WebApp.getProperty("TimeFormat"))); 
        
        DropdownMaker popPlannerStart = TimeUtils.getTimeDropdown("plannerstart",
        		"idPlannerStart", thisuser.plannerstart, 60,
        		(4 | (bTime24 ? 1 : 0)), locale );
        pw.println( "<TR><TH><LABEL FOR=idPlannerStart>" + r.getString("PlannerStart") + "</LABEL></TH>"
        			+ "<TD>" + popPlannerStart.toString() + "</TD></TR>" );
        
        DropdownMaker popPlannerEnd = TimeUtils.getTimeDropdown("plannerend",
        		"idPlannerEnd", thisuser.plannerend, 60,
        		(4 | (bTime24 ? 1 : 0)), locale );
        pw.println( "<TR><TH><LABEL FOR=idPlannerEnd>" + r.getString("PlannerEnd") + "</LABEL></TH>"
        			+ "<TD>" + popPlannerEnd.toString() + "</TD></TR>" );

        pw.println( "<TR><TH>" + r.getString("Preferences") + "</TH><TD>" );
        pw.println( "<label><input name=reset_hints type=checkbox value=\"1\"> " + r.getString("ResetHints") + "</label><br>" );
        // Each preference flag gets a checkbox, checked when the user already has that bit. Flag
        // 128 is shown only when the Resources feature is enabled.
        for( int i = 0; i < User.PreferenceFlags.length; i++ )
        	{
        	if(User.PreferenceFlags[i] != 128 
        		|| WebApp.isFeatureEnabled(Feature.RESOURCES))
        		{
        		pw.println( "<label><input name=prefs_flag TYPE=CHECKBOX ID=idPref" + User.PreferenceFlags[ i ] + " VALUE=\"" + User.PreferenceFlags[ i ] + "\"" + ((thisuser.isPrefSet(User.PreferenceFlags[ i ])) ? " CHECKED":"") + ">&nbsp;" + r.getString( User.PreferenceLabels[ i ] ) + "</label><br>" );
        		}
            }
        // Calendar sort ordering is offered only when the license allows more than one calendar.
        if( WebApp.getLicensingModel().getMaxCalendars() > 1 ) {
        	pw.println( "<BR><B><LABEL FOR=IDSelCalSort>" + r.getString( "CalendarSort" ) + "</LABEL></B><BR>" );
        	pw.println( ChangePwd.getCalSortSelect(thisuser,r,"frmEUser") );
        }
        pw.println( "</TD></TR>" );

        pw.println( "<TR><TH SCOPE=ROW>" + r.getString("UserGroups") + "</TH><TD>" );
		
        Vector vAllItems = groups.getItems();

        // The mover's name, selected_groups, is the parameter doPost reads with getIds to sync
        // memberships.
        AdaptiveMover move = new AdaptiveMover();
        move.setName("selected_groups");
        move.setUserAgent(request.getHeader("User-Agent"));
        move.setAvailableItemsLabel(r.getString("AvailableGroups")); 
        move.setSelectedItemsLabel(r.getString("SelectedGroups"));
        
        // In minimal security mode a new user starts with every group selected.
        if( bMinimalSecurity )
            {
            move.addSelectedItems(vAllItems);
            }
        else
            {
            Vector vSelectedItems = groups.getItemsForUser(thisuser.user_id);
            // Groups the user already belongs to are taken out of the full list, so none shows in
            // both panes.
            vAllItems.removeAll( vSelectedItems );

			move.addAvailableItems(vAllItems);
			move.addSelectedItems(vSelectedItems);
            }

        pw.println(move.toString());
        
        pw.println( "</TD></TR>" );

        pw.println( "<TR><TH SCOPE=ROW>" + r.getString("Security") + " - " 
        		+ TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.ADDING_USERS_GROUPS,r) + "</TH><TD>" );
        
        // security page
        this.writeSecurityBlock(thisuser, r, locale, pw);

        // App-level permission tokens become one checkbox each. doPost walks the same candidate
        // list to grant or revoke them.
        Vector vCandidateTokens = candidatetokens.getAppLevelCandidates();
        Enumeration enumTokens = vCandidateTokens.elements();

		pw.println( "<BR><FIELDSET>" );
		pw.println("<LEGEND>" + r.getString("SystemWidePerms") + "</LEGEND>" );
        pw.println( "<TABLE Class=WrappedForm>" );

        ArrayList<String> aCells = new ArrayList<String>(vCandidateTokens.size());

        while( enumTokens.hasMoreElements() )
            {
            candidatetokens ct = (candidatetokens) enumTokens.nextElement();
            // Tokens that have no label in the resource bundle are left off the form.
            if(r.containsKey(ct.token) == false)
            	continue;
            
            // The checkbox value and name suffix combine type id and token. For example, type
            // 32773 and token tok_Add give "32773-tok_Add" and the name chkSecu32773-tok_Add,
            // which doPost looks for.
            String candidate = Integer.toString(ct.object_type_id) + "-" + ct.token;

            // In minimal security mode the checked state comes from aDefaultPermissions; otherwise
            // it comes from the tokens the user currently holds.
            String cell = "<TD style=\"vertical-align: top;\"><LABEL FOR=idchkSecu" + candidate + ">" + r.getString(ct.type_name) + "</LABEL>:&nbsp;</TD><TD style=\"vertical-align: top;\"><INPUT TYPE=CheckBox ID=idchkSecu" + candidate + " Name=chkSecu" + candidate + " Value=\"" + candidate + "\"" + (bMinimalSecurity ? ((Arrays.binarySearch(EditUser.aDefaultPermissions,ct.token) >= 0) ? " CHECKED" : "") : (thisuser.isAppTokenSet(ct.object_type_id, ct.token)) ? " CHECKED" : "") + "></TD><TD style=\"vertical-align: top;\"><LABEL FOR=idchkSecu" + candidate + ">" + r.getString(ct.token) + "</LABEL></TD><TD>&nbsp;&nbsp;</TD>";
            aCells.add(cell);
            }
        // Lays the cells out in two columns; each cell string holds four TD elements.
        pw.println(this.columnizeTableCells(aCells, null, 2, 4, null).toString());
        pw.println("</TABLE></FIELDSET><BR>");
        
        // Per-item security grants are listed only for saved users, inside a div that starts
        // hidden and is toggled by the link.
        if(thisuser.user_id > 0)
        	{
            // change expand message.
            MessageFormat format = new MessageFormat(r.getString("ItemSecurities"));
            Object[] oParms = new Object[1];
            oParms[0] = r.getString("User");
            String strSecHeader = format.format(oParms, new StringBuffer(), null).toString();
        	
        	format = new MessageFormat(r.getString("ExpandCollapse"));    
            oParms[0] = strSecHeader;
            String strExpandClp = format.format(oParms, new StringBuffer(), null).toString();	

            pw.println(getToggleTag("DivItemSecurities",strExpandClp) + " " + strSecHeader);
            pw.println("<DIV ID=DivItemSecurities STYLE=\"display: none; border: 1px solid; \"><BR><BR>");
        	// Lists objects secured for this user as entity type 2. The signed-in viewer, not the
        	// edited user, decides which entries become manage-security links.
        	pw.println(getItemSecurities(user,thisuser.user_id,2,r));
        	pw.println("</DIV>");        	
        	}

        pw.println( "</TD></TR>" );
        
        pw.println( "<TR><TH  SCOPE=row>" + r.getString("LastSignin") + "</TH><TD>" + (thisuser.last_signin == null ? "" : df.format(thisuser.last_signin)) + "</TD></TR>" );
        pw.println( "<TR><TH>" + r.getString("LastIP") + "</TH><TD>" + thisuser.last_ip_address + "</TD></TR>" );
        pw.println( "<TR><TH  SCOPE=ROW>" + r.getString("LastBrowser") + "</TH><TD>" + CalHelper.htmlEncode(thisuser.last_browser) + "</TD></TR>" );
       
        // show last edit by
        if(thisuser.user_id > 0)
        	{
        	// The first returned log entry supplies the LastUpdated time; the link opens the full
        	// audit trail for this user.
        	List<LogEntry> listEditsForUser = LogEntry.getEntriesForObject(32773,thisuser.user_id);
        	if(listEditsForUser.isEmpty() == false)
        		{
        		LogEntry leLastEditForUser = listEditsForUser.get(0);
        		pw.println("<TR><TH SCOPE=\"row\">" + r.getString("LastUpdated") + "</TH><TD>" 
        		+ df.format(leLastEditForUser.twhen)
        		+ " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(" 
        		+ 32773 
        		+ "," + thisuser.user_id 
        		+ ");\">" + r.getString("AuditTrail") + "</A></TD></TR>" );
        		} 
        	}
        
        pw.println( "</TABLE></TD></TR>" );
        // The button labels are the same localized strings doPost compares btnSubmit against, so
        // both requests must resolve the same bundle for Save and Delete to be recognised.
        pw.println( "<TR><TH Class=Controls><INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  ACCESSKEY=\"" + r.getString("SaveAccessKey") + "\" VALUE=\"" + r.getString("SaveChanges") + "\">" );
        
        if(bCanManageSecurity == true)
        	{
        	pw.println("<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity(" 
        							+ Integer.toString(32773)
        							+ "," + Integer.toString(thisuser.user_id) + ");\" VALUE=\""
        							+ r.getString("ManageSecurity") + "\">");
        	}
        
        if( bCanDelete == true)
            {
            // formnovalidate lets Delete post even when the required user name is empty. Delete is
            // disabled on your own account and on user id 0.
            pw.println( "&nbsp;<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"" + r.getString("Delete") + "\" onClick=\"return confirm('" + r.getString("DeleteConfirmMsg") + "');\"" + ((user.user_id == thisuser.user_id || thisuser.user_id == 0) ? " DISABLED" : "") + ">" );
            }
            
        pw.println( "</TH></TR>" );
        String msg = this.getSiteHelp(request, locale);
        if (msg != null && msg.length() > 0)
        	pw.println("<TR><TD>"
        						+ msg
        					+ "</TD></TR>");        
        pw.println( "</TABLE>" );
        pw.println( "</FORM>" );
        
        pw.println(UserMenu.getMenuJS(request.getSession(), r, user));
        pw.println(this.getSaveMsg(request));
        if(blnSMSLicensed)
        	{
        	// The SMS validation dialog is only needed when the Test button is enabled.
        	pw.println(SMSUtil.getValidationDialog(getServletContext(), locale, r));
        	}
        
        // A tour, when one applies, gets its text from a bundle extended with the product name and
        // the user type names.
        Tour t = this.getTour(request.getSession(),user,null);
        if(t != null)
        	{
        	t.setClassName(this.getClass().getName());
        	ExtensibleResourceBundle erb = new ExtensibleResourceBundle(r);
        	erb.setString("ProductName", WebApp.getBrandingProperties().getProperty("ProductName"));
        	erb.setString("ObjectTypeName",r.getString("User"));
        	erb.setString("ObjectTypeNames",r.getString("Users"));
        	pw.println(t.toString(erb));
        	}                
        pw.println( "</BODY></HTML>" );
        pw.close();
        }
    
    /**
     * Builds one captioned table per object type listing the objects on which the given entity has
     * security grants. Type 32775 is always skipped. Types 32770, 32771 and 32776 are skipped
     * unless the Resources feature is enabled.
     */
    static String getItemSecurities(User thisuser, int thisEntityID, int thisEntityType, ResourceBundle r)
		{
		Enumeration enumObjectTypes = objecttypes.getItems().elements();
		StringBuffer sbItemSecurity = new StringBuffer(16384);
		while(enumObjectTypes.hasMoreElements())
			{
			objecttypes otThis = (objecttypes)enumObjectTypes.nextElement();
			// Each case either continues to the next object type or falls out of the switch, so no
			// break is needed.
			switch(otThis.object_type_id)
				{
				case 32775:
					continue;
				case 32770:
				case 32771:
				case 32776:
					if(WebApp.isFeatureEnabled(Feature.RESOURCES) == false)
						continue;
				}
			// Types with no grants for this entity produce no table at all.
			Vector vOS = objectsecurity.getInstanceByEntityTypeAndObjectType(thisEntityID,thisEntityType,otThis.object_type_id);
			if(vOS.size() > 0)
				{
				int last_secured_obj_id = -1;
				// Sized for every row, although consecutive duplicate rows collapse into one
				// entry.
				Vector obj = new Vector(vOS.size()); // over sized
				Enumeration enumObjectSecs = vOS.elements();
				while(enumObjectSecs.hasMoreElements())
					{
					objectsecurity osThis = (objectsecurity)enumObjectSecs.nextElement();
					// Only adjacent rows with the same object id are merged, so the de-duplication
					// depends on rows for one object arriving together.
					if(osThis.secured_obj_id != last_secured_obj_id)
						{
						String strDesc = objecttypes.getInstanceItemDescr(osThis.secured_obj_type,osThis.secured_obj_id);
						// Objects whose description is null or the text "null" are left out, and
						// they do not update last_secured_obj_id.
						if(strDesc != null && !("null".equals(strDesc)))
							{
							// Entries become links to the manage-security popup only when the
							// viewer holds tok_ManageSecurity on that object; other entries are
							// plain text.
							if(thisuser.checkSecurity(osThis.secured_obj_type,osThis.secured_obj_id,"tok_ManageSecurity"))
								{
								MessageFormat edit = new MessageFormat(r.getString("ManageSecurityPopup"));
								Object[] oParms = new Object[1];
								oParms[ 0 ] = strDesc;
								String strTitle = edit.format( oParms, new StringBuffer(), null ).toString();
								
								// Entries sort on the lower-cased description, using the bundle's
								// locale, so ordering ignores case.
								obj.add(new StringSortHelper(strDesc.toLowerCase(r.getLocale()),
										"<TD><A TITLE=\"" + CalHelper.htmlEncode(strTitle) + "\" HREF=\"Javascript:popManageSecurityFromEntity(" 
												+ Integer.toString(osThis.secured_obj_type)
												+ "," + Integer.toString(osThis.secured_obj_id)
												+ "," + Integer.toString(thisEntityType)
												+ "," + Integer.toString(thisEntityID) + ");\">"
														+ CalHelper.htmlEncode(strDesc) + "</A></TD>"));
								}
							else
								{
								obj.add(new StringSortHelper(strDesc.toLowerCase(r.getLocale()),
										"<TD>" + CalHelper.htmlEncode(strDesc) + "</TD>"));
								}
							
							last_secured_obj_id = osThis.secured_obj_id;
							} 						
                		}
					}
     		    // Sorting follows StringSortHelper's ordering of the lower-cased keys.
     		    Collections.sort(obj);
				sbItemSecurity.append("<TABLE Class=WrappedForm STYLE=\"min-width: 500px;\">"
										+ "<CAPTION style=\"font-weight: bold; text-align: left;\">" + r.getString(otThis.type_name) + "</CAPTION>");
						
				ArrayList<String> aCells = new ArrayList<String>(obj.size());
				for(int x=0; x < obj.size(); x++)
	   		    	{
		   		    StringSortHelper aItem = (StringSortHelper)obj.elementAt(x);
		   		    aCells.add((String) aItem.getValue());
		   		    }
				// The column count grows with the entry count: below 5 gives one column, 5 to 9
				// gives two, 10 or more gives three. For example, 7 entries are laid out in two
				// columns.
				int nCols;
				if(obj.size() < 5)
					nCols = 1;
				else
					{
					if(obj.size() < 10)
						nCols = 2;
					else
						nCols = 3;
					}
				columnizeTableCells(aCells,null,nCols,1,sbItemSecurity);
				sbItemSecurity.append("</TABLE><BR><BR>");
				}
			}
		return sbItemSecurity.toString();
		}
    
    /**
     * Writes the password and login-lockout table for the given user, normally the user being
     * edited. Dates use that user's time zone, or the application zone when none is set.
     */
    public void writeSecurityBlock(User user, ResourceBundle r, Locale locale, PrintWriter pw)
        {
		DateFormat df = WebApp.getDateTimeFormat(DateFormat.LONG,DateFormat.SHORT,locale);
		df.setTimeZone(user.tz_string == null ? WebApp.getTimeZone() : TimeZone.getTimeZone(user.tz_string));
		pw.println("<TABLE Class=WrappedForm>");
		pw.println("<TR><TH>" + r.getString("Security.PasswordChangeDate") + "</TH><TD>"	+ 
					(user.pwchangedate == null ? "" : df.format(user.pwchangedate)) + "</TD></TR>");
		// Expiry and grace login fields appear only when a positive maximum password age is
		// configured.
		if(WebApp.getIntProperty("Security.MaximumPasswordAge",-1) > 0) // don't show exp if not enabled.
			{
			Timestamp tsPWExpDate;
			// With no recorded change date, the expiry shown is the current time.
			if(user.pwchangedate == null)
				{
				tsPWExpDate = new Timestamp(System.currentTimeMillis());
				}
			else
				{
				// The age is in days converted to milliseconds. For example, 90 days add 90 ×
				// 86,400,000 = 7,776,000,000 ms to the change date. The long literal keeps the
				// product from overflowing int.
				tsPWExpDate = new Timestamp(user.pwchangedate.getTime() + (WebApp.getIntProperty("Security.MaximumPasswordAge",1)*86400000l));
				}
			pw.println("<TR><TH>" + r.getString("Security.PasswordExpirationDate") + "</TH><TD>"	+ 
								df.format(tsPWExpDate) + "</TD></TR>");
			MessageFormat format = new MessageFormat(r.getString("Security.Default"));
            Object[] oParms = new Object[1];
            // The configured default grace count, 3 when unset, is shown beside the field as a
            // hint.
            oParms[0] = Integer.toString(WebApp.getIntProperty("Security.GraceLoginsRemaining",3));			
			pw.println("<TR><TH>" + r.getString("Security.GraceLoginsRemaining") 
						+ "</TH><TD><INPUT TYPE=TEXT NAME=grlogrem VALUE=\"" + user.grlogrem + "\"> " 
						+ format.format(oParms, new StringBuffer(), null).toString() + "</TD></TR>");
			}
		pw.println("<TR><TH>" + r.getString("Security.LastBadLogin") + "</TH><TD>"	+ 
							(user.lastblogin == null ? "" : df.format(user.lastblogin)) + "</TD></TR>");
		
		MessageFormat format = new MessageFormat(r.getString("Security.Allowed"));
        Object[] oParms = new Object[1];
        int nConfigCount = WebApp.getIntProperty("Security.BadLoginLockCount",3);
        // A configured lock count below 1 is shown as Unlimited.
        String strAllowed = (nConfigCount < 1 ? r.getString("Unlimited") : Integer.toString(nConfigCount));
        oParms[0] = strAllowed;			
		// The visible count is disabled and therefore not posted, so a hidden twin carries
		// blogincount. The Reset button sets both to 0.
		pw.println("<TR><TH><LABEL FOR=idBloginCount>" + r.getString("Security.BadLoginCount") + "</LABEL></TH><TD>"
	        		+ "<INPUT TYPE=HIDDEN NAME=blogincount VALUE=\"" + user.blogincount + "\">" 
	        		+ "<INPUT SIZE=5 ID=idBloginCount TYPE=TEXT DISABLED NAME=blogincountdisp VALUE=\"" + user.blogincount + "\"> " 
			        					+ format.format(oParms, new StringBuffer(), null).toString()
			        					+ " <INPUT TYPE=button VALUE=\""
			        					+ r.getString("Reset")
			        					+ "\" onclick=\"document.frmEUser.blogincount.value='0';document.frmEUser.blogincountdisp.value='0';\"></TD></TR>");
		pw.println("</TABLE>");
        }

    
    /**
     * Handles both Delete and SaveChanges, then redraws the form via doGet, except after a
     * successful delete, which redirects to the user list.
     */
    public void doPost (
        HttpServletRequest  request,
        HttpServletResponse response)
        throws IOException, ServletException
        {
        String strError = null;
        HttpSession s = request.getSession();
        User tUser = null;

        User user = getUser(request, response);
        if (user == null)
        	return;

        Locale locale = this.getNegotiatedLocale( request );
        ResourceBundle r = getResourceBundle(locale);

        // Adding a user, signalled by user_id "0", is sent to the licensed-feature page when user
        // configuration is not available and the viewer is not support.
        if (WebApp.isFeatureAvailable(Feature.CONFIG_USERS) == false
        		&& (WebApp.isSupport(user) == false)
        		&& "0".equals(request.getParameter("user_id")))
        	{
        	RequestDispatcher rd = getServletContext().getNamedDispatcher("ComponentLicensedFeature");
        	request.setAttribute("feature",Feature.CONFIG_USERS);
        	rd.forward(request,response);
        	return;
        	}
       
        ParameterParser parms = new ParameterParser(request, "UTF-8");
        
        Logger logger = new Logger(user,r);
        // A missing or non-positive id means the request adds a new account.
        int nThisUserID = parms.getIntParameter("user_id", -1);
        boolean blnAdding = false;
        if( nThisUserID < 1 )
            {
            blnAdding = true;
            }
        
        String strSubmit = parms.getParameter("btnSubmit");
        
        // Adding without app-level tok_Add is logged and redirected to a blank page instead of
        // returning an error.
        if( blnAdding && !user.checkSecurity( 32773, -1, "tok_Add" ) )
            {
            logger.logLocal("EditUser.doPost(), user doesn't have rights!");
            response.sendRedirect("Blank.html");
            return;
            }
        
        // A post with no button, or with the AddUser label, just redraws the form for the id in
        // the request.
        if (strSubmit != null && !(strSubmit.equals(r.getString("AddUser"))))
            {
            if ( r.getString("Delete").equals(strSubmit) 
            		&& user.getCanDeleteUsers() )
                {
                try
                    {
                    // The user is loaded before deletion so logDelete and the public-user check
                    // below still have its data.
                    tUser = new User(nThisUserID);
                    User.delete(nThisUserID, user.user_id);
                    logger.logDelete(tUser);
                    
                    // reset public user if deleted.
                    if( nThisUserID == WebApp.getPublicUserID(request) )
                    	{
                        WebApp.clearPublicUser();
                        if(tUser.user_name.equals(WebApp.getProperty("PublicUserName")))
                        	{  
                            synchronized(s) 
								{
                        		s.removeAttribute("ConfigProperties");
								}
                        	WebApp.removeProperty("PublicUserName");
                        	WebApp.saveProperties(WebApp.getProperties()); // just so it matches the new in memory ones.
                        	}
                    	}
                    response.sendRedirect("ListUsers.html");
                    return;
                    }
                catch (SQLException ex)
                    {
                    // On failure strError is set and control falls through; the Save test then
                    // fails, so doGet redraws this user with the error.
                    strError = sqlExceptionToMessage(ex,r.getString("SQLErrRIItemsUser"),r);
                    }
                }
            // Saving needs tok_Add when adding, or app-level tok_Edit, or tok_ManageSecurity on
            // this user.
            if( r.getString("SaveChanges").equals(strSubmit) 
            	&&
            		( 
            				(blnAdding && user.checkSecurity( 32773, -1, "tok_Add" ))
            			||	user.checkSecurity( 32773, -1, "tok_Edit")
            			||	user.checkSecurity( 32773, nThisUserID, "tok_ManageSecurity")
            		)
            	)
                {
                // reset hints
                if("1".equals(parms.getParameter("reset_hints")))
                	{
                	TourHelper.resetHints(user.user_id);
                	}
                
                AuthenticationProvider provider = WebApp.getAuthenticationProvider();
                // The public user is edited through WebApp's copy; any other id, including a new
                // one, gets a fresh User.
                tUser = (nThisUserID == WebApp.getPublicUserID(request)) ? WebApp.getPublicUser(request) : new User( nThisUserID );
                
                setObjectFieldsFromRequest(request, tUser, parms); 
            	// Under provider flag 16 the user name of a new account is lower-cased in the
            	// request locale.
            	if( blnAdding && provider.isProviderFlagSet( 16 ) )
                	{
                    if( tUser.user_name != null )
                        tUser.user_name = tUser.user_name.toLowerCase(locale);
                	}
            
                // New accounts get a random hex password when the provider does not take one from
                // the form (flag 4 clear).
                if(nThisUserID <= 0 && !(provider.isProviderFlagSet(4)))
					tUser.password = Integer.toHexString(WebApp.getRandomInt());
                // A new user is filled in from the directory when the provider is LDAP.
                if(nThisUserID <= 0 && (provider instanceof AuthProviderLDAP))
                	{
                	((AuthProviderLDAP)provider).initUserFromDirectory(tUser);
                	}

                try
                	{
                	int nSavedPrefFlags = 0;
                	// With DisablePasswordChange on, preference bit 8192 is cleared before saving.
                	// The full flags are kept in nSavedPrefFlags and restored after tUser.update()
                	// below.
                	if(WebApp.getBooleanProperty("DisablePasswordChange"))
                		{
                		if(tUser.isPrefSet(8192))
                			{
                			// cache the flags so they can be restored after saving.
                			nSavedPrefFlags = tUser.prefs_flag;
                			tUser.prefs_flag = (tUser.prefs_flag - 8192);
                			}
                		
                		// existing users may not have their password changed.
                		if(tUser.user_id > 0 && tUser.isFieldModified("password") == true)
                    		throw(new SQLException(r.getString("PWChangeDisabled")));
                		}
                	// The save happens only when both checkSafety and validate return true;
                	// otherwise no change is stored here.
                	if(WebApp.checkSafety(tUser,user)==true && tUser.validate(r))
                		{
                        // New accounts are always enabled. An existing account is disabled when
                        // the enabled checkbox was not posted.
                        if( blnAdding )
                            {
                            tUser.enabled = 1;
                            }
                        else
                            {
                            if( parms.getParameter("enabled") == null )
                                {
                                tUser.enabled = 0;
                                }
                            logger.logEdit(tUser);
                            }
                        
                        // A modified password goes through changePassword. Its first returned
                        // message is thrown as an SQLException so it reaches the page error like
                        // any other save failure.
                        if(tUser.isFieldModified("password"))
                        	{
                        	List<String> arrMsgs = tUser.changePassword(tUser.password, true, r, locale);
                        	if(arrMsgs != null && arrMsgs.size() > 0)
                        		{
                        		throw(new SQLException(arrMsgs.get(0)));
                        		}
                        	}
                        else
                        	{
                        	tUser.update();
                        	if(nSavedPrefFlags > 0)
                        		// restore it after saving.
                        		tUser.prefs_flag = nSavedPrefFlags;
                        	}
                        
                        if(blnAdding)
                        	{
                            logger.logCreate(tUser, null);
                            // A creator without general edit-users rights is granted
                            // tok_ManageSecurity on the new account so they can keep managing it.
                            if( !user.getCanEditUsers() )
                            	{
                            	user.addInstanceLevelToken(32773, tUser.user_id, "tok_ManageSecurity");
                            	}
                        	}
                        
                        // selected groups
                        HashMap hmGroupsIn = EditUserGroups.convertGUVectorToHashMap(tUser.getUserGroups(),1);
                        int[] ids = parms.getIds("selected_groups");
                        
                        groupusers ug;    
                        groups g;
                        Integer grp_id;
                        StringBuffer sbMessage = new StringBuffer(512);
                        MessageFormat addActivity = new MessageFormat(r.getString("AddUserToGroup"));
                        Object[] lparms = null;
                        // Each selected group not already held is inserted and logged against
                        // object type 32774 with that group's id.
                        for(int i = 0; i < ids.length; i++)
                            {
                            grp_id = ids[i];
                            if(!hmGroupsIn.containsKey(grp_id))
                                {
                                // add user to group...
                                ug = new groupusers();
                                ug.group_id = grp_id.intValue();
                                ug.user_id = tUser.user_id;
                                ug.update();
                                
                                g = new groups(grp_id.intValue());
            					lparms = new Object[2];
                    			lparms[ 0 ] = tUser.user_name;
                    			lparms[ 1 ] = g.group_name;
                    			String strMessage = addActivity.format( lparms, new StringBuffer(), null ).toString();
                    			logger.logObjectMessage(32774, grp_id.intValue(), strMessage);
                    			sbMessage.append(strMessage).append('\n');
                                }
                            }
                        Iterator iTR = hmGroupsIn.keySet().iterator();
                        MessageFormat removeActivity = new MessageFormat(r.getString("RemoveUserFrom"));
                        while(iTR.hasNext())
                            {
                            grp_id = (Integer)iTR.next();
                            // Memberships whose group id is missing from the posted ids are
                            // deleted. Arrays.binarySearch requires ids to be in ascending order.
                            if( Arrays.binarySearch(ids,grp_id.intValue()) < 0 )
                                {
                                ug = (groupusers)hmGroupsIn.get(grp_id);
            					lparms = new Object[2];
                    			lparms[ 0 ] = tUser.user_name;
                    			lparms[ 1 ] = ug.group_name;
                    			String strMessage = removeActivity.format( lparms, new StringBuffer(), null ).toString();
            					logger.logObjectMessage(32774, 
            							grp_id.intValue(), 
            							strMessage);
            					sbMessage.append(strMessage).append('\n');
                                groupusers.delete(grp_id,tUser.user_id);
                                }
                            }

                    	// Every app-level candidate is compared with its posted checkbox.
                    	// Unchecked but held revokes, checked but not held grants, and unchanged
                    	// tokens add no message. Candidates left off the form because their label
                    	// is missing post no checkbox, so they count as unchecked.
                    	Enumeration secityEnum = candidatetokens.getAppLevelCandidates().elements();
                    	while( secityEnum.hasMoreElements() )
                    	    {
                    	    candidatetokens ct = (candidatetokens) secityEnum.nextElement();
                    	    boolean blnSelected = (parms.getParameter("chkSecu" + Integer.toString(ct.object_type_id) + "-" + ct.token ) != null ? true : false );
                    	    boolean blnIsAlreadySet = tUser.isAppTokenSet(ct.object_type_id, ct.token);
                    	    MessageFormat msgFormat = null;
                    	    if( !blnSelected && blnIsAlreadySet )
                    	        {
                    	        // revoke the privilege...
                    	        msgFormat = new MessageFormat(r.getString("PermissionsRemoved"));
                    	        tUser.removeAppLevelToken(ct.object_type_id, ct.token);
                    	        }
                    	    else if( blnSelected && !blnIsAlreadySet)
                    	        {
                    	        msgFormat = new MessageFormat(r.getString("PermissionsAdded"));
                    	        tUser.addAppLevelToken(ct.object_type_id,ct.token);
                    	        }
                    	    if(msgFormat != null)
                    	        {
                                Object[] oParms = new Object[2];
                                oParms[ 0 ] = tUser.user_name;
                                oParms[ 1 ] = r.getString(candidatetokens.getTypeName(ct.object_type_id)) + " - " + r.getString(ct.token);
                                sbMessage.append(msgFormat.format( oParms, new StringBuffer(), null ).toString()).append('\n');
                    	        }
                    	    }
                    	// All group and permission changes are logged as one combined message
                    	// against the edited user.
                    	if(sbMessage.length()>0)
                    		logger.logObjectMessage(32773, tUser.user_id, sbMessage.toString());
                    	
                        // if your own, update session data.
                        if(user.user_id == tUser.user_id)
                        	{
                            synchronized(s)
                            	{
                            	s.setAttribute("oUser",tUser);
                            	}
                        	}
                        ChangePwd.saveCalendarSort(parms, tUser);
                        // The SAVE_STATUS attribute is set only when the signed-in user has
                        // preference bit 2.
                        if(user.isPrefSet(2))
    						{
                        	request.setAttribute("SAVE_STATUS","OK");
    						}
                		}
                	} 
                catch (SQLException ex)
                    {
                    // The database message is mapped to page text, with ReqFldNotSupplied as the
                    // fallback.
                    strError = sqlExceptionToMessage(ex,r.getString("ReqFldNotSupplied"),r);
                    } 
                catch (NoSuchFieldException ex) 
	                {
	    	        // Reflection failures are only logged; strError stays null, so the page
	    	        // redraws without an error.
	    	        WebApp.log("EditUser",ex);
	                } 
                catch (IllegalAccessException ex) 
                	{
	    	        WebApp.log("EditUser",ex);
                	}
                }
            UserMenu.forceMenuRefresh(); // force refresh.
            // tUser holds the submitted values, so the redrawn form keeps them. It is null when
            // neither Delete nor Save ran, and doGet then loads the user from the request id.
            doGet(request, response, strError, tUser);
            }
        else
            {
            doGet(request, response, null, null);
            }
        }
    }
