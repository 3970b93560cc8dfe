/*
 * A growable char buffer that edits text in place, offering appending, searching, trimming, case
 * changes, find-and-replace, insert, delete and HTML tag stripping. The live text is the first
 * size chars of aChars and the rest is spare capacity. ensureCapacity grows the array by doubling,
 * and moveBuffer shifts the tail left or right so that insert, delete, replace and ltrim can
 * rewrite the array without allocating a new string. Most mutators return this so calls can be
 * chained. main runs self-checks that print to stderr only when a result does not match.
 */
package com.MilaTor.string;

import java.util.Locale;

public class MHBuffer {

	/**
	 * Count of valid chars in aChars. Every search, copy and trim stops at size, never at
	 * aChars.length.
	 */
	private int size = 0;
	private char[] aChars;

	private static final int DEFAULT_BUFFER_SIZE = 128;
	private static final boolean bDebug=false;


	public MHBuffer(){
		this(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Allocates exactly CreatSize chars with length 0, so a capacity of 0 is allowed;
	 * ensureCapacity later grows it from max(length, 1).
	 */
	public MHBuffer(int CreatSize) {
		aChars=new char[CreatSize];

	}

	/**
	 * aChars is still null here, so ensureCapacity allocates exactly the requested size instead of
	 * doubling. A null Value gives an empty buffer rather than the text "null".
	 */
	public MHBuffer(String Value){
		if (Value==null)
		{
			this.ensureCapacity(DEFAULT_BUFFER_SIZE);
			this.size=0;
		}
		else //Allocate enough to store the contents of the string plus the default buffer size.
		{
			this.ensureCapacity(Value.length() + DEFAULT_BUFFER_SIZE);
			this.size=Value.length();
			Value.getChars(0, this.size , this.aChars, 0);
		}
	}

	/**
	 * Grows by repeated doubling from the current length, keeping the existing contents. For
	 * example, a length of 128 and a minCapacity of 300 gives 256 and then 512. Only the first
	 * size chars are copied, so callers must not rely on spare chars past size surviving a resize.
	 */
	public void ensureCapacity(int minCapacity){
		if (minCapacity <0 ) throw new IllegalArgumentException();

		if (aChars == null) aChars = new char[minCapacity];
		else if (aChars.length < minCapacity)
		{
			int newArraySize=Math.max(aChars.length, 1);
			while (newArraySize < minCapacity){ newArraySize <<=1;} //Double the capacity until it is large enough. left shift is the same as multiply by 2
			char[] newChars = new char[newArraySize];
			System.arraycopy(aChars, 0, newChars, 0, size);
			aChars=newChars;
		}
	}




	public int capacity(){
		return aChars.length;
	}

	public int indexOf(String search)
	{
		return this.indexOf(search, 0);
	}

	/**
	 * Scans only start positions from which the whole pattern still fits. With size 6 and a 3-char
	 * search, positions 0 to 3 are tried. Each position whose first char matches is checked char
	 * by char. An empty search matches at iStartPos when iStartPos is at most size, and a null
	 * search returns -1.
	 */
	public int indexOf(String search, int iStartPos){
		if (search == null) return -1;
		if (search.length() == 0) return (iStartPos <= size) ? iStartPos : -1;
		char[] SearchChars = search.toCharArray();
		int iFirstChar= SearchChars[0];
		int retval=-1;

		for (int iSourceIndex = iStartPos; iSourceIndex < size - search.length() + 1; ++iSourceIndex)
			if (aChars[iSourceIndex]==iFirstChar)
			{
				retval = iSourceIndex;
				for (int iSearchIndex = 1; iSearchIndex < search.length(); ++iSearchIndex)
					if (this.aChars[iSourceIndex + iSearchIndex] != SearchChars[iSearchIndex])
					{
						retval = -1;
						break;
					}
				if (retval >= 0) break; //found the string, break out
			}
		return retval;
	}

	public int indexOf(char chToFind)
	{
		return this.indexOf(chToFind,0);
	}

	public int indexOf(char chToFind, int iStartpos)
	{
		int retval=-1;
		for (int iSourceIndex = iStartpos; iSourceIndex < this.size; ++iSourceIndex)
			if (this.aChars[iSourceIndex] == chToFind)
			{
				retval = iSourceIndex;
				break;
			}
		return retval;
	}

	public int indexOfIgnoreCase(char chToFind)
	{
		return this.indexOfIgnoreCase(chToFind,0);
	}

	/**
	 * Both sides are lowered with Character.toLowerCase, so 'A' matches 'a'. The scan returns the
	 * first hit at or after iStartPos, or -1 if there is none.
	 */
	public int indexOfIgnoreCase(char chToFind, int iStartPos){
		int retval=-1;
		chToFind = Character.toLowerCase(chToFind);

		for (int iSourceIndex = iStartPos; iSourceIndex < this.size; ++iSourceIndex){
			if (Character.toLowerCase(this.aChars[iSourceIndex]) == chToFind)
			{
				retval = iSourceIndex;
				break;
			}
		}
		return retval;
	}

	public int indexOfIgnoreCase(String search){
		return indexOfIgnoreCase(search, 0);
	}

	/**
	 * The search string is lowered once with String.toLowerCase and each buffer char with
	 * Character.toLowerCase before comparison. Unlike indexOf, a start past size throws, and an
	 * empty search returns iStartPos.
	 */
	public int indexOfIgnoreCase(String search, int iStartPos){
		int iSourceIndex=0;

		if (search==null) return -1;

		if (iStartPos > size) throw new ArrayIndexOutOfBoundsException();
		if (search.length() == 0) return iStartPos;


		char[] SearchChars = search.toLowerCase().toCharArray();
		int iFirstChar= SearchChars[0];
		int retval=-1;

		for (iSourceIndex = iStartPos; iSourceIndex < size - search.length() + 1; ++iSourceIndex)
			if (Character.toLowerCase(aChars[iSourceIndex])==iFirstChar)
			{
				retval = iSourceIndex;
				for (int i = 1; i < search.length(); ++i)
					if (Character.toLowerCase(this.aChars[iSourceIndex + i]) != SearchChars[i])
					{
						retval = -1;
						break;
					}
				if (retval >= 0) break; //found the string, break out
			}
		return retval;
	}


	/**
	 * Replaces each placeholder "{0}", "{1}" and so on with the matching argument's toString, or
	 * with "null" for a null argument. Placeholders are processed in index order, so text inserted
	 * for {0} that itself contains "{1}" is replaced in turn by the next pass.
	 */
	public void formatReplace(Object[] arguments){
		String sFromPattern;
		String sToPattern;

		for (int index =0; index < arguments.length ; index++)
		{

			sFromPattern="{"+ index + "}";
			sToPattern=(arguments[index]==null) ? "null" : arguments[index].toString();
			replace(sFromPattern, sToPattern);
		}
	}	//end formatReplace


	/***
	 * Strips HTML markup from buffer
	 */
	public void stripHTMLMarkup(){
		// Compacts in place: iTargetPos trails iSourcePos and only chars outside a tag are copied
		// down. Both '<' and '>' are always dropped, so "a<b>c" becomes "ac".
		int iTargetPos=0;
		int iSourcePos=0;
		boolean inHTMLTag=false;

		while (iSourcePos < size)
		{
			switch (aChars[iSourcePos])
			{
			case '<': inHTMLTag=true; break;
			case '>': inHTMLTag=false; break;
			default:
				if (!inHTMLTag) {
					if (iTargetPos != iSourcePos) aChars[iTargetPos]=aChars[iSourcePos];
					iTargetPos++;
				}
				break;
			}

			iSourcePos++;
		}//while
		// size only shrinks when something was removed; otherwise it is left unchanged.
		if (iTargetPos != iSourcePos) size= iTargetPos;

	}

	public int lastIndexOf(char chToFind){
		return lastIndexOf(chToFind, size -1);
	}

	/**
	 * Walks backwards from iStartPos to 0. With lastIndexOf(char) on an empty buffer the start is
	 * -1, so the loop never runs and -1 is returned.
	 */
	public int lastIndexOf(char chToFind, int iStartPos){
		int retval=-1;

		//Searching backwards from iStartPos down to index 0
		for (int iSourceIndex = iStartPos; iSourceIndex >=0 ; iSourceIndex--)
			if (aChars[iSourceIndex]==chToFind)
			{
				retval=iSourceIndex;
				break;
			}
		return retval;
	}

	//trim whitespace and control chars from both ends of the string
	public MHBuffer trim(){
		return rtrim().ltrim();
	}

	/**
	 * Any char with a code at or below ' ' counts as whitespace, which covers control chars as
	 * well. On the first char above ' ', iNewEnd is bumped to one past it so that it becomes the
	 * new size.
	 */
	public MHBuffer rtrim(){
		//Logically here is from highest char in string to lowest.  note the first increment
		//These routines deal with control chars too
		int iNewEnd=size - 1;
		while (iNewEnd >=0)
		{
			if (aChars[iNewEnd] > ' ')
			{
				iNewEnd++;
				break;
			}
			iNewEnd--;
		}
		// When every char was trimmed, iNewEnd ends at -1 and the buffer becomes empty.
		if (iNewEnd > 0) size=iNewEnd;
		else size = 0;//string is all spaces
		return this;
	}



	/**
	 * Copies forward, from low index to high, so an overlapping left shift reads each source char
	 * before it is overwritten. size is not changed here; callers adjust it.
	 */
	private void moveBufferDown(int iTargetPos, int iSourcePos){
		//When moving the buffer down the string, we start at the 'from' position and copy
		//until the end, advancing both pointers as we go.
		while (iSourcePos < size)
		{
			aChars[iTargetPos]=aChars[iSourcePos];
			iSourcePos++;
			iTargetPos++;
		}
	}

	/**
	 * Moves the buffer up from iSourceStart to iTargetStart
	 */

	private void moveBufferUp(int iTargetStart, int iSourceStart){
		//The algorithm requires that we start at the end and copy the data up
		//until we copy the data at 'from'

		int MoveSize=iTargetStart-iSourceStart;
		int iSourcePos=size-1; //In Java, indexing is from 0 to n-1
		// The last live char moves to its own index plus the shift distance. For example, with
		// size 10 and a shift from 3 to 6, char 9 goes to 12.
		int iTargetPos=(iTargetStart-iSourceStart) + iSourcePos; //The target end position is the source move size +# of chars

		// Capacity is ensured before any write so the shifted tail fits. A resize keeps the
		// indices computed above valid because ensureCapacity preserves positions.
		ensureCapacity(size + MoveSize); //makesure we don't overrun the array
		// Copies backwards so the overlapping right shift does not overwrite chars that have not
		// yet been moved.
		while (iSourcePos >= iSourceStart)
		{
			aChars[iTargetPos]=aChars[iSourcePos];
			iSourcePos--;
			iTargetPos--;
		}
	}

	/**
	 * Chooses the copy direction that is correct for overlapping ranges. Equal positions need no
	 * move.
	 */
	private void moveBuffer(int Target, int Source){
		if (Target < Source) this.moveBufferDown(Target, Source);
		else if (Target > Source) this.moveBufferUp(Target, Source);
	}

	/**
	 * Deletes a block from the buffer
	 */
	public MHBuffer delete(int From, int DeleteLength){
		// A worked example: "1234567890" with delete(3,3) moves the tail starting at 6 down to 3,
		// giving "1237890" with size 7.
		if (From < 0 || From + DeleteLength > size) throw new IllegalArgumentException();

		int NewSize=size - DeleteLength;
		if (NewSize > 0) //If new buffer size is 0, then we delete all chars
		{
			moveBuffer(From, DeleteLength + From);
			size = NewSize;
		}else this.size=0;
		return this;
	}


	/**
	 * Opens a one-char gap at iInsertPos by shifting the tail up, which also grows capacity when
	 * needed, and then writes into the gap.
	 */
	public MHBuffer insert(char chInsert, int iInsertPos){
		this.moveBuffer(iInsertPos + 1, iInsertPos);
		this.size++;
		aChars[iInsertPos]=chInsert;
		return this;
	}

	/**
	 * Shifts the tail right by the insert length and then copies the string into the gap. For
	 * example, "1234567890" with "ABC" at 3 gives "123ABC4567890".
	 */
	public MHBuffer insert(String stringInsert, int iInsertPos){
		int InsertLength=stringInsert.length();
		moveBuffer(iInsertPos + InsertLength, iInsertPos);
		size += InsertLength;
		stringInsert.getChars(0, InsertLength, aChars, iInsertPos);
		return this;
	}

	//left trim
	public MHBuffer ltrim(){
		// iTargetPos counts down from size once per leading blank, so it ends as the new length.
		// For example, "   abc" gives a source of 3 and a target of 3.
		int iTargetPos=size;
		int iSourcePos=0;


		while (iSourcePos < size)
		{
			if (aChars[iSourcePos] > ' ')	break;
			iSourcePos++;
			iTargetPos--;
		}
		if (iSourcePos > 0)
		{
			// Only shifts when at least one leading char was dropped. An all-blank buffer ends
			// with size 0.
			moveBuffer(0, iSourcePos);
			this.size=iTargetPos;
		}
		return this;
	}


	/**
	 * Appends the string
	 */
	public MHBuffer append(String value){
		String sSource;

		if (value==null) sSource="null";
		else sSource =  value;

		int iAppLength=sSource.length();
		ensureCapacity(size + iAppLength);
		sSource.getChars(0, iAppLength, aChars, size);
		this.size += iAppLength;
		return this;
	}

	public MHBuffer append(char ch){
		if (capacity() < size +1 ) ensureCapacity(size + 1);
		aChars[size++]=ch;
		return this;
	}

	public MHBuffer append(boolean booleanValue){
		return this.append( ((Boolean)booleanValue).toString());
	}

	public MHBuffer append(int intValue){
		return this.append(String.valueOf(intValue));
	}

	public MHBuffer append(long longValue){
		return this.append(String.valueOf(longValue));
	}

	public MHBuffer append(float floatValue){
		return this.append(String.valueOf(floatValue));
	}

	public MHBuffer append(double doubleValue){
		return this.append(String.valueOf(doubleValue));
	}

	public MHBuffer append(Object objValue){
		String sStringToAppend;

		if (objValue==null)sStringToAppend="null";
		else sStringToAppend=objValue.toString();
		return this.append(sStringToAppend);
	}

	public MHBuffer append(char[] appendChars){
		return this.append(appendChars,0);
	}

	/**
	 * Appends from offset to the end of the array, so the count is appendchars.length minus
	 * offset.
	 */
	public MHBuffer append(char[] appendchars, int offset){
		ensureCapacity(size + appendchars.length - offset);
		System.arraycopy(appendchars, offset, aChars, size, appendchars.length - offset);
		size+= appendchars.length-offset;
		return this;
	}


	/**
	 * With iCount 0 nothing is copied, even when iOffset lies past the end of the array.
	 */
	public MHBuffer append(char[] appendChars, int iOffset, int iCount){
		if (iOffset < 0) throw new IllegalArgumentException("Invalid offset " + iOffset);
		if (iCount < 0) throw new IllegalArgumentException("Invalid Count " + iCount);
		if (iCount >0)
		{
			ensureCapacity(size + iCount);
			System.arraycopy(appendChars, iOffset, aChars, size, iCount);
			size+=iCount;
		}
		return this;
	}

	/**
	 * Bounds are checked against size, not capacity, so spare chars past the text are never
	 * returned.
	 */
	public char charAt(int iIndex){
		char cRetVal=0;
		if (iIndex < this.size && iIndex >=0) cRetVal=aChars[iIndex];
		else throw new IndexOutOfBoundsException();
		return cRetVal;
	}

	public void setCharAt(int iIndex, char cNewVal){
		if (iIndex < this.size && iIndex >=0) aChars[iIndex]=cNewVal;
		else  throw new ArrayIndexOutOfBoundsException();
	}

	public int length(){
		return size;
	}

	/**
	 * Returns a fresh array of exactly size chars, so later edits to the buffer do not show in it.
	 */
	public char[] toCharArray(){
		char[] retChars = new char[size];
		System.arraycopy(aChars, 0, retChars, 0, size);
		return retChars;
	}


	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin){
		System.arraycopy(this.aChars, srcBegin, dst, dstBegin, srcEnd-srcBegin);
	}


	/**
	 * This overloads equals(String) rather than overriding Object.equals. It compares the lengths
	 * first, so a match of indexOf at 0 means the whole text is identical.
	 */
	public boolean equals(String value){
		return (value != null && value.length()==size && this.indexOf(value,0)==0);
	}

	public boolean equalsIgnoreCase(String Value)
	{
		return (Value.length()==size && this.indexOfIgnoreCase(Value,0)==0);
	}

	public boolean startsWith(String Value){
		return (size >= Value.length() && this.indexOf(Value, 0)==0);
	}

	public boolean startsWithIgnoreCase(String Compare){
		return (size >= Compare.length() && this.indexOfIgnoreCase(Compare, 0)==0);
	}

	public boolean endsWith(String Compare){
		// Starts the search at the only position where Compare could end the buffer, and checks
		// that the match landed exactly there.
		return (size >= Compare.length() && this.indexOf(Compare, size - Compare.length())== size - Compare.length());
	}


	public boolean endsWithIgnoreCase(String Compare){
		boolean fEndWith=false;
		int iStartPos;

		if (size >= Compare.length())
		{
			iStartPos = size - Compare.length();
			if (this.indexOfIgnoreCase(Compare,iStartPos)==iStartPos) fEndWith = true;
		}
		return fEndWith;
	}


	public MHBuffer toLowerCase(){
		for (int i =0; i < size ; i++) aChars[i]=Character.toLowerCase(aChars[i]);
		return this;
	}

	/**
	 * Converts through a String because locale-aware lowering can change the text's length. The
	 * buffer is then cleared and refilled with the result.
	 */
	public MHBuffer toLowerCase(Locale loc){
		String sLowerCaseValue=new String(aChars, 0, size).toLowerCase(loc);
		setLength(0);
		append(sLowerCaseValue);
		return this;
	}

	public MHBuffer toUpperCase(){
		for (int i =0; i < size ; i++) aChars[i]=Character.toUpperCase(aChars[i]);
		return this;
	}

	/**
	 * Growing pads the new positions with char 0. Shrinking just lowers size and keeps the
	 * capacity, so setLength(0) reuses the array.
	 */
	public void setLength(int iLength){
		ensureCapacity(iLength);
		if (iLength > size)
		{
			for (int i=size; i  < iLength; i++) aChars[i]=0;
		}
		size=iLength;
	}

	public String toString(){
		return new String(aChars, 0, size);
	}

	public String substring(int iStartPos){
		return new String(aChars, iStartPos, size - iStartPos);
	}

	public String substring(int iStartPos, int iEndPos){
		return new String(aChars, iStartPos, iEndPos - iStartPos);
	}


	/**
	 * Replaces chFindChar in the buffer with chReplacement
	 */
	public MHBuffer replace(char chFindChar, char chReplacement){
		for (int iTargetPos = 0; iTargetPos <this.size; iTargetPos++)
			if (aChars[iTargetPos]==chFindChar) aChars[iTargetPos]=chReplacement;
		return this;
	}

	/**
	 * Compacts in place by copying each kept char down to iTargetPos, and the final iTargetPos
	 * becomes the new size.
	 */
	public MHBuffer remove(char chFindChar){
		int iTargetPos=0;
		int iSourcePos=0;

		while (iSourcePos < this.size)
		{
			if (aChars[iSourcePos] != chFindChar) aChars[iTargetPos++] = aChars[iSourcePos];
			iSourcePos++;
		}//end while
		size = iTargetPos;
		return this;
	}

	public MHBuffer remove(String find){
		return replace(find, null);
	}



	/***
	 * Find & replace text in the string at this location.
	 * Note: method handles the following cases:
	 * 1. Insert replacement string > location of find
	 * 2. Delete replacement string < location of find
	 * 3. Replacement string is same as location of find
	 */
	public MHBuffer replace(String find, String replacement){
		// Diff is the find length minus the replacement length. A positive Diff closes a gap, a
		// negative one opens room, and zero overwrites in place.
		int Replacement_length=0;
		int iTargetPos=0;
		int Find_Length= find.length();
		if (Find_Length == 0) return this;

		if (replacement != null) Replacement_length= replacement.length();
		int Diff=Find_Length - Replacement_length;

		// Each search resumes after the inserted text, so a replacement that contains find is
		// never matched again. For example, "AA" with "A" replaced by "AA" becomes "AAAA" after
		// two passes, with no endless loop.
		while ((iTargetPos=this.indexOf(find, iTargetPos)) >=0)
		{
			// Moving the tail from iTargetPos + Diff down to iTargetPos drops Diff chars of the
			// match. The first Replacement_length chars that remain are then overwritten.
			if (Diff > 0) moveBuffer(iTargetPos, iTargetPos + Diff);
			else if (Diff < 0) moveBuffer(iTargetPos - Diff, iTargetPos);
			// A negative Diff grows size here, after moveBufferUp has already made room in the
			// array.
			size-=Diff;
			if (Replacement_length >0) replacement.getChars(0, Replacement_length, this.aChars, iTargetPos);
			iTargetPos +=Replacement_length;
		}
		return this;
	}

	public static void main(String args[])
	{
		MHBuffer bufObj = new MHBuffer("abc");
		if (bufObj.capacity() < 3) System.err.println("capacity is too small!");

		if (bufObj.length()!=3) System.err.println("length() returned invalid results!");
		if( bufObj.append("   ").length() != 6) System.err.println("Failure in append(string) or length()");
		if (!bufObj.equals("abc   ")) System.err.println("Failure in append(String) or equals()!");



		//Test RTrim
		if (bufObj.rtrim().length()!=3 || !bufObj.equals("abc")) System.err.println("Error in rtrim()!");
		bufObj.setLength(0);
		if (bufObj.length()!=0) System.err.println("Failure in set length!");
		if (bufObj.toString().length()!=0) System.err.println("Failure in toString() for 0 length buffer!");

		//Test ltrim
		bufObj.append("   abc");
		if (bufObj.ltrim().length() != 3 || !bufObj.equals("abc")) System.err.println("error in ltrim()!");

		//case routines
		bufObj.append(1);
		if (!bufObj.toUpperCase().equals("ABC1")) System.err.println("Failure in toUpperCase()!=[" +  bufObj.toString() + "]");
		if (!bufObj.toLowerCase().equals("abc1")) System.err.println("failure in toLowerCase()!");
		if (!bufObj.equalsIgnoreCase("ABC1")) System.err.println("error in equalsIgnoreCase()");


		if (!bufObj.startsWith("abc")) System.err.println("Error in startsWith()");
		if (bufObj.startsWith("ABC")) System.err.println("Error in startsWith() case sensitivity failure!");
		if (bufObj.startsWith("DEF")) System.err.println("Error in startsWith(DEF)");

		if (!bufObj.startsWithIgnoreCase("ABC")) System.err.println("Error in startsWithIgnoreCase()");
		if (bufObj.startsWithIgnoreCase("DEF")) System.err.println("Error in startsWithIgnoreCase(DEF)");


		if (!bufObj.endsWith("c1")) System.err.println("Error in endsWith()");
		if (bufObj.endsWith("bc")) System.err.println("Error in endsWith(bc)");
		if (bufObj.endsWith("C1")) System.err.println("Error in endsWith(C1) case sensitivity failure!");

		if (!bufObj.endsWithIgnoreCase("C1"))  System.err.println("Error in endsWithIgnoreCase()");
		if (bufObj.endsWithIgnoreCase("D1"))  System.err.println("Error in endsWithIgnoreCase()");

		bufObj.setLength(0);
		bufObj.append(new char[]{' ',' ',' ',' '});
		if (bufObj.length()!=4 || !bufObj.equals("    ")) System.err.println("error in append(char[])!");

		bufObj.replace(' ','A');
		if (!bufObj.equals("AAAA")) System.err.println("error in replace(char,char)!");
		bufObj.setLength(0);

		//These tests test delete
		bufObj.append("1234567890");
		bufObj.delete(3,3);
		if (!bufObj.equals("1237890") || bufObj.length()!=7) System.err.println("Error in delete()");

		bufObj.replace('1', '2');

		if (!bufObj.equals("2237890")) System.err.println("Error in replace(ch,ch)");
		bufObj.remove('2');
		if (!bufObj.equals("37890") || bufObj.length()!=5) System.err.println("Error in remove(ch)");

		bufObj.setLength(0);
		bufObj.append("AA");
		bufObj.replace("A", "AA");
		if (!bufObj.equals("AAAA")) System.err.println("Failure in replace(\"A\",\"AA\")=" + bufObj.toString());
		bufObj.replace("AA","BBBB");
		if (!bufObj.equals("BBBBBBBB")) System.err.println("Failure in replace(\"AA\",\"BBBB\")=" + bufObj);
		bufObj.replace("X", "Y");
		if (!bufObj.equals("BBBBBBBB")) System.err.println("Failure in replace() not found case!");
		bufObj.replace("BBBB","XY");
		if (!bufObj.equals("XYXY")) System.err.println("Failure in replace(\"BBBB\",\"XY\")=" + bufObj);
		bufObj.replace("XY", null);
		if (bufObj.length()!=0) System.err.println("Faillure in replace(\"XY\",null)!");

		//test insert
		bufObj.setLength(0);
		bufObj.append("1234567890");
		bufObj.insert("ABC", 3);
		if (!bufObj.equals("123ABC4567890") || bufObj.length()!= 13) System.err.println("Failure in insert()!");


		//text substring
		String TempString=bufObj.substring(6);
		if (!TempString.equals("4567890")) System.err.println("Error in substring(pos) result=[" + TempString + "]");
		TempString=bufObj.substring(3,6);
		if (!TempString.equals("ABC")) System.err.println("Error in substring(pos,count) result=[" + TempString + "]");

	}
}
