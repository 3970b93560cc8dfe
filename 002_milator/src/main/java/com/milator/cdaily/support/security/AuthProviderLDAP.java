package com.milator.cdaily.support.security;

import com.MilaTor.net.TrustingLDAPSSLFactory;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.groups;
import com.milator.cdaily.business.groupusers;
import com.milator.cdaily.servlet.CalServlet;
import com.milator.cdaily.support.WebApp;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.LDAPSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * Authentication provider that verifies users against an LDAP directory.
 * Settings come from /WEB-INF/ldap.properties. The user's DN is either guessed
 * from the entered user ID or looked up with the lookup credentials; the user
 * is then bound against the configured servers. Users can be auto-created from
 * a template, and directory group memberships are mapped onto local groups.
 */
public class AuthProviderLDAP extends AuthenticationProvider {
  protected static final int ldapVersion = 3;
  protected static final String LDAP_CHARSET = "UTF-8";
  
  /**
   * searchField value for Active Directory account names.
   */
  private static final String SAMACCOUNTNAME = "SAMAccountName";
  /**
   * Default searchField value.
   */
  private static final String UPN = "userPrincipalName";

  private static final String DEFAULT_SERVER_PREFNAME = "DefaultLDAPServerName";
  
  private static final String CHECK_SSL_CERT_PROP = "CheckSSLCertificate"; 

  /**
   * Settings read from ldap.properties.
   */
  protected static Properties propBag;

  /**
   * Credentials used to bind when looking up a user's DN.
   */
  private static Credentials lookupCredentials;

  /**
   * Basic constructor with the web app. if not initialized then create
   * and initialize it.
   *
   * @param context The Servlet context of the currently executing application.
   */
  public AuthProviderLDAP(ServletContext context) {
    super(context);
    if (propBag == null) {
      init(context.getResourceAsStream("/WEB-INF/ldap.properties"));
    }
    setDebugMode(propBag.getProperty("Debug", propBag.getProperty("debugMode", "no")));
  }

  /**
   * Container class for user name and password.
   */
  private static class Credentials {

    public String userName, password;

    /**
     * Basic constructor.
     *
     * @param userName Name of the user being held.
     * @param password Password.
     */
    public Credentials(final String userName, final String password) {
      this.userName = userName;
      this.password = password;
    }
  }

  /**
   * Holds an LDAP connection together with the error of the last operation.
   */
  private static class UnboundConnection {

    public LDAPConnection lc;
    public LDAPException bindException;
    public String additionalErrorInfo;

    public UnboundConnection(LDAPConnection ldc) {
      this.lc = ldc;
    }

    public boolean isBound() {
      return false;
    }

    public void disconnect() {
      if (lc != null) {
        try {
          lc.disconnect();
        }catch(LDAPException ex) {
          //does not matter since we're disconnected now, one way or the other!
        }
        lc = null;
      }
    }
  }
  
  /**
   * Turn a user ID into a DN by adding the configured prefix and suffix.
   *
   * @param userName Name on which to match.
   * @return The DN gleaned from the untrusted user ID string.
   */
  private String guessDN(final String userName) {
    StringBuilder sb = new StringBuilder(64);
    String s = propBag.getProperty("PrefixUserWith");
    if(s != null && !userName.startsWith(s)) {
      sb.append(s);
    }
    sb.append(userName.trim());
    s = propBag.getProperty("SuffixUserWith");
    if(s != null && !userName.endsWith(s)) {
      sb.append(s);
    }
    return sb.toString();
  }

  /**
   * Escape the characters that have a special meaning in an LDAP search filter value.
   *
   * @param value the raw value
   * @return the value safe to place in a filter
   */
  private static String escapeFilterValue(final String value) {
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          sb.append("\\5c");
          break;
        case '*':
          sb.append("\\2a");
          break;
        case '(':
          sb.append("\\28");
          break;
        case ')':
          sb.append("\\29");
          break;
        case '\0':
          sb.append("\\00");
          break;
        default:
          sb.append(c);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * A connection to a given server made with given credentials.
   */
  private class BoundConnection extends UnboundConnection {

    public String serverName;
    public Credentials credentials;
    private Map<String, String> dnCache = new ConcurrentHashMap<String, String>();

    public BoundConnection(final UnboundConnection uc, final String serverName, final Credentials cred) {
      super(uc.lc);
      this.serverName = serverName;
      this.credentials = cred;
    }

    /**
     * Get the Distinguished Name of the designated Name of the user and
     * cache the value.
     *
     * @param userName Name on which to match.
     * @return Distinguished Name for the user ID specified.
     */
    public String getDN(final String userName) {
      String res = dnCache.get(userName);
      if (res == null) {
        if (isBound()) {
          res = lookupDN(userName);
          if (res != null) {
            dnCache.put(userName, res);
          }
        }
        else {
          res = guessDN(userName);
        }
      }
      if (isDebugMode()) {
        WebApp.log("getDN(\"" + userName + "\") returns " + res);
      }
      return res;
    }

    /**
     * Debugging function, string value. The password is masked.
     *
     * @return Object as string.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(1024);
      sb.append("BoundConnection {\r\n").append("serverName: ").append(serverName);
      if (credentials == null) {
        sb.append("\r\ncredentials=null");
      }
      else {
        sb.append("\r\nuserName: ").append(credentials.userName).append("\r\npassword: ").append(StringUtil.padr("",
            credentials.password == null ? 0 : credentials.password.length(), '*'));
      }
      sb.append("\r\nLDAP Connection: ").append(lc);
      if(lc != null) {
        sb.append("\r\nLDAP Connection is").append(lc.isConnected() ? "" : " not").append(" connected.");
      }
      if (bindException != null) {
        sb.append("\r\nbindException: ").append(bindException.toString());
      }
      if (additionalErrorInfo != null) {
        sb.append("\r\nadditionalErrorInfo: ").append(additionalErrorInfo);
      }
      sb.append("\r\n}\r\n");
      return sb.toString();
    }

    /**
     * Did the bind work
     *
     * @return true if the bind was successful, false if it was not or if
     *          this object was reset for some reason.
     */
    @Override
    public boolean isBound() {
      if(lc == null) {
        return false;
      }
      if(lc.isConnected()) {
        return true;
      }
      lc = null;
      return false;
    }

    /**
     * Read extended attributes.
     *
     * @param userName Untrusted user ID
     * @param charName Name of the attribute to read.
     * @return The property value or null if nothing there or there was an error.
     */
    public String getDSAttribute(final String userName, final String charName) {
      if (!isBound()) {
        throw new IllegalStateException("getDSAttribute() when not bound!");
      }
      String res = null;
      try {
        String entryDN = getDN(userName);
        if(entryDN != null) {
          LDAPEntry ldapEntry = lc.read(entryDN, new String[]{charName});
          if (ldapEntry != null) {
            LDAPAttribute attr = ldapEntry.getAttribute(charName);
            if (attr != null) {
              res = attr.getStringValue();
            }
          }
        }
      }
      catch (LDAPException bcex) {
        WebApp.log("getDSAttribute()", bcex);
      }
      if (isDebugMode()) {
        WebApp.log("getDSAttribute(\"" + userName + "\",\"" + charName + "\") returns " + res);
      }
      return res;
    }

    /**
     * Get the multi-valued attribute set from this user ID
     *
     * @param userName Untrusted user ID
     * @param charName Name of the attribute to read.
     * @return the set of values returned.
     */
    private Set<String> getDSAttributeSet(final String userName, final String charName) {
      if (!isBound()) {
        throw new IllegalStateException("getDSAttributeSet() called when connection not bound!");
      }
      Set<String> res = new HashSet<String>();
      if (isDebugMode()) {
        WebApp.log("\tgetDSAttributeSet(\"" + userName + "\",\"" + charName + "\");\n");
      }
      String entryDN = getDN(userName);
      try {
        if (entryDN == null) {
          if (isDebugMode()) {
            WebApp.log("getDSAttributeSet(), LookupDN=null!");    
          }
        }
        else {
          if (isDebugMode()) {
            WebApp.log("getDSAttributeSet() LookupDN=" + entryDN);    
          }
          LDAPEntry ldapEntry = lc.read(entryDN, new String[]{charName});
          if (ldapEntry != null) {
            LDAPAttributeSet ldapAttrSet = ldapEntry.getAttributeSet();
            if (ldapAttrSet != null) {
              for (Iterator ails = ldapAttrSet.iterator(); ails.hasNext();) {
                LDAPAttribute attr = (LDAPAttribute) ails.next();
                String[] arr = attr.getStringValueArray();
                if (arr != null) {
                  for (String s : arr) {
                    res.add(s);
                  }
                }
              }
            }
          }
        }
      }
      catch (LDAPException bcex) {
        WebApp.log("Exception Occurred reading Attribute Set " + charName + " for Distinguished Name=[" + entryDN + "]");
        bindException = bcex;
        additionalErrorInfo = null;
        WebApp.log("getDSAttributeSet()", bcex);
      }
      return res;
    }

    /**
     * Given the a user name and access to a directory context, look up
     * what the entry DN is in the Directory schema.
     *
     * @param userName Supposed (untrusted) ID of the user.
     * @return the Distinguished Name looked up. Null if not found.
     */
    private String lookupDN(final String userName) {
      bindException = null;
      additionalErrorInfo = null;
      int countLookup = 0;
      String lookupDN = null;
      String entryDN = null;

      /*
       * D O   T H E   U S E R   L O O K U P
       */
      String searchField = propBag.getProperty("searchField", UPN);

      String guessDN = guessDN(userName);
      if(SAMACCOUNTNAME.equalsIgnoreCase(searchField)) {
        if(guessDN.indexOf('\\') > 0){
          guessDN = guessDN.substring(guessDN.indexOf('\\') + 1);
        }
      }

      String contextDelimiter = propBag.getProperty("ContextDelimiter", ";");
      String[] contextListUnmapped = propBag.getProperty(serverName + ".DefaultContext",
          propBag.getProperty("DefaultContext", "")).split(contextDelimiter);

      if (searchField.length() > 0) {
        searchField = searchField + '=';
        guessDN = escapeFilterValue(guessDN);
      }
      String filter = "(" + searchField + guessDN + ")";
      for (String context : contextListUnmapped) {
        try {
          if (isDebugMode()) {
            WebApp.log("Default Context= [" + context + "] Search Filter=[" + filter + "]");
          }
          // Search the subtree for all entries
          LDAPSearchResults searchResults = lc.search(context, LDAPConnection.SCOPE_SUB,
              filter, new String[]{"distinguishedName"}, false);
          if (searchResults == null) {
            if (isDebugMode()) {
              WebApp.log("SearchResults came back null!");
            }
          }
          else {
            LDAPEntry newEntry = null;
            while (searchResults.hasMore()) {
              try {
                newEntry = searchResults.next();
                lookupDN = newEntry.getDN();
                countLookup++;
              }
              catch (LDAPReferralException rex) {
                //referrals are skipped
              }
            }
          }
          switch (countLookup) {
            case 0:
              if (isDebugMode()) {
                WebApp.log("Didn't find the user!");
              }
              break;
            case 1:
              entryDN = lookupDN;
              break;
            default:
              WebApp.log(getClass().getName() + ".lookupDN() Query for User ID: " + userName
                  + " returned more than one entry!");
              break;
          }
        }
        catch (LDAPException bcex) {
          bindException = bcex;
          String bcMsg = null;
          switch (bcex.getResultCode()) {
            case LDAPException.NO_SUCH_OBJECT:
              bcMsg = "Error: No such entry";
              break;
            case LDAPException.INSUFFICIENT_ACCESS_RIGHTS:
              bcMsg = "Error: Insufficient rights";
              break;
            case LDAPException.ATTRIBUTE_OR_VALUE_EXISTS:
              bcMsg = "Error: Attribute or value exists";
              break;
            case LDAPException.INVALID_CREDENTIALS:
              bcMsg = "Error: Invalid Credentials";
              break;
            default:
              bcMsg = "Error ResultCode=[" + bcex.getResultCode() + "] "
                  + bcex.resultCodeToString();
              break;
          }
          additionalErrorInfo = bcMsg;
          WebApp.log(bcMsg, bcex);
        }
        if (entryDN != null) {
          break;
        }
      }
      return entryDN;
    }
  }

  /**
   * Convenience method to determine if we should be using secure LDAP or not.
   * @return 389 if the SSL disclaimer has been accepted, otherwise 636.
   */
  private int getLDAPPort() {
    if ("I UNDERSTAND THIS IS A MAJOR SECURITY RISK AND ACCEPT FULL RESPONSIBILITY".equals(propBag.getProperty("SSL_DISCLAIMER"))) {
      return 389;
    }
    return 636;
  }

  /**
   * Create a not yet connected LDAP connection.
   *
   * @return an unbound connection, using SSL when the SSL port is in use.
   */
  private UnboundConnection getUnboundConnection() {
    LDAPSocketFactory ssf = null;
    if (getLDAPPort() == 636) {
      if("yes".equalsIgnoreCase(propBag.getProperty(CHECK_SSL_CERT_PROP, "yes"))) {
        ssf = new LDAPJSSESecureSocketFactory();
      }
      else {
        ssf = TrustingLDAPSSLFactory.getInstance();
      }
    }
    return new UnboundConnection(ssf==null ? new LDAPConnection() : new LDAPConnection(ssf));
  }

  /**
   * This determines if the users have to be guessed or not.
   *
   * @return true if you are not going to look up the user name.
   */
  private boolean guessUserDN() {
    return "yes".equalsIgnoreCase(propBag.getProperty("GuessDN"));
  }

  /**
   * Initialize the provider from the property bag.
   * 
   * @param is the input stream to read
   */
  private void init(InputStream is) {
    propBag = new Properties();
    try {
      propBag.load(is);
      setDebugMode(propBag.getProperty("Debug", propBag.getProperty("debugMode", "no")));
      if (propBag.containsKey("lookupDN") && propBag.containsKey("lookupPassword")) {
        lookupCredentials = new Credentials(propBag.getProperty("lookupDN", ""), propBag.getProperty("lookupPassword", ""));
      }

      /*
       * D U M P   T H E   S E T T I N G S   W H E N   D E B U G G I N G
       */
      if (isDebugMode()) {
        SortedSet sortedSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        sortedSet.addAll(propBag.keySet());
        StringBuilder sb = new StringBuilder(512);
        for (Object s : sortedSet) {
          String key = s.toString();
          String value = key.toLowerCase(Locale.ENGLISH).contains("password") ? "********" : propBag.getProperty(key);
          sb.append(key).append("=[").append(value).append("]\n");
        }
        String cssl = propBag.getProperty(CHECK_SSL_CERT_PROP);
        if(cssl == null) {
          sb.append(CHECK_SSL_CERT_PROP).append(
              " is not set, using default value of yes which validates SSL Certificates for LDAP/SSL\n");
        }
        else {
          sb.append("SSL Certificates will ");
          if (!"yes".equalsIgnoreCase(cssl))
            sb.append("NOT ");
          sb.append("be validated for LDAP/SSL\n");
        }

        WebApp.log(""
            + "\n**************************************************************************\n"
            + "ldap.properties Contents\n"
            + "**************************************************************************\n"
            + sb.toString()
            + "\n**************************************************************************\n");
        WebApp.log("Using LDAP Port=" + getLDAPPort());
      }

      if (propBag.getProperty("TrustStorePath") != null) {
        String s = propBag.getProperty("TrustStorePath", "sslkey.keystore");
        File f = new File(s);
        if (!f.exists() || !f.canRead()) {
          throw new FileNotFoundException(s);
        }
        System.setProperty("javax.net.ssl.trustStore", s);
      }
      if (propBag.getProperty("TrustStorePassword") != null) {
        System.setProperty("javax.net.ssl.trustStorePassword", propBag.getProperty("TrustStorePassword"));
      }

      if (guessUserDN()) {
        if (propBag.getProperty("SuffixUserWith") == null || propBag.getProperty("SuffixUserWith").length() == 0) {
          WebApp.log(""
              + "\n**************************************************************************"
              + "\n"
              + "\nWARNING:\n"
              + "\nIf you're guessing the Distinguished Name, you might need SuffixUserWith"
              + "\n"
              + "\n**************************************************************************"
              + "\n");
        }
      }
      else {
        if (StringUtil.isEmpty(propBag.getProperty("DefaultContext"))) {
          WebApp.log(""
              + "\n**************************************************************************"
              + "\n"
              + "\nWARNING:\n"
              + "\nYou need to set the default context!"
              + "\n"
              + "\n**************************************************************************"
              + "\n");
        }
        if (StringUtil.isEmpty(propBag.getProperty("lookupDN"))) {
          WebApp.log(""
              + "\n**************************************************************************"
              + "\n"
              + "\nERROR:\n"
              + "\nGuessDN is set to no, which means the system will do a query to"
              + "\ndetermine the DN, but the lookupDN name is blank so GuessDN will effectively be yes for the initial authenticate bind phase.!"
              + "\n"
              + "\n**************************************************************************"
              + "\n");
        }
        if (StringUtil.isEmpty(propBag.getProperty("searchField"))) {
          WebApp.log(""
              + "\n**************************************************************************"
              + "\n"
              + "\nERROR:\n"
              + "\nIf you're looking up the DN, you need to specify searchField to say what to search!"
              + "\n"
              + "\n**************************************************************************"
              + "\n");
        }
      }
    }
    catch (IOException ioex) {
      WebApp.log("AuthProviderLDAP.init()!", ioex);
    }
  }

  /**
   * Returns a bound connection using the username and password specified
   *
   * @param hostName Host to bind
   * @param cred Credentials to bind with
   * @return The connection. If the bind failed it is not bound, and you can
   * determine why by looking at the returned object.
   */
  private BoundConnection bindConnection(final String hostName, Credentials cred) {
    final UnboundConnection uc = getUnboundConnection();
    final BoundConnection bc = new BoundConnection(uc, hostName, cred);
    if (isDebugMode()) {
      WebApp.log("bindConnection() " + bc.toString());
    }

    try {
      bc.lc.connect(bc.serverName, getLDAPPort());
    }catch (LDAPException bcex) {
      bc.bindException = bcex;
      if (bcex.getResultCode() == LDAPException.CONNECT_ERROR) {
        WebApp.log("LDAP Connect Error. Check SSL Configuration!"); 
      }
      if (isDebugMode()) {
        WebApp.log("Error connecting to LDAP Host=" + bc.toString(), bcex);
      }
      else {        
        WebApp.log("Error connecting to LDAP Host=" + bc.toString());
      }
      bc.disconnect();
      return bc;
    }
    try {
      bc.lc.bind(LDAPConnection.LDAP_V3, bc.credentials.userName, 
          bc.credentials.password == null ? null : bc.credentials.password.getBytes(LDAP_CHARSET));
    }
    catch (LDAPException bcex) {
      switch(bcex.getResultCode()) {
      case LDAPException.NO_SUCH_OBJECT:
        bc.additionalErrorInfo = "Error: No such entry";
        break;
      case LDAPException.INSUFFICIENT_ACCESS_RIGHTS:
        bc.additionalErrorInfo = "Error: Insufficient rights";
        break;
      case LDAPException.ATTRIBUTE_OR_VALUE_EXISTS:
        bc.additionalErrorInfo = "Error: Attribute or value exists";
        break;
      case LDAPException.INVALID_CREDENTIALS:
        bc.additionalErrorInfo = "Error: Invalid Credentials";
        break;
      case LDAPException.CONNECT_ERROR:
        bc.additionalErrorInfo = "Connection Error. Possible SSL Configuration Problem.";
        break;
      default:
        bc.additionalErrorInfo = "Error bcCode=[" + bcex.getResultCode() + "] " + bcex.resultCodeToString();
        break;
      }
      bc.bindException = bcex;
      bc.disconnect();
      WebApp.log("Error binding to tree: " + bc.toString());
    }
    catch (UnsupportedEncodingException ueex) {
      WebApp.log("Unsupported encoding = [" + LDAP_CHARSET + "]", ueex);
    }
    return bc;
  }

  /**
   * Not supported by this provider; returns an empty LoginResult.
   *
   * @return an empty LoginResult.
   */
  @Override
  public LoginResult authenticateUser(String userName, String password, String colon, ResourceBundle rb, Locale locale) {
    lr = new LoginResult();
    return lr;
  }

  private groupusers getGroup(List<groupusers> lgu, groups g) {
    for (groupusers gu : lgu) {
      if (gu.group_id == g.group_id) {
        return gu;
      }
    }
    return null;
  }

  /**
   * Cause the Group Memberships to reconcile with this user. The directory
   * group values are matched against the regular expressions of the LDAP groups.
   *
   * @param bc Bound connection
   * @param u User whose group memberships will be reconciled.
   * @param distinguishedName Name of the user in the directory
   */
  private void reconcileGroupMemberships(final BoundConnection bc, final User u, final String distinguishedName) {
    List<groups> lg = groups.getLDAPGroups();
    if (lg.isEmpty()) {
      return;
    }
    Vector<groupusers> vgu = u.getUserGroups();
    Set<String> directoryValues = getGroups(bc, distinguishedName, propBag.getProperty("GroupAttributeName", "memberOf"));
    Set<groups> directoryGroups = new HashSet<groups>();
    for (String directoryGroupName : directoryValues) {
      for (groups gg : lg) {
        groups matchedGroup = null;
        if (gg.ldap_equivs.indexOf(';') > 0) {
          for (String equiv : gg.ldap_equivs.split(";")) {
            if (directoryGroupName.matches(equiv.trim()) || directoryGroupName.equalsIgnoreCase(equiv.trim())) {
              matchedGroup = gg;
              break;
            }
          }
        }
        else {
          if (directoryGroupName.matches(gg.ldap_equivs) || directoryGroupName.equalsIgnoreCase(gg.ldap_equivs)) {
            matchedGroup = gg;
          }          
        }
        if (matchedGroup != null) {
          if (getGroup(vgu, matchedGroup) == null) {
            if (!directoryGroups.contains(matchedGroup)) {
              groupusers guAdd = new groupusers();
              guAdd.group_id = gg.group_id;
              guAdd.user_id = u.user_id;
              try {
                guAdd.update();
              }catch (SQLException sqlex) {
                WebApp.log("Mapping Groups!", sqlex);
              }
            }
          }
          directoryGroups.add(matchedGroup);
        }
      }
    }

    /*
     * N O W   D O   G R O U P   R E C O N C I L I N G 
     * 
     * by removing the user from groups the user is in that
     * the directory does not say belongs in the group.
     */
    for (groups grp : lg) {
      groupusers gu = getGroup(vgu, grp);
      if (gu != null) {
        if (!directoryGroups.contains(grp)) {
          try {
            groupusers.delete(gu.group_id, gu.user_id);
          }catch (SQLException sqlex) {
            WebApp.log("Deleting Groups!", sqlex);
          }
        }
      }
    }
  }

  /**
   * Arrange the servers to try
   * 
   * @param serverName as configured. Let's remember the
   * property value is a comma separated list where the
   * first server in the list is the first server to try.
   * @param patchLDAPServerName server to move to the front of the list, may be null.
   * @return the array of servers to try.
   */
  private String[] setupLDAPServers(final String serverName, final String patchLDAPServerName) {
    String[] res = serverName.split(",");
    if (patchLDAPServerName != null && res.length > 1) {
      for (int i=0; i < res.length; i++) {
        if (patchLDAPServerName.equalsIgnoreCase(res[i])) {
          if (i > 0) {
            String s = res[0];
            res[0] = res[i];
            res[i] = s;
          }
          break;
        }
      }
    }
    return res;
  }

  /**
   * Parse the userName a little.
   *
   * @param userNameEntered the name entered to parse
   * @return the name stripped of UPN, domain or DN parts, or the entered name if nothing matched.
   */
  private String extractUserName(String userNameEntered) {
    String userName = userNameEntered;
    String expression = propBag.getProperty("ExtractUserNameExpression");
    String searchField = propBag.getProperty("searchField", UPN);
    if(expression == null) {
      if(UPN.equalsIgnoreCase((searchField))) {
        expression = "(.*)@";
      }
      else if(SAMACCOUNTNAME.equalsIgnoreCase(searchField)) {
        expression = ".*\\\\(.*)";
      }
      else {
        expression = "(?i)cn=([^,]*)";
      }
    }
    if("disable".equalsIgnoreCase(expression)) {
      //in case they need it, just disable it.
      userName = userNameEntered;
    }
    else {
      Pattern p = Pattern.compile(expression);
      Matcher m = p.matcher(userNameEntered);
      boolean b = m.find();
      if(b) {
        userName = m.group(1);
      }
    }
    if (isDebugMode()) {
      WebApp.log("extractUserName(\"" + userNameEntered +"\") Regular Expression=\"" + expression + "\" return value: [" + userName + "]");
    }
    return userName;
  }

  /**
   * Login Using LDAP
   *
   * @param userName Name of the user.
   * @param password Presented password.
   * @param rb Resource bundle to translate string constants for error messages.
   * @param locale Locale of the connecting user.
   * @return the structure of the results of the login attempt.
   */
  @Override
  public LoginResult authenticateUser(String userName, String password, ResourceBundle rb, Locale locale) {
    String originalUserName = userName;
    lr = new LoginResult();
    if (password == null || password.length() == 0) {
      lr.getFatalList().add(rb.getString("InvalidUserOrPW"));
      return lr;
    }

    Credentials cred = new Credentials(guessUserDN() ? guessDN(userName) : userName, password);

    /*
     * F I N D   T H E   U S E R   I N   T H E
     * C O N N E C T D A I L Y   D A T A B A S E
     */
    User existingUser = User.getUserByNameCI(extractUserName(userName).toLowerCase(locale));
    if (isDebugMode()) {
      if (existingUser == null) {
        WebApp.log("Did not find user account.");        
      }
      else {
        WebApp.log("Found User ID: " + existingUser.user_id +" User Name=" + existingUser.user_name);
      }
    }

    if(userName.indexOf('\\') > 0 && SAMACCOUNTNAME.equalsIgnoreCase(propBag.getProperty("searchField"))) {
      userName = extractUserName(userName);
    }
    lr.setUser(existingUser);
    String[] listOfServers = setupLDAPServers(propBag.getProperty("ServerName", "localhost"),
        existingUser == null ? null : existingUser.getUserPreference(DEFAULT_SERVER_PREFNAME, null));

    //If we're using a lookup DN look up the DN.
    if (!guessUserDN() && lookupCredentials != null) {
      String lookupDN = null;
      BoundConnection lookupBC = bindConnection(listOfServers[0], lookupCredentials);
      if (lookupBC.isBound()) {
        lookupDN = lookupBC.getDN(userName);
        lookupBC.disconnect();
      }
      if (lookupDN == null || lookupDN.length() == 0) {
        if (isDebugMode()) {
          WebApp.log("authenticateUser(), lookupDN call failed.\n lookupBC=" + lookupBC.toString());
        }
        lr.getFatalList().add(rb.getString("DNNotFound"));
        return lr;
      }
      cred.userName = lookupDN;
    }

    for (String serverName : listOfServers) {
      String autoLoginUserTemplate = propBag.getProperty(serverName + ".AutoAddUserTemplate",
          WebApp.getProperty("Security.AutoAddUserTemplate"));
      if (existingUser == null && autoLoginUserTemplate == null) {
        if (isDebugMode()) {
          WebApp.log("authenticateUser() - The user account (" + userName + ") was not found in the connectDaily "
                  + "users table, and there is no auto-create template so login using " + serverName + " fails.");
        }
        continue;
      }

      lr = authenticateUserOnHost(serverName, userName, autoLoginUserTemplate, cred, rb, locale);
      if (lr.getUser() != null && lr.getFatalList().isEmpty()) {
        User u = lr.getUser();
        u.setUserPreference("AuthenticationUserID", originalUserName);
        u.saveUserPreferences();
        try {
          u.update();
        }catch (SQLException sqlex) {}
        return lr;
      }
    }
    if (lr.getFatalList().isEmpty()) {
      lr.getFatalList().add(rb.getString("InvalidUserOrPW"));
    }
    return lr;
  }

  /**
   * Authenticates the existing user, or creates one from the auto-create
   * template, using the server name specified.
   *
   * @param serverName The server hostname to use.
   * @param userNameEntered The user name entered by the user.
   * @param autoLoginUserTemplate The template used to create the user if it doesn't exist yet.
   * @param cred Credentials to bind with.
   * @param rb Resource bundle to use for text string translation to create error messages.
   * @param locale Locale used for lower casing the email address.
   * @return The login result that is non empty if the operation failed.
   */
  private LoginResult authenticateUserOnHost(String serverName, String userNameEntered,
      String autoLoginUserTemplate, Credentials cred, ResourceBundle rb, Locale locale) {
    lr.reset();

    //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
    //Bind as the user, not the lookup DN;
    // in the case of a lookup - we bind to the
    // specific user context and we're good.
    //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
    BoundConnection bc = bindConnection(serverName, cred);
    if (isDebugMode()) {
      WebApp.log("AuthProviderLDAP.authenticateUserOnHost bindConnection result=" + bc.toString());
    }
    if (!bc.isBound()) {
      lr.getFatalList().add(rb.getString("InvalidUserOrPW"));
      return lr;
    }

    /*
     * L O O K   U P   T H E   U S E R ' S   D N
     */
    String lookupDN = bc.getDN(userNameEntered);
    if (lookupDN == null || lookupDN.length() == 0) {
      lr.getFatalList().add(rb.getString("DNNotFound"));
      bc.disconnect();
      return lr;
    }

    User usr = lr.getUser();
    if (usr == null) {
      if (isDebugMode()) {
        WebApp.log(""
            + "We found the user in the tree, but we did not find the user in\r\n"
            + "The connectDaily user table. If auto-create is not enabled, this\r\n"
            + "login will fail. If you don't have auto-create enabled, you have\r\n"
            + "to create the user in connectDaily first before they can login.");
      }

      if (isDebugMode()) {
        WebApp.log("Auto Creating User=" + userNameEntered + " using Template=" + autoLoginUserTemplate);
      }
      User udb = User.createUserFromTemplate(extractUserName(userNameEntered), autoLoginUserTemplate);
      lr.setUser(udb);
      try {
        String fullName = getFullName(bc, userNameEntered);
        if (!StringUtil.isEmpty(fullName)) {
          udb.full_name = fullName.trim();
        }
        String emailAddr = getEmailAddress(bc, userNameEntered);
        if (!StringUtil.isEmpty(emailAddr)) {
          udb.email_address = emailAddr.toLowerCase(locale).trim();
        }
        udb.setUserPreference(DEFAULT_SERVER_PREFNAME, serverName);
        udb.saveUserPreferences();
        udb.update();
        reconcileGroupMemberships(bc, udb, userNameEntered);
      }catch (Exception e) {
        WebApp.log("Creating user from template!", e);
      }
    }
    else {
      if (!verifyLoginPreconditions(usr, rb).isEmpty()) {
        bc.disconnect();
        return lr;
      }
      if (isDebugMode()) {
        WebApp.log("verifyLoginPreconditions() return isEmpty()!");
      }
      String s = getFullName(bc, userNameEntered);
      if (!StringUtil.isEmpty(s)) {
        usr.full_name = s.trim();
      }
      s = getEmailAddress(bc, userNameEntered);
      if (!StringUtil.isEmpty(s)) {
        usr.email_address = s.toLowerCase(locale).trim();
      }
      usr.setUserPreference(DEFAULT_SERVER_PREFNAME, serverName);
      usr.saveUserPreferences();

      //now, let's get group memberships if there is a group map.
      reconcileGroupMemberships(bc, usr, userNameEntered);

      processSuccessfulLogin(usr, rb, locale);
    }
    bc.disconnect();
    return lr;
  }

  /**
   * Get the group membership list using the specified bound connection.
   *
   * @param bc Bound connection to use for fetching the group list
   * @param distinguishedName The name of the user whose groups are read.
   * @param charName Attribute name to read from the directory schema.
   * @return The non-null String Set from the directory.
   */
  public Set<String> getGroups(final BoundConnection bc, final String distinguishedName, final String charName) {
    Set<String> ls = bc.getDSAttributeSet(distinguishedName, charName);
    if (isDebugMode()) {
      StringBuilder sb = new StringBuilder(256);
      sb.append("Group Memberships for: " + distinguishedName + " Using Attribute Name:" + charName).append("\n\n");
      TreeSet<String> tss = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      tss.addAll(ls);
      for (String s : tss) {
        sb.append(' ').append(s).append('\n');
      }
      WebApp.log(sb.toString());
    }
    return ls;
  }

  /**
   * Get the full name of the user specified using the bound connection.
   *
   * @param bc The bound connection
   * @param distinguishedName The name of the user to read.
   * @return the full name of the specified bound object.
   */
  public String getFullName(final BoundConnection bc, String distinguishedName) {
    String fullName = bc.getDSAttribute(distinguishedName, propBag.getProperty("fullName"));
    return fullName;
  }

  /**
   * Get the email address of the distinguished name from the bound connection.
   *
   * @param bc Bound connection that can read the specified distinguished name.
   * @param distinguishedName The name of the user to read.
   * @return The full email address attribute as a string.
   */
  public String getEmailAddress(final BoundConnection bc, String distinguishedName) {
    return bc.getDSAttribute(distinguishedName, propBag.getProperty("emailAddress"));
  }

  /**
   * Fill in the full name and email address of the user from the directory,
   * using the lookup credentials.
   *
   * @param oldEntry The entry to update.
   * @return The entry back, but modified over here. Does <em>not</em> save the object.
   */
  public User initUserFromDirectory(final User oldEntry) {
    if (lookupCredentials == null) {
      throw new IllegalStateException(getClass().getName() + ".initUserFromDirectory(u="
          + oldEntry.toString() + ") Lookup Credentials not specified! Check LDAP configuration.");
    }
    String[] serverNames = setupLDAPServers(propBag.getProperty("ServerName", "localhost"),
        oldEntry == null ? null : oldEntry.getUserPreference(DEFAULT_SERVER_PREFNAME, null));
    BoundConnection bc = bindConnection(serverNames[0], lookupCredentials);
    if(bc.isBound()) {
      String fullName = this.getFullName(bc, oldEntry.user_name);
      if (fullName != null) {
        oldEntry.full_name = fullName;
      }
      String emailAddress = this.getEmailAddress(bc, oldEntry.user_name);
      if (emailAddress != null) {
        oldEntry.email_address = emailAddress;
      }
      bc.disconnect();
    }
    return oldEntry;
  }

  /**
   * Command line test.
   *
   * @param args Command line parameters for test. They are: <ol><li>
   * Configuration properties file.
   * </li><li>
   * ldap.properties file.
   * </li><li>
   * User ID.
   * </li><li>
   * Password for the test.
   * </li></ol>
   * @throws IOException in case the properties aren't readable.
   */
  public static void main(String[] args) throws IOException {
    if (args.length != 4) {
      System.out.println("Usage: AuthProviderLDAP configuration.properties ldap.properties userID Password");
    }
    else {
      WebApp.setPropertiesFile(new File(args[0]));
      WebApp.setProperty("AuthenticationProvider", "com.milator.cdaily.support.security.AuthProviderLDAP");
      propBag = new Properties(); // no servlet context here: ldap.properties is args[1]
      AuthProviderLDAP aldap = (AuthProviderLDAP) WebApp.getAuthenticationProvider();
      aldap.init(new FileInputStream(args[1]));
      aldap.setDebugMode(true);
      LoginResult lr = aldap.authenticateUser(args[2], args[3], CalServlet.getResourceBundle(Locale.ENGLISH), Locale.getDefault());
      System.out.println("Trying user ID=[" + args[2] + "]");
      System.out.println("authenticateUser() returned: " + lr + "\nAdditional info is: " + aldap.getFailureInformation());
      System.out.println("Full Name for " + args[2] + " is [" + aldap.getFullName(args[2]) + "]");
      System.out.println("Email Address for " + args[2] + "=[" + aldap.getEmailAddress(args[2]) + "]");
    }
  }

  /**
   * Not supported by this provider.
   *
   * @param userName User ID
   * @param password password for the ID
   * @return never returns.
   */
  @Override
  public boolean verifyPassword(String userName, String password) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Return the capabilities of this provider.
   */
  @Override
  public int getProviderFlags() {
    return 162;
  }
}
