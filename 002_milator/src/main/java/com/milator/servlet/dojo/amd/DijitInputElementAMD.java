package com.MilaTor.servlet.dojo.amd;

import com.MilaTor.servlet.HTMLInputElement;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This is an extended form of an input elements that manafacturates the dijit attributes.
 */
public class DijitInputElementAMD extends HTMLInputElement {
    private Locale                  locale;

    private ResourceBundle          bundle;

    private Map<String, String>     dojoAttributes      = new HashMap<String, String>();

    private Map<String, Object>     dojoProperties      = new HashMap<String, Object>();

    protected static final String   DOJO_TYPE           = "dojo-type";

    DijitInputElementAMD() {

    }

    /**
     * Set the locale for the dojo construct. This is set automatically into the locale attribute.
     * 
     * @param loc
     *            This is the locale that we have been set with.
     */
    public void setLocale(final Locale loc) {
        this.locale = loc;
        setAttribute("lang", loc.getLanguage().toLowerCase(Locale.ENGLISH) + "-" + loc.getCountry().toLowerCase(Locale.ENGLISH));
    }

    /**
     * The current locale for the control. This is the locale that we have been set with.
     * 
     * @return The locale of the control, or null if none was set.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Set the optional resource bundle for the control. This is set into the object, but not attached in any way to the object
     * properties.
     * 
     * @param bundle
     *            This is the resource bundle we are using for the file.
     */
    public void setResourceBundle(final ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Retrieve any resource bundle associated with the given control.
     * 
     * @return The resouce bundle we are using, might return null, if the resource bundle was not defined.
     */
    public ResourceBundle getResourceBundle() {
        return this.bundle;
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
        setDojoAttribute(DOJO_TYPE, sType);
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
    public DijitInputElementAMD setDojoAttribute(final String name, final String sValue) {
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
     *            The name of the property.
     * @param objValue
     *            The optionally JSON formatted value of the attribute. This can be NULL which deletes the attribute.
     * @return The current DOJOHTMLElement Object.
     */
    public DijitInputElementAMD setDojoProperty(final String name, final Object objValue) {
        if (dojoProperties.containsKey(name)) {
            if (objValue == null) {
                dojoProperties.remove(name);
            } else {
                dojoProperties.put(name, objValue);
            }
        } else if (objValue != null) {
            dojoProperties.put(name, objValue);
        }
        return this;
    }

    /**
     * Set an attribute for the element. These are special sets of attributes for the item that affect how the DOJO features
     * work. Use this method to set a property to a value.
     * 
     * @param name
     *            This is the name of the attribute used to set the value.
     * @param sVal
     *            This is the value that is used usually as a String. This does need to be set as a JSON object as the escaping
     *            of the characters when setting up the form will not have the values properly set.
     * @return The same object as we used for this method.
     */
    public DijitInputElementAMD setDojoProperty(final String name, final String sVal) {
        if (dojoProperties.containsKey(name)) {
            if (sVal == null) {
                dojoProperties.remove(name);
            } else {
                dojoProperties.put(name, sVal);
            }
        } else if (sVal != null) {
            dojoProperties.put(name, sVal);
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
                if ("null".equals(sVal)) {
                    buf.append(sVal);
                } else if ("true".equals(sVal) || "false".equals(sVal)) {
                    buf.append(sVal);
                } else if (sVal.startsWith("[") || sVal.startsWith("{")) {
                    buf.append(sVal);
                } else {
                    buf.append('\'').append(en.getValue()).append('\'');
                }
            } else {
                buf.append(objVal);
            }
            buf.append(',');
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
     * @return The HTML input element with the dojo attributes and properties added before the closing bracket.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());

        sb.setLength(sb.length() - 1);
        getDojoAttributes(sb);
        getDojoProperties(sb);
        sb.append('>');
        return sb.toString();
    }
}
