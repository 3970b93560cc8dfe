package com.MilaTor.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple container class to construct a group of radio options. The intent is to construct this class, add the
 * needed options that may be referenced by the application, then simply place the output of the toString() method into
 * a JSP page. When the current value is set, the matching option is written as checked.
 * 
 * @see RadioOption
 */
public class RadioGroupMaker extends HTMLInputElement {

	public static class RadioOption extends HTMLInputElement {
		private String label;
		private String additionalText;

		public RadioOption(String value, String label) {
			super("radio");
			this.label = label;
			setAttribute("value", value);
		}

		public void setChecked(boolean checked) {
			setAttribute("checked", checked ? "" : null);
		}

		public void setDisabled(boolean disabled) {
			setAttribute("disabled", disabled ? "" : null);
		}

		/**
		 * Sets optional text written right after the option's label.
		 * 
		 * @param suffixText The text to append, or null for none
		 */
		public void setAdditionalText(String suffixText) {
			additionalText = suffixText;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(80);
			sb.append("<label>").append(super.toString()).append(' ').append(label).append("</label>");
			if (additionalText != null)
				sb.append(additionalText);
			return sb.toString();
		}

		@Override
		public void setName(String name) {
			if (getAttribute("id") == null) {
				setAttribute("id", name + "_" + getAttribute("data-position"));
			}
			super.setName(name);
		}

	}

	List<RadioOption> lstOptions = new ArrayList<RadioOption>();

	private String aOptions[][];
	private int iCount = 0;
	private String sCurrentValue = null;
	private String sSeparator = " ";
	private static final int DEFAULT_CAPACITY = 16;

	public RadioGroupMaker() {
		super("radio");
	}

	public RadioOption addOption(String value, String label) {
		RadioOption ro = new RadioOption(value, label);
		ro.setAttribute("data-position", Integer.toString(lstOptions.size()));
		lstOptions.add(ro);
		return ro;
	}

	public RadioOption addOption(int value, String label) {
		return addOption(Integer.toString(value), label);
	}

	public RadioOption addOption(String value) {
		return addOption(value, value);
	}

	public void addOptions(String[][] options) {
		for (int i = 0; i < options.length; i++) {
			addOption(options[i][0], options[i][1]);
		}
	}

	public int getOptionCount() {
		return lstOptions.size();
	}

	@Override
	public void setCurrentValue(String value) {
		for (RadioOption r : lstOptions)
			r.setChecked(value.equals(r.getAttribute("value")));
	}

	@Override
	public void setCurrentValue(int value) {
		setCurrentValue(Integer.toString(value));
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		for (RadioOption ro : lstOptions) {
			ro.setAttribute("id", null);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(lstOptions.size() * 80);
		String name = getAttribute("name");
		Set<Map.Entry<String, String>> events = getEventList().entrySet();
		String prefix = getAttribute("OptionPrefix");
		String suffix = getAttribute("OptionSuffix");
		setAttribute("OptionPrefix", null);
		setAttribute("OptionSuffix", null);
		Set<Map.Entry<String, String>> attributes = getAttributeMap().entrySet();

		// OptionPrefix and OptionSuffix were cleared above so they aren't
		// copied onto each option with the other attributes.

		if (prefix == null)
			prefix = "";
		if (suffix == null)
			suffix = "";

		for (RadioOption ro : lstOptions) {
			for (Map.Entry<String, String> e : events)
				ro.addEvent(e.getKey(), e.getValue());
			for (Map.Entry<String, String> a : attributes) {
				if ("id".equalsIgnoreCase(a.getKey()))
					continue;
				else
					ro.setAttribute(a.getKey(), a.getValue());
			}
			ro.setName(name);

			sb.append(prefix).append(ro.toString()).append(suffix).append(sSeparator);
		}

		return sb.toString();
	}

	/**
	 * Sets the trailing data written after each radio option. The default is a space.
	 * 
	 * @param separator The separator between options. May not be null.
	 */
	public void setSeparator(String separator) {
		sSeparator = separator;
	}
}
