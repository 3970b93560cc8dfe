/*
 * Decides which product features an installation may use, based on a comma-separated list of
 * feature IDs in the license properties and on fixed pack definitions that say which features each
 * pack includes. The constructor builds the pack map and marks the always-free features available
 * in the cache. init, which setProperties re-runs, parses the ID list and empties it when the
 * expiry date has passed or the signature check fails. isFeatureAvailable answers from a
 * per-feature cache, or else from a direct ID match or any pack that contains the feature,
 * followed recursively. isFeatureEnabled narrows that answer by settings and user permissions,
 * guessMissingFeatures reports features in use but not licensed, and getMonthlyCost prices the
 * licensed features.
 */
package com.milator.cdaily.support.licensing;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.util;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.candidatetokens;
import com.milator.cdaily.support.WebApp;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletContext;

/**
 * Component licensing: each feature or feature pack is licensed separately by its numeric ID
 * instead of by a single edition.
 */
public class ComponentLicensingModel extends AbstractLicensingModel {

  /**
   * Value of the LicensedFeatures property meaning no features; init, setLicensedFeatures and
   * areAnyFeaturesLicensed treat it the same as an empty string.
   */
  public static final String NULL_FEATURESET = "-1";
  private static final boolean DEBUG = false;

  /**
   * cache of calculated component licenses
   */
  private ConcurrentMap<Feature, Boolean> licenseCache = new ConcurrentHashMap<>();

  /**
   * IDs parsed from LicensedFeatures by setLicensedFeatures. init empties it on expiry or a failed
   * signature, after which every lookup fails except the entries already held in licenseCache.
   */
  private Set<Integer> licensedFeatures = new HashSet<>();

  /**
   * Maps each pack to the features it includes, filled once by the constructor. Members can
   * themselves be packs (RESOURCES contains BASIC_FEATURESET), so containment is followed
   * recursively in getFeaturesContainingFeature and repeatedly in cleanResults.
   */
  private Map<Feature, Set<Feature>> mapFeaturePacks = new HashMap<>();

  /**
   * Features sold on their own; checkProPack adds up their costs and compares the total with the
   * cost of PRO_FEATURESET.
   */
  private Set<Feature> individuallyLicensedFeatures;

  /**
   * Features that need no license; the constructor stores them as true in licenseCache, so
   * isFeatureAvailable never looks at IDs for them.
   */
  private Set<Feature> unlicensedFeatures;

  /**
   * Raw String listing licensing info from license data.
   */
  private String sLicensedFeatures;

  /**
   * whether this is licensed.
   */
  private Boolean bLicensed;

  /**
   * Returns a new set on each call holding the four keys of mapFeaturePacks.
   */
  public Set<Feature> getFeaturePacks() {
    return EnumSet.of(
        Feature.BASIC_FEATURESET
        , Feature.RESOURCES
        , Feature.RESOURCE_UNLIMITED_RESOURCES
        , Feature.PRO_FEATURESET
    );
  }

  /**
   * Gives only the direct members, as a copy, so callers cannot change mapFeaturePacks: RESOURCES
   * yields CONFIG_DATABASE and BASIC_FEATURESET but not ATTACHMENTS. A feature that is not a pack
   * yields an empty immutable set.
   */
  public Set<Feature> getSubFeatures(Feature fs) {
    Set<Feature> sf = mapFeaturePacks.get(fs);

    if (sf == null) {
      return Collections.emptySet();
    }

    return EnumSet.copyOf(sf);
  }

  private boolean isFeatureLicensed(Feature f) {
    return licensedFeatures.contains(f.getFeatureID());
  }

  @Override
  public boolean isAnyFeatureLicensed() {
    return !licensedFeatures.isEmpty();
  }

  /**
   * Each answer, true or false, is stored in licenseCache and returned directly on later calls.
   * Example: with only the ID of RESOURCES licensed, ATTACHMENTS is not licensed directly, but
   * RESOURCES is among its containing packs, so the result is true.
   */
  @Override
  public boolean isFeatureAvailable(Feature f) {
    Boolean bResult = licenseCache.get(f);
    if (bResult != null) {
      return bResult;
    }

    if (isFeatureLicensed(f)) {
      licenseCache.put(f, true);
      return true;
    }

    for (Feature fPack : getFeaturesContainingFeature(f)) {
      if (isFeatureLicensed(fPack)) {
        licenseCache.put(f, true);
        return true;
      }
    }

    licenseCache.put(f, false);
    return false;
  }

  @Override
  public boolean isLicensed() {
    return true;
  }

  /**
   * Reads the raw string kept by init instead of the parsed set, so it stays true after expiry or
   * a failed signature has emptied licensedFeatures.
   */
  @Override
  public boolean areAnyFeaturesLicensed() {
    return !(StringUtil.isEmpty(sLicensedFeatures) || NULL_FEATURESET.equals(sLicensedFeatures));
  }

  /**
   * Uses the same test as isAnyFeatureLicensed: true when at least one non-negative ID survived
   * init.
   */
  @Override
  public boolean isFeatureLicenseValid() {
    return !licensedFeatures.isEmpty();
  }

  @Override
  public void init(ServletContext context) {
    // Setup instance members
    super.init(context);

    // Today and the expiration date are compared by Julian day number.
    SaneDate thisDate = new SaneDate();

    // Dereferenced below, so init needs the expiration date to be set.
    SaneDate limitDate = getLicenseExpirationDate();

    // Null, empty and NULL_FEATURESET all become "", so sLicensedFeatures holds either "" or a
    // real ID list.
    String s = getProperty("LicensedFeatures");
    if (StringUtil.isEmpty(s)) {
      s = "";
    } else if (NULL_FEATURESET.equals(s)) {
      s = "";
    }
    sLicensedFeatures = s;

    setLicensedFeatures(s);

    // Strictly greater, so features remain licensed on the expiry day itself.
    if (thisDate.getJulianDate() > limitDate.getJulianDate()) {
      licensedFeatures.clear();
    }

    // When validation is off, no signature is checked and bLicensed is true.
    if (isLicenseValidating()) {
      bLicensed = checkLicense();
    } else {
      bLicensed = true;
    }

    // A failed signature drops every feature ID, just as expiry does.
    if (!bLicensed) {
      licensedFeatures.clear();
    }
  }

  /**
   * Clears the set first, so a repeated init replaces the IDs instead of merging them.
   */
  private void setLicensedFeatures(String s) {
    licensedFeatures.clear();

    if (StringUtil.isEmpty(s) || NULL_FEATURESET.equals(s)) {
      return;
    }

    String[] featureNames = s.split(",");
    for (String fname : featureNames) {

      // Integer.valueOf throws NumberFormatException on a piece with spaces, letters or no digits
      // (as in "3,,7"), and the exception leaves init.
      Integer fid = Integer.valueOf(fname);

      // Negative IDs are skipped: "3,-1,7" gives {3, 7}.
      if (fid >= 0) {
        licensedFeatures.add(fid);
      }
    }
  }

  @Override
  public void setProperties(Properties props) {
    super.setProperties(props);
    // Re-runs init with the web application's context so that new property values take effect.
    init(WebApp.getServletContext());
  }

  @Override
  public int getMaxCalendars() {
    // Integer.MAX_VALUE serves as "no limit" here and in the other getMax methods.
    return isFeatureAvailable(Feature.MULTIPLE_CALENDARS) ? Integer.MAX_VALUE : 1;
  }

  public static final int LIMITED_EVENTTYPE_COUNT = 10;

  @Override
  public int getMaxEventTypes() {
    return isFeatureAvailable(Feature.UNLIMITED_EVENTTYPES) ? Integer.MAX_VALUE
        : LIMITED_EVENTTYPE_COUNT;
  }

  public static final int LIMITED_RESOURCE_COUNT = 10;

  @Override
  public int getMaxResources() {
    // The unlimited pack gives no limit, and RESOURCES, held directly or through a pack containing
    // it, gives 10; otherwise 0. PRO_FEATURESET does not contain RESOURCES, so PRO alone gives 0.
    return isFeatureAvailable(Feature.RESOURCE_UNLIMITED_RESOURCES) ? Integer.MAX_VALUE :
           isFeatureAvailable(Feature.RESOURCES) ? LIMITED_RESOURCE_COUNT : 0;
  }

  /**
   * Checks sigKey as a SHA1withDSA signature over the UTF-8 bytes of strToHash, using the key from
   * retrievePublicKey. Every caught failure yields false.
   */
  protected boolean verifySignature(String strToHash, String sigKey) {

    // Holds only algorithm or key errors, so only those are logged; signature and encoding
    // failures return false silently.
    GeneralSecurityException ex = null;
    boolean result = false;

    try {
      PublicKey key = retrievePublicKey();

      Signature sig = Signature.getInstance("SHA1withDSA");

      sig.initVerify(key);

      sig.update(strToHash.getBytes("UTF-8"));

      // verify returns false when the signature does not match the data.
      result = sig.verify(util.toByteArray(sigKey));

    } catch (IllegalArgumentException iae) { // Invalid Base64 Encoding String
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      ex = e;
    } catch (SignatureException | UnsupportedEncodingException e) {
    }

    if (ex != null) {
      log(
          "connectDaily 5.0.1 " + "ComponentLicensingModel.verifySignature() error verifying signature. Data=["
              + strToHash + "]", ex);
    }

    return result;
  }

  /**
   * Called == bLicensed = isLicenseValidating( ) && checkLicense( );
   */
  private boolean checkLicense() {

    // Repeats init's guard, so callers other than init also skip validation when it is off.
    if (!isLicenseValidating()) {
      return true;
    }
    // Stays null if the host lookup fails; StringBuilder.append then writes "null" into the
    // license data.
    String sn = null;

    try {
      sn = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      log("Gettting Host Name", e);
    }

    // The signed data ties the key to this host name and to the hash of the JDBC parameters.
    String sLicenseData = generateLicenseData(sn);

    String sLicenseKey = getProperty("LicenseKey");

    boolean b = verifySignature(sLicenseData, sLicenseKey);

    if (!b) {
      log("connectDaily 5.0.1(" + this.getClass().getName()
          + ") license key validation failed.", null);

    }

    return b;
  }

  /**
   * Index significance key:
   * index 0: hash of the JDBC parameters
   *
   * @param sn host name; only the part before the first dot is used
   * @return the license data string that the license key signs
   */
  public String generateLicenseData(String sn, String... params) {
    // With no params, index 0 is the JDBC parameter hash; only params[0] is read.
    if (params.length == 0) {
      params = new String[] { hashJDBCParms() };
    }

    if (sn != null) {
      // A dot at index 0 keeps the name whole: "a.b.c" becomes "a", while ".local" stays
      // unchanged.
      if (sn.indexOf('.') > 0) {
        sn = sn.substring(0, sn.indexOf('.'));
      }
    }

    StringBuilder sb = new StringBuilder(256);

    // Field order and the '~' separators, including the trailing one, must match the data that was
    // signed, or every key fails. Shape:
    // CustomerName~hash~host~LicensedFeatures~LicenseExpirationDate~UpdateExpirationDate~. The raw
    // LicensedFeatures property is used, not the normalized sLicensedFeatures.
    sb.append(getProperty("CustomerName")).append('~').append(params[0]).append('~').append(sn)
      .append('~')

        // this.LicensedFeatures as stored in properties
      .append(getProperty("LicensedFeatures")).append('~')
        .append(getProperty("LicenseExpirationDate")).append('~')
        .append(getProperty("UpdateExpirationDate")).append('~');

    return sb.toString();
  }

  /**
   * Fails fast with IllegalStateException if two Feature constants share an ID, since
   * licensedFeatures stores bare IDs and getLicensedFeatures maps IDs back to constants.
   */
  public ComponentLicensingModel() {

    // check for duplication in feature IDs
    Set<Integer> dupSet = new HashSet<>();
    for (Feature f : Feature.values()) {
      Integer i = f.getFeatureID();
      if (dupSet.contains(i)) {
        throw new IllegalStateException("Feature " + f + " has Duplicate Feature ID value: " + i);
      }
      dupSet.add(f.getFeatureID());
    }
    // The set is needed only for the duplicate check.
    dupSet.clear();

    /*
     * One time initialization of Component Licensing code.
     */

    individuallyLicensedFeatures = EnumSet.of(
        Feature.MULTIPLE_CALENDARS
        , Feature.ALACARTE_ROLLUP
        , Feature.CUSTOM_FIELDS
        , Feature.RADIUS_SEARCH
        , Feature.RECURRING_IMPORTS
        , Feature.SOCIAL_MEDIA
        , Feature.VIRTUAL_HOST_MAPPING
    );

    // Members of the basic pack; the database checks report several of them (event types, users,
    // timezone, public add, attachments) under BASIC_FEATURESET itself.
    mapFeaturePacks.put(Feature.BASIC_FEATURESET, EnumSet.of(
        Feature.ATTACHMENTS
        , Feature.CONFIG_USERS
        , Feature.CSV_EXPORT
        , Feature.CONFIG_GROUPS
        , Feature.CONFIG_SECURITY
        , Feature.INTERNAL_HEADER
        , Feature.MANAGE_SECURITY
        , Feature.PLANNER_VIEW
        , Feature.PUBLIC_ADD
        , Feature.SMS_REMINDER
        , Feature.TICKETING_EXPORT
        , Feature.TICKETING_IMPORT
        , Feature.TIMEZONE_SUPPORT
        , Feature.UNLIMITED_EVENTTYPES
        , Feature.USER_NOTIFICATIONS
        , Feature.USER_REMINDERS
    ));

    // Higher packs include BASIC_FEATURESET, so licensing one of them also grants every basic
    // member through the recursive lookup.
    mapFeaturePacks.put(Feature.RESOURCES,
        EnumSet.of(Feature.CONFIG_DATABASE, Feature.BASIC_FEATURESET));
    mapFeaturePacks.put(Feature.RESOURCE_UNLIMITED_RESOURCES, EnumSet.of(
        Feature.BASIC_FEATURESET
        , Feature.ADVANCED_SEARCH
        , Feature.CONFIG_DATABASE
        , Feature.RESOURCES
        , Feature.RESOURCE_ATTRIBUTES
        , Feature.RESOURCETYPES_RECURSIVE
    ));
    mapFeaturePacks.put(Feature.PRO_FEATURESET, EnumSet.of(
        Feature.BASIC_FEATURESET
        , Feature.ALACARTE_ROLLUP
        , Feature.ADVANCED_SEARCH
        , Feature.CONFIG_DATABASE
        , Feature.CUSTOM_FIELDS
        , Feature.RADIUS_SEARCH
        , Feature.RECURRING_IMPORTS
        , Feature.SOCIAL_MEDIA
        , Feature.VIRTUAL_HOST_MAPPING
    ));

    unlicensedFeatures = EnumSet.of(
        Feature.ANONYMOUS_DATA_EXPORT
        , Feature.LOCATIONS
        , Feature.SYNC_MODULE
        , Feature.TRANSFER_FILES
        , Feature.VIEW_LICENSE
    );

    // Pre-cached as true, so these stay available even after expiry empties licensedFeatures;
    // isFeatureEnabled can still switch some of them off by settings.
    for (Feature f : unlicensedFeatures) {
      licenseCache.put(f, true);
    }
  }

  @Override
  public boolean isFeatureEnabled(Feature f, User... u) {
    // Starts from availability and narrows it by settings; u is optional, and the cases check its
    // length before using it.
    boolean b = isFeatureAvailable(f);

    switch (f) {
    case ATTACHMENTS:
      // Attachments need exactly one enabled user or the application-wide
      // AllowAnonymousAttachments setting.
      b &= (u.length == 1 && u[0].isEnabled()) || WebApp
          .getBooleanProperty("AllowAnonymousAttachments", false);
      break;
    case ALACARTE_ROLLUP:
      b &= getBooleanProperty("EnableAlaCarteRollup", false);
      break;
    case LOCATIONS:
      b &= getBooleanProperty("EnableLocations", false);
      break;
    case ANONYMOUS_DATA_EXPORT:
      // Unlike the other switches, this one defaults to on when the property is absent.
      b &= getBooleanProperty("EnableICalExport", true);
      break;
    case CUSTOM_FIELDS:
      // When available and a user is given, the result becomes that user's permission; with no
      // user, availability alone decides.
      if (b && u.length > 0) {
        b = u[0].checkSystemSecurity("tok_CustomFieldDef");
      }
      break;
    case RESOURCES:
    case RESOURCE_ATTRIBUTES:
    case RESOURCETYPES_RECURSIVE:
      // DisableResources turns off the three resource features as a group.
      b &= !getBooleanProperty("DisableResources", false);
      break;
    case SMS_REMINDER:
      // SMS reminders also need transport settings to be present.
      b &= (getProperty("SMSTransportProperties") != null);
      break;
    case VIEW_LICENSE:
      // Replaces availability, which is cached as true, with a support or configuration permission
      // check; with no user it stays true.
      if (u.length > 0) {
        b = WebApp.isSupport(u[0]) || u[0].checkSystemSecurity("tok_EditConfig");
      }
    default:
      break;
    }

    return b;
  }

  public Set<Feature> getIndividuallyLicensedFeatures() {
    // A copy, so callers cannot change the internal set.
    return EnumSet.copyOf(individuallyLicensedFeatures);
  }

  /**
   * Walks the packs upward: ATTACHMENTS is in BASIC_FEATURESET, which is in RESOURCES,
   * RESOURCE_UNLIMITED_RESOURCES and PRO_FEATURESET, giving all four. The recursion ends only
   * because the pack map has no cycles.
   */
  public Set<Feature> getFeaturesContainingFeature(Feature f) {
    EnumSet<Feature> fs = EnumSet.noneOf(Feature.class);

    for (Map.Entry<Feature, Set<Feature>> e : mapFeaturePacks.entrySet()) {
      if (e.getValue().contains(f)) {
        Feature fPack = e.getKey();

        fs.add(fPack);

        Set<Feature> fsRemote = getFeaturesContainingFeature(fPack);
        if (!fsRemote.isEmpty()) {
          fs.addAll(fsRemote);
        }
      }
    }

    return fs;
  }

  /**
   * @return the features whose IDs are listed in the LicensedFeatures property.
   */
  public Set<Feature> getLicensedFeatures() {
    // Reads the raw property again instead of licensedFeatures, so expiry or a failed signature
    // does not shrink this result. Arrays.binarySearch gives defined results only on a list sorted
    // in ascending order.
    int[] featurePacks = StringUtil.crackIntList(getProperty("LicensedFeatures", ""));

    Set<Feature> fs = EnumSet.noneOf(Feature.class);

    for (Feature f : Feature.values()) {
      if (Arrays.binarySearch(featurePacks, f.getFeatureID()) >= 0) {
        fs.add(f);
      }
    }

    return fs;
  }

  /**
   * @return true if nonProfit setting detected.
   */
  public boolean isNonProfit() {
    // The first character decides, as in isValueTrue: "yes", "True" and "1" count as true, while
    // "no", "0", empty and null count as false.
    boolean b = false;
    String s = getProperty("nonProfit");

    if (s != null && s.length() > 0) {
      char c = s.charAt(0);
      b = (c == '1' || c == 'y' || c == 'Y' || c == 't' || c == 'T');
    }

    return b;
  }

  /**
   * returned object from guessMissingFeatures
   */
  public static class MissingCheckResult {
    /**
     * Each missing feature or pack with its reasons, joined by newlines.
     */
    public Map<Feature, String> featureMap = new HashMap<>();
    /**
     * Usage counts keyed by numeric type codes, which toString prints through
     * candidatetokens.getTypeName.
     */
    public Map<Integer, Integer> relevantCounts = new HashMap<>();

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(1024);

      sb.append("Missing Features:\n");

      for (Map.Entry<Feature, String> e : featureMap.entrySet()) {
        sb.append(e.getKey().toString()).append(" - ").append(e.getValue()).append('\n');
      }

      sb.append("\nRelevant Counts:\n");

      for (Map.Entry<Integer, Integer> e : relevantCounts.entrySet()) {
        sb.append(candidatetokens.getTypeName(e.getKey())).append(" - ").append(e.getValue())
          .append('\n');
      }

      return sb.toString();
    }
  }

  public MissingCheckResult guessMissingFeatures() {
    // Borrows a pooled connection and the application properties, and returns the connection once
    // the check is done.
    MHdbConn con = WebApp.getConnection();

    MissingCheckResult mr = guessMissingFeatures(con.cn, WebApp.getProperties());

    con.freeConnection();

    return mr;
  }

  /**
   * Look through database, enabled features and determine if any Features in use are not
   * licensed.
   *
   * @return the missing features and the relevant object counts.
   */
  public MissingCheckResult guessMissingFeatures(Connection cn, Properties p) {
    // Each check compares a database count or a setting with the license and records a reason. A
    // SQLException not caught locally stops the remaining checks and is logged, but checkProPack
    // and cleanResults still run on the partial results.
    MissingCheckResult mr = new MissingCheckResult();

    final Map<Feature, String> mapFeatures = mr.featureMap;

    Statement stmt = null;
    ResultSet rs = null;
    // Declared outside the try so that the catch can log the statement that failed.
    String sql = null;

    // Reset before each count, so relevantCounts records 0 when a query returns no row.
    int t = 0;

    try {
      stmt = cn.createStatement();

      sql = "SELECT COUNT(*) FROM calendar WHERE calendar_id IN ("
          + "SELECT DISTINCT calendar_id FROM calitem UNION "
          + "SELECT DISTINCT calendar_id FROM calcalendar UNION "
          + "SELECT DISTINCT calendar_id FROM calitem_calendar)";

      rs = stmt.executeQuery(sql);

      // Counts distinct calendars that are referenced by items or links; more than one requires
      // MULTIPLE_CALENDARS.
      if (rs.next() && (t = rs.getInt(1)) > 1) {
        if (!isFeatureAvailable(Feature.MULTIPLE_CALENDARS)) {
          addFeatureToMap(Feature.MULTIPLE_CALENDARS,
              "System contains " + t + " active calendars.", mapFeatures);
        }
      }
      mr.relevantCounts.put(32768, t);
      rs.close();

      t = 0;
      sql = "SELECT COUNT(*) FROM calitemtypes";

      rs = stmt.executeQuery(sql);

      // Example: 12 event types without UNLIMITED_EVENTTYPES adds "System contains 12 event
      // types." under BASIC_FEATURESET, the pack that includes it.
      if (rs.next() && (t = rs.getInt(1)) > LIMITED_EVENTTYPE_COUNT) {
        if (!isFeatureAvailable(Feature.UNLIMITED_EVENTTYPES)) {
          addFeatureToMap(Feature.BASIC_FEATURESET,
              "System contains " + t + " event types.", mapFeatures);
        }
      }
      mr.relevantCounts.put(32772, t);
      rs.close();

      // When resources are disabled this block is skipped, and relevantCounts gets no resource
      // entry.
      if (!isValueTrue(p.getProperty("DisableResources"))) {
        sql = "SELECT COUNT(*) FROM resources WHERE active=true AND resource_id IN ("
            + "SELECT DISTINCT resource_id FROM calitemresource)";
        try {
          // If the query with the active column fails, the count is retried without that column.
          rs = stmt.executeQuery(sql);
        } catch (SQLException sqle) {
          // fall back to a query without the active column
          sql = "SELECT COUNT(*) FROM resources WHERE resource_id IN ("
              + "SELECT DISTINCT resource_id FROM calitemresource)";
          rs = stmt.executeQuery(sql);
        }

        if (rs.next()) {
          t = rs.getInt(1);

          // More than 10 needs the unlimited pack, and 1 to 10 needs RESOURCES: 15 resources flags
          // RESOURCE_UNLIMITED_RESOURCES, while 4 flags RESOURCES.
          if (t > LIMITED_RESOURCE_COUNT) {
            if (!isFeatureAvailable(Feature.RESOURCE_UNLIMITED_RESOURCES)) {
              addFeatureToMap(Feature.RESOURCE_UNLIMITED_RESOURCES,
                  "System contains " + t + " active resources.", mapFeatures);
            }
          } else if (t > 0 && !isFeatureAvailable(Feature.RESOURCES)) {
            addFeatureToMap(Feature.RESOURCES,
                "System contains " + t + " active resources.", mapFeatures);
          }

          mr.relevantCounts.put(32771, t);
        }
        rs.close();
      }

      t = 0;
      // Active users exclude disabled accounts, accounts that never signed in and the _SUPPORT
      // account.
      sql =
          "SELECT COUNT(*) FROM users WHERE enabled=1" + " AND last_signin IS NOT NULL AND "
          + "user_name<>'_SUPPORT'";
      rs = stmt.executeQuery(sql);

      if (rs.next()) {
        if (!isFeatureAvailable(Feature.CONFIG_USERS)) {
          // The count is read only when CONFIG_USERS is unavailable, so 0 is recorded otherwise;
          // more than one user needs the basic pack.
          if ((t = rs.getInt(1)) > 1) {
            addFeatureToMap(Feature.BASIC_FEATURESET,
                "System contains " + t + " active users.", mapFeatures);
          }
        }
      }
      mr.relevantCounts.put(32773, t);

      rs.close();

      if (!isFeatureAvailable(Feature.VIRTUAL_HOST_MAPPING)) {

        sql = "SELECT COUNT(*) FROM calguestmap";
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
          if (rs.getInt(1) > 0) {
            addFeatureToMap(Feature.VIRTUAL_HOST_MAPPING,
                "System uses virtual host mapping.", mapFeatures);
          }
        }
        rs.close();

      }

      // Ala-carte rollup is checked only when multiple calendars are available and the rollup
      // setting is on.
      if (!isFeatureAvailable(Feature.ALACARTE_ROLLUP)
          && isFeatureAvailable(Feature.MULTIPLE_CALENDARS)) {

        sql = "SELECT COUNT(*) FROM calitem_calendar";
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
          if (rs.getInt(1) > 0 && isValueTrue(p.getProperty("EnableAlaCarteRollup"))) {
            addFeatureToMap(Feature.ALACARTE_ROLLUP, "System uses ala-carte rollup", mapFeatures);
          }
        }
        rs.close();

      }

      if (!isFeatureAvailable(Feature.CUSTOM_FIELDS)) {

        sql = "SELECT COUNT(*) FROM caltabs";
        // A failing query is ignored, which skips this check instead of stopping the rest.
        try (ResultSet rs2 = stmt.executeQuery(sql)) {
          if (rs2.next()) {
            if (rs2.getInt(1) > 0) {
              addFeatureToMap(Feature.CUSTOM_FIELDS, "System uses custom fields.", mapFeatures);
            }
          }
        } catch (SQLException sqle) {
          // ignored
        }
        rs.close();

      }

      // Without braces, the try statement below is the whole body of this if.
      if (!isFeatureAvailable(Feature.SOCIAL_MEDIA))

        try (ResultSet rs2 = stmt.executeQuery("SELECT COUNT(*) FROM mediaacct")) {
          if (rs2.next()) {
            if (rs2.getInt(1) > 0) {
              addFeatureToMap(Feature.SOCIAL_MEDIA, "System uses social media accounts.",
                  mapFeatures);
            }
          }
        } catch (SQLException sqle) {
        }

      if (!isFeatureAvailable(Feature.RECURRING_IMPORTS)) {

        try (ResultSet rs2 =
                 stmt.executeQuery("SELECT COUNT(*) FROM calimportlinks WHERE enabled=1")) {
          if (rs2.next()) {
            if (rs2.getInt(1) > 0) {
              addFeatureToMap(Feature.RECURRING_IMPORTS, "System uses recurring imports.",
                  mapFeatures);
            }
          }
        } catch (SQLException sqle) {
        }
      }

      // Checks based on settings alone, with no query.
      if (!isFeatureAvailable(Feature.TIMEZONE_SUPPORT)
          && isValueTrue(p.getProperty("EnableTZSupport"))) {
        addFeatureToMap(Feature.BASIC_FEATURESET, "Timezone support is enabled.", mapFeatures);
      }

      if (!isFeatureAvailable(Feature.RADIUS_SEARCH) && isValueTrue(p.getProperty("RadiusSearch"))) {
        // Put directly, replacing any earlier reason for RADIUS_SEARCH.
        mapFeatures.put(Feature.RADIUS_SEARCH, "Radius Search is Enabled in System Configuration.");
      }

      String puName = p.getProperty("PublicUserName");
      // When the configured public user holds tok_Use on objects of that type, adding events
      // publicly is in use.
      if (puName != null) {
        sql = "select * from vObjectUsers INNER JOIN Users U on U.user_id=vObjectUsers.user_id"
              + " where secured_obj_type=32768"
              + " AND token='tok_Use' AND U.user_name=?";
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
          ps.setString(1, puName);
          rs = ps.executeQuery();
          if (rs.next()) {
            if (!isFeatureAvailable(Feature.PUBLIC_ADD)) {
              addFeatureToMap(Feature.BASIC_FEATURESET, "System uses public add of events.", mapFeatures);
            }
          }
          rs.close();
        }
      }

      if (isValueTrue(p.getProperty("EnableAttachments"))) {
        if (!isFeatureAvailable(Feature.ATTACHMENTS)) {
          sql = "select count(*) from calitemattachments";
          rs = stmt.executeQuery(sql);
          if (rs.next() && rs.getInt(1) > 0) {
            addFeatureToMap(Feature.BASIC_FEATURESET, "System uses attachments.", mapFeatures);
          }
          rs.close();
        }
      }

      // Cleared so that finally does not close the last result set a second time after a normal
      // run.
      rs = null;

    } catch (SQLException e) {
      WebApp.log("Executing Statement: [" + sql + "]", e);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException sqle) {
        }
      }

      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException sqle) {
        }
      }
    }

    // Runs before cleanResults, so a PRO_FEATURESET it adds can absorb the individual features it
    // contains.
    checkProPack(mapFeatures);

    cleanResults(mapFeatures);

    return mr;
  }

  /**
   * If the total cost of the missing individually licensed features reaches the cost of
   * PRO_FEATURESET, PRO_FEATURESET is added to the missing features.
   */
  private void checkProPack(Map<Feature, String> mapFeatures) {
    // Example: CUSTOM_FIELDS and SOCIAL_MEDIA missing at costs of 10 and 15, with PRO at 20, gives
    // a total of 25, which is at least 20, so PRO is added. MULTIPLE_CALENDARS is counted but is
    // not in PRO, so it stays listed on its own.
    BigDecimal total = BigDecimal.ZERO;

    for (Feature f : individuallyLicensedFeatures) {
      if (mapFeatures.containsKey(f)) {
        total = total.add(getFeatureCost(f));
      }
    }

    if (total.compareTo(getFeatureCost(Feature.PRO_FEATURESET)) >= 0) {
      mapFeatures.put(Feature.PRO_FEATURESET, "");
    }

  }

  /**
   * Folds missing features into the missing feature packs that contain them.
   */
  private void cleanResults(Map<Feature, String> mapFeatures) {
    // Repeats until a full pass moves nothing, since folding one pack into another can expose more
    // merges; each move removes a key, so the loop ends.
    if (mapFeatures.isEmpty()) {
      return;
    }

    boolean bAction = false;

    do {
      bAction = false;
      for (Map.Entry<Feature, Set<Feature>> entry : mapFeaturePacks.entrySet()) {
        if (mapFeatures.containsKey(entry.getKey())) {

          // The pack's own reason comes first; for PRO_FEATURESET it is "", so the merged text
          // begins with a newline.
          StringBuilder sb = new StringBuilder(mapFeatures.get(entry.getKey()));

          boolean bActionThis = false;

          for (Feature f : entry.getValue()) {
            if (mapFeatures.containsKey(f)) {
              sb.append('\n').append(mapFeatures.get(f));
              bActionThis = bAction = true;

              // Removes from mapFeatures while iterating mapFeaturePacks, so the loop in progress
              // is not disturbed.
              mapFeatures.remove(f);
            }
          }

          if (bActionThis) {
            mapFeatures.put(entry.getKey(), sb.toString());
          }
        }
      }
    } while (bAction);

  }

  /**
   * Several findings for one key are joined by newlines, for example "System contains 12 event
   * types.\nSystem contains 3 active users."
   */
  private void addFeatureToMap(Feature f, String s, Map<Feature, String> mapFeatures) {
    if (mapFeatures.containsKey(f)) {
      mapFeatures.put(f, mapFeatures.get(f) + "\n" + s);
    } else {
      mapFeatures.put(f, s);
    }
  }

  /**
   * @param s the setting value
   * @return true if the value starts with T, Y or 1 (case insensitive)
   */
  private boolean isValueTrue(String s) {
    // The first character decides, case-insensitively: "true", "Yes" and "1" are true, while "no",
    // empty and null are false.
    if (s == null || s.length() == 0) {
      return false;
    }

    char c = s.charAt(0);

    return (c == 'T' || c == 't' || c == 'Y' || c == 'y' || c == '1');
  }

  /**
   * Determine the cost of license based on component licensing.
   */
  @Override
  public BigDecimal getMonthlyCost(int calendarCount) {

    // Zero when no ID survived init; the loop then prices the raw property list through
    // getLicensedFeatures.
    if (!isAnyFeatureLicensed()) {
      return BigDecimal.ZERO;
    }

    AbstractPricingData apd = getPricingData();
    if (apd == null) {
      // With no pricing data, a message goes to standard error and nothing is charged.
      System.err.println(
          getClass().getName() + ".getMonthlyCost(" + calendarCount + ") Pricing Data not set!");
      return BigDecimal.ZERO;
    }

    BigDecimal result = BigDecimal.ZERO;

    for (Feature f : getLicensedFeatures()) {
      BigDecimal cost = getFeatureCost(f);
      BigDecimal maxCost = apd.getMaximumCost(f);

      if (f.equals(Feature.MULTIPLE_CALENDARS) && calendarCount > 1) {
        // The first calendar is free: a unit cost of 5 with 4 calendars gives 15.
        cost = cost.multiply(new BigDecimal(calendarCount-1));
      }

      // A null maximum means the cost has no cap.
      if (maxCost != null && cost.compareTo(maxCost) > 0) {
        cost = maxCost;
      }

      result = result.add(cost);
    }

    if (isNonProfit()) {
      // Both options are parsed with new BigDecimal(String), so they must be decimal strings.
      BigDecimal discountAppliesThreshold =
          new BigDecimal(apd.getPricingOption("NonProfitThreshold"));

      if (result.compareTo(discountAppliesThreshold) >= 0) {
        BigDecimal discount = new BigDecimal(apd.getPricingOption("NonProfitDiscount"));
        // The discount is a fraction: 0.2 applied to a total of 100 leaves 80.
        result = result.subtract(result.multiply(discount));
      }
    }

    return result;
  }

  @Override
  public int getMaxUsers() {
    // Without CONFIG_USERS only one user is allowed.
    return isFeatureAvailable(Feature.CONFIG_USERS) ? Integer.MAX_VALUE : 1;
  }

  @Override
  public LicenseModels getLicenseModelEnum() {
    return LicenseModels.Component;
  }

  @Override
  public String getPackageName(int index) {
    // The same name is returned for every index.
    return "Component";
  }

}
