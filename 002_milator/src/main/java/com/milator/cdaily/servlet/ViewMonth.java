package com.milator.cdaily.servlet;

import com.MilaTor.dates.SaneDate;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;

import java.util.Vector;

/**
 * Displays a month calendar with banners: an event that spans several days is drawn as one banner
 * across its days of each week row it touches, and today's cell has the current-day colour.
 *
 */
@SuppressWarnings(
{"unchecked"})
public class ViewMonth extends ViewNonBannerMonth
{
    /** @return the class of today's cell: MHVCCurrentDayCell, coloured rather than bordered */
    protected String getTodayClass()
    {
        return "CurrentDay";
    }

    /** Takes the events that span several days out of the day cells of the week row and draws each
     * as one banner across its days of the row, a row a banner.
     * @return the banner rows
     */
    protected String getWeekBanners(Vector[] dayVector, int first, SaneDate rowStart, int month, int cols,
            CalendarItemFormatter formatter, boolean bShowStop, String[] cssStyles)
    {
        boolean bAllCells = WebApp.getBooleanProperty("UseAllCellsInMonth", false);
        StringBuffer b = new StringBuffer();
        SaneDate day = (SaneDate) rowStart.clone();
        for (int c = 0; c < cols; c++, day.add(1))
        {
            // the days off the month show no events
            int shown = bAllCells ? cols : Math.min(cols, c + day.daysPerMonth() - day.getDay() + 1);
            for (int k = 0; (day.getMonth() == month || bAllCells) && k < dayVector[first + c].size();)
            {
                calitem it = (calitem) dayVector[first + c].elementAt(k);
                if (it.rec_type == calitem.TYPE_ONETIME ? it.ending_date.getJulianDate() == it.starting_date.getJulianDate()
                        : it.duration <= 1)
                {
                    k++;
                    continue;
                }
                dayVector[first + c].removeElementAt(k);
                int n = 1;
                while (c + n < shown && dayVector[first + c + n].removeElement(it))
                {
                    n++;
                }
                b.append("<TR Class=MHVCBannerRow>");
                if (c > 0)
                {
                    b.append("<TD COLSPAN=").append(c).append("></TD>");
                }
                b.append("<TD COLSPAN=").append(n).append(" Class=MHVCBanner>");
                Vector one = new Vector(1);
                one.addElement(it);
                buildDayCell(formatter, bShowStop, day, one, cssStyles, b);
                b.append("</TD>");
                if (c + n < cols)
                {
                    b.append("<TD COLSPAN=").append(cols - c - n).append("></TD>");
                }
                b.append("</TR>\n");
            }
        }
        return b.toString();
    }
}
