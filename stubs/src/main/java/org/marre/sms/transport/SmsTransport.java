/*
 * Part of the stand-in for smsj (served by no registry): what SmsSender needs of the transport class it loads by
 * name. Written for connectDaily.
 */
package org.marre.sms.transport;

import java.io.IOException;
import java.util.Properties;

import org.marre.sms.SmsException;

public interface SmsTransport
{
	void init(Properties props) throws SmsException;

	void connect() throws SmsException, IOException;

	String send(String text, String dest, String sender) throws SmsException, IOException;

	void disconnect() throws SmsException, IOException;
}
