package com.MilaTor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

/**
* This class can be used to merge two resource bundles.
* <P>
* This class allows you to simply merge two resource bundles together. The
* contents from the provided override bundle will override any conflicting
* properties from the base bundle.
* <P>
* The locale of the new bundle will be the locale of the base bundle.
* <P>
* The merging of the resource bundles occurs at the time of creation of this
* instance and is a static snapshot. It will not be rebuilt with if changes to
* the bundles occur.
* <P>
* Also note that the final, merged bundle will be in memory - it will not be a
* file on disk.
* <P>
* Also note that this class is not a singleton.
*/
public class MergedResourceBundle extends PropertyResourceBundle {
	private Locale lc;

	/**
	* This constructor takes a base and overridden bundle and merges them
	* together. Any properties in the new, resulting bundle, can be overridden
	* by the second, provided bundle.
	* <P>
	* The resulting bundle has the locale found on the <I>bundle</I>
	* parameter.
	* <P>
	* The properties in the resulting bundle that overrode values from the
	* base bundle can also use variables and get values from the base
	* resource bundle.
	* <P>
	* These variables and be specified using <B>${</B><I>BUNDLE_NAME</I><B>}</B>,
	* where <I>BUNDLE_NAME</I> is the name of the key provided in <I>bundle</I>
	* whos value should be inserted as the variable value.
	* <P>
	* For example:<BR>
	* The base bundle contains the following properties:<BR>
	* <UL>
	* <LI>username = nobody
	* <LI>password = secret
	* </UL>
	* <P>
	* The overridden bundle contains the following properties:<BR>
	* <UL>
	* <LI>password = secret123
	* <LI>credential = ${username}/${password}
	* <LI>longreference = username user (${username})
	* </UL>
	* <P>
	* The resulting, merged bundle will have:<BR>
	* <UL>
	* <LI>username = nobody
	* <LI>password = secret123 (this is overridden by the override bundle)
	* <LI>credential = nobody/secret (substitutes username and password values
	* <LI>longreference = username user (nobody)
	* </UL>
	*
	* @param bundle The base bundle that values will be merged into.
	* @param bundleOverride The bundle that contains overriding properties. Any
	*	conflicting properties in <I>bundle</I> will use the values from this
	*	bundle in the new, merged bundle.
	* @exception IOException Thrown only if there is a problem creating the
	*	resource bundle.
	*/
	public MergedResourceBundle(ResourceBundle bundle,
			ResourceBundle bundleOverride)
			throws IOException {

		super(mergeBundlesWithSubstitutions(bundle, bundleOverride));
		this.lc=bundle.getLocale();
	}
	/**
	* This is an override of a base class method so that I can return the
	* appropriate locale.
	*/
	public Locale getLocale() { return lc; }

	/**
	* This method merges resource bundles into a single properties object.
	* @param bundle1 The first (base) bundle.
	* @param bundle2 The second (override) bundle.
	* @return Return a stream that can be read from as the properties object.
	*/
	private static InputStream mergeBundlesWithSubstitutions(ResourceBundle bundle1, ResourceBundle bundle2) {
		Set setKeys=bundle1.keySet();
		Properties localProps=new Properties();

		for(Object oKey: setKeys) {
			localProps.put(oKey, bundle1.getString((String)oKey));
		}
		setKeys=bundle2.keySet();
		for(Object oKey: setKeys) {
			localProps.put(oKey, makeSubs(bundle2.getString((String)oKey), bundle1));
		}

		ByteArrayInputStream bis=null;
		try {
			ByteArrayOutputStream outBytes=new ByteArrayOutputStream(65536);
			localProps.store(outBytes, null);
			localProps.clear();

			byte[] propBytes=outBytes.toByteArray();
			outBytes.close();

			bis=new ByteArrayInputStream(propBytes);
		} catch(IOException ioe) { ioe.printStackTrace(System.err); }

		return bis;
	}

	/**
	* This method scans a property value for bundle subsstitiution variables and
	* substitutes the actual values of the variables.
	* <P>
	* Variables are denoated using <B>${</B><I>property_key</I><B>}</B> where
	* <I>property_key</I> is the property key name in the bundle that was
	* passed in.
	*
	* @param value The property value to make substitutions in.
	* @param bundle The resource bundle a variable key will be looked up. It is
	*	assumed that all keys used in the variable have been defined before
	*	getting to this method.
	* @return Returns the property value string with all substitutions made. If
	*	no substitutions needed to be made, the value is just returned as
	*	passed.
	*/
	private static String makeSubs(String value,  ResourceBundle bundle) {
		StringBuilder sbNewVal=new StringBuilder(64);
		StringBuilder sbKey=new StringBuilder(32);
		char[] cPropChars=value.toCharArray();

		char cur='\0';
		char last_cur='\0';
		boolean bInKey=false;
		for(int iCharIndex=0;iCharIndex<cPropChars.length;iCharIndex++) {
			last_cur=cur;
			cur=cPropChars[iCharIndex];

			switch(cur) {
				case '$':	// No output yet. Only in the state machine
				break;
				case '{':
					if(last_cur=='$') {
						bInKey=true;
						sbKey.setLength(0);
					} else {
						sbNewVal.append(cur);
					}
				break;
				case '}':
					if(bInKey) {
						bInKey=false;
						sbNewVal.append(bundle.getString(sbKey.toString()));
					}
				break;
				default:
					if(last_cur=='$') {
						sbNewVal.append(last_cur).append(cur);
					} else {
						if(bInKey) { sbKey.append(cur); }
						else { sbNewVal.append(cur); }
					}
				break;
			}
		}

		return sbNewVal.toString();
	}
}
