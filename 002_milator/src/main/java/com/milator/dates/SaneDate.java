package com.MilaTor.dates;

import com.MilaTor.numeric.IntegerKeyObject;

import java.sql.Date;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * SaneDate is intended to be a replacement for the standard java.util.Date class 
 * and the related classes. 
 * It interprets 2-digit years. If the value supplied is 
 * less than 80, then SaneDate will assume a year 2000+value. If the value is between 80 and 100 then
 * a year 1900+value is assumed.
 * 
 *
 */
@SuppressWarnings("javadoc")
public final class SaneDate implements Comparable<SaneDate>, IntegerKeyObject {

	private int iYear;
	private int iMonth;
	private int iDay;
	private int iDate;
	private Locale lc = null;

	public static final int EPOCH_START = 2440588;
	public static final int JULIAN_Y10K = 5373484;
	
	public static final String YYYY_MM_DD_REGEX = "\\d{4}-(0\\d|1[0-2])-([0-2]\\d|3[0-1])";
	public static final String YYYYMMDD_REGEX = "\\d{4}(0\\d|1[0-2])([0-2]\\d|3[0-1])";
	public static final String YMD_REGEX ="\\d{4}-?(0\\d|1[0-2])-?([0-2]\\d|3[0-1])"; 
	
	private final static int ORDER_MDY = 1;
	private final static int ORDER_YMD = 2;
	private final static int ORDER_DMY = 3;
	private final static int ORDER_MASK = 3;
	private final static int DELIM_SLASH = 4;
	private final static int DELIM_DASH = 8;
	private final static int DELIM_PERIOD = 16;
	private final static int DELIM_NONE = 32;
	private final static int DELIM_MASK = 60;

	public static final int FORMAT_AMERICAN = ORDER_MDY | DELIM_SLASH;
	public static final int FORMAT_BRITISH = ORDER_DMY | DELIM_SLASH;
	public static final int FORMAT_FRENCH = ORDER_DMY | DELIM_SLASH;
	public static final int FORMAT_GERMAN = ORDER_DMY | DELIM_PERIOD;
	public static final int FORMAT_ITALIAN = ORDER_DMY | DELIM_DASH;
	public static final int FORMAT_JAPAN = ORDER_YMD | DELIM_SLASH;
	public static final int FORMAT_TAIWAN = FORMAT_JAPAN;
	public static final int FORMAT_USA = ORDER_MDY | DELIM_DASH;
	public static final int FORMAT_ANSI = ORDER_YMD | DELIM_PERIOD;

	public static final int FORMAT_DMY = ORDER_DMY | DELIM_SLASH;
	public static final int FORMAT_MDY = ORDER_MDY | DELIM_SLASH;
	public static final int FORMAT_YMD = ORDER_YMD | DELIM_SLASH;
	public final static int FORMAT_YYYY_MM_DD = ORDER_YMD | DELIM_DASH;
	public final static int FORMAT_YYYYMMDD = ORDER_YMD | DELIM_NONE;
	
	private static Locale defLocale = null;
	private static Map<Locale, Integer> mLocales = null;
	
	static {
		//give the private static datastructures some values
		changeLocale(Locale.getDefault());
		Locale[] locales = Calendar.getAvailableLocales();
		mLocales = new Hashtable<>(locales.length);
		Calendar cal = Calendar.getInstance();
		//Chose 12/25/2002 because it would be unambiguous DMY or MDY format.
		cal.set(2002, Calendar.DECEMBER, 25);
		for (int i=0; i<locales.length; i++) {
			int iFormat = 0;
			Locale lc = locales[i];
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, lc);
			String s = df.format(cal.getTime());
			if (s.startsWith("12")) { iFormat |= ORDER_MDY; }
			else if (s.startsWith("25")) { iFormat |= ORDER_DMY; }
			else {iFormat |= ORDER_YMD; }
			final char[] aDate = s.toCharArray();
			for (int j=0; j<aDate.length; j++) {
				char c = aDate[j];
				if ((c >= '0') && (c <= '9')) { ; }
				else {
					//wasn't a number - what was it?
					switch(c) {
					case '-':iFormat |= DELIM_DASH; break;
					case '.': iFormat |= DELIM_PERIOD; break;
					case '/': iFormat |= DELIM_SLASH; break;
					}//end-switch
					break;
				}//end-if
			}//end-for-j
			mLocales.put(lc, iFormat);
		}//end-for-i
	}//end-STATIC

	private static int getFormatByLocale(Locale lc) {
		if (lc == null) { lc = defLocale; }
		Integer oFormat = mLocales.get(lc);
		return (oFormat == null) ? FORMAT_AMERICAN:oFormat;
	}//end-getFormatByLocale
	

	/**
	 * Creates a new SaneDate. Date is set to system date.
	 */
	public SaneDate() {
		Calendar cal = Calendar.getInstance();
		iYear = cal.get(Calendar.YEAR);
		iMonth = cal.get(Calendar.MONTH)+1;
		iDay = cal.get(Calendar.DAY_OF_MONTH);
		stdToJulian(iYear, iMonth, iDay);
	}

	/**
	 * Creates a new SaneDate using the TimeZone provided.
	 * @param tz the system time zone to use when creating the date object.
	 * @param locale the locale to use - defaults to the locales default.
	 */
	public SaneDate(TimeZone tz, Locale locale) {
		if (locale == null) { setLocale(Locale.getDefault()); }
		else { setLocale(locale); }
		Calendar cal = Calendar.getInstance(tz, getLocale());
		iYear = cal.get(Calendar.YEAR);
		iMonth = cal.get(Calendar.MONTH)+1;
		iDay = cal.get(Calendar.DAY_OF_MONTH);
		stdToJulian(iYear, iMonth, iDay);
	}//end-SaneDate(TimeZone)


	public SaneDate(int yyyy, int mm, int dd) throws InvalidDateException {
		if (checkDate(yyyy, mm, dd)) {
			stdToJulian(yyyy, mm, dd);
			iYear = yyyy;
			iMonth = mm;
			iDay = dd;
		}
		else {
		final String message="YYYY="+yyyy+" MM="+mm+" DD= "+dd;
			throw new InvalidDateException(message);
		}
	}//end-constructor(int, int, int)

	public SaneDate(int date) {
		iDate = date;
		setFields(iDate);
	}

	public SaneDate(long ms) {
		this.setDate(ms);
	}
	
	public SaneDate(java.sql.Date d) {
		this.setDate(d.getTime());
	}//end-constructor(sql.Date)
	
	public SaneDate(String date) throws InvalidDateException {
		setDate(date, getFormatByLocale(lc));
	}

	public SaneDate(String date, Locale lc) throws InvalidDateException {
		if (lc != null) { this.lc = lc; }
                setDate(date, getFormatByLocale(lc==null?this.lc:lc));
	}
	
	public SaneDate(Calendar c) {
		try { setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, 
			c.get(Calendar.DAY_OF_MONTH)); }
		catch (InvalidDateException e) {e.printStackTrace(System.err); }
	}//end-SaneDate(Calendar)

        public SaneDate(String date, int format) throws InvalidDateException {
		this.setDate(date, format);
	}//end-constructor(String, int)

	public int compareTo(SaneDate sd) {
                //simple case: sd is null, return 1 as "this" must be "greater" (later) than null.
                if (sd == null) { return 1; }
                int iDiff = (this.getJulianDate() - sd.getJulianDate());
                //simple case: dates are equal, return zero
                if (iDiff == 0) { return 0; }
                //simple case: "this" is greater than SaneDate "sd"
                if (iDiff > 0) { return 1; }
		//other choice is "this" is "less than" sd
		return -1;
	}//end-compareTo(SaneDate)


	/**
	 * Moves the date forward by the supplied number of days.
	 * Note that to go backwards, you can either use <code>subtract()</code>  
         * or supply a negative number to this method, which will set the date backwards.
	 * @param i number of days to "add" to the date.
	 */
	public void add(int i) {
		if (i != 0) {
			iDate += i;
			setFields(iDate);
		}//end-if
	}//end-add

	/**
	 * Moves the date <i>backward</i> by the supplied number of days. 
	 * @param i number of days to "subtract" from date
	 */
	public void subtract(int i) {
                add(-1*i);
	}//end-subtract

	/**
	 * Returns the number of days between this date and the supplied date.
	 * @param sd date to compare against
	 * @return this date's Julian day minus the supplied date's Julian day
	 */
	public int difference(SaneDate sd) {
		return getJulianDate() - sd.getJulianDate();
	}//end-difference


	/**
	 * Returns the four-digit year set into this date object.
	 * @return integer representation of the four-digit year (YYYY)
	 */
	public int getYear() { return iYear; }

	/**
	 * Returns the month of the date. This value is NOT automatically prepared
	 * as suitable for array subscripts (i.e., zero-based numbering), and therefore
	 * if you wanted to use the month value as a subcipt into an array, you must
	 * adjust by decreasing the value by 1 or declare an array of month+1 size (e.g., 13 vs 12)
	 * @return an integer representation of month, where JANUARY=1, ... DECEMBER=12.
	 */
	public int getMonth() { return iMonth; }

	/**
	 * Returns the name for the month set in the SaneDate object.
	 * @return name of month.
	 */
	public String getCMonth() {
		return getCMonth(lc==null?defLocale:lc); 
	}

	/**
	 * Returns the name of the month in the set in the SaneDate object for the language
	 * specified by {@link Locale}, or the default Locale if none is supplied. 
	 * @return name of month.
	 * @param lc The Locale to use to retrieve the name of the month.
	 */
	public String getCMonth(Locale lc) {
		return new DateFormatSymbols(lc==null?(this.lc==null?defLocale:this.lc):lc).getMonths()[iMonth-1]; 
	}//end-getCMonth(Locale)


	/**
	 * Returns the day of the month as a value between 1 and 31 (or less depending on the month)
	 * @return day of the month
	 */
	public int getDay() { return iDay; }

	/**
	 * Returns the Day-Of-Week (DOW) for this date object, as an integer.
	 * SUNDAY=1 to SATURDAY=7.
	 * @return integer representation of the day of the week
	 * @see Calendar#SUNDAY
	 * @see SaneDate#DAY_SUNDAY
	 */
	public int getDOW() {
		return ((iDate +1)%7)+1; 
	}

	public String getCDOW() {
		return getCDOW(lc==null?defLocale:lc); 
	}

	/**
	 * Returns the name of the day of the week for the supplied Locale.
	 * @param lc The Locale to use to retrieve the name of the day.
	 * @return name of the day of the week.
	 */
	public String getCDOW(Locale lc) {
		Locale tLocale = lc==null?(this.lc==null?defLocale:this.lc):lc;
		return new DateFormatSymbols(tLocale).getWeekdays()[getDOW()];
	}//end-getCDOW(Locale)

	public int getJulianDate() {
		return iDate; 
	}

	/**
	 * Returns a SaneDate object set to the date of the first day of the week
	 * as defined by the locale of the system. Note that this is not necessarily January 1,
	 * as New Year's Day may not fall on the defined "first day of the week" - for example,
	 * if the holiday falls on a Wednesday, and Wednesday is before the first day of the week,
	 * New Year's can be considered to be part of the <i>last</i> week of the previous year.
	 * This means the "first week" of a year may begin on for example, Thursday, January 2, and
	 * if the first day of the week is defined as Thursday, that will be the start of the first
	 * week of the year.
	 * @param iyear year to use for finding the first week in the year.
	 * @param lc locale to use for determining the first day of the week.
	 * @return SaneDate set to the first day of the first week of the year. 
	 */
	public static SaneDate getFirstWeekOfYear(int iyear, Locale lc) {
		SaneDate year = null;
		Calendar cal = Calendar.getInstance(lc);
		int iFirstDOW = cal.getFirstDayOfWeek();
		try { year = new SaneDate(iyear, 1, 1); year.setLocale(lc); }
		catch (InvalidDateException ide) { }
		if (year.getDOW()!=iFirstDOW) {
			int iDaysInWeek1 = 0;
			int iDaysNeeded = cal.getMinimalDaysInFirstWeek();
			SaneDate nextFirstDOW = (SaneDate)year.clone();
			do {
				iDaysInWeek1++;
				nextFirstDOW.add(1);
				if (nextFirstDOW.getDOW()==iFirstDOW) { break; }
			} while (true);
			if (iDaysInWeek1 >= iDaysNeeded) {
				year.resetToStartDow();
			}
			else { year = nextFirstDOW; }
		}
		return year;
	}//end-getFirstWeekOfYear(int, Locale)


	/**
	 * The week of the year - if the first week of the year contains at least the locale's minimal
	 * number of days, the user's locale first-day-of-week is used to delineate - otherwise, the
	 * last week of the previous year is used.
	 * @return an object representing the year and week-number 
	 */
	public SDWeek getWeek() {
		Locale lc = getLocale();
		SDWeek wk = null;
		wk = new SDWeek(lc);
		int iDaysInWeek1 = 0;
		Calendar cal = Calendar.getInstance(lc);
		int iDaysNeeded = cal.getMinimalDaysInFirstWeek();
		//If date is Dec 26-31, and enough days of the next year's first week
		//fall into this week, use that instead.
		if ((iMonth == 12) && (iDay >= 26)) {
			//We're in last week of year...
			SaneDate clone = (SaneDate)this.clone();
			clone.resetToStartDow();
			int iDaysThisWeek = 31 - clone.getDay() +1; //make it inclusive...
			iDaysThisWeek = 7 - iDaysThisWeek;
			if (iDaysThisWeek >= iDaysNeeded) {
				wk.weekNumber = 1;
				wk.year = iYear+1;
				return wk;
			}
		}
		SaneDate target = (SaneDate)this.clone();
		SaneDate year1 = getFirstWeekOfYear(target.getYear(), lc);
		wk.year = iYear;
		if (target.before(year1)) {
			year1 = getFirstWeekOfYear(iYear-1, lc);
			wk.year = iYear-1;
		}
		wk.weekNumber = ((target.getJulianDate()-year1.getJulianDate())/7)+1;
		return wk;
	}//end-getWeek

	/**
	 * 
	 * @return a java.sql.Date object matching this SaneDate.
	 */
	public java.sql.Date getSQLDate() {
		long lDate = (long)(iDate-SaneDate.EPOCH_START);
		lDate *= MILLISECONDS_DAY;
		return new java.sql.Date(lDate);
	}//end-getSQLDate
		

	/**
	 * Moves the month backwards or forwards by supplied integer value.
	 * @param month
	 */
	public void goMonth(int month) {
		iYear += (month/12);
		int iSign = (month < 0)?-1:1;
		if (iSign == -1) { month *= iSign; }
		int month_mod_12 = month % 12;
		iMonth += (iSign * month_mod_12);
		if (iMonth < 1) { iYear--; iMonth += 12; }
		else if (iMonth > 12) { iYear++; iMonth -= 12; }
		if (iDay > this.daysPerMonth()) { iDay = this.daysPerMonth(); }
		stdToJulian(iYear, iMonth, iDay);
	}//end-goMonth
	
	
	/**
	 * Sets the year, clamping the day to the length of the month.
	 * @param year
	 */
	public void setYear(int year) {
		if (year < GREGORIAN_ADOPTION) {
			throw new java.lang.IllegalArgumentException("Year ("
			+year+") prior to adoption of Gregorian Calendar!");
		}
		else { iYear = year; }
		if (iDay > this.daysPerMonth()) { iDay = this.daysPerMonth(); }
		stdToJulian(iYear, iMonth, iDay);
	}//end-setYear(int)
	
	/**
	 * Sets the month, clamping the day to the length of the month.
	 * @param month
	 */
	public void setMonth(int month) {
		if ((month < MONTH_JANUARY) || (month > MONTH_DECEMBER)) {
			throw new java.lang.IllegalArgumentException("Invalid month ("
			+month+") supplied to setMonth()");
		}
		else { iMonth = month; }
		if (iDay > this.daysPerMonth()) { iDay = this.daysPerMonth(); }
		stdToJulian(iYear, iMonth, iDay);
	}//end-setMonth(int)
	
	
	/**
	 * Sets the day of the month.
	 * @param day
	 */
	public void setDay(int day) {
		int max = this.daysPerMonth();
		if ((day < 1) || (day > max)) {
			throw new java.lang.IllegalArgumentException("Invalid day ("
			+ day +") supplied to setDay()! Current Month="+iMonth+" Max Value="+max);
		}
		else { iDay = day; }
		stdToJulian(iYear, iMonth, iDay);
	}//end-setDay(int)
	
		
	
	public void setDate(long l){
		
		iDate = (int)Math.floorDiv(l, 86400000L)+EPOCH_START;
		setFields(iDate);
	}
	
	
	public void setDate(int iDate) {
		this.iDate = iDate;
		setFields(this.iDate);
	}
	
	/**
	 * Sets the date of the current SaneDate object to the yyyy-mm-dd supplied.
	 * Years below 80 are taken as 2000+year, years from 80 to 99 as 1900+year.
	 * @param yyyy
	 * @param mm
	 * @param dd
	 */
	public void setDate(int yyyy, int mm, int dd) throws InvalidDateException {
		if (yyyy < 80) { yyyy+=2000; }
		else if (yyyy < 100) { yyyy+=1900; }
		if (checkDate(yyyy,mm,dd)) {
			stdToJulian(yyyy, mm, dd);
			iYear = yyyy; 
			iMonth = mm;
			iDay = dd;
		}
		else {
			throw new InvalidDateException("YYYY="+yyyy+" MM="+mm+" DD="+dd);
		}
	}//end-setDate(int, int, int)


	/**
	 * Parse the supplied date string using the format of this object's Locale
	 * (or the default Locale if none is set).
	 * @param s String representation of date.
	 */
	public void setDate(String s) throws InvalidDateException {
		setDate(s, getFormatByLocale(lc)); 
	}//end-setDate/String


	/**
	 * Parse the supplied date string according to the specified format
	 * @param sDate string representation of the date
	 * @param iFormat specifies the parameter order and delimiters
	 * @see #FORMAT_DMY
	 * @see #FORMAT_MDY
	 * @see #FORMAT_USA
	 * @see #FORMAT_ANSI
	 */
	public void setDate(String sDate, int iFormat) throws InvalidDateException {
            //simple case: null or empty date
            if ((sDate == null) || (sDate.length() == 0)) {
               throw new InvalidDateException("Empty or null date!");
            }//end-if
            
            //set up the delimiter char:
            char cDelim = getDelimiter(iFormat);
            StringBuilder sb = new StringBuilder();
            final char[] aDate = sDate.toCharArray();
            int[] aiDate = {-1,-1,-1};
            int idx = 0;
            for (int i=0; sDate!=null && i<aiDate.length; i++) {
               sb.setLength(0);
               char c='\0';
               do {
                  c = aDate[idx++];
                  if (Character.isDigit(c)) {
                     sb.append(c);
                  }
                  else if (c == cDelim) {
                     //discard it.
                  }
                  else {
                     throw new InvalidDateException("Date=["+sDate+"]");
                  }
                  //continue till we find the next non-digit char:
               } while ((Character.isDigit(c)) && (idx < aDate.length)
                     && !((cDelim == '\0') && (sb.length() == ((i == (((iFormat & ORDER_MASK) == ORDER_YMD) ? 0 : 2)) ? 4 : 2))));
               if (sb.length() > 0) {
            	   aiDate[i] = Integer.parseInt(sb.toString());
               }
               //if we've used up the string, don't use up any more.
               if (idx == aDate.length) { break; }
            }//end-for
            //if any of the three values of the date weren't set, the date can't be ok.
            if ((aiDate[0]<0) || (aiDate[1]<0) || (aiDate[2]<0)) {
               throw new InvalidDateException("Date=["+sDate+"]");
            }
            //The ordering of the factors in this day affects the outcome of setDate:
            switch(iFormat & ORDER_MASK) {
               case 1: setDate(aiDate[2], aiDate[0], aiDate[1]); break; //	ORDER_MDY:
               case 2: setDate(aiDate[0], aiDate[1], aiDate[2]); break; //ORDER_YMD:
               case 3: setDate(aiDate[2], aiDate[1], aiDate[0]); break; //ORDER_DMY:
               default: throw new IllegalStateException("Unhandled date order!" );
            }//end-switch
        }//end-setDate(String, int)


	public void setLocale(Locale lc) {
		this.lc = lc;
	}

	private Locale getLocale() { return lc==null?defLocale:lc; }

	/**
	 * 
	 * @return true if the SaneDate set is in a leap year, false otherwise.
	 */
	public boolean isLeapYear() {
		return isLeapYear(iYear);
	}//end-isLeapYear

	/**
	 * 
	 * @param year 4-digit year to use to evaluate whether is a leap year.
	 * @return true if the supplied year is a leap year, false otherwise.
	 */
	public static boolean isLeapYear(int year) {
		if (((year % 4) == 0) && (((year % 100) != 0) || ((year % 400) == 0))) {
			return true;
		}//end-if
		else { return false; }
	}//end-isLeapYear


	/**
	 * Returns the number of days that are in the same month as this SaneDate object.
	 * A day that is valid in one year (e.g., February 29) may not be valid in another,
	 * which matters when calling the method <code>goMonth()</code>.
	 */
	public int daysPerMonth() {
		return daysPerMonth(iMonth, iYear);
	}//end-daysPerMonth

	
	public static int daysPerMonth(int month, int year) {
		int iLimit = -1;
		switch(month) {
		case MONTH_APRIL:
		case MONTH_JUNE:
		case MONTH_SEPTEMBER:
		case MONTH_NOVEMBER: iLimit = 30; break;
		case MONTH_FEBRUARY: iLimit = 29 + (isLeapYear(year) ? 0:-1); break;
		default: iLimit = 31; break;
		}
		return iLimit;
	}//end-daysPerMonth(int, int)


	public String toString(Locale lc) { return toString(getFormatByLocale(lc)); }

	public String toString() {
            return toString(getFormatByLocale(lc));
        }//end-toString

        public static String getFormatString(Locale lc) {
            StringBuilder sb = new StringBuilder(16);
            int iFormat = getFormatByLocale(lc);
            char cDelim = getDelimiter(iFormat);
            switch(iFormat & ORDER_MASK) {
               case SaneDate.ORDER_MDY: 
            	   sb.append("MM").append(cDelim).append("DD").append(cDelim).append("YYYY");
            	   break;
               case SaneDate.ORDER_DMY: 
            	   sb.append("DD").append(cDelim).append("MM").append(cDelim).append("YYYY");
            	   break;
               case SaneDate.ORDER_YMD:
            	   if (cDelim == '\0') { sb.append("YYYY").append("MM").append("DD"); }
            	   else { sb.append("YYYY").append(cDelim).append("MM").append(cDelim).append("DD"); }
            	   break;
               default: throw new IllegalStateException("Unhandled date field order!");
            }//end-switch
            return sb.toString();
        }//end-getFormatString(Locale)

        public String toString(int iFormat) {
            String sDate = null;
            StringBuilder sb = new StringBuilder(16);
            char cDelim = getDelimiter(iFormat);
            switch(iFormat & ORDER_MASK) {
               case ORDER_MDY: 
            	   sb.append(iMonth<10?"0":"").append(iMonth).append(cDelim)
            	   	.append(iDay<10?"0":"").append(iDay).append(cDelim)
            	   	.append(iYear); 
               break;
               case ORDER_DMY: 
            	   sb.append(iDay<10?"0":"").append(iDay).append(cDelim) 
            	   	.append(iMonth<10?"0":"").append(iMonth).append(cDelim)
            	   	.append(iYear); 
               break;
               case ORDER_YMD: 
            	   if (cDelim == '\0') { 
            		   sb.append(iYear).append(iMonth<10?"0":"").append(iMonth)
            		   	.append(iDay<10?"0":"").append(iDay);
            	   }//end-if 
            	   else {
	            	   sb.append(iYear).append(cDelim) 
	            	   	.append(iMonth<10?"0":"").append(iMonth).append(cDelim)
	            	   	.append(iDay<10?"0":"").append(iDay); 
            	   }
            	   break;
               default: throw new IllegalStateException("Unhandled date field order!");
            }//end-switch
            sDate = sb.toString();
            sb.setLength(0); sb = null;
            return sDate;
        }//end-toString(int)

        private static char getDelimiter(int iFormat) {
        	char cDelim = '?';
            switch(iFormat & DELIM_MASK) {
               case DELIM_DASH: cDelim='-'; break;
               case DELIM_PERIOD: cDelim='.'; break;
               case DELIM_SLASH: cDelim='/'; break;
               case DELIM_NONE: cDelim = '\0'; break;
            }//end-switch
            return cDelim;
        }//end-getDelimiter(int)


        /**
         * 
         * @return a String representation of the date in the form <i>Weekday, Month dth yyyy</i>
         * corresponding to "Tuesday, January 1st 1980".
         */
        public String toLongString() { return toLongString("DDD, MMM dff yyyy"); }

        /**
         * Returns String representation of SaneDate according to supplied format.
         * String parameter format strings are divided into chunks, and each chunk is matched up with 
         * a pattern of the following:<br>
         * <table><tr><th>SYMBOL</th><th>INTERPRETTED AS</th></tr>
         * <tr><td>yyyy</td><td>year field, four-digits</td></tr>
         * <tr><td>yy</td><td>year field, two-digits</td></tr>
         * <tr><td>mm</td><td>month field, two digits</td></tr>
         * <tr><td>m</td><td>month field, single digit where necessary</td></tr>
         * <tr><td>dd</td><td>day-of-month field, two digits</td></tr>
         * <tr><td>d</td><td>day-of-month field, single digit where necessary</td></tr>
         * <tr><td>dff</td><td>day-of-month field with English ordinal suffix attached - <br>
         * i.e., ____st, __nd, ___rd, or ___th</td></tr>
         * <tr><td>ddff</td><td>day-of-month field, two digits, with English ordinal suffix</td></tr>
         * <tr><td>ff</td><td>English ordinal suffix based on day-of-month: st, nd, rd, or th</td></tr>
         * <tr><td>MMM</td><td>name of month</td></tr>
         * <tr><td>DDD</td><td>name of day-of-week</td></tr>
         * <tr><td>'</td><td>single-quote - treat anything between single-quotes as a literal</td></tr></table>
         * 
         * 
         * @param s format character String
         * @return long form of SaneDate in the supplied form, or if invalid form, possibly in another?
         */
        public String toLongString(String s) {
        	return toLongString(s, lc==null?defLocale:lc); 
        }
        
        /**
         * 
         * @param format String used to match elements of the date
         * @param lc The Locale to use for evaluating the format string.
         * @return a String matching the format supplied using the Locale supplied.
         * @see #toLongString(String)
         */
        public String toLongString(String format, Locale lc) {
        	StringBuilder sb = new StringBuilder(format.length()+32);
        	StringBuilder token = new StringBuilder();
        	boolean boIsLiteral = false;
        	for (int i=0; i<format.length(); i++) {
        		char c = format.charAt(i);
        		if (c == '\'') {
        			boIsLiteral = !boIsLiteral;
        			if ((boIsLiteral) && (token.length() != 0)) {
        				getFormatValue(token.toString(), sb, lc);
        				token.setLength(0);
        			}
        		}//end-if
        		else if (boIsLiteral) { sb.append(c); }
        		//check for alpha:
        		else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
        			token.append(c);
        		}
        		else {
        			//non-alphabetic
        			if (token.length()>0) {
        				getFormatValue(token.toString(), sb, lc); 
        				token.setLength(0);
        			}
        			sb.append(c);
        		}
        	}//end-for
        	//if we ended without some hanging etc.
        	if (token.length()>0) {
        		getFormatValue(token.toString(), sb, lc);
        	}
        	return sb.toString();
        }//end-toLongString(String, Locale)
        
        private StringBuilder getSuffix(int iValue, StringBuilder sb) {
            //adds English ordinal suffix to StringBuilder
	        if (iValue > 9 && iValue < 20) { sb.append("th"); }
	        else {
	        	switch (iValue % 10) {
	        	case 1: sb.append("st"); break;
	        	case 2: sb.append("nd"); break;
	        	case 3: sb.append("rd"); break;
	        	default: sb.append("th"); break;
	        	}
	        }
	        return sb;
        }//end-getSuffix
        
        private StringBuilder getFormatValue(String format, StringBuilder bldr, Locale lc) {
        	if ("yyyy".equals(format)) { bldr.append(iYear); }
        	else if ("yy".equals(format)) { bldr.append(iYear%100); }
        	else if ("mm".equals(format)) { 
        		if (iMonth < 10) { bldr.append('0'); }
        		bldr.append(iMonth);
        	}
        	else if ("m".equals(format)) { bldr.append(iMonth); }
        	else if ("dd".equals(format)) {
        		if (iDay < 10) { bldr.append('0'); }
        		bldr.append(iDay);
        	}
        	else if ("d".equals(format)) { bldr.append(iDay); }
        	else if ("dff".equals(format)) { 
        		bldr.append(iDay); 
        		getSuffix(iDay, bldr);
        	}//end-else-if
        	else if ("ddff".equals(format)) {
        		if (iDay < 10) { bldr.append('0'); }
        		bldr.append(iDay); 
        		getSuffix(iDay, bldr);
        	}//end-else-if
        	else if ("ff".equals(format)) { getSuffix(iDay, bldr); }
        	else if ("MMM".equals(format)) { bldr.append(getCMonth(lc)); }
        	else if ("DDD".equals(format)) { bldr.append(getCDOW(lc)); }
        	else { bldr.append(toLongStringOld(format, lc)); } //default
        	return bldr;
        }//end-getFormatValue(String, StringBuilder, Locale)
        
        //the old toLongString - fast but clunky
        private String toLongStringOld(String s, Locale lc) {
            /*	yyyy, yy, dd, d, mm, m, ff, MMM, DDD */
            int idx = s.indexOf("yyyy");
            if (idx != -1) { 
            	s = s.substring(0, idx) + Integer.toString(iYear) +
            	s.substring(idx+4); 
            }
            idx = s.indexOf("yy");
            if (idx != -1) {
            	String value = null;
            	if ((iYear % 100) < 10) {
                	value = "0"+Integer.toString(iYear % 100);
                }
                else { value = Integer.toString(iYear % 100); }
                s = s.substring(0,idx)+value+s.substring(idx+2);
            }
            idx = s.indexOf("dd");
            if (idx != -1) {
            	if (iDay > 9) { s = s.substring(0,idx)+Integer.toString(iDay)+
            	s.substring(idx+2); }
                else { s = s.substring(0,idx)+"0"+Integer.toString(iDay)+
                s.substring(idx+2); }
            }
            idx = s.indexOf('d');
            if (idx != -1) { 
            	s = s.substring(0,idx)+iDay+s.substring(idx+1); 
            }
            idx = s.indexOf("mm");
            if (idx != -1) {
            	if (iMonth > 9) { s = s.substring(0,idx)+iMonth+s.substring(idx+2); }
            	else { s = s.substring(0,idx)+"0"+iMonth+s.substring(idx+2); }
            }
            idx = s.indexOf('m');
            if (idx != -1) { s = s.substring(0,idx)+iMonth+s.substring(idx+1); }
            idx = s.indexOf("ff");
            if (idx != -1) {
                String s2 = null;
                if ((iDay > 9) && (iDay < 20)) { s2="th"; }
                else {
	                switch (iDay % 10) {
	                case 1: s2 = "st"; break;
	                case 2: s2 = "nd"; break;
	                case 3: s2 = "rd"; break;
	                default: s2 = "th"; break;
	                }//switch
                }
                s = s.substring(0,idx)+s2+s.substring(idx+2);
            }
            idx = s.indexOf("MMM");
            if (idx != -1) {
            	s = s.substring(0, idx)+getCMonth(lc)+s.substring(idx+3);
            }
            idx = s.indexOf("DDD");
            if (idx != -1) {
            	s = s.substring(0,idx)+getCDOW(lc)+s.substring(idx+3);
            }
            return s;
        }//end-toLongStringOld(String, Locale)


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
                if (o == null) { return false; }
                else if (o instanceof SaneDate) { return ((SaneDate)o).getJulianDate() == iDate; }
                else if (o instanceof Integer) { return ((Integer)o).intValue() == getJulianDate(); }
                else { return false; }
	}//end-equals

	/**
	 * 
	 * @param sd date to compare current object to
	 * @return true if current date is before the date argument
	 * @see after
	 */
        public boolean before(SaneDate sd) {
        	if (sd == null) { return false; }
        	else { return this.getJulianDate() < sd.getJulianDate(); }
        }//end-before

	/**
	 * 
	 * @param sd date compare current object to
	 * @return true if current date is after the date argument
	 * @see before
	 */
        public boolean after(SaneDate sd) {
        	if (sd == null) { return false; }
        	else { return this.getJulianDate() > sd.getJulianDate(); }
        }//end-after

	/**
	 * Resets the date of this object to the starting day of this week (e.g., Sunday 
	 * vs Monday).
	 */
	public void resetToStartDow() { resetToStartDow(-1); }
	
	/**
	 * Resets the date of this object to the starting day of this week (e.g., Sunday vs 
	 * Monday). If iStartDow is not a valid integer (e.g., negative), then the 
	 * Locale's first day of the week is used.
	 * 
	 * @param iStartDow starting day of the week, represented by an integer value
	 */
	public void resetToStartDow(int iStartDow) {
		if (iStartDow < 0) { iStartDow = getStartDow(lc); }
		int iDaysIntoCurrentWeek = this.getDOW() - iStartDow;
		if (iDaysIntoCurrentWeek > 0) {
			iDate -= iDaysIntoCurrentWeek;
			setFields(iDate);
		}
		else if (iDaysIntoCurrentWeek < 0) {
			iDaysIntoCurrentWeek = 7 + iDaysIntoCurrentWeek;
			iDate -= iDaysIntoCurrentWeek;
			setFields(iDate);
		}
	}//end-resetToStartDow(int)

	/**
	 * @return A discrete copy of the original SaneDate
	 */
	public Object clone() {
		SaneDate sd = new SaneDate(this.iDate);
                sd.setLocale(lc);
                return sd;
	}//end-clone

        /**
         * @return hash code representing this SaneDate object's date.
         */
        public int hashCode() { return iDate; }

	private void stdToJulian(int iYr, int iMo, int iDy) {
		iDate = stdToJulianConversion(iYr, iMo, iDy);
	}//end-stdToJulian(int, int, int)

	public static int stdToJulianConversion(int yr, int mo, int dy) {
		// Gregorian calendar date to Julian day number
		if (yr < 80) { yr+=2000; }
		else if (yr < 100) { yr+=1900; }
		int jd = (1461 * (yr + 4800 + (mo - 14)/12))/4 +
			 (367 * (mo - 2 - 12 * ((mo - 14)/12)))/12 -
			 (3 * ((yr + 4900 + (mo - 14)/12)/100))/4 +
			 dy - 32075;
		return jd;
	}//end-stdToJulianConversion
	
	
	@Override
	public int getKey() { return getJulianDate(); }
        
        public static void changeLocale(Locale lc) {
            defLocale = lc;
        }//end-changeLocale
        
        public static boolean checkDate(int yyyy, int mm, int dd) {
            boolean check = false;
            check = (((yyyy < GREGORIAN_ADOPTION) || (yyyy >= 730239)) ? false:true) &
                    ((mm <= 0) || (mm >= 13) ? false:true) &
                    ((dd <= 0) || (dd > daysPerMonth(mm, yyyy)) ? false:true);
            return check;
        }//end-checkDate(int, int, int)

	public static final int DAYS_WEEK = 7;
        public static final int MONTHS_YEAR = 12;
	
	public static final int MONTH_JANUARY = 1;
	public static final int MONTH_FEBRUARY = 2;
	public static final int MONTH_MARCH = 3;
	public static final int MONTH_APRIL = 4;
	public static final int MONTH_MAY = 5;
	public static final int MONTH_JUNE = 6;
	public static final int MONTH_JULY = 7;
	public static final int MONTH_AUGUST = 8;
	public static final int MONTH_SEPTEMBER = 9;
	public static final int MONTH_OCTOBER =10;
	public static final int MONTH_NOVEMBER = 11;
	public static final int MONTH_DECEMBER = 12;
	
	public static final int DAY_SUNDAY = 1;
	public static final int DAY_MONDAY = 2;
	public static final int DAY_TUESDAY  = 3;
	public static final int DAY_WEDNESDAY = 4;
	public static final int DAY_THURSDAY = 5;
        public static final int DAY_FRIDAY = 6;
        public static final int DAY_SATURDAY = 7;

	public static final int GREGORIAN_ADOPTION = 1583;
	public static final int GREGORIAN_START = 2299529;	
	
	public static final int SECONDS_DAY = 86400;
        public static final int MILLISECONDS_DAY = 86400000;
	
	
	

	private void setFields(int iJulian) {
		int y, m, d;
		int x, z, l;
		x = iJulian + 68569;
		z = 4*x/146097;
		x = x -(146097*z+3)/4;
		y = 4000*(x+1)/1461001;
		x = x-1461*y/4+31;
		m = 80*x/2447;
		d = x-2447*m/80;
		l = m/11;
		m = m+2-12*l;
		l = 100*(z-49)+y+l;
		iYear = l; iMonth = m; iDay = d;
	}//end-setFields

        public static int getFormat() { return getFormatByLocale(null); }
        
        public static void setFormat(int format) { }
        
        public static int getStartDow() { return getStartDow(defLocale); }
        
        public static int getStartDow(Locale lc) {
        	if (lc == null) { lc = defLocale; }
            if ((lc != null) && ("en".equals(lc.getLanguage())) && 
                    ("IE".equals(lc.getCountry()))) {
                return DAY_SUNDAY;
            }//end-if
            else { return Calendar.getInstance(lc).getFirstDayOfWeek(); }
        }//end-getStartDow ( static )

        public static SaneDate getEasterDate(int yyyy) {
            SaneDate sdEasterDate = null;
	        int a = yyyy % 19;
	        int b = yyyy / 100;
	        int c = yyyy % 100;
	        int d = b / 4;
	        int e = b % 4;
	        int f = (b + 8) / 25;
	        int g = (b - f + 1) / 3;
	        int h = (19 * a + b - d - g + 15) % 30;
	        int i = c / 4;
	        int k = c % 4;
	        int l = (32 + 2 * e + 2 * i - h - k) % 7;
	        int m = (a + 11 * h + 22 * l) / 451;
	        int month = (h + l - 7 * m + 114) / 31;
	        int p = (h + l - 7 * m + 114) % 31;
	        int day = p + 1;
	        try { sdEasterDate = new SaneDate(yyyy, month, day); }
	        catch (InvalidDateException ide) { ide.printStackTrace(System.err); }
            return sdEasterDate;
        }//end-getEasterDate
        
        public static void main(String[] args) throws InvalidDateException {
        	SaneDate[] aDates = {new SaneDate(), new SaneDate(2014, 12, 15), 
        			new SaneDate(1980, 6, 30), new SaneDate(TimeZone.getDefault(), new Locale("es", "MX"))};
        	String[] formatStrs = {"yyyy-mm-dd", "yy-mm-dd", "DDD MMM dff, yyyy", "d/m/yy", 
        			"DDD MMM dff 'Spectacular', yyyy", "DDD, MMM dff yyyy", "", "yyyy",
        			"yyyymmdd", "yyyy-mmdd", "DDD, d 'de' MMM 'de' yyyy",
        			"this is an empty string that will not match any format." };
        	for (SaneDate sd1 : aDates) {
        		System.out.println("toString(FORMAT_YYYY_MM_DD)="+sd1.toString(SaneDate.FORMAT_YYYY_MM_DD));
        		System.out.println("toString(FORMAT_YYYY_MM_DD)="+sd1.toString(SaneDate.FORMAT_YYYYMMDD));
        		for (String s : formatStrs)
                   System.out.println(sd1.toString(SaneDate.FORMAT_YYYY_MM_DD)
                		   +" toLongString(\""+s+"\")="
                		   +sd1.toLongString(s));
                }//end-for
        	Date sqlDate =  new SaneDate("2015-01-01", FORMAT_YYYY_MM_DD).getSQLDate();
        	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.ENGLISH);
        	System.out.println("SQLDate for 2015-01-01="+df.format(sqlDate));
        	df.setTimeZone(TimeZone.getTimeZone("GMT"));
        	System.out.println("SQLDate (GMT) for 2015-01-01="+df.format(sqlDate));
        }//end-main(String[])
        
}//end-SaneDate

/*
 * -*-:mode=java:tabSize=3:indentSize=3:noTabs=false:folding=indent:collapseFolds=0:maxLineLen=120::
 * :folding=explicit:collapseFolds=1:
 */
