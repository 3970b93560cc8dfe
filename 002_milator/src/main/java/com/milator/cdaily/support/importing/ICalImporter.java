package com.milator.cdaily.support.importing;

import com.MilaTor.dates.DateUtils;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.util;
import com.MilaTor.times.TimeUtils;
import com.MilaTor.util.spam.SpamException;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.WebApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

/**
 * Imports ICS Format.
 *
 */
public class ICalImporter extends Importer
{
	/** set this option in order to read in <b>all</b> X-CDaily data. By default most of the X-CDaily data 
	 * is ignored since the data probably won't be valid locally. 
	 */
	public static final int OPTION_HONOR_X_CDAILY_VALUES		= 0x01;
	
	/** set this flag in order to ignore the last modified date. Meaning everything should be new. */
	public static final int OPTION_IGNORE_LAST_MODIFIED			= 0x02;

	/** set this flag to keep the location out of the description. */
	public static final int OPTION_NO_LOCATION_ON_DESCRIPTION	= 0x04;
	
	/** set this flag to make sure that the description info appends with a visible line break. */
	public static final int OPTION_ADD_BR_TAGS					= 0x08;
	
	/** reset categories of an existing event. */
	public static final int OPTION_RESET_CATEGORIES				= 0x10;

	private int options;
	private calitem ci;
	private Collection<String> alIgnored;
	private boolean ignoreTimes;
	private boolean usePrivacy = true;

	private boolean bStreamHasUIDs = true;
	@Override
	public boolean streamHadUIDs()
	{
		return bStreamHasUIDs;
	}
	
	private Set<String> importFilter; // holds a set of uids to import. This can be set externally by setImportFilter(). Allows event import on an event by event basis.


	private Map<String, String> calendarAttributes;

	private Map<Object, Object> mapUserCheckCache;
	private Map<Object, Object> mapCalCheckCache;

	public void setOptions(int optionValue)
	{
		options = optionValue;
	}
	
	private boolean isOptionSet(int opt)
	{
		return (options & opt) == opt;
	}
	
	public int getOptions()
	{
		return options;
	}
	
	private static final int DEBUG_NONE = 0;
	private static final int DEBUG_MINIMAL = 1;
	private static final int DEBUG_MORE = 2;
	private static final int DEBUG_MEDIUM = 3;
	private static final int DEBUG_MOST = 4;
	private static final int DEBUG_ALL = 5;
	private static final int DEBUG_LEVEL = ICalImporter.DEBUG_NONE;

	/**
	 * Sorts the parsed events by UID, RECURRENCE-ID, SEQUENCE and LAST-MODIFIED.
	 */
	private static class iCalEventComparator implements Comparator
	{
		final private static String[] SORT_FIELDS = new String[] { "UID", "RECURRENCE-ID", "SEQUENCE", "LAST-MODIFIED" }; //$NON-NLS-1$ //$NON-NLS-2$
		
		@Override
		public int compare(Object a1, Object a2)
		{
			String[] s1 = (String[])a1;
			String[] s2 = (String[])a2;
		
			int compareResult = 0;
			
			for(int i = 0; i < SORT_FIELDS.length; i++)
			{
				String tmp1 = getLine(s1, SORT_FIELDS[i]);
				String tmp2 = getLine(s2, SORT_FIELDS[i]);
				
				String realVal1 = null;
				String realVal2 = null;
				
				if (tmp1 != null)
					realVal1 = getValue(tmp1);
				if (tmp2 != null)
					realVal2 = getValue(tmp2);
				
				if (realVal1 == null && realVal2 == null)
					continue; // both null. continue on
				
				// if either value is null. one is larger than the other.
				if (realVal1 != null && realVal2 == null)
					return 1;
				
				if(realVal1 == null && realVal2 != null)
					return -1;
				
				if (i == 2)
				{
					compareResult = (Integer.valueOf(realVal1)).compareTo(Integer.valueOf(realVal2)); 
					// sequence should always be int.
				}
				else
					compareResult = realVal1.compareTo(realVal2);
				
				if(compareResult != 0)
					return compareResult;
			}
			
			return 0;
			
		}
	}
		
	
	/**
	 * Sorts the lines of an event into a fixed field order; lines of the same field are sorted by text.
	*/
	private static class iCalStringComparator implements Comparator
	{
		
		final private String[] SortOrder = new String[] {
				"BEGIN:VEVENT", 
				"UID", 
				"RECURRENCE-ID",
				"SEQUENCE", 
				"DTSTART",
				"DTEND", 
				"RDATE", 
				"DURATION", 
				"DESCRIPTION",
				"SUMMARY", 
				"LOCATION", 
				"GEO", 
				"RRULE", 
				"EXDATE", 
				"STATUS",
				"ORGANIZER", 
				"CONTACT",
				"X-CDAILY-CONTACTNAME",
				"X-CDAILY-CONTACTINFO",
				"CATEGORIES", 
				"RESOURCES", 
				"DTSTAMP", 
				"CREATED", 
				"LAST-MODIFIED",
 				"URL",
				"CLASS", 
				"END:VEVENT" };


		private int findSortVal(String a)
		{
			int i;
			for(i = 0; i < SortOrder.length; i++)
			{
				if (a.startsWith(SortOrder[i]))
				{
					return i+1;
				}
			}
			
			return 99;

		}
		@Override
		public int compare(Object o1, Object o2)
		{
			String s1 = (String)o1;
			String s2 = (String)o2;
			
			int valCompare = findSortVal(s1) - findSortVal(s2);
			
			if (valCompare == 0)
				valCompare = s1.compareTo(s2);
			
			return valCompare;	
		}

	}


	// find the first unescaped colon in the line while keeping in mind quoted sections...
	private static int getDividerPos(String a)
	{
		boolean bIsEscaped = false;
		boolean bInQuote = false;
		int i;
		int len = a.length();
		char tempChar;

		for(i = 0; i < len; i++)
		{
			tempChar = a.charAt(i);
			switch(tempChar)
			{
				case ':':
					if (bIsEscaped)
					{
						bIsEscaped = false;
						continue;
					}
					else
						if (!bInQuote)
							return i;
					break;
				case '"':
					if (bIsEscaped)
					{
						bIsEscaped = false;
						continue;
					}
					else
						bInQuote = !bInQuote;
					break;
				case '\\':
					bIsEscaped = !bIsEscaped;
					break;
				default:
					if (bIsEscaped)
						bIsEscaped = false;
					break;
			}
		}

		return -1;
	}

	/**
	 * Extracts the field name from the line.
	 * @param a the line from the ICS format
	 * @return the name of the field.
	 */
	private String getName(String a)
	{
		char tempChar;
		int len = a.length();

		for(int i =0; i < len; i++)
		{
			tempChar = a.charAt(i);
			if (tempChar == ':' || tempChar == ';')
			{
				//extract the field name
				return a.substring(0, i);
			}
		}

		return null;
	}

	/**
	 * Extracts the value from the ICS line.
	 * @param a ics line
	 * @return the value from the line with no decoding. 
	 */
	private static String getValue(String a)
	{
		int dividerPos = getDividerPos(a);
		
		if (dividerPos > 0)
		{
			return a.substring(dividerPos+1); //skip the divider
		}
		else
			return ""; //$NON-NLS-1$
	}

	private String getLeftSide(String line)
	{
		int dividerPos = getDividerPos(line);
		
		if (dividerPos > 0)
		{
			return line.substring(0, dividerPos);
		}
		else
			return ""; //$NON-NLS-1$
	}
	
	// get all the modifiers on a line.
	private String[][] getModifiers(String lineVal)
	{
		String key;
		ArrayList<String> modNames = new ArrayList<String>(16);
		ArrayList<String> modVals = new ArrayList<String>(16);

		StringBuffer sb = new StringBuffer();
		int modLen;

		char tempChar;
		int len = lineVal.length();
		int state;

		// even state: reading a modifier name
		// odd state: reading the modifier value
		key = null;
		state = 0;
		for(int i =0; i < len; i++)
		{
			tempChar = lineVal.charAt(i);
			switch(tempChar)
			{
				case '=':
					if (state % 2 == 0)
					{
						key = sb.toString();
						sb = new StringBuffer();
						state++;
					}
					else
						sb.append(tempChar);
					break;
				case ';':
					if (state % 2 == 1)
					{
						if (sb.length() > 0)
						{
							modNames.add(key);
							modVals.add(sb.toString());
						}
					}
					else
						state++;

					sb = new StringBuffer();
					state++;
					break;
				default:
					sb.append(tempChar);
					break;
			}    
		}

		if (sb.length() > 0)
		{
			modNames.add(key);
			modVals.add(sb.toString());
		}


		String[][] rval = null;
		if (!modNames.isEmpty())
		{
			modLen = modNames.size();
			rval = new String[modLen][2];
			for(int i = 0; i < modNames.size(); i++)
			{
				rval[i][0] = modNames.get(i);
				rval[i][1] = modVals.get(i);
			}
		}
		return rval;
	}

	private String getModifier(String[][] modifiers, String modifier)
	{
		if (modifiers != null)
		{
			for (int j = 0; j < modifiers.length; j++)
			{
				if (modifier.equalsIgnoreCase(modifiers[j][0]))
					return modifiers[j][1];
			}
		}

		return null;
	}

	private String getModifier(String line, String modName)
	{
		String[][] modifiers = getModifiers(line);

		return getModifier(modifiers, modName);
	}

	private String decodeData(String indata)
	{
		if (indata == null)
			return ""; //$NON-NLS-1$

		char tempChar;
		int len = indata.length();
		MHBuffer sb = new MHBuffer(len);

		boolean bNext = false;
		for(int i = 0; i < len; i++)
		{
			tempChar = indata.charAt(i);
			if (bNext)
			{
				switch(tempChar)
				{
				case 'n':
					sb.append('\n');
					break;
				case 't':
					sb.append('\t');
					break;
				default:
					sb.append(tempChar);
				}

				bNext = false;
			}
			else
			{
				if (tempChar == '\\')
					bNext = true;
				else
					sb.append(tempChar);
			}
		}
		
		// handle encoded stuff. 
		if (sb.indexOf("=0D") > 0) //$NON-NLS-1$
			sb.replace("=0D", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (sb.indexOf("=0A") > 0) //$NON-NLS-1$
			sb.replace("=0A", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return sb.toString();
	}


	private SaneDate getiCalDate(String date)
	{
		int[] parts = DateUtils.crackICalTime(date);
		
		return new SaneDate(parts[0], parts[1], parts[2]);
	}

	private SaneDate getRelativeDate(String dateVal, String tzVal)
	{
		long epoch = getTime(dateVal, false);

		TimeZone tz;
		if (tzVal == null)
			tz = getTimeZone();
		else
			tz = getTimeZone(tzVal);
		

		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US); //$NON-NLS-1$
		// must be Locale.US so the day text doesn't depend on the server locale.
		dayFormat.setTimeZone(tz);
		
		SaneDate saneResult = new SaneDate(dayFormat.format(new Date(epoch)), 10);
		
		return saneResult;
	}


	private calitem processRecurrenceID(String[] lines, calitem recursItem)
	{
		// this will fixup an existing recurring item and return the existing child item or a new exception item.

		SaneDate recursID = getRelativeDate(getLine(lines, "RECURRENCE-ID"), recursItem.tz_string); //$NON-NLS-1$
		
		SaneDate sanedate = getiCalDate(getValue(getLine(lines, "DTSTART"))); // can't compare to recurrence-id since tz may be different //$NON-NLS-1$

		boolean rangeFlag = getLine(lines, "RANGE") != null; //$NON-NLS-1$

		if (rangeFlag)
		{
			SaneDate rangeEndDate = new SaneDate(recursID.getJulianDate() - 1);

			if (!rangeEndDate.equals(recursItem.ending_date))
			{
				recursItem.ending_date = rangeEndDate;
				try
				{
					recursItem.update();
				}
				catch(SQLException ex)
				{
					System.err.println("Setting range ending_date in iCalImporter:" + ex); //$NON-NLS-1$
				}
			}

		}

		for(int i = 0; i < lines.length; i++)
		{
			if (lines[i].startsWith("UID:")) //$NON-NLS-1$
				lines[i] = "X-CDAILY-UNUSEDVALUE:FORMERLY-UID"; // don't copy the uid from the parent event. //$NON-NLS-1$
		}

		for(calitem checkItem : recursItem.getChildItems())
		{
			if (sanedate.equals(checkItem.starting_date))
				return checkItem;
		}

		if (!rangeFlag)
		{
			if (recursItem.addException(recursID))
			{
				try
				{
					recursItem.update();
				}
				catch(SQLException ex)
				{
					System.err.println("Adding Exception Date in iCalImporter:" + ex); //$NON-NLS-1$
				}
			}
		}

		calitem ci = createNewDefaultEvent();
		ci.parent_item = recursItem.cal_item_id;
		ci.link_type = 1;
		return ci;
	}

	// find the item to replace or edit. In addition this knows calendars.
	private calitem getCalItemForVEvent(String[] lines)
	{
		String line;
		line = getLine(lines, "UID"); //$NON-NLS-1$
		if (line != null)
		{
			calitem ci;

			String attrObj;
			String uid; 

			uid = decodeData(getValue(line));

			if(isOptionSet(OPTION_HONOR_X_CDAILY_VALUES))
			{
				attrObj = getLine(lines, "X-CDAILY-CALENDARID"); //$NON-NLS-1$

				int calID;
				if (attrObj != null)
				{
					calID = Integer.parseInt(getValue(attrObj));

					// check once instead of for every event
					calendar curCal = this.getCalendar();
					if (curCal == null || curCal.calendar_id != calID)
						setCalendar(calID);
				}
			}
			
			ci = getItemByGuid(uid);
			// ci will at this point be a matching uid or a fresh new one

			//check for recurrence-id (we have an exception anyhow)
			line = getLine(lines, "RECURRENCE-ID"); //$NON-NLS-1$
			if (line != null)
				ci = processRecurrenceID(lines, ci); // replace ci if not copied from the parent event

			return ci;
		}
		else
			return createNewDefaultEvent();
	}

	private Collection<String> getIgnoredLines()
	{
		return alIgnored;
	}

	private void setAddlInfoURL(String line)
	{
		ci.add_info_url = decodeData(getValue(line));
	}
	
	private void setLongDescription(String line, boolean bNoClobber)
	{
		if (!bNoClobber)
			ci.long_description = null;

		String templd = decodeData(getValue(line)); 
		
		if 	( ((options & OPTION_ADD_BR_TAGS) == OPTION_ADD_BR_TAGS) && (templd.indexOf("<BR")  < 0) && (templd.indexOf("<br") < 0) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			templd = templd.replace("\n", "<br>\n"); //$NON-NLS-1$ //$NON-NLS-2$

		if (ci.long_description == null)
			ci.long_description = templd;
		else
		{
			if ((options & OPTION_ADD_BR_TAGS) == OPTION_ADD_BR_TAGS)
				ci.long_description = ci.long_description + "<BR>\n<BR>\n"; //$NON-NLS-1$
			else
				ci.long_description = ci.long_description + "\n\n"; //$NON-NLS-1$

			ci.long_description = ci.long_description  + templd;
		}
	}

	private void setTitle(String datVal)
	{
		String line = decodeData(getValue(datVal));

		int colWidth = ci.getColumnDisplaySize("description"); //$NON-NLS-1$
		if (line.length() > colWidth)
		{ // split into description, long_description
			ci.description = line.substring(0, colWidth);
			ci.long_description = line;
		}
		else
		{
			ci.description = line;
		}
	}

	// T e.g. DURATION:PT1H0M0S, PT1H, DURATION:PT20M
	private void setDuration(String datVal)
	{

		String line = decodeData(getValue(datVal)); // get the interesting part of the mime value
		
		int val = 0;
		int num = 0;
		for(int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);

			if (c >= '0' && c <= '9')
			{
				val *= 10;
				val += (c - '0');
			}
			else if (val > 0)
			{
				// read each number and the unit letter that follows it.
				switch(c)
				{
				case 'W':
					num += (val * 7 * 60 * 60 * 24);
					break;
				case 'D':
					num += (val * 60 * 60 * 24);
					break;
				case 'H':
					num += (val * 60 * 60);
					break;
				case 'M':
					num += (val * 60);
					break;
				case 'S':
					num += val;
					break;
				}
				val = 0;
			}
		}

		// num now contains the duration in seconds. We need to convert this into a duration and time.
		//
		int validDays = num / (60 * 60 * 24);

		if (validDays > 1)
		{
			ci.duration = validDays;
			ci.ending_time = ci.starting_time;
		}

		// single events get their ending date from the duration.
		if (ci.getType() == 3)
		{
			ci.ending_date = (SaneDate)ci.starting_date.clone();
			if  (ci.duration > 1)
			{
				ci.ending_date.add(ci.duration - 1);
				ci.duration = 0;
			}
		}
		
		int modSec = num % (60 * 60 * 24);

		// the remaining partial day sets the ending time.
		if (modSec > 0)
		{
			SaneDate starting = null;
			if (ci.getType() == 4)
			{ // pick first multiple date.
				List<SaneDate> starts = ci.getExceptions();
				if (starts.isEmpty())
				{
					starting = ci.starting_date;
					ci.setType(3);					
				}
				else
				{
					starting = starts.get(0); // pick first multi-date
				}
			}
			else
			{
				starting = ci.starting_date;
			}

			long millis = ci.getStartTimeGMT(starting);
			long endMillis =  millis + modSec * 1000;

			if (ci.tz_string != null)
				getTimeFormat().setTimeZone(getTimeZone(ci.tz_string)); // always use tz from event.
			
			ci.ending_time = getTimeFormat().format(new Date(endMillis));

			int startTimeNum = TimeUtils.parseTime(ci.starting_time, getLocale());

			int startSeconds = (startTimeNum / 100) * 60 * 60 + (startTimeNum % 100) * 60;

			// look for a time after 24 hours. Which needs display +1
			if ((startSeconds + modSec) >= 86400)
			{
				if (ci.ending_date != null)
					ci.ending_date.add(1);
			}

		}
	}

	/**
	 * Looks up the TimeZone for a TZID, following back links and trying the parts after each '/'.
	 * @param tzstring timezone to look for
	 * @return TimeZone to represent. Falls back to the import timezone on missing or invalid.
	 */
	private TimeZone getTimeZone(String tzstring)
	{
		TimeZone importTZ = getTimeZone();
		if (tzstring != null && !tzstring.equalsIgnoreCase(importTZ.getID()))
		{
			// check for back links.
			String linkTo  = getIANATimeZoneBackLinkLookup().getLinkZone(tzstring);
			if (linkTo != null && !linkTo.startsWith("Etc/")) //$NON-NLS-1$
				tzstring = linkTo; // use the link that is valid. 

			// should be valid now since we handled back linking
			TimeZone testTZ = TimeZone.getTimeZone(tzstring);

			boolean bFound = false;
			if (tzstring.equalsIgnoreCase(testTZ.getID()))
			{
				bFound = true;
				importTZ = testTZ;			
			}
			else
			{
				// try the part after each '/' until a known zone id matches.
				String tempTZ = tzstring; 
				while(tempTZ.indexOf('/') >= 0)
				{
					tempTZ = tempTZ.substring(tempTZ.indexOf('/') + 1);
					testTZ = TimeZone.getTimeZone(tempTZ);
					if (tempTZ.equalsIgnoreCase(testTZ.getID()))
					{
						bFound = true;
						importTZ = testTZ;
						break;
					}
				}
			}
		}
		
		return importTZ;
	}

	private void setStartDate(String datVal)
	{
		int[] calProps;
		long epoch;
		SaneDate start;

		// handle timezones
		String tzstring = getModifier(getLeftSide(datVal), "TZID"); //$NON-NLS-1$
		TimeZone importTZ = getTimeZone(tzstring);
		
		if (!StringUtil.isEmpty(tzstring))
			ci.tz_string = importTZ.getID(); // now determined in getTimeZone(). 

		DateFormat localTime = getTimeFormat();
		localTime.setTimeZone(importTZ);

		epoch = getTime(datVal);

		calProps = DateUtils.crackICalTime(getValue(datVal));
		
	    
		if (ignoreTimes)
			calProps[7] = 0;

		long localEpoch = epoch;
		if  (calProps[7] ==  1)
		{
			localEpoch +=  importTZ.getOffset(epoch);
			ci.starting_time = localTime.format(new Timestamp(epoch));
		}
		else
			ci.starting_time = null;

		start = new SaneDate(localEpoch);
		
		ci.starting_date = start;
	}

	
	private void setEndDate(String datVal)
	{
		// need to honor TZID here.
		TimeZone importTZ = getTimeZone(ci.tz_string);
		DateFormat localTime = getTimeFormat();
		localTime.setTimeZone(importTZ);

		int[] calProps;
		long epoch;

		epoch = getTime(datVal);

		calProps = DateUtils.crackICalTime(getValue(datVal));
		
		if (ignoreTimes)
			calProps[7] = 0;

		long localEpoch = epoch;
		if  (calProps[7] == 1)
		{
			localEpoch += importTZ.getOffset(epoch);
			localTime.setTimeZone(importTZ);
			ci.ending_time = localTime.format(new Timestamp(epoch));
		}
		else // an end date without time on another day is exclusive
		{
			if  (ci.starting_date != null)
			{
				if (ci.starting_date.getSQLDate().getTime() != localEpoch)
					localEpoch -= 86400000L; // back up 1 day.
			}    
			ci.ending_time = null;
		}
		
		SaneDate end = new SaneDate(localEpoch);
		
		ci.ending_date = end;
	}

	private String[] sortLines(String[] lines)
	{
		Arrays.sort(lines, new iCalStringComparator());
		return lines;
	}

	private void setContact(String line)
	{
		if (line.startsWith("CONTACT")) //$NON-NLS-1$
			ci.contact_name = decodeData(getValue(line));
		else
		{
			String tempcinfo;

			String leftSide = getLeftSide(line);
			leftSide = decodeData(leftSide);

			ci.contact_name = getModifier(leftSide, "CN"); //$NON-NLS-1$

			if (ci.contact_name != null)
			{
				if (ci.contact_name.startsWith("\"")) //$NON-NLS-1$
					ci.contact_name = ci.contact_name.substring(1);

				if (ci.contact_name.endsWith("\"")) //$NON-NLS-1$
					ci.contact_name = ci.contact_name.substring(0, ci.contact_name.length() - 1);
			}

			tempcinfo = getValue(line);
			tempcinfo = decodeData(tempcinfo);

			if (tempcinfo != null && (tempcinfo.startsWith("MAILTO:") || tempcinfo.startsWith("mailto:"))) //$NON-NLS-1$ //$NON-NLS-2$
				tempcinfo = tempcinfo.substring(7);

			if (tempcinfo != null)
				ci.contact_info = tempcinfo;
		}
	}

	private void setStatus(String line)
	{
		if ("CONFIRMED".equals(line)) //$NON-NLS-1$
			ci.approved = 1;
		else
			ci.approved = 0;
	}
	
	private void setPrivacy(String line)
	{
		if (usePrivacy)
		{
			if ("PUBLIC".equals(line)) //$NON-NLS-1$
				ci.privacy_opts = 0;
			else if ("PRIVATE".equals(line)) //$NON-NLS-1$
				ci.privacy_opts = 3;
			else if ("CONFIDENTIAL".equals(line)) //$NON-NLS-1$
				ci.privacy_opts = 4;
			else
				ci.privacy_opts = 2;
		}
	}

	private void setMultipleDates(String datVal, int expectedType)
	{
		String tzstring;

		if (expectedType == 1) // set type
		{
			SaneDate start = ci.starting_date;
			ci.setType(4);
			ci.starting_date = null; // clean dates.
			if (start != null)
				ci.addException(start);
		}
		
		tzstring = getModifier(getLeftSide(datVal), "TZID"); //$NON-NLS-1$
		datVal = getValue(datVal);


		String[] dateElements = datVal.split(","); //$NON-NLS-1$

		DateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US); //$NON-NLS-1$
		// must be Locale.US so the day text doesn't depend on the server locale.
		DateFormat localTF = getTimeFormat();
		
		for(int i = 0; i < dateElements.length; i++)
		{ 
			int[] calProps = DateUtils.crackICalTime(dateElements[i]);

			StringBuffer tempLine = new StringBuffer(64);

			tempLine.append("SCRATCH"); //$NON-NLS-1$
			if (tzstring != null)
				tempLine.append(";TZID=").append(tzstring); //$NON-NLS-1$

			tempLine.append(':');
			tempLine.append(dateElements[i]);

			long epoch = getTime(tempLine.toString()); 

			java.sql.Date saneTmpDate = new java.sql.Date(epoch);
			if (expectedType == 1 && i == 0 && calProps[7] == 1 && ci.starting_time == null)
			{
				ci.starting_time = localTF.format(saneTmpDate);
			}
			else if (calProps[7] == 0)
			{
				TimeZone ruleTZ = TimeZone.getTimeZone("GMT"); //$NON-NLS-1$
				sqlFormat.setTimeZone(ruleTZ);
			}


			SaneDate scratch = new SaneDate(sqlFormat.format(saneTmpDate), 10);

			ci.addException(scratch);
		}

	}

	/** parse an RDate or other time into epoch time in GMT. From calProps[] documentation.
	 *     * calProps[0] = year<br>
	 *     * calProps[1] = month<br>
	 *     * calProps[2] = day<br>
	 *     * calProps[3] = hour<br>
	 *     * calProps[4] = minute<br>
	 *     * calProps[5] = second<br>
	 *     * calProps[6] = isZULU<br>
	 *     * calProps[7] = hasTime<br>
	 *     * calProps[8] = tzOffset
	 * */
	private long getTime(String dateRecord)
	{
		return getTime(dateRecord, ignoreTimes);
	}
	private long getTime(String dateRecord, boolean bIgnoreTimes)
	{
		String gooddate = dateRecord;

		if (gooddate.indexOf(':') > 0)
			gooddate = getValue(dateRecord);

		int[] calProps = DateUtils.crackICalTime(gooddate);

		if (bIgnoreTimes)
		{
			// All occurences should be against midnight of the start date.
			calProps[7] = 0;
		}	
		
		SaneDate sdDate = new SaneDate(calProps[0], calProps[1], calProps[2]);


		long epoch = sdDate.getJulianDate() - SaneDate.EPOCH_START;
		epoch *= 60 * 60 * 24;

		// add for time.... hasTime
		int tzOffset = 0;
		if  (calProps[7] == 1)
		{
			tzOffset = ((calProps[3] * 60 * 60  + calProps[4] * 60 + calProps[5] ));
			epoch +=  tzOffset;
		}

		epoch *= 1000; // move to millis

		if  (calProps[6] == 0 && calProps[7] == 1)
		{
			tzOffset *= 1000;
			
			TimeZone localTimeZone = getTimeZone(getModifier(getLeftSide(dateRecord), "TZID")); //$NON-NLS-1$

			// change tzOffset now to the total amount being offset for the given day of the week etc.
			tzOffset = localTimeZone.getOffset(1, sdDate.getYear(), sdDate.getMonth()-1, sdDate.getDay(), sdDate.getDOW(), tzOffset);

			epoch -= tzOffset;
		}
		// it's all good in epoch time
		return epoch;
	}


	private void setLastUpdate(String datVal)
	{
		long longNow = System.currentTimeMillis();
		long longCheckTime = getTime(datVal, false);

		if (longCheckTime > longNow)
		{ // reset to now if the value found was in the future.
			addMessage(getResourceBundle().getString("InvalidLastUpdate") + " " + datVal); //$NON-NLS-1$ //$NON-NLS-2$
			longCheckTime = longNow;
		}

		ci.last_update = new Timestamp(longCheckTime);
	}

	private int getElementNumber(String[] array, String value)
	{
		int i;

		for(i = 0; i < array.length; i++)
		{
			if (array[i].equals(value))
				return i;
		}

		return -1;
	}

	private void setEndBasedOnCount(int count)
	{
		if (ci.starting_date != null)
		{
			SaneDate endDate = new SaneDate(ci.starting_date.getJulianDate());
			int i;

			for(i = 1; i < count;)
			{
				endDate.add(1);
				if (ci.occursOn(endDate))
					i++;
			}
			ci.ending_date = endDate;
		}
	}


	private boolean setRRule(String datVal)
	{
		// first fix duration if set.
		if (ci.ending_date != null && ci.starting_date != null && !ci.starting_date.equals(ci.ending_date))
			ci.duration = ci.ending_date.getJulianDate() - ci.starting_date.getJulianDate() + 1;

		/* a reference for legal iCal text.
		rrulerecur: recurEntry1 | recurEntry2 | recurEntry3
		recurEntry1: FREQ=DAILY(;INTERVAL=n)?(;UNTIL=[VALUE=.*:])?STUFFBITS(;WKST= (MO|TU|...)* (;X-.*)?
		recurEntry2: FREQ=WEEKLY(;INTERVAL=n)?(;BYDAY)?(;UNTIL)?(;COUNT=n)?
		recurEntry3: FREQ=(MONTHLY|YEARLY)(;INTERVAL=n)?(;BYMONTH=n(,n)*)?(;BYDAY=(+|-)?n(MO|SU...)(,(+|-)?n(MO|SU...)*)?(;BYMONTHDAY=(+|-)?n(,(+|-)?n))(;UNTIL=.*:)?(;COUNT=.*)?
		STUFFBITS = ((;BYMONTH)|(;BYWEEKNO)|(;BYYEARDAY)|(;BYMONTHDAY)|(;BYDAY))*	
		 */
		String dowElements[] = new String[] {"UNK", "SU", "MO", "TU", "WE", "TH", "FR", "SA"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$//$NON-NLS-8$
		
		ci.ending_date = null;
		String[][] modifiers = getModifiers(getValue(datVal));

		String freq = getModifier(modifiers, "FREQ"); //$NON-NLS-1$
		String value = getModifier(modifiers, "INTERVAL"); //$NON-NLS-1$

		SaneDate tempStart = ci.starting_date;

		if (value != null)
		{
			int num = Integer.parseInt(value);
			if (num > 0)
				ci.rinterval = num;
		}

		if ("DAILY".equals(freq)) //$NON-NLS-1$
		{
			ci.setRecursOn(2);
			ci.setType(5);
			ci.setDOW(8);

			value = getModifier(modifiers, "BYDAY"); //$NON-NLS-1$
			if (value != null)
			{
				ci.rinterval = 1;
				if ("MO,TU,WE,TH,FR".equals(value)) //$NON-NLS-1$
					ci.setDOW(9);
				else
				{
					// best effort.
					ci.setType(0);
				}
			}
		}
		else if ("WEEKLY".equals(freq)) //$NON-NLS-1$
		{
			ci.setRecursOn(2);
			ci.setType(0);
		}
		else if ("MONTHLY".equals(freq)) //$NON-NLS-1$
		{
			ci.setRecursOn(1);
			ci.setDay(tempStart.getDay());
			ci.setType(1);
		}
		else if ("YEARLY".equals(freq)) //$NON-NLS-1$
		{
			ci.setType(2);
			ci.setRecursOn(1);
			ci.setMonth(tempStart.getMonth());
			ci.setDay(tempStart.getDay());
		}
		else if ("HOURLY".equals(freq)) //$NON-NLS-1$
		{ // only whole days are supported.
			if (ci.rinterval <= 1 || (ci.rinterval %  24) != 0)
			{
				return false;
			}
			else
			{
				ci.rinterval = ci.rinterval / 24;
				ci.setRecursOn(2);
				ci.setType(5);
			}
		}
		else if ("MINUTELY".equals(freq)) //$NON-NLS-1$
		{ // like HOURLY just a best effort way to handle days.
			if (ci.rinterval <= 1 || (ci.rinterval %  1440) != 0)
			{
				return false;
			}
			else
			{
				ci.rinterval = ci.rinterval / 1440;
				ci.setRecursOn(2);
				ci.setType(5);
			}
		}
		else
		{
			return false;
		}

		// put back start date if I cleared it.
		ci.starting_date = tempStart;

		value = getModifier(modifiers, "BYMONTH"); //$NON-NLS-1$
		if (value != null)
		{
			ci.setType(2);

			String[] mos = new String[12];
			int count = util.crackLine(value, ',', mos);

			for(int i =0; i < count; i++)
			{
				int month = Integer.parseInt(mos[i]);
				ci.setMonth(month);
			}
		}

		// for [-]n(dowval)[,[-]n(downame)]
		value = getModifier(modifiers, "BYDAY"); //$NON-NLS-1$
		if (value != null && (ci.getType() != 5 || !ci.isDOWSet(9) ) )
		{
			ci.setRecursOn(2);
			ci.clearDOW();

			String[] dows = new String[12];
			int count = util.crackLine(value, ',', dows);

			for(int i =0; i < count; i++)
			{
				String dowName = dows[i];
				if (dowName.charAt(0) == '-')
				{
					if (dowName.startsWith("-1")) //$NON-NLS-1$
					{
						dowName = dowName.substring(2);
						ci.setRecursOrdinal(5);
					}
					else
					{
						return false;
					}
				}
				else if (dowName.charAt(0) == '+' || (dowName.charAt(0) >= '0' && dowName.charAt(0) <= '9'))
				{
					int off = 0;
					if (dowName.charAt(0) == '+')
						off = 1;

					// single digit ordinal
					int ordIndex = dowName.charAt(off) - '0';
					ci.setRecursOrdinal(ordIndex);

					dowName = dowName.substring(off + 1);
				}

				int newDOW = getElementNumber(dowElements, dowName);

				ci.setDOW(newDOW);
			}
		}
		
		value = getModifier(modifiers, "BYSETPOS"); //$NON-NLS-1$
		
		if (value != null)
		{
			String[] nums =  value.split(","); // 1,2,3,4 or -1
		
			ci.clearRecursOnOrdinal();
			for(String num : nums)
			{
				int numVal = Integer.parseInt(num);  
				if ( numVal >= 1 && numVal <= 4)
				{					
					ci.setRecursOrdinal(numVal);
				}
				else if ( numVal == -1)
					ci.setRecursOrdinal(5);
				else
				{
					return false;
				}
			}
			
			String bySetPosDOWStr = getModifier(modifiers, "BYDAY"); //$NON-NLS-1$
			if ( bySetPosDOWStr ==  null)
			{
				ci.setDOW(8); // assume every day if BYSETPOS has no BYDAY
			}
			else if ("MO,TU,WE,TH,FR".equals(bySetPosDOWStr)) //$NON-NLS-1$
				ci.setDOW(9);
			else if ("SU,SA".equals(bySetPosDOWStr) || "SA,SU".equals(bySetPosDOWStr) ) //$NON-NLS-1$ //$NON-NLS-2$
				ci.setDOW(10);
			else if (bySetPosDOWStr.indexOf(',') >= 0)
			{
				return false;
			}
			else
			{
				int lead = bySetPosDOWStr.charAt(0);
				if (lead != '+' && !(lead >= '0' && lead <= '9'))
				{
					ci.setDOW(getElementNumber(dowElements, bySetPosDOWStr));
				}
				else
				{
					return false;
				}
			}
		}
		
		value = getModifier(modifiers, "BYMONTHDAY"); //$NON-NLS-1$
		if (value != null)
		{
			String[] dateNums = value.split(","); //$NON-NLS-1$
			if (dateNums.length != 1)
			{
				return false;
			}
			else
			{
				if (dateNums[0].charAt(0) == '-')
				{
					if (dateNums[0].equals("-1")) //$NON-NLS-1$
					{
						ci.setRecursOn(2);
						ci.setDOW(8);
						ci.setRecursOrdinal(5);
					}
					else
					{
						return false;
					}
				}
				else
				{
					ci.setRecursOn(1);
					ci.setDay(Integer.parseInt(dateNums[0]));
				}
			}
		}


		if ( (ci.getDOWOrdinal() == 0) && (ci.starting_date != null) )
		{
			// take the day of week from the start date when none was given.
			if (ci.getRecursOn() == 2 && 
					(ci.getType() == 0 || ((ci.getRecursOnOrdinal() == 6) && ci.getType() == 1)))
						ci.setDOW(ci.starting_date.getDOW());
		}
	
		value = getModifier(modifiers, "UNTIL"); //$NON-NLS-1$
		if ( value != null)
		{
			ci.ending_date = getRelativeDate(value, ci.tz_string);
		}
		else if ( (value = getModifier(modifiers, "COUNT")) != null) //$NON-NLS-1$
		{
			try
			{
				setEndBasedOnCount(Integer.parseInt(value));
			}
			catch(NumberFormatException nfe)
			{
				addMessage(nfe.toString());
			}
		}

		return true;
	}

	private void setDefaultDuration()
	{
		// only acts on events that have a start time;
		if (ci.starting_time != null) 
		{
			int startTimeVal = ci.getStartTime24Hour_Int();
			int msDiff = (24 * 60 * 60 ) - (((startTimeVal / 100) * 3600  + (startTimeVal % 100) * 60));

			if ((msDiff-60) > 0)
			{ // set 1 minute under 24 hours difference
				setDuration("DURATION:PT" + (msDiff-60) + "S");
			}
		}
	}

	/** this has no validation.
	 * 
	 * @param dataValue the UID line
	 */
	private void setUID(String dataValue)
	{
		dataValue = getValue(dataValue);	    
		dataValue = transformGuid(dataValue);

		ci.itemguid = dataValue;
	}

	private static String getLine(String[] lineList, String fieldName)
	{
		int i = 0;

		for(i = 0; i < lineList.length; i++)
		{
			if (lineList[i].startsWith(fieldName))
				return lineList[i];
		}

		return null;
	}

	private long getLastModified(String[] lineList)
	{
		String datVal;
		String[] fieldList = {"LAST-MODIFIED", "CREATED", "DTSTAMP"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for(String element : fieldList)
		{
			datVal = getLine(lineList, element);
			if (datVal != null)
				return getTime(getValue(datVal), false);
		}

		return Long.MIN_VALUE;
	}

	private boolean isCancelled(String[] lineList)
	{
		String cancelLine;
		cancelLine = getLine(lineList, "STATUS:"); //$NON-NLS-1$
		if (cancelLine != null)
		{
			int i = cancelLine.indexOf("CANCELLED"); //$NON-NLS-1$
			if (i >= 0)
			{
				return true;
			}
		}
		return false;
	}
	
	private void finalizeEvent(calitem ci)
	{

		Locale loc = getLocale();
		

		if (ci.getType() == 3)
		{
			
		}
		else if (ci.duration > 1)
		{
			// multi-day events keep their ending time.
		}
		else if ( TimeUtils.parseTime(ci.starting_time, loc) >= TimeUtils.parseTime(ci.ending_time, loc))
		{
			// same time or start after end time is ripped off
				ci.ending_time = null;
		}
	}

	// non-private version. This just creates the calitem.
	public calitem convertEntry(String[] linesA, List<String> lstFlags)
	{
		if (! lstFlags.isEmpty())
			throw new IllegalStateException("!lstFlag.isEmpty()!"); //$NON-NLS-1$

		boolean bDupDesc;
		boolean bDurationSet = false;

		String[] lines = sortLines(linesA);

		this.alIgnored = new ArrayList<String>();

		bDupDesc = false;
		this.bCustom = false;

		if (this.importFilter != null)
		{
			String uid = getValue(getLine(lines, "UID")); //$NON-NLS-1$

			if (! this.importFilter.contains(uid))
			{
				lstFlags.add("FILTERED"); //$NON-NLS-1$
				return null;
			}
		}

		// get the entry to edit
		ci = getCalItemForVEvent(lines);

		if (ci.itemguid != null)
		{ // deletion
			if (isCancelled(lines))
			{
				try
				{
					getLogger().logDelete(ci);
					ci.delete();
					lstFlags.add("CANCELLED"); //$NON-NLS-1$
					return ci;
				}
				catch(SQLException sqlEx)
				{
					getLogger().logBoth("Deleting an event.", sqlEx); //$NON-NLS-1$
				}
			} // otherwise continue

			// is it newer or nothing set? if isOptionSet(OPTION_IGNORE_LAST_MODIFIED) was set then always replace no matter if changed
			long tempLM = getLastModified(lines);

			if ((ci.last_update.getTime() >= tempLM) && !isOptionSet(OPTION_IGNORE_LAST_MODIFIED))
			{
				removeLastChangeRecordCopy(); // don't add the event to last changed.
				lstFlags.add("NOT MODIFIED"); //$NON-NLS-1$
				return ci;
			}

			// get rid of nulled old items
			if (ci.long_description != null)
			{
				if (getLine(lines, "DESCRIPTION") == null) //$NON-NLS-1$
					ci.long_description = null;
			}

			if (getLine(lines, "ORGANIZER") == null && getLine(lines, "CONTACT") == null) //$NON-NLS-1$ //$NON-NLS-2$
			{
				ci.contact_name = null;
				ci.contact_info = null;
			}

			if (ci.add_info_url != null)
			{
				if (getLine(lines, "URL") == null) //$NON-NLS-1$
					ci.add_info_url = null;
			}

			// this deletes the resource records in the database.
			ci.deleteAllResources();

			// Categories are assigned inside setItemType. 
			// if no categories, this is an update. Maybe the user changed the first category for the default type, if in the same calendar
			if (getLine(lines, "CATEGORIES") == null && //$NON-NLS-1$
					isOptionSet(OPTION_RESET_CATEGORIES))
			{
				calendar cal = this.getCalendar();
				if (cal.calendar_id == ci.calendar_id)
					ci.item_type_id = cal.default_type;
			}
			
		}
		
		ci.clearExceptions();

		ci.setType(3); // but a default type
		ci.duration = 0;
		ci.rinterval = 1; // by default every day unless every week or every other day etc.

		for(int i = 0; i < lines.length; i++)
		{
			// skip entries with an empty value.
			if (getDividerPos(lines[i]) == lines[i].length() - 1)
				continue; 
			
			if (lines[i].startsWith("DESCRIPTION")) //$NON-NLS-1$
			{
				setLongDescription(lines[i], bDupDesc);
				bDupDesc = true;
			}
			else if (lines[i].startsWith("SUMMARY")) //$NON-NLS-1$
			{
				setTitle(lines[i]);
			}
			else if (lines[i].startsWith("DURATION")) //$NON-NLS-1$
			{
				bDurationSet = true; // tell processor not to override duration.
				setDuration(lines[i]);
			}
			else if (lines[i].startsWith("URL")) //$NON-NLS-1$
			{
				setAddlInfoURL(lines[i]);
			}
			else if (lines[i].startsWith("DTSTART")) //$NON-NLS-1$
			{
				setStartDate(lines[i]);
			}
			else if (lines[i].startsWith("DTEND")) //$NON-NLS-1$
			{
				bDurationSet = true;
				setEndDate(lines[i]);
			}
			else if (lines[i].startsWith("RRULE")) //$NON-NLS-1$
			{
				if (!setRRule(lines[i]))
					return null; 
			}
			else if (lines[i].startsWith("RDATE")) //$NON-NLS-1$
			{
				setMultipleDates(lines[i], 1 /* expectedType */);
			}
			else if (lines[i].startsWith("EXDATE")) //$NON-NLS-1$
			{
				setMultipleDates(lines[i], 0 /* expectedType */);
			}
			else if (lines[i].startsWith("STATUS")) //$NON-NLS-1$
			{
				if (getValue(lines[i]).equals("CANCELLED")) //$NON-NLS-1$
					return null;
				setStatus(getValue(lines[i]));
			}
			else if (lines[i].startsWith("CATEGORIES")) //$NON-NLS-1$
			{
				setItemType(getValue(lines[i]));
			}
			else if (lines[i].startsWith("ORGANIZER")) //primary contact //$NON-NLS-1$
			{
				setContact(lines[i]);
			}
			else if (lines[i].startsWith("UID")) //$NON-NLS-1$
			{
				setUID(lines[i]);
			}
			else if (lines[i].startsWith("RESOURCES")) //$NON-NLS-1$
			{
				setResources(decodeData(getValue(lines[i])), // value
						getModifier(getLeftSide(lines[i]), "X-CDAILY-RESTYPENAME"), //$NON-NLS-1$
						getModifier(getLeftSide(lines[i]), "X-CDAILY-QTY-USED") ); //$NON-NLS-1$
			}
			else if (lines[i].startsWith("CLASS")) //$NON-NLS-1$
			{
				setPrivacy(getValue(lines[i]));
			}
			else if (lines[i].startsWith("CONTACT")) //$NON-NLS-1$
			{
				setContact(lines[i]);
			}
			else if (lines[i].startsWith("LOCATION")) // geo is passed along with the location //$NON-NLS-1$
			{
				String geoValue = getLine(lines, "GEO:"); //$NON-NLS-1$
				if (geoValue != null)
					geoValue = getValue(geoValue);
				setLocation(decodeData(getValue(lines[i])), geoValue);
			}
			else if (lines[i].startsWith("GEO")) //$NON-NLS-1$
			{
				// handled together with LOCATION.
			}
			else if (lines[i].startsWith("DTSTAMP") || lines[i].startsWith("LAST-MODIFIED") || lines[i].startsWith("CREATED")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ 
				try
				{
					setLastUpdate(getValue(lines[i]));
				}
				catch(Exception e)
				{ // do nothing.
				}
			}
			else if (lines[i].startsWith("X-CDAILY-OWNERID")) // custom //$NON-NLS-1$
			{
				if(isOptionSet(OPTION_HONOR_X_CDAILY_VALUES))
					setOwnerIfPossible(getValue(lines[i]));
			}
			else if (lines[i].startsWith("X-CDAILY-CALENDARID")) //$NON-NLS-1$
			{
				if(isOptionSet(OPTION_HONOR_X_CDAILY_VALUES))
					setCalendarIfPossible(getValue(lines[i]));
			}
			else if (lines[i].startsWith("X-CDAILY-CALITEMID")) //$NON-NLS-1$
			{
				// just ignore. don't want to overwrite a local by somebody else's item id.
			}
			else if (lines[i].startsWith("X-CDAILY-CONTACTNAME")) // custom //$NON-NLS-1$
			{
				ci.contact_name = decodeData(getValue(lines[i]));
			}
			else if (lines[i].startsWith("X-CDAILY-CONTACTINFO")) // custom //$NON-NLS-1$
			{
				ci.contact_info = decodeData(getValue(lines[i]));
			}
			else if (lines[i].startsWith("BEGIN:VEVENT") || lines[i].startsWith("END:VEVENT")) //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			else if (lines[i].startsWith("SEQUENCE")) //$NON-NLS-1$
			{
				int sequenceValue = Integer.parseInt(getValue(lines[i]));
				
				ci.seq_value = sequenceValue;	
			}
			else if (lines[i].startsWith("RECURRENCE-ID") /* handled when creating object */) 
				continue;
			else if (lines[i].startsWith("RANGE") /* handled when creating object */)
				continue;
			else if (lines[i].startsWith("TRANSP:")) //$NON-NLS-1$
				continue;
			else if (lines[i].startsWith("X-"))			// custom via ical spec we will handle.
			{
				// cut off the "X-" of the name
				setCustomField(ci, getName(lines[i]).substring(2) /* name */, decodeData(getValue(lines[i])));
				
			}
			else
			{
				// lines not handled are reported as ignored.
				alIgnored.add(lines[i]);
			}
		}

		if (!bDurationSet)
			setDefaultDuration();

		if (bCustom)
		{
			ci.setXMLFromProperties(ci.getXMLTabData());
		}
		
		finalizeEvent(ci);
		
		return ci;
	}

	public String getCalendarAttribute(String key)
	{
		String value = null;

		if (calendarAttributes != null)
		{
			value = calendarAttributes.get(key);
		}

		return value;
	}

	@Override
	public int importStream(InputStream is) throws IOException
	{
		preImportSteps();
		
		calendarAttributes = new HashMap<String, String>();

		int rval = 0;

		boolean inVCalendar = false;
		boolean bVALARM = false; // currently dropped the internal whole segment

		ignoreTimes = "0".equals(getImportSetting("chkTimes", "0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		BufferedReader inRead = new BufferedReader(new InputStreamReader(is, getEncoding()));

		ResourceBundle iCalRB = getResourceBundle();
		String inBuffer;
		usePrivacy = "1".equals(getImportSetting("chkClass", "0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		List<String[]> alLines = new ArrayList<String[]>(128);
		ArrayList<String> alLinesForEvent = new ArrayList<String>(64);
		List<String> lstFlag = new ArrayList<String>();
		boolean bDoneUIDCheck = false;
		bStreamHasUIDs = true;

		boolean bPreviousFilterSQLError = false;
		while ( (inBuffer = inRead.readLine()) != null)
		{
			String iCalLine = StringUtil.cleanControlChars(inBuffer);

			if (inVCalendar)
			{
				if (iCalLine.startsWith("BEGIN:"))  //$NON-NLS-1$
					inVCalendar = false;
				else
				{
					// name & value
					calendarAttributes.put(getLeftSide(iCalLine), getValue(iCalLine));
				}
			}

			if (iCalLine.startsWith("BEGIN:VCALENDAR")) { //$NON-NLS-1$
				inVCalendar = true;
			}
			else if (iCalLine.startsWith("BEGIN:VEVENT")) { //$NON-NLS-1$
				bVALARM = false;
				bDoneUIDCheck = false;
				alLinesForEvent.clear();
				alLinesForEvent.add(iCalLine);
			}
			else if (iCalLine.startsWith("END:VEVENT")) { //$NON-NLS-1$
				bStreamHasUIDs = bStreamHasUIDs && bDoneUIDCheck;
				alLinesForEvent.add(iCalLine);
				String[] linesForEvent = new String[alLinesForEvent.size()];
				linesForEvent = alLinesForEvent.toArray(linesForEvent);
				alLines.add(linesForEvent);
				alLinesForEvent.clear();
			}
			else if (iCalLine.startsWith("UID:") && !bVALARM) { // only a UID outside an alarm counts for the event
				bDoneUIDCheck = true;
				alLinesForEvent.add(iCalLine);
			}
			else if (iCalLine.startsWith("X-WR-TIMEZONE")) { //$NON-NLS-1$
				String ical_tz = getValue(iCalLine);
				if (!"UTC".equalsIgnoreCase(ical_tz) && !"GMT".equalsIgnoreCase(ical_tz)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					TimeZone tz = TimeZone.getTimeZone(ical_tz);
					if (ical_tz.equals(tz.getID()))
						setTimeZone(tz);
				}
			}
			else if (iCalLine.length() == 0)
			{
				continue;
			}
			else if (iCalLine.charAt(0) == ' ' || iCalLine.charAt(0) == '\t') {
				String appendToS = alLinesForEvent.get(alLinesForEvent.size() - 1);
				String tempAppendLine = appendToS + iCalLine.substring(1);
				alLinesForEvent.set(alLinesForEvent.size() - 1, tempAppendLine);
			}
			else if (iCalLine.startsWith("BEGIN:VALARM")) { //$NON-NLS-1$
				bVALARM = true;
			}
			else if (bVALARM)
			{
				if (iCalLine.startsWith("END:VALARM")) { //$NON-NLS-1$
					bVALARM = false;
				}
			}
			else
				alLinesForEvent.add(iCalLine);  
		}
		
		inRead.close();
		
		if (!bStreamHasUIDs)
		{
			addMessage(iCalRB.getString("UIDNotPresent")); //$NON-NLS-1$
		}

		// before anything is processed sort the events based on uid | recurrence id then sequence...
		Collections.sort(alLines, new iCalEventComparator());

		for(String[] linesForEvent : alLines)
		{
			lstFlag.clear();

			try
			{
				this.ci = convertEntry(linesForEvent, lstFlag);
			}
			catch(Exception ex)
			{
				getLogger().logBoth(iCalRB.getString("EntryNotConverted"), ex); //$NON-NLS-1$

				StringBuilder sb = new StringBuilder(1024);
				sb.append(iCalRB.getString("EntryNotConverted")).append("\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
				for(String string : linesForEvent)
				{
					sb.append(string);
					sb.append('\n');
				}

				getLogger().logBoth(sb.toString());

				addMessage(ex.toString());

				ci = null;
				lstFlag.clear();
			}

			if (lstFlag.isEmpty())
			{
				if (this.ci == null)
				{
					addMessage(iCalRB.getString("EntryNotConverted")); //$NON-NLS-1$
					for(int i = 0; i < linesForEvent.length; i++)
						addMessage(linesForEvent[i]);
				}
				else
				{
					if (ignoreTimes)
					{
						this.ci.starting_time = null;
						this.ci.ending_time = null;
					}

					try
					{

						// invalid events are skipped.
						if (!ci.validateObject(getLocale(), "ciValOneDayRecurrence")) //$NON-NLS-1$
						{
							continue;
						}

						boolean bAdd = ci.cal_item_id == 0;

						this.preUpdate(ci);

						this.ci.update(false, true);

						if (bAdd)
						{
							registerAddedEvent(ci);
							
							createAlaCarteRollups(ci);

							getLogger().logCreate(ci, iCalRB.getString("ImportICal")); //$NON-NLS-1$
						}
						else
						{
							// updated and not created
							postUpdate(ci);
						}

						rval++;

						Collection<String> warnings = getIgnoredLines();

						if (!warnings.isEmpty())
						{
							Iterator<String> warningsIterator = warnings.iterator();
							
							MessageFormat mf = new MessageFormat(iCalRB.getString("iCalIgnoredLines"));
							addMessage(mf.format(new Object[] {ci.description} , new StringBuffer(), null).toString());
							
							while(warningsIterator.hasNext())
								addMessage(warningsIterator.next());
						}
					}
					catch(SpamException e)
					{
						// well that's that.
					}
					catch(calitem.calitemValidateException ciException)
					{
						MessageFormat mf = new MessageFormat(iCalRB.getString("iCalValidationErrors"));
						addMessage(mf.format(new Object[] {ci.description} , new StringBuffer(), null).toString());
						
						Iterator vecIter = ciException.iterator();
						while(vecIter.hasNext())
						{
							String errString = (String) vecIter.next();
							addMessage(iCalRB.getString(errString));
						}
						
						if (ci.itemguid != null)
							addMessage("UID: " + ci.itemguid); //$NON-NLS-1$
					}
					catch(SQLException extra) // only report the 1st one.
					{
						if (!bPreviousFilterSQLError)
						{
							bPreviousFilterSQLError = true;
							WebApp.log("Saving iCalImport Item - Additional errors will be ignored.", extra); //$NON-NLS-1$
						}
					}
				}
			}
		}

		return rval;
	}

	@Override
	public int getType()
	{
		return 1;
	}


	private void setOwnerIfPossible(String commentValue)
	{
		if (mapUserCheckCache == null)
			mapUserCheckCache = new HashMap<Object, Object>();

		User possibleUser = (User)mapUserCheckCache.get(commentValue);

		if (possibleUser == null)
		{
			possibleUser = new User(Integer.parseInt(commentValue));
			if (possibleUser.user_id <= 0)
				possibleUser = getUser();

			mapUserCheckCache.put(commentValue, possibleUser);
		}

		ci.owner = possibleUser.user_id;
	}

	private void setCalendarIfPossible(String commentValue)
	{
		if (mapCalCheckCache == null)
			mapCalCheckCache = new HashMap<Object, Object>();

		calendar possibleCal = (calendar)mapCalCheckCache.get(commentValue);

		if (possibleCal == null)
		{
			possibleCal = new calendar(Integer.parseInt(commentValue));
			if (possibleCal.calendar_id <= 0)
				possibleCal = getCalendar();

			mapCalCheckCache.put(commentValue, possibleCal);
		}

		ci.calendar_id = possibleCal.calendar_id;
	}

	public void setImportFilter(Set<String> filter)
	{
		importFilter = filter;
	}

	/**
	 * Reads only the UID and the summary of each event.
	 *
	 * @return map of UID to the decoded summary
	 */
	public Map<String, String> getEventList(InputStream is) throws IOException
	{
		Map<String, String> rval = new HashMap<String, String>();

		BufferedReader inRead = new BufferedReader(new InputStreamReader(is, getEncoding()));

		String inBuffer;

		String tempAppendLine = ""; //$NON-NLS-1$
		String name = null;
		String uid = null;
		while ( (inBuffer = inRead.readLine()) != null)
		{
			String iCalLine = inBuffer;

			if (iCalLine.length() > 0 && (iCalLine.charAt(0) == ' ' || iCalLine.charAt(0) == '\t'))
			{
				iCalLine = tempAppendLine + iCalLine.substring(1);
			}

			if (iCalLine.startsWith("BEGIN:VEVENT")) //$NON-NLS-1$
			{
				name = null;
				uid = null;
			}
			else if (iCalLine.startsWith("END:VEVENT")) //$NON-NLS-1$
			{
				if (uid != null && name != null)
				{
					rval.put(uid, this.decodeData(name));
				}
			}
			else if (iCalLine.startsWith("SUMMARY:")) //$NON-NLS-1$
			{
				name = getValue(iCalLine);
			}
			else if (iCalLine.startsWith("UID:")) //$NON-NLS-1$
			{
				uid = getValue(iCalLine);
				uid = transformGuid(uid);
			}

			tempAppendLine = iCalLine;

		}

		inRead.close();

		return rval;
	}
}
