/*
 * Builds a Javascript string that, inside a Dojo AMD require callback, creates a dijit menu bar
 * from a MenuItem tree and places it at a target element. generateMenu writes the setup and walks
 * the top-level children, sending leaves to drawMenuItem and items with children to drawSubMenu,
 * which recurses. The emitted script shares the variables pMenu, pParentMenu and aParents: pMenu
 * is the menu currently being filled, and each submenu saves it on the aParents stack and restores
 * it when done.
 */
package com.MilaTor.servlet.dojo.amd;

import com.MilaTor.servlet.menu.MenuItem;

import java.util.Map;

/**
 * The DijitMenuAMD class handles transforming a menu item tree into the Javascript that builds a dijit menu bar.
 * <p>
 * The DijitMenuAMD object also hadnles the setup for the dependencies for the different parts of the system. This is part of the new
 * AMD subsystems within Dojo to handle the the requires on programming that does the setup and functions.
 * </p>
 */
public class DijitMenuAMD
{
	/**
	 * Appends one addChild call on the script's current pMenu; level 0 picks the bar item class
	 * and deeper levels the plain menu item.
	 */
	private static void drawMenuItem(final MenuItem item, final StringBuilder buf, final int iLevel) {
		if (item.isSeparator()) {
			buf.append("\npMenu.addChild(new dijit.MenuSeparator());");
			return;
		}
		buf.append("\npMenu.addChild(new dijit.");
		if (iLevel == 0) {
			buf.append("MenuBarItem");
		} else {
			buf.append("MenuItem");
		}
		buf.append("({ \"label\" : \"").append(item.getTitle()).append("\"");
		if (item.getTooltip() != null) {
			buf.append(", \"title\" : \"").append(item.getTooltip()).append("\"");
		}
		if (item.getCSSClass() != null) {
			buf.append(", \"class\" : \"").append(item.getCSSClass()).append('"');
		}
		// Each extra attribute becomes another quoted string property after class.
		for (Map.Entry<String, String> mapA : item.getAttributes().entrySet()) {
			buf.append(", \"").append(mapA.getKey()).append("\" : \"").append(mapA.getValue()).append('"');
		}
		if (item.getTarget() != null) {
			if (item.getTarget().startsWith("javascript:")) {
				// 11 is the length of "javascript:", so the rest becomes the handler body;
				// "javascript:doX()" yields function() {doX();}.
				buf.append(", \"onClick\" : function() {").append(item.getTarget().substring(11)).append(";}");
			} else {
				buf.append(", \"onClick\" : function() {window.location=\"").append(item.getTarget()).append("\";}");
			}
		}
		buf.append("}));");
	}

	private static void drawSubMenu(final MenuItem item, final StringBuilder buf, final int iLevel) {
		// The current pMenu is pushed before being replaced, so the pop after the children
		// restores it; pParentMenu receives the popup item.
		buf.append("\naParents.push(pMenu);\npParentMenu=pMenu;\npMenu=new dijit.Menu({");
		if (item.getTarget() != null) {
			// Here the target is always wrapped as a window.location assignment; no "javascript:"
			// prefix is checked.
			buf.append("\"onClick\" : function() { window.location=\"").append(item.getTarget()).append("\";}");
		}
		buf.append("});\npParentMenu.addChild(new dijit.");
		if (iLevel == 0) {
			buf.append("PopupMenuBarItem");
		} else {
			buf.append("PopupMenuItem");
		}
		buf.append("({ \"label\" : \"").append(item.getTitle()).append("\", \"popup\" : pMenu");
		if (item.getTooltip() != null) {
			buf.append(", \"title\" : \"").append(item.getTooltip()).append("\"");
		}
		for (Map.Entry<String, String> mapA : item.getAttributes().entrySet()) {
			buf.append(", \"").append(mapA.getKey()).append("\" : \"").append(mapA.getValue()).append('"');
		}
		buf.append("}));");
		for (MenuItem child : item.getChildren()) {
			if (child.hasChildren()) {
				drawSubMenu(child, buf, iLevel + 1);
			} else {
				drawMenuItem(child, buf, iLevel + 1);
			}
		}
		// Restores the enclosing menu so later siblings are added to it, not to this submenu.
		buf.append("\npMenu=aParents.pop();");
	}

	public static String generateMenu(final MenuItem menu, final String target) {
		StringBuilder buf = new StringBuilder(1024);
		if (AMDDependencyMonitor.trackDependencies()) {
			// Quotes are stripped and the list split, registering names such as dijit/Menu.
			AMDDependencyMonitor.addDependencies(("\"dijit/Menu\",\"dijit/MenuItem\",\"dijit/MenuBar\",\"dijit/MenuBarItem\",\"dijit/PopupMenuItem\",\"dijit/PopupMenuBarItem\",\"dijit/MenuSeparator\"").replaceAll("\"", "")
					.split(","));
		}
		buf.append("\nrequire([").append("\"dijit/Menu\",\"dijit/MenuItem\",\"dijit/MenuBar\",\"dijit/MenuBarItem\",\"dijit/PopupMenuItem\",\"dijit/PopupMenuBarItem\",\"dijit/MenuSeparator\"").append("],function() {").append(
				"\nvar pMenuBar,pMenu;").append("\nvar aParents=[];").append(
				"\npMenuBar = new dijit.MenuBar({\"popupDelay\" : 500});").append("\npMenu=pMenuBar;");

		// The root item itself emits nothing; only its children appear on the bar.
		for (MenuItem child : menu.getChildren()) {
			if (child.hasChildren()) {
				drawSubMenu(child, buf, 0);
			} else {
				drawMenuItem(child, buf, 0);
			}
		}
		// startup runs after placeAt, once the bar is attached at the target id.
		buf.append("\npMenuBar.placeAt(\"").append(target).append("\");").append("\npMenuBar.startup();").append("\n});");
		return buf.toString();
	}
}
