package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.support.WebApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class provides an ideal way for getting all instances (occurrences) of a calitem over a time range 
 *
 */
public class RecurrenceInstances
{
	private calitem ci;
	private ArrayList alTimes;
	private ArrayList alDates;
	private int iCount;
	
	private static final boolean DEBUG = false;
	
	/**
	 * Simple class that is returned by getInstances() to hold the occurrence's information
	 */
	public static class RecurrenceInstance implements Comparable<RecurrenceInstance>
	{
		private calitem ci;
		private long tStart;
		private long tEnd;
		private int dStart;
		private int dEnd;
		
		protected RecurrenceInstance(calitem ci, long tStart, long tEnd, int iJulianStartDate, int iJulianEndDate)
		{
			this.ci=ci;
			this.tStart=tStart;
			this.tEnd=tEnd;
			this.dStart=iJulianStartDate;
			this.dEnd=iJulianEndDate;
		}	
		
		public calitem getEvent()
		{
			return ci;
		}
		
		public long getStart()
		{
			return tStart;
		}
		
		public long getEnd()
		{
			return tEnd;
		}
		
		public SaneDate getStartDate()
		{
			return new SaneDate(dStart);
		}
		
		public SaneDate getEndDate()
		{
			return new SaneDate(dEnd);
		}
		
		public int getStartDateJulian()
		{
			return dStart;
		}
		
		public int getEndDateJulian()
		{
			return dEnd;
		}
		
		public int hashCode()
		{
			return (int)(tStart^tEnd);
		}
		
		public boolean equals(Object o)
		{
			if(!(o instanceof RecurrenceInstance)) return false;
			RecurrenceInstance ri = (RecurrenceInstance)o;
			return ri.getEvent().cal_item_id==ci.cal_item_id && ri.getStart()==tStart && ri.getEnd()==tEnd;
		}

		public int compareTo(RecurrenceInstance ri)
		{ //equal start times are ordered by description
			if(this.getStart() > ri.getStart())
				return 1;
			else
				if(this.getStart() == ri.getStart())
					return this.ci.description.compareTo(ri.getEvent().description);
				else
					return -1;
		}
		
	}
	
	private RecurrenceInstances() { } //prevent default constructor

	/*
	 * helper method to calculate date field to return, and set fields for beginning and ending of date range
	 */
	final long getDateTime(SaneDate sd, String sTime, boolean bStart, Locale l, TimeZone tz)
	{
		long lRet=0;
		SaneDate sdTest = sd;
		/*
		 * In order to deal with be able to use time zones properly, this is somewhat complex
		 * First we take the start date and find the number of seconds between when it starts and January 1, 1970.
		 * We use SaneDate because it could easily be easily converted to a Julian date
		 */
		int iSeconds = 0;
		lRet = ((long)sd.getJulianDate()-SaneDate.EPOCH_START) * 86400L; // 86400 seconds in a day; 2440588= 1/1/1970 in Julian date
		
		if(sTime != null)
		{ //adjust seconds for time specified in parameter
			int iHHMM = TimeUtils.parseTime(sTime, l);
			iSeconds = iHHMM/100 * 3600 + iHHMM % 100 * 60;
		}

		/*
		 * If time is zero, then we need to see if it is the start time or an end time.
		 * For time zero start time, don't modify.
		 * For time zero end time, add one day.
		 */
		if(!bStart && iSeconds==0 && sTime==null)
		{
			sdTest = new SaneDate(sd.getJulianDate()+1);
			lRet += 86400L;
		}
		
		if(iSeconds>0)
		{ //handle times before Jan 1 1970 - we need to keep negative time zones
		  if(lRet >= 0)							
		  	lRet += (long)iSeconds; 
		  else
		  	lRet -= (long)iSeconds; //This should work in theory because the seconds would be before Jan 1 1970
		}

		try
		{
			int iMS = tz.getOffset(1, sdTest.getYear(), sdTest.getMonth()-1, sdTest.getDay(), sdTest.getDOW(), iSeconds*1000);
			lRet -= (long)iMS/1000L;
		}
		catch(IllegalArgumentException ex)
		{
			WebApp.log(getClass().getName() +".getDateTime() - " + ex.toString() + "\nsdTest=" + sdTest.toString() + " iSeconds=" + iSeconds);
		}

		return lRet;
	}
	
	/**
	 * Creates an object containing the occurrence dates for a calitem over range of dates.
	 * @param ci the calitem to enumerate
	 * @param l Locale used to parse the item's times
	 * @param tz time zone (to convert GMT to actual time zone)
	 * @param sdFrom beginning date of range
	 * @param sdTo end date of range
	 */
	public RecurrenceInstances(calitem ci, Locale l, TimeZone tz, SaneDate sdFrom, SaneDate sdTo)
	{
		this.ci=ci;
		SaneDate sdT = new SaneDate(sdFrom.getJulianDate());
		SaneDate sdEndDate = new SaneDate(sdTo.getJulianDate());
		
		long[] tRange = new long[2]; //record range times here
		long[] tTimes = new long[2]; //record start/end times here
		tRange[0] = getDateTime(sdT, null, true, l, tz);
		tRange[1] = getDateTime(sdEndDate, null, false, l, tz);
	    int nMaxItems = Math.min(sdEndDate.getJulianDate() - sdT.getJulianDate() +1, 64); //max number daily events

		alTimes = new ArrayList(nMaxItems);
		alDates = new ArrayList(nMaxItems);
   	    TimeZone tTZ;

		if(this.ci.tz_string==null) // give priority to events with time zone specification
		{
			tTZ = tz;
		}
		else
		{
			tTZ = TimeZone.getTimeZone(this.ci.tz_string);
		}

		switch(ci.getType())
		{
			case 3: //multiday events
				tTimes[0] = getDateTime(ci.starting_date, ci.starting_time, true, l, tTZ);
				tTimes[1] = getDateTime(ci.ending_date, ci.ending_time, false, l, tTZ);
				alDates.add(new int[] {ci.starting_date.getJulianDate(), ci.ending_date.getJulianDate()});
				if(doesRangeOverlap(tRange,tTimes))
					alTimes.add(tTimes);
				break;
				
			case 4: //single day unscheduled
				Vector vDates = this.ci.getExceptions();
				SaneDate sd = null;
				int iElement, iNumDates=vDates.size();
				for(iElement=0; iElement<iNumDates; iElement++)
				{
					sd = (SaneDate)vDates.elementAt(iElement);
					int dates[]=new int[2];
					dates[0]=sd.getJulianDate();
					tTimes[0] = getDateTime(sd, ci.starting_time, true, l, tTZ);
					
					if(ci.duration>1)
					{
						sd = (SaneDate)sd.clone(); //possible side effects to changing sd
						sd.add(ci.duration-1);
					}
					dates[1]=sd.getJulianDate();
					tTimes[1] = getDateTime(sd, ci.ending_time, false, l, tTZ);
					
					if(doesRangeOverlap(tRange,tTimes))
					{
						alTimes.add(tTimes);
						alDates.add(dates);
						tTimes=new long[] {0,0};
					}
				}
				break;
				
			default: // default - all other event types
				sd = new SaneDate(sdT.getJulianDate());
				do
				{
				  if(ci.occursOn(sd))
				  {
					int dates[]=new int[2];
					if(ci.duration>1)
					{ //do not assume the start date is the item
						SaneDate sdx;
						int iDur = ci.duration;
						ci.duration=1;
						if(ci.occursOn(sd))
						{ //important to preserve ci data
							ci.duration = iDur;
							sdx = new SaneDate(sd.getJulianDate());
							tTimes[0] = getDateTime(sdx, ci.starting_time, true, l, tTZ);
							dates[0] = sdx.getJulianDate();
							sdx.add(ci.duration-1);
							dates[1] = sdx.getJulianDate();
							tTimes[1] = getDateTime(sdx, ci.ending_time, false, l, tTZ);
							sd = new SaneDate(sdx.getJulianDate()+1); //sdx could potentially be beyond the range and KILL the infinate loop
						}
						else
						{
							//need to find the first date!
							sdx = new SaneDate(sd.getJulianDate() -1);
							for(int iDurCount=iDur; ; iDurCount--)
							{
								if(ci.occursOn(sdx) || iDurCount < 0) break;
								sdx.add(-1);
							}
							ci.duration=iDur;

							if(ci.occursOn(sdx))
							{
								int iDate = sdx.getJulianDate();
								sdx = new SaneDate(iDate);
								tTimes[0] = getDateTime(sdx, ci.starting_time, true, l, tTZ);
								dates[0] = sdx.getJulianDate();
								sdx.add(ci.duration-1);
								dates[1] = sdx.getJulianDate();
								tTimes[1] = getDateTime(sdx, ci.ending_time, false, l, tTZ);
								//only increment ahead the days we already have covered
								iDate = sdx.getJulianDate();
								if(iDate < sd.getJulianDate())	iDate = sd.getJulianDate();
								sd = new SaneDate(iDate+1);
							}
							else
							{ //no first date found - stop scanning
								sd.add(iDur);
								break;
							}
						}
						
					}
					else
					{
						dates[0]= sd.getJulianDate();
						dates[1]= dates[0];
						tTimes[0] = getDateTime(sd, ci.starting_time, true, l, tTZ);
						tTimes[1] = getDateTime(sd, ci.ending_time, false, l, tTZ);
						sd.add(1);
					}
					if(doesRangeOverlap(tRange,tTimes))
					{
						alTimes.add(tTimes);
						alDates.add(dates);
						tTimes = new long[] {0,0};
					}
				  }
				  else
				  	sd.add(1);
					
				}while(sd.getJulianDate()<=sdEndDate.getJulianDate());
		}

		iCount = alTimes.size();
	}

	/**
	 * Checks to see if the times within an incidence overlap on the same range 
	 * @param r0 first set of times
	 * @param r1 second set of times
	 * @return true if two ranges overlap, false if they don't
	 */
	private static boolean doesRangeOverlap(long[] r0, long[] r1)
	{
		if(r0[0] == r1[0]) return true; //both start at the same place
		//order is significant
		if(r0[0]>r1[0])
		{ // swap r0 and r1
			long sw[] = r0;
			r0 = r1;
			r1 = sw;
		}
		return r0[1]>r1[0]; //end of r0 overlaps begginning of r1
	}
	
	
	public int getCount()
	{
		return iCount;
	}
	
	public int[] getDates(int iItem)
	{
		return (int[])alDates.get(iItem);
	}

	public void setDates(int iItem, int[] dates)
	{
		alDates.set(iItem,dates);
	}

	public long[] getTimes(int iItem)
	{
		return (long[])alTimes.get(iItem);
	}
	
	public calitem getItem()
	{
		return ci;
	}
	
	public void setTimes(int iItem, long[] times)
	{
		alTimes.set(iItem,times);
	}

	public List<RecurrenceInstance> getInstances()
	{
		if(iCount==0) return Collections.emptyList();
		List<RecurrenceInstance> lst = new ArrayList<RecurrenceInstance>(iCount);
		for(int i=0; i<iCount; i++)
		{
			long ltimes[] = getTimes(i);
			int dates[] = getDates(i);
			RecurrenceInstance ri = new RecurrenceInstance(ci, ltimes[0], ltimes[1], dates[0], dates[1]);
			lst.add(ri);
		}
		return lst;
	}
}
