package com.milator.twitter;

import com.MilaTor.net.FormHttpURLConnection;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.MediaAccountPost;
import com.milator.cdaily.business.MediaAccountPostTypes;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.facebook.FacebookApp;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Twitter access functions</h1>
 * 
 * <p>
 * The Twitter counterpart of FacebookAPI. Twitter requests must be signed with the application's consumer secret,
 * which only the vendor's proxy holds, so every request goes through the proxy pages under the FacebookApp proxy
 * base: TwitterLogin.html for logging in (RequestType RegisterKey / RetrieveToken) and TwitterProxy.html for API
 * calls (_request_uri, _request_method, the account's oauth_token / oauth_token_secret and the call's fields). The
 * proxy hands back Twitter's JSON answer; errors come as <code>{"errors":[...]}</code>.
 * </p>
 * 
 * @see com.milator.facebook.FacebookAPI
 * @see com.milator.cdaily.business.MediaAccount
 */
final public class TwitterAPI
{
	public static final String API_URL = "https://api.twitter.com/1.1/";

	/**
	 * Twitter's error code for a status that does not exist (any more).
	 */
	public static final int NO_STATUS_FOUND = 144;

	private TwitterAPI()
	{
	}

	private static String getProxyURL()
	{
		return FacebookApp.getInstance().getProxyBase() + "TwitterProxy.html";
	}

	private static String getTwitterLoginProxy()
	{
		return FacebookApp.getInstance().getProxyBase() + "TwitterLogin.html";
	}

	/**
	 * fetch a new form connection to the login proxy...
	 */
	private static FormHttpURLConnection getLoginFormConnection(String requesttype) throws IOException
	{
		FormHttpURLConnection retval = new FormHttpURLConnection(getTwitterLoginProxy(), "POST");
		retval.setIgnoreSSLErrors(false);
		retval.setHtmlEncodeValues(false); // values are sent as-is, without HTML encoding
		retval.setTimeout(30000);
		retval.addFieldValue("RequestType", requesttype);
		return retval;
	}

	/**
	 * fetch a new form connection to the API proxy, carrying the account's token...
	 */
	private static FormHttpURLConnection getDefaultFormConnection(MediaAccount act, String uri, String method)
			throws IOException
	{
		TwitterToken token = act.getTwitterToken();
		FormHttpURLConnection retval = new FormHttpURLConnection(getProxyURL());
		retval.setIgnoreSSLErrors(false);
		retval.setHtmlEncodeValues(false); // values are sent as-is, without HTML encoding
		retval.setTimeout(30000);

		retval.addFieldValue("_request_uri", uri);
		retval.addFieldValue("_request_method", method == null ? "POST" : method.trim().toUpperCase(Locale.ENGLISH));
		retval.addFieldValue("oauth_token", token.getToken());
		retval.addFieldValue("oauth_token_secret", token.getSecret());
		return retval;
	}

	/**
	 * send the request and return the JSON answer.
	 * 
	 * @throws TwitterException
	 *             - the answer was a Twitter error, or no JSON at all.
	 */
	private static JSONObject getJSONResponse(FormHttpURLConnection postReq) throws IOException, TwitterException
	{
		try
		{
			postReq.sendRequest();
			String response = postReq.getResponseBody();
			JSONObject jo;

			try
			{
				jo = new JSONObject(response);
			} catch (JSONException je)
			{
				throw new TwitterException("Unexpected answer from the Twitter proxy: " + response);
			}

			if (jo.has("errors"))
				throw new TwitterException(jo);

			return jo;
		} finally
		{
			postReq.disconnect();
		}
	}

	/**
	 * Register our key with the login proxy and get the address of Twitter's authentication page. After the user
	 * logs in there, the browser comes back to callbackUrl, and retrieveToken(key) fetches the token.
	 * 
	 * @param key
	 *            - random key identifying this login
	 * @param callbackUrl
	 *            - where the browser returns after logging in
	 * @return the proxy's answer; login_redirect_uri is the authentication page.
	 * @throws TwitterException
	 */
	public static JSONObject initiateLoginProcess(String key, String callbackUrl) throws TwitterException
	{
		try
		{
			FormHttpURLConnection postReq = getLoginFormConnection("RegisterKey");
			postReq.addFieldValue("key", key);
			postReq.addFieldValue("my_redirect_uri", callbackUrl);

			JSONObject jo = getJSONResponse(postReq);
			if (!jo.has("login_redirect_uri"))
				throw new TwitterException("Expected login_redirect_uri in data!");

			return jo;
		} catch (IOException ex)
		{
			WebApp.log("TwitterAPI.initiateLoginProcess()", ex);
			throw new TwitterException(ex);
		}
	}

	/**
	 * Fetch the access token the login identified by key produced.
	 * 
	 * @param key
	 *            - the key given to initiateLoginProcess()
	 * @return the token
	 * @throws TwitterException
	 */
	public static TwitterToken retrieveToken(String key) throws TwitterException
	{
		try
		{
			FormHttpURLConnection postReq = getLoginFormConnection("RetrieveToken");
			postReq.addFieldValue("key", key);

			JSONObject jo = getJSONResponse(postReq);
			if (!jo.has("token"))
				throw new TwitterException("Expected a token in data!");

			return new TwitterToken(jo.toString());
		} catch (IOException ex)
		{
			WebApp.log("TwitterAPI.retrieveToken()", ex);
			throw new TwitterException(ex);
		}
	}

	/**
	 * Test to see if an account is valid, by asking Twitter for the credentials' owner.
	 * 
	 * @param act
	 * @return true if the account works.
	 * @throws IOException
	 * @throws TwitterException
	 */
	public static boolean testAccount(MediaAccount act) throws IOException, TwitterException
	{
		JSONObject jo = getJSONResponse(getDefaultFormConnection(act, API_URL + "account/verify_credentials.json",
				"GET"));

		return jo.has("id_str") || jo.has("id");
	}

	/**
	 * Post (tweet) the post's content to the account. Twitter's answer, which holds the tweet's id (id_str), is
	 * stored as the post's metadata.
	 * 
	 * @param act
	 *            - account to post to
	 * @param map
	 *            - the post
	 * @param db
	 *            - logger
	 * @param resTexts
	 *            - resource bundle for error output
	 * @throws TwitterException
	 */
	public static void makePost(MediaAccount act, MediaAccountPost map, Logger db, ResourceBundle resTexts)
			throws TwitterException
	{
		MediaAccountPostTypes.PostType myPostType = act.getPostTypes().getPostType(map.post_type);
		String uri = API_URL + myPostType.getPath();

		try
		{
			FormHttpURLConnection postReq = getDefaultFormConnection(act, uri, "POST");
			JSONObject userPostData = new JSONObject(map.post_content);

			for (MediaAccountPostTypes.PostType.PostField fld : myPostType.getFields())
			{
				if (userPostData.has(fld.getName()) && !fld.isMetaOnly())
					postReq.addFieldValue(fld.getName(), String.valueOf(userPostData.get(fld.getName())));
			}

			JSONObject jo = getJSONResponse(postReq);
			if (!jo.has("id_str"))
				throw new TwitterException("Expected id_str in data!");

			jo.put("published", true);
			map.post_metadata = jo.toString();
		} catch (IOException ex)
		{
			WebApp.log("TwitterAPI.makePost(\"" + uri + "\")", ex);
			throw new TwitterException(ex);
		}
	}

	/**
	 * Delete the tweet named in the post's metadata. A tweet that no longer exists counts as deleted.
	 * 
	 * @param act
	 * @param map
	 * @throws TwitterException
	 */
	public static void deletePost(MediaAccount act, MediaAccountPost map) throws TwitterException
	{
		if (map.post_metadata == null)
			return;

		String id = new JSONObject(map.post_metadata).getString("id_str");
		String uri = API_URL + "statuses/destroy/" + id + ".json";

		try
		{
			getJSONResponse(getDefaultFormConnection(act, uri, "POST"));
		} catch (TwitterException te)
		{
			if (te.getCode() != NO_STATUS_FOUND)
				throw te;
		} catch (IOException ex)
		{
			WebApp.log("TwitterAPI.deletePost(\"" + uri + "\")", ex);
			throw new TwitterException(ex);
		}
	}

	/**
	 * Revoke the account's token. On success the account is marked unauthenticated (the caller saves it).
	 * 
	 * @param act
	 * @param log
	 */
	public static void logout(MediaAccount act, Logger log)
	{
		try
		{
			getJSONResponse(getDefaultFormConnection(act, API_URL + "oauth/invalidate_token", "POST"));

			act.authenticated = false;
			act.auth_data = null;
		} catch (Exception ex)
		{
			log.logBoth("Logging out of Twitter account " + act.toString(), ex);
		}
	}
}
