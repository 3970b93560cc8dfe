package com.MilaTor.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads a file, omitting the comments.  Works with C/C++ //... and multi-line /*...*\/ comments.
 * Comments isn't omitted if it is inside a string (", not apostrophe).
 */
public class CommentRemovingReader extends InputStreamReader
{


	private int bufChars;
	private char [] buffer;
	private boolean inComment;
	private boolean inQuote;
	
	private char lastChar=0;
	private char commentChar=0;  
	private boolean eof;

	/** Lowest number we will allocate as a buffer size, see getBuffer() */
	private static final int MIN_BUFFER_SIZE=512;

	/**
	 * Constructor.  Charset is set to "UTF-8" format, which is compatible
	 * with normal US 7-bit ASCII.
	 * 
	 * @param stream
	 */
	public CommentRemovingReader(InputStream stream)
		{
		super(stream,Charset.forName("UTF-8"));
		}

	/**
	 * Constructor
	 * 
	 * @param stream Stream to consume.
	 * @param charsetName Name of the character set to use.
	 * @throws UnsupportedEncodingException if the character set is not supported.
	 */
	public CommentRemovingReader(InputStream stream,String charsetName) throws UnsupportedEncodingException
		{
		super(stream,charsetName);
		}

	/**
	 * This method gets the internal buffer, initializing it if needed.
	 * 
	 * The buffer will only grow, never shrink, assuming it is re-allocated.
	 * 
	 * @param newSize Size that we want, if this is smaller than the current buffer, nothing is done.
	 * @return The buffer.
	 */
	private char [] getBuffer(int newSize)
		{
		if(newSize<MIN_BUFFER_SIZE)
			newSize=MIN_BUFFER_SIZE;

		if(buffer==null)
			{
			buffer=new char[newSize];
			bufChars=0; // We always start with the buffer flushes.
			}
		else
			{
			if(buffer.length<newSize)
				{
				char [] temp=buffer;
				buffer=new char[newSize];
				if(bufChars>0)
					System.arraycopy(temp, 0, buffer, 0,bufChars);
				}
			}

		return(buffer);
		}

	/**
	 * Removes comments and copies non-comment characters from the internal buffer into the supplied buffer.
	 * 
	 * @param dest Destination buffer.
	 * @param offset Offset in the buffer to store the result at.
	 * @param max Maximum number of characters to transfer.
	 * @return Number of characters transfered.  0 for none, >0 for transfered.
	 */
	private int copyNonCommentChars(char [] dest,int offset,int max)
		{
		int x;
		int iCount=0;
		int iConsumed=0;
		if(bufChars==0)
			return(iCount);  // Internal buffer is empty.  Go away.
		
		char [] buf=getBuffer(0);
		
		char c;

		for(x=0;x < bufChars && iCount < max;x++)
			{

			c=buf[x];

			if(inComment)
				{
				if(c=='\n' && commentChar=='/')
					{
					dest[offset++]=c; // Have the newline copied, it may be part of some text.
					iCount++;
					inComment=false;
					// We leave lastChar pointing to \n
					}
				else
					if(c=='/' && commentChar=='*' && lastChar=='*')
						{
						// Comment done
						inComment=false;
						// Don't set lastChar here, it gets set at the bottom of the loop.
						}
					//else, we eat the chars
				}
			else // not in comment
				{
				boolean bIsCommentStart=(c=='/' && x+1<bufChars && (buf[x+1]=='*' || buf[x+1]=='/')); // type of comment
				if(!inQuote && bIsCommentStart)
					{
					// Consume the '/' and the comment type char together.
					commentChar=buf[++x];
					c=commentChar;
					iConsumed++;
					inComment=true;
					}
				else if(!inQuote && c=='/' && x+1>=bufChars && !eof)
					break;  // Keep the '/' until the next char is known.
				else
					{
					iCount++;
					dest[offset++]=c;
					
					if(c=='"')
						inQuote=!inQuote;
					}
				}
			
			lastChar=c;
			iConsumed++;
			}
		
		// If we have flushed the buffer completely, skip the discard-read-characters eating code.
		if(iConsumed==buf.length)
			{
			bufChars=0;  // don't allow re-use.
			}
		else
			{
			bufChars-=iConsumed;  // Update bufChars.
			System.arraycopy(buf,iConsumed,buf,0,bufChars);
			}

		return(iCount); 
		}
	
	/**
	 * Fills the supplied buffer from the stream associated with the superclass.
	 * 
	 * @param buffer
	 * @param offset
	 * @return true if buffer was filled, false if not.
	 */
	private boolean fillBuffer(char [] buffer,int offset) throws IOException
		{
		int iBytes;
		
		iBytes=super.read(buffer, offset, buffer.length-offset);
		
		if(iBytes>0)
			bufChars=iBytes+offset;
		if(iBytes<0)
			eof=true;

		return(iBytes>0);
		}

	/**
	 * Gets a single character.  This method overrides the base Reader method to be more efficient.
	 * 
	 * @return The character, or -1 if EOF.
	 */
	@Override
	public int read() throws IOException
		{
		char [] c=new char[1];
		if(read(c,0,c.length)==c.length)
			return(c[0]);
		else
			return(-1);
		}

	/**
	 * Reads a bunch of characters.
	 * 
	 * @param cbuf The buffer to store the characters in to.
	 * @param off Offset in cbuf to store chars at.
	 * @param len Number of characters to read max.
	 * @return Number of characters read, or -1 if EOF.
	 */
	@Override
	public int read(char[] cbuf,int off,int len) throws IOException
		{
		// Safety check
		if(off+len>cbuf.length)
			throw(new IllegalStateException("read(cbuf.length="+cbuf.length+",offset="+off+",length="+len+") (offset+length)>cbuf.length!"));
		
		char [] temp=getBuffer((cbuf.length<MIN_BUFFER_SIZE) ? MIN_BUFFER_SIZE : cbuf.length*2);
		int iCountChars=0;

		do
			{
			int iCount=copyNonCommentChars(cbuf,off,len-iCountChars);
			iCountChars+=iCount;
			off+=iCount;
			} while(iCountChars<len && (fillBuffer(temp,bufChars) || (eof && bufChars>0)));

		if(iCountChars==0 && len>0)
			return(-1);  // Nothing left in the stream.

		return(iCountChars);

		}

	@Override
	public boolean ready() throws IOException
		{
		return(bufChars>0 || super.ready());
		}

	/**
	 * Reads all the characters from the file that is set up in the constructor.
	 *
	 *The completely assembled string is returned.
	 */
	public String readAll() throws IOException
		{
		StringBuilder sb=new StringBuilder(1024);
		int iItem;
		char [] buf=new char[512];
		
		while((iItem=read(buf,0,buf.length))>0)
			{
			sb.append(buf, 0, iItem);
			}
		
		return(sb.toString());
		}


	/**
	 * This main method acts as a test mechanism for the class.
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String [] args) throws IOException
	{
		for(String s:args)
			{
			CommentRemovingReader crr=new CommentRemovingReader(new FileInputStream(s));
			System.out.println(crr.readAll());
			}
		}
}
