/*
 * Extracts the quoted APIVersion value from a dom4j processing instruction's text, throwing a
 * checked Exception when the instruction, its text or the value is missing.
 */
package de.welreren.rs.core.util;

import org.dom4j.ProcessingInstruction;

public class ImportUtil {

    public static String getAPIVersion(ProcessingInstruction aPte) throws Exception {
        if (aPte == null) {
            throw new Exception( "no pte" );
        }

        String pteText = aPte.getText();
        if (pteText == null) {
            throw new Exception( "no pte-text" );
        }

        String apiVersionString = "APIVersion=\"";
        int posKey = pteText.indexOf( apiVersionString );
        int posStart = posKey + apiVersionString.length();
        int posEnd = pteText.indexOf( "\"", posStart );

        // Without the key posKey is -1 and posStart becomes 11, so posEnd alone could match an
        // unrelated quote; both checks are required.
        if ((posKey >= 0) && (posEnd >= 0)) {
            return pteText.substring( posStart, posEnd );
        }
        throw new Exception( "api-version not found" );
    }

}
