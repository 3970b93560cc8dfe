/*
 * Builds the HTML for clickable icons whose CSS classes come from a properties file held in shared
 * static state. init must run before any icon is rendered or getCssClass is called, because both
 * read propStyleInfo. The getIcon and getLinkIcon factories create a CSSIcon, set its action and
 * title, and can add a size class or switch to an anchor tag. Callers then chain setters, and
 * toString assembles the element from the collected settings.
 */
package com.milator.cdaily.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * This class is used to represent an icon to display in the application.
 */
public class CSSIcons {

    
    public final static String ICONSIZE_SMALL = "CSSIconSmall";
    /**
     * Null, so passing this size to getIcon adds no size class at all.
     */
    public final static String ICONSIZE_NORMAL = null;
    public final static String ICONSIZE_MEDIUM = "CSSIconMedium";
    public final static String ICONSIZE_LARGE = "CSSIconLarge";
    
    
    /**
     * Shared by every icon and by getCssClass; it stays null until init runs.
     */
    private static Properties propStyleInfo;
    
    /**
     * Tries the path as a plain file first, then resolves it through the servlet context's real
     * path. Each call replaces the previously loaded properties.
     */
    public static void init(String propertiesLocation, ServletContext context) throws IOException {
	propStyleInfo = new Properties();

	File propFile = new File(propertiesLocation);
	
	//not found - try how tomcat would find it
	if (!propFile.exists())
	    propFile = new File(context.getRealPath(propertiesLocation));
	
	// try to load it!
	InputStream fis = Files.newInputStream(propFile.toPath());
	propStyleInfo.load(fis);
	fis.close();
	    
    }
    
    
    /**
     * One icon element; its settings build up through fluent setters until toString renders them.
     */
    public static class CSSIcon {
	private String mnemonic = null;
	private String id = null;
	private String content = null;
	private String title = null;
	private String action = null;
	private String size = CSSIcons.ICONSIZE_NORMAL;
	private String accelerator = null;
	private List<String> cssClasses = null;
	private String tagType = "span";
	
	
	private CSSIcon (String mnemonic) {
	    this.mnemonic = mnemonic;
	    // Default id is the prefix plus the mnemonic, so mnemonic Edit gives IDcssIconEdit.
	    setId("IDcssIcon" + mnemonic);
	}
	
	public String toString() {
	    StringBuilder str = new StringBuilder(128);
	    
	    //<span title="edit" class="style-icons Edit-960 CSSIconInline" onclick="javascript: doEdit('10005');"> </span>
	    
	    
	    str.append('<').append(tagType).append(" id=\"").append(id).append("\" class=\"");
	    
	    // The class list starts with DefaultIconClass (empty if unset), then the class mapped to
	    // the mnemonic; an unmapped mnemonic is used as the class itself.
	    str.append(CSSIcons.propStyleInfo.getProperty("DefaultIconClass", "")).append(' ').append(CSSIcons.propStyleInfo.getProperty(mnemonic, mnemonic));
	    
	    if (size != null)
		str.append(' ').append(size);
	    
	    if (cssClasses != null) {
		for (String strClass : cssClasses) {
		    str.append(' ').append(strClass);
		}
	    }
	    
	    str.append('"');
	    
	    if (title != null)
		str.append(" title=\"").append(title).append('"');
	    
	    if (accelerator != null)
		str.append(" accesskey=\"").append(accelerator).append('"');
	    
	    if (action != null) {
		
		// Anchors get the action as href, so no onclick is written for them.
		if ("a".equalsIgnoreCase(tagType)) {
		    str.append(" href=\"").append(action).append('"');
		} else {
		    // URLs are opened with window.open, anything else is used as script
		    if (action.matches("(?i)((mailto\\:|(news|(ht|f)tp(s?)|telnet|webcal|rss|nntp|file)\\://){1}\\S+)"))
			    str.append(" onclick=\"window.open('").append(action).append("');\"");
		    else
			str.append(" onclick=\"").append(action).append('"');
		}
	    }
	    
	    // Extra attributes come after the built-in ones; an empty value is written as a bare
	    // attribute name.
	    getAttributes(str);
	    
	    str.append('>');
	    
	    if (content != null)
		str.append("<span>").append(content).append("</span>");
	    
	    str.append("</").append(tagType).append('>');
	    
	    return str.toString();
	}
	
	private Map<String, String> mAttributes = null;

	/**
	 * An id key is routed to setId, and onclick on a non-anchor tag becomes the action, so it
	 * follows the URL or script rule in toString. Any other key goes to the extra map, where a
	 * null value removes it.
	 */
	public CSSIcon setAttribute(String key, String value) {
	    if ("id".equalsIgnoreCase(key)) {
		setId(value);
	    }
	    else if ("onclick".equalsIgnoreCase(key) && !"a".equals(tagType)) {
		action = value;
	    }
	    else {
		
		if (mAttributes == null)
		    mAttributes = new HashMap<>();

		if (value == null) {
		    if (mAttributes.containsKey(key))
			mAttributes.remove(key);
		}
		else {
		    mAttributes.put(key,  value);
		}
	    }

	    // fluent:
	    return this;
	}
	
	private void getAttributes(StringBuilder build) {
	    if (mAttributes == null)
		return;

	    for (Map.Entry<String, String> items : mAttributes.entrySet()) {
		String strKey = items.getKey();
		String strValue = items.getValue();

		if (strValue == null || strValue.length() == 0)
		    build.append(' ').append(strKey);
		else
		    build.append(' ').append(strKey).append("=\"").append(strValue).append('"');
	    }
	}

	
	public CSSIcon setId(String id) {
	    this.id = id;
	    return this;
	}
	
	public String getId() {
	    return id;
	}

	public CSSIcon setReverse() {
	    addClass("CSSIconReverse");
	    return this;
	}
	
	
	public CSSIcon setAccelerator(String accel) {
	    accelerator = accel;
	    return this;
	}

	
	public CSSIcon setContent(String content) {
	    this.content = content;
	    return this;
	}
	
	public CSSIcon setTitle(String title) {
	    this.title = title;
	    return this;
	}
	
	public CSSIcon setTagType(String tagType) {
	    this.tagType = tagType;
	    return this;
	}
	
	public CSSIcon setAction(String actionURL) {
	    action = actionURL;
	    return this;
	}

	public CSSIcon addClass (String cls) {
	    if (cssClasses == null) 
		cssClasses = new ArrayList<>();
	    
	    cssClasses.add(cls);
	    return this;
	}
	
	public CSSIcon setSize(String strSize) {
	    addClass(strSize);
	    return this;
	}
	
	/**
	 * Clearing the action removes the onclick or href; a later setAction would bring it back, so
	 * call this last.
	 */
	public CSSIcon setDisabled() {
	    addClass("DisabledIcon");
	    
	    //clear this out
	    action = null;
	    
	    return this;
	}

    }
    
    /**
     * Only static use is intended, so no instances are created outside this class.
     */
    private CSSIcons () {
	
    }


    public static CSSIcon getIcon(String mnemonic, String action, String title) {
	CSSIcon ret = new CSSIcon(mnemonic);
	
	ret.setAction(action);
	ret.setTitle(title);
	
	return ret;
    }
    
    public static CSSIcon getLinkIcon(String mnemonic, String action, String title) {
	CSSIcon ret = getIcon(mnemonic, action, title);
	
	ret.setTagType("a");
	
	return ret;
    }
    
    public static CSSIcon getLinkIcon(String mnemonic, String action, String title, String size) {
	CSSIcon ret = getIcon(mnemonic, action, title, size);
	
	ret.setTagType("a");
	
	return ret;
    }
    
    /**
     * A null size leaves the class list untouched.
     */
    public static CSSIcon getIcon(String mnemonic, String action, String title, String size) {
	CSSIcon ret = getIcon(mnemonic, action, title);
	
	if (size != null)
	    ret.setSize(size);
	
	return ret;
    }
    
    /**
     * Gives the same leading classes that toString writes, without the per-icon classes. A space
     * follows the default class only when it is non-empty, e.g. "style-icons", a mnemonic mapped
     * to "Edit-960" and CSSIconSmall give "style-icons Edit-960 CSSIconSmall".
     */
    public static String getCssClass(String mnemonic, String strSize) {
	StringBuilder str = new StringBuilder(128);
	
	str.append(CSSIcons.propStyleInfo.getProperty("DefaultIconClass", ""));
	
	if (str.length() > 0)
	    str.append(' ');
	
	str.append(CSSIcons.propStyleInfo.getProperty(mnemonic));
	
	if (strSize != null)
	    str.append(' ').append(strSize);
	
	return str.toString();
    }
    

}
