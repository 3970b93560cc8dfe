package com.milator.cdaily.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides access to the calendar-icons resource bundle.
 */
public class Icons
{
	/**
	 * Constant that identifies an ALARM icon for use with the FBS Reminder functionality.
	 */
	public static final String ALARM="alarm";
	/**
	 * Constant that identifies a CLOSE icon for use with the fb menuing system.
	 */
	public static final String CLOSE="close";
	/**
	 * Constant that identifies a COLLAPSE icon for use in the fb UI.
	 */
	public static final String COLLAPSE="collapse";
	/**
	 * Constant that identifies a small duplicate icon for use with the fb menuing system.
	 */
	public static final String COPY="copy";
	/**
	 * Constant that identifies a DATEPICKER icon for use with the fb application.
	 */
	public static final String DATEPICKER="datepicker";
	/**
	 * Constant that identifies a DELETE icon for use with the fb menuing system.
	 */
	public static final String DELETE="delete_x";
	/**
	 * Constant that identifies a DETAILS icon for use with the fb toolbar.
	 */
	public static final String DETAILS="list";
	/**
	 * Constant that identifies a EDIT icon for use with the fb menuing system.
	 */
	public static final String EDIT="edit";
	/**
	 * Constant that identifies a EXPAND icon for use in the fb UI.
	 */
	public static final String EXPAND="expand";
	/**
	 * Constant that identifies a KEY icon for use in the fb UI.
	 */
	public static final String KEY="key";
	/**
	 * Constant that identifies a FOLDER_CLOSED icon for use in the fb UI.
	 */
	public static final String FOLDER_CLOSED="folder.closed";
	/**
	 * Constant that identifies a FOLDER_OPEN icon for use in the fb UI.
	 */
	public static final String FOLDER_OPEN="folder.open";
	/**
	 * Constant that identifies a GANTT icon for use with the fb toolbar.
	 */
	public static final String GANTT="gantt";
	/**
	 * Constant that identifies a HELP icon for use in the fb toolbar.
	 */
	public static final String HELP="help";
	/**
	 * Constant that identifies a HOME icon for use in the fb toolbar.
	 */
	public static final String HOME="home";
	/**
	 * Constant that identifies a ICAL icon for use with the fb toolbar.
	 */
	public static final String ICAL="ical";
	/**
	 * Constant that identifies a ICAL_MOBILE icon for use with the fb toolbar.
	 */
	public static final String ICAL_MOBILE="ical-mobile";
	/**
	 * Constant that identifies a LINK icon for use with the fb menuing system.
	 */
	public static final String LINK="insert_hyperlink";
	/**
	 * Constant that identifies a LIST icon for use in the fb toolbar.
	 */
	public static final String LIST="list";
	/**
	 * Constant that identifies a LOCK icon for use in the fb toolbar.
	 */
	public static final String LOCK="lock";
	/**
	 * Constant that identifies a LOGIN icon for use with the menuing system.
	 */
	public static final String LOGIN="login";
	/**
	 * Constant that identifies a LOGOUT icon for use with the menuing system.
	 */
	public static final String LOGOUT="exit";
	/**
	 * Constant that identifies a MAIL icon for use in the fb toolbar.
	 */
	public static final String MAIL="mail";
	/**
	 * Constant that identifies a MOBILE icon for use with the fb toolbar.
	 */
	public static final String MOBILE="mobile";
	/**
	 * Constant that identifies a MONTHCAL icon for use with the menuing system.
	 */
	public static final String MONTHCAL="monthcal";
	/**
	 * Constant that identifies a NEW icon for use with the fb menuing system.
	 */
	public static final String NEW="new";
	/**
	 * Constant that identifies a NEXT icon for use with the fb menuing system.
	 */
	public static final String NEXT="next";	
	/**
	 * Constant that identifies a NEXT_PICKER icon for use with the fb datepicker.
	 */
	public static final String NEXT_PICKER="next_picker";	
	
	public static final String NEXT_YEAR="next_year";	
	/**
	 * Constant that identifies a OPEN_VIDEO icon for use with the fb menuing system.
	 */
	public static final String OPEN_VIDEO="open_video";
	/**
	 * Constant that identifies a OPTIONS icon for use with the fb menuing system.
	 */
	public static final String OPTIONS="options";
	/**
	 * Constant that identifies a PALETTE icon for use with the fb menuing system.
	 */
	public static final String PALETTE="palette";
	/**
	 * Constant that identifies a PLUS icon for use in the fb UI.
	 */
	public static final String PLUS="plus";
	/**
	 * Constant that identifies a PREVIOUS icon for use with the fb menuing system.
	 */
	public static final String PREVIOUS="previous";
	/**
	 * Constant that identifies a PREVIOUS_PICKER icon for use with the fb datepicker.
	 */
	public static final String PREVIOUS_PICKER="previous_picker";	
	
	public static final String PREVIOUS_YEAR="previous_year";	
	/**
	 * Constant that identifies a PRINT icon for use with the fb toolbar.
	 */
	public static final String PRINT="print";
	/**
	 * Constant that identifies a FILE PROCESS icon for use in the ui.
	 */
	public static final String PROCESS="process";
	/**
	 * Constant that identifies a PROPERTIES icon for use with the fb menuing system.
	 */
	public static final String PROPERTIES="properties";
	/**
	 * Constant that identifies a RSS icon for use in the fb toolbar.
	 */
	public static final String RSS="rss";
	/**
	 * Constant that identifies a SAVE icon for use in the fb toolbar.
	 */
	public static final String SAVE="save";
	/**
	 * Constant that identifies a SEARCH icon for use with the fb menuing system.
	 */
	public static final String SEARCH="search";
	/**
	 * Constant that identifies a SETTINGS icon for use with the fb menuing system.
	 */
	public static final String SETTINGS="settings";
	/**
	 * Constant that identifies a SOCIAL_MEDIA icon for use in the fb UI.
	 */
	public static final String SOCIAL_MEDIA="social_media";
	/**
	 * Constant that identifies a TICK icon for use in the fb UI.
	 */
	public static final String TICK="tick";
	/**
	 * Constant that identifies a TICK_ALL icon for use in the fb UI.
	 */
	public static final String TICK_ALL="tick_all";
	/**
	 * Constant that identifies a TOOLBOX icon for use with the fb menuing system.
	 */
	public static final String TOOLBOX="toolbox";
	/**
	 * Constant that identifies a UP_FOLDER icon for use in the fb UI.
	 */
	public static final String UP_FOLDER="folder.up";
	/**
	 * Constant that identifies a WEB SURF icon for use in the fb menuing system.
	 */
	public static final String WEB="web";
	/**
	 * Constant that identifies a WINDOW OPTIONS icon for use in the fb menuing system.
	 */
	public static final String WINDOW_OPTIONS="window_options";
	/**
	 * Constant that identifies a WIZARD icon for use with the menuing system.
	 */
	public static final String WIZARD="wizard";
	/**
	 * Constant that identifies a YEARCAL icon for use with the fb menuing system.
	 */
	public static final String YEARCAL="yearcal";

	
	/**
	 * This property indicates a normal sized icon should be selected.  (Default)
	 */
	public static final int NORMAL=0;
	/**
	 * This property indicates a small sized icon whould be selected.
	 */
	public static final int SMALL=1;
	/**
	 * This property indicates a large sized icon whould be selected.
	 */
	public static final int LARGE=8;
	/**
	 * This is a mask to isolate the size from the flag bits.
	 */
	public static final int SIZE_MASK=SMALL|LARGE;
	/**
	 * This property indicates the icon should use the disabled bitmap if it exists.
	 */
	public static final int DISABLED=2;
	/**
	 * If this property is specified the bitmap
	 * will be returned for a mouse over situation.
	 */
	public static final int HOT=4;


	/**
	 * The ResourceBundle the icons are read from; defaults to the calendar-icons bundle.
	 */
	private static ResourceBundle rbPrimary=ResourceBundle.getBundle("calendar-icons",Locale.getDefault());
	private static ResourceBundle rbFallback=null;

	
	private Icons()
	{
	}

	public static String getPreloadJavaScript()
	{
		ArrayList<String> al=new ArrayList<String>(64);
		Enumeration<String> enumt=rbPrimary.getKeys();
		while(enumt.hasMoreElements())
		{
			String strKey=enumt.nextElement();
			if(!strKey.endsWith(".hot"))
			{
				continue;
			}
			al.add(rbPrimary.getString(strKey));
		}
		if(al.isEmpty())
		{
			return "";
		}
		final StringBuilder sb=new StringBuilder(2048);
		sb.append("function preloadCDImages() {\n");
		sb.append("\tvar itr=0;\n");
		sb.append("\tvar cImages=new Array();\n");
		sb.append("\tvar imgArray=new Array(");
		int iImage=al.size();
		for(int ii=0;ii<iImage;ii++)
		{
			sb.append("\n\t'").append(al.get(ii)).append("',");
		}
		sb.setLength(sb.length()-1);
		sb.append(");\n\n");
		sb.append("\tfor (itr=0; itr < imgArray.length; itr++) {\n");
		sb.append("\t\tcImages[itr]=new Image();\n");
		sb.append("\t\tcImages[itr].src=imgArray[itr];\n");
		sb.append("\t}\n");
		sb.append("}\n\n");
		sb.append("preloadCDImages();\n\n");

		return sb.toString();
	}


	/**
	 * Allow the Icons system to be used by custom theming systems
	 * @param strIconFile - the bundle file contianing our icons.
	 */
	public final static void setIconFile(String strIconFile)
	{
		if(rbFallback==null)
		{
			rbFallback=rbPrimary;
		}
		rbPrimary=ResourceBundle.getBundle(strIconFile,
			Locale.getDefault());
	}


	/**
	 * Get the icon name for the given ICON style and parameters.
	 * @param strStyle - one of the constnats defined in this class.
	 * @param iParams One or more of the constants defined in this class
	 * for the paremeters.
	 * @return the resource bundle section to load.
	 */

	public final static String getIconName(String strStyle,int iParams)
	{
		StringBuilder sb=new StringBuilder(64).append(strStyle);
		//	append a standard size identifier for style to lookup.
		String strImage=null;
		switch(iParams&SIZE_MASK)
		{
			case LARGE: 		sb.append(".large"); break;
			case SMALL: 		sb.append(".small"); break;
			default: 			break;
		}
		if((iParams&HOT)==HOT)
		{
			sb.append(".hot");
		}
		else if((iParams&DISABLED)==DISABLED)
		{
			sb.append(".disabled");
		}
		try
		{
			strImage=rbPrimary.getString(sb.toString());
		}
		catch(MissingResourceException mre0)
		{
			if(rbFallback!=null)
			{
				try
				{
					strImage=rbFallback.getString(sb.toString());
				}
				catch(MissingResourceException mre)
				{
					WebApp.log(null,mre);
				}
			}
			if(strImage==null && (iParams&HOT)!=HOT)
			{
				strImage=sb.toString()+"_NOT_FOUND in Bundle";				
				WebApp.log(null,mre0);
			}
		}
		return strImage;
	}

	/**
	 * Return an tag that fully describes the image that was selected
	 * with the parameters specified.
	 * @param strStyle - one of the constants
	 * @param iParams - constants
	 * @param strAlt - The alternate Text to use for the image tag.
	 */
	public final static String getImageTag(String strStyle,
		int iParams,String strAlt)
	{
		return getImageTag(strStyle,iParams,strAlt,null);
	}

	/**
	 * Get an image tag for the icon with an onclick handler to create a clickable icon.
	 * @param strStyle The icon
	 * @param iParams Binary params
	 * @param strAlt The alt tag
	 * @param strURL The script to run when the icon is clicked.
	 * @return an image tag with an onclick attribute
	 */
	public final static String getClickableImageTag(String strStyle,
			int iParams,String strAlt,String strURL)
	{
		StringBuilder sb=new StringBuilder(256);
		sb.append(getImageTag(strStyle,iParams,strAlt,null));
		sb.setLength(sb.length()-1);
		sb.append(" onclick=\"").append(strURL).append("\">");
		return sb.toString();		
	}

	/**
	 * Return an tag that fully describes the image that was selected
	 * with the parameters specified.
	 * @param strStyle - one of the constants
	 * @param iParams - constants
	 * @param strAlt - The alternate Text to use for the image tag.
	 * @param request - for webPath
	 */
	public final static String getImageTag(String strStyle,
		int iParams,String strAlt,HttpServletRequest request)
	{
		StringBuilder sb=new StringBuilder(128);
		String strImageMain=null;
		String strImageRollover=null;

		String strWrap="";
		if(request!=null){
			strWrap=request.getContextPath()+"/";
		}
		String strImage=(request==null)?"":strWrap;
		strImage+=getIconName(strStyle,iParams); 
		if((iParams&DISABLED)!=DISABLED) 
		{
			strImageRollover=strWrap+getIconName(strStyle,iParams|HOT);
		}
		strImageMain=strImage;
		sb.append("<IMG Class=IconImage STYLE=\"border:0;\" ");
		if(strAlt!=null)
		{
			sb.append("ALT=\"").append(strAlt).append("\" TITLE=\"").append(strAlt).append('"');
		}
		if(strImageRollover!=null)
		{
			sb.append(" onmouseover=\"this.src='").append(strImageRollover).append("';\"")
				.append(" onmouseout=\"this.src='").append(strImageMain).append("';\" ");
		}

		sb.append("SRC=\"");
		sb.append(strImageMain);
		sb.append("\" WIDTH=");
		switch(iParams&SIZE_MASK)
		{
			case NORMAL:		sb.append("24 HEIGHT=24"); break;
			case LARGE:			sb.append("48 HEIGHT=48"); break;
			case SMALL:			sb.append("16 HEIGHT=16"); break;
		}
		sb.append('>');
		return sb.toString();
	}

	/**
	 * This mainline scans the calendar-icons.properties file and reports keys without
	 * a .hot entry, .hot entries that use the same file as their base key, entries
	 * whose files do not exist, and image files that are not in the bundle.
	 */
	public static void main(String[] args) throws IOException
	{
		FileInputStream fis=new FileInputStream("WEB-INF/classes/calendar-icons.properties");
		Properties p=new Properties();
		p.load(fis);
		Enumeration<?> e=p.keys();
		while(e.hasMoreElements())
		{
			String strKey=(String)e.nextElement();
			if(strKey.endsWith(".hot")) continue;
			if(!p.containsKey(strKey+".hot"))
			{
				System.out.println(strKey+" does not contain a rollover/.hot entry!");
			}
		}
		e=p.keys();
		while(e.hasMoreElements())
		{
			String strKey=(String)e.nextElement();
			if(strKey.endsWith(".hot")) continue;
			if(p.getProperty(strKey).equals(p.getProperty(strKey+".hot")))
			{
				System.out.println("File for key "+strKey+" ["+p.getProperty(strKey)+"] is the same as the file for key "+strKey+".hot");
			}
			
		}
		e=p.keys();
		while(e.hasMoreElements())
		{
			String strKey=(String)e.nextElement();
			File f=new File(p.getProperty(strKey));
			if(!f.exists())
			{
				System.out.println("File for key entry "+strKey+" ("+p.getProperty(strKey)+") does not exist.");
			}
		}

		File fPath=new File("images");
		File[] fList=fPath.listFiles();
		for(int i=0;i<fList.length;i++)
		{
			File f=fList[i];
			if(!p.containsValue("images/"+f.getName()))
			{
				System.out.println("File ("+f.getName()+")found in icons directory, but not in bundle!");
			}
		}

	}

}
