/*
 * Stand-in for smsj's org.marre.SmsSender (smsj is served by no registry). Written for connectDaily from its
 * callers (SMSUtil, MailProcessingThread, SecurityExceptionListenerImpl); only the members they use.
 */
package org.marre;

import java.io.IOException;
import java.util.Properties;

import org.marre.sms.SmsException;
import org.marre.sms.transport.SmsTransport;

/**
 * Sends text messages through the transport class named by the caller (for example
 * org.marre.sms.transport.clickatell.ClickatellTransport), configured with the caller's properties.
 */
public class SmsSender
{
	private final SmsTransport transport;

	public SmsSender(String transportClassName, Properties props) throws SmsException
	{
		try
		{
			transport = (SmsTransport) Class.forName(transportClassName).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new SmsException("Cannot use SMS transport " + transportClassName + ": " + e, e);
		}
		transport.init(props);
	}

	public void connect() throws SmsException, IOException
	{
		transport.connect();
	}

	/**
	 * send one text message.
	 * @param text - message text
	 * @param dest - recipient's phone number
	 * @param sender - sender id shown to the recipient, or null for the gateway's default
	 * @return the gateway's id for the message
	 */
	public String sendTextSms(String text, String dest, String sender) throws SmsException, IOException
	{
		return transport.send(text, dest, sender);
	}

	public void disconnect() throws SmsException, IOException
	{
		transport.disconnect();
	}
}
