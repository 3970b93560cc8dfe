package com.milator.cdaily.support.security;

import com.milator.cdaily.business.User;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Base class for the providers that authenticate a login.
 */
public abstract class AuthenticationProvider {
    /** Flag: the plain text password is available to the provider. */
    public static final int PLAINTEXT_PW_AVAILABLE = 1;

    /** Flag: a directory is available to the provider. */
    public static final int DIRECTORY_AVAILABLE = 2;

    /** Flag: the provider can change passwords. */
    public static final int CHANGES_PASSWORDS = 4;

    /** Flag: the password has to be transformed before it is checked. */
    public static final int DO_PRETRANSFORM = 8;

    /** Flag: the servlet container handles the security. */
    public static final int CONTAINER_SECURITY = 16;

    /** Flag: the provider adds users automatically. */
    public static final int DOES_AUTO_ADD = 32;

    /** Flag: the provider performs single sign-on. */
    public static final int SINGLE_SIGNON = 64;

    /** Flag: the provider wants SSL. */
    public static final int WANT_SSL = 128;

    /**
     * 
     * @return The bit flags describing what this provider supports. None by default.
     */
    public int getProviderFlags() {
        return 0;
    }

    /** Whether diagnostics are written to the console. */
    private boolean debugMode = false;

    /** The result of the current login, holding its warnings and fatal errors. */
    protected LoginResult lr;

    /**
     * When set, a successful login treats the password as expired regardless of the configured
     * maximum password age.
     */
    private boolean forcePasswordExpirationCheck;

    /** Default constructor for use by sub-classes. */
    public AuthenticationProvider() {
    }

    /**
     * Constructor for use by sub-classes
     * 
     * @param ctx
     *            The servlet context of the application.
     */
    public AuthenticationProvider(ServletContext ctx) {
    }

    /**
     * Sets whether the password expiration handling is forced on a successful login.
     * 
     * @param b
     *            true to force the password expiration handling.
     */
    public void setForcePasswordExpirationCheck(boolean b) {
        forcePasswordExpirationCheck = b;
    }

    /**
     * Returns whether diagnostics should be sent to the console.
     * 
     * 
     * @return true if diagnostics should be sent to the console.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Sets the current diagnostic mode for this provider.
     * 
     * @param flag
     *            true if diagnostics should be sent to the console.
     */
    public void setDebugMode(boolean flag) {
        debugMode = flag;
    }

    /**
     * Sets the current debug mode from a string. Null or empty sets it off. Values starting with
     * y, Y, 1, t or T, and "on", set it on. Anything else sets it off.
     * 
     * @param flag
     *            The textual debug setting.
     */
    public void setDebugMode(String flag) {
        if (flag == null || flag.isEmpty())
            setDebugMode(false);
        else {
            char c = flag.charAt(0);
            setDebugMode(c == 'y' || c == 'Y' || c == '1' || c == 't' || c == 'T' || "on".equalsIgnoreCase(flag));
        }
    }

    /**
     * Authenticates a user with a salted password.
     * 
     * @param userName
     * @param password
     * @param salt
     * @return the result of the login.
     */
    public abstract LoginResult authenticateUser(String userName, String password, String salt, ResourceBundle rb,
            Locale lc);

    /**
     * Authenticates a user with a password.
     * 
     * @param userName
     * @param password
     * @return the result of the login.
     */
    public abstract LoginResult authenticateUser(String userName, String password, ResourceBundle rb, Locale lc);

    /**
     * Authenticates a user from the request. Not implemented by default.
     * 
     * @param r
     * @return the result of the login.
     */
    public LoginResult authenticateUser(HttpServletRequest r, ResourceBundle rb, Locale lc) {
        throw new IllegalStateException("Method not implemented!");
    }

    /**
     * Returns the fatal errors followed by the warnings of the last login.
     * 
     * @return An HTML string with each message followed by a br tag.
     */
    public String getFailureInformation() {
        StringBuilder buf = new StringBuilder(256);

        if (lr != null) {
            List<String> al = lr.getFatalList();
            for (String s : al)
                buf.append(s).append("<br>\n");
            al = lr.getWarningList();
            for (String s : al)
                buf.append(s).append("<br>\n");
        }
        return buf.toString();
    }

    /**
     * Transforms the password before it is compared. By default it is trimmed.
     * 
     * @param pw
     *            The password to transform.
     * @return the transformed password, or null if pw is null.
     */
    public String transformPassword(String pw) {
        return (pw == null ? pw : pw.trim());
    }

    /**
     * Gets the full name of the user of the last login.
     * 
     * @param userName
     *            The user name for the query.
     * @return The user full name or null if not found.
     */
    public String getFullName(String userName) {
        if (lr == null || lr.getUser() == null)
            return null;
        return lr.getUser().full_name;
    }

    /**
     * Returns the email address of the user of the last login.
     * 
     * @param userName
     *            The user name for the query.
     * @return The email address for the user or null if not found.
     */
    public String getEmailAddress(String userName) {
        if (lr != null && lr.getUser() != null) {
            return lr.getUser().email_address;
        }
        return null;
    }

    /**
     * Checks whether all the given bits are set in the provider flags.
     * 
     * @param iBitFlag
     *            One or more of the flag bits.
     * @return true if all the bits are set.
     */
    public boolean isProviderFlagSet(int iBitFlag) {
        return (getProviderFlags() & iBitFlag) == iBitFlag;
    }

    /**
     * Does the common processing after a successful authentication: resets the bad login count,
     * records the sign in, and handles password expiration.
     * 
     * @param u
     *            The user to process for a successful login.
     * @param rb
     *            The resource bundle for notifications.
     * @param lc
     *            The locale used for formatting.
     * @return the list of warnings.
     */
    public List processSuccessfulLogin(User u, ResourceBundle rb, Locale lc) {
        if (lr == null)
            lr = new LoginResult();
        List<String> alWarning = lr.getWarningList();

        u.blogincount = 0;
        u.saveLastSignin();

        if (u.pwchangedate == null)
            u.pwchangedate = new Timestamp(System.currentTimeMillis());

        if (u.getUserPreference("pwnonce", null) != null) {
            // clear the password nonce
            u.setUserPreference("pwnonce", null);
            u.saveUserPreferences();
        }

        long iMaxPwDays = forcePasswordExpirationCheck ? -1
                : WebApp.getIntProperty("Security.MaximumPasswordAge", -1);
        if (iMaxPwDays > 0 || forcePasswordExpirationCheck) {
            Timestamp tmExpiresStart = new Timestamp(u.pwchangedate.getTime() + iMaxPwDays * 24 * 60 * 60 * 1000);
            long tmToday = System.currentTimeMillis();

            if (tmToday > tmExpiresStart.getTime()) {
                // expired: use up a grace login, lock the account when none remain
                u.grlogrem--;
                if (u.grlogrem < 0) {
                    u.enabled = 0;
                    Logger l = new Logger(u, rb);
                    l.logEdit(u, "Disabling account because password is expired and no grace logins remain.");
                    alWarning.add(rb.getString("Security.AccountLocked"));
                }
                MessageFormat fmt = new MessageFormat(rb.getString("Security.PasswordExpired"));
                StringBuffer buf = fmt.format(
                        new Object[] { u.grlogrem > 0 ? Integer.valueOf(u.grlogrem) : Integer.valueOf(0) },
                        new StringBuffer(), null);
                buf.append("<br><br><a href=\"ChangePwd.html?doChange=1\"><button type=button>")
                        .append(rb.getString("ChangePassword")).append("</button></a>");
                alWarning.add(buf.toString());
            } else {
                // warn when the expiration is near
                long iWarnWeekDays = WebApp.getIntProperty("Security.WarnPasswordDays", 7);
                long tmWarnStart = tmExpiresStart.getTime() - iWarnWeekDays * 24 * 60 * 60 * 1000;
                if (tmToday > tmWarnStart) {
                    DateFormat dfmt = WebApp.getDateTimeFormat(DateFormat.LONG, DateFormat.SHORT, lc);
                    dfmt.setTimeZone(u.tz_string == null ? WebApp.getTimeZone() : TimeZone.getTimeZone(u.tz_string));
                    MessageFormat fmt = new MessageFormat(rb.getString("Security.PasswordExpiresSoon"));
                    StringBuffer sb = fmt.format(new Object[] { dfmt.format(tmExpiresStart) }, new StringBuffer(), null);
                    alWarning.add(sb.toString());
                }
            }
        }

        try {
            u.update();
        } catch (SQLException e) {
            WebApp.log("Updating user", e);
        }
        return alWarning;
    }

    /**
     * Checks that the account may log in: it must be enabled and not locked by bad logins. Expired
     * bad login counts are reset.
     * 
     * @param u
     *            The user being checked.
     * @return the list of fatal errors, empty if the login may go on.
     */
    public List verifyLoginPreconditions(User u, ResourceBundle rb) {
        List<String> alFatal = lr.getFatalList();

        if (!u.isEnabled()) // if already locked out
        {
            alFatal.add(rb.getString("Security.AccountLocked"));
            return alFatal;
        }

        int iBadMax = WebApp.getIntProperty("Security.BadLoginLockCount", Integer.MIN_VALUE);

        if (iBadMax > 0) {
            if (u.lastblogin != null) {
                if (u.blogincount >= iBadMax) {
                    // locked: release after the lockout period
                    int iLockTime = WebApp.getIntProperty("Security.AccountLockoutPeriod", Integer.MIN_VALUE);
                    if (System.currentTimeMillis() > u.lastblogin.getTime() + iLockTime * 60L * 1000) {
                        u.blogincount = 0;
                        try {
                            u.update();
                        } catch (SQLException e) {
                            WebApp.log("Updating user", e);
                        }
                    }
                } else // bad logins, but not all of them
                {
                    int iBadTime = WebApp.getIntProperty("Security.BadLoginPeriod", Integer.MIN_VALUE);
                    if (iBadTime > 0 && u.blogincount > 0) {
                        if (System.currentTimeMillis() > u.lastblogin.getTime() + iBadTime * 60L * 1000) {
                            u.blogincount = 0;
                            try {
                                u.update();
                            } catch (SQLException e) {
                                WebApp.log("Updating user", e);
                            }
                        }
                    }
                }
            }
            if (u.blogincount >= iBadMax) {
                alFatal.add(rb.getString("Security.AccountLocked"));
                return alFatal;
            }
        }
        return alFatal;
    }

    /**
     * Handles a failed login: counts the bad login and locks the account when the limit is
     * reached.
     * 
     * @param u
     *            The user to apply. This is saved after the edits are made.
     * @return the list of fatal errors.
     */
    public List processFailedLogin(User u, ResourceBundle rb) {
        List<String> alFatal = lr.getFatalList();

        u.lastblogin = new Timestamp(System.currentTimeMillis());
        u.blogincount++;

        int iMax = WebApp.getIntProperty("Security.BadLoginLockCount", Integer.MAX_VALUE);

        if (iMax > 0 && u.blogincount >= iMax) {
            int iOpenTime = WebApp.getIntProperty("Security.AccountLockoutPeriod", -1);
            if (iOpenTime == -1) // if it is explicitly a hard lock
            {
                Logger l = new Logger(u, rb);
                u.enabled = 0;
                l.logEdit(u, "Disabling account because bad login count exceeded and AccountLockoutPeriod is -1.");
            }
            alFatal.add(rb.getString("Security.AccountLocked"));
        }
        if (alFatal.isEmpty()) // only one message makes sense
            alFatal.add(rb.getString("InvalidUserOrPW"));

        try {
            u.update();
        } catch (SQLException e) {
            WebApp.log("Updating user", e);
        }
        return alFatal;
    }

    /**
     * Checks the password against the stored one after transforming it.
     * 
     * @param pw
     *            The password from the user.
     * @param dbpw
     *            The stored password.
     * @return true if the password is good.
     */
    public boolean verifyPassword(String pw, String dbpw) {
        String tpw = transformPassword(pw);
        if (dbpw == null)
            throw new NullPointerException();
        return tpw != null && matchesFully(dbpw, tpw);
    }

    /**
     * Compares two strings character by character, always looking at every character.
     */
    private static boolean matchesFully(String a, String b) {
        if (a.length() != b.length())
            return false;
        int diff = 0;
        for (int i = 0; i < a.length(); i++)
            diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    /**
     * Checks whether a transformed password was made by this provider.
     * 
     * @param pw
     *            The transformed password.
     * @return true if the value matches this provider's transformation. Always false by default.
     * 
     */
    public boolean transformedMatchesThisProvider(String pw) {
        return false;
    }

    /**
     * Prints the fatal list to the console with a FATAL: prefix when in debug mode.
     */
    protected void printFatalList() {
        if (!isDebugMode())
            return;

        if (lr != null) {
            List<String> al = lr.getFatalList();
            for (String s : al)
                System.out.println("FATAL: " + s);
        }
    }
}
