/*
 * Writes, reads, changes and deletes business objects on an embedded Derby database that is
 * started once and shared by every test in the class. Each test fills public fields, calls
 * update() to write them and reads them back through the id constructors or static lookups, and
 * some check the stored rows directly with SQL counts. The tests use fixed ids such as calendar 1
 * and user 1 next to the rows they create, and not all of them delete what they wrote, so rows
 * from one test can remain while later tests run.
 */
package com.milator.cdaily.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.CircularReferenceException;
import com.MilaTor.db.SQLUpdateConflictException;
import com.milator.testsupport.DerbyTestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The business classes on a Derby database made from the shipped schema script, through
 * com.MilaTor.db.BaseDBBizObj and the connection pool.
 */
public class BusinessPersistenceTest
{
    /** a year two years ahead of the run date */
    private static final int YEAR = LocalDate.now().getYear() + 2;

    /**
     * Runs once before any test, so every test method works in the same database.
     */
    @BeforeClass
    public static void database() throws Exception
    {
        DerbyTestDatabase.start();
    }

    /**
     * Returns the first column of the first row as an int, which fits a count(*) query; the query
     * must return at least one row, since the result of rs.next() is not checked.
     */
    private static int count(String sql) throws Exception
    {
        try (Connection cn = DerbyTestDatabase.connect(); Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void calendarAndEventAreWrittenReadChangedAndDeleted() throws Exception
    {
        // A new calendar gets its key only on update(), when the generated identity is read back
        // into calendar_id.
        calendar c = new calendar();
        c.name = "Parish events";
        c.update();
        assertTrue("identity read back into the key", c.calendar_id > 0);

        // Loading by id and writing one changed field must keep the same id, so a fresh load by
        // that id shows the new short name.
        calendar read = new calendar(c.calendar_id);
        assertEquals("Parish events", read.name);
        read.short_name = "Parish";
        read.update();
        assertEquals("Parish", new calendar(c.calendar_id).short_name);

        calitem ci = new calitem();
        ci.calendar_id = c.calendar_id;
        ci.item_type_id = 1;
        ci.owner = 1;
        ci.privacy_opts = calitem.PRIVACY_OPTS_PRIVATE;
        ci.description = "Choir practice";
        // Starting and ending dates are the same day, giving a single-day event.
        ci.starting_date = new SaneDate(YEAR, 3, 4);
        ci.ending_date = new SaneDate(YEAR, 3, 4);
        ci.update();
        int id = ci.cal_item_id;
        assertTrue(id > 0);
        // SaneDate columns hold Julian day numbers
        assertEquals(1, count("select count(*) from calitem where cal_item_id=" + id + " and starting_date="
                + new SaneDate(YEAR, 3, 4).getJulianDate()));

        // A column that was never set, here location_id, must come back as null and not as 0.
        calitem loaded = new calitem(id);
        assertEquals("Choir practice", loaded.description);
        assertEquals(new SaneDate(YEAR, 3, 4), loaded.starting_date);
        assertNull("a nullable Integer column stays null", loaded.location_id);

        loaded.description = "Choir rehearsal";
        loaded.update();
        assertEquals("Choir rehearsal", new calitem(id).description);
        // The criteria use '?' placeholders that are bound in order from the Object array
        // (calendar id, then description) against the view vCalItem; exactly one row matches
        // because the description was just changed.
        assertEquals(1, calitem.getForCriteria(calitem.class, "vCalItem", "calendar_id=? AND description=?", null,
                new Object[] { Integer.valueOf(c.calendar_id), "Choir rehearsal" }).size());

        // delete returns the number of rows removed, and loading an id that is no longer there
        // leaves the key field at 0.
        assertEquals(1, calitem.delete(id));
        assertEquals(0, new calitem(id).cal_item_id);
        assertEquals(1, calendar.delete(c.calendar_id));
        assertEquals(0, new calendar(c.calendar_id).calendar_id);
    }

    @Test
    public void staleEventCopyIsNotWrittenOverNewerChange() throws Exception
    {
        calitem ci = new calitem();
        ci.calendar_id = 1;
        ci.item_type_id = 1;
        ci.privacy_opts = calitem.PRIVACY_OPTS_PRIVATE;
        ci.description = "Bake sale";
        ci.starting_date = new SaneDate(YEAR, 5, 1);
        ci.update();

        // Both copies are loaded from the same row and carry the same last-update stamp; the short
        // sleep lets the first update store a different stamp, so the second copy's stamp no
        // longer matches and its update must be refused.
        calitem first = new calitem(ci.cal_item_id);
        calitem second = new calitem(ci.cal_item_id);
        Thread.sleep(5);
        first.description = "Bake sale (hall)";
        first.update();
        second.description = "Bake sale (church)";
        try
        {
            second.update();
            fail("update over a newer change must fail");
        }
        catch (SQLUpdateConflictException expected)
        {
            // last_update (calitem.getTimeStampField) no longer matches
        }
        // The refused write leaves the first writer's text in the row.
        assertEquals("Bake sale (hall)", new calitem(ci.cal_item_id).description);
        calitem.delete(ci.cal_item_id);
    }

    @Test
    public void permissionGrantedToGroupShowsForItsMember() throws Exception
    {
        // Builds a group with one member and one user outside it, to check that a grant made to
        // the group reaches only its members.
        groups g = new groups();
        g.group_name = "Ushers";
        g.update();
        assertTrue(g.group_id > 0);

        User member = new User();
        member.user_name = "usher1";
        member.password = "DISABLED";
        member.enabled = 1;
        member.update();
        User other = new User();
        other.user_name = "visitor1";
        other.password = "DISABLED";
        other.enabled = 1;
        other.update();
        assertTrue(member.user_id > 0 && other.user_id != member.user_id);

        groupusers gu = new groupusers();
        gu.group_id = g.group_id;
        gu.user_id = member.user_id;
        gu.update();

        // Grants tok_View on instance 1 of object type 32768 to entity type 1 with the group's id;
        // the count query below shows that entity type 1 rows hold group ids.
        objectsecurity.addInstanceToken(32768, 1, 1, g.group_id, "tok_View");

        assertTrue(vobjectusers.checkPermission(member, 32768, 1, "tok_View"));
        // The user outside the group, and a token that was never granted, are both refused.
        assertFalse(vobjectusers.checkPermission(other, 32768, 1, "tok_View"));
        assertFalse(vobjectusers.checkPermission(member, 32768, 1, "tok_Edit"));
        assertEquals(1, objectsecurity.getIDsUserHasTokenFor(member.user_id, 32768, "tok_View").length);

        // the grant is written once: a second call finds it
        objectsecurity.addInstanceToken(32768, 1, 1, g.group_id, "tok_View");
        assertEquals(1, count("select count(*) from objectsecurity where entity_type=1 and entity_id=" + g.group_id));
    }

    @Test
    public void userMetaDataIsKeptUnderItsOwnKey() throws Exception
    {
        // UserMetaData says its key is auto-increment, but usermetadata has no identity column
        UserMetaData.setEntryContent(1, UserMetaData.MetaDataType.TOUR, "com.milator.cdaily.support.TourMetaData", "first");
        // A second write for the same user, type and key replaces the content: the later value is
        // read back and a single row remains.
        UserMetaData.setEntryContent(1, UserMetaData.MetaDataType.TOUR, "com.milator.cdaily.support.TourMetaData", "second");
        assertEquals("second", UserMetaData.getEntryContentObject(1, UserMetaData.MetaDataType.TOUR, "com.milator.cdaily.support.TourMetaData"));
        assertEquals(1, count("select count(*) from usermetadata where user_id=1 and metakey='com.milator.cdaily.support.TourMetaData'"));
    }

    @Test
    public void locationTreeIsExplodedAndLoopsAreRefused() throws Exception
    {
        // Builds the chain Campus, then Hall below it, then Stage below Hall.
        location top = new location();
        top.location_name = "Campus";
        top.update();
        location hall = new location();
        hall.location_name = "Hall";
        hall.parent_location = top.location_id;
        hall.update();
        location stage = new location();
        stage.location_name = "Stage";
        stage.parent_location = hall.location_id;
        stage.update();

        // The depth argument limits how many levels are followed: Integer.MAX_VALUE yields both
        // descendants, 1 yields only the direct child, and a location with no children yields an
        // empty set.
        assertEquals(new HashSet<location>(Arrays.asList(hall, stage)), top.explodeChildren(Integer.MAX_VALUE));
        assertEquals(Collections.singleton(hall), top.explodeChildren(1));
        assertTrue(stage.explodeChildren(Integer.MAX_VALUE).isEmpty());

        // Placing Campus below its own grandchild would close a loop; update() must throw an
        // SQLException whose cause is CircularReferenceException, and the stored row must keep a
        // null parent.
        top.parent_location = stage.location_id;
        try
        {
            top.update();
            fail("a location can't be below its own child");
        }
        catch (SQLException expected)
        {
            assertTrue(expected.getCause() instanceof CircularReferenceException);
        }
        assertNull(new location(top.location_id).parent_location);
    }

    @Test
    public void auditTextShowsChangedFieldsOnly() throws Exception
    {
        User u = new User();
        u.user_name = "sexton1";
        u.password = "DISABLED";
        u.update();

        // The edited copy is loaded from the stored row, so its old values are the ones read at
        // load time.
        User edited = new User(u.user_id);
        edited.user_name = "sexton2";
        edited.password = "changed";
        ResourceBundle rb = ResourceBundle.getBundle("fieldCaptions");
        // The password is in the excluded set, so only the user name change is reported, as one
        // string with a '-' line for the old value and a '+' line for the new one, each labelled
        // with the caption from fieldCaptions.
        List<String> diffs = edited.getObjectDifferences(Collections.singleton("password"), rb);
        assertEquals(Collections.singletonList("- User name: sexton1\n+ User name: sexton2\n"), diffs);
        assertTrue(edited.dumpObject(rb).contains("User name: sexton2\n"));
    }

    @Test
    public void futureChildLookupLeavesPastChildrenInPlace() throws Exception
    {
        // Creates a parent event on 1 February and two one-time child instances on 1 March and 1
        // September of the same year.
        calitem parent = new calitem();
        parent.calendar_id = 1;
        parent.item_type_id = 1;
        parent.privacy_opts = calitem.PRIVACY_OPTS_PRIVATE;
        parent.description = "Lenten series";
        parent.starting_date = new SaneDate(YEAR, 2, 1);
        parent.update();
        for (int month : new int[] { 3, 9 })
        {
            calitem child = new calitem();
            child.calendar_id = 1;
            child.item_type_id = 1;
            child.privacy_opts = calitem.PRIVACY_OPTS_PRIVATE;
            child.description = "Lenten talk " + month;
            child.starting_date = new SaneDate(YEAR, month, 1);
            child.rec_type = calitem.TYPE_ONETIME;
            child.parent_item = parent.cal_item_id;
            child.link_type = calitem.LINK_INSTANCE;
            child.update();
        }

        calitem loaded = new calitem(parent.cal_item_id);
        // From 1 June only the September child is still ahead, so the future lookup finds one; the
        // full child lookup afterwards still finds both, which shows the future lookup removes
        // nothing.
        assertEquals(1, loaded.getFutureChildItems(null, new SaneDate(YEAR, 6, 1)).size());
        assertEquals("past children stay in later lookups", 2, loaded.getChildItems(null).size());
    }
}
