/*
 * Builds random strings from fixed character sets and hashes text into Base64-encoded digests.
 */
package com.welreren.oms.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

/**
 * Common utility functions when dealing with Strings
 */
public class Strings {


	// - No lowercase l (because of 1)
	// - No lowercase o (because of 0)
	// - No uppercase i (because of 1)
	
	public static final String LOW_CHARS = "abcdefghjkmnpqrstuvwxyz";
	public static final String CAPITAL_CHARS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";
	public static final String DIGIT_CHARS = "1234567890";
	
	public static final String LOW_PLUS_DIGIT_CHARS = LOW_CHARS + DIGIT_CHARS;
	/**
	 * 23 lowercase, 25 capital and 10 digit characters give 58 choices per position.
	 */
	public static final String ALL_CHARS = LOW_CHARS + CAPITAL_CHARS + DIGIT_CHARS;
	
	/**
	 * Each position is drawn independently and uniformly from aSource with a new SecureRandom; a
	 * length of zero or less gives an empty result, and an empty source makes nextInt throw
	 * IllegalArgumentException.
	 */
	public static String random(String aSource, int aLength) {
		StringBuffer sb = new StringBuffer();
		Random rnd = new SecureRandom();
		for (int i=0;i<aLength;i++) {
			sb.append(aSource.charAt(rnd.nextInt(aSource.length())));
		}
		return sb.toString();
	}
	
	public static String random(int aLength) {
		return random(ALL_CHARS, aLength);
	}

	
	
	
	private static String getBASE64String(byte[] aData) throws Exception {
		return Base64.getEncoder().encodeToString(aData);
	}
	
	public static String md5(String aString) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(aString.getBytes("UTF-8"));
		// The text is encoded as UTF-8 before hashing; the 16-byte MD5 digest becomes 24 Base64
		// characters.
		return getBASE64String(md.digest());
	}
	
	public static String sha(String aString) throws Exception {
		// Standard providers map "SHA" to SHA-1, whose 20-byte digest encodes to 28 Base64
		// characters.
		MessageDigest md = MessageDigest.getInstance("SHA");
		md.update(aString.getBytes("UTF-8"));
		return getBASE64String(md.digest());
	}
	
	
}
