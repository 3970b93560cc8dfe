/*
 * Serves an administrative page that lists the reminder e-mail addresses, lets an authorized user
 * add an address or delete one that has no user account, and can trigger a reminder run. Every
 * request goes through doGet, since doPost simply delegates to it. doGet checks the user, does
 * one-time work per session (purging filters and creating a random delete token), then applies a
 * delete, a manual run and an add in that order before rendering the page. A successful add
 * redirects to ListReminders.html instead of rendering. The session's delete token ties each
 * delete link to the session that produced it.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.util;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationfilterset;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.SpamSafetyChecker;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet used for managing the <TT>notificationuser</TT> records as well
 * as general overseeing of the reminder process.
 */
public class ManageReminders extends CalServlet
{
  /**
   * Maximum addresses handled on one screen before splitting it
   */
  private static final int MAX_ADDRESSES = 16;

  /**
   * Source of the access codes given to new reminder addresses
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Handles every request for this page. Changes are applied before the listing is built, so the
   * page shows the result of a delete or a run requested in the same request.
   */
  public void doGet (HttpServletRequest request,
                     HttpServletResponse response) 
                     throws java.io.IOException
    {
    // A null user ends the request here with nothing written by this method.
    User user = getUser (request, response);
    if (user == null) 
      return;
    else if (!user.checkSystemSecurity("tok_ManageReminders")) 
      {
      // Users without the tok_ManageReminders right get 403 before any session state or data is
      // touched.
      response.sendError (response.SC_FORBIDDEN);
      return;
      }
    javax.servlet.http.HttpSession session = request.getSession ();
    ParameterParser parser = new ParameterParser (request, "UTF-8");
    Locale locale = getNegotiatedLocale (request);
    ResourceBundle res = getResourceBundle (locale);

    //
    // Purge all of the filters and filter sets once per session on
    // ManageReminders entry.
    //
    synchronized (session)
      {
      // Both checks run under the session lock, so concurrent requests of one session purge once
      // and share a single token rather than overwriting each other's.
      if (session.getAttribute("FiltersPurged") == null)
        {
        session.setAttribute("FiltersPurged", Boolean.TRUE);
        Logger logger = new Logger(user, res);
        notificationfilterset.purge();
        notificationfilter.purge();
        logger.logLocal("Notification Filters purged on Entry to ManageReminders");
        }
      // the delete links carry a token of this session, so a link from another site deletes nothing
      if (session.getAttribute("ReminderDeleteToken") == null)
        {
        // Sixteen random bytes in hex give a 32-character token, created once and reused by every
        // delete link rendered in this session.
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        session.setAttribute("ReminderDeleteToken", util.toHexString(token));
        }
      }
    final String deleteToken = (String) session.getAttribute("ReminderDeleteToken");


    //
    // Message for the notice dialog. It is always printed, even if null.
    //
    String output = null;
    String btnSubmit = parser.getStringParameter ("btnSubmit");
    // The address is lowercased so the lookup and the stored address agree on case. A missing
    // field gives an empty string, which skips the add below.
    final String email = parser.getStringParameter ("txtEmail", "").toLowerCase();
    PrintWriter out = getPrintWriter(request, response);

    //
    // Handle deletes.
    //
    if (parser.parameterEquals("action", "delete"))
      try
        {
        // delete only an address without a user account, and only from a link of this session
        notificationuser nuser = new notificationuser (parser.getIntParameter("n_user_id"));
        // The record is loaded before the check. An address linked to an account, or a token that
        // does not match, is silently left alone with no message.
        if (nuser.user_id == null && parser.parameterEquals ("token", deleteToken))
          notificationuser.delete (nuser.n_user_id);
        }
      catch (SQLException e)
        {
        WebApp.log ("Deleting notificationuser", e);
        // The error text goes to the notice dialog printed further down.
        output = sqlExceptionToMessage (e, null, res);
        }

    //
    // Manually run the reminder process.
    //
    if (parser.parameterEquals ("manual_run", "1"))
      {
      Logger l = new Logger (user, res);
      l.logLocal (res.getString("ManualReminderRunStarted"));
      // Long.MIN_VALUE puts the next reminder time before any real time, which is how a run is
      // requested; this page only reports the request.
      notuseritem.setNextReminderTime (Long.MIN_VALUE);
      output = "<DIV STYLE=\"margin-top: 32px;\" CLASS=MessageBox>" +
               res.getString("ManualReminderRunStarted") + "</DIV>";
      }

    //
    // If an add has taken place.
    //
    if (isPostRequest(request) && res.getString("Add").equals(btnSubmit) && email.length() > 0)
      {
      notificationuser user1 = null;
      // An invalid address leaves user1 null, so the page simply re-renders without a message.
      boolean isValidAddress = MHMail.validateSMTPAddress(email, false);
      if (isValidAddress)
        {
        // An address that already exists is reused, so the redirect below opens its record rather
        // than creating a duplicate.
        user1 = notificationuser.getByEmail(email);
        }
      if (user1 == null && isValidAddress)
        {
        user1 = new notificationuser ();
        // New records start confirmed, with a reconfirm date moved forward by the property
        // mail.reconfirmPeriod, or 180 when it is unset.
        user1.confirmed = 1;
        user1.reconfirmby = new SaneDate (WebApp.getTimeZone(), locale);
        user1.reconfirmby.add (WebApp.getIntProperty("mail.reconfirmPeriod", 180));
        try
          {
          // The spam check runs before any field is filled. A rejection ends in the catch below
          // with the exception text as the message.
          WebApp.getSpamChecker().checkEmailAddressAcceptable (email);
          user1.email_address = email;
          byte[] token = new byte[16];
          RANDOM.nextBytes(token);
          // The random hex cookie also serves as the password and is passed as the hash parameter
          // in ListReminders links.
          user1.cookie = util.toHexString(token);
          user1.password = user1.cookie;
          user1.update();
          }
        catch (SQLException e)
          {
          // Clearing user1 stops the redirect to a record that was not saved.
          user1 = null;
          WebApp.log ("Creating new user!", e);
          output = sqlExceptionToMessage(e, null, res);
          }
        catch (SpamSafetyChecker.UnacceptableEmailAddressException e)
          {
          user1 = null;
          output = e.toString();
          }
        }
      if (user1 != null)
        {
        // The redirect replaces the page, so the method returns without writing any HTML.
        response.sendRedirect("ListReminders.html?n_user_id=" + user1.n_user_id +
                               "&integral=1&hash=" + user1.cookie);
        return;
        }
      }
    setContentType (response);
    setNoCache (response);
    out.println(getHtml5Tag(res.getLocale().getLanguage()) +
                  getHeadBlock(res.getString("ManageReminders"), getDijitCSS(), "css/scrolltable.css") +
                getBodyTag("plain"));
    out.println(getDijitScriptAMD (locale, 
                                  "dijit/Dialog"));

    out.println (getInternalHeader(locale, res));
    out.println ("<BR><BR>");
    //
    // Let's blow in some Javascript to confirm deletes.
    //
    out.println ("<SCRIPT TYPE=text/javascript>");
    out.println ("function confirmDelete(){");
    out.println ("return confirm('" + res.getString("DeleteConfirmMsg") + "');");
    out.println ("}");
    out.println ("</SCRIPT>");
    //
    // Split the list by address prefix when there are more than
    // MAX_ADDRESSES addresses.
    //
    String letters = parser.getStringParameter("prefix", null);
    // With more than 16 addresses the list is split by prefix. For example, 20 addresses with a
    // missing or unknown prefix show the group of the first prefix key. With 16 or fewer, letters
    // is null.
    int emailCount = notificationuser.getEMailCount();
    SortedMap<String, ?> mmap = null;
    if (emailCount > MAX_ADDRESSES)
      {
      mmap = notificationuser.getEmailAddressPrefixes();
      if (letters == null)
        letters = mmap.firstKey();
      else if (!mmap.containsKey(letters))
        letters = mmap.firstKey();
      }
    else
      letters = null;
    List<notificationuser> users = notificationuser.getAddressesForPrefix(letters);
    //
    // Only make the table scrolled if it has more than MAX_ADDRESSES rows.
    //
    boolean scrollTable = users.size() > MAX_ADDRESSES;

    // The dialog is always emitted, including when output is null.
    out.println (getMessageDialog (output, res.getString("Notice")));
    out.println ("<TABLE Class=FormWrapper><TR><TH Class=Title>" +
                 res.getString("ManageReminders") +
                 "<DIV Class=IconContainer>" +
                 getCssHelpLink ("ManageReminders.htm", CSSIcons.ICONSIZE_NORMAL, res) +
                 "</DIV></TH></TR><TR><TD>");
    out.println ("<DIV STYLE=\"" + (scrollTable ? "height: 438px; " : "") +
                     "width: 600px; padding-top: 16px;\" CLASS=ScrollContainer>");
    out.println ("<TABLE STYLE=\"width: 580px;\">");
    out.println ("<THEAD>");
    // The prefix bar and its extra header row appear only when the list is split.
    if (mmap != null)
      {
      out.println ("<TR><TH COLSPAN=3>");
      out.println ("<TABLE STYLE=\"margin: 0 auto;\"><TR>");
      MessageFormat FMT = new 
                   MessageFormat(res.getString("ManageRemindersListAddresses"));
      for (String letter : mmap.keySet())
        {
        out.println ("<TH>");
        // The current prefix is shown as plain text. Every other prefix becomes a link that
        // reloads the page with that prefix.
        if (letter.equals(letters))
          out.println (letter);
        else
          {
          out.println ("<A CLASS=TH TITLE=\"" + FMT.format(new Object[]{letter},
                                                      new StringBuffer(), 
                                                      null).toString() + "\" " +
                          "STYLE=\"text-decoration: underline;\" " +
                         "HREF=\"ManageReminders.html?prefix=" + letter + "\">" +
                         letter + "</A>");
          }
        out.println ("</TH>");
        }
      out.println ("</TR></TABLE>");
      out.println ("</TH></TR>");
      out.println ("<TR><TH COLSPAN=2>&nbsp;</TH><TH SCOPE=COL>" + 
                 res.getString("EmailAddress") + "</TH></TR>");
      }
    out.println ("</THEAD>");
    out.println ("<TBODY>");
    final String deleteTitle = res.getString("Delete");
    MessageFormat FMT = new MessageFormat(res.getString("ListFiltersFor"));
    StringBuilder sb = new StringBuilder(2048);
    for (notificationuser u : users)
      {
      // The tooltip names the e-mail address for records without an account, otherwise the linked
      // user's description.
      String title = FMT.format(new Object[]{u.user_id == null ? 
                          u.getEMailAddress() : u.getUser().getObjectDescription()},
                                new StringBuffer(128),
                                null).toString();
      sb.append("<TR><TD STYLE=\"width: 20px;\">")
        .append(CSSIcons.getLinkIcon("edit",
                     "ListReminders.html" +
                     "?n_user_id=" + u.n_user_id +
                     "&amp;integral=1" +
                     "&amp;hash=" + u.cookie, title, "CSSIconSmall"))
        .append("</TD><TD STYLE=\"width: 20px;\">");
      // Only accountless records get an active delete link. It carries the session token, plus the
      // current prefix so the page returns to the same group. Account-linked records show a
      // disabled icon, matching the server-side check on delete.
      if (u.user_id == null)
        sb.append(CSSIcons.getLinkIcon("delete_x",
             "ManageReminders.html" +
                "?n_user_id=" + u.n_user_id +
                "&amp;action=delete" +
                "&amp;token=" + deleteToken +
                (letters == null ? "" : "&amp;prefix=" + letters),
             deleteTitle, "CSSIconSmall").setAttribute("onclick", "return confirmDelete();"));
      else
        sb.append(CSSIcons.getIcon("delete_x", null, deleteTitle, "CSSIconSmall").setDisabled());
      sb.append("</TD><TD>")
        .append(u.getEMailAddress())
        .append("</TD></TR>\n");
      }
    out.println (sb.toString() + "</TBODY>");
    out.println ("</TABLE>");
    out.println ("</DIV>");
    out.println ("<BR><BR>");
    // The form posts back to this page, and doPost passes it to doGet, where the add is handled.
    out.println ("<FORM METHOD=POST ACTION=\"ManageReminders.html\">");
    out.println ("<FIELDSET STYLE=\"padding-top: 16px; width: 600px;\">");
    out.println ("<LEGEND>" + res.getString ("Add") + "</LEGEND\t>");
    out.println ("<LABEL FOR=\"IDtxtEmail\">" +
                       res.getString ("EmailAddress")  +
        "</LABEL> <INPUT TYPE=TEXT MAXLENGTH=128 SIZE=50 ID=\"IDtxtEmail\" NAME=\"txtEmail\">");
    out.println (" <INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + res.getString ("Add") + "\">");
    out.println ("</FIELDSET>");
    out.println ("</FORM>");

    out.println ("</TD></TR><TR><TH>&nbsp;</TH></TR><TR><TD>");
    out.println ("<DIV CLASS=Instructions>");
    out.println ("<H2>" + res.getString("Instructions") + "</H2>");
    out.println ("<UL>");
    // The hint about prefix groups is shown only when the list is split.
    if (mmap != null)
      out.println ("<LI>" + res.getString ("ManageReminderHint4"));
    out.println ("<LI>" + res.getString ("ManageReminderHint1"));
    out.println ("<LI>" + res.getString ("ManageReminderHint2"));
    out.println ("<LI>" + res.getString ("ManageReminderHint3"));
    // The manual run link keeps the current prefix, so the page reloads on the same group after
    // the run is requested.
    out.println ("<LI>" + res.getString ("ManageReminderHint5") +
                      " <A STYLE=\"text-decoration: underline;\" " +
                       "HREF=\"ManageReminders.html?manual_run=1"
                       + (letters == null ? "" : "&amp;prefix=" + letters) + "\">" +
                      res.getString ("ManageReminderHint5Pt2") +
                      "</A>");
    out.println ("</UL>");
    out.println ("</DIV>");
    out.println ("</TD></TR>");
      
      
    
    // Site-specific help is added as a last table row only when it is non-empty.
    String siteHelpText = getSiteHelp(request, locale);
    if (siteHelpText != null && siteHelpText.length() > 0)
      out.println ("<TR><TD>" + siteHelpText + "</TD></TR>");
    out.println ("</TABLE>");
    out.println (UserMenu.getMenuJS (session, res, user));
    out.println ("</BODY></HTML>");
    // Closing the writer ends the response after the menu script and closing tags.
    out.close();
    }

     
  public void doPost (HttpServletRequest request,
                      HttpServletResponse response) throws IOException
    {
    // POST takes the same path as GET. The add branch in doGet is reached only through this
    // method, because it checks for a POST request.
    doGet (request, response);
    }

   
  }
