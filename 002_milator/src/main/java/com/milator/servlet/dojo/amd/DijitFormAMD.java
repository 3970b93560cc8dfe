package com.MilaTor.servlet.dojo.amd;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The class we use to build a dijit form. This is used to manage all the text that is associated with the setting up of the the
 * dojo controls.
 * <p>
 * In most cases, this should be placed into the head element of a page.
 * <p>
 * You can use the object to add any control that is needed. The class will collect all the controls and will generate
 * the code for you.
 */
public class DijitFormAMD {
    private Set<String>		setTypes	= new HashSet<String>();

    private String			sScriptPath;

    private Locale			lc;

    private boolean			bDateSet	= false;

    private Set<String>		layerFiles	= new HashSet<String>();

    public DijitFormAMD(final Locale loc) {
        lc = loc;
    }

    /**
     * Add a new input element to the form. This is used to make sure that the dojo type of the element is required in the AMD
     * loader.
     * 
     * @param combo
     *            The input element that we are adding.
     */
    public void addInput(final DijitInputElementAMD combo) {
        if ((combo instanceof DijitTimeTextBoxAMD) || (combo instanceof DijitDateTextBoxAMD)) {
            setDate();
        }
        setTypes.add(combo.getDojoType());
    }

    private void setDate() {
        if (!bDateSet) {
            setTypes.add("dojo/date/locale");
            bDateSet = true;
        }
    }

    /**
     * This is used to add a new dojo file to the specifed requires block in the Dojo.js loader. This is normally done for
     * dijit, but you can add other parts of DOJO here.
     * 
     * @param sRequires
     *            This is the name of the required class we need to "require".
     */
    public void addRequire(final String sRequires) {
        if (sRequires.indexOf("Date") > 0 || sRequires.indexOf("Time") > 0) {
            setDate();
        }
        if (!setTypes.contains(sRequires)) {
            setTypes.add(sRequires);
        }
    }

    /**
     * This is used to add a list of Required classes to the dijit.js loader. This works by calling addRequires for every element
     * in the array.
     * 
     * @param sRequires
     *            An array of Strings that we wish to add as requires.
     */
    public void addRequires(final String sRequires[]) {
        for (String sRequire : sRequires) {
            addRequire(sRequire);
        }
    }

    /**
     * Set the base path to the scripts and files that are going to be used witht the packages. This needs to be the full path as
     * follows:
     * 
     * <pre>
     * http://localhost/dijit
     * </pre>
     * 
     * This will generate a better path for the SCRIPT link, rather then having a relative folder.
     * 
     * @param sScriptPath
     *            This is set to the base path for the dijit and dojo files.
     */
    public void setScriptPath(final String sScriptPath) {
        this.sScriptPath = sScriptPath;
        if(!this.sScriptPath.endsWith("/"))
            this.sScriptPath += "/";
    }

    /**
     * Retrieve the Javascript text that sets up the loader and then the require items to the file.
     * 
     * @return The script tags for the dojo loader, the layer files and the require block.
     */
    public String getJavaScript() {
        StringBuilder buf = new StringBuilder(256);

        buf.append("<script type=\"text/javascript\" src=\"").append(this.sScriptPath ).append("dojo/dojo.js\" data-dojo-config=\"parseOnLoad: true, locale: '").append(lc.getLanguage()).append(lc.getCountry().isEmpty() ? "" : "-" + lc.getCountry().toLowerCase()).append("'\"></script>\n");
        for (String layer : layerFiles) {
            buf.append("<script type=\"text/javascript\" src=\"").append(this.sScriptPath ).append(layer).append("\"></script>\n");
        }
        buf.append("<script type=\"text/javascript\">\n");
        buf.append("require([");

        setTypes.add("dojo/parser");
        if (bDateSet) {
            setTypes.add("dojo/date/locale");
        }
        String sDojoItems[] = setTypes.toArray(new String[setTypes.size()]);
        Arrays.sort(sDojoItems);
        for (String sLine : sDojoItems) {
            buf.append("\n\"").append(sLine).append("\",");
        }
        buf.setLength(buf.length() - 1);
        buf.append("]");
        if (bDateSet) {
        }
        buf.append(");\n</script>\n");
        if (AMDDependencyMonitor.trackDependencies()) {
            AMDDependencyMonitor.addDependencies(setTypes.toArray(new String[setTypes.size()]));
        }
        return buf.toString();
    }

    /**
     * Add a layers file to the the javascript list. This is the javascript layers file that is created and we wish to add for
     * this file.
     * 
     * @param sLayer
     *            This is the name of the file that is added.
     */
    public void addLayerFile(final String sLayer) {
        layerFiles.add(sLayer);
    }
}
