package com.milator.cdaily.support.ticketing;

import com.MilaTor.net.FormHttpURLConnection;
import com.milator.cdaily.business.TicketingAccount;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.exporting.iCalExporter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractTicketingService {
    private JSONObject serviceDescription;
    private TicketingAccount accountData;
    private User effectiveUser;

    public enum TicketingOperation {
        LIST_EVENTS, POST_EVENTS
    }

    protected Locale lc = Locale.US;

    /**
     * Type Label is the auth_data property name that is the name of the service
     * this auth data belongs to.
     */
    public static final String TYPE_LABEL = "_Type";


    protected static final boolean DEBUG = false;
    protected static final String CRLF = "\r\n";

    private AbstractTicketingService() {
        // We will work with some default behavior.
    }

    public AbstractTicketingService(JSONObject obj) {
        serviceDescription = obj;
    }

    public Locale getLocale() {
        return lc;
    }

    public void setLocale(Locale loc) {
        lc = loc;
    }

    /**
     * Get the events for the calendar in question as an InputStream containing
     * iCal formatted events.
     *
     * @return the iCal feed
     */
    public InputStream getEvents() {
        StringBuilder sb = new StringBuilder();
        getCalendarPreamble(sb);

        sb.append("END:VCALENDAR").append(CRLF);

        return new ByteArrayInputStream(sb.toString().getBytes());
    }

    protected JSONObject getServiceDescription() {
        return serviceDescription;
    }

    public JSONObject getConfiguration() {
        return getServiceDescription().getJSONObject("configuration");
    }

    protected String getProxyURL() {
        JSONObject cfg = getConfiguration();

        if ((cfg != null) && cfg.has("proxy_url")) {
            return cfg.getString("proxy_url");
        }

        return TicketingServiceFactory.getProxyURL();
    }

    public String getURL() {
        return getServiceDescription().getJSONObject("configuration")
                .getString("api_base");
    }

    /**
     * Setup and return a form based HttpURLConnection to the given API
     * function. The URL of the final call will be the apiBase URL with the
     * function appended.
     *
     * @param apiFunction the API call EXCLUDING the base URL of the API.
     * @return the connection
     */
    protected FormHttpURLConnection setupProxyForm(String apiFunction,
                                                   String... method) {
        // Method is optional
        String calLMeth;
        if ((method.length == 0) || (method[0] == null)) {
            calLMeth = "POST";
        } else {
            calLMeth = method[0];
        }

        FormHttpURLConnection con = null;
        JSONObject cfg = getConfiguration();

        try {
            TicketingAccount ta = getAccountData();

            con = new FormHttpURLConnection(getProxyURL());
            con.setHtmlEncodeValues(false);
            con.setTimeout(20000);

            con.addFieldValue("_token", ta.getToken());
            con.addFieldValue("_request_uri",
                    cfg.getString("api_base") + apiFunction);
            con.addFieldValue("_request_method", calLMeth);
            con.addFieldValue("_service", getId());
        } catch (IOException e) {
            WebApp.log("Setting up proxy form.", e);
        }

        return con;
    }

    /**
     * Gets if the Ticketing Service requires authentication for the requested
     * operation.
     *
     * @param todo which operation is being requested
     * @return true if the service requires authentication
     */
    public boolean isAuthRequired(TicketingOperation todo) {
        return true;
    }

    /**
     * Gets if the service has a valid authenticated session
     *
     * @return true if the service has a valid authenticated session, null if
     * the service has a valid session but it can't be verified or false
     * if no valid session exists.
     */
    public Boolean isAuthenticated() {
        return accountData != null && accountData.authenticated;
    }

    public abstract Boolean testAuthentication() throws IOException;

    /**
     * Gets the currency input for the locale, with a default value.
     *
     * @return null unless a service provides one
     */
    public String getCurrencyInputWithDefault(Locale locale, String localeCurrency) {
        return null;
    }

    /**
     * Gets the ID of the service.
     */
    public String getId() {
        return serviceDescription.getString("name");
    }

    /**
     * Loads the configuration from account data for the service. This method
     * assumes that authentication is still valid where it is needed.
     *
     * @param ta the data. If this is null, the account will be cleared out but
     *           set for this service.
     */
    public void setAccountData(TicketingAccount ta) {
        if (ta == null) {
            // Clear account data.
            initDefaultAccountData();
        } else {
            JSONObject ad = ta.getAuthData();

            if (!ad.has(TYPE_LABEL) || !ad.getString(TYPE_LABEL).equals(getId())) {
                // Needs Fix - set label - and update record.
                ad.put(TYPE_LABEL, getId());
                try {
                    ta.update();
                } catch (SQLException e) {
                    WebApp.log("Updating TicketingAccount", e);
                }
            }

            accountData = ta;
        }
    }

    /**
     * Accesses the TicketingAccount object with the authentication information
     * for the service.
     *
     * @return the account information. If there is none, one will be returned
     * which is not authenticated and has no auth data.
     */
    public TicketingAccount getAccountData() {
        if (accountData == null) {
            initDefaultAccountData();
        }
        return accountData;
    }

    private void initDefaultAccountData() {
        accountData = new TicketingAccount();
        JSONObject oAuth = new JSONObject();
        oAuth.put(TYPE_LABEL, getId());

        accountData.auth_data = oAuth.toString();
        accountData.authenticated = false;
    }

    /**
     * Causes an account logout by clearing the auth_data property and setting
     * the accounts authenticated state to false;
     *
     * @return true if account is valid and logged out; if no account, nothing
     * is done and false is returned.
     */
    public boolean logout() {
        if (accountData == null) {
            return false;
        } else {
            JSONObject oAuth = new JSONObject();
            oAuth.put(TYPE_LABEL, getId());

            accountData.auth_data = oAuth.toString();
            accountData.authenticated = false;

            try {
                accountData.update();
            } catch (SQLException e) {
                WebApp.log("Updating Account!", e);
            }
            return true;
        }
    }

    /**
     * Return formatted information about the account to the user - this must
     * get them something to look at in the web advanced option, but is mostly
     * for debug.
     */
    public String getAccountInformation() {
        TicketingAccount a = getAccountData();
        if (a == null) {
            throw new IllegalStateException();
        }

        StringBuilder sb = new StringBuilder();
        JSONObject obj = a.getAuthData();
        Iterator itr = obj.keys();
        while (itr.hasNext()) {
            String k = (String) itr.next();
            Object v = obj.get(k);
            sb.append("\n").append(k.replaceAll("_", " ")).append(": ");

            if (v instanceof JSONArray) {
                // Arrays are not shown.
            } else if (v != null) {
                sb.append(v.toString());
            }
        }
        return sb.toString();
    }

    protected StringBuilder getCalendarPreamble(StringBuilder sb) {
        sb.setLength(0);
        sb.append("BEGIN:VCALENDAR").append(CRLF);
        sb.append("VERSION:").append("2.0").append(CRLF);
        sb.append("METHOD:PUBLISH").append(CRLF);
        sb.append("PRODID:").append("-//MH Software Inc//connectDaily - 5.0.1//EN").append(CRLF);
        sb.append("X-WR-CALNAME:").append(iCalExporter.encodeText(getId())).append(CRLF);
        return sb;
    }

    public void importLocations() {
        // Nothing to do by default.
    }

    public void setUser(User u) {
        effectiveUser = u;
    }
    protected User getUser() {
        return effectiveUser;
    }
}
