/*
 * Copies bytes from an input stream to an output stream on its own thread, through NIO channels
 * that wrap both streams. A caller sets the input, output and log, then calls start. stop sets a
 * volatile flag that ends the copy loops at their next check, and join waits for the thread. Both
 * channels are closed in the finally block when the thread finishes.
 */
package de.welreren.rs.core.exec;

import de.welreren.rs.core.util.Streams;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.logging.Log;

public class ByteChannelStreamWriter implements StreamWriter, Runnable {

    private Log log;

    private ReadableByteChannel input;

    private WritableByteChannel output;

    private volatile boolean stopMe;

    private Thread thread;

    @Override
    public StreamWriter setOutputStream(OutputStream aOutput) throws Exception {
        this.output = Channels.newChannel(aOutput);
        return this;
    }

    @Override
    public StreamWriter setInputStream(InputStream aInput) throws Exception {
        this.input = Channels.newChannel(aInput);
        return this;
    }

    @Override
    public StreamWriter setLog(Log aLog) {
        this.log = aLog;
        return this;
    }

    private void setUp() throws Exception {
    }

    private void doRun() throws Exception {

        // One 16 KB direct buffer is reused throughout. compact keeps any bytes a single write did
        // not take, so they go out ahead of the next read's data.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

        while (!this.stopMe && (this.input.read(buffer) != -1)) {
            // interleaved writing and reading
            buffer.flip();
            this.output.write(buffer);
            buffer.compact();
        }

        // the input is closed, but there is still something in
        // the buffer so
        // keep writing until the buffer is empty

        if (!this.stopMe) {
            // After end of input the buffer is still in fill mode. flip switches it to drain mode
            // so the leftover bytes can be written.
            buffer.flip();
        }

        while (!this.stopMe && buffer.hasRemaining()) {
            this.output.write(buffer);
        }
    }

    private void tearDown() {
        Streams.closeSilently(this.input);
        Streams.closeSilently(this.output);
    }

    @Override
    public void stop() {
        this.stopMe = true;
    }

    @Override
    public void join() {
        if (this.thread != null) {
            try {
                this.thread.join();
            } catch (final Throwable e) {
                // silent
            }
        }
    }

    @Override
    public void start() {
        // Each instance runs only once; a second start throws, even after the first thread has
        // ended.
        if (this.thread != null) {
            throw new RuntimeException("this instance already started: "
                + this.thread);
        }
        this.thread = new Thread(this);
        this.thread.setName("byte-channel-stream-writer@" + this.thread.hashCode());
        this.stopMe = false;
        this.thread.start();
    }

    @Override
    public void run() {
        try {
            setUp();
            doRun();

        } catch (final Throwable t) {

            // Errors are reported only through the log given to setLog, and then both channels are
            // closed.
            this.log.error("unexpected error in byte-channel-stream-writer", t);

        } finally {
            tearDown();
        }
    }
}
