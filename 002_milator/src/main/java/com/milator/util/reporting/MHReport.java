package com.MilaTor.util.reporting;

import com.MilaTor.db.BaseDBBizObj;

import java.sql.ResultSet;
import java.util.Vector;

/**
 * MHReport is the base class for report definitions. The Finder and the
 * ReportGUIBuilder are driven from the info held here.
 */
public abstract class MHReport extends BaseDBBizObj {

  /** The report database id */
  public int report_id;
  /** The report title */
  public String title;
  /** The report description */
  public String description;
  /** A Report target. This is a description of the source or target of report data */
  public String target;
  /** The report group name */
  public String group_name;
  /** selection criteria (MHReportParameter objects) */
  public Vector vParameters;

  /**
   * Default constructed.
   */
  protected MHReport() {
    super();
  }

  /**
   * Instantiation where the defaults are fetched from a back store.
   */
  protected MHReport(ResultSet dbReportRS) {
    super(dbReportRS);
  }

  protected MHReport(String rptTitle, String rptDesc) {
    super(rptTitle, rptDesc);
  }

}
