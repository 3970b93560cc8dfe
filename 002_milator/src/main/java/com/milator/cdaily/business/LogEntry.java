package com.milator.cdaily.business;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class LogEntry extends com.milator.cdaily.business.WebBizObj {
	//--------- Database Fields
    public int entry_id;
    public String user_name;
    public int object_type;
    public int object_id;
    public String message;
    public Timestamp twhen;
	//---------- Database Field Information

	
    private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "logentry";
	private static ResultSetMetaData rsmd = null;
	private static final String [] aKeys = { "entry_id", };
	// static constructor
	static {
		rsmd = readMetaData(LogEntry.class, cRecSource);
		
		((BaseDBMetaData)rsmd).forceColumnNamesLowerCase();
	}
	
	//------------- Constructors
	public LogEntry() {   // Blank object constructor
		super();
	}
	public LogEntry(ResultSet rs) {  // constructor to populate data from this ResultSet  // used by getForCriteria
		super(rs);
	}
    //--------- Custom Calls
    public void setUser(User u) {
        if (u == null) {
            user_name = "(none)";
            return;
        }
        int sz = getColumnDisplaySize("user_name");
        user_name = u.toString();
        if (user_name.length() > sz)
            user_name = user_name.substring(0, sz);
    }
    public static List getEntriesForObject(int objectType, int objectId)  {
        return getForCriteria(LogEntry.class, cRecSource, "object_type=" + objectType + " and object_id=" + objectId, "twhen DESC", null);
    }
    public static List queryLog(String qWhere, Object[] params) {
        return getForCriteria(LogEntry.class, cRecSource, qWhere, "twhen DESC", params);
    }

    /**
     * Saves the entry to the log. Automatically sets the twhen column if it's an insert.
     * @return false if the entry already exists, else true.
     * @throws SQLException
     */
    public boolean update() throws SQLException {
        if (user_name == null)
            setUser(null);

        if (entry_id > 0)
            return false;

        twhen = new Timestamp(System.currentTimeMillis());
        super.update();
        return true;
    }

    /**
     * The purging of log entries uses this routine. The date is converted to a timestamp for comparing purposes.
     * The SQL is "twhen < {Timestamp}"
     *
     * @param KeepAnyAfterThis The passed date is converted to a SQL timestamp, and used ('<') to determine
     * what is deleted in the command.
     * @throws SQLException Database error.
     * @return 0 if nothing deleted, else the number that were deleted.
     */
    public static int purgeEntries(SaneDate KeepAnyAfterThis) throws SQLException {
        Timestamp tStamp = new Timestamp(KeepAnyAfterThis.getSQLDate().getTime());
        return deleteForCriteria(LogEntry.class, cRecSource, "twhen < ?", new Object[] {tStamp});
    }

	//--------------- OVERRIDES OF STANDARD CALLS---------------
	public String getRecSource() { return this.cRecSource; }
	public ResultSetMetaData getMetaData() { return rsmd; }
	public String[] getKeys() { return aKeys; }
	public boolean isKeyAutoIncrement() { return bKeyIsAutoIncrement; }

} //--------------------------- END OF CLASS //---------------------------
