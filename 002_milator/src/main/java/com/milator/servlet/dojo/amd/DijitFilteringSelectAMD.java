package com.MilaTor.servlet.dojo.amd;

/**
 * <p>DijitFilteringSelectAMD creates a small combo box that can be used to select
 * entries. This is the subclass of DijitComboBoxAMD that is optimised for selecting different elements and adds the interface between
 * the drop down and the values to be displayed
 * </p>
 */
public class DijitFilteringSelectAMD extends DijitComboBoxAMD
{
    public DijitFilteringSelectAMD() {
        setDojoType("dijit/form/FilteringSelect");
    }

    /**
     * Set the current value of the combobox. This is the the preselected value for the searh that is displayed in the box.
     * 
     * @param iValue
     *            The int value to be set for the current value.
     */
    public void setCurrentValue(final int iValue) {
        setAttribute("value", iValue);
    }

    /**
     * Set the initially selected vaue for the combobox.
     * 
     * @see com.MilaTor.servlet.dojo.amd.DijitComboBoxAMD#setCurrentValue(java.lang.String)
     */
    public void setCurrentValue(final String sValue) {
        setAttribute("value", sValue);
    }
}
