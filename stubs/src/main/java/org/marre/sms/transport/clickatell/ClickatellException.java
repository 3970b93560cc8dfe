/*
 * Stand-in for the ClickatellException connectDaily's callers expect (JSONRequest, MailProcessingThread, SMSUtil):
 * an error reported by the Clickatell gateway, with the gateway's numeric error id (e.g. 114 = cannot route
 * message, 122 = sender id not allowed). It is the cause of the SmsException the transport throws.
 */
package org.marre.sms.transport.clickatell;

import org.marre.sms.SmsException;

public class ClickatellException extends SmsException
{
	private final int errId;

	public ClickatellException(int errId, String message)
	{
		super("Clickatell error " + errId + ": " + message);
		this.errId = errId;
	}

	public int getErrId()
	{
		return errId;
	}
}
