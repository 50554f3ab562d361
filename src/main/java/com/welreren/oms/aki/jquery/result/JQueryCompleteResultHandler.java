package com.welreren.oms.aki.jquery.result;

import com.welreren.oms.aki.AKIJobQueryResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JQueryCompleteResultHandler {

  private final String version;

  public JQueryCompleteResultHandler(String aVersion) {
    version = aVersion;
  }

  /**
   * Parses every job's line with one shared parser. The first line that fails throws, so callers
   * get either a full map or nothing.
   */
  public Map<String, AKIJobQueryResult> parseComplete(Map<String, String> aResultLinesMap)
      throws Exception {
    Map<String, AKIJobQueryResult> jobQueryResultMap = new HashMap<String, AKIJobQueryResult>();

    JQueryResultParser resultParser = new JQueryResultParser(version);
    Iterator<String> it = aResultLinesMap.keySet().iterator();
    while (it.hasNext()) {
      String jobId = it.next();
      // Keys are kept as given, so the result map has exactly the same job IDs as the input; each
      // result carries the job ID it is keyed by.
      AKIJobQueryResult result = resultParser.parseJQueryResult(aResultLinesMap.get(jobId));
      result.setNtSpoolID(jobId);
      jobQueryResultMap.put(jobId, result);
    }
    return jobQueryResultMap;
  }
}
