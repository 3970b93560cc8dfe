package com.milator.cdaily.support;

import com.milator.cdaily.business.calendar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is designed to iterate through and dump a list of the CSS files.
 */
public class CSSFileLister {
    
    private static void usage() {
	System.out.println("CSSFileLister ContextDir\n\n" + "ContextDir is the context directory path.\n\n");
    }

    private static String concatenatePathWithFile(String path, String filename) {
	StringBuilder str = new StringBuilder(path.length() + 2 + filename.length());
	str.append(path);

	if (filename.charAt(0) == '/')
	    str.append(filename.substring(1));
	else
	    str.append(filename);

	return str.toString();
    }

    private static Map<String,String> getAttributes(String line) {
	Map<String, String> mapAttrib = new HashMap<String, String>();

	String[] strPairs = line.split("\\s");

	for (String strKeyPair : strPairs) {
	    String[] strKey = strKeyPair.split("=");

	    // must have exactly 2 items
	    if (strKey.length == 2) {
		String strCurrKey = strKey[0].toLowerCase();
		String strValue = strKey[1];

		if (strValue.charAt(0) == '"')
		    strValue = strValue.substring(1);

		if (strValue.endsWith("\"/"))
		    strValue = strValue.substring(0, strValue.length() - 1);

		if (strValue.endsWith("\""))
		    strValue = strValue.substring(0, strValue.length() - 1);

		mapAttrib.put(strCurrKey, strValue);
	    }
	}

	return mapAttrib;
    }
    
    /**
     * This method removes the protocol and/or hostname from an href is needed
     * 
     * @param href
     *            Original URL
     * @return A non absolute url (stripped of protocol and host)
     */
    private static String extractPath(String href) {
	if (href.indexOf(':') > 0) {
	    href = href.substring(href.indexOf(':') + 1);

	    if (href.startsWith("//"))
		href = href.substring(2);

	    while (href.charAt(0) != '/') {
		href = href.substring(1);
	    }
	}

	return href;
    }

    private static void processSingleHeaderFile(String contextPath, File fSrc, List<String> cssList) throws IOException {

	String str;
	char buf[] = new char[1024];

	InputStreamReader reader = new InputStreamReader(new FileInputStream(fSrc), "UTF-8");

	StringBuilder builder = new StringBuilder((int) fSrc.length());

	int size;

	while ((size = reader.read(buf, 0, buf.length)) > 0)
	    builder.append(buf, 0, size);

	reader.close();

	String strPattern = "(?i).*<link\\s+([^>]*)>.*";

	// ok now we can grab each link:
	Pattern pat = Pattern.compile(strPattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	Matcher matcher = pat.matcher(builder);

	while (matcher.find()) {
	    String strTag = matcher.group(1);

	    Map<String, String> mapAttribs = getAttributes(strTag);

	    // make sure we have an href
	    if (mapAttribs.containsKey("href")) {
		String href = extractPath(mapAttribs.get("href"));
		
		if (mapAttribs.containsKey("media") && "print".equalsIgnoreCase(mapAttribs.get("media")) ) {
		    continue;
		}

		href = concatenatePathWithFile(contextPath, href);

		if (!cssList.contains(href))
		    cssList.add(href);
	    } else
		System.err.println("Didn't find HREF in line=" + strTag);

	}

    }

    private static void processHeaderFile(String contextPath, List<String> cssList, String headerFile, List<String> needToProcess) throws IOException {
	
	if (headerFile.charAt(0) == '/')
	    headerFile = headerFile.substring(1);

	if (needToProcess.contains(headerFile))
	    return;

	// get everything in the custom directory:
	File customDir = new File(contextPath + "custom");

	File[] alChildren = customDir.listFiles();

	// no custom directory, nothing to process
	if (alChildren == null)
	    return;

	// iterate through it:
	for (File dir : alChildren) {
	    if (dir.isDirectory()) {
		File headerFilePath = new File(concatenatePathWithFile(dir.getAbsolutePath() + "/", headerFile));

		// check if it exists
		if (headerFilePath.exists()) {
		    processSingleHeaderFile(contextPath, headerFilePath, cssList);

		}
	    }
	}

    }

    private static void getCSSFiles(String contextPath, List<String> cssList) throws IOException {
	ArrayList<String> needToProcess = new ArrayList<>();

	// add the default css file if needed
	cssList.add(concatenatePathWithFile(contextPath, extractPath(WebApp.getProperty("DefaultStyleSheet"))));

	// add any header files that we find
	String headerFile = WebApp.getProperty("DefaultHeaderFile");

	// only if the default header file is here resolve
	if (headerFile != null)
	    processHeaderFile(contextPath, cssList, headerFile, needToProcess);

	for (calendar cal : (Vector<calendar>) calendar.getItems()) {
	    // style sheet
	    if (cal.style_sheet != null) {
		String href = concatenatePathWithFile(contextPath, cal.style_sheet);

		if (!cssList.contains(href))
		    cssList.add(href);
	    }

	    // header file
	    if (cal.header_file != null) {
		processHeaderFile(contextPath, cssList, cal.header_file, needToProcess);
	    }
	}
	
	if (cssList.contains(contextPath + "style.css"))
	    cssList.remove(contextPath + "style.css");
    }

    public static void main(String[] args) throws IOException {
	if (args.length != 1) {
	    usage();
	    return;
	}

	String contextPath = args[0];

	if (!contextPath.endsWith("/"))
	    contextPath += "/";

	File contextDir = new File(args[0]);
	if (!contextDir.exists() || !contextDir.isDirectory()) {
	    System.err.println(contextDir + " does not exist or is not a directory!");
	    usage();
	    return;
	}

	WebApp.setPropertiesFile(contextPath + "WEB-INF/configuration.properties");

	// collect all the list of CSS files in this context
	List<String> cssList = new ArrayList<>();

	getCSSFiles(contextPath, cssList);

	// print each CSS file that exists
	for (String cssFile : cssList) {
	    File f = new File(cssFile);
	    
	    if (f.exists() && f.isFile()) {
	    
		System.out.println(cssFile);
	    }

	}

    }

}
