/*
 * Rejects strings with leading or trailing whitespace, as String.trim sees it, by throwing a coded
 * RSException carrying the text cut to 100 characters plus ...; the Set overload collects the
 * exception instead. Null passes.
 */
package de.welreren.rs.core.util;

import de.welreren.rs.core.api.RSException;

import java.util.Set;

public class ValidationUtil {

    public static void validateNoWhitespaceCharacters(String aTest) throws RSException {
        if (aTest != null && !aTest.equals( aTest.trim() )) {
            String test = aTest.length() < 100 ? aTest : aTest.substring( 0, 100 ) + "...";
            throw new RSException( "no leading and trailing whitespaces allowed[{{test}}]" )
                    .code( "rs.validation.whitespace-character" )
                    .add( "test", test );
        }
    }

    public static void validateNoWhitespaceCharacters(String aTest, Set<RSException> aErrors) {
        try {
            validateNoWhitespaceCharacters( aTest );
        } catch (RSException e) {
            aErrors.add( e );
        }
    }
}
