package com.milator.cdaily.support.security;

import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;

import javax.servlet.http.HttpServletRequest;

/**
 * Cookie authentication provider.
 * <p>NOTE! This assumes single sign on, so we don't worry about the password.
 * <p>
 * The cookies whose names match cookieRegex are sent to the configured AuthURL, and the response is parsed
 * with the configured errorRegex, userRegex, fullnameRegex, groupsRegex and emailRegex expressions.  The first
 * group of each expression holds the extracted value.
 */
public class AuthProviderCookieSignon extends AuthProviderSingleSignon {

    public AuthProviderCookieSignon(javax.servlet.ServletContext context) {
        super(context);
    }

    /**
     * Extract Cookies from Request, Set up connection and send Cookies and header info.
     */
    private String sendAuthenticationRequest(javax.servlet.http.HttpServletRequest req, java.util.ResourceBundle rb) {
        // Send Cookies to Authentication Server with POST/GET Request.  Fail if no Cookies match cookieRegex
        javax.servlet.http.Cookie[] cookies = req.getCookies();
        if (cookies == null) {
            lr.getFatalList().add(rb.getString("Security.AuthenticationFailure") + " No Cookies on request.");
            if (isDebugMode()) {printFatalList();}
            return null;
        }
        java.util.Properties conf = getConfiguration();
        String cookieRegex = conf.getProperty("cookieRegex");

        StringBuilder sb = new StringBuilder();
        for (javax.servlet.http.Cookie c : cookies) {
            if (isDebugMode()) {System.out.println("Examining cookie: " + c.getName() + " it " + (c.getName().matches(cookieRegex)?" matches":"doesn't match."));}
            if (c.getName().matches(cookieRegex)) {
                if (sb.length() > 0) sb.append(';');
                try {
                    sb.append(c.getName()).append('=').append(java.net.URLEncoder.encode(c.getValue(), "ISO-8859-1"));
                } catch (java.io.UnsupportedEncodingException uee) {
                    // ignore.
                }
            }
        }
        // See if we extracted any cookies.  If we didn't abort.
        if (sb.length() == 0) {
            lr.getFatalList().add(rb.getString("Security.AuthenticationFailure") + " No Cookies match expression: " + cookieRegex);
            printFatalList();
            return null;
        }

        if (isDebugMode()) {
            System.out.println("AuthURL=" + conf.getProperty("AuthURL"));
            System.out.println("Cookie String=" + sb.toString());
        }

        java.net.HttpURLConnection hc = null;
        try {
            java.net.URL url = new java.net.URL(conf.getProperty("AuthURL"));
            if (conf.getProperty("ProxyServer")!=null) {
                java.net.InetSocketAddress addr = new java.net.InetSocketAddress(
                        java.net.InetAddress.getByName(conf.getProperty("ProxyServer")),
                        Integer.parseInt(conf.getProperty("ProxyPort","80")));
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);
                if (isDebugMode()) {System.out.println("Using Proxy Server: " + conf.getProperty("ProxyServer") + " Port:" + conf.getProperty("ProxyPort"));}
                hc = (java.net.HttpURLConnection) url.openConnection(proxy);
            } else {
                hc = (java.net.HttpURLConnection) url.openConnection();
            }
            hc.setRequestMethod(conf.getProperty("AuthRequestType", "GET"));
            hc.setConnectTimeout(5 * 1000);
            hc.setReadTimeout(5 * 1000);
            hc.setDoInput(true);
            hc.addRequestProperty("Cookie", sb.toString());
            hc.addRequestProperty("Cache-Control","no-cache");
            hc.addRequestProperty("Pragma","no-cache");
            hc.addRequestProperty("User-Agent","connectDaily v5.0.1 Cookie Signon Authenticator");

            // If we are supposed to ignore the self signed SSL errors, make that happen now.
            if ("yes".equalsIgnoreCase(conf.getProperty("IgnoreSSLErrors","No"))) {
                if (isDebugMode()) {System.out.println("Setting option to ignore SSL Handshake Errors.");}
                    try {
                        com.MilaTor.net.TrustModifier.relaxHostChecking(hc);
                    } catch (Exception e) {
                        throw new java.io.IOException(e);
                    }
            }


            hc.connect();

            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(hc.getInputStream(), java.nio.charset.Charset.forName("UTF-8")));
            StringBuilder sb2 = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb2.append(line).append('\n');
            }
            reader.close();
            if (isDebugMode()) {System.out.println("Connection Result=" + sb2.toString());}

            return sb2.toString();
        } catch (java.io.IOException ioe) {
            lr.getFatalList().add(ioe.toString());
            System.out.println(ioe);
        } finally {
            if (hc!=null) hc.disconnect();
        }

        printFatalList();
        return null;
    }

    private String extractValue(String regex, String response) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
        java.util.regex.Matcher m = p.matcher(response);
        String result = null;
        if (m.find()) {
            result = m.group(1);


        }
        return result;
    }

    private void processResponse(String sresponse, java.util.ResourceBundle rb, java.util.Locale loc) {

        if (isDebugMode()) {System.out.println("AuthProviderCookieSignon - processResponse(sResponse=[" + sresponse + "])");}

        java.util.Properties conf = getConfiguration();

        java.util.Properties props = new java.util.Properties();
        String propKey;
        // For each of the fields in the conf file, extract the stuff into a property file.
        for (String f : new String[]{"errorRegex", "userRegex", "fullnameRegex", "groupsRegex", "emailRegex"}) {
            propKey = conf.getProperty(f);
            if (propKey != null) {
                String result = extractValue(propKey, sresponse);
                if (result != null) {
                    props.put(f, result);
                }
            }
        }
        if (isDebugMode()) {System.out.println("Response contains: " + props.toString());}


        // If there is an error, fail the login and print the fatal list.
        if (props.getProperty("errorRegex") != null) {
            lr.getFatalList().add(props.getProperty("errorRegex"));
            printFatalList();
            return;
        }

        String user_id = props.getProperty("userRegex");
        if (user_id == null) {
            lr.getFatalList().add(rb.getString("Security.AuthenticationFailure"));
        } else {
            // Convert the username to lower case and then check to see if it is already one the list.
            user_id = user_id.toLowerCase(loc);
            User user = User.getUserByName(user_id);
            if (user == null) {
                user = createNewUser(user_id, props.getProperty("fullnameRegex"), props.getProperty("emailRegex"), props.getProperty("groupsRegex"));
            } else if (user.isEnabled()) {
                updateUser(user, props.getProperty("fullnameRegex"), props.getProperty("emailRegex"), props.getProperty("groupsRegex"));
            }

            // Set the User into the return variable whether it is newly created or not.
            lr.setUser(user);
        }

    }

    @Override
    public LoginResult authenticateUser(HttpServletRequest req, java.util.ResourceBundle rb, java.util.Locale loc) {

        if (isDebugMode()) {System.out.println("CookieSignon.authenticateUser(HttpServletRequest,ResourceBundle,Locale) called.");}
        lr = new LoginResult();

        String sresponse = sendAuthenticationRequest(req, rb);

        if (StringUtil.isEmpty(sresponse)) {
             return lr;
        }

        processResponse(sresponse,rb,loc);

        // If not error, see if we can find the User_Id based on conf.getProperty("userRegex")
        User user=lr.getUser();
        if (user!=null) {
            java.util.List error_msg = verifyLoginPreconditions(user, rb);
            if (error_msg.isEmpty()) {
                processSuccessfulLogin(user, rb, loc);
            } else {
                if (isDebugMode()) {System.out.println("AuthProviderCookieSignon.authenticateUser(req,rb,lc) - verifyLoginPreconditions() returned false.");}
                processFailedLogin(user, rb);
            }
        }
        printFatalList();

        return lr;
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
