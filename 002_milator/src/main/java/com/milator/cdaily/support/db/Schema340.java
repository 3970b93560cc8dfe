/*
 * Runs the pre SQL file named by getPreFileName as the single step when the convert340 step table
 * is at step 1, then records step 2 and drops that table.
 */
package com.milator.cdaily.support.db;

public class Schema340 extends SchemaUpdater
{

	@Override
	public String getStepTableName()
	{
		return "convert340";
	}

	@Override
	public String getPostFileName()
	{
		return null;
	}

	@Override
	public String getPreFileName()
	{
		return "330_to_340_pre.sql";
	}

	public Schema340(String configFile)
	{
		super(configFile);
	}

	public static void main(String[] args)
	{
		Schema340 schema = new Schema340(args[0]);

		int curStep=schema.getStep();
		
		if (curStep==1)
		{
			++curStep;
			if (!schema.processSqlFile(schema.getPreFileName()))
				return;
			if (!schema.setStep(curStep))
				return;
			
			schema.dropStepTable();
		}
	}

}
