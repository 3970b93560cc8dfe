package com.MilaTor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
* This class is used by code that access JNDI repositories to load Propert files
* as Properties.
*/
public class PropertiesFactory implements ObjectFactory {
	private static final boolean DEBUG=false;

	public PropertiesFactory() {}

	/**
	* Gets an instance of a Properties object by loading the properties file.
	* The path to the properties file is stored as a Reference addresses. Each
	* element to the enumeration is checked for its attributes. If the type is
	* "file", then it is assumed that the address on the reference address is a
	* fully qualified file path.
	*	Returns Properties loaded from a properties file stored in the Reference
	*	data. If more than one "file" address reference is found, then the last
	*	one loaded takes precedence for that key. The last entry is not smart
	*	and simply overwrites any keys that are already loaded.
	*/
	public Object getObjectInstance(Object refObj, Name name,
			Context nameCtx, Hashtable env)
			throws NamingException {

		Properties loaded=new Properties();

		Reference ref=(Reference)refObj;
		for(Enumeration options=ref.getAll(); options.hasMoreElements();) {
			RefAddr addr=(RefAddr)options.nextElement();
			if(addr.getType().equals("file")) {
				String propfile=(String)addr.getContent();
				InputStream in=null;
				try {
					in=new FileInputStream(propfile);
					loaded.load(in);
				} catch(IOException e) {
					System.err.println("Error loading properties file: " + propfile + " Exception =" + e);
				} finally {
					if(in!=null) {
						try { in.close(); } catch(IOException e2) { }
					}
				}
			}
		}
		return loaded;
	}
}
