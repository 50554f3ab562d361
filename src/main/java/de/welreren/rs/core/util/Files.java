/*
 * File-system helpers for renaming, moving, copying, deleting and reading whole files. Moves try
 * File.renameTo first and fall back to copying through copy(InputStream, OutputStream), then
 * removing the source recursively with _delete. Several methods retry in loops with short sleeps
 * and generate numbered names such as name(1) to avoid clashes, while the simpler copy and move
 * variants print errors to standard output instead of throwing.
 */
package de.welreren.rs.core.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Files {

    public static int KB_64 = 65536;

    private Files() {
    }

    /**
     * Waits 100 ms before every attempt, the first included; after the first failure a counter is
     * appended, so log.txt with .bak tries log.txt.bak, then log.txt.bak(1), log.txt.bak(2), up to
     * 1000 attempts before a RuntimeException.
     */
    public static void rename(File aFile, String aPostfix) throws Exception {
        boolean result = false;
        String newFileName;
        for (int i = 0; (i < 1000) && !result; i++) {
            Thread.sleep( 100 );
            newFileName = aFile.getName() + aPostfix;
            if (i > 0) {
                newFileName = newFileName + "(" + i + ")";
            }
            result = aFile.renameTo( new File( aFile.getParentFile(), newFileName ) );
        }
        if (!result) {
            throw new RuntimeException( "can't rename file: " + aFile.getAbsolutePath() );
        }
    }

    /**
     * Creates the destination's parent folders, then searches for a free name: the given one, then
     * name(1), name(2) and so on, pausing 100 ms between rounds. Names that already exist are
     * skipped without any attempt. For a free name renameTo is tried, and if it fails the bytes
     * are copied and the source deleted; a copy exception propagates out of the loop. After 1000
     * rounds without success a RuntimeException is thrown.
     */
    public static void safeMove(File aSource, File aDestination) throws Exception {
        boolean result = false;
        if (!aDestination.getParentFile().exists()) {
            aDestination.getParentFile().mkdirs();
        }
        String newFileName;
        File destination;
        for (int i = 0; (i < 1000) && !result; i++) {
            if (i > 0) {
                Thread.sleep( 100 );
            }

            newFileName = aDestination.getName();
            if (i > 0) {
                newFileName = newFileName + "(" + i + ")";
            }
            destination = new File( aDestination.getParentFile(), newFileName );
            if (!destination.exists()) {
                if (!aSource.renameTo( destination )) {
                    FileInputStream in = null;
                    FileOutputStream out = null;
                    try {
                        in = new FileInputStream( aSource );
                        out = new FileOutputStream( destination );
                        // This copy closes both streams when it completes, so the finally block
                        // mainly matters when opening or copying throws.
                        Files.copy( in, out );
                        _delete( aSource );
                        result = true;
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    }
                } else {
                    result = true;
                }
            }
        }
        if (!result) {
            throw new RuntimeException( "can not move file: " + aSource.getAbsolutePath() + "  -->  " + aDestination.getAbsolutePath() );
        }
    }

    /**
     * Checks existence again after mkdirs, so a directory that could not be created surfaces as a
     * RuntimeException rather than a silent false.
     */
    public static File ensureWorkDir(File aWorkDir) throws Exception {

        if (aWorkDir == null) {
            throw new RuntimeException( "work-dir can't be null" );
        }

        if (!aWorkDir.exists()) {
            aWorkDir.mkdirs();
        }

        if (!aWorkDir.exists()) {
            throw new RuntimeException( "work-dir[" + aWorkDir.getAbsolutePath() + "] does not exist and can not be created" );
        }

        return aWorkDir;
    }

    /**
     * Retries a plain File.delete up to 10000 times with a random pause below 100 ms; unlike
     * delete it does not recurse, so a non-empty directory fails every attempt and ends in the
     * exception.
     */
    public static void safeDelete(File file) throws InterruptedException {
        boolean deleted = false;
        for (int i = 0; (i < 10000) && !deleted; i++) {
            if (i > 0) {
                Thread.sleep( (long) (Math.random() * 100) ); // 0-100 ms delay
            }
            deleted = file.delete();
        }

        if (!deleted) {
            throw new RuntimeException( "can't delete file[" + file.getAbsolutePath() + "]" );
        }
    }

    public static boolean delete(String fileName) {
        File f = new File( fileName );
        return _delete( f );
    }

    public static boolean delete(File file) {
        return _delete( file );
    }

    /**
     * Depth-first: children go before their directory, and the walk stops at the first child that
     * cannot be removed. A null from list, as for an unreadable directory, returns false. A plain
     * or missing path falls straight through to f.delete().
     */
    private static boolean _delete(File f) {
        if (f.isDirectory()) {
            String[] children = f.list();
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                boolean success = _delete( new File( f, children[i] ) );
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return f.delete();
    }

    /**
     * The destination is removed first, so an existing target is gone even if the move then fails.
     * Errors go to standard output; the result is false when the copy failed.
     */
    public static boolean move(File srcFile, File destFile) throws IOException {

        _delete( destFile );

        if (!srcFile.renameTo( destFile )) {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream( srcFile );
                out = new FileOutputStream( destFile );

                Files.copy( in, out );

                _delete( srcFile );
            } catch (Exception e) {
                System.out.println( "could not copy file " + srcFile.getAbsolutePath() + " -  to file " + destFile.getAbsolutePath() + " :" + e );
                return false;
            } finally {
                Streams.closeSilently( in );
                Streams.closeSilently( out );
            }
        }
        return true;
    }

    public static void move(String source, String dest) throws IOException {
        move( new File( source ), new File( dest ) );
    }

    /**
     * Any existing dest, directory trees included, is removed before the rename, and nothing is
     * reported back to the caller.
     */
    public static void rename(String source, String dest) {
        delete( dest );
        File f = new File( source );
        f.renameTo( new File( dest ) );
    }

    /**
     * Deletes dest first, then copies; any exception is printed to standard output and not
     * rethrown.
     */
    public static void copy(String source, String dest) {
        delete( dest );
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream( new File( source ) );
            out = new FileOutputStream( new File( dest ) );

            Files.copy( in, out );

        } catch (Exception e) {
            System.out.println( "could not copy file " + source + " -  to file " + dest + " :" + e );
        } finally {
            Streams.closeSilently( in );
            Streams.closeSilently( out );
        }
    }

    public static void copy(File source, File dest) {
        delete( dest );
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream( source );
            out = new FileOutputStream( dest );

            Files.copy( in, out );

        } catch (Exception e) {
            System.out.println( "could not copy file " + source + " -  to file " + dest + " :" + e );
        } finally {
            Streams.closeSilently( in );
            Streams.closeSilently( out );
        }

    }

    /**
     * Copies until read returns -1 for end of stream and then closes both streams, so the caller
     * must not use them afterwards.
     */
    public static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[KB_64];
        int len;

        while ((len = in.read( buffer )) >= 0) {
            out.write( buffer, 0, len );
        }

        in.close();
        out.close();
    }

    /**
     * Stops after the given byte count by clipping the last write: with bytes = 100000 and a first
     * read that fills 65536 bytes, the second write takes 34464. Both streams are closed at the
     * end.
     */
    public static void copy(InputStream in, OutputStream out, long bytes) throws Exception {
        byte[] buffer = new byte[KB_64];
        int len;
        long total = 0;
        while (total < bytes && (len = in.read( buffer )) >= 0) {
            out.write( buffer, 0, (int) Math.min( bytes - total, len ) );
            total = total + len;
        }

        in.close();
        out.close();
    }

    /**
     * Nothing is created: it returns a File for an existing path and throws FileNotFoundException
     * otherwise.
     */
    public static File createFile(String filePath) throws Exception {
        File f = new File( filePath );
        if (!f.exists()) {
            throw new FileNotFoundException( filePath );
        }

        return f;
    }

    /**
     * Null, missing and oversized files are rejected up front; the output buffer is presized to
     * the file length and filled in 64 KiB reads until end of stream.
     */
    public static byte[] toByteArray(File aFile) throws Exception {
        if (aFile == null) {
            throw new IllegalArgumentException( "file can't be null" );
        }

        if (!aFile.exists()) {
            throw new IllegalArgumentException( "file does not exists" );
        }

        if (aFile.length() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException( "file is too big: file-size[" + aFile.length() + "]  max-size[" + Integer.MAX_VALUE + "]" );
        }

        ByteArrayOutputStream bout = null;
        InputStream in = null;
        try {
            byte[] buffer = new byte[KB_64];
            in = new FileInputStream( aFile );
            bout = new ByteArrayOutputStream( (int) aFile.length() );

            int len;

            while ((len = in.read( buffer )) >= 0) {
                bout.write( buffer, 0, len );
            }

            return bout.toByteArray();

        } finally {
            if (bout != null) {
                try {
                    bout.close();
                } catch (Exception e) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }
    }
}
