package com.milator.cdaily.support.xml;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.servlet.BaseServlet;
import com.MilaTor.servlet.ParameterParser;
import com.MilaTor.servlet.dojo.amd.DijitDateTextBoxAMD;
import com.MilaTor.servlet.dojo.amd.DijitTimeTextBoxAMD;
import com.MilaTor.string.StringUtil;
import com.MilaTor.times.TimeUtils;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.caltabs;
import com.milator.cdaily.support.WebApp;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Class to handle conversion of XML Input Tab into usable input fields.
*/

public class XMLInputTab extends XMLBase {
    public static final int EVENTS_BODY=1, EVENTS_FORM=2, EVENTS_FIELD=3;
    private final static String[] EVENT_ATTRNAMES = 
        {null, "BodyEvents", "FormEvents", "EventHandlers"};
    private final static String[] EVENT_CHILDNAMES =
        {null, "BodyEvent", "FormEvent", "EventHandler"};

    /** Constant prefix for in-dwelling field in form. This value
        can be used to prefix each of the fields that will be
        included on the form using this data.
    */
    public static final String FIELD_PREFIX = "cd";

    /** Known data types for fields.
    */
    public static final String[] DATA_TYPES = { "character", "date", "double", "integer", "logical", "smtpaddress",
            "time", "url" };

    /** Known HTML input types for fields.
    */
    public static final String[] INPUT_TYPES = { "checkbox", "checkboxgroup", "dropdown", "radio", "select", "text",
            "textarea" };

    /** Index into INPUT_TYPES of the default input type ("text").
    */
    public static final int DEFAULT_INPUTTYPE = 5;

    /** Convenience constant for the attribute name for the Input Type.
    */
    public static final String ATTR_INPUTTYPE = "InputType";

    /** Convenience constant for the attribute name for the Data Type.
    */
    public static final String ATTR_DATATYPE = "Datatype";

    /** Convenience constant for the attribute name for the read only flag.
    */
    public static final String ATTR_READONLY = "ReadOnly";

    /** Convenience constant for the attribute name for the published flag.
    */
    public static final String ATTR_PUBLISHED = "Published";

    /** Convenience constant for the attribute name for the required flag.
    */
    public static final String ATTR_REQUIRED = "Required";

    /** Where the data for this tab is to be found.
    */
    private final Node tab;

    /* Flag from an external caller for things like tablets, we
       think they are smart enough to display dates and time
       for themselves.
    */
    private boolean mobile = false;

    /** Locale to use when parsing and constructing items.
    */
    private Locale lc;

    /** Bundle with which to use to resolve resource keys.
    */
    private ResourceBundle rb;

    /** Names of fields to disable (skip during rendering).
    */
    private List<String> skipFields = null;

    /** HTML Input Types that hold multiple choices.
    */
    public static final String[] MULTICHOICE_INPUTTYPES = { "checkboxgroup", "dropdown", "radio", "select" };

    /** HTML Input Types that end up with zero or more multiple values.
    */
    public static final String[] MULTIVALUE_INPUTTYPES = { "checkboxgroup", };

    /** Test to see if an input type is multiple choice (e.g. dropdown,
        radio, selection, checkbox group, etc.)
    */
    public static boolean isInputTypeMultipleChoice (String inputType) {
        return Arrays.binarySearch (MULTICHOICE_INPUTTYPES, inputType) >= 0;
    }

    /** Test to see if an input type will end up with multiple values. This
        can be used to determine how to parse the data after submission.
    */
    public static boolean isInputTypeMultiValue (String inputType) {
        return Arrays.binarySearch (MULTIVALUE_INPUTTYPES, inputType) >= 0;
    }

    /** Parse a document from a text string.

        Will throw an IllegalArgumentException if the text is null or empty.
    */
    public static Node parseXMLDocument (String xml) {
        if (xml == null  ||  xml.length() == 0)
            throw new IllegalArgumentException ("Null or empty XML Document sent to parseXMLDocument()!");

        Node n = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
            dbf.setValidating (false);
            dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware (false);
            dbf.setExpandEntityReferences (false);

            DocumentBuilder db = dbf.newDocumentBuilder ();

            // The custom field DTD is replaced by an empty document so
            // parsing doesn't need to fetch it.
            db.setEntityResolver (new EntityResolver () {
                    public InputSource resolveEntity (String publicId, String systemId) {
                        InputSource result = null;

                        if (publicId.equals ("-//MH Software, Inc.//DTD Custom Field Definitions//EN")) {
                            result = new InputSource (new ByteArrayInputStream ("<?xml version='1.0' encoding='UTF-8'?>".getBytes ()));
                        }

                        return result;
                    }
                });

            CharArrayReader car = new CharArrayReader (xml.toCharArray ());
            InputSource is = new InputSource (car);
            Document d = db.parse (is);
            Element root = d.getDocumentElement ();
            n = root;
        } catch (ParserConfigurationException pce) {
            WebApp.log ("Parsing Document!", pce);
        } catch (SAXException sax) {
            WebApp.log ("Parsing Document", sax);
        } catch (IOException ie) {
            WebApp.log ("Who knows why", ie);
        }

        return n;
    }

    /** Construct a new InputTab object based on XML data stored in a String.

        Will throw an IllegalArgumentException if the text is null or empty.

        Will throw an IllegalStateException if the text cannot be parsed.
    */
    public XMLInputTab (String xml) {
        if (xml == null  ||  xml.length() == 0)
            throw new IllegalArgumentException ("Null or empty XML set to XMLInputTab() constructor!");

        tab = parseXMLDocument (xml);
        if (tab == null) {
            WebApp.log ("parseXMLDocument() returned null!");
            WebApp.log (xml);
            throw new IllegalStateException ("parseXMLDocument() returned null!");
        }

        // Set our default locale.
        lc = Locale.getDefault ();
    }

    /** Class of output table, suggested: formTable, but could be
        an empty string.
    */
    private String tableClass = "CustomTab";
    public void setTableClass (String tc) {
        tableClass = tc;
    }

    /** Get under-lying node so that callers can get to node directly.
    */
    public Node getTabNode () {
        return tab;
    }

    /** Get the display string for the tab. Use this instead of using the
        TabAttribute "Caption" so that we always have this consistent.
    */
    public String getCaption () {
        return getTabAttribute ("Caption");
    }

    /** Get the HTML URL that contains help for this tab.
    */
    public String getHelpURL () {
        return getTabAttribute ("HelpURL");
    }

    /** Set a flag saying the external caller thinks that the environment is
        this being rendered on a tablet so they always do the date and
        time programmatically.
    */
    public void setMobile (boolean b) {
        mobile = b;
    }

    /** Set the Locale we will be using when parsing dates and times.
        If this is never called, it is the Default Locale.
    */
    public void setLocale (Locale l) {
        lc = l;
    }

    /** Set the ResourceBundle to use to resolve i18n keys.
    */
    public void setResourceBundle (ResourceBundle rb) {
        this.rb = rb;
    }

    /** Get a named attribute from the tab element of the XML document.
    */
    public String getTabAttribute (String attrName) {
        return getElementText (tab, attrName);
    }

    /** Render all of the fields into a table in the parameter StringBuffer.
        The table uses the configured table class. It is up to the caller
        to pre-populate any explicit values.
    */
    public StringBuffer renderInputFields (calitem item, boolean publishedOnly, StringBuffer sb) {
        Properties xdata = item.getXMLTabData ();

        sb.append ("<table class=\"").append (tableClass).append ("\">");

        List fields = null;

        if (publishedOnly)
            // "yes" is the default.
            fields = getFields (Boolean.TRUE);
        else
            fields = getFields (null);

        Node[] nodes = (Node[])fields.toArray (new Node[fields.size ()]);

        // Get each item and render it!
        for (int i = 0;  i < nodes.length;  i++) {
            String name = getElementText (nodes[i], "Name");

            // Skip fields we've been asked to skip.
            if (skipFields == null  ||  !skipFields.contains (name)) {
                renderFieldRow (nodes[i], xdata.getProperty (name), sb);
            }
        }

        sb.append ("</table>\n");

        return sb;
    }

    /** Render an HTML input stream from its node in our tab.
        A value can be given to set the default used on the
        display. The default value will be used if the parameter
        value is null.
    */
    public StringBuffer renderHTMLInput (String name, String value, StringBuffer sb) {
        return renderHTMLInput (getField (name), value, sb);
    }

    /** Render an HTML input stream from its node in our tab.
        A value can be given to set the default used on the
        display. The default value will be used if the parameter
        value is null.
    */
    public StringBuffer renderHTMLInput (Node item, String value, StringBuffer sb) {
        return renderHTMLInput (item, value, sb, lc);
    }

    /** Render an HTML input field from its node in our tab.
        A value can be given to set the default used on the
        display. The default value will be used if the parameter
        value is null.
    */
    public StringBuffer renderHTMLInput (Node item, String value, StringBuffer sb, Locale lc) {
        String dispValue = null;

        // Set if a 12 or 24 hour time so that we display the field in the
        // configured format. If anything else, just use the default.
        boolean time_24hour = "24".equals (WebApp.getProperty ("TimeFormat"));

        // See if a string was sent in or use the default.
        // If the value came in as a parameter value, we need to encode it.
        if (value == null) {
            dispValue = getElementText (item, "DefaultValue");

            // If it is still null, use an empty string.
            if (dispValue == null)
                dispValue = "";
        } else {
            StringBuffer sbVal = new StringBuffer ();
            BaseServlet.htmlEncode (value, sbVal);
            dispValue = sbVal.toString ();
        }

        // Set up several local variables to keep following code manageable.
        boolean disabled = "yes".equals (getAttributeValue (item, "Disabled"));
        boolean readOnly = "yes".equals (getAttributeValue (item, "ReadOnly"));
        boolean required = "yes".equals (getAttributeValue (item, "Required"));
        String inputType = getAttributeValue (item, "InputType");
        String datatype = getAttributeValue (item, "Datatype");
        String ccs = getElementText (item, "CSSStyleClause");

        String cssInputClass = getElementText (item, "CSSInputClass");
        String clsType = (cssInputClass == null) ? "" : " CLASS=\"" + cssInputClass + '"';

        String zfieldname = getElementText (item, "Name");

        if ("text".equals (inputType)) {
            if ("date".equals (datatype)  &&  !mobile) {
                // If date textbox is enabled and this doesn't
                // think it is a mobile client...
                SaneDate date = null;

                if (!StringUtil.isEmpty (dispValue)) {
                    // This may be saved in standard format as is.
                    if (dispValue.matches ("\\d{4}-(0\\d|1[0-2])-([0-2]\\d|3[0-1])"))
                        date = new SaneDate (dispValue, 10);
                    else
                        date = new SaneDate (dispValue, lc);
                }

                DijitDateTextBoxAMD db = new DijitDateTextBoxAMD (date, lc);

                db.setName (FIELD_PREFIX + zfieldname);
                db.setID ("idc" + zfieldname);

                if (required)
                    db.setAttribute ("required", "true");

                sb.append (db.toString ());

                return sb;
            } else if ("time".equals (datatype)  &&  !mobile) {
                // If time textbox is enabled and this doesn't think it
                // is a mobile client...

                // Make a zero length string be seen by the widget as null.
                if (dispValue != null  &&  dispValue.length () == 0)
                    dispValue = null;

                DijitTimeTextBoxAMD tb = new DijitTimeTextBoxAMD (dispValue, lc);
                tb.set24Hour (time_24hour);

                tb.setName (FIELD_PREFIX + zfieldname);
                tb.setID ("idc" + zfieldname);

                sb.append (tb.toString ());

                return sb;
            }

            sb.append ("<input type=\"");

            // Choose the HTML input type from the data type.
            if ("integer".equals (datatype)) {
                sb.append ("number");
                sb.append ("\" step=\"1");
            } else if ("double".equals (datatype)) {
                sb.append ("number");
                sb.append ("\" step=\"any");
            } else if ("url".equals (datatype)) {
                sb.append ("url");
            } else if ("smtpaddress".equals (datatype)) {
                sb.append ("email");
            } else if ("date".equals (datatype)) {
                // Will need special HTML stuff if widget not used.
                sb.append ("date");
            } else if ("time".equals (datatype)) {
                // Will need special HTML stuff if widget not used.
                sb.append ("time");
            }
            else {
                sb.append ("text");
                if (required) {
                    sb.append ("\" placeholder=\"");
                    BaseServlet.htmlEncode (rb.getString ("Required"), sb);
                }
            }

            // Base input
            sb.append ( "\" name=\"").append (FIELD_PREFIX).append (zfieldname).append ("\" id=\"idc").append (zfieldname).append ('"').append (clsType).append (" value=\"").append (dispValue).append ('"');

            if (ccs != null)    // Put in style if there is one.
                sb.append (" style=\"").append (ccs).append ('"');

            if (readOnly)
                sb.append (" readonly");

            if (disabled)
                sb.append (" disabled");

            Node picker = getElementNode (item, "Picker");

            if (picker == null) {
                addEvents (item, sb, EVENTS_FIELD);
                sb.append ('>');
            } else {
                // Add a space between the field and the picker.
                sb.append (">&nbsp;");
                addPicker (item, picker, sb);
            }
        } else if ("checkbox".equals (inputType)) {
            // A LOGICAL field stores Y when checked, anything else stores 1.

            sb.append ("<input type=checkbox name=\"").append (FIELD_PREFIX).append (zfieldname).append ("\" id=\"idc").append (zfieldname).append ('"').append (clsType).append (" VALUE=\"");

            String checkValue = "1";     // The default, there is always a value!

            if ("logical".equals (getAttributeValue (item, "Datatype")))
                checkValue = "Y";

            sb.append (checkValue).append ('"');

            if (ccs != null)    // Put in style if there is one.
                sb.append (" style=\"").append (ccs).append ('"');

            if (checkValue.equals (dispValue))
                sb.append (" checked");

            if (readOnly)
                sb.append (" readonly");

            if (disabled)
                sb.append (" disabled");

            addEvents (item, sb, EVENTS_FIELD);
            sb.append ('>');
        } else if ("checkboxgroup".equals (inputType)) {
            getCheckboxGroup (item, sb, dispValue, clsType, disabled, ccs);
        } else if ("dropdown".equals (inputType)) {
            getSelect (item, sb, dispValue, "dropdown", clsType, disabled, ccs);
        } else if ("radio".equals (inputType)) {
            getRadio (item, sb, dispValue, clsType, disabled, ccs);
        } else if ("textarea".equals (inputType)) {
            sb.append ("<textarea name=\"").append (FIELD_PREFIX).append (zfieldname).append ("\" id=\"idc").append (zfieldname).append ('"').append (clsType).append (" rows=5 cols=30");

            if (ccs != null)    // Put in style if there is one.
                sb.append (" style=\"").append (ccs).append ('"');

            if (readOnly)
                sb.append (" readonly");

            if (disabled)
                sb.append (" disabled");

            addEvents (item, sb, EVENTS_FIELD);
            sb.append ('>').append (dispValue).append ("</textarea>");
        } else if ("select".equals (inputType)) {
            getSelect (item, sb, dispValue, "select", clsType, disabled, ccs);
        } else {
            throw new IllegalArgumentException ("Unknown Input Type=" + inputType);
        }

        return sb;
    }

    private void renderFieldRow (Node n, String dispValue, StringBuffer sb) {
        String fieldName = getElementText (n, "Name");
        String inputType = getAttributeValue (n, "InputType");

        sb.append ("<tr><th scope=\"row\">");

        if ("radio".equals(inputType)) {
            sb.append (getElementText (n, "Caption"));
        } else {
            sb.append ("<label for=\"idc").append (fieldName).append ("\">").append (getElementText (n, "Caption")).append ("</label>");
        }

        // Append the description under the caption if it is published.
        String desc = getElementText (n, "Description");
        if (desc != null  &&  "yes".equalsIgnoreCase (getAttributeValue (getElementNode (n, "Description"), "Published")))
            sb.append ("<br><span style=\"font-weight: normal; font-size: small;\">").append (desc).append ("</span>");

        sb.append ("</th><td>");

        renderHTMLInput (n, dispValue, sb);

        sb.append ("</td></tr>\n");
    }

    /** Add in a picker for the field.
    */
    private static void addPicker (Node field, Node picker, StringBuffer sb) {
        String code = getElementText (picker, "Code");

        // Start with the link.
        sb.append ("<a class=IconLink HREF=\"").append (code).append ('"');

        // Add a title if one's been specified.
        String title = getElementText (picker, "Title");
        if (title != null)
            sb.append (" title=\"").append (title).append ('"');

        String iconNormal = getElementText (picker, "Icon");
        String iconHot = getElementText (picker, "IconHot");

        addEvents (field, sb, EVENTS_FIELD);

        sb.append ("><img border=0 src=\"").append (iconNormal).append ('"');

        if (title != null)
            sb.append (" ALT=\"").append (title).append ('"');

        // If there is a Hot icon, add the mouseover/mouseout to change the
        // graphic event.
        if (iconHot != null) {
            sb.append (" onmouseover=\"this.src='").append (iconHot).append ("';\"")
              .append (" onmouseout=\"this.src='").append (iconNormal).append ("';\"");
        }

        sb.append ("></a>");
    }

    private static String[][] copyAndSizeArray (String[][] old, int newSize) {
        int secondDim = old[0].length; // guaranteed to have at least one and all the same size!

        // make sure to take the smaller of the original and new sizes.
        int copySize = Math.min (old.length, newSize);

        String[][] newArray = new String[newSize][secondDim];

        for (int i = 0;  i < copySize;  i++) {
            for (int j = 0;  j < secondDim;  j++) {
                newArray[i][j] = old[i][j];
            }
        }

        return newArray;
    }

    private static String[][] getSQLOptionsList (Node sqlOptions) {
        Node dsrc = getElementNode (sqlOptions, "DataSource");

        String sourcesql   = getElementText (sqlOptions, "SourceStatement");
        String valueField  = getElementText (sqlOptions, "ValueField");
        String displayField= getElementText (sqlOptions, "DisplayField");

        MHdbConn ps = null;
        Connection c = null;
        int count = 0;

        String[][] result = new String[32][2];   // default size

        try {
            // If no Node found, just do explicit connection.
            if (dsrc == null) {
                ps = WebApp.getConnection ();
                c = ps.cn;
            } else {
                String dataSource = getNodeText (dsrc);

                Context initCtx = new InitialContext();
                Context envCtx = (Context) initCtx.lookup("java:comp/env");
                DataSource ds = (DataSource) envCtx.lookup(dataSource);

                c = ds.getConnection ();
            }

            Statement st = c.createStatement ();
            ResultSet rs = st.executeQuery (sourcesql);
            ResultSetMetaData md = rs.getMetaData ();

            int values = 1;
            int displays = 1;

            for (int i = 1;  i <= md.getColumnCount ();  i++) {
                if (valueField.equals (md.getColumnName (i)))
                    values = i;
                if (displayField.equals (md.getColumnName (i)))
                    displays = i;
            }

            while (rs.next ()) {
                if (count == result.length)
                    result = copyAndSizeArray (result, result.length << 1);
                result[count][0] = htmlEncoded (rs.getObject (values).toString ());
                result[count][1] = htmlEncoded (rs.getObject (displays).toString ());
                count++;
            }

            rs.close ();
            st.close ();

            if (ps == null)
                c.close ();
            else
                ps.freeConnection ();
        } catch (java.sql.SQLException se) {
            if (c != null)
                try { c.close (); } catch (SQLException e) { }
            WebApp.log ("Getting Options", se);
        } catch (javax.naming.NamingException ne) {
            WebApp.log ("Getting data source!", ne);
        }

        return copyAndSizeArray (result, count);
    }

    /** HTML encode a value read from a database for use in markup.
    */
    private static String htmlEncoded (String s) {
        StringBuffer sb = new StringBuffer ();
        BaseServlet.htmlEncode (s, sb);
        return sb.toString ();
    }

    private static String[][] getOptionsList (Node[] options) {
        String[][] result = new String[options.length][2];

        for (int i = 0;  i < options.length;  i++) {
            Node n = options[i];
            result[i][0] = getElementText (n, "Value");
            result[i][1] = getElementText (n, "Display");
        }

        return result;
    }

    private static void getRadio (Node field, StringBuffer sb, String selectedValue, String clsType, boolean disabled, String ccs) {
        String name = getElementText (field, "Name");
        Node options = getElementNode (field, "Options");

        String sourceType = getAttributeValue (options, "SourceType");
        String orientation = getAttributeValue (options, "Orientation");

        StringBuffer sbEvent = new StringBuffer ();
        boolean readOnly = "yes".equals (getAttributeValue (field, "ReadOnly"));

        // All radio (or select or checkboxes) need events.
        addEvents (field, sbEvent, EVENTS_FIELD);

        String[][] choices = null;

        if ("sql".equals (sourceType)) {
            Node sqlOptions = getElementNode (options, "SQLOptions");
            choices = getSQLOptionsList (sqlOptions);
        } else {
            // Source is XML Document Options list.
            choices = getOptionsList (getElementNodes (options, "Option"));
        }

        String nl = " \n";      // separate them with a space and newline.

        if ("vertical".equals (orientation))
            nl = "<br>\n";

        for (int i = 0;  i < choices.length;  i++) {
           sb.append ("<label class=CDCustomRadio><input type=radio name=\"").append (FIELD_PREFIX).append (name).append ("\" id=\"idc").append (name).append (i).append ('"').append (clsType).append (" value=\"").append (choices[i][0]).append ('"').append (sbEvent);

            if (ccs != null)    // Put in style if there is one.
                sb.append (" style=\"").append (ccs).append ('"');

            if (disabled)
                sb.append (" disabled");

            if (readOnly)
                sb.append (" readonly");

            if (choices[i][0].equals (selectedValue))
                sb.append (" checked");

            sb.append (">&nbsp;").append (choices[i][1]).append ("</label>").append (nl);
        }
    }

    private void getSelect (Node field, StringBuffer sb, String selectedValue, String type, String clsType, boolean disabled, String ccs) {
        String name = getElementText (field, "Name");
        Node options = getElementNode (field, "Options");

        String sourceType = getAttributeValue (options, "SourceType");
        boolean readOnly = "yes".equals (getAttributeValue (field, "ReadOnly"));


        String[][] choices = null;

        if ("sql".equals (sourceType)) {
            Node sqlOptions = getElementNode (options, "SQLOptions");
            choices = getSQLOptionsList (sqlOptions);
        } else {
            // Source is XML Document Options list.
            choices = getOptionsList (getElementNodes (options, "Option"));
        }

        sb.append ("<SELECT NAME=\"").append (FIELD_PREFIX).append (name).append ("\" ID=\"idc").append (name).append ('"').append (clsType);

        if (disabled)
            sb.append (" DISABLED");

        if (readOnly)
            sb.append (" READONLY");

        if (ccs != null)     // Put in style if there is one.
            sb.append (" STYLE=\"").append (ccs).append ('"');

        if ("select".equals (type))
            sb.append (" SIZE=5");

        addEvents (field, sb, EVENTS_FIELD);
        sb.append ('>');

        if (StringUtil.isEmpty (selectedValue)  &&  "dropdown".equals (type)) {
            sb.append ("<OPTION VALUE=\"\" DISABLED SELECTED>").append (rb.getString ("SelectValue"));
        }

        for (int i = 0;  i < choices.length;  i++) {
            sb.append ("<OPTION VALUE=\"").append (choices[i][0]).append ('"');
            if (choices[i][0].equals (selectedValue))
                sb.append (" SELECTED");
            sb.append ('>').append (choices[i][1]);
        }

        sb.append ("</SELECT>\n");
    }

    private static void getCheckboxGroup (Node field, StringBuffer sb, String selectedValues, String clsType, boolean disabled, String ccs) {
        String name = getElementText (field, "Name");

        List<String> selValues = StringUtil.crackString (selectedValues, ",");
        String[] selected = selValues.toArray (new String[selValues.size ()]);

        Arrays.sort (selected);

        Node options = getElementNode (field, "Options");

        String sourceType = getAttributeValue (options, "SourceType");
        boolean readOnly = "yes".equals (getAttributeValue (field, "ReadOnly"));

        String[][] choices = null;

        if ("sql".equals (sourceType)) {
            Node sqlOptions = getElementNode (options, "SQLOptions");
            choices = getSQLOptionsList (sqlOptions);
        } else {
            // Source is XML Document Options list.
            choices = getOptionsList (getElementNodes (options, "Option"));
        }

        // TODO: specify orientation
        sb.append ("<fieldset class=CustomCBGroup id=\"idc").append (name).append ("\">");

        for (int i = 0;  i < choices.length;  i++) {
           sb.append ("<label><input type=\"checkbox\" name=\"").append (FIELD_PREFIX).append (name).append ("\" id=\"idc").append (name).append (i).append ("\" value=\"").append (choices[i][0]).append ('"').append (clsType);

            if (Arrays.binarySearch (selected, choices[i][0]) >= 0)
                sb.append (" checked");

            if (readOnly)
                sb.append (" readonly");

            if (disabled)
                sb.append (" disabled");

            if (ccs != null)    // Put in style if there is one.
                sb.append (" style=\"").append (ccs).append ('"');

            // All radio (or select or checkboxes) need events.
            addEvents (field, sb, EVENTS_FIELD);

            sb.append ("> ").append (choices[i][1]).append ("</label> ");
        }

        sb.append ("</fieldset>");
    }

    /** Add all the event handlers of the requested type based on its field node.

        @param field element in XML document from which to fetch events.
        @param sb StringBuffer to hold output.
        @param type type of events to add, defined by constants EVENTS_xxxx.
    */
    public static void addEvents (Node field, StringBuffer sb, int type) {
        // Get Events element for this type.
        Node events = getElementNode (field, EVENT_ATTRNAMES[type]);

        // If there were no events, just return to caller.
        if (events == null)
            return;

        Node[] eventList = getElementNodes (events, EVENT_CHILDNAMES[type]);

        for (int i = 0;  i < eventList.length;  i++) {
            Node anEvent = eventList[i];
            sb.append (' ').append (getAttributeValue (anEvent, "Event")).append ("=\"").append (getElementText (anEvent, "Code")).append ('"');

        }
    }

    /** Get the list of elements that are published; suitable for displaying on a
        web page and formatting.
    */
    public List<Node> getPublishedFields () {
        return getFields (Boolean.TRUE);
    }

    /** Get a List of Strings of field names, in the order they appear
        in the document. Can select Published(true),
        Non published (false) or all fields (null).
    */
    public List<String> getFieldNames (Boolean published) {
        Iterator i = getFields (published).iterator ();
        List<String> fieldNames = new ArrayList<String> ();

        while (i.hasNext ()) {
            fieldNames.add (getElementText ((Node)i.next (), "Name"));
        }

        return fieldNames;
    }

    /** Add a list of field names to skip output.
    */
    public void addSkipFields (List<String> skipFields) {
        if (this.skipFields == null)
            this.skipFields = new ArrayList<String> (skipFields.size ());
        this.skipFields.addAll (skipFields);
    }

    /** Get a specific field node based on its name. Returns
        null if no node with that name can be found.
    */
    private Node getField (String name) {
        Iterator<Node> fields = getFields (null).iterator ();

        while (fields.hasNext ()) {
            Node field = fields.next ();
            String cname = getElementText (field, "Name");
            if (name.equals (cname))
                return field;
        }

        return null;
    }

    /** Extract all of the Fields in the input tab, optionally selecting only
        published (true) or only non published (false). Sending Null as published
        selects all.
    */
    public List<Node> getFields (Boolean published) {
        Node[] fields = getElementNodes (getElementNode (tab, "FieldList"), "Field");
        List<Node> fieldList = new ArrayList<Node> (fields.length);
        for (int i = 0;  i < fields.length;  i++) {
            if (published == null) {
                // All nodes.
                fieldList.add (fields[i]);
            } else {
                // If this matches the parameter, return it!
                if (("yes".equals (getAttributeValue (fields[i], "Published", "yes"))) ==
                    published.booleanValue ())
                    fieldList.add (fields[i]);
            }
        }
        return fieldList;
    }

    /** Static method to get a list of all of the fields in all tabs
        belonging to a calendar.

        @param calID integer calendar id
        @param publishedOnly true if only the published fields, false if all
        @param cache use this collection as a cache so we only need to
               take the processing hit once.

        @return List of String with field names.
    */
    public static List getPublishedFields (int calID, boolean publishedOnly, Map cache) {
        Integer key = new Integer (calID);
        List result = (List)cache.get (key);

        if (result != null)
            return result;

        result = new ArrayList ();
        List tabs = caltabs.getItemsForCalendar (calID);
        for (int i = 0;  i < tabs.size ();  i++) {
            XMLInputTab tab = new XMLInputTab (((caltabs)tabs.get (i)).xml_doc);

            List xtabf = null;

            if (publishedOnly)
                xtabf = tab.getPublishedFields ();
            else
                xtabf = tab.getFields (null);

            for (int j = 0;  j < xtabf.size ();  j++) {
                result.add (getElementText ((Node)xtabf.get (j), "Name"));
            }
        }

        cache.put (key, result);
        return result;
    }

    public String getEventsAsString (int eventType) {
        if (eventType == EVENTS_FIELD)
            throw new IllegalArgumentException ("getEventsAsString doesn't do fields!");

        StringBuffer sb = new StringBuffer ();
        addEvents (tab, sb, eventType);

        if (sb.length () == 0)
            return null;
        return sb.toString ();
    }

    /** Get an instance of XMLValidator to use to validate field entries.
        If no validation class is specified, use the default.
    */
    public XMLValidator getValidator () throws ClassNotFoundException {
        XMLValidator validator = null;

        String className = getElementText (tab, "ValidationClass");

        // If no validation is specified, request the default.
        if (className != null) {
            Class validationClass = Class.forName (className);
            try {
                validator = (XMLValidator)validationClass.newInstance ();
            } catch (InstantiationException ie) {
                WebApp.log ("Creating validator", ie);
            } catch (IllegalAccessException iae) {
                WebApp.log ("Creating validator", iae);
            }
        }

        if (validator == null)
            validator = new SimpleXMLValidatorImpl ();

        // Any class that implements XMLValidator must implement the methods
        // to set the Locale and ResourceBundle.
        validator.setLocale (lc);
        validator.setResourceBundle (rb);

        return validator;
    }

    private static String formatTime (String time, Locale lc) {
        if (time == null  ||  time.length () == 0)
            return null;

        int t = TimeUtils.parseTime (time, lc);

        DateFormat df = WebApp.getTimeFormat (DateFormat.SHORT, lc);
        Calendar cal = Calendar.getInstance (lc);
        cal.set (Calendar.HOUR_OF_DAY, t/100);
        cal.set (Calendar.MINUTE, t%100);

        time = df.format (cal.getTime ());
        return time;
    }

    /** Save the custom fields from the current request to
        the XML document associated with the calitem.

        @param request current HttpServletRequest with parameters.
        @param item current calitem to receive the XML update.

        @return always true.
    */
    public boolean saveCustomFields (HttpServletRequest request, calitem item) {
        ParameterParser pp = new ParameterParser (request, "UTF-8");

        Properties xdata = item.getXMLTabData ();

        Node[] fields = getElementNodes (getElementNode (tab, "FieldList"), "Field");

        for (int i = 0;  i < fields.length;  i++) {
            Node field = fields[i];

            // If this field is disabled, skip it!
            if ("yes".equals (getAttributeValue (field, "Disabled")))
                continue;

            String zfieldname = getElementText (field, "Name");

            String datatype = getAttributeValue (field, "Datatype");
            boolean required = "yes".equals (getAttributeValue (field, "Required"));
            String defaultValue = getElementText (field, "DefaultValue");
            String inputType = getAttributeValue (field, "InputType");

            String paramValue = StringUtil.cleanControlChars (pp.getParameter (FIELD_PREFIX + zfieldname));

            if (isInputTypeMultiValue (inputType)) {
                String[] values = pp.getParameterValues (FIELD_PREFIX + zfieldname);
                if (values == null  ||  values.length == 0) {
                    paramValue = null;
                } else {
                    // Join the values with commas.
                    StringBuilder sb = new StringBuilder (512);

                    for (String aValue : values)
                        sb.append (aValue).append (',');
    
                    if (sb.length () > 0)
                        sb.setLength (sb.length () -1);
                    paramValue = sb.toString ();
                }
            }

            if (paramValue == null) {
                if (required) {
                    if ("checkbox".equals (inputType)) {
                        // Unchecked boxes aren't submitted; store the
                        // unchecked value.
                        if ("integer".equals (datatype))
                            paramValue = "0";
                        else
                            paramValue = "N";
                        xdata.put (zfieldname, paramValue);
                    } else {
                        // If no default, just blank it as if no field.
                        // Otherwise, use the default.
                        if (defaultValue == null)
                            xdata.remove (zfieldname);
                        else {
                            paramValue = defaultValue;
                            xdata.put (zfieldname, paramValue);
                        }
                    }
                } else {
                    // Not required and not selected, leave it off.
                    xdata.remove (zfieldname);
                }
            } else {
                // If this is a time value, format it as configured in properties.
                if ("time".equals (datatype)) {
                    paramValue = formatTime (paramValue, lc);
                }

                xdata.put (zfieldname, paramValue);
            }
        }

        // Save XML and let caller take it from there.
        item.setXMLFromProperties (xdata);

        return true;
    }

    public void validateCustomFields (calitem item) throws ClassNotFoundException, CustomFieldValidationException {
        Properties xdata = item.getXMLTabData ();

        Node[] fields = getElementNodes (getElementNode (tab, "FieldList"), "Field");

        List<XMLFieldInfo> fieldInfo = new ArrayList<XMLFieldInfo> (fields.length);

        for (int i = 0;  i < fields.length;  i++) {
            Node field = fields[i];

            // If this field is disabled, skip it!
            if ("yes".equals (getAttributeValue (field, "Disabled")))
                continue;

            XMLFieldInfo xfi = new XMLFieldInfo ();
            xfi.name = getElementText (field, "Name");
            xfi.datatype = getAttributeValue (field, "Datatype");
            xfi.required = "yes".equals (getAttributeValue (field, "Required", "yes"));
            xfi.caption = getElementText (field, "Caption");

            fieldInfo.add (xfi);
        }

        XMLValidator xv = getValidator ();
        xv.beforeUpdate (xdata, item, fieldInfo);
   }
}
