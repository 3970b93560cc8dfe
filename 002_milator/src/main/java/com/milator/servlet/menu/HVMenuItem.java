package com.MilaTor.servlet.menu;

import java.util.Properties;
import java.util.Vector;

/**
 * HorizontalV7 and 9 Item object.
 */
public class HVMenuItem
{
String cCaption = null; //The caption of the menu item Mandatory
String cHREF = null;    //Link to the URL Optional
String cImage = null;   //The image for this link
String c508HREF = null; //Link to a URL for Section 508 compliant browsers
int Height;                   //The height for the Menu items
int Width;                    //The wwidth for the Menu items
private Vector vChildren = null;          //The menu's children.

public HVMenuItem() {};

/**
 * Constructor
 * @param cCaption String  
 * @param cHREF String
 * @param cImage String
 * @param height int
 * @param width int
 */
public HVMenuItem(String cCaption, String cHREF, String cImage, int height, int width)
{
  this.cCaption = cCaption;
  this.cHREF = cHREF;
  this.cImage = cImage;
  this.Height = height;
  this.Width = width;
}

/**
 * Constructor
 * @param cCaption The Menu item text
 * @param cHREF  URL to link to
 * @param cImage URL of the Menu Image
 */
public HVMenuItem(String cCaption, String cHREF, String cImage)
{
  this.cCaption = cCaption;
  this.cHREF = cHREF;
  this.cImage = cImage;
  this.vChildren = null;
  this.Width = 0;
  this.Height = 0;
}

/**
 * Constructor of the Menu System.<br>
 * e.g.<br>
  <pre>{@code
menu=This is the top line
menu.width=150
menu.height=15
menu.childCount=8
menu.item1.caption=Home
menu.item1.URL=home.do
menu.item1.image=menu_60x15_home.gif

menu.item2.caption=Configuration
menu.item2.URL=currentConfiguration.do
menu.item2.image=menu_60x15_SystemSetup.gif
menu.item2.childCount=5

menu.item2.item1.caption=History
menu.item2.item1.URL=testRun.do
menu.item2.item1.image=menu_60x15_SystemSetup.gif

menu.item2.item2.caption=Maintenance
menu.item2.item2.URL=configurationMenu.do
menu.item2.item2.image=menu_60x15_Reports.gif

menu.item2.item3.caption=Quick
menu.item2.item3.URL=configurationMenu.do
menu.item2.item3.image=menu_60x15_StartTest.gif

menu.item2.item4.caption=-
menu.item2.item4.URL=
menu.item2.item4.image=

menu.item2.item5.caption=Help
menu.item2.item5.URL=help.do
menu.item2.item5.image=menu_60x15_LogOff.gif

menu.item3.caption=Reports
menu.item3.URL=report.do
}</pre>
 * @param properties
 * @param defWidth
 * @param defHeight
 */
public HVMenuItem(Properties properties, int defWidth, int defHeight)
{
   createMenuFromProperties(null, properties, null, defWidth, defHeight);
}   //Constructor

/**
 * Method to recursively add Menus.
 * @param item HVMenuItem
 * @param properties Properties
 * @param propertiesPrefix String  Prefix of the Menu Elements in the Properties file.
 * @param defWidth int
 * @param defHeight int
 */
private void createMenuFromProperties(HVMenuItem item, Properties properties, String propertiesPrefix, int defWidth, int defHeight)
{
   if (propertiesPrefix == null)
      propertiesPrefix = "menu";
   
   //First time thru here, e.g. for the root menu caption is null, so use the PropertiesPrefix as the key.
   int width = Integer.parseInt(properties.getProperty(propertiesPrefix + ".width", String.valueOf(defWidth)));  //width
   int height = Integer.parseInt(properties.getProperty(propertiesPrefix + ".height", String.valueOf(defHeight)));  //height
   if (item == null)
   {
      item = this;
      //First time thru here, e.g. for the root menu caption is null.
      this.cCaption = properties.getProperty(propertiesPrefix + ".caption", null);
      this.cHREF = properties.getProperty(propertiesPrefix + ".URL", null);
      this.cImage = properties.getProperty(propertiesPrefix + ".image", null);
      this.Width = width;
      this.Height = height;
   }   //If this is the first time thru
   
   //Loop thru all the child nodes caption gives the caption and URL the link: 
      //menu.item3.caption, menu.item3.URL
   int childCount = Integer.parseInt(properties.getProperty(propertiesPrefix + ".childCount", "0"));
   for (int itemIndex=1; itemIndex <= childCount; itemIndex++)
   {
      HVMenuItem menuItem = new HVMenuItem(
         properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".caption", null),
         properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".URL", null),
         properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".image", null),
         height, width);
      item.addChild(menuItem);
            
      //If this node has any children, recursively call this method
      int tmp = Integer.parseInt(properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".childCount", "0"));
      if (tmp > 0)
      {   
         properties.put(propertiesPrefix + "_" + itemIndex + ".childCount", properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".childCount", "0"));
         //Add the children
         createMenuFromProperties(menuItem, properties, propertiesPrefix + ".item" + itemIndex, width, height);
      }
   }  //for each child node
}  //HVMenuItem.createMenuFromProperties()

/**
 * Set the URL link for Section 508 compliant browsers.
 * @param h508 URL for the Link
 */
public void set508Link(String h508)
{
  this.c508HREF = h508;
}

/**
 * Add a child menu.
 * @param child HVMenuItem
 */
public void addChild(HVMenuItem child)
{
  getChildren().add(child);
}

/**
 * Get the # of children.
 * @return the number of children.
 */
public int getChildCount()
{
   if (this.vChildren == null)
      return 0;
   return this.vChildren.size();
}

/**
 * Get the children.
 * @return getChildren Vector
 */
public Vector getChildren()
{
   if (this.vChildren == null)
      this.vChildren = new Vector();   //Create a child collection
   return this.vChildren;
}

/**
 * toString the menu.
 * @return menu String
 */
@Override
public String toString()
{
  StringBuffer sb = new StringBuffer(128);
  sb.append("new Array(\"").append(cCaption).append("\",");
  //HREF Address
  if (this.cHREF == null)
    sb.append("\"\"");
  else
    sb.append('"').append(this.cHREF).append('"');
  sb.append(",");
  //HREF Image
  if (this.cImage == null)
    sb.append("\"\"");
  else
    sb.append('"').append(this.cImage).append('"');
  sb.append(",");
  //Child count
  sb.append(vChildren == null ? 0 : vChildren.size());
  //Height
  if (this.Height != 0)
     sb.append(",").append(this.Height).append(",").append(this.Width);
  sb.append(");");
  return sb.toString();
}

/**
 * Create an HTML String for a Menu item, i.e. an &lt;A&gt; tag with the caption and the HREF
 * (the Section 508 link if one is set), or a NAME anchor if the item has no link.
 * @param accessKey The access key of the item, or null for none.
 * @return   HTML String of a menu item
 */
public String toHtml(String accessKey)
{
  StringBuffer sb = new StringBuffer(256);
  sb.append("<A CLASS=A508Menu ");
  if (cHREF == null)
     sb.append("NAME=\"#").append(accessKey == null ? cCaption : accessKey).append('"');
  else
  {
     if (c508HREF == null)
        sb.append("HREF=\"").append(cHREF).append('"');
     else
        sb.append("HREF=\"").append(c508HREF).append('"');
  }

  if (accessKey != null)
     sb.append(" accesskey=\"").append(accessKey).append('"');
  
  sb.append(">").append(cCaption).append("</A>");
  return sb.toString();
}  //HVMenuItem.toHtml()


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
  
  HVMenuItem mItem;
  for (int childPosition=0; childPosition < items.size(); childPosition++)
  {
    mItem = (HVMenuItem)items.elementAt(childPosition);

    sb.append(elementPrefix)
       .append(childPosition+1)
       .append("=")
       .append(mItem.toString())
       .append('\n');
    if (mItem.getChildCount() > 0)
       sb.append(generateMenu(mItem.getChildren(), elementPrefix + (childPosition+1) + "_"));
  }  //for each child
  
  return sb.toString();
} //HVMenuItem.generateMenu()

/**
 * Creates a String of nested &lt;UL&gt; lists of &lt;A&gt; HTML tag elements
 * that can be used by blind users using the 508 compliant page.
 * @param items
 * @return Strings of &lt;A&gt; HTML tag elements.
 */
public static String generateHtmlMenu(Vector items)
{
   return generateHtmlMenu(items, 0);
}  //HVMenuItem.generateHtmlMenu()

/**
 * Creates a String of nested &lt;UL&gt; lists of &lt;A&gt; HTML tag elements
 * that can be used by blind users using the 508 compliant page.
 * Items with an empty caption are skipped.
 * @param items The children of the current parent menu item.
 * @param level Menu indent level.
 * @return Strings of &lt;A&gt; HTML tag elements.
 */
private static String generateHtmlMenu(Vector items, int level)
{
  StringBuffer sb = new StringBuffer();
  sb.append("<UL>");
  HVMenuItem mItem;
  for (int childPosition=0; childPosition < items.size(); childPosition++)
  {
     mItem = (HVMenuItem)items.elementAt(childPosition);
     if (mItem.cCaption != null && mItem.cCaption.length() != 0)
     {
        sb.append("<LI CLASS=\"508List_Level_" + level + "\">")
          .append(mItem.toHtml(level == 0 ? Integer.toString(childPosition+1) : null))
          .append('\n');

        //Write the child menu items as a nested list
        if (mItem.getChildCount() > 0)
         sb.append(generateHtmlMenu(mItem.getChildren(), level+1));
     }
  }      
  sb.append("</UL>");
  return sb.toString();
} //HVMenuItem.generateHtmlMenu()

} //class HVMenuItem
