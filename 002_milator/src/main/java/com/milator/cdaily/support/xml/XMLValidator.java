package com.milator.cdaily.support.xml;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.mail.MHMail;
import com.milator.cdaily.business.calitem;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * XMLValidator is the base class for the objects we use
 * to validate XML calendar items in the application.
 */
public abstract class XMLValidator
{
   private Locale lc = null;
   
   private ResourceBundle rb;
   /**
    * Sets the locale used when parsing numbers and dates.
    * 
    * @param aLocale the locale to use
    */
   public void setLocale(Locale aLocale) { lc = aLocale; }

   public Locale getLocale() {
      return lc == null ? Locale.getDefault() : lc;
   }
   
   /**
    * the resource bundle that we want to use by default for error messages.
    * This has to be set by the caller before validating.
    * 
    * @param rBndl
    */
   public void setResourceBundle(ResourceBundle rBndl) {
      rb = rBndl;
   }
   
   /** 
    * the resource bundle that we want to use by default for error messages.
    * @return the ResourceBundle used for error messages
    */
   public ResourceBundle getResourceBundle() { return rb; }
   
   /** 
    * Validate all the fields for the base definition.  Validate custom fields in the sub class implementation
    * @param fldInfo the field definition
    * @param fldValue the value supplied for the field
    * @return error message or null if no error
    */
   public String validateBasicFieldInfo(XMLFieldInfo fldInfo, String fldValue) {
     String errorMsg = null;  // null means no error
         
      if (null == fldValue) {
         if (fldInfo.required) {                    
            MessageFormat mf = new MessageFormat(rb.getString("ReqFldFldNotSupplied"));
            errorMsg = (mf.format(new Object[] { fldInfo.caption }, new StringBuffer(), null)).toString();
         }
         // A missing optional value is not a problem.
         return errorMsg;
      }
      try {
        if ("character".equals(fldInfo.datatype)) {
          // just leave it alone, nothing else to check
        } else if ("url".equals(fldInfo.datatype)) {
          // loose check of the URL scheme
          boolean validURL = fldValue.matches("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)");
          if (!validURL) {
            MessageFormat mf = new MessageFormat(rb.getString("InvalidURL"));
            errorMsg = mf.format(new Object[] { fldValue }, new StringBuffer(), null).toString();
          }
        } else if ("smtpaddress".equals(fldInfo.datatype)) {
          if (!MHMail.validateSMTPAddress(fldValue)) {
            errorMsg = rb.getString("InvalidEmailAddress");
          }
        } else if ("integer".equals(fldInfo.datatype)) {
          // the whole value must parse, not just a leading part
          
          NumberFormat nf = NumberFormat.getIntegerInstance(getLocale());
          ParsePosition pp = new ParsePosition(0);
          nf.parse(fldValue, pp);
          if (fldValue.length() == 0 || pp.getIndex() != fldValue.length())
            throw new ParseException(fldValue, pp.getErrorIndex());
        } else if ("date".equals(fldInfo.datatype)) {
          // also accept ISO yyyy-mm-dd dates
          if (fldValue.matches("\\d{4}-(0\\d|1[0-2])-([0-2]\\d|3[0-1])")) {
            @SuppressWarnings("unused")
            SaneDate tmpDate = new SaneDate(fldValue, 10); // throws InvalidDateException if invalid
          } else {
            // otherwise parse it using current locale.
            new SaneDate(fldValue, lc);
          }
        } else if ("time".equals(fldInfo.datatype)) {
            // time values are not checked
        } else if ("logical".equals(fldInfo.datatype)) {
          if (fldValue.length() > 0 && ((fldValue.charAt(0) == 'Y')||(fldValue.charAt(0) == 'N')))   {
            // do nothing
          } else {
            throw new ParseException("Logical Field value must be Y or N, not [" + fldValue + "]", 0);
          }
        } else if ("double".equals(fldInfo.datatype)) {
          NumberFormat nf = NumberFormat.getInstance(getLocale());
          nf.setParseIntegerOnly(false);
          ParsePosition pp = new ParsePosition(0);
          nf.parse(fldValue, pp);
          if (fldValue.length() == 0 || pp.getIndex() != fldValue.length())
            throw new ParseException(fldValue, pp.getErrorIndex());
        } else {
          throw new IllegalArgumentException("Unhandled data type [" + fldInfo.datatype + "]");
        }
      } catch (NumberFormatException nfe) {
        MessageFormat mf = new MessageFormat(rb.getString("InvalidFieldValue"));
        errorMsg = mf.format(new Object[] { fldInfo.caption, fldValue, nfe.toString() },
                new StringBuffer(), null).toString();   
      } catch (ParseException pe) {
        MessageFormat mf = new MessageFormat(rb.getString("InvalidFieldValue"));
        errorMsg = mf.format(new Object[] { fldInfo.caption, fldValue, pe.toString() },
                new StringBuffer(), null).toString();   
      } catch (InvalidDateException e) {
        MessageFormat mf = new MessageFormat(rb.getString("InvalidFieldValue"));
        errorMsg = mf.format(new Object[] { fldInfo.caption, fldValue, e.toString() },
                new StringBuffer(), null).toString(); 
        
      }
      return errorMsg;
   }
   /**
    * Tells whether the calendar item is valid for the configured XML document,
    * as defined by the Custom Fields.
    * 
    * @param xmlFields are the calendar item fields that we're interested in
    * @param calItem the calendar item object that we are validating
    * @param fldInfoList the List containing information about the fields.
    * @return boolean if the form data is valid or not. Throws an exception if not
    * @throws CustomFieldValidationException if one or more fields are invalid.
    */
   abstract public boolean beforeUpdate(Properties xmlFields, calitem calItem, List fldInfoList)
           throws CustomFieldValidationException;

   /**
    * Function called after update so any details can be undone if necessary.
    * @param calItem the calendar item that was just inserted
    */
    abstract public void afterUpdate(calitem calItem);
}
