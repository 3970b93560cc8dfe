/*
 * Serves the user preferences page and handles both of its form posts. doGet writes the
 * preferences form, which covers time zone, e-mail, an optional SMS number, default calendar,
 * default view, planner hours, option checkboxes and calendar sort order. When provider flag 4 is
 * set, doGet also writes a hidden password-change dialog whose own form posts to the same URL.
 * doPost chooses the action by comparing the posted btnSubmit with localized button labels,
 * updates the User or its password, then calls doGet with any error text so the page is shown
 * again with a message. getCalSortSelect and saveCalendarSort are the read and write sides of the
 * CalendarSort user preference.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.SMSUtil;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.TourHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.security.AuthenticationProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Page where a user can edit his/her system preferences
 */
public class ChangePwd extends CalServlet
{
   /**
    * null constructor
    */
   public ChangePwd()
   {
   }

   /**
    * A plain GET has no message to show, so it delegates to the three-argument form with null.
    */
   @Override
   public void doGet( HttpServletRequest request, HttpServletResponse response )
   throws IOException
   {
      doGet( request, response, null );
   }

   /**
    * Renders the preferences form and, if allowed, the change password dialog.
    */
   public void doGet( HttpServletRequest request, HttpServletResponse response,
                      String message )
   throws IOException
   {
      User user;

      // getUser is given the response, and a null result ends the request here without writing any
      // page output.
      user = getUser( request, response );
      if ( user == null )
         return;

      // For the public user's ID, the shared public User is swapped in, so the form shows that
      // account's settings and the permission check below is made against it.
      if ( user.user_id == WebApp.getPublicUserID( request ) )
         user = WebApp.getPublicUser( request ); //User can't change stuff, so
                                                 //assume default prefs.

      if ( !user.checkSystemSecurity( "tok_EditPrefs" ) )
      {
         // The 403 is sent before the writer is opened, so no page output precedes it.
         response.sendError( HttpServletResponse.SC_FORBIDDEN );
         return;
      }

      Locale locale = getNegotiatedLocale( request );
      ResourceBundle rb = getResourceBundle( locale );
      PrintWriter out;
      AuthenticationProvider authProvider = WebApp.getAuthenticationProvider();
      int iii;

      out = getPrintWriter( request, response );
      setContentType( response );
      setNoCache( response );
      out.println( getHtml5Tag( rb.getLocale().getLanguage() ) );
      out.println( getHeadBlock( rb.getString( "PrefsAndChangePW" ), getDijitCSS() ) );
      // The onload handler passes the localized FormNavWarning text to registerChangeHandler for
      // document.frmUserPrefs, so this name must match the FORM tag written below.
      out.println( getBodyTag( "plain",
                               "onload=\"registerChangeHandler(document.frmUserPrefs,'" +
                                  rb.getString( "FormNavWarning" ) +
                                  "');\"" ) );
      out.println( getInternalHeader( locale, rb ) );
      out.println( "<BR><BR>" );
      out.println( getDijitScriptAMD( locale, "dijit/Dialog" ) );
      out.println( "<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>" );

      out.println( "<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>" );
      out.println( getMessageDialog( message, rb.getString( "Notice" ) ) );
      // On submit, xferAllSelValues runs on the SelCalSort list before posting back to this
      // servlet.
      out.println( "<FORM NAME=\"frmUserPrefs\" Method=POST " +
                   "onsubmit=\"xferAllSelValues(document.frmUserPrefs.SelCalSort);\" " + //NOI18N
                   "Action=\"ChangePwd.html\">" );
      out.println( "<TABLE Class=FormWrapper><TR><TH Class=Title>" +
                   rb.getString( "UserPreferences" ) + "<DIV Class=IconContainer>" );

      // The key icon and the Change Password button appear only when provider flag 4 is set and
      // DisablePasswordChange is off; otherwise pwIcon stays null, and each later use of it is
      // guarded by this same flag.
      boolean showChangePwd = ( authProvider.isProviderFlagSet( 4 ) &&
                                !WebApp.getBooleanProperty( "DisablePasswordChange" ) );
      CSSIcons.CSSIcon pwIcon = null;
      if ( showChangePwd )
      {
         pwIcon = CSSIcons.getIcon( "key", "dijit.registry.byId('PWChangeDialog').show();", rb.getString( "ChangePassword" ) );
         out.println( pwIcon );
         // With doChange=1 in the request, a script clicks the key icon once dojo is ready, which
         // opens the dialog on page load; the icon's generated ID is spliced between the two text
         // blocks.
         if ( "1".equals(request.getParameter("doChange")))
         //No standard defined, but if a parameter doChange==1
         //then the pw dialog should be opened on the page
         {
            out.println("""
                        <script type="text/javascript">
                        require(['dojo/ready'],function(ready) {
                        \t ready(function() {
                        \t\tdocument.getElementById(\"""" +
                            pwIcon.getId() +
                            """
                        \").click();
                        \t});
                        });
                        </script>""" );
         }
      }
      // The header save icon clicks the real submit button by its ID, so this path also posts
      // btnSubmit with the SaveChanges label that doPost expects.
      out.println( CSSIcons.getIcon( "save", "document.getElementById('IDbtnSaveChanges').click();", rb.getString( "Save" ) ) );
      out.println( getCssHelpLink( "UserPreferences.htm", CSSIcons.ICONSIZE_NORMAL, rb ) +
                   "</DIV></TH></TR><TR><TD>" );
      out.println( "<TABLE Class=WrappedForm>" );
      // The time zone row is written only when EnableTZSupport is on; without it the post carries
      // no tz_string field.
      if ( WebApp.getBooleanProperty( "EnableTZSupport" ) )
      {
         out.println( "<TR><TH><LABEL FOR=IDtz_string>" + rb.getString( "TimeZone" ) + "</LABEL></TH><TD>" +
                      CalHelper.getTZDropDown( "tz_string",
                                               getDisplayTZ( request, user, false ) ) +
                      "</TD></TR>" );
      }
      out.println( "<TR><TH><LABEL FOR=\"email_address\">" + rb.getString( "EmailAddress" ) +
                   "</LABEL></TH><TD>" );
      out.println( "<INPUT TYPE=email SIZE=50 name=\"email_address\" ID=\"email_address\" VALUE=\"" +
                   htmlEncode( user.email_address ) + "\"></TD></TR>" );
      // The SMS row appears when the feature is available, but its input and Test button are
      // disabled unless the feature is also enabled; browsers do not post disabled inputs.
      // smsEnabled also decides whether the validation dialog is written near the end.
      boolean hasSMSFeature = WebApp.isFeatureAvailable( Feature.SMS_REMINDER );
      boolean smsEnabled = hasSMSFeature && WebApp.isFeatureEnabled( Feature.SMS_REMINDER );
      if ( hasSMSFeature )
         out.println( "<tr><th><label for=IDsms_number>" +
                      rb.getString( "SMSTextMsgNumber" ) +
                      "</label></th><td><input size=16 id=IDsms_number name=sms_number type=tel value=\"" +
                      htmlEncode( MHUtil.NVL(user.sms_number) ) +"\" data-original-value=\"" + htmlEncode( MHUtil.NVL(user.sms_number) ) + "\"" +
                      " maxlength=\"" + user.getColumnDisplaySize("sms_number",64) + "\"" +
                      " placeholder=\""+ rb.getString( "SMSTextMsgNumberPrompt" ) + "\"" +
                      ( smsEnabled ?  "" : " disabled" ) + 
                      " onblur=\"isSMSValidationRequired('IDsms_number',true);\">" +
                      " <input type=button onclick=\"showSMSValidationDialog();\" value=\"" +
                      rb.getString("Test") +
                      "\" " + (smsEnabled ?  "" : "disabled" ) + ">" +
                      "</td></tr>" );
      // A null default_calendar is passed as 0, and the dropdown is built with the tok_View token
      // for this user.
      out.println( "<TR><TH>" + "<LABEL FOR=iddefault_calendar>" + 
                   rb.getString( "DefaultCalendar" ) + "</LABEL></TH><TD>" +
                   CalHelper.getCalendarDropdown( user.default_calendar == null ?
                                                           0 : user.default_calendar.intValue(),
                                                           user.user_id,
                                                           "default_calendar", //NOI18N
                                                           "tok_View", null ).
                   append( "</TD></TR>" ).toString() );

      // Generate the Show Preferences.
      // ==============================
      DropdownMaker dd = new DropdownMaker();

      // Only the bits in 0x1f00 of prefs_flag select the default view; for example, prefs_flag
      // 0x1203 gives 0x1200, which is 4608, the option skipped below when the planner view feature
      // is off.
      dd.setCurrentValue( user.prefs_flag & 0x1f00 );
      for ( iii = 0; iii < User.PREF_SHOWBITS.length; iii++ )
      {
         if ( User.PREF_SHOWBITS[iii] == 4608 &&
              !WebApp.isFeatureEnabled( Feature.PLANNER_VIEW ) )
            continue;
         // Each option's value is the flag pattern itself, so the chosen view posts back as bits.
         dd.addOption( User.PREF_SHOWBITS[iii], rb.getString( User.SHOW_LABELS[iii] ) );
      }
      // This dropdown shares the name chkPREFS with the option checkboxes, so doPost's
      // getMaskParameter reads the view choice and the checked options together.
      dd.setName( "chkPREFS" );
      dd.setID("idDefCalendarView");
      out.println( "<TR><TH><LABEL FOR=idDefCalendarView>" + 
                   rb.getString( "DefaultCalendarView" ) + "</LABEL></TH>" +
                   "<TD>" + dd.toString() +
                   "</TD></TR>" );

      // A TimeFormat property of 24 adds 1 to the flag argument, giving 5 instead of 4 for both
      // planner time dropdowns.
      boolean twentyFour =  "24".equals(WebApp.getProperty("TimeFormat")); //NOI18N
      DropdownMaker timepicker = TimeUtils.getTimeDropdown( "plannerstart", "idPlannerStart", //NOI18N
                                                            user.plannerstart, 60, 
                                                            4 | (twentyFour ? 1 : 0), 
                                                            locale );
      out.println( "<TR><TH><LABEL FOR=idPlannerStart>" + rb.getString( "PlannerStart" ) +
                   "</LABEL></TH><TD>" + timepicker.toString() + "</TD></TR>" );
      timepicker = TimeUtils.getTimeDropdown( "plannerend", "idPlannerEnd", user.plannerend, //NOI18N
                                              60, 4 | (twentyFour ? 1 : 0),
                                              locale );
      out.println( "<TR><TH><LABEL FOR=idPlannerEnd>" + rb.getString( "PlannerEnd" ) +
                   "</LABEL></TH><TD>" + timepicker.toString() + "</TD></TR>" );

      out.println( "<TR><TH>" + rb.getString( "Options" ) +
                   "</TH><TD>" );
      // doPost acts on reset_hints only when it is posted as 1, which is this box's checked value.
      out.println( "<label>" + "<input name=reset_hints type=checkbox value=\"1\"> " + //NOI18N
                   rb.getString( "ResetHints" ) + "</label><br>" ); //NOI18N
      // Each checkbox is ticked from the user's current flags; its ID uses the array index, so a
      // skipped entry leaves a gap in the IDs rather than renumbering them.
      for ( iii = 0; iii < User.PreferenceFlags.length; iii++ )
      {
         // Flag 128 is offered only when the resources feature is enabled.
         if ( User.PreferenceFlags[iii] == 128 &&
              !WebApp.isFeatureEnabled( Feature.RESOURCES ) )
            continue; //Skip this option
         out.println( "<label><input type=checkbox value=\"" +
                      User.PreferenceFlags[iii] + "\" id=chkPREFS_" + iii +
                      " name=chkPREFS" +
                      ( user.isPrefSet( User.PreferenceFlags[iii] ) ? " checked" : "" ) +
                      "> " + rb.getString( User.PreferenceLabels[iii] ) + //NOI18N
                      "</label><br>" );                        //NOI18N
      }
      out.println( "</TD></TR>" );

      // The sort list is shown only when the licence allows more than one calendar, yet
      // saveCalendarSort runs on every save and clears CalendarSort when no SelCalSort values
      // arrive.
      if ( WebApp.getLicensingModel().getMaxCalendars() > 1 )
      {
         out.println( "<TR><TH><LABEL FOR=IDSelCalSort>" + rb.getString( "CalendarSort" ) + "</LABEL></TH>" );
         out.println( "<TD>" + getCalSortSelect( user, rb, "frmUserPrefs" ) + "</TD></TR>" );
      }
      out.println( "</TABLE>" );
      out.println( "</TD></TR><TR><TH Class=Controls>" );

      
      // pwIcon is non-null here because it was created under the same showChangePwd flag; the
      // button clicks that icon to open the dialog.
      if (showChangePwd) //NOI18N
         out.println("<button type=button onclick=\"return document.getElementById('"+pwIcon.getId()+"').click();\">" +
                     rb.getString( "ChangePassword" ) + "</button>");
      
      // The value is the localized SaveChanges text, which doPost compares against to choose the
      // preferences branch.
      out.println( "<Input ID=IDbtnSaveChanges Type=Submit name=btnSubmit " +
                   " ACCESSKEY=\"" + rb.getString( "SaveAccessKey" ) + "\"" +
                   " Value=\"" + rb.getString( "SaveChanges" ) + "\"></TH></TR>" );
      out.println( "</TABLE>" );
      out.println( "</FORM>" );
      out.println( "<BR>" );

      // The dialog markup depends only on flag 4, not on DisablePasswordChange, so doPost checks
      // that property again before changing anything.
      if ( authProvider.isProviderFlagSet( 4 ) )
      {
         out.println( "<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/pwd.js\"></SCRIPT>" );
         out.println( "<SCRIPT TYPE=\"text/javascript\">" );
         out.println( "function doSubmit() {" );
         out.println( "   if ( confirmPwd() == 0 )" );
         // forms[1] targets frmChgPwd as the second form on the page, which holds only while
         // frmUserPrefs is the single form written before it; the form is submitted only when
         // confirmPwd returns 0.
         out.println( "      document.forms[1].submit();" );
         out.println( "}" );
         out.println( "</SCRIPT>" );

         out.println( "<DIV ID=PWChangeDialog data-dojo-type=\"dijit/Dialog\" " +
                      "style=\"display: none; width: 500px; height: 250px;\">" );
         out.println( "<FORM NAME=\"frmChgPwd\" METHOD=\"Post\" " +
                      "Action=\"ChangePwd.html\">" );
         // The dialog is sent by script rather than by a named submit button, so a hidden
         // btnSubmit carries the SavePassword label that selects doPost's password branch.
         out.println( "<INPUT TYPE=\"Hidden\" Name=\"btnSubmit\" " +
                      "Value=\"" + rb.getString( "SavePassword" ) + "\">" );
         out.println( "<TABLE CLASS=FormWrapper STYLE=\"margin-top: 0.5em;\" ><TR><TH Class=TITLE>" +
                      rb.getString( "ChangePassword" ) + "</TH></TR><TR><TD>" );
         out.println( "<TABLE Class=WrappedForm>" );
         out.println( "<TR>" );
         out.println( "   <TH><LABEL FOR=\"password\">" +
                      rb.getString( "NewPassword" ) + "</LABEL></TH>" );
         out.println( "   <TD><INPUT REQUIRED " +
                      "ID=\"password\" NAME=\"password\" TYPE=\"Password\" SIZE=\"25\"></TD>" );
         out.println( "</TR>" );
         out.println( "<TR>" );
         out.println( "   <TH><LABEL FOR=\"confirmPassword\">" +
                      rb.getString( "ConfirmPassword" ) + "</LABEL></TH>" );
         out.println( "   <TD><INPUT REQUIRED " +
                      "ID=\"confirmPassword\" NAME=\"confirmPassword\" TYPE=\"Password\" SIZE=\"25\"></TD>" );
         out.println( "</TR>" );
         out.println( "</TABLE>" );

         out.println( "</TD></TR><TR><TH Class=Controls>" );
         // This is a plain button rather than a submit button, so the form can only go through
         // doSubmit and its check.
         out.println( "<INPUT NAME=\"btnJava\" TYPE=\"Button\" VALUE=\"" +
                      rb.getString( "SavePassword" ) + "\" " +
                      "onClick=\"doSubmit();\">" );
         out.println( "<INPUT TYPE=BUTTON " +
                      "onclick=\"dijit.registry.byId('PWChangeDialog').hide();\" " +
                      "VALUE=\"" + rb.getString( "Cancel" ) + "\">" );

         out.println( "   </TH></TR>" );
         out.println( "</TABLE>" );
         out.println( "</FORM>" );
         out.println( "</DIV>" );
      }
      
      // Written only when SMS is enabled, matching the enabled Test button that calls
      // showSMSValidationDialog.
      if ( smsEnabled )
         out.println( SMSUtil.getValidationDialog( getServletContext(), locale, rb ) );
         
      {
         // A tour is written only when getTour returns one, and it is rendered with the same
         // bundle.
         Tour t = getTour( request.getSession(), user, null );

         if ( t != null )
            out.println( t.toString( rb ) );
      }
      out.println( UserMenu.getMenuJS( request.getSession(), rb, user ) );

      out.println( getSaveMsg( request ) );
      out.println( "</BODY></HTML>" );

      out.close();
   }

   /**
    * Handles the preference and password form submissions
    */
   public void doPost( HttpServletRequest request, HttpServletResponse response )
   throws IOException
   {
      // Parameters are parsed as UTF-8 before the null checks, and a missing user or a post
      // without btnSubmit ends the request with no response body.
      User user = getUser( request, response );
      ParameterParser parms;
      String btnSubmit;
      String sComplete = null;

      // -----------------------------
      // --- get the parameters
      // -----------------------------
      parms = new ParameterParser( request, "UTF-8" );
      btnSubmit = parms.getParameter( "btnSubmit" );

      if ( ( user == null ) || ( btnSubmit == null ) )
         return;

      // As in doGet, the public account is replaced by the shared public User before the
      // permission check, so any update below acts on that object.
      if ( user.user_id == WebApp.getPublicUserID( request ) )
         user = WebApp.getPublicUser( request ); //User can't change stuff, so
                                                 //assume default prefs.

      if ( !user.checkSystemSecurity( "tok_EditPrefs" ) )
      {
         response.sendError( HttpServletResponse.SC_FORBIDDEN );
         return;
      }

      Locale locale = getNegotiatedLocale( request );
      ResourceBundle rb = getResourceBundle( locale );
      Logger log = new Logger( user, rb );

      // Both branches compare against labels from the negotiated locale's bundle, so a post whose
      // label matches neither branch changes nothing and only re-renders the page.
      if ( rb.getString( "SavePassword" ).equals( btnSubmit ) )
         //==============================
         //Handle a change in password
         //==============================
      {
         // The property is checked again here because the password form can still be posted even
         // when the key icon is hidden.
         if ( WebApp.getBooleanProperty( "DisablePasswordChange" ) )
         {
            sComplete = rb.getString( "PWChangeDisabled" );
         }
         else
         {
            // changePassword returns a list of rule violations, and an empty list means the new
            // password was accepted; only password is read here, not confirmPassword.
            List<String> password_errors =
               user.changePassword( parms.getParameter( "password" ), false, rb, locale );
            if ( password_errors.isEmpty() )
            {
               // The log entry and SAVE_STATUS both depend on preference bit 2; the attribute
               // stays on the request for the getSaveMsg output of the re-rendered page.
               if ( user.isPrefSet( 2 ) )
               {
                  log.logObjectMessage( user, rb.getString( "ChangePassword" ) );
                  request.setAttribute( "SAVE_STATUS",
                                        "OK" );
               }
            }
            else
            {
               // Each error becomes one list item, so two errors a and b give UL, LI a, LI b
               // inside the MessageBox DIV, and the whole box becomes the dialog message.
               String errMsg = "<DIV CLASS=\"MessageBox\"><UL>";
               Iterator<String> itr = password_errors.iterator();

               while ( itr.hasNext() )
                  errMsg += "<LI>" + itr.next();
               errMsg += "</UL></DIV>";
               sComplete = errMsg;
            }
         }
      }
      else if ( rb.getString( "SaveChanges" ).equals( btnSubmit ) )
      {
         // Hints are reset only when the checkbox was ticked.
         if ( "1".equals( parms.getParameter( "reset_hints" ) ) )
            TourHelper.resetHints( user.user_id, request.getSession() );

         // prefs_flag is replaced by the mask of every posted chkPREFS value, covering the view
         // dropdown and the checked boxes, rather than merged with the old flags.
         user.prefs_flag = parms.getMaskParameter( "chkPREFS" );
         if ( request.getParameter( "default_calendar" ) != null )
            user.default_calendar = Integer.valueOf( request.getParameter( "default_calendar" ) );
         user.plannerstart = parms.getParameter( "plannerstart" );
         user.plannerend = parms.getParameter( "plannerend" );
         // The e-mail is lowercased with the negotiated locale before it is stored, so the same
         // address typed in different case is stored as one value.
         String s = valueOrNull( parms.getParameter( "email_address" ) );

         //Convert to lower-case
         if ( s != null )
            s = s.toLowerCase( locale );
         user.email_address = s;
         user.sms_number = valueOrNull( parms.getParameter( "sms_number" ) );
         user.tz_string = valueOrNull( parms.getStringParameter( "tz_string" ) );
         try
         {
            // In demo mode the posted 8192 bit (0x2000) is kept out of the database. For example,
            // prefs_flag 8194 is stored as 2, then the bit is OR-ed back so the in-memory user
            // still holds 8194; this path writes no log entry.
            if ( WebApp.getBooleanProperty( "DemoMode" ) &&
                 user.isPrefSet( 8192 ) )
            {                   //store the prefs without this flag, then restore it in memory
               user.prefs_flag -= 8192;
               user.update();
               user.prefs_flag |= 0x2000;
            }
            else
            {
               log.logObjectMessage( user, rb.getString( "tok_EditPrefs" ) );
               user.update();
            }
            // This runs after update and inside the try, so an SQLException from update also skips
            // the sort save.
            saveCalendarSort( parms, user );

            if ( user.isPrefSet( 2 ) )
               request.setAttribute( "SAVE_STATUS",
                                     "OK" );
         }
         catch ( SQLException sqlex )
         {
            // The database error text becomes the message shown on the re-rendered page.
            sComplete = sqlExceptionToMessage( sqlex, null, rb );
         }
      }

      // Every post that passes the checks ends by re-rendering the form with sComplete, which is
      // null when nothing failed.
      doGet( request, response, sComplete );
   }

   /**
    * Save calendar sort order
    */
   static void saveCalendarSort( ParameterParser parms, User user )
   {
      String[] values;

      values = parms.getParameterValues( "SelCalSort" ); //NOI18N

      // Posted calendar IDs are joined in posted order, each followed by a comma, so 3 and 7 give
      // "3,7,"; when no values arrive, CalendarSort is set to null instead.
      if ( values != null && values.length != 0 )
      {
         StringBuffer sb;

         sb = new StringBuffer();
         for ( int iii = 0; iii < values.length; iii++ )
            sb.append( values[iii] ).append( ',' );

         user.setUserPreference( "CalendarSort", sb.toString(), true );
      }
      else //Belt and suspenders
         user.setUserPreference( "CalendarSort", null );
      // Both branches end here, so the preference is persisted whether it was set or cleared.
      user.saveUserPreferences( true );
   }

   /**
    * Builds a 10-row multiple select named SelCalSort beside up and down buttons; the buttons call
    * moveSelected with 1 or -1 on document.formName.SelCalSort, so formName must name the form the
    * table is placed in.
    */
   static String getCalSortSelect( User user, ResourceBundle rb, String formName )
   {
      DropdownMaker dd = new DropdownMaker();
      calendar cal;
      Vector<calendar> calendars;

      dd.setName( "SelCalSort" ); //NOI18N
      // The calendars listed are those the user can see, in the order userSortCalendars gives for
      // this user.
      calendars =
         CalHelper.userSortCalendars( calendar.getItemsUserCanSee( user.user_id ),
                                      user );
      for ( int i = 0; i < calendars.size(); i++ )
      {
         cal = calendars.elementAt( i );
         // Option values are calendar IDs, and these are what saveCalendarSort receives as
         // SelCalSort values.
         dd.addOption( cal.calendar_id, cal.name );
      }
      dd.setAttribute( "size", 10 );
      dd.setAttribute( "multiple", "" ); //NOI18N

      StringBuffer sb = new StringBuffer( 1024 );
      sb.append( "<TABLE><TR><TD>" ).append( dd.toString() ).append( "</TD><TD>" ).
         append( "<INPUT TYPE=BUTTON VALUE=\" \u25B2 \" TITLE=\"" ). //up arrow             //NOI18N
         append( rb.getString( "MoveUp" ) ).append( '"' ).
         append( " onclick=\"moveSelected(document." ).append( formName ).
         append( ".SelCalSort,1);\"><BR><BR>" ).
         append( "<INPUT TYPE=BUTTON VALUE=\" \u25BC \" TITLE=\"" ). //down arrow           //NOI18N
         append( rb.getString( "MoveDown" ) ).append( '"' ).
         append( " onclick=\"moveSelected(document." ).append( formName ).
         append( ".SelCalSort,-1);\"><BR>" ).
         append( "</TD></TR></TABLE>" );

      return sb.toString();
   }

}
