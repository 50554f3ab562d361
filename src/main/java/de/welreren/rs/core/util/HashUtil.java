package de.welreren.rs.core.util;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;

public class HashUtil {

    /**
     * Two lowercase hex digits per byte.
     */
    public static String hex(byte[] aArray) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aArray.length; ++i) {
            // OR with 0x100 forces three hex digits, so substring(1, 3) keeps a leading zero: 0x0A
            // becomes "10a", then "0a".
            sb.append( Integer.toHexString( (aArray[i] & 0xFF) | 0x100 ).toLowerCase().substring( 1, 3 ) );
        }
        return sb.toString();
    }

    public static String base64(byte[] aArray) throws Exception {
        // Base64 output is plain ASCII, so decoding it as UTF-8 is exact.
        return new String( Base64.encodeBase64( aArray ), "UTF-8" );
    }

    /**
     * returns base64 encoded MD5 token from string
     * 
     * @param aString string to encode
     * @return md5 hash encoded with base64
     * @throws Exception
     */
    public static String md5(String aString) throws Exception {
        MessageDigest md = MessageDigest.getInstance( "MD5" );
        // Hashing the UTF-8 bytes keeps the result independent of the platform charset. A null
        // string throws.
        md.update( aString.getBytes( "UTF-8" ) );
        return base64( md.digest() );
    }

    /**
     * returns base64 encoded SHA token from string
     * 
     * @param aString string to encode
     * @return sha hash encoded with base64
     * @throws Exception
     */
    public static String sha(String aString) throws Exception {
        // In the standard Java providers "SHA" names SHA-1.
        MessageDigest md = MessageDigest.getInstance( "SHA" );
        md.update( aString.getBytes( "UTF-8" ) );
        return base64( md.digest() );
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println( "use: de.welreren.util.HashUtil <string>" );
            System.exit( 0 );
        }
        String word = args[0];
        System.out.println( "string: " + word );
        System.out.println( " MD5: " + md5( word ) );
        System.out.println( " SHA: " + sha( word ) );
    }
}
