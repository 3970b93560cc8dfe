/*
 * Serves a servlet page where a user with edit-configuration rights designs the internal header:
 * its position, width, background, border and HTML body. The GET handler previews the current
 * header, reads its settings back out of the saved file with getDivProperties and getDivContent,
 * and fills a form with them. The POST handler either moves the file aside on delete or empty
 * contents, or has writeHeader build a new file from the form. It then re-runs the GET handler so
 * the page shows the result. The saved file has a fixed three-part layout: one line with the
 * opening DIV and its STYLE, the body lines, and a closing DIV line. Both reader methods rely on
 * that layout.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.RadioGroupMaker;
import com.MilaTor.servlet.dojo.amd.DijitEditorAMD;
import com.MilaTor.servlet.dojo.amd.DijitNumberSpinnerAMD;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.Feature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class provides a web page for the user to edit the format of the
 * internal header.  The header is stored as HTML in a custom file.
 */
public class InternalCustomHeader extends ChangeHeader {
	/**
	 * Name of the header file, kept per language under the web application's custom folder.
	 */
	private static final String FILE_NAME = "internalHeader.html";
   

    /**
     * Write the internal header file from the submitted form values.
     * @throws IOException
     */
    private void writeHeader(ParameterParser parser,
            Locale locale) throws IOException {
        // With no language or no real path, as in a packed deployment, nothing is written and no
        // exception is raised.
        final String language = getLanguage(locale, getServletContext());
        if (language == null)
        	return;
        final String fileName = getServletContext().getRealPath(
        		"/custom/" + language + "/" + FILE_NAME);
        if (fileName == null) 
        	return;
        final File dest = new File(fileName);
        // Any existing header is handed to renameOldFile before a new stream opens on the same
        // path.
        if (dest.exists()) {
			renameOldFile(dest);
        }
    	final FileOutputStream outStream = new FileOutputStream(dest);
    	final PrintWriter pw = new PrintWriter(new OutputStreamWriter(
    			outStream, "UTF-8"));
    	final StringBuilder sb = new StringBuilder(512);
		// The whole opening tag is built on one line because getDivProperties parses only the
		// file's first line. For example, BackgroundColor #ffffcc, solid 2px red border, Width 800
		// and center give: margin-top: 3em; padding: 2px; background-color: #ffffcc; border: 2px
		// solid red; width: 800px; margin-right: auto; margin-left: auto;
		sb.append("<DIV ID=IDUserHeader STYLE=\"margin-top: 3em; padding: 2px;");
    	if (parser.parameterHasValue("BackgroundColor"))  
			sb.append(" background-color: ").append(
					parser.getParameter("BackgroundColor")).append(';');
		// The border is only written when a style other than none is chosen. Width defaults to 1
		// and colour is optional, giving e.g. border: 1px dotted;
		if (!"none".equals(parser.getStringParameter("BorderStyle"))) {
			sb.append(" border: ").append(
					parser.getIntParameter("BorderWidth", 1)).append("px ").append(
							parser.getStringParameter("BorderStyle"));
			if (parser.parameterHasValue("BorderColor"))
				sb.append(' ').append(parser.getStringParameter("BorderColor"));
			sb.append(';');
		}
		// Every path ends the style with a semicolon, after width or margin-left. getDivProperties
		// strips that final character.
		sb.append(" width: ").append(parser.getParameter("Width")).append("px;");

		// margin-right tells the positions apart on reading: none means left, auto means center,
		// 1px means right.
		final String rgValue = parser.getParameter("rgPosition");
		if (!"left".equals(rgValue)) {
			// left is the default; right uses an auto left margin,
			// center uses auto margins on both sides
			if ("right".equals(rgValue))
				sb.append(" margin-right: 1px; margin-left: auto;");
			else
				sb.append(" margin-right: auto; margin-left: auto;");
		}
		sb.append("\">");
		pw.println(sb.toString());
		
		// The editor HTML sits between the opening and closing tag lines, which is where
		// getDivContent looks for it.
		pw.println(parser.getStringParameter("div_contents"));
		pw.println("</DIV>");
		
		// The writer is flushed and closed before the raw stream, so buffered UTF-8 text reaches
		// the file.
		pw.flush();
		pw.close();
		outStream.close();
    }

    /**
     * Get the properties that are currently set in the internal header
     */
	private Properties getDivProperties(Locale locale, ResourceBundle bundle) {
		// Position defaults to left, which is also the answer when no header exists or it has no
		// STYLE.
		Properties props = new Properties();
    	props.setProperty("position", "left");
    	final String header = getInternalHeader(locale, bundle);
    	if (header == null || header.length() <= 0)
    		return props;
    	final String[] headers = header.split("\n");
    	// Only the first line is examined, since writeHeader puts the whole opening DIV there.
    	final String first = headers[0];
    	int pos = first.indexOf("STYLE=");
    	if (pos < 0)
    		return props;
    	String temp = first.substring(pos);
    	pos = temp.indexOf('"');
    	// Skips past the opening quote. The next quote found marks the end of the style value.
    	temp = temp.substring(pos + 1);
    	pos = temp.indexOf('"');
    	// The character before the closing quote is the trailing semicolon, so it is dropped. This
    	// keeps the split from yielding an empty last element.
    	final String style = temp.substring(0, pos - 1);
    	final String[] elements = style.split(";");
    	for (final String element : elements) {
    		pos = element.indexOf(':');
    		// Keys and values are trimmed because each element begins with a space, as in " width:
    		// 800px".
    		String key = element.substring(0, pos).trim();
    		String value = element.substring(pos + 1).trim();
    		// A px suffix is removed so the numbers can feed the spinners directly. For example,
    		// width: 800px becomes width=800 and padding: 2px becomes padding=2.
    		if (value.endsWith("px"))
    			value = value.substring(0, value.length() -2);
    		
    		if ("border".equals(key)) {
    			// The border shorthand is spread by position into border-width, border-style and
    			// border-color. For example, "2px solid red" gives 2, solid and red. Without a
    			// colour, only width and style are set.
    			final String[] bvalues = value.split(" ");
    			final String[] bkeys = {"width", "style", "color"};
    			
    			for (int i = 0; i < bvalues.length; i++) {
    				value = bvalues[i];
    				if (value.endsWith("px"))
    					value = value.substring(0, value.length() -2);
    				props.setProperty(key + '-' + bkeys[i], value);
    			}
    		} else if ("margin-right".equals(key)) {
    			// margin-left is also present, but margin-right alone decides the position. Its
    			// "1px" has already become "1", so any non-auto value means right.
    			if ("auto".equals(value))
    				props.setProperty("position", "center");
    			else
    				props.setProperty("position", "right");
    		} else
    			props.setProperty(key, value);
    	}
		return props;
	}

	/**
	 * Get the HTML inside the DIV tag of the internal header
	 */
	private String getDivContent(Locale locale, ResourceBundle bundle) {
    	final String header = getInternalHeader(locale, bundle);
    	if (header == null || header.length() <= 0)
    		return "";
    	// The result drops the first line, the opening DIV, and the last line, the closing DIV.
    	// For a three-line file only the middle line is returned, followed by a newline.
    	final StringBuilder sb = new StringBuilder(header.length());
    	final String[] lines = header.split("\n");
    	// split discards trailing empty strings, so the last element is the closing tag even when
    	// the file ends with a newline.
    	for (int i = 1; i < lines.length -1; i++) 
    		sb.append(lines[i]).append('\n');
		return sb.toString();
	}

	/**
	 * Called when user first comes to the page
	 */
	@Override
	public void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException {
		// getUser returns null when it has already answered the request, so nothing more is
		// written here.
		final User user = getUser(req, resp);
    	if (user == null)
    		return;
		final AbstractLicensingModel licensing = WebApp.getLicensingModel();
		// Under component licensing without the feature, the request goes to the named
		// ComponentLicensedFeature servlet with the feature as an attribute, and the editor page
		// is not drawn.
		if (WebApp.isComponentLicensing()
				&& !licensing.isFeatureAvailable(Feature.INTERNAL_HEADER)) {

			try {
				RequestDispatcher rd = getServletContext().getNamedDispatcher(
						"ComponentLicensedFeature");
				req.setAttribute("feature", Feature.INTERNAL_HEADER);
				rd.forward(req, resp);
			} catch (ServletException e) {
				WebApp.log("InternalCustomHeader.doGet()", e);
			}
			
			return;
		}
		// The rights check comes after the licensing check, so unlicensed users see the licensing
		// page rather than a 403.
		if (!user.checkSystemSecurity("tok_EditConfig")) {
			resp.sendError(403);
    		return;
    	}
		// A packed deployment gets a redirect, because the header must be written to a real file
		// on disk.
		if (WebApp.isWarFile()) {
			resp.sendRedirect("FeatureNotSupportedInWar.html");
			return;
		}

		final Locale locale = getNegotiatedLocale(req);
    	final ResourceBundle bundle = getResourceBundle(locale);
		final PrintWriter pw = getPrintWriter(req, resp);
		setContentType(resp);
		setNoCache(resp);
		final HttpSession session = getSession(req, resp, true);
		// Saved settings seed every control below. Each control has its own fallback when a
		// property is missing.
		final Properties props = getDivProperties(locale, bundle);
		
		pw.println(getHtmlTag(bundle.getLocale().getLanguage())
				+ this.getHeadBlock(bundle.getString("InternalHeader"),
				getDijitCSS("dojox/editor/plugins/resources/css/PasteFromWord.css",
							"dojox/form/resources/FileUploader.css"))
				+ getBodyTag("plain"));
		// Shows the current saved header above the form as a preview.
		pw.println(this.getInternalHeader(locale, bundle));
		pw.println("<BR><BR>");

		// module list for dijit header
		final String[] dijitModules = {"dijit/Dialog",
			"dijit/form/NumberSpinner",
			"dijit/Editor",
			"dijit/_editor/plugins/AlwaysShowToolbar",
			"dijit/_editor/plugins/FontChoice",
			"dijit/_editor/plugins/TextColor",
			"dijit/_editor/plugins/LinkDialog",
			"dijit/_editor/plugins/NewPage",
			"dijit/_editor/plugins/ViewSource",
			"dojox/editor/plugins/AutoUrlLink",
			"dojox/editor/plugins/PasteFromWord",
			"dojox/editor/plugins/LocalImage"};

		pw.println(this.getDijitEditorScriptAMD(locale, dijitModules));
		
		// add javascript for the color picker and form change detection
		pw.println("<SCRIPT SRC=\"scripts/5.0.1/tigraPicker.js\" TYPE=\"text/javascript\"></SCRIPT>");
		pw.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");

		pw.println(MessageFormat.format(
				"<FORM NAME=frm{0} METHOD=POST ACTION={0}.html>",
				"EditInternalHeader"));
		
		// The editor is a widget, not a form field. On submit its value is copied into the
		// div_contents field that doPost reads.
		pw.println("<SCRIPT TYPE=\"text/javascript\">");
		pw.println("function saveDojoEditor(editorID,element){");
		pw.println("\tvar widget=dijit.registry.byId(editorID);");
		pw.println("\tif (widget!=null) element.value=widget.getValue();");
		pw.println("}");
		pw.println("function onSubmitHandler(){");
		pw.println("\tsaveDojoEditor('IDdiv_contents',document.frmEditInternalHeader.div_contents);");
		pw.println("}");
		pw.println("attachEventListener(document.frmEditInternalHeader,'submit',onSubmitHandler,true);");
		pw.println("</SCRIPT>");

		// write the table
		pw.println("<TABLE Class=FormWrapper><TR><TH Class=Title>" + 
				bundle.getString("InternalHeader") + "<DIV Class=IconContainer>");
		pw.println(CSSIcons.getIcon("save",
				"document.getElementById('IDbtnSaveChanges').click();", 
				bundle.getString("Save")));
		pw.println(CSSIcons.getIcon("delete_x",
				"document.getElementById('IDbtnDelete').click();", 
				bundle.getString("Delete")));
		pw.println(getCssHelpLink("InternalCustomHeader.html", 
				CSSIcons.ICONSIZE_NORMAL, bundle)
				+ "</DIV></TH></TR><TR><TD>");
		pw.println("<TABLE CLASS=WrappedForm>");
		
		// The option values left, center and right are the exact strings writeHeader checks in
		// rgPosition.
		final RadioGroupMaker grpMaker = new RadioGroupMaker();
		grpMaker.setName("rgPosition");
		grpMaker.addOptions(new String[][] {
				{"left", bundle.getString("Left")},
				{"center", bundle.getString("Center")},
				{"right", bundle.getString("Right")}});
		grpMaker.setCurrentValue(props.getProperty("position", "left"));
		pw.println("<TR><TH SCOPE=ROW>" + bundle.getString("Position") +
				"</TH><TD>" + grpMaker.toString() + "</TD></TR>" );
		
		// The width spinner starts at the saved width or 800, kept within 400 to 2000 in steps of
		// 20.
		final DijitNumberSpinnerAMD spinner = new DijitNumberSpinnerAMD(
				props.getProperty("width", "800"), locale);
		spinner.setMaxValue(2000);
		spinner.setMinValue(400);
		spinner.setDelta(20);
		spinner.setStyle("font-size: 1.2em; width: 6em;");
		spinner.setName("Width");
		pw.println("<TR><TH SCOPE=ROW><LABEL FOR=IDWidth>" + 
				bundle.getString("Width") +
				"</LABEL></TH><TD>" + spinner.toString() + " " + 
				bundle.getString("Pixels") + "</TD></TR>");
		pw.println("<TR><TH><LABEL FOR=IDBackgroundColor>" +
				bundle.getString("BackgroundColor") +
				"</LABEL></TH><TD><INPUT TYPE=TEXT SIZE=10 ID=IDBackgroundColor NAME=BackgroundColor VALUE=\"" +
				props.getProperty("background-color", "white") + 
				"\"> " +
				CSSIcons.getIcon("palette", 
				"TCP.popup(document.forms['frmEditInternalHeader'].elements['BackgroundColor']);", 
				bundle.getString("ColorPicker"), "CSSIconSmall") + 
				"</TD></TR>");
		pw.println("<TR><TH>" + bundle.getString("Border") +
				"</TH><TD>");
		final DropdownMaker bstylemaker = new DropdownMaker();
		bstylemaker.setName("BorderStyle");
		bstylemaker.addOptions(new String[] {"none", "solid", "dotted",
				"dashed", "double", "groove", "ridge", "inset", "outset"});
		// The border style list starts with none, the one choice for which writeHeader leaves out
		// the border.
		bstylemaker.setCurrentValue(props.getProperty("border-style", "none"));
		final DijitNumberSpinnerAMD spinner2 = new DijitNumberSpinnerAMD("1", locale);
		spinner2.setName("BorderWidth");
		spinner2.setMaxValue(16);
		spinner2.setMinValue(1);
		spinner2.setStyle("font-size: 1.2em; width: 4em;");
		spinner2.setCurrentValue(props.getProperty("border-width", "1"));
		pw.println(
				"<LABEL FOR=IDBorderStyle>" + bundle.getString("Style") + "</LABEL> "
						+ bstylemaker.toString()
				+ "<LABEL STYLE=\"padding-left: 20px;\" FOR=IDBorderWidth>" 
				+ bundle.getString("Width") + 
				"</LABEL> "
				+ spinner2.toString() + " " + bundle.getString("Pixels")
				+ "<LABEL STYLE=\"padding-left: 20px;\" FOR=IDBorderColor>" + 
				bundle.getString("Color") +
				"</LABEL> <INPUT TYPE=TEXT SIZE=10 ID=IDBorderColor NAME=BorderColor VALUE=\"" +
				props.getProperty("border-color", "black") + 
				"\"> " +
				CSSIcons.getIcon("palette", 
				"TCP.popup(document.forms['frmEditInternalHeader'].elements['BorderColor']);", 
				bundle.getString("ColorPicker"), "CSSIconSmall"));
		pw.println("</TD></TR>");
		pw.println("<TR><TH>" + bundle.getString("HeaderContents") +
				"</TH><TD STYLE=\"background-color: " +
				props.getProperty("background-color", "white") + 
				"\">");
		// The session is locked while its attribute is set, because one session can serve parallel
		// requests.
		synchronized(session) {
			session.setAttribute("EditorBackgroundColor", 
					props.getProperty("background-color", "white"));
		}

		// The editor is preloaded with the body lines only, so saving does not nest a second DIV.
		final DijitEditorAMD editor = new DijitEditorAMD(
				this.getDivContent(locale, bundle), "div_contents");
		editor.setLocale(locale);
		// The editor takes on the header's width and background, so editing looks like the result.
		// Its fallback width is 690, not the spinner's 800.
		editor.setStyle("overflow: hidden; width: " + props.getProperty(
				"width", "690") + "px; height: 350px; background-color: " + 
				props.getProperty("background-color", "white") + "; ");
		
		// Set the plugins
        editor.setDojoProperty("plugins", 
        		"['fontName','fontSize','foreColor','hiliteColor',"
				+ "'|','unlink','createLink','insertImage','formatBlock',"
				+ "'bold','italic','underline','strikethrough',"
				+ "'|','justifyLeft','justifyRight','justifyCenter',"
				+ "'justifyFull','|','insertHorizontalRule',"
				+ "'insertOrderedList','insertUnorderedList','indent','outdent',"
				+ "'viewsource','newpage',"
				+ "{name: 'pastefromword',width: '500px', height: '300px'}]");

		pw.println(editor.toString());	

		pw.println("</TD></TR>");
		pw.println("</TABLE></TD></TR>" +
				"<TR><TH Class=Controls>");
		
		// Both buttons share the name btnSubmit. doPost tells delete apart by comparing the
		// submitted value with the localized Delete text.
		pw.println("<INPUT ID=IDbtnSaveChanges TYPE=SUBMIT NAME=btnSubmit VALUE=\""
				+ bundle.getString("SaveChanges")
				+ "\"><INPUT ID=IDbtnDelete TYPE=SUBMIT NAME=btnSubmit VALUE=\""
				+ bundle.getString("Delete")
				+ "\" onClick=\"return confirm('" + bundle.getString("DeleteConfirmMsg") + "');\"> ");
		pw.println("</TH></TR>");
		// Instructions are hidden in demo mode. Otherwise hosted sites get links to the file and
		// to file transfer, and other sites get the real file path.
		if (!WebApp.getBooleanProperty("DemoMode")) {
			pw.println("<TR><TD>");
			
			pw.println(MessageFormat.format(
					"<DIV STYLE=\"margin: 1em; width: {0}px;\">", 600));
			pw.println("<H2>" + bundle.getString("Instructions") + "</H2>");
			if (WebApp.isHosted()) {
				final String link = "<A style=\"text-decoration: underline;\" HREF=\"custom/"
						+ this.getLanguage(locale, this.getServletContext()) + "/" + FILE_NAME + "\">"
						+ FILE_NAME + "</A>";
				final String link2 = "<A style=\"text-decoration: underline;\" HREF=\"FileTransfer.html?newPath=/custom/" + 
						this.getLanguage(locale, this.getServletContext()) + "\">" +
						bundle.getString("TransferFiles") + "</A>";
				final MessageFormat fmt = new MessageFormat(
	            		bundle.getString("HeaderCustHosted"));
				final Object[] params = {link, link2};
				pw.println(fmt.format(params, 
						new StringBuffer(), null).toString());
			} else {
				String realPath = this.getServletContext().getRealPath("/custom/" + 
						this.getLanguage(locale, this.getServletContext())
						+ "/" + FILE_NAME);

				final MessageFormat fmt = new MessageFormat(
						bundle.getString("HeaderCust"));
				final Object[] params = {realPath};
				pw.println(fmt.format(params,
					new StringBuffer(), null).toString());
			}
			pw.println("</DIV>");
			pw.println("</TD></TR>");
		}
		pw.println("</TABLE>");
		pw.println("</FORM>");

		// write the footer
		pw.println(UserMenu.getMenuJS(req.getSession(), bundle, user));
		// getSaveMsg reports the SAVE_STATUS that doPost set before calling this method.
		pw.println(this.getSaveMsg(req));
		pw.println("</BODY></HTML>");
        pw.close();		
	}

	/**
	 * Called when the user has completed editing the form
	 */
	@Override
	public void doPost(final HttpServletRequest req, 
			final HttpServletResponse resp) throws IOException {
		final User user = getUser(req, resp);
    	if (user == null)
    		return;
		if (!user.checkSystemSecurity("tok_EditConfig")) {
			resp.sendError(403);
    		return;
    	}
		// Demo mode saves nothing. It only marks the status and redraws the form.
		if (WebApp.getBooleanProperty("DemoMode")) {
			req.setAttribute("SAVE_STATUS", "DEMO_MODE");
			doGet(req, resp);
			return;
		}
		
		// Parameters are decoded as UTF-8, matching the encoding writeHeader uses for the file.
		final ParameterParser parser = new ParameterParser(req, "UTF-8");
		
		final Locale locale = getNegotiatedLocale(req);
    	final ResourceBundle bundle = this.getResourceBundle(locale);
		
		final String submitButton = parser.getParameter("btnSubmit");
		final String headerText = parser.getStringParameter("div_contents");
		// The delete button, an empty body or the literal text null all remove the header: the
		// file is renamed aside and no new one is written.
		if (bundle.getString("Delete").equals(submitButton)
				|| StringUtil.isEmpty(headerText)
				|| "null".equalsIgnoreCase(headerText)) {
			// delete button or no contents: move the existing header aside
			final File dest = new File(this.getServletContext().getRealPath(
	        		"custom/" + getLanguage(locale, this.getServletContext()) +  
	        		"/" + FILE_NAME ));
			if (dest.exists())
				this.renameOldFile(dest);
		} else {
			try {
				// An IOException while writing is logged and reported as FAIL instead of reaching
				// the container.
				writeHeader(parser, locale);
				req.setAttribute("SAVE_STATUS", "OK");
			} catch (IOException e) {
				new Logger(user, bundle).logBoth("Writing Internal Header", e);
				req.setAttribute("SAVE_STATUS", "FAIL");
			}
		}
		
		// Redraws the page with the new file and the save status in the request.
		this.doGet(req, resp);
	}
}
