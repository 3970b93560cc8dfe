package com.MilaTor.servlet.dojo.amd;

import com.MilaTor.times.TimeUtils;

import java.text.DateFormat;
import java.util.Locale;

/**
 * A concrete subclass of DijitInputElementAMD that generates code for the 
 * AMD dijit/form/TimeTextBox dijit.
 * 
 * @see DijitInputElementAMD
 * @see DijitTextBoxAMD
 * @see DijitContainerAMD
 * @see DijitFormAMD
 */
public class DijitTimeTextBoxAMD extends DijitInputElementAMD
{
/**
 * Regular expression to test a TextBox value of the form "T06:00:00"
 **/
public static final String DIJIT_TIMEFORMAT_REGEX = "^T([0-1]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$";

/**
 * Constructor with initial time value and Locale parameters.
 * @param time  The initial time value, or null for none.
 * @param locale The Locale to use for parsing the initial time value.
 */
public DijitTimeTextBoxAMD(String time, Locale locale)
{
   setDojoType("dijit/form/TimeTextBox");
   setLocale(locale);

   //The initial value passed to a TimeTextBox must be formatted like this: T10:00:00
   if (time != null)
   {
      //Parse the time into hour & minutes and reformat to HH:MM:SS
      int tmp = TimeUtils.parseTime(time, locale);
      int hour = tmp/100;
      int min = tmp%100;
      StringBuilder buffer = new StringBuilder();
      buffer.append('T');
      if (hour < 10)
         buffer.append('0');
      buffer.append(hour);
      buffer.append(':');
      if (min < 10)
         buffer.append('0');
      buffer.append(min);
      buffer.append(":00");   //Seconds
      setCurrentValue(buffer.toString());
   }

}  //DijitTimeTextBoxAMD() Time & Locale Constructor

/**
 * Sets the visible and clickable increment in minutes.<br>
 * e.g. setIncrement(120, 30);
 * @param visibleinc    Visible increment in minutes between visible options in the dropdown list.
 * @param clickableinc  Number of minutes to increase or decrease the time when a "spinner-up" event occurs. 
 */
public void setIncrement(int visibleinc, int clickableinc)
{
   //Convert minutes to "hh:mm:ss"
   String visibleIncrement = String.format("T%1$02d:%2$02d:00", visibleinc/60, visibleinc%60);
   String clickableIncrement = String.format("T%1$02d:%2$02d:00", clickableinc/60, clickableinc%60);
   //e.g. clickableIncrement:'T00:15:00'  (15 Minutes)
   setDojoProperty("constraints", String.format("{ clickableIncrement:'%1$s', visibleIncrement:'%2$s'}", clickableIncrement, visibleIncrement));

}  //DijitTimeTextBoxAMD.setIncrement()

/**
 * Sets the 24/12 hour format to use within the <code>TimeTextBox</code>.
 * @param flag  If true, sets the default format to use 24 hour format.
 */
public void set24Hour(boolean flag)
{
   if (flag)
      setDojoProperty("constraints", "{timePattern:'HHmm'}");  //Set to 24 hour
   else
      setDojoProperty("constraints", null);                    //Set to default locale
}  //DijitTimeTextBoxAMD.set24Hour()


/**
 * Converts the time value, e.g. "T06:00:00", to a formatted time string 
 * using the specified Locale. e.g. "6:00 AM".
 * @param timestr Time value string in the format of "THH:mm:ss" (i.e. formatted like this: T10:00:00)
 * @param locObj  Locale object with which to create a date format.
 * @return Formatted time string.
 */
public static String toLocalizedTimeString(String timestr, Locale locObj) 
{
   int hour = 0;
   int min = 0;
   
   if (timestr == null)
      return null;
   
   //The dijit/form/TimeTextBox will store the Time value in military time format, e.g. "T16:00:00"
   int tmp;
   if (timestr.charAt(0) == 'T')
      tmp = TimeUtils.parseTime(timestr.substring(1));
   else
      tmp = TimeUtils.parseTime(timestr);
   hour = tmp/100;
   min = tmp%100;
   DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locObj);
   //Create a Calendar and set the time of day
   java.util.Calendar cal = java.util.Calendar.getInstance();
   cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
   cal.set(java.util.Calendar.MINUTE, min);
   cal.set(java.util.Calendar.SECOND, 0);
   cal.set(java.util.Calendar.MILLISECOND, 0);

   return df.format(cal.getTime());
}  //DijitTimeTextBoxAMD.toLocalizedTimeString()


} //class DijitTimeTextBoxAMD
