package com.milator.cdaily.support;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.dates.TZConverter;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calcalendar;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.support.licensing.Feature;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

public class CalendarItemFormatter
{
  private int CalendarType;
  private int InstanceID;
  private Locale lc = null;
  private calitem ci;
  private TZConverter tzConv = null;
  private ResourceBundle rb;

  private TimeZone tz = null;
  private boolean lMilitary = false;
  private TimeZone tzFrom = null;

  private User u;
  private int displayType = 0;
  private boolean link = false;
  private boolean includeResources = false;
  private int[] aResourceIDs = null;
  private boolean showStop = false;

  private Map<Integer, calendar> mCalendars;
  private HashMap<String, Boolean> hmVisibleCalendars;

  public static final int DISPLAY_TYPE_DONT = 0;
  public static final int DISPLAY_TYPE_BUSY = 1;
  public static final int DISPLAY_TYPE_NORMAL = 2;
  public static final int DISPLAY_TYPE_SOURCE = 3;
  public static final int DISPLAY_TYPE_PRIVATE = 4;

  public static final int FLAG_START = 1;
  public static final int FLAG_END = 2;
  public static final int FLAG_START_AUTO_STOP = FLAG_START | FLAG_END;
  public static final int FLAG_FORCE_START = 4;
  public static final int FLAG_FORCE_END = 8;

  private static final int WHICH_MASK = 3;

  public void setMilitaryFormat(boolean lMilitary)
  {
    this.lMilitary = lMilitary;
    if (tzConv != null) tzConv.setMilitary(this.lMilitary);
  }

  public void setUser(User u)
  {
    this.u = u;

    // Now that the User object is set, do stuff with it

    if (u != null)
    {
      setLocale(u.getLocale());

      if (u.tz_string != null && !tz.getID().equals(u.tz_string))
      {
        setTimeZone(TimeZone.getTimeZone(u.tz_string));
      }

      // 128: include resources in description, 64: show stop time
      setIncludeResources(u.isPrefSet(128));
      showStop = u.isPrefSet(64);
    }
  }

  /**
   *  Get the user object passed in to setUser()
   *
   * @return  user object
   */
  public User getUser()
  {
    return u;
  }

  public CalendarItemFormatter()
  {
    CalendarType = -1;
    InstanceID = -1;
    setTypeAndInstance(CalendarType, InstanceID);
    setTimeZone(WebApp.getTimeZone());
  }

  public void setTypeAndInstance(int calendarType, int instanceID)
  {
    CalendarType = calendarType;
    InstanceID = instanceID;

    // Set up the calendars if appropriate

    if (CalendarType == 32768)
    {
      mCalendars = CollectionsUtil.collectionToMap(calendar.getItems());
    }
    else
    {
      if (mCalendars != null)
      {
        mCalendars.clear();
        mCalendars = null;
      }
    }
  }

  public void setTimeZone(TimeZone tz)
  {
    this.tz = tz;
    tzConv = null;
    getTZConverter();
    tzFrom = WebApp.getTimeZone();
  }

  public TimeZone getTimeZone()
  {
    return tz;
  }

  public TZConverter getTZConverter()
  {
    if (tzConv == null)
    {
      tzConv = new TZConverter();
      if (tz != null) tzConv.setTimeZone(tz);
      if (lc != null)
      {
        tzConv.setLocale(lc);

        // Force conversion unless the locale is the application's default locale

        tzConv.setForceConversion(!lc.equals(WebApp.getDefaultLocale(lc)));
      }

      tzConv.setMilitary(lMilitary);
    }

    return tzConv;
  }

  public CalendarItemFormatter(int calendarType, int instanceID, User u)
  {
    setTimeZone(WebApp.getTimeZone());

    setTypeAndInstance(calendarType, instanceID);
    setUser(u);
  }

  /**  Should resources be included in the description? */
  public void setIncludeResources(boolean tf)
  {
    includeResources = tf;
  }
  public boolean getIncludeResources()
  {
    return includeResources;
  }

  public void setResourceBundle(ResourceBundle rb)
  {
    this.rb = rb;
  }
  public ResourceBundle getResourceBundle()
  {
    return rb;
  }

  public boolean getShowStop()
  {
    return showStop;
  }

  public void setShowStop(boolean b)
  {
    showStop = b;
  }

  public void setLocale(Locale lc)
  {
    if (lc == null)
      this.lc = Locale.getDefault();
    else
      this.lc = lc;

    // Make sure tz converter recalculates what to do

    tzConv = null;
    getTZConverter();
  }

  public Locale getLocale()
  {
    if (lc == null) return rb.getLocale();
    return lc;
  }

  /**
   * Get the unconverted date and time of the event, including the end when
   * the show-stop preference or FLAG_FORCE_END is set.
   *
   * @param  datDate      the date to work on
   * @param  flagWhich    Code that indicates whether
   *    to display the start and/or end time.
   * @return the date and time label
   */

  public String getActualDateTimeLabel(SaneDate datDate, int flagWhich)
  {
    StringBuffer sb = new StringBuffer(128);
    if (ci.getType() == 3)
    {
      sb.append(ci.starting_date.toString());
    }
    else if (datDate != null)
    {
      sb.append(datDate.toString());
    }

    if (ci.starting_time != null)
    {
      sb.append(' ').append(ci.starting_time);
    }

    if (showStop || (flagWhich & FLAG_FORCE_END) == FLAG_FORCE_END)
    {
      if (ci.getType() == 3)
      {
        if (!ci.starting_date.equals(ci.ending_date)) sb.append(" - ").append(ci.ending_date);
      }

      // For normal events, start and stop are always together

      else
      {
        if (ci.duration != 0 && datDate != null)
        {
          SaneDate d = new SaneDate(datDate.getJulianDate() + ci.duration - 1);
          sb.append(" - ").append(d);
        }
      }

      if (ci.ending_time != null)
      {
        sb.append(' ').append(ci.ending_time);
      }

    }

    return sb.toString();
  }

  /**
   * Get time of event
   *
   * @param  datDate      the date to work on
   * @param  flagWhich    Code that indicates whether
   *    to display the start and/or end time.  This value can
   *    be one of FLAG_START, FLAG_END, or FLAG_START_AUTO_STOP,
   *    optionally combined with FLAG_FORCE_START or FLAG_FORCE_END.
   * @return the time label, or null if there is none
   */
  public String getTimeLabel(SaneDate datDate, int flagWhich)
  {
    String s = null;
    int flagCheckWhich = flagWhich & WHICH_MASK;

    if (ci.getType() == 3)
    {
      // Sanity checks

      if (ci.ending_date == null || ci.starting_date == null)
      {
        WebApp.log("getTimeLabel(" + datDate + ',' + flagWhich + ");");
        WebApp.log(ci.dumpEvent());
      }

      switch (flagCheckWhich)  // Which time
      {
        case FLAG_END:

          // Get the end time

          if (tzConv == null)
          {
            // Only set the time if the date lines up

            if (datDate.equals(ci.ending_date)) s = ci.ending_time;
          }

          // We must deal with timezones

          else if (ci.ending_time != null)
          {
            tzConv.convertTime(ci.ending_date, ci.ending_time, (ci.tz_string == null) ? tzFrom : TimeZone.getTimeZone(ci.tz_string));

            // Only set the time if the date lines up

            if (ci.ending_date.getJulianDate() + tzConv.getOffset() == datDate.getJulianDate())
            {
              s = tzConv.getTimeString();
            }

            // Otherwise, if we're forcing the display of the date, do that

            else if ((flagWhich & FLAG_FORCE_END) == FLAG_FORCE_END)
            {
              int jul = ci.ending_date.getJulianDate() + tzConv.getOffset();
              SaneDate d = new SaneDate(jul);
              d.setLocale(getLocale());
              s = d + " " + tzConv.getTimeString();
            }
          }
          break;

        case FLAG_START_AUTO_STOP:
        case FLAG_START:

          // Get the start time

          if (tzConv == null)
          {
            // Only set the time if the date lines up

            if (datDate.equals(ci.starting_date)) s = ci.starting_time;
          }

          // We must deal with timezones

          else
          {
            if (ci.starting_time != null)
            {
              tzConv.convertTime(ci.starting_date, ci.starting_time, (ci.tz_string == null) ? tzFrom : TimeZone.getTimeZone(ci.tz_string));

              // Only set the time if the date lines up

              if (ci.starting_date.getJulianDate() + tzConv.getOffset() == datDate.getJulianDate())
              {
                s = tzConv.getTimeString();
              }

              // Otherwise, if we're forcing the display of the date, do that

              else if ((flagWhich & FLAG_FORCE_START) == FLAG_FORCE_START)
              {
                int jul = ci.starting_date.getJulianDate() + tzConv.getOffset();
                SaneDate d = new SaneDate(jul);
                d.setLocale(getLocale());
                s = d + " " + tzConv.getTimeString();
              }
            }
          }

          // If this is a "start" label and the preference is set, show the end time too

          if ((flagWhich & FLAG_END) == FLAG_END && showStop)
          {
            if (ci.ending_time != null)
            {
              // Only when the end falls on the same day

              if (ci.ending_date.getJulianDate() + tzConv.getOffset() == datDate.getJulianDate())
              {
                if (s == null) s = "";
                s += " - " + getTimeLabel(datDate, FLAG_END);
              }
            }
          }
          break;

        default:
          throw new IllegalArgumentException("Unknown value (" + flagWhich + ") of flagWhich.");
      }
    }

    // Normal event time processing --- this text is already formatted

    else
    {
      switch (flagCheckWhich)
      {
        case FLAG_START_AUTO_STOP:
        case FLAG_START:
          s = ci.starting_time;

          // Append the end time only for an exact FLAG_START_AUTO_STOP request

          if ((flagWhich == FLAG_START_AUTO_STOP) && (showStop && ci.ending_time != null))
          {
            return getTimeLabel(datDate, FLAG_START) + " - " + getTimeLabel(datDate, FLAG_END);
          }
          break;

        case FLAG_END:
          s = ci.ending_time;
          break;

        default:
          throw new IllegalArgumentException("Unknown value (" + flagCheckWhich + ") of flagWhich.");
      }

      if (tzConv != null && s != null && datDate != null)
      {
        // Convert the time

        tzConv.convertTime(datDate, s, (ci.tz_string == null) ? tzFrom : TimeZone.getTimeZone(ci.tz_string));
        s = tzConv.getTimeString();
      }
    }

    return s;
  }

  private boolean bAlaCarte = false;
  Map<Integer, calcalendar> mapDisplayOpts = null;

  /**
   *  If the user is blocking calendars individually, return the correct
   *  display type for the calendar.  It may differ from SOURCE for
   *  a particular calendar.
   *
   * @param childID
   * @return display type for that particular calendar
   */
  private int getDisplayTypeForCalendar(int childID)
  {
    int displayType = CalendarItemFormatter.DISPLAY_TYPE_NORMAL;

    if (mapDisplayOpts == null)
    {
      mapDisplayOpts = new HashMap<Integer, calcalendar>();
      bAlaCarte = WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP);

      List list = calcalendar.getItemsForCalendar(InstanceID);
      for (int ii = 0; ii < list.size(); ii++)
      {
        calcalendar cal = (calcalendar) list.get(ii);
        mapDisplayOpts.put(cal.child_id, cal);
      }
    }

    calcalendar cal = mapDisplayOpts.get(childID);
    if (bAlaCarte)
    {
      if (cal != null && cal.display_opts == 1)
        displayType = DISPLAY_TYPE_SOURCE;
    }
    else
    {
      if (cal == null)
        displayType = DISPLAY_TYPE_DONT;
      else if (cal.display_opts == 1)
        displayType = DISPLAY_TYPE_SOURCE;
    }

    return displayType;
  }

  /**
   * Sets the item attribute of the CalendarItemFormatter object
   *
   * @param ci  The new item value
   */
  public void setItem(calitem ci)
  {
    if (includeResources && aResourceIDs == null)
    {
      initResources(u.user_id);
    }

    // If we can't determine the user, set to -1.  This makes sure that when we are showing
    // private entries we don't show anyone else's.

    int id = -1;
    if (u != null) id = u.user_id;

    this.ci = ci;
    link = true;
    displayType = DISPLAY_TYPE_NORMAL;

    if (CalendarType == 32771 || CalendarType == 32770)
    {
      if (hmVisibleCalendars == null) hmVisibleCalendars = new HashMap<String, Boolean>(67);

      String key = Integer.toString(this.ci.calendar_id) + '-' + Integer.toString(this.ci.privacy_opts) + '-' + Integer.toString(this.ci.owner);
      Boolean b = hmVisibleCalendars.get(key);
      if (b == null)
      {
        b = (this.ci.canUserSeeThis(id)) ? Boolean.TRUE : Boolean.FALSE;
        hmVisibleCalendars.put(key, b);
      }

      if (!b || (this.ci.owner != id && (this.ci.privacy_opts == 3 || this.ci.privacy_opts == 4)))
      {
        displayType = DISPLAY_TYPE_BUSY;
        link = false;
        return;
      }
    }

    switch (this.ci.privacy_opts)
    {
      case 0:
        if (CalendarType == 32768 && this.ci.calendar_id != InstanceID && InstanceID != -1)
        {
          displayType = getDisplayTypeForCalendar(ci.calendar_id);
        }
        break;

      case 1:
        if (CalendarType == 32768)
        {
          // DON'T show normal events on parents

          if (this.ci.calendar_id != InstanceID) displayType = DISPLAY_TYPE_DONT;
        }
        break;

      case 2:
        if (CalendarType == 32768)
        {
          // If viewing calendar and the item is not actually on that calendar make a busy block

          if (this.ci.calendar_id != InstanceID)
          {
            displayType = DISPLAY_TYPE_BUSY;
            link = false;
          }
        }
        else
        {
          // If viewing someone else's calendar, make a busy block

          if (CalendarType != -1)
          {
            displayType = DISPLAY_TYPE_BUSY;
            link = false;
          }
        }
        break;

      case 3:  // "work" items

        switch (CalendarType)
        {
          case 32768:  // Are we displaying a calendar item
            displayType = (this.ci.owner == id && this.ci.calendar_id == InstanceID) ? DISPLAY_TYPE_NORMAL : DISPLAY_TYPE_DONT;
            break;

          case 32770:
          case 32771:
            if (this.ci.owner == id)
            {
              displayType = DISPLAY_TYPE_NORMAL;
            }
            else
            {
              displayType = DISPLAY_TYPE_PRIVATE;
              link = false;
            }
            break;

          case 32772:
            // Only display items we own
            displayType = (this.ci.owner == id) ? DISPLAY_TYPE_NORMAL : DISPLAY_TYPE_DONT;
            break;

          default:
            displayType = DISPLAY_TYPE_DONT;
        }
        break;

      case 4:

        // Only handling if it is explicitly ours

        if (id == this.ci.owner)
        {
          // Normal is fine on our own calendar
        }

        // else we only display busy on the calendar its on

        else
        {
          displayType = (this.ci.calendar_id == InstanceID) ? DISPLAY_TYPE_BUSY : DISPLAY_TYPE_DONT;
          link = false;
        }
        break;

      default:
        displayType = DISPLAY_TYPE_DONT;
    }

    link = link && displayType != DISPLAY_TYPE_DONT;
  }

  public boolean isDisplayed()
  {
    return displayType != DISPLAY_TYPE_DONT;
  }

  public int getDisplayType()
  {
    return displayType;
  }

  public boolean showLink()
  {
    return link && displayType != DISPLAY_TYPE_DONT;
  }

  public StringBuffer getTimeLabel(SaneDate datDate, StringBuffer sb)
  {
    sb.append(getTimeLabel(datDate, new StringBuilder(32)));
    return sb;
  }

  /**
   * This does everything.  It includes date range for long events and
   * the full "recurrence description" for recurring events.
   *
   * @param datDate Date when recurring event is occurring
   * @return The time label in a string buffer
   */
  public StringBuilder getTimeLabel(SaneDate datDate, StringBuilder sb)
  {
    if (ci.getType() == 3)
    {
      sb.append(ci.starting_date.toString(lc));

      if (ci.starting_time != null)
      {
        sb.append(' ').append(getTimeLabel(datDate, FLAG_START | FLAG_FORCE_START));
      }

      sb.append(" - ");

      if (!ci.ending_date.equals(ci.starting_date) && ci.ending_time == null)
      {
        sb.append(ci.ending_date.toString(lc));
      }

        // Time for long event

      if (ci.ending_time != null)
      {
        sb.append(' ').append(getTimeLabel(datDate, FLAG_END | FLAG_FORCE_END));
      }
    }

      // Just grab the whole recurrence description for random recurring items

    else if (datDate == null)
    {
      sb.append(ci.getRecurrenceDescription(lc, rb)).append(' ');
      if (ci.getType() == 4)
      {
        Vector vec = ci.getExceptions();

        int cnt = vec.size();
        for (int ii = 0; ii < cnt; ii++)
        {
          sb.append(((SaneDate) vec.get(ii)).toString(lc));
          if (ii < cnt - 1) sb.append(',');
          sb.append(' ');
        }
      }

      if (ci.starting_time != null)
      {
        sb.append(getTimeLabel(null, FLAG_START | FLAG_FORCE_START));
      }

      if (ci.ending_time != null)
      {
        if (ci.starting_time != null) sb.append(" - ");

        sb.append(getTimeLabel(null, FLAG_END));
      }
    }

      // Do single day events and daily events

    else
    {
      // must do deep copy since SaneDate may use timezone converter
      // (we're passing in the date later)

      SaneDate dateDupe = new SaneDate(datDate.getJulianDate());
      dateDupe.setLocale(lc);

      sb.append(dateDupe.toString());

      if (ci.starting_time != null)
      {
        sb.append(' ').append(getTimeLabel(dateDupe, FLAG_START | FLAG_FORCE_START));
      }

      sb.append(" - ");

      if (ci.duration > 1)
      {
        dateDupe.add(ci.duration - 1);
        sb.append(dateDupe.toString()).append(' ');
      }

      if (ci.ending_time != null)
      {
        sb.append(' ').append(getTimeLabel(dateDupe, FLAG_END | FLAG_FORCE_END));
      }
    }

    // Now trim a trailing " - "

    int len = sb.length();
    if (len > 3)
    {
      len--;
      if (sb.charAt(len) == ' ')
      {
        len--;
        if (sb.charAt(len) == '-')
        {
          len--;
          if (sb.charAt(len) == ' ')
          {
            sb.setLength(len);
          }
        }
      }
    }

    return sb;
  }

  public StringBuffer getLinkTitle(SaneDate datDate, StringBuffer sb)
  {
    if (ci.getType() == 3)
    {
      // Single dated long event

      if (ci.starting_date.equals(ci.ending_date))
      {
        if (ci.starting_time != null)
        {
          sb.append(getTimeLabel(datDate, FLAG_START | FLAG_FORCE_START));
        }

        if (ci.ending_time != null)
        {
          sb.append(" - ").append(getTimeLabel(datDate, FLAG_END | FLAG_FORCE_END));
        }
      }

        // Multidated long event

      else
      {
        String startTime;
        if (ci.starting_time == null)
          sb.append(ci.starting_date.toString(getLocale()));
        else
        {
          startTime = getTimeLabel(ci.starting_date, FLAG_START | FLAG_FORCE_START);
          SaneDate startDate;

          // Shift the date by the timezone offset when there is one

          if ((tzConv != null) && (tzConv.getOffset() != 0))
          {
            startDate = new SaneDate(ci.starting_date.getJulianDate() + tzConv.getOffset());
          }
          else
          {
            startDate = ci.starting_date;
          }

          sb.append(startDate.toString(getLocale()));
          sb.append(' ').append(startTime);
        }

        sb.append(" - ");

        if (ci.ending_time == null)
          sb.append(ci.ending_date.toString(getLocale()));
        else
        {
          String endTime = getTimeLabel(ci.ending_date, FLAG_END | FLAG_FORCE_END);
          SaneDate endDate;

          // Shift the date by the timezone offset when there is one

          if ((tzConv != null) && (tzConv.getOffset() != 0))
          {
            endDate = new SaneDate(ci.ending_date.getJulianDate() + tzConv.getOffset());
          }
          else
          {
            endDate = ci.ending_date;
          }

          sb.append(endDate.toString(getLocale()));
          sb.append(' ').append(endTime);
        }
      }
    }

      // Normal types use format like 09:30-12:30

    else if (ci.starting_time != null)
    {
      sb.append(getTimeLabel(datDate, FLAG_START));

      if (ci.ending_time != null)
      {
        sb.append('-');
        sb.append(getTimeLabel(datDate, FLAG_END));
      }
    }
    return sb;
  }

  private void initResources(int id)
  {
    aResourceIDs = resource.getIDsUserHasTokenFor(id, "tok_View");
  }

  public StringBuffer getEventDescription(SaneDate datDate, StringBuffer sb)
  {
    sb.append(getEventDescription(datDate, new StringBuilder(128)));
    return sb;
  }

  /**
   * Description for calendar item, according to the current display type.
   */
  public StringBuilder getEventDescription(SaneDate datDate, StringBuilder sb)
  {
    String sBase = null;

    // We will change this if necessary

    String sText = ci.description;

    // Add resources if necessary

    if (includeResources)
    {
      Vector vecResources = ci.getResources(true);
      if (vecResources.size() > 0)
      {
        boolean first = true;
        StringBuffer resBuf = new StringBuffer(sText.length() << 2);
        resBuf.append(sText);

        int size = vecResources.size();
        for (int ii = 0; ii < size; ii++)
        {
          calitemresource cirItem = (calitemresource) vecResources.elementAt(ii);
          if (Arrays.binarySearch(aResourceIDs, cirItem.resource_id) >= 0)
          {
            if (first)
            {
              first = false;
              resBuf.append(" - ");
            }

            resBuf.append(cirItem.toString()).append(", ");
          }
        }

        if (!first)
        {
          resBuf.setLength(resBuf.length() - 2);
          sText = resBuf.toString();
        }
      }
    }

    if (mCalendars == null) mCalendars = CollectionsUtil.collectionToMap(calendar.getItems());

    Integer calID = ci.calendar_id;
    calendar cal = mCalendars.get(calID);

    // Fill in the blanks for the appropriate labels

    switch (displayType)
    {
      case DISPLAY_TYPE_DONT:
      case DISPLAY_TYPE_PRIVATE:
        sBase = rb.getString("PrivateDescription");
        break;

      case DISPLAY_TYPE_BUSY:
        sBase = rb.getString(calendar.BUSY_CAPTION_FORMATS[cal.getBusyPref()]);
        break;

      case DISPLAY_TYPE_NORMAL:
        sb.append(sText);
        break;

      case DISPLAY_TYPE_SOURCE:
        sBase = rb.getString("IncludeSourceFormat");
        break;

      default:
        // nothing
    }

    // If there is a sBase message, we fill in its parameters:
    // calendar short name, contact name, owner name and description.

    if (sBase != null)
    {
      // Do the substitution

      MessageFormat mf = new MessageFormat(sBase);

      Object[] obs = new Object[4];
      obs[0] = cal.getShortName();
      obs[1] = ci.contact_name;
      obs[2] = ci.owner_name;
      obs[3] = sText;

      sb.append(mf.format(obs, new StringBuffer(64), null).toString());
    }

    return sb;
  }

  // Unique identifiers for the type of calendar we are displaying

  public int getObjectType()
  {
    return CalendarType;
  }

  public int getInstanceID()
  {
    return InstanceID;
  }
}
