/*
 * Upgrades the database in three resumable steps whose progress is kept in the convert300 step
 * table. Step 1 runs the SQL file given as the second argument. Step 2 turns each calendar group
 * into a calendar with the group's child calendars and permissions. Step 3 runs the SQL file given
 * as the third argument. Each step runs only when the stored step matches and records the next
 * step after success, so a later run resumes where a failure stopped. Finally the step table is
 * dropped and the configuration file named by the first argument is rewritten.
 */
package com.milator.cdaily.support.db;

import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.business.calendar;
import com.milator.cdaily.support.WebApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * Updates database from earlier versions to 3.00.
 */
public class Schema300 extends SchemaUpdater
{
	/**
	 * Secured object type whose permission rows are copied from each calendar group to its new
	 * calendar.
	 */
	private final static int TYPE_ID_CALGROUP=32769;

	private Schema300(String configFile)
	{
		super(configFile);
	}

	@Override
	public String getStepTableName()
	{
		return "convert300";
	}

	/* (non-Javadoc)
	 * @see com.milator.cdaily.support.db.SchemaUpdater#getPostFileName()
	 */
	@Override
	public String getPostFileName()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.milator.cdaily.support.db.SchemaUpdater#getPreFileName()
	 */
	@Override
	public String getPreFileName()
	{
		return null;
	}

	public static void main(String[] args)
	{
		Schema300 schema = new Schema300(args[0]);
		
		int curStep = schema.getStep();
		
		if (curStep==1)
		{
			// curStep moves ahead before the SQL runs, but setStep is reached only after success,
			// so a failed file leaves step 1 stored.
			++curStep;
			if (!schema.processSqlFile(args[1]))
				return;
			if (!schema.setStep(curStep))
				return;
		}
		
		if (curStep==2)
		{
			// Rows are read from calgroup on cn, while the inserts go through a second connection
			// and statement.
			MHdbConn cn = WebApp.getConnection();
			MHdbConn scratch = WebApp.getConnection();
			
			try
			{
				Statement s=cn.cn.createStatement();
				Statement setPerm = scratch.cn.createStatement();
				
				ResultSet rs = s.executeQuery("select * from calgroup");
				
				calendar cal;
				int calgroupID;
				
				while (rs.next())
				{
					calgroupID=rs.getInt("cal_group_id");
					cal=new calendar();
					cal.long_description="Created by connectDaily upgrade program";
					cal.name="CG:"+rs.getString("title");
					// The name is capped: a 70-character title gives a 73-character name, which is
					// cut to its first 63 characters.
					if (cal.name.length()>64)
						cal.name=cal.name.substring(0,63);
					cal.style_sheet=rs.getString("style_sheet");
					cal.header_file=rs.getString("header_file");
					cal.footer_file=rs.getString("footer_file");
					cal.last_edited=new Timestamp(System.currentTimeMillis());
					cal.update();
					
					// The new calendar's children are the calendars listed for the group in
					// CalGroupCalendar.
					setPerm.executeUpdate("insert into CalCalendar (calendar_id,child_id,display_opts) select "+
										  cal.calendar_id+",calendar_id,0"+
										  " from CalGroupCalendar where cal_group_id="+calgroupID);
					
					// Copies each group permission row under secured_obj_type 32768 with the new
					// calendar's id. The next insert then adds a tok_Use row for every copied
					// tok_Edit row.
					setPerm.executeUpdate(
							"insert into objectsecurity (entity_id,entity_type,secured_obj_type,secured_obj_id,token) "+
							"select entity_id,entity_type,32768,"+
							cal.calendar_id+",token from objectsecurity where secured_obj_type="+TYPE_ID_CALGROUP+
							" AND secured_obj_id="+calgroupID);
						
					setPerm.executeUpdate(
							"insert into objectsecurity (entity_id,entity_type,secured_obj_type,secured_obj_id,token) "+
							"select entity_id,entity_type,secured_obj_type,secured_obj_id,'tok_Use"+
							"' from objectsecurity where secured_obj_type=32768 and secured_obj_id="+
							cal.calendar_id+" and token='tok_Edit'");
						

				}
				rs.close();
				s.close();

				// Runs once after the loop and adds tok_Include beside every tok_Edit row of type
				// 32768, not only the rows for the new calendars.
				setPerm.executeUpdate(
					"insert into objectsecurity (entity_id,entity_type,secured_obj_type,secured_obj_id,token) "+
					"select entity_id,entity_type,secured_obj_type,secured_obj_id,'tok_Include"+
					"' from objectsecurity where secured_obj_type=32768 and token='tok_Edit'");

				
				setPerm.executeUpdate(
					"insert into objectsecurity (entity_id,entity_type,secured_obj_type,secured_obj_id,token) "+
					"select entity_id,entity_type,32775"+
					",-1,'tok_ManageReminders"+
					"' from objectsecurity where secured_obj_type=32775 and token='tok_EditConfig'");
				
				setPerm.close();
				
				cn.freeConnection();
				scratch.freeConnection();
			}
			catch (SQLException e)
			{
				// Returns without calling setStep, so the stored step stays at 2.
				logFatalError("converting Calendar Groups!",e);
				return;
			}
			++curStep;
			if (!schema.setStep(curStep))
				return;
			
		}
		
		if (curStep==3)
		{
			if (!schema.processSqlFile(args[2]))
				return;
			++curStep;
			if (!schema.setStep(curStep))
				return;
		}
		
		schema.dropStepTable();
		Properties p=WebApp.getProperties();
		
		p.setProperty("mail.enableRemindersForAnon","yes");
		p.setProperty("mail.processingThreads","3");
		p.setProperty("mail.reconfirmGracePeriod","30");
		p.setProperty("mail.reconfirmPeriod",Integer.toString(180));
		
		// URLBase gets a default only when absent, while the four mail settings above are always
		// overwritten.
		if (!p.containsKey("URLBase"))
			p.setProperty("URLBase","http://localhost:8080/calendar/");
		
		if (p.containsKey("ShowAllCalendars"))
			p.remove("ShowAllCalendars");
		
		if (p.containsKey("FlattenCalendarList"))
			p.remove("FlattenCalendarList");
		
		try
		{
			FileOutputStream fos = new FileOutputStream(args[0]);
			p.store(fos,"Saved by Upgrade Routine");
			fos.close();
		}
		catch (IOException e)
		{
			WebApp.log("Error Saving Properties!");
		}

		
	}

}
