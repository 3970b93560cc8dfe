/*
 * Authenticates a user by name and plain password: the user is looked up, login preconditions are
 * checked, and the entered password is run through transformPassword and compared with the stored
 * value. The outcome then goes to the inherited success or failure handler, and each call first
 * replaces the shared lr field.
 */
package com.milator.cdaily.support.security;

import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;

public class AuthProviderDefault extends AuthenticationProvider {
    public AuthProviderDefault() {
    }

    public AuthProviderDefault(javax.servlet.ServletContext context) {
    }

    @Override
    public LoginResult authenticateUser(String username, String salt, String hash, java.util.ResourceBundle rb, java.util.Locale loc) {
        // Not supported by this provider; returns an empty result.
        lr = new LoginResult();
        return lr;
    }

    @Override
    public LoginResult authenticateUser(String username, String password, java.util.ResourceBundle rb, java.util.Locale loc) {
        lr = new LoginResult();
        User user = User.getUserByName(username);
        // An unknown name gets the same message as a wrong password, and no user is attached.
        if (user == null) {
            lr.getFatalList().add(rb.getString("InvalidUserOrPW"));
        } else {
            lr.setUser(user);
            java.util.List error_msg = verifyLoginPreconditions(user, rb);
            // When preconditions report errors, neither handler runs.
            if (error_msg.isEmpty()) {
                String entered_pass = transformPassword(password);

                if (user.password.equals(entered_pass)) {
                    processSuccessfulLogin(user, rb, loc);
                } else {
                    processFailedLogin(user, rb);
                }
            }
        }
        return lr;
    }

    @Override
    public boolean transformedMatchesThisProvider(String thePassword) {
        // Claims any password that StringUtil.isEmpty does not flag.
        return (!StringUtil.isEmpty(thePassword));
    }

        @Override
    public int getProviderFlags() {
        return 5;
    }
}
