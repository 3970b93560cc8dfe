/*
 * Renders the planner view of one resource for one week and checks the HTML. The test creates a
 * calendar with creator permissions for user 1, a resource type and a resource, then books three
 * events on that resource: two overlapping ones on the Wednesday and one in the following week. A
 * Planner configured with the date range, whole days, the user and the resource goes with a
 * CalendarItemFormatter into PlannerRenderer, whose output and reported width and candidate events
 * are checked.
 */
package com.milator.cdaily.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.MilaTor.dates.SaneDate;
import com.milator.cdaily.support.CalendarItemFormatter;
import com.milator.cdaily.support.WebApp;
import com.milator.testsupport.DerbyTestDatabase;
import com.milator.testsupport.TestDates;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The planner view (ViewPlanner) of one resource for a week: its booked events are laid out
 * in the resource's row by day and time, overlapping ones on separate lines.
 */
public class PlannerRendererTest
{
    @BeforeClass
    public static void database() throws Exception
    {
        DerbyTestDatabase.start();
    }

    /**
     * Saves an approved single-day event in the given calendar with start and end times, attaching
     * the resource before update() so the booking is written together with the event.
     */
    private static calitem book(calendar cal, resource res, String description, SaneDate day, String start, String end)
            throws Exception
    {
        calitem ci = new calitem(cal);
        ci.item_type_id = 1;
        ci.owner = 1;
        ci.approved = 1;
        ci.description = description;
        ci.starting_date = day;
        ci.ending_date = day;
        ci.starting_time = start;
        ci.ending_time = end;
        ci.addResource(res.resource_id, 1);
        ci.update();
        return ci;
    }

    @Test
    public void bookedEventsOfTheWeekAreShownInTheResourceRow() throws Exception
    {
        User admin = new User(1);
        calendar cal = new calendar();
        cal.name = "Rooms";
        cal.default_type = 1;
        cal.update();
        // Gives user 1 the creator's permissions on the new calendar.
        objectsecurity.setCreatorDefaultPermissions(32768, cal.calendar_id, admin);

        resourcetype rt = new resourcetype();
        rt.type_description = "Rooms";
        rt.update();
        resource hall = new resource();
        hall.resource_type_id = rt.resource_type_id;
        hall.resource_name = "Parish hall";
        hall.update();

        // Monday 2 March to Sunday 8 March of a year ahead with 2026's weekdays
        int y = TestDates.yearLike(2026);
        SaneDate monday = new SaneDate(y, 3, 2);
        SaneDate sunday = new SaneDate(y, 3, 8);
        book(cal, hall, "Choir practice", new SaneDate(y, 3, 4), "12:00", "18:00");
        book(cal, hall, "Flower arranging", new SaneDate(y, 3, 4), "14:00", "15:00");
        book(cal, hall, "Next week's fair", new SaneDate(y, 3, 10), "12:00", "18:00");

        // The planner needs its range, hours, user, the object type and id of the resource, and a
        // formatter before it is rendered.
        Planner planner = new Planner();
        planner.setTimeZone(WebApp.getTimeZone());
        planner.setLocale(Locale.US);
        planner.setDateRange(monday, sunday);
        planner.setPlannerStartEndTime(0, 0); // whole days
        planner.setUser(admin);
        planner.setTypeAndObject(32771, hall.resource_id);
        CalendarItemFormatter cif = new CalendarItemFormatter(32771, hall.resource_id, admin);
        cif.setResourceBundle(ResourceBundle.getBundle("captions", Locale.US));
        cif.setLocale(Locale.US);
        planner.setFormatter(cif);

        Map<String, String[]> request = new HashMap<String, String[]>();
        request.put("PaperSize", new String[] {"0"}); // letter, landscape: 960 pixels, 768 for the days
        PlannerRenderer pr = new PlannerRenderer(planner, request);
        String html = pr.renderPlanner();

        // Only the two Wednesday events fall between Monday and Sunday; the 10 March booking is
        // outside the range and does not appear.
        assertEquals(960, pr.getWidth());
        assertTrue(html.contains(">Parish hall</TH>"));
        assertEquals(2, pr.getCandidateEvents().size());
        assertFalse(html.contains("Next week's fair"));
        // Wednesday noon to six: from 2.5/7 to 2.75/7 of the 768 pixels
        assertTrue(html, html.contains("left: 274px; top: 0px; width: 28px;"));
        // The asserted pixels trace out as follows: 768·2.5/7 ≈ 274.3 gives left 274 and
        // 768·2.75/7 ≈ 301.7 gives a right edge at 302, so the width is 28; the one-hour slot from
        // two to three is 768/7/24 ≈ 4.6 pixels, shown as 5.
        int choir = html.indexOf("Choir practice");
        assertTrue(choir > html.indexOf("Parish hall"));
        // the overlapping event goes on the next line of the row
        assertTrue(html, html.contains("top: 20px; width: 5px;"));
        assertTrue(html.indexOf("Flower arranging") > choir);
    }
}
