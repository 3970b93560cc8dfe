package com.milator.facebook;

import org.json.JSONObject;

/**
 * <h1>FacebookException</h1>
 * 
 * <p>
 * An exception we can pass around when there are errors while working with the Facebook API.
 * </p>
 * 
 */
public class FacebookException extends Exception
{
	/**
	 * This usually indicates an issue with the API version or the signature of the request.
	 */
	public static final int CODE_INVALID_GET=100;
	
	/**
	 * This occurs if you're trying to get a redirect destination -- e.g. when posting or deleting a post after it's been moved, published or deleted.
	 */
	public static final int ALIASES_DO_NOT_EXIST=803;
	
	/**
	 * A valid access token is required to access this API
	 */
	public static final int ACCESS_TOKEN_REQUIRED=104;
	
	/**
	 * Some issue was found with the access token. The most common is expired, but another cause is the user revoked the access.
	 */
	public static final int OAUTH_ERROR=190;
	
	/**
	 * The action requested violates the guidelines for the application. The most common is a request to publish without enough content.
	 */
	public static final int PERMISSION_ERROR=10;
	
	/**
	 * This signals that there were too many calls to the API from your app.
	 */
	public static final int TOO_MANY_CALLS=17;
	
	private int code= Integer.MIN_VALUE;
	private String sType="unknown";
	private String sMessage="unknown";
	private Exception cause= null;
	
	public FacebookException(JSONObject error)
	{
		error= error.getJSONObject("error");
		
		sType= error.optString("type", "unknown");
		sMessage= error.optString("message", "unknown");
		
		code= error.optInt("code", Integer.MIN_VALUE);
	}
	
	public FacebookException(String message)
	{
		super(message);
		sMessage= message;
	}
	
	public FacebookException(int code, String type, String message)
	{
		this.code= code;
		sType= type;
		sMessage= message;
	}
	
	public FacebookException(Exception cause)
	{
		sType= cause.getClass().getName();
		sMessage= cause.toString();
		this.cause= cause;
	}

	public int getCode()
	{
		return code;
	}

	public String getType()
	{
		return sType;
	}

	@Override
	public String getMessage()
	{
		return sMessage;
	}

	@Override
	public Exception getCause()
	{
		return cause;
	}
}
