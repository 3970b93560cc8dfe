/*
 * Turns reported security exceptions into email and SMS alerts, with rate limiting per severity.
 * The constructor keeps the JSON configuration, loads the SMS properties from the file it names,
 * and builds one RateLimiter for each EventSeverity from that severity's RateLimits pairs.
 * processException checks the report's key against its severity's limiter, then sends an HTML mail
 * and, if the SMS properties loaded, one SMS per configured number. Failures while sending are
 * printed to standard error and never reach the caller.
 */
package com.milator.security;

import com.MilaTor.net.RateLimiter;
import com.MilaTor.net.mail.MHMail;
import com.MilaTor.string.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.mail.MessagingException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.marre.SmsSender;
import org.marre.sms.SmsException;

public class SecurityExceptionListenerImpl implements
		SecurityExceptionListener {
	private static final int RATELIMIT_KEYS = 4096;
	/**
	 * Detail values longer than this go into a separate pre block in the mail and are left out of
	 * the SMS entirely.
	 */
	private static final int LENGTH_CUTOFF = 80;

	private JSONObject configuration;
	private Properties pSMSConfiguration;
	/**
	 * Filled once in initConfiguration with an entry for every EventSeverity value, so the lookup
	 * in processException finds a limiter for any non-null severity.
	 */
	private ConcurrentMap<EventSeverity, RateLimiter<String>> mRateLimiters = new ConcurrentHashMap<EventSeverity, RateLimiter<String>>();

	public SecurityExceptionListenerImpl(JSONObject pConfig) {
		configuration = pConfig;
		// Must run after configuration is assigned, because it reads the SMS file name and the
		// RateLimits from it.
		initConfiguration();
	}

	public boolean processException(ReportedSecurityException pReport) {
		// first handle rate limiting
		EventSeverity severity = pReport.getEventSeverity();
		String key = pReport.getRateLimitKey();
		// A null key bypasses rate limiting; if addLimitEntry refuses the key, nothing is sent and
		// false is returned.
		if (key != null && false == mRateLimiters.get(severity).addLimitEntry(key))
			return false; // report has been rate limited

		// The same severity name selects both this object and the RateLimits read at construction,
		// so it must exist in the configuration.
		JSONObject severityConfig = configuration.getJSONObject(severity
				.toString());

		processSmtpNotifications(severity, pReport, severityConfig);
		processSMSNotifications(severity, pReport, severityConfig);

		return true;
	}

	private void processSmtpNotifications(EventSeverity pSeverity,
			ReportedSecurityException pReport, JSONObject pSeverityConfig) {
		// The server and sender come from the top level of the configuration, while the headers
		// and recipients come from the severity's object.
		MHMail mail = new MHMail(configuration.getString("SMTPServer"));

		// set any SMTP headers
		if (pSeverityConfig.has("SMTPHeaders")) {
			JSONObject headers = pSeverityConfig.getJSONObject("SMTPHeaders");
			for (Object key : headers.keySet())
				mail.addHeader((String) key, headers.getString((String) key));
		}

		mail.setSender(configuration.getString("MailFrom"));
		JSONArray recipients = pSeverityConfig.getJSONArray("SMTPRecipients");
		for (int i = 0; i < recipients.length(); i++)
			mail.addRecipient(recipients.getString(i));
		mail.setSubject(pSeverity.toString() + " - Security Exception");

		StringBuilder messageBuffer = new StringBuilder(4096);
		messageBuffer.append("<html>\n").append("<b>Exception:</b> ")
				.append(escapeHtml(pReport.toString())).append("<br>\n");

		// process details
		for (Map.Entry<String, String> detailEntry : pReport.getDetails()
				.entrySet()) {
			String value = detailEntry.getValue();
			// For example, a 100-character value gets its own titled pre block between rules,
			// while an 80-character value stays on one line.
			if (value.length() > LENGTH_CUTOFF)
				messageBuffer.append("<hr><br><b>").append(escapeHtml(detailEntry.getKey()))
						.append("</b><br><pre>").append(escapeHtml(value))
						.append("</pre><hr><br>");
			else
				messageBuffer.append("<b>").append(escapeHtml(detailEntry.getKey()))
						.append(":</b>").append(escapeHtml(value)).append("<br>\n");
		}
		messageBuffer.append("</html>");
		mail.setBody(messageBuffer.toString());

		// A failed send is only logged, so processException still returns true.
		try {
			mail.sendSMTP();
		} catch (MessagingException e) {
			e.printStackTrace(System.err);
		}
	}

	// request data is client controlled, so it must not be interpreted as markup
	private static String escapeHtml(String pText) {
		// A null key or value passes through here and then appends as the text "null".
		if (pText == null)
			return null;
		StringBuilder escaped = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++) {
			char c = pText.charAt(i);
			// Only these five characters change, so "a<b" becomes "a&lt;b" and all other
			// characters are copied unchanged.
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private void processSMSNotifications(EventSeverity pSeverity,
			ReportedSecurityException pReport, JSONObject pSeverityConfig) {
		// Stays null when the properties file could not be opened, and in that case SMS alerts are
		// skipped without notice.
		if (pSMSConfiguration == null)
			return; // SMS configuration could not be loaded
		StringBuilder msg = new StringBuilder();
		msg.append(pSeverity.toString()).append('-').append(pReport.toString())
				.append('\n');
		for (Map.Entry<String, String> detailsEntry : pReport.getDetails()
				.entrySet()) {
			String details = detailsEntry.getValue();
			// Only short details are included, which keeps the SMS small; long values appear only
			// in the mail.
			if (details.length() <= LENGTH_CUTOFF)
				msg.append(detailsEntry.getKey()).append(": ").append(details)
						.append('\n');
		}

		JSONArray phoneNumbers = pSeverityConfig.getJSONArray("SMSRecipients");
		for (int i = 0; i < phoneNumbers.length(); i++) {
			String smsRecipient = StringUtil.stripPhoneNumber(phoneNumbers
					.getString(i));
			SmsSender sender = null;
			// Each recipient gets its own sender, connection and disconnect, so a failure for one
			// number does not stop the rest.
			try {
				// When the properties have no "transport" entry, the transport class named here is
				// used.
				sender = new SmsSender(pSMSConfiguration.getProperty(
						"transport",
						"org.marre.sms.transport.clickatell.ClickatellTransport"),
						pSMSConfiguration);
				sender.connect();
				sender.sendTextSms(msg.toString(),
						StringUtil.stripPhoneNumber(smsRecipient),
						pSMSConfiguration.getProperty("sender"));
			} catch (SmsException e) {
				e.printStackTrace(System.err);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			} finally {
				// Errors from disconnect are swallowed, so they cannot hide the send result or end
				// the loop.
				if (sender != null)
					try {
						sender.disconnect();
					} catch (SmsException e) {
					} catch (IOException e) {
					}
			}
		}
	}

	private void initConfiguration() {
		FileInputStream fIS = null;
		try {
			fIS = new FileInputStream(
					configuration.getString("SMSConfigurationFile"));
			// Created only after the file opens, so a missing file leaves it null, while a failure
			// during load leaves it partly filled.
			pSMSConfiguration = new Properties();
			pSMSConfiguration.load(fIS);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			if (fIS != null)
				try {
					fIS.close();
				} catch (IOException e) {
				}
		}

		// init rate limiting
		for (EventSeverity severity : EventSeverity.values()) {
			JSONArray limits = configuration.getJSONObject(
					severity.toString()).getJSONArray("RateLimits");
			// Each RateLimits entry must be an array of at least two numbers, and only the first
			// two are copied; for example [[10, 60000]] gives lim = {{10, 60000}}.
			long[][] lim = new long[limits.length()][];
			for (int i = 0; i < lim.length; i++) {
				JSONArray limit = limits.getJSONArray(i);
				lim[i] = new long[2];
				lim[i][0] = limit.getLong(0);
				lim[i][1] = limit.getLong(1);
			}
			RateLimiter<String> rateLimiter = new RateLimiter<String>(
					RATELIMIT_KEYS, lim);
			rateLimiter.setSleepMillis(0);
			mRateLimiters.put(severity, rateLimiter);
		}

	}
}
