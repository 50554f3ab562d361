/*
 * Helpers for inspecting errors: one renders a throwable's printed stack trace as a string, the
 * other walks the cause chain from the given throwable down and reports whether any link is an
 * instance of a listed class.
 */
package de.welreren.rs.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class Exceptions {

    public static String getStackTrace(Throwable aError){
        StringWriter s = new StringWriter();
        PrintWriter w = new PrintWriter( s );
        aError.printStackTrace( w );
        return s.toString();
    }
    
    public static boolean hasNestedExceptionOfClass(Throwable aException, List<Class<? extends Exception>> aClasses) {
        Throwable ex = aException;
        while(ex!=null) {
            for(Class<?> exceptionClass : aClasses) {
                if(exceptionClass.isInstance(ex)) {
                    return true;
                }
            }
            ex = ex.getCause();
        }
        return false;
    }
}
