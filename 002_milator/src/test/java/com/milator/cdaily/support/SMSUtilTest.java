/*
 * Sends an SMS validation code through SMSUtil to a local gateway server on a free port, then
 * checks the one message the server received. A new gateway and property set are made before each
 * test, and the gateway is stopped after it.
 */
package com.milator.cdaily.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SmsGatewayServer;

/**
 * SMS validation codes (ChangePwd, JSONRequest SEND_SMS_VALIDATION) go to the SMS gateway named by the transport
 * properties; here the gateway stand-in.
 */
public class SMSUtilTest
{
	private SmsGatewayServer gateway;
	private Properties props;

	@Before
	public void startGateway() throws Exception
	{
		gateway = new SmsGatewayServer(0);
		props = new Properties();
		// The URL property points SMSUtil at the local server.
		props.setProperty("clickatell.url", gateway.getURL());
		props.setProperty("clickatell.user", "cdaily");
		props.setProperty("clickatell.password", "secret");
		props.setProperty("clickatell.api_id", "12345");
		props.setProperty("sender", "CDaily");
	}

	@After
	public void stopGateway()
	{
		gateway.stop();
	}

	@Test
	public void validationCodeReachesTheGateway() throws Exception
	{
		String code = SMSUtil.sendValidationMessage("+1 (555) 010-0199", "Your code: ", props);

		assertNotNull(code);
		List<SmsGatewayServer.Message> sent = gateway.getMessages();
		assertEquals(1, sent.size());
		// Spaces and punctuation are stripped from the number: +1 (555) 010-0199 becomes
		// 15550100199.
		assertEquals("15550100199", sent.get(0).to);
		assertEquals("Your code: " + code, sent.get(0).text);
		assertEquals("CDaily", sent.get(0).from);
	}
}
