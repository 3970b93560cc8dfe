package com.milator.cdaily.support.threads;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.net.mail.MHMail;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.WebApp;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.MessagingException;

/**
 * This is a thread to purge records out of the notification queue
 * we purge certain records, primarily confirmation records that are unconfirmed
 * In the future if we want to purge other entries, they go here.
 * 
 * This thread is set to activate every 12 hours
 */
public class NQPurgeThread implements Runnable, WorkerThread {

	private Thread th = null;
	private long nextRun = System.currentTimeMillis() + (long) (Math.random() * (1000l * 60l * 60l));
	private HashMap hm; //hashmap to hold templates

	private static final long THREAD_INTERVAL = 1000l * 60l * 60l * 12l; //run every 12 hours
	private static final boolean DEBUG = false;

	public NQPurgeThread() {
	}

	public boolean shouldRun() {
		return (!isRunning() && System.currentTimeMillis() >= nextRun);
	}

	public boolean isRunning() {
		synchronized (this) {
			return (th != null && th.isAlive());
		}
	}

	public void interrupt() {
		synchronized (this) {
			if (th != null && th.isAlive())
				th.interrupt();
		}
	}

	private boolean isInterrupted() {
		synchronized (this) {
			if (th == null) {
				WebApp.log("Returning True");
				return true;
			}
			if (th != null && th.isInterrupted()) {
				WebApp.log("Returning True");
				return true;
			}
		}
		return false;
	}

	public void run() {
		
		synchronized (this) {
			th = Thread.currentThread();
		}
		purgeRecords();

		if (!isInterrupted()) {
			sendReconfirmMessages();
		}

		synchronized (this) {
			nextRun = System.currentTimeMillis() + THREAD_INTERVAL;
			th = null;
		}
	}

	private void sendReconfirmMessages() {
		if (WebApp.getIntProperty("mail.reconfirmPeriod", 0) <= 0) {
			return;
		}
		SaneDate now = new SaneDate(WebApp.getTimeZone(), Locale.getDefault());
		Vector entries = notificationuser.getReconfirmCandidates(now);
		hm = new HashMap(32);
		int nEntry, iS = entries.size();
		for (nEntry = 0; nEntry < iS; nEntry++)
		{
			if (isInterrupted()) {
				break;
			}
			notificationuser nuser = (notificationuser) entries.elementAt(nEntry);
			try {
				postReconfirmMessage(nuser);
			} catch (MessagingException me) {
				WebApp.log("Sending reconfirm message!", me);
			} catch (SQLException se) {
				WebApp.log("Updating notificationuser!", se);
			}
		}

		hm = null;
	}

	private String getConfirmBody(Locale loc, ResourceBundle rb) {
		String sBody = (String) hm.get(loc);
		if (sBody == null) {
			sBody = CalHelper.getMailTemplate("Reconfirm", loc,
					WebApp.getServletContext(), rb);
			hm.put(loc, sBody);
		}
		return sBody;
	}

	private void postReconfirmMessage(notificationuser entry) throws MessagingException, SQLException {
		Locale loc = entry.getLocale();
		ResourceBundle rb = ResourceBundle.getBundle("captions", loc);
		String sBody = getConfirmBody(loc, rb);
		String sSubject = rb.getString("ReconfirmRequired");

		MHMail mail = WebApp.getMailer();
		mail.setSubject(sSubject);
		sBody = new MessageFormat(sBody)
				.format(
						new Object[] {
								WebApp.getProperty("CustomerName"),
								WebApp.getProperty("mail.reconfirmPeriod", Integer.toString(180)),
								WebApp.getProperty("mail.reconfirmGracePeriod", "30"),
								WebApp.getURLBase() + "ConfirmAddress.html?n_user_id=" +
										entry.n_user_id
										+ "&password="
										+ entry.getPassword() },
						new StringBuffer(1024 * 4), null).toString();
		mail.setBody(sBody);
		mail.addRecipient(entry.getEMailAddress());
		mail.sendSMTP();
		//update the user to mark this user as 'not yet confirmed' for sending
		entry.confirmed = 0;
		entry.update();
	}

	private void purgeRecords() {
		MHdbConn conn = null;
		SaneDate today = new SaneDate(WebApp.getTimeZone(), Locale.getDefault());
		int iBestDate = today.getJulianDate();
		today.subtract(WebApp.getIntProperty("mail.reconfirmGracePeriod", 30));
		PreparedStatement p;
		String sSQL = null;
		long lDeadQueueAge = 1000L * 60 * 60 * 24 * 7; //7 days old -- no notification queue entries after that

		Statement s = null;

		try {
			conn = WebApp.getConnection();

			s = conn.cn.createStatement();
			//delete unconfirmed users whose reconfirm date is older than the grace period
			sSQL = "delete from notificationuser where confirmed=0 and reconfirmby<"
					+ today.getJulianDate();
			s.executeUpdate(sSQL);

			//delete all notificationuser records tied to a user that no longer
			//exists in the users table
			sSQL = "delete from notificationuser where user_id is not null and user_id not in (select user_id from users)";
			s.executeUpdate(sSQL);

			//delete any queue entries that are done being processed
			sSQL = "delete from notuserqueue where processed=1 and processresult=1 and queueentry_id in (select queueentry_id from notificationqueue where list_built=1)";
			s.executeUpdate(sSQL);

			//delete old records from notificationqueue that have had all of their
			//notuserqueue entries processed
			sSQL = "delete from notificationqueue where list_built=1 and queueentry_id not in (select distinct queueentry_id from notuserqueue)";
			s.executeUpdate(sSQL);

			//delete all subscription records that are tied to a calendar record and have no
			//matching calendar record.
			sSQL = "delete from notificationfilterset where obj_type_id=32768 and obj_id not in (select calendar_id from calendar)";
			s.executeUpdate(sSQL);

			//delete all notuseritem records that have no matching calitem
			sSQL = "delete from notuseritem where cal_item_id not in (select cal_item_id from calitem) and cal_item_id not in (select cal_item_id from notificationqueue)";
			s.executeUpdate(sSQL);

			//delete all notuseritem records that are tied to completed repeat records
			sSQL = "delete from notuseritem where cal_item_id in (select cal_item_id FROM calitem WHERE calitem.rec_type=3"
					+ " and calitem.ending_date < " + iBestDate + ")";
			s.executeUpdate(sSQL);
			s.close();
			
			//purge notificationqueue records older than 7 days
			sSQL = "delete from notificationqueue where create_time < ?";
			p = conn.cn.prepareStatement(sSQL);
			p.setTimestamp(1, new Timestamp(System.currentTimeMillis() - lDeadQueueAge));
			p.executeUpdate();
			
			p.close();
			
		} catch (SQLException se) {
			WebApp.log("SQL Statement=" + sSQL);
			WebApp.log("purgingUncofirmed!", se);
			try {
				conn.cn.rollback();
			} catch (SQLException sqe) {
				WebApp.log("Rolling back exception!", sqe);
			}
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException se) {
				} //Ignored
			}
			if (conn != null)
				conn.freeConnection();
		}

	}

}
