/*
 * Decides whether this installation is licensed and which features, limits and prices apply, all
 * driven by configuration properties read through getProperty. init computes the overall licensed
 * flag once, through checkLicense (trial expiry check, then a signature check tried against each
 * local host name and address) or as true when validation is off. Feature queries start from
 * isFeatureAvailable, which derives the tier from LicensedCalendars (an "L" suffix marks the
 * skinny edition) and from per-module signed keys cached in mModules. isFeatureEnabled then layers
 * configuration switches and user security on top. Pricing methods turn the calendar limit into a
 * package key and look it up in a JSON resource that is parsed once and kept.
 */
package com.milator.cdaily.support.licensing;

import com.MilaTor.dates.InvalidDateException;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.io.StreamUtils;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandardLicensingModel extends AbstractLicensingModel {

   public final static String MODULE_VIRTUALHOST = "VirtualHostMapping";
   public final static String MODULE_SYNC = "Sync";
   public final static String MODULE_CUSTOMFIELDS = "CustomFields";
   
   public final static String[] MODULE_LIST = { MODULE_SYNC, MODULE_CUSTOMFIELDS, MODULE_VIRTUALHOST };
   
   /**
    * Parsed pricing resource, null until getPricing first loads it successfully; a failed load
    * leaves it null, so the next call tries again.
    */
   private JSONObject pricingData;
   
   /**
    * Cache of verifyModuleLicense results keyed by module name only, created on first use; the
    * option passed on the first lookup of a module decides the cached answer for every later call.
    */
   private Map<String, Boolean> mModules;
   /**
    * Null means not yet decided, which checkLicense relies on; an expired trial sets it to FALSE
    * before the signature step so that step is skipped. isLicensed unboxes it, so init must run
    * before isLicensed.
    */
   private Boolean bLicensed;

   
   public void init(ServletContext servletContext) {
      super.init(servletContext);
      
      if (isLicenseValidating()) {
         // checkLicense also writes this field itself, but this assignment replaces it with the
         // boolean result, so a null left by a host lookup failure becomes false.
         bLicensed = checkLicense();
      }
      else {
         bLicensed = Boolean.TRUE;
      }
   }
   
   @Override
   public boolean isLicensed() {
      return bLicensed;
   }


   @Override
   public boolean isFeatureAvailable(Feature feature) {
      // Starts as true, so any feature not named in the switch below is available under every
      // tier.
      boolean bRetVal = true;
      
      switch (feature) {
      // These features are only available in higher license models.
      case ALACARTE_ROLLUP: 
      case RADIUS_SEARCH:
         // With LicensedCalendars "25" or a negative value (unlimited) these are available; "10"
         // is not.
         bRetVal = (this.getMaxCalendars() >= 25);
         break;
      case ADVANCED_SEARCH:
         bRetVal = (this.getMaxCalendars() >= 10);
         break;
      // We don't allow the Resources skinny version.
      case RESOURCE_UNLIMITED_RESOURCES: 
      case UNLIMITED_EVENTTYPES: 
      case SOCIAL_MEDIA:
      case INTERNAL_HEADER:
      case PLANNER_VIEW:
      case CONFIG_USERS:
      case CONFIG_DATABASE:
      case MANAGE_SECURITY:
      case CONFIG_GROUPS:
      case CONFIG_SECURITY:
      case USER_NOTIFICATIONS:
      case VIEW_LICENSE:
      case RECURRING_IMPORTS:
      case CSV_EXPORT:
      case RESOURCES:
      case SMS_REMINDER:      
         // Skinny means LicensedCalendars ends in "L", for example "10L".
         bRetVal = !isSkinny(); 
         break;
      case RESOURCE_ATTRIBUTES:
         bRetVal = (!isSkinny() && (this.getMaxCalendars() >= 25));
         break;
      case RESOURCETYPES_RECURSIVE:
         bRetVal = false;
         break;
      case VIRTUAL_HOST_MAPPING: 
         bRetVal = isModuleLicensed(MODULE_VIRTUALHOST);
         break;
      case TRANSFER_FILES: // if not WAR file!
         bRetVal = !WebApp.isWarFile(); 
         break;
      case SYNC_MODULE:
         bRetVal = isModuleLicensed(MODULE_SYNC);
         break;
      case CUSTOM_FIELDS:
         bRetVal = isModuleLicensed(MODULE_CUSTOMFIELDS);
         break;
      default:
         // Intentionally blank.
         break;
      }      
      
      return bRetVal;
   }
   
   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractLicensingModel#isFeatureEnabled(com.milator.cdaily.support.licensing.Feature, com.milator.cdaily.business.User)
    */
   @Override
   public boolean isFeatureEnabled(Feature feature, User... user) {
      // Starts from tier availability. The administration cases use |= so a support user gets them
      // even when the tier lacks them, while the other cases use &= so configuration can only
      // narrow what the tier allows.
      boolean bRetVal = isFeatureAvailable(feature);
      
      switch (feature) {
      case VIEW_LICENSE:
      case CONFIG_USERS:
      case CONFIG_DATABASE:
      case MANAGE_SECURITY:
      case CONFIG_GROUPS:
      case CONFIG_SECURITY:
         if (user.length > 0) {
            bRetVal |= WebApp.isSupport(user[0]);
         }
         break;
      case ANONYMOUS_DATA_EXPORT: // only show if property is true and license allows.
         // Defaults to true when the property is absent, unlike the other switches below, which
         // default to off.
         bRetVal &= getBooleanProperty("EnableICalExport", true);
         break;
      case ALACARTE_ROLLUP:
         bRetVal &= getBooleanProperty("EnableAlaCarteRollup", false);
         break;
      case CUSTOM_FIELDS:
         if ((bRetVal) && (user.length > 0)) {
            // When the module is licensed and a user is given, the user's security token replaces
            // the result; with no user the licence answer stands.
            bRetVal = user[0].checkSystemSecurity("tok_CustomFieldDef");
         }
         break;
      case RESOURCES:
      case RESOURCE_ATTRIBUTES: 
      case RESOURCETYPES_RECURSIVE:
         // A true DisableResources property turns these off even on tiers that allow them.
         bRetVal &= (getBooleanProperty("DisableResources", false) == false);
         break;
      case SMS_REMINDER:
         bRetVal &= (getProperty("SMSTransportProperties") != null);
         break;
      case LOCATIONS:
         bRetVal &= getBooleanProperty("EnableLocations", false);
         break;
      default:
         // intentionally blank.
      }
      
      return bRetVal;
   }
   
   /**
    * Answers from the cache when possible and otherwise verifies once and caches the result; only
    * the first optional argument is used as the option.
    */
   protected boolean isModuleLicensed (String strModuleName, String... strOption) {
      if (mModules == null) {
         mModules = new HashMap<String, Boolean>();
      }
      
      Boolean bRetVal = mModules.get(strModuleName);
      if (bRetVal == null) {
      
      
         String strOptionString;
         // Callers may pass an explicit null array as well as no arguments; both mean no option.
         if ((strOption == null) || (strOption.length == 0)) {
            strOptionString = null;
         }
         else {
            strOptionString = strOption[0];
         }
         
         bRetVal = verifyModuleLicense(strModuleName, strOptionString);
      
         mModules.put(strModuleName, bRetVal);
      }
      return bRetVal;
  }

   private boolean verifyModuleLicense (String strModuleName, String strOption) {
      // A module with no <name>.LicenseKey property is unlicensed even when validation is turned
      // off; validation being off only skips the signature check.
      String strKey = getProperty(strModuleName + ".LicenseKey");
   
      if (StringUtil.isEmpty(strKey)) {
         return false;
      }
      else {
         if (!isLicenseValidating()) {
            return true;
         }
         
         // The signed text is the main LicenseKey followed by the module name and the optional
         // option, for example main key + "Sync" for the Sync module.
         StringBuilder stringValue = new StringBuilder(256);      
         stringValue.append(getProperty("LicenseKey"));
         stringValue.append(strModuleName);
         
         if (strOption != null) {
            stringValue.append(strOption);
         }
         
         boolean bRetVal = verifySignature(stringValue.toString(), strKey, true);
         
         if (bRetVal) {
            log("connectDaily 5.0.1 module (" + strModuleName + ") Licensed.");
         }
         else {
            log("connectDaily 5.0.1 module (" + strModuleName + ") Not Licensed.");
         }
         return bRetVal;
      }
      
   }
   
   private boolean checkLicense() {
      if (isLicenseValidating() == false) {
         return true;
      }
      
      // An empty value means a non-trial licence, which skips straight to the signature check.
      String strExpirationDate = getProperty("LicenseExpirationDate", "");

      //If there is a trial license expiration date then add a two week grace period if hosted.
      if (strExpirationDate.length() > 0) {
         try {
            // for trial installations there is a built in 2 week grace period in hosted versions.
            SaneDate today = new SaneDate(WebApp.getTimeZone(), Locale.getDefault());
            SaneDate expirationDate = new SaneDate(strExpirationDate, 10);
            // Built as a separate date so that adding the grace days does not alter
            // expirationDate, which is still used for logging and the 30-day difference.
            SaneDate gracePeriodEndDate = new SaneDate(expirationDate.getJulianDate());
            
            // Only hosted installs without an InitialSetup property get the 14 days; for example
            // expiry Julian day 100 gives a grace end of 114, and today 115 marks the install
            // unlicensed.
            if ((WebApp.isHosted()) && (getProperty("InitialSetup") == null)) {
               //Licensed - add trial grace period
               gracePeriodEndDate.add(14);
            } 
            if (today.after(gracePeriodEndDate) == true) {
               bLicensed = Boolean.FALSE;
               log("Expired trial period " + expirationDate + " Today=" + today);
            }
            if (WebApp.isHosted()) {
               //If trial expirationDate is 30 days from today set up to go to welcome page.
   
               int expt = expirationDate.getJulianDate();
               int today2 = today.getJulianDate();
               
               int difference = expt - today2;
               // The difference is negative once the expiry has passed, so expired trials also get
               // the welcome page.
               if (difference <= 30) {
                  WebApp.setProperty("DefaultLoginPage", "Welcome.html?from_login=1");
               }
            }
         } catch (InvalidDateException ide) {
            bLicensed = Boolean.FALSE;
            log("Exception Caught", ide);
            strExpirationDate = "";
         } 
      }
      // bLicensed is equal to null IF we haven't calculated it yet.
      if (bLicensed == null) {
         InetAddress local;
         try {
            local = InetAddress.getLocalHost();
            // Candidates in order: the full host name, the part before the first dot (for example
            // "host.local" gives "host"), then the IP address; the loop stops at the first
            // success, otherwise the last result stays.
            List<String> addresses = new ArrayList<String>();
            String hostName = local.getHostName();
            addresses.add(hostName);
            if (hostName.indexOf('.') > 0) {
               addresses.add(hostName.substring(0, hostName.indexOf('.')));
            }
            addresses.add(local.getHostAddress());
            
            // Try each address to see if we pass 
            for (String string : addresses) {
               // The customer name is joined with the trial expiry string, which is empty for
               // non-trial licences, so the signed text must include the same suffix.
               bLicensed = verifyLicense(string, 
                     getProperty("JDBCConnectString"), 
                     getProperty("CustomerName") + strExpirationDate, 
                     getProperty("UpdateExpirationDate"), 
                     getProperty("LicensedCalendars", "10"), 
                     hashJDBCParms(), 
                     getProperty("LicenseKey"));
               if ((bLicensed != null) && (bLicensed.booleanValue() == true)) {
                  break;
               }
            }
         } catch (UnknownHostException uhe) { 
            // A failed host lookup leaves bLicensed null, which the lines below report as
            // demonstration mode and return as false.
            uhe.printStackTrace(System.out);
            log("WebApp.checkLicense() ", uhe);
         }
      }
      if ((bLicensed == null) || (bLicensed.booleanValue() == false)) {
         log("connectDaily 5.0.1 is running in demonstration mode.");
      }
      return (bLicensed == null) ? false : bLicensed.booleanValue();
   }
   
   /**
    * Two checks run before the signature: the update expiry must not be before the build date, and
    * the calendars in the database must not exceed getMaxCalendars.
    */
   private boolean verifyLicense (
         String strInetAddress, 
         String strJDBCConnectString, 
         String strCustomerNameWithId, 
         String strUpdateExpirationDate, 
         String strLicensedCalendars, 
         String strJDBCUserId, 
         String strKey) {
      
      try {
         SaneDate save =  WebApp.getBuildDate();
         // Version check
         SaneDate expirationDate = new SaneDate(strUpdateExpirationDate, 10);      
         if (expirationDate.getJulianDate() < save.getJulianDate()) {
            log("Your license key is not good for this build of connectDaily."
                  + " UpdateExpiration=" + expirationDate.toString()
                  + " Software Build Date: " + save.toString());
            return false;
         }
      } catch (InvalidDateException ide) {
         log("WebApp.BUILD_DATE=" + WebApp.getBuildDate() + ", updateExpirationDate=" + strUpdateExpirationDate);
         log("Invalid Date Exception!", ide);
         return false;
      }
      
      // The limit comes from the LicensedCalendars property through getMaxCalendars, not from
      // strLicensedCalendars, which only feeds the signed text.
      int licensedcalendars = getMaxCalendars();
      int calendars = calendar.getCurrentCalendarCount();  
      if (licensedcalendars < calendars) {
         log("The number of calendars in the database exceeds the value"
               + " for the license. Current= "+calendars+" Max="+licensedcalendars);
         return false;
      }        
      // Fields are joined with "~" in a fixed order; changing the order or the separator changes
      // the text checked against strKey.
      String strValue = strInetAddress + "~" + 
             strJDBCConnectString + "~" + 
             strJDBCUserId + "~" + 
             strUpdateExpirationDate + "~" + 
             strLicensedCalendars + "~" + 
             strCustomerNameWithId;

      return verifySignature(strValue, strKey, false);     
   }
   
   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractLicensingModel#getMaxCalendars()
    */
   @Override
   public int getMaxCalendars() {
      // Strips a trailing "L" before parsing, so "10L" gives 10. A negative value such as "-1"
      // becomes Integer.MAX_VALUE, meaning unlimited, and a non-numeric value throws
      // NumberFormatException.
      int retVal;
      
      String strLicensedCalendars = getProperty("LicensedCalendars");
      
      if (strLicensedCalendars.endsWith("L")) {
         // strip off L
         retVal = Integer.parseInt(strLicensedCalendars.substring(0, strLicensedCalendars.length()-1));
      }
      else {
         retVal = Integer.parseInt(strLicensedCalendars);
      }
      if (retVal < 0) {
         retVal = Integer.MAX_VALUE;
      }
      
      return retVal;
   }


   public boolean isSkinny() {
      String strLicensedCalendars = getProperty("LicensedCalendars");
      
      return strLicensedCalendars.endsWith("L");
   }
   
   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractLicensingModel#getMaxEventTypes()
    */
   @Override
   public int getMaxEventTypes() {      
      if (isSkinny()) {
         return 10;
      }
      else {
         return Integer.MAX_VALUE;
      }
   }


   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractLicensingModel#getMaxResources()
    */
   @Override
   public int getMaxResources() {
      if (this.isSkinny()) {
         return 10;
      }
      else {
         return Integer.MAX_VALUE;
      }
   }

   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractLicensingModel#isAnyFeatureLicensed()
    */
   @Override
   public boolean isAnyFeatureLicensed() {
      return true;
   }

   public String getPricingOption(String strOptionName) {
      return null;
   }
   
   private JSONObject getPricing() {
      if (pricingData == null) {
         InputStream inputStream = null;
         try {
            // Reads the resource from the class path; the stream is closed in the finally block
            // whether or not parsing succeeds.
            inputStream = this.getClass().getResourceAsStream("/resources/StandardPricing.json");
            String strJSONData = StreamUtils.streamToString(inputStream);
            
            pricingData = new JSONObject(strJSONData);
         }
         catch (IOException ioe) {
            ioe.printStackTrace(System.err);
         }
         finally {
            if (inputStream != null) {
               try { inputStream.close(); } 
               catch (IOException e) { /* yes, ignore this! */ }
            }
         }
      }
      return pricingData;
   }
   
   public SortedMap<String, JSONObject> getPricingMap() {
      // Keyed by package id with string ordering, so "10" sorts before "5".
      SortedMap<String, JSONObject> mapData = new TreeMap<String, JSONObject>();
      
      JSONArray jsonData = getPricing().getJSONArray("Packages");
      for (int i = 0; i < jsonData.length(); i++) {
         JSONObject packageData = jsonData.getJSONObject(i);
         mapData.put(packageData.getString("id"), packageData);
      }
      return mapData;
   }
   /**
    * Linear search over Packages by id; returns null when no package matches, and callers below
    * read from the result without a null check.
    */
   private JSONObject getPriceData (String strKey) {
      JSONArray jsonData = getPricing().getJSONArray("Packages");
      for (int i = 0; i < jsonData.length(); i++) {
         JSONObject packageData = jsonData.getJSONObject(i);
         if (strKey.equals(packageData.getString("id"))) {
            return packageData;
         }
      }
      System.err.println(getClass().getName() + ".getPricesData(\"" + strKey + "\") returns null!");
      return null;
   }
   
   public String getPackageKey () {
      int maxCalendars = getMaxCalendars();
      
      String retVal;
      // Unlimited calendars map to the "-1" package id.
      if (maxCalendars == Integer.MAX_VALUE) {
         retVal = "-1";
      }
      else {
         retVal = Integer.toString(maxCalendars);
      }

      // Counts are bucketed: 7 gives "5" and 12 gives "10", while 3 stays "3" and 30 stays "30". A
      // skinny licence then gets "L" appended, for example "10L".
      if ((maxCalendars >= 5)  && (maxCalendars < 10)) {
         retVal = "5";
      }
      else if ((maxCalendars >= 10)  && (maxCalendars < 25)) {
         retVal = "10";
      }
      if (this.isSkinny()) {
         retVal += "L";
      }
      
      
      
      return retVal;
   }
   
   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractLicensingModel#getPackageName(int)
    */
   @Override
   public String getPackageName(int i) {
      String retVal;
      
      String strKey = getPackageKey();
      JSONObject objPackageData = getPriceData(strKey);
      
      retVal = objPackageData.getString("description");
      
      return retVal;
   }

   @Override
   public BigDecimal getMonthlyCost(int i) {
      String strKey = getPackageKey();
      JSONObject objPackageData = getPriceData(strKey);
      
      BigDecimal retVal = BigDecimal.ZERO;
      
      // The non-profit price is used only when the nonProfit property is true and the package
      // defines cost_nonprofit; otherwise the regular cost applies.
      if (getBooleanProperty("nonProfit", false) && objPackageData.has("cost_nonprofit")) {
         retVal = new BigDecimal(objPackageData.getString("cost_nonprofit"));
      }
      else {
         retVal = new BigDecimal(objPackageData.getString("cost"));
      }      
      return retVal;
   }
   
   @Override
   public BigDecimal getMonthlyCostAnnualRate(int i) {
      String strKey = getPackageKey();
      JSONObject objPackageData = getPriceData(strKey);
      
      BigDecimal retVal = BigDecimal.ZERO;
      
      if (getBooleanProperty("nonProfit", false) && objPackageData.has("AnnualCostNonProfit")) {
         retVal = new BigDecimal(objPackageData.getString("AnnualCostNonProfit"));
      }
      else {
         retVal = new BigDecimal(objPackageData.getString("AnnualCost"));
      }      
      // Monthly cost for accounts paid annually:
      retVal = retVal.divide(new BigDecimal(12), BigDecimal.ROUND_UP).setScale(2,BigDecimal.ROUND_UP);
      return retVal;
   }
   
   
   public LicenseModels getLicensingModelEnum() {
      return LicenseModels.Standard;
   }

   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractLicensingModel#getMaxUsers()
    */
   @Override
   public int getMaxUsers() {
      // A skinny licence allows a single user; any other licence has no user limit.
      return (isSkinny()) ? 1 : Integer.MAX_VALUE;
   }
   @Override
   public LicenseModels getLicenseModelEnum() {
      return LicenseModels.Standard;
   }
}
