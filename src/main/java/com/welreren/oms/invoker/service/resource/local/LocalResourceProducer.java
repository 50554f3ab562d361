/*
 * Stages one source file in a temporary directory, then either publishes it under a newly issued
 * id below the base directory or discards it. The intended order is a single transfer followed by
 * commit or rollback. transfer, commit, interrupt and rollback each check the rollbackMarked and
 * commitMarked flags, so neither a second commit nor a rollback after a commit gets through.
 * interrupt may be called from another thread while transfer copies; it stops the copy loop and
 * blocks a later transfer or commit. The final path comes from LocalResourceUtil, using the base
 * directory, the id returned by SystemService.next and the original file name.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.system.SystemServiceException;
import de.welreren.rs.core.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LocalResourceProducer
        implements ResourceProducer {
    private SystemService systemService;
    private File          baseDir;
    private File          tempDir;
    /**
     * Once transfer assigns it, a non-null value marks the transfer as done, even if the copy was
     * then interrupted, so a producer takes at most one file.
     */
    private File          tempFile;
    /**
     * Name of the source file, kept so commit can append it to the id in the stored file's name.
     */
    private String        dataFileName;
    private boolean       rollbackMarked;
    private boolean       commitMarked;
    /**
     * Declared volatile, so a call to interrupt from another thread is seen by the copy loop in
     * transfer without further locking.
     */
    private volatile boolean interrupted;

    public void setBaseDir(File aBaseDir) {
        baseDir = aBaseDir;
    }

    public void setTempDir(File aTempDir) {
        tempDir = aTempDir;
    }

    public void setSystemService(SystemService aSystemService) {
        systemService = aSystemService;
    }

    /**
     * Moves the staged file to its final place and returns the locator naming it. The finally
     * block deletes the temp file whatever the outcome. After a failed commit a retry therefore
     * finds no data and throws "can not find transfered data". commitMarked stays false in that
     * case, so rollback is still allowed.
     */
    public ResourceLocator commit()
            throws IOException, IllegalStateException {
        File destinationFile = null;

        if (this.rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }

        if (this.commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }

        if (interrupted) {
            throw new IllegalStateException("producer already interrupted");
        }

        try {
            if ((tempFile == null) || !tempFile.exists()) {
                throw new IllegalStateException("can not find transfered data");
            }

            // Each commit draws a fresh id. A SystemServiceException raised here is rethrown below
            // as an IOException carrying its message.
            LocalResourceLocator locator    = new LocalResourceLocator(systemService.next(),
                                                                       dataFileName);
            File                 resourceHome = LocalResourceUtil.getHomeDir(baseDir,
                                                                             locator);

            if (!resourceHome.exists() && !resourceHome.mkdirs()) {
                throw new IllegalStateException("home-dir does not exist and can not be created: " +
                                                resourceHome.getAbsolutePath());
            }

            File candidateFile = LocalResourceUtil.getFile(baseDir, locator);

            // Refusing an existing file keeps an earlier resource with the same id and name from
            // being overwritten.
            if (candidateFile.exists()) {
                throw new IllegalStateException("destination file already exists: " +
                                                candidateFile.getAbsolutePath());
            }
            // destinationFile is assigned only after the existence check. The cleanup in the catch
            // blocks therefore deletes a file this call may have created, and never the
            // pre-existing one rejected above.
            destinationFile = candidateFile;

            if (!Files.move(tempFile, destinationFile)) {
                throw new IllegalStateException("can not move temp file [" +
                                                tempFile.getAbsolutePath() +
                                                "] to destination file [" +
                                                destinationFile.getAbsolutePath() +
                                                "]");
            }

            commitMarked = true;

            return locator;
        } catch (IllegalStateException e) {
            deleteSilenly(destinationFile);
            throw e;
        } catch (IOException e) {
            deleteSilenly(destinationFile);
            throw e;
        } catch (SystemServiceException e) {
            deleteSilenly(destinationFile);
            throw new IOException("can not generate next id: " + e.getMessage()); 
        } finally {
            deleteSilenly(tempFile);
        }
    }

    public void interrupt()
            throws IllegalStateException {
        if (this.rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }

        if (this.commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }

        // interrupt does not check interrupted, so calling it twice is allowed, and it does not
        // block a later rollback.
        interrupted = true;
    }

    public void transfer(File aFile)
            throws IOException, IllegalStateException {
        if (this.rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }

        if (this.commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }

        if (interrupted) {
            throw new IllegalStateException("producer already interrupted");
        }

        // tempFile is assigned before copying starts. A transfer that later fails or is
        // interrupted therefore counts as done and cannot be repeated; rollback then removes its
        // temp file.
        if (tempFile != null) {
            throw new IllegalStateException("producer already marked as transfer-complete");
        }

        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new IllegalStateException("temp-dir does not exist and can not be created: " +
                                            tempDir.getAbsolutePath());
        }

        // Taken from the source's name before copying, because the temp file gets a generated name
        // and commit still needs the original one.
        this.dataFileName = aFile.getName();

        try {
            tempFile = File.createTempFile("resource-local",
                                           ".tmp",
                                           tempDir);
        } catch (Exception e) {
            throw new RuntimeException("can't create temp-file for the local-resource in the temp-dir: " +
                                       tempDir.getAbsolutePath(), e);
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = (new FileInputStream(aFile)).getChannel();
            outChannel = (new FileOutputStream(tempFile)).getChannel();

            // Each transferTo call moves at most 64 MiB minus 32 KiB: 67,108,864 - 32,768 =
            // 67,076,096 bytes. A 100 MiB file (104,857,600 bytes) thus needs at least two passes,
            // for example 67,076,096 bytes and then 37,781,504.
            int  maxCount  = (64 * 1024 * 1024) - (32 * 1024);
            long size      = inChannel.size();
            long position  = 0;

            // The position advances by whatever each call reports as transferred, and interrupted
            // is checked again between calls, so an interrupt takes effect after the current chunk
            // at the latest.
            while ((!interrupted) && (position < size)) {
                position += inChannel.transferTo(position, maxCount, outChannel);
            }
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }

            if (outChannel != null) {
                outChannel.close();
            }
        }

        // The channels are already closed at this point. A partial temp file stays on disk until
        // rollback deletes it, and commit refuses to run once interrupted.
        if (interrupted) {
            throw new IllegalStateException("producer interrupted");
        }
    }

    public void rollback()
            throws IllegalStateException {
        if (this.rollbackMarked) {
            throw new IllegalStateException("producer already marked as rollback");
        }

        if (this.commitMarked) {
            throw new IllegalStateException("producer already marked as commited");
        }

        // The flag is set before the delete, so a delete failure, which deleteSilenly swallows,
        // still leaves the producer rolled back.
        rollbackMarked = true;

        deleteSilenly(tempFile);
    }

    /**
     * Best-effort delete: null is ignored, and both the boolean result of Files.delete and any
     * Throwable are dropped, so cleanup never replaces the exception that triggered it.
     */
    private void deleteSilenly(File aFile) {
        try {
            if (aFile != null){
                Files.delete(aFile);
            }
        } catch (Throwable t) {}
    }


    /**
     * Demo run with a stub SystemService whose first id is 1001. It stores rw-input.rdi from the
     * working directory at rep-local/01/10/1001.rw-input.rdi, as computed by LocalResourceUtil,
     * and prints the returned locator.
     */
    public static void main(String[] args)
            throws Exception {
        File                   base     = new File("rep-local");
        File                   temp     = new File(base, "temp");
        LocalResourceProducer  producer = new LocalResourceProducer();
        
        producer.setBaseDir(base);
        producer.setTempDir(temp);
        producer.setSystemService(new SystemService() {
            private long cnt = 1000;
            
            public long next()
                    throws SystemServiceException {
                return ++cnt;
            }
            
            
            public boolean isProcessingOnHold() {
                return false;
            }
            
            
            public void setProcessingOnHold(boolean aOnHold) {
            }
            
            
            public void addListener(Listener aListener) {
            }
            
            
            public void removeListener(Listener aListener) {
            }
        });

        producer.transfer(new File("rw-input.rdi"));

        System.out.println(producer.commit());
    }
}
