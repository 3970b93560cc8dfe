/*
 * Wraps one Apache Directory network connection together with the credentials it binds as, and
 * answers user-to-DN and attribute queries over it. bind must succeed before getAttribute or
 * getAttributeSet can run, and before getDN searches the directory; until then getDN only
 * assembles a DN from the configured prefix and suffix. getDN resolves names through lookupUserDN,
 * which searches each configured context, and keeps the results in dnCache until passivate clears
 * it. setProperties has to be called before guessDN, lookupUserDN or search, which read prop
 * directly. lastException and additionalErrorInfo hold the latest failure so that toString can
 * report it.
 */
package com.milator.ldap;

import com.MilaTor.string.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.AliasDerefMode;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

/**
 * This class represents an authenticated, bound connection to the LDAP Directory Server.
 */
public class BoundConnectionImpl implements BoundConnection
{
	/**
	 * Set to null by disconnect, after which isBound reports false whatever the bound flag says.
	 */
	private LdapNetworkConnection lc;

	/**
	 * Most recent LDAP failure from bind, getAttributeSet or lookupUserDN; bind and lookupUserDN
	 * reset it to null at their start.
	 */
	protected Exception lastException;
	final protected Credentials credentials;
	/**
	 * Maps the name or DN given to getDN onto the DN found by lookupUserDN; only non-null results
	 * are stored, so a miss is searched again on each call.
	 */
	private Map<String, String> dnCache = new ConcurrentHashMap<>();
	/**
	 * Becomes true only after bind completes without an exception; disconnect sets it back to
	 * false.
	 */
	private boolean bound;
	private boolean debug;
	/**
	 * Configuration supplied through setProperties; null until that call is made.
	 */
	private Properties prop;
	/**
	 * Context text for the last failure; getAttributeSet and lookupUserDN set it, lookupUserDN
	 * clears it at its start, and toString shows it.
	 */
	private String additionalErrorInfo; // diagnostics

	private static final String SAMACCOUNTNAME = "SAMAccountName";
	private static final String UPN = "userPrincipalName";

	public BoundConnectionImpl(LdapNetworkConnection lc, Credentials credentials)
	{
		this.lc = lc;
		this.credentials = credentials;
	}

	public Credentials getCredentials()
	{
		return credentials;
	}

	/**
	 * Binds anonymously when credentials are null, otherwise as the credentials' user name and
	 * password, and returns at once if already bound. A failure is stored in lastException and
	 * rethrown, which leaves bound false.
	 */
	public void bind() throws LdapException
	{
		if (isBound())
		{
			return; // already connected.
		}
		lastException = null;
		LdapException ex = null;
		try
		{
			if (credentials == null)
			{
				lc.anonymousBind();
			}
			else
			{
				lc.bind(credentials.getUserName(), credentials.getPassword());
			}
		}
		catch (LdapException le)
		{
			// the failure is recorded in lastException and rethrown
			lastException = le;
			ex = le;
		}

		if (ex != null)
		{
			throw ex;
		}

		// Reached only when no exception was caught, so bound is never set after a failed bind.
		bound = true;
	}

	/**
	 * The pool calls this through passivateObject; only the DN cache is dropped, while the network
	 * connection stays open and bound.
	 */
	public void passivate()
	{
		dnCache.clear();
	}

	/**
	 * Checks the cache first. When bound, a miss runs a directory search and caches any non-null
	 * result. When not bound, the DN comes from guessDN and is not cached, so a later call made
	 * while bound will still search.
	 */
	public String getDN(String userNameOrDN)
	{
		String result = dnCache.get(userNameOrDN); // check the cache.
		if (result == null)
		{
			if (isBound())
			{
				result = lookupUserDN(userNameOrDN);
				if (result != null)
				{
					dnCache.put(userNameOrDN, result);
				}
			}
			else
			{
				// we aren't bound, so we guess the DN and don't cache it.
				result = guessDN(userNameOrDN);
			}
		}
		if (isDebugMode())
		{
			System.err.println("getDN(\"" + userNameOrDN + "\") returns " + result);
		}
		return result;
	}

	/**
	 * Wraps the trimmed name with the PrefixUserWith and SuffixUserWith properties unless it
	 * already starts or ends with them. For example, with prefix cn= and suffix ,dc=x, both bob
	 * and cn=bob give cn=bob,dc=x. The starts and ends checks look at the untrimmed input.
	 */
	private String guessDN(String in_UserNameOrDN)
	{
		final StringBuilder theDN = new StringBuilder(64);
		final String prefix = prop.getProperty("PrefixUserWith");
		if (prefix != null && !in_UserNameOrDN.startsWith(prefix))
		{
			theDN.append(prefix);
		}
		theDN.append(in_UserNameOrDN.trim());
		final String suffix = prop.getProperty("SuffixUserWith");
		if (suffix != null && !in_UserNameOrDN.endsWith(suffix))
		{
			theDN.append(suffix);
		}
		return theDN.toString();
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(1024);
		final LdapConnectionConfig con = lc.getConfig();

		sb.append("BoundConnection {").append("\r\nserverName: ").append(con.getLdapHost()).append(':')
				.append(con.getLdapPort()).append("\r\nsupportedVersion: " + con.getSupportedLdapVersion());

		if (credentials == null)
		{
			sb.append("\r\ncredentials=null");
		}
		else
		{
			// The password appears only as a run of asterisks of the same length, or as nothing
			// when it is null.
			sb.append("\r\nuserName: ").append(credentials.getUserName()).append("\r\npassword: ")
					.append(StringUtil.padr("", credentials.getPassword() == null ? 0 : credentials.getPassword().length(), '*'));
		}

		sb.append("\r\nLDAP Connection: ").append(lc);
		if (lc != null)
		{
			sb.append("\r\nLDAP Connection is").append(lc.isConnected() ? "" : " not").append(" connected.");
		}
		if (lastException != null)
		{
			sb.append("\r\nlastException: ").append(lastException.toString());
		}

		if (additionalErrorInfo != null)
		{
			sb.append("\r\nadditionalErrorInfo:" + " ").append(additionalErrorInfo);
		}
		sb.append("\r\n}\r\n");

		return sb.toString();
	}

	protected boolean isBound()
	{
		if (lc == null)
		{
			return false;
		}
		return bound;
	}

	/**
	 * Returns the first string value of the attribute. It returns null when the DN cannot be
	 * resolved, the entry or attribute is absent, or the lookup throws; exceptions are printed to
	 * stderr, not stored in lastException.
	 */
	public String getAttribute(final String in_DistinguishedName, final String in_AttributeName)
	{
		if (!isBound())
		{
			throw new IllegalStateException("getAttribute() when not bound!");
		}

		String result = null;
		String lookupDN = null;

		try
		{
			// An '=' after the first character marks the argument as a DN and it is used as is.
			// For example, cn=bob,dc=x goes straight to the lookup, while bob goes through getDN.
			lookupDN = in_DistinguishedName.indexOf('=') > 0 ? in_DistinguishedName : getDN(in_DistinguishedName);

			if (lookupDN != null)
			{
				final Entry entry = lc.lookup(lookupDN, in_AttributeName);
				if (isDebugMode())
				{
					System.err.println("getAttribute() entry=[" + entry + "]");

					if (entry != null)
					{
						Iterator<Value<?>> valIter;
						for (Attribute attr : entry.getAttributes())
						{
							System.err.println("\t" + attr.getId());

							for (valIter = attr.iterator(); valIter.hasNext();)
							{
								System.err.println("\t\t" + valIter.next().toString());
							}
						}
					}
				}

				if (entry != null)
				{
					final Attribute attr = entry.get(in_AttributeName);
					if (attr != null)
					{
						result = attr.getString();
					}
				}
			}
		}
		catch (LdapException ex)
		{
			ex.printStackTrace(System.err);
			System.err.flush();
		}
		if (isDebugMode())
		{
			System.err.println(
					"getAttribute(\"" + in_DistinguishedName + "\",\"" + in_AttributeName + "\") using lookupDN=" + lookupDN + " returns " + result);
		}
		return result;
	}

	/**
	 * Resolves the DN the same way as getAttribute but collects every value as a string into a
	 * set, so duplicate values collapse. An empty set means nothing was found or the lookup
	 * failed; a failure is also recorded in lastException and additionalErrorInfo.
	 */
	public Set<String> getAttributeSet(final String in_DistinguishedName, final String in_AttributeName)
	{
		if (!isBound())
		{
			throw new IllegalStateException("getAttributeSet() called when connection not bound!");
		}

		final Set<String> result = new HashSet<>();

		if (isDebugMode())
		{
			System.err.println("\tgetDSAttributeSet(\"" + in_DistinguishedName + "\",\"" + in_AttributeName + "\");\n");
		}

		String lookupDN = in_DistinguishedName.indexOf('=') > 0 ? in_DistinguishedName : getDN(in_DistinguishedName);

		try
		{
			if (lookupDN == null)
			{
				if (isDebugMode())
				{
					System.err.println("getAttributeSet(), LookupDN=null!");
				}
			}
			else
			{
				if (isDebugMode())
				{
					System.err.println("getAttributeSet() LookupDN=" + lookupDN);
				}

				final Entry entry = lc.lookup(lookupDN, in_AttributeName);

				if (entry != null)
				{
					Iterator<Value<?>> valIter;
					// The lookup names one attribute, but values from all attributes the server
					// returns are gathered.
					for (Attribute attr : entry.getAttributes())
					{
						for (valIter = attr.iterator(); valIter.hasNext();)
						{
							Value<?> v = valIter.next();
							result.add(v.toString());
						}
					}
				}
			}
		}
		catch (LdapException ex)
		{
			additionalErrorInfo = "Exception Occurred reading Attribute Set " + in_AttributeName + " for Distinguished Name=[" + lookupDN + "]";
			System.err.println(additionalErrorInfo);
			this.lastException = ex;
			ex.printStackTrace(System.err);
		}
		return result;
	}

	private String getServerName()
	{
		return lc.getConfig().getLdapHost();
	}

	/**
	 * Builds a filter from searchField (default userPrincipalName) and the prefixed and suffixed
	 * name, then searches each context in turn. It stops at the first context where the match
	 * count is exactly one. Returns null if no context gets there; more than one match is reported
	 * on stderr.
	 */
	public String lookupUserDN(String in_UserID)
	{
		lastException = null;
		additionalErrorInfo = null;
		int resultCount = 0;
		String result = null;

		final String searchField = prop.getProperty("searchField", UPN);
		String userNameWithPrefixSuffix = guessDN(in_UserID);
		final String delim = prop.getProperty("ContextDelimiter", ";");
		// For SAMAccountName searches, a name containing a backslash after its first character
		// keeps only the text after the first backslash, e.g. CORP\bob becomes bob.
		if (SAMACCOUNTNAME.equalsIgnoreCase(searchField) && userNameWithPrefixSuffix.indexOf('\\') > 0)
		{
			userNameWithPrefixSuffix = userNameWithPrefixSuffix.substring(userNameWithPrefixSuffix.indexOf('\\') + 1);
		}

		// A server-specific key, host name plus .DefaultContext, takes precedence over plain
		// DefaultContext. The value is split on ContextDelimiter (default ;), so ou=a;ou=b yields
		// two search bases, and an empty value yields one empty base.
		final String[] contextList = prop.getProperty(getServerName() + "." + LDAPConnectionFactoryImpl.DEFAULT_CONTEXT,
				prop.getProperty(LDAPConnectionFactoryImpl.DEFAULT_CONTEXT, "")).split(delim);

		// escape filter special characters in the user supplied value
		userNameWithPrefixSuffix = FilterEncoder.encodeFilterValue(userNameWithPrefixSuffix);
		// With an empty searchField, the encoded name itself becomes the body of the filter.
		if (searchField.length() > 0)
		{
			userNameWithPrefixSuffix = searchField + '=' + userNameWithPrefixSuffix;
		}
		// For example, searchField userPrincipalName and name bob@x give the filter
		// (userPrincipalName=bob@x).
		final String fullName = '(' + userNameWithPrefixSuffix + ')';

		for (String context : contextList)
		{
			if (isDebugMode())
			{
				System.err.println("Default Context= [" + context + "] Search Filter=[" + fullName + "]");
			}
			SearchCursor searchResults = null;
			try
			{
				// Build a new Search Request
				final SearchRequest searchRequest = new SearchRequestImpl();
				searchRequest.setBase(new Dn(context));
				searchRequest.setTimeLimit(Integer.MAX_VALUE);
				searchRequest.setFilter(fullName);
				// Only the entry's DN is used from the results, so a single attribute is
				// requested.
				searchRequest.addAttributes("distinguishedName");
				searchRequest.setScope(SearchScope.SUBTREE);
				searchRequest.setDerefAliases(AliasDerefMode.DEREF_ALWAYS);
				// Perform the search.
				searchResults = lc.search(searchRequest);

				// Loop on entries
				for (Response response1 : searchResults)
				{
					if (response1 instanceof SearchResultEntry)
					{
						Entry entry = ((SearchResultEntry) response1).getEntry();
						// The variable now holds the last matched DN; it becomes the result only
						// when the count is exactly one.
						userNameWithPrefixSuffix = entry.getDn().toString();
						resultCount++;
					}
				}
			}
			catch (LdapException ldapEx)
			{
				// A failing context is recorded, and the loop still goes on to the next context.
				lastException = ldapEx;
				additionalErrorInfo = ldapEx.toString();
				ldapEx.printStackTrace(System.err);
			}
			finally
			{
				if (searchResults != null)
				{
					try
					{
						searchResults.close();
					}
					catch (Exception cursorCloseException)
					{
						// ignore
					}
				}
			}

			switch (resultCount)
			{
				case 0:
				{
					if (isDebugMode())
					{
						System.err.println("Didn't find the user!");
					}
					break;
				}
				case 1:
				{
					result = userNameWithPrefixSuffix;
					break;
				}
				default:
				{
					System.err.println(getClass().getName() + ".lookupDN() Query for User ID: " + in_UserID + " returned more than one entry!");
					break;
				}
			}
			if (result != null)
			{
				break;
			}
		}

		return result;
	}

	/**
	 * When no attributes are given, requests distinguishedName, objectClass and mail.
	 */
	public Entry getEntry(String distinguishedName, String... attributes) throws LdapException
	{
		if (attributes.length == 0)
		{
			attributes = new String[] { "distinguishedName", "objectClass", "mail" };
		}
		return lc.lookup(distinguishedName, attributes);
	}

	/**
	 * Get a Collection of LDAPEntry entries under a given DistinguishedName.
	 * 
	 * @param dn
	 *            The DN of the entry to enumerate the sub entries for. Must not be null.
	 * @param attributes
	 *            The attributes to return with the LDAPEntry.
	 */
	public Collection<Entry> search(final String dn, String... attributes) throws LdapException
	{
		// Lists the immediate children of dn using a match-all objectclass filter. The default
		// attributes include the emailAddress property, falling back to mail when it is unset.
		if (attributes.length == 0)
		{
			attributes = new String[] { "distinguishedName", "objectClass", "name", prop.getProperty("emailAddress", "mail") };
		}

		final Collection<Entry> results = new ArrayList<>();
		SearchRequest searchRequest;
		// Build a new Search Request
		searchRequest = new SearchRequestImpl();
		searchRequest.setBase(new Dn(dn));
		searchRequest.setTimeLimit(Integer.MAX_VALUE);
		searchRequest.setFilter("(objectclass=*)");
		searchRequest.addAttributes(attributes);
		// ONELEVEL leaves out both the base entry itself and any deeper descendants.
		searchRequest.setScope(SearchScope.ONELEVEL);
		searchRequest.setDerefAliases(AliasDerefMode.DEREF_ALWAYS);

		// Perform the search.
		SearchCursor searchResults = lc.search(searchRequest);

		if (isDebugMode())
		{
			System.err.print("search(\"" + dn + "\"");
			for (String s : attributes)
			{
				System.err.print(",\"" + s + "\"");
			}
			System.err.println(");");
		}

		// Loop on entries
		for (Response response1 : searchResults)
		{
			if (response1 instanceof SearchResultEntry)
			{
				Entry entry = ((SearchResultEntry) response1).getEntry();
				results.add(entry);
			}
		}

		try
		{
			searchResults.close();
		}
		catch (IOException e)
		{
			e.printStackTrace(System.err);
		}

		return results;
	}

	public void setDebugMode(boolean flag)
	{
		this.debug = flag;
	}

	public boolean isDebugMode()
	{
		return debug;
	}

	/**
	 * Stores the given object as is; guessDN, lookupUserDN and search read it directly.
	 */
	public void setProperties(Properties prop)
	{
		this.prop = prop;
	}

	/**
	 * Closes the network connection, ignoring any close error, then sets lc to null so isBound
	 * reports false; the credentials are kept.
	 */
	public void disconnect()
	{
		try
		{
			lc.close();
		}
		catch (IOException ignore)
		{
		}
		bound = false;
		lc = null;
	}
}
