/*
 * Serves a usage report page: a form with a start and end date and three dropdowns for row values,
 * column headings and the data shown, followed on POST by a pivot table built from the user's
 * calendar items in that range. doPost hands over to doGet, so one method renders the form and,
 * when the request was a POST and the PivotGenerator accepts its settings, appends the generated
 * table. Dates come from the request when they parse and default to the current month otherwise.
 * The dropdown selections are read back from the generator after rationalize(), so the form shows
 * the settings the report used.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.PivotGenerator;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PivotTable extends CalServlet
{

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    // Without a user nothing is rendered and the method returns before any output.
    User user = getUser(request, response, false);
    if (user == null) return;

    ParameterParser parser = new ParameterParser(request, "UTF-8");
    TimeZone currentTimeZone = TimeZone
        .getTimeZone(getDisplayTZ(request, user));
    SaneDate sd, startDate, endDate;
    Locale locale = getNegotiatedLocale(request);
    ResourceBundle bundle = getResourceBundle(locale);

    startDate = null;
    endDate = null;

    setContentType(response);
    setNoCache(response);

    PrintWriter out = getPrintWriter(request, response);

    setContentType(response);
    setNoCache(response);

    out.println(getHtml5Tag(bundle.getLocale().getLanguage()));
    out.println("<HEAD>");
    out
        .println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
    out.println(getContentType());
    out.println(getDefaultCSSBlock());
    out.println(getGeneratorMeta());
    out.println("<TITLE>" + bundle.getString("UsageReport") + "</TITLE>");

    out.println(getDijitCSS());

    out.println("<STYLE type=\"text/css\">");
    out.println("Table.Pivot { border-collapse: collapse; border: 1px solid;}");
    out.println("Table.Pivot TD {");
    out.println("text-align: right; border-left: 1px solid;");
    out.println("}");
    out.println("Table.Pivot TH {border: 1px solid white;}");
    out.println("Table.Pivot TD.RowLabel { text-align: left; }");
    out.println("TR.Even TD {background-color: #E0E0E0;}");
    out
        .println("TR.GrandTotal TD {font-weight: bold; border-top: 1px solid;}");
    out.println("TD.GrandTotal {font-weight: bold;}");
    out.println("</STYLE>");

    out.println("</HEAD>");

    out.println(getBodyTag("plain"));
    out.println(getDijitDateScriptAMD(locale));

    out.println(getInternalHeader(locale, bundle));
    out.println("<BR><BR><BR>");

    out.println("<FORM NAME=frmPivotTable METHOD=POST "
        + "ACTION=\"PivotTable.html\">");
    out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>"
        + bundle.getString("UsageReport") + "<DIV Class=IconContainer>"
        + getCssHelpLink("PivotTable.htm", CSSIcons.ICONSIZE_NORMAL, bundle)
        + "</DIV></TH></TR><TR><TD>");

    // process dates
    if (parser.parameterHasValue("startDate"))
    {
      try
      {
        // An unparsable startDate is treated the same as a missing one and falls through to the
        // default below.
        startDate = new SaneDate(parser.getParameter("startDate"), 10);
      } catch (InvalidDateException e)
      {
        startDate = null;
      }
    }
    // The default start is the first day of the current month in the user's display time zone,
    // e.g. 15 March becomes 1 March.
    if (startDate == null)
    {
      // default
      startDate = new SaneDate(currentTimeZone, locale);
      startDate.setDay(1);
    }
    if (parser.parameterHasValue("endDate"))
    {
      try
      {
        endDate = new SaneDate(parser.getParameter("endDate"), 10);
      } catch (InvalidDateException e)
      {
        endDate = null;
      }
    }
    // The default end is derived from the start date, whatever its source: 1 March moves one month
    // to 1 April and back one day to 31 March, while a parsed start of 10 March gives 9 April.
    if (endDate == null)
    {
      // default
      endDate = new SaneDate(startDate.getJulianDate());
      endDate.goMonth(1);
      endDate.add(-1); // last day of that month
    }

    // deal with reversed dates
    if (startDate.after(endDate))
    {
      // Swapping through sd keeps both dates, so 20 May to 5 May becomes 5 May to 20 May rather
      // than an empty range.
      sd = startDate;
      startDate = endDate;
      endDate = sd;
    }

    // start date
    out.println("<TABLE Class=WrappedForm>");
    out.println("<TR><TH><LABEL FOR=\"IDstartDate\">"
        + bundle.getString("StartDate") + "</LABEL></TH><TD>");
    // The date boxes are built after the defaults and the swap, so the form echoes the dates the
    // report will use.
    DijitDateTextBoxAMD startDateTextBox = new DijitDateTextBoxAMD(startDate,
        locale);
    startDateTextBox.setName("startDate");
    startDateTextBox.setAttribute("required", "true");
    out.println(startDateTextBox.toString());
    out.println("</TD>");

    // end date
    DijitDateTextBoxAMD endDateTextBox = new DijitDateTextBoxAMD(endDate,
        locale);
    endDateTextBox.setName("endDate");
    endDateTextBox.setAttribute("required", "true");
    out.println("<TH><LABEL FOR=\"IDendDate\">" + bundle.getString("EndDate")
        + "</LABEL></TH><TD>");
    out.println(endDateTextBox.toString());
    out.println("</TD></TR>");

    // PivotTable
    PivotGenerator rpt = new PivotGenerator(user);
    rpt.setResourceBundle(bundle);
    rpt.setLocale(locale);
    rpt.setDateRange(startDate, endDate);
    // The second argument is the fallback: row 0, column -1 and data 2; -1 is the same value the
    // column dropdown uses for its blank choice.
    rpt.setPivotRow(parser.getIntParameter("ddRow", 0));
    rpt.setPivotColumn(parser.getIntParameter("ddColumn", -1));
    rpt.setPivotData(parser.getIntParameter("ddData", 2));
    // rationalize() runs before the getters below are read, so any adjustment it makes to row,
    // column or data is what the dropdowns show as selected.
    rpt.rationalize();

    DropdownMaker ddRow = new DropdownMaker();
    DropdownMaker ddData = new DropdownMaker();

    ddData.setName("ddData");
    ddRow.setName("ddRow");
    boolean filterRestricted = false;
    // Without the resources feature the row and column lists lose choices 6 and 7; the data list
    // still offers them.
    if (!WebApp.isFeatureEnabled(Feature.RESOURCES)) filterRestricted = true;

    for (int i = 0; i < PivotGenerator.PivotChoices.length; i++)
    {
      // Each PivotChoices entry holds a label key at [0] and, at [1] for rows and [2] for data,
      // either null (not offered in that list), an empty string (plain translated label) or a
      // bundle key for a MessageFormat pattern whose {0} receives the translated label.
      if (PivotGenerator.PivotChoices[i][1] != null)
      {
        // choices 6 and 7 are only offered with the resources feature
        if (filterRestricted && (i == 6 || i == 7)) continue;
        if (PivotGenerator.PivotChoices[i][1].length() == 0)
        {
          ddRow.addOption(i, bundle.getString(PivotGenerator.PivotChoices[i][0]));
        } else
        {
          ddRow.addOption(i, new MessageFormat(bundle
              .getString(PivotGenerator.PivotChoices[i][1])).format(new Object[]
          { bundle.getString(PivotGenerator.PivotChoices[i][0]) }, new StringBuffer(), null)
              .toString());
        }
      }
      if (PivotGenerator.PivotChoices[i][2] != null)
      {
        if (PivotGenerator.PivotChoices[i][2].length() == 0)
        {
          ddData.addOption(i, bundle.getString(PivotGenerator.PivotChoices[i][0]));
        } else
        {
          ddData.addOption(i, new MessageFormat(bundle
              .getString(PivotGenerator.PivotChoices[i][2])).format(new Object[]
          { bundle.getString(PivotGenerator.PivotChoices[i][0]) }, new StringBuffer(), null)
              .toString());
        }
      }
    }
    ddRow.setCurrentValue(rpt.getPivotRow());
    ddData.setCurrentValue(rpt.getPivotData());

    out.println("<TR><TH><LABEL FOR=IDddRow>" + bundle.getString("RowValues")
        + "</LABEL></TH><TD>" + ddRow.toString() + "</TD>");

    // the row dropdown is reused for the columns, with an empty choice added
    ddRow.setName("ddColumn");
    ddRow.setID("IDddColumn");
    // The blank -1 option is added only after the row dropdown was printed, so the row list never
    // has a blank choice while the column list can leave columns unset; this depends on printing
    // ddRow above before renaming it.
    ddRow.addOption(-1, "");
    ddRow.setCurrentValue(rpt.getPivotColumn());

    out.println("<TH><LABEL FOR=IDddColumn>"
        + bundle.getString("ColumnHeadings") + "</LABEL></TH><TD>"
        + ddRow.toString() + "</TD></TR>");

    out.println("<TR><TH><LABEL FOR=IDddData>" + bundle.getString("Show")
        + "</LABEL></TH><TD>" + ddData.toString()
        + "</TD><TD COLSPAN=2>&nbsp;</TD></TR>");

    out.println("</TABLE>");

    out.println("</TD></TR><TR><TH Class=Controls>");
    out.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""
        + bundle.getString("Execute") + "\"></TH></TR>");
    String tmp = getSiteHelp(request, locale);
    if (tmp != null && tmp.length() > 0)
      out.println("<TR><TD>" + tmp + "</TD></TR>");
    out.println("</TABLE>");
    out.println("</FORM>");

    // A GET only shows the form; the report runs on POST and only when the generator reports valid
    // settings, so no items are loaded otherwise.
    if (isPostRequest(request))
    {
      if (rpt.isValid())
      {
        // Items are fetched for the logged-in user over the chosen dates and handed to the
        // generator before generatePivot() is called.
        java.util.List<calitem> events = calitem.getItemsForSetID(-1, null, Boolean.TRUE,
            user.user_id, startDate, endDate);
        rpt.setCandidateEvents(events);
        out.println("<BR><BR>");
        out.println(rpt.generatePivot());
      }
    }
    out.println(UserMenu.getMenuJS(request.getSession(), bundle, user));
    out.println("</BODY></HTML>");
    out.close();
  }

  /**
   * POST carries the submitted form back through the same rendering path, which is what triggers
   * report generation.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    doGet(request, response);
  }
}
