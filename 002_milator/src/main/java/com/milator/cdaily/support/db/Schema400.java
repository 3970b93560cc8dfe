/*
 * Upgrades the database to the new reminder format. When the stored step is 1, or --force is
 * given, it runs the pre SQL file, records step 2, converts every reminder into an alarm and drops
 * the step table. The --fixup argument instead rebuilds reminder alarms for each calendar item and
 * exits without touching the step table.
 */
package com.milator.cdaily.support.db;

import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.notuseritem;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class Schema400 extends SchemaUpdater
{

	public Schema400(String configFile)
	{
		super(configFile);
	}

	@Override
	public String getStepTableName()
	{
		return "convert400";
	}

	@Override
	public String getPreFileName()
	{
		return "340_to_400_pre.sql";
	}

	@Override
	public String getPostFileName()
	{
		return null;
	}

	public static void convertRemindersToAlarms()
	{
		Vector vNUI = notuseritem.getItems();
		
		System.out.println("Schema400.convertRemindersToAlarms() - Processing: "+vNUI.size()+" items."); 

		for(notuseritem nui : (Vector<notuseritem>)vNUI)
		{
			// A reminder that already has a day list stops the whole conversion at the first such
			// item, even when earlier items were changed in this run.
			if (nui.day_list!=null)
			{
				System.out.println("Found an already converted notuseritem." +
					" Abandoning convertRemindersToAlarms()!");
				return;
			}
			System.out.print(".");
			nui.notificationflags=7;
			int timeOffset=0;
			
			// Offsets are seconds before the event: days_offset 0 gives 43200, and days_offset 2
			// gives 172800, passed as -172800.
			if (nui.days_offset==0)
				timeOffset=43200; // half-day
			else
				timeOffset=nui.days_offset*86400;
			
			notuseritem.NotifyInstance ni = new notuseritem.NotifyInstance((timeOffset*-1),1,null);
			nui.getAlarmInstances().add(ni);
			try
			{
				nui.update();
			}
			catch (SQLException e)
			{
				System.out.println("Error updating notuseritem. Exception: "+e);
			}
		}
		
	}

	/**
	 * Rebuilds the reminder alarms once for each calendar item that has
	 * reminders attached.
	 */
	public static void fixupReminderAlarmTimes()
	{
		Vector vNUI = notuseritem.getItems();
		int count=0;
		
		System.out.println("Schema400.fixupReminderAlarmTimes() - Processing: "
			+vNUI.size()+" items. One . = 100 Reminders"); 
		
		// Ids of the calendar items whose reminders have already been updated
		Set<Integer> processedCalendarItems = new HashSet<Integer>(vNUI.size()*4+1);

		for(notuseritem nui : (Vector<notuseritem>)vNUI)
		{
			count++;
			// With 250 reminders, dots print at counts 100 and 200.
			if (count%100==0)
				System.out.print(".");
			
			Integer curCalItemID=nui.cal_item_id;
			if (processedCalendarItems.contains(curCalItemID))
				continue;
			
			processedCalendarItems.add(curCalItemID);
			
			calitem calItem =  new calitem(nui.cal_item_id);
			try
			{
				notuseritem.updateReminderAlarms(calItem);
			}
			catch (SQLException e)
			{
				System.out.println("Error updating notuseritem. Exception: "+e);
			}
		}
	}
	public static void main(String[] args)
	{
		Schema400 schema = new Schema400(args[0]);
		boolean force=false;
		
		for (String arg : args)
		{
			// Arguments are checked in order, so --fixup returns at once even when --force comes
			// before it.
			if ("--force".equalsIgnoreCase(arg))
			{
				System.out.println("Using "+arg);
				force=true;
			}
			else if ("--fixup".equalsIgnoreCase(arg))
			{
				fixupReminderAlarmTimes();
				return;
			}
			
		}
		
		int curStep=schema.getStep();
		
		if (curStep==1 || force==true)
		{
			++curStep;
			if (!schema.processSqlFile(schema.getPreFileName()))
				return;
			if (!schema.setStep(curStep))
				return;
			convertRemindersToAlarms();
			schema.dropStepTable();
		}
		else
			System.out.println("According to the database, we are not on step 1."+
				" Skipping.\n\nTo force, use the --force argument as argument #2.\n\n");
	}
}
