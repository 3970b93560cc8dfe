/*
 * Posts events to social-media accounts through MediaAccount.makePost and checks what the proxy
 * received and what was stored. The class starts Derby and a SocialMediaProxyServer created with
 * port 0, registers the account tokens with it, and points FacebookApp at it by writing its base
 * address as ProxyBase into a properties file before calling FacebookApp.initialize. Each test
 * saves an account and a post, calls makePost, and then reloads the post to read its stored state.
 */
package com.milator.cdaily.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milator.cdaily.support.Logger;
import com.milator.facebook.FacebookApp;
import com.milator.facebook.FacebookException;
import com.milator.testsupport.DerbyTestDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SocialMediaProxyServer;

/**
 * Posting an event to social media (MediaPostThread calls MediaAccount.makePost): the post goes through the
 * vendor's proxy (here its stand-in, at ProxyBase) and the network's id for it is stored with the post.
 */
public class MediaAccountPostingTest
{
	/**
	 * Authorization data for a page account: the owning user, the user's token, and the page with
	 * its own token; page-token is the one registered with the proxy.
	 */
	private static final String PAGE_ACCOUNT = "{\"user\":{\"id\":\"100\",\"name\":\"Owner\"},"
			+ "\"token\":{\"access_token\":\"user-token\"},"
			+ "\"page\":{\"id\":\"200\",\"name\":\"Club page\",\"access_token\":\"page-token\"}}";

	private static SocialMediaProxyServer proxy;
	private static ResourceBundle captions;

	/**
	 * Tokens must be registered and FacebookApp initialized before any test calls makePost, since
	 * posts go to the configured ProxyBase.
	 */
	@BeforeClass
	public static void startProxy() throws Exception
	{
		DerbyTestDatabase.start();
		proxy = new SocialMediaProxyServer(0);
		proxy.addToken("page-token", ""); // the tokens of the accounts below, issued when they logged in
		proxy.addToken("tw-token", "tw-secret");

		// The properties file is written under target, so that directory is created first.
		File dir = new File("target");
		dir.mkdirs();
		File appFile = new File(dir, "FacebookApp-test.properties");
		Properties app = new Properties();
		app.setProperty("ProxyBase", proxy.getProxyBase());
		try (OutputStream out = new FileOutputStream(appFile))
		{
			app.store(out, null);
		}
		FacebookApp.initialize(appFile);
		captions = ResourceBundle.getBundle("captions", Locale.US);
	}

	@AfterClass
	public static void stopProxy()
	{
		proxy.stop();
	}

	/**
	 * Saves an account of the given type, marked authenticated, whose auth_data JSON supplies the
	 * tokens that makePost sends.
	 */
	private static MediaAccount account(int type, String authData) throws Exception
	{
		MediaAccount acct = new MediaAccount();
		acct.account_type = type;
		acct.account_name = "Club";
		acct.authenticated = true;
		acct.auth_data = authData;
		acct.update();
		return acct;
	}

	/**
	 * Saves a post for an event id whose post_content is the JSON object of fields to send,
	 * stamped with the current time.
	 */
	private static MediaAccountPost post(MediaAccount acct, int eventId, String content) throws Exception
	{
		MediaAccountPost post = new MediaAccountPost();
		post.mediaaccount_id = acct.account_id;
		post.cal_item_id = eventId;
		post.post_type = 1;
		post.post_time = new Timestamp(System.currentTimeMillis());
		post.post_content = content;
		post.update();
		return post;
	}

	@Test
	public void eventPostedToATwitterAccount() throws Exception
	{
		// The oauth token and secret match the pair registered with the proxy at class setup.
		MediaAccount acct = account(MediaAccountType.ACCOUNT_TWITTER,
				"{\"token\":{\"oauth_token\":\"tw-token\",\"oauth_token_secret\":\"tw-secret\","
						+ "\"user\":{\"id\":\"300\",\"name\":\"Club\"}}}");
		MediaAccountPost post = post(acct, 9002, "{\"status\":\"Spring concert, May 5\"}");

		acct.makePost(post, new Logger(), captions);

		MediaAccountPost saved = new MediaAccountPost(post.mediapost_id);
		// A successful post is marked PROCESS_COMPLETE and keeps the network's reply in
		// post_metadata; its id_str is the key under which the proxy recorded the fields it
		// received, including _owner, the token the post was made with.
		assertEquals(MediaAccountPost.PROCESS_COMPLETE, saved.process_flags);
		Map<String, String> sent = proxy.getPost(new JSONObject(saved.post_metadata).getString("id_str"));
		assertNotNull(sent);
		assertEquals("Spring concert, May 5", sent.get("status"));
		assertEquals("tw-token", sent.get("_owner"));
	}

	@Test
	public void refusedPostShowsItsError() throws Exception
	{
		MediaAccount acct = account(MediaAccountType.ACCOUNT_FACEBOOK_PAGE, PAGE_ACCOUNT);
		// With an empty content object the proxy answers with error code 100, which makePost
		// raises as a FacebookException carrying that message.
		MediaAccountPost post = post(acct, 9003, "{}"); // nothing to post

		try
		{
			acct.makePost(post, new Logger(), captions);
			fail("the proxy accepted an empty post");
		}
		catch (FacebookException e)
		{
			assertEquals(100, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains("Missing message or attachment"));
		}

		// After the refusal no metadata is stored and the post stays PROCESS_INPROCESS.
		MediaAccountPost saved = new MediaAccountPost(post.mediapost_id);
		assertNull(saved.post_metadata);
		assertEquals(MediaAccountPost.PROCESS_INPROCESS, saved.process_flags);

		// and the error is in the event's log
		try (Connection cn = DerbyTestDatabase.connect();
				PreparedStatement st = cn.prepareStatement(
						"SELECT message FROM logentry WHERE object_type=32780 AND object_id=9003"))
		{
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			assertTrue(rs.getString(1), rs.getString(1).contains("Missing message or attachment"));
		}
	}
}
