package com.MilaTor.i18n;

import com.MilaTor.servlet.BaseServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains various useful functions for working with resource bundles.
 */
public class bundleUtil
{


	/**
	 * This method removes duplicate strings from bundle 2.  This is the easiest way to find and remove English captions from a bundle.
	 * 
	 * @param bundle1
	 *            First bundle.
	 * @param bundle2
	 *            Second bundle.
	 * @return true if something was removed, false if nothing was removed.
	 */
	private static boolean removeDuplicates(Properties bundle1, Properties bundle2)
	{

		boolean bChanged = false;

		System.out.println("removeDuplicates");

		for (Iterator<Object> iter = bundle1.keySet().iterator(); iter.hasNext();)
		{
			String path = (String) iter.next();

			String val1 = bundle1.getProperty(path);
			String val2 = bundle2.getProperty(path);

			if (val1.equals(val2))
			{
				System.out.println("Removing " + path + " from the 2nd bundle because it's value is the same in both bundles.");
				bChanged = true;
				bundle2.remove(path);
			}
		}

		return (bChanged);

	}


	/**
	 * Due to the fact that our captions tree is continually added too and renamed sometimes there will be keys in bundle 2 that are not in bundle 1.
	 * This prevents those from clogging the actual in-use translation files.
	 * 
	 * @param bundle1
	 *            First bundle.
	 * @param bundle2
	 *            Second bundle.
	 * @return true if something was removed, false if nothing was removed.
	 */
	private static boolean removeMissing(Properties bundle1, Properties bundle2)
	{


		List<String> removeList = new ArrayList<String>();

		for (Iterator<Object> iter = bundle2.keySet().iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();

			boolean bIsInBundle1 = bundle1.get(key) != null;

			if (!bIsInBundle1)
			{
				System.out.println("Removing " + key + " from bundle2 because it doesn't exist in bundle1");
				removeList.add(key);
			}
		}

		for (Iterator<String> iter = removeList.iterator(); iter.hasNext();)
		{
			String s = (String) iter.next();
			bundle2.remove(s);
		}

		return (!removeList.isEmpty());
	}

	/**
	 * Displays a list of all of the keys in bundle1 that are not in bundle2.
	 * 
	 * @param bundle1
	 *            Source!
	 * @param bundle2
	 *            Destination?
	 * @param bHTML
	 *            If this parameter is true, then the output will be nicely formatted into an html table.
	 * @return true if any keys were listed, false otherwise.
	 */
	private static boolean listMissing(Properties bundle1, Properties bundle2, boolean bHTML)
	{
		List<String> list = new ArrayList<String>();

		for (Iterator<Object> iter = bundle1.keySet().iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();

			boolean bIsInBundle2 = bundle2.get(key) != null;

			if (!bIsInBundle2)
				list.add(key);
		}


		Collections.sort(list);

		System.out.println("Listing values in bundle1 where the key is not in bundle2");

		PrintStream ps = System.out;

		if (bHTML)	// In an HTML table.
		{
			ps.println("<HTML>\n<BODY>\n<TABLE><TR><TH>Key</TH><TH>English</TH><TH>Translated</TH></TR>");

			String encoded;
			for (Iterator<String> iter = list.iterator(); iter.hasNext();)
			{
				String key = (String) iter.next();
				encoded=BaseServlet.htmlEncode(bundle1.getProperty(key), new StringBuffer()).toString();

				if(encoded.indexOf('\n')>=0)
					encoded=encoded.replaceAll("\n","<BR>\n");

				ps.println("<TR><TD>" + key + "</TD><TD>" + encoded + "</TD><TD></TD></TR>");
			}
			ps.println("</TABLE>\n</BODY>\n</HTML>\n");
		}
		else
		{
			for (Iterator<String> iter = list.iterator(); iter.hasNext();)
			{
				String key = (String) iter.next();
				String value=bundle1.getProperty(key);

				// Encode any backslashes for easy parsing.
				if(value.indexOf('\\')>=0)
					value=value.replaceAll("\\\\","\\\\\\\\");

				ps.println(key + "=" + value);
			}
		}

		ps.flush();
		return (!list.isEmpty());
	}


	private static void printStatistics(File bundle, Properties props)
	{
		System.out.println("\nStatistics for " + bundle.getAbsolutePath());
		System.out.println("Number of Entries: " + props.size());

		Iterator<Object> vals = props.values().iterator();

		int iWordCount = 0;

		Pattern wp = Pattern.compile("[A-Za-z0-9]+");
		Matcher wm;

		while (vals.hasNext())
		{
			String val = (String) vals.next();

			wm = wp.matcher(val);

			while (wm.find())
				iWordCount++;
		}

		System.out.println("Word Count:" + iWordCount);

		System.out.printf("Average Words per Entry %.2f", (double) iWordCount / (double) props.size());

		System.out.println("\n");
	}


	private static void countMissing(Properties bundle1, Properties bundle2)
	{
		int iCount = 0;
		int iWordCount = 0;

		Iterator<Object> iter = bundle1.keySet().iterator();

		Pattern wp = Pattern.compile("[A-Za-z0-9]+");
		Matcher wm;

		while (iter.hasNext())
		{
			String key = (String) iter.next();

			if (!bundle2.containsKey(key))
			{
				iCount++;

				String val = bundle1.getProperty(key);

				wm = wp.matcher(val);

				while (wm.find())
					iWordCount++;
			}
		}

		System.out.println(iCount + " captions contained in bundle1, not found in bundle2 contain " + iWordCount + " words.");
	}

	/**
	 * This method copies keys from bundle2 that are not in bundle1. Keys that exist in both bundles are only overwritten
	 * when bOverwriteExisting is true.
	 * 
	 * @param bundle1
	 *            Bundle that gets merged with keys from bundle2.
	 * @param bundle2
	 *            Any keys in this bundle that aren't found in bundle1 will get added (copied) to bundle1.
	 * @param bOverwriteExisting
	 *            If true, values of keys found in both bundles are replaced with the values from bundle2.
	 * @return true if something is added or changed, false if nothing was.
	 */
	private static boolean mergeBundles(Properties bundle1, Properties bundle2, boolean bOverwriteExisting)
	{
		String key;
		String val;

		boolean bModified = false;

		for (Iterator<Object> iter = bundle2.keySet().iterator(); iter.hasNext();)
		{
			key = (String) iter.next();
			val = bundle2.getProperty(key);

			boolean bFound = bundle1.containsKey(key);

			if (bFound)
			{
				if (bOverwriteExisting)
				{
					bModified |= true;
					bundle1.setProperty(key, val);
				}
			}
			else
			{
				System.out.println("Adding " + key + "=" + val);
				bModified |= true;
				bundle1.setProperty(key, val);
			}

		}

		return (bModified);

	}


	public static void main(String[] args) throws IOException
	{

		if (args.length < 3)
		{
			System.out.println("Usage: bundleUtil bundle1.properties bundle2.properties /option1 /option2 ...");
			return;
		}

		Properties bundle1 = new Properties();
		Properties bundle2 = new Properties();


		File bundle1F = new File(args[0]);
		File bundle2F = new File(args[1]);

		FileInputStream fb1 = new FileInputStream(bundle1F);
		FileInputStream fb2 = new FileInputStream(bundle2F);

		bundle1.load(fb1);
		bundle2.load(fb2);

		fb1.close();
		fb2.close();

		boolean bBundle1Modified = false;
		boolean bBundle2Modified = false;

		for (int i = 2; i < args.length; i++)
		{
			String sArg = args[i].toUpperCase();

			if (sArg.equals("/CM"))
			{
				countMissing(bundle1, bundle2);
			}
			else if (sArg.equals("/RD"))
				bBundle2Modified |= removeDuplicates(bundle1, bundle2);
			else if (sArg.equals("/RM"))
				bBundle2Modified |= removeMissing(bundle1, bundle2);
			else if (sArg.equals("/LM") || sArg.equals("/LMH"))
				listMissing(bundle1, bundle2,"/LMH".equals(sArg));
			else if (sArg.equals("/MM"))
				bBundle1Modified |= mergeBundles(bundle1, bundle2, false);
			else if (sArg.equals("/MB"))
				bBundle1Modified |= mergeBundles(bundle1, bundle2, true);
			else if (sArg.equals("/STAT"))
			{
				printStatistics(bundle1F, bundle1);
				printStatistics(bundle2F, bundle2);
				countMissing(bundle1, bundle2);
			}
		}

		if (bBundle2Modified)
		{
			FileOutputStream out = new FileOutputStream(bundle2F);
			bundle2.store(out, "bundleUtil.java");
			out.close();
		}


		if (bBundle1Modified)
		{
			FileOutputStream out = new FileOutputStream(bundle1F);
			bundle1.store(out, "bundleUtil.java");
			out.close();
		}

	}

}
