/*
 * Loads the configuration file named by the first argument, then links each calendar item that
 * carries XML data to a location record. Address lines from the item's XML tab data are normalized
 * by cleanAddress. The first line becomes the location name, and the rest plus city, state and zip
 * become the address text. An existing location with that name is reused; otherwise a new one is
 * stored before the item is updated.
 */
package com.milator.cdaily.support.db;

import com.MilaTor.string.StringUtil;
import com.milator.cdaily.business.calitem;
import com.milator.cdaily.business.location;
import com.milator.cdaily.support.WebApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class LocationConverter
{
	/**
	 * Treats both null and empty input as missing and returns nullStr for them.
	 */
	private static String nvl(String str, String nullStr)
	{
		if (StringUtil.isEmpty(str))
			return nullStr;
		else
			return str;
	}

	/**
	 * Abbreviates directions and street types. For example, "123 North Main street." loses its
	 * dot, becomes "123 N Main street" and then "123 N Main St". Null or empty input is returned
	 * unchanged.
	 */
	private static String cleanAddress(String org)
	{
		if (StringUtil.isEmpty(org))
			return org;
		
		String ret=org;
		
		if (org.endsWith("."))
			ret=ret.substring(0,ret.length()-1);
		
		String [][] fixUps = {
				{"street", "St"},
				{"avenue", "Ave"},
				{"st", "St"},
				{"road",  "Rd"},
				{"parkway",  "pkwy"},
				{"way", "Wy"},
				{"aenue","Ave"},
				{"drive", "Dr"},
				{"lane", "Ln"}
				};

		String [] dirs = {"North","South","East","West"};
		
		for (String d : dirs)
		{
			String regex="(?i)\\s"+d+"\\s";
			if (ret.matches(".*"+regex+".*"))
				ret=ret.replaceAll(regex, " "+d.substring(0, 1)+" ");
			
			regex="(?i)\\s"+d.substring(0,1)+"\\.\\s";
			if (ret.matches(".*"+regex+".*"))
				ret=ret.replaceAll(regex, " "+d.substring(0, 1)+" ");
		}
			
		
		String fixedLower;
		// Each pair is tried in order against the string left by earlier pairs. A trailing word is
		// replaced at the end; otherwise the last whole-word occurrence inside the string is
		// replaced and its trailing space kept, so "12 Oak avenue Suite 5" becomes "12 Oak Ave
		// Suite 5".
		for (int i=0;i<fixUps.length;i++)
		{
			// Indexes found in this lowercase copy are applied to ret, which relies on both having
			// the same length.
			fixedLower=ret.toLowerCase(Locale.ENGLISH);
			if (fixedLower.endsWith(" "+fixUps[i][0]))
			{
				ret=ret.substring(0,fixedLower.lastIndexOf(fixUps[i][0]));
				ret=ret+fixUps[i][1];
			}
			else if (fixedLower.indexOf(" "+fixUps[i][0]+" ")>=0)
			{
				ret=ret.substring(0,fixedLower.lastIndexOf(" "+fixUps[i][0]+" ")+1)+fixUps[i][1]+
					ret.substring(fixedLower.lastIndexOf(" "+fixUps[i][0]+" ")+fixUps[i][0].length()+1);
			} 
		}
		
		System.out.println("CleanAddress - Input="+org+" Output="+ret);
		
		return ret;
	}

	public static void main(String[] args) throws IOException,
												  SQLException
	{
		Properties props = new Properties();
		props.load(new FileInputStream(args[0]));
		WebApp.setProperties(props);
		
		Vector vCI = calitem.getItems();
		Properties p;
		
		String [] fields={"Org_PhysicalAddress1","Org_PhysicalAddress2",
		                  "Org_PhysicalCity","Org_PhysicalState",
		                  "Org_PhysicalZIP"};
		String addr1,addr2,city,state,zip;
		String publicAddr;

		for (Object calItem : vCI)
		{
			calitem ci = (calitem)calItem;
			
			if (StringUtil.isEmpty(ci.xml_data))
				continue;
			
			p=ci.getXMLTabData();

			addr1=cleanAddress(p.getProperty(fields[0]));
			addr2=cleanAddress(LocationConverter.nvl(p.getProperty(fields[1]), ""));
			city=p.getProperty(fields[2]);
			// State defaults to an empty string, so the ", " separator is appended even when no
			// state is set.
			state=p.getProperty(fields[3],"");
			zip=p.getProperty(fields[4]);
			
			if (StringUtil.isEmpty(addr1))
			{
				// With no first line, the second line serves as the location name and its address
				// gets state and zip but no city; items with neither line are skipped.
				publicAddr=addr1=addr2;
				if (StringUtil.isEmpty(publicAddr))
					continue;
				if (state!=null)
					addr2=addr2+", "+state;
				if (zip!=null)
					addr2=addr2+" "+zip;
			}
			else
			{
				if (!StringUtil.isEmpty(city))
					addr2=addr2+" "+city;
				if (state!=null)
					addr2=addr2+", "+state;
				if (zip!=null)
					addr2=addr2+" "+p.getProperty(fields[4]);
			}

			// Locations are matched by name only, so items with the same first line share one
			// location, and an existing location keeps its stored address.
			location l = location.getByName(addr1);
			
			if (l==null)
			{
				l=new location();
				l.location_address=addr2;
				l.location_name=addr1;
				l.update();
			}
			
			ci.location_id=l.location_id;
			ci.update();
		}
	}

}
