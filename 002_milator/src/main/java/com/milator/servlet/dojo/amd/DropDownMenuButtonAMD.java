package com.MilaTor.servlet.dojo.amd;

import com.MilaTor.string.StringUtil;

import java.util.ArrayList;

/**
 * A concrete subclass of DijitInputElementAMD that generates code for the 
 * AMD dijit/DropDownMenu dijit.<br><br>
 * A dropdown menu, containing <code>dijit/DropDownButton</code> and 
 * <code>dijit/MenuItem</code> components.
 *
 * @see DijitInputElementAMD
 * @see DijitTextBoxAMD
 * @see DijitContainerAMD
 * @see DijitFormAMD
 * @see MenuActionAMD
 */
public class DropDownMenuButtonAMD
extends DijitInputElementAMD
{
	private String label = null;		//Optional Label to display, can be HTML or plain text
	private ArrayList<String[]> elements = null;	//List of Menu items String[0] ~ content, String[1] ~ ID, String[2] ~ action

	public static final String SEPARATOR = "<!--~-->";
	private static final int ELEMENT_CONTENT = 0;
	private static final int ELEMENT_ID = 1;
	private static final int ELEMENT_ACTION = 2;


/**
 * Constructor with DropDown Menu label and ID parameters.
 * 
 * @param label String to display on the MenuButton
 * @param id Menu Button ID
 */
public DropDownMenuButtonAMD(String label, String id)
{	
	this.label = label;
	//e.g. <div id="hvMenu" title="Add Document" data-dojo-props=... data-dojo-type="dijit/form/DropDownButton">
	setDojoType("dijit/form/DropDownButton");
	this.setID(id);	
	elements = new ArrayList<String[]>();
}  //DropDownMenuButtonAMD() Label and ID Constructor


/**
 * Appends a Menu Option to the Menu Button.
 * @param item Menu item content (HTML)
 * @return Current DropDownMenu object for chaining.
 */
public DropDownMenuButtonAMD addOption(String item)
{	
	elements.add(new String[]{item, null, null});
	return this;
}  //DropDownMenuButtonAMD.addOption(String)

/**
 * Appends a Menu Option with a menu item ID to the Menu Button.
 * @param item Menu item content (HTML)
 * @param itemID ID assigned to the Menu Item
 * @return Current DropDownMenu object for chaining.
 */
public DropDownMenuButtonAMD addOption(String item, String itemID)
{	
	elements.add(new String[]{item, itemID, null});
	return this;
}  //DropDownMenuButtonAMD.addOption()

/**
 * Appends a Menu Option with a menu item ID to the Menu Button.
 * @param item Menu item content (HTML)
 * @param itemID ID assigned to the Menu Item
 * @param action A function to perform when the menu item is clicked.
 * @return Current DropDownMenu object for chaining.
 */
public DropDownMenuButtonAMD addOption(String item, String itemID, String action)
{	
	elements.add(new String[]{item, itemID, action});
	return this;
}  //DropDownMenuButtonAMD.addOption()

/**
 * Finds a dropdown menu option matching the specified ID.
 * @param elementID The dropdown menu option to find.
 * @return The array index of the matching string or -1 if not found.
 */
private int getElementPosition(String elementID)
{	//Find the menu item with the matching ID
	int itemPosition = -1;
	for (int i=0; i < elements.size(); i++) 
	{
		if (elementID.equals(elements.get(i)[ELEMENT_ID]))
		{
			itemPosition = i;
			break;
		}
	}	//for each item in the Menu
	
	return itemPosition ;
}  //DropDownMenuButtonAMD.getElementPosition()


/**
 * Inserts a dropdown menu item before the element containing the specified elementID.
 * @param elementID Find the position of this dropdown menu option.
 * @param item  The Menu item content (HTML)
 * @param itemID   ID assigned to the Menu Item
 * @param action   A function to perform when the menu item is clicked.
 * @return Current DropDownMenuButtonAMD object for chaining.
 */
public DropDownMenuButtonAMD insertOption(String elementID, String item, String itemID, String action)
{
	int itemPosition = getElementPosition(elementID);
	if (itemPosition == -1)
		addOption(item, itemID, action);
	else
	{
		String[] menuItem = new String[]{item, itemID, action};
		elements.add(itemPosition, menuItem);
	}
	return this;
} //DropDownMenuButtonAMD.insertOption(String)

/**
 * Inserts a dropdown menu item into the menu at the specified position.
 * @param position int  The position in the menu where the item should be added.
 * @param item  The Menu item content (HTML)
 * @param itemID   ID assigned to the Menu Item
 * @param action   A function to perform when the menu item is clicked.
 * @return Current DropDownMenuButtonAMD object for chaining.
 */
public DropDownMenuButtonAMD insertOption(int position, String item, String itemID, String action)
{
	String[] menuItem = new String[]{item, itemID, action};
	elements.add(position, menuItem);
	return this;
} //DropDownMenuButtonAMD.insertOption(int)

/**
 * @return Count of the elements in the menu item.
 */
public int getElementCount()
{	return elements.size();
}

/**
 * Inserts a dropdown menu item after the element containing the specified elementID.
 * @param elementID Find the position of this dropdown menu option.
 * @param item  The Menu item content (HTML)
 * @param itemID   ID assigned to the Menu Item
 * @param action   A function to perform when the menu item is clicked.
 * @return Current DropDownMenuButtonAMD object for chaining.
 */
public DropDownMenuButtonAMD insertOptionAfter(String elementID, String item, String itemID, String action)
{
	int itemPosition = getElementPosition(elementID);
	//If the specified element is not found, call addOption() otherwise insert the menu item after the specified element.
	if (itemPosition == -1 || itemPosition == elements.size())
	{
		addOption(item, itemID, action);
	}
	else
	{
		String[] menuItem = new String[]{item, itemID, action};
		elements.add(itemPosition+1, menuItem);
	}
	return this;
} //DropDownMenuButtonAMD.insertOptionAfter(String)

/**
 * Appends a <code>dijit/MenuSeparator</code> to the menu.
 * @return Current DropDownMenu object for chaining.
 */
public DropDownMenuButtonAMD addSeparator()
{	
	addOption(SEPARATOR);
	return this;
}  //DropDownMenuButtonAMD.addSeparator()

/**
 * Appends a <code>dijit/MenuSeparator</code> with an ID to the menu.
 * @param id ID assigned to the separator
 * @return Current DropDownMenu object for chaining.
 */
public DropDownMenuButtonAMD addSeparator(String id)
{	
	addOption(SEPARATOR, id);
	return this;
}  //DropDownMenuButtonAMD.addSeparator()

/**
 * Tests if the dropdown menu has an element with a matching ID.
 * @param elementID
 * @return Returns true if the element is found.
 */
public boolean hasElement(String elementID)
{
	return getElementPosition(elementID) >= 0;
}

/**
 * @return A String&lt;div&gt; representation of the dropdown menu button.
 */
@Override
public String toString()
{	
	StringBuffer html = new StringBuffer(1024);
	html.append("\n<div ");
	removeAttribute("type");   //Ensure that type=button is never applied.
	getAttributes(html);
	getDojoProperties(html);
	html.append(">");
	
	if (label != null)
	{	//If the Label starts with an HTML tag '<' just output it as HTML, otherwise Label is plain text so add a <span></span> tag
		if (label.charAt(0) == '<')
			html.append(label);
		else
			html.append("<span>").append(label).append("</span>");
	}	//if not null
	
	html.append("</div><div style=\"display: none;\" data-dojo-props=\"active: false, leftClickToOpen: true, targetNodeIds: ['").append(getAttribute("id")).append("']\" data-dojo-type=\"dijit/Menu\">");
	for (String[] elt : elements)
	{
		String item = elt[ELEMENT_CONTENT];
		String id = elt[ELEMENT_ID];
		String action = elt[ELEMENT_ACTION];

		if (SEPARATOR.equals(item))
			html.append("\n<div data-dojo-type=\"dijit/MenuSeparator\"></div>");
		else
		{
			html.append("\n<div data-dojo-type=\"dijit/MenuItem\"");
			//If the ID is defined, append an id="xx" in the HTML tag
			if (!StringUtil.isEmpty(id))
				html.append(" id=\"").append(id).append('"');
			//If the action is defined, append an onclick="action" in the HTML tag
			if (!StringUtil.isEmpty(action))
				html.append(" onclick=\"").append(action).append('"');
			html.append(">").append(item).append("</div>");
		}  //if(item) else
	} //for
	
	html.append("\n</div>");
	return html.toString();
} //DropDownMenuButtonAMD.toString()

} //class DropDownMenuButtonAMD
