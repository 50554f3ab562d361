/*
 * Runs one OS command in a work directory and captures its output in files there. A constructor
 * fixes either an argument list or a single command string with a parser mode. execute starts the
 * process, writes a one-line trace of the command to std.out, and starts two StreamWriter threads
 * that copy the error stream into std.error and standard output after the trace in std.out. It
 * then waits, records the exit value and elapsed time, and tears everything down. destroy shares
 * the instance lock with execute's start-up block, so it either prevents the start or kills the
 * started process.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.exec;

import com.welreren.oms.util.Streams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Класс помогает исполнить команду, записывая в рабочую директорию два файла:
 * 1. std.out - трассировка запускаемой команды и стандартный вывод процесса
 * 2. std.error - поток ошибок процесса
 */
public class ExecRuntime {

    /**
     * Read once per class load; Windows quoting in parseInputToCommandAndParams applies only when
     * it starts with Windows.
     */
    private static final String OS_NAME = System.getProperty("os.name");

    private static Log log = LogFactory.getLog("eoms.invoker.rcml.exec");

	private File workDir;
	private Map<String, String> environment;
	private String command;
    private List<String> commandLineArguments;

	private String shellCommand;

	private Process process;

	private File errorFile;
	private File outFile;
	/**
	 * Volatile because the StreamWriter threads poll it: while it is null they sleep when no data
	 * is available, and once it is set they read until end of stream.
	 */
	private volatile Integer exitValue;
	private Long executionTime;

	private StreamWriter errorWriter;
	private StreamWriter inputWriter;

	/**
	 * Set by destroy and checked by execute under the same lock, so a runtime destroyed before
	 * execute refuses to start.
	 */
	private boolean interrupted;

	private String parserMode;

	/**
	 * The arguments go straight to ProcessBuilder without parsing or quoting; null or empty lists
	 * are rejected. parserMode stays null, which the trace prints as rcml tags.
	 */
	public ExecRuntime(List<String> aCommandLineArguments, File aWorkDir, Map<String, String> aEnvironmentEntryMap) {
	    this(aWorkDir, aEnvironmentEntryMap);
        if(null == aCommandLineArguments) throw new IllegalArgumentException("command line arguments can not be NULL");
        if(aCommandLineArguments.size() == 0) throw new IllegalArgumentException("command line arguments can not be empty");
        this.commandLineArguments = aCommandLineArguments;
        parserMode = null;
	}

	/**
	 * aParserMode decides how getProcess splits the command, and aShellCommand is used only in
	 * eoms-1.3-shell mode. Neither is checked here; a null or unknown mode fails when execute
	 * runs.
	 */
	public ExecRuntime(String aCommand, File aWorkDir, Map<String, String> aEnvironment, String aParserMode, String aShellCommand) {

	    this(aWorkDir, aEnvironment);
		if (aCommand == null) throw new IllegalArgumentException("command can not be NULL");
		this.command = aCommand;
		this.parserMode = aParserMode;
		this.shellCommand = aShellCommand;
	}

	/**
	 * Общая проверка рабочей директории (создаётся при отсутствии) и карты окружения.
	 */
    private ExecRuntime(File aWorkDir, Map<String, String> aEnvironment) {
        // A missing work directory is created together with its parents, so construction can touch
        // the file system.
        if (aWorkDir == null) throw new IllegalArgumentException("work-dir can not be NULL");
        if (!aWorkDir.exists())
            if (!aWorkDir.mkdirs())
                throw new IllegalArgumentException(
                        "work-dir does not exist and can not be created: "
                                + aWorkDir.getAbsolutePath());
        if(null == aEnvironment) throw new IllegalArgumentException("environment variables map can not be NULL");

        this.environment = aEnvironment;
        this.workDir = aWorkDir;
        interrupted = false;
    }

	/**
	 * Marks the runtime interrupted, stops and joins the copier threads and destroys the process.
	 * It works before, during or after execute.
	 */
	public void destroy() {

		synchronized (this) {

			interrupted = true;
			tearDown();
		}
	}

	private void destroyProcess() {

		if (process != null) {

			try {
	            // The process streams are closed before destroy so that copier threads reading
	            // them can end. Failures are only logged.
	            Streams.closeSilently(process.getInputStream());
	            Streams.closeSilently(process.getOutputStream());
	            Streams.closeSilently(process.getErrorStream());
				process.destroy();
			} catch (Throwable t) {

				log.warn("can not force process's destory", t);
			}
		}
	}

	private void tearDown() {

		closeWriters();
		destroyProcess();
	}

	private void closeWriters() {

		if (errorWriter != null) {

			try {

			    // For the error copier the input stream is closed first so a blocked read ends,
			    // then the copier is stopped and joined; the output copier is only stopped and
			    // joined.
			    errorWriter.inputStream.close();
				errorWriter.stop();
				errorWriter.join();
			} catch (Throwable t) {
				log.warn("can not join std.error-writer process", t);
			}
		}
		if (inputWriter != null) {

			try {

			    inputWriter.stop();
				inputWriter.join();
			} catch (Throwable t) {
				log.warn("can not join std.out-writer process", t);
			}
		}
	}

	public Integer getReturnCode() {
	    return getExitValue();
	}

	/**
	 * A null exit value is tested as NULL, and the whole string must match: pattern 0 matches 0
	 * but not 10.
	 */
	public boolean testReturnCode(String aRegExp) {
	    String exitValue = getExitValue() == null ? "NULL" : getExitValue().toString();
        return exitValue.matches(aRegExp);
	}

	public Long getExecutionTime() {
        return executionTime;
    }

    public Integer getExitValue() {

        return this.exitValue;
    }

	public File getWorkDir() {
		return workDir;
	}

	public File getStandartError() {
		return errorFile;
	}

	public File getStandartOut() {
		return outFile;
	}

	/**
	 * Запускает процесс, копирует его поток ошибок в std.error, а стандартный вывод дописывает в std.out,
	 * и ждёт завершения процесса.
	 * @throws Exception
	 */
	public void execute() throws Exception {

		// The start time is taken before anything else and executionTime is set in finally. So the
		// time includes start-up, waiting, joins and teardown, and is recorded even when execute
		// fails.
		long start = System.currentTimeMillis();
		try {

			// Both file fields must be set before getProcess, which writes the command trace into
			// outFile.
			errorFile = new File(workDir, "std.error");
			outFile = new File(workDir, "std.out");
			// If destroy came first, this throws; otherwise destroy can only run after process is
			// set, and then it kills the process.
			synchronized (this) {

				if (interrupted) {

					throw new RuntimeException(
							"this execution-runtime already interrupted");
				}

				if (process != null) {

					throw new RuntimeException(
							"this execution-runtime already executed");
				}

				process = getProcess();
			}
			// std.error is truncated, while std.out is opened for appending so the trace line
			// written by getProcess stays ahead of the output. All four streams are closed after
			// both copiers are joined.
			try (OutputStream errorOutput = new FileOutputStream(errorFile);

			     InputStream errorInput = new BufferedInputStream(process.getErrorStream());

			     OutputStream resultOutput = new FileOutputStream(outFile, true);

			     InputStream resultInput = new BufferedInputStream(process.getInputStream());
			     ) {

                errorWriter = new StreamWriter(this, errorOutput, errorInput);
                errorWriter.start();

                inputWriter = new StreamWriter(this, resultOutput, resultInput);
                inputWriter.start();

                // The exit value is published before the joins; copiers that see it stop sleeping
                // and read to end of stream.
                exitValue = process.waitFor();

                joinSilently(errorWriter);
                joinSilently(inputWriter);
            } // try

		} finally {

			// Also runs on failure. After a normal finish the copier threads have already ended,
			// so the joins return at once.
			tearDown();
			executionTime = System.currentTimeMillis() - start;
		}
	}

	/**
	 * @return запущеный процесс
	 * @throws Exception
	 */
	private Process getProcess() throws Exception {

		// ProcessBuilder's environment starts as a copy of this JVM's environment, and the
		// configured entries are added on top.
		if (commandLineArguments != null && commandLineArguments.size() > 0) {

		    traceExecutionCommand(outFile, commandLineArguments);
			ProcessBuilder builder = new ProcessBuilder(commandLineArguments).directory(workDir);
			builder.environment().putAll(environment);
			return builder.start();
		} else if (command != null) {

		    // Runtime.exec splits the string on whitespace without honouring quotes. An explicit
		    // envp replaces the whole environment, so the JVM's environment is merged in first and
		    // the configured entries override it.
		    if ("eoms-1.2".equalsIgnoreCase(parserMode)) {

		        traceExecutionCommand(outFile, command, parserMode);
    		    Map<String, String> envMap = new HashMap<>();
    		    envMap.putAll(System.getenv());
    		    envMap.putAll(environment);
    		    return Runtime.getRuntime().exec(
    		            command
    		            , createEnvArray(envMap)
    		            , workDir
    		            );
            } else {

                List<String> arguments = getProcessArguments(parserMode);
                traceExecutionCommand(outFile, arguments, parserMode);
                ProcessBuilder builder = new ProcessBuilder(arguments).directory(workDir);
                builder.environment().putAll(environment);
                return builder.start();
            }
		} else {

			throw new IllegalStateException("command is not set and commandLineArguments are either not set or empty");
		}
	}

	/**
	 * Each entry becomes KEY=value, the envp format of Runtime.exec; the order follows the map's
	 * iteration.
	 */
	private String[] createEnvArray(Map<String, String> aEnvMap) {

	    List<String> result = new ArrayList<String>();
	    for(Map.Entry<String, String> kv: aEnvMap.entrySet()) {
	        result.add(kv.getKey() + '=' + kv.getValue());
	    }
	    return result.toArray(new String[result.size()]);
	}

	private List<String> getProcessArguments(String aParserMode) throws Exception {

	    if(null == aParserMode) {
	        throw new IllegalArgumentException("parser mode can't be null");
	    }
	    // The mode names are compared case-sensitively here, unlike the eoms-1.2 check in
	    // getProcess; any other value throws.
	    switch(aParserMode) {
	        case "eoms-1.3":
	        case "eoms-1.3-winquotes": return parseInputToCommandAndParams(command, aParserMode);

	        case "eoms-1.3-shell": return createShellArguments(command);
	    }
	    throw new IllegalArgumentException("unknown parser mode " + aParserMode);
	}

	/**
	 * Разбивает shell-команду (напр. "/bin/bash -c") по пробельным символам и добавляет
	 * всю командную строку последним аргументом.
	 * @param aCommandString
	 * @return List "/bin/bash -c" обработанный как ["/bin/bash", "-c"] + командная строка
	 */
	private List<String> createShellArguments(String aCommandString) {

	    if(null == shellCommand) throw new IllegalStateException("shell command string can't be null");
	    List<String> result = new ArrayList<String>();
	    // Every single whitespace character separates tokens of shellCommand, and the whole
	    // command is added as one last argument.
	    Collections.addAll(result, shellCommand.split("\\s"));
	    result.add(aCommandString);
	    return result;
	}

	private List<String> parseInputToCommandAndParams(final String aInput, String aParserMode) {

	    final List<String> result = new ArrayList<String>();
        // A token is either a double-quoted run, returned without its quotes, or a run of
        // non-whitespace, non-quote characters in which whitespace right after a backslash is
        // kept. Example: cp "a b" c\ d gives cp, a b and c d, the backslash-space being replaced
        // below.
        final Pattern regex = Pattern.compile("\"([^\"]*)\"|([^\\s\"]|(?<=\\\\)\\s)+");
        final Matcher regexMatcher = regex.matcher(aInput);
        final Pattern winRegex = Pattern.compile("\\s|\\||,");
        boolean isWindows = OS_NAME.startsWith("Windows");
        String arg;
        while (regexMatcher.find()) {

            arg = null != regexMatcher.group(1)?
        	        regexMatcher.group(1):
        	                regexMatcher.group().replace("\\ ", " ");

            // Добавить кавычки на windows если аргумент пустой или в нём есть пробелы, '|' или запятые
            if (isWindows && "eoms-1.3-winquotes".equalsIgnoreCase(aParserMode)) {

            	Matcher m = winRegex.matcher(arg);
                // Under winquotes on Windows, a blank token or one containing whitespace, a pipe
                // or a comma is wrapped in double quotes. Example: a,b becomes "a,b".
                if(arg.trim().length() == 0 || m.find()) {

                	arg = "\"" + arg + "\"";
                }
            }
            result.add(arg);
        }
        return result;
	}

	private static void joinSilently(StreamWriter aWriter) {

		if (aWriter != null) {

			try {

			    // Waits for the copier and ignores any failure; unlike closeWriters, it does not
			    // stop the copier first.
			    aWriter.join();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * @param aFile - файл std.out в рабочей директории
	 * @param aCommand - вся командная строка
	 * @param aParsingMode - режим разбора командной строки
	 * @throws Exception
	 */
    private void traceExecutionCommand(File aFile, String aCommand, String aParsingMode) throws Exception {

        List<String> args = new ArrayList<String>();
        args.add(aCommand);
        traceExecutionCommand(aFile, args, aParsingMode);
    }

    private void traceExecutionCommand(File aFile, List<String> aArguments) throws Exception {

        traceExecutionCommand(aFile, aArguments, null);
    }

    /**
     * @param aFile
     * @param aArguments
     * @param aParsingMode может быть null, тогда в качестве режима записывается "rcml tags"
     * @throws Exception
     */
    private void traceExecutionCommand(File aFile, List<String> aArguments, String aParsingMode) throws Exception {
        // PrintWriter truncates std.out, so each run starts it with just the trace: every argument
        // in square brackets, then | and the mode, then an end marker. Example: ls and -l with no
        // mode give [ls] [-l] | rcml tags.
        try (PrintWriter writer = new PrintWriter(aFile)) {

            List<String> args = new ArrayList<String>();
            for(String arg : aArguments) {

                args.add('[' + arg + ']');
            }
            // Одна строка с аргументами командной строки и режимом разбора
            String mode = null == aParsingMode? "rcml tags" : aParsingMode;
            writer.println(String.join(" ", args) + " | " + mode);
            writer.println("----------EOMS-END----------"); // маркер конца трассировки команды
        }
    }

    public static void main(String[] args) throws Exception {

	    String s;
	    s = "cmd /C dir >> 1.txt";
	    // Runs a cmd command in eoms-1.2 mode in a directory named runtime, relative to the
	    // current directory, creating it if needed.
	    ExecRuntime r = new ExecRuntime(s, new File("runtime"), new HashMap<String, String>(), "eoms-1.2", "");
        r.execute();
	}

	/**
	 * Копирует поток процесса в выходной поток в отдельном потоке выполнения.
	 */
	private static class StreamWriter implements Runnable {

		private ExecRuntime							runtime;
		private ReadableByteChannel                 input;
		private InputStream                         inputStream;
		private WritableByteChannel                 output;
		/**
		 * Set by stop from another thread and checked on each loop turn, so the copier stops
		 * between reads but not inside a blocking read.
		 */
		private volatile boolean                    stopMe;
		private Thread                              thread;

		/**
		 * @param aRuntime это наш ExecRuntime
		 * @param aOutput
		 * @param aInput
		 * @throws IOException
		 */
		public StreamWriter(ExecRuntime aRuntime, OutputStream aOutput, InputStream aInput) throws IOException {

		    output = Channels.newChannel(aOutput);
            input = Channels.newChannel(aInput);

            inputStream = aInput;
		    runtime = aRuntime;
		}

        private void setUp() throws Exception {
		}

		private void doRun() throws Exception {

		    // Copies through a 16 KiB buffer. While no bytes are available and the exit value is
		    // still null, it sleeps a random 0 to 99 ms; otherwise it reads, and -1 ends the loop.
		    // flip, write and compact move unwritten bytes to the front of the buffer for the next
		    // turn.
		    ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 14);

            boolean endOfFile = false;

            while(!stopMe && !endOfFile) {

                if(inputStream.available() <= 0 && null == runtime.getExitValue()) {
                    // данных пока нет, а процесс ещё не завершился - ждём
                    Thread.sleep((int)(100d * Math.random()));
                } else {
                    if((endOfFile = (input.read(buffer) == -1))) {
                    } else {
                        buffer.flip();
                        output.write(buffer);
                        buffer.compact();
                    }
                }
            } // while

            // After end of stream, bytes still in the buffer are flipped and written out; a stop
            // request skips this flush.
            if(!stopMe) {
                buffer.flip();
            }

            while(!stopMe && buffer.hasRemaining()) {

                output.write(buffer);
            }
		} // doRun

		private void tearDown() {

            // Runs whenever the thread ends; closing these channels also closes the streams they
            // wrap.
            Streams.closeSilently(input);
            Streams.closeSilently(output);
		}

		public void stop() {

		    stopMe = true;
		}

		public void join() {

			// Waits until the thread has died, retrying after InterruptedException and then
			// restoring the caller's interrupt status; any other throwable ends the wait. It
			// returns at once if the thread was never started.
			if (thread != null) {

				boolean interruptedWhileJoining = false;
				while (thread.isAlive()) {

					try {

					    thread.join();
					} catch (InterruptedException e) {
						interruptedWhileJoining = true;
					} catch (Throwable t) {
						break;
					}
				}
				if (interruptedWhileJoining) {
					Thread.currentThread().interrupt();
				}
			}
		}

		public void start() {

			// Each instance can be started only once; a second call throws.
			if (thread != null) {

				throw new RuntimeException("this instance already started: " + thread);
			}

			thread = new Thread(this);
			thread.setName("stream-writer@" + thread.hashCode());

			stopMe = false;

			thread.start();
		}

		@Override
        public void run() {

			try {

				setUp();
				doRun();
			} catch (Throwable t) {

				// Errors are only logged, and the channels are closed in every case.
				log.error("unexpected error in stream-writer", t);
			} finally {

				tearDown();
			}
		}
	}
}
