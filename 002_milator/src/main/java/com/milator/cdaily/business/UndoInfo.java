package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.numeric.RangeRecorder;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.importing.ICalImporter;
import com.milator.cdaily.support.importing.Importer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <p>
 * Title: UndoInfo
 * </p>
 * <p>
 * Description: Defines an object used for undoing actions against a user's data.
 * The first reason would be with mistaken imports. This would also make it possible to define an undo for other 
 * actions that this user interface does not define.
 * </p>
 */
public class UndoInfo extends WebBizObj
{
	public int entry_id;
	public int user_id;
	public int import_type;  // 1=CSV, 2=iCal, 3 = RSS
	public int object_type;  // the object type modified. defaults to 0x800C
	public int object_id;  // the object id that was modified. defaults to -1.
	public Timestamp	twhen;
	public String		import_source;  // the URL setting of the import
	public String		insert_ranges;  // items added are contiguous when using inserts. kept as a newline separated list of ranges
	public String		undo_data;

	// values for import_type
	public static final int UNDO_CSV_IMPORT = 1;
	public static final int UNDO_ICAL_IMPORT = 2;
	public static final int UNDO_RSS_IMPORT = 3;
	public static final int UNDO_BULKEXCEPTION = 4;
	public static final int UNDO_FIXED_HOLIDAY = 5;
	public static final int UNDO_MOVABLE_HOLIDAY = 6;
	public static final int UNDO_HOLIDAY_IMPORT = 7;
	public static final int UNDO_BLOCKMOVE_TOOL = 8;
	public static final int UNDO_GENERIC_IMPORT = 9;

	// standard internal constants
	private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "undoinfo";
	private static ResultSetMetaData	rsmd	= null;

	private static final String[] aKeys =
	{ "entry_id" };

	static
	{
		rsmd = readMetaData(UndoInfo.class, cRecSource);
		// when you added columns to the database, they will be defined in upper case
		// in the databas metadata. This property in my base object forces the metadata
		// to have them lower case so they will match with the resultset.
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}


	public UndoInfo()
	{
		object_type = 32780;
		object_id = -1;
		twhen = new Timestamp(System.currentTimeMillis());
	}

	// used to populate from a bulkimporter
	public UndoInfo(Importer importer, int user_id)
	{
		this();
		switch (importer.getType())
		{
			case 1: // iCal file
				import_type = UNDO_ICAL_IMPORT;
				break;
			case 2: // CSV file
				import_type = UNDO_CSV_IMPORT;
				break;
			case 3: // RSS feed
				import_type = UNDO_RSS_IMPORT;
				break;
			default:
				break;
		}

		this.user_id = user_id;
		String mods = importer.getModifiedEvents();
		if (mods != null) undo_data = mods;
		StringBuffer insertBuff = new StringBuffer();
		int[][] rangeList = importer.getAddedEventRanges();
		for (int i = 0; i < rangeList.length; i++)
		{
			insertBuff.append(rangeList[i][0]).append(',').append(rangeList[i][1]).append('\n');
		}
		if (insertBuff.length() > 0)
		{
			insert_ranges = insertBuff.toString();
		}
		import_source = importer.getImportSetting("URL", null);
	}

	@Override
	public boolean update() throws SQLException
	{
		// just don't bother making a record if there is nothing to undo
		if (((undo_data == null) && (insert_ranges == null)))
			return false;
		else
		{
			super.update();
			return true;
		}
	} // end update

	public int[][] getInsertRanges()
	{
		if (insert_ranges == null) return (int[][]) null;
		String[] inserts = insert_ranges.split("\\n");
		int[][] listOfInserts = new int[inserts.length][2];
		for (int i = 0; i < inserts.length; i++)
		{
			String[] theInsert = inserts[i].split(",");
			listOfInserts[i][0] = Integer.parseInt(theInsert[0]);
			listOfInserts[i][1] = Integer.parseInt(theInsert[1]);
		}
		return listOfInserts;
	} // end getInsertRanges

	public void setInsertRanges(RangeRecorder rangeRec)
	{
		insert_ranges = null;
		if (rangeRec == null) return;
		int[][] rangeList = rangeRec.getRanges();
		StringBuffer insertBuff = new StringBuffer();
		for (int i = 0; i < rangeList.length; i++)
		{
			insertBuff.append(rangeList[i][0]).append(',').append(rangeList[i][1]).append('\n');
		}
		if (insertBuff.length() > 0)
		{
			insert_ranges = insertBuff.toString();
		}
	} // end setInsertRanges

	public int getAddedRecordCount()
	{
		int rv = 0;
		int[][] listOfInserts = getInsertRanges();
		for (int i = 0; ((listOfInserts != null) && (i < listOfInserts.length)); i++)
		{
			rv += listOfInserts[i][1] - listOfInserts[i][0] + 1;
		}
		return rv;
	} // end getAddedRecordCount

	// modified entries in the underlying calitem table
	public int getModifiedRecordCount()
	{
		int rv = 0;
		if (undo_data != null)
		{
			try {
				// why not just count the number of times we see BEGIN:VEVENT in the string?
				// This is probably the better way to go than parsing a VCalendar using a library object.
				java.io.BufferedReader rdrCal = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.ByteArrayInputStream(undo_data.getBytes("UTF-8")), "UTF-8"));
				String theLine;
				while ((theLine = rdrCal.readLine()) != null)
				{
					if (theLine.startsWith("BEGIN:VEVENT"))
						rv ++;					
				}
				rdrCal.close();
			} 
			catch (IOException e) {
				com.milator.cdaily.support.WebApp.log("Getting Modified RecordCount", e);
			}
		}
		return rv;
	} // end getModifiedRecordCount

	public boolean undo(com.milator.cdaily.business.User user ) throws SQLException
	{
		SQLException excp2throw = null;
		MHdbConn theConn = com.milator.cdaily.support.WebApp.getConnection();
		try {
			int[][] listOfInserts = getInsertRanges();
			if (listOfInserts != null)
			{
				PreparedStatement stmt = theConn.cn.prepareStatement("delete from calitem where cal_item_id between ? and ?");
				for (int i = 0; i < listOfInserts.length; i++)
				{
					stmt.setInt(1, listOfInserts[i][0]);
					stmt.setInt(2, listOfInserts[i][1]);
					stmt.executeUpdate();
				}
				stmt.close();
			}
			if (undo_data != null)
			{
				// updates to existing records can just be reimported
				// I do not bother validating the structure before running the ICalImporter - there should be nothing but CalItems in there
				ICalImporter iCalImp = new ICalImporter(); 
				Properties props = new Properties();
				props.setProperty("chkTimes", "1");
				iCalImp.setImportSettings(props);
				if ((user.default_calendar != null) && (user.default_calendar > 0)) {
					iCalImp.setCalendar(user.default_calendar);					
				}
				iCalImp.setOptions(7);
				iCalImp.setUser(user);
				// before you reimport the calendar from the undo features
				// that the iCal will reconstruct the audit trail before they get wiped out
				revertAuditTrailEntries();
				try {
					ByteArrayInputStream rdrValidate = new ByteArrayInputStream(undo_data.getBytes("UTF-8"));
					iCalImp.importStream(rdrValidate);
					rdrValidate.close();
				} catch (IOException e) {
					// just log it as there should be nothing wrong with this since it was validated when first imported
					WebApp.log("Importing iCal Data", e);
				}
			}
		} catch (SQLException e) {
			excp2throw = e;
		} finally {
			theConn.freeConnection();
		}
		if (excp2throw != null) throw excp2throw;
		return true;
	} // end undo method
	
	// called before you reimport the undo data in order to revert all of the log entries
	// that correspond to the items that got deleted in order to revert
	private void revertAuditTrailEntries()
	{
		Timestamp cutoff = new Timestamp(System.currentTimeMillis());
		java.text.DateFormat dfMod = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		dfMod.setTimeZone(TimeZone.getTimeZone("GMT"));
		MHdbConn myCon = getDBConn();
		PreparedStatement pstDelLog;
		try	{
			pstDelLog = myCon.cn.prepareStatement("delete from logentry where object_type=32780 AND object_id=? AND twhen between ? AND ?");
			pstDelLog.setTimestamp(3, cutoff);
			java.io.ByteArrayInputStream rdrValidate = new java.io.ByteArrayInputStream(undo_data.getBytes("UTF-8"));
			java.io.BufferedReader rdrCal = new java.io.BufferedReader(new java.io.InputStreamReader(rdrValidate, "UTF-8"));
			String theLine;
			String sLastMod = null;  // the last mod date for the Audit Trail entry
			String sCalItemID = null;  // the cal_item_id for the Audit Trail entry
			while ((theLine = rdrCal.readLine()) != null)
			{
				// if it is a terminator, go ahead and update the most recent record
				if (theLine.startsWith("END:VEVENT")) {
					if ((sCalItemID != null) && (sLastMod != null)) { // skip if there was no ID
						try	{
							pstDelLog.setInt(1, Integer.parseInt(sCalItemID.substring(sCalItemID.indexOf(':')+1)));
							pstDelLog.setTimestamp(2, new java.sql.Timestamp(dfMod.parse(sLastMod.substring(sLastMod.indexOf(':')+1)).getTime()));
							pstDelLog.executeUpdate();
						}	catch (SQLException e)	{
							System.out.println("Error executing update: " + e.toString());
							System.out.println("sCalItemID="+sCalItemID+"\nsModified=" + sLastMod);
						} catch (ParseException e)	{
							System.out.println("Error parsing Timestamp: " + sLastMod + " - " + e.toString());
						}
					}
					sCalItemID = null; // in case it does not exist
					sLastMod = null;  // in case it does not exist
				} else if (theLine.startsWith("X-CDAILY-CALITEMID")) {
					sCalItemID = theLine;
				} else if (theLine.startsWith("LAST-MODIFIED")) {
					sLastMod = theLine;
				}
			}
			rdrCal.close();
			pstDelLog.close();
			myCon.freeConnection();
		} catch (java.io.IOException e) {
		} catch (SQLException e) {
			System.out.println("Error preparing statement: " + e.toString());
		}
		
	} // end revertAuditTrailEntries

	public static Vector getItems()
	{
		return getForCriteria(UndoInfo.class, cRecSource, null, null, null);
	}

	public static List<UndoInfo> getItemsByType(int import_type, int user_id)
	{
		String criteria = "import_type=" + import_type;
		if (user_id > 0) criteria += " AND user_id=" + user_id;
		return getForCriteria(UndoInfo.class, cRecSource, criteria, "twhen DESC", null);
	}

	public static List<UndoInfo> getImportItems(int... user_id)
	{
		StringBuilder criteria = new StringBuilder(128);
		criteria.append("import_type IN (");
		int[] typeList = new int[]{UndoInfo.UNDO_CSV_IMPORT, UndoInfo.UNDO_ICAL_IMPORT, UndoInfo.UNDO_RSS_IMPORT, UndoInfo.UNDO_HOLIDAY_IMPORT, UndoInfo.UNDO_GENERIC_IMPORT};
		for (int curType : typeList) {
			criteria.append(curType).append(',');
		}
		criteria.setLength(criteria.length()-1);
		criteria.append(')');
		if ((user_id != null) && (user_id.length > 0))
			criteria.append(" AND user_id=").append(user_id[0]);
		return getForCriteria(UndoInfo.class, cRecSource, criteria.toString(), "twhen DESC", null);
	}
	
	
	// clean up the entries in the database that are no longer usable
	public static int purgeEntries(SaneDate oldestEntryToKeep) throws SQLException
	{
		Timestamp compareDate = new Timestamp(oldestEntryToKeep.getSQLDate().getTime());
		return deleteForCriteria(UndoInfo.class, cRecSource, "twhen < ?", new Object[]{compareDate});
	}
	
	public static int delete(int entry_id) throws SQLException
	{
		return deleteForCriteria(UndoInfo.class, cRecSource, "entry_id = " + entry_id, null);
	}
	// use this for loading single records
	public UndoInfo(int entry_id)
	{
		super(cRecSource, "entry_id=" + entry_id);
	}

	public UndoInfo(java.sql.ResultSet rs)
	{
		super(rs);
	}

	public String getRecSource()
	{
		return cRecSource;
	}

	public ResultSetMetaData getMetaData()
	{
		return rsmd;
	}

	public String[] getKeys()
	{
		return aKeys;
	}

	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}

	public boolean updateOnInsDestination()
	{
		return true;
	}
}
