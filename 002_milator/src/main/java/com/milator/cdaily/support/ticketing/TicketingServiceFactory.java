/*
 * Builds ticketing service objects from a JSON descriptor on the classpath, laying secrets from a
 * separate file over each service's configuration. setSecrets loads the secrets into a static
 * field. Each lookup rereads the descriptor, finds the entry by name, copies that service's
 * secrets into its configuration and instantiates the named class through a constructor taking the
 * JSON entry. Account lookups choose the service from the _Type field of the account's auth data
 * and attach the account, and one of them keeps only services usable for a given operation.
 */
package com.milator.cdaily.support.ticketing;

import com.MilaTor.io.CommentRemovingReader;
import com.milator.cdaily.business.TicketingAccount;
import com.milator.cdaily.support.WebApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingServiceFactory
{
	/**
	 * The parsed secrets file, keyed by service name; while it is null no secrets are applied.
	 */
	private static JSONObject secrets;
	
	/**
	 * Reads the file through CommentRemovingReader and parses it; on an IOException the error is
	 * printed and any earlier secrets stay in place.
	 */
	public static void setSecrets(String path)
	{
		// get the secrets...
		InputStream in = null;
		try
		{	
			in = new FileInputStream(path);
			CommentRemovingReader cmr = new CommentRemovingReader(in);
			String content = cmr.readAll();
			cmr.close();
			in.close();
			
			secrets = new JSONObject(content);
		}
		catch (IOException e)
		{
			System.out.println(e);
		}
		finally
		{
			if (in != null)
			{
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Parses the descriptor anew on every call, so each service object gets its own configuration
	 * object; returns null when reading fails.
	 */
	protected static JSONObject getServicesDescriptor()
	{
		JSONObject services = null;
		InputStream in = null;
		CommentRemovingReader rdr = null;
		try
		{
			in = TicketingServiceFactory.class.getResourceAsStream("/resources/TicketingServices.json");
			rdr = new CommentRemovingReader(in);
			String buffer = rdr.readAll();
			
			services = new JSONObject(buffer);
		}
		catch (IOException e)
		{
			WebApp.log("Retrieving Ticketing Service Descriptor!", e);
		}
		finally
		{
			if (rdr != null)
			{
				try {
					rdr.close();
				} catch (IOException e) {
				}			
			}
			
			if (in != null)
			{
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		return services;
	}
	
	/**
	 * Returns the proxy_url value from the descriptor.
	 */
	public static String getProxyURL()
	{
		JSONObject obj = getServicesDescriptor();
		
		return obj.getString("proxy_url");
	}
	
	public static AbstractTicketingService getService(String strServiceName)
	{
		return getServiceByName(strServiceName, getServicesDescriptor());
	}
	
	/**
	 * Returns null when no entry has the given name or when building the service throws; in the
	 * second case only the service name is logged.
	 */
	private static AbstractTicketingService getServiceByName(String strServiceName, JSONObject objServices)
	{
		JSONObject objServiceConfig = null;
		JSONArray lstServices = objServices.getJSONArray("services");
		for (int i = 0; i < lstServices.length(); i++)
		{
			JSONObject objService = lstServices.getJSONObject(i);
			
			if (strServiceName.equals(objService.getString("name")))
			{
				objServiceConfig  = objService;
				break;
			}
		}
		
		if (objServiceConfig == null)
			return null;
			
		// create the object to return...
		AbstractTicketingService service = null;
		try
		{
			JSONObject objConfig = objServiceConfig.getJSONObject("configuration");
			
			// A secret value replaces the descriptor value that has the same key, so the
			// constructor sees client_id, client_secret and similar values in one configuration
			// object.
			if (secrets != null && secrets.has(strServiceName))
			{
				JSONObject objSecrets = secrets.getJSONObject(strServiceName);
				
				for (Iterator<String> i = objSecrets.keys(); i.hasNext();)
				{
					String key = i.next();
					
					objConfig.put(key, objSecrets.get(key));
				}
			}	
			
			Class<?> theClass = Class.forName(objConfig.getString("class"));
			
			// The constructor receives the whole service entry, whose configuration now carries
			// the secrets.
			service = (AbstractTicketingService) theClass.getConstructor(new Class[]{JSONObject.class}).
					                                newInstance(new Object[]{objServiceConfig});
		}
		catch (Exception e)
		{
			WebApp.log("Instantiating service: " + objServiceConfig.getString("name"));
		}
		
		return service;		
	}
	
	/**
	 * Gets a list of the {@link AbstractTicketingService} instances for all services
     * in the services descriptor.
     * 
     * @return the list of services.
     */
	public static List<AbstractTicketingService> getServices()
	{
		List<AbstractTicketingService> services = new ArrayList<AbstractTicketingService>();
		
		JSONObject objServices = getServicesDescriptor();
		JSONArray lstServices = objServices.getJSONArray("services");
		for (int i = 0; i < lstServices.length(); i++)
		{
			JSONObject objService = lstServices.getJSONObject(i);
			// An entry whose service cannot be built adds null to the list.
			services.add(getServiceByName(objService.getString("name"), objServices));
		}
		
		return services;
	}
	
	/**
	 * Gets the {@link AbstractTicketingService} instance for a specific {@link TicketingAccount}.
	 * @param ta the account to use.  must be non-null.
	 * @return the service for the account.
	 * @throws IllegalStateException if the account has no service or the service is not available.
	 */
	public static AbstractTicketingService getService(TicketingAccount ta)
	{
		if (ta.auth_data == null)
			throw new IllegalStateException("The account does not identify a service.");
		
		JSONObject objAuth = ta.getAuthData();
		if (!objAuth.has("_Type"))
			throw new IllegalStateException("The account does not have a type associated with it.");
		
		AbstractTicketingService ts = getServiceByName(objAuth.getString("_Type"), getServicesDescriptor());
		if (ts == null)
		{
			System.out.println("objAuth._Type=" + objAuth.optString("_Type", "null"));
			throw new IllegalStateException("The Ticketing Service Associated with The Account (" + 
					                        objAuth.optString("_Type", "null") + ") is not available!");
		}

		// The returned service is bound to this account's data.
		ts.setAccountData(ta);
		
		return ts;
	}
	
	/**
	 * Gets a list of {@link AbstractTicketingService} that support a particular
	 * {@link AbstractTicketingService.TicketingOperation} by the system.
	 * @param op the operation to retrieve from the service.
	 * @return a possibly empty list.
	 */
	public static List<AbstractTicketingService> getServicesSupportingOperation
		(AbstractTicketingService.TicketingOperation op)
	{
		List<TicketingAccount> lstAccounts = TicketingAccount.getItems();
		List<AbstractTicketingService> lstResult = new ArrayList<AbstractTicketingService>();
		// An account whose service cannot be resolved is logged and skipped instead of failing the
		// whole list.
		for (TicketingAccount ta : lstAccounts)
		{
			try
			{
				AbstractTicketingService ts = getService(ta);
					
				// if the account is authorized, then allow it to be used.
				if (Boolean.TRUE.equals(ts.isAuthenticated()) || 
					!ts.isAuthRequired(op))
				{
					// A service is kept when it is authenticated or when the operation needs no
					// authentication.
					lstResult.add(ts);
				}
			}
			catch (Exception e)
			{
				System.out.println("Exception on acct:" + ta.account_id + " Name: " + ta.account_name + " Exception: " + e.toString());
				e.printStackTrace(System.out);
			}
		}
		return lstResult;
	}
}
