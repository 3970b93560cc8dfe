package com.MilaTor.net;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

//==================================================================================================================
/**
 * simple wrapper for DNS query 
 * 
 */
public class DNSQuery implements AutoCloseable
{
	/**
	 * DNS Options
	 */
public enum DNSOption 
	{
	AUTHORITATIVE,
	PROVIDER,
	RECURSION,
	RETRIES,
	RETURNFIRST,
	TIMEOUT
	}

private DirContext ctx;
private boolean returnFirst;
private Hashtable env = new Hashtable();
public DNSQuery()
	{
	super();
	env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
	}
private void storeResult(Map<String, List<String>> result, String type, String nextValue)
	{
	List<String> list = result.get(type);
	if (list == null)
		{
		list = new ArrayList<>();
		result.put(type, list);
		}
	list.add(nextValue);
	}
/**
 * Sets the value for the DNS option <b>option</b> to <b>value</b>.
 * Returns this DNSQuery instance for method chaining.
 * @param option services option type
 * @param value option's value
 * @return this DNSQuery instance
 */
public DNSQuery setOption(DNSOption option, Object value)
	{
	switch (option)
		{
		/* Specifies the authority mode for JNDI operations. 
		 * Set to Boolean.TRUE to make authoritative requests. 
		 * Note the JNDI service provider does not check 
		 * that the result is authoritative */
		case AUTHORITATIVE:
			env.put("java.naming.authoritative", value.toString());
		break;
		case PROVIDER:
			env.put(Context.PROVIDER_URL, value);
		break;
		/* Specifies the recursion mode for JNDI operations. 
		 * Set to Boolean.TRUE to specify recursion */
		case RECURSION:
			String recursionOption = "com.sun.jndi.dns.recursion";
			env.put(recursionOption, value.toString());
		break;
		case RETRIES:
			/* Specifies the maximum number of retry attempts to query a specific name server. */
			env.put("com.sun.jndi.dns.timeout.retries", value.toString());
		break;
		case RETURNFIRST:
			returnFirst = Boolean.valueOf(value.toString());
		break;
		case TIMEOUT:
			/* Specifies the initial value of a timeout used when sending UDP packets 
			 * to a specific name server.
			 * The timeout value increases exponentially with each retry */
			env.put("com.sun.jndi.dns.timeout.initial", value.toString());
		break;
		}
	return this;
	}

public Map<String, List<String>> query(String name, String... queryTypes) throws NamingException, NameNotFoundException
	{
	if (ctx == null)
		{
		try {
 			ctx = new InitialDirContext(env); 
			}
		catch (NamingException e)
			{
			ctx = null;
			this.setOption(DNSOption.PROVIDER, "dns:");
			}
		if (ctx == null)
			{ ctx = new InitialDirContext(env); }
		}
	Map<String, List<String>> renderResult = new TreeMap<>();
	if (queryTypes.length == 0)
		{ queryTypes = new String[] { "A" }; } 
	for (String type : queryTypes)
		{
		try
			{
			Attributes attributes = ctx.getAttributes(name, new String[]{ type });
			if (attributes != null)
				{
				NamingEnumeration i = attributes.getAll();
				while (i.hasMore())
					{
					Attribute attr = (Attribute) i.next();
					NamingEnumeration j = attr.getAll();                
					while (j.hasMore())
						{
						storeResult(renderResult, attr.getID(), j.next().toString());
						}
					}
				}
			}
		catch (NameNotFoundException e)
			{
			// an unknown name ends the query
			throw e;
			}
		catch (NamingException e)
			{ e.printStackTrace(System.err); }
		if (returnFirst && !renderResult.isEmpty())
			{ break; }
		}
	return renderResult;
	}
public void close()
	{
	try {
		if (ctx != null)
			{ ctx.close(); }
		}
	catch (NamingException e)
		{ }
	finally
		{ ctx = null; }
	}
public void finalize() throws Throwable 
	{
	super.finalize();
	if (ctx != null)
		{
		close();
		System.err.println(this.getClass().getName() + ".finalize() - close() not called!");
		}
	}
public static void main(String[] args) throws NamingException, Throwable
	{
	DNSQuery query = new DNSQuery();
	String[] queryTypes = new String[args.length - 1];
	System.arraycopy(args, 1, queryTypes, 0, args.length - 1);  
	Map<String, List<String>> results = query.query(args[0], queryTypes); 
	for (Map.Entry<String, List<String>> entry : results.entrySet())
		{
		System.out.println(entry.getKey());
		for (String result : entry.getValue())
			{ System.out.println("\t" + result); }
		}
	query.close();
	}
}
//==================================================================================================================
//eof
