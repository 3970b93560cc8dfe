/*
 * Renders and processes the page for editing an XML custom-field definition, with three tabs: a
 * field-by-field wizard, a calendar mover and a raw XML textarea. doPost checks access and then
 * does one of three things: it deletes the record, rebuilds the XML from the tab that was showing,
 * or just switches tabs. Unless it redirects or refuses, it finishes by re-rendering through doGet
 * with an optional error and the in-memory document. The hidden formType field records which tab
 * produced the posted data. The hidden changing field is set by the changeTab script and marks a
 * tab switch, which carries edits forward without saving them. Calendar links are separate caltabs
 * rows, reconciled against the user's editable calendars only when a save succeeds.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.HTMLMover;
import com.MilaTor.servlet.HTMLSelectElement;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.xmldocs;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.sorting.StringSortHelper;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

public class EditXMLDoc extends CalServlet {

	/**
	 * Value of formType and changing that selects the wizard tab; the raw XML tab uses the literal
	 * "3" instead of a constant.
	 */
	private static final String WIZARD = "1";
	/**
	 * Value of formType and changing that selects the calendar mover tab.
	 */
	private static final String MOVER = "2";

	/**
	 * A plain GET renders with no error message and loads the document from the xmldoc_id
	 * parameter.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		doGet(request, response, null, null);
	}

	/**
	 * Access is granted if the custom-fields feature is enabled for this user, or, under component
	 * licensing, if the user holds the custom-field definition system token; a null user is
	 * refused.
	 */
	private boolean checkSecurity(User u) {
		if (u == null) {
			return false;
		} else {
			return WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS, u)
					|| (WebApp.isComponentLicensing() && u
							.checkSystemSecurity("tok_CustomFieldDef"));

		}

	}

	/**
	 * Shared renderer for GET and for the redisplay after every POST. A supplied doc shows the
	 * posted, possibly unsaved state instead of reloading from storage, and errMsg feeds both the
	 * notice dialog and the save message.
	 */
	public void doGet(
		HttpServletRequest request,
		HttpServletResponse response,
		String errMsg,
		xmldocs doc)
		throws IOException {
		User u = getUser(request, response);
		if (!checkSecurity(u)) {
			sendError(response, HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		ParameterParser pp = new ParameterParser(request, "UTF-8");
		// The document is loaded by id only when none is passed in, so redisplays after a POST
		// keep unsaved edits.
		if (doc == null)
			doc = new xmldocs(pp.getIntParameter("xmldoc_id"));
		Locale l = getNegotiatedLocale(request);
		ResourceBundle keys = getResourceBundle(l);
		String title = keys.getString("EditXMLDef");

		PrintWriter p = getPrintWriter(request, response);
		setContentType(response);
		setNoCache(response);
		p.println(getHtml5Tag(keys.getLocale().getLanguage())
				+ getHeadBlock(title, this.getDijitCSS()));
		// The onload handler arms the form-change warning for frmEDoc; changeTab below clears
		// fChanged before submitting, so its own submit is not treated as leaving with unsaved
		// edits.
		p
				.println(getBodyTag(
						"plain",
						"onload=\"registerChangeHandler(document.frmEDoc,'"
								+ keys.getString("FormNavWarning") + "');\""));
		p.println(getDijitScriptAMD(l,
				"dijit/layout/TabContainer", "dijit/layout/ContentPane",
				"dijit/Dialog"));
		p
				.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/formchange.js\"></SCRIPT>");
		p
				.println("<SCRIPT TYPE=\"text/javascript\" SRC=\"scripts/5.0.1/mover.js\"></SCRIPT>");
		p.println(getInternalHeader(l, keys));

		// A non-zero changing value is the tab the user clicked, and it replaces the formType that
		// described the posted data; otherwise formType is kept, defaulting to the wizard.
		// Example: posting formType=1 with changing=3 renders the raw XML tab.
		String formType = pp.getStringParameter("changing", "0");
		if ("0".equals(formType)) {
			formType = pp.getStringParameter("formType", WIZARD);
		}
		// The values 1, 2 and 3 each set exactly one of these flags; any other value leaves all
		// three false, and no tab body is drawn.
		boolean wizard = WIZARD.equals(formType);
		boolean compAsst = MOVER.equals(formType);
		boolean edit = "3".equals(formType);

		// external definitions can only be edited as raw XML
		if (doc.doc_type == 2) {
			formType = "3";
			wizard = false;
			compAsst = false;
			edit = true;
		}

		// changeTab stores the target tab in the hidden changing field and submits, so every tab
		// switch is a POST that carries the current tab's inputs to doPost, which converts them to
		// XML before the new tab is drawn.
		p.println("<script type=\"text/javascript\">");
		p.println("function changeTab(tabNo){");
		p.println("\tfChanged=false;");
		p.println("   document.frmEDoc.changing.value=tabNo;");
		p.println("   document.frmEDoc.submit();");
		p.println("   return true;");
		p.println("}");
		p.println("</script>");

		p.println("<form name=frmEDoc method=POST action=\"EditXMLDoc.html\">");
		// Tells doPost which tab's inputs to read when rebuilding the XML; it holds the tab being
		// drawn now, not the one clicked next.
		p.println("<input type=hidden name=formType value=\"" + htmlEncode(formType)
				+ "\">");
		// Starts at 0 so that an ordinary submit button is never mistaken for a tab switch; only
		// changeTab overwrites it.
		p.println("<input type=hidden name=changing value=\"0\">");
		p.println("<input type=hidden name=\"xmldoc_id\" value=\""
				+ doc.xmldoc_id + "\">");
		// A field's Delete Field button fills this with that field's index, and outputWizardXML
		// then leaves that index out.
		p.println("<input type=hidden name=delete_field value=\"\">");
		p.println("<br><br>");
		p.println(this.getMessageDialog(errMsg, keys.getString("Notice")));
		p.println("<TABLE Class=FormWrapper ><TR><TH Class=Title>"
				+ keys.getString("EditXMLDef") + "<DIV Class=IconContainer>");
		// The header icons click the submit buttons drawn at the bottom by their IDs, so each icon
		// posts the same btnSubmit value as its button.
		p.println(CSSIcons.getLinkIcon("folder.up", "ListXMLDocs.html", keys
				.getString("ReturnList")));
		if (wizard)
			p.println(CSSIcons
					.getIcon(
							"plus",
							"document.getElementById('IDbtnAddField').click();",
							keys.getString("AddField")));
		p.println(CSSIcons.getIcon("save",
				"document.getElementById('IDbtnSaveChanges').click();", keys
						.getString("Save")));
		// Only a document with a positive id offers Delete; doPost treats ids below 1 as new.
		if (doc.xmldoc_id > 0) {
			p.println(CSSIcons.getIcon("delete_x",
					"document.getElementById('IDbtnDelete').click();", keys
							.getString("Delete")));
		}
		// The raw tab links to the XML editor help; the wizard and mover tabs share the wizard
		// help page.
		if (edit)
			p.println(this.getCssHelpLink("EditXMLDoc.htm",
					CSSIcons.ICONSIZE_NORMAL, keys));
		else
			p.println(this.getCssHelpLink("CustomFieldsWizard.htm",
					CSSIcons.ICONSIZE_NORMAL, keys));

		p.println("</div></th></tr><tr><td>");

		p
				.println("<div ID=IDTContainer style=\" height: 600px; width: 800px; \" data-dojo-type=\"dijit/layout/TabContainer\" data-dojo-props=\"tabStrip: true\">\n");

		// Wizard -----------------------------------------------------------

		MessageFormat mf = new MessageFormat(keys
				.getString("CustomFieldsWizard"));
		// A pane is marked selected only when its tab is active; the other panes get an onShow
		// handler that posts back through changeTab, so only the active pane's body is rendered on
		// the server.
		p.println("<div data-dojo-type=\"dijit/layout/ContentPane\" title=\""
				+ mf.format(new Object[] { htmlEncode(doc.name == null ? "" : doc.name) }, new StringBuffer(), null)
						.toString()
				+ "\""
				+ (wizard ? " data-dojo-props=\"selected:true\""
						: " onShow=\"return changeTab('" + WIZARD + "');\"")
				+ ">\n");
		if (wizard)
			drawWizardEditor(doc, p, l, keys, pp);
		p.println("</div>");

		// Select calendar -----------------------------------------------------
		List calendars = calendar.getItems();
		// With a single calendar there is nothing to choose, so no mover tab is drawn; that
		// calendar's id is posted as the selection together with calendars_present=1.
		if (calendars.size() == 1) {
			p
					.println("<input type=hidden name=selected_calendars value=\""
							+ ((calendar) calendars.get(0)).calendar_id
							+ "\">");
			p.println("<input type=hidden name=calendars_present value=\"1\">");
		} else {
			p
					.println("<div data-dojo-type=\"dijit/layout/ContentPane\" title=\""
							+ keys.getString("Calendars")
							+ "\""
							+ (compAsst ? " data-dojo-props=\"selected:true\""
									: " onShow=\"return changeTab('" + MOVER
											+ "');\"") + ">\n");
			// When another tab is active, a selection carried over from an earlier visit to the
			// mover is kept in hidden fields so a later save still reconciles it. With no prior
			// selection, no calendars_present marker is written and the stored links stay as they
			// are.
			if (compAsst) {
				p
						.println("<input type=hidden name=calendars_present value=\"1\">");
				drawCalendarSelection(doc, pp, p, keys, u);
			} else if (pp.parameterHasValue("selected_calendars")) {
				p
						.println("<input type=hidden name=calendars_present value=\"1\">");
				p
						.println("<input type=hidden name=selected_calendars value=\""
								+ htmlEncode(pp.getParameter("selected_calendars")) + "\">");
			}
			p.println("</div>");
		}

		// Edit XML -----------------------------------------------------------
		mf = new MessageFormat(keys.getString("EditXMLDoc"));
		p
				.println("<div data-dojo-type=\"dijit/layout/ContentPane\" title=\""
						+ mf
								.format(new Object[] { htmlEncode(doc.name == null ? ""
										: doc.name) }, new StringBuffer(), null)
								.toString()
						+ "\""
						+ (edit ? " data-dojo-props=\"selected:true\""
								: " onShow=\"return changeTab('3');\"") + ">\n");
		// The raw tab posts xml_doc and doc_type, and doPost passes them to
		// setObjectFieldsFromRequest when formType is neither 1 nor 2.
		if (edit)
			drawBasicEditor(doc, p, l, keys);
		p.println("</div>");
		p.println("</div>");

		p.println("</td></tr><tr><th class=Controls>");
		if (wizard)
			p
					.println("<INPUT ID=IDbtnAddField TYPE=SUBMIT NAME=btnSubmit VALUE=\""
							+ keys.getString("AddField") + "\"> ");
		// doPost picks the action by comparing btnSubmit against the localized AddField,
		// SaveChanges, Delete and DeleteField strings, so these labels and those checks must come
		// from the same bundle.
		p
				.println("<INPUT ID=IDbtnSaveChanges NAME=\"btnSubmit\" TYPE=\"Submit\"  ACCESSKEY=\""
						+ keys.getString("SaveAccessKey")
						+ "\" VALUE=\""
						+ keys.getString("SaveChanges") + "\">");
		if (doc.xmldoc_id > 0)
			p
					.println("<INPUT ID=IDbtnDelete TYPE=\"Submit\"  formnovalidate NAME=\"btnSubmit\" VALUE=\""
							+ keys.getString("Delete")
							+ "\" onClick=\"return confirm('"
							+ keys.getString("DeleteConfirmMsg") + "');\">");
		p.println("</th></tr>");
		p.println("</table>");
		p.println("</form>");
		String html = getSiteHelp(request, l);
		if (html != null && html.length() > 0)
			p.println(html);
		p.println(UserMenu.getMenuJS(request.getSession(), keys, u));
		p.println(this.getSaveMsg(request, errMsg));
		p.println("</body></html>");
		p.close();

	}

	/**
	 * Builds the two-list mover. Calendar ids already posted in selected_calendars take precedence
	 * over the stored caltabs rows, so the choices survive tab switches; otherwise the document's
	 * current links seed the selection. The current XML is echoed in a hidden textarea because
	 * doPost reads xml_doc back verbatim when formType is 2.
	 */
	private void drawCalendarSelection(
		xmldocs doc,
		ParameterParser pp,
		PrintWriter p,
		ResourceBundle keys,
		User u) {
		HTMLMover hm = new HTMLMover();
		hm.setName("selected_calendars");
		hm.setSelectedLabel(keys.getString("SelectedCalendars"));
		hm.setAvailableLabel("AvailableCalendars");
		Set selCal = new HashSet();
		if (pp.parameterHasValue("selected_calendars")) {
			int a[] = pp.getIds("selected_calendars");
			for (int i = 0; i < a.length; i++) {
				selCal.add(a[i]);
			}
		} else {
			List l = caltabs.getItemsForDocument(doc.xmldoc_id);
			for (java.util.Iterator it = l.iterator(); it.hasNext();) {
				caltabs item = (caltabs) it.next();
				selCal.add(item.calendar_id);
			}
		}
		// Only calendars the user may edit are listed; each goes to the selected side if its id is
		// in selCal and to the available side otherwise.
		List calendars = calendar.getCalendarsUserHasTokenFor(u.user_id,
				"tok_Edit");
		HTMLSelectElement sel = hm.getSelected();
		HTMLSelectElement avail = hm.getAvailable();
		for (java.util.Iterator it = calendars.iterator(); it.hasNext();) {
			calendar c = (calendar) it.next();
			if (selCal.contains(c.calendar_id)) {
				sel.addOption(c.calendar_id, c.name);
			} else {
				avail.addOption(c.calendar_id, c.name);
			}
		}
		p.println(hm.toString());
		p
				.println("<textarea style=\"display: none;\" name=xml_doc>"
						+ htmlEncode(doc.xml_doc) + "</textarea>");
	}

	/**
	 * Reconciles the stored caltabs rows with the posted selection in two passes. The first adds a
	 * row for each posted id that is not yet linked and belongs to a calendar the user can edit.
	 * The second removes the link for each editable calendar that the binary search does not find
	 * among the posted ids. Calendars outside the user's edit rights are never touched.
	 */
	private void saveCalendarSelection(
		ParameterParser pp,
		xmldocs doc,
		User u,
		Logger logger) {
		StringBuilder sb = new StringBuilder(512);
		// Returns at once unless the form carried a calendar selection, so a save from a tab that
		// never included one keeps the existing links.
		if (!"1".equals(pp.getParameter("calendars_present")))
			return;
		int[] a = pp.getIds("selected_calendars");
		List l = calendar.getCalendarsUserHasTokenFor(u.user_id, "tok_Edit");
		// Looked up by calendar id below, so it serves both as the permission check for posted ids
		// and as the source of the name for the log line.
		Map calMap = CollectionsUtil.collectionToMap(l);
		Set selCal = new HashSet();
		List tabs = caltabs.getItemsForDocument(doc.xmldoc_id);
		for (java.util.Iterator it = tabs.iterator(); it.hasNext();) {
			caltabs ct = (caltabs) it.next();
			selCal.add(ct.calendar_id);
		}
		for (int i = 0; i < a.length; i++) {
			if (!selCal.contains(a[i]) && calMap.containsKey(a[i])) {
				caltabs ntab = new caltabs();
				ntab.calendar_id = a[i];
				ntab.xmldoc_id = doc.xmldoc_id;
				// New links always get tab_order 1. An SQLException on insert skips both log lines
				// for that calendar and moves on to the next id.
				ntab.tab_order = 1;
				try {
					ntab.update();
					calendar c = (calendar) calMap.get(a[i]);
					sb.append("Adding to Calendar: ").append(c.name)
							.append('\n');
					logger.logObjectMessage(c, "Adding Custom Field Set: "
							+ doc.name);
				} catch (SQLException e) {
				}
			}
		}
		for (java.util.Iterator it = l.iterator(); it.hasNext();) {
			calendar item = (calendar) it.next();
			if ((Arrays.binarySearch(a, item.calendar_id)) < 0) {
				try {
					// A removal is logged only when delete reports a positive count, so editable
					// calendars that were never linked produce no entries.
					if (caltabs.delete(item.calendar_id, doc.xmldoc_id) > 0) {
						logger.logObjectMessage(item,
								"Removing Custom Field Set: " + doc.name);
						sb.append("Removing Calendar: ").append(item.name)
								.append('\n');
					}
				} catch (SQLException e) {
				}
			}
		}
		// Each calendar gets its own log entry above; the collected add and remove lines are
		// logged once more against the document, and only when there are any.
		if (sb.length() > 0)
			logger.logObjectMessage(doc, sb.toString());
	}

	/**
	 * Raw editor. It shows the id and the last-update time as read-only values, offers
	 * DOCTYPE_LABELS entries 1 and 2 for the type, and puts the XML text in an editable textarea.
	 */
	private void drawBasicEditor(
		xmldocs doc,
		PrintWriter p,
		Locale l,
		ResourceBundle keys) {
		DropdownMaker docType = new DropdownMaker();
		docType.setName("doc_type");
		docType.addOption(1, keys
				.getString(xmldocs.DOCTYPE_LABELS[1]));
		docType.addOption(2, keys
				.getString(xmldocs.DOCTYPE_LABELS[2]));
		docType.setCurrentValue(doc.doc_type);

		p.println("<table class=WrappedForm >");
		p.println("<TR><TH SCOPE=ROW>" + keys.getString("ID") + "</TH><TD>"
				+ doc.xmldoc_id + "</TD></TR>");
		p.println("<TR><TH><LABEL FOR=" + docType.getID() + ">"
				+ keys.getString("DefType") + "</LABEL></TH><TD>"
				+ docType.getDropdown() + "</TD></TR>");
		DateFormat df = WebApp.getDateTimeFormat(DateFormat.SHORT,
				DateFormat.SHORT, l);
		p.println("<TR><TH SCOPE=ROW>" + keys.getString("LastUpdated")
				+ "</TH><TD>"
				+ (doc.last_update == null ? "" : df.format(doc.last_update))
				+ "</TD></TR>");
		p
				.println("<TR><TH><LABEL FOR=idXML_DOC>"
						+ keys.getString("XMLData") + "</LABEL></TH><TD>");
		p.println("<TEXTAREA ID=idXML_DOC name=xml_doc ROWS=15 COLS=60>"
				+ htmlEncode(doc.xml_doc) + "</TEXTAREA></TD></TR>");
		p.println("</table>");

	}

	/**
	 * Parses the document's XML and renders one block of inputs for each Field element. Every
	 * input name ends with the field's index, so outputWizardXML can read the block back.
	 * ElementCount tells outputWizardXML how many indexes to scan.
	 */
	private void drawWizardEditor(
		xmldocs doc,
		PrintWriter p,
		Locale l,
		ResourceBundle keys,
		ParameterParser pp)
		throws IOException {
		// A document without XML starts from the template resource, so a new definition opens with
		// the template's caption and fields.
		if (doc.xml_doc == null) {
			doc.xml_doc =
				CalHelper.getResourceText(
					null,
					"/WEB-INF/CustomFieldsTemplate.xml",
					l,
					this.getServletContext(),
					keys);
		}
		XMLInputTab xml = new XMLInputTab(doc.xml_doc);
		Node fieldList =
			XMLBase.getElementNode(xml.getTabNode(), "FieldList");
		Node fields[] =
			XMLBase.getElementNodes(fieldList, "Field");
		Node empty = XMLBase.getEmptyNode("Field");
		// When the Add Field button was pressed, an empty Field node is appended. Example: with 3
		// parsed fields, fnodes has 4 slots; indexes 0 to 2 keep the parsed nodes and index 3
		// holds the empty node.
		if (keys.getString("AddField").equals(pp.getParameter("btnSubmit"))) {
			Node fnodes[] = new Node[fields.length + 1];
			for (int i = 0; i < fnodes.length; i++) {
				if (i >= fields.length)
					fnodes[i] = empty;
				else
					fnodes[i] = fields[i];
			}
			fields = fnodes;
		}
		// The three dropdowns are built once and reused for every field; each use resets the ID,
		// name and current value so one field's settings do not carry over to the next.
		DropdownMaker itdd = new DropdownMaker();
		DropdownMaker inputType = new DropdownMaker();
		DropdownMaker ynd = new DropdownMaker();
		for (int i = 0; i < XMLInputTab.INPUT_TYPES.length; i++) {
			inputType.addOption(
				XMLInputTab.INPUT_TYPES[i],
				keys.getString(XMLInputTab.INPUT_TYPES[i]));
		}

		for (int i = 0; i < XMLInputTab.DATA_TYPES.length; i++) {
			itdd.addOption(
				XMLInputTab.DATA_TYPES[i],
				keys.getString(XMLInputTab.DATA_TYPES[i]));
		}
		ynd.addOption("yes", keys.getString("Yes"));
		ynd.addOption("no", keys.getString("No"));

		// Counts every slot rendered, including a freshly added blank one; a deleted index is
		// skipped later by outputWizardXML rather than renumbered.
		p.println(
			"<INPUT TYPE=HIDDEN NAME=ElementCount VALUE=\""
				+ fields.length
				+ "\">");
		p.println("<table class=WrappedForm >");
		p
				.println("<TR><TH><LABEL FOR=idTabCaption>"
						+ keys.getString("TabCaption")
						+ "</LABEL></TH><TD><input autofocus required type=text size=20 maxlength=30 id=idTabCaption name=TabCaption"
						+ " value=\""
						+ htmlEncode(xml.getCaption()) + "\"></td></tr>");
		Node descNode = null;
		boolean desPub = false;
		// The tab-level Published checkbox reflects the Description element's Published attribute,
		// compared case-insensitively with yes; a missing Description leaves it unchecked.
		descNode = XMLInputTab.getElementNode(xml.getTabNode(), "Description");
		desPub =
			descNode != null
				&& "yes".equalsIgnoreCase(XMLInputTab
						.getAttributeValue(descNode, "Published"));

		p
				.println("<TR><TH><LABEL FOR=idTabDescr>"
						+ keys.getString("Description")
						+ "</LABEL></TH><TD><label><input type=checkbox name=chkDescription_Published value=\"y\" "
						+ (desPub ? " checked" : "")
						+ "> "
						+ keys.getString("Published")
						+ "</label><br><TEXTAREA ROWS=5 COLS=60 ID=idTabDescr NAME=Description>"
						+ htmlEncode(xml.getTabAttribute("Description"))
						+ "</TEXTAREA></TD></TR>");

		p.println("<TR><TH>" + keys.getString("Fields") + "</TH><TD>");
		// The suffix i here matches the suffix r that outputWizardXML reads. For example, the
		// third field posts NAME_2, Caption_2, SEQ_2 and INPUTTYPE_2.
		for (int i = 0; i < fields.length; i++) {
			String sI = Integer.toString(i);
			Node f = fields[i];
			p.println("<TABLE Class=WrappedForm>");
			p
					.println(
						"<TR><TH><LABEL FOR=IDNAME_"
							+ sI
							+ ">"
							+ keys.getString("Name")
							+ "</LABEL></TH><TD><INPUT ID=IDNAME_"
							+ sI
							+ " NAME=NAME_"
							+ sI
							+ " type=text SIZE=12 VALUE=\""
							+ this.valueOrEmpty(
								XMLBase.getElementText(f, "Name"))
							+ "\" REQUIRED></TD>");
			p
					.println(
						"<TH><LABEL FOR=IDCAPTION_"
							+ sI
							+ ">"
							+ keys.getString("Caption")
							+ "</LABEL></TH><TD><INPUT ID=IDCAPTION_"
							+ sI
							+ " NAME=Caption_"
							+ sI
							+ " type=text SIZE=20 VALUE=\""
							+ this.valueOrEmpty(
								XMLBase
									.getElementText(f, "Caption"))
							+ "\" REQUIRED></TD></TR>");
			Node descNode2 = null;
			boolean desPub2 = false;
			descNode2 = XMLInputTab.getElementNode(f, "Description");
			desPub2 =
				descNode2 != null
					&& "yes".equalsIgnoreCase(XMLInputTab
							.getAttributeValue(descNode2, "Published"));
			p
					.println("<tr><th><label for=idDescr_"
							+ sI
							+ ">"
							+ keys.getString("Description")
							+ "</label></th><td colspan=3><label><input type=checkbox name=chkDescription_Published_"
							+ sI
							+ " value=\"y\" "
							+ (desPub2 ? " checked" : "")
							+ "> "
							+ keys.getString("Published")
							+ "</label><br><textarea rows=3 cols=40 id=idDescr_"
							+ sI
							+ " name=Description_"
							+ sI
							+ ">"
							+ (descNode2 == null
								? ""
								: htmlEncode(
									XMLInputTab.getNodeText(descNode2)))
							+ "</textarea></td></tr>");

			// Order is pre-filled with the position i+1, so values left unchanged keep the current
			// order when outputWizardXML sorts by them.
			p
					.println(
						"<TR><TH><LABEL FOR=IDSEQ_"
							+ sI
							+ ">"
							+ keys.getString("Order")
							+ "</LABEL></TH><TD COLSPAN=3><INPUT type=number ID=IDSEQ_"
							+ sI
							+ " NAME=SEQ_"
							+ sI
							+ " VALUE=\""
							+ (i + 1)
							+ "\"></TD></TR>");
			inputType.setID(null);
			inputType.setName("INPUTTYPE_" + sI);
			String inputTypeValue =
				XMLBase.getAttributeValue(f, "InputType");
			// A field without an InputType attribute falls back to a fixed entry of INPUT_TYPES.
			inputType.setCurrentValue(
				inputTypeValue == null
					? XMLInputTab.INPUT_TYPES[5]
					: inputTypeValue);
			p
					.println("<TR><TH><LABEL FOR=IDINPUTTYPE_"
							+ sI
							+ ">"
							+ keys.getString("InputType")
							+ "</LABEL></TH><TD>"
							+ inputType.toString()
							+ "</TD>");
			itdd.setID(null);
			itdd.setName("DATATYPE_" + sI);
			itdd.setCurrentValue(
				XMLBase.getAttributeValue(f, "Datatype"));
			p
					.println("<TH><LABEL FOR=IDDATATYPE_"
							+ sI
							+ ">"
							+ keys.getString("DataType")
							+ "</LABEL></TH><TD>"
							+ itdd.toString()
							+ "</TD></TR>");
			ynd.setID(null);
			ynd.setName("REQUIRED_" + sI);
			ynd.setCurrentValue(
				XMLBase.getAttributeValue(f, "Required"));
			p
					.println("<TR><TH><LABEL FOR=IDREQUIRED_"
							+ sI
							+ ">"
							+ keys.getString("Required")
							+ "</LABEL></TH><TD>"
							+ ynd.toString()
							+ "</TD>");
			ynd.setID(null);
			ynd.setName("PUBLISHED_" + sI);
			ynd.setCurrentValue(
				XMLBase.getAttributeValue(f, "Published"));
			p
					.println("<TH><LABEL FOR=IDPUBLISHED_"
							+ sI
							+ ">"
							+ keys.getString("Published")
							+ "</LABEL></TH><TD>"
							+ ynd.toString()
							+ "</TD></TR>");

			p
					.println("<TR><TH style=\"width: 10em;\"><LABEL FOR=IDOPTIONS_"
							+ sI
							+ ">"
							+ keys.getString("OptionValues")
							+ "</LABEL></TH>");
			StringBuffer sb = new StringBuffer(512);
			sb
					.append("<TD COLSPAN=3><TEXTAREA ID=IDOPTIONS_")
					.append(sI)
					.append(" ROWS=5 COLS=40 NAME=OPTIONS_")
					.append(i)
					.append('>');
			// Options are listed one per line only for multiple-choice types, using the dropdown's
			// selected value so the fallback input type applies; outputWizardXML likewise reads
			// OPTIONS_ only for those types.
			if (XMLInputTab.isInputTypeMultipleChoice(inputType.getSelectedValue())) {
				Node on1 = XMLBase.getElementNode(f, "Options");
				Node o1[] = XMLBase.getElementNodes(on1, "Option");
				for (int j = 0; j < o1.length; j++) {
					htmlEncode(XMLBase.getElementText(o1[j], "Value"), sb);
					sb.append("\r\n");
				}
			}
			sb.append("</TEXTAREA></TD></TR>");

			// child elements with their own inputs above; must stay sorted for binarySearch
			String[] plain =
				new String[] {
					"Caption",
					"Description",
					"Name",
					"Options" };
			// Each child element not in plain gets a generic text input named after the element
			// plus the index; for example, a DefaultValue child of field 0 posts DefaultValue_0.
			// outputWizardXML reads these back for the names in its FDEFS list.
			Node[] kids = XMLBase.getElementNodes(f);
			for (int j = 0; kids != null && j < kids.length; j++) {
				// get field name.
				Node kid = kids[j];
				String fname = kid.getNodeName();
				// any other child element gets a plain text input
				if (Arrays.binarySearch(plain, fname) < 0) {
					sb
							.append("<TR><TH><LABEL FOR=ID")
							.append(fname)
							.append('_')
							.append(i)
							.append('>')
							.append(fname)
							.append("</LABEL></TH><TD COLSPAN=3>")
							.append(
								"<INPUT type=text ID=\"ID" + fname + '_' + i)
							.append(
								"\" SIZE=60 NAME=\""
									+ fname
									+ "_"
									+ i
									+ "\" VALUE=\"");
					htmlEncode(XMLBase.getNodeText(kid), sb);
					sb.append("\"></TD></TR>");
				}
			}
			// Delete Field writes this index into delete_field and skips browser validation, so a
			// field with empty required inputs can still be removed.
			sb
					.append(
						"<TR><TD COLSPAN=4 STYLE=\"text-align: right;\"><INPUT TYPE=SUBMIT onclick=\"")
					.append("frmEDoc.delete_field.value='")
					.append(i)
					.append("';\" FORMNOVALIDATE NAME=btnSubmit VALUE=\"")
					.append(keys.getString("DeleteField"))
					.append("\"></TD></TR>");
			p.println(sb.toString());
			p.println("</table>");
			if (i < fields.length - 1)
				p.println("<BR><BR>");
		}
		p.println("</td></tr></table>");
	}

	/**
	 * Handles every submit. An empty or Add submit just redraws. Delete removes the record. Save
	 * Changes, Delete Field or a tab switch rebuild the XML from the tab that was showing. Save
	 * Changes and Delete Field also write to storage, while a tab switch only redisplays the
	 * rebuilt document.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		boolean newDoc = false;
		String save = null;

		User u = getUser(request, response);
		if (!checkSecurity(u)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		ParameterParser pp = new ParameterParser(request, "UTF-8");

		// A missing or non-positive id marks a new document, which additionally needs the add
		// token checked just below.
		int id = pp.getIntParameter("xmldoc_id", -1);
		if (id < 1)
			newDoc = true;

		if (newDoc && !u.checkSecurity(32772, -1, "tok_Add")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		Locale l = this.getNegotiatedLocale(request);
		ResourceBundle keys = this.getResourceBundle(l);
		String formType = pp.getStringParameter("formType", WIZARD);
		String chgStr = pp.getStringParameter("changing", "0");
		boolean changed = !"0".equals(chgStr);
		save = pp.getParameter("btnSubmit");
		// Nothing to process when no button was named and no tab switch happened, or when the
		// button was Add; the page is drawn fresh, with the document reloaded from xmldoc_id.
		if (!changed && (save == null || save.equals(keys.getString("Add")))) {
			this.doGet(request, response, null, null);
			return;
		}
		Logger logger = new Logger(u, keys);
		String errMsg = null;

		// process and return request
		xmldocs doc = new xmldocs(id);
		if (keys.getString("Delete").equals(save)) {
			try {
				List lst = calendar.getItems();
				// With only one calendar, its links to this document are removed before the
				// document itself; with several, the document is deleted without removing links
				// here.
				if (lst.size() == 1) {
					List l1 = caltabs.getItemsForDocument(id);
					for (java.util.Iterator it = l1.iterator(); it.hasNext();) {
						caltabs c1 = (caltabs) it.next();
						caltabs.delete(c1.calendar_id, c1.xmldoc_id);
					}
				}
				xmldocs.delete(id);
				logger.logDelete(doc);
				response.sendRedirect("ListXMLDocs.html");
				return;
			} catch (SQLException e) {
				// On failure the message is shown on the redisplayed page; the save block below is
				// skipped because btnSubmit holds the Delete label and changing is 0.
				errMsg =
					sqlExceptionToMessage(
						e,
						keys.getString("SQLErrRITypes"),
						keys);
			}
		}
		// The tab that was showing decides how the XML is rebuilt: wizard inputs are reassembled
		// into XML, the mover tab returns the XML it echoed, and the raw tab's fields go through
		// setObjectFieldsFromRequest.
		if (keys.getString("SaveChanges").equals(save)
			|| keys.getString("DeleteField").equals(save)
			|| changed) {
			// save or changing;
			if (WIZARD.equals(formType)) {
				this.outputWizardXML(doc, request, pp);
			} else if (MOVER.equals(formType)) {
				doc.xml_doc = pp.getParameter("xml_doc");
			} else {
				this.setObjectFieldsFromRequest(request, doc, pp);
			}
			// A tab switch stops here, so its edits travel to the next tab in doc without being
			// stored.
			if (!changed) {
				try {
					// An existing document is logged as an edit before update; a new one is logged
					// as a creation, with its form type, after update.
					if (doc.xmldoc_id > 0) {
						logger.logEdit(doc);
					}
					doc.update();
					if (newDoc) {
						logger.logCreate(doc, formType);
					}
					// An SQLException from update jumps to the catch, so calendar links are
					// reconciled only after the document row has been written.
					if (pp.parameterPresent("calendars_present"))
						this.saveCalendarSelection(pp, doc, u, logger);
					if (u.isPrefSet(2)) {
						request.setAttribute(
							"SAVE_STATUS",
							"OK");
					}
				} catch (SQLException e) {
					errMsg =
						sqlExceptionToMessage(
							e,
							keys.getString("InvalidURLBase").replaceAll(
								"\\\\n",
								"<BR>"),
							keys);
				}
			}
		}

		// The redisplay uses the in-memory doc, so a rebuilt but unsaved or failed document
		// appears as edited rather than reloaded.
		this.doGet(request, response, errMsg, doc);
	}

	/**
	 * Builds the custom field definition XML from the wizard form.
	 * 
	 * @param doc
	 * @param request
	 * @param pp
	 * @throws IOException
	 */
	private void outputWizardXML(
		xmldocs doc,
		HttpServletRequest request,
		ParameterParser pp)
		throws IOException {
		StringBuilder sb = new StringBuilder(4096);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(
			"\r\n");
		// The DOCTYPE system id points at CustomFields.dtd under the application's URL base for
		// this request.
		sb
				.append(
					new MessageFormat(
						"<!DOCTYPE InputTab PUBLIC \"-//MH Software, Inc.//DTD Custom Field Definitions//EN\"\r\n"
							+ "\"{0}CustomFields.dtd\">")
						.format(
							new Object[] { WebApp.getURLBase(request) },
							new StringBuffer(),
							null)
						.toString())
				.append("\r\n");
		sb.append("<InputTab>").append("\r\n");
		// The caption is entity-encoded, while the description is wrapped in a CDATA section
		// without encoding.
		sb.append("\t<Caption>").append(
			htmlEncode(pp.getStringParameter("TabCaption"))).append(
			"</Caption>").append("\r\n");
		if (pp.getStringParameter("Description") != null) {
			sb.append("\t" + "<Description");
			if (pp.getBooleanParameter("chkDescription_Published", false))
				sb.append(" Published=\"yes\"");

			sb
					.append(">" + "<![CDATA[")
					.append(pp.getStringParameter("Description"))
					.append("]]>" + "</Description>")
					.append("\r\n");
		}
		sb.append("\t<FieldList>").append("\r\n");
		// Every slot the wizard rendered is scanned except the one named by delete_field; the
		// default Integer.MIN_VALUE matches no slot when nothing is being deleted.
		int max = pp.getIntParameter("ElementCount");
		List seq = new ArrayList();
		int delField =
			pp.getIntParameter("delete_field", Integer.MIN_VALUE);
		for (int i = 0; i < max; i++) {
			if (i != delField) {
				// Each slot is keyed by its SEQ value padded to five digits, so comparing the
				// strings follows the numbers; a missing SEQ becomes 999. Example: SEQ values 10,
				// 2 and 7 on slots 0 to 2 become 00010, 00002 and 00007, giving the order slot 1,
				// slot 2, slot 0.
				int n = pp.getIntParameter("SEQ_" + i, 999);
				seq.add(new StringSortHelper(String.format("%05d", n), Integer
						.valueOf(i)));
			}
		}
		Collections.sort(seq);
		int numFields = 0;
		for (int j = 0; j < seq.size(); j++) {
			StringSortHelper a = (StringSortHelper) seq.get(j);
			Integer i = ((Integer) a.getValue());
			String r = i.toString();
			String nm = pp.getStringParameter("NAME_" + r);
			// The name is reduced to word characters, so "Due Date!" becomes DueDate; a slot
			// without a NAME_ parameter is skipped entirely.
			if (nm != null) {
				nm = nm.replaceAll("[^\\w]", "");
			} else
				continue;
			numFields++;
			// Remembers the buffer length so that a multiple-choice field posted without OPTIONS_
			// text can be rolled back, removing its partly written Field element and undoing the
			// count.
			int lg = sb.length(); // in case of empty field
			String inputType = pp.getStringParameter("INPUTTYPE_" + r);
			sb
					.append("\t\t<Field ")
					.append("Required")
					.append("=\"")
					.append(htmlEncode(pp.getStringParameter("REQUIRED_" + r)))
					.append("\" ")
					.append("Published")
					.append("=\"")
					.append(htmlEncode(pp.getStringParameter("PUBLISHED_" + r)))
					.append("\" ")
					.append("InputType")
					.append("=\"")
					.append(htmlEncode(inputType))
					.append("\" ")
					.append("Datatype")
					.append("=\"")
					.append(htmlEncode(pp.getStringParameter("DATATYPE_" + r)))
					.append("\">")
					.append("\r\n");
			sb
					.append("\t\t\t")
					.append("<Name>")
					.append(nm)
					.append("</Name>")
					.append("\r\n");
			StringBuffer options = new StringBuffer();
			// Example: for a multiple-choice type, the text "Red", blank line, " Blue " yields
			// Option elements Red and Blue, each used as both Value and Display. Blank lines are
			// dropped, and for multi-value types any line containing a comma is dropped as well.
			if (XMLInputTab.isInputTypeMultipleChoice(inputType)) {
				options.append("\t\t\t<Options>").append("\r\n");
				String optStr = pp.getStringParameter("OPTIONS_" + r);
				if (optStr == null) {
					sb.setLength(lg);
					numFields--;
					continue;
				}
				BufferedReader br =
					new BufferedReader(
						new CharArrayReader(optStr.toCharArray()));
				String oLn = null;
				while ((oLn = br.readLine()) != null) {
					oLn = oLn.trim();
					if (oLn.length() != 0
						&& (!XMLInputTab
								.isInputTypeMultiValue(inputType) || oLn
								.indexOf(',') < 0))
						options
								.append("\t\t\t\t<Option>")
								.append("\r\n")
								.append("\t\t\t\t\t<Value>")
								.append(htmlEncode(oLn))
								.append("</Value>")
								.append("\r\n")
								.append("\t\t\t\t\t<Display>")
								.append(htmlEncode(oLn))
								.append("</Display>")
								.append("\r\n")
								.append("\t\t\t\t</Option>")
								.append("\r\n");
				}
				br.close();
				options.append("\t\t\t</Options>").append("\r\n");
			}

			// Child elements are written in this fixed order, each only when its index-suffixed
			// parameter was posted. Options comes from the buffer built above, and Description is
			// written as CDATA with its own Published checkbox.
			final String[] FDEFS =
				new String[] {
					"Caption",
					"CSSStyleClause",
					"CSSInputClass",
					"CSSDisplayClass",
					"Description",
					"EventHandlers",
					"DefaultValue",
					"Options",
					"Picker" };
			for (int k = 0; k < FDEFS.length; k++) {
				String param = FDEFS[k];
				if ("Description".equals(param)) {
					String desc = pp.getStringParameter(param + "_" + r, null);
					if (desc != null) {
						sb.append("\t\t\t" + "<Description");
						if (pp.getBooleanParameter(
							"chkDescription_Published_" + r,
							false))
							sb.append(" Published=\"yes\"");

						sb
								.append("><" + "![CDATA[")
								.append(desc)
								.append("]]></")
								.append(param)
								.append(">")
								.append("\r\n");

					}

				} else if ("Options".equals(param)) {
					if (options.length() > 0) {
						sb.append(options);
					}
				} else {
					String p = pp.getStringParameter(param + "_" + r, null);
					if (p != null) {
						sb
								.append("\t\t\t")
								.append('<')
								.append(param)
								.append('>')
								.append(htmlEncode(p))
								.append("</")
								.append(param)
								.append('>')
								.append("\r\n");
					}
				}
			}
			sb.append("\t\t</Field>").append("\r\n");
		}
		sb.append("\t</FieldList>").append("\r\n");
		sb.append("</InputTab>");
		// A document with no XML yet is given doc_type 1; the check has to run before the
		// assignment below fills xml_doc.
		if (doc.xml_doc == null)
			doc.doc_type = 1;
		doc.xml_doc = sb.toString();
	}

}
