/*
 * Renders and processes the add/edit form for one resource type (object type code 32770). doGet
 * checks add or edit permission, then writes the HTML form: description, location checkbox, an
 * optional parent-type dropdown, custom attribute rows, the last audit entry, and the save,
 * security and delete buttons. doPost dispatches on the submitted btnSubmit label. Delete
 * redirects to the list. Save or Add Attribute copies the request into a resourcetype, rebuilds
 * its attribute properties through saveAttributes, updates it, and re-renders through doGet with
 * the same object and any error text. Attribute inputs are numbered by row index, so
 * getAttributeRows and saveAttributes must use the same field names.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.db.CircularReferenceException;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.ExtensibleResourceBundle;
import com.milator.cdaily.business.LogEntry;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.MHUtil;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EditResourceType extends CalServlet
{

	public EditResourceType()
	{
		super();
	}

	/**
	 * Delegates with no error text and no object, so the resource type is built from the
	 * resource_type_id request parameter.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doGet(request, response, null, null);
	}
		
	/**
	 * doPost passes sErr and its own rt so the redisplayed form keeps the submitted values and
	 * shows the error dialog; a null rt means load it from the request.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response, String sErr, resourcetype rt) throws IOException
	{
		User user=getUser(request,response);
		if (user==null) return;
		
		ParameterParser pp = new ParameterParser(request, "UTF-8");
		
		Locale locale=getNegotiatedLocale(request);
		ResourceBundle bundle=getResourceBundle(locale);
		
		
		if (rt==null){
			int iID= pp.getIntParameter("resource_type_id");
			rt=new resourcetype(iID);
		}
		
		// An id of zero or below means add mode, where the permission check uses -1 as the object
		// id because no saved object exists yet.
		if (rt.resource_type_id <= 0) // add mode
		{
			if (!user.checkSecurity(32770,-1,"tok_Add"))
			{
				// Without permission the browser is sent to a blank page, and no form or error
				// text is written.
				response.sendRedirect("Blank.html");
				return;
			}
		} else
		{
			// check security
			if (!user.checkSecurity(32770,rt.resource_type_id,"tok_Edit"))
			{
				response.sendRedirect("Blank.html");
				return;
			}
		}
		
		// Start generating the response
		PrintWriter out = getPrintWriter(request, response);
	
		setContentType(response);
		setNoCache(response);
	
		String title;
		if (rt.resource_type_id <= 0)
			title=bundle.getString("AddResourceType");
		else{
			// The edit title is a bundle pattern given the HTML-encoded description as its only
			// format argument.
			MessageFormat fMsg=new MessageFormat(bundle.getString("EditResourceType"));
			title=fMsg.format(new Object[]{htmlEncode(rt.type_description)},new StringBuffer(),null).toString();
		}
		// security management is only allowed once the resource type has been saved
		boolean bMgrOK=rt.resource_type_id > 0 && user.checkSecurity(32770,rt.resource_type_id,"tok_ManageSecurity");
		// Delete, like security management, is offered only for saved types, so add mode never
		// shows either button.
		boolean bDelAllowed=rt.resource_type_id > 0 && user.checkSecurity(32770,rt.resource_type_id,"tok_Delete");
		
		out.println(getHtml5Tag(bundle.getLocale().getLanguage())+getHeadBlock(title,getDijitCSS()));
		// The change handler warns before the user navigates away from unsaved edits; the warning
		// text is placed inside a single-quoted JavaScript string.
		out.println(getBodyTag("plain",	"onload=\"registerChangeHandler(document.frmERType,'"+bundle.getString("FormNavWarning")+"');\""));
		out.println(getDijitScriptAMD(locale,"dijit/Dialog"));
		out.println("<"+"SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\">"+"</"+"SCRIPT>");
		out.println("<"+"SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/popWindows.js\">"+"</"+"SCRIPT>");
		out.println("<"+"SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/manage-security-popper.js\">"+"</"+"SCRIPT>");
		
		out.println(getInternalHeader(locale,bundle));
		
		out.println("<BR><BR><BR>");
		// The form posts back to this servlet, and doPost reads the hidden resource_type_id to
		// tell add from edit.
		out.println("<FORM ACTION=\"EditResourceType.html\" Name=frmERType Method=Post>");
		out.println("<INPUT TYPE=Hidden name=\"resource_type_id\" Value=\"" + rt.resource_type_id + "\">");
		out.println(getMessageDialog(sErr,bundle.getString("Notice")));
		
		MessageFormat fMsgViewCalendar=new MessageFormat(bundle.getString("ViewCalendar"));
		String viewCalendarTitle=fMsgViewCalendar.format(new Object[]{htmlEncode(rt.type_description)},new StringBuffer(),null).toString();
		
		out.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + title + "<DIV Class=IconContainer>");
		out.println(CSSIcons.getLinkIcon("folder.up","ListResourceTypes.html",bundle.getString("ReturnResourceTypeList")));
		out.println(CSSIcons.getLinkIcon("monthcal","View.html?integral=1&amp;resource_type_id="+rt.resource_type_id,viewCalendarTitle));
		// The save icon clicks the real submit button, so btnSubmit still carries the SaveChanges
		// label that doPost matches.
		out.println(CSSIcons.getIcon("save","document.getElementById('IDbtnSaveChanges').click();",bundle.getString("Save")));
		if(bMgrOK)
			out.println(CSSIcons.getIcon("lock","document.getElementById('IDbtnManageSecurity').click();",bundle.getString("ManageSecurity")));
		if(bDelAllowed)
			out.println(CSSIcons.getIcon("delete_x","document.getElementById('IDbtnDelete').click();",bundle.getString("Delete")));
		out.println(TutorialHelper.getTutorialLink(TutorialHelper.Tutorial.RESOURCE_MANAGEMENT,bundle));
		out.println(getCssHelpLink("EditResourceType.htm",CSSIcons.ICONSIZE_NORMAL,bundle));
		out.println("</DIV></TH></TR><TR><TD>");
		out.println("<TABLE Class=WrappedForm>");
		
		if(rt.resource_type_id>0)
			out.println("<TR><TH SCOPE=ROW>"+bundle.getString("ID")+"</TH><TD>"+rt.resource_type_id+"</TD></TR>");
		
		out.println("<TR><TH><LABEL FOR=\"idDescription\">"+bundle.getString("Description")+"</LABEL></TH><TD><Input ID=idDescription Name=type_description type=Text Value=\""+htmlEncode(MHUtil.NVL(rt.type_description))+"\" MAXLENGTH=\"" + rt.getColumnDisplaySize("type_description",64) + "\" AUTOFOCUS REQUIRED></TD></TR>");
		
		// A checkbox posts value 1 only when ticked; doPost reads is_location with default 0, so
		// an unticked box saves 0.
		out.println("<tr><th><label for=\"idIs_Location\">"+bundle.getString("IsLocation")+"</label></th><td><input id=idIs_Location name=is_location type=checkbox value=\"1\""+(rt.is_location==0?"":" checked")+"></td></tr>");
		
		if(WebApp.isFeatureEnabled(Feature.RESOURCETYPES_RECURSIVE))
		{
			DropdownMaker typeMaker = new DropdownMaker();
			typeMaker.setName("parent_type");
			// The empty option value stands for no parent.
			typeMaker.addOption("", bundle.getString("NoneParen"));
			Vector vRTs = resourcetype.getItems();
	// If we are editing, no sense allowing them to choose the current selected one:
			if (rt.resource_type_id > 0)
			{
				// Removes the entry equal to the edited type so it cannot be picked as its own
				// parent; longer loops are reported through CircularReferenceException in doPost.
				vRTs.remove(rt);
				typeMaker.addAll(vRTs);
				if (rt.parent_type != null)
					typeMaker.setCurrentValue(rt.parent_type.intValue());
			} else
			{
				typeMaker.addAll(vRTs);
			}
			out.println("<TR><TH><LABEL FOR=\"IDparent_type\">"+bundle.getString("ParentType")+"</LABEL></TH><TD>"+typeMaker.toString()+"</TD></TR>");
		}
		if(WebApp.isFeatureEnabled(Feature.RESOURCE_ATTRIBUTES))
		{
			out.println("<TR><TH>"+bundle.getString("Attributes")+"</TH><TD>");
			out.println("<TABLE><TR><TH>"+bundle.getString("Name")+"</TH><TH>"+bundle.getString("Caption")+"</TH><TH>"+bundle.getString("DataType")+"</TH><TH>"+bundle.getString("OptionValues")+"</TH><td>&nbsp;</td></TR>");
			out.println(getAttributeRows(rt,bundle));
			// This button submits btnSubmit with the AddAttribute label; doPost saves and
			// saveAttributes raises the count by one, so the redisplay shows a new blank row.
			out.println("<TR><TD COLSPAN=5>&nbsp;</TD></TR><TR><TD COLSPAN=5 style=\"text-align: right;\"><INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\""+bundle.getString("AddAttribute")+"\"></TD></TR>");
			out.println("</TABLE>");
			out.println("</TD></TR>");
		}
		if(rt.resource_type_id>0)
		{
			// Only the first entry returned is shown as the last update, with a link that opens
			// the full audit trail.
			List items=LogEntry.getEntriesForObject(32770, rt.resource_type_id);
			if(!items.isEmpty())
			{
				DateFormat dateFormat = WebApp.getDateTimeFormat(java.text.DateFormat.LONG, java.text.DateFormat.LONG,locale);
				// Timestamps are shown in the user's display time zone, not the server's.
				dateFormat.setTimeZone(TimeZone.getTimeZone(getDisplayTZ(request,user)));
				LogEntry le=(LogEntry) items.get(0);
				out.println("<TR><TH SCOPE=\"row\">"+bundle.getString("LastUpdated")+"</TH><TD>"
					+dateFormat.format(le.twhen)
					+" - <A STYLE=\"text-decoration: underline;\" HREF=\"javascript:popObjectLogEntries("
					+ 32770
					+ "," + rt.resource_type_id
					+ ");\">"+bundle.getString("AuditTrail")+"</A>"
					+"</TD></TR>");
			}
		}
		out.println("</TABLE>");
		
		out.println("</TD></TR><TR><TH Class=Controls>");
		out.println("<INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  ACCESSKEY=\""+bundle.getString("SaveAccessKey")+"\" VALUE=\""+bundle.getString("SaveChanges")+"\">");
		
		if (bMgrOK)
			out.println("<INPUT ID=IDbtnManageSecurity TYPE=BUTTON onclick=\"popManageSecurity("
						+ Integer.toString(32770)
						+ "," + Integer.toString(rt.resource_type_id)
						+ ");\" VALUE=\""+bundle.getString("ManageSecurity")+"\">");
		
		// formnovalidate lets Delete submit even when the REQUIRED description is empty; returning
		// false from confirm cancels the submit.
		if (bDelAllowed)
			out.println("&nbsp;<INPUT ID=IDbtnDelete TYPE=\"Submit\" formnovalidate NAME=\"btnSubmit\" VALUE=\""+bundle.getString("Delete")+"\" onClick=\"return confirm('"+bundle.getString("DeleteConfirmMsg")+"');\">");
			
		out.println("</TH></TR>");
		String sHelp=getSiteHelp(request,locale);
		if(sHelp!=null && sHelp.length()>0){
			out.println("<TR><TD>"+sHelp+"</TD></TR>");
		}
		out.println("</TABLE>");
		out.println("</FORM>");
		out.println(UserMenu.getMenuJS(request.getSession(),bundle,user));
		out.println(getSaveMsg(request));
		
		// The tour gets the edited object under the key "Object" and the localized type name
		// through ObjectTypeName.
		Map map=new HashMap<>();
		map.put("Object",rt);
		Tour t=getTour(request.getSession(), user, map);
		if(t!=null){
			ExtensibleResourceBundle erb=new ExtensibleResourceBundle(bundle);
			erb.setString("ObjectTypeName",bundle.getString("ResourceType"));
			out.println(t.toString(erb));
		}
			
		out.println("</BODY></HTML>");
		out.close();
	}

// get HTML table rows for custom attributes configured for the resource type
//
// @return Table rows and a script block
	private String getAttributeRows(resourcetype rt, ResourceBundle bundle)
	{
		// A count of zero yields no rows. After Add Attribute the count includes a slot with no
		// Name entry, which renders as a blank row with type integer.
		int iCnt=rt.getAttributeCount();
		// are there no attributes?
		if(iCnt==0)
			return "";
		// fill some standard values that everyone will be using
		DropdownMaker dTypes=new DropdownMaker();
		dTypes.addOption("integer",bundle.getString("integer"));
		dTypes.addOption("logical",bundle.getString("logical"));
		dTypes.addOption("dropdown",bundle.getString("dropdown"));
		StringBuilder sb=new StringBuilder();
		Properties props=rt.getAttributesAsProperties();
		// delAttribute only hides the row and blanks its name field; saveAttributes later skips
		// rows whose name cleans to nothing, and that drops the attribute on save.
		sb.append("<"+"script type=\"text/javascript\">function delAttribute(i) { document.getElementById('idCustomAttribute'+i).style.display='none';  document.getElementById('idAttrName'+i).value=''; fChanged=true; }"+"</script>");
		for(int ii=0;ii<iCnt;ii++)
		{
			// Attribute properties are laid out as Name.<index> giving the name, plus Caption,
			// DataType and Values keys prefixed by that name; a missing type defaults to integer.
			String aName=props.getProperty("Name."+ii,"");
			String aType=props.getProperty(aName+".DataType","integer");
			String aDesc=props.getProperty(aName+".Caption","");
			String aValues=props.getProperty(aName+".Values","");
			dTypes.setName("AttrDataType"+ii);
			dTypes.setID("idAttrDataType"+ii);
			dTypes.setCurrentValue(aType);
			sb.append("<TR ID=idCustomAttribute").append(ii).append('>')
			.append("<TD><INPUT size=16 TYPE=TEXT ID=idAttrName").append(ii).append(" NAME=AttrName").append(ii).append(" VALUE=\"").append(aName).append("\"></TD>")
			.append("<TD><INPUT size=32 TYPE=TEXT ID=idAttrCaption").append(ii).append(" NAME=AttrCaption").append(ii).append(" VALUE=\"").append(htmlEncode(aDesc)).append("\"></TD>")
			.append("<TD>").append(dTypes.toString()).append("</TD>")
			.append("<TD><INPUT size=32 TYPE=TEXT NAME=AttrValues").append(ii).append(" VALUE=\"").append(htmlEncode(aValues)).append("\"></TD>")
			.append("<TD><INPUT TYPE=BUTTON onclick=\"delAttribute(").append(ii).append(");\" NAME=btnSubmit VALUE=\"").append(bundle.getString("Remove")).append("\"></TD>")
			.append("</TR>");
		}
		
		return sb.toString();
	}

// Clean a name for a custom attribute
//	remove anything other than alphanumeric characters and dashes from the string
//
// @return cleaned string or null if something invalid.  (null or empty string after cleaning)
	private static String cleanName(String in)
	{
		// Keeps only ASCII letters, digits and dashes, e.g. "Room size!" becomes "Roomsize"; input
		// that is empty, or "!!" which cleans to nothing, gives null.
		if(StringUtil.isEmpty(in))
			return null;
		StringBuilder out=new StringBuilder(in.length());
		for (int ii=0; ii<in.length();ii++)
		{
			char c=in.charAt(ii);
			if((c>='A'&&c<='Z') || (c>='a'&&c<='z') || (c>='0'&&c<='9') || (c=='-'))
				out.append(c);
		}
		if(out.length()>0)
			return out.toString();
		else
			return null;
	}
	
	/**
	 * Rebuilds the attribute properties from the posted rows and compacts the survivors into
	 * consecutive indexes; only as many rows are read as rt currently reports.
	 */
	private void saveAttributes(ParameterParser pp, resourcetype rt, ResourceBundle bundle)
	{
		Properties props=new Properties();
		int ii=0;
		int iOldCnt=rt.getAttributeCount();
		
		// Example: three rows where row 1's name was blanked give Name.0 from row 0, Name.1 from
		// row 2, and AttributeCount 2. If two rows clean to the same name, the later row's caption
		// and type overwrite the earlier one's.
		for(int i=0;i<iOldCnt;i++)
		{
			String index=Integer.toString(i);
			String aName=cleanName(pp.getStringParameter("AttrName"+index));
			String aDesc=pp.getStringParameter("AttrCaption"+index);
			String aType=pp.getStringParameter("AttrDataType"+index);
			String aValues=pp.getStringParameter("AttrValues"+index);
			
			if(StringUtil.isEmpty(aName))
				continue;
				
			// An empty caption falls back to the cleaned name.
			if(StringUtil.isEmpty(aDesc))
				aDesc=aName;
			props.setProperty("Name."+ii,aName);
			props.setProperty(aName+".Caption",aDesc);
			props.setProperty(aName+".DataType",aType);
			// Option values are kept only for the dropdown type and are dropped for any other
			// type.
			if(!StringUtil.isEmpty(aValues)
				&& "dropdown".equals(aType))
				props.setProperty(aName+".Values",aValues);
			ii++;
		}
		// Add Attribute reserves one extra index with no Name entry, which getAttributeRows
		// renders as a blank row.
		if(bundle.getString("AddAttribute").equals(pp.getParameter("btnSubmit")))
			ii++;
		props.setProperty("AttributeCount",Integer.toString(ii));
		rt.setAttributeProperties(props);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)throws IOException
	{
		User user=getUser(request,response);
		if (user==null) return;
		
		resourcetype rt=null;
		String sErr=null;
		ResourceBundle bundle=getResourceBundle(getNegotiatedLocale(request));
		Logger logger=new Logger(user, bundle);
		ParameterParser pp = new ParameterParser(request, "UTF-8");
	
		// A missing id becomes -1, which counts as add mode.
		int iID = pp.getIntParameter("resource_type_id", -1);
		String im = pp.getParameter("btnSubmit");
	
		// Up front only add permission is checked; the delete branch checks tok_Delete itself.
		if (iID < 1)
		{
			if (!user.checkSecurity(32770,-1,"tok_Add"))
			{
				response.sendRedirect("Blank.html");
				return;
			}
		}
		
		// A missing button label or the AddResourceType label just shows the form again without
		// saving.
		if(im==null || im.equals(bundle.getString("AddResourceType")))
				doGet(request,response,null,null);
		else{
			rt = new resourcetype(iID);
			// delete requested process it then return user to list of Resource Types
			if(bundle.getString("Delete").equals(im)
				&& user.checkSecurity(32770,iID,"tok_Delete"))
			{
				try
				{
					resourcetype.delete(iID);
					logger.logDelete(rt);
					response.sendRedirect("ListResourceTypes.html");
					return;
				}catch(SQLException e){sErr=sqlExceptionToMessage(e, bundle.getString("SQLErrRITypes"), bundle);}
			}
			// save requested: process it, then redisplay the form
			if(im.equalsIgnoreCase(bundle.getString("SaveChanges"))
				|| bundle.getString("AddAttribute").equals(im))
			{
				setObjectFieldsFromRequest(request, rt, pp);
				// Set explicitly because an unticked checkbox sends no parameter at all.
				rt.is_location=pp.getIntParameter("is_location",0);
				saveAttributes(pp,rt,bundle);
				try
				{
					// When checkSafety returns false, nothing is updated and no error text is set,
					// so the form simply redisplays.
					if(WebApp.checkSafety(rt,user))
					{
						// Decided before update, because the permission calls after update read
						// rt.resource_type_id for the newly saved type.
						boolean isNew=(rt.resource_type_id<=0);
						// An edit is logged before update is called; a create is logged
						// afterwards, once the id exists.
						if(!isNew)
							logger.logEdit(rt);
						rt.update();
						if(isNew)
						{
							objectsecurity.setCreatorDefaultPermissions(32770,rt.resource_type_id,user);
							objectsecurity.setGroupDefaultPermissions(32770,rt.resource_type_id,user.user_id);
							// In minimal security mode, a configured public user (id above 0) also
							// gets entity permissions on the new type.
							if(WebApp.getBooleanProperty("MinimalSecurityMode") && WebApp.getPublicUserID(request)> 0)
								objectsecurity.setEntityPermissions(2,
										WebApp.getPublicUserID(request),
										32770,
										rt.resource_type_id,
										false);
							logger.logCreate(rt,null);
						}
						// For users with preference 2 set, this request attribute is read back by
						// getSaveMsg(request) when doGet redisplays the form.
						if(user.isPrefSet(2))
							request.setAttribute("SAVE_STATUS", "OK");
					}
				}catch(SQLException e){
					// A circular parent chain shows up as the cause of the SQLException and gets
					// its own message.
					if(e.getCause() instanceof CircularReferenceException)
						sErr=sqlExceptionToMessage(e, bundle.getString("SQLErrCircularReference"), bundle);
					else
						sErr=sqlExceptionToMessage(e, null, bundle);
				}
			}
			// The form redisplays with rt holding the submitted values; after a successful add the
			// id is set, so the page comes back in edit mode.
			doGet(request,response,sErr,rt);
		}
	}
	
}
