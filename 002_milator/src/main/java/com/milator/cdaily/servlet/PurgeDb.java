/*
 * Shows a form for choosing a cutoff date and, on submission, purges calendar items, log entries
 * and undo entries by that date and runs the notification and location purges. Both entry points
 * refuse users without purge rights with 403. doPost does the purge, builds a message for success,
 * a future date, a bad date or a database error, and then redraws the form through the
 * three-argument doGet, which shows that message in a dialog.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.UndoInfo;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationfilterset;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows a user with purge rights to purge old items from the database. The
 * cutoff defaults to the start of the previous month.
 */
public class PurgeDb extends CalServlet
{

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    // A plain GET has no outcome to report, so the dialog is given null.
    doGet(request, response, null);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response,
      String msg) throws IOException
  {
    String tmp;

    User user = getUser(request, response);
    if (user == null) return;
    // The rights check is repeated in doPost, so each path is guarded on its own.
    if (!user.getCanUserPurgeDB())
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    Locale userLocale = getNegotiatedLocale(request);
    ResourceBundle bundle = getResourceBundle(userLocale);

    PrintWriter out = getPrintWriter(request, response);
    setContentType(response);
    setNoCache(response);

    out.println(getHtml5Tag(bundle.getLocale().getLanguage()));

    out.println(getHeadBlock(bundle.getString("PurgeDB"), getDijitCSS()));
    out.println(getBodyTag("plain"));
    out.println(getInternalHeader(userLocale, bundle));
    out.println(getDijitScriptAMD(userLocale, "dijit/Dialog"));

    out.println("<BR><BR>");

    TimeZone currentTimeZone = TimeZone
        .getTimeZone(getDisplayTZ(request, user));
    SaneDate cutoffDate = new SaneDate(currentTimeZone, userLocale);
    // default : one month ago
    cutoffDate.setLocale(userLocale);
    // The default cutoff is the first day of the previous month in the user's display time zone:
    // 20 May goes back to 20 April, then 19 days are subtracted to reach 1 April; a date already
    // on day 1 is left as it is.
    cutoffDate.goMonth(-1);
    // go to beginning of month
    if (cutoffDate.getDay() > 1)
      cutoffDate.subtract(cutoffDate.getDay() - 1);

    out
        .println("<FORM NAME=\"frmPurge\" METHOD=\"Post\" ACTION=\"PurgeDb.html\"><BR>");
    
    // msg is null on a plain GET; otherwise it carries the outcome of the last purge.
    out.println(getMessageDialog(msg, bundle.getString("Notice")));

      // The process icon clicks the submit button, so it passes through the same confirm prompt as
      // a direct click.
      out.print("<TABLE Class=FormWrapper><TR><TH Class=Title>"
          + bundle.getString("PurgeDB") + "<DIV Class=IconContainer>"
          + CSSIcons.getIcon("process", "document.getElementById('IDbtnSubmit').click();",
          bundle.getString("Execute")) + getCssHelpLink("PurgeDB.htm", CSSIcons.ICONSIZE_NORMAL, bundle)
          + "</DIV></TH></TR>");

    out
        .println("<TR><TD Class=Wizard  STYLE=\"width: 300px; height: 150px;\" >");
    out.println("<TABLE Class=\"WrappedForm\">");

    // cutoff date
    out.println("<TR>");
    out.println("   <TH><LABEL FOR=IDtxtCutoff>"
        + bundle.getString("CutoffDate") + "</LABEL></TH>");
    DijitDateTextBoxAMD ddt = new DijitDateTextBoxAMD(cutoffDate, userLocale);
    ddt.setName("txtCutoff");
    ddt.setAttribute("required", "true");
    out.println("   <TD>" + ddt.toString() + "</TD>");
    out.println("</TR>");
    out.println("</TABLE>");
    out.println("</TD></TR>");
    out.println("<TR>");
    out.println("   <TH Class=Controls>");
    // The browser submits only if the user accepts the confirmation text from the bundle.
    out
        .println("     <INPUT ID=IDbtnSubmit NAME=\"btnSubmit\" TYPE=\"Submit\" "
            + "onclick=\"return confirm('"
            + bundle.getString("PurgeConfirmMsg")
            + "');\" VALUE=\" "
            + bundle.getString("Execute") + " \">");
    out.println("   </TH>");
    out.println("</TR>");
    tmp = getSiteHelp(request, userLocale);
    if (tmp != null && tmp.length() > 0)
      out.println("<TR><TD>" + tmp + "</TD></TR>");
    out.println("</TABLE>");
    out.println("</FORM>");
    out.println(UserMenu.getMenuJS(request.getSession(), bundle, user));
    out.println("</BODY></HTML>");

    out.close();
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    User user = getUser(request, response);
    if (user == null) return;

    if (!user.getCanUserPurgeDB())
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    ParameterParser param = new ParameterParser(request, "UTF-8");
    Locale userLocale = getNegotiatedLocale(request);
    ResourceBundle bundle = getResourceBundle(userLocale);

    Logger sl = new Logger(user, bundle);
    String browseURL = null;
    String msg = null;
    try
    {
      // An unparsable txtCutoff raises InvalidDateException, whose text becomes the message, and
      // nothing is purged.
      SaneDate cutoffDate = new SaneDate(param.getParameter("txtCutoff"), 10);
      SaneDate now = new SaneDate(TimeZone.getTimeZone(getDisplayTZ(request, user)), userLocale);

      // now is taken in the user's display time zone, so a cutoff after today stops the purge and
      // only shows the PurgeDateFuture notice.
      if (cutoffDate.after(now))
      {
        msg = "<DIV CLASS=MessageBox>";
        msg += bundle.getString("PurgeDateFuture");
        msg += "</DIV>";
      } else
      {
        // Items are purged by date first; the notification and location purges take no cutoff, and
        // log and undo entries are then purged with the same date. An SQLException from any step
        // skips the steps after it and the log line.
        calitem.purgeDb(cutoffDate);
        notificationothers.purge();
        notificationfilterset.purge();
        notificationfilter.purge();
        location.purge();
        
        LogEntry.purgeEntries(cutoffDate);
        UndoInfo.purgeEntries(cutoffDate);

        sl.logLocal("Purge operation performed using date ["
            + cutoffDate.toString() + "].");
      }
    } catch (SQLException e)
    {
      // browseURL is still null here; the error is turned into the user message and also logged.
      msg = sqlExceptionToMessage(e, browseURL, bundle);
      sl.logBoth("Purging Records", e);
    } catch (InvalidDateException e)
    {
      msg = e.toString();
    }
    // A null msg at this point means the purge ran without error.
    if (msg == null)
      msg = bundle.getString("PurgeSuccessful");

    // The form is redrawn with the message instead of redirecting, and it shows the default cutoff
    // again, not the submitted one.
    doGet(request, response, msg);
  }
}
