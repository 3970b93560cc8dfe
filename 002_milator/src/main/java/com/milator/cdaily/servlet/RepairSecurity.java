/*
 * Renders a page that lists objects whose permissions have no owner and lets a user with
 * system-level permission-fixup rights take ownership of each or delete it; when there are none it
 * runs a general permission cleanup instead and lists what it removed. doGet serves both GET and
 * POST. On POST it first applies every posted opg_ choice and repairs edit and approval flags,
 * then redraws the form from a fresh orphan list, so entries just handled no longer appear.
 * doRepair runs a fixed sequence of flag repairs and deletions on one pooled connection and
 * returns readable result lines. main runs the same pass from the command line after loading a
 * properties file.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.util.Exceptions;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.objecttypes;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form for viewing orphaned permissions and choosing how to repair them, plus general permission cleanup.
 */
public class RepairSecurity extends CalServlet
{
    /**
     * Radio values posted for each orphaned object: TAKE gives the current user default creator
     * permissions, and any other value, including DEL, deletes the secured object.
     */
    private static final String TAKE = "t";
    private static final String DEL = "d";

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException
    {
        // getUser yields null when nobody is logged in; the locale and bundle are fetched first
        // but nothing is written before the null check below.
        User lu = getUser(req, res);
        Locale l = getNegotiatedLocale(req);
        ResourceBundle resource = getResourceBundle(l);

        // stop here if the user is not logged in yet.
        if (lu == null)
            return;

        ParameterParser httpInput = new ParameterParser(req, "UTF-8");

        /*
         * this is system-level security so you have to have permissions for the system.
         */
        if (!lu.checkSystemSecurity("tok_PermissionFixup")) {
            // Refused before any page output, so sendError can still set the status code.
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        PrintWriter out = getPrintWriter(req, res);
        setContentType(res);
        setNoCache(res);

        // Set when at least one orphaned object is listed; it decides between showing the Save
        // button and running doRepair.
        boolean bOrphans = false;
        Logger lg = new Logger(lu, resource);

        // write out the page Start and Stop HTML
        out.println(getHtml5Tag(resource.getLocale().getLanguage()) + getHeadBlock(resource.getString("RepairSecurity"), getDijitCSS())
                + getBodyTag("plain"));
        out.println(getDijitScriptAMD(l));
        out.println(getInternalHeader(l, resource));
        out.println("<BR><BR>");

        try {
            if (req.getMethod().equals("POST")) {
                /*
                 * Process the choices posted from the orphaned permissions form.
                 */
                lg.logLocal("Security Repair operation performed.");
                // Every request parameter is visited, but only names starting with opg_ are acted
                // on. Example: "opg_3-1042" posted with "t" gives objtype 3 and objid 1042, and
                // the user takes ownership.
                Enumeration params = req.getParameterNames();
                while (params.hasMoreElements()) {
                    String param = (String) params.nextElement();
                    String sVal = httpInput.getParameter(param);

                    /*
                     * parameter names are opg_<object type>-<object id>
                     */
                    if (param.startsWith("opg_")) {
                        // substring(4, pos) skips the four-character "opg_" prefix; the type is
                        // the part before the first dash and the id the part after it.
                        int pos = param.indexOf('-');
                        int objtype = Integer.parseInt(param.substring(4, pos));
                        int objid = Integer.parseInt(param.substring(pos + 1));

                        if (sVal.equals(TAKE))
                            objectsecurity.setCreatorDefaultPermissions(objtype, objid, lu);
                        else
                            vobjectusers.deleteSecuredObject(objtype, objid);
                    }
                }
                // The flag repairs run after the ownership changes, so they see the updated rows;
                // each heading is printed only when its repair reports a change.
                if (objectsecurity.repairEditFlags()) {
                    out.println("<H3 Class=Reverse>" + resource.getString("RepairedEditFlags") + "</H3>");
                }
                if (calendar.repairApprovalFlags()) {
                    out.println("<H3 Class=Reverse>" + resource.getString("RepairedUnapproved") + "</H3>");
                }
            }

            /*
             * flag the save status as OK.
             */
            if (lu.isPrefSet(2)) {
                // Set on GET as well as POST whenever the user has preference 2, but skipped if a
                // SQLException was thrown above.
                req.setAttribute("SAVE_STATUS", "OK");

            }
        }
        catch (SQLException sl) {
            // A failed POST step is logged and an abbreviated stack trace, limited to milator
            // frames, is written into the page; the form is still drawn below.
            lg.logBoth("RepairSecurity POST!", sl);
            out.println(Exceptions.getAbbreviatedStackTrace(sl, ".*milator.*"));
        }

        out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/user-group-picker.js\"></SCRIPT>");
        out.println("<FORM METHOD=POST ACTION=RepairSecurity.html NAME=frmMgSec>");
        out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + resource.getString("RepairSecurity")
                + "<DIV Class=IconContainer>" + getCssHelpLink("RepairSecurity.htm", CSSIcons.ICONSIZE_NORMAL, resource) + "</DIV></TH></TR><TR><TD STYLE=\"width: 300px; height: 75px; \" Class=Wizard>");
        out.println("<TABLE STYLE=\"width: 500px;\" Class=WrappedForm>");

        //
        // Show the orphaned permissions and pick either delete or take ownership
        //

        Vector orphaned = objectsecurity.getOrphanedObjects();
        // Each orphan gets a radio pair named opg_<type>-<id>, the same form the POST branch
        // parses, with take ownership preselected.
        for (Enumeration e = orphaned.elements(); e.hasMoreElements();)
        {
            objectsecurity objs = ((objectsecurity) e.nextElement());
            bOrphans = true;
            String radiobtn = "opg_" + Integer.toString(objs.secured_obj_type) + "-"
                    + Integer.toString(objs.secured_obj_id);
            out.println("<TR><TH VALIGN=\"TOP\">" + objecttypes.getInstanceItemDescr(objs.secured_obj_type, objs.secured_obj_id, true,
                    resource) + "</TH><TD><INPUT TYPE=\"RADIO\" NAME=\"" + radiobtn + "\" VALUE=\"" + TAKE +
                    "\" CHECKED>" + resource.getString("TakeSecurityOwnership") + "<BR><INPUT TYPE=\"RADIO\" NAME=\"" +
                    radiobtn + "\" VALUE=\"" + DEL + "\">" + resource.getString("DeleteSecuredObject") + "</TD></TR>");
        }

        //
        // put up the save button if any items to process.
        //
        if (bOrphans) {
            out.println("<TR><TD COLSPAN=\"2\" ALIGN=\"Center\"><INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"" + resource.getString("Save") + "\"></TD></TR>");
        }
        else {
            // With no orphans the full cleanup runs on every visit, GET or POST.
            List<String> results = doRepair(resource, lg);
            StringBuilder sb = null;

            // An empty result list shows one "none" item and nothing is logged; otherwise all
            // items are gathered under a heading into a single log entry.
            if (results.isEmpty()) {
                results.add(resource.getString("NoneParen"));
            }
            else {
                sb = new StringBuilder();
                sb.append("Repair Security:\n\n");
            }

            out.println("<TR><TD><UL>");
            for (String result : results) {
                out.println("<LI>" + result);
                if (sb != null) {
                    sb.append(result).append("\n\n");
                }
            }

            if (sb != null) {
                lg.logBoth(sb.toString());
            }
            out.println("</UL></TD></TR>");
        }

        out.println("</TABLE></TD></TR>");

        // site help from external file
        String help = getSiteHelp(req, l);
        if (help != null && help.length() > 0) {
            out.println("<TR><TD>" + help + "</TD></TR>");
        }

        out.println("</TABLE>");

        // close forms and menu functions.
        out.println("</FORM>");

        out.println(UserMenu.getMenuJS(req.getSession(), resource, lu));
        out.println("</BODY>");
        out.println("</HTML>");
        out.close();
    }

    // posting is just like request!
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws IOException
    {
        this.doGet(req, res);
    }

    /**
     * This actually does the work.
     *
     * @return list of the actions that we took
     */
    private static List<String> doRepair(ResourceBundle resource, Logger lg)
    {
        // The flag repairs have their own catch, so a failure there is logged and the permission
        // deletions below still run.
        List<String> results = new ArrayList<>();

        /*
         * repair the edit flags
         */
        try {
            if (objectsecurity.repairEditFlags()) {
                results.add(resource.getString("RepairedEditFlags"));
            }

            if (calendar.repairApprovalFlags()) {
                results.add(resource.getString("RepairedUnapproved"));
            }

            if (calitemresource.repairApprovalFlags()) {
                results.add(resource.getString("RepairedUnapprovedResources"));
            }

        }
        catch (SQLException e) {
            lg.logBoth("Repairing Edit Flags or approvals!", e);
        }

        // One pooled connection serves every statement below and is always returned in the finally
        // block.
        MHdbConn mhdb = WebApp.getConnection();
        try {
            Statement s = mhdb.cn.createStatement();
            // This inner catch turns a failure of the redundant-permission delete into a result
            // line, and the remaining steps continue on the same Statement.
            try {
                /*
                 * clean up permissions that we don't need.
                 */
                int cnt = 0;

                /*
                 *  Next, clean up cases where the user's permissions were duplicated
                 *  by permissions of a group the user belongs to.
                 */
                cnt = s.executeUpdate("delete from objectsecurity where entity_type=2 and exists (select * from objectsecurity os2  where os2.secured_obj_type=objectsecurity.secured_obj_type AND  os2.secured_obj_id=objectsecurity.secured_obj_id AND  os2.token=objectsecurity.token AND  os2.entity_type=1 AND  os2.entity_id in  (select group_id from groupusers where user_id =objectsecurity.entity_id))");

                // The delete above removes a user row (entity_type 2) only when a group the user
                // belongs to, per groupusers, has a row with entity_type 1 holding the same token
                // on the same object; e.g. user 7's token T on object 5 goes if group 2,
                // containing user 7, also holds T on object 5.
                if (cnt > 0) {
                    results.add("Repair Security deleted " + cnt + " redundant user permissions.");
                }

            }
            catch (SQLException e) {
                results.add(sqlExceptionToMessage(e, "Deleting redundant permissions!", resource));
            }

            /*
             * Next, delete any permissions for objects that no longer exist.
             */
            Vector itypes = objecttypes.getItems();
            // Deletions across all object types are summed so that one line reports them.
            int cnt = 0;
            for (int i = 0; i < itypes.size(); i++) {
                objecttypes o = ((objecttypes) itypes.get(i));
                // Types without a table or key column are skipped, since no existence query can be
                // built for them.
                if (o.table_name == null || o.field_name == null) {
                    continue;
                }

                StringBuffer sb = new StringBuffer(512);
                sb.append("delete from objectsecurity where secured_obj_type=").append(o.object_type_id);
                // Rows with secured_obj_id -1 are never removed here. For table_name "Items" and
                // field_name "ItemID" the statement ends "not in ( select itemid FROM items)".
                sb.append(" AND secured_obj_id<>").append(-1);
                sb.append(" AND secured_obj_id not in ( select ").append(o.field_name.toLowerCase(Locale.ENGLISH));
                sb.append(" FROM ").append(o.table_name.toLowerCase(Locale.ENGLISH)).append(')');
                // A SQLException here goes to the outer catch, which skips every later step,
                // including the attachment check.
                int ret = s.executeUpdate(sb.toString());
                if (ret > 0) {
                    cnt += ret;
                }
            }
            if (cnt > 0) {
                results.add("Repair Security deleted " + cnt + " permissions for objects that no longer exist.");
            }

            /*
             * purge any invalid entries from the notify others table.
             */
            cnt = notificationothers.purge();
            if (cnt > 0) {
                results.add("Repair Security deleted " + cnt + " invalid entries from the notify others table.");
            }


            /*
             * delete permissions of groups and users that no longer exist
             */
            cnt = s.executeUpdate("delete from objectsecurity where (entity_type=1 and entity_id not in (select group_id from groups)) or (entity_type=2 and entity_id not in (select user_id from users))");

            // The delete above removes group rows (entity_type 1) whose group_id is gone from
            // groups and user rows (entity_type 2) whose user_id is gone from users.
            if (cnt > 0) {
                results.add("Repair Security deleted " + cnt + " permissions for entities that no longer exist.");
            }

            /*
             * We need to delete approver security when there are no approvers.
             */
            cnt = objectsecurity.repairApprovalRelatedFlags();
            if (cnt > 0) {
                results.add("Repair Security deleted " + cnt +" approver related permissions that don't apply because " +
                        "there are no assigned approvers.");
            }

            /*
             * run the attachment checker
             */
            results.add("<PRE>" + attachments.validateAttachments(true) + "</PRE>");

            // The Statement is closed only on this normal path.
            s.close();
        }
        catch (SQLException btrd) {
            // Any failure not caught by the inner catch lands here with the same message text; the
            // connection is rolled back, and a failed rollback is ignored.
            results.add(sqlExceptionToMessage(btrd, "Deleting redundant permissions!", resource));
            try {
                mhdb.cn.rollback();
            }
            catch (SQLException ignore) {
            }
        }
        finally {
            mhdb.freeConnection();
        }
        return results;
    }

    /**
     * For command line tool
     */
    public static void main(String args[])
            throws IOException
    {
        // args[0] must be the properties file path; a run without arguments throws before any
        // work. Each result is printed on its own line, and the attachment report keeps its PRE
        // tags.
        WebApp.setPropertiesFile(args[0]);
        ResourceBundle rb = getResourceBundle(Locale.ENGLISH);
        List<String> results = doRepair(rb, new Logger());
        for (String s : results) {
            System.out.println(s);
        }
    }

}
