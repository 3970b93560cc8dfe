/*
 * Checks the English captions bundle against the Java sources: load() reads the bundle and the
 * name and text of each .java file into static fields, and both tests read those shared fields.
 * The first test gathers keys with regular expressions, adds two keys per Feature constant and the
 * Button init-params of DialogBox servlets in web.xml, and collects the absent ones. The second
 * compares each caption's written placeholders with what MessageFormat parses, then finds
 * formatting calls in the sources and compares the arguments passed with the arguments the caption
 * uses. Problems are collected and asserted against "[]", so one failure message lists them all.
 */
package com.milator.cdaily.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.milator.cdaily.support.licensing.Feature;

/**
 * The captions bundle holds every key the code reads, and each text takes the arguments its callers pass.
 * The keys are found by scanning the sources: literal keys read from a ResourceBundle, the keys the code
 * builds from the Feature names, and the dialog buttons web.xml names.
 */
public class CaptionsTest {

    /**
     * Relative path, so the tests must run from the folder that holds 002_milator, as must the
     * web.xml path in dialogButtons.
     */
    private static final File SOURCES = new File("002_milator/src/main/java");

    /** a declaration of a bundle variable, field or parameter */
    private static final Pattern BUNDLE_DECL = Pattern.compile("\\b\\w*ResourceBundle\\s+(\\w+)\\s*[=;,)]");
    /**
     * Group 1 is the receiver (an identifier, a getResourceBundle(...) call with no nested
     * parentheses, or getBundle("captions"...)) and group 2 the key; rb.getString("Save") gives
     * "rb" and "Save", while a key built by concatenation is not a literal and never matches.
     */
    private static final Pattern LITERAL_READ = Pattern.compile(
            "(\\w+|getResourceBundle\\([^()]*\\)|getBundle\\(\"captions\"[^()]*\\))\\s*\\.\\s*(?:getString|getObject)\\(\\s*\"([^\"]+)\"\\s*\\)");
    /**
     * A fragment whose one group is the key, so the key is group 1 in FORMAT_ARGS, WITH_ARRAY and
     * FORMAT_NEW and group 2 in FORMAT_VAR, after the variable name.
     */
    private static final String READ = "\\w+\\s*\\.\\s*getString\\(\\s*\"([^\"]+)\"\\s*\\)";
    /**
     * Ends just after the initializer's '{', which is where countArguments starts with close '}'.
     */
    private static final String ARRAY = "new\\s+(?:Object|String)\\s*\\[\\s*\\]\\s*\\{";
    /** MessageFormat.format(x.getString("K"), ...) */
    private static final Pattern FORMAT_ARGS = Pattern.compile("MessageFormat\\.format\\(\\s*" + READ + "\\s*,");
    /** x.getString("K"), new Object[] {...} as in MessageFormat.format and Logger.logLocal */
    private static final Pattern WITH_ARRAY = Pattern.compile(READ + "\\s*,\\s*" + ARRAY);
    /** new MessageFormat(x.getString("K")).format(new Object[] {...} */
    private static final Pattern FORMAT_NEW = Pattern.compile(
            "new\\s+MessageFormat\\(\\s*" + READ + "\\s*\\)\\s*\\)?\\s*\\.\\s*format\\(\\s*" + ARRAY);
    /** MessageFormat mf = new MessageFormat(x.getString("K")); ... mf.format(new Object[] {...} */
    private static final Pattern FORMAT_VAR = Pattern.compile(
            "(\\w+)\\s*=\\s*new\\s+MessageFormat\\(\\s*" + READ + "\\s*\\)\\s*;");

    private static ResourceBundle captions;
    /**
     * Each entry is {file name, file text}; only the bare name is kept, for the messages.
     */
    private static List<String[]> sources;

    @BeforeClass
    public static void load() throws IOException {
        captions = ResourceBundle.getBundle("captions", Locale.ENGLISH);
        try (Stream<Path> files = Files.walk(SOURCES.toPath())) {
            sources = new ArrayList<>();
            for (Path p : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                sources.add(new String[] { p.getFileName().toString(),
                        new String(Files.readAllBytes(p), StandardCharsets.UTF_8) });
            }
        }
        // A bound on the file count, so the tests cannot pass on a tree with few sources.
        assertTrue("sources found under " + SOURCES.getAbsolutePath(), sources.size() > 300);
    }

    @Test
    public void everyKeyTheCodeReadsIsACaption() throws Exception {
        Set<String> missing = new TreeSet<>();
        for (String[] src : sources) {
            // Bundle names are gathered per file, so a ResourceBundle variable in one file does
            // not qualify a same-named variable in another.
            Set<String> bundles = new HashSet<>();
            Matcher d = BUNDLE_DECL.matcher(src[1]);
            while (d.find()) {
                bundles.add(d.group(1));
            }
            Matcher m = LITERAL_READ.matcher(src[1]);
            while (m.find()) {
                String receiver = m.group(1);
                // A read counts only when its receiver is a bundle declared in this file or is a
                // call, so getString on unrelated objects is ignored; an entry reads like "Save
                // (Foo.java)".
                if ((bundles.contains(receiver) || receiver.contains("(")) && !captions.containsKey(m.group(2))) {
                    missing.add(m.group(2) + " (" + src[0] + ")");
                }
            }
        }
        for (Feature f : Feature.values()) {
            // A constant X requires both "Feature.X" and "Feature.X.description".
            for (String key : new String[] { "Feature." + f, "Feature." + f + ".description" }) {
                if (!captions.containsKey(key)) {
                    missing.add(key + " (Feature)");
                }
            }
        }
        for (String key : dialogButtons()) {
            if (!captions.containsKey(key)) {
                missing.add(key + " (web.xml)");
            }
        }
        assertEquals("keys the code reads that captions.properties lacks", "[]", missing.toString());
    }

    @Test
    public void everyCaptionTakesTheArgumentsItsCallersPass() {
        List<String> wrong = new ArrayList<>();
        for (String key : captions.keySet()) {
            String text = captions.getString(key);
            // One more than the highest index written: "{0} of {2}" gives 3; 0 means no
            // placeholders, and the caption is skipped.
            int written = highestPlaceholder(text) + 1;
            if (written > 0) {
                // a lone apostrophe quotes the rest of the pattern and swallows its placeholders
                int parsed = new MessageFormat(text).getFormatsByArgumentIndex().length;
                // "Can't open {0}" is parsed with no argument, since the apostrophe quotes the
                // rest, so it is reported as 0 of 1.
                if (parsed != written) {
                    wrong.add(key + ": MessageFormat sees " + parsed + " of " + written + " arguments");
                }
            }
        }
        for (String[] src : sources) {
            String code = src[1];
            for (Pattern p : new Pattern[] { FORMAT_ARGS, WITH_ARRAY, FORMAT_NEW }) {
                Matcher m = p.matcher(code);
                while (m.find()) {
                    // FORMAT_ARGS ends after the comma behind the getString call, so the remaining
                    // call arguments are counted up to ')'; the other two end inside an array
                    // initializer and count up to '}'.
                    checkCall(m.group(1), countArguments(code, m.end(), p == FORMAT_ARGS ? ')' : '}'), src[0], wrong);
                }
            }
            Matcher v = FORMAT_VAR.matcher(code);
            while (v.find()) {
                // Only the first format call on an array literal after the assignment is checked.
                Matcher use = Pattern.compile("\\b" + v.group(1) + "\\s*\\.\\s*format\\(\\s*" + ARRAY).matcher(code);
                if (use.find(v.end())) {
                    checkCall(v.group(2), countArguments(code, use.end(), '}'), src[0], wrong);
                }
            }
        }
        assertEquals("captions whose arguments do not match", "[]", wrong.toString());
    }

    private static void checkCall(String key, int passed, String file, List<String> wrong) {
        if (!captions.containsKey(key)) {
            return; // reported by everyKeyTheCodeReadsIsACaption
        }
        // Only too few arguments is a fault; a caption that uses only {1} needs 2, while passing
        // more than it uses is allowed.
        int used = new MessageFormat(captions.getString(key)).getFormatsByArgumentIndex().length;
        if (used > passed) {
            wrong.add(key + " (" + file + "): uses " + used + " arguments, the caller passes " + passed);
        }
    }

    /** The button captions of the dialogs web.xml sets up (DialogBox reads them as caption keys). */
    private static List<String> dialogButtons() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("002_milator/src/main/webapp/WEB-INF/web.xml"));
        List<String> keys = new ArrayList<>();
        NodeList servlets = doc.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            // Servlets are matched by the fully qualified name of DialogBox.
            if (!servlet.getElementsByTagName("servlet-class").item(0).getTextContent().trim()
                    .equals(DialogBox.class.getName())) {
                continue;
            }
            NodeList params = servlet.getElementsByTagName("init-param");
            for (int j = 0; j < params.getLength(); j++) {
                Element p = (Element) params.item(j);
                // Only parameters named Button plus digits, such as Button1, count; their values
                // are caption keys.
                if (p.getElementsByTagName("param-name").item(0).getTextContent().trim().matches("Button\\d+")) {
                    keys.add(p.getElementsByTagName("param-value").item(0).getTextContent().trim());
                }
            }
        }
        assertTrue("web.xml sets up the Yes/No/Cancel dialog", keys.size() > 0);
        return keys;
    }

    private static int highestPlaceholder(String text) {
        int max = -1;
        // Counts "{" plus digits as written, ignoring apostrophe quoting; "{0} and {3}" returns 3,
        // and text with none returns -1.
        Matcher m = Pattern.compile("\\{(\\d+)").matcher(text);
        while (m.find()) {
            max = Math.max(max, Integer.parseInt(m.group(1)));
        }
        return max;
    }

    /**
     * Counts the comma-separated expressions from pos up to the closing character at depth 0: the remaining
     * arguments of a call (close=')') or the elements of an array initializer (close='}'). A single argument
     * that is itself an array initializer counts its elements.
     */
    private static int countArguments(String src, int pos, char close) {
        int depth = 0;
        int count = 0;
        // Whether the current slot has any non-space character; count holds the commas seen at
        // depth 0.
        boolean content = false;
        for (int i = pos; i < src.length(); i++) {
            char c = src.charAt(i);
            // String and char literals are skipped, including escaped quotes, so commas and
            // brackets inside them are not counted.
            if (c == '"' || c == '\'') {
                for (i++; i < src.length() && src.charAt(i) != c; i++) {
                    if (src.charAt(i) == '\\') {
                        i++;
                    }
                }
                content = true;
            } else if (c == '(' || c == '{' || c == '[') {
                // A lone new Object[] {x, y} as the remaining call argument returns its 2 elements
                // instead of 1.
                if (depth == 0 && close == ')' && c == '{' && count == 0
                        && src.substring(pos, i).replaceAll("\\s", "").matches("new(Object|String)\\[\\]")) {
                    return countArguments(src, i + 1, '}');
                }
                depth++;
                content = true;
            } else if (depth == 0 && c == close) {
                // "a, b(c, d))" gives one comma plus the last slot, 2; an empty "()" gives 0, and
                // "{a, b,}" gives 2.
                return count + (content ? 1 : 0);
            } else if (c == ')' || c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                count++;
                content = false;
            } else if (!Character.isWhitespace(c)) {
                content = true;
            }
        }
        // Without a closer, the commas seen so far are returned.
        return count;
    }
}
