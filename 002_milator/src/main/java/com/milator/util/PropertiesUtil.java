package com.MilaTor.util;

import com.MilaTor.MHBase;
import com.MilaTor.string.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple Properties Utility methods for use with java.util.Properties objects.
 * Most methods take the "source" Properties object as their first parameter.
 */
public class PropertiesUtil {
  /** Not instantiable (only static methods) */
    private PropertiesUtil() {
    }

  /**
   * Copies and returns all properties to a new object. Entries with a null
   * value are NOT migrated to the new object!
   * @param src The original
   * @return a copy Properties object
   */
    public static Properties copyProperties(Properties src) {
        Properties copy = new Properties();
        for (Map.Entry entry : src.entrySet()) {
            String prop = (String) entry.getKey();
            String val = (String) entry.getValue();
            if (val != null) {
                copy.setProperty(prop, val);
            }
        }
        return copy;
    }

  /**
   * Copies and returns the properties whose keys match a Pattern to a new object.
   * The overall idea here is to generate a Properties obj which is essentially a
   * subset of the original, optionally with "short names" (the matched part
   * removed) instead of the original "big" names.
   * <P>
   * If the pattern is not specified, this call is converted to the one parameter
   * version of copyProperties(). If replace is false, the original key is used
   * without modification. Keys not matching the pattern are not copied.
   * @param src The original
   * @param pattern the extraction pattern
   * @param replace boolean dictation to remove the matched part from the key
   * @return a copy Properties obj with just the matching entries
   */    
    public static Properties copyProperties(Properties src, String pattern, boolean replace) {
        if (pattern == null) {
            return copyProperties(src);
        }
        Properties copy = new Properties();
        Pattern p = Pattern.compile(pattern);
        for (Iterator<Object> keys = src.keySet().iterator(); keys.hasNext();) {
            String propName = (String) keys.next();
            Matcher m = p.matcher(propName);
            if (m.find()) {
                if (replace) {
                    copy.setProperty(m.replaceAll(""), src.getProperty(propName));
                } else {
                    copy.setProperty(propName, src.getProperty(propName));
                }
            }
        }
        return copy;
    }

  /**
   * Removes some properties from an existing object. This is an "inplace" operation!
   * @param prop The original props obj
   * @param pattern the pattern to match for removal
   * @return same props obj with the matching values removed
   */
    public static Properties removeProperties(Properties prop, String pattern) {
        Pattern pat = Pattern.compile(pattern);
        Set keys = prop.keySet();
        List<String> badKeys = new ArrayList<>();
        for (String key : (Set<String>) keys) {
            Matcher m = pat.matcher(key);
            if (m.find()) {
                badKeys.add(key);
            }
        }
        for (String badKey : badKeys) {
            prop.remove(badKey);
        }
        return prop;
    }

  /**
   * Reconstitutes a Properties object from its String representation (in theory
   * the one returned by getAsString()
   * @param data Some string data to use
   * @return A possibly empty Props object ("empty list from bogus data")
   */      
    public static Properties createFromString(String data) {
        Properties theProps = new Properties();
        if (!StringUtil.isEmpty(data)) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes("UTF-8"));
                theProps.load(bais);
                bais.close();
            } // Even on bogus data, this is very unlikely
            catch (IOException ignore) {
                System.out.println(MHBase.exceptionToStackTrace(ignore));
            }
        }
        return theProps;
    }

  /**
   * Compares two Properties objects and outputs the differences in a format 
   * similar to "diff".
   * @param p1 First obj
   * @param p2 Second (current) obj
   * @return Simple comparison listing
   */
    public static String diff(Properties p1, Properties p2) {
        if (p1 == p2) {
            throw new IllegalStateException("Attempt to difference the same object!");
        }
        String crlf = System.getProperty("line.separator");
        TreeSet<String> props = new TreeSet<>();
        props.addAll(p1.stringPropertyNames());
        props.addAll(p2.stringPropertyNames());
        StringBuilder sb = new StringBuilder(1024);
        for (String propName : props) {
            if (p1.containsKey(propName) && p2.containsKey(propName)) {
                // CHECK for update
                String p1Value = p1.getProperty(propName);
                String p2Value = p2.getProperty(propName);
                if (!p1Value.equals(p2Value)) {
                    sb.append('-').append(propName).append('=').append(p1Value).append(crlf);
                    sb.append('+').append(propName).append('=').append(p2Value).append(crlf);
                }
            } else if (p1.containsKey(propName) && !p2.containsKey(propName)) {
                // CHECK for delete
                sb.append('-').append(propName).append('=').append(p1.getProperty(propName)).append(crlf);
            } else { // This is new!
                sb.append('+').append(propName).append('=').append(p2.getProperty(propName)).append(crlf);
            }
        }
        return sb.toString();
    }

  /**
   * Retrieves the Properties object as a string.
   * @param prop The Properties object to convert to a String
   * @param comment optional String comment
   * @return string rep of the Properties object, or null if it is empty.
   */
    public static String getAsString(Properties prop, String comment) {
        if (prop.isEmpty()) {
            return null;
        }
        String encoded = null;
        try {
            ByteArrayOutputStream baosProps = new ByteArrayOutputStream();
            prop.store(baosProps, comment == null ? "PropertiesUtil.getAsString()" : comment);
            encoded = baosProps.toString("UTF-8");
        } catch (IOException ignore) {
            // extremely unlikely!
            System.out.println(MHBase.exceptionToStackTrace(ignore));
        }
        return encoded;
    }

  /**
   * Get the properties as a viewable/printable list. This emits every key in
   * case-insensitive alphabetical order, each line prefixed with the prefix (if
   * given), followed by the full key and value.
   * This is not just a simple .toString() to create more of a sorted listing.
   * <BR>Example: PropertiesUtil.toString(otherProps, "NOT_SPRING_");
   */
  public static String toString(Properties p, String... prefix) {
    String prf = "";
    if ((p == null) || p.isEmpty()) {
      return "";                      // no props --> empty string
    }
    if (prefix.length > 0) {
      prf = prefix[0];                // Just grab first val
    }
    Map<String, String> outList = new TreeMap<>();
    for (Enumeration<Object> keys = p.keys(); keys.hasMoreElements();) {
      String key = (String) keys.nextElement();
      outList.put(key.toLowerCase(Locale.ENGLISH), key); // Map out by lowercase, but keep the real value
    }
    StringBuilder propList = new StringBuilder(80 * outList.size());
    for (Map.Entry<String, String> pnvEntry : outList.entrySet()) {
      final String realKey = pnvEntry.getValue();
      propList.append(prf).append(realKey).append('=').append(p.getProperty(realKey)).append('\n');
    }
    return propList.toString();
  }

  /**
   * Loads a properties file, applies the given updates and writes it back.
   * @param updates The updates to make
   * @param fin The file with a Properties object
   * @return newly updated Properties object
   * @throws IOException possibly
   */      
    public static Properties updateProperties(Properties updates, File fin) throws IOException {
        Properties theProps;
        Path fPath = fin.toPath();
        try (InputStream pRdr = Files.newInputStream(fPath)) {
            theProps = new Properties();
            theProps.load(pRdr);
        }
        updateProperties(updates, theProps);
        try (OutputStream out = Files.newOutputStream(fPath)) {
            theProps.store(out, "PropertiesUtil.class");
        }
        return theProps;
    }

  /**
   * With a given list of properties, update the current settings. This should
   * handle deletion by key w/ a ".delete" extension and anything else not ending
   * with this is assumed to be an add/update.
   * @param updates The updates to make
   * @param theProps The properties object to test and update as needed
   * @return The same Properties updated
   * @throws IOException possibly
   */
    public static Properties updateProperties(Properties updates, Properties theProps) throws IOException {
        for (Map.Entry<Object, Object> prop : updates.entrySet()) {
            String key = ((String) prop.getKey());
            if (key.endsWith(".delete")) {
                String delKey = key.substring(0, key.lastIndexOf('.'));
                if (theProps.containsKey(delKey)) {
                    theProps.remove(delKey);
                }
            } else {
                theProps.put(key, prop.getValue());
            }
        }
        return theProps;                                  // give 'em back!
    }

  /**
   * Testbed main run this at the command line:
   * <BR>java PropertiesUtil updates.properties &lt; list-of-files
   * <BR>The first param is the properties file holding the updates to apply; the
   * names of the properties files to be updated are read from standard input,
   * one per line. This will print each file being updated.
   * @param args file names to fetch
   * @throws IOException maybe
   */
  public static void main(String[] args) throws IOException {
    File fMaster = new File(args[0]);
    Properties masterProps = new Properties();
    try (InputStream masterRdr = Files.newInputStream(fMaster.toPath())) {
      masterProps.load(masterRdr);
    }
    
    BufferedReader bin = new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
    String file;
    while ((file = bin.readLine()) != null) {
      File f2Upd = new File(file);
      if (!f2Upd.exists()) {
        System.err.println("File "+file+" does not exist!");
      } else {
        System.out.println("Processing File: "+file);
        PropertiesUtil.updateProperties(masterProps, f2Upd);
      }
    }
  }
}
