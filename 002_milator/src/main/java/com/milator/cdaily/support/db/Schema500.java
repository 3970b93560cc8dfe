/*
 * Runs the pre SQL file named by getPreFileName when the convert500 step table is at step 1, or
 * always with --force, then records step 2 and drops the step table.
 */
package com.milator.cdaily.support.db;

public class Schema500 extends SchemaUpdater
{

	@Override
	public String getStepTableName()
	{
		return "convert500";
	}

	@Override
	public String getPreFileName()
	{
		return "400_to_500_pre.sql";
	}

	@Override
	public String getPostFileName()
	{
		return null;
	}

	public Schema500(String configFile)
	{
		super(configFile);
	}

	public static void main(String[] args)
	{
		Schema500 schema = new Schema500(args[0]);
		boolean force=false;
		
		for (String arg : args)
		{
			if ("--force".equalsIgnoreCase(arg))
			{
				System.out.println("Using "+arg);
				force=true;
			}
			
		}
		
		int curStep=schema.getStep();
		
		// Without --force, any other stored step only prints a notice.
		if (curStep==1 || force==true)
		{
			++curStep;
			if (!schema.processSqlFile(schema.getPreFileName()))
				return;
			if (!schema.setStep(curStep))
				return;
			schema.dropStepTable();
		}
		else
			System.out.println("According to the database, we are not on step 1."+
				" Skipping.\n\nTo force, use the --force argument as argument #2.\n\n");
	}
}
