/*
 * Holds the state and default behaviour shared by licensing models: a stored set of license
 * properties, optional pricing data, and a public key read from a bundled keystore for checking
 * license signatures. Subclasses supply limits, feature checks and costs, while this class turns
 * properties into typed values and verifies signed data against the key. Callers choose the
 * validating mode first, then call init so the key is loaded, and must call setProperties before
 * any property getter, since the getters read the stored properties directly.
 */
package com.milator.cdaily.support.licensing;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.string.util;
import com.MilaTor.util.PropertiesUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.json.JSONObject;

public abstract class AbstractLicensingModel {

    /**
     * Public Key used for verifying license signatures.
     */
    private PublicKey pk;

    /**
     * The user and feature properties
     */
    private Properties props;
    private AbstractPricingData pricing;

    /**
     * If true, signature verification is bypassed
     */
    private boolean nonValidating;
    private static final String HASH_ALGORITHM = "SHA1";
    private static final String SIGN_ALGORITHM = "DSA";
    private static final String KEYSTORE_NAME = "/resources/mhs-cal.keystore";
    private static final String KEYSTORE_TYPE = "JKS";
    private static final String KEYSTORE_PWD = "mhscal";
    private static final String LIC_KEY_ALIAS = "mhscalendar";
    /**
     * Enable debugging messages
     */
    protected static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    protected static final boolean DEBUG_LICENSE = false;

    /**
     * Loads the signature verification keystore, unless validation is disabled.
     */
    public void init(ServletContext sc) {
        // Validation is on by default because the flag starts false, so the keystore is loaded
        // unless setLicenseValidating(false) was called before init.
        if (!nonValidating)
            loadKeystore(sc);
    } /* init */

    /**
     * Used to change signature validation
     *
     * @param validating Should signatures be validated
     */
    public void setLicenseValidating(boolean validating) {
        this.nonValidating = !validating;
    }

    /**
     * Have the licensed features been validated?
     *
     * @return true if signatures are to be validated.
     */
    public boolean isLicenseValidating() {
        return !this.nonValidating;
    }

    public abstract boolean isLicensed();

    public abstract boolean isAnyFeatureLicensed();

    /**
     * The base version returns true without consulting any property or feature.
     */
    public boolean areAnyFeaturesLicensed() {
        return true;
    }

    /**
     * Is the specified feature enabled for the current system/and user.
     *
     * @param featureID The feature ID. Not null
     * @return true if the featureID is licensed, and the feature is enabled.
     */
    public abstract boolean isFeatureEnabled(Feature featureID, User... loggedInUser);

    public abstract boolean isFeatureAvailable(Feature featureID);

    @SuppressWarnings({"SameReturnValue", "UnusedDeclaration"})
    public boolean isFeatureLicenseValid() {
        return true;
    }

    public void log(String text) {
        WebApp.log(text);
    }

    public void log(String text, Exception e) {
        WebApp.log(text, e);
    }

    /**
     * Returns true as soon as any character lies outside 7-bit ASCII. For example "café" is true
     * because of é, while "cafe" is false. verifySignature uses this to choose the byte encoding.
     */
    private static boolean usesHigh(String text) {
        char[] chars = text.toCharArray();
        for (char aChar : chars) {
            if (aChar >= 0x80)
                return true;
        }
        return false;
    }

    public void loadKeystore(ServletContext sc) {
        // The key is loaded at most once per instance. After a failed load pk stays null, so a
        // later call tries again.
        if (pk != null)
            return;
        InputStream is = getClass().getResourceAsStream(KEYSTORE_NAME);
        try {
            // A missing resource is logged rather than thrown, and retrievePublicKey then returns
            // null.
            if (is == null) {
                log("Error: Application keystore (" + KEYSTORE_NAME + ") not found!");
                return;
            }
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            char[] ksPwd = KEYSTORE_PWD.toCharArray();
            // Any failure from here on is caught below and only logged. This includes an alias
            // with no certificate, which leaves cert null.
            ks.load(is, ksPwd);

            Certificate cert = ks.getCertificate(LIC_KEY_ALIAS);
            pk = cert.getPublicKey();
        } catch (Exception e) {
            log("AbstractLicensingModel.init(sc)", e);
        } finally {
            // The stream is closed in finally, so it is released whether loading succeeded or
            // threw.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Checks that input is a valid signature over a SHA-1 digest of signdata and returns false on
     * any failure instead of throwing. With binarySign the raw digest bytes are verified;
     * otherwise the digest's hex text is verified, so the flag must match how the signature was
     * made.
     */
    protected boolean verifySignature(String signdata, String input, boolean binarySign) {
        GeneralSecurityException thrown = null;
        boolean valid = false;
        try {
            byte[] toSign = null;
            // Text with non-ASCII characters is encoded as UTF-8. Pure ASCII text uses the
            // platform default charset, which gives the same bytes under any ASCII-compatible
            // default.
            if (usesHigh(signdata)) {
                try {
                    toSign = signdata.getBytes("UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            } else {
                toSign = signdata.getBytes();
            }
            byte[] digString;
            if (binarySign) {
                MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
                digString = md.digest(toSign);
            } else {
                MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
                byte[] sd = md.digest(toSign);
                digString = util.toHexString(sd).getBytes();
            }

            // The key comes from retrievePublicKey rather than the field, so a subclass can supply
            // it.
            PublicKey pk = retrievePublicKey();
            Signature sig = Signature.getInstance(SIGN_ALGORITHM);
            sig.initVerify(pk);
            sig.update(digString, 0, digString.length);
            byte[] signature = util.toByteArray(input);
            valid = sig.verify(signature);
        } catch (IllegalArgumentException ignored) {
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            thrown = e;
        } catch (SignatureException ignored) {
        }
        if (thrown != null)
            log("connectDaily 5.0.1" +
                    "AbstractLicensingModel.verifySignature() error verifying signature. " + "Data=["
                    + signdata + "]", thrown);
        return valid;
    }

    /**
     * Returns the hex MD5 of the JDBC connect string followed by the user ID, which is empty when
     * absent. This gives a fingerprint of the database settings. Returns null if MD5 is
     * unavailable.
     */
    public String hashJDBCParms() {
        String auth = null;
        try {
            StringBuffer jdbcParms = new StringBuffer(getProperty("JDBCConnectString"));
            jdbcParms.append(getProperty("JDBCUserID", ""));
            MessageDigest md = MessageDigest.getInstance("MD5");
            auth = util.toHexString(md.digest(jdbcParms.toString().getBytes()));
        } catch (NoSuchAlgorithmException e) {
            log("hashJDBCParms()", e);
        }
        return auth;
    }

    protected PublicKey retrievePublicKey() {
        return pk;
    }

    public void setProperties(Properties properties) {
        props = PropertiesUtil.copyProperties(properties);
    }

    /**
     * Only the first default is used. With no default, a missing key yields null.
     */
    public String getProperty(String key, String... defValue) {
        return props.getProperty(key, defValue.length == 0 ? null : defValue[0]);
    }

    public boolean getBooleanProperty(String key, boolean... defValue) {
        // The boolean default becomes "1" or "0" so that one first-character test covers every
        // case. Only values starting with Y, y, T, t or 1 are true: "Yes" and "true" give true,
        // while "no" or a missing key with no default give false.
        String value = getProperty(key, defValue.length == 0 ? "0" : (defValue[0] ? "1" : "0"));
        char c = value.charAt(0);
        return (c == 'Y' || c == 'y' || c == 'T' || c == 't' || c == '1');
    }

    public abstract int getMaxCalendars();

    public boolean isTrial() {
        // Trial mode is read from the InitialSetup property and is false when that property is
        // absent.
        return getBooleanProperty("InitialSetup", false);
    }

    public abstract int getMaxEventTypes();

    public abstract int getMaxResources();

    public SaneDate getLicenseExpirationDate() {
        String dateStr = getProperty("LicenseExpirationDate");
        // With no expiration property, null is returned instead of a date.
        if (dateStr == null)
            return null;
        return new SaneDate(dateStr, 10);
    }

    public abstract int getMaxUsers();

    /**
     * Get the cost per month associated with a calendar count
     *
     * @param cals Requested number of calendars. -1 = unlimited
     * @return The monthly cost of the current calendar based on calendarCount
     */
    public abstract BigDecimal getMonthlyCost(int cals);

    /**
     * Add pricing data.
     *
     * @param pricing Data for this model
     */
    @SuppressWarnings("WeakerAccess")
    public void setPricingData(AbstractPricingData pricing) {
        this.pricing = pricing;
    }

    public AbstractPricingData getPricingData() {
        return pricing;
    }

    public BigDecimal getFeatureCost(Feature feature) {

        // Returns null rather than zero when no pricing data has been set.
        if (pricing == null)
            return null;
        return pricing.getCost(feature);
    }

    public JSONObject getFeaturePricingData(Feature feature) {
        // Unlike getFeatureCost, this does not check for missing pricing data, so setPricingData
        // must have been called first.
        return pricing.getData(feature);
    }


    public abstract LicenseModels getLicenseModelEnum();

    public abstract String getPackageName(int calendars);

    /**
     * Get the monthly cost when billed at the annual rate. By default this is the monthly cost.
     *
     * @param calendars Requested calendars
     * @return Adjusted cost of monthly rate
     */
    public BigDecimal getMonthlyCostAnnualRate(int calendars) {
        return getMonthlyCost(calendars);
    }


}
