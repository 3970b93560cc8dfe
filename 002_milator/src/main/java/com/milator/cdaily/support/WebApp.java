package com.milator.cdaily.support;

import com.MilaTor.av.ScannerFactory;
import com.MilaTor.av.VirusScanner;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.net.ConnectionPool.MHdbPool;
import com.MilaTor.net.ConnectionPool.MHdbQueue;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.servlet.ResourceCache;
import com.MilaTor.string.StringUtil;
import com.MilaTor.util.spam.RegexSpamCheckProvider;
import com.MilaTor.util.spam.ScriptSpamCheckProvider;
import com.MilaTor.util.spam.SpamException;
import com.milator.cdaily.business.CalGuestMap;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.configuration;
import com.milator.cdaily.business.notificationothers;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.ComponentLicensingModel;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.licensing.FiveOLicensingModel;
import com.milator.cdaily.support.licensing.LicenseModels;
import com.milator.cdaily.support.licensing.PricingDataImpl;
import com.milator.cdaily.support.licensing.StandardLicensingModel;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.cdaily.support.threads.ConfigurationSync;
import com.milator.cdaily.support.threads.ImportThread;
import com.milator.cdaily.support.threads.MailThread;
import com.milator.cdaily.support.threads.MasterThread;
import com.milator.cdaily.support.threads.MediaPostThread;
import com.milator.cdaily.support.threads.NQPurgeThread;
import com.milator.cdaily.support.threads.NQThread;
import com.milator.cdaily.support.threads.ReminderThread;
import com.milator.cdaily.support.threads.ResourceCachePurgeThread;
import com.milator.cdaily.support.threads.ThumbnailPurgeThread;
import com.milator.cdaily.support.threads.WorkerThread;
import com.milator.facebook.FacebookApp;
import com.milator.geo.GeoCodingProvider;
import com.milator.security.ReportedSecurityException;
import com.milator.security.SecurityExceptionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.json.JSONObject;


/**
 * Utility class to access core framework properties, classes, etc. <p>
 * 
 * This class is the central utility storage class for
 * the calendar application. Core manager
 * instances are created here.<p>
 * 
 * To run the Web calendar outside a servlet container,
 * call the
 * {@link #setPropertiesFile(String filename)} method
 * instead of {@link #initWebApp(ServletContext context)}.
 * This will initialize a properties collection that
 * contains the configuration necessary to access the
 * database (JDBC Driver, Connect String, User Name and
 * Password).
 */
public class WebApp
{
    /**
     * Unicode / UTF-8 support
     */
    public static final String CHARSET = "UTF-8";
    /**
     * The copyright notice printed in each page of the application.
     */
    public static final String COPYRIGHT_NOTICE =
        "Copyright 2002-2018, Example Vendor Co. All Rights Reserved";

    /**
     * The URL of the company holding the copyright - displayed in
     * the Copyright notice.
     */
    public static final String COPYRIGHT_HOLDER_URL =
        "http://www.vendor.example/";

    /**
     * Alternate URL of the company holding the copyright.
     */
    public static final String COPYRIGHT_HOLDER_ALT_URL =
        "http://www.product.example/";
    // constants (string indexes)

    /**Property String Constant usable with getProperty and setProperty
     * that indicates the name
     * of the JDBC driver used to access the database.
     */
    public static final String JDBC_DRIVER = "JDBCDriver";

    /**Property String Constant usable with getProperty and setProperty
     * that indicates the JDBC connect string used to access the database
     */
    public static final String JDBC_CONNECT_STRING = "JDBCConnectString";

    /**
     * Property String Constant that indicates a user ID for accessing the database.
     */
    public static final String JDBC_USER_ID = "JDBCUserID";

    /**
     * Property String Constant that indicates the password needed to log onto the
     * database.
     */
    public static final String JDBC_PASSWORD = "JDBCPassword";

    /**property string indicating whether anonymous user cookies are persistent.
     */
    public static final String ANON_COOKIES_PERSISTENT = "AnonCookiesPersistent";

    /**
     * property string indicating the customer licensed to use this copy of connectDaily.
     */
    public static final String CUSTOMER_NAME = "CustomerName";

    /**
     * property string indicating when updates for this version of connectDaily expire.
     */
    public static final String UPDATE_EXPIRATION_DATE = "UpdateExpirationDate";

    /**
     * property string used to obtain the server name of an SMTP host. This host
     * is used to send e-mail notifications.
     */
    public static final String SMTP_SERVER_NAME = "SMTPServerName";

    /**
     * property string used to obtain the "from address" to display on
     * e-mail notifications.
     */
    public static final String MAIL_FROM_ADDRESS = "MailFromAddress";

    /**
     * property string used to disable the display of the Configuration / SQL Command facility.
     */
    public static final String DISABLE_SQL = "DisableSQLCommandWin";


    /**
     * property string defining the minimal security mode setting.
     */
    public static final String MINIMAL_SECURITY = "MinimalSecurityMode";

    /**
     * The default authentication provider used when no setting exists in
     * the Configuration properties.
     */
    public static final String DEFAULT_AUTH_PROVIDER =
        "com.milator.cdaily.support.security.AuthProviderBCrypt";

    /**
     * Property indicating the licensed calendars.
     */
    public static final String LICENSED_CALENDARS = "LicensedCalendars";

    /**
     * Property indicating which features are licensed for use. When present
     * without a license model setting, component licensing is used.
     */
    public static final String LICENSED_FEATURES = "LicensedFeatures";

    /**
     * Property indicating when the license for this product expires.
     */
    public static final String LICENSE_EXPIRE_DATE = "LicenseExpirationDate";
    /**
     * Property indicating which license model to use (ordinal of
     * {@link LicenseModels}).
     */
    public static final String LICENSE_MODEL = "LicenseModel";

    /**
     * Property indicating a pending cancellation.
     */
    public static final String PENDING_CANCEL = "PendingCancel";


    /**
     * Property enabling the select view drop down.
     */
    public static final String SELECT_VIEW_DD = "EnableSVDD";

    /**
     * Property names for the radius search settings.
     */
    public static final String RADIUS_SEARCH = "RADIUS_SEARCH";

    public static final String RADIUS_SEARCH_SETTING = "RADIUS_SEARCH.Enabled";
    public static final String RADIUS_SEARCH_KEY = "RADIUS_SEARCH.APIKey";
    public static final String RADIUS_SEARCH_CLASS = "RADIUS_SEARCH.Class";


    /**
     * Domain of the hosting vendor. Mail from addresses in this domain are
     * replaced with the vendor's calendar address.
     */
    public static final String HOSTING_DOMAIN = "vendor.example";

    public static final String TZ_SUPPORT_VALUE = "EnableTZSupport";

    // constants (data values)
    /**
     * The connectDaily version number.
     */
    public static final String PRODUCT_VERSION = "5.0.1";

    /**
     * constant identifying the minimum DB schema version
     * number required to run with this version of the
     * connectDaily program.
     */
    public static final String PRODUCT_DBVERSION = "5.0.0";

    public static final String PRODUCT_NAME = "connectDaily";

    /**
     * The connectDaily purchase URL.
     */
    public static final String PURCHASE_URL =
        "http://www.vendor.example/caldemo/PurchaseURL.jsp";
    public static final String ACCTMGR_URL =
        "https://host.vendor.example/acctmgr/";

    /**
     * User-agent string that's provided to external servers when
     * making requests with the calendar.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (compatible; "
            + PRODUCT_NAME + " " + PRODUCT_VERSION
            + "; http://www.vendor.example/)";

    /**
     * Property holding the path of the SMS transport properties file.
     */
    public static final String SMSTRANSPORT_PROPERTIES = "SMSTransportProperties";

    /**
     * Name of the i18n caption resource bundle.
     */
    public static final String CAPTION_BUNDLE = "captions";

    private static final String BUILD_DATE = "2018-03-15";

    private static Properties propBag = new Properties();
    // dbobject is an interface to vendor-specific database methods for sql storage
    private static DBAdapter dbAdapter;

    private static BackThread backThread;
    private static ServletContext servletContext;
    private static Properties stylesBag;
    /**
     * Per style list flags recording that the list has already been built.
     * Index 0 is the plain style list, index 1 the list with STYLE attributes.
     */
    private static boolean[] stylesInitialized = new boolean[2];
    // host name to public (guest) user mapping, used with virtual host mapping
    private static Map<String, User> mPublicUsers;
    private static User publicUser;
    private static MHdbQueue dbQueue;
    private static DataSource dataSource;

    private static TimeZone timeZone;

    // encapsulates all worker threads
    private static MasterThread masterThread;

    /**
     * Cluster flag consulted by the thumbnail path and cluster master checks.
     */
    private static Boolean clusterFlag;

    private static final boolean DEBUG_INIT = false;

    private static Boolean isHostedCached;

    private static ResourceCache resourceCache;
    private static boolean warFile;
    private static SpamSafetyChecker spamChecker;
    /**
     * Reference to a spamChecker class, hardened, for guest users only.
     */
    private static SpamSafetyChecker guestSpamChecker;

    /**
     * Search types returned by getSearchType().
     */
    public static final int SEARCH_STANDARD = 0;
    public static final int SEARCH_ADVANCED = 1;

    private static final SecureRandom appRandom = new SecureRandom();

    private static Locale cachedLocale = null;

    private static Boolean linksInitialized = null;
    // if linksObject is null AND linksInitialized is not null then links.json
    // was missing or empty. If you externally set a
    // jsonobject then use setLinksObject(JSONObject) to
    // prevent the links.json load attempt.
    //
    private static JSONObject linksObject = null;

    private static class BackThread
            implements Runnable
    {
        private static final long DEMO_TIMEOUT = (1000 * 60 * 60 * 2); // two hours
        private final Thread t;
        private boolean shuttingDown;

        BackThread()
        {
            t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        /**
         * Waits out the demonstration period, then shuts the application down.
         */
        @Override
        public void run()
        {
            try
            {
                synchronized (this)
                { // sleep
                    wait(DEMO_TIMEOUT);
                }

                WebApp.log("Terminating demonstration version of " + PRODUCT_NAME
                        + " " + PRODUCT_VERSION);
                shuttingDown = true;
                WebApp.clearPropertyBag();
            }
            catch (InterruptedException e)
            {
            }
        }

        /**
         * Cancels any pending shutdown request. This function is called
         * when the system is licensed.
         */
        public void cancelPendingShutdown()
        {
            if (!shuttingDown)
            {
                t.interrupt();
            }
        }
    }

    private static AbstractLicensingModel model = null;

    private static GeoCodingProvider geoProvider = null;

    // no object creation allowed.
    private WebApp()
    {
    }

    // --------------------------------------------------------
    // ------------[ RESOURCE CACHE REFERENCE ]----------------
    // --------------------------------------------------------
    /**
     * Gets the ResourceCache instance associated with this ServletContext. Only
     * valid in the servletEngine (where ServletContext is provided).
     *
     * @return the calendar resource cache.
     */
    public static ResourceCache getResourceCache()
    {
        return resourceCache;
    }

    /**
     * Destroys the resource cache and drops the reference.
     */
    private static void destroyResourceCache()
    {
        if (resourceCache != null)
        {
            resourceCache.destroy();
            resourceCache = null;
        }
    }

    /**
     * gets the {@link javax.servlet.ServletContext} associated with this
     * application. This call is only valid <i>after</i> a call
     * to {@link #initWebApp(ServletContext context)}.
     *
     * @return instance of servlet context
     */
    public static ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Sets the ServletContext externally.
     *
     * @param context the servlet context to use.
     */
    public static void setServletContext(ServletContext context)
    {
        servletContext = context;
    }

    // --------------[ methods ]------------------------
    /**
     * Returns whether this installation is hosted, based on the "Hosted"
     * property. The value is cached after the first call.
     *
     * @return true if we are running hosted.
     */
    public static boolean isHosted()
    {
        if (isHostedCached == null)
        {
            isHostedCached = getBooleanProperty("Hosted");
        }

        return isHostedCached;
    }

    /**
     * @return <i>true</i> if the application has expired or we have explicitly
     * cleared the property bag.
     *
     */
    public static boolean isAppExpired()
    {
        return propBag.isEmpty();
    }

    /**
     * Returns an instance of the authentication
     * provider named by the "AuthenticationProvider" property, constructed
     * with the servlet context.<p>
     *
     * If this property is not set then
     * {@link com.milator.cdaily.support.security.AuthProviderBCrypt} is used.
     * If the class cannot be instantiated, null is returned.
     *
     * @return instance of AuthenticationProvider, if available.
     */
    public static AuthenticationProvider getAuthenticationProvider()
    {
        AuthenticationProvider result = null;
        String className = getProperty("AuthenticationProvider",
                WebApp.DEFAULT_AUTH_PROVIDER);

        try
        {
            Class<?> c = Class.forName(className);
            Constructor<?> constructor;
            Object instance;

            constructor = c.getConstructor(
                    new Class[]
                    {ServletContext.class });
            instance = constructor.newInstance(new Object[]
            {
                        WebApp.servletContext });
            result = (AuthenticationProvider) instance;
        }
        catch (ClassNotFoundException e)
        {
            WebApp.log("Authentication Provider class " + className
                    + " not found!", e);
        }
        catch (ReflectiveOperationException e)
        {
            WebApp.log("Reflection Exception. Authentication Provider class " + className,
                    e);
        }

        return result;
    }

    /**
     * gets the default time zone for the data model. The time zone is defined by the
     * <code>DefTimeZone</code> property. If this property is not set,
     * {@link java.util.TimeZone#getDefault()} is used. The value is cached
     * until the properties are saved.
     *
     * @return time zone to use for new sessions.
     */
    public static TimeZone getTimeZone()
    {
        // lazy lookup and populate first time through
        if (timeZone == null)
        {
            String timeZoneString = getProperty("DefTimeZone", null); // null == none
            if (timeZoneString == null)
            {
                timeZone = TimeZone.getDefault();
            }
            else
            {
                timeZone = TimeZone.getTimeZone(timeZoneString);
            }
        }

        return timeZone;
    }

    /**
     * Gets DB Object associated with this copy of the program. It's the class
     * specified in the "DBObjectClass" property, defaulting to
     * "com.MilaTor.db.support.MSAccessDB".
     *
     * @return instance of the DBObjectClass as specified by the instance
     * properties. The instance is cached.
     */
    public static DBAdapter getDBObject()
    {
        ReflectiveOperationException saveThis = null;

        if (dbAdapter == null)
        {
            String dbObjectClassName = getProperty("DBObjectClass",
                    "com.MilaTor.db.support.MSAccessDB");

            dbObjectClassName = dbObjectClassName.trim();

            try
            {
                Class<?> c = Class.forName(dbObjectClassName);

                dbAdapter = (DBAdapter) c.newInstance();
            }
            catch (ClassNotFoundException e)
            {
                saveThis = e;
            }
            catch (InstantiationException e)
            {
                saveThis = e;
            }
            catch (IllegalAccessException e)
            {
                saveThis = e;
            }
            if (saveThis != null)
            {
                WebApp.log("getDBObject()", saveThis);
            }
        }

        return dbAdapter;
    }

    /**
     * Returns the branding properties read from /WEB-INF/cobranding.properties,
     * with defaults filled in for any missing key:
     * 
     * <code>
     * BillingEMail
     * ProductName
     * ProductPageName
     * ProductPage
     * SupportOpenTime
     * SupportCloseTime
     * SupportEMail
     * SupportPhone
     * SupportTimeZone
     * SupportURL
     * SuppressCopyrightNotice
     * VendorName
     * </code>
     * 
     * @return Properties. This is never null.
     */
    public static Properties getBrandingProperties()
    {
        Properties newProperties = new Properties();
        InputStream is;
        // key / default value pairs
        String[] defaultProperties =
        {
            "BillingEMail", "sales@vendor.example",
            "ProductName", "connectDaily Web Calendar",
            "ProductPageName", "connectDaily Web Calendar",
            "ProductPage", "http://www.vendor.example/",
            "SupportOpenTime", "830",
            "SupportCloseTime", "1730",
            "SupportEMail", "support@vendor.example",
            "SupportPhone", "+1 (555) 010-0199",
            "SupportTimeZone", "America/Denver",
            "SupportURL", "http://www.vendor.example/support.html",
            "SuppressCopyrightNotice", "0",
            "VendorName", "Example Vendor Co."};

        try
        {
            is = WebApp.getServletContext().getResourceAsStream(
                    "/WEB-INF/cobranding.properties");

            if (is != null)
            { // if null, we get defaults.
                newProperties.load(is);
            }
        }
        catch (IOException e)
        { // normal for non-co-branded packages.
        }

        // set the default values (don't set the value if its explicitly empty)
        for (int i = 0; i < defaultProperties.length; i += 2)
        {
            if (!newProperties.containsKey(defaultProperties[i]))
            {
                newProperties.setProperty(defaultProperties[i],
                        defaultProperties[i + 1]);
            }
        }

        return newProperties;
    }

    /**
     * gets a property string.
     *
     * @param key value to get by name
     * @return String, may be null if no value in properties.
     */
    public static String getProperty(String key)
    {
        return getProperty(key, (String) null);
    }

    /**
     * Stops the web application and clears the property bag.
     */
    public static void clearPropertyBag()
    {
        stopWebApp();

        propBag.clear();
    }

    /**
     * Stops the WebApp processing and tears down most of it, but does NOT clear
     * the Property bag. We do that in
     * {@link #clearPropertyBag()}.
     */
    public static void stopWebApp()
    {
        log("stopWebApp() called.");

        // stop the master thread and null its reference
        if (masterThread != null)
        {
            masterThread.stop();
            masterThread = null;
        }

        if (backThread != null)
        {
            backThread.cancelPendingShutdown();
            backThread = null;
        }

        // null out the spam check references
        if (spamChecker != null)
        {
            spamChecker.clearProviders();
            spamChecker = null;
        }
        if (guestSpamChecker != null)
        {
            guestSpamChecker.clearProviders();
            guestSpamChecker = null;
        }

        // destroy the cache (after stopping master thread)
        destroyResourceCache();

        // release the pooled connections and the queue reference
        if (dbQueue != null)
        {
            dbQueue.dumpPool();
            dbQueue = null;
        }

        // clear the public users so we can get the new ones if they have changed.
        if (mPublicUsers != null)
        {
            mPublicUsers.clear();
            mPublicUsers = null;
        }
        publicUser = null;

        // clear the DB object so we can get any new one fresh if it has changed.
        dbAdapter = null;

        Logger.init(null);

        WebApp.model = null; // force reload of the licensing model
        WebApp.servletContext = null;
        geoProvider = null;

        // we do NOT null out the propbag as part of this call.
    }

    /**
     * gets a Calendar item formatter, an instance of the class named by the
     * <code>CalItemFormatterClass</code> property. The default
     * class used is {@link CalendarItemFormatter}.
     *
     * @return CalendarItemFormatter to format items, or null on error.
     */
    public static CalendarItemFormatter getCalItemFormatter()
    {
        String calItemNameString = getProperty(
                "CalItemFormatterClass",
                "com.milator.cdaily.support.CalendarItemFormatter");
        Class<?> c;
        Constructor<?> constructor;
        Object instance;
        CalendarItemFormatter result = null;
        ReflectiveOperationException e2save = null;

        try
        {
            c = Class.forName(calItemNameString);
            constructor = c.getConstructor();
            instance = constructor.newInstance();
            result = (CalendarItemFormatter) instance;
            if (getBooleanProperty(TZ_SUPPORT_VALUE))
            {
                result.setTimeZone(getTimeZone());
            }
            result.setLocale(getDefaultLocale(null));
            // the 12/24 hour format is configurable
            result.setMilitaryFormat("24".equals(getProperty("TimeFormat", "12")));
        }
        catch (ClassNotFoundException e2)
        {
            e2save = e2;
        }
        catch (NoSuchMethodException e2)
        {
            e2save = e2;
        }
        catch (InstantiationException e2)
        {
            e2save = e2;
        }
        catch (IllegalAccessException e2)
        {
            e2save = e2;
        }
        catch (InvocationTargetException e2)
        {
            e2save = e2;
        }

        if (e2save != null)
        {
            WebApp.log("getCalItemFormatter()", e2save);
        }

        return result;
    }

    /**
     * access boolean property, false if not set.
     * 
     * @param key - the Property String Constant indicating the property to read
     *
     * @return boolean value of property indicated by key. This is false if key not
     * found.
     */
    public static boolean getBooleanProperty(String key)
    {
        return getBooleanProperty(key, false);
    }

    /**
     * access boolean property that has default value and value represented by
     * first character Y, T or 1 (lower or upper case).
     *
     * @param key Key to retrieve.
     * 
     * @param defaultValue Default value if not set
     * 
     * @return Boolean result
     *
     */
    public static boolean getBooleanProperty(String key, boolean defaultValue)
    {
        // if the default value is true, use a Y as the default.
        char first = getProperty(key, defaultValue ? "y" : "n").charAt(0);

        return (first == 'y'
                || first == 'Y'
                || first == 'T'
                || first == 't'
                || first == '1');
    }

    /**
     * access INT property from collection, using default value as string and
     * parsing the string.
     *
     * @param key - property key to get. Once retrieved, the incoming string is
     * stripped of white space and of a trailing 'L'.
     * @param defaultValue default value, which is returned if not found
     *
     * @return int value of string, or defaultValue if not found.
     */
    public static int getIntProperty(String key, int defaultValue)
    {
        String value = getProperty(key, String.valueOf(defaultValue)).trim();

        if (value.endsWith("L"))
        {
            value = value.substring(0, value.length() - 1);
        }
        return Integer.parseInt(value);
    }

    /**
     * gets a property string.<p>
     *
     * The SMS transport properties path is looked up lazily from
     * /WEB-INF/SMSTransport.properties or JNDI when not yet set.
     *
     * @param key value to look up
     * @param defaultValue default string to return if not found.
     * @return String, may be default.
     */
    public static String getProperty(String key, String defaultValue)
    {
        if (SMSTRANSPORT_PROPERTIES.equals(key)
                && !propBag.containsKey(key) && servletContext != null)
        {
            String newPropFile = servletContext.getRealPath(
                    "/WEB-INF/SMSTransport.properties");
            File smsPath = newPropFile == null ? null : new File(newPropFile);
            if (smsPath == null || !smsPath.exists())
            {
                newPropFile = (String) getJNDIProperty(
                        SMSTRANSPORT_PROPERTIES);
                if (newPropFile != null)
                {
                    smsPath = new File(newPropFile);
                }
            }
            if (smsPath != null && smsPath.exists())
            {
                // store the path so the lookup happens only once.
                setProperty(SMSTRANSPORT_PROPERTIES, newPropFile);
                return newPropFile;
            }
        }
        return propBag.getProperty(key, defaultValue);
    }

    /**
     * Returns the SMS transport properties, from JNDI or from the file named
     * by the {@link #SMSTRANSPORT_PROPERTIES} property.
     * 
     * @return Properties for the SMS transport, or null.
     */
    public static Properties getSMSTransportProperties()
    {
        Properties smsProperties = (Properties) getJNDIProperty("SMSTransport.properties");

        if (smsProperties == null)
        {
            FileInputStream fis = null;

            try
            {
                String propFileName = getProperty(WebApp.SMSTRANSPORT_PROPERTIES,
                        null);

                if (propFileName == null)
                {
                    return null;
                }

                fis = new FileInputStream(propFileName);
                smsProperties = new Properties();
                smsProperties.load(fis);
            }
            catch (IOException e)
            {
                WebApp.log("Reading Input File. " + e.toString());
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e2)
                    {
                    }
                }
            }
        }

        return smsProperties;
    }

    /**
     * removes a property from the current property bag.
     *
     * @param key Property string identifier corresponding to the value key.
     */
    public static void removeProperty(String key)
    {
        propBag.remove(key);
    }

    /**
     * Stores a Property with the key and value in the property bag.
     *
     * @param key the property name - for example, {@link #JDBC_DRIVER}
     * @param value The value to be associated with the key.
     *
     * @return the previous value, or null.
     */
    public static Object setProperty(String key, String value)
    {
        return propBag.put(key, value);
    }

    /**
     * Getter for full property set.
     *
     * @return property bag.
     */
    public static Properties getProperties()
    {
        return propBag;
    }

    /**
     * Gets the enumeration of keys used in the property bag.
     * 
     * @return enumeration of the keys in the property bag.
     */
    public static Enumeration propertyNames()
    {
        return propBag.propertyNames();
    }

    /**
     * Initializes properties based on settings in a properties file. This is
     * used outside a servlet container.
     *
     * @param propertyFileName the name of the file needed to access the database.
     * This value expects the following properties to be present:
     * {@link #JDBC_CONNECT_STRING}, {@link #JDBC_DRIVER}, {@link #JDBC_USER_ID}
     * and {@link #JDBC_PASSWORD}.
     *
     * @see #initWebApp(ServletContext ctx)
     * @throws IOException when the file cannot be read.
     * @throws FileNotFoundException when the file name presented does not correspond to a file
     */
    public static void setPropertiesFile(String propertyFileName)
            throws IOException, FileNotFoundException
    {
        setPropertiesFile(new File(propertyFileName));
    }

    /**
     * Initializes the properties using the input file
     *
     * @param pFile file to read.
     * @throws IOException if there is a general IO problem in reading a file
     * @throws FileNotFoundException if the file is not located
     * @throws IllegalStateException when called in a servlet container
     */
    public static void setPropertiesFile(File pFile)
            throws IOException, FileNotFoundException
    {
        FileInputStream in;

        if (servletContext != null)
        {
            throw new IllegalStateException("This function cannot be called in a servlet container!");
        }

        in = new FileInputStream(pFile); // throws fnf
        Properties newProps = new Properties();

        newProps.load(in);
        in.close(); // may throw io

        propBag = newProps;
    }

    /**
     * Sets properties from a collection (doesn't copy the properties object)
     *
     * @param props properties input for set command.
     */
    public static void setProperties(Properties props)
    {
        propBag = props;
    }

    /**
     * gets boolean indicating if GZIP compression is enabled in the system
     * properties
     *
     * @return a true if gzip compression is enabled, false if not
     */
    public static boolean isGZIPEnabled()
    {
        return getBooleanProperty("EnableGZIPCompression");
    }

    /**
     * Gets the full product name with version number included, for example
     * "connectDaily Version: 5.0.1".
     *
     * @return String containing the product name.
     */
    public static String getName()
    {
        StringBuilder result = new StringBuilder(128);

        result.append(PRODUCT_NAME).append(" Version: ").append(PRODUCT_VERSION);

        return result.toString();
    }

    /**
     * gets the page name to use for day view.
     *
     * @return string
     */
    public static String getDayViewName()
    {
        return getProperty("DayViewType", "ViewDay.html");
    }

    /**
     * verifies that a specified file is present in the servlet container context.
     *
     * @param fileName name of the file (style sheet or whatever) to verify
     * presence of.
     *
     * @throws FileNotFoundException if not found.
     * @throws IOException in the event of an error.
     */
    public static void checkStyleSheetPresent(String fileName)
            throws IOException, FileNotFoundException
    {
        if (!CalServlet.checkFileExists(fileName, servletContext))
        {
            throw new FileNotFoundException(fileName);
        }
    }

    /**
     * Saves the properties of the Web Application to
     * /WEB-INF/configuration.properties (when it has a real path) and to the
     * configuration store, and makes them the current properties.
     *
     * @param props - data to store
     *
     * @return true if the values were saved. Returns false in demo mode
     * or when saving fails.
     */
    public synchronized static boolean saveProperties(Properties props)
    {
        if (getBooleanProperty("DemoMode"))
        {
            return false;
        }
        int checkCt = 0;

        Properties curProps = WebApp.getProperties();

        // An empty current collection is reloaded from the file so the saved
        // configuration is not clobbered with a partial set.
        if (curProps.isEmpty())
        {
            log("Curent properties collection size=0. Reloading from file...");

            try
            {
                InputStream is = servletContext.getResourceAsStream("/WEB-INF/configuration.properties");

                curProps.load(is);
                is.close();
                // 1 = application configuration properties
                configuration.setConfiguration(1, curProps);

                Enumeration enu = props.keys();
                String key;

                while (enu.hasMoreElements())
                {
                    key = (String) enu.nextElement();
                    curProps.setProperty(key, props.getProperty(key));
                }
                props = curProps;
            }
            catch (IOException e)
            {
                log("re-reading properties!", e);
            }
        }

        // save the host name
        try
        {
            props.setProperty("HostName", InetAddress.getLocalHost().
                    getHostName());
        }
        catch (UnknownHostException e)
        {
        }

        // mail from addresses in the hosting domain are replaced with the
        // vendor's calendar address.
        String mailFromAddress = props.getProperty(WebApp.MAIL_FROM_ADDRESS);

        if (mailFromAddress != null && mailFromAddress.endsWith("@" + HOSTING_DOMAIN))
        {
            props.setProperty(WebApp.MAIL_FROM_ADDRESS,
                    "calendar@" + HOSTING_DOMAIN);
        }

        OutputStream os = null;
        String outputFileString = servletContext.getRealPath(
                "/WEB-INF/configuration.properties");
        boolean result = false;

        try
        {
            if (outputFileString != null)
            { // may be null in non-file containers
                os = new FileOutputStream(outputFileString); //throws FNF

                props.store(os,
                        "Saved by " + WebApp.PRODUCT_NAME + " v" + PRODUCT_VERSION);
                os.close();
            }
            propBag = props;
            geoProvider = null;

            configuration.setConfiguration(1, props);

            result = true;
        }
        catch (IOException e)
        {
            log("Error serializing properties. Check Permissions for "
                    + outputFileString + "!",
                    e);
            return false;
        }
        catch (ClassCastException e)
        {
            // a non-string key or value was stored; log the entries for analysis.
            log("Error serializing properties. Invalid Data?", e);
            Enumeration keys = props.keys();
            Object key;

            while (keys.hasMoreElements())
            {
                key = keys.nextElement();
                // password values are never written to the log
                Object value = String.valueOf(key).toLowerCase(Locale.ENGLISH).contains("password")
                        ? "********" : props.get(key);
                log("Key=[" + key + "] Value=[" + value + "]");
            }
            return false;
        }
        // clear cached objects built from the old properties
        dbAdapter = null;
        publicUser = null;
        log("connectDaily: Properties saved for context.");
        // reset the licensing model
        WebApp.model = null;

        if (WebApp.getLicensingModel().isLicensed())
        {
            if (backThread != null)
            {
                backThread.cancelPendingShutdown();
                backThread = null;
            }
        }
        else if (backThread == null)
        {
            backThread = new BackThread();
        }
        timeZone = null; // force reload
        if (getProperty("IconsFile") != null)
        {
            Icons.setIconFile(getProperty("IconsFile"));
        }
        return result;
    }

    /**
     * Resets notification queue and media post rows that were left in process
     * by a previous run, after purging notificationothers. Only runs when
     * social media or user notifications are available.
     */
    private static void runStartupSQLCommands()
    {
        AbstractLicensingModel lm = getLicensingModel();

        if (!lm.isFeatureAvailable(Feature.SOCIAL_MEDIA) && !lm.isFeatureAvailable(
                Feature.USER_NOTIFICATIONS))
        {
            return;
        }

        String[] startupCommands =
        {
                "update notuserqueue set inprocess=0 where processed=0 and inprocess=1",
                "delete from notificationqueue where list_built=0 and in_process=1 and entry_type=3",
                "update notificationqueue set in_process=0 where list_built=0 and in_process=1",
                "update mediapost set process_flags=0 where process_flags=1",};

        MHdbConn cn = null;

        try
        {
            cn = getConnection();

            notificationothers.purge();

            Statement stmt = cn.cn.createStatement();

            for (int i = 0; i < startupCommands.length; i++)
            {
                stmt.executeUpdate(startupCommands[i]);
            }

            stmt.close();
        }
        catch (SQLException e)
        {
            log("Running Startup Commands!", e);
            try
            {
                cn.cn.rollback();
            }
            catch (SQLException e2)
            {
            } // ignore
        }
        finally
        {
            if (cn != null)
            {
                cn.freeConnection();
            }
        }
    }

    /**
     * Starts or stops the {@link MediaPostThread} in the master thread,
     * depending on whether social media is enabled and authenticated media
     * accounts exist.
     */
    public static void manageSocialMediaThread()
    {
        boolean threadCreated = masterThread.hasThread("MediaPostThread");
        int mediaCount = MediaAccount.getAuthenticatedMediaAccountsCount();

        if (getLicensingModel().isFeatureEnabled(Feature.SOCIAL_MEDIA)
                && mediaCount > 0)
        {
            if (!threadCreated)
            {
                log("Starting Social Media Post Thread.");
                masterThread.addRunnable("MediaPostThread", new MediaPostThread());
            }
        }
        else
        {
            if (threadCreated)
            {
                log("Stopping Social Media Post Thread.");
                masterThread.removeRunnable("MediaPostThread");
            }
        }
    }

    /**
     * starts or stops the ImportThread.
     *
     * @param checkForNoThread a single true value starts the thread without
     * checking for the cluster master.
     */
    private static void manageRecurringImportThread(boolean... checkForNoThread)
    {
        AbstractLicensingModel lm = WebApp.getLicensingModel();
        boolean threadRunning = masterThread.hasThread("ImportThread");
        // if recurring imports are licensed and this is forced or the
        // ClusterMaster, we start the thread
        boolean startThread = lm.isFeatureAvailable(
                Feature.RECURRING_IMPORTS) && (checkForNoThread.length == 1 && checkForNoThread[0]
                || isClusterMaster());

        if (startThread)
        {
            if (!threadRunning)
            {
                masterThread.addRunnable("ImportThread", new ImportThread());
            }
        }
        // otherwise - remove it
        else if (threadRunning)
        {
            masterThread.removeRunnable("ImportThread");
        }
    }

    /**
     * Creates and starts the master thread with its worker threads. The
     * notification, reminder, mail and import threads only run on the cluster
     * master. Classes listed in the "CustomThreads" property that implement
     * {@link com.milator.cdaily.support.threads.WorkerThread WorkerThread}
     * are added as well.
     */
    private static void startThreads(boolean clusterFlag)
    {
        AbstractLicensingModel lm = getLicensingModel();
        ReminderThread rt;

        masterThread = new MasterThread();

        Thread t = new Thread(masterThread, "MasterThread-"
                + getProperty(CUSTOMER_NAME));
        if (clusterFlag)
        {
            masterThread.addRunnable("NotificationQueue", new NQThread());
            masterThread.addRunnable("NQPurgeThread", new NQPurgeThread());

            if (lm.isFeatureAvailable(Feature.USER_REMINDERS))
            {
                rt = new ReminderThread();
                rt.setCluster(clusterFlag);
                masterThread.addRunnable("ReminderThread", rt);
            }

            masterThread.addRunnable("MailThread", new MailThread());

            manageRecurringImportThread(true); // force the thread regardless of cluster master check
        }

        File thumbDir = WebApp.getThumbDirectory();

        if (thumbDir != null)
        {
            masterThread.addRunnable("ThumbnailPurgeThread",
                    new ThumbnailPurgeThread());
        }
        if (lm.isFeatureAvailable(Feature.SOCIAL_MEDIA))
        {
            manageSocialMediaThread();
        }

        masterThread.addRunnable("ResourceCachePurgeThread", new ResourceCachePurgeThread(
                getResourceCache()));

        // keep configuration in sync when running in a cluster
        if (getProperty("ClusterMaster") != null)
        {
            masterThread.addRunnable("ConfigurationSync", new ConfigurationSync());
        }

        // Custom Thread support.
        String customClasses = getProperty("CustomThreads", null);

        if (customClasses != null)
        {
            String[] classes = customClasses.split(",");

            for (String className : classes)
            {
                WorkerThread customThread;
                Class<?> classObj;

                try
                {
                    classObj = Class.forName(className.trim());
                    customThread = (WorkerThread) classObj.newInstance();

                    masterThread.addRunnable("Custom-Thread-" + className, customThread);
                }
                catch (ClassNotFoundException ex)
                {
                    WebApp.log("Creating custom thread: " + className, ex);
                }
                catch (InstantiationException ex)
                {
                    WebApp.log("Instantiating Custom Thread!", ex);
                }
                catch (IllegalAccessException ex)
                {
                    WebApp.log("Instantiating Custom Thread!", ex);
                }
            }
        }

        t.start();
    }

    /**
     * We're a WAR file if we cannot get the realPath for the basic
     * configuration.properties file.
     *
     * @return boolean flag identifying if we're a .WAR file or a
     * flat directory.
     */
    public static boolean isWarFile()
    {
        return warFile;
    }

    /**
     * Builds the embedded Derby connect string for the database in
     * /WEB-INF/sql/DERBY/calendardb.
     *
     * @return derby connect string
     */
    private static String getDerbyDBPath()
    {
        String path = servletContext
                .getRealPath("/WEB-INF/sql/DERBY/calendardb");

        // on Windows, turn backslashes into forward slashes for the JDBC URL.
        if (File.separatorChar == '\\')
        {
            StringBuilder toReplace = new StringBuilder(path.length());

            for (int i = 0; i < path.length(); i++)
            {
                char c = path.charAt(i);

                if (c == '\\')
                {
                    c = '/';
                }
                toReplace.append(c);
            }
            path = toReplace.toString();
        }
        path = "jdbc:derby:" + path;
        System.out.println("Kinking connection URL to " + path + " for derby.");

        return path;
    }

    /**
     * Call out to Security Exception Listener to process the report.
     */
    public static void notifySecurityException(ReportedSecurityException e)
    {
        SecurityExceptionListener listener = (SecurityExceptionListener) getJNDIProperty(
                "SecurityExceptionListener");
        if (listener != null)
        {
            // add a few things
            e.addDetail("Host Description", ((String) WebApp.getProperty("CustomerName")));

            if (WebApp.servletContext != null)
            {
                e.addDetail("Context Path", servletContext.getRealPath("/"));
            }
            listener.processException(e);
        }
    }

    /**
     * Performs a JNDI lookup of the named resource in the
     * "java:comp/env" context.
     *
     * @param propertyKey name of the resource to retrieve.
     *
     * @return the object looked up, or null if not found.
     */
    public static Object getJNDIProperty(String propertyKey)
    {
        InitialContext initialContext = null;
        Context namingContext = null;
        Object rslt = null;

        try
        {
            initialContext = new InitialContext();
            namingContext = (Context) initialContext.lookup("java:comp/env");
            rslt = namingContext.lookup(propertyKey);
        }
        catch (NameNotFoundException e)
        {
            if (propertyKey.indexOf("jdbc") > 0)
            {
                WebApp.log("Error reading property: " + propertyKey + " Error: "
                        + e.toString());
            }
        }
        catch (NamingException e)
        {
            WebApp.log("Performing JNDI Lookup. Looking up [" + propertyKey + "]", e);
        }
        finally
        {
            try
            {
                if (initialContext != null)
                {
                    initialContext.close();
                }
                if (namingContext != null)
                {
                    namingContext.close();
                }
            }
            catch (NamingException e)
            {
            } // ignore, we're closing
        }

        return rslt;
    }

    /**
     * Determines if this host is the cluster master. Without a "ClusterMaster"
     * property every host is the master; otherwise the property must match
     * this host's name.
     */
    private static boolean isClusterMaster()
    {
        String clusterMasterSetting = getProperty("ClusterMaster");
        String hostName = null;
        boolean isMaster = true;

        if (clusterMasterSetting != null)
        {
            try
            {
                hostName = InetAddress.getLocalHost().getHostName();
                isMaster = clusterMasterSetting.equalsIgnoreCase(hostName);
            }
            catch (UnknownHostException ex)
            {
                log("Error getting my host name!", ex);
            }

            log(
                    "ClusterMaster Setting Present. Cluster Master is ["
                            + clusterMasterSetting + "]"
                            + " - My Host Name is ["
                            + hostName + "]"
                            + (clusterFlag == null || clusterFlag.equals(Boolean.FALSE) ? ""
                                            : " Running as Cluster Master."));
        }

        return isMaster;
    }

    /**
     * initializes the web application data model and context. The database
     * connection pool or JNDI data source is set up here if it does not
     * already exist, and the worker threads are started.
     *
     * @param context the servlet context container
     */
    public static void initWebApp(ServletContext context)
    {
        servletContext = context;

        // create the resource cache and the Logger delegate.
        resourceCache = new ResourceCache(context);
        Logger.init(context);

        final String propFileNameLiteral = "/WEB-INF/configuration.properties";

        // getRealPath returns null when running from a WAR.
        warFile = context.getRealPath("/WEB-INF/configuration.properties") == null;

        InputStream propFileStream = context.getResourceAsStream(propFileNameLiteral);
        Properties p = propBag; // set the base object

        try
        {
            p.load(propFileStream);
            propFileStream.close();
        }
        catch (IOException e)
        {
            WebApp.log("WebApp.initWebApp().p.load()", e);
        }

        // set up the Facebook app when its properties file is present.
        final String fbFileName = "/WEB-INF/FacebookApp.properties";
        String fbRealPath = context.getRealPath(fbFileName);
        File fbIniFile = fbRealPath == null ? null : new File(fbRealPath);

        if (fbIniFile != null && fbIniFile.exists())
        {
            FacebookApp.initialize(fbIniFile);
        }

        String propConnStr = getProperty(JDBC_CONNECT_STRING);
        String jndiName = null;

        // a connect string of "jndi:MyDataSourceName" names a JNDI data source.
        if (propConnStr.startsWith("jndi:") || propConnStr.startsWith("JNDI:"))
        {
            jndiName = propConnStr.substring(5);
        }

        if (jndiName == null)
        {
            if (dbQueue == null)
            {
                Properties connProps = new Properties();

                connProps.put("user", getProperty(JDBC_USER_ID, ""));
                connProps.put("password", getProperty(JDBC_PASSWORD, ""));
                // add any driver properties that are needed by the current DBAdapter.
                getDBObject().getDriverProperties(connProps);

                String driverString = getProperty(JDBC_DRIVER);
                String connString = getProperty(JDBC_CONNECT_STRING);

                // the embedded derby database lives under WEB-INF
                if ("org.apache.derby.jdbc.EmbeddedDriver".equals(driverString)
                        && "jdbc:derby:calendardb".equals(connString))
                {
                    connString = getDerbyDBPath();
                }

                dbQueue = MHdbPool.getInstance().getQueue(driverString, connString, connProps);
                dbQueue.setDBAdapter(WebApp.getDBObject());
            }
        }
        else if (dataSource == null)
        {
            dataSource = (DataSource) getJNDIProperty(jndiName);
        }

        try
        {
            CSSIcons.init("/WEB-INF/classes/css-icons.properties",
                    context);
        }
        catch (IOException e)
        {
            log("Initializing CSSIcons.class", e);
        }

        // 1 = application configuration properties
        configuration.getConfiguration(1, p,
                context.getRealPath(propFileNameLiteral));

        // If we have no reference to the PrintStyleSheet, add that in as well.
        if (p.getProperty(
                "PrintStyleSheet") == null)
        {
            p.put("PrintStyleSheet", "css/print.css");
        }

        // mail from addresses in the hosting domain are replaced.
        String mailAddr = p.getProperty("MailFromAddress");

        if (mailAddr != null)
        {
            if (mailAddr.endsWith("@" + HOSTING_DOMAIN))
            {
                p.setProperty("MailFromAddress",
                        "calendar@" + HOSTING_DOMAIN);
            }
        }

        if (!getLicensingModel().isLicensed())
        {
            backThread = new BackThread();
        }

        if (getProperty("IconsFile") != null)
        {
            try
            {
                Icons.setIconFile(getProperty("IconsFile"));
            }
            catch (MissingResourceException e)
            {
                log("Setting IconsFile [" + getProperty("IconsFile")
                        + "]", e);
            }
        }

        boolean clusterMaster = isClusterMaster();

        // startup cleanup only runs on the cluster master.
        if (clusterMaster)
        {
            runStartupSQLCommands();
        }

        // Starts async threads.
        startThreads(clusterMaster);

        setupAntiVirus();

        if (!isHosted())
        {
            log("Invoking javax.imageio.ImageIO.scanForPlugins()");
            ImageIO.scanForPlugins();
        }

        // Set up the host name to public user map.
        if (WebApp.getLicensingModel().isFeatureEnabled(
                Feature.VIRTUAL_HOST_MAPPING))
        {
            mPublicUsers = new ConcurrentHashMap<String, User>();
        }

        if (dataSource == null)
        {
            dbQueue.dumpPool();
        }
    }

    /**
     * Loads the virus scanner classes. The command line and ClamAV scanners
     * are only loaded when the AntiVirusHook property is set.
     */
    private static void setupAntiVirus()
    {
        try
        {
            Class.forName("com.MilaTor.av.NullScanner");

            if (getProperty("AntiVirusHook") == null)
            {
                return;
            }

            Class.forName("com.MilaTor.av.CommandLineScanner");
            Class.forName("com.MilaTor.av.ClamAVScanner");
        }
        catch (ClassNotFoundException e)
        {
            log("Registering scanners!", e);
        }
    }

    /**
     * access Virus Scanner instance for the active installation. The URL of
     * the scanner is specified in the <code>AntiVirusHook</code> property; a
     * value without a scheme is treated as a command.
     *
     * @return instance of the VirusScanner.
     */
    public static VirusScanner getVirusScanner()
    {
        String vScanURL = getProperty("AntiVirusHook");
        setupAntiVirus();   // the hook may have been set on BootStrapConfig after the start

        if (vScanURL != null && vScanURL.indexOf("://") < 0)
        {
            vScanURL = "command://" + vScanURL;
        }

        return ScannerFactory.getInstance(vScanURL);
    }

    /**
     * gets a database Connection object from the data source, the connection
     * queue or the connection pool. If no properties are present, null
     * is returned.
     *
     * @return database connection MHdbConn instance.
     */
    public static MHdbConn getConnection()
    {
        MHdbConn rslt = null;

        try
        {
            if (dataSource != null)
            {
                rslt = new MHdbConn(dataSource.getConnection());
                rslt.setDBAdapter(WebApp.getDBObject());
            }
            else if (dbQueue == null)
            {
                if (propBag == null || propBag.isEmpty())
                {
                    rslt = null;
                }
                else
                {
                    rslt = MHdbPool.getInstance().getConnection(
                            getProperty(JDBC_DRIVER),
                            getProperty(JDBC_CONNECT_STRING),
                            getProperty(JDBC_USER_ID, ""),
                            getProperty(JDBC_PASSWORD, ""));
                    rslt.setDBAdapter(WebApp.getDBObject());
                }
            }
            else
            {
                rslt = dbQueue.getConnection();
            }
        }
        catch (SQLException e)
        {
            WebApp.log("getConnection()!", e);
        }
        return rslt;
    }

    /**
     * Returns a boolean indicating whether this user is the support
     * account.
     *
     * @return true if the user is the support account
     */
    public static boolean isSupport(User u)
    {
        return u != null && "_SUPPORT".equalsIgnoreCase(u.user_name);
    }

    /**
     * gets the "public" user for this environment. With virtual host mapping,
     * the request host is matched against the guest map first.
     *
     * @param request current request, may be null
     * @return User that is "public" or "guest".
     */
    public static User getPublicUser(HttpServletRequest request)
    {
        String myHost = null;
        if (mPublicUsers != null && request != null)
        {
            String myHeader = request.getHeader("host");

            // null hostname signals host.unknown string constant
            if (myHeader == null)
            {
                myHost = "~";
            }
            else
            {
                myHost = myHeader.toLowerCase();
            }

            User rslt = mPublicUsers.get(myHost);

            if (rslt == null)
            {
                // no cached entry for the host; walk the guest map. An exact
                // match wins, then a "*" suffix match, then a regular expression.
                Vector v = CalGuestMap.getItems();
                CalGuestMap cgm = null;
                int cPriority = 0; /* 0=no match, 1=regexp, 2=suffix */

                for (Object o : v)
                {
                    CalGuestMap cur = (CalGuestMap) o;

                    if (cur.strexpr.equalsIgnoreCase(myHost))
                    {
                        cgm = cur;
                        break;
                    }
                    if (cur.strexpr.charAt(0) == '*')
                    {
                        if (!myHost.endsWith(cur.strexpr.substring(1).toLowerCase())
                                || cPriority >= 2)
                        {
                            continue;
                        }
                        cPriority = 2;
                        cgm = cur;
                    }
                    else
                    {
                        if (!Pattern.compile(cur.strexpr).matcher(myHost).find() || cPriority != 0)
                        {
                            continue;
                        }
                        cPriority = 1;
                        cgm = cur;
                    }
                }

                // if we have a hit, put the guest user into the map.
                if (cgm != null)
                {
                    rslt = new User(cgm.guest_user);
                    mPublicUsers.put(myHost, rslt);
                }
            }

            if (rslt != null)
            {
                return rslt;
            }
        }

        // fall back to the single configured public user
        if (publicUser == null)
        {
            String lookupName = null;

            try
            {
                lookupName = getProperty("PublicUserName", null);

                if (lookupName != null)
                {
                    publicUser = User.getUserByName(lookupName);
                }
            }
            finally
            {
                // store the public user in the host map
                if (mPublicUsers != null && publicUser != null && myHost != null)
                {
                    mPublicUsers.put(myHost, publicUser);
                }
            }
        }

        return publicUser;
    }

    /**
     * Clears the cached public users, both the host map and the single
     * public user.
     */
    public static void clearPublicUser()
    {
        if (mPublicUsers != null)
        {
            mPublicUsers.clear();
        }

        publicUser = null;
    }

    /**
     * gets the "public" user as an ID (integer) value. Null user returns -1.
     *
     * @param request to get host and assign public user data
     * @return UserID of public user user_id field value.
     */
    public static int getPublicUserID(HttpServletRequest request)
    {
        User rslt = getPublicUser(request);

        if (rslt == null)
        {
            return -1;
        }
        else
        {
            return rslt.user_id;
        }
    }

    /**
     * Checks the object with the {@link SpamSafetyChecker}. For calendar items
     * the attachments are checked as well. Approved items posted by
     * disabled (guest) users use the guest checker. A SpamException
     * is reported to the security exception listener and rethrown.
     *
     * @param objToCheck object to check.
     * @param currentUser optional current user.
     *
     * @return true if the object is safe.
     *
     * @throws SQLException on database errors
     */
    public static boolean checkSafety(Object objToCheck, User... currentUser)
            throws SQLException
    {
        double rslt = 0;
        SpamException spammie = new SpamException();
        SpamSafetyChecker myChecker;

        if (currentUser.length > 0 && !currentUser[0].isEnabled()
                && objToCheck instanceof calitem
                && ((calitem) objToCheck).approved == 1)
        {
            myChecker = getSpamChecker(currentUser);
        }
        else
        {
            myChecker = getSpamChecker();
        }
        try
        {
            rslt = myChecker.checkSpaminess(objToCheck, spammie);
        }
        catch (SpamException e)
        {
            ReportedSecurityException rsEx = new ReportedSecurityException(
                    e.toString(), new HttpServletRequest[]
            {
            });

            if (currentUser.length == 1 && currentUser[0] != null)
            {
                rsEx.addDetail("User Name", currentUser[0].user_name);
            }

            notifySecurityException(rsEx);

            throw e;
        }

        // for a Calendar Item, attachments are checked as well.
        if (objToCheck instanceof calitem)
        {
            Vector v = ((calitem) objToCheck).getAttachments();
            for (int i = 0; i < v.size(); i++)
            {
                rslt += myChecker.checkSpaminess(v.elementAt(i), spammie);
            }
        }

        boolean isOK = rslt == 0;

        return isOK;
    }

    /**
     * gets the spam safety checker, building the standard and guest
     * checkers on first use. Disabled (guest) users get the guest checker.
     *
     * @param u optional user.
     * @return instance of {@link SpamSafetyChecker}.
     */
    public static SpamSafetyChecker getSpamChecker(User... u)
    {
        if (spamChecker == null)
        {
            spamChecker = new SpamSafetyChecker();
            // acceptable addresses are enforced when hosted and mail goes
            // through the hosting domain or the local host.
            String smtpHost = WebApp.getProperty(WebApp.
                    SMTP_SERVER_NAME, "localhost").toLowerCase(Locale.ENGLISH);
            boolean fixClaim = WebApp.isHosted()
                    && (WebApp.getProperty(
                            WebApp.MAIL_FROM_ADDRESS,
                            "calendar@" + WebApp.HOSTING_DOMAIN).toLowerCase(
                                    Locale.
                            US).endsWith(
                            WebApp.HOSTING_DOMAIN)
                            || smtpHost.equals("localhost") || smtpHost.endsWith(
                            WebApp.HOSTING_DOMAIN) || smtpHost.equals(
                            "127.0.0.1") || smtpHost.equals("::1"));
            spamChecker.setEnforceAcceptableAddresses(fixClaim);
            Locale resLocale = getDefaultLocale(null);

            if (!WebApp.getBooleanProperty("InitialSetup")
                    && WebApp.getLicensingModel().isAnyFeatureLicensed())
            {
                ScriptSpamCheckProvider newProvider = ScriptSpamCheckProvider.getInstance();

                boolean wantsJavascript = getBooleanProperty("Security.AllowJavascript");

                if (!wantsJavascript)
                {
                    spamChecker.addProvider(newProvider);
                }

                // guests always get script and keyword checks
                guestSpamChecker = new SpamSafetyChecker();
                guestSpamChecker.setEnforceAcceptableAddresses(
                        fixClaim);
                guestSpamChecker.addProvider(newProvider);
                if (resourceCache != null) guestSpamChecker.addProvider(
                        RegexSpamCheckProvider.getInstance(
                                CalHelper.getResourceText(null,
                                        "/WEB-INF/misc/spam_keywords.txt", resLocale,
                                        servletContext,
                                        CalServlet.getResourceBundle(
                                                resLocale))));
            }
            else
            {
                spamChecker.addProvider(ScriptSpamCheckProvider.getInstance());
                // keyword checks only when a resource cache is available
                if (resourceCache != null)
                {
                    spamChecker.addProvider(RegexSpamCheckProvider.getInstance(
                            CalHelper.getResourceText(null,
                                    "/WEB-INF/misc/spam_keywords.txt", resLocale,
                                    servletContext,
                                    CalServlet.getResourceBundle(
                                            resLocale))));
                }
                guestSpamChecker = spamChecker;
            }
        }

        // disabled (guest) users get the guest checker
        if (u.length > 0 && !u[0].isEnabled())
        {
            return guestSpamChecker;
        }
        else
        {
            return spamChecker;
        }
    }

    /**
     * clears the cached spam checkers.
     */
    public static void clearSpamChecker()
    {
        spamChecker = null;
        guestSpamChecker = null;
    }

    /**
     * Gets a mailer instance configured from the application properties.
     *
     * @return MHMail instance ready for use in sending mail.
     */
    public static MHMail getMailer()
    {
        return getMailer(getProperties());
    }

    /**
     * gets a mailer instance configured from a collection of properties,
     * including SMTP server, from address, debug and login settings.
     *
     * @param connectSMSProperties properties to configure the mailer from
     *
     * @return MHMail instance ready for use in sending mail.
     */
    public static MHMail getMailer(Properties connectSMSProperties)
    {
        MHMail rslt = new MHMail(connectSMSProperties.getProperty(
                SMTP_SERVER_NAME)); // initialize from props

        rslt.setSender(connectSMSProperties.getProperty(MAIL_FROM_ADDRESS));
        rslt.addHeader("X-Mailer", PRODUCT_NAME + " " + PRODUCT_VERSION);
        rslt.setCharSet(WebApp.CHARSET.toLowerCase());
        rslt.setDebug("yes".equals(connectSMSProperties.getProperty("mail.debug")));

        // if the host requires a login, set up the authenticator; the login
        // protocol defaults to pop3.
        if ("yes".equals(connectSMSProperties.getProperty("mail.hostRequiresLogin")))
        {
            rslt.setAuthenticator(new MailAuthenticator(
                    connectSMSProperties.getProperty("mail.user"),
                    connectSMSProperties.getProperty("mail.password")),
                    connectSMSProperties.getProperty("mail.loginProtocol", "pop3"));
        }

        return rslt;
    }

    /**
     * gets the application base URL from the "URLBase" property, or the
     * servlet context root resource. The result always ends with '/'.
     *
     * @return String URL base, or null on error.
     */
    public static String getURLBase()
    {
        String rslt = null;

        try
        {
            rslt = getProperty("URLBase");
            if (rslt == null)
            {
                rslt = getServletContext().getResource("/").toString();
            }

            if (!rslt.endsWith("/"))
            {
                rslt += "/";
            }
        }
        catch (MalformedURLException e)
        {
            WebApp.log("getting URL", e);
        }

        return rslt;
    }

    /**
     * gets the URL base for a request. Secure requests get https. With
     * virtual host mapping, or when the base refers to localhost, the base is
     * built from the request's scheme, server name, port and context path.
     *
     * @param req request for context
     * @return the URL base to use under current conditions.
     * @see WebApp#getURLBase()
     */
    public static String getURLBase(HttpServletRequest req)
    {
        String base = getURLBase();

        if (req.isSecure()
                && base.startsWith("http:"))
        {
            base = "https:" + base.substring(5);
        }

        if (WebApp.getLicensingModel().isFeatureEnabled(
                Feature.VIRTUAL_HOST_MAPPING)
                || (base.indexOf("localhost") >= 0))
        {
            StringBuffer result = new StringBuffer();

            result.append(req.getScheme());
            result.append("://");
            result.append(req.getServerName());
            int port = req.getServerPort();

            if (port != 80 && port != 443)
            {
                result.append(':').append(port);
            }
            result.append(req.getContextPath());
            result.append('/');
            base = result.toString();
        }

        return base;
    }

    /**
     * access style bag of values, loaded from the configuration store or,
     * if that is empty, from /WEB-INF/style.properties.
     */
    public static Properties getStyleProperties()
    {
        synchronized (StyleHelper.class)
        {
            if (stylesBag == null)
            {
                stylesBag = new Properties();

                // 2 = style properties
                configuration.getConfiguration(2,
                        stylesBag);

                if (stylesBag.isEmpty())
                {
                    InputStream isStyle = servletContext.getResourceAsStream(
                            "/WEB-INF/style.properties");

                    if (isStyle != null)
                    {
                        try
                        {
                            stylesBag.load(isStyle);
                            isStyle.close();
                        }
                        catch (IOException e)
                        {
                            WebApp.log("WebApp.initWebApp().stylesBag.load()", e);
                        }
                    }
                }
            }
        }

        return stylesBag;
    }

    /**
     * Clears the Style Properties and the cached style lists so they are
     * reloaded on next use.
     */
    public static void clearStyleProperties()
    {
        synchronized (StyleHelper.class)
        {
            servletContext.removeAttribute("StyleList_0");
            servletContext.removeAttribute("StyleList_1");

            stylesInitialized[0] = false;
            stylesInitialized[1] = false;

            stylesBag = null;
        }
    }

    /**
     * save Style property collection to /WEB-INF/style.properties (when it
     * has a real path) and to the configuration store.
     *
     * @return true if saved, false if not.
     */
    public synchronized static boolean saveStyleProperties()
    {
        boolean rslt = false;
        String outputFileString = servletContext.getRealPath(
                "/WEB-INF/style.properties");

        // reset the cached style lists
        servletContext.removeAttribute("StyleList_0");
        servletContext.removeAttribute("StyleList_1");
        stylesInitialized[0] = false;
        stylesInitialized[1] = false;

        OutputStream os = null;

        try
        {
            if (outputFileString != null)
            { // may be null in non-file containers

                os = new FileOutputStream(outputFileString);
                stylesBag.store(os, "Saved");
                os.close();
            }
            configuration.setConfiguration(2, stylesBag);
            rslt = true;
        }
        catch (IOException e)
        {
            WebApp.log("Error serializing properties. Check Permissions for "
                    + outputFileString + "!",
                    e);
            rslt = false;
        }

        return rslt;
    }

    /**
     * gets an Array of String values holding the custom style for each item
     * style index (1..n), as STYLE attributes. The array will be null if no
     * values are set up.
     * 
     * @return null or array of styles.
     */
    public static String[] getStylesArray()
    {
        return getStylesArray(false);
    }

    /**
     * This version allows access to the two different arrays as follows:
     * <ul>
     *    <li>true: provide just the style values without the "STYLE" attribute</li>
     *    <li>false: provide the values wrapped in a STYLE attribute.</li>
     * </ul>
     * @param justStyleString true to omit the STYLE= attribute wrapper.
     * 
     * @return array, or null.
     */
    public static String[] getStylesArray(boolean justStyleString)
    {
        int ix = justStyleString ? 0 : 1;
        String[] rslt = (String[]) servletContext.getAttribute("StyleList_" + ix);

        // build the list once and cache it as a context attribute
        if (rslt == null && !stylesInitialized[ix])
        {
            stylesInitialized[ix] = true;

            Properties styleBag = getStyleProperties();

            int ms = Integer.parseInt(
                    styleBag.getProperty("MaxItemStyles",
                            "0"));

            if (ms > 0)
            {
                String attVal;
                StringBuffer work = new StringBuffer(256);

                rslt = new String[ms + 1];
                for (int i = 1; i <= ms; i++)
                {
                    // collect the values for every style literal of this index;
                    // an index without values gets an empty string.
                    boolean bAnyValue = false;

                    work.setLength(0);
                    if (!justStyleString)
                    {
                        work.append(" STYLE=\"");
                    }
                    for (int s = 0; s < StyleHelper.StyleLiterals.length; s++)
                    {
                        attVal = styleBag.getProperty(
                                StyleHelper.StyleLiterals[s] + i, null);

                        if (attVal != null)
                        {
                            bAnyValue = true;
                            work.append(StyleHelper.StyleMarkup[s]).append(": ").
                                    append(attVal).append("; ");
                        }
                    }
                    if (!justStyleString)
                    {
                        work.append('"');
                    }

                    if (!bAnyValue)
                    {
                        work.setLength(0);
                    }
                    rslt[i] = work.toString();
                }

                servletContext.setAttribute("StyleList_" + ix, rslt);
            }
        }

        return rslt;
    }

    /**
     * Logs a message to the system log.
     *
     * @param logMsg the message to be logged.
     */
    public static void log(String logMsg)
    {
        Logger log = new Logger();

        log.logSystem(logMsg);
    }

    /**
     * Logs a message and exception to the system log.
     *
     * @param logMsg the error log message to be logged.
     * @param e the exception to be logged
     */
    public static void log(String logMsg, Exception e)
    {
        Logger log = new Logger();

        log.logSystem(logMsg, e);
    }

    /**
     * gets the type of search to use.
     *
     * @return {@link #SEARCH_ADVANCED} if {@link Feature#ADVANCED_SEARCH} is
     * enabled, otherwise {@link #SEARCH_STANDARD}.
     */
    public static int getSearchType()
    {
        return getLicensingModel().isFeatureEnabled(
                Feature.ADVANCED_SEARCH)
                        ? 1 : 0;
    }

    /**
     * gets the page name for searching, based on the search type.
     *
     * @return page name.
     */
    public static String getSearchPage()
    {
        return getSearchType() == SEARCH_STANDARD
                ? "ViewSearch.html" : "ViewAdvSearch.html";
    }

    /**
     * returns the hosted link markup, which is empty.
     */
    public static String getHostedLink()
    {
        return "";
    }

    /**
     * gets the date of build.
     *
     * @return SaneDate instance of the build date.
     */
    public static SaneDate getBuildDate()
    {
        return new SaneDate(BUILD_DATE, 10);
    }

    /**
     * identifies whether or not we're to display time in 24-hour format.
     *
     * @return true if the TimeFormat property is "24".
     */
    public static boolean twentyFourHourTimeFormat()
    {
        return "24".equals(getProperty("TimeFormat"));
    }

    /**
     * gets a date format: yyyy-MM-dd in 24 hour mode, otherwise the locale's
     * date format for the style.
     *
     * @param style date style
     * @param locale locale, US if null
     *
     * @return date format.
     */
    public static java.text.DateFormat getDateFormat(int style,
            Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.US;
        }

        if (twentyFourHourTimeFormat())
        {
            return new SimpleDateFormat("yyyy-MM-dd");
        }

        return java.text.DateFormat.getDateInstance(style, locale);
    }

    /**
     * gets a time format: HHmm (short) or HH:mm:ss in 24 hour mode, otherwise
     * the locale's time format for the style.
     *
     * @param style time style
     * @param locale locale, US if null
     *
     * @return time format.
     */
    public static java.text.DateFormat getTimeFormat(int style,
            Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.US;
        }

        if (twentyFourHourTimeFormat())
        {
            if (style == DateFormat.SHORT)
            {
                return new SimpleDateFormat("HHmm");
            }
            else
            {
                return new SimpleDateFormat("HH:mm:ss");
            }
        }
        else
        {
            return java.text.DateFormat.getTimeInstance(style, locale);
        }
    }

    /**
     * Returns the Date/Time format: fixed formats in 24 hour mode, otherwise
     * the locale's format for the styles.
     *
     * @param datestyle date style
     * @param timestyle time style
     * @param locale locale, US if null
     * 
     * @return DateFormat instance configured for date / time formatting.
     */
    public static java.text.DateFormat getDateTimeFormat(int datestyle,
            int timestyle, Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.US;
        }

        if (twentyFourHourTimeFormat())
        {
            if (timestyle == DateFormat.SHORT)
            {
                return new SimpleDateFormat("yyyy-MM-dd HHmm");
            }
            else
            {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
        }
        else
        {
            return java.text.DateFormat.getDateTimeInstance(datestyle, timestyle,
                    locale);
        }
    }

    /**
     * Fills the array with random bytes from the application's
     * {@link SecureRandom}.
     *
     * @param bits array to fill
     * @return bits, filled.
     */
    public static byte[] getRandomBytes(byte[] bits)
    {
        appRandom.nextBytes(bits);

        return bits;
    }

    /**
     * Gets a random int from the application's {@link SecureRandom}.
     *
     * @return random int
     */
    public static int getRandomInt()
    {
        return appRandom.nextInt();
    }

    /**
     * gets the internal random instance.
     *
     * @return Cryptographically-secure Random number generator
     */
    public static SecureRandom getRandom()
    {
        return appRandom;
    }

    /**
     * Finds the thumbnail directory.
     * 
     * @return null or the thumbnail directory. If the path does not exist, or
     * is not a directory, null is returned.
     */
    public static File getThumbDirectory()
    {
        String thumbPath = getThumbPath();
        File rslt = null;

        if (thumbPath != null && servletContext.getRealPath(thumbPath) != null)
        {
            rslt = new File(servletContext.getRealPath(thumbPath));
            if (!rslt.exists() || !rslt.isDirectory())
            {
                rslt = null;
            }
        }

        return rslt;
    }

    /**
     * Gets the thumbnail virtual directory, defined in property
     * <code>ThumbnailPath</code>. Null when the cluster flag is set.
     *
     * @return relative path of the thumbnail directory, or null.
     */
    public static String getThumbPath()
    {
        String rslt = null;

        if (clusterFlag == null)
        {
            rslt = getProperty("ThumbnailPath", "/images/thumb/");
        }

        return rslt;
    }

    /**
     * gets default Locale. The DefaultLocale property (xx or xx_YY) is used and
     * cached if set; otherwise the preferred locale, or the system default.
     * 
     * @param preferredLocale preferred locale, may be null.
     * 
     * @return locale to use.
     */
    public static Locale getDefaultLocale(Locale preferredLocale)
    {
        Locale rslt;

        if (cachedLocale == null)
        {
            String defString = getProperty("DefaultLocale");

            if (defString == null)
            {
                if (preferredLocale == null)
                {
                    rslt = Locale.getDefault();
                }
                else
                {
                    rslt = preferredLocale;
                }
            }
            else
            {
                String languageCode = defString.substring(0, 2);
                String countryCode = null;

                // xx-YY or xx_YY format
                if (defString.length()
                        == 5)
                {
                    countryCode = defString.substring(3);
                }

                if (countryCode == null)
                {
                    rslt = new Locale(languageCode);
                }
                else
                {
                    rslt = new Locale(languageCode, countryCode);
                }
                cachedLocale = rslt;
            }
        }
        else
        {
            rslt = cachedLocale;
        }
        return rslt;
    }

    /**
     * Gets the links object loaded from /WEB-INF/links.json. The file is only
     * read once.
     * 
     * @return JSONObject instance holding links.json, or null.
     */
    public static JSONObject getLinksObject()
    {
        if (linksInitialized == null)
        {
            String linksJson = resourceCache.getResourceAsString(
                     "/WEB-INF/links.json");

            if (!StringUtil.isEmpty(linksJson))
            {
                linksObject = new JSONObject(linksJson);
            }
        }

        linksInitialized = true;

        return linksObject;
    }

    /**
     * Sets the links object, overriding the links.json data.
     * 
     * @param narfLinks links object to use.
     */
    public static void setLinksObject(JSONObject narfLinks)
    {
        linksObject = narfLinks;
        linksInitialized = true;
    }

    /**
     * gets the current licensing model for the system, building it from the
     * LicenseModel property on first use. Without that property, component
     * licensing is used when LicensedFeatures is set, otherwise standard.
     * Properties for features that are not available are set to "no".
     * 
     * @return instance of the current model.
     */
    public static AbstractLicensingModel getLicensingModel()
    {
        LicenseModels currentLm = null;
        String licensingNumber;

        if (model == null)
        {
            licensingNumber = WebApp.getProperty(LICENSE_MODEL);
            if (licensingNumber == null)
            {
                if (getProperty(LICENSED_FEATURES) == null)
                {
                    currentLm = LicenseModels.Standard;
                }
                else
                {
                    model = new ComponentLicensingModel();
                    currentLm = LicenseModels.Component;
                }
                // store the model so it is not computed again
                setProperty(LICENSE_MODEL, Integer.toString(currentLm.ordinal()));
            }
            else
            {
                currentLm = LicenseModels.getValue(licensingNumber);
            }

            switch(currentLm)
            {
                case Standard:
                    model = new StandardLicensingModel();
                    break;
                case Component:
                    model = new ComponentLicensingModel();
                    break;
                case FiveO:
                    model = new FiveOLicensingModel();
                    break;
                default:
                    break;
            }
            model.setProperties(getProperties());

            if (!(model instanceof ComponentLicensingModel))
            {
                model.init(servletContext);
            }
            // update the import and media post threads for the new model
            if (masterThread != null)
            {
                manageRecurringImportThread();
                manageSocialMediaThread();
            }

            String[] pKeys =
            {
                "EnableAttachments",
                "EnableTZSupport",
                "EnableAlaCarteRollup",
                "EnableICalExport"
            };
            Feature[] features =
            {
                Feature.ATTACHMENTS,
                Feature.TIMEZONE_SUPPORT,
                Feature.ALACARTE_ROLLUP,
                Feature.ANONYMOUS_DATA_EXPORT
            };

            // turn off settings for features that are not available.
            for (int i = 0; i < pKeys.length; ++i)
            {
                if (!model.isFeatureAvailable(features[i]))
                {
                    setProperty(pKeys[i], "no");
                }
            }

            // resolves and stores the SMS transport properties path
            getProperty(SMSTRANSPORT_PROPERTIES);

            model.setProperties(getProperties());

            // update the component pricing information
            if (model instanceof ComponentLicensingModel && servletContext != null)
            {
                String ld;
                ld = (String) getJNDIProperty("ConnectDailyComponentPricing");
                PricingDataImpl pricing = null;

                pricing = new PricingDataImpl(ld);
                model.setPricingData(pricing);
            }
        }

        return model;
    }

    /**
     * Checks if the current Licensing model is the component model.
     * @return true if component.
     */
    public static boolean isComponentLicensing()
    {
        return getLicensingModel() instanceof ComponentLicensingModel;
    }

    /**
     * Clears the licensing model; it is rebuilt from the properties on next use.
     */
    public static void clearLicensingModel()
    {
        model = null;
    }

    /**
     * Replaces the properties, resets the licensing model and saves the
     * properties.
     *
     * @param updatedSaveThis - the new properties.
     */
    public static void updateLicenseProperties(Properties updatedSaveThis)
    {
        setProperties(updatedSaveThis);
        model = null;
        saveProperties(updatedSaveThis);
    }

    /**
     * Passthrough to the licensing model's feature enabled check.
     * 
     * @param feature The feature to check enabled status for.
     * @param u optional user, passed to the licensing model.
     * 
     * @return the state of the feature.
     */
    public static boolean isFeatureEnabled(Feature feature, User... u)
    {
        return getLicensingModel().isFeatureEnabled(feature, u);
    }

    /**
     * Passthrough to the licensing model's feature availability check.
     * 
     * @param feature feature to check availability for
     * 
     * @return true if available.
     */
    public static boolean isFeatureAvailable(Feature feature)
    {
        return getLicensingModel().isFeatureAvailable(feature);
    }

    /**
     * Gets the GeoCodingProvider. When radius search is available and enabled,
     * an instance of the class named by RADIUS_SEARCH.Class is created with
     * the API key.
     *
     * @return provider instance if possible. Null if not.
     */
    public static GeoCodingProvider getGeoCodingProvider()
    {
        String className;
        if (getLicensingModel().isFeatureAvailable(Feature.RADIUS_SEARCH)
                && getBooleanProperty(RADIUS_SEARCH_SETTING))
        {
            String err = "Error Instantiating GeoCodingProvider Class Name="
                    + getProperty(RADIUS_SEARCH_CLASS);
            try
            {
                className = getProperty(RADIUS_SEARCH_CLASS);
                geoProvider = (GeoCodingProvider) Class.forName(className).
                        getConstructor(String.class).newInstance(getProperty(RADIUS_SEARCH_KEY));
            }
            catch (Exception e)
            {
                WebApp.log(err, e);
            }
        }

        return geoProvider;
    }
}
