/*
 * Stores one XML document row (a tab or picker definition) and checks it before saving. update()
 * stamps last_update, parses xml_doc with DTD validation, copies the document's Name (or Caption)
 * text into name, and only then lets the base class write the row. The static methods read and
 * delete rows by key, type or picker name. getTab() turns a tab definition into an XMLInputTab
 * once and keeps it, and compareTo orders documents by name with null names first.
 */
package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.xml.XMLBase;
import com.milator.cdaily.support.xml.XMLErrorHandler;
import com.milator.cdaily.support.xml.XMLInputTab;

import java.io.CharArrayReader;
import java.io.StringReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * equals and hashCode rest on xmldoc_id alone, while compareTo orders by name, so sorted order and
 * set membership use different fields.
 */
public class xmldocs extends WebBizObj implements IntegerKeyObject, Comparable<xmldocs>
{


	/**
	 * The name of the dtd used on the formatted xml output. Default is "CustomFields.dtd"
	 *
	 */
	public static final String
		DTD_NAME = "CustomFields.dtd",
		XML_INTRO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
		DTD_ID = "-//MH Software, Inc.//DTD Custom Field Definitions//EN";
	/**
	 * Replace the first parm with the path where the DTD resides.
	 */
	public static final String
		FIELDS_DTD =
		"<!DOCTYPE InputTab PUBLIC \"" + DTD_ID + "\"\r\n" +
		"\"{0}" + DTD_NAME + "\">",
		PICKER_DTD =
		"<!DOCTYPE PickerForm PUBLIC \"" + DTD_ID + "\"\r\n" +
		"\"{0}" + DTD_NAME + "\">";
	/********************************************************************
	 * DB fields follow
	 *  use lower case for all DB fields
	 *******************************************************************/
	public int	       xmldoc_id;
	public int	       doc_type;
	public String	   name;
	public Timestamp	 last_update;
	public String	   xml_doc;
//constructors

	public xmldocs()
	{}

	public xmldocs(ResultSet rs)
	{
		super(rs);
	}

	public xmldocs(int id)
	{
		super(cRecSource, "xmldoc_id=" + id);
	}

	@Override
	/**
	 * Key is the PK value of the object
	 */
	public int getKey()
	{
		return xmldoc_id;
	}

	public String toString()
	{
		return name;
	}

	public int hashCode()
	{
		return xmldoc_id;
	}

	public boolean equals(Object oTest)
	{
		if (!(oTest instanceof xmldocs))
			return false;
		return xmldoc_id == ((xmldocs)oTest).xmldoc_id;
	}

	/**
	 * Update will parse the document to ensure things are ok and take the name from it.
	 * @return true. Errors will throw exception
	 * @throws SQLException if the document does not parse or validate.
	 */
	public boolean update() throws SQLException
	{
		// The timestamp is set before parsing, so the in-memory value changes even when the parse
		// then fails and nothing is saved.
		last_update = new Timestamp(System.currentTimeMillis());
		Exception xcpParse = null;
		if (xml_doc != null)
		{
			try
			{
				// Validation errors do not throw here; the handler collects them and they are read
				// back after parsing.
				XMLErrorHandler eh = new XMLErrorHandler();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setValidating(true);
				// only the custom field DTD is read for validation, external entities are not
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setXIncludeAware(false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setErrorHandler(eh);
				// An entity whose public id is DTD_ID gets null, which leaves the parser to load
				// it from its system id as usual; any other external entity resolves to empty
				// text.
				db.setEntityResolver((publicId, systemId) -> DTD_ID.equals(publicId) ? null : new InputSource(new StringReader("")));
				InputSource source = new InputSource(new CharArrayReader(xml_doc.toCharArray()));
				Document xmldoc = db.parse(source);
				Element root = xmldoc.getDocumentElement();
				// The name comes from the root's Name element; a Caption element is used only when
				// Name is absent.
				Node nDocName = XMLBase.getElementNode(root, "Name");
				if (nDocName == null)
					nDocName = XMLBase.getElementNode(root, "Caption");
				name = XMLBase.getNodeText(nDocName);

				// This picks up errors the handler collected during parsing, which the catch below
				// would not see.
				xcpParse = eh.getLastParseException();
			} catch (ParserConfigurationException | SAXException | IOException e)
			{
				xcpParse = e;
			}

			// Thrown errors and collected errors take the same path: the whole document is logged
			// and an SQLException is raised, so super.update() is skipped and the row is left
			// unchanged.
			if (xcpParse != null)
			{
				new Logger().logBoth(getClass().getName() + ".update() - Parsing Document=[\n" + xml_doc + "\n]", xcpParse);
				throw new SQLException(xcpParse.toString());
			}
		}
		// The base result is ignored, so this method returns true whenever no exception is thrown;
		// a null xml_doc is saved without any check.
		super.update();
		return true;
	}


	//TODO temporarily pulic until we have a picker def class
	public XMLInputTab getTab()
	{
		// Only tab definitions (doc_type 1) can be built into a tab; a picker document throws
		// here.
		if (doc_type != DOCTYPE_TABDEF)
			throw new IllegalStateException();
		// The tab is built once from xml_doc and then reused, so later changes to xml_doc do not
		// rebuild it on this object.
		if (tab == null)
			tab = new XMLInputTab(xml_doc);
		return tab;
	}
	private XMLInputTab tab = null;


	public static final int
		DOCTYPE_TABDEF = 1,
		DOCTYPE_PICKERDEF = 2;

	/**
	 * Indexed by doc_type: index 1 gives "TabDef" and index 2 gives "PickerDef"; index 0 has no
	 * type and holds null.
	 */
	public static final String
		DOCTYPE_LABELS[] = {null, "TabDef", "PickerDef"};

	/*********************************************************************************
	 * Business Static methods follow
	 ********************************************************************************/
	public static Vector getItems()
	{
		return getForCriteria(xmldocs.class, cRecSource, null, "name", null);
	}

	public static List getItemsByType(int nDocType)
	{
		return getForCriteria(xmldocs.class, cRecSource, "doc_type=" + nDocType, "xmldoc_id", null);
	}

	public static xmldocs getPickerDocByName(String name)
	{
		// If several picker documents share a name, the first row returned is used; no match gives
		// null.
		Vector vPickerDoc = getForCriteria(xmldocs.class, cRecSource, "doc_type=" + xmldocs.DOCTYPE_PICKERDEF + " AND name=?", null, new Object[]{name});
		return (vPickerDoc.isEmpty()) ? null : (xmldocs)vPickerDoc.elementAt(0);
	}
	public static int delete(int id) throws java.sql.SQLException
	{
		return deleteForCriteria(xmldocs.class, cRecSource, "xmldoc_id = " + id, null);
	}

	/*********************************************************************************
	 * Constants and mandatory static members follow
	 ********************************************************************************/
	private static final boolean bKeyIsAutoIncrement = true;
	private static final String cRecSource = "xmldocs";
	private static ResultSetMetaData rsmd = null;
	private static final String aKeys[] = {"xmldoc_id"};

	static
	{
		rsmd = readMetaData(xmldocs.class, cRecSource);
		((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
	}


	public String getRecSource()
	{
		return cRecSource;
	}

	public ResultSetMetaData getMetaData()
	{
		return rsmd;
	}

	@Override
	public String[] getKeys()
	{
		return aKeys;
	}
	@Override
	public boolean isKeyAutoIncrement()
	{
		return bKeyIsAutoIncrement;
	}

	/**
	 * Method updateOnInsDestination.
	 * @return boolean
	 */
	public boolean updateOnInsDestination()
	{
		return true;
	}

	@Override
	public int compareTo(xmldocs o)
	{
		// A null argument sorts before this object (result 1), and a null name sorts before any
		// non-null name. For example, name null against "A" gives -1, and two null names give 0.
		int nCompareResult = 1;
		if (o == null)
			nCompareResult = 1;
		else if (name == null)
		{
			if (o.name == null)
				nCompareResult = 0;
			else
				nCompareResult = -1;
		}
		else if (o.name == null)
			nCompareResult = 1;
		else
			nCompareResult = name.compareTo(o.name);
		return nCompareResult;
	}

}
