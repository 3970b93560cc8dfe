package com.milator.cdaily.support.security;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.groupusers;
import com.milator.cdaily.support.WebApp;

abstract class AuthProviderSingleSignon extends AuthenticationProvider {
    private static java.util.Properties pConfig;

    public AuthProviderSingleSignon(javax.servlet.ServletContext context) {
        super(context);
        getConfiguration(context);   // Check the properties after calling Superclass constructor.
    }

    /**
     * Pull the configuration information for the single sign on systems.  Cache it in a static variable.  Do not
     * access the file if it is already loaded once.
     */
    protected java.util.Properties getConfiguration(javax.servlet.ServletContext... context) {
        if (pConfig == null) {
            synchronized (AuthProviderSingleSignon.class) {
                java.util.Properties p = new java.util.Properties();
                final String CONF_FILE = "/WEB-INF/singlesignon.properties";
                try {
                    java.io.InputStream ins = context[0].getResourceAsStream(CONF_FILE);
                    if (ins == null) throw new IllegalStateException(getClass().getName() + ".getConfiguration() failed loading " + CONF_FILE);
                    p.load(ins);

                    if (isDebugMode()) {
                        System.out.println(getClass().getName() + ".getConfiguration() Returning Properties: " + p.toString());
                    }

                    ins.close();
                } catch (java.io.IOException ioe) {
                    System.out.println("Error loading " + CONF_FILE + " Exception: " + ioe.toString());
                }
                pConfig = p;
            }
        }
        setDebugMode(pConfig.getProperty("Debug", "no"));
        return pConfig;
    }

    @Override
    public LoginResult authenticateUser(String username, String salt, String hash, java.util.ResourceBundle rb, java.util.Locale loc) {
        throw new IllegalStateException("This method is not supported by AuthProviderSingleSignon!");
    }

    @Override
    public LoginResult authenticateUser(String username, String password, java.util.ResourceBundle rb, java.util.Locale loc) {
        throw new IllegalStateException("This method is not supported by AuthProviderSingleSignon!");
    }

    private groupusers getGroup(java.util.Vector<groupusers> groups, groups group) {
        for (groupusers gu : groups) {
            if (gu.group_id == group.group_id) {
                return gu;
            }
        }
        return null;
    }


    /**
     * Takes a group_equivs value, a value like 'CN=server_admins,OU=people,OU=sup,O=gen' and checks
     * to see if it corresponds to a record in the groups tables.  If it does, and the user doesn't
     * currently have the value, it gives it to them.  If the user has the value and it doesn't correspond to
     * one that is in the system, it revokes it.
     *
     * @param user         The user to change the groupusers records for.
     * @param group_equivs a set of zero or more tokens.
     */
    protected void reconcileGroups(User user, String group_equivs) {
        if (isDebugMode()) {System.out.println("AuthProviderSingleSignon - Reconciling Groups - User: " + user.toString() + " Groups: " + group_equivs);}
        // Get a list of the Groups and their equivs.  Populate a local variable.
        if (group_equivs == null) return;

        java.util.List<groups> groupList = groups.getLDAPGroups();
        if (groupList.isEmpty())
            return;

        // Get all of the current GroupUsers for the user.
        java.util.Vector<groupusers> currentGroupUsers = user.getUserGroups();

        // Go through and if the user has permission to the group, but the record isn't there, add it.
        // Keep a set of the matched groups so the same group isn't added twice.
        java.util.Set<groups> added = new java.util.HashSet<>();

        String[] strGroups = group_equivs.split(",");
        for (String group_equiv : strGroups) {
            group_equiv = group_equiv.trim();
            // If group is empty or not set to something, skip it!
            if (group_equiv.length() == 0) continue;

            for (groups g : groupList) {
                // Does group equivs match this group?  If so process the add/remove logic.
                //g.ldap_equivs can have one regex or a bunch of regex's that are delimited by ';'.
                // Some of the regex's allow for multiple groups.
                groups matched = null;
                if (g.ldap_equivs.indexOf(';') > 0) {
                    String[] ldap_equivs = g.ldap_equivs.split(";");
                    for (String e : ldap_equivs) {
                        if (group_equiv.matches(e.trim())) {
                            matched = g;
                        }
                    }
                } else {
                    if (group_equiv.matches(g.ldap_equivs)) {
                        matched = g;
                    }
                }
                if (matched != null) {
                    // The user should belong to this group, see if they do
                    if (getGroup(currentGroupUsers, matched) == null && !added.contains(matched)) {
                        groupusers gu = new groupusers();
                        gu.group_id = matched.group_id;
                        gu.user_id = user.user_id;
                        try {
                            gu.update();
                        } catch (java.sql.SQLException sqle) {
                            WebApp.log("Mapping Groups!", sqle);
                        }
                    }
                    added.add(matched);
                }
            }
        }

        // Go through each of the groups and see if the use should still belong to them.  If not, delete.
        for (groups g : groupList) {
            groupusers gu = getGroup(currentGroupUsers, g);
            // A GroupUser was found, but it isn't on the list of found groups.
            if (gu != null && !added.contains(g)) {
                try {
                    groupusers.delete(gu.group_id, gu.user_id);
                } catch (java.sql.SQLException sqle) {
                    WebApp.log("Deleting Groups!", sqle);
                }
            }
        }
    }

    protected User createNewUser(String user_id, String fullname, String email, String groups) {
        if (isDebugMode()) {System.out.println("AuthProviderSingleSignon - Creating User: " + user_id + " Fullname: " + fullname + " EMail: " + email + " Groups: " + groups);}
        // The user hasn't been set up.  See if they should be auto added
        User user = null;

        String template = WebApp.getProperty("Security.AutoAddUserTemplate");
        if (template == null) {
            user = new User();
            user.user_name = user_id;
            user.password = "DISABLED";
            user.enabled = 1;
        } else {
            if (isDebugMode()) {System.out.println("AuthProviderSingleSignon - Creating User with Template: " + template);}
            user = User.createUserFromTemplate(user_id, template);
        }


        user.full_name = fullname;
        user.email_address = email;

        try {
            user.update();
            reconcileGroups(user, groups);
        } catch (Exception e) {
            System.out.println(e);
        }
        return user;
    }

    // Update full name, email, groups on every login

    protected void updateUser(User user, String fullname, String email, String groups) {
        if (isDebugMode()) {System.out.println("AuthProviderSingleSignon - Updating User: " + user.toString());}

        boolean dirty = false;
        if (fullname != null && !fullname.equals(user.full_name)) {
            user.full_name = fullname;
            dirty = true;
        }
        if (email != null && !email.equals(user.email_address)) {
            user.email_address = email;
            dirty = true;
        }
        if (dirty) {
            try {
                user.update();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        reconcileGroups(user, groups);
    }



    @Override
    public boolean verifyPassword(String rawPassword, String hashedPassword) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProviderFlags() {
        return 96;
    }
}
