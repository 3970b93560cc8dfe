/*
 * Turns a signed offset such as "-1:30" into milliseconds: it gathers the digits, pads a lone
 * leading hour digit, and weights each digit by its place value in seconds.
 */
package com.MilaTor.times;

/**
 * static utility methods for dealing with times and dates.
 */
public class util {

  private util() {}

	/**
	* Return a UTC offset value in milliseconds.
	*/
	public static long timeOffsetToMillis(String offsetTime) {
          // Weights in seconds for tens and units of hours, minutes and seconds; "-1:30" becomes
          // digits "0130", giving 3600+1800 = 5400 s, then -5400000 ms.
          int fact[] = {36000, 3600, 600, 60, 10, 1};
          int i = 0;
          long sign = 1;
          long timeOffset = 0;
          if (offsetTime.startsWith("-"))
          {
            sign = -1;
          }
          char mychar;
          int digit;
          int rFact;
          String digits = "";
          int dlen = offsetTime.length();
          for (i = 0; i < dlen; i++)
          {
            mychar = offsetTime.charAt(i);
            if (mychar == ':')
            {
              // Only a first one-digit group can be padded, since digits is longer afterwards.
              if (digits.length() == 1)
              {
                digits = "0" + digits;
              }
            }
            else if (Character.isDigit(mychar))
            {
              digits = digits + mychar;
            }
          }
          // A bare single hour such as "5" becomes "05", giving 18000 s.
          if (digits.length() == 1) digits = "0" + digits;
          dlen = digits.length();
          for (i = 0; i < dlen; i++)
          {
            digit = ( (int) digits.charAt(i)) - 48;
            rFact = fact[i];
            timeOffset += (long) (digit * rFact);
          }
          return timeOffset * 1000L * sign;
}// end timeOffsetToMillis

}
