package com.milator.facebook;

import org.json.JSONObject;

/**
 * <h1>FacebookPage - a page a Facebook user manages</h1>
 * 
 * <p>
 * Made from the Graph API's entry for the page: <code>{"id": "...", "name": "...", "access_token": "..."}</code>;
 * the page's own access token is used for posting to it.
 * </p>
 */
public class FacebookPage
{
	private final JSONObject json;

	public FacebookPage(JSONObject json)
	{
		this.json = json;
	}

	public String getID()
	{
		return json.optString("id", null);
	}

	public String getName()
	{
		return json.optString("name", null);
	}

	public FacebookToken getToken()
	{
		return new FacebookToken(json.optString("access_token", null));
	}

	public JSONObject getAsJSONObject()
	{
		return new JSONObject(json.toString());
	}
}
