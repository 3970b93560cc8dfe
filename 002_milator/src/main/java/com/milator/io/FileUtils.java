package com.MilaTor.io;

import com.MilaTor.string.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * This class contains a bunch of static methods related to handling files or that would normally be seen within the java.io
 * package. This is sort of where we stuff stuff that doesn't belong anywhere else.
 */
public class FileUtils
	{
	private FileUtils()
		{
		}
	
	/**
	 * Checks to see if the indicated directory is writable Does that by actually trying to create a file in the directory. If an exception occurs, the directory returns false.
	 * 
	 * @param s
	 *            Path to test.
	 * @return True if the directory appears to be writable.
	 */
	public static boolean isPathWritable(String s)
		{
		if(s == null)
			throw (new IllegalArgumentException());
		
		return (isPathWritable(new File(s)));
		}
	
	/**
	 * Checks to see if the indicated directory is writable Does that by actually trying to create a file in the directory. If an exception occurs from the operation, then false is returned. The
	 * IOException is ignored.
	 * 
	 * @param f
	 *            Directory to test for writability.
	 * @return True if the directory appears to be writeable.
	 */
	public static boolean isPathWritable(File f)
		{
		boolean bResult=false;
		
		if(f==null)
			throw(new IllegalArgumentException());
	
		if(!f.isDirectory())
			throw(new IllegalArgumentException("Argument not a directory!"));
		
		try
			{
			File fTest=File.createTempFile("TmpTest", "TMP", f);
			fTest.delete(); // Not interested in keeping this temp file around.
			bResult=true;
			}
		catch(IOException IOEx)
			{	/* empty catch */}
	
		return (bResult);
		}
	
	/**
	 * Appends a path separator to the indicated path.
	 * This method only uses File.separator to determine the separator.  It does not consult the filesystem.
	 * It is possible to supply a complete sham of a path and still work with it.
	 * @param path
	 *            Path to append a separator character too.
	 * @return The path with a separator character appended to it. If the indicated path was null or 0 bytes long, a lone separator is returned.
	 */
	public static String addFileSeparator(String path)
		{
		if(path == null || path.length() == 0)
			path = File.separator;
		else
			if(!path.endsWith(File.separator))
				path += File.separator;
	
		return (path);
		}
	

	/**
	 * Extracts the file extension from the filename of the indicated File.
	 * Extensions are defined as the portion of the file following the last dot.  
	 * 
	 * @param sFName Filename to use.  Anything from the last question-mark on is stripped off before the extension is determined.
	 * @return The file extension, null if there is none.  No, attempt is made to "normalize" the case at all.  An empty file name or one with no dot always returns null. 
	 */
	public static String getFileExtension(String sFName) 
		{
		if(StringUtil.isEmpty(sFName))
			return(null);
		
		if(sFName.indexOf('?')>0)
			sFName=sFName.substring(0,sFName.lastIndexOf('?'));  // Strip off query- and/or hash-portions.
		
		int iPos=sFName.lastIndexOf('.');
		
		if(iPos<0)
			return(null);  // No extension
		
		if(iPos>=0)
			sFName=sFName.substring(iPos+1);
		
		if(sFName.indexOf('/')>=0 || sFName.indexOf('\\')>=0)
			return(null);  // The dot was in a directory name.
		
		return(sFName);
		}

	/**
	 * Computes a hash for the indicated file.
	 * This function uses MessageDigest and StringUtil.convertToHex() to create a hex-encoded hash for the indicated file using the specified algorithm.
	 * 
	 * @param fInput File to compute a hash for, file must exist.
	 * @param algorithm Optional message digest algorithm to use, defaults to SHA-256.
	 * @return String representation of the hash.
	 * @throws IOException
	 */
	public static String getFileHash(File fInput,String... algorithm) throws IOException, NoSuchAlgorithmException
		{
		String md="SHA-256";
		
		if(algorithm.length==1)
			md=algorithm[0];
		
		FileInputStream fis=new FileInputStream(fInput);
		MessageDigest md5=MessageDigest.getInstance(md);
		byte [] data=new byte[2048];
		int iDataRead;
		
		while((iDataRead=fis.read(data))>0)
			md5.update(data,0,iDataRead);
		
		fis.close();
		return(StringUtil.convertToHex(md5.digest()).toLowerCase(Locale.US));
		}

	/**
	 * This method emulates the UNIX tool "touch".
	 * If the file exists, it's time stamp is updated to the current system time.
	 * If the file does not exist, then it is created.
	 * 
	 * @param f Filename to touch.  No regard is given to parent directories -- they must already exist.
	 * @return True if it was modified or created, false if an error occurred.  A false return may not be fatal.
	 */
	public static boolean touch(File f)
		{
		if(!f.exists())
			try
				{
				FileOutputStream fos=new FileOutputStream(f);
				fos.close();
				}
			catch(IOException ioex)
				{
				System.err.println("com.MilaTor.io.FileUtils.touch(\""+f.getAbsolutePath()+"\") - "+ioex.toString());
				return(false);
				}
		
		return(f.setLastModified(System.currentTimeMillis()));
		}
	}
