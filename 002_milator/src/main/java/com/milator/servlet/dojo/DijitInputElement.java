package com.MilaTor.servlet.dojo;

import com.MilaTor.servlet.HTMLInputElement;

import java.util.Locale;
import java.util.ResourceBundle;

public class DijitInputElement extends HTMLInputElement {
	private Locale locale;
	private ResourceBundle bundle;

	DijitInputElement() {
		super();
	}

	/**
	 *	Set the locale
	 */
	public void setLocale(Locale lc) {
		locale = lc;
	}

	/**
	 *	Get the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 *	Set the Resource Bundle
	 */
	public void setResourceBundle(ResourceBundle rb) {
		bundle = rb;
	}

	/**
	 *	Get the Resource Bundle
	 */
	public ResourceBundle getResourceBundle() {
		return bundle;
	}

	/**
	 *	Get the Dijit Json Object type
	 *	@return Dojo Object Type
	 */
	public String getDojoType() {
		String sType = getAttribute("dojoType");
		if(sType == null) {
			throw new IllegalStateException("dojoType not Set!");
		}
		return sType;
	}

	/**
	 *	Set the Dojo object type
	 *	@param sType The type of element represented.  Cannot be null
	 */
	protected void setDojoType(String sType) {
		if(sType == null) {
			throw new IllegalArgumentException("sType cannot be null!");
		}
		setAttribute("dojoType",sType);
	}
}
