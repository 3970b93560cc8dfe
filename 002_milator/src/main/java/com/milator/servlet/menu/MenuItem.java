package com.MilaTor.servlet.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Standard Menu Item that can have a caption, ICON, URL and tooltip.
 */
public class MenuItem 
{
private String title;			//Title to show on the menu (can be null if the icon is specified)
private String target;			//Page to target with html code encoded 
private String tooltip;			//Tooltip text to display
private String icon;			//Icon image to use. 
private String cssClass;		//Reference to a style tag in the HTML page that applies to this item.
private List<MenuItem> children;

private Map<String, String> attributes; //extra html tag attributes to use with the MenuItem.

private static String SEPARATOR = "~SEPARATOR~";

/**
 * Menu-line constructor.
 * @param title for the menu item
 * @param target HTML page to load (must be properly encoded and can contain a query String parameter string)
 */
public MenuItem(String title, String target)
{	this.title = title;
	this.target = target;
	this.cssClass = null;
	this.icon = null;
	this.tooltip = null;
	this.children = null;
}

public void setCSSClass(String cssClass)
{   this.cssClass = cssClass;
}

public void setIcon(String icon)
{   this.icon = icon;
}


public void setTooltip(String tooltip)
{   this.tooltip = tooltip;
}

/**
 * Sets an HTML Tag attribute for the menu item.
 * @param attributeName HTML tag element attribute name (e.g. "onclick")
 * @param attributeValue HTML tag element attribute value (e.g. "alert('This is a test');")
 * @return this current MenuItem object for chaining.
 */
public MenuItem setAttribute(String attributeName, String attributeValue)
{	if (attributes == null)
		attributes = new HashMap<String, String>();

	attributes.put(attributeName, attributeValue);
	
	return this;		//Return this object for chaining
}	//MenuItem.setAttribute()

/**
 * Allows testing if the MenuItem has an HTML Tag attribute.
 * @param attributeName The name of the HTML tag item to find in the MenuItem object.
 * @return Returns true if the MenuItem has the specified attribute.
 */
public boolean hasAttribute(String attributeName)
{	return (attributes != null && attributes.containsKey(attributeName));
}

/**
 * Fetches an HTML Tag attribute value for the menu item.
 * @param attributeName HTML tag element attribute name (e.g. "onclick")
 * @return The attributeName value or null if not found.
 */
public String getAttribute(String attributeName)
{	if (attributes == null || !attributes.containsKey(attributeName))
		return null;

	return attributes.get(attributeName);
}	//MenuItem.getAttribute()

/**
 * Returns a Map containing the HTML Tag attribute names and values.
 * @return Map of MenuItem <code>&lt;a&gt;</code> tag attributes.
 */
public Map<String, String> getAttributes()
{	if (attributes == null)
		return Collections.emptyMap();

	return attributes;
}	//MenuItem.getAttributes()


@Override
public String toString()
{   if (target == null)
	{   if (icon == null)
			return title;
		
		return "<img src=\"" + icon + "\">";
	}	//if no target
	
	StringBuilder buff = new StringBuilder(256);
	buff.append("<a href=\"")
		.append(target.replaceAll("&", "&amp;"))
		.append('"');

	if (cssClass != null)
		buff.append(" class=\"")
			.append(cssClass)
			.append('"');
	if (tooltip != null)
		buff.append(" title=\"")
			.append(tooltip)
			.append('"');
	buff.append('>');
	
	//Add an icon if one is specified
	if (icon == null)
		//No icon, so show default text on the menu button
		buff.append(title);
	else
		//Add the icon.
		buff.append("<img src=\"")
			.append(icon)
			.append("\">");

	buff.append("</a>");
	return buff.toString();
}   //MenuItem.toString()

public String getCSSClass()
{   return this.cssClass;
}


public String getIcon()
{   return this.icon;
}

public String getTarget()
{   return this.target;
}

public String getTooltip()
{   return this.tooltip;
}

public String getTitle()
{	return this.title;
}

/**
 * Add a child MenuItem to the menu
 * @param child	MenuItem
 */
public void addChild(MenuItem child)
{	if (children == null)
		children = new ArrayList<MenuItem>();
	
	children.add(child);
}	//MenuItem.addChild()

public List<MenuItem> getChildren()
{	return this.children;
}

public int childCount()
{	return children == null ? 0 : children.size();
}

/**
 * Tests if this menu item has children
 * @return true if the menu has children, false otherwise
 */
public boolean hasChildren()
{	return (children != null && !children.isEmpty());
}	//MenuItem.hasChildren()

/**
 * Adds a separator line to the bottom of a menu (so only if a <code>MenuItem</code> already 
 * has child <code>MenuItem</code>s. 
 */
public void addSeparator()
{	if (hasChildren())
		addChild(new MenuItem(SEPARATOR , null));
}		//MenuItem.addSeparator()

/**
 * Allows checking if this <code>MenuItem</code> is a separator line.
 * @return Returns true if the <code>MenuItem</code> is a separator line. 
 */
public boolean isSeparator()
{	return (SEPARATOR.equals(title));
}	//MenuItem.isSeparator()


private void dump()
{	System.out.println("MenuItem: \ntitle=" + title + "\ntarget=" + target + "\nicon=" + icon + "\ncssClass=" + cssClass);
}

/**
 * Generate a menu in a <code>&lt;DL&gt;</code> tag. 
 * @return A <code>&lt;DL&gt;</code> menu
 */
public String generateHtmlMenu()
{	StringBuilder html = new StringBuilder(256);
	html.append("<DL>");
	
	//If there is anything to display (i.e. title & icon are not null), put in a definition term (dt)
	if (title != null || icon != null)
		html.append("<DT>")
			.append(toString())
			.append("</DT>");
	if (hasChildren())
	{	for (MenuItem child : getChildren())
		{	if (child.hasChildren())
				html.append("<DD>")
					.append(child.generateHtmlMenu())
					.append("</DD>");
			else if (child.isSeparator())
					//If this item is a separator, put an HTML line
					html.append("<DD>____________</DD>");
			else
				html.append("<DD>")
					.append(child.toString())
					.append("</DD>");
		}	//for each child
	}
	html.append("</DL>");
	return html.toString();	
}	//MenuItem.generateHtmlMenu()

}	//class MenuItem
