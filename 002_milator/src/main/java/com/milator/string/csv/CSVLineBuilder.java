/*
 * Builds one CSV line value by value. Each append call writes its values with a comma before every
 * value except the first. A value is quoted when quoteAlways is set or when it holds a comma, a
 * quote or a line break, and CSVUtils.escapeText doubles any quotes inside it. The bFirst flag
 * records whether anything has been written yet. reset clears the buffer and that flag so one
 * instance can build many lines, and toString(true) returns the line and resets in one step.
 */
package com.MilaTor.string.csv;

import com.MilaTor.string.StringUtil;

public class CSVLineBuilder
{
   private StringBuilder sb;
   private boolean bFirst = true;
   private boolean quoteAlways;

   public CSVLineBuilder(boolean quoteAlways)
   {
      this.sb = new StringBuilder(256);
      this.quoteAlways = quoteAlways;
   };

   public CSVLineBuilder append(String... sValues)
   {
      for( String sValue : sValues )
      {
         if( bFirst )
         {
            bFirst = false;
         }
         else
         {
            sb.append(',');
         };

         // An empty value writes nothing, or "" when quoteAlways is set, so the comma still holds
         // its column.
         if( StringUtil.isEmpty(sValue) )
         {
            if( quoteAlways )
            {
               sb.append("\"\"");
            };
         }
         else
         {
            boolean bMultiLine = (sValue.indexOf('\n') >= 0) || (sValue.indexOf('\r') >= 0);
            boolean bEscape = ((quoteAlways || bMultiLine) || (sValue.indexOf(',') >= 0)) || (sValue.indexOf('"') >= 0);

            if( bEscape )
               sb.append('"');

            // Carriage returns are removed, so "a\r\nb" is written inside quotes as "a\nb".
            if( bMultiLine )
               sValue = sValue.replaceAll("\\r", "");

            // The value is trimmed before escaping, so leading and trailing spaces are lost: ` x"y
            // ` becomes "x""y".
            CSVUtils.escapeText(sValue.trim(), sb);

            if( bEscape )
               sb.append('"');
         };
      };

      return this;
   };

   public CSVLineBuilder reset()
   {
      sb.setLength(0);
      bFirst = true;
      return this;
   };

   public boolean hasContent()
   {
      // True once any value has been appended, even an empty one that wrote no characters.
      return( !bFirst );
   };

   public String toString(boolean bReset)
   {
      String s = sb.toString();

      if( bReset )
         reset();

      return s;
   };

   @Override
   public String toString()
   {
      return toString(false);
   };
};
