package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.WebApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class represents each of the discreet rows on the planner.  Depending on
 * the screen this will be something different ( a resource, a formatted date,
 * a calendar....) therefore the only real function of the row is to hold the
 * resulting events from each row.
 */
public class PlannerRow {
   private final IntegerKeyObject objBase;
   private List<calitem> lstCandidateEvents;
   private List lstRows;
   private TimeZone tz;
   private Locale lc;
   private SaneDate sdStart, sdEnd;  // these are just for determining the date ranges of the view to limit recurrence calculation.
   private boolean bNormalized = false;
   private long lStart = Long.MIN_VALUE;
   private long lEnd = Long.MAX_VALUE;

   public PlannerRow(IntegerKeyObject objBase)
   {
      this.objBase = objBase;
      this.lstCandidateEvents = new ArrayList<calitem>(64);
      this.lstRows = new ArrayList<List>(32);
      tz = TimeZone.getDefault();
      lc = Locale.getDefault();
      setDateRange(new SaneDate(), new SaneDate());
   }

   public String getTitle()
   {
      return objBase.toString();
   }

   public void addCandidateEvent(calitem vCI) {
      // before we add this event, we should do any recurrence calcs and figure out the ones that
      // are ready for placement in the table.

      // instead of storing a single value in Calitem, we are going to store a list of caliteminstances.
      // we will add instances of this calendar item until we reach past the end date for this view.
      if(this.addInstances(vCI))
         lstCandidateEvents.add(vCI);
   }

   /**
    * This method uses the recurrence code to build a set of instances for the given calitem
    * within the range allowed.
    * @param vCI - item to check.
    * @return true if the item has at least one instance within the range.
    */
   private boolean addInstances(calitem vCI) {
      // now, before we can add an event, we have to first create a recurrence handler,
      RecurrenceInstances recur = new RecurrenceInstances(vCI, lc, tz, sdStart, sdEnd);
      int iCount = recur.getCount();
      if(iCount == 0) return false; // no matches - calitem is outside of the range of us to display.

      for(int i = 0; i< iCount; i++)   {  // assess if this instance is in this row.
         long times[] = recur.getTimes(i);
         int dates[] = recur.getDates(i);
         times[0] = times[0] * 1000;  // convert to milliseconds from seconds.
         times[1] = times[1] * 1000;  // convert to milliseconds from seconds.

         if(times[0] < lStart)
            times[0] = lStart;
         if(times[1] > lEnd)
            times[1] = lEnd;
         try {
            addInstanceToRowSet( new caliteminstance( vCI, times[0], times[1], dates[0], dates[1]));
         } catch (IllegalStateException ex) {
            // this catches state programming exceptions, which are logged and skipped.
            WebApp.log(ex.toString());
         }
      }
      // this flag is set so that we will know that we added items, and will need to recalculate which rows
      // they actually belong in.  Changing the cif (which is what marks if these should be displayed (will not change anything
      // here).
      bNormalized = false;
      return true;
   }

   private List getTargetRow(caliteminstance cii) {
      // we need to search this row to find out if it will fit inside of it.  We will only
      // add it to a row that is big enough, and i will add it to the first big enough that
      // it finds.
      for(int r = 0; r<lstRows.size(); r++) {
         boolean bFull = false;
         List lstCII = (List) lstRows.get(r);
         int iRowSize = lstCII.size();
         for(int i = 0; i<iRowSize; i++) {
            caliteminstance ciiInRow = (caliteminstance) lstCII.get(i);
            if(ciiInRow.overlaps(cii)) {
               bFull = true;
               break;
            }
         }

         if(!bFull)
            return lstCII;

      }
      // if we got here, then we were never able to fit it anywhere... so, we start a new row
      List lstCII = new ArrayList<caliteminstance>(16); // need a new row for this guy
      lstRows.add(lstCII);
      return lstCII;
   }

   private void addInstanceToRowSet(caliteminstance cii) {
      getTargetRow(cii).add(cii);
   }

   public void addCandidateEvents(List lstEvents) {
      // before we add this event, we should do any recurrence calcs and figure out the ones that
      // are ready for placement in the table.
      for (calitem calitem : (List<calitem>) lstEvents) {
         this.addCandidateEvent(calitem);
      }
   }

   public void setTimeZone(TimeZone sTZ) {
      tz = sTZ;
   }

   public void setDateRange(SaneDate sdStart, SaneDate sdEnd) {
      this.sdStart = new SaneDate(sdStart.getJulianDate());
      this.lStart = (long)(this.sdStart.getJulianDate() -  SaneDate.EPOCH_START) * (24 * 60 * 60 * 1000);
      this.lStart -= tz.getOffset(lStart); // must correct for the timeZone offset.

      // End Date is Inclusive.... This is more useful.
      this.sdEnd = new SaneDate(sdEnd.getJulianDate());
      this.lEnd = (long)(this.sdEnd.getJulianDate() -  SaneDate.EPOCH_START + 1) * (24 * 60 * 60 * 1000);
      this.lEnd -= tz.getOffset(lEnd); // must correct for the timeZone offset.
   }

   public List<calitem> getCandidateEvents() {
      return this.lstCandidateEvents;
   }

   public int getSubRowCount()
   {
      if(!bNormalized) normalizeRows();
      return lstRows.size();
   }

   private void normalizeRows() {

      List<caliteminstance> lstTemp = new ArrayList<caliteminstance>();
      // step 1 - empty the rows and put all of the items into a temp list

      for (List r : (List<List>)lstRows) {
         lstTemp.addAll(r);
      }
      // now that we have these in one repository, we can sort them.
      // this is where we will sort by placement.
      Collections.sort(lstTemp);
      // step 2 we need to clear lstRows and repopulate it.
      // now that we have all of them sorted, we can redistribute them
      lstRows.clear();

      for (caliteminstance cii : (List<caliteminstance>)lstTemp) {
         getTargetRow(cii).add(cii);
      }

      // now that all rows are normalized, let's end in the same place as we started - sorted by time.
      for (List r : (List<List>)lstRows) {
         Collections.sort(r);
      }

      bNormalized = true;
   }

   public List getSubRows() {
      if(!bNormalized) normalizeRows();
      return lstRows;
   }

   public IntegerKeyObject getObject()
   {
      return objBase;
   }
}
