package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class manages logic that is common to displaying row/column calendars. That is any calendar that will display
 * constrained by date as well as by time of day and having discreet labeled rows.
 */

public class Planner {

   private User user = null;
   private SaneDate sdStart;
   private SaneDate sdEnd;
   private TimeZone tz;
   private Locale lc;
   private int iObjectType;
   private int iObjectID;
   private IntegerKeyObject iko;
   private CalendarItemFormatter cif;
   private Map parameters;
   private long lStart = Long.MIN_VALUE;
   private long lEnd = Long.MAX_VALUE;
   private Vector<calitem> vSearchItems = null;
   // milliseconds from start of day to start of planner and end of planner.
   private int plStartTime = 0;  // start at midnight local time of that day
   private int plEndTime = (24 * 60 * 60 * 1000); // end of day
   private int plDaySpan = (24 * 60 * 60 * 1000);  // end-start

   public Planner( )
   {
      tz = TimeZone.getDefault( );
      lc = Locale.getDefault( );
      setDateRange(new SaneDate(), new SaneDate());
   }

   public void setUser(User newUser)
   {
      user = newUser;
   }

   public User getUser()
   {
      return user;
   }

   public void setTimeZone( TimeZone sTZ )
   {
      tz = sTZ;
   }

   public TimeZone getTimeZone( )
   {
      return tz;
   }

   public void setLocale( Locale sLC )
   {
      lc = sLC;
   }

   public Locale getLocale( )
   {
      return lc;
   }

   public void setDateRange( SaneDate sdStart, SaneDate sdEnd )
   {
      this.sdStart = new SaneDate(this.tz, this.lc);
      this.sdStart.setDate(sdStart.getJulianDate());
      this.lStart = (long)(this.sdStart.getJulianDate() -  SaneDate.EPOCH_START) * (24 * 60 * 60 * 1000);
      this.lStart += plStartTime; // this is time in the timezone requested - shift to GMT
      this.lStart -= tz.getOffset(lStart); // must correct for the timeZone offset.

      // End Date is Inclusive.... This is more useful.
      this.sdEnd = new SaneDate(this.tz, this.lc);
      this.sdEnd.setDate(sdEnd.getJulianDate());
      this.lEnd = (long)(this.sdEnd.getJulianDate() -  SaneDate.EPOCH_START + 1) * (24 * 60 * 60 * 1000);
      this.lEnd -= (24 * 60 * 60 * 1000) - plEndTime;
      this.lEnd -= tz.getOffset(lEnd); // must correct for the timeZone offset.
   }

   public SaneDate getStartDate( )
   {
      return new SaneDate(sdStart.getJulianDate());
   }

   public SaneDate getEndDate( )
   {
      return new SaneDate(sdEnd.getJulianDate());
   }

   public void setTypeAndObject(int iObjectType, int iObjectID)
   {
      this.iObjectType = iObjectType;
      this.iObjectID = iObjectID;
      switch(iObjectType)
      {
         case (0x8000):
            iko = new calendar(iObjectID);
            break;
         case (0x8002):
            iko = new resourcetype(iObjectID);
            break;
         case (0x8003):
            iko = new resource(iObjectID);
            break;
         case (0x8004):
            iko = new calitemtypes(iObjectID);
            break;
         case (0x8010):
            iko = new location(iObjectID);
            break;
         default:
            // we should never get here.
            throw new IllegalArgumentException("Unhandled Object Type! Value=" + iObjectType);
      }
   }

   public void setIKO(IntegerKeyObject iko, Vector<calitem> vSearchItems)
   {
      this.iko = iko;
      iObjectType = this.iko.getKey();
      iObjectID = -1;
      this.vSearchItems = vSearchItems;
   }

   public int getType()
   {
      return iObjectType;
   }

   public IntegerKeyObject getObject()
   {
      return iko;
   }

   public void setFormatter(CalendarItemFormatter cif)
   {
      this.cif = cif;
   }

   public CalendarItemFormatter getFormatter()
   {
      return cif;
   }
   private PlannerRow getNewPlannerRow() {
      PlannerRow row = new PlannerRow(iko);
      row.setTimeZone(tz);
      row.setDateRange(sdStart, sdEnd);
      return row;
   }


   public String getTitle()
   {
      return iko.toString();
   }

   private List<PlannerRow> getCalendarRows() {
      List<PlannerRow> lstRows = new ArrayList<PlannerRow>();
      boolean bSeparateCalendars = "1".equals((String)parameters.get("SeparateIncludedCalendars"));
      boolean bSkipNoEvents = "1".equals((String)parameters.get("SkipBlankIncludedCalendars"));
      calendar cal = (calendar)iko;
      PlannerRow row;
      Vector vItems = calitem.getItemsForTypeID(0x8000, iObjectID, null, user.user_id, sdStart, sdEnd);
      if(cif.getIncludeResources())
         calitemresource.bulkLoadResources(vItems, -1, null);

      if(!bSeparateCalendars) {
         // just add all of the items that could be using the formatter to determine if this is displayable.
         row = getNewPlannerRow();
         for(int i = 0; i<vItems.size(); i++)
         {
            calitem ci = (calitem)vItems.elementAt(i);
            cif.setItem(ci);
            if(cif.getDisplayType() != 0)
               row.addCandidateEvent(ci);
         }
         lstRows.add(row);
      } else {
         // find all the calendars that need rows, include the parent as the first row.
         Vector vCals = calendar.getIncludedCalendars(iObjectID);
         vCals.insertElementAt(cal, 0);  // parent calendar first. then the others.
         for(int i = 0; i< vCals.size(); i++) {
            calendar calSub = (calendar)vCals.elementAt(i);
            row = new PlannerRow(calSub);
            row.setTimeZone(tz);
            row.setDateRange(sdStart, sdEnd);

            // now add all of the items for this calendar to it.
            for(int j = 0; j< vItems.size(); j++) {
               calitem ci = (calitem) vItems.elementAt(j);
               if(ci.calendar_id == calSub.calendar_id) {
                  cif.setItem(ci);
                  if(cif.getDisplayType() != 0)
                     row.addCandidateEvent(ci);
               }
            }

            // Now that we have finished adding all of the items, if option exists, eliminate calendars that no events on.
            if(bSkipNoEvents && (row.getSubRowCount() == 0))   continue;
            lstRows.add(row);
         }
      }
      return lstRows;
   }

   private class resourceTypeProcessor implements Runnable {
      List lstResources;
      Map<resource, PlannerRow> mRows;
      SaneDate sdStart, sdEnd;
      TimeZone tz;
      boolean bRemoveParents = false;

      public resourceTypeProcessor(TimeZone tz, SaneDate start, SaneDate end) {
         lstResources = new ArrayList();
         mRows = new HashMap();
         this.sdStart = new SaneDate(start.getJulianDate());
         this.sdEnd = new SaneDate(end.getJulianDate());
         this.tz = tz;
      }

      public void addResource(resource newResource) {
         lstResources.add(newResource);
      }

      private void removeParentItems(Vector<calitem> vItems) {
         if(vItems.isEmpty()) return;  // nothing to do.
         int parents[] = new int[vItems.size()];
         int pc = 0;

         for (calitem item : vItems) {
            if(item.link_type == 2 && item.parent_item > 0) {
               parents[pc++] = item.parent_item;
            }
         }

         if(pc > 0) {
            int sortedParents[] = new int[pc];
            System.arraycopy(parents, 0, sortedParents, 0, pc);
            Arrays.sort(sortedParents);
            // now we can search and remove the parent items.  We will do that by copying non-matches into temp list
            List<calitem> ciTemp = new ArrayList(vItems.size() - pc);
            for (calitem item : vItems) {
               if(Arrays.binarySearch(sortedParents, item.cal_item_id) < 0)
                  ciTemp.add(item);
            }
            vItems.clear();
            vItems.addAll(ciTemp);
         }
      }

      @Override
      public void run() {
         for (resource rsrc : (List<resource>)this.lstResources) {
            PlannerRow pRow = new PlannerRow(rsrc);
            pRow.setTimeZone(tz);
            pRow.setDateRange(sdStart, sdEnd);

            // get all item for this resource, and add them to the row
            Vector vItems = calitem.getItemsForTypeID(0x8003, rsrc.resource_id, null, user.user_id, sdStart, sdEnd);

            // optionally drop parent items that have single-event exceptions based on them.
            if(bRemoveParents) {
               removeParentItems(vItems);
            }
            pRow.addCandidateEvents(vItems);
            mRows.put(rsrc, pRow);
         }
      }

      public Map<resource, PlannerRow> getPlannerRows() {
         return mRows;
      }
   }

   private void getItemsAtLocation(PlannerRow pRow, Vector<calitem> vItems, int iLocationToMatch) {

      calitem item;
      for(int j = 0; j< vItems.size(); j++) {
         item = (calitem) vItems.elementAt(j);
         if(item.location_id != null) {
            if(iLocationToMatch == item.location_id) {
               pRow.addCandidateEvent(item);
            }
         }
      }
   }

   private List<resource> getResourcesAtLocation(int iLocationToMatch, Vector<resource> vResources) {
      List<resource> lstResource = new ArrayList();

      for (resource rsrc : vResources) {
         if(rsrc.location_id != null) {
            if(rsrc.location_id == iLocationToMatch) {
               lstResource.add(rsrc);
            }
         }
      }
      return lstResource;
   }

   private List<PlannerRow> processLocation(location baseLocation, Vector<calitem> vItems, Vector<resource> vResources, Set<location> sChildren, boolean SkipNoResources, boolean SkipNoCalitems) {
      List<PlannerRow> lstRows = new ArrayList<PlannerRow>();
      PlannerRow plrRow = new PlannerRow(baseLocation);
      plrRow.setTimeZone(tz);
      plrRow.setDateRange(sdStart, sdEnd);
      // add all calitems at this location not for a resource
      getItemsAtLocation(plrRow, vItems, baseLocation.location_id);

      List<resource> lstSubRsrc = getResourcesAtLocation(baseLocation.location_id, vResources);
      List<calitem> candidate;

      candidate = new ArrayList<calitem>();
      for (resource rsrc : lstSubRsrc) {
         candidate.clear();
         for (calitem item: vItems) {
            for(calitemresource crsrc : item.getResources()) {
               if(crsrc.resource_id == rsrc.resource_id) {
                  candidate.add(item);
                  break;
               }
            }
         }

         PlannerRow pRow = new PlannerRow(rsrc);
         pRow.setTimeZone(tz);
         pRow.setDateRange(sdStart, sdEnd);
         pRow.addCandidateEvents(candidate);
         if((pRow.getCandidateEvents().size() > 0) || !SkipNoResources)
            lstRows.add(pRow);
      }

      List<location> lstChildren = getChildLocations(baseLocation, sChildren);

      for (location loc : lstChildren) {
         List<PlannerRow> pRs = processLocation(loc, vItems, vResources, sChildren, SkipNoResources, SkipNoCalitems);
         if(!pRs.isEmpty()) {
            lstRows.addAll(pRs);
         }
      }


      if(!SkipNoCalitems || (!lstRows.isEmpty()) || (!plrRow.getCandidateEvents().isEmpty())) {
         List<PlannerRow> lstRows2 = new ArrayList<PlannerRow>(lstRows.size() + 1);
         lstRows2.add(plrRow);
         lstRows2.addAll(lstRows);
         lstRows = lstRows2;
      }
      return lstRows;
   }

   private List<location>getChildLocations(location parent, Set<location> children) {
      List<location> list = new ArrayList();

      for (location loc : children) {
         if(loc.parent_location == null) continue;
         if(loc.parent_location == parent.location_id) list.add(loc);
      }
      // sort them by name to make sure they are some kind of sane order.
      Collections.sort(list);
      return list;
   }

   private List<PlannerRow> getLocationRows() {
      boolean SkipNoResources = "1".equals((String)parameters.get("SkipBlankResources"));
      boolean SkipNoCalitems = "1".equals((String)parameters.get("SkipBlankLocations"));
      List<PlannerRow> lstRows = new ArrayList();

      location baseLocation = new location(iObjectID);
      Vector<calitem> vItems = calitem.getItemsForTypeID(iObjectType, iObjectID, null, user.user_id, sdStart, sdEnd);

      // Get all resources for this user.
      Vector<resource> vResources = resource.getItemsUserCanView(user.user_id);

      // FIRST - we must find all the calitems and resources for this location and all of it's children
      // so we need the list of children. We can move through the tree (if any) and just grab everything, then use the tree to figure out
      // which belongs to who.
      Set<location> sChildren = null;

      try {
         if(baseLocation.location_id > 0)
            sChildren = baseLocation.explodeChildren(Integer.MAX_VALUE);
         else
            sChildren = new HashSet<location>(); 
      } catch (SQLException ex) {
         // no point in reporting this.
         sChildren = new HashSet<location>();
      }

      lstRows.addAll(processLocation(baseLocation, vItems, vResources, sChildren, SkipNoResources, SkipNoCalitems));

      // if we have no rows, we will at least get one even though there were no calendar items.
      if(lstRows.isEmpty()) {
         lstRows.add(new PlannerRow(baseLocation));
      }

      return lstRows;
   }

   private List<PlannerRow> getResourceTypeRows() {
      List<PlannerRow> lstRows = new ArrayList();
      boolean SkipNoResources = "1".equals((String)parameters.get("SkipBlankResources"));
      boolean SkipRecurrenceParents = "1".equals((String)parameters.get("SkipDisplayingParents"));

      // lstRows will create a row for each of the resources,even if none are scheduled for them.
      Iterator<resource> itR = ((resourcetype)iko).getResourcesUserCanSee(user.user_id).iterator();

      // here we will look at the prefs to see how many worker threads to spawn; two by default.
      int UseProcs = WebApp.getIntProperty("UseProcessors", 2);

      resourceTypeProcessor pProcessors[] = new resourceTypeProcessor[UseProcs];
      for(int x = 0; x< pProcessors.length; x++) {
         pProcessors[x] = new resourceTypeProcessor(tz, sdStart, sdEnd);
         pProcessors[x].bRemoveParents = SkipRecurrenceParents;
      }

      // this will aid us in dividing them up nice and evenly.
      int iCounter = 0;
      while(itR.hasNext()) {
         // the mod operator also functions as the index into the resourceTypeProcessor array
         resource rsrc = (resource) itR.next();
         pProcessors[(iCounter++ % UseProcs)].addResource(rsrc);
      }

      // now we want to spawn as many threads as we have set of resourceTypeProcessors.
      ThreadGroup threadGroup = new ThreadGroup("ResourceTypeProcessor");
      for(int x = 0; x< pProcessors.length; x++) {
         Thread t = new Thread(threadGroup, pProcessors[x], "getResourceTypeRows-" + x );
         t.setDaemon(true); // daemon threads do not keep the JVM alive
         t.start();
      }

      // how we wait for threads to terminate.  
      try {
         long ms5min = System.currentTimeMillis() + (5 * 60 * 1000);
         synchronized(threadGroup) {
            while((threadGroup.activeCount() > 0) && System.currentTimeMillis() < ms5min) {
               threadGroup.wait(100);
            }
            if(System.currentTimeMillis() > ms5min) {
               WebApp.log("Timeout in planner view. Possible Infinite Loop!");
               threadGroup.interrupt();
            }
         }
      } catch(InterruptedException ie) {
         // no real reason to report that.
      }
      if (threadGroup.activeCount() == 0)
         threadGroup.destroy(); // release the finished group from its parent

      // now we can rip through the resourceTypeProcessor and gather all the data back into the TreeMap

      TreeMap<resource, PlannerRow> tRows = new TreeMap<resource, PlannerRow>();
      for(int x = 0; x<  pProcessors.length; x++) {
         tRows.putAll(pProcessors[x].getPlannerRows());
      }
      // now we just take them out and put them into a list in the order that they come out of the treemap
      for (PlannerRow pRow : tRows.values()) {
         if(SkipNoResources && pRow.getSubRowCount() == 0)
            continue;
         lstRows.add(pRow);
      }
      return lstRows;
   }

   private List<PlannerRow> getGenericRow() {
      List<PlannerRow> lstRows = new ArrayList();
      Vector<calitem> vItems = calitem.getItemsForTypeID(iObjectType, iObjectID, null, user.user_id, sdStart, sdEnd);
      PlannerRow pRow = getNewPlannerRow( );
      pRow.addCandidateEvents(vItems);
      lstRows.add(pRow);
      return lstRows;
   }

   private List<PlannerRow> getSearchRow(Vector vItems) {
      List<PlannerRow> lstRows = new ArrayList();
      PlannerRow pRow = getNewPlannerRow( );
      pRow.addCandidateEvents(vItems);
      lstRows.add(pRow);
      return lstRows;
   }

   private List<PlannerRow> getResourceStackedRows() {
      List<PlannerRow> lstRows = new ArrayList();

      Vector items = calitem.getItemsForTypeID(iObjectType, iObjectID, null, user.user_id, sdStart, sdEnd);
      int span = sdEnd.getJulianDate() - sdStart.getJulianDate();
      span += 1;  // inclusive

      int jday = sdStart.getJulianDate();
      for(int i = 0; i < span; i++) {
         // for each day that we need a row, we need to create one
         SaneDate saneDate = new SaneDate(i + jday);
         saneDate.setLocale(this.lc);

         // add a row to represent this day.
         PlannerRow pRow = new PlannerRow(saneDate);
         pRow.setTimeZone(tz);
         pRow.setDateRange(saneDate, saneDate);

         pRow.addCandidateEvents(items);
         lstRows.add(pRow);
      }
      return lstRows;
   }

   public List<PlannerRow> getPlannerRows(Map props)
   {
      List<PlannerRow> lstRows = null;
      this.parameters = props;
      switch(iObjectType)
      {
         case (0x8000):
            lstRows = getCalendarRows();
            break;
         case (0x8003):
            if("1".equals(parameters.get("ResourcesStacked")) && (!this.sdStart.equals(this.sdEnd)) )
               lstRows = getResourceStackedRows();
            else
               lstRows = getGenericRow();
            break;
         case (0x8004):
            lstRows = getGenericRow();
            break;
         case (0x8002):
            lstRows = getResourceTypeRows();
            break;
         case (0x8010):
            lstRows = getLocationRows();
            break;
         case (-1):
            lstRows = getSearchRow(vSearchItems);
            break;
         default:
            throw new IllegalArgumentException("Unhandled value for ObjectType Value=" + iObjectType);
      }
      return lstRows;
   }

   public long getRowStart()
   {
      return lStart;
   }

   public long getRowEnd()
   {
      return lEnd;
   }
   public long getRowDuration()
   {
      long lDays = this.sdEnd.getJulianDate() - this.sdStart.getJulianDate() + 1;
      lDays *= plDaySpan;
      return lDays;
   }

   public void setPlannerStartEndTime(int newStart, int newEnd) {
      //newStart and newEnd are in 24 hour format in the local timezone.
      int start_hr = newStart / 100; // first two digits are just hours
      int start_min = newStart % 100;
      // convert to millis
      plStartTime = (int) (((start_hr * 60) + start_min) * 60 * 1000);

      int end_hr = newEnd / 100;
      int end_min = newEnd % 100;
      // convert to millis
      plEndTime = (int) (((end_hr * 60) + end_min) * 60 * 1000) ;

      if(plEndTime == 0)
         plEndTime = (24 * 60 * 60 * 1000); // end of day - handle special case of 0000 for end time

      if(plEndTime < plStartTime) { // swap the values around in this case.  
         int iTemp = plEndTime;
         plEndTime = plStartTime;
         plStartTime = iTemp;
      } else if(plEndTime == plStartTime) {
         // for this case we will lengthen the "event" to a full day.
         plStartTime = 0;
         plEndTime = (24 * 60 * 60 * 1000);
      }
      plDaySpan = plEndTime - plStartTime;

      // force recalculation of the date ranges after the planner times change. 
      this.setDateRange(sdStart, sdEnd);
   }

   public int getLocalStartTimeMillis() {
      return plStartTime;
   }

   public long getGMTStartTimeMillis(SaneDate sdStart) {
      long tzOffset =  tz.getOffset(1, sdStart.getYear(), sdStart.getMonth() - 1, sdStart.getDay(), sdStart.getDOW(), plStartTime);
      return sdStart.getSQLDate().getTime() + plStartTime - tzOffset;
   }

   public int getLocalEndTimeMillis() {
      return plEndTime;
   }

   public long getGMTEndTimeMillis(SaneDate sdEnd) {
      int iTime = plEndTime;
      if(iTime == 24*60*60*1000) {  // end of day is treated as midnight of the following day
         sdEnd = new SaneDate(sdEnd.getJulianDate() + 1);
         iTime = 0;
      }
      long tzOffset =  tz.getOffset(1, sdEnd.getYear(), sdEnd.getMonth() - 1, sdEnd.getDay(), sdEnd.getDOW(), iTime);
      return sdEnd.getSQLDate().getTime() + iTime - tzOffset;
   }

   public long getDaySpanMillis() {
      return (plEndTime - plStartTime);
   }

   public int getDivisionCount() {
      int subDiv = this.sdEnd.getJulianDate() - this.sdStart.getJulianDate() + 1;
      if((iObjectType == 0x8003) && ("1".equals(parameters.get("ResourcesStacked")))) {
         subDiv = 1;
      }
      return subDiv;
   }
}
