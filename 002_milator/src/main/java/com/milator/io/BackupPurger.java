package com.MilaTor.io;

import com.MilaTor.dates.SaneDate;
import com.MilaTor.util.ExtProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class will delete backup files based upon the criteria specified in the configuration.
 * 
 * The way this class works is very simple.  You specify a DifferentialMask and a FullMask.  
 * The FullMask MUST be specified.
 * The DifferentialMask is not required.
 * Processing is typically done by specifying a specific path that you want to run
 * through this program.
 * <br><br>
 * You can run with arguments to this program, see main() for details on that. <br>
 * 
 * <br><br>
 * You can also use it as follows:<br>
 * <pre>
 *    new BackupPurger().setPath(dir).purgeFiles();
 * </pre>
 */
public class BackupPurger
{
	private File fPath=null;
	private ExtProperties props=null;
	private boolean bDebug=false;
	
	/**
	 * Default Properties for this class.
	 * If a property does not show up in the configuration upon load, the default is used.
	 * If there are properties in the configuration that aren't in this list, they are ignored.
	 */
	private final static String [][] DEFAULT_PROPERTIES = 
		{
		 {"DifferentialDays","30"},
		 {"DifferentialMask",".*differential.*"},
		 {"FullMask",".*full.*"},
		 {"WeeklyAge","8"},
		 {"MonthlyAge","12"},
		 {"DateRegex","(20\\d{2})-?(0\\d|1[0-2])-?([0-2]\\d|3[0-1])"},
		 {"RegexYearGroup","1"},
		 {"RegexMonthGroup","2"},
		 {"RegexDayGroup","3"},
		 {"FullMask",".*full.*"},
		 {"WeeklyDOW","1"},
		 {"Debug","N"},
		 {"PreserveYearly","Y"}
		 };
	
	
	/**
	 * Constructor.
	 * We get all ready to run here.
	 */
	public BackupPurger()
		{
		setupProperties();
		}
	
	
	/**
	 * Allows you to set a property directly.
	 * 
	 * 
	 * @param key Name of the property to set/change.
	 * @param value Value to store, pass null to remove.
	 */
	public void setProperty(String key,String value)
		{
		if(value==null)
			props.remove(key);
		else
			props.setProperty(key, value);
		}

	/**
	 * Sets up the properties and populates them with default values.
	 */
	private void setupProperties()
		{
		props=new ExtProperties();
		
		for(String [] s: DEFAULT_PROPERTIES)
			props.setProperty(s[0], s[1]);
		}
	
	/**
	 * Setting this to true increases debugging output.
	 * Will not delete files when enabled by DEFAULT or by configuration option.
	 * 
	 * @param bDebug
	 */
	public void setDebug(boolean bDebug)
		{
		this.bDebug=bDebug;
		}
	
	/**
	 * Runs the purge algorithm.
	 * Path and Properties must be set before calling this method.
	 * 
	 * @return True
	 */
	public boolean purgeFiles()
		{
		if(fPath==null)
			throw(new IllegalStateException("setPath() not called with a directory!"));
		
		if(!(fPath.isDirectory()) || !(fPath.exists()))
			throw(new IllegalArgumentException("fPath is not a directory, or does not exist!"));
		
		processPath();
		
		return(true);
		}
	
	/**
	 * Sets the path of files to process.
	 * 
	 * @param fPath
	 * @return this.
	 */
	public BackupPurger setPath(File fPath)
		{
		this.fPath=fPath;
		return(this);
		}
	
	/**
	 * Allows you to set properties (configuration) via a file.
	 * File is loaded via new ExtProperties().
	 * 
	 * @param propFile
	 * @throws IOException
	 */
	public void setConfiguration(File propFile) throws IOException
		{
		FileInputStream in=new FileInputStream(propFile);
		props=new ExtProperties();
		props.load(in);
		in.close();
		
		bDebug=bDebug || props.getBooleanProperty("Debug", false);
		if(bDebug)
			System.out.println(props.toString());
		
		// Anything not found from within the properties file, gets set to DEFAULT
		for(int x=0;x<DEFAULT_PROPERTIES.length;x++)
			if(!props.containsKey(DEFAULT_PROPERTIES[x][0]))
				props.put(DEFAULT_PROPERTIES[x][0], DEFAULT_PROPERTIES[x][1]);
		
	}
	
	/**
	 * This method gets the date for the indicated file, this can be obtained in one of two ways.
	 * Either via the regex that was set up in the configuration.
	 * Or, if no "DateRegex" is set, then the OS's modified date timestamp is used.
	 * The regex must contain groups for the year, month and day, selected by the
	 * "RegexYearGroup", "RegexMonthGroup" and "RegexDayGroup" properties.
	 * 
	 * @param f File to determine date from.
	 * @return Date of file, null if it could not be determined.
	 */
	private SaneDate extractFileDate(File f)
		{
		String s=props.getProperty("DateRegex",null);
		SaneDate sd=null;
		
		if(s==null)
			{
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(f.lastModified());
			sd=new SaneDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH));
			}
		else
			{
			String sName=f.getName();
			Pattern pt=Pattern.compile(s);
			Matcher mat=pt.matcher(sName);
			
			if(mat.find())
				try
					{
					int iYear=Integer.parseInt(mat.group(props.getIntProperty("RegexYearGroup", 1)));
					int iMonth=Integer.parseInt(mat.group(props.getIntProperty("RegexMonthGroup", 2)));
					int iDay=Integer.parseInt(mat.group(props.getIntProperty("RegexDayGroup", 3)));
					sd=new SaneDate(iYear,iMonth,iDay);
					}
				catch(Exception ex)
					{
					System.err.println(ex);
					}
			}
		
		return(sd);
		}
	
	/**
	 * We encapsulate the deletion code here.
	 * We do that so that we can get some debugging out and make sure that we are actually doing the right thing.
	 * <br><br>
	 * If the property "Debug" is set, we will not delete anything, but just display what would have been deleted if
	 * debugging were turned off.
	 * 
	 * @param f File to delete.
	 */
	private void deleteFile(File f)
		{
		if(bDebug==true)
			{
			System.out.println("Would delete file: "+f);
			return;
			}
		
		if(!f.delete())
			System.err.println("Error deleting file: "+f);
		}
	
	private void processDifferential(File f)
		{
		SaneDate sd=extractFileDate(f);
		SaneDate today=new SaneDate();
		
		if(sd!=null)
			if(today.getJulianDate()-sd.getJulianDate() > props.getIntProperty("DifferentialDays", 30))
				deleteFile(f);
		}
	
	/**
	 * Checks to see if the indicated date falls within the last seven days of its month.
	 * 
	 * @param sd Date to check.
	 * @return True if it is a "monthly" date.  Basically, the date is the last such day of the week in its month.
	 */
	private boolean isLastDOWOfMonth(SaneDate sd)
		{
		if(sd.getDay()+7 > sd.daysPerMonth())
			return(true);
		
		return(false);
		}
	
	private boolean isLastOfYear(SaneDate sd)
		{
		if(sd.getMonth()==12 && isLastDOWOfMonth(sd))
			return(true);
		
		return(false);
		}
	
	
	/**
	 * Processes the purge algorithm for ONE file.
	 * 
	 * @param f File under question.
	 * @param bWeekly TRUE means that we only do stuff on the day of the week configuration value.  False means "weekly" folders don't ever get used.
	 */
	private void processFull(File f,boolean bWeekly)
		{
		SaneDate sd=extractFileDate(f);
		
		if(sd==null)
			return;  // If we can't get the date for the file, we can't process it.
		
		if(bWeekly)
			if(sd.getDOW()!=props.getIntProperty("WeeklyDOW",1))
				{
				processDifferential(f);
				return;
				}
		
		// At this point, we know that sd is indeed going to hang around for at least 7 days, possibly more.
		
		SaneDate cut=new SaneDate(); // The date where we go kill stuff.
		
		cut.subtract(7*props.getIntProperty("WeeklyAge", 8));
		
		if(sd.getJulianDate()<cut.getJulianDate())
			{
				// Date of file is older than cutoff date.
				// Two things here, either the date is within the monthly stuff, or it's not.
				
				if(isLastDOWOfMonth(sd))
					{
						SaneDate monthly=new SaneDate(); // For monthly backups.
						monthly.goMonth(-1*props.getIntProperty("MonthlyAge",12));
						if(sd.getJulianDate()<monthly.getJulianDate())
							{
							if( isLastOfYear(sd) && (props.getBooleanProperty("PreserveYearly", true) == true) )
								{
								if(bDebug)
									System.out.println("This would be deleted, but it's the last of a year and we don't delete those.");
								}
							else
								deleteFile(f);
							}
					}
				else				
					deleteFile(f);
			}
		}
	
	/**
	 * Walks the path and applies the mask of files to delete.
	 * This method is ignorant of the fact that there may be symbolic links in the path somewhere.
	 * Take note of this fact.
	 */
	private void processPath()
		{
		if(bDebug)
			System.out.println("Processing Path: "+fPath);
		
		File [] files=fPath.listFiles();
		
		String sDiff=props.getProperty("DifferentialMask", null);
		String sFull=props.getProperty("FullMask", null);
		
		for(File f: files)
			{
			if(!f.isFile())
				continue;
			
			if(bDebug)
				System.out.println("Processing File: "+f);
			
			if(sDiff!=null)
				if(f.getName().matches(sDiff))
					{
					processDifferential(f);
					continue;
					}
			
			if(f.getName().matches(sFull))
				processFull(f,(sDiff==null));
			}
		}
	
	
	private void saveConfiguration(File f) throws IOException
		{
		FileOutputStream fos=new FileOutputStream(f);
		
		props.store(fos,"Saved from BackupPurger.class");
		fos.close();
		}
	
	
	public final static void main(String [] sParts) throws IOException
		{
		BackupPurger bp=new BackupPurger();
		
		for(String s: sParts)
			{
			if("--debug".equals(s))
				{
				bp.setDebug(true);
				continue;
				}
			
			
			File f=new File(s);
			if(f.exists())
				if(f.isDirectory())
					bp.setPath(f).purgeFiles();
				else
					bp.setConfiguration(f);
			else
				bp.saveConfiguration(f);
			}
		}
	
	}
