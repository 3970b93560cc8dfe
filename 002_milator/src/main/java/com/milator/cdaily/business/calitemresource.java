package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.Feature;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("serial")
public class calitemresource extends WebBizObj
{
	public int cal_item_id;
	public int resource_id;
	public int resource_type_id;

	public int approved;
	public int qty_used;

	public String type_description;
	public int is_location;
	public Integer location_id;
	public String resource_name;
	
	private boolean bDeleted = false;
	private boolean isNew = false;
	
	private calitem ciItem = null;

	public static final int STATUS_APPROVED = 1;
	public static final int STATUS_UNAPPROVED = 0;
	
	/** Create an empty object */
	public calitemresource()
	{
		// default to 1 for qty used if nothing specified
		qty_used = 1;
	}

	/** Read the data from the database for the record represented by the Result Set */
	public calitemresource(java.sql.ResultSet ars)
	{
		super(ars);
	}

	/** Create an object from the database for the specified IDs */
	public calitemresource(int acal_item_id, int aresource_id)
	{
		super(cRecSource, "cal_item_id = " + acal_item_id + " AND resource_id = " + aresource_id);
	}
	
	public calitem getCalItem()
	{
		if (this.cal_item_id > 0)
		{
			this.ciItem = new calitem(this.cal_item_id);
		}
		return this.ciItem;
	}

	public void setIsNewFlag(boolean bNewFlag)
	{
		 this.isNew = bNewFlag;
	}

	public boolean getIsNewFlag()
	{
		return this.isNew;
	}
	
	public void setDeleteMark(boolean bMark)
	{
		bDeleted = bMark;
	}
	
	public boolean getDeleteMark()
	{
		return bDeleted;
	}
	

	@Override
	public boolean update() throws java.sql.SQLException
	{
		if (this.bDeleted)
		{
			delete();
		} else {
			super.update();
		}
		
		return true;
	}
	
	public calendar getCalendar()
	{
		calitem ci = this.getCalItem();
		return ci == null ? null : new calendar(ci.calendar_id);
	}
	
	public Vector getApprovers()
	{
		return new resource(this.resource_id).getApprovers();
	}

	@SuppressWarnings("unchecked")
	public static Vector getItems()
	{
		// query to get the resources but include the type description
		return getForCriteria(calitemresource.class, cRecSource, null, "type_description,resource_name", null);
	}

	@SuppressWarnings("unchecked")
	public static Vector getItemResources(int nCalItemID)
	{
		// query to get the resources but include the type description
		return getForCriteria(calitemresource.class, cRecSource, "cal_item_id=" + nCalItemID, "type_description,resource_name",
		    null);
	}

	@SuppressWarnings("unchecked")
	public static Vector getUserItemResources(int nCalItemID, int nUserID)
	{
		// query to get the resources but include the type description
		return getForCriteria(calitemresource.class, cRecSource, "cal_item_id=" + nCalItemID
		    + " AND resource_id in (select secured_obj_id from vObjectUsers where secured_obj_type="
		    + 32771 + " AND user_id=" + nUserID + " AND token=?)", "type_description,resource_name", 
				new Object [] {"tok_View"});
	}

	private static void processSet(String calitem_ids, int nUserContextID, String token, List<calitemresource> items)
	{
		// construct the selection criteria based on the calendar item IDs
		// and user context if a user is given.
		StringBuilder selectCrit = new StringBuilder(calitem_ids.length() + 128);
		selectCrit.append("cal_item_id in (");
		selectCrit.append(calitem_ids);
		selectCrit.append(')');

		// add restriction by user context if one was provided
		Object [] params = null;
		if (nUserContextID > 0 && token != null)
		{
			selectCrit.append(" AND resource_id in (select secured_obj_id from vObjectUsers where secured_obj_type=");
			selectCrit.append(32771);
			selectCrit.append(" AND user_id=");
			selectCrit.append(nUserContextID);
			selectCrit.append(" AND token=?)");
			params = new Object[] { token };
		}

		@SuppressWarnings("unchecked")
    Vector newItems = getForCriteria(calitemresource.class, cRecSource, selectCrit.toString(), "cal_item_id,type_description,resource_name", params);
		if (newItems != null && !newItems.isEmpty()) 
		{
  		items.addAll(newItems);
		}
	}

	private static void assignItems(Collection<calitem> eventsToLoadPersonalAlertsFor, List<calitemresource> allItemsFound)
	{
		Vector finishedList = new Vector();
		if (allItemsFound.isEmpty())
		{
			for (calitem item : eventsToLoadPersonalAlertsFor)
			{
				item.setResourcesLL(finishedList);
			}
		} else
		{
			// we have at least some items from the DB, so map them so that we can assign them
			Map<Integer, Vector> mapTarget = new HashMap<Integer, Vector>(eventsToLoadPersonalAlertsFor.size() * 16);

			int lastEventID = Integer.MIN_VALUE;
			calitemresource nextAlert;
			Vector targetSet = null;
			for (int i = 0; i < allItemsFound.size(); i++)
			{
				nextAlert = allItemsFound.get(i);
				if (nextAlert.cal_item_id != lastEventID)
				{
					lastEventID = nextAlert.cal_item_id;
					Integer keyInt = lastEventID;
					if (mapTarget.containsKey(keyInt))
					{
						targetSet = mapTarget.get(keyInt);
					} else {
						targetSet = new Vector();
						mapTarget.put(lastEventID, targetSet);
					}
				}
				// add the new item now that we have the target location
				targetSet.add(nextAlert);
			} // end for loop to build 1 item list for each event it applies to

			// now assign to the calendar items that need to be loaded
			Integer keyInt;
			for (calitem targetItem : eventsToLoadPersonalAlertsFor)
			{
				keyInt = targetItem.cal_item_id;
				if (mapTarget.containsKey(keyInt))
				{
					targetSet = mapTarget.get(keyInt);
					targetItem.setResourcesLL(targetSet);
				} else {
					targetItem.setResourcesLL(finishedList);
				}
			}

			mapTarget.clear();
			mapTarget = null;
		}
	}

	@SuppressWarnings("unchecked")
  public static void bulkLoadResources(Collection<calitem> eventsToLoadPersonalAlertsFor, int nUserContextID, String token)
	{
		if (eventsToLoadPersonalAlertsFor == null || eventsToLoadPersonalAlertsFor.isEmpty())
		{
			return;
		}

		// abort if resources are not enabled
		if (!WebApp.isFeatureEnabled(Feature.RESOURCES))
		{
			assignItems(eventsToLoadPersonalAlertsFor, Collections.<calitemresource> emptyList());
			return;
		}

		// read the calendar item IDs to load the resources for
		List<calitemresource> allItemsFound = new ArrayList<calitemresource>(eventsToLoadPersonalAlertsFor.size() * 4);

		int SQL_Max = WebApp.getDBObject().getMaximumStatementLength();
		StringBuilder caItemIDs = new StringBuilder();
		
		// we are going to have to process the list - so build the in list up to the maximum statement length
		for (calitem nextCI : eventsToLoadPersonalAlertsFor)
		{
			caItemIDs.append(nextCI.cal_item_id).append(',');
			if (caItemIDs.length() >= SQL_Max)
			{
				// Got a complete set - so get the resources for those events
				// If nUserContextID is > 0 we will restrict by user context
				caItemIDs.setLength(caItemIDs.length() - 1);

				// process the set of events
				processSet(caItemIDs.toString(), nUserContextID, token, allItemsFound);

				// reset caItemIDs for the next batch
				caItemIDs.setLength(0);
			}
		} // end for loop to process cal item ids

		// handle a final unprocessed group of IDs
		if (caItemIDs.length() > 0)
		{
			caItemIDs.setLength(caItemIDs.length() - 1);

			processSet(caItemIDs.toString(), nUserContextID, token, allItemsFound);
		}
		caItemIDs = null;

		assignItems(eventsToLoadPersonalAlertsFor, allItemsFound);
		allItemsFound.clear();
	}

	@Override
	public String toString()
	{
		return resource_name + (this.qty_used > 1 ? " (" + Integer.toString(qty_used) + ")" : "");
	}
	
	private static final String SQL_REPAIR_APPROVAL_FLAGS = "update calitemresource set approved=1 where approved=0 and resource_id not in (select distinct secured_obj_id from objectsecurity where secured_obj_type=32771 and token='tok_Approve')"; 

	// this method sets the approval status for any REQUEST where the RESOURCE does
	// not have a rule where TOKEN = Approve - that is to say, if there is any such rule
	// in force, the request stays unapproved.
	public static boolean repairApprovalFlags() throws SQLException
	{
		boolean bResults = false;
		MHdbConn dbc = null;
		SQLException exp = null;
		int rowsEffected = 0;
		try
		{
			dbc = getDBConn();
			Statement stmt = dbc.cn.createStatement();
			rowsEffected = stmt.executeUpdate(SQL_REPAIR_APPROVAL_FLAGS);
			stmt.close();
		} catch (SQLException e)
		{
			try
			{
				dbc.cn.rollback();
			} catch (SQLException e1)
			{
				WebApp.log("Rolling back problem", e1);
			}
			exp = e;
			WebApp.log("Repairing approver flags!", e);
		} finally
		{
			if (dbc != null)
				dbc.freeConnection();
		}

		if (exp != null)
		{
			throw exp;
		} else
		{
			bResults = rowsEffected > 1;
		}
		return bResults;
	}

	@SuppressWarnings("unchecked")
	public static Vector getItemsPendingApproval(int UserID)
	{
		// query to get the resources to be approved, by all items the current user has the
		// Approve token for including the type description
		return getForCriteria(calitemresource.class, cRecSource, "approved=0 and resource_id in (select secured_obj_id from vObjectUsers where user_id="
		    + UserID + " and secured_obj_type=" + 32771 + " AND Token=?)", "type_description,resource_name", new Object [] {"tok_Approve"});
	}


	@SuppressWarnings("unchecked")
	public static Vector getItemsRequestedPendingApproval(int UserID)
	{
		// get the unapproved resources on all items the user owns
		return getForCriteria(calitemresource.class, cRecSource, "approved=0 and "
		    + "cal_item_id in (select cal_item_id from calitem where owner=" + UserID
		    + ")", "type_description,resource_name", null);
	}

	// returns new, updated and then deleted items
	public static calitemresource[][] getDifferences(List<calitemresource> newResources, List<calitemresource> oldResources)
	{
		calitemresource[][] zResults = new calitemresource[3][0];
		
		if (newResources.size() == 0 && oldResources.size() == 0)
		{
			return zResults; 
		}
		
		List<calitemresource> zNewItems = new ArrayList<calitemresource>();
		List<calitemresource> zChangedItems = new ArrayList<calitemresource>();
		List<calitemresource> zDeletedItems = new ArrayList<calitemresource>();
		
		boolean bFound = false;
		calitemresource refObj;
		calitemresource testObj;
		
		// do a search in both directions - first to find new and updated, then to find deleted
		// the search either returns no objects or one.
		for (int nSearchDirection = 0; nSearchDirection < 2; nSearchDirection++)
		{
			// build the search lists
			List<calitemresource> listA;
			List<calitemresource> listB;
			List<calitemresource> listC;
			// first pass looking for added and changed items
			if (nSearchDirection == 0)
			{
				listA = newResources;
				listB = oldResources;
				listC = zNewItems;
			} else {
				// second pass looking for deleted items - items in the old list that are not in the new one
				listA = oldResources;
				listB = newResources;
				listC = zDeletedItems;
			}
			// handle the search based on what the list we are finding items in is
			for (int nRef = 0; nRef< listA.size(); nRef++)
			{
				refObj = listA.get(nRef);
				bFound = false; // we have to find one or it goes in the result list for this pass
				for (int nSearch = 0; nSearch< listB.size(); nSearch++)
				{
					testObj = listB.get(nSearch);
					if (testObj.resource_id == refObj.resource_id)
					{
						// we found it
						bFound = true;
						// on the first pass we are looking for objects in the
						// "new" collection that have the same ID but a different quantity 
						// in the "old" collection
						if (nSearchDirection == 0)
						{
							// check the qty - if they are the same, all is good, but if not, the new one
							// has an updated instruction to use a different qty, so we add the new one to
							// the list of changed items
							if (refObj.qty_used != testObj.qty_used)
							{
								zChangedItems.add(refObj);
							}
						}
						// no need for further search
						break; // out of the for loop to search objects in the other list
					} // end if found based on ID
				} // end loop to search for the current object in the second list
				
				// if the searched for item was not found, add it to the result list for this pass
				if (!bFound)
				{
					listC.add(refObj);
				}
			} // end loop to find items for a given list	
		}// end loop for the two search directions - search either for new items or deleted ones
		
		zResults[0] = zNewItems.toArray(new calitemresource[zNewItems.size()]);
		zResults[1] = zChangedItems.toArray(new calitemresource[zChangedItems.size()]);
		zResults[2] = zDeletedItems.toArray(new calitemresource[zDeletedItems.size()]);
		
		return zResults;
	}
	
	/** Delete this record from the database */
	public boolean delete() throws SQLException
	{
		return delete(this.cal_item_id, this.resource_id) == 1;
	}

	/** Delete the record with the specified key or keys from the database */
	public static int delete(int acal_item_id, int aresource_id) throws SQLException
	{
		return deleteForCriteria(calitemresource.class, cInsertDest, "cal_item_id = " + acal_item_id + " AND resource_id = " + aresource_id, null);
	}

	private static final boolean bKeyIsAutoIncrement = false;

	private static final String cRecSource = "vCalItemResource";

	private static final String cInsertDest = "calitemresource";
	
	public String getRecSource(){return cRecSource;};

	private static ResultSetMetaData rsmd = null;

	static
	{
		rsmd = readMetaData(calitemresource.class, cRecSource);
		
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}
	
	public ResultSetMetaData getMetaData()
	{
		return rsmd;
	};

	private static ResultSetMetaData insRSMD = null;

	static
	{
		insRSMD = readMetaData(calitemresource.class, cInsertDest);
		((BaseDBMetaData) insRSMD).forceColumnNamesLowerCase();
	}
	
	public ResultSetMetaData getInsertMetaData()
	{
		return insRSMD;
	};

	public String getInsertDestination()
	{
		return cInsertDest;
	}
	
	public boolean updateOnInsDestination()
	{
		// always update the insert destination
		return true;
	}

	private static final String[] aKeys = { "cal_item_id", "resource_id" };

	@Override
	public String[] getKeys(){return aKeys;};

	@Override
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}
}
