/*
 * Checks every mail template in the English templates folder against the number of arguments its
 * caller passes. Each pattern is built as head plus template plus a footer that has already been
 * formatted with its one argument; `NotifyInvite` is parsed alone. MessageFormat parses each
 * pattern to find its highest argument index. The pattern is then formatted with one marker string
 * per argument. The checks are that no `{n}` survives in the output and that each `{n}` in the raw
 * text comes out as a marker.
 */
package com.milator.cdaily.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The mail templates of /templates/en are MessageFormat patterns (header + body + footer, as
 * CalHelper.getMailTemplate puts them together) filled with the arguments their callers pass:
 * no template may ask for an argument its caller does not give.
 */
public class MailTemplatesTest {

    /**
     * The path is relative, so the test has to run from the folder that holds `002_milator`;
     * otherwise `read` throws `NoSuchFileException`.
     */
    private static final Path DIR = Paths.get("002_milator/src/main/webapp/templates/en");

    /** template name and the number of arguments its caller passes */
    private static final Map<String, Integer> ARGUMENTS = new LinkedHashMap<>();

    static {
        // EditItem.performApproverNotification: 19 arguments
        for (String s : new String[]{"ItemAdd", "ItemAddApproved", "ItemEdited", "ItemEditedNoApproval",
            "ItemApproved", "ItemDeferred", "ItemDenied"}) {
            ARGUMENTS.put(s, 19);
        }
        // EditItem.giveCreatorCC: 10 arguments (ItemDeleted is sent by both)
        ARGUMENTS.put("ItemAddUser", 10);
        // Checking against 10, the smaller of its two callers' counts, means a passing template
        // fits both callers.
        ARGUMENTS.put("ItemDeleted", 10);
        // ApproveResources, calitem.sendResourceRequests: 7
        for (String s : new String[]{"ResourceApproved", "ResourceDenied", "ResourceDeferred", "ResourceRequested"}) {
            ARGUMENTS.put(s, 7);
        }
        ARGUMENTS.put("ConfirmAddress", 2);
        ARGUMENTS.put("ChangeRemPW", 2);
        ARGUMENTS.put("Password", 3);
        ARGUMENTS.put("PasswordReset", 3);
        ARGUMENTS.put("Reconfirm", 4);
        ARGUMENTS.put("DisableImportLink", 6);
        // MailProcessingThread.getSubArray: 20 values, put in by text replacement ({n}) or MessageFormat (NotifyInvite)
        for (String s : new String[]{"NotifyChange", "NotifyDelete", "NotifyApprove", "NotifyReminder",
            "NotifyInviteAttached", "NotifyInvite"}) {
            ARGUMENTS.put(s, 20);
        }
    }

    private static String read(String name) throws IOException {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    public void templatesAskOnlyForTheArgumentsTheirCallersPass() throws IOException {
        // Formatting the footer first fills its `{0}` and resolves its quotes, so the footer adds
        // no argument indices to the patterns it is appended to.
        String foot = MessageFormat.format(read("MessageFoot.html"), "http://localhost/manual/en/pageFinder.html?page=WhyMessageX.html");
        assertTrue("footer keeps the place of the additional information",
                foot.contains("<!-- [MessageFootAdditionalInformation] -->"));
        for (Map.Entry<String, Integer> e : ARGUMENTS.entrySet()) {
            // Every other template is checked in the shape `CalHelper.getMailTemplate` assembles.
            String pattern = "NotifyInvite".equals(e.getKey()) ? read(e.getKey())
                    : read("MessageHead.html") + read(e.getKey()) + foot;
            // The array length is the highest argument index used plus one. A pattern using `{0}`
            // and `{18}` gives 19 and passes for 19 arguments; one using `{19}` gives 20 and
            // fails.
            int used = new MessageFormat(pattern).getFormatsByArgumentIndex().length;
            assertTrue(e.getKey() + " uses argument " + (used - 1) + " of " + e.getValue(), used <= e.getValue());
            // The footer has already been filled, so this needs a placeholder in the head or the
            // template itself.
            assertTrue(e.getKey() + " uses no argument", used > 0);
            // no quote may swallow a placeholder
            Matcher m = Pattern.compile("\\{(\\d+)\\}").matcher(pattern);
            int placeholders = 0;
            while (m.find()) {
                placeholders++;
            }
            // Marker strings such as `#0#` and `#1#`, one per argument, make each filled place
            // countable in the output.
            Object[] args = new Object[e.getValue()];
            for (int i = 0; i < args.length; i++) {
                args[i] = "#" + i + "#";
            }
            String filled = new MessageFormat(pattern).format(args);
            // A `{n}` left in the output can only be one that MessageFormat printed as literal
            // text.
            assertEquals(e.getKey() + " fills every placeholder", 0, countMatches(filled, "\\{\\d+\\}"));
            // With none left, one marker per raw placeholder shows none was dropped; fewer markers
            // means a quote consumed one.
            assertEquals(e.getKey() + " shows every placeholder", placeholders, countMatches(filled, "#\\d+#"));
        }
    }

    /**
     * Counts non-overlapping matches, scanning left to right.
     */
    private static int countMatches(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }
}
