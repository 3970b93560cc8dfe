package com.MilaTor.servlet;

public class HTMLSelectElement extends DropdownMaker
{
    public HTMLSelectElement()
	{
    }

    /**
     * Sets the size
     * @param i
     */
    public void setSize(int i)
	{
		setAttribute("size", i);
	}

    /**
     * Set true if the select element should permit multiple selections.
     */
    public void setMultiple(boolean yes)
	{
		setAttribute("multiple", yes?"":null);
    }
}
