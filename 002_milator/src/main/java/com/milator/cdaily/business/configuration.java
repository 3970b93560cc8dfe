/*
 * Stores blocks of settings, one row per config_type in the configuration table, with the text in
 * config and a last_updt timestamp. Most types hold a Properties object serialized to text.
 * getConfiguration merges stored values into caller defaults, or writes the defaults back when a
 * source file is newer, and setConfiguration saves or deletes a row. The SSO key type instead
 * holds a JSON object mapping cleaned host names to PEM public keys. getSSOPubKey reads it,
 * converting the older properties format on the way, and addSitePublicKey extends it.
 */
package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * configuration obj This object is used to store configuration information
 * in the configuration table.
 */
@SuppressWarnings("serial")
public class configuration extends WebBizObj {
	public int config_type;
	public Timestamp last_updt;
	public String config;

	public static final int CONFIG_CONFIGURATION = 1;
	public static final int CONFIG_ITEMSTYLES = 2;
	public static final int CONFIG_ALIASES = 3;
	public static final int CONFIG_HEADER = 4;
	public static final int CONFIG_CSS = 5;
	public static final int CONFIG_MARQUEE = 6;
	public static final int CONFIG_SSOPUBKEY = 7;
	public static final int CONFIG_MISCSTATE = 8;
	public static final int CONFIG_CACHEURL = 9;

	private static final boolean bKeyIsAutoIncrement = false;
	private static final String cRecSource = "configuration";
	private static ResultSetMetaData rsmd = null;

	/**
	 * config_type alone is the key and is never generated, so each type code names one row.
	 */
	private static final String[] aKeys = { "config_type" };

	public configuration() {
	}

	public configuration(int config_type) {
		// The int is concatenated into the criteria text used to load the matching row.
		super(cRecSource, "config_type = " + config_type);
	}

	public configuration(ResultSet oRS) {
		super(oRS);
	}

	/**
	 * Take a set of properties and convert them into a string and set as the
	 * configuration value to be stored in configuration table
	 */
	public void setConfig(Properties properties) {
		// Stamped with the current time; getConfiguration then overwrites this with the source
		// file's time.
		last_updt = new Timestamp(System.currentTimeMillis());
		config = PropertiesUtil.getAsString(properties, getClass().getName() + ".setConfig()");
	}

	/**
	 * Makes old_prop match new_prop in place: every new key is copied, then old keys missing from
	 * new are removed. If either set has ClusterMaster, keys containing License or starting with
	 * Host keep their old values and are not removed, and UpdateExpirationDate is not copied. For
	 * example, old {HostA=1, x=1} and new {ClusterMaster=y, HostA=2} end as {HostA=1,
	 * ClusterMaster=y}.
	 */
	public static void reconcileProperties(Properties old_prop, Properties new_prop) {
		boolean bCluster = old_prop.containsKey("ClusterMaster") || new_prop.containsKey("ClusterMaster");
		for (Iterator itr = new_prop.keySet().iterator(); itr.hasNext();) {
			String key = (String) itr.next();
			if (bCluster && (key.equals("UpdateExpirationDate") || key.indexOf("License") >= 0 || key.startsWith("Host")))
				continue;
			old_prop.setProperty(key, new_prop.getProperty(key));
		}

		for (Iterator itr = old_prop.keySet().iterator(); itr.hasNext();) {
			String key = (String) itr.next();
			if (bCluster && (key.indexOf("License") >= 0 || key.startsWith("Host")))
				continue;
			if (new_prop.getProperty(key) == null)
				itr.remove();
		}
	}

	/**
	 * Merges stored values into props and returns that same object. A null props gets a fresh one,
	 * and a row with no config text leaves props as passed.
	 */
	public Properties getConfig(Properties props) {
		if (props == null)
			props = new Properties();
		if (config == null)
			return props;
		reconcileProperties(props, PropertiesUtil.createFromString(config));
		return props;
	}

	public static Properties getConfiguration(int config_type, Properties default_props) {
		return getConfiguration(config_type, default_props, null);
	}

	/**
	 * After removeScheme, removes every character that is not an ASCII letter, digit or dot, then
	 * lower-cases the rest. A remaining "Site-1.Org:80" becomes "site1.org80"; SSO entries are
	 * keyed by this form.
	 */
	private static String cleanHostName(String host) {
		if (host != null) {
			host = CalHelper.removeScheme(host).replaceAll("[^a-z0-9A-Z\\.]", "").toLowerCase(Locale.US);
		}
		return host;
	}

	/**
	 * Expects PEM text. The substring runs from the first newline to the last newline before the
	 * final character, which cuts off the header and footer lines even when the text ends in a
	 * newline. The rest is Base64-decoded into an X.509 RSA key. Algorithm or key-spec errors are
	 * printed and give null, as null input does.
	 */
	public static PublicKey extractPublicKey(String b64) {
		PublicKey pubKey = null;
		if (b64 != null) {
			int i, j;
			i = b64.indexOf('\n');
			j = b64.lastIndexOf('\n', b64.length() - 2);
			b64 = b64.substring(i, j);
			try {
				byte[] publicKeyBytes = Base64.decodeBase64(b64);
				X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				pubKey = keyFactory.generatePublic(publicKeySpec);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace(System.err);
			} catch (InvalidKeySpecException e) {
				e.printStackTrace(System.err);
			}
		}
		return pubKey;
	}

	public static PublicKey getSSOPubKey(HttpServletRequest oReq) {
		String siteURL = oReq.getParameter("site_url");
		return getSSOPubKey(siteURL);
	}

	public static PublicKey getSSOPubKey(String siteURL) {
		String hostname = cleanHostName(siteURL);
		String publicKey = null;
		configuration cfg = new configuration(CONFIG_SSOPUBKEY);
		// With no stored row or no config text, publicKey stays null, and so does the result.
		if (cfg.config_type == CONFIG_SSOPUBKEY && cfg.config != null) {
			// A leading '#' marks the older properties format. It is rewritten as a one-entry JSON
			// object keyed by the cleaned site_url and saved, so later reads skip this branch.
			if (cfg.config.charAt(0) == '#') {
				// old Style!!!
				Properties oProp = PropertiesUtil.createFromString(cfg.config);
				JSONObject oJSON = new JSONObject();
				oJSON.put(cleanHostName(oProp.getProperty("site_url")), oProp.getProperty("public_key"));
				cfg.config = oJSON.toString(4);
				cfg.last_updt = new Timestamp(System.currentTimeMillis());
				try {
					cfg.update();
				} catch (SQLException e) {
					e.printStackTrace(System.err);
				}
			}
			JSONObject oJSON = new JSONObject(cfg.config);
			// With no host to match, a key is used only when exactly one site is stored; several
			// sites leave publicKey null. A named host that is absent also gives null through
			// optString.
			if (hostname == null) {
				if (oJSON.length() == 1) {
					for (Iterator itr = oJSON.keys(); itr.hasNext();) {
						hostname = (String) itr.next();
					}
					publicKey = oJSON.getString(hostname);
				}
			} else
				publicKey = oJSON.optString(hostname, null);

		}
		PublicKey pubKey = extractPublicKey(publicKey);
		return pubKey;
	}

	public static void addSitePublicKey(String siteURL, String publicKey) {
		configuration cfg = new configuration(CONFIG_SSOPUBKEY);
		JSONObject oJSON = null;
		if (cfg.config == null) {
			oJSON = new JSONObject();
			cfg.config_type = CONFIG_SSOPUBKEY;
		} else
			oJSON = new JSONObject(cfg.config);
		// Adds or replaces the entry for the cleaned host; publicKey is trimmed, so it must not be
		// null.
		oJSON.put(cleanHostName(siteURL), publicKey.trim());
		cfg.config = oJSON.toString(4);
		cfg.last_updt = new Timestamp(System.currentTimeMillis());
		try {
			cfg.update();
		} catch (SQLException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * If source_file is given and is newer than the stored timestamp, or no timestamp exists, the
	 * defaults are saved with the file's modification time and returned unchanged. Otherwise
	 * stored values are merged over them. Storing the file time means the same file is not written
	 * again until it changes. Any exception is swallowed, and props are returned as they stand.
	 */
	public static Properties getConfiguration(int config_type, Properties default_props, String source_file) {
		Properties props = default_props;
		if (props == null)
			props = new Properties();
		try {
			configuration cfg = new configuration(config_type);
			if (source_file != null) {
				File file = new File(source_file);
				// File.lastModified gives 0 for a missing file, so a missing file only triggers a
				// save when no timestamp is stored.
				if (cfg.last_updt == null || file.lastModified() > cfg.last_updt.getTime()) {
					try {
						cfg.setConfig(props);
						cfg.config_type = config_type;
						cfg.last_updt = new Timestamp(file.lastModified());
						cfg.update();
						return props;
					} catch (SQLException e) {
						WebApp.log("Updating properties!", e);
					}
				}
			}
			if (cfg.config_type == config_type && cfg.config != null)
				cfg.getConfig(props);
		} catch (Exception e) {
		}

		return props;
	}

	public static void setConfiguration(int config_type, Properties props) {
		configuration cfg = new configuration(config_type);
		try {
			// Null or empty props delete the row instead of saving it.
			if (props != null && !props.isEmpty()) {
				cfg.config_type = config_type;
				cfg.setConfig(props);
				cfg.update();
			} else
				delete(config_type);
			if (WebApp.isHosted()) {
				// In hosted mode, saving the main configuration also posts the JDBC user id to the
				// local hostmgr endpoint with certificate errors ignored; IO failures are only
				// logged.
				if (config_type == CONFIG_CONFIGURATION) {
					FormHttpURLConnection oConn = null;
					try {
						oConn = new FormHttpURLConnection("https://localhost/hostmgr/SyncConfig.html", "POST");
						oConn.setIgnoreSSLErrors(true);
						oConn.addFieldValue("system", WebApp.getProperty("JDBCUserID"));
						oConn.sendRequest();
						oConn.disconnect();
					} catch (IOException e) {
						WebApp.log("Synching config to hostmgr.", e);
					} finally {
						oConn.disconnect();
					}
				}
			}
		} catch (SQLException e) {
			WebApp.log("saving config", e);
		}

	}

	// Methods

	public static Vector getItems() {
		return getForCriteria(configuration.class, cRecSource, null, "config_type", null);
	}

	public static int delete(int config_type) throws SQLException {
		return deleteForCriteria(configuration.class, cRecSource, "config_type = " + config_type, null);
	}

	// get/set

	public ResultSetMetaData getMetaData() {
		return rsmd;
	}

	// customized

	public String getRecSource() {
		return cRecSource;
	}

	public boolean isKeyAutoIncrement() {
		return bKeyIsAutoIncrement;
	}

	public String[] getKeys() {
		return aKeys;
	}

	// static initialization

	static {
		rsmd = readMetaData(configuration.class, cRecSource);
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}

}
