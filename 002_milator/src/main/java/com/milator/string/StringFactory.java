package com.MilaTor.string;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class StringFactory implements ObjectFactory {
	private static final boolean DEBUG=false;

	/* (non-Javadoc)
	 * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable)
	 */
	public Object getObjectInstance(Object obj, Name name,
			Context nameCtx, Hashtable environment) throws NamingException {

		//the object is expected to be a reference carrying a "value" address
		Reference cObj=(Reference)obj;

		Enumeration en=cObj.getAll();

		while (en.hasMoreElements())
		{
			RefAddr addr=(RefAddr)en.nextElement();

			if ("value".equals(addr.getType()))
			{
				return ((String)addr.getContent());
			}
		}

		return null;
	}
}
