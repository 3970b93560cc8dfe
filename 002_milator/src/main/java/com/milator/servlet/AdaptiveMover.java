package com.MilaTor.servlet;

import com.MilaTor.numeric.IntegerKeyObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The <code>AdaptiveMover</code> is a mover control that is capable of rendering itself using a multi-row table control or a select control with option groups.
 */
public class AdaptiveMover extends HTMLElement
{
	/** Selected list */
	protected List<SelectOption> selectedItems = new ArrayList<SelectOption>();

	/** Available list */
	protected List<SelectOption> availableItems = new ArrayList<SelectOption>();

	/** Group label given to items added from now on. */
	protected String groupLabel = null;

	/** Optional label for the selected items */
	protected String selectedLabel = null;

	/** Optional label for the available items */
	protected String availableLabel = null;

	/** Size for select's. */
	protected int iSize = 8;

	/** Enable sort options. */
	protected boolean bSort = false;

	/** Override for adaptive browser capability. Forces NON option groups. */
	protected boolean noOptionGroups = false;

	/** Override for adaptive browser capability to disable ALL adaptive behavior. */
	protected boolean noAdaptive = false;

	/**
	 * Set up default CSS class to "Mover"
	 */
	public AdaptiveMover()
	{
		super();
		setAttribute("class", "Mover");
	}

	/**
	 * Sets an optional label for the available item list. Default is not to have a label.
	 * 
	 * @param label
	 *            Label for the available items.
	 */
	public void setAvailableItemsLabel(String label)
	{
		availableLabel = label;
	}

	/**
	 * By default, the mover custom control renders itself depending on browser capabilities. This method forces the use of the Multi-Row rendering.
	 */
	public void disableAdaptive()
	{
		noAdaptive = true;
	}

	/**
	 * By default, the select controls of the mover use option groups depending on browser capabilities. This method forces them to render without option groups.
	 */
	public void forceNoOptionGroups()
	{
		noOptionGroups = true;
	}

	/**
	 * Sets an optional label for the selected item list. Default is not to have a label.
	 * 
	 * @param label
	 *            Label for the selected items.
	 */
	public void setSelectedItemsLabel(String label)
	{
		selectedLabel = label;
	}

	/**
	 * Specifies the size for the mover select controls. The larger the size, the larger that the select controls will be.
	 * 
	 * @param sz
	 *            Size for the select controls.
	 */
	public void setSize(int sz)
	{
		iSize = sz;
	}

	/**
	 * Sets the option group label given to the items added after this call.
	 * 
	 * @param label
	 *            Text for the option group label.
	 */
	public void setGroupLabel(String label)
	{
		groupLabel = label;
	}

	/**
	 * Convenience method for constructing the two select html elements.
	 */
	private HTMLSelectElement createSelect(List<SelectOption> coll, String name, String cssClass)
	{
		HTMLSelectElement hSelect = new HTMLSelectElement();
		if(noOptionGroups)
			hSelect.forceNoOptionGroups();

		hSelect.setName(name);
		hSelect.setAttribute("class", cssClass);
		hSelect.setBrowserCapabilities(getBrowserCapabilities());
		hSelect.setAttribute("multiple", "");
		hSelect.setSize(iSize);

		String tempOptionGroup = "~~~~~~~~~~";
		for(SelectOption option : coll)
		{
			if(option.groupLabel != null && !tempOptionGroup.equals(option.groupLabel))
			{
				hSelect.setOptionGroup(option.groupLabel);
				tempOptionGroup = option.groupLabel;
			}
			hSelect.addOption(option);
		}
		return hSelect;
	}

	/**
	 * Renders itself for Multi-Row table models.
	 */
	protected void renderMultiRowMover(StringBuilder sb)
	{
		String cssClass = getAttribute("class");

		String inputName = getName();
		HTMLSelectElement hAvailable = createSelect(availableItems, "selAvail" + inputName, cssClass);
		HTMLSelectElement hSelected = createSelect(selectedItems, "selSel" + inputName, cssClass);

		// Add move actions on double-click events.
		hAvailable.addEvent("ondblclick", "document.getElementById('IDbtnMoverR" + inputName + "').click();");
		hSelected.addEvent("ondblclick", "document.getElementById('IDbtnMoverL" + inputName + "').click();");

		// Construct table
		sb.append("<table class=\"").append(cssClass).append('"');
		if(getStyle() != null)
			sb.append(" style=\"").append(getStyle()).append('"');
		sb.append("><tr><th><label for=").append(hAvailable.getID()).append('>').append(availableLabel == null ? "" : availableLabel).append("</label></th>").append("<td>&nbsp;</td>").append("<th><label for=").append(hSelected
				.getID()).append('>').append(selectedLabel == null ? "" : selectedLabel).append("</label></th>");

		// Add column for sort button set?
		if(bSort)
			sb.append("<td>&nbsp;</td>");
		sb.append("</tr>").append("<tr><td>").append(hAvailable.toString()).append("</td><td style=\"vertical-align: middle;\">").append("<input id=\"IDbtnMoverR").append(inputName).append(
				"\" name=\"btnMoverR").append(inputName).append("\" type=button value=\" > ").append("\" onclick=\"moverEvent(document.getElementById('").append(hAvailable.getID()).append(
				"'),document.getElementById('").append(hSelected.getID()).append("'),1,document.getElementById('IDH").append(inputName).append(
				"'));\">").append("<br><br>").append("<input id=\"IDbtnMoverL").append(inputName).append("\" name=\"btnMoverL").append(inputName).append(
				"\" type=button value=\" < ").append("\" onclick=\"moverEvent(document.getElementById('").append(hAvailable.getID()).append("'),document.getElementById('").append(hSelected
				.getID()).append("'),-1,document.getElementById('IDH").append(inputName).append("'));\">").append("</td><td>").append(hSelected.toString()).append(
				"<input id=\"IDH").append(inputName).append("\" type=hidden name=\"").append(inputName).append("\" value=\"").append(hSelected.getValues()).append('"');
		getEvents(sb);
		sb.append("></td>");

		// Add column for sort button set?
		if(bSort)
		{
			String downArrow = getAttribute("DownArrow");
			String upArrow = getAttribute("UpArrow");
			if(downArrow == null)
			{
				sb.append("<td style=\"vertical-align: middle;\">").append(
						"<input type=button name=\"btnMoverU").append(inputName).append("\" value=\" \u25B2 \" onclick=\"moveSelectedSave(").append(hSelected.getName()).append(",1," + inputName + ");\">").append("<br><br>").append(
						"<input type=button name=\"btnMoverD").append(inputName).append("\" value=\" \u25BC \" onclick=\"moveSelectedSave(").append(hSelected.getName()).append(",-1," + inputName + ");\">").append("</td>");
			}
			else
			{
				String formName = getAttribute("FormName");
				sb.append("<td style=\"vertical-align: middle;\">").append("<img src=\"").append(upArrow).append("\" onclick=\"moveSelectedSave(document.").append(formName).append('.').append(
						hSelected.getName()).append(",1,document.").append(formName).append('.').append(inputName).append(");\">").append("<br><br>").append("<img src=\"").append(downArrow).append(
						"\" onclick=\"moveSelectedSave(document.").append(formName).append('.').append(hSelected.getName()).append(",-1,document.").append(formName).append('.')
						.append(inputName).append(");\">").append("</td>");
			}
		}
		sb.append("</tr></table>");
	}

	/**
	 * Renders the mover as a single-row select when adaptive rendering is on and the browser lacks multi-row support, otherwise as a multi-row table.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(1024);
		if(!noAdaptive && !getBrowserCapabilities().supportsMultiRow())
			renderSingleRowMover(sb);
		else
			renderMultiRowMover(sb);
		return sb.toString();
	}

	/**
	 * Appends the list of option and option groups to an HTML select. This method will not write out values unless they belong to the option groups or are single options.
	 * 
	 * @param hSelect
	 *            The select element to add new option and possibly option groups.
	 * @param itemRange
	 *            The list that contains all the values, selected or not.
	 * @param optionGroup
	 *            The optionGroup name to group together SelectOption's. If null, this method adds the options not belonging to the group.
	 */
	private void addItemsForLabel(HTMLSelectElement hSelect, List<SelectOption> itemRange, String optionGroup)
	{
		boolean selectAll = itemRange.equals(selectedItems);

		if(optionGroup != null)
			hSelect.setOptionGroup(optionGroup);

		for(SelectOption option : itemRange)
		{
			boolean doAdd = false;
			if(optionGroup == null)
			{
				if(option.groupLabel == null)
				{
					doAdd = true;
					hSelect.addOption(option);
				}
			}
			else if(optionGroup.equals(option.groupLabel))
			{
				doAdd = true;
				hSelect.addOption(option);
			}
			if(doAdd && selectAll)
				option.selected = true;
		}
	}

	/**
	 * Multi-select based HTML control. Once created, this control will contain the NAME, CLASS, STYLE, and other event-based attributes of the mover.
	 * 
	 * @param strBuff
	 *            The buffer to append the adaptive mover to.
	 */
	private void renderSingleRowMover(StringBuilder strBuff)
	{
		HTMLSelectElement s = new HTMLSelectElement();
		s.setName(getName());
		s.setSize(1);
		s.setMultiple(true);
		if(getCSSClass() != null)
			s.setCSSClass(getCSSClass());
		if(getStyle() != null)
			s.setStyle(getStyle());
		for(Map.Entry<String, String> entry : getEventList().entrySet())
		{
			s.addEvent(entry.getKey(), entry.getValue());
		}

		// The order of this list will:
		// 1.) Be the total sort order for each item within each range.
		// 2.) The overall sort order is the sort order within this list.
		List<String> optionGroups = new ArrayList<String>();

		// Loop twice, 1 for selected, 1 for un-selected.
		for(int selection = 0; selection < 2; ++selection)
		{
			for(SelectOption itmLoop : (selection == 0 ? selectedItems : availableItems))
			{
				// The first time through this loop will always be the selected items.
				if(itmLoop.groupLabel != null && !optionGroups.contains(itmLoop.groupLabel))
					optionGroups.add(itmLoop.groupLabel);
			}
		}

		// First write out the items without a group, then each group in order.
		addItemsForLabel(s, selectedItems, null);
		addItemsForLabel(s, availableItems, null);
		for(String optionGroup : optionGroups)
		{
			addItemsForLabel(s, selectedItems, optionGroup);
			addItemsForLabel(s, availableItems, optionGroup);
		}
		strBuff.append(s.toString());
	}

	/**
	 * Adds a selected item to the mover.
	 * 
	 * @param value
	 *            value for selected item
	 * @param text
	 *            text for selected item
	 * @param title
	 *            Optional title for item. If <code>null</code>, no title is added.
	 * @return the option added.
	 */
	public SelectOption addSelectedItem(String value, String text, String title)
	{
		return addSelectedItem(value, text, title, false);
	}

	/**
	 * Adds a selected item to the mover.
	 * 
	 * @param value
	 *            value for selected item
	 * @param text
	 *            text for selected item
	 * @param title
	 *            Optional title for item. If <code>null</code>, no title is added.
	 * @param selected
	 *            set this item to issue a SELECTED attribute.
	 * @return the option added.
	 */
	public SelectOption addSelectedItem(String value, String text, String title, boolean selected)
	{
		SelectOption option = new SelectOption(value, text, selected);
		option.groupLabel = groupLabel;
		option.title = title;
		selectedItems.add(option);
		return option;
	}

	public SelectOption addSelectedItem(IntegerKeyObject entity)
	{
		return addSelectedItem(entity, null, false);
	}

	public SelectOption addSelectedItem(IntegerKeyObject entity, String title)
	{
		return addSelectedItem(entity, title, false);
	}

	/**
	 * Adds a selected item to the mover.
	 * 
	 * @param entity
	 *            Entity to render in the select
	 * @param title
	 *            Optional title for item. If <code>null</code>, no title is added.
	 * @return the option added.
	 */
	public SelectOption addSelectedItem(IntegerKeyObject entity, String title, boolean selected)
	{
		return addSelectedItem(Integer.toString(entity.getKey()), entity.toString(), title, selected);
	}

	/**
	 * Adds a list of IntKeyObject to the Selected list
	 * 
	 * @param objects
	 *            Collection of IntKeyObject to add
	 */
	public void addSelectedItems(Collection<IntegerKeyObject> objects)
	{
		for(IntegerKeyObject object : objects)
		{
			addSelectedItem(object, null, false);
		}
	}

	/**
	 * Adds a list of IntKeyObject to the Selected list
	 * 
	 * @param prefix
	 *            Prefix put in front of the value (key)
	 * @param objects
	 *            Collection of IntKeyObject to add
	 */
	public void addSelectedItems(String prefix, Collection<? extends IntegerKeyObject> objects)
	{
		for(IntegerKeyObject object : objects)
		{
			addSelectedItem(prefix + object.getKey(), object.toString(), null, false);
		}
	}

	/**
	 * Adds an available item to the mover.
	 * 
	 * @param value
	 *            value for selected item
	 * @param text
	 *            text for selected item
	 * @return the option added.
	 */
	public SelectOption addAvailableItem(String value, String text)
	{
		return addAvailableItem(value, text, null, false);
	}

	/**
	 * Adds an available item to the mover.
	 * 
	 * @param value
	 *            value for selected item
	 * @param text
	 *            text for selected item
	 * @param title
	 *            Optional title for item. If <code>null</code>, no title is added.
	 * @return the option added.
	 */
	public SelectOption addAvailableItem(String value, String text, String title)
	{
		return addAvailableItem(value, text, title, false);
	}

	/**
	 * Adds an available item to the mover.
	 * 
	 * @param value
	 *            value for selected item
	 * @param text
	 *            text for selected item
	 * @param title
	 *            Optional title for item. If <code>null</code>, no title is added.
	 * @param selected
	 *            set this item to issue a SELECTED attribute.
	 * @return the option added.
	 */
	public SelectOption addAvailableItem(String value, String text, String title, boolean selected)
	{
		SelectOption option = new SelectOption(value, text, selected);
		option.groupLabel = groupLabel;
		option.title = title;
		availableItems.add(option);
		return option;
	}

	public SelectOption addAvailableItem(IntegerKeyObject entity)
	{
		return addAvailableItem(entity, null, false);
	}

	/**
	 * Adds an available item to the mover.
	 * 
	 * @param entity
	 *            Entity to render in the select
	 * @param title
	 *            Optional title for item. If <code>null</code>, no title is added.
	 * @return the option added.
	 */
	public SelectOption addAvailableItem(IntegerKeyObject entity, String title, boolean selected)
	{
		return addAvailableItem(Integer.toString(entity.getKey()), entity.toString(), title, selected);
	}

	/**
	 * Adds a list of IntKeyObject to the <em>Available</em> list.
	 * 
	 * @param objects
	 *            Collection of IntKeyObject to add
	 */
	public void addAvailableItems(Collection<IntegerKeyObject> objects)
	{
		for(IntegerKeyObject object : objects)
		{
			addAvailableItem(object, null, false);
		}
	}

	/**
	 * Adds a list of IntKeyObject to the <em>Available</em> list.
	 * 
	 * @param prefix
	 *            Prefix put in front of the value (key)
	 * @param objects
	 *            Collection of IntKeyObject to add
	 */
	public void addAvailableItems(String prefix, Collection<? extends IntegerKeyObject> objects)
	{
		for(IntegerKeyObject object : objects)
		{
			addAvailableItem(prefix + object.getKey(), object.toString(), null, false);
		}
	}

	/**
	 * Returns the number of available items.
	 * 
	 * @return Returns the number of available items.
	 */
	public int availableItemCount()
	{
		return availableItems.size();
	}

	/**
	 * Returns the number of selected items.
	 * 
	 * @return Returns the number of selected items.
	 */
	public int selectedItemCount()
	{
		return selectedItems.size();
	}

	/**
	 * When set to <code>true</code> the "sort options" are rendered within the table-based mover.<br>
	 * <br>
	 * Without a <code>DownArrow</code> attribute, the sort buttons are rendered using up and down arrow characters.
	 * Otherwise images from the <code>UpArrow</code> and <code>DownArrow</code> attributes are used, and the
	 * <code>FormName</code> attribute names the enclosing form.
	 * 
	 * @param doSort
	 *            <code>true</code> to enable the option to see and use the sort buttons.
	 */
	public void setSort(boolean doSort)
	{
		bSort = doSort;
	}
}
