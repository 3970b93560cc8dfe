package com.milator.cdaily.support.security;

import com.milator.cdaily.business.User;

import java.util.ArrayList;
import java.util.List;

public class LoginResult {

    /** HTML formatted warning messages. */
    private List<String> warningList = null;

    /** HTML formatted messages of errors that prevent the login. */
    private List<String> fatalList = null;

    /** The user found during authentication. */
    private User u = null;

    /** Clears the warning and fatal lists. */
    public void reset() {
        if (warningList != null)
            warningList.clear();
        if (fatalList != null)
            fatalList.clear();
    }

    public void setWarningList(List<String> l) {
        warningList = l;
    }

    public List<String> getWarningList() {
        if (warningList == null)
            warningList = new ArrayList<String>();
        return warningList;
    }

    public void setFatalList(List<String> l) {
        fatalList = l;
    }

    public List getFatalList() {
        if (fatalList == null)
            fatalList = new ArrayList<String>();
        return fatalList;
    }

    public void setUser(User u) {
        this.u = u;
    }

    public User getUser() {
        return u;
    }

    /**
     * Returns whether the login succeeded.
     * 
     * @return true if an enabled user was found and there are no fatal errors.
     */
    public boolean getResult() {
        return (u != null && u.isEnabled() && (fatalList == null || fatalList.isEmpty()));
    }

}
