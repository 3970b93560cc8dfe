package com.MilaTor.string;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility to parse strings
 */

public class util {
   //////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////
   // Static Functions and Data 
   /////////////////////////////////////////////////////////////////////
   //////////////////////////////////////////////////////////////////////
   private static final char[] aHexChars = { '0', '1', '2', '3',
                                             '4', '5', '6', '7',
                                             '8', '9', 'A', 'B',
                                             'C', 'D', 'E', 'F' };

   ////////////////////////////////////////////////////////////
   // toHexString()
   // Convert a byte array to a readable hex string.
   ////////////////////////////////////////////////////////////
   public static final String toHexString(byte [] aBytes)
   {
      //////////////////////////////////////////////////////////
      // Allocate 2 chars for each byte..
      //////////////////////////////////////////////////////////
      StringBuffer aBuf = new StringBuffer(aBytes.length << 1);
      for (int i=0;i<aBytes.length;++i)
      {
         //////////////////////////////////////////////////////////
         // The "0xF" keeps only the low nibble, so the sign
         // extension of the byte doesn't matter.
         //////////////////////////////////////////////////////////
         aBuf.append(aHexChars[(aBytes[i] >> 4) & 0xF])
             .append(aHexChars[aBytes[i] & 0xF]);
      };

      return aBuf.toString();
   };
 
   ////////////////////////////////////////////////////////////
   // toByteArray( String )
   // Parse a string to a byte array.
   ////////////////////////////////////////////////////////////
   public static final byte[] toByteArray(String aString)
   {
      //////////////////////////////////////////////////////
      // If it's odd, add a zero.
      //////////////////////////////////////////////////////
      if(aString.length() % 2 == 1)
         aString = "0" + aString;

      //////////////////////////////////////////////////////
      // Resolved Byte Array..
      //////////////////////////////////////////////////////
      byte[] aResult = new byte[aString.length() >> 1];
      int    iPos = 0;
      byte   iv   = 0;

      for(int i=0; i<aString.length();++i)
      {
         char c = aString.charAt(i);

         iv*=16;

         if(c>='0' && c<='9')        // 0 - 9
            iv |= (c - '0');
         else if(c>='A' && c<='F')   // A - F
            iv |= (10 + (c - 'A'));
         else                        // a - f
            iv |= (10 + (c - 'a'));

         if(i % 2 == 1)
         {
            aResult[iPos++] = iv;
            iv = 0;
         };
      };

      return (aResult);
   };

   //////////////////////////////////////////////////////////////////////
   // Private Constructor
   //////////////////////////////////////////////////////////////////////
   private util()
   {
   };

   ////////////////////////////////////////////////////////////
   // crackLine( String, String[] )
   // Break a line into multiple columns.. each column must be
   // separated by whitespace.
   ////////////////////////////////////////////////////////////
   public static int crackLine(String aLine, String []aDestination)
   {
      int iPos = 0;
      StringBuffer aBuf = new StringBuffer(32);

      ////////////////////////////////////////////////////////////
      // Clear the destination of the column data, so unused
      // entries are null.
      ////////////////////////////////////////////////////////////
      if(aDestination != null) {
         for(int i = 0, icount = aDestination.length; i < icount; ++i)
            aDestination[i] = null;
      } else {
         throw new IllegalArgumentException("aDestination cannot be null!");
      };

      if(aLine != null) {
         aLine += " ";

         for(int i = 0, icount = aLine.length(); i < icount; ++i) {
            char c = aLine.charAt(i);

            if(Character.isWhitespace(c) == true) {
               if(aBuf.length() > 0) {
                  aDestination[iPos++] = aBuf.toString();
                  aBuf.setLength(0);
               };
            } else {
               aBuf.append(c);
            };

            ////////////////////////////////////////////////////////////
            // Get out when the destination is full.
            ////////////////////////////////////////////////////////////
            if(iPos == aDestination.length)
               break;
         };
      }; 

      return iPos;
   };

   public static final String decodeICalText(String s)
   {
      MHBuffer b = new MHBuffer(s);
      b.replace("\\;", ";")
       .replace("\\N", "\n")
       .replace("\\n", "\n")
       .replace("\\t", "\t")
       .replace("\\:", ":")
       .replace("\\,", ",")
       .replace("=0D", "")
       .replace("=0A", "\n")
       .replace("\\\\", "\\");
      return b.toString();
   };

   ////////////////////////////////////////////////////////////
   // crackLine( String, char, String[] )
   // Break a line into multiple columns. For CSV use like this:
   // crackLine(sLine, ',', asColumnContent );
   ////////////////////////////////////////////////////////////
   public static int crackLine(String aLine, char cDelim, String []aDestination)
   {
      int iPos = 0;
      StringBuffer aBuf = new StringBuffer(32);

      ////////////////////////////////////////////////////////////
      // Clear the destination of the column data, so unused
      // entries are null.
      ////////////////////////////////////////////////////////////
      if(aDestination != null) {
         for(int i = 0, icount = aDestination.length; i < icount; ++i)
            aDestination[i] = null;
      } else {
         throw new IllegalArgumentException("aDestination cannot be null!");
      };

      if(aLine != null) {
         aLine += cDelim;

         for(int i = 0, icount = aLine.length(); i < icount; ++i) {
            char c = aLine.charAt(i);

            if(cDelim == c) {
               if(aBuf.length() > 0) {
                  aDestination[iPos++] = aBuf.toString();
                  aBuf.setLength(0);
               };
            } else {
               aBuf.append(c);
            };

            ////////////////////////////////////////////////////////////
            // Get out when the destination is full.
            ////////////////////////////////////////////////////////////
            if(iPos == aDestination.length)
               break;
         };
      }; 

      return iPos;
   };

   public static String wrapText(String src, int f, String sNL)
   {
      if( src == null )
         return( null );

      StringBuilder aBuf = new StringBuilder(src.length()+512);

      int iBreakChar = 0;
      int iBreakPos = -1;
      int iPos = 0;
      int iCount = 0;
      int iLen = sNL.length();
      int iReducedBreak = (3 * f) >> 2;

      int iSrcLen = src.length();
      for( int iChCount = 0; iChCount < iSrcLen; ++iChCount )
      {
         char ch = src.charAt(iChCount);
         aBuf.append(ch);
         ++iPos;

         if(Character.isWhitespace(ch)==true)
         {
            ////////////////////////////////////////////////////////
            // Specialized to handle unbreakable text at the end of
            // a line, ie. coordinates. Will only break the line if
            // it occurs after the 75% point.
            ////////////////////////////////////////////////////////
            if( ch == '\n' || ch == '\r' )
            {
               iPos = 0;
               iBreakPos = -1;
            }
            else
            {
               iBreakPos = iPos;
               iBreakChar = iChCount;
            };
         };

         if(iPos > f)
         {
            if((Character.isWhitespace(ch)==false)&&(iBreakPos>=iReducedBreak))
            {
               aBuf.insert(iBreakChar+1+iCount, sNL);
               iPos = iChCount - iBreakChar;
            }
            else
            {
               aBuf.append(sNL);
               iPos = 0;
            };

            iBreakPos = -1;
            iCount+=iLen;
         };
      };

      return( aBuf.toString() );
   };

   public static void main(String[] args) throws IOException
   {
      InputStream in = new FileInputStream( args[0] );
      byte a[] = new byte[16384];
      int iCount = in.read(a);

      String sText = new String(a,0,iCount);

      System.out.println(wrapText(sText, 70, "\n"));
   };

};
