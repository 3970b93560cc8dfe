/*
 * Upgrades the database in two resumable steps tracked in the convert310 step table, running the
 * SQL files named by the second and third arguments. It then drops the step table, turns on
 * EnableAttachments and writes the properties back to the configuration file in the first
 * argument.
 */
package com.milator.cdaily.support.db;

import com.milator.cdaily.support.WebApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Schema310 extends SchemaUpdater
{

	@Override
	public String getStepTableName()
	{
		return "convert310";
	}

	@Override
	public String getPreFileName()
	{
		return null;
	}

	@Override
	public String getPostFileName()
	{
		return null;
	}

	private Schema310(String configFile)
	{
		super(configFile);
	}

	public static void main(String[] args)
	{
		Schema310 schema = new Schema310(args[0]);
		
		int curStep=schema.getStep();

		if (curStep==1)
		{
			++curStep;
			if (!schema.processSqlFile(args[1]))
				return;
			if (!schema.setStep(curStep))
				return;
		}

		if (curStep==2)
		{
			if (!schema.processSqlFile(args[2]))
				return;
			++curStep;
			if (!schema.setStep(curStep))
				return;
		}

		schema.dropStepTable();

		Properties p=WebApp.getProperties();
		
		p.setProperty("EnableAttachments","yes");
		
		try
		{
			FileOutputStream fos = new FileOutputStream(args[0]);
			p.store(fos,"Saved by Upgrade Routine");
			fos.close();
		}
		catch (IOException e)
		{
			// A failed save is only logged; the database changes are already done.
			WebApp.log("Error Saving Properties!");
		}

	}

}
