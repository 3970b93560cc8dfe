package com.MilaTor.util.reporting;

/**
 * The GUI Extensions (custom subclasses) are expected to be of this type as
 * loadable object elements.
 */
public abstract class ParamGUI {
  /**
   * Generates the HTML element which can be included in the output from an MHReport
   * by the ReportGUIBuilder
   * @param name The name to assign to the element
   * @param defVal The default value
   * @return String HTML representation of the GUI element. Should be in a cell
   */
  public static String getHTMLInput(String name, String defVal) {
    return("");
  }
}
