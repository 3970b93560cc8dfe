package com.milator.twitter;

import org.json.JSONObject;

/**
 * <h1>TwitterToken - a Twitter OAuth access token</h1>
 * 
 * <p>
 * The serialized form (toString(), saved as a MediaAccount's auth_data) is the JSON the login proxy hands back:
 * <code>{"token": {"oauth_token": "...", "oauth_token_secret": "...", "user": {"id": "...", "name": "..."}}}</code>.
 * </p>
 */
public class TwitterToken
{
	private final JSONObject data;

	public TwitterToken(String serialized)
	{
		data = new JSONObject(serialized);
	}

	String getToken()
	{
		return data.getJSONObject("token").optString("oauth_token", "");
	}

	String getSecret()
	{
		return data.getJSONObject("token").optString("oauth_token_secret", "");
	}

	@Override
	public String toString()
	{
		return data.toString();
	}
}
