/*
 * Serves a web page where a logged-in user allowed to edit the system configuration types an SQL
 * statement, runs it on a pooled connection, and sees either an affected-row message or the result
 * rows as an HTML table. doPost checks the login and hands over to doGet, which always draws the
 * form and, only for a POST with non-empty text, logs the statement, screens it with
 * checkStatement, runs it and prints the output. checkStatement borrows a second pooled connection
 * of its own and frees it before returning, while doGet still holds the first.
 * resultSetToStringBuffer builds the table, masking password columns and escaping cell text
 * through escapeCell.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.db.support.PostgreSQLDB;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.security.EventSeverity;
import com.milator.security.ReportedSecurityException;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This little servlet allows you to poke in arbitrary SQL statements and see the results. Restricted only for
 * users who can edit the system config.
 */
public class SQLExec
        extends CalServlet
{

    /**
     * Throws and reports a security event if the statement looks like an attempt to reach restricted objects.
     */
    private void checkStatement(String s, User user, HttpServletRequest request)
            throws SQLException
    {
        // Stays null when the statement passes; once set, it is reported and thrown at the end of
        // the method.
        SQLException invalidStatement = null;

        // Only PostgreSQL gets the catalogue lookup and the pattern list; any other database gets
        // just the information_schema rule below.
        if (WebApp.getDBObject() instanceof PostgreSQLDB) {
            // A connection separate from the one doGet holds, freed in the finally block whatever
            // happens.
            MHdbConn conn = WebApp.getConnection();
            Statement st = null;
            ResultSet rs = null;
            try {
                // in postgres, we're doing two things here.
                // 1. Check for any table or view that's not in public
                // 2. Check for a list of statements and functions that can be abused
                s = s.toLowerCase(Locale.ENGLISH);
                // The lowercased s is local to this method, so the caller still runs the text as
                // typed.
                st = conn.cn.createStatement();
                // Lists every table and view outside the public schema, which takes in the system
                // catalogue schemas as well.
                rs = st.executeQuery(
                        "select tablename from pg_tables where schemaname<>'public'" +
                                " union select viewname from pg_views where schemaname<>'public' order by 1");
                while (rs.next()) {
                    // A plain substring test: a restricted name anywhere in the statement, even
                    // inside a longer word or a quoted literal, rejects it, and the first hit ends
                    // the loop.
                    if (s.indexOf(rs.getString(1)) >= 0) {
                        invalidStatement = new SQLException("Invalid statement: " + s);
                        break;
                    }
                }

                // The pattern list is tried only when no catalogue name matched.
                if (invalidStatement == null) {
                    // check for bad functions -- case insensitive as an added bonus.
                    String[] bad = new String[]{".*\\balter\\s+(user|group).*",
                            ".*\\bcopy\\b.*\\b(from|to)\\b.*",
                            ".*\\bcreate\\s+(function|group|user).*", ".*\\bdrop\\s+(group|user).*",
                            ".*\\bgrant\\b.*", ".*\\bload\\b.*",
                            ".*password.*",
                            ".*\\breassign\\s+owned\\b.*", ".*\\brevoke\\b.*", ".*\\bset\\s+role\\b.*",
                            ".*\\bshow\\b.*", ".*\\bvacuum.*", ".*\\bversion\\(\\).*"};
                    for (String st1 : bad) {
                        // matches() must cover the whole string, hence the leading and trailing
                        // .*, and (?s) lets . cross newlines, so "select 1;\ngrant all on t to x"
                        // is caught by \bgrant\b. Word boundaries keep "select * from showroom"
                        // clear of \bshow\b, but ".*password.*" has none, so any statement
                        // containing that text is rejected.
                        if (s.matches("(?s)" + st1)) {
                            invalidStatement = new SQLException("Invalid statement: " + s);
                            break;
                        }
                    }
                }
            }
            catch (SQLException e) {
                // The exception is logged and not rethrown, so the final check below works with
                // whatever verdict was reached before the failure.
                WebApp.log("Running safety check!", e);
            }
            finally {
                // Close errors are swallowed so that freeConnection still runs.
                if (rs != null)
                    try {
                        rs.close();
                    }
                    catch (SQLException ignored) {
                    }
                if (st != null)
                    try {
                        st.close();
                    }
                    catch (SQLException ignored) {
                    }
                // Hands the checking connection back to the pool on both success and failure.
                conn.freeConnection();
            }
        }
        else {
            // on other DBMS, only block access to information_schema.
            if (s.toLowerCase(Locale.ENGLISH).matches(".*information_schema\\..*")) {
                // Matched on lowercased text, so "SELECT * FROM INFORMATION_SCHEMA.TABLES" is
                // rejected as well.
                invalidStatement = new SQLException("Invalid Statement: " + s);
            }
        }

        if (invalidStatement != null) {
            // The event is logged, reported at EMERGENCY severity together with the request and
            // the user name, then thrown, so doGet's catch shows the message and rolls back.
            WebApp.log("ATTEMPTED HACK DETECTED: " + invalidStatement.toString());
            WebApp.notifySecurityException(new ReportedSecurityException(invalidStatement.toString(), new HttpServletRequest[]{request})
                    .setEventSeverity(EventSeverity.EMERGENCY)
                    .addDetail("User Name", user.user_name));
            throw invalidStatement;
        }
    } // checkStatement

    /**
     * Draws the form on every call; a statement runs only for POST with text, after the permission
     * checks below.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException
    {
        User lu;
        lu = this.getUser(req, res);

        // stop here if the user is not logged in yet.
        if (lu == null)
            return;

        /*
         * only users who can edit the system config may run statements, and never in demo mode.
         */
        if (!lu.getCanEditSysconfig() || WebApp.getBooleanProperty("DemoMode")) {
            // Non-permitted users and demo mode get a 403 before any page output is written.
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Parameters are decoded as UTF-8; a missing SQLText gives "" and a missing StatementType
        // gives QUERY.
        ParameterParser httpInput = new ParameterParser(req, "UTF-8");

        String sqlText = httpInput.getStringParameter("SQLText", "");
        String type = httpInput.getStringParameter("StatementType", "QUERY");

        // standard output page items
        Locale l = getNegotiatedLocale(req);
        ResourceBundle resource = getResourceBundle(l);
        PrintWriter out = getPrintWriter(req, res);
        setContentType(res);
        setNoCache(res);

        // write out the page Start and Stop HTML
        out.println(getHtml5Tag(resource.getLocale().getLanguage()) +
                getHeadBlock(resource.getString("SQLCommandWin"), getDijitCSS()) + getBodyTag("plain") + "<BR><BR>");
        out.println(getDijitScriptAMD(l));

        out.println("<FORM METHOD=POST ACTION=SQLExec.html>");
        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title><LABEL FOR=idCmdText>" + resource.getString("SQLText") + "</LABEL><DIV Class=IconContainer>" +
                CSSIcons.getIcon("process", "document.getElementById('IDbtnSubmit').click();", resource.getString("Execute")) +
                getCssHelpLink("SQLCommand.htm", CSSIcons.ICONSIZE_NORMAL, resource) + "</DIV></TH></TR><TR><TD>");
        // The submitted text is echoed back HTML-encoded so it stays in the box after running.
        out.println("<TEXTAREA spellcheck=\"false\" autocorrect=\"off\" autocapitalize=\"none\" ID=idCmdText NAME=SQLText ROWS=12 COLS=80>" + htmlEncode(sqlText) +
                "</TEXTAREA>");

        out.println("<DIV STYLE=\"padding:1em; text-align: center;\">");
        // The checked radio button shows the submitted type, not the one chosen later from the
        // statement's first word.
        out.println("Statement Type: " +
                "<INPUT ID=idExec Name=StatementType TYPE=RADIO VALUE=\"EXEC\"" + ("EXEC".equals(type) ? " CHECKED" : "") + "><LABEL FOR=idExec> Exec (No Result Set)</LABEL>");
        out.println("<INPUT ID=idResultSet Name=StatementType TYPE=RADIO VALUE=\"QUERY\"" + ("QUERY".equals(type) ? " CHECKED" : "") + "> <LABEL FOR=idResultSet>Query (Returns Results)</LABEL>");

        out.println("</DIV>");
        out.println("</TD></TR><TR><TH Class=Controls>");
        out.println("<INPUT ID=IDbtnSubmit TYPE=SUBMIT VALUE=\"" + resource.getString("Execute") + "\">");
        out.println("</TH></TR></TABLE>");
        out.println("</FORM>");

        /*
         * only post command if we have permission to.
         */
        if (WebApp.getBooleanProperty("DisableSQLCommandWin")) {
            // Blanking the text makes the POST test below fail, so nothing runs while the form
            // still shows.
            out.println("<H3>SQL Execution Disabled...</H3>");
            sqlText = "";
        }
        // GET requests, or a POST with empty text, only render the form.
        if (req.getMethod().equals("POST") && !StringUtil.isEmpty(sqlText)) {
            /*
             * create logger so that we'll pop up the results in the UI.
             */
            Logger lg = new Logger(lu, resource, req);

            // The pool can return null, which is shown as an error instead of running anything.
            MHdbConn mhdb = WebApp.getConnection();
            // Collects either the formatted row count, the result table or an SQL error message.
            StringBuffer results = new StringBuffer(16 * 1024);

            if (mhdb == null) {
                out.println("<H1>INVALID CONNECTION RETURNED!</H1>");
            }
            else {

                // Logged before checkStatement, so rejected statements are recorded too.
                lg.logBoth("SQL statement [" + sqlText + "] executed.");
                try {

                    Statement s = mhdb.cn.createStatement();
                    // Runs after the Statement is created but before any execution; its
                    // SQLException lands in the catch below.
                    checkStatement(sqlText, lu, req);

                    /*
                     * DELETE and UPDATE always run as EXEC, SELECT always as QUERY, whatever
                     * type was chosen.
                     */
                    String uCSQL = sqlText.toUpperCase();
                    // Needs the keyword plus a space at the very start: "update t set a=1" becomes
                    // EXEC, while " select 1" or "WITH x AS ..." keeps the type picked on the
                    // form.
                    if(uCSQL.startsWith("DELETE ") || uCSQL.startsWith("UPDATE ")) {
                        type = "EXEC";
                    } else if(uCSQL.startsWith("SELECT ")) {
                        type = "QUERY";
                    }

                    // are we running the query or not?
                    if ("EXEC".equals(type)) {
                        // executeUpdate returns the affected row count, e.g. 3, which fills {0} of
                        // the SQLExecResults message in the user's locale.
                        int effected = s.executeUpdate(sqlText);
                        MessageFormat mf = new MessageFormat(resource.getString("SQLExecResults"));
                        mf.setLocale(l);
                        // Appends the formatted message straight into results; the null field
                        // position is not needed.
                        mf.format(new Object[]{ effected }, results, null);
                        lg.logBoth(results.toString());
                    }
                    else {
                        ResultSet rs = s.executeQuery(sqlText);
                        // Dates in the table are shown in the display time zone chosen for this
                        // request and user.
                        resultSetToStringBuffer(rs, results, resource, l, TimeZone.getTimeZone(getDisplayTZ(req, lu)));
                        rs.close();
                    }
                    s.close();

                }
                catch (SQLException btrd) {
                    // The error is logged and turned into a localized message in results; the
                    // rollback is attempted and its own failure ignored.
                    lg.logBoth("Executing custom statement: " + btrd.toString());
                    results.append(sqlExceptionToMessage(btrd, null, resource));
                    try {
                        mhdb.cn.rollback();
                    }
                    catch (SQLException ignore) {
                    }
                }
                finally {
                    // The connection is released on both the success and the error path.
                    mhdb.freeConnection();
                }

                /*
                 * dump results from SQL
                 */
                if ("EXEC".equals(type)) {
                    out.println("<TABLE STYLE=\"margin-top:3em;\" CLASS=FormWrapper><TD style=\" width: 400px; height: 200px; padding:2em;\" Class=Wizard>" + results.toString() + "</TD></TABLE>");
                }
                else {
                    out.println(results.toString());
                }

            }
        }

        // site help from external file
        String help = getSiteHelp(req, l);
        // Site help is printed only when it exists and is non-empty.
        if (help != null && help.length() > 0) {
            out.println("<TABLE Class=FormWrapper><TR><TD>" + help + "</TD></TR></TABLE>");
        }

        // The menu script and closing tags end the page, then the writer is closed.
        out.println(UserMenu.getMenuJS(req.getSession(), resource, lu));
        out.println("</BODY></HTML>");
        out.close();
    }

    /**
     * emit the results of a resultset as an HTML table
     *
     * @param rs to dump to HTML
     * @param res into which we'll put the table.
     * @param toTZ time zone for date / time fields
     */
    private static void resultSetToStringBuffer(ResultSet rs, StringBuffer res, ResourceBundle resource, Locale loc,
                                                TimeZone toTZ)
    {
        final String COLTAG = "<TD>";
        // Timestamps use medium date and time in the user's locale, shifted to toTZ.
        DateFormat tsdf = WebApp.getDateTimeFormat(DateFormat.MEDIUM, DateFormat.MEDIUM, loc);
        tsdf.setTimeZone(toTZ);

        try {
            ResultSetMetaData meta = rs.getMetaData();
            res.append("<TABLE STYLE=\"margin-top: 1em;\" BORDER=1>");

            //
            // first, do the header.
            //
            res.append("<THEAD>");
            res.append("<TR>\n");
            // 1-based indexes of columns named "password" in any letter case, or exactly "passwd".
            List<Integer> protectcols = new ArrayList<>();
            for (int icount = 1; icount <= meta.getColumnCount(); icount++) {
                String colname = meta.getColumnName(icount);
                res.append("\t<TH>").append(escapeCell(colname)).append("</TH>\n");
                /*
                 * did we just add a password column?
                 */
                if (colname.equalsIgnoreCase("password") || colname.equals("passwd"))
                    protectcols.add(icount);
            }

            // moved these out to their own array for ease of use.
            int[] colnumbers;
            if (protectcols.isEmpty()) {
                colnumbers = new int[0];
            }
            else {
                colnumbers = new int[protectcols.size()];
                for (int j = 0; j < protectcols.size(); j++) {
                    colnumbers[j] = protectcols.get(j);
                }
                // binarySearch needs sorted input; e.g. columns id, name, password give {3}, so
                // every row's third cell is masked.
                Arrays.sort(colnumbers);
            }

            res.append("</TR>");
            res.append("</THEAD>\n");

            res.append("<TBODY>\n");
            while (rs.next()) {
                res.append("<TR>");
                for (int icount = 1; icount <= meta.getColumnCount(); icount++) {
                    // An empty array skips the search, so tables without password columns print
                    // every cell.
                    if (colnumbers.length > 0 && Arrays.binarySearch(colnumbers, icount) >= 0) {
                        res.append("<td>********</td>");
                    }
                    else {
                        res.append(COLTAG);

                        //
                        // A tad icky but need to know our column type!
                        //
                        switch (meta.getColumnType(icount)) {
                            case Types.TINYINT:
                            case Types.INTEGER:
                            case Types.SMALLINT:
                                // getInt returns 0 for SQL NULL, so null integers show as 0.
                                res.append(rs.getInt(icount));
                                break;
                            case Types.VARCHAR:
                            case Types.CHAR:
                            case Types.LONGVARCHAR:
                                // A null string reaches escapeCell and prints as the text "null".
                                res.append(escapeCell(rs.getString(icount)));
                                break;
                            case Types.TIMESTAMP:
                                Timestamp ts = rs.getTimestamp(icount);
                                // wasNull tells a real NULL apart and prints a non-breaking space
                                // instead.
                                if (rs.wasNull()) {
                                    res.append("&nbsp;");
                                }
                                else {
                                    res.append(tsdf.format(ts));
                                }
                                break;
                            case Types.CLOB:
                                Clob clob = rs.getClob(icount);
                                // Null or empty CLOBs print a non-breaking space; otherwise the
                                // whole value is read from position 1.
                                if (clob == null || clob.length() == 0) {
                                    res.append("&nbsp;");
                                }
                                else {
                                    // Newlines become <br> only after escaping, so the inserted
                                    // tags are not escaped away.
                                    res.append(escapeCell(clob.getSubString(1, (int) clob.length())).replaceAll("\\n",
                                            "<br>\n"));

                                }
                                break;
                            default:
                                // Any other type is shown through its object's string form,
                                // escaped.
                                res.append(escapeCell(rs.getObject(icount)));
                                break;
                        }
                        res.append("</TD>");
                    }
                }
                res.append("</TR>\n");
            }
            res.append("</TBODY>\n");
            res.append("</TABLE>");
        }
        catch (SQLException btrd) {
            // An error partway through appends the message after whatever table markup was already
            // written.
            res.append(sqlExceptionToMessage(btrd, null, resource));
        }
    }

    /**
     * encode a value so it is shown as text in the HTML table.
     */
    private static String escapeCell(Object v)
    {
        // "&" is replaced first so the entities added next are not escaped again, e.g. "a<b&c"
        // becomes "a&lt;b&amp;c"; null becomes "null".
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // posting is just like request!
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws IOException
    {
        User lu;
        // Checks the login here as well; doGet then looks up the user again and applies the
        // permission checks.
        lu = this.getUser(req, res);

        // stop here if the user is not logged in yet.
        if (lu == null)
            return;

        this.doGet(req, res);
    }

}
