package com.milator.cdaily.support.xml;

/**
 * A simple class which takes the place of a C Struct.  Holds field
 * information.
 *
 */
public class XMLFieldInfo
{
   public String name;
   public String caption = null;
   public boolean required;
   public String datatype;
   public XMLFieldInfo() {
      this.name = null;
      this.required = false;
      this.datatype = null;
   }
}
