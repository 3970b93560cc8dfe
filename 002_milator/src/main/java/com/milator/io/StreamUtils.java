package com.MilaTor.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * This class contains a bunch of static methods related to handling input and output streams.
 * This is a seperate class from FileUtils (which can also handle streams), because there's really nothing in this class
 * that relates to using the filesystem.
 */
public class StreamUtils
	{
	private StreamUtils()
		{
		}
	
	
	/**
	 * Copies an InputStream to an OutputStream.
	 * 
	 * @param in Source stream
	 * @param out Destination stream.
	 * @return Number of bytes written to out.
	 * @throws IOException
	 */
	public static long copyStream(InputStream in,OutputStream out) throws IOException
	{
		long lCopied = 0;
		byte[] b = new byte[8192];
		int iReadLength = 0;

		// Read and then write
		while((iReadLength=in.read(b, 0, b.length))>0) 
		{
			out.write(b, 0, iReadLength);
			lCopied += iReadLength;
		}
		
		return lCopied;
	}
	
	/**
	 * Reads an input stream and returns it's contents as a string using the UTF-8 character encoding.
	 * 
	 * @param in Stream to process.
	 * @return String payload of the stream.
	 * @throws IOException
	 */
	public static String streamToString(InputStream in) throws IOException
		{
		return(streamToString(in, "UTF-8"));
		}
	
	
	/**
	 * Reads an input stream and returns it's contents as a string.  The stream is treated as a hunk 
	 * of characters as defined by the supplied character encoding.
	 * 
	 * @param in Stream to process.
	 * @param charset Charset to process the stream with, pass "" or null to use UTF-8.
	 * @return String payload of the stream.
	 * @throws IOException
	 */
	public static String streamToString(InputStream in,String charset) throws IOException
		{
		char [] buf=new char[2048];
		
		if(charset==null || charset.length()==0)
			charset="UTF-8";
		
		InputStreamReader isr=new InputStreamReader(in,charset);
		int iReadLen;
		StringBuilder st=new StringBuilder(4096);
		
		while((iReadLen=isr.read(buf))>0)
			st.append(buf, 0, iReadLen);
		
		isr.close();
		
		return(st.toString());
		}
	
	public static void close(Closeable stream)
		{
	
		if(stream != null)
			{
			if(stream instanceof Flushable)
				{
				try
					{
					((Flushable) stream).flush();
					}
				
				catch(IOException ioex)
					{ /* Fall through! */}
				}
	
			try
				{
				stream.close();
				}
			catch(IOException ioex)
				{ /* Fall through! */}
	
			}
	
		}

	
	
	}
