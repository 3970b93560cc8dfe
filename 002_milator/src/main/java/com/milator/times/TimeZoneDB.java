package com.MilaTor.times;

import com.MilaTor.string.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Reads a timezone database in the IANA tz source format ("Zone" and "Rule"
 * lines) to obtain zone and rule information, and renders zones as VTIMEZONE
 * text. Results are cached.
 */
public class TimeZoneDB {

	private static String dbName;

	private static Map<String, Vector<TimeZoneRep>> mZones = new ConcurrentHashMap<String, Vector<TimeZoneRep>>(32);
	private static Map<String, VTimeZoneCacheEntry> mVTimeZones = new ConcurrentHashMap<String, VTimeZoneCacheEntry>(32);
	private static Map<String, Vector<TimeZoneRuleRep>> mRules = new ConcurrentHashMap<String, Vector<TimeZoneRuleRep>>(32);

	static {
		mVTimeZones.put("GMT", new VTimeZoneCacheEntry("9999-12-31", ""));
	}

	private static final class VTimeZoneCacheEntry {
		public final String dbVersion;
		public final String entry;

		public VTimeZoneCacheEntry(String dbVersion, String entry) {
			this.dbVersion = (dbVersion == null ? "1970-01-01" : dbVersion);
			this.entry = entry;
		}
	}

	private TimeZoneDB() {

	}

	/**
	 * Sets the timezone database used to resolve timezones
	 *
	 * @param sFileName The name of the database file that will be used
	 */
	public static void setDatabase(String sFileName) throws FileNotFoundException {
		if (StringUtil.isEmpty(sFileName)) {
			throw(new IllegalArgumentException());
		}
		FileNotFoundException e=null;
		try {
			FileInputStream inFs = new FileInputStream(sFileName);
			inFs.close();
		}catch (FileNotFoundException ee)
		{
			System.out.println(ee);
			e=ee;
		}catch (IOException ee)
		{
			System.out.println(ee);
		}
		if (e!=null) {
			throw(e);
		}
		dbName = sFileName;
		mZones.clear();
		mRules.clear();
	}

	/**
	 * Returns a string containing the name of the current database file used.
	 */
	public static String getDatabase() {
		return dbName;
	}

	/**
	 * Returns all of the TimeZoneRep objects for the specified timezone, read
	 * from the current database file. An empty Vector is returned if the file
	 * cannot be found.
	 *
	 * @param sZoneName The zone name you want to find the information for
	 */
	public static Vector<TimeZoneRep> getTimeZoneEntries(String sZoneName) {
		try {
			try (FileInputStream fs = new FileInputStream(dbName)) {
				return getTimeZoneEntries(sZoneName, fs);
			}
		} catch (IOException e) {
			return new Vector<TimeZoneRep>();
		}
	}

	/**
	 * This method returns all of the TimeZoneRep objects for the specified
	 * timezone. We use an input stream containing the timezone information.
	 * <p>
	 * <b>Note that the stream you pass in is closed when it is read.</b>
	 * <p>
	 * <b>Note:</b> We increase the performance of this function by not reading
	 * timezones that are not the one requested. And to improve the performance,
	 * cached results are returned when available.
	 *
	 * @param sZoneName The zone name you want to find the information for
	 * @param inFs The InputStream you want to use to read the zone information from
	 *
	 * @return A Vector containing zero or more TimeZoneRep (Zone) objects. Remember a
	 * zone (for historical reasons) comprises 1 to N TimeZone (non Ics) entries.
	 */
	public static Vector<TimeZoneRep> getTimeZoneEntries(String sZoneName, InputStream inFs) {
		if (StringUtil.isEmpty(sZoneName)) {
			throw(new IllegalArgumentException("sZoneName invalid!"));
		}
		TimeZoneRep tzRep = null;
		String sLine = null;
		Vector<TimeZoneRep> vReturn = mZones.get(sZoneName);
		int iLineNum = 0;
		if (vReturn == null) {
			vReturn = new Vector<TimeZoneRep>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(inFs));
				String sString = "^Zone\\s+" + Pattern.quote(sZoneName) + "\\s.*";
				while ((sLine = in.readLine()) != null) {
					iLineNum++;
					if ((sLine.length() > 0) && (sLine.charAt(0) == 'Z')) {
						if (sLine.matches(sString)) {
							// the zone line and its indented continuation lines
							do {
								tzRep = new TimeZoneRep(tzRep, sLine);
								vReturn.add(tzRep);
								sLine = in.readLine();
							}  while((sLine!=null) && (sLine.trim().length()!=0) && Character.isWhitespace(sLine.charAt(0)));
						}
					}
				}
				in.close();
				inFs.close();
			} catch (IOException ee) {
				System.out.println(ee);
			} catch (Exception ee) {
				System.out.println("Error Reading Zone: " + sZoneName + " at or near line: " + iLineNum + " Data Line is : [" + sLine + "]");
				System.out.println(ee.toString());
			}

			mZones.put(sZoneName, vReturn);

		}
		return (vReturn);
	}

	/**
	 * Get's all the TimeZoneRule entries (aka "Rules") for the specified rule name.
	 * Results are cached the same way as for getTimeZoneEntries.
	 *
     * @param sRuleName The name of the rule you are looking for
	 * @param inFs The InputStream you want to use to read the zone information from
	 *
	 */
	public static Vector<TimeZoneRuleRep> getRuleEntries(String sRuleName, InputStream inFs) {
		if (StringUtil.isEmpty(sRuleName)) {
			throw(new IllegalArgumentException("sRuleName invalid"));
		}
		Vector<TimeZoneRuleRep> vReturn = mRules.get(sRuleName);
		if (vReturn == null) {
			vReturn = new Vector<TimeZoneRuleRep>(32);
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(inFs));
				String sLine = null;
				while ((sLine = in.readLine()) != null) {
					if (sLine.startsWith("Rule")) {
						if (sLine.indexOf(sRuleName) >= 0) {
							TimeZoneRuleRep rep = new TimeZoneRuleRep(sLine);
							if (rep.ruleName.equals(sRuleName)) {
								vReturn.add(rep);
							}
						}
					}
				}
				in.close();
			} catch (IOException ioe) {
				System.out.println(ioe);
			}
			mRules.put(sRuleName, vReturn);
		}
		return (vReturn);
	}

	/**
	 * Identical to getRuleEntries in that it returns the TimeZoneRuleRep objects for
	 * the rule specified in sRuleName :except: it only returns those that have no
	 * end date.
	 *
	 * @param sRuleName The name of the rule you are looking for
	 * @param inFs The InputStream you want to use to read the zone information from
 	 *
	 * @return A Vector containing the <code>TimeZoneRuleRep</code> objects without an
	 * end date that correspond to the rule specified.
	 */
	public static Vector<TimeZoneRuleRep> getActiveRuleEntries(String sRuleName, InputStream inFs) {
		Vector<TimeZoneRuleRep> vBefore = getRuleEntries(sRuleName, inFs);
		Vector<TimeZoneRuleRep> vReturn = new Vector<TimeZoneRuleRep>(vBefore.size());
		TimeZoneRuleRep tzRep;
		int iSize = vBefore.size();
		for (int i = 0; i < iSize; i++) {
			tzRep = (TimeZoneRuleRep) vBefore.elementAt(i);
			if (tzRep.endDate == null) {
				vReturn.add(tzRep);
			}
		}
		return (vReturn);
	}

    /**
     * Returns an VTimeZone Object as a string for the requested timezone.
     * <p>
     * This does the same thing as {@link #getZoneAsVTimeZone(String, InputStream, String...)}
     * except that it reads the database file set by {@link #setDatabase(String)}.
     *
     * @param sZoneName The name of the timezone you are looking for
     * @return The VTIMEZONE at is returned as a String object. Returns <code>null</code>
     * if the zone is not found or the database cannot be read.
     */
	public static String getZoneAsVTimeZone(String sZoneName) {
		try {
			try (FileInputStream fs = new FileInputStream(dbName)) {
				return getZoneAsVTimeZone(sZoneName, fs);
			}
		} catch (IOException e) {
			return (null);
		}
	}



	/**
	 * @param is InputStream to read completely; it is closed afterwards.
	 * @return A byte[] array representing the data in the InputStream parameter. Returns <code>null</code>
	 * if reading failed.
	 */
	private static byte[] isToByteArray(InputStream is) {

		byte[] bb2 = null;
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream(256 * 1024)) {
			byte[] bb = new byte[2048];
			int count;

			while ((count = is.read(bb)) > 0) {
				baos.write(bb, 0, count);
			}
			is.close();
			bb2 = baos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// ignored
			}
		}
		return (bb2);
	}

	/**
	 * Returns the VTIMEZONE text for the requested timezone, read from the given stream.
	 *
	 * @param sZoneName The name of the timezone you are looking for
	 * @param inFs The InputStream you want to use to extract the time zone data from
     * @param aVersion Optional version string for the database, typically "YYYY-MM-DD".
     * 	A cached entry is rebuilt when this version sorts after the cached one.
     * 	Defaults to "1970-01-01".
     *
	 * @return A (VTIMEZONE) object is returned as a String object. Returns <code>null</code>
	 * if the zone is not found.
	 *
	 */
	public static String getZoneAsVTimeZone(String sZoneName, InputStream inFs, String... aVersion) {
		String dbVersion = aVersion.length == 0 ? "1970-01-01" : aVersion[0];
		VTimeZoneCacheEntry oldEntry_of_bad_name = mVTimeZones.get(sZoneName);
		if (oldEntry_of_bad_name != null) {
			/*
			 * Invalidate if the cached version data is older (alphabetically) that
			 * version data in the database.
			 */
			if (dbVersion.compareTo(oldEntry_of_bad_name.dbVersion) > 0) {
				oldEntry_of_bad_name = null;
				mVTimeZones.remove(sZoneName);
				mZones.remove(sZoneName);
				mRules.clear();
			}
		}
		if (oldEntry_of_bad_name == null) {
			/*
			 * Cache missed so read the stream into memory, since it is read twice,
			 * and set the cache.
			 */
			ByteArrayInputStream baip = new ByteArrayInputStream(isToByteArray(inFs));
			Vector<TimeZoneRep> vTimeZones = TimeZoneDB.getTimeZoneEntries(sZoneName, baip);
			if (!vTimeZones.isEmpty()) {
				TimeZoneRep tr = (TimeZoneRep) vTimeZones.elementAt(vTimeZones.size()-1);
				baip.reset();
				String dataIfAny =  tr.getAsVTimeZone(baip);
				oldEntry_of_bad_name = new VTimeZoneCacheEntry(dbVersion, dataIfAny);
					mVTimeZones.put(sZoneName, oldEntry_of_bad_name);
			}
		}
		if (oldEntry_of_bad_name == null) {
			System.err.println(TimeZoneDB.class.getName() + ".getZoneAsVTimeZone(\"" + sZoneName + "\",is,\"" + dbVersion + "\") Zone Not Found!");
			return (null);
		}
		return (oldEntry_of_bad_name.entry);
	}

	/**
	 * Returns the number of a charcter string allegedly representing a month.
	 *
	 * @param sMon A charcter representation of the month. Must be in Jan, Feb, Mar, etc
	 * form.
	 * @return The number of the month. We 1 index the values. E.g, Jan=1,
	 * Feb=2, etc. A -1 is returned when the string is invalid, etc.
	 */
	protected static int charMonthToNumber(String sMon) {
		String[] aMonths = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		for (int i = 0; i < aMonths.length; i++) {
			if (aMonths[i].equals(sMon)) {
				return (i + 1);
			}
		}
		return (-1); // charMonth Unknown
	}

	public static void main(String[] args) throws FileNotFoundException, IOException {
		setDatabase(args[0]);
		for (int i=1; i<args.length; i++) {
			System.out.println(getZoneAsVTimeZone(args[i]));
		}
	}

}
