package com.MilaTor.servlet.dojo.amd;

import com.MilaTor.servlet.DropdownMaker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class defines a drop down box that can be used. The name is a bit of a misnomer, as it is the a combo box, as that is the
 * easief editorial box to display and set up.
 * <p>
 * This is quite a basic form, with much of the functionality being added by the subclasses.
 * </p>
 */
public class DijitComboBoxAMD extends DropdownMaker
{
    private Map<String, String> dojoAttributes                    = new HashMap<String, String>();

    private Map<String, Object> dojoProperties                    = new HashMap<String, Object>();

    private static final String[] LITERAL_PROPERTIES                = { "store" };

    /**
     * Create a new dropdown box for DOJO.
     */
    public DijitComboBoxAMD() {
        setDojoType("dijit/form/ComboBox");
        setDojoProperty("autoComplete", Boolean.FALSE);
    }

    /**
     * Get the current dojotype. The is the constructor used for the Dojo object.
     */
    public String getDojoType() {
        String sDT = getDojoAttribute("dojo-type");
        if (sDT == null) {
            throw new IllegalStateException("dojo-type not Set!");
        }
        return sDT;
    }

    /**
     * Set the type of the Dojo constructon that you need. This should ALWAYS be set to the standard constructor for the DOJO, as
     * some implementations require different control names to function.
     * 
     * @param sType
     *            This is the name of the Dojo constructor.
     */
    protected void setDojoType(final String sType) {
        if (sType == null) {
            throw new IllegalArgumentException("sType cannot be null!");
        }
        AMDDependencyMonitor.addDependency(sType);
        setDojoAttribute("dojo-type", sType);
    }

    /**
     * Set an attribute for the control. This is a special set of short strings that affect dojo functionality. Setting a null
     * value will DELETE the string from the object.
     * 
     * @param name
     *            The name of the attribute.
     * @param sValue
     *            This is the value of the attribute.
     * @return The current DOJOHTMLElement Object.
     */
    public DijitComboBoxAMD setDojoAttribute(final String name, final String sValue) {
        if (dojoAttributes.containsKey(name)) {
            if (sValue == null) {
                dojoAttributes.remove(name);
            } else {
                dojoAttributes.put(name, sValue);
            }
        } else {
            if (sValue != null) {
                dojoAttributes.put(name, sValue);
            }
        }
        return this;
    }

    /**
     * Retrieve the value of an attribute. This will return NULL if the attribute is not set.
     * 
     * @param name
     *            The name of the attribute.
     * @return The String value of the attribute or NULL if no attribute.
     */
    protected String getDojoAttribute(final String name) {
        return dojoAttributes.get(name);
    }

    /**
     * Set an attribute for the control. These are special sets of attributes that are used to control the DOJO function. Setting
     * a null value deletes the attribute.
     * 
     * @param name
     *           The name of the property.
     * @param objValue
     *            The optionally JSON formatted value of the attribute. This can be NULL which deletes the attribute.
     * @return The current DOJOHTMLElement Object.
     */
    public DijitComboBoxAMD setDojoProperty(final String name, final Object objValue) {
        if (dojoProperties.containsKey(name)) {
            if (objValue == null) {
                dojoProperties.remove(name);
            } else {
                dojoProperties.put(name, objValue);
            }
        } else {
            if (objValue != null) {
                dojoProperties.put(name, objValue);
            }
        }
        return this;
    }

    /**
     * Get the map of Dojo properties attached so more than can be added in the funciton.
     * 
     * @param buf
     *            This is the buffer we are using to store the properties in.
     * @return Either the original buffer, or the buffer containing the Javascript command to implement the Dojo Properties
     *         componment of the text box.
     */
    protected StringBuffer getDojoProperties(final StringBuffer buf) {
        if (dojoProperties.isEmpty()) {
            return buf;
        }
        Object objVal = null;
        String sVal = null;
        buf.append(" data-dojo-props=\"");
        for (Map.Entry<String, Object> en : dojoProperties.entrySet()) {
            objVal = en.getValue();
            buf.append(en.getKey()).append(": ");
            if (objVal instanceof String) {
                sVal = (String) objVal;
                if (sVal.startsWith("[") || sVal.startsWith("{")) {
                    buf.append(sVal).append(',');
                } else if (Arrays.binarySearch(LITERAL_PROPERTIES, en.getKey()) >= 0) {
                    buf.append(en.getValue()).append(',');
                } else {
                    buf.append('\'').append(en.getValue()).append("',");
                }
            } else {
                buf.append(objVal.toString()).append(',');
            }
        }
        if (!dojoProperties.isEmpty()) {
            buf.setLength(buf.length() - 1);
        }
        buf.append('"');
        return buf;
    }

    /**
     * Add all the dojo attributes to the buffer. This can be used to retrieve all teh DOJOd attributesto the current string
     * buffer.
     * 
     * @param buf
     *            This is the buffer that we need to add the attributes to.
     * @return The same buffer that we used.
     */
    protected StringBuffer getDojoAttributes(final StringBuffer buf) {
        for (Map.Entry<String, String> en : dojoAttributes.entrySet()) {
            buf.append(" data-").append(en.getKey()).append("=\"").append(en.getValue()).append('"');
        }
        return buf;
    }

    /**
     * Return this String buffer.
     * 
     * @return The HTML of the drop down with the dojo attributes and properties inserted after the tag name.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        int iPos = buf.indexOf(" ");
        buf.insert(iPos, getDojoAttributes(new StringBuffer()).append(' ').toString());
        buf.insert(iPos, getDojoProperties(new StringBuffer()).append(' ').toString());
        return buf.toString();
    }
}
