/*
 * Concatenates the configured SQL script resources, byte for byte and in list order, into one file
 * named after the database type. main only loads the two Spring context files and looks up the
 * bean; start and stop are public so bean definitions can call them. start opens the output,
 * copies each resource and closes the output even when copying fails.
 */
package de.welreren.rs.server.dbutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;

public class GenerateRSScript {

    /**
     * Copy buffer of 65536 bytes, allocated anew for each resource.
     */
    final private static int k64 = 64 * 1024;
    /**
     * the sql-script with processed CREATE & DROP statements of all DB-Constants
     */
    private List<Resource>   resources;

    /**
     * type of the DB
     */
    private String           database;

    private File getOutFile() {
        // Relative to the working directory; a missing dist directory makes the FileOutputStream
        // constructor throw, and an unset database yields rs.null.sql.
        return new File("dist/rs." + database + ".sql");
    }

    public void start() throws Exception {
        FileOutputStream out = null;
        try {
            // Opening truncates any earlier script with the same name.
            out = new FileOutputStream(getOutFile());

            // process resources (sql scripts)
            if (resources != null) {
                processResources(resources, out);
            }

            // Printed even when no resources were set, in which case the file is left empty.
            System.out.println("created db-initialize-script[" + getOutFile().getAbsolutePath() + "]");

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    public void stop() {
    }

    private void processResources(List<Resource> aResources, FileOutputStream aOut) throws IOException {
        InputStream in = null;
        for (Resource resource : resources) {
            try {
                System.out.print("processing " + resource.getFilename() + " ... ");
                in = resource.getInputStream();
                byte buf[] = new byte[k64];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop; with a positive length it
                // never returns 0 otherwise.
                while ((len = in.read(buf, 0, k64)) > 0) {
                    // Nothing is written between scripts, so each script must end with its own
                    // statement terminator and line break for the joined file to parse.
                    aOut.write(buf, 0, len);
                }
                System.out.println("finished with " + resource.getFilename());
            } finally {
                if (in != null) {
                    try {
                        // Failures on close are swallowed so the next resource is still processed.
                        in.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    public void setResources(List<Resource> aResources) {
        resources = aResources;
    }

    public void setDatabase(String aDatabase) {
        database = aDatabase;
    }

    @SuppressWarnings("resource")
    public static void main(String[] aArgs) {

        ClassPathXmlApplicationContext ctx = null;
        try {
            // load the application context here; All other tasks are contained in the bean-methods.
            ctx = new ClassPathXmlApplicationContext(new String[] { 
                    "de/welreren/rs/server/dbutil/dbutil.xml",
                    "de/welreren/rs/server/dbutil/properties.xml" });
            ctx.getBean("createDBInitScript");
        }

        catch (Exception e) {
            // The exception is only printed, so main still returns normally after a failure.
            e.printStackTrace();
        }

        finally {
            if (ctx != null) {
                // Closing the context destroys its singleton beans; a failing close is ignored.
                try { ctx.close(); } catch (Exception e) { /* be quiet! */ }
                ctx = null;
            }
        }
    }
}
