/*
 * Renders an HTML page listing one notification user's own filters and reminders, plus filters and
 * reminders owned by others that reference that user, and it handles the delete action that
 * removes the user from one of those. The three-argument doGet logs in, resolves the operator in
 * integral mode, and writes the page header and icons. It then runs any pending delete and emits
 * four toggleable sections in a fixed order into one table, followed by help or footer. All
 * section writers share the same PrintWriter and ResourceBundle, and a MessageFormat built from
 * "ExpandCollapse" that labels each toggle.
 */
package com.milator.cdaily.servlet;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.notificationfilter;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.misc.TutorialHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListReminders extends NUServlet {

	/**
	 * GET with no pending message; delegates to the three-argument doGet so GET and POST render
	 * identically.
	 */
	@Override
	public void doGet(HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws IOException {
		doGet(oRequest, oResponse, null);
	}

	/**
	 * Lists filters created by other users that reference this notification user, with edit and
	 * remove links gated by the operator's rights.
	 */
	private static void getFiltersFromOthers(User oOperator,
			notificationuser nu, PrintWriter oWriter, MessageFormat oFormat,
			ResourceBundle oBundle) {
		List<notificationfilter> filters = notificationfilter
				.getItemsReferencingNUser(nu.n_user_id);
		// The query also returns filters owned by nu itself; those are stripped so this section
		// shows only other owners' filters, since getMyFilters already lists nu's own.
		if (!filters.isEmpty()) {
			List<notificationfilter> remove = new ArrayList<notificationfilter>(
					filters.size());
			for (notificationfilter f : filters)
				if (f.n_user_id == nu.n_user_id)
					remove.add(f);
			filters.removeAll(remove);
		}
		String showlabel = oFormat
				.format(new String[] { oBundle.getString("OtherFilters") },
						new StringBuffer(), null).toString();

		oWriter.println("<TR><TD>&nbsp;</TD></TR><TR><TH>"
				+ ListReminders.getToggleTag("divOtherFilters", showlabel,
						filters.isEmpty(), !filters.isEmpty())
				+ oBundle.getString("OtherFilters") + "</TH></TR>");
		if (filters.isEmpty() == false) {

			// Managing filters needs an enabled operator holding the system token; with a null
			// operator both flags stay false, which also keeps the later per-user checkSecurity
			// call from running on null thanks to short-circuit evaluation.
			boolean bMayManageFilters = (oOperator != null
					&& oOperator.isEnabled());
			if (bMayManageFilters)
				bMayManageFilters = oOperator
						.checkSystemSecurity("tok_ManageReminders");
			boolean bMayUpdateUser = (oOperator != null && oOperator
					.isEnabled());
			// Passing -1 asks for the edit right over category 32773 in general, so one positive
			// check covers every row without a per-user query.
			if (bMayUpdateUser)
				bMayUpdateUser = oOperator.checkSecurity(32773, -1, "tok_Edit");
			oWriter.println("<TR><TD><DIV ID=divOtherFilters>");
			oWriter.println("<TABLE Class=WrappedForm>");
			oWriter.println("<THEAD>");
			oWriter.println("<TR><TH>" + oBundle.getString("ReqCreatedBy")
					+ "</TH><TH>" + oBundle.getString("Description")
					+ "</TH><TH>" + oBundle.getString("SearchText")
					+ "</TH></TR>");
			oWriter.println("</THEAD>");
			oWriter.println("<TBODY>");
			// Caches owners by n_user_id so several filters from the same owner load that User
			// only once per call.
			HashMap<Integer, User> users = new HashMap<Integer, User>();
			for (notificationfilter f : filters) {
				notificationuser italicize = new notificationuser(f.n_user_id);
				Integer skey = italicize.n_user_id;
				User u = (User) users.get(skey);
				if (u == null) {
					u = italicize.getUser();
					users.put(skey, u);
				}
				oWriter.println("<TR><TD>");
				// The link to list another owner's filters needs both filter management and edit
				// rights, either globally or on that specific owner (u.user_id).
				if (bMayManageFilters
						&& (bMayUpdateUser || oOperator.checkSecurity(32773,
								u.user_id, "tok_Edit"))) {
					MessageFormat oTipForm = new MessageFormat(oBundle
							.getString("ListFiltersFor"));
					showlabel = oTipForm.format(
							new String[] { u.toString() }, new StringBuffer(),
							null).toString();
					oWriter.println(CSSIcons
							.getLinkIcon("edit",
									"ListReminders.html?n_user_id="
											+ italicize.n_user_id + "&hash="
											+ italicize.cookie
											+ "&integral=1", showlabel,
									"CSSIconSmall"));
				}
				// The owner column is written unencoded, while the filter name and word list below
				// pass through htmlEncode.
				oWriter.println(u.toString() + "</TD><TD>");
				if (bMayManageFilters == true)
					oWriter.println(CSSIcons.getLinkIcon("edit",
							"EditFilter.html?integral=1&filter_id="
									+ String.valueOf(f.filter_id),
							oBundle.getString("EditFilter"), "CSSIconSmall"));
				// The remove link carries filter_id; processRemoveOther uses that parameter's
				// presence to pick the filter path over the reminder path.
				MessageFormat oTipForm = new MessageFormat(oBundle
						.getString("RemoveUserFrom"));
				oWriter.println(" "
						+ CSSIcons.getLinkIcon("delete_x",
								"ListReminders.html?integral=1&"
										+ "n_user_id=" + f.n_user_id
										+ "&filter_id=" + f.filter_id
										+ "&action=delete", oTipForm.format(
										new String[] {
												nu.getEMailAddress(),
												oBundle.getString("NotificationFilter") },
										new StringBuffer(), null).toString(),
								"CSSIconSmall"));
				oWriter.println(htmlEncode(f.filtername, new StringBuffer())
						+ "</TD><TD>"
						+ ((f.wordlist == null) ? "&nbsp;" : htmlEncode(f.wordlist, new StringBuffer()))
						+ "</TD></TR>");
			}
			oWriter.println("</TBODY>");
			oWriter.println("</TABLE>");
			oWriter.println("</DIV>");
			oWriter.println("</TD></TR>");
		}

	}

	/**
	 * Lists reminders owned by other users that reference this notification user, each with a
	 * remove link and its alarm schedule.
	 */
	private static void getRemindersFromOthers(notificationuser nu,
			PrintWriter oWriter, MessageFormat oFormat, ResourceBundle oBundle) {
		List<notuseritem> items = notuseritem.getRemindersReferencingNUser(
				nu.n_user_id);
		// As with filters, rows owned by nu itself are dropped; removeAll is skipped when nothing
		// matched.
		if (!items.isEmpty()) {
			List<notuseritem> remove = new ArrayList<notuseritem>(items.size());
			for (notuseritem i : items)
				if (i.n_user_id == nu.n_user_id)
					remove.add(i);
			if (!remove.isEmpty())
				items.removeAll(remove);
		}
		String showlabel = oFormat
				.format(new String[] { oBundle.getString("OtherReminders") },
						new StringBuffer(), null).toString();

		oWriter.println("<TR><TD>&nbsp;</TD></TR><TR><TH>"
				+ ListReminders.getToggleTag("divOtherReminders", showlabel,
						true, !items.isEmpty())
				+ oBundle.getString("OtherReminders") + "</TH></TR>");
		if (items.isEmpty() == false) {

			oWriter.println("<TR><TD><DIV ID=divOtherReminders>");
			oWriter.println("<TABLE Class=WrappedForm>");
			oWriter.println("<THEAD>");
			oWriter.println("<TR><TH>" + oBundle.getString("Event") + "</TH>"
					+ "<TH>" + oBundle.getString("RemCreatedBy") + "</TH>"
					+ "<TH>" + oBundle.getString("Send") + "</TH>" + "</TR>");
			oWriter.println("</THEAD>");
			oWriter.println("<TBODY>");
			// Owner cache keyed by n_user_id; a notificationuser is only built on a cache miss,
			// unlike the filter section, which builds one on every row.
			HashMap<Integer, User> users = new HashMap<Integer, User>();
			for (notuseritem i : items) {
				Integer skey = i.n_user_id;
				User u = (User) users.get(skey);
				if (u == null) {
					notificationuser italicize = new notificationuser(
							i.n_user_id);
					u = italicize.getUser();
					users.put(skey, u);
				}
				oWriter.println("<TR><TD>");
				MessageFormat oTipForm = new MessageFormat(oBundle
						.getString("RemoveUserFrom"));
				// This link sends cal_item_id and no filter_id, so processRemoveOther treats it as
				// a reminder removal.
				oWriter.println(CSSIcons.getLinkIcon("delete_x",
						"ListReminders.html?integral=1&" + "action=delete"
								+ "&n_user_id=" + i.n_user_id + "&cal_item_id="
								+ i.cal_item_id,
						oTipForm.format(
								new String[] { nu.getEMailAddress(),
										oBundle.getString("Reminder") },
								new StringBuffer(), null).toString(),
						"CSSIconSmall"));

				oWriter.println(htmlEncode(i.description, new StringBuffer()) + "</TD><TD>" + u.toString()
						+ "</TD><TD>");
				// Each alarm instance renders through the bundle on its own line inside the Send
				// cell.
				for (notuseritem.NotifyInstance a : i.getAlarmInstances())
					oWriter.println(a.toString(oBundle) + "<br>");
				oWriter.println("</TD></TR>");
			}
			oWriter.println("</TBODY>");
			oWriter.println("</TABLE>");
			oWriter.println("</DIV></TD></TR>");
		}

	}

	/**
	 * Lists the reminders nu owns, with an edit icon that opens a popup instead of navigating.
	 */
	private static void getRemindersForUser(notificationuser nu,
			PrintWriter oWriter, MessageFormat oFormat, ResourceBundle oBundle,
			boolean bIntegral) {

		List<notuseritem> items;
		String showlabel = oFormat
				.format(new String[] { oBundle.getString("MyReminders") },
						new StringBuffer(), null).toString();
		items = notuseritem.getRemindersByNUser(nu.n_user_id);
		oWriter.println("<TR><TD>&nbsp;</TD></TR><TR><TH>"
				+ ListReminders.getToggleTag("divMyReminders", showlabel, true,
						!items.isEmpty()) + oBundle.getString("MyReminders")
				+ "</TH></TR>");
		if (items.isEmpty() == false) {

			// The div starts hidden, so the list only shows once the toggle is used.
			oWriter.println("<TR><TD><DIV ID=divMyReminders "
					+ "STYLE=\"display: none;\">");
			oWriter.println("<TABLE Class=WrappedForm>");
			oWriter.println("<THEAD>");
			oWriter.println("<TR>" + "<TH>" + oBundle.getString("Event")
					+ "</TH>" + "<TH>" + oBundle.getString("Send") + "</TH>"
					+ "</TR>");
			oWriter.println("</THEAD>");
			oWriter.println("<TBODY>");
			for (notuseritem i : items) {
				// The popup's second argument depends on mode: integral passes a quoted query
				// fragment, e.g. item 7 for n_user_id 5 gives
				// popReminder(7,'1&hash=…&n_user_id=5'); otherwise it passes 0.
				oWriter.println("<TR><TD>"
						+ CSSIcons.getIcon(
								"edit",
								"popReminder(" + i.cal_item_id + ","
										+ ((bIntegral) ? "'1&hash="
												+ nu.cookie + "&n_user_id="
												+ nu.n_user_id + "'" : "0")
										+ ");", oBundle
										.getString("EditReminder"),
								"CSSIconSmall")
						+ htmlEncode(i.description, new StringBuffer()) + "</TD><TD>");

				for (notuseritem.NotifyInstance a : i.getAlarmInstances())
					oWriter.println(a.toString(oBundle) + "<br>");
				oWriter.println("</TD></TR>");
			}
			oWriter.println("</TBODY>");
			oWriter.println("</TABLE>");
			oWriter.println("</DIV></TD></TR>");
		}
	}

	/**
	 * Lists nu's own filters and always ends with an Add Filter form, even when the list is empty.
	 */
	private static void getMyFilters(NULoginParam oParam, PrintWriter oWriter,
			MessageFormat oFormat, ResourceBundle oBundle) {
		String showlabel;
		showlabel = oFormat.format(
				new String[] { oBundle.getString("MyFilters") },
				new StringBuffer(), null).toString();
		Vector<notificationfilter> fis = oParam.nu.getFilterItems();
		oWriter.println("<TR><TD>&nbsp;</TD></TR><TR><TH>"
				+ ListReminders.getToggleTag("divMyFilters", showlabel, false,
						!fis.isEmpty()) + oBundle.getString("MyFilters")
				+ "</TH></TR><TR>" + "<TD>");
		oWriter.println("<DIV ID=divMyFilters>");
		oWriter.println("<TABLE Class=WrappedForm>");
		// Column headers and rows are written only when filters exist; the add-filter row below is
		// written either way.
		if (!fis.isEmpty()) {
			oWriter.println("<THEAD>" + "<TR>" + "<TH SCOPE=COL COLSPAN=2>"
					+ oBundle.getString("Name") + "</TH>"
					+ "<TH SCOPE=COL>" + oBundle.getString("Type") + "</TH>"
					+ "<TH SCOPE=COL>" + oBundle.getString("Search") + "</TH>"
					+ "<TH SCOPE=COL>" + oBundle.getString("Require") + "</TH>"
					+ "</TR>" + "</THEAD>");
			oWriter.println("<TBODY>");
			// Every edit link shares this prefix and only appends its filter_id; the hash and
			// n_user_id carry nu's identity to EditFilter.
			String sUrl = "EditFilter.html?n_user_id=" + oParam.nu.n_user_id
					+ "&amp;hash=" + oParam.nu.cookie
					+ ((oParam.bIntegral) ? "&amp;integral=1" : "")
					+ "&amp;filter_id=";
			MessageFormat oTipForm = new MessageFormat(oBundle
					.getString("EditFilterFor"));
			for (int i = 0; i < fis.size(); i++) {
				notificationfilter fi = (notificationfilter) fis.elementAt(i);
				showlabel = oTipForm.format(new String[] { fi.filtername },
						new StringBuffer(), null).toString();
				// Type, search and require cells look up bundle keys by using the filter's stored
				// codes as array indexes; a code outside an array's bounds throws
				// ArrayIndexOutOfBoundsException.
				oWriter.println("<TR>" + "<TD>"
						+ CSSIcons.getLinkIcon("edit", sUrl + fi.filter_id,
								showlabel, "CSSIconSmall") + "</TD>" + "<TD>"
						+ fi.filtername + "</TD>" + "<TD>"
						+ oBundle
								.getString(notificationfilter.FILTERTYPE_LABELS[fi.filtersettype])
						+ "</TD>" + "<TD>"
						+ oBundle
								.getString(notificationfilter.SEARCHFIELDS_LABELS[fi.searchfields])
						+ "</TD>"
						+ "<TD>"
						+ oBundle
								.getString(notificationfilter.REQUIREWORDS_LABELS[fi.requirewords])
						+ "</TD>" + "</TR>");
			}
		}
		oWriter.println("<TR><TD COLSPAN=5 STYLE=\"text-align: right;\">");
		oWriter.println("<BR>");
		// The new-filter form posts the same identity fields as the edit links, but with -1 as
		// filter_id instead of a stored id.
		oWriter.println("<FORM METHOD=POST ACTION=\"EditFilter.html\">");
		oWriter.println("<INPUT TYPE=HIDDEN NAME=\"n_user_id\" VALUE=\""
				+ oParam.nu.n_user_id + "\">");
		oWriter.println("<INPUT TYPE=HIDDEN NAME=filter_id VALUE=\"-1\">");
		oWriter.println("<INPUT TYPE=HIDDEN NAME=\"hash\" VALUE=\""
				+ oParam.nu.cookie + "\">");
		oWriter.println("<INPUT TYPE=HIDDEN NAME=\"integral\" VALUE=\""
				+ ((oParam.bIntegral) ? "1" : "0") + "\">");
		oWriter.println("<INPUT TYPE=SUBMIT NAME=\"btnSubmit\" VALUE=\""
				+ oBundle.getString("AddFilter") + "\">");
		oWriter.println("</FORM>" + "</TD></TR>");
		oWriter.println("</TBODY></TABLE>" + "</DIV></TD></TR>");
	}

	/**
	 * Builds the full page; sMsg, when not null, is shown in a notice dialog and also suppresses
	 * processing of a delete action.
	 */
	public void doGet(HttpServletRequest oRequest,
			HttpServletResponse oResponse, String sMsg) throws IOException {
		NULoginParam oParam = new NULoginParam();
		// Nothing is written when login fails or yields no user.
		if (loginUser(oRequest, oResponse, oParam)) {

			if (oParam.oUser != null) {
				User oOperator = null;
				// Integral mode requires a logged-in operator; without one the method returns
				// before writing any output.
				if (oParam.bIntegral) {
					oOperator = getUser(oRequest, oResponse);
					if (oOperator == null)
						return;
				}
				Locale oLocale = getNegotiatedLocale(oRequest);
				ResourceBundle oBundle = getResourceBundle(oLocale);
				PrintWriter oWriter = getPrintWriter(oRequest, oResponse);

				setContentType(oResponse);
				setNoCache(oResponse);

				String sHdrFileName = WebApp.getProperty("DefaultHeaderFile");
				// Integral mode, or no configured header file, produces the built-in HTML head and
				// internal header; otherwise the site's configured header file is used.
				if (oParam.bIntegral || (sHdrFileName == null)) {
					oWriter.println(getHtml5Tag(oBundle.getLocale()
							.getLanguage())
							+ getHeadBlock(
									oBundle.getString("RemindersAndNots"),
									getDijitCSS())
							+ getBodyTag("plain"));
					oWriter.println(getInternalHeader(oLocale, oBundle));
					oWriter.println("<BR><BR>");
				} else
					oWriter.println(getHeader(oRequest, sHdrFileName, oLocale,
							oBundle));
				oWriter.println("<SCRIPT TYPE=\"text/javascript\" SRC=\""
						+ "scripts/5.0.1/popWindows.js\"></SCRIPT>");
				oWriter.println(getDijitScriptAMD(oLocale, "dijit/Dialog"));
				oWriter.println(getMessageDialog(sMsg,
						oBundle.getString("Notice")));
				MessageFormat oTipForm = new MessageFormat(oBundle
						.getString("ListFiltersFor"));
				oWriter.println("<TABLE CLASS=FormWrapper>"
						+ "<TR><TH Class=Title>"
						+ oTipForm.format(
								new String[] { oParam.nu.getEMailAddress() },
								new StringBuffer(), null).toString());
				oWriter.println("<DIV Class=IconContainer>");
				// oOperator is non-null here because integral mode returned earlier without one;
				// self-service links appear only when the operator is the listed user and is
				// enabled.
				if (oParam.bIntegral
						&& (oOperator.equals(oParam.oUser) && oOperator
								.isEnabled())) {
					if (oParam.oUser.checkSystemSecurity("tok_EditPrefs"))
						oWriter.println(CSSIcons.getLinkIcon("options", // tipicon
								"ChangePwd.html", oBundle
										.getString("ChangeAddress")));
					oWriter.println(TutorialHelper.getTutorialLink(
							TutorialHelper.Tutorial.NOTIFICATION_REMINDER,
							oBundle));
					oWriter.println(this.getCssHelpLink("ListReminders.htm",
							CSSIcons.ICONSIZE_NORMAL, oBundle));
				} else {

					// Outside that case, links go to the plain calendar and to an address editor
					// authorised by the hash rather than a session.
					oWriter.println(CSSIcons.getLinkIcon("monthcal", // tipicon
							"View.html", oBundle
									.getString("ViewCalendarPlain")));
					oWriter.println(CSSIcons
							.getLinkIcon("options", // tipicon
									"EditRemAddress.html?n_user_id="
											+ oParam.nu.n_user_id + "&amp;hash="
											+ oParam.nu.cookie,
									oBundle.getString("ChangeAddress")));
				}
				oWriter.println("</DIV></TH></TR>" + "<TR><TD>");
				// The delete runs before any section is rendered, so the lists below already
				// reflect the removal.
				if ((sMsg == null)
						&& ("delete".equals(oRequest.getParameter("action")))) {
					oWriter.println(getMessageDialog(processRemoveOther(
							oOperator, oParam, oBundle, oRequest), oBundle
							.getString("Notice")));
				}

				oTipForm = new MessageFormat(oBundle
						.getString("ExpandCollapse"));

				oWriter.println("<TABLE CLASS=Form STYLE=\"border: none;\">");
				// Sections render in this order: own filters, own reminders, others' filters,
				// others' reminders.
				getMyFilters(oParam, oWriter, oTipForm, oBundle);
				getRemindersForUser(oParam.nu, oWriter, oTipForm, oBundle,
						oParam.bIntegral);
				getFiltersFromOthers(oOperator, oParam.nu, oWriter, oTipForm,
						oBundle);
				getRemindersFromOthers(oParam.nu, oWriter, oTipForm, oBundle);
				oWriter.println("</TABLE>");
				// Integral pages get site help and the user menu script; standalone pages get
				// instructions, site help and the optional configured footer.
				if (oParam.bIntegral) {
					String sHtml = getSiteHelp(oRequest, oLocale);
					if ((sHtml != null) && (sHtml.length() > 0))
						oWriter.println("<TR><TD>" + sHtml + "</TD></TR>");
					oWriter.println(UserMenu.getMenuJS(oRequest.getSession(),
							oBundle, oOperator));
				} else {
					oWriter.println("<TR><TD>");
					oWriter.println("<H2>" + oBundle.getString("Instructions")
							+ "</H2>");
					oWriter.println(getInstructions("ListReminders", oLocale,
							oBundle));
					oWriter.println(getSiteHelp(oRequest, oLocale));

					sHdrFileName = WebApp.getProperty("DefaultFooterFile");
					if (sHdrFileName != null)
						oWriter.println(getFooter(sHdrFileName, oLocale,
								oBundle));
					oWriter.println("</TD></TR>");
				}
				oWriter.println("</TABLE>");
				oWriter.println(getSaveMsg(oRequest));

				oWriter.println("</BODY></HTML>");
				oWriter.close();
			}
		}
	}

	/**
	 * Removes nu from another owner's filter or reminder, logs the change, and returns a message
	 * for the notice dialog, or null on success.
	 */
	private String processRemoveOther(User oOperator, NULoginParam oParam,
			ResourceBundle oBundle, HttpServletRequest oRequest) {
		User user = null;
		int nUID;
		int category;

		notificationuser nu = oParam.nu;
		// Without a linked system user, nu is identified under category 32779 by its own
		// n_user_id; otherwise under 32773 by the linked user's id.
		if (nu.user_id == null) {
			category = 32779;
			nUID = nu.n_user_id;
		} else {
			category = 32773;
			user = new User(nu.user_id.intValue());
			nUID = user.user_id;
		}
		// A present filter_id selects a filter (32778); otherwise cal_item_id selects a reminder
		// (32777). A missing or non-numeric id throws NumberFormatException, which is not caught
		// here.
		String s = oRequest.getParameter("filter_id");
		int nRefID = Integer.parseInt(oRequest.getParameter("n_user_id"));
		int item;
		int itemCategory;
		if (s == null) {
			item = Integer.parseInt(oRequest.getParameter("cal_item_id"));
			itemCategory = 32777;
		} else {
			itemCategory = 32778;
			item = Integer.parseInt(s);
		}
		String what = oBundle.getString((itemCategory == 32777) ? "Reminder"
				: "NotificationFilter");
		try {
			int deleted = notificationothers.delete(nRefID, itemCategory, item,
					category, nUID);
			// Zero deleted rows produces the localized failure text with the item kind filled in,
			// e.g. "Reminder".
			if (deleted == 0) {
				MessageFormat oTipForm = new MessageFormat(oBundle
						.getString("FilterReminderRemoveFailed"));
				StringBuffer sb = new StringBuffer(128);
				oTipForm.format(new String[] { what }, sb, null);
				return sb.toString();
			}
			s = "Operator: " + oOperator.toString() + " removed "
					+ nu.getEMailAddress();
			// A successful removal is logged against the item and, when nu has a linked user,
			// against that user too.
			Logger oLogger = new Logger(oOperator, oBundle);
			oLogger.logObjectMessage(itemCategory, item, s);
			if (user != null)
				oLogger.logObjectMessage(
						user,
						"User removed from " + what + " by operator "
								+ oOperator.toString());
			return null;
		} catch (SQLException sqle) {
			return sqle.toString();
		}

	}

	/**
	 * POST is handled exactly like GET, so a delete action works through either method.
	 */
	public void doPost(HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws IOException {
		doGet(oRequest, oResponse, null);
	}
}
