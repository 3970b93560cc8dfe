/*
 * Serves the system configuration page. doGet draws one tab of application properties as an HTML
 * form, and doPost merges the submitted fields into a copy of the current properties, validates
 * the tab, saves it, and then calls doGet again to redraw the page with a status message. Each
 * setting's control is named "txt" plus its property key, and doPost turns each such parameter
 * back into a property by stripping that prefix, so printEditCell's naming and doPost's parsing
 * must stay in step. The knownOptions table ties each key to a tab and to the validation codes
 * that validateConfiguration applies; keys missing from it appear on the uncategorized tab. Some
 * tabs have side effects on save: rewriting calendar inclusion rows, backing up the database, or
 * starting a background geocoding thread held in an instance field.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.db.support.DBBackup;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.ValidationCode;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.TimeZoneDBSource;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.licensing.StandardLicensingModel;
import com.milator.geo.GeoCodingOperationResult;
import com.milator.geo.GeoCodingProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * System configuration page, editing the application properties one tab at a time.
 */


public class BootStrapConfig extends CalServlet
{
    /**
     * Control kinds understood by printEditCell. TYPE_TEXT has no case of its own and falls to the
     * default text input. Width only matters for the text, URL and e-mail inputs.
     */
    private static final int TYPE_RO        = 1;
    private static final int TYPE_YN        = 2;
    private static final int TYPE_TEXT      = 3;
    private static final int TYPE_DROPDOWN  = 4;
    private static final int TYPE_TZ        = 5;
    private static final int TYPE_INT_RANGE = 6;
    private static final int TYPE_NUMBER     = 7;
    /**
     * TYPE_OTHER sits outside the 1–9 run of the other types. With it, printEditCell prints
     * ready-made HTML passed in aOptionSpecs[0][0] instead of building a control.
     */
    private static final int TYPE_OTHER     = Integer.MIN_VALUE;
    private static final int TYPE_URL       = 8;
    private static final int TYPE_EMAIL     = 9;

    /**
     * Tab numbers. Each is an index into CONFIG_OPTIONS and CONFIG_FEATURES, travels in the tabNo
     * and newTab form fields, and selects a case in both of doGet's switches. Renumbering a tab
     * means reordering both arrays to match.
     */
    protected static final int TAB_ATTACHMENTS = 0;
    protected static final int TAB_APPEARANCE  = 1;
    protected static final int TAB_LICENSE     = 2;
    protected static final int TAB_DATABASE    = 3;
    protected static final int TAB_EMAIL       = 4;
    protected static final int TAB_RADIUS      = 5;
    protected static final int TAB_SYNCOPTS    = 6;
    protected static final int TAB_RESOURCES   = 7;
    protected static final int TAB_SECURITY    = 8;
    protected static final int TAB_SYSTEM      = 9;
    protected static final int TAB_TIMEINPUT   = 10;
    protected static final int TAB_OTHER       = 11;

    /**
     * SIZE values for text, URL and e-mail inputs. Selects and yes/no dropdowns ignore the width
     * they are passed.
     */
    private static final int DEFAULT_INPUT_WIDTH = 64;
    private static final int SHORT_INPUT_WIDTH = 16;

    /** Tab names, used as resource bundle keys for the tab titles and in logs */
    static final String []    CONFIG_OPTIONS = {
        "Attachments",
        "AppearanceConfig",
        "CalendarLicense",
        "DBConfig",
        "EmailConfig",
        "Feature.RADIUS_SEARCH",
        "SyncOptsTitle",
        "Resources",
        "Security",
        "System",
        "TimeInputOptions",
        "UncatOptions"
    };

    /**
     * Feature associated with each tab, indexed like CONFIG_OPTIONS.
     */
    static final Feature []   CONFIG_FEATURES = {
        null,
        null,
        Feature.VIEW_LICENSE,
        Feature.CONFIG_DATABASE,
        null,
        null,
        Feature.RESOURCES,
        Feature.CONFIG_SECURITY,
        null,
        null,
        null,
        null
    };

    /**
     * Choices for DBObjectClass in the layout getDropDownForArray expects. Column 0 is the adapter
     * class name that is stored and used as the option value; column 1 is the visible label.
     */
    private static final String [][] aDBOpts =
    {
        {"com.MilaTor.db.support.DerbyDB","Apache Derby"},
        {"com.MilaTor.db.support.IbmDB2DB","IBM DB2"},
        {"com.MilaTor.db.support.OracleDB","Oracle 8.1 or Higher"},
        {"com.MilaTor.db.support.MSAccessDB","Microsoft Access"},
        {"com.MilaTor.db.support.SQLServerDB","Microsoft SQL Server"},
        {"com.MilaTor.db.support.MySQLDB","MySQL 5.0 or higher"},
        {"com.MilaTor.db.support.PostgreSQLDB","PostgreSQL"},
        {"com.MilaTor.db.support.SybaseSQLADB","Sybase SQL Anywhere"}
    };

    /**
     * Known configuration options. Each row holds:
     * <ol>
     * <li> The key
     * <li> The tab with which this option is associated
     * <li> Validation types, see validateConfiguration
     * </ol>
     */
    private static final String [][]knownOptions =
    {
        {"EnableAlaCarteRollup",     CONFIG_OPTIONS[TAB_SYSTEM], "B"},
        {"AllowAnonymousAttachments",CONFIG_OPTIONS[TAB_ATTACHMENTS], "B"},
        {"AnonCookiesPersistent",    CONFIG_OPTIONS[TAB_SYSTEM], "B"},
        {"AntiVirusHook",            CONFIG_OPTIONS[TAB_ATTACHMENTS]},
        {"ApproverMinimalism",       CONFIG_OPTIONS[TAB_APPEARANCE], "B"},
        {"AttachmentDirectory",      CONFIG_OPTIONS[TAB_ATTACHMENTS], "PEW"},
        {"AuthenticationProvider",   CONFIG_OPTIONS[TAB_SYSTEM]},
        {"AutoLegend",               CONFIG_OPTIONS[TAB_APPEARANCE], "B"},
        {"CalendarPageURL",          CONFIG_OPTIONS[TAB_SYSTEM], "URL"},
        {"CustomFields.LicenseKey",  CONFIG_OPTIONS[TAB_LICENSE]},
        {"CustomerName",             CONFIG_OPTIONS[TAB_LICENSE], "R"},
        {"DatabaseBackupPath",       CONFIG_OPTIONS[TAB_DATABASE]},
        {"DayViewType",              CONFIG_OPTIONS[TAB_APPEARANCE], "R"},
        {"DBObjectClass",            CONFIG_OPTIONS[TAB_DATABASE], "R"},
        {"DefTimeZone",              CONFIG_OPTIONS[TAB_TIMEINPUT], "VTZ"}, /** valid zone check */
        {"DefaultFooterFile",        CONFIG_OPTIONS[TAB_APPEARANCE], "LFE"}, /** local file exists */
        {"DefaultHeaderFile",        CONFIG_OPTIONS[TAB_APPEARANCE], "LFE"}, /** local file exists */
        {"DefaultLoginPage",         CONFIG_OPTIONS[TAB_APPEARANCE]},
        {"DefaultPassword",          CONFIG_OPTIONS[TAB_SECURITY]},
        {"DefaultStyleSheet",        CONFIG_OPTIONS[TAB_APPEARANCE],"F_OR_URL"}, /** file or URL */
        {"DefaultUserName",          CONFIG_OPTIONS[TAB_SECURITY],"UE"}, /** user exists */
        {"DisableConfigSave",        CONFIG_OPTIONS[TAB_SYSTEM],"B"},
        {"DisablePasswordChange",    CONFIG_OPTIONS[TAB_SECURITY],"B"},
        {"DisableResources",         CONFIG_OPTIONS[TAB_RESOURCES],"B"},
        {"DisableSQLCommandWin",     CONFIG_OPTIONS[TAB_DATABASE],"B"},
        {"EnableAddThis",            CONFIG_OPTIONS[TAB_SYNCOPTS],"B"},
        {"EnableAttachments",        CONFIG_OPTIONS[TAB_ATTACHMENTS],"B"},
        {"EnableGZIPCompression",    CONFIG_OPTIONS[TAB_SYSTEM],"B"},
        {"EnableICalExport",         CONFIG_OPTIONS[TAB_SYNCOPTS],"B"},
        {"EnableLocations",          CONFIG_OPTIONS[TAB_SYSTEM],"B"},
        {"EnableRichText",           CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"EnableSVDD",               CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"EnableTZSupport",          CONFIG_OPTIONS[TAB_TIMEINPUT],"B"},
        {"HighlightMiniMonthCalendars", CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"HostName",                  CONFIG_OPTIONS[TAB_SYSTEM]},
        {"Hosted",                   CONFIG_OPTIONS[TAB_SYSTEM],"B"},
        {"IgnoreWeekends",           CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"InitialSetup"},
        {"JDBCConnectString",        CONFIG_OPTIONS[TAB_DATABASE],"R"},
        {"JDBCDriver",               CONFIG_OPTIONS[TAB_DATABASE],"R"},
        {"JDBCPassword",             CONFIG_OPTIONS[TAB_DATABASE]},
        {"JDBCUserID",               CONFIG_OPTIONS[TAB_DATABASE]},
        {"LicenseExpirationDate",    CONFIG_OPTIONS[TAB_LICENSE]},
        {"LicenseKey",               CONFIG_OPTIONS[TAB_LICENSE]},
        {"LicenseTransactionID",     CONFIG_OPTIONS[TAB_LICENSE]},
        {"LicensedCalendars",        CONFIG_OPTIONS[TAB_LICENSE],"I","R"},
        {"LicensedFeatures",         CONFIG_OPTIONS[TAB_LICENSE],"I","R"},
        {"LicenseModel",             CONFIG_OPTIONS[TAB_LICENSE],"I","R"},
        {"MailFromAddress",          CONFIG_OPTIONS[TAB_EMAIL],"R","V_SMTP_ADDR"},
        {"MapURL",                   CONFIG_OPTIONS[TAB_SYSTEM],"R","URL"},
        {"MinimalSecurityMode",      CONFIG_OPTIONS[TAB_SECURITY],"B"},
        {"MonthViewType",            CONFIG_OPTIONS[TAB_APPEARANCE],"R"},
        {"nonProfit",        CONFIG_OPTIONS[TAB_SYSTEM],"B"},
        {"NoResourcesStyle",         CONFIG_OPTIONS[TAB_RESOURCES],"I"},
        {"NullSearch",               CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"PrintStyleSheet",          CONFIG_OPTIONS[TAB_APPEARANCE],"F_OR_URL"},
        {"PendingCancel"},
        {"PublicUserName",           CONFIG_OPTIONS[TAB_SECURITY],"UED"},
        {"ReNotifyOnChange",         CONFIG_OPTIONS[TAB_EMAIL],"B"},
        {"RADIUS_SEARCH.Enabled",    CONFIG_OPTIONS[TAB_RADIUS],"B"},
        {"RADIUS_SEARCH.Class",      CONFIG_OPTIONS[TAB_RADIUS]},
        {"RADIUS_SEARCH.APIKey",     CONFIG_OPTIONS[TAB_RADIUS]},
        {"RADIUS_SEARCH.Radii",      CONFIG_OPTIONS[TAB_RADIUS]},
        {"RADIUS_SEARCH.SearchType", CONFIG_OPTIONS[TAB_RADIUS]},
        {"RequiredResourceTypes",    CONFIG_OPTIONS[TAB_RESOURCES]},
        {"RequireSSL",               CONFIG_OPTIONS[TAB_SYSTEM],"B"},
        {"RSSDefaultDaySpan",        CONFIG_OPTIONS[TAB_SYNCOPTS],"I"},
        {"RSSDefaultMaxCount",       CONFIG_OPTIONS[TAB_SYNCOPTS],"I"},
        {"SMTPServerName",           CONFIG_OPTIONS[TAB_EMAIL],"R"},
        {"Security.AccountLockoutPeriod",CONFIG_OPTIONS[TAB_SECURITY],"I"},
        {"Security.AllowJavascript", CONFIG_OPTIONS[TAB_SECURITY],"B"},
        {"Security.AutoAddUserTemplate", CONFIG_OPTIONS[TAB_SECURITY],"UE"},
        {"Security.BadLoginLockCount", CONFIG_OPTIONS[TAB_SECURITY],"I"},
        {"Security.BadLoginPeriod",  CONFIG_OPTIONS[TAB_SECURITY],"I"},
        {"Security.GraceLoginsRemaining", CONFIG_OPTIONS[TAB_SECURITY]},
        {"Security.MaximumPasswordAge", CONFIG_OPTIONS[TAB_SECURITY],"I"},
        {"Security.MinPWLength",     CONFIG_OPTIONS[TAB_SECURITY],"PI"},
        {"Security.MinimumPasswordAge", CONFIG_OPTIONS[TAB_SECURITY],"I"},
        {"Security.PasswordHistory", CONFIG_OPTIONS[TAB_SECURITY],"I"},
        {"Security.RequireComplexPW",CONFIG_OPTIONS[TAB_SECURITY],"B"},
        {"SelectDateDropdownLimitedRange",CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"SessionTimeoutMinutes",    CONFIG_OPTIONS[TAB_SYSTEM],"R","I"},
        {"SetupTeardownCalendar",    CONFIG_OPTIONS[TAB_RESOURCES]},
        {"ShowApprovedOnly",         CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"ShowResourceDescriptions", CONFIG_OPTIONS[TAB_RESOURCES],"B"},
        {"SiteHelpPath",             CONFIG_OPTIONS[TAB_SYSTEM],"PE"},
        {"SMSTransportProperties",   CONFIG_OPTIONS[TAB_SYSTEM]},
        {"StrictICalCompatibility",  CONFIG_OPTIONS[TAB_SYNCOPTS],"B"},
        {"Sync.AllowAnonymousSync",  CONFIG_OPTIONS[TAB_SYNCOPTS],"B"},
        {"Sync.EnableSync",          CONFIG_OPTIONS[TAB_SYNCOPTS],"B"},
        {"Sync.LicenseKey",          CONFIG_OPTIONS[TAB_LICENSE]},
        {"TieItemStyleToItemType",   CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"TimeFormat",               CONFIG_OPTIONS[TAB_TIMEINPUT]},
        {"TimeInputDevice",          CONFIG_OPTIONS[TAB_TIMEINPUT]},
        {"ViewEventDetailsURL",      CONFIG_OPTIONS[TAB_SYSTEM],"URL"},
        {"URLBase",                  CONFIG_OPTIONS[TAB_SYSTEM],"R","URL"},
        {"UseAllCellsInMonth",       CONFIG_OPTIONS[TAB_APPEARANCE],"B"},
        {"UpdateExpirationDate",     CONFIG_OPTIONS[TAB_LICENSE]},
        {"VirtualHostMapping.LicenseKey", CONFIG_OPTIONS[TAB_LICENSE]},
        {"WarnNoResources",          CONFIG_OPTIONS[TAB_RESOURCES],"B"},

        /** Email options come after all the regular options */
        {"mail.debug",               "B",CONFIG_OPTIONS[TAB_EMAIL]},
        {"mail.hostRequiresLogin",   CONFIG_OPTIONS[TAB_EMAIL],"B"},
        {"mail.loginProtocol",       CONFIG_OPTIONS[TAB_EMAIL]},
        {"mail.notifyContactsOnAdd", CONFIG_OPTIONS[TAB_EMAIL],"B"},
        {"mail.notifyContactsOnEdit",CONFIG_OPTIONS[TAB_EMAIL],"B"},
        {"mail.notifyOwnerOnEdit",   CONFIG_OPTIONS[TAB_EMAIL],"B"},
        {"mail.password",            CONFIG_OPTIONS[TAB_EMAIL]},
        {"mail.processingThreads",   CONFIG_OPTIONS[TAB_EMAIL],"PI","R"},
        {"mail.reconfirmGracePeriod",CONFIG_OPTIONS[TAB_EMAIL],"PI"},
        {"mail.reconfirmPeriod",     CONFIG_OPTIONS[TAB_EMAIL],"I"},
        {"mail.user",                CONFIG_OPTIONS[TAB_EMAIL]}
    };

    /**
     * Keys removed from the live properties each time the page is drawn. None of them is in
     * knownOptions, so without this removal they would show up as free-text rows on the
     * uncategorized tab.
     */
    private static final String aDeprecated[] =
    {
        "EnablePasswordCookies",
        "FlattenCalendarList",
        "GroupAddBlanks",
        "ShowAllCalendars",
        "TimeDropdownInterval",
        "TimeFormatPicture",
        "TimeInputType",
        "TimeValidationExpr",
        "mail.reminderProcessTime"
    };

    /**
     * Builds a yes/no select for the key. A missing key reads as "false". A value counts as yes
     * when its first character is Y, y, T, t or 1, so "True", "yes" and "1" select Yes, while
     * "false", "no" and "0" select No. The option values submitted are the literal words "yes" and
     * "no", which is what doPost stores and what checks such as the DisableResources test compare
     * against.
     */
    private static String getYNDropdown(Properties oProps, String sName, ResourceBundle oRB)
    {
        StringBuffer sb = new StringBuffer(256);

        String prop = oProps.getProperty(sName,"false");
        boolean bYN = (prop.charAt(0) == 'Y' || prop.charAt(0) == 'y' || prop.charAt(0) == 'T' || prop.charAt(0) == 't' || prop.charAt(0) == '1');

        // Name and ID follow the txt/IDtxt convention. The ID is the element
        // getFeatureDisabledMessage's script disables when a feature is unlicensed.
        sb.append("<SELECT NAME=txt").append(sName).append(" ID=IDtxt").append(sName).append('>');

        sb.append("<OPTION VALUE=\"yes\"");

        if (bYN)
            sb.append(" SELECTED");

        // The labels come from the resource bundle, so Label_Yes and Label_No must exist in every
        // locale or getString throws MissingResourceException.
        sb.append('>').append(oRB.getString("Label_Yes"));

        sb.append("<OPTION Value=\"no\"");

        if (! bYN)
            sb.append(" SELECTED");

        sb.append('>').append(oRB.getString("Label_No")).append("</SELECT>");

        return sb.toString();
    }

    /**
     * Writes a select whose option values come from column 0 of sOpts and whose labels come from
     * column 1. The option equal to sCurVal is marked SELECTED. If none matches, for example when
     * the current value is empty, no option is marked and the browser shows the first one.
     */
    private static String getDropDownForArray(String [][]sOpts, String sCurVal, String sID)
    {
        StringBuffer sb = new StringBuffer(256);

        sb.append("<SELECT NAME=\"txt").append(sID).append("\" ID=\"IDtxt").append(sID).append("\">");

        for (int i=0; i< sOpts.length; i++)
        {
            sb.append("<OPTION VALUE=\"").append(sOpts[i][0]).append('"');

            // Exact, case-sensitive comparison, so a stored "Yes" does not preselect an option
            // whose value is "yes".
            if (sOpts[i][0].equals(sCurVal))
                sb.append(" SELECTED");

            sb.append('>').append(sOpts[i][1]);
        }

        sb.append("</SELECT>");

        return sb.toString();
    }

    /**
     * Expands the inclusive range in aOptSpec[0] into one option per integer, with value and label
     * equal. {"5","16"} yields 16 − 5 + 1 = 12 options, 5 through 16; {"-1","16"} yields 18
     * options, -1 through 16. The current value is preselected through getDropDownForArray's exact
     * string match.
     */
    private static String getRangeDropDown(Properties oProps, String sName, String [][] aOptSpec)
    {
        String sCurVal = oProps.getProperty(sName, "");

        // Both bounds must parse as integers or parseInt throws NumberFormatException. Every
        // caller passes literal ranges from doGet.
        int iLow = Integer.parseInt(aOptSpec[0][0]);
        int iHI = Integer.parseInt(aOptSpec[0][1]);

        String [][] aOpts = new String[iHI-iLow + 1][2];

        int iCount = iHI-iLow + 1;

        for (int i = 0; i< iCount; i++)
        {
            aOpts[i][0] = Integer.toString(iLow + i);
            aOpts[i][1] = aOpts[i][0];
        }

        return getDropDownForArray(aOpts, sCurVal, sName);
    }

    /**
     * Emits one table row: a header holding the localized label, and a cell holding the control
     * chosen by iType followed by the optional HTML in sInfo[0]. aOptionSpecs is read only by the
     * dropdown, range and TYPE_OTHER cases, so other callers pass null. iWidth only reaches the
     * text, URL and e-mail inputs.
     */
    private void printEditCell(final String sName, int iType, int iWidth, String [][]aOptionSpecs, ResourceBundle oRB, Properties oProps, PrintWriter oWriter, String ... sInfo)
    {
        String sDesc = null;
        try
        {
            // The property key doubles as the resource-bundle key. A key with no translation, such
            // as an arbitrary name on the uncategorized tab, falls back to the raw key as its
            // label instead of failing.
            sDesc = oRB.getString(sName);
        }
        catch(MissingResourceException e)
        {
            sDesc = sName;
        }

        oWriter.println("<TR><TH>");
        // A read-only row gets plain text instead of a LABEL because it has no txt control for the
        // label to point at.
        if (iType == TYPE_RO)
            oWriter.println(sDesc);
        else
            oWriter.println("<LABEL FOR=\"txt" + sName + "\">" + sDesc + "</LABEL>" );

        oWriter.println("</TH><TD>");

        switch(iType)
        {
        // Shows the stored value, or nothing when unset. No form field is produced, so the key is
        // not submitted and doPost keeps its old value from the copied properties.
        case TYPE_RO:
            oWriter.println(oProps.getProperty(sName,""));
            break;

        case TYPE_YN:
            oWriter.println(getYNDropdown(oProps, sName, oRB));
            break;

        case TYPE_DROPDOWN:
            oWriter.println(getDropDownForArray(aOptionSpecs, oProps.getProperty(sName,""), sName));
            break;

        case TYPE_TZ:
            // The time zone dropdown is named txt plus the key like the other controls. When
            // DefTimeZone is unset, it preselects the JVM's default zone ID.
            oWriter.println(CalHelper.getTZDropDown("txt" + sName, oProps.getProperty(sName, TimeZone.getDefault().getID()), true));
            break;

        case TYPE_INT_RANGE:
            oWriter.println(getRangeDropDown(oProps, sName, aOptionSpecs ));
            break;

        case TYPE_NUMBER:
            oWriter.println("<INPUT ID=\"IDtxt" + sName + "\" step=\"1\" TYPE=NUMBER NAME=\"txt" + sName + "\" VALUE=\"" + htmlEncode(oProps.getProperty(sName,"")) + "\">");
            break;
            
        case TYPE_OTHER:
            // aOptionSpecs[0][0] carries complete HTML. doGet uses this for NoResourcesStyle,
            // whose dropdown CalHelper builds with the txtNoResourcesStyle name itself.
            oWriter.println(aOptionSpecs[0][0]);
            break;

        case TYPE_URL:
            oWriter.println("<INPUT ID=\"IDtxt" + sName + "\" TYPE=URL NAME=\"txt" + sName + "\" SIZE=\"" + iWidth + "\" VALUE=\"" + htmlEncode(oProps.getProperty(sName,"")) + "\">");
            break;

        case TYPE_EMAIL:
            oWriter.println("<INPUT ID=\"IDtxt" + sName + "\" TYPE=EMAIL NAME=\"txt" + sName + "\" SIZE=\"" + iWidth + "\" VALUE=\"" + htmlEncode(oProps.getProperty(sName,"")) + "\">");
            break;

        default:
            oWriter.println("<INPUT ID=\"IDtxt" + sName + "\" TYPE=TEXT NAME=\"txt" + sName + "\" SIZE=\"" + iWidth + "\" VALUE=\"" + htmlEncode(oProps.getProperty(sName,"")) + "\">");
            break;
        }

        // sInfo is optional. Callers pass the feature-disabled notice here. A null first element
        // prints nothing, whether passed explicitly as for StrictICalCompatibility or because the
        // tab's notice was never set.
        if (sInfo.length > 0 && sInfo[0] != null)
            oWriter.println(sInfo[0]);

        oWriter.println("</TD></TR>");
    }

    /**
     * Plain GET requests render without a message. doPost calls the three-argument form directly,
     * passing its status text.
     */
    public void doGet(HttpServletRequest oReq, HttpServletResponse oResponse) throws IOException
    {
        doGet(oReq, oResponse, null);
    }

    /**
     * Removes each deprecated key from the given properties object in place. doGet passes the
     * object returned by WebApp.getProperties.
     */
    private static void removeDeprecated(Properties oProps)
    {
        for(String sProp : aDeprecated)
        {
            if (oProps.containsKey(sProp))
                oProps.remove(sProp);
        }
    }

    /**
     * Builds the RequiredResourceTypes row as an AdaptiveMover with two lists. Resource types
     * whose ids appear in the stored comma-separated list start in the selected list; the rest
     * start in the available list. Types that have no resources are left out of both lists, so
     * they cannot be made required from this page. The mover submits under
     * txtRequiredResourceTypes, which doPost handles separately from the single-valued fields.
     */
    private static String getRequiredResourceTypesMover(HttpServletRequest oReq, Properties oProps, ResourceBundle oRB)
    {
        StringBuilder oBuf = new StringBuilder(1024);

        oBuf.append("<TR><TH>").append(oRB.getString("RequiredResourceTypes")).append("</TH><TD>");

        AdaptiveMover oMover = new AdaptiveMover();
        oMover.setName("txtRequiredResourceTypes");
        oMover.setUserAgent(oReq.getHeader("User-Agent"));
        oMover.setSelectedItemsLabel(oRB.getString("SelectedItems"));
        oMover.setAvailableItemsLabel(oRB.getString("AvailableItems"));

        Vector rgTypes = resourcetype.getItems();
        // Arrays.binarySearch only gives a defined answer on an array sorted ascending, so the
        // lookup relies on the stored id list being in ascending order.
        int [] aRequired = StringUtil.crackIntList(oProps.getProperty("RequiredResourceTypes"));
        for(resourcetype resType:(Vector<resourcetype>)rgTypes)
        {
            Vector rgItems = resource.getItemsByResourceType(resType.resource_type_id);
            // Only whether the type has any resources matters here. The vector is emptied after
            // the check and its contents are not used.
            if (rgItems == null || rgItems.isEmpty())
                continue;
            else
                rgItems.clear();
            if (Arrays.binarySearch(aRequired, resType.resource_type_id)>=0)
                oMover.addSelectedItem(resType);
            else
                oMover.addAvailableItem(resType);
        }

        oBuf.append(oMover.toString()).append("</TD></TR>");
        return oBuf.toString();
    }

    /**
     * Renders the configuration page for one tab. It checks that the session holds a user with the
     * tok_EditConfig right, fills missing defaults into the live properties, writes the page head
     * and scripts, works out the tab from the request, prints that tab's rows and buttons, and
     * finally shows sMsg in a dialog or, after a POST with no message, the standard save notice.
     * doPost reuses the same request, so a post sent by goTab arrives here with newTab set to the
     * tab to show next.
     */
    public void doGet(HttpServletRequest oReq, HttpServletResponse oResponse, String sMsg) throws IOException
    {
        // The parser is consulted only at the end, for the import flag. Tab numbers are read from
        // the raw request parameters.
        final ParameterParser oParser = new ParameterParser(oReq, "UTF-8");

        boolean hosted = WebApp.isHosted();

        // Value/label pairs for the bad-login period dropdown. Labels equal the stored values.
        String [][] aPeriods = {
                {"30","30"},
                {"60","60"},
                {"90","90"},
                {"120","120"},
                {"180","180"},
                {"240","240"}
        };

        // Lockout choices. Choosing the entry labelled Forever stores -1.
        String [][] aLockouts = {
                {"30","30"},
                {"60","60"},
                {"90","90"},
                {"120","120"},
                {"180","180"},
                {"240","240"},
                {"-1","Forever"}
        };

        // The license tab is shown when the request carries neither newTab nor tabNo.
        int iTab = TAB_LICENSE;

        HttpSession oSession = oReq.getSession(false);
        User oUser = null;

        if (oSession != null)
        {
            // The user is read under the session lock, the same way doPost reads it.
            synchronized(oSession)
            {
                oUser = (User) oSession.getAttribute("oUser");
            }
        }
        // No session or no user gives 403 here, while doPost redirects the same case to the login
        // page.
        if ( oUser == null)
        {
            oResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (! oUser.checkSystemSecurity("tok_EditConfig"))
        {
            oResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // True when licensing is per component. Only then are unavailable features shown with a
        // notice and their control disabled.
        boolean isLicenseManager = WebApp.isComponentLicensing();
        // Holds the notice for a single row. Each tab that sets it resets it to null right after
        // the row that uses it, so later rows do not repeat the notice.
        String sDisabledMessage = null;

        Properties oProps = WebApp.getProperties();

        removeDeprecated(oProps);

        // Defaults are applied only to keys missing from the properties, so they appear on the
        // form as the current values. A key the administrator has set, even to a different value,
        // is left alone.
        final String [][] aDefaults = { {"EnableRichText", "yes"},
                                        {"mail.notifyContactsOnEdit", "yes"},
                                        {"TimeInputDevice", "Picker"},
                                        {"EnableSVDD", "yes"},
                                        {"MonthViewType", "ViewNonBannerMonth"},
                                        {"SelectDateDropdownLimitedRange", "no"},
                                        {"MapURL", "http://maps.google.com/?q="},
                                        {"EnableLocations", "no"},
                                        {"mail.notifyOwnerOnEdit", "yes"}
        };

        for (int i=0; i< aDefaults.length; i++)
        {
            if (! oProps.containsKey(aDefaults[i][0]))
                oProps.setProperty(aDefaults[i][0],aDefaults[i][1]);
        }

        Locale oLocale = getNegotiatedLocale(oReq);

        ResourceBundle oRB = getResourceBundle(oLocale);

        PrintWriter out = getPrintWriter(oReq, oResponse);
        setContentType(oResponse);
        setNoCache(oResponse);

        out.println(getHtml5Tag(oRB.getLocale().getLanguage()) + getHeadBlock(oRB.getString("SystemConfiguration"), getDijitCSS()));

        out.println(getBodyTag("plain"));

        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
        out.println(getDijitScriptAMD( oLocale, "dijit/Dialog"));

        out.println("<SCRIPT TYPE=\"text/javascript\">");
        // goTab writes the target tab into newTab and submits the form as a POST. Because no
        // submit button is pressed, btnSubmit is absent, so doPost does not validate or save and
        // only redraws the page on the new tab.
        out.println("function goTab(goTabNo) {");
        out.println("   document.frmConfig.newTab.value=goTabNo;");
        out.println("   document.frmConfig.submit();");
        out.println("}");
        out.println("attachEventListener(window,'load',function() {registerChangeHandler(document.frmConfig,'"
            + oRB.getString("FormNavWarning") + "');},false);");
        out.println("</SCRIPT>");

        out.println(getInternalHeader( oLocale,oRB));

        out.println("<BR><BR>");

        // newTab takes precedence over tabNo. A tab switch posts both, with tabNo naming the tab
        // being left and newTab the one to show. Either value must be a numeric index into
        // CONFIG_OPTIONS, since it indexes that array below; parseInt throws NumberFormatException
        // on any other text.
        if (oReq.getParameter("newTab") == null)
        {
            if (oReq.getParameter("tabNo") != null)
                iTab = Integer.parseInt(oReq.getParameter("tabNo"));
        }
        else
            iTab = Integer.parseInt(oReq.getParameter("newTab"));

        out.println("<FORM NAME=\"frmConfig\" METHOD=\"POST\" Action=\"BootStrapConfig.html\">");
        // Both hidden fields start as the shown tab. goTab overwrites only newTab, so doPost
        // always learns which tab the fields came from.
        out.println("<INPUT TYPE=HIDDEN NAME=\"tabNo\" VALUE=\"" + iTab + "\">");
        out.println("<INPUT TYPE=HIDDEN NAME=\"newTab\" VALUE=\"" + iTab + "\">");
        // The title and the help page both come from the tab's CONFIG_OPTIONS name. Dots become
        // underscores in the help file name, so Feature.RADIUS_SEARCH maps to
        // Config_Feature_RADIUS_SEARCH.htm. The save icon clicks the real save button by ID, so
        // btnSubmit carries the SaveChanges label.
        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" +
                    oRB.getString("SystemConfiguration") + " - " +
                    oRB.getString(CONFIG_OPTIONS[iTab]) +
                    "<DIV Class=IconContainer>" + CSSIcons.getIcon( "save", "document.getElementById('IDbtnSaveChanges').click();", oRB.getString("Save")) +
                    getCssHelpLink( "Config_" + CONFIG_OPTIONS[iTab].replace('.','_') + ".htm", CSSIcons.ICONSIZE_NORMAL, oRB) +
                    "</DIV></TH></TR><TR><TD>");

        // Demo mode is flagged at the top of every tab while the licensing model reports no valid
        // license.
        if (! WebApp.getLicensingModel().isLicensed() )
        {
            out.println("<H3>" + oRB.getString("DemoModeWarning") + "</H3>");
        }
        // This is only a connectivity probe. A null connection shows the invalid-parameters
        // warning; a working connection goes straight back to the pool.
        MHdbConn oConn = WebApp.getConnection();

        if (oConn == null)
        {
            out.println("<H3>" + oRB.getString("DBParamsInvalid")  + "</H3>");
        }
        else
        {
            oConn.freeConnection();
        }
        out.println("<TABLE Class=WrappedForm><TR><TD COLSPAN=2>&nbsp;</TD></TR>");

        // Each case prints the rows for one tab. Keys printed read-only, or not printed at all,
        // are not submitted, so doPost keeps their stored values.
        switch(iTab)
        {
        case TAB_ATTACHMENTS:
            // With component licensing and no Attachments feature, the notice and its script are
            // attached to EnableAttachments, which disables that select in the browser.
            if (isLicenseManager &&
                ! WebApp.isFeatureAvailable(Feature.ATTACHMENTS))
                sDisabledMessage = getFeatureDisabledMessage(Feature.ATTACHMENTS, oRB, "EnableAttachments");


            printEditCell("EnableAttachments",   TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out, sDisabledMessage);

            sDisabledMessage = null;

            printEditCell("AllowAnonymousAttachments",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            // Hosted installs can see the attachment directory but not edit it, and get no
            // anti-virus hook row at all.
            printEditCell("AttachmentDirectory",hosted ? TYPE_RO : TYPE_TEXT, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            if (! hosted)
                printEditCell("AntiVirusHook",TYPE_TEXT, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            break;

        case TAB_APPEARANCE:
            // The stored values are view names and the labels are localized. The default set in
            // aDefaults above is ViewNonBannerMonth.
            printEditCell("MonthViewType", TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,
                          new String[][] {{"ViewNonBannerMonth",oRB.getString("MonthCalendarViewFormatWrapping")},
                                          {"ViewMonth",oRB.getString("MonthCalendarViewFormatBannerized")}}, oRB, oProps, out);

            // The stored values are page names, so DayViewType holds the page used for the day
            // view.
            printEditCell("DayViewType",TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,
                          new String [][] { {"ViewDay.html",oRB.getString("DayViewPlanner")},
                                            {"ViewList.html",oRB.getString("DayViewList")}},oRB, oProps, out);

            printEditCell("EnableSVDD",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            printEditCell("ShowApprovedOnly",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            printEditCell("UseAllCellsInMonth", TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            printEditCell("SelectDateDropdownLimitedRange",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            printEditCell("EnableRichText",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            // The stored values are page URLs with their query strings; the labels are fixed words
            // rather than bundle strings.
            printEditCell("DefaultLoginPage", TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,
                          new String [][] { {"Welcome.html?from_login=1","Welcome"},
                                            {"View.html?integral=1&from_login=1","Calendar"}},oRB, oProps, out);

            // These four are free text here. On save, validateConfiguration checks both
            // stylesheets as a file or URL, and the header and footer as files under the context's
            // custom folder.
            printEditCell("DefaultStyleSheet",TYPE_TEXT, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("PrintStyleSheet",TYPE_TEXT, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("DefaultHeaderFile",TYPE_TEXT, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("DefaultFooterFile",TYPE_TEXT, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);

            printEditCell("TieItemStyleToItemType",TYPE_YN, SHORT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("AutoLegend",TYPE_YN, SHORT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("HighlightMiniMonthCalendars",TYPE_YN, SHORT_INPUT_WIDTH,null, oRB, oProps, out);
            // SiteHelpPath is filed under the system tab in knownOptions, so its PE directory
            // check runs only when the system tab is saved, not when it is edited here.
            printEditCell("SiteHelpPath",TYPE_TEXT, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("IgnoreWeekends",TYPE_YN, SHORT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("ApproverMinimalism",TYPE_YN, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("NullSearch",TYPE_YN, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);


            break;

        // Shows the server name, with the port appended unless it is 80 (for example host:8080),
        // then the main license key.
        case TAB_LICENSE:
            out.println("<TR><TH>" + oRB.getString("HostName") + "</TH><TD>" + oReq.getServerName() + (oReq.getServerPort()==80?"":":" + oReq.getServerPort()) + "</TD></TR>");
            out.println("<TR><TH COLSPAN=2>" + oRB.getString("CalendarLicense") + "</TH></TR>");
            out.println("<TR><TD COLSPAN=2>" + oProps.getProperty("LicenseKey") + "</TD></TR>");
            // Under StandardLicensingModel, each module key stored as the module name plus
            // ".LicenseKey" is listed when non-empty, with its bundle label as heading.
            if (WebApp.getLicensingModel() instanceof StandardLicensingModel)
            {
                for (int i=0; i< StandardLicensingModel.MODULE_LIST.length; i++)
                {
                    String sLicenseKey = StandardLicensingModel.MODULE_LIST[i] + ".LicenseKey";
                    String sLicense = oProps.getProperty(sLicenseKey);
                    if (sLicense != null && sLicense.length() > 0)
                    {
                        out.println("<TR><TH COLSPAN=2>" + oRB.getString(sLicenseKey) + "</TH></TR>");
                        out.println("<TR><TD COLSPAN=2>" + sLicense + "</TD></TR>");
                    }
                }
            }
            // All license values are read-only here. They change through the import flow reached
            // from this tab's ImportLicense button.
            printEditCell("CustomerName",TYPE_RO,DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);
            printEditCell("LicensedCalendars",TYPE_RO,DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            // Hosted installs show the license expiry date; others show the update expiry date.
            if (hosted)
                printEditCell("LicenseExpirationDate",TYPE_RO,DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);
            else
                printEditCell("UpdateExpirationDate",TYPE_RO,DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            break;

        case TAB_DATABASE:

            // should change this a code table ....

            printEditCell("DBObjectClass",hosted ? TYPE_RO : TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,
                          aDBOpts, oRB, oProps, out);

            // Hosted installs see the JDBC settings read-only, so those settings are never
            // submitted from a hosted page.
            printEditCell("JDBCDriver",hosted ? TYPE_RO : TYPE_TEXT, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);
            printEditCell("JDBCConnectString",hosted ? TYPE_RO : TYPE_TEXT, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);
            printEditCell("JDBCUserID",hosted ? TYPE_RO : TYPE_TEXT, SHORT_INPUT_WIDTH, null, oRB, oProps, out);
            printEditCell("JDBCPassword",hosted ? TYPE_RO : TYPE_TEXT, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            // The backup path row appears only when the active database adapter implements
            // DBBackup, the same condition the backup button below checks.
            if (! hosted && WebApp.getDBObject() instanceof DBBackup)
                printEditCell("DatabaseBackupPath", TYPE_TEXT, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            break;

        case TAB_EMAIL:

            // On save, SMTPServerName is required and MailFromAddress is required and must pass
            // MHMail's address syntax check.
            printEditCell("SMTPServerName",TYPE_TEXT, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);

            printEditCell("MailFromAddress",TYPE_EMAIL, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);

            // A width of 0 is harmless because yes/no selects ignore it.
            printEditCell("mail.debug",TYPE_YN, 0, null, oRB, oProps, out);
            printEditCell("mail.hostRequiresLogin",TYPE_YN, 0, null, oRB, oProps, out);

            // The stored value is the lower-case protocol code; the label is its display name.
            printEditCell("mail.loginProtocol",TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,
                          new String[][] {
                              {"pop3","POP3"},
                              {"imap","IMAP"},
                              {"smtptls","SMTP/TLS"},
                              {"smtps","SMTP/SSL"}
                          },
                          oRB, oProps, out);

            printEditCell("mail.user",TYPE_TEXT, 32, null, oRB, oProps, out);
            printEditCell("mail.password",TYPE_TEXT, 32, null, oRB, oProps, out);

            printEditCell("ReNotifyOnChange",TYPE_YN, 0, null, oRB, oProps, out);

            printEditCell("mail.notifyOwnerOnEdit",TYPE_YN, 0, null, oRB, oProps, out);
            printEditCell("mail.notifyContactsOnAdd",TYPE_YN, 0, null, oRB, oProps, out);
            printEditCell("mail.notifyContactsOnEdit",TYPE_YN, 0, null, oRB, oProps, out);

            // On save, mail.reconfirmPeriod must be an integer, and mail.reconfirmGracePeriod must
            // be an integer of at least 1.
            printEditCell("mail.reconfirmPeriod",TYPE_NUMBER, SHORT_INPUT_WIDTH, null, oRB, oProps, out);
            printEditCell("mail.reconfirmGracePeriod",TYPE_NUMBER, SHORT_INPUT_WIDTH, null, oRB, oProps, out);
            // mail.processingThreads is required and must be at least 1. Hosted installs see it
            // read-only.
            printEditCell("mail.processingThreads",hosted ? TYPE_RO : TYPE_NUMBER, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            break;

        case TAB_RADIUS:
            // doPost refuses to save this tab while the RADIUS_SEARCH feature is unavailable. A
            // successful save with searching enabled can start the background geocoding run.
            printEditCell("RADIUS_SEARCH.Enabled",TYPE_YN, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);
            // Only one provider class is offered. Its name is stored as RADIUS_SEARCH.Class.
            printEditCell("RADIUS_SEARCH.Class",TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,new String[][] {
                          {"com.milator.geo.GoogleGeoCodingImpl","Google Geo Coding API"}
                          },oRB, oProps, out);


            printEditCell("RADIUS_SEARCH.APIKey",TYPE_TEXT, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("RADIUS_SEARCH.Radii",TYPE_TEXT, DEFAULT_INPUT_WIDTH,null, oRB, oProps, out);
            printEditCell("RADIUS_SEARCH.SearchType",TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,new String[][] {
                          {"PostalCode",oRB.getString("RADIUS_SEARCH.PostalCode")},
                          {"Address",oRB.getString("RADIUS_SEARCH.Address")}},oRB, oProps, out);
            break;

        // The ANONYMOUS_DATA_EXPORT feature gates EnableICalExport, so the notice and disabling
        // script go on that control.
        case TAB_SYNCOPTS:
            if (isLicenseManager &&
                ! WebApp.isFeatureAvailable(Feature.ANONYMOUS_DATA_EXPORT))
                    sDisabledMessage = getFeatureDisabledMessage(Feature.ANONYMOUS_DATA_EXPORT, oRB, "EnableICalExport");

            printEditCell("EnableICalExport", TYPE_YN, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out, sDisabledMessage);
            sDisabledMessage = null;

            printEditCell("StrictICalCompatibility", TYPE_YN, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out, (String)null);
            printEditCell("EnableAddThis", TYPE_YN, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            // A heading row separates the RSS settings. Both RSS values are checked as integers on
            // save.
            out.println("<TR><TH COLSPAN=2>" + oRB.getString("RSSExportTitle") + "</TH></TR>");

            printEditCell( "RSSDefaultDaySpan",TYPE_NUMBER,SHORT_INPUT_WIDTH,null,oRB,oProps,out);
            printEditCell( "RSSDefaultMaxCount",TYPE_NUMBER,SHORT_INPUT_WIDTH,null,oRB,oProps,out);

            break;

        // sDisabledMessage is always null at this point, since no earlier case in this switch ran,
        // so DisableResources never carries a notice.
        case TAB_RESOURCES:
            printEditCell("DisableResources",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out, sDisabledMessage);
            sDisabledMessage = null;

            // Dependent resource options are hidden while DisableResources is yes. doPost then
            // also forces them off or removes them.
            if (! "yes".equalsIgnoreCase(oProps.getProperty("DisableResources")))
            {
                printEditCell("ShowResourceDescriptions",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

                out.println(getRequiredResourceTypesMover(oReq, oProps, oRB));

                printEditCell("WarnNoResources",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

                int i;

                Vector rgItems = calendar.getItems();

                // The option array has one extra slot at index 0 for None, stored as -1. Three
                // calendars give four options, with calendars at indexes 1 to 3.
                String [][] aSetupCalOpts = new String [rgItems.size() + 1][2];

                aSetupCalOpts[0][0] = "-1";
                aSetupCalOpts[0][1] = oRB.getString("NoneParen");

                for (i=0; i< rgItems.size(); i++)
                {
                    calendar oCal = (calendar) rgItems.elementAt(i);
                    aSetupCalOpts[i+1][0] = Integer.toString(oCal.calendar_id);
                    aSetupCalOpts[i+1][1] = oCal.toString();
                }

                printEditCell("SetupTeardownCalendar",TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH, aSetupCalOpts, oRB, oProps, out);

                // Stays Integer.MIN_VALUE when NoResourcesStyle is unset or not numeric. The parse
                // failure is ignored, and getStyleDropDown receives that value.
                int iStyle = Integer.MIN_VALUE;

                if (oProps.getProperty("NoResourcesStyle") != null)
                {
                    try
                    {
                        iStyle = Integer.parseInt(oProps.getProperty("NoResourcesStyle"));
                    }
                    catch(NumberFormatException e)
                    {
                    }
                }

                // The style dropdown is built in full by CalHelper and passed through TYPE_OTHER,
                // so it must use the txtNoResourcesStyle name for doPost to store it.
                printEditCell("NoResourcesStyle",TYPE_OTHER, DEFAULT_INPUT_WIDTH, new String [][]    { { CalHelper.getStyleDropDown("txtNoResourcesStyle", iStyle, oRB, false),"" } },oRB, oProps, out);
            }

            break;

        case TAB_SECURITY:

            printEditCell("MinimalSecurityMode",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);
            // On save, PublicUserName must name an existing account that is disabled.
            printEditCell("PublicUserName", TYPE_TEXT, SHORT_INPUT_WIDTH, null, oRB ,oProps, out);
            printEditCell("DisablePasswordChange", TYPE_YN, SHORT_INPUT_WIDTH, null, oRB ,oProps, out);
            // Hosted installs neither see nor submit the default account name and password, so
            // their stored values stay unchanged.
            if (! hosted)
            {
                printEditCell("DefaultUserName", TYPE_TEXT, SHORT_INPUT_WIDTH, null, oRB ,oProps, out);
                printEditCell("DefaultPassword", TYPE_TEXT, SHORT_INPUT_WIDTH, null, oRB ,oProps, out);
            }

            // provider flag 32: users are added automatically from a template account
            if  (WebApp.getAuthenticationProvider().isProviderFlagSet(32))
            {
                printEditCell("Security.AutoAddUserTemplate", TYPE_TEXT, SHORT_INPUT_WIDTH, null, oRB ,oProps, out);
            }

            // Complexity and length rules follow. MinPWLength must be a positive integer when
            // validated.
            printEditCell("Security.AllowJavascript",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            printEditCell("Security.RequireComplexPW",TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);
            // Minimum password length offers 5 to 16, twelve choices.
            printEditCell("Security.MinPWLength",TYPE_INT_RANGE, SHORT_INPUT_WIDTH, new String [][] { {"5","16"}}, oRB, oProps, out);

            // Bad-login lock count offers -1 through 16, eighteen choices.
            printEditCell("Security.BadLoginLockCount",TYPE_INT_RANGE, SHORT_INPUT_WIDTH, new String [][] { {"-1","16"}}, oRB, oProps, out);

            printEditCell("Security.BadLoginPeriod",TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,aPeriods , oRB, oProps, out);

            // Grace logins can only be 0, 3 or 10.
            printEditCell("Security.GraceLoginsRemaining",TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH,
                          new String [][] {{"0","0"},{"3","3"},{"10","10"}}, oRB, oProps, out);
            printEditCell("Security.AccountLockoutPeriod",TYPE_DROPDOWN, DEFAULT_INPUT_WIDTH, aLockouts, oRB, oProps, out);

            // Maximum password age is a free whole number; minimum age and history are limited
            // ranges below.
            printEditCell("Security.MaximumPasswordAge",TYPE_NUMBER, SHORT_INPUT_WIDTH, null, oRB, oProps, out);
            // Minimum password age offers 0 to 30, and password history below offers 0 to 16.
            printEditCell("Security.MinimumPasswordAge",TYPE_INT_RANGE, SHORT_INPUT_WIDTH, new String [][] { {"0","30"}}, oRB, oProps, out);

            printEditCell("Security.PasswordHistory",TYPE_INT_RANGE, SHORT_INPUT_WIDTH, new String [][] { {"0","16"}}, oRB, oProps, out);

            break;

        case TAB_SYSTEM:

            printEditCell("URLBase", TYPE_URL, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);
            printEditCell("CalendarPageURL", TYPE_URL, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);
            printEditCell("ViewEventDetailsURL", TYPE_URL, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            printEditCell("EnableLocations", TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out);

            // The ALACARTE_ROLLUP feature gates EnableAlaCarteRollup. Changing that setting
            // rewrites calendar inclusion rows in doPost.
            if (isLicenseManager &&
                ! WebApp.isFeatureAvailable(Feature.ALACARTE_ROLLUP))
                sDisabledMessage = getFeatureDisabledMessage(Feature.ALACARTE_ROLLUP, oRB, "EnableAlaCarteRollup");

            printEditCell("EnableAlaCarteRollup", TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out, sDisabledMessage);
            sDisabledMessage = null;

            // MapURL is required on save and gets a default above, so it normally starts filled
            // in.
            printEditCell("MapURL", TYPE_URL, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            // The stored value is in minutes and the label is in hours, so choosing 2 stores 120.
            // SessionTimeoutMinutes is required and must be an integer.
            printEditCell("SessionTimeoutMinutes",TYPE_DROPDOWN,SHORT_INPUT_WIDTH,new String [][] { { "60","1" },
                                                                                                    { "120","2" },
                                                                                                    { "180","3" },
                                                                                                    { "240","4" }
            }, oRB, oProps, out);

            printEditCell("AnonCookiesPersistent",TYPE_YN,SHORT_INPUT_WIDTH,null, oRB, oProps, out);
            // Hosted installs see GZIP compression read-only. RequireSSL is hidden for them
            // because doPost forces it to yes on every hosted post.
            printEditCell("EnableGZIPCompression",hosted ? TYPE_RO : TYPE_YN,SHORT_INPUT_WIDTH,null, oRB, oProps, out);

            if (! WebApp.isHosted())
                printEditCell("RequireSSL",TYPE_YN,SHORT_INPUT_WIDTH,null, oRB, oProps, out);

            break;

        // The time zone chosen here may be replaced on save by its IANA link target, in doPost's
        // time-input step.
        case TAB_TIMEINPUT:
            printEditCell("DefTimeZone", TYPE_TZ, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);

            if (isLicenseManager &&
                ! WebApp.isFeatureAvailable(Feature.TIMEZONE_SUPPORT))
                sDisabledMessage = getFeatureDisabledMessage(Feature.TIMEZONE_SUPPORT, oRB, "EnableTZSupport");

            printEditCell("EnableTZSupport", TYPE_YN, SHORT_INPUT_WIDTH, null, oRB, oProps, out, sDisabledMessage);
            sDisabledMessage = null;

            // Stored value 12 is labelled as the locale default; 24 selects a 24-hour format.
            printEditCell("TimeFormat",TYPE_DROPDOWN,SHORT_INPUT_WIDTH,new String[][] {{"12",oRB.getString("LocaleDefault")},{"24",oRB.getString("24Hour")}}, oRB, oProps, out);
            printEditCell("TimeInputDevice",TYPE_DROPDOWN,DEFAULT_INPUT_WIDTH,new String[][] {{"Picker",oRB.getString("Picker")},{"TimeInput",oRB.getString("TimeInput")},{"TextBox", oRB.getString("TextBox")}}, oRB, oProps, out);
            break;

        // Lists each property whose key is not a knownOptions name as a plain text field labelled
        // by its key, so custom keys stay editable. Keys beginning with Style are removed from the
        // live properties instead of being shown.
        case TAB_OTHER:
            // The set is sized at sixteen times the table length; only its contents matter.
            HashSet oKnown = new HashSet(knownOptions.length << 4);

            for (int i=0; i< knownOptions.length; i++)
            {
                oKnown.add(knownOptions[i][0]);
            }

            Enumeration propNames = oProps.keys();

            while (propNames.hasMoreElements())
            {
                String sName = (String) propNames.nextElement();

                if (! oKnown.contains(sName))
                {
                    // ignore styles

                    if (sName.startsWith("Style"))
                    {
                        oProps.remove(sName);
                        continue;
                    }

                    printEditCell(sName, TYPE_TEXT, DEFAULT_INPUT_WIDTH, null, oRB, oProps, out);
                }
            }
            break;
        }

        // Closes the field table and opens the button row. Extra buttons come first, then the save
        // button.
        out.println("</TABLE></TD></TR><TR><TH Class=Controls>");

        // Extra buttons per tab. Each posts btnSubmit with a localized label, and doPost
        // recognizes the action by comparing it with the same bundle strings, so these labels must
        // differ from each other and from SaveChanges.
        switch(iTab)
        {
        case TAB_DATABASE:
            // The backup button appears under the same DBBackup condition as the path row and is
            // disabled until a DatabaseBackupPath is stored.
            if (! hosted && WebApp.getDBObject() instanceof DBBackup)
                out.println( "<INPUT TYPE=SUBMIT style=\"margin-right: 2em;\" NAME=btnSubmit VALUE=\"" + oRB.getString("BackupDatabase") + "\"" +
                ( oProps.getProperty("DatabaseBackupPath") == null ? " DISABLED" : "") + ">");

            // The SQL command button makes doPost redirect to SQLExec.html without saving.
            out.println("<INPUT TYPE=SUBMIT style=\"margin-right: 2em;\" NAME=btnSubmit VALUE=\"" + oRB.getString("SQLCommandWin") + "\">");
            break;

        case TAB_LICENSE:
            // The import and key-request buttons redirect to SetLicense.html and SysInfo.html.
            // Hosted installs get neither.
            if (! WebApp.isHosted())
            {
                out.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + oRB.getString("ImportLicense") + "\">&nbsp;&nbsp;");
                out.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + oRB.getString("ReqKey") + "\">&nbsp;&nbsp;");
            }
            break;

        case TAB_EMAIL:
            // The mail test sends with the submitted, unsaved settings. This case falls through to
            // the default's break, which has no further effect.
            out.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + oRB.getString("TestMailServer") + "\">&nbsp;&nbsp;");

        default:
            break;
        }

        // The title-bar save icon clicks this button by its ID. The access key comes from the
        // bundle.
        out.println("<INPUT ID=IDbtnSaveChanges Name=btnSubmit TYPE=Submit ACCESSKEY=\"" + oRB.getString("SaveAccessKey") + "\" Value=\"" + oRB.getString("SaveChanges") + "\"></TH></TR>");

        out.println("</TABLE>");

        out.println("</FORM>");

        out.println(getSiteHelp(oReq, oLocale));

        out.println(UserMenu.getMenuJS(oReq.getSession(), oRB, oUser));

        // An import parameter on the request shows the LicenseImported alert once the page loads.
        if (oParser.getParameter("import") != null)
        {
            out.println("<SCRIPT TYPE=\"text/javascript\">alert('" + oRB.getString("LicenseImported") + "');</SCRIPT>");
        }

        // An explicit message from doPost takes precedence and appears in a dialog. Without one, a
        // POST shows getSaveMsg for the request, and a plain GET shows nothing extra.
        if (sMsg == null)
        {
            if (isPostRequest(oReq))
                out.println(getSaveMsg(oReq));
        }
        else
            out.println(getMessageDialog(sMsg, oRB.getString("Notice")));

        // On the system tab with ALACARTE_ROLLUP available, the ChangeAlaCarte instructions are
        // appended with {0} replaced by a new code from ValidationCode.generateValidationCode,
        // called with length argument 6.
        if (WebApp.isFeatureAvailable(Feature.ALACARTE_ROLLUP) && iTab == TAB_SYSTEM)
        {
            MHBuffer oBuf = new MHBuffer(getInstructions("ChangeAlaCarte.html", oLocale, oRB));
            oBuf.replace("{0}", ValidationCode.generateValidationCode(WebApp.getRandom(),6));
            out.println(oBuf.toString());
        }

        out.println("</BODY></HTML>");
        // Closing the writer ends the response, so nothing can be written after this point.
        out.close();
    }

    /**
     * Supported syntax for the modifiers attached to an option is as follows
     *
     * I  = Integer
     * PI = Positive Integer
     * MT = Military Time (HHMM)
     * R  = Required
     * B  = Boolean Value (1, 0, Yes, No, True or False - any case)
     * UE = User Exists (e.g.) DefaultUserName
     * UED= User exists and is disabled (e.g.) PublicUserName
     * VTZ = Valid TimeZone. e.g.  America/New_York
     * PE = Path exists - should be a directory
     * PEW = Path exists and is writable; checked by creating a temporary file in it.
     * LFE = Local File Exists under /custom/&lt;language&gt;/ in the context. This is not ours to delete, just to check.
     * V_SMTP_ADDR = Correct Syntax for Email Address
     * URL = URL must start with HTTP or HTTPS followed by :// followed by something.
     * F_OR_URL = File or URL that can be found
     *
     * @param iTab
     * @param oContext
     * @param oProps
     * @param oRB
     *
     * @return a hash map whose keys are the property names that failed validation and whose values are
     * ArrayList(s) of resource bundle keys describing the errors.
     */
    private HashMap validateConfiguration(int iTab, ServletContext oContext, Properties oProps, ResourceBundle oRB)
    {
        // Checks only the options that knownOptions assigns to the given tab. A row with fewer
        // than two entries, such as InitialSetup, has no tab and is never validated.
        HashMap aResult = new HashMap();

        // The tab is matched by its CONFIG_OPTIONS name, the same string stored in column 1 of
        // each knownOptions row.
        String sTab = CONFIG_OPTIONS[iTab];

        for (int i=0; i< knownOptions.length; i++)
        {
            if (knownOptions[i].length < 2 || ! sTab.equals(knownOptions[i][1]))
                continue;

            ArrayList aErrs = new ArrayList();

            // The value is read from the properties being validated, which doPost passes as the
            // unsaved copy.
            String sValue = oProps.getProperty(knownOptions[i][0]);

            // An empty value is removed from oProps, so the caller's copy loses the key, and is
            // then treated the same as a missing value.
            if (StringUtil.isEmpty(sValue))
            {
                oProps.remove(knownOptions[i][0]);
                sValue = null;
            }

            // Modifiers start at index 2 and are applied in order, each adding at most one error
            // key to this option's list. LicensedCalendars {"I","R"} with value "abc" yields
            // IntegerExpected; with no value it yields ReqFldNotSupplied.
            for (int j=2; j< knownOptions[i].length; j++)
            {
                String sModifier = knownOptions[i][j];

                // With no value, only R can fail and every other rule is skipped, so a blank
                // optional field always passes.
                if (sValue == null)
                {
                    if ("R".equals(sModifier))
                        aErrs.add("ReqFldNotSupplied");
                    continue;
                }
                else if ("R".equals(sModifier))
                    continue;

                if ("B".equals(sModifier))
                {
                    // Accepts 1, 0, and yes, no, true or false in any case. "Y" fails with
                    // YesNoOnly, even though getYNDropdown would read it as yes.
                    if (! "1".equals(sValue) &&
                        ! "0".equals(sValue) &&
                        ! "Yes".equalsIgnoreCase(sValue) &&
                        ! "No".equalsIgnoreCase(sValue) &&
                        ! "True".equalsIgnoreCase(sValue) &&
                        ! "False".equalsIgnoreCase(sValue))
                        aErrs.add("YesNoOnly");
                }
                else if ("LFE".equals(sModifier))
                {
                    try
                    {
                        // The file is looked up as a web-application resource under /custom/ plus
                        // the bundle locale's language. The value header.html with English gives
                        // /custom/en/header.html. The stream is opened only to prove the file
                        // exists, then closed.
                        InputStream oIS = oContext.getResourceAsStream("/custom/" + oRB.getLocale().getLanguage() + "/" + sValue);

                        if (oIS == null)
                            aErrs.add("FileNotFound");
                        else
                            oIS.close();
                    }
                    catch (IOException ioe)
                    {
                        aErrs.add("FileNotFound");
                    }
                }
                else if ("I".equals(sModifier))
                {
                    try
                    {
                        // Any value parseInt accepts passes, including negatives and zero, as long
                        // as it fits in an int.
                        Integer.parseInt(sValue);
                    }
                    catch(NumberFormatException e)
                    {
                        aErrs.add("IntegerExpected");
                    }
                }
                else if ("PI".equals(sModifier))
                {
                    try
                    {
                        // Zero and negative numbers fail, and text that does not parse gives the
                        // same PositiveIntegerExpected error.
                        if (Integer.parseInt(sValue)< 1)
                            aErrs.add("PositiveIntegerExpected");
                    }
                    catch(NumberFormatException e)
                    {
                        aErrs.add("PositiveIntegerExpected");
                    }
                }
                else if ("MT".equals(sModifier))
                {
                    // Four digits HHMM from 0000 to 2359. "0930" passes; "2400" and "930" fail.
                    Matcher oMTMatcher = Pattern.compile("^([0-1]\\d|2[0-3])[0-5]\\d$").matcher(sValue);

                    if (! oMTMatcher.find())
                        aErrs.add("ciValInvalidStartTime" );
                }
                else if ("URL".equals(sModifier))
                {
                    if (! sValue.matches("(?i)^http(s?)\\://{1}\\S+"))
                    {
                        aErrs.add("InvalidURL");
                    }
                }
                else if ("F_OR_URL".equals(sModifier))
                {
                    try
                    {
                        // File-or-URL existence is decided by checkFileExists against the servlet
                        // context. An IOException is logged and reported as FileNotFound.
                        if (! checkFileExists(sValue, oContext))
                            aErrs.add("FileNotFound");
                    }
                    catch(IOException ioe)
                    {
                        WebApp.log("Validating file " + sValue, ioe);
                        aErrs.add("FileNotFound");
                    }
                }
                else if (sModifier.startsWith("PE"))
                {
                    // PE and PEW both land in this branch. The value must name an existing
                    // directory. PEW also requires that a temporary file named cd_ plus a
                    // generated part and .tmp can be created in it; that file is deleted straight
                    // away.
                    File f = new File(sValue);

                    if (! f.exists() || ! f.isDirectory() )
                    {
                        aErrs.add("PathMustExist");
                    }
                    else if ("PEW".equals(sModifier))
                    {
                        try
                        {
                            // check writability by creating a temporary file in the directory

                            File oOut = File.createTempFile("cd_", null, f);

                            if (oOut == null || ! oOut.exists())
                            {
                                aErrs.add("PathMustBeWritable");
                            }
                            else
                                oOut.delete();
                        }
                        catch(IOException ioe)
                        {
                            aErrs.add("PathMustBeWritable");
                        }
                    }
                }
                else if ("UE".equals(sModifier) || "UED".equals(sModifier))
                {
                    // UE needs an account with that name. UED also needs the account to be
                    // disabled, which is tested by the modifier's trailing D.
                    User oUser = User.getUserByName(sValue);

                    if (oUser == null)
                        aErrs.add( "InvalidUserAccount");
                    else if (sModifier.endsWith("D") && oUser.isEnabled())
                        aErrs.add("UserAccountNotDisabled");
                }
                else if ("VTZ".equals(sModifier))
                {
                    if (TimeZone.getTimeZone(sValue) == null)
                        aErrs.add("InvalidTimeZone");
                }
                else if ("V_SMTP_ADDR".equals(sModifier))
                {
                    // Address syntax is checked by MHMail.validateSMTPAddress with its second
                    // argument false.
                    if (! MHMail.validateSMTPAddress(sValue, false))
                        aErrs.add("EmailAddressRequired");
                }
                else
                    throw new IllegalArgumentException("Unhandled Validation Type [" + sModifier+"] for " + knownOptions[i][0]);

            }

            // Only options with at least one error get an entry, so an empty map means the whole
            // tab passed.
            if (aErrs.size() > 0)
            {
                aResult.put(knownOptions[i][0], aErrs);
            }
        }

        return aResult;
    }

    /**
     * Handles every submission of the form. Redirect buttons leave at once. Otherwise the
     * submitted txt fields are merged into a copy of the current properties and tab-specific
     * adjustments run; only the SaveChanges and BackupDatabase buttons validate and save.
     * Afterwards the page is redrawn through doGet with sSaveMsg, which is null unless a mail
     * test, a licensing check, validation, the rollup conversion, the geocoding start or the
     * backup produced a message.
     */
    public void doPost(HttpServletRequest oReq, HttpServletResponse oResp) throws IOException
    {
        int iTabNo = TAB_LICENSE;
        String sSaveMsg = null;
        User oUser = null;

        HttpSession oSession = oReq.getSession(false);

        if (oSession != null)
        {
            synchronized(oSession)
            {
                oUser = (User) oSession.getAttribute("oUser");
            }
            // The menu refresh is requested for any session, before the user and their rights are
            // checked.
            UserMenu.forceMenuRefresh();
        }

        boolean bComponentLicensing = WebApp.isComponentLicensing();

        ParameterParser oParser = new ParameterParser(oReq, "UTF-8");

        // tabNo names the tab the fields came from and defaults to the license tab. Validation and
        // the tab-specific steps use it, while doGet later shows newTab.
        iTabNo = oParser.getIntParameter("tabNo", TAB_LICENSE);

        // A missing session or user is sent to the login page rather than given a 403.
        if (oSession == null ||oUser == null)
            oResp.sendRedirect("login.html");
        else
        {
            if (! oUser.checkSystemSecurity("tok_EditConfig"))
            {
                oResp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            ResourceBundle oRB = getResourceBundle(getNegotiatedLocale(oReq));
            Logger oLogger = new Logger(oUser, oRB);

            String btnSubmit = oParser.getParameter("btnSubmit");

            // Navigation buttons are matched by their localized labels and redirect before any
            // property is touched.
            if (oRB.getString("ImportLicense").equals(btnSubmit))
            {
                oResp.sendRedirect("SetLicense.html");
                return;
            }

            else if (oRB.getString("ReqKey").equals(btnSubmit))
            {
                oResp.sendRedirect("SysInfo.html");
                return;
            }

            else if (oRB.getString("SQLCommandWin").equals(btnSubmit))
            {
                oResp.sendRedirect("SQLExec.html");
                return;
            }

            // Changes are made on a copy, leaving the previous properties unchanged for the diff
            // logged after saving.
            Properties oOldProps = WebApp.getProperties();

            Properties oNewProps = new Properties();
            oNewProps.putAll(oOldProps);

            // Hosted installs always save RequireSSL as yes, whatever was submitted.
            if (WebApp.isHosted())
                oNewProps.setProperty("RequireSSL","yes");

            Enumeration enumParams = oReq.getParameterNames();

            while (enumParams.hasMoreElements())
            {
                String sValue = null;
                String sName = (String) enumParams.nextElement();

                // The mover can submit several values. They are joined with commas, so ids 3 and 7
                // become "3,7". An empty selection removes RequiredResourceTypes.
                if ("txtRequiredResourceTypes".equals(sName))
                {
                    String [] aSelected = oParser.getStringIds(sName);
                    if (aSelected.length == 0)
                        oNewProps.remove(sName.substring(3));
                    else
                    {
                        StringBuilder oBuf = new StringBuilder(32);
                        for (String s:aSelected)
                        {
                            oBuf.append(s).append(',');
                        }
                        // Drops the trailing comma. This is reached only when at least one id was
                        // selected, so the buffer is never empty here.
                        oBuf.setLength(oBuf.length()-1);

                        oNewProps.setProperty(sName.substring(3),oBuf.toString());
                    }
                    continue;
                }

                // Only txt-prefixed parameters are settings. tabNo, newTab and btnSubmit are
                // skipped.
                if (! sName.startsWith("txt"))
                    continue;


                sValue= oParser.getParameter(sName);

                sValue = valueOrEmpty(sValue);

                // The key is the parameter name without its three-letter txt prefix, so
                // txtSMTPServerName sets SMTPServerName. An empty value removes the key so that it
                // counts as unset.
                if (sValue.length() == 0)
                    oNewProps.remove(sName.substring(3));
                else
                    oNewProps.setProperty(sName.substring(3),sValue);
            }

            // The test mail uses the submitted, unsaved settings, so a server can be tried before
            // saving. The result becomes the page message.
            if (oRB.getString("TestMailServer").equals(btnSubmit))
                sSaveMsg = testEMail(oNewProps, oUser, oRB);

            if (iTabNo == TAB_EMAIL)
            {
                // Login is switched off unless both mail.user and mail.password are present. Blank
                // fields were removed above, so leaving either one empty counts as missing.
                if ("yes".equalsIgnoreCase(oNewProps.getProperty("mail.hostRequiresLogin")))
                {
                    if (oNewProps.getProperty("mail.user") == null || oNewProps.getProperty("mail.password") == null)
                        oNewProps.setProperty("mail.hostRequiresLogin","no");
                }
                // The spam checker is cleared on every post from the e-mail tab, whether or not
                // anything is saved.
                WebApp.clearSpamChecker();
            }

            /**
             * For the EnableAlaCarteRollup option, we may need additional work
             */

            else if (iTabNo == TAB_SYSTEM)
            {
                // bUsedRollup is the saved setting and bUsesRollup the submitted one. The
                // conversion runs only when they differ, the SaveChanges button was used, and the
                // tab passes validation.
                boolean bUsedRollup = WebApp.getBooleanProperty("EnableAlaCarteRollup",false);
                boolean bUsesRollup = "yes".equalsIgnoreCase(oNewProps.getProperty("EnableAlaCarteRollup"));

                if (bUsedRollup != bUsesRollup &&
                    oParser.parameterEquals("btnSubmit", oRB.getString("SaveChanges")) &&
                    validateConfiguration(iTabNo, this.getServletContext(), oNewProps, oRB).isEmpty())
                {
                    oLogger.logBoth("Converting system event inclusion to " + (bUsesRollup ? "ala-carte" : "standard inclusion") + ".");

                    MHdbConn oConn = null;
                    try
                    {
                        oConn = WebApp.getConnection();
                        Statement oStmt = oConn.cn.createStatement();

                        // Every row of calitem_calendar is deleted. When rollup is turned on, the
                        // rows are rebuilt from calitem joined to calcalendar on child_id: one row
                        // per parent calendar of each item's calendar, copying the item's approval
                        // state and recording the current user as approver. Turning rollup off
                        // leaves the table empty.
                        oStmt.executeUpdate("delete from calitem_calendar");

                        if (bUsesRollup)
                            oStmt.executeUpdate("insert into calitem_calendar (cal_item_id,calendar_id,approved_state,approver) " +
                                                "select CI.cal_item_id,CC.calendar_id,CI.approved," + oUser.user_id + " from calitem CI inner join calcalendar CC on CC.child_id=CI.calendar_id");

                    }
                    catch(SQLException e)
                    {
                        // On SQL failure a rollback is attempted and the exception text becomes
                        // the message. Because sSaveMsg is then non-null, the settings are not
                        // saved below.
                        try
                        {
                            if (oConn != null)
                                oConn.cn.rollback();
                        }
                        catch(SQLException e2)
                        {
                            // unrecoverable
                        }
                        sSaveMsg = e.toString();
                        WebApp.log("Error: ", e);
                    }
                    finally
                    {
                        if (oConn != null)
                            oConn.freeConnection();
                    }
                }
            }

            else if (iTabNo == TAB_RADIUS)
            {
                // Without the RADIUS_SEARCH feature a message is set. Any non-null sSaveMsg keeps
                // the settings from being saved.
                if (! WebApp.isFeatureAvailable(Feature.RADIUS_SEARCH))
                {
                    if (bComponentLicensing)
                        sSaveMsg = getFeatureRequiredMessage(oRB, Feature.RADIUS_SEARCH, oUser);
                    else
                        sSaveMsg = oRB.getString("FeatureNotAvailable");
                }
            }

            /**
             * Map DefTimeZone through the IANA back-link lookup.
             */

            else if (iTabNo == TAB_TIMEINPUT)
            {
            	// DefTimeZone is passed through the IANA back-link lookup. A returned zone
            	// replaces it unless that zone is in the Etc/ area; a null result keeps the
            	// submitted value.
            	String sTZ = new TimeZoneDBSource().getIANATimeZoneBackLinkLookup().getLinkZone(oNewProps.getProperty("DefTimeZone"));
            	
                if ( sTZ != null &&
                     ! sTZ.startsWith("Etc/"))  // Etc/ zones are not used as replacements
                    oNewProps.setProperty("DefTimeZone",sTZ);
            }

            // With resources disabled, the dependent settings are forced off or removed on every
            // post, whichever tab sent it.
            if ("yes".equalsIgnoreCase(oNewProps.getProperty("DisableResources")))
            {
                oNewProps.setProperty("ShowResourceDescriptions", "no");
                oNewProps.setProperty("WarnNoResources", "no");
                oNewProps.remove("NoResourcesStyle");
                oNewProps.remove("SetupTeardownCalendar");
                oNewProps.remove("RequiredResourceTypes");
            }

            // Validation and saving happen only for SaveChanges or BackupDatabase, so a backup
            // request saves the current tab first.
            if (oParser.parameterEquals("btnSubmit", oRB.getString("SaveChanges"))  ||
                oParser.parameterEquals("btnSubmit", oRB.getString("BackupDatabase")))
            {
                HashMap oErrs = validateConfiguration(iTabNo, this.getServletContext(), oNewProps, oRB);

                // Attachments enabled but no drop box

                if ("yes".equals(oNewProps.getProperty("EnableAttachments")) &&
                    oNewProps.getProperty("AttachmentDirectory") == null)
                {
                    // Attachments set to exactly "yes" with no directory is an error on the
                    // attachments tab. When saved from any other tab, attachments are switched off
                    // instead.
                    if (iTabNo == TAB_ATTACHMENTS)
                    {
                        ArrayList oList= new ArrayList();
                        oList.add("ReqFldNotSupplied");
                        oErrs.put("AttachmentDirectory",oList);
                    }
                    else
                        oNewProps.setProperty("EnableAttachments","no");
                }

                if (oErrs.size() > 0)
                {
                    StringBuffer oMsg = new StringBuffer();

                    for (Object oKey:oErrs.keySet() )
                    {
                        // Each failed key contributes its label, its value in parentheses and its
                        // error texts. The separator is the literal text \n\n (backslash
                        // sequences, not line breaks), and the closing CorrectConfigProblems text
                        // follows.
                        oMsg.append(oRB.getString((String)oKey)).append(": (").append(oNewProps.getProperty((String)oKey)).append(")  ");
                        ArrayList oList = (ArrayList) oErrs.get(oKey);
                        for (int i=0; i< oList.size(); i++)
                            oMsg.append(oRB.getString((String)oList.get(i))).append(' ');
                        oMsg.append("\\n\\n");
                    }

                    oMsg.append(oRB.getString("CorrectConfigProblems"));
                    sSaveMsg = oMsg.toString();
                }

                // Any earlier message, such as a validation error, a missing feature or a rollup
                // SQL error, prevents the save. That message is logged together with the pending
                // diff.
                if (sSaveMsg == null)
                {
                    // saveProperties reports success or failure. Only on success do the cache
                    // flush, the OK status and any geocoding run follow.
                    boolean bSuccess = WebApp.saveProperties(oNewProps);

                    if (bSuccess)
                    {
                        //force a refresh of all the CSS cached in the context.
                        CalServlet.dumpCSSCache();

                        // The OK status in SAVE_STATUS is what allows the database backup below to
                        // run.
                        oReq.setAttribute("SAVE_STATUS", "OK");
                        oLogger.logLocal("{0} : {1} : {2}",
                                         new Object[] {
                                         oRB.getString("SystemConfiguration"),
                                         oRB.getString( CONFIG_OPTIONS[iTabNo]),
                                         oRB.getString("SaveOK") + "\r\n" + PropertiesUtil.diff(oOldProps, oNewProps)});

                        // After a successful radius save with search enabled, the geocoding update
                        // may start. Its message, if any, replaces the null sSaveMsg.
                        if (iTabNo == TAB_RADIUS && WebApp.getBooleanProperty("RADIUS_SEARCH.Enabled"))
                            sSaveMsg = runUpdateLocations(oLogger);
                    }
                    else
                    {
                        oLogger.logLocal("{0} : {1} : {2}",
                                         new Object[] {
                                         oRB.getString("SystemConfiguration"),
                                         oRB.getString( CONFIG_OPTIONS[iTabNo]),
                                         oRB.getString("ConfigNotSaved")});
                        // The failure text is stored as the save status, while sSaveMsg stays
                        // null, so doGet reports the failure through getSaveMsg.
                        oReq.setAttribute("SAVE_STATUS", oRB.getString("ConfigNotSaved"));
                    }
                }
                else
                {
                    oLogger.logLocal("{0} : {1} : {2}",
                                     new Object[] {
                                     oRB.getString("SystemConfiguration"),
                                     oRB.getString( CONFIG_OPTIONS[iTabNo]),
                                     sSaveMsg + PropertiesUtil.diff(oOldProps, oNewProps)});
                    oReq.setAttribute("SAVE_STATUS", sSaveMsg);
                }
            }

            /**
             * The database backup runs only after the submitted settings were saved
             */

            if (oParser.parameterEquals("btnSubmit", oRB.getString("BackupDatabase")) &&
                "OK".equals(oReq.getAttribute("SAVE_STATUS")))
            {
                // The backup runs only when the save above set SAVE_STATUS to OK and the adapter
                // implements DBBackup.
                DBAdapter oAdapter = WebApp.getDBObject();

                if (oAdapter instanceof DBBackup)
                {
                    DBBackup oDBBack = (DBBackup) oAdapter;
                    String sPath = oNewProps.getProperty("DatabaseBackupPath");
                    MHdbConn oConn = null;
                    try
                    {
                        oConn = WebApp.getConnection();
                        File oOut = new File(sPath);
                        // The last argument tells the adapter whether the path already exists. The
                        // adapter returns the file it actually wrote.
                        File oWrittenTo = oDBBack.backupDatabase(oConn.cn, "ConnectDaily", sPath, oOut.exists());
                        oConn.freeConnection();
                        // Backslashes are doubled in the message text, so C:\bak appears as
                        // C:\\bak.
                        sSaveMsg = "Database backed up to " + oWrittenTo.getPath().replaceAll("\\\\", "\\\\\\\\");
                        oReq.setAttribute("SAVE_STATUS", sSaveMsg);
                        oLogger.logLocal(sSaveMsg);
                    }
                    catch(SQLException e)
                    {
                        oLogger.logBoth("Error backing up database.", e);
                        sSaveMsg = "Error backing up database. " + e.toString().replaceAll("\\\\", "\\\\\\\\");
                        oReq.setAttribute("SAVE_STATUS", sSaveMsg);
                    }
                    catch(IOException ioe)
                    {
                        oLogger.logBoth("Error backing up database to path " + sPath, ioe);
                        sSaveMsg = "Error backing up database to path " + sPath.replaceAll("\\\\", "\\\\\\\\") + " " + ioe.toString();
                        oReq.setAttribute("SAVE_STATUS", sSaveMsg);
                    }
                    finally
                    {
                        if (oConn != null)
                            oConn.freeConnection();
                    }
                }
            }

            // Every path that does not redirect ends here, redrawing with the same request so
            // doGet can read newTab and SAVE_STATUS.
            doGet(oReq, oResp, sSaveMsg);
        }
    }

    /**
     * Sends a short message built from the given, possibly unsaved, properties to the current
     * user's own address. It returns the text to show: the success string, NoMailAddressSet when
     * the user has no address, or the exception text on any failure.
     */
    private static String testEMail(Properties oProps, User oUser, ResourceBundle oRB)
    {
        String sMsg = null;

        MHMail oMail = WebApp.getMailer(oProps);
        oMail.setSubject(oRB.getString("TestMailServer"));
        oMail.setBody(oRB.getString("TestMailServer"));

        if (oUser.email_address == null)
            sMsg = oRB.getString("NoMailAddressSet");
        else
        {
            // Connection timeout of 30000 ms, that is 30 seconds, so an unreachable server fails
            // within that time instead of hanging the request.
            oMail.setTimeout("mail.smtp.connectiontimeout", 30000l);

            // The recipient address is trimmed; the reply-to uses the stored address as is.
            oMail.addRecipient(oUser.email_address.trim());
            oMail.setReplyTo(oUser.email_address);
            try
            {
                oMail.sendSMTP();
                sMsg = oRB.getString("MessageSendSucceeded");
            }
            catch(MessagingException e)
            {
                sMsg = e.toString();
            }
            catch(Exception e)
            {
                sMsg =e.toString();
            }
        }

        return sMsg;
    }

    /**
     * Returns HTML to place after a control: a bold notice, a link to
     * ComponentLicensedFeature.html naming the feature, and a script that disables element IDtxt
     * plus sControlID once the DOM is ready. sControlID must be the property key passed to
     * printEditCell, so EnableAttachments targets IDtxtEnableAttachments.
     */
    private String getFeatureDisabledMessage(Feature eFeature, ResourceBundle oRB, String sControlID)
    {
        StringBuffer oBuf = new StringBuffer();
        oBuf.append("<br><br><b>").append(oRB.getString("FeatureNotAvailable")).append("</b>");

        oBuf.append(" - <a style=\"text-decoration: underline;\" href=\"ComponentLicensedFeature.html?feature=").append(eFeature.toString()).append("\">").append(oRB.getString("LearnMore"));

        oBuf.append("<script type=\"text/javascript\">\n").
        append("require(['dojo/dom','dojo/dom-attr','dojo/domReady!'],function(dom,domAttr){\n").
        append(" domAttr.set(dom.byId('IDtxt").append(sControlID).append("'),'disabled',true);\n").
        append("});\n</script>\n");

        return oBuf.toString();
    }

    /**
     * Handle of the running geocoding thread. It is set while an update runs and put back to null
     * by the thread when it finishes; runUpdateLocations starts no new thread while it is set. The
     * field belongs to the servlet instance, so all requests share it.
     */
    private Thread tLocations;

    /**
     * Tests the geocoding provider and, if it works, starts a background thread that
     * updates the geocoding data of all locations.
     *
     * @param oLogger
     * @return an error message, or null
     */

    private String runUpdateLocations(Logger oLogger)
    {
        // Null means there is nothing to report.
        String sResult = null;

        // Nothing happens unless no update is running, the feature is available and an API key is
        // stored.
        if (tLocations == null && WebApp.isFeatureAvailable(Feature.RADIUS_SEARCH) && WebApp.getProperty("RADIUS_SEARCH.APIKey") != null)
        {
            final GeoCodingProvider provider = WebApp.getGeoCodingProvider();

            // With no provider configured, the method returns without a message.
            if (provider == null)
                return null;

            try
            {
                // One test lookup of a fixed address decides whether the provider works before the
                // bulk update starts. A failed status becomes the returned message and no thread
                // is started.
                GeoCodingOperationResult oTestResult = provider.geoCodeAddress("1600 Pennsylvania Ave NW, Washington, DC 20500 USA");
                if (oTestResult.wasSuccess())
                {
                    oLogger.logBoth("Beginning bulk update of locations with GeoCoding Data.");
                    tLocations = new Thread(new Runnable() {
                            public void run()
                            {
                                boolean bMore = true;
                                // Walks all locations until the end or the first SQLException. A
                                // location is saved only when updateGeoCodeData returns true, and
                                // each save is followed by a 500 ms pause.
                                for (Iterator locItr = location.getItems().iterator(); locItr.hasNext() && bMore;)
                                {
                                    location oLoc = (location)locItr.next();
                                    try
                                    {
                                        if (oLoc.updateGeoCodeData(provider))
                                        {
                                            oLoc.update();
                                            Thread.currentThread().sleep(500);
                                        }
                                    }
                                    catch(SQLException e)
                                    {
                                        // A database error stops the walk and is logged. An
                                        // interrupted pause is ignored and the walk goes on.
                                        bMore = false;
                                        WebApp.log("Geo Coding Locations in BootStrapConfig",e);
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                }
                                // Clearing the handle lets a later save start a new update.
                                tLocations = null;
                            }
                        });
                    tLocations.start();
                }
                else
                {
                    sResult = "Testing GeoCoding Provider: " + provider.getClass().getName() + " failed. Status was: " + oTestResult.getStatus();
                    oLogger.logBoth(sResult);
                }
            }
            catch(IOException ex)
            {
                // An IOException from the test lookup is returned as its text, and no thread is
                // started.
                sResult = ex.toString();
            }
        }
        return sResult;
    }

}
