package com.MilaTor.servlet.dojo.amd;

import java.util.Locale;

public class DijitNumberSpinnerAMD extends DijitInputElementAMD {
    private int		maxDecimals	= 0;

    private int		maxValue	= 1000;

    private int		minValue	= 0;

    public DijitNumberSpinnerAMD(final String sValue, final Locale loc) {
        setDojoType("dijit/form/NumberSpinner");
        setLocale(loc);
        if (sValue != null) {
            setCurrentValue(sValue);
        }
    }

    /**
     * Set the maximun number of decimals to be distplayed after the points. This should normally be set to 2 for currency
     * format.
     * 
     * @param maxDecimal
     *            This is the number of decimals of precision. Set this to zero, to have the decimal place removed.
     */
    public void setDecimals(final int maxDecimal) {
        maxDecimals = maxDecimal;
    }

    /**
     * Set the maximun value that can be put into this box. Attempting to set a higher value will be caught by the system.
     * 
     * @param iMaxValue
     *            The maximum value
     */
    public void setMaxValue(final int iMaxValue) {
        maxValue = iMaxValue;
        int pos = (int) (Math.log10((double) Math.abs(iMaxValue)) + 1);
        setAttribute("maxlength", Integer.toString(pos));
        setStyle("font-size: 1.2em; width: " + ((double) pos * 1.2 + 1.0) + "em;");
    }

    /**
     * Set the minimum value for the box. Setting anything beyond this value will cause the system to reject the value.
     * 
     * @param iMinValue
     *            This is the minimum value for the object.
     */
    public void setMinValue(final int iMinValue) {
        minValue = iMinValue;
    }

    public void setDelta(final int iDelta) {
        setDojoProperty("smallDelta", Integer.toString(iDelta));
    }

    /**
     * Return the string buffer for the object.
     * 
     * @return A string that is the full formatirng fo the object.
     */
    public String toString() {
        // The limits and decimal places are passed to the spinner in the constraints property.
        setDojoProperty("constraints", "{max:" + maxValue + ",min:" + minValue + ",places:" + maxDecimals + "}");
        return super.toString();
    }
}
