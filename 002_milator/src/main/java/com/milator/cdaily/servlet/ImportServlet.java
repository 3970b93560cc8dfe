package com.milator.cdaily.servlet;

import com.MilaTor.io.FileUtils;
import com.MilaTor.io.StreamUtils;
import com.MilaTor.net.BrowserCapabilities;
import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.net.HttpResponseException;
import com.MilaTor.servlet.AdaptiveMover;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.FileUploadParser;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitNumberSpinnerAMD;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.ValidationCode;
import com.MilaTor.string.csv.CSVLineParser;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.business.CalImportLinks;
import com.milator.cdaily.business.TicketingAccount;
import com.milator.cdaily.business.UndoInfo;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.Tour;
import com.milator.cdaily.support.TourPrecondition;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.importing.CommaSeparatedValueImporter;
import com.milator.cdaily.support.importing.ICalImporter;
import com.milator.cdaily.support.importing.Importer;
import com.milator.cdaily.support.importing.RSSImporter;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.sorting.StringSortHelper;
import com.milator.cdaily.support.ticketing.AbstractTicketingService;
import com.milator.cdaily.support.ticketing.TicketingServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.input.BOMInputStream;
import org.w3c.dom.Node;

/**
 * This servlet handles Importing from iCalendar, CSV or RSS files.
 */
public class ImportServlet extends CalServlet {
	private static final boolean DEBUG = false;
	private static final int ELEMENT_STYLE_ID = 7;
	private static final String PREF_PREFIX = "Importer.";
	private static final String IMPORT_FILE = "ImportFile";
	private static final String IMPORT_MIMETYPE = "ImportFileMimeType";
	private static final String IMPORT_CHARSET = "ImportCharSet";
	private static final String IMPORT_URL = "ImportURL";
	private static final String EVENT_SELECTION = "EnableEventSelection";
	private static final String SUBMIT_BUTTON = "btnSubmit";
	public static final String IMPORT_SOURCE_URL = "1";
	public static final String IMPORT_SOURCE_FILE = "2";
	public static final String IMPORT_SOURCE_TICKETING = "3";
	public static final String IMPORT_SOURCE_HOLIDAYS = "4";
	private static final String EXTENSION_CSV = "csv";
	private static final String EXTENSION_UNKNOWN = "unk";

	private static final String TYPE_CSV = "text/csv";
	private static final String TYPE_CSV_ALT = "application/((vnd\\.)?ms-excel|msexcel-comma|csv)";
	private static final String TYPE_ICALENDAR = "text/calendar";
	private static final String TYPE_RSS = "application/rss+xml";
	private static final String TYPE_RSS_ALT = "text/xml";
	private static final String TYPE_UNKNOWN = "unknown";

	private static final String HOLIDAY_BASE = "/WEB-INF/holidays/";
	
	/**
	 * The attributes that controlled by the import select page that we'll need
	 * in later pages. They will be removed during or after import.
	 */
	private static final String[] ATTRIBUTE_LIST = { IMPORT_FILE,
			IMPORT_MIMETYPE, IMPORT_CHARSET, IMPORT_URL, EVENT_SELECTION };

	/**
	 * The supported MIME types with their file extension and the resource key
	 * of their description.
	 */
	private static final String[][] EXTENSION_LIST = {
			{ TYPE_CSV, EXTENSION_CSV, "MimeTypeCSV" },
			{ TYPE_ICALENDAR, "ics", "MimeTypeiCal" },
			{ TYPE_RSS, "xml", "MimeTypeRSS" } };

	/**
	 * The input fields that correspond to the radio buttons.
	 */
	private static final String[] INPUT_WIDGETS = { null, "url", "FileName",
			"ticketing_account", "selectHolidays", };

	/**
	 * <p>
	 * The fields in CSV or RSS that can be mapped to our internal database.
	 * </p>
	 * Format is:
	 * <ul>
	 * <li>Column 0 -> The database field name.</li>
	 * <li>Column 1 -> The internationalized description</li>
	 * <li>Column 2 -> The default source field</li>
	 * </ul>
	 */
	private static final String[][] MAPPED_FIELDS_CSV = {
			{ "description", "Title", "Subject" },
			{ "starting_date", "StartingDate", "Start Date" },
			{ "starting_time", "StartTime", "Start Time" },
			{ "ending_date", "EndDate", "End Date" },
			{ "ending_time", "EndTime", "End Time" },
			{ "long_description", "Description", "Description" },
			{ "item_type_id", "ItemType", "Categories" },
			{ "style_id", "ItemStyle", "Event Style" },
			{ "contact_name", "ContactName", "Meeting Organizer" },
			{ "contact_info", "ContactInfo", null },
			{ "location", "Location", "Location" },
			{ "add_info_url", "AddlInfoURL", "URL" },
			{ "resources", "Resources", "Location" },
			{ "itemguid", "ItemGUID", null } };

	private static final String[][] MAPPED_FIELDS_RSS = {
			{ "description", "Title", "title" },
			{ "eventstart", "EventStart", "pubDate" },
			{ "eventend", "EventEnd", "cdaily:eventEndDate" },
			{ "long_description", "Description", "description" },
			{ "item_type", "ItemType", "category" },
			{ "contact_name", "ContactName", "cdaily:contactName" },
			{ "contact_info", "ContactInfo", "author" },
			{ "location", "Location", "cdaily:location" },
			{ "add_info_url", "AddlInfoURL", "link" },
			{ "itemguid", "ItemGUID", "guid" } };

	/** The pieces in MAPPED_FIELDS_xxx are in this order. <b>MUST MATCH!</b> **/
	private static final int COLUMN_FIELD = 0;
	private static final int COLUMN_CAPTION = 1;
	private static final int COLUMN_DEFAULT = 2;

	/**
	 * Get a NumberSpinner configured to our needs for Default Item Duration.
	 * 
	 * @param value
	 *            The value to set on the component.
	 * @param locale
	 *            The user's locale.
	 * @return The configured NumberSpinner.
	 */
	protected static DijitNumberSpinnerAMD getDefaultDurationSpinner(
			String value, Locale locale) {
		DijitNumberSpinnerAMD item = new DijitNumberSpinnerAMD(value, locale);
		item.setMaxValue(999);
		item.setMinValue(1);
		item.setDelta(30);
		item.setName("DefaultDuration");

		return item;
	}

	/**
	 * Gets the source of the import and saves it in the session for later use
	 * by {@link #executeImport}.
	 * 
	 * @param request
	 *            The HttpServletRequest information from
	 *            {@link #doPost(HttpServletRequest, HttpServletResponse)}
	 * @param item
	 *            The FileItem for the request.
	 * @return A message from the importer or null if it went ok.
	 */
	protected String saveFileForLater(HttpServletRequest request, FileItem item,
			ResourceBundle resources) {
		InputStream is = null;
		HttpSession session = request.getSession();
		FormHttpURLConnection fcon = null;
		String message = null;
		String mimeType = TYPE_UNKNOWN;
		String charSet = "UTF-8";
		String fileName = null;
		String url = null;

		session.removeAttribute(EVENT_SELECTION);
		try {
			ServletContext sc = session.getServletContext();
			File tdir = (File) sc.getAttribute("javax.servlet.context.tempdir");
			File irm = (File) session.getAttribute(IMPORT_FILE);
			File iData;

			/*
			 * This will delete any previous imports that were done in the
			 * current session. All attributes will be deleted by the import
			 * code as well.
			 */
			if (irm != null) {
				irm.delete();
			}

			iData = File.createTempFile("CDaily", ".tmp", tdir);

			boolean remoteProvider = false; // Set true when the data comes
											// from a ticketing service.
			if (item.isFormField()) {
				if (item.getFieldName().equals("ticketing_account")) {
					TicketingAccount ta = new TicketingAccount(Integer
							.parseInt(item.getString()));
					Locale locale = getNegotiatedLocale(request);
					AbstractTicketingService service = TicketingServiceFactory
							.getService(ta);
					service.setLocale(locale);
					mimeType = TYPE_ICALENDAR;
					url = service.getURL();
					remoteProvider = true;
					is = service.getEvents();
				} else if (item.getFieldName().equals("selectHolidays")) {
					url = HOLIDAY_BASE + item.getString();
					is = item.getString().contains("..") ? null
							: getServletContext().getResourceAsStream(url);
					mimeType = TYPE_ICALENDAR;
					session.setAttribute(EVENT_SELECTION, Boolean.TRUE);
				} else {
					url = item.getString();
					if (url.indexOf("://") < 0) {
						url = "http://" + url;
					} else if (url.startsWith("webcal://")
							|| url.startsWith("webcals://")) {
						url = "http" + url.substring(6);
					}
					URL uiData = new URL(url);
					fcon = new FormHttpURLConnection(uiData.toString(), "GET");
					fcon.addHeader(
							"User-Agent",
							"Mozilla/5.0 (compatible; connectDaily "
									+ "5.0.1"
									+ "; http://www.vendor.example/)");
					fcon.setTimeout(60000);
					fcon.setFollowRedirects(true);
					fcon.setIgnoreSSLErrors(false);

					if (fcon.sendRequest() == HttpServletResponse.SC_OK) {
						is = fcon.getInputStream();
						mimeType = fcon.getContentType();
						charSet = fcon.getCharSet();
						if (StringUtil.isEmpty(charSet)) {
							charSet = "UTF-8";
						}
						if (fcon.wasRedirected()) {
							url = fcon.getRequestURL();
						}
					} else {
						return fcon.getResponseBody();
					}
				}
			} else {
				fileName = item.getName();
				mimeType = item.getContentType();
				is = item.getInputStream();
			}
			if (is == null) {
				message = "Retrieval of data failed.";
			} else {
				OutputStream os = new FileOutputStream(iData);
				StreamUtils.copyStream(is, os);
				is.close();
				os.close();

				if (mimeType.indexOf(';') > 0) { // lose any charset.
					mimeType = mimeType.substring(0, mimeType.indexOf(';'));
				}
				/*
				 * Some programs send non-standard MIME types such as
				 * application/vnd.ms-excel for CSV files, or text/xml for RSS.
				 * If the type isn't one we know, map those variants or fall
				 * back on the file extension.
				 */
				if (!TYPE_ICALENDAR.equals(mimeType)
						&& !TYPE_RSS.equals(mimeType)
						&& !TYPE_CSV.equals(mimeType)) {
					if (mimeType.matches(TYPE_CSV_ALT)
							&& EXTENSION_CSV.equalsIgnoreCase(FileUtils
									.getFileExtension(url == null ? fileName
											: url))) {
						mimeType = TYPE_CSV;
					} else if (TYPE_RSS_ALT.equals(mimeType)) {
						mimeType = TYPE_RSS;
					} else {
						mimeType = guessContentType(url == null ? fileName
								: url);
					}
				}
				synchronized (session) {
					if (EXTENSION_UNKNOWN.equals(getExtension(mimeType))) {
						message = getBadContentMessage(mimeType, resources);
						session.removeAttribute(IMPORT_FILE);
						iData.delete();
					} else {
						session.setAttribute(IMPORT_FILE, iData);
						session.setAttribute(IMPORT_MIMETYPE, mimeType);
						session.setAttribute(IMPORT_CHARSET, charSet);
						if (url == null || (fcon == null && !remoteProvider)) {
							session.removeAttribute(IMPORT_URL);
						} else {
							session.setAttribute(IMPORT_URL, url);
						}
					}
				}
			}

		} catch (IOException e) {
			message = e.toString();
			if (e instanceof HttpResponseException
					|| e instanceof SocketTimeoutException
					|| e instanceof UnknownHostException) {
				WebApp.log("Exception Fetching Data from URL: " + url + " - "
						+ e.toString());
			} else {
				WebApp.log("Fetching Data from URL: " + url, e);
			}

		} finally {
			if (fcon != null) {
				fcon.disconnect();
			}
		}
		return message;
	} // saveFileForLater.

	private static String getBadContentMessage(String mimeType,
			ResourceBundle resources) {
		StringBuilder hints = new StringBuilder(256);
		for (String[] ty : EXTENSION_LIST) {
			hints.append(resources.getString(ty[2])).append(" (").append(ty[0])
					.append(", *.").append(ty[1]).append("), ");
		}
		hints.setLength(hints.length() - 2);
		return new MessageFormat(resources.getString("ImportBadType")).format(
				new Object[] { mimeType, hints.toString() },
				new StringBuffer(), null).toString();
	}

	private static String guessContentType(String url) {
		String ext = FileUtils.getFileExtension(url);
		if (ext != null) {
			ext = ext.toLowerCase(Locale.ENGLISH);
			for (String[] ty : EXTENSION_LIST) {
				if (ty[1].equals(ext)) {
					return ty[0];
				}
			}
		}
		return TYPE_UNKNOWN;
	} // guessContentType()

	/**
	 * Builds the form listing the imports that can be undone.
	 * 
	 * @param viewer
	 *            The logged in user
	 * @param resources
	 *            The user's ResourceBundle
	 * @param locale
	 *            The user's locale.
	 * @param out
	 *            The A StringBuilder to populate, if passed null, one will be
	 *            created and returned.
	 * @param uiType
	 *            Optional undo item type (default get the imports)
	 * @return The StringBuilder that we populated.
	 */
	protected static StringBuilder getUndoBlock(User viewer,
			ResourceBundle resources, Locale locale, StringBuilder out,
			int... uiType) {
		if (out == null) {
			out = new StringBuilder(2048);
		}
		String enumString = "";
		List<UndoInfo> importList = null;
		if (uiType.length == 0) {
			if (viewer.getCanEditSysconfig()) {
				importList = UndoInfo.getImportItems();
			} else {
				importList = UndoInfo.getImportItems(viewer.user_id);
			}
			enumString = "enctype=\"multipart/form-data\" ";
		} else {
			importList = UndoInfo.getItemsByType(uiType[0], viewer.user_id);
		}
		if (importList != null && !importList.isEmpty()) {
			DateFormat twhen = WebApp.getDateTimeFormat(DateFormat.SHORT,
					DateFormat.SHORT, locale);
			twhen.setTimeZone(WebApp.getTimeZone());
			NumberFormat nf = NumberFormat.getIntegerInstance(locale);
			out.append("<form name=frmUndo ").append(enumString)
					.append("method=post>\n");
			out.append(
					"<table class=FormWrapper><TR><TH>"
							+ resources.getString("Undo")
							+ "<div class=IconContainer>")
					.append(getCssHelpLink("Undo.htm",
							CSSIcons.ICONSIZE_NORMAL, resources)).append(
							"</div></th></tr><tr><td>");
			out.append("<table class=WrappedForm>\n<thead>");
			out.append("<tr><th>").append(resources.getString("Select"))
					.append("</th>");
			out.append("<th>").append(resources.getString("User"))
					.append("</th>");
			out.append("<th>").append(resources.getString("Date"))
					.append("</th>");
			out.append("<th>").append(resources.getString("NumAddedRecords"))
					.append("</th>");
			out.append("<th>")
					.append(resources.getString("NumModifiedRecords"))
					.append("</th>");
			out.append("</tr></thead><tbody>");
			User user = viewer;
			for (UndoInfo undo : importList) {
				// in most cases this should only look up once but this stops
				// multiple lookups if there are multiple cases.
				if (undo.user_id != user.user_id) {
					if (undo.user_id == viewer.user_id) {
						user = viewer;
					} else {
						user = new User(undo.user_id);
					}
				}
				out.append(
						"\n<tr class=\"UndoRow\"><td align=center><input class=\"UndoEntry\" name=\"entry_id\" type=checkbox value=\"")
						.append(undo.entry_id).append("\"></td>");
				out.append("<td>").append(user.toString()).append("</td>");
				out.append("<td>").append(twhen.format(undo.twhen))
						.append("</td>");
				out.append("<td align=center>")
						.append(nf.format(undo.getAddedRecordCount()))
						.append("</td>");
				out.append("<td align=center>")
						.append(nf.format(undo.getModifiedRecordCount()))
						.append("</td></tr>");
				if (undo.import_source != null) {
					out.append("\n<tr><th>")
							.append(resources.getString("URL"))
							.append("</th><td colspan=4>")
							.append(undo.import_source).append("</td></tr>\n");
				}
			}
			out.append("</tbody></table></td></tr><tr><th class=Controls>");
			out.append(
					"<input id=\"IDUndoButton\" type=submit name=btnSubmit value=\"")
					.append(resources.getString("Undo")).append("\">");
			out.append("</th></tr>\n");
			out.append("</table></form>\n");
			return out;
		}
		return out;
	} // getUndoBlock()

	/**
	 * Works in conjunction with {@link #getUndoBlock} to undo an import or
	 * imports.
	 * 
	 * @param ids
	 *            The list of the ids of {@link UndoInfo} objects to undo.
	 * @param viewer
	 *            The logged in user
	 * @param resources
	 *            The user's ResourceBundle
	 * @param locale
	 *            The user's locale
	 * @return The messages from any problems.
	 */
	protected static String undoImport(int[] ids, User viewer,
			ResourceBundle resources, Locale locale) {
		StringBuffer msgBuffer = new StringBuffer(512);
		Logger log = new Logger(viewer, resources);
		boolean canEditSysconfig = viewer.getCanEditSysconfig();

		try {
			for (int i = ids.length - 1; i >= 0; i--) {
				UndoInfo undo = new UndoInfo(ids[i]);
				if (undo.user_id != viewer.user_id && !canEditSysconfig) {
					msgBuffer.append(resources.getString("NoPermsObject"));
				} else {
					undo.undo(viewer);
					msgBuffer.append(resources.getString("Undo")).append('\n');
					new MessageFormat(resources.getString("RecordsDeleted"),
							locale).format(
							new Object[] { undo.getAddedRecordCount() },
							msgBuffer, null);
					msgBuffer.append('\n');
					MessageFormat msgFmt = new MessageFormat(
							resources.getString("RecordsRestored"), locale);
					msgFmt.setLocale(locale);
					msgFmt.format(
							new Object[] { undo.getModifiedRecordCount() },
							msgBuffer, null);
					UndoInfo.delete(undo.entry_id);
					msgBuffer.append("\n\n");
				}
			}
			if (msgBuffer.length() > 0) {
				log.logLocal(msgBuffer.toString());
			}
		} catch (SQLException e) {
			log.logBoth("Undoing Import", e);
			sqlExceptionToMessage(e, null, resources);
		}
		return msgBuffer.toString();
	} // undoImport()

	/**
	 * Write a table to the PrintWriter containing the results.
	 * 
	 * @param pw
	 *            The PrintWriter where the output goes.
	 * @param label
	 *            The label to apply to the output.
	 * @param message
	 *            The results to output.
	 */
	protected static void writeResults(PrintWriter pw, String label,
			String message) {
		pw.println("<table class=Form>");
		pw.println("<tr><th><label for=IDMessages>" + label
				+ "</label></th><td><textarea name=_messages id=IDMessages "
				+ "readonly rows=10 cols=70>"
				+ htmlEncode(message.replaceAll("(?i)<br>", "\n"), new StringBuilder()).toString()
				+ "</textarea></td></tr></table>");
		pw.println("<br><br>");
	}

	/**
	 * This creates a section for column parameters like Category, Contact,
	 * location.
	 * 
	 * @param session
	 *            The login session, 1 attribute IMPORT_MIMETYPE is needed.
	 * @param viewer
	 *            The connectDaily user object.
	 * @param resources
	 *            The user's ResourceBundle.
	 * @return The html table row block.
	 */
	private static String getDefaultsRow(HttpSession session, User viewer,
			ResourceBundle resources) {
		String extension = getExtension((String) session
				.getAttribute(IMPORT_MIMETYPE));
		boolean isCustom = WebApp.isFeatureEnabled(Feature.CUSTOM_FIELDS)
				&& caltabs.linkedTabsExist();
		Properties props;
		props = getImportProperties(viewer, extension);
		calitem item = new calitem();
		StringBuilder sb = new StringBuilder(2048);
		sb.append("<tr><th>").append(resources.getString("Defaults"))
				.append("</th><td>\n");
		sb.append("<table><tr><th><label for=iditem_type_id>")
				.append(resources.getString("ItemType"))
				.append("</label></th><td>")
				.append(EditItem
						.getCalItemTypeDropDown(
								Integer.parseInt(props.getProperty(
										"item_type_id", "0")),
								new StringBuffer(256), viewer.user_id)
						.toString()).append("</td></tr>\n");
		sb.append("<tr><th><label for=IDcontact_name>")
				.append(resources.getString("ContactName"))
				.append("</label></th><td>")
				.append("<input size=40 maxlength=\"")
				.append(item.getColumnDisplaySize("contact_name"))
				.append("\" type=text name=defcontact_name ID=IDcontact_name ")
				.append("value=\"").append(props.getProperty("defcontact_name", ""))
				.append("\"></td></tr>\n");
		sb.append("<tr><th><label for=IDcontact_info>")
				.append(resources.getString("ContactInfo"))
				.append("</label></th><td>").append("<input size=40 maxlength=\"")
				.append(item.getColumnDisplaySize("contact_info"))
				.append("\" type=text name=defcontact_info ID=IDcontact_info ")
				.append("value=\"").append(props.getProperty("defcontact_info", ""))
				.append("\"></td></tr>\n");
		sb.append("<tr><th><label for=IDadd_info_url>")
				.append(resources.getString("AddlInfoURL"))
				.append("</LABEL></TH><TD>").append("<input size=60 maxlength=\"")
				.append(item.getColumnDisplaySize("add_info_url"))
				.append("\" type=text name=defadd_info_url ID=IDadd_info_url ")
				.append("value=\"").append(props.getProperty("defadd_info_url", ""))
				.append("\"></td></tr>\n");
		if (WebApp.getBooleanProperty("EnableTZSupport")) {
			String tzDefault = props.getProperty("deftz_string",
					viewer.tz_string == null ? WebApp.getTimeZone().getID()
							: viewer.tz_string);
			sb.append("<tr><th><label for=IDdeftz_string>")
					.append(resources.getString("TimeZone"))
					.append("</label></th><td>");
			sb.append(CalHelper.getTZDropDown("deftz_string", tzDefault));
			sb.append("</td></tr>\n");
		}
		if (isCustom) {
			sb.append(
					"<tr><th><label for=IDotherFields>"
							+ resources.getString("OtherFields")
							+ "</label></th><td>")
					.append("<textarea name=otherFields id=IDotherFields")
					.append(" rows=5 cols=60>")
					.append(EditCal.getOtherFields(props)).append("</textarea>");
			sb.append("</td></tr>\n");
		}
		sb.append("</table>\n</td></tr>\n");
		return sb.toString();
	} // getDefaultsRow()

	/**
	 * Get the charset dropdown.
	 * 
	 * @param parser
	 *            The mulitform parser so that we can get any user selected
	 *            options.
	 * @param props
	 *            The user's import properties.
	 * @param locale
	 *            The locale for displaying the name.
	 * @return The Dropdown
	 */
	private static DropdownMaker getCharsetDD(FileUploadParser parser,
			Properties props, Locale locale) {
		DropdownMaker dd = new DropdownMaker();
		dd.setName("ddCharSet");
		dd.setID("IDddCharSet");
		Map<String, Charset> charSets = Charset.availableCharsets();

		for (Object key : charSets.keySet()) {
			Charset charSet = charSets.get(key);
			dd.addOption(charSet.name(), charSet.displayName(locale));
		}

		dd.setCurrentValue(parser.getStringParameter("ddCharSet", props
				.getProperty("ddCharSet", "windows-1252")));
		return dd;
	} // getCharsetDD()

	/**
	 * Write a page describing the Source of the import and provide options.
	 * 
	 * @param request
	 *            The HttpServletRequest from doGet()
	 * @param props
	 *            The Properties from user settings or defaults for missing
	 *            settings
	 * @param resources
	 *            The user's ResourceBundle
	 * @param parser
	 *            The FileUploadParser parsing the HttpServletRequest
	 * @param pw
	 *            The PrintWriter object to write to.
	 */
	private static void writeImportSourcePage(HttpServletRequest request,
			Properties props, ResourceBundle resources, FileUploadParser parser,
			PrintWriter pw) {
		String radio = "<input type=\"radio\" name=\"import_source\" value=\"RADIO_VALUE\" "
				+ "ID=\"idrgImportSourceRADIO_VALUE\" "
				+ "data-linked-input=\"IDLINKED_INPUT\" ";
		pw.println("<tr><td colspan=2><h3>"
				+ resources.getString("ImportSource") + "</h3></td></tr>");
		pw.println("<tr><td colspan=2><dl><dt><label>"
				+ radio.replaceAll("RADIO_VALUE", IMPORT_SOURCE_URL)
						.replaceAll("LINKED_INPUT", INPUT_WIDGETS[1]) + "> "
				+ resources.getString("URL")
				+ "</label><dd><input type=\"text\" name=\"url\" id=\"IDurl\" size=\"60\" value=\""
				+ htmlEncode(parser.getStringParameter("url",
						props.getProperty("url", "")), new StringBuilder()).toString() + "\">");
		/*
		 * Only offer the file upload to browsers that support it.
		 */
		if (new BrowserCapabilities(request.getHeader("User-Agent")).supportsFileUpload()) {
			pw.println("<dt><label>"
					+ radio.replaceAll("RADIO_VALUE", IMPORT_SOURCE_FILE)
							.replaceAll("LINKED_INPUT", INPUT_WIDGETS[2])
					+ "> " + resources.getString("FileName")
					+ "</label><dd><input type=file id=IDFileName name=FileName>");
		}
		List<AbstractTicketingService> tsList = TicketingServiceFactory
				.getServicesSupportingOperation(AbstractTicketingService.TicketingOperation.LIST_EVENTS);
		if (tsList.isEmpty() == false) {
			DropdownMaker dd = new DropdownMaker();
			dd.setName("ticketing_account");
			for (AbstractTicketingService ts : tsList) {
				dd.addOption(ts.getAccountData().account_id,
						ts.getAccountData().account_name + " - " + ts.getId());
			}
			dd.setCurrentValue(props.getProperty("ticketing_account", "0"));
			pw.println("<dt><label>"
					+ radio.replaceAll("RADIO_VALUE", IMPORT_SOURCE_TICKETING)
							.replaceAll("LINKED_INPUT", INPUT_WIDGETS[3])
					+ "> " + resources.getString("TicketingAccounts")
					+ "</label><dd>" + dd.toString());
		}
		pw.println("<dt><label>"
				+ radio.replaceAll("RADIO_VALUE", IMPORT_SOURCE_HOLIDAYS)
						.replaceAll("LINKED_INPUT", INPUT_WIDGETS[4]) + "> "
				+ resources.getString("Holidays") + "</label>");
		DropdownMaker dd = getHolidayFileList(resources);
		dd.setCurrentValue(parser.getStringParameter("selectHolidays",
				props.getProperty("selectHolidays", "NA")));
		pw.println("<dd>" + dd.toString());
		pw.println("</dl></td></tr>");
	} // writeImportSourcePage()

	/**
	 * Writes the second "page" of the wizard. The settings on this page should
	 * apply to the user as well.
	 * 
	 * @param request
	 *            The HttpServletRequest from doGet()
	 * @param viewer
	 *            The logged in user
	 * @param props
	 *            The Properties from user settings or defaults for missing
	 *            settings
	 * @param resources
	 *            The user's ResourceBundle
	 * @param locale
	 *            The user's locale.
	 * @param parser
	 *            The FileUploadParser parsing the HttpServletRequest
	 * @param pw
	 *            The PrintWriter object to write to.
	 */
	private static void writeDefaultsPage(HttpServletRequest request,
			User viewer, Properties props, ResourceBundle resources,
			Locale locale, FileUploadParser parser, PrintWriter pw) {
		HttpSession session = request.getSession();
		pw.println("<tr><td colspan=2><h3>"
				+ resources.getString("ImporterHint1") + "</h3></td></tr>");
		pw.println("<tr><th><label for=idcalendar_id>"
				+ resources.getString("DestCalendar")
				+ "</label></th><td>"
				+ CalHelper.getCalendarDropdown(
						parser.getIntParameter("calendar_id", Integer
								.parseInt(props.getProperty("calendar_id", "-1"))),
						viewer.user_id, "calendar_id",
						"refreshCalendarDependents(frmImport.calendar_id);",
						"tok_Use", new StringBuffer()).toString()
				+ "</TD></TR>");

		pw.println(getDefaultsRow(session, viewer, resources));

		DropdownMaker dd = new DropdownMaker();
		dd.setName("ddFieldNames");
		dd.setID("IDddFieldNames");
		dd.addOption(1, resources.getString("Yes"));
		dd.addOption(0, resources.getString("No"));
		dd.setCurrentValue(parser.getStringParameter("ddFieldNames",
				props.getProperty("ddFieldNames", "1")));

		DijitNumberSpinnerAMD defDuration = ImportServlet
				.getDefaultDurationSpinner(parser.getStringParameter(
						"DefaultDuration",
						props.getProperty("DefaultDuration", "60")), locale);

		pw.println("<tr><th><label for=IDDefaultDuration>"
				+ resources.getString("DefaultDuration") + "</label></th><td>"
				+ defDuration.toString() + "</td></tr>");

		String mimeType = (String) session.getAttribute(IMPORT_MIMETYPE);
		if (TYPE_CSV.equals(mimeType)) {
			pw.println("<tr><th style=\"width: 10em;\" ><label for=IDddFieldNames>"
					+ resources.getString("FileContainsFieldNames")
					+ "</label></th><td>" + dd.getDropdown() + "</td></tr>");
			dd = getCharsetDD(parser, props, locale);
			dd.setCurrentValue((String) session.getAttribute(IMPORT_CHARSET));
			pw.println("<tr><th><label for=IDddCharSet>"
					+ resources.getString("charset") + "</label></th><td>"
					+ dd.getDropdown() + "</td></tr>");
		} else if (TYPE_ICALENDAR.equals(mimeType)) {
			pw.println("<tr><th><label for=\"idChkTimes\">"
					+ resources.getString("ImportTimes")
					+ "</label></th><td><input type=\"checkbox\" "
					+ "value=\"1\" name=\"chkTimes\" id=\"idChkTimes\" "
					+ ("1".equals(props.getProperty("chkTimes", "1")) ? "CHECKED"
							: "") + "></td></tr>");
			pw.println("<tr><th><label for=\"idChkClass\">"
					+ resources.getString("UsePrivacy")
					+ "</label></th><td><input type=\"checkbox\" "
					+ "value=\"1\" name=\"chkClass\" id=\"idChkClass\" "
					+ ("1".equals(props.getProperty("chkClass", "0")) ? "checked"
							: "") + "></td></tr>");
		}
	} // writeDefaultsPage()

	/**
	 * This writes the option for turning an import into a periodic import.
	 * 
	 * @param pw
	 *            The PrintWriter for writing to the client.
	 * @param resources
	 *            The user's ResourceBundle
	 * @param viewer
	 *            The user doing the import.
	 * @param props
	 *            The properties populated from user or defaults.
	 */
	private static void writePeriodicImportOption(PrintWriter pw,
			ResourceBundle resources, User viewer, Properties props) {
		// For Periodic imports we first need the "super tok" and needs
		// to be enabled in our build.

		boolean canCreateImport = vobjectusers.checkTokenForAnyInstance(
				viewer.user_id, 32768, "tok_Edit");
		boolean featureLicensed = WebApp
				.isFeatureEnabled(Feature.RECURRING_IMPORTS);
		boolean licensingActive = WebApp.isComponentLicensing();
		
		if (featureLicensed || licensingActive) {
			pw.println("<tr><td>&nbsp;</td><td><br><label>"
					+ "<input type=checkbox name=PeriodicImportLink "
					+ "ID=IDPeriodicImportLink value=\"1\""
					+ ("1".equals(props.getProperty("PeriodicImportLink", "0")) ? " checked"
							: "") + (featureLicensed && canCreateImport ? "" : " disabled")
					+ "> " + resources.getString("PeriodicImportLink")
					+ "</label> "
					+ getCssHelpLink("PeriodicEventImport.htm", "CSSIconSmall",
							resources));
			if (licensingActive && !featureLicensed) {
				pw.println("<br><br><b>");
				pw.println(resources.getString("FeatureNotAvailable")
						+ "</b> - <a style=\"text-decoration: underline;\" "
						+ "href=\"ComponentLicensedFeature.html?feature="
						+ Feature.RECURRING_IMPORTS + "\">"
						+ resources.getString("LearnMore"));
			}
			pw.println("</td></tr>");
		}
	} // writePeriodicImportOption()

	/**
	 * Finds the position of a mapping's default source field among the fields
	 * found in the input.
	 * 
	 * @param mapFields
	 *            The field mapping we are working wiht.
	 * @param index
	 *            Index into the field mapping.
	 * @param foundFields
	 *            The array of fields found in the "frame" of the input CSV.
	 * @return Either a string number or -1.
	 */
	private static String getDefaultMappedField(String mapFields[][],
			int index, String foundFields[]) {
		String expectedField = "-1";
		for (int i = 0; mapFields[index][COLUMN_DEFAULT] != null
				&& i < foundFields.length; i++) {
			/*
			 * If we found our default field, the expectedField will be this
			 * numeric index.
			 */
			if (mapFields[index][COLUMN_DEFAULT].equals(foundFields[i])) {
				// CSV columns are chosen by position, RSS elements by name.
				expectedField = mapFields == MAPPED_FIELDS_CSV ? Integer
						.toString(i) : foundFields[i];
				break;
			}
		}
		return expectedField;
	}

	/**
	 * This writes out the "page" of our wizard that is used to map fields from
	 * the source data to our data. There are 2 sections: 1 hard coded section
	 * and 1 for our custom fields. The input parameters <b>prefixed</b> with
	 * "field_" for our built in fields.
	 * 
	 * @param viewer
	 *            The logged in user
	 * @param resources
	 *            The user's ResourceBundle
	 * @param parser
	 *            The FileUploadParser parsing the HttpServletRequest
	 * @param pw
	 *            The PrintWriter object to write to.
	 * @param fieldNames
	 *            The field names in the file (these should have gotten pulled
	 *            from the "frame" at the top or the items for RSS).
	 */
	private static void writeFieldMappingPage(User viewer,
			ResourceBundle resources, FileUploadParser parser, PrintWriter pw,
			String fieldNames[]) {
		HttpSession session = parser.getRequest().getSession();
		String extension = getExtension((String) session
				.getAttribute(IMPORT_MIMETYPE));
		Properties props = getImportProperties(viewer, extension);
		DropdownMaker dd = new DropdownMaker();

		dd.addOption(-1, "");
		pw.println("<tr><td colspan=2><h3>"
				+ resources.getString("ImporterHint2") + "</h3></td></tr>");
		/*
		 * For CSV, use a zero based index as default option. For others use
		 * field names.
		 */
		if (EXTENSION_CSV.equals(extension)) {
			for (int i = 0; i < fieldNames.length; i++) {
				dd.addOption(i, fieldNames[i]);
			}
		} else {
			for (int i = 0; i < fieldNames.length; i++) {
				dd.addOption(fieldNames[i], fieldNames[i]);
			}
		}
		String[][] mappedFields = (EXTENSION_CSV.equals(extension) ? MAPPED_FIELDS_CSV
				: MAPPED_FIELDS_RSS);
		for (int i = 0; i < mappedFields.length; i++) {
			/*
			 * ignore any mapping that is disabled
			 */
			if (i == ELEMENT_STYLE_ID && mappedFields == MAPPED_FIELDS_CSV
					&& WebApp.getBooleanProperty(
							"TieItemStyleToItemType", false)) {
				continue;
			}
			dd.setName("field_" + mappedFields[i][COLUMN_FIELD]);
			dd.setID("idField" + mappedFields[i][COLUMN_FIELD]);
			dd.setCurrentValue(parser.getStringParameter("field_"
					+ mappedFields[i][COLUMN_FIELD], props.getProperty("field_"
					+ mappedFields[i][COLUMN_FIELD], getDefaultMappedField(
					mappedFields, i, fieldNames))));
			pw.println("<tr><th><label for=idField"
					+ mappedFields[i][COLUMN_FIELD] + ">"
					+ resources.getString(mappedFields[i][COLUMN_CAPTION])
					+ "</label></th><td>");
			pw.println(dd.getDropdown());
			pw.println("</td></tr>");
		}
		/*
		 * If we are importing into a calendar that defines other fields, we
		 * create a section for our custom fields.
		 */
		int calendarId = Integer.parseInt(props.getProperty("calendar_id", "-1"));
		calendar cal = new calendar(calendarId);
		/*
		 * We will put the custom fields in and ask the user. Not guessing.
		 */
		Map<String, String> customFields = cal.getCustomFields(false);
		for (Entry<String, String> field : customFields.entrySet()) {
			String fndd = field.getKey();
			dd.setName("fieldc_" + fndd);
			dd.setID("idFieldc" + fndd);
			dd.setCurrentValue(parser.getStringParameter("fieldc_" + fndd,
					props.getProperty("fieldc_" + fndd, "-1")));
			pw.println("<tr><th><label for=idFieldc" + fndd + ">"
					+ field.getValue() + "</label></th><td>");
			pw.println(dd.getDropdown());
			pw.println("</td></tr>");
		}
	} // writeFieldMappingPage()

	/**
	 * Write out the buttons we need for each phase of the wizard.
	 * 
	 * @param themPage
	 *            The current "page"
	 * @param tPages
	 *            The total number of pages.
	 * @param isDone
	 *            if true, the import has been done
	 * @param resources
	 *            The user's ResourceBundle
	 * @param pw
	 *            The PrintWriter class to write to.
	 */
	private static void writeButtons(int themPage, int tPages, boolean isDone,
			ResourceBundle resources, PrintWriter pw) {
		pw.println("<input type=submit name=btnSubmit value=\""
				+ resources.getString("Previous") + "\""
				+ (themPage > 1 ? "" : " disabled")
				+ "><input type=submit name=btnSubmit value=\""
				+ resources.getString("Next") + "\""
				+ (themPage < tPages ? "" : " disabled")
				+ "><input type=submit name=btnSubmit value=\""
				+ resources.getString("Finish") + "\""
				+ (!isDone && themPage == tPages ? "" : " disabled") + ">");
	}

	/**
	 * Get the file extension (suffix) given a MIME type. Returns unknown if
	 * there's a problem.
	 * 
	 * @param mimeType
	 *            The MIME type of the file.
	 * @return The 3 character suffix used in application properties.
	 */
	private static String getExtension(String mimeType) {
		for (String[] ty : EXTENSION_LIST) {
			if (ty[0].equals(mimeType)) {
				return ty[1];
			}
		}
		return EXTENSION_UNKNOWN;
	} // getExtension()

	/**
	 * The point of this class is get the fields in the order of
	 * {@link #MAPPED_FIELDS_CSV} and {@link #MAPPED_FIELDS_RSS}.
	 */
	private static class MappingSorter implements Comparator<String> {
		private String[][] sortData;

		/**
		 * The constructor takes the mapping array that gives the order.
		 * 
		 * @param sortData
		 *            The array to be used in the compare.
		 */
		public MappingSorter(String[][] sortData) {
			this.sortData = sortData;
		} // MappingSorter()

		/**
		 * Implement the comparator interface so that we can sort our hidden
		 * fields into the order specified in sortData
		 * 
		 * @param s1
		 *            The first element to compare.
		 * @param s2
		 *            The second element to compare.
		 * @return The comparison value (-1 .. +1).
		 */
		public int compare(String s1, String s2) {
			int nPos1 = -1;
			int nPos2 = -1;

			nPos1 = getPos(s1);
			nPos2 = getPos(s2);
			if (nPos1 == -1 && nPos2 == -1) {
				return s1.compareTo(s2);
			} else if (nPos1 > nPos2) {
				return 1;
			} else if (nPos1 < nPos2) {
				return -1;
			} else {
				return 0;
			}
		} // compare()

		/**
		 * We want the index from sortData of where our field should be.
		 * 
		 * @param search
		 *            The name of the field from the parameter name.
		 * @return The index or -1 if not found.
		 */
		private int getPos(String search) {
			for (int i = 0; i < sortData.length; i++) {
				if (search.endsWith("_" + sortData[i][COLUMN_FIELD])) {
					return i;
				}
			}
			return -1;
		} // getPos()
	} // MappingSorter

	/**
	 * Do a deterministic sort on the Field mappings.
	 * 
	 * @param fields
	 *            The fields to be sorted.
	 * @param extension
	 *            The extension that gives us the data (chooses lists).
	 * @return The same arrays that came in just sorted.
	 */
	private static String[] doDeterministicSort(String[] fields,
			String extension) {
		Arrays.sort(fields, new MappingSorter((EXTENSION_CSV.equals(extension) ? MAPPED_FIELDS_CSV
				: MAPPED_FIELDS_RSS)));
		return fields;
	} // doDeterministicSort

	/**
	 * Goes through the parameters and save the choices in the user's field
	 * perferences.
	 * 
	 * @param viewer
	 *            The logged in user
	 * @param parser
	 *            The parser for the parameters.
	 */
	private static void saveFieldChoices(User viewer, FileUploadParser parser) {
		HttpSession session = parser.getRequest().getSession();
		String mimeType = (String) session.getAttribute(IMPORT_MIMETYPE);
		String prefix = PREF_PREFIX;
		int colPos = 0;
		FileItem item = parser.getFileItem("import_source");
		if (mimeType == null && item != null
				&& (item.getString().equals(IMPORT_SOURCE_TICKETING)
				 || item.getString().equals(IMPORT_SOURCE_HOLIDAYS))) {
			mimeType = TYPE_ICALENDAR;
		}
		String extension = getExtension(mimeType);

		prefix += extension;

		// Clear out this setting unless it was checked on this submission.
		FileItem clearItem = parser.getFileItem("ClearCalendarFirst");
		if (clearItem == null || !"1".equals(clearItem.toString())) {
			viewer.setUserPreference(prefix + "ClearCalendarFirst", null);
		}
		String[] parNames = parser.getParameterNames();
		Set<String> setParams = new HashSet<>();
		// must stay sorted for the binary search.
		String exclItems[] = { "UserID", SUBMIT_BUTTON, "page",
				"selAvailselectedEvents", "selectedEvents" };

		parNames = doDeterministicSort(parNames, extension);
		for (int i = 0; i < parNames.length; i++) {
			String name = parNames[i];
			if (Arrays.binarySearch(exclItems, name) >= 0) {
				continue;
			}

			setParams.add(name);
			if (parser.getFileItem(name).isFormField()) {
				if ("otherFields".equals(name)) {
					EditCal.processOtherFields(parser.getParameter(name),
							viewer.getUserPreferences(), PREF_PREFIX);
				} else {
					String val = parser.getParameter(name);

					viewer.setUserPreference(prefix + name, val);
					/*
					 * We need to translate the column selection into an
					 * internal name and store for later import.
					 */
					if ((name.startsWith("field_") || name
							.startsWith("fieldc_")) && !StringUtil.isEmpty(val)
							&& !"-1".equals(val)) {
						String fname = name.substring(name.indexOf('_') + 1);
						/*
						 * Store the mappings under a simple counter so that
						 * changing a field doesn't disturb the others.
						 */
						viewer.setUserPreference(prefix + "Field" + colPos
								+ "Column", val);
						viewer.setUserPreference(prefix + "Field" + colPos
								+ "Name", fname);
						colPos++;
					}
				}
			}
		}
		// Unchecked checkboxes aren't submitted, so store them as "0" when
		// the defaults page was sent.
		if (setParams.contains("calendar_id") == true) {
			for (String chkParam : new String[] { "chkTimes", "chkClass" }) {
				if (!setParams.contains(chkParam)) {
					viewer.setUserPreference(prefix + chkParam, "0");
				}
			}
		}
		// and the periodic import's when the last page was sent.
		if (parser.getIntParameter("page", 1) == getPageCount(session)
				&& !setParams.contains("PeriodicImportLink")) {
			viewer.setUserPreference(prefix + "PeriodicImportLink", "0");
		}
		/*
		 * ImportSource is saved without the extension so the wizard can
		 * preselect the last used import source.
		 */
		if (item != null) {
			viewer.setUserPreference(PREF_PREFIX + "ImportSource",
					item.getString());
		}
		viewer.saveUserPreferences();
		/*
		 * Save the number of mapped fields.
		 */
		if (colPos > 0) {
			viewer.setUserPreference(prefix + "MappedFieldCount",
					Integer.toString(colPos));
		}
		viewer.saveUserPreferences();
	} // saveFieldChoices()

	/**
	 * Get the fields from the import file. Returns an empty array if we have
	 * no idea about the structure.
	 * 
	 * @param viewer
	 *            The connectDaily user object.
	 * @param props
	 *            The import Properties (used to get this)
	 * @param mimeType
	 *            The MIME type of the file.
	 * @param charSet
	 *            The CharSet as specified by the import selection
	 * @param file
	 *            The file to read
	 * @param resources
	 *            The user's ResourceBundle
	 * @return The field names
	 */
	private static String[] getFieldList(User viewer, Properties props,
			String mimeType, String charSet, File file,
			ResourceBundle resources) {
		String[] ret = new String[0];

		try (InputStream fis = new BOMInputStream(Files.newInputStream(file.toPath()));
				InputStreamReader isrReader = new InputStreamReader(fis,
						charSet);
				BufferedReader reader = new BufferedReader(isrReader)) {

			if (TYPE_CSV.equals(mimeType)) {
				ret = getCSVFieldList(viewer, props, reader, resources);
			} else if (TYPE_RSS.equals(mimeType)) {
				ret = getRSSFieldList(reader);
			}
		} catch (IOException e) {
			WebApp.log(resources.getString("ImportWizard"), e);
		}
		return ret;
	} // getFieldList()

	/**
	 * This assumes that our input stream should be centered on a CSV file with
	 * the first line holding the field names.
	 * 
	 * @param props
	 *            The import Properties (used to get the answer to
	 *            ddFieldNames).
	 * @param isReader
	 *            The input stream holding a CSV file as its first line.
	 * @param resources
	 *            The user's ResourceBundle
	 * @return The field names.
	 */
	private static String[] getCSVFieldList(User viewer, Properties props,
			BufferedReader isReader, ResourceBundle resources) {
		CSVLineParser lp = new CSVLineParser();
		try {
			lp.addLine(isReader.readLine());
		} catch (IOException e) {
			new Logger(viewer, null).logBoth("Getting Field List!", e);
		}
		if ("1".equals(props.getProperty("ddFieldNames", "0"))) {
			return lp.getColumns();
		} else {
			String[] cols = new String[lp.getColumnCount()];
			for (int i = 0; i < cols.length; i++) {
				cols[i] = resources.getString("Column") + " " + i;
			}
			return cols;
		}
	} // getCSVFieldList()

	/**
	 * Reads the RSS data and collects the names of the child elements of its
	 * items.
	 * 
	 * @param isReader
	 *            The input stream holding the remote or local RSS data
	 * @return The distinct element names, sorted.
	 * @throws IOException
	 */
	private static String[] getRSSFieldList(Reader isReader) throws IOException {
		Set<String> fields = new HashSet<>();

		if (isReader == null) {
			return new String[0];
		}
		StringBuilder rss = new StringBuilder(2048);
		char[] buffer = new char[2048];
		int nRead = 0;

		while ((nRead = isReader.read(buffer)) > 0) {
			rss.append(buffer, 0, nRead);
		}
		if (rss.length() == 0) {
			return new String[0];
		}
		Node doc = XMLBase.parseXMLDocument(rss.toString());
		/*
		 * Look for <item> elements first then in the <channel> element for
		 * items.
		 */
		Node[] items = XMLBase.getElementNodes(doc, "item");
		/*
		 * If we didn't find <item> look under <rss><channel>
		 */
		if (items == null || items.length == 0) {
			Node channel = XMLBase.getElementNode(doc, "channel");

			if (channel != null) {
				items = XMLBase.getElementNodes(channel, "item");
			}
		}
		for (int j = 0; items != null && j < items.length; j++) {
			Node[] kids = XMLBase.getElementNodes(items[j]);

			for (int i = 0; kids != null && i < kids.length; i++) {
				String name = kids[i].getNodeName();
				if (!fields.contains(name)) {
					fields.add(name);
				}
			}
		}
		String[] ret = null;
		if (fields.isEmpty()) {
			ret = new String[0];
		} else {
			ret = fields.toArray(new String[fields.size()]);
			Arrays.sort(ret);
			fields.clear();
		}
		return ret;
	} // getRSSFieldList()
	
	/**
	 * This calculates the number of pages in the wizard based on the
	 * situation. The number is used to skip any empty screens.
	 * 
	 * @param session
	 *            Getting information about what we are importing via the
	 *            session.
	 * @return The number of pages.
	 */
	private static int getPageCount(HttpSession session) {
		int tPages = 2;
		String mimeType = (String) session.getAttribute(IMPORT_MIMETYPE);
		boolean selectEnabled = (session.getAttribute(EVENT_SELECTION) != null);
		boolean hasSubPage = TYPE_CSV.equals(mimeType)
				|| TYPE_RSS.equals(mimeType);

		if (selectEnabled || hasSubPage) {
			tPages++;
		}
		return tPages;
	}

	/**
	 * Displays the import wizard.
	 * 
	 * @param _request
	 *            The HttpServletRequest
	 * @param _response
	 *            The response to send back on errors (like logging in)
	 * 
	 * @throws IOException
	 *             On serious IOExceptions
	 */
	@Override
	public void doGet(HttpServletRequest _request, HttpServletResponse _response)
			throws IOException {
		doGet(_request, _response, null);
	} // doGet()

	/**
	 * Displays the import wizard with an optional message.
	 * 
	 * @param _request
	 *            The HttpServletRequest
	 * @param _response
	 *            The response to send back on errors (like logging in)
	 * @param message
	 *            The message we should display. default is no message.
	 * 
	 * @throws IOException
	 *             On serious IOExceptions
	 */
	public void doGet(HttpServletRequest _request,
			HttpServletResponse _response, String message) throws IOException {
		User user = getUser(_request, _response);
		if (user == null) {
			return;
		}
		HttpSession session = _request.getSession();
		Locale locale = getNegotiatedLocale(_request);
		ResourceBundle resources = getResourceBundle(locale);
		PrintWriter pw = getPrintWriter(_request, _response);
		setContentType(_response);
		setNoCache(_response);
		FileUploadParser parser = (FileUploadParser) _request
				.getAttribute("FileUploadParser");
		if (parser == null) {
			parser = new FileUploadParser(_request, "UTF-8");
		}

		int themPage = parser.getIntParameter("page", 1);
		int tPages = getPageCount(session);
		String mimeType = (String) session.getAttribute(IMPORT_MIMETYPE);
		boolean selectEnabled = (session.getAttribute(EVENT_SELECTION) != null);
		boolean hasSubPage = TYPE_CSV.equals(mimeType)
				|| TYPE_RSS.equals(mimeType);
		boolean isDone = false;
		String submitted = parser.getStringParameter(SUBMIT_BUTTON);
		File impFile = (File) session.getAttribute(IMPORT_FILE);

		/*
		 * Move between the pages. Without a pending import file, Previous
		 * goes back to the first page and Next stays put.
		 */
		if (resources.getString("Previous").equals(submitted)) {
			if (impFile == null) {
				themPage = 1;
			} else {
				themPage--;
			}

		} else if (resources.getString("Next").equals(submitted)
				&& impFile != null) {
			themPage++;
		}

		pw.println(getHtml5Tag(resources.getLocale().getLanguage())
				+ getHeadBlock(resources.getString("ImportWizard"),
						getDijitCSS()) + getBodyTag("plain"));
		/*
		 * Next 2 scripts are used by all the pages with the controls they
		 * provide.
		 */
		pw.println(getDijitScriptAMD(locale, "dijit/form/NumberSpinner",
				"dijit/Dialog"));
			pw.println(
					"<script type=\"text/javascript\" "
				+ "src=\"scripts/5.0.1/CalendarChangeAJAX.js\"></script>");
			pw.println("<script type=\"text/javascript\" "
					+ "src=\"scripts/5.0.1/mover.js\"></script>");
		pw.println("<script type=\"text/javascript\">");
		/*
		 * Enables the input linked to the checked import source radio button
		 * and disables the others.
		 */
		pw.println("function rgChange(rgOption){");
		pw.println("require(['dojo/dom','dojo/dom-attr','dojo/query'],function(dom,domAttr,query){");
		pw.println("\tquery('[data-linked-input]').forEach(function(node){");
		pw.println("\t\tif (node.checked) {");
		pw.println("\t\t\tdomAttr.remove(dom.byId(domAttr.get(node,'data-linked-input')),'disabled');");
		pw.println("\t\t} else {");
		pw.println("\t\t\tdomAttr.set(dom.byId(domAttr.get(node,'data-linked-input')),'disabled',true);");
		pw.println("\t\t}");
		pw.println("\t});");
		pw.println("});");
		pw.println("}");
		// Asks for confirmation before the calendar is cleared.
		pw.println("function onClearCalendarClick(){");
		pw.println("\tvar chk=document.getElementById(clearCalendarDialog.TargetButton), retval=true;");
		pw.println("\tif (chk.checked) {");
		pw.println("\t\tretval=displayConfirmationDialog(clearCalendarDialog);");
		pw.println("\t} else {");
		pw.println("\t\trequire(['dojo/dom','dojo/dom-attr'],function(dom,domAttr){");
		pw.println("\t\t\tdomAttr.remove(dom.byId(clearCalendarDialog.TargetButton),'data-confirmed'); ");
		pw.println("\t\t});");
		pw.println("\t}");
		pw.println("\treturn retval;");
		pw.println("}");
		if (themPage == 1) {
			String sPref = user.getUserPreference(PREF_PREFIX
					+ "ImportSource", "1");
			try {
				int nPref = Integer.parseInt(sPref) - 1;
				pw.println("require(['dojo/on','dojo/domReady!'],function(on){");
				pw.println("\ton(dojo.byId('idFrmImport'),'[data-linked-input]:change',rgChange);");
				pw.println("\tdocument.frmImport.import_source[" + nPref + "].checked=true;" );
				pw.println(" rgChange();");
				pw.println("});");
			} catch (NumberFormatException nfe) {
				WebApp.log("ImportServlet - sPref=" + sPref, nfe);
			}
		}
		pw.println("</script>");
		pw.println(getInternalHeader(locale, resources));

		pw.println("<br><br><br>");
		pw.println("<form ID=idFrmImport name=frmImport "
				+ "enctype=\"multipart/form-data\" method=post "
				+ "action=Import.html>");
		pw.println("<input type=hidden name=page value=\"" + themPage + "\">");

		MessageFormat msFmt = new MessageFormat(
				resources.getString("ImportWizard") + " - "
						+ resources.getString("StepXofN"));
		pw.println("<table class=FormWrapper><tr><th class=Title>"
				+ msFmt.format(new Object[] { themPage, tPages },
						new StringBuffer(), null).toString()
				+ "<div class=IconContainer>"
				+ getCssHelpLink("Import.html", CSSIcons.ICONSIZE_NORMAL,
						resources) + "</div>" + "</th></tr><tr><td>");
		if (message != null) {
			writeResults(pw, resources.getString("Results"), message);
		}
		pw.println("<table class=WrappedForm>");
		Properties props = getImportProperties(user, getExtension(mimeType));

		if (themPage == 1) {
			writeImportSourcePage(_request, props, resources, parser, pw);
		} else if (resources.getString("Finish").equals(submitted)) {
			isDone = true;
			removeAttributes(session);
		} else {
			if (themPage == 2) {
				writeDefaultsPage(_request, user, props, resources, locale,
						parser, pw);
			} else if (selectEnabled) {
				pw.println("<tr><th><label for=IDselectHolidays>"
						+ resources.getString("SelectHolidays")
						+ "</label></th></tr>"
						+ "<tr><td colspan=\"2\">"
						+ getiCalEventSelector(resources,
								new ParameterParser(_request)).toString()
						+ "</td></tr>");
			} else if (hasSubPage) {
				String[] fields = getFieldList(user, props, mimeType,
						(String) session.getAttribute(IMPORT_CHARSET),
						(File) session.getAttribute(IMPORT_FILE), resources);
				writeFieldMappingPage(user, resources, parser, pw, fields);
			}
			if (themPage == tPages) {
				/*
				 * The periodic import option is only offered for URL and
				 * ticketing sources.
				 */
				 String sPref = user.getUserPreference(PREF_PREFIX + "ImportSource", "-1");
				 pw.println("<tr><td>&nbsp;</td><td><label>"
				 + "<input ID=idClearCalendarCheck type=checkbox name=ClearCalendarFirst"
				 + " value=\"1\" onclick=\"return onClearCalendarClick();\"> "
				 + resources.getString("ClearCalendarFirst") + "</label>" +
				 "</td></tr>");
				 
				 if ("1".equals(sPref) || "3".equals(sPref)) {
					 writePeriodicImportOption(pw, resources, user, props);
				 }
			}
		}
		pw.println("</table>");
		pw.println("</td></tr><tr><th class=Controls>");
		writeButtons(themPage, tPages, isDone, resources, pw);
		pw.println("</th></tr></table>");
		pw.println("</form>");
		Map<String, Object> filter = new HashMap<>();
		if (themPage == 1) {
			StringBuilder sb = getUndoBlock(user, resources, locale, null);
			if (sb.length() > 0) {
				filter.put("Undo", Boolean.TRUE);
				pw.println(sb.toString());
			}
		} else if (themPage == tPages) {
			MHBuffer sb = new MHBuffer(getInstructions(
					"ClearCalendarFirstConfirm.html", locale, resources));
			sb.replace("{0}", ValidationCode.generateValidationCode(
					WebApp.getRandom(), 6));
			pw.println(sb.toString());
		}
		pw.println(UserMenu.getMenuJS(_request.getSession(), resources, user));
		Tour tour = getTour(_request.getSession(), user, filter);
		if (tour != null) {
			pw.println(tour.toString(resources));
		}
		pw.println("</body></html>");
		pw.close();
	} // doGet()

	/**
	 * Handles the wizard's form submissions: undoing imports, saving the
	 * import source and running the import.
	 * 
	 * @param _request
	 *            The HttpServletRequest
	 * @param _response
	 *            The response to send back on errors (like logging in)
	 * 
	 * @throws IOException
	 *             Any serious and unexpected I/O error.
	 */
	public void doPost(HttpServletRequest _request,
			HttpServletResponse _response) throws IOException {
		User user = getUser(_request, _response);
		if (user == null) {
			return;
		}
		Locale locale = getNegotiatedLocale(_request);
		ResourceBundle resources = getResourceBundle(locale);
		String message = null;

		FileUploadParser parser = new FileUploadParser(_request, "UTF-8");
		_request.setAttribute("FileUploadParser", parser);
		/*
		 * If the user is undoing, the submit button has the value Undo. If
		 * that is true, just do the Undo and return.
		 */
		if (parser.parameterEquals(SUBMIT_BUTTON,
				resources.getString("Undo"))) {
			doGet(_request,
					_response,
					undoImport(parser.getIds("entry_id"), user, resources,
							locale));
			return;
		}

		HttpSession session = _request.getSession();

		int tPages = getPageCount(session);

		int themPage = parser.getIntParameter("page", 1);

		saveFieldChoices(user, parser);

		if (themPage == 1) {
			FileItem item = parser.getFileItem("import_source");

			if (item != null) {
				int nColSpec = Integer.parseInt(item.getString());
				item = parser.getFileItem(INPUT_WIDGETS[nColSpec]);
				if (item.getSize() > 0) {
					message = saveFileForLater(_request, item, resources);
				}
			}
		} else if (themPage == tPages
				&& resources.getString("Finish").equals(
						parser.getParameter(SUBMIT_BUTTON))) {
			user.setLocales(_request.getLocales());
			message = executeImport(user, parser, session, resources);
		}
		doGet(_request, _response, message);
	} // doPost()

	/**
	 * We need to run the import.
	 * 
	 * @param viewer
	 *            The User
	 * @param parser
	 *            The parser that can be attached to the parameters
	 * @param session
	 *            The HTTP session
	 * @param resources
	 *            The user's resources.
	 * 
	 * @return The Results of the import.
	 */
	private String executeImport(User viewer, FileUploadParser parser,
			HttpSession session, ResourceBundle resources) {
		StringBuffer msgBuffer = new StringBuffer(512);
		File irm = (File) session.getAttribute(IMPORT_FILE);
		String mimeType = (String) session.getAttribute(IMPORT_MIMETYPE);
		String charset = (String) session.getAttribute(IMPORT_CHARSET);
		String url = (String) session.getAttribute(IMPORT_URL);
		String extension = getExtension(mimeType);
		int addedItems = 0;

		Properties props = getImportProperties(viewer, extension);
		if (url != null) {
			props.setProperty("URL", url);
		}
		int calendarId = Integer.parseInt(props.getProperty("calendar_id"));

		{
			InputStream is = null;
			Logger log = new Logger(viewer, resources);
			boolean bClearCalendarFirst = "1".equals(props
					.getProperty("ClearCalendarFirst"));

			try {
				Importer importer = getImporter(mimeType, props, parser);
				importer.setResourceBundle(resources);
				importer.setUser(viewer);
				importer.setCalendar(calendarId);
				importer.setEncoding(charset);
				is = new BOMInputStream(new FileInputStream(irm));
				if (bClearCalendarFirst) {
					calendar cal = new calendar(calendarId);
					String msg = new MessageFormat(
							resources
									.getString("ClearCalendarFirst.LogMessage"))
							.format(new Object[] { cal.name, calendarId },
									new StringBuffer(), null).toString();
					log.logObjectMessage(32768,
							calendarId, msg);
					log.logSystem(msg);
					importer.setWipeCalendar(true);
				}
				addedItems = importer.importStream(is);
				/*
				 * Make the count available to the rest of the request.
				 */
				parser.getRequest()
						.setAttribute("Imported", addedItems);
				if (addedItems > 0) {
					saveUndoInfo(importer, viewer.user_id);
				}

				new MessageFormat(resources.getString("ItemsAdded")).format(
						new Object[] { addedItems }, msgBuffer, null).append(
						"\n\n");

				if ("1".equals(props.getProperty("PeriodicImportLink"))) {
					StringBuffer msgs = new StringBuffer();
					boolean bOK = true;

					if (importer.streamHadUIDs() == false) {
						msgs.append(resources.getString("UIDNotPresent"))
								.append("<br><br>");
					}
					bOK = bOK
							&& (importer.streamHadUIDs() || bClearCalendarFirst);
					bOK = bOK
							&& CalImportLinks.checkPropertiesForUsability(
									props, msgs, resources);
					if (bOK) {
						CalImportLinks.createImportLink(calendarId, props,
								msgBuffer.toString()
										+ importer.getMessages());
					} else {
						msgBuffer.append("\n\n").append(msgs.toString());
					}
				}
				msgBuffer.append(importer.getMessages());
				log.logLocal(
						resources.getString("ImportWizard") + " "
								+ msgBuffer.toString())
						.logObjectMessage(
								32768,
								calendarId,
								resources.getString("ImportWizard") + " "
										+ msgBuffer.toString());
			} catch (IOException e) {
				msgBuffer.append(e.toString());

			} catch (Exception e) {
				WebApp.log("Executing Import", e);
				msgBuffer.append(e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {
					}
				}
			}
		}
		return msgBuffer.toString();
	} // executeImport()

	/**
	 * This looks for the attributes in {@link #ATTRIBUTE_LIST} and removes
	 * them if present, deleting any files.
	 * 
	 * @param session
	 *            The HttpSession object where the attribures are stored.
	 */
	private static void removeAttributes(HttpSession session) {
		synchronized (session) {
			for (String att : ATTRIBUTE_LIST) {
				Object obj = session.getAttribute(att);
				if (obj != null) {
					session.removeAttribute(att);
					if (obj instanceof File) {
						((File) obj).delete();
					}
				}
			}
		}
	} // removeAttributes()

	/**
	 * Saves some undo information for later.
	 * 
	 * @param importer
	 *            The Importer object that was used for our import
	 * @param user_id
	 *            The users who got the UnDo Information.
	 */
	private static void saveUndoInfo(Importer importer, int user_id) {
		// save for later.
		UndoInfo undo = new UndoInfo(importer, user_id);
		try {
			undo.update();
		} catch (SQLException e) {
			WebApp.log("Creating UndoInfo", e);
		}

	}

	/**
	 * Gets a DropdownMaker that holds the Holidays we "support".
	 * 
	 * @param resources
	 *            The user's ResourceBundle
	 * @return The DropdownMaker for the template
	 */
	private static DropdownMaker getHolidayFileList(ResourceBundle resources) {
		DropdownMaker dd = new DropdownMaker();
		dd.setName("selectHolidays");

		Node doc = XMLBase.parseXMLDocument(WebApp.getResourceCache()
				.getResourceAsString(HOLIDAY_BASE + "FileList.xml"));
		Node[] files = XMLBase.getElementNodes(doc, "File");
		dd.addOption("", resources.getString("SelectHolidays"));
		for (Node file : files) {
			dd.addOption(
					XMLBase.getNodeText(XMLBase.getElementNode(file, "FileName")),
					XMLBase.getNodeText(XMLBase.getElementNode(file, "Description")));
		}
		dd.setCurrentValue("");
		return dd;
	} // getHolidayFileList()

	/**
	 * This reads through the File that was provided and gets the events.
	 * 
	 * @param resources
	 *            The user's ResourceBundle
	 * @return The mover listing the events found; empty on any error.
	 */
	private AdaptiveMover getiCalEventSelector(ResourceBundle resources,
			ParameterParser request) {
		ICalImporter importer = new ICalImporter();
		InputStream iStream = null;
		AdaptiveMover mover = new AdaptiveMover();
		mover.setName("selectedEvents");
		mover.setUserAgent(request.getRequest().getHeader("User-Agent"));
		mover.setSelectedItemsLabel(resources.getString("SelectedItems"));
		mover.setAvailableItemsLabel(resources.getString("AvailableItems"));
		File iData = null;

		try {
			iData = (File) request.getRequest().getSession()
					.getAttribute(IMPORT_FILE);
			iStream = new FileInputStream(iData);
			if (iStream == null) {
				throw new FileNotFoundException(iData.getAbsolutePath());
			}
			Map<String, String> items = importer.getEventList(iStream);
			iStream.close();

			/*
			 * We have a list of UUID - Description entries and want to order it
			 * by description.
			 */
			List<StringSortHelper> list = new ArrayList<>(items.size());
			for (Entry<String, String> entry : items.entrySet()) {
				list.add(new StringSortHelper(entry.getValue(), entry.getKey()));
			}
			Collections.sort(list);
			for (StringSortHelper pair : list) {
				mover.addAvailableItem((String) pair.getValue(), pair.getKey());
			}
			if (list.size() > 15) {
				mover.setSize(15);
			} else {
				mover.setSize(list.size());
			}
		} catch (IOException e) {
			new Logger().logBoth("Reading iCal Entry List", e);
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException ioe) {
					// eat it
				}
			}
		}
		return mover;
	} // getiCalEventSelector()

	/**
	 * This gets the properties to use in imports from the user preferences
	 * saved for the import type, plus those saved without a known type.
	 * 
	 * @param user
	 *            The user to get the information from.
	 * @param extension
	 *            The extension used for stripping out options very specific to
	 *            the type of import.
	 * 
	 * @return The properties made up of PREF_PREFIX.[extension] and
	 *         PREF_PREFIX.unk (extension=="csv" for example).
	 */
	private static Properties getImportProperties(User user, String extension) {
		String rootExt = getExtension(null);
		Properties prefs = user.getUserPreferences();
		Properties props = PropertiesUtil.copyProperties(prefs, "^"
				+ PREF_PREFIX.replace(".", "\\.") + extension, true);
		if (!rootExt.equals(extension)) {
			Properties props2 = PropertiesUtil.copyProperties(prefs, "^"
					+ PREF_PREFIX.replace(".", "\\.") + rootExt, true);
			props.putAll(props2);
			props2.clear();
		}
		props.setProperty("UserID", Integer.toString(user.user_id));
		return props;
	} // getImportProperties()

	/**
	 * Get an Importer and configure it for the type of it that we need.
	 * 
	 * @param mimeType
	 *            The MIME type that is returned on the HTTP
	 * @param props
	 *            The properties for the import that controls it functional
	 *            settings.
	 * @param parser
	 * @return The Importer.
	 */
	private static Importer getImporter(String mimeType, Properties props,
			FileUploadParser parser) {
		Importer im = null;
		String type;

		if (mimeType.startsWith(TYPE_CSV)) {
			im = new CommaSeparatedValueImporter();
			type = "CSV";
		} else if (mimeType.startsWith(TYPE_ICALENDAR)) {
			ICalImporter ical = new ICalImporter();
			type = "iCal";
			if (WebApp.getBooleanProperty("EnableRichText", false)) {
				ical.setOptions(ical.getOptions() | 8);
			}
			String[] selectedEvents = parser
					.getStringIds("selectedEvents");
			if (selectedEvents.length > 0) {
				Set<String> eventFilter = new HashSet<>();
				for (String event : selectedEvents) {
					eventFilter.add(event);
				}
				ical.setImportFilter(eventFilter);
			}
			im = ical;
		} else if (mimeType.startsWith(TYPE_RSS)) {
			im = new RSSImporter();
			type = "RSS";
		} else {
			throw new IllegalStateException();
		}
		im.setImportSettings(props);
		props.setProperty("ImportType", type);
		return im;
	} // getImporter()

	public static final void main(String[] args) {
		ICalImporter test = new ICalImporter();
		try {
			WebApp.setPropertiesFile(new File(args[0]));
			File iData = new File(args[1]);
			test.setUser(User.getUserByName(args[2]));
			String calName = args[3];
			if (calName.indexOf("_space_") >= 0) {
				calName = calName.replaceAll("_space_", " ");
			}
			calendar calMagic = calendar.getByName(calName);
			if (calMagic == null) {
				System.out.println("Error finding calendar: [" + calName
						+ "] for import. exiting import.");
				System.exit(3);
			}
			test.setCalendar(calMagic.calendar_id);
			calitemtypes typeMagic = calitemtypes.getByDescription(args[4]);
			Properties props = new Properties();
			props.setProperty("item_type_id",
					Integer.toString(typeMagic.item_type_id));
			props.setProperty(
					"chkTimes",
					System.getProperty(
							"com.milator.cdaily.servlet.ImportServlet.chkTimes",
							"0"));
			test.setImportSettings(props);
			FileInputStream is = new FileInputStream(iData);
			if (test.importStream(is) > 0) {
				// save for later.
				UndoInfo undo = new UndoInfo(test, test.getUser().user_id);
				undo.import_type = 7;
				undo.import_source = test
						.getCalendarAttribute("NAME");
				if (undo.import_source == null) {
					undo.import_source = test
							.getCalendarAttribute("X-WR-CALNAME");
				}
				if (undo.import_source == null) {
					undo.import_source = "file://" + args[1];
				}
				try {
					undo.update();
				} catch (SQLException e) {
				}
			}
			System.out.println(test.getMessages());
			is.close();
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace(new PrintWriter(System.err));
		}
	} // main()

	public static final class CheckPreconditions implements TourPrecondition {
		@Override
		public Boolean meetsPreconditions(String pageName,
				Map<String, Object> filter) {
			return filter.containsKey("Undo");
		} // meetsPreconditons()
	}
} // class ImportServlet
