/*
 * Produces one .po file per locale from a WordPress .pot template. main checks both paths, then
 * calls processFiles for every WORK_LIST language and finally for en-US. Each call loads the
 * default captions.properties, with the language bundle acting as overrides. It copies the
 * template line by line and rewrites each msgstr that follows an msgid. The static bFirst flag is
 * shared across calls, so unused-caption warnings print only during the first pass.
 */
package com.milator.cdaily.support.i18n;

import com.MilaTor.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 * ConnectDaily.<br>
 * WordPressConverter reads a WordPress .pot file and writes one translated
 * .po file per locale using the ConnectDaily caption bundles.
 */
public class WordPressConverter {
	/**
	 * Cleared at the end of processFiles, so later language passes print no warnings.
	 */
	private static boolean bFirst = true;

	public static void main(String args[]) throws IOException {
		File file = null;
		String sDir = null;

		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("--potfile")) {
				String ss[] = args[i].split("=");
				file = new File(ss[1]);
				if (!file.exists()) {
					throw new FileNotFoundException(ss[1]);
				}
			} else if (args[i].startsWith("--ConnectDailyDirectory")) {
				sDir = FileUtils.addFileSeparator(args[i].split("=")[1]);
				File dir = new File(sDir);
				if (!dir.exists() || !dir.isDirectory()) {
					throw new FileNotFoundException(sDir);
				}
			}
		}

		for (int i = 0; i < JoomlaConverter.WORK_LIST.length; i++) {
			WordPressConverter.processFiles(file, sDir,
					JoomlaConverter.WORK_LIST[i]);
		}

		// also do en_US
		WordPressConverter.processFiles(file, sDir, new String[] {
				"captions.properties", "en-US" });
	}

	private static void processFiles(File potfile, String sDir, String sList[])
			throws IOException {

		// Properties.load on a byte stream reads the bundles as ISO-8859-1 with unicode escapes.
		FileInputStream fis = new FileInputStream(sDir + "captions.properties");
		Properties proDef = new Properties();
		Properties proOver = new Properties();
		proDef.load(fis);
		fis.close();

		fis = new FileInputStream(sDir + sList[0]);
		proOver.load(fis);
		fis.close();

		fis = new FileInputStream(potfile);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis,
				"UTF-8"));

		String sPoPath = potfile.getParentFile().getAbsolutePath();
		String sFileBase = potfile.getName().split("\\.")[0];
		String sName = FileUtils.addFileSeparator(sPoPath) + sFileBase;

		// For connectdaily.pot and locale de-DE this gives connectdaily-de_DE.po in the template's
		// directory; the base name is the text before the first dot.
		sName = sName + "-" + sList[1].replace('-', '_') + ".po";
		File fout = new File(sName);
		if (fout.exists()) {
			fout.delete();
		}
		PrintWriter out = new PrintWriter(fout, "UTF-8");

		String sID = null;
		String sLine = null;

		while ((sLine = in.readLine()) != null) {
			// The empty header msgid leaves sID null, so the msgstr that follows it is copied
			// unchanged.
			if (sLine.startsWith("msgid \"\"")) {
				// ignore
			} else if (sLine.startsWith("msgid \"")) {
				// Drops the leading msgid keyword and opening quote, then the trailing quote,
				// leaving the raw id.
				sID = sLine.substring(7).trim();
				sID = sID.substring(0, sID.length() - 1);
			} else if (sLine.startsWith("msgstr \"") && sID != null) {
				String sNew = sID;
				String sOld = sID;
				String sKey;
				// Prefixed ids must exist in one of the two bundles, otherwise the whole run stops
				// with an exception.
				if (sID.startsWith("COM_CONNECTDAILY_")) {
					sKey = sID.substring("COM_CONNECTDAILY_".length());
					if (proOver.containsKey(sKey)) {
						// from local overrides
						sNew = proOver.getProperty(sKey);
					} else if (proDef.containsKey(sKey)) {
						// default OK
						sNew = proDef.getProperty(sKey);
					} else {
						throw new IllegalStateException("Translation Key: "
								+ sKey + " not found in caption bundles!");
					}
				} else {
					// Search the default bundle for the text itself
					Enumeration sKeys = proDef.keys();
					// Every default key whose value equals the current sNew is checked. After an
					// override replaces sNew, later comparisons use the replaced text.
					while (sKeys.hasMoreElements()) {
						sKey = (String) sKeys.nextElement();
						String sDefVal = proDef.getProperty(sKey);

						if (sNew.equals(sDefVal)) {
							if (bFirst) {
								System.out
										.println("WARN: Caption found in bundle but not used. sMsgID="
												+ sID
												+ " Key: "
												+ sKey
												+ " Value: "
												+ sDefVal
												+ " Edit Plugin code to use "
												+ JoomlaConverter.PLUGIN_PREFIX
												+ sKey);

							}
							if (proOver.containsKey(sKey)) {
								sNew = proOver.getProperty(sKey);
							}
						}
					}
				}

				// these don't get translation
				if (sNew.equals(sOld)) {
					sNew = "";
				}

				// Quotes and newlines in the caption are escaped for the po string syntax.
				sNew = sNew.replaceAll("\\\"", "\\\\\"");
				sNew = sNew.replaceAll("\n", "\\\\n");
				sLine = "msgstr \"" + sNew + "\"";
				// Resetting sID means a later msgstr without its own msgid is copied unchanged.
				sID = null;
			}
			out.println(sLine);
		}
		out.close();
		in.close();
		fis.close();
		bFirst = false;
	}

}
