/*
 * Hashes, checks and generates user passwords. hashPassword appends the configured salt to the
 * text (null counts as empty), digests the UTF-8 bytes with MD5 and turns the digest into
 * lowercase hex via hex. checkPasswordStrength enforces only a minimum length, and
 * createInitialPassword builds a random digit string whose size comes from that same minimum.
 */
package de.welreren.rs.auth.service.user;

import de.welreren.rs.core.api.RSException;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * simple password service
 */
public class UserPasswordServiceImpl implements UserPasswordService {

	/** random source for initial passwords */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Each byte is masked to 0..255 and ORed with 0x100, so toHexString always yields three
	 * digits; substring(1, 3) drops the leading 1 and keeps a zero-padded pair, e.g. 0x0A becomes
	 * "10a" and then "0a".
	 */
	private static String hex(byte[] aArray) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < aArray.length; ++i) {
			sb.append(Integer.toHexString((aArray[i] & 0xFF) | 0x100).toLowerCase()
					.substring(1, 3));
		}
		return sb.toString();
	}

	/** minimum password length */
	private int minPasswordLength;

	/** salt for password encryption */
	private String salt;

	/* ============================================================ */

	@Override
	public String hashPassword(String aString) throws RSException {
		try {
			String s = (aString == null) ? "" : aString;
			s += salt;

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes("UTF-8"));
			return hex(md.digest());
		} catch (Throwable t) {
			// Any failure, such as an unknown algorithm or encoding, is wrapped with its message
			// and cause.
			throw new RSException(t.getMessage(), t);
		}
	}

	@Override
	public void checkPasswordStrength(String aString) throws RSException {
		if (aString==null) {
			throw new RSException("no password");
		}
		// With the default minimum of 0, every non-null string passes, including the empty one.
		if (aString.length() < minPasswordLength) {
			RSException e = new RSException("minimum password length is {{length}}");
			e.code("rs.user.password-length").add("length", String.valueOf(minPasswordLength));
			throw e;
		}
	}

	@Override
	public String createInitialPassword() throws RSException {
		StringBuffer pw = new StringBuffer();
		// Each pass adds a number from 48 to 122, which is two or three digits, so a minimum of 8
		// gives 10 numbers and 20 to 30 digits.
		for (int i = 0; i < minPasswordLength + 2; i++) {
			// appends the numeric value, not the character
			pw.append(RANDOM.nextInt(75) + 48);
		}
		return pw.toString();
	}

	/* ============================================================ */

	public int getMinPasswordLength() {
		return minPasswordLength;
	}

	public void setMinPasswordLength(int aMinPasswordLength) {
		minPasswordLength = aMinPasswordLength;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String aSalt) {
		salt = aSalt;
	}

}
