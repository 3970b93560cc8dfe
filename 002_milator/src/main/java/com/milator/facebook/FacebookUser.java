package com.milator.facebook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <h1>FacebookUser - the Facebook user behind a token</h1>
 * 
 * <p>
 * Its JSON form (getData()) is <code>{"id": "...", "name": "...", "pages": [ {page}, ... ]}</code>, the pages being
 * the ones the user manages.
 * </p>
 */
public class FacebookUser
{
	private final JSONObject data;

	/**
	 * Ask Facebook (through the proxy) who owns the token and which pages the user manages.
	 * 
	 * @param token
	 * @throws FacebookException
	 */
	public FacebookUser(FacebookToken token) throws FacebookException
	{
		JSONObject me = FacebookAPI.makeJSONRequest(FacebookAPI.GRAPH_URL + "me?fields=id,name&access_token="
				+ token.toString());
		JSONObject accounts = FacebookAPI.makeJSONRequest(FacebookAPI.GRAPH_URL + "me/accounts?access_token="
				+ token.toString());

		data = new JSONObject();
		data.put("id", me.getString("id"));
		data.put("name", me.optString("name", me.getString("id")));
		data.put("pages", accounts.optJSONArray("data") == null ? new JSONArray() : accounts.getJSONArray("data"));
	}

	public FacebookUser(JSONObject json)
	{
		data = json;
	}

	public String getID()
	{
		return data.optString("id", null);
	}

	public String getName()
	{
		return data.optString("name", null);
	}

	public List<FacebookPage> getPages()
	{
		List<FacebookPage> retval = new ArrayList<FacebookPage>();
		JSONArray pages = data.optJSONArray("pages");

		if (pages != null)
		{
			for (int i = 0; i < pages.length(); i++)
				retval.add(new FacebookPage(pages.getJSONObject(i)));
		}

		return retval;
	}

	public JSONObject getData()
	{
		return new JSONObject(data.toString());
	}
}
