/*
 * Runs the job-query program with the call string's tokens as arguments and pairs each line it
 * prints on standard output with the job at the same position. It polls both streams until it has
 * one line per job or the timeout passes, then fails on any standard-error line, on output still
 * ready after the last expected line, or on too few lines. Streams are closed and the process
 * destroyed on every path.
 */
package com.welreren.oms.aki.jquery;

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

public class JQueryCaller {
	
	private Logger logger = Logger.getLogger("oms.aki.jquery.JobQuery-Caller");
	
	private final String executePath;
	private final String executeFileName;
	private final int timeout;
	private final int sleepInterval;
	
	public JQueryCaller(String aExecutePath, String aExecuteFileName,int aTimeout,int aSleepInterval) {
		executePath = aExecutePath;
		executeFileName = aExecuteFileName;
		timeout = aTimeout;
		sleepInterval = aSleepInterval;
	}

	public Map<String,String> executeJQueryCall(List<String> aJobs, String aJQueryCallString) throws Exception {

		Map<String,String> resultMap = new HashMap<String,String>();
		
		String resultLine = "";
		int jobListSize = aJobs.size();
		int lineCount = 0;
		
		Process proc = null;
		BufferedReader procStdOut = null;
		BufferedReader procErrorOut = null;
		List<String> errorLines = new ArrayList<String>();

		try {
			logger.debug("start JobQuery - Process");
			List<String> completeCmd = new ArrayList<String>();
			completeCmd.add(executePath+File.separator+executeFileName);
			// The executable stays one argument; the call string is split on every whitespace
			// character and run without a shell.
			completeCmd.addAll(Arrays.asList(aJQueryCallString.split("\\s")));
			ProcessBuilder pb = new ProcessBuilder(completeCmd);
			// The program runs with executePath as its working directory, the same folder its file
			// is taken from.
			pb = pb.directory(new File(executePath));
			proc = pb.start();
			procStdOut = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			procErrorOut = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

			long startTime = System.currentTimeMillis();

			// Timeout is in seconds: 30 ends the wait 30000 ms after start. Each pass reads at
			// most one line and sleeps only when no further output is ready.
			while ((startTime + (timeout * 1000)) >= System.currentTimeMillis() && (lineCount < jobListSize)) {
				if (procStdOut.ready()) {
					if ((resultLine = procStdOut.readLine()) != null) {						
						// The nth line goes to the nth job in list order; a job ID listed twice
						// keeps only its later line.
						resultMap.put(aJobs.get(lineCount), resultLine);
						lineCount++;
					}
				} else if (procErrorOut.ready()){
					errorLines.add(procErrorOut.readLine());
				}
				if (!procStdOut.ready() && !procErrorOut.ready()) {
					Thread.sleep(sleepInterval);
				}
			}
			
			// One standard-error line read during the wait is enough to fail the whole call; only
			// the first is put in the message.
			if (errorLines.size() > 0) {				
				procStdOut.close();
				procErrorOut.close();
				proc.destroy();
				logger.debug("complete returned Error : "+errorLines);
				throw new AKIServiceException("There is a returned Error : "+errorLines.get(0)+" ...");
			}
			// Only output already ready once the last expected line is read counts as surplus; an
			// empty job list reaches here with lineCount 0 and, with no output ready, returns an
			// empty map.
			if ((lineCount == jobListSize) && procStdOut.ready()) {
				procStdOut.close();
				procErrorOut.close();
				proc.destroy();
				throw new AKIServiceException("too many Return-Lines from Call");
			}
			if (lineCount != jobListSize) {
				procStdOut.close();
				procErrorOut.close();
				proc.destroy();
				throw new AKIServiceException("too few Return-Lines from Call / Process timed out");
			}
			procStdOut.close();
			procErrorOut.close();
			proc.destroy();
			
			logger.debug("Process finished with Result");			 
		} catch (AKIServiceException e) {
			throw new AKIServiceException(e.getMessage());			
		} catch (Exception e) {
			throw new AKIServiceException(e.toString());
		} finally{
			AKIUtil.closeReaderSilently(procStdOut);
			AKIUtil.closeReaderSilently(procErrorOut);
			if(proc!=null){
				proc.destroy();
			}
		}
		return resultMap;
	}
}
