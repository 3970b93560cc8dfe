package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a notification filter owned by a notificationuser. 
 *
 * 
 */
public class notificationfilter extends WebBizObj
{
    public int filter_id;

    public int n_user_id;

    public int searchfields;

    public int requirewords;

    public int filtersettype;

    public int includemerge;

    public int obj_type_id;
    
    public String wordlist;
    
    public String filtername;

    // the cache of the parent obj of this filter
    private notificationuser notificationUser = null;

    private Map customFieldCache = null;

    // labels for combo boxes and the like
    public static final String[] SEARCHFIELDS_LABELS = {"Unused", "TitleField", "AllFields"};
    
    public static final String[] REQUIREWORDS_LABELS = {"Unused", "AllKeyWords", "AnyKeyWords"};
    
    public static final String[] FILTERTYPE_LABELS = {"Unused", "KeyWordsOnly", "KeyWordsAndObjectSet"};

    // some constants
    public static final int SEARCH_TITLE = 1;
    public static final int SEARCH_ALL = 2;

    public static final int REQUIRE_ALL = 1;
    public static final int REQUIRE_ANY = 2;

    public static final int FILTERTYPE_KEYWORDS = 1;
    public static final int FILTERTYPE_KEYWORDS_AND_SET = 2;

    public notificationfilter()
    {
    }

    public notificationfilter(ResultSet rs)
    {
        super(rs);
    }

    /**
     * @param aFilterID
     *            is the unique id that represents the notificationfilter table entry for this
     *            object
     */
    public notificationfilter(int aFilterID)
    {

        super(cRecSource, "filter_id=" + aFilterID);
    }

    public void setCustomFieldsCache(Map customFieldsCache)
    {
        customFieldCache = customFieldsCache;
    }

    private boolean searchTextFields(calitem item, notificationuser nu, Locale locale)
    {
        // parse search text into words
        StringTokenizer st = new StringTokenizer(wordlist.toLowerCase(locale));
        String[] words = new String[st.countTokens()];
        int wc = 0;
        while (st.hasMoreElements())
        {
            words[wc++] = (String) st.nextElement();
        }

        // collect the text fields of the item to search in
        MHBuffer sb = new MHBuffer(1024);
        sb.append(item.description);
        if (searchfields == 2)
        {
            if (item.long_description != null)
                sb.append(' ').append(item.long_description);
            if (item.contact_name != null)
                sb.append(' ').append(item.contact_name);
            if (item.contact_info != null)
                sb.append(' ').append(item.contact_info);
            if (customFieldCache != null)
            {
                List fieldsList = XMLInputTab.getPublishedFields(item.calendar_id,(nu.user_id==null), customFieldCache) ;
                Properties p = item.getXMLTabData();
                for (int i = 0; p != null && p.size() > 0 && i < fieldsList.size(); i++)
                {
                    String value = p.getProperty((String) fieldsList.get(i));
                    if (value != null)
                        sb.append(' ').append(value);
                }
            }
        }
 
        // indexOf is case sensitive, so do this:
        sb.toLowerCase(locale);
 
        int count=0;
        for (int i = 0; i < words.length; i++)
        {
            if (sb.indexOf(words[i])>=0) {
                count++;
                if (requirewords == REQUIRE_ANY) break;
            } else {
                if (requirewords == REQUIRE_ALL) break;
                
            }
        }
        return requirewords==REQUIRE_ALL?(count == words.length):(count>0);
    }

    /**
     * gets the notificationfilters owner notificationuser obj.
     * 
     * @return the notificationuser object for this filter
     */
    public notificationuser getNUser()
    {
        if (notificationUser == null)
        {
            notificationUser = new notificationuser(n_user_id);
        }

        return notificationUser;
    }

    /**
     * Executes logic to determine if filter wants item; reads from database, so don't use in
     * performance critical areas of code.
     * 
     * @param item
     *            calitem is the calendar item to test (filter)
     * @param nu
     *            notificationuser is the owner of this notificationfilter
     * @return true if the notificationuser wants the item notification, false if not
     */
    public boolean checkItemForHit(calitem item, notificationuser nu)
    {

        // TODO: the code in this method is NOT EFFICIENT - needs to be cached so we don't read the
        // DB so much in here

        if (!nu.userCanSeeThis(item, filtersettype == FILTERTYPE_KEYWORDS ? true : obj_type_id != 32768 ? true
                : (includemerge != 0)))
        {
            return false;
        }
 
        // default for a filter with no terms in word list is to match all notifications that got to
        // this point
 
        boolean rc = (wordlist == null || wordlist.length() == 0);

        if (!rc)
            rc = searchTextFields(item, nu, nu.getLocale());
 
        /* if here, we have a wordlist only match. */
        if (rc && filtersettype == FILTERTYPE_KEYWORDS_AND_SET)
        {
            /*
             * see if item is in calendar set/type of objects
             */
            Map<Integer, notificationfilterset> filterSetItems = getFilterSetItems();

            if (!filterSetItems.isEmpty())
            {
 
                // we have a filter set. We might have a hit now...
                boolean hit = false;

                switch (obj_type_id)
                {
                case 32768:
                    hit = filterSetItems.containsKey(item.calendar_id);
                    if (!hit && includemerge != 0 )
                    {
                        if (item.privacy_opts == 1 || item.privacy_opts == 2 || item.privacy_opts == 4)
                        {
                            break;
                        }
                        if (WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP))
                        {
                            Iterator it = item.getRollups().iterator();
                            while (it.hasNext())
                            {
                                if (filterSetItems.containsKey(((calitemcalendar) it.next()).calendar_id))
                                {
                                    hit = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            hit = calcalendar.isChildInSetOfParents(item.calendar_id, filterSetItems.keySet());
                        }
                    }
                    break;
                case 32770:
                case 32771:
                    Vector<calitemresource> itemTypes = item.getResources();
                    if (!itemTypes.isEmpty())
                    {
                        // check rooms
                        for (int i=0, count=itemTypes.size(); !hit && i<count; i++)
                        {
                            calitemresource iSource = (calitemresource)itemTypes.elementAt(i);
                            if (obj_type_id == 32771)
                            {
                                hit = filterSetItems.containsKey(iSource.resource_id);
                            } else {
                                hit = filterSetItems.containsKey(iSource.resource_type_id);
                            }
                        }
                    }
                    break;
                case 32772:
                    hit = filterSetItems.containsKey(item.item_type_id);
                    break;
                case 32773:
                    hit = filterSetItems.containsKey(item.owner);
                    break;
                case 32774:
                    {
                        Vector v = (new User(item.owner)).getUserGroups();
                        Iterator it = filterSetItems.keySet().iterator();
                        while (!hit && it.hasNext())
                        {
                            int group_id = ((Integer) it.next()).intValue();
                            for (Iterator it2 = v.iterator(); it2.hasNext();)
                            {
                                groupusers g = (groupusers) it2.next();
                                if (g.group_id == group_id)
                                {
                                    hit = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 32780:
                    hit = filterSetItems.containsKey(item.cal_item_id);
                    if (item.parent_item!=0) {
                    	hit |= filterSetItems.containsKey(item.parent_item);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unhandled object type id in checkItemForHit()!");
                }
                rc &= hit;
            }
        }

        return rc;
    }

    /**
     * blow away all notificationfilters that are of the set type but are now empty.
     */
    public static void purge()
    {
        MHdbConn dbConn = getDBConn();
        try
        {
            Statement stmt = dbConn.cn.createStatement();
            String sql = "delete from notificationfilter where filtersettype=" + FILTERTYPE_KEYWORDS_AND_SET
                    + " and filter_id not in (select filter_id from notificationfilterset)";
            stmt.executeUpdate(sql);
            stmt.close();
        }
        catch (SQLException sqle)
        {
            WebApp.log("purging notificationfilters", sqle);
        }
        finally
        {
            dbConn.freeConnection();
        }
    }

    public boolean update() throws SQLException
    {
        /*
         * an existing filter whose object type has been changed loses its old set entries
         */
        boolean typeChanged = (filter_id > 0) ? true : false;
        try
        {
            typeChanged &= isFieldModified("obj_type_id");
        }
        catch (NoSuchFieldException snh)
        {
            WebApp.log("IMPOSSIBLE EXCEPTION!", snh);
        }
        catch (IllegalAccessException iae)
        {
            // we're not any warmer...
        }

        if (StringUtil.isEmpty(filtername)) {
        	filtername = "Filter " + filter_id;
        }
        
        super.update();

        if (typeChanged)
        {
            notificationfilterset.deleteSetForFilter(filter_id);
        }

        return true;
    }

    // static methods for this object
    /**
     * get all notificationfilters objects whose owner is n_user_id.
     * 
     * @param n_user_id
     * @return if no filters, returns empty Vector of notificationfilter objects.
     * 
     * 
     */
    public static Vector getItemsByNUser(int n_user_id)
    {
        String where = "n_user_id=" + n_user_id;

        return getForCriteria(notificationfilter.class, cRecSource, where, "filtername", null);
    }

    public static notificationfilter getFilterForEvent(int n_user_id, int event_id)
    {
    	
    	StringBuilder s = new StringBuilder();
    	s.append("n_user_id=").append(n_user_id).append(" AND ");
    	s.append("obj_type_id=").append(32780).append(" AND ");
    	s.append("filter_id in (select filter_id from notificationfilterset where ");
    	s.append("obj_type_id=").append(32780).append(" AND ");
    	s.append("obj_id=").append(event_id).append(')');
    	
        Vector v = getForCriteria(notificationfilter.class, cRecSource, s.toString(),null,null);
        return (v.isEmpty() ? null : (notificationfilter) v.elementAt(0));
    }

    /**
     * Returns all notificationfilters property or set criteria that reference a notificationuser or
     * notificationfilter avoiding duplicates.
     */
    public static Vector getItemsReferencingNUser(int aNUserID)
    {
        Set s = new HashSet();

        StringBuffer sb = new StringBuffer(512);
        sb.append("exists (select * from notification_others");
        sb.append(" WHERE ");
        sb.append("n_user_id=");
        sb.append(cRecSource).append('.');
        sb.append("n_user_id").append(" AND ");
        
        sb.append("type_id=").append(32778).append(" AND ");
        sb.append("entry_id=").append(cRecSource).append('.');
        sb.append("filter_id").append(" AND ");

        sb.append("entity_type=").append(32779).append(" AND ");
        sb.append("entity_id=").append(aNUserID).append(')');

        Vector v = getForCriteria(notificationfilter.class, cRecSource, sb.toString() , null, null);
        s.addAll(v);
        
        notificationuser nu = new notificationuser(aNUserID);
        // if a user, reference via others table as user_object_type or group_object_type
        if (nu.user_id != null)
        {
            sb.setLength(0);
            sb.append("exists (select * from notification_others");
            sb.append(" WHERE ");
            sb.append("n_user_id=");
            sb.append(cRecSource).append('.');
            sb.append("n_user_id").append(" AND ");
            
            sb.append("type_id=").append(32778).append(" AND ");
            sb.append("entry_id=").append(cRecSource).append('.');
            sb.append("filter_id").append(" AND ");

            sb.append("entity_type=").append(32773);
            sb.append(" AND ");
            sb.append("entity_id=").append(nu.user_id.intValue()).append(')');
            
            v = getForCriteria(notificationfilter.class, cRecSource, sb.toString() , null, null);
            s.addAll(v);

            sb.setLength(0);
            sb.append("exists (select * from notification_others");
            sb.append(" WHERE ");
            sb.append("n_user_id=");
            sb.append(cRecSource).append('.');
            sb.append("n_user_id").append(" AND ");
            
            sb.append("type_id=").append(32778).append(" AND ");
            sb.append("entry_id=").append(cRecSource).append('.');
            sb.append("filter_id").append(" AND ");

            sb.append("entity_type=").append(32774);
            sb.append(" AND ");
            sb.append("entity_id").append(" in (select group_id from ");
            sb.append("groupusers").append(" where ");
            sb.append("user_id=").append(nu.user_id.intValue()).append("))");

            v = getForCriteria(notificationfilter.class, cRecSource, sb.toString() , null, null);
            s.addAll(v);

        }

        return new Vector(s);
    }

    public String toString()
    {
        final MHdbConn dbConn = getDBConn();
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder(1024);

        sb.append("Filter Name: ").append(filtername).append("\r\n");
        sb.append("Filter ID: ").append(filter_id).append("\r\n");
        sb.append("N_User ID: ").append(n_user_id).append("\r\n");
        sb.append("Search Fields: ").append(SEARCHFIELDS_LABELS[searchfields]).append("\r\n");
        sb.append("Require Type: ").append(REQUIREWORDS_LABELS[requirewords]).append("\r\n");
        sb.append("Search Words: ").append(wordlist).append("\r\n");
        sb.append("Filter Type: ").append(FILTERTYPE_LABELS[filtersettype]).append("\r\n");

        if (filtersettype == FILTERTYPE_KEYWORDS_AND_SET)
        {
            objecttypes ot = objecttypes.getByTypeID(obj_type_id);
            sb.append("Set Type: ").append(ot.type_name).append("\r\n");
            if (obj_type_id == 32768)
            {
                sb.append("Include Merge: ").append(includemerge).append("\r\n");
            }
            sb.append("Set Entries: ");
            try
            {
                Statement stmt = dbConn.cn.createStatement();
                String displayField = objecttypes.getTypeNameField(obj_type_id);
                rs = stmt.executeQuery("select " + displayField + " from " + ot.table_name.toLowerCase() + " where " +
                                        ot.field_name + " in (select obj_id from notificationfilterset where filter_id=" 
                                        + filter_id +") order by " + displayField);

                while (rs.next())
                {
                    sb.append(rs.getString(1));
                    sb.append(", ");
                }
                sb.setLength(sb.length() - 2);
                sb.append("\r\n");
                rs.close();
                stmt.close();
            }
            catch (SQLException sqle)
            {
                WebApp.log("toString()", sqle);
            }
        }

        String eName = null;
        Vector v = notificationothers.getItemsForEntry(n_user_id, 32778, filter_id);
        for (Iterator it = v.iterator(); it.hasNext();)
        {
            notificationothers other = (notificationothers) it.next();
            sb.append("Other Receiving Notification: ID=").append(other.entity_id);
            switch (other.entity_type)
            {
            case 32773:
                User user = new User(other.entity_id);
                sb.append(" User=").append(user.getObjectDescription());
                break;
            case 32774:
                groups group = new groups(other.entity_id);
                sb.append(" Group=").append(group.group_name);
                break;
            case 32779:
                notificationuser guest = new notificationuser(other.entity_id);
                sb.append(" Guest User=").append(guest.email_address);
                break;
            default:
                eName = "Unhandled NotificationOthers.entity_type. Value=" + other.entity_type + " ID=" + other.entity_id;
                sb.append(eName);
            }
            sb.append("\r\n");
        }
        dbConn.freeConnection();
        return sb.toString();
    }

    /**
     * If the event_id points to an invite of a notificationuser, the notificationuser filter for
     * that invite is returned else return null.
     * 
     * @param cal_item_id
     *            the ID of the event to check
     * 
     * @param n_user_id
     *            the n_user_id (person) to check for
     * 
     * @return a notificationfilter represent the invite or null if no invite exists
     */
    public static notificationfilter getInviteForEvent(int cal_item_id, int n_user_id)
    {
        notificationfilter nf = null;

        StringBuilder sb = new StringBuilder();
        sb.append("n_user_id=").append(n_user_id).append(" AND ");
        sb.append("filtersettype=").append(FILTERTYPE_KEYWORDS_AND_SET).append(" AND ");
        sb.append("obj_type_id=").append(32780).append(" AND ");
        sb.append("exists (select * from notificationfilterset where ");
        sb.append("filter_id=").append(cRecSource).append('.').append("filter_id").append(" AND ");
        sb.append("obj_type_id=").append(32780).append(" and "); 
        sb.append("obj_id=").append(cal_item_id).append(')');
        
        Vector v = notificationfilter.getForCriteria(notificationfilter.class, notificationfilter.cRecSource, sb.toString(), null, null);
        if (v.size() == 1)
        {
            nf = (notificationfilter) v.elementAt(0);
        }
                
        return nf;
    }
    
    /**
     * @return a Map of the notificationfilterset items of this filter for its obj_type_id,
     *         keyed by obj_id.
     */
    public Map<Integer, notificationfilterset> getFilterSetItems()
    {
        return notificationfilterset.getItemsForFilter(filter_id, obj_type_id);
    }

    /**
     * deletes a filter and all other notificationusers referencing this object. Works in both Sets
     * and No Set mode.
     * 
     * @param filter_id
     * @return row count of filters found, 0 is returned if no rows were deleted.
     * 
     * 
     */
    public static int delete(int filter_id) throws SQLException
    {
        /* make sure we remove any other referrers to this filter */
        notificationothers.deleteFilter(filter_id);
        return deleteForCriteria(notificationfilter.class, cRecSource, "filter_id=" + filter_id, null);
    }

    /**
     * @return All WebApp defined notificationfilters.
     */
    public static Vector getItems()
    {
        return getForCriteria(notificationfilter.class, cRecSource, null, "filtername", null); 
    }

    public String getRecSource() { return cRecSource;}
    
    public ResultSetMetaData getMetaData() { return rsmd;}

    public String[] getKeys() { return aKeys;}

    public boolean isKeyAutoIncrement() { return bKeyIsAutoIncrement;}

    private static final boolean bKeyIsAutoIncrement = true;
    
    private static final String cRecSource="notificationfilter";
    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = {"filter_id"};

    /* metadata for class */
    static
    {
        rsmd = readMetaData(notificationfilter.class, cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }
}
