package com.MilaTor.servlet.dojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DijitForm {
	private List<String> lstTypes = new ArrayList<>();
	private String sScriptPath;
	private Locale lc;
	private boolean bDateSet = false;
	private List<String> layerFiles = new ArrayList<>();

	/**
	 *	Constructor
	 *	@param lc The Locale
	 */
	public DijitForm(Locale lc) {
		this.lc = lc;
	}

	/**
	 *	Add the Dojo Type of the Input Element
	 *	@param element The Input Element
	 */
	public void addInput(DijitInputElement element) {
		if(element instanceof DijitTimeTextBox || element instanceof DijitDateTextBox) {
			setDate();
		}
		lstTypes.add(element.getDojoType());
	}

	/**
	 *	Set the Date to be used
	 */
	private void setDate() {
		if(!bDateSet) {
			lstTypes.add("dojo.date.locale");
			bDateSet = true;
		}
	}

	/**
	 *	Add a require to be added to the page
	 *	@param sPackage The package to be added
	 */
	public void addRequire(String sPackage) {
		if(sPackage.indexOf("Date") > 0 || sPackage.indexOf("Time") > 0) {
			setDate();
		}
		lstTypes.add(sPackage);
	}

	/**
	 *	Set the Script Path
	 *	@param scriptPath Script path
	 */
	public void setScriptPath(String scriptPath) {
		sScriptPath = scriptPath;
		if(!sScriptPath.endsWith("/")) {
			sScriptPath += "/";
		}
	}

	/**
	 *	Get the generated javascript
	 *	@return Dojo Javascript
	 */
	public String getJavaScript() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("<script type=\"text/javascript\" src=\"").append(sScriptPath).append("dojo/dojo.js\"")
			.append(" data-dojo-config=\"parseOnLoad: true, locale: '").append(lc.getLanguage()).append(lc.getCountry().isEmpty() ? "" : "-" + lc.getCountry().toLowerCase()).append("'\"")
			.append("></script>\n");
		for(String file : layerFiles) {
			sb.append("<script type=\"text/javascript\" src=\"").append(sScriptPath).append(file).append("\"></script>\n");
		}
		sb.append("<script type=\"text/javascript\">\n");
		lstTypes.add("dojo.parser");
		for(String type : lstTypes) {
			sb.append("dojo.require(\"").append(type).append("\");\n");
		}
		// Date and Time?
		if(bDateSet) {
			sb.append("dojo.requireLocalization('dojo.cldr','gregorian','").append(lc.getLanguage()).append(lc.getCountry().isEmpty() ? "" : "-" + lc.getCountry().toLowerCase()).append("');\n");
		}
		sb.append("</script>\n");
		return sb.toString();
	}

	/**
	 *	Add an additional layer file
	 */
	public void addLayerFile(String file) {
		layerFiles.add(file);
	}
}
