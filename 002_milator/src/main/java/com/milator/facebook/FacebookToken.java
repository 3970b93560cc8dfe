package com.milator.facebook;

import org.json.JSONObject;

/**
 * <h1>FacebookToken - a Facebook access token</h1>
 * 
 * <p>
 * toString() gives the token itself, ready to be sent as access_token. getData() gives the JSON form that is saved
 * with a MediaAccount: <code>{"access_token": "...", "info": {...token information from the proxy...}}</code>.
 * </p>
 */
public class FacebookToken
{
	private JSONObject data;

	public FacebookToken(String accessToken)
	{
		data = new JSONObject();
		data.put("access_token", accessToken);
	}

	public FacebookToken(JSONObject json)
	{
		data = json;
	}

	/**
	 * Exchange this (short-lived) token for a long-lived one through the login proxy.
	 * 
	 * @throws FacebookException
	 */
	public void convertToLongLived() throws FacebookException
	{
		String token = FacebookAPI.convertToLongLived(toString());

		data = new JSONObject();
		data.put("access_token", token);
	}

	/**
	 * The JSON form of the token. The token's information (owner, expiry, permissions) is fetched from the login
	 * proxy the first time, which fails for a token Facebook does not accept.
	 * 
	 * @return token and information.
	 * @throws FacebookException
	 */
	public JSONObject getData() throws FacebookException
	{
		if (!data.has("info"))
		{
			JSONObject info = FacebookAPI.getTokenInformation(toString());
			if (info == null)
				throw new FacebookException("No token information available for the access token.");

			data.put("info", info);
		}

		return new JSONObject(data.toString());
	}

	@Override
	public String toString()
	{
		return data.optString("access_token", "");
	}
}
