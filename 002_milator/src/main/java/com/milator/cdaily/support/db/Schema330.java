/*
 * Runs a two-stage resumable upgrade that uses the inherited step methods: the pre SQL script
 * first, then a migration of configuration properties and the public user's settings. The migrated
 * properties are written to the file named by args[0] and also stored as configuration 1. An
 * optional second argument names an older properties file, which is loaded into configuration 2.
 * No post script is defined, and main never asks for one.
 */
package com.milator.cdaily.support.db;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.configuration;
import com.milator.cdaily.support.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

public class Schema330 extends SchemaUpdater
{
	private Schema330(String configFile)
	{
		super(configFile);
	}

	@Override
	public String getStepTableName()
	{
		return "convert340";
	}

	@Override
	public String getPreFileName()
	{
		return "320_to_330_pre.sql";
	}

	@Override
	public String getPostFileName()
	{
		return null;
	}

	public static void main(String[] args) throws IOException,
											FileNotFoundException, SQLException
	{
		Schema330 schema = new Schema330(args[0]);
		int curStep=schema.getStep();
		
		if (curStep==1)
		{
			++curStep;
			if (!schema.processSqlFile(schema.getPreFileName()))
				return;
			if (!schema.setStep(curStep))
				return;
		}
		
		if (curStep==2)
		{
			String adminUserName=WebApp.getProperty("PublicUserName");
			boolean removePrefs=WebApp.getBooleanProperty("DisableAnonymousPreferences");
			boolean reminderPriv=WebApp.getBooleanProperty("mail.enableRemindersForAnon");
			
			if (adminUserName!=null)
			{
				User publicUser=User.getUserByName(adminUserName);
				if (publicUser!=null)
				{
					// Only an enabled public user is updated, which turns that account off.
					if (publicUser.enabled==1)
					{
						try
						{
							publicUser.enabled=0;
							publicUser.update();
						}
						catch (SQLException e)
						{
							// disregard this. It is unlikely that we will have an error
							// setting this flag, and not really a problem if we do
						}
					}
					// removePrefs true means the user should lack tok_EditPrefs, so equality
					// signals a mismatch. For example, removePrefs=true and a check returning true
					// leads to removal. The reminder test below uses inequality because there a
					// true flag means the token should be held.
					if (removePrefs==publicUser.checkSystemSecurity("tok_EditPrefs"))
					{
						if (removePrefs)
							publicUser.removeAppLevelToken(32775,"tok_EditPrefs");
						else
							publicUser.addAppLevelToken(32775,"tok_EditPrefs");
					}
					if (reminderPriv!=publicUser.checkSystemSecurity("tok_CreateReminders"))
					{
						if (reminderPriv)
							publicUser.addAppLevelToken(32775,"tok_CreateReminders");
						else
							publicUser.removeAppLevelToken(32775,"tok_CreateReminders");
					}
				}
			}
			// These old properties are dropped even when no public user name or user was found.
			WebApp.removeProperty("DisableAnonymousPreferences");
			WebApp.removeProperty("mail.enableRemindersForAnon");
			
			// update HideUnapproved to ShowApprovedOnly
			WebApp.setProperty("ShowApprovedOnly",
				WebApp.getProperty("HideUnapproved", "no"));
			// ShowApprovedOnly has already taken the old value, or "no" when it was absent, so
			// removing the old key loses nothing.
			WebApp.removeProperty("HideUnapproved");
			
			FileOutputStream fos = new FileOutputStream(args[0]);
			WebApp.getProperties().store(fos,"Saved by schema update program");
			configuration.setConfiguration(1, WebApp.getProperties());
			// The second argument is optional. A missing file is skipped, and a read failure is
			// ignored.
			if (args.length>1 && args[1]!=null)
			{
				try
				{
					File oldRemoteFile=new File(args[1]);
					if (oldRemoteFile.exists())
					{
						FileInputStream fis = new FileInputStream(oldRemoteFile);
						Properties oldPropVector = new Properties();
						oldPropVector.load(fis);
					
						configuration.setConfiguration(2, oldPropVector);
						fis.close();
					}
				}
				catch (IOException e)
				{
					// Best effort; an unreadable remote configuration file is ignored
				}
			}
			
			++curStep;
			// The setStep result is not checked here, so the step table is dropped next either
			// way.
			schema.setStep(curStep);
		}
		
		schema.dropStepTable();
	}

}
