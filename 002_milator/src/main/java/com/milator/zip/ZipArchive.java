package com.MilaTor.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files and folders into a zip archive, e.g. to compress a database
 * backup:
 * <PRE>
 *   ZipArchive za = new ZipArchive(new File(backupPath + ".zip"));
 *   za.setComment("Created by ...");
 *   za.setDeleteSourceFiles(true);
 *   za.addEntry(new File(backupPath));
 *   za.finalize();
 * </PRE>
 * An added folder is stored with everything under it. Entry names are
 * relative to the folder holding the added file or folder, with '/' between
 * the parts. finalize() completes the archive and then, if asked to, deletes
 * the files that were added; calling it again does nothing.
 */
public class ZipArchive {
	private final File zipFile;
	private String sComment = null;
	private boolean bDeleteSourceFiles = false;
	private ZipOutputStream zos = null;
	private final List<File> lstSources = new ArrayList<File>();
	private boolean bFinished = false;

	/**
	 * @param zipFile the archive to write; it is replaced if it exists.
	 */
	public ZipArchive(File zipFile) {
		this.zipFile = zipFile;
	}

	/** @param comment the comment stored in the archive */
	public void setComment(String comment) {
		sComment = comment;
		if (zos != null) { zos.setComment(comment); }
	}

	/** @param b true to delete the added files and folders once the archive is complete */
	public void setDeleteSourceFiles(boolean b) {
		bDeleteSourceFiles = b;
	}

	/**
	 * Adds a file, or a folder with everything under it, to the archive.
	 * @param f file or folder to add
	 * @throws IOException if it can't be read or the archive can't be written
	 */
	public void addEntry(File f) throws IOException {
		if (zos == null) {
			zos = new ZipOutputStream(new FileOutputStream(zipFile));
			if (sComment != null) { zos.setComment(sComment); }
		}
		writeEntry(f, f.getName());
		lstSources.add(f);
	}//end-addEntry(File)

	private void writeEntry(File f, String name) throws IOException {
		if (f.isDirectory()) {
			zos.putNextEntry(new ZipEntry(name + '/'));
			zos.closeEntry();
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) { writeEntry(child, name + '/' + child.getName()); }
			}
		}
		else {
			ZipEntry ze = new ZipEntry(name);
			ze.setTime(f.lastModified());
			zos.putNextEntry(ze);
			Files.copy(f.toPath(), zos);
			zos.closeEntry();
		}
	}//end-writeEntry(File, String)

	/**
	 * Completes and closes the archive, then deletes the added files if
	 * setDeleteSourceFiles(true) was called. Does nothing the second time.
	 * @throws UncheckedIOException if the archive can't be completed
	 */
	@Override
	public void finalize() {
		if (bFinished) { return; }
		bFinished = true;
		try {
			if (zos == null) {
				// nothing added: still write an (empty) archive
				zos = new ZipOutputStream(new FileOutputStream(zipFile));
				if (sComment != null) { zos.setComment(sComment); }
			}
			zos.close();
		}
		catch (IOException ioe) { throw new UncheckedIOException("Writing " + zipFile, ioe); }
		if (bDeleteSourceFiles) {
			for (File f : lstSources) { delete(f); }
		}
	}//end-finalize

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) { delete(child); }
		}
		f.delete();
	}//end-delete(File)
}//end-ZipArchive
