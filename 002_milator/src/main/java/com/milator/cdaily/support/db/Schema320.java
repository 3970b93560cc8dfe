/*
 * Runs a resumable database upgrade as numbered steps, with progress kept through the inherited
 * step methods so that a rerun skips stages already recorded. main first rewrites the
 * DBObjectClass property and saves the configuration file named by args[0]. It then reads the
 * stored step and falls through each stage in order: the pre SQL script, GUIDs for calendar items,
 * password handling chosen by authentication provider, and the post SQL script. When a script or a
 * step update reports failure, main returns without dropping the step table.
 */
package com.milator.cdaily.support.db;

import com.milator.cdaily.business.User;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.support.GUID;
import com.milator.cdaily.support.WebApp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class Schema320 extends SchemaUpdater
{

	private Schema320(String configFile)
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
		return "310_to_320_pre.sql";
	}

	@Override
	public String getPostFileName()
	{
		return "310_to_320_post.sql";
	}

	/**
	 * Only items whose itemguid is null get a new GUID and are saved, so rerunning this stage
	 * leaves existing GUIDs unchanged; an SQLException on save goes to logFatalError.
	 */
	private void addGuids()
	{
		Vector v = calitem.getItems();
		calitem ci;
		
		for (int i=0;i<v.size();i++)
		{
			ci = (calitem)v.elementAt(i);
			
			if (ci.itemguid==null)
			{
				ci.itemguid=GUID.generateGUID();
				System.out.println("Processing calitem "+ci.cal_item_id+" GUID="+ci.itemguid);
				try
				{
					ci.update();
				}
				catch (SQLException e)
				{
					logFatalError("Updating GUIDS!",e);
				}
			}
		}
	}

	/**
	 * Loads the captions bundle for the default locale once, then passes each user's stored
	 * password back through changePassword with the flag set to true.
	 */
	private void hashPasswords()
	{
		Locale loc = Locale.getDefault();
		ResourceBundle languageRB = ResourceBundle.getBundle("captions",loc);
		Vector v = User.getItems();
		User u;
		
		System.out.println("Hashing Passwords");
		
		for (int i=0;i<v.size();i++)
		{
			u = (User) v.elementAt(i);
			System.out.println("Hashing Password for "+u);
			
			u.changePassword(u.password, true, languageRB,loc);
		}
	}

	public static void main(String[] args) throws IOException,
		FileNotFoundException
	{
		Schema320 schema = new Schema320(args[0]);
		int curStep=0;
		
		// Move the DB object class into the com.MilaTor.db.support package
		String oldClass=WebApp.getProperty("DBObjectClass");
		
		// Keeps the simple class name with its leading dot and places it after the new package
		// prefix, so "a.b.MyDb" becomes "com.MilaTor.db.support.MyDb".
		if (oldClass!=null)
			WebApp.setProperty("DBObjectClass","com.MilaTor.db.support"+
				oldClass.substring(oldClass.lastIndexOf('.')));
		
		// This save runs before the step check, so it happens on every run, including resumed
		// ones.
		FileOutputStream fos = new FileOutputStream(args[0]);
		WebApp.getProperties().store(fos,"Saved by schema update program");

		curStep=schema.getStep();
		
		if (curStep==1)
		{
			// The incremented step is recorded only after the script succeeds, so a failed script
			// leaves the stored step at 1 and the next run retries it.
			++curStep;
			if (!schema.processSqlFile(schema.getPreFileName()))
				return;
			if (!schema.setStep(curStep))
				return;
		}

		if (curStep==2)
		{
			// add GUIDs to calendar entries
			schema.addGuids();
			++curStep;
			if (!schema.setStep(curStep))
				return;
		}
		
		if (curStep==3)
		{
			// With no provider configured, the BCrypt provider is saved first and passwords are
			// then hashed. A provider name ending in MD5 keeps its stored hashes, only lowercased.
			// Any other provider changes nothing here but still advances the step.
			if (WebApp.getProperty("AuthenticationProvider")==null)
			{
				WebApp.setProperty("AuthenticationProvider","com.milator.cdaily.support.security.AuthProviderBCrypt");
				fos=new FileOutputStream(args[0]);
				WebApp.getProperties().store(fos,"Saved by schema update program");
				schema.hashPasswords();
			}
			else if (WebApp.getProperty("AuthenticationProvider").endsWith("MD5"))
			{
				// Passwords are already hashed; store them in lower case
				Vector v = User.getItems();
				User u;
				
				for (int i=0;i<v.size();i++)
				{
					u = (User) v.elementAt(i);
					if (u.password!=null)
					{
						u.password=u.password.toLowerCase(Locale.getDefault());
						try
						{
							u.update();
						}
						catch (SQLException e)
						{
						}
					}
				}
			}
			++curStep;
			if (!schema.setStep(curStep))
				return;
		}

		if (curStep==4)
		{
			if (!schema.processSqlFile(schema.getPostFileName()))
				return;
			++curStep;
			if (!schema.setStep(curStep))
				return;
		}

		// Also runs when the stored step matched none of the stages above.
		schema.dropStepTable();
	}
}
