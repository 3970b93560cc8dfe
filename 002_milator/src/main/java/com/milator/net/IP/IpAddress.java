/*
 * Parses and holds a dotted address as an array of shorts, so that values up to 255 stay positive,
 * and derives masked network and broadcast addresses from it. Parsing goes through
 * octetStringIntoShortArray. Reads take copies via getOctetArray. applyNetMask changes the
 * instance it is called on, while getBroadcastAddress builds a new one.
 */
package com.MilaTor.net.IP;

public class IpAddress{
	private static final int MAX_IP_OCTETS = 32; 
	/**
	 * Parsed input replaces this array with one sized to the octet count, so its length need not
	 * be 4.
	 */
	private short[] aOctets = new short[4];
	
	public IpAddress(){
		//Default Constructor
	}
	
	public IpAddress( String sIPAddress) throws MalformedIPAddressException{
		aOctets = octetStringIntoShortArray( sIPAddress );
	}

	public IpAddress ( IpAddress source ){
		short[] aNewOctets = source.getOctetArray();
		aOctets = new short[aNewOctets.length];
		for ( int c = 0; c < aNewOctets.length; ++c ){
			aOctets[c] = aNewOctets[c];
		}
	}
	
	private IpAddress( short[] aNewOctets ){
		aOctets = aNewOctets;
	}
	
	public IpAddress applyNetMask( String netMask ) throws MalformedIPAddressException{
		return applyNetMask( new IpAddress( netMask ) );
	}
	
	public IpAddress getBroadcastAddress( String netMask ) throws MalformedIPAddressException{
		IpAddress mask = new IpAddress( netMask );
		// Using Unsigned byte arithmetic
		short[] aNewOctets = new short[aOctets.length];
		short[] aMaskOctets = mask.getOctetArray();
		// The loop runs over the mask's length and indexes this address with it, so the mask must
		// not be longer. The mask array is a copy, so overwriting it leaves the mask object
		// unchanged.
		for ( int c = 0; c < aMaskOctets.length; c++ ){
			aNewOctets[c] = aOctets[c];
			aNewOctets[c] &= aMaskOctets[c];
			// A mask octet of 0 becomes byte -1, and one of 255 becomes 0.
			aMaskOctets[c] = (byte) ( ~aMaskOctets[c] & 0xffff );
			aNewOctets[c] |= aMaskOctets[c];
			if ( aNewOctets[c] < 0 ) aNewOctets[c] = (short) ( 256 - (byte) aNewOctets[c] * -1 );
		}
		return new IpAddress ( aNewOctets );
	}
	
	/**
	 * ANDs each octet in place and returns this, so the caller's address is changed. The mask must
	 * have at least as many octets as this address.
	 */
	public IpAddress applyNetMask( IpAddress netMask ){
		short[] aMaskOctets = netMask.getOctetArray();
		for ( int c = 0; c < aOctets.length; c++ ){
			aOctets[c] &= aMaskOctets[c];
		}
		return this;
	}
	
	@Override
	public int hashCode(){
		int retVal = 0;
		for ( int c = 0; c < aOctets.length; c++ ){
			retVal <<= 8;
			retVal += aOctets[c];
		}
		return retVal;
	}
	
	@Override
	public boolean equals( Object o ){
		boolean retVal = false;
		if ( o != null ){
			// A String compares equal when it matches the dotted form exactly.
			if ( o instanceof String ){
				retVal = this.toString().equals(o);
			}else if ( o instanceof IpAddress ){
				IpAddress ipa = (IpAddress) o;
				short[] aIPAOctets = ipa.getOctetArray();
				retVal = aIPAOctets.length == aOctets.length;
				for ( int c = 0; c < aOctets.length; c++ ){
					retVal &= aOctets[c] == aIPAOctets[c];
				}
			}
		}
		return retVal;
	}
	
	public short[] getOctetArray(){
		short[] aNewOctets = new short[aOctets.length];
		System.arraycopy( aOctets, 0, aNewOctets, 0, aOctets.length );
		return aNewOctets;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		for ( int i=0; i< aOctets.length; i++ ){
			sb.append( aOctets[i] );
			if ( i < aOctets.length - 1 ) sb.append('.');
		}
		return sb.toString();
	}
	
	/**
	 * Static Method used to convert an IP String into an array of short[] for internal use
	 * We use short instead of bytes because unsigned 255 is encoded as a signed single as -1 in Bytes.
	 */
	private static short[] octetStringIntoShortArray( String sIPAddress ) throws MalformedIPAddressException{
		int iIndex = 0;
		// Append a trailing '.' so the parsing loop also handles the last octet
		char[] aChars = (sIPAddress += ".").toCharArray();
		StringBuffer sb = new StringBuffer();
		short[] aOctets = new short[MAX_IP_OCTETS];
		for ( int i=0; i < aChars.length; i++ ){
			int iValue;
			switch ( aChars[i] ){
				case '.':
					try{
						iValue = Integer.parseInt( sb.toString() );
					}catch ( NumberFormatException ex ){
						throw new MalformedIPAddressException();
					}
					// An empty segment, as in "" or "1..2", fails parseInt and is rejected above.
					if ( iValue < 0 || iValue > 255 ) throw new MalformedIPAddressException();
					aOctets[iIndex] = (short) iValue;
					sb.setLength(0);
					iIndex++;
					break;
				default:
					sb.append(aChars[i]);
			}
		}
		if ( iIndex == 0 ) throw new MalformedIPAddressException();
		short[] aNewArray = new short[iIndex];
		for ( int c = 0; c < aNewArray.length; c++ ){
			aNewArray[c] = aOctets[c];
		}
		return aNewArray;
	}

	/**
	 * Function to test a String ip address against the ip address and mask provided by two other strings. 
	 */
	public static boolean checkAddressInNetwork( String ipAddress, String strAddress, String strMask ){
		boolean retVal = false;
		if ( ipAddress != null && strAddress != null && strMask != null ){
			try{
				IpAddress ip = new IpAddress( ipAddress );
				String addr2check = ip.applyNetMask( strMask ).toString();
				retVal = addr2check.equals( strAddress );
			}catch ( MalformedIPAddressException e ){
				e.printStackTrace ( System.err );
			}
		}
		return retVal;
	}
}
