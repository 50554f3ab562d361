package com.welreren.oms.util;

import org.apache.commons.httpclient.HttpMethodBase;
import org.jetbrains.annotations.NotNull;

public class HttpMethodsUtil {

    /**
     * Releases Http connection silently ignoring anything thrown
     * 
     * @param aHttpMethod http connection
     */
    public static void releaseSilently(@NotNull final HttpMethodBase aHttpMethod) {
        // Catches Throwable, so even Errors raised while releasing are swallowed and never reach
        // callers.
        try {
            aHttpMethod.releaseConnection();
        } catch (Throwable e) {
            // ignore
        }
    }
}
