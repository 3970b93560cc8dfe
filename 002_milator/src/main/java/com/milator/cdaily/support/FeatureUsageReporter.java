/*
 * Reads properties-file paths from standard input, one per line, and prints a heading row followed
 * by one CSV row of usage measures for each configuration that passes the check in main. The
 * TestHeadings array drives both rows. getHeadingsCSV quotes each name, and executeTests walks the
 * same array and fills each cell by matching the heading text. Values come from configuration
 * properties, feature checks, the file system and count queries. The queries go through the shared
 * conn field, which is set only for the duration of executeTests, so executeStatement and getCount
 * rely on being called from there.
 */
package com.milator.cdaily.support;

import com.MilaTor.db.support.DBAdapter;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.vobjectusers;
import com.milator.cdaily.support.licensing.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Reports on feature usage as one CSV line per configuration.
 */
public class FeatureUsageReporter
{
	/**
	 * Used only for the attachment size; the US locale gives a '.' decimal point and one or two
	 * fraction digits, e.g. 2 becomes "2.0" and 3.456 becomes "3.46".
	 */
	private NumberFormat nf;
	public FeatureUsageReporter()
	{
		nf=NumberFormat.getNumberInstance(Locale.US);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(1);
	}



	/**
	 * Array order is the column order of both the heading row and every data row; a name with no
	 * exactly matching branch in executeTests yields a "Not Implemented" cell.
	 */
	private static final String[] TestHeadings={
		"CustomerName","LicensedCalendars","SkinnyOnly","UsedCalendars",
		"NumEvents","NumEventTypes","NumActiveUsers",
		"ResourcesEnabled","NumResourceTypes","NumActiveResources",
		"ResourceApprovals","NumResourcesUsed90Days",
		"ResourceAttributesUsed","SetupTeardownUsed","CustomFieldsUsed",
		"InternalHeaderUsed",		"VirtualHostMappingUsed","AlaCarteCalendarSelection",
		"AttachmentsSizeMB","SMSNotificationUsed","SocialNetworkingUsed",
		"AddThisEnabled","TimeZoneSupportEnabled","RecurringImports",
		"NotificationRequests","Reminders","EventApprovals",
		"ItemStyleType","PublicEventAdd","ICalRSSEnabled","LocationAtEventLevel",
		"SSLRequired"
	};
	public String getHeadingsCSV()
	{
		final char QUOTE='"';
		final StringBuilder sb=new StringBuilder(1024);
		for(String s:TestHeadings)
		{
			sb.append(QUOTE).append(s).append(QUOTE).append(',');
		}
		// Removes the trailing comma after the last heading.
		sb.setLength(sb.length()-1);
		return sb.toString();
	}
	
	/**
	 * Non-null only while executeTests runs; it is set from a pooled connection and cleared before
	 * that connection is freed.
	 */
	private Connection conn=null;
	/**
	 * Without parameters a plain statement is used; otherwise the parameters are bound in order
	 * starting at index 1. On SQLException it prints the statement and returns null, so callers
	 * must expect null.
	 */
	private ResultSet executeStatement(String strStatement,Object... params)
	{
		ResultSet rs=null;
		try
		{
			if(params==null || params.length==0)
			{
				rs=conn.createStatement().executeQuery(strStatement);
			}
			else
			{
				PreparedStatement ps=conn.prepareStatement(strStatement);
				int idx=0;
				for(Object o:params)
				{
					++idx;
					ps.setObject(idx, o);
				}
				rs=ps.executeQuery();
			}
		}
		catch(SQLException  sql)
		{
			System.err.println("Statement: "+strStatement+" Exception: "+sql.toString());
		}
		return rs;
	}
	
	/**
	 * Returns the first column of the first row, or 0 when the query failed, returned no row or
	 * could not be read, so a failed query reports the same as an empty table.
	 */
	private int getCount(String strStatement,Object... params)
	{
		ResultSet rs=executeStatement(strStatement, params);
		int iRet=0;
		try
		{
			if(rs!=null && rs.next())
			{
				iRet=rs.getInt(1);
				rs.close();
			}
		}
		catch(SQLException sql)
		{
		}
		return iRet;		
	}

	private static final char QUOTE='"';
	
	public String executeTests() throws SQLException
	{
		final StringBuilder sb=new StringBuilder(1024);
		MHdbConn cnConnection=WebApp.getConnection();
		this.conn=cnConnection.cn;
		for(String s:TestHeadings)
		{
			// The length before the branch lets the check after the chain detect whether any
			// branch appended a value.
			int iLen=sb.length();
			if("CustomerName".equals(s))
			{
				sb.append(QUOTE).append(WebApp.getProperty("CustomerName")).append(QUOTE);	
			}
			else if("LicensedCalendars".equals(s))
			{
				// A trailing "L" is stripped here and reported separately as SkinnyOnly; e.g.
				// "25L" gives 25 here and 1 in the next column.
				String strTmp=WebApp.getProperty("LicensedCalendars");
				if(strTmp.endsWith("L"))
				{
					strTmp=strTmp.substring(0,strTmp.length()-1);
				}
				sb.append(strTmp);
			}
			else if("SkinnyOnly".equals(s))
			{
				sb.append(WebApp.getProperty("LicensedCalendars").endsWith("L")?1:0);
			}
			else if("UsedCalendars".equals(s))
			{
				sb.append(getCount("select count(distinct calendar_id) from calitem"));
			}
			else if("NumEvents".equals(s))
			{
				sb.append(getCount("select count(*) from calitem"));				
			}
			else if("NumEventTypes".equals(s))
			{
				sb.append(getCount("select count(distinct item_type_id) from calitem"));				
			}
			else if("NumActiveUsers".equals(s))
			{
				// The cutoff is 90 days back: 90*24*60*60*1000 = 7,776,000,000 ms, which is more
				// than an int holds, hence the 90L.
				sb.append(getCount("select count(*) from users where enabled=1 and"
					+" last_signin is not null and last_signin > ?",
					new Timestamp(System.currentTimeMillis()-(90L*24*60*60*1000))));				
			}
			else if("ResourcesEnabled".equals(s))
			{
				sb.append(WebApp.isFeatureEnabled(Feature.RESOURCES)?1:0);
			}
			else if("NumResourceTypes".equals(s))
			{
				sb.append(getCount("select count(*) from resourcetype"));				
			}
			else if("NumActiveResources".equals(s))
			{
				DBAdapter dba=WebApp.getDBObject();
				sb.append(getCount("select count(*) from resources where active"
					+"="+dba.getBooleanLiteral(true)));				
			}
			else if("ResourceApprovals".equals(s))
			{
				// Reported as a 0/1 flag: any matching row gives 1.
				sb.append(getCount("select count(*) from objectsecurity"
					+" where secured_obj_type=32771 and token='tok_Approve'")>0?1:0);			
	
			}
			else if("NumResourcesUsed90Days".equals(s))
			{
				final long lDays90=90L*24*60*60*1000;
				long ldatePostMark=System.currentTimeMillis()-lDays90;
				sb.append(getCount("select count(distinct resource_id) from calitemresource cir"
					+" inner join calitem ci on ci.cal_item_id=cir.cal_item_id where ci.last_update >= ?",
					new Timestamp(ldatePostMark)));				
			}
			else if("ResourceAttributesUsed".equals(s))
			{
				sb.append(getCount("select count(*) from resources where"
					+" attributes is not null")>0?1:0);			
			}
			else if("SetupTeardownUsed".equals(s))
			{
				// With the property absent, calendar id 0 is queried.
				int iCalID=WebApp.getIntProperty("SetupTeardownCalendar", 0);
				sb.append(getCount("select count(*) from calitem where calendar_id="+iCalID
					+" and link_type="+2)>0?1:0);
			}
			else if("CustomFieldsUsed".equals(s))
			{
				sb.append(getCount("select count(*) from caltabs")>0?1:0);			
			}
			else if("InternalHeaderUsed".equals(s))
			{
				// The relative path resolves against the process working directory.
				sb.append(new File("custom/en/internalHeader.html").exists()?1:0);			
			}
			else if("VirtualHostMappingUsed".equals(s))
			{
				// The mapping table is only counted when the license-key property is present;
				// otherwise the cell is 0.
				int iCount=0;
				String strTmp=WebApp.getProperty("VirtualHostMapping.LicenseKey");
				if(strTmp!=null)
				{
					iCount=getCount("select count(*) from calguestmap");
				}
				sb.append(iCount>0?1:0);			
			}
			else if("AlaCarteCalendarSelection".equals(s))
			{
				// A mismatch between the feature check and the property is only logged; the
				// feature check decides the reported value.
				boolean bFeatureEnabled=WebApp.isFeatureEnabled(Feature.ALACARTE_ROLLUP);
				if(bFeatureEnabled==false)
				{
					String strTmp=WebApp.getProperty("EnableAlaCarteRollup");
					if("yes".equalsIgnoreCase(strTmp))
					{
						System.err.println("WebApp.isFeatureEnabled returned false for "+s+" - "
							+WebApp.getProperty("CustomerName")+" but it's enabled in configuration.properties.");
					}
						
				}
				sb.append(bFeatureEnabled?1:0);			
			}
			else if("AttachmentsSizeMB".equals(s))
			{
				// Only files directly in the directory are summed; subdirectories are not
				// descended into.
				File fDir=new File(WebApp.getProperty("AttachmentDirectory"));
				long lSize=0;
				if(fDir.exists() && fDir.isDirectory())
				{
					File[] fList=fDir.listFiles();
					for(File f:fList)
					{
						if(f.isFile())
						{
							lSize+=f.length();
						}
					}
				}
				// E.g. 1,572,864 bytes / 1024 / 1024 = 1.5, formatted "1.5". The cell is quoted
				// because the formatter's grouping can produce "1,234.5", which would otherwise
				// split the column.
				double dSize=(lSize/1024.0)/1024.0;
				sb.append(QUOTE).append(nf.format(dSize)).append(QUOTE);
			}
			else if("SMSNotificationUsed".equals(s))
			{
				sb.append(getCount("select count(*) from users"
					+" where sms_number is not null")>0?1:0);			
			}
			else if("SocialNetworkingUsed".equals(s))
			{
				int iCount=0;
				boolean bFeatureEnabled=WebApp.isFeatureEnabled(Feature.SOCIAL_MEDIA);
				if(bFeatureEnabled)
				{
					DBAdapter dba=WebApp.getDBObject();
					iCount=getCount("select count(*) from mediaacct"
						+" where authenticated="+dba.getBooleanLiteral(true));
				}
				sb.append(iCount>0?1:0);
			}
			else if("AddThisEnabled".equals(s))
			{
				sb.append(WebApp.getBooleanProperty("EnableAddThis", false)?1:0);
			}
			else if("TimeZoneSupportEnabled".equals(s))
			{
				sb.append(WebApp.getBooleanProperty("EnableTZSupport", false)?1:0);
			}
			else if("RecurringImports".equals(s))
			{
				sb.append(getCount("select count(*) from calimportlinks")>0?1:0);
			}
			else if("NotificationRequests".equals(s))
			{
				sb.append(getCount("select count(*) from notificationfilter")>0?1:0);
			}
			else if("Reminders".equals(s))
			{
				sb.append(getCount("select count(*) from notuseritem")>0?1:0);
			}
			else if("EventApprovals".equals(s))
			{
				sb.append(getCount("select count(*) from objectsecurity where "
					+"secured_obj_type=32768 and token='tok_Approve'")>0?1:0);
			}
			else if("ItemStyleType".equals(s))
			{
				sb.append(WebApp.getBooleanProperty("TieItemStyleToItemType", true)?1:0);
			}
			else if("PublicEventAdd".equals(s))
			{
				// With no public user the cell is 0.
				User u=WebApp.getPublicUser(null);
				boolean bRet=false;
				if(u!=null)
				{
					bRet=vobjectusers.checkTokenForAnyInstance(u.user_id,32768,"tok_Use");
				}
				sb.append(bRet?1:0);
			}
			else if("ICalRSSEnabled".equals(s))
			{
				sb.append(WebApp.getBooleanProperty("EnableICalExport", true)?1:0);
			}
			else if("LocationAtEventLevel".equals(s))
			{
				sb.append(WebApp.getBooleanProperty("EnableLocations", true)?1:0);
			}
			else if("SSLRequired".equals(s))
			{
				sb.append(WebApp.getBooleanProperty("RequireSSL", false)?1:0);
			}
			// No branch appended anything, so the heading has no handler.
			if(sb.length()==iLen)
			{
				sb.append(QUOTE).append(s).append(" - Not Implemented").append(QUOTE);
			}
			sb.append(',');
		}
		// Removes the comma after the last cell.
		sb.setLength(sb.length()-1);
		// The field is cleared before the connection returns to the pool, so later helper calls
		// cannot reuse it.
		this.conn=null;
		cnConnection.freeConnection();
		return sb.toString();
	}
	
	
	/**
	 * Configuration paths are read as UTF-8 lines. The heading row is printed first, and each
	 * configuration that qualifies then produces one data row in input order.
	 */
	public static void main(String[] args) throws IOException
	{	
		
		FeatureUsageReporter fur=new FeatureUsageReporter();
		final String ENCODING="UTF-8";
		InputStream in=System.in;		
		BufferedReader br=new BufferedReader(new InputStreamReader(in, ENCODING));
		
		System.out.println(fur.getHeadingsCSV());
		String strFile=null;
		while((strFile=br.readLine())!=null)
		{
			WebApp.setPropertiesFile(new File(strFile));
			// Skip configurations where setup is incomplete or licensed features are set.
			if(!WebApp.getBooleanProperty("InitialSetup") && WebApp.getProperty("LicensedFeatures")==null)
			{
				try
				{
					WebApp.clearLicensingModel();
					// The input variable is reused to hold the output row.
					strFile=fur.executeTests();
					System.out.println(strFile);
				}
				catch(SQLException sql)
				{
					// A failure is printed to standard error and the loop continues with the next
					// configuration.
					System.err.println(sql);
				}
			}
			
			
		}
		
	}

}
