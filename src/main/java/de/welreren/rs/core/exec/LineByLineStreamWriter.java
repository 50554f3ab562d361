/*
 * Copies text from an input stream to an output stream line by line on its own thread, decoding
 * the input as cp850 and encoding the output as UTF-8. Callers set the streams and the log, then
 * call start. stop sets a volatile flag that is checked before each line is read, and join waits
 * for the thread. Subclasses can reshape the output by overriding onNewLine, and both streams are
 * closed when the thread ends.
 */
package de.welreren.rs.core.exec;

import de.welreren.rs.core.util.Streams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;

public class LineByLineStreamWriter implements StreamWriter, Runnable {

    protected Log log;
    protected BufferedReader input;
    protected BufferedWriter output;
    protected volatile boolean stopMe;
    protected Thread thread;

    @Override
    public StreamWriter setOutputStream(OutputStream aOutput) throws Exception {
        this.output = new BufferedWriter(new OutputStreamWriter(aOutput, "UTF-8"));
        return this;
    }

    @Override
    public StreamWriter setInputStream(InputStream aInput) throws Exception {
        this.input = new BufferedReader(new InputStreamReader(aInput, "cp850"));
        return this;
    }

    @Override
    public StreamWriter setLog(Log aLog) {
        this.log = aLog;
        return this;
    }

    private void setUp() throws Exception {
    }

    /**
     * readLine strips line terminators, so each line is written with the platform's line separator.
     * Subclasses can override this to filter lines.
     */
    protected void onNewLine(String aLine) throws Exception {
        this.output.write(aLine);
        this.output.newLine();
    }

    private void doRun() throws Exception {
        String line = null;
        // readLine blocks, so a stop takes effect only after the next line arrives or the input
        // ends.
        while (!this.stopMe && (line = this.input.readLine()) != null) {
            onNewLine(line);
        }
        // Pushes buffered lines out before tearDown closes the streams. It is skipped if a read or
        // write throws.
        this.output.flush();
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
            } catch (final InterruptedException e) {
                // Restores the interrupt flag so that code further up the joining thread can still
                // see the interruption.
                Thread.currentThread().interrupt();
            } catch (final Throwable e) {
                // silent
            }
        }
    }

    @Override
    public void start() {
        // Each instance starts only once; a second call throws, even after the first thread has
        // finished.
        if (this.thread != null) {
            throw new RuntimeException("this instance already started: "
                    + this.thread);
        }
        this.thread = new Thread(this);
        this.thread
                .setName("line-by-line-stream-writer@" + this.thread.hashCode());
        this.stopMe = false;
        this.thread.start();
    }

    @Override
    public void run() {
        try {
            setUp();
            doRun();

        } catch (final Throwable t) {

            this.log.error("unexpected error in line-by-line-stream-writer", t);

        } finally {
            tearDown();
        }
    }
}
