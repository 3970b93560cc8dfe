/*
 * Gives export code lookups of item types, locations, calendars, calendar tabs, parsed tab input
 * definitions and users. Each is loaded lazily on first request and kept in a per-instance map, so
 * repeated lookups during one export reach the database or parser only once. It also holds the
 * user on whose behalf an export runs, set and read by callers.
 */
package com.milator.cdaily.support.exporting;

import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.business.location;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Exporter {
	
	public enum ExportType { ICAL, RSS, CSV, JSON }	

	private Map<Integer,calitemtypes> mapTypeCache = null;
	private User effectiveUser = null;

	public String getTypeName(int id)
	{
		// The whole type table is loaded on the first call; an unknown id is logged and yields
		// null rather than throwing.
		if(mapTypeCache == null)
			mapTypeCache = calitemtypes.getItemsAsMap();
		
		calitemtypes cat = mapTypeCache.get(id);
		if(cat == null)
		{
			WebApp.log("Exporter: item_type not found. item_type_id=" + id);
			return null;
		}
		else
			return cat.description;
	}	
	
	private Map<Integer,location> mapLocationCache = null;
	public location getLocation(Integer id)
	{
		if(mapLocationCache == null)
			mapLocationCache = CollectionsUtil.collectionToMap(location.getItems());
		
		return mapLocationCache.get(id);
	}
	
	private Map<Integer,calendar> mapCalendarCache = null;
	protected calendar getCalendar(int id)
	{
		if(mapCalendarCache == null)
			mapCalendarCache = CollectionsUtil.collectionToMap(calendar.getItems());
		
		return mapCalendarCache.get(id);
	}
	
	private Map<calendar,List<caltabs>> mapTabCache = null;
	protected List<caltabs> getCalendarTabs(calendar cal)
	{
		if(mapTabCache == null)
			mapTabCache = new HashMap<calendar,List<caltabs>>();
		
		// Testing containsKey rather than null means a null tab list is cached as well and not
		// fetched again.
		if(!mapTabCache.containsKey(cal))
			mapTabCache.put(cal, cal.getTabs());
		
		return mapTabCache.get(cal);
	}

	private Map<caltabs,XMLInputTab> mapInputTabCache = null;
	protected XMLInputTab getInputTab(caltabs tab)
	{
		if(mapInputTabCache == null)
			mapInputTabCache = new HashMap<caltabs,XMLInputTab>();
		
		if(!mapInputTabCache.containsKey(tab))
			mapInputTabCache.put(tab, new XMLInputTab(tab.xml_doc));
		
		return mapInputTabCache.get(tab);
	}
	
	private Map<Integer,User> mapUserCache = null;
	public User getUser(int id)
	{
		if(mapUserCache == null)
			mapUserCache = new HashMap<Integer,User>();
		
		Integer objid = id;
		// A User is built from its id once, and the same object is returned on every later call
		// for that id.
		if(!mapUserCache.containsKey(objid))
			mapUserCache.put(objid, new User(id));
		
		return mapUserCache.get(objid);
	}

	public void setEffectiveUser(User thisUser) {
		effectiveUser = thisUser;
	}
	
	public User getEffectiveUser() {
		return effectiveUser;
	}

}
