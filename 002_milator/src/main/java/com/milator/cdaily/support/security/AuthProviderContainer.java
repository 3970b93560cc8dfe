package com.milator.cdaily.support.security;

import com.milator.cdaily.business.User;
import com.milator.cdaily.support.WebApp;

public class AuthProviderContainer  extends AuthenticationProvider {
    public AuthProviderContainer(javax.servlet.ServletContext context) {
    }

    @Override
    public LoginResult authenticateUser(String username, String salt, String hash, java.util.ResourceBundle rb, java.util.Locale loc) {
        throw new IllegalStateException("This method is not supported by AuthProviderContainer!");
    }

    @Override
    public LoginResult authenticateUser(String username, String password, java.util.ResourceBundle rb, java.util.Locale loc) {
        // Username will be the userId
        if (isDebugMode()) {System.out.println("AuthProviderContainer.authenticateUser(\"" + username + "\",\"***\",rb,lc)");}

        // If we have been forwarded from Microsoft IIS, there could be a DOMAIN\USER in which case, we will need to only select the
        // User.
        //
        if (username.indexOf('\\') > 0) {
            String[] splitUserName = username.split("\\\\");
            username = splitUserName[splitUserName.length-1];
            if (isDebugMode()) {System.out.println("Shortened User ID to :" + username);}
        }


        lr = new LoginResult();
        User user = User.getUserByName(username);
        if (user == null) {
            // check to see if they should auto create it
            // Check for the property to see if we should create a template or not
            String template_userId = WebApp.getProperty("Security.AutoAddUserTemplate");
            if (template_userId != null) {
                 user = User.createUserFromTemplate(username, template_userId);
                 lr.setUser(user);
            }
        }
        if (user == null) {
            lr.getFatalList().add(rb.getString("InvalidUserOrPW"));
        } else {
            lr.setUser(user);
            java.util.List error_msg = verifyLoginPreconditions(user, rb);
            if (error_msg.isEmpty()) {
                processSuccessfulLogin(user, rb, loc);
            }
        }
        return lr;
    }

    @Override
    public boolean verifyPassword(String rawPassword, String hashedPassword) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProviderFlags() {
        return 48;
    }
}
