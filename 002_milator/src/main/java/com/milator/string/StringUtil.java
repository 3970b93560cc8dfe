package com.MilaTor.string;

import com.MilaTor.htmlparser.TextRenderingVisitor;
import com.MilaTor.json.JSONUtil;

import difflib.DiffRow;
import difflib.DiffRowGenerator;
import difflib.DiffUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Parser;
import org.htmlparser.util.ParserException;

public class StringUtil {
	
	private StringUtil() { }
	
	/**
	 * Check for empty or null input string.
	 * 
	 * @return true IF line is null or zero length or if string is only whitespace
	 */
	static public boolean isEmpty(String line) {
		if (line != null) {
			char [] theLine = line.toCharArray();
			
			int len = line.length();
			for (int i = 0; i < len; i++) { 
				if (!Character.isWhitespace(theLine[i]))
				return false; // we found a non-empty character!
			}
		}
		
		/*
		 *  line is null
		 *  line is zero length
		 *  line is all whitespace
		 */
		return true;
	}
	
	static public boolean isEmpty(StringBuffer line) {
		if (line != null && line.length() > 0) {
			char [] theLine = new char[line.length()];
			line.getChars(0, theLine.length, theLine, 0);
			
			for (char c : theLine) {
				if (!Character.isWhitespace(c))
					return false;
			}			
		}
		return true;
	}

	/**
	 * Turn the char into Hex, zero padded to 2 digits for 8 bit or 4 digits for 16 bit conversion. 
	 */
	private static void convertToHex(char c, StringBuffer sb, int conversion) {
		int pad = conversion == 8 ? 2:4;
		String hex = Integer.toHexString(c);
		pad -= hex.length();
		for(int j = 0; j < pad; j++) {
			sb.append('0');
		}
		sb.append(hex);
	}
	
	/**
	 * Converts each byte to a hex string (without zero padding) and concatenates 
	 * the strings together. 
	 */
	static public String convertToHex(byte[] data){
	    StringBuilder buf = new StringBuilder(data.length * 2);
	    for (int i = 0; i < data.length; i++) {
	        int halfbyte = (data[i] & 0xFF);
	        
	        buf.append(Integer.toHexString(halfbyte));
	    }
	    
	    return buf.toString();
	}
	
	/**
	 * Provide a hex dump of the string.
	 */
	static public String [] hexDumpData(int charSize, String inputString, int bytesPerLine) {
		return hexDumpData(charSize, inputString.toCharArray(), bytesPerLine);
	}

	/**
	 * Creates a formatted Hex Dump Of the Data. 
	 */
	static public String [] hexDumpData(int charSize, char [] data, int bytesPerLine) {
		ArrayList<String> result = new ArrayList<String> (64);
		
		if (charSize == 8 || charSize == 16) {
			int countPerLine = charSize/4; // how many characters get output per word.
			int bufferMax = bytesPerLine * (countPerLine + 2);
	
			StringBuffer hexOut = null;
			StringBuffer textOut= null;
			
			int addressLength = data.length >= 0x010000 ? 8:4; // always use at least 4 digits, use 8 if > 65535
			
			for (int i = 0; i < data.length; i++) {
				if (i % bytesPerLine == 0) { // spit the line and create a new buffer.
					if (hexOut != null) {
						hexOut.append("   ").append(textOut.toString());
						result.add(hexOut.toString());
					}
					hexOut = new StringBuffer(bufferMax);
					
					String addressString = Integer.toHexString(i);
					int pad = addressLength - addressString.length();
					for (int j = 0; j < pad; j++)
						hexOut.append('0');
					hexOut.append(addressString).append("-");
					
					textOut = new StringBuffer(bytesPerLine);
				}
				char c = data[i];
				convertToHex(c, hexOut, charSize);
				hexOut.append(' ');
				if (c <= 32) // really anything <= 128 but we're going for std ASCII, not extended				
					textOut.append('.');
				else
					textOut.append(c);
			}
			if (hexOut != null) {
				if (hexOut.length() > 0) {
					while (hexOut.length() < (bytesPerLine * (countPerLine + 1)) + addressLength + 1)
						hexOut.append(' ');						
					
					hexOut.append("   ").append(textOut.toString());
					result.add(hexOut.toString());
				}
			}
		}
		else throw new IllegalArgumentException ("Charsize must be 8 or 16!");
		
		String [] s = new String [result.size()];
		result.toArray(s);
		return s;
	}
	
	/**
	 * Left Pad. 
	 */
	static public final String padl(String sInput, int nLen, char cPadChar) {
		StringBuilder sb = new StringBuilder(Math.max(nLen, sInput == null ?0:sInput.length()));
		
		if (sInput != null && sInput.length() > 0)
			sb.append(sInput);
		
		nLen -= sb.length();
		
		if (nLen > 0) {
			StringBuilder padString = new StringBuilder(nLen);
			
			for (int i = 0; i < nLen; i++) {
				padString.append(cPadChar);
			}
			
			sb.insert(0, padString.toString());
		}
		
		return sb.toString();
	}

	/**
	 * Right Pad. 
	 */
	static public final String padr(String sInput, int nLen, char cPadChar) {
		StringBuilder sb = new StringBuilder(Math.max(nLen, sInput == null ?0:sInput.length()));
		
		if (sInput != null && sInput.length() > 0)
			sb.append(sInput);
		
		for (int i = sb.length(); i < nLen; i++)
			sb.append(cPadChar);
		
		return sb.toString();
	}

	/**
	 * Crack A String. 
	 */
	static public List<String> crackString(String sInput, String sDelimiters) {
		StringTokenizer st = new StringTokenizer(sInput, sDelimiters);
		List<String> ret =  new ArrayList<String> (st.countTokens()+1);
		while (st.hasMoreTokens()) {
			ret.add(st.nextToken());
		}
		
		return ret;		
	}
	
	/**
	 * Crack a string consisting of numeric integers into an int [] array. Non numeric characters and other
	 * numeric values are simply ignored. <br /><br />
	 * 
	 * The values are put into a sorted order and NO duplication checking is performed. 
	 * <br /><br />
	 * If the string is null or if there are no numeric values found - a zero length array is returned. 
	 * 
	 * @return A sorted array of integer values
	 */
	static public int [] crackIntList(String sInput) {
		ArrayList<Integer> aval = new ArrayList<Integer>();
		
		if (sInput == null)
			return new int [0];
		
		char [] cArray = sInput.toCharArray();
		
		int val = 0;
		int readValues = 0;
		int sign = 1;
		
		for (char c : cArray) {
			if (c >= '0' && c <= '9') { 
				readValues++;
				val = val * 10 + (c-'0');
			}
			else {
				if (c == '-')
					sign = -1;
				else {
					if (readValues > 0) {
						aval.add(val * sign);
						val = 0;
						readValues = 0;
						sign = 1;
					}
				}
			}
		}		
		
		if (readValues > 0) {
			aval.add(new Integer(val * sign));
		}

		int [] ret = new int[aval.size()];
		
		for (int i = 0; i < aval.size(); i++)
			ret[i] = aval.get(i);
		
		if (ret.length > 1)
			Arrays.sort(ret);

		return ret;		
	}
	
	/**
	 * Clean up Entity Coded strings that were not wrapped when they originated
	 * and wrap them to embed them in text. 
	 * 
	 * Leaving them unwrapped can be convenient when creating strings in a data
	 * structure that is always going to be displayed as a table in HTML. 
	 */
	static public String entityDecode(String sEmbed) {
		String sText = sEmbed;

		if (sEmbed != null) {
			Pattern pat = Pattern.compile("&#x([0-9a-fA-F]+);");
			Matcher mat = pat.matcher(sText);			

			while (mat.find()) {
				String numberWithEntity = mat.group(0); // the entire match.
				
				System.out.println(numberWithEntity);
				
				String number = mat.group(1);		
	            int digit = Integer.parseInt(number, 16);

				sText = (new MHBuffer(sText)).replace(numberWithEntity, "" + (char)digit).toString();
					
				mat = pat.matcher(sText);			
			}
		}
		return sText;
	}

	/**
	 * Remove any invisible control characters in the supplied text, not font effects but
	 * anything not visible and by extension, anything that wouldn't cause a display cell
	 * to grow larger than expected. 
	 */
	static public String cleanControlChars(String sInput) {
		if (sInput != null && sInput.length() > 0) {
			
			boolean bChange = false;
			
			// Check for control characters
			for (int j = 0; j < sInput.length(); j++) {
				char c = sInput.charAt(j);
				if (c < ' ' && c != '\t' && c != '\n' && c != '\r') {
					bChange = true;
					break;
				}
			}

			if (bChange) {
				StringBuilder sb = new StringBuilder(sInput.length());
			
				for (int j = 0; j < sInput.length(); j++) {
					char c = sInput.charAt(j);
					// keep tabs, newlines and cr
					if (c >= ' ' || c == '\t' || c == '\n' || c == '\r')
						sb.append(c);
				}

				// We managed to replace something. 
				sInput = sb.toString();
			}
		}
		return sInput;
	}
	
	/**
	 * Parse incoming String into lines. 
	 * 
	 * @return null for invalid/empty String or String[] containing at least one entry
	 */
	static public String [] parseLines(String sInput) {
		if (sInput ==null)
			return null;
		
		sInput = sInput.trim();
		if (sInput.length()==0)
			return null;
		
		String [] aLines = sInput.split("[\n\r]");
		List<String> aList = new ArrayList<String>();
		
		for (int i = 0; i < aLines.length; i++) {
			String sLine = aLines[i].trim();
			if (sLine.length() > 0)
				aList.add(sLine);
		}
		if (aList.size()==0)
			return null;
		
		return aList.toArray(new String [aList.size()]);
	}
	
	/**
	 * Crack track incoming string using whitespace as delimiters. 
	 * 
	 * @param sInput - The incoming text.
	 * @param bDontSort - optional parameter, IF=true then the array is NOT sorted; otherwise it is sorted upon completion.
	 */
	static public String [] crackOnWS(String sInput, boolean...bDontSort) {
		if (isEmpty(sInput))
			return new String[0];
		
		String [] aParts = sInput.split("\\s");
		
		List <String> alParts = new ArrayList<String> (aParts.length);
		for (String s : aParts) {
			s = s.trim();
			if (s.length() > 0)
				alParts.add(s);
		}		
		
		aParts = alParts.toArray(new String [alParts.size()]);
		if (aParts.length > 1 && (bDontSort.length == 0 || !bDontSort[0]))
			Arrays.sort(aParts);
		
		return aParts;
	}
	
	/**
	 * <p>Simple HTML element attribute parser. Easier than instantiating parse tools. 
	 * <code>
	 * Sample (one sample):<br />
	 * EXPECTED Results: 
	 *     NoSuchAttr=null
	 * 	   SRC=[/a quoted value.jpg]
	 *     Height=[16]
	 *     Width=[32]
	 *     ID=[IDTheTagID]
	 * <pre>
	 * sampleHTML4 = &quot;&lt;IMG SRC=\&quot;/a quoted value.jpg\&quot; HEIGHT=16 Width=\&quot;32\&quot; ID=IDTheTagID&gt;&quot;;
	 * </pre>
	 * </code>
	 * 
	 * @param sHTMLElement - the full HTML &lt;thisElement .... attr1=value1 attr2=value2 ... /&gt;
	 * @param sAttribute - the attribute we're looking for. attribute is not found == null result. 
	 * @return text between &quot; or whitespace that follows the tag and delimited by a double &quot; if present.
	 */
	static public String getHTMLAttributeValue(String sHTMLElement, String sAttribute) {
		int nAttrPos = sHTMLElement.indexOf(sAttribute); // find your way to the attribute in the HTML Element String representation
		
		nAttrPos = findPos (sHTMLElement, sAttribute);
		if (nAttrPos < 0)
			return null;

		StringBuilder sb = new StringBuilder (64);
		
		nAttrPos += sAttribute.length() + 1;
		boolean bQ = false;
		
		// found the attribute
		if (sHTMLElement.charAt(nAttrPos) == '"') { // attribute value might be quoted.
			bQ = true; // come back and check for this.
			nAttrPos++; // move pointer past the quote
		}
		
		final int len = sHTMLElement.length();		
		for (int n = nAttrPos; n < len; n++) {
			char c = sHTMLElement.charAt(n);
			
			if (Character.isWhitespace(c)) {
				if (bQ)
					sb.append(c);
				else
					break;
			}
			else if (c == '"' && bQ)  // and if the attribute is quoted.
				break;
			else if (c == '>' && !bQ)
				break;
			else
				sb.append(c);
		}		

		return sb.length() == 0 ? null:sb.toString();
	}
	
	/**
	 * Search helper function to find the position of the attribute.
	 * 
	 * @return -1 if not found or zero+ if found
	 */
	static private int findPos(String sHTMLElement, String sAttribute) {
		final String orgHTML = sHTMLElement.toLowerCase(Locale.ENGLISH);
		final String lookFor = sAttribute.toLowerCase(Locale.ENGLISH) + "=";
		int st;
		int ret = 0;
		
		do {
			st = orgHTML.indexOf(lookFor, ret);
			if (st > 0) {
				ret = st;
				if (Character.isWhitespace(orgHTML.charAt(st-1)))
					return st;
			}
			else
				return -1;
			
			ret = st + lookFor.length() + 1;
		} while (st > 0);
		
		return -1;
	}
	
    /**
	 * The input string is converted according to the
	 * application/x-www-form-urlencoded MIME format. The only change is that
	 * spaces are replaced with %20, not '+'. If the provided string is null, the
	 * return value is an empty string.
	 *
	 * @return A URI safe encoded version of the input string.
	 */
	static public String encodeURLComponent(String input) {
		if (input == null)
			return "";
		
		StringBuilder buffer = new StringBuilder();
		try {
			for (int i = 0; i < input.length(); ++i) {
				char ch = input.charAt(i);
				if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z'
						|| ch >= '0' && ch <= '9' || ch == '-' || ch == '.'
						|| ch == '_' || ch == '~')
					buffer.append(ch);
				else {
					byte[] bytes = ("" + ch).getBytes("UTF-8");
					for (byte b : bytes) {
						buffer.append('%');
						buffer.append(Integer.toHexString((b >> 4) & 0xf)
								.toUpperCase(Locale.US));
						buffer.append(Integer.toHexString(b & 0xf).toUpperCase(
								Locale.US));
					}
				}
			}
			return buffer.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 unsupported!?", e);
		}		
	}
	
	/**
	 * Escape passed in String value for use in javascript.
	 * 
	 * @return null if sIN is null, otherwise the escaped string for javascript
	 */
	static public String escapeJavascript (String sIN) {
		if (sIN == null)
			return sIN;
		
		sIN = sIN.replaceAll("\r", "");
		sIN = sIN.replaceAll("\\\\", "\\\\\\\\");
		sIN = sIN.replaceAll("\"", "\\\\x22");
		sIN = sIN.replaceAll("'", "\\\\x27");
		sIN = sIN.replaceAll("\n", "\\\\n");
		
		return sIN;
	}

	/**
	 * Escape passed in String value for use in javascript String rendering.
	 * 
	 * @return null if sIN is null, otherwise the escaped string for javascript
	 */
	static public String escapeJavascriptText (String sIN) {
		if (sIN == null)
			return sIN;

		sIN = sIN.replaceAll("\r", "");
		sIN = sIN.replaceAll("\\\\", "\\\\\\\\");
		
		sIN = sIN.replaceAll("\"", "\"\"");
		sIN = sIN.replaceAll("'", "''");
		sIN = sIN.replaceAll("\n", "\\\\n");

		return sIN;
	}	
	
	/**
	 * Escape incoming String to conform with JSON String requirements
	 */
	static public String escapeJSON(String sIN) {
		return JSONUtil.escapeJSON(sIN, false);
	}
	
	/**
	 * Accessor Point for JSONUtil.escapeJSON().
	 */
	static public String escapeJSON(String sIN, boolean bEscape) {
		return JSONUtil.escapeJSON(sIN, bEscape);
	}
	
	/**
	 * Get count of occurrences of charCount in sInput. 
	 */
	public static int countChar(String sInput, char charCount) {
		int nCount = 0;
		for (int i=-1; (i=sInput.indexOf((char)charCount, i+1)) >=0; )
			nCount++;
		return nCount;
	}

	/**
	 * Strip HTML Tags out of sTextIN if not empty/null
	 */
	public static String stripHTML(String sTextIN) {
		if (sTextIN == null)
			return "";
		
		String sIn = sTextIN.replace("\r", "");
		
		if (sIn.indexOf('>')>= 0) {

			try 
			{
				Parser m_Parser;
				m_Parser = new Parser(); // create a parser
				m_Parser.setFeedback(null);
				m_Parser.setInputHTML(sIn.replace("\n", ""));

				TextRenderingVisitor visitor = new TextRenderingVisitor();
				m_Parser.visitAllNodesWith(visitor);

				sIn = visitor.getRenderedText();
			}
			catch (ParserException pe)
			{
				System.out.println("StringUtil.stripHTML() - " + pe);
				
				sIn = sTextIN.replaceAll("<[^>]+>", "");
			}
		}
		
		return sIn.trim();
	}

	/**
	 * Find common HTML formatting elements and cause the input stream to include 
	 * embedded line breaks for display. 
	 */
	static public String insertLineBreaks(String sTextIN) {
		String sHTML = sTextIN;
		if (isEmpty(sHTML))
			return sHTML;
		
		String bothEndsOfTags = "(<(" +
										 "/?div|" +
										 "/?dl|" +
										 "dt|" +
										 "dd|" +
										 "h\\d|" +
										 "hr|" +
										 "img|" +
										 "li|" +
										 "/?ol|" +
										 "p|" +
										 "/?pre|"+
										 "span|" +
										 "/?table|" +
										 "/?tbody|" +
										 "/?tfoot|" +
										 "/?thead|" +
										 "/?tr|" +
										 "/?ul" +
										 ")\\b*[^>]*>)";

		String lastEndOfTags = "(<(" +
				   "br|" +
				   "/?div|" +
				   "/?dl|" +
				   "/h\\d|" +
				   "/ol|" +
				   "/?p|" +
				   "/?pre|"+
				   "/?table|" +
				   "/?tbody|" +
				   "/?tfoot|" +
				   "/?thead|" +
				   "/?ul" +
				   ")\\b*[^>]*>)";
		
		try {		
			sHTML = sHTML.replaceAll("(?i)" + bothEndsOfTags, "\n$0");
			sHTML = sHTML.replaceAll("(?i)" + lastEndOfTags, "$0\n");
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		return sHTML;
	}

	/**
	 * Test/Driver Harness. 
	 */
	public static void main(String[] args) {
		
		System.out.println(entityDecode("&#x9333;&#x9342;My Phone Numbers is &#x9333;"));
		
		// Should return a *data* line with the hex dump in it. 
		String [] ret = hexDumpData(8, "\nNow is the time for all good men to come to the aid of their party\t\t\r\n", 16);
		
		for (int i = 0; i < ret.length; i++)
			System.out.println(ret[i]);	
		
		System.out.println("\r\n\r\n - Test 2");

		ret = hexDumpData(16, "\nNow is the time for all good men to come to the aid of their party\t\t\r\n", 16);
		
		for (int i = 0; i < ret.length; i++)
			System.out.println(ret[i]);	

		// isEmpty(String)
		System.out.println(padr(" Testing isEmpty(String)", 30, '*'));
		if (!isEmpty((String)null))
			System.out.println("isEmpty() returned false for null!");
		if (!isEmpty("\t"))
			System.out.println("isEmpty() return false for ws input!");
		if (!isEmpty(""))
			System.out.println("isEmpty() returned false for 0 length input!");
		if (isEmpty(" abc "))
			System.out.println("isEmpty() returned true for non-empty input!");

		// isEmpty(StringBuffer)
		System.out.println(padr(" Testing isEmpty(StringBuffer)", 30, '*'));
		if (!isEmpty((StringBuffer)null))
			System.out.println("isEmpty() returned false for null!");
		if (!isEmpty(new StringBuffer()))
			System.out.println("isEmpty() returned false for new StringBuffer()!");
		if (!isEmpty(new StringBuffer("\t")))
			System.out.println("isEmpty() return false for ws input!");
		if (isEmpty(new StringBuffer(" abc ")))
			System.out.println("isEmpty() returned true for non-empty input!");

		// More Testing of parseLines()
		String [] sSamples   = { null, 
										"", 
										" a ",
										"a\n" +
										"b\n" +
										"c", 
										"a\n\n" +
										"b\n\n" +
										"c", 
										"a\n\r" +
										"b\n\r" + 
										"c",
										"aa\r" + 
										"bb\r" +
										"cc\r\r" };
		String [][] srExpected = {null, null, { "a" }, { "a", "b", "c" }, {"a","b","c"},{"a","b", "c"}, {"aa","bb","cc"} };
		
		for (int i = 0; i < sSamples.length; i++) {
			String [] srTest = parseLines(sSamples[i]);
			String [] srExpS = srExpected[i]; 
			
			if (srTest == null) {
				if (srExpS != null)
					System.out.println("parseTests, test # " + i + " Result=null, expected!=null");
			}
			else {
				for (int j = 0; j < srTest.length; j++) {
					if (srTest[j].equals(srExpS[j]) == false) {
						System.out.println("Parse Tests - Test " + i + " Column " + j + " Result=[" + srTest[j] + "] Expected=[" + srExpS[j] + "]");						
					}
				}
			}
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("abc");
		sb.append('\23');
		sb.append("def");
		
		String [] test = { sb.toString() };
		
		test[0] = cleanControlChars(test[0]);
		
		System.out.println("TestValue=[" + sb.toString() + "] Test Value Length=" + sb.length() + " sClean=[" + test[0] + "]");
		if (!"abcdef".equals(test[0]))
			System.out.println("Clean Control Chars. Expected Output: abcdef Actual output[" + test[0] + "]");
		
		String sampleHTML4 = "<IMG SRC=\"http://www.sample-host.example/a quoted value.jpg?width=BADVALUE&amp;HEIGHT=badvalue\" HEIGHT=16 Width=\"32\" ID=IDTheTagID>";
		
		System.out.println("Using Sample HTML Tag: " + sampleHTML4);
		System.out.println("Sample HTML Tag SRC=[" + getHTMLAttributeValue(sampleHTML4, "SRC") + "]");
		System.out.println("Sample HTML Tag Height=[" + getHTMLAttributeValue(sampleHTML4, "HEIGHT") + "]");
		System.out.println("Sample HTML Tag Width=[" + getHTMLAttributeValue(sampleHTML4, "width") + "]");
		System.out.println("Sample HTML Tag ID=[" + getHTMLAttributeValue(sampleHTML4, "id") + "]");
		System.out.println("Sample HTML Tag NoSuchAttr=[" + getHTMLAttributeValue(sampleHTML4, "NoSuchAttr") + "]");
		
		/* EXPECTED Results: Test String is broken up using whitespace
		 	NoSuchAttr=null
			Height=[16]
			Width=[32]
			ID=[IDTheTagID]
		*/
		
		// countChar() tests
		String [] sTest = { " ? ? ?", "???", "abcdef", "", "?", "abc?def", "?abcdef", "abcdef?"
		};
		
		for (String ss : sTest)
			System.out.println("countChar(\"" + ss + "\") returns " + countChar(ss, '?'));
		
		test = new String[] {"Now is the time for all good men to come to the aid of their party. Now is the time for all good men to come to the aid of their party.", 
								  "Today is the first day of the rest of your life. Now That's a raspberry. Banana fruit, steak mea, ball toy!" };
		
		for (String text : test) {
			System.out.println("\n" + text + "\n" + extractText(text, 60) + "\n");
		}
	}
	
	/**
	 * Given an incoming text String - remove all non numeric characters; a plus 
	 * character '+' is kept only as the leading character. 
	 */
	static public String stripPhoneNumber(String sInput) {
		StringBuilder sb = new StringBuilder(sInput.length());
		
		for (int i = 0, e = sInput.length(); i < e; i++) {
			char c = sInput.charAt(i);
			
			if (c >= '0' && c <= '9')
				sb.append(c);
			else if (c == '+' && sb.length() == 0)
				sb.append(c);
		}
		
		return sb.toString();
	}

	/**
	 * Extract the first sentence found in input. 
	 * 
	 * @return the first sentence or whatever leading characters are <= the limit. 
	 */
	static public String extractFirstSentence(String sInput, int... nLimit) {
		if (sInput == null)
			return null;

		int nMaxSize = nLimit.length == 0 ? sInput.length():nLimit[0];
		
		StringBuilder sb = new StringBuilder(nMaxSize);
		
		for (int i = 0; sInput != null && i < sInput.length() && i < nMaxSize; i++) {
			switch (sInput.charAt(i)) {
				case ' ':
				case '\t':
					if (sb.length() > 0)
						sb.append(sInput.charAt(i));
					break;
					
				case '\n':
				case '\r':
					if (sb.length() > 0)
						return sb.toString();
					break;
					
				case '.': case '!': case '?':
					sb.append(sInput.charAt(i));
					return sb.toString();
				
				default:
					sb.append(sInput.charAt(i));
			}
		}

		return sb.toString();
	}
	
	/**
	 * Extract the amount of incoming text indicated and provide a "..." to show that 
	 * there was more.  
	 */
	static public String extractText(String sInput, int nLimit, String... sContinuation) {
		if (sInput != null && sInput.length() > nLimit) {
			/*
			 *  Current algorithm:
			 *  
			 *  start at end of content. 
			 *  move backwards looking for white space or punctuation
			 *  Character terminates input content within limit. 
			 */
			final String sBreaks = "!.,?:;";
			
			boolean bLimitReached = false;
			
			for (int i = nLimit-1; i >= 0 && bLimitReached == false; i--) {
				char c = sInput.charAt(i);
				
				if (sBreaks.indexOf(c) >= 0 || Character.isWhitespace(c)) {
					sInput = sInput.substring(0, i);
					bLimitReached = true;
				}
			}
			
			// can only hit the limit if we never broke out early. 
			// set to limit
			if (bLimitReached == false)
				sInput = sInput.substring(0, nLimit);
			
			return sInput.trim() + (sContinuation.length == 0 ? "\u2026":(sContinuation[0] == null ? "":sContinuation[0])) ;
		}
		
		return sInput;
	}
	
	/**
	 * Convert incoming string with embedded line breaks into a list of incoming lines. 
	 * 
	 * @return List<String> instance with each line as an element. 
	 */
	private static List<String> linesToList(final String s) {
		List<String> list = new ArrayList<>();

		try (ByteArrayInputStream is = new ByteArrayInputStream(s.getBytes("UTF-8"))) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
				String line;

				while ((line = reader.readLine()) != null) {
					list.add(line);
				}
			}
		} catch (IOException e) {
			System.err.println(e.toString());
		}

		return list;
	}

	/**
	 * Using difflib - provide a diff style text enumeration. 
	 * 
	 * @return empty string if both are null, identical, or only difference is null vs. empty 
	 */
	public static String diffText(String sOld, String sNew) {
		if (sOld == null)
			sOld = "";
		if (sNew == null)
			sNew = "";
		
		if (sNew.equals(sOld))
			return "";

		List<String> original = linesToList(sOld);

		List<String> revised = linesToList(sNew);

		DiffRowGenerator.Builder builder = new DiffRowGenerator.Builder();
		builder.showInlineDiffs(false); // Do NOT Escape HTML Entities: 1.3.0 always escapes < and >, undone below

		DiffRowGenerator generator = builder.build();

		List<DiffRow> rows = generator.generateDiffRows(original, revised, DiffUtils.diff(original, revised));

		StringBuilder sb = new StringBuilder(256);
		
		for (DiffRow row : rows) {
			switch (row.getTag()) {
				case DELETE: 		sb.append("- ").append(row.getOldLine()).append('\n'); break;			
				case CHANGE:
					sb.append("- ").append(row.getOldLine()).append('\n');
					sb.append("+ ").append(row.getNewLine()).append('\n');
					break;
					
				case INSERT: sb.append("+ ").append(row.getNewLine()).append('\n'); break;
				default:
				case EQUAL:		break; // no change
			}
		}
			
		return sb.toString().replace("&lt;", "<").replace("&gt;", ">");
	}	

	/**
	 * Simple NULL safe string matcher. 
	 * 
	 * null == null     = 0
	 * null, non-null   = -1 (null is less)
	 * non null, null   = 1  (non-null is greater)
	 * val1 == val2 	  = 0
	 * val1 &lt; val2 	  = negative
	 * val1 &gt; val2  	= positive
	 */
	static public int compare(String val1, String val2) {
		int nRet = 0;
		
		if (val1 == null && val2 == null)
			nRet = 0;
		else if (val1 != null && val2 != null)
			nRet = val1.compareTo(val2);
		else if (val1 == null)
			nRet = -1; // null less than non null
		else
			nRet = 1; // non null than null
		
		return nRet;
	}
}
