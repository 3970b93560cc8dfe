package com.milator.cdaily.servlet;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.configuration;
import com.milator.cdaily.support.DebugLogger;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.ReverseDNSHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.cdaily.support.security.LoginResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet handling single sign-on logins and the installation
 * of the single sign-on site public key.
 *
 */
public class SSOLogin extends login
{
	private static final boolean DEBUG = false;
	private static final int ERROR_NOKEY = -101;
	private DebugLogger debugLogger;
	private static final int MAX_PENDING_REQUESTS = 32;
	private static final long MAX_TIMESTAMP_AGE = 30 * 1000;
	private static final String ERROR = "error";
	private static final String ERROR_MSG = "error_message";
	private static Map<String,SSOLoginEntry> _mRequests;
	private static final Map<String,Long> mUsedSignatures=new HashMap<String,Long>();

	/**
	 * Inner class used to store SSO Secret data. 
	 *
	 */
	private static final class SSOLoginEntry
	{
		public int userid;
		public long entryTime;
		
		public SSOLoginEntry(final int uid)
		{
			userid=uid;
			entryTime=System.currentTimeMillis();
		} // SSOLoginEntry() Constructor
		
		public boolean isExpired()
		{
			return entryTime<System.currentTimeMillis()-MAX_TIMESTAMP_AGE;
		} // isExpired()
		
	} // SSOLoginEntry
	
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init()
	{
	} // init()
	
	/**
	 * Given a JSON Object, return an "oUser".
	 * Used to centralize the search for a user object
	 * 
	 * @param jsObj
	 * @param loc
	 * @return oUser or null
	 */
	private User getUserFromData(JSONObject jsObj, final Locale loc)
	{
		User oUser=User.getUserByName(jsObj.getString("username"));
		if (oUser==null) oUser=User.getUserByNameCI(jsObj.getString("username").toLowerCase(loc));
		if (oUser==null) oUser=User.getByEMailAddress(jsObj.optString("email_address","~").toLowerCase(loc));
		if (oUser==null && jsObj.has("cdusername")) oUser=User.getUserByNameCI(jsObj.getString("cdusername").toLowerCase(loc));
		return oUser;
	} // getUserFromData()
	
	/**
	 * Executes URL and returns result as a string
	 * 
	 * @param urlString - full URL to execute
	 * @return - Content from the URL
	 * @throws IOException - potential IO Exception (passed through)
	 */
	private String callSSOURL(final String urlString) throws IOException
	{
		if (debugLogger!=null) debugLogger.log("SSOLogin.callSSOURL(\""+urlString+"\")");
		FormHttpURLConnection conn=null;
		String cResult=null;
		IOException eIO=null;
		try
		{
			conn = new FormHttpURLConnection(urlString,"GET");
			conn.setTimeout(15000);
			conn.sendRequest();
			cResult=conn.getResponseBody();
			if (debugLogger!=null) debugLogger.log("SSOLogin.callSSOURL() - conn.getResponseCode()="+conn.getResponseCode());
			if (conn.getResponseCode()!=HttpServletResponse.SC_OK)
			{
				WebApp.log("Error calling Single Signon URL ["+urlString+"]. Result was: "+conn.getResponseCode()+" Message: "+conn.getResponseMessage());
			} // if
		} // try
		catch (IOException e)
		{
			eIO=e;
		} // catch
		finally
		{
			if (conn!=null) conn.disconnect();
		} // finally
		if (eIO!=null) throw eIO;
		if (debugLogger!=null) debugLogger.log("SSOLogin.callSSOURL() returning: ["+cResult+"]");
		return cResult;
	} // callSSOURL()
	
	/**
	 * Validate the signature of a JSON Object
	 * @param objData - JSON Object to validate
	 * @param sitePubicKey 
	 * @return true if the signature is valid, false otherwise
	 */
	private boolean validateSignature(final JSONObject objData, final PublicKey sitePubicKey)
	{
		final String cReqSig=objData.optString("signature");
		if (StringUtil.isEmpty(cReqSig)) return false;
		final String lFieldsToConcatenate[]={"user_id","username","cdusername","email_address","ip_addr","timestamp"};
		boolean bValidSig=false;
		final StringBuilder oSB=new StringBuilder(256);
		
		for (String fieldname:lFieldsToConcatenate)
		{
			if (fieldname.equals("cdusername") && !objData.has("cdusername")) continue;
			oSB.append(objData.get(fieldname));
		}
		
		if (debugLogger!=null) debugLogger.log("Concatenated Data=["+oSB.toString()+"]");
		try
		{
			final byte[] lReqSignature=DatatypeConverter.parseHexBinary(cReqSig);
			String signatureAlgorithm=objData.getString("signature_algorithm");
			if ("sha256".equals(signatureAlgorithm)) signatureAlgorithm="SHA256withRSA";
			Signature sig = Signature.getInstance(signatureAlgorithm);
			sig.initVerify(sitePubicKey);
			sig.update(oSB.toString().getBytes("UTF-8"));
			bValidSig=sig.verify(lReqSignature);
		}
		catch(NoSuchAlgorithmException nsae)
		{ WebApp.log("Validating Signature",nsae); }
		catch (InvalidKeyException ike)
		{ WebApp.log("Invalid Key",ike); }
		catch (SignatureException se)
		{ WebApp.log("Validating Signature",se); }
		catch (UnsupportedEncodingException uee)
		{ WebApp.log("Converting bytes to utf-8",uee); }
		if (debugLogger!=null) debugLogger.log("SSOLogin.validateSignature() returns: "+bValidSig);
		return bValidSig;
	} // validateSignature()
	
	/**
	 * Remembers the signature of an accepted reply for as long as its timestamp is valid.
	 * @param cSignature - signature of the single signon reply
	 * @return true the first time the signature is seen, false for a replayed reply
	 */
	private static boolean isFirstUse(final String cSignature)
	{
		final long lNow=System.currentTimeMillis();
		synchronized (mUsedSignatures)
		{
			mUsedSignatures.values().removeIf(lUsed -> lUsed<lNow-360000l); // both sides of the 3 minute window
			return mUsedSignatures.putIfAbsent(cSignature,lNow)==null;
		}
	} // isFirstUse()
	
	/**
	 * Retrieves data based on the passed secret from the received request from the client.
	 * 
	 * @param req  - Servlet Request Object
	 * @param resp - Servlet Response Object
	 * @param secret - Secret passed as the hidden variable 
	 * @throws IOException - to the servlet container
	 */
	private void getSSOUser(final HttpServletRequest req, final HttpServletResponse resp, final String secret) throws IOException
	{
		if (debugLogger!=null) debugLogger.log("SSOLogin.getSSOUser() secret="+secret);
		final Map<String,SSOLoginEntry> mRequests=getSSORequestMap();
		int nUUID=Integer.MIN_VALUE;
		synchronized (mRequests)
		{
			if (mRequests.containsKey(secret))
			{
				nUUID=mRequests.get(secret).userid;
				mRequests.remove(secret);
			}
		}
		if (nUUID==Integer.MIN_VALUE) 
		{
			if (debugLogger!=null) debugLogger.log("secret not found in map.");
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
		else
		{
			final HttpSession oSess=unfixSession(req);
			final User oUser=new User(nUUID);
			final ReverseDNSHelper oDNS=new ReverseDNSHelper(oUser,req.getHeader("user-agent"),req.getRemoteAddr());
			final Thread oThr=new Thread(oDNS);
			oThr.setDaemon(true);
			oThr.start();
			oSess.setAttribute("oUser",oUser);
			ParameterParser oPP=new ParameterParser(req);
			resp.sendRedirect(getDestination(oPP,oSess));
		}
	} // getSSOUser()
	
	/* (non-Javadoc)
	 * @see com.milator.cdaily.servlet.login#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException
	{
		// check for a secret. If it's set, retrieve the user info from the POST that happened first.
		final String cSecret=req.getParameter("secret");
		if (cSecret!=null)
		{
			getSSOUser(req,resp,cSecret);
			return;
		} // if (cSecret!= null)

		final String cSSOURL=req.getParameter("ssourl");
		if (debugLogger!=null) debugLogger.log(dumpRequest(req));
		if (cSSOURL==null) throw new IllegalStateException();
		
		JSONObject objData=null;
		try
		{
			final String cResult=callSSOURL(cSSOURL);
			objData=new JSONObject(cResult);
		} // try
		catch (JSONException ex)
		{
			if (debugLogger!=null) debugLogger.log("SSOLogin.doGet() Error instantiating objData - "+ex.toString());
		} // catch
		catch (IOException ex)
		{
			if (debugLogger!=null) debugLogger.log("SSOLogin.doGet() Error making callback to URL - "+ex.toString());
		} // catch()
		
		if (objData==null || objData.length()==0)
		{
			if (debugLogger!=null) debugLogger.log("SSOLogin.doGet() objData==null or length()=0. Redirecting to password login.");
			resp.sendRedirect("login.html");
			return;
		} // objData==null or length()=0
		
		// if we're here, we have something from the callback URL!
		final Locale locale=getNegotiatedLocale(req);
		final ResourceBundle rb=getResourceBundle(locale);
		if (debugLogger!=null) debugLogger.log("SSOLogin.doGet(), objData="+objData.toString(4));
		final PublicKey sitePubicKey=configuration.getSSOPubKey(req);
		User oUser=getUserFromData(objData,locale);
		
		// check for valid public key and user account.
		String cMessage=null;
		String cUName=null;
		
		if (sitePubicKey==null)
		{
			if (oUser!=null && oUser.isEnabled() && oUser.checkSystemSecurity("tok_EditConfig"))
			{
				cUName=oUser.user_name;
				cMessage=rb.getString("SSOLoginToEnable");
				final String cTestURL=cSSOURL.replaceAll("cdaction=1", "cdaction=2"); // get site public key and CD Site URL
				final String cLogPrefix="SSOLogin.doGet() - callSSOURL('"+cTestURL+"')";
				String cR=null;
				try
				{
					cR=callSSOURL(cTestURL);
					if (debugLogger!=null) debugLogger.log(cLogPrefix+" Attempted Public Key Retrieval - Returned Value="+cR);
					JSONObject o=new JSONObject(cR);
					
					if (!cTestURL.startsWith(o.getString("site_url")))
						throw new IllegalStateException("URL Mismatch. site_url="+o.getString("site_url")+" request URL="+cTestURL);
					if (!o.has("public_key") || o.isNull("public_key"))
					{
						WebApp.log(cLogPrefix+" does not contain public_key or it's null. Returned Value was: "+cR);
					}
					else
					{
						final Properties p=new Properties();
						p.setProperty("public_key",o.getString("public_key"));
						p.setProperty("site_url",o.getString("site_url"));
						final HttpSession oSess=req.getSession(true);
						synchronized (oSess)
						{
							oSess.setAttribute("sso_pubkey", p); // installed by login.html after the log-in
						}
					}
				} // try
				catch (JSONException e)
				{
					WebApp.log(cLogPrefix+" returned: "+cR+" which generated "+e.toString());
				}
				catch (IOException e)
				{
					WebApp.log(cLogPrefix+" generated an IOException: "+e.toString());
				}
			} // if user may edit the configuration
			else // user not found, not enabled or not allowed to edit the configuration
			{
				cMessage=rb.getString("SSOLoginNotEnabled");
			}
		} // if (sitePubicKey==null)

		if (oUser==null || !oUser.isEnabled())
		{
			cMessage=rb.getString("UserAccountNotFoundOrDisabled");
		}
		else if (cMessage==null)
		{
			final long nTimestamp=objData.getLong("timestamp");
			// is the timestamp and time difference separated by more than 3 minutes?
			if (Math.abs(System.currentTimeMillis()-(nTimestamp*1000))>180000l)
			{
				cMessage=rb.getString("SSOTimestampFailure");
			}
		} // if (oUser==null)
		
		if (cMessage!=null)
		{
			if (debugLogger!=null) debugLogger.log("SSOLogin dislaying standard login page. cMessage=["+cMessage+"]");
			final AuthenticationProvider prov=WebApp.getAuthenticationProvider();
			final boolean bPWChangeAllowed=(prov.isProviderFlagSet(1) || prov.isProviderFlagSet(4))
						&& "no".equalsIgnoreCase(WebApp.getProperty("DisablePasswordChange","no"));
			final PrintWriter pw=getPrintWriter(req,resp);
			setContentType(resp);
			setNoCache(resp);
			renderStandardBrowserPage(req,cMessage,cUName,null,bPWChangeAllowed,prov,locale,rb,pw);
			pw.close();
			return;
		}
		
		// If we're here, we have a site public KEY and a user is enabled and found.
		if (validateSignature(objData,configuration.getSSOPubKey(req)) && isFirstUse(objData.optString("signature")))
		{
			final HttpSession session=unfixSession(req);
			oUser.setLocales(req.getLocales());
			setLastLogin(oUser,req.getHeader("user-agent"),req.getRemoteAddr());
			synchronized(session)
			{
				session.setAttribute("oUser",oUser);
			}
			final ParameterParser oParms=new ParameterParser(req);
			resp.sendRedirect(getDestination(oParms,session));
		}
		else
		{
			final String cLogMsg="Error validating signature of single signon user. Data="+objData.toString(4);
			if (debugLogger!=null) debugLogger.log(cLogMsg);
			WebApp.log(cLogMsg);
			resp.sendRedirect("login.html");
		} // invalid signature
	} // doGet()

	/* (non-Javadoc)
	 * @see com.milator.cdaily.servlet.login#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(final HttpServletRequest aReq, final HttpServletResponse oResp) throws IOException
	{
		if (debugLogger!=null) debugLogger.log(dumpRequest(aReq));
		
		// get locale and resource bundle for any translation needed.
		final Locale oLoc=getNegotiatedLocale(aReq);
		final ResourceBundle oRB=getResourceBundle(oLoc);

		final JSONObject objResult=new JSONObject();
		objResult.put(SSOLogin.ERROR, 0); // no error yet
		objResult.put(SSOLogin.ERROR_MSG, "");
		final String cAction=aReq.getParameter("action");
		if ("SSOLogin2".equals(cAction))
		{
			doSSOLogin2(aReq,oRB,oLoc,objResult);
		} // if ("SSOLogin2...
		else if ("InstallPubKey".equals(cAction))
		{
			doPubKeyInstall(aReq,oRB,oLoc,objResult);
		} // if ("InstallPubKey")
		
		final PrintWriter pw=getPrintWriter(aReq,oResp);
		oResp.setContentType("text/javascript; charset=UTF-8");
		oResp.setDateHeader("Expires",0);
		setNoCache(oResp);
		if (debugLogger!=null) debugLogger.log("SSOLogin.doPost() returns: "+objResult.toString(4));
		if (objResult.getInt(SSOLogin.ERROR)!=0) WebApp.log("SSOLogin.doPost() returns: "+objResult.toString());
		pw.print(objResult.toString());
		pw.close();
	} // doPost()
	
	private synchronized Map<String,SSOLoginEntry> getSSORequestMap()
	{
		if (_mRequests==null) _mRequests=new HashMap<String,SSOLoginEntry>();
		return _mRequests;
	}
	
	private void doSSOLogin2(final HttpServletRequest aReq, final ResourceBundle oRB, final Locale oLoc, final JSONObject objResult)
	{
		final PublicKey pk=configuration.getSSOPubKey(aReq);
		if (pk==null)
		{
			if (debugLogger==null) // only if debug logging is off, since it's already in there.
				WebApp.log(dumpRequest(aReq));
			objResult.put(SSOLogin.ERROR, SSOLogin.ERROR_NOKEY);
			objResult.put(SSOLogin.ERROR_MSG, "No Public Key Available.");
			return;
		} // if() no key.
		Map<String,SSOLoginEntry> mRequests=getSSORequestMap();
		if (mRequests==null)
		{
			mRequests=new HashMap<String,SSOLoginEntry>();
		} // if (null)
		else if (!mRequests.isEmpty())
		{
			// look for expired entries.
			final List<String> lMarked=new ArrayList<String>();
			synchronized (mRequests)
			{
				Iterator<Map.Entry<String, SSOLoginEntry>> oIter=mRequests.entrySet().iterator();
				while (oIter.hasNext())
				{
					final Map.Entry<String, SSOLoginEntry> oEntry=oIter.next();
					if (oEntry.getValue().isExpired()) lMarked.add(oEntry.getKey());
				}
				Iterator<String> oiSweeper=lMarked.iterator();
				while (oiSweeper.hasNext())
					mRequests.remove(oiSweeper.next());
				// check for overflow into an error condition.
				if (mRequests.size()>SSOLogin.MAX_PENDING_REQUESTS)
				{
					objResult.put(SSOLogin.ERROR, MAX_PENDING_REQUESTS);
					objResult.put(SSOLogin.ERROR_MSG, "To many SSO Requests Pending.");
				} // if
			} // synchronized
		} // if (!mRequests.isEmpty()) mRequests contains some data
		ParameterParser oPP=new ParameterParser(aReq);
		final String cEncryptedSecret=oPP.getStringParameter("encryptedSecret");
		if (StringUtil.isEmpty(cEncryptedSecret))
		{
			objResult.put(SSOLogin.ERROR, -1);
			objResult.put(SSOLogin.ERROR_MSG, "Invalid encryptedSecret value.");
			return;
		} // if
		
		Exception eParent=null;
		String cMessage=null;
		try
		{
			final byte[] byteEncryptedSecret=DatatypeConverter.parseHexBinary(cEncryptedSecret);
			Cipher cipher=Cipher.getInstance("RSA");
			if (debugLogger!=null) debugLogger.log("cipher="+cipher.getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, pk);
			final byte[] byteDecryptedSecret=cipher.doFinal(byteEncryptedSecret);
			final String decryptedSecret=new String(byteDecryptedSecret,"UTF-8");
			if (debugLogger!=null) debugLogger.log("decrypted Secret="+decryptedSecret);
			final String[] lIDTuple=decryptedSecret.split(":"); // ID:user_name ([0]=ID, [1]=user_name)
			JSONObject jsObj=new JSONObject();
			jsObj.put("username",lIDTuple[1]);
			if (lIDTuple[1].indexOf('@')>0) jsObj.put("email_address",lIDTuple[1]);
			User oU=getUserFromData(jsObj,oLoc);
			if (oU==null || !oU.isEnabled())
			{
				objResult.put(SSOLogin.ERROR, -10);
				objResult.put(SSOLogin.ERROR_MSG, oRB.getString("InvalidUserOrPW")); // Generic error message
			}
			else
			{
				synchronized (mRequests)
				{
					mRequests.put(lIDTuple[0], new SSOLoginEntry(oU.user_id));
				} // synchronized()
			}
		} 
		catch(GeneralSecurityException gse)
		{ 
			eParent=gse;
			cMessage=gse.toString()+" - ******* This may be caused by an invalid (or mismatched) public key.";
		}
		catch (UnsupportedEncodingException uee)
		{
			eParent=uee;
			cMessage="Converting bytes to utf-8";
		}
		if (eParent!=null)
		{
			if (cMessage==null) cMessage=eParent.toString();
			if (debugLogger!=null) debugLogger.log(cMessage,eParent);
			WebApp.log(cMessage,eParent);
			objResult.put(SSOLogin.ERROR, -99);
			objResult.put(SSOLogin.ERROR_MSG, eParent.toString());
		}
	} // doSSOLogin2()

	private void doPubKeyInstall(final HttpServletRequest aReq, final ResourceBundle oRB, final Locale oLoc, final JSONObject objResult)
	{
		final AuthenticationProvider prov=WebApp.getAuthenticationProvider();
		final ParameterParser oPP=new ParameterParser(aReq);
		final LoginResult res=prov.authenticateUser(oPP.getStringParameter("username"),oPP.getStringParameter("password"),oRB,oLoc);
		if (res.getResult() && res.getUser().checkSystemSecurity("tok_EditConfig"))
		{
			User oU=res.getUser();
			Logger oL=new Logger(oU,oRB,aReq);
			if (debugLogger!=null) debugLogger.log("SSOLogin.doPubKeyInstall(), installing key from account: "+oU.user_name);
			if (configuration.getSSOPubKey(aReq)==null)
			{
				final String cMessage="Installing Public Key from Source: "+aReq.getRemoteAddr();
				oL.logSystem(cMessage);
				oL.logObjectMessage(32775, -1, cMessage);
				configuration.addSitePublicKey(oPP.getStringParameter("site_url"),oPP.getStringParameter("pubkey"));
			} // if!has
			else // site already has a public key.
			{
				objResult.put(ERROR, -2);
				objResult.put(ERROR_MSG, "Public Key Already Exists.");
			}
		} // if
		else
		{
			objResult.put(ERROR, -4);
			objResult.put(ERROR_MSG, "Error authenticating user: "+aReq.getParameter("username"));
		}
	} // doPubKeyInstall()
}
