/*
 * Moves one file into a spooler data directory in two phases: transfer copies the source into a
 * fresh temp file, then commit moves that temp file to baseDir/dataHome/<source name> and returns
 * a SpoolerResourceLocator for it, while rollback discards it. rollbackMarked and commitMarked
 * make the producer single-use, interrupted stops a running copy, and a non-null tempFile shows
 * that a transfer has started. The required order is the three setters, one transfer, then one
 * commit or rollback; interrupt may come from another thread at any time before that end.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import de.welreren.rs.core.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SpoolerResourceProducer
implements ResourceProducer {
    private boolean rollbackMarked;
    private boolean commitMarked;
    /**
     * volatile so that an interrupt set from another thread is seen by the copy loop in transfer
     * between chunks.
     */
    private volatile boolean interrupted;
    private File baseDir;
    private String dataHome;

    /**
     * Holds only the last path segment of the transferred file, as returned by File.getName, and
     * becomes the destination name at commit.
     */
    private String dataFileName;

    private File tempDir;
    /**
     * Set by transfer and checked there to allow one transfer per producer; commit and rollback
     * both pass it to deleteSilenly.
     */
    private File tempFile;

    public void setBaseDir(File aBaseDir) { baseDir = aBaseDir; }
    public void setDataHome(String aDataHome) { dataHome = aDataHome; }
    public void setTempDir(File aTempDir) { tempDir = aTempDir; }

    public ResourceLocator commit()
    throws IOException, IllegalStateException {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }
        if (commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }
        if (interrupted) {
            throw new IllegalStateException("producer already interrupted");
        }

        File destinationFile = null;

        try {
            // A null temp file means transfer never ran; a missing one means it was already
            // deleted, for example by an earlier failed commit.
            if (tempFile == null || !tempFile.exists()) {
                throw new IllegalStateException("can not find transfered data");
            }

            File dataDir = new File(baseDir, dataHome);
            if (!dataDir.exists() && !dataDir.mkdirs()) {
                throw new IllegalStateException("data-dir does not exist and can not be created: " + dataDir.getAbsolutePath());
            }

            File candidateFile = new File(dataDir, dataFileName);
            if (candidateFile.exists()) {
                throw new IllegalStateException("destination file already exists: " + candidateFile.getAbsolutePath());
            }
            // destinationFile is assigned only after the existence check, so when a file of that
            // name already exists the catch blocks get null and leave that file alone; only a file
            // this call may have produced is deleted.
            destinationFile = candidateFile;

            if (!Files.move(tempFile, destinationFile)) {
                throw new IllegalStateException("can not move temp file [" + tempFile.getAbsolutePath() + "] to destination file [" + destinationFile.getAbsolutePath() + "]");
            }

            SpoolerResourceLocator locator = new SpoolerResourceLocator(dataHome, dataFileName);
            // The commit mark is set only after a successful move, so a failed commit leaves the
            // producer unmarked and rollback can still be called.
            commitMarked = true;
            return locator;
        } catch (IllegalStateException e) {
            deleteSilenly(destinationFile);
            throw e;
        } catch (IOException e) {
            deleteSilenly(destinationFile);
            throw e;
        } finally {
            // Runs on success and failure alike; deleteSilenly ignores any error, so this step
            // never replaces the returned locator or the exception in flight.
            deleteSilenly(tempFile);
        }
    }

    public void interrupt() throws IllegalStateException {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }
        if (commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }
        // interrupted itself is not checked, so repeated calls are allowed; the temp file stays in
        // place until commit or rollback.
        interrupted = true;
    }

    public void rollback() throws IllegalStateException {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }
        if (commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }
        rollbackMarked = true;
        // tempFile stays non-null after deletion, and the rollback mark now refuses any further
        // transfer or commit.
        deleteSilenly(tempFile);
    }

    public void transfer(File aFile)
    throws IOException, IllegalStateException {
        if (rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }
        if (commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }
        if (interrupted) {
            throw new IllegalStateException("producer already interrupted");
        }
        if (tempFile != null) {
            throw new IllegalStateException("producer already marked as transfer-complete");
        }

        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new IllegalStateException("temp-dir does not exist and can not be created: " + tempDir.getAbsolutePath());
        }

        // Taken before the temp file exists; a source at /in/order.xml is later stored as
        // order.xml in the data directory.
        dataFileName = aFile.getName();

        try {
        // createTempFile picks a unique name with the given prefix and suffix, so producers
        // sharing one temp dir do not collide; any failure is rethrown unchecked.
        tempFile = File.createTempFile("resource-oms", ".tmp", tempDir);
        } catch (Exception e) {
            throw new RuntimeException("can't create temp-time for resource-oms in the temp-dir: " + tempDir.getAbsolutePath(), e);
        }

        FileChannel inChannel = new FileInputStream(aFile).getChannel();
        FileChannel outChannel = new FileOutputStream(tempFile).getChannel();
        try {
            // The chunk limit is 64 MiB minus 32 KiB, i.e. 67,108,864 - 32,768 = 67,076,096 bytes
            // per transferTo call; a 150 MiB file takes at least three calls, with the interrupt
            // flag checked before each.
            int maxCount = (64 * 1024 * 1024) - (32 * 1024);
            long size = inChannel.size();
            long position = 0;
            while (!interrupted && position < size) {
                // transferTo may move fewer bytes than asked, so the position advances by the
                // returned count until it reaches the size read before the loop.
                position += inChannel.transferTo(position, maxCount, outChannel);
            }
        }
        finally {
            if (inChannel != null) {
               inChannel.close();
            }

            if (outChannel != null) {
               outChannel.close();
            }
        }

        // A copy stopped early leaves a partial temp file behind; the exception reports that, and
        // commit refuses to run afterwards because of the interrupt flag.
        if (interrupted) {
            throw new IllegalStateException("producer interrupted");
        }
    }

    /**
     * Accepts null and swallows every Throwable, so it can run inside catch and finally blocks
     * without replacing the exception in flight.
     */
    private void deleteSilenly(File aFile) {
        try {
            if (aFile != null) {
                Files.delete(aFile);
            }
        } catch (Throwable t) {
            ;
        }
    }
}
