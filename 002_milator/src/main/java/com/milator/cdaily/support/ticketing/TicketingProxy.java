/*
 * Relays browser requests to external ticketing services and runs an OAuth sign-in for them. A
 * POST with initiateOAuth creates a random state, stores the caller's redirect address and service
 * under it in a map kept on the servlet context, and returns the provider's authorization URL as
 * JSON. The provider later sends a GET carrying that state and a code, which is traded for an
 * access token and passed back by redirect. Other verified POSTs are forwarded by service name:
 * EventBrite calls are fetched page by page, merged into one JSON object and given organizer and
 * venue details, while BrownPaperTicket calls are streamed through unchanged.
 */
package com.milator.cdaily.support.ticketing;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.support.WebApp;
import com.milator.facebook.SocialMediaProxyServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingProxy extends SocialMediaProxyServlet
{
    /**
     * When true, request URIs, methods and connection state are printed to standard output.
     */
    private static final boolean DEBUG = false;	
	
	/**
	 * A pending OAuth sign-in, held between initiateOauthRequest and the provider's callback and
	 * keyed by its state string.
	 */
	private static class AuthSaveData
	{
		public String redirectURI;
		public String service;
		/**
		 * Creation time in milliseconds, set in the constructor.
		 */
		public long timestamp;
		
		public AuthSaveData(String redirectURI, String service)
		{
			this.redirectURI = redirectURI;
			this.service = service;
			this.timestamp = System.currentTimeMillis();	
		}
	}

	@Override
	public void init() throws ServletException
	{
		// the services' secrets (client_id, client_secret, developer_id...), laid over their configuration
		TicketingServiceFactory.setSecrets(getServletContext().getRealPath("/WEB-INF/TicketingSecrets.json"));
	}
	
	/**
	 * Returns the state-to-AuthSaveData map that all requests share through the servlet context
	 * attribute TicketProxyTokenMap, creating it on first use.
	 */
	protected Map<String, AuthSaveData> getKeyMap()
	{
        ServletContext app = getServletContext();
        
        // The map itself is also wrapped as synchronized, because the puts, gets and removes done
        // later happen outside this lock.
        synchronized(app)
        {
        	// This get/create could run in parallel.  thus the synchronization on the
        	// servlet context.
        	@SuppressWarnings("unchecked")
			Map<String, AuthSaveData> map = (Map<String, AuthSaveData>) app.getAttribute("TicketProxyTokenMap");
        	if (map == null)
        	{
        		map = Collections.synchronizedMap(new HashMap<String, AuthSaveData>());
        		app.setAttribute("TicketProxyTokenMap", map);
        	}
        
        	return map;
        }
	}
		
	/**
	 * Starts an OAuth sign-in from the _service and _my_redirect_uri parameters and writes a JSON
	 * object whose redirect_uri is where the browser should go next.
	 */
	private void initiateOauthRequest(HttpServletRequest request, HttpServletResponse response)
		throws IOException
	{
		// create a random state string and save in the object list with the redirectURI
		// so we can pick it up when the request completes and go back to the caller.
		String state = StringUtil.convertToHex(WebApp.getRandomBytes(new byte[20]));
		// The 20 random bytes become a 40-character hex state, and the same value comes back as
		// the state parameter that doGet uses to find this entry.
		AuthSaveData save = new AuthSaveData(request.getParameter("_my_redirect_uri"), request.getParameter("_service"));
		
		// get the configuration for the service...
		JSONObject objConfig = TicketingServiceFactory.getService(save.service).getConfiguration();
		
		StringBuilder sbRedirect = new StringBuilder(256);
		// auth_redirect is expected to already hold a query string, because the fields below are
		// appended with a leading ampersand.
		sbRedirect.append(objConfig.getString("auth_redirect"));
		
		// Only EventBrite adds client_id and state; for any other service name the bare
		// auth_redirect is returned and the stored state is never sent to the provider.
		switch (save.service)
		{
		case "EventBrite":
			sbRedirect.append("&client_id=").append(objConfig.getString("client_id")).append("&state=").append(state);
			
			break;
		}
		
		// The entry is saved before the response is written, so the provider's callback can find
		// it.
		this.getKeyMap().put(state, save);
		
		// create the return json object to be sent returned.
		JSONObject resp = new JSONObject();
		resp.put("redirect_uri", sbRedirect.toString());
		
		// The writer encodes as UTF-8, matching the charset declared in the content type.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
		response.setContentType("text/javascript; charset=utf-8");		
		out.println(resp.toString());
		out.close();
	}

	/**
	 * Handles the provider's OAuth callback; a request with no state, or with a state that is
	 * unknown or already used, gets no body written here.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		if (request.getParameter("state") != null)
		{
			// get the value from the map if there is one.
			String state = request.getParameter("state");
			AuthSaveData save = this.getKeyMap().get(state);
			
			// A matching entry is removed before its redirect is processed, so each state can
			// complete only one sign-in.
			if (save != null)
			{
				// got a valid one, so remove it.
				this.getKeyMap().remove(state);
				
				// Dispatch uses the service recorded at initiation, not anything supplied in the
				// callback.
				switch(save.service)
				{
				case "EventBrite":
					this.processEventBriteRedirect(save, request, response);
					break;
				}

			}
		}
	}

	/**
	 * Trades the authorization code from the callback for an access token by POSTing it to
	 * auth_completion together with the client credentials.
	 */
	private void processEventBriteRedirect(AuthSaveData save,HttpServletRequest request, HttpServletResponse response)
		throws IOException
	{
		// get the configuration data so we can send to the service.
		JSONObject objConfig = ((EventBrite) TicketingServiceFactory.getService(save.service)).getConfiguration();
		FormHttpURLConnection http = new FormHttpURLConnection(objConfig.getString("auth_completion"), "POST");
		http.addFieldValue("code", request.getParameter("code"));
		http.addFieldValue("client_secret", objConfig.getString("client_secret"));
		http.addFieldValue("client_id", objConfig.getString("client_id"));
		http.addFieldValue("grant_type", "authorization_code");
		
	    try {
	    	http.sendRequest();
	    	
	    	// A non-200 reply, or an IOException, writes nothing to the response here.
	    	if (http.getResponseCode() == HttpURLConnection.HTTP_OK)
	    	{
	    		// have the token and the site to redirect to... 
	    		JSONObject objResponse = new JSONObject(http.getResponseBody());
	    		
	    		// The token is appended with a leading ampersand, so the saved redirectURI must
	    		// already contain a query string.
	    		response.sendRedirect(save.redirectURI + "&token=" + objResponse.getString("access_token"));
	    	}
	    }
	    catch (IOException e)
	    {
	    	System.out.println(e);
	    }
	    finally	    
	    {
			// The connection is released whether the exchange succeeded or failed.
			http.disconnect();
	    }
	}

	/**
	 * Only requests that pass the inherited verifyRequestAccess check are handled; all others get
	 * 403 with no body.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		if (verifyRequestAccess(request))
		{
			if (request.getParameter("initiateOAuth") != null)
				this.initiateOauthRequest(request, response);
			else
			{
				String serviceName = request.getParameter("_service");
				
				// A missing or unrecognized _service leaves the response empty.
				if ("EventBrite".equals(serviceName))
					sendEventBriteRequest(request, response);
				else if ("BrownPaperTicket".equals(serviceName))
					sendBPTRequest(request, response);
			}
		}
		else
		{
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/*
	 * This works pretty much the same as the EventBrite request, but it does not support
	 * pagination.
	 */
	protected void sendBPTRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		// Arrays.binarySearch below needs this array sorted, which it is; a new reserved name must
		// be inserted in order or it may not be found.
		String[] reservedNames = { "_request_method", "_request_uri", "_service"};
		
		// get the values...
		String uri = request.getParameter("_request_uri");
		// POST is the default when _request_method is absent.
		String method = "POST";
		if (request.getParameter("_request_method") != null)
		    method = request.getParameter("_request_method");
		
		if(DEBUG) System.out.println("uri:" + uri + " - method: " + method);
		FormHttpURLConnection http = new FormHttpURLConnection(uri, method);
		if(DEBUG) System.out.println("process Name&values");
		// The developer_id from the configuration, with the secrets laid over it, is always sent
		// as the id field.
		JSONObject objConfig = TicketingServiceFactory.getService(request.getParameter("_service")).getConfiguration();
		http.addFieldValue("id", objConfig.getString("developer_id"));
		
		http.addHeader("User-Agent", "Mozilla/4.0 (compatible; " + this.getClass().getName() + "; " +
                System.getProperty("os.name") + " " + System.getProperty("os.version") + "; " +
                "JRE: " + System.getProperty("java.version") + ")");
		http.setTimeout(30000);		
		// Every caller parameter except the reserved control names is forwarded through the
		// inherited processFieldValue.
		for (Enumeration<String> names = request.getParameterNames();names.hasMoreElements();)
		{
			String name = names.nextElement();
			if (Arrays.binarySearch(reservedNames, name) < 0)
			{
				this.processFieldValue(http, name, request.getParameter(name));
			}
		}

		// An IOException is held until the connection has been closed in finally and is then
		// rethrown, so the caller still sees the failure.
		IOException toThrow = null;
		try {
			int responseCode = http.sendRequest();
			if (DEBUG) System.out.println(http.toString());
			if(responseCode == HttpURLConnection.HTTP_OK )
			{
				// send the content to the output stream
				byte[] buffer = new byte[2048];
				int bytesRead = 0;
				InputStream in = http.getInputStream();
				OutputStream out = this.getOutputStream(request, response);
				// On 200 the body is copied through unparsed in 2048-byte chunks until read
				// reports the end of the stream.
				while ((bytesRead = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, bytesRead);
				}
				
				// close streams...
				in.close();
				out.flush();
				out.close();
			}
			else
			{
				// Any other status is passed back to the caller, with the service's body as the
				// error message.
				response.sendError(responseCode, http.getResponseBody());
			}
			
		} catch (IOException e)
		{
			toThrow = e;
		} finally
		{
			http.disconnect();
		}
		
		if(toThrow != null)
		    throw toThrow;
	}
	
	/**
	 * Forwards a request to EventBrite and follows its pagination, so the caller receives one JSON
	 * object that holds every page.
	 */
	protected void sendEventBriteRequest(HttpServletRequest request, HttpServletResponse response)
		throws IOException
	{
		// Kept in sorted order for Arrays.binarySearch; _token is sent as a bearer header instead
		// of a form field.
		String[] reservedNames = { "_request_method", "_request_uri", "_service", "_skippagination", "_token"};
		
		// get the values...
		String uri = request.getParameter("_request_uri");
		String method = "POST";
		if (request.getParameter("_request_method") != null)
		    method = request.getParameter("_request_method");
		
		// this assumes that we are calling a service that will pull back segments of data.
		// thus we will gather together the results and pass back a single structure.
		int page = 1, pages = 1;
		JSONObject merged = null;
		// pages stays 1 unless the first reply reports a page_count; with page_count 3 the loop
		// fetches pages 1, 2 and 3, and then the check page++ < pages sees 3 < 3 and stops.
		do
		{
			String newUrl = uri;
			if (page > 1)
			{
				// The page number is added as a new query parameter, so uri?x=1 becomes
				// uri?x=1&page=2 and a plain uri becomes uri?page=2.
				if (newUrl.indexOf('?') > 0)
				{
					newUrl += "&";
				}
				else
				{
					newUrl += "?";
				}
				newUrl += "page=" + Integer.toString(page);
			}
			
			if(DEBUG) System.out.println("uri:" + newUrl + " - method: " + method);
			FormHttpURLConnection http = new FormHttpURLConnection(newUrl, method);
						
			http.addHeader("User-Agent", "Mozilla/4.0 (compatible; " + this.getClass().getName() + "; " +
                    System.getProperty("os.name") + " " + System.getProperty("os.version") + "; " +
                    "JRE: " + System.getProperty("java.version") + ")");			
			// The caller's _token becomes a bearer authorization header on every page request.
			if (request.getParameter("_token") != null)
				http.addHeader("Authorization", "Bearer " + request.getParameter("_token"));			
			http.setTimeout(30000);
			
			for (Enumeration<String> names = request.getParameterNames();names.hasMoreElements();)
			{
				String name = names.nextElement();
				if (Arrays.binarySearch(reservedNames, name) < 0)
				{
					this.processFieldValue(http, name, request.getParameter(name));
				}
			}
			
			// now send the request and parse the return content.
			int responseCode = http.sendRequest();
			// Any non-200 page ends the whole call with that status and body, and pages already
			// merged are discarded.
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				response.sendError(responseCode, http.getResponseBody());
				return;
			}
			
			JSONObject resp = new JSONObject(http.getResponseBody());
			// page_count is read only from the first reply, and a _skip_pagination parameter of 1
			// keeps pages at 1 so that only the first page is fetched.
			if (page == 1)
			{
				// get the number of pages if pagination is supported and we are allowed to process pagination to do so.
				if (resp.has("pagination") && !"1".equals(request.getParameter("_skip_pagination")))
					pages = resp.getJSONObject("pagination").getInt("page_count");
			}
			
			// The first page becomes the result object, and each later page is merged into it key
			// by key.
			if (merged == null)
				merged = resp;
			else
				this.mergeObjects(merged, resp);
			
			// Each page's connection is closed before the next one is opened.
			http.disconnect();
		} while (page++ < pages);
		
		// get rid of the value...
		if (merged.has("pagination"))
			merged.remove("pagination");
		
		// add the organizers and venues...
		this.addOrganizersAndVenues(request, merged);

		// send the content to the output stream
		PrintWriter out = this.getPrintWriter(response);				
		// The merged object is written without its pagination block, with _organizers and _venues
		// included when those lookups succeeded.
		out.print(merged.toString());
		out.close();
	}

	/**
	 * Collects the distinct organizer and venue ids of the merged events, fetches them all in one
	 * EventBrite batch call, and adds the results to merged keyed by id.
	 */
	private void addOrganizersAndVenues(HttpServletRequest request, JSONObject merged)
	{
		// gather together the ids for parameters...
		JSONArray lstCalls = new JSONArray();
		if (merged.has("events"))
		{
			JSONArray lstEvents = merged.getJSONArray("events");
			
			Set<String> setOrganizerIds = new HashSet<String>();
			Set<String> setVenueIds = new HashSet<String>();
			for (int e = 0; e < lstEvents.length(); e++)
			{
				// now deal with organizer
				JSONObject objEvent = lstEvents.getJSONObject(e);
				// The sets keep each organizer or venue to one batch entry; several events with
				// organizer 7 queue a single organizers/7/ call.
				if (objEvent.has("organizer_id"))
				{
					String strOrganizerId = objEvent.getString("organizer_id");
					if (!setOrganizerIds.contains(strOrganizerId))
					{
						setOrganizerIds.add(strOrganizerId);
						
						JSONObject objParam = new JSONObject();
						objParam.put("method", "GET");
						objParam.put("relative_url", "organizers/" + strOrganizerId + "/");
						lstCalls.put(objParam);
					}
				}
						
				// deal with the venue...
				if (objEvent.has("venue_id") && objEvent.get("venue_id") instanceof String)
				{
					String strVenueId = objEvent.getString("venue_id");
					if (!setVenueIds.contains(strVenueId))
					{
						setVenueIds.add(strVenueId);
						
						JSONObject objParam = new JSONObject();
						objParam.put("method", "GET");
						objParam.put("relative_url", "venues/" + strVenueId + "/");
						lstCalls.put(objParam);
					}
				}
			}
		}
		
		// if there are any calls to make, post to the service to get some data.
		if (lstCalls.length() == 0)
			return;
		
		// The batch is posted to api_base plus batch/, with the list of calls sent as JSON in a
		// single form field.
		JSONObject objConfig = ((EventBrite) TicketingServiceFactory.getService("EventBrite")).getConfiguration();
		
		FormHttpURLConnection http = null;
		try
		{
			// construct the request to the eventbrite 
			http = new FormHttpURLConnection(objConfig.getString("api_base") + "batch/", "POST");
			// Value encoding is turned off so the JSON batch text reaches the service as written.
			http.setHtmlEncodeValues(false);
			http.addHeader("User-Agent", "Mozilla/4.0 (compatible; " + this.getClass().getName() + "; " +
                    System.getProperty("os.name") + " " + System.getProperty("os.version") + "; " +
                    "JRE: " + System.getProperty("java.version") + ")");			
			if (request.getParameter("_token") != null)
				http.addHeader("Authorization", "Bearer " + request.getParameter("_token"));			
			
			http.addFieldValue("batch", lstCalls.toString());
			
			// call the service..
			http.setTimeout(30000);
			int responseCode = http.sendRequest();
			String strContent = http.getResponseBody();
			
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				// process the results.
				JSONArray lstResp = new JSONArray(strContent);
				JSONObject lstOrganizers = new JSONObject();
				JSONObject lstVenues = new JSONObject();

				// Each batch item carries its own code; non-200 items are logged and skipped, and
				// 200 items are sorted by whether their resource_uri contains /organizers/ or
				// /venues/.
				for (int i = 0; i < lstResp.length(); i++)
				{
					JSONObject obj = lstResp.getJSONObject(i);
					int code = obj.getInt("code");
					if (code != 200)
					{
						System.out.println("addOrganizersAndVenues() - Batch Response: " + code + " Body:" + obj.optString("body"));
					}
					else
					{
						JSONObject objResponse = new JSONObject(obj.getString("body"));
						if (objResponse.has("resource_uri"))
						{
							String resource_uri = objResponse.getString("resource_uri");
							if (resource_uri.indexOf("/organizers/") > 0)
							{
								lstOrganizers.put(objResponse.getString("id"), objResponse);
							}
							else if (resource_uri.indexOf("/venues/") > 0)
							{
								lstVenues.put(objResponse.getString("id"), objResponse);
							}
							else
							{
								System.out.println("addOrganizersAndVenues() Unknown Resource_uri value: " + resource_uri);
							}
						}
					}
				}
				
				// add the objects as part of the response.
				if (lstOrganizers.length() > 0)
					merged.put("_organizers", lstOrganizers);
				
				// _organizers and _venues are added only when they are non-empty.
				if (lstVenues.length() > 0)
					merged.put("_venues", lstVenues);
			}
		}
		catch (IOException e)
		{
		    // A failed batch call is only logged, so the events are still returned, just without
		    // the extra details.
		    System.out.println(e.toString());
		    if (http != null) System.out.println(http.toString());
		}
		finally
		{
			if (http != null)
				http.disconnect();
		}
		
	}

	/**
	 * Appends every element of src to dest when both values are JSON arrays; any other pairing is
	 * logged and dest keeps its own value.
	 */
	private void mergeValues(Object destVal, Object srcVal)
	{
		if (destVal instanceof JSONArray && srcVal instanceof JSONArray)
		{
			JSONArray dest = (JSONArray) destVal;
			JSONArray src = (JSONArray) srcVal;
			
			for (int i = 0; i < src.length(); i++)
				dest.put(src.get(i));
		}
		else 
		{
			System.out.println("TicketingProxy.mergeValues() - dest class=" +
			                   destVal.getClass().getName() + "\nValue=\n" +
					           destVal.toString() +
					           "\n\nsrc class=" + srcVal.getClass().getName() +
					           "\n\nValue=" + srcVal.toString());
		}
	}
	
	/**
	 * Copies each key of src into dest and merges the values of keys present in both, so the
	 * events lists of successive pages join in page order.
	 */
	private void mergeObjects(JSONObject dest, JSONObject src)
	{
		for (Iterator<String> keys = src.keys(); keys.hasNext();)
		{
			String key = keys.next();
			if (dest.has(key))
			{
				this.mergeValues(dest.get(key), src.get(key));
			}
			else
			{
				dest.put(key, src.get(key));
			}
		}
	}

}
