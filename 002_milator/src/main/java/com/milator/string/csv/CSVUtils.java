/*
 * Static helpers that double every double-quote character in a text, for use inside quoted CSV
 * values. The overloads append to a StringBuilder or a StringBuffer and return it. The helpers
 * never add the surrounding quotes; callers such as CSVLineBuilder write those.
 */
package com.MilaTor.string.csv;

public class CSVUtils
{
   private CSVUtils()
   {
   };

   public static String escapeText(String sText)
   {
      // Convenience form that escapes into a new builder and returns the escaped string.
      return CSVUtils.escapeText(sText, new StringBuilder()).toString();
   };

   public static StringBuffer escapeText(String sText, StringBuffer sb)
   {
      // Null text appends nothing and returns the buffer unchanged.
      if( sText != null )
      {
         // Text without quotes is appended in one call instead of character by character.
         if( sText.indexOf('"') < 0 )
            sb.append(sText);
         else
            for( int i = 0; i < sText.length(); ++i )
            {
               char c = sText.charAt(i);
               if( c=='"' )
                  sb.append('"');

               sb.append(c);
            };
      };

      return( sb );
   };

   public static StringBuilder escapeText(String sText, StringBuilder sb)
   {
      if( sText != null )
      {
         if( sText.indexOf('"') < 0 )
            sb.append(sText);
         else
            for( int i = 0; i < sText.length(); ++i )
            {
               char c = sText.charAt(i);
               // Each quote is written twice: abc" def becomes abc"" def.
               if( c=='"' )
                  sb.append('"');

               sb.append(c);
            };
      };

      return( sb );
   };

   /**
    * Test Code..
    */
   public static void main(String []args)
   {
      // Sample inputs printed next to their escaped forms.
      String sTest[] = { "abc def",
                         "abc\" def",
                         "http://www.sample.example/",
                         "'Single Quoted Text'" };
      for( int i = 0; i < sTest.length; ++i )
         System.out.println("[" + sTest[i] + "] escaped = [" + CSVUtils.escapeText(sTest[i]) + "]");
   };

};
