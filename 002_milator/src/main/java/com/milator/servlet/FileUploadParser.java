/*
 * Parses a multipart request once, in the constructor, using Commons FileUpload, and answers
 * parameter lookups from the parsed items rather than from the request. Every item is kept in
 * submission order in lstFields and also indexed by field name in hmFields. Because later items
 * overwrite earlier ones in the map, single lookups see the last item with a given name, while
 * getParameterValues walks the list to collect all of them. If parsing fails, both collections
 * start empty and every lookup finds nothing.
 */
package com.MilaTor.servlet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * This Subset of ParameterParser uses the
 * Jakarta Commons File Upload module to
 * parse the supplied request.
 */
public class FileUploadParser extends ParameterParser
{
    /**
     * Charset for headers and form values; a non-null forceEncoding replaces it.
     */
    private String toEncoding = "ISO-8859-1";
    private HttpServletRequest req;
    private ServletFileUpload sfu;
    private HashMap<String, FileItem> hmFields;
    List<FileItem> lstFields;

    public FileUploadParser(HttpServletRequest req, String forceEncoding)
    {
		super(req, forceEncoding);

        this.req = req;
        if (forceEncoding != null)
            this.toEncoding = forceEncoding;
        
        // Items up to 10240 bytes stay in memory; larger ones go to the container's temp
        // directory, read from the servlet context attribute.
        sfu = new ServletFileUpload(
            new DiskFileItemFactory(10240,
                    (File)this.req.getSession().getServletContext().getAttribute("javax.servlet.context.tempdir")));
        
        sfu.setHeaderEncoding(this.toEncoding);
        try
        {
            lstFields = sfu.parseRequest(this.req);
            // Capacity is four times the item count, so 5 items give 20 slots.
            hmFields = new HashMap<String, FileItem>(lstFields.size()<<2);
            for(int i=0; i<lstFields.size(); i++)
            {
                FileItem fi = lstFields.get(i);
                hmFields.put(fi.getFieldName(), fi);                
            }         
        }
        catch(Exception ex)
        {
            // On any parse error the collections are left empty, so the parser acts as if no
            // fields were sent.
            System.err.println(ex);
            lstFields = new ArrayList<FileItem>();
            hmFields = new HashMap<String, FileItem>(32);
        }

    }

    public String getParameter(String param)
    {
        FileItem fi = hmFields.get(param);
        String sRet = null;
        
        // File items yield null here; only form fields are decoded, and a value that is blank
        // after trimming also gives null.
        if (fi != null && fi.isFormField())
        {
            try
            {
                sRet = fi.getString(toEncoding).trim();
                // return null if there's zero length string.
                if (sRet.length() == 0) sRet = null;             
            }
            catch(UnsupportedEncodingException ex)
            {
                // With an unsupported charset, sRet stays null.
                System.err.println(ex);
            }
        }
        
        return sRet;
    }

    public FileItem getFileItem(String paramName)
	{
        // Returns form fields as well as file items, whichever came last under that name.
        return hmFields.get(paramName);
    }

    public String[] getParameterNames()
    {
        // Each name appears once, covering both form and file items, in the map's iteration order.
        Set colKeys = hmFields.keySet();
        String[] saRet = new String[hmFields.size()];
        colKeys.toArray(saRet);

        return saRet;
    }

    public String[] getParameterValues(String param)
    {
        ArrayList<String> lstReturn = new ArrayList<String>();
        String sTmp;
        
        for (FileItem curItem : lstFields)
        {
            // Only form fields count; blank values are skipped, and no match gives an empty array,
            // not null.
            if (!curItem.isFormField()) continue;
            if (!param.equals(curItem.getFieldName())) continue;

            try
            {
                sTmp = curItem.getString(toEncoding).trim();
                if (sTmp.length() > 0) lstReturn.add(sTmp);
            }
            catch(UnsupportedEncodingException ex)
            { System.err.println(ex); }
        }
        
        return lstReturn.toArray(new String[lstReturn.size()]);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName()).append("\n");
        sb.append("\ntoEncoding: ").append(toEncoding);

        if (lstFields != null)
        {
            sb.append("\nFields Count:").append(lstFields.size());
            for(FileItem fi : lstFields)
            {
                sb.append("\n\tField Name: ").append(fi.getFieldName());
                sb.append(" Form Field: ").append(fi.isFormField());
                if (fi.isFormField())
                {
                    try
                    {
                        // Shows the untrimmed value, with brackets so surrounding whitespace is
                        // visible.
                        sb.append(" Value: [").append(fi.getString(toEncoding)).append("]");
                    }
                    catch(UnsupportedEncodingException ex)
                    { ex.printStackTrace(System.err); }
                }
            }
        }

        sb.append('\n');

        return sb.toString();
    }

}
