package com.milator.cdaily.support.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * A default error handler instance for our DOM parsing.
 * Remembers the last parse exception reported.
 *
 */
public class XMLErrorHandler implements ErrorHandler
{
   private SAXParseException spe;
  
   /**
    * Get the last parse exception detected by this handler.
    * @return SAXParseException object detailing the exception (or null if no exception)
    */
   public SAXParseException getLastParseException() {
      return this.spe;
   }
   public XMLErrorHandler() { this.spe = null; }
   public void error(SAXParseException spe) { this.spe=spe; }
   public void fatalError(SAXParseException spe) { this.spe=spe; }
   public void warning(SAXParseException spe) { this.spe=spe; }
}
