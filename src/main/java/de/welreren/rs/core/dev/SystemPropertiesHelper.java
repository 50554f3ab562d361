/*
 * Copies the entries of the classpath resource rs.core.properties whose keys start with "pf." or
 * "rs.server" into JVM system properties on start, and removes them on stop. stop loads the
 * resource again on its own, so it clears the matching keys that the resource holds at that
 * moment.
 */
package de.welreren.rs.core.dev;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * helper to set rs-properties from classpath-file[rs.core.properties] as
 * system-properties<br>
 * <p/>
 * only keys starting with <code>pf.</code> or <code>rs.server</code> are set on
 * start and cleared again on stop
 */
public class SystemPropertiesHelper {

    public void start() throws Exception {
        final Properties props = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("rs.core.properties")) {
            props
                .load(in);
        } catch (final IOException e) {
            // A load failure reaches the caller as an unchecked exception that carries only this
            // message.
            throw new RuntimeException(
                "cannot load properties from classpath-file[rs.core.properties]");
        }

        for (final Object next : props.keySet()) {
            final String key = (String) next;
            // The prefix "rs.server" has no trailing dot, so a key such as "rs.serverX" matches as
            // well.
            if (key.startsWith("pf.") || key.startsWith("rs.server")) {
                System.setProperty(key, props.getProperty(key));
            }
        }
    }

    public void stop() {
        final Properties props = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("rs.core.properties")) {
            props
                .load(in);
        } catch (final IOException e) {
            throw new RuntimeException(
                "cannot load properties from classpath-file[rs.core.properties]");
        }

        for (final Object next : props.keySet()) {
            final String key = (String) next;
            if (key.startsWith("pf.") || key.startsWith("rs.server")) {
                // The property is removed even if another source had set it before start.
                System.clearProperty(key);
            }
        }
    }
}
