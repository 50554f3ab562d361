package de.welreren.rs.core.util;

import java.security.MessageDigest;

/**
 * MD5 digests as lowercase hex, fit for tokens and file names.
 */
public class MD5Util {

    public static String md5(String aString) throws Exception {
        return md5( aString.getBytes( "UTF-8" ) );
    }

    public static String md5(byte[] aBytes) throws Exception {
        return HashUtil.hex( MessageDigest.getInstance( "MD5" ).digest( aBytes ) );
    }
}
