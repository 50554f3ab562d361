/*
 * Contract for copying an input stream to an output stream on a background thread, configured by
 * chained setters, then started, stopped and joined.
 */
package de.welreren.rs.core.exec;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;

public interface StreamWriter {

    StreamWriter setOutputStream(OutputStream aOutput) throws Exception;

    StreamWriter setInputStream(InputStream aInput) throws Exception;

    StreamWriter setLog(Log aLog);

    void start() throws Exception;

    void stop();

    void join();

}
