package com.welreren.oms.aki.cancel.result;

import com.welreren.oms.aki.AKICancelResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CancelCompleteResultHandler {
	
	private final String version;
	
	public CancelCompleteResultHandler(String aVersion) {
		version = aVersion;
	}
	
	public Map<String, AKICancelResult> parseComplete(Map<String, String> aResultLinesMap) throws Exception {
		Map<String, AKICancelResult> cancelResultMap = new HashMap<String, AKICancelResult>();
		// One parser serves every line; it holds only the version.
		CancelResultParser resultParser = new CancelResultParser(version);
		Iterator<String> it = aResultLinesMap.keySet().iterator();
		while(it.hasNext()) {
			String jobId = it.next();
			// Keys are kept as given, and each result carries the job ID it is keyed by; a line that
			// fails to parse throws, and no partial map is returned.
			AKICancelResult result = resultParser.parseCancelResult(aResultLinesMap.get(jobId));
			result.setNtSpoolID(jobId);
			cancelResultMap.put(jobId, result);
		}
		return cancelResultMap;
	}
}
