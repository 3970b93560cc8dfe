/*
 * Serves the login page for standard and mobile browsers and processes the credentials posted back
 * to it. doPost hands every request to doGet. doGet first deals with an expired application, a
 * redirect to a secure URL, single-sign-on forwarding and the two nonce logins. On a submit it
 * runs the rate limit, authenticates through the AuthenticationProvider, and then either redraws
 * the form with a failure message or stores the user in the session returned by unfixSession and
 * redirects. The static limiters keyed by remote address are shared by all requests. Last-login
 * recording, and for some licensing setups the disabling of other users, run on threads in one
 * shared thread group.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.io.StreamUtils;
import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.net.HttpResponseException;
import com.MilaTor.net.RateLimiter;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.configuration;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.ReverseDNSHelper;
import com.milator.cdaily.support.WebApp;
import com.milator.cdaily.support.licensing.AbstractLicensingModel;
import com.milator.cdaily.support.licensing.ComponentLicensingModel;
import com.milator.cdaily.support.licensing.Feature;
import com.milator.cdaily.support.security.AuthenticationProvider;
import com.milator.cdaily.support.security.LoginResult;
import com.milator.security.EventSeverity;
import com.milator.security.ReportedSecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class login extends CalServlet {
	public static final String USER_ID_FIELD = "txtUserID";
	public static final String PASSWORD_FIELD = "txtPassword";
	/**
	 * getDestination looks up keys here with Arrays.binarySearch, so the array must stay sorted in
	 * String.compareTo order. It is sorted now: "_" sorts before lowercase letters, and
	 * "txtPassword" sorts before "txtUserID". A new name put out of order can make the search miss
	 * keys and leak those fields into the redirect URL.
	 */
	private static final String[] LOGIN_FIELDS = { "_txtPassword", "btnSubmit", "chkRememberPassword", "secret", "target",
			"transform_seed", PASSWORD_FIELD, USER_ID_FIELD };
	public static final String DEFAULT_LOGIN_PAGE = "Welcome.html?from_login=1";
	private final static boolean DEBUG_LOGIN = false;
	private final static boolean DEBUG_NONCE = false;

	/**
	 * Keyed by the client's remote address. 60 * 60000 ms is one hour.
	 */
	private static RateLimiter<String> limiter = new RateLimiter<String>(512, 15, 60 * 60000);
	private static RateLimiter<String> notifyLimiter;
	static {
		// 30000 ms is 30 seconds.
		limiter.setSleepMillis(30000);

		// Used only to throttle the security notifications in addRateLimitEntry. The pairs carry
		// one-hour (3,600,000 ms) and one-day (86,400,000 ms) periods; both fit in an int without
		// overflow.
		notifyLimiter = new RateLimiter<String>(512, new long[][] { { 1, 60 * 60000 }, { 3, 24 * 60 * 60000 } });
	}
	// thread group for the background work done after a login
	private static ThreadGroup tg;
	static {
		tg = new ThreadGroup("Login");
		// A daemon thread group is destroyed when its last thread ends; keeping it non-daemon lets
		// later logins keep adding threads to it.
		tg.setDaemon(false);
	}

	/**
	 * Returns at once: the reverse-DNS helper runs on its own thread. If Thread.start throws
	 * IllegalThreadStateException, the browser and IP are written synchronously instead, and the
	 * user-disabling thread is not attempted.
	 */
	protected void setLastLogin(final User user, final String userAgent, final String ip) {
		ReverseDNSHelper rdns = new ReverseDNSHelper(user, userAgent, ip);
		try {
			Thread t = new Thread(tg, rdns, "setLastLogin-Thread");

			t.start();

			// Only under component licensing without the CONFIG_USERS feature, and only when the
			// logged-in user is not a support user, does a second thread disable every user other
			// than this one.
			if ((WebApp.isComponentLicensing()) && (!WebApp.isFeatureAvailable(Feature.CONFIG_USERS)
					&& !WebApp.isSupport(user))) {
				// disable all the users...
				t = new Thread(tg, new Runnable() {
					@Override
					public void run() {
						com.milator.cdaily.business.User.disableUsersNot(user.user_id);
					}
				}, "disable-users-thread");
				t.start();

			}
		} catch (IllegalThreadStateException itse) {
			// the thread could not be started, so record the login directly
			WebApp.log("login.java", itse);
			try {
				user.setLastBrowserAndIP(userAgent, ip);
			} catch (SQLException sqle) {
				WebApp.log("login.java", sqle);
			}
		}

	}

	// escapes a value for use inside a double-quoted HTML attribute
	private static String escapeAttr(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Writes the whole standard login page to pw but does not close it; doGet closes it. userID
	 * and password are redisplayed values, and mailLink is computed by doGet.
	 */
	protected void renderStandardBrowserPage(HttpServletRequest req, String message, String userID, String password,
			boolean mailLink, AuthenticationProvider ap, Locale l, ResourceBundle rb, PrintWriter pw) {
		pw.println(getHtml5Tag(rb.getLocale().getLanguage())
				+ getHeadBlock(rb.getString("LoginTitle"), ("\n<META NAME=\"ROBOTS\" CONTENT=\"NOINDEX, NOFOLLOW\">\n"))
				+ getBodyTag("MHLogin plain", "onload=\"loadFunc();\""));

		pw.println(getInternalHeader(l, rb));

		// begin script
		pw.println(getDijitScriptAMD(l));
		pw.println("<SCRIPT TYPE=\"text/javascript\">");

		pw.println("function loadFunc() {");
		pw.println("\tdocument.frmLogin." + USER_ID_FIELD + ".focus();");
		pw.println("\tdocument.frmLogin." + USER_ID_FIELD + ".select();");

		// Frame-busting: when the page is loaded inside a frame, the top window is sent to this
		// page's URL.
		pw.println("if (window.top!=window.self) {");
		pw.println("\twindow.top.location=self.location;");
		pw.println("\t}");
		pw.println("}");
		pw.println("function goMobile(){");
		pw.println("window.location.href='MobileLogin.html';");
		pw.println("}");
		pw.println("</SCRIPT>");
		// end script

		// start content
		pw.println("<DIV STYLE=\"padding-top:20px;\" ID=CDContent>");
		if (message != null && message.length() > 0) {
			// A message starting with '<' is written as raw HTML. doGet's failure message starts
			// with "<div", so it takes this path, while plain text is wrapped by addPageAlert.
			if (message.charAt(0) == '<')
				// if the first char is a HTML opener, then write it directly otherwise we call it an alert
				pw.println(message);
			else
				pw.println(addPageAlert(message));
		}

		// place md5.js here if needed
		if (ap.isProviderFlagSet(8)) {
			pw.println(getScriptTags("md5.js"));

			pw.println("<SCRIPT TYPE=\"text/javascript\">");

			pw.println("function preTransform(){");
			// The browser posts md5(md5(seed) + md5(trimmed password)) in the hidden txtPassword
			// field and clears the visible field. Only the hash goes out under the name the server
			// reads.
			pw.println(
					"   document.frmLogin." + PASSWORD_FIELD + ".value=hex_md5(hex_md5(document."
							+ "frmLogin.transform_seed.value)+hex_md5(trim(document.frmLogin._"
							+ PASSWORD_FIELD + ".value)));");
			pw.println("   // alert(frmLogin." + PASSWORD_FIELD + ".value);");
			pw.println("   document.frmLogin._" + PASSWORD_FIELD + ".value='';");
			pw.println("}");
			pw.println("</SCRIPT>");
		}

		pw.println("<FORM NAME=\"frmLogin\" METHOD=\"Post\" ACTION=\"login.html\"");

		if (ap.isProviderFlagSet(8)) {
			// and the second form for md5 related items...
			pw.println("onsubmit=\"preTransform();\">");
			// The seed is the server time in milliseconds when the page is drawn. doGet accepts it
			// only if it is between 0 and 30 minutes old.
			pw.println("<INPUT TYPE=HIDDEN NAME=\"transform_seed\" VALUE=\"" + System.currentTimeMillis() + "\">");
			pw.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + PASSWORD_FIELD + "\">");
		} else {
			pw.println(">");
		}
		pw.println("<TABLE style=\"width: 450px;\" Class=FormWrapper>");
		pw.println("<TR><TH Class=Title>" + WebApp.getProperty("CustomerName") + "<DIV Class=IconContainer>");

		// True when a public user exists for the request; it adds the return-to-calendar link and
		// button.
		boolean bpc = WebApp.getPublicUser(req) != null;

		if (bpc) {
			pw.println(CSSIcons.getLinkIcon("monthcal", "View.html", rb.getString("ReturnCalendar")));
		}
		pw.println(getCssHelpLink("206.htm", CSSIcons.ICONSIZE_NORMAL, rb) + "</DIV></TH></TR>");
		pw.println("<TR><TD>");
		pw.println("<TABLE Class=WrappedForm>");
		pw.println("<TR>");
		pw.println("   <TH><LABEL for=\"" + USER_ID_FIELD + "\">" + rb.getString("UserID") + "</LABEL></TH>");
		pw.println("   <TD>");

		String placeHolder = WebApp.getProperty("UserID.placeholder");

		// The VALUE attribute is written only for a non-empty userID, and it is escaped for the
		// attribute.
		pw.println("      <INPUT TABINDEX=1 TYPE=\"Text\" SIZE=\"15\" NAME=\"" + USER_ID_FIELD + "\" ID=\"" + USER_ID_FIELD
				+ "\" " + (StringUtil.isEmpty(userID) ? "" : "VALUE=\"" + escapeAttr(userID) + "\" ") +
				(placeHolder == null ? "" : "placeholder=\""+placeHolder+"\" ")
				+ "REQUIRED>");
		pw.println("   </TD>");
		pw.println("</TR>");
		pw.println("<TR>");
		pw.println("   <TH ><LABEL for=\"idPassword\">" + rb.getString("Password") + "</LABEL></TH>");
		pw.println("   <TD>");
		// With provider flag 8 the visible field is named _txtPassword, so the plain password
		// lands in the field that preTransform clears.
		pw.println("      <INPUT TABINDEX=2 TYPE=\"Password\" SIZE=\"15\" NAME=\""
				+ (ap.isProviderFlagSet(8) ? "_" : "") + PASSWORD_FIELD
				+ "\" ID=\"idPassword\" "
				+ (StringUtil.isEmpty(password) ? "" : "VALUE=\"" + escapeAttr(password) + "\"") + ">");
		pw.println("   </TD>");
		pw.println("</TR>");
		pw.println("</TABLE>");
		pw.println("</TD></TR>");
		pw.println("<TR>");

		pw.println("   <th Class=Controls>");
		pw.println("      <INPUT STYLE=\"height: 32px;\" TABINDEX=3 TYPE=\"Submit\" VALUE=\"" + rb.getString("Login")
				+ "\" NAME=\"btnSubmit\">");
		if (bpc) {
			pw.println("\t\t<INPUT TYPE=Button onclick=\"window.location='View.html';\" STYLE=\"height: 32px;\" VALUE=\""
					+ rb.getString("ReturnCalendar") + "\">");
		}
		pw.println("\t\t<INPUT style=\"height: 32px;\" TYPE=Button onclick=\"goMobile();\" VALUE=\""
				+ rb.getString("MobileViewer") + "\">");
		pw.println("   </Th>");
		pw.println("</TR>");

		if (mailLink) {
			pw.println("<TR><TD style=\"padding: 4px; padding-top: 1em;\" >"
					+ "<A style=\"text-decoration: underline; font-size: small;\" TITLE=\""
					+ rb.getString("PWMailMessage") + "\" HREF=\"MailPassword.html\">" + rb.getString("MailPassTitle")
					+ "</A>"
					+ "</TD></TR>");
		}

		// The demo-mode warning appears only while the licensing model reports the copy as
		// unlicensed.
		if (!WebApp.getLicensingModel().isLicensed()) {
			pw.println("<TR><TD style=\"padding: 4px;\"><H1>" + rb.getString("DemoModeWarning") + "</H1>"
					+ rb.getString("DemoLimitWarning") + "</TD></TR>");
		}
		AbstractLicensingModel alm = WebApp.getLicensingModel();

		// The notice is hidden only when the branding property equals exactly "1". The link target
		// depends on whether the licensing model is a ComponentLicensingModel.
		if (!"1".equals(WebApp.getBrandingProperties().getProperty("SuppressCopyrightNotice"))) {
			pw.println("<TR><TD style=\"padding: 4px; padding-top: 1em;\" ID=AppCopyrightInfo><A "
					+ " style=\"font-size: x-small;\" HREF=\""
					+ ((alm instanceof ComponentLicensingModel) ? "http://www.product-site.example/"
							: "http://www.vendor-site.example/")
					+ "\">" + WebApp.getName() + "</A><BR><SPAN " + " style=\"font-size: x-small;\">"
					+ "Copyright 2002-2018, Sample Vendor Co. All Rights Reserved" + "</SPAN>" + "</TD></TR>");
		}

		pw.println("</TABLE>");
		pw.println("</FORM>");

		pw.println("<BR>");

		pw.println(getSiteHelp(req, l));
		pw.println("</DIV></BODY></HTML>");

	}

	/**
	 * Mobile variant of the login page. It posts to MobileLogin.html, which doGet treats as a
	 * mobile login. Unlike the standard page it writes message without checking its first
	 * character, so a plain-text message is not wrapped as an alert.
	 */
	private void renderMobileBrowserPage(HttpServletRequest req, String message, String userID, String password,
			boolean mailLink, AuthenticationProvider ap, Locale l, ResourceBundle rb, PrintWriter pw) {
		pw.println(MobileServlet.getPageHead("", l, rb.getString("Login")));
		pw.println("<script type=\"text/javascript\">");
		// The frame check returns before parser.parse(), so a framed copy is not parsed before the
		// top window navigates away.
		pw.println(
				"require([\"dojox/mobile/parser\",\"dojox/mobile/deviceTheme\",\"dojox/mobile/Heading\",\"dojox/mobile/ScrollableView\",\"dojo/domReady!\"],function(parser){");
		// replicate the logic of the non mobile page here
		pw.println("if (window.top!=window.self) {");
		pw.println("\t    window.top.location=self.location;");
		pw.println("       return;");
		pw.println("\t}");
		pw.println("\tdocument.frmLogin."+ USER_ID_FIELD + ".focus();");
		pw.println("\tdocument.frmLogin."+ USER_ID_FIELD + ".select();");
		pw.println("   parser.parse();");
		pw.println("});");

		// Always emitted, but it is wired to the submit button only when provider flag 8 is set.
		// Returning true lets the submit go ahead.
		pw.println("function preTransform(){");
		pw.println("   document.frmLogin." + PASSWORD_FIELD + ".value=hex_md5(hex_md5(document.frmLogin"
				+ ".transform_seed.value)+hex_md5(trim(document.frmLogin._" + PASSWORD_FIELD + ".value)));");
		pw.println("   document.frmLogin._" + PASSWORD_FIELD + ".value='';");
		pw.println("   return true;");
		pw.println("}");
		pw.println("</script>");

		pw.println("<form name=\"frmLogin\" method=\"POST\" action=\"MobileLogin.html\">");

		pw.println(
				"<div data-dojo-type=\"dojox/mobile/Heading\" data-dojo-props='fixed:\"top\"'>");
		pw.println("<table><tr><td style=\"width:50%;\">"
						+ "<h3 style=\"display: inline;\">" + rb.getString("Login") + "</H3></TD>");

		boolean bpc = WebApp.getPublicUser(req) != null;

		if (!bpc) {
			pw.println("<TD>&nbsp;</TD>");
		} else {
			CSSIcons.CSSIcon icon = CSSIcons.getIcon("ical", "window.location='ViewMobile.html';",
					rb.getString("Day"));
			pw.println("<td style=\"text-align: right;\">" + icon.toString() + "</td>");
		}
		pw.println("</TABLE>");
		pw.println("</div>");

		pw.println("<div data-dojo-type=\"dojox/mobile/ScrollableView\">");
		pw.println("<SPAN Class=CustomerNameText>" + WebApp.getProperty("CustomerName")
				+ "</SPAN><BR><BR>");
		if (message.length() > 0) {
			pw.println(message);
		}
		pw.println("<LABEL FOR=\"IDtxtUserID\">" + rb.getString("UserID") + "</LABEL><BR>");

		String placeHolder = WebApp.getProperty("UserID.placeholder");

		pw.println("<input autocorrect=\"off\" autocapitalize=\"none\" autofocus required tabindex=1 type=text name=\""
				+ USER_ID_FIELD + "\" ID=\"IDtxtUserID\" VALUE=\"" + escapeAttr(userID) + "\" "
				+ (placeHolder == null ? "" : "placeholder=\""+placeHolder+"\" ")
				+ "><BR>");

		pw.println("<LABEL FOR=\"idPassword\">" + rb.getString("Password") + "</LABEL><BR>");

		pw.println("<INPUT TABINDEX=2 TYPE=\"Password\" SIZE=\"15\" NAME=\""
				+ (ap.isProviderFlagSet(8) ? "_" : "") + PASSWORD_FIELD
				+ "\" ID=\"idPassword\" VALUE=\"" + escapeAttr(password) + "\">");

		pw.println("<br><br>");

		// The hidden seed and txtPassword fields are written only in the hashed mode, which
		// matches what doGet reads there.
		if (ap.isProviderFlagSet(8)) {
			pw.println("<input tabindex=3 type=\"submit\" VALUE=\"" + rb.getString("Login")
					+ "\" NAME=\"btnSubmit\" onclick=\"return preTransform();\">");
			pw.println("<input type=hidden name=\"transform_seed\" value=\"" + System.currentTimeMillis() + "\">");
			pw.println("<input type=\"hidden\" name=\"" + PASSWORD_FIELD + "\">");
		} else {
			pw.println("<input tabindex=3 type=\"Submit\" VALUE=\"" + rb.getString("Login")
					+ "\" NAME=\"btnSubmit\">");
		}
		if (mailLink) {
			pw.println("<input type=button tabindex=4 value=\"" + rb.getString("MailPassTitle")
					+ "\" onclick=\"javascript:{window.location.href='MailPassword.html';}\">");
		}
		pw.println("<br><br>");
		pw.println("<A HREF=\"login.html\">" + rb.getString("StandardBrowserVersion") + "</A><BR><BR>");

		if (!"1".equals(WebApp.getBrandingProperties().getProperty("SuppressCopyrightNotice"))) {
			pw.println(WebApp.getName() + "<BR><A STYLE=\"font-size:smallest;\" HREF=\""
					+ "http://www.vendor-site.example/" + "\">"
					+ "Copyright 2002-2018, Sample Vendor Co. All Rights Reserved" + "</A>"
					+ "<BR><BR>");

		}

		if (!WebApp.getLicensingModel().isLicensed()) {
			pw.println("<H1>" + rb.getString("DemoModeWarning") + "</H1>" + rb.getString("DemoLimitWarning"));
		}

		pw.println("</div></form>");

		pw.println("</body></html>");

	}

	/**
	 * Counts toward the rate limit before anything else, so a refused address gets 403 and false.
	 * Integer.parseInt throws NumberFormatException for a missing or non-numeric user_id, and this
	 * method does not catch it. On success the user is placed in the session, and doGet then
	 * redirects to the password change page.
	 */
	private boolean doNonceLogin(HttpServletRequest request, HttpServletResponse response, ResourceBundle rb,
			Locale l) {
		boolean res = false;
		if (!addRateLimitEntry(request, response)) {
			return false;
		}
		User user = new User(Integer.parseInt(request.getParameter("user_id")));

		if ((user.user_id != 0) && (user.isEnabled())) {
			// let's do the nonce check here...
			String nonceToCheck = request.getParameter("pwnonce");

			// The stored preference may hold several nonces separated by commas; a match with any
			// one of them is enough. For example, a stored "a1,b2" with pwnonce=b2 succeeds.
			String userNonce = user.getUserPreference("pwnonce", null);

			if (nonceToCheck != null && userNonce != null) {
				String[] userNonceList;

				// The test is > 0, so a value whose only comma is at index 0 stays a single entry:
				// ",x" must match as ",x".
				if (userNonce.indexOf(',') > 0) {
					userNonceList = userNonce.split(",");
				} else {
					userNonceList = new String[] { userNonce };
				}

				for (String chkNonce : userNonceList) {
					if (nonceToCheck.equals(chkNonce)) {
						res = true;
						break;
					}
				}
			}

			// Only a match clears the limiter entry for this address; a failed nonce leaves the
			// attempt counted.
			if (res == true) {
				// set the authenticated user name in session

				limiter.removeLimitEntry(request.getRemoteAddr());
				HttpSession session = unfixSession(request);
				synchronized (session) {
					session.setAttribute("oUser", user);
				}
				WebApp.getAuthenticationProvider().processSuccessfulLogin(user, rb, l);
				setLastLogin(user, request.getHeader("user-agent"), request.getRemoteAddr());
			}
		}

		return res;
	}

	/**
	 * Only runs on hosted installs, where the nonce is checked remotely by posting action 4, the
	 * nonce, the client IP and the server name to the manager form. The response body names the
	 * user. An enabled user found under that trimmed name is put in the session. The connection is
	 * disconnected on every path.
	 */
	private boolean doManagerNonceLogin(HttpServletRequest request, HttpServletResponse response) {
		if (WebApp.isHosted()) {
			FormHttpURLConnection fhuc = null;

			try {
				fhuc = ComponentLicensedFeature.getManagerForm(null);
				fhuc.addFieldValue("action", "4");
				fhuc.addFieldValue("nonce", request.getParameter("nonce"));
				fhuc.addFieldValue("clientip", request.getRemoteAddr());
				fhuc.addFieldValue("hostname", request.getServerName());

				// Certificate errors on the manager connection are not ignored.
				fhuc.setIgnoreSSLErrors(false);

				// Any status other than 200 is turned into an HttpResponseException that carries
				// the code, body and request URL.
				if (fhuc.sendRequest() != 200) {
					throw new HttpResponseException(fhuc.getResponseCode(), fhuc.getResponseBody(),
							new String[] { fhuc.getRequestURL() });
				}

				String resu = fhuc.getResponseBody();

				// the response body holds the user name
				if (!StringUtil.isEmpty(resu)) {
					User nonceUser = com.milator.cdaily.business.User.getUserByName((resu.trim()));
					if ((nonceUser != null) && (nonceUser.isEnabled())) {

						unfixSession(request).setAttribute("oUser", nonceUser);

						return true;
					}
				}
			} catch (IOException e) {
				WebApp.log("Performing Nonce Login", e);
			} finally {
				if (fhuc != null) {
					fhuc.disconnect();
				}
			}
			// Reached only when the login did not succeed. The boolean result is ignored here, so
			// a limited address still gets its 403 status set, but the method returns false
			// regardless.
			addRateLimitEntry(request, response);
		}
		return false;
	}

	/**
	 * Handles every login request, including POSTs from doPost. Each early branch returns after
	 * writing a response. Authentication runs only when btnSubmit is present. A null authedUser,
	 * whether from no attempt, a failure or a disabled account, redraws the form.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// An expired application gets the static DemoExpired.html page and nothing else is
		// processed.
		if (WebApp.isAppExpired()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				setNoCache(response);

				in = getServletContext().getResourceAsStream("/DemoExpired.html");
				out = getOutputStream(request, response);
				StreamUtils.copyStream(in, out);
			} catch (IOException ioe) {
				WebApp.log("Sending DemoExpired.html", ioe);
			} finally {
				StreamUtils.close(in);
				StreamUtils.close(out);
			}

			return;
		}

		AuthenticationProvider ap = WebApp.getAuthenticationProvider();

		// An insecure request is sent to the secure URL when RequireSSL is set, or on hosted
		// installs with provider flag 128. Any existing session is invalidated first, and errors
		// from that are ignored.
		if ((request.isSecure() == false)) {
			if ((WebApp.getBooleanProperty("RequireSSL"))
					|| (WebApp.isHosted() && ap.isProviderFlagSet(128))) {

				HttpSession session = request.getSession(false);
				if (session != null) {
					try {
						session.invalidate();
					} catch (Exception ignore) {
					}
				}

				sendRedirect(response, getSecureURL(request));
				return;

			}
		}

		// An ssourl parameter hands the whole request to SSOLogin.html.
		if (request.getParameter("ssourl") != null) {
			RequestDispatcher rd = getServletContext().getRequestDispatcher("/SSOLogin.html");
			try {
				rd.forward(request, response);

			} catch (ServletException se) {
				WebApp.log("Forwarding Request to SSOLogin.html", se);
			}

			return;

		}

		String userID = "";
		String password = "";
		String message = "";
		User authedUser;
		Locale l = getNegotiatedLocale(request);
		ResourceBundle rb = getResourceBundle(l);

		ParameterParser pp = new ParameterParser(request, "UTF-8");

		HttpSession session = getSession(request, response, false);

		// May store the computed target in the session as intended_url, which the success path
		// reads back.
		String destination = getDestination(pp, session);

		// pwnonce is checked before nonce, and only one of them is tried. If either fails, the
		// request falls through to the normal login page.
		if (pp.parameterPresent("pwnonce")) {
			if (doNonceLogin(request, response, rb, l)) {

				// since we are logged in and the nonce succeeded let's push them
				// to the change password page.
				response.sendRedirect("ChangePwd.html?doChange=1");
				return;

			}
		} else if (pp.parameterPresent("nonce")) {
			if (doManagerNonceLogin(request, response)) {
				response.sendRedirect(destination);
				return;
			}
		}

		// with remembered credentials a plain GET goes straight on to the destination
		if (request.getMethod().equals("GET") && (ap.isProviderFlagSet(16)
				|| (ap.isProviderFlagSet(64))) && pp.getParameter("action") == null) {

			// A plain GET without an action parameter goes straight on to the destination when
			// provider flag 16 or 64 is set.
			response.sendRedirect(destination);
			return;
		}

		// indexOf(...) > 0 means the name must appear after the start of the URL, which a full
		// request URL always does. A from_mobile=1 parameter also selects the mobile page.
		boolean mobileLogin = (request.getRequestURL().indexOf("MobileLogin.html") > 0)
				|| (pp.parameterEquals("from_mobile", "1"));

		// An action parameter ends the current session; an IllegalStateException from an already
		// invalid session is ignored. If a public user is then available, the request goes back to
		// the matching calendar view instead of the login form.
		if (pp.getParameter("action") != null) {
			try {
				session.invalidate();
			} catch (IllegalStateException ise) {
			}
			if (WebApp.getPublicUser(request) != null) {
				if (mobileLogin)
					response.sendRedirect("ViewMobile.html");
				else
					response.sendRedirect("View.html");
				return;
			}
		}

		String btnSubmit = pp.getParameter("btnSubmit");

		// These are only the values redisplayed in the form; the configured DefaultUserName and
		// DefaultPassword properties take the submitted values as their fallbacks.
		userID = WebApp.getProperty("DefaultUserName", pp.getStringParameter(USER_ID_FIELD, ""));
		password = WebApp.getProperty("DefaultPassword", pp.getStringParameter("_" + PASSWORD_FIELD, ""));

		// these are what the user sent us...
		String txtUserID = pp.getParameter(USER_ID_FIELD);
		// Authentication uses these raw parameters. With provider flag 8, txtPassword holds the
		// hash built by preTransform, not the typed password.
		String txtPassword = pp.getParameter(PASSWORD_FIELD);

		authedUser = null;

		if (btnSubmit != null) {
			// if reached limit the store returned false...
			if (!addRateLimitEntry(request, response)) {
				return;
			}

			LoginResult results;
			if (ap.isProviderFlagSet(8)) {
				// A missing seed becomes Long.MIN_VALUE. Then now - MIN_VALUE overflows to a
				// negative number, secs < 0, and the seed is replaced. A page drawn 10 minutes ago
				// gives secs = 600 and is accepted. One drawn 31 minutes ago gives 1860 > 1800, so
				// Long.MAX_VALUE is passed in place of the seed.
				long seed = pp.getLongParameter("transform_seed", Long.MIN_VALUE);
				long secs = (System.currentTimeMillis() - seed) / 1000;

				// we can only accept requests if less than 30 minutes old and the now time is greater than the time set
				// in the nonce
				if ((secs < 0) || (secs > (30 * 60))) {
					seed = Long.MAX_VALUE;
				}
				results = ap.authenticateUser(txtUserID, txtPassword, Long.toString(seed), rb, l);
			} else {
				results = ap.authenticateUser(txtUserID, txtPassword, rb, l);
			}
			// A successful login clears this address's limiter entry. A disabled account then
			// drops to null, which redraws the form with an empty message, and the warnings list
			// is not stored.
			if (results.getResult()) {
				// successful authentication
				// remove our limit (if they are able to login eventually they should be reset)
				limiter.removeLimitEntry(request.getRemoteAddr());

				authedUser = results.getUser(); // fetch the user object from the authentication service

				if (authedUser.isEnabled() == false)
					authedUser = null;

				List<String> warnings = results.getWarningList();

				if (warnings.size() > 0) {
					synchronized (session) {
						session.setAttribute("LoginWarningMessages", warnings);
					}
				}

			} else {
				// The failure text from the provider is wrapped in HTML, so both page renderers
				// write it as raw markup.
				message = message + "<div class=\"MessageBox\">" + ap.getFailureInformation()
						+ "</div><br><br>";

			}

		}

		// The password-mail link is offered only for provider flags 1 or 4, and only while
		// DisablePasswordChange is "no" in any letter case. "no" is also the default.
		if (authedUser == null) { // this is false if the login failed or if
			// there was no login attempt

			boolean mailLink = ((ap.isProviderFlagSet(1))
					|| (ap.isProviderFlagSet(4)))
					&& ("no").equalsIgnoreCase(WebApp.getProperty("DisablePasswordChange", "no"));

			PrintWriter pw = getPrintWriter(request, response);

			setContentType(response);
			setNoCache(response);

			if (mobileLogin) {
				renderMobileBrowserPage(request, message, userID, password, mailLink, ap, l, rb, pw);

			} else {

				renderStandardBrowserPage(request, message, userID, password, mailLink, ap, l, rb, pw);

			}

			pw.close();

		} else {
			// All session writes after authentication go to the session returned by unfixSession,
			// not to the one read earlier.
			HttpSession session2unfixed = unfixSession(request);

			// install a single signon public key handed over before the login

			synchronized (session2unfixed) {
				
				// A target saved by getDestination, from this or an earlier request, replaces the
				// computed destination and is consumed.
				if (session2unfixed.getAttribute("intended_url") != null) {
					destination = (String) session2unfixed.getAttribute("intended_url");
					session2unfixed.removeAttribute("intended_url");
				}

				// A pending single-sign-on key is used only when the user holds tok_EditConfig;
				// otherwise it stays in the session. A key already registered for the same
				// site_url is never replaced, and the install is logged for both the user and the
				// system.
				if ((session2unfixed.getAttribute("sso_pubkey") != null)&&(authedUser.checkSystemSecurity("tok_EditConfig"))) {
					Properties pubKeyProps = (Properties) session2unfixed.getAttribute("sso_pubkey");

					session2unfixed.removeAttribute("sso_pubkey");

					if ((configuration.getSSOPubKey(pubKeyProps.getProperty("site_url")) == null)) {
						Logger l1 = new Logger(authedUser, rb);
						l1.setRequestSource(request)
								.logBoth("Installed New Public Key for Single Signon Authentication from Site: "
										+ pubKeyProps.getProperty("site_url"));

						configuration.addSitePublicKey(pubKeyProps.getProperty("site_url"),
								pubKeyProps.getProperty("public_key"));
					}
				}

			}

			authedUser.setLocales(request.getLocales());

			setLastLogin(authedUser, request.getHeader("user-agent"), request.getRemoteAddr());

			synchronized (session2unfixed) {
				int curr = session2unfixed.getMaxInactiveInterval();
				// Mobile sessions ask for 1440 * 30 = 43,200 seconds, which is 12 hours. Standard
				// sessions use SessionTimeoutMinutes * 60, which is 3,600 seconds by default. The
				// timeout is only ever raised: a current 1800 becomes 3600, but a current 7200 is
				// kept.
				int tmp = mobileLogin ? 1440 * 30 : (WebApp.getIntProperty("SessionTimeoutMinutes", 60) * 60);

				if (tmp > curr) {
					session2unfixed.setMaxInactiveInterval(tmp);
				}

				// The user is stored only after the timeout is set, inside the same lock.
				session2unfixed.setAttribute("oUser", authedUser);
			}

			// Mobile logins always land on the mobile day view and ignore the destination.
			if (mobileLogin)
				response.sendRedirect("ViewMobile.html?integral=1");
			else
				response.sendRedirect(destination);

		}

	}

	/**
	 * POST gets the same handling. doGet checks getMethod itself where GET and POST must differ.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		doGet(request, response);
	}

	/**
	 * Starts from the DefaultLoginPage property, or DEFAULT_LOGIN_PAGE. A target is used only if
	 * isLocalURL accepts it. Every request parameter not in LOGIN_FIELDS is then copied onto it
	 * with its value URL-encoded. For example, target=Edit.html&id=5&txtPassword=x gives
	 * "Edit.html?from_login=1&id=5"; target itself is skipped, and a repeated parameter
	 * contributes only the value getParameter returns. The result is also saved as intended_url.
	 */
	protected String getDestination(ParameterParser pp, HttpSession session) {
		String destination;
		destination = WebApp.getProperty("DefaultLoginPage", DEFAULT_LOGIN_PAGE);

		if (pp.parameterPresent("target") && isLocalURL(pp.getStringParameter("target"))) {
			destination = pp.getStringParameter("target") + "?from_login=1";

			Enumeration<String> e = pp.getRequest().getParameterNames();
			while (e.hasMoreElements()) {
				String key = e.nextElement();

				if (Arrays.binarySearch(LOGIN_FIELDS, key) < 0) {
					destination += "&" + key + "=" + encodeURL(pp.getParameter(key));
				}
			}

			synchronized (session) {
				session.setAttribute("intended_url", destination);
			}
		}
		return destination;
	}

	/**
	 * Returns true while the main limiter accepts another entry for the remote address. Otherwise
	 * it sets 403 and returns false, whether or not a notification was sent. doGet and
	 * doNonceLogin stop on false; doManagerNonceLogin ignores it.
	 */
	private static boolean addRateLimitEntry(HttpServletRequest request, HttpServletResponse response) {
		if (limiter.addLimitEntry(request.getRemoteAddr()))
			return true;
		else {
			// set the notify limiter up and send the warning...

			if (notifyLimiter.addLimitEntry(request.getRemoteAddr())) {
				// The notification limiter lets only some over-limit events through, so repeated
				// refusals from one address do not each raise a report.
				ReportedSecurityException rse = new ReportedSecurityException(
						"Bad Login Accounts Rate Limited", new HttpServletRequest[] { request });

				// reset the rate limit key and include remote ip to allow for
				// multiple ips to trigger independently
				rse.setEventSeverity(EventSeverity.WARN);
				rse.setRateLimitKey(request.getServerName()
						+ "-Logins-" + request.getRemoteAddr());
				new Logger().logObjectMessage(32775, -1, rse
						.toString() + "\n\nSource IP: "
						+ request.getRemoteAddr());

				WebApp.notifySecurityException(rse);
				WebApp.log(rse.toString());

			}

			// refuse the request
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);

			return false;
		}
	}
}
