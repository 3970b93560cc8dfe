package com.MilaTor.servlet.dojo.amd;

import java.util.Locale;

/**
 * The DijitSlider.java class defines the slider description with the following syntax:
 * 
 * <pre>
 * &lt;div data-dojo-type=&quot;dijit.form.HorizontalSlider&quot;
 * data-dojo-id=&quot;vSlider&quot;
 * data-dojo-props=&quot;name: 'volume-name', intermediateChanges:true&quot;
 * class=&quot;slider volumeSlider&quot; minimum=&quot;0&quot; maximum=&quot;100&quot; value=&quot;75&quot; discreteValues=&quot;5&quot;&gt;
 * </pre>
 * 
 * This is a common Class that draws a slider agreeable to DOJO.
 */
public class DijitSliderAMD extends DijitInputElementAMD {
    private int		maxValue		= 100;

    private int		minValue		= 0;

    private int		iValue			= 0;

    private boolean	showButtons		= true;

    private int		discreteValues	= Integer.MIN_VALUE;

    public DijitSliderAMD(final int value, final Locale loc) {
        setDojoType("dijit/form/HorizontalSlider");
        setLocale(loc);
        iValue = value;
    }

    /**
     * Set this to true if the slider needs to show the left hand and right hand buttons.
     * 
     * @param showButtons
     *            Set this to true if you need to show the buttons.
     */
    public void setShowButtons(final boolean showButtons) {
        this.showButtons = showButtons;
    }

    /**
     * Set the number of discrete values for the slider bar. This is how much of a "snap" is used for the slider bar. Set this to
     * any value greater than zero in order to have the discrete values.
     * 
     * @param discreteValues
     *            The number of discrete values on the range of the slider.
     */
    public void setDiscreteValues(final int discreteValues) {
        this.discreteValues = discreteValues;
    }

    /**
     * The maximum value for the slider. This should be divisible by the discrete value required.
     * 
     * @param maxValue
     *            The maximum number of the value used in the slider.
     */
    public void setMaxValue(final int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * The minimum value for the slider bar.
     * 
     * @param minValue
     *            The lowest value for the slider bar.
     */
    public void setMinValue(final int minValue) {
        this.minValue = minValue;
    }

    /**
     * Generate a div tag in which the slider can be placed. This controle, once placed into a form, will create a variable
     * containing the value for the slider.
     */
    public String toString() {
        removeAttribute("type");
        StringBuffer buf = new StringBuffer(256);
        buf.append("<div ");
        getAttributes(buf);
        getEvents(buf);
        getDojoAttributes(buf);
        buf.append(" data-dojo-props=\"value: ").append(iValue).append(", minimum: ").append(minValue).append(", maximum: ").append(maxValue).append(", showButtons: ").append(
                showButtons);
        if (discreteValues > 0) {
            buf.append(", discreteValues: ").append(discreteValues);
        }
        buf.append("\"></div>");
        return buf.toString();
    }

    /**
     * Use the integer value to set the new contents of the slider.
     * 
     * @see com.MilaTor.servlet.dojo.amd.DijitInputElementAMD#setCurrentValue(int)
     */
    public void setCurrentValue(final int value) {
        iValue = value;
    }
}
