package com.milator.cdaily.support.xml;

import com.milator.cdaily.business.calitem;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Super simple XML Validator, just does the bare basic field validation.
 *
 */
public class SimpleXMLValidatorImpl extends XMLValidator
{
  /* (non-Javadoc)
   * @see com.milator.cdaily.support.xml.XMLValidator#afterUpdate(com.milator.cdaily.business.calitem)
   */
  public void afterUpdate(calitem aItem)
  {
    // doesn't do anything here.
  }
  /**
   * Validate the form 
   */
  public boolean beforeUpdate(Properties xmlFields, calitem aItem, List fieldInfoList) throws CustomFieldValidationException
  {
    Iterator it = fieldInfoList.iterator();
    CustomFieldValidationException e = new CustomFieldValidationException();
    while (it.hasNext()) {
      XMLFieldInfo fi = (XMLFieldInfo) it.next();
      String fieldVal = (String) xmlFields.get(fi.name);
      String result = this.validateBasicFieldInfo(fi, fieldVal);
      if (result != null)
        e.addMessage(result);     
    }
    if (e.getItemCount() > 0)
      throw e;
    return true;
  }
}
