/*
 * Feeds RSS documents built in memory to RSSImporter, then checks the events it writes into a
 * newly created calendar in the Derby test database. Class setup starts the database and sets a
 * licence count. When WebApp has no servlet context yet, setup also installs a proxy context that
 * serves files from the web source folder. Each test makes its own calendar and an importer whose
 * settings map feed elements to event columns. It runs importStream on the feed and reads the
 * calendar's events back through getForCriteria.
 */
package com.milator.cdaily.support.importing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.WebApp;
import com.milator.testsupport.DerbyTestDatabase;
import com.milator.testsupport.TestDates;
import com.milator.testsupport.TestWebApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Importing an RSS feed into a calendar (Import.html and the periodic import): each item becomes
 * an event through the field mapping the import wizard saves.
 */
public class RSSImporterTest
{
    /** a year ahead of the run date with 2026's weekdays: the feed's dates are its */
    private static final int Y = TestDates.yearLike(2026);

    @BeforeClass
    public static void database() throws Exception
    {
        DerbyTestDatabase.start();
        // the licence size of the shipped WEB-INF/configuration.properties (demo mode)
        WebApp.setProperty("LicensedCalendars", "10");
        // Installed only when none is set, so a context already held by WebApp is kept.
        if (WebApp.getServletContext() == null)
            WebApp.setServletContext(webContent());
    }

    /**
     * The events' safety check reads web content (WEB-INF/misc/spam_keywords.txt) through the servlet
     * context, as the importer runs inside the web application: a context over the web content folder.
     */
    private static ServletContext webContent()
    {
        // Resource paths such as /WEB-INF/misc/spam_keywords.txt are joined onto this absolute
        // folder; java.io.File treats the leading slash as a separator, so the result stays under
        // it.
        final File root = new File(TestWebApp.WEBAPP_SOURCE.getAbsolutePath());
        // Attributes live in a map the proxy closes over, so a value set during an import can be
        // read back later.
        final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, args) -> {
                    // Dispatches on the method name alone; parameter types are not checked.
                    switch (method.getName())
                    {
                        case "getRealPath":
                            return new File(root, (String) args[0]).getPath();
                        case "getResourceAsStream":
                            File f = new File(root, (String) args[0]);
                            // A missing file gives null.
                            return f.isFile() ? new FileInputStream(f) : null;
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        // hashCode and equals go by identity, so the proxy works as a hash key;
                        // every other method returns null.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
    }

    /**
     * The description arrives escaped and is expected back unescaped as long_description; a null
     * pubDate leaves out the element.
     */
    private static String item(String title, String guid, String pubDate)
    {
        return "<item><title>" + title + "</title><guid>" + guid + "</guid>"
                + (pubDate == null ? "" : "<pubDate>" + pubDate + "</pubDate>")
                + "<description>&lt;b&gt;All welcome&lt;/b&gt;</description></item>";
    }

    private static String feed(String... items)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Parish</title>"
                + String.join("", items) + "</channel></rss>";
    }

    /** an importer for a new calendar, with the mapping the wizard saves for RSS */
    private static RSSImporter importer(calendar cal)
    {
        RSSImporter im = new RSSImporter();
        // Imports run as user id 1 into the given calendar.
        im.setUser(new User(1));
        im.setCalendar(cal.calendar_id);
        Properties p = new Properties();
        p.setProperty("item_type_id", "1");
        // Used for an item's end: the 18:00 GMT item ends at 19:30.
        p.setProperty("DefaultDuration", "90");
        // Each pair is a feed element and an event column; pair i becomes Field<i>Column and
        // Field<i>Name, and MappedFieldCount 4 says how many pairs to read.
        String[][] mapping = {{"title", "description"}, {"pubDate", "eventstart"},
            {"description", "long_description"}, {"guid", "itemguid"}};
        for (int i = 0; i < mapping.length; i++)
        {
            p.setProperty("Field" + i + "Column", mapping[i][0]);
            p.setProperty("Field" + i + "Name", mapping[i][1]);
        }
        p.setProperty("MappedFieldCount", Integer.toString(mapping.length));
        im.setImportSettings(p);
        return im;
    }

    private static calendar newCalendar(String name) throws Exception
    {
        calendar cal = new calendar();
        cal.name = name;
        cal.default_type = 1;
        // After update, calendar_id identifies the stored calendar used by the importer and by the
        // queries.
        cal.update();
        return cal;
    }

    private static int run(RSSImporter im, String rss) throws Exception
    {
        // importStream returns how many items it imported.
        return im.importStream(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void twoItemsBecomeTwoEventsAndReadingAgainUpdatesThem() throws Exception
    {
        calendar cal = newCalendar("Feed events");
        String rss = feed(item("Choir practice", "urn:parish:1", "Wed, 04 Mar " + Y + " 18:00:00 GMT"),
                item("Bake sale", "urn:parish:2", "Sat, 07 Mar " + Y + " 09:30:00 +0100"));

        RSSImporter im = importer(cal); // reading the time zone data makes an importer slow to set up
        assertEquals(2, run(im, rss));

        // Ordered by description, so Bake sale comes before Choir practice.
        List<calitem> events = calitem.getForCriteria(calitem.class, "vCalItem", "calendar_id=?", "description",
                new Object[] {Integer.valueOf(cal.calendar_id)});
        assertEquals(2, events.size());
        calitem bake = events.get(0);
        calitem choir = events.get(1);
        assertEquals("Choir practice", choir.description);
        assertEquals("<b>All welcome</b>", choir.long_description);
        // the moment of pubDate, in whatever zone the importer works in, and the default duration after it
        assertEquals(Instant.parse(Y + "-03-04T18:00:00Z").toEpochMilli(), choir.getStartTimeGMT(choir.starting_date));
        assertEquals(Instant.parse(Y + "-03-04T19:30:00Z").toEpochMilli(), choir.getEndTimeGMT(choir.starting_date));
        // +0100 is an offset: 09:30 there is 08:30 UTC.
        assertEquals(Instant.parse(Y + "-03-07T08:30:00Z").toEpochMilli(), bake.getStartTimeGMT(bake.starting_date));

        // the same feed read again (the periodic import) updates the events found by their guid
        assertEquals(2, run(im, rss.replace("Bake sale", "Bake sale (hall)")));
        events = calitem.getForCriteria(calitem.class, "vCalItem", "calendar_id=?", "description",
                new Object[] {Integer.valueOf(cal.calendar_id)});
        assertEquals(2, events.size());
        assertEquals("Bake sale (hall)", events.get(0).description);
    }

    @Test
    public void itemWithoutDateIsRefused() throws Exception
    {
        calendar cal = newCalendar("Undated feed");
        RSSImporter im = importer(cal);

        // Only the dated item counts toward the result.
        assertEquals(1, run(im, feed(item("Choir practice", "urn:undated:1", "Wed, 04 Mar " + Y + " 18:00:00 GMT"),
                item("Someday", "urn:undated:2", null))));

        assertEquals(1, calitem.getForCriteria(calitem.class, "vCalItem", "calendar_id=?", null,
                new Object[] {Integer.valueOf(cal.calendar_id)}).size());
        // The expected message is the default locale's NoDatesFound caption, then a newline and
        // the refused item's title.
        String noDates = ResourceBundle.getBundle("captions", Locale.getDefault()).getString("NoDatesFound");
        assertTrue(im.getMessages(), im.getMessages().contains(noDates + "\nSomeday"));
    }
}
