/*
 * Renders and processes the form that schedules a social media post for a calendar event. doGet
 * works out the account, the post, its post type and the event date from request parameters or
 * from a post handed in. It then writes the form, one input per post-type field through
 * renderField, the event's existing posts through writeCurrentPosts and a paste menu through
 * getPopupMenu. doPost handles deletes, answering JSON for the ajax mode, and create or save,
 * which validates the fields into a JSON string, stores the post, may publish it, and then
 * re-renders through doGet. State between requests travels only in hidden inputs, the submit
 * button's value and the SAVE_STATUS request attribute.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitComboBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitEditorAMD;
import com.MilaTor.servlet.dojo.amd.DijitTimeTextBoxAMD;
import com.MilaTor.string.StringUtil;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.MediaAccountPost;
import com.milator.cdaily.business.MediaAccountPostTypes;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.location;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.SocialNetworkHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.support.xml.XMLInputTab;
import com.milator.facebook.FacebookException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Keeps no per-user fields; every request rebuilds the account, post, post type and event from
 * parameters. The form posts back to this same servlet, so each button press passes through doPost
 * and ends in a doGet render.
 */
public class SocialMediaPost extends CalServlet
{
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
                throws IOException
    {
        // A plain GET has no post in hand, so the page state comes only from the query string,
        // such as the mediapost_id links written by writeCurrentPosts.
        doGet(request, response, null);
    }
    /**
     * currentPost is non-null when doPost re-renders after a save, a failed save or a validation
     * error. That post then decides the event, the account and the post type, and request
     * parameters for those are ignored.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response,
                      MediaAccountPost currentPost)
                throws IOException
    {
        User sysuser = getUser(request, response);
        if (sysuser == null)
        {
            return;
            /* No user at this point means that we already logged in
             * the system and redirected so we can exit.
             */
        }
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle rbTemp = getResourceBundle(locale);

        PrintWriter out = getPrintWriter(request, response);

        setContentType(response);
        setNoCache(response);

        out.println(getHtmlTag(rbTemp.getLocale().getLanguage()) + getHeadBlock(rbTemp.getString("CreateSocialMediaPost"), getDijitCSS()) + getBodyTag("plain"));
        out.println(getDijitEditorScriptAMD(locale,"dijit/Dialog",
            "dijit/form/ComboBox","dijit/form/NumberSpinner",
            "dijit/Editor",
            "dijit/_editor/plugins/AlwaysShowToolbar",
            "dijit/_editor/plugins/FontChoice",
            "dijit/_editor/plugins/TextColor",
            "dijit/_editor/plugins/LinkDialog",
            "dijit/_editor/plugins/NewPage",
            "dijit/_editor/plugins/ViewSource",
            "dojox/editor/plugins/AutoUrlLink",
            "dojox/editor/plugins/PasteFromWord",
            "dijit/form/DateTextBox",
            "dijit/form/TimeTextBox"));
        out.println(this.getInternalHeader(locale, rbTemp));

        // This list feeds the Account dropdown and supplies the default account. Stopping here
        // when it is empty means the later get(0) and the account lookups below always have at
        // least one account to work with.
        List<MediaAccount> userAcctList = MediaAccount.getAuthenticatedAccountsUserCanUse(sysuser.user_id);
        if (userAcctList.isEmpty())
        {
            out.println("<H2>" +
                rbTemp.getString("NoAuthenticatedAccountsWithPermissions") +
                "</h2>");
            out.println("</body></html>");
            out.flush();
            out.close();
            return;
        }
        ParameterParser parms = new ParameterParser(request, "UTF-8");

        /* OKAY: lets start with business logic
         * 1) What account are we working with.
         * 2) What post type are we working with.
         * 3) What event are we working with.
         */
        MediaAccount acct = null;
        // The value -1 marks "not supplied". An Account of -1 is later replaced by the first
        // usable account, and a cal_item_id of -1 is kept unless a post supplies its event.
        int nAccount = parms.getIntParameter("Account", -1);
        int nEvent = parms.getIntParameter("cal_item_id", -1);

        /* if we don't get a current post, then the accountID and PostType
         * require that we create some state (MediaPost)
         */
        if (currentPost == null)
        {
            // nothing sent in, so we are either saving, loading, etc.
            // BUT in any case we have a valid userAcctList so we can
            // pull that out if necessary.
            if (parms.parameterHasValue("mediapost_id"))
            {
                // The Add button is submitted together with the hidden mediapost_id of the post
                // being viewed. Leaving currentPost null here is what turns Add into a blank form
                // for a new post instead of reloading the old one.
                if (rbTemp.getString("Add").equals(parms.getParameter("btnSubmit")))
                {
                    // we are making a new one! (click of <Add>)
                    // need to wait until we can see the post type before we
                    // can build this object.
                }
                else
                {
                    // we appear to have a mediapost_id. Lets try to create
                    // that item and load it!
                    int nPostID = parms.getIntParameter("mediapost_id");
                    // The constructor's result is accepted only when its id equals the requested
                    // id. A mismatch, for example after that row was deleted, is treated as "no
                    // post", and the page falls back to a new post.
                    currentPost = new MediaAccountPost(nPostID);
                    if (currentPost.mediapost_id == nPostID)
                    {
                        // A loaded post overrides any cal_item_id or Account sent in the request,
                        // so the page always shows the post's own event and account.
                        nEvent = currentPost.cal_item_id;
                        acct = new MediaAccount(currentPost.mediaaccount_id);
                    }
                    else
                    {
                        // we don't want to be working with a mismatched
                        // object!
                        currentPost = null;
                    }
                }
            }
        }
        else
        {
            nEvent = currentPost.cal_item_id;
        }

        // Reconcile the account.
        if (currentPost == null)
        {
            if (nAccount < 0)
            {
                // Default for a fresh page: the first account the user may use is selected in the
                // dropdown and decides which post types are offered.
                nAccount = userAcctList.get(0).account_id;
            }
        }
        else
        {
            nAccount = currentPost.mediaaccount_id;
        }
        // The account is rebuilt only when an id is known and the one already loaded is for a
        // different account. This avoids a second load when the post branch above already created
        // it.
        if (nAccount > 0 && (acct == null ||
                             acct.account_id != nAccount))
        {
            acct = new MediaAccount(nAccount);
        }
        
        if (currentPost != null && currentPost.post_metadata != null)
        {
            // Only posts with metadata are refreshed from the network, and only on GET. A POST
            // arrives here straight after doPost has updated the post, so a refresh would
            // overwrite newer values.
            if ("GET".equalsIgnoreCase(request.getMethod()))
            {
                /* check the status of the current post and make sure
                 * that we get an updated version for display
                 * if the call came in with a POST, then we have already updated
                 * and don't need to do it again since the values are possibly
                 * (probably) newer than what is in the system.
                 */
                acct.updatePostStatus(currentPost);
                
                // updatePostStatus clearing post_metadata is taken to mean the post no longer
                // exists on the network. The alert is shown, the removal is logged, and the local
                // row is deleted.
                if (currentPost.post_metadata == null)
                {
                    out.println(addPageAlert(rbTemp.getString("PostDeleted")));
                    try
                    {
                        Logger systemLog = new Logger(sysuser, rbTemp);
                        systemLog.logDelete(currentPost, rbTemp.getString("PostDeleted"));
                        // The same text, followed by the post's toString(), is logged twice: once
                        // keyed to the event id and once keyed to the account id.
                        systemLog.logObjectMessage(32780, currentPost.cal_item_id, rbTemp.getString("PostDeleted")+"\n\n"+currentPost.toString());
                        systemLog.logObjectMessage(32783, currentPost.mediaaccount_id, rbTemp.getString("PostDeleted")+"\n\n"+currentPost.toString());
                        MediaAccountPost.delete(currentPost.mediapost_id);
                    }
                    catch (SQLException e)
                    {
                        // cannot do much about this...
                    }
                    // The form continues with the object returned by copy(), so the user still
                    // sees the content of the removed post on the page.
                    currentPost = currentPost.copy();
                }
            }
        }
        calitem event = new calitem(nEvent);

        // If we are looking at a new item, then pick the initial type
        // else we use the current one!
        DropdownMaker dmAccounts = new DropdownMaker();
        dmAccounts.setName("Account");

        // The dropdown submits the form through script. A script submit sends no btnSubmit value,
        // so doPost matches no mode and simply re-renders with the new Account, which reloads the
        // list of post types.
        dmAccounts.addAll(userAcctList);
        dmAccounts.setCurrentValue(acct.account_id);
        dmAccounts.addEvent("onchange","document.frmEPost.submit();");

        // Post-type precedence: a stored post's type wins, then the PostType parameter if this
        // account offers it, then the account's first type. Example: PostType=5 with no post
        // selects type 5 if the account lists it; with a post of type 2, type 2 is used whatever
        // PostType says.
        MediaAccountPostTypes accountPostTypes = acct.getPostTypes();
        MediaAccountPostTypes.PostType selectedPostType = null;
        DropdownMaker dmPostTypes = new DropdownMaker();
        dmPostTypes.setName("PostType");
        String sTemp = null;
        int nPostType = parms.getIntParameter("PostType", Integer.MIN_VALUE);
        for (MediaAccountPostTypes.PostType t : accountPostTypes.getPostTypes())
        {
            if (nPostType == t.getID())
            {
                selectedPostType = t;
            }
            sTemp = t.getName();
            // The type's name serves as a resource-bundle key, so every post type name needs an
            // entry in the bundle or getString throws.
            dmPostTypes.addOption(t.getID(),rbTemp.getString(sTemp));
        }
        if (currentPost != null)
        {
            selectedPostType = accountPostTypes.getPostType(currentPost.post_type);
        }
        if (selectedPostType == null)
        {
            selectedPostType = accountPostTypes.getPostTypes()[0];
        }
        out.println("<script type=\"text/javascript\">");
        out.println("function confirmDelete(){ return confirm('"
            + rbTemp.getString("DeleteConfirmMsg") + "');}");
        out.println("</script>");
        out.println("<script type=\"text/javascript\" "
            + "src=\"scripts/5.0.1/SocialMediaPost.js\"></script>");

        /* if we get here, then the user actually has some accounts to deal with
         * and we can continue.
         */
        StringBuilder sbTemp = null;

        dmPostTypes.setCurrentValue(selectedPostType.getID());

        // Every button posts back here. doPost tells them apart only by the localized value of
        // btnSubmit.
        out.println("<form name=frmEPost method=POST action=SocialMediaPost.html>");
        // TODO: figure out which current items will influence the output
        //       configuration...set javascript.

        out.println("<input type=hidden name=cal_item_id value=\"" + event.cal_item_id + "\">");

        SaneDate evDate = null;
        if (parms.parameterHasValue("dtwhen"))
        {
            // dtwhen holds the Julian day number written into the hidden input further down, so
            // the date chosen on the first load survives every resubmission of the form.
            evDate = new SaneDate (parms.getIntParameter("dtwhen"));
        }
        if (evDate == null)
        {
            /* may not be set yet if we don't do the initial click. (i.e. in a
             * form block for this page from dayview popup menu.
             * we cannot take this from the original item as if there are two
             * dates associated with the event such as a recurring event with an
             * end date or a multiple day event, so use the plausible start date.
             */
            evDate = (calitem.getPlausibleStartDate(event, null, false));
            if (evDate == null)
            {
                evDate = new SaneDate();
            }
        }

        // show the update options and the selected type.

        boolean enableOptions = true;
        // A mediapost_id of 0 means the post has never been stored; doPost uses the same test to
        // choose between logCreate and logEdit.
        boolean bNew = true;
        if (currentPost != null)
        {
            if (currentPost.mediapost_id != 0)
            {
                bNew = false;
            }
        }
        if (!bNew)
        {
            // Only stored posts get this hidden field. In doPost its presence selects "load and
            // update" instead of "create from Account and cal_item_id".
            out.println("<input type=hidden name=mediapost_id value=\"" +
                        currentPost.mediapost_id + "\">");
        }
        out.println("<input type=hidden name=dtwhen value=\"" +
                    evDate.getJulianDate() + "\">");

        dmPostTypes.addEvent("onchange","document.frmEPost.submit();");

        out.println("<table class=FormWrapper>");
        out.println("<tr><th class=Title>"+rbTemp.getString("CreateSocialMediaPost")+"<div class=IconContainer>");
        if (bNew)
        {
            out.println(CSSIcons.getIcon("save","document.getElementById('IDbtnSave').click()",
                                         rbTemp.getString("Create")));
        }
        else
        {
            // A stored post can be changed only if its type supports editing that post. Otherwise
            // the save icon and button are left out, and the inputs below are made readonly.
            enableOptions =  selectedPostType.supportsEdit(currentPost);
            if (enableOptions)
            {
                out.println(CSSIcons.getIcon("save","document.getElementById('IDbtnSave').click()",
                                             rbTemp.getString("Save")));
            }
        }
        if (!bNew)
        {
            out.println(CSSIcons.getIcon("new","document.getElementById('IDbtnAdd').click();",
                                         rbTemp.getString("Add")));
        }
        // Delete is offered for stored posts that were never actually published, or whose type can
        // delete a published post. writeCurrentPosts applies the same rule to its delete icon.
        boolean bInsertDelete = !bNew && (currentPost.actually_posted == null ||
                                          selectedPostType.supportsDelete(currentPost));
        if (bInsertDelete)
        {
            out.println(CSSIcons.getIcon("delete_x","document.getElementById('IDbtnDelete').click();",
                        rbTemp.getString("Delete")));
        }

        // add the link to the tutorial
        out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.SOCIAL_NETWORK_INTEGRATION, rbTemp));

        out.println(getCssHelpLink("SocialMediaPost.htm", CSSIcons.ICONSIZE_NORMAL, rbTemp));

        out.println("</div></th></tr>");
        out.println("<tr><td><table class=WrappedForm>");
        out.println("<tr><th scope=\"row\">" + rbTemp.getString("Event") +
            "</th><td colspan=3>" + this.htmlEncode(event.description) + "</td></tr>");
        if (!bNew)
        {
            // Browsers do not submit disabled selects. On a save of a stored post, doPost
            // therefore takes the account from the stored post and defaults PostType to the stored
            // type.
            dmAccounts.setCurrentValue(currentPost.mediaaccount_id);
            dmAccounts.setAttribute("disabled","");
            dmPostTypes.setCurrentValue(currentPost.post_type);
            dmPostTypes.setAttribute("disabled","");
        }
        out.println("<tr><th><label for=IDAccount>" + rbTemp.getString("Account") +
            "</label></th><td>" + dmAccounts.toString() +"</td>");
        out.println("<th><label for=IDPostType>" + rbTemp.getString("Type") +
            "</label></th><td>" + dmPostTypes.toString() + "</td></tr>");
        out.println("<tr><th scope=row>" + rbTemp.getString("PostEvent") +
            "</th><td colspan=3>");
        out.println("<table class=WrappedForm>");

        SaneDate postDate = null;
        String sPostTime = null;
        long lPostTime = -1;
        final SaneDate TODAY = new SaneDate();


        // A new or unscheduled post gets a default post date. A past event gives today plus 7
        // days; otherwise the date is the event date minus 14 days, but never earlier than today.
        // Example: an event 30 days away gives 16 days from now; an event 5 days away gives a date
        // 9 days ago, which becomes today.
        if (currentPost == null || currentPost.post_time == null)
        {
            if (parms.parameterPresent("PostDate"))
            {
                postDate = parms.getDateParameter("PostDate",locale);
            }
            else
            {
                postDate = new SaneDate(evDate.getJulianDate());
                if (postDate.before(TODAY))
                {
                    postDate = new SaneDate();
                    postDate.add(7);
                }
                else
                {
                    postDate.subtract(14);
                    if (postDate.before(TODAY))
                    {
                        postDate = new SaneDate(TODAY.getJulianDate());
                    }
                }
            }
            // parseTime yields hours*100+minutes, so 14:30 becomes 1430, which splits into hour
            // 1430/100=14 and minute 1430%100=30 below.
            sPostTime = parms.getStringParameter("PostTime",event.starting_time);
            // filter to remove unwanted stuff and format to 4-digit time.
            int nTemp = TimeUtils.parseTime(sPostTime,locale);

            // need consume java.util.Calendar here since we are sending a long
            java.util.Calendar tempCal = java.util.Calendar.getInstance();
            // Calendar months are zero-based while SaneDate months run from 1, hence the minus one
            // here and the plus one where a Calendar is turned back into a SaneDate.
            tempCal.set(postDate.getYear(),postDate.getMonth()-1,
                         postDate.getDay(),nTemp/100,nTemp%100);
            tempCal.set(java.util.Calendar.SECOND,0);
            // In this branch the instant is used only to decide which radio button starts checked.
            // doPost computes the stored post time again from the submitted fields.
            lPostTime = tempCal.getTimeInMillis();
        }
        else
        {
            // A stored time is shown in the user's display time zone, the same zone doPost uses to
            // turn a delayed PostDate and PostTime into a timestamp, so the form shows what was
            // entered.
            lPostTime = currentPost.post_time.getTime();
            java.util.Calendar myCal = java.util.Calendar.getInstance(
                java.util.TimeZone.getTimeZone(getDisplayTZ(request,sysuser)));
            myCal.setTime(currentPost.post_time);
            java.text.DateFormat df = java.text.DateFormat.getTimeInstance(
                java.text.DateFormat.SHORT, locale);
            df.setTimeZone(java.util.TimeZone.getTimeZone(getDisplayTZ(request,sysuser)));
            postDate = new SaneDate(myCal.get(java.util.Calendar.YEAR),
                                    myCal.get(java.util.Calendar.MONTH)+1,
                                    myCal.get(java.util.Calendar.DAY_OF_MONTH));
            sPostTime = df.format(myCal.getTime());
        }

        // An explicit PostEvent radio value wins; value 1 means delayed. Without it, the post
        // counts as delayed only when its time lies in the future. Example: a stored post due
        // tomorrow opens with "On ... At ..." checked.
        boolean bDelayPost = (parms.parameterPresent("PostEvent")?
                         parms.parameterEquals("PostEvent","1"):
                         lPostTime > System.currentTimeMillis());

        out.println("<tr><th>" +
                    "<input type=radio name=PostEvent id=\"IDPostImmediately\" value=\"0\"" +
                    (bDelayPost ?"":" checked") +
                    (enableOptions?"":" readonly ") + "> " +
                    "<label for=IDPostImmediately>" +
                    rbTemp.getString("Immediately") + "</label></th><th>");
        sbTemp = new StringBuilder();

        out.println("<input type=radio name=PostEvent id=\"IDPostDelayed\" " +
                      "value=\"1\"" +
                      (bDelayPost?" checked":"") +
                      (enableOptions?"":" readonly ") + ">");

        DijitDateTextBoxAMD dijitDate = new DijitDateTextBoxAMD(postDate,locale);
        dijitDate.setName("PostDate");
        // adding an onchange event should force this to be checked!
        dijitDate.addEvent("onchange","document.getElementById('IDPostDelayed').checked=true;");

        DijitTimeTextBoxAMD dijitTime = new DijitTimeTextBoxAMD(sPostTime,locale);
        dijitTime.setName("PostTime");
        dijitTime.addEvent("onchange","document.getElementById('IDPostDelayed').checked=true;");

        if (!enableOptions)
        {
            dijitDate.setAttribute("readonly","");
            dijitTime.setAttribute("readonly","");
        }
        sbTemp.append(rbTemp.getString("On"));
        sbTemp.append(" ");
        sbTemp.append(dijitDate.toString());
        sbTemp.append(" ");
        sbTemp.append(rbTemp.getString("At"));
        sbTemp.append(" ");
        sbTemp.append(dijitTime.toString());

        out.println(sbTemp.toString());

        out.println("</tr>");
        out.println("</table>");
        out.println("</td></tr>");

        JSONObject jsonObj = null;
        // post_content is the JSON that doPost builds from the field values, keyed by field name.
        // renderField reads the starting value of each input from it.
        if (currentPost != null && currentPost.post_content != null)
        {
            // we have something to work with, lets go!
            jsonObj = new JSONObject(currentPost.post_content);
        }

        // Each field's input gets the id "ID" plus the field name. The label's for attribute and
        // getPopupMenu's target list both depend on that id.
        for (MediaAccountPostTypes.PostType.PostField f : selectedPostType.getFields())
        {
            out.println("<tr><th><label for=\"ID" + f.getName() + "\">" +
                        rbTemp.getString(f.getCaption()) + "</label></th><td colspan=3>" +
                        renderField(f, !enableOptions, jsonObj, event, evDate,
                                    parms,rbTemp,locale) + "</td></tr>");
        }
        out.println("<tr><td colspan=4 style=\"padding-top: 16px; text-align: right;\">");
        if (enableOptions)
        {
            // All buttons share the name btnSubmit. doPost compares the value with the same bundle
            // strings, so Create, Save, Add and Delete must stay distinct in every locale.
            out.println("<input type=submit name=btnSubmit id=IDbtnSave value=\"" +
                rbTemp.getString(bNew ? "Create" : "Save") + "\"> ");
        }
        if (!bNew)
        {
            out.println("<input type=submit name=btnSubmit id=IDbtnAdd value=\"" +
                rbTemp.getString("Add") + "\"> ");
        }
        if (bInsertDelete)
        {
            // formnovalidate lets Delete submit even while required fields are empty.
            out.println("<input type=submit formnovalidate name=btnSubmit id=IDbtnDelete value=\"" +
                rbTemp.getString("Delete") + "\"> ");
        }
        out.println("</td></tr>");
        out.println("</table>");
        out.println("</td></tr><tr><td>");
        // When no post is active, -1 is passed; it matches no stored id, so every listed post gets
        // its action icons.
        out.println(writeCurrentPosts(event.cal_item_id,(currentPost==null?-1:currentPost.mediapost_id),sysuser,request,rbTemp,locale));
        out.println("</td></tr></table>");
        out.println("</form>");

        /* Now we write out the popup menu as this one can use just the form
         * fields that are defined.
         */

        out.println(getPopupMenu(event,evDate,rbTemp,selectedPostType));

        // SAVE_STATUS is set only by doPost, so a plain GET passes null here.
        out.println(getSaveMsg(request,(String)request.getAttribute("SAVE_STATUS")));
        out.println("<br><br><br>");
        out.println("</BODY></HTML>");
        out.close();
    }

    // Beware! in order to time to pull the post information prior to
    // deletion for archiving final state, the ajax-y delete will be
    // intercepted as part of the doPost Method.

    public void doPost(HttpServletRequest request, HttpServletResponse response)
                throws IOException
    {
        User sysuser = getUser(request, response);
        if (sysuser == null)
        {
            return;
            /* No user at this point means that we already logged in
             * the system and redirected so we can exit.
             */
        }
        // This is the status shown after a save that ran to the end. It is replaced by the error
        // text when removing an already published post fails.
        String sPageAlert = "OK";
        Locale locale = this.getNegotiatedLocale(request);
        ResourceBundle rbTemp = this.getResourceBundle(locale);

        Logger sysLog = new Logger(sysuser, rbTemp);

        ParameterParser parms = new ParameterParser(request, "UTF-8");

        int nReturnCode = 0;
        String errorMessage = null;

        // This value is null when the form was submitted by script (the account or type dropdown),
        // so neither branch below runs and the request only re-renders.
        String sMode = parms.getParameter("btnSubmit");

        MediaAccountPost currentPost = null;

        // There are two delete routes: the literal "DeletePost" sent by the ajax delete, and the
        // localized Delete button of the form. Both remove the post; only the ajax route answers
        // with JSON.
        if ("DeletePost".equals(sMode) || rbTemp.getString("Delete").equals(sMode))
        {
            try
            {
                MediaAccountPost oldPost = new MediaAccountPost(parms.getIntParameter("mediapost_id"));
                // The account is checked against the user's usable accounts before anything is
                // removed. The exception thrown here is caught below and reported as return code
                // 2.
                if (!canUseAccount(sysuser, oldPost.mediaaccount_id))
                {
                    throw new IllegalStateException(rbTemp.getString("NoAuthenticatedAccountsWithPermissions"));
                }
                MediaAccount tempAcct = new MediaAccount(oldPost.mediaaccount_id);
                if (oldPost.actually_posted != null)
                {
                    // so we don't log the fact that we attempted a delete on the
                    // social network site if it isn't there.
                    tempAcct.deletePost(oldPost, sysLog, rbTemp);
                }
                // The network delete runs first. If it throws, the local row is neither logged nor
                // deleted, and the error is reported instead.
                sysLog.logDelete(oldPost);
                MediaAccountPost.delete(oldPost.mediapost_id);
                sysLog.logObjectMessage(32780, oldPost.cal_item_id,
                rbTemp.getString("Delete") + " " +
                rbTemp.getString("PostsForEvent") + " " +
                rbTemp.getString("MediaAcct") + ": " +
                tempAcct.account_name + " " +
                oldPost.toString());
            }
            catch (SQLException e)
            {
                // only a local change, still need to tell the user what happened.
                nReturnCode = 1;
                errorMessage = e.toString();
            }
            catch (Exception e)
            {
                nReturnCode = 2;
                errorMessage = e.toString();
            }

            if ("DeletePost".equals(sMode))
            {
                // this one is handled differently than the act here
                JSONObject jsonResult = new JSONObject();
                /* Local SQL Exceptions will get a return code of 1.
                 * Local Exceptions (all others) will get a return code of 2.
                 * and the error message (using standard JSONObjects handling
                 */
                jsonResult.put("result",nReturnCode);
                // With org.json, putting a null value removes the key, so a successful delete
                // answers only {"result":0}.
                jsonResult.put("message",errorMessage);
                response.setContentType("text/javascript; charset=utf-8");
                OutputStream os = this.getOutputStream(request, response);
                os.write(jsonResult.toString().getBytes("UTF-8"));
                os.close();
                return;
            }
        }
        else if (rbTemp.getString("Create").equals(sMode) || rbTemp.getString("Save").equals(sMode))
        {
            MediaAccount acct = null;
            // A hidden mediapost_id means an edit of a stored post. Without it, a new post is
            // built from the Account dropdown and the hidden cal_item_id.
            if (parms.parameterHasValue("mediapost_id"))
            {
                currentPost = new MediaAccountPost(
                    parms.getIntParameter("mediapost_id"));
                acct = new MediaAccount(currentPost.mediaaccount_id);
            }
            else
            {
                acct = new MediaAccount(parms.getIntParameter("Account"));
                currentPost = new MediaAccountPost();
                currentPost.mediaaccount_id = acct.account_id;
                currentPost.cal_item_id=parms.getIntParameter("cal_item_id");
            }
            // On a permission failure, the form is rendered fresh with the message, and the
            // submitted post is dropped.
            if (!canUseAccount(sysuser, acct.account_id))
            {
                request.setAttribute("SAVE_STATUS", rbTemp.getString("NoAuthenticatedAccountsWithPermissions"));
                doGet(request, response, null);
                return;
            }
            // On an edit, the disabled PostType select is not submitted, so the stored type is
            // used as the default.
            int nPostType = parms.getIntParameter("PostType",
                                                  currentPost.post_type);

            MediaAccountPostTypes accttypes = acct.getPostTypes();
            MediaAccountPostTypes.PostType thisType = accttypes.getPostType(nPostType);

            MediaAccountPostTypes.PostType.PostField[] fldlist = thisType.getFields();
            JSONObject jsonObj = new JSONObject();
            String sTemp = null;

            java.util.Calendar workCal = java.util.Calendar.getInstance();

            long lPostTime = -1L;

            // Radio value 1 means delayed. The date and time are read in the user's display zone,
            // and a missing PostDate falls back to today. Any other value posts at the current
            // time.
            if ("1".equals(parms.getParameter("PostEvent")))
            {
                SaneDate saneDate = parms.getDateParameter("PostDate",new SaneDate(),locale);
                int nTemp = TimeUtils.parseTime(parms.getParameter("PostTime"));
                java.util.Calendar postCal = java.util.Calendar.getInstance(
                    java.util.TimeZone.getTimeZone(getDisplayTZ(request,sysuser)));
                postCal.set(saneDate.getYear(),saneDate.getMonth()-1,
                            saneDate.getDay(),nTemp/100,nTemp%100);
                postCal.set(java.util.Calendar.SECOND,0);
                lPostTime = postCal.getTimeInMillis();
            }
            else
            {
                lPostTime = System.currentTimeMillis();
            }
            StringBuilder errors = new StringBuilder();
            String sErrFmt;
            // Every field of the type is checked. A missing parameter is an error only for
            // required fields. A datetime becomes epoch milliseconds. Any other value is
            // length-checked and kept as a string. Values that fail are left out of the JSON.
            for (MediaAccountPostTypes.PostType.PostField f : fldlist)
            {
                sTemp = parms.getParameter(f.getName());
                if (sTemp == null)
                {
                    if (f.isRequired())
                    {
                        // The localized message receives the field's localized caption as its
                        // first argument.
                        sErrFmt = new java.text.MessageFormat(rbTemp.getString("ReqFldFldNotSupplied"))
                               .format(new Object[] {rbTemp.getString(f.getCaption())},new StringBuffer(),null).toString();
                        errors.append(sErrFmt).append("\\n\\n");
                    }
                }
                else if ("datetime".equals(f.getDataType()))
                {
                    int nHour = 0;
                    // The time input is named after the field with "_time" added, matching the
                    // inputs written by renderField. With no time, midnight is used, and name plus
                    // "_dateonly" is set to true in the JSON.
                    String sTemp2 = parms.getParameter(f.getName() + "_time");
                    if (sTemp2 == null)
                    {
                        jsonObj.put(f.getName() + "_dateonly",true);
                    }
                    else
                    {
                        nHour = TimeUtils.parseTime(sTemp2);
                    }
                    SaneDate saneDate = parms.getDateParameter(f.getName(),locale);
                    // Example: date March 5 with time "19:00" gives parseTime 1900, so the
                    // Calendar is set to March 5, 19:00:00 in the JVM's default zone, and its
                    // milliseconds are stored under the field name.
                    workCal.set(saneDate.getYear(),saneDate.getMonth()-1,
                                saneDate.getDay(),nHour/100,nHour%100);
                    workCal.set(java.util.Calendar.SECOND,0);
                    jsonObj.put(f.getName(), workCal.getTimeInMillis());
                }
                else
                {
                    // Integer.MAX_VALUE marks a field with no length limit, so the length check is
                    // skipped.
                    if (f.maxLength() == Integer.MAX_VALUE)
                    {
                        // no length limit for this field
                        jsonObj.put(f.getName(),sTemp);
                    }
                    else
                    {
                        String sFieldError = validateMaxLength(sTemp,acct,f,rbTemp);
                        if (sFieldError == null)
                        {
                            jsonObj.put(f.getName(),sTemp);
                        }
                        else
                        {
                            errors.append(sFieldError).append('\n');
                        }
                    }
                }
            }
            if (errors.length() > 0)
            {
                // continue on so the user can correct all errors at a time
                request.setAttribute("SAVE_STATUS", errors.toString());
                // The post passed on has not yet received the new type, time or content.
                // renderField shows the submitted values again because this is a POST that is not
                // Add or Delete.
                doGet(request, response, currentPost);
                return;
            }
            
            // Type and time are set only after validation has passed, so a rejected submit leaves
            // the post object unchanged in these fields.
            currentPost.post_type = thisType.getID();
            currentPost.post_time = new java.sql.Timestamp(lPostTime);

            // Post types that publish on a schedule are handed over right away
            // as long as the post time is less than 179 days out; everything
            // else is posted now only when it is already due.
            if (thisType.supportsScheduledPublish() && acct.account_type != 1)
            {
                // The limit is built from long literals because 179*24*60*60*1000 is
                // 15,465,600,000, which overflows an int. Posts further out keep whatever
                // process_flags value the post already had.
                if (lPostTime < System.currentTimeMillis()
                    + 179L *
                    24L *
                    60L *
                    60L *
                    1000L)
                {
                    currentPost.process_flags = 1;
                }
            }
            else
            {
                // Flag 1 marks a post to publish now. An immediate post has its time taken at
                // submit, a few milliseconds before this check, so the comparison holds and the
                // flag becomes 1.
                currentPost.process_flags =
                    (short) (lPostTime <= System.currentTimeMillis()
                    ? 1
                    : 0);
            }
            currentPost.post_content = jsonObj.toString();

            try
            {
                // New versus edit is decided before update(). Edits are logged before the store
                // and creations after it.
                boolean bNewPost = (currentPost.mediapost_id == 0);
                if (!bNewPost)
                {
                    sysLog.logEdit(currentPost);
                }

                currentPost.update();

                if (bNewPost)
                {
                     sysLog.logCreate(currentPost, null);
                }
                // now log the changes regardless of new or edit
                sysLog.logObjectMessage(32780,
                                        currentPost.cal_item_id,
                                        rbTemp.getString("Create") + " " +
                                        rbTemp.getString("PostsForEvent") + " " +
                                        "- " + rbTemp.getString("MediaAcct") +
                                        ": " + acct.account_name +
                                        " " + currentPost.toString());
            }
            catch (SQLException e)
            {
                // The exception and the post's dump are written to standard output before the form
                // is shown again with the error.
                System.out.println(e.toString());
                System.out.println(currentPost.dumpObject());
                request.setAttribute("SAVE_STATUS", e.toString());
                // continue on just like we are bound and determined and
                // if we retrieve this post again, it will have the new state.
                doGet(request, response, currentPost);
                return;
            }

            // An already published post is removed from the network first,
            // then posted again if it is due.
            boolean bDeleteDone = true;
            // This applies only to posts already published (post_metadata set) on accounts of type
            // 1 or 2. The stored row is updated again after the network delete.
            if (currentPost.post_metadata != null &&
                (acct.account_type == 2 ||
                 acct.account_type == 1))
            {
                // TODO: We need a way to break out this portion since we
                //       don't want to complete the post process unless the
                //       delete post process was successful.
                try
                {
                    acct.deletePost(currentPost, sysLog, rbTemp);
                    currentPost.update();
                }
                // These are just 'ok' behaviors.
                catch (FacebookException fe)
                {
                    // FacebookException codes 100 and 803 still count as a finished delete. Any
                    // other code stops the post from being published again and puts the exception
                    // text in the page alert.
                    switch (fe.getCode())
                    {
                        case 100:
                        case 803:
                            bDeleteDone = true;
                            break;
                        default:
                            bDeleteDone = false;
                            sPageAlert = fe.toString();
                            break;
                    }
                }
                catch (Exception e)
                {
                    bDeleteDone = false;
                    WebApp.log(
                        "Deleting existing post!", e);
                    if (!bDeleteDone)
                    {
                        sPageAlert = e.toString();
                    }
                }
            }
            // The post is published only when no earlier delete failed and it is flagged as due.
            // Otherwise it is only stored here.
            if (bDeleteDone && currentPost.process_flags == 1)
            {
                try
                {
                    acct.makePost(currentPost, sysLog,
                                  rbTemp);
                }
                catch (Exception e)
                {
                    // A publish failure leaves the stored post in place and shows the exception
                    // text.
                    request.setAttribute("SAVE_STATUS", e.toString());
                    doGet(request, response, currentPost);
                    return;
                }
            }
            request.setAttribute("SAVE_STATUS", sPageAlert);
        }
        // Every non-ajax route ends here. For unmatched modes, such as Add or a dropdown change,
        // this render is the only work done, with currentPost null.
        doGet(request, response, currentPost);
    }

    /**
     * Permission is a membership test: the account id must be a key of the map built from the
     * user's usable accounts.
     */
    private static boolean canUseAccount(User pmfUser, int nAccountId)
    {
        Map<Integer, MediaAccount> myAccounts = CollectionsUtil.collectionToMap(
            MediaAccount.getAuthenticatedAccountsUserCanUse(pmfUser.user_id));
        return myAccounts.containsKey(nAccountId);
    }

    /**
     * Returns null when the value is null or within the field's maximum, otherwise a formatted
     * message. The arguments are the caption key as stored, the maximum, the counted length and
     * the overage. Example: 300 characters against a maximum of 280 gives 300, 280, 20.
     */
    private static String validateMaxLength(String pmfValue,
                                            MediaAccount pmfAcct,
                                            MediaAccountPostTypes.PostType.PostField pmfField,
                                            ResourceBundle rb)
    {
        String sError = null;
        int nMaxLen = pmfField.maxLength();
        int nExceed = -1;
        if (pmfValue != null && pmfValue.length() > nMaxLen)
        {
            // For account type 3, each link counts as 22 characters. Example: with a maximum of
            // 280, a 300-character text holding one 50-character URL counts 300-50+22=272, which
            // passes. Without links it counts 300 and fails.
            if (pmfAcct.account_type == 3)
            {
                /* Links are counted with a fixed length:
                 * 1. If the length is more than the max length, then pick out
                 *    the URL and count it as 22 in length
                 * 2. if the current length minus the delta is not over the
                 *    max length, it is OKAY and continue on.
                 */
                int nMyFudge = 0;
                int nMyLinks = 0;
                // A link is a known scheme followed by non-whitespace, so each match runs to the
                // next whitespace character.
                Pattern p = Pattern.compile("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)");
                Matcher m = p.matcher(pmfValue);
                while (m.find())
                {
                    nMyLinks++;
                    nMyFudge += m.group().length();
                }
                nExceed = pmfValue.length() - nMyFudge + (22 * nMyLinks);
                if (nExceed <= nMaxLen)
                {
                    // if this is okay, then reset the value to indicated that
                    // we are okay to go!
                    nExceed = -1;
                }
            }
            else
            {
                nExceed = pmfValue.length();
            }
            if (nExceed > 0)
            {
                sError = new java.text.MessageFormat(rb.getString("MaxLengthExceeded")).format(
                    new Object[]
                    {
                        pmfField.getCaption(),
                        nMaxLen,
                        nExceed,
                        nExceed - nMaxLen
                    },new StringBuffer(),null).toString();
            }
        }
        return sError;
    }

    /**
     * The extension runs from the last dot and is lowercased, so "a.JPG" matches ".jpg".
     * binarySearch needs the array in sorted order, which the list keeps. A string with no dot, or
     * with a dot only at index 0, is not an image.
     */
    private static boolean isImageLink(String lnk)
    {
        String[] myExtensions = new String[] {".gif",".jpeg",".jpg",".png",".svg",".tif"};
        boolean bRetVal = false;
        int n = lnk.lastIndexOf('.');
        if (n > 0)
        {
            bRetVal = (java.util.Arrays.binarySearch(myExtensions, lnk.substring(n)
                .toLowerCase()) >= 0);
        }
        return bRetVal;
    }

    /**
     * Collects the candidate link URLs for an event. It always includes the event details link
     * marked with from_social=1. It adds the contact info and info URL when the whole value is a
     * link, and the iCal URL when anonymous export is enabled. It then adds non-image links found
     * in the long description and whole-link values from the XML tab data. A HashSet drops
     * duplicates and keeps no order.
     */
    private static Set<String> extractLinks(calitem event,SaneDate evDate)
    {
        Set<String> links = new HashSet<String>();
        links.add(getEventDetailsLink(event,false,evDate)+"&from_social=1");
        if (event.contact_info != null &&
            event.contact_info.matches("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)"))
        {
            links.add(event.contact_info);
        }
        if (event.add_info_url != null &&
            event.add_info_url.matches("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)"))
        {
            links.add(event.add_info_url);
        }

        if (WebApp.isFeatureEnabled(com.milator.cdaily.support.licensing.Feature.ANONYMOUS_DATA_EXPORT))
        {
            links.add(WebApp.getURLBase() + "iCal/" + event.cal_item_id + ".ics");
        }

        if (event.long_description == null)
        {
            return links;
        }
        int nFinds = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE;
        Pattern p = Pattern.compile("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)",nFinds);
        Matcher m = p.matcher(event.long_description);

        String sLnk = null;
        int n;
        while (m.find())
        {
            sLnk = m.group(0);
            if (sLnk.startsWith("\""))
            {
                sLnk = sLnk.substring(1);
            }
            if ((n = sLnk.indexOf('"')) > 0)
            {
                sLnk = sLnk.substring(0,n);
            }
            if ((n = sLnk.indexOf("<br")) > 0)
            {
                sLnk = sLnk.substring(0,n);
            }
            // Image URLs are left to SocialNetworkHelper.extractImages, which supplies the Images
            // list and the image comboboxes.
            if (!isImageLink(sLnk))
            {
                links.add(sLnk);
            }
        }
        if (event.xml_data != null)
        {
            // then also pick out any and all links that have been places in
            // other xml fields.
            Properties propsXML = event.getXMLTabData();
            // Every XML tab property is tested. Only values that are wholly a link are added, and
            // links embedded inside longer text are skipped.
            Enumeration<?> eProps = propsXML.propertyNames();
            String sKey = null;
            String sDataItem = null;
            while (eProps.hasMoreElements())
            {
                sKey = (String)eProps.nextElement();
                sDataItem = propsXML.getProperty(sKey);
                if (sDataItem != null &&
                     sDataItem.matches("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)"))
                {
                    if (!links.contains(sDataItem))
                    {
                        links.add(sDataItem);
                    }
                }
            }
        }
        return links;
    }

    /**
     * Builds the HTML for one post-type field. The starting value comes from the submitted
     * parameter on a POST that is not Add or Delete; it is empty when the parameter is present in
     * other requests. Otherwise it comes from the stored JSON, falling back to an event default:
     * the title for "caption", one of the event links for "link". Datetime inputs take their
     * values from the JSON and the event instead.
     */
    private String renderField(MediaAccountPostTypes.PostType.PostField pmfField,
                               boolean bReadOnly,
                               JSONObject jsonObject,
                               calitem event,
                               SaneDate evDate,
                               ParameterParser parms,
                               ResourceBundle rbTemp,
                               Locale locale)
    {
        StringBuilder sbTemp = new StringBuilder(256);
        String sInitialvalue = "";
        // The links are computed once here for the "link" default and computed again below for a
        // url combobox that is not an image field.
        final Set<String> myLinks = extractLinks(event,evDate);
        String sTemp2 = "";
        switch (pmfField.getName())
        {
            case "caption":
                sTemp2 = event.description;
                break;
            case "link":
                if (!myLinks.isEmpty())
                {
                    // The set has no defined order, so this picks one of its links without
                    // preferring any particular one.
                    sTemp2 = ((String[])myLinks.toArray(new String[ myLinks.size()]))[0];
                }
                break;
            default:
                break;
        }


        if (!"datetime".equals(pmfField.getInputType()))
        {
            // A present parameter on GET, Add or Delete leaves the value empty. That is how Add
            // opens with blank fields even though the old post's values were submitted with it.
            if (parms.parameterPresent(pmfField.getName()))
            {
                // person is working with the values so keep what they have
                // pre-validation, that way we can share across the various
                // options.
                HttpServletRequest req = parms.getRequest();
                String s = req.getParameter("btnSubmit");
                if (req.getMethod().equals("POST") &&
                    !rbTemp.getString("Add").equals(s) &&
                    !rbTemp.getString("Delete").equals(s) &&
                    !"DeletePost".equals(s))
                {
                    sInitialvalue = parms.getStringParameter(pmfField.getName(), "");
                }
            }
            else
            {
                if (jsonObject == null)
                {
                    sInitialvalue = sTemp2;
                }
                else
                {
                    sInitialvalue = jsonObject.optString(pmfField.getName(),sTemp2);
                }
            }
        }
        if ("text".equals(pmfField.getDataType()))
        {
            if ("textarea".equals(pmfField.getInputType()))
            {
                sbTemp.append("<textarea style=\"width: 70ex; height: 16em;\" id=\"ID")
                    .append(pmfField.getName())
                    .append("\" name=\"").append(pmfField.getName())
                    .append('\"');
                // readonly and required are exclusive, so a locked field never blocks the Add or
                // Delete buttons.
                if (bReadOnly)
                {
                    sbTemp.append(" readonly");
                }
                else if (pmfField.isRequired())
                {
                    sbTemp.append(" required");
                }
                if (pmfField.has("placeholder"))
                {
                    sbTemp.append(" placeholder=\"");
                    // The placeholder property is a resource-bundle key, so the text is localized
                    // and then HTML-encoded into the attribute.
                    htmlEncode(rbTemp.getString(pmfField.getProperty("placeholder")),sbTemp);
                    sbTemp.append('\"');
                }
                sbTemp.append('>');
                htmlEncode(sInitialvalue, sbTemp);
                sbTemp.append("</textarea>");
            }
            else if ("richtext".equals(pmfField.getInputType()))
            {
                    // The plugin names listed below depend on the editor plugin modules that doGet
                    // requests in its page script, such as AutoUrlLink, PasteFromWord and
                    // ViewSource.
                    DijitEditorAMD editor = new DijitEditorAMD(sInitialvalue, pmfField.getName());
                    editor.setLocale(locale);
                    editor.addEvent("onChange","return changeSet()");
                    editor.setAttribute("STYLE","overflow: hidden; width: 690px; height: 350px; background-color: white; ");
                    if (bReadOnly)
                    {
                        editor.setAttribute("readonly","");
                    }
                    // now add the additional properties.
                    editor.setDojoProperty("plugins","['fontName','fontSize','foreColor','hiliteColor','|',"
                        + "'unlink','createLink','insertImage','formatBlock','autourllink',"
                        + "'bold','italic','underline','strikethrough','|',"
                        + "'justifyLeft','justifyRight','justifyCenter','justifyFull','|',"
                        + "'insertHorizontalRule','insertOrderedList','insertUnorderedList','indent','outdent','viewsource','newpage',"
                        + "{name: 'pastefromword',width: '500px', height: '300px'}]"
                        );
                    sbTemp.append(editor.toString());
            }
            else
            {
                sbTemp.append("<input style=\"width: 70ex;\" type=\"text\" value=\"");
                htmlEncode(sInitialvalue, sbTemp);
                sbTemp.append("\" name=\"")
                       .append(pmfField.getName())
                       .append("\" id=\"ID")
                       .append(pmfField.getName())
                       .append('\"');
                if (pmfField.isRequired())
                {
                    sbTemp.append(" required");
                }
                sbTemp.append('>');
            }
        }
        else if ("url".equals(pmfField.getDataType()))
        {
            // Image fields (picture, icon, og:image) offer the event's images; any other url
            // combobox offers its links. A current value missing from those options is added first
            // so that it stays selectable.
            if ("combobox".equals(pmfField.getInputType()))
            {
                DijitComboBoxAMD cbx = new DijitComboBoxAMD();
                cbx.setName(pmfField.getName());
                cbx.setStyle("width: 70ex;");
                Set<String> cbOpts = null;
                // Field names are compared exactly, so another image field would receive link
                // options unless its name is added to this list.
                if ("picture".equals(pmfField.getName()) ||
                    "icon".equals(pmfField.getName()) ||
                    "og:image".equals(pmfField.getName()))
                {
                    cbOpts = SocialNetworkHelper.extractImages(event);
                }
                else
                {
                    cbOpts = extractLinks(event,evDate);
                }
                if (!StringUtil.isEmpty(sInitialvalue) &&
                    !cbOpts.contains(sInitialvalue))
                {
                    cbx.addOption(sInitialvalue);
                }
                for (String c:cbOpts)
                {
                    cbx.addOption(c);
                }
                if (pmfField.has("placeholder"))
                {
                    cbx.setAttribute("placeholder",
                        rbTemp.getString(pmfField.getProperty("placeholder")));
                }
                else
                {
                    cbx.setAttribute("placeholder",
                        rbTemp.getString("SelectValue"));
                }
                if (sInitialvalue != null &&
                    sInitialvalue.length() > 0)
                {
                    cbx.setCurrentValue(sInitialvalue);
                }
                else
                {
                    // it is important for us to have this value set as our
                    // model doesn't have any data loaded and this causes
                    // an error to the process.
                    cbx.setAttribute("value","");
                }
                if (bReadOnly)
                {
                    cbx.setAttribute("readonly","");
                }
                sbTemp.append(cbx.toString());
            }
            else
            {
                sbTemp.append("<input style=\"width: 70ex;\" type=\"url\" value=\"");
                htmlEncode(sInitialvalue, sbTemp);
                sbTemp.append("\" name=\"")
                       .append(pmfField.getName())
                       .append("\" id=\"ID")
                       .append(pmfField.getName())
                       .append('\"');
                if (pmfField.has("placeholder"))
                {
                    sbTemp.append(" placeholder=\"");
                    htmlEncode(rbTemp.getString(pmfField.getProperty("placeholder")),sbTemp);
                    sbTemp.append('\"');
                }
                if (bReadOnly)
                {
                    sbTemp.append(" readonly");
                }
                else if (pmfField.isRequired())
                {
                    sbTemp.append(" required");
                }
                sbTemp.append('>');
            }
        }
        else if ("datetime".equals(pmfField.getDataType()))
        {

                String sDateField = null;
                // The time defaults to the event's start or end time for those field names, and to
                // null for others. The date defaults to evDate. A stored value overrides both,
                // read in the JVM's default zone as doPost wrote it.
                if ("start_time".equals(pmfField.getName()))
                {
                    sDateField = event.starting_time;
                }
                else if ("end_time".equals(pmfField.getName()))
                {
                    sDateField = event.ending_time;
                }
                SaneDate dtField = new SaneDate(evDate.getJulianDate());
                if (jsonObject != null && jsonObject.has(pmfField.getName()))
                {
                    java.util.Calendar fldCal = java.util.Calendar.getInstance();
                    fldCal.setTimeInMillis(jsonObject.getLong(pmfField.getName()));
                    dtField = new SaneDate(fldCal.get(java.util.Calendar.YEAR),
                                           fldCal.get(java.util.Calendar.MONTH)+1,
                                           fldCal.get(java.util.Calendar.DAY_OF_MONTH));
                    sDateField = java.text.DateFormat.getTimeInstance(
                        java.text.DateFormat.SHORT, locale).format(fldCal.getTime());
                }
                DijitDateTextBoxAMD dtbox = new DijitDateTextBoxAMD(dtField,locale);
                dtbox.setName(pmfField.getName());

                // The "_time" suffix must match the name doPost reads the time from. Without it,
                // the field would be saved as date-only at midnight.
                DijitTimeTextBoxAMD tmbox = new DijitTimeTextBoxAMD(sDateField,locale);
                tmbox.setName(pmfField.getName()+"_time");
                tmbox.setStyle("margin-left: 2em;");
                if (bReadOnly)
                {
                    dtbox.setAttribute("readonly","");
                    tmbox.setAttribute("readonly","");
                }
                if (pmfField.has("placeholder"))
                {
                    dtbox.setAttribute("placeholder",rbTemp.getString(pmfField.getProperty("placeholder")));
                }
                //TODO: handle required
                sbTemp.append(dtbox.toString());
                sbTemp.append(tmbox.toString());
        }
        else
        {
            // A data type other than text, url or datetime aborts rendering of the whole page.
            throw new IllegalArgumentException("Unknown Field Type: "+pmfField.getDataType());
        }
        return sbTemp.toString();
    }

    /**
     * Appends one paste menu item per {field name, caption key} pair that has a non-empty value.
     * location, long_description, start and end are computed; any other name is read by
     * reflection. The text is JavaScript-escaped and then HTML-encoded, because the browser
     * decodes the attribute before the script string is parsed.
     */
    private static StringBuilder getFields(
        StringBuilder sbOut,
        calitem pmfEvent,
        SaneDate dtPlausibleStart,
        ResourceBundle rb,
        String[][] pmfFields)
    {
        int nTemp = 0;
        int nMax = pmfFields.length;
        for (nTemp=0; nTemp < nMax; nTemp++)
        {
            String[] s = pmfFields[nTemp];
            String sFldName = s[0];
            String sFldCaption = s[1];
            String sFldValue = null;

            if ("location".equals(sFldName))
            {
                if (pmfEvent.location_id != null)
                {
                    location loc = new location(pmfEvent.location_id.intValue());
                    sFldValue = loc.getCompleteLocationString();
                }
            }
            else if ("long_description".equals(sFldName))
            {
                sFldValue = pmfEvent.long_description;
                if (sFldValue != null)
                {
                    // Image tags are removed before the HTML is stripped, and the remaining text
                    // is then cut down by extractText with a limit of 256.
                    sFldValue = sFldValue.replaceAll("(?i)<img[^>]+>", "");
                    sFldValue = StringUtil.stripHTML(sFldValue);
                    sFldValue = StringUtil.extractText(sFldValue, 256);
                }
            }
            else if ("start".equals(sFldName))
            {
                StringBuilder sTemp = new StringBuilder(32);
                SaneDate dtTemp = null;
                // For events whose getType() is 3, the stored starting_date is used; otherwise the
                // date is the plausible start date that doGet passes in.
                if (pmfEvent.getType() == 3)
                {
                    dtTemp = pmfEvent.starting_date;
                }
                else
                {
                    dtTemp = new SaneDate(dtPlausibleStart.getJulianDate());
                }

                if (dtTemp!=null)
                {
                    sTemp.append(dtTemp.toString(10));
                }
                if (pmfEvent.starting_time != null)
                {
                    if (sTemp.length() > 0)
                    {
                        sTemp.append(' ');
                    }
                    sTemp.append(pmfEvent.starting_time);
                }
                sFldValue = sTemp.toString();
            }
            else if ("end".equals(sFldName))
            {
                StringBuilder sTemp = new StringBuilder(32);
                SaneDate dtTemp = null;
                // The same choice as for "start": type 3 uses ending_date, and every other type
                // reuses the plausible start date, with only the end time appended.
                if (pmfEvent.getType() == 3)
                {
                    dtTemp = pmfEvent.ending_date;
                }
                else
                {
                    dtTemp = new SaneDate(dtPlausibleStart.getJulianDate());
                }

                if (dtTemp!=null)
                {
                    sTemp.append(dtTemp.toString(10));
                }
                if (pmfEvent.ending_time != null)
                {
                    if (sTemp.length() > 0)
                    {
                        sTemp.append(' ');
                    }
                    sTemp.append(pmfEvent.ending_time);
                }
                sFldValue = sTemp.toString();
            }
            else
            {
                // any other name is read from the public field of the same name
                try
                {
                    // getField finds only public fields of calitem. For example, "contact_name"
                    // reads calitem.contact_name. A missing field prints a stack trace, leaves the
                    // value null, and so adds no item.
                    java.lang.reflect.Field f = calitem.class.getField(sFldName);
                    Object oParm = f.get(pmfEvent);
                    if (oParm != null)
                    {
                        sFldValue = oParm.toString();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace(System.err);
                }

            }

            if (!StringUtil.isEmpty(sFldValue))
            {
                sbOut.append("\n<div data-dojo-type=\"dijit/MenuItem\" data-dojo-props=\"onClick:function() { pasteText('")
                    .append(CalHelper.htmlEncode(StringUtil.escapeJavascript(sFldValue)))
                    .append("');}\">").append(rb.getString(sFldCaption))
                    .append("</div>");
            }
        }
        return sbOut;
    }
    /**
     * Builds a hidden dijit context menu attached to every text, textarea and richtext input by
     * its "ID" plus name. It holds the core event fields, then custom XML fields when that feature
     * is on, and then Images and Links submenus. Each item calls pasteText with its value.
     */
    private static String getPopupMenu(
        calitem pmfEvent, 
        SaneDate dtPlausibleStart,
        ResourceBundle rb, 
        MediaAccountPostTypes.PostType pmfCurrentPostType)
    {
        StringBuilder sbOut = new StringBuilder(4096);

        sbOut.append("<div data-dojo-type=\"dijit/Menu\" id=\"itemContextMenu\" data-dojo-props=\"targetNodeIds: [ ");

        for (MediaAccountPostTypes.PostType.PostField f : pmfCurrentPostType.getFields())
        {
            if ("textarea".equals(f.getInputType())
                || "richtext".equals(f.getInputType())
                || "text".equals(f.getInputType()))
            {
                sbOut.append("'ID").append(f.getName()).append("',");
            }
        }
        // now do a lot of searching of the calendar item for links,
        // images, etc.

        sbOut.setLength(sbOut.length() - 1);
        // The character removed just before this is the comma after the last target id. For
        // example, 'IDcaption','IDmessage', becomes 'IDcaption','IDmessage'.
        sbOut.append(" ]\" style=\"display: none;\">");

        String[][] sCoreFields = 
        {
            {"description", "Title"},
            {"start", "Start"},
            {"end", "End"},
            {"contact_name", "Contact"},
            {"contact_info", "ContactInfo"},
            {"add_info_url", "URL"},
            {"location", "Location"},
            {"long_description", "Description"}
        };

        getFields(sbOut, pmfEvent, dtPlausibleStart,rb, sCoreFields);
        
        if (WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS) &&
            pmfEvent.xml_data != null)
        {
            // Custom fields are described by the calendar's tabs. Each tab's XML lists fields with
            // a Name and a Caption, and the Name is looked up in the event's XML tab data.
            List<com.milator.cdaily.business.caltabs> lTabs =
                com.milator.cdaily.business.caltabs.getItemsForCalendar(pmfEvent.calendar_id);
            
            StringBuilder sbOut2 = new StringBuilder(1024);
            
            // because we can't relay on more than one tab having the same
            // or to have the fields to add a unique-unique ID per tab, we should just output these
            // and make sure that we only show one.
            Set<String> sgOutputNames = new HashSet<String>();
            
            Properties pCalData = pmfEvent.getXMLTabData();
            int nTemp = 0;
            if (pCalData != null && lTabs != null)
            {
                caltabs tab = null;
                XMLInputTab inptab = null;
                List<?> inputFields = null;
                Node nFld = null;
                String sOutpName = null;
                String sCaption = null;
                String sOutpValue = null;
                
                for (nTemp = 0; pCalData != null && lTabs != null && nTemp < lTabs.size(); nTemp++)
                {
                    tab = (caltabs)lTabs.get(nTemp);
                    inptab = new XMLInputTab(tab.xml_doc);
                    inputFields = inptab.getFields(Boolean.TRUE);
                    for (int i = 0; i < inputFields.size(); i++)
                    {
                        nFld = (Node)inputFields.get(i);
                        sCaption = XMLBase.getNodeText(XMLBase.getElementNode(nFld, "Caption"));
                        
                        // this one has the tag data in it to iterate thru.
                        sOutpName = XMLBase.getNodeText(XMLBase.getElementNode(nFld, "Name"));
                        
                        // if the data matches the type...
                        sOutpValue = pCalData.getProperty(sOutpName);
                        // The same field name can appear on several tabs; only its first
                        // occurrence becomes a menu item, so the menu shows no duplicates.
                        if (sOutpValue != null && !sgOutputNames.contains(sOutpName))
                        {
                            sgOutputNames.add(sOutpName);
                            sbOut2.append("\n<div data-dojo-type=\"dijit/MenuItem\" data-dojo-props=\"onClick:function() { pasteText('")
                                .append(CalHelper.htmlEncode(StringUtil.escapeJavascript(sOutpValue)))
                                .append("');}\">").append(sCaption)
                                .append("</div>");
                        }
                    }
                }
            
                // A separator and the custom items are added only when at least one custom field
                // had a value.
                if (sbOut2.length() > 0)
                {
                    sbOut.append("\n<div data-dojo-type=\"dijit/MenuSeparator\"></div>");
                    sbOut.append(sbOut2);
                }
            }
        }

        sbOut.append("\n<div data-dojo-type=\"dijit/MenuSeparator\"></div>");

        String sCaptionTemp = null;
        Set<String> sgItems = null;
        // Pass 0 builds the Images submenu and pass 1 the Links submenu. An empty set skips its
        // submenu, and the submenu ids become submenuImages and submenuLinks.
        for (int n = 0; n < 2; n++)
        {
            if (n == 0)
            {
                sCaptionTemp = "Images";
                sgItems = SocialNetworkHelper.extractImages(pmfEvent);
            }
            else
            {
                sCaptionTemp = "Links";
                sgItems = extractLinks(pmfEvent,dtPlausibleStart);
            }
            if (sgItems.isEmpty())
            {
                continue;
            }
            sbOut.append("<div data-dojo-type=\"dijit/PopupMenuItem\">")
                 .append("<span>").append(rb.getString(sCaptionTemp)).append("</span>")
                 .append("<div data-dojo-type=\"dijit/Menu\" id=\"submenu").append(sCaptionTemp).append("\">");

            for (String sLink : sgItems)
            {
                sbOut.append("<div data-dojo-type=\"dijit/MenuItem\" "
                    + "data-dojo-props=\"onClick:function() { pasteText('").append(CalHelper.htmlEncode(StringUtil.escapeJavascript(sLink))).append("');}\">");
                htmlEncode(sLink, sbOut);
                sbOut.append("</div>");
            }
            sbOut.append("</div></div>");
        }
        sbOut.append("</div>\n");
        return sbOut.toString();
    }

    /**
     * Writes a table of the event's posts, or an empty string when it has none. Each row can carry
     * an edit or view link, a delete icon and a status icon, followed by the account, type, two
     * formatted times and a posted marker. The post being shown in the form gets no edit or delete
     * icon.
     */
    private static String writeCurrentPosts(int nId, int nMediaPostIdActive,
                                            User sysUser,
                                            HttpServletRequest request,
                                            ResourceBundle rb,
                                            Locale locale)
    {

        List<MediaAccountPost> list = MediaAccountPost.getItemsForEvent(nId);
        if (list.isEmpty())
        {
            return "";
        }
        
        StringBuilder sbOut = new StringBuilder(4096);
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, locale);
        df.setTimeZone(java.util.TimeZone.getTimeZone(getDisplayTZ(request,sysUser)));

        sbOut.append("<table class=\"WrappedForm Padded\"><thead>")
             .append("<caption>").append(rb.getString("PostsForEvent")).append("</caption>")
             .append("<tr><th colspan=3>&nbsp</th>")
             .append("<th scope=col>").append(rb.getString("Account")).append("</th>")
             .append("<th scope=col>").append(rb.getString("PostType")).append("</th>")
             .append("<th scope=col>").append(rb.getString("PostDate")).append("</th>")
             .append("<th scope=col>").append(rb.getString("PublishDate")).append("</th>")
             .append("<th scope=col>").append(rb.getString("Posted")).append("</th>")
             .append("</tr></thead><tbody>");

        // All accounts are loaded so that every post shows its account name, while the user's
        // usable accounts decide which rows get edit and delete actions.
        Map<Integer, MediaAccount> mapAccounts = CollectionsUtil.collectionToMap(
            MediaAccount.getItems());
        Map<Integer, MediaAccount> myAccounts = CollectionsUtil.collectionToMap(
            MediaAccount.getAuthenticatedAccountsUserCanUse(sysUser.user_id));
            
        MediaAccount acct = null;
        // Post types are looked up once per account type, and every account of that type shares
        // the cached result.
        Map<Integer, MediaAccountPostTypes> postTypeCache = 
            new HashMap<Integer, MediaAccountPostTypes>();
            
        MediaAccountPostTypes cacheItem = null;
            
        for (MediaAccountPost mpost : list)
        {
            acct = mapAccounts.get(mpost.mediaaccount_id);
            cacheItem = postTypeCache.get(acct.account_type);
            if (cacheItem == null)
            {
                cacheItem = acct.getPostTypes();
                postTypeCache.put(acct.account_type,cacheItem);
            }
            MediaAccountPostTypes.PostType pm = cacheItem.getPostType(mpost.post_type);
            // A post whose type is no longer known to its account type is left out of the table
            // entirely.
            if (pm == null)
            {
                continue;
            }
            sbOut.append("\n<tr id=\"IDMediaPost" +  mpost.mediapost_id + "\"><td style=\"padding: 0px;\">");
            if (mpost.mediapost_id != nMediaPostIdActive )
            {
                if (myAccounts.containsKey(acct.account_id))
                {
                    // Edit and view use the same URL. doGet then shows the form readonly when the
                    // type cannot edit the post.
                    if (mpost.actually_posted == null || pm.supportsEdit(mpost))
                    {
                        sbOut.append(CSSIcons.getLinkIcon("edit",
                            "SocialMediaPost.html?mediapost_id=" + mpost.mediapost_id,
                            rb.getString("Edit"),
                            "CSSIconSmall"));
                    }
                    else
                    {
                        sbOut.append(CSSIcons.getLinkIcon("list",
                            "SocialMediaPost.html?mediapost_id=" + mpost.mediapost_id,
                            rb.getString("View"),
                            "CSSIconSmall"));
                    }
                }
            }
            sbOut.append("</td><td style=\"padding: 0px;\">");
            // The delete rule matches the one doGet applies to its Delete button: never published,
            // or a published post whose type supports delete, on an account the user may use.
            if (mpost.mediapost_id != nMediaPostIdActive
                && (mpost.actually_posted == null ||
                    pm.supportsDelete(mpost))
                && myAccounts.containsKey(acct.account_id))
            {
                sbOut.append(CSSIcons.getIcon("delete_x","deletePost("+mpost.mediapost_id+");",
                    rb.getString("Delete"),
                    "CSSIconSmall"));
            }
            sbOut.append("</td><td style=\"padding: 0px;\">");
            // TODO: in the future, this will be the anchor tag that displays the
            // the status.
            if (pm.supportsStatus() && mpost.actually_posted != null)
            {
                // The status icon is added without an action.
                sbOut.append(CSSIcons.getIcon("list",null,
                    rb.getString("Status"),
                    "CSSIconSmall"));
            }
            // Both times are formatted with the SHORT date and time style in the user's display
            // zone. The publish column is empty until the post has actually been published.
            sbOut.append("</td><td>").append(acct.account_name)
                 .append("</td><td>").append(rb.getString(pm.getName()))
                 .append("</td><td>").append((mpost.actually_posted==null?"":df.format(mpost.actually_posted)))
                 .append("</td><td>").append(df.format(mpost.post_time))
                 .append("</td><td>");
            if (mpost.actually_posted == null)
            {
                sbOut.append("&nbsp;");
            }
            else
            {
                sbOut.append(rb.getString("Yes"));
            }
            sbOut.append("</td></tr>");
        }
        sbOut.append("</tbody></table>");
        return sbOut.toString();
    }
}
