package com.milator.cdaily.support;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * MailAuthenticator class provides a user and password to the mail server during
 * authentication, if user and password are not supplied then they are retrieved from the properties
 * file.
 */
public class MailAuthenticator extends Authenticator {

    /**
     * User name
     */
    private String sUser;
    /**
     * Password
     */
    private String sPass;

    /**
     * Returns an Authenticator object that will use the supplied user and password when a server
     * asks for authentication.
     */
    public MailAuthenticator(String u, String p) {
        super();
        sUser = u;
        sPass = p;
    }

    /**
     * Returns an Authenticator object that will use the system properties to build the
     * authentication when a server asks for it.
     */
    public MailAuthenticator() {
        super();
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {

        if (sUser == null) {
            sUser = WebApp.getProperty("mail.user");
        }
        if (sPass == null) {
            sPass = WebApp.getProperty("mail.password");
        }

        return new PasswordAuthentication(sUser, sPass);
    }
}
