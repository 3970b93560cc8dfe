package com.milator.cdaily.servlet;

import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.xmldocs;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.xml.XMLBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.w3c.dom.Node;

/**Servlet to create and process a custom picker page.  This basically consists of a form with a drop down list
 * of the fields that can be searched.  If the form is posted then the search is run using that criteria and the
 * SQL statement provided in the file.  The results are show in a table with javascript which passes the field
 * back to the parent document.
 * */
public class CustomPicker extends CalServlet
{
	/**Process a GET request */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		//get the user for whom we are creating this page.  If no one is logged in then stop here.
		User oUser=getUser(request, response);
		if (oUser==null) return;

		Locale loc = getNegotiatedLocale(request);
		ResourceBundle resAdmin = getResourceBundle(loc);

		PrintWriter out = getPrintWriter(request, response);

		setContentType(response);
		setNoCache(response);

		// determine the name of the XML file from the current URI.  We will pull up that file and use it
		// to build the page
		//
		String[] deArray = convertURItoArray(request.getRequestURI());
		String XMLpickerName = deArray[deArray.length-1];    
		if (XMLpickerName.indexOf(".htm") > 0 ) XMLpickerName =
		              XMLpickerName.substring(0, XMLpickerName.indexOf(".htm")); 
		
	
		// read and parse the xml file
		//
		Node docNode = XMLBase.parseXMLDocument(xmldocs.getPickerDocByName(XMLpickerName).xml_doc);
		String sTitle = XMLBase.getElementText(docNode, "Title");
		
		
		out.println(getHtmlTag(resAdmin.getLocale().getLanguage()));
		out.println("<head><title>" + sTitle  + "</title>");
		 out.println("<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge\">\n");
		// link to the picker stylesheet
		//
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../css/CustomPicker.css\">");

		out.println("</HEAD>");

		//get any events for the body
		//
		out.println(getBodyTag(null, getEvents(docNode)));

		//check for the width and height of the window
		//
		if (XMLBase.getAttributeValue(docNode, "Width")!=null)
		{
			out.println("<SCRIPT TYPE=\"text/javascript\">");
			out.println("{");
			out.println("window.resizeTo(" + XMLBase.getAttributeValue(docNode, "Width") + "," +
					XMLBase.getAttributeValue(docNode, "Height") + ");");
			out.println("}");
			out.println("</SCRIPT>");

		}

		//			and put out the standard javascript
		out.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"../scripts/CustomPicker.js\"></SCRIPT>");

		//put out any custom scripts that came with the definition
		//
		getScriptTags( out, docNode);

		//create the search criteria form
		//
		createSearchForm(request, out, sTitle, docNode, resAdmin, oUser);

		// if the form was posted we run the search
		//
		if (isPostRequest(request))processSearch(request, out, docNode, resAdmin);

		out.println(getSiteHelp(request, loc));
		out.println("</BODY></HTML>");
		out.close();
		}
	private static String getEvents(Node docNode ){
		//
		// get the optional BodyEvents portion of the page
		//
		Node eventNode = XMLBase.getElementNode(docNode, "BodyEvents");
		if (eventNode==null)return null; 
		
		StringBuffer sbEventCatcher = new StringBuffer(512);
		
		Node[] nodes = XMLBase.getElementNodes(eventNode, "BodyEvent");
		for (int i=0; i<nodes.length; i++)
		{
			sbEventCatcher.append( XMLBase.getAttributeValue( nodes[i], "Event") )
			.append("=\"")
			.append(  XMLBase.getElementText(nodes[i], "Code") )
	  		.append("\" ");			
		}
		return sbEventCatcher.toString();
		}
	private static void getScriptTags( PrintWriter out, Node docNode) {
		Node[] nodes = XMLBase.getElementNodes(docNode, "ScriptURL");

		if (nodes!=null)
		{
			for(int i=0; i<nodes.length; i++)
			{
				out.println("<SCRIPT TYPE=\"" + XMLBase.getAttributeValue(nodes[i], "mimetype") +
						"\" SRC=\"" + XMLBase.getNodeText(nodes[i]) + "\"></SCRIPT>");
				}
			}		
		}
	private static void createSearchForm(HttpServletRequest request, PrintWriter out, String sTitle, Node docNode, ResourceBundle resAdmin, com.milator.cdaily.business.User oUser)
	{
		Node[] asf = XMLBase.getElementNodes(XMLBase.getElementNode(docNode, "SearchFields"),"SearchField");

  		ParameterParser parser = new ParameterParser(request, "UTF-8");

		String sPickerName = XMLBase.getElementText(docNode, "Name");

  		if ( isPostRequest(request) )
  		{
  			//if the user did a post... save the info in the user profile for the picker
  			String sThisSearchField = parser.getParameter("SearchFieldDD");
  			
  			oUser.setUserPreference(sPickerName + ".SearchField", sThisSearchField); 
  			oUser.setUserPreference(sPickerName + "." + sThisSearchField + ".SearchFor", parser.getParameter("SearchFor"));
  			oUser.setUserPreference(sPickerName + "." + sThisSearchField + ".SearchOptionsDD", parser.getParameter("SearchOptionsDD"));
  			
  			oUser.saveUserPreferences();
  			
  			}

  		// create a defaults array to be used by the java script to populate defaults in the form
  		// if the user has previously done a search on this picker.
  		//
  		StringBuffer sbDefaults = new StringBuffer(1024);

  		sbDefaults.append("<SCRIPT>").append("\r\n");
  		sbDefaults.append("var aDefaults=new Array(").append("\r\n");

  		boolean bDefaults = false;
  		for( int i=0; i<asf.length; i++)
  		{
  			String sThisSearchField = XMLBase.getElementText(asf[i], "Name");
  			if ( oUser.getUserPreference(sPickerName + "." + sThisSearchField + ".SearchFor", null) != null )
  			{
  	  				// if we have a value insert it into the array
  	  				//
  	  				sbDefaults.append("\tnew Array('").append(sThisSearchField).append("','").
  					append( jsEncode( oUser.getUserPreference(sPickerName + "." + sThisSearchField + ".SearchFor", null))).
  	  				append("','").
  	  				append(jsEncode(oUser.getUserPreference(sPickerName + "." + sThisSearchField + ".SearchOptionsDD", null))).
  	  				append("'),\r\n");
  	  			bDefaults = true;
  	  			}
  	  		}

  		sbDefaults.setLength(sbDefaults.length() - 3);  	  // strip the trailing ",\r\n"
  		sbDefaults.append("\r\n);\r\n");
  		sbDefaults.append("</SCRIPT>");
  		if ( bDefaults ) out.println(sbDefaults.toString() );
  		
  		out.println("<FORM NAME=frmPicker METHOD=POST ACTION=" + request.getRequestURI() + ">");
  		out.println("<INPUT TYPE=HIDDEN NAME=SortExpr VALUE=\"" + htmlAttributeEncode(parser.getStringParameter("SortExpr",
  					XMLBase.getElementText(docNode, "SortExpr") )) + "\">");
  		out.println("<INPUT TYPE=HIDDEN NAME=Direction VALUE=\"" + htmlAttributeEncode(parser.getStringParameter("Direction","ASC" )) + "\">");
		
		//		call on the fieldset/legend element
		out.println("<FIELDSET>");
		out.println("<LEGEND>" + sTitle  + "</LEGEND>");

		out.println("<TABLE CLASS=Form>");

		//		put out the search field row
		out.println("<TR><TH><LABEL FOR=IDSearchFieldDD>" + resAdmin.getString("SearchField") + "</LABEL></TH>");

		DropdownMaker oSearchFieldDDM = new DropdownMaker();
		oSearchFieldDDM.setName("SearchFieldDD");

		for(int i=0; i<asf.length; i++)
		{
			oSearchFieldDDM.addOption(
					XMLBase.getElementText(asf[i], "Name"),
					XMLBase.getElementText(asf[i], "Caption"));
			}

		String sWorkingCopy = "";
		if (parser.parameterPresent("SearchFieldDD"))
		{
			sWorkingCopy= parser.getParameter("SearchFieldDD");
			}
		else
		{
			sWorkingCopy = oUser.getUserPreference(sPickerName + ".SearchField", "~");
			}

		oSearchFieldDDM.setCurrentValue( sWorkingCopy );

		if ( bDefaults ) oSearchFieldDDM.setOnChange("adjustSelections(frmPicker);");  // call js function to track movement
		out.println("<TD>" + oSearchFieldDDM.toString() + "</TD></TR>");

		//		put out the Search Options line
		//
		out.println("<TR><TH><LABEL FOR=IDSearchOptionsDD>" + resAdmin.getString("SearchOptions") + "</LABEL></TH>");

		DropdownMaker oSearchOptionsDDM = new DropdownMaker();
		oSearchOptionsDDM.setName("SearchOptionsDD");

		String[] options = {"BeginsWith","Contains", "EndsWith","ExactlyEqual"};

		for (int i=0; i<options.length; i++)
		{
			oSearchOptionsDDM.addOption(options[i], resAdmin.getString( options[i] ));
			}

		oSearchOptionsDDM.setCurrentValue( parser.getStringParameter( "SearchOptionsDD",
				oUser.getUserPreference( sPickerName + "." + sWorkingCopy + ".SearchOptionsDD", "Contains")));

		out.println("<TD>" + oSearchOptionsDDM.toString() + "</TD></TR>");

		//		put out the Search value
		//
		out.println("<TR><TH><LABEL FOR=IDSearchFor>" + resAdmin.getString("SearchFor") + "</LABEL></TH>");
		out.println("<TD><INPUT onfocus=\"this.select();\" TYPE=TEXT SIZE=40 NAME=SearchFor ID=IDSearchFor VALUE=\"" + htmlAttributeEncode(parser.getStringParameter("SearchFor",
				oUser.getUserPreference(sPickerName + "." + sWorkingCopy + ".SearchFor", "") )) + "\"></TD></TR>");

		//		put out the buttons line
		//
		out.println("<TR><TD COLSPAN=2 ALIGN=RIGHT><BR>"  +
				"<INPUT TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + resAdmin.getString("Search") + "\">" +
				"&nbsp;&nbsp;" +
		"<INPUT TYPE=BUTTON NAME=btnCancel onclick=\"window.close();\" VALUE=\"" + resAdmin.getString("Cancel") + "\"></TD></TR>");
		out.println("</TABLE>");
		out.println("</FIELDSET>");

		out.println("</FORM>");
		}
	/**
	 * Get the datatype of the specified field from the select statement
	 * 
	 * @param cn open connection used to run the statement
	 * @param sField name of the column to look for
	 * @param sSelectStatement select statement that returns the column
	 * @return the java.sql.Types code of the column, or Types.CHAR if it can't be determined
	 */
	private static int getDataType( Connection cn, String sField, String sSelectStatement )
	{
		int result = 1;
	    
		try
		{
			StringBuffer sbTest = new StringBuffer(sSelectStatement);
			sbTest.append(" WHERE 1=0");
	        
			Statement getMetaData = cn.createStatement();
			ResultSet rs = getMetaData.executeQuery(sbTest.toString());
		    
			ResultSetMetaData md = rs.getMetaData();
			for (int i=0; i<md.getColumnCount(); i++)
			{
	   		 	if ( sField.equals( md.getColumnName(i + 1)) )
	   		 	{
	   		 		result = md.getColumnType(i + 1);
	   		 		break;
	   		 	}
	    		}
		    
			// clean up
			while ( rs.next())
				;
			rs.close();
			getMetaData.close();
			}
		catch (SQLException E)
		{
		    WebApp.log("Getting Column Type", E);
			}
		return result;
	    }
	/**
	 * Check whether a name is one of the fields listed in the given section of the picker definition.
	 */
	private static boolean isFieldName( Node docNode, String sGroup, String sItem, String sName )
	{
		if (sName == null) return false;
		Node[] nodes = XMLBase.getElementNodes(XMLBase.getElementNode(docNode, sGroup), sItem);
		if (nodes == null) return false;
		for (int i=0; i<nodes.length; i++)
		{
			if (sName.equals(XMLBase.getElementText(nodes[i], "Name"))) return true;
			}
		return false;
		}
	private static void processSearch(HttpServletRequest request, PrintWriter out, Node docNode, ResourceBundle resAdmin){

  		ParameterParser parser = new ParameterParser(request, "UTF-8");
		
  		// get the details for the data set
  		//
  		// 	Our top priority... get a connection.  If no data source is provided then
  		//	get a default connection.  If the data source is specified then it's a JNDI driven
  		//	name.  Retrieve the context and lookup the passed name.
  		//
  		String sData = XMLBase.getElementText(docNode, "DataSource");
  		MHdbConn conn = null;
  		DataSource ds = null;
  		Connection cn = null;
  		PreparedStatement ps = null;
  		try
  		{
  			if ( sData == null)
  			{
  				// get an anonymous connection to the local database
  				//
  				conn = WebApp.getConnection();
  				cn = conn.cn;
  				}
  			else
  			{
  				// get a connection using the specified name
  				//
  				Context ctx = new InitialContext();
  				ds = (DataSource) ((Context) ctx.lookup("java:comp/env")).lookup(sData);
  				cn = ds.getConnection();
  			}

  			// 	At this point we should have a open connection.  Now give some thought as to what query
  			//	we will run.  We'll start with the base and then add stuff as needed.
  			//
  			//	We also need to make sure the values are type safe.  To do this we will want to know
  			//	the kind of fields they are.
  			//
  			StringBuffer sbSQL = new StringBuffer(128);
  			String sSourceStatement = XMLBase.getElementText(docNode, "SourceStatement");
  			sbSQL.append(sSourceStatement);

  			//	First off - if there is any criteria then we will add the where clause... user
  			//	field... and criteria.  Only fields listed in the definition may be searched.
  			//
  			String sOperator = "=";
  			String sValues[] = null;
  			String sWork = parser.getParameter("SearchFor");
  			String sSearchField = parser.getParameter("SearchFieldDD");
  			if (sWork!=null && isFieldName(docNode, "SearchFields", "SearchField", sSearchField))
  			{
  				//	See if the user wants to use a parameter.  If true then we check the
  				//	type of this field.  For character type fields we add like to the where
  				//	clause with wild cards.
  				//
  				sbSQL.append(" WHERE ").append( sSearchField );

  				String sThisOption = parser.getParameter("SearchOptionsDD"); 
	    			int iType = getDataType(cn, sSearchField, sSourceStatement );

	    			switch(iType)
	    			{
  					case Types.CHAR:
	    				case Types.VARCHAR:
	    				case Types.LONGVARCHAR:
	    					sValues = new String[1];
	    					if ( "EndsWith".equals(sThisOption) ){
	    						sWork = "%" + sWork;
	    						sOperator = " LIKE ";
	    						}
	    					else if ( "BeginsWith".equals(sThisOption) )
	    					{
	    						sWork = sWork + "%";
	    						sOperator = " LIKE ";
	    						}
	    					else if ( "Contains".equals(sThisOption) )
	    					{
	    						sWork = "%" + sWork + "%";
	    						sOperator = " LIKE ";
	    						}	// then exactly equal... leave sOper as 'Equal sign'
	   					
	    					sValues[0] = sWork;
	    					sOperator += "?";
	    					break;
  					case Types.DATE:
  					case Types.TIMESTAMP:
  						sValues = new String[1];
  						sValues[0] = sWork;
  						sOperator = " = ?";
  						break;
	    				default:
  						// numbers take the basics.... anything else is bound as a parameter
  						if (sWork.matches("-?\\d+(\\.\\d+)?")) sOperator += sWork;
  						else
  						{
  							sValues = new String[] { sWork };
  							sOperator += "?";
  							}
	    						
	    				}
	    			
  				sbSQL.append(sOperator);
  				}

  			//	Are we ordering it - we had better slap it on if we are.  Only the default sort
  			//	expression or one of the output fields is accepted.
  			//
  			sWork = parser.getParameter("SortExpr");
  			if (sWork != null && (sWork.equals(XMLBase.getElementText(docNode, "SortExpr"))
  					|| isFieldName(docNode, "OutputFields", "OutputField", sWork)))
  			{

  				sbSQL.append(" ORDER BY ").append( sWork);
  				if ( "DESC".equals( parser.getParameter("Direction")))
  					sbSQL.append( " DESC");
  				}


  			// prepare and run the query
  			//
  			ps = cn.prepareStatement(sbSQL.toString());
  			if (sValues !=null) ps.setString( 1, sValues[0]);
  			
  			ResultSet rs = ps.executeQuery();
  			processDataSet(rs, out, docNode, resAdmin, parser.getParameter("SortExpr"), parser.getParameter("Direction"));
  			rs.close();
  			ps.close();
  			}
  		catch(SQLException E)
  		{
  		    WebApp.log("CustomPicker - " + XMLBase.getElementText(docNode, "Name"), E);
  			out.println("<PRE>" + E.toString() + "</PRE>");
  			}
  		catch(NamingException E)
  		{
  		    WebApp.log("CustomPicker - " + XMLBase.getElementText(docNode, "Name"), E);
  			out.println("<PRE>" + E.toString() + "</PRE>");
  			}
  		finally
  		{
  			try
  			{
  				if (ps != null) ps.close();
  				}
  			catch(SQLException E)
  			{
  			    WebApp.log("CustomPicker - " + XMLBase.getElementText(docNode, "Name"), E);
  				}
  			//	if we had a connection go back to that pool, otherwise just close it.
  			//
  			try
  			{
  				if (conn != null) conn.freeConnection();
  				else if (cn != null) cn.close();
  				}
  			catch(SQLException E)
  			{
  			    WebApp.log("CustomPicker - " + XMLBase.getElementText(docNode, "Name"), E);
  				}
  			}
  		}
	
	/**
	 * Take a 'normal' string and change it so it can be put into a javascript argument.. i.e. it can contains
	 *        single quotes.
	 * 
	 * @param input text to encode, may be null
	 * @return the encoded text, or null if input was null
	 */
	private static String jsEncode( String input )
  	{
	    if (input == null) 
	    {
	    	return null;
	    }
	    
	    StringBuffer buffer = new StringBuffer( input.length() << 1 );//*2
	
	    char[] array = input.toCharArray();
	    
	    int sz = array.length;
	    for (int i = 0; i < sz; i++) {
	        if (array[i] == '\'' || array[i] == '\\') {
	            buffer.append('\\');
	        }
	        buffer.append(array[i]);
	    }
	    return buffer.toString();
	}
	/**
	 * Escape a string so it can be placed inside a quoted HTML attribute value.
	 */
	private static String htmlAttributeEncode( String input )
	{
	    if (input == null)
	    {
	    	return null;
	    }

	    StringBuffer buffer = new StringBuffer( input.length() + 16 );
	    char[] array = input.toCharArray();
	    for (int i = 0; i < array.length; i++) {
	        switch (array[i]) {
	            case '&': buffer.append("&amp;"); break;
	            case '"': buffer.append("&quot;"); break;
	            case '<': buffer.append("&lt;"); break;
	            case '>': buffer.append("&gt;"); break;
	            default: buffer.append(array[i]);
	        }
	    }
	    return buffer.toString();
	}
	/**Create the html based on the data set and the definition passed to the servlet.
  	 * 
  	 * @param rs  should be valid result set.
  	 * @param out
  	 * @param docNode
	 * @param resAdmin
  	 * @param SortField field the results are currently sorted by
  	 * @param Direction sort direction, ASC or DESC
  	 */
  	private static void processDataSet(
	  ResultSet rs,
	  PrintWriter out,
	  Node docNode,
	  ResourceBundle resAdmin,
	  String SortField,
	  String Direction)
  	{
  		Node[] nodes = XMLBase.getElementNodes(XMLBase.getElementNode(docNode, "OutputFields"), "OutputField");
  		int iFields = nodes.length;
  		String[] saFields = new String[iFields];
  		
		out.println("<TABLE Class=PickerSearchResults>");
		out.println("<CAPTION>" + resAdmin.getString("SearchResults") + "</CAPTION>");
		out.println("<THEAD>");

  		out.println("<TR>");
	  	for ( int i=0; i<iFields; i++ )
	  	{
	  		saFields[i] = XMLBase.getElementText(nodes[i], "Name");
		  	out.println("<TH SCOPE=COL onclick=\"setSort('" + saFields[i] + "');\">" + 
		  			(saFields[i].equals( SortField ) ? "<IMG ALT=\"\" SRC=\"../images/arrow_blue_" +
											(("ASC".equals(Direction)) ? "up" : "down") +
							"_16.gif\">" : "") + XMLBase.getElementText(nodes[i], "Caption") + "</TH>");
	  		}

  		out.println("</TR>");
  		out.println("</THEAD><TBODY>");
  		
  		//	Process the result set - waltz through it writing out the line to fill each column.  
  		//	Also make sure to add the ID TROW with the row number, capture the onclick and issue the 
  		//  js command.  And the on-mouseover and off mouseover to highlight each row.
  		//
  		String sResultColumn = XMLBase.getElementText(docNode, "ResultField");
  		int IDCount = 0;
  		try
  		{
  			while (rs.next())
		  	{
	  			IDCount++;
				Object oResult = rs.getObject(sResultColumn);
	  			out.println(
	  					"<TR ID=TROW_" + IDCount + " onclick=\"sendResult('" + 
	  					htmlAttributeEncode( jsEncode( oResult == null ? "" : oResult.toString())) + "');" + 
	  					"\" onmouseover=\"row_on('TROW_" + IDCount + "');" +
	  					"\" onmouseout=\"row_off('TROW_" + IDCount + "');" +
	  					"\">");
	  			for( int i=0; i < iFields; i++ )
	  			{
	  				oResult = rs.getObject(saFields[i]);
	  				out.println("<TD>" + (oResult == null ? "&nbsp;" : htmlAttributeEncode( oResult.toString() ) ) + "</TD>");
	  				}
	  			out.println("</TR>");
	  			}
	  		}
  		catch (SQLException E)
  		{
  		    WebApp.log("CustomPicker - " + XMLBase.getElementText(docNode, "Name"), E);
  			out.println(E.toString());
  			}
  		out.println("</TBODY>");
  		}
	/**Process a POST request to this servlet
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doGet( request, response );
		}
	}
