package com.milator.cdaily.servlet;

import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.WebBizObj;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcegroup;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.misc.TutorialHelper;
import com.milator.cdaily.support.sorting.StringSortHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ManageSecurityWizard.java -- Permission setting wizard servlet.
 * <p>
 * The security model used by this package revolves around a hierarchy of
 * relationships:
 * <p>
 * Entity --> Permission --> Object
 */

public class ManageSecurityWizard extends CalServlet {
   private static final int PAGE_START = 1;
   private static final int PAGE_SEL_ENTITIES = 1;
   private static final int PAGE_SEL_OBJTYPE = 2;
   private static final int PAGE_SEL_PERMS = 3;
   private static final int PAGE_LAST = PAGE_SEL_PERMS;

   /**
    * doGet - process web get for this servlet.
    *
    * @param request
    *           servlet request
    * @param response
    *           servlet response
    *
    * @throws IOException
    *            general i/o problem
    */
   @Override
   public void doGet(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      doGet(request, response, null);
   } // end doGet

   /**
    * doGet - process web-get for this servlet. this variation provides for
    * printing a message at the time of the form being displayed.
    *
    * @param request
    *           servlet request
    * @param response
    *           servlet response
    * @param strMessage
    *           if not null, message to display
    *
    * @throws IOException
    *            general i/o problem
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response,
                     String strMessage) throws IOException {
      User usrLoggedOnDude = getUser(request, response);
      if (usrLoggedOnDude == null) {
         return;
      } // end if

      final Locale myLocale = getNegotiatedLocale(request);

      final ResourceBundle rsb = getResourceBundle(myLocale);
      final PrintWriter pw = getPrintWriter(request, response);
      final ParameterParser pp = new ParameterParser(request, "UTF-8");
      int nPageNumber = pp.getIntParameter("pageNumber", PAGE_START);
      boolean bAddRequest = (nPageNumber == PAGE_LAST && pp.parameterEquals(
                                 "btnSubmit", rsb.getString("Finish")));

      setContentType(response);
      setNoCache(response);

      // write html header
      //
      pw.println(getHtml5Tag(rsb.getLocale().getLanguage())
                 + getHeadBlock(rsb.getString("ManageSecurityWizard"), getDijitCSS()) + getBodyTag("plain"));
      pw.println(super.getDijitScriptAMD(myLocale, "dijit/Dialog"));
      pw.println(getInternalHeader(myLocale, rsb));
      pw.println("<BR><BR>");

      if (pp.parameterEquals("btnSubmit", rsb.getString("Next"))) {
         switch (nPageNumber) {
            case PAGE_SEL_ENTITIES:
               if (pp.getParameter("entity_set") != null) {
                  nPageNumber++;
               } // end if
               break;
            case PAGE_SEL_OBJTYPE:
               if (pp.getParameter("object_set") != null) {
                  nPageNumber++;
               } // end if
               break;
            default:
               nPageNumber++;
         } // end switch
      } else if (pp.parameterEquals("btnSubmit", rsb.getString("Previous")))
         nPageNumber--;
      if (nPageNumber < PAGE_START) {
         nPageNumber = PAGE_START;
      } // end if
      if (nPageNumber > PAGE_LAST) {
         nPageNumber = PAGE_LAST;
      } // end if

      pw.println("<SCRIPT TYPE=\"text/JavaScript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");

      pw.println("<FORM NAME=frmWizard METHOD=POST ACTION=\"ManageSecurityWizard.html\">");
      pw.println("<INPUT TYPE=HIDDEN NAME=pageNumber VALUE=\"" + (
                    bAddRequest ? Integer.toString(PAGE_START) : Integer
                    .toString(nPageNumber)) + "\">");
      pw.println("<INPUT ID=IDrefresh_form NAME=\"refresh_form\" TYPE=HIDDEN VALUE=\"0\">");
      if ((!this.isPostRequest(request) || nPageNumber != PAGE_LAST
               || !pp.parameterEquals("btnSubmit", rsb.getString("Finish")))) {
         pw.println(getHiddenFields(nPageNumber, request));
      } // end if
      pw.println(getMessageDialog(strMessage, rsb.getString("Notice")));
      MessageFormat mf = new MessageFormat(rsb.getString("StepXofN"));

      TutorialHelper.Tutorial t = pp.getIntParameter("ddObjectType", 32768)
                   == 32768 ? TutorialHelper.Tutorial.PERMISSION_SECURITY_PART1
                   : TutorialHelper.Tutorial.PERMISSION_SECURITY_PART2;
      pw.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + CSSIcons.getIcon("wizard", null, null) + " "
                 + rsb.getString("ManageSecurityWizard") + " - "
                 + mf.format(
                    new Object[] { Integer.toString(nPageNumber),
                                   Integer.toString(PAGE_LAST) },
                    new StringBuffer(), null).toString()
                 + "<DIV Class=IconContainer>" + TutorialHelper.getTutorialLink(t, rsb) +
                 // html help link
                 getCssHelpLink("ManageSecurityWizard.htm", CSSIcons.ICONSIZE_NORMAL, rsb)
                 + "</DIV></TH></TR><TR><TD Class=Wizard>");
      pw.println("<TABLE Class=WrappedForm>");
      pw.println("<TR><TD>");
      switch (nPageNumber) {
         case PAGE_SEL_ENTITIES:
            getEntitySelection(request, myLocale, rsb, pw);
            break;
         case PAGE_SEL_OBJTYPE:
            getObjectTypeSelection(pp, usrLoggedOnDude, rsb, pw);
            pw.println("<BR>");
            getObjectSelection(request, pp, usrLoggedOnDude, myLocale, rsb, pw);
            break;
         case PAGE_SEL_PERMS:
            getPermissionSelection(request, pp, rsb, pw);
            break;
      }
      pw.println("</TD></TR></TABLE></TD></TR><TR><TH Class=Controls>");
      pw.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""
                 + rsb.getString("Previous") + "\""
                 + (nPageNumber == PAGE_START ? " DISABLED" : "") + ">&nbsp;&nbsp;");
      pw.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""
                 + rsb.getString("Next") + "\""
                 + (nPageNumber == PAGE_LAST ? " DISABLED" : "") + ">&nbsp;&nbsp;");
      pw.println("<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""
                 + rsb.getString("Finish") + "\""
                 + (nPageNumber == PAGE_LAST ? "" : " DISABLED") + ">");
      pw.println("</TH></TR></TABLE>");
      pw.println("</FORM>");

      // output menu related javascript
      //
      pw.println(UserMenu.getMenuJS(request.getSession(), rsb, usrLoggedOnDude));

      // output site help link
      //
      pw.println(getSiteHelp(request, myLocale));

      pw.println("</BODY></HTML>");
      pw.close();
   } // end doGet

   /**
    * getParameterMaps - process request method parameters and build a HashMap
    * of Maps describing parameter values. The outer HashMap is keyed by
    * parameter name, while the inner HashMap is keyed by pareamter value. This
    * massaging is done in order to make it easier to match values later
    * without having to use multiple string tokenizers.
    *
    * @param request
    *           servlet request
    *
    * @return HashMap of Maps - see above
    */
   private static HashMap getParameterMaps(HttpServletRequest request) {
      // enumerate through all parameters
      //
      Enumeration en = request.getParameterNames();
      HashMap hmParameters = new HashMap();
      while (en.hasMoreElements()) {
         // get next parameter name
         //
         String strParameterName = (String) en.nextElement();

         // place this into the set/map that we return
         //
         HashMap hmValues = (HashMap) hmParameters.get(strParameterName);
         if (hmValues == null) {
            hmValues = new HashMap();
            hmParameters.put(strParameterName, hmValues);
         } // end if

         // get the value(s)
         //
         String[] strValues = request.getParameterValues(strParameterName);
         if (strValues.length == 1) {
            strValues = request.getParameter(strParameterName).split(",");
         }

         // iterate through the values and place them into the hash map
         // as keys for lookups.
         //
         for (int idx = 0; idx < strValues.length; idx++) {
            hmValues.put(strParameterName + "=" + strValues[idx],
                         strValues[idx]);
         } // end for
      } // end while

      return hmParameters;
   } // end getParameterMaps

   /**
    * getHiddenFields - create hidden fields required for wizard steps during
    * the midst of the wizard.
    *
    * @param nPageNumber
    *           page number we are on
    * @param request
    *           servlet request
    *
    * @return string of hidden fields
    */
   private static String getHiddenFields(int nPageNumber,
                                         HttpServletRequest request) {
      // buffer to build return results
      final StringBuffer sbResult = new StringBuffer(1024);

      // this is the table containing the various lists of set
      // by page. it is used to construct other, non-visible
      // parameters on each page.
      //
      final String[][] HIDDEN_FIELDS = { { null }, { "entity_set" },
                                         { "ddObjectType", "object_set" },
                                         { "permission_set" } };

      // wrap the request parameters
      //
      final ParameterParser pp = new ParameterParser(request, "UTF-8");

      // loop through all pages
      //
      for (int i = PAGE_START; i <= PAGE_LAST; i++) {
         // if not this page
         //
         if (i != nPageNumber) {
            // loop through all of the various values in this array.

            for (int j = 0; j < HIDDEN_FIELDS[i].length; j++) {
               // get the values of this parameter as one combined string.
               //
               String strValues = pp.getIdsAsString(HIDDEN_FIELDS[i][j]);
               if (strValues != null) {
                  sbResult.append("<INPUT TYPE=HIDDEN NAME=\"").append(
                     HIDDEN_FIELDS[i][j]).append("\" VALUE=\"").append(
                     strValues).append("\">\n");
               } // end if
            } // end for
         } // end if
      } // end for

      return sbResult.toString();
   } // end getHiddenFields

   /**
    * getTypeSuffix - get a suffix based on the object type we are looking at.
    *
    * @param nObjType
    *           object type integer
    * @return String having the suffix
    */
   static String getTypeSuffix(int nObjType) {
      String strSuffix;
      switch (nObjType) {
         case 32768:
            strSuffix = ".calendar";
            break;
         case 32772:
            strSuffix = ".itemtype";
            break;
         case 32771:
            strSuffix = ".resource";
            break;
         case 32776:
            strSuffix = ".resourcegroup";
            break;
         case 32770:
            strSuffix = ".resourcetype";
            break;
         case 32784:
            strSuffix = ".location";
            break;
         default:
            strSuffix = "";
      } // end switch
      return strSuffix;
   } // end getTypeSuffix

   /**
    * getPermissionSelection - display the permissions list to the user. the
    * users options vary based on the object type.
    * <p>
    * <b>Note:</b> although we need to show a little hierarchy on the calendar
    * screen, we should not do this with other objects.
    *
    * @param request
    *           servlet request
    * @param pp
    *           parameter parser
    * @param rsb
    *           resource bundle
    * @param pw
    *           print writer
    */
   private static void getPermissionSelection(HttpServletRequest request,
         ParameterParser pp, ResourceBundle rsb, PrintWriter pw) {
      int nObjectType = pp.getIntParameter("ddObjectType", 32768);
      String strTypeSuffix = getTypeSuffix(nObjectType);

      Vector vTokens = candidatetokens.getByObjTypeId(nObjectType);
      ArrayList vColumnizedTokens = new ArrayList(vTokens.size());
      StringBuffer sbResult = new StringBuffer(1024);

      // get parameter maps
      //
      HashMap hmParameters = getParameterMaps(request);

      // if we have some currently selected permissions, then we should
      // depict that on the page.
      //
      HashMap hmValues = (HashMap) hmParameters.get("permission_set");

      // if we are not looking at the third page (where the user selects
      // all of the permissions) then we are going to go ahead and
      // select the default assignments. that is what we do here.
      //
      boolean bPageThree = "3".equals(request.getParameter("pageNumber"));
      if (hmValues == null || hmValues.isEmpty()) {
         hmValues = new HashMap();
         if (!bPageThree) {
            for (int i = 0; i < vTokens.size(); i++) {
               candidatetokens token = (candidatetokens) vTokens.elementAt(i);
               if (token.is_default != 0) {
                  hmValues.put(token.token, token.token);
               } // end if
            } // end for
         } // end if
      } // end if

      if (nObjectType == 32768) {
         // this is the calendar version. we need to iterate through this
         // to lay out the class table.
         //
         String[][] CALENDAR_PERMISSIONS = {
                                              { "Viewing", "0", "tok_View" },
                                              { "AddingEvents", "0", "tok_Use" },
                                              { "AddingEvents", "0",
                                                "tok_AssignItemStyle" },
                                              { "Approvers", "0",
                                                "tok_Approve" },
                                              { "Approvers", "1",
                                                "tok_OwnApproved" },
                                              { "NonApprovers", "0",
                                                "tok_DefaultApproved" },
                                              { "NonApprovers", "0",
                                                "tok_RevokeOnEdit" },
                                              { "NonApprovers", "0",
                                                "tok_MailOnAdd" },
                                              { "NonApprovers", "0",
                                                "tok_MailOnEdit" },
                                              { "EditingEvents", "0",
                                                "tok_EditOthersItems" },
                                              { "ManagingThisCalendar", "0",
                                                "tok_Include" },
                                              { "ManagingThisCalendar", "0",
                                                "tok_Edit" },
                                              { "ManagingThisCalendar", "0",
                                                "tok_ManageSecurity" },
                                              { "ManagingThisCalendar", "0",
                                                "tok_Delete" } };
         sbResult.append("<DL>\n");

         String strCurrentSection = null;
         for (int i = 0; i < CALENDAR_PERMISSIONS.length; i++) {
            if (strCurrentSection == null
                  || !strCurrentSection.equals(CALENDAR_PERMISSIONS[i][0])) {
               if (strCurrentSection != null) {
                  sbResult.append("</TABLE>");
               }
               strCurrentSection = CALENDAR_PERMISSIONS[i][0];
               sbResult.append("\n<DT STYLE=\"padding-top: 15px; font-weight: bold;\">").append(
                  rsb.getString(CALENDAR_PERMISSIONS[i][0])).append(
                     "\n<DD>").append("<TABLE>");
            } // end if

            // now, based on tge current row. prepare it.
            //
            boolean bIndent = "1".equals(CALENDAR_PERMISSIONS[i][1]);
            sbResult.append("<TR><TD style=\"vertical-align: top;\">");
            if (bIndent) {
               sbResult.append("&nbsp;</TD><TD style=\"vertical-align: top;\">");
            } // end if

            sbResult.append(
               "<INPUT TYPE=CheckBox Name=\"permission_set\" ID=\"idToken").append(
                  CALENDAR_PERMISSIONS[i][2]);
            if (bIndent) {
               sbResult.append("\" STYLE=\"margin-left: 20px;");
            } // end if
            sbResult.append("\" Value=\"").append(CALENDAR_PERMISSIONS[i][2]).append(
               '\"');
            if (hmValues.containsValue(CALENDAR_PERMISSIONS[i][2])) {
               sbResult.append(" CHECKED");
            } // end if
            sbResult.append("></TD>").append("<TD");

            if (!bIndent) {
               sbResult.append(" COLSPAN=2");
            } // end if

            sbResult.append("><LABEL FOR=idToken").append(
                  CALENDAR_PERMISSIONS[i][2]).append('>');
            try {
               sbResult.append(rsb.getString(CALENDAR_PERMISSIONS[i][2]
                                             + strTypeSuffix));
            } catch (MissingResourceException mre) {
               sbResult.append(rsb.getString(CALENDAR_PERMISSIONS[i][2]));
            } // end catch

            sbResult.append("</LABEL></TD>").append("</TR>");
         } // end for
         sbResult.append("</TABLE>").append("</DL>");
      } else {
         for (int i = 0; i < vTokens.size(); i++) {
            candidatetokens token = (candidatetokens) vTokens.elementAt(i);
            StringBuffer sbRow = new StringBuffer(512);
            sbRow.append(
               "<TD style=\"vertical-align: top;\"><INPUT ID=idToken").append(
                  token.token).append(
                     " TYPE=CHECKBOX NAME=\"permission_set\" VALUE=\"").append(
                        token.token).append('\"');

            if (hmValues.containsValue(token.token)) {
               sbRow.append(" CHECKED");
            } // end if
            sbRow.append("><LABEL FOR=idToken").append(token.token).append(
               '>');
            try {
               sbRow.append(rsb.getString(token.token + strTypeSuffix));
            } catch (MissingResourceException mre) {
               sbRow.append(rsb.getString(token.token));
            } // end catch
            sbRow.append("</LABEL></TD>");
            vColumnizedTokens.add(sbRow.toString());
         } // end for
         sbResult = columnizeTableCells(vColumnizedTokens,
               "<TH>" + rsb.getString("Permission") + "</TH>", 2, 1,
               new StringBuffer());
         sbResult.insert(0, "<BR><BR><TABLE>");
         sbResult.append("</TABLE><BR><BR>");
      } // end else

      pw.println(rsb.getString("WizMsgSecurityStep3"));
      pw.println(sbResult);
   } // end getPermissionSelection

   /**
    * getObjectSelection - select particular objects that the user desires.
    *
    * @param request
    *           servlet request
    * @param pp
    *           parameter parser
    * @param usrLoggedOnDude
    *           logged on user
    * @param myLocale
    *           locale
    * @param rsb
    *           resource bundle
    * @param pw
    *           print writer
    */
   private static void getObjectSelection(HttpServletRequest request,
                                          ParameterParser pp, User usrLoggedOnDude, Locale myLocale,
                                          ResourceBundle rsb, PrintWriter pw) {
      int nObjectType = pp.getIntParameter("ddObjectType", 32768);

      String strLeftLabel = "AvailableItems";
      String strRightLabel = "SelectedItems";

      Vector vAllItems;
      switch (nObjectType) {
         case 32768:
            // get objects for the user
            //
            strLeftLabel = "AvailableCalendars";
            strRightLabel = "SelectedCalendars";
            vAllItems = calendar.getCalendarsUserHasTokenFor(
                           usrLoggedOnDude.user_id, "tok_ManageSecurity");
            break;
         case 32772:
            // get objects for the user
            //
            strLeftLabel = "AvailableItemTypes";
            strRightLabel = "SelectedItemTypes";
            vAllItems = calitemtypes.getItemsUserHasTokenFor(
                           usrLoggedOnDude.user_id, "tok_ManageSecurity");
            break;
         case 32771:
            // get objects for the user
            //
            strLeftLabel = "AvailableResources";
            strRightLabel = "SelectedResources";
            vAllItems = resource.getItemsUserHasTokenFor(
                           usrLoggedOnDude.user_id, "tok_ManageSecurity",
                           Boolean.TRUE);
            Collections.sort(vAllItems);
            break;
         case 32776:
            // get objects for the user
            //
            vAllItems = resourcegroup.getItemsUserHasTokenFor(
                           usrLoggedOnDude.user_id, "tok_ManageSecurity");
            break;
         case 32770:
            // get objects for the user
            //
            vAllItems = resourcetype.getItemsUserHasTokenFor(
                           usrLoggedOnDude.user_id, "tok_ManageSecurity");
            break;
         case 32784:
            // get objects for the user
            //
            vAllItems = location.getItemsUserHasTokenFor(
                           usrLoggedOnDude.user_id, "tok_ManageSecurity");
            break;
         case 32773:
            // get objects for the user
            //
            strLeftLabel = "AvailableUsers";
            strRightLabel = "SelectedUsers";
            vAllItems = User.getItemsUserHasTokenFor(usrLoggedOnDude.user_id,
                        "tok_ManageSecurity");
            break;
         case 32774:
            // get objects for the user
            //
            strLeftLabel = "AvailableGroups";
            strRightLabel = "SelectedGroups";
            vAllItems = groups.getItemsUserHasTokenFor(
                           usrLoggedOnDude.user_id, "tok_ManageSecurity");
            break;
         default:
            vAllItems = new Vector();
      } // end switch

      // get parameter maps
      //
      HashMap hmParameters = getParameterMaps(request);

      // objects already in the submitted set are shown as selected.
      //
      HashMap hmValues = (HashMap) hmParameters.get("object_set");
      if (hmValues == null) {
         hmValues = new HashMap();
      } // end if

      // if it happens that we have only one item in the incoming
      // list, then we automatically select it. if not, then
      // we remove the items currently in the set from the list
      // of items to be displayed.
      //
      Vector vSelectedItems = new Vector();
      if (vAllItems.size() == 1) {
         vSelectedItems.addAll(vAllItems);
      } else {
         for (int i = 0; i < vAllItems.size(); i++) {
            IntegerKeyObject hkeyItem = (IntegerKeyObject) vAllItems.elementAt(i);

            // check to see if this item exists in the hash map of values.
            //
            if (hmValues.containsValue(Integer.toString(hkeyItem.getKey()))) {
               vSelectedItems.add(hkeyItem);
            } // end if
         } // end for
      } // end else

      // remove all selected items from the left.
      //
      vAllItems.removeAll(vSelectedItems);

      AdaptiveMover adMover = new AdaptiveMover();
      adMover.setName("object_set");
      adMover.setAvailableItemsLabel(rsb.getString(strLeftLabel));
      adMover.setSelectedItemsLabel(rsb.getString(strRightLabel));
      adMover.setUserAgent(request.getHeader("User-Agent"));
      if (nObjectType == 32771) {
         setupResourceMover(adMover, vAllItems, vSelectedItems, myLocale);
      } else {
         adMover.addAvailableItems(vAllItems);
         adMover.addSelectedItems(vSelectedItems);
      } // end else

      pw.println(rsb.getString("WizMsgSecurityStep2b") + "<BR><BR>");
      pw.println(adMover.toString());
   } // end getObjectSelection

   /**
    * sortList - take an incoming list of vector of resource objects and sort
    * them by type description and then by name within type.
    * <p>
    * Note: The sort keys are lower-cased using the given locale.
    *
    * @param vOriginalList
    *           original vector
    * @param myLocale
    *           locale from user
    *
    * @return list of resource objects
    */
   private static List<resource> sortList(Vector vOriginalList, Locale myLocale) {

      // convert the vector into a list to assist in the sort.
      //
      List<StringSortHelper> lstListToServe = new ArrayList<StringSortHelper>(vOriginalList.size());
      for (int i = 0; i < vOriginalList.size(); i++) {
         resource crsNext = (resource) vOriginalList.elementAt(i);
         lstListToServe.add(new StringSortHelper(
                               (crsNext.type_description + " " + crsNext.resource_name)
                               .toLowerCase(myLocale), crsNext));
      } // end for

      // need to sort list.
      //
      Collections.sort(lstListToServe);

      // now, iterate through the list in order, developing the
      // final list of resource objects
      //
      List<resource> alResult = new ArrayList<resource>(lstListToServe.size());
      for (StringSortHelper strNext : lstListToServe) {
         alResult.add((resource) strNext.getValue());
      } // end for

      return alResult;
   } // end sortList

   /**
    * addResourcesToMover - the adaptive mover is capable of grouping. we want
    * to make sure that this is done for resources. we want to make sure that
    * the list is sorted by type and then the name, with a group label for
    * each type.
    *
    * @param adMover
    *           adapitive mover
    * @param vOriginalList
    *           list of resources to add
    * @param myLocale
    *           user's locale
    * @param bSelected
    *           true to add to the selected list, false for the available list
    */
   private static void addResourcesToMover(AdaptiveMover adMover,
                                           Vector vOriginalList, Locale myLocale, boolean bSelected) {
      String strPopularType = null;

      // get the list of resources in TYPE / NAME order.
      //
      List<resource> lstResources = sortList(vOriginalList, myLocale);
      for (resource rscNext : lstResources) {
         // see if we need to pick up a new group
         //
         if (!rscNext.type_description.equals(strPopularType)) {
            adMover.setGroupLabel(rscNext.type_description);
            strPopularType = rscNext.type_description;
         } // end if

         // get the object and add to the correct list.
         //
         if (bSelected) {
            adMover.addSelectedItem(rscNext);
         } else {
            adMover.addAvailableItem(rscNext);
         } // end else
      } // end for
   } // end addResourcesToMover

   /**
    * setupResourceMover -- simple wrapper method to the AddResourcesToMover.
    *
    * @param adMover
    *           adaptive mover
    * @param vAvailableItems
    *           list of available items
    * @param vSelectedItems
    *           list of selected items
    * @param myLocale
    *           user's locale
    */
   private static void setupResourceMover(AdaptiveMover adMover,
                                          Vector vAvailableItems, Vector vSelectedItems, Locale myLocale) {
      addResourcesToMover(adMover, vAvailableItems, myLocale, false);
      addResourcesToMover(adMover, vSelectedItems, myLocale, true);
   } // end setupResourceMover

   /**
    * getEntitySelection - present the first page to the user, which allows
    * them to select from a list of users and/or groups.
    *
    * @param request
    *           servlet request
    * @param myLocale
    *           user's locale
    * @param rsb
    *           resource bundle
    * @param pw
    *           print writer
    */
   private static void getEntitySelection(HttpServletRequest request,
                                          Locale myLocale, ResourceBundle rsb, PrintWriter pw) {
      // create a new adaptive mover object. this is the object that does
      // all of the hard work for the list on the left and right.
      //
      AdaptiveMover adUserMover = new AdaptiveMover();
      adUserMover.setName("entity_set");
      adUserMover.setUserAgent(request.getHeader("User-Agent"));

      adUserMover.setAvailableItemsLabel(rsb.getString("AvailableUsersOrGroups"));
      adUserMover.setSelectedItemsLabel(rsb.getString("SelectedUsersOrGroups"));
      adUserMover.setSize(10);

      // get parameter maps
      //
      HashMap hmParameters = getParameterMaps(request);

      // if we have some current people in the list, then we should
      // depict that on the page.
      //
      HashMap hmValues = (HashMap) hmParameters.get("entity_set");
      if (hmValues == null) {
         hmValues = new HashMap();
      } // end if

      // iterate through all of the items. we are going to call this
      // twice. 0 == groups, 1 == users
      //
      for (int nCurrent = 0; nCurrent < 2; nCurrent++) {
         // within each iteration, we populate the vector
         // with the actual list of things.
         //
         Vector vAllItems;
         String strEntityType;
         String strEntityLabel;
         if (nCurrent == 0) {
            // do group stuff.
            //
            strEntityType = "G_";
            vAllItems = groups.getItems();
            strEntityLabel = "Groups";
         } else {
            // do user stuff. users are fetched ordered by full name
            // and then user name.
            //
            strEntityType = "U_";
            vAllItems = User.getItems(null, "full_name,user_name");
            strEntityLabel = "Users";
         } // end else

         // vector of items already chosen.
         //
         Vector vSelectedItems = new Vector();
         StringSortHelper.iSort(vSelectedItems, myLocale);

         // move the items currently in the set over to the
         // selected list.
         //
         for (int i = 0; i < vAllItems.size(); i++) {
            IntegerKeyObject hkeyItem = (IntegerKeyObject) vAllItems.elementAt(i);

            // check to see if this item exists in the hash map of values.
            //
            if (hmValues.containsValue(strEntityType
                                       + Integer.toString(hkeyItem.getKey()))) {
               vSelectedItems.add(hkeyItem);
            } // end if
         } // end for

         // remove all selected items from the left.
         //
         vAllItems.removeAll(vSelectedItems);

         // add these pieces to the adaptive mover object for layout.
         //
         adUserMover.setGroupLabel(strEntityLabel);
         adUserMover.addAvailableItems(strEntityType, vAllItems);
         adUserMover.addSelectedItems(strEntityType, vSelectedItems);
      } // end for

      pw.println(rsb.getString("WizMsgSecurityStep1") + "<BR><BR>");
      pw.println(adUserMover.toString());
   } // end getEntitySelection

   /**
    * getObjectTypeSelection -- depict the object types to the user. this is a
    * fairly straightforward operation. only object types for which the user
    * holds tok_ManageSecurity on some instance are listed.
    * <p>
    * The list of items is pulled out of the view table.
    *
    * @param pp
    *           parameter parser
    * @param usrLoggedOnDude
    *           logged on user
    * @param rsb
    *           resouce bundle
    * @param pw
    *           print writer
    */
   private static void getObjectTypeSelection(ParameterParser pp,
         User usrLoggedOnDude, ResourceBundle rsb, PrintWriter pw) {

      HashMap hmUniqueItems = new HashMap(63);
      Vector vUniqueTypes = new Vector(16);

      // enumerate all of the assignments that the user has.

      Vector vPermissions = vobjectusers.getInstancesUserHasTokenFor(
                        usrLoggedOnDude.user_id, -1,
                        "tok_ManageSecurity");

      // get the enumeration for the query results
      //
      Enumeration en = vPermissions.elements();

      int nCurrentObjectType = pp.getIntParameter("ddObjectType", 32768);

      // iterate through the enumeration, saving the unique object types
      //
      while (en.hasMoreElements()) {
         vobjectusers vouNext = (vobjectusers) en.nextElement();
         if (!hmUniqueItems.containsKey(vouNext.type_name)) {
            hmUniqueItems.put(vouNext.type_name,
                              Integer.valueOf(vouNext.secured_obj_type));
            vUniqueTypes.add(vouNext.type_name);
         } // end if
      } // end while

      // now we sort the type names.
      //
      Collections.sort(vUniqueTypes);

      // get the enumeration for the list of permitted types
      //
      en = vUniqueTypes.elements();

      pw.println("<SCRIPT>");
      pw.println("function changeType() {");
      pw.println("document.frmWizard.object_set.value='';");
      pw.println("document.frmWizard.submit();");
      pw.println("}");
      pw.println("</SCRIPT>");
      pw.println(rsb.getString("WizMsgSecurityStep2a") + "<BR><BR>");
      pw.println("<TABLE><TR><TH><LABEL FOR=idDDObjectType>"
                 + rsb.getString("ObjectType") + "</LABEL></TH><TD>");
      pw.println("<SELECT Class=WideInput ID=idDDObjectType NAME=ddObjectType onchange=\"changeType();\">");
      while (en.hasMoreElements()) {
         String strObjectType = (String) en.nextElement();
         Integer nObjectType = (Integer) hmUniqueItems.get(strObjectType);

         pw.println("\t<OPTION VALUE=\"" + nObjectType.toString() + "\""
                    + (nObjectType.intValue() == nCurrentObjectType ? " SELECTED>" : ">") + rsb.getString(strObjectType));
      } // end while
      pw.println("</SELECT>");

      pw.println("</TD></TR></TABLE>");
   } // end getObjectTypeSelection

   /**
    * rationalizeResourceTypes - it is one thing to have a security token for
    * an individual resource. that is all good. however, if you don't have
    * permission to get to the underlying resource type you can not see any of
    * the resources! so view and use rights granted on a resource are also
    * granted on its resource type.
    * <p>
    *
    * @param entity_type
    *           this can be user/group (1 or 2)
    * @param entity_id
    *           this is the entity ID (primary key value)
    * @param nResourceId
    *           this is the resource ID we are assgning rights to
    * @param strTokens
    *           this is the sorted list of tokens we are assigning.
    * @throws SQLException
    *            database problem
    */
   private void rationalizeResourceTypes(int entity_type, int entity_id,
                                         int nResourceId, String[] strTokens) throws SQLException {
      // this relates only to two tokens. view and use.
      //
      String[] tokens = new String[] { "tok_View",
                                       "tok_Use" };

      // this is the resource that we are going to need to
      // assign security to.
      //
      resource rscAssignedResource = new resource(nResourceId);

      // iterate through permissions
      //
      for (int i = 0; i < tokens.length; i++) {
         // if this permission was granted to the user, then make sure
         // that we grant it on the resource type as well.
         //
         if (java.util.Arrays.binarySearch(strTokens, tokens[i]) >= 0) {
            if (objectsecurity.getToken(entity_id, entity_type,
                                        rscAssignedResource.resource_type_id, 32770,
                                        tokens[i]) == null) {
               // we need to add the permission
               objectsecurity osNext = new objectsecurity();
               osNext.entity_id = entity_id;
               osNext.entity_type = entity_type;
               osNext.secured_obj_type = 32770;
               osNext.secured_obj_id = rscAssignedResource.resource_type_id;
               osNext.token = tokens[i];
               osNext.update();
            } // end if
         } // end if
      } // end for

   } // end rationalizeResourceTypes

   /**
    * getManageableItems - objects of the given type on which the user holds
    * tok_ManageSecurity.
    *
    * @param usrLoggedOnDude
    *           logged on user
    * @param nObjectType
    *           object type
    * @return vector of items
    */
   private static Vector getManageableItems(User usrLoggedOnDude, int nObjectType) {
      switch (nObjectType) {
         case 32768:
            return calendar.getCalendarsUserHasTokenFor(usrLoggedOnDude.user_id, "tok_ManageSecurity");
         case 32772:
            return calitemtypes.getItemsUserHasTokenFor(usrLoggedOnDude.user_id, "tok_ManageSecurity");
         case 32771:
            return resource.getItemsUserHasTokenFor(usrLoggedOnDude.user_id, "tok_ManageSecurity", Boolean.TRUE);
         case 32776:
            return resourcegroup.getItemsUserHasTokenFor(usrLoggedOnDude.user_id, "tok_ManageSecurity");
         case 32770:
            return resourcetype.getItemsUserHasTokenFor(usrLoggedOnDude.user_id, "tok_ManageSecurity");
         case 32784:
            return location.getItemsUserHasTokenFor(usrLoggedOnDude.user_id, "tok_ManageSecurity");
         case 32773:
            return User.getItemsUserHasTokenFor(usrLoggedOnDude.user_id, "tok_ManageSecurity");
         case 32774:
            return groups.getItemsUserHasTokenFor(usrLoggedOnDude.user_id, "tok_ManageSecurity");
         default:
            return new Vector();
      } // end switch
   } // end getManageableItems

   /**
    * doPost - process web post for this servlet.
    *
    * @param request
    *           servlet request
    * @param response
    *           servlet response
    *
    * @throws IOException
    *            general i/o problem
    */
   @SuppressWarnings("unchecked")
   public void doPost(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      int i, j, k;
      String strMessage = null;

      User usrLoggedOnDude = getUser(request, response);
      if (usrLoggedOnDude == null) {
         return;
      } // end if

      ParameterParser pp = new ParameterParser(request, "UTF-8");
      int nPageNumber = pp.getIntParameter("pageNumber", PAGE_START);
      ResourceBundle rsb = getResourceBundle(getNegotiatedLocale(request));

      // create new logging system.
      //
      Logger lgLogger = new Logger(usrLoggedOnDude, rsb);

      if (nPageNumber == PAGE_LAST
            && pp.parameterEquals("btnSubmit", rsb.getString("Finish"))) {
         StringBuffer sbLogText = new StringBuffer(512);

         sbLogText.append(rsb.getString("ManageSecurityWizard")).append('\n');

         // create a formatting object that will support
         // the tech logging function.
         //
         MessageFormat mf = new MessageFormat(
            rsb.getString("SecurityChangeOperation"));

         int nObjectType = pp.getIntParameter("ddObjectType", 32768);

         // get all of the various items submitted by the from
         //
         String[] strEntityList = pp.getStringIds("entity_set");
         String[] strObjectList = pp.getStringIds("object_set");
         if (strEntityList.length == 0) {
            // no users or groups selected, just redisplay.
            doGet(request, response, null);
            return;
         }
         String[] strPermSet = request.getParameterValues("permission_set");
         if (strPermSet != null) {
            // keep only tokens that apply to this object type.
            //
            Vector vCandidateTokens = candidatetokens.getByObjTypeId(nObjectType);
            List<String> alValidTokens = new ArrayList<String>(vCandidateTokens.size());
            for (int t = 0; t < vCandidateTokens.size(); t++) {
               alValidTokens.add(((candidatetokens) vCandidateTokens.elementAt(t)).token);
            } // end for
            List<String> alPerms = new ArrayList<String>(strPermSet.length);
            for (String strPerm : strPermSet) {
               if (alValidTokens.contains(strPerm)) {
                  alPerms.add(strPerm);
               } // end if
            } // end for
            strPermSet = alPerms.toArray(new String[0]);
            java.util.Arrays.sort(strPermSet);
         }

         // objects of this type on which the user may manage security.
         //
         Vector vManageable = getManageableItems(usrLoggedOnDude, nObjectType);
         List<Integer> alManageableIds = new ArrayList<Integer>(vManageable.size());
         for (int m = 0; m < vManageable.size(); m++) {
            alManageableIds.add(Integer.valueOf(
               ((IntegerKeyObject) vManageable.elementAt(m)).getKey()));
         } // end for

         List alGroupsAdded = new ArrayList(strEntityList.length);

         try {
            // error checks - make sure that we have values. the permission list
            // allows null for the sake of nulling the fields for this object.
            //
            if (strObjectList.length == 0) {
               // no objects were selected.
               strMessage = "<H3 Class=Reverse>"
                            + rsb.getString("PermissionsWizardNoEntites") + "</H3>";
            } else {
               // now go through the list of objects and process
               // the entity and permission list. note,
               // that we keep a log of this on a per object
               // basis.
               //

               for (i = 0; i < strObjectList.length; i++) {
                  // this is the object we are currently dealing with.
                  //
                  int nObjectId = Integer.parseInt(strObjectList[i]);
                  if (!alManageableIds.contains(Integer.valueOf(nObjectId))) {
                     continue;
                  } // end if

                  StringBuffer sbMessage = new StringBuffer(512);

                  sbMessage.append(rsb.getString("ManageSecurityWizard")).append(
                     '\n');

                  // this is the class of the entity.
                  //
                  WebBizObj wboNextEntity = null;

                  // iterate through the various entities
                  //
                  for (j = 0; j < strEntityList.length; j++) {
                     // this is the next entity.
                     //
                     String strNextEntity = strEntityList[j];

                     // this is the entity type (1 == group, 2 == user). if
                     // we find a group, we process it one way. else, we do
                     // it the other way.
                     //
                     String strLogLabel;
                     int nEntityType;
                     int nEntityId = Integer.parseInt(strNextEntity.substring(2));

                     if (strNextEntity.startsWith("G_")) {
                        nEntityType = 1;
                        strLogLabel = "Group";

                        groups grpLkup = new groups(nEntityId);
                        wboNextEntity = grpLkup;

                        alGroupsAdded.add(grpLkup);
                     } else {
                        strLogLabel = "User";
                        wboNextEntity = new User(nEntityId);

                        nEntityType = 2;
                     } // end else

                     // now delete all permissions for this entity to this
                     // object.
                     //
                     objectsecurity.deleteEntityReferencesForObject(nEntityType,
                           nEntityId, nObjectType, nObjectId);

                     // if we are talking about a user. we check to determine
                     // if the user was a member of any of the groups we
                     // proccessed above. if that is true, then we skip, no
                     // need to give permissions twice.
                     //
                     boolean bSkipUser = false;
                     if (nEntityType == 2) {
                        // loop through the added group entries, looking for
                        // user.
                        //
                        for (groups grpLoopGroups : (List<groups>) alGroupsAdded) {
                           if (grpLoopGroups.isUserMember(nEntityId)) {
                              bSkipUser = true;
                              sbMessage.append("Skipping User: ").append(
                                 wboNextEntity.toString()).append(" because person is member of group ").append(
                                    grpLoopGroups.toString()).append('\n');
                              break;
                           } // end if
                        } // end for
                     } // end if

                     // if we can proceed with the user...
                     //
                     if (!bSkipUser) {
                        // now, create new records for the various permissions.
                        //
                        for (k = 0; strPermSet != null
                                  && k < strPermSet.length; k++) {
                           // create new object permission.
                           //
                           objectsecurity osNextPermission = new objectsecurity();

                           osNextPermission.entity_id = nEntityId;
                           osNextPermission.entity_type = nEntityType;
                           osNextPermission.secured_obj_id = nObjectId;
                           osNextPermission.secured_obj_type = nObjectType;
                           osNextPermission.token = strPermSet[k];
                           osNextPermission.update();

                           // log this message.
                           //
                           mf.format(
                              new Object[] { rsb.getString(strLogLabel),
                                             wboNextEntity.toString(),
                                             rsb.getString("Add"),
                                             rsb.getString(osNextPermission.token) },
                              sbMessage, null);
                           sbMessage.append('\n');
                        } // end for

                        // now, if we are making permissions available to the
                        // resource object what we need to do is translate the
                        // permissions over to the resource type object.
                        //
                        if (strPermSet != null
                              && nObjectType == 32771) {
                           this.rationalizeResourceTypes(nEntityType, nEntityId,
                                                         nObjectId, strPermSet);
                        } // end if

                     } // end if
                  } // end particular entity loop

                  // if this is a calendar, then we need to make sure that it is
                  // easy for the administrator to make items available to users
                  // who are making item assignments on the calendar.
                  //
                  if (nObjectType == 32768) {
                     calendar calCurrent = new calendar(nObjectId);
                     // set security for the calendar properly.
                     //
                     objectsecurity.forceItemTypeSecurityForCalendar(calCurrent);
                  } // end if

                  // log this message.
                  //
                  lgLogger.logObjectMessage(nObjectType, nObjectId,
                                            sbMessage.toString());

                  // now we repair the "approver" flags on the calendar
                  // rights so that we find people who see themselves
                  // as the approver if that is accurate.
                  //
                  objectsecurity.repairApprovalRelatedFlags(nObjectType,
                        nObjectId);
               } // end particular object loop

               // all rights have been added, notify
               //
               strMessage = "<H3 Class=Reverse>"
                            + rsb.getString("PermissionsWizardFinished")
                            + "</H3>";
            } // end else
            //
            // just because i have made a change to the user's
            // valid rights, doesn't mean that they know
            // that! therefore, we force a menu refresh.
            //
            UserMenu.forceMenuRefresh();

         } // end global try
         catch (SQLException e) {
            strMessage = sqlExceptionToMessage(e, null, rsb);
         } // end catch
      } // end if post back

      // now display the previous page.
      //
      doGet(request, response, strMessage);
   } // end doPost
} // end class ManageSecurityWizard
