package com.welreren.oms.aki.cancel;

import com.welreren.oms.aki.AKICancelResult;
import com.welreren.oms.aki.AKICancelService;
import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.cancel.result.CancelCompleteResultHandler;
import com.welreren.oms.aki.util.PropertyCheck;
import com.welreren.oms.aki.util.SettedVariableCheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Cancels a batch of jobs with one run of an external command and maps each job id to its parsed
 * result. The configuration fields start as empty strings or -1 and are passed to
 * SettedVariableCheck on every call.
 */
public class AKICancelServiceImpl implements AKICancelService {

	/**
	 * OMS-version of the netxom-script.
	 */
	private String version = "";
	
	/**
	 * Path-value for the netxom-call.
	 */
	private String executePath = "";
	
	/**
	 * File to call.
	 */
	private String executeFileName = "";
	
	/**
	 * Timeout in seconds for the Cancel-Call.
	 */
	private int timeoutDefault = -1;
	
	/**
	 * Time in milliseconds for Thread.sleep()
	 * between checks on the InputStream.
	 */
	private int sleepInterval = -1;
	
	/**
	 * Name of the command to execute.
	 */
	private String executeCmdName = "";
	
	/**
	 * Logger for the cancel service.
	 */
	Logger logger = Logger
			.getLogger("oms.aki.cancel.Cancel-Job");
	
	/**
	 * Minimal timeout for the cancel call,
	 * passed to the timeout calculation.
	 */
	static final int TIMEOUT_MIN_NETXOM = 5;
	
	/**
	 * Offset passed to the timeout calculation.
	 */
	static final int TIMEOUT_OFFSET = 5;
	
	/**
	 * Blank for String-Building.
	 */
	static final String BLANK = " ";
	
	/**
	 * Map of the required properties for cancelling a Job.
	 */
	static final HashMap<String, String> CANCEL_REQUIRED_MAP = new HashMap<String, String>();
	
	/**
	 * Map of the optional properties for cancelling a Job.
	 */
	static final HashMap<String, String> CANCEL_OPTION_MAP = new HashMap<String, String>();
	
	// fill Maps with options
	static {
		// Keys are the accepted options, values the regex each value must match: -t digits only,
		// -m only 1 or 2, -d and -n any non-empty text. Nothing is put into CANCEL_REQUIRED_MAP
		// here.
		CANCEL_OPTION_MAP.put("-d", ".+");
		CANCEL_OPTION_MAP.put("-t", "[0-9]+");
		CANCEL_OPTION_MAP.put("-m", "[1-2]");
		CANCEL_OPTION_MAP.put("-n", ".+");
	}
	
	/**
	 * Rewritten on every cancelJob call, so it only holds the value of the most recent call.
	 */
	int timeout;
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * @param aVersion the version to set
	 */
	public void setVersion(String aVersion) {
		this.version = aVersion;
	}

	/**
	 * @return the executePath
	 */
	public String getExecutePath() {
		return executePath;
	}

	/**
	 * @param aExecutePath the executePath to set
	 */
	public void setExecutePath(String aExecutePath) {
		this.executePath = aExecutePath;
	}

	/**
	 * @return the executeFileName
	 */
	public String getExecuteFileName() {
		return this.executeFileName;
	}

	/**
	 * @param aExecuteFileName the executeFileName to set
	 */
	public void setExecuteFileName(String aExecuteFileName) {
		this.executeFileName = aExecuteFileName;
	}

	/**
	 * @return the timeoutDefault
	 */
	public int getTimeoutDefault() {
		return this.timeoutDefault;
	}

	/**
	 * @param aTimeoutDefault the timeoutDefault to set
	 */
	public void setTimeoutDefault(int aTimeoutDefault) {
		this.timeoutDefault = aTimeoutDefault;
	}

	/**
	 * @return the sleepInterval
	 */
	public int getSleepInterval() {
		return this.sleepInterval;
	}

	/**
	 * @param aSleepInterval the sleepInterval to set
	 */
	public void setSleepInterval(int aSleepInterval) {
		this.sleepInterval = aSleepInterval;
	}
	
	/**
	 * @return the executeCmdName
	 */
	public String getExecuteCmdName() {
		return this.executeCmdName;
	}

	/**
	 * @param aExecuteCmdName the executeCmdName to set
	 */
	public void setExecuteCmdName(String aExecuteCmdName) {
		this.executeCmdName = aExecuteCmdName;
	}

	/**
	 * @throws AKIServiceException 
	 * @see com.welreren.oms.aki.AKICancelService#cancelJob(java.util.List, java.util.Map)
	 */
	public Map<String, AKICancelResult> cancelJob(List<String> aJobs,
										 Map<String, String> aProperties)
	   			throws AKIServiceException {
		
		// Map for Call-Result
		Map<String, String> resultLinesMap;
		Map<String, AKICancelResult> cancelResultMap;
		                                                            
		// Every failure below leaves as a new AKIServiceException built from the message or
		// toString of the original; the original is not kept as cause.
		try {
			logger.info("processing Cancel...");
			
			// check Job-List
			logger.debug("check Job-List");
			// An empty list passes: the command is still started, no output line is waited for,
			// and the result map is normally empty.
			if (aJobs == null) {
				throw new AKIServiceException("List of Jobs is null");
			}
			for (int i = 0; i < aJobs.size(); i++) {
				if (aJobs.get(i) == null) {
					// Positions are counted from 1, so a null first entry is reported as position
					// 1.
					throw new AKIServiceException("List of Jobs contains a null-Job at position " + (i + 1));
				}
			}
			
			// Check properties for Mapping options
			logger.debug("check cancel properties");
			try {
				PropertyCheck pc = new PropertyCheck();
				// From here on the map returned by PropertyCheck replaces the caller's map for the
				// timeout and the command line.
				aProperties = pc.checkProperties(aProperties,
						 		CANCEL_REQUIRED_MAP,
						 		CANCEL_OPTION_MAP);
			}
			catch(AKIServiceException e) {
				// Re-throw exception from PropertyCheck
				throw new AKIServiceException(e.getMessage());
			}
			catch(Exception e) {
				throw new AKIServiceException("Failure during PropertyCheck : "
										  + aProperties + " / "
										  + e.toString());
			}
			
			// check all set variables
			// and calculate the numeric timeout out of properties
			logger.debug("check Environment Variables");
			SettedVariableCheck svc = new SettedVariableCheck();
			// Returns the timeout in seconds used for the call; the minimum and the offset, both
			// 5, feed that calculation.
			this.timeout = svc.checkSettedVariables(aProperties, 
										   this.version, 
										   this.sleepInterval, 
										   this.executeCmdName,
										   this.executePath, 
										   this.executeFileName,
										   this.timeoutDefault, 
										   TIMEOUT_MIN_NETXOM,
										   TIMEOUT_OFFSET);
			
			// build the Call-String
			logger.debug("build Cancel Call String");
			BuildCancelCallString bccs = new BuildCancelCallString(executeCmdName, BLANK);
			// Job ids precede the options on the command line, and each id is matched to one
			// output line by position.
			String cancelCallString = bccs.build(aJobs, aProperties);
			
			// Call Cancel using CancelCaller
			logger.debug("Calling with " + aJobs.size() + " JobIds");
			CancelCaller qc = new CancelCaller(this.executePath, 
											this.executeFileName, 
											this.timeout, 
											this.sleepInterval);
			// Results are keyed by job id, so a duplicate id keeps only the line read last for it.
			resultLinesMap = qc.executeCancelCall(aJobs, cancelCallString);
			logger.debug("got " + resultLinesMap.keySet()
							.size() + " return lines from Cancel-Call");
			
			// Parse each Line from Complete-Cancel
			cancelResultMap = new CancelCompleteResultHandler(this.version)
							  .parseComplete(resultLinesMap);
			
			logger.info("...end of Cancel");
			
			// return Map with AKICancelResults
			return cancelResultMap;
		}
		catch(AKIServiceException e) {
			//Re-throw exception with adjusted message
			throw new AKIServiceException(e.getMessage());
		}
		catch(Exception e) {
			// Problem does not come from AKI - 
			// throw exception with adjusted message			
			throw new AKIServiceException(e.toString());
		}
	
	}
		
}
