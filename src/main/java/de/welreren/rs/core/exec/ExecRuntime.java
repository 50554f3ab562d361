/*
 * Runs one command-line as a child process in a work directory and captures its standard error and
 * standard output in the files std.error and std.out there. execute starts the process and hands
 * each stream to a StreamWriter thread, which is a ByteChannelStreamWriter unless the caller set
 * one. It then waits for the exit code, joins the writers, and records the exit value and the
 * elapsed milliseconds. Writers created by default are dropped after each run so the next run
 * builds fresh ones; writers set by the caller are kept.
 */
package de.welreren.rs.core.exec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecRuntime {
    protected static Log log = LogFactory.getLog(ExecRuntime.class);

    private File workDir;

    private String command;

    private File errorFile;

    private File outFile;

    private Integer exitValue;

    private Long executionTime;

    private StreamWriter stdErrorWriter;

    private StreamWriter stdOutWriter;

    private boolean traceExecCommand = true;

    /**
     * creates a new {@link ExecRuntime}
     *
     * @param aCommand
     *            system specific command-line not <code>null</code>
     * @param aWorkDir
     *            work-dir where all runtime files are stored, not
     *            <code>null</code>; created if it does not exist
     */
    public ExecRuntime(String aCommand, File aWorkDir) {

        if (aCommand == null) {
            throw new IllegalArgumentException("command can not be NULL");
        }

        if (aWorkDir == null) {
            throw new IllegalArgumentException("work-dir can not be NULL");
        }

        if (!aWorkDir.exists() && !aWorkDir.mkdirs()) {
            throw new IllegalArgumentException(
                    "work-dir does not exist and can not be created: "
                            + aWorkDir.getAbsolutePath());
        }

        this.workDir = aWorkDir;
        this.command = aCommand;
    }

    /**
     * Stops each writer and then joins it. In the writers shown, stop only sets a flag that is
     * checked between reads, so a writer blocked in a read ends only when its input delivers data
     * or ends.
     */
    private void tearDown() {

        if (this.stdErrorWriter != null) {
            try {
                this.stdErrorWriter.stop();
                this.stdErrorWriter.join();
            } catch (final Throwable t) {
                log.warn("can not join std.error-writer process", t);
            }
        }

        if (this.stdOutWriter != null) {
            try {
                this.stdOutWriter.stop();
                this.stdOutWriter.join();
            } catch (final Throwable t) {
                log.warn("can not join std.out-writer process", t);
            }
        }
    }

    public Integer getReturnCode() {
        return getExitValue();
    }

    /**
     * The exit value is matched as text, or as "NULL" when execute has set none. For example,
     * "0|1" accepts exit codes 0 and 1.
     */
    public boolean testReturnCode(final String aRegExp) {
        final String exitValue = this.getExitValue() == null ? "NULL" : this
                .getExitValue().toString();
        return exitValue.matches(aRegExp);
    }

    public Long getExecutionTime() {
        return this.executionTime;
    }

    public Integer getExitValue() {
        return this.exitValue;
    }

    public File getWorkDir() {
        return this.workDir;
    }

    public File getStandardError() {
        return this.errorFile;
    }

    public File getStandardOut() {
        return this.outFile;
    }

    public boolean isTraceExecCommand() {
        return this.traceExecCommand;
    }

    public void setTraceExecCommand(boolean aTraceExecCommand) {
        this.traceExecCommand = aTraceExecCommand;
    }

    /**
     * overwrites default-stream-writer
     *
     * @param aWriter
     */
    public void setStdErrorWriter(StreamWriter aWriter) {
        this.stdErrorWriter = aWriter;
    }

    /**
     * overwrites default-stream-writer
     *
     * @param aWriter
     */
    public void setStdOutWriter(StreamWriter aWriter) {
        this.stdOutWriter = aWriter;
    }

    /**
     * executes the current command-line - if {@link #traceExecCommand} is set
     * then the command is written to std.out first, followed by the line:<br>
     * <p/>
     * <code>
     * ----------RS-END----------
     * </code>
     *
     * @throws Exception
     *             if an error occurs
     */
    public void execute() throws Exception {

        final long start = System.currentTimeMillis();
        // Recorded before any writer is created, so the finally block can tell writers made here
        // from writers the caller set.
        final boolean defaultErrorWriter = this.stdErrorWriter == null;
        final boolean defaultOutWriter = this.stdOutWriter == null;
        try {

            this.errorFile = new File(this.workDir, "std.error");
            this.outFile = new File(this.workDir, "std.out");

            // std.out is later opened in append mode exactly when tracing is on, so the command
            // and the end marker stay ahead of the process output; without tracing the file is
            // truncated.
            if (this.traceExecCommand) {
                traceExecutionCommand(this.outFile);
            }

            final Process process = Runtime.getRuntime().exec(this.command, null,
                    this.workDir);

            if (this.stdErrorWriter == null) {
                this.stdErrorWriter = new ByteChannelStreamWriter();
            }

            // A writer set by the caller is reused as it is, so it must not have been started
            // before, since the shown writers refuse a second start.
            this.stdErrorWriter
                    .setOutputStream(new FileOutputStream(this.errorFile))
                    .setInputStream(new BufferedInputStream(process.getErrorStream()))
                    .setLog(log).start();

            if (this.stdOutWriter == null) {
                this.stdOutWriter = new ByteChannelStreamWriter();
            }

            this.stdOutWriter
                    .setOutputStream(new FileOutputStream(this.outFile, this.traceExecCommand))
                    .setInputStream(new BufferedInputStream(process.getInputStream()))
                    .setLog(log).start();

            // The process can end while its pipes still hold output, so the writers are joined
            // afterwards to finish the files.
            this.exitValue = process.waitFor();

            joinSilently(this.stdErrorWriter);
            joinSilently(this.stdOutWriter);

            process.destroy();

        } finally {
            // Runs on success and on failure alike. executionTime covers the wall-clock
            // milliseconds from before the trace to the end of the teardown.
            tearDown();
            if (defaultErrorWriter) {
                this.stdErrorWriter = null;
            }
            if (defaultOutWriter) {
                this.stdOutWriter = null;
            }
            this.executionTime = System.currentTimeMillis() - start;
        }
    }

    private void joinSilently(StreamWriter aWriter) {
        if (aWriter != null) {
            try {
                aWriter.join();
            } catch (final Throwable e) {
                // silent
            }
        }
    }

    private void traceExecutionCommand(File aFile) throws Exception {

        PrintWriter writer = null;

        try {

            // Opening the PrintWriter truncates the file, so each traced run starts std.out afresh
            // with the command line and the marker.
            writer = new PrintWriter(aFile);
            writer.println(this.command);
            writer.println("----------RS-END----------");

        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The redirection is interpreted by cmd, so the directory listing goes to 1.txt inside
        // "runtime" instead of std.out.
        final ExecRuntime r = new ExecRuntime("cmd /C dir >> 1.txt", new File(
                "runtime"));
        r.execute();
    }
}
