/*
 * Deletes files or directory trees through Files.delete without letting failures escape: each path
 * returns a boolean and logs a warning instead of throwing, and a null file counts as success.
 */
package de.welreren.rs.core.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtil {
    private static Log log = LogFactory.getLog( FileUtil.class );

    public static boolean deleteSilently(File aFile) {
        if (aFile != null) {
            try {

                if (!Files.delete( aFile )) {
                    // A deletion that fails now is queued for removal at JVM exit before false is
                    // returned.
                    aFile.deleteOnExit();
                    log.warn( "cannot delete file/dir[" + aFile.getAbsolutePath() + "] in the moment" );
                    return false;
                }

                if (log.isDebugEnabled()) {
                    log.debug( "deleted file/dir[" + aFile.getAbsolutePath() + "]" );
                }
                return true;
            } catch (Throwable t) {
                log.warn( "cannot delete file/dir[" + aFile.getAbsolutePath() + "]" );
                return false;
            }
        }
        return true;
    }

    /**
     * Retries by recursion with a 100 ms pause and no exit-time fallback, so aTriesNumber = 2
     * gives up to three attempts; an interrupted sleep lands in the catch and returns false.
     */
    public static boolean deleteSilently(File aFile, int aTriesNumber) {
        if (aFile != null) {
            try {

                if (!Files.delete( aFile )) {
                    log.warn( "cannot delete file/dir[" + aFile.getAbsolutePath() + "] in the moment, tries-left[" + aTriesNumber + "]" );

                    if (aTriesNumber > 0) {
                        Thread.sleep( 100 );
                        aTriesNumber--;
                        return deleteSilently( aFile, aTriesNumber );
                    }
                    
                    return false;
                }

                if (log.isDebugEnabled()) {
                    log.debug( "deleted file/dir[" + aFile.getAbsolutePath() + "]" );
                }
                return true;
            } catch (Throwable t) {
                log.warn( "cannot delete file/dir[" + aFile.getAbsolutePath() + "]" );
                return false;
            }
        }
        return true;
    }

}
