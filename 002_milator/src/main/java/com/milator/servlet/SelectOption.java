package com.MilaTor.servlet;

import java.util.HashMap;
import java.util.Map;

public class SelectOption {
	public String value,label,title,groupLabel;
	private boolean disabled;
	public boolean selected;
	private Map<String,String> attributes;

	/**
	 *	Constructor
	 */
	public SelectOption(String value) {
		this.value = value;
		label = value;
	}

	/**
	 *	Constructor
	 */
	public SelectOption(String value,String label,boolean disabled) {
		this.value = value;
		this.label = label;
		this.disabled = disabled;
	}

	/**
	 *	Add an Attribute to the option list
	 * 	@param name Attribute name
	 * 	@param value Attribute value
	 */
	public void addAttribute(String name,String value) {
		if(attributes == null) {
			attributes = new HashMap<>();
		}
		attributes.put(name,value);
	}

	/**
	 *	Get an attribute value from the option list
	 * 	@param name Attribute name
	 * 	@param dflVal Default Value. Optional
	 * 	@return The value of the attribute
	 */
	public String getAttribute(String name,String... dflVal) {
		String value = null;
		if(attributes != null) {
			value = attributes.get(name);
		}
		if(value == null && dflVal.length > 0) {
			value = dflVal[0];
		}
		return value;
	}

	/**
	 *	Set Disabled or Enabled
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 *	Add an Attribute to the option list
	 * 	@param name Attribute name
	 * 	@param value Attribute value
	 */
	public void addCustomAttribute(String name,String value) {
		addAttribute("data-"+name,value);
	}

	/**
	 *	Append the attributes to a StringBuilder
	 */
	public StringBuilder getAttributesAsString(StringBuilder sb) {
		if(attributes != null) {
			for(Map.Entry<String,String> e : attributes.entrySet()) {
				sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
			}
		}
		return sb;
	}

	/**
	 *	Set a CSS style for the option list
	 */
	public void setStyle(String css) {
		addAttribute("style",css);
	}

	/**
	 *	Set the class for the option list
	 */
	public void setClass(String className) {
		addAttribute("class",className);
	}

	/**
	 *	Get the HTML Option Element as a string
	 *	@return HTML Option Element
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("<option value=\"");
		HTMLElement.htmlEncode(value,sb).append('"');
		if(disabled) {
			setClass("MoverDisabled");
			sb.append(" disabled");
		}
		if(title != null) {
			sb.append(" title=\"");
			HTMLElement.htmlEncode(title,sb).append('"');
		}
		getAttributesAsString(sb);
		if(selected) {
			sb.append(" selected");
		}
		sb.append('>');
		HTMLElement.htmlEncode(label,sb);
		return sb.toString();
	}
}
