/*
 * Confirms a reminder recipient's e-mail address from a link carrying n_user_id and password.
 * After the header and instructions are written, the recipient is loaded, its password is compared
 * and its owning User must hold tok_CreateReminders. The record is then marked confirmed, its
 * failure count is cleared, a reconfirmation date is set and a fresh hash is generated. Once the
 * record is saved, n_user_id and hash cookies are set and a link to the continuation page,
 * carrying the same id and hash, is printed before the footer.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.string.util;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Confirms the e-mail address of a reminder recipient
 */
public class ConfirmAddress extends NUServlet
{
   /**
    * Output starts before any parameter check, so a missing n_user_id or a wrong password yields a
    * page holding only the header, instructions and site help.
    */
   @Override
   public void doGet( HttpServletRequest request, HttpServletResponse response )
   throws IOException
   {
      Locale locale = getNegotiatedLocale( request );
      ResourceBundle rb = getResourceBundle( locale );
      PrintWriter out;

      out = getPrintWriter( request, response );
      setContentType( response );
      setNoCache( response );

      // Without DefaultHeaderFile, a minimal head with a noindex, nofollow robots tag is written;
      // otherwise the configured header has the robots meta added.
      String headerFile = WebApp.getProperty( "DefaultHeaderFile" );
      if ( headerFile == null )
      {
         out.println(
            getHtmlTag( rb.getLocale().getLanguage() ) +
            getHeadBlock( rb.getString( "TitleConfirmAddress.html" ),
                          "<meta name=\"robots\" content=\"noindex, nofollow\">\n" ) +
            getBodyTag() +
            "<br><br>" );
      }
      else
         out.println( addRobotsMetaForView( getHeader( request, headerFile, locale, rb ), null ) );
      out.println( getInstructions( "ConfirmAddress", locale, rb ) );
      out.println( getSiteHelp( request, locale ) );

      // ===============================
      // --- Get the n_user
      // ===============================
      String strNUser = request.getParameter( "n_user_id" );
      if ( strNUser == null )
      {
         out.close();
         return;
      }
      // Integer.parseInt throws NumberFormatException for a non-numeric n_user_id.
      notificationuser nuser = new notificationuser( Integer.parseInt( strNUser ) );
      if ( !nuser.comparePassword( request.getParameter( "password" ) ) )
      {
         out.close();
         return;
      }

      User owner = nuser.getUser();
      if ( ( owner == null ) ||
           !owner.checkSystemSecurity( "tok_CreateReminders" ) )
      {
         response.sendError( HttpServletResponse.SC_FORBIDDEN );
         return;
      }

      // reconfirmby is moved forward from now by mail.reconfirmPeriod, or 180 when unset, using
      // SaneDate.add in the application time zone.
      nuser.confirmed = 1;
      nuser.last_accessdate = new Timestamp( System.currentTimeMillis() );
      nuser.failurecount = 0;
      SaneDate sd = new SaneDate( WebApp.getTimeZone(), locale );

      sd.add( WebApp.getIntProperty( "mail.reconfirmPeriod", 180 ) ); //NOI18N
      nuser.reconfirmby = sd;
      try
      {
         // The hash is MD5 over 16 fresh random salt bytes followed by the address bytes in the
         // platform charset, written as hex, so each confirmation yields a new value; if MD5 is
         // unavailable, the error is logged and the old cookie value stays.
         MessageDigest md = MessageDigest.getInstance( "MD5" );
         byte[] salt = new byte[16];
         new SecureRandom().nextBytes( salt );
         md.update( salt );
         nuser.cookie =
            util.toHexString( md.digest( nuser.getEMailAddress().getBytes() ) );
      }
      catch ( NoSuchAlgorithmException nsa )
      {
         WebApp.log( "Hashing EMail address!", nsa ); //NOI18N
      }

      try
      {
         nuser.update();
         // Persistent cookies last 60*60*24*365 = 31,536,000 seconds, one year; with
         // AnonCookiesPersistent false, the negative max-age makes them session cookies under the
         // servlet Cookie contract.
         int maxage =
            ( WebApp.getBooleanProperty( "AnonCookiesPersistent", true ) ) ? 60 * 60 * 24 * 365 : Integer.MIN_VALUE;
         Cookie cookie;

         cookie = new Cookie( "n_user_id", Integer.toString( nuser.n_user_id ) );
         cookie.setMaxAge( maxage ); //NOI18N
         response.addCookie( cookie );
         cookie = new Cookie( "hash", nuser.cookie ); //NOI18N
         cookie.setMaxAge( maxage );
         response.addCookie( cookie );
      }
      catch ( SQLException sqlex )
      {
         // On a database failure the page is closed right after the error text, with no link and
         // no footer.
         WebApp.log( "setting confirmed flag!", sqlex );          //NOI18N
         out.println( sqlExceptionToMessage( sqlex,
                                             rb.getString( "DatabaseFailure" ),
                                             rb ) );
         out.println( "</body></html>" ); //close off
         return;
      }

      // A continuation URL that isLocalURL rejects falls back to ListReminders.html, and the value
      // is HTML-encoded before the id is appended.
      String strContinue = request.getParameter( "RequestURI" );
      if ( !isLocalURL( strContinue ) )
         strContinue = "ListReminders.html";
      strContinue = htmlEncode( strContinue );

      // The id and hash are appended unless n_user_id is found past the first character; for
      // example, ListReminders.html becomes ListReminders.html?n_user_id=42&hash=..., while a URL
      // that already holds '?' gets '&' instead.
      if ( strContinue.indexOf( "n_user_id" ) <= 0 ) //NOI18N
      {
         if ( strContinue.indexOf( '?' ) <= 0 )
            strContinue += "?";
         else
            strContinue += "&";
         strContinue += "n_user_id=" + Integer.toString( nuser.n_user_id ) //NOI18N
                        + "&hash=" + nuser.cookie;
      }
      out.println( "<a href=\"" + strContinue + "\">" + strContinue + "</a>" );

      String strFooter = WebApp.getProperty( "DefaultFooterFile" );

      if ( strFooter != null )
         out.println( getFooter( strFooter, locale, rb ) );
      out.println( "</body></html>" );

      out.close();
   }
}
