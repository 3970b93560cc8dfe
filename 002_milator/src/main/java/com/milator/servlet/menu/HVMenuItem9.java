package com.MilaTor.servlet.menu;

import java.util.Properties;

/**
 * An HVMenuItem that generates the HorizontalV9 menu array format.
 */
public class HVMenuItem9 extends HVMenuItem
{

public HVMenuItem9(String cCaption, String cHREF, String cImage, int Height, int Width)
{
   super(cCaption, cHREF, cImage, Height, Width);
}

public HVMenuItem9(String cCaption, String cHREF, String cImage)
{
   super(cCaption, cHREF, cImage);
}


/**
 * Creates a branch on the menu tree
 * @param item The Menu item to add the branch to, or null to create the root item.
 * @param properties A properties collection that contains the elements of the Menu Branch.<br>
 * e.g.<pre>{@code
menu=This is the top line
menu.width=150
menu.height=15
menu.childCount=8
menu.item1.caption=Home
menu.item1.URL=/recordForms.jsp
menu.item1.image=menu_60x15_home.gif

menu.item2.caption=System Setup
menu.item2.URL=/systemSetup.jsp
menu.item2.image=menu_60x15_SystemSetup.gif
menu.item2.childCount=8

menu.item2.item1.caption=Client Information
menu.item2.item1.URL=/clients/all
menu.item2.item1.image=menu_60x15_SystemSetup.gif

menu.item2.item2.caption=Client Information
menu.item2.item2.URL=/clients/all
menu.item2.item2.image=menu_60x15_SystemSetup.gif

menu.item2.item3.caption=Add Monitor
menu.item2.item3.URL=/monitors/addMonitorsBySampler
menu.item2.item3.image=menu_60x15_Reports.gif

menu.item2.item4.caption=Monitor Inventory
menu.item2.item4.URL=/monitor/monitorInventory
menu.item2.item4.image=menu_60x15_StartTest.gif

menu.item2.item5.caption=Import Stats
menu.item2.item5.URL=/systemSetup/advancedSubMenu
menu.item2.item5.image=menu_60x15_StartTest.gif
menu.item2.item5.SecurityConstraint=CanImportStats

menu.item2.item6.caption=System Properties
menu.item2.item6.URL=/systemSetup/properties
menu.item2.item6.image=menu_60x15_StartTest.gif

menu.item2.item7.caption=Desktop Entry
menu.item2.item7.URL=/systemSetup/desktopMain
menu.item2.item7.image=menu_60x15_LogOff.gif

menu.item2.item8.caption=Data Collection
menu.item2.item8.URL=/daq/main
menu.item2.item8.image=menu_60x15_LogOff.gif

menu.item3.caption=Reports
menu.item3.URL=/reports/test/{report.testRecordID}
}</pre>
 * @param propertiesPrefix String  Prefix of the Menu Elements in the Properties file, "menu" if null.
 * @param width int   The default menu width if not specified in the menu's properties file.
 * @param height int   The default menu height if not specified in the menu's properties file.
 * @param privilegeChecker Checks the SecurityConstraint of the items, or null to include all items.
 * @return HVMenuItem9 The Root MenuItem.
 */
public static HVMenuItem9 createMenuFromProperties(HVMenuItem9 item, Properties properties, String propertiesPrefix,
                                                   int width, int height, HVMenuPrivilegeChecker privilegeChecker)
{
   String constraint;
   
   if (propertiesPrefix == null)
      propertiesPrefix = "menu";
   
   if (privilegeChecker != null)
   {	constraint = properties.getProperty(propertiesPrefix + "." + HVMenuPrivilegeChecker.CONSTRAINT_TAG);
   	if (constraint != null && !privilegeChecker.checkConstraint(constraint))
   		return item;
   }
   
   //First time thru here, e.g. for the root menu caption is null, so use the PropertiesPrefix as the key.
   int hSize, vSize;
   hSize = Integer.parseInt(properties.getProperty(propertiesPrefix + ".width", String.valueOf(width)));
   vSize = Integer.parseInt(properties.getProperty(propertiesPrefix + ".height", String.valueOf(height)));

   //e.g. HVMenuItem9(cCaption, cHREF, cImage, int Height, int Width)
    if (item == null)
       item = new HVMenuItem9(properties.getProperty(propertiesPrefix + ".caption", null),
                              properties.getProperty(propertiesPrefix + ".URL", null),
                              properties.getProperty(propertiesPrefix + ".image", null),
                              vSize, hSize);
   //Loop thru all the child nodes caption gives the caption and URL the link:
      //menu.item3.caption, menu.item3.URL
   int childCount = Integer.parseInt(properties.getProperty(propertiesPrefix + ".childCount", "0"));
   
   for (int itemIndex=1; itemIndex <= childCount; itemIndex++)
   {
      //Include the item if there is no checker, no constraint, or the constraint is satisfied
      if (privilegeChecker == null
            || (constraint = properties.getProperty(propertiesPrefix + ".item" + Integer.toString(itemIndex) + "." + HVMenuPrivilegeChecker.CONSTRAINT_TAG)) == null
            || privilegeChecker.checkConstraint(constraint))
      {
            hSize = Integer.parseInt(properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".width", String.valueOf(hSize)));

            //*******************************************************
            //* IMPORTANT - Setting the MenuItem's child to the item *
            //*******************************************************
            HVMenuItem9 menuItem = new HVMenuItem9(
                                                   properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".caption", null),
                                                   properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".URL", null),
                                                   properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".image", null),
                                                   vSize, hSize);
            item.addChild(menuItem);
         
            //If this node has any children, recursively call this method
            int tmp = Integer.parseInt(properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".childCount", "0"));
            if (tmp > 0)
            {   
               properties.put(propertiesPrefix + "_" + itemIndex + ".childCount", properties.getProperty(propertiesPrefix + ".item" + itemIndex + ".childCount", "0"));
               //Add the children
               HVMenuItem9.createMenuFromProperties(menuItem, properties, propertiesPrefix + ".item" + itemIndex, hSize, vSize, privilegeChecker);
            }
      }  //if the item may be shown
   }  //for each child node
   
   //Return the root menu
   return item;
}	//HVMenuItem9.createMenuFromProperties()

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
  sb.append(getChildCount());
  //Height
  if (this.Height != 0)
     sb.append(",").append(this.Height).append(",").append(this.Width);
  //Show icons, Default Icon Img, Show Arrows, Default Arrow Img, Image Styles, Font Styles
  sb.append(",\"\",\"\",\"\",\"\",\"\",");
  sb.append("\"\",-1,-1,-1,\"\",");
  //Enabled Status Text
  sb.append("\"\"");
  sb.append(");");
  return sb.toString();
}	//HVMenuItem9.toString();

}   //class HVMenuItem9
