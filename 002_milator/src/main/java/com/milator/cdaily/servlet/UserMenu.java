package com.milator.cdaily.servlet;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.dojo.amd.DijitMenuAMD;
import com.MilaTor.servlet.menu.HVMenuPrivilegeChecker;
import com.MilaTor.servlet.menu.MenuItem;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.menu.HVMPCImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * send back the menu for the currently logged in user. Note that the definition
 * of the menu is specific to the currently logged in user and their permissions
 * in the system.
 * <p>
 * The menu is expected to be loaded with a "script" tag and then inserted into
 * the page via javascript
 * <p>
 * This allows the menu to be cached for each user and then refreshed whenever
 * the menu structure changes for that user or the user's security profile
 * changes.
 */

public class UserMenu extends CalServlet
{

	private static final int MILLISECONDS_SECOND = 1000;

	public static final int MENU_JAVASCRIPT = 1;
	public static final int MENU_HTML = 2;

	private static volatile Long lMenuSuffix = null;

	public static void forceMenuRefresh()
	{
		lMenuSuffix = new Long(System.currentTimeMillis());
	}

	/**
	 * The last modified time stamp is based on the time the current user last
	 * logged in. It's truncated to whole seconds.
	 */
	@Override
	public long getLastModified(HttpServletRequest request)
	{
		if (lMenuSuffix != null)
			return lMenuSuffix;

		HttpSession session = request.getSession(false);
		if (session == null)
			return -1;

		User user = null;

		synchronized (session)
		{
			user = (User) session.getAttribute("oUser");
		}

		if (user == null || user.last_signin == null)
			return -1;

		return (user.last_signin.getTime() / MILLISECONDS_SECOND) * MILLISECONDS_SECOND;

	}

	/**
	 * get the value of the 'menu.js' backing file. This has special processing
	 * if we are in the 508 compliant mode.
	 * 
	 * @param session the current session, caches the 508 menu
	 * @param res the resource bundle for the current user
	 * @param user the current user, may be null
	 * @return the HTML to place in the page, empty without a user
	 */
	public static String getMenuJS(HttpSession session,
	                               ResourceBundle res,
	                               User user)
	{
		StringBuilder jsMenu = new StringBuilder(256);

		if (user != null)
		{
			//
			// are we in 508 mode
			//
			if (user.isPrefSet(8192))
			{
				String menuString = (String) session.getAttribute("508Menu");

				if (menuString == null)
				{
					menuString = generateMenu(user, res, session.getServletContext(), MENU_HTML);
					session.setAttribute("508Menu", menuString);
				}
				jsMenu.append("<DIV CLASS=ControlCell>").append(menuString).append("</DIV>");

			} // \508
			else
			{
				jsMenu.append("<div style=\"z-index: 1;\" class=plain ID=DojoMenuDiv></div>");

				jsMenu.append(
				              "<div style=\"position: absolute; top: 0; z-index: 2; right:0;\" Class=plain ID=DojoRightMenuDiv></div>");

				jsMenu.append("<script type=\"text/javascript\" src=\"scripts/5.0.1/users/")
				      .append(user.user_id);

				if (lMenuSuffix != null)
					jsMenu.append('-').append(lMenuSuffix);

				jsMenu.append(".js\"></script>\n");
			}

		}

		return jsMenu.toString();

	}

	/**
	 * processes the GET requests to refresh the menu, sending back the menu
	 * for the current user's permissions as javascript.
	 */

	@Override
	public void doGet(HttpServletRequest request,
	                  HttpServletResponse response) throws IOException
	{
		//
		// get the incoming user
		//
		User user = getUser(request, response);

		//
		// if we don't have a valid user bail.
		//
		if (user == null)
			return;

		ByteArrayOutputStream oBuffer = new ByteArrayOutputStream(4096);

		// get the locale and resource bundle

		Locale loc = getNegotiatedLocale(request);

		ResourceBundle res = getResourceBundle(loc);

		//
		// Disable client-side caching
		//
		response.setDateHeader("Expires", 0);

		// Open the Writer

		PrintWriter out = new PrintWriter(new OutputStreamWriter(oBuffer, "UTF-8"), false);

		out.print(generateMenu(user, res, getServletContext(), MENU_JAVASCRIPT));

		out.close();

		//
		// Send the data back
		//
		response.setContentType("text/javascript; charset=UTF-8");
		response.setContentLength(oBuffer.size());
		ServletOutputStream oOutput = response.getOutputStream();
		oOutput.write(oBuffer.toByteArray());

	}

	/**
	 * 
	 *  generate the top level menu for the current user.
	 *  
	 * @param user the user being logged in.
	 * @param res the resource bundle for the current user.
	 * @param context the servlet context used to find a custom menu file.
	 * @param dType MENU_JAVASCRIPT or MENU_HTML
	 * @return the generated menu
	 */
	static public String generateMenu(User user,
	                                  ResourceBundle res,
	                                  ServletContext context,
	                                  int dType)
	{
		// Create the top level in case we have a custom top menu.
		MenuItem topNav = new MenuItem(null, null);
		MenuItem item, item2, calMenu = null;

		//
		// check the licensing model.
		//

		// current scheme.
		boolean peek_flag = !WebApp.getLicensingModel().isLicensed();
		boolean config = user.checkSystemSecurity("tok_EditConfig");

		// current licensing scheme.
		AbstractLicensingModel licensingmodel = WebApp.getLicensingModel();

		boolean compflag = WebApp.isComponentLicensing();

		boolean resources = !WebApp.getBooleanProperty("DisableResources")
		                            && vobjectusers.checkTokenForAnyInstance(user.user_id, 32771,
		                                                                     "tok_View");
		boolean calendars = vobjectusers.checkTokenForAnyInstance(user.user_id, 32768,
		                                                          "tok_View");
		boolean itemtypes = vobjectusers.checkTokenForAnyInstance(user.user_id, 32772,
		                                                          "tok_View");

		//
		//////////////////////////
		//
		// Item zero
		// Add the quick view button at the top level.
		String sHTML = CSSIcons.getLinkIcon("monthcal", null, res.getString("ViewCalendarPlain"))
		                       .setSize("CSSIconMedium").setReverse().toString();

		item = new MenuItem(sHTML.replaceAll("\"", ((dType == MENU_JAVASCRIPT) ? "\\\\\"" : "\\\"")), "View.html");

		item.setAttribute("id", "IDCDViewCalendarPad");
		item.setTooltip(res.getString("ViewCalendarPlain"));

		topNav.addChild(item);

		//
		// Add the quick add module if the user can use any calendar.
		//
		//
		if (objectsecurity.doesUserHaveTokenForAnyInstance(user.user_id, 32768, "tok_Use"))
		{

			sHTML = CSSIcons.getLinkIcon("new", null, res.getString("AddEvent")).setReverse().setSize("CSSIconMedium")
			                .toString();
			item = new MenuItem(sHTML.replaceAll("\"", ((dType == MENU_JAVASCRIPT) ? "\\\\\"" : "\\\"")), "EditItem.html");
			item.setAttribute("id", "IDCDAddEvent");

			topNav.addChild(item);
		}
		//
		////////////////////////////////////

		//
		//////////////////////////
		//
		// First big menu item. Home/Welcome
		//
		item = new MenuItem(res.getString("Home"), "Welcome.html");
		topNav.addChild(item);

		// *** start of view menu
		item = new MenuItem(res.getString("View"), null);
		topNav.addChild(item);
		MenuItem itemListMenu = new MenuItem(res.getString("ListEvents"), null);

		// sub menu for calendar view.
		if (calendars)
		{
			calMenu = new MenuItem(res.getString("Calendars"), "View.html?integral=1");
			MenuItem item3 = new MenuItem(res.getString("ListByCalendar"), "View.html?integral=1");
			calMenu.addChild(item3);
			item.addChild(calMenu);

			item3 = new MenuItem(res.getString("ListByCalendar"), "ViewList.html?integral=1");
			itemListMenu.addChild(item3);
		}

		//
		// Resources unless DisableResources is set and the user can view
		// them.
		//
		if (resources)
		{
			item2 = new MenuItem(res.getString("Resources"), "ViewPlanner.html?resource_type_id=0&integral=1");
			item.addChild(item2);

			// add the resources menu item.
			if (calMenu != null)
			{
				item2 = new MenuItem(res.getString("ListByResource"), "View.html?integral=1&resource_type_id=0");
				calMenu.addChild(item2);
			}

			// note no need to check for resources here as the item doesn't
			// appear if we didn't have resources.
			item2 = new MenuItem(res.getString("ListByResource"), "ViewList.html?integral=1&resource_type_id=0");
			itemListMenu.addChild(item2);
		}

		item2 = new MenuItem(res.getString("ListByLocation"), "ViewList.html?integral=1&location_id=0");
		itemListMenu.addChild(item2);

		item2 = new MenuItem(res.getString("ListByType"), "ViewList.html?integral=1&item_type_id=0");
		itemListMenu.addChild(item2);

		// do by location list.
		if (calMenu != null)
		{
			item2 = new MenuItem(res.getString("ListByLocation"), "View.html?integral=1&location_id=0");
			calMenu.addChild(item2);

			// do by item type list.
			item2 = new MenuItem(res.getString("ListByType"), "View.html?integral=1&item_type_id=0");
			calMenu.addChild(item2);
		}

		item.addChild(itemListMenu);

		// planner view, one level deeper.
		if (licensingmodel.isFeatureEnabled(Feature.PLANNER_VIEW))
		{
			item2 = new MenuItem(res.getString("PlannerView"), null);
			item.addChild(item2);

			// do the same submenu
			if (calendars)
			{
				item2.addChild(new MenuItem(res.getString("ListByCalendar"), "ViewPlanner.html?integral=1"));
				item2.addChild(new MenuItem(res.getString("ListByLocation"), "ViewPlanner.html?integral=1&location_id=0"));
			}

			if (resources)
			{
				item2.addChild(
				               new MenuItem(res.getString("ListByResource"), "ViewPlanner.html?integral=1&resource_type_id=0"));
			}

			item2.addChild(new MenuItem(res.getString("ListByType"), "ViewPlanner.html?integral=1&item_type_id=0"));

		}

		if (calendars)
		{
			item.addChild(new MenuItem(res.getString("YearNavigation"), "ViewYear.html?integral=1"));
		}

		item.addSeparator();

		item2 = new MenuItem(res.getString("UsageReport"), "PivotTable.html");
		item.addChild(item2);

		//
		// search options only if policy is any resources check
		//
		item2 = new MenuItem(res.getString("Search"), WebApp.getSearchPage() + "?integral=1");

		if (WebApp.getSearchType() == 0)
		{
			if (calendars)
			{
				item2.addChild(new MenuItem(res.getString("SearchOptionsCal"),
				                            WebApp.getSearchPage() + "?calendar_id=0&integral=1"));
			}

			if (resources)
			{
				item2.addChild(new MenuItem(res.getString("SearchOptionsRes"),
				                            WebApp.getSearchPage() + "?resource_type_id=0&integral=1"));
			}

			if (itemtypes)
			{
				item2.addChild(new MenuItem(res.getString("SearchOptionsItem"),
				                            WebApp.getSearchPage() + "?item_type_id=0&integral=1"));
			}

		}

		item.addChild(item2);

		item.addSeparator();
		item.addChild(new MenuItem(res.getString("Logout"), "login.html?action=LOGOUT"));

		//
		// edit menu.
		//
		item = new MenuItem(res.getString("Edit"), null);

		// id of the edit menu pad, referenced by its children.
		item.setAttribute("id", "IDcdEditMenuPad");

		if (user.checkSecurity(32768, -1, "tok_Add")
		                || vobjectusers.checkTokenForAnyInstance(user.user_id, 32768,
		                                                         "tok_Edit"))
		{
			item.addChild(new MenuItem(res.getString("Calendars"), "ListCals.html"));
		}
		if (user.checkSecurity(32784, -1, "tok_Add")
		                || vobjectusers.checkTokenForAnyInstance(user.user_id, 32784,
		                                                         "tok_Edit"))
		{
			item.addChild(new MenuItem(res.getString("Locations"), "EditLocation.html"));
		}

		// if resources are enabled show the resources sub menu.
		if (!WebApp.getBooleanProperty("DisableResources"))
		{
			if (user.checkSecurity(32771, -1, "tok_Add")
			                || vobjectusers.checkTokenForAnyInstance(user.user_id, 32771,
			                                                         "tok_Edit"))
			{
				MenuItem innerItem = new MenuItem(res.getString("Resources"), "ListResources.html");
				innerItem.setAttribute("id", "IDcdResourcesMenuItem");
				innerItem.setAttribute("data-parent-menu-pad", "IDcdEditMenuPad");
				item.addChild(innerItem);
			}

			if (user.checkSecurity(32776, -1, "tok_Add")
			                || vobjectusers.checkTokenForAnyInstance(user.user_id,
			                                                         32776, "tok_Edit"))
			{
				MenuItem innerItem = new MenuItem(res.getString("ResourceGroups"),
				                                  "ListResourceGroups.html");
				item.addChild(innerItem);
			}

			if (user.checkSecurity(32770, -1, "tok_Add")
			                || vobjectusers.checkTokenForAnyInstance(user.user_id,
			                                                         32770, "tok_Edit"))
			{
				MenuItem innerItem = new MenuItem(res.getString("ResourceTypes"),
				                                  "ListResourceTypes.html");
				item.addChild(innerItem);
			}
		}

		if (user.checkSecurity(32772, -1, "tok_Add")
		                || vobjectusers.checkTokenForAnyInstance(user.user_id, 32772,
		                                                         "tok_Edit"))
		{
			MenuItem innerItem = new MenuItem(res.getString("ItemTypes"), "ListTypes.html");
			item.addChild(innerItem);
		}

		if (user.checkSecurity(32783, -1, "tok_Add")
		                || vobjectusers.checkTokenForAnyInstance(user.user_id, 32783,
		                                                         "tok_Edit"))
		{
			item.addChild(new MenuItem(res.getString("SocialMedia"), "EditMediaAccount.html"));
		}

		// if we have security for adding media accounts, we also have it for
		// ticketing accounts.

		if (user.checkSecurity(32783, -1, "tok_Add"))
		{
			item.addChild(new MenuItem(res.getString("TicketingAccounts"), "EditTicketingAccount.html"));
		}

		// if we have children then add the menu to the top level.
		if (item.hasChildren())
			topNav.addChild(item);

		//
		//////////////////////////
		//
		// Main menu
		//
		// add a new item for approvals.
		//

		if (!WebApp.getBooleanProperty("ApproverMinimalism") || isUserApprover(user))
		{

			item = new MenuItem(res.getString("Approvals"), (licensingmodel.isFeatureEnabled(Feature.RESOURCES))
			                ? null
			                : "ApproveItems.html");
			if (licensingmodel.isFeatureEnabled(Feature.RESOURCES))
			{
				item.addChild(new MenuItem(res.getString("Events"), "ApproveItems.html"));
				item.addChild(new MenuItem(res.getString("Resources"), "ApproveResources.html"));
			}
			topNav.addChild(item);
		}

		//
		//////////////////////////
		//
		// System menu.
		//

		item = new MenuItem(res.getString("System"), null);

		// are we superuser or engineer.
		boolean test = WebApp.isSupport(user);

		boolean sysconfig = (test || licensingmodel.isFeatureEnabled(Feature.CONFIG_SECURITY, user));

		// add the feature manager item.
		if (compflag && (config || test))
		{
			item.addChild(new MenuItem(res.getString("FeatureManager"), "ComponentLicensedFeature.html"));
		}

		if (sysconfig || compflag)
		{
			MenuItem item2sub = new MenuItem(res.getString("Security"), null);

			if (user.getCanEditUsers()
			                || user.checkSecurity(32773, -1, "tok_Add")
			                || vobjectusers.checkTokenForAnyInstance(user.user_id, "Users",
			                                                         "tok_ManageSecurity"))
			{
				item2sub.addChild(new MenuItem(res.getString("Users"), "ListUsers.html"));
			}

			if (user.checkSecurity(32774, -1, "tok_Edit")
			                || user.checkSecurity(32774, -1, "tok_Add")
			                || vobjectusers.checkTokenForAnyInstance(user.user_id,
			                                                         32774, "tok_ManageSecurity"))
			{
				item2sub.addChild(new MenuItem(res.getString("UserGroups"), "ListUserGroups.html"));
			}

			if (item2sub.hasChildren())
				item2sub.addSeparator();

			if (sysconfig && user.getCanEditSysconfig())
			{
				item2sub.addChild(new MenuItem(res.getString("Options"), "BootStrapConfig.html?tabNo=8"));
			}

			if (sysconfig && vobjectusers.checkTokenForAnyInstance(user.user_id, -1, "tok_ManageSecurity"))
				item2sub.addChild(new MenuItem(res.getString("ManageSecurityWizard"), "ManageSecurityWizard.html"));

			if (sysconfig && user.checkSystemSecurity("tok_PermissionFixup"))
			{
				item2sub.addChild(new MenuItem(res.getString("MakeSuperUser"), "MakeAllPowerful.html"));
				item2sub.addChild(new MenuItem(res.getString("RepairSecurity"), "RepairSecurity.html"));
			}
			//
			// Also add a menu item here for the public check and create view
			// group if not exists.
			if (user.getCanEditSysconfig())
			{
				item2sub.addChild(new MenuItem(res.getString("SetupPublicView"), "SetupPublicView.html"));
			}

			// don't add if we don't have children...
			if (item2sub.hasChildren())
				item.addChild(item2sub);
		}

		//
		// transfer files function is a feature.
		//

		if (licensingmodel.isFeatureAvailable(Feature.TRANSFER_FILES) && user.checkSystemSecurity("tok_FileTransfer"))
			item.addChild(new MenuItem(res.getString("TransferFiles"), "FileTransfer.html"));

		// MUST HAVE SYSCONFIG TO GET TO THE CONFIGURATION
		if (user.getCanEditSysconfig())
		{
			MenuItem item2sub = new MenuItem(res.getString("Configuration"), null);
			int i;
			for (i = 0; i < BootStrapConfig.CONFIG_OPTIONS.length; i++)
			{
				// for "outline mode" separator.
				if (i == 1 && item2sub.hasChildren())
					item2sub.addSeparator();

				if (i == 2 && compflag)
				{
					//
					// with component licensing the license tab goes to the
					// feature manager.
					item2 = new MenuItem(res.getString(BootStrapConfig.CONFIG_OPTIONS[i]),
					                     "ComponentLicensedFeature.html?feature=" + Feature.VIEW_LICENSE);
				}

				else if (BootStrapConfig.CONFIG_FEATURES[i] == null
				                 || licensingmodel.isFeatureAvailable(BootStrapConfig.CONFIG_FEATURES[i]) || test)
				{
					item2 = new MenuItem(res.getString(BootStrapConfig.CONFIG_OPTIONS[i]),
					                     "BootStrapConfig.html?tabNo=" + i);
				}

				else if (compflag && Feature.RESOURCES.equals(BootStrapConfig.CONFIG_FEATURES[i]))
				{
					// must show resources even if not there so the user
					// sees they may buy resources.
					item2 = new MenuItem(res.getString(BootStrapConfig.CONFIG_OPTIONS[i]),
					                     "BootStrapConfig.html?tabNo=" + i);
				}

				else if (compflag)
				{
					// offer the feature through the feature manager
					item2 = new MenuItem(res.getString(BootStrapConfig.CONFIG_OPTIONS[i]),
					                     "ComponentLicensedFeature.html?feature=" + BootStrapConfig.CONFIG_FEATURES[i]);
				}
				else
					// doesn't appear so null out.
					item2 = null;

				if (item2 != null)
				{
					item2sub.addChild(item2);

					//
					// integration with public users to customize the
					// header of the public pages.
					//
					if (i == 1)
					{
						if (WebApp.getPublicUser(null) != null)
						{
							item2sub.addChild(new MenuItem("-" + res.getString("ChangeHeader"), "ChangeHeader.html"));
						}

						//
						// change header internal.
						//
						if (licensingmodel.isFeatureEnabled(Feature.INTERNAL_HEADER)
						                || compflag)
						{
							item2sub.addChild(
							                  new MenuItem("-" + res.getString("InternalHeader"),
							                               "InternalCustomHeader.html"));

						}

						item2sub.addChild(
						                  new MenuItem("-" + res.getString("ChangeCSS"), "CSSWizard.html"));

						item2sub.addSeparator();

					}

				}

			}

			item.addChild(item2sub);

			// add the vhost mapping item.
			if (licensingmodel.isFeatureAvailable(Feature.VIRTUAL_HOST_MAPPING)
			                || (config && compflag))
				item.addChild(
				              new MenuItem(res.getString("VirtualHostMapping"), "VirtualHostMapping.html"));

			// add the direct access to the log
			item.addChild(new MenuItem(res.getString("AuditTrail"), "ViewLogEntries.html"));

		} // finish config

		//
		// Section on finding styles, a coded check.
		//
		if (!WebApp.getBooleanProperty("TieItemStyleToItemType", false))
		{
			if (user.checkSystemSecurity("tok_ManageItemStyles"))
				item.addChild(new MenuItem(res.getString("ItemStyleSetup"), "StyleSetup.html"));
		}

		if (item.hasChildren())
			topNav.addChild(item);

		//
		// special menu stuff depending on the features selected
		//

		try
		{

			String sFile = WebApp.getProperty("CustomMenuFile");
			if (sFile != null && sFile.length() > 0)
			{
				// the custom menu file lives in the language subdirectory.
				//

				InputStream instream = context.getResourceAsStream(
				                                                   "/custom/"
				                                                                   + res.getLocale().getLanguage()
				                                                                   + "/" + sFile);

				if (instream != null)
				{

					MenuItem menuItem = createFromFile(instream, user);
					if (menuItem != null)
					{
						topNav.addChild(menuItem);
					}
				} // instream is not null

			}

		} // end of try block
		catch (IOException e)
		{
			new Logger(user, res).logBoth("UserMenu.generateMenu()", e);
		}

		////////////////////////////////////////////////
		// Explicit elements
		//
		// Lets start the right menu pane here.
		//
		MenuItem rightNav = new MenuItem(null, null);

		//
		// do the options menu here - user centered options.
		// build the options submenu

		sHTML = CSSIcons.getLinkIcon("options", null, res.getString("Options")).setSize("CSSIconMedium").setReverse()
		                .toString();
		item2 = new MenuItem(sHTML.replaceAll("\"", ((dType == MENU_JAVASCRIPT) ? "\\\\\"" : "\\\"")), null);

		if (user.checkSecurity(32775, -1, "tok_EditPrefs"))
		{
			item2.addChild(new MenuItem(res.getString("Preferences"), "ChangePwd.html"));
		}

		if (user.checkSystemSecurity("tok_CreateReminders"))
		{
			item2.addChild(new MenuItem(res.getString("RemindersAndNots"), "ListReminders.html?integral=1"));
		}

		if (item2.hasChildren())
			rightNav.addChild(item2);

		//
		// Add the tools menu here. Grab the download button to create an export
		// submenu, followed by the bulk add button and purge db button if we
		// have the rights.
		//
		sHTML = CSSIcons.getLinkIcon("toolbox", null, res.getString("Tools")).setSize("CSSIconMedium").setReverse()
		                .toString();
		// build the options submenu
		item2 = new MenuItem(sHTML.replaceAll("\"", ((dType == MENU_JAVASCRIPT) ? "\\\\\"" : "\\\"")), null);

		// id of the tools menu pad, referenced by its children.
		item2.setAttribute("id", "IDCDToolsMenuPad");

		//
		// do export menu item
		//
		// build the options submenu

		item = new MenuItem(res.getString("Export"), null);
		if (licensingmodel.isFeatureEnabled(Feature.CSV_EXPORT))
			item.addChild(new MenuItem(res.getString("CsvExportTitle"), "CSVProcessor.html?integral=1"));

		item.addChild(new MenuItem(res.getString("ICalExportTitle"), "iCal.html?integral=1"));

		if (licensingmodel.isFeatureEnabled(Feature.CSV_EXPORT))
		{
			item.addChild(new MenuItem(res.getString("JSONExportTitle"), "jsonp.html?integral=1"));
			item.addChild(new MenuItem(res.getString("RSSExportTitle"), "RSS.html?integral=1"));
		}

		//
		// direct navigation to the bootstrap configuration page.
		//
		if (user.getCanEditSysconfig())
		{
			item.addSeparator();
			item.addChild(new MenuItem(res.getString("Options"), "BootStrapConfig.html?tabNo=6"));
		}

		if (item.hasChildren())
			item2.addChild(item);

		//
		// do import menu item too!
		//
		if (user.checkSystemSecurity("tok_BulkException"))
		{
			item = new MenuItem(res.getString("Import"), "Import.html");
			item.setAttribute("id", "IDCDToolsImportMenuPad");
			item.setAttribute("data-parent-menu-pad", "IDCDToolsMenuPad");
			item2.addChild(item);

		}

		if (user.checkSystemSecurity("tok_BulkException"))
			item2.addChild(new MenuItem(res.getString("BulkAdd"), "BulkExceptionAdd.html"));

		// add the purge db submenu.
		if (user.getCanUserPurgeDB())
			item2.addChild(new MenuItem(res.getString("PurgeDB"), "PurgeDb.html"));

		// also shown with component licensing.
		if ((licensingmodel.isFeatureEnabled(Feature.CUSTOM_FIELDS) || compflag)
		                && user.checkSystemSecurity("tok_CustomFieldDef"))
			item2.addChild(new MenuItem(res.getString("EditXMLDef"), "ListXMLDocs.html"));

		//
		// user notify feature.
		//
		// add the user mailing list "sender".
		if (licensingmodel.isFeatureEnabled(Feature.USER_NOTIFICATIONS)
		                && user.checkSystemSecurity("tok_ManageReminders"))
		{
			item2.addChild(new MenuItem(res.getString("ManageReminders"), "ManageReminders.html"));
		}
		else if (compflag && user.checkSystemSecurity("tok_ManageReminders"))
		{
			// with component licensing the item is always shown.
			item2.addChild(new MenuItem(res.getString("ManageReminders"), "ManageReminders.html"));

		}

		// add this item if we have children.
		if (item2.hasChildren())
			rightNav.addChild(item2);

		//
		//////////////////////////
		//
		// Help menu.
		//
		// finish up with an "about the developers link"
		sHTML = CSSIcons.getLinkIcon("help", null, res.getString("Help")).setSize("CSSIconMedium").setReverse()
		                .toString();
		item = new MenuItem(sHTML.replaceAll("\"", ((dType == MENU_JAVASCRIPT) ? "\\\\\"" : "\\\"")), null);
		item.setAttribute("id", "IDCDHelpMenuPad").setTooltip(res.getString("Help"));

		// hosted installs offer buying within 30 days of expiration.
		if (WebApp.isHosted())
		{
			String sExpireDate = WebApp.getProperty("LicenseExpirationDate");
			if (sExpireDate != null)
			{
				SaneDate sNow, sExpire;

				sNow = new SaneDate(WebApp.getTimeZone(), res.getLocale());

				try
				{
					sExpire = new SaneDate(sExpireDate, 10);
				}
				catch (InvalidDateException e)
				{
					WebApp.log("Getting Expiration Date=[" + sExpireDate + "]", e);
					sExpire = new SaneDate(2440588);
				}

				peek_flag |= ((sExpire.getJulianDate() - sNow.getJulianDate()) <= 30);
			}
		}
		//
		// Add a property check
		else
			peek_flag |= WebApp.getProperty("LicenseExpirationDate") != null;

		if (peek_flag)
		{
			if (compflag)
			{
				item.addChild(new MenuItem(res.getString("BuyOnline"), "ComponentLicensedFeature.html"));
			}
			else
			{
				// if hosted point at the hosting pricing page.
				item.addChild(new MenuItem(res.getString("BuyOnline"),
				                           WebApp.isHosted() ? "http://www.vendor.example/hosting/pricing.var"
				                                           : "http://www.vendor.example/priceconnect.var"));
				item.addChild(new MenuItem(res.getString("OrderForm"), "http://www.vendor.example/OrderForm.pdf"));

			}

			// add sep
			item.addSeparator();

		}

		//
		// manual pages open in a new window.
		//
		String sPrefix = "javascript:window.open('manual/en/";
		String sSuffix = "','HELP_'+(new Date().getTime()));";

		item.addChild(new MenuItem(res.getString("Contents"), sPrefix + "index.html" + sSuffix));
		item.addChild(new MenuItem(res.getString("Tutorials"), sPrefix + "Tutorials.html" + sSuffix));
		item.addChild(new MenuItem(res.getString("FAQPad"), sPrefix + "FAQ.html" + sSuffix));

		item.addSeparator();

		item.addChild(new MenuItem(res.getString("ChangeLog"), "CHANGELOG.html"));
		Properties branding = WebApp.getBrandingProperties();
		item.addChild(new MenuItem(branding.getProperty("ProductPageName"), branding.getProperty("ProductPage")));

		item.addChild(new MenuItem(res.getString("TechnicalSupport"), "TechSupport.html"));

		item.addSeparator();
		item.addChild(new MenuItem(res.getString("About"), "Welcome.html"));

		// add to the right nav.
		rightNav.addChild(item);

		//
		//////////////////////////
		//
		// output the menu into the structured menu format.
		//
		// pass the end menu item to the menu itself.
		//
		StringBuffer sMenu = new StringBuffer(4096);
		if (dType == MENU_JAVASCRIPT)
		{
			sMenu.append(DijitMenuAMD.generateMenu(topNav, "DojoMenuDiv"));
			sMenu.append(DijitMenuAMD.generateMenu(rightNav, "DojoRightMenuDiv"));
		}
		else
		{
			sMenu.append(topNav.generateHtmlMenu());
			sMenu.append(rightNav.generateHtmlMenu());
		}

		return sMenu.toString();
	}

	//
	// true if the user may approve calendar events or resources.
	//
	private static boolean isUserApprover(User user)
	{
		return vobjectusers.checkTokenForAnyInstance(user.user_id, "Calendar", "tok_Approve")
		                || vobjectusers.checkTokenForAnyInstance(user.user_id, "Resources",
		                                                         "tok_Approve");
	}

	/**
	 * overall method to create a menu item (and its children).
	 * 
	 * @param prop the menu properties
	 * @param numBase the suffix appended to "menu" to form the key
	 * @param m checks the security constraints
	 * @return the menu item, or null if its constraint fails
	 */
	private static MenuItem createFromProperties(Properties prop,
	                                             String numBase,
	                                             HVMenuPrivilegeChecker m)
	{

		String key = "menu" + numBase;

		// does this meet the security criteria if we have them.
		String sSecurityConstraint = prop.getProperty(key + ".SecurityConstraint");
		if (sSecurityConstraint != null)
		{
			if (!m.checkConstraint(sSecurityConstraint))
				return null;
		}

		// get the child count.
		String sMenuCount = prop.getProperty(key + ".childCount", null);

		// get the menu level information and children information
		String sURL = prop.getProperty(key + ".URL", null);
		String sCaption = prop.getProperty(key + ".caption", null);

		MenuItem theMenu = new MenuItem(sCaption, sURL);

		// check children. note the menu may still contain no submenu items.
		if (sMenuCount != null && !"0".equals(sMenuCount))
		{
			// we are greater than zero add the child items
			int nCount = Integer.parseInt(sMenuCount);
			for (int i = 1; i <= nCount; i++)
			{

				// get the child information and decide whether to
				// add this item or not?

				String sSubMenuCount = prop.getProperty(key + ".item" + i + ".childCount");
				String sSubURL = prop.getProperty(key + ".item" + i + ".URL");
				String sSubCaption = prop.getProperty(key + ".item" + i + ".caption");
				String sSubSecurityConstraint = prop.getProperty(key + ".item" + i + ".SecurityConstraint");

				if (sSubSecurityConstraint == null || m.checkConstraint(sSubSecurityConstraint))
				{
					//
					// a child without children is a plain item, otherwise
					// the child is built from the "menu_" + i keys.
					//
					if (sSubMenuCount == null || "0".equals(sSubMenuCount))
					{
						theMenu.addChild(new MenuItem(sSubCaption, sSubURL));
					}
					else
					{
						// copy the child count into the key + "_" + i keys
						// and recurse.
						prop.setProperty(key + "_" + i + ".childCount", sSubMenuCount);

						MenuItem subMenu = createFromProperties(prop, numBase + "_" + i, m);
						if (subMenu != null)
						{
							theMenu.addChild(subMenu);
						}

					}
				}

			}// for each child item

		}

		return theMenu;

	}

	/**
	 * main method to create a menu item from a properties file.
	 * <p>
	 * The top level item is read from menu.caption, menu.URL,
	 * menu.childCount and menu.SecurityConstraint. Child N is read from
	 * menu.itemN.caption, menu.itemN.URL, menu.itemN.childCount and
	 * menu.itemN.SecurityConstraint; a child with its own children is read
	 * from the menu_N keys.
	 * 
	 * @param streamMenu the properties file
	 * @param user the current user
	 * @return the menu item, or null if its constraint fails
	 * @throws IOException if the file can't be read
	 */
	private static MenuItem createFromFile(InputStream streamMenu,
	                                       User user) throws IOException
	{

		Properties prop = new Properties();

		prop.load(streamMenu);

		return createFromProperties(prop, "", new HVMPCImpl(user));
	}

}
