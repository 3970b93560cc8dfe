package com.milator.facebook;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.MediaAccount;
import com.milator.cdaily.business.MediaAccountPost;
import com.milator.cdaily.business.MediaAccountPostTypes;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.SocialNetworkHelper;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * <h1>Facebook access functions</h1>
 * 
 * <p>
 * This is an internal class used throughout the Facebook Modules.
 * </p>
 * 
 * <p>
 * All Graph API requests are sent through the proxy page returned by the FacebookApp proxy base.
 * </p>
 * 
 * @see com.milator.cdaily.business.MediaAccount
 * @see MediaAccountPost
 */
final public class FacebookAPI
{
	public static final int ID_NOT_FOUND = -1;
	public static final String GRAPH_URL = "https://graph.facebook.com/v2.10/";
	public static final boolean DEBUG = false;

	/**
	 * okay to call w/o a token. Does no version checking or anything. Just straight JSON.
	 * 
	 * @param uri
	 *            - starting URI... ie: https://graph.facebook.com/fields&access_token
	 * @return JSON response.
	 */
	public static JSONObject makeJSONRequest(String uri) throws FacebookException
	{
		FormHttpURLConnection postReq = null;

		try
		{
			postReq = getDefaultFormConnection(uri, "GET");
			postReq.sendRequest();

			JSONObject retval = new JSONObject(postReq.getResponseBody());

			// Facebook can return a JSON API exception that gets sent in a 200
			// OK.
			// We have to then sort thru our the JSON and take action based on
			// what was happening there.
			if (retval.has("error"))
				throw new FacebookException(retval);

			return retval;
		} catch (IOException i)
		{
			WebApp.log("FacebookAPI.makeJSONRequest(\"" + uri + "\")", i);
			throw new FacebookException(i);
		} finally
		{
			if (postReq != null)
				postReq.disconnect();
		}
	}

	/**
	 * okay to call w/o a token. Does no version checking or anything.
	 * 
	 * @param uri
	 *            - starting URI: ie: https://graph.facebook.com/fields
	 * @return the string response from facebook, or null on an IO error.
	 */
	public static String makeStringRequest(String uri)
	{
		FormHttpURLConnection postReq = null;

		try
		{
			postReq = getDefaultFormConnection(uri, "GET");
			postReq.sendRequest(); // handle any IO
									// exceptions...

			return postReq.getResponseBody();
		} catch (IOException i)
		{
			WebApp.log("FacebookAPI.makeStringRequest(\"" + uri + "\")", i);
			return null;
		} finally
		{
			if (postReq != null)
				postReq.disconnect();
		}
	}

	/**
	 * Static time format for Facebook.
	 */
	private static DateFormat getTimeFormat()
	{
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	}

	/**
	 * Static date format for Facebook.
	 */
	private static DateFormat getDateFormat()
	{
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	}

	/**
	 * Given a post, check if it was ever really posted on Facebook and store the response or "posted==false" into the
	 * metadata tag so we don't have to recheck it.
	 * 
	 * @param act
	 *            - account to check on (needs a token)
	 * @param mapItem
	 *            - instance of the map item for us to look thru. The item is updated and stored into the DB.
	 * @throws FacebookException
	 *             - too many bad things can happen here... too much to list.
	 */
	public static void updatePostStatus(MediaAccount act, MediaAccountPost mapItem) throws FacebookException
	{
		if (!act.authenticated)
			throw new IllegalStateException("Call to FacebookAPI.getPostStatus() with Unauthenticated Account: "
					+ act.toString());

		if (mapItem.post_metadata == null)
			throw new IllegalStateException("Call to FaceBookAPI.getPostStatus() with mapItem.post_metadata==null!");

		JSONObject jo;
		StringBuilder sb = new StringBuilder();
		jo = new JSONObject(mapItem.post_metadata);

		sb.append(GRAPH_URL).append(jo.getString("id")).append("?access_token=")
				.append(act.getFacebookToken().toString());

		try
		{
			jo = makeJSONRequest(sb.toString());
		} catch (FacebookException fe)
		{
			if (fe.getCode() == FacebookException.ALIASES_DO_NOT_EXIST || fe.getCode() == FacebookException.CODE_INVALID_GET)
			{
				mapItem.actually_posted = null;
				mapItem.post_metadata = null;
				try
				{
					mapItem.update();
				} catch (SQLException sqle)
				{}
			}
			throw fe;
		}

		if (jo.has("created_time"))
		{
			DateFormat df = getTimeFormat();
			try
			{
				mapItem.actually_posted = new Timestamp(df.parse(jo.getString("created_time")).getTime());
			} catch (ParseException e)
			{
				WebApp.log("Error parsing Time: " + jo.getString("created_time"));
			}
		}

		if (jo.has("is_published"))
		{
			jo.put("published", jo.getBoolean("is_published"));
		}
		else if(jo.has("scheduled_publish_time"))
		{
			mapItem.post_time= new Timestamp(jo.getLong("scheduled_publish_time") * 1000L);
			jo.put("published", false);
		}
		else
		{
			jo.put("published", true);
		}
		
		mapItem.post_metadata = jo.toString(4);
		try
		{
			mapItem.update();
		} catch (SQLException sqle)
		{
			WebApp.log("Updating " + mapItem.toString(), sqle);
			throw new FacebookException(sqle);
		}
	}

	/**
	 * Using the current account, attempt to revoke the FB permissions/access.
	 * 
	 * @param act
	 * @return the result of the connection; usually "true".
	 */
	public static String logoutOfFacebook(MediaAccount act)
	{
		FormHttpURLConnection postReq = null;

		StringBuilder sb = new StringBuilder();
		sb.append(FacebookAPI.GRAPH_URL).append(act.getFacebookUser().getID());

		sb.append("/permissions");
		sb.append("?access_token=").append(act.getFacebookToken());

		try
		{
			postReq = getDefaultFormConnection(sb.toString(), "DELETE");

			int nResultCode = postReq.sendRequest(); // handle any IO
														// exceptions...

			String response = postReq.getResponseBody();
			int code = nResultCode;

			if (code == 200)
			{
				act.authenticated = false;
				act.auth_data = null;
			}

			return response;
		} catch (IOException ex)
		{
			WebApp.log("FacebookAPI.logoutOfFacebook(\"" + sb.toString() + "\")", ex);
		} finally
		{
			if (postReq != null)
				postReq.disconnect();
		}

		return null;
	}

	private FacebookAPI()
	{
	}

	private static String getProxyURL()
	{
		String path = FacebookApp.getInstance().getProxyBase() + "FacebookProxy.html";
		return path;
	}

	public static String getFacebookLoginProxy()
	{
		String path = FacebookApp.getInstance().getProxyBase() + "FacebookLogin.html";
		return path;
	}

	/**
	 * 
	 * @param act
	 *            - media account to post to. Assumes that act has already been tested w/testFacebookAccount(), so it
	 *            has the correct Facebook ID
	 * @param map
	 *            - map item; contains the actual post stuff.... if it has a post_metadata, we'll do an update instead.
	 * @param db
	 *            - logger; for error output, etc.
	 * @param resTexts
	 *            - resource bundle for error output
	 * @throws FacebookException
	 */
	public static void makePost(MediaAccount act, MediaAccountPost map, Logger db, ResourceBundle resTexts)
			throws FacebookException
	{
		String owner = act.getFacebookID();

		String uri = null;
		boolean bPublished = true;

		MediaAccountPostTypes types = act.getPostTypes(); // get the account's
															// post types...
		MediaAccountPostTypes.PostType myPostType = types.getPostType(map.post_type);

		if (map.post_metadata != null)
		{
			JSONObject jo = new JSONObject(map.post_metadata);
			if (jo.has("id"))
				uri = FacebookAPI.GRAPH_URL + jo.getString("id");
		}

		if (uri == null)
		{
			uri = FacebookAPI.GRAPH_URL + owner + "/" + myPostType.getPath();
		}

		FormHttpURLConnection postReq = null;

		try
		{
			postReq = getDefaultFormConnection(uri, "POST");
			JSONObject userPostData = new JSONObject(map.post_content);

			calitem item = null;
			DateFormat format = null;
			String dataValue = null;

			if (myPostType.supportsScheduledPublish()
					&& map.post_time.getTime() > System.currentTimeMillis() + 60 * 1000)
			{
				postReq.addFieldValue("scheduled_publish_time", Long.toString(map.post_time.getTime() / 1000));
				postReq.addFieldValue("published", "false"); // we have to
																// specifically
																// say this when
																// using
																// scheduled
																// posts!
				bPublished = false;
			}

			postReq.addFieldValue("access_token", act.getFacebookToken().toString());
			MediaAccountPostTypes.PostType.PostField pflds[] = myPostType.getFields();

			for (MediaAccountPostTypes.PostType.PostField fld : pflds)
			{
				if (userPostData.has(fld.getName()) && !fld.isMetaOnly())
				{
					if ("datetime".equals(fld.getDataType()))
					{ // convert this date to
						// something proper...
						if (userPostData.optBoolean(fld.getName() + "_dateonly", false))
						{

							if ("Event".equals(myPostType.getName()))
							{ // if this is an event, let FB know our
								// date
								// is date-only:

								postReq.addFieldValue("is_date_only", "true");
							}

							format = getDateFormat();
						}
						else
						{
							format = getTimeFormat();
						}

						if (item == null)
							item = new calitem(map.cal_item_id);

						format.setTimeZone((item.tz_string == null) ? WebApp.getTimeZone() : TimeZone
								.getTimeZone(item.tz_string));

						long longMils = userPostData.getLong(fld.getName());
						dataValue = format.format(new Date(longMils));
					}
					else
					{
						dataValue = userPostData.getString(fld.getName());
					}

					postReq.addFieldValue(fld.getName(), dataValue);
				}
			}

			postReq.sendRequest();
			dataValue = postReq.getResponseBody();

			JSONObject jo = new JSONObject(dataValue);

			if (jo.has("error"))
				throw new FacebookException(jo);
			else
			{
				jo.put("Published", bPublished);
				map.post_metadata = jo.toString();
			}
		} catch (IOException ex)
		{
			WebApp.log("FacebookAPI.makePost(\"" + uri + "\")", ex);
			throw new FacebookException(ex);
		} finally
		{
			if (postReq != null)
				postReq.disconnect();
		}
	}

	/**
	 * fetch a new form connection...
	 */
	private static FormHttpURLConnection getLoginFormConnection(String requesttype)
	{

		try
		{
			FormHttpURLConnection retval = new FormHttpURLConnection(FacebookAPI.getFacebookLoginProxy(), "POST");
			retval.setIgnoreSSLErrors(false);
			retval.setHtmlEncodeValues(false); // values are sent as-is, without
												// HTML encoding

			retval.setTimeout(30000);
			retval.addFieldValue("RequestType", requesttype);
			return retval;
		} catch (MalformedURLException e)
		{}
		catch (IOException e)
		{}
		return null;
	}

	/**
	 * fetch a new form connection...
	 */
	private static FormHttpURLConnection getDefaultFormConnection(String uri, String method)
	{
		try
		{
			FormHttpURLConnection retval = new FormHttpURLConnection(getProxyURL());
			retval.setIgnoreSSLErrors(false);
			retval.setHtmlEncodeValues(false); // values are sent as-is, without
												// HTML encoding

			retval.setTimeout(30000);

			retval.addFieldValue("_request_uri", uri);
			retval.addFieldValue("_request_method", method == null ? "POST"
					: method.trim().toUpperCase(Locale.ENGLISH));

			return retval;
		} catch (MalformedURLException e)
		{} // should never happen....
		catch (IOException iex) // should never happen...
		{}

		return null;
	}

	/**
	 * Test to see if an account is valid. Validates an account by making a call to get the account. We don't actually
	 * do anything with the returned Strings etc.
	 * 
	 * @param act
	 * @return true if the account can successfully be retrieved or false if not!
	 * @throws IOException
	 * @throws FacebookException
	 */
	public static boolean testFacebookAccount(MediaAccount act) throws IOException, FacebookException
	{
		boolean bWorks = false;
		FormHttpURLConnection postReq = getDefaultFormConnection(GRAPH_URL + act.getFacebookID() + "?access_token="
				+ act.getFacebookToken().toString(), "GET");

		int nResultCode = postReq.sendRequest();

		if (nResultCode == 200)
		{
			String dataValue = postReq.getResponseBody();

			JSONObject jo = new JSONObject(dataValue);
			if (jo.has("error"))
			{
				FacebookException fe = new FacebookException(jo);
				WebApp.log("testFacebookAccount() - Error: " + fe.toString());
				throw fe;
			}
			else
				bWorks = true;
		}

		return bWorks;
	}

	/**
	 * Given the provided setting, delete the post.
	 * 
	 * @param act
	 *            - account to use... ie: token data.
	 * @param map
	 *            - object we wish to delete; only the post_metadata field is really needed, but the post_type should
	 *            also be set.
	 * @param db
	 *            - logger... errors are logged to the database-backed log.
	 * @param resTexts
	 *            - language strings to use for error reporting.
	 * @return true if the delete was successful or false if error.
	 */
	public static boolean deletePost(MediaAccount act, MediaAccountPost map, Logger db, ResourceBundle resTexts)
			throws FacebookException
	{
		boolean bDeleted = false;
		JSONObject jo;

		if (map.post_metadata != null)
		{
			jo = new JSONObject(map.post_metadata);

			String id = jo.getString("id");
			String uri = GRAPH_URL + id + "?access_token=" + act.getFacebookToken().toString();

			try
			{
				FormHttpURLConnection postReq = getDefaultFormConnection(uri, "DELETE");

				postReq.sendRequest();

				String response = postReq.getResponseBody();

				bDeleted = response != null && "true".equalsIgnoreCase(response);

				postReq.disconnect();

				if (response.charAt(0) == '{')
				{
					jo = new JSONObject(response);
					throw new FacebookException(jo);
				}
			} catch (IOException ex)
			{
				WebApp.log("FacebookAPI.deletePost(\"" + uri + "\")", ex);
				throw new FacebookException(ex);
			}
		}

		return bDeleted;
	}

	public static JSONObject getTokenInformation(String token) throws FacebookException
	{
		FormHttpURLConnection postReq = null;
		JSONObject jo;

		try
		{
			postReq = getLoginFormConnection("GetTokenInfo");
			postReq.addFieldValue("access_token", token);

			postReq.sendRequest(); // handle any IO
									// exceptions...

			jo = new JSONObject(postReq.getResponseBody());
			if (jo.has("error"))
				throw new FacebookException(jo);

			return jo;
		} catch (IOException i)
		{
			WebApp.log("FacebookAPI.getTokenInformation()", i);
		} finally
		{
			if (postReq != null)
				postReq.disconnect();
		}

		return null;
	}

	/**
	 * convertToLongLived - converts a short-lived token to a long-lived token and returns the token.
	 * 
	 * @param token
	 *            - short-lived token
	 * @return long-lived token.
	 * @throws FacebookException
	 */
	public static String convertToLongLived(String token) throws FacebookException
	{
		String retval = null;
		FormHttpURLConnection postReq = getLoginFormConnection("ExchangeToken");

		postReq.addFieldValue("access_token", token);

		try
		{
			postReq.sendRequest(); // handle any IO
									// exceptions...

			JSONObject jo = new JSONObject(postReq.getResponseBody());
			if (jo.has("error"))
				throw new FacebookException(jo);
			else if (jo.has("token"))
				retval = jo.getString("token");
			else
				throw new FacebookException("Expected a token in data!");
		} catch (IOException i)
		{
			throw new FacebookException(i);
		} finally
		{
			postReq.disconnect();
		}

		return retval;
	}

	/**
	 * A string containing the Facebook login URL. This URL takes you to a login page AND asks for all authorizations
	 * you need.
	 * 
	 * @param redirect
	 *            url.... this is the URL the user is sent back to after they login.
	 * @param scope
	 *            each of the scope options listed here
	 * @return login URL. Simple Java string concatenation.
	 */
	public static String getLoginURL(String redirect, String... scope)
	{
		if (StringUtil.isEmpty(redirect))
			throw new IllegalArgumentException(redirect);
		StringBuilder sb = new StringBuilder(256);
		FacebookApp app = FacebookApp.getInstance();

		sb.append("https://www.facebook.com/dialog/oauth?client_id=" + app.getAppID());

		for (String str : scope)
			sb.append('&').append(str);

		sb.append("&redirect_uri=").append(redirect);

		return sb.toString();
	}

	/**
	 * Given a calitem, return a list of Facebook metatags... ie: strings that can be output to the HTML HEAD or given
	 * page.
	 * 
	 * <code>
	<meta property="og:title" content="The Rock"/>
	<meta property="og:See_also" content=
	"http://m.imdb.com/title/tt0117500/"/>
	<meta property="og:description" content=
	"During the tense final hours of the Cold War, a renegade American general seizes a stockpile of chemical weapons in
	the Bay Area, taking 81 tourists hostage on Alcatraz Island in protest against the U.S. government's rejection of
	his claims for compensation for soldiers exposed to secret chemical agents. The prison-fortress becomes a fortified
	bunker as the Unites States scrambles to stop the maniacal general's plans to launch attacks on three cities."/>
	<meta property="og:image" content=
	"http://ia.media- imdb.com/images/M/MV5BMTMwODY5MDc1Nl5BMl5BanBnXkFtZTgwODUzMTU1MTE@._V1_SX200.jpg"
	/>
	<meta property="og:type" content="movie"/>
	<meta property="og:url" content=
	"http://www.imdb.com/title/tt0117500/"/ >
	 * </code>
	 * 
	 * @param item
	 *            - calitem to process
	 * @return list of meta tags.
	 */
	public static List<String> getFacebookMeta(calitem item)
	{
		List<String> retval = new ArrayList<String>();

		retval.add("<meta property=\"og:title\" content=\""
				+ CalHelper.htmlEncode(item.description.replaceAll("<[^>]+>", "")) + "\" />");

		String strDesc = item.long_description;

		if (!StringUtil.isEmpty(strDesc))
		{
			strDesc = strDesc.replaceAll("(?i)<img[^>]+>", ""); // remove image
																// tags
			strDesc = StringUtil.stripHTML(strDesc); // strip out any other tags
			strDesc = StringUtil.extractText(strDesc, 256); // get a maximum of
															// 256 characters.

			retval.add("<meta property=\"og:description\" content=\"" + CalHelper.htmlEncode(strDesc).toString() + "\" />");
		}

		// For now, we'll just assume that all of the items we're using are
		// articles.
		retval.add("<meta property=\"og:type\" content=\"article\" />");

		// we first make a "see_also" tag from the main item if it's present and
		// properly formed
		if (item.add_info_url != null
				&& item.add_info_url.matches("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)"))
			retval.add("<meta property=\"og:see_also\" content=\"" + CalHelper.htmlEncode(item.add_info_url) + "\" />");

		// now let's see if we have an FB job on this item... if so, we can get
		// it's data!!!!

		boolean gotOGImage = false, gotOGDescription = false;

		for (MediaAccountPost map : MediaAccountPost.getItemsForEvent(item.cal_item_id, "post_time desc"))
		{
			try
			{
				JSONObject json = new JSONObject(map.post_content);

				if (json.has("og:description") && !gotOGDescription)
				{
					gotOGDescription = true;
					retval.add("<meta property=\"og:description\" content=\""
							+ CalHelper.htmlEncode(String.valueOf(json.get("og:description"))) + "\" />");
				}
				else if (json.has("description") && !gotOGDescription)
				{
					retval.add("<meta property=\"og:description\" content=\""
							+ CalHelper.htmlEncode(String.valueOf(json.get("description"))) + "\" />");
				}

			} catch (Exception e)
			{
			}
		}

		// if we do not have an OG_IMAGE, see if we can get at least one...
		if (!gotOGImage)
		{
			java.util.Set<String> images = SocialNetworkHelper.extractImages(item);
			for (String str : images)
				retval.add("<meta property=\"og:image\" content=\"" + CalHelper.htmlEncode(str) + "\" />");
		}

		// now let's get the XML!!!!!!!
		if (!StringUtil.isEmpty(item.xml_data))
		{
			Properties props = item.getXMLTabData();

			for (Object ok : props.keySet())
			{
				String key = (String) ok;
				boolean skip = false;

				for (int i = retval.size() - 1; i >= 0; i--)
				{
					if (retval.get(i).indexOf("property=\"" + ok + "\"") >= 0)
						retval.remove(i);
				}

				if (skip || key.startsWith("og:"))
					retval.add("<meta property=\"" + CalHelper.htmlEncode(key) + "\" content=\""
							+ CalHelper.htmlEncode(props.getProperty(key)) + "\" />");
			}
		}

		return retval;
	}
}
