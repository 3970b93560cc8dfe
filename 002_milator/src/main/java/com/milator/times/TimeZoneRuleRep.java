package com.MilaTor.times;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;

/***************************************************************************
* TimeZoneRuleRep.java
  Derived from the canonical time zone database, this class represents the data
  for one rule mutually referenced by differnt time zones.
*/
public class TimeZoneRuleRep {

	public String ruleName;				// which can be referenced by other Rules
	public  SaneDate startDate;			// when this rule is recognized
	public  SaneDate endDate;				// if null, Max
	public  int ruleMonth;				// description of when this rule is implemented
	public java.lang.String ruleDay;
	public  long ruleTime;
	public  long offset;
	public  String letter;



	/**
	 * Returns 1..7 for Sun..Sat, or -1 if the day name is not recognized.
	 *
	 */
	protected static int getDow( String sDow )
	{
		String daynames[] = new String[] { "Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
		String daystring  ;
		if (sDow.startsWith("last"))
		{
			daystring = sDow.substring(4);
		}
		else daystring = sDow.substring(0,3);
		for (int i = 0; i < daynames.length; i++)
		{
			if (daynames[i].equals(daystring)) return i+1;
		}
		return -1;
	}// end getDow()

        public SaneDate getAdjustedStartDate() {
          return  getAdjustedDate(startDate.getYear());
        }

        private SaneDate getAdjustedDate(int year) {
          SaneDate tdate = new SaneDate(year,1,1);
          int inc = 1 ;
          tdate.setMonth(ruleMonth);    // dangerous, but lets try it.
          if (Character.isDigit(ruleDay.charAt(0)))
          {
            tdate.setDay(Integer.parseInt(ruleDay)) ;
          }
          else
          {
            int targetDow = getDow(ruleDay);
            if (ruleDay.startsWith("last"))
            {
              inc = -1 ;
              tdate.add(tdate.daysPerMonth()-1) ;
            }
            else if (ruleDay.indexOf("<=") > 0)
            {
              tdate.setDay( Integer.parseInt( ruleDay.substring(5)));
              inc = -1 ;
            }
            else    // Dow>=ddd: search forward from the given day
            {
                    tdate.setDay( Integer.parseInt( ruleDay.substring(5)));
            }
            while (tdate.getDOW() != targetDow) tdate.add(inc);
          }
          return tdate ;
        }

        /**
         * May return null.
         * @return the adjusted end date, or null if the rule runs to max
         */
        public SaneDate getAdjustedEndDate() {
          if (endDate == null) return null ;
          return getAdjustedDate(endDate.getYear());
        }

        public TimeZoneRuleRep(String pRule)
	{
                String[]  field = new String[10] ;
		com.MilaTor.string.util.crackLine( pRule, field );
		ruleName = field[1];
		try
		{
			startDate = new SaneDate( Integer.parseInt(field[2]),1,1 );
		}
		catch( InvalidDateException ide )
		{
			System.out.println( ide );
		}
		ruleMonth = TimeZoneDB.charMonthToNumber( field[5] );
		ruleDay = field[6];
		ruleTime = TimeUtils.timeOffsetToMillis( field[7]);
		offset = TimeUtils.timeOffsetToMillis( field[8] );
		letter = field[9];
		if ("only".equals( field[3] )) {
                  endDate = (SaneDate)startDate.clone();
                  endDate.goMonth(12);
                }
		else if ("max".equals( field[3])) endDate = null;
		else endDate = getAdjustedDate(Integer.parseInt(field[3]));
	}// end constructor
}
