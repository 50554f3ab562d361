/*
 * Copies bytes between streams or channels through a direct buffer, and closes resources while
 * ignoring any error.
 */
package com.welreren.oms.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Common utility functions for Streams and Channels
 */
public class Streams {
	
	public static void closeSilently(Closeable aClosable) {
		if (aClosable == null) return;
		try {
			aClosable.close();
		} catch (Throwable thr) {
			// swallow
		}
	}
	
	/**
	 * Neither stream is closed here; the caller owns both.
	 */
	public static void copyStream(InputStream aInput, OutputStream aOutput) throws IOException {
		ReadableByteChannel src = Channels.newChannel(aInput);
		WritableByteChannel dest = Channels.newChannel(aOutput);
		copyChannel(src,dest);
	}

	public static void copyChannel(ReadableByteChannel aSource, WritableByteChannel aSestination) throws IOException {
	    ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);   
	    while (aSource.read(buffer) != -1) {
	        buffer.flip();
	        aSestination.write(buffer);
	        // write may take only part of the buffer; compact keeps the unwritten bytes at the
	        // front so that the next read appends after them.
	        buffer.compact();
	    }
	    // After the end of input, bytes still held from a partial write are drained until none
	    // remain.
	    buffer.flip();
	    while(buffer.hasRemaining()) {
	    	aSestination.write(buffer);
	    }
	}
		
}
