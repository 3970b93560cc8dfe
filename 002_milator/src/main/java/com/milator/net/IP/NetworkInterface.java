package com.MilaTor.net.IP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a simple object encapsulation of a networks interface
 * used to discover the local address and network mask as well as utilities related around supporting these.<br>
 * Refer to the main method as a means of testing the current class.
 */
public class NetworkInterface{
	private String sName;
	private String sAddress;
	private String sMask;
	private String sNetwork;
	private String sBroadcast;

	private static final String sInterfaceCommand = "/sbin/ifconfig";
	
	private NetworkInterface( String sName, String sAddress, String sMask, String sBroadcast ){
		this.sAddress = sAddress;
		this.sName = sName;
		this.sMask = sMask;
		this.sBroadcast = sBroadcast;
		this.sNetwork = null;
	}
	
	public String getAddress(){
		return sAddress;
	}
	
	public String getName(){
		return sName;
	}
	
	public String getMask(){
		return sMask;
	}
	
	/**
	 * Returns the network address ( address & mask ), cached after the first computation;
	 * null if it can't be computed.
	 */
	public String getNetwork(){
		if ( sNetwork == null ){
			try{
				IpAddress ip = new IpAddress( getAddress() );
				ip.applyNetMask( getMask() );
				sNetwork = ip.toString();
			}catch ( MalformedIPAddressException e ){
				e.printStackTrace ( System.err );
			}
		}
		return sNetwork;
	}

	public String getBroadcastAddress(){
		if ( sBroadcast == null ){
			//return network with bits set to complement for all bits one that are zeroed in the mask.
			try{
				IpAddress ip = new IpAddress ( getAddress() );
				ip = ip.getBroadcastAddress( getMask() );
				sBroadcast = ip.toString();
			}catch ( MalformedIPAddressException e ){
				e.printStackTrace ( System.err );
			}
		}
		return sBroadcast;
	}

	/**
	 * Return a populated vector of Strings representing the output lines of the interface command for
	 * detailed processing.
	 * 
	 * @throws IOException when an error occurs
	 */
	private static Vector getCommandLines() throws IOException{
		IOException ioError = null;
		Vector v = new Vector();
		Process p = null;
		BufferedReader brIn = null;
		try{
			p = Runtime.getRuntime().exec( sInterfaceCommand );
			brIn = new BufferedReader ( new InputStreamReader ( p.getInputStream() ) );
			String s;
			while ( (s = brIn.readLine() ) != null ) v.addElement(s);
		}catch ( IOException ex ){
			ioError = ex;
		}
		if ( brIn != null ){
			try{ 
				brIn.close(); 
			}catch ( IOException ex){
				if ( ioError == null ){ 
					ioError = ex; 
				}
			}
		}
		if ( ioError != null ) throw ioError;
		return v;
	}
	
	public static NetworkInterface[] getInterfaces(){
		NetworkInterface[] aNILArray;
		Vector v = new Vector( 16 );
		Vector vLines;
		String sAddress = null;
		String sMask = null;
		String sBroadcast = null;
		String sName = null;
		
		try{
			vLines = getCommandLines();
		}catch ( IOException ex ){
			//ignore for now, at least we're not throwing these up to the user
			ex.printStackTrace ( System.err );
			//and return with an empty array
			return new NetworkInterface[0]; 
		}
		
		
		for ( Enumeration e = vLines.elements(); e.hasMoreElements(); ){
			String s = (String) e.nextElement();
			if ( s.length() > 0 ){
				if ( s.startsWith(" ") ){
					if ( s.indexOf( "inet addr" ) > 0 ){
						sAddress = s.substring( s.indexOf( "addr:" ) + 5 );
						//keep the text up to the next space as our sAddress
						sAddress = sAddress.substring( 0, sAddress.indexOf( ' ' ) );
						if ( s.indexOf( "cast:" ) > 0 ){
							sBroadcast = s.substring( s.indexOf( "cast:" ) + 5 );
							//keep the text up to the next space as our broadcast address
							sBroadcast = sBroadcast.substring( 0, sBroadcast.indexOf( ' ' ) );
						}
						sMask = s.substring( s.indexOf( "ask:" ) + 4 );
						v.add ( new NetworkInterface ( sName, sAddress, sMask, sBroadcast ) );
					}					
				}else{
					//new Entry: the text before the first space is the interface name
					//ie: name_of_interface Link encap....
					sName = s.substring( 0, s.indexOf( ' ' ) );
					sAddress = null;
					sMask = null;
					sBroadcast = null;
				}
			}
		}
		
		aNILArray =  new NetworkInterface[v.size()];
		for ( int i=0; i<v.size(); i++ ){
			aNILArray[i] = (NetworkInterface) v.elementAt( i );
		}
		
		return aNILArray;
	}
	
	public static void main(String[] args){
		//Local Address Test
		NetworkInterface[] aNIarray = getInterfaces();
		for ( int i=0; i<aNIarray.length; i++){
			NetworkInterface ni = aNIarray[i];
			System.out.println ( "Name: [" + ni.getName() + "]" );
			System.out.println ( "\tAddress: [" + ni.getAddress() + "]" );
			System.out.println ( "\tNetMask: [" + ni.getMask() + "]" );
			System.out.println ( "\tBroadcast:[" + ni.getBroadcastAddress() + "]" );
			System.out.println ( "\tNetwork: [" + ni.getNetwork() + "]" );
		}	
	}
}
