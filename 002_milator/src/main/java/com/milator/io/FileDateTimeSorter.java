package com.MilaTor.io;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator class that sorts File objects by their last modification time.
 */
public class FileDateTimeSorter implements Comparator<File>
	{
	private boolean bAscending=true;  // by default, we sort Ascending
	
	/**
	 * Constructor, ascending order specified.
	 */
	public FileDateTimeSorter()
		{
		}
	
	/**
	 * Constructor
	 * 
	 * @param bAscending If true, files are sorted in ascending order.
	 */
	public FileDateTimeSorter(boolean bAscending)
		{
		this.bAscending=bAscending;
		}

	@Override
	public int compare(File o1, File o2)
		{
		
		int iResult=0;
	
		if(o1.lastModified()<o2.lastModified())
			iResult=-1;
		else
			if(o1.lastModified()>o2.lastModified())
				iResult=1;
			else
				iResult=0;  // File's the same date/time.
		
		if(!bAscending)
			{
			if(iResult==1)
				iResult=-1;
			else
				if(iResult==-1)
					iResult=1;
			}
		
		return(iResult);
		}
	
	
	
	}
