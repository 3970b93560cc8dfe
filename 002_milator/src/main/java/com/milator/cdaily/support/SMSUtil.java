package com.milator.cdaily.support;

import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.notificationuser;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.marre.SmsSender;
import org.marre.sms.SmsException;
import org.marre.sms.transport.clickatell.ClickatellException;

/**
 * Utility functions for SMS Messaging. 
 */
public class SMSUtil {
	private static final boolean DEBUG = false;

	private SMSUtil() {
	}

	/**
	 * User has changed/lost phone so reset phone number and log the change
	 * with a message in native language.
	 *
	 */
	public static void disableSMSPhoneNumber(String sms_number,
			String message, User requestor,
			ResourceBundle rScreen) {
		String sStripped = StringUtil.stripPhoneNumber(sms_number);
		Logger logger;
		if (requestor == null) {
			logger = new Logger();
		} else {
			logger = new Logger(requestor, rScreen);
		}

		String msg = rScreen.getString(message);
		for (User user : (Vector<User>) User.getItems()) {
			if (user.sms_number == null) {
				continue; //has no sms # nothing to do.
			}
			if (sStripped.equals(StringUtil.stripPhoneNumber(user.sms_number))) {
				try {
					user.sms_number = null;
					user.update();
					logger.logObjectMessage(32773, user.user_id, msg);
				} catch (SQLException exc) {
					WebApp.log("Clearing Phone #", exc);
				}
			}
		}

		for (notificationuser nu : (Vector<notificationuser>) notificationuser.getItems()) {
			if (nu.sms_number == null) {
				continue; //has no sms # nothing to do.
			}
			if (sStripped.equals(StringUtil.stripPhoneNumber(nu.sms_number))) {
				try {
					nu.sms_number = null;
					nu.update();
					logger.logObjectMessage(32779, nu.n_user_id, msg);
				} catch (SQLException exc) {
					WebApp.log("Clearing Phone #", exc);
				}
			}
		}

	}

	/**
	 * Returns the HTML code for the SMS Validation Dialog. Code includes
	 * SMSValidationDialog.html encapsulated in the modal dialog.
	 * @param context
	 * @param locale
	 * @param rScreen
	 * @return the dialog HTML
	 */
	public static String getValidationDialog(ServletContext context,
			Locale locale, ResourceBundle rScreen) {
		StringBuilder sbRetval = new StringBuilder(4096);

		String cdailystyle = "5.0.1";

		sbRetval.append("\n<script type=\"text/javascript\" src=\"scripts/")
				.append(cdailystyle).append("/sms.js\">").append("/>").append(
						"</script>");
		//The dialog

		sbRetval.append(
				"<div style=\"display: none;\" id=IDDialogValidateSMS data-dojo-type=\"dijit/Dialog\" data-dojo-props='title:\"" + rScreen
				.getString("SMSValidate")
				+ "\"'>\n");

		//instructions
		sbRetval.append(CalHelper.getResourceText("/instructions",
				"SMSValidationDialog.html", locale,
				context, rScreen));

		//verification code
		sbRetval.append("\n<form onsubmit=\"return false;\" name=frmValidateNumber>")
				.append("\n<label for=IDValidateValue>").append(rScreen.getString(
						"SMSValidationCode")).append("</label><br>")
				.append("\n<input type=number step=\"1\" ID=IDValidateValue value=\"\" data-validation-error=\"" + rScreen
						.getString("SMSValidationError")
						+ "\"><br><br>");

		sbRetval.append("\n<input type=button ID=IDValidateSend value=\"")
				.append(rScreen.getString("SMSValidate"))
				.append("\" onclick=\"return sendSMSValidation();").append(
						"\">");
		// O/C buttons
		sbRetval.append("\n<input type=button ID=IDValidateOK value=\"").append(
				rScreen.getString("OK"))
				.append("\" onclick=\"return checkSMSValidation();\" disabled>");
		sbRetval.append("\n<input type=button ID=IDValidateCancel value=\"")
				.append(rScreen.getString("Cancel"))
				.append('"')
				.append(" onclick=\"require(['dijit/registry'],function(reg){ reg.byId('IDDialogValidateSMS').hide(); });\">")
				.append("\n</form>\n</div>");

		//end result in the return statement
		return sbRetval.toString();
	}

	/**
	 * Transmits a validation message to specified phone number.
	 * @param sms_number
	 * @param prefix a/k/a canned intro message
	 * @param sms_props
	 * @return verification code or null for error
	 * @throws org.marre.sms.SmsException
	 */
	public static String sendValidationMessage(String sms_number, String prefix,
			final Properties sms_props)
			throws org.marre.sms.SmsException {
		byte[] randombuffer = null;

		//canned msg first
		if (prefix == null) {
			prefix = "Validation Code: ";
		}

		int random = 0;
		randombuffer = WebApp.getRandomBytes(new byte[3]);
		//since we are using three bytes worst case random will be 16777215
		//take the bytes and make them a number, diff ways we could do.
		for (int i = 0; i < randombuffer.length; i++) {
			random = (random << 8)
					+ (randombuffer[i] & 0xFF); //good old fashion bit lifting
		}

		//Sending now is delegated
		org.marre.SmsSender sender = null;
		String sResult = Integer.toString(random);
		org.marre.sms.SmsException exc = null;
		try {
			sender = getSmsSender(sms_props);
			sender.sendTextSms(prefix + sResult, StringUtil.stripPhoneNumber(
					sms_number), sms_props.getProperty("sender"));
		} catch (org.marre.sms.SmsException oops) {
			exc = oops;
			sResult = null;
		} catch (IOException oops) {
			sResult = null;
		} finally {
			if (sender != null) {
				try {
					sender.disconnect();
				} catch (org.marre.sms.SmsException e1) {
				} catch (IOException e2) {
				}
			}
		}

		if (exc != null) {
			throw exc;
		}
		return sResult;
	}

	/**
	 * Helper method returns SmsSender instance for use.
	 * Note defaults to clickatell but can be changed.
	 * @param sms_props
	 * @return sender is connected.
	 * @throws org.marre.sms.SmsException
	 * @throws IOException
	 */
	public static SmsSender getSmsSender(Properties sms_props)
			throws org.marre.sms.SmsException,
			IOException {
		SmsSender retval = new SmsSender(sms_props.getProperty("transport",
				"org.marre.sms.transport.clickatell.ClickatellTransport"),
				sms_props);
		retval.connect();
		return retval;
	}

	/**
	 * Test Options: Use one argument for phone number and second argument for
	 * the clickatell properties.
	 *
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("SMSUtil Send Test Validation Message");

		if (args.length < 2) {
			System.out
					.println("Usage: SMSUtil phone# smsTransport.properties");
			return;
		}

		Properties props = new Properties();
		props.load(new FileInputStream(args[1]));

		try {
			System.out.println("sendValidationMessage() returns: "
					+ sendValidationMessage(args[0], null, props));
		} catch (org.marre.sms.SmsException oops) {

			Throwable clickOops = oops.getCause();

			if (clickOops instanceof org.marre.sms.transport.clickatell.ClickatellException) {
				org.marre.sms.transport.clickatell.ClickatellException click;
				click
						= (org.marre.sms.transport.clickatell.ClickatellException) clickOops;

				System.out.println("Error=" + oops.toString()
						+ " cause= " + clickOops + " errId=" + click.getErrId());
			}
		}
	}
}
