package com.milator.cdaily.support;

import com.MilaTor.string.StringUtil;
import com.MilaTor.util.ArrayUtils;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.servlet.CalDisplayServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class accepts a collection of Calendar Items to process and allows
 * addItionalFilters that it extracts from the HTTP Request to be
 * applied to determine which items to exclude and which to allow.
 * 
 */
public class CalItemFilter
    {
    // we have a non trivial set of ways that we filter out item types.
    // this is the local class that remembers everything we need to filter.
    private static class FilterSet
            implements Comparable<FilterSet>
        {
        public final int itemType;
        public boolean invert;
        public int[] ids;
        
        public FilterSet(int itemType)
            {
            this.itemType = itemType;
            }
        public void setIDs(Collection<Integer> theIDs)
            {
            if (theIDs.isEmpty()) 
                return;
            
            if (this.ids == null)
                {
                this.ids = ArrayUtils.toIntArray(theIDs);
                }
            else
                {
                this.ids = ArrayUtils.concat(this.ids, 
                        ArrayUtils.toIntArray(theIDs));
                }
            
            Arrays.sort(ids);
            }
        public boolean isEmpty() 
            {return ids == null || ids.length == 0;}
        
        // This is a local routine that lets us figure out the order things
        // need to be processed from the set of items that need processing.
        private static int getPriority(FilterSet fs)
            {
            final int [] values = {32768,  // calendar
                                   32772,  // item type
                                   32771,  // resource
                                   32770,  // resource type
                                   32784}; // location
            
            for (int i = 0; i < values.length; i++)
                {
                if (fs.itemType == values[i])
                    return i;
                }
            
            return Integer.MAX_VALUE;
            }

        @Override
        public int compareTo(CalItemFilter.FilterSet o)
            {
            if (this.itemType == o.itemType)
                return 0;
            int pri = getPriority(this);
            int pri2 = getPriority(o);

            return Integer.compare(pri, pri2);
            }
        }
    
    
    private int userID;
    private Collection<FilterSet> filters;
    private final static boolean DEBUG = false;
    
    /** 
     * Creates a CalItemFilter object that is capable of applying additional
     * filters extracted from the HTTP Request to the Calendar Items.
     * 
     * @param request The HTTP Request object to extract additional filters from
     * @param userID the user id of the user making the request
     */
    public CalItemFilter(HttpServletRequest request, int userID)
        {
        this.filters = this.getAdditionalFilters(request, userID);
        }
    
    
    private Collection<FilterSet> getAdditionalFilters(HttpServletRequest request, int userID)
        {
        boolean skipFirst = (request.getAttribute("SkipFirstFilter") != null);
        
        int index = 0;
        Enumeration<String> enames = request.getParameterNames();
        Map<Integer, FilterSet> filters = new HashMap<>(64);
        Map<Integer, int[]> perms = new HashMap<>();
        Integer objtype = null;
        while (enames.hasMoreElements())
            {
            String key = enames.nextElement();
            if ("from_search".equals(key))
                {
                String s = request.getParameter("from_search");
                if ("1".equals(s))
                    return Collections.emptyList();
                }

            objtype = candidatetokens.getTypeID(key);
            
            if (objtype.intValue() == -1)
                objtype = candidatetokens.getTypeIDForPlural(key);
            
            // we got one.
            if (objtype.intValue() != -1)
                {
                // when SkipFirstFilter is set, the first filter parameter
                // is ignored; any later ones are still acted on.
                
                if (index++ == 0 && skipFirst)
                    continue;
                
                if (!filters.containsKey(objtype))
                    {
                    filters.put(objtype, new FilterSet(objtype.intValue()));
                    perms.put(objtype, 
                              objectsecurity.getIDsUserHasTokenFor(userID, 
                                               objtype.intValue(), 
                                               "tok_View"));
                    }
                
                FilterSet fs = filters.get(objtype);
                int[] perm = perms.get(objtype);

                // location filters are not checked against permissions
                if (objtype.intValue() == 32784)
                    perm = null;

                String [] vals = request.getParameterValues(key);
                List<Integer> lsVals = new ArrayList<>();
                
                // we accept both comma seperated and multiple parameters
                for (String val : vals)
                    {
                    for (int v : StringUtil.crackIntList(val))
                        {
                        if (v < 0 && v != Integer.MIN_VALUE)
                            {
                            v = v * -1;
                            fs.invert = true;
                            }
                        
                        if (!(perm != null && Arrays.binarySearch(perm, v) < 0) ||
                            v == Integer.MIN_VALUE)
                            {
                            if (v != 0)
                                lsVals.add(v);
                            }
                        
                        }
                    }

                fs.setIDs(lsVals);
                }
            }
        
        // drop empty filter sets and those holding the Integer.MIN_VALUE marker.
        Iterator<Map.Entry<Integer, FilterSet>> iter = filters.entrySet().iterator();
        while (iter.hasNext())
            {
            FilterSet fs = iter.next().getValue();
            if (fs.isEmpty() || fs.ids[0] == Integer.MIN_VALUE)
                iter.remove();
            }

        // for a GET without an item type filter, fall back to the event
        // type cookie if the user has that preference set.
        if (!filters.containsKey(32772) &&
                "GET".equals(request.getMethod()))
            {
            HttpSession session = request.getSession(false);
            User u = null;
            
            if (session != null)
                u = (User) session.getAttribute("oUser");
            
            if (u == null)
                u = new User(userID);
            
            if (u.isPrefSet(524288))
                {
                Set<Integer> etypes = CalDisplayServlet.getEventTypeCookieSet(request);
                if (!etypes.isEmpty())
                    {
                    FilterSet fs = new FilterSet(32772);
                    fs.setIDs(etypes);
                    filters.put(fs.itemType, fs);
                    }
                }
            }
        
        // at this point, if we have a token or etoken - remove the token
        // instance filter.
        
        if (request.getParameter("token") != null || 
                request.getParameter("etoken") != null)
            {
            if (filters.containsKey(32773))
                filters.remove(32773);
            }

        if (request.getAttribute("Formatter") != null)
            {
            CalendarItemFormatter f = (CalendarItemFormatter) request.getAttribute("Formatter");

            if (filters.containsKey(f.getObjectType()))
                {
                FilterSet fs = filters.get(f.getObjectType());
                if (fs.ids.length == 1 && fs.ids[0] == f.getInstanceID())
                    filters.remove(f.getObjectType());
                }
            }

        List<FilterSet> list = new ArrayList<>(filters.values());
        
        Collections.sort(list);
        
        return list;
        }
    
    
    
    private boolean checkFilters(calitem item)
        {
        // as much as I would like to know more about how the filters
        // are getting down here, I don't want it to be expensive!
        boolean include = true;
        
        for (CalItemFilter.FilterSet fs : filters)
            {
            boolean found = false;
            int[] ids = fs.ids;
            
            switch (fs.itemType) 
                {
                case 32768: // calendar
                    for (int i = 0; i < ids.length; i++)
                        if (item.calendar_id == ids[i])
                            {
                            found = true;
                            break;
                            }
                break;
                    
                case 32772: // item type
                    for (int i = 0; i < ids.length; i++)
                        if (item.item_type_id == ids[i])
                            {
                            found = true;
                            break;
                            }
                    break;
                    
                case 32770: // resource type
                    for (calitemresource res : item.getResources())
                        {
                        for (int i = 0; i < ids.length; i++)
                            if (res.resource_type_id == ids[i])
                                {
                                found = true;
                                break;
                                }
                        if (found)
                            break;
                        }
                    break;
                    
                case 32771: // resource
                    for (calitemresource res : item.getResources())
                        {
                        for (int i = 0; i < ids.length; i++)
                            if (res.resource_id == ids[i])
                                {
                                found = true;
                                break;
                                }
                        if (found)
                            break;
                        }
                    break;

                case 32784: // location
                    for (int i = 0; i < ids.length; i++)
                        if (item.location_id != null && 
                                item.location_id == ids[i])
                            {
                            found = true;
                            break;
                            }
                    if (!found)
                        {
                        for (calitemresource ir : item.getResources())
                            {
                            for (int i = 0; i < ids.length; i++)
                                if (ir.location_id != null && 
                                        ir.location_id == ids[i])
                                    {
                                    found = true;
                                    break;
                                    }
                            }
                        }
                    break;
                }

            // we either include or not include items, only if this filterset
            // hasn't already made it's desire known.
            
            include &= (fs.invert ? !found : found);
            
            if (!include)
                break;
            }
        
        return include;
        }

    /** 
     * Processes the provided vector of CalendarItems - to remove any entries
     * that do not match the filters structured into this CalItemFilter object.
     * 
     * @param calItems the Calendar items to analyze
     * @return a Vector of CalItems that are prepared
     */
    public Vector<calitem> processAdditionalFilters(Vector<calitem> calItems)
        {
        if (filters.isEmpty() || calItems == null || calItems.isEmpty())
            return calItems;

        Vector<calitem> items = new Vector<>(calItems.size());

        for (int i = 0; i < calItems.size(); i++)
            {
            calitem item = calItems.get(i);
            if (checkFilters(item))
                items.add(item);
            }
        
        return items;
        }
    }
