/*
 * Turns a MenuItem tree into JavaScript that, on Dojo page load, builds a dijit MenuBar and places
 * it in the given panel. generateMenu walks the root's children, sending items with children to
 * drawSubMenu, which recurses, and the rest to drawMenuItem. The emitted script keeps the current
 * menu in pMenu and saves parents on the aParents stack, so each push is matched by a pop.
 */
package com.MilaTor.servlet.dojo;

import com.MilaTor.servlet.menu.MenuItem;

public class DijitMenu {

	/**
	 *	Draw the menu item
	 */
	private static void drawMenuItem(MenuItem mi,StringBuilder sb,int depth) {
		if(mi.isSeparator()) {
			sb.append("\npMenu.addChild(new dijit.MenuSeparator());");
		} else {
			sb.append("\npMenu.addChild(new dijit.");
			// Depth 0 items sit directly on the bar and need the bar item class; deeper ones are
			// plain menu items.
			if(depth == 0) { // Top
				sb.append("MenuBarItem");
			} else {
				sb.append("MenuItem");
			}
			// Label
			sb.append("({ \"label\" : \"").append(mi.getTitle()).append("\"");
			// Tool Tip
			if(mi.getTooltip() != null) {
				sb.append(", \"title\" : \"").append(mi.getTooltip()).append("\"");
			}
			// Class
			if(mi.getCSSClass() != null) {
				sb.append(", \"class\" : \"").append(mi.getCSSClass()).append('"');
			}
			// Target
			if(mi.getTarget() != null) {
				// substring(11) drops the 11-character javascript: prefix, so "javascript:doIt()"
				// becomes function() {doIt();}.
				if(mi.getTarget().startsWith("javascript:")) {
					sb.append(", \"onClick\" : function() {").append(mi.getTarget().substring(11)).append(";}");
				} else {
					sb.append(", \"onClick\" : function() {window.location=\"").append(mi.getTarget()).append("\";}");
				}
			}
			sb.append("}));");
		}
	}

	/**
	 *	Draw a sub menu
	 */
	private static void drawSubMenu(MenuItem mi,StringBuilder sb,int depth) {
		// Create Menu
		sb.append("\naParents.push(pMenu);\npParentMenu=pMenu;\npMenu=new dijit.Menu({");
		// Popup Menu
		// onClick
		if(mi.getTarget() != null) {
			sb.append("\"onClick\" : function() { window.location=\"").append(mi.getTarget()).append("\";}");
		}
		// The popup item goes onto the saved parent, since pMenu now names the new popup menu.
		sb.append("});\npParentMenu.addChild(new dijit.");
		if(depth == 0) { // Top Menu?
			sb.append("PopupMenuBarItem");
		} else {
			sb.append("PopupMenuItem");
		}
		sb.append("({ \"label\" : \"").append(mi.getTitle()).append("\", \"popup\" : pMenu");
		// Tooltip
		if(mi.getTooltip() != null) {
			sb.append(", \"title\" : \"").append(mi.getTooltip()).append("\"");
		}
		sb.append("}));");
		// Children are drawn while pMenu points at the new popup, so they land inside it at depth
		// + 1.
		for(MenuItem m : mi.getChildren()) {
			if(m.hasChildren()) {
				drawSubMenu(m,sb,depth + 1);
			} else {
				drawMenuItem(m,sb,depth + 1);
			}
		}
		// Pop
		sb.append("\npMenu=aParents.pop();");
	}

	/**
	 *	Generate a DijitMenu
	 *	@param mi Menu
	 *	@param sPanelID ID of the panel
	 */
	public static String generateMenu(MenuItem mi,String sPanelID) {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("\ndojo.require(\"dijit.MenuBar\");");
		sb.append("\ndojo.require(\"dijit.MenuBarItem\");");
		sb.append("\ndojo.require(\"dijit.PopupMenuBarItem\");");
		sb.append("\ndojo.require(\"dijit.Menu\");");
		sb.append("\ndojo.require(\"dijit.MenuItem\");");
		sb.append("\ndojo.require(\"dijit.PopupMenuItem\");");
		sb.append("\ndojo.addOnLoad(function() {");
		sb.append("\nvar pMenuBar,pMenu;");
		sb.append("\nvar aParents=[];");
		sb.append("\npMenuBar = new dijit.MenuBar({\"popupDelay\" : 500});");
		sb.append("\npMenu=pMenuBar;");
		for(MenuItem m : mi.getChildren()) {
			if(m.hasChildren()) {
				drawSubMenu(m,sb,0);
			} else {
				drawMenuItem(m,sb,0);
			}
		}
		// The bar is placed and started only after every item has been added.
		sb.append("\npMenuBar.placeAt(\"").append(sPanelID).append("\");");
		sb.append("\npMenuBar.startup();");
		sb.append("\n});");
		return sb.toString();
	}
}
