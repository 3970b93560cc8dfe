package com.MilaTor.util.reporting;

import com.MilaTor.db.BaseDBBizObj;

import java.sql.ResultSet;

/**
 * MHReportParameter is a base class for the "criteria" of a particular report
 * including GUI widget setup.
 */
public abstract class MHReportParameter extends BaseDBBizObj
{
  /** PK */
  public int param_id;
  /** FK to master */
  public int report_id;
  /** Parameter name. This is what is used by the Finder to fetch vars and the GUI String */
  public String name;
  /** The prompt for the GUI */
  public String prompt;
  /** Data type from Types for the parameter */
  public int data_type;
  public Integer maxlength;
  public String default_value;
  public Integer sequence;
  /** Is this parameter required by the GUI (else optional) ?*/
  public boolean required;
  /** Is a result column passed as a hidden argument (else a search criterion) */
  public boolean argument;
  /** Is the parameter to display in the result set */
  public boolean result_display;
  /** The class creating the GUI element */
  public String gui_creator_class;
  public String oldsequence;

  /**
   * Default instantiation.
   */
  protected MHReportParameter()
  {
    super();
  }

  /**
   * Instantiation where the defaults are fetched from a back store.
   */
  protected MHReportParameter(ResultSet dbRS)
  {
    super(dbRS);
  }

  protected MHReportParameter(String rpID, String name)
  {
    super(rpID, name);
  } 
}
