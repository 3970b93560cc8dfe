package com.MilaTor.util;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.string.MHBuffer;

import java.math.BigDecimal;

/**
* This class provides common formatting functions for numbers and dates.
*/
public class MHFormat {

	private MHFormat() { }

	/**
	* This method can be used to gets Strings like $3,245.66
	* @param value the BigDecimal to be formatted
	* @param useSimpleParen whether or not to use parens to represent negative values
	* @return the formatted money String
	*/
	public static String getMoneyString(BigDecimal value, boolean useSimpleParen) {
		if(value == null)
			return null;
		else
			return getMoneyString(value.doubleValue(), useSimpleParen);
	}

	/**
	* This method can be used to gets Strings like $3,245.66
	* @param value the double to be formatted
	* @param useSimpleParen whether or not to use parens to represent negative values
	* @return the formatted money String
	*/
	public static String getMoneyString(double value, boolean useSimpleParen) {
		int digits;
		int commaPos;

		String outDecimal=".";
		String outComma=",";

		String outString="";
		Double calc=new Double(Math.rint(value*100d)/100d);
		Integer calcInt=new Integer(calc.intValue());
		digits=calcInt.toString().length();
		commaPos=0b0;

		outString=calcInt.toString();

		if(calcInt.intValue()<0) {
			digits--;
			outString=outString.substring(1);
		}
		byte[] indexA=outComma.getBytes();
		int commaIndex=indexA[0];

		int decimal=(new Double(Math.rint((Math.abs(calc.doubleValue())-Math.abs(calcInt.intValue()))*100d))).intValue();
		String decString;
		if(decimal<10)
			decString="0"+decimal;
		else
			decString=Integer.toString(decimal);

		if(digits>3) {
			int numberCommas=digits/3;
			if(digits%3==0)
				numberCommas--;
			byte[] outByte=new byte[digits+numberCommas]; // digits+number of commas

			int outIndex=outByte.length-1; // current write position
			byte[] baseDigits=outString.getBytes();
			for(int ix=baseDigits.length-1;ix>=0;ix--) {
				outByte[outIndex]=baseDigits[ix];
				outIndex--;
				commaPos++;
				if(commaPos==3 && outIndex>0) {
					outByte[outIndex]=(byte)commaIndex;
					outIndex--;
					commaPos=0;
				}
			}
			outString=new String(outByte);
		}

		String outStr;
		if(calc.doubleValue()<0) {
			outStr=(useSimpleParen?"($":"-$")+outString+outDecimal+decString+(useSimpleParen?")":"");
		} else {
			outStr="$"+outString+outDecimal+decString;
		}

		return outStr;
	}

	/**
	* Checks to see if the given string only contains digits.
	* @param value The value to check.
	* @return Returns true if value is not null, has length > 0, and all the
	* characters are digits. Returns false otherwise.
	* @see <A HREF="MHFormat.html#checkDigitsOnly(java.lang.String, boolean, boolean)">checkDigitsOnly(String, boolean, boolean)</A>
	*/
	public static boolean checkDigitsOnly(String value) {
		return checkDigitsOnly(value, false, false);
	}

	/**
	* Checks to see if the given string only contains digits, and optionally
	* allow commas and/or periods (for cleaning formatted numbers). If commas or
	* periods are allowed, there are no checks to make sure the commas and
	* periods are in the correct locations.
	* @param value The value to check.
	* @param allowCommas If true, then allow comma as a number to be checked.
	* @param allowPeriod If true, then allow period as a number to be checked.
	* @return Returns true if value is not null, has length > 0, and all the
	* characters are digits and additionally any commas and periods as defined
	* by the current settings. Returns false otherwise.
	*/
	public static boolean checkDigitsOnly(String value, boolean allowCommas,
											boolean allowPeriod) {

		if(value==null) { return false; }
		if(value.length()==0) { return false; }

		boolean status=true;
		for(int index=0;index<value.length();index++) {
			if(!Character.isDigit(value.charAt(index))) {
				status=false;
				char current=value.charAt(index);
				if(allowCommas && current==',') { status=true; }
				if(allowPeriod && current=='.') { status=true; }
				if(!status) { return false; }
			}
		}
		return status;
	}

	/**
	* Returns a string that contains only digits.
	* @param value The string to clean.
	* @return Returns a string that contains only the digits
	* that were found in value. Returns null if value is null. Returns an empty
	* String if value contains no digits.
	*/
	public static String cleanDigits(String value) {

		if(value==null) { return null; }

		StringBuffer sbCleaned=new StringBuffer(value.length());
		for(int index=0;index<value.length();index++) {
			char current=value.charAt(index);
			if(Character.isDigit(current)) { sbCleaned.append(current); }
		}

		return sbCleaned.toString();
	}

	/**
	* Takes a dirty date typed by a user and cleans it for storage and retrival
	* from the database
	* @param inDate a date typed by the user
	* @return the cleaned date, an empty String if the date is not valid, or
	* null if null or a String shorter than 8 characters is passed in
	*/
	public static String cleanDate_American(String inDate) {
		if ((inDate==null) || (inDate.length()<8)) {
			return null;
		}
		String outDate="";
		String day="0";
		String month="0";
		String year="0";

		boolean valid=true;
		int part=1;
		for (int i=0;i<inDate.length();i++) {
			char currentLetter=inDate.charAt(i);
			if (Character.isDigit(currentLetter)) {
				if (part==1) {
					month+=currentLetter;
				}
				if (part==2) {
					day+=currentLetter;
				}
				if (part==3) {
					year+=currentLetter;
				}
			}
			else if (currentLetter=='/' || currentLetter=='-') {
				part++;
			}

		}

		int dayInt=Integer.parseInt(day)-0;
		int monthInt=Integer.parseInt(month)-0;
		int yearInt=Integer.parseInt(year)-0;

		if (dayInt>0 && monthInt>0) {
			// if we have a 2 digid date - add 1900. if <1930 add 100
			if (yearInt<100) {
				yearInt+=1900;
				if (yearInt<1930) {
					yearInt+=100;
				}
			}

			// ensure we have valid values
			valid&=(monthInt>0 && monthInt<13);
			valid&=(dayInt>0 && dayInt<=SaneDate.daysPerMonth(monthInt,yearInt));
			if (valid) {
				outDate=monthInt+"/"+dayInt+"/"+yearInt;
			}
		}

		return outDate;
	}

	public static String convertNewLine_ToBRTag(String in) {
		if (in==null) {
			return in;
		}
		MHBuffer b=new MHBuffer(in);
		b.replace("\n","<BR>");
		return b.toString();
	}
}
