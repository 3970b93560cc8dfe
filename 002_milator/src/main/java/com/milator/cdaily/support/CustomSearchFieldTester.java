package com.milator.cdaily.support;

import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.calitem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CustomSearchFieldTester
{
  public String name;
  private boolean isMultipleChoice = false;
  private boolean isMultiSelect = false;
  private String[] multiSearchValues;
  private SearchToken[] singleSearchValues;
  private Locale lc;

  public CustomSearchFieldTester(String sName, Locale _lc)
  {
    name = sName;
    lc = _lc;
  }

  /**
   *  Set a single value to search.  It may contain ANY of the search rules
   *  available.
   *
   * @param text  Text possibly with +/- rules
   */

  public void setSingleSearchValue(String text)
  {
    isMultipleChoice = false;
    singleSearchValues = SearchToken.createTokenList(text.toLowerCase(lc));
  }

  /**
   * Set multiple values to search
   * <p/>
   * Wildcard + and - rules not allowed when using this function.
   *
   * @param saVals String array of text to search on.
   */
  public void setMultiSearchValues(String saVals[])
  {
    isMultipleChoice = true;
    multiSearchValues = new String[saVals.length];
    for (int ii = 0; ii < saVals.length; ii++)
    {
      multiSearchValues[ii] = saVals[ii].toLowerCase(lc);
    }

    Arrays.sort(multiSearchValues);  // Must do binary search
  }

  public void setMultiSelect(boolean b)
  {
    isMultiSelect = b;
  }

  public boolean testItem(calitem ci)
  {
    String sItemVal = ci.getXMLTabData().getProperty(name);

    // If there is no property setting for this item, we automatically fail
    // the test

    if (sItemVal != null)
    {
      sItemVal = sItemVal.toLowerCase(lc);

      // Match a single value or if it matches any one of the list of values, this passes

      if (isMultipleChoice)
      {
        if (!isMultiSelect)
        {
          return (Arrays.binarySearch(multiSearchValues, sItemVal) >= 0);
        }
        else
        {
          List list = StringUtil.crackString(sItemVal, ",");

          int cnt = list.size();
          for (int ii = 0; ii < cnt; ii++)
          {
            sItemVal = (String) list.get(ii);
            if (Arrays.binarySearch(multiSearchValues, sItemVal) >= 0) return true;
          }
        }
      }

      // Match something per the search rules

      else
      {
        int cnt = singleSearchValues.length;
        for (int ii = 0; ii < cnt; ii++)
          switch (singleSearchValues[ii].containedIn(sItemVal))
          {
            case 1:  // pass
              return true;

            case 2:  // fail
              return false;

            default:
              // Continue
          }
      }
    }
    return false;
  }
}
