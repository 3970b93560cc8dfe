/*
 * Serves a search page built from a report definition named by class, and on POST also runs the
 * search and shows a table of results. doPost delegates to doGet, which tells the two apart by the
 * request method. The report class named by RptCls must extend MHReport and have a public int
 * constructor, which receives RptID. On POST, parameters flagged as argument become the displayed
 * columns, and the rest become "name=?" conditions whose typed values addCriteria places in an
 * array. That array goes to the data class's getForCriteria together with its cRecSource value. A
 * null mhr marks any failure and turns the page into an error message, while reportException only
 * prints the exception to standard error.
 */
package com.MilaTor.util.reporting;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.BaseServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finder is a generic search servlet. It builds a search form from a report class
 * (RptCls, RptID) and, on POST, lists the records of the data class (DataCls)
 * matching the submitted criteria.
 */
public class Finder extends BaseServlet {
    
    
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    setContentType(res);
    PrintWriter pw = getPrintWriter(res);
    String rptClsNm = req.getParameter("RptCls");
    String dataClsNm = req.getParameter("DataCls");
    // RptID is needed on both GET and POST; Integer.parseInt throws NumberFormatException when it
    // is missing or not numeric.
    int rptID = Integer.parseInt(req.getParameter("RptID"));
    Class dataCls=null;
    MHReport mhr=null;
    boolean isPost = req.getMethod().equalsIgnoreCase("POST");

    try
      {
          // Loading without initialization checks the type before any static initializer of the
          // named class runs, and a class that does not extend MHReport is handled like a missing
          // class.
          Class cls = Class.forName(rptClsNm, false, Finder.class.getClassLoader());
          if (!MHReport.class.isAssignableFrom(cls)) {
            throw new ClassNotFoundException(rptClsNm);
          }
          if (isPost) {
            // The data class is needed only for the search, so on GET dataCls stays null.
            dataCls = Class.forName(dataClsNm);
          }

          try
            {
              // Any reflective failure here leaves mhr null, which later selects the error
              // message.
              Constructor con = cls.getConstructor(new Class[] { Integer.TYPE });
              try
                {
                    mhr = (MHReport)con.newInstance(rptID);
                }
              catch (InstantiationException e)
                {
                  reportException(e);
                }
              catch (IllegalAccessException e)
                {
                  reportException(e);
                }
              catch (InvocationTargetException e)
                {
                  reportException(e);
                }
            }
          catch (NoSuchMethodException e)
            {
              reportException(e);
            }
      }
    catch (ClassNotFoundException e)
      {
        reportException(e);
      }
    // vResult is set only when the search runs, and vColDisplay holds the Field objects that
    // become the result columns.
    Vector vResult=null, vColDisplay=null;

    if (isPost && (mhr != null)) {
      String  whereClause = null;
      StringBuffer sbWhere = new StringBuffer();
      // Slots are filled in criteria order through crit, not in the order of the parameter
      // positions.
      Object [] oCond = new Object[mhr.vParameters.size()];
      vColDisplay=new Vector();
      int crit=0;
      Enumeration e=mhr.vParameters.elements();
      Field f=null;
      try {
        //parse submit parameters into:
        //1. Field objects of the data cls to display
        //2. WHERE and condition portions for the DB select
        while (e.hasMoreElements()) {
          MHReportParameter  mhrp = (MHReportParameter)e.nextElement();
          if (mhrp.argument) {
            // getField finds only public fields, and a NoSuchFieldException leaves the loop with
            // whereClause still null.
            f=dataCls.getField(mhrp.name);
            vColDisplay.addElement(f);
          } else {
            String  sData = req.getParameter(mhrp.name);
            // Storing the submitted value as default_value lets the redisplayed form show what the
            // user entered, and addCriteria converts it from there.
            mhrp.default_value = sData;
            sbWhere.append(mhrp.name).append("=? AND ");
            //this does assume the name of the report param matches the Field in the data
            //so there is no "argument name" field in the db
            boolean noError = addCriteria(oCond, mhrp, crit);
            if (!noError) {
              break;
            }
            crit++;
          }
        }
        // Drops the trailing " AND " (5 characters), so "a=? AND b=? AND " becomes "a=? AND b=?".
        // No criteria gives an empty string, which differs from null, the failure marker.
        whereClause = (sbWhere.length() == 0) ? "" : sbWhere.toString().substring(0, sbWhere.length() - 5);
      } catch (NoSuchFieldException nsfx) {
        reportException(nsfx);
      }

      if (whereClause == null) {
        mhr = null;                        //indicate error
      } else {
        String recSource=null;
        Method miLoadAll=null;
        Object oInstance=null;
        try {
          // getDeclaredField finds the field at any access level, and it is read with a null
          // target, as a static field; its value is passed on as the record source.
          Field f2=dataCls.getDeclaredField("cRecSource");
          try {
            // Invoked with a null target, as a static method, with the data class, record source,
            // where clause, an empty fourth string and the condition values; its result must be a
            // Vector of data-class records.
            miLoadAll=dataCls.getMethod("getForCriteria", new Class[] {Class.class, String.class, String.class, String.class, Object[].class});
            try {
              vResult=(Vector)miLoadAll.invoke(oInstance, new Object[]{dataCls, (String)f2.get(oInstance), whereClause, "", oCond});
            } catch (InvocationTargetException ite) {
              reportException(ite);
            } catch (IllegalAccessException iax) {
              reportException(iax);
            }
          } catch (NoSuchMethodException nsmx) {
            reportException(nsmx);
          }
        } catch (NoSuchFieldException nsfx) {
          reportException(nsfx);
        }
      }
    }
    
    // A POST whose search returned no Vector shows the error page, so the result table below
    // always has a non-null vResult.
    if (isPost && vResult == null) {
      mhr = null;                          //indicate error
    }
    pw.println(getPageBeginning());
    if (mhr == null) {
      pw.println("<BR><CENTER><H3><FONT COLOR=Red>Error describing the search!</FONT></H3></CENTER>");
    } else {
      pw.println("<H3>"+mhr.description+"</H3><BR><HR><BR><BR>");
      pw.println("<FORM NAME=\"frmFinder\" METHOD=\"POST\" ACTION=\"Finder\">");
      pw.println("<INPUT TYPE=Hidden NAME=\"RptCls\" VALUE=\""+rptClsNm+"\">");
      // The data class name is HTML-encoded so the hidden field carries it back on the next POST.
      pw.println("<INPUT TYPE=Hidden NAME=\"DataCls\" VALUE=\""+htmlEncode(dataClsNm, new StringBuilder())+"\">");
      pw.println("<INPUT TYPE=Hidden NAME=\"RptID\" VALUE=\""+rptID+"\">");
      // Builds the prompt rows and hidden inputs from mhr.vParameters, whose default_value now
      // holds any submitted values.
      pw.println(new com.MilaTor.util.reporting.ReportGUIBuilder(mhr).getHTMLGUI());
      pw.println("<BR><CENTER><INPUT TYPE=Submit VALUE=\" Search \"></CENTER>");
      pw.println("</FORM><BR>");
      //show the exceedingly simplified table of results here...
      if (isPost) {
        if (vResult.size() == 0) {
          pw.println("<I><FONT COLOR=Red>No matching records were found...</FONT></I>");
        } else {
          Enumeration e;
          pw.println("<TABLE BORDER=1 CELLPADDING=5>");
          StringBuffer sbTH=new StringBuffer("<TR>");
          // Header names follow the argument parameters in order, and each row loop reads the
          // fields in that same order.
          for (e = vColDisplay.elements(); e.hasMoreElements();) {
            Field fcol = (Field)e.nextElement();
            sbTH.append("<TH>")
                  .append(fcol.getName())
                  .append("</TH>");
          }
          pw.println(sbTH.toString()+"</TR>");
          e=vResult.elements();
          try {
            while (e.hasMoreElements()) {
              Object o=e.nextElement();
              pw.println("<TR>");
              for (int i=0; i < vColDisplay.size(); i++) {
                // Each field value goes through string concatenation, so a null field prints as
                // "null".
                pw.println("   <TD>"+((Field)vColDisplay.elementAt(i)).get(o)+"</TD>");
              }
              pw.println("</TR>");
            }
          } catch (IllegalAccessException iax) {
            reportException(iax);
          }
          pw.println("</TABLE>");
        }
      }
    }
    pw.println("</BODY></HTML>");
    pw.close();
  }
  
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    // Both methods share doGet, which reads the request method itself to decide whether to search.
    doGet(req, res);
  }
  //----------------------------------------------------------------------------
  private boolean addCriteria(Object[] oDest, MHReportParameter mhrp, int index) {
    // Returns false only for a failed number parse or date conversion; an unhandled type is
    // logged, still counts as success and leaves its slot unset.
    boolean noError = true;
    try {
    switch (mhrp.data_type)
      {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
          oDest[index] = mhrp.default_value;  //both maxLength are ignored
          break;

        case Types.BIT:
          // An unchecked checkbox sends no parameter, and Boolean.valueOf(null) gives false.
          oDest[index] = Boolean.valueOf(mhrp.default_value);  //if equal to "true" is set true
          break;

        case Types.FLOAT:
          oDest[index] = new Float(mhrp.default_value);
          break;

        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.DOUBLE:
          // NUMERIC, DECIMAL and DOUBLE all become Double, and non-numeric text throws a
          // NumberFormatException that the outer catch handles.
          oDest[index] = new Double(mhrp.default_value);  //NumberFormatException?
          break;
          
        case Types.INTEGER:
          oDest[index] = new Integer(mhrp.default_value);
          break;
          
        case Types.DATE:
          try {
            // Any exception from the SaneDate constructor is logged and reported as a failure.
            oDest[index] = new SaneDate(mhrp.default_value);
          } catch (Exception sdx) {
            reportException(sdx);
            noError=false;
          }
          break;
          
        default:
          reportException(new Exception("Unhandled parameter type: Finder.addCriteria()"));
      }
    } catch (NumberFormatException nfx) {
      reportException(nfx);
      noError=false;
    }
   return(noError);
  }
  //----------------------------------------------------------------------------
  private static void reportException(Exception e)
  {
    // The stack trace is rendered into a buffer and printed to standard error as a single string.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(baos, true);
    e.printStackTrace(pw);
    System.err.println(baos.toString());
  }
}
