/*
 * Serves an admin page that grants one chosen group or user every security token on every object.
 * doGet checks the tok_PermissionFixup right and draws a dropdown of groups and users. doPost
 * repeats the right check and deletes the entity's objectsecurity rows. It then reinserts the
 * type-level tokens from candidatetokens, followed by one row per creator-default token for each
 * row of every eligible object table, and for a group it also deletes each member's user-level
 * rows. Finally it refreshes the menu and redraws the page through doGet with a result message.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.db.BaseDBBizObj;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.groupusers;
import com.milator.cdaily.business.objecttypes;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.sorting.StringSortHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows a user to make a particular user or a group have security rights on everything.
 *
 */
public class MakeAllPowerful extends CalServlet {

    public MakeAllPowerful() {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A plain GET has no result message to show.
        doGet(request, response, null);
    }

    /**
     * message is the HTML built by doPost and passed to getMessageDialog; it is null for a plain
     * GET or for a post that changed nothing.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        User u = getUser(request, response);
        if (u == null) {
            return;
        }
        // doPost checks the same right itself before changing anything, because it reaches this
        // method only after the work is done.
        if (!u.checkSystemSecurity("tok_PermissionFixup")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle res = getResourceBundle(locale);
        PrintWriter out = getPrintWriter(request, response);
        setContentType(response);
        setNoCache(response);
        out.println(getHtml5Tag(res.getLocale().getLanguage()) + getHeadBlock(res.getString("MakeAllPowerful"),
            getDijitCSS()));
        out.println(getBodyTag("plain"));
        out.println(getDijitScriptAMD(locale, "dijit/Dialog"));
        out.println(getInternalHeader(locale, res));
        DropdownMaker ddn = new DropdownMaker();
        ddn.setName("ddEntity");
        ddn.setUserAgent(request.getHeader("User-Agent"));
        // Groups get the value prefix G_ and users U_; doPost tells them apart by the first
        // character and parses the id after the two-character prefix. The Group heading is left
        // out when there are no groups.
        Vector v = groups.getItems();
        if (!v.isEmpty()) {
            ddn.setOptionGroup(res.getString("Group"));
            ddn.addAll(v, "G_");
        }
        v = User.getItems();
        // Users are sorted with the negotiated locale; groups keep the order getItems returns.
        StringSortHelper.iSort(v, locale);
        ddn.setOptionGroup(res.getString("User"));
        ddn.addAll(v, "U_");

        out.println("<FORM METHOD=POST ACTION=\"MakeAllPowerful.html\"><BR><BR>");
        out.println(getMessageDialog(message, res.getString("Notice")));

        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + res.getString("MakeAllPowerful") +
            "<DIV Class=IconContainer>" +
            CSSIcons.getIcon("process",  "document.getElementById('IDbtnSubmit').click();", res.getString("Execute")) +
            getCssHelpLink("MakeAllPowerful.htm", CSSIcons.ICONSIZE_NORMAL, res) +
            "</DIV></TH></TR><TR><TD style=\"width: 600px; height: 150px;\" Class=Wizard>");

        out.println("<TABLE Class=WrappedForm><TR><TH>");
        out.println("<LABEL FOR=idddEntity>" + res.getString("MakeAllPowerful") + "</LABEL></TH><TD>" + ddn + "</TD></TR>");

        out.println("</TABLE></TD></TR>" +
            "<TR><TH Class=Controls>" +
            "<INPUT ID=IDbtnSubmit TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + res.getString("Submit") + "\">" +
            "</TH></TR>");


        String appHelp = getSiteHelp(request, locale);
        if (appHelp != null && appHelp.length() > 0) {
            out.println("<TR><TD>" + appHelp + "</TD></TR>");

        }

        out.println("</TABLE>");
        out.println("</FORM>");
        out.println(UserMenu.getMenuJS(request.getSession(), res, u));
        out.println("</BODY></HTML>");

        out.close();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle res = getResourceBundle(locale);
        String SQLStatement = null;
        User u = getUser(request, response);
        if (u == null) {
            return;
        }
        if (!u.checkSystemSecurity("tok_PermissionFixup")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        Logger log = new Logger(u, res).setRequestSource(request);

        StringBuffer msg = null;
        MessageFormat mfMessage;
        String selection = request.getParameter("ddEntity");
        int entityID;
        int entityType;
        // Work happens only when an entity was chosen and btnSubmit carries the Submit label in
        // the request's locale; otherwise the page is just redrawn. For example, G_17 gives group
        // 17 and U_5 gives user 5.
        if (!StringUtil.isEmpty(selection) && res.getString("Submit").equals(request.getParameter("btnSubmit"))) {
            IntegerKeyObject entity;
            // A value shorter than two characters, or one with a non-numeric tail, throws here,
            // outside the try below.
            entityID = Integer.parseInt(selection.substring(2));
            // entity type 1 is a group, 2 is a user
            if (selection.charAt(0) == 'G') {
                entityType = 1;
                entity = new groups(entityID);
            } else {
                // Any value that does not start with G, including one starting with U_, is treated
                // as a user.
                entityType = 2;
                entity = new User(entityID);
            }
            MHdbConn conn = null;
            Statement stmt = null;
            try {
                // The action is logged before the connection is opened, so it is recorded even if
                // the SQL fails later.
                log.logLocal("MakeAllPowerful executed for " + entity.toString()).logEdit((BaseDBBizObj) entity, res.getString("MakeAllPowerful"));
                conn = WebApp.getConnection();

                stmt = conn.cn.createStatement();
                // Existing rows are removed first, so the entity ends up holding exactly the rows
                // inserted below.
                SQLStatement = "delete from objectsecurity where entity_id=" + entityID + " and entity_type=" + entityType;
                stmt.executeUpdate(SQLStatement);
                // do the instance insert
                SQLStatement =
                    "insert into objectsecurity (entity_id,entity_type,secured_obj_type,secured_obj_id,token)" +
                        " select " + entityID + "," + entityType + "," + "object_type_id," + -1 +
                        ",token from candidatetokens where instance=0";
                // The + -1 + puts the literal -1 into the text, so for group 17 the statement
                // reads select 17,1,object_type_id,-1,token from candidatetokens where instance=0,
                // which inserts one row per type-level candidate token.
                stmt.executeUpdate(SQLStatement);
                Vector objs = objecttypes.getItems();
                objecttypes curObj;
                for (int i = 0; i < objs.size(); i++) {
                    curObj = (objecttypes)objs.elementAt(i);
                    // Five fixed object type ids, and any type without a table_name, are skipped;
                    // only the remaining types get per-row grants.
                    if (curObj.object_type_id != 32773 &&
                        curObj.object_type_id != 32774 &&
                        curObj.object_type_id != 32775 &&
                        curObj.object_type_id != 32777 &&
                        curObj.object_type_id != 32778 && curObj
                        .table_name != null) {
                        // candidatetokens is cross-joined with every row of the type's table, so
                        // each row of that table gets every creator-default token of that type;
                        // for a table T with field F the secured_obj_id is T.F. The table name is
                        // lowercased, but field_name is used as stored.
                        SQLStatement = "insert into objectsecurity"
                            + " (entity_id,entity_type,secured_obj_type,secured_obj_id,token)"
                            + " select " + entityID + ", " + entityType
                            + "," + curObj.object_type_id + ", " + curObj.table_name.toLowerCase() +
                            '.' + curObj.field_name +
                            "," + "candidatetokens.token from candidatetokens," + curObj.table_name.toLowerCase() +
                            " where candidatetokens.instance=1" +
                            " and candidatetokens.creator_default=1" +
                            " and candidatetokens.object_type_id=" + curObj.object_type_id;
                        stmt.executeUpdate(SQLStatement);
                    }
                }
                // clear the individual permissions of each group member
                if (entityType == 1) {
                    // Each member's rows with entity_type 2 are deleted whatever they held; a user
                    // chosen directly skips this step.
                    Vector members = new groups(entityID).getUsers();
                    Enumeration e = members.elements();
                    groupusers curGU;
                    while (e.hasMoreElements()) {
                        curGU = (groupusers)e.nextElement();
                        SQLStatement = "delete from objectsecurity where entity_id=" + curGU.user_id + " and entity_type=" +
                            2;
                        stmt.executeUpdate(SQLStatement);
                    }
                }
                // msg is set only by a completed run or by an error, so it stays null when nothing
                // was selected.
                msg = new StringBuffer("<H3 STYLE=\"text-align: center;\" >");
                mfMessage = new MessageFormat(res.getString("PermissionsSet"));
                mfMessage.format(new Object[]{entity.toString()}
                    , msg, null).append("</H3>");
            } catch (SQLException e) {
                // A rollback is tried only when a connection was obtained; if the rollback fails,
                // that is logged and the original error is still reported.
                if (conn != null) {
                    try {
                        conn.cn.rollback();
                    } catch (SQLException se) {
                        WebApp.log("Rolling back", se);
                    }
                }
                // SQLStatement is assigned before each execute, so it holds the statement that
                // failed, or null when the failure came before the first one.
                if (SQLStatement != null) {
                    WebApp.log("SQL Statement=" + SQLStatement);
                }
                WebApp.log("Error", e);
                msg = new StringBuffer(1024);
                // The user sees the text from sqlExceptionToMessage in place of the success
                // message.
                msg.append(sqlExceptionToMessage(e, null, res));
            } finally {
                // The connection is freed first and the statement closed after it; a failure to
                // close is ignored.
                if (conn != null) {
                    conn.freeConnection();
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException ignore) {
                }
            }
        }
        // The menu refresh runs on every authorized post, even when nothing was changed.
        UserMenu.forceMenuRefresh();
        doGet(request, response, (msg == null) ? null : msg.toString());
    }


}
