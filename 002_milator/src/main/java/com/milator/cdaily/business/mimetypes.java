package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This class provides a Business Object Interface for mime types used by documents
 * (and possibly other object types in the future.)
 * 
 * 
 */

public class mimetypes extends WebBizObj implements Comparable
{
    public String mime_type;
    public Long ref_count;

    /**
     * This is here to support friendly mimetype descriptions. Not used internally for data
     * storage or queries.
     */
    private String long_name;

    
    public mimetypes()
    {
    }

    public mimetypes(ResultSet rs)
    {
        super(rs);
    }
    
    public void setLongName(String longName)
    {
        long_name = longName;
    }
    
    public String getLongName()
    {
        if (long_name == null)
        {
            return mime_type;
        }
        else
        {
            return long_name;
        }
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o)
    {
        if(o == null)
        {
            // our name is "greater" than null;
            return 1;
        }
        else
        {
            mimetypes mt = (mimetypes) o;
            // lower case required in order to get case-independent (what people expect) sort.
            return getLongName().toLowerCase().compareTo(mt.getLongName().toLowerCase());
        }
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        if(obj instanceof mimetypes == false)
        {
            return false;
        }
        
        mimetypes mt = (mimetypes) obj;
        
        return getLongName().equals(mt.getLongName());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return getLongName().hashCode();
    }

    /* (non-Javadoc)
     * this class is not updateable (except by the system).
     * @see com.MilaTor.db.BusinessObj#update()
     */
    public boolean update() throws SQLException
    {
        throw new SQLException("update() called on non-updateable class!");
    }

    public static Vector getItems() 
    {
        return getForCriteria(mimetypes.class, cRecSource, null, "mime_type", null); 
    }
    
    public String getInsertDestination() {return cInsertDest;}
    public String getRecSource() {return cRecSource;}
    public ResultSetMetaData getMetaData() {return rsmd;}
    public String[] getKeys() {return aKeys;};

    private static final String cRecSource="vMimeTypes";
    private static final String cInsertDest="";
    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = {""};

    /* metadata for class */
    static
    {
        rsmd = readMetaData(mimetypes.class, cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }
}
