/*
 * Receives a multipart image upload, stores it under a random name in the thumbnail directory,
 * virus-scans it, reads its dimensions and replies with a JSON object inside a textarea element.
 * Once the upload part is found, an IOException in any later step is logged and reported as an
 * "error" field, so success and failure share one JSON shape. esc escapes the name, type and error
 * text placed in JSON strings.
 */
package com.milator.cdaily.servlet;

import com.MilaTor.av.VirusScanner;
import com.MilaTor.io.StreamUtils;
import com.MilaTor.servlet.FileUploadParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;
import com.milator.graphics.ImageHelper;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * FilePicker Servlet Responds back with a JSON formatted message that describes
 * the image uploaded.
 */
public class ImageUploader extends CalServlet {

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        throw new IllegalStateException();
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        final User u = getUser(req, resp, false);
        if (u == null) {
            return;
        }

        final File tFile = WebApp.getThumbDirectory();
        final Logger lg = new Logger(u, null, req);
        // Without a thumbnail directory the request is logged and refused with 403.
        if (tFile == null) {
            lg.logBoth("Image Upload Path: " + tFile
                    + " does not exist or is not writable.");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        final StringBuilder sb = new StringBuilder(256);
        final FileUploadParser p = new FileUploadParser(req, "UTF-8");
        final FileItem fi = p.getFileItem("uploadedfile");
        // With no "uploadedfile" part, the method returns without writing a body.
        if (fi == null) {
            return;
        }
        final ImageHelper ih = new ImageHelper();
        ih.setUserAgent("Mozilla/5.0 (compatible; connectDaily 5.0.1; http://www.vendor.example/)");
        String filename = fi.getName();
        final String ext = ih.getExtension(filename);
        String fileext = ext;
        // Strips a client-side Windows path, so "C:\pics\a.png" becomes "a.png". The extension was
        // taken from the full name beforehand.
        if (filename.indexOf('\\') >= 0) {
            filename = filename.substring(filename.lastIndexOf('\\') + 1);
        }
        // When a dot follows the first character, only the text after the first dot is kept, so
        // "tar.gz" becomes "gz".
        if (fileext != null && fileext.indexOf('.') > 0) {
            fileext = fileext.substring(fileext.indexOf('.') + 1);
        }
        // Opens the JSON object; either the success fields or the error field is appended before
        // the closing brace.
        sb.append("<textarea>{ \"name\" : \"" + esc(filename) + "\", \"type\" : \"").append(esc(fileext))
                .append('"');
        try {
            // The MIME type comes from the container's mapping of the file name, not from the
            // file's contents.
            final String mt = getServletContext().getMimeType(filename);
            if (mt == null || !mt.startsWith("image/")) {
                throw new IOException("ImageUploader does not handle mime-type: "
                        + mt + " for file: " + filename
                        + ". Only mime-types of image/* are supported.");
            }
            final File newFile = ih.getRandomImageFile(tFile, ext);

            // If the file can't be opened, delete any existing one and try once more.
            FileOutputStream fos = null;
            // If the first open fails, an existing file is deleted and the open is tried once
            // more; a second failure reaches the catch as an IOException.
            try {
                fos = new FileOutputStream(newFile);
            } catch (IOException e) {
                if (newFile.exists()) {
                    newFile.delete();
                }
            }
            if (fos == null) {
                fos = new FileOutputStream(newFile);
            }

            final InputStream is = fi.getInputStream();
            StreamUtils.copyStream(is, fos);
            fos.close();
            is.close();
            //
            // Now do virus scan
            //
            final VirusScanner vs = WebApp.getVirusScanner();
            // A true scan result deletes the stored file and makes the scanner's report the error
            // text.
            if (vs.scan(newFile)) {
                newFile.delete();
                throw new IOException(vs.getScannerReport());
            }
            //
            // Now return success message
            //
            final Dimension d = ih.getImageDimensions(newFile.getAbsolutePath());
            // A file whose dimensions cannot be read is deleted and reported as an error.
            if (d == null) {
                newFile.delete();
                throw new IOException("ImageHelper.getImageDimensions("
                        + filename + " (" + newFile.getAbsolutePath()
                        + ")) returned null. Mime-Type=" + mt);
            }
            // The leading character of the thumbnail path is dropped, so "/t/" with file "ab.png"
            // yields "t/ab.png".
            final String thumbPath = WebApp.getThumbPath();
            sb.append(", \"file\" : \"")
                    .append(thumbPath.substring(1))
                    .append(newFile.getName())
                    .append("\", \"height\" : ")
                    .append(d.getHeight())
                    .append(" , \"width\" : ")
                    .append(d.getWidth())
                    .append(", \"size\" : ")
                    .append(newFile.length());
        } catch (final IOException ie) {
            // Logs the failure and appends an error field holding the escaped name and exception
            // text.
            lg.logBoth("ImageUploader.html - Uploading File :" + filename, ie);
            sb.append(", \"error\" : \"Error Uploading File: ")
                    .append(esc(filename)).append("  ").append(esc(ie.toString())).append('"');
        }
        sb.append(" }</textarea>");
        setNoCache(resp);
        setContentType(resp);
        final PrintWriter out = getPrintWriter(resp);
        out.println(sb.toString());
        out.close();
    }

    /**
     * Escapes text for use inside a JSON string placed within an HTML textarea.
     */
    private static String esc(String s) {
        // Returns null for null, and StringBuilder then writes "null" into the JSON.
        if (s == null) {
            return null;
        }
        final StringBuilder b = new StringBuilder(s.length() + 16);
        for (final char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
