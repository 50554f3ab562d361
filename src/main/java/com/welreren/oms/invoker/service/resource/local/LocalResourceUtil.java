/*
 * Computes where a stored resource lives on disk: two directory levels taken from the low decimal
 * digits of the id, then a file named id + "." + file name.
 */
package com.welreren.oms.invoker.service.resource.local;

import java.io.File;

public class LocalResourceUtil {
    public static File getFile(File aBaseDir, LocalResourceLocator aLocator) {
        return new File(getHomeDir(aBaseDir, aLocator),
                        aLocator.getID() + "." + aLocator.getFileName());
    }


    /**
     * Uses the last two digits of the absolute id as the first level and the third and fourth
     * digits from the end as the second, padding with '0'. For example, id 12345 gives base/45/23
     * and id 7 gives base/07/00.
     */
    public static File getHomeDir(File aBaseDir, LocalResourceLocator aLocator) {
        char[] chars  = String.valueOf(Math.abs(aLocator.getID())).toCharArray();
        char[] idx    = {'0', '0'};


        if (chars.length > 0) {
            idx[1] = chars[chars.length-1];
        }

        if (chars.length > 1) {
            idx[0] = chars[chars.length-2];
        }

        File indexA = new File(aBaseDir, new String(idx));

        idx = new char[] {'0', '0'};

        if (chars.length > 2) {
            idx[1] = chars[chars.length-3];
        }

        if (chars.length > 3) {
            idx[0] = chars[chars.length-4];
        }

        return new File(indexA, new String(idx));
    }
}
