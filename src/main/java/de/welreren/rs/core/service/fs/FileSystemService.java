/*
 * Deletes files, and keeps those that cannot be deleted at once on a shared list for later
 * retries. safeRemove tries an immediate delete and falls back to scheduleRemove. Each call to
 * remove works on a snapshot of that list. It drops an entry once its file is deleted or already
 * gone, or once the entry is older than maxTimeToLive, which defaults to ten minutes. start must
 * run before anything is scheduled, because the list, which doubles as the lock object, is null
 * until then and again after stop.
 */
package de.welreren.rs.core.service.fs;

import de.welreren.rs.core.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemService {

    protected Log log = LogFactory.getLog(this.getClass());

    private static class FileEntry implements Serializable {

        private static final long serialVersionUID = -4467679349655424097L;

        public final File file;

        public final long time;

        public FileEntry(File aFile, long aTime) {
            this.file = aFile;
            this.time = aTime;
        }

        /**
         * The age is measured in milliseconds from the moment the file was scheduled, not from its
         * last failed attempt.
         */
        public boolean isExpired(long aMaxTimeToLive) {
            return (System.currentTimeMillis()-this.time > aMaxTimeToLive); 
        }
    }

    /**
     * 10*60*1000 = 600000 ms.
     */
    private long maxTimeToLive = 10*60*1000;
    private List<FileEntry> removeEntries;

    public synchronized void start() {
        this.removeEntries = new ArrayList<FileEntry>();
    }

    public synchronized void stop() {
        this.removeEntries = null;
    }

    /**
     * Deletion runs over this copy outside the lock, so a slow delete does not block
     * scheduleRemove, and adding entries meanwhile cannot disturb the loop.
     */
    private List<FileEntry> cloneEntriesList() {
        List<FileEntry> entries = new ArrayList<FileEntry>();
        synchronized (this.removeEntries) {
            entries.addAll(this.removeEntries);
        }
        return entries;
    }

    private void removeEntry(FileEntry aEntry) {
        synchronized (this.removeEntries) {
            // FileEntry does not override equals, so this removes that exact entry object. The
            // same file scheduled twice stays as two separate entries.
            this.removeEntries.remove(aEntry);
        }
    }

    public void safeRemove(File aFile) {

        try {
            // Only a false result schedules a retry. If deleteSilently throws, the exception is
            // logged and the file is not scheduled.
            if (!FileUtil.deleteSilently(aFile)) {
                scheduleRemove(aFile);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void scheduleRemove(File aFile) {
        synchronized (this.removeEntries) {
            this.removeEntries.add(new FileEntry(aFile, System.currentTimeMillis()));
        }
    }

    public void remove() {

        for (FileEntry next: cloneEntriesList()) {
            if (next.file.exists()) {
                boolean deleted = FileUtil.deleteSilently(next.file, 3);
                if (deleted) {
                    removeEntry(next);
                } else {
                    // A file that still fails but is not yet expired stays on the list for the
                    // next call. Its age keeps growing from the time it was first scheduled.
                    if (next.isExpired(this.maxTimeToLive)) {
                        // With the default, 600000 / 1000 reports 600 seconds.
                        log.warn("failed to delete file-entry["+next.file.getAbsolutePath()+"] after["+(this.maxTimeToLive/1000)+"] seconds -> drop object from RAM");
                        removeEntry(next);
                    }
                }
            } else {
                // A file that already disappeared needs no further attempts.
                removeEntry(next);
            }
        }

    }

    public void setMaxTimeToLive(long aMaxTimeToLive) {
        this.maxTimeToLive = aMaxTimeToLive;
    }

}
