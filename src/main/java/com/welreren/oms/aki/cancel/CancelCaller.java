package com.welreren.oms.aki.cancel;

import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.util.AKIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Performs the call to Cancel and returns the complete Result.
 * 
 *
 */
public class CancelCaller {

	/**
	 * Logger for the cancel service.
	 */
	private Logger logger = Logger
			.getLogger("oms.aki.jquery.Cancel-Caller");
	
	/**
	 * Name of the path for the execution.
	 */
	private final String executePath;
	
	/**
	 * Name of the file to be executed.
	 */
	private final String executeFileName;
	
	/**
	 * Timeout in seconds for the Cancel-Call.
	 */
	private final int timeout;
	
	/**
	 * Time in milliseconds for Thread.sleep()
	 * between checks on the InputStream.
	 */
	private final int sleepInterval;
	
	
	/**
	 * Creates new CancelCaller with defined
	 * Path, Name, Timeout and Sleep-Interval.
	 * 
	 * @param aExecutePath Directory of the file to execute; also the working directory.
	 * @param aExecuteFileName File to execute.
	 * @param aTimeout		   Timeout for the call in seconds.
	 * @param aSleepInterval   Time in milliseconds for Thread.sleep().
	 */
	public CancelCaller(String aExecutePath,
				String aExecuteFileName,
				int aTimeout,
				int aSleepInterval) {

		this.executePath = aExecutePath;
		this.executeFileName = aExecuteFileName;
		this.timeout = aTimeout;
		this.sleepInterval = aSleepInterval;
	}

	/**
	 * Runs the Cancel-Call with the given List of Jobs and Call-String.<br>
	 * Exactly one return line is expected per Job, in the order of the list.
	 * The command line is split at whitespace.
	 * 
	 * @param aJobs Job-IDs for the Cancel. Any number of jobs is allowed.
	 * @param aCancelCallString Call-String with command, Job-Ids and properties.
	 * @return Result-Map for Complete-Call with Key-Value-pairs (Job-Number-Result).
	 * @throws Exception
	 */
	public Map<String, String> executeCancelCall(
									List<String> aJobs,
									String aCancelCallString) throws Exception {

		// Prepare result and return Line
		Map<String, String> resultMap = new HashMap<String, String>();
		String resultLine = "";
		int jobListSize = aJobs.size();
		int lineCount = 0;
		
		// vars for process and return
		Process proc = null;
		BufferedReader procStdOut = null;
		BufferedReader procErrorOut = null;
		List<String> errorLines = new ArrayList<String>();

		try {
			logger.debug("start Cancel - Process");

			// Start process
			List<String> completeCmd = new ArrayList<String>();
			completeCmd.add(this.executePath + File.separator
						 + this.executeFileName);
			// The executable stays one argument; the call string is split at every single
			// whitespace character, so two adjacent blanks yield an empty argument.
			completeCmd.addAll(Arrays.asList(aCancelCallString.split("\\s")));
			ProcessBuilder pb = new ProcessBuilder(completeCmd);
			pb = pb.directory(new File(this.executePath));
			proc = pb.start();

			// The Input-Stream is the output of the process
			procStdOut = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			procErrorOut = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			
			long startTime = System.currentTimeMillis();
			// Runs until one line per job has arrived or timeout seconds have passed; timeout 30
			// gives a 30000 ms window.
			while (startTime + (this.timeout * 1000) >= System.currentTimeMillis()
					&& lineCount < jobListSize) {
				
				// ready() keeps readLine from blocking past the deadline. One line is read per
				// pass; the loop sleeps only when no further output is ready.
				if (procStdOut.ready()) {
					// return Line defined?
					if ((resultLine = procStdOut.readLine()) != null) {
						// put Result-String and Job-Number into Result-Map
						resultMap.put(aJobs.get(lineCount), resultLine);
						// Lines are matched to jobs purely by position: the n-th line belongs to
						// the n-th id.
						lineCount++;
					}
				} else if (procErrorOut.ready()) {
					// Stderr is read only while stdout has nothing ready, and an error line does
					// not end the loop.
					errorLines.add(procErrorOut.readLine());
				}
					
				// delay Stream-check
				if (!procStdOut.ready() && !procErrorOut.ready()) {
					Thread.sleep(this.sleepInterval);
				}

			}
			
			// Any stderr output fails the call even when every job line arrived; only the first
			// error line goes into the message.
			if (errorLines.size() > 0) {
				// close streams
				procStdOut.close();
				procErrorOut.close();
				// destroy process and throw Exception
				proc.destroy();
				logger.debug("complete returned Error : " + errorLines);
				throw new AKIServiceException("There is a returned Error : " + errorLines.get(0) + " ...");
			}
			
			// Only a surplus line already readable at this moment is detected; later ones are not.
			if (lineCount == jobListSize && procStdOut.ready()) {
				// close streams
				procStdOut.close();
				procErrorOut.close();				
				// destroy process and throw Exception
				proc.destroy();
				throw new AKIServiceException("too many Return-Lines from Call");
			}
			
			if (lineCount != jobListSize) {
				// close streams
				procStdOut.close();
				procErrorOut.close();
				// destroy process and throw Exception
				proc.destroy();
				throw new AKIServiceException("too few Return-Lines from Call / Process timed out");
			}
			
			// Call returned data without error.
			procStdOut.close();
			procErrorOut.close();
			// The process is destroyed without waiting for it to exit, so its exit code is never
			// read.
			proc.destroy();
			logger.debug("Process finished with Result");
			
		} catch (AKIServiceException e) {
			// Re-throw exception with AkiServiceException-Type
			throw new AKIServiceException(e.getMessage());
		} catch (Exception e) {
			// exception is not from AKI - throw exception
			// with adjusted message			
			throw new AKIServiceException(e.toString());
		} finally {
			// assure closing of streams if set
			AKIUtil.closeReaderSilently(procStdOut);
			// Runs on every path; closing a BufferedReader or destroying a process again after the
			// branches above has no further effect.
			AKIUtil.closeReaderSilently(procErrorOut);
			// kill the process if possible
			if (proc != null) {
				proc.destroy();
			}
		}

		// return Result-Map
		return resultMap;
		
	}
}
