package com.milator.cdaily.support;

/**
 * Constants
 */
public class Constants
{
  public static final int DAYS_YEAR = 365;
  public static final int DAYS_HALF_YEAR = 180;

  /** KBytes */
  public static final int ONE_K = 1024;
  public static final int TWO_K = ONE_K * 2;
  public static final int FOUR_K = ONE_K * 4;
  public static final int EIGHT_K = ONE_K * 8;
  public static final int SIXTEEN_K = ONE_K * 16;
  public static final int THIRTYTWO_K = ONE_K * 32;

  /**
   * Everything in this class is static so don't construct one.
   */
  private Constants()
  {
    super();
  }

}
