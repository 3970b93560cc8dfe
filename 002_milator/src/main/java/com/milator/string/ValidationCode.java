package com.MilaTor.string;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ValidationCode {
	
	private ValidationCode() { }
	
	/**
	 * Generate a numeric validation code using the passed in SecureRandom Instance. 
	 * 
	 * @param sr SecureRandom Instance.
	 * @param nDigits the number of digits desired.
	 * @return String consisting of nDigits number of digits from 0-9
	 */
	static public String generateValidationCode(SecureRandom sr, int nDigits) {
		StringBuilder sb = new StringBuilder(nDigits);
		byte [] b = new byte [nDigits];
		sr.nextBytes(b);
		
		for (byte c : b) {
			int i = c >= 0 ? (int)c:(int)c*-1;
			int v = '0' + (i % 10);
			sb.append((char)v);
		}
		return sb.toString();	
	}
	
	/** 
	 * Generate an N digit validation code.
	 * 
	 * @return A string containing only numeric digits up to the number of digits requested, or null if SHA1PRNG is unavailable. 
	 */
	static public String generateValidationCode(int nDigits) {
		SecureRandom sr;
		try {
			sr = SecureRandom.getInstance("SHA1PRNG");
			return generateValidationCode(sr, nDigits);
		} 
		catch (NoSuchAlgorithmException e) {
			Logger.getAnonymousLogger().log(Level.SEVERE, e.toString());
		}
		
		return null;
	}
	
	
	/**
	 * Test/Driver harness.
	 */
	static public void main (String [] args) {

		for (int i = 5; i < 25; i++)
			System.out.println(generateValidationCode(i));
	}
}
