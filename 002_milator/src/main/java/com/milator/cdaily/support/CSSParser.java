package com.milator.cdaily.support;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSSParser
    {
    private Map<String, Map<String,String>> elements;
    private Map<String, Map<String, Map<String,String>>> nestedElements;

    private boolean caseSensitive;
    private File inputFile;
    private long tParseTime;
    private static Map<String, CSSParser> fileCache = null;

    static
        {
        fileCache = new HashMap<>();
        }

    private CSSParser()
        {
        }

    private CSSParser(String cssFile, boolean caseSensitive)
            throws IOException
        {
        this.inputFile = new File(cssFile);
        if (!this.inputFile.exists())
            throw new FileNotFoundException(cssFile);

        this.caseSensitive = caseSensitive;
        elements = new HashMap<>();
        nestedElements = new HashMap<>();
        InputStream is = Files.newInputStream(this.inputFile.toPath());
        parseFileInternal(is);
        is.close();
        }
    
    private CSSParser(final InputStream stream, boolean caseSensitive)
            throws IOException
        {
        this.inputFile = null;
        this.caseSensitive = caseSensitive;
        elements = new HashMap<>();
        nestedElements = new HashMap<>();
        parseFileInternal(stream);
        }
    
    public boolean isCurrent()
        {
        if (this.inputFile == null)
            return false;
        File current = new File(this.inputFile.getPath());
        return (tParseTime >= current.lastModified());
        }
    
    /**
     * Gets the element information for the element specified
     * 
     * @param element the element to look for
     * 
     * @return A Map containing the attributes of the element required; empty
     * if the element is unknown.
     * 
     * This is the same thing as calling getNestedElement(null, element) which
     * is probably the clearest way to visualize the result.
     */
    public Map<String, String> getElement(String element)
        {
        return getNestedElement(null, element);
        }
    
    /** 
     * Gets the Map for the nested element specified.  Should return, for example,
     * everything we knew about td inside of a table when querying
     * getNestedElement("table","td"). This will return everything possibly
     * true for td inside of a table including information about the td element
     * directly
     * 
     * @param parent the parent, or null for top level elements only
     * @param element the element of interest.
     * 
     * @return A Map containing the attributes, never null (empty if no element
     * found).  The attributes are those specifically for the 
     * nestedElement AND and higher level elements merged into one.
     */
    public Map<String, String> getNestedElement(String parent, String element)
        {
        if (!caseSensitive)
            {
            element = element.trim().toLowerCase();
            if (parent != null)
                parent = parent.trim().toLowerCase();
            }
        
        // first get the top level element
        Map<String, String> merge = new HashMap<>();
        Map<String, String> m = elements.get(element);
        
        // we initialize merge with this.
        merge.putAll((m != null) ? m : Collections.emptyMap());

        // if it's a nested element - we get that
        if (parent != null)
            {
            Map<String, Map<String, String>> nested = nestedElements.get(parent);
            if (nested != null && nested.containsKey(element))
                merge.putAll(nested.get(element));
            }
        
        return merge;
        }

    /**
     * Knowing how hierarchy works would lead to some extra customization.
     * for example, getting elements(parent).value when the parent is overriding
     * the child - but for now this returns the top level elements
     * 
     * @return all the elements that were found. 
     */
    public Map<String,Map<String,String>> getElements()
        {
        return this.elements;
        }
    
    public String getElementAttributeValue(String element, String attribute)
        {
        return getNestedElementAttributeValue(null,element,attribute);
        }

    /*
     * Gets a particular attribute from an element, or subelement.
     * 
     */
    public String getNestedElementAttributeValue(String parent, String element, String attribute)
        {
        if (!caseSensitive)
            {
            if (parent != null)
                parent = parent.trim().toLowerCase();
            element = element.trim().toLowerCase();
            attribute = attribute.trim().toLowerCase();
            }
        
        // remember this little tidbit of information. It'll prove useful
        // (nasty dot in my map startegy)
        
        /* This algorithm looks like this:
        
        if we have a parent, we look up the nested element information (we'll
        check for td in table)
        
        we then check for attribute = td in table
                if not found
                
        we'll check for td without parents (don't know why this is important)
                if not found we look for table.td or just table (we want class info)
                
        if we have table.td, check table .. check as many nesting levels as appear
        in element.
        
        */
        
        if (parent != null)
            {
            if (nestedElements.containsKey(parent))
                {
                Map<String, Map<String,String>> parentEntry = nestedElements.get(parent);
        
                Map<String,String> attributes = parentEntry.get(element);
                if (attributes != null && attributes.containsKey(attribute))
                    return attributes.get(attribute);

                if (element.indexOf('.') > 0)
                    {
                    String key = element.substring(0,element.indexOf('.'));
                    if (parentEntry.containsKey(key))
                        {
                        attributes = parentEntry.get(key);
                        if (attributes.containsKey(attribute))
                            return attributes.get(attribute);
                        }
                    }
                }
            }
            
        Map<String, String> attributes = elements.get(element);
        if (attributes != null && attributes.containsKey(attribute))
            return attributes.get(attribute);
        
        if (element.indexOf('.') > 0)
            {
            String key = element.substring(0,element.indexOf('.'));
            if (elements.containsKey(key))
                {
                attributes = elements.get(key);
                if (attributes.containsKey(attribute))
                    return attributes.get(attribute);
                }
            }
            
        return null;
        }
    
    private boolean containsWhiteSpace(String testString)
        {
        if (testString == null || testString.length() == 0)
            return false;
        
        for (int i = 0, len = testString.length(); i < len; i++)
            {
            char c = testString.charAt(i);
            if (c == ' ' || c == '\t')
                return true;
            }
        
        return false;
        }
    
    private void processEntry(String section)
        {
        // parse out the section and build up the part.
        // drop it in the correct map.
        
        try
            {
            int pos = section.indexOf('{');
            if (pos < 0)
                {
                return;
                }

            String item = section.substring(0,pos).trim();
            String values = section.substring(pos + 1, section.length() - 1);

            String[] items;
            if (item.indexOf(',') > 0)
                {
                items = item.split(",");
                }
            else
                {
                items = new String[1];
                items[0] = item;
                }
            
            String parent = null;
            String[] parents = new String[items.length];
            
            // if we have some whitspace, then we have an additional element
            // that we split out.
            for (int j = 0; j < items.length; j++)
                {
                items[j] = items[j].trim();
                if (containsWhiteSpace(items[j]))
                    {
                    String[] result = items[j].split("\\s");
                    parents[j] = result[0].trim();
                    items[j] = result[1];
                    }
            
                if (!caseSensitive)
                    {
                    if (parents[j] != null)
                        parents[j] = parents[j].toLowerCase();
                    }
                }
            
            String[] parts = values.split(";");
            String[][] scan = new String[parts.length][];
            int total = 0;
            for (int i = 0; i < parts.length; i++)
                {
                String part = parts[i];
                pos = part.indexOf(':');
                if (pos > 0)
                    {
                    total++;
                    String key = part.substring(0, pos).trim();
                    String value = part.substring(pos + 1).trim();
                    scan[i] = new String[2];
                    scan[i][0] = caseSensitive ? key : key.toLowerCase();
                    scan[i][1] = value;
                    }
                }
                
            if (total == 0)
                {
                return;
                }

            for (int j = 0; j < items.length; j++)
                {
                parent = parents[j];
                Map<String, Map<String,String>> parentMaps;
                if (parent == null)
                    parentMaps = elements;
                else
                    {
                    parentMaps = nestedElements.get(parent);
                    if (parentMaps == null)
                        {
                        parentMaps = new HashMap<>();
                        nestedElements.put(parent, parentMaps);
                        }
                    }
                String key = caseSensitive ? items[j].trim() : 
                                             items[j].trim().toLowerCase();
                Map<String,String> m;
                if (parentMaps.containsKey(key))
                    m = parentMaps.get(key);
                else
                    {
                    m = new HashMap<>();
                    parentMaps.put(key, m);
                    }

                for (int i = 0; i < parts.length; i++)
                    {
                    if (scan[i] != null)
                        m.put(scan[i][0], scan[i][1]);
                    }
                }
            }
        catch (Exception ex)
            {
            System.out.println("CSSParser, processing [" + section +"]");
            ex.printStackTrace(new PrintWriter(System.out));
            }
        }

    private void dumpElement(PrintWriter pw, String parent, String element, Map<String,String> m)
        {
        // make the key for the new element including the parent element if
        // applicable.
        if (parent != null)
            pw.print(parent + " ");
        pw.println(element + " {");
        
        List<String> keys = new ArrayList<>(m.keySet());
        
        Collections.sort(keys);
        for (String key : keys)
            pw.println("\t" + key + ": " + m.get(key) + ";");
        pw.println("}");
        }
    
    private void dumpElements(PrintWriter pw, String parent, Map<String, Map<String,String>>map)
        {
        List<String> keys = new ArrayList<>(map.keySet());
        
        Collections.sort(keys);
        
        for (String k : keys)
            dumpElement(pw, parent, k, map.get(k));
        }
    
    public void dump(OutputStream os)
        {
        PrintWriter pw = new PrintWriter(os);

        dumpElements(pw, null, elements);
        
        // now dump out any nested elements
        List<String> keys = new ArrayList<>(nestedElements.keySet());
        Collections.sort(keys);
        
        for (String key : keys)
            dumpElements(pw, key, nestedElements.get(key));
        
        pw.flush();
        }
    
    private void parseFileInternal(final InputStream stream)
            throws IOException
        {
        // first we read the stream into a byte array with comments stripped,
        // then we split it into sections ending at each closing brace.
        
        byte[] data = readFileIntoArray(stream);
        char[] array = new String(data, "UTF-8").toCharArray();
        StringBuilder sb = new StringBuilder(1024);
        for (char c : array)
            {
            switch (c)
                {
                case '\r':
                case '\n':
                    break;
                    
                case '}':
                    if (sb.length() > 0)
                        {
                        sb.append(c);
                        processEntry(sb.toString());
                        sb.setLength(0);
                        }
                    break;
                default:
                    sb.append(c);
                    break;
                }
            }
        }
    
    
    /**
     * Read the file into a byte array. Purpose is to fully read the file in 
     * once, trim each line and remove the comments from the file.
     *
     * @return A byte array containing the entire input file.
     */
    private byte[] readFileIntoArray(final InputStream is)
            throws IOException
        {
        tParseTime = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(inputFile == null ? 10240 : (int) inputFile.length());
        OutputStreamWriter outputWriter = new OutputStreamWriter(baos, "UTF-8");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        String line;
        for (int commentDepth = 0, last = 0; (line = br.readLine()) != null;)
            {
            line = line.trim();
            
            // Let's filter out @media lines, eh?
            if (line.length() > 0 && line.charAt(0) == '@' &&
                    (line.startsWith("@media") || line.startsWith("@Media")))
                continue;
            
            // strip comments out - they're not really needed.
            for (int i = 0, len = line.length(); i < len; i++)
                {
                char chr = line.charAt(i);
                char nxt = ((i + 1) < len) ? line.charAt(i + 1) : 0;
                
                // if we are in comments, we won't write - otherwise we will
                switch (chr)
                    {
                    case '/':
                        if (last != 0) // if we had a */
                            {last = 0; continue;} // we don't write
                        else if (nxt == '*') // if we are going into a comment
                            commentDepth = 1;
                        break;
                    case '*':
                        if (nxt == '/') // if we are closing a comment
                            if (commentDepth > 0)
                                {last = 1; commentDepth--; // we don't write the close.
                                continue;
                                }
                        break;
                    }

                if (commentDepth == 0)
                    outputWriter.write(chr);
                }
            outputWriter.write('\n');
            }
        
        br.close();
        outputWriter.flush();
        outputWriter.close();
        baos.close();
        return baos.toByteArray();
        }

    public static CSSParser parseFile(String filename)
            throws IOException
        {
        return parseFile(filename, false);
        }
    
    public static CSSParser parseFile(String filename, boolean caseSensitive)
            throws IOException
        {
        CSSParser parser = fileCache.get(filename);

        if (parser == null || !parser.isCurrent())
            {
            parser = new CSSParser(filename, caseSensitive);
            fileCache.put(filename, parser);
            }
        
        return parser;
        }

    public static CSSParser parseStream(final InputStream is, boolean caseSensitive)
            throws IOException
        {
        return new CSSParser(is, caseSensitive);
        }
    
    public static void main(String [] args)
            throws IOException
        {
        if (args.length == 0)
            {
            System.out.println("\n\nUsage: CSSParser cssfile.css [cssfile2.css ...]\n\n");
            return;
            }
        
        for (int i = 0; i < args.length; i++)
            {
            CSSParser cp = parseFile(args[i]);
            cp.dump(System.out);
            }
        
        }
    
    } // end of CSSParser
