package com.MilaTor.servlet.menu;

import java.util.Vector;

/**
 * HorizontalV7 Parent Item
 */
public class HVMenuItem7
{
String cCaption = null; //The caption of the menu item Mandatory
String cHREF = null;    //Link to the URL Optional
String cImage = null;   //The image for this link
String cStatusText = null; //The Status Text to show in the Status Bar.
int Height;                   //The height for the Menu items
int Width;                    //The wwidth for the Menu items
Vector vChildren = null;          //The menu's children.

public HVMenuItem7(String cCaption, String cHREF, String cImage, int Height, int Width)
{
  this.cCaption = cCaption;
  this.cHREF = cHREF;
  this.cImage = cImage;
  this.Height = Height;
  this.Width = Width;
  this.vChildren = null;
}

public HVMenuItem7(String cCaption, String cHREF, String cImage)
{
  this.cCaption = cCaption;
  this.cHREF = cHREF;
  this.cImage = cImage;
  this.vChildren = null;

  this.Width = 0;
  this.Height = 0;
}

public void addChild(HVMenuItem7 child)
{
  if (this.vChildren == null)
    this.vChildren = new Vector();   //Create a child collection
  this.vChildren.add(child);
}

@Override
public String toString()
{
  StringBuffer sb = new StringBuffer(128);
  sb.append("new Array(\"").append(cCaption).append("\",");
  if (this.cHREF == null)
    sb.append("\"\"");
  else
    sb.append("\"" + this.cHREF + "\"");
  sb.append(",");
  if (this.cImage == null)
    sb.append("\"\"");
  else
    sb.append("\"" + this.cImage + "\"");
  sb.append(",");
  sb.append(vChildren == null ? 0 : vChildren.size());
  if (this.Height != 0)
     sb.append(",").append(this.Height).append(",").append(this.Width);
  sb.append(",\"\",\"\",\"\",\"\",\"\",");
  sb.append("\"\",-1,-1,-1,\"\",");
  if (this.cStatusText == null)
    sb.append("\"\"");
  else
    sb.append("\"").append(this.cStatusText).append("\"");
  sb.append(");");
  return sb.toString();
}

/**
 * Create Horizontal V7 Menu JavaScript Method.
 * @param items Vector  The menu's children.
 * @param elementPrefix The JavaScript menu name expected by the HorizontalV7.js is "MenuN" e.g. Menu1, Menu2, ...
 * @return A String of HorizontalV7 Menu elements in JavaScript format.
 */
public static String generateMenu(Vector items, String elementPrefix)
{
  StringBuffer sb = new StringBuffer();
  if (elementPrefix == null)
  	elementPrefix = "Menu";
  
  HVMenuItem7 mItem;
  for (int childPosition=0; childPosition < items.size(); childPosition++)
  {
    mItem = (HVMenuItem7)items.elementAt(childPosition);
    sb.append(elementPrefix)
       .append(childPosition+1)
       .append("=")
       .append(mItem.toString())
       .append('\n');
    if (mItem.vChildren != null)
       sb.append(generateMenu(mItem.vChildren, elementPrefix + (childPosition+1) + "_"));
  }  //for each child
  
  return sb.toString();
}

}   //class HVMenuItem7
