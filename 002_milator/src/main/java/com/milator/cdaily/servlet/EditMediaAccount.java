/*
 * Serves the page that creates, edits, deletes and connects social media accounts, and handles its
 * form posts and the login round trip through Facebook or Twitter. doGet renders the form for one
 * MediaAccount, taken from the passed object, the account_id parameter, a one-shot AccountID
 * session attribute, or the first account the user may edit. doPost checks permissions, runs the
 * delete, logout, login-callback or save action, then renders the page again through doGet with
 * any error text. Login takes two requests: execFacebookLogin or execTwitterLogin stores a random
 * hex key in the session and redirects away with a return URL carrying access_token=yes. The
 * returned page's script copies that value into the form and submits it, and doPost then sends the
 * request to processFacebookLogin or processTwitterLogin, which exchange the session key for a
 * token and save it.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.db.CircularReferenceException;
import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitFilteringSelectAMD;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.MediaAccountType;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.facebook.FacebookAPI;
import com.milator.facebook.FacebookException;
import com.milator.facebook.FacebookPage;
import com.milator.facebook.FacebookToken;
import com.milator.facebook.FacebookUser;
import com.milator.twitter.TwitterAPI;
import com.milator.twitter.TwitterException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class EditMediaAccount extends CalServlet {
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        // Passes no error text and no preloaded account, so the account is resolved from the
        // request, the session or the user's editable list.
        doGet(request, response, null, null);
    }

    /**
     * A non-null currentObject is rendered as given, which lets doPost show posted or freshly
     * authenticated values. A non-null strErrorMsg goes into the notice dialog.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response,
                      String strErrorMsg, MediaAccount currentObject)
            throws java.io.IOException, ServletException {
        // Ends the request when no user is returned, before any page output is written.
        User user = getUser(request, response);
        if (user == null) {
            return;
        }
        Locale locale = getNegotiatedLocale(request);
        ResourceBundle localRes = getResourceBundle(locale);
        ParameterParser pp = new ParameterParser(request, "UTF-8");
        PrintWriter out = getPrintWriter(request, response);
        Logger logger = new Logger(user, localRes);
        setContentType(response);
        setNoCache(response);
        HttpSession session = request.getSession();
        // Only the exact parameter value "-1" marks a new account, so a missing account_id does
        // not count as new.
        boolean newObj = "-1".equals(pp.getParameter("account_id"));
        if (currentObject == null) {
            if (newObj) {
                currentObject = new MediaAccount();
            } else {
                Integer sAccountID = null;
                // Reading and removing the attribute under the session lock consumes the stored
                // AccountID once, so two concurrent requests in one session cannot both pick it
                // up.
                synchronized (session) {
                    sAccountID = (Integer) session.getAttribute("AccountID");
                    if (sAccountID != null) {
                        session.removeAttribute("AccountID");
                    }
                }
                // The account_id parameter wins, the consumed session value is only the fallback,
                // and -1 is used when neither exists. For example, with no parameter and a session
                // AccountID of 7, account 7 is loaded.
                currentObject = new MediaAccount(pp.getIntParameter("account_id",
                        sAccountID == null ? -1 : sAccountID));
            }
        }
        // Edit permission is only checked for stored accounts (id > 0); a new or unresolved
        // account reaches the form without this check.
        if (currentObject.account_id > 0 && !user.checkSecurity(32783, currentObject.account_id,
                "tok_Edit")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (pp.parameterHasValue("error_description")) {
            addPageAlert(pp.getStringParameter("error_description"));
        }
        MessageFormat mf = new MessageFormat(localRes.getString("EditMediaAccount"));
        // Both flags later decide whether the delete and add icons are shown and whether their
        // buttons are disabled.
        boolean bCanDelete = currentObject.account_id > 0 && user.checkSecurity(32783, currentObject.account_id,
                "tok_Delete");
        boolean bCanAdd = user.checkSecurity(32783, -1,
                "tok_Add");
        DijitFilteringSelectAMD lsbAccount = new DijitFilteringSelectAMD();
        lsbAccount.setStyle("width: 55ex;");
        // The pattern wraps the typed text in wildcards, so the selector matches it anywhere in an
        // account name.
        lsbAccount.setDojoProperty("queryExpr", "*${0}*");
        lsbAccount.addEvent("onchange", "changeAccount();");
        // Despite its name, users holds the accounts this user has the tok_Edit token for; they
        // become the selector's options.
        List<MediaAccount> users = MediaAccount.getItemsUserHasTokenFor(user.user_id,
                "tok_Edit");
        lsbAccount.addAll(users);
        // The name becomes "Selectedaccount_id". The label and the changeAccount script refer to
        // the widget as IDSelectedaccount_id, so all three must change together.
        lsbAccount.setName("Selected" + "account_id");
        DropdownMaker accountTypeMaker = new DropdownMaker();
        accountTypeMaker.setName("account_type");
        // A stored account is preselected. With no editable accounts, or on an explicit new
        // request, a placeholder is shown instead. Otherwise the first editable account replaces
        // currentObject, so a bare visit opens that account.
        if (currentObject.account_id > 0) {
            lsbAccount.setCurrentValue(currentObject.account_id);
        } else if (users.isEmpty()) {
            lsbAccount.setAttribute("value", localRes.getString("SelectValue"));
            lsbAccount.setAttribute("placeHolder", localRes.getString("SelectValue"));
        } else if (newObj) {
            lsbAccount.setAttribute("value", localRes.getString("SelectValue"));
            lsbAccount.setAttribute("placeHolder", localRes.getString("SelectValue"));
        } else {
            currentObject = users.get(0);
            lsbAccount.setCurrentValue(currentObject.account_id);
        }
        // The account name is HTML-encoded here because title is later written into the page
        // unescaped.
        Object[] oServiceDate = {htmlEncode(currentObject.account_name)};
        StringBuffer sbServiceDate = mf.format(oServiceDate, new StringBuffer(), null);
        String title = sbServiceDate.toString();
        out.println(getHtml5Tag(localRes.getLocale().getLanguage()) + getHeadBlock(title,
                getDijitCSS()));
        out.println(getBodyTag("plain", "onload=\"registerChangeHandler(document.frmEAccount,'" +
                localRes.getString("FormNavWarning") + "');\""));
        out.println(getInternalHeader(locale, localRes));
        out.println("<BR><BR><BR>");
        out.println(getDijitScriptAMD(locale, "dijit/registry", "dijit/form/FilteringSelect",
                "dijit/Dialog"));
        out.println(getScriptTags("formchange.js", "popWindows.js", "manage-security-popper.js"));
        out.println("<script type=\"text/javascript\">");
        // Reloads the page for the chosen account; selecting 12 navigates to
        // EditMediaAccount.html?account_id=12.
        out.println("function changeAccount(){ var ele=dijit.registry.byId('IDSelected" +
                        "account_id" + "'), id=ele.get('value');  " +
                        "window.location='" +
                        "EditMediaAccount.html?" + "account_id" + "='+id;}"
        );
        out.println("function popDeleteConfirm() { dijit.registry.byId('DeleteDialog').show(); return false; }");
        out.println("function confirmLogout() {");
        out.println("\treturn confirm('Are you sure?');");
        out.println("}");
        // After the login redirect the URL carries access_token=. The script takes what follows it
        // up to the next '&' and submits the form.
        out.println("require([\"dojo/ready\"], function(ready) {");
        out.println("\tready(function(){");
        out.println("\t\tvar s=window.location.href; console.log(s+' indexOf='+s.indexOf('access_token='));");
        out.println("\t\tif (s.indexOf('access_token=')>0) {");
        // 13 is the length of "access_token=". For "...?access_token=yes&account_id=5" the first
        // cut gives "yes&account_id=5" and the '&' cut gives "yes".
        out.println("\t\t\ts=s.substring(s.indexOf('access_token=')+13);");
        out.println("\t\t\tif (s.indexOf('&')>0) { s=s.substring(0,s.indexOf('&')); }");
        out.println("\t\t\tconsole.log('s='+s);");
        // Putting the value in the hidden field and clicking save turns the callback into a POST,
        // which doPost detects through access_token.
        out.println("\t\t\tdocument.frmEAccount.access_token.value=s;");
        out.println("\t\t\tdocument.getElementById('IDbtnSaveChanges').click();");
        out.println("\t\t} else { console.log(s); }");
        out.println("\t});");
        out.println("});");
        out.println("</script>");
        // Action buttons post their localized labels as btnSubmit, so actions are told apart by
        // comparing against the same bundle strings.
        if (localRes.getString("Test").equals(pp.getParameter("btnSubmit"))) {
            try {
                // A failed check is thrown so that the catch below reports it like any other
                // error, as a page alert showing the exception text.
                if (!currentObject.testAuthentication()) {
                    throw new IllegalStateException(localRes.getString("NotAuthenticated"));
                }
                StringBuilder sbMsg = new StringBuilder(localRes.getString("Success"));
                getAccountInfo(currentObject, localRes, sbMsg);
                // The test result is recorded in the account's log before it is shown.
                logger.logObjectMessage(currentObject, "Account Test: \n\n" + sbMsg.toString());
                out.println(addPageAlert(sbMsg.toString()));
            } catch (Exception e) {
                out.println(addPageAlert(e.toString()));
            }
        }
        out.println("<FORM Name=frmEAccount Method=Post ACTION=\"EditMediaAccount.html\">");
        out.println("<input type=hidden name=access_token>");
        out.println("<input type=hidden name=" + "authenticated" + " value=\"" + (currentObject.authenticated ? "1" : "0") + "\">");
        // This carries the id to doPost, which treats any value below 1 as a new account.
        out.println("<INPUT TYPE=Hidden name=\"account_id\" Value=\"" + currentObject.account_id + "\">");
        out.println(getMessageDialog(strErrorMsg, localRes.getString("Notice")));
        // Type options come from MediaAccountType, and each label is looked up in the bundle by
        // the type's type_name.
        for (MediaAccountType mediaAccountType : MediaAccountType.getItems()) {
            accountTypeMaker.addOption(mediaAccountType.accounttype_id, localRes.getString(mediaAccountType.type_name));
        }
        accountTypeMaker.setCurrentValue(currentObject.account_type);

        out.println("<TABLE BORDER=1 Class=FormWrapper>" +
                        "<TR><TH><LABEL FOR=IDSelectedaccount_id>" + localRes.getString("Account") + "</LABEL></TH><TD>" + lsbAccount.toString() + "</TD></TR>" +
                        "<TR><TD COLSPAN=2>&nbsp;</TD></TR>" +
                        "<TR><TH Class=Title COLSPAN=2>" + title + "<DIV Class=IconContainer>");
        // The header icons only click the buttons written further down, so those buttons must keep
        // the ids IDbtnSaveChanges, IDbtnManageSecurity, IDbtnDelete and IDbtnAddAccount.
        out.println(CSSIcons.getIcon("save", "document.getElementById('IDbtnSaveChanges').click()", localRes.getString("Save")));
        boolean bCanManageSecurity = currentObject.account_id > 0 && user.checkSecurity(32783, currentObject.account_id,
                "tok_ManageSecurity");
        if (bCanManageSecurity)
            out.println(CSSIcons.getIcon("lock", "document.getElementById('IDbtnManageSecurity').click();", localRes.getString("ManageSecurity")));
        if (bCanDelete)
            out.println(CSSIcons.getIcon("delete_x", "document.getElementById('IDbtnDelete').click();", localRes.getString("Delete")));
        if (bCanAdd)
            out.println(CSSIcons.getIcon("new", "document.getElementById('IDbtnAddAccount').click();", localRes.getString("Add")));
        out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.SOCIAL_NETWORK_INTEGRATION, localRes));
        out.println(getCssHelpLink("EditMediaAccount.htm", CSSIcons.ICONSIZE_NORMAL, localRes));
        out.println("</DIV></TH></TR>" +
                        "<TR><TD COLSPAN=2>"
        );
        out.println("<TABLE CLASS=WrappedForm>");
        if (currentObject.account_id > 0) {
            out.println("<TR><TH SCOPE=row>" + localRes.getString("ID") + "</TH><TD>" + currentObject.account_id + "</TD></TR>");
        }
        // MAXLENGTH follows the account_name column's display size, with 80 as the default passed
        // in.
        out.println("<TR><TH><LABEL FOR=txtAccountName>" + localRes.getString("Name") + "</LABEL></TH>" +
                        "<TD><Input AUTOFOCUS REQUIRED Class=WideInput ID=txtAccountName Name=" + "account_name" + " type=Text Size=70 " +
                        "Value=\"" + htmlEncode(MHUtil.NVL(currentObject.account_name)) + "\" " +
                        "MAXLENGTH=\"" + currentObject.getColumnDisplaySize("account_name", 80) + "\"></TD></TR>");
        if (currentObject.authenticated) {  // disable account_type pulldown; POSTs don't have disabled items.
            accountTypeMaker.setAttribute("disabled", "");
            // Renaming the disabled select keeps its name out of the posted field list; the hidden
            // input below takes over the account_type name.
            accountTypeMaker.setName("IDaccount_type_unused");
        }
        // For an authenticated account, the hidden input posts the stored type so that
        // setObjectFieldsFromRequest still receives a value while the type cannot be changed.
        out.println("<TR><TH><LABEL FOR=IDaccount_type>" + localRes.getString("Type") + "</LABEL></TH><TD>" + accountTypeMaker.toString() +
                        (currentObject.authenticated ? "<input type=hidden name=account_type value=\"" + currentObject.account_type + "\">" : "") +
                        "</TD></TR>"
        );
        // Only type 2 gets a page selector. Its options are listed only once the account is
        // authenticated, so an unauthenticated account shows an empty list.
        if (currentObject.account_type == 2) {
            DropdownMaker pageMaker = new DropdownMaker();
            pageMaker.setName("FacebookPage");
            if (currentObject.authenticated) {
                for (FacebookPage facebookPage : currentObject.getFacebookUser().getPages()) {
                    pageMaker.addOption(facebookPage.getID(), facebookPage.getName());
                }
            }
            FacebookPage fbp = currentObject.getFacebookPage();
            if (fbp != null) {
                pageMaker.setCurrentValue(fbp.getID());
            }
            out.println("<TR><TH><LABEL FOR=IDFacebookPage>" + localRes.getString("Page") + "</LABEL></TH><TD>" + pageMaker.toString() + "</TD></TR>");
        }
        // The Logout and Test buttons appear only for an authenticated account, and Login only for
        // one that is not; all three post their label as btnSubmit.
        out.println("<tr><th>" + localRes.getString("Status") + "</th><td>" + localRes.getString(currentObject.authenticated ? "Authenticated" : "NotAuthenticated"));
        if (currentObject.authenticated) {
            // Type 2 skips the "authenticated as" text here because the page selector above
            // already identifies it.
            if (currentObject.account_type != 2) {
                out.println(" - " + getAccountInfo(currentObject, localRes, new StringBuilder()).toString() + "<br><br>");
            }
            out.println("<input style=\"margin-left: 2em;\" type=submit name=btnSubmit VALUE=\"" + localRes.getString("Logout") + "\">");
            out.println("<input style=\"margin-left: 2em;\" type=submit name=btnSubmit VALUE=\"" + localRes.getString("Test") + "\">");
        } else {
            out.println("<input style=\"margin-left: 2em;\" type=submit name=btnSubmit VALUE=\"" + localRes.getString("Login") + "\">");
        }
        out.println("</td></tr>");
        // For a stored account, the first log entry returned for it is shown with its time and a
        // link that opens the audit trail popup.
        if (currentObject.account_id > 0) {
            List<LogEntry> listLastActivity =
                    LogEntry.getEntriesForObject(32783,
                            currentObject.account_id);
            if (!listLastActivity.isEmpty()) {
                DateFormat df = WebApp.getDateTimeFormat(DateFormat.LONG, DateFormat.LONG, locale);
                // The time is shown in the display time zone resolved for this request and user,
                // not the server's zone.
                df.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request, user)));
                LogEntry lastEntry = listLastActivity.get(0);
                out.println(("<TR><TH SCOPE=\"row\">" + localRes.getString("LastUpdated") + "</TH><TD>") +
                        df.format(lastEntry.twhen) + " - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries(" + 32783 + "," + currentObject.account_id + ");\">" +
                        localRes.getString("AuditTrail") +
                        "</A></TD></TR>");
            }
        }
        out.println("</TABLE>");
        out.println("</TD></TR>");
        out.println("<TR><TH Class=Controls COLSPAN=2><INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  " +
                        "ACCESSKEY=\"" + localRes.getString("SaveAccessKey") + "\" VALUE=\"" + localRes.getString("SaveChanges") + "\">"
        );
        if (bCanManageSecurity) {
            out.println("<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity(" + Integer.toString(32783) + "," +
                    Integer.toString(currentObject.account_id) +
                    ");\" VALUE=\"" + localRes.getString("ManageSecurity") + "\">");
        }
        // formnovalidate lets Delete bypass the required name field. Because the onClick returns
        // popDeleteConfirm's false, the click itself does not submit; it opens the DeleteDialog
        // instead.
        out.println("&nbsp;<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\"" +
                localRes.getString("Delete") + "\" onClick=\"return popDeleteConfirm();\""
                + (bCanDelete ? "" : " DISABLED") + ">");
        // Navigating with account_id=-1 is the exact value doGet treats as a new account.
        out.println("&nbsp;<INPUT ID=IDbtnAddAccount onclick=\"window.location='EditMediaAccount.html?account_id=-1';\" TYPE=\"button\" " +
                "NAME=\"btnSubmit\" VALUE=\"" + localRes.getString("Add")
                + "\"" + (bCanAdd ? "" : " DISABLED") + ">");
        out.println("</TH></TR>");
        String strSiteHelp = getSiteHelp(request, locale);
        if (strSiteHelp != null && strSiteHelp.length() > 0)
            out.println("<TR><TD>" + strSiteHelp + "</TD></TR>");
        out.println("</TABLE>");
        out.println(UserMenu.getMenuJS(request.getSession(), localRes, user));
        out.println("</FORM>");
        // SAVE_STATUS is set by doPost after a successful save when the user's preference asks for
        // it.
        out.println(getSaveMsg(request, (String) request.getAttribute("SAVE_STATUS")));
        Map<String, Object> others = new HashMap<String, Object>();
        // The current account is handed to the tour as "Object", and the tour's text gets the
        // localized type name.
        others.put("Object", currentObject);
        Tour tour = getTour(request.getSession(), user, others);
        if (tour != null) {
            ExtensibleResourceBundle rb = new ExtensibleResourceBundle(localRes);
            rb.setString("ObjectTypeName", localRes.getString("SocialMediaAccount"));
            out.println(tour.toString(rb));
        }
        out.println("</BODY></HTML>");
        out.close();
    }

    /**
     * Uses the session "key" written by execTwitterLogin to fetch the token, then marks the
     * account authenticated and saves it. It returns null on success or the exception text on a
     * Twitter or SQL failure; IOException reaches the caller.
     */
    private String processTwitterLogin(MediaAccount currentObject, HttpServletRequest request) throws IOException {
        String strError = null;
        try {
            currentObject.serializeTwitterToken(TwitterAPI.retrieveToken((String) request.getSession().getAttribute("key")));
            currentObject.authenticated = true;
            currentObject.update();
        } catch (TwitterException te) {
            strError = te.toString();
        } catch (SQLException se) {
            strError = se.toString();
        }
        return strError;
    }

    /**
     * Asks the login proxy for the token registered under the session key that execFacebookLogin
     * stored. A token is read from the response only on HTTP 200 without an error marker;
     * otherwise the raw response body is returned as the error text.
     */
    private String processFacebookLogin(MediaAccount currentObject, HttpServletRequest request) throws IOException {
        FormHttpURLConnection fhuc = new FormHttpURLConnection(FacebookAPI.getFacebookLoginProxy());
        fhuc.setHtmlEncodeValues(false);
        // Certificate errors from the proxy are not ignored, so a TLS failure surfaces as an
        // exception from the request.
        fhuc.setIgnoreSSLErrors(false);
        fhuc.addFieldValue("key", (String) request.getSession().getAttribute("key"));
        fhuc.addFieldValue("RequestType", "RetrieveToken");
        int retval = fhuc.sendRequest();
        String strResult = fhuc.getResponseBody();
        fhuc.disconnect();
        if (retval == HttpURLConnection.HTTP_OK && strResult.indexOf("error") <= 0) {
            String strError = null;
            JSONObject jsonObjectUnverifiedToken = new JSONObject(strResult); // this response is the unverified token we need to verify with facebook and convert to long lived.
            FacebookToken token = new FacebookToken(jsonObjectUnverifiedToken.getString("access_token"));
            try {
                // The short-lived token is exchanged for a long-lived one before anything is
                // stored. A failure here or while reading any page's token data skips
                // serializeFacebook and update, so the account stays unchanged.
                token.convertToLongLived();
                FacebookUser facebookUser = new FacebookUser(token);
                for (FacebookPage facebookPage : facebookUser.getPages()) {
                    facebookPage.getToken()
                            .getData(); // we're not saving the pages yet, but I'd like to know that we can get the data without an exception.
                }
                currentObject.serializeFacebook(facebookUser, token);
                currentObject.authenticated = true;
                currentObject.update();
            } catch (FacebookException fe) {
                strError = fe.toString();
            } catch (SQLException se) {
                strError = se.toString();
            }
            return strError;    // return the error that the token could not be extended and was not saved.
        } else {
            return strResult;
        }
    }

    /**
     * The order matters: feature check, permission checks, delete, logout, login callback, field
     * update and save, then Login redirect or page render. Each early return ends the request at
     * that step.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
        User user = getUser(request, response);
        if (user == null) {
            return;
        }
        ParameterParser pp = new ParameterParser(request, "UTF-8");
        String strError = null;
        int nObjectID = pp.getIntParameter("account_id", -1);
        ResourceBundle localRes = getResourceBundle(getNegotiatedLocale(request));
        Logger logger = new Logger(user, localRes);
        String action = pp.getParameter("btnSubmit");
        boolean bIsNewObject = nObjectID < 1;
        // Without the feature, the error is kept and both the action and the new-account flag are
        // cleared, so the request falls to the final branch and renders a blank form showing the
        // message.
        if (!WebApp.isFeatureAvailable(Feature.SOCIAL_MEDIA)) {
            strError = getFeatureRequiredMessage(localRes, Feature.SOCIAL_MEDIA, user);
            bIsNewObject = false;
            action = null;
        }
        if (bIsNewObject && !user.checkSecurity(32783, -1, "tok_Add")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // A posted id of -1, or a post with no action, skips every action and renders a blank new
        // form. Other ids, including 0, go through the actions below.
        if (action != null && nObjectID != -1) {
            if (nObjectID > 0 && !user.checkSecurity(32783, nObjectID,
                    "tok_Edit")) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            MediaAccount currentObject = new MediaAccount(nObjectID);
            // Delete needs its own token on top of tok_Edit. The account loaded before deletion is
            // what gets logged, so its name and id are still available after the row is gone.
            if (localRes.getString("Delete").equals(action)) {
                if (!user.checkSecurity(32783, nObjectID, "tok_Delete")) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                try {
                    MediaAccount.delete(nObjectID);
                    WebApp.manageSocialMediaThread();
                    logger.logDelete(currentObject).
                            logLocal(localRes.getString("ObjectDeleted"), new Object[]{candidatetokens.getTypeName(32783),
                                    currentObject.toString(), currentObject.account_id});
                    // After a delete the page is reloaded without an id, so doGet opens the first
                    // account the user may still edit.
                    response.sendRedirect("EditMediaAccount.html");
                    return;
                } catch (SQLException se) {
                    strError = sqlExceptionToMessage(se, localRes.getString("SQLErrRIGeneric"), localRes);
                }
            }
            // Logout uses the stored credentials: types 1 and 2 go to Facebook, type 3 to Twitter,
            // and any other type is only logged.
            if (localRes.getString("Logout").equals(action)) {
                switch (currentObject.account_type) {
                    case 1:
                    case 2:
                        FacebookAPI.logoutOfFacebook(currentObject);
                        break;
                    case 3:
                        TwitterAPI.logout(currentObject, logger);
                        break;
                }
                logger.logObjectMessage(currentObject, "Operator Logged Account Out");
            }
            // Type 3 goes through the Twitter exchange and every other type through Facebook. The
            // page is rendered at once, skipping the field update and save below, because both
            // process methods already save the account.
            if (pp.parameterHasValue("access_token")) { // redirected here after login; need to convert the key into a token and store it.
                try {
                    switch (currentObject.account_type) {
                        case 3:
                            strError = processTwitterLogin(currentObject, request);
                            break;
                        default: // FACEBOOK
                            strError = processFacebookLogin(currentObject, request);
                            break;
                    }
                    WebApp.manageSocialMediaThread();
                } catch (IOException ioe) {
                    strError = ioe.toString();
                }
                doGet(request, response, strError, currentObject);
                return;

            }
            if (!localRes.getString("Logout").equals(action))    // when logging out, we use the saved values to log out
                setObjectFieldsFromRequest(request, currentObject, pp);
            // The posted page id is matched against the authenticated user's pages; an id with no
            // match leaves the stored page as it was.
            if (currentObject.authenticated) {
                if (currentObject.account_type == 2) {
                    if (pp.parameterHasValue("FacebookPage")) {
                        String strPageID = pp.getStringParameter("FacebookPage");
                        for (FacebookPage facebookPage : currentObject.getFacebookUser().getPages()) {
                            if (strPageID.equals(facebookPage.getID())) {
                                currentObject.setFacebookPage(facebookPage);
                                break;
                            }
                        }
                    }
                }
            }
            try {
                if (WebApp.checkSafety(currentObject, user)) {
                    // bCreate is taken before update(), because a new account only gets its id
                    // during update. The edit is logged only for a stored account and only when
                    // dumpModifiedFields reports changes.
                    boolean bCreate = currentObject.account_id <= 0;
                    if (!bCreate && !StringUtil.isEmpty(currentObject.dumpModifiedFields())) {
                        logger.logEdit(currentObject);
                    }
                    currentObject.update();
                    if (bCreate) {
                        // A new account gets creator and group default permissions. In
                        // MinimalSecurityMode the public user also gets entity permissions, but
                        // only when its id is above 0.
                        objectsecurity.setCreatorDefaultPermissions(32783, currentObject.account_id, user);
                        objectsecurity.setGroupDefaultPermissions(32783, currentObject.account_id, user.user_id);
                        if (WebApp.getBooleanProperty("MinimalSecurityMode")) {
                            int nPublicUserID = WebApp.getPublicUserID(request);
                            if (nPublicUserID > 0)
                                objectsecurity.setEntityPermissions(2, nPublicUserID, 32783, currentObject.account_id, false);
                        }
                        logger.logCreate(currentObject, null);
                    }
                    // The "saved" notice is requested only when user preference 2 is set, and
                    // never for the Test action.
                    if (user.isPrefSet(2) && !localRes.getString("Test").equals(action))
                        request.setAttribute("SAVE_STATUS", "OK");
                }
            } catch (SQLException se) {
                // A circular reference as the cause gets its own message; any other SQL failure
                // gets the generic conversion.
                if (se.getCause() instanceof CircularReferenceException)
                    strError = sqlExceptionToMessage(se, localRes.getString("SQLErrCircularReference"), localRes);
                else
                    strError = sqlExceptionToMessage(se, null, localRes);
            }
            // Login runs after the save, so a new account already has its id when the return URL
            // is built with account_id. Types 1 and 2 use Facebook, type 3 Twitter, and any other
            // type throws.
            if (localRes.getString("Login").equals(action)) {
                switch (currentObject.account_type) {
                    case 1:
                    case 2:
                        execFacebookLogin(currentObject, request, response);
                        return;
                    case 3:
                        try {
                            execTwitterLogin(currentObject, request, response);
                        } catch (TwitterException te) {
                            // A Twitter failure renders the form again with the exception text
                            // instead of redirecting.
                            doGet(request, response, te.toString(), currentObject);
                        }
                        return;
                    default:
                        throw new IllegalStateException("Unhandled type for media account.");
                }
            }
            // Every path that reaches this point, including after a failed delete or save, renders
            // the form with strError.
            WebApp.manageSocialMediaThread();
            doGet(request, response, strError, currentObject);
        } else /* New Object */ {
            MediaAccount currentObject = new MediaAccount();
            doGet(request, response, strError, currentObject);
        }
    }

    /**
     * Registers a fresh random key with the login proxy, together with the return URL, and keeps
     * the key in the session for processFacebookLogin. On HTTP 200 the browser is redirected to
     * the login URL built from the proxy's redirect_uri. On any other status the body is only
     * printed to standard output and no redirect is sent.
     */
    public void execFacebookLogin(MediaAccount currentObject,
                                  HttpServletRequest request, HttpServletResponse response) throws IOException {
        byte[] key = new byte[20];
        WebApp.getRandomBytes(key);
        String strKey = StringUtil.convertToHex(key);
        request.getSession().setAttribute("key", strKey);
        String strProxyURL = FacebookAPI.getFacebookLoginProxy();
        FormHttpURLConnection fhuc = new FormHttpURLConnection(strProxyURL);
        fhuc.setHtmlEncodeValues(false);
        fhuc.setIgnoreSSLErrors(false);
        fhuc.addFieldValue("key", strKey);
        if (currentObject.account_type == 2)
            fhuc.addFieldValue("page", "1");    // get login allowances for page management.
        // The return URL carries access_token=yes and the account id, which is what the page's
        // load script and doPost look for when the user comes back.
        fhuc.addFieldValue("my_redirect_uri", WebApp.getURLBase(request) + "EditMediaAccount.html?" +
                "access_token=yes&" +
                "account_id" + "=" + currentObject.account_id);
        fhuc.addFieldValue("RequestType", "RegisterKey");
        int retval = fhuc.sendRequest();
        String strResult = fhuc.getResponseBody();
        fhuc.disconnect();
        if (retval == HttpURLConnection.HTTP_OK) {
            JSONObject jsonObject = new JSONObject(strResult);
            response.sendRedirect(FacebookAPI.getLoginURL(jsonObject.getString("redirect_uri")));
        } else {
            System.out.println("Error logging in. Result=" + strResult);
        }
    }

    /**
     * Stores a fresh random key in the session for processTwitterLogin, starts the login with the
     * same kind of return URL as the Facebook flow, and redirects to the login_redirect_uri it
     * gets back.
     */
    public void execTwitterLogin(MediaAccount currentObject,
                                 HttpServletRequest request, HttpServletResponse response) throws IOException, TwitterException {
        byte[] key = new byte[20];
        WebApp.getRandomBytes(key);
        String strKey = StringUtil.convertToHex(key);
        request.getSession().setAttribute("key", strKey);
        JSONObject result = TwitterAPI.initiateLoginProcess(strKey, WebApp.getURLBase(request) + "EditMediaAccount.html?" +
                "access_token=yes&" +
                "account_id" + "=" + currentObject.account_id);
        response.sendRedirect(result.getString("login_redirect_uri")); // redirect to Twitter's authentication page.
    }

    /**
     * Appends "authenticated as" text to sb and returns the same builder. The name is taken from
     * the Facebook page first, then the Facebook user, then auth_data. For auth_data, token.user
     * is preferred over a top-level user, and its name field over the whole object. For example,
     * {"token":{"user":{"name":"N"}}} yields N. If there is no user, the whole JSON is shown.
     */
    private StringBuilder getAccountInfo(MediaAccount currentObject, ResourceBundle localRes, StringBuilder sb) {
        MessageFormat mf = new MessageFormat(localRes.getString("AuthenticatedAs"));
        Object[] values = null;
        if (currentObject.getFacebookPage() != null) {
            FacebookPage fbp = currentObject.getFacebookPage();
            values = new Object[]{fbp.getName()};
        } else if (currentObject.getFacebookUser() != null) {
            FacebookUser fbu = currentObject.getFacebookUser();
            values = new Object[]{fbu.getName()};
        } else if (currentObject.auth_data != null) {
            try {
                JSONObject jsonObject = new JSONObject(currentObject.auth_data);
                JSONObject jsonObjectUser = null;
                if (jsonObject.has("token")) {
                    JSONObject jsonObjectToken = jsonObject.getJSONObject("token");
                    if (jsonObjectToken.has("user")) {
                        jsonObjectUser = jsonObjectToken.getJSONObject("user");
                    }
                }
                if (jsonObjectUser == null && jsonObject.has("user")) {
                    jsonObjectUser = jsonObject.getJSONObject("user");
                }
                if (jsonObjectUser == null) {
                    values = new Object[]{jsonObject.toString()};
                } else if (jsonObjectUser.has("name")) {
                    values = new Object[]{jsonObjectUser.getString("name")};
                } else {
                    values = new Object[]{jsonObjectUser.toString()};
                }
            } catch (Exception e) {
                WebApp.log("Testing Authentication!", e);
            }
        }
        if (values != null) {
            // Two newlines separate the account text from whatever sb already holds, such as the
            // "Success" text added for the Test action.
            sb.append("\n\n").append(mf.format(values, new StringBuffer(), null).toString());
        }
        return sb;
    }
}
