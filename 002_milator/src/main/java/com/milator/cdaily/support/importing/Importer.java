package com.milator.cdaily.support.importing;

import com.MilaTor.io.StreamUtils;
import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.net.HttpResponseException;
import com.MilaTor.numeric.RangeRecorder;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.util;
import com.MilaTor.times.IANATimeZoneBackLinkLookup;
import com.MilaTor.util.spam.SpamException;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calcalendar;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemcalendar;
import com.milator.cdaily.business.calitemtypes;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.notuseritem;
import com.milator.cdaily.business.objectsecurity;
import com.milator.cdaily.business.resource;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.StyleHelper;
import com.milator.cdaily.support.TimeZoneDBSource;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.iCalExporter;
import com.milator.cdaily.support.licensing.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base class for all importers.
 */
public abstract class Importer {
	public static final int TYPE_ICAL = 1;
	public static final int TYPE_CSV = 2;
	public static final int TYPE_RSS = 3;
	
	private static final boolean DEBUG = false;


	private StringBuilder messages = new StringBuilder(2048);
	private User user;
	private TimeZone tz;
	
	private calendar cal;
	private Logger logger = new Logger();
	private Locale locale = Locale.getDefault();
	private Properties importSettings = new Properties();
	private String encoding = "UTF-8";
	
	private Map typeCache = new HashMap();
	private Map<String,resource> resourceCache = new HashMap<String,resource>();
	private Map<String,resourcetype> resourceTypeCache = new HashMap<String,resourcetype>();
	
	private int guidSize = -1;
	private int defaultApproved = 1;
	
	private calitem currentItem;
	private ResourceBundle bundle = ResourceBundle.getBundle("captions", locale);
	private DateFormat timeFormat;
	private boolean tieStyleToItemType = WebApp.getBooleanProperty("TieItemStyleToItemType");
	private boolean tzSupport = WebApp.getBooleanProperty("EnableTZSupport");
	private boolean redirected;
	
	private int max_resource_name_length=64;
	private int max_type_name_length=64;
	
	private iCalExporter calExporter;
	private RangeRecorder addedRanges = new RangeRecorder();;
	private Map<String, String> customFields;
	
	/**
	 * Lookup for IANA time zone back links.
	 */
	private IANATimeZoneBackLinkLookup tzBackLinks = new TimeZoneDBSource().getIANATimeZoneBackLinkLookup();
	
	/**
	 * Set when a custom field value has been assigned to an item.
	 */
	protected boolean bCustom;
	private String importURL;
	private long lastModified;
	private String eTag;
	private boolean wipeCalendar;
	
	/**
	 * Styles keyed by style name, loaded on first use and cached here.<br/>
	 * <br/>
	 * The individual properties objects each hold the ID and Name of the style.
	 * */
	private Map<String,Properties> stylesMap;

	
	/** Returns the contents of the Message buffer. */
	public String getMessages(){
		return messages.toString();
	}
	
	/** Adds a single message to the internal import messages buffer. */
	public void addMessage(final String aMessage){
		messages.append(aMessage).append('\n');
	}
	
	/**
	 * @return the tzBackLinks
	 */
	protected IANATimeZoneBackLinkLookup getIANATimeZoneBackLinkLookup() {
		return tzBackLinks;
	}

	/**
	 * Returns the type of the importer.
	 * Valid values: (from <code>com.milator.cdaily.support.importing.Importer</code>)
	 * <ul>
	 * 	<li><code>TYPE_ICAL</code> = 1</li>
	 *  <li><code>TYPE_CSV</code> = 2</li>
	 *  <li><code>TYPE_RSS</code> = 3</li> 
	 *  </ul>
	 * @return an integer representing the type of importer of this object.
	 */
	public abstract int getType();

	/**
	 * Sets the character encoding of the input.<br/>
	 * 
	 * The default is UTF-8.
	 * @param encoding encoding of the input.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Returns the current encoding. The default is UTF-8.
	 * @return current encoding. 
	 */
	public String getEncoding() {
		return encoding;
	}
	/**
	 * Resource bundle to translate keys into the desired language.
	 * @param aBundle
	 */
	public void setResourceBundle(ResourceBundle aBundle){
		this.bundle = aBundle;
	}
	
	/**
	 * Returns the short time format for the user's locale and time zone, created on first use.
	 * @return the DateFormat 
	 */
	public DateFormat getTimeFormat(){
		if(timeFormat==null){
			timeFormat = WebApp.getTimeFormat(DateFormat.SHORT,locale);
			timeFormat.setTimeZone(tz);
		}
		return timeFormat;
	}
	
	/**
	 * Transforms a GUID if needed. If the guid is longer than what fits in 
	 * the database, this method hashes that original GUID into a 40 hex 
	 * length string and returns that value.
	 * @param aGuid Guid to convert 
	 * @return the hash of that Guid if the original value is longer than 
	 *         what fits in the database. Otherwise the original value is 
	 *         returned.
	 *         Note that if there was an error calculating the hash
	 *         the original value is returned.
	 */
	protected String transformGuid(String aGuid){
		if(guidSize<0){
			calitem item = currentItem==null ? new calitem() : currentItem;
			guidSize = item.getColumnDisplaySize("itemguid");
		}
		
		if(aGuid!=null){
			if(aGuid.length()>guidSize){
				try {
					MessageDigest md = MessageDigest.getInstance("SHA1");
					aGuid = util.toHexString(md.digest(aGuid.getBytes("UTF-8")));
				} catch (NoSuchAlgorithmException e) {
					getLogger().logBoth("Error getting SHA1 Hash!", e);
				} catch (UnsupportedEncodingException e) {
					getLogger().logBoth("Error with UTF-8", e);
				}
			}
		}
		return aGuid;
	}
	
	/**
	 * Gets the current Item associated with the specified Guid.  If there is no such event 
	 * in the system then a new current event is created and returned.
	 * @param aGuid Guid to search by.
	 * @return event with that Guid or a new empty event.
	 */
	protected calitem getItemByGuid(String aGuid){
		currentItem = null;
		if(aGuid!=null){
			currentItem = calitem.getByGUID(transformGuid(aGuid));
		}
		
		if(currentItem==null){
			currentItem = createNewDefaultEvent();
		}else{
			saveOriginalEvent(currentItem);
		}
		return currentItem;
	}
	
	/**
	 * Returns the current calitem. If there is none, this method instansiates it.
	 * So if you need a new calitem, this is the place to get it.
	 * @return calitem for the Sub Class to set values then submit by <code>currentItem.update()</code>
	 */
	protected calitem getCurrentEvent(){
		if(currentItem==null){
			currentItem = createNewDefaultEvent();
		}
		return currentItem;
	}
	
	/**
	 * Sets the current event.
	 * @param aCurrentEvent the new current event
	 */
	public void setCurrentEvent(calitem aCurrentEvent){
		currentItem = aCurrentEvent;	
	}

	
	/**
	 * Creates a new default event based on the current calendar.
	 * @return calitem with default values set.
	 */
	protected calitem createNewDefaultEvent(){
		if(cal==null){
			currentItem = new calitem();  //a generic/unbound creation event
		}else{
			currentItem = new calitem(cal);  //creates an event for that calendar with context
		}
		currentItem.owner = user.user_id;
		
		String defItem = getImportSetting("item_type_id",null);
		if(defItem!=null){
			currentItem.item_type_id = Integer.parseInt(defItem);
		}
		if(tieStyleToItemType){
			currentItem.style_id = currentItem.item_type_id;
		}
		currentItem.setType(3);
		currentItem.approved = defaultApproved;  //set from the calendar's auto-approval for the user.
		currentItem.last_update = new Timestamp(System.currentTimeMillis());
		if(tzSupport){
			currentItem.tz_string=tz.getID();
		}
		

		Properties importSettings = getImportSettings();
		Enumeration pnames = importSettings.propertyNames();
		while(pnames.hasMoreElements()){
			String pname = (String)pnames.nextElement();
			if(pname.startsWith("def")){
				String fName = pname.substring(3);
				String pValue = importSettings.getProperty(pname);
				try {
					Field f = calitem.class.getField(fName);
					Object value = pValue;
					//need further converstion?
					Class clazz = f.getType();
					if(clazz==Integer.class || clazz==int.class){
						value = Integer.valueOf(pValue);
					}else if(clazz==boolean.class || clazz==Boolean.class){
						if("1".equals(pValue) || "T".equalsIgnoreCase(pValue) || "Y".equalsIgnoreCase(pValue)){
							value = Boolean.TRUE;
						}else{
							value = Boolean.FALSE;
						}
					}
					f.set(currentItem, value);
				} catch (NoSuchFieldException e) {
					//meaning that this is not a calitem field.
					setCustomField(currentItem, fName, pValue);
				} catch (SecurityException e) {
					WebApp.log("Importing",e);
					System.err.println(e);
				} catch (Exception e) {
					WebApp.log("Importing",e);
				}
			}
		}
		
		return currentItem;
	}
	
	/**
	 * Sets the import settings for this importer. These settings describe various things 
	 * needed to properly map incomming properties to the internal needs of cDaily.
	 * Note that if there are properties added to the properties object after this point
	 * those entries will be lost. It is better to pull the current properties object
	 * then call this method to set the properties.
	 * @param importSettings Settings that control this import
	 */
	public void setImportSettings(Properties importSettings) {
		this.importSettings.clear();
		this.importSettings.putAll(importSettings);
	}
	
	/**
	 * Get the import properties associated with this importer.
	 * @return returns the current properties list to edit.
	 */
	public Properties getImportSettings() {
		return importSettings;
	}
	
	/**
	 * Gets an individual import setting. This is to be used instead of <code>getImportSettings</code>
	 * when the task is to get a single setting. This method returns
	 * the default value if there is no value specified.
	 * @param property name of property to get, this should be the full property name.
	 * @param defaultValue Value to return if there is no setting for the specified property.
	 * @return value for the specified property or the default value.
	 * @see #getImportSettings()
	 */
	public String getImportSetting(String property, String defaultValue){
		return importSettings.getProperty(property,defaultValue);
	}
	
	/**
	 * Associates this importer with the specified user object. This automatically
	 * sets the logger, time zone and locale. This method also 
	 * resets internal TimeFormat objects as those objects are locale/timezone dependent.
	 * @param user
	 */
	public void setUser(User user){
		this.user = user;
		logger = new Logger(this.user,bundle);
		if(this.user.tz_string!=null && tzSupport){
			tz=TimeZone.getTimeZone(this.user.tz_string);
		}else{
			tz=WebApp.getTimeZone();
		}
		
		if(this.user.locales==null){
			locale = Locale.getDefault();
		}else{
			String[] loc = this.user.locales.split(" ");
			if(loc[0].indexOf('_')>0){
				String[] l1 = loc[0].split("_");
				locale = new Locale(l1[0],l1[1]);
			}else{
				locale = new Locale(loc[0]);  //language only
			}
		}
		bundle = ResourceBundle.getBundle("captions", locale);
		timeFormat=null;  //recreated by getTimeFormat() when needed.
		
		updateDefaultApprovedFlag();
	}
	
	public User getUser() {
		return user;
	}

	/**
	 * Get the timezone of the current user. This will be the one that new data that lives as 
	 * a date-time value will be converted to. If the user preference for timezones is not enabled
	 * then this will be the default time zone for this server.
	 * @return the TimeZone object of this users timezone preference
	 */
	public TimeZone getTimeZone() {
		return tz;
	}
	
	/**
	 * Sets the timezone used by this importer without changing the user's preference.
	 * @param aTz
	 */
	public void setTimeZone(TimeZone aTz) {
		tz = aTz;
	}
	
	/** Get the locale for this user. */
	public Locale getLocale() {
		return locale;
	}
	
	/** This is the resource bundle that is to be used to translate keys into the desired language. */
	public ResourceBundle getResourceBundle() { return bundle;}
	
	/** Gets the associated user logger. */
	public Logger getLogger(){
		return logger;
	}
	
	/**
	 * Sets the current context for this import. This places the importer into a calendar 
	 * specific context.
	 * @param aCalendarID calendar specific context for this importer.
	 */
	public void setCalendar(int aCalendarID){
		cal = new calendar(aCalendarID);
		customFields = cal.getCustomFields(false);
		updateDefaultApprovedFlag();
	}
	
	/**
	 * @return Returns the current calendar, could be null.
	 */
	public calendar getCalendar(){
		return cal;
	}
	
	/**
	 * Updates the defaultApproved local flag: 1 if the calendar auto-approves 
	 * items of the user, otherwise 0.
	 */
	private void updateDefaultApprovedFlag(){
		if(cal!=null && user != null){
			defaultApproved = cal.isAutoApprovedFor(user) ? 1 : 0;
		}
	}
	
	/**
	 * @return custom field data for the current calendar.
	 */
	public Map<String,String>getCustomFields(){
		return customFields;
	}
	
	/**
	 * Imports the data that the stream represents. Implementers of this method should call 
	 * {@link #preImportSteps()} before attempting to process the data stream.
	 * @param aInputStream inputstream to import
	 * @return number of import operations actually performed.
	 * @throws IOException if there is a problmem pulling from the inputstream.
	 */
	public abstract int importStream(InputStream aInputStream) throws IOException;

	/**
	 * Imports the URL that the string represents. This defaults to the GET method and 
	 * passes control to {@link #importURL(URL)}
	 * @param aURL url to GET data from.
	 * @return number of items that were imported
	 * @throws IOException for IO problems. If http errors are detected the exception HttpResponseException is 
	 * 			thrown, and it is likely that any exception caught should be treated as a stop import request.
	 */
	public int importURL(String aURL) throws IOException {
		// webcal:// is fetched as http://, webcals:// as https://
		if (aURL.startsWith("webcal://") || aURL.startsWith("webcals://")) {
			aURL = "http" + aURL.substring(6);
		}
		return importURL(new URL(aURL));
	}
	
	/**
	 * Performs the steps that each importer should perform before processing the 
	 * data stream. Wipes the current calendar if that was requested.
	 */
	protected void preImportSteps(){
		if(wipeCalendar){
			try {
				calendar.deleteEvents(cal.calendar_id);
			} catch (SQLException e) {
				WebApp.log("Clearing Calendar for Import. Calendar ID: "+cal.calendar_id, e);
			}
		}
	}
	
	/**
	 * Imports the URL by downloading the stream and calling the {@link #importStream(InputStream)} method.
	 * This method also supports the ETag/If-None-Match and If-Modified-Since http headers.
	 * @param aURL URL to get.
	 * @return number of items that were imported
	 * @throws IOException for IO problems. If http errors are detected the exception HttpResponseException is 
	 * 			thrown, and it is likely that any exception caught should be treated as a stop import request.
	 */
	public int importURL(URL aURL) throws IOException {
		int returnValue = 0;
		InputStream is = null;
		IOException exception = null;
		InputStream es;
		es = null;
		FormHttpURLConnection con = new FormHttpURLConnection(aURL.toString(),"GET");
		if(!StringUtil.isEmpty(eTag)){
			con.addHeader("If-None-Match", eTag);
		}else if(lastModified>0){
			con.setIfModifiedSince(lastModified);
		}
		con.setIgnoreSSLErrors(false);
		con.setFollowRedirects(true);
		con.addHeader("User-Agent", "Mozilla/5.0 (compatible; connectDaily 5.0.1; http://www.calendar-vendor.example/)");
		con.setTimeout(30000);

		
		try {
			int httpResult = con.sendRequest();
			redirected = con.wasRedirected();
			importURL = con.getRequestURL();
			String charset = con.getCharSet();
			if(charset!=null){
				setEncoding(charset);
			}
			if (httpResult == HttpURLConnection.HTTP_OK) {
				if(con.getHeaderField("ETag")!=null){
					eTag = con.getHeaderField("ETag");
				}
				is = con.getInputStream();
				returnValue = importStream(is);
			}else if (httpResult == HttpURLConnection.HTTP_NOT_MODIFIED) {
				//ignore all and cancel.
			}else{
				es = con.getErrorStream();
				String emsg = es==null ? "No Message Given" : StreamUtils.streamToString(es, charset);
				exception = new HttpResponseException(httpResult, emsg, new String[]{importURL});
			}
		} catch (IOException e) {
			exception = e;
		}finally{
			if(is!=null){
				try{is.close();}catch(IOException ioe){}
			}
			if(es!=null){
				try{es.close();}catch(IOException ioe){}
			}
			con.disconnect();
			is = null;
			es = null;
			con = null;
		}
		
		if(exception!=null){
			eTag=null;
			throw exception;
		}
		
		return returnValue;
	}

	/** Method wasRedirected.
	 * @return boolean true if the imported url was redirected. This is only applicable when 
	 * the importer was given a url to import as activated by {@link #importURL(URL)}
	 */
	public boolean wasRedirected() {
		return redirected;
	}
	
	/**
	 * Method getRequestURL.
	 * @return String - url that was requested. If {@link #importURL(String)} was used this value does properly reflect any redirection that took place
	 */
	public String getRequestURL() {
		return importURL;
	}
	
	/**
	 * Gets the type id for a given type. If the type does not yet exist, the 
	 * calitemtypes table is updated with the new type and the new type id is 
	 * returned. Types are cached in typeCache.
	 * @param aItemTypeName name of item type to get or create.
	 * @return integer representing the item type id in the 
	 *         <code>calitemtypes</code> table.
	 */
	private int getItemType(String aItemTypeName) {
		calitemtypes returnValue=null;
		if(typeCache.isEmpty()){
			Iterator<calitemtypes> iter = calitemtypes.getItems().iterator();
			while(iter.hasNext()){
				returnValue = iter.next();
				typeCache.put(returnValue.description, returnValue);
			}
			if(returnValue==null){
				returnValue = new calitemtypes();
			}
			max_type_name_length = returnValue.getColumnDisplaySize("description");
		}
		
		if(aItemTypeName!=null){
			aItemTypeName = aItemTypeName.trim();
			//Google categories are URLs; use the part after the '#'.
			if(aItemTypeName.indexOf("schemas.google.com")>0 && aItemTypeName.indexOf('#')>0 && aItemTypeName.indexOf('#')!=aItemTypeName.length()-1){
				aItemTypeName = aItemTypeName.substring(aItemTypeName.indexOf('#')+1);
			}
			if(aItemTypeName.length()>max_type_name_length){
				aItemTypeName = aItemTypeName.substring(0,max_type_name_length).trim();
			}
		}
		returnValue = (calitemtypes)typeCache.get(aItemTypeName);
		if(returnValue==null){
			returnValue = calitemtypes.getByDescription(aItemTypeName);
			if(returnValue==null){
				returnValue = new calitemtypes();
				returnValue.description = aItemTypeName;
				try {
					logger.logLocal("Importer creating new Item Type: "+aItemTypeName);
					returnValue.update();
					logger.logObjectMessage(returnValue, "Created via import.");
					
					//set default permissions.
					objectsecurity.setCreatorDefaultPermissions(32772, returnValue.item_type_id, user);
					objectsecurity.setGroupDefaultPermissions(32772, returnValue.item_type_id, user.user_id);
					if(WebApp.getBooleanProperty("MinimalSecurityMode")){
						int pubID = WebApp.getPublicUserID(null);
						if(pubID>0){
							objectsecurity.setEntityPermissions(2, pubID, 32772, returnValue.item_type_id,false);
						}
					}
					
					
				} catch (SQLException e) {
					logger.logLocal("Adding new type", e);
				}
			}
			typeCache.put(aItemTypeName,returnValue);
		}
		return returnValue.item_type_id;
	}
	
	private resource createResource(String aDesc, String aCategory){
		resource returnValue = new resource();
		returnValue.resource_name = aDesc;
		try {
			resourcetype category = null;
			String category2 = aCategory;
			if(bundle!=null && bundle.containsKey(category2)){
				category2 = bundle.getString(category2);
			}
			category = resourceTypeCache.get(category2);
			final int pubID = WebApp.getPublicUserID(null);
			if(category==null){
				category = resourcetype.getItemByName(category2);
				if(category==null){
					category = new resourcetype();
					category.type_description = category2;
					category.update();
					
					//set default permissions.
					objectsecurity.setCreatorDefaultPermissions(32770, category.resource_type_id, user);
					objectsecurity.setGroupDefaultPermissions(32770, category.resource_type_id, user.user_id);
					if(pubID>0 && WebApp.getBooleanProperty("MinimalSecurityMode")){
						objectsecurity.setEntityPermissions(2, pubID, 32770, category.resource_type_id,false);
					}
				}
			}
			returnValue.resource_type_id = category.resource_type_id;
			returnValue.update();
			objectsecurity.setCreatorDefaultPermissions(32771, returnValue.resource_id, user);
			objectsecurity.setGroupDefaultPermissions(32771, returnValue.resource_id, user.user_id);
			if(pubID>0 && WebApp.getBooleanProperty("MinimalSecurityMode")){
				objectsecurity.setEntityPermissions(2, pubID, 32771, returnValue.resource_id, false);
			}
		} catch (SQLException e) {
			WebApp.log("Adding Resource",e);
		}
		
		return returnValue;
	}
	
	/**
	 * Parses the given values and adds the correct resources into the 
	 * system then associates those resources to the wrapping event.
	 * Note that this method assumes the wrapping event is the current event.
	 * @param aResourceFlags comma delimited description of resources to use
	 * @param aAssetType category to use if needing to add a new resource.
	 * @param aAmountFlags number of units of this asset to reserve.
	 */
	protected void setResources(String aResourceFlags, String aAssetType, String aAmountFlags){
		int amount = 1;
		if(!StringUtil.isEmpty(aAmountFlags)){
			try{
				amount = Integer.parseInt(aAmountFlags);
			}catch(NumberFormatException nfe){
				//keep the default amount.
			} 
		}
		
		if(StringUtil.isEmpty(aAssetType)){
			aAssetType = "Unknown";
		}else if(aAssetType.charAt(0)=='\"'){
			aAssetType = aAssetType.substring(1,aAssetType.length()-1);
		}
		if(aAssetType.endsWith("\"")){
			aAssetType = aAssetType.substring(0,(aAssetType.length()-1));
		}
		
		resource res = null;
		
		String[] props = new String[64];
		int l = util.crackLine(aResourceFlags,',',props);
		
		if(resourceCache.isEmpty()){
			Iterator<resource> iter = resource.getItems().iterator();
			while(iter.hasNext()){
				res = iter.next();
				resourceCache.put(res.resource_name, res);
			}
			if(res==null){
				res = new resource();
			}
			max_resource_name_length = res.getColumnDisplaySize("resource_name");
		}
		
		calitem item = getCurrentEvent();
		for (int i = 0; i < l; i++) {
			String name = props[i];
			if(StringUtil.isEmpty(name)){
				continue;
			}
			name=name.trim();
			if(name.length()>max_resource_name_length){
				name = name.substring(0,max_resource_name_length).trim();
			}
			
			res = resourceCache.get(name);
			if(res==null){
				//fall back to a case-insensitive match on the resource name
				Collection<resource> rc = resourceCache.values();
				for(resource r : rc){
					if(name.equalsIgnoreCase(r.resource_name)){
						res = r;
						break;
					}
				}
				
				if(res==null){
					res = createResource(name,aAssetType);
				}
				
				resourceCache.put(name, res);
			}
			
			item.addResource(res.resource_id, user.user_id, amount);
		}
		
	}
	
	
	/**
	 * Sets the item type of the current event from the first comma delimited 
	 * value of aParam. <br/>
	 * If there is no type id by that name, one is created. <br/>
	 * If the name is too long, it is truncated and that trimmed and truncated value is used.
	 * @param aParam name of the item type.
	 */
	protected void setItemType(String aParam){
		//fill up properties array.
		String[] props = new String[16];
		int l = util.crackLine(aParam, ',', props);
		if(l>=1){
			calitem evt = getCurrentEvent();
			evt.item_type_id=getItemType(props[0]);
			if(tieStyleToItemType){
				evt.style_id=evt.item_type_id;
			}
		}
	}
	
	/**
	 * Creates a style with the specified name in the first free style slot and saves 
	 * the style properties.
	 * @param aStyleName new style name to create.
	 * @return properties object holding the ID and Name of the new style.
	 */
	private Properties createEmptyStyle(String aStyleName){
		int newStyle = Integer.MIN_VALUE;
		
		Properties sp = WebApp.getStyleProperties();
		int maxStyle = Integer.parseInt(sp.getProperty("MaxItemStyles","0"));
		
		for(int x=1;x<=maxStyle;x++){
			if(sp.getProperty("Name"+x)==null || "null".equals(sp.getProperty("Name"+x))){
				newStyle = x;
				break;
			}
		}
		if(newStyle<0){
			newStyle = maxStyle+1;
		}
		
		sp.setProperty("Name"+newStyle, aStyleName);
		sp.setProperty("MaxItemStyles", Integer.toString(maxStyle+1));
		WebApp.saveStyleProperties();


		Properties returnValue = new Properties();
		returnValue.setProperty("ID", Integer.toString(newStyle));
		returnValue.setProperty("Name",aStyleName);

		stylesMap.put(aStyleName, returnValue);
		
		return returnValue;
	}
	
	/**
	 * Tries to set the style on the current event based on the name of the text passed in. 
	 * If the style is not found a new style is created and the current event gets the new style 
	 * (handled via <code>getCurrentEvent()</code>). If no style name is given no style 
	 * is set on the current event.
	 * @param aStyle style to set
	 */
	protected void setStyle(String aStyle){
		//fill up properties array.
		String[] props = new String[6];
		int l = util.crackLine(aStyle, ',', props);
		if(l>=1){
			String sname = props[0];
			if(stylesMap==null){
				stylesMap = StyleHelper.getStylePropertiesMap();
			}
			Properties style = stylesMap.get(sname);
			if(style==null){
				style = createEmptyStyle(sname);
			}

			getCurrentEvent().style_id=Integer.parseInt(style.getProperty("ID"));
        }
	}
	
	
	private int nameLength=Integer.MIN_VALUE,addressLength=Integer.MIN_VALUE;
	
	/** 
	 * Sets the location of the current event. A new location is created if none 
	 * exists with that name.
	 * @param aLocation name of the location, optionally followed by a comma and the address.
	 * @param aMapURL optional "latitude;longitude" pair for a new location.
	 */
	public void setLocation(String aLocation, String... aMapURL){
		String[] la = getLocationPair(aLocation);
		calitem item = getCurrentEvent();
		if(la==null || la[0] == null){
			item.location_id=null;
		}else{
			location loc = location.getByName(la[0],locale);
	
			boolean bAdd=false, bMod = false;
			if(loc==null){
				loc = new location();
				loc.location_name = la[0];
				loc.location_address = la[1];
				if(aMapURL.length==1 && aMapURL[0]!=null){
					try{
						String[] aLatLong = aMapURL[0].split(";");
						loc.latitude =  Double.valueOf(aLatLong[0]);
						loc.longitude = Double.valueOf(aLatLong[1]);
					}catch(Exception e){
						//set both to null
						loc.latitude=null;
						loc.longitude=null;
					}
				}
				bAdd = true;
			}else{
				if(!loc.isFlagSet(1)){
					if(la[1]==null){
						if(loc.location_address!=null){
							bMod = true;
							loc.location_address = null;
						}
					}else{
						if(!la[1].equals(loc.location_address)){
							bMod = true;
							loc.location_address = la[1];
						}
					}
				}
			}
			
			if(bAdd || bMod){
				try {
					loc.update();
					if(bAdd){
						//set creator/public permissions flags.
						User user = getUser();
						if(user!=null){
							objectsecurity.setCreatorDefaultPermissions(32784, loc.location_id, user);
							objectsecurity.setGroupDefaultPermissions(32784, loc.location_id, user.user_id);
							if(WebApp.getBooleanProperty("MinimalSecurityMode")){
								int pubID = WebApp.getPublicUserID(null);
								if(pubID>0){
									objectsecurity.setEntityPermissions(2, WebApp.getPublicUserID(null), 32784, loc.location_id,false);
								}
							}
						}
					}
					
				} catch (SQLException e) {
					WebApp.log("Importer.setLocation(\""+aLocation+"\")",e);
					WebApp.log("aLocationPair[0]=["+la[0]+"]\naLocationPair[1]=["+la[1]+"]\nbAdd="+bAdd+"\nbMod="+bMod+"\nloc="+loc.dumpObject());
					item.location_id=null;
					return;
				}
			}
			if(item.location_id==null || !item.location_id.equals(loc.location_id)){
				item.location_id = loc.location_id;
			}
		}
	}
	
	

	private String[] getLocationPair(String aLocation) {
		if(StringUtil.isEmpty(aLocation)){
			return null;
		}
		
		String locName = null, locAddr = null;
		int index = aLocation.indexOf(',');
		if(index>0){
			locName = aLocation.substring(0,index).trim();
			if(aLocation.length()>index){
				locAddr=aLocation.substring(index+1).trim();
			}
			
		}else{
			locName = aLocation.trim();
		}
		
		if(nameLength<0){
			location lt = new location();
			nameLength = lt.getColumnDisplaySize("location_name",128);
			addressLength = lt.getColumnDisplaySize("location_address",255);
		}		

		//limit the length of these things.
		if(locName.length()>nameLength){
			locName = locName.substring(0,nameLength).trim();
		}
		if(locAddr!=null){
			if(locAddr.length()>addressLength){
				locAddr = locAddr.substring(0,addressLength).trim();
			}
		}
		
		String[] returnValue = new String[2];
		if(!StringUtil.isEmpty(locName)){
			returnValue[0] = locName;
		}
		if(!StringUtil.isEmpty(locAddr)){
			returnValue[1] = locAddr;
		}

		return returnValue;
	}

	/**
	 * Method registerAddedEvent records the ID of an event that this importer has added.
	 * @param aItem - item that was added.
	 */
	public void registerAddedEvent(calitem aItem) {
		addedRanges.addValue(aItem.cal_item_id);
	}
	
	/**
	 * @return returns the ranges of items added by this importer.
	 */
	public int[][] getAddedEventRanges(){
		return addedRanges.getRanges();
	}
	
	/**
	 * Saves the original state of the event. This is used by the export list of 
	 * events that where actually touched (modified or updated) by this import. This method 
	 * should be called <b>BEFORE</b> any modification or updating is done to the event 
	 * otherwise the original state will be lost.
	 * @param aItem - item to get the original data of.
	 */
	public void saveOriginalEvent(calitem aItem) {
		if(calExporter==null){
			calExporter = new iCalExporter();
			calExporter.setResourceBundle(bundle);
			calExporter.setOptions(7);
			calExporter.setDefaultTimeZone(getTimeZone().getID());
			calExporter.setIncludeRecurrence(true);
		}
		calExporter.setCalItem(aItem);
	}
	
	/**
	 * Attempts to set a custom field on the specified calitem.
	 * @param aItem calitem to modify custom field data, this might not be the 
	 *              current item depending on the import type.
	 * @param aCF name of custom field to set, case of the name will not be used.
	 * @param aData new value for the custom field.
	 * @return true of the custom field name was found in the custom fields 
	 *              collection for the current calendar. false if there is no 
	 *              such field name in the current calendar.
	 */
	protected boolean setCustomField(calitem aItem, String aCF, String aData){
		for(String cfName : customFields.keySet()){
			if(cfName.equalsIgnoreCase(aCF)){
				aItem.getXMLTabData().setProperty(cfName, aData);
				bCustom = true;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates the ala-carte rollup for this item as per the current time and context of 
	 * this importer. A calitemcalendar entry is created for each calendar including 
	 * the item's calendar; calendars that auto-approve the user are marked as approved.
	 * Can be over-ridden for optimization purposes as needed.
	 * @param aItem item to rollup
	 */
	protected void createAlaCarteRollups(calitem aItem){
		if(!WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP)){
			return;
		}
		User user = getUser();
		if(calendarIds==null){
			calendarIds = calcalendar.getIDsIncludingThisChild(aItem.calendar_id);
			approvedCalendarIds = new int[calendarIds.length];
			for(int x=0; x<calendarIds.length; x++){
				if(calendar.isAutoApprovedFor(user, calendarIds[x])){
					approvedCalendarIds[x] = calendarIds[x];
				}
			}
			Arrays.sort(approvedCalendarIds);
		}
		Timestamp lu = new Timestamp(System.currentTimeMillis());
		for(int calid : calendarIds){
			calitemcalendar ci = new calitemcalendar(calid, aItem.cal_item_id);
			//if in approved list mark self as approved.
			if(Arrays.binarySearch(approvedCalendarIds,calid)>=0){
				ci.approved_state = 1;
				ci.approve_date = lu;
				ci.approver = user.user_id;
			}
			try {
				ci.update();
			} catch (SQLException e) {
				WebApp.log("Creating ala-carte rollup!",e);
			}
		}
	}
	private int[] calendarIds;
	private int[] approvedCalendarIds;
	
	/**
	 * Method getModifiedEvents.
	 * @return String - get the modified events formated as iCal calendar file segment body.
	 */
	public String getModifiedEvents() {
		if(calExporter==null){
			return null;
		}else{
			return calExporter.toString();
		}
	}
	
	/**
	 * Removes the last add entry to the modified events list. This is helpful whenever an 
	 * item was marked as having been modified, but it was later determined that nothing had 
	 * actually changed, and placing the modified event copy would be incorrect.
	 */
	protected void removeLastChangeRecordCopy() {
		calExporter.revertLastAddEntry();
	}
	
	private static class FieldLengthLimit{
		/** max length of the field */
		public int maxLength;
		/** the field */
		public Field field;
		
		/**
		 * Creates a FieldLenghtLimit object with the specified length and field 
		 * information. 
		 * @param aMaxLength desired maximum length
		 * @param aField field with a {@link String} data type.
		 */
		public FieldLengthLimit(int aMaxLength, Field aField){
			maxLength = aMaxLength;
			field = aField;
		}
	}
	/**
	 * Set of fields that get their length trimmed (to prevent 
	 * attempting to store more data in the field than it is designed to).
	 */
	private static Set<FieldLengthLimit> setFields;
	
	/**
	 * Trims the length of all string input data to what is actually stored in the database.
	 * The string field lengths are calculated on the first use.
	 * @param aItem item to trim string field lengths of
	 */
	protected void trimInputStringLengths(calitem aItem){
		if(setFields==null){
			Set<FieldLengthLimit> s = new HashSet<FieldLengthLimit>();
			try {
				for(Field field : aItem.getClass().getDeclaredFields()){
					//now we have a field, see if it needs processing
					final int mod = field.getModifiers();
					if((mod & Modifier.PUBLIC)==Modifier.PUBLIC && !((mod&Modifier.STATIC)==Modifier.STATIC) && String.class.equals(field.getType())){
						//add it to set.
						int len = aItem.getColumnDisplaySize(field.getName());
						if(len>=0 && len!=Integer.MAX_VALUE){
							s.add(new FieldLengthLimit(len, field));
						}
					}
				}
			} catch (SecurityException e) {
				getLogger().logBoth("Trimming Strings", e);
			}
			
			setFields = s;
		}
		
		try {
			for(FieldLengthLimit flf : setFields){
				String str = (String)flf.field.get(aItem);
				if(str != null && str.length()>flf.maxLength){
					flf.field.set(aItem, str.substring(0,flf.maxLength));
				}
			}
		} catch (IllegalAccessException e) {
			getLogger().logBoth("Trimming Strings!", e);
		}
	}
	
	/** 
	 * Performs any additional actions after updating the item. By default this 
	 * method updates the reminders associated with this item (based on the user's 
	 * updated settings). Sub Classes are free to over-ride this method if they 
	 * want to do something more with the imported data, but should always call 
	 * super.postUpdate(aItem).
	 * @param aItem item to perform actions on.
	 */
	protected void postUpdate(calitem aItem){
		try {
			notuseritem.updateReminderAlarms(aItem);
		} catch (SQLException e) {
			getLogger().logBoth("Updating Reminders!", e);
		}
	}
	
	/**
	 * Pre update steps. This calls {@link #trimInputStringLengths(calitem)} and then 
	 * runs the safety (spam) check on the item.
	 * @param aItem item to pre process.
	 * @throws SQLException if there is a problem that would prevent updating the item.
	 * 			or there is a matter of concern in the event data, for example 
	 * 			a spam trap. See {@link SpamException}
	 */
	protected void preUpdate(calitem aItem) throws SQLException {
		trimInputStringLengths(aItem);
		try {
			com.milator.cdaily.support.WebApp.checkSafety(aItem,getUser());
		} catch (SpamException e) {
			addMessage(bundle.getString("EntryNotConverted")+"\nUID: "+aItem.itemguid+"\n"+e.toString());
			getLogger().logBoth("Import Spam Exception - UID: "+aItem.itemguid+" - "+e.toString());
			throw e;
		}
	}
	
	/**
	 * Tells whether the imported stream contained uids (as opposed to those in the database).
	 * Returns false by default.
	 * @return true if there is a valid uid in the import stream.
	 */
	public boolean streamHadUIDs() {
		return false;
	}
	
	/**
	 * the last modified data of the destination URL that was last successfully 
	 * imported. If this value was successfully set (this being non-zero), this data will be sent 
	 * via the if-modified-since http header.
	 * @param aLastModified the millisecond date time of last import.
	 */
	public void setLastModified(long aLastModified) {
		lastModified = aLastModified;
	}

	/**
	 * Sets the flag asking if the calendar is to be wiped of all 
	 * current data before importing new data. If this flag is set 
	 * the importer will call:<br/>
	 * <code>
	 * calendar.deleteEvents(<i>calendarID</i>);
	 * </code>
	 * before importing. 
	 * @param aWipeCalendar - true if the calendar is to be wiped 
	 *                        of existing data before importing 
	 *                        the new data. false if this service 
	 *                        is not to be applied.
	 */
	public void setWipeCalendar(boolean aWipeCalendar) {
		wipeCalendar = aWipeCalendar;
	}

	/**
	 * @return the eTag value of the destination URL that was last successfully 
	 * imported. If this value is non-null, this data will be sent 
	 * via the If-None-Match http header.
	 * @see #setETag(String)
	 */
	public String getETag() {
		return eTag;
	}

	/**
	 * Sets the eTag value that the remote url returned for its
	 * last successful update. If this value is non-null, any 
	 * import URL operations will send the contents as 
	 * an If-None-Match http header. The import will not happen 
	 * if this http header is set and the result is 304 
	 * not modified.
	 * @param aETag the eTag to set
	 * @see #getETag()
	 */
	public void setETag(String aETag) {
		eTag = aETag;
	}

}
