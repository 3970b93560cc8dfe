package com.milator.facebook;

import com.MilaTor.string.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <h1>FacebookApp - general info about our Facebook Application</h1>
 * 
 * <p>This object is a polymorph of sorts for all Facebook modules.</p>
 * 
 * <p>This should detect some sort of app file with information about our
 * local app initialized and return values about that app.</p>
 * 
 *
 */
public class FacebookApp
{
	public static final int ACCOUNT_REQUIRED_PERMISSIONS = 1;
	public static final int ACCOUNT_OPTIONAL_PERMISSIONS = 2;
	public static final int PAGE_REQUIRED_PERMISSIONS = 4;
	public static final int PAGE_OPTIONAL_PERMISSIONS = 8;
	public static final int ACCOUNT_ALL_PERMISSIONS = 3;
	public static final int PAGE_ALL_PERMISSIONS = 12;
	public static final int ALL_PERMISSIONS = 15;
	public static final String APP_PROPERTY_FILE_NAME="/WEB-INF/FacebookApp.properties";
	
	private static FacebookApp app= null;
	
	private Properties props= null;
	
	/**
	 * Constructor for when running off live directory; we just
	 * copy in the Appid and hope for the best =P
	 * @param appid
	 */
	private FacebookApp(String appid)
	{
		props= new Properties();
		props.put("ID", appid);
	}
	
	private FacebookApp(Properties properties)
	{
		props= properties;
	}
	
	/**
	 * initialize - Initialize this object using the properties located
	 * in the givent file. Note that no error checking happens here. Once
	 * the properties have been loaded, the file is ignored.
	 * @param propFile
	 */
	public static void initialize(File propFile)
	{
		Properties props= new Properties();
		
		try
		{
			InputStream is= new FileInputStream(propFile);
			props.load(is);
			is.close();
		}
		catch(IOException ioe)
		{
			System.out.println(ioe.toString());
		}
		
		synchronized(FacebookApp.class)
		{
			app= new FacebookApp(props);
		}
	}
	
	/**
	 * fetch the app ID for use with making requests...
	 * @return
	 */
	public String getAppID()
	{
		return props.getProperty("ID");
	}
	
	/**
	 * fetch the app secret for use with making requests...
	 * @return
	 */
	public String getAppSecret()
	{
		return props.getProperty("Secret");
	}
	
	/**
	 * get the base of our proxy URL... make sure you add a "/" the end!
	 * @return
	 */
	public String getProxyBase()
	{
		return props.getProperty("ProxyBase", "https://proxy.example/hostmgr/facebook/");
	}

	public String getProperty(String key, String defValue)
	{
		return props.getProperty(key, defValue);
	}

	/**
	 * fetch the instance of our application object. If it has not been initialized,
	 * a default AppID is used.
	 * @return
	 */
	public static FacebookApp getInstance()
	{
		synchronized(FacebookApp.class)
		{
			if(app==null)
			{
					app= new FacebookApp("YOUR_FACEBOOK_APP_ID");				
			}
		}
		
		return app;
	}
	
	/**
	 * getPermissionSet
	 * 
	 * given the searchBits, go thru the apps set of permissions and return
	 * any that match the search bits... ie: only those that interest
	 * this caller at this time...these are separated by commas, so that's
	 * a valid property for the Facebook API's.
	 * 
	 * @param searchBits
	 * @return
	 */
	public String getPermissionSet(int searchBits)
	{
		int searches[]=
		{
			FacebookApp.ACCOUNT_REQUIRED_PERMISSIONS, FacebookApp.ACCOUNT_OPTIONAL_PERMISSIONS,
			FacebookApp.PAGE_REQUIRED_PERMISSIONS, FacebookApp.PAGE_OPTIONAL_PERMISSIONS
		};

		String names[]=
		{
			"UserRequiredPermissions", "UserOptionalPermissions", "PageRequiredPermissions",
			"PageOptionalPermissions"
		};
		
		StringBuilder retval= new StringBuilder(128);
		
		for(int s=0; s<searches.length; s++)
		{
			if((searchBits&searches[s])==searches[s])
			{
				String session= props.getProperty(names[s]);
				
				if(!StringUtil.isEmpty(session))
					retval.append(',').append(session);
			}
		}
		
		if(retval.length()>0) // if we had anything... we need to get rid of the first ","
			return retval.toString().substring(1);
		
		return null;
	}
}
