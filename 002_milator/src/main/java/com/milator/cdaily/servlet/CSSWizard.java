package com.milator.cdaily.servlet;

import com.MilaTor.io.StreamUtils;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.configuration;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** This is a wizard that builds the user style sheet, either from a predefined
 * sheet or from custom colors.
 */
public class CSSWizard extends CalServlet {
	
	/** The standard name for the CSSWizard file.
	 */
	private static final String DEFAULT_CSS_NAME = "userStyle.css"; //$NON-NLS-1$

	/*
	 * predefined style sheets: path and display name
	 */
	private final static String[][] aStyleSheets = {
		{"css/default.css", "Default - Silver/White"}
		,{"css/BlackWhite.css", "Black and White"}
		,{"css/BlackWhiteReverse.css", "Black and White (reverse)"}
		,{"css/BrownTan.css", "The Browns - Brown/Tan"}
		,{"css/ChineseRed.css", "Chinese Red - Red/White"}
		,{"css/GreenTan.css", "Green - Light Green, Tan, and White"}
		,{"css/Navy.css", "Navy - Navy/White"}
		,{"css/ShadesOfGray.css", "Shades of Gray - Gray/White"}
		,{"css/Slate.css", "Slate - Blue/White"}
		,{"css/Wheat.css", "Wheat - Tan/White"}
		,{"CUSTOM", "Custom Color Definition"}
	};
	
	/*
	 * the custom color choices and their default values
	 */
	private final static String[][] ColorChoices = {
		{"clrPageColor", "White"},
		{"clrTextColor", "Black"},
		{"clrHeadingBGColor", "White"},
		{"clrHeadingTextColor", "Silver"},
		{"clrDayAndTimeLabels", "Silver"},
		{"clrCalendarBGColor", "White"},
		{"clrEventLinkColor", "Gray"},
		{"clrCalendarTextColor", "Black"},
		{"clrBorderColor", "Silver"},
		{"clrCurrentDayBorder", "#F0F0F0"},
		{"clrShadedCell", "#E8E8E8"}
	};
	
	/**
	 * Copy a file, streams style.
	 * @param target the file to be replaced
	 * @param sources the files to be concatenated into the target, missing ones are skipped
	 * @return throws ioexception rather than proper return code.
	 */
	private static boolean copyFile(File target, File...sources) throws IOException {
		boolean bRc = true;
		FileOutputStream fos = new FileOutputStream(target);
		for(File source: sources) {
			if(source.exists()) {
				FileInputStream fis = new FileInputStream(source);
				StreamUtils.copyStream(fis,fos);
				fis.close();
			}
		}
		fos.close();
		return bRc;
	}
	
	/**
	 * Stream the input file into memory, then return a string
	 * @param file the file to read
	 * @return the string
	 * @throws IOException
	 */
	private static String fileToString(File file) throws IOException {
		String sRc;
		FileInputStream fis = new FileInputStream(file);
		sRc = StreamUtils.streamToString(fis);
		fis.close();
		return sRc;
	}
	
	/**
	 * Stream a string into the output file
	 * @param text the string to be written
	 * @param file the file to write
	 * @return true if all ok
	 * @throws IOException
	 */
	private static boolean stringToFile(String text, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		PrintWriter pw = new PrintWriter(fos);
		pw.write(text);
		pw.close();
		fos.close();
		return true;
	}
	
	/**
	 * Tell whether the given value is one of the predefined sheet choices
	 * @param sheet the requested sheet
	 * @return true if it is in the list
	 */
	private static boolean isListedSheet(String sheet) {
		for(String[] entry: aStyleSheets) {
			if(entry[0].equals(sheet)) {
				return true;
			}
		}
		return false;
	}
	
	/** This causes the HTML page to be generated when called.
	 * @param req standard final param
	 * @param res standard final param
	 * @throws IOException passed up
	 * @see #doGet(HttpServletRequest, HttpServletResponse, String)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws IOException {
		doGet(req, res, null);
	}
	
	/** This causes the HTML page to be generated when called.
	 * @param req standard final param
	 * @param res standard final param
	 * @param message messages to show 
	 * @throws IOException passed up
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res, String message)
		throws IOException {
		
		User u = getUser(req, res);
		if (u != null && u.checkSystemSecurity("tok_EditConfig")) {
			Locale locale = getNegotiatedLocale(req);
			ResourceBundle rb = getResourceBundle(locale);
		
			PrintWriter out = getPrintWriter(req, res);
			setContentType(res);
			setNoCache(res);
			out.println(getHtml5Tag(rb.getLocale().getLanguage()) + 
				getHeadBlock(rb.getString("ChangeCSS"),getDijitCSS()) + 
				getBodyTag("plain"));
			out.println(getInternalHeader(locale, rb));
			out.println(getDijitScriptAMD(locale, "dijit/Dialog"));
	
			out.println("<BR><BR>");
			final String STYLE_SHEET_PARAMETER = "PreDefinedSheets";
			// the stored wizard properties
			Properties cssProps = configuration.getConfiguration(5,new Properties());
			String aChoice = cssProps.getProperty(STYLE_SHEET_PARAMETER, aStyleSheets[0][0]);
			out.println("<FORM NAME=frmCSS METHOD=POST ACTION=CSSWizard.html>");
			out.println(getMessageDialog(message, rb.getString("Notice")));
			out.println("<TABLE Class=FormWrapper>" +
					"<TR><TH Class=Title>" + rb.getString("ChangeCSS") 
					+ "<DIV Class=IconContainer>" +
					(("CUSTOM".equals(aChoice)) ? CSSIcons.getIcon("save","document.getElementById('IDbtnSaveChanges').click();",rb.getString("SaveChanges")) : "")
					+ getCssHelpLink("CSSWizard.html", CSSIcons.ICONSIZE_NORMAL, rb)
					+ "</DIV></TH></TR>" +
					"<TR><TD STYLE=\"height: 150px; width: 700px;\" Class=Wizard>");

			out.println("<SCRIPT SRC=\"scripts/5.0.1/tigraPicker.js\" TYPE=\"text/javascript\"></SCRIPT>");
			out.println("<TABLE Class=WrappedForm>");
			//drop down list
			DropdownMaker dropdown = new DropdownMaker();
			dropdown.setName(STYLE_SHEET_PARAMETER);
			String[][] sheetChoices = aStyleSheets;
			if(WebApp.isWarFile()) {
				// no custom sheet when running from a war file
				sheetChoices = new String[aStyleSheets.length-1][3];
				System.arraycopy(aStyleSheets,0,sheetChoices,0,aStyleSheets.length-1);
			}
			dropdown.addOptions(sheetChoices, 0,1);
			dropdown.addEvent("onchange","document.frmCSS.submit();");
			dropdown.setCurrentValue(aChoice);
			out.println("<TR><TH><LABEL FOR=ID"+STYLE_SHEET_PARAMETER+">" + rb.getString("StyleSheet") + "</LABEL></TH><TD>");
			out.println(dropdown.toString() + "</TD></TR>");
			
			if("CUSTOM".equals(aChoice)) {
				out.println("<TR><TH>" + rb.getString("CustomColors") + "</TH><TD>");
				out.println("<TABLE STYLE=\"padding-top: 30px; padding-left: 30px;\" >");
				for(int i=0; i < ColorChoices.length; i++) {
					
					String labelKey = ColorChoices[i][0];	//reference value 

					//if current day border, change it
					if("clrCurrentDayBorder".equals(labelKey)) {
						if("ViewMonth".equals(WebApp.getProperty("MonthViewType", "ViewNonBannerMonth"))) {
							labelKey = "clrCurrentDay";		//replacement value
						}
					}
					 
					out.println("<TR><TH><LABEL FOR=ID"+ColorChoices[i][0]+">" + rb.getString(labelKey) + "</LABEL></TH><TD>" +
							"<INPUT TYPE=TEXT SIZE=16 NAME=\"" + 
							ColorChoices[i][0] + "\" ID=ID"+ColorChoices[i][0]+" VALUE=\"" +
							cssProps.getProperty(ColorChoices[i][0], ColorChoices[i][1]) +
							"\"> " +
							CSSIcons.getIcon("palette", "TCP.popup(document.forms['frmCSS'].elements['" + ColorChoices[i][0] + "']);", rb.getString("ColorPicker"),"CSSIconSmall").setId("IDPalette"+i)
							+ "</TD></TR>");
				}
				out.println("</TABLE>");
				out.println("</TD></TR>");

			}
			
			out.println("</TABLE>");
			out.println("</TD></TR>");
			if("CUSTOM".equals(aChoice)) {
				out.println("<TR><TH Class=Controls>");
				out.println("<INPUT ID=IDbtnSaveChanges TYPE=SUBMIT NAME=btnSubmit VALUE=\"" + rb.getString("SaveChanges") + "\"></TH></TR>");
			}
			out.println("<TR><TD>");

			out.println("<DIV style=\"width: 600px;\">");
			out.println("<H2>" + rb.getString("Instructions") + "</H2>");
			out.println("<UL>");
			out.println("<LI>" + rb.getString("HowToCustom"));
			final String DEFAULT_LINK = "<A style=\"text-decoration: underline;\" HREF=\"" + DEFAULT_CSS_NAME + "\">" 
				+ DEFAULT_CSS_NAME + "</A>";
			if(WebApp.isHosted()) {
				final String HOST_LINK = "<A style=\"text-decoration: underline;\" HREF=\"FileTransfer.html\">"
					+ rb.getString("TransferFiles") + "</A>";
				MessageFormat mf = new MessageFormat(rb.getString("CSSCustHosted"));
				out.println("<LI>" + mf.format(new Object[]{DEFAULT_LINK, HOST_LINK},new StringBuffer(), null).toString());
			} else {
				String lzLocation = this.getServletContext().getRealPath("/" + DEFAULT_CSS_NAME);
				MessageFormat mf = new MessageFormat(rb.getString("CSSCust"));
				out.println("<LI>" + mf.format(new Object[]{lzLocation},new StringBuffer(), null).toString());
			}
			out.println("<LI>" + rb.getString("CSSIndItemStyles"));
			out.println("</UL></DIV>");
			out.println("</TD></TR>");//end td of inner table
			out.println("</TABLE>");	//end of inner table
			out.println("</FORM>");

			//depending on request attributes, print something
			String saveStatus = (String)req.getAttribute("SAVE_STATUS");

			if(saveStatus != null) {
				if("GOOD".equals(saveStatus)) {
					MessageFormat mf = new MessageFormat(rb.getString("CSSRefreshRequired"));
					out.println(getSaveMsg(req, mf.format(new Object[]{WebApp.getProperty("DefaultStyleSheet")}, new StringBuffer(), null).toString()));
				} else {
					out.println(getSaveMsg(req, rb.getString("CSSCheckScreen")));
				} 
			}
			out.println(UserMenu.getMenuJS(req.getSession(), rb, u));
			out.println("</BODY></HTML>");
			out.close();
		}	
	}
	
	private static boolean saveStyleSheet(Properties props, ServletContext lzCTX, ParameterParser pp, Logger iLog) {
		if(WebApp.isWarFile()) {
			String styleSheet = pp.getParameter("PreDefinedSheets");
			Properties apProp = WebApp.getProperties();
			apProp.setProperty("DefaultStyleSheet", styleSheet);
			WebApp.saveProperties(apProp);
			return true;
		} else {
			return saveStyleSheetFile(props, lzCTX, pp, iLog);
		}
	}
		
	/** This performs the work... we'll end up with a userStyle.css and userStyle.def in the servlet
	 * folder.
	 * @param props the color values
	 * @param lzCTX the servlet context for realpath determination
	 * @param pp ParameterParser
	 * @param iLog a logger (we would have created)
	 * @return false if the files could not be read or written
	 */
	private static boolean saveStyleSheetFile(Properties props, ServletContext lzCTX, ParameterParser pp, Logger iLog) {
		boolean saved = false;
		try {
			String lzStyleSheet = pp.getParameter("PreDefinedSheets");
			if(!isListedSheet(lzStyleSheet)) {
				throw new IOException("Unknown style sheet: " + lzStyleSheet);
			}
			File fCSS = new File(lzCTX.getRealPath("/" + DEFAULT_CSS_NAME));
			File fPARMS = new File(lzCTX.getRealPath("/userStyle.def"));
			if(fCSS.exists()) {
				fCSS.delete();
			}
			if(fPARMS.exists()) {
				fPARMS.delete();
			}
			File fUserSnippet = new File(lzCTX.getRealPath("/CustomSnippet.css"));
			StringBuilder sbParms = new StringBuilder(32 * ColorChoices.length);
			if("CUSTOM".equals(lzStyleSheet)) {
				//we need to build the CSS file from scratch
				String sCSS = fileToString(new File(lzCTX.getRealPath("/css/style.in")));
				if(fUserSnippet.exists()) {
					sCSS += "\n\n#NOTATHING {}\n\n" + fileToString(fUserSnippet);
				}
				for(int i = 0; i < ColorChoices.length; i++) {
					String lzVal = props.getProperty(ColorChoices[i][0], ColorChoices[i][1]);
					sbParms.append("#define ").append(ColorChoices[i][0]);
					// pad the define line out to column 32
					int aCharCount = ColorChoices[i][0].length() + 8;
					while(aCharCount < 32) {
						sbParms.append(' ');
						aCharCount++;
					}
					sbParms.append(lzVal).append('\n');
					sbParms.append("#include \"css/style.in\"\n");
											
					sCSS = sCSS.replaceAll(ColorChoices[i][0], lzVal);
				}
				stringToFile(sCSS,fCSS);
			} else {
				//copy the style file, this is easy.
				copyFile(fCSS, new File(lzCTX.getRealPath(lzStyleSheet)),fUserSnippet);
				
	    		String sDefFile = lzStyleSheet.substring(0,lzStyleSheet.length() - 4) + ".def";
	    		String theParms = fileToString(new File(lzCTX.getRealPath(sDefFile)));
	    		sbParms.append(theParms.replace("style.in", "css" + File.separator + "style.in"));
			}
			if(fUserSnippet.exists()) {
				sbParms.append("#include \"" + fUserSnippet.getName() + "\"\n");
			}
			stringToFile(sbParms.toString(), fPARMS);

			// and finally, if the generated sheet isn't the default
			// stylesheet yet, set it as default.
			Properties ppx = WebApp.getProperties();
			if(!DEFAULT_CSS_NAME.equals(ppx.getProperty("DefaultStyleSheet"))) {
				ppx.setProperty("DefaultStyleSheet", DEFAULT_CSS_NAME);
				WebApp.saveProperties(ppx);
			}
			saved = true;
		} catch (IOException e) {
			iLog.logBoth("Writing CSS File", e);
		}
		CalServlet.dumpCSSCache();
		return saved;
	}
	
	/** Checks the color values, provides meaningful message back to the screen
	 * @param props the current set of values
	 * @param rb the resource bundle for the messages
	 * @return a string with the text to show back to the screen
	 */
	private static String validateColors(Properties props, ResourceBundle rb) {
		StringBuffer sRc = new StringBuffer(); //messages pool
	
		//arrange a list of items that should abort.
		String[][] aChecks = {
			{"clrPageColor", "clrTextColor"}
			,{"clrHeadingBGColor", "clrHeadingTextColor"}
			,{"clrCalendarBGColor", "clrEventLinkColor"}
			,{"clrCalendarBGColor", "clrDayAndTimeLabels"}
		}; //end of aChecks
		for(int i=0; i < aChecks.length; i++) {
			String firstColor = props.getProperty(aChecks[i][0], "");
			String secondColor = props.getProperty(aChecks[i][1], "");
			if(firstColor.equalsIgnoreCase(secondColor)) {
				MessageFormat lzMf = new MessageFormat(rb.getString("clrDuplicationError"));
				
				lzMf.format(new Object[] {rb.getString(aChecks[i][0]),firstColor,rb.getString(aChecks[i][1]),secondColor}, sRc, null);
				sRc.append("<BR><BR>");
			}
			
		} //end of for
		
		return sRc.toString();
	}
	
	/** Accept the param, clean as needed, and save into custom (or whatever)
	 * @param req
	 * @param res
	 * @throws IOException
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws IOException {
		
		
		User u = getUser(req, res);
		if (u != null && u.checkSystemSecurity("tok_EditConfig")) {
			ParameterParser pp = new ParameterParser(req,"UTF-8");
			Enumeration enu = req.getParameterNames();
			Properties ppx = configuration.getConfiguration(5,null);
			while(enu.hasMoreElements()) {
				String paramName = (String)enu.nextElement();
				String paramValue = pp.getParameter(paramName);	//can be null
				if(paramName.startsWith("clr") && paramValue != null && !paramValue.isEmpty()) {	//process colors, #'s
					if(paramValue.charAt(0) >= '0' && paramValue.charAt(0) <= '9') {
						paramValue = '#' + paramValue;
					}
				}
				if(paramValue == null) {
					ppx.remove(paramName);
				} else {
					ppx.setProperty(paramName, paramValue);
				}
			}
			//loop is complete, now make sure all color selections have values.
			
			//go through the list of choices
			for(int i = 0; i < ColorChoices.length; i++) {
				if(ppx.getProperty(ColorChoices[i][0], null) == null) {
					ppx.setProperty(ColorChoices[i][0], ColorChoices[i][1]);
				}
			}
			configuration.setConfiguration(5, ppx);
			if(WebApp.getBooleanProperty("DemoMode")) {
				req.setAttribute("SAVE_STATUS","DEMO_MODE");
				doGet(req, res);
			} else {
				//credential check was above
				Locale locale = getNegotiatedLocale(req);
				ResourceBundle rb = getResourceBundle(locale);
				String apMsg = null;
				Logger myLog = new Logger(u, rb);
				
				if("CUSTOM".equals(pp.getParameter("PreDefinedSheets"))) {
					apMsg = validateColors(ppx, rb);
					if(apMsg.length() == 0) {
						//make the style sheet
						req.setAttribute("SAVE_STATUS", saveStyleSheet(ppx, this.getServletContext(), pp, myLog) ? "GOOD" : "FAIL");
						myLog.logLocal("Custom Style Sheet generated.");
					} else {
						req.setAttribute("SAVE_STATUS","FAIL");
					}
				} else {
					//make the style sheet
					boolean saved = saveStyleSheet(ppx, this.getServletContext(), pp, myLog);
					myLog.logLocal("Canned Style Sheet (" + pp.getParameter("PreDefinedSheets") + ") selected.");
					req.setAttribute("SAVE_STATUS", saved ? "GOOD" : "FAIL");
				}
				doGet(req, res, apMsg);
			}
		} //if security
	} //end of method
}
