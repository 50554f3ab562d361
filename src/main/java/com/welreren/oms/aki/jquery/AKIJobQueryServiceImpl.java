/*
 * Runs a job query for a list of job IDs: it checks the list and the option properties, works out
 * the timeout, builds a command line, runs the external program and parses the result lines into a
 * map keyed by job ID. The bean setters supply the version, paths, command name, default timeout
 * and sleep interval, and must be called before queryJob, which hands them on to
 * SettedVariableCheck, the builder, JQueryCaller and the result handler. Any failure leaves
 * queryJob as an AKIServiceException.
 */
package com.welreren.oms.aki.jquery;

import com.welreren.oms.aki.AKIJobQueryResult;
import com.welreren.oms.aki.AKIJobQueryService;
import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.jquery.result.JQueryCompleteResultHandler;
import com.welreren.oms.aki.util.PropertyCheck;
import com.welreren.oms.aki.util.SettedVariableCheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AKIJobQueryServiceImpl implements AKIJobQueryService {
	private String version = "";
	private String executePath = "";
	private String executeFileName = "";
	private int timeoutDefault = -1;
	private int sleepInterval = -1;
	private String executeCmdName = "";
	
	/**
	 * Set by each queryJob call from SettedVariableCheck and then handed to JQueryCaller as its
	 * wait in seconds.
	 */
	int timeout;
	
	Logger logger = Logger.getLogger("oms.aki.jquery.Job-Query");
	
	static final int TIMEOUT_MIN_NETXOM = 5;
	static final int TIMEOUT_OFFSET = 5;
	
	static final String BLANK = " ";
	
	/**
	 * No required keys are put in, so the required map stays empty; the option map gives each
	 * allowed key the pattern passed to PropertyCheck for it, for example -m only 1 or 2 and -t
	 * only digits.
	 */
	static final HashMap<String, String> JQUERY_REQUIRED_MAP = new HashMap<String, String>();
	static final HashMap<String, String> JQUERY_OPTION_MAP = new HashMap<String, String>();
	static {
		JQUERY_OPTION_MAP.put("-t", "[0-9]+");
		JQUERY_OPTION_MAP.put("-m", "[1-2]");
		JQUERY_OPTION_MAP.put("-n", ".+");
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String aVersion) {
		version = aVersion;
	}

	public String getExecutePath() {
		return executePath;
	}

	public void setExecutePath(String aExecutePath) {
		executePath = aExecutePath;
	}

	public String getExecuteFileName() {
		return executeFileName;
	}

	public void setExecuteFileName(String aExecuteFileName) {
		executeFileName = aExecuteFileName;
	}

	public int getTimeoutDefault() {
		return timeoutDefault;
	}

	public void setTimeoutDefault(int aTimeoutDefault) {
		timeoutDefault = aTimeoutDefault;
	}

	public int getSleepInterval() {
		return sleepInterval;
	}

	public void setSleepInterval(int aSleepInterval) {
		sleepInterval = aSleepInterval;
	}

	public String getExecuteCmdName() {
		return executeCmdName;
	}

	public void setExecuteCmdName(String aExecuteCmdName) {
		executeCmdName = aExecuteCmdName;
	}

	public Map<String,AKIJobQueryResult> queryJob(List<String> aJobs, Map<String,String> aProperties) throws AKIServiceException {

		try {
			logger.info("processing JobQuery...");
			
			logger.debug("check Job-List");
			// An empty list passes; a null entry is reported by 1-based position, so a null first
			// job gives position 1.
			if(aJobs==null) {
				throw new AKIServiceException("List of Jobs is null");	
			} else {
				for(int i=0; i < aJobs.size(); i++) {
					if(aJobs.get(i)==null) {
						throw new AKIServiceException("List of Jobs contains a null-Job at position "+(i+1));	
					}
				}			
			}
			
			logger.debug("check jobquery properties");
			try {
				PropertyCheck pc = new PropertyCheck();
				// The map returned by PropertyCheck replaces the caller's, and all later steps use
				// only it.
				aProperties = pc.checkProperties(aProperties, JQUERY_REQUIRED_MAP, JQUERY_OPTION_MAP);
			} catch (AKIServiceException e) {
				throw new AKIServiceException(e.getMessage());
			} catch (Exception e) {
				throw new AKIServiceException("Failure during PropertyCheck : "+aProperties+" / "+e.toString());
			}

			logger.debug("check Environment Variables");
			SettedVariableCheck svc = new SettedVariableCheck();
			timeout = svc.checkSettedVariables(aProperties, version, sleepInterval, executeCmdName, executePath, executeFileName, timeoutDefault, TIMEOUT_MIN_NETXOM, TIMEOUT_OFFSET);
			
			logger.debug("build JQuery Call String");
			String jQueryCallString = new BuildJQueryCallString(executeCmdName, BLANK).build(aJobs, aProperties);

			logger.debug("Calling with "+aJobs.size()+" JobIds");
			JQueryCaller jc = new JQueryCaller(executePath, executeFileName, timeout, sleepInterval);

			Map<String, String> resultLinesMap = jc.executeJQueryCall(aJobs, jQueryCallString);		
			logger.debug("got "+resultLinesMap.keySet().size()+" return lines from JobQuery-Call");

			Map<String, AKIJobQueryResult> jobQueryResultMap = new JQueryCompleteResultHandler(version).parseComplete(resultLinesMap);

			logger.info("...end of JobQuery");
			return jobQueryResultMap;
		} catch (AKIServiceException e) {
			throw new AKIServiceException(e.getMessage());
		} catch (Exception e) {
			throw new AKIServiceException(e.toString());
		}
	}
}
