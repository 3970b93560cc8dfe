package com.milator.cdaily.servlet;

import com.MilaTor.util.MimeTypeDB;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.attachments;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Sends the file of an attachment, or its thumbnail, with its MIME type.
 * 
 * URLs: attachments/&lt;attachment_id&gt;/&lt;cal_item_id&gt;/&lt;file name&gt; (or
 * attachments/&lt;attachment_id&gt;/&lt;file name&gt;) for the file,
 * attachments/&lt;attachment_id&gt;/&lt;cal_item_id&gt;/thumbnail.jpg for its thumbnail,
 * and the parameter thumbnail=y for the thumbnail of an image, or the image when it has none.
 * The user must be able to see an event the file is attached to.
 */
@SuppressWarnings("serial")
public class AttachmentDownload extends CalServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		User user = getUser(req, res, true);
		if (user == null)
			return;

		String path = req.getPathInfo();
		String[] parts = (path == null) ? new String[0] : convertURItoArray(path);

		attachments a = null;
		if (parts.length >= 2)
		{
			try
			{
				int id = Integer.parseInt(parts[0]);
				a = new attachments(id);
				if (a.attachment_id != id)
					a = null;
			} catch (NumberFormatException e)
			{	//not an attachment URL
			}
		}
		if (a == null || a.mime_type == null || attachments.URL_MIMETYPE.equals(a.mime_type))
		{
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		if (!a.checkSecurityForAttachment(user))
		{
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		String fileName;
		if (parts.length >= 3 && attachments.THUMBNAIL_NAME.equals(parts[parts.length - 1]))
			fileName = a.getThumbnailRepositoryPath();
		else if ("y".equals(req.getParameter("thumbnail")))
			fileName = a.getImageThumbnailName();
		else
			fileName = a.getRepositoryFileName();

		File f = (fileName == null) ? null : new File(fileName);
		if (f == null || !f.isFile())
		{
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// the file itself has the type it was uploaded with, a thumbnail the type of its extension
		if (fileName.equals(a.getRepositoryFileName()))
			res.setContentType(a.mime_type);
		else
			res.setContentType(MimeTypeDB.getInstance().guessMimeType(f.getName()));
		res.setContentLengthLong(f.length());
		res.setDateHeader("Last-Modified", f.lastModified());

		OutputStream out = res.getOutputStream();
		Files.copy(f.toPath(), out);
		out.close();
	}
}
