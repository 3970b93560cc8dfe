/*
 * Renders a Dojo rich-text editor as a div holding the raw value, followed by a hidden textarea
 * that carries the HTML-encoded value under the field name.
 */
package com.MilaTor.servlet.dojo;

import com.MilaTor.servlet.BaseServlet;

public class DijitEditor extends DijitInputElement {

	/**
	 *	Constructor
	 *	@param value Current Value
	 *	@param sRef Name
	 */
	public DijitEditor(String value,String sRef) {
		setAttribute("type",null);
		setDojoType("dijit.Editor");
		setName(sRef);
		if(value != null) {
			setCurrentValue(value);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append("\n<div ");
		String value = getCurrentValue();
		String sRef = getName();
		// Name and value are cleared before getAttributes so they stay off the div, which gets ID
		// plus the name instead; both are restored afterwards.
		setName(null);
		setID("ID"+sRef);
		setCurrentValue(null);
		getAttributes(sb);
		getEvents(sb);
		sb.append('>');
		if(value != null) {
			sb.append(value);
			setCurrentValue(value);
		}
		sb.append("</div>");
		// Set the Value
		setName(sRef);
		// The hidden textarea holds the form field name, so its encoded copy of the value is what
		// a form submits.
		sb.append("\n<textarea rows=1 cols=10 style=\"display: none;\" name=\"").append(sRef).append("\">");
		if(value != null) {
			BaseServlet.htmlEncode(value,sb);
		}
		sb.append("</textarea>\n");
		return sb.toString();
	}
}
