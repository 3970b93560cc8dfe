package com.milator.cdaily.support;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.dates.TZConverter;
import com.MilaTor.numeric.NumericRangeChecker;
import com.MilaTor.servlet.BaseServlet;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.ResourceCache;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.sorting.calitemComparator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CalHelper {

    private static Map<String, String> mResourceNameCache = new HashMap<String, String>();
    
    //No, you *can't* have an instance of this thing.
    private CalHelper() {
        super();
    }
    
    public static String htmlEncode(
            String anInput) {

        if (null == anInput) {
            return "";
        }

        int len = anInput.length();
        char ch = ' ';
        int i = 0;

        final StringBuilder buffer = new StringBuilder(len << 1);
        for (i = 0; i < len; ++i) {
            ch = anInput.charAt(i);                    
            switch (ch) {
                case '<': 
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                default:
                    buffer.append(ch);
            }
        }
        return (buffer.toString());
    }

    /**
     * Handle pass one eliminations
     *
     * Do this as a separate, public static method so we can use it elsewhere.
     *
     * In this instance, we're looking for things that can be removed on a pass through the vector
     * (as opposed to handling each day). Items are limited by the first and last date of the vector.
     * Any elimination here saves us lots of time later on.
     *
     * We loop through and handle the repeating and non repeaters differently.
     *
     * This also handles date ranges that don't span the first and last date but where the item
     * starts and/or ends in between those two dates.
     *
     * We should note that this method is potentially used not just by the Calendar View (where we
     * actually do a pass 1), but also by places that don't support viewing *more* than one day.
     * In this case, the start and end date should be the same day.
     *
     * @param aVector The vector of items we have to process
     * @param aStartDate the start date we're interested in
     * @param anEndDate the end date we're interested in
     * @return A vector of calitems that occur between these dates
     */
    public static Vector doPassOneEliminations(Vector aVector, SaneDate aStartDate, SaneDate anEndDate) {

        //This handles the pass one TZ check (which requires us to go out a day to handle a TZ offset)
        int nStart = aStartDate.getJulianDate();
        int nEnd = anEndDate.getJulianDate();
        
        if (WebApp.getBooleanProperty("EnableTZSupport")) {
            //Bump this out by a day because of potential TZ issues.
            nStart--;
            nEnd++;
        }
        int[] aST = new int[]{nStart, nEnd};
        int[] anotherST = new int[2];
        Vector returnMe = new Vector(aVector.size() + 1); //room to grow...

        Enumeration enuItems = aVector.elements();

        while (enuItems.hasMoreElements()) {
            calitem anItem = (calitem)enuItems.nextElement();

            if (anItem.getType() == 4) { //rule (repeating) item
                Vector exceptions = anItem.getExceptions();
                for (int i = 0; i < exceptions.size(); i++) {
                    aST[0] = nStart;
                    aST[1] = nEnd;
                    anotherST[0] = ((SaneDate)exceptions.elementAt(i)).getJulianDate();
                    anotherST[1] = anotherST[0] + anItem.duration;
                    // If we have an item that is structured as follows ("I" is the start of
                    // item. E is the end. "S" is the start of the date range and "e" is the end
                    //
                    //          I------E
                    //    S---------------------e
                    //
                    // if these numbers are Julian, we know that we just need to make sure
                    // that that I and E are inside the date range and we're OK -- we can do this
                    // the same way as in the elimination we do below. Where things start getting
                    // challenging is if the end date of the range (e) is before the start of the item.
                    // E.g.: "I" is the start of the item, date range start is "S" and the date range end is "e".
                    //
                    // - I-----E
                    //    S--e
                    //
                    // In this case, what I want to do is to reverse the ranges -- e.g. assume the
                    // item that starts at "I" has a date range from "S" to "e".
                    if (anotherST[0] < aST[0]) { //the range starts before the date range we're interested in
                                                 //so that means we need to swap the ranges.
                        int[] aTemp = aST;
                        aST = anotherST;
                        anotherST = aTemp;
                    }
                    //If things start on the same day, or the later range starts before
                    //the earlier one ends, they overlap.
                    if ((aST[0] == anotherST[0]) || (anotherST[0] <= aST[1])) {
                        returnMe.add(anItem);
                        break;  //don't go on to the next one -- we have a match
                    }
                }

            } else {  //it's a static (non-repeating) item...
                aST[0] = nStart;  //reset these for this bump...
                aST[1] = nEnd;
                //We have to sanitize these in case the starting_date or ending_date are null
                anotherST[0] = (null == anItem.starting_date) ? Integer.MIN_VALUE : anItem.starting_date.getJulianDate();
                anotherST[1] = (null == anItem.ending_date) ? Integer.MAX_VALUE : anItem.ending_date.getJulianDate();
                //It's possible that an item starts after the end date, or ends before the start date
                //so lets make sure we check both.
                // - I-----E --------------
                //    S--------e

                // -------------- I----- E --
                //   S-------e

                if (anotherST[0] < aST[0]) {
                    int[] aTemp = aST;
                    aST = anotherST;
                    anotherST = aTemp;
                }

                //If things start on the same day, or the later range starts before
                //the earlier one ends, they overlap.
                if ((aST[0] == anotherST[0]) || (anotherST[0] <= aST[1])) {
                    returnMe.add(anItem);
                }
            }
        } //while enuItems has more elements

        return returnMe;
    }

    /**
     * Handle time zone shift.
     *
     * @param theStart The start date that we need to deal with
     * @param aResult An array of vectors that should be shifted
     * @param aTZ the target Time zone name
     * @param requestLocale the locale
     * @return a new set of vectors.
     */
    private static Vector[] shiftTimeZone(SaneDate theStart, Vector[] aResult, String aTZ, Locale requestLocale) {
        TZConverter tzc = new TZConverter(TimeZone.getTimeZone(aTZ), requestLocale);
        SaneDate aDate = (SaneDate) theStart.clone();
        int j = -1;
        int target = -1;
        Vector[] realResults = new Vector[aResult.length];
        for (int i = 0; i < realResults.length; i++) {
            realResults[i] = new Vector(16);
        }

        TimeZone tzRequest = WebApp.getTimeZone();

        //loop through the initially generated day vectors
        //if it starts late and ends early, it might be in *3* day buckets
        // - What if it ends right at midnight
        // -- W Fri
        // -- J Sat
        // -- T Sun.
        //  If we do that, then we'll pick up a Sunday element. Probably not a
        //  super common case.
        for (int aDay = 0; aDay < aResult.length; aDay++) {
            Vector v = aResult[aDay];
            for (int i = 0; i < v.size(); i++) {
                calitem anItem = (calitem) v.elementAt(i);
                if (null == anItem.starting_time) {
                    //if it has no start time, it stays on the day it's on
                    realResults[aDay].add(anItem);
                } else {  //it has time -- we have to concentrate on the start/end times...
                    if (null == anItem.tz_string) {
                        //no zone on the item -- use the application's zone
                        tzc.convertTime(aDate, anItem.starting_time, tzRequest);
                    } else {
                        tzc.convertTime(aDate, anItem.starting_time, anItem.tz_string);
                    }
                    target = aDay + tzc.getOffset();
                    if ((target >= 0) && (target < realResults.length)) {
                        realResults[target].add(anItem);
                    }
                } //done handling the start time
                if (null != anItem.ending_time) { //it has an ending time, handle that
                    j = target;
                    if (null == anItem.tz_string) {
                        //no zone on the item -- use the application's zone
                        tzc.convertTime(aDate, anItem.ending_time, tzRequest);
                    } else {
                        tzc.convertTime(aDate, anItem.ending_time, anItem.tz_string);
                    }
                    if (anItem.getType() == 3) { //standard item
                        // If the end time falls on a later day in the target zone, the item
                        // also shows up on that day.
                        int tzDiff = tzc.getOffset();
                        if ((tzDiff > 0) //Ends up the next day.
                                && (tzc.getSeconds() > 0)) {
                            target = aDay + tzDiff; //switch to the end date.
                            if (j != target) { //it changed vectors!
                                if ((target >= 0) && (target < realResults.length)) {
                                    realResults[target].add(anItem);
                                }
                            }
                        }
                    }
                }
            }
            aDate.add(1);
        }

        //Eliminate elements that come before the start date or after the end. These aren't
        //needed when we're rendering and can make for a total mess.
        Vector[] trimmed = new Vector[realResults.length - 2];
        System.arraycopy(realResults, 1, trimmed, 0, trimmed.length);

        //Reorder -- the assumption is that the start and end dates are 00:00:00.00 TZ of interest
        //and that anything between them needs to be resorted (times wacked out)
        
        SaneDate theDate = new SaneDate(theStart.getJulianDate());
        for (int i = 0; i < trimmed.length; i++) {
            if (trimmed[i].size() > 1) { //no need to resort 1 item series
                calitemComparator comparator = new calitemComparator(theDate.getJulianDate());
                comparator.setLocale(requestLocale);
                Collections.sort(trimmed[i], comparator);
            }
            theDate.add(1);
        }

        return trimmed;
    }

    /**
     * Split a vector of items into days.
     *
     * This should be given a start date, an end date.
     *
     * @param theStart The start date that we need to deal with
     * @param theEnd the ending date
     * @param aVector the Vector that needs to have its dates processed
     * @param skipPass1 if we don't want to do Pass One eliminations
     * @param uri the time zone ID the items are shifted into when time zone support is enabled
     * @param requestLocale what locale we're interested in
     * @return a Vector array containing data for each day.
     */
    public static Vector[] getDayVector(SaneDate theStart, SaneDate theEnd, Vector aVector, boolean skipPass1, String uri, Locale requestLocale) {
        boolean haveTZ = WebApp.getBooleanProperty("EnableTZSupport");
        if ((theEnd.getJulianDate() - theStart.getJulianDate()) > 36500) {
            throw new IllegalStateException("Date Ranges for 100 years or more are not permitted. Start=" + theStart.toString(10) + " End=" + theEnd.toString(10));
        }
        SaneDate aDate = (SaneDate) theStart.clone();
        SaneDate actualEnd = new SaneDate(theEnd.getJulianDate() + 1);
        int nDiff = actualEnd.difference(theStart);
        int nDays = nDiff + 1;
        //Let's not create all that extra junk unless we need it.
        if (haveTZ) {
            nDays += 2;
            aDate.subtract(1);
            actualEnd.add(1);
        }

        Vector[] aResult = new Vector[nDays];

        Vector toUse = aVector;
        if (!skipPass1) {
            toUse = doPassOneEliminations(aVector, aDate, actualEnd);
        }

        //built to use with time zone -- this way we can be smart about elements
        //that may fall off the day but help us when rendering.
        for (int i = 0; i < aResult.length; i++) {
            aResult[i] = new Vector(16);
            for (int j = 0; j < toUse.size(); j++) {
                calitem anItem = (calitem) toUse.elementAt(j);
                if (anItem.occursOn(aDate)) {
                    aResult[i].addElement(anItem);
                }
            }
            //if there is more than one item on the day, we need to reorder them
            //assume one element is already in order.
            if (!haveTZ) {
                if (aResult[i].size() > 1) { //no need to resort 1 item series
                    calitemComparator comparator = new calitemComparator(aDate.getJulianDate());
                    comparator.setLocale(requestLocale);
                    Collections.sort(aResult[i], comparator);
                }
            }

            aDate.add(1);
        }

        if (haveTZ) {
            aResult = shiftTimeZone((SaneDate) theStart.clone(), aResult, uri, requestLocale);
        }

        return aResult;
    }

    /**
     * Split a vector of items into days.
     *
     * This should be given a start date, an end date.
     *
     * @param theStart The start date that we need to deal with
     * @param theEnd the ending date
     * @param aVector the Vector that needs to have its dates processed
     * @param uri the time zone ID the items are shifted into when time zone support is enabled
     * @param requestLocale what locale we'll be dealing with
     * @return a Vector array containing data for each day.
     */
    public static Vector[] getDayVector(SaneDate theStart, SaneDate theEnd, Vector aVector, String uri, Locale requestLocale) {
        return getDayVector(theStart, theEnd, aVector, false, uri, requestLocale);
    }

    /**
     * Convert an exception string into an array.
     *
     * Take a textual representation of a series of exceptions and turn it into
     * an array of start and optional end dates.
     *
     * @param anExcept The textual description of the string we're going to
     * convert.
     * @param requestLocale the locale we need to be using to parse this thing.
     * @param theErrors a List where we'll add any errors
     * @return a SaneDate[][] with the results of the process, or null if there are none.
     */
    public static SaneDate[][] convertExceptionsToArray(String anExcept, Locale requestLocale, List theErrors) {
        int nTracker = 0;
        SaneDate[][] aResult = new SaneDate[64][2];
        
        if ((null != anExcept) && (anExcept.trim().length() > 0)) {
            //whack spaces
            anExcept = anExcept.trim();
            StringTokenizer tokies = new StringTokenizer(anExcept);
            while (tokies.hasMoreElements()) {
                String aDate = (String) tokies.nextElement();
                String aStart = null;
                String anEnd = null;
                if (aDate.indexOf('-', 8) > 0) {
                    aStart = aDate.substring(0, aDate.indexOf('-', 8));
                    anEnd = aDate.substring(aDate.indexOf('-', 8) + 1);
                } else {
                    aStart = aDate;
                }
                try {
                    SaneDate saneStart = new SaneDate(aStart, requestLocale);
                    //make sure we have room in here...
                    if (nTracker == aResult.length) {
                        SaneDate[][] temp = new SaneDate[aResult.length * 2][2];
                        for (int i = 0; i < nTracker; i++) {
                            temp[i][0] = aResult[i][0];
                            temp[i][1] = aResult[i][1];
                        }
                        aResult = temp;
                    }
                    aResult[nTracker][0] = saneStart;
                    if (anEnd == null) {
                        aResult[nTracker][1] = null;
                    } else {
                        SaneDate sdEnd = new SaneDate(anEnd, requestLocale);
                        aResult[nTracker][1] = sdEnd;
                    }
                    nTracker++;
                } catch (InvalidDateException ide) {
                    //as long as this is a User Error, it's OK. If you
                    //feed us dates that aren't in the format specified by the user
                    //you'll get this and not much more
                    if (null != theErrors) { //only collect errors if the caller wants them
                        theErrors.add(ide.getMessage());
                    }
                }
            }

        }

        //copy the array...
        if (nTracker == 0) {
            return (SaneDate[][]) null;
        } else {
            SaneDate[][] returnMe = new SaneDate[nTracker][2];
            for (int i = 0; i < returnMe.length; i++) {
                returnMe[i][0] = aResult[i][0];
                returnMe[i][1] = aResult[i][1];
            }
            return returnMe;
        }
    }

    /**
     * In all likelihood, this is the same routine.
     *
     * These calls ought to be rolled into one or something else ought to be
     * pulled out of here.
     *
     * @param aForm the HttpServletRequest object dealing with the form variables
     * @param requestLocale what locale this is
     * @return A vector containing this result.
     */
    public static Vector getItemVectorAndOptions(HttpServletRequest aForm, Locale requestLocale) {
        return getItemVectorAndOptions(aForm, requestLocale, false);
    }

    /**
     * Map a candidate type value to an appropriate int value.
     *
     * @param aCandidate the candidate type
     * @return an integer related to the finding candidate type.
     */
    private static int criteriaToTypeID(String aCandidate) {
        int candidateType = 32768; //calendar
        // Determine the type
        
        if (aCandidate != null) {
            if ("calendar_id".equals(aCandidate)) {
                candidateType = 32768;
            } else if ("resource_id".equals(aCandidate)) {
                candidateType = 32771;
            } else if ("resource_type_id".equals(aCandidate)) {
                candidateType = 32770;
            } else if ("item_type_id".equals(aCandidate)) {
                candidateType = 32772;
            } else if ("location_id".equals(aCandidate)) {
                candidateType = 32784;
            } else {
                candidateType = 32768;
            }
        }
        return candidateType;
    }

    /**
     * Bump the attributes up to attributes that can be used.
     *
     * Things we're going to bump here: DisplayName Header file Footer file
     * criteria, style sheet, formatter and display options.
     *
     * We'll set cHeader and cFooter if there are any.
     *
     * @param aForm the form containing the desired information
     * @param requestLocale what locale this is
     * @param skipFetch if we don't want to do fetches. We might be adding
     * things afterwards.
     * @return a Vector of calitem objects
     */
    public static Vector<calitem> getItemVectorAndOptions(HttpServletRequest aForm, Locale requestLocale, boolean skipFetch) {
        Vector results = null;

        // We do care about the style sheet, so we use "getSafeParameter" which will not return
        // something that could generate script.
        ParameterParser myParsies = new ParameterParser(aForm, "UTF-8");
        String styleSheet = myParsies.getSafeParameter("style_sheet"); //if this was passed, then we're using it
        String displayName = null;
        String candidateName = null;
        String cHeader = null;
        String cFooter = null;
        String[] candidateTypes = new String[]{"calendar_id", "resource_type_id",
            "resource_id", "item_type_id", "location_id"};
        int nCandidateID = 0;
        int nCandidateType = -1;
        HttpSession aSession = aForm.getSession(false);
        CalendarItemFormatter aFormatter = null;
        boolean secondClick = false;
        User aUser = null;
        if (null != aSession) {
            synchronized (aSession) {
                aUser = (User) aSession.getAttribute("oUser");
            }
        } else {
            aUser = (User) aForm.getAttribute("oUser");
        }

        if (null == aUser) {
            aUser = WebApp.getPublicUser(aForm);
            if (null == aUser) {
                aUser = new User();
            }
        } else {
            //If we have a real user, we don't need to do an additional check
            //when trying to build the drop down. If cookies are disabled, and
            //we have a user logged in, we don't need that
            secondClick = aUser.isEnabled();
        }
        
        int user_id = aUser.user_id;
        if (null != styleSheet) {
            aForm.setAttribute("StyleSheetWasArg", Boolean.TRUE);
        }

        //BEGIN handling for Approved Setting
        Boolean slApproved = null;
        Boolean slIntegrated = (secondClick || myParsies.parameterEquals("integral", "1"));
        Boolean slDisplayFilterDropDown = (myParsies.parameterPresent("dropdown") ? (slIntegrated || myParsies.parameterEquals("dropdown", "1")) : Boolean.TRUE);
        Boolean slShowResource = null; //we don't have a default yet...

        //The show resources setting comes from the request parameter if present. Otherwise
        //a cookie is only used when the user isn't logged in; a logged in user
        //always goes to the user's preferences.
        if (WebApp.isFeatureEnabled(Feature.RESOURCES)) {
            if (myParsies.parameterPresent("show_resources")) {
                slShowResource = myParsies.parameterEquals("show_resources", "1");
            } else {
                //See if it's a cookie or not...
                String cookResources = BaseServlet.getCookieValue(aForm, "show_resources");
                if ((cookResources != null) && (!secondClick)) {
                    slShowResource = "1".equals(cookResources);
                } else {
                    slShowResource = aUser.isPrefSet(128); //show resources preference
                }
            }
        } else {
            //no resources - we must eliminate the resources flags
            slShowResource = Boolean.FALSE;
        }

        if (myParsies.parameterPresent("approved")) {
            slApproved = (myParsies.parameterEquals("approved", "1") ? Boolean.TRUE : Boolean.FALSE);
        } else if (!slIntegrated) { //if this is something someone came in looking at...
            slApproved = Boolean.TRUE; //Force it to be set
        } else if (WebApp.getBooleanProperty("ShowApprovedOnly")) {
            slApproved = Boolean.TRUE;
        }
        //END handling approved setting

        String strFormat = "criteria";
        //for the first pass...
        String strCriteria = aForm.getParameter(strFormat); //should be something like calendar_id=1. We'll split it up.
        //If we DON'T have this, then we should check the various candidate types.
        if (null == strCriteria) {
            for (int i = 0; i < candidateTypes.length; i++) {
                if (null != aForm.getParameter(candidateTypes[i])) {
                    try {
                        int nTracker = Integer.parseInt(aForm.getParameter(candidateTypes[i]));
                        nCandidateID = nTracker;
                        candidateName = candidateTypes[i];
                    } catch (NumberFormatException nfe) { //we simply won't change the candidate name
                    }
                    break;
                }
            }
            if (candidateName == null) {
                nCandidateID = 0;
                if (aForm.getRequestURI().indexOf("ViewGantt") > 0) {
                    candidateName = "resource_type_id";
                } else {
                    candidateName = "calendar_id";
                }
            }
        } else {
            int nEqual = strCriteria.indexOf('=');
            if (nEqual > 0) {
                candidateName = strCriteria.substring(0, nEqual);
                nCandidateID = Integer.parseInt(strCriteria.substring(nEqual + 1));
            }
        }

        nCandidateType = criteriaToTypeID(candidateName);
        if ((nCandidateType == 32768) && (nCandidateID == 0)) { //calendar
            if (aUser.default_calendar != null) {
                nCandidateID = aUser.default_calendar;
            }
        } else if ((nCandidateType == 32772) && (nCandidateID == 0)) { //item type
            if (aUser.default_calendar != null) {
                calendar cl = new calendar(aUser.default_calendar.intValue());
                nCandidateID = cl.default_type;
            }
        }

        //now, lets try to fetch the preference...
        if (nCandidateID == 0) {
            //See if there is a preference -- if so, use it...
            String cByJove = aUser.getUserPreference("Default_" + candidateName, "0");
            nCandidateID = Integer.parseInt(cByJove);
        }

        //if we don't have a candidate id at *this* point, or the user can't view it, try to find one for the
        //user
        if ((nCandidateID == 0)
                || (!aUser.checkSecurity(nCandidateType, nCandidateID, "tok_View"))) {
            //Only safe way of doing this of course is to go through a vobject for users query.
            if (nCandidateType == 32784) { //location
                nCandidateID = location.getFirstVisibleLocation();
            } else {
                Vector oUserIDs = vobjectusers.getInstancesUserHasTokenFor(aUser.user_id, nCandidateType, "tok_View");
                if ((nCandidateType != 32768) && ((null == oUserIDs) || (oUserIDs.isEmpty()))) {
                    //means it flunked on resource or something else...let's try calendars and get defaults...
                    nCandidateType = 32768;
                    candidateName = "calendar_id";
                    oUserIDs = vobjectusers.getInstancesUserHasTokenFor(aUser.user_id, nCandidateType, "tok_View");
                }
                if ((null != oUserIDs) && !oUserIDs.isEmpty()) {
                    vobjectusers aUserID = (vobjectusers) oUserIDs.elementAt(0);
                    nCandidateID = aUserID.secured_obj_id;
                } else { //nothing visible
                    nCandidateID = -1;
                }
            }
        }

        strCriteria = candidateName + "=" + (new Integer(nCandidateID)).toString();

        //if we're coming from a search, let's just handle that here...
        if (myParsies.parameterEquals("from_search", "1")) {
            if (null == aSession) {
                aSession = aForm.getSession(true);
            }
            //first thing's first...
            displayName = aForm.getParameter("title"); //will override this further down.
            if (!aSession.isNew()) {
                synchronized (aSession) {
                    results = (Vector) aSession.getAttribute("SearchResults");
                    if (results != null) {
                        nCandidateID = -1;
                        nCandidateType = -1;
                    }
                }
                if (results != null) {
                    aForm.setAttribute("FromSearch", "1"); //so we can handle stuff
                    slDisplayFilterDropDown = Boolean.FALSE;
                }
            }
        } else { //not from a search -- clear out any old search results
            if (null != aSession) {
                synchronized (aSession) {
                    if (null != aSession.getAttribute("SearchResults")) {
                        aSession.removeAttribute("SearchResults");
                    }
                }
            }
        }

        switch (nCandidateType) {
            case -1:
                break; //Handled in previous step
            case 32768: //calendar
                calendar aCal = new calendar(nCandidateID);
                cHeader = aCal.header_file;
                cFooter = aCal.footer_file;
                displayName = aCal.name;
                if (styleSheet == null) {
                    styleSheet = aCal.style_sheet;
                }
                //If the licensing model is for 1 calendar, then we won't be able to
                //do anything -- tweak the filter drop down to be turned off
                if (slDisplayFilterDropDown && (WebApp.getLicensingModel().getMaxCalendars() == 1)) {
                    slDisplayFilterDropDown = Boolean.FALSE;
                }
                break;
            case 32772: //item type
                calitemtypes anIT = new calitemtypes(nCandidateID);
                displayName = anIT.description;
                break;
            case 32771: //resource
                resource aRes = new resource(nCandidateID);
                displayName = aRes.resource_name;
                break;
            case 32770: //resource type
                resourcetype aRT = new resourcetype(nCandidateID);
                displayName = aRT.type_description;
                break;
            case 32784: //location
                location aLoc = new location(nCandidateID);
                displayName = aLoc.location_name;
                break;
            default:
                throw new IllegalStateException("Unknown value for candidatetype = " + nCandidateType + "!");
        }
        if (!skipFetch && (null == results)) {
            results = calitem.getItemsForTypeID(nCandidateType, nCandidateID, slApproved, user_id, (SaneDate) aForm.getAttribute("sdStart"), (SaneDate) aForm.getAttribute("sdEnd"));
        }

        aForm.setAttribute("ObjectID", new Integer(nCandidateID));

        if ((null == results) && !skipFetch) {
            results = new Vector(); //nothing returned, setup for vector...
            displayName = "Calendar";
            strCriteria = "";
        }

        if (null == styleSheet) {
            styleSheet = WebApp.getProperty("DefaultStyleSheet");
        }
        aFormatter = WebApp.getCalItemFormatter();
        aFormatter.setLocale(requestLocale);
        aFormatter.setUser(aUser);
        aFormatter.setIncludeResources(slShowResource);
        aFormatter.setTypeAndInstance(nCandidateType, nCandidateID);
        aForm.setAttribute("Formatter", aFormatter);
        aForm.setAttribute("bIntegrated", slIntegrated);
        aForm.setAttribute("StyleSheet", styleSheet);
        aForm.setAttribute("Title", displayName);
        aForm.setAttribute("Criteria", strCriteria);
        aForm.setAttribute("Approved", slApproved);
        aForm.setAttribute("Dropdown", slDisplayFilterDropDown); //this displays the drop down
        aForm.setAttribute("ShowResources", slShowResource);
        Boolean bShowStop = Boolean.FALSE;
        if (myParsies.parameterPresent("show_stop")) {
            bShowStop = myParsies.parameterEquals("show_stop", "1");
        } else {
            String cookStop = BaseServlet.getCookieValue(aForm, "show_stop");
            if ((null != cookStop) && (!secondClick)) {
                bShowStop = "1".equals(cookStop);
            } else {
                bShowStop = aUser.isPrefSet(64); //show stop preference
            }

        }
        aForm.setAttribute("ShowStop", bShowStop);
        aFormatter.setShowStop(bShowStop);
        //See if we need to bump up headers and footers...
        if (null == cHeader) {
            cHeader = WebApp.getProperty("DefaultHeaderFile", null);
        }
        if (!StringUtil.isEmpty(cHeader)) {
            aForm.setAttribute("cHeader", cHeader.trim());
        }
        if (null == cFooter) {
            cFooter = WebApp.getProperty("DefaultFooterFile", null);
        }
        if (!StringUtil.isEmpty(cFooter)) {
            aForm.setAttribute("cFooter", cFooter.trim());
        }
        return results;
    }

    /**
     * Return the item types a user can see.
     *
     * @param aTarget what they should be set to.
     * @param aBuffer where we'll store the results
     * @param aUser_id who the item types need to be looked up for
     */
    public static void getItemTypeCriteriaDropDown(String aTarget, StringBuilder aBuffer, int aUser_id) {

        //get visible item types
        Enumeration items = calitemtypes.getItemsUserCanView(aUser_id).elements();
        int nTracker = 0;
        String maybeMax = null;
        int maxTypes = WebApp.getLicensingModel().getMaxEventTypes();
        while (items.hasMoreElements()) {
            calitemtypes cl = (calitemtypes) items.nextElement();
            String applyTLink = "item_type_id=" + cl.item_type_id;
            aBuffer.append("<option value=\"").append(applyTLink).append('"');
            if (applyTLink.equals(aTarget)) {
                aBuffer.append(" selected");
            }
            //types past the licensed maximum are disabled
            if (++nTracker > maxTypes) {
                maybeMax = " disabled";
            } else {
                maybeMax = null;
            }

            if (null != maybeMax) {
                aBuffer.append(maybeMax);
            }
            aBuffer.append('>');
            BaseServlet.htmlEncode(cl.description, aBuffer);
        }
    }

    /**
     * Get an appropriate dropdown version of a list of resources and resource
     * types.
     *
     * @param aTarget what *should* be selected...
     * @param aBuffer where the info will end up...
     * @param aUser_id the user id of the person we're doing the lookup for
     */
    private static void getResourceCriteriaDropDown(String aTarget, StringBuilder aBuffer, int aUser_id) {
        Vector list = resourcetype.getItemsUserCanView(aUser_id);
        String maybeMax = null;
        int maxResources = WebApp.getLicensingModel().getMaxResources();
        int nTracker = 0;
        Iterator typeIterator = list.iterator();
        while (typeIterator.hasNext()) {
            resourcetype rt = (resourcetype) typeIterator.next();
            String anRType = "resource_type_id=" + rt.resource_type_id;
            aBuffer.append("<option value=\"").append(anRType).append('"');
            if (anRType.equals(aTarget)) {
                aBuffer.append(" selected");
            }
            aBuffer.append('>');
            BaseServlet.htmlEncode(rt.type_description, aBuffer);
            for (resource r : rt.getResourcesUserCanSee(aUser_id)) {
                String anRes = "resource_id=" + r.resource_id;
                aBuffer.append("<option value=\"").append(anRes).append('"');
                if (anRes.equals(aTarget)) {
                    aBuffer.append(" selected");
                }
                if (++nTracker > maxResources) {
                    maybeMax = " disabled";
                } else {
                    maybeMax = null;
                }

                if (null != maybeMax) {
                    aBuffer.append(maybeMax);
                }
                aBuffer.append(">&nbsp;&nbsp;&nbsp;&nbsp;");
                BaseServlet.htmlEncode(r.resource_name, aBuffer);
            }
        }
    }

    /**
     * Return the calendars a user can see.
     *
     * @param aTarget what they should be set to.
     * @param aUser_id who the calendars need to be looked up for
     * @param aBuffer where the drop down options are written
     */
    private static void getCalendarCriteriaDropDown(String aTarget, int aUser_id, StringBuilder aBuffer) {

        //get visible calendars
        Enumeration items = userSortCalendars(calendar.getItemsUserCanSee(aUser_id), aUser_id).elements();
        int nTracker = 0;
        String maybeMax = null;
        int maxCalendars = WebApp.getLicensingModel().getMaxCalendars();
        while (items.hasMoreElements()) {
            calendar cl = (calendar) items.nextElement();
            String applyTLink = "calendar_id=" + cl.calendar_id;
            aBuffer.append("<option value=\"").append(applyTLink).append('"');
            if (applyTLink.equals(aTarget)) {
                aBuffer.append(" selected");
            }
            if (++nTracker > maxCalendars) {
                maybeMax = " disabled";
            } else {
                maybeMax = null;
            }

            if (null != maybeMax) {
                aBuffer.append(maybeMax);
            }
            aBuffer.append('>');
            BaseServlet.htmlEncode(cl.name, aBuffer);
        }
    }

    // Return the set of children.
    private static Set<location> getChildren(int parentID, Set<location> list) {
        List<location> temp = new ArrayList<location>();
        for (location l : list) {
            if (l.parent_location != null && l.parent_location.intValue() == parentID) {
                temp.add(l);
            }
        }
        if (temp.isEmpty()) {
            return new java.util.HashSet<location>();
        }

        java.util.TreeSet<location> retVal = new TreeSet<location>();
        retVal.addAll(temp);

        return retVal;
    }

    private static void addLocation(StringBuilder aBuffer, location l, Set<location> list, String targetElement) {
        String temp = "location_id=" + l.location_id;
        aBuffer.append("<option value=\"").append(temp).append('"');
        if (temp.equals(targetElement)) {
            aBuffer.append(" selected");
        }

        aBuffer.append('>').append(htmlEncode(l.location_name));

        Set<location> children = getChildren(l.location_id, list);
        if (!children.isEmpty()) {
            StringBuilder sub = new StringBuilder(512);

            for (Iterator it = children.iterator(); it.hasNext();) {
                location child = (location) it.next();
                if (list.contains(child) && child.isFlagSet(2)) { //visible
                    addLocation(sub, child, list, targetElement);
                }
            }

            if (sub.length() > 0) {
                aBuffer.append("<optgroup>").append(sub.toString()).append("</optgroup>");
            }
        }

    }

    // Fill in the location criteria drop down with a tree. Enable the
    // appropriate entry, based on targetElement.
    private static void getLocationCriteriaDropDown(String targetElement, StringBuilder aBuffer) {
        // Get all locations.
        Vector allLocations = location.getItems();

        // Convert to a Set
        Set<location> list = new HashSet<location>(allLocations.size() << 4);

        // Convert to a set for performance.
        Iterator it = allLocations.iterator();
        while (it.hasNext()) {
            list.add((location) it.next());
        }

        it = allLocations.iterator();
        while (it.hasNext()) {
            location l = (location) it.next();

            if (l.parent_location == null && l.isFlagSet(2)) { //visible top level locations
                addLocation(aBuffer, l, list, targetElement);
            }
        }
    }

    /**
     * Return a drop down that can be used to choose a criteria.
     *
     * @param aTarget What the criteria currently is.
     * @param onChange The onChange JS event handler to hand off
     * @param nUserID the user ID to use when looking up resources, etc. that
     * might be restricted.
     * @return a String representation of the criteria buffer.
     */
    public static String getCriteriaDropDown(String aTarget, String onChange, int nUserID) {
        StringBuilder aBuffer = new StringBuilder(512);
        aBuffer.append("<select size=1 id=\"IDcriteria\" name=\"criteria\"");
        if (null != onChange) {
            aBuffer.append(" onchange=\"").append(onChange).append('"');
        }
        aBuffer.append('>');
        if (aTarget.startsWith("item_type_id")) {
            getItemTypeCriteriaDropDown(aTarget, aBuffer, nUserID);
        } else if (aTarget.startsWith("res")) {
            getResourceCriteriaDropDown(aTarget, aBuffer, nUserID);
        } else if (aTarget.startsWith("calendar_id")) {
            getCalendarCriteriaDropDown(aTarget, nUserID, aBuffer);
        } else if (aTarget.startsWith("location_id")) {
            getLocationCriteriaDropDown(aTarget, aBuffer);
        } else {
            WebApp.log("getCriteriaDropDown(\"" + aTarget + "\",\"" + onChange + "\"," + nUserID + ") failed to find a type!");
        }
        aBuffer.append("</select>");
        return aBuffer.toString();
    }

    /**
     * Generate a TimeZone drop down.
     *
     * This will generate a drop down that can be used for Time Zones.
     *
     * <b>Note:</b> This assumes that the order of elements in the array is
     * consistent between multiple calls of
     * {@link java.util.TimeZone#getAvailableIDs}. If this isn't consistent,
     * this is probably a bad way to go. The sort in here is also dicey since it
     * <u>really</u> isn't the best sort method for this. The problem is that
     * some timezones should really be held out because they are aliases.
     * For instance, I really don't need to
     * show "US/Hawaii" when I can show "Pacific/Honolulu".
     * <p>
     * The Etc/ stuff is also just weird.
     *
     * @param anElementName the name of the element that we're going to generate
     * @param aFallback the timezone that we should use if this is being
     * displayed in a place where we have no alternative. If nothing is set, we
     * use the server's default value. In short, if you're expecting to change
     * it from previous defaults, you need to set it.
     * @param allTimeZones By default, this will return a set of "friendly"
     * timezones. If you want them all, set this to true.
     *
     * @return the SELECT element
     */
    public static String getTZDropDown(String anElementName, String aFallback, boolean... allTimeZones) {
        if (null == aFallback) {
            aFallback = WebApp.getTimeZone().getID();
        }
        boolean useFriendlyTimeZones = true;
        if (allTimeZones.length == 0) {
            useFriendlyTimeZones = true;
        } else {
            useFriendlyTimeZones = !allTimeZones[0];
        }
        Map tzReferences = null;
        if (useFriendlyTimeZones) {
            TimeZoneDBSource iana = new TimeZoneDBSource();
            tzReferences = iana.getIANATimeZoneBackLinkLookup().getMap();
        }

        StringBuilder anOut = new StringBuilder(16384);
        anOut.append("<select class=WideInput ID=\"ID").append(anElementName).append("\" name=\"").append(anElementName).append("\">");
        String[] tzIDs = TimeZone.getAvailableIDs();
        //Let's sort this a bit so that the user doesn't have to go looking for timezones
        //for days and days in order to find "themselves".
        java.util.Arrays.sort(tzIDs);
        for (int i = 0; i < tzIDs.length; i++) {
            String curTZ = tzIDs[i];
            //let's toss the Etc zones...
            if (curTZ.startsWith("Etc/")) {
                continue;
            }
            //This deals with System V time zones which don't map to anything on the world
            if (curTZ.startsWith("SystemV/")) {
                continue;
            }
            //Consider zones like US/Pacific-New or any of their variants
            if (curTZ.indexOf("Pacific-New") > 0) {
                continue;
            }

            //only show zones with names longer than 3 characters, or GMT
            if ((curTZ.length() <= 3) && !"GMT".equals(curTZ)) {
                continue;
            }

            //Exclude zones like CST6CDT which are impossible to remap.
            if (curTZ.matches("[A-Z]ST[0-9][A-Z]DT")) {
                continue;
            }

            //skip zones that are back links (aliases) of other zones
            if (useFriendlyTimeZones) {
                if (tzReferences.containsKey(curTZ)) {
                    continue;
                }
            }

            anOut.append("<option value=\"").append(curTZ).append('"');
            if (curTZ.equals(aFallback)) {
                anOut.append(" selected");
            }
            anOut.append('>').append(curTZ);
        }
        anOut.append("</select>\n");
        return anOut.toString();
    }

    /**
     * Return an empty string or the text of the object, if non-null.
     *
     * @param anObject the Object to check
     * @return a String with something in it.
     */
    public static String valueOrEmpty(Object anObject) {
        String aResult = null;

        if (null != anObject) {
            aResult = anObject.toString();
        }

        if (null == aResult) {
            aResult = "";
        } else {
            aResult = aResult.trim();
        }

        return aResult;
    }
    
    private static String getResourceName(String aResourceName) {
        return mResourceNameCache.get(aResourceName);
    }

    private static void setResourceName(String aResourceNameTest, String aRealName) {
        mResourceNameCache.put(aResourceNameTest, aRealName);
    }
    
    private static ResourceCache getResourceCache(ServletContext aServletContext) {
        ResourceCache resourceCache = WebApp.getResourceCache();
        if (null == resourceCache && null != aServletContext) {
            synchronized (aServletContext) {
                resourceCache = (ResourceCache)aServletContext.getAttribute("ResourceCache");
                if (null == resourceCache) {
                   resourceCache = new ResourceCache(aServletContext);
                   aServletContext.setAttribute("ResourceCache", resourceCache);
                }
            }
        }
        return resourceCache;
    }

    /**
     * Return the requested resource
     *
     * @param aResourceType the path the resource can be found under.
     * @param aResourceName the name of the resource we need to retrieve.
     * @param aLanguage the prefered language
     * @param aContext the application context
     * @param aBundle the resource bundle
     * @return if found, the resource in a string, otherwise an empty string
     */
    public static String getResourceText(String aResourceType, String aResourceName, Locale aLanguage, ServletContext aContext, ResourceBundle aBundle) {
        String resourceText = null;
        StringBuilder applyMe = new StringBuilder(64);
        applyMe.append("PATH:").append(aResourceType).append(" FILE:").append(aResourceName).append(" LANGUAGE:").append(aLanguage.getLanguage());
        ResourceCache resCache = getResourceCache(aContext);
        String realFile = getResourceName(applyMe.toString());
        if (null == realFile) {
            String[] tests = null;
            if (aResourceType == null) { //completely unspecified
                tests = new String[]{aResourceName};
            } else {
                if ("en".equals(aLanguage.getLanguage())) {
                    tests = new String[]{aResourceType + "/en/" + aResourceName + ".custom", aResourceType + "/en/" + aResourceName};
                } else {
                    tests = new String[]{aResourceType + "/" + aLanguage.getLanguage() + "/" + aResourceName + ".custom",
                        aResourceType + "/" + aLanguage.getLanguage() + "/" + aResourceName,
                        aResourceType + "/en/" + aResourceName + ".custom",
                        aResourceType + "/en/" + aResourceName};
                }
            }
            for (String nameToTest : tests) {
                if (resCache.resourceExists(nameToTest)) {
                    setResourceName(applyMe.toString(), nameToTest);
                    realFile = nameToTest;
                    break;
                }
            }
            if (realFile == null) {
                return "";
            }
        }
        resourceText = resCache.getResourceAsString(realFile);
        return resourceText;
    }

    /**
     * Return the requested mail template with header and footer.
     *
     * @param aTemplate the name of the template type to get
     * @param aLanguage the prefered language of the end user
     * @param aContext the application context
     * @param aBundle the bundle that should be used if the file isn't found
     * @return a full template with header and footer and content to be looked
     * up for language translation.
     */
    public static String getMailTemplate(String aTemplate, Locale aLanguage, ServletContext aContext, ResourceBundle aBundle) {
        String resourceText = null;
        StringBuilder applyMe = new StringBuilder(64);
        ResourceCache resCache = getResourceCache(aContext);
        String realFile = null;
        applyMe.append("MESSAGE: ").append(aTemplate).append(" LANGUAGE: ").append(aLanguage.getLanguage());
        realFile = getResourceName(applyMe.toString());
        if (null == realFile) {
            //let's go through the list of files and try to find one...
            String[] tests = new String[]{"/templates/" + aLanguage.getLanguage() + "/" + aTemplate + ".custom",
                "/templates/" + aLanguage.getLanguage() + "/" + aTemplate,
                "/templates/en/" + aTemplate + ".custom",
                "/templates/en/" + aTemplate};
            for (String nameToTest : tests) {
                if (resCache.resourceExists(nameToTest)) {
                    setResourceName(applyMe.toString(), nameToTest);
                    realFile = nameToTest;
                    break;
                }
            }
            if (realFile == null) { //we have nothing at all to process
                //this would mean that we're missing a file that came
                //with the distribution. We should log it.
                StringBuffer errMessage = new StringBuffer();
                MessageFormat form = new MessageFormat(aBundle.getString("ErrorOpeningResource"));
                form.format(new Object[]{aTemplate}, errMessage, null);
                WebApp.log(errMessage.toString());
                return null;
            }
        }
        resourceText = resCache.getResourceAsString(realFile);
        //can I find a header and footer?
        String realHeader = realFile.substring(0, realFile.lastIndexOf('/') + 1) + "MessageHead.html.custom";
        if (!resCache.resourceExists(realHeader)) {
            realHeader = realFile.substring(0, realFile.lastIndexOf('/') + 1) + "MessageHead.html";
        }
        if (resCache.resourceExists(realHeader)) {
            String realFooter = realFile.substring(0, realFile.lastIndexOf('/') + 1) + "MessageFoot.html.custom";
            if (!resCache.resourceExists(realFooter)) {
                realFooter = realFile.substring(0, realFile.lastIndexOf('/') + 1) + "MessageFoot.html";
            }
            resourceText = resCache.getResourceAsString(realHeader)
                    + resourceText
                    + addManualLink(aTemplate, resCache.getResourceAsString(realFooter));
        }
        return resourceText;
    }

    private static String addManualLink(String aTemplate, String footerTemplate) {
        String link = WebApp.getURLBase() + "manual/en/pageFinder.html?page=WhyMessage" + aTemplate + ".html";
        return MessageFormat.format(footerTemplate, link);
    }

    public static String getStyleDropDown(String anElementName, int targetStyleID, ResourceBundle aBundle) {
        return getStyleDropDown(anElementName, targetStyleID, aBundle, false);
    }
    
    /**
     * Get a drop down with styles in it
     *
     * We will show the defined Max Item Styles in the drop down so that someone can pick a value or
     * the default. Style 0 is the "default" style.
     *
     * @param anElementName the HTML ID of the element
     * @param targetStyleID the integer ID for the styling
     * @param aBundle the resource bundle we'll use to get the various items such as the default setting
     * @param makeReadOnly if set, we'll throw a "disabled" into it.
     * @return the SELECT element.
     */
    public static String getStyleDropDown(String anElementName, int targetStyleID, ResourceBundle aBundle, boolean makeReadOnly) {
        Properties useMe = WebApp.getStyleProperties();
        int maxStyles = Integer.parseInt(useMe.getProperty("MaxItemStyles", "0"));
        StringBuilder out = new StringBuilder(512);
        out.append("<select name=\"").append(anElementName).append("\" id=\"id").append(anElementName).append('"')
                .append(makeReadOnly ? " disabled" : "")
                .append('>');

        for (int i = 0; i <= maxStyles; i++) {
            out.append("<option value=").append(i);
            if (i == targetStyleID) {
                out.append(" selected");
            }
            out.append('>');
            String styleName = null;
            if (i == 0) {
                styleName = aBundle.getString("Default");
            } else {
                styleName = useMe.getProperty("Name" + i, "Style " + i);
            }
            out.append(styleName);
        }

        out.append("</select>");
        return out.toString();
    }

    /**
     * Sort the calendars on user preference.
     *
     * It is assumed that the Vector contains
     * calendar instances.
     *
     * @param aVector the Calendar Vector that may need to be sorted.
     * @param aUserID the ID of the user we're interested in
     *
     * @return a new Vector, or the original if no sort was needed.
     */
    public static Vector userSortCalendars(Vector aVector, int aUserID) {
        return userSortCalendars(aVector, new User(aUserID));
    }
    
    /**
     * Sort the calendars on user preference.
     *
     * Note that this mandates that the vector contain instances of calendars
     *
     * @param aVector the Calendar Vector that may need to be sorted.
     * @param aUser The user instance we need to be looking at
     *
     * @return a new Vector, or the original if no sort was needed.
     */
    public static Vector userSortCalendars(Vector aVector, User aUser) {
        String aPref = aUser.getUserPreference("CalendarSort", null);
        if (null == aPref) {
            //nothing in the preference
            return aVector;
        }

        if (!aPref.endsWith(",")) {
            aPref += ",";
        }
        
        Map lookupMap = new HashMap(aVector.size() << 4);
        Map usedMap = new HashMap(aVector.size() << 4);
        Vector sorted = new Vector(aVector.size());
        int idx = 0;

        for (int i = 0; i < aVector.size(); i++) {
            calendar c = (calendar)aVector.elementAt(i);
            lookupMap.put(c.calendar_id, c);
        }

        for (int i = 0; i < aPref.length(); i++) {
            char t = aPref.charAt(i);
            if (t >= '0' && t <= '9') {
                idx = (idx * 10) + (t - '0');
            } else if (idx > 0) {
                Integer key = idx;
                calendar c = (calendar)lookupMap.get(key);
                if (c != null) {
                    sorted.add(c);
                    usedMap.put(key, c);
                }
                idx = 0;
            }
        }

        for (int i = 0; i < aVector.size(); i++) {
            calendar c = (calendar)aVector.elementAt(i);
            if (!usedMap.containsKey(c.calendar_id)) {
                sorted.add(c);
            }
        }

        return sorted;
    }

    /**
     * Create a drop down with calendars.
     *
     * This will fill in a standard drop down that will be filled
     * with calendars.
     *
     * @param aTarget the ID that we should consider selected
     * @param aUserID the ID of the user we're looking for
     * @param anElementName the element name we should use
     * @param anEventHandler Event handler, if any
     * @param aTokenName the token that we should be looking up.
     * @param aBuffer The buffer to write to. If null, one will be created
     * @return aBuffer if it was passed in or the buffer that was created.
     */
    public static StringBuffer getCalendarDropdown(int aTarget, int aUserID, String anElementName, String anEventHandler, String aTokenName, StringBuffer aBuffer) {
        if (null == aBuffer) {
            aBuffer = new StringBuffer();
        }

        //get visible calendars
        Vector calendars = userSortCalendars(calendar.getCalendarsUserHasTokenFor(aUserID, aTokenName), aUserID);

        aBuffer.append("<select id=\"id").append(anElementName).append("\" name=\"")
                .append(anElementName).append('"');

        if (null != anEventHandler) {
            aBuffer.append(" onchange=\"").append(anEventHandler).append('"');
        }

        aBuffer.append('>');
        String maybeMax = null;
        int maxCalendars = WebApp.getLicensingModel().getMaxCalendars();
        int nTracker = 0;
        if (maxCalendars < calendars.size()) {
            //see if there is a calendar that is currently selected and is past the max
            //if so, move it into the first position...
            moveSelectedFirst(calendars, aTarget);
        }

        for (int i = 0; i < calendars.size(); i++) {
            calendar cl = (calendar) calendars.elementAt(i);
            aBuffer.append("<option value=\"").append(cl.calendar_id).append('"');
            if (cl.calendar_id == aTarget) {
                aBuffer.append(" selected");
                nTracker++;
            } else {
                if (++nTracker > maxCalendars) {
                    maybeMax = " disabled";
                } else {
                    maybeMax = null;
                }

                if (null != maybeMax) {
                    aBuffer.append(maybeMax);
                }
            }
            aBuffer.append('>').append(htmlEncode(cl.name));
        }
        aBuffer.append("</select>");
        return aBuffer;
    }

    private static void moveSelectedFirst(Vector<calendar> aVector, int aTarget) {
        int nFound = Integer.MIN_VALUE;
        calendar cl = null;

        for (int i = 0; i < aVector.size(); i++) {
            cl = (calendar)aVector.elementAt(i);
            if (cl.calendar_id == aTarget) {
                nFound = i;
                break;
            }
        }

        if (nFound > 0) {
            aVector.remove(nFound);
            aVector.insertElementAt(cl, 0);
        }
    }

    /**
     * Get an appropriate icon based on mime type.
     * 
     * @param aMimeType the mime type of the attachment.
     * @param aResourceBundle optional resource bundle. We're very unlikely to
     * need to pass this in.
     * @return either a path to the resource of the icon or the null.
     */
    public static String getMimeTypeIcon(String aMimeType, ResourceBundle ... aResourceBundle) {
        ResourceBundle useRB = (0 == aResourceBundle.length) ? CalServlet.getResourceBundle(java.util.Locale.ENGLISH) : aResourceBundle[0];
        String aResult = null;
        try {
            aResult = useRB.getString(aMimeType + ".icon");            
        } catch (java.util.MissingResourceException mre) {
            aResult = null;
        }
        return aResult;
    }
    
    /**
     * Get an appropriate text description based on mime type.
     *
     * If it's just undefined in the resources, the mime type will be returned.
     * 
     * @param aMimeType the mime type of the attachment.
     * @param aResourceBundle a resource bundle in case we wanted it translated.
     * @return a String with the translated or untranslated data.
     */
    public static String getMimeTypeLabel(String aMimeType, ResourceBundle aResourceBundle) {
        String aResult = null;
        try {
            aResult = aResourceBundle.getString(aMimeType);            
        } catch (java.util.MissingResourceException mre) {
            aResult = aMimeType;
        } catch (NullPointerException npe) {
            //for the case where the mime type is null.
            aResult = "application/octet-stream";
        }
        
        return aResult;
    }
    
    
    /**
     * Create a drop down with calendars.
     *
     * This will fill in a standard drop down that will be filled
     * with calendars.
     *
     * @param aTarget the ID that we should consider selected
     * @param aUserID the ID of the user we're looking for
     * @param anElementName the element name we should use
     * @param aTokenName the token that we should be looking up.
     * @param aBuffer The buffer to write to. If null, one will be created
     * @return aBuffer if it was passed in or the buffer that was created.
     */
    public static StringBuffer getCalendarDropdown(int aTarget, int aUserID, String anElementName, String aTokenName, StringBuffer aBuffer) {
        return getCalendarDropdown(aTarget, aUserID, anElementName, null, aTokenName, aBuffer);
    }
    
    static public DropdownMaker getYNDropdown(String aName, ResourceBundle aResourceBundle, boolean bYes) {
        DropdownMaker aDM = new DropdownMaker();
        aDM.setName(aName);
        aDM.addOption("1", aResourceBundle.getString("Yes"));
        aDM.addOption("0", aResourceBundle.getString("No"));
        if (bYes) {
            aDM.setCurrentValue("1");
        } else {
            aDM.setCurrentValue("0");
        }
        return aDM;
    }

    /**
     * Return an array of the item types currently in use in the vector of events.
     * <p>
     * Note that the dates are optional. If they're
     * here, then range overlap is checked (see {@link com.MilaTor.numeric.NumericRangeChecker#doesRangeOverlap(int[], int[])}).
     *
     * @param list The vector of candidates
     * @param theStart The starting date for options
     * @param theEnd The ending date for options
     * @return the Set containing the item type ids.
     */
    public static Set<Integer> getUsedItemTypes(Collection<calitem> list, SaneDate theStart, SaneDate theEnd) {
        return getUsedIDs(list, false, theStart, theEnd);
    }

    /**
     * Return an array of the style types currently in use in the vector of events.
     * <p>
     * Note that the dates are optional. If they're
     * here, then range overlap is checked (see {@link com.MilaTor.numeric.NumericRangeChecker#doesRangeOverlap(int[], int[])}).
     *
     * @param list the candidates we're interested in evaluating
     * @param theStart The starting date for options
     * @param theEnd The ending date for options
     * @return the Set containing the style ids used by items.
     */
    public static Set<Integer> getUsedStyleIDs(Collection<calitem> list, SaneDate theStart, SaneDate theEnd) {
        return getUsedIDs(list, true, theStart, theEnd);
    }

    /* Collect the ids used by the items.
    getStyleID chooses between style_id and item_type_id. */
    private static Set<Integer> getUsedIDs(Collection<calitem> list, boolean getStyleID, SaneDate theStart, SaneDate theEnd) {
        // The set that will be returned
        Set<Integer> retVal = new HashSet<Integer>(list.size() << 1);
        if ((null == theStart) && (null == theEnd)) {

            // This is simplest form -- no date range.
            for (Iterator it = list.iterator(); it.hasNext();) {
                calitem anItem = (calitem) it.next();
                Integer nType = getStyleID ? anItem.style_id : anItem.item_type_id;
                if (!retVal.contains(nType)) {
                    retVal.add(nType);
                }
            }

        } else { // We have range stuff to worry about...

            // First go through to find range items, then the others.
            int[] a = new int[]{theStart.getJulianDate(), theEnd.getJulianDate()};
            if (WebApp.getBooleanProperty("EnableTZSupport")) {
                //With time zone support, widen the range by a day on each side.
                a[0]--; // move back one date, at least.
                a[1]++; // move out one date
            }
            int[] b = new int[2];
            for (int l = 0; l < 2; l++) {
                for (Iterator it = list.iterator(); it.hasNext();) {
                    calitem anItem = (calitem) it.next();
                    Integer nType = getStyleID ? anItem.style_id : anItem.item_type_id;
                    if (retVal.contains(nType)) {
                        continue;
                    }

                    switch (l) {
                        case 0: // Range (standard) items only
                            if (anItem.getType() == 3) {
                                b[0] = anItem.starting_date.getJulianDate();
                                b[1] = anItem.ending_date.getJulianDate();
                                if (NumericRangeChecker.doesRangeOverlap(a, b)) {
                                    retVal.add(nType);
                                }
                            }
                            break; // end case 0
                        case 1: // All other items -- check each day
                            if (anItem.getType() != 3) {
                                SaneDate aDate = new SaneDate(a[0]);
                                int i = a[0];
                                do {
                                    if (anItem.occursOn(aDate)) {
                                        retVal.add(nType);
                                        break;
                                    }
                                    aDate.add(1);
                                    i++;
                                } while (i <= a[1]);
                            }
                            break; // end case 1
                    } // end switch
                } // end for iterator
            } // end for

        }
        // Finished all the work -- return it now
        return retVal;
    }
 
    /**
     * Handle additional filters.
     *
     * Filter the calitem vector according to the parameters that may
     * have been sent along.
     * @param aVector of calitem objects
     * @param anIR the servlet request object
     * @param aUserID the UserID of the current user -- so we can check stuff
     * @return a new Vector with the items removed.
     */
    public static Vector<calitem> processAdditionalFilters(Vector<calitem> aVector, HttpServletRequest anIR, int aUserID) {
        return (new CalItemFilter(anIR, aUserID)).processAdditionalFilters(aVector);
    }
    
    /**
     * Remove the scheme from a resource location.
     *
     * Everything up to and including the first ':' is removed.
     *
     * @param aResourceLocation the resource that may have a scheme.
     * @return the resource location less the scheme information
     */
    public static String removeScheme(String aResourceLocation) {
        if ((null != aResourceLocation) && (aResourceLocation.indexOf(':') >= 0)) {
            aResourceLocation = aResourceLocation.substring(aResourceLocation.indexOf(':') + 1);
        }
        return aResourceLocation;
    }
}
