package com.MilaTor.net.IP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Provides utility to load a file containing a list of address lines and subsequently test candidate IP address against that list.
 * Machines present in the list can have both a Network address and Machine masks
 *
 */
public class AddressListVerifier {
	/**
	 * When set to true enables debug print statements
	 */
	private static final boolean DEBUG = false;	
	private ListData data;
	private File fSource;
	private static class ListData{
		public List<SubnetUtils.SubnetInfo> addressList = new ArrayList<>();
		public Map<String, Boolean> ipCache = Collections.synchronizedMap(new HashMap<String, Boolean>());
		public long lListTime = Long.MIN_VALUE;
	}

	/**
	 * Construct a new instance for the specified file.
	 * The file is checked for changes on each query and reloaded when it has been modified.
	 * 
	 * @param fSource
	 * @throws FileNotFoundException when the specified File is not found
	 * @throws IOException when the specified File isn't readable.
	 */
	public AddressListVerifier(File fSource)  throws FileNotFoundException, IOException{
		this.fSource = fSource;
		if ( this.fSource == null ) throw new IllegalArgumentException();
		
		if ( !this.fSource.exists() ) throw new FileNotFoundException( this.fSource.getAbsolutePath() );
		if ( !this.fSource.canRead() ) throw new IOException("File: " + this.fSource.getAbsolutePath() + " is not readable." );
	}

	/**
	 * Returns the ListData structure containing the currently cached IP addresses
	 * Load the value of they are not loaded or the file has been updated after the last read
	 */
	private ListData getData(){
		ListData retVal;
		//load the address list data if we have not or it has changed
		synchronized (this){
			if ( this.data == null || fSource.lastModified() > this.data.lListTime ){
				ListData newData = new ListData();
				newData.lListTime = fSource.lastModified();
				
				try ( InputStream is = Files.newInputStream(fSource.toPath()); BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))){
					for ( String line; (line=br.readLine() ) != null; ){
						line = line.trim();
						//skip any comment or blank line
						if ( line.length() > 0 && line.charAt(0) != '#' ){
							SubnetUtils su = new SubnetUtils(line);
							//a /32 entry is a single host, so its own address must count as in range
							if ( line.endsWith("/32") ){
								su.setInclusiveHostCount(true);
								if ( DEBUG ) System.err.println( "AddressListVerifier.getList() DEBUG: Treating Address: \"" + line + "\" as Host IP." );
							}else{
								if ( DEBUG ) System.err.println( "AddressListVerifier.getList() DEBUG: Treating Address: \"" + line + "\" as Network IP." );
							}
							newData.addressList.add( su.getInfo() );
						}
					}
					if ( newData.addressList.isEmpty() ){
						System.err.println("AddressListVerifier.getList() WARN: No Entries loaded from list: " + fSource.getAbsolutePath() );
					}
				}catch (IOException e){
					System.err.println("Error reading file: " + fSource.getAbsolutePath() );
					e.printStackTrace( System.err );
					//keep the previous list if there is one, and retry the read on the next query
					newData.lListTime = Long.MIN_VALUE;
					if ( this.data != null ) newData = this.data;
				}
				
				this.data = newData;
			}
			//must be within the synchronized block
			retVal = this.data;
		}
		return retVal;
	}
	
	/**
	 * Tests the specified IP address against the loaded address list and returns true if it is present false otherwise.
	 */
	public boolean contains(String sIP){
		ListData d = getData();
		Boolean retVal = Boolean.FALSE;
		if ( !d.ipCache.containsKey( sIP ) ){
			if ( DEBUG ) System.err.println( "AddressListVerifier.contains( " + sIP + " ) not in cache." );
			for ( SubnetUtils.SubnetInfo i : d.addressList){
				if ( i.isInRange(sIP) ){
					if ( DEBUG ) System.err.println( "AddressListVerifier.contains( " + sIP + " ) found with SubnetInfo: " + i.getAddress() + "/" + i.getNetmask() );
					retVal = Boolean.TRUE;			
					break;				
				}
			}
			d.ipCache.put(sIP, retVal);
		}else{
			if ( DEBUG ) System.err.println( "AddressListVerifier.contains( " + sIP + " ) is in cache." );
			retVal = d.ipCache.get(sIP);
			if ( DEBUG ) System.err.println( "AddressListVerifier.contains( " + sIP + " ) " + (retVal.booleanValue() ? "found" : "not found" ) + " in cache." );
		}
		return retVal.booleanValue();
	}
	
	/** A simple test case main function */
	public static void main ( String[] args) throws IOException{
		// @formatter:off
		String[] platformMap = { "127.0.0.1/32", "203.0.113.0/24", "192.168.1.0/24", "10.0.0.0/8" };
		String[][] testCases = { 
				{"127.0.0.1", "y"}, {"127.0.0.2", "n"}, //make sure a /32 entry matches its single machine address
				{"192.168.1.122", "y"}, {"192.168.1.122", "y"}, {"192.168.2.22", "n"}, 
				{"203.0.113.122", "y"}, 
				{"200.200.200.200", "n"}, {"10.15.12.134", "y"} };
		// @formatter:on
		
		//first we write the platformMap entries into a temp file 
		//preceded by a comment line that must be ignored
		File f1 = File.createTempFile("addressList", null );
		try( PrintWriter fw = new PrintWriter( f1 ); ){
			fw.println("# Ignore Test line!");
			for ( String s : platformMap) fw.println(s);
		}
		//Now load the list and check each test case
		AddressListVerifier avl = new AddressListVerifier( f1 );
		String test = "Test Address: ";
		for ( String[] sArray : testCases ){
			if ( avl.contains( sArray[0] ) ){
				System.out.println( test + sArray[0] + ( "y".equals( sArray[1] ) ? " address found as expected." : " address found WHEN NOT EXPECTED." ) );
			}else{
				System.out.println( test + sArray[0] + ( "n".equals( sArray[1] ) ? " address not found as expected." : " address NOT FOUND WHEN IT SHOULD HAVE BEEN." ) );
			}
		}
		//finally, delete the temp file if we can to keep things tidy...
		f1.delete();
	}
}
