package com.milator.twitter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <h1>TwitterException</h1>
 * 
 * <p>
 * An exception we can pass around when there are errors while working with the Twitter API. Twitter reports errors
 * as <code>{"errors":[{"code":187,"message":"Status is a duplicate."}]}</code>.
 * </p>
 */
public class TwitterException extends Exception
{
	private int code = Integer.MIN_VALUE;

	public TwitterException(JSONObject response)
	{
		super(describe(response));

		JSONArray errors = response.optJSONArray("errors");
		if (errors != null && errors.length() > 0)
			code = errors.getJSONObject(0).optInt("code", Integer.MIN_VALUE);
	}

	public TwitterException(String message)
	{
		super(message);
	}

	public TwitterException(Exception cause)
	{
		super(cause.toString(), cause);
	}

	public int getCode()
	{
		return code;
	}

	private static String describe(JSONObject response)
	{
		JSONArray errors = response.optJSONArray("errors");
		if (errors == null || errors.length() == 0)
			return response.toString();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < errors.length(); i++)
		{
			JSONObject error = errors.getJSONObject(i);
			if (i > 0)
				sb.append("; ");
			sb.append(error.optString("message", "unknown")).append(" (").append(error.opt("code")).append(')');
		}
		return sb.toString();
	}
}
