/*
 * Checks a salted MD5 challenge for a named user by recomputing the expected hash: MD5 of the
 * salt, as hex, joined with the stored password, then hashed again. User lookup, precondition
 * checks and both handlers follow the parent's plain-password path, and transformPassword does
 * both hashing rounds.
 */
package com.milator.cdaily.support.security;

import com.milator.cdaily.business.User;

public class AuthProviderMD5 extends AuthProviderDefault {
    public AuthProviderMD5(javax.servlet.ServletContext context) {
    }

    @Override
    public LoginResult authenticateUser(String username, String hash, String salt, java.util.ResourceBundle rb, java.util.Locale loc) {
        lr = new LoginResult();
        User user = User.getUserByName(username);
        if (user == null) {
            lr.getFatalList().add(rb.getString("InvalidUserOrPW"));
        } else {
            lr.setUser(user);
            java.util.List error_msg = verifyLoginPreconditions(user, rb);
            if (error_msg.isEmpty()) {
                String entered_pass = transformPassword(salt);
                // The salt hex comes first and the stored password is appended unchanged.
                String test_pass = transformPassword(entered_pass + user.password);

                if (test_pass.equals(hash)) {
                    processSuccessfulLogin(user, rb, loc);
                } else {
                    processFailedLogin(user, rb);
                }
            }
        }
        return lr;
    }

    @Override
    public String transformPassword(String encrypt_password) {
        if (encrypt_password==null) return null;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");

            // Whitespace is trimmed before hashing, so " abc" and "abc" give the same digest.
            byte[] array = md.digest(encrypt_password.trim().getBytes("UTF-8"));
            // The hex is lowercased with Locale.US to fit transformedMatchesThisProvider.
            return com.MilaTor.string.util.toHexString(array).toLowerCase(java.util.Locale.US);
        } catch (java.security.NoSuchAlgorithmException nsae) {
            nsae.printStackTrace(System.err);
        } catch (java.io.UnsupportedEncodingException uee) {
            uee.printStackTrace(System.err);
        }
        return null;
    }

    @Override
    public boolean transformedMatchesThisProvider(String thePassword) {
        // A 16-byte MD5 digest is exactly 32 hex characters, and uppercase hex is rejected.
        return (thePassword != null && thePassword.matches("[0-9a-f]{32}"));
    }

    @Override
    public int getProviderFlags() {
        return 12;
    }
}
