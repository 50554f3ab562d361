/*
 * Starts a MemoryWarningService and then adds strings to a list without end, so heap usage climbs
 * until the service's thresholds fire or memory runs out.
 */
package de.welreren.rs.core.env;

import java.util.ArrayList;
import java.util.List;

public class MemoryWarningServiceTest {

    public static void main(String[] args) throws Exception {
        final MemoryWarningService service = new MemoryWarningService();
        service.start();
        boolean stopMe = false;

        final List<String> strings = new ArrayList<String>();
        String str = "a";
        int cnt = 0;

        while (!stopMe) {
            strings.add(str + (cnt++));
        }
    }
}
