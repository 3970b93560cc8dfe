package com.MilaTor.util;

import com.MilaTor.io.FileUtils;
import com.MilaTor.string.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
* This class is a singleton that maintains the system mime-types database and
* provides information about it.
* <p>
* This class creates its own mime-type database based the standard file format
* that can be found on UNIX-like systems under the <code>/etc</code> directory
* in the file <code>mime.types</code> by default.
* <p>
* This also reads a '.mime.types' file in the user's home directory (if it
* exists) and additional adds types and extensions defined. If the user's
* definition overwrites one in the common linux <code>mime.types</code>,
* to definition in the user file takes precedence in this database only.
* <p>
* A <code>mime.types</code> resource file in the jar is only used if the
* /etc/mime.types file is not found.
* <p>
* This class is immutable.
*/
public class MimeTypeDB
	{

	/** This is a reference to our self as a singleton. */
	private static final MimeTypeDB dbInstance=new MimeTypeDB();

	/**
	* This list represents generic mime types that can not be determined by a
	* filename extension. It is kept sorted for binary searches.
	*/
	private static final String[] GENERIC_TYPES=
		{
		"application/binary",
		"application/download",
		"application/force-download",
		"application/octet-stream",
		"application/unknown",
		"application/x-compressed",
		"application/x-download",
		"application/x-unknown",
		"binary/octet-stream",
		"octet/stream",
		"unknown/unknown"
		};

	/** This is the generic mime-type. If no other type is found, this is used. */
	public static final String GENERIC_TYPE="application/octet-stream";

	/** This is a map of file extension keys and mime type values. */
	private final Map<String, String> typeDB;
	private final Set<String> knownTypes;

	/**
	* Returns an instance of this class (singleton).
	*
	* @return Returns a MimeTypeDB instance.
	*/
	public static MimeTypeDB getInstance() { return dbInstance; }

	/**
	* This constructor creates a new DB instance. It should only be called as a
	* singleton by this class.
	*/
	private MimeTypeDB()
		{
		Map mapTypes=new HashMap(2049); // arbitrary size
		readDatabase(new File("/etc/mime.types"), null, mapTypes);
		if(mapTypes.isEmpty())
			{
			System.err.println(this.getClass().getName()+" constructor: " +
					"/etc/mime.types not found. Using mime.types resource file " +
					"from jar.");
			readDatabase(null, getClass().getResourceAsStream("/mime.types"),
					mapTypes);
			}
		String sUserHome=FileUtils.addFileSeparator(System.getProperty("user.home"));
		readDatabase(new File(sUserHome+".mime.types"), null, mapTypes);
		if(mapTypes.isEmpty()) { /* Don't print. Not necessary. */ }

		knownTypes=new HashSet<String>(mapTypes.size()*2); // way arbitrary
		for(Iterator iter=mapTypes.entrySet().iterator();iter.hasNext();)
			{
			Map.Entry entry=(Map.Entry)iter.next();
			if(!knownTypes.contains(entry.getValue()))
				knownTypes.add((String)entry.getValue());
			}

		typeDB=Collections.unmodifiableMap(mapTypes);
		}

	/**
 	* This private method read the mime-type database file and create the all
 	* extension-to-type mappings in a map that is passed in.
 	* <p>
 	* This mime-type database is immutable so this method should only be called
 	* once form the constructor.
 	*
 	* @param file The definition file to read.
 	* @param jarFIS A stream to read instead of the file, or null.
 	* @param db The map to put the extensions and mime-types.
 	*/
	private void readDatabase(File file, InputStream jarFIS, Map<String,
			String> db)
		{
		if(jarFIS==null && (file==null || !file.exists())) { return; }

		BufferedReader bff=null;
		InputStream fis=null;
		try
			{
			fis=(jarFIS==null)?(new FileInputStream(file)):(jarFIS);
			bff=new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String inputLine;
			while((inputLine=bff.readLine())!=null)
				{
				if(inputLine.length()!=0 && inputLine.charAt(0)!='#')
					{
					// The mime types are in a <TAB> separated file, but I
					// can't parse on static tabs

					inputLine=inputLine.replaceAll("\\s{1,}", " ");
					inputLine=inputLine.trim();
					String[] types=inputLine.split("\\s");
					for(int num=1;num<types.length;num++)
						{
						db.put(types[num], types[0]);
						}
					}
				}
			}
		catch(IOException ioe) { ioe.printStackTrace(System.err); }
		finally
			{
			if(bff!=null) { try { bff.close(); } catch(IOException ign) { /* Okay*/ } }
			if(fis!=null) { try { fis.close(); } catch(IOException ign) { /* Okay*/ } }
			}
		}

	/**
	* Returns a reference to the database of extensions and mime types. An
	* extension (without a '.') maps to a mime-type. If not type is found for an
	* extension, null is returned. The returned map-type is unmodifiable - the
	* map is immutable. That is the map can't be modified via this object.
	*
	* @return Returns a Map object with extensions as keys to mime type values.
	*	A map contains no entries, but will never return are null.
	*/
	public Map<String, String> getExtensionTypeMap() { return typeDB; }

	/**
	* This method is used to determine if the given mime-type is considered
	* generic.
	*
	* @param type The mime-type to check.
	* @return Returns true if 'type' is null, empty or set of possible generic
	*	types. False otherwise.
	*/
	public boolean isGenericType(String type)
		{ return StringUtil.isEmpty(type) || Arrays.binarySearch(GENERIC_TYPES, type)>=0; }

	/**
	* Determined if the given type is a known type, according to this class's
	* database and return a boolean to indicate this.
	*
	* @param type The mime-type to check.
	* @return Th method returns whether or not the given type is a known mime-
	*	type in this class.
	*/
	public boolean isTypeKnown(String type) { return knownTypes.contains(type); }

	/**
	* Given with a unqualifed filename string, it will look up the extension and
	* return the mime type.
	* @param filename The unqualifed filename of the known extension to make
	* the determination against this class's database.
	* @return Returns the mime type for the filename by performing a lookup of
	* its extension against this class's database. Only the filename with the
	* last extension found is used in the lookup. Returns
	* <code>application/octet-stream</code> if the filename extension could not
	* be found in the database. See <code>isTypeKnown(String)</code>.
	*/
	public String guessMimeType(String filename)
		{
		String type=GENERIC_TYPE;

		String extension=FileUtils.getFileExtension(filename);
		if(extension!=null)
			{
			extension=extension.toLowerCase(Locale.ENGLISH);
			if(typeDB.containsKey(extension)) { type=typeDB.get(extension); }
			}

		return type;
		}
	}
