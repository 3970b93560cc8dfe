package com.MilaTor.times;

import com.MilaTor.dates.SaneDate;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/***************************************************************************
  Time Zone Rep.java

  Derived from the canonical time zone database, this class represents the data
  for one time zone. Each instance specifies the effective date range for this
  zone rule.
*/
public class TimeZoneRep {

        public String tzName ;
        public long tzOffset ;
        public String ruleSetName ;
        public String nameFormat ;

	public SaneDate startDate ;
        public SaneDate endDate ;

	public long startOffset ;
	public long endOffset ;

	private static final String CRLF  = "\r\n" ;
        private long dstOffset = 0 ;
	private DateFormat dfGMT = null ;

	// Given a String that specifies a date, normalize it to a date integer.
        // pick apart the pieces of the arg, and add 'em up.
	private SaneDate getStartDate( SaneDate sane, String pYMTime )
	{
                if (Character.isDigit(pYMTime.charAt(0)))       // just set the day and return
                {
                        sane.setDay(Integer.parseInt(pYMTime)) ;
                        return sane ;
                }
                sane.setDay(1) ;                // force day to 1st of month
                int targetDow = TimeZoneRuleRep.getDow(pYMTime);
                int inc = 1 ;
                if (pYMTime.startsWith("last"))
                {
                        inc = -1 ;
                        sane.goMonth(1) ;
                        sane.subtract(1) ;
                }
                else if (pYMTime.indexOf("<=") > 0)
                {
                        sane.setDay( Integer.parseInt( pYMTime.substring(5)));
                        inc = -1 ;
                }
                else    // Dow>=ddd: search forward from the given day
                {
                        sane.setDay( Integer.parseInt( pYMTime.substring(5)));
                }
                while (sane.getDOW() != targetDow) sane.add(inc);
                return sane ;
	}


	// Given an array of Strings representing a year in the database,
	// initialize startDate and endDate.
	private  void setDateStamp( String[] config, int start, int version )
	{
		// First, do some validity checking
		if ((config[start]==null) || (config[start].equals("#"))) return ;

		int curField = 1 ;
		long timeOffset = 0 ;
		boolean isInto = false ;
		boolean isDay = false;
		SaneDate sane = new SaneDate(SaneDate.EPOCH_START) ;

		int i = start + curField - 1 ;

		while (i < config.length)
		{
			String tval = config[i++] ;
			if ((tval == null) || (tval.startsWith("#"))) break ;
			switch (curField)
			{
			case 1 :	// year
					sane.setYear(Integer.parseInt(tval)) ;
					break;
			case 2 :	// month
					sane.setMonth(TimeZoneDB.charMonthToNumber(tval)) ;
					isInto = true ;
					break;
			case 3 :	// day, could be Dow<=ddd, dow>=ddd, or dddd
					getStartDate( sane, tval) ;
					isDay = true ;
					break;
			case 4 :	// timeoffset
					timeOffset = TimeUtils.timeOffsetToMillis(tval);
					break;
			default : // ignore for now
			}// end switch
			curField++ ;
		}// end for loop

		if (version == 0) {
                  startDate = sane ;
                  startOffset = timeOffset ;
                }
		else {
			if (!isInto)
			{
                          sane.goMonth(12);
			}
			else
			{
				if (!isDay)
				{
                                  sane.add(sane.daysPerMonth()-1) ;
                                  if ((timeOffset==0)) sane.add(1) ;
				}
				else if (timeOffset==0) sane.add(1) ;
			}
                        endOffset = timeOffset ;
                        endDate = sane ;
                }
	}// end setDateStamp()


	/**
	* Create an instance of this class based on a String from the canonical
	* time zone database. Each line from the database is passed through this
	* constructor. Where there are rule lines, the date start and stop is
	* updated with each rule.
	*/
	public TimeZoneRep(TimeZoneRep zrep, String pLine)
	{
                String[] field = new String[9] ;
		com.MilaTor.string.util.crackLine( pLine, field );
		if (zrep == null) {
                  tzName = field[1];
                  tzOffset = TimeUtils.timeOffsetToMillis(field[2]);
                  ruleSetName = field[3];
                  nameFormat = field[4];
                  startDate = new SaneDate(SaneDate.EPOCH_START);
                  startOffset = 0;
                  setDateStamp(field, 5, 1);
                }
		else {
                      tzName = zrep.tzName ;
                      tzOffset = TimeUtils.timeOffsetToMillis(field[0]);
                      startDate = zrep.endDate;
                      startOffset = zrep.endOffset ;
                      ruleSetName = field[1];
                      nameFormat = field[2];
                      setDateStamp( field, 3, 1 );
                }
		if ("-".equals(ruleSetName) ) ruleSetName = null ;
	}// end constructor


        /**
        * Generate a VTIMEZONE entry for this time zone suitable
        * for adding to an iCalendar.
        * @param pInst An InputStream connected to the CTZD text file.
         */
	public String getAsVTimeZone(InputStream pInst)
	{
                StringBuffer returnVal = new StringBuffer(1024);
		returnVal.append("BEGIN:VTIMEZONE").append(CRLF);
		returnVal.append("TZID:").append(tzName).append(CRLF);
                if (ruleSetName == null) {
                  returnVal.append(getRuleAsTZProp(null));
                }
		else {
                  Vector rules = TimeZoneDB.getRuleEntries(ruleSetName,pInst);
                  if (rules.isEmpty()) {
                    returnVal.append(getRuleAsTZProp(null));
                  }
                  else {// first discover the dstOffset and then emit rules.

                    for (int i = 0; i < rules.size(); i++)
                    {
                      TimeZoneRuleRep r = (TimeZoneRuleRep)rules.elementAt(i);
                      if (r.offset > 0) dstOffset = r.offset;
                    }
                    for (int i = 0; i < rules.size(); i++)
                    {
                      TimeZoneRuleRep r = (TimeZoneRuleRep)rules.elementAt(i);
                      returnVal.append(getRuleAsTZProp(r));
                    }
                  }
                }
                returnVal.append("END:VTIMEZONE").append(CRLF);
                dfGMT = null ;
                return returnVal.toString();
	}// end getAsVTimeZone()


	private static String offsetToString(long offset, boolean forceSign)
	{
          StringBuffer rs = new StringBuffer(10) ;
          if (offset < 0) {
                  rs.append('-');
                  offset *= -1;
          }
          else if (forceSign) rs.append('+') ;
          offset /= 1000L ;
          long hours = offset / 3600L ;
          if (hours>0) offset -= hours * 3600L ;
          String xhours = Long.toString(hours) ;
          if (xhours.length()<2) xhours = "0" + xhours;
          rs.append(xhours) ;
          String mins = Long.toString(offset/60L) ;
          if (mins.length()<2) mins = "0" + mins;
          rs.append(mins);
          return rs.toString();
	}// end offsetToString()

        public String getRuleAsTZProp(TimeZoneRuleRep rule) {
          StringBuffer returnVal = new StringBuffer(512);
          returnVal.append("BEGIN:");
          if ((rule == null) || (rule.offset == 0))
                returnVal.append("STANDARD");
          else returnVal.append("DAYLIGHT");
          returnVal.append(CRLF);
          returnVal.append("DTSTART:");
          if (rule == null){
                returnVal.append( startDate.toString(34) )   // yyyyMMdd
                        .append("T000000")
                        .append(CRLF);
                returnVal.append("TZOFFSETFROM:")
                        .append(offsetToString(tzOffset, true))
                        .append(CRLF);
                returnVal.append("TZOFFSETTO:")
                    .append(offsetToString(tzOffset, true))
                   .append(CRLF);
          }
          else {
                  returnVal.append( rule.getAdjustedStartDate().
                        toString(34) )
                        .append("T")
                        .append( offsetToString(rule.ruleTime, false))
                        .append("00")
                        .append(CRLF);
                  returnVal.append("TZOFFSETFROM:") ;
                  if (rule.offset == 0) {
                    returnVal.append(offsetToString(tzOffset+dstOffset,true))
                            .append(CRLF).append("TZOFFSETTO:")
                            .append(offsetToString(tzOffset,true));
                  }
                  else {
                    returnVal.append( offsetToString(tzOffset,true) )
                            .append(CRLF).append("TZOFFSETTO:")
                            .append( offsetToString(tzOffset + dstOffset, true));
                  }
                  returnVal.append(CRLF);
                  returnVal.append("RRULE:FREQ=YEARLY;BYMONTH=")
                        .append(rule.ruleMonth).append(";");
                  String ds = rule.ruleDay.toUpperCase();
                  if (ds.startsWith("LAST")) {
                    returnVal.append("BYDAY=-1").append(ds.substring(4,6));
                  }
                  else if (ds.endsWith(">=1") || ds.endsWith("<=7")) {
                    returnVal.append("BYDAY=1").append(ds.substring(0, 2));
                  }
                  else if (ds.endsWith(">=8")) {
                    returnVal.append("BYDAY=2").append(ds.substring(0, 2));
                  }
                  else if (ds.endsWith("<=14")) {
                    returnVal.append("BYDAY=2").append(ds.substring(0, 2));
                  }
                  else if (ds.endsWith(">=15")) {
                    returnVal.append("BYDAY=3").append(ds.substring(0, 2));
                  }
                  else if (Character.isDigit(ds.charAt(0))) {// plain, simple date
                    returnVal.append("BYMONTHDAY=").append(ds);
                  }
                  else if (ds.indexOf(">=") > 0) { // 2nd/3rd/n-th something
                    returnVal.append("BYDAY=").append(ds.substring(0,2)).append(";");
                    returnVal.append("BYMONTHDAY=");
                    int dom = Integer.parseInt(ds.substring(ds.indexOf(">=")+2));
                    for (int i = 0; i < 7; i++) {
                      returnVal.append(dom++).append(',');
                    }
                    returnVal.setLength(returnVal.length()-1);
                  }
                  else if (ds.indexOf("<=") > 0) { // last something on or before a day
                    returnVal.append("BYDAY=").append(ds.substring(0,2)).append(";");
                    returnVal.append("BYMONTHDAY=");
                    int dom = Integer.parseInt(ds.substring(ds.indexOf("<=")+2)) - 6;
                    for (int i = 0; i < 7; i++) {
                      returnVal.append(dom++).append(',');
                    }
                    returnVal.setLength(returnVal.length()-1);
                  }
                  else
                  {
                    System.out.println("TimeZoneRep.getRuleAsTZProp() found bad ruleDay!");
                  }
                  // only emit UNTIL when the JVM knows about this zone.
                  if (rule.endDate != null) {
                    TimeZone serverZone = TimeZone.getTimeZone(tzName);
                    if (serverZone.getID().equals(tzName)) {
                      long dst = rule.endDate.getSQLDate().getTime() + rule.ruleTime;
                      // now, we need to get GMT, so use the local time
                      Date until = new Date(dst - serverZone.getOffset(dst));
                      if (dfGMT == null) {
                        dfGMT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                        dfGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
                      }
                      returnVal.append(";UNTIL=").append(dfGMT.format(until));
                    }
                  }
                  returnVal.append(CRLF);
          }// end else for when a rule exists (vs. constant offset)
          returnVal.append("END:");
          if ((rule==null) || (rule.offset==0))
                returnVal.append("STANDARD");
          else returnVal.append("DAYLIGHT");
          returnVal.append(CRLF);
          return returnVal.toString();
        }
}
