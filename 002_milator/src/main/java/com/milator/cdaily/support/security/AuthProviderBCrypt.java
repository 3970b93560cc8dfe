package com.milator.cdaily.support.security;

import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;

public class AuthProviderBCrypt extends AuthenticationProvider {
    public AuthProviderBCrypt(javax.servlet.ServletContext context) {
    }

    @Override
    public LoginResult authenticateUser(String username, String salt, String hash, java.util.ResourceBundle rb, java.util.Locale loc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LoginResult authenticateUser(String username, String password, java.util.ResourceBundle rb, java.util.Locale loc) {
        lr = new LoginResult();
        User user = User.getUserByName(username);
        if (user == null) {
            lr.getFatalList().add(rb.getString("InvalidUserOrPW"));
        } else {
            lr.setUser(user);
            java.util.List error_msg = verifyLoginPreconditions(user, rb);
            if (error_msg.isEmpty()) {
                // If the password is not in the database in BCrypt, see if it is another algorithm (MD5 or Cleartext) and
                // then transform it.
                if (!( StringUtil.isEmpty(password) || transformedMatchesThisProvider(user.password)) ) {
                    // Run through the other password algorithms to see if we can find it.
                    AuthenticationProvider ap = new AuthProviderMD5(null);
                    if (ap.transformedMatchesThisProvider(user.password) && ap.verifyPassword(password, user.password)) {
                            // Update the transformed password.
                            user.password = transformPassword(password);
                    } else {
                        // Handle the Cleartext Password.
                        //
                        if (user.password.equals(password) && !user.password.startsWith("DISABLED")) {
                            // They both match but the password hasn't been transformed, so transform it now.
                            user.password = transformPassword(password);
                        }
                    }
                }

                if (verifyPassword(password, user.password)) {
                    // Just check for Joe Accounts.
                    checkJoeAccount(user, password, loc);
                    processSuccessfulLogin(user, rb, loc);
                } else {
                    processFailedLogin(user, rb);
                }
            }
        }
        return lr;
    }

    private void checkJoeAccount(User user, String password, java.util.Locale loc) {
        String user_name = user.user_name.toLowerCase(loc);
        String test_password = password.toLowerCase(loc);

        if (test_password.indexOf(user_name) >= 0
                || user_name.indexOf(test_password) >= 0) {
            // this is not a very secure password.  Force the password expiration check.
            setForcePasswordExpirationCheck(true);
        }
    }

    @Override
    public String transformPassword(String rawPassword) {
        String result=null;
        if (rawPassword!=null) {
            result = org.mindrot.jbcrypt.BCrypt.hashpw(rawPassword.trim(),org.mindrot.jbcrypt.BCrypt.gensalt());
        }
        if (isDebugMode()) {
            System.out.println(this.getClass() + ".transformPassword(\"***\")");
            System.out.println("Returning Password: " + result + " " + (result==null?"":(result.length() + " Chars")));
        }
        return result;

    }

    @Override
    public boolean verifyPassword(String rawPassword, String hashedPassword) {
        // The BCrypt algorithm can throw IllegalArgument exception.  Catch it here and just return false.
        boolean result=false;
        try {
            if (!StringUtil.isEmpty(rawPassword)) {
                result = org.mindrot.jbcrypt.BCrypt.checkpw(rawPassword.trim(), hashedPassword);
            }
        } catch (java.lang.IllegalArgumentException iae) {
            // Return False;
        }
        return result;
    }

    @Override
    public boolean transformedMatchesThisProvider(String thePassword) {
        return thePassword.startsWith("$2a$");
    }

    @Override
    public int getProviderFlags() {
        return 132;
    }
}
