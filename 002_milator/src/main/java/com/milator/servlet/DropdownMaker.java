package com.MilaTor.servlet;

import com.MilaTor.DescribedObject;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.string.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Builds an HTML drop down with options. So-called option groups will be created if 
 * the client browser supports them.
 *
 * You may also use a resource bundle for the option descriptions, see
 * {@link #addOptions(String[][], int, int, ResourceBundle)}.
 * @see java.util.ResourceBundle
 */
public class DropdownMaker extends HTMLElement
{
    List<SelectOption> options;
	private String m_cur;
    
    private static class OptionGroupEntry
    {
       public String label;
       public List<SelectOption> options = new ArrayList<SelectOption>();

       public OptionGroupEntry(String label) { this.label = label; }
    }

    List<OptionGroupEntry> lstOptionGroups = null;
    private List<String> selectedValues = null;
	private OptionGroupEntry currentOptionGroup = null;
	private boolean noOptionGroups = false;
    
    /**
     * Create a DropdownMaker instance. getDropdown will return a string
     * representing the dropdown menu with all the options made through calls
     * to <code>addOption().</code>      
     */
    public DropdownMaker()
	{
        setOptionGroup("");
        options = new ArrayList<SelectOption>(32);
	}

	public void forceNoOptionGroups()
	{
		noOptionGroups = true;
	}

    /**
     * Set the current option grouping label
     */
    public void setOptionGroup(String strLabel)
    {
        if (lstOptionGroups == null)
            lstOptionGroups = new ArrayList<OptionGroupEntry>();

        for(OptionGroupEntry target: lstOptionGroups)
        {
            if (strLabel.equals(target.label))
            {
                currentOptionGroup = target;
                return;
            }
        }
        
        currentOptionGroup = new OptionGroupEntry(strLabel);
        lstOptionGroups.add(currentOptionGroup);
    }

    /**
     * Sets the class for this dropdown.
     * @param className  The name of the class in the style sheet.
     */
    public void setClass(String className)
	{
		setAttribute("class", className);
	}
	
    /**
     * Get the number of options added to this DropdownMaker
     */
    public int getOptionCount()
    {
        return options.size();
    }

    /**
     * Set current selected value. Every option with a matching
     * value is selected, all others are deselected. An
     * option with an empty value is allowed and treated normally.
     * Passing null will ensure no elements are selected.
     */
    public void setCurrentValue(String value)
	{
        m_cur = value;
        for(SelectOption target: options)
        {
            if (value == null)
                target.selected = false;
            else
                target.selected = value.equals(target.value);
        }
    }

    /**
     * Set current selected value. Every option with a matching
     * value is selected.
     */
    public void setCurrentValue(int value)
	{
		setCurrentValue(Integer.toString(value));
	}

    /**
     * Get the Selected Value
     * @return The value last set as current value.
     */
    public String getCurrentValue()
    {
        return m_cur;
    }

    /**
     * Add a single option for this drop down.
     * The option is selected if its value equals the current value.
     * @param value Value of the option.
     * @param description Description that will be displayed (HTML encoded) to the operator.
     * @param tooltip If not null, this wil be the tool tip applied to this option.
     */
    public SelectOption addOption(String value, String description, String tooltip)
    {
        SelectOption option = new SelectOption(value, description, false);
        option.title = tooltip;

        if (value.equals(getCurrentValue()))
			option.selected = true;
        
        options.add(option);
        
        if (currentOptionGroup != null)
        	currentOptionGroup.options.add(option);
        
        return option;
    }

    /**
	 * Add a single fully formed option.
	 * @param newOption Option to add.
	 */
	public SelectOption addOption(SelectOption newOption)
	{
		if (newOption.value.equals(getCurrentValue()))
			newOption.selected = true;

		options.add(newOption);

		if (currentOptionGroup != null)
			currentOptionGroup.options.add(newOption);

		return newOption;
	}

	/**
     * Add a single option for this drop down.
     * @param value Value of the option.
     * @param description Description that will be displayed (HTML encoded) to the operator.
     */
    public SelectOption addOption(String value, String description)
    {
        return addOption(value, description, null);
    }


	/**
	 * Add an option that has the same value and description.
	 * @param value The value and description offered by this option.
	 */
	public SelectOption addOption(String value)
	{
		return addOption(value, value);
	}

	/**
     * Add a single option for this drop down.
     * @param value Value of the option.
     * @param desc Description that will be displayed (HTML encoded) to the operator.
     */
    public SelectOption addOption(int value, String desc)
    {
        return addOption(Integer.toString(value), desc);
    }

	
    /**
     * Add a single option for this drop down.
     * @param value Value of the option.
     * @param desc Description that will be displayed (HTML encoded) to the operator.
     * @param tooltip If not null, this wil be the tool tip applied to this option.
     */
    public SelectOption addOption(int value, String desc, String tooltip)
    {
        return addOption(Integer.toString(value), desc, tooltip);
    }
    
    /**
     * Add all the values that implement <b>IntegerKeyObject</b>. 
     * If the <code>setOptionGroup</code> has been called then only the new objects will be in this group.
     * @param lst List of objects to add as drop down options.
     * @see com.MilaTor.DescribedObject
     */
    public void addAll(Collection lst)
    {
        addAll(lst, null);
    }

    /**
     * Add all the values that implement <b>IntegerKeyObject</b>. 
     * If the <code>setOptionGroup</code> has been called then only the new objects will be in this group.
     * @param lst List of objects to add as drop down options.
     * @param prefix Prepended to object key.
     * @see com.MilaTor.DescribedObject
     */
    public void addAll(Collection lst, String prefix)
    {
    	IntegerKeyObject object;
        String minfo;
       
        for (Object anObject : lst)
        {
        	object = (IntegerKeyObject) anObject;
        	if (object instanceof DescribedObject)
        		minfo = ((DescribedObject) anObject).getObjectDescription();
        	else
        		minfo = null;

        	if (prefix == null)
				addOption(object.getKey(), object.toString(), minfo);
			else
				addOption(prefix + object.getKey(), object.toString(), minfo);
        }
    }
    /**
     * Gets the values seperated by commas. May be used to validate the results of the drop down.
     * @return  A comma delimited list of all non-empty values.
     */
    public String getValues()
    {
        StringBuilder buff = new StringBuilder(8*options.size());
        
        for(SelectOption target: options)
        {
            if (target.value == null || target.value.length() <= 0)
                continue;
            buff.append(target.value).append(',');
        }
        if (buff.length()>0)
            buff.setLength(buff.length()-1);
        
        return buff.toString();
    }

    /**
     * Adds an option for every value in the array, using the value as its description.
     * NULL values are ignored.
     * @param array Values to add.
     */
    public void addOptions(String[] array)
    {
        for(int i=0; i<array.length; i++)
        {
            if (array[i] == null)
                continue;
            addOption(array[i]);
        }
    }

    /**
     * Adds an option for every row of the supplied array.
     * The column indexes of the key and description can be any column of the row.
     * index 0 = key index 1=description.. or any other number.
     * @param array Array containing rows and columns of key and description pairs.
     * @param iCol Index of the column to use as key.
     * @param iDesc Index of the column to use as description.
     */
    public void addOptions(String[][] array, int iCol, int iDesc)
    {
        int i;
        for(i=0; i<array.length; i++)
            addOption(array[i][iCol], array[i][iDesc] );
    }

    /**
     * Adds an option for every row of the supplied array, with the description
     * looked up in the resource bundle.
     * The column indexes of the key and description can be any column of the row.
     * index 0 = key index 1=description.. or any other number.
     * @param array Array containing rows and columns of key and description key pairs.
     * @param iCol Index of the column to use as key.
     * @param iDesc Index of the column holding the resource key of the description.
     * @param rb Resource bundle to find description.
     */
    public void addOptions(String[][] array, int iCol, int iDesc, ResourceBundle rb)
    {
        int i;
        String hold;

        for(i=0; i<array.length; i++)
        {
            hold = rb.getString( array[i][iDesc] );
            addOption(array[i][ iCol ], hold);
        }
    }

    /**
     * Constructs the HTML for this drop down menu.
     * @return HTML for the drop down box.
     */
    public String toString()
    {
        return getDropdown();
    }

    private void getGroupedOptions(StringBuilder buff, boolean bGroup)
    {
        for(OptionGroupEntry curGroup: lstOptionGroups)
        {
            if (curGroup.options.isEmpty())
                continue;

            // Only make option groups if they have a label!
            if (!StringUtil.isEmpty(curGroup.label))
            {
                if (bGroup)
                    htmlEncode(curGroup.label, buff.append("\n<optgroup label=\"")).append("\">");
                else
                    htmlEncode(curGroup.label, buff.append("\n<option class=\"MoverBanner\" value=\"\">"));
            }
            
            for(SelectOption newOption: curGroup.options)
                buff.append('\n').append(newOption.toString());

            if (bGroup && !StringUtil.isEmpty(curGroup.label))
                buff.append("\n</optgroup>");
        }
    }

    /**
	 * Appends all the attributes of this element to the given buffer.
	 * @param buff Buffer to append to (not null)
	 * @return Returns object passed.
	 */
	private StringBuilder getAttributes(StringBuilder buff) { return buff.append(getAttributes(new StringBuffer()).toString()); }

	/**
     * Makes the Dropdown of all the options added. Options whose value was passed
     * to addSelectedValue are selected.
     * @return The "&lt;select&gt;" tag with all its options.
     */
    public String getDropdown()
    {
		if (selectedValues != null)
		{
			String[] vals = selectedValues.toArray(new String[selectedValues.size()]);
			Arrays.sort(vals); // used for binary search
			
			for(SelectOption target : options)
			{
				if (java.util.Arrays.binarySearch(vals,target.value)>=0)
					target.selected=true;
			}
		}

		StringBuilder buff = new StringBuilder(options.size() * 80);
		
		buff.append("\n<select ");
		getAttributes(buff);
		getEvents(buff);

		buff.append(">");

		getGroupedOptions(buff, getBrowserCapabilities().supportsOptionGroup() && !noOptionGroups);

		buff.append("\n</select>\n");

		return buff.toString();
    }

    /**
     * Check to see if something was selected.
     * @return True if a selection has been made.
     */
    public boolean getIsSelected()
	{
        return getSelectedValue() != null;
    }

    /**
     * Get the currently selected value.
     * This will return the first selected value only. If none selected 
     * then NULL will be returned.
     * @return The value of the selected option.
     */
    public String getSelectedValue()
	{
		for (SelectOption target : options)
			if (target.selected)
				return target.value;

		return null;
    }

	public void addSelectedValue(String value)
	{
		if (selectedValues == null)
			selectedValues = new ArrayList<String>();
		
		selectedValues.add(value);
	}
    
}
