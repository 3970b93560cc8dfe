/*
 * Command-line maintenance run that brings an attachment directory and the attachments table back
 * into agreement, then rebuilds derived data. It loads settings from the properties file named by
 * the first argument, checks the configured directory, and then works in order. It deletes stray
 * files, deletes rows not linked to any calendar item, and deletes rows whose files are missing
 * while correcting MIME types on the rest. It then deletes numbered upload files with no surviving
 * record, and finally regenerates metadata on a pool of four threads. Each stage relies on the
 * ones before it having pruned the data.
 */
package com.milator.cdaily.support.misc;

import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.util.MimeTypeDB;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AttachmentRepairer {

	public static void main(String[] args) throws InterruptedException {
		try {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// exits with 1 and other read errors exit with 2.
			WebApp.setPropertiesFile(args[0]);
		} catch (FileNotFoundException e) {
			e.printStackTrace(System.err);System.exit(1);
		} catch (IOException e) {
			e.printStackTrace(System.err);System.exit(2);
		}
		
		// Validate parameters
		String attachmentPath = WebApp.getProperties().getProperty("AttachmentDirectory");
		// Rejects a path that is just the root separator, as well as an unset one.
		if (attachmentPath == null || attachmentPath.equals(File.separator)) {
			System.err.println("No configured attachment directory found. Exiting.");
			System.exit(3);
		}
		File attachmentDirectory = new File(attachmentPath);
		if (!attachmentDirectory.exists() || !attachmentDirectory.isDirectory()) {
			System.err.println("Path: "+attachmentPath+" does not exist or is not a directory. Exiting.");
			System.exit(4);
		}
		
		// first remove files that shouldn't be there
		for (File f: attachmentDirectory.listFiles())
			if (f.isFile() && !f.getName().endsWith(".upl")) {
				System.out.println("Deleting File: "+f.getName());
				f.delete();
			}

		// Next remove items from the database with missing calendar entries
		MHdbConn c = WebApp.getConnection();
		try {
			Statement s = c.cn.createStatement();
			// Runs before the table is read, so unlinked rows never reach the later file and
			// metadata passes.
			s.executeUpdate("delete from attachments where attachment_id not in (select distinct attachment_id from calitemattachments)");
			s.close();
		} catch (SQLException e) {
			e.printStackTrace(System.err);System.exit(4);
		} finally {
			c.freeConnection();
			c = null;
		}
		
		// Delete database entries that refer to missing files. Update mime types that are wrong
		List<attachments> l = attachments.getItems();
		// Collects IDs of records whose files exist. Records of type text/url or with a null type
		// are never added.
		Set<Integer> vKnownIDs = new HashSet<Integer>(l.size()*8+1);
		MimeTypeDB db = MimeTypeDB.getInstance();
		for (attachments a1: l) {
			// Records of type text/url and records with no type have no repository file, so they
			// are not checked against disk.
			if (!"text/url".equals(a1.mime_type) && a1.mime_type != null){
				File f = new File(a1.getRepositoryFileName());
				if (!f.exists()) {
					System.out.println("Deleting attachment: "+ f.getName()+" because file doesn't exist.");
					try {
						a1.delete();
					} catch (SQLException e) {
						e.printStackTrace(System.err);
					} catch (IOException e) {
						e.printStackTrace(System.err);
					}
				}
				else	{
					boolean requiresUpdate = false;
					// A generic type is replaced by a guess from the file name, but only when the
					// guess differs and is at most 128 characters.
					if (db.isGenericType(a1.mime_type)) {
						String sMimeType = db.guessMimeType(a1.file_name);
						// if after guessing the type we didn't come up with one too long and is different from the original
						// try to update the database
						if (sMimeType.length() <= 128 && !sMimeType.equals(a1.mime_type)) {
							System.out.println("Changing Mime Type for "+a1.attachment_id+" from " + a1.mime_type +" to "+sMimeType+".");
							a1.mime_type=sMimeType;
							requiresUpdate=true;
						}
					} else if (!db.isTypeKnown(a1.mime_type)) {
						String sMimeType = db.guessMimeType(a1.file_name);
						// if the guessed type is more specific than application/octet-stream
						// try to update the database
						if (!"application/octet-stream".equals(sMimeType)) {
							System.out.println("Changing Mime Type for "+a1.attachment_id+" from " + a1.mime_type +" to "+sMimeType+".");
							a1.mime_type=sMimeType;
							requiresUpdate=true;
						}
					}
					if (requiresUpdate)
						try { a1.update(); } catch (SQLException e) { System.out.println(e.toString()); }
					vKnownIDs.add(a1.attachment_id);
				}
				}
			}

		// Finally, do a pass looking for uploaded files that are no longer needed
		for (File f: attachmentDirectory.listFiles()) {
			String sFilename = f.getName();
			// Only all-digit names qualify. For "42.upl", four characters are cut off to give 42,
			// which is then looked up in the known IDs.
			if (sFilename.matches("\\d+\\.upl")) {
				int nAttachmentID = Integer.parseInt(sFilename.substring(0, sFilename.length() - 4), 10);
				if (!vKnownIDs.contains(nAttachmentID)) {
					// Delete it
					System.out.println("Deleting File: "+f.getName()+" because attachment record doesn't exist.");
					f.delete();
				}
			}
		}
		
		// Now regenerate missing meta data and image previews
		List<attachments> vAttachments = attachments.getItems();
		ExecutorService es = Executors.newFixedThreadPool(4);
		for (attachments a1: vAttachments) {
			if (a1.mime_type != null && !"text/url".equals(a1.mime_type))
				es.execute(new MetaDataGenerator(a1));
			else
				System.out.println("Skipping ID: "+a1.attachment_id+" because MimeType is: "+a1.mime_type);
		}
		es.shutdown();
		// Waits with no practical time limit until every queued generator has finished.
		es.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		System.out.println("Note: You may need to set the file ownership on .MetaData and .jpg files.");
	}

	/**
	 * Wraps one attachment so getMetaData(true) can run on a pool thread. Any exception is printed
	 * to stderr, so one bad attachment does not stop the report for the rest.
	 */
	private static class MetaDataGenerator implements Runnable {
		
		public MetaDataGenerator(attachments a1) {
			super();
			this.a = a1;
		}

		private attachments a;
		
		@Override
		public void run() {
			try {
				System.out.println("Getting MetaData for ID: "+a.attachment_id+" Type: "+a.mime_type);
				a.getMetaData(true);
			} catch (Exception e) { // catch anything
				e.printStackTrace(System.err);
			}		
		}

	}

}
