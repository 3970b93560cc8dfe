package com.MilaTor.util.reporting;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.Enumeration;

/**
 * ReportGUIBuilder builds the GUI (no buttons or rows) as a HTML table. In this
 * construct, the user of the class will 
 * <P>1. provide the backing MHReport
 * <P>2. set optional variables to allow extremely simple formatting--beyond 
 * a basic table with the prompts in bold plus "basic style" controls.
 * <P>3. Ask for the GUI
 * <P>4. Insert the GUI where desired along with a submit button, etc.
 */
public class ReportGUIBuilder {
  /** The backing MHReport */
  public MHReport Report=null;
  /** The table border */
  public int TblBorder=0;
  /** The cell padding */
  public int TblCellPadding=5;
  /** Does the prompt column get bolding? */
  public boolean BoldedPrompt=true;
  
  /**
   * Constructed with a backing report with a valid MHReport instantiation, but
   * its internal Vector with the MHReportParam must also be set.
   */
  public ReportGUIBuilder(MHReport mhReport) {
    Report=mhReport;
  }
  
  /**
   * Returns a complete inner GUI with the params from the Report, building a
   * table to get the user to populate it.
   * @return a GUI for the user
   */
  public String getHTMLGUI() {
    if (Report == null) {
      return("<B>Error: Report not specified!</B>");
    }
    String htmlInput="";
    if (Report.vParameters.size() > 0) {
      StringBuffer sbFormContent = new StringBuffer("<TABLE BORDER="+TblBorder+" CELLPADDING="+TblCellPadding+">\n");
      StringBuffer sbHiddenContent = new StringBuffer("");
      Class oC=null;
      for (Enumeration e = Report.vParameters.elements(); e.hasMoreElements();) {
        MHReportParameter mhrp = (MHReportParameter)e.nextElement();
        if (mhrp.argument) {
          sbHiddenContent.append("<INPUT TYPE=Hidden NAME=\"")
                                                .append(mhrp.name)
                                                .append("\" VALUE=\"")
                                                .append(mhrp.default_value)
                                                .append("\">");
        } else {
          sbFormContent.append("<TR>\n   <TD>")
                              .append(BoldedPrompt ? "<B>" : "")
                              .append(mhrp.prompt)
                              .append(BoldedPrompt ? "</B>" : "")
                              .append("</TD>\n   <TD>");
          if (mhrp.gui_creator_class == null) {
            sbFormContent.append(HTMLCtl(mhrp.name, mhrp.data_type, mhrp.maxlength, mhrp.default_value));
          } else {
            // static getHTMLInput(name, default) of the custom GUI class
            Method mi;
            try {
              oC=Class.forName(mhrp.gui_creator_class.trim());
              try {
                mi=oC.getMethod("getHTMLInput", new Class[] {String.class, String.class}); 
                try {
                  sbFormContent.append((String)mi.invoke(null, new Object[] {mhrp.name, mhrp.default_value}));
                } catch (IllegalAccessException iax) {
                  System.err.println(iax);
                } catch (InvocationTargetException ite) {
                  System.err.println(ite);
                }
              } catch (NoSuchMethodException nsmx) {
                System.err.println(nsmx);
              }

            } catch (ClassNotFoundException cnfx) {
              System.err.println(cnfx);
            }
          }
          sbFormContent.append("</TD>\n</TR>\n");
        } 
      }
      htmlInput = sbFormContent.toString()+"</TABLE>\n"+sbHiddenContent.toString();
    }
    return htmlInput;
  }
  //----------------------------------------------------------------------------
  private static String HTMLCtl(String ctlName, int dataType, Integer maxLen, String value) {
    if (dataType == Types.BIT) {
      return("<INPUT TYPE=Checkbox NAME=\""+ctlName+"\""+("1".equals(value) ? " CHECKED>" : ">"));
    } else {
      String inCtl="<INPUT TYPE=Text NAME=\""+ctlName+"\"";
      if ((maxLen != null) && (maxLen.intValue() > 0)) {
        inCtl += " SIZE="+(maxLen.intValue() > 50 ? "50" : maxLen.toString())+" MAXLENGTH="+maxLen.toString();
      }
      inCtl += " VALUE=\""+(value==null ? "" : value)+"\">";
      return(inCtl);
    }
  }
  //----------------------------------------------------------------------------
  public static void tryLoad(String clsName) {
    Class oC=null;
    try {
      oC = Class.forName(clsName);
    } catch (ClassNotFoundException cnfx) {
      System.out.println(cnfx);
    }
  }
}
