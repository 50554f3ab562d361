/*
 * Stream and channel helpers: silent closing, copying between streams by wrapping them in NIO
 * channels, and Java serialization of one object to and from a file. copyStream delegates to
 * copyChannel, and the object methods release their streams through closeSilently.
 */
package de.welreren.rs.core.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class Streams {

    /**
     * Any Throwable from close is swallowed, errors included.
     */
    public static void closeSilently(Closeable aClosable) {
        if (aClosable != null) {
            try {
                aClosable.close();
            } catch (Throwable e) {}
        }
    }

    /**
     * Neither stream is closed here; the caller keeps ownership of both.
     */
    public static void copyStream(InputStream aInput, OutputStream aOutput) throws IOException {
        copyChannel( Channels.newChannel( aInput ), Channels.newChannel( aOutput ) );
    }

    /**
     * copy channels
     *
     * @param aSource - from
     * @param aSestination - to
     * @throws IOException
     */
    public static void copyChannel(ReadableByteChannel aSource, WritableByteChannel aSestination) throws IOException {

        // Read, flip, write, compact: compact keeps bytes the destination did not accept, so a
        // partial write loses nothing, and the second loop drains what is left after end of
        // stream.
        ByteBuffer buffer = ByteBuffer.allocateDirect( 16 * 1024 );

        while (aSource.read( buffer ) != -1) {
            buffer.flip();
            aSestination.write( buffer );
            buffer.compact();
        }

        buffer.flip();

        while (buffer.hasRemaining()) {
            aSestination.write( buffer );
        }
    }

    /**
     * serialize object to file
     * 
     * @param <T> object-type
     * @param aT object
     * @param aFile file to be written
     * @throws IOException
     */
    public static <T> void objectToFile(T aT, File aFile) throws IOException {
        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream( new FileOutputStream( aFile ) );
            oos.writeObject( aT );
            oos.flush();
        } finally {
            closeSilently( oos );
        }
    }

    /**
     * deserialize object from file
     *
     * @param <T> object-type
     * @param aFile file to be read
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    @SuppressWarnings("unchecked")
    public static <T> T fileToObject(File aFile) throws IOException, ClassNotFoundException {
        // Closing ois also closes fis, but fis is closed separately so it is released when the
        // ObjectInputStream constructor throws; a wrong T surfaces as ClassCastException at the
        // caller.
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream( aFile );
            ois = new ObjectInputStream( fis );

            return (T) ois.readObject();
        } finally {
            closeSilently( ois );
            closeSilently( fis );
        }
    }

}
