/*
 * Renders and processes the edit page for ticketing accounts, which posts back to itself. doGet
 * picks the account to show from a caller-supplied object, the account_id parameter, a one-shot
 * "AccountID" session attribute, or the first account the user may edit. It checks permissions and
 * builds the matching ticketing service, then writes the whole HTML form, including a script that
 * posts back any access_token found in the URL. doPost handles the Delete, Logout, Save, Test and
 * Login commands, then usually calls doGet again to redraw the page. For Login it calls
 * execOAuthLogin, which asks a proxy for the provider's authorization URL and redirects the
 * browser there.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.db.CircularReferenceException;
import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.HttpServletRequestAdv;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitFilteringSelectAMD;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.TicketingAccount;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.security.OauthAuthenticator;
import com.milator.cdaily.support.ticketing.AbstractTicketingService;
import com.milator.cdaily.support.ticketing.BrownPaperTicket;
import com.milator.cdaily.support.ticketing.TicketingServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * GET and POST share the URL EditTicketingAccount.html. The form, the account selector script and
 * the Add button all lead back to this servlet.
 */
@SuppressWarnings("WeakerAccess")
public class EditTicketingAccount extends CalServlet
{
	@SuppressWarnings("PointlessBooleanExpression")
	private static final boolean DEBUG = false;

	/**
	 * Passes no message and no account, so the four-argument version resolves the account from the
	 * request or the session.
	 */
	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		doGet( request, response, null, null );
	}

	/**
	 * A non-null ticketingAccount, as passed from doPost, is rendered as given instead of being
	 * looked up. message is shown in the Notice dialog.
	 */
	public void doGet( HttpServletRequest request, HttpServletResponse response, String message, TicketingAccount ticketingAccount ) throws IOException, ServletException
	{
		User user = getUser( request, response );
		// When getUser returns null, nothing further is written by this method.
		if ( user == null )
			return;
		Locale locale = getNegotiatedLocale( request );
		ResourceBundle resourceBundle = getResourceBundle( locale );
		ParameterParser parameterParser = new ParameterParser( request, "UTF-8" );
		AbstractTicketingService ticketingService = null;
		PrintWriter out = getPrintWriter( request, response );
		Logger logger = new Logger( user, resourceBundle );
		setContentType( response );
		setNoCache( response );
		HttpSession session = request.getSession();

		boolean blankNew = "-1".equals( parameterParser.getParameter( "account_id" ) ); // -1 requests a new, blank account.
		// Records whether the caller supplied the account before ticketingAccount is reassigned
		// below. The selector logic uses it to keep showing a placeholder for an unsaved account.
		boolean passedIn = ticketingAccount != null;

		// The accounts the user holds tok_Edit on fill the selector and supply the default choice
		// when no id is given.
		@SuppressWarnings("unchecked")
		List<TicketingAccount> ids = TicketingAccount.getAccountsUserHasTokenFor( user.user_id, "tok_Edit" );
		if ( blankNew )
			ticketingAccount = new TicketingAccount();
		else if ( ticketingAccount == null )
		{
			// The Integer.MIN_VALUE default makes a missing or unparsable account_id fall into the
			// session fallback below.
			int account_id = parameterParser.getIntParameter( "account_id", Integer.MIN_VALUE );
			if ( account_id < 0 )
			{
				Integer i = null;
				// Locking the session makes the read-and-remove of AccountID atomic, so concurrent
				// requests in one session consume the value only once.
				synchronized ( session )
				{
					i = (Integer) session.getAttribute( "AccountID" );
					if ( i != null )
					{
						account_id = i;
						session.removeAttribute( "AccountID" );
					}
				}
			}
			// With no id from the request or the session, the first editable account is shown. For
			// example, with no account_id and ids [A(5), B(9)], A is chosen.
			if ( account_id < 0 && !ids.isEmpty() )
				ticketingAccount = ids.get( 0 );
			if ( ticketingAccount == null )
			{
				// An id of 0 gives a blank account here; a positive id loads that account.
				if ( account_id <= 0 )
					ticketingAccount = new TicketingAccount();
				else
					ticketingAccount = new TicketingAccount( account_id );
			}
		}
		// Unsaved accounts (id <= 0) skip this check; existing ones need tok_Edit on that object.
		// Type code 32783 is passed to every security, log and type-name call in this file, so
		// these calls must stay in step.
		if ( (ticketingAccount.account_id > 0) && !user.checkSecurity( 32783, ticketingAccount.account_id, "tok_Edit" ) )
		{
			response.sendError( HttpServletResponse.SC_FORBIDDEN );
			return;
		}
		if ( parameterParser.parameterHasValue( "error_description" ) )
		{
			// oauth or whatever has returned a descriptive error message for us.
			addPageAlert( parameterParser.getStringParameter( "error_description" ) );
		}
		// Initialize service
		if ( ticketingAccount != null && ticketingAccount.account_id > 0 )
		{
			// The service is built only for saved accounts. For new ones ticketingService stays
			// null, which leaves the type dropdown without a current value and hides the
			// account-name row.
			ticketingService = TicketingServiceFactory.getService( ticketingAccount );
			ticketingService.setUser( user );
			// Call allows the OAuth service to be initialized from the token
			if ( request.getParameter( "token" ) != null )
				if ( ticketingService instanceof OauthAuthenticator )
					((OauthAuthenticator) ticketingService).acceptRedirect( request, response );
		}
		// End init service
		MessageFormat mf = new MessageFormat( resourceBundle.getString( "EditTicketingAccount" ) );
		// Delete is offered only for saved accounts. The add permission is checked against id -1,
		// meaning no particular object.
		boolean deletePermission = ticketingAccount.account_id > 0 && user.checkSecurity( 32783, ticketingAccount.account_id, "tok_Delete" );
		boolean addPermission = user.checkSecurity( 32783, -1, "tok_Add" );
		// Changing the selection runs changeAccount, which reloads the page through GET with the
		// chosen id; unsaved edits are dropped.
		DijitFilteringSelectAMD sw = new DijitFilteringSelectAMD();
		sw.setStyle( "width: 55ex;" );
		sw.setDojoProperty( "queryExpr", "*${0}*" );
		sw.addEvent( "onchange", "changeAccount();" );
		sw.addAll( ids );
		sw.setName( "Selectedaccount_id" );
        DropdownMaker drop=new DropdownMaker();
        drop.setName("service_type");
		if ( ticketingAccount.account_id > 0 )
			sw.setCurrentValue( ticketingAccount.account_id );
		else if ( ids.isEmpty() )
		{
			sw.setAttribute( "value", resourceBundle.getString( "SelectValue" ) );
			sw.setAttribute( "placeHolder", resourceBundle.getString( "SelectValue" ) ); // Only works on input tag
		}
		else
		{
			if ( blankNew || passedIn )
			{
				sw.setAttribute( "value", resourceBundle.getString( "SelectValue" ) );
				sw.setAttribute( "placeHolder", resourceBundle.getString( "SelectValue" ) ); // Only works on input tag
			}
			else
			{
				ticketingAccount = ids.get( 0 );
				sw.setCurrentValue( ticketingAccount.account_id );
			}
		}
		// The localized title pattern receives the HTML-encoded account name as argument {0}.
		String title = mf.format( new Object[]{ htmlEncode( ticketingAccount.account_name ) }, new StringBuffer(), null ).toString();
		out.println( getHtml5Tag( resourceBundle.getLocale().getLanguage() ) + getHeadBlock( title, getDijitCSS() ) );
		// Gives the FormNavWarning text to registerChangeHandler for frmEAccount.
		out.println( getBodyTag( "plain", "onload=\"registerChangeHandler(document.frmEAccount,'" + resourceBundle.getString( "FormNavWarning" ) + "');\"" ) );
		out.println( getInternalHeader( locale, resourceBundle ) );
		out.println( "<BR><BR><BR>" );
		out.println( getDijitScriptAMD( locale, "dijit/registry", "dijit/form/FilteringSelect", "dijit/Dialog" ) );
		out.println( getScriptTags( "formchange.js", "popWindows.js", "manage-security-popper.js" ) );
		out.println( "<script type=\"text/javascript\">" );
		out.println( "function changeAccount(){ var ele=dijit.registry.byId('IDSelectedaccount_id'), id=ele.get('value');  window.location='EditTicketingAccount.html?account_id='+id;}" );
		out.println( "function popDeleteConfirm() { dijit.registry.byId('DeleteDialog').show(); return false; }" );
		out.println( "function confirmLogout() {" );
		out.println( "\treturn confirm('Are you sure?');" );
		out.println( "}" );
		// On load, if the URL carries access_token=, the script takes the text after that
		// 13-character marker up to the next '&'. It puts this in the hidden field and clicks
		// Save, so the token reaches doPost. For example, "...?x=1&access_token=abc&y=2" yields
		// "abc".
		out.println( "require([\"dojo/ready\"], function(ready) {" );
		out.println( "\tready(function(){" );
		out.println( "\t\tvar s=window.location.href; console.log(s+' indexOf='+s.indexOf('access_token='));" );
		out.println( "\t\tif (s.indexOf('access_token=')>0) {" );
		out.println( "\t\t\ts=s.substring(s.indexOf('access_token=')+13);" );
		out.println( "\t\t\tif (s.indexOf('&')>0) { s=s.substring(0,s.indexOf('&')); }" );
		out.println( "\t\t\tconsole.log('s='+s);" );
		out.println( "\t\t\tdocument.frmEAccount.access_token.value=s;" );
		out.println( "\t\t\tdocument.getElementById('IDbtnSaveChanges').click();" );
		out.println( "\t\t} else { console.log(s); }" );
		out.println( "\t});" );
		out.println( "});" );
		out.println( "</script>" );
		// Only do this block when the Test button was submitted.
		if ( resourceBundle.getString( "Test" ).equals( parameterParser.getParameter( "btnSubmit" ) ) )
		{
			try
			{
				// A false authentication test becomes an IllegalStateException, so it and any
				// service error end up in the same catch and are shown as a page alert. On success
				// the account information is logged and shown.
				ticketingService = TicketingServiceFactory.getService( ticketingAccount );
				if ( !ticketingService.testAuthentication() )
				{
					throw new IllegalStateException( resourceBundle.getString( "NotAuthenticated" ) );
				}
				StringBuilder info = new StringBuilder( resourceBundle.getString( "Success" ) );
				info.append( "\n\n" ).append( ticketingService.getAccountInformation() );
				logger.logObjectMessage( ticketingAccount, "Account Test: \n\n" + info.toString() );
				out.println( addPageAlert( info.toString() ) );
			}
			catch ( Exception ex )
			{
				out.println( addPageAlert( ex.toString() ) );
			}
		}
		// Finish forms
		out.println( "<form name=frmEAccount method=POST action=\"EditTicketingAccount.html\">" );
		out.println( "<input type=hidden name=access_token>" ); // filled in by the page script from the URL's access_token
		// These hidden fields post back the state doPost relies on; an account_id of 0 or below is
		// treated there as a new account.
		out.println( "<input type=hidden name=authenticated value=\"" + (ticketingAccount.authenticated ? "1" : "0") + "\">" );
		out.println( "<input type=hidden name=\"account_id\" Value=\"" + ticketingAccount.account_id + "\">" );
		out.println( getMessageDialog( message, resourceBundle.getString( "Notice" ) ) );
		{
			// Every registered service becomes an option whose label is the bundle entry keyed by
			// its id. A service id with no bundle entry makes getString throw
			// MissingResourceException.
			List<AbstractTicketingService> ticketingServices = TicketingServiceFactory.getServices();
			String id, desc;
			for ( AbstractTicketingService ts : ticketingServices )
			{
				id = ts.getId();
				desc = resourceBundle.getString( id );
				drop.addOption( id, desc );
			}
			if ( ticketingService != null )
				drop.setCurrentValue( ticketingService.getId() );
		}
		out.print( "<table border=1 class=FormWrapper><tr><th><label for=IDSelectedaccount_id>" + resourceBundle.getString( "Account" ) + "</label></th><td>" + sw.toString() + "</td></tr>" );
		out.println( "<tr><td colspan=2>&nbsp;</td></tr><tr><th class=Title colspan=2>" + title + "<div class=IconContainer>" );
        // Each icon clicks the matching button by its element id, so the icons and buttons share
        // one submit path. The IDbtn ids must stay equal to those written near the end of the
        // page.
        out.println(CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click()", resourceBundle.getString("Save")));

        boolean canManageSecurity = (ticketingAccount.account_id > 0) && user.checkSecurity( 32783, ticketingAccount.account_id, "tok_ManageSecurity" );
        if ( canManageSecurity )
            out.println(CSSIcons.getIcon("lock", "document.getElementById('IDbtnManageSecurity').click();", resourceBundle.getString("ManageSecurity")));
        if ( deletePermission )
            out.println(CSSIcons.getIcon("delete_x", "document.getElementById('IDbtnDelete').click();", resourceBundle.getString("Delete")));
        if ( addPermission )
            out.println(CSSIcons.getIcon("new", "document.getElementById('IDbtnAddAccount').click();", resourceBundle.getString("Add")));
        out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.SOCIAL_NETWORK_INTEGRATION, resourceBundle));
        out.println(getCssHelpLink("EditTicketingAccount.htm", CSSIcons.ICONSIZE_NORMAL, resourceBundle));

		out.println( "</DIV></TH></TR><TR><TD COLSPAN=2>" );
		out.println( "<TABLE CLASS=WrappedForm>" );
		if ( ticketingAccount.account_id > 0 )
			out.println( "<TR><TH SCOPE=row>" + resourceBundle.getString( "ID" ) + "</TH><TD>" + ticketingAccount.account_id + "</TD></TR>" );
		// The maximum length comes from the account_name column's display size, with 80 as the
		// fallback.
		out.println( "<TR><TH><LABEL FOR=txtAccountName>" + resourceBundle.getString( "Name" ) + "</LABEL></TH><TD>" + "<Input AUTOFOCUS REQUIRED Class=WideInput ID=txtAccountName Name=account_name" + " type=Text Size=70 Value=\"" + htmlEncode( MHUtil.NVL( ticketingAccount.account_name ) ) + "\" MAXLENGTH=\"" + ticketingAccount.getColumnDisplaySize( "account_name", 80 ) + "\"></TD></TR>" );
		// Once authenticated, the dropdown is disabled and renamed, so no service_type is posted
		// and doPost leaves the type unchanged. The type then travels in the hidden account_type
		// field.
		if ( ticketingAccount.authenticated )
		{
			drop.setAttribute( "disabled", "" );
            drop.setName("IDservice_type_unused");
		}
		out.println( "<TR><TH><LABEL FOR=IDservice_type>" + resourceBundle.getString( "Type" ) + "</LABEL></TH><TD>" + drop.toString() + (ticketingAccount.authenticated ? "<input type=hidden name=account_type value=\"" + ticketingAccount.account_type + "\">" : "") + "</TD></TR>" );
		// BrownPaperTicket accounts get an editable account name and a Test button. Other services
		// show their authentication status with Logout and Test, or with Login.
		if ( ticketingService != null && ticketingService instanceof BrownPaperTicket )
		{
			// optString returns "" when the auth data has no "account" key.
			JSONObject data = ticketingAccount.getAuthData();
			String account = data.optString( "account", "" );
			out.println( "<tr><th><label for=idTextAccountName>" + resourceBundle.getString( "Account" ) + "</label></th><td>" );
			out.println( "<input name=BPTAccountName type=text class=WideInput id=idTextAccountName value=\"" + htmlEncode( account ) + "\">" );
			out.println( "<input style=\"margin-left: 2em;\" type=submit name=btnSubmit VALUE=\"" + resourceBundle.getString( "Test" ) + "\">" );
			out.println( "</td></tr>" );
		}
		else
		{
			out.println( "<tr><th>" + resourceBundle.getString( "Status" ) + "</th><td>" + resourceBundle.getString( ticketingAccount.authenticated ? "Authenticated" : "NotAuthenticated" ) );
			if ( ticketingAccount.authenticated )
			{
				out.println( "<input style=\"margin-left: 2em;\" type=submit name=btnSubmit VALUE=\"" + resourceBundle.getString( "Logout" ) + "\">" );
				out.println( "<input style=\"margin-left: 2em;\" type=submit name=btnSubmit VALUE=\"" + resourceBundle.getString( "Test" ) + "\">" );
			}
			else
				out.println( "<input style=\"margin-left: 2em;\" type=submit name=btnSubmit VALUE=\"" + resourceBundle.getString( "Login" ) + "\">" );
			out.println( "</td></tr>" );
		}
		// The date shown is twhen of the first log entry returned; the link opens the full audit
		// trail for this object.
		if ( ticketingAccount.account_id > 0 )
		{
			@SuppressWarnings("unchecked")
			List<LogEntry> log = LogEntry.getEntriesForObject( 32783, ticketingAccount.account_id );
			if ( !log.isEmpty() )
			{
				DateFormat fmt = WebApp.getDateTimeFormat( 1, 1, locale );
				fmt.setTimeZone( TimeZone.getTimeZone( getDisplayTZ( request, user ) ) );
				LogEntry le = log.get( 0 );
				out.println( "<TR><TH SCOPE=\"row\">" + resourceBundle.getString( "LastUpdated" ) + "</TH><TD>" + fmt.format( le.twhen ) + " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(" + 32783 + "," + ticketingAccount.account_id + ");\">" + resourceBundle.getString( "AuditTrail" ) + "</A></TD></TR>" );
			}
		}
		out.println( "</TABLE>" );
		out.println( "</TD></TR>" );
		out.println( "<TR><TH Class=Controls COLSPAN=2><INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"" + "  ACCESSKEY=\"" + resourceBundle.getString( "SaveAccessKey" ) + "\"" + " VALUE=\"" + resourceBundle.getString( "SaveChanges" ) + "\">" );
		if ( canManageSecurity )
			out.println( "<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity(" + Integer.toString( 32783 ) + "," + Integer.toString( ticketingAccount.account_id ) + ");\"" + " VALUE=\"" + resourceBundle.getString( "ManageSecurity" ) + "\">" );
		// popDeleteConfirm returns false, so clicking Delete does not submit the form by itself.
		// formnovalidate lets the delete skip the required-field check on the name.
		out.println( "&nbsp;<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"" + resourceBundle.getString( "Delete" ) + "\" onClick=\"return popDeleteConfirm();\"" + (deletePermission ? "" : " DISABLED") + ">" );
		// Add does not submit; it navigates to account_id=-1, which doGet treats as a request for
		// a blank account.
		out.println( "&nbsp;<INPUT ID=IDbtnAddAccount onclick=\"window.location=\'EditTicketingAccount.html?account_id=-1\';\"" + " TYPE=\"button\" NAME=\"btnSubmit\" VALUE=\"" + resourceBundle.getString( "Add" ) + "\"" + (addPermission ? "" : " DISABLED") + ">" );
		out.println( "</TH></TR>" );
		String help = getSiteHelp( request, locale );
		if ( help != null && help.length() > 0 )
			out.println( "<TR><TD>" + help + "</TD></TR>" );
		out.println( "</TABLE>" );
		out.println( UserMenu.getMenuJS( request.getSession(), resourceBundle, user ) );
		out.println( "</FORM>" );
		// SAVE_STATUS is set to "OK" by doPost after a save when user preference 2 is on.
		out.println( getSaveMsg( request, (String) request.getAttribute( "SAVE_STATUS" ) ) );
		out.println( "</BODY></HTML>" );
		out.close();
	}

	/**
	 * Checks permissions, then dispatches on the localized btnSubmit label. Most paths end by
	 * redrawing the page through doGet with the resulting message.
	 */
	@Override
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		User user = getUser( request, response );
		if ( user == null )
			return;
		ParameterParser parameterParser = new ParameterParser( request, "UTF-8" );
		int account_id = parameterParser.getIntParameter( "account_id", -1 );
		ResourceBundle resourceBundle = getResourceBundle( getNegotiatedLocale( request ) );
		TicketingAccount ticketingAccount;
		// Ids below 1, including the -1 default for a missing parameter, mean a new account and
		// need tok_Add.
		boolean blankNew = (account_id < 1);
		if ( blankNew && !user.checkSecurity( 32783, -1, "tok_Add" ) )
		{
			response.sendError( HttpServletResponse.SC_FORBIDDEN );
			return;
		}
		String message = null, cmd = parameterParser.getParameter( "btnSubmit" );
		// With no command, or with id -1, a fresh blank form is drawn and nothing is saved. An id
		// of 0 with a command continues to the save path as a new account.
		if ( cmd == null || account_id == -1 )
			doGet( request, response, message, new TicketingAccount() );
		else
		{
			if ( account_id > 0 && !user.checkSecurity( 32783, account_id, "tok_Edit" ) )
			{
				response.sendError( HttpServletResponse.SC_FORBIDDEN );
				return;
			}
			// Loads the stored account; the form fields are applied on top of it further down.
			ticketingAccount = new TicketingAccount( account_id );
			Logger logger = new Logger( user, resourceBundle );
			// After a successful delete, the parameters are cleared so that doGet does not reload
			// the deleted id and picks a default account instead. After an SQLException, the
			// message is kept and processing continues into the steps below.
			if ( resourceBundle.getString( "Delete" ).equals( cmd ) )
			{
				try
				{
					TicketingAccount.delete( account_id );
					logger.logDelete( ticketingAccount ).logLocal( resourceBundle.getString( "ObjectDeleted" ), new Object[]{ candidatetokens.getTypeName( 32783 ), ticketingAccount.toString(), Integer.valueOf( ticketingAccount.account_id ) } );
					HttpServletRequestAdv advRequest = new HttpServletRequestAdv( request );
					advRequest.clearParameters();
					doGet( advRequest, response, resourceBundle.getString( "EntryDeleted" ), null );
					return;
				}
				catch ( SQLException e )
				{
					message = sqlExceptionToMessage( e, resourceBundle.getString( "SQLErrRIGeneric" ), resourceBundle );
				}
			}
			// Logout skips copying form fields, so it works on the stored account data.
			if ( !resourceBundle.getString( "Logout" ).equals( cmd ) )
			{
				setObjectFieldsFromRequest( request, ticketingAccount, parameterParser );
				if ( parameterParser.parameterPresent( "service_type" ) )
					ticketingAccount.setType( parameterParser.getParameter( "service_type" ) );
			}
			AbstractTicketingService ticketingService = null;
			if ( ticketingAccount.account_id > 0 )
				ticketingService = TicketingServiceFactory.getService( ticketingAccount );
			// The posted BrownPaperTicket account name is written into the auth data. If the field
			// is absent, the "account" key is removed.
			if ( ticketingService instanceof BrownPaperTicket )
			{
				String account = parameterParser.getParameter( "BPTAccountName" );
				JSONObject data = ticketingAccount.getAuthData();
				if ( account == null )
				{
					if ( data.has( "account" ) )
						data.remove( "account" );
				}
				else
					data.put( "account", account );
			}
			// After logging out and logging the event, the page is redrawn with a null account, so
			// doGet reloads it from the account_id parameter.
			if ( resourceBundle.getString( "Logout" ).equals( cmd ) )
			{
				ticketingService.logout();
				logger.logObjectMessage( ticketingAccount, "Operator Logged Account Out" );
				doGet( request, response, null, null );
				return;
			}
			try
			{
				// Nothing is saved unless WebApp.checkSafety accepts the account for this user.
				if ( WebApp.checkSafety( ticketingAccount, user ) )
				{
					// isNew must be taken before update(), because the calls after it for new
					// accounts use the account_id held after saving. The edit is logged before
					// update() and only when dumpModifiedFields reports changes.
					boolean isNew = (ticketingAccount.account_id <= 0);
					if ( !isNew && !StringUtil.isEmpty( ticketingAccount.dumpModifiedFields( new String[0] ) ) )
						logger.logEdit( ticketingAccount );
					ticketingAccount.update();
					if ( isNew )
					{
						// A new account gets default creator and group permissions. In
						// MinimalSecurityMode, the public user, when one exists, also gets entity
						// permissions.
						objectsecurity.setCreatorDefaultPermissions( 32783, ticketingAccount.account_id, user );
						objectsecurity.setGroupDefaultPermissions( 32783, ticketingAccount.account_id, user.user_id );
						if ( WebApp.getBooleanProperty( "MinimalSecurityMode" ) )
						{
							if ( WebApp.getPublicUserID( request ) > 0 )
							{
								objectsecurity.setEntityPermissions( 2, WebApp.getPublicUserID( request ), 32783, ticketingAccount.account_id, false );
							}
						}
						logger.logCreate( ticketingAccount, null );
					}
					// The save notice is not flagged for the Test command.
					if ( user.isPrefSet( 2 ) && !resourceBundle.getString( "Test" ).equals( cmd ) )
					{
						request.setAttribute( "SAVE_STATUS", "OK" );
					}
					// The service is rebuilt from the saved account, so the Login step below uses
					// the account's current id and type.
					ticketingService = TicketingServiceFactory.getService( ticketingAccount );
				}
			}
			catch ( SQLException e )
			{
				// A CircularReferenceException cause selects a specific message; any other
				// SQLException uses the generic one.
				if ( e.getCause() instanceof CircularReferenceException )
					message = sqlExceptionToMessage( e, resourceBundle.getString( "SQLErrCircularReference" ), resourceBundle );
				else
					message = sqlExceptionToMessage( e, null, resourceBundle );
			}
			// Login is supported only for OAuth services, and any other service type throws. The
			// return skips doGet, because execOAuthLogin writes the redirect response itself.
			if ( resourceBundle.getString( "Login" ).equals( cmd ) )
			{
				if ( ticketingService instanceof OauthAuthenticator )
					execOAuthLogin( ticketingService, request, response );
				else
					throw new IllegalStateException( "Unhandled type for media account." );
				return;
			}
			// Redraws the page with the saved or edited account and any error message.
			doGet( request, response, message, ticketingAccount );
		}
	}

	/**
	 * Calls initiateAuthentication first, then posts a form to the proxy naming the service and a
	 * redirect URI that points back to this page with the account id. The proxy URL comes from the
	 * service configuration, or from the factory default when that has none.
	 */
	public void execOAuthLogin( AbstractTicketingService service, HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		((OauthAuthenticator) service).initiateAuthentication( request, response );
		// Ask the proxy for the provider's authorization URL and redirect the browser there
		String proxy_url = service.getConfiguration().optString( "proxy_url", TicketingServiceFactory.getProxyURL() );
		TicketingAccount account = service.getAccountData();
		FormHttpURLConnection connection = new FormHttpURLConnection( proxy_url );
		connection.setHtmlEncodeValues( false );
		connection.setIgnoreSSLErrors( false );
		connection.addFieldValue( "initiateOAuth", "y" );
		connection.addFieldValue( "_service", service.getId() );
		connection.addFieldValue( "_my_redirect_uri", WebApp.getURLBase( request ) + "EditTicketingAccount.html?account_id=" + account.account_id );
		// The exception is held so that the finally block disconnects before it is rethrown.
		IOException exception = null;
		int resultCode = -1;
		String response_content = null;
		try
		{
			resultCode = connection.sendRequest();
			response_content = connection.getResponseBody();
		}
		catch ( IOException e )
		{
			exception = e;
		}
		finally
		{
			connection.disconnect();
		}
		if ( exception != null )
			throw exception;
		// On status 200 the browser is redirected to the "redirect_uri" in the JSON body, and
		// getString throws JSONException if that key is missing. Any other status is only printed
		// to standard output, and no response is written here.
		if ( resultCode == 200 )
		{
			JSONObject obj = new JSONObject( response_content );
			String redirect_uri = obj.getString( "redirect_uri" );
			response.sendRedirect( redirect_uri );
		}
		else
			System.out.println( "Error logging in. Result=" + response_content );
	}
}
