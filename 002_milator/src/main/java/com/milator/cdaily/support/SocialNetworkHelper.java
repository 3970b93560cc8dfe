package com.milator.cdaily.support;

import com.MilaTor.string.MHBuffer;
import com.MilaTor.string.StringUtil;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.business.attachments;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.calitemattachments;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Helper class for processing social networking content. The SocialNetwork.xml
 * configuration file is loaded per locale, from the custom language/country
 * directory if present, else from /WEB-INF/misc, to configure links used in
 * the social networking.
 */
public class SocialNetworkHelper {

    /**
     * Cached instances per locale.
     */
    private static Map<Locale, SocialNetworkHelper> mNetworkHelpers = Collections.synchronizedMap(new HashMap<Locale, SocialNetworkHelper>());

    /**
     * pEntries holds the key/values. The keys/values are from the id of the
     * XML.Key -> XML Node name, Value->CDATA node value.
     */
    private Properties pEntries = new Properties();

    /**
     * Loads the entries from the XML file.
     */
    private SocialNetworkHelper(File xmlfile) {

        if (xmlfile == null) {
            return;
        }

        try {
            try (
                    InputStream in = Files.newInputStream(xmlfile.toPath());
                    InputStreamReader rdr = new InputStreamReader(in, "UTF-8")) {

                String sContent = null;
                int iRead = 0;
                char[] cContent = new char[(int) xmlfile.length()];
                iRead = rdr.read(cContent, 0, cContent.length);
                sContent = new String(cContent, 0, iRead);
                Node xml = XMLBase.parseXMLDocument(sContent);

                Node[] elem = XMLBase.getElementNodes(xml);
                String sKey, sValue;
                Node nTemp;
                for (Node element : elem) {
                    //param name -> Such as Param1
                    sKey = element.getNodeName();
                    //value is CDATA in the CDEATA node.
                    nTemp = element.getFirstChild();
                    sValue = ((CDATASection) nTemp).getData();
                    pEntries.put(sKey, sValue);
                }
            }
        } catch (IOException exc) {
            WebApp.log("Reading Input File: " + xmlfile.getAbsolutePath(), exc);
        }
    }

    /**
     * Returns the instance of the social network helper (US locale).
     *
     * @param context
     * @return Social Network helper.
     */
    public static SocialNetworkHelper getInstance(ServletContext context) {
        return getInstance(context, Locale.US);
    }

    /**
     * Returns the instance of the social network helper for specified locale
     *
     * @param context
     * @param locale
     * @return xref
     */
    public static SocialNetworkHelper getInstance(ServletContext context, Locale locale) {
        //static collection to cache per locale custom versions
        SocialNetworkHelper retVal = mNetworkHelpers.get(locale);

        //null then create the instance from file per locale
        if (retVal == null) {

            File customLanLoc = new File(context.getRealPath("/custom/" + locale.getLanguage() + "/"));
            File customLanLocCountry = null;
            File xmlFile = null;

            if (customLanLoc.exists() && customLanLoc.isDirectory()) {
                customLanLocCountry = new File(context.getRealPath("/custom/" + locale.getLanguage() + "/" + locale.getCountry().toLowerCase()));
                if (customLanLocCountry.exists() && customLanLocCountry.isDirectory()) {
                    xmlFile = new File(customLanLocCountry, "SocialNetwork.xml");
                } else {
                    xmlFile = new File(customLanLoc.getAbsolutePath(), "SocialNetwork.xml");
                }
            }

            if (xmlFile == null || !xmlFile.exists()) {
                xmlFile = new File(context.getRealPath("/WEB-INF/misc/SocialNetwork.xml"));
            }

            retVal = new SocialNetworkHelper(xmlFile);
            mNetworkHelpers.put(locale, retVal);
        }

        return retVal;
    }

    /**
     * Returns the link format text specified as ItemLink as an HTML anchor.
     * @param eventName must be a valid HTML entity (will not verify), null string
     * @return the javascript link href suitable for use in an HTML A link
     * if eventname is null the full link is produced.
     * @see getSingleItemLink(1,1) which accepts a file suffix
     */
    public String getSingleItemLink(String eventName) {
        return getSingleItemLink(eventName, null);
    }
    /**
     * Returns the link format text specified as ItemLink as an HTML anchor.
     * @param eventName precondition it must be a valid HTML entity
     * @param suffix file suffix, for example "jpg" (for social networking image) or
     * "xml" which is the xml data. or "html" 
     * @return javascript link href suitable for use in an HTML A link
     */
    public String getSingleItemLink(String eventName, String suffix) {
        if (suffix == null) {
            suffix = "";
        }
        return new MessageFormat(pEntries.getProperty("ItemLink")).format(new Object[]{eventName, suffix}, new StringBuffer(), null).toString();
    }

    /**
     * Returns the ItemLinkPageLevelCode, which is a number 1, 2, or 3, or
     * null if not specified.
     *
     * @return the level
     */
    public String getSingleItemPageLevelCode() {
        return pEntries.getProperty("ItemLinkPageLevelCode");
    }

    /**
     * Returns the PageLink format text to replace
     * <A>TITLE="PrintFriendly Page"</A>
     *
     * @return a link format, parameters {0} destination url
     * (the non-social HREF). {1} is the anchor data from page for example
     * DISPLAY CONTENT.
     */
    public String getPageLink() {
        return pEntries.getProperty("PageLink");
    }

    /**
     * Returns the PageLink format text (from SocialNetwork.xml file) filled
     * in with the destination and link text.
     *
     * @param forward - is the destination.
     * @param linktext - is the html text of the anchor.
     * @return fully formated link HREF.
     */
    public String getPageLink(String forward, String linktext) {
        MHBuffer retVal = new MHBuffer(pEntries.getProperty("PageLink"));
        //if forward contains &amp;. it should be &, because the & will be encoded.
        forward = forward.replaceAll("&amp;", "&");
        retVal.replace("{0}", forward).replace("{1}", linktext);
        return retVal.toString();
    }

    /**
     * Returns the parsed values as JSONObject (one level time key-values).
     *
     * @return json representation of social resources. (Only CData values)
     */
    public JSONObject getAsJSON() {
        JSONObject jsRetval = new JSONObject();
        Iterator iList = pEntries.stringPropertyNames().iterator();
        String sKey;

        while (iList.hasNext()) {
            sKey = (String) iList.next();
            jsRetval.put(sKey, pEntries.getProperty(sKey));
        }

        return jsRetval;
    }

    /**
     * Determines if referenced file name is an image link. Determines by file
     * name suffix only.
     *
     * @param fname is a HTTP Link
     * @return true if image name
     */
    private static boolean isImageLink(String fname) {
        //SORT suffixes A-Z
        String suffixes[] = {".gif", ".jpeg", ".jpg", ".png", ".svg", ".tif"};
        boolean bImage = false;
        String suffix = null;
        int idot = fname.lastIndexOf('.');
        if (idot > 0) {
            suffix = fname.substring(idot).toLowerCase();
            bImage = (Arrays.binarySearch(suffixes, suffix) >= 0);
        }
        return bImage;
    }

    /**
     * Scans a calitem and returns a set of image links associated with the item.
     *
     * @param oItem
     * @return set of links
     */
    public static Set<String> extractImages(calitem oItem) {
        Set<String> retval = new HashSet<String>();
        Vector vecs = oItem.getAttachments();
        //Details of the interpretation of the attachment are based on
        //the url provide and the mime type.

        //links added as attachments are to be evaluated as to
        //if the are images. Simplest way is by suffix.
        StringBuilder sbImages = new StringBuilder(128);
        for (Object oTemp : vecs) {
            calitemattachments cat = (calitemattachments) oTemp;
            attachments oAtt = cat.getAttachment();
            if (cat.getAttachment().mime_type.startsWith("image/")) {
                //image in the system
                sbImages.append(WebApp.getURLBase()).append("attachments/").
                        append(cat.attachment_id).append('/').
                        append(oItem.cal_item_id).append('/');
                try {
                    sbImages.append(URLEncoder.encode(oAtt.file_name, "UTF-8"));
                } catch (UnsupportedEncodingException exc) {
                }
            } else if ("text/url".equals(oAtt.mime_type)) {
                if (isImageLink(oAtt.file_name)) {
                    sbImages.append(oAtt.file_name);
                }
            } else {
                if (oAtt.getThumbnailName() != null) {
                    //other mime types are only used when they have a thumbnail.
                    sbImages.append(WebApp.getURLBase()).append(
                            oAtt.attachment_id).append('/').append(
                                    oItem.cal_item_id).append('/').append(
                                            "thumbnail.jpg");
                }
            }
            if (sbImages.length() > 0) {
                retval.add(sbImages.toString());
                sbImages.setLength(0);
            }
        }//FOR

        //another place for images would be the body of the event
        if (StringUtil.isEmpty(oItem.long_description)) {
            return retval;
        }

        //format we are looking for
        //IMG SRC="http://www.example.example/images/some.gif"
        boolean bIsSearchURL = false;

        Pattern regPatt_data = Pattern.compile(
                "(?i)<IMG[\\s][^>]*>", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Pattern regCIPatt_data2 = Pattern.compile(
                "data-original-image=\\\"[^\\\"]*\\\"");

        Pattern regPatt_src = Pattern.compile(
                "(?i)(SRC=)([^\\s>]*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

        Matcher dataMatch = regPatt_data.matcher(oItem.long_description);

        String mainURL = WebApp.getURLBase();
        //we match everything that is an IMG element and a src
        while (dataMatch.find()) {
            //an IMG element was found, so no plain link search afterwards.
            bIsSearchURL = true;
            //get the element that matches the regular expression
            String sMatch = dataMatch.group(0);
            Matcher dataMatch2 = regPatt_src.matcher(sMatch);
            //this will match/identify/parse the SRC=
            if (dataMatch2.find()) {
                String sUrl = dataMatch2.group(2);
                if (sUrl.charAt(0) == '\"') {
                    //convert to double quotes.
                    dataMatch2 = Pattern.compile(
                            "(?i)(SRC=\")([^\"]*)\\\"", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(sMatch);
                    //find first group which is src
                    if (dataMatch2.find()) {
                        sUrl = dataMatch2.group(2);
                    }
                } //if quotes

                //need to add to set.
                if (sUrl != null && !retval.contains(sUrl)) {
                    if (sUrl.startsWith("//")) {
                        //protocol less URL
                        if (mainURL.startsWith("https")) {
                            sUrl = "https:" + sUrl;
                        } else {
                            sUrl = "http:" + sUrl;
                        }
                    }
                    retval.add(sUrl);
                }

            } //if find the primary URL

            //now look for the data-original-image
            dataMatch2 = regCIPatt_data2.matcher(sMatch);

            if (dataMatch2.find()) {
                //stored as a key=value
                String dataOrig = dataMatch2.group(0);
                int equalsPos = dataOrig.indexOf('\"');
                dataOrig = dataOrig.substring(equalsPos + 1, dataOrig.length() - 1);
                if (!retval.contains(dataOrig)) {
                    if (dataOrig.startsWith("//")) {
                        //protocol less URL
                        if (mainURL.startsWith("https:")) {
                            dataOrig = "https:" + dataOrig;
                        } else {
                            dataOrig = "http:" + dataOrig;
                        }
                    }
                    retval.add(dataOrig);
                }
            }
        }//match to get the URL

        //STILL not found items, look for http://xxxx that does not end in a spaces or HTML BR
        if (!bIsSearchURL) {
            Pattern regPatt_HTTP = Pattern.compile(
                    "(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)",
                    Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

            Matcher patHTTP = regPatt_HTTP.
                    matcher(oItem.long_description);
            while (patHTTP.find()) {
                String imagecand = patHTTP.group(0);

                //it can be result clear up the <br> element at the end of it
                if (imagecand.indexOf("<br") > 0) {
                    imagecand = imagecand.substring(0, imagecand.indexOf("<br"));
                }

                if (isImageLink(imagecand)) {
                    retval.add(imagecand);
                }
            }
        }
        return retval;
    }
}
