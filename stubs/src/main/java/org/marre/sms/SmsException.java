/*
 * Stand-in for smsj's org.marre.sms.SmsException (smsj is served by no registry). Written for connectDaily from
 * its callers; a gateway's own error, when there is one, is the cause.
 */
package org.marre.sms;

public class SmsException extends Exception
{
	public SmsException(String message)
	{
		super(message);
	}

	public SmsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
