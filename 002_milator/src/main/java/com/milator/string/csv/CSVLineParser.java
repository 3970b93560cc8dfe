/*
 * Parses CSV text into string columns, one record at a time. addLine takes one physical line, and
 * a quoted field that spans lines keeps the parser's state open until a later addLine closes the
 * quote. getColumns reads the finished record, and reset must run before the next record starts.
 * parseStream drives this loop over a whole stream, and main prints the columns of a file's first
 * line.
 */
package com.MilaTor.string.csv;

import com.MilaTor.string.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVLineParser
{
   /**
    * True while an odd number of quotes has been seen in the current field, so commas and line
    * ends are kept as field text.
    */
   private boolean bInQuote;
   private StringBuilder sbField;
   private char cLast; 
   /**
    * Quotes counted in the current field; it is zeroed at each unquoted comma, and its parity sets
    * bInQuote.
    */
   private int iQuoteCount;

   /**
    * Completed field strings of the current record, in column order.
    */
   private List lstResult;

   public CSVLineParser()
   {
      reset();
   };

   public boolean getInQuote()
   {
      return( bInQuote );
   };

   public void reset()
   {
      bInQuote = false;
      sbField = new StringBuilder();
      lstResult = new ArrayList();
      cLast = 0;
      iQuoteCount = 0;
   };

   public int getColumnCount()
   {
      return( lstResult.size() );
   };

   public String[] getColumns()
   {
      // A record cut off inside quotes is incomplete, so reading it throws instead of returning a
      // partial set of columns.
      if( bInQuote==true )
         throw new IllegalStateException("Attempt to read columns when partial line of data read. bInQuote=true");

      String []a = new String[lstResult.size()];
      lstResult.toArray(a);
      return( a );
   };

   public void addLine(String s)
   {
      char []chars = s.toCharArray();
      for( int i = 0; i < chars.length; ++i )
      {
         char ch = chars[i];
         switch( ch )
         {
            case '"' :
               ++iQuoteCount;
               bInQuote = (iQuoteCount % 2 == 1);

               // A quote that reopens the field right after a closing quote is an escaped quote:
               // for "a""b" the count goes 1,2,3,4, and the third quote, which follows the second,
               // is appended, giving a"b.
               if( (iQuoteCount % 2 == 1) && (cLast == '"') )
                  sbField.append(ch);
               break;

            case ',' :
               if( bInQuote )
               {
                  sbField.append(ch); // Just add to field.
                  break;
               };

               // An unquoted comma ends the field; an empty buffer gives an empty column, and a
               // value with whitespace at either end is trimmed.
               if( sbField.length() == 0 )
                  lstResult.add("");
               else
               {
                  if(  Character.isWhitespace(sbField.charAt(0)) ||
                       Character.isWhitespace(sbField.charAt(sbField.length()-1))
                     )
                     lstResult.add(sbField.toString().trim());
                  else
                     lstResult.add(sbField.toString());

                  sbField = new StringBuilder();
               };
               iQuoteCount = 0;
               break;

            default :
               sbField.append(ch);
               break;
         };

         cLast = ch;
      };

      // A line that ends inside quotes keeps the field open and adds CRLF for the line break, so
      // the next addLine continues the same field; a trailing comma, as in a, gives a final empty
      // column.
      if( bInQuote )
         sbField.append("\r\n");
      else if( sbField.length() > 0 )
      {
         if(  Character.isWhitespace(sbField.charAt(0)) ||
              Character.isWhitespace(sbField.charAt(sbField.length()-1))
            )
            lstResult.add(sbField.toString().trim());
         else
            lstResult.add(sbField.toString());
      }
      else if( cLast == ',' )
         lstResult.add("");
   };

   ////////////////////////////////////////////////////////////////
   // parseStream( InputStream )
   // Parse CSV content from an input stream.
   ////////////////////////////////////////////////////////////////
   public static String[][] parseStream(InputStream in, String sStreamEncoding) throws IOException
   {
      CSVLineParser parser = new CSVLineParser();
      List lstResult = new ArrayList();

      // A null encoding falls back to UTF-8.
      if( sStreamEncoding == null )
         sStreamEncoding = "UTF-8";

      BufferedReader reader = new BufferedReader(new InputStreamReader(in,sStreamEncoding));
      String sLine = reader.readLine();
      while( sLine != null )
      {
         // Handle Empty Lines...
         if( StringUtil.isEmpty(sLine) && !parser.getInQuote() )
         {
            // A blank line outside quotes becomes a zero-length row; inside quotes it goes to
            // addLine and adds a line break to the open field.
            lstResult.add(new String[0]);
         }
         else
         {
            parser.addLine(sLine);
            // The record is complete only once the quote is closed; otherwise the next line is
            // read into the same parser.
            if( (parser.getInQuote()) == false )
            {
               lstResult.add(parser.getColumns());
               parser.reset();
            };
         };

         sLine = reader.readLine();      
      };

      // Build Output Array
      String [][]aOut = new String[lstResult.size()][];
      for( int i = 0; i < lstResult.size(); ++i )
      {
         aOut[i] = (String[])lstResult.get(i);
      };

      reader.close();

      return( aOut );
   };

   ////////////////////////////////////////////////////////////
   // main( String[] )
   ////////////////////////////////////////////////////////////
   public static void main(String[] args) throws IOException
   {
      CSVLineParser p = new CSVLineParser();

      InputStream in = new FileInputStream(args[0]);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
      // Only the first line is parsed, so a quoted field spanning lines leaves bInQuote set and
      // getColumns throws.
      p.addLine(reader.readLine());
      String[] a = p.getColumns();

      for( int i = 0; i < a.length; ++i )
         System.out.println("Column " + i + " = " + a[i]);
   };
};
