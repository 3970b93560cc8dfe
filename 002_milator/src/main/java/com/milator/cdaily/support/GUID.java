/*
 * Each identifier is a lowercase hex MD5 of the host name and customer name, computed once at
 * class load, then a dash and a java.rmi UID. The prefix tells hosts and customers apart, and the
 * UID keeps identifiers unique on one host. main fills in identifiers for calendar items that lack
 * one.
 */
package com.milator.cdaily.support;

import com.MilaTor.string.util;
import com.milator.cdaily.business.calitem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Generates GUIDs for the application.  Each GUID is an MD5 hash of the host
 * name and customer name followed by a unique UID.
 */
public class GUID
{
	private static String guidPrefix=null;
	/**
	 * Runs once, at class load, so the customer name is whatever the properties hold at that
	 * moment. If the host lookup fails, only " - " plus the customer name is hashed.
	 */
	static
	{
		StringBuffer sbTmp=new StringBuffer();
		try
		{
			sbTmp.append(InetAddress.getLocalHost().getHostName());
		}
		catch(UnknownHostException e)
		{}
		sbTmp.append(" - ").append(WebApp.getProperty("CustomerName"));
		try
		{
			guidPrefix=util.toHexString(MessageDigest.getInstance("MD5").digest(sbTmp.toString().getBytes())).toLowerCase();
		}
		catch(NoSuchAlgorithmException e)
		{
			guidPrefix="";
		}		
	}
	private GUID()
	{
	}
	
	public static String generateGUID()
	{
		UID unique=new UID();

		return guidPrefix+"-"+unique.toString();
	}
	
	public static void main(String[] args) throws IOException
	{
		WebApp.setPropertiesFile(args[0]);
		Vector<calitem> calitems=calitem.getItems();
		for(int i=0;i<calitems.size();i++)
		{
			calitem ci=calitems.elementAt(i);
			// Only items without an identifier are updated; the first SQLException ends the run,
			// and items already updated keep their new values.
			if(ci.itemguid==null)
			{
				ci.itemguid=generateGUID();
				System.out.println("Processing calitem "+ci.cal_item_id+" GUID="+ci.itemguid);
				try
				{
					ci.update();
				}
				catch(SQLException sql)
				{
					System.out.println(sql);
					return;
				}
			}
		}
	}
}//end class GUID
