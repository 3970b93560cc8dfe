/*
 * Serves a form for adding or editing one announcement category and handles its submission. GET
 * loads the category named by the category_id parameter and renders the form, plus a Delete button
 * for existing rows. POST acts on the pressed button: Delete removes the row and redirects to the
 * category list, and Save Changes copies request fields into the category and updates it. Every
 * other POST path re-renders the form through the three-argument doGet, passing any SQL error
 * text.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.ann_category;
import com.milator.cdaily.support.MHUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class editAnnCategory extends CalServlet
{
  /**
   * A plain GET shows the form with no message.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    doGet(request, response, null);
  }

  // shows the category form, with an optional message
  public void doGet(HttpServletRequest request, HttpServletResponse response, String ErrorMessage) throws IOException
  {
    User user = getUser(request, response);
    // With no user, nothing is written by this method.
    if (user==null) return;

    //nab parms interface
    ParameterParser oParms = new ParameterParser(request,"UTF-8");

    //wrap up stuff we need later
    Locale reqLocale = getNegotiatedLocale(request);
    ResourceBundle rb = getResourceBundle(reqLocale);
  
    //set up to output data       
    PrintWriter pout = getPrintWriter(request,response);               

    setContentType(response);
    setNoCache(response);

    //write header information
    pout.println(getHtmlTag(Locale.getDefault().getLanguage()) + getHeadBlock("Edit Category", getDijitCSS()));


    //add the body tag to the head block 
    pout.println(getBodyTag("plain") + getDijitScriptAMD(reqLocale) + "<BR><BR>");

    // The message is printed as given, above the form; doPost passes SQL error text here.
    if (ErrorMessage != null) pout.println(ErrorMessage);
    
    // A negative id selects the "Add Category" heading.
    ann_category c = new ann_category(oParms.getIntParameter("category_id"));

    // add our form
    if(c.category_id < 0) pout.println("<H2>Add Category</H2>");
    else pout.println("<H2>Edit Category</H2>");
    pout.println("<HR>");
    
    pout.println("<FORM Name=frmCategory Method=Post ACTION=editAnnCategory.html>");
    // The hidden id travels back with the POST so doPost knows which category to delete or save.
    pout.println("<INPUT TYPE=Hidden name=\"category_id\" Value=\"" + c.category_id + "\">");
    pout.println("<TABLE BORDER=\"0\" CELLPADDING=\"4\">");
    pout.println("<TR><TH Align=LEFT>Category ID</TH><TD>" + c.category_id + "</TD></TR>");
    pout.println("<TR><TH Align=Left>Category Name</TH><TD><Input Name=category_name type=Text Value=\"" + htmlEncode(MHUtil.NVL(c.category_name)) + "\"></TD></TR>");
    pout.println("<TR><TD Colspan=2 Align=Center><BR><INPUT NAME=\"btnSubmit\" TYPE=\"Submit\" VALUE=\"Save Changes\">");
    // Only positive ids get a Delete button, so new categories can only be saved.
    if (c.category_id > 0) pout.println("&nbsp;<INPUT TYPE=\"Submit\" NAME=\"btnSubmit\" VALUE=\"Delete\">");
    pout.println("</TD></TR>");
    pout.println("</TABLE>");
    pout.println("</FORM>");



    pout.println(getSiteHelp(request, reqLocale));

    pout.println(UserMenu.getMenuJS(request.getSession(),rb,user));
    pout.println("</BODY></HTML>");
    pout.close();
  }


  //======================================================================  
  // saves or deletes the category
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    User user = getUser(request, response);
    ResourceBundle rb = getResourceBundle(getNegotiatedLocale(request));
    if (user==null) return;

    ParameterParser oParms = new ParameterParser(request,"UTF-8");

    String strErrorMessage = null;

    int category_id = oParms.getIntParameter("category_id");
    String btnSubmit = oParms.getParameter("btnSubmit");
    // A missing button or "Add New Category" just redisplays the form.
    if(btnSubmit == null  || btnSubmit.equalsIgnoreCase("Add New Category"))
    {
      //pretend they didn't **do anything**
      doGet(request, response, null);
      return;
    }

    if (btnSubmit.equalsIgnoreCase("Delete"))
    {
      try
      {
        // On success the redirect and return skip the redisplay; on SQLException the message is
        // set and, since the button is Delete, control falls through to doGet.
        ann_category.delete(category_id);
        //back to the category list
        response.sendRedirect("listAnnCategories.html");
        return;
      }
      catch (SQLException e)
      {
        strErrorMessage = sqlExceptionToMessage(e, "Items are associated with this category.", rb);
      }
    }

    if (btnSubmit.equalsIgnoreCase("Save Changes"))
    {
      ann_category c = new ann_category(category_id);
      // Request fields are copied onto the freshly loaded category before update.
      setObjectFieldsFromRequest(request, c, oParms);
      try
      {
        c.update();
      }
      catch (SQLException e)
      {
        strErrorMessage = sqlExceptionToMessage(e, null, rb);
      }
    }

    // The form is rebuilt from the posted category_id; after a successful save strErrorMessage is
    // still null, so no message shows.
    doGet (request,response,strErrorMessage);
  }
}
