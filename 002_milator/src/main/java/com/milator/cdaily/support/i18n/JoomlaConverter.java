/*
 * Builds translated Joomla ini files from ConnectDaily caption bundles. main first collects the
 * key names of the given Joomla ini file. Then, for each bundle in WORK_LIST, it loads the
 * properties, builds an upper-case key index and matches every ini key to a caption. It writes the
 * same result once per locale listed after that bundle's name. Both command line options feed
 * every later step: the ini keys, the bundle directory and the output location all come from them.
 */
package com.milator.cdaily.support.i18n;

import com.MilaTor.io.FileUtils;
import com.MilaTor.io.StreamUtils;
import com.MilaTor.util.PropertiesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * ConnectDaily.<br>
 * JoomlaConverter reads the Joomla captions ini file and writes translated
 * copies of it (one per locale) using the ConnectDaily caption bundles.
 */
public class JoomlaConverter {
	/**
	 * Prefix of the Joomla caption keys; stripped off to find the matching
	 * ConnectDaily caption key.
	 */
	public static final String PLUGIN_PREFIX = "COM_CONNECTDAILY_";

	/**
	 * The list of content files to work.
	 */
	protected static final String WORK_LIST[][] = {
			{ "captions_de.properties", "de-DE", "de-AT", "de-CH" },
			{ "captions_fr.properties", "fr-FR", "fr-BE", "fr-CA", "fr-CH",
					"fr-NL" },
			{ "captions_es.properties", "es-ES", "es-MX" }, };

	/**
	 * Command line entry point.
	 */
	public static void main(String args[]) throws IOException {
		Set sini = null;
		String sCDDir = null;
		String sFileName = null;

		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("--JoomlaCaptionsFile")) {
				// Only the text after the first '=' and before any second '=' is used as the path.
				sFileName = args[i].split("=")[1];
				sini = loadINI(sFileName);
			} else if (args[i].startsWith("--ConnectDailyDirectory")) {
				sCDDir = FileUtils.addFileSeparator(args[i].split("=")[1]);
			}
		}

		for (int i = 0; i < WORK_LIST.length; i++) {
			String sFile = FileUtils.addFileSeparator(sCDDir) + WORK_LIST[i][0];
			Properties props = loadCaptions(sFile);
			Map mhash = translateCaptions(sini, props, getFoldedKeys(props));
			// Index 0 of each row is the bundle file name, so locales start at 1, and every locale
			// of one language gets identical content.
			for (int j = 1; j < WORK_LIST[i].length; j++) {
				writeTranslated(mhash, WORK_LIST[i][j], sFileName);
			}
		}
	}

	/**
	 * Fold ALL the cases. Properties file has keys like payPal and payrate....
	 * this works around that.
	 */
	private static Map<String, String> getFoldedKeys(Properties props) {
		Enumeration sKeys = props.keys();
		Map map = new HashMap();
		while (sKeys.hasMoreElements()) {
			String sKey = (String) sKeys.nextElement();
			// Keys that differ only in case collapse into one entry, and whichever one the
			// enumeration yields last wins.
			map.put(sKey.toUpperCase(Locale.ENGLISH), sKey);
		}
		return map;
	}

	private static Map<String, String> translateCaptions(Set<String> sini,
			Properties atrs, Map<String, String> mKeys) {
		// A TreeMap keeps the written ini sorted by key.
		Map map = new TreeMap();
		for (String sKey : sini) {
			String sChkKey;
			if (sKey.startsWith(PLUGIN_PREFIX)) {
				sChkKey = sKey.substring(PLUGIN_PREFIX.length());

			} else {
				sChkKey = sKey;

			}
			// The index holds upper-case keys, so COM_CONNECTDAILY_PAYPAL is stripped to PAYPAL
			// and finds the bundle key payPal. Without a folded match, the stripped key is tried
			// exactly as written.
			String sRealKey = mKeys.get(sChkKey);
			if (sRealKey == null) {
				sRealKey = sChkKey;
			}
			// Ini keys with no caption in this bundle are left out of the output.
			if (atrs.containsKey(sRealKey)) {
				map.put(sKey, atrs.getProperty(sRealKey));
			}

		}
		return map;
	}

	private static Properties loadCaptions(String sFileName) throws IOException {
		FileInputStream fis = new FileInputStream(sFileName);
		String sText = StreamUtils.streamToString(fis);
		fis.close();
		return PropertiesUtil.createFromString(sText);
	}

	/**
	 * load the keys of the Joomla translation captions ini file
	 */
	private static Set<String> loadINI(String sFileName) throws IOException {
		Set sINI = new HashSet();

		File file = new File(sFileName);
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), "UTF-8"));
		String sLine;
		while ((sLine = in.readLine()) != null) {
			// The key is everything before the first '=', untrimmed. A line without '=' is taken
			// whole, and such keys simply match no caption.
			String sKey = sLine.split("=")[0];
			sINI.add(sKey);
		}
		in.close();

		return sINI;
	}

	private static void writeTranslated(Map<String, String> mhash,
			String sLocale, String sINIFile) throws IOException {
		String sDir = sINIFile.substring(0,
				sINIFile.lastIndexOf(File.separatorChar));

		String sIni = sINIFile
				.substring(sINIFile.lastIndexOf(File.separatorChar) + 1);
		// Output goes beside the ini's own directory. For .../language/en-GB/en-GB.com_x.ini, sDir
		// becomes .../language and the output file is .../language/de-DE/de-DE.com_x.ini, built
		// from the second and third dot-separated parts of the ini name.
		sDir = sDir.substring(0, sDir.lastIndexOf(File.separatorChar));

		String[] s = sIni.split("\\.");
		File file = new File(sDir + File.separator + sLocale);
		if (!file.exists()) {
			file.mkdir();
		}
		String sFileName = sDir + File.separator + sLocale + File.separator
				+ sLocale + "." + s[1] + "." + s[2];
		System.out.println("writeTranslated sFileName=" + sFileName);
		// Any existing file for this locale is overwritten, and each entry ends with CRLF.
		FileOutputStream fos = new FileOutputStream(sFileName);
		Writer out = new OutputStreamWriter(fos, "UTF-8");
		for (Map.Entry<String, String> entry : mhash.entrySet()) {
			String sKey = entry.getKey();
			String sValue = entry.getValue();

			// The values go into quotes; internal quotes are written as
			// "_QQ_".
			out.write(sKey + "=\"" + sValue.replaceAll("\"", "\"_QQ_\"")
					+ "\"\r\n");

		}
		out.close();
		fos.close();
	}
}
