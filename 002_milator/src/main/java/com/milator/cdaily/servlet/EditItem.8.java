package com.milator.cdaily.servlet;
import com.MilaTor.dates.SaneDate;
import com.MilaTor.servlet.DropdownMaker;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.ItemSaveResult;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemresource;
import com.milator.cdaily.business.location;
import com.milator.cdaily.business.notificationqueue;
import com.milator.cdaily.business.resourcetype;
import com.milator.cdaily.support.CSSIcons;
import com.milator.cdaily.support.CSSParser;
import com.milator.cdaily.support.CalHelper;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.graphics.ImageHelper;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet for editing calendar events.
 */
public class EditItem extends CalServlet {

    protected static boolean deleteEvent(HttpServletRequest request, HttpServletResponse response, User user2, Locale locale, ResourceBundle strings, ServletContext context) {
        boolean ok = false;
        final int cal_itemID = Integer.parseInt(request.getParameter("cal_item_id"));
        calitem item = null;
        if (cal_itemID <= 0) {
            return ok;
        }
        item = new calitem(cal_itemID);
        if (item.cal_item_id != cal_itemID) {
            return ok;
        }

        // does user have the right to delete this event?
        if (item.canUserEditItem(user2) == false) {
            return ok;
        }
        final Logger logger = new Logger(user2, strings);
        // delete it
        try {
            final boolean deletePending = (item.approved == 1) ? true : user2.isEnabled();
            ok = item.delete(Integer.valueOf(user2.user_id), deletePending);
            if (ok && item.location_id != null) {
                location.purge(item.location_id);
            }
            if (deletePending && ok) {
                final notificationqueue nq = item.getNQEntry(true);
                if (nq.queueentry_id == 0) {
                    try {
                        if (item.isFieldModified("description")) {
                            nq.description = (String) item.getPreviousValue("description");
                        } else {
                            nq.description = item.description;
                        }
                    } catch (Exception e) {
                        nq.description = item.description;
                    }
                }
                nq.send_now = 1;
                nq.entry_type = 1;
                nq.operator_id = user2.user_id;
                nq.op_notes = new ParameterParser(request, "UTF-8").getParameter("change_comments");
                if (StringUtil.isEmpty(nq.op_notes)) {
                    nq.op_notes = null;
                } else {
                    nq.op_notes = nq.op_notes.trim();
                }
                nq.update();
                logger.logDelete(item, nq.op_notes);
                // Notify the approvers about this deletion
                notifyApproversAboutDeletedItem(item, nq.op_notes, locale, strings, context, user2);
            }
        } catch (SQLException e) {
            logger.logBoth("deleting event.", e);
        }
        return ok;
    }

    private static boolean addLinkedEventUpdater(HttpServletRequest request, calitem editedItem, calitem originalItem, ResourceBundle strings, StringBuilder jb, SaneDate endDate) {
        boolean added;
        final boolean hasChildItems = !editedItem.getFutureChildItems(null, endDate).isEmpty();
        added = hasChildItems ? editedItem.isModifiedDeepCompare(originalItem) : false;
        if (added) {
            HttpSession session = request.getSession();
            synchronized (session) {
                session.setAttribute("LinkedOriginalEvent", originalItem);
                session.setAttribute("LinkedUpdatedEvent", editedItem);
            }
            jb.append("var myDialog=new dlg( { id: \"linkedEventUpdater\", href: \"LinkedEventUpdater.html\", title: \"")
                    .append(strings.getString("LinkedEventUpdater"))
                    .append("\", style: \"\"});\n").append("myDialog.show();\n").append("onLinkedEventCheck({checked : false});\n");
        }
        return added;
    }

    protected static void processISR(calitem item, User user, ItemSaveResult isr, boolean allowQueryItems,
            HttpServletRequest request, PrintWriter out, ResourceBundle strings) {
        if (isr.hasConflicts() || isr.hasErrors()) {
            // skip result message.
        } else {
            // print save success msg
            StringBuilder jb = new StringBuilder(256);
            jb.append("\n<script type=\"text/javascript\">\n").append("require(['dijit/Dialog','dojo/ready'],function(dlg,ready) {\n").append("ready(").append(Integer.MAX_VALUE).append(",function(){");
            boolean displayed = false;
            if (user.isPrefSet(2) || !user.isEnabled()) {
                String okMessage = strings.getString("SaveOK");
                if (!user.isEnabled() && item.approved != 1) {
                    okMessage += "\\n\\n" + strings.getString("UnapprovedPublicAddMsg");
                }
                displayed = true;
                // normal, display the message.
                jb.append("alertDialog('").append(okMessage).append("','").append(strings.getString("OK")).append("');\n");
            }

            final calitem originalItem = (calitem) request.getAttribute("LinkedOriginalEvent");
            if (originalItem != null) {
                displayed |= addLinkedEventUpdater(request, item, originalItem, strings, jb, new SaneDate(TimeZone.getTimeZone(getDisplayTZ(request, user)), Locale.getDefault()));
            }
            if (displayed) {
                jb.append("\nreturn true;\n});\n});\n</script>\n");
                out.println(jb.toString());
            }
            if (!isr.hasWarnings()) {
                return;
            }
        }

        // print what errors we have to field
        out.println("<DIV ID=IDSaveResults CLASS=\"SaveResults WithGradient\">");

        out.println("<TABLE><TR><TH style=\"padding-left: 1em; padding-top: 4px; text-align: left;\" Class=Title>" 
                + strings.getString("Results")
                + "<div class=IconContainer>"
                + CSSIcons.getIcon("close", "hideElement('IDSaveResults');", strings.getString("Close"), CSSIcons.ICONSIZE_NORMAL).toString()
                + "</div></TH></TR></TABLE>");

        final List<String> warnings = isr.getWarnings();
        if (!warnings.isEmpty()) {
            out.println("<H3>" + strings.getString("Warnings") + "</H3><UL>");
            for (String msg : warnings) {
                out.println("<LI>" + msg);
            }
            out.println("</UL>");
        }
        if (isr.hasErrors()) {
            out.println("<H3>" + strings.getString("Errors") + "</H3><UL>");
            for (String msg : isr.getErrors()) {
                out.println("<LI>" + msg);
            }
            for (ItemSaveResult.exRecord ex : isr.getExceptions()) {
                out.println("<LI>" + ex.ex.toString());
                if (ex.addlText != null) {
                    out.println("<BR><BR><EM>" + ex.addlText + "</EM>");
                }
            }
            out.println("</UL>");
        }

        if (isr.hasConflicts()) {
            out.println("<H3>" + strings.getString("Conflicts") + "</H3><UL>");
            StringBuilder sb = new StringBuilder(1024);
            for (ItemSaveResult.ConflictRecord cr : isr.getConflicts()) {
                if (allowQueryItems) {
                    sb.append("<a class=\"ConflictItem\" style=\"text-decoration:underline;\" href=\"javascript:popItem(").append(cr.ciConflict.cal_item_id).append(',');
                    if (cr.cfType == ItemSaveResult.ConflictType.ResourceConflict && cr.rcRecord.dateOccurrence != null) {
                        sb.append(cr.rcRecord.dateOccurrence.getJulianDate());
                    } else {
                        sb.append(-1);
                    }
                    sb.append(",true);\" TITLE=\"").append(strings.getString("View")).append("\">");
                }
                if (cr.cfType == ItemSaveResult.ConflictType.EventConflict) {
                    out.println("<LI><H4>" + strings.getString("EventConflicts") + "</H4>");
                    out.println(strings.getString("Title") + ": " + sb.toString() + htmlEncode(cr.ciConflict.description, new StringBuffer()).toString()
                            + (sb.length() > 0 ? "</A>" : ""));
                } else if (cr.cfType == ItemSaveResult.ConflictType.ResourceConflict) {
                    out.println("<LI><H4>" + strings.getString("ResourceConflictsMsg") + "</H4>");
                    out.println(strings.getString("Title") + ": " + sb.toString() + htmlEncode(cr.ciConflict.description, new StringBuffer()).toString()
                            + (sb.length() > 0 ? "</a>" : "") + "<br>");
                    calitemresource res = cr.ciConflict.getSpecificResource(cr.rcRecord.conflictResource.resource_id);
                    out.println(strings.getString("Resource") + ": " + res.toString() + "<BR>");
                    if (cr.rcRecord.dateOccurrence != null) {
                        out.println(strings.getString("Date") + ": " + cr.rcRecord.dateOccurrence.toString(10) + "<BR>");
                    }
                } else {
                    throw new IllegalStateException("Unhandled value for cr.cfType. Value=" + cr.cfType);
                }
                sb.setLength(0);
            }
            out.println("</UL>");
        }
        out.println("</DIV>");

        if (isr.hasErrors() || isr.hasConflicts()) {
            out.println("<script type=\"text/javascript\">require(['dojo/domReady!'],function() {\nalertDialog('" + strings.getString("SaveErr")
                    + "','" + strings.getString("OK") + "'); \n" + "return true;\n});</script>");
        }
    }

    /**
     * Saves external and inline (data:) images of the description to the
     * thumbnail directory and rewrites the IMG tags to point to the local
     * copies. Where the original source differs from the new one, it is kept
     * in a data-original-image attribute of the tag.
     */
    private static String saveImageThumbnails(String description) {
        if (description == null) {
            return null;
        }
        ImageHelper ih = new ImageHelper();
        ih.setUserAgent("Mozilla/5.0 (compatible; connectDaily 5.0.1; http://www.vendor.example/)");

        boolean noQuotes;
        String outString = description;
        Matcher m, n;
        String imgTag;
        // <IMG	Finds the first occurrence of the literal string "<IMG".
        //   [\s]		followed by whitespace.
        //   [^>]*		followed by any number of characters except '>'
        //	>			followed by a '>'
        Pattern p2 = Pattern.compile("(?i)<IMG[\\s][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Pattern p3 = Pattern.compile("(?i)(SRC=)([^\\s>]*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        m = p2.matcher(outString);
        while (m.find()) {
            imgTag = m.group(0);
            noQuotes = false;
            n = p3.matcher(imgTag);
            if (n.find()) {
                String url = n.group(2);
                if (url.charAt(0) == '\"') {
                    noQuotes = true;
                    n = Pattern.compile("(?i)(SRC=\")([^\"]*)\\\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(imgTag);
                    if (n.find()) {
                        url = n.group(2);
                    }
                }
                Dimension size = getImageScale(imgTag);
                String protocol = "http";
                if (url.indexOf(':') > 0) {
                    protocol = url.substring(0, url.indexOf(':')).toLowerCase(Locale.ENGLISH);
                }
                if (protocol.equals("file") || protocol.equals("webkit-fake-url")) {
                    // we don't process these urls.
                    continue;
                }
                if (protocol.equals("data")) {
                    File files[] = ih.saveBase64Image(url, WebApp.getThumbDirectory(), size);
                    String fn, fn2 = null;
                    if (files[1] != null && files[1] != files[0]) {
                        fn = files[1].getName();
                        fn2 = files[0].getName();
                    } else {
                        fn = files[0].getName();
                    }
                    String localUrl = CalHelper.removeScheme(WebApp.getURLBase()) + WebApp.getThumbPath().substring(1) + fn;
                    StringBuilder newImgTag;
                    if (noQuotes) {
                        newImgTag = new StringBuilder(imgTag.replace(url, localUrl));
                    } else {
                        newImgTag = new StringBuilder(imgTag.replace(url, "\"" + localUrl + "\""));
                    }
                    if (fn2 != null) {
                        newImgTag.setLength(newImgTag.length() - (imgTag.endsWith("/>") ? 2 : 1));
                        String originalUrl = CalHelper.removeScheme(WebApp.getURLBase()) + WebApp.getThumbPath().substring(1) + fn2;
                        newImgTag.append(' ').append("data-original-image").append("=\"").append(originalUrl).append("\">");
                    }
                    outString = outString.replace(imgTag, newImgTag.toString());
                } else {
                    StringBuilder newImgTag = new StringBuilder(imgTag.length() * 2);
                    File targetImageFile = ih.getRandomImageFile(WebApp.getThumbDirectory(), ih.getExtension(url));
                    File outImageFile;
                    try {
                        if ((outImageFile = ih.saveThumbnailImage(url, targetImageFile, size.height, size.width)) == null) {
                            return description;
                        }
                    } catch (FileNotFoundException e) {
                        WebApp.log("Getting Thumbnail Image for file: " + url + " " + e + "");
                        continue;
                    } catch (IOException e) {
                        WebApp.log("Getting Thumbnail Image for file: " + url + " :" + e + "");
                        continue;
                    }
                    String localUrl = CalHelper.removeScheme(WebApp.getURLBase()) + WebApp.getThumbPath().substring(1) + outImageFile.getName();
                    if (noQuotes) {
                        newImgTag.append(imgTag.replace(url, localUrl));
                    } else {
                        newImgTag.append(imgTag.replace(url, "\"" + localUrl + "\""));
                    }
                    newImgTag.setLength(newImgTag.length() - (imgTag.endsWith("/>") ? 2 : 1));
                    newImgTag.append(' ').append("data-original-image").append("=\"").append(url).append("\">");
                    outString = outString.replace(imgTag, newImgTag.toString());
                }
            }
        }
        return outString;
    }

    private static int getIntValue(String s) {
        int x = 0;
        for (int z = 0; z < s.length(); z++) {
            char c = s.charAt(z);
            if (c >= '0' && c <= '9') {
                x = x * 10 + (c - '0');
            }
        }
        return x;
    }

    private static void readCSSHeightWidth(Dimension output, String style) {
        String test = "img {\n" + style + "\n}";
        CSSParser css = null;
        ByteArrayInputStream in;
        int wd = -1;
        int h = -1;

        try {
            in = new ByteArrayInputStream(test.getBytes("UTF-8"));
            css = CSSParser.parseStream(in, false);
            in.close();
            String val = css.getElementAttributeValue("img", "width");
            if (val != null) {
                wd = getIntValue(val);
            }
            val = css.getElementAttributeValue("img", "height");
            if (val != null) {
                h = getIntValue(val);
            }
            output.setSize(wd, h);
        } catch (IOException e1) {
            WebApp.log("Creating and reading temp file for css=[" + test + "]", e1);
        }
    }

    /**
     * Gets an image's height and width. If the IMG tag has a style attribute,
     * the values are read from it; otherwise the height and width attributes
     * of the tag are used. Missing values are -1.
     */
    private static Dimension getImageScale(String imgTag) {
        String style, sHeightAttr, sWidthAttr; // saved height & width attribute vales
        Dimension out = new Dimension(-1, -1);
        style = StringUtil.getHTMLAttributeValue(imgTag, "style");
        int height = -1, width = -1;
        if (style != null) {
            readCSSHeightWidth(out, style);
            return out;
        }
        sHeightAttr = StringUtil.getHTMLAttributeValue(imgTag, "height");
        if (sHeightAttr != null) {
            height = getIntValue(sHeightAttr);
        }
        sWidthAttr = StringUtil.getHTMLAttributeValue(imgTag, "width");
        if (sWidthAttr != null) {
            width = getIntValue(sWidthAttr);
        }
        out.height = height;
        out.width = width;
        return out;
    }

    private static String restoreOriginalImageSources(String description) {
        if (description == null) {
            return null;
        }
        String outString = description;
        Matcher m, n;
        // <IMG	Finds the first occurrence of the literal string "<IMG".
        //   [\s]		followed by whitespace.
        //   [^>]*		followed by any number of characters except '>'
        //	>			followed by a '>'
        Pattern p2 = Pattern.compile("(?i)<IMG[\\s][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        // finds data-original-image attribute in the image tag.
        final String ODAS = "data-original-image=\\\".*\\\"";
        Pattern p3 = Pattern.compile(ODAS);
        String imgTag, url;
        m = p2.matcher(description);
        while (m.find()) {
            imgTag = m.group(0);
            n = p3.matcher(imgTag);
            if (n.find()) {
                String s = n.group(0);
                url = s.substring(s.indexOf('\"') + 1, s.length() - 1);
                n = Pattern.compile("(?i)(SRC=\")([^\"]*)\\\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(imgTag);
                n.find();
                String srcAttribute = n.group(0);
                String newImgTag = imgTag.replace(s, "").replace(srcAttribute, " src=\"" + url + "\" ");
                outString = outString.replace(imgTag, newImgTag);
            }
        }

        return outString;
    }

    private static boolean thumbnailingEnabled() {
        return WebApp.getThumbDirectory() == null ? false : true;
    }

    private static void renderIntAttribute(DropdownMaker dd, resourcetype rt, StringBuilder sb, ResourceBundle strings) {
        String ops[][] = { { ">", "MoreThan" }, { ">=", "AtLeast" }, { "==", "ExactlyEqual" },
                { "<=", "NoMoreThan" }, { "<", "LessThan" } };

        dd.setAttribute("data-resource_type_id", Integer.toString(rt.resource_type_id));
        for (String[] choices : ops) {
            dd.addOption(choices[0], strings.getString(choices[1]));
        }
        dd.setAttribute("data-ref-element", dd.getID() + "_value");
        dd.setCurrentValue(">=");
        sb.append(dd.toString());
        sb.append("<input oninput=\"applyResourceFilter();\" onchange=\"applyResourceFilter();\" style=\"margin-left: 1.5em;\" type=text size=10 id="
                + dd.getID() + "_value name=" + dd.getName() + "_value>");
    }

    private static void renderLogicalAttribute(DropdownMaker dd, StringBuilder sb, ResourceBundle strings) {

        dd.addOption("", strings.getString("SelectValue"));
        dd.addOption("Yes", strings.getString("Yes"));
        dd.addOption("No", strings.getString("No"));
        sb.append(dd.toString());
    }

    private static void renderDropdownAttribute(DropdownMaker dd, resourcetype rt, String aName, StringBuilder sb, ResourceBundle strings) {
        String values = rt.getAttributesAsProperties().getProperty(aName + ".Values");
        if (StringUtil.isEmpty(values)) {
            return;
        }
        dd.addOption("", strings.getString("SelectValue"));
        String vl[] = values.split(",");
        for (String s : vl) {
            dd.addOption(s.trim());
        }
        sb.append(dd.toString());
    }
}
