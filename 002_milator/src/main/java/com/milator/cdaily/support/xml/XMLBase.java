package com.milator.cdaily.support.xml;

import com.milator.cdaily.support.WebApp;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * class that provides low level functionality for parsing XML
 */
public class XMLBase
{
   // Off by default, should only be on used for development/Debugging
   private static final boolean DEBUG = false;

   /**
    * Helper function. Parses the XML Document passed to it
    * and returns its document element.
    * @param domTxt the full text of the xml document
    * @return The document element, or null if the document could not be parsed.
    */
   public static Node parseXMLDocument(String domTxt) {
      if (null == domTxt || 0 == domTxt.length()) {
         throw new IllegalArgumentException("Null or empty XML Document sent to parseXMLDocument()!");
      }
      Element docElement = null;
      try {
         //get the factory
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setValidating(false);
         // don't resolve external entities or DTDs
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

         //Using factory get an instance of document builder
         DocumentBuilder db = dbf.newDocumentBuilder();

         InputSource is1 = new InputSource(new CharArrayReader(domTxt.toCharArray()));

         //parse using builder to get DOM representation of the XML file
         docElement = db.parse(is1).getDocumentElement();
      } catch (ParserConfigurationException pce) {
         WebApp.log("Parsing Document!", pce);
      } catch (SAXException se) {
         WebApp.log("Parsing Document", se);
      } catch (java.io.IOException ioe) {
         WebApp.log("Who knows why", ioe);
      } // end try/catch blocks        
      return docElement;
   } // end parseXMLDocument
  
   public static Node getElementNode(Node parent, String search) {
      Node child = parent.getFirstChild();
      while (null != child) {
         if (child.getNodeType() == Node.ELEMENT_NODE
             && search.equals(child.getNodeName()))
            break;
         child = child.getNextSibling();
      }
      return child;
   }
   
   /**
    * Return all of the elements as an array of Node Objects.  
    * 
    * @param parent Node that we're looking for element nodes in
    * @return An array of Nodes.  Never null, but may be empty.  Array contains all child
    * element nodes.
    */
   public static Node[] getElementNodes(Node parent) {
     ArrayList<Node> nodeList = new ArrayList<Node>(32);
     Node child = parent.getFirstChild();  
     while (null != child) {
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          nodeList.add(child);
        }
        child = child.getNextSibling();
     }
     Node nodes[] = new Node[nodeList.size()];
     nodeList.toArray(nodes);
     return nodes;
   }
   
   /**
    * Return all of the elements as an array of Node Objects.  
    * 
    * @param parent Node that we're looking for element nodes in
    * @param search Name of the element to look for.  Note, namespace currently not supported.
    * @return An array of Nodes.  Never null, but may be empty.  Array contains all nodes with
    * that element name (note, namespace currently not supported).
    */
   public static Node[] getElementNodes(Node parent, String search) {
     ArrayList<Node> nodeList = new ArrayList<Node>(32);
     Node child = parent.getFirstChild();
     while (null != child) {
        if (child.getNodeType() == Node.ELEMENT_NODE
            && search.equals(child.getNodeName()))
        {
          nodeList.add(child);
        }
        child = child.getNextSibling();
     }
     Node nodes[] = new Node[nodeList.size()];
     nodeList.toArray(nodes);
     return nodes;
   }
   
   /**
    * Helper function to get a node's text.  Assumes there is only 1 Text Child Node.  If
    * there are more children both in terms of text just returns the first one, which may
    * be an empty string.
    * @param parent Parent node that we're looking for text.
    * @return The node's text or null if it doesn't appear to have a child node which is a text node.
    */
   public static String getNodeText(Node parent) {
      if (null == parent) return null;
      Node child = parent.getFirstChild();
      while (null != child) {
         if (child.getNodeType() == Node.TEXT_NODE) {
            return child.getNodeValue();
         } else if ( child.getNodeType() == Node.CDATA_SECTION_NODE) {
            return ((CDATASection) child).getData();
         }

         child = child.getNextSibling();
      }
      return null;           
   } // end getNodeText
   
   public static String getElementText(Node parent, String search) {
      Node child = parent.getFirstChild();
      while (null != child) {
         if (child.getNodeType() == Node.ELEMENT_NODE
             && search.equals(child.getNodeName())) {
           return getNodeText(child);
         }
         child = child.getNextSibling();
      }
      return null;
   } // end getElementText
   
   public static String getAttributeValue(Node parent, String search) {
     return getAttributeValue(parent, search, null);
   }
   public static String getAttributeValue(Node parent, String search, String defaultValue) {
     String retVal = defaultValue;
     NamedNodeMap attribs = parent.getAttributes();
     if (null != attribs) {
       Node attr = attribs.getNamedItem(search);
       if (attr != null) {
         retVal = attr.getNodeValue();
       }
     }
     return retVal;
   }
   
   /**
    * Helper function to get an empty Node Object instance.
    * @param nodeName like the name of the Root Node in your document.
    * @return New element with the name passed in, or null if no document builder is available.
    */ 
   public static Node getEmptyNode(String nodeName) {
      Document dom = null;
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setValidating(false);
         DocumentBuilder db = dbf.newDocumentBuilder();
         dom = db.newDocument();
         return dom.createElement(nodeName);
      } catch (ParserConfigurationException pce) {
         PrintWriter pw = new java.io.PrintWriter(System.err);
         pw.println(pce.toString());
         pce.printStackTrace(pw);  
         pw.close();
      }
      return null;
   } // end getEmptyNode 
   
}
