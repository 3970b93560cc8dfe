package com.milator.cdaily.business;

import com.MilaTor.av.VirusScanException;
import com.MilaTor.av.VirusScanner;
import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.io.FileUtils;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.MilaTor.numeric.IntegerKeyObject;
import com.MilaTor.string.StringUtil;
import com.MilaTor.string.util;
import com.MilaTor.util.CollectionsUtil;
import com.milator.cdaily.support.WebApp;
import com.milator.graphics.ImageHelper;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;

public class attachments extends WebBizObj implements IntegerKeyObject
{
    private static final String PDF_MIMETYPE = "application/pdf";
    public static final String THUMBNAIL_MIMEYTPE = "image/jpeg";
    public static final String THUMBNAIL_NAME = "thumbnail.jpg";
    public static final String THUMBNAIL_PROPERTY = "ThumbnailImage";
    /** this is the extension for the file added to the repository */
    public static final String ATTACH_EXTENSION = ".upl";
    private static final String METADATA_EXTENSION = ".MetaData";
    public static final String URL_MIMETYPE = "text/url";

    public int attachment_id;

    public int file_size;

    public String mime_type;

    public String file_name;

    public String def_description;

    public String md5sum;

    public Timestamp date_uploaded;

    private static final boolean bKeyIsAutoIncrement = true;

    private static final String cRecSource = "attachments";

    private static ResultSetMetaData rsmd;

    private static final String[] aKeys =
    { "attachment_id" };

    static
    {
        rsmd = readMetaData(attachments.class,
                cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }
    public attachments()
    {
        super();
    }

    public attachments(ResultSet rs)
    {
        super(rs);
    }
    /**
     * Returns a String with the complete (local) path to the repository file
     * based on the Attachment_ID, and the default extension (.upl).
     * <p>
     * This does not mean that a file exists at this location.
     *
     * @return
     */
    public String getRepositoryFileName()
    {
        return getRepositoryFileName(ATTACH_EXTENSION);
    }

    /**
     * Gets the full path of the attachment repository folder.
     * <p>
     * This has a trailing separator because this is used in
     * {@link #getRepositoryFileName(String)} and {@link #getThumbnailRepositoryPath()}
     * @return
     */
    private String getRepositoryPath()
    {
        String tempDir=null;

        ServletContext ctx=WebApp.getServletContext();
        if(ctx != null) {
            File temp=(File) ctx.getAttribute(ServletContext.TEMPDIR);
            if(temp!=null) {
                tempDir=temp.getAbsolutePath();
            }
        }
        String repositoryPath = WebApp.getProperty("AttachmentDirectory",tempDir==null?"":tempDir);
        if ( !repositoryPath.endsWith(File.separator))
        {
            repositoryPath += File.separator;
        }

        return repositoryPath;
    }
    /**
     * Gets the Thumbnail filename based on the MetaData Properties.
     * Returns null if no thumbnail is found.
     *
     * @return The name of the thumbnail file or null if no thumbnail found.
     */
    public String getThumbnailName()
    {
        Properties p=this.getMetaData(false);
        return p.getProperty(THUMBNAIL_PROPERTY);
    }
    /**
     * Gets the Thumbnail filename based on the MetaData Properties.
     * Returns null if no thumbnail is found.
     *
     * @return The complete path to the thumbnail file or null if no thumbnail found.
     */
    public String getThumbnailRepositoryPath()
    {
        String thumbName=getThumbnailName();
        return thumbName == null ? null : getRepositoryPath()+thumbName;
    }

    public int getKey()
    {
        return this.attachment_id;
    }

    public String toString()
    {
        return file_name;
    }

    /**
     * Returns a String with the complete (local) path to the repository file
     * based on the Attachment_ID, and the provided extension.
     * <p>
     * If the extension passed is null, "*.upl" is assumed.
     * <p>
     * This does not mean that a file exists at this location.
     *
     * @return
     */
    public String getRepositoryFileName(String extension)
    {
        extension=extension==null?ATTACH_EXTENSION:extension;
        return getRepositoryPath() +
                Integer.toString(attachment_id) + extension;
    }
    /**
     * This determines if this attachment is an image, either by a mime type
     * starting with "image/" or by an image file extension.
     *
     * Based on this, we can decide how to handle the "link" for the
     * attachment. If it is an image, we want to put it "inline", otherwise just
     * put a link to it.
     *
     * @return true if this is an image, otherwise false
     */
    public boolean isImage()
    {
        if (mime_type.startsWith("image/"))
        {
            return true;
        }
        String comp_name = file_name.toLowerCase();
        if (comp_name.endsWith(".jpg") || comp_name.endsWith(".gif")
                || comp_name.endsWith(".png") || comp_name.endsWith(".jpeg"))
        {
            return true;
        }
        return false;
    }
    /**
     * This looks for a meta data file (same name as the base file),
     * with a ".MetaData" Extension, and loads it.
     *
     * If this file is not found and saveFileIfNotFound is true, the meta data
     * is generated for images and PDF files and, if not empty, saved.
     *
     * @return the meta data properties, empty if none are available.
     */
    public Properties getMetaData(boolean saveFileIfNotFound)
    {
        File metaDataFile = new File(getRepositoryFileName(METADATA_EXTENSION));
        Properties props = new Properties();
        if (metaDataFile.exists())
        {
            try (InputStream in = Files.newInputStream(metaDataFile.toPath()))
            {

                props.load(in);
            }
            catch (IOException e)
            {
                WebApp.log("Getting MetaData", e);
            }
        }
        else
        {
            // create one and save it.
            if (saveFileIfNotFound)
            {
                if (isImage())
                {
                    getImageMetaData(props);
                }
                else
                {
                    if (isPDF())
                    {
                        getPDFMetaData(props);
                    }
                }
                if (!props.isEmpty())
                {
                    try (OutputStream mf = Files
                            .newOutputStream(metaDataFile.toPath()))
                    {
                        props.store(mf, this.getClass().getName() + ".getMetaData()");
                    }
                    catch (IOException e)
                    {
                        WebApp.log("Saving Metadata Properties", e);
                    }
                }
            }
        }
        return props;
    }
    /**
     * mime type= ("application/pdf".equals(mime_type)
     * @return
     */
    private boolean isPDF()
    {
        return "application/pdf".equals(mime_type);
    }
    private void getPDFMetaData(Properties props)
    {
        String sRepositoryFile = getRepositoryFileName();
        String sFile = sRepositoryFile.substring(0, sRepositoryFile.lastIndexOf('.')) + "_";

        // this first picture is saved in the name of the file + "_0" + extension
        String stThumbnailTemplate = sFile+0+"." + "jpg";

        File fol = new File(sRepositoryFile);
        File thumbnail = new File(stThumbnailTemplate);

        ImageHelper ih = new ImageHelper();
        ih.setUserAgent("Mozilla/5.0 (compatible; connectDaily 5.0.1; http://www.vendor.example/)");
        try
        {
            BufferedImage thumb = ih.getPDFThumbnail(fol, new File[] { thumbnail });
            if(thumb==null) {
                WebApp.log("Error getting PDFThumbnail() for Attachment ID: "+this.attachment_id
                        +" File: "+fol.getAbsolutePath());
            } else {
                props.setProperty(THUMBNAIL_PROPERTY,thumbnail.getName());
                int height= thumb.getHeight();
                int width= thumb.getWidth();
                if(height>0 && width>0) {
                    props.setProperty("height", Integer.toString(height));
                    props.setProperty("width", Integer.toString(width));
                }

                thumb.flush();
            }

        }
        catch (IOException e)
        {
            WebApp.log("gettingThumbnail()",e);
        }
    }
    /**
     * gets the default thumbnail, and height/width parameters for Image Getters
     * returning.
     *
     * @param props
     */
    private void getImageMetaData(Properties props)
    {
        // if it is an image, find the height width
        File repositoryFolder = new File(getRepositoryPath());
        String sExtension=null;
        if(file_name.lastIndexOf('.') > 0 ) {
            sExtension=file_name.substring(file_name.lastIndexOf('.'));
        }
        File tmp = null;
        try
        {
            String stFileName = null;
            if (URL_MIMETYPE.equals(mime_type))
            {
                stFileName = this.file_name;
            }
            else
            {
                tmp = File.createTempFile("TempImage", sExtension,repositoryFolder);
                // we have to pump the file back out to the temp directory so we
                // can read it.
                byte[] buffer = new byte[8192];
                int numread;
                try (OutputStream o = Files.newOutputStream(tmp.toPath());)
                {
                    try (InputStream in = getFileStream();)
                    {
                        while ((numread = in.read(buffer, 0, buffer.length)) > 0)
                        {
                            o.write(buffer, 0, numread);
                        }
                    }
                }
                stFileName = tmp.getAbsolutePath();

            }
            // find out what size the file is.
            ImageHelper ih = new ImageHelper();
            ih.setUserAgent("Mozilla/5.0 (compatible; connectDaily 5.0.1; http://www.vendor.example/)");
            Dimension dim = ih.getImageDimensions(stFileName);
            if (tmp != null)
            {
                tmp.delete();
            }
            if (dim != null)
            {
                props.setProperty("width", Integer.toString((int) dim.getWidth()));
                props.setProperty("height", Integer.toString((int) dim.getHeight()));

                createImageThumbnail(props,450);
            }
        }
        catch (java.io.FileNotFoundException e)
        {
            // this is ok.
        }
        catch (IOException e)
        {
            WebApp.log("Creating MetaData", e);
        }
    }
    /**
     * returns a height/width value to be used in the html image tag for width/height
     * with the appropriate quotes.
     *
     * @param sb the StringBuffer to append the values to
     * @param sizeLargerThan if the image size is larger than this value, it is
     * "re-scaled" but not resized. This only adjusts the height and width parameters.
     * To make this change permanent, you must call createImageThumbnail().
     *
     * @return the StringBuffer passed in.
     */
    public StringBuffer getHeightWidth(StringBuffer sb, int sizeLargerThan)
    {
        Dimension thumbSize = null;
        Properties props = getMetaData(true);
        if (props != null && !props.isEmpty())
        {
            thumbSize = new Dimension(Integer.parseInt(props.getProperty("width")),
                    Integer.parseInt(props.getProperty("height")));
            ImageHelper ih = new ImageHelper();
            thumbSize = ih.scaleImage(thumbSize, sizeLargerThan, true);
        }
        else
        {
            return sb;
        }
        sb.append(" width=\"").append((int) thumbSize.getWidth())
                .append("\" height=\"").append((int) thumbSize.getHeight())
                .append('"');
        return sb;
    }
    public StringBuffer getThumbHeightWidth(StringBuffer sb, int sizeLargerThan)
    {
        Dimension thumbSize = null;
        Properties props = getMetaData(true);
        if (props != null && !props.isEmpty())
        {
            thumbSize = new Dimension(Integer.parseInt(props.getProperty("width")),
                    Integer.parseInt(props.getProperty("height")));
            // if the image is "Larger than", then get the Thumbnail size so that
            // we can reference it in the html
            if (thumbSize.width > sizeLargerThan)
            {
                if (props.containsKey(THUMBNAIL_PROPERTY))
                {
                    thumbSize = new Dimension(Integer.parseInt(
                            props.getProperty(THUMBNAIL_PROPERTY + ".width")),
                            Integer.parseInt(
                                    props.getProperty(THUMBNAIL_PROPERTY + ".height")));

                }
                else if (!props.containsKey(THUMBNAIL_PROPERTY + ".Attempted"))
                {
                    // don't bother "attempting" it twice.
                    thumbSize = createImageThumbnail(props,sizeLargerThan);
                }
            }
        }
        else
        {
            return sb;
        }
        sb.append(" width=\"").append((int) thumbSize.getWidth())
                .append("\" height=\"").append((int) thumbSize.getHeight())
                .append('"');
        return sb;
    }
    /**
     *
     * This is similar to the getHeightWidth() method. It will return the
     * existing thumbnail image (if one exists).
     *
     * @return the complete path\name of the thumbnail image, or the repository
     * file name if no thumbnail exists.
     */
    public String getImageThumbnailName()
    {
        Properties props = getMetaData(false);
        if(props.containsKey(THUMBNAIL_PROPERTY))
        {
            return getRepositoryPath()+props.getProperty(THUMBNAIL_PROPERTY);
        }
        return getRepositoryFileName();
    }

    protected Dimension createImageThumbnail(Properties props, int... min)
    {
        int sizeLargerThan = min.length==1 ? min[0]:450;

        Dimension thumbSize = null;
        String stThumbName = Integer.toString(attachment_id) + "_thumbnail"
                + "." + FileUtils
                .getFileExtension(this.file_name.toLowerCase(Locale.ENGLISH));

        ImageHelper ih = new ImageHelper();

        props.put(THUMBNAIL_PROPERTY + ".Attempted", "y");
        thumbSize = new Dimension(Integer.parseInt(props.getProperty("width")),
                Integer.parseInt(props.getProperty("height")));
        if (thumbSize.width > sizeLargerThan)
        {
            // create the thumbnail, and save the metaData for further usage.
            // otherwise you will probably spend the time all over again.
            try
            {
                File f = new File(getRepositoryPath() + stThumbName);
                thumbSize = ih.scaleImage(thumbSize, sizeLargerThan,
                        true);
                f = ih.saveThumbnailImage(this.getRepositoryFileName(), f,
                        thumbSize.height, thumbSize.width);
                Dimension thumbDimension = ih.getImageDimensions(f.getAbsolutePath());
                if (thumbDimension != null)
                {
                    thumbSize = thumbDimension;
                    props.setProperty(THUMBNAIL_PROPERTY + ".width",
                            Integer.toString(thumbSize.width));
                    props.setProperty(THUMBNAIL_PROPERTY + ".height",
                            Integer.toString(thumbSize.height));
                    props.setProperty(THUMBNAIL_PROPERTY, stThumbName);
                }

            }
            catch (Exception e)
            {
                WebApp.log("Creating Thumbnail", e);
            }
        }

        try (OutputStream fos = Files
                .newOutputStream(Paths.get(getRepositoryFileName(".MetaData"))))
        {
            // write our thumbnail info as well.
            props.store(fos, this.getClass().getName() + ".createImageThumbnail()");
        }
        catch (IOException e)
        {

            WebApp.log("Saving MetaData", e);
        }
        return thumbSize;
    }
    /*
     * This gets a FileInputStream. It is the responsibility of the calling
     * servlet to "close" the stream.
     */
    public InputStream getFileStream() throws FileNotFoundException
    {
        File realFile = new File(getRepositoryFileName());
        if (!realFile.exists())
        {
            throw new FileNotFoundException(realFile.getAbsolutePath());
        }
        InputStream ret =null;
        try {
            ret = Files.newInputStream(realFile.toPath());
        } catch (IOException e) {
            // null is returned if the stream can't be opened
        }
        return ret;
    }
    /**
     * This writes the input stream to disk at default location.
     * If the file is found to be a duplicate, a DuplicateFileException is thrown.
     * If the file has a virus, an IOException wrapping a VirusScanException is thrown.
     *
     * @param fileIn
     * @throws IOException
     * @throws FileNotFoundException
     * @throws DuplicateFileException
     */
    public void writeFile(InputStream fileIn) throws IOException,
            FileNotFoundException, DuplicateFileException, NoSuchAlgorithmException
    {
        byte[] buf = new byte[8192];
        OutputStream o = Files.newOutputStream(Paths.get(getRepositoryFileName()));
        int readlen, totalread = 0;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        while ((readlen = fileIn.read(buf)) > 0)
        {
            totalread += readlen;
            md5.update(buf, 0, readlen);
            o.write(buf, 0, readlen);
        }
        o.close();
        this.file_size = totalread;
        // file_size, md5sum are filled in.
        this.date_uploaded = new Timestamp(System.currentTimeMillis());
        this.md5sum = util.toHexString(md5.digest());
        // clean up the Metadata if it existed
        File f = new File(this.getRepositoryFileName(METADATA_EXTENSION));
        if (f.exists())
        {
            f.delete();
        }

        // now do the duplicate search.
        Vector v = checkForDuplicates(this);
        if (v != null && !v.isEmpty())
        {
            throw new DuplicateFileException((attachments) v.elementAt(0));
        }
        else
        {
            // the attachment is ok. So now check with the AV and throw an
            // exception if bad.
            VirusScanner avScanner = WebApp.getVirusScanner();
            if (avScanner.scan(this.getRepositoryFileName()))
            {
                f = new File(this.getRepositoryFileName());
                String sAVReport = avScanner.getScannerReport();
                if (StringUtil.isEmpty(sAVReport))
                {
                    sAVReport = "Virus Scanner " + avScanner.getClass().getName()
                            + " returned error but no report!" + " FileName="
                            + f.getAbsolutePath() + " Mime Type: " + this.mime_type
                            + " Size: " + f.length();
                }
                f.delete();
                VirusScanException vse = new VirusScanException(sAVReport);
                throw new IOException(sAVReport, vse);
            }
        }

        // since the attachment is ok and we already have the file,
        // generate the meta data for PDFs now.
        if (isPDF())
        {
            getMetaData(true);
        }
    }
    public void delete() throws SQLException, IOException
    {
        File theRealFile = new File(this.getRepositoryFileName());
        if(theRealFile.exists()) {
            if (!theRealFile.delete()) { // file not deleted.
                throw new IOException("Error deleting file: " + theRealFile.getName());
            }
        }
        // if it is a PDF, delete the thumbnail.
        if (PDF_MIMETYPE.equals(this.mime_type)) {
            String stThumbname = getThumbnailRepositoryPath();
            if (stThumbname != null) {
                File thumb = new File(stThumbname);
                if (thumb.exists()) {
                    if(!thumb.delete()) {
                        WebApp.log("Error deleting thumbnail file: " + thumb.getAbsolutePath());
                    }
                }
            }
        }
        File metaData = new File(this.getRepositoryFileName(METADATA_EXTENSION));
        if (metaData.exists()) {
            if(!metaData.delete()) {
                WebApp.log("Error deleting MetaData for file "+ metaData.getName());
            }
        }
        // all references must be deleted before the attachment record.
        calitemattachments.deleteReferences(this.attachment_id);
        delete(this.attachment_id);
    }
    /**
     *
     * @param bRec Only fills in the file_size,md5sum which are used to match.
     * @return vector of dupes
     */
    public static Vector checkForDuplicates(attachments bRec)
    {
        String clause = "file_size=" + Integer.toString(bRec.file_size)
                + " AND md5sum=?" + " AND attachment_id<>"
                + Integer.toString(bRec.attachment_id);
        return getForCriteria(attachments.class, cRecSource, clause, "attachment_id",
                new Object[]
                        { bRec.md5sum });
    }
    /**
     * This creates a Report for attachments that no longer exist in the
     * repository, then deletes the records (only if deleteMissing is true).
     * It also creates the Meta Data for existing images and PDF files.
     * <p>
     * Then, if deleteMissing is true, it runs {@link attachments#purgeUnreferencedItems()}.
     * You get both reports in one.
     * <p>
     *
     * @param deleteMissing if true, only then will it delete the missing references.
     * @return
     */
    public static String validateAttachments(boolean deleteMissing) {
        if(WebApp.getServletContext()==null) {
            return "Skipping attachment validation because context is null.";
        }
        List<attachments> attachments = getItems(); // get with no where clause
        StringBuilder report = new StringBuilder(1024);
        File f = null;
        for (attachments attachment : attachments) {
            // we don't reference links, just keep going.
            if (attachment.mime_type.equalsIgnoreCase(URL_MIMETYPE)) {
                continue;
            }
            f = new File(attachment.getRepositoryFileName());
            try {
                if (!f.exists()) {
                    report.append("Deleting attachment ID:" + attachment.attachment_id+ " because file ")
                            .append( f.getAbsolutePath() ).append( " does not exist!\n");
                    if (deleteMissing) {
                        attachment.delete();
                    }
                } else {
                    // just get the meta data for documents that may need it.
                    attachment.getMetaData(true);
                }
            } catch (SQLException e) {
                WebApp.log("validating attachments.", e);
            } catch (IOException e) {
                WebApp.log("validating attachments", e);
            }
        }

        if (deleteMissing) {
            String str = "";
            try {
                str = purgeUnreferencedItems();
                report.append(str);
            } catch (SQLException e) {
                // the purge report is left out
            }
        }

        return report.toString();
    }
    /**
     * This runs {@link attachments#delete()} on any attachment records that are
     * not referenced by calitems. It stops at the first failure.
     *
     * @return a report of how many were purged.
     * @throws SQLException
     */
    public static String purgeUnreferencedItems() throws SQLException
    {
        MHdbConn myConn = getDBConn();
        // now see about referenced records that have no master.
        String str = "select attachments.attachment_id,count(CIA.cal_item_id) "
                + "from attachments left outer join calitemattachments CIA "
                + "ON CIA.attachment_id=attachments.attachment_id "
                + "group by attachments.attachment_id "
                + "having count(cal_item_id)=0";
        SQLException sqlE = null;
        int ctDone = 0;
        try
        {
            Statement stmt = myConn.cn.createStatement();
            ResultSet rs = stmt.executeQuery(str);
            while (rs.next())
            {
                new attachments(rs.getInt("attachment_id")).delete();
                ctDone++;
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException e)
        { // generic report here
            WebApp.log("attachments.purgeUnreferencedItems", e);
            sqlE = e;
        }
        catch (SecurityException e)
        {
            WebApp.log("purging attachments", e);
        }
        catch (IOException e)
        {
            WebApp.log("This should happen!", e);
        }
        finally
        {
            if (myConn != null)
            {
                myConn.freeConnection();
            }
        }
        if (sqlE != null)
        {
            throw sqlE;
        }
        return ctDone + " unreferenced attachments were purged.";
    }
    public attachments(int attachment_id)
    {
        super(cRecSource, "attachment_id=" + attachment_id);
    }
    /**
     * Retrieves the attachment database records on calitems in calendars
     * the user can view.
     * <p>
     * The security access is granted based on the calendar_id's
     * where token=tok_View. No restrictions on owner, etc.
     * <p>
     * A null mimeType or fileName parameter is not used as a filter.
     *
     * @param calendar_id not used if &lt=0.
     * @param mimeType can be null
     * @param fileName can be null
     * @param userID the user we're logging in with.
     * @return the actual results
     */
    public static Vector searchForFiles(int calendar_id, String mimeType,
                                        String fileName, int userID)
    {
        // build the "where clause" based on the parameters passed in
        // fill in the preparedParams[] at the same time.
        StringBuffer clause = new StringBuffer(512);
        int psCtr = 1;
        if (fileName != null)
        {
            psCtr++;
        }
        if (mimeType != null)
        {
            psCtr++;
        }
        Object[] preparedParams = new Object[psCtr];
        psCtr = 0;

        if (fileName != null)
        {
            clause.append("file_Name like ? AND ");
            preparedParams[psCtr++] = fileName;
        }
        if (mimeType != null)
        {
            clause.append("mime_type=? AND ");
            preparedParams[psCtr++] = mimeType;
        }
        preparedParams[psCtr] = "tok_View";

        clause.append(
                "attachment_id in (select distinct attachment_id from calitemattachments CIA "
                        +
                        "inner join calitem CI on CI.cal_item_id=CIA.cal_item_id where ");
        if (calendar_id > 0)
        {
            clause.append("CI.calendar_id=").append(calendar_id).append(" AND ");
        }
        clause.append("CI.calendar_id in ");
        clause.append("(select secured_obj_id from vObjectUsers where user_id=")
                .append(userID).append(" and ");
        clause.append(" secured_obj_type=").append(32768)
                .append(" and token=?").append("))");

        return getForCriteria(attachments.class, cRecSource, clause.toString(),
                "mime_type,file_name", preparedParams);
    }

    /**
     * This method checks to see if the attachment is either orphaned,
     * or if it can find a record for it in a calitem that the user can "see",
     * ie token_view. Users that are not enabled only see approved calitems.
     *     @param user the active or Mock/anon user
     *     @return true if the user has access OR the attachment is orphaned
     */
    public boolean checkSecurityForAttachment(User user) {
        StringBuffer clause = new StringBuffer(512);
        clause.append("attachment_id=").append(this.attachment_id).append(" AND");
        clause.append(" attachment_id in (select distinct attachment_id from calitemattachments CIA "
                + "inner join calitem CI on CI.cal_item_id=CIA.cal_item_id where ");
        if ( !user.isEnabled()) {
            clause.append("CI.approved=").append(1).append(" AND ");
        }
        clause.append("CI.calendar_id in ");
        clause.append("(select secured_obj_id from vObjectUsers where user_id=")
                .append(user.user_id).append(" and ")
                .append(" secured_obj_type=").append(32768)
                .append(" and token=? ").append("))");

        List attachments = getForCriteria(attachments.class,cRecSource,
                clause.toString(),null,new Object[] {"tok_View"});
        boolean access_OK = attachments.size()==1;
        // there is a record for the user
        if (!access_OK) {
            access_OK = calitemattachments.getItemsForAttachment(this.attachment_id).isEmpty();
        }
        // it is not access OK and there are no references to it in calitemattachments,
        // then let it through
        return access_OK;
    }
    @Override
    public boolean update() throws SQLException
    {
        if (this.date_uploaded == null)
        {
            this.date_uploaded = new Timestamp(System.currentTimeMillis());
        }
        return super.update();
    }
    public static Vector getItems()
    {
        return getForCriteria(attachments.class, cRecSource, null, "attachment_id",
                null);
    }
    public static Map<Integer,attachments> getItemsInSet(Set<Integer> idSet) {
        if (idSet.isEmpty()) {
            return Collections.emptyMap();
        }
        StringBuilder where = new StringBuilder(8*idSet.size());
        where.append("attachment_id in (");
        Iterator<Integer> itr = idSet.iterator();
        while (itr.hasNext()) {
            where.append(itr.next().toString()).append(',');
        }
        where.setLength(where.length() - 1);
        where.append(')');

        return CollectionsUtil.collectionToMap( listForCriteria(attachments.class,cRecSource,where.toString(),null,null));
    }
    public static int delete(int attachID) throws SQLException
    {
        return deleteForCriteria(attachments.class, cRecSource, "attachment_id = " + attachID,
                null);
    }
    public String getRecSource()
    {
        return cRecSource;
    }
    public ResultSetMetaData getMetaData()
    {
        return rsmd;
    }
    public String[] getKeys()
    {
        return aKeys;
    }
    public boolean isKeyAutoIncrement()
    {
        return bKeyIsAutoIncrement;
    }
    public boolean updateOnInsDestination()
    {
        return true;
    }
    public static class DuplicateFileException extends Exception
    {
        private final attachments dupe;
        public DuplicateFileException(attachments attach)
        {
            this.dupe = attach;
        }
        public attachments getDuplicate()
        {
            return this.dupe;
        }
    }
}
