package com.milator.ldap;

import java.util.Collection;
import java.util.Set;

import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;

public interface BoundConnection
{
	/**
	 * Disconnect this connection, this does close the connection but does not clear the credentials.
	 */
	public void disconnect();

	public String getAttribute(String dnOrUserName, String attributeName);

	public Set<String> getAttributeSet(String dnOrUserName, String attributeName);

	public Credentials getCredentials();

	public String getDN(String userName);

	/**
	 * Get the LDAPEntry for a known distinguishedName.
	 * 
	 * @param distinguishedName
	 *            The DN of the entry to get.
	 * @param attributes
	 *            The attributes to return with the LDAPEntry.
	 * @return LdapEntry object for the DN.
	 */
	public Entry getEntry(String distinguishedName, String... attributes) throws LdapException;

	/**
	 * Lookup the User's distinguished Name in LDAP.
	 *
	 * @param in_UserID
	 *            The user ID.
	 */
	public String lookupUserDN(String in_UserID);

	/**
	 * "Passivate" this connection so it may be reused. This does clear out the DNCache.
	 */
	public void passivate();

	/**
	 * Get a Collection of LDAPEntry entries under a given DistinguishedName.
	 * 
	 * @param distinguishedName
	 *            The DN of the entry to enumerate the sub entries for. Must not be null.
	 * @param in_Attributes
	 *            The attributes to return with the LDAPEntry.
	 * @return Collection of LDAPEntries.
	 */
	public Collection<Entry> search(String distinguishedName, String... in_Attributes) throws LdapException;
}
