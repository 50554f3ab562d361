/*
 * Encodes and decodes group names by prefix: auth: marks an authentication group and sys: a system
 * group. Each create method prepends its prefix, each is-method tests for it, and each read method
 * strips it after checking, so reading a created group returns the original name.
 */
package de.welreren.rs.core.util;

public class LockGroupUtil {

    public static final String AUTH_PREFIX = "auth:";
    private static final int AUTH_PREFIX_LENGTH = AUTH_PREFIX.length();

    public static final String SYSTEM_PREFIX = "sys:";
    private static final int SYSTEM_PREFIX_LENGTH = SYSTEM_PREFIX.length();

    public static boolean isAuthenticationGroup(String aGroup) {
        if (aGroup != null && aGroup.startsWith( AUTH_PREFIX )) {
            return true;
        }
        return false;
    }

    /**
     * Throws a RuntimeException for null or unprefixed input; for auth:abc the result is abc.
     */
    public static String readAuthenticationFromGroup(String aGroup) {
        if (!isAuthenticationGroup( aGroup )) {
            throw new RuntimeException( "can't find authentication-group header -> " + AUTH_PREFIX );
        }
        return aGroup.substring( AUTH_PREFIX_LENGTH );
    }

    /**
     * A null argument yields the text auth:null through string concatenation.
     */
    public static String createAuthenticationGroup(String aAuthentication) {
        return AUTH_PREFIX + aAuthentication;
    }

    public static boolean isSystemGroup(String aGroup) {
        if (aGroup != null && aGroup.startsWith( SYSTEM_PREFIX )) {
            return true;
        }
        return false;
    }

    public static String readSystemNameFromGroup(String aGroup) {
        if (!isSystemGroup( aGroup )) {
            throw new RuntimeException( "can't find system-group header -> " + SYSTEM_PREFIX );
        }
        return aGroup.substring( SYSTEM_PREFIX_LENGTH );
    }

    public static String createSystemGroup(String aName) {
        return SYSTEM_PREFIX + aName;
    }
}
